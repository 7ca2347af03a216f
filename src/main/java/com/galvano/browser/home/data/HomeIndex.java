/*
 * Keeps the home screen's site lists, search engines, recommendations and bookmarks, plus hash
 * indexes for lookups. setSites and setTopSites both rebuild the same URL and title maps, so
 * whichever ran last decides what containsUrl, containsTitle and getSiteCount see. Those two
 * checks still return false until sites itself is non-null. isLoaded is true once both sites and
 * engines have been set.
 */
package com.galvano.browser.home.data;

import android.text.TextUtils;

import com.galvano.browser.data_manage.provider.recommend.RecommandUtil;
import com.galvano.browser.model.impl.BookmarkItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class HomeIndex {

	private List<HomeSite> sites = null;

	private List<HomeSite> topSites = null;

	private List<SearchEngine> engines = null;
	private List<SearchEngine> defaultEngines = null;

	private List<RecommandUtil.RecommendItem> recommendations = null;

	private Vector<BookmarkItem> bookmarks = null;

	private Map<String, SearchEngine> enginesByName = new HashMap<String, SearchEngine>();
	private Map<String, HomeSite> sitesByTitle = new HashMap<String, HomeSite>();
	private Map<String, HomeSite> sitesByUrl = new HashMap<String, HomeSite>();

	public List<HomeSite> getSites() {
		return sites;
	}

	/**
	 * Clears both maps before indexing so that an earlier list leaves nothing behind; a null list
	 * makes indexSites throw.
	 */
	public void setSites(List<HomeSite> sites) {
		this.sites = sites;
		sitesByUrl.clear();
		sitesByTitle.clear();
		indexSites(sites);
	}

	public List<HomeSite> getTopSites() {
		return topSites;
	}

	public void setTopSites(List<HomeSite> topSites) {
		this.topSites = topSites;
		sitesByUrl.clear();
		sitesByTitle.clear();
		indexSites(topSites);
	}

	public List<RecommandUtil.RecommendItem> getRecommendations() {
		return recommendations;
	}

	public void setRecommendations(List<RecommandUtil.RecommendItem> recommendations) {
		this.recommendations = recommendations;
	}

	public List<SearchEngine> getEngines() {
		return engines;
	}

	public void setEngines(List<SearchEngine> engines) {
		this.engines = engines;
		// The name map is never cleared: names from earlier lists stay, and a repeated short name
		// is replaced by the later engine.
		indexEngines(engines);
	}

	public SearchEngine getEngineByName(String name) {
		return enginesByName.get(name);
	}

	public void setDefaultEngines(List<SearchEngine> defaultEngines) {
		this.defaultEngines = defaultEngines;
	}

	public List<SearchEngine> getDefaultEngines() {
		return defaultEngines;
	}

	public SearchEngine getDefaultEngine() {
		// Returns the first entry; a non-null but empty list makes get(0) throw
		// IndexOutOfBoundsException.
		if (defaultEngines != null) {
			return defaultEngines.get(0);
		}

		return null;
	}

	public Vector<BookmarkItem> getBookmarks() {
		return bookmarks;
	}

	public void setBookmarks(Vector<BookmarkItem> bookmarks) {
		this.bookmarks = bookmarks;
	}

	public boolean isLoaded() {
		return sites != null && engines != null;
	}

	private void indexEngines(List<SearchEngine> engines) {
		for (SearchEngine item : engines) {
			enginesByName.put(item.getShortName(), item);
		}
	}

	private void indexSites(List<HomeSite> siteList) {
		for (HomeSite site : siteList) {
			if (site != null) {
				// URLs that differ only by a final slash share a key, so the later site wins; its
				// title is indexed even when it is null.
				final String url = stripTrailingSlash(site.url);

				if (url != null) {
					sitesByUrl.put(url,site);
					sitesByTitle.put(site.title, site);
				}
			}
		}
	}

	/**
	 * Example: for "page/" the lookup key is "page"; a stored site matches unless it is the add
	 * placeholder, and isSameUrl then checks that the two URLs agree apart from one trailing
	 * slash.
	 */
	public boolean containsUrl(String url) {
		if (sites == null || url == null) {
			return false;
		}

		String strippedUrl = stripTrailingSlash(url);

		HomeSite site = sitesByUrl.get(strippedUrl);
		return site != null && !site.isAddButton() && isSameUrl(url,site.url);
	}

	/**
	 * Counts distinct stripped URLs, which can be fewer than the list size when URLs collide or
	 * are null.
	 */
	public int getSiteCount() {
		return sitesByUrl.size();
	}

	public Map<String, HomeSite> getSitesByUrl() {
		return sitesByUrl;
	}

	public boolean containsTitle(String title) {
		if (sites == null || TextUtils.isEmpty(title)) {
			return false;
		}

		HomeSite site = sitesByTitle.get(title);
		return site != null && !site.isAddButton() && isSameNonEmpty(title,site.title);
	}

	public static boolean isSameNonEmpty(String first, String second) {
		if (TextUtils.isEmpty(first) || TextUtils.isEmpty(second)) {
			return false;
		}

		if (first.equals(second)) {
			return true;
		}

		return false;
	}

	public static boolean isSameUrl(String first, String second) {
		if (TextUtils.isEmpty(first) || TextUtils.isEmpty(second)) {
			return false;
		}

		if (first.equals(second)) {
			return true;
		}

		if (stripTrailingSlash(first).equals(stripTrailingSlash(second))) {
			return true;
		}

		return false;
	}

	/**
	 * Removes one slash only: "page//" becomes "page/", so it never equals "page" in isSameUrl.
	 */
	private static String stripTrailingSlash(String url) {
		if (url != null && url.endsWith("/")) {
			url = url.substring(0, url.length()-1);
		}

		return url;
	}

}
