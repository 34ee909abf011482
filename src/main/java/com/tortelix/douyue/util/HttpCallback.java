/*
 * Base class with empty hooks, so callers override only the ones they need; HttpUtils calls both.
 */
package com.tortelix.douyue.util;

import com.lzy.okgo.request.Request;

/**
 * Callback of HttpUtils.post, on the main thread: onStart before the request goes out, onSuccess with the reply body.
 * A failed request also ends in onSuccess, with a body that is not JSON.
 */
public class HttpCallback {

	public void onStart(Request request) {
	}

	public void onSuccess(String body) {
	}
}
