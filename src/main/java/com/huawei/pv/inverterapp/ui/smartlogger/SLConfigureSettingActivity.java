/*
 * Lists a logger's settings as rows, reads each value from device registers, hides rows that
 * depend on other values or on capability flags, and writes changes back after a login. onCreate
 * builds the views, then initData either schedules LoadParamsTask, which fills a menu of
 * sub-groups, or loadSettingData, which leads to RefreshDataTask (after an engineer login in
 * quick-setting mode). RefreshDataTask builds rows into allItems, reads every value through
 * refreshValues into valueMap, and filters allItems in place. It then posts message 1, and the
 * handler copies a further subset into shownItems, the list the adapter draws. The loading flag
 * keeps pull-to-refresh and handler reloads from starting a second load while one is running, and
 * onDestroy nulls the handler so background work stops posting.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.common.base.core.cache.CacheManager;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.IdNameBean;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.bluetooth.BlutoothService;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.ChangePSW;
import com.huawei.pv.inverterapp.ui.EnergyChartActivity;
import com.huawei.pv.inverterapp.ui.EnumActivity;
import com.huawei.pv.inverterapp.ui.LogManagementActivity;
import com.huawei.pv.inverterapp.ui.PerformanceDataActivity;
import com.huawei.pv.inverterapp.ui.dialog.BaseDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.SettingAdapter;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.RegisterIdMap;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.wifi.ConnectService;
import com.huawei.pv.inverterapp.wifi.protocol.DigestUtil;
import com.huawei.pv.inverterapp.wifi.protocol.FirstChallengeResponse;
import com.huawei.pv.inverterapp.wifi.protocol.SecondChallengeResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SLConfigureSettingActivity extends BaseAutoRefreshenActivity implements
    SettingAdapter.OnNextPageListener, MyListView.OnRefreshListener {
    /**
     * Set only by RefreshDataTask, and only when the device type name is "PLC". While false, rows
     * 14135 and 14136 are left out of the setting list.
     */
    private boolean plcBit7Supported = false;

    /**
     * Set alongside plcBit7Supported from PLC feature bit 5. While false, row 14222 is left out of
     * the setting list.
     */
    private boolean plcBit5Supported = false;

    private final int codeSeven = 7;

    public final int codeOne = 1;

    /**
     * The user name in effect before quick-setting switched to "Engineer". It stays null when no
     * switch happened, and the Skip button of the password dialog restores it only when it is not
     * null.
     */
    private String previousUser = null;

    private final int codeTwo = 2;

    /**
     * Recomputed on every filterShownItems pass. It turns true at the first row whose register is
     * "45044" and whose value is "1", so only rows after that one see it as enabled.
     */
    private boolean register45044Enabled = false;

    /**
     * Set when a row with attr_id 6218 passes the value filter in RefreshDataTask.
     * filterShownItems then lets energy rows 6219 to 6221 through once register 45044 is enabled.
     */
    boolean hasParam6218 = false;

    /**
     * Set when a row with attr_id 14130 passes the value filter. It lets reactive rows 14131 and
     * 14132 through once register 45044 is enabled.
     */
    boolean hasParam14130 = false;

    /**
     * Static, so every instance of this activity and getNetworkPortText share one value.
     * RefreshDataTask rebuilds it from register 41213: a read of "3" gives "(" + port label + "3"
     * + ")", and a failed read empties it.
     */
    private static String networkPortText = "";

    /**
     * Filled only when groupId is 100, from extended feature bit 19. When it is false, tapping the
     * group-101 row shows a toast instead of opening that group.
     */
    private boolean group101Supported = false;

    private MyListView listView = null;

    private Button rightBtn;

    private Button leftBtn;

    private LinearLayout bottomBtnLayout;

    private ImageView backBtn = null;

    private TextView titleView = null;

    private AttrRangeService attrService = null;

    /**
     * Maps an attr_id string to the value text last read for that row. refreshValues clears and
     * refills it in list order, and every show/hide rule in RefreshDataTask, filterShownItems and
     * the button handlers reads from it.
     */
    private Map<String, String> valueMap = new HashMap<>();

    /**
     * Every row the screen knows about. Each row is a map of string keys (attr_name, attr_value,
     * attr_datatype, register, addr_length, mod_length, attr_val_type, attr_id, val_range,
     * group_id, get_value_flag). Numbers are stored as text and parsed back with Integer.parseInt,
     * so a row that is read needs all of them.
     */
    private ArrayList<HashMap<String, String>> allItems = new ArrayList<>();

    /**
     * The subset of allItems the adapter draws. The adapter holds this exact list instance, so
     * filterShownItems clears and refills it rather than assigning a new list. Rows are shared map
     * objects with allItems, so editing a shown row edits allItems too.
     */
    private ArrayList<HashMap<String, String>> shownItems = new ArrayList<>();

    private DeviceInfo deviceInfo = null;

    private SettingAdapter adapter;

    private TextView noneText;

    private TextView skipText;

    private Context activityContext;

    /**
     * Index in shownItems of the last tapped row. onActivityResult writes the value returned by
     * EnumActivity into that row.
     */
    private int selectedIndex = 0;

    /**
     * Starts at -1. When the intent has a bundle, Bundle.getInt gives 0 if "group_id" is missing.
     * The values 23, 61 and 100 select the menu path; other values select the parameter path.
     */
    private int groupId = -1;

    /**
     * Null when the activity started without extras. Reloads then always go through
     * loadParamGroups.
     */
    private Bundle extras;

    private ConfigReceiver configReceiver;

    private RegisterWriter registerWriter;

    /**
     * Either "quick_setting" or "setting" from the intent. Any other value makes RefreshDataTask
     * build no rows, and it only posts the redraw.
     */
    private String function;

    private RefreshDataTask refreshDataTask;

    private LoadParamsTask loadParamsTask;

    /**
     * True from the start of a load until the background task ends. onRefresh and the handler's
     * reload skip their work while it is set, so two loads never fill allItems at once through
     * those paths.
     */
    private boolean loading = false;

    /**
     * Picked from register 40940: values "1" to "3" each choose a fixed host text, and any other
     * value gives "". A failed read leaves it unchanged, null at first. The adapter gets it only
     * when it is not empty.
     */
    private String hostName = null;

    private Dialog passwordDialog;

    /**
     * When true, back (button or key) opens the relogin dialog instead of closing the screen.
     */
    private boolean quickSetting = false;

    /**
     * The single thread that polls a run-status register. pollRunStatus replaces it, and onStop
     * interrupts it.
     */
    private Thread statusThread = null;

    /**
     * Message 6 sets it when arg1 is 100 and clears it otherwise. When true, RefreshDataTask first
     * sleeps 3 s instead of 0.5 s and may start the 6144 watcher thread.
     */
    public boolean progressComplete = false;

    private Map<String, String> deviceFunctionMap;

    /**
     * Text from register 44122 or from message 11. Every adapter rebuild and redraw passes it on
     * through setPinRemainTimes.
     */
    private String inputTime = "";

    /**
     * Held only between the first and second challenge in login mode 3. ConfigReceiver hashes it
     * on both responses.
     */
    private String password;

    /**
     * Starts at 5. Values 1 and 3 mean a command is still running: refreshValues starts polling
     * for them, and onRefresh does nothing while one is set. pollRunStatus stops on 0 or 2.
     */
    private int runStatus = 5;

    /**
     * Built in the constructor, so it serves the thread that creates the activity. onDestroy sets
     * it to null; every background sender checks for null first, so late results are dropped.
     */
    private Handler handler;

    /**
     * One listener class serves the back button, the skip label and the two bottom buttons,
     * dispatching on the clicked view's id.
     */
    private class ButtonClickListener implements View.OnClickListener {
        private ButtonClickListener() {
        }

        @Override
        public void onClick(View view) {
            int buttonId = view.getId();
            if (buttonId == R.id.back_bt) {
                // In quick-setting mode the screen holds a login switched to the engineer account,
                // so leaving goes through the relogin dialog instead of finish().
                if (SLConfigureSettingActivity.this.quickSetting) {
                    MyApplication.showReloginDialog(SLConfigureSettingActivity.this, SLConfigureSettingActivity.this.getString(R.string.exit_hint));
                } else {
                    SLConfigureSettingActivity.this.finish();
                }
            } else if (buttonId == R.id.txt_skip_layout || buttonId == R.id.skip_layout) {
                // Skip asks for confirmation. On yes it marks the status register and moves to the
                // main logger screen whether the write worked or not.
                String checkSettingMsg = SLConfigureSettingActivity.this.getResources().getString(R.string.check_setting_msg);
                TipDialog tipDialog = new TipDialog(SLConfigureSettingActivity.this, checkSettingMsg, true, true) {
                    @Override
                    public void onPositiveClick() {
                        // setStatusRegister writes register 40990. A null or failed result is only
                        // logged, and navigation to SmartLoggerMainActivity goes ahead either way.
                        RegisterData responseData = SLConfigureSettingActivity.this.attrService.setStatusRegister(40990);
                        if (responseData == null || !responseData.isSuccess()) {
                            LogUtils.logInfo("set SMARTLOGGER_STATUS_REGISTER fail.");
                        } else {
                            LogUtils.logInfo("set SMARTLOGGER_STATUS_REGISTER success.");
                        }
                        Intent intent = new Intent(SLConfigureSettingActivity.this, SmartLoggerMainActivity.class);
                        SLConfigureSettingActivity.this.startActivity(intent);
                        dismiss();
                        SLConfigureSettingActivity.this.finish();
                    }

                    @Override
                    public void onNegativeClick() {
                        dismiss();
                    }
                };
                tipDialog.setCanceledOnTouchOutside(false);
                tipDialog.setCancelable(true);
                tipDialog.show();
            } else if (buttonId == R.id.left_btn) {
                // refreshPreventAnarrheaButtons sets the tag to 60139 only when groupId is 101 and
                // row 14177 reads "6". That is also the only case in which the bottom bar is
                // visible.
                if (60139 == ((Integer) SLConfigureSettingActivity.this.leftBtn.getTag()).intValue()) {
                    String preventStatus = SLConfigureSettingActivity.this.valueMap.get(String.valueOf(60135));
                    LogUtils.logInfo("PREVENT_ANARRHEA_SWITCH_OFF_CONTROL_PORT preventAnarrheaSwitchOffControlPort :" + preventStatus);
                    // A value of "0" for row 60135 blocks the switch-off command with a toast. Any
                    // other value asks for the password and then writes 0 to register 42219.
                    if (preventStatus.equals("0")) {
                        ToastUtil.showToast(SLConfigureSettingActivity.this.activityContext.getString(R.string.prevent_anarrhea_switch_off_tip));
                    } else {
                        SLConfigureSettingActivity.this.showPasswordDialog(42219, 0);
                    }
                }
            } else if (buttonId == R.id.right_btn) {
                if (60139 == ((Integer) SLConfigureSettingActivity.this.rightBtn.getTag()).intValue()) {
                    String preventStatus2 = SLConfigureSettingActivity.this.valueMap.get(String.valueOf(60136));
                    LogUtils.logInfo("PREVENT_ANARRHEA_SWITCH_ON_CONTROL_PORT preventAnarrheaSwitchOnControlPort :" + preventStatus2);
                    // Same rule for switch-on, gated by row 60136. A non-"0" value leads to a
                    // password prompt and then a write of 1 to register 42219.
                    if (preventStatus2.equals("0")) {
                        ToastUtil.showToast(SLConfigureSettingActivity.this.activityContext.getString(R.string.prevent_anarrhea_switch_on_tip));
                    } else {
                        SLConfigureSettingActivity.this.showPasswordDialog(42219, 1);
                    }
                }
            }
        }
    }

    /**
     * A tap either opens a sub-group screen or, for spinner rows, opens EnumActivity to pick a
     * value. The picked value comes back through onActivityResult.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        private ItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Taps that come too fast after the previous one are dropped.
            if (!ClickDebouncer.isRapidClick()) {
                HashMap<String, String> item = (HashMap<String, String>) SLConfigureSettingActivity.this.listView.getItemAtPosition(position);
                if (!(item == null || item.size() == 0 || item.get("attr_id") == null)) {
                    // The app-wide flag B blocks all row taps below. Tapping row 6094 clears it
                    // first, so that row always gets through.
                    if (Integer.parseInt(item.get("attr_id")) == 6094) {
                        MyApplication.setFlagB(false);
                    }
                }
                if (!MyApplication.isFlagB()) {
                    MyApplication.setFlagB(false);
                    // Rows are found by identity (==), not by content, so the tapped map must be
                    // one of the objects in shownItems. If none matches, selectedIndex keeps its
                    // previous value.
                    for (int i = 0; i < SLConfigureSettingActivity.this.shownItems.size(); i++) {
                        if (SLConfigureSettingActivity.this.shownItems.get(i) == item) {
                            SLConfigureSettingActivity.this.selectedIndex = i;
                        }
                    }
                    if (item != null && item.size() != 0) {
                        item.get("get_value_flag");
                        String datatype = item.get("attr_datatype");
                        // Rows that are not spinners only navigate, and only when they carry a
                        // group_id. Parameter rows without a picker do nothing here.
                        if (datatype == null || !datatype.equals(ItemTypes.ItemType.spinnerType.toString())) {
                            Intent intent;
                            int groupId;
                            if (item.get("group_id") != null) {
                                groupId = Integer.valueOf(item.get("group_id"));
                                // Group 63 opens its own screen, and group 101 needs
                                // group101Supported. Every other group opens a new instance of
                                // this activity with function "setting", and that instance loads
                                // the group's parameters through loadSettingData.
                                if (groupId == 63) {
                                    intent = new Intent(SLConfigureSettingActivity.this, FowardConfigTableActivity.class);
                                } else if (groupId == 101) {
                                    if (!SLConfigureSettingActivity.this.group101Supported) {
                                        ToastUtil.showLongToast(SLConfigureSettingActivity.this.getString(R.string.current_unsupport));
                                        return;
                                    }
                                    intent = new Intent(SLConfigureSettingActivity.this, SLConfigureSettingActivity.class);
                                    intent.putExtra("group_id", groupId);
                                    intent.putExtra("function", "setting");
                                } else {
                                    intent = new Intent(SLConfigureSettingActivity.this, SLConfigureSettingActivity.class);
                                    intent.putExtra("group_id", groupId);
                                    intent.putExtra("function", "setting");
                                }
                                SLConfigureSettingActivity.this.startActivity(intent);
                                return;
                            }
                            return;
                        }
                        // Spinner rows pass their register geometry to EnumActivity, so the picker
                        // can read or write the value itself. Request code 300 marks the result.
                        int registerId = Integer.parseInt(item.get("register"));
                        int addrLength = Integer.parseInt(item.get("addr_length"));
                        int modLength = Integer.parseInt(item.get("mod_length"));
                        int groupId2 = Integer.parseInt(item.get("group_id"));
                        String enumname = item.get("attr_enum_name");
                        Intent intent2 = new Intent(SLConfigureSettingActivity.this.activityContext, EnumActivity.class);
                        intent2.putExtra("enum_val", enumname);
                        intent2.putExtra("registerAddress", registerId);
                        intent2.putExtra("addrLength", addrLength);
                        intent2.putExtra("modLength", modLength);
                        intent2.putExtra("position", position);
                        intent2.putExtra("group_id", groupId2);
                        intent2.putExtra("attr_name", item.get("attr_name"));
                        intent2.putExtra("attrNo", item.get("attr_id"));
                        intent2.putExtra("from", "SLConfigureSettingActivity");
                        // Tells the picker whether this screen runs in quick-setting mode.
                        intent2.putExtra("quick_setting", SLConfigureSettingActivity.this.function != null && SLConfigureSettingActivity.this.function.equals("quick_setting"));
                        SLConfigureSettingActivity.this.startActivityForResult(intent2, 300);
                    }
                }
            }
        }
    }

    /**
     * Accepts the value of row 20000 only when it parses to 101 or 102. Text that is not a number,
     * such as an error message, fails the parse and counts as unsupported. RefreshDataTask shows
     * row 12523 only when this returns true.
     */
    private boolean isSupportedMode(String mode) {
        int parsed;
        try {
            parsed = Integer.parseInt(mode);
        } catch (NumberFormatException numberFormatException) {
            LogUtils.logInfo(numberFormatException.toString());
            return false;
        }
        switch (parsed) {
            case 101:
            case 102:
                return true;
            default:
                return false;
        }
    }

    private boolean hasMaxActivePower() {
        // Reads the value of row 6200. It returns false for "", for "0", and for the illegal-value
        // message. Rows 6201, 6076 and 6114 depend on this result.
        String maxACTivePower = this.valueMap.get("6200");
        if ("".equals(maxACTivePower) || "0".equals(maxACTivePower) || maxACTivePower.equals(this.activityContext.getString(R.string.illegal_value_msg))) {
            return false;
        }
        return true;
    }

    /**
     * Reads every readable row's register one after another on the calling thread, so it must run
     * off the main thread. Group headers, settingType menu rows and attr 2014 are not read but
     * still get their text copied into valueMap. Because valueMap is filled in list order, a rule
     * that looks at another row's value sees it only when that row comes earlier.
     */
    private void refreshValues() {
        this.valueMap.clear();
        for (int i = 0; i < this.allItems.size(); i++) {
            int attrId;
            HashMap<String, String> map = this.allItems.get(i);
            String attrIdText = map.get("attr_id");
            String valRange = map.get("val_range");
            if (attrIdText != null) {
                attrId = Integer.parseInt(attrIdText);
            } else {
                attrId = 0;
            }
            // Row 6201 is skipped completely (no read, no valueMap entry) unless 6200, read
            // earlier in the same pass, holds a real maximum active power.
            if (!"6201".equals(attrIdText) || true == hasMaxActivePower()) {
                String dataType = map.get("attr_datatype");
                if (attrIdText != null) {
                    if (!(dataType.equals(ItemTypes.ItemType.settingType.toString()) || dataType.equals(ItemTypes.ItemType.group.toString()) || attrIdText.equals("2014"))) {
                        int registerId = Integer.parseInt(map.get("register"));
                        int addrLength = Integer.parseInt(map.get("addr_length"));
                        int valType = Integer.parseInt(map.get("attr_val_type"));
                        int modLength = Integer.parseInt(map.get("mod_length"));
                        // The progress dialog is raised only when the app is not already in a
                        // loading state, which avoids stacking dialogs across rows.
                        if (!InverterConfig.isLoadingFlag()) {
                            ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
                        }
                        // The register geometry and value type come from the row's own strings, so
                        // a row without them fails the parse above.
                        RegisterData regData = readRegisterValue(attrId, registerId, addrLength, valType, modLength);
                        // For row 14170, the error message that ErrorCodeMessages gives for code 3
                        // is turned into success with the value "65535", so the row shows a number
                        // instead of an error.
                        if (!regData.isSuccess() && 14170 == attrId && ErrorCodeMessages.getErrorMessage(3).equals(regData.getErrMsg())) {
                            regData.setSuccess(true);
                            regData.setData("65535");
                        }
                        // A failed read of the date row 6087 is replaced with the constant
                        // 1325376000, so the date and time rows below still get formatted.
                        if (!regData.isSuccess() && 6087 == attrId) {
                            regData.setSuccess(true);
                            regData.setData("1325376000");
                        }
                        if (regData.isSuccess()) {
                            int rawValue;
                            // Row 14178 shows the raw register plus five: a raw 3 is stored as
                            // "8". Raw values outside 0 to 5 leave the row's earlier text
                            // unchanged, and text that is not a number is treated as 0, giving
                            // "5".
                            if (14178 == attrId) {
                                try {
                                    rawValue = Integer.parseInt(regData.getData());
                                } catch (NumberFormatException numberFormatException) {
                                    LogUtils.logInfo("method name --> refushValueFun :" + numberFormatException.getMessage());
                                    rawValue = 0;
                                }
                                switch (rawValue) {
                                    case 0:
                                        map.put("attr_value", "5");
                                        break;
                                    case 1:
                                        map.put("attr_value", "6");
                                        break;
                                    case 2:
                                        map.put("attr_value", "7");
                                        break;
                                    case 3:
                                        map.put("attr_value", "8");
                                        break;
                                    case 4:
                                        map.put("attr_value", "9");
                                        break;
                                    case 5:
                                        map.put("attr_value", "10");
                                        break;
                                    default:
                                        break;
                                }
                            } else if (6087 == Integer.parseInt(attrIdText)) {
                                // the date item is followed by its time item
                                long utcTime = NumberFormatUtil.getCityTimeDeviation(this);
                                // Moves to the time row so both rows get their text from the same
                                // seconds value. The loop's own increment then steps past the time
                                // row, so it is never read on its own; this needs row 6087 to be
                                // followed by at least one row.
                                i++;
                                HashMap<String, String> map2 = this.allItems.get(i);
                                try {
                                    // formatDate and formatTime get the register seconds plus the
                                    // offset from getCityTimeDeviation. If parsing fails, both
                                    // rows show the raw text instead.
                                    map.put("attr_value", AttrRangeService.formatDate(Long.parseLong(regData.getData()) + utcTime));
                                    map2.put("attr_value", AttrRangeService.formatTime(Long.parseLong(regData.getData()) + utcTime));
                                } catch (Exception e) {
                                    LogUtils.logNotice("show set time(String to Long):" + e.getMessage());
                                    map.put("attr_value", regData.getData());
                                    map2.put("attr_value", regData.getData());
                                }
                            } else if (RegisterIdMap.registerGroups.get("attr_id").contains(attrId)) {
                                this.runStatus = DeviceCapabilityService.toInt(regData.getData());
                                if (this.runStatus == 1 || this.runStatus == 3) {
                                    pollRunStatus(i);
                                }
                                map.put("attr_value", String.valueOf(regData.getData()));
                            } else {
                                map.put("attr_value", regData.getData());
                            }
                            // get_value_flag marks the value as read from the device.
                            // refreshPreventAnarrheaData only trusts rows marked "true".
                            map.put("get_value_flag", "true");
                        } else {
                            // On a failed date read the index is moved on, so the time row after
                            // it is skipped instead of being read on its own.
                            if (6087 == Integer.parseInt(attrIdText)) {
                                HashMap<String, String> map3 = this.allItems.get(i);
                                map3.put("attr_value", regData.getErrMsg());
                                map3.put("get_value_flag", "false");
                                i++;
                            }
                            map.put("attr_value", regData.getErrMsg());
                            map.put("get_value_flag", "false");
                        }
                    }
                    // Runs for every row with an attr_id, read or not, so later rules can look up
                    // menu rows and definition defaults too.
                    this.valueMap.put(attrIdText, map.get("attr_value"));
                }
            }
        }
    }

    private RegisterData readRegisterValue(int attrId, int registerId, int addrLength, int dataType, int modLength) {
        boolean isNetParam = false;
        // Rows 20018 and 20000 set the global keepRawMaxValue flag before the read. Their
        // successful result is then rounded to an integer string by HexConvertUtil.
        if (20018 == attrId || 20000 == attrId) {
            isNetParam = true;
            MyApplication.keepRawMaxValue = true;
        }
        // Goes through the app-wide connection manager, which blocks until the device answers or
        // fails, and may return null.
        RegisterData registerData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(this, registerId, addrLength, dataType, modLength);
        if (registerData != null && registerData.isSuccess() && isNetParam) {
            registerData.setData(HexConvertUtil.roundToIntegerString(registerData.getData()));
        }
        return registerData;
    }

    /**
     * Builds one header row per quick group, followed by that group's parameters, then reads all
     * values. The cost grows with groups × parameters. An empty group list leaves the screen in
     * connect modes 1 and 3. The header rows have no attr_id and are not read. A load after a
     * login waits for the one that loadSettingData started.
     */
    public synchronized void loadQuickSettingParams() {
        this.allItems.clear();
        // The group headers and the parameter list come from separate queries. They are joined by
        // comparing the header id with each parameter's getGroupId.
        List<IdNameBean> idNameList = this.attrService.getFastParamGroupList();
        List<AttrDefine> attrList = this.attrService.getFastParamList();
        if (idNameList.size() == 0) {
            LogUtils.logInfo("quick_setting param list is null ");
            navigateOrShowList(true);
        } else {
            for (int gLoop = 0; gLoop < idNameList.size(); gLoop++) {
                HashMap<String, String> contentMap = new HashMap<>();
                contentMap.put("attr_name", idNameList.get(gLoop).getName());
                contentMap.put("attr_datatype", ItemTypes.ItemType.group.toString());
                this.allItems.add(contentMap);
                for (int aLoop = 0; aLoop < attrList.size(); aLoop++) {
                    // A parameter whose group matches no header is never added. Rows under a
                    // header keep the order of getFastParamList.
                    if (idNameList.get(gLoop).getId() == attrList.get(aLoop).getGroupId()) {
                        addParamItem(attrList.get(aLoop));
                    }
                }
            }
            // Values must be read before the filter below, because the 6086 rule looks up row 6085
            // in valueMap.
            refreshValues();
            List<HashMap<String, String>> tempList = new ArrayList<>();
            for (int i = 0; i < this.allItems.size(); i++) {
                HashMap<String, String> data = this.allItems.get(i);
                // Header rows have no attr_id, so they are kept before the parse below would run
                // on them.
                if (ItemTypes.ItemType.group.toString().equals(data.get("attr_datatype"))) {
                    tempList.add(data);
                } else if (6086 == Integer.parseInt(data.get("attr_id"))) {
                    String timeZone = this.valueMap.get("6085");
                    for (String timeZoneExd : DeviceCapabilityService.getTimezoneList().split("\\|")) {
                        String[] timeZoneValue = timeZoneExd.split("~");
                        if (timeZone.equals(timeZoneValue[0])) {
                            if ("1".equals(timeZoneValue[2])) {
                                tempList.add(data);
                            }
                            break;
                        }
                    }
                } else {
                    tempList.add(data);
                }
            }
            this.allItems.clear();
            this.allItems.addAll(tempList);
        }
        // The redraw is posted only while an instance of this class is the foreground activity.
        // Otherwise the progress dialog is just closed and the rows stay unshown until the next
        // reload.
        if (this.handler != null && isCurrentActivity()) {
            Message msg = this.handler.obtainMessage();
            msg.what = 1;
            this.handler.sendMessage(msg);
        } else {
            ProgressUtil.hideProgress();
        }
    }

    /**
     * Builds a row with the same keys the setting path uses, so the adapter, refreshValues and the
     * click handler treat quick-setting rows like any other. Numbers are stored as decimal
     * strings.
     */
    private void addParamItem(AttrDefine param) {
        HashMap<String, String> map = new HashMap<>();
        map.put("attr_name", param.getAttrName());
        map.put("attr_value", param.getAttrValue());
        map.put("attr_datatype", param.getDataType().toString());
        map.put("attr_enum_name", param.getEnumName());
        map.put("attr_unit", param.getAttrUnit());
        map.put("register", "" + param.getRegisterAddress());
        map.put("addr_length", "" + param.getAddressLength());
        map.put("mod_length", "" + param.getModLength());
        map.put("attr_val_type", "" + param.getValType());
        map.put("attr_id", "" + param.getAttrId());
        map.put("val_range", param.getValRange());
        map.put("group_id", "" + param.getGroupId());
        this.allItems.add(map);
    }

    /**
     * Loads the parameter list for the current mode: it waits for other screens' background reads,
     * reads capability registers, builds and reads the rows, filters them, and posts message 1. It
     * runs once per schedule, from loadSettingData or after a successful login.
     */
    class RefreshDataTask extends ScheduledTask {
        RefreshDataTask() {
        }

        @Override
        public void run() {
            boolean deviceAlarm;
            boolean deviceStatus;
            try {
                // After a progress run has completed, the wait is longer (3000 ms against 500 ms),
                // giving the device time to settle before reading again.
                if (SLConfigureSettingActivity.this.progressComplete) {
                    Thread.sleep(3000);
                } else {
                    Thread.sleep(500);
                }
            } catch (InterruptedException e) {
                LogUtils.logInfo("settingAcitivity sleep InterruptedException");
            }
            // Other screens share the same device connection. This blocks until their background
            // reads finish or each wait times out.
            waitForBackgroundPages();
            // Feature 5 decides between rows 6010 and 14124, and feature 1 gates the run-status
            // rows 14168 to 14174, 14186 and 14187.
            if (DeviceCapabilityService.supportsFeature(SLConfigureSettingActivity.this, 5)) {
                deviceAlarm = true;
            } else {
                deviceAlarm = false;
            }
            if (DeviceCapabilityService.supportsFeature(SLConfigureSettingActivity.this, 1)) {
                deviceStatus = true;
            } else {
                deviceStatus = false;
            }
            boolean stringFlag = DeviceCapabilityService.supportsExtFeature(SLConfigureSettingActivity.this, 18);
            // The capability bit string that isBitAllowed checks for rows 6096, 6097, 12605 and
            // 12606.
            String bit = DeviceCapabilityService.getFeatureBits(SLConfigureSettingActivity.this);
            LogUtils.logInfo("CurrentDeviceType :" + MyApplication.getDeviceTypeName());
            if (MyApplication.getDeviceTypeName().equals("PLC")) {
                SLConfigureSettingActivity.this.plcBit7Supported = DeviceCapabilityService.supportsPlcFeature(SLConfigureSettingActivity.this, 7);
                SLConfigureSettingActivity.this.plcBit5Supported = DeviceCapabilityService.supportsPlcFeature(SLConfigureSettingActivity.this, 5);
            }
            List<RegisterReadData> readDataList = new ArrayList<>();
            // One compound read starting at register 35062, 21 registers long, split into three
            // named fields. Its map keys become the keys of deviceFunctionMap.
            readDataList.add(new RegisterReadData("repairtime", 1, 1, 10, ""));
            readDataList.add(new RegisterReadData("remainpairtime", 1, 1, 10, ""));
            readDataList.add(new RegisterReadData("devicefunction", 1, 1, 1, ""));
            RegisterData deviceFunctionData = new RegisterReader().readRegisters(SLConfigureSettingActivity.this, 35062, 21, readDataList);
            // Register 41213 supplies the port number for networkPortText. An empty value leaves
            // that text empty.
            RegisterData portData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(SLConfigureSettingActivity.this, 41213, 2, 2, 1);
            String portValue = "";
            if (portData == null || !portData.isSuccess()) {
                SLConfigureSettingActivity.networkPortText = "";
            } else {
                portValue = portData.getData();
            }
            LogUtils.logInfo("portValue===" + portValue);
            if (!"".equals(portValue)) {
                SLConfigureSettingActivity.networkPortText = "(" + SLConfigureSettingActivity.this.getResources().getString(R.string.network_status_port) + portValue + ")";
            }
            // Only a successful read changes hostName. A failed read keeps the value from the last
            // load.
            RegisterData hostData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(SLConfigureSettingActivity.this, 40940, 1, 1, 1);
            if (hostData != null && hostData.isSuccess()) {
                String hostValue = hostData.getData();
                if (TextUtils.equals("1", hostValue)) {
                    SLConfigureSettingActivity.this.hostName = "cn.monitor.example";
                } else if (TextUtils.equals("2", hostValue)) {
                    SLConfigureSettingActivity.this.hostName = "partner.monitor.example";
                } else if (TextUtils.equals("3", hostValue)) {
                    SLConfigureSettingActivity.this.hostName = "intl.monitor.example";
                } else {
                    SLConfigureSettingActivity.this.hostName = "";
                }
            }
            // On failure each of the three keys holds the error text instead of a value. That text
            // is neither "1" nor "2", so the group-48 restriction below does not apply.
            if (deviceFunctionData.isSuccess()) {
                SLConfigureSettingActivity.this.deviceFunctionMap.putAll(deviceFunctionData.getCompoundReadsData());
            } else {
                SLConfigureSettingActivity.this.deviceFunctionMap.put("repairtime", deviceFunctionData.getErrMsg());
                SLConfigureSettingActivity.this.deviceFunctionMap.put("remainpairtime", deviceFunctionData.getErrMsg());
                SLConfigureSettingActivity.this.deviceFunctionMap.put("devicefunction", deviceFunctionData.getErrMsg());
            }
            if (SLConfigureSettingActivity.this.function != null && SLConfigureSettingActivity.this.function.equals("quick_setting")) {
                // Quick-setting mode reuses the synchronized builder, so this run and one started
                // by loadSettingData cannot fill allItems at the same time.
                SLConfigureSettingActivity.this.loadQuickSettingParams();
            } else if (SLConfigureSettingActivity.this.function != null && SLConfigureSettingActivity.this.function.equals("setting")) {
                AttrRangeService service = new AttrRangeService(SLConfigureSettingActivity.this, SLConfigureSettingActivity.this);
                MyApplication.setFilterText("");
                // Fetches the definitions of this group ordered by "mySortId". The filter text is
                // cleared first, so no earlier search narrows the list.
                List<AttrDefine> settingList = service.getGridCodeParams(SLConfigureSettingActivity.this.groupId, "mySortId", "-1", -1);
                if (settingList.isEmpty()) {
                    LogUtils.logInfo("main param list is null :" + SLConfigureSettingActivity.this.groupId);
                    // An empty group leaves the screen in login modes 1 and 3. In other modes
                    // nothing is shown and the empty list stays.
                    SLConfigureSettingActivity.this.navigateOrShowList(true);
                } else {
                    // In login modes 1 and 3 this makes the list visible and hides the empty-state
                    // text. Other modes leave visibility as it is.
                    SLConfigureSettingActivity.this.navigateOrShowList(false);
                    for (int i = 0; i < settingList.size(); i++) {
                        HashMap<String, String> settingMap = new HashMap<>();
                        AttrDefine attrDefine = settingList.get(i);
                        int attrId = attrDefine.getAttrId();
                        // Rows whose capability bit is off are dropped before any register is read
                        // for them.
                        if (SLConfigureSettingActivity.this.isBitAllowed(attrId, bit)) {
                            settingMap.put("attr_name", attrDefine.getAttrName());
                            settingMap.put("attr_value", attrDefine.getAttrValue());
                            settingMap.put("attr_datatype", attrDefine.getDataType().toString());
                            settingMap.put("attr_enum_name", attrDefine.getEnumName());
                            settingMap.put("attr_unit", attrDefine.getAttrUnit());
                            settingMap.put("register", "" + attrDefine.getRegisterAddress());
                            settingMap.put("addr_length", "" + attrDefine.getAddressLength());
                            settingMap.put("mod_length", "" + attrDefine.getModLength());
                            settingMap.put("attr_val_type", "" + attrDefine.getValType());
                            settingMap.put("attr_id", "" + attrId);
                            settingMap.put("val_range", attrDefine.getValRange());
                            settingMap.put("group_id", "" + attrDefine.getGroupId());
                            // First, rules that need no register values: on a "PID" device rows
                            // 6126, 6127, 6120 and 6118 are dropped. Rows 14135/14136 need PLC bit
                            // 7, and row 14222 needs PLC bit 5. Row 20000 is kept only in login
                            // mode 3 when the LOGGER_4G_MOD protocol flag is not set.
                            if ((!("" + MyApplication.getDeviceTypeName()).equals("PID")
                                    || attrId != 6126 && attrId != 6127 && attrId != 6120 && attrId != 6118)
                                    && (attrId != 14135 && attrId != 14136 || SLConfigureSettingActivity.this.plcBit7Supported)
                                    && (attrId != 14222 || SLConfigureSettingActivity.this.plcBit5Supported)
                                    && (3 == MyApplication.getLoginMode()
                                    && (3 != MyApplication.getLoginMode() || !MyApplication.isProtocolFlagSet(RegisterIdMap.ProtocolFeature.LOGGER_4G_MOD))
                                    || 20000 != attrId)) {
                                // The allowed range of row 6011 depends on extended feature 18:
                                // with it the lower bound is 1, without it 0. This replaces
                                // whatever range the definition carried.
                                if (attrId == 6011) {
                                    if (stringFlag) {
                                        settingMap.put("val_range", "[1,65535]");
                                    } else {
                                        settingMap.put("val_range", "[0,65535]");
                                    }
                                }
                                // More rules that need no register values: on "PIDV2" rows 14088,
                                // 14093 and 14125 are dropped. Row 40130 needs app support, and
                                // row 14175 needs its own support flag. Row 6010 shows only
                                // without feature 5 and row 14124 only with it, so exactly one of
                                // them appears. The run-status rows need feature 1.
                                if ((!("" + MyApplication.getDeviceTypeName()).equals("PIDV2")
                                        || attrId != 14088 && attrId != 14093 && 14125 != attrId)
                                        && (40130 != attrId || true == MyApplication.isParam40130Supported())
                                        && (attrId != 6010 || !deviceAlarm)
                                        && (attrId != 14124 || deviceAlarm)
                                        && (deviceStatus || 14168 != attrId && 14169 != attrId && 14170 != attrId
                                        && 14171 != attrId && 14172 != attrId && 14173 != attrId && 14174 != attrId
                                        && 14186 != attrId && 14187 != attrId)
                                        && (MyApplication.isParam14175Supported() || 14175 != attrId)) {
                                    // In group 24 the two power-limit rows are moved to other
                                    // registers: 6200 reads register 20322 and 6201 reads 20323,
                                    // replacing the definition's address.
                                    if (24 == attrDefine.getGroupId()) {
                                        if (6200 == attrDefine.getAttrId()) {
                                            settingMap.put("register", String.valueOf(20322));
                                        } else if (6201 == attrDefine.getAttrId()) {
                                            settingMap.put("register", String.valueOf(20323));
                                        }
                                    }
                                    SLConfigureSettingActivity.this.allItems.add(settingMap);
                                }
                            }
                        }
                    }
                    // Reads every remaining row. The rules below compare rows against each other's
                    // values, so they can only run after this.
                    SLConfigureSettingActivity.this.refreshValues();
                    List<HashMap<String, String>> tempList = new ArrayList<>();
                    for (int j = 0; j < SLConfigureSettingActivity.this.allItems.size(); j++) {
                        HashMap<String, String> data = SLConfigureSettingActivity.this.allItems.get(j);
                        // Every row here came from settingList with attr_id and group_id set, so
                        // these parses do not meet header rows.
                        int tagId = Integer.parseInt(data.get("attr_id"));
                        int groupId = Integer.parseInt(data.get("group_id"));
                        Map<String, String> values = SLConfigureSettingActivity.this.valueMap;
                        // In the extended version, row 6103 gets the range [0,100] when row 6223
                        // reads "1".
                        if (MyApplication.isExtendedVersion() && 6103 == tagId && "1".equals(values.get("6223"))) {
                            SLConfigureSettingActivity.this.allItems.get(j).put("val_range", "[0,100]");
                        }
                        // Rows 6076 and 6114 are the alternative to 6200: they stay only when 6200
                        // has no usable value (empty or the illegal-value message). Row 6200
                        // itself is dropped in exactly that case.
                        if (6076 == tagId || 6114 == tagId) {
                            String tempStr = values.get("6200");
                            if (!"".equals(tempStr)
                                    && !tempStr.equals(SLConfigureSettingActivity.this.activityContext.getString(R.string.illegal_value_msg))) {
                                continue;
                            }
                        }
                        if (6200 == tagId) {
                            String tempStr = values.get("6200");
                            if ("".equals(tempStr)
                                    || tempStr.equals(SLConfigureSettingActivity.this.activityContext.getString(R.string.illegal_value_msg))) {
                                continue;
                            }
                        }
                        // Row 6201 stays only when 6200 holds a real value, the same test
                        // refreshValues used when deciding to read it.
                        if (6201 != tagId || true == SLConfigureSettingActivity.this.hasMaxActivePower()) {
                            if (12523 == tagId) {
                                // Row 12523 needs row 20000 to read 101 or 102. When it stays,
                                // register 44122 is also read into inputTime for the adapter.
                                if (!SLConfigureSettingActivity.this.isSupportedMode(values.get(String.valueOf(20000)))) {
                                    continue;
                                }
                                RegisterData timeData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(SLConfigureSettingActivity.this, 44122, 1, 1, 1);
                                if (timeData != null && timeData.isSuccess()) {
                                    SLConfigureSettingActivity.this.inputTime = timeData.getData();
                                }
                            }
                            if (6218 == tagId) {
                                SLConfigureSettingActivity.this.hasParam6218 = true;
                            }
                            if (14130 == tagId) {
                                SLConfigureSettingActivity.this.hasParam14130 = true;
                            }
                            Map<String, String> functionMap = SLConfigureSettingActivity.this.deviceFunctionMap;
                            // In the extended version a devicefunction of "1" limits group 48 to
                            // rows 6102, 6224, 6225 and 6103, and a value of "2" limits it to 6102
                            // and 6103. Any other value, or a missing map, keeps the whole group.
                            // Rows that fail this test fall through without being added.
                            if ((functionMap == null || !MyApplication.isExtendedVersion()
                                    || !"1".equals(functionMap.get("devicefunction"))
                                    || groupId != 48 || tagId == 6102 || tagId == 6224 || tagId == 6225
                                    || tagId == 6103) && (functionMap == null
                                    || !MyApplication.isExtendedVersion()
                                    || !"2".equals(functionMap.get("devicefunction"))
                                    || groupId != 48 || tagId == 6102 || tagId == 6103)) {
                                // Same time-zone rule as the quick path: row 6086 is added only
                                // when the entry for the 6085 value has "1" in its third field. It
                                // then skips the rules below either way.
                                if (6086 == tagId) {
                                    String timeZone = values.get("6085");
                                    for (String timeZoneExd : DeviceCapabilityService.getTimezoneList().split("\\|")) {
                                        String[] timeZoneValue = timeZoneExd.split("~");
                                        if (timeZone.equals(timeZoneValue[0])) {
                                            if ("1".equals(timeZoneValue[2])) {
                                                tempList.add(data);
                                            }
                                            break;
                                        }
                                    }
                                    continue;
                                }
                                // In the extended version or on "PIDV2", row 14106 chooses a mode:
                                // row 14110 shows only when it is "0", and rows 14107 and 6103
                                // only when it is "1". A missing 14106 value keeps all three.
                                if (MyApplication.isExtendedVersion() || ("" + MyApplication.getDeviceTypeName()).equals("PIDV2")) {
                                    if (14110 == tagId) {
                                        String tempStr = values.get("14106");
                                        if (tempStr != null && !"0".equals(tempStr)) {
                                            continue;
                                        }
                                    }
                                    if (14107 == tagId || 6103 == tagId) {
                                        String tempStr = values.get("14106");
                                        if (tempStr != null && !"1".equals(tempStr)) {
                                            continue;
                                        }
                                    }
                                }
                                // In the extended version row 6103 also needs row 6102 to read
                                // "1", or 6102 to be missing.
                                if (MyApplication.isExtendedVersion() && 6103 == tagId) {
                                    String tempStr = values.get("6102");
                                    if (tempStr != null && !"1".equals(tempStr)) {
                                        continue;
                                    }
                                }
                                // In the extended version row 6223 itself is never listed, and
                                // rows 6224 and 6225 need row 6223 to read "1".
                                if ((!MyApplication.isExtendedVersion() || 6223 != tagId) && (!MyApplication.isExtendedVersion()
                                        || 6224 != tagId && 6225 != tagId
                                        || "1".equals(values.get("6223")))) {
                                    boolean lvrtFlag;
                                    // The five rows 6136 to 6140 form one group that the 6131 rule
                                    // below treats together.
                                    if (6136 == tagId || 6137 == tagId || 6138 == tagId || 6139 == tagId || 6140 == tagId) {
                                        lvrtFlag = true;
                                    } else {
                                        lvrtFlag = false;
                                    }
                                    // Row 6132 is never listed. Row 6143 is dropped when the
                                    // character at index 15 of flag data 2 is "1". Rows 6133 to
                                    // 6135, 6143 and the group 6136 to 6140 need row 6131 not to
                                    // read "0"; that group additionally needs it not to read "2".
                                    if (6132 != tagId
                                            && (6143 != tagId || !"1".equals(MyApplication.getFlagData2().substring(15, 16)))
                                            && (6133 != tagId && 6134 != tagId && 6135 != tagId
                                            && 6143 != tagId && !lvrtFlag || (!lvrtFlag
                                            || !"2".equals(values.get("6131")))
                                            && !"0".equals(values.get("6131")))) {
                                        boolean switchParamFlag;
                                        // The switch rows 6016, 6017, 6079, 6080 and 6081 are
                                        // handled together, depending on whether row 14520 has a
                                        // value.
                                        if (6016 == tagId || 6017 == tagId || 6079 == tagId || 6080 == tagId || 6081 == tagId) {
                                            switchParamFlag = true;
                                        } else {
                                            switchParamFlag = false;
                                        }
                                        // When row 14520 has a value: rows 6014, 14096 and 14097
                                        // are dropped. Rows 6094/6095 show unless 14520 is "0",
                                        // and the switch rows show only when it is "1".
                                        if (values.get("14520") != null) {
                                            if (6014 == tagId || 14096 == tagId || 14097 == tagId) {
                                                continue;
                                            }
                                            if (6094 == tagId || 6095 == tagId) {
                                                if (!"0".equals(values.get("14520"))) {
                                                    tempList.add(data);
                                                }
                                                continue;
                                            }
                                            if (switchParamFlag) {
                                                if ("1".equals(values.get("14520"))) {
                                                    tempList.add(data);
                                                }
                                                continue;
                                            }
                                        } else {
                                            // Without a 14520 value, a 14520 row is dropped. Rows
                                            // 6094, 6095, 14096, 14097 and the switch rows then
                                            // need row 6014 to read "1", and the switch rows also
                                            // need row 14096 not to read "0".
                                            if (14520 == tagId) {
                                                continue;
                                            }
                                            if (switchParamFlag || 6094 == tagId || 6095 == tagId || 14096 == tagId
                                                    || 14097 == tagId) {
                                                if (switchParamFlag && "0".equals(values.get("14096"))
                                                        || !"1".equals(values.get("6014"))) {
                                                    continue;
                                                }
                                                tempList.add(data);
                                                continue;
                                            }
                                        }
                                        // Rows 6057 and 6112 show only when row 6056 reads "0",
                                        // and row 6113 only when it reads "1", so one side of that
                                        // choice is visible at a time.
                                        if (6057 != tagId && 6112 != tagId) {
                                            if (6113 == tagId) {
                                                if ("1".equals(values.get("6056"))) {
                                                    tempList.add(data);
                                                }
                                            } else if ((14169 != tagId && 14170 != tagId && 14171 != tagId
                                                    && 14172 != tagId && 14174 != tagId && 14186 != tagId
                                                    || "0".equals(values.get("14168")))
                                                    && (14178 != tagId && 14179 != tagId && 14180 != tagId
                                                    && 14181 != tagId && 14182 != tagId && 14183 != tagId
                                                    && 14184 != tagId && 14185 != tagId || "200".equals(values.get("14177")))
                                                    && (60126 != tagId && 60127 != tagId && 60128 != tagId
                                                    && 60130 != tagId && 60140 != tagId && 60131 != tagId
                                                    && 60132 != tagId && 60133 != tagId && 60134 != tagId
                                                    && 60135 != tagId && 60136 != tagId && 60137 != tagId
                                                    && 60138 != tagId || "6".equals(values.get(String.valueOf(14177))))) {
                                                // Rows reach this point only when these hold: rows
                                                // 14169 to 14172, 14174 and 14186 have row 14168
                                                // reading "0"; rows 14178 to 14185 have row 14177
                                                // reading "200"; and rows 60126 to 60140 (except
                                                // 60129) have row 14177 reading "6". Here row 14176
                                                // is dropped when bit 17 of flag data 2 is "1".
                                                if (14176 == tagId) {
                                                    String tempStr = DeviceCapabilityService.getFlagBit(MyApplication.getFlagData2(), 17);
                                                    LogUtils.logInfo("ACTIVE_POWR_CONTROL getFlagData2 bitFlag :" + tempStr);
                                                    if ("1".equals(tempStr)) {
                                                        continue;
                                                    }
                                                }
                                                // Last rules: row 60129 needs row 14177 to read "6".
                                                // Rows 14220 and 14221 need flag data longer than 22
                                                // characters with "1" at index 9. isDisabledRegister
                                                // and isAllowedRegister apply their pairings. Row
                                                // 15610 needs row 6144 to read 7, 20 or 21.
                                                if ((60129 != tagId || "6".equals(values.get(String.valueOf(14177))))
                                                        && (14220 != tagId && 14221 != tagId || MyApplication.getFlagData() != null
                                                        && MyApplication.getFlagData().length() > 22
                                                        && MyApplication.getFlagData().substring(9, 10).equals("1"))
                                                        && !isDisabledRegister(tagId) && true == isAllowedRegister(tagId)
                                                        && (15610 != tagId
                                                        || "7".equals(values.get("6144"))
                                                        || "20".equals(values.get("6144"))
                                                        || "21".equals(values.get("6144")))) {
                                                    // The watcher starts only after a completed progress
                                                    // run, while row 6144 still reads "22". When
                                                    // register 41211 changes, it triggers one full
                                                    // reload through message 6.
                                                    if (6144 == tagId && SLConfigureSettingActivity.this.progressComplete
                                                            && "22".equals(values.get("6144"))) {
                                                        // poll until the command register leaves state 22, at most 30 s
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                long startTime = System.currentTimeMillis();
                                                                do {
                                                                    RegisterData cmdData = MyApplication.getInstance().getConnectionManager()
                                                                            .readRegisterByAddress(SLConfigureSettingActivity.this, 41211, 1, 1, 1);
                                                                    if (cmdData != null && cmdData.isSuccess() && !"22".equals(cmdData.getData())) {
                                                                        // Removing the queued message first means several
                                                                        // watchers or quick changes still lead to a single
                                                                        // pending reload.
                                                                        SLConfigureSettingActivity.this.handler.removeMessages(6);
                                                                        SLConfigureSettingActivity.this.handler.sendEmptyMessage(6);
                                                                        return;
                                                                    }
                                                                    // With a 300 ms pause, the 30 s limit allows about
                                                                    // 100 reads before the thread gives up without
                                                                    // posting.
                                                                    DeviceCapabilityService.sleep(300);
                                                                } while (System.currentTimeMillis() - startTime < 30000L);
                                                            }
                                                        }).start();
                                                    }
                                                    tempList.add(data);
                                                }
                                            }
                                        } else if ("0".equals(values.get("6056"))) {
                                            tempList.add(data);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The filtered rows replace allItems in place, so later index-based updates
                    // (messages 3, 5 and 9) refer to the filtered order.
                    SLConfigureSettingActivity.this.allItems.clear();
                    SLConfigureSettingActivity.this.allItems.addAll(tempList);
                }
            }
            // Same foreground check as in the quick path. If another screen is in front, the
            // progress dialog closes and the rows wait for the next reload.
            if (SLConfigureSettingActivity.this.handler != null && SLConfigureSettingActivity.this.isCurrentActivity()) {
                Message msg = SLConfigureSettingActivity.this.handler.obtainMessage();
                msg.what = 1;
                SLConfigureSettingActivity.this.handler.sendMessage(msg);
            } else {
                ProgressUtil.hideProgress();
            }
            // Cleared only after the redraw is posted, so a reload requested while message 1 is
            // pending still waits until this point.
            SLConfigureSettingActivity.this.loading = false;
            // These three device types also restart the base class's periodic fetch, with the
            // interval set to 8000. fetchData then keeps the access mode and the redraw up to
            // date.
            if (MyApplication.getDeviceTypeName().equals("PID") || MyApplication.getDeviceTypeName().equals("PLC")
                    || MyApplication.getDeviceTypeName().equals("DLTEQUIP")) {
                SLConfigureSettingActivity.this.loadDataOptional(false, false);
                SLConfigureSettingActivity.this.setRefreshInterval(8000);
            }
        }

        /**
         * Rows 20007 to 20011 are disabled when row 20006 reads "0". Any other value, or a missing
         * 20006 value, keeps them.
         */
        private boolean isDisabledRegister(int tagId) {
            return (20007 == tagId || 20008 == tagId || 20009 == tagId || 20010 == tagId || 20011 == tagId)
                    && "0".equals(SLConfigureSettingActivity.this.valueMap.get("20006"));
        }

        private boolean isAllowedRegister(int tagId) {
            // Rows 12601 and 12602 need row 12600 to read "1". Row 12603 always returns false, so
            // it is never listed. All other rows pass.
            switch (tagId) {
                case 12601:
                case 12602:
                    if (String.valueOf(1).equals(SLConfigureSettingActivity.this.valueMap.get("12600"))) {
                        return true;
                    }
                    break;
                case 12603:
                    break;
                default:
                    return true;
            }
            return false;
        }

        /**
         * Stops this screen's own periodic fetch, then waits in turn for six other screens'
         * background flags to clear. Each wait checks every 50 ms up to 200 times, about 10 s, and
         * then clears the flag itself so a stuck screen cannot block loading. In the worst case
         * this adds about a minute before the first read.
         */
        private void waitForBackgroundPages() {
            SLConfigureSettingActivity.this.stopAutoRefresh();
            int loop = 0;
            while (PIDMainActivity.onShow2() && loop < 200) {
                InverterConfig.setLoading(false, 58);
                loop++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait PIDMainActivity run end" + e.getMessage());
                }
                // Clearing the other screen's flag at timeout ends this loop and keeps the next
                // wait from meeting the same stuck flag.
                if (loop >= 200) {
                    LogUtils.logInfo("wait PIDMainActivity run end over 10s");
                    PIDMainActivity.setActive(false);
                }
            }
            loop = 0;
            while (SmartLoggerFragmentMain.getRefreshing() && loop < 200) {
                InverterConfig.setLoading(false, 59);
                loop++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait SmartLoggerFragmentMain run end" + e.getMessage());
                }
                if (loop >= 200) {
                    LogUtils.logInfo("wait SmartLoggerFragmentMain run end over 10s");
                    SmartLoggerFragmentMain.setRefreshing(false);
                }
            }
            loop = 0;
            while (SmartLoggerFragmentAlarm.isAlarmRunning() && loop < 200) {
                InverterConfig.setLoading(false, 61);
                loop++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait SmartLoggerFragmentAlarm run end" + e.getMessage());
                }
                if (loop >= 200) {
                    LogUtils.logInfo("wait SmartLoggerFragmentAlarm run end over 10s");
                    SmartLoggerFragmentAlarm.setAlarmRunning(false);
                }
            }
            loop = 0;
            while (SmartLoggerFragmentDeviceManage.isLoading() && loop < 200) {
                InverterConfig.setLoading(false, 60);
                loop++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait SmartLoggerFragmentDeviceManage run end" + e.getMessage());
                }
                if (loop >= 200) {
                    LogUtils.logInfo("wait SmartLoggerFragmentDeviceManage run end over 10s");
                    SmartLoggerFragmentDeviceManage.setLoading(false);
                }
            }
            loop = 0;
            while (EnergyChartActivity.isLoadingData() && loop < 200) {
                InverterConfig.setLoading(false, 62);
                loop++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait EnergyChartActivity run end :" + e.getMessage());
                }
                if (loop >= 200) {
                    LogUtils.logInfo("wait EnergyChartActivity run end over 10s .");
                    EnergyChartActivity.setLoadingData(false);
                }
            }
            loop = 0;
            while (LogManagementActivity.isLogTaskRunning() && loop < 200) {
                InverterConfig.setLoading(false, 63);
                loop++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait LogManagementActivity run end :" + e.getMessage());
                }
                if (loop >= 200) {
                    LogUtils.logInfo("wait LogManagementActivity run end over 10s .");
                    LogManagementActivity.setLoadingFlag(false);
                }
            }
            // The loading dialog is raised again unless it is already showing with the app's
            // loading flag set. The waits above may have closed it.
            if (!ProgressUtil.isShowing() || !InverterConfig.isLoadingFlag()) {
                ProgressUtil.showProgress(SLConfigureSettingActivity.this.getResources().getString(R.string.loading_data), false);
            }
            // Allows register traffic again before the reads that follow.
            MyApplication.setCanSend(true);
        }
    }

    /**
     * Builds the menu rows for groups 23, 61 and 100, or the generic group list. Each row is a
     * settingType entry carrying only its name, group and id; no register is read here.
     */
    class LoadParamsTask extends ScheduledTask {
        LoadParamsTask() {
        }

        @Override
        public void run() {
            List<AttrDefine> paramsList;
            if (SLConfigureSettingActivity.this.groupId == 23) {
                // Group 23 collects the parameter groups between "40" and "47". In simple mode,
                // entries whose names contain "-0", "-4", "-5" or "-6" are removed through the
                // iterator, which allows removal during the loop.
                paramsList = SLConfigureSettingActivity.this.attrService.getRS485GroupParamList("40", "47");
                MyApplication.getInstance();
                if (MyApplication.isSimpleMode()) {
                    Iterator<AttrDefine> iterator = paramsList.iterator();
                    while (iterator.hasNext()) {
                        String attr = iterator.next().getAttrName();
                        if (attr.contains("-0") || attr.contains("-4") || attr.contains("-5") || attr.contains("-6")) {
                            iterator.remove();
                        }
                    }
                }
            } else if (SLConfigureSettingActivity.this.groupId == 61) {
                paramsList = SLConfigureSettingActivity.this.attrService.getIEC104GroupParamList();
            } else if (SLConfigureSettingActivity.this.groupId == 100) {
                // Group 100 decides here whether tapping its group-101 row may open that group.
                SLConfigureSettingActivity.this.group101Supported = DeviceCapabilityService.supportsExtFeature(SLConfigureSettingActivity.this, 19);
                paramsList = SLConfigureSettingActivity.this.attrService.getRS485GroupParamList("101", "103");
                // In login modes 1 and 3, an extra RS485 entry for group 23 goes in front. For
                // lists longer than three, the entries at positions 1 and 2 then trade places:
                // [RS485, A, B, C] becomes [RS485, B, A, C].
                if (MyApplication.getLoginMode() == 1 || MyApplication.getLoginMode() == 3) {
                    AttrDefine rs485 = new AttrDefine();
                    rs485.setAttrName(SLConfigureSettingActivity.this.activityContext.getResources().getString(R.string.rs485));
                    rs485.setGroupId(23);
                    rs485.setDataType(ItemTypes.ItemType.settingType);
                    paramsList.add(0, rs485);
                    if (paramsList.size() > 3) {
                        Collections.swap(paramsList, 1, 2);
                    }
                }
            } else {
                paramsList = SLConfigureSettingActivity.this.attrService.getGroupParamList();
            }
            // In login modes 1 and 3 every group-40 entry is left out.
            boolean connectFlag = MyApplication.getLoginMode() == 1 || MyApplication.getLoginMode() == 3;
            for (int i = 0; i < paramsList.size(); i++) {
                HashMap<String, String> contentMap = new HashMap<>();
                contentMap.put("attr_name", paramsList.get(i).getAttrName());
                contentMap.put("attr_datatype", ItemTypes.ItemType.settingType.toString());
                contentMap.put("group_id", "" + paramsList.get(i).getGroupId());
                contentMap.put("attr_id", "" + paramsList.get(i).getAttrId());
                if (!connectFlag || paramsList.get(i).getGroupId() != 40) {
                    String deviceFlags = MyApplication.getFlagData2();
                    // Entries of the group numbered InverterConfig.getRegisterAddress103() are
                    // listed only when bit 5 of flag data 2 is "1".
                    if ("1".equals(DeviceCapabilityService.getFlagBit(deviceFlags, 5)) || InverterConfig.getRegisterAddress103() != paramsList.get(i).getGroupId()) {
                        SLConfigureSettingActivity.this.allItems.add(contentMap);
                    }
                }
            }
            // Unlike RefreshDataTask, this posts the redraw whenever the handler exists, without
            // checking which activity is in front.
            if (SLConfigureSettingActivity.this.handler != null) {
                Message msg = SLConfigureSettingActivity.this.handler.obtainMessage();
                msg.what = 1;
                SLConfigureSettingActivity.this.handler.sendMessage(msg);
            }
            SLConfigureSettingActivity.this.loading = false;
            // The progress dialog may close here before the main thread has handled message 1.
            ProgressUtil.hideProgress();
        }
    }

    /**
     * Receives ConnectService's replies for the two-step challenge login used in login mode 3.
     * Action "18" carries the first reply and "19" the second. Each failure unregisters the
     * receiver, sets the connection name back to "AppOperator", closes progress and reopens the
     * password dialog.
     */
    private class ConfigReceiver extends BroadcastReceiver {
        private ConfigReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("MsgBroadcastReceiver", "action:" + action);
            if (action == null) {
                LogUtils.logInfo("response is null");
                return;
            }
            LogUtils.logInfo("action :" + action);
            if (action.equals("18")) {
                FirstChallengeResponse response1 = (FirstChallengeResponse) intent.getSerializableExtra("RESPONSE");
                // A missing or failed first reply ends the attempt. ConnectService is marked ready
                // and allowed to reconnect, since sendFirstChallenge had marked it not ready.
                if (response1 == null) {
                    context.unregisterReceiver(SLConfigureSettingActivity.this.configReceiver);
                    MyApplication.getInstance().setWifiName("AppOperator");
                    ProgressUtil.hideProgress();
                    ToastUtil.showToast(context.getString(R.string.error_cmd));
                    SLConfigureSettingActivity.this.showChangePasswordDialog();
                    ConnectService.setReady(true);
                    ConnectService.setReconnectAllowed(true);
                } else if (!response1.isSuccess()) {
                    context.unregisterReceiver(SLConfigureSettingActivity.this.configReceiver);
                    MyApplication.getInstance().setWifiName("AppOperator");
                    ToastUtil.showToast(SLConfigureSettingActivity.this.getResources().getString(R.string.new_authentication_failed));
                    ProgressUtil.hideProgress();
                    ToastUtil.showToast(context.getString(R.string.error_cmd));
                    SLConfigureSettingActivity.this.showChangePasswordDialog();
                    ConnectService.setReady(true);
                    ConnectService.setReconnectAllowed(true);
                } else if (response1.isSuccess()) {
                    LogUtils.logInfo("First Challenge is success");
                    // The password's SHA-256 digest and the hex challenge from the first reply are
                    // combined by hmacSha256. The result is sent as the second step's auth code.
                    String p = DigestUtil.sha256Digest(SLConfigureSettingActivity.this.password, "SHA-256");
                    String salt = DigestUtil.toHex(response1.getChallengeData());
                    // With an empty password or challenge there is nothing to prove, so the
                    // attempt stops before the second step.
                    if (TextUtils.isEmpty(SLConfigureSettingActivity.this.password) || TextUtils.isEmpty(salt)) {
                        context.unregisterReceiver(SLConfigureSettingActivity.this.configReceiver);
                        MyApplication.getInstance().setWifiName("AppOperator");
                        ProgressUtil.hideProgress();
                        ToastUtil.showToast(context.getString(R.string.error_cmd));
                        SLConfigureSettingActivity.this.showChangePasswordDialog();
                        return;
                    }
                    SLConfigureSettingActivity.this.sendSecondChallenge(DigestUtil.hmacSha256(p, salt));
                }
            } else if (action.equals("19")) {
                // The receiver is removed as soon as the second reply arrives, whatever its
                // content. configReceiver still points to it, so a later unregisterConfigReceiver
                // reaches its IllegalArgumentException branch.
                context.unregisterReceiver(SLConfigureSettingActivity.this.configReceiver);
                ConnectService.setReady(true);
                ConnectService.setReconnectAllowed(true);
                if (MyApplication.getLoginMode() == 3) {
                    // In login mode 3 the frame head goes back to 0 once the challenge exchange is
                    // over.
                    FrameHead.setHead((byte) 0);
                }
                SecondChallengeResponse response = (SecondChallengeResponse) intent.getSerializableExtra("RESPONSE");
                if (response == null) {
                    MyApplication.getInstance().setWifiName("AppOperator");
                    ProgressUtil.hideProgress();
                    ToastUtil.showToast(context.getString(R.string.error_cmd));
                    SLConfigureSettingActivity.this.showChangePasswordDialog();
                    LogUtils.logInfo("Second Challenge Response is null.");
                } else if (!response.isSuccess()) {
                    // Error code 14118 gets its own message. Every other error shows the generic
                    // command error.
                    if (response.getErrCode() == 14118) {
                        MyApplication.getInstance().setWifiName("AppOperator");
                        ProgressUtil.hideProgress();
                        ToastUtil.showToast(SLConfigureSettingActivity.this.getResources().getString(R.string.auth_fix_ten));
                        SLConfigureSettingActivity.this.showChangePasswordDialog();
                    } else {
                        MyApplication.getInstance().setWifiName("AppOperator");
                        ProgressUtil.hideProgress();
                        ToastUtil.showToast(context.getString(R.string.error_cmd));
                        SLConfigureSettingActivity.this.showChangePasswordDialog();
                    }
                } else if (response.isSuccess()) {
                    LogUtils.logInfo("The Second Challenge is Success.");
                    // Checks the device's side: the same hmacSha256 of the password digest, this
                    // time with the random value stored from the first step, must equal the MAC
                    // code in the reply. Only a match starts the connection threads, switches the
                    // user and schedules RefreshDataTask, which ends loading.
                    String digest = DigestUtil.hmacSha256(DigestUtil.sha256Digest(SLConfigureSettingActivity.this.password, "SHA-256"), DigestUtil.toHex(FirstChallengeResponse.loadStoredRandom()));
                    String responseDigest = DigestUtil.toHex(response.getMacAuthCode());
                    if (digest == null || responseDigest == null) {
                        ProgressUtil.hideProgress();
                        ToastUtil.showToast(context.getString(R.string.error_cmd));
                        SLConfigureSettingActivity.this.showChangePasswordDialog();
                        return;
                    }
                    if (digest.equals(responseDigest)) {
                        ConnectService.startThreads();
                        ToastUtil.showToast(context.getResources().getString(R.string.setting_change_success));
                        MyApplication.setCurrentUserName("Engineer");
                        SLConfigureSettingActivity.this.refreshDataTask = new RefreshDataTask();
                        TaskScheduler.scheduleOnce(SLConfigureSettingActivity.this.refreshDataTask, 10L);
                    } else {
                        MyApplication.getInstance().setWifiName("AppOperator");
                        ProgressUtil.hideProgress();
                        ToastUtil.showToast(context.getString(R.string.error_cmd));
                        SLConfigureSettingActivity.this.showChangePasswordDialog();
                    }
                }
            }
        }
    }

    /**
     * The handler is created here, so it serves the thread that builds the activity. Message
     * codes: 1 load done, 2 rebuild list, 3 set result, 4 date error, 5 get result, 6 full reload,
     * 7 redraw, 8 access mode, 9 restart status polling, 10 command result, 11 PIN status, 12
     * login failed, 13 command sent.
     */
    public SLConfigureSettingActivity() {
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Any exception while handling a message is logged instead of crashing, since
                // index-based messages may meet a list that has been rebuilt.
                try {
                    switch (msg.what) {
                        case 1:
                            initViewsAfterLoad();
                            return;
                        case 2:
                            rebuildAdapter();
                            return;
                        case 3:
                            handleSetResult(msg);
                            return;
                        case 4:
                            ToastUtil.showToast(SLConfigureSettingActivity.this.getString(R.string.setting_date_error));
                            return;
                        case 5:
                            handleGetResult(msg);
                            return;
                        case 6:
                            // An arg1 of 100 marks a progress run as finished, which changes
                            // RefreshDataTask's first sleep and enables the 6144 watcher.
                            if (msg.arg1 == 100) {
                                SLConfigureSettingActivity.this.progressComplete = true;
                            } else {
                                SLConfigureSettingActivity.this.progressComplete = false;
                            }
                            reloadSettings();
                            return;
                        case 7:
                            refreshAdapter();
                            return;
                        case 8:
                            if (SLConfigureSettingActivity.this.adapter != null) {
                                SLConfigureSettingActivity.this.adapter.setAccessMode(msg.arg1);
                            }
                            return;
                        case 9:
                            // Setting runStatus to 1 blocks pull-to-refresh until the poller sees
                            // 0 or 2. arg1 is the row's index in allItems.
                            SLConfigureSettingActivity.this.runStatus = 1;
                            SLConfigureSettingActivity.this.adapter.notifyDataSetChanged();
                            SLConfigureSettingActivity.this.pollRunStatus(msg.arg1);
                            return;
                        case 10:
                            if (msg.arg1 == 0) {
                                ToastUtil.showToast(SLConfigureSettingActivity.this.activityContext.getString(R.string.report_success));
                            } else {
                                ToastUtil.showToast(SLConfigureSettingActivity.this.activityContext.getString(R.string.report_fail));
                            }
                            reloadSettings();
                            return;
                        case 11:
                            // arg2 carries the PIN result code for dealModelStatus, and obj
                            // carries the new input-time text.
                            SLConfigureSettingActivity.this.dealModelStatus(msg.arg2);
                            SLConfigureSettingActivity.this.inputTime = (String) msg.obj;
                            LogUtils.logInfo("REFRESHDATA GET mInputTime = " + SLConfigureSettingActivity.this.inputTime);
                            ProgressUtil.hideProgress();
                            reloadSettings();
                            return;
                        case 12:
                            // In login mode 3 a failed login restarts the connection threads that
                            // the login had stopped.
                            if (MyApplication.getLoginMode() == 3) {
                                ConnectService.startThreads();
                            }
                            ProgressUtil.hideProgress();
                            return;
                        case 13:
                            if (SLConfigureSettingActivity.this.passwordDialog != null) {
                                SLConfigureSettingActivity.this.passwordDialog.dismiss();
                            }
                            ProgressUtil.hideProgress();
                            return;
                        default:
                            return;
                    }
                } catch (Exception e) {
                    LogUtils.logInfo("handler Exception slConfig:" + e.getMessage());
                }
            }

            // arg1 is an index into allItems, not shownItems. The sender must use that index, or
            // the wrong row changes.
            private void handleGetResult(Message msg) {
                RegisterData registerData = (RegisterData) msg.obj;
                if (registerData != null) {
                    if (registerData.isSuccess()) {
                        int position = msg.arg1;
                        HashMap<String, String> item = SLConfigureSettingActivity.this.allItems.get(position);
                        item.put("attr_value", registerData.getData());
                        item.put("get_value_flag", "true");
                        // Date and time rows share attr_id 6087, so the row's displayed name
                        // decides which formatter applies. No time-zone offset is added here,
                        // unlike refreshValues.
                        if (6087 == Integer.parseInt(item.get("attr_id"))) {
                            try {
                                String _attrName = item.get("attr_name");
                                if (_attrName.equals(SLConfigureSettingActivity.this.getResources().getString(R.string.date_setting))) {
                                    item.put("attr_value", AttrRangeService.formatDate(Long.parseLong(registerData.getData())));
                                } else if (_attrName.equals(SLConfigureSettingActivity.this.getResources().getString(R.string.time_setting))) {
                                    item.put("attr_value", AttrRangeService.formatTime(Long.parseLong(registerData.getData())));
                                }
                            } catch (Exception e) {
                                LogUtils.logNotice("show time(String to Long):" + e.getMessage());
                                item.put("attr_value", registerData.getData());
                            }
                        } else {
                            item.put("attr_value", registerData.getData());
                        }
                        // Updating a row may change which rows are shown (for example through
                        // register 45044), so the shown subset is rebuilt before the redraw.
                        SLConfigureSettingActivity.this.filterShownItems();
                        SLConfigureSettingActivity.this.adapter.notifyDataSetChanged();
                        ToastUtil.showToast(SLConfigureSettingActivity.this.getString(R.string.get_success));
                    } else {
                        String strInfo = registerData.getErrMsg();
                        // The text "NA" is kept quiet. Any other error text is shown as a toast.
                        if (!strInfo.equals("NA")) {
                            ToastUtil.showToast(strInfo);
                        }
                    }
                }
            }

            // Same index rule as handleGetResult: arg1 points into allItems.
            private void handleSetResult(Message msg) {
                RegisterData registerData = (RegisterData) msg.obj;
                if (registerData != null) {
                    if (registerData.isSuccess()) {
                        int position = msg.arg1;
                        HashMap<String, String> item = SLConfigureSettingActivity.this.allItems.get(position);
                        item.put("attr_value", registerData.getData());
                        item.put("get_value_flag", "true");
                        SLConfigureSettingActivity.this.filterShownItems();
                        SLConfigureSettingActivity.this.adapter.notifyDataSetChanged();
                        ToastUtil.showToast(SLConfigureSettingActivity.this.getString(R.string.set_success));
                    } else {
                        String strInfo = registerData.getErrMsg();
                        if (!"NA".equals(strInfo)) {
                            ToastUtil.showToast(strInfo);
                        }
                    }
                }
            }

            // Creates the adapter on first use. After each redraw it calls scheduleRefresh, so
            // periodic fetches keep running.
            private void refreshAdapter() {
                if (SLConfigureSettingActivity.this.adapter != null) {
                    SLConfigureSettingActivity.this.adapter.notifyDataSetChanged();
                } else {
                    SLConfigureSettingActivity.this.adapter = new SettingAdapter(SLConfigureSettingActivity.this, SLConfigureSettingActivity.this, SLConfigureSettingActivity.this.shownItems, SLConfigureSettingActivity.this.handler);
                    SLConfigureSettingActivity.this.adapter.setItemListener(SLConfigureSettingActivity.this);
                    SLConfigureSettingActivity.this.listView.setAdapter(SLConfigureSettingActivity.this.adapter);
                    SLConfigureSettingActivity.this.adapter.setCmdType(FrameHead.getHead());
                }
                SLConfigureSettingActivity.this.adapter.setPinRemainTimes(SLConfigureSettingActivity.this.inputTime);
                SLConfigureSettingActivity.this.scheduleRefresh();
            }

            // Rebuilds shownItems before the redraw. A host name is passed on only when one was
            // read.
            private void rebuildAdapter() {
                SLConfigureSettingActivity.this.filterShownItems();
                if (SLConfigureSettingActivity.this.adapter != null) {
                    SLConfigureSettingActivity.this.adapter.notifyDataSetChanged();
                } else {
                    SLConfigureSettingActivity.this.adapter = new SettingAdapter(SLConfigureSettingActivity.this, SLConfigureSettingActivity.this, SLConfigureSettingActivity.this.shownItems, SLConfigureSettingActivity.this.handler);
                    SLConfigureSettingActivity.this.listView.setAdapter(SLConfigureSettingActivity.this.adapter);
                    SLConfigureSettingActivity.this.adapter.setCmdType(FrameHead.getHead());
                }
                if (!TextUtils.isEmpty(SLConfigureSettingActivity.this.hostName)) {
                    SLConfigureSettingActivity.this.adapter.setExtraServer(SLConfigureSettingActivity.this.hostName);
                }
                SLConfigureSettingActivity.this.adapter.setPinRemainTimes(SLConfigureSettingActivity.this.inputTime);
            }

            // The adapter is rebuilt first, because the bottom-button and cached-value steps read
            // shownItems and valueMap after filtering.
            private void initViewsAfterLoad() {
                rebuildAdapter();
                SLConfigureSettingActivity.this.refreshListTime();
                SLConfigureSettingActivity.this.refreshPreventAnarrheaButtons();
                SLConfigureSettingActivity.this.refreshPreventAnarrheaData();
                SLConfigureSettingActivity.this.checkNetecoTest();
                ProgressUtil.hideProgress();
            }

            // Does nothing while a load is running, so reload requests that arrive then are
            // dropped. Otherwise it empties the list and starts the load that matches how the
            // screen was opened.
            private void reloadSettings() {
                if (!SLConfigureSettingActivity.this.loading) {
                    if (!(SLConfigureSettingActivity.this.allItems == null || SLConfigureSettingActivity.this.allItems.isEmpty())) {
                        SLConfigureSettingActivity.this.allItems.clear();
                        SLConfigureSettingActivity.this.adapter.notifyDataSetChanged();
                        SLConfigureSettingActivity.this.adapter.setPinRemainTimes(SLConfigureSettingActivity.this.inputTime);
                    }
                    if (SLConfigureSettingActivity.this.extras != null) {
                        SLConfigureSettingActivity.this.loadSettingData();
                    } else {
                        SLConfigureSettingActivity.this.loadParamGroups();
                    }
                }
            }
        };
    }

    protected void checkNetecoTest() {
        if (this.groupId != 21) {
            return;
        }
        if (!MyApplication.isProtocolFlagSet(RegisterIdMap.ProtocolFeature.NETECO_NET_TEST)) {
            return;
        }
        Button testBt = (Button) findViewById(R.id.neteco_start_test_bt);
    }

    /**
     * The bottom bar appears only in group 101 when row 14177 reads "6". The tag 60139 on both
     * buttons is what their click handling checks.
     */
    private void refreshPreventAnarrheaButtons() {
        if (this.groupId != 101) {
            this.bottomBtnLayout.setVisibility(View.GONE);
        } else if ("6".equals(this.valueMap.get(String.valueOf(14177)))) {
            this.bottomBtnLayout.setVisibility(View.VISIBLE);
            this.leftBtn.setText(this.activityContext.getString(R.string.prevent_anarrhea_switch_off));
            this.leftBtn.setTag(Integer.valueOf(60139));
            this.rightBtn.setText(this.activityContext.getString(R.string.prevent_anarrhea_switch_on));
            this.rightBtn.setTag(Integer.valueOf(60139));
        } else {
            this.bottomBtnLayout.setVisibility(View.GONE);
        }
    }

    /**
     * For rows 60135 to 60138 with a value read from the device, finds the enum entry matching the
     * value and stores its label in InverterConfig. Entries look like "0:Off|1:On": a value of "1"
     * matches the part before the colon of "1:On", and "On" is stored. With a single entry, the
     * whole "key:label" text stays as the key.
     */
    private void refreshPreventAnarrheaData() {
        if (this.groupId == 101) {
            LogUtils.logInfo("refreshPreventAnarrheaData ACTIVE_POWER_CONTROL_MODE_ITEM");
            for (int i = 0; i < this.shownItems.size(); i++) {
                String attrId = this.shownItems.get(i).get("attr_id");
                if (isPreventAnarrheaRegister(attrId)) {
                    String flag = this.shownItems.get(i).get("get_value_flag");
                    if (flag != null && "true".equals(flag)) {
                        String attrEnumName = this.shownItems.get(i).get("attr_enum_name");
                        String attrValue = this.shownItems.get(i).get("attr_value");
                        String[] keyArr = attrEnumName.split("\\|");
                        String[] valueArr = attrEnumName.split("\\|");
                        LogUtils.logInfo("refreshPreventAnarrheaData attrId :" + attrId + ",attrValue :" + attrValue);
                        for (int j = 0; j < keyArr.length; j++) {
                            String[] valArray = keyArr[j].split(":");
                            if (keyArr.length > 1) {
                                keyArr[j] = valArray[1];
                            }
                            valueArr[j] = valArray[0].trim();
                            // The value may match either the number before the colon or the label
                            // after it. The first match wins.
                            if (attrValue.trim().equals(keyArr[j].trim()) || attrValue.trim().equals(valueArr[j].trim())) {
                                savePreventAnarrhea(attrId, keyArr[j].trim());
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The four attributes whose enum labels are cached, each into its own InverterConfig slot.
     */
    private boolean isPreventAnarrheaRegister(String attrId) {
        return String.valueOf(60135).equals(attrId) || String.valueOf(60136).equals(attrId) || String.valueOf(60137).equals(attrId) || String.valueOf(60138).equals(attrId);
    }

    private void savePreventAnarrhea(String attrId, String value) {
        if (String.valueOf(60135).equals(attrId)) {
            InverterConfig.setCachedValue99(value);
        } else if (String.valueOf(60136).equals(attrId)) {
            InverterConfig.setCachedValue100(value);
        } else if (String.valueOf(60137).equals(attrId)) {
            InverterConfig.setCachedValue101(value);
        } else if (String.valueOf(60138).equals(attrId)) {
            InverterConfig.setCachedValue102(value);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        initViews();
        Intent intent = getIntent();
        if (intent != null) {
            this.extras = intent.getExtras();
        }
        initData(this.extras);
    }

    private void initData(Bundle bundle) {
        this.deviceFunctionMap = new HashMap<>();
        // The adapter is attached to the still empty shownItems at once. Later loads fill that
        // same list, so no new adapter is needed.
        this.attrService = new AttrRangeService(this, this.activityContext);
        this.adapter = new SettingAdapter(this, this, this.shownItems, this.handler);
        this.adapter.setItemListener(this);
        this.listView.setAdapter(this.adapter);
        this.adapter.setCmdType(FrameHead.getHead());
        if (bundle != null) {
            this.groupId = bundle.getInt("group_id");
            this.function = bundle.getString("function");
            this.deviceInfo = (DeviceInfo) bundle.getSerializable("deviceInfo");
            // For these device types the intent's deviceStatus picks the adapter access mode: 1
            // gives 1, anything else 0. fetchData later updates it through message 8.
            if (MyApplication.getDeviceTypeName().equals("PID") || MyApplication.getDeviceTypeName().equals("PLC") || MyApplication.getDeviceTypeName().equals("DLTEQUIP")) {
                if (bundle.getInt("deviceStatus") == 1) {
                    this.adapter.setAccessMode(1);
                } else {
                    this.adapter.setAccessMode(0);
                }
            }
            // Groups 23, 61 and 100 are menus of sub-groups. Every other group lists parameters.
            if (this.groupId == 23 || this.groupId == 61 || this.groupId == 100) {
                loadParamGroups();
            } else {
                loadSettingData();
            }
        } else {
            loadParamGroups();
        }
    }

    private void initViews() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.main_layout);
        this.themeHelper.adjustView(layout);
        this.listView = (MyListView) findViewById(R.id.setting_list);
        this.listView.setPullRefreshEnable(true);
        this.listView.setPullLoadEnable(false);
        this.listView.setXListViewListener(this);
        // The back button, title and skip label live inside the shared header layout, so they are
        // found through it.
        this.backBtn = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        this.titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        this.noneText = (TextView) findViewById(R.id.none_text);
        this.skipText = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.txt_skip_layout);
        this.listView.setDivider(null);
        this.activityContext = this;
        this.titleView.setText(getResources().getString(R.string.setting));
        this.bottomBtnLayout = (LinearLayout) findViewById(R.id.bottom_btn_layout);
        this.leftBtn = (Button) findViewById(R.id.left_btn);
        this.rightBtn = (Button) findViewById(R.id.right_btn);
        // Each view gets its own listener instance. All of them dispatch on the view id, so the
        // result is the same.
        this.skipText.setOnClickListener(new ButtonClickListener());
        this.backBtn.setOnClickListener(new ButtonClickListener());
        this.listView.setOnItemClickListener(new ItemClickListener());
        this.leftBtn.setOnClickListener(new ButtonClickListener());
        this.rightBtn.setOnClickListener(new ButtonClickListener());
    }

    /**
     * Acts only in login modes 1 and 3. The runnable goes to whichever activity InverterConfig
     * reports as current, but it always changes this activity's views.
     */
    private void navigateOrShowList(boolean showSkip) {
        if (1 == MyApplication.getLoginMode() || 3 == MyApplication.getLoginMode()) {
            InverterConfig.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // true means leave: go to the main logger screen and close this one. false
                    // means show the list and hide the empty-state text.
                    if (showSkip) {
                        ProgressUtil.hideProgress();
                        Intent intent = new Intent(SLConfigureSettingActivity.this, SmartLoggerMainActivity.class);
                        SLConfigureSettingActivity.this.startActivity(intent);
                        SLConfigureSettingActivity.this.finish();
                        return;
                    }
                    SLConfigureSettingActivity.this.listView.setVisibility(View.VISIBLE);
                    SLConfigureSettingActivity.this.noneText.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * In quick-setting mode the command cache is cleared. A non-Engineer user is switched to
     * Engineer, with the previous user kept for Skip. The quick parameters are loaded on a
     * worker thread, and the password dialog opens. loading then stays true until a login
     * schedules RefreshDataTask.
     */
    private void loadSettingData() {
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
        this.loading = true;
        if (this.function != null && this.function.equals("quick_setting")) {
            this.titleView.setText(getResources().getString(R.string.quick_setting_title));
            this.skipText.setVisibility(View.VISIBLE);
            this.quickSetting = true;
            CacheManager.getInstance().clear();
            if (!MyApplication.getOrLoadUserName().equals("Engineer")) {
                this.previousUser = MyApplication.getOrLoadUserName();
                MyApplication.setCurrentUserName("Engineer");
                new Thread() {
                    @Override
                    public void run() {
                        SLConfigureSettingActivity.this.loadQuickSettingParams();
                    }
                }.start();
                showChangePasswordDialog();
                return;
            }
        } else if (this.function != null && this.function.equals("setting")) {
            this.titleView.setText(new AttrRangeService(this, this).getGroupName(this.groupId));
            this.quickSetting = false;
        }
        this.refreshDataTask = new RefreshDataTask();
        TaskScheduler.scheduleOnce(this.refreshDataTask, 10L);
    }

    private void showChangePasswordDialog() {
        // Asks for the engineer password in quick-setting mode. The dialog cannot be cancelled, so
        // the user must either log in or skip.
        final Dialog dialog = new BaseDialog(this.activityContext, R.style.dialog);
        View view = LayoutInflater.from(this.activityContext).inflate(R.layout.edittext2_dialog, null);
        LinearLayout mmLayout = (LinearLayout) view.findViewById(R.id.mm_layout);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(this.activityContext.getResources().getString(R.string.dialog_title));
        final EditText pswInput = (EditText) view.findViewById(R.id.content_txt);
        pswInput.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);
        pswInput.setHint(this.activityContext.getResources().getString(R.string.setting_pwd_hint));
        ((TextView) view.findViewById(R.id.tips_hint)).setText(this.activityContext.getResources().getString(R.string.setting_change));
        ((TextView) view.findViewById(R.id.tips_content)).setVisibility(View.GONE);
        dialog.setContentView(view);
        Button yesBt = (Button) view.findViewById(R.id.yes_button);
        ScreenAdapter.getLandscape().adjustView(mmLayout);
        yesBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String pwd = pswInput.getText().toString();
                // An empty entry keeps the dialog open with a toast.
                if ("".equals(pwd)) {
                    ToastUtil.showToast(SLConfigureSettingActivity.this.activityContext.getResources().getString(R.string.str_pd_empty_msg));
                    return;
                }
                final AttrRangeService attrService = new AttrRangeService(SLConfigureSettingActivity.this, SLConfigureSettingActivity.this.activityContext);
                ((InputMethodManager) SLConfigureSettingActivity.this.activityContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(pswInput.getWindowToken(), 0);
                ProgressUtil.showProgress(SLConfigureSettingActivity.this.activityContext.getResources().getString(R.string.data_dispose), false);
                // The login runs on a worker thread because it waits on the device. When the user
                // is locked, no login is tried.
                new Thread() {
                    @Override
                    public void run() {
                        if (!MyApplication.isUserLocked()) {
                            SLConfigureSettingActivity.this.changeSmartLoggerPassword(SLConfigureSettingActivity.this.activityContext, attrService, pwd);
                        }
                    }
                }.start();
                // The dialog closes at once. Failure paths reopen it from the worker or from
                // ConfigReceiver.
                dialog.dismiss();
            }
        });
        Button noBt = (Button) view.findViewById(R.id.no_button);
        noBt.setText(this.activityContext.getResources().getString(R.string.skip));
        noBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip restores the user who was active before quick-setting switched to the
                // engineer account, then leaves the screen in login modes 1 and 3.
                if (SLConfigureSettingActivity.this.previousUser != null) {
                    MyApplication.setCurrentUserName(SLConfigureSettingActivity.this.previousUser);
                }
                SLConfigureSettingActivity.this.navigateOrShowList(true);
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Logs in as "AppEngineer" with the typed password. Login mode 3 uses the challenge exchange
     * handled by ConfigReceiver. Other modes use a direct readRegisters login that returns [result
     * code, lock level].
     */
    private void changeSmartLoggerPassword(Context context, AttrRangeService attrService, String pwd) {
        FrameHead.setHead((byte) 0);
        if (MyApplication.getLoginMode() == 3) {
            MyApplication.getInstance().setWifiName("AppEngineer");
            this.password = pwd;
            registerConfigReceiver();
            sendFirstChallenge();
            return;
        }
        int[] loginResult = attrService.readRegisters("AppEngineer", pwd);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            LogUtils.logInfo("sendToSmartLogger fail: " + e.getMessage());
        }
        // Any result that is not a two-element array counts as a failed exchange and reopens the
        // password dialog.
        if (loginResult == null || 2 != loginResult.length) {
            postChangePasswordDialog();
            ToastUtil.showToast(context.getResources().getString(R.string.error_cmd));
        } else {
            LogUtils.logInfo("SmartLogger LoginResult: " + loginResult[0] + loginResult[1]);
            // Code 0 is success and starts the normal load. Code 3 means locked, and the second
            // element picks the lock time shown. Other codes are wrong credentials.
            if (loginResult[0] == 0) {
                ToastUtil.showToast(context.getResources().getString(R.string.setting_change_success));
                MyApplication.setCurrentUserName("Engineer");
                this.refreshDataTask = new RefreshDataTask();
                TaskScheduler.scheduleOnce(this.refreshDataTask, 10L);
            } else if (3 == loginResult[0]) {
                LogUtils.logNotice("Login Locked!");
                ToastUtil.showToast(new StringBuffer(context.getResources().getString(R.string.user_locked)).append(getLockMinutes(loginResult[1])).append(context.getResources().getString(R.string.user_locked1)).toString());
                postChangePasswordDialog();
            } else {
                postChangePasswordDialog();
                LogUtils.logNotice("SmartLogger user name is invalid or the pd is incorrect.");
                ToastUtil.showToast(context.getString(R.string.error_cmd));
            }
            ProgressUtil.hideProgress();
        }
        ProgressUtil.hideProgress();
    }

    private void showPasswordDialog(final int registerId, final int data) {
        // Only one command-password dialog exists at a time. While one is showing, further
        // requests are ignored.
        if (this.passwordDialog == null || !this.passwordDialog.isShowing()) {
            String tipHint = this.activityContext.getString(R.string.password_hint);
            ScreenAdapter screenAdapter = ScreenAdapter.getLandscape();
            this.passwordDialog = new BaseDialog(this.activityContext, R.style.dialog);
            View view = LayoutInflater.from(this.activityContext).inflate(R.layout.edittext2_dialog, null);
            LinearLayout mmLayout = (LinearLayout) view.findViewById(R.id.mm_layout);
            ((TextView) view.findViewById(R.id.dialog_title)).setText(tipHint);
            final EditText pswInput = (EditText) view.findViewById(R.id.content_txt);
            pswInput.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);
            ((TextView) view.findViewById(R.id.tips_hint)).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.tips_content)).setVisibility(View.GONE);
            this.passwordDialog.setContentView(view);
            Button yesBt = (Button) view.findViewById(R.id.yes_button);
            screenAdapter.adjustView(mmLayout);
            yesBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String pwd = pswInput.getText().toString();
                    if (pwd == null || "".equals(pwd)) {
                        ToastUtil.showToast(SLConfigureSettingActivity.this.activityContext.getResources().getString(R.string.str_pd_empty_msg));
                        return;
                    }
                    final AttrRangeService attrService = new AttrRangeService((Activity) SLConfigureSettingActivity.this.activityContext, SLConfigureSettingActivity.this.activityContext);
                    ((InputMethodManager) SLConfigureSettingActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(pswInput.getWindowToken(), 0);
                    ProgressUtil.showProgress(SLConfigureSettingActivity.this.getResources().getString(R.string.data_dispose), false);
                    new Thread() {
                        @Override
                        public void run() {
                            // The frame head is set to 0 before logging in as the current user,
                            // mapped to its login name, and set to 0 again after the result is
                            // handled.
                            FrameHead.setHead((byte) 0);
                            String userName = DeviceCapabilityService.toLoginUserName(MyApplication.getOrLoadUserName());
                            MyApplication.getInstance().setWifiName(userName);
                            int[] loginResult = attrService.readRegisters(userName, pwd);
                            try {
                                sleep(500);
                            } catch (InterruptedException e) {
                                LogUtils.logInfo("" + e.getMessage());
                            }
                            SLConfigureSettingActivity.this.handleLoginResult(registerId, (byte) 0, loginResult, data);
                            FrameHead.setHead((byte) 0);
                            ProgressUtil.hideProgress();
                        }
                    }.start();
                }
            });
            ((Button) view.findViewById(R.id.no_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((InputMethodManager) SLConfigureSettingActivity.this.activityContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(pswInput.getWindowToken(), 0);
                    SLConfigureSettingActivity.this.passwordDialog.dismiss();
                }
            });
            this.passwordDialog.show();
        }
    }

    private void handleLoginResult(int registerId, byte frameHead, int[] loginResult, int data) {
        // A malformed result shows the command error and posts message 12, which restarts
        // connection threads in mode 3 and closes progress.
        if (loginResult == null || 2 != loginResult.length) {
            ToastUtil.showToast(this.activityContext.getResources().getString(R.string.error_cmd));
            if (this.handler != null) {
                this.handler.sendEmptyMessage(12);
                return;
            }
            return;
        }
        LogUtils.logInfo("SmartLogger LoginResult 0:" + loginResult[0] + ",1:" + loginResult[1]);
        // On success a new RegisterWriter sends the pending command, and the frame head is
        // restored to the given value.
        if (loginResult[0] == 0) {
            this.registerWriter = new RegisterWriter();
            sendCmdForNew(registerId, data);
            FrameHead.setHead(frameHead);
        } else if (3 == loginResult[0]) {
            // A locked login sets the Bluetooth service's global lock flag, and the toast gives
            // the lock time from getLockMinutes.
            BlutoothService.setLoginLocked(true);
            LogUtils.logInfo("Login Locked!");
            ToastUtil.showToast(new StringBuffer(this.activityContext.getResources().getString(R.string.user_locked)).append(getLockMinutes(loginResult[1])).append(this.activityContext.getResources().getString(R.string.user_locked1)).toString());
        } else {
            LogUtils.logInfo("SmartLogger user name is invalid or the pd is incorrect.");
            ToastUtil.showToast(this.activityContext.getString(R.string.error_cmd));
            if (this.handler != null) {
                this.handler.sendEmptyMessage(12);
            }
        }
    }

    /**
     * Turns the lock level into the minutes shown: 1 gives "1", 2 gives "10", 3 gives "30", 4
     * gives "60". Any other level also shows "10".
     */
    private static String getLockMinutes(int loginResult) {
        switch (loginResult) {
            case 1:
                return "1";
            case 2:
                return "10";
            case 3:
                return "30";
            case 4:
                return "60";
            default:
                return "10";
        }
    }

    /**
     * Writes one value to the given register on a new thread and shows the outcome. It always ends
     * with message 13, which closes the password dialog and progress.
     */
    private void sendCmdForNew(final int address, final int value) {
        LogUtils.logInfo("sendCmdForNew address :" + address + ",value:" + value);
        new Thread() {
            @Override
            public void run() {
                RegisterData registerData = SLConfigureSettingActivity.this.registerWriter.writeValue(SLConfigureSettingActivity.this, address, 1, String.valueOf(value), 1, false, 1);
                if (registerData.isSuccess()) {
                    ToastUtil.showToast(SLConfigureSettingActivity.this.getString(R.string.set_success));
                } else {
                    ToastUtil.showLongToast(registerData.getErrMsg());
                }
                if (SLConfigureSettingActivity.this.handler != null) {
                    SLConfigureSettingActivity.this.handler.sendEmptyMessage(13);
                }
            }
        }.start();
    }

    /**
     * An error result shows the message and rebuilds the list. Otherwise the chosen value goes
     * into shownItems[selectedIndex]. The listed attributes change which other rows are visible, so
     * they trigger a full reload through message 6. removeMessages keeps that reload queued at
     * most once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            String errorMsg = data.getStringExtra("error_msg");
            String currentAttr = data.getStringExtra("attr_value");
            if (errorMsg != null) {
                ToastUtil.showToast(errorMsg);
                if (this.handler != null) {
                    Message msg = this.handler.obtainMessage();
                    msg.what = 2;
                    this.handler.sendMessage(msg);
                }
            } else if (currentAttr == null || this.shownItems == null || this.shownItems.size() <= this.selectedIndex) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                HashMap<String, String> itemMap = this.shownItems.get(this.selectedIndex);
                itemMap.put("attr_value", currentAttr);
                itemMap.put("get_value_flag", "true");
                if (this.handler != null) {
                    Message msg2 = this.handler.obtainMessage();
                    msg2.what = 2;
                    this.handler.sendMessage(msg2);
                }
                String attrId = itemMap.get("attr_id");
                if (("6085".equals(attrId) || "6056".equals(attrId) || "6102".equals(attrId) || "14168".equals(attrId) || "14177".equals(attrId) || "14106".equals(attrId) || "14520".equals(attrId) || "6131".equals(attrId) || "20006".equals(attrId) || "20005".equals(attrId) || "60135".equals(attrId) || "60136".equals(attrId) || "60193".equals(attrId)) && this.handler != null) {
                    this.handler.removeMessages(6);
                    this.handler.sendEmptyMessage(6);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Clearing the handler makes background tasks skip posting. Running tasks are cancelled, the
     * attribute service is closed, and a challenge receiver still registered is unregistered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.handler != null) {
            this.handler.removeMessages(6);
            this.handler.removeMessages(4);
            this.handler.removeMessages(1);
            this.handler.removeMessages(2);
            this.handler.removeMessages(7);
            this.handler.removeMessages(3);
            this.handler.removeMessages(5);
            this.handler = null;
        }
        this.backBtn = null;
        this.titleView = null;
        if (this.loadParamsTask != null) {
            this.loadParamsTask.cancelFuture(true);
            this.loadParamsTask = null;
        }
        if (this.refreshDataTask != null) {
            this.refreshDataTask.cancelFuture(true);
            this.refreshDataTask = null;
        }
        if (this.attrService != null) {
            this.attrService.release();
        }
        this.attrService = null;
        unregisterConfigReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.statusThread != null) {
            this.statusThread.interrupt();
            this.statusThread = null;
        }
    }

    /**
     * Hiding and then showing resets the progress message to the loading text. Only groups 23, 61
     * and 100 change the title; others keep the default.
     */
    private void loadParamGroups() {
        ProgressUtil.hideProgress();
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
        this.loading = true;
        if (this.groupId == 23 || this.groupId == 61) {
            String title = new AttrRangeService(this, this).getGroupName(this.groupId);
            this.titleView.setText(title);
        } else if (this.groupId == 100) {
            this.titleView.setText(getString(R.string.setting));
        }
        this.loadParamsTask = new LoadParamsTask();
        TaskScheduler.scheduleOnce(this.loadParamsTask, 10L);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key (code 4) is handled. The method returns false in every case.
        if (keyCode != 4) {
            return false;
        }
        if (this.quickSetting) {
            MyApplication.showReloginDialog(this, getString(R.string.exit_hint));
            return false;
        }
        finish();
        return false;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh is ignored during a load, and stops the refresh animation while a
        // command's run status is 1 or 3. Otherwise it empties the list and reloads using the same
        // choice of path as initData.
        if (this.loading) {
            return;
        }
        if (this.runStatus != 1 && this.runStatus != 3 || this.listView == null) {
            if (!(this.allItems == null || this.allItems.isEmpty())) {
                this.allItems.clear();
                this.adapter.notifyDataSetChanged();
            }
            if (this.extras != null) {
                if (this.groupId == 23 || this.groupId == 61 || this.groupId == 100) {
                    loadParamGroups();
                } else {
                    loadSettingData();
                }
            } else {
                loadParamGroups();
            }
            refreshListTime();
            return;
        }
        this.listView.stopRefresh();
        this.listView.stopLoadMore();
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Rebuilds shownItems from allItems in order. Rows other than energy (6219 to 6221) and
     * reactive (14131, 14132) rows always show. Those rows are hidden until an earlier row on
     * register 45044 reads "1"; after that, energy rows need hasParam6218 and reactive rows need
     * hasParam14130.
     */
    private void filterShownItems() {
        this.shownItems.clear();
        this.register45044Enabled = false;
        for (int i = 0; i < this.allItems.size(); i++) {
            String attrId = this.allItems.get(i).get("attr_id");
            if (this.allItems.get(i).get("register") != null && "45044".equals(this.allItems.get(i).get("register"))
                    && "1".equals(this.allItems.get(i).get("attr_value"))) {
                this.register45044Enabled = true;
            }
            if (!isEnergyParam(attrId) && !isReactiveParam(attrId) || !this.register45044Enabled) {
                if (!isEnergyParam(attrId) && !isReactiveParam(attrId) || this.register45044Enabled) {
                    this.shownItems.add(this.allItems.get(i));
                }
            } else if (this.hasParam6218 && isEnergyParam(attrId)) {
                this.shownItems.add(this.allItems.get(i));
            } else if (this.hasParam14130 && isReactiveParam(attrId)) {
                this.shownItems.add(this.allItems.get(i));
            }
        }
    }

    private boolean isEnergyParam(String attrId) {
        return "6219".equals(attrId) || "6220".equals(attrId) || "6221".equals(attrId);
    }

    private boolean isReactiveParam(String attrId) {
        return "14131".equals(attrId) || "14132".equals(attrId);
    }

    @SuppressLint({"SimpleDateFormat"})
    private void refreshListTime() {
        if (this.listView != null) {
            this.listView.stopRefresh();
            this.listView.stopLoadMore();
            // The previous refresh time is read, and the current time, formatted "yyyy-MM-dd
            // HH:mm", is stored for next time. The header therefore shows when the last refresh
            // happened, or the current time on the very first run.
            SharedPreferences sdf = getPreferences(0);
            SharedPreferences.Editor editor = sdf.edit();
            String val = sdf.getString("reftime", null);
            String reftime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            editor.putString("reftime", reftime);
            editor.commit();
            if (val != null) {
                this.listView.setRefreshTime(val);
            } else {
                this.listView.setRefreshTime(reftime);
            }
        }
        // Creates and attaches the adapter if none exists. Otherwise only a redraw is needed.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
            return;
        }
        this.adapter = new SettingAdapter(this, this, this.shownItems, this.handler);
        this.adapter.setItemListener(this);
        this.listView.setAdapter(this.adapter);
        this.adapter.setCmdType(FrameHead.getHead());
    }

    /**
     * A new receiver is registered for each challenge, in place of any earlier one, limited to
     * senders holding the given permission.
     */
    private void registerConfigReceiver() {
        unregisterConfigReceiver();
        this.configReceiver = new ConfigReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("18");
        intentFilter.addAction("19");
        registerReceiver(this.configReceiver, intentFilter, "com.pinnet.solar.permission.BROADCASTLIVE", null);
    }

    /**
     * Unregistering a receiver that ConfigReceiver already removed throws
     * IllegalArgumentException, which is caught here. The field is cleared in both cases.
     */
    private void unregisterConfigReceiver() {
        if (this.configReceiver != null) {
            try {
                unregisterReceiver(this.configReceiver);
            } catch (IllegalArgumentException e) {
                LogUtils.logInfo("config receiver not registered");
            }
            this.configReceiver = null;
        }
    }

    private void postChangePasswordDialog() {
        // Login results arrive on worker threads, so the dialog is shown from the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showChangePasswordDialog();
            }
        });
    }

    private boolean isCurrentActivity() {
        // Checks the class, not the instance. A nested instance of this screen in front also
        // counts as current.
        return InverterConfig.getCurrentActivity() != null && (InverterConfig.getCurrentActivity() instanceof SLConfigureSettingActivity);
    }

    private void sendFirstChallenge() {
        // Marks ConnectService not ready and the app as challenging, then starts the service with
        // TAG 18. That matches the "18" action ConfigReceiver listens for.
        com.huawei.pv.inverterapp.wifi.protocol.InverterConfig.setEnabled(true);
        ConnectService.setReady(false);
        MyApplication.getInstance();
        MyApplication.setChallenging(true);
        LogUtils.logInfo("sendFirstChallengeRequest");
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 18);
        startService(intent);
    }

    private void sendSecondChallenge(String ciphertext) {
        // TAG 19 asks the service for the second step. The AUTH_CODE extra carries the hmacSha256
        // result from the first reply.
        LogUtils.logInfo("sendSecondChallengeRequest");
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 19);
        intent.putExtra("AUTH_CODE", ciphertext);
        startService(intent);
    }

    @Override
    public void onNextPageClick(String attrId) {
        // Only rows 14201, 14220 and 14221 open the performance data screen. The device info from
        // the intent goes along with it.
        if ("14201".equals(attrId) || "14220".equals(attrId) || "14221".equals(attrId)) {
            Intent intent = new Intent(this.activityContext, PerformanceDataActivity.class);
            intent.putExtra("deviceInfo", this.deviceInfo);
            startActivity(intent);
        }
    }

    public static String getNetworkPortText() {
        return networkPortText;
    }

    public boolean isBitAllowed(int attrId, String bit) {
        // Each listed attribute uses the capability bit at its own index: 6096 uses bit 0, 6097
        // bit 1, 12605 bit 2, 12606 bit 3. Attributes not in the list are always allowed.
        int[] registerArr = new int[]{6096, 6097, 12605, 12606};
        FrameHead.getHead();
        for (int i = 0; i < registerArr.length; i++) {
            if (registerArr[i] == attrId) {
                if (DeviceCapabilityService.isBitEnabled(bit, i)) {
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    public int getLastStatus() {
        return this.runStatus;
    }

    @Override
    protected void fetchData() {
        super.fetchData();
        // With frame head 0 the periodic fetch turns itself off instead of reading.
        if (FrameHead.getHead() == 0) {
            LogUtils.logInfo("slc start auto error");
            setAutoRunning(false);
            return;
        }
        List<RegisterReadData> readDataList = new ArrayList<>();
        readDataList.add(new RegisterReadData("portNum", 1, 1, 1, ""));
        readDataList.add(new RegisterReadData("logicAddress", 1, 1, 1, ""));
        readDataList.add(new RegisterReadData("deviceNickName", 10, 12, 1, ""));
        readDataList.add(new RegisterReadData("deviceStatus", 1, 1, 1, ""));
        // One compound read starting at register 65522, 13 registers long. Only the deviceStatus
        // field is used here.
        RegisterData statusData = new RegisterReader().readRegisters(this, 65522, 13, readDataList);
        LogUtils.logInfo("mRegisterData:" + statusData.toString());
        // The handler is copied to a local variable, so a null set by onDestroy between the check
        // and the send cannot break this method.
        Handler localHandler = this.handler;
        if (statusData.isSuccess()) {
            LogUtils.logInfo("get device status " + statusData.getCompoundReadsData().get("deviceStatus"));
            if (localHandler != null) {
                Message message = localHandler.obtainMessage();
                message.what = 8;
                // A deviceStatus of "45056" selects access mode 0, any other value mode 1. The
                // mode travels to the adapter through message 8.
                if ("45056".equals(statusData.getCompoundReadsData().get("deviceStatus"))) {
                    message.arg1 = 0;
                } else {
                    message.arg1 = 1;
                }
                localHandler.sendMessage(message);
            }
        }
        if (localHandler != null) {
            // Message 7 is sent after every fetch, even a failed one. It redraws the rows and
            // schedules the next fetch.
            localHandler.sendEmptyMessage(7);
        }
    }

    /**
     * Uses the register geometry of allItems[position]. Any earlier poller is interrupted first,
     * so only one runs at a time.
     */
    private void pollRunStatus(int position) {
        final int registerId = DeviceCapabilityService.toInt(this.allItems.get(position).get("register"));
        final int addrLength = DeviceCapabilityService.toInt(this.allItems.get(position).get("addr_length"));
        final int modLength = DeviceCapabilityService.toInt(this.allItems.get(position).get("mod_length"));
        final int dataType = DeviceCapabilityService.toInt(this.allItems.get(position).get("attr_val_type"));
        if (this.statusThread != null && this.statusThread.isAlive()) {
            this.statusThread.interrupt();
            this.statusThread = null;
        }
        this.statusThread = new Thread() {
            @Override
            public void run() {
                // The first read happens at once, and its result is checked after the first 5 s
                // sleep. For example, a read of "1", then "1", then "2" ends after about 15 s, and
                // then the command result is read.
                RegisterData regData = readRegister(registerId, addrLength, dataType, modLength);
                while (!isInterrupted()) {
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        break;
                    }
                    // A failed read does not stop polling. Only an interrupt or a status of 0 or 2
                    // ends the loop.
                    if (regData != null && regData.isSuccess()) {
                        SLConfigureSettingActivity.this.runStatus = DeviceCapabilityService.toInt(regData.getData());
                        if (SLConfigureSettingActivity.this.runStatus == 2 || SLConfigureSettingActivity.this.runStatus == 0) {
                            break;
                        }
                    }
                    regData = readRegister(registerId, addrLength, dataType, modLength);
                }
                SLConfigureSettingActivity.this.checkCommandResult(registerId);
            }
        };
        this.statusThread.start();
    }

    private RegisterData readRegister(int registerId, int regLen, int dataType, int modLength) {
        return MyApplication.getInstance().getConnectionManager().readRegisterByAddress(this, registerId, regLen, dataType, modLength);
    }

    // maps a command register to the register holding its result
    private void checkCommandResult(int registerId) {
        int attrId;
        // A register not in this table gives 0, and readCommandResult then takes its fallback
        // branch.
        switch (registerId) {
            case 41332:
                attrId = 41438;
                break;
            case 41460:
                attrId = 41717;
                break;
            case 41848:
                attrId = 41853;
                break;
            case 41888:
                attrId = 41944;
                break;
            default:
                attrId = 0;
                break;
        }
        readCommandResult(attrId);
    }

    private void readCommandResult(int attrId) {
        // Sets the app's loading state before the reads that follow.
        InverterConfig.setLoading(true, 15);
        int value;
        RegisterData cmdData = readRegister(attrId, 2, 2, 1);
        // The first read only has to succeed. The result register then depends on the command:
        // 41717 tries 20403 first and falls back to 41716, 41438 tries 20322 then 41437, 41853
        // reads 41852, 41944 reads 41943, and any other reads 41437 with length 2.
        if (cmdData.isSuccess()) {
            RegisterData result;
            if (attrId == 41717) {
                result = readRegister(20403, 1, 1, 1);
                LogUtils.logInfo("registerData2.getData(ok)1=" + result.getData());
                if (!result.isSuccess()) {
                    result = readRegister(41716, 1, 1, 1);
                    LogUtils.logInfo("registerData2.getData(ok)2=" + result.getData());
                }
            } else if (41438 == attrId) {
                result = readRegister(20322, 1, 1, 1);
                if (!result.isSuccess()) {
                    result = readRegister(41437, 1, 1, 1);
                }
            } else if (41853 == attrId) {
                result = readRegister(41852, 1, 1, 1);
            } else if (41944 == attrId) {
                result = readRegister(41943, 1, 1, 1);
            } else {
                result = readRegister(41437, 2, 2, 1);
            }
            LogUtils.logInfo("SLCFG, registerData2.getData(ok)=" + result.getData());
            // Only a result of "0" counts as success (arg1 0). A failed read of either register,
            // or any other value, gives arg1 2, and message 10 then shows the failure toast and
            // reloads.
            if (cmdData.isSuccess() && "0".equals(result.getData())) {
                value = 0;
            } else {
                value = 2;
            }
        } else {
            value = 2;
        }
        if (this.handler != null) {
            Message message = this.handler.obtainMessage();
            message.what = 10;
            message.arg1 = value;
            this.handler.sendMessage(message);
        }
    }

    private void dealModelStatus(int status) {
        LogUtils.logInfo("dealModelStatus data = " + status);
        // PIN status 257 and 258 show the wrong-PIN hint. Every other status shows the
        // unblock-success message.
        switch (status) {
            case 257:
            case 258:
                ToastUtil.showToast(getString(R.string.input_error_pin_tips));
                return;
            default:
                ToastUtil.showToast(getString(R.string.sim_deblock_success_tips));
                return;
        }
    }
}
