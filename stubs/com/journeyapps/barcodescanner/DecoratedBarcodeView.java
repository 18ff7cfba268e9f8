/*
 * Stand-in for zxing-android-embedded's DecoratedBarcodeView (with its TorchListener), written
 * from the calls of ui/MipcaActivityCapture and its layout activity_capture. The camera is a
 * device that this host has not: the view shows only the status text, and CaptureManager reads
 * the picture that stands for what the camera sees. There is no torch either: switching it only
 * tells the listener.
 */
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The scanner view: the camera picture with a status text below it.
 */
public class DecoratedBarcodeView extends FrameLayout {
    private final TextView statusView;

    private TorchListener torchListener;

    /**
     * Creates the view from a layout.
     *
     * @param context the context
     * @param attrs the layout attributes
     */
    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        statusView = new TextView(context);
        addView(statusView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Returns the view that shows the status text.
     *
     * @return the status view
     */
    public TextView getStatusView() {
        return statusView;
    }

    /**
     * Sets the status text.
     *
     * @param text the text
     */
    public void setStatusText(String text) {
        statusView.setText(text);
    }

    /**
     * Sets the listener told when the torch goes on or off.
     *
     * @param listener the listener, or null
     */
    public void setTorchListener(TorchListener listener) {
        this.torchListener = listener;
    }

    /**
     * Switches the torch on.
     */
    public void setTorchOn() {
        if (torchListener != null) {
            torchListener.onTorchOn();
        }
    }

    /**
     * Switches the torch off.
     */
    public void setTorchOff() {
        if (torchListener != null) {
            torchListener.onTorchOff();
        }
    }

    /**
     * Told when the torch goes on or off.
     */
    public interface TorchListener {
        /**
         * The torch went on.
         */
        void onTorchOn();

        /**
         * The torch went off.
         */
        void onTorchOff();
    }
}
