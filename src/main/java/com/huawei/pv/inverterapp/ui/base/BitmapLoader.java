/*
 * Decodes an image file into a bitmap shrunk by a power of two until neither side exceeds 1200
 * pixels. A first pass reads only the bounds from one stream, and a second pass decodes the pixels
 * from a freshly opened stream. Any exception is swallowed and yields null or whatever was
 * decoded, and the finally block closes the last stream opened.
 */
package com.huawei.pv.inverterapp.ui.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.huawei.pv.inverterapp.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 
 * ClassName: BitmapLoader.
 * 
 */
public abstract class BitmapLoader
{

    public static final Bitmap decodeSampledBitmap(String url)
    {
        BufferedInputStream buffInputStream = null;
        BitmapFactory.Options opts = null;
        Bitmap bitmap = null;
        try
        {
            try
            {
                buffInputStream = new BufferedInputStream(new FileInputStream(new File(url)));
                opts = new BitmapFactory.Options();
                // With inJustDecodeBounds set, this decode returns no bitmap and only fills
                // outWidth and outHeight, which the loop below reads.
                opts.inJustDecodeBounds = true;
                /* Get resolution ratio */
                BitmapFactory.decodeStream(buffInputStream, null, opts);
                buffInputStream.close();

                int scale = 0;
                /* Start the real sampling */
                while ((opts.outWidth >> scale > 1200) || (opts.outHeight >> scale > 1200))
                {
                    // For a 3000x2000 image the loop stops at scale 2, because 3000>>2 is 750, so
                    // inSampleSize becomes 4 and the decoded bitmap is about 750x500.
                    scale++;
                }
                buffInputStream = new BufferedInputStream(new FileInputStream(new File(url)));
                opts.inSampleSize = (int)Math.pow(2.0, scale);

                opts.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(buffInputStream, null, opts);
            }
            catch (Exception ex)
            {
                // Failures are ignored; whatever was decoded so far is returned
            }
        }
        finally
        {
            try
            {
                if (buffInputStream != null)
                {
                    buffInputStream.close();
                }
            }
            catch (IOException e)
            {
                LogUtils.logInfo("IOException" + e.getMessage());
            }
        }
        return bitmap;
    }
}
