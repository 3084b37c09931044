// Stand-in for the ad SDK's app wall constants: the request address points at this machine.
package com.mobvista.msdk.appwall;

public class AppWallConst {

    public static String REQUEST_URL = "http://127.0.0.1/appwall/request";
}
