/*
 * Implements IKWebBackForwardListClient without declaring any members of its own.
 */
package com.galvano.browser.core.glue;

import com.galvano.browser.core.apis.IKWebBackForwardListClient;

public class EmptyBackForwardListClient implements IKWebBackForwardListClient {
}
