/*
 * Sends debug messages to logcat and to a size-capped text file on external storage, gated by two
 * static flags. loadLogSettings sets those flags from marker files in the app's external folder.
 * initLoggerAsync runs it as a background task, so the field defaults apply until then. log and
 * logWithCaller prefix each message with the caller's class, method and line, plus pid and tid; d,
 * e and error pass the message as is. These methods write to logcat only when debugEnabled is set,
 * and hand the line to writeLogAsync for the file. logThrowable and showLog write to logcat only.
 */
package com.galvano.log;

import android.os.Environment;
import android.util.Log;

import com.galvano.browser.KApplication;
import com.galvano.browser.task.TaskExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kk.cc.antivirus.common.utils.NetworkUtils;

public class DebugLog
{
    /**
     * Turns on logcat output; together with consoleEnabled it also decides whether anything is
     * logged at all.
     */
    public static boolean debugEnabled = false;

    /**
     * When true, messages reach the file even with debugEnabled false; when both flags are false,
     * log, d, e and error do nothing.
     */
    public static boolean consoleEnabled = true;

    public static boolean reservedFlagC = false;
    public static boolean reservedFlagD = false;
    public static boolean reservedFlagE = false;
    public static boolean reservedFlagF = false;
    public static boolean reservedFlagG = false;

    public static boolean reservedFlagH = false;
    public static boolean reservedFlagI = false;
    public static boolean reservedFlagJ = false;
    public static boolean reservedFlagK = false;
    public static boolean reservedFlagL = false;

    public static String portingTag = "xp_porting";

    /**
     * Read once at class load and reused in every caller-annotated line.
     */
    private static int processId = android.os.Process.myPid();

    static void initLogger()
    {
        loadLogSettings();
    }

    private static void loadLogSettings()
    {
        // A file named debug in the app's external folder turns logcat output on, and a file named
        // write turns consoleEnabled off. So with write present and debug absent, nothing is
        // logged.
        File flagDebug = new File(Environment.getExternalStorageDirectory(),
                KApplication.getInstance().getPackageName() + "/debug");
        File flagWrite = new File(Environment.getExternalStorageDirectory(),
                KApplication.getInstance().getPackageName() + "/write");

        if (flagDebug.exists())
        {
            debugEnabled = true;
        }
        else
        {
            debugEnabled = false;
        }

        if (flagWrite.exists())
        {
            consoleEnabled = false;
        }
        else
        {
            consoleEnabled = true;
        }
    }

    public static void initLoggerAsync()
    {
        // Loads the settings on a TaskExecutor task; until that runs, the defaults hold: logcat
        // off, file on.
        TaskExecutor.post(2, new Runnable()
        {
            @Override
            public void run()
            {
                initLogger();
            }
        });
    }

    public static void log(final String msgTaskId, final String msg)
    {
        // Offset 1 skips this wrapper's frame, so the reported caller is the code that called log.
        logWithCaller(msgTaskId, msg, 1);
    }

    // flag: 调用者在调用栈中的层数偏移
    public static void logWithCaller(final String msgTaskId, final String msg, int flag)
    {
        try
        {
            if (debugEnabled || consoleEnabled)
            {
                String lineCaller = null;
                int lineNumber = 0;
                String methodInfo = null;

                // Frame 0 is this method, so index flag+1 picks the frame flag levels above the
                // direct caller. Via log (flag 1), frame 1 is log and frame 2 is the code that
                // called it.
                StackTraceElement[] arrStackTraceElements = new Throwable().getStackTrace();
                // With too few frames the caller fields keep null and 0, printing
                // "[null:null:ln0]".
                if (arrStackTraceElements.length >= flag + 2)
                {
                    StackTraceElement stackLine = arrStackTraceElements[flag + 1];
                    lineCaller = stackLine.getClassName();
                    // Keeps the simple class name, e.g. "com.galvano.archive.ZipArchiver" gives
                    // "ZipArchiver".
                    String arr[] = lineCaller.split("\\.");

                    if (arr.length > 0)
                    {
                        lineCaller = arr[arr.length - 1];
                    }

                    methodInfo = stackLine.getMethodName();
                    lineNumber = stackLine.getLineNumber();
                }

                String strLogMsg = String.format("[%s:%s:ln%d] %s (pid: %d, tid: %d)", lineCaller, methodInfo,
                        lineNumber, msg, processId, android.os.Process.myTid());

                if (debugEnabled)
                {
                    Log.i(msgTaskId, strLogMsg);
                }

                // Marks whether the call came from the UI thread.
                String threadTag = NetworkUtils.isUiThread() ? "UI" : "NUI";
                // Caller-annotated messages are always filed at level "v".
                writeLogAsync("v", threadTag, msgTaskId, strLogMsg);
            }
        }
        catch (Throwable throwable)
        {
            // Any failure while building or posting the line ends in a plain logcat line instead
            // of reaching the caller.
            Log.i(msgTaskId, msg);
        }
    }

