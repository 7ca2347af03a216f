/*
 * Holds one search engine's settings and builds its search and suggestion URLs by filling the
 * {searchTerms} and {inputEncoding} placeholders in stored templates. The setters replace empty
 * templates with built-in defaults. Search terms use the engine's encoding, while suggestion terms
 * always use UTF-8. The build methods return null instead of throwing when a template is empty or
 * filling it fails.
 */
package com.galvano.browser.home.data;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchEngine implements Serializable {

	private static final long serialVersionUID = -2751820962229787163L;

	private String name;

	private String shortName;

	private String searchUrl;

	private String iconUrl;

	private String postData;

	private String mobileUrl;

	private String suggestUrl;

	private String encoding;

	private String note;

	private int sortOrder;

	private boolean defaultEngine;

	private boolean enabled;

	private Bitmap icon;

	private Bitmap largeIcon;

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Bitmap getLargeIcon() {
		return largeIcon;
	}

	public void setLargeIcon(Bitmap largeIcon) {
		this.largeIcon = largeIcon;
	}

	/**
	 * Example: with an empty encoding and the term "a b", {searchTerms} becomes "a+b" and
	 * {inputEncoding} becomes "utf-8".
	 */
	public String buildSearchUrl(String term) {
		return replaceTerms(searchUrl,term);
	}

	public String getShortName() {
		return shortName;
	}

	public void setSearchUrl(String searchUrl) {
		// An empty or null template is replaced by a built-in default that uses both placeholders,
		// so getSearchUrl is non-null after any call here.
		this.searchUrl = TextUtils.isEmpty(searchUrl)
					? "https://www.google.com/search?ie={inputEncoding}" +
						"&source=android-browser&q={searchTerms}"
					: searchUrl;
	}

	public String getSearchUrl() {
		return searchUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setPostData(String postData) {
		this.postData = postData;
	}

	public String getPostData() {
		return postData;
	}

	public void setMobileUrl(String mobileUrl) {
		this.mobileUrl = mobileUrl;
	}

	public String getMobileUrl() {
		return mobileUrl;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}

	/**
	 * Encodes with UTF-8 whatever the encoding field holds; a null term makes encode throw, which
	 * is caught and returned as null.
	 */
	public String buildSuggestUrl(String term) {
		if (TextUtils.isEmpty(suggestUrl)) {
			return null;
		}

		try {
			return suggestUrl.replace("{searchTerms}",URLEncoder.encode(term,"UTF-8"));
		} catch (Exception ex) {
			return null;
		}
	}

	private String replaceTerms(String string, String term) {
		if (TextUtils.isEmpty(string)) {
			return null;
		}

		try {
			// A null term passes through encodeTerm unchanged and then fails in replace, giving
			// null; an empty term fills {searchTerms} with nothing.
			return string.replace("{searchTerms}",encodeTerm(term))
					.replace("{inputEncoding}",TextUtils.isEmpty(encoding) ? "utf-8" : encoding);
		} catch (Exception ex) {
			return null;
		}
	}

	public void setSuggestUrl(String suggestUrl) {
		this.suggestUrl = TextUtils.isEmpty(suggestUrl) ?
				"http://www.google.com/complete/search?output=firefox&hl=en&q={searchTerms}" :
					suggestUrl;
	}

	public String encodeTerm(String term) {
		if (TextUtils.isEmpty(term)) {
			return term;

		}

		// Side effect: an empty encoding is stored as utf-8 on the engine, so getEncoding changes
		// after the first non-empty term.
		if(TextUtils.isEmpty(encoding)){
			encoding = "utf-8";

		}

		try{
			return URLEncoder.encode(term,encoding);

		}catch(UnsupportedEncodingException ueex){
			ueex.printStackTrace();
			// An unknown charset name falls back to the one-argument encoder, which uses the
			// platform's default charset.
			return URLEncoder.encode(term);

		}
	}

	public String getSuggestUrl() {
		return suggestUrl;
	}

	public boolean isDefault() {
		return defaultEngine;
	}

	public void setDefault(boolean defaultEngine) {
		this.defaultEngine = defaultEngine;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNote() {
		return note;
	}

}
