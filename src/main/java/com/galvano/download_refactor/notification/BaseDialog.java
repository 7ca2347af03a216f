package com.galvano.download_refactor.notification;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.ui.TypefacedTextView;
import com.galvano.browser.ui.smart.widget.SmartDialog;

/**
 * A download prompt drawn by SmartDialog. A subclass fills the fields (type is a
 * SmartDialog.showByType code, message its text, messages its items, buttons its button texts)
 * and answers the callbacks; showDialog builds and shows it.
 */
public abstract class BaseDialog {
    /**
     * Characters a file name may not hold.
     */
    private static final String INVALID_NAME_CHARS = "\\/:*?\"<>|";

    protected Context context;
    protected int type;
    /**
     * Heading, used by the types that have one (9).
     */
    protected String title;
    protected String message;
    protected String[] messages;
    /**
     * When set, replaces the type's layout as the dialog content.
     */
    protected View view;
    protected String[] buttons;

    public BaseDialog() {
    }

    public BaseDialog(Context context) {
        this.context = context;
    }

    protected String getString(int resId) {
        return context.getString(resId);
    }

    /**
     * Builds the SmartDialog of this type and shows it. Buttons report to onButtonResult, the
     * name edit types (11, 12, 19) report the accepted name to onInputResult, cancelling reports
     * to onCancel, and onShow follows the show.
     */
    public void showDialog() {
        final SmartDialog dialog = new SmartDialog(context);
        if (title != null) {
            dialog.setDefaultTitle(title);
        }
        dialog.showByType(type, message, messages, buttons);
        if (view != null) {
            dialog.setContentView(view);
        }
        dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onButtonResult(int result, boolean[] checkedStates) {
                BaseDialog.this.onButtonResult(result, checkedStates);
            }
        });
        dialog.setConfirmOneEditListener(new SmartDialog.ConfirmOneEditDialogListener() {
            @Override
            public void onConfirm(int result, EditText input, TypefacedTextView inputPostfix,
                    TextView inputInformation, View views) {
                if (result != 0) {
                    onInputResult(result, null);
                    return;
                }
                // Confirm keeps the dialog open until the name is valid.
                if (!isFileNameValid(context, input, inputInformation, views)) {
                    return;
                }
                dialog.dismissSafely();
                onInputResult(result, input.getText().toString().trim()
                        + inputPostfix.getText().toString().trim());
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                BaseDialog.this.onCancel(dialogInterface);
            }
        });
        dialog.safeShow();
        onShow();
    }

    /**
     * Checks the name typed in a rename or save dialog: it must not be empty and must not hold
     * any of \ / : * ? " < > |. A bad name is told in errorView and marks the divider.
     */
    public static boolean isFileNameValid(Context context, EditText input, TextView errorView,
            View divider) {
        String name = input.getText().toString().trim();
        int errorRes = 0;
        if (TextUtils.isEmpty(name)) {
            errorRes = R.string.quicksite_add_title_empty;
        } else {
            for (int i = 0; i < name.length(); i++) {
                if (INVALID_NAME_CHARS.indexOf(name.charAt(i)) >= 0) {
                    errorRes = R.string.dialog_file_name_invalid;
                    break;
                }
            }
        }
        if (errorRes == 0) {
            return true;
        }
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(errorRes);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color_error));
        return false;
    }

    public abstract void onInputResult(int which, String input);

    public abstract void onButtonResult(int which, boolean[] checkedStates);

    public abstract void onCancel(DialogInterface dialog);

    public abstract void onShow();
}
