/*
 * Shows the log entries of the selected device as a checkable list and hands the checked selection
 * to export. loadData schedules a LogListLoader. The loader sets the frame head from the first
 * selected device, downloads the log list with retries, and splits it into 23-byte records of
 * LogManageType items. It then posts message 2 so the handler builds the adapter, or message 1 to
 * show a retry dialog when the length is invalid. List taps, select-all and confirm all share
 * selectedCount and allSelected. Confirm passes logItems to SLExportLogActivity and finishes with
 * result 200. onDestroy stops retries and detaches the handler.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.ui.LogManagementActivity;
import com.huawei.pv.inverterapp.ui.base.LogManageType;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.LogTagAdapter;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class InverterLableActivity extends BaseActivity {
    private ImageView backButton = null;

    private TextView titleView = null;
    private TextView confirmView = null;

    private LinearLayout selectAllLayout = null;

    private ImageView selectAllButton = null;

    private ListView labelListView = null;

    private List<DeviceInfo> deviceList = null;

    private List<LogManageType> logItems = null;

    private LogTagAdapter adapter = null;

    /**
     * Raw bytes of the last download; null marks a failed request. requestLogData fills it and run
     * reads it.
     */
    private byte[] logData = null;

    private LogListLoader loadTask = null;

    /**
     * Each record is one type byte followed by 20 name bytes; the last two bytes of a record are
     * not read here. For example, 69 bytes give 3 records.
     */
    private int recordLength = 23;

    /**
     * Counts whole-loader retries on the activity, so it carries across new LogListLoader
     * instances. loadData does not reset it, so a "reget" from the dialog continues the same
     * count.
     */
    private int retryCount = 0;
    private boolean allSelected = false;

    /**
     * Kept up to date incrementally by list taps and select-all; confirm relies on it to require
     * at least one checked item.
     */
    private int selectedCount;

    private TipDialog dialog = null;

    /**
     * Created on the thread that builds the activity, so its messages can touch views. Message 1
     * opens a failure dialog whose positive button reloads and whose negative button returns
     * result 201. Message 2 shows the parsed list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {

                // Any dialog still open is dismissed first, so only one dialog is on screen at a
                // time.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = new TipDialog(InverterLableActivity.this,
                        getResources().getString(R.string.get_log_list_failed),
                        true, true, getString(R.string.cancel),
                        getString(R.string.reget)) {
                    @Override
                    public void onPositiveClick() {
                        dismiss();
                        loadData();
                    }

                    @Override
                    public void onNegativeClick() {
                        dismiss();
                        setResult(201);
                        finish();
                    }
                };
                dialog.setCanceledOnTouchOutside(false);
                // Cannot be dismissed from outside, so the user must choose either cancel or
                // reget.
                dialog.setCancelable(false);
                dialog.show();
            } else if (msg.what == 2) {
                setAdapter();
            }

        }
    };

    /**
     * Replaces any earlier adapter with one bound to the newly parsed logItems.
     */
    private void setAdapter() {
        adapter = new LogTagAdapter(this, logItems);
        labelListView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inverter_lable);

        initViews();

        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loader stops retrying, and with the handler gone a late result no longer opens the
        // retry dialog on this finished screen.
        if (loadTask != null) {
            loadTask.retryEnabled = false;
        }
        if (handler != null) {
            // Drops only queued failure messages. Once the field is null, the loader's null checks
            // stop any new posts.
            handler.removeMessages(1);
            handler = null;
        }
    }

    /**
     * Resets the count because a new list arrives with nothing checked. The progress shown here is
     * hidden by the loader, which starts after 10 ms.
     */
    private void loadData() {
        selectedCount = 0;
        deviceList = InverterConfig.getDeviceList();
        ProgressUtil.showProgress(getString(R.string.loading_data), false);
        loadTask = new LogListLoader();
        TaskScheduler.scheduleOnce(loadTask, 10L);
    }

    private void initViews() {
        LinearLayout mainLayout = findViewById(R.id.main_layout);
        themeHelper.adjustView(mainLayout);
        backButton = findViewById(R.id.back_bt);
        titleView = findViewById(R.id.title_view);

        labelListView = findViewById(R.id.lable_list);
        selectAllLayout = findViewById(R.id.select_all_item);
        selectAllButton = findViewById(R.id.select_all_button);

        backButton.setOnClickListener(this);
        selectAllLayout.setOnClickListener(this);

        confirmView = findViewById(R.id.txt_skip_layout);
        confirmView.setOnClickListener(this);
        confirmView.setText(getString(R.string.upgrade_yes));
        confirmView.setVisibility(View.VISIBLE);

        titleView.setText(getString(R.string.select_log_lable));
        labelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the tapped item and moves selectedCount by one in step with its checked
                // flag.
                if (logItems.get(position).isChecked()) {
                    logItems.get(position).setChecked(false);
                    selectedCount--;
                } else {
                    logItems.get(position).setChecked(true);
                    selectedCount++;
                }
                updateSelectedFlag();
                refreshView();
            }

            private void updateSelectedFlag() {
                // With 3 items, checking the third makes 3 >= 3, so allSelected becomes true;
                // unchecking any item makes it false again.
                if (selectedCount >= logItems.size()) {
                    allSelected = true;
                } else {
                    allSelected = false;
                }
            }
        });
    }

    /**
     * Builds the adapter if message 2 has not yet done so, otherwise redraws the list; in both
     * cases the select-all icon is synced with allSelected.
     */
    private void refreshView() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new LogTagAdapter(this, logItems);
            labelListView.setAdapter(adapter);
        }
        if (allSelected) {
            selectAllButton.setBackgroundResource(R.drawable.icon_select);
        } else {
            selectAllButton.setBackgroundResource(R.drawable.icon_unselected);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.back_bt) {
            finish();
        } else if (id == R.id.select_all_item) {
            // Sets the count directly to 0 or to the list size, so it agrees with the flags that
            // setAllSelected has just written.
            if (allSelected) {
                allSelected = false;
                setAllSelected(false);
                selectedCount = 0;
            } else {
                allSelected = true;
                setAllSelected(true);
                selectedCount = logItems.size();
            }
        } else if (id == R.id.txt_skip_layout) {
            // Ignores a rapid repeat tap so that the export dialog is not opened twice.
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            LogUtils.logInfo("lableSelectNumber:" + selectedCount);
            LogUtils.reportSuccess("lableSelectNumber:" + selectedCount);
            if (selectedCount > 0) {
                showExportDialog();
            } else {
                ToastUtil.showToast(getString(R.string.select_null_hint));
            }
        }
    }

    private void showExportDialog() {
        // jump to export dialog
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new TipDialog(InverterLableActivity.this,
                getResources().getString(R.string.export_usb_drive_hint),
                true, true, getString(R.string.cancel),
                getString(R.string.upgrade_yes)) {
            @Override
            public void onPositiveClick() {
                // Passes the whole list, unchecked items included; each item keeps its checked
                // flag. The screen then finishes with result 200.
                SLExportLogActivity.setPendingItems(logItems);
                setResult(200);
                finish();
            }

            @Override
            public void onNegativeClick() {
                dismiss();
            }
        };
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Writes the same flag to every item, then redraws once.
     */
    private void setAllSelected(boolean selected) {
        for (int i = 0; i < logItems.size(); i++) {
            logItems.get(i).setChecked(selected);
        }
        refreshView();
    }

    /**
     * Run once by TaskScheduler after a 10 ms delay; a failed run schedules a fresh instance
     * instead of looping.
     */
    class LogListLoader extends ScheduledTask {
        String[] logNames;
        /**
         * Cleared by onDestroy; both the inner resend loop and the outer reschedule check it, so a
         * destroyed screen stops all further requests.
         */
        boolean retryEnabled = true;

        @Override
        public void run() {
            // The frame head must be set before the request so the download goes to the selected
            // device; it is reset to 0 after parsing or after a bad length.
            applyLogHead();
            logItems = new ArrayList<LogManageType>();
            LogUtils.logInfo("----------------get sl log list------------------");
            LogUtils.reportSuccess("----------------get sl log list------------------");
            int reSend = requestLogData(0);
            LogUtils.logInfo("get sl log list --- reSend:" + reSend);
            if (logData == null) {
                LogUtils.logMessage("get the log content fail,logArr is null");
                // Allows up to 3 extra loader runs, each making up to 3 inner attempts. After that
                // the progress is hidden and a toast is shown, without the retry dialog.
                if (retryCount < 3) {
                    retryCount++;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        LogUtils.logInfo("sleep reGet list :" + retryCount);
                    }

                    // loadTask still refers to this running loader here, so its own future is
                    // cancelled before the replacement is scheduled.
                    if (loadTask != null) {
                        loadTask.cancelFuture(true);
                    }

                    if (retryEnabled) {
                        logData = null;
                        loadTask = new LogListLoader();
                        TaskScheduler.scheduleOnce(loadTask, 10L);
                    }
                } else {
                    if (retryEnabled) {
                        ProgressUtil.hideProgress();
                        ToastUtil.showToast(getString(R.string.get_log_list_fail));
                    }
                }
                return;
            }

            int logLength = logData.length;
            String logArr = HexConvertUtil.bytesToSpacedHexUpper(logData);
            LogUtils.logMessage("get the log content logArr:" + logArr);
            // A bad length posts message 1 from checkLogLength, which opens the retry dialog; this
            // path only hides the progress.
            if (!checkLogLength(logLength)) {
                ProgressUtil.hideProgress();
                return;
            }
            // 46 bytes give 2 records, starting at offsets 0 and 23.
            int logCount = logLength / recordLength;
            LogUtils.logMessage("get the log content");
            logNames = new String[logCount];
            byte[] arr = new byte[recordLength];
            for (int i = 0; i < logCount; i++) {
                System.arraycopy(logData, recordLength * i, arr, 0, recordLength);
                // The first byte of a record selects its log type through
                // LogManagementActivity.getLogTypeItem.
                LogManageType type = LogManagementActivity.getLogTypeItem(InverterLableActivity.this, arr[0]);
                ByteStream strStream = new ByteStream();
                byte[] nameData = new byte[20];
                // Copies bytes 1 to 20 of the record; recordLength - 3 equals 20, exactly the size
                // of nameData, so a different recordLength must still fit that array.
                System.arraycopy(arr, 1, nameData, 0, recordLength - 3);
                strStream.appendArray(nameData);
                String logName = ByteStream.bytesToString(strStream.copyData());
                LogUtils.logMessage("get the log filename:" + logName);
                logNames[i] = logName;
                type.setLogName(logName);
                logItems.add(type);
            }

            // reset default head
            FrameHead.setHead((byte) 0);

            // The handler is null once the screen is destroyed, so no list is posted to a finished
            // activity.
            if (handler != null) {
                handler.sendEmptyMessage(2);
            }

            ProgressUtil.hideProgress();
        }

        /**
         * The length must be a non-zero multiple of 23: 45 is rejected because 45 % 23 = 22, while
         * 46 is accepted.
         */
        private boolean checkLogLength(int strLen) {
            if (strLen == 0 || (strLen % recordLength != 0)) {
                LogUtils.logMessage("get the log content fail,strLen" + strLen);
                // reset default head
                FrameHead.setHead((byte) 0);

                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
                return false;
            }
            return true;
        }

        /**
         * Makes up to 3 attempts while retries are enabled. If sending is not allowed, it waits
         * 500 ms without downloading. After a null download, it marks sending allowed again and
         * waits 200 ms. Setting reCount to 6 ends the loop and returns 6 as the success marker.
         */
        private int requestLogData(int reCount) {
            while (reCount < 3 && retryEnabled) {
                reCount++;
                if (MyApplication.canSend()) {
                    logData = FileTransfer.downloadFile(InverterLableActivity.this, "0xAD", null);
                    if (logData != null) {
                        // break this time sending
                        reCount = 6;
                        continue;
                    }
                    MyApplication.setCanSend(true);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        LogUtils.logInfo("write to can send data InterruptedException" + e.getMessage());
                    }
                } else {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        LogUtils.logInfo("write to can send data InterruptedException" + e.getMessage());
                    }
                }
            }
            return reCount;
        }

        /**
         * The first selected device whose number parses sets the head, cast to a byte, so "3"
         * gives 3 and "300" gives 44. Selected entries that are not numeric are logged and
         * skipped; if none parse, the head is left as it was.
         */
        private void applyLogHead() {
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i).isSelect()) {
                    String deviceNum = deviceList.get(i).getDeviceNum();
                    int head;
                    try {
                        head = Integer.parseInt(deviceNum);
                        FrameHead.setHead((byte) head);
                        return;
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("set head NumberFormatException:" + e.getMessage());
                    }
                }
            }
        }
    }
}
