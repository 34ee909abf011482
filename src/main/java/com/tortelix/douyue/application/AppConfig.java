package com.tortelix.douyue.application;

public class AppConfig {

	// The backend and the upload host: the stand-in server (stubs/server) on this machine. Tests point them at their own port.
	public static String BASE_URL = "http://localhost:8866/";
	public static String UPLOAD_HOST = "http://localhost:8866";
}
