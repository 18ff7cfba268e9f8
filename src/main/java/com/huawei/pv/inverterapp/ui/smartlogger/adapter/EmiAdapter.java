/*
 * Turns a list of parameter rows, each a string map with keys such as attr_datatype, attr_value,
 * register, addr_length and mod_length, into list item views chosen by the row's data type. Taps
 * on those views open edit dialogs, pickers, toggle switches or reset confirmations, which check
 * the input and then write registers on a background thread through AttrRangeService. Each write
 * or read result goes to the caller's Handler with what code 3, 5 or 6, and most of them carry the
 * row position in arg1. InverterConfig holds the shared state: cached enum labels, a per-page
 * array of signal addresses and a few scalar values, which feed the range and conflict checks. The
 * mode, enabled and pageType fields, together with a clickable flag shared by all listeners,
 * decide which actions run.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.ItemTypes.ItemType;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.ChangePSW;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.dialog.DatePickerDialog;
import com.huawei.pv.inverterapp.ui.dialog.ProgressLoadingDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.input.DecimalPlaceWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.InputValidationWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumericKeyListener;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * EMI 参数设置列表适配器
 */
public class EmiAdapter extends BaseAdapter {
    // 连接状态：已连接
    private static final int POWER_CONNECTION = 1;

    // 连接状态：已断开
    private static final int DISCONNECTION = 0;

    /**
     * Connection state, compared against POWER_CONNECTION and DISCONNECTION. Write actions run
     * only when it equals POWER_CONNECTION, and any other value gets the disconnect toast instead.
     * Row names are grayed only when it equals DISCONNECTION. It starts as POWER_CONNECTION and
     * changes only through setMode.
     */
    private int mode;

    /**
     * Used for inflating, strings, colors, toasts and dialogs. The separate activity field
     * supplies the requested orientation, the city time deviation and a few resource reads.
     */
    private Context context;

    /**
     * Needed by adjustLayout for the requested orientation and passed to AttrRangeService and to
     * the register read in requestData.
     */
    private Activity activity;

    /**
     * Row maps shown by the list, held by reference, so the caller's list is what getCount and
     * getView read. Several dialogs read rows by fixed or neighbouring positions (rows 7 and 8, or
     * position plus or minus one), so the row order is part of the contract.
     */
    private List<HashMap<String, String>> dataList;

    /**
     * Built once from the constructor context. Every getView branch inflates a new view with it
     * and a null parent.
     */
    private LayoutInflater inflater;

    /**
     * Receives background results: what 5 after a register read, what 3 after a single-row write,
     * and what 6 after the start and end address pair or a successful switch on certain ids. It
     * may be null, in which case results are not posted.
     */
    private Handler handler;

    /**
     * Performs the register writes, by calling fetchRegisterValue with the value to send, and the
     * static range and character checks used by the dialogs.
     */
    private AttrRangeService attrRangeService;

    // 下发命令确认框
    private TipDialog tipDialog;

    // 可设置参数是否为使能状态，true为使能
    private boolean enabled;

    /**
     * Page selector, expected in 64 to 73. It decides which attribute ids are editable, which slot
     * of InverterConfig.getIntValues() belongs to this page and which default radiation label is
     * shown.
     */
    private int pageType;

    /**
     * Re-entry guard shared by every row listener. Each onClick sets it to false and back to true
     * before returning, so it does not stay false while a dialog is open or a write thread is
     * still running.
     */
    private boolean clickable;

    /**
     * EmiAdapter
     *
     * @param act activity
     * @param ctx context
     * @param dataList dataList
     * @param handler handler
     * @param pageType pageType
     */
    public EmiAdapter(Activity act, Context ctx, List<HashMap<String, String>> dataList, Handler handler, int pageType) {
        // Defaults are no confirmation dialog yet, connected mode, editing enabled and clicks
        // allowed. The pageType argument then replaces the placeholder -1.
        tipDialog = null;
        mode = POWER_CONNECTION;
        enabled = true;
        this.pageType = -1;
        clickable = true;
        context = ctx;
        activity = act;
        this.pageType = pageType;
        // A null list becomes an empty list, so getCount returns 0 instead of failing.
        if (dataList != null) {
            this.dataList = dataList;
        } else {
            this.dataList = new ArrayList<>();
        }
        this.handler = handler;
        inflater = LayoutInflater.from(ctx);
        // One service instance per adapter, shared by all listeners for their writes.
        attrRangeService = new AttrRangeService(act, ctx);
    }

    /**
     * 判断是否可以修改使能
     *
     * @return boolean
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 设置是否可以修改使能
     *
     * @param enabled 是否可以修改使能
     */
    public void setEnabled(boolean enabled) {
        // Read only by createEditView. When false, attribute ids 9021, 9022, 9024 and 9025 get
        // gray names and keep no edit listener. Views already built keep their listeners until
        // getView runs for them again.
        this.enabled = enabled;
    }

    /**
     * getMode
     *
     * @return int
     */
    public int getMode() {
        return mode;
    }

