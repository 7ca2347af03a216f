package com.galvano.browser.event;

/**
 * COOKIE事件.
 */
public class CookieEvent {
}
