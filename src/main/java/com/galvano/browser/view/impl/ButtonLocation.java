package com.galvano.browser.view.impl;

/**
 * Where the bookmark button stands, for BookMarkAnimationView.setButtonLoc.
 */
public class ButtonLocation {
    public float x;
    public float y;
}
