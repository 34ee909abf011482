/*
 * Base for app tests under Robolectric. Before each test it starts a fresh stub server, points the
 * app's URLs at it and clears chat-service state; after each test it drains the main looper and
 * removes leftover windows. The helpers drive the app's own HTTP and chat layers. waitFor turns
 * the main looper until a condition holds, and post sends a request through HttpUtils and returns
 * the parsed reply. signed, postAs, signIn and sendAs build on post to act as seeded users.
 */
package com.tortelix.douyue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.lzy.okgo.OkGo;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.bean.UpdateStateInfo;
import com.tortelix.douyue.bean.UserInfo;
import com.tortelix.douyue.server.StubServer;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.SignUtils;
import com.tortelix.douyue.view.xlist.XListViewByAutoLoad;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The app in its host, Robolectric, talking to the backend stand-in started on a free port of this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected StubServer server;
	protected Context context;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		// Both app hosts point at this test's server, so every request the app makes reaches it.
		AppConfig.BASE_URL = "http://localhost:" + server.port() + "/";
		AppConfig.UPLOAD_HOST = "http://localhost:" + server.port();
		context = RuntimeEnvironment.getApplication();
		// Each test is a new start of the app; the chat service's accounts and listeners would otherwise outlive it in this JVM.
		ReflectionHelpers.<Map<?, ?>>getField(EMChatManager.getInstance(), "accounts").clear();
		ReflectionHelpers.<List<?>>getField(EMChatManager.getInstance(), "connectionListeners").clear();
		ReflectionHelpers.<List<?>>getField(EMChatManager.getInstance(), "oldConnectionListeners").clear();
		// One storage for the whole run, as on a device: AppConfig's folders and FileProvider's roots are fixed at first use.
		ShadowEnvironment.setExternalStorageDirectory(new File(AppConfig.ROOT_PATH).getParentFile().toPath());
		// A new empty map makes FileProvider build its roots again on first use in this test.
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
	}

	@After
	public void stopServer() throws Exception {
		EMChatManager.getInstance().logout();
		server.stop();
		// What the test left running comes back to this test's main thread, not into the next test's start: run it
		// until the main thread has had nothing to do for a while and no request is in flight.
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Ends after five turns in a row that began idle with no HTTP call running, or after 100
		// turns. idle is sampled before the turn runs, so any turn that found work resets the
		// count. Each turn advances the main looper clock by 100 ms and sleeps 50 ms of real time,
		// which lets network threads post.
		for (int quiet = 0, turns = 0; quiet < 5 && turns < 100; turns++) {
			boolean idle = main.isIdle() && OkGo.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0;
			main.idleFor(Duration.ofMillis(100));
			quiet = idle ? quiet + 1 : 0;
			Thread.sleep(50);
		}
		// Pictures still loading land after that: their views, off their windows, then lay nothing out.
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			// true removes each window at once instead of queueing the removal on the main looper.
			windows.removeView(windows.getRootView(name), true);
		}
	}

	/** Runs the main thread until the condition holds (server data it reads may not be there yet): replies come back from okhttp's threads. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs every task queued on the main looper, including replies posted from network
			// threads since the last turn.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// A JSONException from the condition counts as not yet, for replies that still
				// lack a field.
				if (condition.call()) return;
			} catch (JSONException notYet) {
			}
			// Fails the test after ten seconds, for example when a request fails and its success
			// callback never runs.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Asks for the next page, as the list does at its end, and waits for the empty page that turns "load more" off. */
	protected void loadMore(XListViewByAutoLoad.XListViewListener screen, ListView list) throws Exception {
		// Called directly on the screen's listener, without any scrolling.
		screen.onLoadMore();
		// Reads XListView's private flag, which only setPullLoadEnable changes. The flag starts
		// false, so a list whose loading was never turned on passes at once.
		waitFor(() -> !ReflectionHelpers.<Boolean>getField(list, "mPullLoadEnable"));
	}

	/** Posts through the app's own network layer and waits for the reply, which must come on the main thread. */
	protected JSONObject post(String endpoint, Map<String, String> params) throws Exception {
		// One-element arrays let the anonymous callback store results that the test thread then
		// reads.
		final String[] body = new String[1];
		final boolean[] onMain = new boolean[1];
		HttpUtils.post(context, endpoint, params, new HttpCallback() {
			@Override
			public void onSuccess(String result) {
				onMain[0] = Looper.myLooper() == Looper.getMainLooper();
				body[0] = result;
			}
		});
		waitFor(() -> body[0] != null);
		assertTrue("reply on the main thread", onMain[0]);
		// The reply must be a JSON object. Any other text throws JSONException here, outside
		// waitFor's retry.
		return new JSONObject(body[0]);
	}

	/** The timestamp, userid and token every signed-in request carries. */
	protected Map<String, String> signed(int userId) {
		Map<String, String> params = new HashMap<>();
		// Milliseconds. The same value goes into the token, so both come from one moment.
		long ts = System.currentTimeMillis();
		params.put("timestamp", "" + ts);
		params.put("userid", "" + userId);
		params.put("token", SignUtils.buildSignWithUser(userId, ts));
		return params;
	}

	/** Does the first screen's work of a visit (DYUserUpdateStat: upload token, settings), so no screen repeats it. */
	protected void saveUpdateState(int userId) throws Exception {
		AppConfig.sessionStarted = true;
		// The reply's result field is itself JSON text, which is parsed into UpdateStateInfo and
		// stored through AppUtils.
		AppUtils.saveUpdateState(context, JSON.parseObject(post("DYUserUpdateStat.ashx", signed(userId)).optString("result"), UpdateStateInfo.class));
	}

	/** Posts signed as a user, with further params as key, value pairs. */
	protected JSONObject postAs(int userId, String endpoint, String... keyValues) throws Exception {
		Map<String, String> params = signed(userId);
		// Pairs override signed params that have the same key. An odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
		return post(endpoint, params);
	}

	/** Signs a seeded user in as LoginActivity does (SMS code, DYValiUser, saved user, chat login) and returns it. */
	protected UserInfo signIn(String phone) throws Exception {
		Map<String, String> params = new HashMap<>();
		long ts = System.currentTimeMillis();
		params.put("timestamp", "" + ts);
		params.put("mobilephone", phone);
		params.put("otype", "1");
		// No user is signed in yet, so the token is built for user 0 together with the phone.
		params.put("token", SignUtils.buildSignWithUser(0, ts, phone, ""));
		post("DYSetMobileCode.ashx", params);
		// The same map, timestamp and token included, is sent again with the code the server
		// issued for this phone.
		params.put("code", server.smsCode(phone));
		UserInfo user = JSON.parseObject(post("DYValiUser.ashx", params).optString("result"), UserInfo.class);
		AppUtils.saveUserInfo(context, user, true);
		final boolean[] done = new boolean[1];
		// The chat login uses the user id as text and the user's secret. onError is empty, so a
		// failed login shows up as a waitFor timeout.
		EMChatManager.getInstance().login("" + user.getUserID(), user.getUserSecret(), new EMCallBack() {
			@Override
			public void onSuccess() {
				done[0] = true;
			}

			@Override
			public void onError(int code, String message) {
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
		waitFor(() -> done[0]);
		return user;
	}

	/**
	 * IM user from sends text (with attribute pairs) to the signed-in user, who gets it live: the IM stand-in signs
	 * in as from to write it, and back in before the send is delivered.
	 */
	protected EMMessage sendAs(String from, String text, String... attributes) throws Exception {
		EMChatManager im = EMChatManager.getInstance();
		// Captured before switching, because after the next login getCurrentUser returns from.
		String me = im.getCurrentUser();
		im.login(from, "-", IGNORE);
		// Login completes asynchronously. Waiting for the current user to change keeps the message
		// from being built under the previous account.
		waitFor(() -> from.equals(im.getCurrentUser()));
		EMMessage m = EMMessage.createSendMessage(EMMessage.Type.TXT);
		m.addBody(new TextMessageBody(text));
		m.setReceipt(me);
		// Attributes are key and value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < attributes.length; i += 2) m.setAttribute(attributes[i], attributes[i + 1]);
		im.getConversation(me).addMessage(m);
		im.login(me, "-", IGNORE);
		im.sendMessage(m, IGNORE);
		// The wait ends when the message's public status field reads SUCCESS, since the send
		// callback is ignored.
		waitFor(() -> m.status == EMMessage.Status.SUCCESS);
		return m;
	}

	/**
	 * Shared callback for chat calls whose outcome the helpers check some other way, by polling.
	 */
	private static final EMCallBack IGNORE = new EMCallBack() {
		public void onSuccess() {
		}

		public void onError(int code, String message) {
		}

		public void onProgress(int progress, String status) {
		}
	};
}
