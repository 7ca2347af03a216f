/*
 * Serializable holder for one page of home-screen entries: a main list of HomeEntry items, a list
 * of RankedHomeEntry sub-entries, and counters for the total and the page size. Both lists start
 * empty rather than null, but the setters store whatever list they are given, including null.
 */
package com.galvano.browser.home.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomeData implements Serializable {

	private static final long serialVersionUID = -1176690094792445427L;

	private List<HomeEntry> entries = new ArrayList<HomeEntry>();
	private List<RankedHomeEntry> subEntries = new ArrayList<RankedHomeEntry>();

	private int offset = 0;
	/**
	 * totalCount and pageSize are plain stored values and are not checked against the list sizes.
	 */
	private int totalCount = 0;
	private int limit = 0;
	private int pageSize = 0;

	public List<HomeEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<HomeEntry> entries) {
		this.entries = entries;
	}

	public List<RankedHomeEntry> getSubEntries() {
		return subEntries;
	}

	public void setSubEntries(List<RankedHomeEntry> subEntries) {
		this.subEntries = subEntries;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

}
