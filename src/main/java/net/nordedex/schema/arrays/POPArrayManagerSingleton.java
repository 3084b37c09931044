/*
 * Lazily creates one shared PopArrayManager built on the profile store for the given context, then
 * returns that same manager to every caller. The context is used only on the first getInstance
 * call; later calls ignore it and return the existing instance.
 */
package net.nordedex.schema.arrays;

import android.content.Context;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;

public class POPArrayManagerSingleton {

	private static POPArrayManagerSingleton instance = null;
	
	ProfileStore profileStore;
	PopArrayManager manager;
	
	private POPArrayManagerSingleton(Context context) {
		
		profileStore = ProfileStore_.getInstance_(context);
		manager = new PopArrayManager(profileStore);
	}
	
	public static POPArrayManagerSingleton getInstance(Context context) {
		
		if (instance == null) {
			instance = new POPArrayManagerSingleton(context);
		}
		
		return instance;
	}
	
	public PopArrayManager getPopArrayManager(){
		return manager;
	}
	
}
