package com.huawei.pv.inverterapp.ui.adapter;

import android.content.Context;

import com.huawei.pv.inverterapp.ui.dialog.TipDialog;

/**
 * Tip dialog that sends the set command when the positive button is clicked
 * 
 */
class ConfirmDialog extends TipDialog {
    /**
     * Attribute, register, length, scale and value are captured at construction and sent
     * unchanged on the positive click.
     */
    final int attrId;

    final int registerAddress;

    final int addrLength;

    final int scale;

    final String inputValue;

    final ValueInputDialog valueInputDialog;


    ConfirmDialog(ValueInputDialog valueInputDialog, Context context, String message,
            boolean showOkBtn, boolean showCancelBtn, int attrId, int registerAddress, int addrLength, int scale, String inputValue) {
        super(context, message, showOkBtn, showCancelBtn);
        this.valueInputDialog = valueInputDialog;
        this.attrId = attrId;
        this.registerAddress = registerAddress;
        this.addrLength = addrLength;
        this.scale = scale;
        this.inputValue = inputValue;
    }


    @Override
    public void onPositiveClick() {
        this.valueInputDialog.postSetCommand(this.valueInputDialog.editClickListener.attrName,
                this.attrId, this.registerAddress, this.addrLength, this.scale, this.inputValue, this.inputValue);
        // The command is posted before both dialogs close, so the user returns to the list.
        this.valueInputDialog.editClickListener.adapter.settingDialog.dismiss();
        this.valueInputDialog.editClickListener.dialog.dismiss();
    }
}
