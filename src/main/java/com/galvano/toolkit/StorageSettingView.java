/*
 * Lists the device's available storage volumes with free and total space and lets the user pick
 * one as the download folder, or, with key_from 2, for bookmark import. sourceFrom is read in
 * setTitle, so setTitle must run before setUp for import mode to hide the title actions. A tap on
 * a removable volume on KitKat or later passes a writability check and then either confirms and
 * stores the folder in BrowserSettings or shows an unavailability dialog. Other taps, and writable
 * ones in import mode, switch the activity to a path list layout, and onViewReturned reads the
 * chosen path back.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.downloadstat.SettingStats;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.model.impl.FileNameGenerator;
import com.galvano.browser.ui.smart.widget.SmartDialog;
import com.galvano.browser.utils.ClipboardUtil;
import com.galvano.browser.utils.ClipboardUtil.StorageInfo;
import com.galvano.browser.view.impl.KTitle;
import com.galvano.download_refactor.DownloadDirectory;
import com.galvano.download_refactor.DownloadEnvironment;
import com.galvano.download_refactor.DownloadException;
import com.galvano.download_refactor.StorageChecker;

import java.util.ArrayList;
import java.util.List;

import org.chromium.base.ApiCompatibilityUtils;

public class StorageSettingView extends ToolkitContentView implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView settingList;
	/**
	 * Holds only volumes whose isAvailable is true, so list positions match adapter rows one to
	 * one.
	 */
	private List<StorageInfo> storageItems;
	private StorageAdapter adapter;
	/**
	 * Launch mode from the key_from extra; 2 means bookmark import and any other value means
	 * download folder selection.
	 */
	private int sourceFrom = 0;
	private TextView fullPathText;

	@Override
	public void setTitle(Activity activity) {
		Intent intent = activity.getIntent();
		int id = R.string.setting_sdcard_select;
		if(intent != null){
			sourceFrom = intent.getIntExtra("key_from", 0);
			id = (sourceFrom == 2)? R.string.import_bookmark_file : R.string.setting_sdcard_select;
		}
		activity.setTitle(id);
	}

	public StorageSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOnClickListener(this);
	}

	public StorageSettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public StorageSettingView(Context context) {
		super(context);
		setOnClickListener(this);
	}

	@Override
	public void setUp() {

		if(sourceFrom == 2){
			KTitle kTitle = (KTitle) ((Activity)getContext()).findViewById(R.id.k_title);
			kTitle.getActionRight().setVisibility(View.GONE);
			kTitle.getActionEdit().setVisibility(View.GONE);
		}

		settingList = (ListView)findViewById(R.id.setting_lv);
		// Unavailable volumes are dropped, so the list may end up empty.
		List<StorageInfo> allItems = ClipboardUtil.getStorageList(mContext);
		storageItems = new ArrayList<>();
		for(StorageInfo s : allItems){
			if(s.isAvailable()){
				storageItems.add(s);
			}
		}
		adapter = new StorageAdapter(getContext(), storageItems);
		settingList.setAdapter(adapter);
		settingList.setOnItemClickListener(this);

		fullPathText = (TextView)findViewById(R.id.download_full_path);
		updatePathText();

		SettingStats.logSettingCategory(61);

	}

	void updatePathText(){
		// The save-path resource is a format string with one placeholder, filled with the
		// configured path.
		String resPart = String.format(mContext.getString(R.string.download_default_save_path), getSettingDefaultSavePath());
		fullPathText.setText(resPart);
	}

	@Override
	public void onViewReturned() {

		super.onViewReturned();

		// Reads key_from and the result path from the intent the activity holds now;
		// openPathResult replaces that intent before the path list is shown.
		int sourceFrom = ((Activity)getContext()).getIntent().getIntExtra("key_from", 0);
		String resultPathStr = ((Activity)getContext()).getIntent().getStringExtra("key_save_file_result");

		// Nothing happens until a result path is present.
		if (resultPathStr == null) return;

		// In import mode the result goes back on a fresh intent carrying both extras, and then the
		// activity goes back.
		if(sourceFrom == 2){
			Intent resultIntent = new Intent();

			resultIntent.putExtra("key_from", sourceFrom);
			resultIntent.putExtra("key_save_file_result", resultPathStr);

			((Activity)getContext()).setIntent(resultIntent);
			((Activity)getContext()).onBackPressed();

			return;
		}

		showSavePath(resultPathStr);


		adapter.notifyDataSetChanged();
	}

	private class StorageAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<StorageInfo> items;
		private Context context;

		public StorageAdapter(Context context, List<StorageInfo> items) {
			this.context = context;
			this.items = items;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			if(items != null){
				return items.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			if(items != null){
				return items.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A position past the list returns null instead of a row.
			if(items == null || items.size() <= position){
				return null;
			}

			View view = null;


			if (null == convertView) {
				view = inflater.inflate(R.layout.setting_storage_item, null);
			} else {
				view = convertView;
			}


			LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.relative_lyt);

			TextView type = (TextView) view.findViewById(R.id.storage_type);

			// 储存类型图标
			ImageView typeImg = (ImageView) view.findViewById(R.id.storage_type_image);
			ProgressBar storagePb = (ProgressBar) view.findViewById(R.id.storage_pb);
			TextView storageSpace = (TextView) view.findViewById(R.id.storage_space);
			ImageView selectImg = (ImageView) view.findViewById(R.id.storage_type_selected);

			StateListDrawable bg = null;
			// Picks a grouped background: a single item uses the whole selector; otherwise the
			// first row uses top, the last bottom and the rest middle. Three items get top,
			// middle, bottom.
			if(position == 0){
				if(getCount() == 1){
					bg = (StateListDrawable) context.getResources().getDrawable(R.drawable.setting_item_whole_selector);
				}else{
					bg = (StateListDrawable) context.getResources().getDrawable(R.drawable.setting_item_top_selector);
				}
			}else if(position == items.size() - 1){
				bg =(StateListDrawable) context.getResources().getDrawable(R.drawable.setting_item_bottom_selector);
			}else{
				bg =(StateListDrawable) context.getResources().getDrawable(R.drawable.setting_item_middle_selector);
			}

			ApiCompatibilityUtils.setBackgroundForView(linearLayout, bg);

			if (null != items.get(position)) {
				StorageInfo storage = items.get(position);
				String file = storage.getPath();
				String availAblespace = context.getString(R.string.s_download_text_availableSpace);
				long getfreeSpace = DownloadDirectory.getAvailableSpace(file);
				String freeAhead = DownloadDirectory.formatSize(getfreeSpace);

				String totalAvalia = context.getString(R.string.s_total_available);

				long totalAvaliaSpace = DownloadDirectory.getTotalSpace(file);
				String astotalAvaliaSpace = DownloadDirectory.formatSize(totalAvaliaSpace);
				// 可用空间
				int availableSpace = DownloadDirectory.getSpacePercent(file);
				// The percentage is clamped to 0..100 for the progress bar, so -5 becomes 0 and
				// 120 becomes 100.
				if (availableSpace < 0) {
					availableSpace = 0;
				} else if (availableSpace > 100) {
					availableSpace = 100;
				}
				if (storage.getName(context).equals(context.getString(R.string.s_download_innerSDCard))) {
					typeImg.setImageDrawable(context.getResources().getDrawable(R.drawable.folder_36dp));
				} else {
					typeImg.setImageDrawable(context.getResources().getDrawable(R.drawable.folder_36dp));
				}

				type.setText(storage.getName(context));
				storagePb.setProgress(availableSpace);
				// Text reads "<available label> <free> , <total label> <total>".
				storageSpace.setText(String.format("%s %s , %s %s", availAblespace, freeAhead, totalAvalia, astotalAvaliaSpace));
			}

			return view;
		}

	}

	/**
	 * Falls back to FileNameGenerator's resolved default when the stored path is empty; the same
	 * stored value is passed to the resolver.
	 */
	private Object getSettingDefaultSavePath() {
		String path = BrowserSettings.getInstance().getSystemStringValue();
		if(TextUtils.isEmpty(path)){
			path = FileNameGenerator.resolveDefaultPath(BrowserSettings.getInstance().getSystemStringValue());
		}
		return path;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The loop acts only on the entry equal to position, so a position outside the list does
		// nothing.
		if(storageItems == null || storageItems.size() <= 0) return;
		for(int i=0; i< storageItems.size(); i++){
			if(i!= position){
				continue;
			}
			StorageInfo selectionPath = storageItems.get(position);
			if(null == selectionPath){
				return;
			}

			// Removable volumes on KitKat and later must pass a writability check; all others open
			// the path list directly.
			if(DownloadEnvironment.getSdkVersion() >= Build.VERSION_CODES.KITKAT
					&& selectionPath.isRemovable()){
				checkAndSelectStorage(selectionPath);
			}else{
				openPathResult(selectionPath);
			}
			return;
		}
	}

	/**
	 * Passes the chosen path and mode to the next screen on a replaced activity intent, then swaps
	 * the activity's whole content for the path list layout.
	 */
	private void openPathResult(StorageInfo selectionPath) {
		Intent intent = new Intent();

		intent.putExtra("key_choose_download_path", selectionPath.getPath());
		intent.putExtra("key_from", sourceFrom);
		((Activity)getContext()).setIntent(intent);
		((Activity)getContext()).setContentView(R.layout.check_download_path_list);
	}

	private void checkAndSelectStorage(StorageInfo selectionPath){
		// The volume is resolved to a path first; a DownloadException from the write check is
		// handled like an unwritable path.
		String path = StorageChecker.resolvePath(selectionPath.getPath(), mContext.getApplicationContext());

		boolean isAvailable = false;
		try {
			isAvailable = StorageChecker.checkWritable(path, null, true);

			if(isAvailable){
				// Import mode skips the save-folder confirmation and opens the path list.
				if(sourceFrom == 2){
					openPathResult(selectionPath);
				}else{
					confirmSaveFolder(path);
				}
			}else{
				showUnavailableDialog(path);
			}
		} catch (DownloadException e) {
			e.printStackTrace();
			showUnavailableDialog(path);
		}
	}

	/**
	 * Confirm (button 0) stores the path as the download folder, updates the label and redraws the
	 * rows; cancel changes nothing.
	 */
	private void confirmSaveFolder(final String path){
		SmartDialog dialog = new SmartDialog(mContext);
		String buttons [] = new String[]{mContext.getString(R.string.btn_download_confirm), mContext.getString(R.string.btn_download_cancel)};

		dialog.showByType(1, String.format(mContext.getString(R.string.download_4_4_sdcard_save_folder), path), null, buttons);

		dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
			@Override
			public void onButtonResult(int whichButton, boolean[] checks) {
				if(whichButton == 0){
					BrowserSettings.getInstance().setSystemStringValue(path);
					showSavePath(path);

					adapter.notifyDataSetChanged();
				}
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface p1) {
			}
		});
		dialog.safeShow();
	}

	private void showUnavailableDialog(String path){
		SmartDialog dialog = new SmartDialog(mContext);
		// Buttons are in cancel, confirm order, the reverse of confirmSaveFolder; the listener
		// ignores both.
		String buttons [] = new String[]{mContext.getString(R.string.btn_download_cancel), mContext.getString(R.string.btn_download_confirm)};

		dialog.showByType(1, mContext.getString(R.string.download_sdcard_unavailable), null, buttons);

		dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
			@Override
			public void onButtonResult(int whichButton, boolean[] checks) {
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface p1) {
			}
		});
		dialog.safeShow();
	}

	private void showSavePath(String resultPathStr){
		// An empty or null path leaves the label unchanged.
		if(!TextUtils.isEmpty(resultPathStr)){
			String resPart = String.format(mContext.getString(R.string.download_default_save_path), resultPathStr);
			fullPathText.setText(resPart);
		}
	}

	@Override
	public void onClick(View v) {
		if(v == this) return;
	}
}
