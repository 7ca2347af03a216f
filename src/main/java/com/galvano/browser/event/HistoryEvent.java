package com.galvano.browser.event;

/**
 * 历史记录事件.
 */
public class HistoryEvent {
}
