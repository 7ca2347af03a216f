/*
 * Serves a small PNG from a loopback HTTP server, starts the browser, writes the promotion
 * settings into the app_settings preferences and sends the update broadcast. It then reloads the
 * home data repeatedly until a grid item of kind app_promotion appears, and checks the tile's
 * title, url, text color and thumbnail width in one string comparison. The server is stopped in
 * finally whether or not the tile ever shows.
 */
package com.galvano.browser.data_manage.provider.quick_access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.home.data.HomeSite;
import com.galvano.browser.screen.BrowserActivity;
import com.privacy.fast.xpdownloader.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The promotion tile: once the remote settings enable it, its image is fetched (from loopback) and
 * the tile joins the quick-access sites of the home grid.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeNavAppPromotionUtilTest {

    /**
     * Returns the first adapter item whose kind is app_promotion; null when the adapter is not set
     * yet or nothing matches, which the polling loop reads as not yet.
     */
    private static HomeSite promotionTile(GridView grid) {
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            HomeSite site = (HomeSite) grid.getAdapter().getItem(i);
            if ("app_promotion".equals(site.kind)) {
                return site;
            }
        }
        return null;
    }

    @Test
    public void theEnabledPromotionJoinsTheGrid() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 bitmap compressed as PNG; its width is what the tile's thumbnail must have in
        // the final check.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] image = png.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/promo.png", exchange -> {
            // The exact image length is sent as the content length.
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image);
            }
        });
        server.start();
        try {
            BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            GridView grid = activity.findViewById(R.id.home_grid);
            // the remote settings as the cloud configuration stores them, then its update broadcast
            activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                    .putBoolean("promotion_enabled", true).putString("promotion_package", "no.such.app")
                    .putString("promotion_url", "http://promo.test/").putString("promotion_title", "Promo")
                    .putInt("promotion_version", 1).putString("promotion_color", "#ff0000")
                    .putString("promotion_image_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/promo.png")
                    .commit();
            // commit() writes the preferences synchronously, so they are in place before the
            // broadcast makes the program read them; the image URL points at this server, so the
            // fetch stays on loopback.
            activity.sendBroadcast(new Intent("com.cmplay.activesdk.cloud_cfg.update"));

            // the tile is stored without a home page update: it shows when the home page loads again
            for (int i = 0; i < 150 && promotionTile(grid) == null; i++) {
                // Each pass runs main-looper work, gives background work 100 ms, then reloads home
                // data so a stored tile reaches the grid; 150 passes allow about 15 seconds.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
                BrowserApp.getInstance().loadHomeData();
            }
            HomeSite tile = promotionTile(grid);
            // fail gives a clear message here instead of a NullPointerException on tile below.
            if (tile == null) {
                fail("no promotion tile");
            }
            // Integer.toHexString prints the ARGB int, so #ff0000 with full alpha reads ffff0000;
            // 8 is the served bitmap's width.
            assertEquals("Promo http://promo.test/ ffff0000 8", tile.title + " " + tile.url + " "
                    + Integer.toHexString(tile.textColor) + " " + tile.thumbnail.getWidth());
        } finally {
            server.stop(0);
        }
    }
}
