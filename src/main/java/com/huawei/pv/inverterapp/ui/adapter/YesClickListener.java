/*
 * Handles confirmation of the warning from ElectricityCheckTask. A click posts the set command
 * with the task's captured fields, attrValue before inputValue, and then dismisses the dialog.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Dialog;
import android.view.View;

/**
 * the listener of the yes button: sends the set command anyway
 * 
 */
class YesClickListener implements View.OnClickListener {
    private final ElectricityCheckTask task;

    final Dialog dialog;


    YesClickListener(ElectricityCheckTask task, Dialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }


    @Override
    public void onClick(View v) {
        this.task.valueInputDialog.postSetCommand(this.task.attrName, this.task.attrId,
                this.task.registerAddress, this.task.addrLength, this.task.scale, this.task.attrValue, this.task.inputValue);
        this.dialog.dismiss();
    }
}
