package com.galvano.browser.tabswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.WebHostShadows;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.tabswitch.gl_draw.GLUIView;
import com.galvano.browser.tabswitch.gl_draw.TabDisplayView;
import com.galvano.browser.tabswitch.gl_draw.glview.GLLabel;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;
import com.galvano.browser.tabswitch.gl_draw.igl_draw.ITouchEvent;
import com.privacy.fast.xpdownloader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The tabs button opens the GL switcher over the browser. GL draws nothing here, so the test plays
 * the render thread: it reports the surface size (the scene is built then) and hands the scene
 * the taps its gesture detector would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebHostShadows.IconDatabase.class})
public class TabSwitchHelperTest {
    private BrowserActivity activity;
    private MainController controller;
    private KTabController tabs;
    private GLUIView glView;

    @Before
    public void openTwoTabs() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        controller = activity.getMainController();
        tabs = controller.getTabController();
        controller.loadUrl(new LoadRequest("http://example.com/one"), 0, 0);
        controller.loadUrl(new LoadRequest("http://example.com/two"), Integer.MIN_VALUE, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tabs button, then the first frame's size callback; returns the scene root.
     */
    private GLView openSwitcher() {
        controller.onTabsButtonClicked();
        shadowOf(Looper.getMainLooper()).idle();
        glView = findGLView();
        glView.onSizeChanged(glView.getWidth(), glView.getHeight());
        return glView.getGLRootView().getChildren().get(0);
    }

    private GLUIView findGLView() {
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.root_view);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof GLUIView) {
                return (GLUIView) root.getChildAt(i);
            }
        }
        return null;
    }

    private void tap(GLView scene, RectF rect) {
        ((ITouchEvent) scene).onSingleTapUp(rect.centerX(), rect.centerY());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSceneHoldsACardPerTabWithItsTitle() throws Exception {
        GLView scene = openSwitcher();
        assertTrue(controller.isTabSwitcherShown());
        List<String> titles = new ArrayList<String>();
        Field label = TabDisplayView.class.getDeclaredField("titleLabel");
        label.setAccessible(true);
        for (GLView child : scene.getChildren()) {
            if (child instanceof TabDisplayView) {
                titles.add(((GLLabel) label.get(child)).getData().getText());
            }
        }
        // The pages have no title yet, so each card shows its url.
        assertEquals("[http://example.com/one, http://example.com/two]", titles.toString());
    }

    @Test
    public void aTouchOnACardSelectsItsTab() {
        assertEquals(1, tabs.getCurrentIndex());
        GLView scene = openSwitcher();
        tap(scene, TabSwitchManager.getCardRect(0, glView.getWidth(), glView.getHeight()));
        assertEquals(0, tabs.getCurrentIndex());
        assertFalse(controller.isTabSwitcherShown());
        assertNull(findGLView());
    }

    @Test
    public void theNewTabButtonAddsATab() {
        GLView scene = openSwitcher();
        tap(scene, TabSwitchManager.getNewTabRect(glView.getWidth(), glView.getHeight()));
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
        assertEquals(2, tabs.getTabCount());
    }
}
