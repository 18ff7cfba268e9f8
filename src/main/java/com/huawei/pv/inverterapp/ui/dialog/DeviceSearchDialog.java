/*
 * Shows the progress of a device search: a bar with its percentage, the count of devices found, a
 * tip text and a stop button. All views are built in the constructor, so setProgress and
 * setSearchedCount work before the dialog is shown. Back presses and outside touches do not cancel
 * it. It closes when the caller dismisses it, or when the stop button dismisses it and then
 * notifies the OnStopListener; mode 1 hides that button.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;

public class DeviceSearchDialog extends Dialog implements View.OnClickListener {
    private TextView searchedDevices;

    private ProgressBar progressBar;

    private TextView searchStatus;

    private TextView currentProgress;

    private TextView searchTips;

    private Context context;

    private Button stopSearch;

    private OnStopListener stopListener;

    /**
     * Starts at 0, which is shown at once through the device_searched_count format string.
     */
    private int searchedCount = 0;

    /**
     * The value 1 hides the stop button and switches the tip text; any other value shows the
     * button.
     */
    private int mode = 0;

    public void setStopListener(OnStopListener stopListener) {
        this.stopListener = stopListener;
    }

    public DeviceSearchDialog(Context context, String mode) {
        // The mode string goes through DeviceCapabilityService.parseIntOrDefault before the main
        // constructor runs.
        this(context, R.style.common_dialog, DeviceCapabilityService.parseIntOrDefault(mode));
    }

    public DeviceSearchDialog(Context context) {
        this(context, R.style.common_dialog, 0);
    }

    /**
     * 
     * DeviceSearchDialog.
     * 
     * @param context
     *            context
     * @param theme
     *            theme
     * @param mode
     *            mode
     */
    public DeviceSearchDialog(Context context, int theme, int mode) {
        super(context, theme);
        this.context = context;
        this.mode = mode;
        // initViews runs in the constructor, not onCreate, so the views exist as soon as
        // construction finishes.
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.device_search_dialog);

        progressBar = (ProgressBar) findViewById(R.id.search_progress_bar);
        searchedDevices = (TextView) findViewById(R.id.searched_devices);
        searchStatus = (TextView) findViewById(R.id.search_status);
        currentProgress = (TextView) findViewById(R.id.current_progress);
        searchTips = (TextView) findViewById(R.id.search_tips);
        stopSearch = (Button) findViewById(R.id.stop_search);
        searchedDevices.setText(String.format(
            context.getString(R.string.device_searched_count), String.valueOf(searchedCount)));
        // With a maximum of 100, setProgress values act as percentages: 45 fills the bar to 45 and
        // shows "45%".
        progressBar.setMax(100);
        // Mode 1 puts "5 " plus interrupt_time_hint into the tip and hides the stop button; other
        // modes use "30s" and show it.
        if (mode == 1) {
            searchTips.setText(String.format(context.getString(R.string.device_search_tips), "5 "
                + context.getString(R.string.interrupt_time_hint)));
            stopSearch.setVisibility(View.GONE);
        }
        else {
            searchTips.setText(String.format(context.getString(R.string.device_search_tips), "30s"));
            stopSearch.setVisibility(View.VISIBLE);
        }
        // Together with setCancelable(false), this stops outside touches and the back key from
        // closing the dialog.
        setCanceledOnTouchOutside(false);
        stopSearch.setOnClickListener(this);
        setCancelable(false);
    }

    /**
     * 设置扫描进度
     * 
     * @param progress
     *            progress
     */
    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
            // ProgressBar clamps the bar to 0–100, but the text shows the raw value passed in.
            currentProgress.setText(progress + "%");
        }
    }

    /**
     * 已扫描的设备数
     * 
     * @param searchedCount
     *            searchedCount
     */
    public void setSearchedCount(int searchedCount) {
        this.searchedCount = searchedCount;
        // The text is rewritten on each call, from the latest count.
        searchedDevices.setText(String.format(
            context.getString(R.string.device_searched_count), String.valueOf(this.searchedCount)));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.stop_search) {
            // The dialog is dismissed before the listener runs, so onStopSearch sees it already
            // closed.
            dismiss();
            if (stopListener != null) {
                stopListener.onStopSearch();
            }
        }
    }

    /**
     * Called only for the stop button, after the dialog has been dismissed.
     */
    public interface OnStopListener {
        void onStopSearch();
    }
}
