package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.ItemBean;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.DataService;
import com.huawei.pv.inverterapp.ui.SettingActivity;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.dialog.DatePickerDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.input.DecimalPlaceWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumberRangeWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumericKeyListener;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LocationHelper;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.PreferenceUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for setting rows. Each row in dataList is a string map read through keys such as
 * "attr_value", "register" and "mod_length".
 */
public class SettingAdapter extends BaseAdapter {
    DataService dataService;

    Activity activity;

    Handler handler;

    TipDialog settingDialog;

    Context context;

    private TipDialog confirmDialog = null;

    protected List<HashMap<String, String>> dataList;

    private String currentValue2 = null;

    private ItemBean itemBean = null;

    double minValue = -1;

    double stepValue = -1;

    double defaultValue = -1;

    double cachedK = -1;

    RotateAnimation rotateAnimation = null;

    String maxRangeValue = "";

    /**
     * Message lookup with outer key 12298, whose inner keys 0 and 1 map to string resources. A key
     * that is not present returns null from get.
     */
    Map<Integer, Map<Integer, Integer>> connErrorMap = new HashMap<Integer, Map<Integer, Integer>>() {
        {
            put(12298, new HashMap<Integer, Integer>() {
                {
                    put(0, R.string.avm_conn1);
                    put(1, R.string.avm_conn0);
                }
            });
        }
    };

    /**
     * Hides the soft keyboard for one EditText when a dialog closes. The input service comes from
     * InverterConfig's current activity, not from the dialog, so that activity must still exist.
     */
    private static class KeyboardDismissListener implements DialogInterface.OnDismissListener {
        private final EditText editText;

        private KeyboardDismissListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Holds the state of the row that was clicked: its position, ids, range and values. The
     * dialogs below read these fields when they are built, so the fields must be set first.
     */
    private class EditClickListener implements View.OnClickListener {
        private int[] fieldIndexes;

        CustomViewDialog dialog;

        String attrRange;

        String attrId;

        String attrId2;

        private DatePickerDialog dateDialog = null;

        private DatePickerDialog timeDialog = null;

        String rangeHint;

        String attrName;

        private LocationHelper converter = null;

        private String attrValue;

        private String attrValue2;

        List<String> valueList = null;

        double currentValue = -1;

        int position = 0;

