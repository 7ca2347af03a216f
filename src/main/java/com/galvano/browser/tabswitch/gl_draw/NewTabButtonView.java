/*
 * Lays out the new-tab button as an icon image centred at the top, with a white caption centred
 * along the bottom, both as child views. measure stacks their sizes plus a padding, setRect
 * positions them inside the given frame, and alpha changes go to the children. getBoundsOnScreen
 * gives the icon's rectangle shifted into the parent's space.
 */
package com.galvano.browser.tabswitch.gl_draw;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.tabswitch.gl_draw.data.BitmapCache;
import com.galvano.browser.tabswitch.gl_draw.data.TextureData;
import com.galvano.browser.tabswitch.gl_draw.glview.GLImageView;
import com.galvano.browser.tabswitch.gl_draw.glview.GLTextView;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;

import javax.microedition.khronos.opengles.GL10;

public class NewTabButtonView extends GLView {
	
	private GLImageView titleBar;
	private GLTextView titleText;
	private Resources resources;
	
	public NewTabButtonView(Resources resources)
	{
		this.resources = resources;
		initViews();
	}
	
	@Override
	public void setRect(RectF frame)
	{
		super.setRect(frame);
		float[] h = titleBar.measure();
		// Centres horizontally: frame width 100 and icon width 40 give x 30. y 1 places the icon
		// one unit below the top.
		float x = (frame.width() - h[0])/ 2;
		titleBar.setLayout(x, 1, h[0], h[1]);
		// Clears any translation before the pivot is taken from the new bounds.
		titleBar.setTranslation(new float[]{0, 0});
		// Pivot at the icon centre.
		titleBar.setRotationCenter(titleBar.getBounds().centerX(), titleBar.getBounds().centerY());
		
		h = titleText.measure();
		float textX = (frame.width() - h[0]) / 2;
		// The caption's bottom edge sits on the frame's bottom.
		titleText.setLayout(textX, frame.height() - h[1], h[0], h[1]);
	}
	
	@Override
	public float[] measure() { 
		float[] textSize = titleText.measure();
		// Width is the wider of the two children; height is caption plus icon plus the padding
		// dimension.
		float width = Math.max(0, textSize[0]);
		float height = Math.max(0, textSize[1]);
		float[] barSize = titleBar.measure();
		width = Math.max(width, barSize[0]);
		height += barSize[1] + resources.getDimension(R.dimen.close_all_tab_image_padding);
		return new float[]{width, height};
	}
	
	@Override
	public void setAlpha(float alpha)
	{
		// Only the children get the alpha; this view's own alpha is not set.
		this.titleBar.setAlpha(alpha);
		this.titleText.setAlpha(alpha);
	}

	public void setPaddingY(float paddingY)
	{
		titleBar.setTop(paddingY);		
	}	
	
	public void updateFadeProgress(boolean reset, float fadeProgress)
	{
        // The caption fades out as progress goes from 0 to 1, while the icon keeps its alpha.
        titleText.setAlpha(1 - fadeProgress);
	}

	public RectF getBoundsOnScreen()
	{
		RectF screenBounds = new RectF(titleBar.getBounds());
		// Icon bounds are local, so they are shifted by this view's top-left corner.
		screenBounds.offset(getBounds().left, getBounds().top);
		return screenBounds;
	}
	
	@Override
	public void drawContent(GL10 gl)
	{
		super.drawContent(gl);
	}
	
	private void initViews()
	{
		titleBar = new GLImageView();
		// The icon texture is set before the child is added.
		loadBackground();
		addChild(titleBar);
		titleText = new GLTextView();
		TextureData textureData = new TextureData();
		String text = resources.getString(R.string.create_new_tab);
		textureData.setText(text, Color.WHITE, resources.getDimension(R.dimen.close_all_tab_text_size_digit));
		titleText.setData(textureData, true);
		addChild(titleText);
	}

	public void loadBackground()
	{
		Bitmap bg = BitmapCache.getInstance().getNewTabBitmap();
		TextureData textureData = new TextureData(bg);
		titleBar.setData(textureData, false);	
	}
}
