/*
 * Performs one update check for one handler. run posts the handler's type name and version, and
 * the HTTP client reports back through onStart, onResponse or onError. A 200 reply is read as gzip
 * or plain text, decoded as UTF-8 and parsed as JSON into an UpdateResponse, which goes to the
 * observer with success true. A bad status, transport error or unreadable body reports false with
 * a null response.
 */
package com.galvano.browser.data_manage.manager.update;

import com.galvano.browser.http.ClientMultipartFormPost;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateInqure implements Runnable, ClientMultipartFormPost.IObserver {
    public static int requestCounter = 0;
    private UpdateInqure.IObserver observer;
    private IUpdateHandler handler;
    private long startTime;

    public UpdateInqure(IUpdateHandler handler, IObserver observer) {
        this.observer = observer;
        this.handler = handler;
    }

    /**
     * Lets the handler prepare, then posts the type name and its current version to the update
     * server; the reply comes back through onStart/onResponse/onError on this thread.
     */
    @Override
    public void run() {
        handler.execute();
        ClientMultipartFormPost post = new ClientMultipartFormPost(
                BrowserSettings.getInstance().getUpdateServer(), this, handler);
        // The type indexes TYPE_NAMES, so it must lie in 0 to 10; type 1, for example, sends
        // name=search_engine.
        post.addField("name", IUpdateHandler.TYPE_NAMES[handler.getType()]);
        post.addField("ver", handler.getVersion());
        post.post();
    }

    private void parseResponse(String response) {
        boolean success = false;
        UpdateInqure.UpdateResponse resp = null;

        try {
            JSONTokener jsonParser = new JSONTokener(response);
            // A reply whose top level is not a JSON object fails this cast and is reported as a
            // failure.
            JSONObject data = (JSONObject) jsonParser.nextValue();

            if (data != null) {
                resp = new UpdateResponse();
                // Absent or null fields keep their defaults: status 0, flag 0, and null version
                // and data, so a reply without status reads as STATUS_NEW_VERSION.
                if (!data.isNull("status")) {
                    resp.status = data.getInt("status");
                }
                if (!data.isNull("ver")) {
                    resp.version = data.getString("ver");
                }
                if (!data.isNull("flag")) {
                    resp.flag = data.getInt("flag");
                }
                if (!data.isNull("data")) {
                    resp.data = unwrapData(data.getString("data"));
                }
                // Records the handler type so the observer can find the handler again from the
                // response alone.
                resp.handlerType = handler.getType();

                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("UpdateInqure", e.toString());
        }

        // Reached both on success and after a caught parse error; when success is false, resp may
        // still be a partly filled object.
        observer.onResult(success, resp);
    }

    private void readGzipEntity(HttpEntity response) {
        try {
            GZIPInputStream gis = new GZIPInputStream(response.getContent());
            String content = readStream(gis, "UTF-8");
            parseResponse(content);
        } catch (Exception e) {
            // Covers failures while opening the entity content or the gzip stream; parse errors
            // are handled inside parseResponse.
            observer.onResult(false, null);
            e.printStackTrace();
            Logger.error("UpdateInqure", e.toString());
        }
    }

    private void readPlainEntity(HttpEntity response) {
        try {
            String content = readStream(response.getContent(), "UTF-8");
            parseResponse(content);
        } catch (Exception e) {
            observer.onResult(false, null);
            e.printStackTrace();
            Logger.error("UpdateInqure", e.toString());
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then decodes it; an IOException
     * while reading returns null, and the input stream is closed either way.
     */
    private String readStream(InputStream in, String charset) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] byBuffer = new byte[1024];
        int byteRead = 0;
        String content = null;
        try {
            while ((byteRead = in.read(byBuffer, 0, 1024)) != -1) {
                baos.write(byBuffer, 0, byteRead);
            }
            content = new String(baos.toByteArray(), charset);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error("UpdateInqure", e.toString());
            return null;
        } finally {
            try {
                in.close();
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.error("UpdateInqure", e.toString());
            }
        }

        return content;
    }


    @Override
    public void onStart(Object tag) {
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onResponse(Object tag, HttpResponse response) {
        HttpEntity entity = response.getEntity();
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == 200) {
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // Only an exact, case-sensitive "gzip" value selects decompression; any other or
            // missing encoding is read as plain text.
            if (contentEncoding != null && contentEncoding.getValue().equals("gzip")) {
                readGzipEntity(entity);
            } else {
                readPlainEntity(entity);
            }
        } else {
            // Any status other than 200, including other 2xx codes, is a failure with no response
            // object.
            Logger.error("UpdateInqure", "status=%d", statusCode);
            observer.onResult(false, null);
        }
    }

    @Override
    public void onError(Object tag, Exception e) {
        Logger.error("UpdateInqure", e.toString());
        observer.onResult(false, null);
    }

    public interface IObserver {
        void onResult(boolean success, UpdateResponse repsonse);
    }

    /**
     * Returns the data string unchanged.
     */
    private String unwrapData(String data) {
        return data;
    }

    /**
     * Protocol fields of a response.
     */
    public static class UpdateResponse {
        int status;
        String version;
        int flag;
        String data;

        int handlerType;

        /**
         * Flag values from the server: 0 and 1 both apply the update to the handler, and 2 is
         * passed to UpdateManager.saveResponse.
         */
        public static int FLAG_NONE = 0;
        public static int FLAG_UPDATE = 1;
        public static int FLAG_CUSTOM = 2;

        /**
         * Status 1 carries an update to act on by flag; status 0 only signals that a new version
         * exists.
         */
        public static int STATUS_OK = 1;
        public static int STATUS_NEW_VERSION = 0;
    }
}
