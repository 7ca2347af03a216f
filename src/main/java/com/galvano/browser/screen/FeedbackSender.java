/*
 * Sends a feedback form to a configurable server. send reads the server address on the calling
 * thread, then runs post through TaskExecutor. post encodes every FeedInfo field into a form body,
 * posts it and reports a 2xx answer as success. send passes that result to the callback within the
 * same background task.
 */
package com.galvano.browser.screen;

import android.content.Context;

import com.galvano.browser.KApplication;
import com.galvano.browser.task.TaskExecutor;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts the user's feedback, with the device data, to the feedback server. The server is a
 * setting (key "feedback_server" of the preferences "feedback_config"), by default this machine.
 */
public class FeedbackSender {

    public static final String PREFS_NAME = "feedback_config";
    public static final String KEY_FEEDBACK_SERVER = "feedback_server";
    public static final String DEFAULT_FEEDBACK_SERVER = "http://127.0.0.1:8080/feedback";

    /**
     * Every field is optional, and a null field is sent as an empty value.
     */
    public static class FeedInfo {
        public String appVersion;
        public String osVersion;
        public String deviceModel;
        public String manufacturer;
        public String language;
        public String country;
        public String networkType;
        public String resolution;
        public String channel;
        public String email;
        public String content;
        public String webTitle;
        public String webDomain;
    }

    public interface Callback {
        void onResult(boolean success);
    }

    public static String getServer(Context context) {
        // The address comes from private app preferences, and the default server is used when no
        // value is stored.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_FEEDBACK_SERVER, DEFAULT_FEEDBACK_SERVER);
    }

    public static void setServer(Context context, String url) {
        // apply writes to disk in the background, but later getServer calls in this process
        // already see the new value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_FEEDBACK_SERVER, url).apply();
    }

    /**
     * Sends in the background; the callback, when given, hears whether the server took it.
     */
    public static void send(final FeedInfo info, final Callback callback) {
        // The address is read before the task starts, so changing the server after send does not
        // affect this message.
        final String server = getServer(KApplication.getInstance());
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = post(server, info);
                if (callback != null) {
                    // The callback runs on the executor's thread, which need not be the main
                    // thread, so any UI work in it must be moved to the main thread.
                    callback.onResult(success);
                }
            }
        });
    }

    static boolean post(String server, FeedInfo info) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            // Fields go out in this fixed order, as in app_version=1.0&os_version=8.1&…, and each
            // name appears once even when its value is null.
            append(body, "app_version", info.appVersion);
            append(body, "os_version", info.osVersion);
            append(body, "device_model", info.deviceModel);
            append(body, "manufacturer", info.manufacturer);
            append(body, "language", info.language);
            append(body, "country", info.country);
            append(body, "network_type", info.networkType);
            append(body, "resolution", info.resolution);
            append(body, "channel", info.channel);
            append(body, "email", info.email);
            append(body, "content", info.content);
            append(body, "web_title", info.webTitle);
            append(body, "web_domain", info.webDomain);
            // The byte count, not the character count, sets the fixed streaming length, because
            // UTF-8 can take several bytes per character.
            byte[] data = body.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(server).openConnection();
            connection.setRequestMethod("POST");
            // Connecting and reading each time out after 15 seconds, so a dead server ends in
            // false instead of a stuck task.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            int code = connection.getResponseCode();
            // Only 2xx answers count as success; a 4xx or 5xx status gives false.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            // Any failure, such as a malformed server url, no network or a timeout, is reported as
            // false.
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void append(StringBuilder body, String name, String value) throws Exception {
        if (body.length() > 0) {
            body.append('&');
        }
        // Example: the content "a b&c" becomes content=a+b%26c. An & is written before every field
        // except the first.
        body.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }
}
