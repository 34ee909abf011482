/*
 * Holds app-wide settings: the server and upload hosts, the signing value, preference key names,
 * storage folders and a foreground flag. The hosts are mutable statics. Any change to them must
 * happen before uploadConfig builds a configuration, which reads the host at that moment.
 */
package com.tortelix.douyue.application;

public class AppConfig {

	// The backend and the upload host: the stand-in server (stubs/server) on this machine. Tests point them at their own port.
	public static String BASE_URL = "http://localhost:8866/";
	public static String UPLOAD_HOST = "http://localhost:8866";
	// Shared with the backend, which checks SignUtils' tokens with it (the stand-in reads it from its seed.txt).
	public static String SIGN_SECRET = "local-stand-in";

	// The upload SDK posts to "http://" + the host part of UPLOAD_HOST, every file as one form upload.
	public static com.qiniu.android.storage.Configuration uploadConfig() {
		return new com.qiniu.android.storage.Configuration.Builder().putThreshhold(Integer.MAX_VALUE)
				.zone(new com.qiniu.android.common.FixedZone(new String[]{UPLOAD_HOST.substring(UPLOAD_HOST.indexOf("//") + 2)})).build();
	}

	// Preference keys. xml_userinfo: the signed-in user's id, the two contact tips; xml_setting: the notification switches, the upload token.
	public static final String KEY_USER_ID = "key_userid";
	public static final String KEY_SHOW_CONTACT_TIP = "key_show_contact_tip";
	public static final String KEY_CONTACT_WAY_TIP = "key_contact_way_tip";
	// The notification switches: SettingActivity writes them, whatever notifies reads them (no other names).
	public static final String KEY_NEW_MSG = "key_new_msg";
	public static final String KEY_SOUND = "key_sound";
	public static final String KEY_VIBRATE = "key_vibrate";
	public static final String UP_TOKEN_KEY = "key_uptoken";

	// Folders, each ending with a separator: the app's folder on external storage, its pictures and its videos.
	public static final String ROOT_PATH = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/douyue/";
	public static final String IMAGE_PATH = ROOT_PATH + "image/";
	public static final String VIDEO_DIR = ROOT_PATH + "video/";

	// Set by the first screen of a visit (BaseSimpleActivity), cleared when the app leaves the foreground.
	public static boolean sessionStarted;

	// SHA-256 (hex) of the certificate release builds are signed with: the owner fills it in. While empty no
	// certificate matches, so SignatureVerifier says false and the splash closes.
	public static String SIGNING_CERT_SHA256 = "";
}
