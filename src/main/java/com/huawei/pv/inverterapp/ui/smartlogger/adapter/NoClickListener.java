/*
 * Click listener for the "no" button of the low-value dialog built by ValidateThread. It logs the
 * click and closes that dialog without calling writeAttribute, so no value is written.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.app.Dialog;
import android.view.View;

import com.huawei.pv.inverterapp.util.LogUtils;

class NoClickListener implements android.view.View.OnClickListener {
    final Dialog dialog;

    final ValidateThread validateThread;

    NoClickListener(ValidateThread validateThread, Dialog dialog) {
        super();
        this.validateThread = validateThread;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        LogUtils.logInfo("####################noBt");
        dialog.dismiss();
    }
}
