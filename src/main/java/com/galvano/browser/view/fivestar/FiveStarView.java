/*
 * Shows a rate-the-app guide view one second after scheduleShow when a stored show count and the
 * time since the last show allow it, counts each show in BrowserSettings, and hides the guide when
 * its close view or rate button is clicked. scheduleShow posts to the handler, whose message runs
 * showIfEligible, which asks shouldShow. The guide, close and rate views must be set through their
 * setters first, because those setters attach this object as click listener and showIfEligible
 * uses guideView. Rating opens the rate page and raises the stored count past the cutoff, while
 * closing clears two stored download values and leaves the count alone.
 */
package com.galvano.browser.view.fivestar;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.MainController;
import com.galvano.browser.downloadstat.DownloadingWindowStats;
import com.galvano.browser.env.AppEnvConstants;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.utils.AppLaunchUtil;

/**
 * 五星弹窗控制类
 **/
public class FiveStarView implements android.view.View.OnClickListener {
    private MainController mainController;
    private View guideView;
    private Button rateButton;
    private View closeView;
    /**
     * Delay in milliseconds between scheduleShow and the eligibility check.
     */
    private final int showDelayMillis = 1000;
    /**
     * Every message that arrives runs the eligibility check; scheduleShow only ever posts what 0.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showIfEligible();
        }
    };

    public FiveStarView(MainController controller) {
        mainController = controller;
    }

    public void setGuideView(View guideView) {
        this.guideView = guideView;
        this.guideView.setOnClickListener(this);
    }
    
    public void setCloseView(View closeView) {
        this.closeView = closeView;
        this.closeView.setOnClickListener(this);
    }

    public void setRateButton(Button rateButton) {
        this.rateButton = rateButton;
        this.rateButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each branch logs a stats event with its own code; a click on the container itself only
        // logs and changes nothing.
        switch(view.getId()) {
            case R.id.five_star_close_view:
                hideGuide();
                DownloadingWindowStats.logDownloadingWindow(11, 3, 0);
                break;
            case R.id.five_star_container:
                DownloadingWindowStats.logDownloadingWindow(11, 8, 0);
                break;
            case R.id.five_start_guide_rate_5_star:
                // The rate page is opened first, then the guide is hidden and the rating recorded.
                AppLaunchUtil.openRatePage(mainController.getContext(), AppEnvConstants.RATE_TARGET);
                hideAfterRate();
                DownloadingWindowStats.logDownloadingWindow(11, 13, 0);
                break;
        }
    }
    
    public void scheduleShow() {
        // Dropping any pending message first makes repeated calls within the same second collapse
        // into one check, one second after the last call.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, showDelayMillis);
    }

    private void showIfEligible() {
        if (shouldShow()) {
            guideView.setVisibility(View.VISIBLE);
            BrowserSettings setting = BrowserSettings.getInstance();
            // Each show raises the stored count by one, which moves shouldShow on to its next,
            // longer interval; once the count reaches 5 no check passes, so the guide shows at
            // most five times.
            setting.incrementFiveStarDialogShowTimes();
            DownloadingWindowStats.logDownloadingWindow(11, 1, 0);
        }
    }

    public void hideGuide() {
        // Closing leaves the show count as it is, so a later scheduleShow can bring the guide back
        // once shouldShow allows it.
        guideView.setVisibility(View.INVISIBLE);
        BrowserSettings setting = BrowserSettings.getInstance();
        setting.setFiveStarAddressBarVideoDownloadTimes(0);
        setting.setFiveStarAddressBarVideoDownloadNameList("");
    }

    private void hideAfterRate() {
        guideView.setVisibility(View.INVISIBLE);
        BrowserSettings setting = BrowserSettings.getInstance();
        // 100 is past the cutoff of 5 in shouldShow, so no later check passes while this value
        // stays stored.
        setting.setFiveStarDialogShowTimes(100);
        setting.setFiveStarAddressBarVideoDownloadNameList("");
    }

    /**
     * Returns true while the stored show count is zero, and again for counts 1 to 4 once 2, 3, 5
     * or 8 days have passed since the last show. Counts of 5 and more return false, including the
     * 100 set after rating; negative counts return false too.
     */
    private boolean shouldShow() {
        BrowserSettings setting = BrowserSettings.getInstance();
        int showTimes = setting.getFiveStarDialogShowTimes();
        if(showTimes == 0) {
            return true;
        } else if(showTimes >= 5) {
            return false;
        } else {
            long showTime = setting.getFiveStarDialogShowTime();
            long currentTime = System.currentTimeMillis();
            // The comparisons are strict, so exactly 2 days after the last show with count 1 still
            // returns false; with count 2 and a show 3.5 days ago the gap is 302400000 ms, above
            // 259200000, so it returns true.
            switch(showTimes) {
                case 1:
                    if(currentTime - showTime > 172800000L) {
                        return true;
                    }
                    break;
                case 2:
                    if(currentTime - showTime > 259200000L) {
                        return true;
                    }
                    break;
                case 3:
                    if(currentTime - showTime > 432000000L) {
                        return true;
                    }
                    break;
                case 4:
                    if(currentTime - showTime > 691200000L) {
                        return true;
                    }
                    break;
            }
            return false;
        }
    }

}
