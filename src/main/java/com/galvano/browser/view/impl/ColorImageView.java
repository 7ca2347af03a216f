/*
 * Darkens its drawable while pressed by applying a multiply color filter, and removes the filter
 * when the pressed state ends or a touch is released. A field remembers the applied state so the
 * filter only changes on a real transition.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 按下时变暗的 ImageView
 */
public class ColorImageView extends ImageView {
    private boolean pressed = false;
    
    public ColorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onFilterTouchEventForSecurity(MotionEvent event) {
        // Every touch event passes through this hook first, so the darkening is cleared on release
        // even before the pressed state changes.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            applyPressedFilter(false);
        }
        return super.onFilterTouchEventForSecurity(event);
    }

    @Override
    public void setPressed(boolean pressed) {
        this.applyPressedFilter(pressed);
        super.setPressed(pressed);
    }
    
    private void applyPressedFilter(boolean pressed) {
        Drawable drawable = this.getDrawable();
        // With no drawable the field isn't updated, so a drawable set later is not darkened until
        // the state changes again.
        if(drawable != null && this.pressed != pressed) {
            this.pressed = pressed;
            if(this.pressed) {
                // Multiplying by 153 on each channel scales colours to 153/255, that is 60 %
                // brightness.
                drawable.setColorFilter(Color.rgb(153, 153, 153), PorterDuff.Mode.MULTIPLY);
            } else {
                drawable.clearColorFilter();
            }
            this.invalidate();
        }
    }

}
