/*
 * Each view keeps its bounds in parent coordinates plus a translation, a rotation, optional
 * TextureData and the GL texture id made from it. draw, on the render thread, applies the view's
 * transform and draws its own quad. It then shifts by the bounds' top-left corner so the children
 * draw in this view's coordinates, and restores the transform. drawContent uploads the texture the
 * first time it finds no id and registers it with GLResourceManager. freeTexture deletes it, and
 * destroy does so for the whole subtree.
 */
package com.galvano.browser.tabswitch.gl_draw.glview;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.galvano.browser.tabswitch.gl_draw.data.AlphaManager;
import com.galvano.browser.tabswitch.gl_draw.data.GLResourceManager;
import com.galvano.browser.tabswitch.gl_draw.data.TextureData;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLMatrixManager;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLRender;
import com.galvano.browser.tabswitch.gl_draw.util.BufferUtils;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * A node of the GL view tree: a rectangle in its parent's coordinates, drawn with its texture,
 * then its children in its own coordinates. Translation and rotation (about the rotation centre)
 * move it and its children.
 */
public class GLView {
    private final RectF bounds = new RectF();
    private final List<GLView> children = new ArrayList<GLView>();
    private GLView parent;
    private TextureData texture;
    /**
     * 0 means not uploaded; drawContent uploads the current texture while it is 0.
     */
    private int textureId;
    private boolean visible = true;
    private boolean animating;
    private float alpha = 1.0F;
    private float rotation;
    private float[] rotationCenter = new float[2];
    private float[] translation = new float[2];
    /**
     * Reused every frame: four x, y corners, their fixed texture coordinates and one RGBA colour
     * per corner.
     */
    private final FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(8);
    private final FloatBuffer texBuffer = BufferUtils.createFloatBuffer(8);
    private final FloatBuffer colorBuffer = BufferUtils.createFloatBuffer(16);

    public GLView() {
        // Corners in the same order that drawContent writes its vertices, so bitmap row 0 lands on
        // bounds.top.
        texBuffer.put(new float[] {0, 0, 0, 1, 1, 0, 1, 1}).position(0);
    }

    public void setTexture(TextureData data, boolean freeOld) {
        // freeOld deletes the old GL texture; otherwise only its id is forgotten and it stays in
        // GLResourceManager until releaseAll. Either way the id is then 0, so the new data is
        // uploaded on the next draw.
        if (freeOld) {
            freeTexture();
        } else {
            textureId = 0;
        }
        texture = data;
    }

    public TextureData getTexture() {
        return texture;
    }

    /**
     * x, y, width, height.
     */
    public void setLayout(float... layout) {
        // For example, (10, 20, 100, 50) gives bounds from 10,20 to 110,70.
        bounds.set(layout[0], layout[1], layout[0] + layout[2], layout[1] + layout[3]);
    }

    public void setRect(RectF rect) {
        bounds.set(rect);
    }

    public RectF getBounds() {
        // A copy, so callers cannot change the view's bounds.
        return new RectF(bounds);
    }

    public RectF getDisplayBounds() {
        RectF display = new RectF(bounds);
        // Adds the translation only; the rotation is not applied.
        display.offset(translation[0], translation[1]);
        return display;
    }

    public float getWidth() {
        return bounds.width();
    }

    public float getHeight() {
        return bounds.height();
    }

    public void setTop(float top) {
        // Moves the bounds vertically and keeps their height.
        bounds.offsetTo(bounds.left, top);
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }

    /**
     * The size the view wants: its texture's, else its bounds'.
     */
    public float[] measure() {
        if (texture != null && texture.getBitmap() != null) {
            return new float[] {texture.getWidth(), texture.getHeight()};
        }
        return new float[] {bounds.width(), bounds.height()};
    }

    public void addChild(GLView child) {
        children.add(child);
        // attach sets the parent and keeps the child's current visibility.
        child.attach(this, child.isVisible());
    }

    public void removeChild(GLView child) {
        if (children.remove(child)) {
            // Only unlinks the child; the caller destroys it if needed, as buildScene does.
            child.parent = null;
        }
    }

    public List<GLView> getChildren() {
        return children;
    }

    public void attach(GLView parentView, boolean visible) {
        parent = parentView;
        this.visible = visible;
    }

