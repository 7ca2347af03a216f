/*
 * Empty interface whose type only matters as setBackForwardListClient's parameter.
 */
package com.galvano.browser.core.apis;

public interface IKWebBackForwardListClient {

}
