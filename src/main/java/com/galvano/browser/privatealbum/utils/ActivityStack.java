/*
 * Keeps one process-wide stack of activities, so callers can find one by class or finish them all.
 * The stack is static and created at class load, so every getInstance() result shares it.
 * getInstance() creates its instance lazily, without locking.
 */
package com.galvano.browser.privatealbum.utils;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {
    private static Stack<Activity> activityStack;
    private static ActivityStack instance;

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }

        return instance;
    }

    public void push(Activity activity) {
        activityStack.add(activity);
    }

    public void finishActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            activity.finish();
        }

    }

    /**
     * Each activity is popped before finishActivity runs, so the remove inside finds nothing and
     * each activity is finished once; the loop stops when the stack is empty.
     */
    public void finishAll() {
        while(activityStack.size() > 0) {
            Activity activity = activityStack.pop();
            finishActivity(activity);
        }

    }

    public Activity findActivity(Class<?> cls) {
        for (Activity activity : activityStack) {
            if (activity.getClass().equals(cls)) {
                return activity;
            }
        }

        return null;
    }

    static {
        activityStack = new Stack<>();
    }
}
