/*
 * Serializable, mutable record for one home-screen tile, whose public fields callers read and
 * write directly. The kind field separates ordinary sites from the "add" placeholder and app
 * promotion tiles; HomeIndex uses isAddButton to leave the placeholder out of its lookups.
 * toString yields the title.
 */
package com.galvano.browser.home.data;

import android.graphics.Bitmap;

import java.io.Serializable;

public class HomeSite implements Serializable {

	private static final long serialVersionUID = 2511290925194358549L;

	public static final String ADD_KIND = "add";

	public static final String APP_KIND = "app_promotion";

	public String url;

	public String title;

	public boolean visible = true;

	public boolean pinned = false;

	public String faviconUrl;

	public boolean locked = false;

	public int clickCount;

	public String category;

	public int priority;

	public int order = 0;

	public boolean dirty = false;

	public String kind;

	public long lastUsed;

	public Bitmap thumbnail;

	public int folderId;

	/**
	 * The title colour; 0 means the grid's default.
	 */
	public int textColor;

	/**
	 * False keeps the grid from loading faviconUrl, e.g. while the tile is edited.
	 */
	public boolean canLoadIcon = true;

	/**
	 * Both kind checks call equals on kind, so kind must be non-null before either runs.
	 */
	public boolean isAppPromotion() {
		return (kind.equals(APP_KIND));
	}

	public boolean isAddButton() {
		return (kind.equals(ADD_KIND));
	}

	public String toString() {
		return title;
	}

}
