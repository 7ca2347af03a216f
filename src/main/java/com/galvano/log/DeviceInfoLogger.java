/*
 * Writes a short device and app report (version, API level, brand, model, serial, channel ids,
 * memory) to dinfo.log in the app's private files folder. Each call replaces the previous report.
 * writeDeviceInfo is synchronized, so only one report is written at a time, and it sets the
 * writing flag while it runs. Write errors are printed and not thrown.
 */
package com.galvano.log;

import android.os.Build;

import com.dralelix.agent.DeviceUtils;
import com.galvano.browser.KApplication;
import com.galvano.browser.env.AppInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class DeviceInfoLogger
{

    private static int bufferSize = 1500;

    private static StringBuffer[] buffers = new StringBuffer[bufferSize];

    private static String logDir;

    /**
     * Set true at the start of writeDeviceInfo and back to false when it returns normally.
     */
    private static boolean writing = false;

    private static int writeCount = 0;

    static
    {
        // Fills each of the 1500 slots with an empty StringBuffer at class load, so no slot is
        // null.
        for (int i = 0; i < bufferSize; i++)
        {
            buffers[i] = new StringBuffer(0);
        }
    }

    public synchronized static void writeDeviceInfo()
    {
        writing = true;
        if (logDir == null)
        {
            // Resolved once and cached for later calls. The app's private folder, since the
            // serial and identifiers must not be readable by other apps.
            logDir = KApplication.getInstance().getFilesDir().getPath();
        }
        FileOutputStream fos = null;
        PrintWriter logWriter = null;
        try
        {
            File logFile = new File(logDir, "dinfo.log");
            if (logFile == null)
            {
                writing = false;
                return;
            }

            // Deleting first makes each call replace the report even though the stream below opens
            // in append mode. When no file exists yet, the parent folder is created instead.
            if (logFile.exists())
                logFile.delete();
            else
                logFile.getParentFile().mkdirs();

            fos = new FileOutputStream(logFile, true);
            if (fos != null)
            {
                logWriter = new PrintWriter(fos);
            }
            if (writeCount == 0)
            {
                int length = buffers.length;
            }
            StringBuffer tmp = new StringBuffer(0);
            // Each field gets its own line with a leading space and a label, e.g. " brand: "
            // followed by Build.BRAND.
            tmp.append(" version: ").append(AppInfo.getVersionName())
                    .append("\n apilevel: ").append(Build.VERSION.SDK_INT)
                    .append("\n brand: ")
                    .append(Build.BRAND).append("\n model: ")
                    .append(Build.MODEL).append("\n serial: ")
                    .append(Build.SERIAL).append("\n main channel: ")
                    .append(DeviceUtils.getPid(KApplication.getInstance().getApplicationContext()))
                    .append("\n sub channel: ")
                    .append(DeviceUtils.getPid2(KApplication.getInstance().getApplicationContext()))
                    .append("\n total mem: ")
                    .append(AppInfo.getTotalMemory(KApplication.getInstance().getApplicationContext()))
                    .append("\n free mem: ")
                    .append(AppInfo.getFreeMemory(KApplication.getInstance().getApplicationContext()));
            // The trailing "\r" before println's line end matches the lines of DebugLog's file
            // log.
            logWriter.println(tmp.toString() + "\r");
            logWriter.flush();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (Exception e2)
        {
            e2.printStackTrace();
        }
        finally
        {
            try
            {
                if (fos != null)
                {
                    fos.close();
                }
                if (logWriter != null)
                {
                    logWriter.close();
                }

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Also reached after any caught write error, since neither catch rethrows.
        writing = false;
    }
}
