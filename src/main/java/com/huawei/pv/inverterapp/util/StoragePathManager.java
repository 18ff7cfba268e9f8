/*
 * Finds mounted storage volumes on a background thread and chooses one storage path. startScan
 * queues scanVolumes on a single-thread executor. scanVolumes lists the StorageManager volumes by
 * reflection and sorts the mounted ones into an internal (non-removable) queue and an external
 * (removable) queue. If the service or a reflective call is unavailable, it falls back to the
 * default external storage directory. selectPath then sets path, preferring internal over external
 * over the default directory. Until the first scan finishes, the getters return null.
 */
package com.huawei.pv.inverterapp.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manager class used to find the primary external file system of the device and built in memory card
 *
 */
public final class StoragePathManager {
    private static StoragePathManager instance = null;

    public static void setInstance(StoragePathManager inst) {
        instance = inst;
    }

    /**
     * Volatile because the executor thread writes it and callers on other threads read it.
     */
    private volatile String path = null;

    private ConcurrentLinkedQueue<String> internalPaths = new ConcurrentLinkedQueue<String>();

    private ConcurrentLinkedQueue<String> externalPaths = new ConcurrentLinkedQueue<String>();

    private ExecutorService executor = null;

    private StoragePathManager() {
        // A single worker thread runs scans one at a time in submission order, so two scans never
        // clear and refill the queues at the same moment.
        executor = Executors.newSingleThreadExecutor();
    }

    public static StoragePathManager getInstance() {
        // Holding the class lock makes concurrent first callers share one instance, and it is the
        // same lock that finalize holds while resetting the singleton.
        synchronized (StoragePathManager.class) {
            if (null == instance) {
                instance = new StoragePathManager();
            }

            return instance;
        }
    }

    /**
     * Override finalize method.You can't rely on this method to be executed
     *
     * @throws Throwable
     * Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        // Clears both queues, stops the executor and drops the singleton, so the next getInstance
        // call builds a fresh manager with a new executor.
        synchronized (StoragePathManager.class) {
            internalPaths.clear();
            externalPaths.clear();
            executor.shutdown();
            setInstance(null);
        }
        super.finalize();
    }

    /**
     * Scan for volumes.
     * @param context Context
     */
    public void startScan(final Context context) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                scanVolumes(context);
            }
        });
    }

    public String getPath2() {
        return path;
    }

    public String getInternalPath() {
        return internalPaths.peek();
    }

    public String getExternalPath() {
        return externalPaths.peek();
    }

    private void scanVolumes(Context context) {
        StorageManager mgr = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);

        if (null != mgr) {
            try {
                Class classRet = Class.forName("android.os.storage.StorageVolume");

                Method methodVolumeList = mgr.getClass().getMethod("getVolumeList");
                Method methodVolumeState = mgr.getClass().getMethod("getVolumeState", String.class);
                Method methodIsRemovable = classRet.getMethod("isRemovable");
                Method methodGetPath = classRet.getMethod("getPath");

                Object[] arrRetObject = (Object[])methodVolumeList.invoke(mgr);

                if (null != arrRetObject) {
                    int objLen = arrRetObject.length;
                    if (objLen > 0) {
                        // The queues are cleared only when at least one volume is reported, so a
                        // null or empty volume list keeps the paths from the previous scan.
                        internalPaths.clear();
                        externalPaths.clear();

                        for (int i = 0; i < objLen; i++) {
                            String strPath = (String)methodGetPath.invoke(arrRetObject[i]);

                            boolean isRemovable = (Boolean)methodIsRemovable.invoke(arrRetObject[i]);
                            if (!TextUtils.isEmpty(strPath)) {
                                String strState = (String)methodVolumeState.invoke(mgr, strPath);

                                // Only volumes in the MEDIA_MOUNTED state are kept; for example,
                                // an unmounted removable card is skipped entirely.
                                if ((null != strState) && strState.equals(Environment.MEDIA_MOUNTED)) {
                                    if (isRemovable) {
                                        externalPaths.add(strPath);
                                    } else {
                                        internalPaths.add(strPath);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                // The queues are not cleared here, so a failure partway through the loop keeps the
                // paths already added and appends the default directory after them.
                addDefaultPath();
            } catch (NoSuchMethodException e) {
                addDefaultPath();
            } catch (IllegalArgumentException e) {
                addDefaultPath();
            } catch (IllegalAccessException e) {
                addDefaultPath();
            } catch (InvocationTargetException e) {
                addDefaultPath();
            }
        } else {
            addDefaultPath();
        }

        selectPath();
    }

    private void addDefaultPath() {
        String defaultPath = Environment.getExternalStorageDirectory().getPath();
        // The contains check stops repeated failing scans from queueing the same default path more
        // than once.
        if (!internalPaths.contains(defaultPath)) {
            internalPaths.add(defaultPath);
        }
    }

    private void selectPath() {
        if (!internalPaths.isEmpty()) {
            // peek returns the head, which is the first mounted volume in the order the volume
            // list reported it.
            path = internalPaths.peek();
        } else if (!externalPaths.isEmpty()) {
            path = externalPaths.peek();
        } else {
            path = Environment.getExternalStorageDirectory().getPath();
        }
    }

}
