// Stand-in for the ad SDK's install store: knows no installs, so there are no ttc ids.
package com.mobvista.msdk.base.db;

public class NewInstallManager {

    private static final NewInstallManager INSTANCE = new NewInstallManager();

    public static NewInstallManager getInstance(DatabaseHelper helper) {
        return INSTANCE;
    }

    public void refresh() {
    }

    public String getTtcIds(String unitId) {
        return null;
    }
}
