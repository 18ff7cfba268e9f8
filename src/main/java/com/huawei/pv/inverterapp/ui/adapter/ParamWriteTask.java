/*
 * Normalizes the entered value, runs the adapter's dataService call for the register, and reports
 * the outcome back to the adapter and its handler. run shows a wait dialog, parses the input
 * according to scale, and calls fetchRegisterValue with the captured register, length, attrValue
 * and scale. When a result comes back, run rewrites its data for display, notifies the adapter and
 * posts a delayed Message carrying the list position. Two attribute ids get a five-second pause
 * and an extra message from sendDelayedRefresh. The wait dialog is dismissed on both parse-failure
 * returns and at the end.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.os.Bundle;
import android.os.Message;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.MultiRegisterReader;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * thread of set configuration parameters
 *
 */
class ParamWriteTask implements Runnable {
    final String inputValue;

    final int scale;

    final int registerAddress;

    final int addrLength;

    final int attrId;

    final String attrValue;

    /**
     * paramLabel holds the constructor's paramName and is used only in the success log line.
     */
    final String paramLabel;

    final ValueInputDialog valueInputDialog;


    ParamWriteTask(ValueInputDialog valueInputDialog, String inputValue, int scale, int registerAddress, int addrLength, String attrValue,
            int attrId, String paramName) {
        this.valueInputDialog = valueInputDialog;
        this.inputValue = inputValue;
        this.scale = scale;
        this.registerAddress = registerAddress;
        this.addrLength = addrLength;
        this.attrValue = attrValue;
        this.attrId = attrId;
        this.paramLabel = paramName;
    }


    @Override
    public void run() {
        ProgressUtil.showWaitDialog(
                this.valueInputDialog.editClickListener.adapter.context.getResources().getString(R.string.set_config_msg), false);
        String value = this.inputValue;
        // With scale above 1 the input is reparsed as a double, so 12 becomes 12.0 and 1e2 becomes
        // 100.0. Both 0 and -0 compare equal to 0 and are written as 0.0. Otherwise the input must
        // be a plain integer, so 007 becomes 7 and 1.5 fails.
        if (this.scale > 1) {
            try {
                Double d = Double.parseDouble(value);
                if (d == 0) {
                    value = "0.0";
                } else {
                    value = d + "";
                }
            } catch (NumberFormatException e) {
                ToastUtil.showToast(this.valueInputDialog.editClickListener.adapter.context.getResources().getString(R.string.range_msg));
                LogUtils.logInfo("input number error:" + e.getMessage());
                // Each parse failure closes the wait dialog and returns before any register
                // access.
                ProgressUtil.dismissWaitDialog();
                return;
            }
        } else {
            try {
                value = "" + Integer.parseInt(value);
            } catch (NumberFormatException e) {
                ToastUtil.showToast(this.valueInputDialog.editClickListener.adapter.context.getResources().getString(R.string.range_msg));
                LogUtils.logInfo("input number error:" + e.getMessage());
                ProgressUtil.dismissWaitDialog();
                return;
            }
        }
        // The service gets attrValue, not the normalized value, which feeds only the displayed
        // data and the log. A null result skips all reporting but still reaches sendDelayedRefresh
        // and the dismiss.
        RegisterData r = this.valueInputDialog.editClickListener.adapter.dataService.fetchRegisterValue(this.registerAddress, this.addrLength, this.attrValue, this.scale);
        if (r != null) {
            Message msgRegister = new Message();
            msgRegister.arg1 = this.valueInputDialog.editClickListener.position;
            // For these two register addresses the message also carries the address and today's
            // energy. The displayed data goes through the same scale, roundTo and format steps as
            // in ElectricityCheckTask. parseDouble cannot fail here because value was already
            // parsed above.
            if (this.registerAddress == 0xA6E8 || 0x9D33 == this.registerAddress) {
                Bundle bundle = new Bundle();
                bundle.putInt("registerAddress", this.registerAddress);
                bundle.putDouble("day_total_pow", getDayElectricity());
                msgRegister.setData(bundle);
                r.setData(NumberFormatUtil.formatDouble(
                        AttrRangeService.roundTo(Double.parseDouble(value) * this.scale, 3) / this.scale,
                        this.scale));
            } else {
                r.setData(NumberFormatUtil.formatIfNumeric(value, this.scale));
            }

            // The adapter is updated right away, before the handler message that follows.
            this.valueInputDialog.editClickListener.adapter.notifyReadResult(this.attrId, this.attrValue, r);
            LogUtils.reportSuccess("Configuration Parameters: " + this.paramLabel + "->" + value + "  Result->" + r.isSuccess());
            msgRegister.obj = r;
            // The sleep blocks the thread running this task for five seconds before the handler
            // message is chosen and sent.
            if (60102 == this.attrId || 60103 == this.attrId) {
                // give the device time before the attribute is refreshed
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    LogUtils.logInfo(e.toString());
                }
            }
            // Special attributes get what 100 and an immediate toast showing success or the error
            // message. All other attributes get what 3.
            if (this.valueInputDialog.editClickListener.adapter.isSpecialAttr(this.attrId)) {
                msgRegister.what = 100;
                if (r.isSuccess()) {
                    ToastUtil.showToast(this.valueInputDialog.editClickListener.adapter.context.getResources().getString(R.string.set_success));
                } else {
                    ToastUtil.showToast(r.getErrMsg());
                }
            } else {
                msgRegister.what = 3;
            }
            // Without a handler the message is dropped. With one, it arrives after 300 ms.
            if (this.valueInputDialog.editClickListener.adapter.handler != null) {
                this.valueInputDialog.editClickListener.adapter.handler.sendMessageDelayed(msgRegister, 300);
            }
        }
        sendDelayedRefresh(this.attrId);
        ProgressUtil.dismissWaitDialog();
    }


    /**
     * This runs even when the service returned null. For ids 60102 and 60103, with a handler
     * present, it queues a what 100 message 300 ms later, alongside any message run already sent.
     */
    private void sendDelayedRefresh(int attrId) {
        if ((60102 == attrId || 60103 == attrId)
                && this.valueInputDialog.editClickListener.adapter.handler != null) {
            Message msgRegister = this.valueInputDialog.editClickListener.adapter.handler.obtainMessage();
            msgRegister.what = 100;
            this.valueInputDialog.editClickListener.adapter.handler.sendMessageDelayed(msgRegister, 300);
        }
    }


    /**
     * This is the same read as ElectricityCheckTask.getDayElectricity. It returns 0 when the
     * result is null, unsuccessful or not a number.
     */
    private double getDayElectricity() {
        try {
            List<RegisterReadData> mulregisterlist = new ArrayList<RegisterReadData>();
            if (MyApplication.getDeviceTypeName().equals("SUN8000V1")) {
                mulregisterlist.add(new RegisterReadData(DeviceUtil.getEnergyV1Addr(), "dayElectricity", 2, 2, 10, ""));
            } else {
                mulregisterlist.add(new RegisterReadData(DeviceUtil.getDayElectricityAddr(null), "dayElectricity", 2, 2, 100, ""));
            }
            MultiRegisterReader multiReader = new MultiRegisterReader();
            RegisterData r = multiReader.readWithRetry(this.valueInputDialog.editClickListener.adapter.activity, mulregisterlist);
            if (r != null && r.isSuccess()) {
                Map<String, String> dataMap = r.getCompoundReadsData();
                return Double.parseDouble(dataMap.get("dayElectricity"));
            }
        } catch (NumberFormatException e) {
            LogUtils.logInfo("" + e.toString());
        }
        return 0;
    }
}
