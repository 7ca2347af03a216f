/*
 * Holds an icon bitmap with its title and URL, exposed only through getters.
 */
package com.galvano.browser.home.data;

import android.graphics.Bitmap;

public class IconEntry {

	private Bitmap icon;
	private String title;
	private String url;

	public Bitmap getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

}
