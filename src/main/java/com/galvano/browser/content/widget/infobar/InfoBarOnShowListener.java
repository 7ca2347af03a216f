package com.galvano.browser.content.widget.infobar;

/**
 * Told when an info bar is put on screen (show true) or taken off it (false).
 */
public interface InfoBarOnShowListener {
    void onShow(InfoBar infoBar, boolean show);
}
