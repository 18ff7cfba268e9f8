/*
 * Click listener for the "yes" button of ValidateThread's low-value dialog. It writes the value
 * anyway through ParamSetDialog.writeAttribute, using the editText, name, address, length,
 * precision and valueText captured by that thread, then closes the dialog.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.app.Dialog;
import android.view.View;

import com.huawei.pv.inverterapp.util.LogUtils;

class YesClickListener implements android.view.View.OnClickListener {
    final Dialog dialog;
    final ValidateThread validateThread;

    YesClickListener(ValidateThread validateThread, Dialog dialog) {
        super();
        this.validateThread = validateThread;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        LogUtils.logInfo("####################yesBt");
        validateThread.paramSetDialog.writeAttribute(validateThread.editText,
                validateThread.paramSetDialog.paramCode, validateThread.name,
                validateThread.address, validateThread.length,
                validateThread.precision, validateThread.valueText);
        dialog.dismiss();
    }
}
