/*
 * Shows the details of one support passed in the launching intent as a list of parameter rows, and
 * writes edited values back to device registers. initSupport builds the rows from that support,
 * the controller type extra and settings read statically from SupportParametersActivity, choosing
 * register addresses by controller type and support index. Tapping an angle row opens a numeric
 * edit dialog whose write runs on a worker thread; on success the value is cached in
 * SharedPreferences and a callback posts message 1 to the handler, which refreshes the list on the
 * UI thread. The clear-error row writes one fixed register the same way, and leaving the screen
 * returns the possibly updated SupportPo with result code 200.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.bean.ParamItem2;
import com.huawei.pv.inverterapp.bean.SupportPo;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.adapter.ParameterListAdapter;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.ui.smartlogger.input.DecimalPlaceWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumericKeyListener;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ResultCallback;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 支架控制按单个支架控制界面的支架的信息界面
 *
 */
public class SupportDetailActivity extends BaseActivity {
    /**
     * 支架按钮索引
     */
    private int supportIndex = -1;

    /**
     * Opened in initSupport on the "inverterName" file and holds the cached angle texts, so it is
     * only usable after initSupport has run.
     */
    private SharedPreferences preferences;

    /**
     * 是否同步全部支架
     */
    private boolean isSyncAllSupport = false;

    /** 一键清除错误状态 对话框中的是否清除全部支架 */
    private boolean isClearAllSupport = false;

    /**
     * Set from the bundle in initSupport; the handler copies new sensor and control addresses into
     * it after successful writes, and both back paths return it to the caller.
     */
    private SupportPo supportInfo;

    private TextView titleView;

    private ImageView backButton;

    /**
     * Created in initSupport and used from the worker threads in clearSupportError and
     * applySettingValue.
     */
    private RegisterWriter commandService;

    /**
     * 数值和文本
     */
    private double inputValue = 0;

    /**
     * Text that is actually written by the edit dialog; onRightClick sets it before the worker
     * thread in applySettingValue reads it, and notifySuccess formats it for the row and the
     * cache.
     */
    private String inputText = "0";

    /**
     * 支架detial 对应item
     */
    private ListView supportListView;

    /**
     * Row list shared with the adapter; positions matter, because the handler maps arg1 positions
     * 1 and 2 back to the address fields of supportInfo. Set to null in onDestroy.
     */
    private List<ParamItem2> items;

    /**
     * 提示信息弹窗
     */
    private LoadingDialog2 waitDialog;

    /**
     * 控制器厂商类型
     */
    private int controllerType;

    /**
     * Kept so that an earlier clear-error dialog can be dismissed before a new one is shown.
     */
    private CustomViewDialog confirmDialog;

    private ParameterListAdapter adapter;

