/*
 * Shows the files of one category in a list backed by a FilesListPresenter it creates in setUp,
 * and lets the user open, share, rename or delete them. The host must call setTitle(activity)
 * before setUp: setTitle stores the activity, reads the category from the intent and wires the
 * title's edit button, and setUp, refreshEditButton and onDestroy rely on all three. User actions
 * go to the presenter, which calls back through the View methods such as showFiles, onItemsDeleted
 * and onItemRenamed, while bus events make it reload. Select mode adds a sliding title bar and a
 * bottom delete menu, and usage statistics are reported through DownloadingFmStat.
 */
package com.galvano.toolkit.filesmanager.sub;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.downloadstat.DownloadingFmStat;
import com.galvano.browser.model.impl.FileNameGenerator;
import com.galvano.browser.privatealbum.utils.ImageUtils;
import com.galvano.browser.screen.DownloadOpenHelper;
import com.galvano.browser.ui.TypefacedTextView;
import com.galvano.browser.ui.smart.widget.SmartDialog;
import com.galvano.browser.ui.smart.widget.SmartPopRootMenu;
import com.galvano.browser.ui.smart.widget.SmartPopupWindow;
import com.galvano.browser.utils.DensityUtil;
import com.galvano.browser.utils.ResourceUtils;
import com.galvano.browser.view.IconFontTextView;
import com.galvano.browser.view.impl.KTitle;
import com.galvano.download_refactor.db.DownloadProvider;
import com.galvano.download_refactor.notification.BaseDialog;
import com.galvano.toolkit.ToolkitContentView;
import com.galvano.toolkit.filesmanager.model.FileItem;
import com.galvano.toolkit.filesmanager.rxbus.event.Event;
import com.galvano.toolkit.filesmanager.widget.EmptyLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class FilesListView extends ToolkitContentView implements FilesListContract.View {

    /**
     * True while checkboxes are shown. Rows then toggle their checkbox instead of opening the
     * file, and long presses show no popup.
     */
    private boolean selectMode;
    /**
     * Set by a long press and cleared by the next click or by dismissing the item popup.
     */
    private boolean skipNextClick;
    private EmptyLayout emptyLayout;
    private ListView listFiles;

    private FilesListAdapter adapter;
    private Activity activity;
    /**
     * Category key read from the intent in readCategory. It becomes null if the extras lack the
     * key, which the title and icon chains treat like "other".
     */
    private String category = "other";
    private SmartPopRootMenu rootMenu;
    private View popupTitle;
    private IconFontTextView rightAction;
    /**
     * resumed gates super.onRestart; statReported makes showFiles send the opening stat only once
     * until onDestroy resets it.
     */
    private boolean resumed = false;
    private boolean statReported = false;

    /**
     * Copy of the last shown items. List positions index into it for click, long-press and popup
     * actions.
     */
    private List<FileItem> files;

    /**
     * True while the select-mode title bar is sliding. Entering and leaving select mode are
     * ignored meanwhile.
     */
    private boolean animating;
    private FilesListContract.Presenter presenter;

    public FilesListView(Context context) {
        this(context, null);
    }

    public FilesListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilesListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void readCategory() {
        Bundle args = activity.getIntent().getExtras();
        if (args != null) {
            category = args.getString("file_category_index");
        }
    }

    @Override
    public void setTitle(Activity activity) {
        this.activity = activity;
        readCategory();
        updateTitle();
        rightAction = (IconFontTextView) activity.findViewById(R.id.action_right);
        rightAction.setVisibility(View.VISIBLE);
        rightAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enterSelectMode();
                reportAction(DownloadingFmStat.mapFileTypeName(category), (byte) 2);
            }
        });
        KTitle kTitle = (KTitle) activity.findViewById(R.id.k_title);
        kTitle.setOnClickBack(new KTitle.OnClickBackListener() {
            @Override
            public void onClickBack() {
                reportAction(DownloadingFmStat.mapFileTypeName(category), (byte) 11);
            }
        });
    }

    private void updateTitle() {
        // Each known key picks its label, and anything else, null included, keeps the others
        // label; TextUtils.equals accepts null.
        int title = R.string.s_label_others;
        if (TextUtils.equals(category, "apk")) {
            title = R.string.s_label_apk;
        } else if (TextUtils.equals(category, "zip")) {
            title = R.string.s_label_rar;
        } else if (TextUtils.equals(category, "doc")) {
            title = R.string.s_label_documents;
        } else if (TextUtils.equals(category, "audio")) {
            title = R.string.s_label_music;
        } else if (TextUtils.equals(category, "other")) {
        }
        activity.setTitle(title);
    }

    private void updateEmptyIcon() {
        // Same key mapping as updateTitle, choosing the icon the empty layout shows when there are
        // no files.
        int iconId = R.string.iconfont_download_file_icon;
        if (TextUtils.equals(category, "apk")) {
            iconId = R.string.iconfont_download_apk_icon;
        } else if (TextUtils.equals(category, "zip")) {
            iconId = R.string.iconfont_download_zip_icon;
        } else if (TextUtils.equals(category, "doc")) {
            iconId = R.string.iconfont_download_doc_icon;
        } else if (TextUtils.equals(category, "audio")) {
            iconId = R.string.iconfont_download_audio_icon;
        } else if (TextUtils.equals(category, "other")) {
        }
        if (emptyLayout != null) {
            emptyLayout.setNoFilesResId(iconId);
        }
    }

    @Override
    public void setUp() {
        // Only the first call builds the presenter, list and popup title; later calls just refresh
        // the edit button and request code.
        if (adapter == null) {
            // This local shadows the field. attachView calls back setPresenter, which fills
            // this.presenter used below.
            FilesListPresenter presenter = new FilesListPresenter(category);
            presenter.attachView(this);
            emptyLayout = (EmptyLayout) findViewById(R.id.empty_layout);
            updateEmptyIcon();
            rootMenu = (SmartPopRootMenu) findViewById(R.id.rootmenu_bar);
            rootMenu.setRootLayoutBackground(R.drawable.bottom_menu_active_bg);
            listFiles = (ListView) findViewById(R.id.list_files);
            files = new ArrayList<>();
            adapter = new FilesListAdapter(this, files, category);
            listFiles.setAdapter(adapter);
            listFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A long press was just handled; swallow the click that follows it
                    if (skipNextClick) {
                        skipNextClick = false;
                        return;
                    }
                    if (files == null || files.size() == 0) {
                        return;
                    }
                    // In normal mode a file with a path is opened through DownloadOpenHelper with
                    // argument 1, and action 12 is reported either way. In select mode the row's
                    // checkbox is flipped instead.
                    if (!selectMode) {
                        FileItem item = files.get(position);
                        if (!TextUtils.isEmpty(item.path)) {
                            DownloadOpenHelper.openFileAtPath(item.path, 1);
                        }
                        reportAction(DownloadingFmStat.mapFileTypeName(category), (byte) 12);
                    } else {
                        CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                }
            });
            listFiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returning false leaves the press unconsumed, so ListView still fires a click
                    // on release; the flag set here lets the click listener drop it.
                    skipNextClick = true;
                    showItemPopup(view, position);
                    return false;
                }
            });
            addPopupTitle();
            // The loading status stays until the first result replaces it with the list or the
            // empty state.
            showLoadingState();
            // The presenter's reload() runs loadCategory, which starts the first load of this
            // category.
            this.presenter.reload();
            // Bus events of type Event go to handleEvent, which may reload the list.
            this.presenter.subscribeEvent(Event.class, new Action1<Event>() {
                @Override
                public void call(Event event) {
                    handleEvent(event);
                }
            });
        }
        refreshEditButton();
        // The same code is checked in onActivityResult.
        setRequestCode(36);
    }

    private void handleEvent(Event event) {
        // Types 1, 2 and 4 all reload the category, type 2 being the one the presenter posts after
        // a delete. Any other type is ignored, as is any event before the presenter is set.
        switch (event.type) {
            case 1:
            case 2:
                if (presenter != null) {
                    presenter.reload();
                }
                break;
            case 4:
                if (presenter != null) {
                    presenter.reload();
                }
                break;
        }
    }

    @Override
    public void onRestart() {
        // super.onRestart runs only once onResume has run since the last onDestroy. After the
        // opening stat has been sent, each restart sends it again with the current file count.
        if (resumed) {
            super.onRestart();
        }
        if (statReported) {
            DownloadingFmStat.reportFmActionWithCount(DownloadingFmStat
                            .mapFileTypeName(category),
                    (byte) 1,
                    (byte) 5,
                    files != null ? files.size() : 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onDestroy() {
        statReported = false;
        resumed = false;
        // Requires setTitle to have run, since rightAction is only assigned there.
        rightAction.setOnClickListener(null);
        if (presenter != null) {
            // Order matters: bus subscriptions go first, then the presenter's own ones, and
            // detachView() last clears its view so the delete and rename callbacks stop reaching this
            // view.
            presenter.unregisterAll();
            presenter.destroy();
            presenter.detachView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the screen opened with request code 36 comes back cancelled, the host activity's
        // result is set to 4097 before the base handling.
        if (resultCode == Activity.RESULT_CANCELED
                && requestCode == 36) {
            ((Activity) getContext()).setResult(4097);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        // In select mode Back only leaves it and is consumed.
        if (selectMode) {
            exitSelectMode();
            return true;
        }
        return super.onBackPressed();
    }

    private void addPopupTitle() {

        // Built once: the select-mode bar is inflated into the activity's top frame at title
        // height and starts hidden until showPopupTitle reveals it.
        if (popupTitle == null) {
            FrameLayout topFrame = (FrameLayout) ((Activity) getContext()).findViewById(R.id.top_frame);
            popupTitle = LayoutInflater.from(activity).inflate(R.layout.k_popup_title, null);
            LinearLayout.LayoutParams popupParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    activity.getResources().getDimensionPixelSize(R.dimen.activity_title_height));
            topFrame.addView(popupTitle, popupParams);

            Button mLeftButton = (Button) popupTitle.findViewById(R.id.left_button);
            mLeftButton.setText(R.string.s_general_select_all);
            mLeftButton.setOnClickListener(new SelectAllClickListener());

            TextView mRightButton = (TextView) popupTitle.findViewById(R.id.right_button);
            mRightButton.setText(R.string.s_general_done);
            mRightButton.setOnClickListener(new CancelSelectionClickListener());

            popupTitle.setVisibility(View.GONE);
        }

    }
    private class CancelSelectionClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            exitSelectMode();
        }
    }

    private class SelectAllClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // The button's current text decides the action, so it alternates. With "select all"
            // showing it selects everything and switches to "select none", and the reverse.
            Button button = (Button) v;
            String buttonText = button.getText().toString();
            if (buttonText.equals(activity.getResources().getString(
                    R.string.s_general_select_all))) {
                adapter.selectAll();
                setSelectItemText(false);
            } else if (buttonText.equals(activity.getResources().getString(
                    R.string.s_general_select_none))) {
                adapter.deselectAll();
                setSelectItemText(true);
            }
        }

    }
    /**
     * Every action reported here uses 5 as third argument and a count of 0.
     */
    private void reportAction(byte type, byte action) {
        DownloadingFmStat.reportFmActionWithCount(type, action, (byte) 5, 0);
    }

    private void showItemPopup(View anchor, final int position) {
        // No popup in select mode; the flag set by the long press is then cleared by the next
        // click.
        if (selectMode) {
            return;
        }
        final byte fileType = DownloadingFmStat.mapFileTypeName(category);
        reportAction(fileType, (byte) 4);
        final Integer[] option;

        option = new Integer[]{
                R.string.menu_text_delete,
                R.string.share,
                R.string.menu_text_rename
        };
        final SmartPopupWindow popup = new SmartPopupWindow(getContext());
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // If the popup closes without a click following, clearing the flag keeps the next
                // real tap from being swallowed.
                skipNextClick = false;
            }
        });
        popup.setItems(option, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                popup.dismiss();
                // The option is identified by the string resource id in the row's tag, not by
                // index. The file comes from the long-pressed row's position.
                int menu = (Integer) view.getTag(R.id.tag_id);
                FileItem fileItem = files.get(position);
                if (fileItem == null || TextUtils.isEmpty(fileItem.path)) {
                    return;
                }
                switch (menu) {
                    case R.string.menu_text_delete:
                        deleteFiles(fileItem.path);
                        reportAction(fileType, (byte) 5);
                        break;
                    case R.string.share:
                        DownloadOpenHelper.openFileAtPath(fileItem.path, 2);
                        reportAction(fileType, (byte) 8);
                        break;
                    case R.string.menu_text_rename:
                        showRenameDialog(fileItem);
                        DownloadingFmStat.reportFmActionWithCount(DownloadingFmStat.mapFileTypeName(category),
                                (byte) 6,
                                (byte) 5,
                                0);
                        break;
                }
            }
        });
        // Open the popup upwards when there is not enough room below the anchor
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int offsetY;
        // Space below is the screen height minus the anchor's top; the menu needs half the anchor
        // plus 50dp per option. Example: with 3 options and dpToPx(150) giving 450, an anchor
        // 120px tall at y 1700 on a 1920px screen leaves 220 <= 60 + 450, so offsetY is -510 and
        // the popup opens above. Otherwise it starts at the anchor's vertical middle.
        if (DensityUtil.getScreenHeight() - location[1] <= anchor.getMeasuredHeight() / 2 + DensityUtil.dpToPx(option.length * 50)) {
            offsetY = -(anchor.getMeasuredHeight() / 2 + DensityUtil.dpToPx(option.length * 50));
        } else {
            offsetY = -anchor.getMeasuredHeight() / 2;
        }
        // The x offset puts the popup's left edge 217dp left of the anchor's right edge.
        popup.showAsDropDown(anchor, -DensityUtil.dpToPx(217.0F) + anchor.getMeasuredWidth(), offsetY);
    }

    private void showRenameDialog(FileItem item) {
        final String path = item.path;
        final String[] mButtonItems = {ResourceUtils.getString(R.string.s_general_save), ResourceUtils.getString(R.string.cancel)};

        // Size stays 0 for a missing path or a directory, and is shown formatted in the dialog.
        long fileSize = 0;
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            fileSize = file.length();
        }
        String fileName = file.getName();
        // Falls back to the text after the last separator when the file yields an empty name.
        if (TextUtils.isEmpty(fileName) && path.lastIndexOf(File.separator) > -1) {
            fileName = path.substring(path.lastIndexOf(File.separator) + 1, path.length());
        }
        final SmartDialog dialog = new SmartDialog(activity);
        // Shown by type 19 with the current name, the formatted size and the Save and Cancel
        // labels.
        dialog.showByType(19, fileName, new String[]{Formatter.formatFileSize(activity, fileSize)}, mButtonItems);
        final String originalName = fileName;
        dialog.setConfirmOneEditListener(new SmartDialog.ConfirmOneEditDialogListener() {
            @Override
            public void onConfirm(int index, EditText edit, TypefacedTextView suffixFileNameTV, TextView checkBoxText, View negativeButton) {
                // Index 0 is Save. The name check receives the edit field and the views it can use
                // for feedback; if it fails, the dialog is not dismissed here.
                if (index == 0 && BaseDialog.isFileNameValid(mContext, edit, checkBoxText, negativeButton)) {
                    dialog.dismissSafely();
                    String fileName = path;
                    // The directory is everything before the last "/", so the new path stays in
                    // the same folder. Example: for /sdcard/Download/a.apk with "b" typed and
                    // suffix ".apk", newName is "b.apk" and dir is /sdcard/Download.
                    int idx = fileName.lastIndexOf("/");
                    String dir = fileName.substring(0, idx);
                    String newName = edit.getText().toString().trim() + suffixFileNameTV.getText().toString().trim();
                    // An unchanged name renames nothing; otherwise the name is made unique within
                    // dir before being joined to it.
                    if (newName.equals(originalName)) {
                        return;
                    }
                    newName = dir + "/" + FileNameGenerator.getUniqueFileName(newName, dir);

                    renameFile(path, newName);
                }
            }
        });
        dialog.safeShow();
    }

    /**
     * Enter select mode
     */
    public void enterSelectMode() {
        // Ignored before setUp creates the adapter or while the title bar is animating. The bar
        // shows "select all" and the delete menu starts disabled.
        if (adapter == null) {
            return;
        }
        if (!animating) {
            selectMode = true;
            setSelectItemText(true);
            showPopupTitle();
            setRootMenuDeleteVisible(true);
            if (adapter != null) {
                adapter.setSelectMode(true);
            }
        }
    }

    /**
     * Exit select mode
     */
    public void exitSelectMode() {
        if (!animating) {
            selectMode = false;
            hidePopupTitle();
            setRootMenuDeleteVisible(false);
            if (adapter != null) {
                adapter.setSelectMode(false);
            }
        }
    }

    /**
     * Re-show edit button
     */
    public void refreshEditButton() {
        // Needs the adapter from setUp and rightAction from setTitle. The button stays visible
        // with the same icon; only its enabled state follows whether the adapter has items.
        if (!adapter.isEmpty()) {
            setEditButtonEnabled(true);
        } else {
            setEditButtonEnabled(false);
        }
    }

    public void setEditButtonEnabled(boolean editable) {
        rightAction.setVisibility(View.VISIBLE);
        if (editable) {
            rightAction.setEnabled(true);
            rightAction.setText(R.string.iconfont_ktitle_edit);
        } else {
            rightAction.setEnabled(false);
            rightAction.setText(R.string.iconfont_ktitle_edit);
        }
    }

    private void setRootMenuDeleteVisible(boolean visible) {
        if (visible) {
            showRootMenu();
        } else {
            hideRootMenu();
        }
    }

    private void showRootMenu() {
        if (rootMenu == null) {
            return;
        }
        rootMenu.setVisibility(View.VISIBLE);
        rootMenu.setRootMenuButtonText(R.string.s_general_del);
        rootMenu.setKRootMenuListener(new DeleteMenuListener());
        // The delete button starts disabled, and only setRootMenuEnabled(true) activates it.
        rootMenu.setRootMenuButtonEnable(false);
        rootMenu.showMenu();
    }

    private void hideRootMenu() {
        if (rootMenu != null) {
            rootMenu.hideMenu();
        }
    }

    // Show title with animation
    private void showPopupTitle() {
        if (popupTitle != null) {
            popupTitle.setVisibility(View.VISIBLE);
            // A zero offset means the bar sits in place, as on first use, so it is first moved up
            // by one title height and the 200 ms animation slides it down into view. After
            // hidePopupTitle it is already up there.
            if(popupTitle.getTranslationY() == 0) {
                popupTitle.setTranslationY(-mContext.getResources().getDimensionPixelSize(R.dimen.activity_title_height));
            }
            popupTitle.animate().translationY(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                }
            }).start();
        }
    }

    // Hide title with animation
    private void hidePopupTitle() {
        if (popupTitle != null) {
            // The bar is slid up by one title height but left VISIBLE. When the animation ends,
            // animating clears and the left button is set to "select none".
            popupTitle.animate()
                    .translationY(-mContext.getResources().getDimensionPixelSize(R.dimen.activity_title_height))
                    .setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animating = false;
                    setSelectItemText(false);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    animating = true;
                }
            }).start();
        }
    }


    private class DeleteMenuListener implements SmartPopRootMenu.KRootMenuListener {

        @Override
        public void onRootMenuClick(int index) {
            // Every index deletes the adapter's selected rows and reports action 3.
            adapter.deleteSelected();
            reportAction(DownloadingFmStat.mapFileTypeName(category), (byte) 3);
        }
    }

    /**
     * true shows the "select all" label and false shows "select none"; this needs the popup title
     * built in setUp.
     */
    public void setSelectItemText(boolean text) {
        Button mSelectItems = (Button) popupTitle
                .findViewById(R.id.left_button);

        if (text) {
            mSelectItems.setText(R.string.s_general_select_all);
        } else {
            mSelectItems.setText(R.string.s_general_select_none);
        }
    }


    public void setRootMenuEnabled(boolean enabled) {
        // Enables and activates the delete button; does nothing before setUp finds the menu.
        if (rootMenu != null) {
            rootMenu.setRootMenuButtonEnable(enabled);
            rootMenu.setRootLayoutActivated(enabled);
        }
    }


    @Override
    public void setPresenter(FilesListContract.Presenter presenter) {
        // Called from FilesListPresenter.attachView. deleteFiles, renameFile and handleEvent do
        // nothing until it has run.
        this.presenter = presenter;
    }

    @Override
    public void showFiles(List<FileItem> files) {
        // The list is refilled in place, so the object the adapter was built with stays the same;
        // the adapter itself receives the presenter's list.
        if (this.files == null) {
            this.files = new ArrayList<>();
        } else {
            this.files.clear();
        }
        this.files.addAll(files);
        if (adapter != null) {
            adapter.setItems(files);
        }
        refreshEditButton();

        // The opening stat, action 1 with the item count, goes out for the first result only;
        // onRestart repeats it later.
        if (!statReported) {
            statReported = true;
            DownloadingFmStat.reportFmActionWithCount(DownloadingFmStat
                            .mapFileTypeName(category), (byte) 1,
                    (byte) 5,
                    this.files != null ? this.files.size() : 0);
        }
    }

    @Override
    public void onItemsDeleted(String... path) {
        // Rows are removed locally right away; the bus event that follows the delete also reloads
        // the list.
        if (adapter != null) {
            adapter.removeFiles(path);
            refreshEditButton();
        }
    }

    @Override
    public void onItemRenamed(String oldName, String newName) {
        if (adapter != null) {
            adapter.renameItem(oldName, newName);
        }
        // The download records and media paths are updated even when no adapter exists.
        DownloadProvider.getInstance().updatePath(oldName, newName);
        ImageUtils.renameMediaPath(oldName, newName);
    }

    public void showLoadingState() {
        // Loading passes status 1002 to EmptyLayout, and an empty result passes 1003.
        if (emptyLayout != null) {
            emptyLayout.setEmptyStatus(1002);
        }
    }

    @Override
    public void hideEmptyState() {
        if (emptyLayout != null) {
            emptyLayout.hide();
        }
    }

    @Override
    public void showEmptyState() {
        if (emptyLayout != null) {
            emptyLayout.setEmptyStatus(1003);
        }
    }

    public void deleteFiles(String... paths) {
        // Calls made before the presenter is set are dropped.
        if (presenter != null) {
            presenter.deleteItems(paths);
        }
    }

    public void renameFile(String oldPath, String newPath) {
        if (presenter != null) {
            presenter.renameItem(oldPath, newPath);
        }
    }
}
