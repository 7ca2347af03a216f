/*
 * Contract for saving a view's state and rebuilding it from a Bundle.
 */
package com.galvano.browser.home.view;

import android.os.Bundle;

public interface HomePageStateListener
{

    // 保存当前的视图状态
    Object saveState();

    // 重建原有的视图状态
    void resetState(Bundle data);
}
