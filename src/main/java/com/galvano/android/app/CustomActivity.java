package com.galvano.android.app;

import android.app.Activity;

/**
 * Base activity of the browser screens.
 */
public class CustomActivity extends Activity {
}
