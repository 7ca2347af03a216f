/*
 * Shows a cached bitmap as a view that slides up while fading in and out, in a repeating loop.
 * load sets the texture and size from the bitmap, and layoutAt anchors the bottom edge and
 * snapshots the start bounds. startAnimation then runs a 1.5 s linear timer whose onUpdate moves
 * and fades the view, and onEnd restarts it until stopAnimation or destroy clears the flag.
 */
package com.galvano.browser.tabswitch.gl_draw;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.animation.LinearInterpolator;

import com.galvano.browser.tabswitch.gl_draw.data.BitmapCache;
import com.galvano.browser.tabswitch.gl_draw.data.TextureData;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLTimer;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;

public class FadeInTabView extends GLView implements GLTimer.OnAnimatListener
{
	private GLTimer timer = null;
	private RectF bounds;
	private boolean animating = true;
	private boolean finished = false;
	
	public void load()
	{
		Bitmap bitmap = BitmapCache.getInstance().getFadeInBitmap();
		TextureData data = new TextureData();
		data.setBitmap(bitmap);
		setTexture(data, false);
		setLayout(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// isFinished reports true once load has run; nothing in this class resets it.
		finished = true;
	}
	
	public boolean isFinished()
	{
		return finished;
	}
	
	public void layoutAt(float x, float bottom)
	{
		setLayout(x, bottom - getHeight(), getWidth(), getHeight());
		// This snapshot is the start position for onUpdate, so layoutAt must be called before
		// startAnimation.
		bounds = new RectF(getBounds());
	}
	
	public void startAnimation(boolean start)
	{
		updateFlag(start);
		timer = GLTimer.create(0f, 1f, 1500, this);
		timer.setInterpolator(new LinearInterpolator());
		timer.start();
	}
	
	/**
	 * Only ever raises the flag, so the restart from onEnd with false keeps the loop going.
	 */
	private void updateFlag(boolean start)
	{
		if(start)
		{
			animating = start;
		}
	}
	
	@Override
	public void onUpdate(float start, float percent)
	{
		// Moves the top linearly from the snapshot top to 0; e.g. top 200 at percent 0.5 gives
		// 100.
		setTop(bounds.top * (1 - percent));
		float alpha = computeFadeAlpha(percent);
		setAlpha(alpha);
	}
	
	@Override
	public void onStart(float percent)
	{
	}

	@Override
	public void onEnd(float percent)
	{
		if(animating)
		{
			startAnimation(false);
		}
	}
	
	public void stopAnimation()
	{
		animating = false;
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
	
	/**
	 * Ramps up over the first quarter, holds 1, then ramps down over the last quarter: t 0.1 gives
	 * 0.4, 0.5 gives 1 and 0.9 gives 0.4. At t 0.75 the last branch gives exactly 1, so the curve
	 * has no jump.
	 */
	private float computeFadeAlpha(float t)
	{
		float result = 1;
		if( t >=0 && t <=0.25) {
			result = t*4;
		}else if(t>0.25&&t<0.75){
			// fully opaque in the middle part
		}else {
			result=(1-t)*4;
		}
		return result;
	}
}
