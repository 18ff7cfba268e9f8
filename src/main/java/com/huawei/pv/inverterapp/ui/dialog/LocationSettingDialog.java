/*
 * Lets the user edit a longitude and latitude pair and writes them to two device registers
 * described by rows of dataList. itemIndexes picks the rows; in the write loop index 0 is
 * longitude and each later index is latitude. initContent fills both fields from a GPS Location
 * when one is given, and otherwise from the stored attribute values. onConfirm checks and formats
 * the input, then hands the register writes to a background thread that updates the row maps and
 * notifies the caller's Handler. The dialog closes as soon as that thread starts, and a
 * ProgressUtil indicator covers the writes.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.smartlogger.input.DecimalPlaceWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumericKeyListener;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.HashMap;
import java.util.List;

/**
 * Dialog for setting the longitude and latitude
 *
 */
public class LocationSettingDialog extends BaseAddDeviceDialog {
    private EditText longitudeEdit;
    private EditText latitudeEdit;
    /**
     * Receives what=2 after both writes succeed; when it is null, no message is sent.
     */
    private Handler callbackHandler = null;
    /**
     * Null means no GPS fix is available; initContent then falls back to the stored values and
     * shows a failure toast.
     */
    private Location location = null;
    /**
     * Number of decimal places, taken from the longitude row; it formats and limits both fields,
     * while each write passes its own row's mod_length.
     */
    private String modLength = "";
    /**
     * Fixed bounds used by checkRange: longitude from -180 to 180 and latitude from -90 to 90,
     * both ends inclusive.
     */
    private double minLongitude = -180;
    private double maxLongitude = 180;
    private double minLatitude = -90;
    private double maxLatitude = 90;
    private AttrRangeService inverterService;
    /**
     * Attribute rows keyed by names such as attr_value, register, addr_length and mod_length. The
     * write thread updates attr_value and get_value_flag in place, so the caller sees the new
     * values through the shared maps.
     */
    private List<HashMap<String, String>> dataList;
    /**
     * Positions in dataList; initContent reads only the first two, while the write loop visits
     * every entry.
     */
    private int[] itemIndexes;

    /**
     * <Constructor>
     *
     * @param context
     *            Context
     * @param handler
     *            Handler
     * @param inverterService
     *            AttrRangeService
     * @param dataList
     *            List<HashMap<String, String>>
     * @param itemIndexes
     *            int[]
     * @param location
     *            Location
     */
    public LocationSettingDialog(Context context, Handler handler, AttrRangeService inverterService,
                                 List<HashMap<String, String>> dataList, int[] itemIndexes, Location location) {
        super(context, true, R.string.location_title, R.layout.dialog_edit, false);
        this.dataList = dataList;
        this.itemIndexes = itemIndexes;
        this.callbackHandler = handler;
        this.inverterService = inverterService;
        this.location = location;
    }

    @Override
    public void initContent() {
        // Read from the longitude row only and reused for the latitude field.
        modLength = dataList.get(itemIndexes[0]).get("mod_length");
        String value = "";
        String value2 = "";
        // Without a fix, the stored attr_value of each row, passed through numericOrDefault with
        // "0" as its fallback, fills the fields, and a toast reports the GPS failure.
        if (location == null) {
            value = InverterConfig.numericOrDefault(dataList.get(itemIndexes[0]).get("attr_value"), "0");
            value2 = InverterConfig.numericOrDefault(dataList.get(itemIndexes[1]).get("attr_value"), "0");
            ToastUtil.showToast(context.getString(R.string.gps_location_fail));
        } else {
            // GPS coordinates are formatted to the number of places parsed from modLength, the
            // same count the watchers use.
            value = NumberFormatUtil
                .formatDouble(location.getLongitude(), DeviceCapabilityService.parseIntOrDefault(modLength));
            value2 = NumberFormatUtil
                .formatDouble(location.getLatitude(), DeviceCapabilityService.parseIntOrDefault(modLength));
        }
        longitudeEdit = (EditText) contentView.findViewById(R.id.setting_edit);
        TextView attrRangeTV = (TextView) contentView.findViewById(R.id.rang_tv);
        latitudeEdit = (EditText) contentView.findViewById(R.id.setting_edit_parameter2);
        TextView attrRangeTV2 = (TextView) contentView.findViewById(R.id.rang_parameter2);
        latitudeEdit.setVisibility(View.VISIBLE);
        attrRangeTV2.setVisibility(View.VISIBLE);
        longitudeEdit.setText(value);
        // The cursor is placed after the prefilled text, so typing appends to it.
        longitudeEdit.setSelection(longitudeEdit.getText().toString().length());
        longitudeEdit.setKeyListener(new NumericKeyListener());
        // The label shows the row's name and range joined by a colon, as "name:range".
        attrRangeTV.setText(dataList.get(itemIndexes[0]).get("attr_name") + ":" + dataList.get(itemIndexes[0])
            .get("val_range"));

        latitudeEdit.setText(value2);
        latitudeEdit.setSelection(latitudeEdit.getText().toString().length());
        latitudeEdit.setKeyListener(new NumericKeyListener());
        attrRangeTV2.setText(dataList.get(itemIndexes[1]).get("attr_name") + ":" + dataList.get(itemIndexes[1])
            .get("val_range"));
        // The watchers are added after setText, so the prefilled values are not passed through
        // them.
        longitudeEdit.addTextChangedListener(new DecimalPlaceWatcher(modLength, longitudeEdit));
        latitudeEdit.addTextChangedListener(new DecimalPlaceWatcher(modLength, latitudeEdit));
    }

