/*
 * Builds one themed, dimmed dialog whose content depends on an integer type given to showByType,
 * which inflates the matching layout, fills it from the title, item and button-text arrays and
 * then fits the window width. The setters for listeners, default title or URL, edit texts, choice
 * adapter and check-state sync must run before that call, since the build methods read those
 * fields. Results leave through listener interfaces as small integer codes. The layouts share the
 * button and field slots, the six-entry checkedStates array and one Handler, and a zero-size
 * helper view in each layout closes the dialog when orientation changes.
 */
package com.galvano.browser.ui.smart.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.downloadstat.DownloadingWindowStats;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.ui.TypefacedTextView;
import com.galvano.browser.utils.ColorUtil;
import com.galvano.browser.utils.FileTypeUtil;
import com.galvano.browser.utils.PathUtils;
import com.galvano.browser.view.IconFontTextView;
import com.galvano.browser.view.impl.ChoiceDialogAdapter;

/**
 * The dialog is its own click, list-item and check-change listener, so onClick, onItemClick and
 * onCheckedChanged tell their sources apart by comparing the view with the current button fields
 * or by view id.
 */
@SuppressWarnings("deprecation")
public class SmartDialog extends Dialog implements android.view.View.OnClickListener,
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Public static defaulting to 5, which is the showByType code for the titled single-choice
     * list (codes 5 and 17 share that branch).
     */
    public static int dialogTypeCode = 5;
    // tips
    private TextView alertContentView;
    /**
     * Row texts from the last setChoiceItems call. onItemClick accepts a position only inside this
     * array, so a list drawn by an adapter still needs the item texts passed for taps to be
     * reported.
     */
    private CharSequence[] items;
    // 选择类的对话框
    private ListView choiceList;
    /**
     * Fallback labels loaded once by the constructor; each build method puts them on a button when
     * the caller's text at that index is empty according to PathUtils.isEmpty.
     */
    private String okText;
    private String cancelText;
    private String ignoreText;
    /**
     * Reassigned by every layout that is inflated, and onClick compares the clicked view with
     * these fields, so they always refer to the most recent layout's buttons. In the choice dialog
     * leftButton holds the view with the middle id and middleButton the one with the left id.
     */
    private Button leftButton;
    private Button rightButton;
    private TextView contentTextView;
    private ImageView choiceDividerView;
    private ImageView topDividerView;
    /**
     * Only showChoiceDialog looks up all six boxes; showDownloadCompleteDialog sets only
     * firstCheckBox, so the other five stay null or stale for that layout.
     */
    private CheckBox firstCheckBox;
    private CheckBox secondCheckBox;
    private CheckBox thirdCheckBox;
    private CheckBox fourthCheckBox;
    private CheckBox fifthCheckBox;
    private CheckBox sixthCheckBox;
    private Button middleButton;
    private TextView checkBoxTextView;
    /**
     * Used as the heading by type 9 and pre-filled into the name field by type 10; setDefaultTitle
     * and setTitleText both write it.
     */
    private String defaultTitle;
    private EditText nameEdit;
    /**
     * Pre-filled into the URL field by type 10 when it is not null.
     */
    private String defaultUrl;
    private EditText urlEdit;
    private LayoutInflater inflater;
    private ConfirmDialogListener confirmListener;
    private TextView titleErrorView;
    private TextView urlErrorView;
    private View titleDivider;
    private View urlDivider;
    /**
     * Captured once in the constructor. Each helper view compares later configuration changes with
     * it, so turning the device to the other orientation closes the dialog, while a change that
     * keeps the orientation does not.
     */
    private int orientation;
    private ConfirmEditDialogListener confirmEditListener;
    private ConfirmOneEditDialogListener confirmOneEditListener;
    private EditText singleEditText;
    private Button submitButton;
    private OnTextSetListener textSetListener;
    private TextView titleView;
    private ChoiceDialogAdapter adapter;
    private KSmartDialogListener dialogListener;
    private KSmartDialogButtonListener buttonListener;
    private KSmartDialogItemSelectedListener itemSelectedListener;
    /**
     * Set by setEditTexts and read by type 20 at indexes 0 through 4, so it needs at least five
     * entries before that type is built.
     */
    private String[] editTextValues;
    /**
     * When true, syncCheckStates ties the enabled state of rightButton to whether any check box is
     * ticked.
     */
    private boolean checkStateSync = false;
    /**
     * The value -1 means keep the layout's own gravity; only the single-button layout reads this
     * field.
     */
    private int messageGravity = -1;
    /**
     * Set by showChoiceDialog so that later check changes run syncCheckStates; nothing shown here
     * clears it again.
     */
    private boolean choiceMode = false;
    private boolean dismissed = false;
    private KSmartBlackDialogListener blackDialogListener;
    /**
     * File name of the download-complete dialog, handed back with result 4 when the timeout fires.
     */
    private String pendingKey;
    IconFontTextView iconView;
    IconFontTextView closeIconView;
    TypefacedTextView sizeView;
    TypefacedTextView postfixView;
    private TextView editTitleView;
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs the dialog. A message arriving while the dialog is showing closes it through
     * dismissSafely and then reports result 4 with pendingKey; if the dialog is already gone the
     * message does nothing. safeShow also posts its delayed show here.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isShowing()) {
                dismissSafely();
                if (blackDialogListener != null) {
                    blackDialogListener.onButtonResult(4, pendingKey,
                            checkedStates);
                }
            }
        }
    };
    /**
     * Entry i mirrors check box i+1 through onCheckedChanged. Listeners receive this same array
     * object, so values they keep can change with later clicks.
     */
    private boolean[] checkedStates = new boolean[] {
            false, false, false, false, false, false
    };
    private Context context;

    /**
     * Sets the window to dim what lies behind it to 60 percent, themes the decor view and loads
     * the fallback button labels before any content exists; each build method then replaces the
     * content view.
     */
    public SmartDialog(Context context) {
        super(context, R.style.SmartDialogStyle);
        this.context = context;
        orientation = context.getResources().getConfiguration().orientation;
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.6f;
        window.setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ColorUtil.applyTheme(getWindow().getDecorView());
        inflater = getLayoutInflater();
        loadButtonTexts(context);
    }

    /**
     * Converts the screen width to dp and back, which gives about the full pixel width: 1080 px at
     * density 3 is 360 dp, then 360 × 3 + 0.5 = 1080.5, truncated to 1080. Because the width
     * becomes positive, adjustWindowWidth keeps it afterwards, and gravity moves the window to the
     * bottom edge.
     */
    public void setFullWidth() {
        float density = context.getResources().getDisplayMetrics().density;
        float screenwidth = context.getResources().getDisplayMetrics().widthPixels / density;
        android.view.WindowManager.LayoutParams p = new android.view.WindowManager.LayoutParams();
        p.copyFrom(getWindow().getAttributes());
        p.gravity = Gravity.BOTTOM;
        p.width = (int) (screenwidth * density + 0.5f);
        getWindow().setAttributes(p);
    }

    /**
     * Pins the window to the top-right corner. The width is left as it was, so adjustWindowWidth
     * may still narrow it afterwards.
     */
    public void setTopRightGravity() {
        android.view.WindowManager.LayoutParams p = new android.view.WindowManager.LayoutParams();
        p.copyFrom(getWindow().getAttributes());
        p.gravity = Gravity.TOP | Gravity.RIGHT;
        getWindow().setAttributes(p);
    }

    /**
     * Reads the OK, cancel and ignore labels from resources once, from the context passed to the
     * constructor.
     */
    private void loadButtonTexts(Context context) {
        okText = context.getResources().getString(R.string.s_dialog_ok);
        cancelText = context.getResources().getString(R.string.s_dialog_cancel);
        ignoreText = context.getResources().getString(R.string.s_dialog_ignore);
    }

    /**
     * Must be called before showByType with 9 or 10, which read the field while building.
     */
    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    /**
     * Builds the content for a type code and then always runs adjustWindowWidth; it does not
     * display the dialog, so the caller still needs safeShow or show. Codes with no case (4, 16,
     * 18, negatives and anything above 20) set no content but still adjust the width. A build
     * method that returns early on missing input leaves whatever content the dialog had before.
     */
    public void showByType(int type, String title, String[] items, String[] buttonTexts) {
        switch (type) {
            case 0:
                showSingleButton(title, buttonTexts);
                break;
            case 1:
                showDoubleButtonMessage(title, buttonTexts, false);
                break;
            case 2:
                showThreeButtonFileDialog(title, items, buttonTexts, true);
                break;
            case 3:
                showChoiceDialog(title, items, buttonTexts, false);
                break;
            case 5:
            case 17:
                showChoiceWithTitle();
                setChoiceItems(title, items);
                break;
            case 6:
                showChoiceDialog(title, items, buttonTexts, true);
                break;
            case 7:
                showDoubleButtonMessage(title, buttonTexts, true);
                break;
            case 8:
                showTitledChoiceList();
                setChoiceItems(title, items);
                break;
            case 9:
                // Type 9 uses defaultTitle as the heading and the title argument as the message,
                // so without setDefaultTitle or setTitleText it returns with no content.
                showDoubleButtonWithTitle(defaultTitle, title, buttonTexts, true);
                break;
            case 10:
                showQuickAddSite(buttonTexts, true);
                break;
            case 11:
                showDownloadFileDialog(title, items, buttonTexts, false, false);
                break;
            case 12:
                showDownloadFileDialog(title, items, buttonTexts, true, false);
                break;
            case 13:
                // The width is set before building so that adjustWindowWidth, which only replaces
                // negative widths, keeps the full width.
                setFullWidth();
                showDownloadCompleteDialog(title, items, buttonTexts);
                break;
            case 14:
                setTopRightGravity();
                showSmallChoiceList();
                // The two heading-less list types get a null title, so setChoiceItems leaves any
                // title view untouched.
                setChoiceItems(null, items);
                break;
            case 15:
                showSearchEngineChoice();
                setChoiceItems(null, items);
                break;
            case 19:
                showDownloadFileDialog(title, items, buttonTexts, false, true);
                break;
            case 20:
                showEditAndText(buttonTexts);
                break;
            default:
                break;
        }
        adjustWindowWidth();
    }

    /**
     * Public entry to the confirm layout that bypasses showByType, so adjustWindowWidth does not
     * run for it.
     */
    public void showConfirm(String title, String url, String positiveHint,
            String[] buttonTexts) {
        showConfirmWithHints(title, url, positiveHint, buttonTexts);
    }

    /**
     * Read only while the single-button layout is built, so it must be set before showByType with
     * type 0.
     */
    public void setMessageGravity(int messageGravity) {
        this.messageGravity = messageGravity;
    }

    /**
     * Needs a non-empty message and at least one button text, otherwise it returns before setting
     * any content. Its sole button is stored as rightButton, so a click goes through onClick,
     * which closes the dialog and reports result 0 to the dialog listener.
     */
    private void showSingleButton(String title, String[] buttonTexts) {
        if (PathUtils.isEmpty(title) || buttonTexts == null || buttonTexts.length == 0) {
            return;
        }
        int resId = R.layout.dialog_single_btn;
        ViewGroup root = (ViewGroup) inflater.inflate(resId, null);
        setContentView(root);
        // The helper view is added with zero width and height, so it takes no space and only
        // receives configuration changes. It calls plain dismiss, so the keyboard hiding and
        // setting reset in dismissInternal do not run on that path.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        // 不可见的辅助View，屏幕方向改变时关闭对话框
        View fakeBase = new View(context) {
            protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != orientation) {
                    dismiss();
                }
            }
        };
        root.addView(fakeBase, params);
        alertContentView = (TextView) root.findViewById(R.id.dialog_singlebtn_alert_content);
        if (messageGravity != -1) {
            alertContentView.setGravity(messageGravity);
        }
        alertContentView.setText(title);
        rightButton = (Button) root.findViewById(R.id.dialog_singlebtn);
        // An empty first entry falls back to the OK label.
        String negativeText = PathUtils.isEmpty(buttonTexts[0]) ? okText : buttonTexts[0];
        rightButton.setText(negativeText);
        rightButton.setOnClickListener(this);
    }

    /**
     * Reads buttonTexts[1] unconditionally, so callers pass two entries; the length check only
     * rules out an empty array. The right button reports 0 and the left reports 1 through onClick,
     * each after the dialog is closed.
     */
    private void showDoubleButtonWithTitle(String title, String message, String[] buttonTexts,
            boolean retain) {
        if (PathUtils.isEmpty(title) || PathUtils.isEmpty(message)
                || buttonTexts == null || buttonTexts.length == 0) {
            return;
        }
        int resId = R.layout.dialog_double_btn_and_title;
        ViewGroup root = (ViewGroup) inflater.inflate(resId, null);
        setContentView(root);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        View fakeBase = new View(context) {
            protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != orientation) {
                    dismiss();
                }
            }
        };
        root.addView(fakeBase, params);
        alertContentView = (TextView) root.findViewById(R.id.dialog_doublebtn_alert_content);
        alertContentView.setText(message);
        rightButton = (Button) root.findViewById(R.id.dialog_doublebtn_right);
        leftButton = (Button) root.findViewById(R.id.dialog_doublebtn_left);
        TextView titleView = (TextView) root.findViewById(R.id.dialog_title);
        titleView.setText(title);

        rightButton.setTypeface(Typeface.DEFAULT_BOLD);
        leftButton.setTypeface(Typeface.DEFAULT_BOLD);
        String positiveText = PathUtils.isEmpty(buttonTexts[0]) ? okText
                : buttonTexts[0];
        String negativeText = PathUtils.isEmpty(buttonTexts[1]) ? cancelText
                : buttonTexts[1];
        rightButton.setText(positiveText);
        leftButton.setText(negativeText);
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
    }

    /**
     * Read only by type 10, so it must be set before showByType.
     */
    public void setDefaultUrl(String defaultUrl) {
        this.defaultUrl = defaultUrl;
    }

    /**
     * Writes the same field as setDefaultTitle.
     */
    public void setTitleText(String titleText) {
        defaultTitle = titleText;
    }

    /**
     * Two-field form for a site title and URL, pre-filled from defaultTitle and defaultUrl. The
     * confirm button does not close the dialog: it passes the fields, their error labels and their
     * dividers to confirmEditListener, title first and URL second at each array index, and leaves
     * accepting or marking errors to it. The cancel button only closes.
     */
    private void showQuickAddSite(String[] buttonTexts, boolean retain) {
        if (buttonTexts == null || buttonTexts.length == 0) {
            return;
        }
        int resId = R.layout.dialog_double_edit_btn;
        ViewGroup root = (ViewGroup) inflater.inflate(resId, null);
        setContentView(root);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        View fakeBase = new View(context) {
            protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != orientation) {
                    dismiss();
                }
            }
        };
        root.addView(fakeBase, params);
        titleErrorView = (TextView) root.findViewById(R.id.repeated_toast1);
        urlErrorView = (TextView) root.findViewById(R.id.repeated_toast2);
        titleDivider = root.findViewById(R.id.divider1);
        urlDivider = root.findViewById(R.id.divider2);
        nameEdit = (EditText) root.findViewById(R.id.quick_access_add_site_title);
        if (defaultTitle != null) {
            nameEdit.setText(defaultTitle);
        }
        // The text is set before the watcher is attached, so pre-filled text does not run it; the
        // error styling appears only after the user edits the field.
        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text paints the divider in the error color and shows the empty-title
                // message; any text restores the input color and hides the message while keeping
                // its space, since INVISIBLE still takes part in layout.
                if (TextUtils.isEmpty(s)) {
                    titleDivider.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.divider_color_error));
                    titleErrorView.setVisibility(View.VISIBLE);
                    titleErrorView.setText(context.getResources().getText(R.string.quicksite_add_title_empty));
                } else {
                    titleDivider.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.divider_color_input));
                    titleErrorView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        urlEdit = (EditText) root.findViewById(R.id.quick_access_add_site_url);
        if (defaultUrl != null) {
            urlEdit.setText(defaultUrl);
        }
        urlEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    // Same rule as the title field, using the deprecated Resources.getColor that
                    // the class-level SuppressWarnings covers.
                    urlDivider.setBackgroundColor(context.getResources().getColor(
                            R.color.divider_color_error));
                    urlErrorView.setVisibility(View.VISIBLE);
                    urlErrorView.setText(context.getResources().getText(R.string.quicksite_add_url_empty));
                } else {
                    urlDivider.setBackgroundColor(context.getResources().getColor(
                            R.color.divider_color_input));
                    urlErrorView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Reads buttonTexts[1] without a length check, so callers pass two labels.
        rightButton = (Button) root.findViewById(R.id.dialog_doublebtn_right);
        leftButton = (Button) root.findViewById(R.id.dialog_doublebtn_left);
        rightButton.setTypeface(Typeface.DEFAULT_BOLD);
        leftButton.setTypeface(Typeface.DEFAULT_BOLD);
        String positiveText = PathUtils.isEmpty(buttonTexts[0]) ? okText
                : buttonTexts[0];
        String negativeText = PathUtils.isEmpty(buttonTexts[1]) ? cancelText
                : buttonTexts[1];
        rightButton.setText(positiveText);
        leftButton.setText(negativeText);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (confirmEditListener != null) {
                    confirmEditListener
                            .onConfirm(0,
                                    new EditText[] {
                                            nameEdit, urlEdit
                                    }, new TextView[] {
                                            titleErrorView,
                                            urlErrorView
                                    }, new View[] {
                                            titleDivider, urlDivider
                                    });
                }
            }
        });
        // Cancel closes without telling confirmEditListener.
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissSafely();
            }
        });
    }

    /**
     * Save dialog for types 11, 12 and 19: fileName is split into an editable base name and a
     * fixed lower-case extension shown beside it, and only fileSize[0] is shown. showPreferButton
     * only picks the statistics variant (4 when true, 1 when false); showESTxt switches the
     * heading to the rename text while the icon still follows the file category. Confirm hands the
     * views to confirmOneEditListener without closing, and cancel closes.
     */
    private void showDownloadFileDialog(final String fileName, String[] fileSize,
            String[] buttonTexts, final boolean showPreferButton, boolean showESTxt) {
        // The first-edit flag is reset before the input check, so it is set even when the method
        // returns early. It lives in the BrowserSettings singleton and is therefore shared with
        // every other dialog that reads it.
        BrowserSettings.getInstance().setFirstEdit(true);
        if (buttonTexts == null || buttonTexts.length == 0 || fileSize == null
                || fileSize.length == 0) {
            return;
        }
        // Every statistics call in this dialog passes 3 first and this variant last; the middle
        // argument differs per event.
        final int logVariant = showPreferButton ? 4 : 1;
        // One-element array so the anonymous watcher can store the latest non-empty text; a plain
        // local captured by the inner class would have to stay unchanged.
        final String[] input = {
                ""
        };
        int resId = R.layout.dialog_double_btn_one_edit;
        ViewGroup root = (ViewGroup) inflater.inflate(resId, null);
        setContentView(root);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        View fakeBase = new View(context) {
            protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != orientation) {
                    dismiss();
                    // Rotation closes the dialog, clears the address-bar video download flag
                    // itself because plain dismiss skips dismissInternal, and logs with middle
                    // argument 2.
                    BrowserSettings settings = BrowserSettings.getInstance();
                    if (settings.isAddressBarVideoDownload()) {
                        settings.setAddressBarVideoDownload(false);
                    }
                    DownloadingWindowStats.logDownloadingWindow(3, 2, logVariant);
                }
            }
        };
        root.addView(fakeBase, params);
        iconView = (IconFontTextView) root.findViewById(R.id.dialog_icon);
        titleView = (TextView) root.findViewById(R.id.dialog_title);
        sizeView = (TypefacedTextView) root.findViewById(R.id.size_num);
        titleDivider = root.findViewById(R.id.divider);
        nameEdit = (EditText) root.findViewById(R.id.name_edit);
        titleErrorView = (TextView) root.findViewById(R.id.repeated_toast);
        postfixView = (TypefacedTextView) root.findViewById(R.id.name_postfix);
        // Example: "Clip.MP4" puts ".mp4" here and "Clip" in the name field; a name without a dot
        // gets an empty suffix and stays whole in the field.
        postfixView.setText(getFileExtension(fileName));
        sizeView.setText(fileSize[0]);
        if (showESTxt) {
            titleView.setText(R.string.menu_text_rename);
            // FileTypeUtil gives a category string or null; null and unmatched categories both
            // fall back to the generic file icon and color.
            String fileFormat = FileTypeUtil.getFileType(fileName);
            if (fileFormat != null) {
                switch (fileFormat) {
                    case "pic":
                        iconView.setText(R.string.iconfont_download_dialog_picture_icon);
                        iconView.setTextColor(context.getResources().getColor(
                                R.color.dialog_image_icon));
                        break;
                    case "video":
                        iconView.setText(R.string.iconfont_download_dialog_video_icon);
                        iconView.setTextColor(context.getResources().getColor(
                                R.color.dialog_video_icon));
                        break;
                    case "apk":
                        iconView.setText(R.string.iconfont_download_dialog_apk_icon);
                        iconView.setTextColor(context.getResources().getColor(
                                R.color.dialog_apk_icon));
                        break;
                    case "audio":
                        iconView.setText(R.string.iconfont_download_dialog_audio_icon);
                        iconView.setTextColor(context.getResources().getColor(
                                R.color.dialog_audio_icon));
                        break;
                    case "zip":
                        iconView.setText(R.string.iconfont_download_dialog_zip_icon);
                        iconView.setTextColor(context.getResources().getColor(
                                R.color.dialog_zip_icon));
                        break;
                    case "doc":
                        iconView.setText(R.string.iconfont_download_dialog_doc_icon);
                        iconView.setTextColor(context.getResources().getColor(
                                R.color.dialog_doc_icon));
                        break;
                    default:
                        iconView.setText(R.string.iconfont_download_dialog_file_icon);
                        iconView.setTextColor(context.getResources().getColor(
                                R.color.dialog_file_icon));
                        break;
                }
            } else {
                iconView.setText(R.string.iconfont_download_dialog_file_icon);
                iconView.setTextColor(context.getResources()
                        .getColor(R.color.dialog_file_icon));
            }
        } else {
            // Without showESTxt the heading also follows the category, for example "video" sets
            // the save-video title next to the video icon.
            String fileFormat = FileTypeUtil.getFileType(fileName);
            if (fileFormat != null) {
                switch (fileFormat) {
                    case "pic":
                        iconView.setText(R.string.iconfont_download_dialog_picture_icon);
                        titleView.setText(R.string.dialog_save_image);
                        iconView.setTextColor(context.getResources().getColor(
                                R.color.dialog_image_icon));
                        break;
                    case "video":
                        iconView.setText(R.string.iconfont_download_dialog_video_icon);
                        titleView.setText(R.string.dialog_save_video);
                        iconView.setTextColor(context.getResources().getColor(
                                R.color.dialog_video_icon));
                        break;
                    case "apk":
                        iconView.setText(R.string.iconfont_download_dialog_apk_icon);
                        titleView.setText(R.string.dialog_save_apk);
                        iconView.setTextColor(context.getResources().getColor(
                                R.color.dialog_apk_icon));
                        break;
                    case "audio":
                        iconView.setText(R.string.iconfont_download_dialog_audio_icon);
                        titleView.setText(R.string.dialog_save_audio);
                        iconView.setTextColor(context.getResources().getColor(
                                R.color.dialog_audio_icon));
                        break;
                    case "zip":
                        iconView.setText(R.string.iconfont_download_dialog_zip_icon);
                        titleView.setText(R.string.dialog_save_compressed);
                        iconView.setTextColor(context.getResources().getColor(
                                R.color.dialog_zip_icon));
                        break;
                    case "doc":
                        iconView.setText(R.string.iconfont_download_dialog_doc_icon);
                        titleView.setText(R.string.dialog_save_doc);
                        iconView.setTextColor(context.getResources().getColor(
                                R.color.dialog_doc_icon));
                        break;
                    default:
                        iconView.setText(R.string.iconfont_download_dialog_file_icon);
                        titleView.setText(R.string.dialog_save_file);
                        iconView.setTextColor(context.getResources().getColor(
                                R.color.dialog_file_icon));
                        break;
                }
            } else {
                iconView.setText(R.string.iconfont_download_dialog_file_icon);
                titleView.setText(R.string.dialog_save_file);
                iconView.setTextColor(context.getResources().getColor(
                        R.color.dialog_file_icon));
            }
        }
        // Set before the watcher is attached below, so this initial text does not run it and input
        // keeps its empty starting value.
        nameEdit.setText(getFileNameWithoutExtension(fileName));
        // The first tap after the flag was set restores the base name, focuses it and selects it
        // all so typing replaces it, and clears the flag; later taps only reset the divider color
        // and log with middle argument 10.
        View.OnClickListener editClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BrowserSettings.getInstance().isFirstEdit()) {
                    BrowserSettings.getInstance().setFirstEdit(false);
                    nameEdit.setText(getFileNameWithoutExtension(fileName));
                    nameEdit.requestFocus();
                    nameEdit.selectAll();
                }
                titleDivider.setBackgroundColor(ContextCompat.getColor(context,
                        R.color.divider_color_input));
                DownloadingWindowStats.logDownloadingWindow(3, 10, logVariant);
            }
        };

        nameEdit.setOnClickListener(editClickListener);

        TextWatcher watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty name shows the error, greys the suffix and shows a hint in the field;
                // any text is stored in input, restores the colors and clears the hint.
                if (TextUtils.isEmpty(s)) {
                    titleDivider.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.divider_color_error));
                    titleErrorView.setVisibility(View.VISIBLE);
                    titleErrorView.setText(context.getResources().getText(
                            R.string.quicksite_add_title_empty));
                    postfixView.setTextColor(context.getResources().getColor(
                            R.color.download_file_name_hint_color));
                    nameEdit.setHint(R.string.dialog_file_name_hint);
                } else {
                    input[0] = s.toString();
                    titleDivider.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.divider_color_input));
                    titleErrorView.setVisibility(View.INVISIBLE);
                    postfixView.setTextColor(context.getResources().getColor(
                            R.color.black));
                    if (nameEdit != null) {
                        nameEdit.setHint(null);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        nameEdit.addTextChangedListener(watcher);

        rightButton = (Button) root.findViewById(R.id.dialog_doublebtn_right);
        leftButton = (Button) root.findViewById(R.id.dialog_doublebtn_left);
        rightButton.setTypeface(Typeface.DEFAULT_BOLD);
        leftButton.setTypeface(Typeface.DEFAULT_BOLD);
        String positiveText = PathUtils.isEmpty(buttonTexts[0]) ? okText
                : buttonTexts[0];
        String negativeText = PathUtils.isEmpty(buttonTexts[1]) ? cancelText
                : buttonTexts[1];
        rightButton.setText(positiveText);
        leftButton.setText(negativeText);

        // Confirm passes the name field, suffix, error label and divider with result 0 and logs
        // with middle argument 4; closing is left to the listener.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmOneEditListener != null) {
                    confirmOneEditListener
                            .onConfirm(0, nameEdit,
                                    postfixView, titleErrorView, titleDivider);
                }
                DownloadingWindowStats.logDownloadingWindow(3, 4, logVariant);
            }
        });

        // Cancel closes through dismissSafely and logs with middle argument 3, without a listener
        // call.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSafely();
                DownloadingWindowStats.logDownloadingWindow(3, 3, logVariant);
            }
        });

        // Logged once when the content is built, with middle argument 1, which is before the
        // dialog is actually displayed.
        DownloadingWindowStats.logDownloadingWindow(3, 1, logVariant);
    }

    /**
     * Message dialog for types 1 and 7, where the title argument is the message text. Both buttons
     * go through onClick, which closes first and then reports 0 for the right button and 1 for the
     * left; buttonTexts[1] is read unconditionally, so two labels are needed.
     */
    private void showDoubleButtonMessage(String title, String[] buttonTexts,
            boolean retain) {
        if (PathUtils.isEmpty(title) || buttonTexts == null || buttonTexts.length == 0) {
            return;
        }
        int resId = R.layout.dialog_double_btn;
        ViewGroup root = (ViewGroup) inflater.inflate(resId, null);
        setContentView(root);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        View fakeBase = new View(context) {
            protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != orientation) {
                    dismiss();
                }
            }
        };
        root.addView(fakeBase, params);
        alertContentView = (TextView) root.findViewById(R.id.dialog_doublebtn_alert_content);
        alertContentView.setText(title);
        // The message is compared with the mobile-download hint string so that this one message
        // gets a different text color; any other text keeps the layout color.
        if (title.equals(context.getString(R.string.s_download_hint_mobile))) {
            alertContentView.setTextColor(context.getResources().getColor(R.color.add_site_color));
        }
        rightButton = (Button) root.findViewById(R.id.dialog_doublebtn_right);
        leftButton = (Button) root.findViewById(R.id.dialog_doublebtn_left);
        rightButton.setTypeface(Typeface.DEFAULT_BOLD);
        leftButton.setTypeface(Typeface.DEFAULT_BOLD);
        String positiveText = PathUtils.isEmpty(buttonTexts[0]) ? okText
                : buttonTexts[0];
        String negativeText = PathUtils.isEmpty(buttonTexts[1]) ? cancelText
                : buttonTexts[1];
        rightButton.setText(positiveText);
        leftButton.setText(negativeText);
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
    }

    /**
     * Type 13 notice for a finished download. The action button label comes from the file category
     * instead of buttonTexts[0], while buttonTexts[1] labels the other button. The buttons report
     * 0 and 1 to blackDialogListener with the file name and checkedStates but do not close;
     * rotation reports 5 before closing, and the timeout closes and then reports 4.
     */
    private void showDownloadCompleteDialog(final String fileName, String[] checkTexts,
            String[] buttonTexts) {
        if (PathUtils.isEmpty(fileName) || buttonTexts == null || buttonTexts.length == 0) {
            return;
        }
        int resId = R.layout.dialog_double_btn_black;
        ViewGroup root = (ViewGroup) inflater.inflate(resId, null);
        setContentView(root);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        View fakeBase = new View(context) {
            protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != orientation) {
                    // Here the result goes out before dismiss, whereas the timeout path closes
                    // first and then reports.
                    if (blackDialogListener != null) {
                        blackDialogListener.onButtonResult(5, fileName, checkedStates);
                    }
                    dismiss();
                }
            }
        };
        root.addView(fakeBase, params);
        // 5秒后自动关闭
        scheduleTimeout(5000L);
        // Kept for the timeout handler, which has no other way to reach the file name. The timeout
        // armed just above counts from when the content is built, not from when the dialog
        // appears.
        pendingKey = fileName;
        iconView = (IconFontTextView) root.findViewById(R.id.dialog_icon);
        alertContentView = (TextView) root.findViewById(R.id.dialog_doublebtn_alert_content);
        String fileFormat = FileTypeUtil.getFileType(fileName);
        String actionText;
        // pic maps to the view label, video and audio to play, apk to install; zip, doc, unmatched
        // categories and null all use open.
        if (fileFormat != null) {
            switch (fileFormat) {
                case "pic":
                    iconView.setText(R.string.iconfont_download_dialog_picture_icon);
                    iconView.setTextColor(context.getResources().getColor(
                            R.color.dialog_image_icon));
                    actionText = context.getString(R.string.dl_complete_dialog_btn_view);
                    break;
                case "video":
                    iconView.setText(R.string.iconfont_download_dialog_video_icon);
                    iconView.setTextColor(context.getResources().getColor(
                            R.color.dialog_video_icon));
                    actionText = context.getString(R.string.dl_complete_dialog_btn_play);
                    break;
                case "audio":
                    iconView.setText(R.string.iconfont_download_dialog_audio_icon);
                    iconView.setTextColor(context.getResources().getColor(
                            R.color.dialog_audio_icon));
                    actionText = context.getString(R.string.dl_complete_dialog_btn_play);
                    break;
                case "apk":
                    iconView.setText(R.string.iconfont_download_dialog_apk_icon);
                    iconView.setTextColor(context.getResources().getColor(
                            R.color.dialog_apk_icon));
                    actionText = context.getString(R.string.dl_complete_dialog_btn_install);
                    break;
                case "zip":
                    iconView.setText(R.string.iconfont_download_dialog_zip_icon);
                    iconView.setTextColor(context.getResources().getColor(
                            R.color.dialog_zip_icon));
                    actionText = context.getString(R.string.dl_complete_dialog_btn_open);
                    break;
                case "doc":
                    iconView.setText(R.string.iconfont_download_dialog_doc_icon);
                    iconView.setTextColor(context.getResources().getColor(
                            R.color.dialog_doc_icon));
                    actionText = context.getString(R.string.dl_complete_dialog_btn_open);
                    break;
                default:
                    iconView.setText(R.string.iconfont_download_dialog_file_icon);
                    iconView.setTextColor(context.getResources().getColor(
                            R.color.dialog_file_icon));
                    actionText = context.getString(R.string.dl_complete_dialog_btn_open);
                    break;
            }
        } else {
            iconView.setText(R.string.iconfont_download_dialog_file_icon);
            iconView.setTextColor(context.getResources().getColor(
                    R.color.dialog_file_icon));
            actionText = context.getString(R.string.dl_complete_dialog_btn_open);
        }
        // The resource's format arguments are filled with the file name first and the action label
        // second.
        String message = String.format(context.getString(R.string.dl_complete_dialog_info),
                fileName, actionText);
        alertContentView.setText(message);
        checkBoxTextView = (TextView) root.findViewById(R.id.checkbox_text_view);
        firstCheckBox = (CheckBox) root.findViewById(R.id.checkbox1);
        // This dialog is the change listener, so ticking the box writes checkedStates[0], which
        // every result of this dialog carries.
        firstCheckBox.setOnCheckedChangeListener(this);
        // Null checkTexts hides both the box and its label; otherwise only checkTexts[0] is used.
        if (checkTexts == null) {
            firstCheckBox.setVisibility(View.GONE);
            checkBoxTextView.setVisibility(View.GONE);
        } else {
            firstCheckBox.setVisibility(View.VISIBLE);
            checkBoxTextView.setVisibility(View.VISIBLE);
            checkBoxTextView.setText(checkTexts[0]);
        }
        // Tapping the label toggles the box, which runs the same change listener as a direct tap.
        checkBoxTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstCheckBox.setChecked(!firstCheckBox.isChecked());
            }
        });
        rightButton = (Button) root.findViewById(R.id.dialog_doublebtn_right);
        leftButton = (Button) root.findViewById(R.id.dialog_doublebtn_left);
        rightButton.setTypeface(Typeface.DEFAULT_BOLD);
        leftButton.setTypeface(Typeface.DEFAULT_BOLD);
        String negativeText = PathUtils.isEmpty(buttonTexts[1]) ? cancelText
                : buttonTexts[1];
        rightButton.setText(actionText);
        leftButton.setText(negativeText);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (blackDialogListener != null) {
                    blackDialogListener.onButtonResult(0, fileName, checkedStates);
                }
            }
        });
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (blackDialogListener != null) {
                    blackDialogListener.onButtonResult(1, fileName, checkedStates);
                }
            }
        });
    }

    /**
     * Type 2 save dialog with a close icon besides its two buttons. Only video and audio get their
     * own icon and heading; every other category gets the generic ones. Results go to
     * confirmOneEditListener: 0 confirm, 1 the other button, 6 the close icon, 5 rotation, and 3
     * from the back key; only the close icon and rotation close the dialog here.
     */
    private void showThreeButtonFileDialog(final String fileName, String[] fileSize,
                                           String[] buttonTexts, final boolean showPreferButton) {
        if (buttonTexts == null || buttonTexts.length == 0 || fileSize == null
                || fileSize.length == 0) {
            return;
        }
        // Unlike the single-edit save dialog, the first-edit flag is reset only after the input
        // check passes.
        BrowserSettings.getInstance().setFirstEdit(true);
        int resId = R.layout.dialog_three_btn_one_edit;
        ViewGroup root = (ViewGroup) inflater.inflate(resId, null);
        setContentView(root);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        View fakeBase = new View(context) {
            protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != orientation) {
                    dismiss();
                    if (confirmOneEditListener != null) {
                        // Rotation closes first, then reports 5 with the views, then logs with
                        // middle argument 2.
                        confirmOneEditListener.onConfirm(5,
                                nameEdit, postfixView, titleErrorView, titleDivider);
                    }
                    DownloadingWindowStats.logDownloadingWindow(4, 2, 4);
                }
            }
        };
        root.addView(fakeBase, params);
        iconView = (IconFontTextView) root.findViewById(R.id.dialog_icon);
        closeIconView = (IconFontTextView) root.findViewById(R.id.close_icon);
        titleView = (TextView) root.findViewById(R.id.dialog_title);
        sizeView = (TypefacedTextView) root.findViewById(R.id.size_num);
        titleDivider = root.findViewById(R.id.divider);
        nameEdit = (EditText) root.findViewById(R.id.name_edit);
        titleErrorView = (TextView) root.findViewById(R.id.repeated_toast);
        postfixView = (TypefacedTextView) root.findViewById(R.id.name_postfix);
        postfixView.setText(getFileExtension(fileName));
        sizeView.setText(fileSize[0]);
        String fileFormat = FileTypeUtil.getFileType(fileName);
        if (fileFormat != null) {
            switch (fileFormat) {
                case "video":
                    iconView.setText(R.string.iconfont_download_dialog_video_icon);
                    titleView.setText(R.string.dialog_save_video);
                    iconView.setTextColor(context.getResources().getColor(
                            R.color.dialog_video_icon));
                    break;
                case "audio":
                    iconView.setText(R.string.iconfont_download_dialog_audio_icon);
                    titleView.setText(R.string.dialog_save_audio);
                    iconView.setTextColor(context.getResources().getColor(
                            R.color.dialog_audio_icon));
                    break;
                default:
                    iconView.setText(R.string.iconfont_download_dialog_file_icon);
                    titleView.setText(R.string.dialog_save_file);
                    iconView.setTextColor(context.getResources().getColor(
                            R.color.dialog_file_icon));
                    break;
            }
        } else {
            iconView.setText(R.string.iconfont_download_dialog_file_icon);
            titleView.setText(R.string.dialog_save_file);
            iconView.setTextColor(context.getResources().getColor(
                    R.color.dialog_file_icon));
        }

        // Set before the click listener and watcher are attached below, so the pre-filled name
        // does not run the empty-name styling.
        nameEdit.setText(getFileNameWithoutExtension(fileName));

        // The first tap after the flag was set restores the base name, focuses and selects it and
        // clears the flag; every tap resets the divider color and logs with middle argument 10.
        View.OnClickListener editClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BrowserSettings.getInstance().isFirstEdit()) {
                    BrowserSettings.getInstance().setFirstEdit(false);
                    nameEdit.setText(getFileNameWithoutExtension(fileName));
                    nameEdit.requestFocus();
                    nameEdit.selectAll();
                }
                titleDivider.setBackgroundColor(ContextCompat.getColor(context,
                        R.color.divider_color_input));
                DownloadingWindowStats.logDownloadingWindow(4, 10, 4);
            }
        };
        TextWatcher watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    titleDivider.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.divider_color_error));
                    titleErrorView.setVisibility(View.VISIBLE);
                    titleErrorView.setText(context.getResources().getText(
                            R.string.quicksite_add_title_empty));
                    postfixView.setTextColor(context.getResources().getColor(
                            R.color.download_file_name_hint_color));
                    nameEdit.setHint(R.string.dialog_file_name_hint);
                } else {
                    titleDivider.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.divider_color_input));
                    titleErrorView.setVisibility(View.INVISIBLE);
                    postfixView.setTextColor(context.getResources().getColor(
                            R.color.black));
                    nameEdit.setHint(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        nameEdit.setOnClickListener(editClickListener);
        nameEdit.addTextChangedListener(watcher);

        rightButton = (Button) root.findViewById(R.id.dialog_doublebtn_right);
        leftButton = (Button) root.findViewById(R.id.dialog_doublebtn_left);
        rightButton.setTypeface(Typeface.DEFAULT_BOLD);
        leftButton.setTypeface(Typeface.DEFAULT_BOLD);
        String positiveText = PathUtils.isEmpty(buttonTexts[0]) ? okText
                : buttonTexts[0];
        String negativeText = PathUtils.isEmpty(buttonTexts[1]) ? cancelText
                : buttonTexts[1];
        rightButton.setText(positiveText);
        leftButton.setText(negativeText);

        // Reports 0 and leaves closing to the listener, logging with middle argument 4.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmOneEditListener != null) {
                    confirmOneEditListener
                            .onConfirm(0, nameEdit,
                                    postfixView, titleErrorView, titleDivider);
                }
                DownloadingWindowStats.logDownloadingWindow(4, 4, 4);
            }
        });

        // The second button reports 1 and also leaves the dialog open for the listener to decide.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmOneEditListener != null) {
                    confirmOneEditListener.onConfirm(1,
                            nameEdit, postfixView, titleErrorView, titleDivider);
                }
                DownloadingWindowStats.logDownloadingWindow(4, 7, 4);
            }
        });

        // The close icon closes first and then reports 6, so the listener runs with the dialog
        // already dismissed.
        closeIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSafely();
                if (confirmOneEditListener != null) {
                    confirmOneEditListener.onConfirm(6,
                            nameEdit, postfixView, titleErrorView, titleDivider);
                }
                DownloadingWindowStats.logDownloadingWindow(4, 3, 4);
            }
        });

        // Logged once at build time with first argument 4 and middle argument 1.
        DownloadingWindowStats.logDownloadingWindow(4, 1, 4);
    }

    /**
     * Check-box dialog for types 3 and 6 with up to six options and two or three buttons.
     * choiceMode is set before validation, so even an early return leaves later check changes
     * syncing the positive button. Null items, more than six items, an empty title or no button
     * texts leave the content untouched.
     */
    private void showChoiceDialog(String title, String[] items,
            String[] buttonTexts, boolean retain) {
        choiceMode = true;
        if (PathUtils.isEmpty(title) || buttonTexts == null || buttonTexts.length == 0) {
            return;
        }
        if (items == null || items.length < 0 || items.length > 6) {
            return;
        }
        int resId = R.layout.kui_choice_dialog;
        ViewGroup root = (ViewGroup) inflater.inflate(resId, null);
        setContentView(root);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        View fakeBase = new View(context) {
            protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != orientation) {
                    dismiss();
                }
            }
        };
        root.addView(fakeBase, params);
        alertContentView = (TextView) root.findViewById(R.id.choice_dialog_alert_content);
        alertContentView.setText(title);
        alertContentView.setTypeface(Typeface.DEFAULT_BOLD);

        topDividerView = (ImageView) root.findViewById(R.id.choice_dialog_top_divider);

        firstCheckBox = (CheckBox) root.findViewById(R.id.checkbox1);
        secondCheckBox = (CheckBox) root.findViewById(R.id.checkbox2);
        thirdCheckBox = (CheckBox) root.findViewById(R.id.checkbox3);
        fourthCheckBox = (CheckBox) root.findViewById(R.id.checkbox4);
        fifthCheckBox = (CheckBox) root.findViewById(R.id.checkbox5);
        sixthCheckBox = (CheckBox) root.findViewById(R.id.checkbox6);

        // All six boxes share this dialog as listener, and onCheckedChanged maps their ids to
        // checkedStates indexes 0 through 5.
        firstCheckBox.setOnCheckedChangeListener(this);
        secondCheckBox.setOnCheckedChangeListener(this);
        thirdCheckBox.setOnCheckedChangeListener(this);
        fourthCheckBox.setOnCheckedChangeListener(this);
        fifthCheckBox.setOnCheckedChangeListener(this);
        sixthCheckBox.setOnCheckedChangeListener(this);
        // Each case fills the first n boxes and hides the rest; with one item the top divider is
        // hidden too, and with none every box is hidden while the divider stays.
        switch (items.length) {
            case 0:
                firstCheckBox.setVisibility(View.GONE);
                secondCheckBox.setVisibility(View.GONE);
                thirdCheckBox.setVisibility(View.GONE);
                fourthCheckBox.setVisibility(View.GONE);
                fifthCheckBox.setVisibility(View.GONE);
                sixthCheckBox.setVisibility(View.GONE);
                break;
            case 1:
                firstCheckBox.setText(items[0]);
                secondCheckBox.setVisibility(View.GONE);
                thirdCheckBox.setVisibility(View.GONE);
                fourthCheckBox.setVisibility(View.GONE);
                fifthCheckBox.setVisibility(View.GONE);
                sixthCheckBox.setVisibility(View.GONE);
                topDividerView.setVisibility(View.GONE);
                break;
            case 2:
                firstCheckBox.setText(items[0]);
                secondCheckBox.setText(items[1]);
                thirdCheckBox.setVisibility(View.GONE);
                fourthCheckBox.setVisibility(View.GONE);
                fifthCheckBox.setVisibility(View.GONE);
                sixthCheckBox.setVisibility(View.GONE);
                break;
            case 3:
                firstCheckBox.setText(items[0]);
                secondCheckBox.setText(items[1]);
                thirdCheckBox.setText(items[2]);
                fourthCheckBox.setVisibility(View.GONE);
                fifthCheckBox.setVisibility(View.GONE);
                sixthCheckBox.setVisibility(View.GONE);
                break;
            case 4:
                firstCheckBox.setText(items[0]);
                secondCheckBox.setText(items[1]);
                thirdCheckBox.setText(items[2]);
                fourthCheckBox.setText(items[3]);
                fifthCheckBox.setVisibility(View.GONE);
                sixthCheckBox.setVisibility(View.GONE);
                break;
            case 5:
                firstCheckBox.setText(items[0]);
                secondCheckBox.setText(items[1]);
                thirdCheckBox.setText(items[2]);
                fourthCheckBox.setText(items[3]);
                fifthCheckBox.setText(items[4]);
                sixthCheckBox.setVisibility(View.GONE);
                break;
            case 6:
                firstCheckBox.setText(items[0]);
                secondCheckBox.setText(items[1]);
                thirdCheckBox.setText(items[2]);
                fourthCheckBox.setText(items[3]);
                fifthCheckBox.setText(items[4]);
                sixthCheckBox.setText(items[5]);
                break;
        }

        rightButton = (Button) root.findViewById(R.id.choice_dialog_right);
        // The middle-id view goes to leftButton and the left-id view to middleButton; the result
        // codes in onClick follow the fields, not the ids.
        leftButton = (Button) root.findViewById(R.id.choice_dialog_middle);
        middleButton = (Button) root.findViewById(R.id.choice_dialog_left);
        rightButton.setTypeface(Typeface.DEFAULT_BOLD);
        leftButton.setTypeface(Typeface.DEFAULT_BOLD);
        middleButton.setTypeface(Typeface.DEFAULT_BOLD);
        choiceDividerView = (ImageView) root.findViewById(R.id.choice_dialog_divider);
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        middleButton.setOnClickListener(this);

        // With two texts the divider and leftButton are hidden, the first text goes on
        // middleButton (result 2) and the second on rightButton (result 0). With three,
        // middleButton shows the first, leftButton the second (result 1) and rightButton the
        // third, defaulting to the ignore label. Any other count keeps the layout's own labels and
        // shows all three buttons.
        if (buttonTexts.length == 2) {
            String positiveText = PathUtils.isEmpty(buttonTexts[0]) ? okText
                    : buttonTexts[0];
            String negativeText = PathUtils.isEmpty(buttonTexts[1]) ? cancelText
                    : buttonTexts[1];
            choiceDividerView.setVisibility(View.GONE);
            leftButton.setVisibility(View.GONE);
            middleButton.setText(positiveText);
            rightButton.setText(negativeText);
        } else if (buttonTexts.length == 3) {
            String positiveText = PathUtils.isEmpty(buttonTexts[0]) ? okText
                    : buttonTexts[0];
            String middleText = PathUtils.isEmpty(buttonTexts[1]) ? cancelText
                    : buttonTexts[1];
            String negativeText = PathUtils.isEmpty(buttonTexts[2]) ? ignoreText
                    : buttonTexts[2];
            middleButton.setText(positiveText);
            leftButton.setText(middleText);
            rightButton.setText(negativeText);
        }
    }

    /**
     * Acts on rightButton of whichever layout was built last, so a build method must have run
     * first; syncCheckStates drives it when checkStateSync is on.
     */
    public void setPositiveEnabled(boolean enabled) {
        rightButton.setEnabled(enabled);
    }

    public boolean isPositiveEnabled() {
        return rightButton.isEnabled();
    }

    /**
     * Only negative widths, the MATCH_PARENT and WRAP_CONTENT codes, are replaced; a positive
     * width such as the one from setFullWidth is kept. The new width is the shorter screen side
     * minus 20 dp, so it is the same in both orientations: 1080 × 1920 px at density 3 gives 360
     * dp, then (360 − 20) × 3 + 0.5 = 1020.5, truncated to 1020 px.
     */
    private void adjustWindowWidth() {
        android.view.WindowManager.LayoutParams p = getWindow().getAttributes();
        if (p.width < 0) {
            float density = getContext().getResources().getDisplayMetrics().density;
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
            int realWidth = screenWidth > screenHeight ? screenHeight : screenWidth;
            float screenWidthInDp = realWidth / density;
            p.width = (int) ((screenWidthInDp - 20) * density + 0.5f);
            getWindow().setAttributes(p);
        }
    }

    /**
     * Single-choice list with a heading for types 5 and 17; it only inflates and wires the list,
     * and setChoiceItems fills it afterwards. Row taps go to onItemClick, which reports and
     * closes.
     */
    private SmartDialog showChoiceWithTitle() {
        int resId = R.layout.dialog_choice_with_title;
        ViewGroup root = (ViewGroup) inflater.inflate(resId, null);
        setContentView(root);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0,
                Gravity.CENTER);
        View fakeBase = new View(context) {
            protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != orientation) {
                    dismiss();
                }
            }
        };
        root.addView(fakeBase, params);
        choiceList = (ListView) root.findViewById(R.id.dialog_choice_list);
        choiceList.setOnItemClickListener(this);
        choiceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        titleView = (TextView) root.findViewById(R.id.dialog_title);
        return this;
    }

    /**
     * Heading-less list for type 15. The helper view is added without explicit layout params, so
     * its size follows the root's defaults rather than zero.
     */
    private SmartDialog showSearchEngineChoice() {
        int resId = R.layout.dialog_choice_without_title_search_engine;
        ViewGroup root = (ViewGroup) inflater.inflate(resId, null);
        setContentView(root);
        View fakeBase = new View(context) {
            protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != orientation) {
                    dismiss();
                }
            }
        };
        root.addView(fakeBase);
        choiceList = (ListView) root.findViewById(R.id.dialog_choice_list);
        choiceList.setOnItemClickListener(this);
        choiceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return this;
    }

    /**
     * Same layout and wiring as showChoiceWithTitle, reached through type 8.
     */
    private SmartDialog showTitledChoiceList() {
        int resId = R.layout.dialog_choice_with_title;
        ViewGroup root = (ViewGroup) inflater.inflate(resId, null);
        setContentView(root);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0,
                Gravity.CENTER);
        View fakeBase = new View(context) {
            protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != orientation) {
                    dismiss();
                }
            }
        };
        root.addView(fakeBase, params);
        choiceList = (ListView) root.findViewById(R.id.dialog_choice_list);
        choiceList.setOnItemClickListener(this);
        choiceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        titleView = (TextView) root.findViewById(R.id.dialog_title);
        return this;
    }

    /**
     * Compact list for type 14, which showByType also pins to the top-right corner. No title view
     * is looked up, so titleView keeps any value from an earlier layout, but setChoiceItems gets a
     * null title and does not touch it.
     */
    private SmartDialog showSmallChoiceList() {
        int resId = R.layout.dialog_choice_with_title_small;
        ViewGroup root = (ViewGroup) inflater.inflate(resId, null);
        setContentView(root);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0,
                Gravity.CENTER);
        View fakeBase = new View(context) {
            protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != orientation) {
                    dismiss();
                }
            }
        };
        root.addView(fakeBase, params);
        choiceList = (ListView) root.findViewById(R.id.dialog_choice_list);
        choiceList.setOnItemClickListener(this);
        choiceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return this;
    }

    /**
     * Two-field confirm layout whose fields start empty with url and positiveHint as hints. Any
     * null argument makes it return without content. The field stored as rightButton is the view
     * with the left id and vice versa.
     */
    public void showConfirmWithHints(String title, String url,
            String positiveHint, String[] buttonTexts) {
        if (title == null || url == null || positiveHint == null || buttonTexts == null) {
            return;
        }
        int resId = R.layout.confirm_dialog;
        ViewGroup root = (ViewGroup) inflater.inflate(resId, null);
        setContentView(root);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        View fakeBase = new View(context) {
            protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != orientation) {
                    dismiss();
                }
            }
        };
        root.addView(fakeBase, params);
        alertContentView = (TextView) root.findViewById(R.id.dialog_confirm_alert_content);
        nameEdit = (EditText) root.findViewById(R.id.edittext1);
        urlEdit = (EditText) root.findViewById(R.id.edittext2);
        rightButton = (Button) root.findViewById(R.id.dialog_confirm_left);
        leftButton = (Button) root.findViewById(R.id.dialog_confirm_right);
        alertContentView.setText(title);
        nameEdit.setHint(url);
        urlEdit.setHint(positiveHint);

        // Closes first, then passes the first field's text and the second's to confirmListener
        // with result 0. confirmListener is called without a null check, so it must be set before
        // the user can confirm.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSafely();
                String url = nameEdit.getText().toString();
                String title = urlEdit.getText().toString();
                if (url != null && title != null) {
                    confirmListener
                            .onConfirm(
                                    0,
                                    url, title);
                }
            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSafely();
            }
        });
    }

    /**
     * Shows only when the context is an Activity that is not finishing; any other context,
     * including null, never shows. A RuntimeException from show, such as
     * WindowManager.BadTokenException when the activity window is gone, is swallowed.
     */
    public void safeShow() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (context == null) {
                        return;
                    }
                    if (context instanceof Activity) {
                        // 如果当前Activity已经被销毁就不再显示了
                        if (((Activity) context).isFinishing()) {
                            return;
                        }
                    } else {
                        return;
                    }
                    show();
                } catch (RuntimeException e) {
                }
            }
        };
        // On the one model matched exactly here, the show is posted to timeoutHandler 100 ms
        // later, so the checks run at that later time; elsewhere it runs at once on the calling
        // thread.
        if ("HUAWEI C8950D".equals(Build.MODEL)) {
            timeoutHandler.postDelayed(runnable, 100);
        } else {
            runnable.run();
        }
    }

    /**
     * Closes through dismissInternal unless the context is an Activity that is finishing, in which
     * case nothing happens; both SDK branches apply the same check. Button handlers, the close
     * icon and the timeout use this path, while the rotation helpers call plain dismiss.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void dismissSafely() {
        if (context == null) {
            dismissInternal();
            return;
        }
        if (!(context instanceof Activity)) {
            dismissInternal();
        } else {
            Activity activity = (Activity) context;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (activity.isFinishing() == false) {
                    dismissInternal();
                }
            } else {
                if (activity.isFinishing() == false) {
                    dismissInternal();
                }
            }
        }
    }

    /**
     * Hides the soft keyboard for nameEdit through the main controller when BrowserActivity has an
     * instance and controller, closes the dialog, then clears the address-bar video download flag
     * if set. An IllegalArgumentException, for example from dismissing a window that is no longer
     * attached, is printed and swallowed, and the flag reset is skipped in that case.
     */
    private void dismissInternal() {
        try {
            if (BrowserActivity.getInstance() != null
                    && BrowserActivity.getInstance().getMainController() != null) {
                BrowserActivity.getInstance().getMainController().hideSoftInput(nameEdit);
            }
            dismiss();
            BrowserSettings settings = BrowserSettings.getInstance();
            if (settings.isAddressBarVideoDownload()) {
                settings.setAddressBarVideoDownload(false);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Links checked boxes to the positive button; it must be on before a check change for
     * onCheckedChanged to apply the link.
     */
    public void setCheckStateSync(boolean flag) {
        checkStateSync = flag;
    }

    /**
     * The base call cancels the dialog first. Afterwards result 3 goes to every listener kind that
     * is set: the dialog listener with checkedStates, the one-edit listener with all views null,
     * and the button listener, so a one-edit listener must accept null arguments.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (dialogListener != null) {
            dialogListener.onButtonResult(3,
                    checkedStates);
        }
        if (confirmOneEditListener != null) {
            confirmOneEditListener.onConfirm(3,
                    null, null, null, null);
        }
        if (buttonListener != null) {
            buttonListener.onButtonClick(3);
        }
    }

    /**
     * Handles buttons of layouts that register this dialog as their listener. It always closes
     * first, then matches the view by identity: rightButton 0, leftButton 1, middleButton 2, each
     * with checkedStates; a view matching none of the fields only closes the dialog.
     */
    @Override
    public void onClick(View v) {
        dismissSafely();
        if (v == rightButton) {
            if (dialogListener != null) {
                dialogListener.onButtonResult(0,
                        checkedStates);
            }
        } else if (v == leftButton) {
            if (dialogListener != null) {
                dialogListener.onButtonResult(1,
                        checkedStates);
            }
        } else if (v == middleButton) {
            if (dialogListener != null) {
                dialogListener.onButtonResult(2,
                        checkedStates);
            }
        } else if (v == submitButton) {
            if (textSetListener != null) {
                Editable editable = singleEditText.getText();
                String result = editable.toString();
                textSetListener.onTextSet(result);
            }
        }
    }

    public void setConfirmListener(ConfirmDialogListener listener) {
        confirmListener = listener;
    }

    public void setConfirmEditListener(ConfirmEditDialogListener listener) {
        confirmEditListener = listener;
    }

    /**
     * Shared by types 2, 11, 12 and 19 and also called by onBackPressed.
     */
    public void setConfirmOneEditListener(ConfirmOneEditDialogListener listener) {
        confirmOneEditListener = listener;
    }

    /**
     * Receives results from onClick and onBackPressed.
     */
    public void setDialogListener(KSmartDialogListener listener) {
        dialogListener = listener;
    }

    /**
     * Called from onItemClick only for positions inside the item array.
     */
    public void setItemSelectedListener(KSmartDialogItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    /**
     * The search engine list (type 15) draws its rows with this adapter; set it before showByType.
     */
    public void setChoiceAdapter(ChoiceDialogAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Fills the list of a list type: the title goes to the heading where the layout has one, and
     * the rows come from the choice adapter if one is set, else from the item texts.
     */
    private void setChoiceItems(String title, String[] items) {
        // Stored so onItemClick can check tapped positions against it.
        this.items = items;
        if (titleView != null && title != null) {
            titleView.setText(title);
        }
        // With neither an adapter nor items, the list gets no adapter and shows no rows.
        if (adapter != null) {
            choiceList.setAdapter(adapter);
        } else if (items != null) {
            choiceList.setAdapter(new ArrayAdapter<CharSequence>(context,
                    android.R.layout.simple_list_item_single_choice, items));
        }
    }

    /**
     * Used only by the type 13 dialog, its rotation helper and the timeout handler.
     */
    public void setBlackDialogListener(KSmartBlackDialogListener listener) {
        blackDialogListener = listener;
    }

    public void setButtonListener(KSmartDialogButtonListener listener) {
        buttonListener = listener;
    }

    /**
     * Supplies type 20 with, in order: initial input, heading, input label, body text, and the
     * normal info line shown under the field.
     */
    public void setEditTexts(String[] texts) {
        editTextValues = texts;
    }

    /**
     * Type 20 single-input dialog filled from editTextValues. Confirm passes one-element arrays of
     * the field, its info label and its divider to confirmEditListener with result 0 and leaves
     * closing to it; cancel reports 1 with null arrays and then closes, calling
     * confirmEditListener without a null check.
     */
    private void showEditAndText(String[] buttonTexts) {
        if (buttonTexts == null || buttonTexts.length == 0) {
            return;
        }
        int resId = R.layout.dialog_double_btn_edit_and_text;
        ViewGroup root = (ViewGroup) inflater.inflate(resId, null);
        setContentView(root);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        View fakeBase = new View(context) {
            protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != orientation) {
                    dismiss();
                }
            }
        };
        root.addView(fakeBase, params);
        titleView = (TextView) root.findViewById(R.id.dialog_title);
        titleErrorView = (TextView) root.findViewById(R.id.repeated_toast);
        titleDivider = root.findViewById(R.id.divider);
        editTitleView = (TextView) root.findViewById(R.id.dialog_edit_title);
        singleEditText = (EditText) root.findViewById(R.id.dialog_edit_text);
        contentTextView = (TextView) root.findViewById(R.id.dialog_textview_text);
        singleEditText.setText(editTextValues[0]);
        // Selecting all on focus lets the first keystroke replace the pre-filled text.
        singleEditText.setSelectAllOnFocus(true);
        titleView.setText(editTextValues[1]);
        editTitleView.setText(editTextValues[2]);
        contentTextView.setText(editTextValues[3]);
        titleErrorView.setText(editTextValues[4]);

        singleEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The info line stays visible either way: empty text turns it and the divider to
                // the error color with the empty-name message, and any text restores the normal
                // color and the original line from editTextValues[4].
                if (TextUtils.isEmpty(s)) {
                    titleDivider.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.bookmark_export_name_error));
                    titleErrorView.setVisibility(View.VISIBLE);
                    titleErrorView.setTextColor(ContextCompat.getColor(context,
                            R.color.bookmark_export_name_error));
                    titleErrorView
                            .setText(context.getResources().getText(
                                    R.string.quicksite_add_title_empty));
                } else {
                    titleDivider.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.bookmark_export_name_normal));
                    titleErrorView.setTextColor(ContextCompat.getColor(context,
                            R.color.bookmark_export_name_normal));
                    titleErrorView.setText(editTextValues[4]);
                    titleErrorView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        rightButton = (Button) root.findViewById(R.id.dialog_doublebtn_right);
        leftButton = (Button) root.findViewById(R.id.dialog_doublebtn_left);
        rightButton.setTypeface(Typeface.DEFAULT_BOLD);
        leftButton.setTypeface(Typeface.DEFAULT_BOLD);
        String positiveText = PathUtils.isEmpty(buttonTexts[0]) ? okText
                : buttonTexts[0];
        String negativeText = PathUtils.isEmpty(buttonTexts[1]) ? cancelText
                : buttonTexts[1];
        rightButton.setText(positiveText);
        leftButton.setText(negativeText);
        rightButton.setBackgroundResource(R.drawable.dialog_btn_right_selector);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmEditListener != null) {
                    confirmEditListener.onConfirm(0,
                            new EditText[] {
                                singleEditText
                            }, new TextView[] {
                                    titleErrorView
                            }, new View[] {
                                titleDivider
                            });
                }
            }
        });
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmEditListener.onConfirm(1, null,
                        null, null);
                dismissSafely();
            }
        });

    }

    /**
     * 逐个标记CheckBox的选中状态
     * 
     * @param states 各CheckBox是否选中
     * @param shouldCheck 是否同步确认按钮的可用状态
     */
    public void setCheckedStates(boolean[] states, boolean shouldCheck) {
        // Null or empty input changes nothing, not even the positive button.
        if (states == null || states.length == 0) {
            return;
        }
        CheckBox[] checkBoxes = new CheckBox[] {
                firstCheckBox, secondCheckBox, thirdCheckBox,
                fourthCheckBox, fifthCheckBox, sixthCheckBox
        };
        // Indexes the six-box array directly, so states may hold at most six entries and each
        // matching box must exist in the current layout; the download-complete layout sets only
        // the first. setChecked fires onCheckedChanged only when a box really changes, which keeps
        // checkedStates current.
        for (int i = 0; i < states.length; i++) {
            checkBoxes[i].setChecked(states[i]);
        }
        // Syncing uses the passed array rather than checkedStates; the two agree after the loop
        // when it covers all six boxes.
        if (shouldCheck) {
            syncCheckStates(states);
        }
    }

    /**
     * Does nothing unless checkStateSync is on. Any true entry enables rightButton and all false
     * disables it: {false, true, false} enables, {false, false} disables, and an empty array also
     * disables.
     */
    public void syncCheckStates(boolean[] states) {
        if (checkStateSync) {
            boolean hasChecked = false;
            for (int i = 0; i < states.length; i++) {
                if (states[i]) {
                    hasChecked = true;
                    break;
                }
            }
            if (hasChecked) {
                setPositiveEnabled(true);
            } else {
                if (isPositiveEnabled()) {
                    setPositiveEnabled(false);
                }
            }
        }
    }

    /**
     * Maps the six box ids to checkedStates indexes 0 to 5; other ids leave the array as it is. In
     * choice mode every change re-evaluates the positive button from the whole array.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.checkbox1:
                checkedStates[0] = isChecked;
                break;
            case R.id.checkbox2:
                checkedStates[1] = isChecked;
                break;
            case R.id.checkbox3:
                checkedStates[2] = isChecked;
                break;
            case R.id.checkbox4:
                checkedStates[3] = isChecked;
                break;
            case R.id.checkbox5:
                checkedStates[4] = isChecked;
                break;
            case R.id.checkbox6:
                checkedStates[5] = isChecked;
                break;
        }
        if (choiceMode) {
            syncCheckStates(checkedStates);
        }
    }

    /**
     * An in-range position is marked on the adapter if one is set, checked on the list, then
     * reported; the dialog closes on every tap. Example: with three items, position 2 is reported
     * and position 3 only closes.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (position >= 0 && items != null && position < items.length) {
            if (adapter != null) {
                adapter.setSelectedPosition(position);
            }
            choiceList.setItemChecked(position, true);
            if (itemSelectedListener != null) {
                itemSelectedListener.onItemSelected(position);
            }
        }
        dismissSafely();
    }

    /**
     * Receives result 0 and the two field texts from the confirm layout.
     */
    public interface ConfirmDialogListener {
        public void onConfirm(int result, String text1, String text2);
    }

    /**
     * Receives 0 for confirm or 1 for cancel; on the type 20 cancel path all three arrays are
     * null. Element i of each array belongs to the same field.
     */
    public interface ConfirmEditDialogListener {
        public void onConfirm(int result, EditText[] input,
                TextView[] inputInformation, View[] views);
    }

    /**
     * Result codes from the shown code: 0 and 1 for the buttons, 3 from back with every view null,
     * 5 on rotation and 6 from the close icon.
     */
    public interface ConfirmOneEditDialogListener {
        public void onConfirm(int result, EditText input,
                TypefacedTextView inputPostfix, TextView inputInformation, View views);
    }

    /**
     * Called only from onBackPressed, always with 3.
     */
    public interface KSmartDialogButtonListener {
        public void onButtonClick(int result);
    }

    /**
     * Gets 0, 1 and 2 from the right, left and middle buttons and 3 from back, always with the
     * shared checkedStates array.
     */
    public interface KSmartDialogListener {
        public void onButtonResult(int result, boolean[] checkedStates);
    }

    /**
     * Gets 0 and 1 from the download-complete buttons, 4 on timeout with pendingKey and 5 on
     * rotation with the file name.
     */
    public interface KSmartBlackDialogListener {
        public void onButtonResult(int result, String pendingKey, boolean[] checkedStates);
    }

    /**
     * Index of the tapped row, given only when it lies inside the item array.
     */
    public interface KSmartDialogItemSelectedListener {
        public void onItemSelected(int index);
    }

    /**
     * Called from onClick when the clicked view is submitButton, with the text of singleEditText.
     */
    public interface OnTextSetListener {
        public void onTextSet(String text);
    }

    /**
     * Returns the text from the last dot on, dot included and lower-cased; empty or dotless names
     * give "". Example: "a.Tar.GZ" gives ".gz".
     */
    private String getFileExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        int dotPos = fileName.lastIndexOf(".");
        if (dotPos >= 0) {
            return fileName.substring(dotPos).toLowerCase();
        } else {
            return "";
        }
    }

    /**
     * Returns the text before the last dot with its case kept. A name with no dot is returned
     * whole. ".nomedia" gives "", so the name field then starts empty.
     */
    private String getFileNameWithoutExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        int dotPos = fileName.lastIndexOf(".");
        if (dotPos >= 0) {
            return fileName.substring(0, dotPos);
        } else {
            return fileName;
        }
    }

    /**
     * Returning false keeps the search key from starting a search while this dialog has focus.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Removes any pending message with code 0 before queuing a new one, so a repeated call
     * restarts the countdown instead of stacking several closes. When the delay ends the handler
     * acts only if the dialog is still showing.
     */
    public void scheduleTimeout(long interval) {
        timeoutHandler.removeMessages(0);
        timeoutHandler.sendEmptyMessageDelayed(0, interval);
    }

}
