/*
 * Loads remote images into the view along three paths. The setImageURL overloads go through
 * ImageLoader and post the bitmap to the UI thread. glideSetImageUrl goes through Glide into one
 * reusable target that can reshape the view's height to the bitmap's aspect ratio.
 * setImageUrlCallback hands the bitmap to the caller instead of showing it. mImageUrl is shared by
 * the first two paths and by cancellation on removeImageURLTask and detach. Posted runnables are
 * kept so they can be withdrawn from the main handler before they run.
 */
package com.galvano.browser.home.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;
import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.KApplication;
import com.galvano.browser.home.ImageLoader;
import com.galvano.browser.home.LoadContext;
import com.galvano.browser.home.LoadListener;
import com.galvano.browser.utils.Logger;
import com.galvano.browser.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * ImageView that loads remote images through ImageLoader or Glide. mImageUrl holds the most
 * recently requested URL for the view, so a result for an older URL can be dropped.
 */
public class AsyncImageView extends ImageView
{

    private static final String TAG = "AsyncImageView";
    private String mImageUrl;
    /**
     * URL of the latest setImageUrlCallback request, kept apart from mImageUrl so callback loads
     * do not disturb displayed ones.
     */
    private String mCallbackUrl;
    private Context mContext;
    /**
     * Filled only by the one-argument setImageURL; removeImageURLTask removes each entry from the
     * main handler and then clears the list.
     */
    private List<Runnable> mLoadSuccessRunnable = new ArrayList<Runnable>();
    /**
     * Set on each glideSetImageUrl call and read when Glide delivers, to decide whether to resize
     * the view.
     */
    private boolean mNeedRelayout;
    /**
     * Last bitmap delivered by Glide, reused to redo the layout when the same URL is requested
     * again; reset to null whenever the URL changes.
     */
    private Bitmap mBitmap;


