/*
 * Holds shared constants: the logging threshold read by Logger, the default signaling base URL,
 * shared-preference and intent-extra key names, API credential fields and messaging registration
 * keys.
 */
package com.fenrotec.common;

public class Config {
	/**
	 * Not final, so it can be changed at runtime. Logger reads it on every call, and VERBOSE (1)
	 * lets all three level-gated Logger methods output.
	 */
	public static int LOGGING = Logger.LOGGING_LEVEL_VERBOSE;
	public static final String DEFAULT_SIGNALING_ENDPOINT = "https://api.camera-service.example";
	public static final boolean DO_TRICKLE = true;

	public static String SH_PREF_PERSONAL_EMAIL = "email";
	public static String SH_PREF_PERSONAL_PASSWORD="password";
	public static String SH_PREF_PERSONAL_CAMERA_ID="camera_id";
	public static String SH_PREF_ALREADY_CAPTURED ="already_captured";
	public static String INTENT_EXTRA_IS_RECORDING="is_recording";

	public static final String API_KEY = "YOUR_API_KEY";
	public static final String API_SECRET = "YOUR_API_SECRET";
	public static final String APP = "YOUR_APP_ID";

	public static final String SENDER_ID = "YOUR_SENDER_ID";
	public static final String REGISTRATION_COMPLETE =  "registrationComplete";
	public static final String SENT_TOKEN_TO_SERVER =  "sentTokenToServer";
}
