/*
 * Keeps a few app status values in one private SharedPreferences file: the app version code, a
 * one-way flag that history was saved, and a schema migration flag for each version. Every setter
 * writes with commit, so the value is on disk when the call returns. Every getter reads the same
 * key back with a fixed default. A null context makes setters do nothing and getters return 0 or
 * false, so callers cannot tell a value that was never set from a missing context.
 */
package net.nordedex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/*
Class which handles app local data storage
 */
public class AppStatusCache {
	/**
	 * Name of the preferences file that every method here shares; changing it leaves values
	 * already stored under the old name unread.
	 */
	static final String App_Status_Cache_Store = "AppLocalDataStore";

	public static final String Encryption_Migration_Flag = "RncryptorMigration";

	public static void setAppVersionCode(Context context, int versionCode) {
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(App_Status_Cache_Store, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("AppVersion", versionCode);
			editor.commit();
		}
	}

	public static int appVersionCode(Context context) {
		int val = 0;
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(App_Status_Cache_Store, Context.MODE_PRIVATE);
			val = settings.getInt("AppVersion", 0);
		}
		return val;
	}

	public static void setHistorySaved(Context context) {
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(App_Status_Cache_Store, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("HistorySaved", true);
			editor.commit();
		}
	}

	public static boolean isHistorySaved(Context context) {
		boolean val = false;
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(App_Status_Cache_Store, Context.MODE_PRIVATE);
			val = settings.getBoolean("HistorySaved", false);
		}
		return val;
	}

	/**
	 * The version string is part of the key, so each version keeps its own flag; versionNumber "3"
	 * is stored under "SchemaMigration-3".
	 */
	public static void setSchemaMigrationStatus(Context context, boolean status, String versionNumber) {
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(App_Status_Cache_Store, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("SchemaMigration-" + versionNumber, status);
			editor.commit();
		}
	}

	public static boolean schemaMigrationStatus(Context context, String versionNumber) {
		boolean flag = false;
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(App_Status_Cache_Store, Context.MODE_PRIVATE);
			flag = settings.getBoolean("SchemaMigration-" + versionNumber, false);
		}
		return flag;
	}
}
