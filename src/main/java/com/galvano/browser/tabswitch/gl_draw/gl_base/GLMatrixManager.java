/*
 * Gives the rest of the renderer one entry point for transforms, screen setup and buffer drawing,
 * whichever OpenGL ES version is in use. The lazily created singleton picks its delegate once, on
 * the first getInstance call: the shader-based manager when GLConfig asks for GLES 2.0, otherwise
 * the fixed-function one. Each public method forwards unchanged to that delegate. Callers
 * therefore follow the delegate's order: loadResources before setupGl, then setScreenSize before
 * drawing.
 */
package com.galvano.browser.tabswitch.gl_draw.gl_base;

import android.content.res.Resources;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLMatrixManager extends GLComponent{
    /**
     * Contract that both back ends implement. Matrix calls act on model-view when
     * setProjectionMode was last given true and on the projection otherwise. beginMatrix and
     * endMatrix bracket a local transform. drawBuffers takes two-float vertices, optional
     * four-float colors and optional two-float texture coordinates.
     */
    public interface IGLMatrix{
        public void loadResources(Resources res);
        public void setupGl(GL10 gl);
        public void release();
        public void setScreenSize(GL10 gl, int w, int h);
        public void clearScreen(GL10 gl);
        public void readMatrix(GL10 gl, float[] matrix);
        public void setProjectionMode(GL10 gl, boolean modelView);
        public void loadIdentity(GL10 gl);
        public void setViewport(GL10 gl, int x, int y, int w, int h);
        public void setOrtho(GL10 gl, float left, float right, float bottom, float top, float zNear, float zFar);
        public void translate(GL10 gl, float x, float y, float z);
        public void rotate(GL10 gl, float angle, float x, float y, float z);
        public void pushMatrix(GL10 gl, boolean all);
        public void popMatrix(GL10 gl, boolean all);
        public void beginMatrix(GL10 gl);
        public void endMatrix(GL10 gl);
        public void drawBuffers(GL10 gl, FloatBuffer texBuffer,
                                FloatBuffer colorBuffer, FloatBuffer vertexBuffer,
                                ByteBuffer indicesBuffer);
    }
    private static GLMatrixManager instance = null;
    /**
     * Fixed for the singleton's lifetime, so changing GLConfig after the first getInstance call
     * does not switch back ends.
     */
    private IGLMatrix matrix = null;
    private GLMatrixManager(){
        if(GLConfig.getInstance().useGLES20()){
            matrix = new ShaderMatrixManager();
        }
        else{
            matrix = new FixedMatrixManager();
        }
    }
    /**
     * Creates the instance on the first call and chooses the back end at that moment.
     */
    public static GLMatrixManager getInstance(){
        if (instance == null){
            instance = new GLMatrixManager();
        }
        return instance;
    }
    @Override
    public void release() {
        // Releases this component's own state first, then the delegate's.
        super.release();
        matrix.release();
    }

    public void loadResources(Resources res){
        matrix.loadResources(res);
    }
    public void setupGl(GL10 gl) {
        matrix.setupGl(gl);
    }

    public void setScreenSize(GL10 gl, int w, int h){
        matrix.setScreenSize(gl, w, h);
    }

    public void clearScreen(GL10 gl){
        matrix.clearScreen(gl);
    }

    /**
     * The parameter shadows the field, hence this.matrix for the delegate.
     */
    public void readMatrix(GL10 gl, float[] matrix){
        this.matrix.readMatrix(gl, matrix);
    }
    public void setProjectionMode(GL10 gl, boolean modelView){
        matrix.setProjectionMode(gl, modelView);
    }
    public void loadIdentity(GL10 gl){
        matrix.loadIdentity(gl);
    }
    public void setViewport(GL10 gl, int x, int y, int w, int h){
        matrix.setViewport(gl, x, y, w, h);
    }
    public void setOrtho(GL10 gl, float left, float right, float bottom, float top, float zNear, float zFar){
        matrix.setOrtho(gl, left, right, bottom, top, zNear, zFar);
    }
    public void translate(GL10 gl, float x, float y, float z){
        matrix.translate(gl, x, y, z);
    }
    public void rotate(GL10 gl, float angle, float x, float y, float z){
        matrix.rotate(gl, angle, x, y, z);
    }
    public void pushMatrix(GL10 gl, boolean all){
        matrix.pushMatrix(gl, all);
    }
    public void popMatrix(GL10 gl, boolean all){
        matrix.popMatrix(gl, all);
    }
    public void beginMatrix(GL10 gl){
        matrix.beginMatrix(gl);
    }
    public void endMatrix(GL10 gl){
        matrix.endMatrix(gl);
    }
    public void drawBuffers(GL10 gl, FloatBuffer texBuffer,
                            FloatBuffer colorBuffer, FloatBuffer vertexBuffer,
                            ByteBuffer indicesBuffer){
        matrix.drawBuffers(gl, texBuffer, colorBuffer, vertexBuffer, indicesBuffer);
    }
}
