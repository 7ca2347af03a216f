package com.galvano.browser.home;

/**
 * Callbacks for one load that produces a value of type T.
 */
public interface KLoadListener<T> {

	public void onStart();

	public void onFail(Exception e);

	public void onSuccess(T data);

	public void onComplete();
}
