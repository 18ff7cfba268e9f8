package com.huawei.pv.inverterapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Opens the attribute database files/inverter.db, which LoginActivity copies from the asset
 * SunApp.db on the first start and after each version change. The app only reads it, so it is
 * opened read-only.
 */
public class DatabaseHelper {
    /** File name of the copied database under getFilesDir(). */
    public static final String DATABASE_NAME = "inverter.db";

    private final Context context;

    private SQLiteDatabase database;

    /**
     * Creates a helper; the file is opened on the first getReadableDatabase().
     *
     * @param context any context
     */
    public DatabaseHelper(Context context) {
        Context appContext = context.getApplicationContext();
        this.context = appContext == null ? context : appContext;
    }

    /**
     * Returns the open database, opening the file read-only when it isn't open; a database that
     * a caller closed is opened again.
     *
     * @return the database
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
        if (database == null || !database.isOpen()) {
            String path = new File(context.getFilesDir(), DATABASE_NAME).getPath();
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        }
        return database;
    }

    /**
     * Closes the database if it is open.
     */
    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
