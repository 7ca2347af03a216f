/*
 * Lets the user pick media items from one folder and set their folder id to 0 in the album's
 * content provider. onCreate reads the folder name from the intent, copies that folder's items
 * from AlbumDataManager into mediaItems, and shows them in a grid of thumbnails with checkboxes.
 * Tapping a thumbnail opens a full-screen AlbumViewPager over the grid, and its header checkbox
 * edits the same selection. selectedItems is the one selection that the grid checkboxes, the
 * header checkbox and the select-all button all write to, and each of them relabels the import and
 * select-all buttons after a change.
 */
package com.galvano.browser.privatealbum;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.widget.Toast;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.privatealbum.provider.AlbumContract;
import com.galvano.browser.privatealbum.utils.ActivityStack;
import com.galvano.browser.privatealbum.utils.AlbumDataManager;
import com.galvano.browser.privatealbum.utils.ImageUtils;
import com.galvano.browser.privatealbum.utils.ThumbnailInfo;
import com.galvano.browser.privatealbum.widget.AlbumViewPager;
import com.galvano.browser.privatealbum.widget.MatrixImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with ActivityStack in onCreate and is removed from it in onDestroy.
 */
public class ImageSelectionActivity extends Activity {
    /** The result AlbumActivity reloads on. */
    private static final int RESULT_CODE_MOVE = 1;

    private GridView gridView;
    private View titleBar;
    private TextView titleText;
    private AlbumViewPager viewPager;
    /**
     * Its visibility is the mode flag: VISIBLE means the pager is open, which onBackPressed checks
     * to decide whether back closes the viewer or the activity.
     */
    private View viewPagerContainer;
    private View backButton,headerBack;
    private TextView importButton;
    private TextView selectAllButton;
    private ImageView loadShine;
    private ProgressBar loadProgress;
    /**
     * Taken from the intent extra; used both as the title text and as the key for the
     * AlbumDataManager lookup.
     */
    private String selectedFolderName;

    /**
     * Every item of the folder, in the order AlbumDataManager returns them; the grid and pager
     * adapters are both built on this same list, so a grid position and a page position index the
     * same item.
     */
    private List<ThumbnailInfo> mediaItems;
    /**
     * Appended to on every completed load and never trimmed, so a bitmap loaded twice appears
     * twice; the isRecycled check in releaseBitmaps covers that.
     */
    private List<WeakReference<Bitmap>> bitmapRefs;
    /**
     * Kept free of duplicates by a contains check before each add; contains and remove rely on
     * ThumbnailInfo's equals.
     */
    private List<ThumbnailInfo> selectedItems;