        /**
         * Edits IP, gateway and DNS together. Rows 1, 2 and 3 of dataList must hold these three
         * addresses in that order, whichever row was tapped.
         */
        private void showIpEditDialog() {
            final View view;
            view = LayoutInflater.from(context).inflate(R.layout.dialog_more_ip_edit, null);
            final EditText editIp1 = (EditText) view.findViewById(R.id.et1);
            final EditText editIp2 = (EditText) view.findViewById(R.id.et2);
            final EditText editIp3 = (EditText) view.findViewById(R.id.et3);
            final EditText editIp4 = (EditText) view.findViewById(R.id.et4);
            final EditText editGw1 = (EditText) view.findViewById(R.id.et21);
            final EditText editGw2 = (EditText) view.findViewById(R.id.et22);
            final EditText editGw3 = (EditText) view.findViewById(R.id.et23);
            final EditText editGw4 = (EditText) view.findViewById(R.id.et24);
            final EditText editDns1 = (EditText) view.findViewById(R.id.et31);
            final EditText editDns2 = (EditText) view.findViewById(R.id.et32);
            final EditText editDns3 = (EditText) view.findViewById(R.id.et33);
            final EditText editDns4 = (EditText) view.findViewById(R.id.et34);
            editIp1.addTextChangedListener(new NumberRangeWatcher(context, editIp1, R.string.ip_out_of_scope, 1));
            editIp2.addTextChangedListener(new NumberRangeWatcher(context, editIp2, R.string.ip_out_of_scope, 1));
            editIp3.addTextChangedListener(new NumberRangeWatcher(context, editIp3, R.string.ip_out_of_scope, 1));
            editIp4.addTextChangedListener(new NumberRangeWatcher(context, editIp4, R.string.ip_out_of_scope, 1));
            editGw1.addTextChangedListener(new NumberRangeWatcher(context, editGw1, R.string.ip_out_of_scope, 1));
            editGw2.addTextChangedListener(new NumberRangeWatcher(context, editGw2, R.string.ip_out_of_scope, 1));
            editGw3.addTextChangedListener(new NumberRangeWatcher(context, editGw3, R.string.ip_out_of_scope, 1));
            editGw4.addTextChangedListener(new NumberRangeWatcher(context, editGw4, R.string.ip_out_of_scope, 1));
            editDns1.addTextChangedListener(new NumberRangeWatcher(context, editDns1, R.string.ip_out_of_scope, 1));
            editDns2.addTextChangedListener(new NumberRangeWatcher(context, editDns2, R.string.ip_out_of_scope, 1));
            editDns3.addTextChangedListener(new NumberRangeWatcher(context, editDns3, R.string.ip_out_of_scope, 1));
            editDns4.addTextChangedListener(new NumberRangeWatcher(context, editDns4, R.string.ip_out_of_scope, 1));
            LogUtils.logInfo("set id postion:" + position);
            // A null "attr_value" in any of these rows throws on split. Text that does not split
            // into exactly four parts puts 0 in all four boxes of that address.
            String ip = dataList.get(1).get("attr_value");
            String gateway = dataList.get(2).get("attr_value");
            String dns = dataList.get(3).get("attr_value");
            String[] ipTemp = ip.split("\\.");
            String[] gatewayTemp = gateway.split("\\.");
            String[] dnsTemp = dns.split("\\.");
            if (ipTemp.length == 4) {
                editIp1.setText(ipTemp[0]);
                editIp2.setText(ipTemp[1]);
                editIp3.setText(ipTemp[2]);
                editIp4.setText(ipTemp[3]);
            } else {
                editIp1.setText("0");
                editIp2.setText("0");
                editIp3.setText("0");
                editIp4.setText("0");
            }
            if (gatewayTemp.length == 4) {
                editGw1.setText(gatewayTemp[0]);
                editGw2.setText(gatewayTemp[1]);
                editGw3.setText(gatewayTemp[2]);
                editGw4.setText(gatewayTemp[3]);
            } else {
                editGw1.setText("0");
                editGw2.setText("0");
                editGw3.setText("0");
                editGw4.setText("0");
            }
            if (dnsTemp.length == 4) {
                editDns1.setText(dnsTemp[0]);
                editDns2.setText(dnsTemp[1]);
                editDns3.setText(dnsTemp[2]);
                editDns4.setText(dnsTemp[3]);
            } else {
                editDns1.setText("0");
                editDns2.setText("0");
                editDns3.setText("0");
                editDns4.setText("0");
            }
            // Tapping a box selects its whole text, so typing replaces the octet instead of adding
            // to it.
            editIp1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editIp1.setSelection(0, editIp1.getText().length());
                }
            });
            editIp2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editIp2.setSelection(0, editIp2.getText().length());
                }
            });
            editIp3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editIp3.setSelection(0, editIp3.getText().length());
                }
            });
            editIp4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editIp4.setSelection(0, editIp4.getText().length());
                }
            });
            editGw1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editGw1.setSelection(0, editGw1.getText().length());
                }
            });
            editGw2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editGw2.setSelection(0, editGw2.getText().length());
                }
            });
            editGw3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editGw3.setSelection(0, editGw3.getText().length());
                }
            });
            editGw4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editGw4.setSelection(0, editGw4.getText().length());
                }
            });
            editDns1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editDns1.setSelection(0, editDns1.getText().length());
                }
            });
            editDns2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editDns2.setSelection(0, editDns2.getText().length());
                }
            });
            editDns3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editDns3.setSelection(0, editDns3.getText().length());
                }
            });
            editDns4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editDns4.setSelection(0, editDns4.getText().length());
                }
            });
            prepareDialogView(view);

            CustomViewDialog ipDialog = new CustomViewDialog(context, view.getResources().getString(R.string.set_ip_address), view,
                    context.getResources().getString(R.string.cancel),
                    context.getResources().getString(R.string.set_str), true, true) {
                @Override
                public void onRightClick() {
                    super.onRightClick();
                    // "mod_length" comes from the tapped row, not from rows 1 to 3. A missing or
                    // non-numeric value throws before any input is read.
                    final int modLength = Integer.parseInt(dataList.get(position).get("mod_length"));
                    String ip1 = editIp1.getText().toString();
                    String ip2 = editIp2.getText().toString();
                    String ip3 = editIp3.getText().toString();
                    String ip4 = editIp4.getText().toString();
                    String gw1 = editGw1.getText().toString();
                    String gw2 = editGw2.getText().toString();
                    String gw3 = editGw3.getText().toString();
                    String gw4 = editGw4.getText().toString();
                    String dns1 = editDns1.getText().toString();
                    String dns2 = editDns2.getText().toString();
                    String dns3 = editDns3.getText().toString();
                    String dns4 = editDns4.getText().toString();
                    final StringBuffer ipValue = new StringBuffer();
                    final StringBuffer gwValue = new StringBuffer();
                    final StringBuffer dnsValue = new StringBuffer();
                    final StringBuffer allValue = new StringBuffer();
                    ipValue.append(ip1).append(".").append(ip2).append(".").append(ip3).append(".").append(ip4);
                    gwValue.append(gw1).append(".").append(gw2).append(".").append(gw3).append(".").append(gw4);
                    dnsValue.append(dns1).append(".").append(dns2).append(".").append(dns3).append(".").append(dns4);
                    // Two leading zeros pad the value to 14 dot-separated numbers, matching a
                    // count of 7 registers at two numbers each. Example:
                    // "0.0.A1.A2.A3.A4.G1.G2.G3.G4.D1.D2.D3.D4".
                    allValue.append("0").append(".").append("0").append(".").append(ipValue).append(".").append(gwValue).append(".").append(dnsValue);
                    LogUtils.logInfo("to set value:" + ipValue.toString());
                    // When the check fails, the method returns before dismiss(), so the dialog
                    // stays open with the user's input.
                    if (!DataService.checkIpSettings(context, ipValue.toString(), gwValue.toString(), dnsValue.toString())) {
                        return;
                    }
                    // Any one of the twelve boxes may hold focus, so the keyboard is hidden for
                    // each of them.
                    InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editIp1.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editIp2.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editIp3.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editIp4.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editGw1.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editGw2.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editGw3.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editGw4.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editDns1.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editDns2.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editDns3.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editDns4.getWindowToken(), 0);
                    // The progress is not cancelable. The failure branch below hides it. On
                    // success it stays until whatever handles message 100 takes over.
                    ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg), false);
                    // The three addresses are written as one block of 7 registers starting at 42008
                    MyApplication.getInstance().getWorkHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            RegisterData registerData = dataService.writeRegister(42008, 7, allValue.toString(), modLength);
                            // With no handler set, this goes to the failure branch even when the
                            // write succeeded.
                            if (handler != null && registerData.isSuccess()) {
                                ToastUtil.showToast(context.getString(R.string.set_success));
                                handler.sendEmptyMessage(100);
                            } else {
                                ToastUtil.showToast(registerData.getErrorMessage());
                                ProgressUtil.hideProgress();
                            }
                        }
                    });
                    // The dialog closes as soon as the write is queued. The worker reads only the
                    // final buffers, not the dialog.
                    dismiss();
                }

                @Override
                public void onLeftClick() {
                    InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editIp1.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editIp2.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editIp3.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editIp4.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editGw1.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editGw2.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editGw3.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editGw4.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editDns1.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editDns2.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editDns3.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editDns4.getWindowToken(), 0);
                    // The keyboard is hidden before the parent closes the dialog, while the boxes
                    // still have window tokens.
                    super.onLeftClick();
                }
            };
            ipDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager im = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The tapped row sets where the cursor starts: 1 is the first IP box, 2 the
                    // first gateway box, 3 the first DNS box. Any other position opens with no box
                    // chosen and no keyboard forced.
                    if (position == 1) {
                        editIp1.setFocusable(true);
                        editIp1.findFocus();
                        editIp1.setSelection(0, editIp1.getText().length());
                        im.showSoftInput(editIp1, InputMethodManager.SHOW_FORCED);
                    }
                    if (position == 2) {
                        editGw1.setFocusable(true);
                        editGw1.findFocus();
                        editGw1.setSelection(0, editGw1.getText().length());
                        editGw1.requestFocus();
                        im.showSoftInput(editGw1, InputMethodManager.SHOW_FORCED);
                    }
                    if (position == 3) {
                        editDns1.setFocusable(true);
                        editDns1.findFocus();
                        editDns1.setSelection(0, editDns1.getText().length());
                        editDns1.requestFocus();
                        im.showSoftInput(editDns1, InputMethodManager.SHOW_FORCED);
                    }
                }
            });
            // The keyboard is also hidden here, so it closes on every way the dialog can be
            // dismissed.
            ipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editDns1.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editDns2.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editDns3.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editDns4.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editGw1.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editGw2.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editGw3.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editGw4.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editIp1.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editIp2.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editIp3.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editIp4.getWindowToken(), 0);
                }
            });
            // The back key and outside touches do not close the dialog. Only the two buttons do.
            ipDialog.setCancelable(false);
            ipDialog.show();
        }

        /**
         * For a row flagged as unsetting, only a toast is shown and no dialog opens.
         */
        private void showEditDialog(boolean unsetting) {
            if (unsetting) {
                ToastUtil.showToast(context.getString(R.string.unsetting));
                return;
            }
            final View view;
            view = LayoutInflater.from(context).inflate(R.layout.dialog_edit, null);
            EditText editText = (EditText) view.findViewById(R.id.setting_edit);
            TextView rang = (TextView) view.findViewById(R.id.rang_tv);
            // Input is limited to numeric keys. DecimalPlaceWatcher below enforces the decimal
            // places taken from attrRange.
            editText.setKeyListener(new NumericKeyListener());
            editText.setText(attrValue);
            // The cursor goes to the end of the current value, so the user can edit it without
            // first clearing it.
            editText.setSelection(editText.getText().toString().length());
            markOutOfRange(position, attrValue, attrId, view);
            // These registers get a fixed split range in place of the row's hint. Register 42321
            // gets it only when the version type is not "v3".
            if ((("42321".equals(attrId2) && !"v3".equals(MyApplication.getVersionType()))) || "40122".equals(attrId2)) {
                rangeHint = "(-1.000,-0.800] U [0.800,1.000]";
            }
            // attrId2 must be numeric here, or parseInt throws. For 47416 the hint must be
            // non-null and contain a comma. Only the upper bound is replaced: "[0.000,100.000]"
            // with maxRangeValue "50.000" becomes "[0.000,50.000]".
            if (47416 == Integer.parseInt(attrId2)) {
                String[] array = rangeHint.split(",");
                rangeHint = array[0] + "," + maxRangeValue + "]";
            }
            // A null hint hides the range line completely instead of showing the label with no
            // range after it.
            if (rangeHint != null) {
                rang.setText(context.getResources().getString(R.string.input_range_hint_tv) + rangeHint);
            } else {
                rang.setVisibility(View.GONE);
            }
            editText.addTextChangedListener(new DecimalPlaceWatcher(attrRange, editText));
            showTextDialog(view);
        }

        /**
         * Wraps the edit view in a dialog that cannot be cancelled. It also attaches listeners
         * that show the keyboard when the dialog opens and hide it when it closes.
         */
        private void showTextDialog(final View view) {
            final EditText editText;
            editText = (EditText) view.findViewById(R.id.setting_edit);
            dialog = new ValueInputDialog(context, attrName, view, context.getResources().getString(R.string.cancel),
                    context.getResources().getString(R.string.set_str), true, true, editText);
            dialog.setOnShowListener(createShowListener(editText));
            dialog.setOnDismissListener(createDismissListener(editText));
            dialog.setCancelable(false);
            dialog.show();
        }

        private DialogInterface.OnDismissListener createDismissListener(final EditText editText) {
            return new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    InputMethodManager im = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
            };
        }

        private DialogInterface.OnShowListener createShowListener(final EditText editText) {
            return new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager im = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    im.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                }
            };
        }

        /**
         * Hides the keyboard for its field before the parent handles either button, so the
         * keyboard does not stay up after the dialog closes.
         */
        private class ValueInputDialog extends CustomViewDialog {

            private final EditText editText;

            private ValueInputDialog(Context context, String title, View view,
                                     String leftText, String rightText, boolean isLeftValid, boolean isRightValid,
                                     EditText editText) {
                super(context, title, view, leftText, rightText, isLeftValid, isRightValid);
                this.editText = editText;
            }

            @Override
            public void onRightClick() {
                InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                super.onRightClick();
            }

            @Override
            public void onLeftClick() {
                InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                super.onLeftClick();
            }
        }

        private void showTimePicker() {
            // The value must be "H:M:S". With fewer than three parts the current time is used. A
            // part that is not a number throws, because nothing catches it here.
            String[] attrValueDefault = dataList.get(position).get("attr_value").split(":");
            // For "v3" with device mode 0, the value the row had before editing is stored as
            // startTime or endTime, chosen by register 42904 or 42909. Other registers store
            // nothing.
            if ("v3".equalsIgnoreCase(MyApplication.getVersionType()) && 0 == MyApplication.getDeviceMode()) {
                String attrValueTime = dataList.get(position).get("attr_value");
                int TempRegister = Integer.parseInt(dataList.get(position).get("register"));
                if (TempRegister == 42904) {
                    PreferenceUtil.putValue(context, "startTime", attrValueTime);
                    LogUtils.logInfo("SPUtil-set:startTime=" + attrValueTime);
                } else if (TempRegister == 42909) {
                    PreferenceUtil.putValue(context, "endTime", attrValueTime);
                    LogUtils.logInfo("SPUtil-set:endTime=" + attrValueTime);
                }
            }
            int hour;
            int minute;
            int second;
            if (attrValueDefault.length > 2) {
                hour = Integer.parseInt(attrValueDefault[0]);
                minute = Integer.parseInt(attrValueDefault[1]);
                second = Integer.parseInt(attrValueDefault[2]);
            } else {
                Calendar calendar = Calendar.getInstance();
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
                second = calendar.get(Calendar.SECOND);
            }
            // On first use only initTimeDialog runs. A later tap closes a dialog that is showing.
            // Otherwise it rebuilds the dialog with fresh values and shows it.
            if (timeDialog == null) {
                initTimeDialog(hour, minute, second);
            } else {
                if (timeDialog.isShowing()) {
                    timeDialog.dismiss();
                } else {
                    initTimeDialog(hour, minute, second);
                    timeDialog.show();
                }
            }
        }

        private void showDatePicker() {
            // Same rule as the time picker: for "v3" with device mode 0, the current value is
            // stored as startDate or endDate, chosen by register 42902 or 42907.
            if ("v3".equalsIgnoreCase(MyApplication.getVersionType()) && 0 == MyApplication.getDeviceMode()) {
                String attrValueDate = dataList.get(position).get("attr_value");
                int TempRegister = Integer.parseInt(dataList.get(position).get("register"));
                if (TempRegister == 42902) {
                    PreferenceUtil.putValue(context, "startDate", attrValueDate);
                    LogUtils.logInfo("SPUtil-set:startDate=" + attrValueDate);
                } else if (TempRegister == 42907) {
                    PreferenceUtil.putValue(context, "endDate", attrValueDate);
                    LogUtils.logInfo("SPUtil-set:endDate=" + attrValueDate);
                }
            }
            // The value is expected as "Y-M-D" or "M-D". For "M-D" the year comes from the first
            // part of row 0's value, or from this row's own first part when row 0 is empty.
            String[] attrValueDefault = dataList.get(position).get("attr_value").split("-");
            String[] defaultStartTimeValue = new String[3];
            if (TextUtils.isEmpty(dataList.get(0).get("attr_value"))) {
                defaultStartTimeValue[0] = attrValueDefault[0];
            } else {
                defaultStartTimeValue = dataList.get(0).get("attr_value").split("-");
            }
            // Values parsed before a failure are kept; the rest stay 0
            int year = 0;
            int month = 0;
            int day = 0;

            try {
                if (attrValueDefault.length == 3) {
                    year = Integer.parseInt(attrValueDefault[0]);
                    month = Integer.parseInt(attrValueDefault[1]);
                    day = Integer.parseInt(attrValueDefault[2]);
                } else if (attrValueDefault.length == 2) {
                    month = Integer.parseInt(attrValueDefault[0]);
                    day = Integer.parseInt(attrValueDefault[1]);
                    year = Integer.parseInt(defaultStartTimeValue[0]);
                }
            } catch (Exception e) {
                LogUtils.logInfo(e.getMessage());
            }
            // The parsed values hold only when the page did not come from "quick_setting". From
            // that page the picker always opens on today's date.
            DateValue date = new DateValue(year, month, day).useCurrentDate();
            year = date.getYear();
            month = date.getMonth();
            day = date.getDay();
            // Same toggle as the time picker: the first call only initialises, and later calls
            // either close the dialog or rebuild and show it.
            if (dateDialog == null) {
                initDateDialog(year, month, day);
            } else {
                if (dateDialog.isShowing()) {
                    dateDialog.dismiss();
                } else {
                    initDateDialog(year, month, day);
                    dateDialog.show();
                }
            }
        }

        /**
         * Year, month and day for the date picker. Month is 1-based, as parsed from the stored
         * value.
         */
        private class DateValue {
            private int year;

            private int month;

            private int day;

            public DateValue(int year, int month, int day) {
                this.year = year;
                this.month = month;
                this.day = day;
            }

            public int getYear() {
                return year;
            }

            public int getMonth() {
                return month;
            }

            public int getDay() {
                return day;
            }

            /**
             * This overrides the fields only when the activity is a SettingActivity reached from
             * "quick_setting", matched without regard to case. Otherwise it returns the values
             * unchanged.
             */
            public DateValue useCurrentDate() {
                if (activity != null && activity instanceof SettingActivity) {
                    String pageName = ((SettingActivity) activity).getFromPage();
                    if (pageName != null && pageName.equalsIgnoreCase("quick_setting")) {
                        year = Calendar.getInstance().get(Calendar.YEAR);
                        // Calendar.MONTH counts from 0, so 1 is added to keep the month 1-based:
                        // January gives 0 + 1 = 1.
                        month = Calendar.getInstance().get(Calendar.MONTH) + 1;
                        day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    }
                }
                return this;
            }
        }
    }
}
