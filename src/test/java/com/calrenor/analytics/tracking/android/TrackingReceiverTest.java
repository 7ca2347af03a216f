/*
 * Robolectric tests of the app's manifest broadcast receivers. Each test sends or delivers a
 * broadcast and checks the result: a service intent for KBrowserService, a stored channel, an
 * own-package broadcast, or reloaded settings. The helpers idle the main looper before reading the
 * shadow application's started services or sent broadcasts, because delivery is queued on that
 * looper. BrowserSettings keeps its values between tests, so a test resets the values it depends
 * on before sending.
 */
package com.calrenor.analytics.tracking.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.galvano.browser.AppSettings;
import com.galvano.browser.KBrowserService;
import com.galvano.browser.env.ChannelStore;
import com.galvano.browser.model.impl.BrowserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The five manifest receivers, each sent the broadcast it is declared for, and one it leaves alone.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingReceiverTest {
    /**
     * The one application whose shadow records every started service and sent broadcast that the
     * helpers read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent nextStarted() {
        // Receivers run only when the looper is idled. getNextStartedService returns null when
        // nothing was started, which the assertNull checks rely on.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private List<String> broadcastActions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The " (own)" suffix marks intents restricted to this app's package, so an assertion
            // can tell the app's own rebroadcast from an open one.
            actions.add(intent.getAction() + (app.getPackageName().equals(intent.getPackage()) ? " (own)" : ""));
        }
        return actions;
    }

    @Test
    public void installReferrerSetsTheChannel() {
        // Clearing earlier starts makes nextStarted return the service started by this broadcast.
        shadowOf(app).clearStartedServices();
        // The referrer is URL-encoded; decoded it is utm_medium=banner&utm_source=promo_1, so the
        // receiver must decode it before picking out utm_source.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_medium%3Dbanner%26utm_source%3Dpromo_1"));
        Intent started = nextStarted();
        assertEquals("promo_1", ChannelStore.getChannel(app));
        assertEquals("SET_CHANNEL", started.getAction());
        assertEquals(KBrowserService.class.getName(), started.getComponent().getClassName());
        assertEquals("promo_1", started.getStringExtra("UTM_SOURCE"));

        // a referrer without utm_source: the default channel
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_medium%3Dx"));
        // With no utm_source the receiver still starts the service, using "XP" both in the extra
        // and as the stored channel.
        assertEquals("XP", nextStarted().getStringExtra("UTM_SOURCE"));
        assertEquals("XP", ChannelStore.getChannel(app));
        // no referrer: ignored
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        // An intent with no referrer extra starts nothing.
        assertNull(nextStarted());
    }

    @Test
    public void appEventsStartTheExistUploadAtMostOncePerSixHoursAndOnlyOnline() {
        // no upload in the last six hours (the settings outlive a test)
        BrowserSettings.getInstance().setDueTimeNextExistReport(0);
        shadowOf(app).clearStartedServices();
        // setPackage limits delivery to this app's receivers, as the app's own alarm broadcast is
        // sent.
        app.sendBroadcast(new Intent("com.privacy.fast.xpdownloader.action.ALARM_EVENT").setPackage(app.getPackageName()));
        Intent started = nextStarted();
        assertEquals("UPLOAD_APP_EXIST", started.getAction());
        assertEquals(KBrowserService.class.getName(), started.getComponent().getClassName());

        app.sendBroadcast(new Intent("com.privacy.fast.xpdownloader.action.ENTER_APP_EVENT").setPackage(app.getPackageName()));
        // The first upload moved the next due time ahead, so a second event right away starts
        // nothing.
        assertNull("within six hours", nextStarted());

        // A due time seven hours back passes the time check, so in the next send only the missing
        // network can hold the upload back.
        BrowserSettings.getInstance().setDueTimeNextExistReport(System.currentTimeMillis() - 7 * 60 * 60 * 1000L);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the receiver reads as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("com.privacy.fast.xpdownloader.action.ENTER_APP_EVENT").setPackage(app.getPackageName()));
        assertNull("offline", nextStarted());
    }

    /**
     * Delivers a system broadcast with data as Android does: to the receiver the manifest declares for it
     * (Robolectric registers manifest receivers by action only, so it would drop an intent with data).
     */
    private void deliver(Intent intent, Class<?> receiver) throws Exception {
        // queryBroadcastReceivers matches action, data and type against the declared filters. This
        // checks that exactly one receiver is declared, and that it is the expected class, before
        // onReceive is called on a fresh instance.
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, found.size());
        assertEquals(receiver.getName(), found.get(0).activityInfo.name);
        ((BroadcastReceiver) receiver.newInstance()).onReceive(app, intent);
    }

    @Test
    public void cameraAndPackageEventsBecomeTheAppsOwnEvents() throws Exception {
        deliver(new Intent("android.hardware.action.NEW_PICTURE")
                .setDataAndType(Uri.parse("content://media/external/images/media/1"), "image/jpeg"),
                CameraEventReceiver.class);
        // The receiver turns the system broadcast into one with the app's own action, restricted
        // to the app's package.
        assertTrue(broadcastActions().contains("com.privacy.fast.xpdownloader.action.CAMERA_EVENT (own)"));
        deliver(new Intent("android.intent.action.PACKAGE_ADDED", Uri.parse("package:com.example.app")),
                PackageEventReceiver.class);
        assertTrue(broadcastActions().contains("com.privacy.fast.xpdownloader.action.PACKAGE_EVENT (own)"));
    }

    @Test
    public void cloudConfigUpdateRefreshesTheSettings() {
        AppSettings settings = AppSettings.getInstance();
        // Values written straight to the shared preferences AppSettings reads; AppSettings only
        // reflects them once the update action arrives.
        app.getSharedPreferences("app_settings", Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("promotion_enabled", true).putInt("promotion_version", 3).commit();
        // Called directly with another action, the receiver leaves the settings as they were, so
        // promotion stays off.
        new CloudCfgUpdateReceiver().onReceive(app, new Intent("com.cmplay.activesdk.cloud_cfg.other"));
        assertFalse("other actions ignored", settings.isPromotionEnabled());
        // The real action goes through the broadcast system, so the looper must be idled before
        // the reloaded settings are checked.
        app.sendBroadcast(new Intent("com.cmplay.activesdk.cloud_cfg.update"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isPromotionEnabled());
        assertEquals(3, settings.getPromotionVersion());
    }
}
