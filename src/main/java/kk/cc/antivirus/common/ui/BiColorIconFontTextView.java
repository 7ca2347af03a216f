/*
 * Draws icon-font text split vertically into two solid colors, startColor on the left and endColor
 * on the right, with an optional text shadow behind it. The constructors read both colors and the
 * framework shadow attributes. Two-color drawing is switched on only when both colors are set and
 * differ; otherwise the text falls back to one plain color. onDraw puts a hard-stop horizontal
 * gradient into the paint before the normal text drawing, and any plain setTextColor call turns
 * the split off again.
 */
package kk.cc.antivirus.common.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.common.ui.res.Attrs;
import com.galvano.browser.view.IconFontTextView;

public class BiColorIconFontTextView extends IconFontTextView {

    /**
     * These are boxed so that null can mark a color that was never given, which no int color
     * could.
     */
    private Integer startColor = null;
    private Integer endColor = null;
    private boolean biColorEnabled = false;

    private int shadowColor = Color.WHITE;
    private float shadowRadius = .0f;
    private float shadowDx = .0f;
    private float shadowDy = .0f;

    public BiColorIconFontTextView(Context context) {
        super(context);
        initColors(context, null, 0);
        initShadow(context, null, 0);
    }

    public BiColorIconFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors(context, attrs, 0);
        initShadow(context, attrs, 0);
    }

    public BiColorIconFontTextView(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        initColors(context, attrs, defStyle);
        initShadow(context, attrs, defStyle);
    }

    private void initColors(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                Attrs.styleable.BiColorIconFontTextView, defStyle, 0);
        try {
            if (a.hasValue(0)) {
                startColor = a.getColor(0, getCurrentTextColor());
            }
            if (a.hasValue(1)) {
                endColor = a.getColor(1, getCurrentTextColor());
            }
            // If neither color is set, the current text color stays. If exactly one is set, or
            // both are equal, that color becomes the plain color. Only two different colors enable
            // the split.
            if (startColor == null && endColor == null) {
                biColorEnabled = false;
                return;
            } else if (startColor == null) {
                biColorEnabled = false;
                // setTextColor goes through the override below, which also clears biColorEnabled.
                setTextColor(endColor);
                return;
            } else if (endColor == null) {
                biColorEnabled = false;
                setTextColor(startColor);
                return;
            }
            if (startColor.intValue() == endColor.intValue()) {
                biColorEnabled = false;
                setTextColor(startColor);
                return;
            }
            biColorEnabled = true;
        } finally {
            a.recycle();
        }
    }

    /**
     * The framework shadow attributes are copied into fields because onDraw draws its own shadow
     * pass. The defaults give a white shadow with zero radius, which skips that pass.
     */
    private void initShadow(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.shadowColor,
                        android.R.attr.shadowDx,
                        android.R.attr.shadowDy,
                        android.R.attr.shadowRadius},
                defStyle, 0);
        try {
            shadowColor = a.getColor(0, Color.WHITE);
            shadowDx = a.getFloat(1, .0f);
            shadowDy = a.getFloat(2, .0f);
            shadowRadius = a.getFloat(3, .0f);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (biColorEnabled) {
            // With a shadow, the text is first drawn plainly with the shadow layer and no shader,
            // so the shadow sits behind the gradient text drawn next.
            if (shadowRadius > .0f) {
                getPaint().setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                getPaint().setShader(null);
                super.onDraw(canvas);
            }
            // The shadow is cleared before the gradient pass so it is not drawn a second time.
            getPaint().clearShadowLayer();
            final Shader textShader;
            // The gradient runs across the view width at y=0, so the color depends only on x. The
            // two nearly equal middle stops make a hard switch instead of a blend: in a 100 px
            // wide view, text left of about x=50 takes startColor.
            textShader = new LinearGradient(0, 0, getWidth(), 0,
                    new int[]{startColor, startColor, endColor, endColor},
                    new float[]{0, 0.5005f, 0.5004f, 1},
                    Shader.TileMode.CLAMP);
            getPaint().setShader(textShader);
        }
        super.onDraw(canvas);
    }

    /**
     * Equal colors go through setTextColor, which disables the split. Otherwise the fields are
     * set, and invalidate schedules a redraw with the new gradient.
     */
    public void setTextBiColor(int start, int end) {
        if(start == end){
            setTextColor(start);
        } else {
            startColor = start;
            endColor = end;
            biColorEnabled = true;

            invalidate();
        }
    }

    /**
     * Both overloads are overridden so that any plain color set, from code or from the superclass,
     * ends two-color drawing.
     */
    @Override
    public void setTextColor(ColorStateList colors) {
        biColorEnabled = false;
        super.setTextColor(colors);
    }

    @Override
    public void setTextColor(int color) {
        biColorEnabled = false;
        super.setTextColor(color);
    }
}
