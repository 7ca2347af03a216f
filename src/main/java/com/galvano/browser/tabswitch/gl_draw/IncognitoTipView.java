/*
 * Draws an incognito tip made of a centred text label over an icon that fills the view. It keeps
 * both children in step with this view's alpha, layout, visibility and lifetime. Each override
 * first applies to this view and then does nothing more while either child is null; measure still
 * answers from the padding dimensions.
 */
package com.galvano.browser.tabswitch.gl_draw;

import android.content.res.Resources;
import android.graphics.RectF;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLMatrixManager;
import com.galvano.browser.tabswitch.gl_draw.gl_base.ScissorManager;
import com.galvano.browser.tabswitch.gl_draw.glview.GLLabel;
import com.galvano.browser.tabswitch.gl_draw.glview.GLTipIcon;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;

import javax.microedition.khronos.opengles.GL10;

public class IncognitoTipView extends GLView {
	
	private GLLabel tipText;
	private GLTipIcon tipIcon;
	private Resources resources;
	
	public IncognitoTipView(Resources resources)
	{
		this.resources = resources;
	}
	
	@Override
	public void setAlpha(float alpha)
	{
		super.setAlpha(alpha);
		if(tipText == null || tipIcon == null)return;
        tipText.setLabelAlpha(alpha);
		tipIcon.setIconAlpha(alpha);
	}
	
	@Override
	public float[] measure()
	{
		// With no label, the size is just the two paddings.
		int[] size = tipText == null ? new int[]{0, 0} : tipText.getContentSize();
		float width = size[0] + resources.getDimension(R.dimen.incognito_pop_tip_txt_w_padding);
		float height = size[1] + resources.getDimension(R.dimen.incognito_pop_tip_txt_h_padding);
		return new float[]{width, height};
	}
	
	@Override
	public void setLayout(float... bounds)
	{
		super.setLayout(bounds);
		if(tipText == null || tipIcon == null)return;
		int[] size = tipText.getContentSize();
		float width = size[0], height = size[1];
		// bounds holds x, y, width and height, so the label is centred in the view's own space;
		// e.g. width 300 and text width 200 give x 50.
		float x = (bounds[2] - width)/2, y = (bounds[3] - height)/2;
		tipText.setLayout(x, y, width, height);
		tipIcon.setRect(new RectF(0, 0, bounds[2], bounds[3]));
	}
	
	@Override
	public void attach(GLView parentView, boolean d)
	{
		super.attach(parentView, d);
		if(tipText == null || tipIcon == null)return;
		tipText.setVisible(d);
		tipIcon.setVisible(d);
	}
	
	@Override
	public void draw(GL10 gl)
	{
		if(tipText == null || tipIcon == null)return;
		beginDraw();
		super.draw(gl);
		GLMatrixManager gm = GLMatrixManager.getInstance();
		gm.beginMatrix(gl);
		// Children are laid out in local coordinates, so the matrix is shifted to this view's
		// top-left before they are drawn.
		gm.translate(gl, getBounds().left, getBounds().top, 0);
		// The icon is drawn with scissoring off and the label with it back on. The label goes last
		// so it sits on top.
		ScissorManager.getInstance().disableScissor(gl);
		tipIcon.draw(gl);
		ScissorManager.getInstance().enableScissor(gl);
		tipText.draw(gl);
		gm.endMatrix(gl);
		endDraw();
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		if(tipText == null || tipIcon == null)return;
		tipText.destroy();
		tipIcon.destroy();
		tipText = null;
		tipIcon = null;
	}
}
