/*
 * Constants shared across the app: API credentials, the signaling endpoint, the ICE server
 * addresses, a trickle flag and the key names used for shared preferences and intent extras.
 */
package com.fenrotec.dev;

public class Config {
	public static final String API_KEY = "YOUR_API_KEY";
	public static final String API_SECRET = "secret";

	public static final String DEFAULT_SIGNALING_ENDPOINT = "https://api.signaling.example";

	public static final boolean DO_TRICKLE = true;

	/**
	 * The STUN and TURN entries use the same host and port and differ only in URI scheme.
	 */
	public static final String STUN_SERVER = "stun:stun.relay.example:3478";
	public static final String TURN_SERVER = "turn:stun.relay.example:3478";

	public static final String APP = "com.samsung.mediastreaming";

	// ****** Shared Preference keys
	public static String SH_PREF_PERSONAL_EMAIL = "email";
	public static String SH_PREF_PERSONAL_PASSWORD = "password";
	public static String SH_PREF_PERSONAL_CAMERA_ID = "camera_id";
	public static String SH_PREF_ALREADY_CAPTURED = "already_captured";

	// Intent keys
	public static String INTENT_EXTRA_IS_RECORDING = "is_recording";
}
