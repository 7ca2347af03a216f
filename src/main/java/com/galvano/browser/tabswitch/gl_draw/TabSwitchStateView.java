/*
 * Follows the animations of a MultiWindowStateManager. Once setStateManager registers it, each
 * start, update and end callback reads the manager's state and sub-state and routes the progress
 * values through applyStateAlpha to applyOffset. Start callbacks mark the view as animating in the
 * Init and Createing states, and the end callback clears that only after Init entering.
 * setStateManager must run before any callback, since every callback reads stateManager.
 */
package com.galvano.browser.tabswitch.gl_draw;

import android.graphics.Bitmap;

import com.galvano.browser.tabswitch.MultiWindowStateManager;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLMatrixManager;
import com.galvano.browser.tabswitch.gl_draw.glview.GLLabel;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;

import javax.microedition.khronos.opengles.GL10;

public class TabSwitchStateView extends GLView implements MultiWindowStateManager.OnAnimatListener
{
	private GLLabel topBar = new GLLabel();
	private GLLabel bottomBar = new GLLabel();
	private GLLabel sideBar = new GLLabel();
	private MultiWindowStateManager stateManager;
	private boolean visible = true;
	
	public TabSwitchStateView()
	{
	}
	
	public void setStateManager(MultiWindowStateManager manager)
	{
		stateManager = manager;
		stateManager.setOnAnimatListener(this);
	}

	@Override
	public void draw(GL10 gl)
	{
		beginDraw();
		super.draw(gl);
		GLMatrixManager gm = GLMatrixManager.getInstance();
		gm.beginMatrix(gl);
		// The translation is applied inside a matching begin/end pair, so the matrix is restored
		// before endDraw.
		gm.translate(gl, getBounds().left, getBounds().top, 0);
		gm.endMatrix(gl);
		endDraw();
	}

	@Override
	public void destroy()
	{
		super.destroy();
	}
	
	@Override
	public void attach(GLView parentView, boolean d)
	{
		super.attach(parentView, d);
	}

	public void setBitmaps(Bitmap topBitmap, Bitmap bottomBitmap)
	{
	}

	@Override
	public void onStateAnimStart(float percent)
	{
		switch(stateManager.getState())
		{
		case Init:
			switch(stateManager.getSubState())
			{
				case Entering:
				{
					setAnimating(true);
					// Start passes percent as both values, so the first applied value matches the
					// start position.
					applyStateAlpha(percent, percent);
					break;
				}
				case Exiting:
				{
					setAnimating(true);
					setAnimating(true);
					applyStateAlpha(percent, percent);
					break;
				}
				default:
					setAnimating(true);
					applyStateAlpha(percent, percent);
			}
			break;
		case Createing:
		{
			setAnimating(true);
			applyStateAlpha(percent, percent);
			break;
		}
		
		default:
			applyStateAlpha(percent, percent);
			break;
		}
	}

	@Override
	public void onStateAnimUpdate(float percent, float secPercent)
	{
		// Updates pass both progress values; applyStateAlpha uses only the second.
		applyStateAlpha(percent, secPercent);
	}

	@Override
	public void onStateAnimEnd(float percent)
	{
		// Final values are applied before the state-specific cleanup.
		applyStateAlpha(percent, percent);
		switch(stateManager.getState())
		{
		case Init:
			switch(stateManager.getSubState())
			{
				case Entering:
				{
					// Only Init entering leaves the animating state here; other states keep
					// whatever flag was set.
					setAnimating(false);
					break;
				}
				
				default:
				
			}
			break;
		
		default:
			break;
		}
	}
	
	private void applyStateAlpha(float alpha, float alpha2)
	{
		switch(stateManager.getState())
		{
			case Init:
			{
				switch(stateManager.getSubState())
				{
					case Exiting:
					{
						applyOffset(alpha2);
						break;
					}
					case Entering:
					{
						applyOffset(alpha2);
						break;
					}
					default:
						break;
				}
				break;
			}
			
			case Createing:
			{
				// Createing runs the offset in reverse: progress 0.25 gives 0.75.
				applyOffset(1-alpha2);
				break;
			}
			
			case IncognitoModeSwitch:
			{
				switch(stateManager.getSubState())
				{
					case SwitchModeOut:
					{
						applyOffset(alpha2);
						break;
					}
					case SwitchModeIn:
					{
						applyOffset(alpha2);
						break;
					}
					default:
						break;
				}
				break;
			}
			default:
			
		}
	}

	private void applyOffset(float offset)
	{
	}
}
