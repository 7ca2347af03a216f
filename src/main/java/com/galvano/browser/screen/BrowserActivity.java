/*
 * Hosts the browser's main screen and forwards nearly all lifecycle, menu, key, touch and action
 * mode callbacks to a MainController created in onCreate. For input and context items it falls
 * back to the default Activity handling when the controller does not consume the event. It also
 * reads start intent extras, both at creation and in onNewIntent, to open finished downloads, show
 * download dialogs, open the download screen or write settings keys. A static instance field
 * exposes the latest instance, and the download screen is started through it. A download opened
 * during creation may be held until a CacheEvent arrives.
 */
package com.galvano.browser.screen;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.privacy.fast.xpdownloader.R;
import com.galvano.android.app.CustomActivity;
import com.galvano.log.DebugLog;
import com.galvano.browser.Analytics;
import com.galvano.browser.MainController;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.event.ActivityEventRelay;
import com.galvano.browser.event.CacheEvent;
import com.galvano.browser.launch.LaunchState;
import com.galvano.browser.model.impl.BookmarkItem;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.controller.IActivityController;
import com.galvano.browser.utils.PrefsHelper;
import com.galvano.browser.utils.Logger;
import com.galvano.download_refactor.DownloadInfo;
import com.galvano.download_refactor.DownloadInitializer;
import com.galvano.download_refactor.DownloadManagerImp;
import com.galvano.toolkit.RequestPermission;
import com.galvano.toolkit.download.DownloadActivity;
import com.galvano.toolkit.download.DownloadDialogs;

import java.util.Vector;

/**
 * The main Browser activity.
 * 
 * Lifecycle, menu and input events are delegated to an IActivityController (MainController).
 */
public class BrowserActivity extends CustomActivity {
    /**
     * The intent the activity was created with, kept statically; onNewIntent does not update it.
     */
    public static Intent launchIntent;
    private IActivityController activityController;
    private boolean isStopped = true;
    private boolean eventReceived = false;
    private ActivityEventRelay eventSubscriber;
    
    private boolean openDownloadsRequested = false;
    
	/**
	 * Created only on KitKat and later; earlier versions use the resize soft input mode instead.
	 */
	private KeyboardScrollAdjuster navigationHelper;
    
    /**
     * Download waiting to be opened, stored when a type 1 start intent arrives during onCreate
     * before any CacheEvent; it is cleared once opened.
     */
    private DownloadInfo pendingDownloadItem = null;
    /**
     * The open_file_from_notify flag of that held download, which defaults to true.
     */
    private boolean pendingOpenFile;

    
    /**
     * Sets instance already at construction, so getInstance returns this object before onCreate
     * runs.
     */
    public BrowserActivity() {
        super();
        LaunchState.onCreate(); 
        instance = this;
    }

    
    /**
     * Forwards the intent to the download screen only when its extras carry both a non-empty url
     * and a non-empty type; otherwise it does nothing.
     */
    public void handleUrlIntent(Intent intent){
    	if (intent==null) return;
    	Bundle bundle = intent.getExtras();
    	if (bundle==null) return;
    	String url = bundle.getString("url");
    	if (url==null || url.isEmpty()) return;
    	String type = bundle.getString("type");
    	if (type==null || type.isEmpty()) return;
    	
    	openDownloadWithExtras(intent);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	// Only the storage permission request is handled. The action run after a grant is chosen
    	// by the request code saved in RequestPermission before asking. A denial or an empty
    	// result array does nothing.
    	if( requestCode == RequestPermission.storageRequestCode ){
    		if( grantResults.length >0 && grantResults[0]==PackageManager.PERMISSION_GRANTED ){
    			if( RequestPermission.pendingRequestCode == RequestPermission.expandStatusRequestCode  ){
    				getMainController().startPendingDownload();
    			} else if(RequestPermission.pendingRequestCode == RequestPermission.readRequestCode ){
    				getMainController().startImageDownload();
    			} else if(RequestPermission.pendingRequestCode == RequestPermission.installRequestCode ){
    				BrowserActivity.this.openDownloadActivity();
    			}
    		}
    	} 
    }
    
    /**
     * Last activity that was constructed, created or resumed; null until the first construction.
     */
    private static BrowserActivity instance = null;
    public static final BrowserActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        DebugLog.showLog("initlog", "BA create start");
        instance = this;

        /* 初始化日志 */
        DebugLog.initLoggerAsync();

        // Clears the first-launch flag and the pending flag, so this block runs on the first start
        // only.
        if (PrefsHelper.getSettings(this).isFirstLaunch()) {
            PrefsHelper.getSettings(this).clearFirstLaunch();
            PrefsHelper.getSettings(this).setFirstLaunchPending(false);
        }

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // The controller must exist before the event bus registration and intent handling below,
        // since both reach it through getMainController.
        activityController = new MainController(this, icicle);
        eventSubscriber = new ActivityEventRelay(this);
        getMainController().getEventBus().register(eventSubscriber);
        Intent intent = getIntent();
        launchIntent = intent;
        // true marks the creation path, where a type 1 intent may be held back and types 8 to 14
        // send the task to the back.
        handleStartIntent(intent, true);
        activityController.onCreate(icicle);

