/*
 * Hosts a GL view tree on a GLSurfaceView and relays touch input to it on the GL thread. initView
 * configures EGL and the GLRender renderer, and setPendingTask installs the touch listener and
 * stores initialization work. onSizeChanged runs that work once and then picks up the renderer's
 * touch handler. Gesture callbacks copy coordinates out of each MotionEvent and queue a Runnable
 * that calls the matching ITouchEvent method. The last constructed instance is kept in a static
 * field so postToRender can queue work until that view is detached.
 */
package com.galvano.browser.tabswitch.gl_draw;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.galvano.browser.tabswitch.gl_draw.data.GLResourceManager;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLConfig;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLConfigChooser;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLDebugWrapper;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLMatrixManager;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLRender;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;
import com.galvano.browser.tabswitch.gl_draw.glview.GLViewTree;
import com.galvano.browser.tabswitch.gl_draw.igl_draw.ITouchEvent;

/**
 * Surface view hosting the GL view tree; touch gestures are forwarded
 * to the render thread through the event queue.
 **/
public class GLUIView extends GLSurfaceView implements
		GestureDetector.OnGestureListener,
		View.OnTouchListener,
		GLRender.IRenderMsg{

	/**
	 * Set by each constructor; cleared on detach only if it still points to the detaching view.
	 */
	private static GLUIView activeView;
	private GLRender renderer;
	private GestureDetector gestureDetector;
	/**
	 * Only stored and reported here; pauseRender and resumeRender do not change the render mode.
	 */
	private boolean renderPaused = false;

	private ITouchEvent touchEventHandler;
	private Runnable pendingTask;

	private GLViewTree rootView = new GLViewTree();

	/**
	 * Returns false without running the task when no view is active; otherwise the task runs later
	 * on the GL thread, not before this returns.
	 */
	public static boolean postToRender(Runnable runnable){
		if(activeView == null){
			return false;
		}
		activeView.queueRunnable(runnable);
		return true;
	}

	public GLUIView(Context context, AttributeSet attrs){
		super(context, attrs);
		activeView = this;
		initView(context);
	}

	public void pauseRender(){
		renderPaused = true;
	}

	public boolean isRenderPaused(){
		return renderPaused;
	}

	public void resumeRender(){
		renderPaused = false;
	}

	public GLView getGLRootView(){
		return rootView.getRoot();
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touch input is ignored until onSizeChanged has run the pending task and fetched
		// the handler.
		if(touchEventHandler == null){
			return false;
		}
		// The detector fires the gesture callbacks below. ACTION_UP is forwarded separately
		// because the gesture listener has no plain up callback.
		boolean ret = gestureDetector.onTouchEvent(event);
		if(event.getAction() == MotionEvent.ACTION_UP){
			// Coordinates are copied now because the framework reuses MotionEvent objects after
			// dispatch, so the queued task must not hold the event.
			final float x = event.getX();
			final float y = event.getY();

			this.queueEvent(new Runnable() {

				@Override
				public void run() {
					touchEventHandler.onTouchUp(x,y);
				}
			});
		}
		return ret;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		final float x = e.getX();
		final float y = e.getY();

		this.queueEvent(new Runnable() {

			@Override
			public void run() {
				touchEventHandler.onTouchDown(x,y);
			}
		});
		// Returning true makes the detector report ACTION_DOWN as consumed, so this view keeps
		// receiving the rest of the gesture.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		final float x = e.getX();
		final float y = e.getY();
		this.queueEvent(new Runnable() {

			@Override
			public void run() {
				touchEventHandler.onShowPress(x,y);
			}
		});
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		final float x = e.getX();
		final float y = e.getY();
		this.queueEvent(new Runnable() {

			@Override
			public void run() {
				touchEventHandler.onSingleTapUp(x,y);
			}
		});
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		final float x1 = e1.getX();
		final float y1 = e1.getY();
		final float x2 = e2.getX();
		final float y2 = e2.getY();

		this.queueEvent(new Runnable() {
			@Override
			public void run() {
				touchEventHandler.onScroll(x1,y1,x2,y2,distanceX,distanceY);
			}
		});
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		final float x = e.getX();
		final float y = e.getY();
		this.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				// Unlike the other handlers, long press also passes the active view.
				touchEventHandler.onLongPress(activeView,x,y);
			}
		});		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		final float x1 = e1.getX();
		final float y1 = e1.getY();
		final float x2 = e2.getX();
		final float y2 = e2.getY();
		this.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				touchEventHandler.onFling(x1,y1,x2,y2,velocityX,velocityY);
			}
		});
		return false;
	}


	/**
	 * If this is still the active view, the static reference is cleared first so postToRender stops
	 * queueing and shared GL resources are released. The renderer is released before super stops
	 * the GL thread.
	 */
	@Override
	protected void onDetachedFromWindow(){
		boolean wasActive = activeView == this;
		if(wasActive){
			activeView = null;
		}
		renderer.release();
		if(wasActive){
			GLResourceManager.getInstance().releaseAll();
		}
		super.onDetachedFromWindow();
	}


	@Override
	public void onSurfaceReady() {
		GLRender.checkRenderThread();
	}

	@Override
	public void onSizeChanged(int w, int h) {
		// Runs once: later size changes find pendingTask null and do nothing. The handler is
		// fetched after the task, so touches are handled only once the tree is set up.
		if(pendingTask != null){
			pendingTask.run();
			touchEventHandler = renderer.getTouchEvent();
			pendingTask = null;
		}
	}

	@Override
	public void onPauseChanged(boolean change) {
		// true switches to on-demand rendering and false to continuous; requestRender then draws
		// one frame so the change shows at once.
		if(change){
			this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}else{
			this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}
		
		this.requestRender();
	}

	public void queueRunnable(final Runnable runnable){
		// Null tasks are dropped rather than queued.
		if(runnable == null)return;
		this.queueEvent(runnable);
	}

	private void initView(Context context){

		GLMatrixManager.getInstance().loadResources(context.getResources());
		gestureDetector = new GestureDetector(context,this);
		renderer = new GLRender(this,rootView);

		// GLSurfaceView needs the EGL version, config chooser, surface format and wrapper set
		// before setRenderer; the render mode is set after it.
		if(GLConfig.getInstance().isGLES20Supported()){
			this.setEGLContextClientVersion(2);
		}

		this.setEGLConfigChooser(new GLConfigChooser());
		SurfaceHolder holder = this.getHolder();
		// TRANSLUCENT lets content behind the surface show through transparent pixels.
		holder.setFormat(PixelFormat.TRANSLUCENT);
		this.setGLWrapper(new GLDebugWrapper(GLConfig.getInstance().getDebugFlags(), GLConfig.getInstance().getDebugLog()));
		this.setRenderer(renderer);

		this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		// Keeps the EGL context, and so the uploaded textures, across pause where the device
		// allows it.
		this.setPreserveEGLContextOnPause(true);

	}

	public GLView getRenderRoot() {
		return rootView.getRoot();
	}

	/**
	 * The task runs once, from the renderer's size callback, before touch events are handled.
	 * @param task initialization work for the view tree
     */
	public void setPendingTask(final Runnable task) {
		// A second task is ignored while one is pending. Before the task is stored, the listener
		// is installed and the view tree and matrix manager are released, so the task starts from
		// empty state.
		if(pendingTask != null || task == null)return;
		setOnTouchListener(this);
		rootView.getRoot();
		rootView.release();

		GLMatrixManager.getInstance().release();
		this.pendingTask = task;
	}

}
