/*
 * Draws one tab card in the switcher: its own image, a projected thumbnail beneath it, a title
 * label at the top-right corner and a count label drawn in the overlay pass. setDisplayRect places
 * the card and, when it follows the arc, rotates it about a point arcOffset below the parent's
 * bottom centre. layoutCount then places the count label from the same geometry. Alpha is stored
 * here and applied only in drawOverlay, and with the config flag a zero alpha frees every texture.
 */
package com.galvano.browser.tabswitch.gl_draw;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.galvano.browser.tabswitch.gl_draw.data.AlphaManager;
import com.galvano.browser.tabswitch.gl_draw.data.TextureData;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLConfig;
import com.galvano.browser.tabswitch.gl_draw.glview.GLImageView;
import com.galvano.browser.tabswitch.gl_draw.glview.GLLabel;
import com.galvano.browser.tabswitch.gl_draw.glview.GLTipIcon;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;
import com.galvano.browser.utils.Logger;

import javax.microedition.khronos.opengles.GL10;

public class TabDisplayView extends GLImageView
{
    private RectF displayRect = new RectF();
    private float arcOffset;
    private float alpha;
	private float scrollY;

	private boolean visibleFlag = true;
	private boolean alignCenter = true;
	private boolean followArc = true;
	private int[] size;
	private GLLabel titleLabel = new GLLabel();
	private GLLabel countLabel = new GLLabel();
	private GLTipIcon thumbnail = new GLTipIcon();
	
	public TabDisplayView(Rect bounds, int[] size)
	{
		super();
		// Copied so later changes to the caller's array leave the reference width used by
		// layoutCount unchanged.
		this.size = size.clone();
        alpha = 1;
        arcOffset = 0;
        setScaleType(GLLabel.ScaleType.FitXY);
	}
	
    public void setDisplayRect(RectF displayRect, boolean animEnabled)
    {
        this.displayRect.set(displayRect);
		setAnimating(animEnabled);
        
        RectF bounds = new RectF(displayRect);
	    Logger.log("MultiWindow", "setDisplayRect :" + bounds.left + " " + bounds.top + " " + bounds.right + " " + bounds.bottom);
        // Without a parent, only the rect is stored and nothing is laid out.
        if(getParent() == null)return;

        if(followArc)
        {
            RectF containerBounds = getParent().getDisplayBounds();
	        Logger.log("MultiWindow", "boundF :" + containerBounds.left + " " + containerBounds.top + " " + containerBounds.right + " " + containerBounds.bottom);
            setRotationCenter(containerBounds.centerX(), containerBounds.bottom + arcOffset);

            // The card is centred on x 0 so the translation can move that origin to the parent's
            // horizontal centre and bottom.
            bounds.set(-displayRect.width()/2f, displayRect.top, displayRect.width()/2f, displayRect.bottom);
            setTranslation(new float[] { containerBounds.width()/2f, containerBounds.bottom });

        }
        setRect(bounds);
        setRotation(getArcAngle());
		thumbnail.setRect(bounds);

		int[] textSize = titleLabel.getContentSize();		
		// bottom is computed from the old top, so the order of these steps matters. The box keeps
		// the text size but sits 10 right and 10 up from the top-right corner: right 100, top 0
		// and text 40 by 20 give left 70, right 110, top -10, bottom 10.
		bounds.left = bounds.right - textSize[0] + 10.0F;
		bounds.bottom = bounds.top + textSize[1] - 10.0F;
		bounds.right = bounds.right + 10.0F;
		bounds.top = bounds.top - 10.0F;
		titleLabel.setRect(bounds);

		layoutCount();
    }
    
    public void setFlags(boolean visibleFlag, boolean alignCenter)
    {
    	this.visibleFlag = visibleFlag;
    	this.alignCenter = alignCenter;
		// The count label shows only when both the flag and this view are visible.
		this.countLabel.setVisible(this.visibleFlag && isVisible());
    }
    
    public void setTitleText(String title, float scrollPos, float textSize, float textMaxHeight)
    {
    	// The text goes to titleLabel and its TextureData is reused when present. scrollPos takes
    	// effect on the next layoutCount.
    	this.scrollY = scrollPos;
    	TextureData data = this.titleLabel.getData();
    	if(data == null)
    		data = new TextureData();
    	data.setTextWithHeight(title, Color.WHITE, textSize, textMaxHeight);
    	this.titleLabel.setData(data, true);
    }
    
    @Override
	public void destroy()
    {
    	super.destroy();
		this.titleLabel.destroy();
		this.countLabel.destroy();
		this.thumbnail.destroy();
    }
    
