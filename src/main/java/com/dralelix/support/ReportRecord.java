/*
 * Gathers one event's parameters as strings, then passes the map, the event name and the instantly
 * flag to the reporter in a single enqueueReport call.
 */
package com.dralelix.support;

import java.util.HashMap;
import java.util.Map;

/**
 * One event's parameters, handed to the reporter's queue by submit().
 */
public class ReportRecord {
    private final SupportReporter reporter;
    private final String event;
    private final boolean instantly;
    private final HashMap<String, String> params = new HashMap<String, String>();

    public ReportRecord(SupportReporter reporter, String event, boolean instantly) {
        this.reporter = reporter;
        this.event = event;
        this.instantly = instantly;
    }

    public void putAll(Map<String, String> data) {
        // A null map adds nothing; keys already present are overwritten.
        if (data != null) {
            params.putAll(data);
        }
    }

    public void put(String key, int value) {
        params.put(key, String.valueOf(value));
    }

    public void submit() {
        reporter.enqueueReport(params, event, instantly);
    }
}
