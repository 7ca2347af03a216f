/*
 * Sets up event reporting on a background thread and sends each report as an analytics event. init
 * starts the set-up. report and getCallback block in waitForInit until the thread sets initDone
 * and calls notifyAll, whether or not set-up succeeded. report filters by debug mode, selfDiagnose
 * and a per-device sampling digit. It sends only when wifi, or an allowed other network, is up,
 * and hands the record to BatchReporter when there is no network. Connectivity broadcasts post
 * refreshTask to the main looper, which tells BatchReporter that the network changed.
 */
package com.dralelix.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.dralelix.agent.DeviceUtils;
import com.dralelix.support.base.FileUtils;
import com.dralelix.support.base.ReportCallback;
import com.galvano.log.DebugLog;
import com.galvano.browser.env.LanguageCountry;
import com.galvano.browser.utils.Logger;

import java.io.File;
import java.util.HashMap;

public class SupportClient {
	/**
	 * Static, so every instance shares the cached digit. The value -1 means it has not been read
	 * yet.
	 */
	private static int lastUuid = -1;
	private boolean inited = false;
	/**
	 * initDone means the set-up attempt has finished, and inited means it succeeded. Waiters loop
	 * on initDone so that a failed set-up still releases them.
	 */
	private boolean initDone = false;
	private Context context = null;
	private String cacheDir = null;
	private String clientId = null;
	private int product = 0;
	private ServerConfig serverConfig = null;
	private ISupportContext supportContext = null;
	private Handler handler = null;
	private IntentFilter intentFilter = null;
	private ReportCallback resultCallback = null;
	private ReportTimeStore timeStore = null;
	private BatchReporter batchReporter = null;
	private KSupportEnv environment = null;

	public SupportClient() {
		super();
	}

	public void init(ISupportContext supportContext) {
		if (!inited) {
			this.context = supportContext.getContext();
			this.supportContext = supportContext;

			handler = new Handler(context.getMainLooper());
			this.initClientConfig(supportContext);
		}

	}

	private void initClientConfig(final ISupportContext supportContext) {
		synchronized (this) {
			// Setting inited to false under the monitor before the thread starts means report
			// callers see "not ready" until set-up finishes.
			inited = false;
		}
		new Thread("KSC-initClientConfig") {
			@Override
			public void run() {
				// The whole set-up holds the monitor. A synchronized waitForInit call therefore
				// either blocks on entry and then finds initDone set, or waits and is woken by the
				// notifyAll below.
				synchronized (SupportClient.this) {
					if (inited)
						return;

					try {
					environment = new KSupportEnv();
					environment.setEnvironment(supportContext.getEnvironment());
					resultCallback = new ReportCallback();
					resultCallback.init(supportContext.isDebug()
							.booleanValue(), context);

					// The receiver is registered before batchReporter exists, which is why
					// refreshTask checks it for null.
					registerConnectivityReceiver();

          try
          {
            cacheDir = (context.getFilesDir().getAbsolutePath() + "/");
          }
          catch (NullPointerException e){
            cacheDir = "/data/data/" + context.getPackageName() + "/files/";
          }

          // The data file name is appended to the files directory, which ends in "/".
          cacheDir += environment.getEnvironment()
							.getDataFileName();

					// The asset files must be copied before the ServerConfig below is built,
					// because that constructor reads the config file from the files directory.
					copyConfigFiles();

					serverConfig = new ServerConfig(context, environment.getEnvironment()
							.getConfigFileName());
					product = serverConfig.getProduct();
					clientId = loadClientId();
					timeStore = new ReportTimeStore();

					timeStore.setPreferences(context.getSharedPreferences(environment.getEnvironment()
							.getPreferencesName(), Context.MODE_PRIVATE));

					batchReporter = new BatchReporter();
					batchReporter.init(SupportClient.this, context,
							serverConfig, clientId, timeStore);

					inited = true;
					} catch (Exception e) {
						// A failed set-up leaves inited false, so reports are refused, not blocked.
						DebugLog.e("KSupportClient", "init failed: " + e);
					}
					initDone = true;
					Logger.info("KSupportClient",
							"KSupportClient: loadLib mInited : " + inited);
					SupportClient.this.notifyAll();
				}
			}
		}.start();

    }

