/*
 * Implements the matrix and drawing interface on the OpenGL ES 1.x fixed-function pipeline, so
 * each transform is a direct call on the GL matrix of whichever mode is current. setupGl turns on
 * blending, 2D texturing and the texture, vertex and color client arrays. setScreenSize then sets
 * a top-left-origin orthographic projection and leaves the model-view matrix current, which
 * translate, rotate and the push/pop pairs act on. drawBuffers relies on the enabled arrays and
 * restores any it turned off. readMatrix and the all-mode push/pop cast to GL11 to read matrices
 * back from GL.
 */
package com.galvano.browser.tabswitch.gl_draw.gl_base;

import android.content.res.Resources;
import android.opengl.GLES10;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class FixedMatrixManager extends GLComponent implements GLMatrixManager.IGLMatrix {
    /**
     * Single save slot for pushMatrix(all): projection goes in 0..15 and model-view in 16..31. A
     * second all-mode push overwrites the first, so these calls do not nest.
     */
    private float[] matrixStack = new float[32];
    @Override
    public void loadResources(Resources res){
    }

    @Override
    public void setupGl(GL10 gl) {
        beginCall();
        gl.glEnable(GLES10.GL_BLEND);
        // A source factor of ONE with ONE_MINUS_SRC_ALPHA blends colors whose RGB has already been
        // multiplied by alpha.
        gl.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GLES10.GL_TEXTURE_2D);
        gl.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GLES10.GL_COLOR_ARRAY);
        endCall();
    }

    @Override
    public void setScreenSize(GL10 gl, int w, int h){
        beginCall();
        setViewport(gl, 0, 0, w, h);
        setProjectionMode(gl, false);
        loadIdentity(gl);
        // Bottom=h and top=0 flip the y axis so (0,0) is the top-left pixel; on a 1080x1920
        // surface, y=1920 maps to the bottom edge. glOrthof multiplies onto the current matrix,
        // which is why the identity is loaded first.
        setOrtho(gl, 0, w, h, 0, -1, 1);
        // Leaves model-view current so later translate and rotate calls do not touch the
        // projection.
        setProjectionMode(gl, true);
        endCall();
    }

    @Override
    public void clearScreen(GL10 gl){
        // Resets whichever matrix mode is current, which is model-view after setScreenSize.
        loadIdentity(gl);
        gl.glClear(GLES10.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void readMatrix(GL10 gl, float[] matrix){
        // Arrays shorter than 16 floats are left unchanged rather than overrun.
        if(matrix.length < 16){
            return;
        }
        GL11 gl11 = (GL11) gl;
        gl11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, matrix, 0);
    }
    @Override
    public void setProjectionMode(GL10 gl, boolean modelView){
        if(modelView){
            gl.glMatrixMode(GLES10.GL_MODELVIEW);
        }
        else{
            gl.glMatrixMode(GLES10.GL_PROJECTION);
        }
    }
    @Override
    public void loadIdentity(GL10 gl){
        gl.glLoadIdentity();
    }
    @Override
    public void setViewport(GL10 gl, int x, int y, int w, int h){
        gl.glViewport(x, y, w, h);
    }
    @Override
    public void setOrtho(GL10 gl, float left, float right, float bottom, float top, float zNear, float zFar){
        gl.glOrthof(left, right, bottom, top, zNear, zFar);
    }
    @Override
    public void translate(GL10 gl, float x, float y, float z){
        gl.glTranslatef(x, y, z);
    }
    @Override
    public void rotate(GL10 gl, float angle, float x, float y, float z){
        gl.glRotatef(angle, x, y, z);
    }
    @Override
    public void pushMatrix(GL10 gl, boolean all){
        if(all){
            GL11 gl11 = (GL11) gl;
            // Reads both matrices back instead of using the GL stack, because glPushMatrix saves
            // only the current mode's matrix.
            gl11.glGetFloatv(GL11.GL_PROJECTION_MATRIX,
                    matrixStack, 0);

            gl11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX,
                    matrixStack, 16);
        }
        else{
            gl.glPushMatrix();
        }

    }
    @Override
    public void popMatrix(GL10 gl, boolean all){
        if(all){
            // Restores projection and then model-view, so model-view is the current mode
            // afterwards whatever it was before the push.
            gl.glMatrixMode(GLES10.GL_PROJECTION);
            gl.glLoadMatrixf(matrixStack, 0);
            gl.glMatrixMode(GLES10.GL_MODELVIEW);
            gl.glLoadMatrixf(matrixStack, 16);
        }
        else{
            gl.glPopMatrix();
        }
    }
    @Override
    public void beginMatrix(GL10 gl) {
        pushMatrix(gl, false);
    }
    @Override
    public void endMatrix(GL10 gl) {
        popMatrix(gl, false);
    }
    @Override
    public void drawBuffers(GL10 gl, FloatBuffer texBuffer,
                            FloatBuffer colorBuffer, FloatBuffer vertexBuffer,
                            ByteBuffer indicesBuffer){
        boolean tex = texBuffer != null;
        boolean color = colorBuffer != null;
        if(vertexBuffer == null){
            return;
        }
        beginCall();

        if(tex){
            gl.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, texBuffer);
        }
        else{
            // With no texture coordinates, unbinding the texture keeps an earlier texture from
            // being applied to this shape.
            gl.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
            gl.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        }
        if(color){
            gl.glColorPointer(4, GLES10.GL_FLOAT, 0, colorBuffer);
        }
        else{
            gl.glDisableClientState(GLES10.GL_COLOR_ARRAY);
        }

        gl.glVertexPointer(2, GLES10.GL_FLOAT, 0, vertexBuffer);
        if(indicesBuffer == null){
            // No index buffer means the vertices form one quad: four two-float vertices drawn as a
            // triangle strip.
            gl.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);
        }
        else{
            // The index buffer's capacity, not its remaining count, is the number of byte indices
            // drawn, so the buffer must hold exactly the triangle list.
            gl.glDrawElements(GLES10.GL_TRIANGLES, indicesBuffer.capacity(),
                    GLES10.GL_UNSIGNED_BYTE, indicesBuffer);
        }
        // Re-enables the arrays disabled above so the next draw finds the state setupGl set up.
        if(!tex){
            gl.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        }
        if(!color){
            gl.glEnableClientState(GLES10.GL_COLOR_ARRAY);
        }
        endCall();
    }
}
