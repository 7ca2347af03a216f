/*
 * Feeds FileItem rows to a ListView and, while select mode is on, tracks the selected rows by
 * path. Each row shows the name, a date-or-time plus size line, an icon picked from the adapter's
 * single fileType, and a checkbox only in select mode. Toggling a checkbox updates selectedPaths
 * and tells the owning FilesListView to enable or disable its root menu and to switch its
 * select-all label. deleteSelected hands the selected paths to that view, while removeFiles and
 * renameItem patch the list afterwards and redraw it.
 */
package com.galvano.toolkit.filesmanager.sub;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.utils.FileTypeUtil;
import com.galvano.browser.view.IconFontTextView;
import com.galvano.toolkit.filesmanager.model.FileItem;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 用于列出文件列表的 ListView 的适配器
 */
public class FilesListAdapter extends BaseAdapter {

    private Context context;

    /**
     * The owning view; it receives menu-state, select-all-label and delete requests, and supplies
     * the Context.
     */
    private FilesListView listView;

    /**
     * Held by reference, so removeFiles and setItems change the same list instance that was passed
     * to the constructor.
     */
    private List<FileItem> items;

    private boolean selectMode = false;

    /**
     * Selection is stored by path rather than by position, so it stays correct when rows are
     * removed or recycled.
     */
    private List<String> selectedPaths = new ArrayList<String>();

    /**
     * The short date is used for files modified before today, and timeFormat for files modified
     * today.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * The values "apk", "audio", "zip" and "doc" each get their own icon in getView; any other
     * value gets the generic file icon.
     */
    private String fileType = "other";

    public FilesListAdapter(FilesListView listView, List<FileItem> items, String fileType) {
        this.listView = listView;
        this.context = listView.getContext();
        this.items = items;
        this.fileType = fileType;
    }

    public void removeFiles(String... paths) {
        // Outside select mode the call is ignored entirely, even when paths are given.
        if (!selectMode) {
            return;
        }

        // The view leaves select mode before the paths are even checked, so an empty call still
        // ends the selection.
        listView.exitSelectMode();

        if (paths == null || paths.length == 0) {
            return;
        }

        List<String> list = Arrays.asList(paths);
        // The loop walks a copy because removing from items while iterating over it would throw
        // ConcurrentModificationException.
        List<FileItem> temp = new ArrayList<>(items);

        for (FileItem item : temp) {
            if (item == null || !list.contains(item.path)) {
                continue;
            }

            items.remove(item);
        }

        notifyDataSetChanged();
    }


