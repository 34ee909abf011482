package com.tortelix.douyue.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UploadManager;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.server.StubServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The network layer against the backend stand-in started in-process: what every screen's request rests on. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
	private StubServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(0);
		AppConfig.BASE_URL = "http://localhost:" + server.port() + "/";
		AppConfig.UPLOAD_HOST = "http://localhost:" + server.port();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void repliesReachTheMainThreadFailuresDoNotParseAndOnlyTheAppsTokenIsTaken() throws Exception {
		long ts = System.currentTimeMillis();
		Map<String, String> params = new HashMap<>();
		params.put("userid", "1001");
		params.put("timestamp", "" + ts);
		params.put("token", SignUtils.buildSignWithUser(1001, ts));
		params.put("school", null); // screens send unchanged fields as null
		JSONObject reply = new JSONObject(post("DYGetMeCount.ashx", params));
		assertEquals(1, reply.getInt("code"));
		assertEquals("Lily", reply.getJSONObject("result").getString("NickName"));

		params.put("token", SignUtils.buildSignWithUser(1002, ts));
		assertTrue(new JSONObject(post("DYGetMeCount.ashx", params)).getInt("code") <= 0);

		Map<String, String> phone = new HashMap<>();
		phone.put("timestamp", "" + ts);
		phone.put("mobilephone", "13800000002");
		phone.put("otype", "1");
		phone.put("token", SignUtils.buildSignWithUser(0, ts, "13800000002", "device"));
		assertEquals(1, new JSONObject(post("DYSetMobileCode.ashx", phone)).getInt("code"));
		phone.put("token", SignUtils.buildSignWithUser(0, ts, "13800000003", "device"));
		assertTrue(new JSONObject(post("DYSetMobileCode.ashx", phone)).getInt("code") <= 0);

		ServerSocket closed = new ServerSocket(0);
		closed.close();
		AppConfig.BASE_URL = "http://localhost:" + closed.getLocalPort() + "/";
		try {
			new JSONObject(post("DYGetMeCount.ashx", params));
			fail("a failed request must not parse");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void anUploadThroughTheSdkLandsInTheServerAndIsServedBackByKey() throws Exception {
		long ts = System.currentTimeMillis();
		Map<String, String> params = new HashMap<>();
		params.put("userid", "1001");
		params.put("timestamp", "" + ts);
		params.put("token", SignUtils.buildSignWithUser(1001, ts, "device"));
		String upToken = new JSONObject(post("DYUserUpdateStat.ashx", params)).getJSONObject("result").getString("UpToken");
		context.getSharedPreferences("xml_setting", Context.MODE_PRIVATE).edit().putString(AppConfig.UP_TOKEN_KEY, upToken).commit();

		byte[] data = new byte[200000];
		new Random(1).nextBytes(data);
		final Object[] done = new Object[2];
		new UploadManager(AppConfig.uploadConfig()).put(data, SignUtils.generateNonce(1001) + ".jpg", SignUtils.getSettingKey(context),
				(key, info, response) -> {
					done[0] = key;
					done[1] = info;
				}, null);
		for (int i = 0; i < 1000 && done[1] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(String.valueOf(done[1]), ((ResponseInfo) done[1]).isOK());
		byte[] served = new OkHttpClient().newCall(new Request.Builder().url(AppConfig.UPLOAD_HOST + "/" + done[0]).build()).execute().body().bytes();
		assertArrayEquals(data, served);
	}

	/** Posts through HttpUtils and idles the main looper until the callback has run there. */
	private String post(String endpoint, Map<String, String> params) throws InterruptedException {
		final String[] body = new String[1];
		final boolean[] onMain = new boolean[1];
		HttpUtils.post(context, endpoint, params, new HttpCallback() {
			@Override
			public void onSuccess(String response) {
				onMain[0] = Looper.myLooper() == Looper.getMainLooper();
				body[0] = response;
			}
		});
		for (int i = 0; i < 1000 && body[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("callback on the main thread", onMain[0]);
		return body[0];
	}
}
