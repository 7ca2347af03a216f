/*
 * Shows a two-page tab screen (a RecommendView and a CustomSiteView inside a FragmentLayout) and a
 * dialog that checks a title and URL before forwarding them to the browser's main controller as a
 * new quick site. setUp builds the pages and scrolls to the intent's tab_index. Each layout pass
 * marks the view ready and runs refreshTabs, which adds one title per page, sizes the indicator
 * and highlights the current tab. FragmentLayout callbacks move the indicator and send status
 * commands to the leaving and entering pages through FragmentStatus. The controller and
 * application context sit in static fields shared by the static addSiteToNavigator and the
 * instance save path.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.BrowserApp;
import com.galvano.browser.MainController;
import com.galvano.browser.content.widget.url.UrlFixer;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.ui.smart.widget.SmartDialog;
import com.galvano.browser.utils.ClipboardUtil;
import com.galvano.browser.utils.UrlUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuickSiteSelfDefineView extends ToolkitContentView implements FragmentLayout.FragmentListener {
    /**
     * Pager holding the pages; its page count and current index drive the tab titles and the
     * indicator.
     */
    private FragmentLayout tabContent;

    /**
     * Row of tab title items, one per page, inserted by addTab at the page's index.
     */
    private LinearLayout tabTitlesLayout;

    private FrameLayout tabLayout;

    private ImageView tabIndicator;

    /**
     * Width of one tab in pixels: the title row's width divided by the tab count, recomputed by
     * updateTabMetrics.
     */
    private int tabWidth;

    /**
     * Shift that centres the indicator inside a tab; it is added to tabWidth * index to place the
     * indicator.
     */
    private int indicatorOffset;

    /**
     * Extra key read from the launching intent and also written when a site is forwarded.
     */
    public static String EXTRA_EDIT_POS_KEY = "edit_pos";

    /**
     * Static, so it outlives this view and is shared with addSiteToNavigator. setUp sets it, or
     * saveQuickSite sets it lazily, and it stays null while no BrowserActivity instance exists.
     */
    private static MainController browserController = null;
    private static Context appContext = null;
    /**
     * Refreshed from the launching intent each time the add dialog opens.
     */
    private static int editPosition = -1;

    /**
     * Shared by every tab item: reads the page index that addTab stored under this tag key and
     * scrolls the pager there; a view without the tag throws.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // tag key holding the tab position
            Object obj = v.getTag(2146435073);
            if (obj == null) {
                throw new RuntimeException("no Set postion");
            }
            int position = ((Integer) obj).intValue();
            tabContent.scrollToPage(position);
        }
    };

    protected TextView titleText;


    public QuickSiteSelfDefineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuickSiteSelfDefineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickSiteSelfDefineView(Context context) {
        super(context);
    }

    /**
     * False until the first layout pass; before then onPageAdded adds no tab because the widths
     * are not yet measured, and refreshTabs later adds tabs for any pages added early.
     */
    private boolean ready;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on every layout pass, but refreshTabs only adds tabs when the title count differs
        // from the page count.
        ready = true;
        refreshTabs();
    }

    @Override
    public void setTitle(Activity activity) {
        // Keeps the activity title's name view so setIndicator can show the selected page's title
        // there.
        View titleView = activity.findViewById(R.id.k_title);
        titleText = (TextView)titleView.findViewById(R.id.name);
    }


    @Override
    public void setUp() {
        // The application context, not the activity, is cached statically for toasts and
        // animations.
        appContext = this.getContext().getApplicationContext();
        if (BrowserActivity.getInstance() != null) {
            browserController = BrowserActivity.getInstance().getMainController();
        }

        tabLayout = (FrameLayout)findViewById(R.id.tab_layout);
        tabTitlesLayout = (LinearLayout)findViewById(R.id.tab_titles_layout);
        tabIndicator = (ImageView)findViewById(R.id.tab_indicator);
        tabContent = (FragmentLayout)findViewById(R.id.tab_content);

        // Registered before the pages are added so onPageAdded fires for them; those calls return
        // early until layout has happened.
        tabContent.setFragmentListener(this);

        tabContent.addView(new RecommendView(getContext()));
        tabContent.addView(new CustomSiteView(getContext()));

        tabLayout.setVisibility(VISIBLE);
        // The hosting context must be an Activity; the tab_index extra picks the starting page and
        // defaults to the first one.
        Intent intent = ((Activity)getContext()).getIntent();

        int index = intent.getIntExtra("tab_index", 0);
        tabContent.scrollToPage(index);
    }


    @Override
    public void onResumeView() {
        // Only the visible page is notified; FragmentStatus pages get command 1 here and 4 from
        // onPauseView.
        notifyFragmentState(tabContent.getCurrentIndex(), 1);
    }

    @Override
    public void onPauseView() {
        notifyFragmentState(tabContent.getCurrentIndex(), 4);
    }

    @Override
    public void onDestroyView() {

        // Destroy is handled exactly like a pause of the current page.
        onPauseView();
    }

    /**
     * Pages that do not implement FragmentStatus are skipped.
     */
    private void notifyFragmentState(int index, int cmd) {
    	View view = tabContent.getPage(index);
        if (view instanceof FragmentStatus) {
            ((FragmentStatus)view).onStatusChanged(cmd);
        }
    }


    @Override
    public void onPageChanged(int prePositon, int currentPosition) {
        // Snaps the indicator to the new tab, then sends command 3 to the old page before the new
        // page gets command 1.
        setIndicator(currentPosition);
        notifyFragmentState(prePositon, 3);
        notifyFragmentState(currentPosition, 1);

    }

    @Override
    public void onPageScrolled(int prePositon, int currentPosition, float percent) {
        // Interpolates between the two tabs: with tabWidth 200 and indicatorOffset 80, a move from
        // page 0 to 1 at percent 0.25 gives 80 + 200 * (0 + 0.25 * 1) = 130.
        float offX = indicatorOffset + tabWidth
                * (prePositon + percent * (currentPosition - prePositon));
        tabIndicator.setTranslationX(offX);
        // Both pages receive command 2 on every scroll step.
        notifyFragmentState(prePositon, 2);
        notifyFragmentState(currentPosition, 2);
    }


    @Override
    public void onPageAdded(View view) {
        if (!ready) {
            return;
        }
        // The new page is taken to be the last one, so its tab goes at getPageCount() - 1; metrics
        // are recomputed because the tab count changed.
        addTab(tabContent.getPageCount() - 1);
        updateTabMetrics();
        int position = tabContent.getCurrentIndex();
        setIndicator(position);
    }

    /**
     * Reads edit_pos from the activity's intent; when extras exist the Bundle read replaces the
     * first one, and both give 0 if the key is absent.
     */
    static int getEditPosition(Context context) {
        Intent intent = ((Activity)context).getIntent();
        int position = intent.getIntExtra(EXTRA_EDIT_POS_KEY, 0);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            position = bundle.getInt(EXTRA_EDIT_POS_KEY);
        }
        return position;
    }

    /**
     * Static entry for pages: returns false and does nothing until setUp or saveQuickSite has
     * cached a controller; otherwise it forwards url, title and the activity's edit position and
     * shows a toast.
     */
    static boolean addSiteToNavigator(Activity activity, String defaultUrl, String defaultTitle) {
        if (browserController == null) {
            return false;
        }
        Intent intent = new Intent();
        intent.putExtra("url", defaultUrl);
        intent.putExtra("title", defaultTitle);
        intent.putExtra(EXTRA_EDIT_POS_KEY, getEditPosition(activity));
        browserController.forwardIntent(intent);
        Toast.makeText(appContext,
            R.string.quicksite_navigator_added,
            Toast.LENGTH_SHORT).show();
        return true;
    }

    private void refreshTabs() {
        int count = tabContent.getPageCount();


        // Appends tabs only for pages past the current title count; with 0 titles and 2 pages it
        // adds tabs 0 and 1. Titles are never removed here.
        if (tabTitlesLayout.getChildCount() != count) {
            int reStart = tabTitlesLayout.getChildCount();
            for (int index = reStart; index < count; index ++) {
                addTab(index);
            }
            updateTabMetrics();
        }

        int position = tabContent.getCurrentIndex();
        setIndicator(position);

        // Also re-sends the active command to the current page after each layout pass.
        onResumeView();


    }

    private void setIndicator(int index) {
        // With tabWidth 200 and offset 80, index 1 puts the indicator at 280.
        float offX = indicatorOffset + tabWidth * index;
        tabIndicator.setTranslationX(offX);

        View view = tabContent.getPage(index);
        // The activity title follows the selected page's title tag.
        bindTabTitle(titleText, view);

        // The selected tab's text turns orange and the others dark grey; items without a tab_text
        // view are left alone.
        for (int i = 0; i < tabTitlesLayout.getChildCount(); i ++) {
            View tabiew = tabTitlesLayout.getChildAt(i);
            TextView text = (TextView)tabiew.findViewById(R.id.tab_text);
            if (text != null) {
                if (i == index) {
                    text.setTextColor(getResources().getColor(R.color.orange));
                } else {
                    text.setTextColor(getResources().getColor(R.color.dark_grey));
                }
            }
        }
    }

    private void updateTabMetrics() {
        // Splits the row evenly: a 720 px row with 2 tabs gives 360 per tab, and a 40 px indicator
        // gets offset 180 - 20 = 160. At least one tab must exist, since the tab count is the
        // divisor.
        tabWidth = tabTitlesLayout.getWidth() / tabTitlesLayout.getChildCount();
        indicatorOffset = tabWidth / 2 - tabIndicator.getWidth() / 2;
    }

    private void addTab(int index) {
        // The index must name an existing page; any other value throws.
        if (index >= tabContent.getPageCount() || index < 0) {
            throw new RuntimeException("no Count view");
        }
        // The tab row is shown whenever there is more than one page.
        if (tabContent.getPageCount() > 1) {
            tabLayout.setVisibility(VISIBLE);
        }
        View view = tabContent.getPage(index);
        View item = inflate(getContext(), R.layout.kui_tab_item_layout, null);
        // Width 0, MATCH_PARENT height and weight 1 share the row equally among tabs, which
        // matches the even split in updateTabMetrics.
        item.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1));

        TextView textView = (TextView)item.findViewById(R.id.tab_text);

        bindTabTitle(textView, view);

        // Stores the page index under the key that tabClickListener reads back.
        item.setTag(2146435073, index);
        item.setOnClickListener(tabClickListener);

        tabTitlesLayout.addView(item, index);
    }

    /**
     * Each page must carry its title under a second tag key, either as a string resource id
     * (Integer) or as a literal String; a missing tag or any other type throws.
     */
    private void bindTabTitle(TextView textView, View view) {


        Object tagTitle = view.getTag(2146435074);
        if (tagTitle == null) {
            throw new RuntimeException("no Count view");
        } else if (tagTitle instanceof Integer) {
            int resId = ((Integer)tagTitle).intValue();
            textView.setText(resId);
            // On SDK 17 and below the text view is laid out again after its text changes.
            if (ClipboardUtil.getSdkVersion() <= 17) {
                textView.requestLayout();
            }

        } else if (tagTitle instanceof String) {
            String titleString = (String)tagTitle;
            textView.setText(titleString);
            if (ClipboardUtil.getSdkVersion() <= 17) {
                textView.requestLayout();
            }

        } else {
            throw new RuntimeException("no Title");
        }
    }

	/**
	 * Opens an edit dialog filled with the given title and URL. Button 0 runs validateInput, and
	 * the dialog closes only when that returns true, so bad input keeps it open with an error
	 * shown.
	 */
	public void showAddDialog(final String defaultUrl, final String defaultTitle) {
		if (appContext == null) {
		    appContext = getContext().getApplicationContext();
		}
		editPosition = getEditPosition(getContext());
		String m_confirm = getContext().getString(R.string.s_dialog_add);
		String m_cancel = getContext().getString(R.string.cancel);
		final SmartDialog dialog = new SmartDialog(getContext());
		dialog.setTitleText(defaultTitle);
		dialog.setDefaultUrl(defaultUrl);
		// Index 0 is the confirm label and index 1 cancel; onConfirm treats buttons == 0 as
		// confirm.
		final String[] buttonName = new String[2];
		buttonName[0] = m_confirm;
		buttonName[1] = m_cancel;
		dialog.showByType(10,
				null, null, buttonName);
		dialog.setConfirmEditListener(new SmartDialog.ConfirmEditDialogListener() {
			@Override
			public void onConfirm(int buttons, EditText[] editTexts,
					TextView[] labelTexts, View[] lines) {
				if (buttons == 0) {
					if (validateInput(editTexts, labelTexts, lines)) {
						dialog.dismissSafely();
					}
				}
			}
		});
		dialog.safeShow();
		// Keeps the soft keyboard visible while the dialog is up.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Checks in this order: title not blank, title not starting with an underscore, title not
	 * already stored, URL not empty, URL accepted by isValidUrl, final URL not already stored. The
	 * first failure shows its message under the matching field (index 0 title, 1 URL), tints that
	 * divider, shakes it and returns false; if all pass, the site is saved.
	 */
	private boolean validateInput(EditText[] editTexts, TextView[] labelTexts, View[] lines) {
		String title = editTexts[0].getText().toString().trim();
		// Unlike the title, the URL is not trimmed here.
		String url = editTexts[1].getText().toString();
		Animation shake = AnimationUtils.loadAnimation(appContext,
				R.anim.shake);
		if (TextUtils.isEmpty(title) || TextUtils.getTrimmedLength(title)==0 ) {
			labelTexts[0].setVisibility(View.VISIBLE);
			labelTexts[0].setText(getResources().getText(
					R.string.quicksite_add_title_empty));
			lines[0].setBackgroundColor(ContextCompat.getColor(
					appContext, R.color.divider_color_error));
			lines[0].startAnimation(shake);
			return false;
		} else {
			// Titles starting with an underscore, such as "_home", are rejected.
			Pattern p = Pattern.compile("^_.*");
			Matcher m = p.matcher(title);
			if (m.matches()) {
				labelTexts[0].setText(getResources().getText(
						R.string.quicksite_invalid_title));
				labelTexts[0].setVisibility(View.VISIBLE);
				lines[0].setBackgroundColor(ContextCompat.getColor(
						appContext, R.color.divider_color_error));
				lines[0].startAnimation(shake);
				return false;
			} else {
				BrowserApp app = BrowserApp.getInstance();
				boolean hasTitle = false;
				// Without a BrowserApp instance both duplicate checks pass.
				if (app != null) {
					hasTitle = app.hasTitle(title);
				}

				if (hasTitle) {
					labelTexts[0].setText(getResources().getText(
							R.string.quicksite_repeated_title));
					labelTexts[0].setVisibility(View.VISIBLE);
					lines[0].setBackgroundColor(ContextCompat.getColor(
							appContext, R.color.divider_color_error));
					lines[0].startAnimation(shake);
					return false;
				} else {
					if (TextUtils.isEmpty(url)) {
						labelTexts[1].setVisibility(View.VISIBLE);
						labelTexts[1].setText(getResources().getText(
								R.string.quicksite_add_url_empty));
						lines[1]
								.setBackgroundColor(ContextCompat.getColor(
										appContext, R.color.divider_color_error));
						lines[1].startAnimation(shake);
						return false;
					} else if (!isValidUrl(url)) {
						labelTexts[1].setText(getResources().getText(
								R.string.quicksite_invalid_url));
						labelTexts[1].setVisibility(View.VISIBLE);
						lines[1]
								.setBackgroundColor(ContextCompat.getColor(
										appContext, R.color.divider_color_error));
						lines[1].startAnimation(shake);
						return false;
					} else {
						Pattern pattern = Patterns.WEB_URL;
						Matcher matcher = pattern.matcher(url.toLowerCase()
								.trim());
						// Only URLs matching WEB_URL are normalised by UrlFixer before the
						// duplicate check and save; other URLs that isValidUrl accepts are kept as
						// typed.
						if (matcher.matches()) {
							url = UrlFixer.fixUrl(url);
						}
						boolean hasUrl = false;
						if (app != null) {
							hasUrl = app.hasUrl(url);
						}
						if (hasUrl) {
							labelTexts[1].setText(getResources().getText(
									R.string.quicksite_repeated_url));
							labelTexts[1].setVisibility(View.VISIBLE);
							lines[1]
									.setBackgroundColor(ContextCompat.getColor(
											appContext, R.color.divider_color_error));
							lines[1].startAnimation(shake);
							return false;
						} else {
							return saveQuickSite(url, title);
						}
					}
				}
			}

		}
	}

	/**
	 * Accepts a fixed list of scheme prefixes, compared in lower case; otherwise it falls back to
	 * Android's WEB_URL pattern and then to UrlUtil.URI_PATTERN on the lowercased, trimmed text.
	 */
	private boolean isValidUrl(String url) {
		return url.toLowerCase().startsWith("file://")
				|| url.toLowerCase().startsWith("ftp://")
				|| url.toLowerCase().startsWith("market://")
				|| url.toLowerCase().startsWith("about:")
				|| url.toLowerCase().startsWith("wtai://")
				|| url.toLowerCase().startsWith("data://")
				|| Patterns.WEB_URL.matcher(url.toLowerCase().trim()).matches()
				|| UrlUtil.URI_PATTERN.matcher(url.toLowerCase().trim())
						.matches();
	}
	
	
	/**
	 * Returns false when no controller can be found or BrowserApp is absent. Otherwise it shows
	 * the toast and forwards the site with edit_pos set to the current site count, not to the
	 * intent's edit position.
	 */
	public boolean saveQuickSite(String url, String title) {
	    if (appContext == null) {
            appContext = getContext().getApplicationContext();
        }
	    if (browserController == null) {
	        if (BrowserActivity.getInstance() != null && BrowserActivity.getInstance().getMainController() != null) {
	            browserController = BrowserActivity.getInstance().getMainController();
	        } else {
	            return false;
	        }
        }

        BrowserApp app = BrowserApp.getInstance();

        int navigatorCount = 0;
        if (app != null) {
            navigatorCount = app.getSiteCount();
        } else {
            return false;
        }
        String m_saved = getResources().getString(R.string.quicksite_navigator_added);
        Toast.makeText(appContext, m_saved, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();


        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra(EXTRA_EDIT_POS_KEY, navigatorCount);
        browserController.forwardIntent(intent);
        return true;
	}


}
