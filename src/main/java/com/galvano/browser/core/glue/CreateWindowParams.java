/*
 * Holds the WebView and Message given when a new window is requested; only the Message is exposed,
 * through getMessage.
 */
package com.galvano.browser.core.glue;

import android.os.Message;
import android.webkit.WebView;

import com.galvano.browser.core.apis.IKCreateWindowParams;

/**
 * 创建新窗口的参数实现
 */
public class CreateWindowParams implements IKCreateWindowParams {

    private WebView webView;
    private Message message;

    public CreateWindowParams(WebView webView, Message message) {
        this.webView = webView;
        this.message = message;

    }

    @Override
    public Message getMessage() {
        return this.message;
    }

}
