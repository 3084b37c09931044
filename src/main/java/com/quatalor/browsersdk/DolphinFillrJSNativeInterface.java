/*
 * Callbacks receiving JSON text for a field set and a focused field.
 */
package com.quatalor.browsersdk;

public interface DolphinFillrJSNativeInterface  {
    public void setFields(String json);
    public void fieldFocussed(String json);
    public void setImpl(DolphinFillrJSNativeInterface jsNativeInterface);
}