    @Override
    public void onCancel() {
    }

    /**
     * Parses both fields, formats each to modLength places and range-checks the formatted values.
     * Any failure shows a toast and returns with the dialog still open and nothing written.
     */
    @Override
    public void onConfirm() {
        if (itemIndexes == null) {
            ToastUtil.showToast(context.getResources().getString(R.string.logint_other_error));
            return;
        }
        Double longitudeInput = parseInput(longitudeEdit);
        Double latitudeInput = parseInput(latitudeEdit);
        // When parsing fails, the longitude message is shown if longitude failed, and the latitude
        // message otherwise; an empty latitude with a valid longitude gives the latitude toast.
        if (longitudeInput == null || latitudeInput == null) {
            ToastUtil.showToast(context.getResources().getString(longitudeInput == null
                ? R.string.level_longtitude_out_of_range : R.string.level_latitude_out_of_range));
            return;
        }
        // The range check is run on the formatted string parsed back, so the value tested is the
        // one that will be written.
        final String longitude = NumberFormatUtil.formatDouble(longitudeInput,
            DeviceCapabilityService.parseIntOrDefault(modLength));
        // Both checks run before the combined test, so longitude 200 with latitude 95 shows two
        // toasts.
        boolean error = checkRange(Double.parseDouble(longitude), 60050);
        final String latitude = NumberFormatUtil.formatDouble(latitudeInput,
            DeviceCapabilityService.parseIntOrDefault(modLength));
        boolean error2 = checkRange(Double.parseDouble(latitude), 60051);
        if (error || error2) {
            return;
        }
        // Shown before the thread starts; the thread hides it after the writes and a one-second
        // pause.
        ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg), false);
        new Thread() {
            @Override
            public void run() {
                // Records whether the index 0 write succeeded, because success is reported only
                // from the latitude branch.
                boolean longitudeWritten = false;
                for (int i = 0; i < itemIndexes.length; i++) {
                    RegisterData registerData = null;
                    // Each row's own register, addr_length and mod_length are parsed here; a
                    // missing or non-numeric value throws NumberFormatException inside the thread.
                    int register = Integer.parseInt(dataList.get(itemIndexes[i]).get("register"));
                    int addrLength = Integer.parseInt(dataList.get(itemIndexes[i]).get("addr_length"));
                    int modLengthValue = Integer.parseInt(dataList.get(itemIndexes[i]).get("mod_length"));
                    if (i == 0) {
                        // On success the written value is also stored in the row map and
                        // attr_value is flagged as read.
                        registerData = inverterService
                            .fetchRegisterValue(register, addrLength, longitude, modLengthValue);
                        if (registerData != null && registerData.isSuccess()) {
                            HashMap<String, String> map = dataList.get(itemIndexes[i]);
                            registerData.setData(longitude);
                            map.put("attr_value", longitude);
                            map.put("get_value_flag", "true");
                            longitudeWritten = true;
                        } else if (registerData != null && !"NA".equals(registerData.getErrMsg())) {
                            ToastUtil.showToast(registerData.getErrMsg());
                        }
                    } else {
                        registerData = inverterService.fetchRegisterValue(register, addrLength, latitude,
                            modLengthValue);
                        if (registerData != null) {
                            if (registerData.isSuccess()) {
                                HashMap<String, String> map = dataList.get(itemIndexes[i]);
                                registerData.setData(latitude);
                                map.put("attr_value", latitude);
                                map.put("get_value_flag", "true");
                                // Success is reported, and what=2 is sent to the caller, only from
                                // the latitude write and only when the longitude write succeeded.
                                if (longitudeWritten) {
                                    ToastUtil.showToast(context.getResources().getString(R.string.set_success));
                                    if (callbackHandler != null) {
                                        Message msg = callbackHandler.obtainMessage();
                                        msg.what = 2;
                                        callbackHandler.sendMessage(msg);
                                    }
                                }
                            } else {
                                String errStr = registerData.getErrMsg();
                                if (!"NA".equals(errStr)) {
                                    ToastUtil.showToast(errStr);
                                }
                            }
                        }
                    }
                }
                // The pause keeps the progress indicator up for one second after the last write
                // before it is hidden.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LogUtils.logInfo(e.toString());
                }
                ProgressUtil.hideProgress();
            }
        }.start();
        // The keyboard is hidden and the dialog dismissed at once, while the writes go on in the
        // thread.
        InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(latitudeEdit.getWindowToken(), 0);
        dismiss();
    }

    /**
     * Shows a toast and returns true when the value lies outside the range allowed for the address.
     */
    private boolean checkRange(double value, int address) {
        // Key 60050 selects the longitude bounds and 60051 the latitude bounds, and any other key
        // passes. For example checkRange(181.0, 60050) shows the longitude toast and returns true.
        switch (address) {
            case 60050:
                if (value < minLongitude || value > maxLongitude) {
                    ToastUtil.showToast(context.getResources().getString(R.string.level_longtitude_out_of_range));
                    return true;
                }
                break;
            case 60051:
                if (value < minLatitude || value > maxLatitude) {
                    ToastUtil.showToast(context.getResources().getString(R.string.level_latitude_out_of_range));
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Returns null for text that Double.valueOf rejects, such as an empty field or "12,5"; "-0.5"
     * parses, and "1e2" parses as 100.0.
     */
    private Double parseInput(EditText edit) {
        try {
            return Double.valueOf(edit.getText().toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
