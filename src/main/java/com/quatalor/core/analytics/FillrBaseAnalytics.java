/*
 * Base for screen analytics classes: holds the Android context for Google Analytics calls and an
 * optional Mixpanel receiver, and offers helpers that build a JSON property object and track a
 * named Mixpanel event. Subclasses implement sendEvent by switching on an integer code.
 * FillrBSDKAnalyticsManager.sendAnalytics installs the receiver before calling sendEvent, and
 * without a receiver every Mixpanel helper does nothing.
 */
package com.quatalor.core.analytics;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FillrBaseAnalytics implements AnalyticsSenderService{

    protected Context mContext = null;
    protected MixpanelAPI mMixpanel = null;

    public FillrBaseAnalytics(Context context){
        mContext = context;
    }

    public void setMixPanelAnalyticsReceiver(MixpanelAPI mixpanelAPI){
        mMixpanel = mixpanelAPI;
    }

    protected void sendMixPanelEvent(String key){
        sendMixPanelEvent(null, key);
    }

    /**
     * The argument order differs from the map overload: the first string becomes the AB_TEST_TYPE
     * property and the second is the event name, so ("PIN_ACTIVITY_DEFAULT", "Pin Entry Event 1")
     * tracks "Pin Entry Event 1" with that property.
     */
    protected void sendMixPanelEvent(String abValue, String key){
        try {

            if(mMixpanel != null){
                JSONObject object = new JSONObject();

                if(abValue != null)
                    object.put("AB_TEST_TYPE", abValue);

                mMixpanel.track(key, object);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void sendMixPanelEvent(String key, HashMap<String, String> props){
        try{
            if(mMixpanel != null) {
                JSONObject object = new JSONObject();

                if(props != null){
                    Set<Map.Entry<String,String>> entrySet = props.entrySet();
                    for(Map.Entry<String,String> entry: entrySet){
                        object.put(entry.getKey(), entry.getValue());
                    }
                }

                mMixpanel.track(key, object);
            }
        }

        catch (JSONException e){
            e.printStackTrace();
        }
    }
}
