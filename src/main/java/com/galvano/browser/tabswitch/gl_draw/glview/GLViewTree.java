/*
 * Acts as the renderer's scene for one GL surface. Surface creation sets up GL through the shared
 * GLMatrixManager. A size change passes the new size to it and lays the root out over the whole
 * surface. Each frame clears the screen, then draws the root and its overlay unless the scene is
 * paused. The root is made lazily under this object's lock, and release destroys it; a later
 * getRoot makes a fresh, empty one. Each touch callback walks the root's direct children and
 * passes the same arguments to those that implement ITouchEvent, so the root itself and deeper
 * descendants get nothing from here.
 */
package com.galvano.browser.tabswitch.gl_draw.glview;

import com.galvano.browser.tabswitch.gl_draw.GLUIView;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLMatrixManager;
import com.galvano.browser.tabswitch.gl_draw.igl_draw.IScene;
import com.galvano.browser.tabswitch.gl_draw.igl_draw.ITouchEvent;

import javax.microedition.khronos.opengles.GL10;

/**
 * The scene of a GLUIView: one root view covering the surface. Touches go to the root's children
 * that take them.
 */
public class GLViewTree implements IScene, ITouchEvent {
    /**
     * Created on demand by getRoot and set to null by release; both methods lock on this object.
     */
    private GLView root;
    /**
     * While true, frames are still cleared but nothing is drawn.
     */
    private boolean paused;

    public synchronized GLView getRoot() {
        if (root == null) {
            root = new GLView();
        }
        return root;
    }

    @Override
    public void onSurfaceCreated(GL10 gl) {
        GLMatrixManager.getInstance().setupGl(gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLMatrixManager.getInstance().setScreenSize(gl, width, height);
        // The root starts at the surface origin and takes its full size, for example 0, 0, 1080,
        // 1920.
        getRoot().setLayout(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Clearing comes before the paused check, so a paused scene shows a blank frame rather
        // than the last picture.
        GLMatrixManager.getInstance().clearScreen(gl);
        if (paused) {
            return;
        }
        // If release ran before this frame, getRoot builds a new empty root, so drawing never
        // reaches a null root.
        GLView view = getRoot();
        view.draw(gl);
        view.drawOverlay(gl);
    }

    @Override
    public synchronized void release() {
        // A second release finds null and does nothing.
        if (root != null) {
            root.destroy();
            root = null;
        }
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public ITouchEvent getTouchEvent() {
        // The scene is its own touch receiver and fans each event out to the root's children.
        return this;
    }

    @Override
    public void onTouchDown(float x, float y) {
        // Every matching child gets the event in getChildren order; nothing stops delivery once
        // one child has handled it.
        for (GLView child : getRoot().getChildren()) {
            if (child instanceof ITouchEvent) {
                ((ITouchEvent) child).onTouchDown(x, y);
            }
        }
    }

    @Override
    public void onTouchUp(float x, float y) {
        for (GLView child : getRoot().getChildren()) {
            if (child instanceof ITouchEvent) {
                ((ITouchEvent) child).onTouchUp(x, y);
            }
        }
    }

    @Override
    public void onShowPress(float x, float y) {
        for (GLView child : getRoot().getChildren()) {
            if (child instanceof ITouchEvent) {
                ((ITouchEvent) child).onShowPress(x, y);
            }
        }
    }

    @Override
    public void onSingleTapUp(float x, float y) {
        for (GLView child : getRoot().getChildren()) {
            if (child instanceof ITouchEvent) {
                ((ITouchEvent) child).onSingleTapUp(x, y);
            }
        }
    }

    @Override
    public void onScroll(float x1, float y1, float x2, float y2, float distanceX, float distanceY) {
        for (GLView child : getRoot().getChildren()) {
            if (child instanceof ITouchEvent) {
                ((ITouchEvent) child).onScroll(x1, y1, x2, y2, distanceX, distanceY);
            }
        }
    }

    @Override
    public void onLongPress(GLUIView view, float x, float y) {
        for (GLView child : getRoot().getChildren()) {
            if (child instanceof ITouchEvent) {
                ((ITouchEvent) child).onLongPress(view, x, y);
            }
        }
    }

    @Override
    public void onFling(float x1, float y1, float x2, float y2, float velocityX, float velocityY) {
        for (GLView child : getRoot().getChildren()) {
            if (child instanceof ITouchEvent) {
                ((ITouchEvent) child).onFling(x1, y1, x2, y2, velocityX, velocityY);
            }
        }
    }
}
