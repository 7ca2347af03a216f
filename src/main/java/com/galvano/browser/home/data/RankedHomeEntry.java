/*
 * HomeEntry plus a position index and a title colour; HomeData keeps these entries in its
 * sub-entry list.
 */
package com.galvano.browser.home.data;

import java.io.Serializable;

public class RankedHomeEntry extends HomeEntry implements Serializable {

	private static final long serialVersionUID = -3372275409820292024L;

	private int index;

	private int titleColor;

	public void setIndex(int index) {
		this.index = index;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

}