    private void registerConnectivityReceiver() {
		intentFilter = new IntentFilter();
		intentFilter
				.addAction("android.net.conn.CONNECTIVITY_CHANGE");

		try {
			context.registerReceiver(connectivityReceiver,
					intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				if (handler != null) {
					// The broadcast is handled by posting to the main-looper handler, so
					// onNetworkChanged runs on that thread.
					handler.post(refreshTask);
				}
			}
		}
	};
	private Runnable refreshTask = new Runnable() {

		@Override
		public void run() {
			if (batchReporter != null) {
				batchReporter.onNetworkChanged();
			}
		}
	};

	private boolean copyConfigFiles() {

		try {
			FileUtils.copyAssetFile(context,
					environment.getEnvironment().getDataFileName());

			FileUtils.copyAssetFile(context,
					environment.getEnvironment().getConfigFileName());

			final String configPath = context.getFilesDir() + "/"
					+ LanguageCountry.FILE_NAME;
			// The language file is copied only if it is missing, so an existing copy is kept. The
			// data and config files are copied every time.
			if (!new File(configPath).exists())
				FileUtils.copyAssetFile(context, LanguageCountry.FILE_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	public boolean needReport(String table) {
		int per = serverConfig.getProbability(table);

		// A probability of 0 or 100 decides the result without reading the device digit.
		if (0 == per)
			return false;
		else if (100 == per)
			return true;

		boolean needReportData = false;
		if (lastUuid == -1) {
			try {
				// If this lookup throws, lastUuid stays -1. Any probability strictly between 0 and
				// 100 then returns false, and the lookup is tried again on the next call.
				lastUuid = DeviceUtils.getAndroidIdDigit(context);
			} catch (Exception e) {
			}
		}

		// Map the probability percentage onto the device's digit range 0..15
		int probMax = (int) (per / (float) 100 * 15);
		if (lastUuid >= 0 && lastUuid <= probMax) {
			needReportData = true;
		}

		if (isDebugEnabled())
			Log.d("KSupportClient", "needReportData: table=" + table
              + " probability=" + per + " lastUUID=" + lastUuid
              + " needReport=" + needReportData);

		return needReportData;
	}

	public boolean report(HashMap<String, String> params, String table,
			boolean selfDiagnose) {
		waitForInit();

		if (!inited)
			return false;
		// Debug mode and selfDiagnose both skip the sampling check.
		if (!isDebugEnabled().booleanValue() && !selfDiagnose
        && (!needReport(table))) {
			return false;
		}

		int wifionly = serverConfig.getWifiOnly(table);
		FirebaseEventLogger logger = new FirebaseEventLogger(context);

		logger.setEventName(table);
		logger.setEventParams(params);
		boolean statusOk = false;

		try {
			final boolean isWifiNetworkConnected = NetworkUtils
					.isWifiConnected(context);
			// With wifi up, the event is always sent. On another network it is sent only for
			// selfDiagnose or when the table's wifionly value is 0.
			if (isWifiNetworkConnected) {
				statusOk = logger.send(this.resultCallback);
			} else {
				final boolean isNetworkConnected = NetworkUtils
						.isNetworkConnected(context);
				if (isNetworkConnected && (selfDiagnose || wifionly == 0)) {
					statusOk = logger.send(this.resultCallback);
				}
			}

		} catch (Exception e) {
			DebugLog.e("KSupportClient", e.toString());
		}

		// Kept for the next batch when there was no network to send it over.
		if (!statusOk && !NetworkUtils.isNetworkConnected(context)) {
			batchReporter.addRecord(params, table);
		}

		return statusOk;
	}

	public boolean isInited() {
		return inited;
	}

	private String loadClientId() {
		if (supportContext != null) {
			clientId = supportContext.getClientId();
		}

		return clientId;
	}

	public Boolean isDebugEnabled() {
		return supportContext.isDebug();
	}

	public ReportCallback getCallback() {
		waitForInit();

		return resultCallback;
	}

	public KSupportEnv.Environment getEnvironment() {
		// Before set-up creates environment, the value comes straight from the support context.
		if (environment != null)
			return environment.getEnvironment();
		else
			return supportContext.getEnvironment();
	}

	/**
	 * Synchronized because wait() must hold the monitor. The loop re-checks initDone after each
	 * wakeup, and an interrupt is logged while waiting goes on.
	 */
	synchronized private void waitForInit()
  {
    while (!initDone)
		{
			try
      {
				wait();
			}
      catch (Exception e)
      {
				Logger.warn("warn", e.toString());
			}
		}
	}
}
