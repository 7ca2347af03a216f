/*
 * Reads the reporting settings from an INI file in the app's files directory. The constructor
 * opens the file once. Every getter then returns the same fallback when loading failed as when its
 * key is missing, so callers cannot tell the two apart. Per-table settings come from the section
 * named by the table. Product, validity, the public table and the server addresses come from
 * "common".
 */
package com.dralelix.support;

import android.content.Context;
import android.os.Build;

import com.dralelix.support.base.IniFile;

import java.io.File;
import java.io.IOException;

public class ServerConfig {
	private final String basePath = "";
	private IniFile config;
	private boolean loaded = false;

	public ServerConfig(Context context, String configName) {
		try {
      StringBuilder cfgPath = new StringBuilder(getFilesPath(context))
							.append(File.separatorChar).append(configName);
			// If IniFile throws IOException, loaded stays false and every getter returns its
			// default.
			config = new IniFile(cfgPath.toString());
			loaded = true;
		} catch (IOException e) {
			loaded = false;
			e.printStackTrace();
		}
	}

	public int getProduct() {
    if (loaded)
      return config.getInt("common", "product", 0);
		else
			return 0;
	}

	public int getValidity() {
    if (loaded)
      return config.getInt("common", "validity", 0);
		else
			return 0;
	}

	public String getPublicTable() {
    if (loaded)
      return config.getString("common", "publictable", "");
		else
			return "";
	}

	public int getProbability(String table) {
    if (loaded)
      return config.getInt(table, "probability", 100);
		else
			return 100;
	}

	public int getWifiOnly(String table) {
    if (loaded)
      return config.getInt(table, "wifionly", 1);
		else
			return 1;
	}

  // Type 1 selects the HTTPS server entry
  public String getServerUrl(int type)
  {
    String url = "";
    // Any type other than 1 goes through getServerAddress.
    if (type != 1)
    {
      url = getServerAddress(type);
    }
    else
    {
      if (loaded)
        url = config.getString("common", "serverhttps", "");
      // Below API 10, the first "https" in the URL is changed to "http".
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1 && url != null)
        url = url.replaceFirst("https", "http");
    }
    return url;
  }

	public String getServerAddress(int type) {
		String addr = "";
		if (loaded) {
      // The key is built from the type, so type 2 reads "server2" in "common".
      String attr = "server" + type;
			addr = config.getString("common", attr, "");
		}
		return addr;
	}

  public String getFilesPath(Context context)
  {
    try
    {
      return context.getFilesDir().getAbsolutePath();
    }
    catch (Exception e)
    {
      // Used when getFilesDir throws; it builds the usual files path from the package name.
      return "/data/data/" + context.getPackageName() + "/files";
    }
  }
}
