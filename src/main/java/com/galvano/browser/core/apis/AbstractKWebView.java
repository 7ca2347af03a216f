/*
 * Base FrameLayout for web view wrappers that swallows the finger-up event ending a long press on
 * a link. It also carries two nested value holders, one for configuring a view and one for
 * reporting what was touched. A caller records the pressed link with setLongClickUrl, and the next
 * ACTION_UP reaching dispatchTouchEvent consumes the event and clears the record. Subclasses
 * supply the wrapped view through getWebView.
 */
package com.galvano.browser.core.apis;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.galvano.browser.core.kandroidwebview.KAndroidWebViewFlipper;
import com.galvano.browser.core.kandroidwebview.WebViewCallback;

public abstract class AbstractKWebView extends FrameLayout {
    private String longClickUrl;

    public AbstractKWebView(Context context) {
        super(context);
    }

    public AbstractKWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractKWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract View getWebView();

    /**
     * When a finger is lifted after a long click on a url, the up event is consumed.
     * Below SDK 19 the flipper child first gets a shifted move event followed by a cancel event.
     * The long click url is cleared on every up event.
     *
     * @param event the touch event
     * @return true if the event was consumed
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {

            try {
                // An empty or null url counts as no pending long click, so the up event falls
                // through to super.
                if (!TextUtils.isEmpty(longClickUrl)) {
                    // On API levels below 19, the flipper child is fed a move shifted 50 pixels
                    // right, then a cancel built from that move. Because the up itself is
                    // swallowed, this cancel is what closes the gesture the flipper was tracking.
                    if (Build.VERSION.SDK_INT < 19) {
                        View webView = getChildAt(0);
                        if (null != webView && webView instanceof KAndroidWebViewFlipper) {
                            MotionEvent event1 = MotionEvent.obtain(event);
                            event1.setLocation(event1.getX() + 50, event1.getY());
                            event1.setAction(MotionEvent.ACTION_MOVE);
                            webView.onTouchEvent(event1);

                            MotionEvent event2 = MotionEvent.obtain(event1);
                            event2.setAction(MotionEvent.ACTION_CANCEL);
                            webView.onTouchEvent(event2);

                        }
                    }


                    // Returning true here skips super, so no child sees this up event at all.
                    return true;
                }
            } finally {
                // The finally block clears the url on every up event, whether consumed or passed
                // on, so one long press can swallow at most one release.
                longClickUrl = null;
            }
        }

        return super.dispatchTouchEvent(event);
    }

    public void setLongClickUrl(String url) {
        longClickUrl = url;
    }


    public static class ViewConfig {
        private Context context;
        private IKWebViewSaveState saveState;
        private boolean saveEnabled;
        private boolean visible;
        private WebViewCallback client;

        public void setContext(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public void setSaveState(IKWebViewSaveState saveState) {
            this.saveState = saveState;
        }

        public boolean isSaveEnabled() {
            return saveEnabled;
        }

        public void setSaveEnabled(boolean saveEnabled) {
            this.saveEnabled = saveEnabled;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public void setClient(final WebViewCallback client) {
            this.client = client;
        }

        public WebViewCallback getClient() {
            return this.client;
        }
    }

    public static class HitTestInfo {
        private WebView.HitTestResult hitTestResult = null;
        private boolean overridden;
        private int overrideType;
        private String overrideExtra;
        private View view;

        public HitTestInfo() {
        }

        public HitTestInfo(WebView.HitTestResult hitTestResult) {
            this.hitTestResult = hitTestResult;
        }

        /**
         * An override set through setOverride wins over the wrapped platform result, and with
         * neither the type is 0. For example, after setOverride(5, x), getType returns 5 even when
         * a hit test result is present.
         */
        public int getType() {
            if (overridden) {
                return overrideType;
            } else if (hitTestResult != null) {
                return hitTestResult.getType();
            }
            return 0;
        }

        /**
         * Same precedence as getType, but the fallback is an empty string rather than null. An
         * override can still return null if null was passed in.
         */
        public String getExtra() {
            if (overridden) {
                return overrideExtra;
            } else if (hitTestResult != null) {
                return hitTestResult.getExtra();
            }
            return "";
        }

        /**
         * Nothing in this class resets the overridden flag, so once this is called, later reads
         * never consult the platform result again.
         */
        public void setOverride(int type, String extra) {
            overridden = true;
            overrideType = type;
            overrideExtra = extra;
        }

        public void setView(View view) {
            this.view = view;
        }

        public View getView() {
            return view;
        }
    }
}
