package com.galvano.browser;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The panel over a full-screen video: it names the video's page and comes and goes with a tap on
 * the video. Back first hides it.
 */
public class VideoControllerPanel extends FrameLayout {
    private final TextView urlView;
    private View videoView;

    public VideoControllerPanel(Context context) {
        super(context);
        urlView = new TextView(context);
        urlView.setTextColor(Color.WHITE);
        urlView.setBackgroundColor(0x80000000);
        urlView.setSingleLine(true);
        addView(urlView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public void setVideoView(View view) {
        videoView = view;
        videoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
    }

    public void setVideoUrl(String url) {
        urlView.setText(url);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * True when back only hid the panel.
     */
    public boolean handleBack() {
        if (getVisibility() == VISIBLE) {
            hide();
            return true;
        }
        return false;
    }
}
