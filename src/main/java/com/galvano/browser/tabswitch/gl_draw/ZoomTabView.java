/*
 * Shows a cached bitmap that moves down and back by a fixed distance in an eased loop. load sizes
 * the view to the bitmap, and layoutAt anchors its bottom and snapshots the base bounds.
 * startAnimation runs a one-second timer whose onEnd restarts it in the opposite direction until
 * stopAnimation or destroy clears animEnabled.
 */
package com.galvano.browser.tabswitch.gl_draw;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.galvano.browser.tabswitch.gl_draw.data.BitmapCache;
import com.galvano.browser.tabswitch.gl_draw.data.TextureData;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLTimer;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;

public class ZoomTabView extends GLView implements GLTimer.OnAnimatListener
{
	private GLTimer timer = null;
	private float zoomDistance = 40.0F;
	private RectF bounds;
	private boolean zoomedIn = false;
	private boolean animEnabled = true;
	
	public void load()
	{
		Bitmap overlayitem = BitmapCache.getInstance().getZoomBitmap();
		TextureData data = new TextureData();
		data.setBitmap(overlayitem);
		setTexture(data, false);
		setLayout(0, 0, overlayitem.getWidth(), overlayitem.getHeight());
	}
	
	public void layoutAt(float x, float bottom)
	{
		setLayout(x, bottom - getHeight(), getWidth(), getHeight());
		// This snapshot is the base for onUpdate, so layoutAt must be called before
		// startAnimation.
		bounds = new RectF(getBounds());
	}
	
	public void startAnimation(boolean start)
	{
		updateFlag(start);
		// Alternates direction: runs go from 0 to 40 and then from 40 to 0, since zoomedIn flips
		// after each start.
		float begin = zoomedIn ? zoomDistance : 0;
		float end = zoomedIn ? 0 : zoomDistance;
		timer = GLTimer.create(begin, end, 1000, this);
		timer.setInterpolator(new AccelerateDecelerateInterpolator());
		timer.start();
		zoomedIn = !zoomedIn;
	}
	
	private void updateFlag(boolean start)
	{
		// Only raises the flag, so the restart from onEnd with false does not stop the loop.
		if(start)
		{
			animEnabled = start;
		}
	}
	
	@Override
	public void onUpdate(float start, float percent)
	{
		// The timer's value is added to the snapshot top; e.g. top 500 and value 40 give 540.
		setTop(bounds.top + percent);
	}
	
	@Override
	public void onStart(float percent)
	{
	}

	@Override
	public void onEnd(float percent)
	{
		if(animEnabled)
		{
			startAnimation(false);
		}
	}
	
	public void stopAnimation()
	{
		animEnabled = false;
		if(timer != null)
		{
			timer.stop();
			timer = null;
		}
	}
	
	@Override
	public void destroy()
	{
		stopAnimation();
		super.destroy();
	}
}
