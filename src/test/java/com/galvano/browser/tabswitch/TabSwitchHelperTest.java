/*
 * Exercises the GL tab switcher on a browser with two loaded tabs. openSwitcher clicks the tabs
 * button and finds the GLUIView added to root_view. It then calls the view's size callback so the
 * scene is built. Tests tap or swipe at rects from TabSwitchManager and check the tab controller
 * afterwards. RecordingGLES20 replaces GLES20 so that one drawn frame can be compared with those
 * same rects.
 */
package com.galvano.browser.tabswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.WebHostShadows;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.tabswitch.gl_draw.GLUIView;
import com.galvano.browser.tabswitch.gl_draw.TabDisplayView;
import com.galvano.browser.tabswitch.gl_draw.glview.GLLabel;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;
import com.privacy.fast.xpdownloader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The tabs button opens the GL switcher over the browser. GL draws nothing here, so the test plays
 * the host's part of the render thread: it reports the surface size (the scene is built then) and,
 * for the drawing, the surface and frame callbacks; touches go through the view's own gesture
 * detector and GL thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebHostShadows.IconDatabase.class, TabSwitchHelperTest.RecordingGLES20.class})
public class TabSwitchHelperTest {
    /**
     * Robolectric's GLES20 that also keeps, for each quad drawn, its four vertices as they land on
     * the screen: each through the MVP matrix uploaded for that draw, then to pixels.
     */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * One rect per glDrawArrays call, in draw order; it is static and so kept across tests
         * until cleared.
         */
        static final List<RectF> quads = new ArrayList<RectF>();
        /**
         * Pixel size used to map clip coordinates to the screen; it must be set before a frame is
         * drawn, or every x and y comes out 0.
         */
        static int width;
        static int height;
        /**
         * Last uploaded matrix, in the column-major layout android.opengl.Matrix uses.
         */
        private static float[] mvp = new float[16];
        /**
         * Last 2-component float position buffer; it is read by absolute index, so its position is
         * not moved.
         */
        private static FloatBuffer vertices;

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            // Copies 16 floats from offset, so later changes to the caller's array don't touch the
            // recorded matrix; each upload replaces the last, whatever count is.
            mvp = java.util.Arrays.copyOfRange(value, offset, offset + 16);
        }

        @Implementation
        protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer ptr) {
            // Only 2-component float buffers are taken as positions; other attribute pointers
            // leave the last positions in place.
            if (size == 2 && ptr instanceof FloatBuffer) {
                vertices = (FloatBuffer) ptr;
            }
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // The rect starts at the first vertex and grows by union to bound all of them; with
            // count 0 the loop never runs and null is recorded.
            RectF quad = null;
            for (int i = 0; i < count; i++) {
                float[] v = new float[4];
                // Each vertex becomes (x, y, 0, 1) and is multiplied by the matrix to give clip
                // coordinates.
                android.opengl.Matrix.multiplyMV(v, 0, mvp, 0,
                        new float[] {vertices.get(2 * i), vertices.get(2 * i + 1), 0, 1}, 0);
                // After the divide by w, x in -1..1 maps to 0..width, for example -1, 0 and 1 give
                // 0, 540 and 1080 when width is 1080.
                float x = (v[0] / v[3] + 1) / 2 * width;
                // y is flipped because clip space points up and the screen down: 1 maps to 0 (top)
                // and -1 to height.
                float y = (1 - v[1] / v[3]) / 2 * height;
                if (quad == null) {
                    quad = new RectF(x, y, x, y);
                } else {
                    quad.union(x, y);
                }
            }
            quads.add(quad);
        }
    }

    private BrowserActivity activity;
    private MainController controller;
    private KTabController tabs;
    // Set by openSwitcher; it stays null until then.
    private GLUIView glView;

    @Before
    public void openTwoTabs() {
        // a returning user's long-press tip would take the first back
        BrowserSettings.getInstance().setLongPressCloseTabTips(false);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        controller = activity.getMainController();
        tabs = controller.getTabController();
        controller.loadUrl(new LoadRequest("http://example.com/one"), 0, 0);
        // After these loads the tests expect two tabs, with the second one current
        // (aTouchOnACardSelectsItsTab checks index 1).
        controller.loadUrl(new LoadRequest("http://example.com/two"), Integer.MIN_VALUE, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tabs button, then the first frame's size callback; returns the scene root.
     */
    private GLView openSwitcher() {
        // The tabs button adds the GLUIView; idling lets that posted work run before the view is
        // looked up.
        controller.onTabsButtonClicked();
        shadowOf(Looper.getMainLooper()).idle();
        glView = findGLView();
        // The size callback is called by hand with the view's own size, since that is where the
        // scene gets built.
        glView.onSizeChanged(glView.getWidth(), glView.getHeight());
        // The GL root's first child is the scene that holds the cards.
        return glView.getGLRootView().getChildren().get(0);
    }

    private GLUIView findGLView() {
        // Only direct children of root_view are searched; null means the switcher's view has been
        // removed, which tests assert after it closes.
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.root_view);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof GLUIView) {
                return (GLUIView) root.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * A finger down and up on the switcher's view; its gesture detector hands the tap to the scene
     * on the GL thread, which posts it back to the main thread.
     */
    private void tap(RectF rect) throws InterruptedException {
        swipe(rect, 0);
    }

    /**
     * A finger down on the rect's centre, moved dx sideways and lifted there (a tap when dx is 0).
     */
    private void swipe(RectF rect, float dx) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // The gesture starts at the rect's centre, so small rounding in the rect can't move the
        // touch off it.
        float x = rect.centerX();
        float y = rect.centerY();
        glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The halfway move is only sent for swipes, so a tap is just a down and an up.
        if (dx != 0) {
            glView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        }
        glView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Ten rounds of a 30 ms sleep and an idle, about 300 ms in all, let the GL thread handle
        // the gesture and post back, and the main looper run what it posted; one idle could come
        // before the post.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theSceneHoldsACardPerTabWithItsTitle() throws Exception {
        GLView scene = openSwitcher();
        assertTrue(controller.isTabSwitcherShown());
        List<String> titles = new ArrayList<String>();
        // The card's title label is a private field, read through reflection.
        Field label = TabDisplayView.class.getDeclaredField("titleLabel");
        label.setAccessible(true);
        for (GLView child : scene.getChildren()) {
            // Only TabDisplayView children are cards; other children of the scene are skipped.
            if (child instanceof TabDisplayView) {
                titles.add(((GLLabel) label.get(child)).getData().getText());
            }
        }
        // The pages have no title yet, so each card shows its url.
        assertEquals("[http://example.com/one, http://example.com/two]", titles.toString());
    }

    @Test
    public void aTouchOnACardSelectsItsTab() throws Exception {
        assertEquals(1, tabs.getCurrentIndex());
        openSwitcher();
        // Card 0's rect is computed from the view's size; a tap at its centre must switch to tab 0
        // and close the switcher.
        tap(TabSwitchManager.getCardRect(0, glView.getWidth(), glView.getHeight()));
        assertEquals(0, tabs.getCurrentIndex());
        assertFalse(controller.isTabSwitcherShown());
        assertNull(findGLView());
    }

    @Test
    public void aCardFlungSidewaysClosesItsTab() throws Exception {
        openSwitcher();
        RectF first = TabSwitchManager.getCardRect(0, glView.getWidth(), glView.getHeight());
        // The move is half the card's width to the right, for example 300 px for a 600 px card
        // with 150 px at the move event; this must close the first tab.
        swipe(first, first.width() / 2);
        assertEquals(1, tabs.getTabCount());
        assertEquals("http://example.com/two", tabs.getTab(0).getUrl());
        assertTrue(controller.isTabSwitcherShown());
    }

    @Test
    public void theNewTabButtonAddsATab() throws Exception {
        openSwitcher();
        tap(TabSwitchManager.getNewTabRect(glView.getWidth(), glView.getHeight()));
        // Three means the two loaded tabs plus the new one, which must be current and a home page.
        assertEquals(3, tabs.getTabCount());
        assertTrue(tabs.getCurrentTab().isHomePage());
        assertFalse(controller.isTabSwitcherShown());
    }

    @Test
    public void backClosesTheSwitcher() {
        openSwitcher();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.isTabSwitcherShown());
        assertNull(findGLView());
        // Back only closes the switcher; both tabs remain.
        assertEquals(2, tabs.getTabCount());
    }

    @Test
    public void theIncognitoSwitchMakesTheNextNewTabIncognito() throws Exception {
        openSwitcher();
        tap(TabSwitchManager.getIncognitoRect(glView.getWidth(), glView.getHeight()));
        // The incognito switch keeps the switcher open, so the new tab button can be tapped next.
        assertTrue(TabSwitchHelper.isIncognitoMode());
        assertTrue(controller.isTabSwitcherShown());
        tap(TabSwitchManager.getNewTabRect(glView.getWidth(), glView.getHeight()));
        assertTrue(tabs.getCurrentTab().isIncognito());
        // The mode is static, so it is switched off again or later tests would open incognito
        // tabs.
        TabSwitchHelper.setIncognitoMode(false);
    }

    @Test
    public void aTouchBesideTheCardsChangesNothing() throws Exception {
        openSwitcher();
        RectF last = TabSwitchManager.getCardRect(1, glView.getWidth(), glView.getHeight());
        // A strip as wide as the last card, 2 px high and starting 2 px below its bottom; the tap
        // lands 3 px under the card.
        tap(new RectF(last.left, last.bottom + 2, last.right, last.bottom + 4));
        assertTrue(controller.isTabSwitcherShown());
        assertEquals(1, tabs.getCurrentIndex());
        assertEquals(2, tabs.getTabCount());
    }

    @Test
    public void theCardsAreDrawnWhereTheirTouchesGo() throws Exception {
        openSwitcher();
        int w = glView.getWidth();
        int h = glView.getHeight();
        // The renderer is a private field of GLUIView, read through reflection so its callbacks
        // can be called here.
        Field field = GLUIView.class.getDeclaredField("renderer");
        field.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(glView);
        // Every GL10 method returns 0 when it returns int and null otherwise; the drawing is seen
        // through the static GLES20 calls that RecordingGLES20 records.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                    }
                });
        // The pixel size is set before any drawing, so quads map to the view's own width and
        // height.
        RecordingGLES20.width = w;
        RecordingGLES20.height = h;
        // The surface callbacks run in the order a GLSurfaceView thread calls them, so the
        // renderer is set up before it draws.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, w, h);
        // The list is static, so quads from setup and from earlier tests are dropped and only this
        // frame's draws are compared.
        RecordingGLES20.quads.clear();
        renderer.onDrawFrame(gl);
        for (int i = 0; i < 2; i++) {
            RectF card = TabSwitchManager.getCardRect(i, w, h);
            boolean drawn = false;
            for (RectF quad : RecordingGLES20.quads) {
                // Each edge may differ by under 1 px, so float rounding in the matrix math doesn't
                // break the match.
                drawn |= Math.abs(quad.left - card.left) < 1 && Math.abs(quad.top - card.top) < 1
                        && Math.abs(quad.right - card.right) < 1 && Math.abs(quad.bottom - card.bottom) < 1;
            }
            // On failure the message shows the expected rect and every recorded quad.
            assertTrue("card " + i + " at " + card + " in " + RecordingGLES20.quads, drawn);
        }
    }
}