    /**
     * Overlay shown above the pager, holding a 1-based position counter and a checkbox whose tag
     * is the current page's item.
     */
    private View headerBar;
    private TextView headerCount;
    private CheckBox headerCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image_selection);
        gridView = (GridView) findViewById(R.id.album_selection_gridview);
        // transparent selector hides the default item highlight
        gridView.setSelector(new ColorDrawable(0));
        titleText = (TextView) findViewById(R.id.album_selection_title);
        titleBar = findViewById(R.id.album_selection_title_bar);
        viewPager = (AlbumViewPager) findViewById(R.id.album_selection_viewpager);
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setOnSingleTapListener(singleTapListener);
        viewPagerContainer = findViewById(R.id.album_selection_viewpager_container);
        backButton = findViewById(R.id.album_selection_back);
        backButton.setOnClickListener(clickListener);
        importButton = (TextView) findViewById(R.id.album_selection_import);
        importButton.setOnClickListener(clickListener);
        selectAllButton = (TextView) findViewById(R.id.album_selection_select_all);
        selectAllButton.setOnClickListener(clickListener);
        loadShine = (ImageView) findViewById(R.id.album_load_shine);
        loadProgress = (ProgressBar) findViewById(R.id.album_load_progress);

        initHeaderBar();

        selectedFolderName = getIntent().getStringExtra("extra_selected_folder_name");
        titleText.setText(selectedFolderName);

        mediaItems = new ArrayList<>();
        selectedItems = new ArrayList<>();
        bitmapRefs = new ArrayList<>();

        // The worker thread only posts back to the UI thread, so the folder lookup and the adapter
        // creation both run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImageSelectionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The items are added to this activity's own list, so the adapters share
                        // mediaItems rather than the manager's list.
                        mediaItems.addAll(AlbumDataManager.getInstance().getItemsForFolder(selectedFolderName));


                        GridViewAdapter adapter = new GridViewAdapter(mediaItems);
                        gridView.setAdapter(adapter);
                    }
                });
            }
        }).start();


        ActivityStack.getInstance().push(this);
    }

    @Override
    public void onBackPressed() {
        // While the viewer is open, back closes it; the grid is then refreshed so its checkboxes
        // show selection changes made in the pager.
        if (viewPagerContainer.getVisibility() == View.VISIBLE) {
            closeViewer();
            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseBitmaps();
        ActivityStack.getInstance().finishActivity(this);
    }

    private void initHeaderBar() {
        headerBar = findViewById(R.id.album_selection_header_bar);
        headerCount = (TextView) findViewById(R.id.header_bar_count);
        headerCheckBox = (CheckBox) findViewById(R.id.header_bar_checkbox);
        headerCheckBox.setOnCheckedChangeListener(checkChangeListener);
        headerBack = findViewById(R.id.header_bar_back);
        headerBack.setOnClickListener(clickListener);
    }

    private void openViewer(int pos) {
        viewPagerContainer.setVisibility(View.VISIBLE);
        titleBar.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);
        // A new pager adapter over mediaItems is built on every open.
        viewPager.setAdapter(viewPager.new ImagePagerAdapter(mediaItems));
        viewPager.setCurrentItem(pos);
        // The counter is 1-based: pos 0 of 12 items shows 1/12.
        headerCount.setText((pos + 1) + "/" + mediaItems.size());
        ThumbnailInfo item = mediaItems.get(pos);
        // The tag must be set before setChecked, because setChecked can fire checkChangeListener,
        // which reads the tag; as the state matches the selection, the listener then only relabels
        // the buttons.
        headerCheckBox.setTag(item);
        headerCheckBox.setChecked(selectedItems.contains(item));

        // animation
        AnimationSet animationSet = new AnimationSet(true);

        // Grows from 90% to full size about the container's centre while fading in from 0.1 alpha,
        // both over 200 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, viewPagerContainer.getWidth() / 2, viewPagerContainer.getHeight() / 2);
        scaleAnimation.setDuration(200);
        animationSet.addAnimation(scaleAnimation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
        alphaAnimation.setDuration(200);
        animationSet.addAnimation(alphaAnimation);

        viewPagerContainer.startAnimation(animationSet);
    }

    /**
     * Reverse of openViewer: shrinks to 90% and fades to transparent over 200 ms; both callers
     * refresh the grid adapter right after.
     */
    private void closeViewer() {
        viewPagerContainer.setVisibility(View.GONE);
        titleBar.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.VISIBLE);

        // animation
        AnimationSet animationSet = new AnimationSet(true);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, viewPagerContainer.getWidth() / 2, viewPagerContainer.getHeight() / 2);
        scaleAnimation.setDuration(200);
        animationSet.addAnimation(scaleAnimation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(200);
        animationSet.addAnimation(alphaAnimation);

        viewPagerContainer.startAnimation(animationSet);
    }

    /**
     * Moves the selected items out of their folder into the album's own list, then tells
     * AlbumActivity (which started this screen) to reload. With nothing selected it only shows a
     * hint.
     */
    private void importSelected() {
        if (selectedItems.isEmpty()) {
            Toast.makeText(this, getResources().getText(R.string.no_image_selected), Toast.LENGTH_SHORT).show();
            return;
        }
        // Media type 2 updates the videos table and any other value updates the images table; the
        // Images folder-id column name is used for both.
        Uri table = AlbumActivity.getMediaType() == 2 ? AlbumContract.Videos.CONTENT_URI : AlbumContract.Images.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(AlbumContract.Images.COLUMN_FOLDER_ID, 0);
        for (ThumbnailInfo item : selectedItems) {
            // Each row is matched by an _id taken as the last path segment of the item's file
            // path, so a path ending in /42 updates the row whose _id is 42.
            getContentResolver().update(table, values, "_id=?",
                    new String[] {Uri.parse(item.getFilePath()).getLastPathSegment()});
        }
        // Reset only after all updates have been issued and before the result is set.
        AlbumDataManager.getInstance().reset();
        setResult(RESULT_CODE_MOVE);
        finish();
    }

    /**
     * Recycles every bitmap still reachable through bitmapRefs and skips cleared or
     * already-recycled ones. Called from onDestroy.
     */
    private void releaseBitmaps() {
        // clearMemoryCache is only called once ImageLoader has been initialised; it empties the
        // loader's memory cache before the remembered bitmaps are recycled.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }

        for (WeakReference<Bitmap> ref : bitmapRefs) {
            Bitmap bitmap = ref.get();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }


    /**
     * Binds over the activity's mediaItems list itself, not a copy. Each bind reads the checked
     * state from selectedItems, so notifyDataSetChanged is enough to bring the grid in line with
     * the selection.
     */
    public class GridViewAdapter extends BaseAdapter {

        List<ThumbnailInfo> items;
        DisplayImageOptions displayOptions;

        public GridViewAdapter(List<ThumbnailInfo> items) {
            this.items = items;
            int s;
            // Placeholder for loading, empty and failed images: the video icon when media type is
            // 2, otherwise the image icon.
            if (AlbumActivity.getMediaType() == 2){
                s = R.drawable.video_small;
            }else{
                s = R.drawable.image_small;
            }
            final int imageStub = s;
            // Thumbnails are cached in memory only and decoded as RGB_565, which uses 2 bytes per
            // pixel instead of ARGB_8888's 4.
            displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .showImageOnLoading(imageStub)
                    .showImageForEmptyUri(imageStub)
                    .showImageOnFail(imageStub)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GridViewHolder holder;
            // A recycled view is reused only if it carries a holder; otherwise a fresh item layout
            // is inflated and its holder stored in the tag.
            if (convertView != null && convertView.getTag() != null) {
                holder = (GridViewHolder) convertView.getTag();
            } else {
                holder = new GridViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.album_image_selection_item, null);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.album_selection_image);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.album_selection_checkbox);
                holder.checkContainer = convertView.findViewById(R.id.album_selection_checkbox_container);
                convertView.setTag(holder);
            }
            ThumbnailInfo mediaItem = items.get(position);
            try {
                // Options are derived per item from its orientation, and completed loads reach
                // imageLoadingListener, which tints them and records the bitmap for release.
                ImageLoader.getInstance().displayImage(mediaItem.getFilePath(), new ImageViewAware(holder.thumbnail), ImageUtils.withRotation(displayOptions, mediaItem.getOrientation()), imageLoadingListener, null);
            } catch (IllegalStateException e) {
                Log.w("ImageSelectionActivity", "displayImage() is called after ImageLoader was destroyed");
            }

            // Tag and checked state are set on every bind because a recycled view still holds the
            // previous item's. The grid checkbox has no change listener, so this setChecked only
            // displays state.
            holder.checkBox.setTag(mediaItem);
            holder.checkBox.setChecked(selectedItems.contains(mediaItem));

            // The listener captures this bind's position, so it is replaced each time the view is
            // reused.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openViewer(position);
                }
            });

            final CheckBox checkBox = holder.checkBox;
            holder.checkContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the box, then copies its new state into selectedItems, using the
                    // item in the checkbox's tag.
                    checkBox.setChecked(!checkBox.isChecked());
                    if (checkBox.isChecked()) {
                        if (!selectedItems.contains(checkBox.getTag())) {
                            selectedItems.add((ThumbnailInfo) checkBox.getTag());
                        }
                    } else {
                        selectedItems.remove(checkBox.getTag());
                    }
                    // With three items selected the label reads the import text followed by (3);
                    // with none it shows the bare text.
                    if (selectedItems.size() > 0) {
                        importButton.setText(getResources().getText(R.string.image_selection_import) + "(" + selectedItems.size() + ")");
                    } else {
                        importButton.setText(getResources().getText(R.string.image_selection_import));
                    }
                    // The label switches to unselect-all exactly when the selection size equals
                    // the folder size.
                    if (selectedItems.size() == mediaItems.size()) {
                        selectAllButton.setText(getResources().getText(R.string.unselect_all));
                    } else {
                        selectAllButton.setText(getResources().getText(R.string.select_all));
                    }
                }
            });

            return convertView;
        }

        private class GridViewHolder {
            ImageView thumbnail;
            CheckBox checkBox;
            View checkContainer;
        }
    }

    /**
     * Shared by every grid cell's load.
     */
    private SimpleImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // An empty URI returns early, so it gets no tint and adds nothing to bitmapRefs.
            if (TextUtils.isEmpty(imageUri)) {
                return;
            }
            // Multiplies the drawable by light grey (238 of 255 per channel), darkening each
            // thumbnail slightly; any exception, such as a missing drawable, is only printed.
            try{
                ((ImageView) view).getDrawable().setColorFilter(Color.argb(255, 238, 238, 238), PorterDuff.Mode.MULTIPLY);
            }catch (Exception e){
                e.printStackTrace();
            }

            bitmapRefs.add(new WeakReference<>(loadedImage));
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // Only out-of-memory failures do anything, by clearing the memory cache; other
            // failures leave the stub image from displayOptions in place.
            switch (failReason.getType()) {
                case OUT_OF_MEMORY:
                    ImageLoader.getInstance().clearMemoryCache();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Attached only to the pager's header checkbox. It fires on taps and also when openViewer or
     * onPageSelected call setChecked; in that case the add or remove changes nothing and only the
     * labels are refreshed.
     */
    private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (!selectedItems.contains(buttonView.getTag())) {
                    selectedItems.add((ThumbnailInfo) buttonView.getTag());
                }
            } else {
                selectedItems.remove(buttonView.getTag());
            }
            if (selectedItems.size() > 0) {
                importButton.setText(getResources().getText(R.string.image_selection_import) + "(" + selectedItems.size() + ")");
            } else {
                importButton.setText(getResources().getText(R.string.image_selection_import));
            }
            if (selectedItems.size() == mediaItems.size()) {
                selectAllButton.setText(getResources().getText(R.string.unselect_all));
            } else {
                selectAllButton.setText(getResources().getText(R.string.select_all));
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.album_selection_back) {
                ImageSelectionActivity.this.finish();
            } else if (id == R.id.album_selection_import) {
                importSelected();
            } else if (id == R.id.header_bar_back) {
                // Closing from the header back button refreshes the grid, just as onBackPressed
                // does.
                closeViewer();
                ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
            } else if(id == R.id.album_selection_select_all) {

                // The mode is read from the button's current label: if it shows select-all, every
                // item is selected, otherwise the selection is cleared. This works only while the
                // label stays in step with selectedItems, which each checkbox path maintains.
                if (selectAllButton.getText().toString().equals(ImageSelectionActivity.this.getResources().getText(R.string.select_all))) {
                    selectAllButton.setText(getResources().getText(R.string.unselect_all));
                    selectedItems.clear();
                    selectedItems.addAll(mediaItems);
                } else {
                    // unselect all
                    selectAllButton.setText(getResources().getText(R.string.select_all));
                    selectedItems.clear();
                }
                if (selectedItems.size() > 0) {
                    importButton.setText(getResources().getText(R.string.image_selection_import) + "(" + selectedItems.size() + ")");
                } else {
                    importButton.setText(getResources().getText(R.string.image_selection_import));
                }
                ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int pos, float offset, int offsetPixels) {

        }

        // page selected
        @Override
        public void onPageSelected(int pos) {
            // pos indexes mediaItems directly, the list the pager adapter was built from.
            if (viewPager.getAdapter() != null) {
                String count = (pos + 1) + "/" + viewPager.getAdapter().getCount();
                headerCount.setText(count);
                ThumbnailInfo item = mediaItems.get(pos);
                headerCheckBox.setTag(item);
                headerCheckBox.setChecked(selectedItems.contains(item));
            } else {
                // Shows 0/0 when no adapter is attached.
                headerCount.setText("0/0");
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * A single tap toggles the header overlay with a 300 ms fade. On hide it becomes GONE right
     * after the fade-out starts; on show it is made VISIBLE before the fade-in starts.
     */
    private MatrixImageView.OnSingleTapListener singleTapListener = new MatrixImageView.OnSingleTapListener() {
        @Override
        public void onSingleTap() {
            int visibility = headerBar.getVisibility();
            if (visibility == View.VISIBLE) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(300);
                headerBar.startAnimation(alphaAnimation);
                headerBar.setVisibility(View.GONE);
            } else {
                headerBar.setVisibility(View.VISIBLE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(300);
                headerBar.startAnimation(alphaAnimation);
            }
        }
    };
}
