// Stand-in for the ad SDK's app wall loader: no ad is fetched; the request is logged and answered empty.
package com.mobvista.msdk.appwall.data.loader;

import android.content.Context;
import android.util.Log;

import com.mobvista.msdk.base.common.net.RequestParams;

public class AppWallLoader {

    public AppWallLoader(Context context) {
    }

    public AppWallLoader(Context context, byte flag) {
    }

    public void load(String url, RequestParams params, AppWallLoadListener listener) {
        Log.d("AppWallLoader", url + "?" + params);
        if (listener != null) {
            listener.onLoaded("[]");
        }
    }
}
