/*
 * Shows a pick-one list of enumerated values passed in the launching intent, sends the chosen
 * value to a device register and returns the outcome to the caller. onCreate first sizes the
 * window from the entry count, then builds the views and a worker thread, then parses the intent
 * into enumItems and posts message 1 so messageHandler attaches the adapter. A tap goes through
 * ItemClickListener and onEnumItemSelected, sometimes through a meter-status read and confirm
 * dialog, and ends in applyConfig. applyConfig's background thread reports back with message 3 or
 * 4, both of which set result code 200 and close the screen. clickEnabled is the shared flag that
 * blocks further taps while a write or dialog is pending.
 */
package com.huawei.pv.inverterapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.adapter.SettingAdapter;
import com.huawei.pv.inverterapp.ui.dialog.ConfirmDialog;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EnumActiveActivity extends BaseActivity {
    private MyListView listView = null;

    private TextView titleView = null;

    private AttrRangeService configService = null;

    private Context context = null;

    /**
     * Raw value part of the tapped entry (the text before the colon), passed to the write in
     * applyConfig.
     */
    private String selectedValue = "";

    /**
     * Display text of the tapped entry, returned to the caller as attr_value after a successful
     * write.
     */
    private String resultValue = "";

    private String attrName = "";

    /**
     * One map per visible entry, filled by populateEnumList, with keys attr_name (label),
     * enum_value (raw value), attr_datatype, position and attr_id.
     */
    private ArrayList<HashMap<String, String>> enumItems = new ArrayList<HashMap<String, String>>();

    private SettingAdapter enumAdapter;

    /**
     * Tap gate: set false when an item is chosen, and set true again when the write thread ends or
     * a confirm dialog is dismissed, so taps are ignored while either is pending.
     */
    private boolean clickEnabled = true;

    /**
     * Address and the two lengths below come from the intent and are passed unchanged to the write
     * in applyConfig.
     */
    private int registerAddress;

    private int addrLength;

    private int modLength;

    private String fromActivity;

    private String groupId;

    private int attrNo;

    private Handler workHandler;

    /**
     * Row heights in pixels at densityBase dpi, used by adjustWindowHeight for attrNo 60023 and
     * for 60026 or 60032; any other attribute uses the measured row height.
     */
    private int compactItemHeight = 60;

    private int itemHeight = 75;

    private double densityBase = 135.0;

    /**
     * Read from the intent in adjustWindowHeight; when false, entries containing "200:" are
     * dropped from the list and, for attrNo 60023, the window is one row shorter.
     */
    private boolean supportRemoteOutputControl = true;

    // 初始化UI
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enum_active);
        // Must run before initFromIntent, because it sets supportRemoteOutputControl, which
        // populateEnumList reads when filtering.
        adjustWindowHeight();

        // init views
        initViews();
        // Relies on initViews having set titleView and context, and ends by posting message 1 to
        // build the adapter.
        initFromIntent();
        listView.setOnItemClickListener(new ItemClickListener());
    }

    /**
     * Sets the dialog window height to one row per entry, scaling the row height from densityBase
     * dpi to the device density. Example: attrNo 60023, entries "0:A|1:B|200:C" and remote output
     * control unsupported give 2 rows of 60; at densityDpi 480 the height is 60*480/135.0*2 =
     * 426.67, truncated to 426 px.
     */
    private void adjustWindowHeight() {
        String attrNoStr = "";
        int enumLength = 0;
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            String enumName = bundle.getString("enum_val");
            supportRemoteOutputControl = bundle.getBoolean("isSupportRemoteOutputControl");
            LogUtils.logInfo("isSupportRemoteOutputControl:" + supportRemoteOutputControl);
            attrNoStr = bundle.getString("attrNo");
            if (!TextUtils.isEmpty(enumName)) {
                // Counts raw entries, including empty ones and any "200:" item; only the 60023
                // branch below subtracts one when filtering is on.
                String[] enumList = enumName.split("\\|");
                enumLength = enumList.length;
            }
        }

        // Inflates one row off-screen only to measure its natural height, which is kept as the row
        // height for attributes without a fixed size.
        View view = getLayoutInflater().inflate(R.layout.item_enum, null);
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        WindowManager.LayoutParams lp;
        Window window = this.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        lp = window.getAttributes();
        int _itemHeight = view.getMeasuredHeight();
        if (attrNoStr != null && attrNoStr.equals(String.valueOf(60023))) {
            _itemHeight = compactItemHeight;
            if (!supportRemoteOutputControl) {
                enumLength -= 1;
            }
        } else if (attrNoStr != null && (attrNoStr.equals(String.valueOf(60026)) || attrNoStr.equals(String.valueOf(60032)))) {
            _itemHeight = itemHeight;
        }

        // The int product of row height and densityDpi is divided by the double densityBase,
        // multiplied by the entry count, then truncated to int.
        lp.height = (int) (_itemHeight * getResources().getDisplayMetrics().densityDpi / densityBase * enumLength);
        lp.gravity = Gravity.CENTER_VERTICAL;
        window.setAttributes(lp);
    }

    /**
     * Reads the register parameters and the enum string from the extras and builds the list;
     * Integer.valueOf throws if the attrNo extra is missing or not numeric.
     */
    private void initFromIntent() {
        configService = new AttrRangeService(this, context);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String enumName = bundle.getString("enum_val");
                registerAddress = bundle.getInt("registerAddress");
                addrLength = bundle.getInt("addrLength");
                modLength = bundle.getInt("modLength");
                attrName = bundle.getString("attr_name");
                fromActivity = bundle.getString("from");
                this.readGroupId(fromActivity, bundle);
                int index = bundle.getInt("position");
                attrNo = Integer.valueOf(bundle.getString("attrNo"));
                this.populateEnumList(index, enumName);
                // messageHandler is a field initializer, so it already exists here; message 1 is
                // handled on the main thread after onCreate returns.
                if (messageHandler != null) {
                    messageHandler.sendEmptyMessage(1);
                }
            }
        }
    }

    /**
     * Returns a new array without the entries containing "200:", keeping their order; null or
     * empty input gives an empty array, and null elements are kept. Example:
     * ["0:Off","200:Remote","1:On"] becomes ["0:Off","1:On"].
     */
    public String[] filterInvalidEntries(String[] enumStrs) {
        if (enumStrs == null || enumStrs.length == 0) {
            return new String[0];
        }

        List<String> matchedData = new ArrayList<String>();
        for (String str : enumStrs) {
            // 跳过包含"200:"的项
            if (str != null && str.contains("200:")) {
                continue;
            } else {
                matchedData.add(str);
            }
        }

        return matchedData.toArray(new String[matchedData.size()]);
    }

    /**
     * Splits the pipe-separated "value:label" string into two parallel arrays; both come from the
     * same split and the same filter, so they have equal length and matching positions. Example:
     * "0:Off|1:On" gives labels Off and On with values 0 and 1, while an entry without a colon
     * keeps its whole text as both label and value.
     */
    private void populateEnumList(int index, String enumName) {
        String[] enumStr = null;
        String[] enumValue = null;

        if (enumName != null) {
            enumStr = enumName.split("\\|");
            enumValue = enumName.split("\\|");
            if (!supportRemoteOutputControl) {
                enumStr = filterInvalidEntries(enumStr);
                enumValue = filterInvalidEntries(enumValue);
            }
        }

        if (enumStr != null) {
            for (int index1 = 0; index1 < enumStr.length; index1++) {
                if ((enumStr[index1] != null) && (!enumStr[index1].equals(""))) {
                    String[] arr = enumStr[index1].split(":");
                    if (arr.length >= 2) {
                        enumStr[index1] = arr[1];
                        enumValue[index1] = arr[0];
                    }
                }
            }

            // A null enum string skips this block, so the title then stays unset.
            titleView.setText(attrName);
            for (int index2 = 0; index2 < enumStr.length; index2++) {
                // Empty entries, such as the one a doubled "||" produces, get no row; enumValue is
                // indexed by the same position, so labels and values stay paired.
                if (!enumStr[index2].equals("")) {
                    HashMap<String, String> map = new HashMap<String, String>();

                    map.put("attr_name", enumStr[index2]);
                    map.put("attr_datatype", ItemTypes.ItemType.enumType.toString());

                    // position is the caller's list index from the intent and is the same for
                    // every row, not the row's own index.
                    map.put("position", "" + index);
                    map.put("enum_value", enumValue[index2]);
                    map.put("attr_id", "" + attrNo);
                    enumItems.add(map);
                }
            }
        }
    }

    /**
     * Stores groupId only for the two named sources. The literal is the receiver of endsWith, so
     * the test passes when fromActivity is a suffix of either name, an empty string included; for
     * any other source groupId stays null.
     */
    private void readGroupId(String fromActivity, Bundle bundle) {
        if ("InverterateConfigureActivity".endsWith(fromActivity)
                || "EMISetting".endsWith(fromActivity)) {
            groupId = bundle.getString("groupId");
        }
    }

    /**
     * Starts the worker HandlerThread that refreshRunnable is posted to; its looper is quit in
     * onDestroy.
     */
    private void initViews() {
        this.listView = (MyListView) findViewById(R.id.setting_list);
        this.clickEnabled = true;

        // 初始化页面数据，放到线程中进行
        HandlerThread handlerThread = new HandlerThread("EnumActiveActivity");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());

        titleView = (TextView) findViewById(R.id.title_view);
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setDivider(null);
        // context is assigned last, so anything that reads it must run after initViews.
        context = this;
    }

    /**
     * Non-cancelable dialog shown after a failed read: Yes reposts refreshRunnable to the worker
     * thread, so reads repeat until one succeeds, and the other button closes the activity.
     */
    private void showRetryDialog() {
        ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.inverter_capacity_failed),
                getString(R.string.refresh), getString(R.string.cancle), true) {
            @Override
            public void onYesClick() {
                super.onYesClick();
                workHandler.post(refreshRunnable);
            }

            @Override
            public void onNoClick() {
                super.onNoClick();
                EnumActiveActivity.this.finish();
            }
        };
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    // 发送消息使它更新UI
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        // Runs on the main thread, and every background step reports here by what code: 1 builds
        // the list, 2 refreshes it, 3 is a successful write, 4 a failed write with the text in
        // obj, 5 a failed read, 6 a toast of the string resource in arg1, 10 the meter status
        // read.
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 1: // 初始化列表
                    rebuildAdapter();
                    hideLoading();
                    break;
                case 2: // 显示列表
                    notifyAdapterChanged();
                    hideLoading();
                    break;
                case 3: // 保存成功
                    String toastMsg = context.getResources().getString(R.string.set_success);
                    Intent intent = new Intent();
                    intent.putExtra("attr_value", resultValue);
                    // Success and failure both return code 200; only the extra differs, attr_value
                    // here and error_msg in case 4.
                    EnumActiveActivity.this.setResult(200, intent);
                    ToastUtil.showToast(toastMsg);
                    hideLoading();
                    EnumActiveActivity.this.finish();
                    break;
                case 4: // 保存失败
                    Intent errorIntent = new Intent();
                    errorIntent.putExtra("error_msg", message.obj.toString());
                    EnumActiveActivity.this.setResult(200, errorIntent);
                    hideLoading();
                    EnumActiveActivity.this.finish();
                    break;
                case 5: // 刷新
                    hideLoading();
                    showRetryDialog();
                    break;
                case 6:
                    ToastUtil.showToast(getString(message.arg1));
                    hideLoading();
                    break;
                case 10:
                    final RegisterData materStatus = (RegisterData) message.obj;
                    // Meter read started by onEnumItemSelected: data "0" asks for confirmation
                    // first, while a failed read or any other value goes straight to applyConfig.
                    if (materStatus != null && materStatus.isSuccess() && materStatus.getData().equals("0")) {
                        showConfirmDialog(context, getResources().getString(R.string.meter_status_error_tips), context.getString(R.string.upgrade_yes),
                                context.getString(R.string.cancel), true);
                    } else {
                        applyConfig();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * <方法描述>: 初始化或改变子项数据 <功能详细描述>
         */
        private void rebuildAdapter() {
            // The adapter is built only when the screen was opened from SettingActivity; for any
            // other source no adapter is attached to the list.
            if (listView != null && fromActivity != null && fromActivity.equals("SettingActivity")) {
                enumAdapter = new SettingAdapter(EnumActiveActivity.this, EnumActiveActivity.this, enumItems, messageHandler);
                listView.setAdapter(enumAdapter);
            }
        }

        /**
         * <方法描述>: 通知list改变 <功能详细描述>
         */
        private void notifyAdapterChanged() {
            if (fromActivity != null && (fromActivity.equals("SettingActivity"))) {
                // Uses the same source check that created enumAdapter in rebuildAdapter.
                enumAdapter.notifyDataSetChanged();
            }
        }
    };

    // 隐藏
    private void hideLoading() {
        if (ProgressUtil.isShowing()) {
            ProgressUtil.hideProgress();
        }
    }

    /**
     * Runs on the worker thread: calls waitForReadEnd, reads one register at the address
     * DeviceUtil returns, then posts message 1 on success or message 5, which opens the retry
     * dialog, on failure. The value read is only logged.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            ProgressUtil.showProgress(getResources().getString(R.string.loading_data), true);

            waitForReadEnd();
            RegisterReader2 registerReader = new RegisterReader2();
            int startAddress = DeviceUtil.getSun2000CaptionAddr(null);
            RegisterData result = registerReader.readRegisterByAddress(EnumActiveActivity.this, startAddress, 1, 1, 1);

            if (result.isSuccess() && result.getData() != null) {
                LogUtils.logInfo("enumRatedCapacity:" + result.getData());
                Message messageComplete = new Message();
                messageComplete.what = 1;
                messageHandler.sendMessage(messageComplete);
            } else {
                Message message = new Message();
                message.obj = result.getErrMsg();
                message.what = 5;
                messageHandler.sendMessage(message);
                LogUtils.logMessage("get Rated capacity fail:" + result.getErrMsg());
            }
        }
    };

    /**
     * Ignores a tap that follows another too quickly, any tap while clickEnabled is false, and a
     * tap on a row whose name view carries a Boolean false tag; otherwise it locks clicks and
     * handles the selection.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
            if (ClickDebouncer.isRapidClick()) {
                return;
            }

            if (!clickEnabled) {
                return;
            }
            View viewOut = view.findViewById(R.id.enum_name_view);
            if (viewOut != null && viewOut.getTag() != null && viewOut.getTag() instanceof Boolean && !((Boolean) viewOut.getTag())) {
                return;
            }
            clickEnabled = false;
            onEnumItemSelected(index);
        }

    }

    /**
     * Takes the raw value and label of the tapped row. It then writes directly, or for register
     * 47415 with value 5, 6 or 7 it first checks the mutex flag and reads register 37100.
     */
    private void onEnumItemSelected(int index) {
        this.clickEnabled = false;
        // Without the list view there is nothing to select, so clicks are re-enabled and nothing
        // is written.
        if (listView == null) {
            ProgressUtil.hideProgress();
            this.clickEnabled = true;
            return;
        }
        HashMap<String, String> map = (HashMap<String, String>) listView.getItemAtPosition(index);
        if (map != null && map.size() != 0) {
            selectedValue = InverterConfig.trimToEmpty(map.get("enum_value"));
            LogUtils.logInfo("select value:" + selectedValue);
            // Rows whose attrNo entry equals this code return label#value instead of the label
            // alone, e.g. "Mode#3".
            String attrNo = InverterConfig.getErrorCode9005() + "";
            if (map.get("attrNo") != null && attrNo.equals(map.get("attrNo"))) {
                resultValue = map.get("attr_name") + "#" + map.get("attr_value");
            } else {
                resultValue = map.get("attr_name");
            }
        }

        if ((registerAddress == 47415)
                && (selectedValue.equals(String.valueOf(5))
                || selectedValue.equals(String.valueOf(6))
                || selectedValue.equals(String.valueOf(7)))) {

            // When the flag is not set, a confirm dialog is shown; its Yes writes anyway, and
            // dismissing it re-enables clicks.
            if (!DeviceCapabilityService.isMutexFlag()) {
                showConfirmDialog(context, getResources().getString(R.string.no_meter_setting_tips), context.getString(R.string.upgrade_yes),
                        context.getString(R.string.cancle), true);
                return;
            }

            // The meter read runs off the main thread, and its result goes back as message 10 with
            // the RegisterData in obj.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    RegisterData meterStatus = MyApplication.getInstance().getConnectionManager()
                            .readRegisterByAddress(EnumActiveActivity.this, 37100, 1, 1, 1);
                    DeviceCapabilityService.sleepMillis(100);
                    if (messageHandler != null) {
                        Message messageComplete = messageHandler.obtainMessage();
                        messageComplete.obj = meterStatus;
                        LogUtils.logInfo("materStatus.getData():" + meterStatus.toString());
                        messageComplete.what = 10;
                        messageHandler.sendMessage(messageComplete);
                    }
                }
            }.start();
        } else {
            applyConfig();
        }
    }

    /**
     * Shows progress, then on a new thread passes selectedValue with the register address and
     * lengths to configService; it reports message 3 on success or message 4 with the error text
     * on failure.
     */
    private void applyConfig() {
        ProgressUtil.showProgress(getResources().getString(R.string.set_config_msg), false);
        new Thread() {
            @Override
            public void run() {
                // Recreated if null, for example after onDestroy has released it.
                if (configService == null) {
                    configService = new AttrRangeService(EnumActiveActivity.this, context);
                }

                RegisterData result = configService.fetchRegisterValue(registerAddress, addrLength, selectedValue, modLength);

                LogUtils.reportSuccess("Configuration Parameters: " + attrName + "-> [" + resultValue + "," + selectedValue + "]  Result->"
                        + result.isSuccess());
                if (result.isSuccess()) {
                    if (messageHandler != null) {
                        Message messageComplete = messageHandler.obtainMessage();
                        messageComplete.what = 3;
                        messageHandler.sendMessage(messageComplete);
                    }
                } else {
                    if (messageHandler != null) {
                        Message message = messageHandler.obtainMessage();
                        message.obj = result.getErrMsg();
                        // Only in login mode 0 does exception code "3" replace the device error
                        // text with the send_fail_v string.
                        if (MyApplication.getLoginMode() == 0) {
                            LogUtils.logInfo("getExcepCode:" + result.getExcepCode());
                            if ("3".equals(result.getExcepCode())) {
                                LogUtils.logInfo("current version dont support!");
                                message.obj = getString(R.string.send_fail_v);
                            }
                        }
                        message.what = 4;
                        messageHandler.sendMessage(message);
                    }
                }
                // Re-enabled after both outcomes, from the worker thread.
                clickEnabled = true;

            }
        }.start();
    }

    /**
     * Clears view and data references, removes any pending refresh, quits the worker looper and
     * releases configService.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        listView.setPullRefreshEnable(true);
        listView = null;
        titleView = null;
        enumItems = null;
        selectedValue = null;
        resultValue = null;
        attrName = null;
        enumAdapter = null;
        if (workHandler != null) {
            workHandler.removeCallbacks(refreshRunnable);
            workHandler.getLooper().quit();
            workHandler = null;
        }
        if (configService != null) {
            configService.release();
            configService = null;
        }
    }

    /**
     * Yes disables clicks and starts the write, and any dismissal sets clickEnabled back to true;
     * isSetDialogClick also decides whether back and outside touches can cancel the dialog.
     */
    private void showConfirmDialog(Context context, String msg, String yestext, String notext, boolean isSetDialogClick) {
        ConfirmDialog confirmDialog = new ConfirmDialog(context, msg, yestext, notext, isSetDialogClick) {
            @Override
            public void onYesClick() {
                super.onYesClick();
                EnumActiveActivity.this.clickEnabled = false;
                applyConfig();
            }

            @Override
            public void dismiss() {
                super.dismiss();
                EnumActiveActivity.this.clickEnabled = true;
            }

            @Override
            public void cancel() {
                super.cancel();
            }
        };
        confirmDialog.setCancelable(isSetDialogClick);
        confirmDialog.setCanceledOnTouchOutside(isSetDialogClick);
        confirmDialog.show();
    }

}
