package com.galvano.browser.tabswitch.gl_draw.igl_draw;

import com.galvano.browser.tabswitch.gl_draw.GLUIView;

/**
 * Gestures on the GL view, in view pixels, delivered on the render thread.
 */
public interface ITouchEvent {
    void onTouchDown(float x, float y);

    void onTouchUp(float x, float y);

    void onShowPress(float x, float y);

    void onSingleTapUp(float x, float y);

    void onScroll(float x1, float y1, float x2, float y2, float distanceX, float distanceY);

    void onLongPress(GLUIView view, float x, float y);

    void onFling(float x1, float y1, float x2, float y2, float velocityX, float velocityY);
}
