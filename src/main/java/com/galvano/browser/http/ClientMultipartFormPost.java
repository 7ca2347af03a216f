/*
 * Sends one multipart/form-data POST on the caller's thread and reports it through IObserver:
 * onStart first, then exactly one of onResponse or onError. addField collects text fields in a
 * LinkedHashMap, so they are written in the order they were first added. post() writes them as
 * parts between fixed boundary lines, turns the HttpURLConnection reply into a BasicHttpResponse
 * and always disconnects afterwards.
 */
package com.galvano.browser.http;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts text fields as multipart/form-data and hands the reply to an IObserver as an
 * org.apache.http HttpResponse. post() runs on the caller's thread.
 */
public class ClientMultipartFormPost {

    public interface IObserver {
        void onStart(Object tag);

        void onResponse(Object tag, HttpResponse response);

        void onError(Object tag, Exception e);
    }

    /**
     * Sent in the Content-Type header and used to frame every part; each part starts with "--"
     * plus this value, and the body ends with it followed by "--".
     */
    private static final String BOUNDARY = "----ClientMultipartFormPostBoundary";

    private final String url;
    private final IObserver observer;
    private final Object tag;
    /**
     * Adding a name again replaces its value but keeps its first position; a null value is stored
     * as "".
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public ClientMultipartFormPost(String url, IObserver observer, Object tag) {
        this.url = url;
        this.observer = observer;
        this.tag = tag;
    }

    public void addField(String name, String value) {
        fields.put(name, value == null ? "" : value);
    }

    public void post() {
        // Runs before the connection is opened, so onStart is called even when the URL is
        // malformed and onError follows.
        observer.onStart(tag);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            conn.setRequestProperty("Accept-Encoding", "gzip");
            // The whole body is built in memory and encoded as UTF-8 in one write; each part has
            // only a Content-Disposition header and then its text value.
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                body.append("--").append(BOUNDARY).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"\r\n\r\n")
                        .append(field.getValue()).append("\r\n");
            }
            body.append("--").append(BOUNDARY).append("--\r\n");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // Any status, 4xx and 5xx included, reaches onResponse; onError is only for
            // IOExceptions, such as a connection, write or read failure.
            int status = conn.getResponseCode();
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, conn.getResponseMessage());
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                // The status line is listed under a null key; it is skipped because the status is
                // already in the response. Every value of a repeated header is added.
                if (header.getKey() != null) {
                    for (String value : header.getValue()) {
                        response.addHeader(header.getKey(), value);
                    }
                }
            }
            // For error statuses the body comes from the error stream, which can be null; the
            // entity is then empty, never null.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            response.setEntity(new ByteArrayEntity(in == null ? new byte[0] : HttpClient.readAll(in)));
            observer.onResponse(tag, response);
        } catch (IOException e) {
            observer.onError(tag, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
