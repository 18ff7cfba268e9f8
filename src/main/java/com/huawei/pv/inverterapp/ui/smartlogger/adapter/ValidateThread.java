/*
 * Checks a value the user entered against today's energy yield read from the device before that
 * value is written. run shows a progress indicator, reads the yield through getDayElectricity and
 * parses the EditText. If the input is not lower than the yield, it writes at once through
 * ParamSetDialog.writeAttribute. If it is lower, it shows a yes/no dialog: YesClickListener
 * performs the same write later and NoClickListener only closes the dialog. The thread prepares
 * its own Looper so it can show toasts and dialogs, then stays in Looper.loop to serve them.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.app.Dialog;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.MultiRegisterReader;
import com.huawei.pv.inverterapp.ui.dialog.BaseDialog;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

class ValidateThread extends Thread {
    final int address;
    final EditText editText;
    final int length;
    final String name;
    final ParamSetDialog paramSetDialog;

    final String valueText;
    final int precision;

    ValidateThread(ParamSetDialog paramSetDialog, EditText editText, String name, int address, int length,
            int precision, String valueText) {
        super();
        this.paramSetDialog = paramSetDialog;
        this.editText = editText;
        this.name = name;
        this.address = address;
        this.length = length;
        this.precision = precision;
        this.valueText = valueText;
    }

    /**
     * Returns 0.0 when the read fails or the value does not parse, so after a failed read any
     * non-negative input passes without confirmation. The read address depends on the device type
     * name: SUN8000V1 uses getEnergyV1Addr and passes 10 where other types pass 100.
     */
    private double getDayElectricity() {
        try {
            RegisterData registerData ;
            List<RegisterReadData> list = new ArrayList<>();
            String typeName = MyApplication.getDeviceTypeName();
            if (typeName.equals("SUN8000V1")) {
                list.add(new RegisterReadData(DeviceUtil.getEnergyV1Addr(),
                        "dayElectricity",
                        2, 2, 10, ""));
            } else {
                list.add(new RegisterReadData(DeviceUtil.getDayElectricityAddr(null),
                        "dayElectricity", 2, 2, 100,
                        ""));
            }
            MultiRegisterReader multiRegisterReader = new MultiRegisterReader();
            registerData = multiRegisterReader.readWithRetry(paramSetDialog.itemClickListener.settingAdapter.activity, list);
            if (registerData == null || !registerData.isSuccess()) {
                return 0.0D;
            }
            // Takes the value back out of the compound results under the same key that was given
            // to RegisterReadData.
            return Double.parseDouble(registerData.getCompoundReadsData().get("dayElectricity"));
        } catch (NumberFormatException e) {
            LogUtils.logInfo("" + e.toString());
            return 0.0D;
        }
    }

    @Override
    public void run() {
        // Looper.prepare must come first on this worker thread, because showing a dialog or toast
        // from a thread without a Looper fails.
        Looper.prepare();
        ProgressUtil.showProgress(
                paramSetDialog.itemClickListener.settingAdapter.activity.getResources().getString(
                        R.string.set_config_msg),
                false);
        try {
            double dayElectricity = getDayElectricity();
            double input = 0.0D;

            // The EditText text is parsed here, not valueText. An unparsable entry shows the range
            // message, hides the progress and ends run before Looper.loop is reached.
            try {
                input = Double.parseDouble(editText.getText().toString());
            } catch (NumberFormatException e) {
                ToastUtil
                        .showToast(paramSetDialog.itemClickListener.settingAdapter.activity.getResources().getString(R.string.range_msg));
                LogUtils.logInfo(
                        (new StringBuilder("input double number error:"))
                                .append(e.getMessage())
                                .toString());
                ProgressUtil.hideProgress();
                return;
            }
            // Ask for confirmation when the new value is below today's yield
            if (input < dayElectricity) {
                // The dialog is built from edittext2_dialog with its content text and tips content
                // hidden, leaving the title and one line that compares the input with the yield.
                // For example, a yield of 12.5 kWh with an input of 10 opens this dialog.
                ScreenAdapter screenAdapter = ScreenAdapter.getLandscape();
                Dialog dialog = new BaseDialog(paramSetDialog.itemClickListener.settingAdapter.activity, R.style.dialog);
                View dialogView = LayoutInflater.from(paramSetDialog.itemClickListener.settingAdapter.activity)
                        .inflate(R.layout.edittext2_dialog, null);
                LinearLayout linearLayout = dialogView.findViewById(R.id.mm_layout);
                TextView title = dialogView.findViewById(R.id.dialog_title);
                title.setText(paramSetDialog.itemClickListener.settingAdapter.activity.getString(R.string.upgrade_hint));
                TextView text = dialogView.findViewById(R.id.content_txt);
                text.setVisibility(View.GONE);
                TextView tips = dialogView.findViewById(R.id.tips_hint);
                tips.setText((new StringBuilder(
                        paramSetDialog.itemClickListener.settingAdapter.activity.getString(R.string.adjust_val)))
                                .append(input).append(" kWh").append(" < ")
                                .append(paramSetDialog.itemClickListener.settingAdapter.activity.getString(R.string.day_electricity))
                                .append("：").append(dayElectricity).append("kWh")
                                .toString());
                TextView tipsContent = dialogView.findViewById(R.id.tips_content);
                tipsContent.setVisibility(View.GONE);
                dialog.setContentView(dialogView);
                Button yesButton = dialogView.findViewById(R.id.yes_button);
                screenAdapter.adjustView(linearLayout);
                yesButton.setOnClickListener(new YesClickListener(this, dialog));
                Button noButton = dialogView.findViewById(R.id.no_button);
                noButton.setOnClickListener(new NoClickListener(this, dialog));
                // show returns at once; the write, if any, happens later in YesClickListener.
                dialog.show();
            } else {
                // Reached when the input is not below the yield, for example 15 against 12.5 kWh.
                // Equal values also land here.
                paramSetDialog.writeAttribute(editText, paramSetDialog.paramCode, name, address, length,
                        precision, valueText);
            }
        } catch (NumberFormatException e) {
            LogUtils.logInfo((new StringBuilder())
                    .append(e.toString()).toString());
        }
        // Progress is hidden on every path that gets here, including right after the dialog is
        // shown and before the user answers.
        ProgressUtil.hideProgress();
        // Looper.loop blocks, keeping this thread alive to process the dialog's events and toasts;
        // run does not return while the loop runs.
        Looper.loop();
    }
}
