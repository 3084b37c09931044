/*
 * Holds the browser name, toolbar label and toolbar icon resource; the label is capped when read.
 */
package com.quatalor.browsersdk.model;

import com.quatalor.browsersdk.R;

public class FillrBrowserProperties {
    private static final int MAX_LENGTH = 13;
    private String mBrowserName = null;
    private String mToolbarName = null;
    /**
     * Default icon, used unless the three-argument constructor or setToolbarDrawable replaces it.
     */
    private int mToolbarDrawable = R.drawable.com_quatalor_icon_keyboard_icon_selector;

    public FillrBrowserProperties(String browserName,String fillrToolbarName) {
        this.mBrowserName = browserName;
        this.mToolbarName = fillrToolbarName;
    }

    public FillrBrowserProperties(String browserName,String fillrToolbarName,int toolbarDrawable) {
        this(browserName,fillrToolbarName);
        this.mToolbarDrawable = toolbarDrawable;
    }

    public String getBrowserName() {
        return mBrowserName;
    }

    /**
     * Returns at most MAX_LENGTH characters and null when no name was given. For example,
     * "Autofill Toolbar" (16 chars) becomes "Autofill Tool".
     */
    public String getToolbarName() {
        String retVal = mToolbarName;
        if(mToolbarName!=null){
            if(mToolbarName.length()>MAX_LENGTH){
                retVal = mToolbarName.substring(0, MAX_LENGTH);
            }
        }
        return retVal;
    }

    public int getToolbarDrawable() {
        return mToolbarDrawable;
    }

    public void setToolbarDrawable(int toolbarDrawable) {
        this.mToolbarDrawable = toolbarDrawable;
    }
}
