/*
 * A no-op KLoadListener, so callers override only the callbacks they need.
 */
package com.galvano.browser.home;

public class SimpleLoadListener<T> implements KLoadListener<T> {

	@Override
	public void onResult(T data) {}

	@Override
	public void onError(Exception e) {}

	@Override
	public void onStart() {}

	@Override
	public void onFinish() {}

}
