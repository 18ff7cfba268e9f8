/*
 * Lets the user pick one of five script actions and asks the connected device to build that
 * script, but only after checking that a USB drive is present. Clicks on the five option rows keep
 * the radio buttons exclusive by hand and store the choice as selectedIndex, from 0 to 4. The
 * build button starts a worker thread. That thread shows progress, reads the USB status, and
 * writes selectedIndex as text to 0xA01C. A toast reports the outcome, and progress is hidden both
 * on the no-drive return and at the normal end of the thread.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.LogUtils;

/**
 * Build and export script activity
 *
 */
public class BuildScriptActivity extends BaseActivity {
    /**
     * Root layout of the screen, themed by themeHelper in initViews.
     */
    private LinearLayout mainLayout;

    /**
     * Data export layout view
     */
    private RelativeLayout exportDataLayout;

    /**
     * File export layout
     */
    private RelativeLayout fileExportLayout;

    /**
     * File import layout
     */
    private RelativeLayout fileImportLayout;

    /**
     * Update app layout
     */
    private RelativeLayout updateAppLayout;

    /**
     * Update bsp layout
     */
    private RelativeLayout updateBspLayout;

    /**
     * Build Script button
     */
    private Button buildScriptButton;

    /**
     * Export data radio button
     */
    private RadioButton exportDataRadio;

    /**
     * Export file radio button
     */
    private RadioButton fileExportRadio;

    /**
     * Import file radio button
     */
    private RadioButton fileImportRadio;

    /**
     * Update App radio button
     */
    private RadioButton updateAppRadio;

    /**
     * Update Bsp radio button
     */
    private RadioButton updateBspRadio;

    /**
     * Activity instance
     */
    private Activity activity;

    /**
     * Title TextViwe
     */
    private TextView titleView;

    /**
     * back image button
     */
    private ImageView backButton;

    /**
     * selected option
     */
    private int selectedIndex = 0;

    /**
     * write service class
     */
    private RegisterWriter writeService;

    /**
     * read service class
     */
    private RegisterReader2 readService;

