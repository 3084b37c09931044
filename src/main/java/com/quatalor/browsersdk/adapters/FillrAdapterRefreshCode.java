package com.quatalor.browsersdk.adapters;

/**
 * Request and result codes used by the adapters.
 */
public interface FillrAdapterRefreshCode {
	/**
	 * Values sit at 65001 and above so they do not collide with other request codes in the same
	 * activity.
	 */
	public final static int ADAPTER_FILLFORM_CODE = 65001;
	public final static int ADAPTER_EDIT_REFRESH_CODE = 65002;
	public final static int ADAPTER_ARRAY_REFRESH_CODE = 65003;
	public final static int ADAPTER_INCOMPLETE_REFRESH_CODE = 65004;
}
