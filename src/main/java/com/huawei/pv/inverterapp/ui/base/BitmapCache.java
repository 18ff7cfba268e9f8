package com.huawei.pv.inverterapp.ui.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.huawei.pv.inverterapp.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 
 * This class is responsive for image caching
 * 
 */

public class BitmapCache extends Activity

{

    /**
     * Cache map
     */
    private HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * Handler used to deliver load results on the thread that created this object
     */
    public Handler handler = new Handler();

    /**
     * 
     * This interface is a callback for bitmap load action
     * 
     */
    public static interface BitmapCallback
    {

        /**
         * Bitmap load completed
         * 
         * @param imageView
         *            Bind view
         * @param bitmap
         *            bitmap to be displayed
         * @param params
         *            Additional parameter
         */
        public void onBitmapLoaded(ImageView imageView, Bitmap bitmap, Object... params);
    }

    /**
     * Cache the specified bitmap for the specified URL
     * 
     * @param url
     *            The specified URL
     * @param bitmap
     *            Cache bitmap
     */
    public void cacheBitmap(String url, Bitmap bitmap)
    {
        if (TextUtils.isEmpty(url) || bitmap == null)
        {
            return;
        }
        synchronized (cache)
        {
            cache.put(url, new SoftReference<Bitmap>(bitmap));
        }
    }

    /**
     * Load bitmap from the specified URL and show it in the imageview
     * 
     * @param imageView
     *            Specified imageview
     * @param path
     *            Specified PATH
     * @param url
     *            Specified URL
     * @param callback
     *            Callback called after bitmap loaded
     */
    public void displayBitmap(final ImageView imageView, final String path, final String url,
        final BitmapCallback callback)
    {
        // Either a local path or a url is required; when both are given, the path wins as the
        // cache key and as the first source.
        if (TextUtils.isEmpty(path) && TextUtils.isEmpty(url))
        {
            LogUtils.logInfo("no paths pass in");
            return;
        }
        String filePath = null;
        if (!TextUtils.isEmpty(path))
        {
            filePath = path;
        }
        if (filePath == null)
        {
            if (TextUtils.isEmpty(url))
            {
                return;
            }
            filePath = url;
        }
        // The cache key is the path when one is given, otherwise the url, but callbacks always
        // receive the url.
        final String cachePath = filePath;

        final boolean local = !TextUtils.isEmpty(path);
        SoftReference<Bitmap> reference;
        synchronized (cache)
        {
            reference = cache.get(filePath);
        }
        if (reference != null)
        {
            Bitmap bitmap;
            // The soft reference may have been cleared under memory pressure; a cleared entry
            // falls through to a fresh load below.
            if (reference.get() != null)
            {
                bitmap = reference.get();
            }
            else
            {
                bitmap = null;
            }
            if (bitmap != null)
            {
                if (callback != null)
                {
                    callback.onBitmapLoaded(imageView, bitmap, url);
                }
                imageView.setImageBitmap(bitmap);
                return;
            }
        }
        // Clear the view first so a reused ImageView does not keep showing an earlier bitmap while
        // the new one loads.
        imageView.setImageBitmap(null);
        // Each call starts its own thread; two calls for the same key both load, and the later one
        // overwrites the cache entry.
        new Thread()
        {
            Bitmap bmp;
            public void run()
            {
                try
                {
                    if (local)
                    {
                        // The local file is decoded at full size; the sampled load of the url is
                        // used only when this returns null.
                        bmp = BitmapFactory.decodeFile(path);
                        if (bmp == null)
                        {
                            bmp = loadBitmap(url);
                        }
                    }
                    else
                    {
                        bmp = loadBitmap(url);
                    }
                }
                catch (Exception ex)
                {
                    LogUtils.logInfo("displayBmp" + " Exception e:" + ex.getMessage());
                }
                // cacheBitmap ignores null, so a failed load is not cached and is retried on the
                // next call.
                cacheBitmap(cachePath, bmp);
                if (callback != null)
                {
                    // The callback runs on the thread that created this object. On this path the
                    // view is not set here, and the callback may receive a null bitmap.
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            callback.onBitmapLoaded(imageView, bmp, url);
                        }
                    });
                }
                else
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            imageView.setImageBitmap(bmp);
                        }
                    });
                }
            }

        }.start();
    }

    /**
     * Load bitmap from the specified URL
     * 
     * @param url
     *            Specified URL
     * @return result bitmap
     * @throws IOException
     *            if the file cannot be read
     */
    public Bitmap loadBitmap(String url) throws IOException
    {

        // Load thumbnails to determine the sampling rate
        BufferedInputStream buffInputStream = null;
        BitmapFactory.Options opts = null;
        Bitmap bitmap = null;
        // An IOException from opening the file is thrown to the caller.
        buffInputStream = new BufferedInputStream(new FileInputStream(new File(url)));
        opts = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        opts.inJustDecodeBounds = true;
        /* Get resolution ratio */
        BitmapFactory.decodeStream(buffInputStream, null, opts);
        buffInputStream.close();

        int scale = 0;
        /* Start the real sampling */
        while ((opts.outWidth >> scale > 1000) || (opts.outHeight >> scale > 1000))
        {
            scale++;
        }
        // Reopen the file because the bounds pass consumed the first stream.
        buffInputStream = new BufferedInputStream(new FileInputStream(new File(url)));
        opts.inSampleSize = (int)Math.pow(2.0, scale);

        opts.inJustDecodeBounds = false;
        try
        {
            bitmap = BitmapFactory.decodeStream(buffInputStream, null, opts);
        }
        finally
        {
            buffInputStream.close();
        }
        return bitmap;
    }
}
