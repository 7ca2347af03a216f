/*
 * Empty interface with no methods, carrying only a type.
 */
package com.galvano.browser.core.apis;

public interface IKWebViewType {

}
