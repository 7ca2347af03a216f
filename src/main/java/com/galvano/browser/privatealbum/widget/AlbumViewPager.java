/*
 * A ViewPager that shows album images, one per page. ImagePagerAdapter is an inner class that
 * reads this pager's tap listener and image options. It makes a MatrixImageView for each page,
 * tags the view with its ThumbnailInfo and has the universal image loader fill it from the item's
 * file path. setOnSingleTapListener stores the listener for pages made later and also hands it to
 * pages already attached.
 */
package com.galvano.browser.privatealbum.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galvano.browser.privatealbum.utils.ImageUtils;
import com.galvano.browser.privatealbum.utils.ThumbnailInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.privacy.fast.xpdownloader.R;

import java.util.List;

/**
 * Full-screen pager over album items: each page is a zoomable MatrixImageView showing the item's
 * content uri, turned by its orientation.
 */
public class AlbumViewPager extends ViewPager {
    private MatrixImageView.OnSingleTapListener singleTapListener;
    /**
     * Images are cached in memory only. RGB_565 uses two bytes per pixel instead of four and has
     * no alpha. The loading drawable also stands in for an empty uri and for a failed load.
     */
    private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .showImageOnLoading(R.drawable.photo_loading)
            .showImageForEmptyUri(R.drawable.photo_loading)
            .showImageOnFail(R.drawable.photo_loading)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public AlbumViewPager(Context context) {
        super(context);
    }

    public AlbumViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every page, present and later, reports its single taps here.
     */
    public void setOnSingleTapListener(MatrixImageView.OnSingleTapListener listener) {
        // The field keeps the listener for pages that instantiateItem makes later, while this loop
        // covers pages that are already attached.
        this.singleTapListener = listener;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MatrixImageView) {
                ((MatrixImageView) child).setOnSingleTapListener(listener);
            }
        }
    }

    /**
     * Pages over the given list itself, so notifyDataSetChanged shows its changes.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        /**
         * The caller's list is kept by reference, not copied. If its size changes without a call
         * to notifyDataSetChanged, ViewPager throws an exception.
         */
        private final List<ThumbnailInfo> items;

        public ImagePagerAdapter(List<ThumbnailInfo> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MatrixImageView imageView = new MatrixImageView(container.getContext());
            imageView.setOnSingleTapListener(singleTapListener);
            ThumbnailInfo item = items.get(position);
            // The tag lets getItemPosition find this page's item later.
            imageView.setTag(item);
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // If the image loader has not been initialised, the page stays without an image.
            if (ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().displayImage(item.getFilePath(), new ImageViewAware(imageView),
                        ImageUtils.withRotation(displayOptions, item.getOrientation()), null, null);
            }
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * A page whose item left the list is rebuilt.
         */
        @Override
        public int getItemPosition(Object object) {
            Object item = ((View) object).getTag();
            // indexOf goes by ThumbnailInfo.equals. Example: with items A, B and C and B removed,
            // C's page gets position 1 and moves, while B's page gets POSITION_NONE and is
            // destroyed.
            int index = items.indexOf(item);
            return index < 0 ? POSITION_NONE : index;
        }
    }
}
