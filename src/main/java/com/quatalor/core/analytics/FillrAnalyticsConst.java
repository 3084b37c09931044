/*
 * Shared string constants used as Google Analytics categories, actions and labels by the screen
 * analytics classes.
 */
package com.quatalor.core.analytics;

public class FillrAnalyticsConst {

    public static final String EXT = "FILLEXT";

    public static final String APP_SYNC = "FILLAPP_SYNC";
    
    public static final String APP_PROFILE = "FILLAPP_PROFILE";
    /**
     * Category for the PIN screen authentication hit, paired with the LOGIN action.
     */
    public static final String APP_AUTH = "FILLAPP_AUTH";

    public static final String EXT_PROFILE = "FILLEXT_PROFILE";
    
    // shared constants
    public static final String EDIT = "EDIT";
    public static final String FILL = "FILL";
    public static final String SELECT = "SELECT";
    
    public static final String LOGIN = "LOGIN";
    /**
     * PIN_ON and PIN_OFF are the labels chosen by whether an encrypted PIN is stored.
     */
    public static final String PIN_OFF = "PIN_OFF";
    public static final String PIN_ON = "PIN_ON";

}
