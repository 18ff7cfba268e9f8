/*
 * Shows the state of an input (MPPT) check read from device registers, and starts or stops that
 * check with a register write. Each periodic fetchData calls readCheckData, which fills shared
 * string fields: status code, completion time, four voltages, a 16-character bit string and
 * progress. It then posts a message, and the handler's refreshView turns those fields into text,
 * colours and button labels. Pressing the button starts the check at once or, while the status is
 * "4", asks for confirmation and stops it. startCheckThread first waits on the checking flag and
 * then takes fetchLock, so its write and the reread after it never overlap a fetch.
 */
package com.huawei.pv.inverterapp.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.MultiRegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the MPPT input check result and starts or stops the check.
 */
public class InputCheckActivity extends BaseAutoRefreshenActivity implements View.OnClickListener {
    private TextView statusText;

    private TextView mppt1Text;

    private TextView mppt2Text;

    private TextView mppt3Text;

    private TextView mppt4Text;

    private Button startButton;

    private TextView resultText;

    private ProgressBar progressBar;

    private TextView progressText;

    private LinearLayout progressLayout;

    /**
     * Raw register text for the completion time. refreshView parses it as a long, so "NA" or any
     * non-numeric value is shown as " NA".
     */
    private String completeTime = "NA";

    /**
     * Status code as text. "4" is the state this class treats as running: it shows progress,
     * labels the button stop, and makes a click open the stop dialog.
     */
    private String detectResult = "NA";

    /**
     * Read only while detectResult is "4". refreshView parses it as an int and caps it at 100.
     */
    private String progress = "0";

    /**
     * The voltages start as "NA", which refreshView shows without the "V" suffix.
     */
    private String mppt1Voltage = "NA";

    private String mppt2Voltage = "NA";

    private String mppt3Voltage = "NA";

    private String mppt4Voltage = "NA";

    /**
     * 16-character binary string set by readCheckData. refreshView reads its characters at indexes
     * 4 to 7 to choose red voltage text.
     */
    private String datasBits;

    /**
     * Volatile so the thread in startCheckThread sees when fetchData sets and clears it.
     */
    private volatile boolean checking = false;

    /**
     * Held around the read in fetchData and around the write in startCheckThread, so the two never
     * run at the same time.
     */
    private final Object fetchLock = new Object();

    /**
     * Filled lazily from DeviceCapabilityService.getDatasBits. Its length and its character at
     * index 11 choose between single and batch reads.
     */
    private String deviceCode;

    private RegisterReader2 registerReader;

    private TipDialog stopDialog;

    private RegisterWriter registerWriter;

