/*
 * Runs a camera barcode scan through the ZXing-based DecoratedBarcodeView, with CaptureManager
 * doing the decoding and returning the result. onCreate sets up the view, hides the torch button
 * when the device has no camera flash, and starts decoding. Every lifecycle and state-saving
 * callback is forwarded to the manager. The torch button switches the light, and both the back key
 * and the header back button end the scan with RESULT_CANCELED.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * This class handles all the camera interaction (via the ZXing library).
 */
public class MipcaActivityCapture extends BaseActivity implements View.OnClickListener,
        DecoratedBarcodeView.TorchListener {

    private CaptureManager captureManager;

    private DecoratedBarcodeView barcodeView;

    private ImageView torchButton;

    private TextView hintView;

    /**
     * Changed only by the torch callbacks, so a tap on the button toggles from the state the view
     * last reported.
     */
    private boolean torchOn = false;

    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.dbv_custom);
        torchButton = (ImageView) findViewById(R.id.btn_switch);
        hintView = (TextView) findViewById(R.id.tv_text);

        if (!hasFlash()) {
            torchButton.setVisibility(View.GONE);
        }

        barcodeView.setTorchListener(this);
        barcodeView.getStatusView().setGravity(Gravity.CENTER_HORIZONTAL);
        barcodeView.setStatusText(getString(R.string.scan_help_word));
        torchButton.setOnClickListener(this);
        TextView titleView = (TextView)findViewById(R.id.energy_head_layout).findViewById(R.id.title_view);
        titleView.setText(getResources().getString(R.string.esn_scann));
        
        backButton = (ImageView)findViewById(R.id.energy_head_layout).findViewById(R.id.back_bt);
        backButton.setOnClickListener(this);
        captureManager = new CaptureManager(this, barcodeView);
        // 是否播放声音
        Intent intent = getIntent();
        // Set before initializeFromIntent reads the intent, so the manager picks up the beep
        // option.
        intent.putExtra("BEEP_ENABLED", true);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        // Starts decoding at once; the capture manager handles a code when one is read.
        captureManager.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager resumes and pauses the camera together with the activity.
        captureManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // Both save paths pass the bundle to the manager, so initializeFromIntent can restore its
        // state from savedInstanceState.
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public void onTorchOn() {
        torchOn = true;
    }

    @Override
    public void onTorchOff() {
        torchOn = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 监听返回事件
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key cancels the scan, and the key is still passed on below.
            setResult(RESULT_CANCELED);
            finish();
        }

        // The barcode view gets the first chance at the key; otherwise the default activity
        // handling applies.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btn_switch) {
            // Switches the light off when it is on and on when it is off; torchOn then changes
            // through the callbacks.
            if (torchOn) {
                barcodeView.setTorchOff();
            } else {
                barcodeView.setTorchOn();
            }
        } else if (id == R.id.back_bt) {
            // The header back button cancels the scan the same way the back key does.
            setResult(RESULT_CANCELED);
            finish();
        }
    }
    
}
