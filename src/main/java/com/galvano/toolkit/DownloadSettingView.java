/*
 * Shows the download settings page, with a wifi-only switch, a seek bar for the maximum download
 * count, and the current storage location. Each control writes straight to the BrowserSettings
 * singleton when it changes, and loadSettings fills the controls from that singleton. Tapping the
 * location starts a selection activity with request code 34 when no storage root exists; otherwise
 * it swaps the activity's layout for the location page. onActivityResult for that code logs
 * whether the root changed compared with savedLocation, and onResume refreshes the root shown.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.downloadstat.DownloadLocationStats;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.privatealbum.LocationSelectionActivity;
import com.galvano.browser.privatealbum.utils.StorageHelper;
import com.galvano.browser.view.impl.KActivitySpinner;
import com.galvano.browser.view.impl.KCheckBox;
import com.galvano.browser.view.impl.KSeekBarItem;
import com.galvano.browser.view.impl.KSwitchButton;
import com.galvano.browser.view.impl.KTitle;

public class DownloadSettingView extends ToolkitContentView implements View.OnClickListener, KSwitchButton.OnKCheckBoxOnCheckListener {
	/**
	 * Set in setTitle and used by onClick to swap layouts, so setTitle has to run before a
	 * location tap.
	 */
	private Activity activity;
	private KSeekBarItem seekBar;
	private KActivitySpinner locationSpinner;
	private KCheckBox wifiSwitch;
	private View locationLine;
	/**
	 * Root captured when the settings were loaded; it is the baseline for the change check in
	 * onActivityResult.
	 */
	private String savedLocation = "";

	public DownloadSettingView(Context context) {
		super(context);
	}

	public DownloadSettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DownloadSettingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setTitle(Activity activity) {
		activity.setTitle(R.string.setting_download_title);
		this.activity = activity;
		KTitle titleBar = (KTitle) ((Activity) getContext()).findViewById(R.id.k_title);
		titleBar.getActionEdit().setVisibility(View.GONE);
		titleBar.getActionRight().setVisibility(View.GONE);
	}

	@Override
	public void setUp() {
		seekBar = (KSeekBarItem) findViewById(R.id.md_select);
		locationSpinner = (KActivitySpinner) findViewById(R.id.location_select);
		wifiSwitch = (KCheckBox) findViewById(R.id.wifi_download_switch);
		locationLine = findViewById(R.id.location_select_line);
		locationSpinner.setOnClickListener(this);
		wifiSwitch.setOnCheckListener(this);
		seekBar.setIsSummaryVisible(true);
		locationSpinner.setIsSummaryVisible(true);
		// The bar is zero-based while the setting counts from 1: progress 0 stores and shows 1,
		// and progress 4 stores 5. loadSettings subtracts 1 when going back the other way.
		seekBar.setSeekBarProgressChangeListener(new KSeekBarItem.SeekBarProgressChangeListener() {
			@Override
			public void onProgressChanged(int progress) {
				seekBar.setContent(String.valueOf(progress + 1));
				BrowserSettings.getInstance().setMaxDownloadFileNum((progress + 1));
			}
		});
		loadSettings();
	}

	@Override
	public void loadSettings() {
		Resources res = getContext().getResources();
		BrowserSettings bs = BrowserSettings.getInstance();
		wifiSwitch.setChecked(bs.isWifiDownloadOnly());
		seekBar.setSummary((String) res.getText(R.string.setting_md_select_summary));
		seekBar.setContent(String.valueOf(BrowserSettings.getInstance().getMaxDownloadFileNum()));
		seekBar.setSeekBarProgress(BrowserSettings.getInstance().getMaxDownloadFileNum() - 1);
		locationLine.setVisibility(View.VISIBLE);
		locationSpinner.setVisibility(View.VISIBLE);
		locationSpinner.setSummary(StorageHelper.getCurrentRoot());
		savedLocation = StorageHelper.getCurrentRoot();
	}

	@Override
	public void onCheckChanged(View v, boolean isChecked) {
		switch (v.getId()) {
		case R.id.wifi_download_switch:
			BrowserSettings bs = BrowserSettings.getInstance();
			bs.setWifiDownloadOnly(isChecked);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.location_select:
			// Both branches log the same location tap before any choice is made.
			if (!StorageHelper.hasStorageRoot()) {
				Intent intent = new Intent(getContext(), LocationSelectionActivity.class);
				((Activity) getContext()).startActivityForResult(intent, 34);
			} else {
				activity.setContentView(R.layout.setting_download_location_activity);
			}
			DownloadLocationStats.logDownloadLocation(1, 0);
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 34) {
			// Action 8 means the root is unchanged and 9 means it differs; the type comes from
			// comparing the old root with the new one.
			int action = savedLocation.equals(StorageHelper.getCurrentRoot()) ? 8 : 9;
			int type = DownloadLocationStats.getLocationType(savedLocation, StorageHelper.getCurrentRoot());
			DownloadLocationStats.logDownloadLocation(action, type);
		}
	}
	
	/**
	 * Refreshes the summary when the page returns to the foreground, since the root may have been
	 * changed elsewhere in the meantime.
	 */
	@Override
	public void onResume() {
		super.onResume();
		locationSpinner.setSummary(StorageHelper.getCurrentRoot());
	}

}