        Analytics.init(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        else
            navigationHelper = new KeyboardScrollAdjuster(this, getMainController().getEventBus());
        try {
        	// A first_launch extra makes the controller ensure the home panel and issue an initial
        	// load. Runtime failures here are logged so creation still completes.
        	if(intent.getBooleanExtra("first_launch", false)) {
    			if(activityController != null) {
    				((MainController)activityController).ensureHomePanel();
    				((MainController)activityController).loadUrl(new LoadRequest(""), 0, 0);
    			}
    		}
        } catch(RuntimeException re){
        	DebugLog.log("BrowserActivity onCreate", re.toString());
        }
        
        DebugLog.showLog("initlog", "BA create end");
    }
    
     /**
      * Records that the cache event has arrived, so later creation-time type 1 intents open at
      * once, and opens any download held back so far.
      */
     public void onEventMainThread(CacheEvent event){
    	eventReceived = true;
    	openPendingDownload();
    } 

    

    /**
     * Opens the held download with its saved flag, runs the APK check on its path and clears it,
     * so it is opened once.
     */
    public void openPendingDownload(){
    	if(pendingDownloadItem != null){
    		DownloadOpenHelper.openDownloadedFile(instance, pendingOpenFile, pendingDownloadItem);
	        DownloadManagerImp.checkApk(pendingDownloadItem.path);
	        pendingDownloadItem = null;
    	} 
    }
    
    /**
     * Finished downloads changed: the home page shows the latest ones.
     */
    public void refreshDownloads() {
        if (getMainController() != null) {
            getMainController().refreshHomePanel();
        }
    }

    /**
     * Starts the download screen through the static instance, with the notification key extra set
     * to 1 and a slide transition. Any failure to start is printed and ignored.
     */
    public void openDownloadActivity(){
    	Intent intent = new Intent(instance, DownloadActivity.class);
		intent.putExtra("download_notification_key_id", 1);
		try  
		{  
		    instance.startActivity(intent);  
		    instance.overridePendingTransition(R.anim.kui_activity_right_in, R.anim.kui_activity_left_out);
		}  
		catch (Exception e) {  
		   e.printStackTrace();  
		}  

    }  
    
    /**
     * Copies all extras of the given intent into a new download screen intent, then adds the same
     * notification key. Failures are printed and ignored.
     */
    public void openDownloadWithExtras(Intent intent){
    	Intent newintent = new Intent(instance, DownloadActivity.class);
    	try  
		{  
		    newintent.putExtras(intent.getExtras());
		    newintent.putExtra("download_notification_key_id", 1);
		    instance.startActivity(newintent);  
		    instance.overridePendingTransition(R.anim.kui_activity_right_in, R.anim.kui_activity_left_out);
		}  
		catch (Exception e) {  
		   e.printStackTrace();  
		}  
    }
    
