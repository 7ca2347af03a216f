package kk.cc.antivirus.privatebrowsing.adblocker.task;

import android.content.Context;
import android.util.Log;

import com.galvano.browser.KApplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kk.cc.antivirus.privatebrowsing.adblocker.AdblockConfig;
import kk.cc.antivirus.privatebrowsing.adblocker.AdblockConfig.RuleType;

/**
 * Fetches rule lists from the rules server. A list names its version in a "! Version: N" line;
 * a fetched list replaces the stored one when its version is higher.
 */
public class AdblockFileDownloader {
    private static final String TAG = "AdblockFileDownloader";
    private static final Pattern VERSION_PATTERN = Pattern.compile("^!\\s*Version:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static AdblockFileDownloader instance;

    public static synchronized AdblockFileDownloader getInstance() {
        if (instance == null) {
            instance = new AdblockFileDownloader();
        }
        return instance;
    }

    /**
     * The application of the moment, not one kept from the first call.
     */
    private static Context context() {
        return KApplication.getInstance();
    }

    public File getRuleFile(RuleType type) {
        return new File(new File(context().getFilesDir(), "adblock"), AdblockConfig.getRuleFileName(type));
    }

    /**
     * The list of a type: LOCAL from the assets, the others from the files directory.
     */
    public InputStream openRules(RuleType type) throws IOException {
        if (type == RuleType.TYPE_LOCAL) {
            return context().getAssets().open(AdblockConfig.LOCAL_RULE_ASSET);
        }
        return new FileInputStream(getRuleFile(type));
    }

    /**
     * The version of the list in use for the type; 0 when there is none.
     */
    public int getRuleVersion(RuleType type) {
        try {
            return readVersion(openRules(type));
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Fetches the type's list from the rules server and stores it if it is newer. Returns true
     * when the stored list was replaced.
     */
    public boolean update(RuleType type) {
        String server = AdblockConfig.getRuleServer(context());
        String url = server + (server.endsWith("/") ? "" : "/") + AdblockConfig.getRuleFileName(type);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            byte[] data = body.toByteArray();
            File file = getRuleFile(type);
            if (file.exists() && readVersion(new ByteArrayInputStream(data)) <= getRuleVersion(type)) {
                return false;
            }
            file.getParentFile().mkdirs();
            File temp = new File(file.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return temp.renameTo(file);
        } catch (IOException e) {
            Log.w(TAG, "can't fetch " + url + ": " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static int readVersion(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            for (int i = 0; i < 20 && (line = reader.readLine()) != null; i++) {
                Matcher m = VERSION_PATTERN.matcher(line.trim());
                if (m.find()) {
                    return Integer.parseInt(m.group(1));
                }
            }
            return 0;
        } catch (NumberFormatException e) {
            return 0;
        } finally {
            reader.close();
        }
    }
}
