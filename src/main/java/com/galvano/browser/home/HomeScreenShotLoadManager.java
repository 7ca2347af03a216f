/*
 * Keeps a saved picture of the home view so it can be shown at the next start. saveHomeScreenshot
 * captures a portrait home view and, when a footer bitmap is set, stacks it with the middle and
 * footer parts. The result goes to a lazily started HandlerThread, which writes a PNG to a .bak
 * file and renames it to HOME_SCREENSHOT_FILE_NAME. At launch, shouldShowScreenshot checks
 * session, orientation and multi-window conditions, then decodes that file into screenshotBitmap.
 * useScreenshot sets that bitmap as a view background and then drops it. The isSaving flag, with
 * wait and notifyAll on this object, lets reset block until a running save ends.
 */
package com.galvano.browser.home;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.galvano.browser.core.glue.SessionRestorer;
import com.galvano.browser.env.AppEnvironment;
import com.galvano.browser.home.view.HomeViewBase;
import com.galvano.browser.launch.LaunchState;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.utils.ClipboardUtil;
import com.galvano.browser.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.chromium.base.ApiCompatibilityUtils;

public class HomeScreenShotLoadManager {

	/**
	 * Created lazily by getInstance under the class lock. The static recycle methods act on it
	 * only once it exists.
	 */
	private static HomeScreenShotLoadManager instance;

	private static final String TAG = "HomeScreenShotLoadManager";

	public static final String HOME_SCREENSHOT_FILE_NAME = "home_screenshot_whole";
	private Bitmap screenshotBitmap;
	private Bitmap baseHomeBitmap;
	private Bitmap headerBitmap;
	private Bitmap footerBitmap;
	private Bitmap middleBitmap;

	private HandlerThread extBackgroundThread;
	private BackgroundHandler backgroundHandler;
	private Context mContext;
	/**
	 * True only while saveScreenshotImage runs on the background thread. It is guarded by this
	 * object's monitor, and reset waits on it.
	 */
	private boolean isSaving = false;

	private HomeScreenShotLoadManager() {

	}

	public static HomeScreenShotLoadManager getInstance() {
		synchronized (HomeScreenShotLoadManager.class) {
			if (instance == null) {
				instance = new HomeScreenShotLoadManager();
			}
		}
		return instance;
	}

	public synchronized Bitmap getScreenshotImage() {
		Logger.debug(TAG, "getScreenshotImage");
		return screenshotBitmap;
	}

	public synchronized Bitmap getBaseHomeBitmap() {
		return baseHomeBitmap;
	}

	public void setMiddleBitmap(Bitmap Bitmap) {
		this.middleBitmap = Bitmap;
	}

	/**
	 * Only drops the reference; Bitmap.recycle is not called here.
	 */
	public static void recycleScreenshot() {
		if (instance != null) {
			instance.screenshotBitmap = null;
			Logger.debug(TAG, "recycle");
		}
	}

	public static void recycleBaseHome() {
		if (instance != null) {
			instance.baseHomeBitmap = null;
			Logger.debug(TAG, "recyleBaseHome");
		}
	}

