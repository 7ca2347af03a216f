/*
 * Carries a bus message made of an int type, plus an optional text and argument array.
 */
package com.galvano.toolkit.filesmanager.rxbus.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Event {

    /**
     * Retained only in source and only allowed on parameters, so it marks type arguments without
     * existing at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.PARAMETER)
    public @interface EventType {
    }

    /**
     * The -1 default is always overwritten, because every constructor assigns type.
     */
    public int type = -1;

    public String message;

    public String[] args;

    public Event(int type) {
        this.type = type;
    }

    public Event(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public Event(int type, String[] args, String message) {
        this.type = type;
        this.args = args;
        this.message = message;
    }
}