    /**
     * Created while the activity is built, so its messages run on the UI thread; worker threads
     * post here instead of touching the list. Message 1 only refreshes the list; message 8 carries
     * a RegisterData in obj and the row position in arg1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                refreshAdapter();
            } else if (msg.what == 8) {
                RegisterData result = (RegisterData) msg.obj;
                if (result != null) {
                    if (result.isSuccess()) {
                        int pos = msg.arg1;
                        // The row value is updated first, then the address is copied into
                        // supportInfo by position, matching the order initSupport adds rows: for
                        // controller type 2 row 1 is the control address; for type 1 row 1 is the
                        // sensor address and row 2 the control address. For example type 1 with
                        // arg1 2 sets the control address.
                        items.get(pos).setValue(result.getData());
                        // 将地址保存到supportPO中
                        if ((pos == 1 && controllerType == 2)
                            || (controllerType == 1 && pos == 2)) {
                            supportInfo.setControlAddress(result.getData());
                        } else if (controllerType == 1 && pos == 1) {
                            supportInfo.setSensorsAddress(result.getData());
                        }
                        refreshAdapter();
                        ToastUtil.showToast(getString(R.string.set_success));
                    } else {
                        String errMsg = result.getErrMsg();
                        // A failure whose message is "NA" is not shown; any other failure text is
                        // toasted. A null result is ignored entirely.
                        if (!"NA".equals(errMsg)) {
                            ToastUtil.showToast(errMsg);
                        }
                    }
                }
            }
        }

        /**
         * 刷新adapter
         */
        private void refreshAdapter() {
            // The adapter is normally created in initSupport; the else branch builds it only if it
            // is still null, which needs items and supportListView to be set.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new ParameterListAdapter(SupportDetailActivity.this, items, handler);
                supportListView.setAdapter(adapter);
            }
        }
    };

    /**
     * Only rows of type selfDealText (the angle rows) and clearSupport react to taps here; all
     * other row types are ignored.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Fast repeated taps are dropped by ClickDebouncer before the clickable flag is
            // checked.
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            if (!clickable) {
                return;
            }
            clickable = false;
            ParamItem2 item = items.get(position);
            String type = item.getType();
            if (type != null && "selfDealText".equals(type)) {
                editSupportItem(item, position);
            } else if (type != null && "clearSupport".equals(type)) {
                showClearErrorDialog();
            }
            clickable = true;
        }
    }

    /**
     * Views are bound before the extras are read because initSupport writes the title and the
     * list. A null bundle ends the screen; a null intent leaves it open and empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_detail);
        bindViews();
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                loadSupportFromBundle(bundle);
            } else {
                LogUtils.logInfo("supportDetail bundle is null");
                finish();
            }
        }
    }

    /**
     * Reads the serialized SupportPo stored under "supportPo"; without it initSupport never runs,
     * so items, adapter and commandService stay null.
     */
    private void loadSupportFromBundle(Bundle bundle) {
        if (bundle != null) {
            SupportPo supports = (SupportPo) bundle.getSerializable("supportPo");
            if (supports != null) {
                initSupport(bundle, supports);
            }
        }
    }

    /**
     * Guard read by ItemClickListener; it is cleared and restored within the same tap handler.
     */
    private boolean clickable = true;

    /**
     * Builds rows in a fixed order: name, sensor address (type 1 only), control address (types up
     * to 2), angle rows, then clear-error (type 1 only). The support index string must parse as an
     * integer or parseInt throws.
     */
    private void initSupport(Bundle bundle, SupportPo support) {
        this.supportInfo = support;
        this.controllerType = bundle.getInt("controllerVenderType");
        preferences = getSharedPreferences("inverterName", Context.MODE_PRIVATE);
        // Keys join prefix, controller type and support index, e.g. type 1 and index "3" give
        // inclination_control13; missing keys fall back to the non_cache_data text.
        // saveSingleCache and saveAllCaches write the same key format.
        String inclinationAngle = preferences.getString(
            "inclination_control" + controllerType + supportInfo.getSupportIndex(),
            getString(R.string.non_cache_data));
        String directionAngle = preferences.getString(
            "direction_angle_control" + controllerType + supportInfo.getSupportIndex(),
            getString(R.string.non_cache_data));
        titleView.setText(getString(R.string.support) + supportInfo.getName());
        supportIndex = Integer.parseInt(supportInfo.getSupportIndex());
        LogUtils.logInfo("deal supportIndex: " + supportIndex);
        commandService = new RegisterWriter();
        items = new ArrayList<>();
        items.add(new ParamItem2(getString(R.string.support_name), getString(R.string.support) + supportInfo.getName(),
            null, -1, ItemTypes.ItemType.textType.toString(), "", -1, -1, -1, "-1", ""));
        if (controllerType == 1) {
            // The sensor address register is offset from getLicenseAddrD by the support index,
            // e.g. support 3 gives that base plus 2.
            int sensorsAddress = DeviceUtil.getLicenseAddrD() + (supportIndex - 1);
            items.add(new ParamItem2(getString(R.string.sensors_address), supportInfo.getSensorsAddress(), null, -1,
                ItemTypes.ItemType.editType.toString(), "", sensorsAddress, 1, 1, "1",
                "[1,247]"));
        }
        // Control address register choice: type 1 splits at support 8 between two registers; type
        // 2 on protocol version 0 uses four bands of four supports; every other case maps supports
        // 1 to 4 onto four registers and counts up from 44091 from support 5, e.g. support 7 gives
        // 44091 + 2 = 44093.
        int address = 0;
        if (controllerType == 1) {
            if (supportIndex <= 8) {
                address = DeviceUtil.getLicenseAddrSS();
            } else {
                address = DeviceUtil.getLicenseAddrRR();
            }
        } else if (controllerType == 2
                && SupportParametersActivity.getLigongProtocolVersion() == 0) {
            if (supportIndex <= 4) {
                address = DeviceUtil.getLicenseAddrSS();
            } else if (supportIndex <= 8) {
                address = DeviceUtil.getLicenseAddrRR();
            } else if (supportIndex <= 12) {
                address = DeviceUtil.getLicenseAddrH();
            } else {
                address = DeviceUtil.getLicenseAddrI();
            }
        } else {
            switch (supportIndex) {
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
                    address = 44091;
                    break;
            }
            // This overrides the switch result for indexes of 5 and above; an index of 0 or below
            // keeps the default 44091.
            if (supportIndex >= 5) {
                address = 44091 + (supportIndex - 5);
            }
        }

        // Only controller types of 2 or lower get an editable control address row.
        if (this.controllerType <= 2) {
            items.add(new ParamItem2(getString(R.string.control_address), supportInfo.getControlAddress(), null, -1,
                ItemTypes.ItemType.editType.toString(), "", address, 1, 1, "1",
                "[1,247]"));
        }

        addControlItems(inclinationAngle, directionAngle);

        // The clear-error row targets register 44082, which clearSupportError writes directly
        // rather than reading from this row.
        if (controllerType == 1) {
            items.add(new ParamItem2(getString(R.string.clear_support_error), supportInfo.getControlAddress(), null, -1,
                "clearSupport", "", 44082, 1, 1,
                "1", ""));
        }
        // The adapter receives the same handler that refreshAdapter and the edit callback use.
        adapter = new ParameterListAdapter(this, items, handler);
        supportListView.setAdapter(adapter);
    }

    /**
     * 根据跟踪模式添加俯仰角和倾角
     *
     * @param inclinationAngle
     *            倾角
     * @param directionAngle
     *            俯仰角
     */
    private void addControlItems(String inclinationAngle, String directionAngle) {
        // Angle rows are left out for controller type 2 on protocol version 0. Otherwise last
        // status "0" or "1" adds only the direction angle, "2" only the inclination, and any other
        // value, null included, adds both with inclination first.
        boolean visible = !(controllerType == 2
                && SupportParametersActivity.getLigongProtocolVersion() == 0);
        if (visible) {
            boolean isDirection = "0".equals(SupportParametersActivity.getLastStatus())
                || "1".equals(SupportParametersActivity.getLastStatus());
            if (isDirection) {
                addDirectionAngleItem(directionAngle);
            } else if ("2".equals(SupportParametersActivity.getLastStatus())) {
                addInclinationItem(inclinationAngle);
            } else {
                addInclinationItem(inclinationAngle);
                addDirectionAngleItem(directionAngle);
            }
        }
    }

    /**
     * 倾角
     *
     * @param inclinationAngle
     *            倾角
     */
    private void addInclinationItem(String inclinationAngle) {
        // Limits come from strings held by SupportParametersActivity; if parsing fails the upper
        // limit becomes 90 and the lower keeps 0.0 or whatever was already parsed. The "[lo,hi]"
        // text built from them is what the edit dialog later validates against.
        double lowerLimit = 0.0;
        double upperLimit;
        try {
            lowerLimit = Double.parseDouble(SupportParametersActivity.getInclinationBottom());
            upperLimit = Double.parseDouble(SupportParametersActivity.getInclinationTop());
        } catch (NumberFormatException e) {
            upperLimit = 90.0;
            LogUtils.logInfo("Inclination parsedouble:" + e.getMessage());
        }
        items.add(new ParamItem2(getString(R.string.inclination_control), inclinationAngle, null, -1,
            "selfDealText", getString(R.string.degrees), DeviceUtil.getLicenseAddrN(), 2, 100,
            "1", "[" + NumberFormatUtil.formatWithPrecision(lowerLimit,
                100) + "," + NumberFormatUtil.formatWithPrecision(upperLimit, 100)
                + "]"));
    }

    /**
     * 俯仰角
     *
     * @param directionAngle
     *            俯仰角
     */
    private void addDirectionAngleItem(String directionAngle) {
        // Same scheme as addInclinationItem, but the lower limit defaults to -90 and the row uses
        // the getTimeAddrO register.
        double lowerLimit = -90.0;
        double upperLimit;
        try {
            lowerLimit = Double.parseDouble(SupportParametersActivity.getDirectionAngleBottom());
            upperLimit = Double.parseDouble(SupportParametersActivity.getDirectionAngleTop());
        } catch (NumberFormatException e) {
            upperLimit = 90.0;
            LogUtils.logInfo("DirectionAngle parsedouble:" + e.getMessage());
        }
        items.add(new ParamItem2(getString(R.string.direction_angle_control), directionAngle, null, -1,
            "selfDealText", getString(R.string.degrees), DeviceUtil.getTimeAddrO(), 2, 100,
            "1", "[" + NumberFormatUtil.formatWithPrecision(lowerLimit,
                100) + "," + NumberFormatUtil.formatWithPrecision(upperLimit, 100)
                + "]"));
    }

    /**
     * 绑定ID
     */
    private void bindViews() {
        /**
         * 适配不同分表情况下的布局问题
         */
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        // themeHelper comes from BaseActivity and adjusts the root layout of this screen.
        themeHelper.adjustView(mainLayout);

        titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        // This button and the hardware back key both return supportInfo with result code 200, so
        // address changes made by message 8 reach the caller.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("supportPo", supportInfo);
                setResult(200, intent);
                finish();
            }
        });
        supportListView = (ListView) findViewById(R.id.support_detail_listview);
        supportListView.setOnItemClickListener(new ItemClickListener());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here and the event is still passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("supportPo", supportInfo);
            setResult(200, intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 选择item，进入编辑状态 item 某一Item position 在Item集合中的位置
     */
    private void editSupportItem(final ParamItem2 item, final int position) {
        final int scale = item.getModLength();
        final int address = item.getRegisterAddress();
        final int count = item.getAddrLength();
        final String range = item.getRange();
        // Runs on the write thread, called from notifySuccess; it only sets the row value and
        // posts message 1, leaving the list refresh to the handler. The null checks cover a
        // callback that arrives after onDestroy cleared items and handler.
        final ResultCallback editResult = new ResultCallback() {
            @Override
            public void onResult(String result) {
                List<ParamItem2> currentItems = items;
                if (currentItems != null) {
                    currentItems.get(position).setValue(result);
                }
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
            }
        };
        // Editing is allowed only while manual control reads "2"; otherwise an explanatory dialog
        // is shown and nothing is written. getManualControl must not return null here.
        if (SupportParametersActivity.getManualControl().equals("2")) {
            showEditDialog(item.getName(), range, item.getValue(), address, count, scale, editResult);
        } else {
            LogUtils.logInfo("getManualControl:" + SupportParametersActivity.getManualControl());
            showMessageDialog(getString(R.string.unsetting_info1));
        }
    }

    private void showClearErrorDialog() {
        // Reuses the edit-dialog layout with the text box hidden, leaving the hint and the
        // clear-all checkbox.
        View edit = LayoutInflater.from(this).inflate(R.layout.support_dialog_edit, null);
        EditText editText = (EditText) edit.findViewById(R.id.setting_edit);
        /** 隐藏EditText */
        editText.setVisibility(View.GONE);
        TextView rangText = (TextView) edit.findViewById(R.id.rang_tv);
        rangText.setText(getString(R.string.clear_support_error_hint));
        LinearLayout checkBoxLayout = (LinearLayout) edit.findViewById(R.id.checkbox_ly);
        Button checkBtn = (Button) edit.findViewById(R.id.checkbox_btn);
        TextView msgView = (TextView) edit.findViewById(R.id.checkbox_tv);
        // isClearAllSupport is never reset, so the checkbox keeps its last state across dialogs
        // for the life of the activity.
        if (this.isClearAllSupport) {
            checkBtn.setBackgroundResource(R.drawable.check_box_select);
        } else {
            checkBtn.setBackgroundResource(R.drawable.check_box_normal);
        }
        checkBoxLayout.setVisibility(View.VISIBLE);
        msgView.setText(getString(R.string.clear_all_support_error));
        checkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SupportDetailActivity.this.isClearAllSupport) {
                    isClearAllSupport = false;
                    checkBtn.setBackgroundResource(R.drawable.check_box_normal);
                } else {
                    checkBtn.setBackgroundResource(R.drawable.check_box_select);
                    isClearAllSupport = true;
                }
            }
        });
        themeHelper.adjustView(edit);
        // Any earlier confirm dialog still on screen is dismissed before it is replaced.
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
        }
        confirmDialog = new CustomViewDialog(this, getString(R.string.dialog_title), edit, getResources().getString(
            R.string.cancel), getResources().getString(R.string.set_str), true, true) {
            @Override
            public void onRightClick() {
                // The dialog closes before the write starts; the write itself runs on its own
                // thread.
                dismiss();
                clearSupportError();
            }
        };
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * 一键清除错误状态 发送命令
     */
    private void clearSupportError() {
        // Writes to register 44082 on a new thread so the UI is not held during the write.
        // Progress is hidden whether the result is success, failure or null; a null result shows
        // no message.
        new Thread() {
            @Override
            public void run() {
                ProgressUtil.showProgress(getString(R.string.set_config_msg), false);
                // "0" addresses all supports; otherwise the support index is sent, e.g. support 3
                // sends "3".
                String value = isClearAllSupport ? "0" : "" + supportIndex;
                RegisterData result = commandService
                    .writeValue(SupportDetailActivity.this,
                        44082,
                        1,
                        value,
                        1,
                        false,  1);
                if (result != null && result.isSuccess()) {
                    ToastUtil.showToast(getString(R.string.clear_support_success));
                } else if (result != null) {
                    ToastUtil.showToast(result.getErrMsg());
                }
                ProgressUtil.hideProgress();
            }
        }.start();
    }

    /**
     * @param msg
     *            提示信息
     */
    private void showMessageDialog(final String msg) {
        // Replaces any visible message dialog so that only one is on screen.
        if (waitDialog != null) {
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
        }
        // SingleButtonDialog closes itself on confirm; touches outside and the back key do not
        // close it.
        waitDialog = new SingleButtonDialog(this, msg, false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setCancelable(false);
        waitDialog.show();
    }

    /**
     * 修改编辑View
     *
     * @param titleText
     *            标题
     * @param range
     *            修改范围
     * @param value
     *            要修改值
     * @param scale
     *            倍率
     * @param callback
     *            回调
     */
    private void showEditDialog(String titleText, final String range, String value, final int address,
        final int count, final int scale, final ResultCallback callback) {
        View view = LayoutInflater.from(this).inflate(R.layout.support_dialog_edit, null);
        final EditText input = (EditText) view.findViewById(R.id.setting_edit);
        input.setKeyListener(new NumericKeyListener());
        TextView rangText = (TextView) view.findViewById(R.id.rang_tv);
        // The sync-all checkbox is shown only for the two angle registers, the only writes that
        // can target all supports.
        if (address == DeviceUtil.getLicenseAddrN() || address == DeviceUtil.getTimeAddrO()) {
            LinearLayout checkBoxLayout = (LinearLayout) view.findViewById(R.id.checkbox_ly);
            Button checkBtn = (Button) view.findViewById(R.id.checkbox_btn);
            TextView msgView = (TextView) view.findViewById(R.id.checkbox_tv);
            if (isSyncAllSupport) {
                checkBtn.setBackgroundResource(R.drawable.check_box_select);
            } else {
                checkBtn.setBackgroundResource(R.drawable.check_box_normal);
            }
            checkBoxLayout.setVisibility(View.VISIBLE);
            msgView.setText(getString(R.string.sync_all_support));
            checkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SupportDetailActivity.this.isSyncAllSupport) {
                        isSyncAllSupport = false;
                        checkBtn.setBackgroundResource(R.drawable.check_box_normal);
                    } else {
                        checkBtn.setBackgroundResource(R.drawable.check_box_select);
                        isSyncAllSupport = true;
                    }
                }
            });
        }
        // The current value is prefilled only when it parses as a number; a cached placeholder
        // such as the non_cache_data text leaves the box empty.
        try {
            Double.valueOf(value);
            input.setText(value);
        } catch (NumberFormatException e) {
            input.setText("");
        }
        rangText.setText(getString(R.string.input_range_hint_tv) + range);
        // The initial value is colored against the range, and DecimalPlaceWatcher receives the
        // scale as a string.
        ParameterListAdapter.colorIfOutOfRange(value, range, input);
        DecimalPlaceWatcher watcher = new DecimalPlaceWatcher(scale + "", input);
        input.addTextChangedListener(watcher);
        input.setSelection(input.getText().toString().length());
        final CustomViewDialog editDialog = new CustomViewDialog(this, titleText, view, getString(R.string.cancel),
            getString(R.string.set_str), true, true) {
            @Override
            public void onRightClick() {
                // With scale above 1 the text is stored as Java double text, e.g. "12.5" stays
                // "12.5"; with scale 1 it must parse as an int, e.g. "7" gives "7". Any parse
                // failure stores 0.
                super.onRightClick();
                try {
                    inputValue = Double.parseDouble(input.getText().toString());
                    if (scale > 1) {
                        inputText = inputValue + "";
                    } else {
                        inputText = Integer.parseInt(input.getText().toString()) + "";
                    }
                } catch (NumberFormatException e) {
                    inputValue = 0;
                    inputText = "0";
                    LogUtils.logInfo("support Detial activity NumberFormatException" + e.getMessage());
                }
                // The range check uses the raw text, not inputText; on failure a toast shows the
                // range and the dialog stays open for another try.
                if (!AttrRangeService.isValueInRange(range, input.getText().toString())) {
                    ToastUtil.showToast(getResources().getString(R.string.range_msg) + "(" + range + ")");
                } else {
                    // The write is started before the keyboard is hidden and the dialog dismissed;
                    // its result arrives later on the worker thread.
                    applySettingValue(address, count, scale, callback);
                    InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    dismiss();
                }
            }

            private void applySettingValue(final int address, final int count, final int scale,
                final ResultCallback callback) {
                // Progress is shown on the calling thread and hidden by the worker once the write
                // returns.
                ProgressUtil.showProgress(getResources().getString(R.string.set_config_msg), false);
                new Thread() {
                    @Override
                    public void run() {
                        // 俯仰角和倾角可同步所有相同支架的俯仰角倾角
                        RegisterData result;
                        // Angle writes send two values, the target support ("0" when sync all is
                        // ticked) followed by the value; any other address writes the single
                        // value.
                        boolean addressValid = address == DeviceUtil.getLicenseAddrN()
                            || address == DeviceUtil.getTimeAddrO();
                        if (addressValid) {
                            if (isSyncAllSupport) {
                                result = commandService.writeValues(SupportDetailActivity.this, address, count,
                                    new String[]{"0", inputText + ""}, scale,  1,  3);
                            } else {
                                result = commandService.writeValues(SupportDetailActivity.this, address, count,
                                    new String[]{supportIndex + "", inputText + ""}, scale,  1,  3);
                            }
                        } else {
                            result = commandService.writeValue(SupportDetailActivity.this, address, count, inputText
                                + "", scale, false, 1);
                        }
                        // Failure toasts the error text and a null result shows nothing.
                        // isSyncAllSupport is cleared only on success, so after a failure the
                        // checkbox opens ticked next time.
                        if (result != null && result.isSuccess()) {
                            notifySuccess(address, scale, callback);
                        } else if (result != null) {
                            ToastUtil.showToast(result.getErrMsg());
                        }
                        ProgressUtil.hideProgress();
                    }

                    /**
                     * 通知设置成功
                     *
                     * @param address
                     *            地址
                     * @param scale
                     *            比例
                     * @param callback
                     *            回调
                     */
                    private void notifySuccess(int address, int scale, ResultCallback callback) {
                        // Caches first, then clears the sync flag, then passes the formatted value
                        // to the callback; this order matters because the cache branch reads
                        // isSyncAllSupport.
                        ToastUtil.showToast(getString(R.string.set_success));
                        // 保存数据到shareprence
                        if (isSyncAllSupport) {
                            saveAllCaches(address, scale);
                        } else {
                            saveSingleCache(address, scale);
                        }
                        isSyncAllSupport = false;
                        callback.onResult(NumberFormatUtil.formatIfNumeric(inputText, scale) + "");
                    }

                    /**
                     * 保存俯仰角和倾角到一个支架到shareprence
                     *
                     * @param address
                     *            地址
                     * @param scale
                     *            精度
                     */
                    private void saveSingleCache(int address, int scale) {
                        // Writes the key for this support only, formatted by formatIfNumeric with
                        // the same scale; addresses other than the two angle registers save
                        // nothing.
                        if (address == DeviceUtil.getLicenseAddrN()) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("inclination_control" + controllerType + supportInfo.getSupportIndex(),
                                NumberFormatUtil.formatIfNumeric(inputText, scale) + "");
                            editor.commit();
                        } else if (address == DeviceUtil.getTimeAddrO()) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString(
                                "direction_angle_control" + controllerType + supportInfo.getSupportIndex(),
                                NumberFormatUtil.formatIfNumeric(inputText, scale) + "");
                            editor.commit();
                        }
                    }

                    /**
                     * 保存俯仰角和倾角到所有支架DE shareprence
                     *
                     * @param address
                     *            地址
                     * @param scale
                     *            精度
                     */
                    private void saveAllCaches(int address, int scale) {
                        // Writes keys for supports 1 to getSupportCount(), e.g. a count of 3 with
                        // type 1 gives inclination_control11 to inclination_control13; these match
                        // the keys read in initSupport only when support indexes are plain numbers
                        // counted from 1.
                        if (address == DeviceUtil.getLicenseAddrN()) {
                            for (int i = 0; i < SupportParametersActivity.getSupportCount(); i++) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("inclination_control" + controllerType + (i + 1),
                                    NumberFormatUtil.formatIfNumeric(inputText, scale) + "");
                                editor.commit();
                            }
                        } else if (address == DeviceUtil.getTimeAddrO()) {
                            for (int i = 0; i < SupportParametersActivity.getSupportCount(); i++) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("direction_angle_control" + controllerType + (i + 1),
                                    NumberFormatUtil.formatIfNumeric(inputText, scale) + "");
                                editor.commit();
                            }
                        }
                    }
                }.start();
            }

            @Override
            public void onLeftClick() {
                // The keyboard is hidden before the base class handles the cancel button.
                InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                super.onLeftClick();
            }
        };
        // The keyboard is forced open when the dialog appears and hidden whenever it is dismissed,
        // whichever button closed it.
        editDialog.setOnShowListener(new ShowKeyboardListener(input));
        editDialog.setOnDismissListener(new HideKeyboardListener(input));
        editDialog.setCancelable(false);

        editDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Removing pending refreshes and setting handler and items to null lets late callbacks
        // from write threads see null and skip their work.
        super.onDestroy();
        if (handler != null) {
            handler.removeMessages(1);
            handler = null;
        }
        this.adapter = null;
        this.supportListView = null;
        this.backButton = null;
        this.titleView = null;
        this.items = null;
    }

    /**
     * Static so it holds no reference to the activity; it looks up the input service through
     * InverterConfig.getCurrentActivity() when the dialog shows and forces the keyboard open.
     */
    private static class ShowKeyboardListener implements DialogInterface.OnShowListener {
        private final EditText editText;

        private ShowKeyboardListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Counterpart of ShowKeyboardListener that hides the keyboard for the given field when the
     * dialog is dismissed.
     */
    private static class HideKeyboardListener implements DialogInterface.OnDismissListener {
        private final EditText editText;

        private HideKeyboardListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * LoadingDialog2 subclass whose confirm action only closes the dialog.
     */
    private static class SingleButtonDialog extends LoadingDialog2 {


        private SingleButtonDialog(Context context, String message, boolean showCloseBtn) {
            super(context, message, showCloseBtn);
        }

        @Override
        public void onConfirm() {
            dismiss();
        }
    }
}
