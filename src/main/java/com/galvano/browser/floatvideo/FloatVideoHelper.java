/*
 * Adds a floating-video script to pages whose URL contains m.youtube.com, on Android 4.4 (KitKat)
 * or later with a WebView package at or above a fixed version code. injectIfYoutube appends a
 * script tag whose relative src resolves against the page URL. interceptRequest answers that
 * request, and one for an icon image, from the app's assets. The version check runs once and its
 * result is cached in two static fields. FloatVideoReporter is a JavaScript bridge object that
 * sends each reported action to Analytics with the seconds elapsed since the last start action.
 */
package com.galvano.browser.floatvideo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galvano.browser.Analytics;
import com.galvano.file.BlueLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class FloatVideoHelper {
    private static boolean supported = false;
    private static boolean initialized = false;

    // 当前 WebView 版本是否支持悬浮视频
    private static boolean isWebViewSupported(WebView wv) {
        // After the first call the cached result is returned, so a WebView updated while the
        // process runs is not checked again.
        if(initialized) {
            return supported;
        }

        PackageManager pm = wv.getContext().getPackageManager();
        String webViewPackageName = "com.google.android.webview";
        String version = "None";
        int versionCode = 0;
        try {
            // A missing WebView package leaves versionCode at 0, which is below the threshold, so
            // the feature is reported as unsupported.
            PackageInfo pi = pm.getPackageInfo(webViewPackageName, 0);
            version = pi.versionName;
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }

        BlueLogger.log("blueco chromium", "Detected webview of version:" + version + ", versionCode=" +versionCode);

        if(versionCode < 288309150){
            BlueLogger.log("blueco chromium", "Float video not work for webview of this versionCode lower than 288309150");
        }

        // Fixed minimum version code; any lower value, including 0, disables the feature.
        supported = versionCode >= 288309150;
        initialized = true;
        return supported;
    }

    /**
     * Substring match anywhere in the URL, so a query parameter containing m.youtube.com also
     * matches.
     */
    private final static boolean isYoutubeUrl(String url) {
        return url.contains("m.youtube.com");
    }

    private final static void injectScriptTag(WebView wv, String assetPath) {
        // The element id guard makes repeated injection into one page do nothing; the screen
        // density is passed as the function argument and stored on window.androidMetricsDensity
        // for the loaded script.
        String jsCode = "(function (androidMetricsDensity) {\n" +
                    "    var scriptId = 'xpFloatVideoScriptId';\n" +
                    "    if (document.getElementById(scriptId)) {\n" +
                    "        return;\n" +
                    "    }\n" +
                     "    window.androidMetricsDensity = androidMetricsDensity;\n" +
                    "    var head = document.getElementsByTagName('head')[0];\n" +
                    "    var script = document.createElement('script');\n" +
                    "    script.id = scriptId;\n" +
                    "    script.type = 'text/javascript';\n" +
                    "    script.onreadystatechange = function () {\n" +
                    "        if (this.readyState == 'complete') {\n" +
                    "        }\n" +
                    "    }\n" +
                    "    script.onload = function () {\n" +
                    "    }\n" +
                    "    script.src = '" + assetPath + "';\n" +
                    "    head.appendChild(script);\n" +
                    "})(" + wv.getContext().getResources().getDisplayMetrics().density+");";

        // Runs the code in the current page through a javascript: URL.
        wv.loadUrl("javascript:" + jsCode);
    }

    /**
     * Returns null when the asset cannot be opened; the open stream is handed to the response and
     * not closed here.
     */
    private static WebResourceResponse openAssetResponse(WebView wv, String assetPath, String mimeType, String encoding) {
        InputStream stream = null;
        try {
            stream = wv.getContext().getApplicationContext().getAssets().open(assetPath, 0);
        } catch (IOException e){
            e.printStackTrace();
        }
        if (stream != null) {
            return new WebResourceResponse(mimeType, encoding, stream);
        }
        return null;
    }

    public static WebResourceResponse interceptRequest(WebView wv, String url) {
        // The SDK and null checks come first, so the WebView version lookup is never reached with
        // a null URL or on an older system.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || url==null || !isWebViewSupported(wv)) {
            return null;
        }

        if(!isYoutubeUrl(url)) {
            return null;
        }

        // A relative src such as floatvideo/xpFloatVideo.js resolves under the page's host, so the
        // request URL both contains m.youtube.com and ends with this path; any other request gets
        // null.
        if (url.endsWith("floatvideo/xpFloatVideo.js")) {
            return openAssetResponse(wv, "floatvideo/xpFloatVideo.js", "text/javascript", "UTF-8");
        }
        else if (url.endsWith("floatvideo/float_video_icon_back.png")) {
            return openAssetResponse(wv, "floatvideo/float_video_icon_back.png", "image/png", "binary");
        }

        return null;
    }

    public static void injectIfYoutube(WebView wv, String url) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || url==null || !isWebViewSupported(wv)) {
            return;
        }

        if(isYoutubeUrl(url)) {
            // 通过在head里增加script tag，拉取js 并执行的方式， 在页面注入代码
            injectScriptTag(wv, "floatvideo/xpFloatVideo.js");
        }
    }

    public static class FloatVideoReporter {
        private WebView webView;
        private long floatStartTime = 0L;

        public FloatVideoReporter(WebView wv) {
            webView = wv;
        }

        @JavascriptInterface
        public void report(String url, byte action, boolean isPortrait) {
            BlueLogger.log("blueco chromium", "floatVideoReport host=" + url + ",action=" + action + ", isPortrait=" + isPortrait);
            HashMap<String, String> infoMap = new HashMap<>();
            infoMap.put("action", String.valueOf(action));
            // Screen position is 1 for portrait and 2 otherwise.
            infoMap.put("screenposition", String.valueOf((byte)(isPortrait ? 1 : 2)));
            // Actions 1 to 3 restart the timer and report 0. Actions 5 to 10 report whole seconds
            // since the last start, so 12,345 ms later gives 12. Action 4 and all other values
            // report 0.
            if(action == 1 || action == 2 || action == 3) {
                floatStartTime = System.currentTimeMillis();
                infoMap.put("floattime", String.valueOf(0));
            }
            else if(action >= 5 && action <= 10) {
                long cost = System.currentTimeMillis() - floatStartTime;
                int seconds = (int) (cost / 1000L);
                infoMap.put("floattime", String.valueOf(seconds));
            }
            else {
                infoMap.put("floattime", String.valueOf(0));
            }
            infoMap.put("url", url);

            Analytics.report("xpbrowser_floating_video", infoMap);
        }
    }
}
