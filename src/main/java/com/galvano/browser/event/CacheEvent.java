package com.galvano.browser.event;

/**
 * 缓存事件.
 */
public class CacheEvent {
}
