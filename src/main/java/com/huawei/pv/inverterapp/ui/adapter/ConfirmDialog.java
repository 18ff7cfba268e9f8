package com.huawei.pv.inverterapp.ui.adapter;

import android.content.Context;

import com.huawei.pv.inverterapp.ui.dialog.TipDialog;

/**
 * Tip dialog that sends the set command when the positive button is clicked
 * 
 */
class ConfirmDialog extends TipDialog {
    /**
     * Register, sub code, attribute, scale and value are captured at construction and sent
     * unchanged on the positive click.
     */
    final int registerAddress;

    final int subCode;

    final int attrId;

    final int scale;

    final String inputValue;

    final ValueInputDialog valueInputDialog;


    ConfirmDialog(ValueInputDialog valueInputDialog, Context context, String message,
            boolean showOkBtn, boolean showCancelBtn, int registerAddress, int subCode, int attrId, int scale, String inputValue) {
        super(context, message, showOkBtn, showCancelBtn);
        this.valueInputDialog = valueInputDialog;
        this.registerAddress = registerAddress;
        this.subCode = subCode;
        this.attrId = attrId;
        this.scale = scale;
        this.inputValue = inputValue;
    }


    @Override
    public void onPositiveClick() {
        this.valueInputDialog.postSetCommand(this.valueInputDialog.editClickListener.attrName,
                this.registerAddress, this.subCode, this.attrId, this.scale, this.inputValue, this.inputValue);
        // The command is posted before both dialogs close, so the user returns to the list.
        this.valueInputDialog.editClickListener.adapter.settingDialog.dismiss();
        this.valueInputDialog.editClickListener.dialog.dismiss();
    }
}
