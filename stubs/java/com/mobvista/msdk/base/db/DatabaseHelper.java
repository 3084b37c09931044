// Stand-in for the ad SDK's database helper: holds nothing.
package com.mobvista.msdk.base.db;

import android.content.Context;

public class DatabaseHelper {

    private static final DatabaseHelper INSTANCE = new DatabaseHelper();

    public static DatabaseHelper getInstance(Context context) {
        return INSTANCE;
    }
}
