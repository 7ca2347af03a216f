/*
 * Builds the feedback form: an email field with a clear button, a required message field and a
 * submit button. Two text watchers react only when a field switches between empty and non-empty,
 * using contentFilled and emailFilled so the color or visibility changes once per switch, not on
 * every keystroke. Submitting an empty message shows a tip. Otherwise the form is merged with
 * device details and the current page's title and URL, sent through FeedbackSender, and the page
 * closes. Field sizes switch between landscape and portrait values at setup and on configuration
 * changes.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.downloadstat.SettingStats;
import com.galvano.browser.env.AppInfo;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.FeedbackSender;
import com.galvano.browser.utils.DensityUtil;
import com.galvano.browser.view.AddressInputEditText;

public class FeedbackView extends ToolkitContentView implements View.OnClickListener {
	private AddressInputEditText emailInput;
	private AddressInputEditText contentInput;
	private Button submitButton;
	private ImageView clearEmailButton;
	/**
	 * Tracks whether the message field was non-empty at the last change, so the submit color is
	 * set only when that state flips.
	 */
	private boolean contentFilled = false;
	/**
	 * Same tracking for the email field, used to show or hide the clear button.
	 */
	private boolean emailFilled = false;
	private TextView submitComment;
	
	  public FeedbackView(Context context) {
        super(context);
    }

    public FeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedbackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
	@Override
	public void setTitle(Activity activity) {
		activity.setTitle(R.string.setting_feedback_title);
	}

	@Override
	public void setUp() {
		emailInput = (AddressInputEditText) findViewById(R.id.feedback_email);
		contentInput = (AddressInputEditText) findViewById(R.id.feedback_content);
		submitButton = (Button) findViewById(R.id.feedback_submit);
		clearEmailButton = (ImageView) findViewById(R.id.feedback_email_clear_input);
		submitComment = (TextView) findViewById(R.id.feedback_submit_comment);
		submitButton.setOnClickListener(this);
		clearEmailButton.setOnClickListener(this);
		contentInput.setHint(Html.fromHtml(getResources().getString(R.string.feedback_comment_hint)));
		emailInput.showSoftInput();
		contentInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Typing the first character turns the submit color to enabled; deleting the last
				// character turns it back to disabled.
				if (contentFilled && TextUtils.isEmpty(contentInput.getText())) {
					submitButton.setBackgroundColor(getResources().getColor(R.color.feedback_submit_disable));
					contentFilled = false;
				} else if (!contentFilled && !TextUtils.isEmpty(contentInput.getText())) {
					submitButton.setBackgroundColor(getResources().getColor(R.color.feedback_submit_enable));
					contentFilled = true;
				}
			}
			
		});
		emailInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (emailFilled && TextUtils.isEmpty(emailInput.getText())) {
					clearEmailButton.setVisibility(View.INVISIBLE);
					emailFilled = false;
				} else if (!emailFilled && !TextUtils.isEmpty(emailInput.getText())) {
					clearEmailButton.setVisibility(View.VISIBLE);
					emailFilled = true;
				}
			}
			
		});
		moveCursorToEnd();
		// Setup applies only the landscape sizes; portrait sizes are set only by a later
		// configuration change.
		if (getResources().getConfiguration() != null) {
			int orien = getResources().getConfiguration().orientation;
			if (orien == Configuration.ORIENTATION_LANDSCAPE) {
				applyOrientation(orien);
			}
		}
		SettingStats.logSettingCategory(8);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Places each cursor after any existing text, so typing appends.
	 */
	private void moveCursorToEnd() {
		emailInput.setSelection(emailInput.getText().length());
		contentInput.setSelection(contentInput.getText().length());
	}
	
	/**
	 * Hides the keyboard before the view goes away, then clears the focus listeners on both
	 * fields.
	 */
	@Override
	public void onDestroy() {
		hideInput();
		emailInput.setOnFocusChangeListener(null);
		contentInput.setOnFocusChangeListener(null);
	}
	
	/**
	 * Reads the title through the browser activity's main controller. It returns an empty string,
	 * never null, when the activity, controller or title is missing.
	 */
	private String getWebTitle() {
		String title = "";
		if (BrowserActivity.getInstance() != null && BrowserActivity.getInstance().getMainController() != null) {
			title = BrowserActivity.getInstance().getMainController().getCurrentTitle();
		}
		return TextUtils.isEmpty(title) ? "" : title;
	}
	
	/**
	 * Returns the controller's full current URL as given, or an empty string when it is
	 * unavailable.
	 */
	private String getWebDomain() {
		String domain = "";
		if (BrowserActivity.getInstance() != null && BrowserActivity.getInstance().getMainController() != null) {
			domain = BrowserActivity.getInstance().getMainController().getCurrentUrl();
		}
		return TextUtils.isEmpty(domain) ? "" : domain;	
	}
	
	/**
	 * Fills only the app and device fields; sendFeedback adds the email, the message and the page
	 * details.
	 */
	private FeedbackSender.FeedInfo getFeedInfo() {
    	FeedbackSender.FeedInfo info = new FeedbackSender.FeedInfo();
    	info.appVersion = AppInfo.getAppVersion();
    	info.osVersion = AppInfo.getOsVersion();
    	info.deviceModel = AppInfo.getDeviceModel();
    	info.manufacturer = AppInfo.getManufacturer();
    	info.language = AppInfo.getLanguage();
    	info.country = AppInfo.getCountry();
    	info.networkType = AppInfo.getNetworkType(mContext);
    	info.resolution = AppInfo.getScreenResolution(mContext);
    	info.channel = AppInfo.getChannel();
    	return info;
	}
	
	/**
	 * Landscape shrinks the message box to 100dp and the comment's bottom margin to 6dp; any other
	 * orientation uses 189dp and 16dp. The casts require the message field to sit in a
	 * LinearLayout and the comment in a RelativeLayout.
	 */
	private void applyOrientation(int orientation) {
		LinearLayout.LayoutParams contentInputlp = (LinearLayout.LayoutParams) contentInput.getLayoutParams(); 
		RelativeLayout.LayoutParams emailArrowlp = (RelativeLayout.LayoutParams) submitComment.getLayoutParams(); 
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			contentInputlp.height = DensityUtil.dp2px(100.0f);
			emailArrowlp.bottomMargin = DensityUtil.dp2px(6.0f);
		} else {
			contentInputlp.height = DensityUtil.dp2px(189.0f);
			emailArrowlp.bottomMargin = DensityUtil.dp2px(16.0f);
		}
		contentInput.setLayoutParams(contentInputlp);
		submitComment.setLayoutParams(emailArrowlp);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newOverrideConfig) {
		applyOrientation(newOverrideConfig.orientation);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.feedback_submit: {
			// Only the message is required; the email is sent as typed, even if it is empty.
			if (TextUtils.isEmpty(contentInput.getText())) {
		        Toast.makeText(mContext, mContext.getResources().getString(R.string.feedback_send_empty_tips), Toast.LENGTH_SHORT).show();
		    } else {
		        hideInput();
		        sendFeedback();
		    }
			break;
		}
		case R.id.feedback_email_clear_input:
			emailInput.setText("");
			break;
		}
	}
	
	/**
	 * Closes the page through the activity's back handling and shows the success tip right after
	 * the send call returns.
	 */
	private void sendFeedback() {
	    FeedbackSender.FeedInfo info = getFeedInfo();
	    info.email = emailInput.getText().toString();
	    info.content = contentInput.getText().toString();
	    info.webTitle = getWebTitle();
	    info.webDomain = getWebDomain();
	    FeedbackSender.send(info, null);
	    ((Activity) mContext).onBackPressed();
	    Toast.makeText(mContext, mContext.getResources().getString(R.string.feedback_send_ok_tips), Toast.LENGTH_SHORT).show();
	}
	 
	private void hideInput(){
	    if (emailInput != null ) {
	      emailInput.hideSoftInput();
	    }
	}
	
	/**
	 * Consumes every touch that reaches this view, so touches do not pass on to the parent.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    return true;
	}
}
