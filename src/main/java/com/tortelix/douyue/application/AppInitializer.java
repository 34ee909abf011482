/*
 * Runs the process start-up step of loading or creating the install id through OpenUdid.init. Its
 * single instance is built when the class loads.
 */
package com.tortelix.douyue.application;

import android.content.Context;

import com.tortelix.douyue.openudid.OpenUdid;

/**
 * Start-up work of the application process. The install id is read here too, not only by the splash: every signed
 * request reads it, also when the system restarts the process on another screen.
 */
public class AppInitializer {

	private static final AppInitializer instance = new AppInitializer();

	public static AppInitializer getInstance() {
		return instance;
	}

	public void init(Context context) {
		OpenUdid.init(context);
	}
}
