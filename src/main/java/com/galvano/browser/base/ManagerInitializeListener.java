/*
 * Empty marker interface; it declares no methods for implementers to provide.
 */
package com.galvano.browser.base;

public interface ManagerInitializeListener {

}
