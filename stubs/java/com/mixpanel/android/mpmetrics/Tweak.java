// Stand-in for a Mixpanel A/B tweak: always answers its default.
package com.mixpanel.android.mpmetrics;

public class Tweak<T> {

    private final T defaultValue;

    Tweak(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T get() {
        return defaultValue;
    }
}
