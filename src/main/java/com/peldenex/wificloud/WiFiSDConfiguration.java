package com.peldenex.wificloud;

/**
 * Implementing classes use these constants unqualified.
 */
public interface WiFiSDConfiguration {
	int TYPE_UPLOAD_SEND = 1;

	/**
	 * This key names the download folder under external storage. When it is unset, VideoPlayer
	 * falls back to "WSD".
	 */
	String PREF_LOCAL_PATH = "localPath";
	String DEFAULT_LOCAL_PATH = "WSD";
	String PREF_USERNAME = "username";
	String PREF_PASSWORD = "password";
	/**
	 * The card's host and UDP port, and the app's own UDP port (0 = any free port), as Strings.
	 */
	String PREF_CARD_HOST = "cardHost";
	String PREF_CARD_PORT = "cardPort";
	String PREF_LOCAL_PORT = "localPort";
	int MAX_STA_SSIDS = 3;
	int MAX_SSIS_NAME_LENGTH = 32;
	int MAX_SSIS_KEY_LENGTH = 64;
	int MAX_CACHE_THUMB = 100;

	int MAX_PASSWORD_LENGTH = 16;
	int MIN_PASSWORD_LENGTH = 3;
	int MAX_USERNAME_LENGTH = 16;
	int MIN_USERNAME_LENGTH = 5;

	int MAX_GUEST_PASSWORD_LENGTH = 8;
	int MIN_GUEST_PASSWORD_LENGTH = 3;
	int MAX_GUEST_NAME_LENGTH = 8;
	int MIN_GUEST_NAME_LENGTH = 5;

	boolean ALLOWED_AUTO_LOGIN = true;

}