    private void handleStartIntent(Intent intent, boolean onCreate) {
    	// An intent without START_INTENT_TYPE reads -1 and is ignored.
    	int type = intent.getIntExtra("START_INTENT_TYPE", -1);
    	if (type == -1) return;
    	
    	if (onCreate){
	    	// During creation, types 8 to 14 move the task to the back; in the switch below these
	    	// types only write or remove a BrowserSettings key.
	    	if (type>=8 && type<=14){
	    		moveTaskToBack(true);
	    	}
    	}
    	
    	// Read for every type, though only the download cases use them; the item is null when the
    	// extra is absent.
    	DownloadInfo item = (DownloadInfo) intent.getSerializableExtra("xpdownloader_item_info");
		String key = intent.getStringExtra("put_key");
    	switch (type) {
		case 1:
			boolean open_file = intent.getBooleanExtra("open_file_from_notify", true);
			if (onCreate){
				// Inside this branch only eventReceived decides: until a CacheEvent has been
				// received, the item and flag are stored for openPendingDownload instead of
				// opened.
				if (!onCreate || !eventReceived){
					pendingOpenFile = open_file;
		    		pendingDownloadItem = item;
		    		break;
		    	}
			}
	        
	        // Reached from onNewIntent, or from onCreate after a CacheEvent; the file opens at
	        // once and its path goes to the APK check.
	        DownloadOpenHelper.openDownloadedFile(instance, open_file, item);
	        DownloadManagerImp.checkApk(item.path);
			break;
		case 2:
			// Each dialog case first initializes the download module with the application context,
			// then shows its dialog for the item.
			DownloadInitializer.init(instance.getApplicationContext());
			DownloadDialogs.getInstance().showResumeDialog(instance, item);
			break;
		case 3:
			DownloadInitializer.init(instance.getApplicationContext());
			DownloadDialogs.getInstance().showMobileContinueDialog(instance, item);
			break;
		case 4:
			DownloadInitializer.init(instance.getApplicationContext());
			long id = intent.getLongExtra("xpdownloader_item_id", -1L);
			// No dialog is shown when the id extra is missing.
			if (id != -1L){
				DownloadDialogs.getInstance().showRestartDialog(instance, id);
			}
			break;
		case 5:
			DownloadInitializer.init(instance.getApplicationContext());
			DownloadDialogs.getInstance().showRedownloadDialog(instance, item);
			break;
		case 6:
			DownloadInitializer.init(instance.getApplicationContext());
			DownloadDialogs.getInstance().showMobileRestartDialog(instance, item);
			break;
		case 7:
			openDownloadsRequested = true;
			this.openDownloadActivity();
			break;
			
		// Cases 8 to 14 store the put_value extra under the put_key name with the matching type,
		// through either the plain or the multi-process setter, or remove the key for 14. A
		// missing value falls back to 0, false or null.
		case 13: {
			String value = intent.getStringExtra("put_value");
			BrowserSettings.getInstance().putString(key, value);
			break;
		}
			
		case 9: {
			int value = intent.getIntExtra("put_value", 0);
			BrowserSettings.getInstance().putIntMultiProcess(key, value);
			break;
		}
		case 11: {
			boolean value = intent.getBooleanExtra("put_value", false);
			BrowserSettings.getInstance().putBooleanMultiProcess(key, value);
			break;
		}
		
		case 8: {
			int value = intent.getIntExtra("put_value", 0);
			BrowserSettings.getInstance().putInt(key, value);
			break;
		}
		case 10: {
			boolean value = intent.getBooleanExtra("put_value", false);
			BrowserSettings.getInstance().putBoolean(key, value);
			break;
		}
		case 12: {
			long value = intent.getLongExtra("put_value", 0);
			BrowserSettings.getInstance().putLong(key, value);
			break;
		}
		case 14: {
			BrowserSettings.getInstance().removeKey(key);
			break;
		}
		default:
			break;
		}
    }
    
    /**
     * Casts the controller field; the result is null before onCreate.
     */
    public MainController getMainController() {
        return (MainController)activityController;
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	Logger.debug("BrowserActivity", "----------------------onNewIntent");
        // Replaces the stored intent so getIntent returns the new one. The intent is then handled
        // as a non-creation start, so a type 1 download opens at once. Next it is handed to the
        // controller and finally checked for a download url.
        setIntent(intent);
        handleStartIntent(intent, false);
        if (activityController != null) {
            activityController.onNewIntent(intent);
        }
        handleUrlIntent(intent);
    }
    
    public void setSoftInputMode(int mode) {
        Window window = getWindow();
        if (window == null)
            return;
        window.setSoftInputMode(mode);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        if (activityController != null)
            activityController.onStart();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        // Resets the static instance to this activity each time it resumes.
        instance = this;
        if (activityController != null)
            activityController.onResume();
        LaunchState.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
        if (activityController != null)
            activityController.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (activityController != null)
            activityController.onStop();
        isStopped = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (activityController == null)
            return;
        activityController.onDestroy();
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        if (activityController != null)
            activityController.onConfigurationChanged(config);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        activityController.onLowMemory();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return activityController.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return activityController.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return activityController.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(final Menu menu) {
        activityController.onOptionsMenuClosed(menu);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The controller sees the item first; the default handling runs only if the controller
        // does not consume it.
        return activityController.onContextItemSelected(item)
                || super.onContextItemSelected(item);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        activityController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        activityController.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The controller sees each touch first. An ArrayIndexOutOfBoundsException thrown anywhere
        // in dispatch is swallowed, and the touch is reported as not handled.
        try {
            return activityController.dispatchTouchEvent(ev)
                    || super.dispatchTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException AIOOBener) {
            return false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The key, shortcut, generic motion and trackball dispatch methods below follow the same
        // pattern: the controller goes first, then the Activity default when it returns false.
        return activityController.dispatchKeyEvent(event)
                || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return activityController.onKeyUp(keyCode, event)
                || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return activityController.onKeyDown(keyCode, event)
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return activityController.dispatchKeyShortcutEvent(event)
                || super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return activityController.dispatchGenericMotionEvent(event)
                || super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        return activityController.dispatchTrackballEvent(ev)
                || super.dispatchTrackballEvent(ev);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        activityController.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        activityController.onActionModeFinished(mode);
    }
    

	/**
	 * Passes bookmark entries to the controller; returns false when there is no controller.
	 */
	public boolean updateEntries(Vector<BookmarkItem> entries){
        if (getMainController() != null) {
            return getMainController().updateBookmarks(entries);
        }
		return false;	
	}


}
