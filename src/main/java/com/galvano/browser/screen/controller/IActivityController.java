/*
 * Declares Activity's lifecycle, key, menu, touch, action-mode and state-saving callbacks with
 * their platform signatures, so an activity can forward each one to a controller that implements
 * this interface. The interface enforces no call order; the order comes from whoever forwards the
 * calls.
 */
package com.galvano.browser.screen.controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

/**
 * The interface of activity controller: IActivityController.java
 */
public interface IActivityController {

    public void onCreate(Bundle savedInstanceState);

    public void onStart();

    public void onResume();

    public void onPause();

    public void onStop();

    public void onDestroy();

    public void onRestart();

    public void onLowMemory();

    /**
     * As in Activity, the boolean results of the dispatch and key methods report whether the event
     * was consumed.
     */
    public boolean dispatchKeyEvent(KeyEvent event);

    public boolean dispatchKeyShortcutEvent(KeyEvent event);

    public boolean onKeyUp(int keyCode, KeyEvent event);

    public boolean onKeyDown(int keyCode, KeyEvent event);

    public boolean onCreateOptionsMenu(Menu menu);

    public boolean onPrepareOptionsMenu(Menu menu);

    public void onOptionsMenuClosed(Menu menu);

    public void onActivityResult(int requestCode, int resultCode, Intent data);

    public void onNewIntent(Intent intent);

    public boolean onOptionsItemSelected(MenuItem item);

    public boolean onContextItemSelected(MenuItem item);

    public void onConfigurationChanged(Configuration newConfig);

    public void onActionModeStarted(ActionMode mode);

    public void onActionModeFinished(ActionMode mode);

    public boolean dispatchTouchEvent(MotionEvent event);

    public boolean onTouchEvent(MotionEvent event);

    public boolean dispatchGenericMotionEvent(MotionEvent event);

    public boolean dispatchTrackballEvent(MotionEvent event);

    /**
     * Mirrors Activity.onSaveInstanceState, where outState is the Bundle to be filled with state
     * that is restored later.
     */
    public void onSaveInstanceState(Bundle outState);

    public void onRestoreInstanceState(Bundle savedInstanceState);

}
