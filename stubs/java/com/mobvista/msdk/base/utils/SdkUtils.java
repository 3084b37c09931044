// Stand-in for the ad SDK's utilities: a fresh random request id.
package com.mobvista.msdk.base.utils;

import java.util.UUID;

public class SdkUtils {

    public static UUID getUuid() {
        return UUID.randomUUID();
    }
}
