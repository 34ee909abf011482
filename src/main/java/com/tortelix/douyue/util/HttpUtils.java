/*
 * Builds a form body from the params and copies OkGo's common headers onto a plain okhttp request,
 * then enqueues it on OkGo's client. send() retries a failed call up to OkGo's retry count by
 * enqueuing the same request again. deliver() moves the body to the main thread. A caller sees
 * onStart on its own thread and then exactly one onSuccess.
 */
package com.tortelix.douyue.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.Request;
import com.tortelix.douyue.application.AppConfig;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

/** Form POSTs to the backend (AppConfig.BASE_URL + endpoint) through OkGo's okhttp client. */
public class HttpUtils {

	/** Null values are left out. The reply reaches callback.onSuccess on the main thread; a failure gives "". */
	public static void post(Context context, String endpoint, Map<String, String> params, HttpCallback callback) {
		FormBody.Builder form = new FormBody.Builder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (e.getValue() != null) form.add(e.getKey(), e.getValue());
		}
		okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(AppConfig.BASE_URL + endpoint).post(form.build());
		// header() replaces rather than adds, so each common header name appears once.
		for (Map.Entry<String, String> h : OkGo.getInstance().getCommonHeaders().headersMap.entrySet()) {
			builder.header(h.getKey(), h.getValue());
		}
		okhttp3.Request request = builder.build();
		// onStart runs on the caller's thread before anything is enqueued, given the request
		// wrapped as an OkGo Request.
		callback.onStart(new Request(request));
		send(request, OkGo.getInstance().getRetryCount(), callback);
	}

	private static void send(final okhttp3.Request request, final int retries, final HttpCallback callback) {
		OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// With a retry count of 2, a request can go out three times before "" is
				// delivered.
				if (retries > 0) send(request, retries - 1, callback);
				else deliver(callback, "");
			}

			@Override
			public void onResponse(Call call, Response response) {
				String body = "";
				try {
					// A non-2xx reply delivers "" just like a network failure, and it is not
					// retried.
					if (response.isSuccessful()) body = response.body().string();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Closing in finally releases the connection even when reading the body
					// throws.
					response.close();
				}
				deliver(callback, body);
			}
		});
	}

	private static void deliver(final HttpCallback callback, final String body) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(body);
			}
		});
	}
}