    public String getDeviceCode() {
        return this.deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_check);
        initViews();
        initData();
    }

    private void initData() {
        registerReader = new RegisterReader2();
        // Reader is created here before any fetch, and readCheckData recreates it if it is still
        // null.
        loadDataOptional(true, false);
    }

    private void readCheckData() {
        if (registerReader == null) {
            registerReader = new RegisterReader2();
        }
        // Loading is marked active before the reads, so fetchData posts message 3 unless
        // startCheckThread has turned loading off during this read.
        InverterConfig.setLoading(true, 10000);

        if (InverterConfig.isBlank(this.getDeviceCode())) {
            this.setDeviceCode(DeviceCapabilityService.getDatasBits(this));
        }
        // Separate reads are used only when connected and the device code is blank or is 16
        // characters with '0' at index 11. Anything else uses the batch read. Example:
        // "0000000000000000" while connected takes readDetectStatus, and a 15-character code takes
        // the batch path.
        if (MyApplication.isConnectFlag() && (InverterConfig.isBlank(this.getDeviceCode())
            || (this.getDeviceCode().length() == 16
            && "0".equals(this.getDeviceCode().subSequence(11, 12))))) {
            readDetectStatus();
        }
        else {
            readDetectStatusBatch();
        }

        // The single register's bytes become spaced upper-case hex, and each hex token is
        // converted to binary and joined into one string.
        RegisterData registerData = registerReader.readRegisterWithMode(this, 0xc354, 1, 1, 1, 99);
        if (registerData.isSuccess()) {
            String hexString = HexConvertUtil.bytesToSpacedHexUpper(registerData.getByteData());
            String[] hexValue = hexString.split(" ");
            StringBuffer binString = new StringBuffer();
            for (int i = 0; i < hexValue.length; i++) {
                String stringValue = HexConvertUtil.hexStringToBinary(hexValue[i]);
                binString.append(stringValue);
            }
            String finalStringValue = binString.toString();
            if (InverterConfig.isBlank(finalStringValue)) {
                finalStringValue = "0000000000000000";

            }
            else {
                // Any result that is not exactly 16 characters becomes all zeros, as does a failed
                // read, so refreshView's index 4 to 7 lookups stay in range and no voltage turns
                // red.
                if (finalStringValue.length() != (16)) {
                    finalStringValue = "0000000000000000";
                }
            }
            datasBits = finalStringValue;
            LogUtils.logInfo("datasBits:" + datasBits);
        }
        else {
            datasBits = "0000000000000000";
        }

        // Progress is reread only while running. A failed read keeps the previous value.
        if ("4".equals(detectResult)) {
            RegisterData registerDataProgress = registerReader.readRegisterByAddress(this, 0x814b, 1, 1, 1);
            if (registerDataProgress.isSuccess()) {
                progress = registerDataProgress.getData();
            }
        }
    }

    /**
     * 批量获取
     */
    private void readDetectStatusBatch() {
        // All six values go out in one request through readWithRetry. The names given here are the
        // keys read back from getCompoundReadsData below, so a name must match in both places,
        // including the "compeleTime" spelling. The four voltage registers are the four addresses
        // just below 0x8148.
        List<RegisterReadData> priItemList = new ArrayList<RegisterReadData>();

        RegisterReadData priItem0 = new RegisterReadData(0x8148, "detectResult", 1, 1, 1, "");
        priItemList.add(priItem0);
        RegisterReadData priItem1 = new RegisterReadData(0x814c, "compeleTime", 2, 2, 1, "");
        priItemList.add(priItem1);
        RegisterReadData priItem2 = new RegisterReadData(0x8148 - 4, "mppt1", 1, 3, 10, "");
        priItemList.add(priItem2);
        RegisterReadData priItem3 = new RegisterReadData(0x8148 - 3, "mppt2", 1, 3, 10, "");
        priItemList.add(priItem3);
        RegisterReadData priItem4 = new RegisterReadData(0x8148 - 2, "mppt3", 1, 3, 10, "");
        priItemList.add(priItem4);
        RegisterReadData priItem5 = new RegisterReadData(0x8148 - 1, "mppt4", 1, 3, 10, "");
        priItemList.add(priItem5);

        MultiRegisterReader reader = new MultiRegisterReader();
        RegisterData registerData = reader.readWithRetry(this, priItemList);

        // A null or failed result leaves all six fields at their previous values.
        if (registerData != null && registerData.isSuccess()) {
            Map<String, String> dataMap = registerData.getCompoundReadsData();

            detectResult = dataMap.get("detectResult");
            completeTime = dataMap.get("compeleTime");
            mppt1Voltage = dataMap.get("mppt1");
            mppt2Voltage = dataMap.get("mppt2");
            mppt3Voltage = dataMap.get("mppt3");
            mppt4Voltage = dataMap.get("mppt4");
        }
    }

    /**
     * Reads the same six values as the batch method, one request each. Each field changes only
     * when its own read succeeds, so one failing read keeps that value stale while the others
     * update.
     */
    private void readDetectStatus() {
        RegisterData registerData = registerReader.readRegisterByAddress(this, 0x8148, 1, 1, 1);
        if (registerData.isSuccess()) {
            detectResult = registerData.getData();
        }
        RegisterData registerDataCompleTime = registerReader.readRegisterByAddress(this, 0x814c, 2, 2, 1);
        if (registerDataCompleTime.isSuccess()) {
            completeTime = registerDataCompleTime.getData();
        }
        RegisterData registerDataMppt1 = registerReader.readRegisterByAddress(this, 0x8148 - 4, 1, 3, 10);
        if (registerDataMppt1.isSuccess()) {
            mppt1Voltage = registerDataMppt1.getData();
        }
        RegisterData registerDataMppt2 = registerReader.readRegisterByAddress(this, 0x8148 - 3, 1, 3, 10);
        if (registerDataMppt2.isSuccess()) {
            mppt2Voltage = registerDataMppt2.getData();
        }
        RegisterData registerDataMppt3 = registerReader.readRegisterByAddress(this, 0x8148 - 2, 1, 3, 10);
        if (registerDataMppt3.isSuccess()) {
            mppt3Voltage = registerDataMppt3.getData();
        }
        RegisterData registerDataMppt4 = registerReader.readRegisterByAddress(this, 0x8148 - 1, 1, 3, 10);
        if (registerDataMppt4.isSuccess()) {
            mppt4Voltage = registerDataMppt4.getData();
        }
    }

    /**
     * Runs on the handler's thread and only reads fields that readCheckData has already set.
     */
    private void refreshView() {
        if ("NA".equals(mppt1Voltage)) {
            mppt1Text.setText(" " + mppt1Voltage);
        }
        else {
            mppt1Text.setText(" " + mppt1Voltage + "V");
        }
        if ("NA".equals(mppt2Voltage)) {
            mppt2Text.setText(" " + mppt2Voltage);
        }
        else {
            mppt2Text.setText(" " + mppt2Voltage + "V");
        }
        if ("NA".equals(mppt3Voltage)) {
            mppt3Text.setText(" " + mppt3Voltage);
        }
        else {
            mppt3Text.setText(" " + mppt3Voltage + "V");
        }
        if ("NA".equals(mppt4Voltage)) {
            mppt4Text.setText(" " + mppt4Voltage);
        }
        else {
            mppt4Text.setText(" " + mppt4Voltage + "V");
        }

        // All four are reset to black first, so a voltage whose bit has cleared since the last
        // refresh loses its red colour.
        mppt1Text.setTextColor(getResources().getColor(R.color.color_black));
        mppt2Text.setTextColor(getResources().getColor(R.color.color_black));
        mppt3Text.setTextColor(getResources().getColor(R.color.color_black));
        mppt4Text.setTextColor(getResources().getColor(R.color.color_black));
        // a set bit in datasBits marks the matching MPPT value in red
        if ("1".equals(datasBits.subSequence(7, 8))) {
            // Example: with datasBits "0000101000000000", index 4 and index 6 are '1', so MPPT4
            // and MPPT2 turn red.
            mppt1Text.setTextColor(getResources().getColor(R.color.color_red));
        }
        if ("1".equals(datasBits.subSequence(6, 7))) {
            mppt2Text.setTextColor(getResources().getColor(R.color.color_red));
        }
        if ("1".equals(datasBits.subSequence(5, 6))) {
            mppt3Text.setTextColor(getResources().getColor(R.color.color_red));
        }
        if ("1".equals(datasBits.subSequence(4, 5))) {
            mppt4Text.setTextColor(getResources().getColor(R.color.color_red));
        }

        statusText.setText(getDetectStatusText());
        // The completion time is formatted through AttrRangeService.formatDateTime. A value that
        // is not a whole number falls into the catch and shows " NA".
        try {
            long completeTimeInt = Long.parseLong(completeTime);
            resultText.setText(" " + AttrRangeService.formatDateTime(completeTimeInt));
        }
        catch (NumberFormatException e) {
            resultText.setText(" NA");
        }

        if ("4".equals(detectResult)) {
            progressLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            int progressInt = 0;
            try {
                progressInt = Integer.parseInt(progress);
                // Example: "120" is shown as 100%. Text that does not parse leaves progressInt at
                // 0 and shows 0%.
                if (progressInt > 100) {
                    progressInt = 100;
                }
            }
            catch (NumberFormatException e) {
                LogUtils.logInfo("get progress NumberFormatException :" + e.getMessage());
            }
            progressText.setText(progressInt + "%");
            progressText.setVisibility(View.VISIBLE);
            startButton.setText(getString(R.string.stop));
        }
        else {
            // For any status other than "4", including "NA", the progress views are hidden and the
            // button offers to start.
            progressLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            startButton.setText(getString(R.string.starting));
        }
    }

    /**
     * Text that does not parse and any number outside 0 to 4 both give "NA". For example, "7"
     * reaches the default branch and keeps "NA".
     */
    private String getDetectStatusText() {
        int detectInt = 0;
        try {
            detectInt = Integer.parseInt(detectResult);
        }
        catch (NumberFormatException e) {
            return "NA";
        }
        String detectText = "NA";
        switch (detectInt) {
            case 0:
                detectText = getString(R.string.detection_unfinished);
                break;
            case 1:
                detectText = getString(R.string.detect4);
                break;
            case 2:
                detectText = getString(R.string.detect2);
                break;
            case 3:
                detectText = getString(R.string.detect3);
                break;
            case 4:
                detectText = getString(R.string.detect1);
                break;
            default:
                break;
        }
        return detectText;
    }

    /**
     * The reads run off the UI thread, and every view update goes through this handler. Messages 1
     * and 2 follow a successful stop or start write. Message 3, posted after a periodic fetch,
     * and message 4, posted instead of it while loading is paused, call scheduleRefresh again, so
     * they keep the refresh loop going.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // refreshView then sets the button label again from detectResult, so that label is
                // the one left on screen.
                case 1: {
                    startButton.setText(getString(R.string.starting));
                    refreshView();
                    break;
                }

                case 2: {
                    startButton.setText(getString(R.string.stop));
                    refreshView();
                    break;
                }

                case 3: {
                    // 显示界面
                    refreshView();
                    scheduleRefresh();
                    break;
                }

                case 4: {
                    scheduleRefresh();
                    break;
                }
            }
        }
    };

    private void initViews() {
        LinearLayout mainLayout = this.findViewById(R.id.main_layout);
        // themeHelper comes from the base activity and styles the root layout.
        themeHelper.adjustView(mainLayout);
        TextView title = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        title.setText(getResources().getString(R.string.input_check));
        ImageView backBt = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        startButton = (Button) findViewById(R.id.start_check);
        statusText = (TextView) findViewById(R.id.check_status);
        progressLayout = (LinearLayout) findViewById(R.id.progress_ly);
        mppt1Text = (TextView) findViewById(R.id.mppt1);
        mppt2Text = (TextView) findViewById(R.id.mppt2);
        mppt3Text = (TextView) findViewById(R.id.mppt3);
        mppt4Text = (TextView) findViewById(R.id.mppt4);
        resultText = (TextView) findViewById(R.id.result);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressText = (TextView) findViewById(R.id.progressTv);

        // 设置监听器
        startButton.setOnClickListener(this);
        // The back button and the start button both go to onClick, which tells them apart by view
        // id.
        backBt.setOnClickListener(this);
    }

    @Override
    protected void fetchData() {
        super.fetchData();
        // checking stays true for the whole read so startCheckThread can wait for it before
        // writing. Message 3 is posted only when InverterConfig.isLoading() allows it.
        checking = true;
        synchronized (fetchLock) {
            readCheckData();

            // handler is null after onDestroy, so a fetch that finishes late posts nothing.
            if (handler != null) {
                handler.sendEmptyMessage(InverterConfig.isLoading() ? 3 : 4); // 刷新界面
            }
        }
        // Cleared only after the lock is released, so the waiting thread then competes for
        // fetchLock before writing.
        checking = false;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.back_bt: {
                finish();
                break;
            }

            case R.id.start_check: {
                // 关闭
                if ("4".equals(detectResult)) {
                    if (stopDialog != null && stopDialog.isShowing()) {
                        stopDialog.dismiss();
                    }
                    stopDialog = new TipDialog(this, getString(R.string.stop_check_hint), true, true) {
                        @Override
                        public void onPositiveClick() {
                            stopDialog.dismiss();
                            startCheckThread("0");
                        }
                    };
                    // With both settings off, the back key and a touch outside do not close the
                    // dialog, so only its buttons can.
                    stopDialog.setCanceledOnTouchOutside(false);
                    stopDialog.setCancelable(false);
                    stopDialog.show();
                }
                else {
                    // 开启
                    startCheckThread("1");
                }
            }
        }
    }

    /**
     * Waits for a running refresh to end, then writes the start ("1") or stop ("0") command.
     *
     * @param startOrFinish "1" to start the check, "0" to stop it
     */
    private void startCheckThread(final String startOrFinish) {
        // The progress indicator stays up until the worker thread has finished the write.
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
        Thread checkThread = new Thread() {
            @Override
            public void run() {
                int count = 0;
                // Polls every 50 ms for up to 200 rounds, about 10 seconds. Loading is switched
                // off on each round, so the fetch still running posts message 4 and skips its view
                // refresh.
                while (checking && count < 200) {
                    InverterConfig.setLoading(false, 10002); // 暂停主动读写
                    count++;
                    try {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e) {
                        LogUtils.logInfo("sleep wait inputcheck run end:" + e.getMessage());
                    }
                    // After 200 rounds the flag is forced off and MyApplication.setCanSend(true)
                    // is called, so the write goes ahead even if the fetch has not ended.
                    if (count >= 200) {
                        LogUtils.logInfo("wait EnergyChartActivity run end over 10s,");
                        checking = false;
                        MyApplication.setCanSend(true);
                    }
                }
                // Loading is turned back on before the write, so later fetches post message 3
                // again.
                InverterConfig.setLoading(true, 10003);
                // The lock also covers a fetch that started after the wait ended, so the write and
                // its reread never interleave with that fetch.
                synchronized (fetchLock) {
                    sendCheckCommand(startOrFinish);
                }
                // Hidden whether or not the write succeeded.
                ProgressUtil.hideProgress();
            }
        };
        checkThread.start();
    }

    private void sendCheckCommand(String startOrFinish) {
        int msgWhat = 0;
        if (registerWriter == null) {
            registerWriter = new RegisterWriter();
        }
        // Writes startOrFinish as a single value to address 0xa71e. Only the success flag of the
        // result is used.
        boolean ifSetSuccess = registerWriter.writeValue(this, 0xa71e, 1, startOrFinish, 1, false, 1).isSuccess();
        if (ifSetSuccess) {
            // On success all values are read again on this worker thread, still under fetchLock,
            // so the posted message refreshes the view from the new status.
            readCheckData();
            ToastUtil.showToast(getString(R.string.set_success));
            msgWhat = 1;
            // "1" gives message 2 (start) and "0" keeps message 1 (stop).
            if ("1".endsWith(startOrFinish)) {
                msgWhat = 2;
            }
            if (handler != null) {
                handler.sendEmptyMessage(msgWhat);
            }
        }
        else {
            // On failure no message is posted, so the screen keeps its previous state until the
            // next periodic refresh.
            if ("1".endsWith(startOrFinish)) {
                ToastUtil.showToast(getString(R.string.start_fail_hint));
            }
            else {
                ToastUtil.showToast(getString(R.string.set_fail));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages of all four kinds are removed and the handler is cleared, so no queued
        // refresh reaches the destroyed views, and fetchData and sendCheckCommand skip posting.
        if (handler != null) {
            handler.removeMessages(3);
            handler.removeMessages(4);
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler = null;
        }

    }
}
