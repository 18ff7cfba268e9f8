/*
 * Checks a value the user entered against the energy the inverter has generated today before
 * sending it as a set command. run reads today's energy through getDayElectricity and rescales the
 * input the same way ParamWriteTask does for its two special registers. When the adjusted value is
 * not below today's figure, run posts the command at once. Otherwise it builds a warning dialog:
 * its YesClickListener posts the same command from the fields captured here, and its
 * NoClickListener only closes it. Every UI and send call goes through valueInputDialog and its
 * editClickListener's adapter.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.MultiRegisterReader;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.dialog.BaseDialog;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * checks the adjusted value against today's electricity before setting it
 * 
 */
class ElectricityCheckTask implements Runnable {
    /**
     * These fields stay package-visible so YesClickListener can read them when the user confirms.
     * attrValue and inputValue are both handed to postSetCommand, in that order.
     */
    final int attrId;

    final String inputValue;

    final int scale;

    final String attrName;

    final String attrValue;

    final int registerAddress;

    final int addrLength;

    final ValueInputDialog valueInputDialog;


    ElectricityCheckTask(ValueInputDialog valueInputDialog, String inputValue, int scale, String attrName, int attrId, int registerAddress,
            int addrLength, String attrValue) {
        this.valueInputDialog = valueInputDialog;
        this.inputValue = inputValue;
        this.scale = scale;
        this.attrName = attrName;
        this.attrId = attrId;
        this.registerAddress = registerAddress;
        this.addrLength = addrLength;
        this.attrValue = attrValue;
    }


    @Override
    public void run() {
        ProgressUtil.showProgress(
                this.valueInputDialog.editClickListener.adapter.context.getResources().getString(R.string.set_config_msg), false);
        try {
            // A failed or unparsable read yields 0, so in that case only a negative adjusted value
            // opens the warning.
            double electricity = getDayElectricity(); // today's power generation
            // The input is multiplied by scale, passed through AttrRangeService.roundTo with 3,
            // divided back by scale and formatted for scale. A non-numeric input throws here and
            // ends in the catch below without posting anything.
            String adjustElectricity = NumberFormatUtil.formatDouble(
                    AttrRangeService.roundTo(Double.parseDouble(this.inputValue) * this.scale, 3) / this.scale, this.scale);
            // For example, an adjusted 5.0 against today's 7.2 opens the warning, while 8.0 or 7.2
            // posts the command directly.
            if (Double.parseDouble(adjustElectricity) < electricity) {
                ScreenAdapter screenAdapter = ScreenAdapter.getLandscape();
                Dialog dialog2 = new BaseDialog(this.valueInputDialog.editClickListener.adapter.context,
                        R.style.dialog);
                LayoutInflater layoutInflater = LayoutInflater.from(this.valueInputDialog.editClickListener.adapter.context);
                View layout = layoutInflater.inflate(R.layout.edittext2_dialog, null);
                LinearLayout mmLayout = (LinearLayout) layout.findViewById(R.id.mm_layout);

                TextView dialogTitle = (TextView) layout.findViewById(R.id.dialog_title);
                dialogTitle.setText(this.valueInputDialog.editClickListener.adapter.context.getString(R.string.upgrade_hint));

                TextView dialogContent = (TextView) layout.findViewById(R.id.content_txt);

                // GONE is View's constant, reached through the instance. Both text fields are
                // hidden so only the comparison line in tips_hint shows.
                dialogContent.setVisibility(layout.GONE);

                TextView contentHint = (TextView) layout.findViewById(R.id.tips_hint);
                // The text is the adjust string, the adjusted value and kWh, then the day string
                // and today's figure, for example "...5.0 kWh < ...:7.2kWh".
                contentHint.setText(this.valueInputDialog.editClickListener.adapter.context.getString(R.string.adjust_val) + adjustElectricity + " kWh < "
                        + this.valueInputDialog.editClickListener.adapter.context.getString(R.string.day_electricity) + ":" + electricity + "kWh");

                TextView contentTxt = (TextView) layout.findViewById(R.id.tips_content);
                contentTxt.setVisibility(layout.GONE);

                dialog2.setContentView(layout);

                Button yesBtn = (Button) layout.findViewById(R.id.yes_button);
                screenAdapter.adjustView(mmLayout);
                // Both listeners get this task and the dialog, so one choice can post the command
                // and the other can just dismiss.
                yesBtn.setOnClickListener(new YesClickListener(this, dialog2));
                Button noBtn = (Button) layout.findViewById(R.id.no_button);
                noBtn.setOnClickListener(new NoClickListener(this, dialog2));
                // show returns at once, so the progress indicator below is hidden while the user
                // is still deciding.
                dialog2.show();
            } else {
                this.valueInputDialog.postSetCommand(this.attrName, this.attrId, this.registerAddress, this.addrLength,
                        this.scale, this.attrValue, this.inputValue);
            }
        } catch (NumberFormatException e) {
            LogUtils.logInfo("" + e.toString());
        }
        // This is reached after either branch and after a parse failure.
        ProgressUtil.hideProgress();
    }


    /**
     * Get the inverter's power generation of the current day
     * 
     * @return 0 if r is null, r.isSuccess() == false or the value is not a number
     */
    private double getDayElectricity() {
        try {
            List<RegisterReadData> mulregisterlist = new ArrayList<RegisterReadData>();
            // The device type decides both the address source and the fifth RegisterReadData
            // argument, 10 versus 100. The value is read back under the key dayElectricity.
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