	/**
	 * Runs on the background thread. Writing under the .bak name and renaming afterwards means the
	 * target name is never opened for writing, so a reader does not see a half-written PNG there.
	 * PNG is lossless, so the quality value 0 is ignored.
	 */
	private void saveScreenshotImage(Bitmap bitmap, String fileName) {
		// Returns before isSaving is set, so this early exit can never leave reset blocked.
		if (mContext.getFilesDir() == null) {
			return;
		}
		synchronized (this) {
			isSaving = true;
		}
		// write into a temporary file first, then rename it to the target name
		final String bakName = fileName + ".bak";
		FileOutputStream stream = null;
		try {
			stream = mContext.openFileOutput(bakName, Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
			// Clearing stream before the explicit close stops the finally block from closing it
			// again. A close failure returns without renaming and leaves only the .bak file,
			// though finally still resets isSaving.
			FileOutputStream output = stream;
			stream = null;
			try {
				output.close();
			} catch (IOException e) {
				Logger.error(TAG, "error: close screenshot file output stream");
				return;
			}
			// The rename finds the .bak file only if ClipboardUtil.getFilesDir resolves to the
			// directory that openFileOutput wrote into.
			File path = ClipboardUtil.getFilesDir(mContext);
			File from = new File(path, bakName);
			File to = new File(path, fileName).getAbsoluteFile();
			if (!from.renameTo(to)) {
				Logger.error(TAG, " error: rename screenshot file name");
			}
			Logger.debug(TAG, "saveScreenshotImage");
		} catch (FileNotFoundException e) {
			Logger.error(TAG, "save screenshot error");
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e2) {
				}
			}
			// Runs on every exit path, including the early return and the FileNotFoundException
			// path, so waiters in reset are always woken.
			synchronized (this) {
				isSaving = false;
				notifyAll();
			}
		}
	}

	/**
	 * Clears the cached bitmaps, then blocks the caller until a save in progress completes.
	 * Interrupts are swallowed and the loop keeps waiting. A save that is queued but not yet
	 * started sets no flag, so it is not waited for.
	 */
	public void reset() {
		Logger.debug(TAG, "reset");
		recycleScreenshot();
		recycleBaseHome();
		headerBitmap = null;
		footerBitmap = null;
		synchronized (this) {
			while (isSaving) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * The first call starts the thread and stores mContext; later calls reuse both and ignore
	 * their context argument. removeMessages(0) discards a save still in the queue, so when
	 * several arrive quickly only the newest screenshot is written.
	 */
	private void enqueueSave(Context context, ScreenshotTask task) {
		if (backgroundHandler == null) {
			extBackgroundThread = new HandlerThread(getClass().getSimpleName() + "BackgroundThread");
			extBackgroundThread.start();
			backgroundHandler = new BackgroundHandler(extBackgroundThread.getLooper());

			this.mContext = context;
		}
		backgroundHandler.removeMessages(0);
		backgroundHandler.obtainMessage(0, task).sendToTarget();
	}

	public class BackgroundHandler extends Handler {

		BackgroundHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				ScreenshotTask task = (ScreenshotTask) msg.obj;
				saveScreenshotImage(task.bitmap, task.fileName);
			}
		}
	}

	class ScreenshotTask {
		Bitmap bitmap;
		String fileName;

		public ScreenshotTask(Bitmap Bitmap, String fileName) {
			this.bitmap = Bitmap;
			this.fileName = fileName;
		}
	}

	/**
	 * The result is as wide as the wider input and as tall as part1 (when given), screenshot and
	 * footer combined. For example,
	 * 1080x1700 and 1080x200 give 1080x1900. RGB_565 has no alpha channel.
	 */
	private Bitmap mergeBitmaps(Bitmap part0, Bitmap part1, Bitmap screenshot,
			Bitmap footerBitmap) {
		int width = 0;
		width = Math.max(width, footerBitmap.getWidth());
		width = Math.max(width, screenshot.getWidth());
		int height = screenshot.getHeight() + footerBitmap.getHeight()
				+ (part1 != null ? part1.getHeight() : 0);
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.RGB_565);
		} catch (OutOfMemoryError e) {
			return null;
		}
		if (bitmap == null) {
			return null;
		}
		Canvas canvas = new Canvas(bitmap);
		// Draws top to bottom at x = 0, each part starting where the previous one ends. A part
		// narrower than the result leaves its right side unpainted.
		if (part1 != null) {
			canvas.drawBitmap(part1, 0, 0, null);
			canvas.drawBitmap(screenshot, 0, part1.getHeight(), null);
			canvas.drawBitmap(footerBitmap, 0, part1.getHeight() + screenshot.getHeight(), null);
		} else {
			canvas.drawBitmap(screenshot, 0, 0, null);
			canvas.drawBitmap(footerBitmap, 0, screenshot.getHeight(), null);
		}
		return bitmap;
	}

	/**
	 * Returns null when the screenshot is missing, and the screenshot alone when no footer has
	 * been set. A thumbnail omits middleBitmap.
	 */
	private Bitmap mergeScreenshot(Bitmap screenshot, boolean thumbnail) {
		if (screenshot == null) {
			return null;
		}
		if (footerBitmap == null) {
			return screenshot;
		}
		Logger.debug(TAG, "mergeBitmap");
		Bitmap bitmap = null;
		if (thumbnail) {
			bitmap = mergeBitmaps(headerBitmap, null, screenshot, footerBitmap);
		} else {
			bitmap = mergeBitmaps(headerBitmap, middleBitmap, screenshot, footerBitmap);
		}
		return bitmap;
	}

	public void saveHomeScreenshot(Context context, HomeViewBase mHomeViewBase) {
		Logger.debug(TAG, "savaSceenshot");
		if (mHomeViewBase == null) {
			return;
		}
		String path = HOME_SCREENSHOT_FILE_NAME;
		int screenHeight = mHomeViewBase.getHeight();
		int screenWidth = mHomeViewBase.getWidth();
		// Saves only views taller than they are wide, which matches the portrait check in
		// shouldShowScreenshot. A 1080x1920 view qualifies; a 1920x1080 or square view is skipped.
		if (screenHeight > screenWidth) {
			Bitmap screenshot = mHomeViewBase.getScreenshotWithoutScroll();
			Bitmap bitmap = mergeScreenshot(screenshot, false);
			if (bitmap != null) {
				enqueueSave(context, new ScreenshotTask(bitmap, path));
			}
		}
	}

	/**
	 * Uses the loaded screenshot once. It records launch state and background type 1, sets the
	 * bitmap as the container background, then clears the cached reference. A second call
	 * therefore does nothing until loadScreenshot runs again.
	 */
	@SuppressWarnings("deprecation")
	public void useScreenshot(Activity mActivity, View mContainer) {
		Bitmap screenshot = getScreenshotImage();

		if (screenshot == null) {
			return;
		}
		LaunchState.setInitState(1);
		LaunchState.setBackgroundType(1);
		Drawable mDrawable = new BitmapDrawable(mActivity.getResources(),
				screenshot);
		ApiCompatibilityUtils.setBackgroundForView(mContainer, mDrawable);
		Logger.debug(TAG, "use homeScreenshot");
		recycleScreenshot();
	}

	/**
	 * The flag and condition checks run first, and the file is decoded only when all of them pass.
	 * A true result also leaves screenshotBitmap ready for useScreenshot.
	 */
	public boolean shouldShowScreenshot(Activity context, boolean isScreenOff, boolean isBlock) {
		if (isBlock) {
			return false;
		}
		if (!isHomeScreenshotAllowed(isScreenOff)) {
			return false;
		}
		boolean isPortrait = context.getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_PORTRAIT;
		if (!isPortrait) {
			return false;
		}
		boolean isInMultiWindow = AppEnvironment.isInMultiWindow();
		if (isInMultiWindow) {
			return false;
		}
		return loadScreenshot(context);
	}

	/**
	 * Reads the saved home screenshot for useScreenshot; false when there is none.
	 */
	private synchronized boolean loadScreenshot(Context context) {
		File file = new File(ClipboardUtil.getFilesDir(context), HOME_SCREENSHOT_FILE_NAME);
		// decodeFile returns null for a file it cannot decode, which counts the same as no file.
		screenshotBitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		return screenshotBitmap != null;
	}

	/**
	 * Requires a previous session with a positive exit time that SessionRestorer judges stale. For
	 * last screen types 2 and 4, it also needs restore-tabs-on-start or isScreenOff. Every other
	 * type passes once the first three checks do.
	 */
	private boolean isHomeScreenshotAllowed(boolean isScreenOff) {
		if (!AppEnvironment.hasLastSession()) {
			return false;
		}
		long lastExitTime = AppEnvironment.getLastExitTime();
		if (lastExitTime <= 0) {
			return false;
		}
		if (!SessionRestorer.isSessionStale(AppEnvironment.getLastSessionTime())) {
			return false;
		}
		int lastScreenType = AppEnvironment.getLastScreenType();
		final int NO_HOME_PAGE = 2;
		final int IN_INCOGNITO_MODE = 4;
		boolean isTypesToCheck = lastScreenType == NO_HOME_PAGE
				|| lastScreenType == IN_INCOGNITO_MODE;
		if (isTypesToCheck
				&& !BrowserSettings.getInstance().isRestoreTabOnStart()
				&& !isScreenOff) {
			return false;
		}
		return true;
	}

}
