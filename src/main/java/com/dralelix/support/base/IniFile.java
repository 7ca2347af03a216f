/*
 * The constructor reads the whole file once into a map of lowercased section names to maps of
 * lowercased keys, and closes it even on error. getString and getInt lowercase their arguments and
 * return the default when the section, the key or a valid number is missing.
 */
package com.dralelix.support.base;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Reads an INI file: "[section]" lines, "key=value" lines, and comment lines that start with ';'
 * or '#'. Section and key names are compared ignoring case.
 */
public class IniFile {
    private final HashMap<String, HashMap<String, String>> sections = new HashMap<String, HashMap<String, String>>();

    public IniFile(String path) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        try {
            // Key lines before the first section header are ignored, because section is still
            // null.
            HashMap<String, String> section = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    // "[ Common ]" becomes "common"; a repeated header adds to the section already
                    // read.
                    String name = line.substring(1, line.length() - 1).trim().toLowerCase();
                    section = sections.get(name);
                    if (section == null) {
                        section = new HashMap<String, String>();
                        sections.put(name, section);
                    }
                    continue;
                }
                int index = line.indexOf('=');
                // The split is at the first '=', so "a=b=c" stores "b=c" under "a". An index of 0
                // ("=v") or a line with no '=' is skipped, and a repeated key keeps its last
                // value.
                if (section != null && index > 0) {
                    section.put(line.substring(0, index).trim().toLowerCase(), line.substring(index + 1).trim());
                }
            }
        } finally {
            reader.close();
        }
    }

    public String getString(String section, String key, String def) {
        HashMap<String, String> values = sections.get(section.toLowerCase());
        if (values == null) {
            return def;
        }
        String value = values.get(key.toLowerCase());
        // A key found with an empty value returns "", not the default.
        return value != null ? value : def;
    }

    public int getInt(String section, String key, int def) {
        String value = getString(section, key, null);
        if (value == null) {
            return def;
        }
        try {
            // "12" gives 12; "", "0x10" or "1.5" give the default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
