/*
 * Sends signed requests to the in-process backend through AppTest's post() and checks the replies
 * and which tokens the server accepts. One test also uploads through the Qiniu SDK and fetches the
 * bytes back. post() returns the parsed JSON reply; the tests read a code of 1 as accepted and
 * zero or below as refused.
 */
package com.tortelix.douyue.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UploadManager;
import com.tortelix.douyue.AppTest;
import com.tortelix.douyue.application.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The network layer against the backend stand-in started in-process: what every screen's request rests on. */
public class HttpUtilsTest extends AppTest {

	@Test
	public void repliesReachTheMainThreadFailuresDoNotParseAndOnlyTheAppsTokenIsTaken() throws Exception {
		// signed() builds the parameter map with a timestamp and a token for user 1001.
		Map<String, String> params = signed(1001);
		long ts = Long.parseLong(params.get("timestamp"));
		params.put("school", null); // screens send unchanged fields as null
		JSONObject reply = post("DYGetMeCount.ashx", params);
		assertEquals(1, reply.getInt("code"));
		assertEquals("Lily", reply.getJSONObject("result").getString("NickName"));

		// A token signed for user 1002 with the same timestamp does not pass for these parameters.
		params.put("token", SignUtils.buildSignWithUser(1002, ts));
		assertTrue(post("DYGetMeCount.ashx", params).getInt("code") <= 0);

		Map<String, String> phone = new HashMap<>();
		phone.put("timestamp", "" + ts);
		phone.put("mobilephone", "13800000002");
		phone.put("otype", "1");
		// Phone requests are signed with user 0, the phone number and a device string, so a token
		// made for another number is refused.
		phone.put("token", SignUtils.buildSignWithUser(0, ts, "13800000002", "device"));
		assertEquals(1, post("DYSetMobileCode.ashx", phone).getInt("code"));
		phone.put("token", SignUtils.buildSignWithUser(0, ts, "13800000003", "device"));
		assertTrue(post("DYSetMobileCode.ashx", phone).getInt("code") <= 0);

		// Binding port 0 and then closing the socket leaves a port with no listener, so the
		// request fails to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		AppConfig.BASE_URL = "http://localhost:" + closed.getLocalPort() + "/";
		try {
			// A failed request gives post() no JSON, so parsing throws JSONException.
			post("DYGetMeCount.ashx", params);
			fail("a failed request must not parse");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void anUploadThroughTheSdkLandsInTheServerAndIsServedBackByKey() throws Exception {
		saveUpdateState(1001); // the upload token, as the first screen of a visit stores it

		// The 200000 bytes come from a Random seeded with 1, so the content is the same on every
		// run.
		byte[] data = new byte[200000];
		new Random(1).nextBytes(data);
		final Object[] done = new Object[2];
		// The key is a nonce for user 1001 plus .jpg, and the token comes from the settings that
		// saveUpdateState filled.
		new UploadManager(AppConfig.uploadConfig()).put(data, SignUtils.generateNonce(1001) + ".jpg", SignUtils.getSettingKey(context),
				(key, info, response) -> {
					done[0] = key;
					done[1] = info;
				}, null);
		// The completion handler sets info last, so its presence means the upload has ended.
		waitFor(() -> done[1] != null);
		assertTrue(String.valueOf(done[1]), ((ResponseInfo) done[1]).isOK());
		// Fetching UPLOAD_HOST plus the returned key must give back exactly the uploaded bytes.
		byte[] served = new OkHttpClient().newCall(new Request.Builder().url(AppConfig.UPLOAD_HOST + "/" + done[0]).build()).execute().body().bytes();
		assertArrayEquals(data, served);
	}
}
