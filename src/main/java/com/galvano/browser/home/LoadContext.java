/*
 * Carries one load request and its outcome between the managers, scheduler tasks and listeners. A
 * request is named by a RequestType or a URL, and the result and loaded flag are written back
 * during the load.
 */
package com.galvano.browser.home;

public class LoadContext<Result> {

	private String key;

	private HomeManager.RequestType type = null;

	private String url = null;

	private String fileName = null;

	/**
	 * True while the result came from a cache; HomeManager.dispatch() resets it before a fresh
	 * load.
	 */
	private boolean loaded = false;

	private Result result = null;

	private Object tag;

	public LoadContext(HomeManager.RequestType type) {
		this.type = type;
	}

	public LoadContext(String url) {
		this.url = url;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {

		this.key = key;

	}

	public HomeManager.RequestType getType() {
		return type;
	}

    public String getFileName(){

        return fileName;

    }

    public void setFileName(String fileName){

        this.fileName = fileName;

    }

	public String getUrl() {
		return url;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	public boolean isLoaded() {

		return loaded;

	}

	public void setLoaded(boolean loaded) {

		this.loaded = loaded;

	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return this.tag;
	}

}
