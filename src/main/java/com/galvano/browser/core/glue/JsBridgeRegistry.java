/*
 * Routes JavaScript calls that arrive as prompt messages to IKJs2JavaHandler objects registered by
 * name. handlePrompt parses the prompt text as JSON. dispatchJsCall then finds the handler named
 * by class_name and passes it the params object and its function_name, and the prompt is confirmed
 * with the handler's reply or "{}". When bridgeDisabled is true, registration is skipped and every
 * dispatch yields "{}".
 */
package com.galvano.browser.core.glue;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.JsPromptResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridgeRegistry {
    /**
     * Fixed when the class loads, from the OS API level: true on API 17 and above.
     */
    public static final boolean bridgeDisabled = Build.VERSION.SDK_INT >= 17;
    private Map<String, IKJs2JavaHandler> handlers = new HashMap<String, IKJs2JavaHandler>();

    public void registerHandler(String jsInterface, IKJs2JavaHandler handler) {
        if (bridgeDisabled) {
            return;
        }
        // Empty names and null handlers are ignored; registering a name again replaces the earlier
        // handler.
        if (!TextUtils.isEmpty(jsInterface) && handler != null) {
            handlers.put(jsInterface, handler);
        }
    }

    public void clearHandlers() {
        handlers.clear();
    }

    public String dispatchJsCall(String className, Object argument) {
        if (bridgeDisabled) {
            return "{}";
        }
        // Example: with "X" registered and params {"function_name":"cb"}, this calls
        // X.handleJs2Java(params, "cb"). An unknown class, non-object params, a missing
        // function_name (JSONException) or a non-string one all give "{}".
        if (hasHandler(className) && argument != null && argument instanceof JSONObject) {
            JSONObject obj = (JSONObject) argument;
            try {
                Object functionName = obj.get("function_name");
                if (!(functionName instanceof String)) {
                    return "{}";
                }
                String args = (String) functionName;
                IKJs2JavaHandler handler = handlers.get(className);
                // The handler's return value is passed back unchanged.
                return handler.handleJs2Java(argument, args);
            } catch (JSONException e) {
                e.printStackTrace();
                return "{}";
            }
        }
        return "{}";
    }

    private boolean hasHandler(String className) {
        if (bridgeDisabled) {
            return false;
        }
        return handlers.containsKey(className);
    }

    public boolean handlePrompt(String message, JsPromptResult result) {
        if (!TextUtils.isEmpty(message)) {
            Map<String, Object> params = parseJsonParams(message);
            if (params != null) {
                Object v = params.get("sync");
                if (v instanceof Boolean) {
                    boolean isSyncCall = (Boolean) v;
                    // An asynchronous call is answered with "{}" before the handler runs, and the
                    // handler's return value is dropped.
                    if (!isSyncCall) {
                        result.confirm("{}");
                    }
                    Object className = params.get("class_name");
                    String jsReturn = dispatchJsCall(
                            className instanceof String ? (String) className : null,
                            params.get("params"));
                    if (isSyncCall) {
                        result.confirm(jsReturn);
                    }
                    return true;
                }
            }
        }
        // Reached when the message is empty, is not a JSON object, or has no boolean sync value;
        // the prompt is still confirmed.
        result.confirm("{}");
        return false;
    }

    /**
     * Returns null for invalid JSON or for an object with no keys; otherwise returns a map of the
     * object's top-level entries.
     */
    private Map<String, Object> parseJsonParams(String json) {
        Map<String, Object> params = null;
        try {
            JSONObject jsonParams = new JSONObject(json);
            if (jsonParams == JSONObject.NULL) {
                return params;
            }
            for (Iterator iterator = jsonParams.keys(); iterator.hasNext();) {
                if (params == null) {
                    params = new HashMap<String, Object>();
                }
                String name = (String) iterator.next();
                params.put(name, jsonParams.get(name));
            }
        } catch (JSONException e) {
                e.printStackTrace();
            }
        return params;
    }
}
