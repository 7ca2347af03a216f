/*
 * Read-only view of one suggestion: text, URL, type, count and position.
 */
package com.galvano.browser.home.data;

public interface IBaiduSuggestion {
	public String getText();
	public String getUrl();
	public int getType();
	public int getCount();
	public int getPosition();
}
