/*
 * Starts BrowserActivity so its controller exists, then opens DownloadActivity with url, type,
 * mime and size extras. After the main looper drains, the test checks the activity's static
 * downloadStarted flag.
 */
package com.galvano.toolkit.download;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.galvano.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DownloadActivity hands the download in its extras to the browser's controller.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    @Test
    public void startsTheDownloadOfItsExtras() {
        // Both storage permissions are granted before either activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class);
        intent.putExtra("url", "http://127.0.0.1:9/file.zip");
        intent.putExtra("type", "others");
        intent.putExtra("mime", "application/zip");
        intent.putExtra("size", 10L);
        // The extras are read during setup, and the main-looper idle that follows lets any posted
        // hand-off run before the flag is checked.
        Robolectric.buildActivity(DownloadActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DownloadActivity.downloadStarted);
    }
}
