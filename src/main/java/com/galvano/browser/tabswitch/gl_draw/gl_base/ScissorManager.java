/*
 * Clips drawing to rectangles given in top-left-origin view coordinates by converting them into GL
 * scissor boxes. setFrame records the drawing area's offset and size, and whether y already runs
 * top-down, and turns clipping off. Each clip call then enables the scissor test and sets the box
 * through GLES20.
 */
package com.galvano.browser.tabswitch.gl_draw.gl_base;

import android.graphics.RectF;
import android.opengl.GLES20;

import javax.microedition.khronos.opengles.GL10;

public class ScissorManager extends GLComponent {
    private static ScissorManager instance = null;
    private RectF clipRect = new RectF();
    private float[] size = new float[2];
    private float[] offset = new float[2];
    private boolean flipY = false;

    public static ScissorManager getInstance(){
        if(instance == null){
            instance = new ScissorManager();
        }
        return instance;
    }
    private ScissorManager(){
    }
    public void setFrame(GL10 gl, boolean flipY, float offsetX, float offsetY, float width, float height){
        // A zero width or height leaves the previous frame settings in place.
        if(width == 0 || height == 0) {
            return;
        }
        beginCall();
        this.flipY = flipY;
        // Clipping stays off until the next clip call.
        disableScissor(gl);
        this.size[0] = width;
        this.size[1] = height;

        this.offset[0] = offsetX;
        this.offset[1] = offsetY;

        endCall();
    }
    public void clip(GL10 gl, RectF rect){
        if(rect.isEmpty()){
            return;
        }
        beginCall();
        clipRect.set(rect);
        enableScissor(gl);
        float x, y;
        if(flipY){
            x = offset[0] + clipRect.left;
            y = offset[1] + clipRect.top;
        }
        else{
            // GL scissor origin is the bottom-left corner
            x = offset[0] + clipRect.left;
            // Example: frame height 800, offset 0, rect top 100 and bottom 300 give y = 500 and
            // height 200. That box spans GL rows 500 to 700, which are rows 100 to 300 counted
            // from the top.
            y = size[1] - clipRect.bottom + offset[1];
        }

        // The int casts truncate, so fractional positive edges round down.
        GLES20.glScissor((int)x,
                        (int)y,
                        (int)(clipRect.width()),
                        (int)(clipRect.height()));
        endCall();
    }

    public void enableScissor(GL10 gl){
        beginCall();
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        endCall();
    }
    public void disableScissor(GL10 gl){
        beginCall();
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        endCall();
    }

}
