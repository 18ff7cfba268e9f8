/*
 * Shows a list that holds a count of up to 16 entries followed by one address per entry, lets the
 * user edit each value in a range-checked dialog, and writes the values to the device on a
 * background thread. The launching intent's extras fill the list in onCreate. Each edit updates
 * the shared items list, and editing the count changes how many address rows ItemAdapter shows.
 * sendSettings writes the count first and then each visible address, and posts one Message per
 * write to handler. handler marks the row passed or failed on the main thread, and the adapter
 * draws a pass or fail icon only for rows the send has reached.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.ParamItem;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.input.DecimalPlaceWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumericKeyListener;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Back, the back key and the relabelled cancel control all finish with result code 202; only the
 * confirm control starts a write.
 */
public class BoxNumberSettingActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView = null;

    /**
     * Index 0 holds the count and indexes 1 to 16 hold the addresses in order, so row i of the
     * list and address write i both use items.get(i).
     */
    private List<ParamItem> items = null;
    private ListView listView = null;

    // all select
    private LinearLayout selectAllLayout = null;
    private ImageView selectAllIcon = null;
    private TextView selectAllText = null;

    private TextView confirmButton = null;
    private ItemAdapter itemAdapter;

    /**
     * Sets how many address rows are shown (getCount returns boxCount + 1) and how many address
     * writes sendSettings makes. It stays 0 when the extra cannot be parsed.
     */
    private int boxCount = 0;
    /**
     * Highest row index the current send has reached. -1 means no send has started, so no row
     * shows a status icon; the worker thread sets it to 0 after the count write and adds 1 after
     * each address write.
     */
    private int sentCount = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_deal);
        initViews();

        // A missing intent or missing extras finishes the activity at once, so loadArguments,
        // which creates the list and its adapter, only runs with a bundle.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                loadArguments(bundle);
            } else {
                LogUtils.logInfo("boxNumber bundle is null");
                finish();
            }
        } else {
            LogUtils.logInfo("boxNumber mIntent is null");
            finish();
        }
    }

    private void loadArguments(Bundle b) {
        items = new ArrayList<ParamItem>();

        // The count is kept as the raw string for display and parsed separately. For a value like
        // "abc", the exception is logged, boxCount stays 0, and only the count row is listed.
        String controlNumber = b.getString("controlNumber");
        try {
            boxCount = Integer.parseInt(controlNumber);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("get controlNumber NumberFormatException :" + controlNumber);
        }
        // The fourth argument is the allowed range string. Later code reads it back through
        // getUnit() both for the dialog hint and for the range check, and type 0 means no status
        // icon.
        ParamItem paramItem = new ParamItem(getString(R.string.control_box_number), controlNumber,
            0, "[1,16]");
        items.add(paramItem);

        // All 16 address rows are always built, even when the count is smaller. Raising the count
        // later only reveals rows that already hold their extras, "controlAddress1" to
        // "controlAddress16".
        for (int i = 0; i < 16; i++) {
            String controlAddress = b.getString("controlAddress" + (i + 1));
            ParamItem address = new ParamItem(getString(R.string.control_address) + (i + 1), controlAddress,
                0, "[1,247]");
            items.add(address);
        }
        itemAdapter = new ItemAdapter();
        listView.setAdapter(itemAdapter);
    }

    private void initViews() {
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.main_layout);
        themeHelper.adjustView(layout);
        titleView = (TextView)findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getString(R.string.control_box_setting));
        ImageView backView = (ImageView)findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        backView.setOnClickListener(this);

        listView = (ListView)findViewById(R.id.select_items);

        selectAllLayout = (LinearLayout)findViewById(R.id.select_all);
        selectAllIcon = (ImageView)findViewById(R.id.select_all_iv);
        // The screen's select-all controls are reused as a cancel button: the icon is hidden and
        // the text is replaced, and onClick treats all three ids like back.
        selectAllIcon.setVisibility(View.GONE);
        selectAllText = (TextView)findViewById(R.id.select_all_tv);
        selectAllText.setText(getString(R.string.cancel));
        confirmButton = (TextView)findViewById(R.id.confirm_select);

        selectAllLayout.setOnClickListener(this);
        selectAllIcon.setOnClickListener(this);
        selectAllText.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ClickDebouncer drops rapid repeat taps so one tap opens one dialog. The position
                // matches the items index because the adapter shows items in order.
                if (ClickDebouncer.isRapidClick()) {
                    return;
                }

                showEditDialog(position);
            }
        });
    }

    private void showEditDialog(final int position) {
        final ParamItem item = items.get(position);

        View editView = LayoutInflater.from(BoxNumberSettingActivity.this).inflate(R.layout.dialog_edit, null);
        final EditText editText = (EditText)editView.findViewById(R.id.setting_edit);
        TextView rangeTv = (TextView)editView.findViewById(R.id.rang_tv);
        editText.setKeyListener(new NumericKeyListener());
        editText.setText(item.getValue());
        // Puts the cursor after the prefilled value so typing appends to it.
        editText.setSelection(editText.getText().toString().length());
        // The hint shows the row's range text, for example "[1,247]" for an address row.
        rangeTv.setText(getString(R.string.input_range_hint_tv) + item.getUnit());
        editText.addTextChangedListener(new DecimalPlaceWatcher("", editText));

        showSettingDialog(editView, item, position);
    }

    private void showSettingDialog(View editView, ParamItem item, int position) {
        final EditText editText = (EditText)editView.findViewById(R.id.setting_edit);

        CustomViewDialog dialog = new CustomViewDialog(this, item.getName(), editView, getString(R.string.cancel),
            getString(R.string.set_str), true, true) {
            @Override
            public void onRightClick() {
                super.onRightClick();
                // Checks run in this order: empty text, parse to double, range check, then store.
                // Each failure shows a toast and returns, so dismiss() at the end is reached only
                // with a valid value.
                String valueStr = editText.getText().toString();
                LogUtils.logInfo("to set value:" + valueStr + ",valRange:" + item.getUnit());

                if (TextUtils.isEmpty(valueStr)) {
                    ToastUtil.showToast(BoxNumberSettingActivity.this.getString(R.string.input_value_msg));
                    return;
                }

                String valRange = item.getUnit();
                double inputValue;

                try {
                    inputValue = Double.parseDouble(editText.getText().toString());
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("input data error NumberFormatException:" + e.getMessage());
                    ToastUtil.showToast(BoxNumberSettingActivity.this.getString(R.string.range_msg)
                        + "(" + valRange + ")");
                    return;
                }

                // A non-empty message means the range check failed.
                String errMsg = validateRange(valRange, inputValue);

                // deal with input error
                if (!TextUtils.isEmpty(errMsg)) {
                    ToastUtil.showToast(errMsg);
                    return;
                }
                applyValue(inputValue);

                // hide input method
                InputMethodManager imm = (InputMethodManager)InverterConfig.getCurrentActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                dismiss();
            }

            private void applyValue(double inputValue) {
                // The cast drops any fraction, so 3.7 would be stored as "3".
                int thisVal = (int)inputValue;
                items.get(position).setValue("" + thisVal);
                // Row 0 is the count. Updating boxCount before refreshList makes getCount grow or
                // shrink at once: a count of 3 shows 4 rows, the count plus addresses 1 to 3.
                if (position == 0) {
                    boxCount = thisVal;
                }
                refreshList();
            }

            @Override
            public void onLeftClick() {
                InputMethodManager imm = (InputMethodManager)InverterConfig.getCurrentActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                super.onLeftClick();
            }

            private String validateRange(String valRange, double inputValue) {
                // The check uses the edit text string, not the parsed double. On failure the
                // message wraps the range in parentheses, giving the range_msg text followed by
                // "([1,247])" for an address row.
                boolean inputOk = AttrRangeService.isValueInRange(valRange, editText.getText().toString());
                if (!inputOk) {
                    return BoxNumberSettingActivity.this.getString(R.string.range_msg) + "(" + valRange + ")";
                }
                return null;
            }
        };
        // The dismiss listener hides the keyboard however the dialog closes. Setting it not
        // cancelable means only the two buttons can close it.
        dialog.setOnDismissListener(createDismissListener(editText));
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * refresh list
     */
    private void refreshList() {
        // This also covers a call before loadArguments has created the adapter; that case builds
        // the adapter and attaches it.
        if (itemAdapter != null) {
            itemAdapter.notifyDataSetChanged();
        } else {
            itemAdapter = new ItemAdapter();
            listView.setAdapter(itemAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.select_all:
            case R.id.select_all_iv:
            case R.id.select_all_tv:
            case R.id.back_bt:
                BoxNumberSettingActivity.this.setResult(202);
                BoxNumberSettingActivity.this.finish();
                break;
            case R.id.confirm_select:
                if (ClickDebouncer.isRapidClick()) {
                    return;
                }
                sendSettings();
                break;
            default:
                break;
        }
    }

    /**
     * The progress indicator stays up until the worker thread finishes the last write and hides
     * it.
     */
    private void sendSettings() {
        ProgressUtil.showProgress(getString(R.string.set_config_msg), false);

        // When an earlier send reached any address row, sentCount goes back to -1 and the list
        // refreshes so the old icons are cleared before the new run.
        if (sentCount > 0) {
            sentCount = -1;
            refreshList();
        }

        Thread sendTh = new Thread() {
            @Override
            public void run() {
                RegisterWriter registerWriter = new RegisterWriter();
                // boxCount
                RegisterData resp = registerWriter.writeValue(BoxNumberSettingActivity.this, 0xABF0, 1, "" + boxCount, 1,
                    false, 1);
                sentCount = 0;
                Message msg = Message.obtain();
                msg.arg1 = 0;
                if (resp != null && resp.isSuccess()) {
                    msg.what = 200;
                } else {
                    msg.what = 100;
                }
                postResult(msg);

                // The address writes run whether or not the count write succeeded. Row i's value
                // goes to the address chosen below, and each result is posted with arg1 = i.
                for (int i = 1; i <= boxCount; i++) {
                    int address = DeviceUtil.getLicenseAddrSS();
                    // Rows 1 to 4 each take their address from a separate DeviceUtil getter. The
                    // value set before the switch is replaced in case 1, and any row past 4 is set
                    // again below.
                    switch (i) {
                        case 1:
                            address = DeviceUtil.getLicenseAddrSS();
                            break;
                        case 2:
                            address = DeviceUtil.getLicenseAddrRR();
                            break;
                        case 3:
                            address = DeviceUtil.getLicenseAddrH();
                            break;
                        case 4:
                            address = DeviceUtil.getLicenseAddrI();
                            break;
                        default:
                            break;
                    }
                    // addresses from the fifth one on are consecutive registers
                    if (i >= 5) {
                        // For example, row 5 writes to 0xAC3B, row 6 to 0xAC3C and row 16 to
                        // 0xAC46.
                        address = 0xAC3B + (i - 5);
                    }
                    resp = registerWriter.writeValue(BoxNumberSettingActivity.this, address, 1, items.get(i).getValue(),
                        1, false, 1);
                    // This goes up before the message is posted, so by the time handler updates
                    // row i, sentCount is already at least i and the adapter will draw that row's
                    // icon.
                    sentCount++;
                    msg = Message.obtain();
                    msg.arg1 = i;
                    if (resp != null && resp.isSuccess()) {
                        msg.what = 200;
                    } else {
                        msg.what = 100;
                    }
                    postResult(msg);
                }
                ProgressUtil.hideProgress();
            }
        };
        sendTh.start();
    }

    /**
     * Shows only the first boxCount + 1 entries of items. Row 0 uses its own layout and a bold
     * divider.
     */
    class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return boxCount + 1;
        }

        @Override
        public Object getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            final ParamItem item = items.get(pos);
            View v = null;
            if (pos == 0) {
                v = LayoutInflater.from(BoxNumberSettingActivity.this).inflate(R.layout.item_textview3, null);
            } else {
                v = LayoutInflater.from(BoxNumberSettingActivity.this).inflate(R.layout.item_textview2, null);
            }

            TextView itemNameView = (TextView)v.findViewById(R.id.setting_name_view);
            TextView itemDesView = (TextView)v.findViewById(R.id.setting_description_view);
            ImageView refreshImg = (ImageView)v.findViewById(R.id.refresh_img);
            LinearLayout divideLayout = (LinearLayout)v.findViewById(R.id.divider_layout);
            LinearLayout divideLayoutBold = (LinearLayout)v.findViewById(R.id.divider_layout_bold);

            // Type 1 (pass) and type 2 (fail) are set by handler. An icon is drawn only for rows
            // at or below sentCount, so rows the current send has not reached stay blank even if
            // an earlier run marked them.
            if (BoxNumberSettingActivity.this.sentCount >= pos) {
                if (item.getType() == 1) {
                    refreshImg.setBackgroundResource(R.drawable.check_pass);
                    refreshImg.setVisibility(View.VISIBLE);
                } else if (item.getType() == 2) {
                    refreshImg.setBackgroundResource(R.drawable.check_fail);
                    refreshImg.setVisibility(View.VISIBLE);
                } else {
                    refreshImg.setVisibility(View.GONE);
                }
            } else {
                refreshImg.setVisibility(View.GONE);
            }

            if (pos == 0) {
                divideLayout.setVisibility(View.GONE);
                divideLayoutBold.setVisibility(View.VISIBLE);
            } else {
                divideLayoutBold.setVisibility(View.GONE);
                divideLayout.setVisibility(View.VISIBLE);
            }

            itemNameView.setText(item.getName());
            itemDesView.setText(item.getValue());
            themeHelper.adjustView(v);

            return v;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * Reads handler once into a local, so the null check and the send use the same reference.
     * After onDestroy sets the field to null, results from a running send are dropped.
     */
    private void postResult(Message msg) {
        Handler h = handler;
        if (h != null) {
            h.sendMessage(msg);
        }
    }

    private DialogInterface.OnDismissListener createDismissListener(EditText editText) {
        return new KeyboardHideListener(editText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending result messages are removed before handler is set to null, so no queued message
        // can change the list after the activity is destroyed.
        if (handler != null) {
            handler.removeMessages(200);
            handler.removeMessages(100);
        }

        handler = null;
    }

    /**
     * Created on the main thread with the activity, so messages posted from the worker thread run
     * on the main thread. what 200 marks row arg1 as passed (type 1), what 100 marks it as failed
     * (type 2), and each updates the list.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 200) {
                int index = msg.arg1;
                items.get(index).setType(1);
                refreshList();
            } else if (msg.what == 100) {
                int index = msg.arg1;
                items.get(index).setType(2);
                refreshList();
            }
        }
    };

    /**
     * Handles the back key by returning result 202 and finishing the activity.
     *
     * @param keyCode
     *            The value in event.getKeyCode().
     * @param event
     *            Description of the key event.
     * @return False when the back key was handled, otherwise the default result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled, with repeat count 0. Repeats while the key is held go
        // to the default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
            BoxNumberSettingActivity.this.setResult(202);
            BoxNumberSettingActivity.this.finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static, holding only the EditText, and used as the dismiss listener for every edit dialog to
     * hide the keyboard from that field's window.
     */
    private static class KeyboardHideListener implements DialogInterface.OnDismissListener {
        private final EditText editText;

        private KeyboardHideListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            InputMethodManager imm = (InputMethodManager)InverterConfig.getCurrentActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

}