    public AsyncImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        mContext = context;
    }

    /**
     * Uses the URL check on success, shows nothing for an empty URL and sets the foreground image.
     */
    public void setImageURL(String url, int defaultImageId)
    {
        setImageURL(url, defaultImageId, true ,false ,false);
    }

    public void setImageURL(String url, final int defaultImageId, final boolean checkUrl, final boolean showDefaultOnEmpty, final boolean isBackground)
    {
        // An empty URL returns before mImageUrl is touched, so the current request stays the one
        // that counts.
        if(TextUtils.isEmpty(url))
        {
            if (showDefaultOnEmpty){
                if (isBackground) {
                    setBackgroundResource(defaultImageId);
                }else{
                    setImageResource(defaultImageId);
                }
            }
            return;
        }
        // A repeat of the current URL is ignored, so a load in flight or a shown image is not
        // restarted; onLoadFail clears mImageUrl so that a failed URL can be retried.
        if (url.equals(mImageUrl)){
            return ;
        }
        setImageResource(defaultImageId);
        mImageUrl = url;
        Logger.log(TAG, "setImageURL url:%s", url);

        LoadContext<Bitmap> loadContext = new LoadContext<Bitmap>(url);
        ImageLoader.getInstance(getContext()).load(loadContext, new LoadListener<Bitmap>()
        {
            @Override
            public void onLoadSuccess(LoadContext<Bitmap> context)
            {
                Logger.log(TAG, "setImageURL onLoadSuccess, checkUrl : %s , mImageUrl : %s , url : %s", checkUrl,mImageUrl, context.getUrl());
                final Bitmap bmp = context.getResult();
                // With checkUrl, a result is dropped unless its URL still equals mImageUrl. After
                // setImageURL("a") then setImageURL("b"), the late result for "a" fails the check
                // and is discarded. Without checkUrl, any late result is shown.
                if (checkUrl && (mImageUrl == null || context.getUrl() == null || !context.getUrl().equals(mImageUrl))){
                    Logger.log(TAG, "setImageURL onLoadSuccess, url not match, checkUrl : %s", checkUrl);
                    return ;
                }
                if (bmp != null){
                    UIUtil.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(bmp);
                            // When the placeholder went to the background, the background is
                            // swapped for a transparent drawable so it does not show behind the
                            // bitmap.
                            if (isBackground) {
                                setBackgroundResource(R.drawable.transparent_drawable);
                            }
                        }
                    });
                }
            }

            @Override
            public void onLoadFail(LoadContext<Bitmap> context, Exception error)
            {
                Logger.log(TAG, "setImageURL onLoadFail url:%s, exception:%s", context.getUrl(), error.toString());
                error.printStackTrace();
                // The URL is cleared only if it is still the current one, so a failure for an
                // older URL does not wipe a newer request.
                if (context.getUrl() != null && context.getUrl().equals(mImageUrl)) {
                    mImageUrl = null;
                }
            }

        });
    }

    /**
     * Cancels the ImageLoader request for the current URL and withdraws bitmap runnables not yet
     * run; mImageUrl itself is kept.
     */
    public void removeImageURLTask()
    {
        if(!TextUtils.isEmpty(mImageUrl))
        {
            ImageLoader.getInstance(mContext).cancel(mImageUrl);
        }
        if (mLoadSuccessRunnable != null && !mLoadSuccessRunnable.isEmpty()) {
            for (int i = 0; i < mLoadSuccessRunnable.size(); i++){
                UIUtil.getMainHandler().removeCallbacks(mLoadSuccessRunnable.get(i));
            }
            mLoadSuccessRunnable.clear();
        }
    }

    /**
     * Unlike the five-argument version, this sets no placeholder, does not skip a repeated URL,
     * matches URLs ignoring case, and stores the runnable so it can be withdrawn.
     */
    public void setImageURL(String url)
    {
        if(TextUtils.isEmpty(url))
        {
            return ;
        }
        mImageUrl = url;
        Logger.log(TAG, "setImageURL url:%s", url);

        LoadContext<Bitmap> loadContext = new LoadContext<Bitmap>(url);
        ImageLoader.getInstance(getContext()).load(loadContext, new LoadListener<Bitmap>()
        {
            @Override
            public void onLoadSuccess(LoadContext<Bitmap> context)
            {
                Logger.log(TAG, "setImageURL onLoadSuccess, url:%s", context.getUrl());
                final Bitmap bmp = context.getResult();
                // The result is shown only when its URL matches mImageUrl ignoring case; after
                // detach mImageUrl is "", so late results are dropped.
                if (bmp != null && mLoadSuccessRunnable != null && mImageUrl.equalsIgnoreCase(context.getUrl()))
                {
                    mLoadSuccessRunnable.add(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setImageBitmap(bmp);
                        }
                    });
                    if (mLoadSuccessRunnable != null && !mLoadSuccessRunnable.isEmpty()){
                        UIUtil.postToUiThread(mLoadSuccessRunnable.get(mLoadSuccessRunnable.size() - 1));
                    }
                }
            }

            @Override
            public void onLoadFail(LoadContext<Bitmap> context, Exception error)
            {
                Logger.log(TAG, "setImageURL onLoadFail url:%s, exception:%s", context.getUrl(), error.toString());
                error.printStackTrace();
            }

        });
    }

    /**
     * Cancels the load and sets mImageUrl to "", so late successes fail their URL checks and a
     * later five-argument call with the same URL loads again.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if(!TextUtils.isEmpty(mImageUrl))
        {
            ImageLoader.getInstance(mContext).cancel(mImageUrl);
            mImageUrl = "";
        }
        mLoadSuccessRunnable.clear();
    }

    /**
     * The repeat check uses ==, so only the same String reference counts as a repeat; in that case
     * only the relayout is redone from the stored bitmap.
     */
    public void glideSetImageUrl(String url, int defImage, boolean needRelayout){
        mNeedRelayout = needRelayout;
        if (this.mImageUrl == url){
            if (needRelayout){
                reLayoutBaseOnBitmap(mBitmap);
            }
            return;
        }else {
            mBitmap = null;
        }
        this.mImageUrl = url;
        setImageResource(defImage);
        // Layout params must be RelativeLayout.LayoutParams, or the cast fails. Their width and
        // height become Glide's request size and must each be above 0 or SIZE_ORIGINAL; a value
        // such as MATCH_PARENT (-1) makes getSize throw.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        mSimpleTarget.setParams(layoutParams.width, layoutParams.height);
        // Loads through the application context into the single shared target; Glide clears the
        // target's previous request, so only the newest URL is delivered here.
        Glide.with(KApplication.getInstance()).load(url).asBitmap().into(mSimpleTarget);
    }

    /**
     * Stores the bitmap for later relayouts, resizes the view first when asked, then shows the
     * bitmap.
     */
    ScalableSimpleTarget<Bitmap> mSimpleTarget = new ScalableSimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            mBitmap = resource;
            if (mNeedRelayout){
                reLayoutBaseOnBitmap(resource);
            }
            setImageBitmap(resource);
        }
    };

    /**
     * Target whose size comes from mutable fields instead of measuring a view, so each request can
     * set its own size through setParams; the no-argument constructor asks for the original size.
     */
    public abstract static class ScalableSimpleTarget<Z> extends BaseTarget<Z> {
        public int mWidth;
        public int mHeight;

        public ScalableSimpleTarget() {
            this(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        }

        public ScalableSimpleTarget(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public void setParams(int width, int height){
            mWidth = width;
            mHeight = height;
        }

        @Override
        public final void getSize(SizeReadyCallback cb) {
            if (!Util.isValidDimensions(mWidth, mHeight)) {
                throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given"
                        + " width: " + mWidth + " and height: " + mHeight + ", either provide dimensions in the constructor"
                        + " or call override()");
            }
            cb.onSizeReady(mWidth, mHeight);
        }
    }

    /**
     * Keeps the width and derives the height from the bitmap's ratio: a 400x300 bitmap gives 0.75,
     * so a width of 800 becomes a height of 600. A null bitmap leaves the params unchanged.
     */
    private void reLayoutBaseOnBitmap(Bitmap bitmap){
        if (bitmap != null){
            float ratio = (float)bitmap.getHeight() / bitmap.getWidth();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            layoutParams.height = (int)(layoutParams.width * ratio);
        }
    }

    /**
     * Success with a null bitmap, or for a URL other than the latest mCallbackUrl (ignoring case),
     * calls nothing; any failure calls loadresult(null), including one for an older URL.
     */
    public void setImageUrlCallback(String url, final LoadCallback callback)
    {
        if(TextUtils.isEmpty(url))
        {
            return ;
        }
        mCallbackUrl = url;

        LoadContext<Bitmap> loadContext = new LoadContext<Bitmap>(url);
        ImageLoader.getInstance(getContext()).load(loadContext, new LoadListener<Bitmap>()
        {
            @Override
            public void onLoadSuccess(LoadContext<Bitmap> context)
            {
                final Bitmap bmp = context.getResult();
                if (bmp != null && mCallbackUrl.equalsIgnoreCase(context.getUrl()))
                {
                    if(callback != null)
                    {
                        callback.loadresult(bmp);
                    }
                }
            }

            @Override
            public void onLoadFail(LoadContext<Bitmap> context, Exception error)
            {
                Logger.log(TAG, "setImageURL onLoadFail url:%s, exception:%s", context.getUrl(), error.toString());
                if(callback != null)
                {
                    callback.loadresult(null);
                }
            }

        });
    }

    /**
     * Receives the loaded bitmap, or null when the load failed.
     */
    public interface LoadCallback
    {
        void loadresult(Bitmap bmp);
    }
}
