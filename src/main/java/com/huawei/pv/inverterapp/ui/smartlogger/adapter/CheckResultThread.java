/*
 * Passes a value to the adapter's dataService off the UI thread, then waits until the item click
 * listener's isSyncEnabled returns true. It then reads registers 44099 and 44122 and sends both
 * results to the adapter's handler as message 11. The steps run strictly in order, with pauses of
 * 0.5 s, 1 s (repeated), 3 s and 3 s between them. Every collaborator is reached through the
 * ParamSetDialog chain to its settingAdapter, so that adapter's dataService and activity must be
 * non-null before start.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.os.Message;

import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

class CheckResultThread extends Thread {
    final int address;
    final int length;
    final ParamSetDialog paramSetDialog;

    final int precision;

    final String value;

    CheckResultThread(ParamSetDialog paramSetDialog, int address, int length,
            String value, int precision) {
        super();
        this.paramSetDialog = paramSetDialog;
        this.address = address;
        this.length = length;
        this.value = value;
        this.precision = precision;
    }

    @Override
    public void run() {
        super.run();
        RegisterData registerData = paramSetDialog.itemClickListener.settingAdapter.dataService
                .fetchRegisterValue(address, length, value, precision);

        // A null result from fetchRegisterValue ends the thread at once, with no polling, no
        // register reads and no message.
        if (registerData == null) {
            return;
        }
        boolean useDSTTime = paramSetDialog.itemClickListener.isSyncEnabled();
        try {
            // An interrupted sleep is only logged and the thread carries on to the next step, so
            // interrupting it cannot cancel the sequence.
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            LogUtils.logInfo("sleep failed:" + e.toString());
        }
        // Poll until the check has finished
        while (!useDSTTime) {
            // Rechecks once a second; the thread stays in this loop until isSyncEnabled returns
            // true.
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep failed:" + e.toString());
            }
            useDSTTime = paramSetDialog.itemClickListener.isSyncEnabled();
        }
        LogUtils.logInfo("checkResult =" + useDSTTime);
        if (!useDSTTime) {
            return;
        }
        LogUtils.logInfo("getCheckResult() is true");
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
            LogUtils.logInfo("sleep failed:" + e.toString());
        }

        registerData =  MyApplication.getInstance().getConnectionManager()
                .readRegisterByAddress(paramSetDialog.itemClickListener.settingAdapter.activity, 44099, 1,
                        1, 1);

        if (registerData == null || !registerData.isSuccess()) {
            return;
        }
        LogUtils.logInfo("44099 registerData1.getData()" +
                registerData.getData());
        String disable_enable = registerData.getData();
        int enableTime = -1;
        // If the 44099 data is not an integer, parseInt throws before the 3-second sleep.
        // enableTime then stays -1 and the next read follows at once. For data "1" the message
        // carries arg2 = 1.
        try {
            enableTime = Integer.parseInt(disable_enable);
            Thread.sleep(3000L);
        } catch (Exception e) {
            LogUtils.logInfo("e.printStackTrace() " + e.toString());
        }

        registerData = MyApplication.getInstance().getConnectionManager()
                .readRegisterByAddress(paramSetDialog.itemClickListener.settingAdapter.activity, 44122, 1,
                1, 1);
        String time = "";
        // A failed 44122 read does not stop the thread; the message is still sent, with an empty
        // time string.
        if (registerData != null && registerData.isSuccess()) {
            time = registerData.getData();
            LogUtils.logInfo("44122 registerData2.getData()" +
                    registerData.getData());
        }
        // Without a handler the results that were read are dropped without notice.
        if (paramSetDialog.itemClickListener.settingAdapter.handler == null) {
            return;
        }
        Message message = paramSetDialog.itemClickListener.settingAdapter.handler.obtainMessage();
        // The receiver gets enableTime in arg2 and the 44122 text in obj; arg1 is left unset.
        message.what = 11;
        message.arg2 = enableTime;
        message.obj = time;
        paramSetDialog.itemClickListener.settingAdapter.handler.sendMessage(message);
    }
}
