package com.galvano.browser.tabswitch.gl_draw.data;

import android.opengl.GLES20;

import com.galvano.browser.tabswitch.gl_draw.gl_base.GLRender;

import java.util.HashSet;
import java.util.Set;

/**
 * The GL textures the views created, so they can be freed together.
 */
public class GLResourceManager {
    private static GLResourceManager instance;
    private final Set<Integer> textures = new HashSet<Integer>();

    public static synchronized GLResourceManager getInstance() {
        if (instance == null) {
            instance = new GLResourceManager();
        }
        return instance;
    }

    public synchronized void addTexture(int id) {
        textures.add(id);
    }

    /**
     * On the render thread the texture is deleted at once; otherwise it goes with its context.
     */
    public synchronized void deleteTexture(int id) {
        if (textures.remove(id) && GLRender.isRenderThread()) {
            GLES20.glDeleteTextures(1, new int[] {id}, 0);
        }
    }

    public synchronized void releaseAll() {
        if (GLRender.isRenderThread()) {
            for (int id : textures) {
                GLES20.glDeleteTextures(1, new int[] {id}, 0);
            }
        }
        textures.clear();
    }
}
