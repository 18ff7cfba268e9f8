/*
 * Lists EsnInfo devices in a ListView and lets the user edit each device's name, ESN and address
 * in an InputDialog. getView binds four text fields per row and attaches three click listeners.
 * Each listener inflates an edit box, stores it in the shared editText field, attaches a matching
 * TextWatcher and opens the dialog. The watchers correct the text as it is typed. On confirm, the
 * trimmed text goes to the handler with what set to 60, 61 or 62 and arg1 set to the row position.
 * Because every click reassigns editText, the watchers and confirm always act on the box of the
 * most recently opened dialog.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.EsnInfo;
import com.huawei.pv.inverterapp.ui.dialog.InputDialog;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceListAdapter2 extends BaseAdapter {
    private Context context;
    private List<EsnInfo> devices = null;
    private Handler handler;
    /**
     * Working text of NameTextWatcher, rewritten on every change; it is held on the adapter, not
     * on the watcher.
     */
    private String currentText = null;
    /**
     * Edit box of the most recently opened dialog; each click listener sets it before building its
     * dialog, and every watcher and every confirm reads it.
     */
    private EditText editText = null;
    private String deviceNameRule;
    private String addressScale;
    private String deviceNameTitle;
    private String esnModifyTitle;
    private String addressModifyTitle;
    private String plcAddressNoChange;

    /**
     * 构造函数
     *
     * @param context  context
     * @param devices  devices
     * @param handler  handler
     */
    public DeviceListAdapter2(Context context, List<EsnInfo> devices, Handler handler) {
        // All dialog titles, rules and messages are resolved from resources once here, so the
        // click listeners reuse the same strings.
        this.devices = devices;
        this.context = context;
        this.handler = handler;
        this.deviceNameTitle = context.getString(R.string.device_name_change);
        this.esnModifyTitle = context.getString(R.string.device_esn_modify);
        this.addressModifyTitle = context.getString(R.string.device_address_modify);
        this.deviceNameRule = context.getString(R.string.device_name_rule);
        this.addressScale = context.getString(R.string.address_scale);
        this.plcAddressNoChange = context.getString(R.string.plc_address_no_change);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int idx) {
        return devices.get(idx);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewHolder holder;

        // Row views are inflated and looked up only when no recycled row is given; otherwise the
        // cached holder is taken from the row tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.device_list_item, null);
            holder = new ViewHolder();

            holder.groupNumView = (TextView) convertView.findViewById(R.id.group_num);
            holder.nameView = (TextView) convertView.findViewById(R.id.device_name);
            holder.esnView = (TextView) convertView.findViewById(R.id.device_esn);
            holder.ipView = (TextView) convertView.findViewById(R.id.port_ip);

            holder.nameLayout = (LinearLayout) convertView.findViewById(R.id.device_name_layout);
            holder.esnLayout = (LinearLayout) convertView.findViewById(R.id.device_esn_layout);
            holder.addressLayout = (LinearLayout) convertView.findViewById(R.id.device_address_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (devices != null && !devices.isEmpty()) {
            // The group_num field shows the model, and the port_ip field shows getEsnVersion,
            // which is the same value the address dialog edits.
            holder.groupNumView.setText(devices.get(position).getEsnModel());
            holder.nameView.setText(devices.get(position).getDeviceName());
            holder.esnView.setText(devices.get(position).getEsnNo());
            holder.ipView.setText(devices.get(position).getEsnVersion());
        }

        // Held final so each watcher compares against this row's stored values; the dialogs
        // themselves read devices.get(position) at click time.
        final EsnInfo device = devices.get(position);

        // Listeners are reattached on every bind, so a recycled row always opens dialogs for its
        // current position.
        holder.nameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                View inputDialogLayout = LayoutInflater.from(context).inflate(R.layout.edittext_dialog, null);
                // Overwrites the shared editText before the dialog is built, so the watcher and
                // confirm below read this box.
                editText = (EditText) inputDialogLayout.findViewById(R.id.content_txt);
                editText.addTextChangedListener(new NameTextWatcher(device));
                // Starts from the device's current name with deviceNameRule as the rule text; the
                // dialog's content is then replaced by inputDialogLayout just before show.
                InputDialog dialog = new InputDialog(context, deviceNameTitle, devices.get(position).getDeviceName(),
                        deviceNameRule, context.getResources().getString(R.string.upgrade_yes),
                        context.getResources().getString(R.string.cancel), true, true) {
                    @Override
                    public void confirm() {
                        // The base confirm runs before the text is read; the handler then gets
                        // what 60, the row position in arg1 and the trimmed name in obj.
                        super.confirm();
                        String value = editText.getText().toString();
                        Message msg = new Message();
                        msg.what = 60;
                        msg.arg1 = position;
                        msg.obj = value.trim();
                        handler.sendMessage(msg);
                    }
                };
                dialog.setContentView(inputDialogLayout);
                dialog.show();
            }
        });
        holder.esnLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                View inputDialogLayout = LayoutInflater.from(context).inflate(R.layout.edittext_dialog, null);
                editText = (EditText) inputDialogLayout.findViewById(R.id.content_txt);
                editText.addTextChangedListener(new EsnTextWatcher(device));
                // The ESN dialog reuses deviceNameRule as its rule text, and its confirm sends
                // what 61 with the trimmed ESN.
                InputDialog dialog = new InputDialog(context, esnModifyTitle, devices.get(position).getEsnNo(),
                        deviceNameRule, context.getResources().getString(R.string.upgrade_yes),
                        context.getResources().getString(R.string.cancel), true, true) {
                    @Override
                    public void confirm() {
                        super.confirm();
                        String value = editText.getText().toString();
                        Message msg = new Message();
                        msg.what = 61;
                        msg.arg1 = position;
                        msg.obj = value.trim();
                        handler.sendMessage(msg);
                    }
                };
                dialog.setContentView(inputDialogLayout);
                dialog.show();
            }
        });
        holder.addressLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the trimmed value is 249, only the plcAddressNoChange toast is shown and no
                // dialog opens.
                String topPortCode = devices.get(position).getEsnVersion().trim();
                if (!TextUtils.isEmpty(topPortCode) && "249".equals(topPortCode)) {
                    ToastUtil.showToast(plcAddressNoChange);
                    return;
                }
                View inputDialogLayout = LayoutInflater.from(context).inflate(R.layout.edittext_dialog, null);
                editText = (EditText) inputDialogLayout.findViewById(R.id.content_txt);
                editText.addTextChangedListener(new AddressTextWatcher(device));
                // Unlike the other two dialogs, the last flag is false and
                // setAddressRequired(true) is set below; confirm sends what 62 with the trimmed
                // address.
                InputDialog dialog = new InputDialog(context, addressModifyTitle,
                        devices.get(position).getEsnVersion(),
                        addressScale, context.getResources().getString(R.string.upgrade_yes),
                        context.getResources().getString(R.string.cancel), true, false) {
                    @Override
                    public void confirm() {
                        super.confirm();
                        String value = editText.getText().toString();
                        Message msg = new Message();
                        msg.what = 62;
                        msg.arg1 = position;
                        msg.obj = value.trim();
                        handler.sendMessage(msg);
                    }
                };
                dialog.setAddressRequired(true);
                dialog.setContentView(inputDialogLayout);
                dialog.show();
            }
        });
        return convertView;
    }

    /**
     * Accepts 1 to 30 characters drawn from ASCII letters, digits and the listed punctuation. The
     * pattern is anchored at both ends, so find succeeds only on a whole valid string. For example
     * INV-01 passes, while INV 01 fails on the space; colons, quotes, backslashes and the pipe
     * character also fail.
     */
    private boolean isValidName(String name) {
        Pattern p = Pattern.compile("^[0-9a-zA-Z`~!@#$%^&\\*()\\-_=+\\{\\}\\[\\]\\;\\,\\.\\<\\>\\?\\/]{1,30}+$");
        Matcher m = p.matcher(name);
        return m.find();
    }

    /**
     * Caches a row's views in its tag so that rebinding skips findViewById.
     */
    private static class ViewHolder {
        private TextView groupNumView = null;
        private TextView nameView = null;
        private TextView esnView = null;
        private TextView ipView = null;
        private LinearLayout nameLayout = null;
        private LinearLayout esnLayout = null;
        private LinearLayout addressLayout = null;
    }

    /**
     * Filters the name as it is typed, using the row's device only to skip all checks while the
     * text equals the stored name.
     */
    private class NameTextWatcher implements TextWatcher {
        EsnInfo device;

        NameTextWatcher(EsnInfo device) {
            this.device = device;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Validation reads the trimmed box text, while the removal below works on the
            // untrimmed s.
            currentText = editText.getText().toString().trim();
            if (currentText.equals(device.getDeviceName())) {
                return;
            }
            if (currentText != null && currentText.length() > 0) {
                // On invalid input, the count characters inserted at start are cut out of s.
                // Example: inserting a space into ab at start 1 gives a b, and 1+1=2 is less than
                // 3, so a plus b restores ab. Typing the space at the end gives start 2 and count
                // 1, so only the prefix ab is kept.
                if (!isValidName(currentText)) {
                    ToastUtil.showLongToast(editText.getResources().getString(R.string.esn_device_name_msg));
                    String rawText = s.toString();
                    if ((start + count) < rawText.length()) {
                        currentText = rawText.substring(0, start)
                                + rawText.substring(start + count, rawText.length());
                        // setText fires this watcher again with the corrected text, which then
                        // passes the checks.
                        editText.setText(currentText);
                    } else {
                        editText.setText(rawText.substring(0, start));
                    }
                    currentText = editText.getText().toString();
                    // Moves the cursor to the end, because setText resets it.
                    editText.setSelection(currentText.length());
                }
                // Names that pass the 30-character pattern are still cut to 20; a 25-character
                // paste keeps only its first 20.
                if (currentText.length() > 20) {
                    ToastUtil
                            .showLongToast(context.getResources().getString(R.string.esn_device_name_max_length_msg));
                    currentText = currentText.substring(0, 20);
                    editText.setText(currentText);
                    editText.setSelection(currentText.length());
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Applies the same filtering as NameTextWatcher to the ESN, with its own error message and a
     * local variable in place of currentText.
     */
    private class EsnTextWatcher implements TextWatcher {
        EsnInfo device;

        EsnTextWatcher(EsnInfo device) {
            this.device = device;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String esnStr = editText.getText().toString().trim();
            if (esnStr.equals(device.getEsnNo())) {
                return;
            }
            if (esnStr != null && esnStr.length() > 0) {
                // Invalid input is spliced out of s exactly as in the name watcher.
                if (!isValidName(esnStr)) {
                    ToastUtil.showLongToast(editText.getResources().getString(R.string.sn_name_rule_msg));
                    String rawText = s.toString();
                    if ((start + count) < rawText.length()) {
                        esnStr = rawText.substring(0, start) + rawText.substring(start + count, rawText.length());
                        editText.setText(esnStr);
                    } else {
                        editText.setText(rawText.substring(0, start));
                    }
                    esnStr = editText.getText().toString();
                    editText.setSelection(esnStr.length());
                }
                // The 20-character cap applies to ESNs too and reuses the name-length message.
                if (esnStr.length() > 20) {
                    ToastUtil
                            .showLongToast(context.getResources().getString(R.string.esn_device_name_max_length_msg));
                    esnStr = esnStr.substring(0, 20);
                    editText.setText(esnStr);
                    editText.setSelection(esnStr.length());
                }

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Keeps the address to digits only, with a value from 1 to 247.
     */
    private class AddressTextWatcher implements TextWatcher {
        EsnInfo device;

        AddressTextWatcher(EsnInfo device) {
            this.device = device;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String scadaStr = editText.getText().toString().trim();
            if (scadaStr.equals(device.getEsnVersion())) {
                return;
            }
            if (scadaStr != null && scadaStr.length() > 0) {
                String scadaDataStr;
                // Digits-only text is parsed; a value too large for an int fails to parse and
                // becomes 0, which is then out of range.
                if (TextUtils.isDigitsOnly(scadaStr)) {
                    int scadaData;
                    try {
                        scadaData = Integer.parseInt(scadaStr);
                    } catch (NumberFormatException e) {
                        scadaData = 0;
                    }
                    // Out-of-range values drop the last character, not the inserted one. Example:
                    // 24 plus 8 gives 248, which is above 247, so 24 is restored; typing 0 alone
                    // leaves an empty box. Because setText re-enters the watcher, a long number
                    // loses one digit per pass until it is in range or empty.
                    if ((scadaData < 1 || scadaData > 247)) {
                        ToastUtil.showLongToast(context.getResources().getString(R.string.address_scale));
                        scadaDataStr = scadaStr.substring(0, scadaStr.length() - 1);
                        editText.setText(scadaDataStr);
                        editText.setSelection(editText.getText().length());
                    }
                } else {
                    ToastUtil.showLongToast(context.getResources().getString(R.string.address_scale));
                    String rawText = s.toString();
                    if ((start + count) < rawText.length()) {
                        scadaStr = rawText.substring(0, start) + rawText.substring(start + count, rawText.length());
                        editText.setText(scadaStr);
                    } else {
                        editText.setText(rawText.substring(0, start));
                    }
                    scadaDataStr = editText.getText().toString();
                    editText.setSelection(scadaDataStr.length());
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
