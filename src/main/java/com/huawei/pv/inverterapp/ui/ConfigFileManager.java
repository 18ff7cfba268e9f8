package com.huawei.pv.inverterapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.pv.inverterapp.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Exports the app's settings (the "inverterName" preferences) to a "ConfigurationFile" file and
 * imports such a file back. Each value is stored with its type, e.g. "b:true" or "s:text".
 */
public class ConfigFileManager {
    private static final String PREFERENCES = "inverterName";

    private static final String FILE_PREFIX = "ConfigurationFile_";

    /**
     * Writes the settings to a new file in a directory.
     *
     * @param activity current activity
     * @param context any context
     * @param dir target directory, ending with a separator
     * @return the file name, or null when the file can't be written
     */
    public String exportConfigFile(Activity activity, Context context, String dir) {
        Properties properties = new Properties();
        for (Map.Entry<String, ?> entry : preferences(context).getAll().entrySet()) {
            String typed = toTyped(entry.getValue());
            if (typed != null) {
                properties.setProperty(entry.getKey(), typed);
            }
        }
        String name = FILE_PREFIX + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".txt";
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            LogUtils.logInfo("export config: cannot create " + dir);
            return null;
        }
        try (OutputStream out = new FileOutputStream(new File(folder, name))) {
            properties.store(out, "app configuration");
            return name;
        } catch (IOException e) {
            LogUtils.logInfo("export config fail: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads a file written by {@link #exportConfigFile} and stores its settings.
     *
     * @param activity current activity
     * @param context any context
     * @param path the file
     * @return true when the file was read and stored
     */
    public boolean importConfigFile(Activity activity, Context context, String path) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        } catch (IOException | IllegalArgumentException e) {
            LogUtils.logInfo("import config fail: " + e.getMessage());
            return false;
        }
        SharedPreferences.Editor editor = preferences(context).edit();
        for (String key : properties.stringPropertyNames()) {
            putTyped(editor, key, properties.getProperty(key));
        }
        return editor.commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String toTyped(Object value) {
        if (value instanceof Boolean) {
            return "b:" + value;
        } else if (value instanceof Integer) {
            return "i:" + value;
        } else if (value instanceof Long) {
            return "l:" + value;
        } else if (value instanceof Float) {
            return "f:" + value;
        } else if (value instanceof String) {
            return "s:" + value;
        }
        return null;
    }

    private static void putTyped(SharedPreferences.Editor editor, String key, String typed) {
        if (typed == null || typed.length() < 2 || typed.charAt(1) != ':') {
            return;
        }
        String value = typed.substring(2);
        try {
            switch (typed.charAt(0)) {
                case 'b':
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                    break;
                case 'i':
                    editor.putInt(key, Integer.parseInt(value));
                    break;
                case 'l':
                    editor.putLong(key, Long.parseLong(value));
                    break;
                case 'f':
                    editor.putFloat(key, Float.parseFloat(value));
                    break;
                default:
                    editor.putString(key, value);
                    break;
            }
        } catch (NumberFormatException e) {
            LogUtils.logInfo("import config: bad value for " + key);
        }
    }
}
