/*
 * Folder picker that browses directories from a storage root and lets the user confirm the folder
 * being shown. loadFolder is the single navigation step: it records currentPath, lists the
 * subfolders that folderFilter accepts into FolderAdapter, and rebuilds the breadcrumb bar.
 * Tapping a list row or a breadcrumb calls it again with that folder. OK passes currentPath to
 * StorageHelper.useHiddenDirectory and closes, showing a toast when that returns false, while
 * cancel just closes.
 */
package com.galvano.browser.privatealbum;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.privatealbum.utils.StorageHelper;
import com.galvano.browser.view.impl.KTitle;
import com.galvano.download_refactor.DownloadDirectory;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class LocationSelectionActivity extends Activity implements View.OnClickListener {

    private ListView folderListView;
    private Button okButton;
    private Button cancelButton;
    private FolderAdapter folderAdapter;
    private HorizontalScrollView titleScroll;
    private LinearLayout titleBarHolder;

    private String currentPath;
    /**
     * Exact folder names that folderFilter hides, in addition to its rule of hiding names that
     * start with a dot.
     */
    private final HashSet<String> hiddenNames = new HashSet<>(Arrays.asList(new String[]{".",
            "..", ".nomedia", "privatevideothumb", ".XPDownloader", "privatealbum", ".privatealbum"}));

    FileFilter folderFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            String name = file.getName();
            String parentName = "";
            if (file.getParentFile() != null) {
                parentName = file.getParentFile().getName();
            }
            // Accepts a directory unless its parent is named ..XPDownloader or .XPDownloader. A
            // directory named ..XPDownloader passes despite its leading dot; any other name needs
            // no leading dot and no match in hiddenNames. For example Movies passes, .thumbs
            // fails, and every folder directly inside .XPDownloader fails.
            return file.isDirectory() && !parentName.equals("..XPDownloader") && !parentName.equals(".XPDownloader") && (name.equals("..XPDownloader") ||  !name.startsWith(".") && !hiddenNames.contains(name));
        }
    };

    /**
     * Created on the main thread with the activity, so runnables posted by FolderAdapter run
     * there.
     */
    private Handler handler = new Handler();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.kui_activity_right_in, R.anim.kui_activity_left_out);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_location_selection);
        KTitle titleView = (KTitle)findViewById(R.id.k_title);
        titleView.setTitle(getResources().getString(R.string.save_in));
        folderListView = (ListView) findViewById(R.id.folder_list_view);
        titleScroll = (HorizontalScrollView) findViewById(R.id.folder_title_bar);
        titleBarHolder = (LinearLayout) findViewById(R.id.title_bar_holder);
        okButton = (Button) findViewById(R.id.ok_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        folderAdapter = new FolderAdapter(this);
        folderListView.setAdapter(folderAdapter);

        // When StorageHelper reports the current root as outside, browsing starts at the download
        // directory instead.
        if (StorageHelper.isOutsideRoot(StorageHelper.getCurrentRoot())) {
            loadFolder(DownloadDirectory.getDownloadDirectory(this, true));
        } else {
            loadFolder(StorageHelper.getCurrentRoot());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            // finish runs whether or not useHiddenDirectory returns true; the toast only reports
            // the false case.
            if (!StorageHelper.useHiddenDirectory(currentPath)) {
                Toast.makeText(this, "given folder cannot be written", Toast.LENGTH_LONG).show();
            }
            finish();
        } else if (v == cancelButton) {
            finish();
        }
        // Exit animation reverses the entry animation set in onCreate, matching onBackPressed.
        overridePendingTransition(R.anim.kui_activity_left_in, R.anim.kui_activity_right_out);
    }

    private void loadFolder(String path) {
        currentPath = path;
        File folder = new File(path);
        File[] files = folder.listFiles(folderFilter);
        List<File> list;
        if (files != null) {
            // Sorted by File's natural order, which compares path names.
            Arrays.sort(files);
            list = Arrays.asList(files);
        } else {
            // folder could not be listed
            list = new ArrayList<>();
        }
        folderAdapter.updateFiles(list);
        showBreadcrumb(folder);
    }

    /**
     * Walks from folder up through its parents, inserting each crumb at the front so the bar reads
     * root first. The walk stops at the download directory or at the filesystem root, and both are
     * labelled as root. With download directory /sdcard/Download and folder /sdcard/Download/a/b,
     * the crumbs read root, a, b.
     */
    private void showBreadcrumb(File folder) {
        File file = folder;
        List<View> list = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(this);
        String rootPath = DownloadDirectory.getDownloadDirectory(this, true);
        while (file != null) {
            View parent = inflater.inflate(R.layout.location_selection_title_item, null);
            TextView textView = (TextView) parent.findViewById(R.id.name_tv);
            boolean isRoot = file.getPath().equals(rootPath);
            if (file.getParentFile() == null || isRoot) {
                textView.setText(getResources().getText(R.string.root_folder));
            } else {
                textView.setText(file.getName());
            }
            // Each crumb keeps its File in the tag, so a tap reloads exactly that folder.
            parent.setTag(file);
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = (File) v.getTag();
                    loadFolder(file.getPath());
                }
            });
            list.add(0, parent);
            if (isRoot) {
                break;
            }
            file = file.getParentFile();
        }
        titleBarHolder.removeAllViews();
        for (View v : list) {
            titleBarHolder.addView(v);
        }
        // Scrolls to the right end after 100 ms so the deepest crumb is visible; the delay lets
        // the new crumbs be laid out before scrolling.
        titleScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                titleScroll.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.kui_activity_left_in, R.anim.kui_activity_right_out);
    }

    class FolderAdapter extends BaseAdapter {

        Context context;
        List<File> files;
        private final LayoutInflater inflater;

        FolderAdapter(Context ctx) {
            context = ctx;
            inflater = LayoutInflater.from(ctx);
            files = new ArrayList<>();
        }

        /**
         * Copies the entries into the adapter's own list, so the list passed in is not kept.
         */
        public void updateFiles(List<File> files) {
            this.files.clear();
            this.files.addAll(files);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final File file = files.get(position);
            FolderItemHolder holder;
            // A holder is created only with a new view; a recycled view already carries one in its
            // tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.location_selection_list_item, parent, false);
                holder = new FolderItemHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.nameTextView);
                holder.msgText = (TextView) convertView.findViewById(R.id.msgTextView);
                convertView.setTag(holder);
            }
            holder = (FolderItemHolder) convertView.getTag();
            holder.nameText.setText(file.getName());
            final TextView msgText = holder.msgText;
            // The subfolder count and the date are worked out in a runnable posted to the
            // main-thread handler, so they run after getView returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int childCount = 0;
                    if (file.isDirectory()) {
                        File[] temp = file.listFiles(folderFilter);
                        if (temp != null) {
                            childCount = temp.length;
                        }
                    }
                    // The format string receives the modification date as dd/MM/yyyy and the
                    // number of subfolders folderFilter accepts, which is 0 when the listing
                    // fails.
                    msgText.setText(String.format(context.getResources().getString(R.string.folder_msg_fmt), DateFormat.format("dd/MM/yyyy", file.lastModified()), childCount));
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadFolder(file.getPath());
                }
            });
            return convertView;
        }

        class FolderItemHolder {
            TextView nameText;
            TextView msgText;
        }
    }
}
