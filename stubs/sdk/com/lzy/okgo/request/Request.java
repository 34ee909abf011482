// Stand-in for OkGo's Request (com.lzy.okgo.request): the request util.HttpUtils is about to send, handed to
// HttpCallback.onStart.
package com.lzy.okgo.request;

public class Request {
    public final okhttp3.Request request;

    public Request(okhttp3.Request request) {
        this.request = request;
    }
}
