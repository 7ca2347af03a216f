/*
 * Lets the user browse folders starting from a path in the hosting activity's intent and pick one
 * as the download folder. When the intent's source flag is 2, the user picks a .db file instead.
 * setUp reads the intent, readIntentPath resolves the root's display name and loads the first
 * listing, and each tap or back press moves currentPath down or up one level before loadFolder
 * rebuilds the adapter list and title. A pick is handed back by replacing the activity's intent
 * with one that carries the source flag and chosen path.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.Analytics;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.ui.smart.widget.SmartDialog;
import com.galvano.browser.utils.ClipboardUtil;
import com.galvano.download_refactor.DownloadException;
import com.galvano.download_refactor.StorageChecker;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DownloadSaveStorageView extends ToolkitContentView implements View.OnClickListener, AdapterView.OnItemClickListener{
	private ListView folderList;
	private FolderAdapter adapter;
	/**
	 * Entry now shown or chosen: it moves down on item taps, up one separator segment on back
	 * presses, and is the value returned as the result.
	 */
	private String currentPath;
	/**
	 * Set only when the initial path is the tail of a known storage root's path; loadFolder then
	 * shows rootName instead of the last path segment.
	 */
	private String rootPath;
	private String rootName;
	/**
	 * Path taken from the intent; back navigation stops here and lets the activity close the page
	 * instead of climbing higher.
	 */
	private String initialPath;
	private String title;
	// 2: a database file is picked instead of a folder
	private int fromSource = 0;
	/**
	 * Set when the activity asked for a title before any was known, so the next non-empty
	 * setTitle(String) pushes it to the activity.
	 */
	boolean pendingTitle = false;
	/**
	 * Cleared by returnResult; once false, back presses are no longer used for folder navigation.
	 */
	private boolean resultPending = true;

	public DownloadSaveStorageView(Context context) {
		super(context);
	}

	public DownloadSaveStorageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DownloadSaveStorageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Uses the stored title if one is known; otherwise it defers until loadFolder supplies one
	 * through setTitle(String).
	 */
	@Override
	public void setTitle(Activity activity) {
		if (!TextUtils.isEmpty(title)) {
			activity.setTitle(title);
		} else {
			pendingTitle = true;
		}
	}

	@Override
	public void setUp() {
		adapter = new FolderAdapter();
		folderList = (ListView) findViewById(R.id.download_folder_list);
		folderList.setAdapter(adapter);
		folderList.setOnItemClickListener(this);
		Button checkFolderBtn = (Button) findViewById(R.id.btn_check_this_folder);
		fromSource = ((Activity) getContext()).getIntent().getIntExtra("key_from", 0);
		// In file-pick mode the confirm button is hidden, because tapping a .db file returns the
		// result directly.
		if (2 == fromSource) {
			checkFolderBtn.setVisibility(View.GONE);
		} else {
			checkFolderBtn.setVisibility(View.VISIBLE);
		}
		checkFolderBtn.setOnClickListener(this);
		// Runs after the adapter is attached, because it loads the first listing into that
		// adapter.
		readIntentPath();
	}

	/**
	 * Returns true when the press was used to go up one folder, and false to let the activity
	 * handle it. Once a result was returned it returns false at once. At the initial path it
	 * reports a back-out with result 0, choosing the event fields by whether the download location
	 * lives in settings. Otherwise it trims the last segment (/sdcard/Download/a becomes
	 * /sdcard/Download) and reloads.
	 */
	@Override
	public boolean onBackPressed2() {
		if (!resultPending) {
			return resultPending;
		} else if (TextUtils.equals(currentPath, initialPath)) {
			if (BrowserSettings.getInstance().isDownloadLocationInSettings()) {
				HashMap<String, String> extras = new HashMap<String, String>();
				extras.put("action1", "7");
				extras.put("action2", "33");
				extras.put("action3", "22");
				extras.put("result", "0");
				Analytics.report("xpbrowser_setting", extras);
			} else {
				HashMap<String, String> extras_old = new HashMap<String, String>();
				extras_old.put("action1", "3");
				extras_old.put("action2", "21");
				extras_old.put("action3", "0");
				extras_old.put("result", "0");
				Analytics.report("xpbrowser_setting", extras_old);
			}
			return false;
		}
		currentPath = currentPath.substring(0, currentPath.lastIndexOf(File.separator));
		loadFolder(currentPath);
		return true;
	}

	/**
	 * If several storage roots end with the initial path, the last match sets rootName. With an
	 * empty or missing path nothing is loaded and the list stays empty.
	 */
	private void readIntentPath() {
		Activity activity = (Activity) getContext();
		currentPath = activity.getIntent().getStringExtra("key_choose_download_path");
		initialPath = currentPath;
		if (!TextUtils.isEmpty(initialPath)) {
			for (ClipboardUtil.StorageInfo root : ClipboardUtil.getStorageList(mContext)) {
				if (root.getPath().endsWith(initialPath)) {
					rootPath = initialPath;
					rootName = root.getName(mContext);
				}
			}
			loadFolder(initialPath);
		}
	}

	/**
	 * In file-pick mode, tapping a file returns it and then triggers the activity's back handling.
	 * Any other tap descends into the tapped folder.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		currentPath = adapter.getFolder(position).getPath();
		if (2 == fromSource && new File(currentPath).isFile()) {
			returnResult();
			Activity activity = (Activity) getContext();
			activity.onBackPressed();
		} else {
			loadFolder(currentPath);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btn_check_this_folder:
				try {
					// A writable folder becomes the download folder and is handed back to the page
					// below. The permission dialog appears when the folder is not writable or when
					// the check throws.
					boolean writable = StorageChecker.checkWritable(currentPath, null, true);
					if (writable) {
						// The chosen folder is saved to settings before the result is returned, so
						// it stays in effect even if the caller ignores the result.
						BrowserSettings.getInstance().setSystemStringValue(currentPath);
						returnResult();
						((Activity) getContext()).onBackPressed();
						return;
					}
				} catch (DownloadException e) {
					e.printStackTrace();
				}
				showPermissionDialog();
				break;
			default:
				break;
		}
	}

	/**
	 * Both the button listener and the cancel listener are empty, so dismissing only closes the
	 * dialog and the user stays on the current folder.
	 */
	private void showPermissionDialog() {
		SmartDialog dialog = new SmartDialog(mContext);
		dialog.showByType(0, mContext.getString(R.string.download_save_folder_miss_permission), null, new String[]{mContext.getString(R.string.btn_download_return)});
		dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
			@Override
			public void onButtonResult(int button, boolean[] checkedList) {
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		dialog.safeShow();
	}

	/**
	 * The result replaces the activity's own intent rather than going through setResult, so a
	 * reader must look at the activity's current intent.
	 */
	private void returnResult() {
		resultPending = false;
		Intent data = new Intent();
		data.putExtra("key_from", fromSource);
		data.putExtra("key_save_file_result", currentPath);
		Activity activity = (Activity) getContext();
		activity.setIntent(data);
	}

	/**
	 * An empty path leaves the list unchanged. The title is rootName at the storage root;
	 * otherwise it is the last segment of currentPath, so /sdcard/Download gives Download. The
	 * title reads currentPath, not path, and each caller here passes a value equal to currentPath.
	 */
	private void loadFolder(String path) {
		if (!TextUtils.isEmpty(path)) {
			List<FolderItem> list = listFolders(path);
			if (list != null) {
				if (path.equals(rootPath)) {
					setTitle(rootName);
				} else {
					setTitle(currentPath.substring(currentPath.lastIndexOf(File.separatorChar) + 1));
				}
				adapter.setItems(list);
			}
		}
	}

	/**
	 * Returns an empty list, never null, when the path is missing or listFiles gives null. It
	 * keeps subfolders, plus .db files in file-pick mode, and sorts them by name with a Collator
	 * for the current locale, so the order follows that language's rules rather than raw character
	 * codes.
	 */
	private List<FolderItem> listFolders(String path) {
		List<FolderItem> result = new ArrayList<FolderItem>();
		File root = new File(path);
		if (!root.exists()) {
			return result;
		}

		File[] subFiles = root.listFiles();
		if (subFiles == null) {
			return result;
		}
		for (File f : subFiles) {
			// skip the system recovery folder and hidden entries
			if (f.getName().equals("lost+found") || f.isHidden()) {
				continue;
			}
			if (2 == fromSource && f.isFile() && isDatabaseFile(f)) {
				FolderItem item = new FolderItem();
				item.setPath(f.getAbsolutePath());
				item.setName(f.getName());
				result.add(item);
			} else if (f.isDirectory()) {
				FolderItem item = new FolderItem();
				item.setPath(f.getAbsolutePath());
				item.setName(f.getName());
				result.add(item);
			}
		}
		final Locale locale = getContext().getResources().getConfiguration().locale;
		// The comparator is raw, so compare casts both objects back to FolderItem before comparing
		// their names.
		Collections.sort(result, new Comparator() {
			Collator collator = Collator.getInstance(locale);
			@Override
			public int compare(Object o1, Object o2) {
				return compareFolders((FolderItem) o1, (FolderItem) o2);
			}
			
			public int compareFolders(FolderItem o1, FolderItem o2) {
				return collator.compare(o1.getName(), o2.getName());
			}
		});
		return result;
	}
	
	/**
	 * Matches names whose text after the last dot equals db in any case, for example data.DB.
	 * lastIndexOf gives -1 for a name with no dot, so the whole name is compared and a file named
	 * just db also matches.
	 */
	private boolean isDatabaseFile(File f){
		if (f == null) {
			return false;
		}
		String filePath = f.getName();
		String suffixString = filePath.substring(filePath.lastIndexOf(".") + 1);
		if (suffixString.equalsIgnoreCase("db")) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Stores the text. If a title was requested earlier, it hands the text to setTitle(Activity)
	 * once; otherwise it pushes it through updateTitle, which needs the host context to be a
	 * ToolkitActivity.
	 */
	void setTitle(String text) {
		title = text;
		if (pendingTitle && !TextUtils.isEmpty(text)) {
			setTitle((Activity) mContext);
			pendingTitle = false;
		} else {
			((ToolkitActivity) mContext).updateTitle(text);
		}
	}

	/**
	 * Holds the list from loadFolder. setItems replaces the list wholesale and refreshes the
	 * ListView, and the count is 0 before the first load.
	 */
	class FolderAdapter extends BaseAdapter {
		List<FolderItem> items;

		public void setItems(List<FolderItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return getFolder(position);
		}

		public FolderItem getFolder(int position) {
			return items != null ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given. A name containing .db anywhere, as in a.db.bak, gets the
		 * database icon; every other name gets the folder icon.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.choose_save_path_item, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.folder_name);
			ImageView img = (ImageView)convertView.findViewById(R.id.file_img);
			// 0xffffff has a zero alpha byte, so the name's background is fully transparent.
			name.setBackgroundColor(0xffffff);
			FolderItem item1=getFolder(position);
			String strName=item1.getName();
			if (strName.contains(".db")) {
				img.setImageDrawable(getResources().getDrawable(R.drawable.db_icon));
			}else {
				img.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_folder));
			}
			name.setText(item1.getName());
			return convertView;
		}
	}

	/**
	 * Absolute path and display name of one listed entry.
	 */
	class FolderItem {
		String path;
		String name;

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