    @Override
	public void attach(GLView parentView, boolean d)
    {
		super.attach(parentView, d);
		this.titleLabel.setVisible(d);
		this.countLabel.setVisible(this.visibleFlag && isVisible());
		this.thumbnail.setVisible(d);
    }
    
    @Override
	public void draw(GL10 gl)
    {
    	// The thumbnail is drawn first, then the card image, then the title, each over the
    	// previous one.
    	if(!isVisible())return;
		this.thumbnail.draw(gl);
        super.draw(gl);
        this.titleLabel.draw(gl);
    }
    
    @Override
	public void drawOverlay(GL10 gl)
    {
        if (!isVisible() || alpha == 0) return;
        beginDraw();
        // Alpha is pushed only when it differs from 1 and popped under the same test, which keeps
        // the stack balanced.
        if(alpha != 1)
        	AlphaManager.getInstance().pushAlpha(gl, alpha);
        super.drawOverlay(gl);
        // The count label is drawn inside this view's transform, so it rotates with the card.
        this.applyTransform(gl);
        this.countLabel.draw(gl);
        this.restoreTransform(gl);
        if(alpha != 1)
        	AlphaManager.getInstance().popAlpha(gl);
        endDraw();
    }

    
    public float getArcAngle() {
        if(!followArc)return 0;
        // Angle in degrees from the card's centre x over arcOffset: centre 50 with offset 100
        // gives asin 0.5, which is 30 degrees. The ratio must stay within -1 to 1 and arcOffset
        // must be non-zero, or Math.asin returns NaN.
        return (float)(Math.asin(displayRect.centerX() / arcOffset) * 180.0f / Math.PI);
    }

    public RectF getDisplayRect() {
        return new RectF(displayRect);
    }

    public void setBitmap(TextureData data)
    {
		setData(data, false);
    }

	public void setLabelBitmap(TextureData data)
	{
		titleLabel.setData(data, false);
	}

    public void setThumbnail(TextureData data, float points[], float projection[])
    {
    	thumbnail.setData(data, projection, points, false);
    }

    /**
     * Sets followArc, which takes effect on the next setDisplayRect.
     */
    public void setVisibleFlag(boolean follow)
    {
        if(followArc == follow)return;
        followArc = follow;
    }

    public void setArcOffset(float arcOffset) {
        this.arcOffset = arcOffset;
        // setDisplayRect replaces this centre while the card follows the arc.
        setRotationCenter(0, this.arcOffset);
    }

    @Override
	public void setAlpha(float alpha)
    {
        this.alpha = alpha;
        // Front and back textures and all three children's textures are freed only when alpha is
        // exactly 0 and the config asks for it.
        if(alpha == 0 && GLConfig.getInstance().shouldReleaseHiddenTextures())
		{
			getFrontTexture().recycle();
			this.getBackTexture().recycle();
			titleLabel.freeTexture();
			countLabel.freeTexture();
			thumbnail.freeTexture();
		}
    }

	public void setLabelOffset(float offset)
	{
		// Sets the title label's alpha.
		this.titleLabel.setLabelAlpha(offset);
	}

    public float getAlpha() {
        return alpha;
    }
    
    public void setCountOffset(float degree)
    {
    	this.countLabel.setLabelAlpha(degree);
    }
    
    public boolean containsPoint(float x, float y)
    {
    	return hitTest(x, y, getBounds());
    }
    
	public boolean containsTitlePoint(float x, float y)
    {
		int[] size = titleLabel.getContentSize();
		RectF titleRect = new RectF(getBounds());
		// The hit area is the title text size at the top-right corner, without the 10-unit shift
		// used for drawing.
		titleRect.left = titleRect.right - size[0];
		titleRect.bottom = titleRect.top + size[1];
    	return hitTest(x, y, titleRect);
    }
    
    private void layoutCount()
    {
    	int[] size0 = countLabel.getContentSize();
    	// scale maps display x into the parent's width, and s scales content from the reference
    	// width. For example, display width 200 over reference 400 gives 0.5, so a 60 by 20 label
    	// becomes 30 by 10. A parent is required, which setDisplayRect ensures.
    	float scale = getParent().getWidth() / displayRect.width();
    	float[] position = getTranslation();
    	float s = displayRect.width() / size[0];
    	float x = alignCenter ? displayRect.centerX() * scale : 0;
    	x += position[0];
    	// scrollY is in reference units, so it is scaled by s before being subtracted from the
    	// top.
    	float y = displayRect.top - scrollY * s + position[1];
    	// The int array truncates each scaled size.
    	size0[0] *= s;
    	size0[1] *= s;
    	// The label is placed with its bottom centre at x, y.
    	countLabel.setLayout(x - size0[0]/2, y - size0[1], size0[0], size0[1]);
    }
}
