// Stand-in for the ad SDK's encoder: Base64 of the array's JSON text.
package com.mobvista.msdk.base.utils;

import android.util.Base64;

import org.json.JSONArray;

public class EncodeUtils {

    public static String encode(JSONArray array) {
        return Base64.encodeToString(array.toString().getBytes(), Base64.NO_WRAP);
    }
}
