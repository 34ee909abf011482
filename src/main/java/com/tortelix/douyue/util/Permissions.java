/*
 * Groups Android permission names into one array per feature, so that each array can be passed
 * whole to a runtime permission request.
 */
package com.tortelix.douyue.util;

import android.Manifest;

/** The permissions each job asks for at run time. */
public class Permissions {
	public static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/** The camera writes its picture into the app's folder on external storage. */
	public static final String[] cameraPermissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	public static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	public static final String[] callPhonePermissions = {Manifest.permission.CALL_PHONE};
}
