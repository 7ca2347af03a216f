/*
 * Shows downloads in an expandable list whose adapter is built once in setUp, and switches between
 * two modes. In normal mode a tap opens an item and a long press pops up a per-item menu. In
 * select mode a title bar slides in with select-all and done buttons, and a bottom delete bar
 * appears. Deletes go through a confirmation dialog to the shared DownloadService; a rename moves
 * the file, rewrites its path in the media, download and album stores, then posts event 3 on
 * RxBus, which handleEvent answers by reloading the adapter. The adapter observes updates from
 * setUp and onResume until onPause or onDestroy.
 */
package com.galvano.toolkit.download;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.downloadstat.DownloadingFmStat;
import com.galvano.browser.privatealbum.provider.AlbumContract;
import com.galvano.browser.privatealbum.utils.ImageUtils;
import com.galvano.browser.screen.DownloadOpenHelper;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.model.impl.FileNameGenerator;
import com.galvano.browser.ui.TypefacedTextView;
import com.galvano.browser.ui.smart.widget.SmartDialog;
import com.galvano.browser.ui.smart.widget.SmartPopRootMenu;
import com.galvano.browser.ui.smart.widget.SmartPopupWindow;
import com.galvano.browser.utils.DensityUtil;
import com.galvano.browser.utils.FileTypeUtil;
import com.galvano.browser.utils.ResourceUtils;
import com.galvano.browser.view.IconFontTextView;
import com.galvano.browser.view.impl.KTitle;
import com.galvano.download_refactor.db.DownloadProvider;
import com.galvano.download_refactor.DownloadService;
import com.galvano.download_refactor.notification.BaseDialog;
import com.galvano.toolkit.ToolkitContentView;
import com.galvano.toolkit.filesmanager.rxbus.RxBus;
import com.galvano.toolkit.filesmanager.rxbus.event.Event;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.functions.Action1;

public class DownloadManagerView extends ToolkitContentView {

	/**
	 * True while checkboxes are shown; child clicks then toggle the checkbox instead of opening
	 * the item, and a long press shows no menu.
	 */
	private boolean selectMode;
	private DownloadService downloadService;
	private DownloadListAdapter adapter;
	private IconFontTextView editButton;
	private IconFontTextView settingButton;

	private RelativeLayout spaceInfoView;

	/**
	 * Set by a long press and cleared by the next child click or by dismissing the item popup, so
	 * the tap that ends a long press does not also open the item.
	 */
	private boolean longPressed;
	private SmartPopRootMenu rootMenu;
	private View popupTitle;
	private DownloadListView listView;

	private final Map<Long, Object> itemMap = new HashMap<Long, Object>();
	private Long pendingId = null;

	/**
	 * True from the start to the end of a title bar slide; enterSelectMode and exitSelectMode
	 * return early meanwhile, so the bar and the mode change together.
	 */
	private boolean animating;

	private AtomicBoolean ready = new AtomicBoolean(true);

