/*
 * Turns the entered parameter value into text and passes it, with address, length and precision,
 * to the adapter's dataService. It reports the result to the adapter's handler as message 3,
 * carrying the item position and the RegisterData. Before sending, it replaces the returned data
 * with the formatted input for every address except 43000 and 43002. Some addresses or attribute
 * ids also trigger extra effects: a stored logger version, a 5-second delay, or a delayed message
 * 6 through refreshAfterWrite. It then stores the raw valueText through updateLevelValue and logs
 * the result, and the wait dialog is dismissed on every exit path.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.os.Message;
import android.widget.EditText;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

class WriteParamThread extends Thread {
    final String attrId;
    final EditText editText;
    final int length;
    final ParamSetDialog paramSetDialog;
    final int precision;
    final String paramName;
    final String valueText;

    final int address;

    WriteParamThread(ParamSetDialog paramSetDialog, String valueText, int precision,
            EditText editText,int address, int length, String attrId, String paramName) {
        super();
        this.paramSetDialog = paramSetDialog;
        this.valueText = valueText;
        this.precision = precision;
        this.editText = editText;
        this.address = address;
        this.length = length;
        this.attrId = attrId;
        this.paramName = paramName;
    }

    @Override
    public void run() {
        RegisterData registerData = null;
        double inputValue = 0.0D;
        String valueStr = "0.0";
        ProgressUtil.showWaitDialog(paramSetDialog.itemClickListener.settingAdapter.activity.getResources()
                        .getString(R.string.set_config_msg), false);
        // The decimal branch runs when precision exceeds 1 or attrValType is 15, and it reads the
        // EditText; otherwise valueText must be a whole number. For example, EditText "2.50" gives
        // "2.5", "0" or "-0" gives "0.0", valueText "007" gives "7", and valueText "1.5" fails
        // with the range toast.
        if (precision > 1 || paramSetDialog.itemClickListener.attrValType == 15) {
            try {
                inputValue = Double.parseDouble(editText.getText().toString());
                if (inputValue == 0.0D) {
                    valueStr = "0.0";
                } else {
                    valueStr = (new StringBuilder()).append(inputValue).toString();
                }
            } catch (NumberFormatException e) {
                ToastUtil.showToast(paramSetDialog.itemClickListener.settingAdapter.activity.getResources()
                        .getString(R.string.range_msg));
                LogUtils.logInfo((new StringBuilder("input double number error:"))
                                .append(e.getMessage())
                                .toString());
                ProgressUtil.dismissWaitDialog();
                return;
            }
        } else {
            try {
                int intValue = Integer.parseInt(valueText);
                valueStr = (new StringBuilder()).append(intValue).toString();
            } catch (NumberFormatException e) {
                ToastUtil.showToast(paramSetDialog.itemClickListener.settingAdapter.activity.getResources()
                        .getString(R.string.range_msg));
                LogUtils.logInfo((new StringBuilder("input int number error:"))
                                .append(e.getMessage())
                                .toString());
                ProgressUtil.dismissWaitDialog();
                return;
            }
        }

        // A null result skips the handler message, the stored value and the log; only the wait
        // dialog is dismissed, and no toast is shown.
        registerData = paramSetDialog.itemClickListener.settingAdapter.dataService.fetchRegisterValue(address, length,valueStr, precision);

        if (registerData != null) {
            if (paramSetDialog.itemClickListener.settingAdapter.handler != null) {
                Message message = paramSetDialog.itemClickListener.settingAdapter.handler.obtainMessage();
                message.what = 3;
                message.arg1 = paramSetDialog.itemClickListener.position;
                // For 42728 and 40243 the value is rounded first: "1.2345678" with precision 10
                // becomes 12.345678, then 12.346, then 1.2346 before formatDouble.
                if (42728 != address && 40243 != address) {
                    // For 43000 and 43002 the data returned by fetchRegisterValue is sent
                    // unchanged.
                    if (43000 != address && 43002 != address) {
                        registerData.setData(NumberFormatUtil.formatIfNumeric(
                                valueStr,
                                precision));
                    }
                    // Address 41121 also stores valueStr as the logger version, whether or not the
                    // write succeeded.
                    if (address == 41121) {
                        MyApplication.setLoggerVersion(valueStr);
                    }
                } else {
                    // Round to three decimals in register units before formatting
                    double posVal = AttrRangeService.roundTo(
                            Double.parseDouble(valueStr)
                                    * precision, 3);
                    registerData.setData(NumberFormatUtil.formatDouble(
                            (posVal /(double) precision) ,
                            precision));
                }
                // For attribute ids 60102 and 60103 the message is held back 5 seconds, and the
                // wait dialog stays up during that time.
                if (String.valueOf(60102).equals(attrId) || String.valueOf(60103).equals(attrId)) {
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException ie) {
                        LogUtils.logInfo(ie.toString());
                    }
                }
                message.obj = registerData;
                paramSetDialog.itemClickListener.settingAdapter.handler.sendMessage(message);

                // Only called when a handler exists, and only after message 3 has been sent.
                refreshAfterWrite(address);
            }

            // Runs even without a handler, and stores the raw valueText rather than the normalised
            // valueStr.
            saveRegisterResult(attrId, valueText, registerData);

            // Logged through reportSuccess whatever the outcome; the Result part shows isSuccess.
            LogUtils.reportSuccess(
                    (new StringBuilder("Configuration Parameters: "))
                            .append(paramName).append("->")
                            .append(valueStr).append("  Result->")
                            .append(registerData.isSuccess())
                            .toString());
        }
        ProgressUtil.dismissWaitDialog();
    }

    /**
     * Queues message 6 after 300 ms for addresses 44000, 42027 and 42025 or for attribute id
     * 14095. It queues message 6 with arg1 100 for address 41193. The two checks are independent,
     * so both messages are queued when 41193 is written under attribute id 14095.
     */
    private void refreshAfterWrite(int address) {

        if ((44000 == address || 42027 == address
                || 42025 == address || "14095".equals(attrId))
                && paramSetDialog.itemClickListener.settingAdapter.handler != null) {
            Message message = paramSetDialog.itemClickListener.settingAdapter.handler.obtainMessage();
            message.what = 6;
            paramSetDialog.itemClickListener.settingAdapter.handler.sendMessageDelayed(message, 300L);
        }
        if (41193 == address
                && paramSetDialog.itemClickListener.settingAdapter.handler != null) {
            Message message = paramSetDialog.itemClickListener.settingAdapter.handler.obtainMessage();
            message.what = 6;
            message.arg1 = 100;
            paramSetDialog.itemClickListener.settingAdapter.handler.sendMessageDelayed(message, 300L);

        }
    }

    private void saveRegisterResult(String attrId, String value, RegisterData registerData) {
        paramSetDialog.itemClickListener.settingAdapter.updateLevelValue(attrId,value);

    }
}
