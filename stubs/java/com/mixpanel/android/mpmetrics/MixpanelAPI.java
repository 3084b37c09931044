// Stand-in for the Mixpanel analytics SDK: events and properties are only logged; nothing leaves the machine.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MixpanelAPI {

    private static final String TAG = "Mixpanel";
    private static final Map<String, MixpanelAPI> INSTANCES = new HashMap<String, MixpanelAPI>();

    private final People people = new People();

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI api = INSTANCES.get(token);
        if (api == null) {
            api = new MixpanelAPI();
            INSTANCES.put(token, api);
        }
        return api;
    }

    /**
     * A tweak here ignores its name and always holds its default, unlike Mixpanel, where a named
     * tweak can be changed from the server.
     */
    public static Tweak<Integer> intTweak(String name, int defaultValue) {
        return new Tweak<Integer>(defaultValue);
    }

    public static Tweak<Boolean> booleanTweak(String name, boolean defaultValue) {
        return new Tweak<Boolean>(defaultValue);
    }

    public People getPeople() {
        return people;
    }

    public void registerSuperProperties(JSONObject properties) {
        Log.d(TAG, "super " + properties);
    }

    public void track(String eventName) {
        track(eventName, null);
    }

    public void track(String eventName, JSONObject properties) {
        Log.d(TAG, eventName + " " + properties);
    }

    public void flush() {
    }

    public static class People {

        public void identify(String distinctId) {
            Log.d(TAG, "identify " + distinctId);
        }

        public void set(String property, Object value) {
            Log.d(TAG, "people " + property + "=" + value);
        }

        public void set(JSONObject properties) {
            Log.d(TAG, "people " + properties);
        }
    }
}
