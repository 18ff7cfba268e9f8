/*
 * Stand-in for zxing-android-embedded's CaptureManager, written from the calls of
 * ui/MipcaActivityCapture and from what the screens that start it read in onActivityResult
 * (through DeviceCapabilityService.parseScanResult): RESULT_OK with the text in the extra
 * "SCAN_RESULT".
 *
 * The camera is a device: the system property "camera.picture" names the picture file that stands
 * for what the camera sees (PNG, JPEG or any format BitmapFactory reads). Once decoding was asked
 * for (decode()) and the screen is resumed (onResume()), the picture is decoded with zxing core
 * and the activity finishes as a scan does: RESULT_OK and the text of the code in "SCAN_RESULT".
 * No property, no readable picture or no code in it finishes it with RESULT_CANCELED.
 */
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Runs a scan for an activity that shows a DecoratedBarcodeView and hands the result back.
 */
public class CaptureManager {
    /**
     * The system property that names the picture the camera sees.
     */
    public static final String PICTURE_PROPERTY = "camera.picture";

    /**
     * The result extra that holds the scanned text.
     */
    public static final String SCAN_RESULT = "SCAN_RESULT";

    private static final String TAG = "CaptureManager";

    private final Activity activity;

    private final DecoratedBarcodeView barcodeView;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            returnResult(decodePicture(System.getProperty(PICTURE_PROPERTY)));
        }
    };

    private boolean decodeRequested = false;

    private boolean resumed = false;

    private boolean finished = false;

    /**
     * Creates the manager for an activity and its scanner view.
     *
     * @param activity the activity that gets the result
     * @param barcodeView the scanner view
     */
    public CaptureManager(Activity activity, DecoratedBarcodeView barcodeView) {
        this.activity = activity;
        this.barcodeView = barcodeView;
    }

    /**
     * Takes the scan settings from the intent and the saved state. The stand-in has no beeper and
     * no camera settings, so there is nothing to take.
     *
     * @param intent the intent that started the activity
     * @param savedInstanceState the saved state, or null
     */
    public void initializeFromIntent(Intent intent, Bundle savedInstanceState) {
    }

    /**
     * Saves the scan state; the stand-in has none.
     *
     * @param outState the state to save into
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Asks for one code to be decoded; it is, once the activity is resumed.
     */
    public void decode() {
        decodeRequested = true;
        scheduleScan();
    }

    /**
     * Called from the activity's onResume: the camera starts.
     */
    public void onResume() {
        resumed = true;
        scheduleScan();
    }

    /**
     * Called from the activity's onPause: the camera stops.
     */
    public void onPause() {
        resumed = false;
        handler.removeCallbacks(scan);
    }

    /**
     * Called from the activity's onDestroy.
     */
    public void onDestroy() {
        resumed = false;
        handler.removeCallbacks(scan);
    }

    private void scheduleScan() {
        if (decodeRequested && resumed && !finished) {
            handler.removeCallbacks(scan);
            handler.post(scan);
        }
    }

    /**
     * Decodes the code in a picture file.
     *
     * @return the text, or null when there is no picture or no code in it
     */
    private String decodePicture(String path) {
        if (TextUtils.isEmpty(path)) {
            Log.i(TAG, "no picture named by " + PICTURE_PROPERTY);
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Log.i(TAG, "picture not readable: " + path);
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints).getText();
        } catch (NotFoundException e) {
            Log.i(TAG, "no code in the picture: " + path);
            return null;
        }
    }

    private void returnResult(String text) {
        finished = true;
        if (text == null) {
            activity.setResult(Activity.RESULT_CANCELED);
        } else {
            barcodeView.setStatusText(text);
            Intent data = new Intent("com.google.zxing.client.android.SCAN");
            data.putExtra(SCAN_RESULT, text);
            activity.setResult(Activity.RESULT_OK, data);
        }
        activity.finish();
    }
}
