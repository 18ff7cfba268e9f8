/*
 * Edits one meter's type, address and current value in a dialog, then passes the result to
 * MeterManager to add or replace a meter. The fields start from the DeviceInfo given to the
 * constructor, and any empty field shows a default string chosen by meter type from MaterValues.
 * Tapping the type row opens a picker over the types MeterManager supplies. Picking the device's
 * own type restores its stored values, while any other type resets address and current to that
 * type's defaults. On confirm, the shown texts are read back into a new DeviceInfo, and the
 * operation string decides between adding and replacing.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.ui.data.MeterManager;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.util.HashMap;

public class MaterEditDialog extends BaseAddDeviceDialog {
    private TextView typeNumberView = null;
    private TextView addressView = null;
    private TextView achange1View = null;
    private DeviceInfo device;
    private int selectedIndex = 0;
    /**
     * Must be "addMater" or "replaceMater" before confirm. With any other value, onConfirm builds
     * the info but calls neither manager method.
     */
    private String operation = "";
    private MeterManager dataModel;
    
    public MaterEditDialog(Context context, boolean cancelable, int titleId, int layoutId, DeviceInfo device, Handler handler) {
        super(context, cancelable, titleId, layoutId);
        this.device = device;
        // The manager gets the same device whose values initContent shows.
        this.dataModel = new MeterManager(context, handler);
        this.dataModel.setDeviceInfo(this.device);
    }
    
    @Override
    public void initContent() {
        this.contentView.findViewById(R.id.device_type_number_layout).setOnClickListener(this);
        this.typeNumberView = (TextView)this.contentView.findViewById(R.id.device_type_number_value);
        this.addressView = (TextView)this.contentView.findViewById(R.id.inverter_device_menage_adress_value);
        this.achange1View = (TextView)this.contentView.findViewById(R.id.inverter_device_menage_achange1_vlue);
        this.updateFields(this.device.getDeviceType(), this.device.getDeviceModel(), this.device.getPhysicalAddress(), this.device.getDeviceIdentity());
    }
    
    private void updateFields(String typeId, String typeName, String address, String current) {
        this.setFieldText(this.typeNumberView, typeId, typeName, R.id.device_type_number_value);
        this.setFieldText(this.addressView, typeId, address, R.id.inverter_device_menage_adress_value);
        this.setFieldText(this.achange1View, typeId, current, R.id.inverter_device_menage_achange1_vlue);
    }
    
    /**
     * Example: typeId "9" with an empty address shows mater9_adress_default_value. A typeId with
     * no table, such as "5", also falls back to "9", while a null typeId or "0" uses "0". The type
     * field defaults to status_no in both tables.
     */
    private void setFieldText(TextView view, String typeId, String value, int viewId) {
        if (TextUtils.isEmpty(value)) {
            // No value given: show the default text of the meter type, falling back to type "0" or "9"
            SparseIntArray defaults = (SparseIntArray) MaterValues.valuesByType.get(typeId);
            if (defaults == null) {
                if (typeId == null || "0".equals(typeId)) {
                    defaults = (SparseIntArray) MaterValues.valuesByType.get("0");
                } else {
                    defaults = (SparseIntArray) MaterValues.valuesByType.get("9");
                }
            }
            // defaults.get returns the string resource id for this view, so setText(int) loads the
            // text from resources.
            view.setText(defaults.get(viewId));
        } else {
            view.setText(value);
        }
    }
    
    @Override
    public void onCancel() {
        // Cancel only tells the manager the flow has finished; nothing is saved.
        this.dataModel.notifyFinished();
    }
    
    @Override
    public void onConfirm() {
        DeviceInfo info = this.initViews();
        if ("addMater".equals(this.operation)) {
            this.dataModel.addMeter(info);
        } else if ("replaceMater".equals(this.operation)) {
            this.dataModel.replaceMeter(info);
        }
    }
    
    /**
     * Gets the type id by scanning meterTypes for the first entry whose name equals the shown type
     * name, and uses that entry's key. For example, key 3 named "X" with "X" shown gives "3". If
     * no name matches, the id is the empty string.
     */
    private DeviceInfo initViews() {
        DeviceInfo info = new DeviceInfo();
        SparseArray<String> meterTypes = this.dataModel.getMeterTypes();
        String typeName = this.typeNumberView.getText().toString();
        String typeId;
        int index = 0;

        // The loop ends either with typeId set to the matching key or, after every index has been
        // checked, set to the empty string.
        while (true) {
            if (index < meterTypes.size()) {
                int key = -1;

                try {
                    key = meterTypes.keyAt(index);
                } catch (IndexOutOfBoundsException e) {
                    LogUtils.logInfo("IndexOutOfBoundsException = " + index);
                }

                if (!typeName.equals(meterTypes.get(key))) {
                    ++index;
                    continue;
                }

                try {
                    typeId = String.valueOf(key);
                    break;
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("NumberFormatException = " + index);
                }
            }

            typeId = "";
            break;
        }

        info.setDeviceType(typeId);
        info.setDeviceModel(typeName);
        // Address and identity are read as shown, so a default text from MaterValues that the user
        // left unchanged is stored as the value.
        info.setPhysicalAddress(this.addressView.getText().toString());
        info.setDeviceIdentity(this.achange1View.getText().toString());
        return info;
    }
    
    public void setOperation(String operation) {
        this.operation = operation;
    }
    
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.device_type_number_layout) {
            this.showTypePicker();
        }

    }
    
    private void showTypePicker() {
        // Builds the picker labels in ascending key order from meterTypes and preselects the entry
        // whose name matches the shown type, or index 0 when none does.
        final SparseArray meterTypes = this.dataModel.getMeterTypes();
        final String[] typeNames = new String[meterTypes.size()];
        int size = meterTypes.size();
        boolean found = false;

        for(int index = 0; index < size; ++index) {
            String name = "";

            try {
                name = (String)meterTypes.get(meterTypes.keyAt(index));
            } catch (NumberFormatException e) {
                LogUtils.logInfo("NumberFormatException = " + index);
            }

            // When names repeat, the last matching index is kept.
            if (name.equals(this.typeNumberView.getText().toString())) {
                this.selectedIndex = index;
                found = true;
            }

            typeNames[index] = name;
        }

        if (!found) {
            this.selectedIndex = 0;
        }

        // Writes the preselected name back, so a shown type that is not in the list is replaced by
        // the first type before the picker opens.
        this.typeNumberView.setText(typeNames[this.selectedIndex]);
        SelectSpinnerDialog picker = new SelectSpinnerDialog(this.context, typeNames, this.selectedIndex) {
            @Override
            public void onItemSelected(int position) {
                MaterEditDialog.this.typeNumberView.setText(typeNames[position]);
                String typeId = "";

                try {
                    typeId = String.valueOf(meterTypes.keyAt(position));
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("NumberFormatException.");
                }

                // The device's own type brings back its stored model, address and identity. Any
                // other type passes null for address and current, so setFieldText shows that
                // type's defaults.
                if (typeId.equals(MaterEditDialog.this.device.getDeviceType())) {
                    MaterEditDialog.this.updateFields(typeId, MaterEditDialog.this.device.getDeviceModel(), MaterEditDialog.this.device.getPhysicalAddress(), MaterEditDialog.this.device.getDeviceIdentity());
                } else {
                    MaterEditDialog.this.updateFields(typeId, typeNames[position], null, null);
                }

                // super.dismiss closes the picker, not this edit dialog.
                super.dismiss();
            }
        };
        picker.show();
    }
    
    /**
     * Maps a meter type id to a table from field view id to default string resource. Only types
     * "0" and "9" have tables, and setFieldText sends every other non-null type to "9".
     */
    private static class MaterValues {
        private static SparseIntArray mater0Values = new SparseIntArray();
        private static SparseIntArray mater9Values;
        private static HashMap<String, SparseIntArray> valuesByType = new HashMap();

        static {
            mater0Values.put(R.id.device_type_number_value, R.string.status_no);
            mater0Values.put(R.id.inverter_device_menage_adress_value, R.string.mater0_default_value);
            mater0Values.put(R.id.inverter_device_menage_achange1_vlue, R.string.mater0_default_value);
            mater9Values = new SparseIntArray();
            mater9Values.put(R.id.device_type_number_value, R.string.status_no);
            mater9Values.put(R.id.inverter_device_menage_adress_value, R.string.mater9_adress_default_value);
            mater9Values.put(R.id.inverter_device_menage_achange1_vlue, R.string.mater9_current_default_value);
            valuesByType.put("0", mater0Values);
            valuesByType.put("9", mater9Values);
        }
    }
}
