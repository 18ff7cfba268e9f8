package com.huawei.pv.inverterapp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This Class is to obtain bitmap.
 * 
 */
public class BitmapLoader {
    
    /**
     * This method is to obtain bitmap, that resized to <b>1000*1000</b>.
     * 
     * @param path the path need to obtain bitmap.
     * @return Bitmap.
     */
    public static final Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(new File(path)));
            // read the image size only
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bis, null, options);
            // The bounds pass consumes the stream, so the file is reopened for the real decode.
            bis.close();
            
            // halve the size until both sides fit into 1000
            int scale = 0;
            // For 3000x2000, scale becomes 2 (750x500), so inSampleSize is 4. If the bounds cannot
            // be read the size is -1 and scale stays 0.
            while ((options.outWidth >> scale > 1000)
                    || (options.outHeight >> scale > 1000)) {
                scale++;
            }
            bis = new BufferedInputStream(new FileInputStream(new File(path)));
            // Power-of-two sample sizes are used because the decoder rounds other values down to a
            // power of two.
            options.inSampleSize = (int)Math.pow(2.0, scale);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(bis, null, options);
            bis.close();
        } catch (Exception e) {
            // no prompt information
            LogUtils.logInfo("loadBitmap failed: " + e.getMessage());
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    LogUtils.logInfo("IOException" + e.getMessage());
                }
            }
            
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    LogUtils.logInfo("IOException" + e.getMessage());
                }
            }
        }
        
        return bitmap;
    }
}
