/*
 * A confirmation dialog whose positive button writes the captured parameter value through
 * ParamSetDialog and then closes the adapter's warning and edit dialogs.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.content.Context;
import android.widget.EditText;

import com.huawei.pv.inverterapp.ui.dialog.TipDialog;

class ConfirmDialog extends TipDialog {
    final int address;
    final EditText editText;
    final int length;
    final String name;
    final ParamSetDialog paramSetDialog;

    final String valueText;

    final int precision;

    /**
     * Holds everything writeAttribute needs, so the write can happen later when the user confirms.
     * message, canceled and showNegative go straight to TipDialog.
     */
    ConfirmDialog(ParamSetDialog paramSetDialog, Context context, String message,
            boolean canceled, boolean showNegative, EditText editText,
            String name, int address, int length, int precision, String valueText) {
        super(context, message, canceled, showNegative);
        this.paramSetDialog = paramSetDialog;
        this.editText = editText;
        this.name = name;
        this.address = address;
        this.length = length;
        this.precision = precision;
        this.valueText  = valueText;
    }

    @Override
    public void onPositiveClick() {
        // writeAttribute is called before the two adapter dialogs are dismissed. paramCode is read
        // at click time, not at construction.
        paramSetDialog.writeAttribute(editText, paramSetDialog.paramCode, name, address, length,
                precision, valueText);
        paramSetDialog.itemClickListener.settingAdapter.warnDialog.dismiss();
        paramSetDialog.itemClickListener.settingAdapter.editDialog.dismiss();
    }
}
