/*
 * Sets up the process on each start and then tracks its activities. onCreate works out the process
 * name from ColorUtil, then from the running-process list matched by pid, and last from the
 * application info. That name selects one of the init paths, and crash reporting is set up after
 * the chosen path has run. Only the main-process path registers the lifecycle callbacks, so in the
 * other processes the activity stack stays empty and the current activity and foreground timing
 * are never set.
 */
package com.galvano.browser;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.galvano.browser.env.AppEnvironment;
import com.galvano.browser.env.AppInfo;
import com.galvano.browser.env.EnvInitializer;
import com.galvano.browser.env.LanguageCountry;
import com.galvano.browser.launch.LaunchState;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.base.ReflectionHelper;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.ui.widget.ToastHelper;
import com.galvano.browser.utils.ColorUtil;
import com.galvano.browser.utils.Logger;
import com.galvano.browser.utils.StartupHelper;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

import kk.cc.antivirus.common.utils.NetworkUtils;

public class KApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    /**
     * Assigned in onCreate only after checkResources has passed, so code that runs earlier in
     * startup sees null.
     */
    private static KApplication instance = null;

    public static KApplication getInstance() {
        return instance;
    }

    public static boolean debugEnabled = false;

    /**
     * Activities in creation order, and the last entry is what getTopContext and getTopActivity
     * return. It is filled only while the lifecycle callbacks are registered.
     */
    private ArrayList<Activity> activityStack = new ArrayList<>();
    private Activity currentActivity;
    /**
     * Number of activities that are started but not yet stopped. The 0 to 1 step records
     * foregroundStartTime, and the step back to 0 ends the foreground session.
     */
    private long startedActivityCount;
    private long foregroundStartTime;

    /**
     * Starts as true, so it reads foreground before any activity has started. It turns false only
     * when the started count falls back to 0.
     */
    private boolean isAppInForeground = true;

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before instance is set, so a process whose Resources are null is killed without
        // ever publishing the instance.
        checkResources();
        // mark the static field instance just after the checking.
        instance = this;
        LaunchState.start();

        String processName = ColorUtil.getProcessName();
        // The running-process list is a fallback used only when ColorUtil gives no name, and only
        // on API 21 and later. The entry whose pid matches this process supplies the name,
        // trimmed.
        if (TextUtils.isEmpty(processName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getInstance() is non-null here because instance was assigned above.
            ActivityManager mActivityManager = (ActivityManager) KApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            if (mActivityManager != null) {
                List<ActivityManager.RunningAppProcessInfo> appProcessList = mActivityManager.getRunningAppProcesses();
                if (appProcessList != null) {
                    for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
                        if (appProcess.pid == android.os.Process.myPid()) {
                            processName = appProcess.processName.trim();
                            break;
                        }
                    }
                }
            }
        }

        // Last fallback: the process name declared in the application info.
        if (TextUtils.isEmpty(processName)) {
            processName = getApplicationInfo().processName;
        }
        NetworkUtils.setProcessName(processName);

        ReflectionHelper.disableAccessibility(this);

        initCommon();

        // Type 0 runs the main-process path, 1 the browser path and 2 the download path. Any other
        // value gets only the common setup and crash reporting.
        int processType = ProcessNameUtil.getProcessType(processName);
        switch (processType) {
            case 0:
                initMainProcess();
                break;
            case 1:
                initBrowserProcess();
                break;
            case 2:
                initDownloadProcess();
                break;
        }

        // Runs in every process, after the per-process setup.
        initCrashReport();

        Logger.info("initlog", "KApplication create end");
    }

    /**
     * The server setting is read from the private crash_report preferences under the key server,
     * with a default when it is unset. It is applied before the reporter is started.
     */
    private void initCrashReport() {
        //启动bugly异常捕获; its report server is a setting, this machine unless set
        CrashReport.setServerUrl(getSharedPreferences("crash_report", MODE_PRIVATE)
                .getString("server", "http://127.0.0.1:8080/crash"));
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    private void initCommon() {

    }

    /**
     * With null Resources the process cannot run normally, so it kills its own pid.
     */
    private void checkResources() {
        Resources resources = getResources();
        if (resources == null) {
            Logger.warn("KBrowserApp", "The process was forced to kill");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Unlike initBrowserProcess, this path also starts TaskExecutor (which onTerminate releases),
     * registers the lifecycle callbacks, runs EnvInitializer and StartupHelper, and registers this
     * application with BrowserApp.
     */
    private void initMainProcess() {
        AppEnvironment.init(this);
        AppInfo.init(this);
        TaskExecutor.init();
        BrowserSettings.init(this);
        BrowserApp.init(this);
        registerActivityLifecycleCallbacks(this);
        EnvInitializer.init(this);

        BrowserApp.getInstance().register(this);
        StartupHelper.init(this);

        LanguageCountry.getInstance().init(this);
    }

    private void initDownloadProcess() {


    }

    /**
     * Runs the same environment, app info, settings, BrowserApp and language steps as the main
     * process, without the task executor or activity tracking.
     */
    private void initBrowserProcess() {
        AppEnvironment.init(this);
        AppInfo.init(this);
        BrowserSettings.init(this);
        BrowserApp.init(this);

        LanguageCountry.getInstance().init(this);
    }

    @Override
    public void onTerminate() {
        Logger.error("KBrowserApp", "onTerminate");

        // Undoes the main-process setup. Android does not call onTerminate on production devices,
        // so nothing can rely on this cleanup running there.
        unregisterActivityLifecycleCallbacks(this);
        TaskExecutor.release();
        BrowserApp.release();

        super.onTerminate();
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Returns the most recently created activity that has not been destroyed, or the application
     * context when there is none, so callers get a Context even with no activity alive.
     */
    public Context getTopContext() {
        int size = activityStack.size();
        if (size == 0) {
            return getApplicationContext();
        }

        return activityStack.get(size - 1);
    }

    /**
     * Same lookup as getTopContext, but returns null when no activity is alive.
     */
    public Activity getTopActivity() {
        int size = activityStack.size();
        if (size == 0) {
            return null;
        }

        return activityStack.get(size - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Entries are appended on create and removed on destroy, so the order is creation order,
        // not visibility order.
        activityStack.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityStack.remove(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared on pause, so getCurrentActivity is null between one activity's pause and the
        // next one's resume.
        currentActivity = null;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        isAppInForeground = true;
        // The time is taken only on the 0 to 1 step, so moving between activities keeps the
        // session's start. Example: A starts (count 1, time taken), B starts (2), A stops (1), and
        // the session still holds A's start time.
        if (startedActivityCount == 0) {
            foregroundStartTime = System.currentTimeMillis();
        }

        startedActivityCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
        // On the return to 0, the elapsed time is shown if the setting allows it. Example: a
        // session started at 10000 and stopped at 13500 shows 3500.
        if (startedActivityCount == 0) {
            isAppInForeground = false;

            if (BrowserSettings.getInstance().isShowToast()) {
                ToastHelper.showToast(this, "Brower Active Time :" + Long.toString(System.currentTimeMillis() - foregroundStartTime) + "(ms)");
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public static long startTimeCounter = 0L;

}
