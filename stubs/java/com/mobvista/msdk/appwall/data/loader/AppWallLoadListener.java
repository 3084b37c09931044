// Stand-in for the ad SDK's app wall load callback.
package com.mobvista.msdk.appwall.data.loader;

public interface AppWallLoadListener {

    void onLoaded(String response);
}