    /**
     * setMode
     *
     * @param mode mode
     */
    public void setMode(int mode) {
        // Takes effect on the next getView and on the next click, because every listener reads the
        // field at click time.
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id follows the row's position rather than the row itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every branch below inflates a new view instead of reusing convertView. If attr_datatype
        // matches no branch, the incoming convertView, which may be null, is returned unchanged.
        View view = convertView;
        String attrDataType = null;
        String attrName = "";
        String attrId = null;
        String attrVal = "";
        String attrUnit = null;
        int index = 0;
        String getValueFlag = null;
        String attrEnumName = null;
        int addrLength = 0;
        int modLength = 0;
        String groupId = null;

        // A null row keeps the defaults: empty name and value, index 0 and a null type. With a
        // null type and a null id no branch matches, so convertView comes back.
        HashMap<String, String> item = dataList.get(position);
        if (item != null) {
            attrDataType = item.get("attr_datatype");
            attrName = item.get("attr_name");
            attrId = item.get("attr_id");
            attrVal = item.get("attr_value");
            attrUnit = item.get("attr_unit");
            try {
                // A missing or non-numeric register value leaves index at 0 and is only logged.
                index = Integer.parseInt(item.get("register"));
            } catch (NumberFormatException e) {
                LogUtils.logInfo("get register error " + e.getMessage());
            }
            getValueFlag = item.get("get_value_flag");
            attrEnumName = item.get("attr_enum_name");
            if (attrId != null && attrId.equals("9029")) {
                LogUtils.logInfo("9029 attrEnumName == " + attrEnumName);
            }

            try {
                // Both lengths are parsed in one try block. If addr_length fails, mod_length is
                // never read, and both stay 0.
                addrLength = Integer.parseInt(item.get("addr_length"));
                modLength = Integer.parseInt(item.get("mod_length"));
            } catch (NumberFormatException e) {
                LogUtils.logInfo("get register length or modLength error " + e.getMessage());
            }

            // Used only by settingType rows to pick their icon.
            groupId = item.get("group_id");

        }
        // Attribute ids 9009 to 9018 are checked before the type, so such rows always render as a
        // navigation item with a right arrow, whatever their attr_datatype.
        if (isSpecialAttrId(attrId)) {
            // 安全参数，跳转到单独界面
            view = inflater.inflate(R.layout.item_setting, null);
            final ImageView settingImg = view.findViewById(R.id.setting_img);
            final ImageView rightImg = view.findViewById(R.id.right_img);
            final TextView textView = view.findViewById(R.id.setting_name);
            textView.setText(attrName);
            settingImg.setVisibility(View.GONE);
            rightImg.setVisibility(View.VISIBLE);
        } else if (attrDataType != null && attrDataType.equals(ItemType.group.toString())) {
            // Group 分组标题
            view = inflater.inflate(R.layout.item_group, null);
            TextView groupTx = view.findViewById(R.id.group_item_tx);
            groupTx.setText(attrName);
        } else if (attrDataType != null && attrDataType.equals(ItemType.editType.toString())) {
            // edittext 可编辑参数
            view = createEditView(position, attrId, attrName, attrVal, attrUnit, getValueFlag);
        } else if (attrDataType != null && attrDataType.equals(ItemType.spinnerType.toString())) {
            // spinner 下拉选框
            view = inflater.inflate(R.layout.item_spinner, null);
            // Spinner rows show the name with its unit, a description holding the current label
            // and a refresh button that rereads the register.
            TextView settingNameTxv = view.findViewById(R.id.setting_name_view);
            ImageView refreshImg = view.findViewById(R.id.refresh_img);
            refreshImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestData(position);
                }
            });
            setNameWithUnit(position, settingNameTxv, attrName, attrUnit);

            TextView settingDescriptionTxv = view.findViewById(R.id.setting_description_view);
            settingDescriptionTxv.setText("");
            // attr_enum_name holds value:label pairs separated by '|'. Each pair is split on ':',
            // the value part is trimmed, and it is compared with the trimmed attr_value. Example:
            // '0:Off|1:On' with attr_value '1' shows 'On'. If no pair matches, the row shows
            // 'N/A'.
            if (getValueFlag != null && "true".equals(getValueFlag)) {
                // 下拉框
                if (attrEnumName != null) {
                    // Both arrays start as the same split and are then overwritten in place, strs
                    // with the labels and strsValue with the values.
                    String[] strs = attrEnumName.split("\\|");
                    String[] strsValue = attrEnumName.split("\\|");
                    boolean matchFlag = false;
                    for (int i = 0; i < strs.length; i++) {
                        String[] val = strs[i].split(":");
                        strs[i] = val[1];
                        strsValue[i] = val[0].trim();
                        if (matchesValue(attrVal, strsValue[i])) {
                            matchFlag = true;
                            // For the id returned by getErrorCode9005, each '#' in the label is
                            // shown as two spaces.
                            if (InverterConfig.getErrorCode9005() == Integer.parseInt(attrId)) {
                                settingDescriptionTxv.setText(strs[i].replace("#", "  "));
                            } else {
                                settingDescriptionTxv.setText(strs[i]);
                            }
                            break;
                        }
                    }
                    if (!matchFlag) {
                        settingDescriptionTxv.setText("N/A");
                    }
                    // The shown text, including 'N/A', is cached in InverterConfig under this id.
                    // createEnumView later compares enum row names with that cache to place the
                    // check mark.
                    saveSettingValue(Integer.parseInt(attrId), settingDescriptionTxv);
                } else {
                    // With no enum list the view is returned early, which skips the disconnect
                    // styling and adjustLayout.
                    return view;
                }
            } else if (getValueFlag != null && getValueFlag.equals("false")) {
                // A failed read shows the raw value in red with the refresh button and hides the
                // dropdown arrow.
                settingDescriptionTxv.setText(attrVal);
                settingDescriptionTxv.setTextColor(Color.RED);
                refreshImg.setVisibility(View.VISIBLE);

                ImageView spnImg = view.findViewById(R.id.spinn_img);
                spnImg.setVisibility(View.GONE);
            }
            // In disconnected mode the whole row only shows the disconnect toast when tapped.
            if (mode == DISCONNECTION) {
                settingNameTxv.setTextColor(context.getResources().getColor(R.color.color_gray));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtil.showToast(context.getString(R.string.disconnect_set_fail));
                    }
                });
            }
        } else if (attrDataType != null && attrDataType.equals(ItemType.buttonType.toString())) {
            // button 复位按钮，后面跟着按钮实现事件
            view = inflater.inflate(R.layout.item_button, null);
            TextView settingNameTxv = view.findViewById(R.id.setting_name_view);
            settingNameTxv.setText(attrName);
            ImageButton settingButtonImg = view.findViewById(R.id.setting_button_view);
            // The reset listener receives the register number, index, in its position parameter,
            // not the list position.
            settingButtonImg.setOnClickListener(new ResetClickListener(index, addrLength, modLength, attrName));
            if (mode == DISCONNECTION) {
                settingNameTxv.setTextColor(context.getResources().getColor(R.color.color_gray));
            }
        } else if (attrDataType != null && attrDataType.equals(ItemType.slipSwitchType.toString())) {
            // slipSwitch 开关 文本显示参数名 带开关
            view = createSlipSwitchView(position, attrName, attrVal, index, addrLength, modLength, getValueFlag);
        } else if (attrDataType != null && attrDataType.equals(ItemType.settingType.toString())) {
            // settingType rows become navigation items whose icon depends on group_id.
            view = createSettingView(attrName, groupId);
        } else if (attrDataType != null && attrDataType.equals(ItemType.textType.toString())) {
            // TEXT 文本显示
            view = inflater.inflate(R.layout.item_textview, null);
            // Text rows are read-only. Only a failed read makes the value red and shows the
            // refresh button.
            ImageView refreshImg = view.findViewById(R.id.refresh_img);
            refreshImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestData(position);
                }
            });
            TextView settingNameView = view.findViewById(R.id.setting_name_view);
            settingNameView.setText(attrName);
            TextView settingDescriptionView = view.findViewById(R.id.setting_description_view);
            settingDescriptionView.setText(attrVal);
            if (getValueFlag != null && getValueFlag.equals("false")) {
                settingDescriptionView.setTextColor(Color.RED);
                refreshImg.setVisibility(View.VISIBLE);
            }
        } else if (attrDataType != null && attrDataType.equals(ItemType.commandType.toString())) {
            // command 后台下发命令
            view = inflater.inflate(R.layout.item_command, null);
            // Command rows only display the name and value and get no listener here.
            TextView settingNameView = view.findViewById(R.id.setting_name_view);
            settingNameView.setText(attrName);
            TextView settingDescriptionView = view.findViewById(R.id.setting_description_view);
            settingDescriptionView.setText(attrVal);
        } else if (attrDataType != null && attrDataType.equals(ItemType.enumType.toString())) {
            // enumType rows show a check mark when their name matches the label cached for their
            // attribute id.
            view = createEnumView(convertView, attrId, attrName);
        } else if (attrDataType != null && attrDataType.equals(ItemType.ipType.toString())) {
            // ipType rows display the value and open the edit routing of EditClickListener on tap.
            view = createTextItemView(position, attrName, attrVal, getValueFlag);
        }
        // Layout adjustment is applied to the parent list view, not to the returned row view.
        adjustLayout(parent);
        return view;
    }

    /**
     * 检查属性值是否匹配
     *
     * @param attrVal attrVal
     * @param strsValue strsValue
     * @return boolean
     */
    private boolean matchesValue(String attrVal, String strsValue) {
        // Only attrVal is trimmed here, because the caller has already trimmed the enum value.
        return attrVal.trim().equals(strsValue);
    }

    /**
     * 安全参数属性ID特殊页面，跳转到单独界面
     *
     * @param attrId 安全参数属性ID
     * @return boolean true：9009~9018之间
     */
    private boolean isSpecialAttrId(String attrId) {
        // Exact string matches only, so null or padded ids return false.
        boolean isSecurityCueId = "9009".equals(attrId);
        boolean isSecurityParameterId = "9010".equals(attrId);
        boolean isSecurityTestId = "9011".equals(attrId);
        boolean isToneParameterId = "9012".equals(attrId);
        boolean isReactivePowerId = "9013".equals(attrId);
        boolean isErrorRestartId = "9014".equals(attrId);
        boolean isInputPowerMonitorId = "9015".equals(attrId);
        boolean isInternalFaultId = "9016".equals(attrId);
        boolean isInternalFaultSwitchId = "9017".equals(attrId);
        boolean isCoolingSystemId = "9018".equals(attrId);
        return (isSecurityCueId || isSecurityParameterId || isSecurityTestId || isToneParameterId || isReactivePowerId
                || isErrorRestartId || isInputPowerMonitorId || isInternalFaultId || isInternalFaultSwitchId
                || isCoolingSystemId);
    }

    /**
     * 创建跳转到单独界面的视图，如：安全参数
     *
     * @param attrName 属性名称
     * @param groupId 组ID
     * @return View
     */
    private View createSettingView(String attrName, String groupId) {
        View view = inflater.inflate(R.layout.item_setting, null);
        ImageView settingImg = view.findViewById(R.id.setting_img);
        ImageView rightImg = view.findViewById(R.id.right_img);
        TextView textView = view.findViewById(R.id.setting_name);
        textView.setText(attrName);
        // Group ids 1 to 4 pick a category icon. Ids 40 to 47 hide the icon and show the right
        // arrow, and 62 and 63 hide the icon only. Any other id keeps the layout's defaults.
        if (groupId.equals("2")) {
            settingImg.setBackgroundResource(R.drawable.user_para_img);
        } else if (groupId.equals("3")) {
            settingImg.setBackgroundResource(R.drawable.communication_protocol_img);
        } else if (groupId.equals("4")) {
            settingImg.setBackgroundResource(R.drawable.protect_paramenter_img);
        } else if (groupId.equals("1")) {
            settingImg.setBackgroundResource(R.drawable.system_paramenter_img);
        } else if (groupId.equals("40")
                || groupId.equals("41")
                || groupId.equals("42")
                || groupId.equals("43")
                || groupId.equals("44")
                || groupId.equals("45")
                || groupId.equals("46")
                || groupId.equals("47")) {
            settingImg.setVisibility(View.GONE);
            rightImg.setVisibility(View.VISIBLE);
        } else if (groupId.equals("62")
                || groupId.equals("63")) {
            settingImg.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * 创建只读状态下的文本输入框视图
     *
     * @param position 列表位置
     * @param attrName 属性名称
     * @param attrVal 属性值
     * @param getValueFlag 获取值状态标志，true表示成功，false表示失败
     * @return View
     */
    private View createTextItemView(int position, String attrName, String attrVal, String getValueFlag) {
        View view;
        // IP地址显示，点击后可编辑
        view = inflater.inflate(R.layout.item_textview, null);
        TextView settingNameView = view.findViewById(R.id.setting_name_view);
        settingNameView.setText(attrName);
        TextView settingDescriptionView = view.findViewById(R.id.setting_description_view);
        ImageView refreshImg = view.findViewById(R.id.refresh_img);
        // Refresh rereads this row's register through requestData and posts what 5.
        refreshImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData(position);
            }
        });
        settingDescriptionView.setText(attrVal);
        // A 'true' flag only logs. A 'false' flag turns the value red and shows the refresh
        // button.
        if (getValueFlag != null && getValueFlag.equals("true")) {
            // ip 后台返回状态为true
            LogUtils.logInfo("getValueFlag is true");
        } else if (getValueFlag != null && getValueFlag.equals("false")) {
            settingDescriptionView.setTextColor(Color.RED);
            refreshImg.setVisibility(View.VISIBLE);
        }
        // Unlike plain text rows, the whole row is clickable. EditClickListener does nothing for a
        // 'false' flag except reset the click guard, and in disconnected mode it shows the
        // disconnect toast.
        view.setOnClickListener(new EditClickListener(position, attrName, getValueFlag));
        return view;
    }

    /**
     * createEnumView
     *
     * @param convertView convertView
     * @param attrId attrId
     * @param attrName attrName
     * @return view
     */
    private View createEnumView(View convertView, String attrId, String attrName) {
        View view = convertView;
        try {
            // Inflation happens before parsing, so a non-numeric attrId still returns a view with
            // its name but no check state.
            view = inflater.inflate(R.layout.item_enum, null);
            TextView settingNameView = view.findViewById(R.id.enum_name_view);
            settingNameView.setText(attrName);
            ImageView checkImg = view.findViewById(R.id.check_img);
            int id = Integer.parseInt(attrId);
            // addrs and names are parallel arrays in the same order as the slots in
            // saveSettingValue, so index mm ties an attribute id to its cached label.
            int[] addrs = {
                InverterConfig.getErrorCode9000(), InverterConfig.getErrorCode9023(),
                InverterConfig.getErrorCode9002(), InverterConfig.getErrorCode9026(),
                InverterConfig.getErrorCode9003(), InverterConfig.getErrorCode9006(),
                InverterConfig.getErrorCode9004(), InverterConfig.getErrorCode9005(),
                InverterConfig.getErrorCode9029() };
            String[] names = {
                InverterConfig.getCachedValue48(), InverterConfig.getCachedValue76(), InverterConfig.getCachedValue71(),
                InverterConfig.getCachedValue77(), InverterConfig.getCachedValue72(), InverterConfig.getCachedValue74(),
                InverterConfig.getCachedValue75(), InverterConfig.getCachedValue73(), InverterConfig.getCachedValue78() };
            // The first id match decides visibility. Ids not in the list leave the check image at
            // its layout default.
            for (int mm = 0; mm < addrs.length; mm++) {
                if (addrs[mm] == id) {
                    if (names[mm].equals(attrName)) {
                        checkImg.setVisibility(View.VISIBLE);
                    } else {
                        checkImg.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // Both exceptions are logged and the inflated view is returned.
            LogUtils.logInfo("slsettingadapter" + e.getMessage());
        } catch (NumberFormatException e) {
            LogUtils.logInfo("slsettingadapter" + e.getMessage());
        }
        return view;
    }

    /**
     * createSlipSwitchView
     *
     * @param position position
     * @param attrName attrName
     * @param attrVal attrVal
     * @param index index
     * @param addrLength addrLength
     * @param modLength modLength
     * @param getValueFlag getValueFlag
     * @return view
     */
    private View createSlipSwitchView(int position, String attrName, String attrVal, int index, int addrLength,
        int modLength, String getValueFlag) {
        View view;
        view = inflater.inflate(R.layout.item_slip_switch, null);
        TextView settingNameView = view.findViewById(R.id.setting_name_view);
        TextView settingDescriptionView = view.findViewById(R.id.setting_val_view);
        ImageView refreshImg = view.findViewById(R.id.refresh_img);
        refreshImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData(position);
            }
        });
        // The value label stays empty unless the read failed.
        settingDescriptionView.setText("");
        final Button button = view.findViewById(R.id.setting_slip_switch_view);
        settingNameView.setText(attrName);
        // '1' shows the on background, while '0' or any other value shows off. The tag records
        // this current state, and SlipSwitchListener sends the opposite value.
        if (getValueFlag != null && getValueFlag.equals("true")) {
            if ("0".equals(attrVal)) {
                button.setBackgroundResource(R.drawable.button_off);
                button.setTag("off");
            } else if ("1".equals(attrVal)) {
                button.setBackgroundResource(R.drawable.button_on);
                button.setTag("on");
            } else {
                button.setBackgroundResource(R.drawable.button_off);
                button.setTag("off");
            }
        } else if (getValueFlag != null && getValueFlag.equals("false")) {
            // A failed read shows the raw value in red, hides the toggle and shows the refresh
            // button.
            settingDescriptionView.setTextColor(Color.RED);
            settingDescriptionView.setText(dataList.get(position).get("attr_value"));
            button.setVisibility(View.GONE);
            refreshImg.setVisibility(View.VISIBLE);
        }
        // The listener is attached even when the button has been hidden after a failed read.
        button.setOnClickListener(new SlipSwitchListener(position, index, addrLength, modLength, attrName));
        // Disconnected mode only grays the name. The listener itself refuses the write with a
        // toast.
        if (mode == DISCONNECTION) {
            settingNameView.setTextColor(context.getResources().getColor(R.color.color_gray));
        }
        return view;
    }

    /**
     * createEditView
     *
     * @param position position
     * @param attrId attrId
     * @param attrName attrName
     * @param attrVal attr value
     * @param attrUnit attrUnit
     * @param getValueFlag getValueFlag
     * @return view
     */
    private View createEditView(int position, String attrId, String attrName, String attrVal, String attrUnit,
        String getValueFlag) {
        // 编辑输入框，点击后弹出对话框，显示参数值，修改参数值，确认后下发修改
        View view = inflater.inflate(R.layout.item_textview, null);
        RelativeLayout layout = view.findViewById(R.id.item_layout);
        TextView settingNameView = view.findViewById(R.id.setting_name_view);
        // The unit is appended in smaller gray text unless it is empty or 'NA'.
        setNameWithUnit(position, settingNameView, attrName, attrUnit);

        TextView settingDescriptionView = view.findViewById(R.id.setting_description_view);
        ImageView refreshImg = view.findViewById(R.id.refresh_img);
        refreshImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData(position);
            }
        });
        // Range highlighting is skipped only for attribute 9020 holding 65535. The edit dialog
        // also accepts that pair regardless of the range.
        if (!"9020".equals(attrId) || !"65535".equals(attrVal)) {
            highlightOutOfRange(position, attrVal, view);
        }
        settingDescriptionView.setText(attrVal);
        if (mode == DISCONNECTION) {
            settingNameView.setTextColor(context.getResources().getColor(R.color.color_gray));
        }
        // Listener order matters, because each later setOnClickListener replaces the earlier one.
        // The failed-read listener set here survives only when the final gray branch runs.
        // Otherwise a disallowed attribute gets the no-op listener and an allowed one gets a new
        // EditClickListener.
        if (getValueFlag != null && "false".equals(getValueFlag)) {
            settingDescriptionView.setTextColor(Color.RED);
            refreshImg.setVisibility(View.VISIBLE);
            layout.setOnClickListener(new EditClickListener(position, attrName, getValueFlag));
        }
        // With editing disabled, ids 9021, 9022, 9024 and 9025 fall to the gray branch, and every
        // other allowed id stays editable. With editing enabled, every allowed id gets the edit
        // listener.
        if (!isAllowedAttr(attrId)) {
            layout.setOnClickListener(new EmptyClickListener());
        } else if (isEnabled() || !"9021".equals(attrId) && !"9022".equals(attrId)
            && !"9024".equals(attrId) && !"9025".equals(attrId)) {
            layout.setOnClickListener(new EditClickListener(position, attrName, getValueFlag));
        } else {
            settingNameView.setTextColor(context.getResources().getColor(R.color.color_gray));
        }
        return view;
    }

    /**
     * Replaces any earlier listener, so taps on a disallowed row do nothing while the row still
     * takes the click.
     */
    private static class EmptyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Caches the shown label in the InverterConfig slot whose configured id matches attrId. Ids
     * outside the nine listed are ignored. The id-to-slot pairing matches the arrays in
     * createEnumView, which reads these slots back.
     */
    private void saveSettingValue(int attrId, TextView tv) {
        if (InverterConfig.getErrorCode9000() == attrId) {
            InverterConfig.setCachedValue48(tv.getText().toString());
        } else if (InverterConfig.getErrorCode9023() == attrId) {
            InverterConfig.setCachedValue76(tv.getText().toString());
        } else if (InverterConfig.getErrorCode9002() == attrId) {
            InverterConfig.setCachedValue71(tv.getText().toString());
        } else if (InverterConfig.getErrorCode9026() == attrId) {
            InverterConfig.setCachedValue77(tv.getText().toString());
        } else if (InverterConfig.getErrorCode9003() == attrId) {
            InverterConfig.setCachedValue72(tv.getText().toString());
        } else if (InverterConfig.getErrorCode9006() == attrId) {
            InverterConfig.setCachedValue74(tv.getText().toString());
        } else if (InverterConfig.getErrorCode9004() == attrId) {
            InverterConfig.setCachedValue75(tv.getText().toString());
        } else if (InverterConfig.getErrorCode9005() == attrId) {
            InverterConfig.setCachedValue73(tv.getText().toString());
        } else if (InverterConfig.getErrorCode9029() == attrId) {
            InverterConfig.setCachedValue78(tv.getText().toString());
        }
    }

    // 当前页面是否允许编辑该属性ID
    private boolean isAllowedAttr(String attrId) {
        // Pages 64 to 70 block attributes 9019 and 9028, and page 71 blocks only 9019. Every other
        // page, and every other id, is allowed.
        switch (pageType) {
            case 64:
                if ("9019".equals(attrId)
                    || "9028".equals(attrId)) {
                    return false;
                }
                break;

            case 65:
                if ("9019".equals(attrId)
                    || "9028".equals(attrId)) {
                    return false;
                }
                break;

            case 66:
                if ("9019".equals(attrId)
                    || "9028".equals(attrId)) {
                    return false;
                }
                break;

            case 67:
                if ("9019".equals(attrId)
                    || "9028".equals(attrId)) {
                    return false;
                }
                break;

            case 68:
                if ("9028".equals(attrId)
                    || "9019".equals(attrId)) {
                    return false;
                }
                break;

            case 69:
                if ("9028".equals(attrId)
                    || "9019".equals(attrId)) {
                    return false;
                }
                break;

            case 70:
                if ("9028".equals(attrId)
                    || "9019".equals(attrId)) {
                    return false;
                }
                break;
            case 71:
                if ("9019".equals(attrId)) {
                    return false;
                }
                break;
            default:
        }
        return true;
    }

    /**
     * 根据当前屏幕方向，使用合理的屏幕适配
     *
     * @param view root view
     */
    private void adjustLayout(View view) {
        // Only SCREEN_ORIENTATION_LANDSCAPE selects the landscape adapter. Every other requested
        // orientation, including unspecified, uses portrait.
        ScreenAdapter adapter =
            (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ? ScreenAdapter
                .getLandscape() : ScreenAdapter.getPortrait();
        adapter.adjustView(view);
    }

    /**
     * requestData
     *
     * @param position position
     */
    private void requestData(int position) {
        // 请求数据
        final int index = Integer.parseInt(dataList.get(position).get("register"));
        // The row fields are parsed on the calling thread, so a missing or non-numeric field
        // throws before any thread starts.
        final int addrLength = Integer.parseInt(dataList.get(position).get("addr_length"));
        final int modLength = Integer.parseInt(dataList.get(position).get("mod_length"));
        final int attrValType = Integer.parseInt(dataList.get(position).get("attr_val_type"));
        // The worker reads the register and, when the result and the handler are both non-null,
        // posts what 5 with arg1 set to the position and obj set to the RegisterData. A null
        // result posts nothing. Progress is shown and hidden from the worker through ProgressUtil.
        new Thread() {
            @Override
            public void run() {
                ProgressUtil.showProgress(activity.getResources().getString(R.string.loading_msg), false);
                RegisterData result = MyApplication.getInstance()
                    .getConnectionManager()
                    .readRegisterByAddress(activity, index, addrLength, attrValType, modLength);
                if (result != null) {
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 5;
                        msg.obj = result;
                        msg.arg1 = position;
                        handler.sendMessage(msg);
                    }
                }
                ProgressUtil.hideProgress();
            }
        }.start();
    }

    /**
     * 设置加上单位的关键字，使用小号字体
     *
     * @param position position
     * @param settingNameTxv setting name view
     * @param attrName attrName
     * @param attrUnit attrUnit
     */
    private void setNameWithUnit(int position, TextView settingNameTxv, String attrName, String attrUnit) {
        // Builds 'name(unit)'. Example: name 'Power' and unit 'kW' give 'Power(kW)', and both
        // spans cover characters 5 to 9, drawing the unit part at 0.8 size in gray.
        StringBuffer buffer = new StringBuffer();
        buffer.append(attrName);
        boolean hasUnit = false;
        // An empty unit or the literal 'NA' means no unit, and the plain name is set without
        // spans.
        if (!TextUtils.isEmpty(attrUnit) && !"NA".equals(attrUnit)) {
            hasUnit = true;
            buffer.append("(");
            buffer.append(attrUnit);
            buffer.append(")");
        }
        if (hasUnit) {
            SpannableStringBuilder span = new SpannableStringBuilder(buffer.toString());
            span.setSpan(
                new RelativeSizeSpan(0.8F), attrName.length(), buffer.toString().length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(
                new ForegroundColorSpan(context.getResources().getColor(R.color.color_gray)), attrName.length(),
                buffer.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            settingNameTxv.setText(span);
        } else {
            settingNameTxv.setText(buffer.toString());
        }
    }

    // 返回发送此命令文案，内容统一化
    private String getSendCommandText(int position) {
        // Every reset confirmation uses this same text whatever the register.
        return context.getResources().getString(R.string.send_this_cmd);
    }

    // 超出合法参数范围标红文字
    private void highlightOutOfRange(int position, String attrVal, View view) {
        // 支持参数范围的格式为[min,max]或(min,max)
        String attrValueRange = dataList.get(position).get("val_range");
        // The range may use '[' or ']' to include a bound and '(' or ')' to exclude it, mixed
        // freely. Without a comma, without a range, or with a null value, nothing is colored.
        boolean noRange =
            attrVal == null || TextUtils.isEmpty(attrValueRange) || !attrValueRange.contains(",");
        boolean outOfRange = false;
        if (!noRange) {
            try {
                String[] rangeArr = attrValueRange.split(",");
                String lowerLimit = rangeArr[0];
                String upperLimit = rangeArr[1];
                double val = Double.parseDouble(attrVal);
                // Example: '(0,100]' with value '0' is out of range because 0 <= 0. The same value
                // with '[0,100]' passes this check.
                if (lowerLimit.contains("(")) {
                    double lower = Double.parseDouble(
                        lowerLimit.substring(lowerLimit.indexOf("(") + 1, lowerLimit.length()));
                    outOfRange = val <= lower;
                } else if (lowerLimit.contains("[")) {
                    double lower =
                        Double.parseDouble(lowerLimit.substring(lowerLimit.indexOf("[") + 1, lowerLimit.length()));
                    outOfRange = val < lower;
                }

                // Example: '[0,100)' with value '100' is out of range because 100 >= 100. With
                // '[0,100]' only values above 100 fail.
                if (upperLimit.contains(")")) {
                    double upper = Double.parseDouble(upperLimit.substring(0, upperLimit.indexOf(")")));
                    if (val >= upper) {
                        outOfRange = true;
                    }
                } else if (upperLimit.contains("]")) {
                    double upper = Double.parseDouble(upperLimit.substring(0, upperLimit.indexOf("]")));
                    if (val > upper) {
                        outOfRange = true;
                    }
                }

            } catch (NumberFormatException e) {
                // A non-numeric value or bound stops the checks. Anything the lower-bound check
                // already set stays in effect.
                LogUtils.logInfo(e.toString() + "");
            }
        }

        // Colors whichever of the row's description text and the dialog's edit field exist in the
        // given view, so the same method serves list rows and the edit dialog.
        if (outOfRange) {
            TextView descriptionTxv = (TextView) view.findViewById(R.id.setting_description_view);
            if (descriptionTxv != null) {
                descriptionTxv.setTextColor(Color.RED);
            }
            EditText editTxt = (EditText) view.findViewById(R.id.setting_edit);
            if (editTxt != null) {
                editTxt.setTextColor(Color.RED);
            }
        }
    }

    // return index of page
    private int getPageIndex() {
        // Maps pageType 64 to 73 onto slots 0 to 9 of InverterConfig.getIntValues(). Any other
        // pageType falls back to slot 0.
        int index = 0;
        switch (pageType) {
            case 64:
                index = 0;
                break;
            case 65:
                index = 1;
                break;
            case 66:
                index = 2;
                break;
            case 67:
                index = 3;
                break;
            case 68:
                index = 4;
                break;
            case 69:
                index = 5;
                break;
            case 70:
                index = 6;
                break;
            case 71:
                index = 7;
                break;
            case 72:
                index = 8;
                break;
            case 73:
                index = 9;
                break;
            default:
        }
        return index;
    }

    // return label of default radiation signal
    private String getRadiationLabel() {
        // Only pages 64 to 67, 72 and 73 have a label, and every other page returns an empty
        // string. showTextInputDialog uses it when attribute 9019 is cleared.
        String label = "";
        switch (pageType) {
            case 64:
                label = context.getString(R.string.day_radiation21);
                break;
            case 65:
                label = context.getString(R.string.day_radiation22);
                break;
            case 66:
                label = context.getString(R.string.current_radiation21);
                break;
            case 67:
                label = context.getString(R.string.current_radiation22);
                break;
            case 72:
                label = context.getString(R.string.self_definition1);
                break;
            case 73:
                label = context.getString(R.string.self_definition2);
                break;
            default:
        }
        return label;
    }

    // get upper bound message
    private String getUpperBoundMessage(double upperBound) {
        // Used when a new end address is proposed. It returns the message for the first slot whose
        // stored address is above upperBound, skipping slots holding 0xffff. It returns null when
        // nothing matches or when the array is null. Example: an end of 200 with slot 3 holding
        // 250 returns getEmiMessage(3).
        String msg = null;
        int[] dataIndexArray = InverterConfig.getIntValues();
        if (dataIndexArray == null) {
            return msg;
        }
        for (int i = 0; i < dataIndexArray.length; i++) {
            if (dataIndexArray[i] != 0xffff && dataIndexArray[i] > upperBound) {
                msg = getEmiMessage(i);
                break;
            }
        }
        return msg;
    }

    // get lower bound message
    private String getLowerBoundMessage(double lowerBound) {
        // Used when a new start address is proposed. It returns the message for the first slot
        // whose stored address is below lowerBound, skipping slots holding -1. Example: a start of
        // 100 with slot 2 holding 90 returns getEmiMessage(2).
        String msg = null;
        int[] dataIndexArray = InverterConfig.getIntValues();
        if (dataIndexArray == null) {
            return msg;
        }
        for (int i = 0; i < dataIndexArray.length; i++) {
            if (-1 != dataIndexArray[i] && dataIndexArray[i] < lowerBound) {
                msg = getEmiMessage(i);
                break;
            }
        }
        return msg;
    }

    // return message of signal address outside the start and end addresses
    private String getEmiMessage(int index) {
        // Slot indexes 0 to 9 follow the getPageIndex order. Any other index returns null.
        String msg = null;
        switch (index) {
            case 0:
                msg = context.getString(R.string.emi_not_within_the_start_and_end_addresses_daily1);
                break;
            case 1:
                msg = context.getString(R.string.emi_not_within_the_start_and_end_addresses_daily2);
                break;
            case 2:
                msg = context.getString(R.string.emi_not_within_the_start_and_end_addresses_current1);
                break;
            case 3:
                msg = context.getString(R.string.emi_not_within_the_start_and_end_addresses_current2);
                break;
            case 4:
                msg = context.getString(R.string.emi_not_within_the_start_and_end_addresses_ambient_temperature);
                break;
            case 5:
                msg = context.getString(R.string.emi_not_within_the_start_and_end_addresses_battery_temperature);
                break;
            case 6:
                msg = context.getString(R.string.emi_not_within_the_start_and_end_addresses_ambient_wind_speed);
                break;
            case 7:
                msg = context.getString(R.string.emi_not_within_the_start_and_end_addresses_ambient_wind_direction);
                break;
            case 8:
                msg = context.getString(R.string.emi_not_within_the_start_and_end_addresses_ambient_custom1);
                break;
            case 9:
                msg = context.getString(R.string.emi_not_within_the_start_and_end_addresses_ambient_custom2);
                break;
            default:
        }
        return msg;
    }

    /**
     * Sends the opposite of the toggle's current state to one register and reports the outcome
     * through the adapter's handler.
     */
    private class SlipSwitchListener implements View.OnClickListener {
        // 位置
        private int position = 0;

        /**
         * Register number to write, taken from the row's register field by getView.
         */
        private int register = 0;

        private int addrLength = 0;

        private int modLength = 0;

        /**
         * Parsed from the row's attr_id at construction and left at 0 when it is not numeric. Only
         * the success-toast branch in applySwitch reads it.
         */
        private int attrId = 0;

        private String name;

        /**
         * 构造器
         *
         * @param position 位置
         * @param register 寄存器地址
         * @param addrLength 寄存器地址长度
         * @param modLength 寄存器长度
         * @param name 参数名称
         */
        public SlipSwitchListener(int position, int register, int addrLength, int modLength, String name) {
            this.position = position;
            this.register = register;
            this.addrLength = addrLength;
            this.modLength = modLength;
            this.name = name;
            try {
                attrId = Integer.parseInt(dataList.get(position).get("attr_id"));
            } catch (NumberFormatException e) {
                LogUtils.logInfo("slipSwitchOnClickListener get attrId NumberFormatException:" + e.getMessage());
            }
        }

        @Override
        public void onClick(View view) {
            // Ignored while a rapid repeat click is detected or a progress dialog is already
            // showing.
            if (ClickDebouncer.isRapidClick() || ProgressUtil.isShowing()) {
                return;
            }
            if (!clickable) {
                return;
            }
            // The guard is restored right after sendSwitch starts its thread, so it does not cover
            // the write itself.
            clickable = false;
            // The button's tag carries the current state, not the target state.
            if (mode == POWER_CONNECTION) {
                sendSwitch((String) view.getTag());
            } else {
                ToastUtil.showToast(context.getString(R.string.disconnect_set_fail));
            }
            clickable = true;
        }

        /**
         * 下发开关命令
         *
         * @param value 开关当前状态标记
         */
        private void sendSwitch(final String value) {
            // Progress is shown on the click thread. The worker hides it itself only for a failed
            // listed id or when no message can be posted.
            ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg), false);
            new Thread() {
                @Override
                public void run() {
                    applySwitch(value);
                }

                private void applySwitch(String value) {
                    RegisterData result = null;
                    String switchText = "0";
                    // 'on' writes '0' and 'off' writes '1'. Close and Open are only the log
                    // wording. Any other tag leaves result null and still continues to the posting
                    // step.
                    if ("on".equals(value)) {
                        switchText = "Close";
                        result = attrRangeService.fetchRegisterValue(register, addrLength, "0", modLength);
                    } else if ("off".equals(value)) {
                        switchText = "Open";
                        result = attrRangeService.fetchRegisterValue(register, addrLength, "1", modLength);
                    }
                    if (result != null) {
                        LogUtils.reportSuccess("Configuration Parameters: " + name + "->" + switchText + "  Result->"
                            + result.isSuccess());
                    }

                    int switchFlag = 3;
                    // Only these attribute ids, and 6086 only at register 40004, get a toast here:
                    // success sets what 6, and failure hides progress and shows the device's error
                    // text.
                    if ((6086 == attrId && register == 40004)
                        || 7000 == attrId || 7002 == attrId
                        || 7011 == attrId || 12732 == attrId
                        || 7029 == attrId || 7030 == attrId
                        || 6014 == attrId) {
                        if ((result != null) && (result.isSuccess())) {
                            switchFlag = 6;
                            ToastUtil.showToast(context.getString(R.string.set_success));
                        } else if (result != null) {
                            ProgressUtil.hideProgress();
                            ToastUtil.showToast(result.getErrMsg());
                        }
                    }
                    // switchFlag becomes 6 only on success, so this test passes whenever handler
                    // is non-null. The message has what 6 for a successful listed id and what 3
                    // otherwise, including failed or null results, with arg1 set to the position
                    // and obj set to the result.
                    if ((((result != null) && result.isSuccess()) || switchFlag == 3) && handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = switchFlag;
                        msg.arg1 = position;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    } else {
                        ProgressUtil.hideProgress();
                    }
                }
            }.start();
        }
    }

    private class ResetClickListener implements View.OnClickListener {
        /**
         * Holds the register number passed from getView, not a list position. It also selects the
         * special cases below.
         */
        private int position = 0;

        private int addrLength = 0;

        private int modLength = 0;

        private String name;

        /**
         * 构造器
         *
         * @param position 寄存器地址
         * @param addrLength 修改寄存器地址长度
         * @param modLength 修改寄存器长度
         * @param name name
         */
        public ResetClickListener(int position, int addrLength, int modLength, String name) {
            this.position = position;
            this.addrLength = addrLength;
            this.modLength = modLength;
            this.name = name;
        }

        @Override
        public void onClick(View view) {
            // Unlike the switch listener, a progress dialog that is already showing does not block
            // this click.
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            if (!clickable) {
                return;
            }
            clickable = false;
            if (getMode() == POWER_CONNECTION) {
                // 弹出下发命令确认框
                final String msg = getSendCommandText(position);
                // A confirmation still open from an earlier tap is dismissed before the new one
                // replaces the shared tipDialog field.
                if (tipDialog != null && tipDialog.isShowing()) {
                    tipDialog.dismiss();
                }
                tipDialog = new TipDialog(
                    context, context.getResources().getString(R.string.set_dialog_warn), msg, true, true) {
                    @Override
                    public void onPositiveClick() {
                        dismiss();
                        // Register 40203 shows a ProgressLoadingDialog instead of the ProgressUtil
                        // progress. The worker below hides only the ProgressUtil one.
                        if (40203 == position) {
                            new ProgressLoadingDialog(context, false, false, null).show();
                        } else {
                            ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg),
                                false);
                        }
                        new Thread() {
                            @Override
                            public void run() {
                                // Prepares a looper on this worker so that calls made from it
                                // which need one can run. The looper is quit safely after the write,
                                // so loop() only drains pending messages and then returns.
                                Looper.prepare();
                                String flagValue = "0";
                                // Registers 41460 and 41332 are written with '1', and every other
                                // reset register with '0'.
                                if (position == 41460
                                    || position == 41332) {
                                    flagValue = "1";
                                }
                                RegisterData result = attrRangeService
                                    .fetchRegisterValue(position, addrLength, flagValue, modLength);
                                // A non-null result hides progress and toasts either success or
                                // the device's error text. A null result only hides progress.
                                // Nothing is posted to the handler.
                                if (result != null) {
                                    LogUtils.reportSuccess("Configuration Parameters: " + name + "-> 0  Result->"
                                        + result.isSuccess());

                                    if (result.isSuccess()) {
                                        ToastUtil.showToast(context.getString(R.string.set_success));
                                        ProgressUtil.hideProgress();
                                    } else {
                                        ProgressUtil.hideProgress();
                                        ToastUtil.showToast(result.getErrMsg());
                                    }
                                } else {
                                    ProgressUtil.hideProgress();
                                }
                                Looper.myLooper().quitSafely();
                                Looper.loop();
                            }
                        }.start();
                    }
                };
                // The confirmation can close only through its buttons.
                tipDialog.setCanceledOnTouchOutside(false);
                tipDialog.setCancelable(false);
                tipDialog.show();
            } else {
                ToastUtil.showToast(context.getString(R.string.disconnect_set_fail));
            }

            clickable = true;
        }
    }

    /**
     * Routes a tap on an editable row to the matching dialog, and keeps per-row state such as the
     * cached time-range picker.
     */
    private class EditClickListener implements View.OnClickListener {
        // 位置
        private int position = 0;

        private String attrName;

        /**
         * Read-state flag of the row when the listener was built. 'false' makes a tap do nothing.
         */
        private String getValueFlag;

        private DatePickerDialog datePickerDialog = null;

        /**
         * Created on the first time-setting tap by showTimeRangeDialog and reused afterwards.
         * Later taps on the same row toggle that same dialog, which keeps the hour, minute and
         * second from its first creation.
         */
        private DatePickerDialog timePickerDialog = null;

        /**
         * 构造器
         *
         * @param position 位置
         */
        public EditClickListener(int position, String name, String flag) {
            this.position = position;
            this.attrName = name;
            this.getValueFlag = flag;
        }

        @Override
        public void onClick(View view) {
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            if (!clickable) {
                return;
            }
            clickable = false;
            // The attribute id is read from the row at click time, not when the listener was
            // built.
            String attrId = dataList.get(position).get("attr_id");
            if (mode == POWER_CONNECTION) {
                boolean isGetValueFalse = (getValueFlag != null && getValueFlag.equals("false"));
                boolean show = attrName.equals(
                    context.getResources().getString(R.string.time_setting));
                boolean isSetTime =
                    attrId.equals("6113") || attrId.equals("6073") || attrId.equals("6089") || attrId.equals("6090");
                boolean isPressStr =
                    attrId.equals("9019") || attrId.equals("9028");
                boolean showAddressSetDlg =
                    attrId.equals("9007") || attrId.equals("9008");
                // Checks run in this order: a failed read does nothing; a row named like the
                // time_setting string opens the time-range dialog; 9007 or 9008 opens the start
                // and end address pair dialog; 6113, 6073, 6089 or 6090 opens the minutes picker;
                // 9019 or 9028 opens the text dialog; anything else opens the numeric edit dialog.
                if (isGetValueFalse) {
                    clickable = true;
                } else if (show) {
                    showTimeSetting();
                } else if (showAddressSetDlg) {
                    showAddrSetDialog();
                } else if (isSetTime) {
                    showTimePicker();
                } else if (isPressStr) {
                    showTextDialog(attrId);
                } else {
                    showEditDialog(attrId);
                }
            } else {
                ToastUtil.showToast(context.getString(R.string.disconnect_set_fail));
            }
            clickable = true;
        }

        // show address setting dialog
        private void showAddrSetDialog() {
            // Always edits rows 7 and 8 as the start and end addresses, whichever of the two was
            // tapped. The tapped position only decides which field gets the focus.
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.dialog_bind_addr_set, null);
            final EditText etStart = view.findViewById(R.id.et1);
            final EditText etEnd = view.findViewById(R.id.et21);
            TextView tvStart = view.findViewById(R.id.start_tv);
            TextView tvEnd = view.findViewById(R.id.end_tv);
            tvStart.setText(dataList.get(7).get("attr_name"));
            tvEnd.setText(dataList.get(8).get("attr_name"));
            LogUtils.logInfo("set id postion:" + position);

            String valStart = dataList.get(7).get("attr_value");
            String valEnd = dataList.get(8).get("attr_value");
            etStart.setText(valStart);
            etEnd.setText(valEnd);
            etStart.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Turns the start field red outside 0 to 0xfffe. Empty or non-numeric text
                    // counts as 0 and stays black.
                    String val = etStart.getText().toString();
                    double value;
                    try {
                        value = Double.parseDouble(val);
                    } catch (NumberFormatException error) {
                        value = 0;
                        LogUtils.logInfo("set addr input NumberFormatException");
                    }
                    if (value < 0 || value > 0xfffe) {
                        etStart.setTextColor(activity.getResources().getColor(R.color.color_red));
                    } else {
                        etStart.setTextColor(activity.getResources().getColor(R.color.color_black));
                    }
                }
            });
            etEnd.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Same coloring rule for the end field. It only colors the text and does not
                    // block confirmation.
                    String val = etEnd.getText().toString();
                    double value;
                    try {
                        value = Double.parseDouble(val);
                    } catch (NumberFormatException error) {
                        value = 0;
                        LogUtils.logInfo("set end addr input NumberFormatException");
                    }
                    if (value < 0 || value > 0xfffe) {
                        etEnd.setTextColor(activity.getResources().getColor(R.color.color_red));
                    } else {
                        etEnd.setTextColor(activity.getResources().getColor(R.color.color_black));
                    }
                }
            });
            adjustLayout(view);
            CustomViewDialog viewDialog = new CustomViewDialog(context,
                view.getResources().getString(R.string.setting), view,
                context.getResources().getString(R.string.cancel),
                context.getResources().getString(R.string.set_str), true, true) {
                @Override
                public void onRightClick() {
                    // The parent handler runs first. The checks below then decide whether anything
                    // is written.
                    super.onRightClick();
                    String attrNameT = dataList.get(position).get("attr_name");

                    // mod_length comes from the tapped row and is used for both writes.
                    final int modLen = Integer.parseInt(dataList.get(position).get("mod_length"));
                    String attrValueS = "";
                    String attrValueE = "";
                    int iStart = 0;
                    int iEnd = 0;
                    // The start address goes to register 41006 and the end address to register
                    // 41007, which is regStart plus 1.
                    final int regStart = 41006;
                    final String washOutAttr = "[0,65534]";
                    attrValueS = etStart.getText().toString();
                    attrValueE = etEnd.getText().toString();
                    LogUtils.logInfo("to set value:" + attrValueS + "," + attrValueE);

                    // Validation order: both fields filled, both within [0,65534] by
                    // isValueInRange, start not above end, a span of at most 125, no stored signal
                    // address below the start and none above the end. Each failure shows a toast
                    // and returns. Example: start 100 and end 230 are 130 apart and get the
                    // address hint.
                    if (!TextUtils.isEmpty(attrValueS) && !TextUtils.isEmpty(attrValueE)) {
                        boolean isAttrValueRegularS = AttrRangeService.isValueInRange(washOutAttr, attrValueS);
                        boolean isAttrValueRegularE = AttrRangeService.isValueInRange(washOutAttr, attrValueE);
                        if (isAttrValueRegularS && isAttrValueRegularE) {
                            iStart = Integer.parseInt(attrValueS);
                            iEnd = Integer.parseInt(attrValueE);

                            // check validity
                            if (iStart > iEnd) {
                                ToastUtil.showToast(context.getString(R.string.emi_invalid_value));
                                return;
                            }
                            if (iEnd - iStart > 125) {
                                // range is greater than 125
                                ToastUtil.showToast(context.getString(R.string.emi_addr_input_hint));
                                return;
                            }

                            // check lower bound
                            String msgBound = getLowerBoundMessage(iStart);
                            // Stored addresses of any page slot must lie inside the new start and
                            // end, or the first offending slot's message is shown.
                            if (!InverterConfig.isBlank(msgBound)) {
                                ToastUtil.showToast(msgBound);
                                return;
                            }

                            // check upper bound
                            msgBound = getUpperBoundMessage(iEnd);
                            if (!InverterConfig.isBlank(msgBound)) {
                                ToastUtil.showToast(msgBound);
                                return;
                            }

                            // The keyboard is hidden from both fields before the write starts.
                            InputMethodManager imm =
                                (InputMethodManager) InverterConfig.getCurrentActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(etStart.getWindowToken(), 0);
                            imm.hideSoftInputFromWindow(etEnd.getWindowToken(), 0);

                            // set start and end address registers
                            applyDoubleRegister(attrNameT, regStart, 1, modLen, attrValueS, attrValueE);
                            // Reached only after every check passed. The write runs in the
                            // background while the dialog closes.
                            dismiss();
                        } else {
                            // Shown when either value fails isValueInRange. The accepted range is
                            // appended in parentheses.
                            String msg = context.getString(R.string.range_msg) + "(" + washOutAttr + ")";
                            ToastUtil.showToast(msg);
                        }
                    } else {
                        ToastUtil.showToast(context.getResources().getString(R.string.input_value_msg));
                    }
                    return;
                }

                @Override
                public void onLeftClick() {
                    // Cancel hides the keyboard from both fields before the parent handler closes
                    // the dialog.
                    InputMethodManager imm =
                        (InputMethodManager) InverterConfig.getCurrentActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etStart.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(etEnd.getWindowToken(), 0);
                    super.onLeftClick();
                }
            };
            viewDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    InputMethodManager imm =
                        (InputMethodManager) InverterConfig.getCurrentActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    // Position 7 focuses the start field and position 8 the end field, with the
                    // cursor at the end of the text and the keyboard forced open.
                    if (position == 7) {
                        etStart.setFocusable(true);
                        etStart.findFocus();
                        etStart.setSelection(etStart.getText().length());
                        etStart.requestFocus();
                        imm.showSoftInput(etStart, InputMethodManager.SHOW_FORCED);
                    } else if (position == 8) {
                        etEnd.setFocusable(true);
                        etEnd.findFocus();
                        etEnd.setSelection(etEnd.getText().length());
                        etEnd.requestFocus();
                        imm.showSoftInput(etEnd, InputMethodManager.SHOW_FORCED);
                    }
                }
            });
            // Closing the dialog in any way hides the keyboard from both fields.
            viewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    InputMethodManager imm =
                        (InputMethodManager) InverterConfig.getCurrentActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etStart.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(etEnd.getWindowToken(), 0);
                }
            });
            viewDialog.setCancelable(false);
            viewDialog.show();
        }

        /**
         * Writes val1 to reg and then val2 to reg plus 1, each with address length 1. The success
         * toast needs both writes to succeed and a handler.
         */
        private void applyDoubleRegister(final String name, final int reg, final int regMod, final int modLen,
            final String val1, final String val2) {
            ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg), false);
            new Thread() {
                @Override
                public void run() {
                    RegisterData rd1 = attrRangeService.fetchRegisterValue(reg, 1, val1, modLen);
                    RegisterData rd2 = attrRangeService.fetchRegisterValue(reg + 1, 1, val2, modLen);
                    // Any null or failed result, or a null handler, toasts the failure text.
                    if (handler != null && rd1 != null && rd1.isSuccess() && rd2 != null && rd2.isSuccess()) {
                        ToastUtil.showToast(context.getString(R.string.set_success));
                    } else {
                        ToastUtil.showToast(context.getString(R.string.set_fail));
                    }

                    // refresh view
                    if (handler != null) {
                        // What 6 carries no position or result. The progress is hidden after it is
                        // posted.
                        Message msg = handler.obtainMessage();
                        msg.what = 6;
                        handler.sendMessage(msg);
                        ProgressUtil.hideProgress();
                    }
                }
            }.start();
        }

        private void showTimeSetting() {

            // attr_value must have three colon-separated numeric parts, for example '08:30:00'
            // giving 8, 30 and 0. Otherwise parsing throws on the click thread.
            String timeStrTemp = dataList.get(position).get("attr_value");
            String[] timeParts = timeStrTemp.split(":");
            int hour = Integer.parseInt(timeParts[0]);
            int minute = Integer.parseInt(timeParts[1]);
            int seconds = Integer.parseInt(timeParts[2]);

            // The first tap builds and shows the picker. Later taps dismiss it if it is showing
            // and show it again otherwise.
            if (timePickerDialog == null) {
                showTimeRangeDialog(hour, minute, seconds);
            } else {
                if (timePickerDialog.isShowing()) {
                    timePickerDialog.dismiss();
                } else {
                    timePickerDialog.show();
                }
            }
        }

        private void showEditDialog(final String attrId) {
            LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.dialog_edit, null);
            final EditText editCont = view.findViewById(R.id.setting_edit);
            final TextView tvRange = view.findViewById(R.id.rang_tv);
            // The dialog starts from the row's current value and colors it red when it is out of
            // the row's range, except for 9020 holding 65535.
            String attrValue = dataList.get(position).get("attr_value");
            String modLen = dataList.get(position).get("mod_length");
            boolean isAttrStep = "9020".equals(attrId);
            boolean isHideAttrValue = "65535".equals(attrValue);
            if (!isAttrStep || !isHideAttrValue) {
                highlightOutOfRange(position, attrValue, view);
            }
            editCont.setText(attrValue);
            // Keys are limited by NumericKeyListener, and DecimalPlaceWatcher receives the raw
            // mod_length text.
            editCont.setKeyListener(new NumericKeyListener());
            editCont.addTextChangedListener(new DecimalPlaceWatcher(modLen, editCont));
            // The hint shows the raw val_range, which also drives the acceptance check at confirm.
            final String valRange = getValRange(attrId);
            String info = context.getResources().getString(R.string.input_range_hint_tv) + valRange;
            tvRange.setText(info);
            // 光标移到末尾
            editCont.setSelection(editCont.getText().toString().length());
            adjustLayout(view);
            CustomViewDialog viewDialog = new CustomViewDialog(context, attrName, view,
                context.getResources().getString(R.string.cancel),
                context.getResources().getString(R.string.set_str), true, true) {
                @Override
                public void onRightClick() {
                    super.onRightClick();
                    EditText editCont = view.findViewById(R.id.setting_edit);
                    // Register fields are reread from the row when the user confirms.
                    HashMap<String, String> map = dataList.get(position);
                    String attrName = map.get("attr_name");
                    final int index = Integer.parseInt(map.get("register"));
                    final int addrLength = Integer.parseInt(map.get("addr_length"));
                    final int modLen = Integer.parseInt(map.get("mod_length"));
                    String attrValue = "";
                    attrValue = editCont.getText().toString();
                    LogUtils.logInfo("to set value:" + attrValue + ",valRange:" + valRange);

                    // 显示合法范围，并比较输入值是否在合法值范围内
                    if (TextUtils.isEmpty(attrValue)) {
                        // Empty input only shows a toast and writes nothing.
                        ToastUtil.showToast(context.getResources().getString(R.string.input_value_msg));
                    } else {
                        int iValue = 0;
                        double iStart = 0;
                        double iEnd = 0;
                        // The input is accepted when isValueInRange passes, or when attribute 9020
                        // is set to 65535, which bypasses the range.
                        boolean attrValueRegular = AttrRangeService.isValueInRange(valRange, attrValue);
                        boolean washOutFlag = attrId.equals("9020") && "65535".equals(attrValue);
                        boolean washOutAttrValue = attrValueRegular || washOutFlag;
                        if (!washOutAttrValue) {
                            String msg = context.getString(R.string.range_msg) + "(" + valRange + ")";
                            ToastUtil.showToast(msg);
                        } else {
                            // For the start address (9007), the end address comes from the next
                            // row. An unparseable end is taken as 0xfffe. Example: start 10 with
                            // end 140 gives a span of 130, above 125, and is refused.
                            if (attrId.equals("9007")) {
                                String val = dataList.get(position + 1).get("attr_value");
                                try {
                                    iStart = Double.parseDouble(attrValue);
                                } catch (NumberFormatException error) {
                                    String msg = context.getString(R.string.range_msg) + "(" + valRange + ")";
                                    ToastUtil.showToast(msg);
                                    LogUtils.logInfo("input data error 2" + attrValue);
                                    return;
                                }
                                try {
                                    iValue = Integer.parseInt(val);
                                } catch (NumberFormatException error) {
                                    iValue = 0xfffe;
                                }
                                int endAddr = iValue;
                                if (iStart > endAddr) {
                                    ToastUtil.showToast(context.getString(R.string.emi_invalid_value));
                                    return;
                                }
                                if (endAddr - iStart > 125) {
                                    ToastUtil.showToast(context.getString(R.string.emi_addr_input_hint));
                                    return;
                                }
                                // No stored signal address may lie below the new start.
                                String msg = getLowerBoundMessage(iStart);
                                if (!InverterConfig.isBlank(msg)) {
                                    ToastUtil.showToast(msg);
                                    return;
                                }
                            } else if (attrId.equals("9008")) {
                                // For the end address (9008), the start address comes from the
                                // previous row, and an unparseable start is taken as 1. Example:
                                // end 50 with start 60 is refused as invalid, because the end is
                                // below the start.
                                String val = dataList.get(position - 1).get("attr_value");
                                try {
                                    iEnd = Double.parseDouble(attrValue);
                                } catch (NumberFormatException error) {
                                    String msg = context.getString(R.string.range_msg) + "(" + valRange + ")";
                                    ToastUtil.showToast(msg);
                                    LogUtils.logInfo("input data error 3" + attrValue);
                                    return;
                                }
                                try {
                                    iValue = Integer.parseInt(val);
                                } catch (NumberFormatException error) {
                                    iValue = 1;
                                }
                                int startAddr = iValue;
                                if (iEnd < startAddr) {
                                    ToastUtil.showToast(context.getString(R.string.emi_invalid_value));
                                    return;
                                }
                                if (iEnd - startAddr > 125) {
                                    ToastUtil.showToast(context.getString(R.string.emi_addr_input_hint));
                                    return;
                                }
                                // No stored signal address may lie above the new end.
                                String msg = getUpperBoundMessage(iEnd);
                                if (!InverterConfig.isBlank(msg)) {
                                    ToastUtil.showToast(msg);
                                    return;
                                }
                            } else if (attrId.equals("9020") && !"65535".equals(attrValue)) {
                                try {
                                    // For 9020, any value other than 65535 must be an integer. A
                                    // decimal such as '5.5' gets the range toast.
                                    iValue = Integer.parseInt(attrValue);
                                } catch (NumberFormatException error) {
                                    String msg = context.getString(R.string.range_msg) + "(" + valRange + ")";
                                    ToastUtil.showToast(msg);
                                    LogUtils.logInfo("input data error 2" + attrValue);
                                    return;
                                }
                                // The value passes when getTimeoutCount is non-zero, or when it is
                                // zero and the value lies between getLanguageIndex and
                                // getBaudRateIndex inclusive. Both names are used as they stand.
                                boolean validValue = iValue <= InverterConfig.getBaudRateIndex()
                                    && iValue >= InverterConfig.getLanguageIndex();
                                boolean addrMatch = InverterConfig.getTimeoutCount() != 0 || validValue;
                                if (!addrMatch) {
                                    String msg = context.getString(R.string.emi_control_addr_hint);
                                    ToastUtil.showToast(msg);
                                    return;
                                }
                                // The value must also not equal an address already stored in
                                // another page's slot.
                                String msg = getConflictMessage(iValue);
                                if (!InverterConfig.isBlank(msg)) {
                                    ToastUtil.showToast(msg);
                                    return;
                                }
                            }
                            // Reached only after every check above passed. applyValue closes the
                            // dialog itself.
                            applyValue(editCont, attrId, attrName, index, addrLength, modLen, attrValue);
                        }
                    }
                }

                // Skips this page's own slot and slots holding 0xffff, and returns the message for
                // the first other slot already holding value. Example: on page 66, which is slot
                // 2, a value already stored in slot 5 returns getConflictText(5).
                private String getConflictMessage(int value) {
                    String msg = null;
                    int[] dataIndexArray = InverterConfig.getIntValues();
                    if (dataIndexArray == null) {
                        return msg;
                    }
                    int index = getPageIndex();
                    for (int i = 0; i < dataIndexArray.length; i++) {
                        if (i != index && dataIndexArray[i] != 0xffff && dataIndexArray[i] == value) {
                            msg = getConflictText(i);
                            break;
                        }
                    }
                    return msg;
                }

                // Slot indexes 0 to 9 follow the getPageIndex order, and any other index returns
                // null.
                private String getConflictText(int index) {
                    String msg = null;
                    switch (index) {
                        case 0:
                            msg = context
                                .getString(R.string.emi_signal_address_repetition_radiation_daily1);
                            break;
                        case 1:
                            msg = context
                                .getString(R.string.emi_signal_address_repetition_radiation_daily2);
                            break;
                        case 2:
                            msg = context.getString(
                                R.string.emi_signal_address_repetition_radiation_current1);
                            break;
                        case 3:
                            msg = context.getString(
                                R.string.emi_signal_address_repetition_radiation_current2);
                            break;
                        case 4:
                            msg = context.getString(
                                R.string.emi_signal_address_repetition_radiation_ambient_temperature);
                            break;
                        case 5:
                            msg = context.getString(
                                R.string.emi_signal_address_repetition_radiation_batterry_temperature);
                            break;
                        case 6:
                            msg = context.getString(
                                R.string.emi_signal_address_repetition_radiation_wind_speed);
                            break;
                        case 7:
                            msg = context.getString(
                                R.string.emi_signal_address_repetition_radiation_wind_direction);
                            break;
                        case 8:
                            msg = context.getString(
                                R.string.emi_signal_address_repetition_radiation_custom1);
                            break;
                        case 9:
                            msg = context.getString(
                                R.string.emi_signal_address_repetition_radiation_custom2);
                            break;
                        default:
                    }
                    return msg;
                }

                // set value
                private void applyValue(final EditText editCont, final String attrId, final String attrName,
                    final int index, final int addrLength, final int modLen, final String attrValue) {
                    ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg), false);
                    new Thread() {
                        @Override
                        public void run() {
                            String afterValue = attrValue;
                            RegisterData result = null;
                            // Normalizes the text. When modLen is above 1 it becomes the Java
                            // double form: '12.50' becomes '12.5', '5' becomes '5.0' and zero
                            // becomes '0.0'. Otherwise it becomes an integer form, so '007'
                            // becomes '7'.
                            if (modLen > 1) {
                                try {
                                    double value = Double.parseDouble(editCont.getText().toString());
                                    // Any zero, including '-0', is written as '0.0'.
                                    if (value == 0) {
                                        afterValue = "0.0";
                                    } else {
                                        afterValue = value + "";
                                    }
                                } catch (NumberFormatException error) {
                                    ToastUtil.showToast(context.getResources().getString(R.string.range_msg));
                                    LogUtils.logInfo("input double number error:" + error.getMessage());
                                    return;
                                }
                            } else {
                                try {
                                    int value = Integer.parseInt(afterValue);
                                    afterValue = value + "";
                                } catch (NumberFormatException error) {
                                    ToastUtil.showToast(context.getResources().getString(R.string.range_msg));
                                    LogUtils.logInfo("input int number error:" + error.getMessage());
                                    return;
                                }
                            }
                            // When the endsWith test matches one of 9021, 9022, 9024, 9025 or
                            // 9027, the text is parsed as a float and its IEEE 754 bit pattern is
                            // written as a decimal string with a modLength of 1. Example: 1.5
                            // becomes 1069547520, which is 0x3FC00000.
                            if ("9021".endsWith(attrId) || "9022".endsWith(attrId) || "9024".endsWith(attrId)
                                || "9025".endsWith(attrId) || "9027".endsWith(attrId)) {
                                float floatValue = 0.0f;
                                try {
                                    floatValue = Float.parseFloat(editCont.getText().toString());
                                } catch (NumberFormatException error) {
                                    ToastUtil.showToast(context.getResources().getString(R.string.range_msg));
                                    LogUtils.logInfo("input int number error:" + error.getMessage());
                                    return;
                                }
                                int floatInt = Float.floatToIntBits(floatValue);
                                result = attrRangeService.fetchRegisterValue(index, addrLength, floatInt + "", 1);
                            } else {
                                // Every other attribute writes the normalized text with the row's
                                // own modLen.
                                result = attrRangeService.fetchRegisterValue(index, addrLength, afterValue, modLen);
                            }
                            if (result != null) {
                                if (handler != null) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 3;
                                    msg.arg1 = position;
                                    // The row's shown data becomes the normalized value formatted
                                    // for modLen, whether or not the write succeeded.
                                    result.setData(NumberFormatUtil.formatIfNumeric(afterValue, modLen));
                                    if (result.isSuccess()) {
                                        try {
                                            // After a successful write, register 41006 updates
                                            // InverterConfig's timeout count and register 41007
                                            // its language index. The listed signal address
                                            // registers update this page's slot in the array
                                            // returned by getIntValues. These values feed the
                                            // 9007, 9008 and 9020 checks above.
                                            if (index == 41006) {
                                                InverterConfig.setTimeoutCount(Integer.parseInt(afterValue));
                                            } else if (index == 41007) {
                                                InverterConfig.setLanguageIndex(Integer.parseInt(afterValue));
                                            } else if (index == 41008
                                                || index == 41010
                                                || index == 41012
                                                || index == 41024
                                                || index == 41036
                                                || index == 41048
                                                || index == 41060
                                                || index == 41072
                                                || index == 41084
                                                || index == 41096) {
                                                int[] array = InverterConfig.getIntValues();
                                                array[getPageIndex()] = Integer.parseInt(afterValue);
                                            }
                                        } catch (NumberFormatException e) {
                                            // A non-integer value, such as a normalized double,
                                            // leaves these values unchanged and is only logged.
                                            // The message is still posted.
                                            LogUtils.logInfo("address input error" + e.getMessage());
                                        }
                                    }
                                    msg.obj = result;
                                    handler.sendMessage(msg);
                                }
                                LogUtils.reportSuccess("Configuration Parameters: " + attrName + "->" + afterValue
                                    + "  Result->" + result.isSuccess());
                            }
                            ProgressUtil.hideProgress();
                        }
                    }.start();
                    // The keyboard is hidden and the dialog closed right away, without waiting for
                    // the write to finish.
                    InputMethodManager imm =
                        (InputMethodManager) InverterConfig.getCurrentActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editCont.getWindowToken(), 0);
                    dismiss();
                }

                @Override
                public void onLeftClick() {
                    // Cancel hides the keyboard before the parent handler closes the dialog.
                    InputMethodManager imm =
                        (InputMethodManager) InverterConfig.getCurrentActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editCont.getWindowToken(), 0);
                    super.onLeftClick();
                }
            };
            // The keyboard is forced open as soon as the dialog appears, so the user can type at
            // once.
            viewDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    InputMethodManager imm =
                        (InputMethodManager) InverterConfig.getCurrentActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editCont, InputMethodManager.SHOW_FORCED);
                }
            });
            viewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    InputMethodManager imm =
                        (InputMethodManager) InverterConfig.getCurrentActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editCont.getWindowToken(), 0);
                }
            });
            viewDialog.setCancelable(false);
            viewDialog.show();
        }

        /**
         * Returns the row's raw val_range text. attrId does not change the result.
         */
        private String getValRange(String attrId) {
            // 读取参数范围
            // The range comes from the row's val_range entry.
            return dataList.get(position).get("val_range");
        }

        private void showTextDialog(String attrId) {
            LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.dialog_text_edit, null);
            final EditText editCont = view.findViewById(R.id.setting_edit);
            // The password field is shown with the text field, and its copy and paste action menu
            // is replaced by ChangePSW.noActionModeCallback.
            final EditText editPswCont = view.findViewById(R.id.setting_edit_pw);
            editPswCont.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);
            final TextView tvRange = view.findViewById(R.id.rang_tv);
            // addr_length limits the text length. It is passed to InputValidationWatcher and, for
            // some ids, doubled into a hard length filter.
            int addressLen = Integer.parseInt(dataList.get(position).get("addr_length"));
            // For attributes 6066 to 6071, input is capped at addr_length times 2 characters, for
            // example 20 for a length of 10, and uses the email-address input type.
            if (attrId.equals("6066") || attrId.equals("6067") || attrId.equals("6068")
                || attrId.equals("6069") || attrId.equals("6070") || attrId.equals("6071")) {
                editCont.setFilters(new InputFilter[] { new InputFilter.LengthFilter(addressLen * 2) });
                editCont.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                editCont.setText(dataList.get(position).get("attr_value"));
            } else {
                editCont.setText(dataList.get(position).get("attr_value"));
                // Attributes 6051, 6052, 6062, 6063 and 14124 pass 0 as the watcher's fourth
                // argument, and every other attribute passes 1.
                if (attrId.equals("6051") || attrId.equals("6052")
                    || attrId.equals("6062") || attrId.equals("6063") || "14124"
                    .equals(attrId)) {
                    editCont.addTextChangedListener(
                        new InputValidationWatcher(context, editCont, addressLen, 0, true));
                } else {
                    editCont.addTextChangedListener(
                        new InputValidationWatcher(context, editCont, addressLen, 1, true));
                }
            }
            // An empty val_range hides the hint. Otherwise the raw range text is shown as is,
            // without the prefix used by the numeric dialog.
            if (TextUtils.isEmpty(dataList.get(position).get("val_range"))) {
                tvRange.setVisibility(View.GONE);
            } else {
                tvRange.setText(dataList.get(position).get("val_range"));
            }
            showTextInputDialog(view, editCont, editPswCont);
        }

        private void showTimePicker() {
            // attr_value holds a count of minutes, split into hours and minutes for the picker.
            // Example: 95 gives hour 1 and minute 35.
            int timeDistance = Integer.parseInt(dataList.get(position).get("attr_value"));
            int hour = timeDistance / 60;
            int minute = timeDistance % 60;
            final String cpaName = dataList.get(position).get("attr_name");
            final int index = Integer.parseInt(dataList.get(position).get("register"));
            final int addrLength = Integer.parseInt(dataList.get(position).get("addr_length"));
            final int modLen = Integer.parseInt(dataList.get(position).get("mod_length"));
            int style = MyApplication.getDialogStyle();
            final DatePickerDialog picker = new DatePickerDialog(
                context, hour, minute, 0, 22, 0, 23, 3, style);

            picker.setConfirmListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The picker's string is read on the click thread and converted on the worker.
                    final String s = picker.getDateString();
                    LogUtils.logInfo("to set time value:" + s);
                    ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg), false);
                    new Thread() {
                        @Override
                        public void run() {
                            // Turns the picker's 'HH:mm' back into minutes. Example: '01:35'
                            // becomes 95, which is both written to the register and shown in the
                            // row.
                            String[] array = s.split(":");
                            int iHour = Integer.parseInt(array[0]);
                            int iMin = Integer.parseInt(array[1]);
                            String sCountDown = "" + (iHour * 60 + iMin);
                            RegisterData result = null;
                            result = attrRangeService.fetchRegisterValue(index, addrLength, sCountDown, modLen);
                            if (result != null) {
                                if (handler != null) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 3;
                                    msg.arg1 = position;
                                    result.setData(sCountDown);
                                    msg.obj = result;
                                    handler.sendMessage(msg);
                                }
                                LogUtils.reportSuccess("Configuration Parameters: " + cpaName + "->" + sCountDown
                                    + "  Result->" + result.isSuccess());
                            }
                            ProgressUtil.hideProgress();
                        }
                    }.start();
                }
            });
            // Back does nothing extra, and the picker handles its own dismissal.
            picker.setBackListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            picker.show();
        }

        private void showTimeRangeDialog(int hour, int minute, int second) {
            int style = MyApplication.getDialogStyle();
            // The dialog is kept in timePickerDialog so that later taps can toggle it instead of
            // building a new one.
            timePickerDialog = new DatePickerDialog(
                context, hour, minute, second, 22, style);

            timePickerDialog.setConfirmListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final String s = timePickerDialog.getDateString();
                    LogUtils.logInfo("to set time value:" + s);
                    // The date part comes from the previous row's value, or '1979-01-01' when that
                    // row shows 'N/A'. The chosen time is appended after a space.
                    applyTimeValue(s, Integer.parseInt(dataList.get(position).get("register")),
                        Integer.parseInt(dataList.get(position).get("addr_length")),
                        Integer.parseInt(dataList.get(position).get("mod_length")),
                        (!"N/A".equals(dataList.get(position - 1).get("attr_value"))
                            ? dataList.get(position - 1).get("attr_value") : "1979-01-01")
                            + " " + s);
                }

                private void applyTimeValue(final String s, final int index, final int addrLength, final int modLen,
                    final String dateStr) {
                    ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg), false);
                    new Thread() {
                        @Override
                        public void run() {
                            // The combined date and time is turned into epoch seconds, and the
                            // city time deviation is subtracted. If the conversion cannot be
                            // parsed, 0 is written.
                            String timeLong = HexConvertUtil.timeRangeToEpochSeconds(dateStr, 0, 0);
                            long distance = NumberFormatUtil.getCityTimeDeviation(activity);
                            long lTime = 0;
                            try {
                                lTime = Long.parseLong(timeLong) - distance;
                            } catch (NumberFormatException error) {
                                LogUtils.logInfo("timeLong to Long exception :" + error.getMessage());
                            }
                            RegisterData result = null;
                            result = attrRangeService.fetchRegisterValue(index, addrLength, lTime + "", modLen);
                            if (result != null) {
                                if (handler != null) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 3;
                                    msg.arg1 = position;
                                    // The row shows the picked time string, not the epoch value
                                    // that was written.
                                    result.setData(s);
                                    msg.obj = result;
                                    handler.sendMessage(msg);
                                }
                                LogUtils.reportSuccess("Configuration Parameters: " + attrName + "->" + timeLong
                                    + "  Result->" + result.isSuccess());
                            }
                            ProgressUtil.hideProgress();
                        }
                    }.start();
                }
            });
            timePickerDialog.setBackListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            timePickerDialog.show();
        }

        private void showTextInputDialog(View view, final EditText editCont, final EditText editPswCont) {
            CustomViewDialog viewDialog = new CustomViewDialog(context, attrName, view,
                context.getResources().getString(R.string.cancel),
                context.getResources().getString(R.string.set_str), true, true) {
                @Override
                public void onRightClick() {
                    super.onRightClick();

                    // The text field's value is used even for the attributes whose keyboard
                    // handling uses the password field.
                    String attrValue = editCont.getText().toString();
                    String attrId = dataList.get(position).get("attr_id");
                    // Text with characters rejected by hasIllegalChars is refused before any
                    // register fields are parsed. Empty text skips this check.
                    if (!TextUtils.isEmpty(attrValue) && AttrRangeService.hasIllegalChars(attrValue)) {
                        ToastUtil.showToast(context.getResources().getString(R.string.input_error_hint));
                        return;
                    }
                    final String attrName = dataList.get(position).get("attr_name");
                    final int index = Integer.parseInt(dataList.get(position).get("register"));
                    final int addrLength = Integer.parseInt(dataList.get(position).get("addr_length"));
                    final int modLen = Integer.parseInt(dataList.get(position).get("mod_length"));
                    ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg), false);

                    // Spaces are trimmed on the click thread before the worker starts.
                    final String afterValue = convertInput(attrValue, index);
                    new Thread() {
                        @Override
                        public void run() {
                            String requestValue = afterValue;
                            String id = dataList.get(position).get("attr_id");
                            RegisterData result =
                                attrRangeService.fetchRegisterValue(index, addrLength, requestValue, modLen);
                            // A blank value for 9019 is written as blank, but the row then shows
                            // this page's default radiation label.
                            if ("9019".equals(id)
                                && InverterConfig.isBlank(requestValue)) {
                                // 值为空时显示默认辐照信号名称
                                requestValue = getRadiationLabel();
                            }
                            if (result != null) {
                                if (handler != null) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 3;
                                    msg.arg1 = position;
                                    result.setData(requestValue);
                                    msg.obj = result;
                                    handler.sendMessage(msg);
                                }
                                LogUtils.reportSuccess("Configuration Parameters: " + attrName + "->" + requestValue
                                    + "  Result->" + result.isSuccess());
                            }
                            ProgressUtil.hideProgress();
                        }
                    }.start();
                    InputMethodManager imm =
                        (InputMethodManager) InverterConfig.getCurrentActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editCont.getWindowToken(), 0);
                    dismiss();
                }

                // Blank input gives an empty string. Register 41403 drops every space, and other
                // registers drop only leading spaces, keeping trailing ones. Example: '  ab '
                // becomes 'ab '.
                private String convertInput(String input, int index) {
                    String output = "";
                    if (!InverterConfig.isBlank(input)) {
                        if (index == 41403 && input.contains(" ")) {
                            // 寄存器41403的输入去掉所有空格
                            output = input.replace(" ", "");
                        } else {
                            // If every character is a space, the loop runs off the end and start
                            // falls on the last space, so input that passes the isBlank check
                            // keeps exactly one space.
                            int firstNonSpace = 0;
                            int lastSpace = 0;
                            for (; firstNonSpace < input.length(); firstNonSpace++) {
                                // 找到头部首个非空字符
                                String subStr = input.subSequence(firstNonSpace, firstNonSpace + 1).toString();
                                if (subStr.equals(" ")) {
                                    lastSpace = firstNonSpace;
                                } else {
                                    break;
                                }
                            }
                            // 全部为空格时从最后一个空格开始截取
                            int start = firstNonSpace < input.length() ? firstNonSpace : lastSpace;
                            int end = input.length();
                            output = input.subSequence(start, end).toString();
                        }
                    }
                    return output;
                }

                @Override
                public void onLeftClick() {
                    InputMethodManager imm =
                        (InputMethodManager) InverterConfig.getCurrentActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // For attributes 6053 and 6064, the keyboard is hidden from the password field
                    // instead of the text field.
                    if ("6053".equals(dataList.get(position).get("attr_id"))
                        || "6064".equals(dataList.get(position).get("attr_id"))) {
                        imm.hideSoftInputFromWindow(editPswCont.getWindowToken(), 0);
                    } else {
                        imm.hideSoftInputFromWindow(editCont.getWindowToken(), 0);
                    }
                    super.onLeftClick();
                }
            };
            viewDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    InputMethodManager imm =
                        (InputMethodManager) InverterConfig.getCurrentActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The whole current value is selected on show, so typing replaces it.
                    editCont.setSelectAllOnFocus(true);
                    editCont.selectAll();
                    imm.showSoftInput(editCont, InputMethodManager.SHOW_FORCED);
                }
            });
            viewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    InputMethodManager imm =
                        (InputMethodManager) InverterConfig.getCurrentActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Dismissal uses the same choice of field as cancel for hiding the keyboard.
                    if ("6053".equals(dataList.get(position).get("attr_id"))
                        || "6064".equals(dataList.get(position).get("attr_id"))) {
                        imm.hideSoftInputFromWindow(editPswCont.getWindowToken(), 0);
                    } else {
                        imm.hideSoftInputFromWindow(editCont.getWindowToken(), 0);
                    }
                }
            });
            // The dialog can close only through its buttons or through the confirm path.
            viewDialog.setCancelable(false);
            viewDialog.show();
        }
    }
}
