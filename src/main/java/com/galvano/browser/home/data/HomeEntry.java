/*
 * Serializable title-and-URL record for one home entry, plus selected and enabled flags set
 * through setters; RankedHomeEntry extends it.
 */
package com.galvano.browser.home.data;

import java.io.Serializable;

public class HomeEntry implements Serializable {

	private static final long serialVersionUID = 1496599051454817021L;

	private String title;
	private String url;

	private boolean selected;
	private boolean enabled;

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
