/*
 * Runs an offline configuration job on a connected device and shows its progress on one screen.
 * Pressing start writes a value through RegisterWriter, and each fetch reads a status block
 * through RegisterReader. That block is split into five text fields and message 5 is posted to
 * statusHandler. The handler parses the fields back to ints. onFilter then reacts to the result
 * code, dealCurrentStatus drives the running step's spinner and panels, and updateDeviceStatus
 * marks each of three steps from bit masks. The shared flag fetching decides whether polling
 * continues and whether back needs confirmation, and initialLoad marks the first status seen after
 * onCreate.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.ui.dialog.ConfirmDialog;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog4;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the last decoded status fields as strings between the background read and the handler, so
 * both sides must agree on which field was filled from which byte range.
 */
public class OfflineConfigActivity extends BaseAutoRefreshenActivity implements View.OnClickListener {
    private static final String TAG = "OfflineConfigActivity";
    private Context context;

    private Button confirmButton;

    private RelativeLayout startOfflineLayout;

    private LinearLayout lastStatusLayout;

    private LinearLayout lastStatusTitleLayout;

    private ImageView deviceInsertIcon;

    private ImageView paramSettingIcon;

    private ImageView upgradeIcon;

    private LinearLayout bottomStatusLayout;

    private ImageView bottomStatusIcon;

    private TextView bottomStatusText;

    private RelativeLayout deviceInsertLayout;

    private RelativeLayout upgradeLayout;

    private RelativeLayout paramSettingLayout;

    private LinearLayout offlineTipsLayout;

    private ImageView bottomTipsIcon;

    /**
     * Gate for polling: queryStatusData returns at once while false. It is set by onCreate,
     * startConfig and onShow2, and cleared by result codes 2 and 3, state 255 and, on first load,
     * state 0.
     */
    private boolean fetching = false;

    /**
     * True from onCreate until the first status has been handled, where dealCurrentStatus is run
     * with needRefresh true and onFilter suppresses tip dialogs.
     */
    private boolean initialLoad;

    /**
     * Text of bytes 4 to 8 of the status block; the handler passes it on as prepareResult.
     */
    private String extraStatus;

    /**
     * Text of bytes 0 to 4, a bit mask of which of the three steps are part of the job.
     */
    private String taskStatus;

    /**
     * Text of bytes 14 to 16, the current step code switched on in dealCurrentStatus.
     */
    private String assignmentStatusText;

    /**
     * Text of bytes 8 to 12, a bit mask where a set bit marks that step as failed.
     */
    private String taskResultText;

    /**
     * Text of bytes 12 to 14, matched as a string in onFilter.
     */
    private String resultCode;

    /**
     * Set by result code 3 and cleared by codes 0 and 1; while true, unfinished step icons are
     * forced to the fail image and state 255 does not show the confirm panel.
     */
    private boolean usbNotInserted;

    private boolean noConfigFile;

    private TipDialog tipDialog;

    private LoadingDialog4 loadingDialog;

    /**
     * Only message 5 and message 3 do anything here; other codes fall to default.
     */
    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                // status data has been read
                case 5:
                    // Each value starts at -1, so if parsing stops at a bad field the later ones
                    // stay -1. As a mask, -1 has every bit set, so all three steps would be shown.
                    int taskResult = -1;
                    int currentAssignmentStatus = -1;
                    int taskStatus = -1;
                    int prepareResult = -1;
                    try {
                        taskResult = Integer.parseInt(taskResultText);
                        currentAssignmentStatus = Integer.parseInt(assignmentStatusText);
                        taskStatus = Integer.parseInt(OfflineConfigActivity.this.taskStatus);
                        prepareResult = Integer.parseInt(extraStatus);
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("NumberFormatException :" + e.getMessage());
                    }
                    // The last-status layout is shown for any step code other than 0, before
                    // onFilter can cut the update short.
                    if (0 == currentAssignmentStatus) {
                        lastStatusLayout.setVisibility(View.GONE);
                    } else {
                        lastStatusLayout.setVisibility(View.VISIBLE);
                    }
                    // When onFilter has shown a tip dialog, the step spinner logic is skipped but
                    // the per-step icons are still refreshed.
                    if (onFilter()) {
                        dismissLoading();
                        updateDeviceStatus(taskResult, currentAssignmentStatus, taskStatus, prepareResult);
                        break;
                    }
                    // After the first load the three icons are hidden first so only the running
                    // step's icon reappears; on the first load they are left as they are and the
                    // flag is cleared.
                    if (!initialLoad) {
                        hideStatusIcons();
                        dealCurrentStatus(currentAssignmentStatus, false);
                    } else {
                        dealCurrentStatus(currentAssignmentStatus, true);
                        initialLoad = false;
                    }

