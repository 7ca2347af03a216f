/*
 * Builds a horizontal top bar in code from back, title, clock, open and share text views, and
 * passes their taps to a MediaStatusBarInterface that the owner sets. The title takes the spare
 * width and is cut in the middle when it is too long. The owner updates the title and the clock
 * through setMediaTitle and setCurrTime. Open and share mark themselves selected when tapped and
 * stay that way until the owner calls resetIcons.
 */
package com.galvano.mediaplayer;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;

import java.util.Date;

/**
 * The player's top bar: back, the video's title, the clock, and the open-with and share buttons.
 */
public class MediaStatusBar extends LinearLayout {

    /**
     * Callbacks for the three tappable items; the title and clock handle no taps.
     */
    public interface MediaStatusBarInterface {
        void onBack();

        void onOpen();

        void onShare();
    }

    private MediaStatusBarInterface statusBarInterface;
    private final TextView backButton;
    private final TextView titleText;
    private final TextView clockText;
    private final TextView openButton;
    private final TextView shareButton;

    public MediaStatusBar(Context context) {
        this(context, null);
    }

    public MediaStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0x99000000);
        // addText adds each view in the order it is called, which sets their left-to-right order.
        backButton = addText(context, R.string.mp_back, 0);
        // textRes 0 leaves the text empty, and weight 1 lets the title stretch.
        titleText = addText(context, 0, 1);
        titleText.setSingleLine(true);
        // A long title keeps its start and end with an ellipsis in the middle, so a file extension
        // at the end stays visible.
        titleText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        clockText = addText(context, 0, 0);
        openButton = addText(context, R.string.more_menu_view_with, 0);
        shareButton = addText(context, R.string.share, 0);

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (statusBarInterface != null) {
                    statusBarInterface.onBack();
                }
            }
        });
        openButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected is set before the callback, so it stays set even when no interface
                // exists; resetIcons clears it.
                openButton.setSelected(true);
                if (statusBarInterface != null) {
                    statusBarInterface.onOpen();
                }
            }
        });
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareButton.setSelected(true);
                if (statusBarInterface != null) {
                    statusBarInterface.onShare();
                }
            }
        });
    }

    /**
     * With weight above 0 the width is 0 and the weight alone decides it; with weight 0 the view
     * keeps WRAP_CONTENT. Padding is 12dp in pixels, worked out again for each view.
     */
    private TextView addText(Context context, int textRes, float weight) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        if (textRes != 0) {
            view.setText(textRes);
        }
        addView(view, new LayoutParams(weight > 0 ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, weight));
        return view;
    }

    public void setMediaStatusBarInterface(MediaStatusBarInterface statusBarInterface) {
        this.statusBarInterface = statusBarInterface;
    }

    public void setMediaTitle(String title) {
        titleText.setText(title);
    }

    /**
     * Shows the time of day of the given moment, in the device's 12/24-hour style.
     */
    public void setCurrTime(long timeMillis) {
        // getTimeFormat follows the device's 12/24-hour setting, so the same moment shows as, for
        // example, 2:05 PM or 14:05.
        clockText.setText(DateFormat.getTimeFormat(getContext()).format(new Date(timeMillis)));
    }

    /**
     * Clears the pressed look the open and share buttons keep while their menu is up.
     */
    public void resetIcons() {
        openButton.setSelected(false);
        shareButton.setSelected(false);
    }
}
