/*
 * Declares load callbacks for start, error, typed result and finish.
 */
package com.galvano.browser.home;

public interface KLoadListener<T> {

	public void onStart();

	public void onError(Exception e);

	public void onResult(T data);

	public void onFinish();
}
