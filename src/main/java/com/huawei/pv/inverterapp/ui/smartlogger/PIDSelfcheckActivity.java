/*
 * Shows a device's self-check values on one screen and lets the user change the control mode and
 * set a voltage. onCreate wires the views, reads an allowed voltage range from the local attribute
 * table and starts loading. Each fetchData call runs off the UI thread: it waits for
 * PIDMainActivity's polling to stop, reads five registers in one batch, publishes them in dataMap
 * and posts message 1. The handler then fills the text views and shows the voltage row only while
 * manual control is not "0". The mode row opens a chooser whose result is written back into
 * dataMap. The voltage row opens an input dialog that checks the number against the stored range
 * and writes it from a separate thread, which posts message 2 to reload and restart refresh.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.update.MultiRegisterReader;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.db.DatabaseHelper;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.EnumWorkModeActivity;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumericKeyListener;
import com.huawei.pv.inverterapp.ui.smartlogger.input.DecimalPlaceWatcher;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PID自检
 */
public class PIDSelfcheckActivity extends BaseAutoRefreshenActivity {
    private TextView titleView;
    private ImageView backButton;
    private RelativeLayout manualControlLayout;
    private TextView manualControlData;
    private RelativeLayout setVoltageLayout;
    private TextView setVoltageData;
    private TextView outputVoltageData;
    private TextView outputCurrentData;
    private TextView runningStateData;
    /**
     * Used only to write the entered voltage back to the device in sendConfigAsync.
     */
    private AttrRangeService service;
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    private Context context = this;
    /**
     * Holds "0" or "1" as set by the handler, and is passed to the chooser so it can mark the
     * current mode.
     */
    private String workModeValue = "";
    private String modeOffText = "";
    private String modeOnText = "";
    /**
     * Volatile because fetchData replaces it on a worker thread while the handler and
     * onActivityResult read or change it on the UI thread.
     */
    private volatile Map<String, String> dataMap = null;
    private Cursor cursor = null;
    /**
     * Raw range text from column 8 of the attribute row, expected in a bracketed "low,high" form:
     * the set button strips the first and last characters and splits on the comma, so "[0,500]"
     * gives a low of 0 and a high of 500.
     */
    private String voltageRange = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pid_selfcheck);
        service = new AttrRangeService(this, context);
        modeOffText = this.getResources().getString(R.string.operation_mode0);
        modeOnText = this.getResources().getString(R.string.operation_mode1);
        // Must run before onFilter, because onFilter writes into titleView, which onShow2 looks
        // up.
        onShow2();
        onFilter();
    }

    private void onShow2() {
        LinearLayout pidSelcheckMainLayout =
            (LinearLayout) findViewById(R.id.pid_selcheck_main_layout);
        LayoutUtil.adaptLayout(pidSelcheckMainLayout);
        titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        manualControlLayout = (RelativeLayout) findViewById(R.id.pid_selcheck_manual_control);
        manualControlData =
            (TextView) findViewById(R.id.pid_selcheck_manual_control_data);
        setVoltageLayout = (RelativeLayout) findViewById(R.id.pid_selcheck_set_voltage);
        setVoltageData =
            (TextView) findViewById(R.id.pid_selcheck_set_voltage_data);
        // Stays hidden until the first poll reports a manual-control value other than "0".
        setVoltageLayout.setVisibility(View.GONE);
        outputVoltageData =
            (TextView) findViewById(R.id.pid_selcheck_output_voltage_data);
        outputCurrentData =
            (TextView) findViewById(R.id.pid_selcheck_output_current_data);
        runningStateData =
            (TextView) findViewById(R.id.pid_selcheck_running_state_data);
        bindListeners();
    }

    private void onFilter() {
        String title = this.getResources().getString(R.string.setting_fun);
        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A bundle without a "title" entry yields null here, which replaces the default
                // title.
                title = bundle.getString("title");
            }
        }
        // Created before the first load so that onActivityResult has a map to write into even
        // before any poll has finished.
        dataMap = new HashMap<String, String>();
        titleView.setText(title);
        // Runs a synchronous database read on the UI thread so voltageRange is filled before the
        // dialog can be opened.
        queryAttrRange("14107");
        loadDataWithDialog(false);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        manualControlLayout.setOnClickListener(this);
        setVoltageLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.back_bt) {
            finish();
        } else if (id == R.id.pid_selcheck_manual_control) {
            Intent intent = new Intent(PIDSelfcheckActivity.this, EnumWorkModeActivity.class);
            intent.putExtra("valueCheck", workModeValue);
            // The result is accepted in onActivityResult only when the chooser returns result code
            // 200, whatever the request code.
            startActivityForResult(intent, 200);
        } else if (id == R.id.pid_selcheck_set_voltage) {
            // Refresh stays off while the dialog is open so a poll cannot overwrite the field
            // being edited; the what == 2 branch of the handler, or cancel, turns it back on.
            setAutoRunning(false);
            LayoutInflater factory = LayoutInflater.from(context);
            final View textEntryView = factory.inflate(R.layout.dialog_edit, null);
            EditText etSetting = (EditText) textEntryView.findViewById(R.id.setting_edit);
            TextView rangTV = (TextView) textEntryView.findViewById(R.id.rang_tv);
            String setStr = setVoltageData.getText().toString();
            if (setStr == null || "0".equals(setStr)) {
                etSetting.setText("0");
            } else {
                etSetting.setText(setStr);
            }
            etSetting.setText(setStr);
            // The hint shows the range text exactly as stored, brackets included.
            rangTV.setText(context.getResources().getString(R.string.input_range_hint_tv)
                + voltageRange);
            etSetting.addTextChangedListener(new DecimalPlaceWatcher("1000", etSetting));
            etSetting.setKeyListener(new NumericKeyListener());
            // Touching the field selects all of its text and raises the keyboard, so typing
            // replaces the old value.
            etSetting.setOnTouchListener(touchSelectListener);
            showSetVoltageDialog(textEntryView);
        }
    }

    @Override
    protected void fetchData() {
        super.fetchData();
        // 如果PIDMain界面在自动刷新，就先等它停止
        int i = 0;
        // Polls up to 20 times, 500 ms apart (about 10 s), while PIDMainActivity reports that it
        // is still running, clearing the loading flag on each pass.
        while (PIDMainActivity.onShow2() && i < 20) {
            InverterConfig.setLoading(false, 56);
            i++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait PIDMainActivity run end" + e.getMessage());
            }
            // On the 20th pass the other screen is forced inactive and sending is allowed again;
            // the loop then ends because i is no longer below 20.
            if (i >= 20) {
                LogUtils.logInfo("wait PIDMainActivity run end over 10s");
                PIDMainActivity.setActive(false);
                MyApplication.setCanSend(true);
            }
        }
        // fetch data, while getting running state
        InverterConfig.setLoading(true, 57);
        MyApplication.setCanSend(true);
        // The head byte is global and shared with PLCMainActivity, which resets it from its own
        // device number, so it is set to 1 again on every poll.
        FrameHead.setHead((byte) 1);
        // Replaced on every poll; if the read fails the map is empty for this cycle. It is
        // built on this worker thread, published only when complete, and read on the UI thread in
        // the handler.
        Map<String, String> polled = new HashMap<String, String>();
        List<RegisterReadData> regDataList = new ArrayList<RegisterReadData>();
        // The second argument of each entry is the key that the handler later reads from dataMap.
        regDataList.add(new RegisterReadData(45001, "manual_control", 1, 1, 1, ""));
        regDataList.add(new RegisterReadData(45002, "set_voltage", 1, 1, 10, ""));
        regDataList.add(new RegisterReadData(35067, "output_voltage", 1, 3, 10, ""));
        regDataList.add(new RegisterReadData(35068, "output_current", 1, 3, 1, ""));
        regDataList.add(new RegisterReadData(35066, "running_state", 1, 1, 1, ""));
        MultiRegisterReader regHelper = new MultiRegisterReader();
        RegisterData readData = regHelper.readWithRetry(this, regDataList);
        if (readData.isSuccess()) {
            polled = readData.getCompoundReadsData();
        }
        dataMap = polled;
        // handler is null after onDestroy, so a poll that finishes after the screen closes posts
        // nothing.
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (1 == msg.what) {
                    // Called before any view update so the next cycle is still requested if a
                    // later line throws into the catch below.
                    scheduleRefresh();
                    // Any value other than "0" counts as manual control on, including a missing
                    // key: after a failed read the map is empty, so the screen shows the "on" text
                    // and the voltage row.
                    if (dataMap.get("manual_control") != null
                        && "0".equals(dataMap.get("manual_control"))) {
                        manualControlData.setText(modeOffText);
                        setVoltageLayout.setVisibility(View.GONE);
                        workModeValue = "0";
                    } else {
                        manualControlData.setText(modeOnText);
                        setVoltageLayout.setVisibility(View.VISIBLE);
                        workModeValue = "1";
                    }
                    setVoltageData.setText(dataMap.get("set_voltage"));
                    outputVoltageData.setText(dataMap.get("output_voltage"));
                    outputCurrentData.setText(dataMap.get("output_current"));
                    // When the map is empty, running_state is null, parseInt throws, and the catch
                    // logs it, so the running-state text keeps its previous value.
                    runningStateData.setText(reportMessage(dataMap.get("running_state")));
                } else if (2 == msg.what) {
                    // Message 2 comes only from sendConfigAsync and carries the write result; a
                    // failed write shows the device's error message.
                    RegisterData result = (RegisterData) msg.obj;
                    if (result != null && result.isSuccess()) {
                        ToastUtil.showToast(PIDSelfcheckActivity.this.getResources().getString(
                            R.string.set_success));
                    } else if (result != null) {
                        ToastUtil.showToast(result.getErrMsg());
                    }
                    // Reloads at once and restarts refresh, undoing the pause set when the voltage
                    // dialog was opened.
                    loadDataOptional(true, false);
                    setAutoRunning(true);
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception PLCReal:" + e.getMessage());
            }
        }
    };

    /**
     * Maps codes 0 to 11 to their status strings and every other number to an empty string; text
     * that is not an integer throws NumberFormatException to the caller.
     */
    private String reportMessage(String message) {
        int data = Integer.parseInt(message);
        String retMsg = "";
        switch (data) {
            case 0:
                retMsg = getResources().getString(R.string.pid_status0);
                break;
            case 1:
                retMsg = getResources().getString(R.string.pid_status1);
                break;
            case 2:
                retMsg = getResources().getString(R.string.pid_status2);
                break;
            case 3:
                retMsg = getResources().getString(R.string.pid_status3);
                break;
            case 4:
                retMsg = getResources().getString(R.string.pid_status4);
                break;
            case 5:
                retMsg = getResources().getString(R.string.pid_status5);
                break;
            case 6:
                retMsg = getResources().getString(R.string.pid_status6);
                break;
            case 7:
                retMsg = getResources().getString(R.string.pid_status7);
                break;
            case 8:
                retMsg = getResources().getString(R.string.pid_status8);
                break;
            case 9:
                retMsg = getResources().getString(R.string.pid_status9);
                break;
            case 10:
                retMsg = getResources().getString(R.string.pid_status10);
                break;
            case 11:
                retMsg = getResources().getString(R.string.pid_status11);
                break;
            default:
                retMsg = "";
                break;
        }
        return retMsg;
    }

    private void showSetVoltageDialog(View textEntryView) {
        final EditText etSetting = (EditText) textEntryView.findViewById(R.id.setting_edit);

        // Left button cancels and right button sets; each override below restores refresh or
        // starts the write.
        CustomViewDialog normalDia = new CustomViewDialog(context,
            textEntryView.getResources().getString(R.string.debug_output_voltage),
            textEntryView, context.getResources().getString(R.string.cancel),
            context.getResources().getString(R.string.set_str), true, true) {
            @Override
            public void onLeftClick() {
                InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                    INPUT_METHOD_SERVICE);
                // Hides the keyboard, closes the dialog through the base class, then reloads and
                // turns refresh back on, since no write will post message 2.
                imm.hideSoftInputFromWindow(etSetting.getWindowToken(), 0);
                super.onLeftClick();
                loadDataOptional(true, false);
                setAutoRunning(true);
            }

            @Override
            public void onRightClick() {
                super.onRightClick();
                InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                    INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSetting.getWindowToken(), 0);
                String etValue = etSetting.getText().toString();
                String[] rangeValue =
                    voltageRange.substring(1, (voltageRange.length() - 1)).split(",");
                try {
                    Double rangeLow = Double.parseDouble(rangeValue[0]);
                    Double rangeHigh = Double.parseDouble(rangeValue[1]);
                    if (etValue != null && !"".equals(etValue)) {
                        Double value = Double.parseDouble(etValue);
                        // Both bounds are inclusive: with "[0,500]" an entry of 500 is sent, while
                        // 500.1 or -1 only shows the range toast.
                        if (rangeLow <= value && value <= rangeHigh) {
                            // Writes the entered text, not the parsed double, to register 45002,
                            // the same address polled as "set_voltage".
                            sendConfigAsync(45002, 1, etValue, 10);
                            // The dialog closes only after a valid value; invalid or empty input
                            // leaves it open with a toast, and refresh stays paused until message
                            // 2 arrives.
                            dismiss();
                        } else {
                            ToastUtil.showToast(PIDSelfcheckActivity.this.getResources()
                                .getString(R.string.input_range_hint_tv)
                                + voltageRange);
                        }
                    } else {
                        ToastUtil.showToast(PIDSelfcheckActivity.this.getResources().getString(
                            R.string.input_range_hint_tv)
                            + voltageRange);
                    }
                } catch (Exception e1) {
                    // A range or entry that does not parse as a number is only logged and the
                    // dialog stays open.
                    LogUtils.logInfo("PIDSelfcheckActivity:"+e1.toString());
                }
            }
        };
        normalDia.setOnShowListener(createShowListener(etSetting));
        normalDia.setOnDismissListener(createDismissListener(etSetting));
        // With cancel turned off, only the two buttons can close the dialog, so one of their
        // refresh-restoring paths is taken.
        normalDia.setCancelable(false);
        normalDia.show();
    }

    private DialogInterface.OnShowListener createShowListener(EditText editText) {
        return new EditTextShowListener(editText);
    }

    private DialogInterface.OnDismissListener createDismissListener(EditText editText) {
        return new EditTextDismissListener(editText);
    }

    /**
     * Static and shared by every dialog; it casts the touched view to EditText, so it must be
     * attached only to edit fields. Returning true consumes the touch, so the text stays fully
     * selected instead of placing a cursor.
     */
    private static View.OnTouchListener touchSelectListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            EditText etSetting = (EditText) v;
            etSetting.setSelectAllOnFocus(true);
            etSetting.selectAll();
            InputMethodManager inputMgr =
                (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(INPUT_METHOD_SERVICE);
            inputMgr.showSoftInput(etSetting, 2);
            return true;
        }
    };

    /**
     * Holds only the edit field, so the listener keeps no reference to the activity itself.
     */
    private static class EditTextShowListener implements DialogInterface.OnShowListener {
        private final EditText editText;

        private EditTextShowListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            editText.setSelectAllOnFocus(true);
            editText.selectAll();
            InputMethodManager inputMgr =
                (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(INPUT_METHOD_SERVICE);
            inputMgr.showSoftInput(editText, 2);
        }
    }


    /**
     * send 发送设置值
     * 
     */
    private void sendConfigAsync(final int registerAddress, final int registerType,
        final String value, final int interval) {
        // The write runs on its own thread because fetchRegisterValue blocks; the progress message
        // is shown first and the handler answers with message 2. When the service returns null no
        // message is posted.
        new Thread() {
            @Override
            public void run() {
                ProgressUtil
                    .showProgress(context.getResources().getString(R.string.set_config_msg), false);
                RegisterData result =
                    service.fetchRegisterValue(registerAddress, registerType, value, interval);
                if (result != null) {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = result;
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                }
            }
        }.start();
    }

    /**
     * Runs on every dismissal, whichever button closed the dialog, and hides the keyboard.
     */
    private static class EditTextDismissListener implements DialogInterface.OnDismissListener {
        private final EditText editText;

        private EditTextDismissListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            InputMethodManager imm =
                (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * queryAttrRange 查询的属性范围范围
     * 
     */
    private void queryAttrRange(String attrNo) {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getReadableDatabase();
        if (database != null) {
            // attrNo is passed as a bound parameter rather than joined into the SQL text.
            cursor =
                database.rawQuery("select * from tbl_AttrDefine where attrNo = ?", new String[] {
                    "" + attrNo });
        }

        if (cursor != null) {
            cursor.moveToFirst();
            // Only the first matching row is used, and its column at index 8 becomes voltageRange.
            voltageRange = cursor.getString(8);
        }

        if (database != null) {
            database.close();
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stores the chosen mode at once and posts message 1 so the screen updates before the next
        // poll, which replaces the map with the device's own value.
        if (200 == resultCode && data != null) {
            if (dataMap != null) {
                dataMap.put("manual_control", data.getStringExtra("valueCheck"));
            }
            if (handler != null) {
                handler.sendEmptyMessage(1);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops queued updates and nulls the handler so that the null checks in worker threads
            // stop posting to a destroyed screen.
            handler.removeMessages(1);
            handler = null;
        }
    }
}
