/*
 * Empty interface that only gives a type to the saved state passed to IKWebViewFactory.
 */
package com.galvano.browser.core.apis;

public interface IKWebViewSaveState {
}
