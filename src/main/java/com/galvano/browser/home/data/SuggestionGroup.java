/*
 * Serializable pairing of a label with a list of keyword strings; the setter keeps the caller's
 * list by reference.
 */
package com.galvano.browser.home.data;

import java.io.Serializable;
import java.util.List;

public class SuggestionGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private String label;
	private List<String> keywords;

	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