    /**
     * 处理文件重命名事件
     *
     * @param oldPath 重命名的文件的原路径
     * @param newPath 重命名的文件的新路径
     */
    public void renameItem(String oldPath, String newPath) {
        // Only the first item whose path equals oldPath is renamed; the name is taken from the
        // last segment of the new path.
        for (FileItem item : items) {
            if (item != null && item.path.equals(oldPath)) {
                item.path = newPath;
                String newName = new File(newPath).getName();

                // Falls back to the text after the last separator when the file has no name.
                if (TextUtils.isEmpty(newName) && newPath.lastIndexOf(File.separator) > -1) {
                    newName = newPath.substring(newPath.lastIndexOf(File.separator) + 1, newPath.length());
                }

                item.name = newName;
                break;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * 删除选择的所有文件
     */
    public void deleteSelected() {
        String[] array = new String[selectedPaths.size()];

        for (int i = 0; i < selectedPaths.size(); i++) {
            array[i] = selectedPaths.get(i);
        }

        // Nothing is sent to the view when no path is selected.
        if (array.length > 0) {
            listView.deleteFiles(array);
        }
    }

    /**
     * 选择所有文件
     */
    public void selectAll() {
        // Does nothing outside select mode. Otherwise it adds only the paths not yet present, so
        // calling it twice leaves no duplicates.
        if (!selectMode || selectedPaths == null) {
            return;
        }

        for (FileItem item : items) {
            if (!selectedPaths.contains(item.path)) {
                selectedPaths.add(item.path);
            }
        }

        // Once every item is selected, the root menu is enabled.
        listView.setRootMenuEnabled(true);
        notifyDataSetChanged();
    }

    /**
     * 不选择所有文件
     */
    public void deselectAll() {
        if (!selectMode || selectedPaths == null) {
            return;
        }

        // Only paths belonging to the current items are removed from the selection.
        for (FileItem item : items) {
            if (selectedPaths.contains(item.path)) {
                selectedPaths.remove(item.path);
            }
        }

        listView.setRootMenuEnabled(false);
        notifyDataSetChanged();
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;

        // Leaving select mode clears the selection, so entering it again always starts with
        // nothing checked.
        if (!this.selectMode) {
            selectedPaths.clear();
        }

        notifyDataSetChanged();
    }

    public void setItems(List<FileItem> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        } else {
            // An existing list is emptied and refilled rather than replaced, which keeps the same
            // list instance.
            this.items.clear();
        }

        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int givenPosition) {
        return items == null ? null : items.get(givenPosition);
    }

    @Override
    public long getItemId(int givenPosition) {
        // Row ids are plain positions, so an id does not follow its file when the list changes.
        return givenPosition;
    }

    @Override
    public View getView(int givenPosition, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Inflates and binds the child views only for new rows; a recycled row reuses its
        // ViewHolder from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.files_list_item, parent, false);

            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
            viewHolder.fileName = (TextView) convertView.findViewById(R.id.file_name);
            viewHolder.timeSize = (TextView) convertView.findViewById(R.id.file_time_size);
            viewHolder.icon = (FrameLayout) convertView.findViewById(R.id.file_img);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Detaches the old listener first, because the setChecked call below would otherwise fire
        // a listener left over from another row.
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        final FileItem item = items.get(givenPosition);

        if (item != null) {
            viewHolder.fileName.setText(item.name);
            viewHolder.timeSize.setText(String.format(Locale.getDefault(), "%s - %s", formatDate(new Date(item.lastModified)), formatSize(item.size)));

            ImageView fileImage = (ImageView) viewHolder.icon.findViewById(R.id.image_img);
            IconFontTextView fileIcon = (IconFontTextView) viewHolder.icon.findViewById(R.id.image_icon);

            // Only apk rows show the ImageView for the package icon; every other type shows the
            // icon-font text.
            if (fileType.equals("apk")) {
                fileImage.setVisibility(View.VISIBLE);
                fileIcon.setVisibility(View.GONE);
            } else {
                fileImage.setVisibility(View.GONE);
                fileIcon.setVisibility(View.VISIBLE);
            }

            switch (fileType) {
                case "apk":
                    Drawable drawable = FileTypeUtil.getApkIcon(context, item.path);

                    // When no icon can be read from the apk, the row falls back to the icon-font
                    // view with the apk glyph.
                    if (drawable != null) {
                        fileImage.setImageDrawable(drawable);
                    } else {
                        fileImage.setVisibility(View.GONE);
                        fileIcon.setVisibility(View.VISIBLE);
                        fileIcon.setText(R.string.iconfont_download_apk_icon);
                    }

                    break;
                case "audio":
                    fileIcon.setText(R.string.iconfont_download_audio_icon);
                    break;
                case "zip":
                    fileIcon.setText(R.string.iconfont_download_zip_icon);
                    break;
                case "doc":
                    fileIcon.setText(R.string.iconfont_download_doc_icon);
                    break;
                default:
                    fileIcon.setText(R.string.iconfont_download_file_icon);
                    break;
            }

            if (selectMode) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                // The checked state comes from selectedPaths, so a recycled row shows the
                // selection of its current item.
                viewHolder.checkBox.setChecked(selectedPaths.contains(item.path));

                viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checks select mode again when the event fires, in case the mode was
                        // switched off after the row was bound.
                        if (!selectMode) {
                            return;
                        }
                        toggleSelection(item.path);
                    }
                });
            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.checkBox.setOnCheckedChangeListener(null);
            }
        }

        return convertView;
    }

    private void toggleSelection(String path) {

        // Updates the menu state before toggling so the change can be judged against the old
        // count: the first path added enables the root menu, and removing the only selected path
        // disables it.
        if (!selectMode || selectedPaths == null) {
            return;
        }

        if (selectedPaths.size() == 0 && !selectedPaths.contains(path)) {
            listView.setRootMenuEnabled(true);
        } else if (selectedPaths.size() == 1 && selectedPaths.contains(path)) {
            listView.setRootMenuEnabled(false);
        }

        if (selectedPaths.contains(path)) {
            // Removes just the first equal entry and then stops.
            for (Iterator<String> p = selectedPaths.iterator(); p.hasNext(); ) {
                String pp = p.next();

                if (TextUtils.equals(pp, path)) {
                    p.remove();
                    break;
                }
            }
        } else {
            selectedPaths.add(path);
        }

        // Once the selection covers every item, the select-all label switches state; for example,
        // with 3 items and 2 selected, selecting the third gives 3 == 3, so false is passed.
        if (items.size() == selectedPaths.size()) {
            listView.setSelectItemText(false);
        } else {
            listView.setSelectItemText(true);
        }
    }

    private String formatSize(long size) {
        // Negative sizes are shown as the unknown-size string instead of a formatted number.
        return size >= 0 ? Formatter.formatFileSize(context, size) : context.getResources().getString(R.string.s_download_text_unknown);
    }

    private String formatDate(Date date) {
        // Compares the time against midnight of today, so anything older shows a short date and
        // anything from today shows a short time.
        return date.before(getTodayStart()) ? dateFormat.format(date) : timeFormat.format(date);
    }

    /**
     * Midnight today in the default time zone, read from a fresh Calendar on each call.
     */
    private Date getTodayStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    class ViewHolder {
        FrameLayout icon;
        TextView fileName;
        TextView timeSize;
        CheckBox checkBox;
    }
}
