/*
 * Tracks the full-screen setting and drives a FullScreenController, plus registered observers, to
 * show or hide the toolbar and browser chrome. Touches on the current web view, post-command
 * hooks, page starts and keyboard changes all feed into it. A touch release while full screen is
 * enabled re-applies full screen, and a temporary exit lets the toolbar stay until such a release.
 * A keyboard watcher on the decor view resizes the web view holder while full screen is active.
 * Exiting full screen restores the holder to match its parent.
 */
package com.galvano.browser.screen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.galvano.browser.Command;
import com.galvano.browser.FullScreenController;
import com.galvano.browser.MainController;
import com.galvano.browser.Tab;
import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.core.kandroidwebview.ElementWebView;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class FullScreenStatus
		implements Command.Filter, ElementWebView.IKOnTouchEventListener,
		AndroidBug5497Workaround.IKeyboardChanged, Runnable {

	public interface IFullScreenObserver {
		void onFullScreenEntered();
		void onFullScreenExited();
	}
	
	private MainController mainController = null;
	private FullScreenController controller = null;
	
	/**
	 * Copied from the stored setting at construction. toggleFullScreenSetting writes both this
	 * field and the setting; setFullScreen changes only this field.
	 */
	private boolean fullScreenEnabled = false;
	/**
	 * Set by tempExitFullScreen. It is cleared on entering full screen, on toggling the setting,
	 * or by the next touch release while full screen is enabled.
	 */
	private boolean tempExited;
	private ElementWebView webView = null;
	private AndroidBug5497Workaround keyboardWorkaround = null;
	/**
	 * Copy of the last release seen during a temporary exit, replayed by run.
	 */
	private MotionEvent lastTouchEvent;
	private List<IFullScreenObserver> observers = new ArrayList<IFullScreenObserver>();
	
	public FullScreenStatus(MainController controller){
		this.controller = new FullScreenController(controller, this);	
		mainController = controller;
		fullScreenEnabled = BrowserSettings.getInstance().isFullScreen();
	}
	
	public FullScreenController getController() {
		return controller;
	}

	public boolean isFullScreenEnabled() {
		return fullScreenEnabled;
	}
	
	public boolean isTempExited(){
		return tempExited;
	}

	public void addObserver(IFullScreenObserver observer){
        // Observers are added and notified under a lock on the list; null observers are skipped.
        synchronized (observers) {
			if (observer != null)
				observers.add(observer);
		}
	}

	public void resetController(){
		if (controller != null)
			controller.reset();
	}
	
	/**
	 * Only when full screen is off and the tab switcher is hidden does a page start re-apply the
	 * non-full-screen state.
	 */
	public void onPageStarted(Tab tab, String url, Bitmap favicon) {
		if(!mainController.isTabSwitcherShown() && !isFullScreenEnabled()) {
			toggleFullScreen();
		}
	}
	
	/**
	 * Does not flip the setting; it applies whichever mode the current flag selects.
	 */
	public void toggleFullScreen(){
		if(isFullScreenEnabled()) {
			updateToolbarVisibility(true);
			enterFullScreen();
		} else {			
			showToolbar(true);
			exitFullScreen();
		}
	}

	/**
	 * Flips the flag, stores it and applies the new mode; a temporary exit is cancelled either
	 * way.
	 */
	public void toggleFullScreenSetting(){
		tempExited = false;
		if (isFullScreenEnabled()){
			BrowserSettings.getInstance().setFullScreen(fullScreenEnabled = false);
			showToolbar(true);
			exitFullScreen();
		} else {
			BrowserSettings.getInstance().setFullScreen(fullScreenEnabled = true);
			updateToolbarVisibility(true);
			enterFullScreen();
		}
	}
	
	/**
	 * Moves the touch listener from the previous web view to the new one, which must be an
	 * ElementWebView; null only detaches. The keyboard watcher is created once, on the first call
	 * made while a decor view is available.
	 */
	public void setWebView(View v) {
		if (this.webView != null){
			this.webView.setOnTouchEventListener(null);
		}
		controller.setWebView(v);
		if (keyboardWorkaround == null && getDecorView() != null) {
			keyboardWorkaround = new AndroidBug5497Workaround(getDecorView(), this);
		}
		if (v != null){
			webView = (ElementWebView) v; 
			webView.setOnTouchEventListener(this);
		}
	}
	
	public void restoreFullScreen(){
		if(!mainController.isTabSwitcherShown()) {
			if(!isFullScreenEnabled()) {
				toggleFullScreen();
			} else {
				controller.setVisibility(FullScreenController.VisibilityState.Visible, true);
			}
		}
	}
	
	/**
	 * Keeps the setting but shows the toolbar with the given auto-hide, and runs the exit steps
	 * when asked. It also re-attaches touch handling to the current tab's web view.
	 */
	public void tempExitFullScreen(boolean exit, boolean setToolbarVisiable){
		Logger.debug("FullScreenStatus", "tempExitFullScreen");
		tempExited = true;
		attachWebViewListener();
		showToolbar(setToolbarVisiable);
		if (exit)
			exitFullScreen();
	}

	@Override
	public boolean onPreCommand(int commandId, Object... tuples) {
		return false;
	}

	@Override
	public void onPostCommand(int commandId, Object... tuples) {
		// Command 6 starts a temporary exit, and commands 5 and 8 re-apply full screen when it is
		// enabled. None of them acts while the tab switcher is shown.
		switch (commandId){
		case 6:
			if(!mainController.isTabSwitcherShown()) {
				tempExitFullScreen(true, true);
			}
			break;
		case 5:
		case 8:
			if (!mainController.isTabSwitcherShown() 
					&& isFullScreenEnabled()) {
				toggleFullScreen();
			}
			break;
		}
	}
	
	public boolean handleHomePageTouch() {
		if(mainController.isHomePage() && !mainController.isTabSwitcherShown()
				&& isFullScreenEnabled()) {
			Logger.debug("FullScreenStatus", "onHomePageTouch");
			setChromeHidden(false);
		}
		return false;	// not consumed touch
	}
	
	@Override
	public boolean onTouchEvent(ElementWebView webView, MotionEvent event) {
		if (!isFullScreenEnabled()){
			return controller.handleTouchEvent(webView, event);
		}
		if (event.getAction() == MotionEvent.ACTION_UP
				&& tempExited) {
			// handle the touch event again after a delay
			lastTouchEvent = MotionEvent.obtain(event);
			TaskExecutor.postDelayed(0, this, 400);
			return false;
		}
		return handleTouchEvent(event);
	}
	
	public void exitIfFullScreen(){
		if (isFullScreenEnabled()){
			setChromeHidden(false);
		}
	}
	
	protected void enterFullScreen()
	{		
		Logger.debug("FullScreenStatus", "onFullScreen");
		// While the controller reports being blocked, nothing happens: observers are not called
		// and tempExited is not cleared.
		if (controller.isBlocked())
			return;
		if (observers == null) return;
		tempExited = false;
        synchronized (observers) {
			for (IFullScreenObserver o : observers)
				o.onFullScreenEntered();
		}
	}
	
	protected void updateToolbarVisibility(boolean enableAutoHide){
		if(mainController.isTabSwitcherShown()) return;
		
		if(mainController.isHomePage()) {		
			controller.setVisibility(FullScreenController.VisibilityState.Visible, enableAutoHide);
		} else {		
			controller.setVisibility(FullScreenController.VisibilityState.Invisible, enableAutoHide);
		}	
		setChromeHidden(false);
	}
	
	protected void showToolbar(boolean enableAutoHide) {
		if (controller == null) return;
		controller.setVisibility(FullScreenController.VisibilityState.Visible, enableAutoHide);
		// During a temporary exit the main controller's full-screen flag is left as it is.
		if (!tempExited) setChromeHidden(true);
	}
	
	protected void exitFullScreen(){
		Logger.debug("FullScreenStatus", "onExitFullScreen");
		if (controller.isBlocked())
			return;
		if (observers == null) return;
		resetContentHeight();
        synchronized (observers) {
			for (IFullScreenObserver o : observers)
				o.onFullScreenExited();
		}
	}
	
	private boolean handleTouchEvent(MotionEvent event){
		// Only a release acts. It re-applies full screen if full screen is enabled and the toolbar
		// is not invisible, then ends a temporary exit. The touch is always reported as not
		// consumed.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (isFullScreenEnabled() && controller.getVisibility() != FullScreenController.VisibilityState.Invisible){
				Logger.debug("FullScreenStatus", "_onTouchEvent");
				toggleFullScreen();
			}
			if (tempExited && fullScreenEnabled){
				tempExited = false;
			}
		}
		return false;
	}
	
	private void attachWebViewListener(){
		Tab tab = mainController.getTabController().currentTab();
		if (tab == null) return;
		KWebView web = tab.getKWebView();
		if (web == null) return;
		setWebView(web.getWebView());
	}
	
	private View getDecorView() {
		Activity activity = BrowserActivity.getInstance();
		if (activity == null) return null;
		Window window = activity.getWindow();
		if (window == null) return null;
		return window.getDecorView();
	}

	/**
	 * true passes false to setFullScreenFlag, and false passes true; nothing happens without a
	 * decor view.
	 */
	private void setChromeHidden(boolean value){
		if (getDecorView() == null) return;
		mainController.setFullScreenFlag(!value);
	}

	@Override
	public void onKeyboardStateChanged(boolean isShowing, int height) {
		controller.updateVisibility(isShowing);
		if (!isFullScreenEnabled() || tempExited)
			return; //无需去指定webview高度
		ViewGroup.LayoutParams layoutParams = mainController.getWebViewHolder().getLayoutParams();
		layoutParams.height = height;
		mainController.getWebViewHolder().setLayoutParams(layoutParams);
	}
	
	private void resetContentHeight(){
		if (mainController.getWebViewHolder() == null)
			return;
		ViewGroup.LayoutParams layoutParams = mainController.getWebViewHolder().getLayoutParams();
		layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		mainController.getWebViewHolder().setLayoutParams(layoutParams);
	}

	@Override
	public void run() {
		handleTouchEvent(lastTouchEvent);
	}

	/**
	 * Changes only the in-memory flag, not the stored setting; apply makes the mode take effect at
	 * once.
	 */
	public void setFullScreen(boolean enabled, boolean apply) {
		fullScreenEnabled = enabled;
		if (apply) {
			toggleFullScreen();
		}
	}

	public void release() {
		setWebView(null);
		if (keyboardWorkaround != null) {
			keyboardWorkaround.release();
			keyboardWorkaround = null;
		}
	}

	public boolean isControllerActive(){
		return controller.isActive();
	}
}
