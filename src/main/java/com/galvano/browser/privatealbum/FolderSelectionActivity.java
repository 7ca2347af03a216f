/*
 * Lets the user pick a photo folder from a grid that shows only folders on a fixed preferred list
 * that hold images. onCreate starts a worker thread that scans gallery folders, resets or reloads
 * the shared album data, then posts a runnable to the UI thread that stops the loading animation
 * and installs a FolderAdapter. The adapter constructor fills visibleFolders, which maps grid
 * positions to folder names for both getView and the click handler. Clicking a folder opens
 * ImageSelectionActivity through a live AlbumActivity found in ActivityStack. The destroyed flag
 * keeps the posted UI runnable from touching views once onDestroy has run.
 */
package com.galvano.browser.privatealbum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.privatealbum.utils.ActivityStack;
import com.galvano.browser.privatealbum.utils.AlbumDataManager;
import com.galvano.browser.privatealbum.utils.ImageUtils;
import com.galvano.browser.privatealbum.utils.ThumbnailInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FolderSelectionActivity extends Activity {

    /**
     * List order is the order folders appear in the grid; the same list is passed to
     * scanGalleryFolders.
     */
    private static List<String> preferredFolderNames = new ArrayList<String>();
    static {
        preferredFolderNames.add("Camera");
        preferredFolderNames.add("100ANDRO");
        preferredFolderNames.add("Pictures");
        preferredFolderNames.add("Screenshots");
    }

    private GridView folderGrid;
    private View backButton;
    private ImageView loadShine;
    /**
     * Filled only by the FolderAdapter constructor; grid position i shows and opens
     * visibleFolders.get(i).
     */
    private List<String> visibleFolders;
    /**
     * Set in onDestroy and read by the posted UI runnable through wasDestroyed.
     */
    private boolean destroyed = false;
    private ProgressBar loadProgress;
    /**
     * Both are assigned in startLoadingAnimation on the UI thread and cancelled in
     * stopLoadingAnimation.
     */
    TimerTask progressTask;
    Timer progressTimer;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_folder_selection);
        visibleFolders = new ArrayList<String>();
        folderGrid = (GridView) findViewById(R.id.album_folder_gridview);
        // Color 0 is fully transparent, so tapped cells show no selector highlight.
        folderGrid.setSelector(new ColorDrawable(0));
        folderGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(FolderSelectionActivity.this,ImageSelectionActivity.class);
                intent.putExtra("extra_selected_folder_name", visibleFolders.get(position));
                AlbumActivity albumActivity = (AlbumActivity) ActivityStack.getInstance().findActivity(AlbumActivity.class);
                // With no live AlbumActivity the click is ignored and nothing opens.
                if (albumActivity == null || albumActivity.wasDestroyed())
                    return;
                // Started from AlbumActivity, not this activity, so the result with request code 1
                // is delivered to AlbumActivity.
                albumActivity.startActivityForResult(intent,1);
            }
        });

        backButton = findViewById(R.id.album_folder_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        loadShine = (ImageView) findViewById(R.id.album_load_shine);
        loadProgress = (ProgressBar) findViewById(R.id.album_load_progress);

        // The gallery scan and the reset can take time, so they run on this thread. The animation
        // start and the adapter setup are both posted to the UI thread in that order, so
        // stopLoadingAnimation always runs after the timer fields are set.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startLoadingAnimation();
                    }
                });
                AlbumDataManager.getInstance().scanGalleryFolders(preferredFolderNames);
                // The pending-refresh flag is read after the scan and picks between a full reset
                // and a reload of the album data.
                if (AlbumDataManager.getInstance().getRefreshPending().get()) {
                    AlbumDataManager.getInstance().reset();
                } else {
                    AlbumDataManager.getInstance().reload();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips all view work if the activity was destroyed while the scan ran.
                        if (!wasDestroyed()) {
                            stopLoadingAnimation();
                            folderGrid.setAdapter(new FolderAdapter(AlbumDataManager.getInstance().getFolderItems()));
                            folderGrid.setVisibility(View.VISIBLE);
                        }
                    }
                });

            }
        });
        t.start();

        // Paired with finishActivity in onDestroy.
        ActivityStack.getInstance().push(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().finishActivity(this);
        destroyed = true;
    }

    public boolean wasDestroyed() {
        return destroyed;
    }

    private void startLoadingAnimation() {
        ((View)loadShine.getParent()).setVisibility(View.VISIBLE);
        // Each animation starts the other when it ends, so the shine pulses until
        // stopLoadingAnimation calls clearAnimation.
        final Animation fadeout = AnimationUtils.loadAnimation(this,R.anim.privatealbum_loading_fade_in);
        final Animation fadein = AnimationUtils.loadAnimation(this,R.anim.privatealbum_loading_fade_out);
        fadeout.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                loadShine.startAnimation(fadein);
            }
        });
        fadein.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                loadShine.startAnimation(fadeout);
            }
        });
        loadShine.startAnimation(fadeout);
        progressTimer = new Timer();
        progressTask = new TimerTask() {
            // Advances by 0.5 every 20 ms: the value posted on tick 1 is 0 and the one posted on
            // tick 200 is 99, after which progress reaches 100 and the timer is cancelled, about 4
            // seconds in.
            private double progress = 0.0;
            @Override
            public void run() {
                // setProgress must run on the UI thread, while TimerTask runs on the timer's own
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadProgress.setProgress((int) progress);
                    }
                });
                progress += 0.5;
                if (progress >= 100)
                    progressTimer.cancel();
            }
        };
        // First run immediately, then every 20 ms.
        progressTimer.scheduleAtFixedRate(progressTask, 0, 20);
    }

    private void stopLoadingAnimation() {
        // If the load finishes before the bar fills, both are cancelled and the bar stays at its
        // last value as its parent is hidden.
        progressTimer.cancel();
        progressTask.cancel();
        loadShine.clearAnimation();
        ((View)loadShine.getParent()).setVisibility(View.GONE);
    }

    public class FolderAdapter extends BaseAdapter {

        Map<String,List<ThumbnailInfo>> folderImages;
        DisplayImageOptions displayOptions;

        FolderAdapter(Map<String,List<ThumbnailInfo>> folderImages){
            this.folderImages = folderImages;
            // Thumbnails are cached in memory only and decoded as RGB_565, which uses half the
            // memory of ARGB_8888.
            this.displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(false).showImageOnLoading(R.drawable.photo_loading).showImageForEmptyUri(R.drawable.photo_loading).showImageOnFail(R.drawable.photo_loading)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new SimpleBitmapDisplayer()).build();
            // Keeps preferred-list order: if the map holds only Pictures and Camera,
            // visibleFolders becomes [Camera, Pictures].
            for (String folderName : preferredFolderNames) {
                if (folderImages.containsKey(folderName)) {
                    visibleFolders.add(folderName);
                }
            }
        }

        @Override
        public int getCount() {
            return visibleFolders.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Clicks resolve folders through visibleFolders by position, not through getItem or
            // getItemId.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // A recycled view is reused only if it carries a ViewHolder tag; otherwise a new row
            // is inflated and tagged.
            if (convertView == null || convertView.getTag() == null){
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.album_folder_item,null);
                holder.thumbnail = (ImageView)convertView.findViewById(R.id.album_folder_image);
                holder.nameView = (TextView)convertView.findViewById(R.id.album_folder_name);
                holder.countView = (TextView)convertView.findViewById(R.id.album_folder_image_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String folderName = visibleFolders.get(index);
            List<ThumbnailInfo> images = folderImages.get(folderName);
            holder.nameView.setText(folderName);
            // Shows the size of the folder's full image list, not just the images loaded so far.
            holder.countView.setText(String.valueOf(images.size()));

            // 加载第一张做封面缩略图
            if ( images.size() > 0 ) {
                try {
                    // The first image is the cover, and its stored orientation is applied to the
                    // options so it displays upright.
                    ImageLoader.getInstance().displayImage(images.get(0).getFilePath(), new ImageViewAware(holder.thumbnail), ImageUtils.withRotation(displayOptions, images.get(0).getOrientation()), null, null);
                } catch(IllegalStateException e) {
                    Log.w("FolderSelectionActivity", "displayImage() is called after ImageLoader was destroyed");
                }
            }
            return convertView;

        }

        private class ViewHolder {
            ImageView thumbnail;
            TextView nameView;
            TextView countView;
        }
    }
}