    public GLView getParent() {
        return parent;
    }

    public void setRotationCenter(float x, float y) {
        rotationCenter = new float[] {x, y};
    }

    public void setTranslation(float[] translation) {
        // Cloned, so a later change to the caller's array does not move the view.
        this.translation = translation.clone();
    }

    public float[] getTranslation() {
        return translation.clone();
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public boolean isAnimating() {
        return animating;
    }

    protected void beginDraw() {
        GLRender.checkRenderThread();
    }

    protected void endDraw() {
    }

    public void applyTransform(GL10 gl) {
        GLMatrixManager gm = GLMatrixManager.getInstance();
        // The matrix opened here is closed in restoreTransform, so the two calls must stay paired.
        // With a rotation, the view moves to the rotation centre, turns about z and moves back, so
        // it turns about that point.
        gm.beginMatrix(gl);
        gm.translate(gl, translation[0], translation[1], 0);
        if (rotation != 0) {
            gm.translate(gl, rotationCenter[0], rotationCenter[1], 0);
            gm.rotate(gl, rotation, 0, 0, 1);
            gm.translate(gl, -rotationCenter[0], -rotationCenter[1], 0);
        }
    }

    public void restoreTransform(GL10 gl) {
        GLMatrixManager.getInstance().endMatrix(gl);
    }

    public void draw(GL10 gl) {
        // A hidden view skips its children as well.
        if (!visible) {
            return;
        }
        applyTransform(gl);
        drawContent(gl);
        if (!children.isEmpty()) {
            GLMatrixManager gm = GLMatrixManager.getInstance();
            gm.beginMatrix(gl);
            // A child at 10,10 inside a view whose bounds start at 50,50 draws at 60,60, plus both
            // views' translations.
            gm.translate(gl, bounds.left, bounds.top, 0);
            for (GLView child : children) {
                child.draw(gl);
            }
            gm.endMatrix(gl);
        }
        restoreTransform(gl);
    }

    /**
     * Only recurses; the base view draws no overlay of its own.
     */
    public void drawOverlay(GL10 gl) {
        for (GLView child : children) {
            child.drawOverlay(gl);
        }
    }

    /**
     * Draws the texture over the bounds; a view without a texture draws nothing.
     */
    public void drawContent(GL10 gl) {
        // Empty bounds means zero or negative width or height.
        if (texture == null || texture.getBitmap() == null || bounds.isEmpty()) {
            return;
        }
        if (textureId == 0) {
            // Uploads once, with linear filtering and no mipmaps. Clamping to the edge is required
            // for non-power-of-two textures in ES 2.
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
            GLResourceManager.getInstance().addTexture(textureId);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture.getBitmap(), 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
        // Vertices are rebuilt from the bounds every frame, so setLayout takes effect without a
        // new upload.
        vertexBuffer.put(new float[] {bounds.left, bounds.top, bounds.left, bounds.bottom,
                bounds.right, bounds.top, bounds.right, bounds.bottom}).position(0);
        // A view alpha of 0.5 under an AlphaManager alpha of 0.8 gives 0.4 in all four channels of
        // every corner.
        float a = alpha * AlphaManager.getInstance().getAlpha();
        for (int i = 0; i < 4; i++) {
            // Premultiplied, to match the blend function.
            colorBuffer.put(i * 4, a).put(i * 4 + 1, a).put(i * 4 + 2, a).put(i * 4 + 3, a);
        }
        GLMatrixManager.getInstance().drawBuffers(gl, texBuffer, colorBuffer, vertexBuffer, null);
    }

    /**
     * x, y in the parent's coordinates, against rect moved by this view's translation.
     */
    public boolean hitTest(float x, float y, RectF rect) {
        // With a translation of 20, an x of 120 is tested as 100 against rect; rotation is not
        // taken into account.
        return rect.contains(x - translation[0], y - translation[1]);
    }

    public void freeTexture() {
        if (textureId != 0) {
            GLResourceManager.getInstance().deleteTexture(textureId);
            textureId = 0;
        }
    }

    public void destroy() {
        // Frees this texture, then each child's subtree, and clears the children. The parent's
        // list is left as it is, so callers remove the view first.
        freeTexture();
        for (GLView child : children) {
            child.destroy();
        }
        children.clear();
        parent = null;
    }
}
