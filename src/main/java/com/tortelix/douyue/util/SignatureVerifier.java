/*
 * Reads the package's signing certificates from PackageManager and hashes each one with SHA-256
 * into lowercase hex. Each hash is compared, ignoring case, with the configured value stripped of
 * colons.
 */
package com.tortelix.douyue.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.tortelix.douyue.application.AppConfig;

import java.security.MessageDigest;

/** Whether an installed package is signed with the expected certificate (AppConfig.SIGNING_CERT_SHA256). */
public class SignatureVerifier {

	/** True only when the package has certificates and each one's SHA-256 is the expected one; false otherwise. */
	@SuppressWarnings("deprecation")
	public static boolean verifySignature(Context context, String packageName) {
		// Removing the colons lets a fingerprint written as colon-separated byte pairs compare
		// against plain hex.
		String expected = AppConfig.SIGNING_CERT_SHA256.replace(":", "");
		try {
			Signature[] signatures = context.getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
			// An empty expected value, or no certificates at all, counts as a mismatch and never
			// as a pass.
			if (expected.isEmpty() || signatures == null || signatures.length == 0) return false;
			for (Signature signature : signatures) {
				StringBuilder hex = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) {
					hex.append(String.format("%02x", b));
				}
				if (!hex.toString().equalsIgnoreCase(expected)) return false;
			}
			return true;
		} catch (Exception e) {
			// A package that isn't installed throws NameNotFoundException, which lands here and
			// gives false.
			e.printStackTrace();
			return false;
		}
	}
}
