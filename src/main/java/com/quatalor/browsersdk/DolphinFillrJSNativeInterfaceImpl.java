/*
 * Implements the field callback contract with empty method bodies, so each call, including
 * setImpl, returns without any effect or stored state.
 */
package com.quatalor.browsersdk;

public class DolphinFillrJSNativeInterfaceImpl implements DolphinFillrJSNativeInterface {

    public DolphinFillrJSNativeInterfaceImpl() {
    }

    @Override
    public void setFields(String fields) {
    }

    @Override
    public void fieldFocussed(String fieldInfoStr) {
    }

    @Override
    public void setImpl(DolphinFillrJSNativeInterface jsNativeInterface){
    }
}
