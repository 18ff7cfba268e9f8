package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Dialog;
import android.view.View;

/**
 * the listener of the no button: only closes the dialog
 * 
 */
class NoClickListener implements View.OnClickListener {
    final Dialog dialog;

    final ElectricityCheckTask task;


    NoClickListener(ElectricityCheckTask task, Dialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }


    @Override
    public void onClick(View v) {
        // Only the warning closes; no set command is posted from this path.
        this.dialog.dismiss();
    }
}
