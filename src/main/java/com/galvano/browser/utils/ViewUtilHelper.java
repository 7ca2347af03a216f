package com.galvano.browser.utils;

/**
 * View helper type of a field in the download list's item binder; no member of it is called.
 */
public class ViewUtilHelper {
}
