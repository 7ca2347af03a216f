package com.galvano.browser.view.draggrid;

import android.animation.AnimatorListenerAdapter;

/**
 * Listener of the drag grid's animators; a user overrides only the callbacks it needs.
 */
abstract class DragAnimatorListener extends AnimatorListenerAdapter {
}
