package com.galvano.download_refactor.netstatus_manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galvano.browser.KBrowserService;

import kk.cc.antivirus.common.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 此类用于管理允许在手机网络下下载的url
 */
public class MobileUrlWhitelist {
    private static MobileUrlWhitelist instance;
    private List<String> urls = new ArrayList<String>();

    /**
     * Created on the first call; every caller then shares this one list.
     */
    public static MobileUrlWhitelist getInstance() {
        if (instance == null) {
            instance = new MobileUrlWhitelist();
        }

        return instance;
    }

    public void addUrl(Context context, String url) {
        // The URL is always kept locally, and duplicates are added again; from the main process
        // the service is told too, so its copy of the list matches.
        urls.add(url);

        if (NetworkUtils.isMainProcess()) {
            Intent intent = new Intent("SET_ALLOW_MOBILE_DOWNLOAD_URL");
            intent.setComponent(new ComponentName(context, KBrowserService.class));
            intent.putExtra("put_value", url);
            context.startService(intent);
        }
    }

    public boolean contains(String url) {
        return urls.contains(url);
    }

    public List<String> getUrls() {
        // Returns a copy, so changes by callers do not affect the stored list.
        return new ArrayList<String>(urls);
    }
}
