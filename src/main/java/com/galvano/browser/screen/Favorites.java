/*
 * Holds a page's title and url and a favorited flag, and leaves adding, removing and looking up
 * the favorite to subclasses, which report back through setFavorited. toggle chooses add or remove
 * from the current flag and then sends an analytics report.
 */
package com.galvano.browser.screen;

import android.content.Context;

import com.galvano.browser.Analytics;
import com.galvano.browser.KTabController;

import java.util.HashMap;

public abstract class Favorites {
    
    private boolean favorited;
    public static Context appContext;
    public KTabController tabController;
    private AddOrRemoveListener listener;
    private String title, url;
    
    public void setTabController(KTabController tabController)
	{
		this.tabController = tabController;
	}
    
    /**
     * The reported result uses the flag as it stands right after the add or remove call returns,
     * so it reflects the change only if the subclass called setFavorited synchronously.
     */
    public void toggle(){
		if (!favorited)
			addFavorite(url, title);
		else
			removeFavorite(url, title);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("action1", "11");
        map.put("action2", "0");
        map.put("action3", "0");
        map.put("result", favorited ? "2" : "1");
		Analytics.report("xpbrowser_setting", map);
	}
	
    public void refreshStatus() {
    	queryFavorite(url, title);
    }
    
    public void setInfo(String title, String url) {
    	this.title = title;
    	this.url = url;
    }
    
	public abstract void addFavorite(String url, String title);
	
	public abstract void removeFavorite(String url, String title);
	
	public abstract void queryFavorite(String url, String title);
	
    /**
     * Setting the same value again does nothing, so the listener hears only real changes.
     */
    public void setFavorited(boolean favorited) {
        if (this.favorited == favorited)
            return;
        this.favorited = favorited;
        if (listener != null)
            listener.onFavoriteChanged(favorited);
    }
    
    public boolean isFavorited() {
        return favorited;
    }
    
    public interface AddOrRemoveListener {
        void onFavoriteChanged(boolean favorited);
    }

}
