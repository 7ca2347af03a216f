/*
 * Implements the matrix and drawing interface on OpenGL ES 2.0 by keeping the matrices in memory
 * and passing them to a shader program as uniforms. loadResources must run first, to read both
 * shader sources and fill the white color buffer. setupGl then compiles and links the program,
 * makes it current and looks up its uniform and attribute locations. Transform calls edit the
 * model-view or projection half of the shared matrix array, chosen by setProjectionMode, and
 * nothing reaches GL until drawBuffers uploads the matrices just before drawing. Push and pop save
 * and restore both halves together on a Java stack.
 */
package com.galvano.browser.tabswitch.gl_draw.gl_base;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.tabswitch.gl_draw.util.BufferUtils;
import com.galvano.browser.tabswitch.gl_draw.util.ShaderUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

public class ShaderMatrixManager extends GLComponent implements GLMatrixManager.IGLMatrix{
    private int program;
    /**
     * Uniform and attribute handles are looked up in setupGl and refer to the program created
     * there.
     */
    private int mvpLocation;
    private int mvLocation;
    private int textureLocation;
    private int useTextureLocation;
    private int positionLocation;
    private int colorLocation;
    private int texCoordLocation;
    /**
     * Each entry is a full 32-float copy, so a pop restores the projection as well as the
     * model-view.
     */
    private Stack<float[]> matrixStack = new Stack<float[]>();
    private String vertexShaderSource;
    private String fragmentShaderSource;
    private boolean modelViewMode = false; //true for modelView, false for projection
    // [0..15] model-view matrix, [16..31] projection matrix
    private float[] matrix = new float[32];
    /**
     * Scratch output for the combined matrix, rewritten on each draw.
     */
    private float[] mvpMatrix = new float[16];
    /**
     * 36 floats give four-float RGBA for nine vertices. loadResources fills it with 1.0, and it is
     * used in place of colors when drawBuffers gets none.
     */
    private FloatBuffer whiteColors = BufferUtils.createFloatBuffer(36);
    private void uploadMatrices(GL10 gl) {
        GLES20.glUniformMatrix4fv(mvLocation, 1, false, matrix, 0);
        // multiplyMM takes the projection (offset 16) as the left operand and the model-view
        // (offset 0) as the right. The result is P × MV, so each vertex is transformed by the
        // model-view first.
        Matrix.multiplyMM(mvpMatrix, 0, matrix, 16, matrix, 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
    }

    @Override
    public void loadResources(Resources res){
        vertexShaderSource = ShaderUtils.readShaderSource(res, R.raw.per_pixel_vertex_shader);
        fragmentShaderSource = ShaderUtils.readShaderSource(res, R.raw.per_pixel_fragment_shader);
        // An absolute put(i, ...) leaves the buffer position unchanged for the attribute pointer
        // that later reads it.
        for (int i = 0; i < whiteColors.capacity(); ++i) {
            whiteColors.put(i, 1.0f);
        }
    }

    @Override
    public void setupGl(GL10 gl) {
        beginCall();
        // The attribute names are passed to createProgram in position, color, texture-coordinate
        // order.
        program = ShaderUtils.createProgram(
                ShaderUtils.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource),
                ShaderUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource),
                new String[]{"a_Position",
                        "a_Color"
                        ,"a_TexCoordinate"});
        GLES20.glUseProgram(program);
        mvpLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        mvLocation = GLES20.glGetUniformLocation(program, "u_MVMatrix");
        textureLocation = GLES20.glGetUniformLocation(program, "u_Texture");
        useTextureLocation = GLES20.glGetUniformLocation(program, "u_use_texture");
        positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        colorLocation = GLES20.glGetAttribLocation(program, "a_Color");
        texCoordLocation = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
        // Uses the same premultiplied-alpha blending as the fixed-function back end.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        endCall();
    }

    @Override
    public void setScreenSize(GL10 gl, int w, int h){
        beginCall();
        setViewport(gl, 0, 0, w, h);
        setProjectionMode(gl, false);
        loadIdentity(gl);
        // orthoM overwrites the projection outright. With bottom=h and top=0, the y axis points
        // down, so (0,0) is the top-left pixel.
        setOrtho(gl, 0, w, h, 0, -1, 1);
        // Sends later transforms to the model-view half.
        setProjectionMode(gl, true);
        endCall();
    }

    @Override
    public void clearScreen(GL10 gl){
        // Resets whichever half is selected, which is model-view after setScreenSize.
        loadIdentity(gl);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void readMatrix(GL10 gl, float[] matrix){
        if(matrix.length < 16){
            return;
        }
        // Copies only the model-view half, matching what the fixed-function back end reads from
        // GL.
        for (int i = 0; i < 16; ++i) {
            matrix[i] = this.matrix[i];
        }
    }
    @Override
    public void setProjectionMode(GL10 gl, boolean modelView){
        modelViewMode = modelView;
    }
    @Override
    public void loadIdentity(GL10 gl){
        // Offset 0 addresses the model-view half and 16 the projection. The mode starts as
        // projection until setProjectionMode(true) is called.
        int offset = modelViewMode ? 0 : 16;
        Matrix.setIdentityM(matrix, offset);
    }
    @Override
    public void setViewport(GL10 gl, int x, int y, int w, int h){
        GLES20.glViewport(x, y, w, h);
    }
    @Override
    public void setOrtho(GL10 gl, float left, float right, float bottom, float top, float zNear, float zFar){
        int offset = modelViewMode ? 0 : 16;
        Matrix.orthoM(matrix, offset, left, right, bottom, top, zNear, zFar);
    }
    @Override
    public void translate(GL10 gl, float x, float y, float z){
        int offset = modelViewMode ? 0 : 16;
        // translateM post-multiplies in place, so a translate after a rotate moves along the
        // rotated axes.
        Matrix.translateM(matrix, offset, x, y, z);
    }
    @Override
    public void rotate(GL10 gl, float angle, float x, float y, float z){
        int offset = modelViewMode ? 0 : 16;
        // The angle is in degrees.
        Matrix.rotateM(matrix, offset, angle, x, y, z);
    }
    @Override
    public void pushMatrix(GL10 gl, boolean value){
        // The flag is ignored here: both halves are saved on each push.
        matrixStack.push(matrix.clone());
    }
    @Override
    public void popMatrix(GL10 gl, boolean value){
        // Popping an empty stack throws EmptyStackException, so each pop needs a matching earlier
        // push.
        matrix = matrixStack.pop().clone();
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
        // Sets u_use_texture to 1.0 when texture coordinates are supplied and 0.0 otherwise.
        GLES20.glUniform1f(useTextureLocation, tex ? 1.0f : 0.0f);
        if(tex){
            // The sampler reads texture unit 0, so the texture must be bound on that unit.
            GLES20.glUniform1i(textureLocation, 0);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
        }
        else{
            // Disabled so a texture-coordinate array left over from an earlier draw is not read.
            GLES20.glDisableVertexAttribArray(texCoordLocation);
        }
        if(!color){
            // Missing colors are replaced by the all-white buffer, one RGBA entry per vertex.
            colorBuffer = whiteColors;
        }
        GLES20.glEnableVertexAttribArray(colorLocation);
        GLES20.glVertexAttribPointer(colorLocation, 4, GLES20.GL_FLOAT, false, 0, colorBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        // Matrices are uploaded on each draw, so transforms made between draws take effect without
        // any extra call.
        uploadMatrices(gl);

        if(indicesBuffer == null){
            // Without indices, four two-float vertices form one quad drawn as a triangle strip.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
        else{
            // The index count is the buffer's capacity, read as unsigned bytes, so at most 256
            // distinct vertices can be addressed.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indicesBuffer.capacity(),
                    GLES20.GL_UNSIGNED_BYTE, indicesBuffer);
        }
        endCall();
    }
}
