/*
 * An address-bar input page built wholly in code: a row with a single-line field and a go button,
 * and an incognito button below it. Go, the keyboard's go action and the incognito button all pass
 * the trimmed text to the listener's onSearch, with the incognito flag set only by the last. show
 * fills and selects the field, raises the keyboard and calls onShow; dismiss hides it and calls
 * onHide and then onClosed. The shown flag makes dismiss act once per show. setActivity chooses
 * the context used to reach the input method service.
 */
package com.galvano.browser.view.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;

/**
 * The input page of the address bar (root of address_bar_layout_popup): a text field with a go
 * button and an incognito search button. Go sends the text to the listener's onSearch.
 */
public class SmartAddressBarPopup extends LinearLayout implements SmartInputPage {
    private Activity activity;
    private OnPageStateChangedListener listener;
    private final EditText input;
    /**
     * Set by show and cleared by dismiss; a second dismiss finds it false and does nothing.
     */
    private boolean shown;

    public SmartAddressBarPopup(Context context) {
        this(context, null);
    }

    public SmartAddressBarPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // A clickable view consumes the touches it receives, so taps on the page's empty area do
        // not reach the views beneath it.
        setClickable(true);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        input = new EditText(context);
        input.setSingleLine(true);
        input.setHint(R.string.address_bar_hint);
        input.setImeOptions(EditorInfo.IME_ACTION_GO);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key calls this once for key down and once for key up; only the
                // down event, or an IME action without an event, searches. The up event is still
                // consumed, so the key does nothing else.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                search(false);
                return true;
            }
        });
        // Zero width with weight 1 lets the field take all width the go button leaves in the row.
        row.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));

        Button go = new Button(context);
        go.setText(R.string.address_bar_go);
        go.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                search(false);
            }
        });
        row.addView(go, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        Button incognito = new Button(context);
        incognito.setText(R.string.contextmenu_open_in_incognito_tab);
        incognito.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                search(true);
            }
        });
        addView(incognito, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Empty or all-space text, or no listener, does nothing. The page stays visible after a
     * search, so hiding it is left to the listener.
     */
    private void search(boolean isIncognito) {
        String word = input.getText().toString().trim();
        if (TextUtils.isEmpty(word) || listener == null) {
            return;
        }
        listener.onSearch(word, isIncognito);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setOnPageStateChangedListener(OnPageStateChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the page with the text of the bundle selected.
     */
    public void show(Bundle bundle) {
        // The text is set and selected before focus, so the first typed key replaces the whole old
        // text.
        update(bundle);
        shown = true;
        setVisibility(VISIBLE);
        // The keyboard is shown for the focused view, so focus must come first.
        input.requestFocus();
        InputMethodManager imm = getInputMethodManager();
        if (imm != null) {
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
        if (listener != null) {
            listener.onShow();
        }
    }

    public void update(Bundle bundle) {
        // No bundle or no text under the key leaves an empty field.
        String text = bundle == null ? null : bundle.getString(AddressBar.EXTRA_INPUT_TEXT);
        input.setText(text == null ? "" : text);
        input.selectAll();
    }

    public String getText() {
        return input.getText().toString();
    }

    /**
     * Called once the page is hidden: the typed text is dropped.
     */
    public void onHidden() {
        input.setText("");
    }

    private InputMethodManager getInputMethodManager() {
        // The activity from setActivity wins; without one, the view's own context is used.
        Context context = activity != null ? activity : getContext();
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void hideSoftInput() {
        InputMethodManager imm = getInputMethodManager();
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    @Override
    public void dismiss() {
        // Guards against reporting hide and close twice for one show.
        if (!shown) {
            return;
        }
        shown = false;
        hideSoftInput();
        setVisibility(GONE);
        if (listener != null) {
            // onHide always comes before onClosed.
            listener.onHide();
            listener.onClosed();
        }
    }

    @Override
    public void onPause() {
        // Only the keyboard goes: the page stays visible and shown stays true, so a later dismiss
        // still reports.
        hideSoftInput();
    }
}