                    updateDeviceStatus(taskResult, currentAssignmentStatus, taskStatus, prepareResult);
                    break;

                // starting the offline configuration failed
                case 3:
                    ToastUtil.showToast(getString(R.string.startup_fail));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Codes 1, 2 and 3 match steps at bit positions 0, 1 and 2, i.e. code = position + 1, the same
     * rule updateItemStatus uses. With needRefresh true the start screen is kept rather than
     * swapped for the status panel.
     */
    private void dealCurrentStatus(int currentAssignmentStatus, boolean needRefresh) {
        LogUtils.logInfo("dealCurrentStatus " + " currentAssignmentStatus =" + currentAssignmentStatus);
        switch (currentAssignmentStatus) {
            case 1:
                deviceInsertIcon.setVisibility(View.VISIBLE);
                deviceInsertIcon.setImageResource(R.drawable.icon_doing);
                startRotation(deviceInsertIcon);
                dismissLoading();
                onShow2();
                if (!needRefresh) {
                    showStatusPanel();
                }
                break;
            case 2:
                upgradeIcon.setVisibility(View.VISIBLE);
                upgradeIcon.setImageResource(R.drawable.icon_doing);
                startRotation(upgradeIcon);
                dismissLoading();
                onShow2();
                if (!needRefresh) {
                    showStatusPanel();
                }
                break;
            case 3:
                paramSettingIcon.setVisibility(View.VISIBLE);
                paramSettingIcon.setImageResource(R.drawable.icon_doing);
                startRotation(paramSettingIcon);
                dismissLoading();
                onShow2();
                if (!needRefresh) {
                    showStatusPanel();
                }
                break;
            // the offline file is being decompressed
            case 240:
                // Any loading dialog already up is dismissed before a new one is made, so two
                // dialogs never stack.
                dismissLoading();
                loadingDialog = new LoadingDialog4(context, false, getString(R.string.decompressing_offline_file));
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.show();
                break;

            // Clearing fetching here stops further polling. The confirm panel appears only on a
            // later poll and only when no missing-file or missing-USB code was seen.
            case 255:
                dismissLoading();
                fetching = false;
                if (!needRefresh && !usbNotInserted && !noConfigFile) {
                    offlineTipsLayout.setVisibility(View.GONE);
                    bottomStatusLayout.setVisibility(View.VISIBLE);
                    confirmButton.setVisibility(View.VISIBLE);

                }
                break;

            // Step code 0 matters only on the first load, where it ends the initial loading dialog
            // and stops polling.
            case 0:
                if (needRefresh) {
                    fetching = false;
                    dismissLoading();
                    offlineTipsLayout.setVisibility(View.GONE);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Marks work as running: polling continues, back asks for confirmation, and the bottom tip
     * icon spins.
     */
    private void onShow2() {
        fetching = true;
        offlineTipsLayout.setVisibility(View.VISIBLE);
        startRotation(bottomTipsIcon);
    }

    /**
     * Each of the three step rows is shown only when its bit in taskStatus is set. For example
     * taskStatus 5 (binary 101) shows device insert and parameter setting and hides upgrade.
     */
    private void updateDeviceStatus(int taskResult, int currentAssignmentStatus, int taskStatus, int prepareResult) {
        if (testBit(taskStatus, 0)) {
            updateItemStatus(taskResult, currentAssignmentStatus, prepareResult, deviceInsertIcon, 0);
            deviceInsertLayout.setVisibility(View.VISIBLE);
        } else {
            deviceInsertLayout.setVisibility(View.GONE);
        }

        if (testBit(taskStatus, 1)) {
            updateItemStatus(taskResult, currentAssignmentStatus, prepareResult, upgradeIcon, 1);
            upgradeLayout.setVisibility(View.VISIBLE);
        } else {
            upgradeLayout.setVisibility(View.GONE);
        }

        if (testBit(taskStatus, 2)) {
            updateItemStatus(taskResult, currentAssignmentStatus, prepareResult, paramSettingIcon, 2);
            paramSettingLayout.setVisibility(View.VISIBLE);
        } else {
            paramSettingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the bottom status image and text and the USB and file flags from resultCode. It returns
     * true only when a tip dialog was shown, which never happens on the first load.
     */
    private boolean onFilter() {
        boolean filter = false;
        switch (resultCode) {
            case "0":
                bottomStatusIcon.setImageResource(R.drawable.icon_succ);
                bottomStatusText.setText(R.string.offline_config_success);
                noConfigFile = false;
                usbNotInserted = false;
                break;

            case "1":
                bottomStatusIcon.setImageResource(R.drawable.icon_fail);
                bottomStatusText.setText(R.string.offline_config_fail);
                noConfigFile = false;
                usbNotInserted = false;
                break;

            case "2":
                fetching = false;
                noConfigFile = true;
                // After the first load this shows the missing-file tip and returns. On the first
                // load it falls into code 3, so both noConfigFile and usbNotInserted end up true
                // and no dialog appears.
                if (!initialLoad) {
                    filter = true;
                    showTipDialog(R.string.no_offline_config_file);
                    break;
                }
                // no break: on the first load this continues with the "3" handling

            case "3":
                fetching = false;
                usbNotInserted = true;
                // The fail summary and confirm button are shown only when the last-status title is
                // hidden, that is, after the status panel has replaced the start screen.
                if (!initialLoad) {
                    showTipDialog(R.string.usb_is_not_insert);
                    if (lastStatusTitleLayout.getVisibility() == View.GONE) {
                        offlineTipsLayout.setVisibility(View.GONE);
                        bottomStatusIcon.setImageResource(R.drawable.icon_fail);
                        bottomStatusText.setText(R.string.offline_config_fail);
                        bottomStatusLayout.setVisibility(View.VISIBLE);
                        confirmButton.setVisibility(View.VISIBLE);
                    }
                    filter = true;
                }
                break;

            default:
                break;
        }
        return filter;
    }

    /**
     * A new TipDialog is created for each call and the field keeps only the latest one.
     */
    private void showTipDialog(int stringResourceId) {
        tipDialog = new TipDialog(context, getString(stringResourceId), false, false);
        tipDialog.show();
    }

    /**
     * Clearing the reference lets later calls tell that no loading dialog is up.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The third argument is prepareResult from updateDeviceStatus. A set bit at statusPosition
     * means the step has finished, and the matching bit of taskResult then picks the fail or
     * success image.
     */
    private void updateItemStatus(int taskResult, int currentAssignmentStatus, int taskStatus, ImageView imageView,
        int statusPosition) {
        LogUtils.logInfo("taskResult =" + taskResult + ",currentAssignmentStatus = " + currentAssignmentStatus
            + ",taskStatus = " + taskStatus);
        if (testBit(taskStatus, statusPosition)) {
            imageView.setVisibility(View.VISIBLE);
            // A finished step stops any spinner started for it earlier.
            imageView.clearAnimation();
            if (testBit(taskResult, statusPosition)) {
                imageView.setImageResource(R.drawable.icon_fail);
            } else {
                imageView.setImageResource(R.drawable.icon_succ);
            }

        } else {

            // An unfinished step spins only when it is the current one. For example, at position 1
            // that is when currentAssignmentStatus is 2.
            if (statusPosition + 1 == currentAssignmentStatus) {
                imageView.setImageResource(R.drawable.icon_doing);
                startRotation(imageView);
                showStatusPanel();

            }
            // Runs after the step above, so a missing USB overrides a spinner with the fail image.
            if (usbNotInserted) {
                imageView.clearAnimation();
                imageView.setImageResource(R.drawable.icon_fail);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offine_config);
        context = this;
        initViews();
        // initialLoad and fetching are set before onResume triggers the first fetch, so that fetch
        // is not skipped and is handled as the first load.
        initialLoad = true;
        fetching = true;
        // This dialog stays up until a status with step code 0, 1, 2, 3, 240 or 255 dismisses it.
        loadingDialog = new LoadingDialog4(context, false, getString(R.string.loading_data));
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    /**
     * Each resume starts a fresh status query through fetchData.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fetchData();
    }

    private void initViews() {
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.ll_layout);
        LinearLayout layoutTop = (LinearLayout) findViewById(R.id.about_head_layout);

        ImageView backImage = (ImageView) layoutTop.findViewById(R.id.back_bt);
        TextView titileView = (TextView) layoutTop.findViewById(R.id.title_view);
        titileView.setText(R.string.title_offline_config);

        Button startOfflneConfig = (Button) findViewById(R.id.btn_start);
        startOfflineLayout = (RelativeLayout) findViewById(R.id.rl_start_offline_config);

        lastStatusLayout = (LinearLayout) findViewById(R.id.ll_last_status);
        deviceInsertIcon = (ImageView) findViewById(R.id.iv_device_insert);
        upgradeIcon = (ImageView) findViewById(R.id.iv_upgrade);
        paramSettingIcon = (ImageView) findViewById(R.id.iv_param_setting);

        offlineTipsLayout = (LinearLayout) findViewById(R.id.ll_offline_config_tips);
        // The tips and bottom status panels start hidden; the status handler decides when they
        // appear.
        offlineTipsLayout.setVisibility(View.GONE);

        bottomTipsIcon = (ImageView) findViewById(R.id.iv_config_bottom_tips);

        confirmButton = (Button) findViewById(R.id.btn_define);

        bottomStatusLayout = (LinearLayout) findViewById(R.id.ll_bottom_status);
        bottomStatusIcon = (ImageView) findViewById(R.id.iv_bottom_status);
        bottomStatusText = (TextView) findViewById(R.id.tv_bottom_status);

        lastStatusTitleLayout = (LinearLayout) findViewById(R.id.ll_last_status_title);
        deviceInsertLayout = (RelativeLayout) findViewById(R.id.rl_device_insert);
        upgradeLayout = (RelativeLayout) findViewById(R.id.rl_upgrade);
        paramSettingLayout = (RelativeLayout) findViewById(R.id.rl_param_setting);

        startOfflneConfig.setOnClickListener(this);
        backImage.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        LayoutUtil.adaptLayout(backLayout);

        bottomStatusLayout.setVisibility(View.GONE);

    }

    /**
     * Spins the view one full turn every 1300 ms around its own centre at constant speed,
     * repeating until clearAnimation is called.
     */
    private void startRotation(ImageView view) {
        RotateAnimation animation = new RotateAnimation(0f, +360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1300);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(animation);
    }

    /**
     * Runs the status read on whatever thread calls it and hands results over only through
     * statusHandler.
     */
    private void queryStatusData() {
        if (!fetching) {

            return;
        }

        List<RegisterReadData> registerReadData = new ArrayList<>();
        registerReadData.add(new RegisterReadData("CURRENT_ASSIGNMENT", 1, 1, 1, ""));

        RegisterReader registerReader = new RegisterReader();
        RegisterData registerData =
                registerReader.readRegisters(this, 43909, 8, registerReadData);
        // At least 16 bytes are needed because the highest slice taken ends at index 16.
        if (registerData != null && registerData.isSuccess() && registerData.getByteData().length > 15) {
            byte[] byteData = registerData.getByteData();
            // Byte ranges, from the start: task status 0 to 4, extra 4 to 8, task result 8 to 12,
            // result code 12 to 14, step code 14 to 16.
            ByteStream assignmentStatusStream = new ByteStream(Arrays.copyOfRange(byteData, 14, 16));
            ByteStream resultStream = new ByteStream(Arrays.copyOfRange(byteData, 12, 14));
            ByteStream taskResultStream = new ByteStream(Arrays.copyOfRange(byteData, 8, 12));
            ByteStream extraStream = new ByteStream(Arrays.copyOfRange(byteData, 4, 8));
            ByteStream taskStatusStream = new ByteStream(Arrays.copyOfRange(byteData, 0, 4));

            assignmentStatusText = DataCodec.formatFieldByLength(assignmentStatusStream, 1, 2);
            resultCode = DataCodec.formatFieldByLength(resultStream, 1, 2);
            taskResultText = DataCodec.formatFieldByLength(taskResultStream, 1, 4);
            extraStatus = DataCodec.formatFieldByLength(extraStream, 1, 4);
            taskStatus = DataCodec.formatFieldByLength(taskStatusStream, 1, 4);

            Log.d(TAG, "byteData = " + Arrays.toString(byteData));
            LogUtils.logInfo("result = " + assignmentStatusText + "," + resultCode + "," + taskResultText + ","
                    + extraStatus + "," + taskStatus);
            // statusHandler is set to null in onDestroy, so a read that finishes after destruction
            // posts nothing.
            if (statusHandler != null) {
                statusHandler.sendEmptyMessage(5);
            }
        } else {
            LogUtils.logInfo("get status data error");
        }

        // A refresh is scheduled after both successful and failed reads, so only a false fetching
        // flag ends polling.
        scheduleRefresh();
    }

    @Override
    protected void fetchData() {
        super.fetchData();
        queryStatusData();
    }

    /**
     * The click is handled here first and then passed to the base class.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_bt:
                handleBack();
                break;

            case R.id.btn_start:
                startConfig();
                break;

            // Returns to the start screen and hides the result summary.
            case R.id.btn_define:
                startOfflineLayout.setVisibility(View.VISIBLE);
                bottomStatusLayout.setVisibility(View.GONE);
                lastStatusTitleLayout.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }

        super.onClick(view);
    }

    /**
     * Swaps the start area and last-status title for the step list.
     */
    private void showStatusPanel() {
        startOfflineLayout.setVisibility(View.GONE);
        lastStatusTitleLayout.setVisibility(View.GONE);
        lastStatusLayout.setVisibility(View.VISIBLE);
    }

    private void hideStatusIcons() {
        deviceInsertIcon.setVisibility(View.GONE);
        upgradeIcon.setVisibility(View.GONE);
        paramSettingIcon.setVisibility(View.GONE);
    }

    /**
     * While work is still being polled, leaving needs a yes in the confirm dialog; otherwise the
     * screen closes at once.
     */
    private void handleBack() {
        if (fetching) {

            new ConfirmDialog(context, getString(R.string.offline_config_back_tips), getString(R.string.yes_msg),
                    getString(R.string.no_msg), true) {
                @Override
                public void onYesClick() {
                    super.onYesClick();
                    OfflineConfigActivity.this.finish();
                }

                @Override
                public void onNoClick() {
                    super.onNoClick();
                }
            }.show();
        } else {
            finish();
        }

    }

    /**
     * A new search dialog replaces any loading dialog, and fetching is set before the write so the
     * status query right after it is not skipped.
     */
    private void startConfig() {
        dismissLoading();
        loadingDialog = new LoadingDialog4(context, false, getString(R.string.search_offline_config_file));
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();

        fetching = true;

        RegisterWriter register = new RegisterWriter();
        RegisterData registerData =
                register.writeValue(this, 43908, 1, "1", 1, true, 1);

        // On success the status is queried immediately rather than waiting for the next refresh. A
        // failed or null write shows the startup-failure toast through message 3.
        if (registerData != null && registerData.isSuccess()) {
            fetching = true;
            statusHandler.sendEmptyMessage(2);
            queryStatusData();
            loadDataOptional(false, false);
        } else {
            statusHandler.sendEmptyMessage(3);
        }
    }

    /**
     * Pending messages are dropped and the handler reference is cleared, so late reads cannot post
     * status updates.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (statusHandler != null) {
            statusHandler.removeMessages(2);
            statusHandler.removeMessages(3);
            statusHandler.removeMessages(4);
            statusHandler.removeMessages(5);
            statusHandler = null;
        }
    }

    /**
     * Back is routed through handleBack so the confirm dialog can appear. The method returns true
     * for every key, reporting each one as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
        }
        return true;
    }

    /**
     * True when the bit at position is set. For example testBit(6, 1) is true and testBit(6, 0) is
     * false.
     */
    private boolean testBit(int taskStatus, int position) {
        return (taskStatus & (1 << position)) != 0;
    }

}
