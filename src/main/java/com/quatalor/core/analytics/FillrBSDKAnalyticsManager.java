package com.quatalor.core.analytics;

import android.content.Context;
import android.util.Log;

import com.quatalor.core.FillrEnv;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import net.nordedex.preferences.AuthenticationStore_;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main analytics manager - inits mixpanel depending on the environment settings
 * 
 *
 */

public class FillrBSDKAnalyticsManager {

	/**
	 * Stays non-null after the constructor, because getInstance is called in both the production
	 * and the non-production branch.
	 */
	private MixpanelAPI mMixpanel =  null;

	/**
	 * Sets the analytics manager
	 * @param context
	 */

	public FillrBSDKAnalyticsManager(Context context){

		// depending on current env, this will point to correct token
		if(FillrEnv.env == FillrEnv.PROD)
			mMixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_PROD_TOKEN"); // production project token
		else
			mMixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_DEV_TOKEN"); // non-production project token

		// identify current user from auth store
		AuthenticationStore_ auth = AuthenticationStore_.getInstance_(context);
		// Identifying by installation ID ties people props set later to this install, before any
		// email is known.
		MixpanelAPI.People people = mMixpanel.getPeople();

		if(people != null){
			people.identify(auth.getInstallationID());
			people.set("flavour", "fillrEmbedded");
		}

        // The flavour is also a super property, so every tracked event carries it, not only the
        // people profile.
        setSuperProperty("flavour", "fillrEmbedded");
	}

	/**
	 * Hands the mixpanel receiver to the analytics object and fires the given event constant
	 * @param analyticObject
	 * @param fragConst
	 */

	public void sendAnalytics(FillrBaseAnalytics analyticObject, int fragConst){
		// A null analytics object is ignored. The receiver must be set before sendEvent, or the
		// base class drops MixPanel events without a word.
		if(analyticObject != null){
			analyticObject.setMixPanelAnalyticsReceiver(mMixpanel);
			analyticObject.sendEvent(fragConst);
		}
	}

	/**
	 * Flushes the queued mixpanel events
	 */
	public void sendMixPanelEvents(){
		// Only pushes what MixPanel has already queued; callers pick when to flush.
		if(mMixpanel != null)
			mMixpanel.flush();
	}

	/**
	 * set the dev key and package name as super and people props
	 */

	public void setBrowserData(String devKey, String packageName){
        // super
		setSuperProperty("dev_key", devKey);
		setPeopleProps("dev_key", devKey);

        // package for client tracking
        setSuperProperty("package_name", packageName);
        setPeopleProps("package_name", packageName);
	}

    /**
     * Dashboard stats that are set against people props
     */

    public void setDashboardStatData(String profProg, String formsFilled, String outOfDateFields){
        setPeopleProps("Profile Complete", profProg);
        setPeopleProps("Forms Filled", formsFilled);
        setPeopleProps("Outdated Publishers", outOfDateFields);
    }

	/**
	 * Sets the email prop for mixpanel tracking as super and people props
	 * @param email
	 */

	public void setEmailProp(String email){
        String prop = "Email";
		setSuperProperty(prop, email);
        // The people key becomes "$email", a MixPanel reserved property, while the super property
        // keeps "Email".
        setPeopleProps("$" + prop.toLowerCase(), email);
	}

	/**
	 * Used to set the mixpanel super props
	 * @param superPropKey
	 * @param superPropValue
	 */

	public void setSuperProperty(String superPropKey, String superPropValue){
		JSONObject props = new JSONObject();
		try {
			props.put(superPropKey, superPropValue);
			// There is no null check here, unlike setPeopleProps. It relies on the constructor
			// having set mMixpanel, and each call adds one key to the registered super properties.
			mMixpanel.registerSuperProperties(props);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the mixpanel people props for profiling/segmentation
	 * @param propKey
	 * @param propValue
	 */

	public void setPeopleProps(String propKey, Object propValue){
		// Null keys or values are logged and skipped, never sent as nulls.
		if(propKey != null && propValue != null){
			if(mMixpanel != null){
				MixpanelAPI.People people = mMixpanel.getPeople();
				if(people != null)
					people.set(propKey, propValue);
			}
		}
		else{
			Log.e(getClass().getCanonicalName(), "You need to specify a key and value");
		}
	}


}
