/*
 * Turns a response body into a typed result and signals malformed input with the nested checked
 * ParseException2.
 */
package com.galvano.browser.home.network;

public interface IHomeDataParser<T> {

	static class ParseException2 extends Exception {

		private static final long serialVersionUID = 7916661169324056286L;

		public ParseException2(String message) {
			super(message);
		}

	}

	public T parse(String data) throws ParseException2;

}
