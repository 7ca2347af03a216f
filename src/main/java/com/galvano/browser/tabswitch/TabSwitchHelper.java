/*
 * Puts a GLUIView over the browser's root view as a tab switcher and keeps it in step with the
 * open tabs. show adds the view, stores the current page's picture in BitmapCache and leaves
 * building the scene to buildScene. buildScene rebuilds the whole GL tree from the titles and
 * layout rectangles that TabSwitchManager supplies. Touches reach SceneView off the UI thread and
 * are posted to the main thread. There onTap and onCardFlung hit-test them against those same
 * rectangles and call MainController to switch, open or close tabs or to flip incognito mode.
 * close removes the view and tells MainController.
 */
package com.galvano.browser.tabswitch;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galvano.browser.MainController;
import com.galvano.browser.tabswitch.gl_draw.GLUIView;
import com.galvano.browser.tabswitch.gl_draw.NewTabButtonView;
import com.galvano.browser.tabswitch.gl_draw.TabDisplayView;
import com.galvano.browser.tabswitch.gl_draw.TabSwitchStateView;
import com.galvano.browser.tabswitch.gl_draw.data.BitmapCache;
import com.galvano.browser.tabswitch.gl_draw.data.TextureData;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;
import com.galvano.browser.tabswitch.gl_draw.igl_draw.ITouchEvent;
import com.galvano.browser.ui.BrowserMainView;
import com.galvano.browser.ui.BrowserRootView;
import com.privacy.fast.xpdownloader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The tab switcher over the browser: a GLUIView with a card per open tab, the new-tab button and
 * the incognito switch. A tap on a card switches to its tab, a sideways fling closes it, the button
 * opens a tab, back closes.
 */
public class TabSwitchHelper {
    /**
     * Static, so it is shared by every helper in the process; onTap flips it, and buildScene reads
     * it to colour the cards and the incognito label.
     */
    private static boolean incognitoMode;
    /**
     * Set by show and cleared by close, so isActive reports whether any helper is currently up.
     */
    private static TabSwitchHelper activeHelper;

    private MainController mainController;
    private BrowserRootView rootView;
    private BrowserMainView mainView;
    private GLUIView glView;
    /**
     * Guards show and close against repeated calls; onTap and onCardFlung ignore events while it
     * is false.
     */
    private boolean showing;
    private boolean enabled = true;
    /**
     * Replaced rather than changed by refreshTitles. buildScene makes one card per entry, so card
     * index i stands for tab i only while both were read from the same tab list.
     */
    private List<String> titles = new ArrayList<String>();
    /**
     * setState restarts a 300 ms timer on each call; buildScene hands this same instance to the
     * TabSwitchStateView.
     */
    private final MultiWindowStateManager stateManager = new MultiWindowStateManager();
    /**
     * Moves touch callbacks from the GL side back to the main thread, where the views and
     * MainController are used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static boolean isIncognitoMode() {
        return incognitoMode;
    }

    public static void setIncognitoMode(boolean incognito) {
        incognitoMode = incognito;
    }

    /**
     * True while a switcher is on screen.
     */
    public static boolean isActive() {
        return activeHelper != null;
    }

    /**
     * Must run before show: show returns early without a root view, and the other methods use
     * mainController without a null check.
     */
    public void init(MainController mainController, BrowserRootView rootView, BrowserMainView mainView) {
        this.mainController = mainController;
        this.rootView = rootView;
        this.mainView = mainView;
    }

