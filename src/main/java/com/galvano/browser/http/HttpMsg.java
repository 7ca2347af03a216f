package com.galvano.browser.http;

import java.util.HashMap;

/**
 * One GET request for HttpClient: its URL, how the body is handed back and the callback.
 */
public class HttpMsg {

    public enum ResponseType {
        TEXT,
        BINARY
    }

    /**
     * Callbacks of one request, all no-ops: a caller overrides those it needs. onStart runs on the
     * worker thread before the URL is read, so it may still change it.
     */
    public static abstract class HttpMsgCallback {

        public void onStart() {
        }

        public void onFinish() {
        }

        public void onError(HttpException exception) {
        }

        public void onResponse(int statusCode, HashMap<String, String> headers, int expire, String data) {
        }

        public void onBinaryResponse(int statusCode, HashMap<String, String> headers, int expire, byte[] data) {
        }
    }

    private String url;

    private HttpMsgCallback callback;

    private ResponseType responseType = ResponseType.TEXT;

    public HttpMsg(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HttpMsgCallback getCallback() {
        return callback;
    }

    public void setCallback(HttpMsgCallback callback) {
        this.callback = callback;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public void setResponseType(ResponseType responseType) {
        this.responseType = responseType;
    }
}
