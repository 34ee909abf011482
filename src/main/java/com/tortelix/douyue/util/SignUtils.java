/*
 * Every signature goes through md5(), which appends ":" and the shared secret to the joined fields
 * and returns the digest as 32 lowercase hex characters. The overloads differ only in which fields
 * they join: the user id and timestamp, plus the phone number when one is sent, or an order's
 * timestamp and price. The class also makes upload names and reads the stored upload token from
 * the xml_setting preferences.
 */
package com.tortelix.douyue.util;

import android.content.Context;

import com.tortelix.douyue.application.AppConfig;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Tokens the backend checks: an MD5 over the signed fields joined with ":" and the shared AppConfig.SIGN_SECRET.
 * Upload names and the stored upload token.
 */
public class SignUtils {

	/** Request token over the user id (0 before login) and the timestamp sent with it. */
	public static String buildSignWithUser(int userId, long timestamp) {
		// For example, user 7 at timestamp 1500 hashes "7:1500:" followed by the secret.
		return md5(userId + ":" + timestamp);
	}

	/** The device part (OpenUdid and version) never reaches the server, so it stays out of the signature. */
	public static String buildSignWithUser(int userId, long timestamp, String device) {
		return buildSignWithUser(userId, timestamp);
	}

	/** Phone requests also sign the number, which they send as mobilephone; the device id stays out as above. */
	public static String buildSignWithUser(int userId, long timestamp, String phone, String device) {
		return md5(userId + ":" + timestamp + ":" + phone);
	}

	/** Price token of an order (PayInfo.MoneyToken): the request's timestamp and the price the server returns. */
	public static String buildSign(String timestamp, String price) {
		return md5(timestamp + ":" + price);
	}

	/** A fresh upload name (key) for a file of this user. */
	public static String generateNonce(int userId) {
		// For example, user 7 gets "7_" followed by 32 hex digits, since the UUID's four dashes
		// are removed.
		return userId + "_" + UUID.randomUUID().toString().replace("-", "");
	}

	/** The upload token that DYUserUpdateStat handed out (stored by AppUtils.saveUpdateState). */
	public static String getSettingKey(Context context) {
		return context.getSharedPreferences("xml_setting", Context.MODE_PRIVATE).getString(AppConfig.UP_TOKEN_KEY, "");
	}

	private static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest((text + ":" + AppConfig.SIGN_SECRET).getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			// The Java platform must support MD5 and UTF-8, so this is treated as an impossible
			// state rather than a recoverable error.
			throw new IllegalStateException(e);
		}
	}
}