    public boolean isShowing() {
        return showing;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void show() {
        show(true);
    }

    /**
     * fromWebPage: the current page's picture is what the switcher's overlays show.
     */
    public void show(boolean fromWebPage) {
        // A second show while already showing does nothing, and so does a show on a disabled
        // helper or on one without a root view.
        if (showing || !enabled || rootView == null) {
            return;
        }
        showing = true;
        activeHelper = this;
        if (fromWebPage) {
            // A null picture leaves any earlier one in BitmapCache in place.
            Bitmap page = mainController.getCurrentWebPageVisibleBitmap();
            if (page != null) {
                BitmapCache.getInstance().setPageBitmap(page);
            }
        }
        // glView is still null at this point, so this only reloads the titles; the scene is built
        // by the pending task below.
        refreshTitles();
        glView = new GLUIView(rootView.getContext(), null);
        // Over the browser's window, not behind it.
        glView.setZOrderMediaOverlay(true);
        // buildScene is handed to the view rather than called here, because it builds GL objects
        // and is meant to run on the render thread.
        glView.setPendingTask(new Runnable() {
            @Override
            public void run() {
                buildScene();
            }
        });
        rootView.addView(glView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts the Init/Entering timer; the state manager forwards its progress to whatever
        // listener it has.
        stateManager.setState(MultiWindowStateManager.State.Init, MultiWindowStateManager.SubState.Entering);
    }

    public List<String> getTitles() {
        return titles;
    }

    public void refreshTitles() {
        // TabSwitchManager builds a new list on each call. A rebuild is queued only while a view
        // exists, and glView is null outside show and close.
        titles = TabSwitchManager.getInstance().getTitles();
        if (glView != null) {
            glView.queueRunnable(new Runnable() {
                @Override
                public void run() {
                    buildScene();
                }
            });
        }
    }

    /**
     * Back closes the switcher.
     */
    public boolean onBackPressed() {
        // Returns true only while showing, so the caller knows the press belongs to the switcher.
        return showing;
    }

    public void close() {
        if (!showing) {
            return;
        }
        // The flags are cleared first, so a repeated close returns at once.
        showing = false;
        activeHelper = null;
        if (glView != null) {
            rootView.removeView(glView);
            // With glView null, a buildScene that is still queued finds no view and returns.
            glView = null;
        }
        mainController.onTabSwitcherClosed();
    }

    public void dismiss() {
        close();
    }

    public void onPause() {
        if (glView != null) {
            glView.onPause();
        }
    }

    public void onResume() {
        if (glView != null) {
            glView.onResume();
        }
    }

    /**
     * A tap at x, y in the switcher's pixels.
     */
    public void onTap(float x, float y) {
        if (!showing || rootView == null) {
            return;
        }
        // Checks the new-tab button first, then the incognito switch, then the cards. A point on
        // both the button and a card therefore counts as the button, and HIT_NONE matches no
        // branch.
        int hit = TabSwitchManager.getInstance().hitTest(x, y, rootView.getWidth(), rootView.getHeight());
        if (hit >= 0) {
            mainController.switchTab(hit);
            mainController.hideTabSwitcher();
        } else if (hit == TabSwitchManager.HIT_NEW_TAB) {
            // The Createing state is set before the switcher hides, and the new tab opens in the
            // current mode.
            stateManager.setState(MultiWindowStateManager.State.Createing, MultiWindowStateManager.SubState.None);
            mainController.hideTabSwitcher();
            mainController.createNewTab(incognitoMode);
        } else if (hit == TabSwitchManager.HIT_INCOGNITO) {
            // The flag is flipped first so the substate, private browsing and titles all follow
            // the new mode: turning incognito on gives SwitchModeIn.
            setIncognitoMode(!incognitoMode);
            stateManager.setState(MultiWindowStateManager.State.IncognitoModeSwitch,
                    incognitoMode ? MultiWindowStateManager.SubState.SwitchModeIn
                            : MultiWindowStateManager.SubState.SwitchModeOut);
            mainController.setPrivateBrowsing(incognitoMode);
            mainController.updateIncognitoMode(incognitoMode);
            // Rebuilds the scene so the card and label colours follow the new mode.
            refreshTitles();
        }
    }

    /**
     * A sideways fling that started at x, y in the switcher's pixels: a card there closes its tab.
     */
    public void onCardFlung(float x, float y) {
        if (!showing || rootView == null) {
            return;
        }
        // Only card hits act; a fling that starts on the button or the switch does nothing.
        int hit = TabSwitchManager.getInstance().hitTest(x, y, rootView.getWidth(), rootView.getHeight());
        if (hit >= 0) {
            mainController.closeTab(mainController.getTabController().getTab(hit));
            // Reloading the titles rebuilds the scene without the closed tab's card.
            refreshTitles();
        }
    }

    /**
     * Runs on the render thread: the cards, the new-tab button and the state view under the
     * GL root.
     */
    private void buildScene() {
        // close can null glView on the UI thread while this runs, so one local reference is used
        // throughout.
        GLUIView view = glView;
        if (view == null) {
            return;
        }
        int width = view.getWidth();
        int height = view.getHeight();
        GLView root = view.getGLRootView();
        // Iterates over a copy because removeChild changes the list. destroy frees each old
        // subtree's textures, so every rebuild replaces the scene instead of adding to it.
        for (GLView child : new ArrayList<GLView>(root.getChildren())) {
            root.removeChild(child);
            child.destroy();
        }
        SceneView scene = new SceneView();
        root.addChild(scene);
        scene.setLayout(0, 0, width, height);
        Resources res = view.getResources();
        // 14 sp in pixels; with a scaledDensity of 3 this is 42 px, and the title gets twice that,
        // 84.
        float textSize = res.getDisplayMetrics().scaledDensity * 14;
        for (int i = 0; i < titles.size(); i++) {
            TabDisplayView card = new TabDisplayView(new Rect(), new int[] {width, height});
            scene.addChild(card);
            card.setVisibleFlag(false);
            TextureData background = new TextureData();
            // The card's background is a 1×1 bitmap of one colour: dark grey in incognito, white
            // otherwise.
            Bitmap plain = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            plain.eraseColor(incognitoMode ? Color.DKGRAY : Color.WHITE);
            background.setBitmap(plain);
            card.setBitmap(background);
            card.setTitleText(titles.get(i), 0, textSize, textSize * 2);
            // The card uses the same rectangle for index i that hitTest checks, so a tap on it
            // selects tab i.
            card.setDisplayRect(TabSwitchManager.getCardRect(i, width, height), false);
        }
        NewTabButtonView newTab = new NewTabButtonView(res);
        scene.addChild(newTab);
        newTab.setRect(TabSwitchManager.getNewTabRect(width, height));
        TabSwitchStateView stateView = new TabSwitchStateView();
        scene.addChild(stateView);
        // The state view shares the helper's state manager, so it sees the states that onTap and
        // show set.
        stateView.setStateManager(stateManager);
        stateView.setRect(TabSwitchManager.getIncognitoRect(width, height));
        TextureData incognitoText = new TextureData();
        // The label is white in incognito and grey otherwise.
        incognitoText.setText(res.getString(R.string.tab_switch_incognito),
                incognitoMode ? Color.WHITE : Color.GRAY, textSize);
        stateView.setTexture(incognitoText, true);
    }

    /**
     * The switcher's root in the GL tree; taps go back to the UI thread.
     */
    private class SceneView extends GLView implements ITouchEvent {

        @Override
        public void onSingleTapUp(final float x, final float y) {
            // x and y are final copies, so the posted runnable uses the tap's own point.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onTap(x, y);
                }
            });
        }

        /**
         * Presses, scrolls and long presses are ignored; only taps and flings act.
         */
        @Override
        public void onTouchDown(float x, float y) {
        }

        @Override
        public void onTouchUp(float x, float y) {
        }

        @Override
        public void onShowPress(float x, float y) {
        }

        @Override
        public void onScroll(float x1, float y1, float x2, float y2, float distanceX, float distanceY) {
        }

        @Override
        public void onLongPress(GLUIView view, float x, float y) {
        }

        /**
         * A card flung sideways closes its tab.
         */
        @Override
        public void onFling(final float x1, final float y1, float x2, float y2, float velocityX, float velocityY) {
            // Only mostly horizontal flings count: velocities of (800, 300) pass, while (300, 800)
            // or equal speeds return.
            if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The fling's start point is hit-tested, not its end, so the card under the
                    // finger when the fling began is the one that closes.
                    onCardFlung(x1, y1);
                }
            });
        }
    }
}
