package com.galvano.browser.base;

	/**
	 * 观察模式中的被观察者.
	 */
	public interface ISubject {
	}
