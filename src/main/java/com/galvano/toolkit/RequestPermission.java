/*
 * Keeps static permission state behind a lazily created singleton: request codes, the storage
 * permission pair and the activity used for checks. checkPermissions treats API 21 and below as
 * granted and otherwise checks only the first permission in the array against the host activity.
 * showPermissionDialog shows a yes/no dialog whose yes button requests the storage permissions
 * with storageRequestCode.
 */
package com.galvano.toolkit;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.download_refactor.notification.BaseDialog;

public class RequestPermission extends AppCompatActivity{

	public static int storageRequestCode = 1;
	public static int expandStatusRequestCode = 1;
	public static int readRequestCode = 2;
	public static int installRequestCode = 3;
	/**
	 * Opening the download page waits for the storage permission under this code; both result
	 * handlers open the page for it.
	 */
	public static int downloadPageRequestCode = installRequestCode;
	/**
	 * Static, so every instance shares it; it holds 0 until setPendingRequestCode stores a code.
	 */
	public static int pendingRequestCode = 0;

	public static String[] storagePermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };

	/**
	 * Activity used for checks, requests and dialog strings; it defaults to BrowserActivity's
	 * current instance.
	 */
	public static Activity hostActivity;
	private static RequestPermission instance = null;

	public static String[] statusBarPermissions = {Manifest.permission.EXPAND_STATUS_BAR};

	public static final RequestPermission getInstance(){
		if(instance == null){
			instance = new RequestPermission();
		}
		return instance;
	}

	/**
	 * The constructor replaces the singleton and resets hostActivity, so creating another instance
	 * discards any activity set earlier.
	 */
	public RequestPermission() {
		instance = this;
		hostActivity = BrowserActivity.getInstance();
	}

	public void showPermissionDialog(String[] permissions){
		PermissionDialog dialog = new PermissionDialog();
		dialog.showDialog();
	}

	public void setPendingRequestCode(int requestCode){
		pendingRequestCode = requestCode;
	}

	/**
	 * A null argument falls back to BrowserActivity's instance.
	 */
	public void setHostActivity(Activity activity){
		hostActivity = activity;
		if(hostActivity == null){
			hostActivity = BrowserActivity.getInstance();
		}
	}

	public boolean checkPermissions(String[] permissions) {
		// On API 21 and below the check is skipped; above that only permissions[0] is checked,
		// e.g. WRITE_EXTERNAL_STORAGE for storagePermissions.
		if (Build.VERSION.SDK_INT <= 21) {
			return true;
		} else {
			int permissionState = ActivityCompat.checkSelfPermission(hostActivity, permissions[0]);
			if (permissionState == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}
		return false;
	}

	class PermissionDialog extends BaseDialog{

		public PermissionDialog() {
			super(hostActivity);
			// Type 1 dialog with two buttons, yes at index 0 and no at index 1.
			type = 1;
			message = hostActivity.getString(R.string.s_require_read_write);
			view = null;
			buttons = new String[]{ hostActivity.getString(R.string.button_yes), hostActivity.getString(R.string.button_no) };
		}

		@Override
		public void onInputResult(int operation, String message) {
		}

		@Override
		public void onShow() {
		}

		@Override
		public void onCancel(DialogInterface dialog) {
		}

		@Override
		public void onButtonResult(int whichButton, boolean[] checks) {
			// Only yes (index 0) starts the request; no does nothing.
			if(whichButton == 0){
				ActivityCompat.requestPermissions(hostActivity, storagePermissions,
						storageRequestCode);
			}
		}

	}

}
