// Stand-in for the ad SDK's controller: no app is registered with an ad network; ids are empty.
package com.mobvista.msdk.base.controller;

import java.util.ArrayList;
import java.util.List;

public class SdkController {

    private static final SdkController INSTANCE = new SdkController();

    public static SdkController getInstance() {
        return INSTANCE;
    }

    public String getAppId() {
        return "";
    }

    public String getAppKey() {
        return "";
    }

    public List<Long> getInstallIds() {
        return new ArrayList<Long>();
    }
}
