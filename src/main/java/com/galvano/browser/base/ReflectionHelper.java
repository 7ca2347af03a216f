/*
 * Reflection utilities that reach into Android framework objects through private fields.
 * disableAccessibility forces the AccessibilityManager's enabled flag off on API 16–18.
 * disableWebViewCallbacks resolves a WebView's implementation object, reads its mCallbackProxy
 * field and, if that is a Handler, drops its queued work. Both rely on getPrivateField and
 * setPrivateField, which look up a declared field by name, make it accessible, and print and
 * swallow lookup or access failures.
 */
package com.galvano.browser.base;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;

import com.galvano.browser.utils.Logger;
import com.galvano.browser.utils.ReflectUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ReflectionHelper {

    public static void disableAccessibility(Context context) {
        // Runs only from API 16 up to but not including KitKat (19); on other versions nothing is
        // changed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            AccessibilityManager am = AccessibilityManager.getInstance(context);
            Logger.info("ReflectionHook", "am isEnabled:"+ am.isEnabled());

            setPrivateField(am, "mIsEnabled", false);
        }
    }
    
    public static void disableWebViewCallbacks(WebView w) {
        Object webViewClassic = w;
        
        // API 16–18 swap in the WebViewClassic object; KitKat and later stop at the null check
        // below; below 16 the WebView itself is inspected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // 4.1-4.3 上通过 WebViewClassic 取得实现对象
            try {
                Class<?> clazz = ReflectUtils.forName("android.webkit.WebViewClassic");
                Method method = ReflectUtils.getMethod(clazz, "fromWebView", WebView.class);
                webViewClassic = method.invoke(null, w);
            } catch (Exception e) {
                webViewClassic = null;
                Logger.debug("ReflectionHook", "WebViewClassic.fromWebView exception" + e.getMessage());
                return;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webViewClassic = null;
        }
        
        if (webViewClassic == null) {
            return;
        }
        
        // Below API 16 the field is searched on the superclass of the runtime class, otherwise on
        // the runtime class itself; a null result means the lookup failed or the field held null.
        Object cbp = getPrivateField(webViewClassic, "mCallbackProxy", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN);
        if (cbp == null) {
            return;
        }
        
        if (!(cbp instanceof Handler)) {
            return;
        }
        
        Handler h = (Handler) cbp;
        // A null token removes every pending callback and message; notify then wakes one thread,
        // if any, waiting on the handler's monitor.
        h.removeCallbacksAndMessages(null);
        synchronized (h) {
            h.notify();
        }
    }

    /**
     * Set the private field on the object given the specified field name and
     * field value.
     * 
     * @param object
     *            the object whose field is set
     * @param fieldName
     *            the name of the field to set
     * @param newFieldValue
     *            the value of the field to be changed
     */
    public static void setPrivateField(final Object object,
            final String fieldName, final Object newFieldValue) {
        // Only fields declared directly on the runtime class are found, not inherited ones; a null
        // object throws NullPointerException here.
        final Class<? extends Object> classInstance = object.getClass();
        try {
            final Field declaredField = classInstance
                    .getDeclaredField(fieldName);
            declaredField.setAccessible(true);
            declaredField.set(object, newFieldValue);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public static Object getPrivateField(final Object object, final String fieldName, boolean isSuper) {
        final Class<? extends Object> classInstance = isSuper ? object.getClass().getSuperclass() : object.getClass();
        Object refval = null;
        try {
            final Field declaredField = classInstance
                    .getDeclaredField(fieldName);
            declaredField.setAccessible(true);
            refval = declaredField.get(object);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return refval;
    }
}
