/*
 * Contract for classes that turn an integer event code into tracked analytics.
 */
package com.quatalor.core.analytics;

public interface AnalyticsSenderService {
    public void sendEvent(int analyticsContext);
}