    public static void d(String tag, String msg)
    {
        logLevel("d", tag, msg);
    }

    public static void e(String tag, String msg)
    {
        logLevel("e", tag, msg);
    }

    public static void error(String tag, String msg)
    {
        // Same as e: both write at level "e".
        logLevel("e", tag, msg);
    }

    /**
     * Same gate and file log as log, with the level letter written to the file ("d" or "e").
     */
    private static void logLevel(String level, String tag, String msg)
    {
        try
        {
            if (debugEnabled || consoleEnabled)
            {
                if (debugEnabled)
                {
                    if (level.equals("e"))
                    {
                        Log.e(tag, msg);
                    }
                    else
                    {
                        Log.d(tag, msg);
                    }
                }
                String threadTag = NetworkUtils.isUiThread() ? "UI" : "NUI";
                writeLogAsync(level, threadTag, tag, msg);
            }
        }
        catch (Throwable throwable)
        {
            Log.i(tag, msg);
        }
    }

    public static void logThrowable(final String tag, final String msg, Throwable throwable)
    {
        // Logcat only, with the stack trace; nothing goes to the file, and consoleEnabled has no
        // effect here.
        if (debugEnabled)
        {
            Log.d(tag, msg, throwable);
        }
    }

    public static void showLog(String msgTaskId, String show)
    {
        if (debugEnabled)
        {
            // Logcat only, under the fixed tag "show".
            Log.d("show", msgTaskId + " : " + show);
        }
    }

    private static void writeLogAsync(final String level, final String threadTag, final String msgTaskId,
            final String msg)
    {
        // Each post writes one line on a TaskExecutor task, so the caller does not wait on disk
        // I/O.
        TaskExecutor.post(2, new Runnable()
        {
            @Override
            public void run()
            {
                writeLogFile(level, threadTag, msgTaskId, msg);
            }
        });
    }

    private static void writeLogFile(String level, String threadTag, String msgTaskId, String msg)
    {
        FileOutputStream fos = null;
        PrintWriter logWriter = null;

        try
        {
            File logFile = getLogFile("xplog.log");
            // Null means external storage is not mounted or the folder could not be made, and the
            // message is then dropped.
            if (logFile == null)
            {
                return;
            }

            // Past 512 * 1024 = 524288 bytes the file is deleted, and the append below starts a
            // fresh one, which keeps the log near half a megabyte.
            if (logFile.exists() && logFile.length() > 512 * 1024) // 文件大于0.5M则删除
            {
                logFile.delete();
            }

            fos = new FileOutputStream(logFile, true);

            // 0 asks formatTimestamp for the current time.
            String timestampStr = formatTimestamp(0);
            logWriter = new PrintWriter(fos);

            // Each line is the timestamp, a space, the level letter joined to the thread tag (e.g.
            // "VUI"), a space, the tag, ":::", the message, and "\r" before println's line end.
            // The "w" branch adds a space after ":::", and an unknown level letter writes nothing.
            if (level.equals("e"))
            {
                logWriter.println(timestampStr + " E" + threadTag + " " + msgTaskId + ":::" + msg + "\r");
            }
            else if (level.equals("d"))
            {
                logWriter.println(timestampStr + " D" + threadTag + " " + msgTaskId + ":::" + msg + "\r");
            }
            else if (level.equals("i"))
            {
                logWriter.println(timestampStr + " I" + threadTag + " " + msgTaskId + ":::" + msg + "\r");
            }
            else if (level.equals("w"))
            {
                logWriter.println(timestampStr + " W" + threadTag + " " + msgTaskId + "::: " + msg + "\r");
            }
            else if (level.equals("v"))
            {
                logWriter.println(timestampStr + " V" + threadTag + " " + msgTaskId + ":::" + msg + "\r");
            }
            else if (level.equals("f"))
            {
                logWriter.println(timestampStr + " F" + threadTag + " " + msgTaskId + ":::" + msg + "\r");
            }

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
    }

    /**
     * A positive timeArt is read as epoch milliseconds; 0 or less means now.
     */
    public static String formatTimestamp(long timeArt)
    {
        // A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared
        // between the background tasks that call this.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.ENGLISH);
        if (timeArt > 0)
        {
            Date date = new Date(timeArt);
            return sdf.format(date);
        }

        return sdf.format(new Date());
    }

    private static File getLogFile(String filename)
    {
        // Only mounted external storage yields a file, at <external>/<package>/filename, with the
        // folder created on first use.
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (sdCardExist)
        {
            String logDir = Environment.getExternalStorageDirectory() + "/"
                    + KApplication.getInstance().getPackageName();
            File logDirFile = new File(logDir);
            if (logDirFile != null && !logDirFile.exists())
            {
                Log.i("Log", "logDir does not exists! create it");
                if (logDirFile != null && !logDirFile.mkdirs())
                {
                    return null;
                }
            }

            return new File(logDir, filename);
        }

        return null;
    }
}
