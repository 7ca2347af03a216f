/*
 * Declares the callbacks a home view uses to open URLs, pass on search text, toggle search and
 * edit modes, and report item taps.
 */
package com.galvano.browser.home;

public interface HomeViewDelegate {

	void openUrl(String url);

	void setSearchBarVisible(boolean b);

	void onSearchTextChanged(String text);

	void setEditMode(boolean present);

	void onItemClick(String id);

	void onItemLongClick(String id);
}
