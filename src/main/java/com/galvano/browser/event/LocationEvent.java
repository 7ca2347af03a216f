package com.galvano.browser.event;

/**
 * 地址信息事件.
 */
public class LocationEvent {
}
