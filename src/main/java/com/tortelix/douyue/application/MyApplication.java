/*
 * Runs the app's process-wide setup and keeps a few shared hooks for the rest of the app. In
 * onCreate it sets the static instance, runs the app and image-loader initializers and sets up
 * OkGo with a shared User-Agent header and three retries. Only in the process named after the
 * package does it go on to start the Easemob chat SDK (options from the "xml_setting" preferences)
 * and EventBridge. getUserId reads the stored user id, which DatabaseHelper uses to name its file.
 * logout tears down user state, then calls onTerminate to finish the registered activities.
 */
package com.tortelix.douyue.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Process;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.tortelix.douyue.db.DatabaseHelper;
import com.tortelix.douyue.event.EventBridge;
import com.tortelix.douyue.util.AppUtils;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class MyApplication extends Application {

	/**
	 * Set at the start of onCreate and null before that, so getInstance callers such as
	 * DatabaseHelper.getDbName must run after onCreate.
	 */
	private static MyApplication instance;

	/**
	 * Filled only through addActivity and removeActivity; onTerminate finishes whatever is still
	 * listed.
	 */
	private List<Activity> activities = new ArrayList<Activity>();

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Must run here, before onCreate, so classes in secondary dex files can load during the
		// rest of startup.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		AppInitializer.getInstance().init(getApplicationContext());

		AppUtils.initImageLoader(getApplicationContext());

		//初始化OkGo
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		HttpHeaders headers = new HttpHeaders();
		headers.put("User-Agent", "android_cxr");
		OkGo.getInstance().init(this) //必须调用初始化
				.setOkHttpClient(builder.build()) //设置OkHttpClient
				.setRetryCount(3)   //设置请求失败重试次数
				.addCommonHeaders(headers); // 设置APP全局公共头

		// Assigned before the process check so it is set in every process, and before initEasemob,
		// which reads it.
		preferences = getSharedPreferences("xml_setting", MODE_PRIVATE);
		String processAppName = getProcessName(Process.myPid());
		// 只在以包名命名的主进程中初始化环信SDK，其他进程直接返回
		if (processAppName == null || !processAppName.equalsIgnoreCase(getPackageName())) {
			return;
		}
		Log.d("EMChat Demo", "initialize EMChat SDK");
		// 初始化环信聊天SDK
		EMChat.getInstance().init(this);
		EMChat.getInstance().setDebugMode(true);

		initEasemob();

		EventBridge.getInstance(this).init();
	}

	/**
	 * 根据Pid得到进程名
	 */
	private String getProcessName(int pid) {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		PackageManager pm = getPackageManager();

		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
			try {
				if (procInfo.pid == pid) {
					// If getApplicationInfo throws for this process name, the catch swallows it
					// and the loop moves on, so the method ends by returning null.
					pm.getApplicationLabel(pm.getApplicationInfo(procInfo.processName, PackageManager.GET_META_DATA));
					return procInfo.processName;
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	private SharedPreferences preferences;

	/**
	 * Reads the three notice switches from preferences, each defaulting to true when its key is
	 * absent, so preferences must already be set.
	 */
	private void initEasemob() {
		EMChatOptions chatOptions = EMChatManager.getInstance().getChatOptions();
		// 添加好友时需要验证
		chatOptions.setAcceptInvitationAlways(false);
		// 设置收到消息是否有新消息通知，默认为true
		chatOptions.setNotificationEnable(preferences.getBoolean(AppConfig.KEY_NEW_MSG, true));
		// 设置收到消息是否有声音提示，默认为true
		chatOptions.setNoticeBySound(preferences.getBoolean(AppConfig.KEY_SOUND, true));
		// 设置收到消息是否震动 默认为true
		chatOptions.setNoticedByVibrate(preferences.getBoolean(AppConfig.KEY_VIBRATE, true));
		// 设置语音消息播放为扬声器播放
		chatOptions.setUseSpeaker(true);
		chatOptions.setDeleteMessagesAsExitGroup(true);
		chatOptions.setNumberOfMessagesLoaded(1);
	}

	/**
	 * User preferences are cleared first, so getUserId returns 0 afterwards. Releasing the helper
	 * drops its singleton, so the next getInstance opens a file named from the new id. A failing
	 * chat logout is only printed, so onTerminate still runs.
	 */
	public void logout() {
		getSharedPreferences("xml_userinfo", MODE_PRIVATE).edit().clear().commit();
		DatabaseHelper.getInstance(getApplicationContext()).release();

		EventBridge.getInstance(this).setOnline(false);
		try {
			EMChatManager.getInstance().logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		onTerminate();
	}

	/**
	 * Returns 0 when no id is stored, for example right after logout; DatabaseHelper then names
	 * its file "0_dy.db".
	 */
	public int getUserId() {
		return getSharedPreferences("xml_userinfo", MODE_PRIVATE).getInt(AppConfig.KEY_USER_ID, 0);
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		for (Activity activity : activities) {
			activity.finish();
		}
	}

}
