/*
 * Declares two load outcomes, each receiving the LoadContext; a failure also gets the exception.
 */
package com.galvano.browser.home;

public interface LoadListener<T> {
	void onLoadSuccess(LoadContext<T> loadContext);
	void onLoadFail(LoadContext<T> loadContext, Exception exc);
}