    /**
     * onCreate life cycle method
     *
     * @param savedInstanceState {@link Bundle}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.build_script_layout);
        // Kept so the click handler can hand the build thread its own copy, which stays usable
        // after onDestroy clears this field.
        activity = this;
        // Both services are created before initViews, because the listeners wired there can start
        // the build thread that uses them.
        writeService = new RegisterWriter();
        readService = new RegisterReader2();
        initViews();
    }

    /**
     * View initialization
     */
    private void initViews() {
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        themeHelper.adjustView(mainLayout);
        exportDataLayout = (RelativeLayout) findViewById(R.id.export_data_layout);
        fileExportLayout = (RelativeLayout) findViewById(R.id.file_export_layout);
        fileImportLayout = (RelativeLayout) findViewById(R.id.file_import_layout);
        updateAppLayout = (RelativeLayout) findViewById(R.id.update_app_layout);
        updateBspLayout = (RelativeLayout) findViewById(R.id.update_bsp_layout);
        exportDataRadio = (RadioButton) findViewById(R.id.export_data_radio);
        fileExportRadio = (RadioButton) findViewById(R.id.file_export_radio);
        fileImportRadio = (RadioButton) findViewById(R.id.file_import_radio);
        updateAppRadio = (RadioButton) findViewById(R.id.update_app_radio);
        updateBspRadio = (RadioButton) findViewById(R.id.update_bsp_radio);
        // The whole option row gets the listener, not its radio button, so onClick receives the
        // row ids and sets every radio itself.
        exportDataLayout.setOnClickListener(this);
        fileExportLayout.setOnClickListener(this);
        fileImportLayout.setOnClickListener(this);
        updateAppLayout.setOnClickListener(this);
        updateBspLayout.setOnClickListener(this);
        buildScriptButton = (Button) findViewById(R.id.build_script_btn);
        buildScriptButton.setOnClickListener(this);
        // Matches the initial selectedIndex of 0, so the first option shows as selected before any
        // click.
        exportDataRadio.setChecked(true);

        titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getString(R.string.build_script_title));
        titleView.setSingleLine(true);
        // A TextView marquee needs single-line, horizontal scrolling and focus to run; a repeat
        // limit of -1 makes a long title scroll without end.
        titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        titleView.setHorizontallyScrolling(true);
        titleView.setMarqueeRepeatLimit(-1);
        titleView.setFocusable(true);
        // Focus starts the marquee on a long title.
        titleView.requestFocus();
        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        backButton.setOnClickListener(this);
    }

    /**
     * onDestroy life cycle for activity
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // super runs first, then views and services are dropped; a running build thread keeps the
        // activity and writer copies it captured at click time.
        mainLayout = null;
        exportDataLayout = null;
        fileExportLayout = null;
        fileImportLayout = null;
        updateAppLayout = null;
        updateBspLayout = null;
        buildScriptButton = null;
        exportDataRadio = null;
        fileExportRadio = null;
        fileImportRadio = null;
        updateAppRadio = null;
        updateBspRadio = null;
        activity = null;
        titleView = null;
        backButton = null;
        writeService = null;
    }

    /**
     * Click method for each view
     *
     * @param view {@link View}
     */
    @Override
    public void onClick(View view) {
        // Each option case checks exactly one radio and unchecks the other four; the row order
        // maps to selectedIndex 0 to 4, so the update app row gives 3.
        switch (view.getId()) {
            case R.id.export_data_layout:
                exportDataRadio.setChecked(true);
                fileExportRadio.setChecked(false);
                fileImportRadio.setChecked(false);
                updateAppRadio.setChecked(false);
                updateBspRadio.setChecked(false);
                selectedIndex = 0;
                break;
            case R.id.file_export_layout:
                exportDataRadio.setChecked(false);
                fileExportRadio.setChecked(true);
                fileImportRadio.setChecked(false);
                updateAppRadio.setChecked(false);
                updateBspRadio.setChecked(false);
                selectedIndex = 1;
                break;
            case R.id.file_import_layout:
                exportDataRadio.setChecked(false);
                fileExportRadio.setChecked(false);
                fileImportRadio.setChecked(true);
                updateAppRadio.setChecked(false);
                updateBspRadio.setChecked(false);
                selectedIndex = 2;
                break;
            case R.id.update_app_layout:
                exportDataRadio.setChecked(false);
                fileExportRadio.setChecked(false);
                fileImportRadio.setChecked(false);
                updateAppRadio.setChecked(true);
                updateBspRadio.setChecked(false);
                selectedIndex = 3;
                break;
            case R.id.update_bsp_layout:
                exportDataRadio.setChecked(false);
                fileExportRadio.setChecked(false);
                fileImportRadio.setChecked(false);
                updateAppRadio.setChecked(false);
                updateBspRadio.setChecked(true);
                selectedIndex = 4;
                break;
            case R.id.build_script_btn:
                // Final copies are captured for the anonymous thread, so clearing the fields in
                // onDestroy does not affect a build already started.
                final Activity buildActivity = activity;
                final RegisterWriter buildWriter = writeService;
                new Thread() {

                    /**
                     * run method
                     */
                    @Override
                    public void run() {
                        ProgressUtil.showProgress(buildActivity.getResources().getString(R.string.set_config_msg), false);
                        // As MaintainActivity's operation thread does: the read below waits for its
                        // reply only while loading is set, which the progress sets on a Bluetooth
                        // link only.
                        InverterConfig.setLoading(true, 162);
                        // Frame head 0 is set before both the USB status read and the write that
                        // follows, so both run with it whatever head was set before.
                        FrameHead.setHead((byte) 0);
                        // Reads a single value at 40811; isUsbInserted accepts the result only
                        // when the read succeeded and its data is exactly "1".
                        RegisterData resultModelUsb = readService.readRegisterByAddress(buildActivity, 40811,
                                1, 1, 1);
                        // Without a drive, the thread shows the toast, hides progress and stops
                        // before the write, so no build is requested.
                        if (!isUsbInserted(resultModelUsb)) {
                            ToastUtil.showCenteredToast(getString(R.string.no_udisk));
                            ProgressUtil.hideProgress();
                            return;
                        }
                        // selectedIndex is sent as decimal text, so the update app choice writes
                        // "3"; the field is read when this line runs, not when the button was
                        // pressed.
                        RegisterData resultModel = buildWriter.writeValue(buildActivity, 0xA01C, 1, selectedIndex + "", 1, false, 1);
                        if (resultModel.isSuccess()) {
                            ToastUtil.showCenteredToast(getString(R.string.build_script_success));
                        } else {
                            // On failure, the writer's error message is appended directly after
                            // the fail text.
                            ToastUtil.showCenteredToast(getString(R.string.build_script_fail) + resultModel.getErrMsg());
                        }
                        // Progress is closed only after the result toast has been requested, so it
                        // stays up for the whole read and write.
                        ProgressUtil.hideProgress();
                    }
                }.start();
                break;
            case R.id.back_bt:
                // Back closes the screen; a build thread already running continues on its captured
                // copies.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * returns true if the usb is inserted else return false
     */
    private boolean isUsbInserted(RegisterData result) {
        // A null result, a failed read, or any data other than exactly "1" all leave this false,
        // so the caller treats the drive as absent.
        boolean isUsbInsert = false;
        if (result != null && result.isSuccess()) {
            String usbStatus = result.getData();
            LogUtils.logInfo("isUsbInsert result= " + usbStatus);
            if ("1".equals(usbStatus)) {
                isUsbInsert = true;
            }
        }
        return isUsbInsert;
    }
}
