package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.content.Context;
import android.widget.EditText;

import com.huawei.pv.inverterapp.ui.dialog.TipDialog;

/**
 * Confirmation dialog that starts the write with the values captured at construction, then closes
 * both of the host's side dialogs.
 */
class ConfirmDialog extends TipDialog {
    final int address;
    final EditText editText;
    final int length;
    final String name;
    final ParamSetDialog paramSetDialog;

    final String extra;

    final int valueType;

    ConfirmDialog(ParamSetDialog paramsetdialog, Context context, String s,
            boolean flag, boolean flag1, EditText edittext,
            String s1, int i, int j, int k, String s2) {
        super(context, s, flag, flag1);
        paramSetDialog = paramsetdialog;
        editText = edittext;
        name = s1;
        address = i;
        length = j;
        valueType = k;
        extra  = s2;
    }

    @Override
    public void onPositiveClick() {
        paramSetDialog.writeAttribute(editText, paramSetDialog.paramCode, name, address, length,
                valueType, extra);
        // Both dialogs are dismissed only after the write call returns.
        paramSetDialog.itemClickListener.settingAdapter.warnDialog.dismiss();
        paramSetDialog.itemClickListener.settingAdapter.editDialog.dismiss();
    }
}
