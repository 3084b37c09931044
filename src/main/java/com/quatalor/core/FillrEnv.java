package com.quatalor.core;

/**
 * The environment the app runs in: the one place for the server's address and the tracking ids.
 * The server is this machine unless the system property "fillr.server" names another base URL.
 */
public enum FillrEnv {
	PROD(false),
	DEV(true);

	/**
	 * Global and mutable; every getter is called on whichever constant this holds at the time.
	 */
	public static FillrEnv env = PROD;

	/**
	 * Read once, when the class loads; setting the property later changes nothing unless server is
	 * reassigned.
	 */
	public static String server = System.getProperty("fillr.server", "http://127.0.0.1:8765");

	private final boolean internal;

	FillrEnv(boolean internal) {
		this.internal = internal;
	}

	public String getUAFillrApp() {
		return "YOUR_UA_APP_ID";
	}

	public String getUABrowserSDK() {
		return "YOUR_UA_SDK_ID";
	}

	public boolean getTrackingStatus() {
		return true;
	}

	public boolean isInternalRequest() {
		return internal;
	}

	/**
	 * The API, places and mailing-list endpoints all share the one server.
	 */
	public String getApiEndPoint() {
		return server;
	}

	public String getPlacesEndPoint() {
		return server;
	}

	public String getMailingListEndPoint() {
		return server;
	}

	public String getMailingListApiKey() {
		return "YOUR_MAILING_LIST_API_KEY";
	}

	public String getSchemaEndPoint() {
		return server + "/schema";
	}
}
