package com.galvano.browser.core.glue;

/**
 * Puts a dark style sheet into a page, or takes it out again, through the page's script.
 */
public class NightModeInjector {
    private static final String STYLE_ID = "kbrowser_night_mode_style";
    private static final String NIGHT_CSS = "html,body,div,section,article,header,footer,nav,ul,li,p,"
            + "span,td,th,table,form,input,textarea,select,button{background-color:#1f1f1f !important;"
            + "color:#a0a0a0 !important;border-color:#333 !important}a,a *{color:#5a7fb0 !important}"
            + "img,video{opacity:0.7}";

    private static NightModeInjector instance;
    private String nightScript;
    private String dayScript;

    public static synchronized NightModeInjector getInstance() {
        if (instance == null) {
            instance = new NightModeInjector();
        }
        return instance;
    }

    /**
     * Builds the two scripts; run again after the night mode data is updated.
     */
    public synchronized void init() {
        nightScript = "javascript:(function(){var s=document.getElementById('" + STYLE_ID + "');"
                + "if(!s){s=document.createElement('style');s.id='" + STYLE_ID + "';"
                + "(document.head||document.documentElement).appendChild(s);}"
                + "s.innerHTML='" + NIGHT_CSS + "';})()";
        dayScript = "javascript:(function(){var s=document.getElementById('" + STYLE_ID + "');"
                + "if(s){s.parentNode.removeChild(s);}})()";
    }

    /**
     * On a reload the page comes back without the sheet, so only night mode needs a script.
     */
    public synchronized void applyNightMode(KWebView webView, boolean isNight, boolean isReload) {
        if (webView == null) {
            return;
        }
        if (nightScript == null) {
            init();
        }
        if (isNight) {
            webView.executeJavaScript(nightScript);
        } else if (!isReload) {
            webView.executeJavaScript(dayScript);
        }
    }
}
