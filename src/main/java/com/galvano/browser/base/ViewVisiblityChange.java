package com.galvano.browser.base;

/**
 * 用在显示和隐藏切换时的回调.
 */
public interface ViewVisiblityChange {

}