	public DownloadManagerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Only the service singleton is fetched here; the list and its views are wired later, in
		// setUp.
		initDownloadService();
	}

	public DownloadManagerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DownloadManagerView(Context context) {
		this(context, null);
	}

	@Override
	public void setTitle(final Activity activity) {
		activity.setTitle(R.string.s_label_download);
		// The title bar is looked up in the hosting activity, so getContext() must be that
		// Activity; its buttons get new listeners on every call, including from onRestart.
		KTitle title = ((KTitle) ((Activity) getContext()).findViewById(R.id.k_title));
		editButton = title.getActionEdit();
		editButton.setVisibility(VISIBLE);
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				enterSelectMode();
				DownloadingFmStat.reportFmAction((byte) 2, (byte) 3);
			}
		});
		settingButton = title.getActionRight();
		settingButton.setText(R.string.iconfont_setting);
		settingButton.setVisibility(VISIBLE);
		settingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Replaces the whole activity content with the download settings layout.
				activity.setContentView(R.layout.setting_download_activity);
				DownloadingFmStat.reportFmAction((byte) 13, (byte) 3);
			}
		});
	}

	@Override
	public void setUp() {
		// initList does its work only on the first call; observing is switched on every time so
		// updates resume after a pause.
		initList();
		adapter.setObserving(true);
	}

	@Override
	public void onRestart() {
		setTitle(((Activity) getContext()));
		onResume();
	}

	@Override
	public void onResume() {
		adapter.setObserving(true);
	}

	@Override
	public void onHide() {
		// Leaving the page while selecting would keep the title bar and delete bar shown, so
		// select mode is closed first.
		if (selectMode) {
			this.exitSelectMode();
		}
	}

	@Override
	public void onPause() {
		adapter.setObserving(false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		// Drops the RxBus subscription registered under this view in initList, then stops adapter
		// observation through onPause.
		RxBus.getInstance().removeSubscription(this);
		onPause();
		if (editButton != null) {
			editButton.setOnClickListener(null);
		}
	}

	@Override
	public boolean onBackPressed() {
		// In select mode Back only leaves that mode and reports the press as handled.
		if (selectMode) {
			exitSelectMode();
			return true;
		}
		return super.onBackPressed();
	}

	private void initList() {
		// The adapter doubles as the set-up marker: everything below, including the RxBus
		// subscription, runs once per view instance.
		if (adapter == null) {
			adapter = new DownloadListAdapter(this);
			listView = ((DownloadListView) findViewById(android.R.id.list));
			listView.setHeaderView(((Activity) getContext()).getLayoutInflater().inflate(
			        R.layout.downloader_downloads_item_type_title, listView, false));
			listView.setDivider(null);
			listView.setGroupIndicator(null);
			listView.setHapticFeedbackEnabled(false);
			listView.setAdapter(adapter);
			listView.setOnChildClickListener(new DownloadListOnChildClickListener());
			listView.setOnItemLongClickListener(new DownloadListOnLongChildClickListener());
			listView.setOnGroupClickListener(new DownloadListOnGroupClickListener());
			// initRootMenu and initTitleBar reach into the activity's bottom_frame and top_frame,
			// so getContext() must be the hosting Activity here too.
			initRootMenu();
			initSpaceInfo();
			initTitleBar();
			RxBus.getInstance().addSubscription(DownloadManagerView.this,
			        RxBus.getInstance().subscribe(Event.class, new Action1<Event>() {
				        @Override
				        public void call(Event event) {
					        handleEvent(event);
				        }
			        }, new Action1<Throwable>() {
				        @Override
				        public void call(Throwable throwable) {

				        }
			        }));
		}
	}

	private void handleEvent(final Event event) {
		// Type 3 reloads the adapter, the event renameFile posts; type 2 carries file paths whose
		// downloads are deleted; every other type is ignored.
		switch (event.type) {
		case 3:
			if (adapter != null) {
				adapter.resetData();
			}
			break;
		case 2:
			if (event.args != null && event.args.length > 0 && adapter != null) {
				// The id lookup and deletion are handed to TaskExecutor as one Runnable rather
				// than run inline; the final captured event supplies the paths.
				TaskExecutor.execute(2, new Runnable() {
					@Override
					public void run() {
						long[] ids = adapter.findIdsByPath(event.args);
						// Passes false where confirmDelete passes the state of its dialog
						// checkbox.
						downloadService.deleteDownloads(ids, false);
					}
				});

			}
			break;
		default:
			break;
		}
	}

	public static void logAction(byte file, byte action) {
		// Reports the given file and action codes with a fixed third code of 3 and a count of 0.
		DownloadingFmStat.reportFmActionWithCount(file, action, (byte) 3, 0);
	}

	/**
	 * groupPosition and childPosition are passed to getChildId. Only
	 * group 1 gets share and rename; other groups get delete only.
	 */
	private void showItemMenu(View anchor, int groupPosition, int childPosition) {
		// The id is resolved before the select-mode check; in select mode the method returns
		// without showing anything.
		final long itemId = adapter.getChildId(groupPosition, childPosition);
		if (selectMode) {
			return;
		}
		// The file type code from the item path is reused for every action logged from this menu.
		final byte actionCode = DownloadingFmStat.getFileTypeCode(adapter.getItemPath(itemId));
		logAction(actionCode, (byte) 4);

		boolean ifAddLastMenu = groupPosition == 1;
		final Integer[] items = ifAddLastMenu ? new Integer[] { R.string.item_download_dialog_delete_file, R.string.share,
		        R.string.menu_text_rename } : new Integer[] { R.string.item_download_dialog_delete_file };
		final SmartPopupWindow popupWindow = new SmartPopupWindow(getContext());

		// Dismissal clears longPressed so the next tap is handled normally even if no row was
		// picked.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				longPressed = false;
			}
		});
		popupWindow.setItems(items, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				popupWindow.dismiss();
				// A row is identified by the string resource in its R.id.tag_id tag, not by
				// position, so the one-row and three-row arrays share this switch.
				int strId = (Integer) view.getTag(R.id.tag_id);
				switch (strId) {
				case R.string.item_download_dialog_delete_file:
					confirmDelete(itemId);
					logAction(actionCode, (byte) 5);
					break;
				case R.string.share:
					String shareUrl = adapter.getItemPath(itemId);
					// An empty path skips opening the file, but the share action is still logged.
					if (!TextUtils.isEmpty(shareUrl))
						DownloadOpenHelper.openFileAtPath(shareUrl, 2);
					logAction(actionCode, (byte) 8);
					break;
				case R.string.menu_text_rename:
					shareUrl = adapter.getItemPath(itemId);
					renameFile(shareUrl);
					logAction(actionCode, (byte) 6);
					break;
				default:
					break;
				}
			}
		});
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int yOffset = 0;
		// gap is the distance from the anchor's top to the screen bottom and popupHeight allows 50
		// dp per row. If the popup cannot fit below the anchor's middle it is lifted above it:
		// with dpToPx(150) = 300 for three rows, anchor height 100 and gap 220, 220 <= 350 gives
		// yOffset -350; with gap 800 it is -50.
		final int gap = DensityUtil.getScreenHeight() - location[1];
		final int popupHeight = DensityUtil.dpToPx(items.length * 50);
		if (gap <= (anchor.getMeasuredHeight() / 2 + popupHeight)) {
			yOffset = -(anchor.getMeasuredHeight() / 2 + popupHeight);
		} else {
			yOffset = -(anchor.getMeasuredHeight() / 2);
		}
		// xOffset is the width to the right of the anchor's left edge minus dpToPx(217): screen
		// width 1080, anchor x 40 and dpToPx(217) = 434 give 1080 - 40 - 434 = 606.
		int xOffset = (DensityUtil.getScreenWidth() - location[0]) - DensityUtil.dpToPx(217.0F);
		popupWindow.showAsDropDown(anchor, xOffset, yOffset);
	}

	public void confirmDelete(final long... ids) {
		// The number of ids is formatted into the warning text; an empty call still shows the
		// dialog with a count of 0.
		final int count = ids.length;
		String hint = String.format(mContext.getResources().getString(R.string.s_download_delete_item_warning), count);
		final SmartDialog dialog = new SmartDialog(mContext);
		dialog.showByType(3, hint,
		        new String[] { mContext.getResources().getString(R.string.s_download_clean_deletefile) },
		        new String[] { mContext.getResources().getString(R.string.s_general_cancel),
		                mContext.getResources().getString(R.string.delete).toUpperCase() });
		// The single checkbox starts checked, but the listener's own checked field starts false
		// and takes the reported state only when checkStates has an entry.
		dialog.setCheckedStates(new boolean[] { true }, false);
		dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
			private boolean checked = false;

			@Override
			public void onButtonResult(int which, boolean[] checkStates) {
				if (checkStates != null && checkStates.length >= 1) {
					checked = checkStates[0];
				}
				// Only button index 0 deletes; the same ids array given to confirmDelete is passed
				// on with the checkbox state.
				if (which == 0) {
					downloadService.deleteDownloads(ids, checked);
				}

			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		dialog.safeShow();
	}

	public void renameFile(final String path) {

		final String buttonSave = ResourceUtils.getString(R.string.s_general_save);
		final String buttonCancel = ResourceUtils.getString(R.string.cancel);
		final File file = new File(path);
		long size = 0;
		// size stays 0 when the path is missing or names a directory, so the dialog then shows a
		// zero size.
		if (file.exists() && file.isFile()) {
			size = file.length();

		}
		final String name = file.getName();

		final SmartDialog dialog = new SmartDialog(mContext);
		// The dialog shows the current name and its formatted size; buttonSave is index 0, the
		// only one acted on.
		dialog.showByType(19, name,
		        new String[] { Formatter.formatFileSize(mContext, size) }, new String[] { buttonSave, buttonCancel });

		dialog.setConfirmOneEditListener(new SmartDialog.ConfirmOneEditDialogListener() {
			@Override
			public void onConfirm(int which, EditText textView, TypefacedTextView subLable, TextView warner, View divide) {
				// dismissSafely runs only after both checks pass, so a rejected name leaves the
				// dialog open.
				if (which == 0 && BaseDialog.isFileNameValid(mContext, textView, warner, divide)) {

					dialog.dismissSafely();

					// rename real file
					int lastSlash = path.lastIndexOf("/");
					// path must contain a '/': destFolder is everything before the last one, e.g.
					// /sdcard/Download/a.mp4 gives /sdcard/Download.
					String destFolder = path.substring(0, lastSlash);
					// The new name joins the edited text and subLable's text, both trimmed, so
					// whatever subLable shows is kept as the ending.
					String newName = textView.getText().toString().trim() + subLable.getText().toString().trim();
					// check if same name
					if (newName.equals(name)) {
						return;
					}

					// The name actually used is the one getUniqueFileName returns for destFolder,
					// so destPath can differ from what was typed.
					newName = FileNameGenerator.getUniqueFileName(newName, destFolder);
					String destPath = destFolder + "/" + newName;
					File dstFile = new File(destPath);
					File srcFile = new File(path);
					// Every store update and the reload happen only if renameTo succeeds;
					// otherwise the file and all records keep the old path and nothing is
					// reported.
					if (srcFile.renameTo(dstFile)) {// rename success
						String fileType = FileTypeUtil.mapFileTypeName(path);
						ContentResolver contentResolver = mContext.getContentResolver();
						ContentValues values = new ContentValues();
						// Only pic and video types get their media row rewritten, matched by its
						// _data column equal to the old path.
						if (fileType.equals("pic")) {// update system DB
							values.put("_data", destPath);
							contentResolver.update(AlbumContract.Images.CONTENT_URI, values, "_data=?",
							        new String[] { path });
						} else if (fileType.equals("video")) {
							values.put("_data", destPath);
							contentResolver.update(AlbumContract.Videos.CONTENT_URI, values, "_data=?",
							        new String[] { path });
						}
						// update local DB
						DownloadProvider.getInstance().updatePath(path, destPath);
						// update album DB
						ImageUtils.renameMediaPath(path, destPath);
						// reload the list, so the row shows the new name
						RxBus.getInstance().post(new Event(3));
					}
				}
			}
		});
		dialog.safeShow();
	}

	public void refreshEditState() {
		// adapter is dereferenced without a check, so setUp must have run; setEditEnabled itself
		// ignores the call until setTitle has bound editButton.
		if (!adapter.isEmpty()) {
			setEditEnabled(true);
		} else {
			setEditEnabled(false);
		}
	}

	private class StorageSettingClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			((Activity) v.getContext()).setContentView(R.layout.setting_storage_layout);
			// Observation stops because the list leaves the screen once the content is swapped.
			onPause();
		}
	}

	private void initSpaceInfo() {
		spaceInfoView = (RelativeLayout) findViewById(R.id.download_space_info_view);
		spaceInfoView.setOnClickListener(new StorageSettingClickListener());
		TextView changePathBtn = (TextView) findViewById(R.id.text_space_hint);
		changePathBtn.setText(mContext.getString(R.string.btn_change_download_path));
	}

	private void initDownloadService() {
		downloadService = DownloadService.getInstance();
	}

	private class DoneClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			exitSelectMode();
		}
	}

	private class SelectAllClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The button's current label decides the action, so it must hold one of the two
			// strings; each branch flips the label to the other one.
			String text = ((Button) v).getText().toString();
			if (text.equals(mContext.getResources().getString(R.string.s_general_select_all))) {
				adapter.selectAll();
				setSelectItemText(false);
				return;
			}
			if (text.equals(mContext.getResources().getString(R.string.s_general_select_none))) {
				adapter.deselectAll();
				setSelectItemText(true);
			}
		}
	}

	private class DeleteMenuListener implements SmartPopRootMenu.KRootMenuListener {
		@Override
		public void onRootMenuClick(int itemId) {
			// itemId is not consulted; any click deletes the adapter's selected items.
			adapter.deleteSelectedItems();
		}
	}

	private void initRootMenu() {
		// An exception while inflating leaves rootMenu null, and every root menu method below then
		// returns without effect.
		try {
			if (rootMenu == null) {
				FrameLayout rootFrame = (FrameLayout) ((Activity) getContext()).findViewById(R.id.bottom_frame);
				rootMenu = (SmartPopRootMenu) LayoutInflater.from(mContext).inflate(R.layout.kui_rootmenu_layout,
				        rootFrame).findViewById(R.id.rootmenu_bar);
			}
		} catch (Exception e) {
		}
	}

	private void initTitleBar() {
		FrameLayout topBar = (FrameLayout) ((Activity) getContext()).findViewById(R.id.top_frame);
		// Inflated with no parent, added to top_frame at title height, then kept GONE until
		// enterSelectMode slides it in.
		popupTitle = LayoutInflater.from(mContext).inflate(R.layout.k_popup_title, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		        mContext.getResources().getDimensionPixelSize(R.dimen.activity_title_height));
		topBar.addView(popupTitle, params);
		Button left = (Button) popupTitle.findViewById(R.id.left_button);
		left.setText(R.string.s_general_select_all);
		left.setOnClickListener(new SelectAllClickListener());
		TextView right = (TextView) popupTitle.findViewById(R.id.right_button);
		right.setText(R.string.s_general_done);
		right.setOnClickListener(new DoneClickListener());
		popupTitle.setVisibility(View.GONE);
	}

	private void showTitleBar() {
		if (popupTitle != null) {
			popupTitle.setVisibility(View.VISIBLE);
			// A fresh bar sits at translation 0, so it is first moved one title height up to slide
			// down from there; after hideTitleBar it is already at that height.
			if (popupTitle.getTranslationY() == 0) {
				popupTitle.setTranslationY(-mContext.getResources().getDimensionPixelSize(R.dimen.activity_title_height));
			}
			popupTitle.animate().translationY(0).setDuration(100).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					animating = true;
				}
			}).start();
		}
	}

	private void hideTitleBar() {
		if (popupTitle != null) {
			popupTitle.animate().translationY(-mContext.getResources().getDimensionPixelSize(R.dimen.activity_title_height))
			        .setDuration(100).setListener(new AnimatorListenerAdapter() {
				        @Override
				        public void onAnimationEnd(Animator animation) {
					        animating = false;
					        // The left label is set to select-none once the bar is out of view;
					        // enterSelectMode sets it back to select-all before showing it.
					        setSelectItemText(false);
				        }

				        @Override
				        public void onAnimationStart(Animator animation) {
					        animating = true;
				        }
			        }).start();

		}
	}

	private void setRootMenuDeleteVisible(boolean visible) {
		if (visible) {
			showRootMenuDelete();
		} else {
			hideRootMenuDelete();
		}
	}

	private void showRootMenuDelete() {
		if (rootMenu == null) {
			return;
		}
		rootMenu.setRootMenuButtonText(R.string.s_general_del);
		rootMenu.setKRootMenuListener(new DeleteMenuListener());
		// The delete button starts disabled; setRootMenuEnabled is the public way to enable it.
		rootMenu.setRootMenuButtonEnable(false);
		rootMenu.setVisibility(VISIBLE);
		rootMenu.showMenu();
	}

	private void hideRootMenuDelete() {
		if (rootMenu != null) {
			rootMenu.hideMenu();
		}
	}

	public void setRootMenuEnabled(boolean enabled) {
		if (rootMenu != null) {
			rootMenu.setRootMenuButtonEnable(enabled);
		}
	}

	public ExpandableListView getListView() {
		return listView;
	}

	public void enterSelectMode() {
		// Does nothing before setUp or while the bar is animating; the label is set before the
		// slide starts, and adapter select mode is on before the flag and the margin change.
		if (adapter == null) {
			return;
		}
		if (animating) {
			return;
		}
		setSelectItemText(true);
		showTitleBar();
		setRootMenuDeleteVisible(true);
		adapter.setSelectMode(true);
		DownloadManagerView.this.selectMode = true;
		updateSpaceLayout();
	}

	public void exitSelectMode() {
		// Unlike enterSelectMode this runs without an adapter, but updateSpaceLayout still needs
		// the spaceInfoView that setUp finds.
		if (animating) {
			return;
		}
		hideTitleBar();
		setRootMenuDeleteVisible(false);
		if (adapter != null) {
			adapter.setSelectMode(false);
		}
		DownloadManagerView.this.selectMode = false;
		updateSpaceLayout();
	}

	private void updateSpaceLayout() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		        mContext.getResources().getDimensionPixelSize(R.dimen.footview_height));
		// In select mode the space info view gets a top margin of footview_margin_top, making room
		// below the slid-in title bar; otherwise all margins are 0.
		if (selectMode) {
			params.setMargins(0, mContext.getResources().getDimensionPixelSize(R.dimen.footview_margin_top), 0, 0);
		} else {
			params.setMargins(0, 0, 0, 0);
		}

		spaceInfoView.setLayoutParams(params);
	}

	public void setSelectItemText(boolean select) {
		// Needs initTitleBar to have run, since popupTitle is null before that.
		View popupTitle = getPopupTitle();
		Button leftButtton = (Button) popupTitle.findViewById(R.id.left_button);
		if (select) {
			leftButtton.setText(R.string.s_general_select_all);
		} else {
			leftButtton.setText(R.string.s_general_select_none);
		}
	}

	public View getPopupTitle() {
		return popupTitle;
	}

	public void setEditEnabled(boolean enable) {
		if (editButton == null) {
			return;
		}
		if (enable) {
			editButton.setEnabled(true);
			editButton.setText(R.string.iconfont_ktitle_edit);
		} else {
			editButton.setEnabled(false);
			editButton.setText(R.string.iconfont_ktitle_edit);
		}
	}

	public class DownloadListOnChildClickListener implements ExpandableListView.OnChildClickListener {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// The click that follows a long press is consumed here and clears the flag.
			if (longPressed) {
				longPressed = false;
				return true;
			}
			// In select mode the row's checkbox is toggled directly; otherwise the adapter opens
			// the item.
			if (DownloadManagerView.this.selectMode) {
				CheckBox checkBox = (CheckBox) v.findViewById(R.id.check_box);
				checkBox.setChecked(!checkBox.isChecked());
			} else {
				adapter.openChildItem(v, groupPosition, childPosition, id);
			}
			return false;
		}
	}

	public class DownloadListOnGroupClickListener implements ExpandableListView.OnGroupClickListener {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			// Returning true replaces the default group handling, so expanding goes through
			// expandGroup with animation enabled.
			if (parent.isGroupExpanded(groupPosition)) {
				parent.collapseGroup(groupPosition);
			} else {
				parent.expandGroup(groupPosition, true);
			}
			return true;
		}
	}

	public class DownloadListOnLongChildClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
			// Only item rows react; longPressed is set even in select mode, so the next click is
			// swallowed there too.
			if (DownloadListItemView.class.isInstance(view)) {

				longPressed = true;
				if (!selectMode) {
					// Group and child positions are read from tags on the row stored under the
					// icon and title ids.
					int groupPosition = (Integer) view.getTag(R.id.download_icon);
					int childPosition = (Integer) view.getTag(R.id.download_title);
					showItemMenu(view.findViewById(R.id.download_title), groupPosition, childPosition);
				}
			}
			// Returning false leaves the long click unconsumed.
			return false;
		}
	}
}
