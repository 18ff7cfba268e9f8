/*
 * Renders a list of device configuration rows and turns taps on them into register writes. Each
 * row is a string map with keys such as attr_id, attr_value, register, addr_length and mod_length,
 * and getView picks a layout from attr_datatype plus many per-id rules. Taps open edit dialogs,
 * flip switches, run command buttons or toggle checkboxes, and each write runs on a worker thread
 * through AttrRangeService.fetchRegisterValue. Results reach the caller's Handler as message codes
 * 3, 5, 6, 7 or 9. getView also copies displayed labels into InverterConfig caches, which enum
 * rows read later to place their tick, so rendering order affects later rows.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.ItemTypes.ItemType;
import com.huawei.pv.inverterapp.bean.PagedResult;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.ChangePSW;
import com.huawei.pv.inverterapp.ui.MoreIpEditor;
import com.huawei.pv.inverterapp.ui.dialog.BaseDialog;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.dialog.DatePickerDialog;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.ui.dialog.LocationSettingDialog;
import com.huawei.pv.inverterapp.ui.dialog.ProgressLoadingDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.SLConfigureSettingActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.input.DecimalPlaceWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.InputValidationWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumberRangeWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumericKeyListener;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LocationHelper;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.PasswordDialogUtil;
import com.huawei.pv.inverterapp.util.PasswordRules;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ProtectionCode;
import com.huawei.pv.inverterapp.util.RegisterIdMap;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Setting List Adapter
 *
 */
public class SettingAdapter extends BaseAdapter {
    /**
     * Compared, ignoring case, with modelValue (the value of the attr 20000 row). A match grays
     * the 12523 row in getView, and ItemClickListener then shows a toast instead of opening the
     * edit dialog.
     */
    private static final String MODEL_102 = "102";
    /**
     * Used two ways: getView scans for this attr id to fill modelValue, and isSpecialAttr treats
     * the row with this id as a read-only enum label row.
     */
    private static final String MODELVALUE20000 = "20000";
    /**
     * Lower bound that sendDateValue applies to the epoch-second result of the combined date and
     * time, before the time-zone deviation is subtracted. A smaller value shows setting_date_error
     * and nothing is written.
     */
    private static final long TIME_VALID_LOWER_BOUND = 1325376000L;
    /**
     * Upper bound for the same check in sendDateValue. A value above it is rejected in the same
     * way, with a toast and no write.
     */
    private static final long TIME_VALID_UPPER_BOUND = 3124224000L;
    /**
     * Log prefix used when the date range check in sendDateValue throws while parsing timeLong.
     * That path only logs; the later parse decides whether the write happens.
     */
    private static final String TIME_FORMAT_EXCEPTION = "Date set fail: timeLong= ";

    /**
     * Last enum text shown for attribute 6144
     */
    public static String displayValue;

    /**
     * 设置空白点击事件
     */
    private static class EmptyClickListener implements View.OnClickListener {
        /**
         * showNaState installs this on an NA spinner row. A tap is then handled by a listener that
         * does nothing instead of reaching any earlier row listener.
         */
        @Override
        public void onClick(View v) {
            // empty click
        }
    }

    /**
     * InverterReminding ListAdapter ViewType Count
     */
    private final int viewTypeCount = 2;

    /**
     * activity
     */
    Activity activity;

    /**
     * Context
     */
    Context context;

    /**
     * LayoutInflater
     */
    private LayoutInflater inflater;

    /**
     * ParamSetDialog
     */
    CustomViewDialog editDialog;

    TipDialog warnDialog;

    /**
     * ArralistData
     */
    List<HashMap<String, String>> itemList;

    /**
     * AttrRangeService
     */
    AttrRangeService dataService;

    /**
     * handler
     */
    Handler handler;

    /**
     * 命令确认对话框
     */
    private TipDialog confirmDialog = null;

    /**
     * the access mode
     */
    private int accessMode;
    /**
     * Empty until an editType row is rendered. Every editType getView rescans itemList and keeps
     * the attr_value of the last row whose id is 20000; if no such row exists, the previous value
     * stays.
     */
    private String modelValue = "";

    /**
     * Written while rendering the 6085 spinner row, from the third "~" field of the enum entries
     * it examines. It is read when the 6086 switch row is drawn and again by
     * SlipSwitchClickListener, so the 6086 row only reflects the most recently rendered 6085 row.
     */
    private boolean switchEnabled;


    /**
     * One PagedResult instance reused for every time-zone click. applyTimeZoneValue overwrites its
     * rows, index, size and total count before handing it to MoreIpEditor, so no earlier click's
     * values survive.
     */
    private PagedResult paramBean = null;

    /**
     * Extra server address
     */
    private String extraServer = null;

    /**
     * User pin remain try times
     */
    private String pinRemainTimes = "";

    /**
     * Passed unchanged to PasswordDialogUtil for the command buttons whose registers require a
     * password; no other code in this adapter reads it.
     */
    private byte cmdType;

    /**
     * item点击事件
     */
    private OnNextPageListener itemListener;

    /**
     * 枚举值对应的显示文字
     */
    Map<Integer, Map<Integer, Integer>> mEnumMap;

    /**
     * item点击事件接口
     */
    public interface OnNextPageListener {
        /**
         * item点击事件
         *
         * @param attrId
         *            item的Id
         */
        void onNextPageClick(String attrId);
    }

    /**
     * Set pin remain times
     *
     * @param value
     *            value
     */
    public void setPinRemainTimes(String value) {
        pinRemainTimes = value;
    }

    /**
     * Set listener
     *
     * @param itemListener
     *            item点击事件
     */
    public void setItemListener(OnNextPageListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * Set extra server address
     *
     * @param value
     *            add ip then show it in list
     */
    public void setExtraServer(String value) {
        extraServer = value;
    }

    /**
     * Must be set before a protected command button is tapped, since ButtonClickListener reads the
     * field at click time and not when the row is built.
     */
    public void setCmdType(byte cmdType) {
        this.cmdType = cmdType;
    }

    /**
     * 点击事件是否响应
     */
    private boolean clickEnabled;

    /**
     * the getAccessMode
     *
     * @return int accessMode
     */
    public int getAccessMode() {
        return accessMode;
    }

    /**
     * the setAccessMode
     *
     * @param accessModeIn
     *            accessModeIn
     */
    public void setAccessMode(int accessModeIn) {
        // The listeners allow edits only when the mode is exactly 1; any other value shows
        // disconnect_set_fail. getView grays names only for the value 0, and checkbox listeners
        // are attached only for 1.
        this.accessMode = accessModeIn;
    }

    /**
     * Constructor function
     *
     * @param activity
     *            activity
     * @param context
     *            Context
     * @param datalist
     *            List<HashMap<String, String>> item data list
     * @param msgHandler
     *            Handler
     */
    public SettingAdapter(Activity activity, Context context,
                          List<HashMap<String, String>> datalist, Handler msgHandler) {
        // Editing starts enabled and the shared click gate starts open; every listener checks
        // clickEnabled, so a gate left false would silence all rows.
        accessMode = 1;
        switchEnabled = false;
        imageButton = null;
        rotateAnimation = null;
        clickEnabled = true;
        // Maps attr id to a map from raw integer value to string resource. Only attr 60140 is
        // present, with values 0 and 1. getView swaps the raw value for the resource text when
        // both the id and the value parse as integers and have entries.
        mEnumMap = new HashMap<Integer, Map<Integer, Integer>>() {
            {
                put(60140, new HashMap<Integer, Integer>() {
                    {
                        put(0, R.string.avm_conn1);
                        put(1, R.string.prevent_anarrhea_status_anarrhea);
                    }
                });
            }
        };
        this.context = context;
        this.activity = activity;

        // A null list becomes an empty list so getCount and getView never dereference null. A
        // non-null list is kept by reference, so the isSelect toggles made by
        // CheckBoxClickListener are visible to the caller that owns it.
        if (datalist == null) {
            itemList = new ArrayList<HashMap<String, String>>();
        } else {
            itemList = datalist;
        }
        handler = msgHandler;
        inflater = LayoutInflater.from(context);
        // The single service through which every write in this adapter passes
        // (fetchRegisterValue), except the login check, which builds its own AttrRangeService.
        dataService = new AttrRangeService(this.activity, this.context);
        paramBean = new PagedResult();
    }

    @Override
    public int getCount() {
        // Reads the live list size, so rows the caller adds or removes show up at the next redraw
        // of the list.
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when rows are inserted or removed.
        return position;
    }

    /**
     * Rows with these ids, when rendered as editType, show their enum label through bindEnumText
     * and get no click action. The check runs only after the 6144 branch, so 6144 is never handled
     * here.
     */
    private boolean isSpecialAttr(String attrId) {
        return "15610".equals(attrId)
                || MODELVALUE20000.equals(attrId)
                || "20001".equals(attrId)
                || "20018".equals(attrId)
                || "20015".equals(attrId);
    }

    /**
     * Rows with these ids show their value, or NA when the value is one of the two NA error texts,
     * and their click listener is cleared.
     */
    private boolean isReadOnlyAttr(String attrId) {
        return "20002".equals(attrId)
                || "20003".equals(attrId)
                || "20017".equals(attrId)
                || "20012".equals(attrId)
                || "20013".equals(attrId)
                || "20016".equals(attrId);
    }

    /**
     * Inflates a new view for every handled type rather than reusing convertView. Each branch
     * reads the row's string fields and attaches listeners that capture position. The final
     * applyLayoutStyle call adjusts the parent list view, not the row.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String attrId;
        String registerValue;
        String registerEnumName;
        String attrName;
        String attrUnit;
        String groupId;
        String dataType;
        String getValueFlag;
        String isSelect;
        int attrIdInt;
        int register;
        int addrLength;
        int modLength;
        // A null map gives empty defaults: attr id "", register 0, null type. idItem then comes
        // from the id-group check on 0 or stays null.
        HashMap<String, String> map = itemList.get(position);
        if (map != null) {
            dataType = map.get("attr_datatype");
            attrName = map.get("attr_name");
            attrId = map.get("attr_id");
            registerValue = map.get("attr_value");
            attrUnit = map.get("attr_unit");
            attrIdInt = 0;
            // attrIdInt is parsed first. If attr_id fails, both it and register end up 0. If only
            // the register field fails, attrIdInt keeps its parsed value and register becomes 0.
            // Row 14200 never reads a register field.
            try {
                attrIdInt = Integer.parseInt(attrId);
                if (!"14200".equals(attrId)) {
                    register = Integer.parseInt(map.get("register"));
                } else {
                    register = 0;
                }
            } catch (NumberFormatException numException) {
                LogUtils.logInfo("get register error " + numException.getMessage());
                register = 0;
            }

            getValueFlag = map.get("get_value_flag");
            // For attr 12072 on equipment version "v3" the enum list comes from
            // attr_enum_name_temp instead of attr_enum_name; every other case uses attr_enum_name.
            if ("12072".equals(attrId)
                    && "v3".equals(MyApplication.getEquipVersion())) {
                registerEnumName = map.get("attr_enum_name_temp");
            } else {
                registerEnumName = map.get("attr_enum_name");
            }
            // addrLength is parsed first. If addr_length fails, both lengths stay 0. If only
            // mod_length fails, addrLength keeps its parsed value while modLength becomes 0.
            addrLength = 0;
            try {
                addrLength = Integer.parseInt(map.get("addr_length"));
                modLength = Integer.parseInt(map.get("mod_length"));
            } catch (NumberFormatException numException) {
                LogUtils.logInfo("get register length or modLength error " + numException.getMessage());
                modLength = 0;
            }
            groupId = map.get("group_id");
            isSelect = map.get("isSelect");
        } else {
            attrName = "";
            register = 0;
            isSelect = null;
            attrUnit = null;
            attrIdInt = 0;
            modLength = 0;
            getValueFlag = null;
            registerEnumName = null;
            addrLength = 0;
            dataType = null;
            attrId = "";
            groupId = "";
            registerValue = "";
        }


        // Any attr id listed in the RegisterIdMap "attr_id" group is rendered as a button whatever
        // its attr_datatype says. Those same ids later get their animation state from the
        // activity's getLastStatus.
        String idItem = RegisterIdMap.registerGroups.get("attr_id").contains(Integer.valueOf(attrIdInt)) ? ItemType.buttonType
                .toString() : dataType;

        View view = convertView;
        if (idItem != null && idItem.equals(ItemType.group.toString())) {
            // Group rows are headers only: the name goes into group_item_tx and no listener is
            // attached.
            view = inflater.inflate(R.layout.item_group, null);
            TextView groupTx = (TextView) view
                    .findViewById(R.id.group_item_tx);
            groupTx.setText(attrName);
        } else if (idItem != null && idItem.equals(ItemType.nextPage.toString())) {
            // A tap forwards the row's attr id to itemListener. Nothing happens while no listener
            // has been set.
            view = inflateNextPage(attrName, groupId);
            final String strAttrId = attrId;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onNextPageClick(strAttrId);
                    }
                }
            });
        } else if (idItem != null && idItem.equals(ItemType.editType.toString())) {
            TextView groupTx;
            // isSelect empty selects the plain layout. For 6076, 6200 and 6114 a header layout
            // titled recent_state is used, and groupTx stays null because that layout's section
            // label is not used.
            if (TextUtils.isEmpty(isSelect)) {
                if ("6076".equals(attrId) || "6200".equals(attrId)
                        || "6114".equals(attrId)) {
                    groupTx = null;
                    view = inflater.inflate(R.layout.item_textview_head, null);
                    TextView groupName = (TextView) view
                            .findViewById(R.id.group_name);
                    groupName.setText(context.getString(R.string.recent_state));
                } else {
                    view = inflater.inflate(R.layout.item_textview, null);
                    groupTx = (TextView) view.findViewById(R.id.group_item_tx);
                }
            } else {
                // The checkbox layout is used when isSelect has any value: "0" shows unchecked and
                // every other value shows checked. The toggle listener is attached only in access
                // mode 1.
                view = inflater
                        .inflate(R.layout.item_textview_checkbox, null);
                ImageView checkBox = (ImageView) view
                        .findViewById(R.id.checkbox);
                if ("0".equals(isSelect)) {
                    checkBox.setBackgroundResource(R.drawable.check_box_normal);
                } else {
                    checkBox.setBackgroundResource(R.drawable.check_box_select);
                }

                if (accessMode == 1) {
                    checkBox.setOnClickListener(new CheckBoxClickListener(
                            position));
                }
                groupTx = null;
            }
            // Only row 60133 shows its section label, extended_parameter, above the row. In every
            // other plain row the label view is hidden.
            if (groupTx != null) {
                if (String.valueOf(60133).equals(attrId)) {
                    groupTx.setVisibility(View.VISIBLE);
                    groupTx.setText(context
                            .getString(R.string.extended_parameter));
                    groupTx.setOnClickListener(null);
                } else {
                    groupTx.setVisibility(View.GONE);
                }
            }

            RelativeLayout itemRelative = (RelativeLayout) view
                    .findViewById(R.id.item_layout);
            TextView nameTx = (TextView) view
                    .findViewById(R.id.setting_name_view);
            // Name and unit are combined here, with the unit styled smaller and gray; see
            // setNameWithUnit.
            setNameWithUnit(position, nameTx, attrName, attrUnit);

            TextView descriptionTx = (TextView) view
                    .findViewById(R.id.setting_description_view);
            ImageView refreshImg = (ImageView) view
                    .findViewById(R.id.refresh_img);
            // The refresh icon re-reads only this row's register. It is made visible below only
            // when get_value_flag is "false" and the value is not an NA text.
            refreshImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    readRegisterAsync(position);
                }
            });

            // The range check must see the raw numeric value. It runs before the mEnumMap swap and
            // the per-id formatting below, which can turn the value into text that would no longer
            // parse.
            applyRangeWarning(position, registerValue, view);

            // A non-numeric attr id or value, such as an NA message, throws NumberFormatException.
            // The exception is logged and the raw value is shown unchanged.
            try {
                if (mEnumMap.get(Integer.parseInt(attrId)) != null
                        && mEnumMap.get(Integer.parseInt(attrId)).get(
                        Integer.parseInt(registerValue)) != null) {
                    registerValue = context
                            .getResources()
                            .getString(
                                    mEnumMap
                                            .get(Integer.valueOf(attrId)).get(
                                            Integer.valueOf(registerValue)));
                }
            } catch (NumberFormatException enumException) {
                LogUtils.logInfo("mEnumMap NumberFormatException e:"
                        + enumException.getMessage());
            }
            descriptionTx.setText(registerValue);

            // These ids hold minutes since midnight, shown as HH:mm. Example: 545 gives hour 9 and
            // minute 5, so "09:05"; 1439 gives "23:59". A value that does not parse keeps the text
            // set above.
            if ("6113".equals(attrId)
                    || "6073".equals(attrId)
                    || "6089".equals(attrId)
                    || "6090".equals(attrId)) {
                try {
                    int time = Integer.parseInt(registerValue);
                    int hour = time / 60;
                    int minute = time % 60;

                    String sethour;

                    if (hour < 10) {
                        sethour = "0" + hour;
                    } else {
                        sethour = "" + hour;
                    }

                    descriptionTx.setText(minute < 10 ? sethour + ":0" + minute : sethour + ":" + minute);
                } catch (NumberFormatException timeException) {
                    LogUtils.logInfo("method name --> getView :"
                            + timeException.getMessage());
                }
            } else if ("6201".equals(attrId)) {
                // An empty value for 6201 shows the error_code_des placeholder instead of a blank
                // cell.
                if ("".equals(registerValue)) {
                    descriptionTx.setText(context
                            .getString(R.string.error_code_des));
                } else {
                    descriptionTx.setText(registerValue);
                }
            } else if ("6200".equals(attrId)) {
                // The illegal_value text is mapped to -1 and shown as fail. A 0 shows status0. Any
                // other code shows fail with its hex form, so 26 becomes fail(0x1a).
                try {
                    int value = registerValue
                            .equals(context
                                    .getString(R.string.illegal_value_msg)) ? -1
                            : Integer.parseInt(registerValue);
                    switch (value) {
                        case -1:
                            descriptionTx.setText(context
                                    .getString(R.string.fail));
                            break;
                        case 0:
                            descriptionTx.setText(context
                                    .getString(R.string.sl_configure_report_status0));
                            break;
                        default:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.fail)
                                            + "(0x"
                                            + Integer.toHexString(value) + ")");
                            break;

                    }
                } catch (NumberFormatException ex) {
                    LogUtils.logInfo("method name --> getView() :"
                            + ex.getMessage());
                }
            } else if ("6114".equals(attrId)
                    || "6076".equals(attrId)) {
                try {
                    int value = Integer
                            .parseInt(registerValue);
                    switch (value) {
                        case 0:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.sl_configure_report_status0));
                            break;
                        case 1:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.sl_configure_report_status1));
                            break;
                        case 101:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.sl_configure_report_status101));
                            break;
                        case 102:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.sl_configure_report_status102));
                            break;
                        case 103:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.sl_configure_report_status103));
                            break;
                        case 104:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.sl_configure_report_status104));
                            break;
                        case 105:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.sl_configure_report_status105));
                            break;
                        case 106:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.sl_configure_report_status106));
                            break;
                        case 107:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.sl_configure_report_status107));
                            break;
                        case 108:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.sl_configure_report_status108));
                            break;
                        case 109:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.sl_configure_report_status109));
                            break;
                        default:
                            break;
                    }
                } catch (NumberFormatException ex) {
                    LogUtils.logInfo("method name --> getView() :"
                            + ex.getMessage());
                }
            } else if ("14172".equals(attrId)
                    || "14182".equals(attrId)) {
                try {
                    int value = Integer.parseInt(registerValue);
                    switch (value) {
                        case 0:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.sl_configure_report_status0));
                            break;
                        case 1:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.sl_configure_report_status1));
                            break;
                        case 101:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.npt_time_status_error101));
                            break;
                        case 102:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.sl_configure_report_status102));
                            break;
                        case 103:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.sl_configure_report_status101));
                            break;
                        case 104:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.sl_configure_report_status106));
                            break;
                        case 105:
                            descriptionTx
                                    .setText(context
                                            .getString(R.string.sl_configure_report_status107));
                            break;
                        default:
                            break;
                    }
                } catch (NumberFormatException ex) {
                    LogUtils.logInfo("method name --> getView() :"
                            + ex.getMessage());
                }
            } else if ("6115".equals(attrId)
                    || String.valueOf(6077).equals(attrId)
                    || String.valueOf(14173).equals(attrId)
                    || String.valueOf(14183).equals(attrId)) {
                try {
                    long timeLong = Long.parseLong(registerValue);
                    descriptionTx
                            .setText(AttrRangeService
                                    .formatTime(timeLong));
                } catch (NumberFormatException ex) {
                    LogUtils.logInfo("method name --> getView()() :"
                            + ex.getMessage());
                }
            } else if ("6053".equals(attrId)
                    || "6064".equals(attrId)
                    || "20011".equals(attrId)
                    || "13009".equals(attrId)) {
                descriptionTx.setInputType(0x81);
                descriptionTx.setText("******");
            }

            // In access mode 0 only the name is grayed here. Listeners are still attached, and the
            // listeners themselves refuse to edit when the mode is not 1.
            if (accessMode == 0) {
                nameTx.setTextColor(context.getResources().getColor(
                        R.color.color_gray));
            }
            // get_value_flag "false" marks a failed read. NA texts are grayed, and any other value
            // is shown red with the refresh icon. A click listener is attached in both cases, but
            // later branches may replace it.
            if (getValueFlag != null && "false".equals(getValueFlag)) {
                if (isNaValue(registerValue)) {
                    descriptionTx.setText("NA");
                    nameTx.setTextColor(context.getResources().getColor(
                            R.color.color_gray));
                    itemRelative.setOnClickListener(new ItemClickListener(
                            position, attrName, getValueFlag));
                } else {
                    descriptionTx.setTextColor(Color.RED);
                    refreshImg.setVisibility(View.VISIBLE);
                    itemRelative.setOnClickListener(new ItemClickListener(
                            position, attrName, getValueFlag));
                }
            }

            // These ids are display-only. Their name is grayed and a tap only shows unsetting,
            // replacing whatever listener was set just above.
            if ("6114".equals(attrId)
                    || "6115".equals(attrId)
                    || "6076".equals(attrId)
                    || String.valueOf(6077).equals(attrId)
                    || "14172".equals(attrId)
                    || String.valueOf(14173).equals(attrId)
                    || "14182".equals(attrId)
                    || String.valueOf(14183).equals(attrId)
                    || "14184".equals(attrId)
                    || "14187".equals(attrId)
                    || "6200".equals(attrId)
                    || "6201".equals(attrId)
                    || String.valueOf(60140).equals(attrId)) {
                nameTx.setTextColor(context.getResources().getColor(
                        R.color.color_gray));
                itemRelative.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ToastUtil.showToast(context
                                .getString(R.string.unsetting));
                    }
                });
            } else if ("6144".equals(attrId)) {
                if (isNaValue(registerValue)) {
                    descriptionTx.setText("NA");
                } else {
                    displayValue = parseEnumValue(registerEnumName,
                            registerValue);
                    String defDisplayValue = SLConfigureSettingActivity.getNetworkPortText();
                    descriptionTx.setText(displayValue + defDisplayValue);
                }
                itemRelative.setOnClickListener(null);
            } else if (isSpecialAttr(attrId)) {
                bindEnumText(registerEnumName, registerValue, descriptionTx,
                        itemRelative);
            } else if (isReadOnlyAttr(attrId)) {
                if (isNaValue(registerValue)) {
                    descriptionTx.setText("NA");
                }
                itemRelative.setOnClickListener(null);
            } else if (getValueFlag != null && "false".equals(getValueFlag)) {
                if (isNaValue(registerValue)) {
                    descriptionTx.setText("NA");
                    nameTx.setTextColor(context.getResources().getColor(
                            R.color.color_gray));
                    itemRelative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtil.showToast(context
                                    .getString(R.string.unsetting));
                        }
                    });
                } else {
                    descriptionTx.setTextColor(Color.RED);
                    refreshImg.setVisibility(View.VISIBLE);
                    itemRelative.setOnClickListener(new ItemClickListener(
                            position, attrName, getValueFlag));
                }
            } else {
                // Rows with a successful read and no special id open the normal click handling in
                // ItemClickListener.
                itemRelative.setOnClickListener(new ItemClickListener(position,
                        attrName, getValueFlag));
            }
            // The full scan runs for every editType row drawn, and because it never breaks, the
            // last row with id 20000 in the list wins.
            for (int i = 0; i < itemList.size(); i++) {
                if (String.valueOf(MODELVALUE20000).equals(
                        itemList.get(i).get("attr_id"))) {
                    modelValue = itemList.get(i).get("attr_value");
                }
            }
            LogUtils.logInfo("modelValue == " + modelValue);
            // Row 12523 always shows a fixed mask of eight dots instead of its value. Both the
            // name and the mask are grayed when the model value is 102.
            if (String.valueOf(12523).equals(attrId)) {
                LogUtils.logInfo(attrId + itemList.get(position).get(
                        "attr_value")
                        + "#######");
                descriptionTx.setText("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
                if (modelValue.equalsIgnoreCase(MODEL_102)) {
                    nameTx.setTextColor(context.getResources().getColor(
                            R.color.color_gray));
                    descriptionTx.setTextColor(context.getResources().getColor(
                            R.color.color_gray));
                }

            }
            // Only ids accepted by DeviceCapabilityService.isInRangeA are cached in the regValue
            // fields through updateLevelValue.
            if (DeviceCapabilityService.isInRangeA(attrIdInt)) {
                updateLevelValue(attrId, registerValue);
            }
        } else if (idItem != null
                && idItem.equals(ItemType.spinnerType.toString())) {
            TextView spinnerTx;
            if (TextUtils.isEmpty(isSelect)) {
                view = inflater.inflate(R.layout.item_spinner, null);
                spinnerTx = (TextView) view.findViewById(R.id.group_item_tx);
            } else {
                view = inflater.inflate(R.layout.item_spinner_checkbox, null);
                ImageView checkBox = (ImageView) view
                        .findViewById(R.id.checkbox);
                if (isSelect.equals("0")) {
                    checkBox.setBackgroundResource(R.drawable.check_box_normal);
                } else {
                    checkBox.setBackgroundResource(R.drawable.check_box_select);
                }

                if (accessMode == 1) {
                    checkBox.setOnClickListener(new CheckBoxClickListener(
                            position));
                }
                spinnerTx = null;
            }
            if (spinnerTx != null) {
                // Only row 60126 shows the general_parameter section label above a plain spinner
                // row; in other plain spinner rows the label is hidden.
                if (String.valueOf(60126).equals(
                        attrId)) {
                    spinnerTx.setVisibility(View.VISIBLE);
                    spinnerTx.setText(context
                            .getString(R.string.general_parameter));
                    spinnerTx.setOnClickListener(null);
                } else {
                    spinnerTx.setVisibility(View.GONE);
                }
            }

            TextView nameTx = (TextView) view
                    .findViewById(R.id.setting_name_view);
            ImageView refreshImg = (ImageView) view
                    .findViewById(R.id.refresh_img);
            ImageView openImg = (ImageView) view
                    .findViewById(R.id.spinn_img);
            refreshImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    readRegisterAsync(position);
                }
            });

            setNameWithUnit(position, nameTx, attrName, attrUnit);
            final TextView description = (TextView) view
                    .findViewById(R.id.setting_description_view);
            // Clearing first means a row whose get_value_flag is neither "true" nor "false" shows
            // an empty value.
            description.setText("");
            if (getValueFlag != null && "true".equals(getValueFlag)) {
                // Without an enum list the row is returned at once. This skips the access-mode and
                // read-only listeners below and the final applyLayoutStyle call.
                if (registerEnumName == null) {
                    return view;
                }
                // Both arrays come from the same "key:label|key:label" split. The loop overwrites
                // enumItems with labels and enumKeys with trimmed keys, keeping them parallel by
                // index.
                String[] enumItems = registerEnumName.split("\\|");
                String[] enumKeys = registerEnumName.split("\\|");
                boolean found = false;
                for (int j = 0; j < enumItems.length; j++) {
                    String[] enumItem;
                    // Entries for 6085 are separated by "~" with an optional third field. A third
                    // field containing "1" sets switchEnabled, and an entry without one clears it.
                    if ("6085".equals(attrId)) {
                        enumItem = enumItems[j].split("~");
                        String switchStatus = "0";
                        if (enumItem.length == 3) {
                            switchStatus = enumItem[2];
                        }
                        if (switchStatus.contains("1")) {
                            switchEnabled = true;
                        } else {
                            switchEnabled = false;
                        }
                    } else {
                        enumItem = enumItems[j].split(":");
                    }

                    // With a single entry the label is not extracted, so enumItems[0] stays the
                    // whole entry and the match relies on the key. Example: list "0:Off|1:On" and
                    // value "1". At j=0 the label is "Off" and the key is "0", so there is no
                    // match. At j=1 the label is "On" and the key is "1", so "On" is shown.
                    if (enumItems.length > 1) {
                        enumItems[j] = enumItem[1];
                    }
                    enumKeys[j] = enumItem[0].trim();

                    // A value matches if it equals either the label or the key after trimming, so
                    // a stored label and a raw number both resolve.
                    if (registerValue.trim().equals(enumItems[j].trim())
                            || registerValue.trim().equals(enumKeys[j].trim())) {
                        // Only for the attribute whose id equals InverterConfig.getErrorCode9005(), every "#" in
                        // the label is shown as two spaces.
                        if (InverterConfig.getErrorCode9005() == Integer
                                .parseInt(attrId)) {
                            description.setText(enumItems[j].replace("#", "  "));
                        } else {
                            description.setText(enumItems[j]);
                        }
                        found = true;
                        break;
                    }
                }
                // If no entry matched: "65535" on any id except 6107 switches the row to the gray
                // NA state with a no-op click, 6107 shows NA, and anything else shows blank.
                if (!found) {
                    if ("65535".equals(registerValue.trim())
                            && !"6107".equals(attrId)) {
                        showNaState(description, nameTx, view, openImg);
                    } else if ("6107".equals(attrId)) {
                        description.setText("NA");
                    } else {
                        description.setText("");
                    }
                } else if ("6107".equals(attrId)
                        && !registerValue.trim().equals("1")
                        && !registerValue.trim().equals("2")
                        && !registerValue.trim().equals("4")
                        && !registerValue.trim().equals("9600")
                        && !registerValue.trim().equals("19200")
                        && !registerValue.trim().equals("115200")) {
                    description.setText("NA");
                }
                // The text now on screen is copied into an InverterConfig cache keyed by attr id.
                // Plain rows use saveEnumTextByAttr and checkbox rows use the smaller
                // saveTextByAttr. Enum rows later compare against these caches to place their
                // tick.
                if (TextUtils.isEmpty(isSelect)) {
                    saveEnumTextByAttr(attrIdInt, attrId, description);
                } else {
                    saveTextByAttr(attrIdInt, description);
                }

                // Row 13007 hides its open arrow and gets a listener that does nothing, so tapping
                // it never opens a chooser.
                if (attrId.equals("13007")) {
                    openImg.setVisibility(View.GONE);
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    };

                    view.setOnClickListener(listener);
                }
            } else if (getValueFlag != null && getValueFlag.equals("false")) {
                // A failed read hides the open arrow. NA is grayed, while any other raw value is
                // shown in red with the refresh icon.
                openImg.setVisibility(View.GONE);
                if (isNaValue(registerValue)) {
                    description.setText("NA");
                    nameTx.setTextColor(context.getResources().getColor(
                            R.color.color_gray));
                    description.setTextColor(context.getResources().getColor(
                            R.color.color_gray));
                } else {
                    description.setText(registerValue);
                    description.setTextColor(Color.RED);
                    refreshImg.setVisibility(View.VISIBLE);
                }
            }

            // In access mode 0 the whole spinner row shows disconnect_set_fail when tapped.
            if (accessMode == 0) {
                nameTx.setTextColor(context.getResources().getColor(
                        R.color.color_gray));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtil.showToast(context
                                .getString(R.string.disconnect_set_fail));
                    }
                });
            }

            // 对于上述东西改为只读
            if (attrId.equals("6049")
                    || attrId.equals("6084")
                    || attrId.equals("6048")) {
                // This runs after the access-mode block, so for these ids the unsetting toast
                // replaces the disconnect toast.
                nameTx.setTextColor(context.getResources().getColor(
                        R.color.color_gray));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtil
                                .showToast(context
                                        .getString(R.string.unsetting));
                    }
                });
            }
        } else if (idItem != null
                && idItem.equals(ItemType.buttonType.toString())) {
            if (TextUtils.isEmpty(isSelect)) {
                // isSelect empty gives the plain button layout; any value gives the checkbox
                // variant, and the checked state follows the same "0" rule as the other row types.
                view = inflater.inflate(R.layout.item_button, null);
            } else {
                view = inflater.inflate(R.layout.item_button_checkbox, null);
                ImageView checkBox = (ImageView) view
                        .findViewById(R.id.checkbox);
                if (isSelect.equals("0")) {
                    checkBox.setBackgroundResource(R.drawable.check_box_normal);
                } else {
                    checkBox.setBackgroundResource(R.drawable.check_box_select);
                }
                if (accessMode == 1) {
                    checkBox.setOnClickListener(new CheckBoxClickListener(
                            position));
                }
            }

            TextView nameTx = (TextView) view
                    .findViewById(R.id.setting_name_view);
            nameTx.setText(attrName);
            ImageButton imageButton = (ImageButton) view
                    .findViewById(R.id.setting_button_view);
            // Buttons in the RegisterIdMap id group take their state from the activity, which is
            // cast to SLConfigureSettingActivity, so the adapter must be created with that
            // activity for these rows.
            if (RegisterIdMap.registerGroups.get("attr_id").contains(
                    attrIdInt)) {
                updateButtonState(imageButton,
                        ((SLConfigureSettingActivity) activity).getLastStatus());
            }

            // The register, lengths and name are the values parsed at the top of getView, so a
            // failed parse sends 0.
            imageButton.setOnClickListener(new ButtonClickListener(position,
                    register, addrLength, modLength, attrName));

            if (accessMode == 0) {
                nameTx.setTextColor(context.getResources().getColor(
                        R.color.color_gray));
            }
        } else if (idItem != null
                && idItem.equals(ItemType.slipSwitchType.toString())) {
            if (TextUtils.isEmpty(isSelect)) {
                // 6072 and 6074 use a header layout titled per_titles or fault respectively. All
                // other plain switch rows use the standard layout.
                if (attrId.equals("6072")
                        || attrId.equals("6074")) {
                    view = inflater.inflate(R.layout.item_slip_switch_head,
                            null);
                    TextView name = (TextView) view
                            .findViewById(R.id.group_name);
                    if (attrId.equals("6072")) {
                        name.setText(context.getString(R.string.per_titles));
                    } else {
                        name.setText(context.getString(R.string.fault));
                    }
                } else {
                    view = inflater.inflate(R.layout.item_slip_switch, null);
                }
            } else {
                view = inflater
                        .inflate(R.layout.item_slip_switch_checkbox, null);
                ImageView checkBox = (ImageView) view
                        .findViewById(R.id.checkbox);
                if (isSelect.equals("0")) {
                    checkBox.setBackgroundResource(R.drawable.check_box_normal);
                } else {
                    checkBox.setBackgroundResource(R.drawable.check_box_select);
                }

                // The checkbox toggle is attached only in access mode 1, matching the other
                // checkbox rows.
                if (getAccessMode() == 1) {
                    checkBox.setOnClickListener(new CheckBoxClickListener(
                            position));
                }
            }
            TextView nameTx = (TextView) view
                    .findViewById(R.id.setting_name_view);
            TextView valTx = (TextView) view
                    .findViewById(R.id.setting_val_view);
            ImageView refreshImg = (ImageView) view
                    .findViewById(R.id.refresh_img);
            refreshImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    readRegisterAsync(position);
                }
            });
            valTx.setText("");
            Button slipSwitchButton = (Button) view
                    .findViewById(R.id.setting_slip_switch_view);
            nameTx.setText(attrName);

            // Only "1" shows on. "0" and any other value show off. The tag records the drawn
            // state, and SlipSwitchClickListener reads it to choose the value to write: "on"
            // writes 0 and "off" writes 1.
            if (getValueFlag != null && getValueFlag.equals("true")) {
                if ("0".equals(registerValue)) {
                    slipSwitchButton
                            .setBackgroundResource(R.drawable.button_off);
                    slipSwitchButton.setTag("off");
                } else if ("1".equals(registerValue)) {
                    slipSwitchButton.setBackgroundResource(R.drawable.button_on);
                    slipSwitchButton.setTag("on");
                } else {
                    slipSwitchButton
                            .setBackgroundResource(R.drawable.button_off);
                    slipSwitchButton.setTag("off");
                }
                // Row 60134 also shows text beside the switch: enable_energy for "1" and
                // forbidden_energy otherwise.
                if (String.valueOf(60134).equals(attrId)) {
                    if ("1".equals(registerValue)) {
                        valTx.setText(context.getString(R.string.enable_energy));
                    } else {
                        valTx.setText(context
                                .getString(R.string.forbidden_energy));
                    }
                    valTx.setVisibility(View.VISIBLE);
                }
            } else if (getValueFlag != null && getValueFlag.equals("false")) {
                // On a failed read the switch is hidden. NA gets gray text with no refresh icon,
                // and any other value is shown in red with the refresh icon.
                if (isNaValue(registerValue)) {
                    slipSwitchButton.setVisibility(View.GONE);
                    refreshImg.setVisibility(View.GONE);
                    nameTx.setTextColor(context.getResources().getColor(
                            R.color.color_gray));

                    valTx.setText("NA");
                    valTx.setVisibility(View.VISIBLE);
                } else {
                    valTx.setTextColor(Color.RED);
                    valTx.setText(itemList.get(position).get("attr_value"));
                    slipSwitchButton.setVisibility(View.GONE);
                    refreshImg.setVisibility(View.VISIBLE);
                }
            }
            // When the last rendered 6085 row did not enable it, 6086 is forced to off and grayed
            // whatever its register says, and its tag becomes "off".
            if (attrId.equals("6086") && !switchEnabled) {
                nameTx.setTextColor(context.getResources().getColor(
                        R.color.color_gray));
                slipSwitchButton.setBackgroundResource(R.drawable.button_off);
                slipSwitchButton.setTag("off");
            }

            // The listener is attached even when the switch is hidden, so its own checks (6086
            // gate, access mode) decide what a click does.
            slipSwitchButton.setOnClickListener(new SlipSwitchClickListener(
                    position, register, addrLength, modLength, attrName));

            if (accessMode == 0) {
                nameTx.setTextColor(context.getResources().getColor(
                        R.color.color_gray));
            }
        } else if (idItem != null
                && idItem.equals(ItemType.settingType.toString())) {
            view = inflater.inflate(R.layout.item_setting, null);
            ImageView img = (ImageView) view.findViewById(R.id.setting_img);
            ImageView rightImg = (ImageView) view.findViewById(R.id.right_img);
            TextView itemName = (TextView) view
                    .findViewById(R.id.setting_name);
            itemName.setText(attrName);
            // Groups 1 to 4 get their own icon. The listed groups hide the icon and show the right
            // arrow, 62 and 63 only hide the icon, and any other group keeps the layout's default
            // icon.
            if (groupId.equals("2")) {
                img.setBackgroundResource(R.drawable.user_para_img);
            } else if (groupId.equals("3")) {
                img.setBackgroundResource(R.drawable.communication_protocol_img);
            } else if (groupId.equals("4")) {
                img.setBackgroundResource(R.drawable.protect_paramenter_img);
            } else if (groupId.equals("1")) {
                img.setBackgroundResource(R.drawable.system_paramenter_img);
            } else if (groupId.equals("40") || groupId.equals("41")
                    || groupId.equals("42") || groupId.equals("43")
                    || groupId.equals("44") || groupId.equals("45")
                    || groupId.equals("46") || groupId.equals("47")
                    || groupId.equals("101") || groupId.equals("102")
                    || groupId.equals("103")
                    || groupId.equals(String.valueOf(23))) {
                img.setVisibility(View.GONE);
                rightImg.setVisibility(View.VISIBLE);
            } else if (groupId.equals("62") || groupId.equals("63")) {
                img.setVisibility(View.GONE);
            }
        } else if (idItem != null
                && idItem.equals(ItemType.textType.toString())) {
            // Text rows show the raw value with no click action; a failed read turns it red and
            // shows the refresh icon.
            view = inflater.inflate(R.layout.item_textview, null);
            ImageView refreshImg = (ImageView) view
                    .findViewById(R.id.refresh_img);
            refreshImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    readRegisterAsync(position);
                }
            });

            TextView nameTx = (TextView) view
                    .findViewById(R.id.setting_name_view);
            nameTx.setText(attrName);
            TextView name = (TextView) view
                    .findViewById(R.id.setting_description_view);
            name.setText(registerValue);
            if (getValueFlag != null && getValueFlag.equals("false")) {
                name.setTextColor(Color.RED);
                refreshImg.setVisibility(View.VISIBLE);
            }
        } else if (idItem != null
                && idItem.equals(ItemType.commandType.toString())) {
            // Command rows only display name and value here; no listener is attached in this
            // branch.
            view = inflater.inflate(R.layout.item_command, null);
            TextView nameTx = (TextView) view
                    .findViewById(R.id.setting_name_view);
            nameTx.setText(attrName);
            TextView name = (TextView) view
                    .findViewById(R.id.setting_description_view);
            name.setText(registerValue);
        } else if (idItem != null
                && idItem.equals(ItemType.enumType.toString())) {
            try {
                // Enum choice rows show a tick when this row's name equals the cached label for
                // its attr id. The id array and name array are read index by index, and the first
                // id match decides.
                view = inflater.inflate(R.layout.item_enum, null);
                TextView nameTx = (TextView) view
                        .findViewById(R.id.enum_name_view);
                nameTx.setText(attrName);
                ImageView checkImg = (ImageView) view
                        .findViewById(R.id.check_img);
                int id = Integer.parseInt(attrId);

                // The 6107 choice named invalid_value is grayed so it is visibly different from
                // the real choices.
                if ("6107".equals(attrId)
                        && context.getString(R.string.invalid_value).equals(
                        attrName)) {
                    nameTx.setTextColor(context.getResources().getColor(
                            R.color.color_gray));
                }

                // Both arrays are rebuilt for every enum row drawn, so the tick always reflects
                // the caches as they stand at render time.
                int[] registers = getEnumRegisterIds();
                String[] names = getEnumSelectedNames();
                for (int i = 0; i < registers.length; i++) {
                    if (registers[i] == id) {
                        if (names[i].equals(attrName)) {
                            checkImg.setVisibility(View.VISIBLE);
                        } else {
                            checkImg.setVisibility(View.GONE);
                        }
                        break;
                    }
                }
            } catch (IndexOutOfBoundsException exception) {
                LogUtils.logInfo("slsettingadapter" + exception.getMessage());
            } catch (NumberFormatException exception) {
                LogUtils.logInfo("slsettingadapter" + exception.getMessage());
            }
        } else if (idItem != null
                && idItem.equals(ItemType.timeZoneType.toString())) {
            try {
                // Time-zone rows reuse the text layout and show the raw value. The tick is only
                // changed for the id equal to InverterConfig.getErrorCode9005.
                view = inflater.inflate(R.layout.item_textview, null);
                TextView nameTx = (TextView) view
                        .findViewById(R.id.setting_name_view);
                nameTx.setText(attrName);
                TextView detail = (TextView) view
                        .findViewById(R.id.setting_description_view);
                detail.setText(registerValue);
                ImageView checkImg = (ImageView) view
                        .findViewById(R.id.check_img);

                // The tick is shown only when both the value and the row name occur within
                // InverterConfig.getCachedValue73().
                if (InverterConfig.getErrorCode9005() == Integer.parseInt(attrId)) {
                    if (InverterConfig.getCachedValue73().contains(registerValue)
                            && InverterConfig.getCachedValue73().contains(attrName)) {
                        checkImg.setVisibility(View.VISIBLE);
                    } else {
                        checkImg.setVisibility(View.GONE);
                    }
                }
            } catch (IndexOutOfBoundsException exception) {
                LogUtils.logInfo("slsettingadapter" + exception.getMessage());
            } catch (NumberFormatException exception) {
                LogUtils.logInfo("slsettingadapter" + exception.getMessage());
            }
        } else if (idItem != null
                && idItem.equals(ItemType.ipType.toString())) {
            // IP rows show the address text. A failed read colors it red and shows the refresh
            // icon.
            view = inflater.inflate(R.layout.item_textview, null);
            TextView nameTx = (TextView) view
                    .findViewById(R.id.setting_name_view);
            nameTx.setText(attrName);
            TextView descriptionTx = (TextView) view
                    .findViewById(R.id.setting_description_view);
            ImageView refreshImg = (ImageView) view
                    .findViewById(R.id.refresh_img);
            refreshImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    readRegisterAsync(position);
                }
            });
            descriptionTx.setText(registerValue);
            if (getValueFlag != null && getValueFlag.equals("false")) {
                descriptionTx.setTextColor(Color.RED);
                refreshImg.setVisibility(View.VISIBLE);
            }
            // 20014 is disabled with no listener. Every other IP row opens its edit dialog through
            // ItemClickListener.
            if ("20014".equals(attrId)) {
                view.setEnabled(false);
                view.setOnClickListener(null);
            } else {
                view.setOnClickListener(new ItemClickListener(position,
                        attrName, getValueFlag));
            }
        }

        // The parent list view is adjusted on each getView call, so orientation changes take
        // effect at the next redraw.
        applyLayoutStyle(parent);
        return view;
    }

    /**
     * 枚举项当前选中的文字，与 getEnumRegisterIds 一一对应
     */
    private String[] getEnumSelectedNames() {
        // The index order must match getEnumRegisterIds exactly, because the enum branch of
        // getView pairs them by index. For example, getCachedValue21 appears twice because both
        // getRegisterAddress15605 and the literal 6131 store into it.
        return new String[]{InverterConfig.getCachedValue72(),
                InverterConfig.getCachedValue71(), InverterConfig.getCachedValue74()
                .trim(), InverterConfig.getCachedValue50(),
                InverterConfig.getCachedValue49(),
                InverterConfig.getCachedValue69(),
                InverterConfig.getCachedValue35(), InverterConfig.getCachedValue51(),
                InverterConfig.getCachedValue54(),
                InverterConfig.getCachedValue57(),
                InverterConfig.getCachedValue60(),
                InverterConfig.getCachedValue63(),
                InverterConfig.getCachedValue66(),
                InverterConfig.getCachedValue40(),
                InverterConfig.getCachedValue52(),
                InverterConfig.getCachedValue55(),
                InverterConfig.getCachedValue58(),
                InverterConfig.getCachedValue61(),
                InverterConfig.getCachedValue64(),
                InverterConfig.getCachedValue67(),
                InverterConfig.getCachedValue53(),
                InverterConfig.getCachedValue56(),
                InverterConfig.getCachedValue59(),
                InverterConfig.getCachedValue62(),
                InverterConfig.getCachedValue65(),
                InverterConfig.getCachedValue68(),
                InverterConfig.getCachedValue70(),
                InverterConfig.getCachedValue41(),
                InverterConfig.getCachedValue42(),
                InverterConfig.getCachedValue43(),
                InverterConfig.getPowerNetName(),
                InverterConfig.getCachedValue45(),
                InverterConfig.getCachedValue46(),
                InverterConfig.getCachedValue48(),
                InverterConfig.getCachedValue47(),
                InverterConfig.getCachedValue73(),
                InverterConfig.getCachedValue38(),
                InverterConfig.getCachedValue31(),
                InverterConfig.getCachedValue29(),
                InverterConfig.getCachedValue28(),
                InverterConfig.getCachedValue30(),
                InverterConfig.getCachedValue37(),
                InverterConfig.getCachedValue36(),
                InverterConfig.getCachedValue39(),
                InverterConfig.getCachedValue8(),
                InverterConfig.getCachedValue14(),
                InverterConfig.getFirmwareVersion(),
                InverterConfig.getModelName(),
                InverterConfig.getGatewayAddress(),
                InverterConfig.getDnsServer(),
                InverterConfig.getMacAddress(),
                InverterConfig.getNetworkMode(),
                InverterConfig.getCachedValue1(),
                InverterConfig.getIpAddress(),
                InverterConfig.getPortNumber(),
                InverterConfig.getCachedValue4(),
                InverterConfig.getCachedValue6(),
                InverterConfig.getSharedValue1(),
                InverterConfig.getSharedValue2(),
                InverterConfig.getSharedValue3(),
                InverterConfig.getSharedValue4(),
                InverterConfig.getSharedValue5(),
                InverterConfig.getSharedValue6(),
                InverterConfig.getCachedValue27(),
                InverterConfig.getCachedValue91(),
                InverterConfig.getCachedValue92(),
                InverterConfig.getCachedValue93(),
                InverterConfig.getCachedValue18(),
                InverterConfig.getSubnetMask(),
                InverterConfig.getCachedValue19(),
                InverterConfig.getCachedValue20(),
                InverterConfig.getCachedValue21(),
                InverterConfig.getCachedValue21(),
                InverterConfig.getCachedValue22(),
                InverterConfig.getCachedValue23(),
                InverterConfig.getCachedValue24(),
                InverterConfig.getDeviceType(),
                InverterConfig.getDeviceModel(),
                InverterConfig.getCachedValue95(),
                InverterConfig.getCachedValue96(),
                InverterConfig.getCachedValue97(),
                InverterConfig.getCachedValue98(),
                InverterConfig.getCachedValue99(),
                InverterConfig.getCachedValue100(),
                InverterConfig.getCachedValue101(),
                InverterConfig.getCachedValue102(),
                InverterConfig.getCachedValue103(),
                InverterConfig.getCachedValue94()};
    }

    /**
     * 枚举项的属性Id，与 getEnumSelectedNames 一一对应
     */
    private int[] getEnumRegisterIds() {
        // Mixes ids from InverterConfig with literal ids. Adding an entry here needs a name at the
        // same index in getEnumSelectedNames and a matching setter in saveEnumTextByAttr.
        return new int[]{InverterConfig.getErrorCode9003(),
                InverterConfig.getErrorCode9002(), InverterConfig.getErrorCode9006(),
                InverterConfig.getRegisterAddress6094(),
                InverterConfig.getRegisterAddress6012(),
                InverterConfig.getRegisterAddress6056(),
                InverterConfig.getRegisterAddress6107Alt(),
                InverterConfig.getRegisterAddress6018(),
                InverterConfig.getRegisterAddress6023(),
                InverterConfig.getRegisterAddress6028(),
                InverterConfig.getRegisterAddress6033(),
                InverterConfig.getRegisterAddress6038(),
                InverterConfig.getRegisterAddress6043(),
                InverterConfig.getRegisterAddress6075(),
                InverterConfig.getRegisterAddress6019(),
                InverterConfig.getRegisterAddress6024(),
                InverterConfig.getRegisterAddress6029(),
                InverterConfig.getRegisterAddress6034(),
                InverterConfig.getRegisterAddress6039(),
                InverterConfig.getRegisterAddress6044(),
                InverterConfig.getRegisterAddress6022(),
                InverterConfig.getRegisterAddress6027(),
                InverterConfig.getRegisterAddress6032(),
                InverterConfig.getRegisterAddress6037(),
                InverterConfig.getRegisterAddress6042(),
                InverterConfig.getRegisterAddress6047(),
                InverterConfig.getRegisterAddress6145(),
                InverterConfig.getRegisterAddress6003(),
                InverterConfig.getRegisterAddress10025(),
                InverterConfig.getRegisterAddress12306(),
                InverterConfig.getRegisterAddress12072(),
                InverterConfig.getRegisterAddress12073(),
                InverterConfig.getRegisterAddress10024(),
                InverterConfig.getErrorCode9000(),
                InverterConfig.getRegisterAddress10026(),
                InverterConfig.getRegisterAddress6048(),
                InverterConfig.getRegisterAddress6085(),
                InverterConfig.getRegisterAddress60023(),
                InverterConfig.getRegisterAddress7010(),
                InverterConfig.getRegisterAddress8019(),
                InverterConfig.getRegisterAddress8012(),
                InverterConfig.getRegisterAddress14028(),
                InverterConfig.getRegisterAddress6093(),
                InverterConfig.getRegisterAddress103(),
                InverterConfig.getRegisterAddress14167(),
                InverterConfig.getRegisterAddress6218(),
                InverterConfig.getRegisterAddress14516(),
                InverterConfig.getRegisterAddress14520(),
                InverterConfig.getRegisterAddress14102(),
                InverterConfig.getRegisterAddress7015(),
                InverterConfig.getRegisterAddress6123(),
                InverterConfig.getRegisterAddress6121(),
                InverterConfig.getRegisterAddress6126(),
                14177,
                14178,
                InverterConfig.getRegisterAddress6096(),
                InverterConfig.getRegisterAddress14125(),
                InverterConfig.getRegisterAddress14068(),
                InverterConfig.getRegisterAddress14106(),
                InverterConfig.getRegisterAddress14118(),
                InverterConfig.getRegisterAddress14115(),
                InverterConfig.getRegisterAddress14114(),
                InverterConfig.getRegisterAddress14113(), ProtectionCode.getRegisterId(),
                20005,
                20006,
                20007,
                InverterConfig.getRegisterAddress15630(),
                InverterConfig.getRegisterAddress6122(),
                InverterConfig.getRegisterAddress16000(),
                InverterConfig.getRegisterAddress6107(),
                InverterConfig.getRegisterAddress15605(), 6131, InverterConfig.getRegisterAddress7004(),
                InverterConfig.getRegisterAddress8002(), InverterConfig.getRegisterAddress7015Alt(),
                16003,
                16004,
                60126,
                60127,
                60128,
                60134,
                60135,
                60136,
                60137,
                60138,
                60139,
                60193};
    }

    /**
     * Used for checkbox spinner rows. Only the first matching id in the chain is stored, and ids
     * outside this list store nothing. getErrorCode9006 writes the same cache 74 as
     * saveEnumTextByAttr.
     */
    private void saveTextByAttr(int attrId, TextView description) {
        if (InverterConfig.getRegisterAddress6003() == attrId) {
            InverterConfig.setCachedValue41(description.getText()
                    .toString());
        } else if (InverterConfig.getErrorCode9006() == attrId) {
            InverterConfig.setCachedValue74(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress10025() == attrId) {
            InverterConfig.setCachedValue42(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress12306() == attrId) {
            InverterConfig.setCachedValue43(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress12072() == attrId) {
            InverterConfig.setPowerNetName(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress12073() == attrId) {
            InverterConfig.setCachedValue45(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress10024() == attrId) {
            InverterConfig.setCachedValue46(description.getText().toString());
        } else if (InverterConfig.getErrorCode9000() == attrId) {
            InverterConfig.setCachedValue48(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress10026() == attrId) {
            InverterConfig.setCachedValue47(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress103() == attrId) {
            InverterConfig.setCachedValue39(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress6218() == attrId) {
            InverterConfig.setCachedValue14(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress14167() == attrId) {
            InverterConfig.setCachedValue8(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress14102() == attrId) {
            InverterConfig.setGatewayAddress(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress6096() == attrId) {
            InverterConfig.setCachedValue4(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress6122() == attrId) {
            InverterConfig.setSubnetMask(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress16000() == attrId) {
            InverterConfig.setCachedValue19(description.getText().toString());
        }

    }

    /**
     * Called for plain spinner rows after their label is set. The chain stops at the first
     * matching id; unmatched ids store nothing.
     */
    private void saveEnumTextByAttr(int attrId, String attrIdStr, TextView description) {
        if (InverterConfig.getErrorCode9003() == attrId) {
            String protocolType = description.getText().toString();
            // The 9003 label also sets the protocol index: GBP 1, USD 2, CNY 3, JPY 4, and 0 for
            // any other text, including an empty label.
            if ("GBP".equals(protocolType)) {
                MyApplication.setProtocolIndex(1);
            } else if ("USD".equals(protocolType)) {
                MyApplication.setProtocolIndex(2);
            } else if ("CNY".equals(protocolType)) {
                MyApplication.setProtocolIndex(3);
            } else if ("JPY".equals(protocolType)) {
                MyApplication.setProtocolIndex(4);
            } else {
                MyApplication.setProtocolIndex(0);
            }
            InverterConfig.setCachedValue72(protocolType);
        } else if (InverterConfig.getErrorCode9006() == attrId) {
            InverterConfig.setCachedValue74(description.getText()
                    .toString());
        } else if (InverterConfig.getRegisterAddress6012() == Integer.parseInt(attrIdStr)) {
            InverterConfig.setCachedValue49(description.getText()
                    .toString());
        } else if (InverterConfig.getRegisterAddress6094() == attrId) {
            InverterConfig.setCachedValue50(description.getText()
                    .toString());
        } else if (InverterConfig.getRegisterAddress6018() == attrId) {
            InverterConfig.setCachedValue51(description.getText()
                    .toString());
        } else if (InverterConfig.getRegisterAddress6023() == attrId) {
            InverterConfig.setCachedValue54(description.getText()
                    .toString());
        } else if (InverterConfig.getRegisterAddress6028() == attrId) {
            InverterConfig.setCachedValue57(description.getText()
                    .toString());
        } else if (InverterConfig.getRegisterAddress6033() == attrId) {
            InverterConfig.setCachedValue60(description.getText()
                    .toString());
        } else if (InverterConfig.getRegisterAddress6038() == attrId) {
            InverterConfig.setCachedValue63(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress6043() == attrId) {
            InverterConfig.setCachedValue66(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress6075() == attrId) {
            InverterConfig.setCachedValue40(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress6019() == attrId) {
            InverterConfig.setCachedValue52(description.getText()
                    .toString());
        } else if (InverterConfig.getRegisterAddress6024() == attrId) {
            InverterConfig.setCachedValue55(description.getText()
                    .toString());
        } else if (InverterConfig.getRegisterAddress6029() == attrId) {
            InverterConfig.setCachedValue58(description.getText()
                    .toString());
        } else if (InverterConfig.getRegisterAddress6034() == attrId) {
            InverterConfig.setCachedValue61(description.getText()
                    .toString());
        } else if (InverterConfig.getRegisterAddress6039() == attrId) {
            InverterConfig.setCachedValue64(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress6044() == attrId) {
            InverterConfig.setCachedValue67(description.getText()
                    .toString());
        } else if (InverterConfig.getRegisterAddress6022() == attrId) {
            InverterConfig.setCachedValue53(description.getText()
                    .toString());
        } else if (InverterConfig.getRegisterAddress6027() == attrId) {
            InverterConfig.setCachedValue56(description.getText()
                    .toString());
        } else if (InverterConfig.getRegisterAddress6032() == attrId) {
            InverterConfig.setCachedValue59(description.getText()
                    .toString());
        } else if (InverterConfig.getRegisterAddress6037() == attrId) {
            InverterConfig.setCachedValue62(description.getText()
                    .toString());
        } else if (InverterConfig.getRegisterAddress6042() == attrId) {
            InverterConfig.setCachedValue65(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress6047() == attrId) {
            InverterConfig.setCachedValue68(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress6056() == attrId) {
            InverterConfig.setCachedValue69(description.getText()
                    .toString());
        } else if (InverterConfig.getRegisterAddress6107Alt() == attrId) {
            InverterConfig.setCachedValue35(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress6145() == attrId) {
            InverterConfig.setCachedValue70(description.getText()
                    .toString());
        } else if (InverterConfig.getErrorCode9002() == attrId) {
            InverterConfig.setCachedValue71(description.getText()
                    .toString());
        } else if (InverterConfig.getRegisterAddress6048() == attrId) {
            InverterConfig.setCachedValue73(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress6085() == attrId) {
            InverterConfig.setCachedValue38(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress60023() == attrId) {
            InverterConfig.setCachedValue31(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress7010() == attrId) {
            InverterConfig.setCachedValue29(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress8019() == attrId) {
            InverterConfig.setCachedValue28(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress8012() == attrId) {
            InverterConfig.setCachedValue30(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress14028() == attrId) {
            InverterConfig.setCachedValue37(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress6093() == attrId) {
            InverterConfig.setCachedValue36(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress14516() == attrId) {
            InverterConfig.setFirmwareVersion(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress14520() == attrId) {
            InverterConfig.setModelName(description.getText().toString());
        } else if (14177 == attrId) {
            InverterConfig.setIpAddress(description.getText().toString());
        } else if (14178 == attrId) {
            InverterConfig.setPortNumber(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress7015() == attrId) {
            InverterConfig.setDnsServer(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress6123() == attrId) {
            InverterConfig.setMacAddress(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress6121() == attrId) {
            InverterConfig.setNetworkMode(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress6126() == attrId) {
            InverterConfig.setCachedValue1(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress14125() == attrId) {
            InverterConfig.setCachedValue6(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress14068() == attrId
                || InverterConfig.getRegisterAddress14106() == attrId
                || InverterConfig.getRegisterAddress14118() == attrId
                || InverterConfig.getRegisterAddress14115() == attrId
                || InverterConfig.getRegisterAddress14114() == attrId
                || InverterConfig.getRegisterAddress14113() == attrId) {
            InverterConfig.setSharedValue(description.getText().toString());
        } else if (ProtectionCode.getRegisterId() == attrId) {
            InverterConfig.setCachedValue27(description.getText().toString());
        } else if (20005 == attrId) {
            InverterConfig.setCachedValue91(description.getText().toString());
        } else if (20006 == attrId) {
            InverterConfig.setCachedValue92(description.getText().toString());
        } else if (20007 == attrId) {
            InverterConfig.setCachedValue93(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress15630() == attrId) {
            InverterConfig.setCachedValue18(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress6107() == attrId) {
            InverterConfig.setCachedValue20(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress15605() == attrId || 6131 == attrId) {
            // The literal 6131 shares this stored label with InverterConfig.getRegisterAddress15605().
            InverterConfig.setCachedValue21(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress7004() == attrId) {
            InverterConfig.setCachedValue22(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress8002() == attrId) {
            InverterConfig.setCachedValue23(description.getText().toString());
        } else if (InverterConfig.getRegisterAddress7015Alt() == attrId) {
            InverterConfig.setCachedValue24(description.getText().toString());
        } else if (16003 == attrId) {
            InverterConfig.setDeviceType(description.getText().toString());
        } else if (60126 == attrId) {
            InverterConfig.setCachedValue95(description.getText().toString());
        } else if (60127 == attrId) {
            InverterConfig.setCachedValue96(description.getText().toString());
        } else if (60128 == attrId) {
            InverterConfig.setCachedValue97(description.getText().toString());
        } else if (60134 == attrId) {
            InverterConfig.setCachedValue98(description.getText().toString());
        } else if (60135 == attrId) {
            InverterConfig.setCachedValue99(description.getText().toString());
        } else if (60136 == attrId) {
            InverterConfig.setCachedValue100(description.getText().toString());
        } else if (60137 == attrId) {
            InverterConfig.setCachedValue101(description.getText().toString());
        } else if (60138 == attrId) {
            InverterConfig.setCachedValue102(description.getText().toString());
        } else if (60139 == attrId) {
            InverterConfig.setCachedValue103(description.getText().toString());
        } else if (60193 == attrId) {
            InverterConfig.setCachedValue94(description.getText().toString());
        }

    }

    /**
     * Clears the container's click first, so these rows never open an editor. An NA value shows
     * the NA message text itself, not "NA".
     */
    private void bindEnumText(String enumAttrName, String attrValue,
                              TextView valueView, RelativeLayout container) {
        container.setOnClickListener(null);
        if (isNaValue(attrValue)) {
            valueView.setText(attrValue);
            return;
        }
        // lookupEnumLabel returns "" for an unknown key, and in that case the raw value is shown.
        String enumTxt = lookupEnumLabel(attrValue, enumAttrName);
        if ("" != enumTxt) {
            valueView.setText(enumTxt);
        } else {
            valueView.setText(attrValue);
        }
    }

    /**
     * Makes a spinner row inert. Gray text and the hidden arrow show the NA state, and the no-op
     * listener replaces any earlier row listener.
     */
    private void showNaState(TextView descriptionView, TextView nameTx, View view, ImageView openImg) {
        descriptionView.setText("NA");
        nameTx.setTextColor(context.getResources().getColor(R.color.color_gray));
        descriptionView.setTextColor(context.getResources().getColor(R.color.color_gray));
        openImg.setVisibility(View.GONE);
        view.setOnClickListener(new EmptyClickListener());
    }

    /**
     * Only the title text is set; the tap handler is attached by getView.
     */
    private View inflateNextPage(String nextPageList,
                                 String groupId) {
        View view;
        view = inflater.inflate(R.layout.next_page, null);
        TextView titleName = (TextView) view.findViewById(R.id.title_name);
        titleName.setText(nextPageList);
        return view;
    }

    /**
     * 值是否为无效值
     */
    private boolean isNaValue(String value) {
        // True only for the exact texts of error messages 2 and 3. A null value gives false,
        // because equals(null) is false.
        return ErrorCodeMessages.getErrorMessage(2).equals(value) || ErrorCodeMessages.getErrorMessage(3).equals(value);
    }

    /**
     * 列表项点击处理
     */
    class ItemClickListener implements View.OnClickListener {

        /**
         * The adapter of this row, for ParamSetDialog.
         */
        final SettingAdapter settingAdapter = SettingAdapter.this;

        /**
         * attr_val_type of the row being set, stored by ParamSetDialog.
         */
        int attrValType;

        /**
         * Holds the positions of the 60050 and 60051 rows, in that order, for
         * LocationSettingDialog. The array is created once and overwritten on every pair click.
         */
        private int[] pairValues;
        int valueIndex;

        /**
         * 位置
         */
        int position = 0;

        /**
         * 定位工具
         */
        private LocationHelper pickerHelper = null;

        /**
         * 日期对话框
         */
        private DatePickerDialog dateDialog = null;

        /**
         * 时间对话框
         */
        private DatePickerDialog timeDialog = null;

        /**
         * 下限
         */
        double lowerBound = -1;

        /**
         * 上限
         */
        double upperBound = -1;

        /**
         * 属性名
         */
        private String attrName;

        /**
         * 属性值标记
         */
        private String getValueFlag;

        /**
         * 构造函数
         *
         * @param it
         *            位置
         * @param itemName
         *            属性名
         * @param getValueFlag
         *            属性值标记
         */
        public ItemClickListener(int it, String itemName, String getValueFlag) {
            // The name and flag are captured when the row is drawn, while the attr id is read
            // again from the list on each click.
            position = it;
            this.attrName = itemName;
            this.getValueFlag = getValueFlag;
        }

        @Override
        public void onClick(View view) {
            // A rapid repeat is dropped without touching the gate. The gate then blocks re-entry
            // while this method runs and reopens at its end, since every dialog opened here is
            // non-blocking.
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            if (!clickEnabled) {
                return;
            }
            clickEnabled = false;
            // Reads the id at click time from the shared list, so a changed list gives the id now
            // at that position.
            String attrId = itemList.get(position).get("attr_id");
            if (accessMode == 1) {
                boolean datesetting = false;
                boolean timesetting = false;
                // Date and time rows are recognized by matching their display name against
                // localized strings, not by id.
                if (attrName != null) {
                    datesetting = attrName.equals(context.getResources()
                            .getString(R.string.date_setting));
                    timesetting = attrName.equals(context.getResources()
                            .getString(R.string.time_setting));
                }
                boolean isTimeOfDay = attrId.equals("6113")
                        || attrId.equals("6073")
                        || attrId.equals("6089")
                        || attrId.equals("6090");

                boolean isTimeZone = attrId.equals("6005")
                        || attrId.equals("6006")
                        || attrId.equals("6007");

                boolean isIPRelative = attrId.equals("6008")
                        || attrId.equals("6009")
                        || attrId.equals("6010")
                        || attrId.equals("6016")
                        || attrId.equals("6017")
                        || attrId.equals("6079")
                        || attrId.equals("6080")
                        || attrId.equals("6081")
                        || attrId.equals("6130")
                        || attrId.equals("6136")
                        || attrId.equals("6137")
                        || attrId.equals("6138")
                        || attrId.equals("6139")
                        || attrId.equals("6140");

                boolean isTextSetting = attrId.equals("6000")
                        || attrId.equals("6001")
                        || attrId.equals("6002")
                        || attrId.equals("6092")
                        || attrId.equals("6051")
                        || attrId.equals("6052")
                        || attrId.equals("6053")
                        || attrId.equals("6054")
                        || attrId.equals("6062")
                        || attrId.equals("6063")
                        || attrId.equals("6064")
                        || attrId.equals("6066")
                        || attrId.equals("6067")
                        || attrId.equals("6068")
                        || attrId.equals("6069")
                        || attrId.equals("6070")
                        || attrId.equals("20008")
                        || attrId.equals("20009")
                        || attrId.equals("20010")
                        || attrId.equals("20011")
                        || attrId.equals("13008")
                        || attrId.equals("13009")
                        || attrId.equals("6071")
                        || "14124".equals(attrId)
                        || "14169".equals(attrId)
                        || "14179".equals(attrId)
                        || "14180".equals(attrId)
                        || "14186".equals(attrId);

                // The order of this chain decides ties: a row named date_setting opens the date
                // dialog even if its id is also in one of the sets above.
                if (datesetting) {
                    toggleDateDialog();
                } else if (String.valueOf(60050).equals(attrId)) {
                    int realIndex = indexOfValue(itemList,
                            String.valueOf(60051), "attr_id");
                    showPairDialog(position, realIndex);
                } else if (String.valueOf(60051).equals(
                        attrId)) {
                    int realIndex = indexOfValue(itemList,
                            String.valueOf(60050), "attr_id");
                    showPairDialog(realIndex, position);

                } else if (timesetting) {
                    toggleHourMinuteDialog();
                } else if (isTimeOfDay) {
                    showTimeDialog();
                } else if (isTimeZone) {
                    // The three time-zone ids share one editor; applyTimeZoneValue works out the
                    // 6005 row's position from the clicked one.
                    applyTimeZoneValue(
                            Integer.parseInt(attrId), position);
                } else if (isIPRelative) {
                    showIpEditDialog();
                } else if (isTextSetting) {
                    showTextEditDialog(attrId);
                } else if ("7022".equals(attrId)) {
                    // Command 7022 needs a password login before its edit dialog; see
                    // sendSettingCommand.
                    sendSettingCommand(attrId);
                } else if (String.valueOf(12523).equals(
                        attrId)
                        && MODEL_102.equalsIgnoreCase(modelValue)) {
                    ToastUtil.showToast(context
                            .getString(R.string.pin_input_times_over));
                } else {
                    // Any other row opens the numeric editor, which applies the row's range and
                    // decimal rules.
                    showEditDialog(attrId);
                }
            } else {
                ToastUtil
                        .showToast(context.getString(R.string.disconnect_set_fail));
            }
            clickEnabled = true;
        }

        /**
         * The LocationHelper is created once per listener and kept. The dialog opens only when
         * ensureGpsEnabled returns true, and it receives the last known location.
         */
        private void showPairDialog(int i, int j) {

            if (pairValues == null) {
                pairValues = new int[]{0, 0};
            }
            pairValues[0] = i;
            pairValues[1] = j;

            if (pickerHelper == null) {
                pickerHelper = new LocationHelper(context);
            }
            if (pickerHelper.ensureGpsEnabled()) {
                LocationSettingDialog dialog = new LocationSettingDialog(context,
                        handler, dataService, itemList, pairValues,
                        pickerHelper.getLastKnownLocation());
                dialog.show();
            }

        }


        /**
         * get the register of the time zone item (attribute 6005)
         *
         * @return int currentLevelRegister
         */
        private int getTimeZoneRegister() {
            // Returns the register of the first 6005 row, or 0 if there is none. A non-numeric
            // register throws NumberFormatException to the caller.
            HashMap<String, String> valuePair;
            for (int i = 0; i < itemList.size(); i++) {
                valuePair = itemList.get(i);
                if (valuePair != null && "6005".equals(valuePair.get("attr_id"))) {
                    return Integer.parseInt(valuePair.get("register"));
                }
            }
            return 0;
        }

        /**
         * show time zone in Dialog
         *
         * @param attId  attribute Id
         * @param clickCurrent clicked position
         */
        private void applyTimeZoneValue(int attId, int clickCurrent) {

            // Assumes 6005, 6006 and 6007 sit in consecutive rows. The page index becomes the 6005
            // position and the page size the clicked offset; for example, clicking 6007 at
            // position 12 sends index 10 and size 2. The total count carries the 6005 register,
            // and mode 6 tells MoreIpEditor what to edit.
            paramBean.setRows(itemList);

            switch (attId) {
                case 6005:
                    paramBean.setPageIndex(clickCurrent);
                    paramBean.setPageSize(0);
                    break;
                case 6006:
                    paramBean.setPageIndex(clickCurrent - 1);
                    paramBean.setPageSize(1);
                    break;
                case 6007:
                    paramBean.setPageIndex(clickCurrent - 2);
                    paramBean.setPageSize(2);
                    break;
                default:
                    return;
            }
            paramBean.setTotalCount(getTimeZoneRegister());
            MoreIpEditor moreIpEditor = new MoreIpEditor(activity,
                    context, handler, dataService, 6);
            moreIpEditor.showIpEditDialog(paramBean);
        }


        /**
         * Row 14200 and any row whose register fails to parse pass 0. The title and message come
         * from set_dialog_warn and send_this_cmd.
         */
        private void sendSettingCommand(final String attrId) {
            int registerId = 0;
            try {
                if (!"14200".equals(attrId)) {
                    registerId = Integer.parseInt(itemList.get(
                            position).get("register"));
                }
            } catch (NumberFormatException exception) {
                LogUtils.logInfo("get register error "
                        + exception.getMessage());
            }

            String title = context.getResources().getString(
                    R.string.set_dialog_warn);
            String message = context.getResources().getString(
                    R.string.send_this_cmd);

            showPasswordDialog(context, title, message,
                    registerId, FrameHead.getHead(),
                    attrId);

        }

        /**
         * Collects a password and logs in on a worker thread with readRegisters(user, password). A
         * 0 status opens the edit dialog on the UI thread. Status 3 shows a lock toast whose
         * minutes text comes from getSampleInterval(result[1]). Any other status, or a result not
         * of length 2, shows error_cmd.
         */
        private void showPasswordDialog(final Context context, String title,
                                        String message, int registerId, final byte head,
                                        final String attrId) {
            ScreenAdapter screenAdapter = ScreenAdapter.getLandscape();
            final Dialog d = new BaseDialog(context,
                    R.style.dialog);
            View view = LayoutInflater.from(context).inflate(
                    R.layout.edittext2_dialog, null);
            LinearLayout MMLinearLayout = (LinearLayout) view
                    .findViewById(R.id.mm_layout);
            TextView tv = (TextView) view.findViewById(R.id.dialog_title);
            tv.setText(title);
            final EditText contentTxt = (EditText) view.findViewById(R.id.content_txt);
            contentTxt.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);
            TextView bakm = (TextView) view.findViewById(R.id.tips_hint);
            bakm.setText(message);
            TextView user_tips = (TextView) view
                    .findViewById(R.id.tips_content);
            user_tips.setVisibility(View.GONE);
            // Run against the dialog layout, so it colors any setting_description_view or
            // setting_edit found there when the row's value is out of range.
            applyRangeWarning(position, itemList.get(position).get(
                    "attr_value"), view);
            d.setContentView(view);

            final Button yesBtn = (Button) view
                    .findViewById(R.id.yes_button);
            screenAdapter.adjustView(MMLinearLayout);
            yesBtn.setOnClickListener(new View.OnClickListener() {
                private String input;

                @Override
                public void onClick(View view) {
                    input = contentTxt.getText().toString();
                    // An empty password only shows a toast; the dialog is still dismissed at the
                    // end of this click.
                    if ("".equals(input)) {
                        ToastUtil
                                .showToast(context.getResources().getString(
                                        R.string.str_pd_empty_msg));
                    } else {
                        final AttrRangeService service = new AttrRangeService(
                                (Activity) context, context);
                        InputMethodManager imm = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(
                                contentTxt.getWindowToken(), 0);
                        ProgressUtil.showProgress(context.getResources().getString(R.string.data_dispose), false);
                        new Thread() {

                            @Override
                            public void run() {
                                // Looper.prepare gives this worker thread a message queue. The
                                // edit dialog that follows a successful login is shown on the UI
                                // thread, and the looper is quit at the end so the thread ends.
                                Looper.prepare();
                                // When MyApplication reports a connection, the stored user name is
                                // used as is. Otherwise the frame head is cleared to 0 and the
                                // name is mapped to an app role, which is also set as the Wi-Fi
                                // name, before logging in.
                                if (MyApplication.isConnectFlag()) {
                                    int[] result = service.readRegisters(
                                            MyApplication
                                                    .getOrLoadUserName(), input);
                                    // The login result must be exactly two ints: a status and the
                                    // lock-duration index used for the toast.
                                    if (result != null && 2 == result.length) {
                                        if (result[0] == 0) {
                                            clearResult(null);
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showEditDialog(attrId);
                                                }
                                            });
                                        } else if (3 == result[0]) {
                                            LogUtils.reportSuccess("Login Locked!");
                                            ToastUtil
                                                    .showToast(new StringBuffer(
                                                            context.getResources()
                                                                    .getString(
                                                                            R.string.user_locked))
                                                            .append(
                                                                    getSampleInterval(result[1]))
                                                            .append(context
                                                                    .getResources()
                                                                    .getString(
                                                                            R.string.user_locked1))
                                                            .toString());
                                        } else {
                                            LogUtils.reportSuccess("Setting Adapter user name is invalid or the pd is incorrect.");
                                            ToastUtil.showToast(context.getString(R.string.error_cmd));
                                        }
                                        ProgressUtil.hideProgress();
                                    } else {
                                        ToastUtil
                                                .showToast(context.getResources()
                                                        .getString(R.string.error_cmd));
                                    }
                                    ProgressUtil.hideProgress();
                                } else {
                                    // 处理SmartLogger
                                    final byte orginHead = head;
                                    FrameHead.setHead((byte) 0);
                                    String app_role = DeviceCapabilityService.toAppRole(MyApplication
                                            .getOrLoadUserName());
                                    MyApplication.getInstance().setWifiName(app_role);
                                    int[] result = service.readRegisters(
                                            app_role, input);

                                    try {
                                        // Waits 500 ms after readRegisters returns before the
                                        // result is examined; an interrupt is only logged.
                                        sleep(500L);
                                    } catch (InterruptedException ex) {
                                        LogUtils.logInfo("" + ex.getMessage());
                                    }
                                    if (result != null && 2 == result.length) {
                                        LogUtils.logInfo("Setting Adapter SmartLogger LoginResult: "
                                                + result[0] + result[1]);
                                        if (result[0] == 0) {
                                            clearResult(null);
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showEditDialog(attrId);
                                                }
                                            });
                                        } else if (3 == result[0]) {
                                            LogUtils.reportSuccess("Login Locked!");
                                            ToastUtil
                                                    .showToast(new StringBuffer(
                                                            context.getResources()
                                                                    .getString(
                                                                            R.string.user_locked))
                                                            .append(
                                                                    getSampleInterval(result[1]))
                                                            .append(context
                                                                    .getResources()
                                                                    .getString(
                                                                            R.string.user_locked1))
                                                            .toString());
                                        } else {
                                            LogUtils.reportSuccess("Setting Adapter SmartLogger user name is invalid or the pd is incorrect.");
                                            ToastUtil.showToast(context.getString(R.string.error_cmd));
                                        }
                                        ProgressUtil.hideProgress();
                                    } else {
                                        ToastUtil
                                                .showToast(context.getResources()
                                                        .getString(R.string.error_cmd));
                                    }
                                    // The saved head is restored on every path after the login
                                    // attempt, so later frames use the original head.
                                    FrameHead.setHead(orginHead);
                                    ProgressUtil.hideProgress();

                                }
                                clearResult(null);
                                Looper.myLooper().quit();
                                Looper.loop();
                            }

                            private void clearResult(Object o) {

                            }
                        }.start();
                    }
                    // The dialog closes as soon as the worker starts; the outcome arrives later as
                    // a toast or as the edit dialog.
                    d.dismiss();
                }

            });
            Button noBtn = (Button) view.findViewById(R.id.no_button);
            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    d.dismiss();
                }
            });

            d.show();
        }

        private void toggleHourMinuteDialog() {
            // The value is parsed as "H:M:S". A missing part or a non-number is logged and the
            // click does nothing.
            String[] timeStr = itemList.get(position).get(
                    "attr_value").split(":");
            int hour;
            int minute;
            int second;
            try {
                hour = Integer.parseInt(timeStr[0]);
                minute = Integer.parseInt(timeStr[1]);
                second = Integer.parseInt(timeStr[2]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException timeException) {
                LogUtils.logInfo("time value parse error " + timeException.getMessage());
                return;
            }
            // The first click creates and shows the dialog. Later clicks close it if it is
            // showing, otherwise rebuild it from the current value and show it.
            if (timeDialog == null) {
                showTimeSpinner(hour, minute, second);
            } else {
                if (timeDialog.isShowing()) {
                    timeDialog.dismiss();
                } else {
                    showTimeSpinner(hour, minute, second);
                    timeDialog.show();
                }
            }
        }

        private void toggleDateDialog() {
            // The value is parsed as "Y-M-D" split on "-"; a non-numeric part is logged and
            // nothing opens.
            String[] timeStr = itemList.get(position).get(
                    "attr_value").split("-");
            int year;
            int month;
            int day;
            try {
                year = Integer.parseInt(timeStr[0]);
                month = Integer.parseInt(timeStr[1]);
                day = Integer.parseInt(timeStr[2]);
            } catch (NumberFormatException dateException) {
                LogUtils.logInfo("date value parse error " + dateException.getMessage());
                return;
            }
            if (dateDialog == null) {
                showDateDialog(year, month, day);
            } else {
                if (dateDialog.isShowing()) {
                    dateDialog.dismiss();
                } else {
                    showDateDialog(year, month, day);
                    dateDialog.show();
                }
            }
        }

        /**
         * Builds the numeric editor for the clicked row. The text field is seeded with the current
         * value, limited by decimal places and value mode, and given a range hint from val_range.
         * ParamSetDialog then validates and writes. The dialog is kept in editDialog and is not
         * cancelable.
         */
        private void showEditDialog(String attId) {
            final EditText editText;
            View inputDialog = LayoutInflater.from(context).inflate(
                    R.layout.dialog_edit,
                    null);
            editText = (EditText) inputDialog
                    .findViewById(R.id.setting_edit);
            TextView rangeTip = (TextView) inputDialog
                    .findViewById(R.id.rang_tv);

            // 12523 uses numeric password input. The field is emptied further down and the hint
            // shows the remaining tries from pinRemainTimes.
            if (String.valueOf(12523).equalsIgnoreCase(attId)) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            }

            String strVal;
            // A value equal to the fail_confirm_parame text is replaced by "0", so the field
            // always starts with a number.
            if (context.getResources().getString(R.string.fail_confirm_parame)
                    .equals(
                            itemList.get(position).get("attr_value"))) {
                strVal = "0";
            } else {
                strVal = itemList.get(position).get("attr_value");
            }

            final String modLength = itemList.get(position).get("mod_length");
            applyRangeWarning(position, strVal, inputDialog);
            editText.setText(strVal);
            editText.setKeyListener(new NumericKeyListener());

            // 12605 and 12606 allow 10 decimal places; every other row uses its mod_length string.
            String acturalModLength = isSpecialDateAttr(attId) ? "10" : modLength;
            DecimalPlaceWatcher decimalWatcher = new DecimalPlaceWatcher(acturalModLength, editText);
            // attr_val_type must be numeric; it sets the watcher's mode and a bad value throws
            // NumberFormatException here.
            decimalWatcher.setMode(Integer.parseInt(itemList.get(position)
                    .get("attr_val_type")));
            editText.addTextChangedListener(decimalWatcher);

            String rang = parseRange(attId);
            if (String.valueOf(12523).equalsIgnoreCase(
                    attId)) {
                rangeTip.setText(context
                        .getString(R.string.pin_input_remain_times)
                        + pinRemainTimes);
                editText.setText("");
            } else {
                rangeTip.setText(context.getResources().getString(
                        R.string.input_range_hint_tv)
                        + rang);
            }

            editText.setSelection(editText.getText().toString().length());
            applyLayoutStyle(inputDialog);
            ParamSetDialog paramdialog = new ParamSetDialog(this, context, attrName,
                    inputDialog, context.getResources().getString(
                    R.string.cancel),
                    context.getResources().getString(R.string.set_str), true, true, inputDialog, rang, attId,
                    editText);
            editDialog = paramdialog;
            editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The current activity from InverterConfig supplies the input method service,
                    // so the keyboard follows whichever activity is in front.
                    InputMethodManager imm = (InputMethodManager)
                            InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager)
                            InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            editText.getWindowToken(), 0);
                }
            });
            editDialog.setCancelable(false);
            editDialog.show();

        }

        final boolean isSyncEnabled() {
            RegisterData regdata = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(activity,
                    44123, 1, 1, 1);

            if (regdata != null && regdata.isSuccess()) {
                LogUtils.logInfo("registerData.isSuccess() = " + regdata.getData());
                if ("0".equalsIgnoreCase(regdata.getData())) {
                    return true;
                }
                if ("1".equalsIgnoreCase(regdata.getData())) {
                    return false;
                }
                return false;
            }
            return false;
        }

        final boolean isSpecialDateAttr(String attId) {
            // True only for attr ids 12605 and 12606, compared ignoring case.
            return attId.equalsIgnoreCase(String.valueOf(12605))
                    || attId.equalsIgnoreCase(String.valueOf(12606));
        }

        /**
         * Ignores its argument and returns the clicked row's val_range, which may be null or
         * empty.
         */
        private String parseRange(String attId) {
            return itemList.get(position).get(
                    "val_range");
        }

        /**
         * 文本设置对话框
         *
         * @param attrId
         */
        private void showTextEditDialog(
                String attrId) {
            // Builds the text editor dialog. addr_length sets the length limits, and the field
            // setup below differs by id: password rows, digits only, email, server list, or
            // generic text with a watcher.
            final EditText editText;
            EditText editPassword;
            ListView list;
            TextView rangeTip;
            View inputDialog = LayoutInflater.from(context).inflate(
                    R.layout.dialog_text_edit,
                    null);
            editText = (EditText) inputDialog
                    .findViewById(R.id.setting_edit);
            editPassword = (EditText) inputDialog
                    .findViewById(R.id.setting_edit_pw);
            list = (ListView) inputDialog
                    .findViewById(R.id.server_list);
            editPassword.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);
            rangeTip = (TextView) inputDialog
                    .findViewById(R.id.rang_tv);
            // addr_length must be numeric here; several limits below are twice this value, so 10
            // allows 20 characters.
            int length = Integer.parseInt(itemList.get(position).get(
                    "addr_length"));
            if (attrId.equals("6053") || attrId.equals("6064") || attrId.equals("13009")) {
                editText.setVisibility(View.GONE);
                editPassword.setVisibility(View.VISIBLE);
                // Password rows hide the plain field and edit a separate password field that
                // accepts only the listed ASCII characters; the current value is not copied in.
                editPassword.setKeyListener(new NumberKeyListener() {
                    @Override
                    protected char[] getAcceptedChars() {
                        return "0123456789.-+~!@#$%^&*()abcdefghijklmnopqrstuvwxyz,/ABCDEFGHIJKLMNOPQRSTUVWXYZ[]{}<>?:;'\""
                                .toCharArray();
                    }

                    @Override
                    public int getInputType() {
                        return 12288;
                    }
                });
            } else if (attrId.equals("14179")) {
                // Row 14179 accepts digits only, up to twice addr_length characters, with the
                // phone keypad.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                        2 * length)});
                editText.setKeyListener(new NumberKeyListener() {
                    @Override
                    protected char[] getAcceptedChars() {
                        return "0123456789".toCharArray();
                    }

                    @Override
                    public int getInputType() {
                        return InputType.TYPE_CLASS_PHONE;
                    }
                });
                editText.setText(itemList.get(position).get("attr_value"));
            } else if (attrId.equals("6066") || attrId.equals("6067")
                    || attrId.equals("6068") || attrId.equals("6069")
                    || attrId.equals("6070") || attrId.equals("6071")) {
                // Email rows get a length cap of twice addr_length and the email input type; the
                // address is checked again on confirm.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                        2 * length)});
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                editText.setText(itemList.get(position).get("attr_value"));
            } else if (String.valueOf(14124).equals(
                    attrId)) {
                // Row 14124 shows a list holding extraServer when it is set. Tapping an entry
                // copies it into the field, and no length filter or watcher is added.
                editText.setText(itemList.get(position).get("attr_value"));
                list.setVisibility(View.VISIBLE);
                final List<String> addresses = new ArrayList<String>(1);
                if (!TextUtils.isEmpty(extraServer)) {
                    addresses.add(extraServer);
                }
                list.setAdapter(new ArrayAdapter<String>(context,
                        R.layout.array_adapter_item,
                        addresses));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> ad, View view, int pos,
                                            long id) {
                        if (!addresses.isEmpty()) {
                            editText.setText(addresses.get(pos));
                        }
                    }
                });
            } else {
                editText.setText(itemList.get(position).get("attr_value"));
                addTextWatcher(attrId, editText, length);
            }

            // The range hint is hidden when val_range is empty; otherwise its raw text is shown.
            if (TextUtils.isEmpty(itemList.get(position).get("val_range"))) {
                rangeTip.setVisibility(View.GONE);
            } else {
                rangeTip.setText(itemList.get(position).get("val_range"));
            }

            showPairEditDialog(inputDialog, editText, editPassword, null);
        }

        /**
         * Rows 20008 to 20011 get a length cap and a regex filter; every other row gets an
         * InputValidationWatcher instead. The watcher takes mode 0 for the listed name rows and 1
         * for the rest.
         */
        private void addTextWatcher(String attrId, EditText editText, int length) {
            if ("20008".equals(attrId)
                    || "20009".equals(attrId)
                    || "20010".equals(attrId)
                    || "20011".equals(attrId)) {
                // Allowed characters: letters, digits and !@*_=/-{}[].; one disallowed character
                // rejects the whole inserted chunk.
                String regex = "[0-9A-Za-z!@*_=/\\-\\{\\}\\[\\]\\.]+";
                final Pattern p = Pattern.compile(regex,
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                // 创建一个正则表达式滤镜...
                InputFilter ipInputFilter = new InputFilter() {

                    @Override
                    public CharSequence filter(CharSequence source, int start,
                                               int end, Spanned destination, int dstart, int dend) {
                        // Returning "" drops the inserted text and null keeps it, as InputFilter
                        // requires. A hint dialog is shown when non-empty input is rejected.
                        Matcher matcher = p.matcher(source);
                        LoadingDialog2 dialog = new LoadingDialog2(
                                context,
                                context.getResources().getString(
                                        R.string.input_error_hint), false);
                        if (!matcher.matches()) {
                            // 如果输入错误，这些字符串会被丢弃...
                            if (!TextUtils.isEmpty(source)
                                    && !dialog.isShowing()) {
                                dialog.show();
                            }
                            return "";
                        }
                        return null;
                    }
                };
                editText.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(2 * length), ipInputFilter});
                // 20011 starts empty instead of showing the stored value, while the other three
                // rows start with their current value.
                if ("20011".equals(attrId)) {
                    editText.setText(null);
                } else {
                    editText.setText(itemList.get(position).get(
                            "attr_value"));
                }
            } else {
                if (attrId.equals("6051")
                        || attrId.equals("6052")
                        || attrId.equals("6062")
                        || attrId.equals("6063")
                        || "14124".equals(attrId)
                        || "14180".equals(attrId)) {
                    editText.addTextChangedListener(new InputValidationWatcher(
                            context, editText, length, 0, true));
                } else {
                    editText.addTextChangedListener(new InputValidationWatcher(
                            context, editText, length, 1, true));
                }

            }
        }

        /**
         * Show IP Edit Dialog
         */
        private void showIpEditDialog() {
            // Edits a dotted value as four fields. Each field has a NumberRangeWatcher with
            // ip_out_of_scope, and the first three are also given the next field.
            final EditText ed1;
            final EditText ed2;
            final EditText ed3;
            final EditText ed4;
            View inputDialog = LayoutInflater.from(context).inflate(
                    R.layout.dialog_ip_edit,
                    null);
            ed1 = (EditText) inputDialog.findViewById(R.id.et1);
            ed2 = (EditText) inputDialog.findViewById(R.id.et2);
            ed3 = (EditText) inputDialog.findViewById(R.id.et3);
            ed4 = (EditText) inputDialog.findViewById(R.id.et4);

            ed1.addTextChangedListener(new NumberRangeWatcher(context, ed1,
                    R.string.ip_out_of_scope, 1, ed2));
            ed2.addTextChangedListener(new NumberRangeWatcher(context, ed2,
                    R.string.ip_out_of_scope, 1, ed3));
            ed3.addTextChangedListener(new NumberRangeWatcher(context, ed3,
                    R.string.ip_out_of_scope, 1, ed4));
            ed4.addTextChangedListener(new NumberRangeWatcher(context, ed4,
                    R.string.ip_out_of_scope, 1));

            String ip = itemList.get(position).get(
                    "attr_value");

            // Exactly four dot-separated parts fill the fields; any other shape, such as an empty
            // value, starts all four at "0".
            String[] ruleIP = ip.split("\\.");
            if (ruleIP != null && ruleIP.length == 4) {
                ed1.setText(ruleIP[0]);
                ed2.setText(ruleIP[1]);
                ed3.setText(ruleIP[2]);
                ed4.setText(ruleIP[3]);
            } else {
                ed1.setText("0");
                ed2.setText("0");
                ed3.setText("0");
                ed4.setText("0");
            }

            // Tapping a field moves the cursor to its end so new digits are appended.
            ed1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ed1.setSelection(ed1.getText().length());
                }
            });

            ed2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ed2.setSelection(ed2.getText().length());
                }
            });

            ed3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ed3.setSelection(ed3.getText().length());
                }
            });

            ed4.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ed4.setSelection(ed4.getText().length());
                }
            });

            applyLayoutStyle(inputDialog);
            CustomViewDialog customdialog = new CustomViewDialog(
                    context,
                    attrName, inputDialog, context
                    .getResources().getString(R.string.cancel),
                    context.getResources()
                            .getString(R.string.set_str), true, true) {

                @Override
                public void onRightClick() {
                    // flagD is raised while the value is assembled and sent, and lowered after the
                    // dialog is dismissed.
                    super.onRightClick();
                    MyApplication.setFlagD(true);

                    String attrName = itemList.get(position).get(
                            "attr_name");
                    int register = Integer.parseInt(itemList.get(
                            position).get("register"));
                    int addrLength = Integer.parseInt(itemList.get(
                            position).get("addr_length"));
                    int modLength = Integer.parseInt(itemList.get(
                            position).get("mod_length"));

                    String ip1 = ed1.getText().toString();
                    String ip2 = ed2.getText().toString();
                    String ip3 = ed3.getText().toString();
                    String ip4 = ed4.getText().toString();

                    // The four fields are joined with dots exactly as typed; no further checks are
                    // made here.
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(ip1);
                    buffer.append(".");
                    buffer.append(ip2);
                    buffer.append(".");
                    buffer.append(ip3);
                    buffer.append(".");
                    buffer.append(ip4);

                    sendIpSetting(attrName, register, addrLength, modLength,
                            buffer);

                    InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity()
                            .getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            ed1.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(
                            ed2.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(
                            ed3.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(
                            ed4.getWindowToken(), 0);

                    dismiss();

                    MyApplication.setFlagD(false);
                }

                // Writes the joined text on a worker thread. A non-null result sends message 3
                // with the position and the text as data; a null result only hides the progress.
                private void sendIpSetting(final String attr_Name,
                                           final int register_IP, final int addr_Length,
                                           final int mod_Length, final StringBuffer buffer) {
                    ProgressUtil
                            .showProgress(
                                    context.getResources().getString(
                                            R.string.set_config_msg), false);

                    new Thread() {

                        @Override
                        public void run() {
                            RegisterData registerValue = dataService
                                    .fetchRegisterValue(register_IP, addr_Length,
                                            buffer.toString(), mod_Length);

                            if (registerValue != null) {
                                if (handler != null) {
                                    Message msg = handler
                                            .obtainMessage();
                                    msg.what = 3;
                                    msg.arg1 = position;
                                    registerValue.setData(buffer.toString());
                                    msg.obj = registerValue;
                                    handler.sendMessage(msg);
                                }
                                LogUtils.reportSuccess("Configuration Parameters: "
                                        + attr_Name + "->"
                                        + String.valueOf(buffer)
                                        + "  Result->" + registerValue
                                        .isSuccess());

                            }
                            ProgressUtil.hideProgress();
                        }
                    }.start();
                }

                @Override
                public void onLeftClick() {
                    // Keyboards for all four fields are hidden before the default cancel handling
                    // runs.
                    InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity()
                            .getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            ed1.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(
                            ed2.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(
                            ed3.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(
                            ed4.getWindowToken(), 0);
                    super.onLeftClick();
                }
            };
            customdialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The first field's text is selected on show so typing replaces it.
                    ed1.setSelectAllOnFocus(true);
                    ed1.selectAll();
                    InputMethodManager imm = (InputMethodManager)
                            InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(ed1, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            customdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager)
                            InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            ed1.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(
                            ed2.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(
                            ed3.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(
                            ed4.getWindowToken(), 0);

                }
            });

            customdialog.setCancelable(false);
            customdialog.show();
        }

        /**
         * show hour/minute Dialog, value stored as minutes of the day
         */
        private void showTimeDialog() {
            // The value holds minutes since midnight, as in getView. For example, 450 opens the
            // picker at 7:30. A non-numeric value throws NumberFormatException.
            String strVal = itemList.get(position).get(
                    "attr_value");
            int time = Integer.parseInt(strVal);
            int hour = time / 60;
            int minute = time % 60;

            final String attrName = itemList.get(position).get(
                    "attr_name");
            final int register = Integer.parseInt(itemList.get(
                    position).get("register"));
            final int addrLength = Integer.parseInt(itemList.get(
                    position).get("addr_length"));
            final int modLength = Integer.parseInt(itemList.get(
                    position).get("mod_length"));
            int style = MyApplication.getDialogStyle();
            final DatePickerDialog pickerDialog = new DatePickerDialog(
                    context, hour, minute, 0, 22, 0, 23, 3, style);

            // 设置监听
            pickerDialog.setConfirmListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The picker returns "H:M". The worker turns it back into minutes, so "07:30"
                    // is written as "450", and the same minutes string is the message data.
                    final String dateString = pickerDialog.getDateString();
                    LogUtils.logInfo("to set time value:"
                            + dateString);
                    ProgressUtil
                            .showProgress(
                                    context.getResources().getString(
                                            R.string.set_config_msg), false);

                    new Thread() {

                        @Override
                        public void run() {
                            String[] parts = dateString.split(":");
                            String minutes = "" + (Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]));
                            RegisterData registerValue = dataService
                                    .fetchRegisterValue(register, addrLength,
                                            minutes, modLength);
                            if (registerValue != null) {
                                if (handler != null) {
                                    Message msg = handler
                                            .obtainMessage();
                                    msg.what = 3;
                                    msg.arg1 = position;
                                    registerValue.setData(minutes);
                                    msg.obj = registerValue;
                                    handler.sendMessage(msg);
                                }
                                LogUtils.reportSuccess("Configuration Parameters: "
                                        + attrName + "->" + minutes + "  Result->"
                                        + registerValue.isSuccess());
                            }
                            ProgressUtil.hideProgress();
                        }
                    }.start();
                }
            });

            // The back action has no extra work; the dialog's own handling closes it.
            pickerDialog.setBackListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            pickerDialog.show();
        }

        /**
         * show spinner Dialog
         *
         * @param hour   the hour of time
         * @param minute the minute of time
         * @param second the second of time
         */
        private void showTimeSpinner(int hour, int minute, int second) {
            int style = MyApplication.getDialogStyle();
            // The picker is rebuilt on every call and stored in timeDialog, which
            // toggleHourMinuteDialog uses to tell whether it is showing.
            timeDialog = new DatePickerDialog(context, hour, minute, second, 22, style);

            // 设置监听
            timeDialog.setConfirmListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String dateString = timeDialog.getDateString();
                    LogUtils.logInfo("to set time value:"
                            + dateString);
                    final int register = Integer.parseInt(itemList.get(
                            position).get("register"));
                    final int addrLength = Integer.parseInt(itemList.get(
                            position).get("addr_length"));
                    final int modLength = Integer.parseInt(itemList.get(
                            position).get("mod_length"));

                    // The date is taken from the row just above this one, so the time row must
                    // follow its date row. An "N/A" date is replaced by a fixed default date. The
                    // write is "date time" combined, while the message data is only the time
                    // string.
                    sendTimeValue(dateString, register, addrLength,
                            modLength,
                            (!"N/A".equals(itemList.get(
                                    position - 1).get(
                                    "attr_value")) ? itemList.get(
                                    position - 1).get(
                                    "attr_value") : "1979-01-01")
                                    + " " + dateString);
                }

                private void sendTimeValue(final String timeValue,
                                           final int register_Time, final int addr_Length,
                                           final int mod_Length, final String dateTime) {
                    ProgressUtil
                            .showProgress(
                                    context.getResources().getString(
                                            R.string.set_config_msg), false);

                    new Thread() {

                        @Override
                        public void run() {
                            // timeLong is built from the combined "date time" string as epoch
                            // seconds, and the local time zone offset is subtracted before
                            // writing. If the parse fails, nothing is written.
                            String timeLong = HexConvertUtil
                                    .timeRangeToEpochSeconds(dateTime, 0, 0);
                            // 减掉时区之前的时间
                            long timeZone = NumberFormatUtil
                                    .getCityTimeDeviation(activity);
                            long hexZone;
                            try {
                                hexZone = Long.parseLong(timeLong)
                                        - timeZone;

                            } catch (NumberFormatException parseException) {
                                LogUtils.logInfo(
                                        "timeLong to Long exception :"
                                                + parseException.getMessage());
                                ToastUtil.showToast(context.getString(R.string.setting_date_error));
                                ProgressUtil.hideProgress();
                                return;
                            }
                            RegisterData registerValue = dataService
                                    .fetchRegisterValue(register_Time, addr_Length, "" + hexZone, mod_Length);
                            if (registerValue != null) {
                                if (handler != null) {
                                    Message msg = handler
                                            .obtainMessage();
                                    msg.what = 3;
                                    msg.arg1 = position;
                                    registerValue.setData(timeValue);
                                    msg.obj = registerValue;
                                    handler.sendMessage(msg);
                                }
                                LogUtils.reportSuccess("Configuration Parameters: "
                                        + attrName + "->" + timeLong + "  Result->"
                                        + registerValue.isSuccess());
                            }
                            ProgressUtil.hideProgress();
                        }
                    }.start();
                }
            });

            timeDialog.setBackListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            timeDialog.show();
        }

        /**
         * show Date Dialog
         *
         * @param year year
         * @param month month
         * @param day  day
         */
        private void showDateDialog(int year, final int month,
                                    final int day) {

            int style = MyApplication.getDialogStyle();
            // The picker is rebuilt on every call and stored in dateDialog for the showing check
            // in toggleDateDialog.
            dateDialog = new DatePickerDialog(context, year, month, day, 11, style);

            dateDialog.setBackListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dateDialog.setConfirmListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String dateString = dateDialog.getDateString();
                    LogUtils.logInfo("to set date value:"
                            + dateString);
                    final int register = Integer.parseInt(itemList.get(
                            position).get("register"));
                    final int addrLength = Integer.parseInt(itemList.get(
                            position).get("addr_length"));
                    final int modLength = Integer.parseInt(itemList.get(
                            position).get("mod_length"));

                    // The time is taken from the row just below this one, so the date row must
                    // precede its time row. An "N/A" time becomes "00:00:00".
                    sendDateValue(dateString, register, addrLength,
                            modLength,
                            dateString + " "
                                    + (!"N/A".equals(itemList.get(
                                    position + 1).get(
                                    "attr_value")) ? itemList.get(
                                    position + 1).get(
                                    "attr_value") : "00:00:00"));
                }

                private void sendDateValue(final String dateValue,
                                           final int register_Data, final int addr_Length,
                                           final int mod_Length, final String dateTime) {
                    ProgressUtil
                            .showProgress(
                                    context.getResources().getString(
                                            R.string.set_config_msg), false);

                    new Thread() {

                        @Override
                        public void run() {
                            LogUtils.logInfo("date:" + dateTime);
                            String timeLong = HexConvertUtil
                                    .timeRangeToEpochSeconds(dateTime, 0, 0);
                            try {
                                // An empty timeLong skips the range check and then fails the parse
                                // below, so a toast is shown and nothing is written.
                                if (!TextUtils.isEmpty(timeLong)) {
                                    long longValue = Long
                                            .parseLong(timeLong);
                                    // The bounds apply to the combined value before the time-zone
                                    // deviation is subtracted; out-of-range dates show
                                    // setting_date_error on the UI thread.
                                    if (longValue < TIME_VALID_LOWER_BOUND
                                            || longValue > TIME_VALID_UPPER_BOUND) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtil.showToast(context.getString(R.string.setting_date_error));
                                            }
                                        });
                                        ProgressUtil.hideProgress();
                                        return;
                                    }
                                }
                            } catch (Exception dateException) {
                                LogUtils.logInfo(TIME_FORMAT_EXCEPTION
                                        + timeLong + "," + dateException.getMessage());
                            }
                            // 减掉时区之前的时间
                            long timeZone = NumberFormatUtil
                                    .getCityTimeDeviation(activity);
                            // The city time deviation from NumberFormatUtil is subtracted from the
                            // epoch seconds and the difference is written. The message data is
                            // only the date string.
                            long hexZone = 0;
                            try {
                                hexZone = Long.parseLong(timeLong)
                                        - timeZone;
                            } catch (NumberFormatException parseException) {
                                LogUtils.logInfo(
                                        "timeLong to Long exception:"
                                                + parseException.getMessage());
                                ToastUtil.showToast(context.getString(R.string.setting_date_error));
                                ProgressUtil.hideProgress();
                                return;
                            }

                            RegisterData registerValue = dataService
                                    .fetchRegisterValue(register_Data, addr_Length,
                                            "" + hexZone, mod_Length);
                            if (registerValue != null) {
                                if (handler != null) {
                                    Message msg = handler
                                            .obtainMessage();
                                    msg.what = 3;
                                    msg.arg1 = position;
                                    registerValue.setData(dateValue);
                                    msg.obj = registerValue;
                                    handler.sendMessage(msg);
                                }
                                LogUtils.reportSuccess("Configuration Parameters: "
                                        + attrName + "->"
                                        + timeLong
                                        + "  Result->" + registerValue
                                        .isSuccess());
                            }
                            ProgressUtil.hideProgress();
                        }
                    }.start();
                }

            });
            dateDialog.show();
        }

        /**
         * show Pair Edit Dialog
         *
         * @param inputDialog
         *            输入对话框
         * @param editText
         *            编辑文本
         * @param editPassword
         *            密码编辑
         * @param values
         *            unused
         */
        private void showPairEditDialog(View inputDialog,
                                        final EditText editText, final EditText editPassword,
                                        int[] values) {
            // The shared confirm and cancel dialog for text rows. The values argument is never
            // read. Confirm validates by attr id and then writes on a worker thread.
            CustomViewDialog customdialog = new CustomViewDialog(
                    context,
                    attrName, inputDialog, context
                    .getResources().getString(R.string.cancel),
                    context.getResources()
                            .getString(R.string.set_str), true, true) {

                @Override
                public void onRightClick() {
                    super.onRightClick();
                    final String rightContent = editText.getText().toString();
                    // An apostrophe is rejected for every text row before any id-specific check.
                    if (rightContent.contains("'")) {
                        ToastUtil.showToast(context.getResources().getString(
                                R.string.input_error_hint));
                        return;
                    }
                    String attrId = itemList.get(position).get("attr_id");

                    // Only 13009 has extra password rules; see validateInput.
                    if (!validateInput(attrId)) {
                        return;
                    }
                    // 14124 rejects any colon in the value.
                    if (String.valueOf(14124).equals(attrId)
                            && rightContent.contains(":")) {
                        ToastUtil.showToast(context.getResources().getString(
                                R.string.input_error_hint));
                        return;
                    }

                    // 邮箱地址合法性验证
                    if ("6066".equals(attrId)
                            || "6067".equals(attrId)
                            || "6068".equals(attrId)
                            || "6069".equals(attrId)
                            || "6070".equals(attrId)
                            || "6071".equals(attrId)) {
                        // An empty email is allowed, so clearing an address is still written.
                        if (!TextUtils.isEmpty(rightContent)) {
                            if (!AttrRangeService
                                    .isValidEmail(rightContent)) {
                                ToastUtil.showToast(context
                                        .getResources()
                                        .getString(
                                                R.string.input_email_hint));
                                return;
                            }
                        }
                    }// 用户名称合法性验证
                    else if ("6051".equals(attrId)
                            || "6052".equals(attrId)
                            || "6062".equals(attrId)
                            || "6063".equals(attrId)
                            || "14124".equals(attrId)) {
                        if (!TextUtils.isEmpty(rightContent)) {
                            if (!AttrRangeService
                                    .isValidName(rightContent)) {
                                ToastUtil
                                        .showToast(context
                                                .getResources()
                                                .getString(
                                                        R.string.input_error_hint));
                                return;
                            }
                        }

                    }// 密码验证
                    else if ("6053".equals(attrId)
                            || "6064".equals(attrId)) {
                        LogUtils.logInfo("attrId is 6053 or 6064");
                    }// 其他信息合法性验证
                    else if (!TextUtils.isEmpty(rightContent)) {
                        if (AttrRangeService.hasIllegalChars(rightContent)) {
                            ToastUtil
                                    .showToast(context
                                            .getResources()
                                            .getString(
                                                    R.string.input_error_hint));
                            return;
                        }
                    }
                    ProgressUtil
                            .showProgress(
                                    context.getResources().getString(
                                            R.string.set_config_msg), false);
                    new Thread() {
                        @Override
                        public void run() {
                            // The progress shown on the UI thread before the worker starts is
                            // hidden once writeValue returns, whatever the result.
                            writeValue(rightContent);
                            ProgressUtil.hideProgress();
                        }

                        private void writeValue(String messageValue) {
                            String attrName = itemList.get(
                                    position).get(
                                    "attr_name");
                            // register, addr_length and mod_length must be numeric; a parse
                            // failure ends the worker before any write.
                            final int register = Integer.parseInt(itemList.get(
                                    position).get("register"));

                            final int addrLength = Integer.parseInt(itemList.get(
                                    position).get("addr_length"));
                            final int modLength = Integer.parseInt(itemList.get(
                                    position).get("mod_length"));
                            LogUtils.logInfo("register:"
                                    + register + "--addrLength:"
                                    + addrLength + "--modLength:"
                                    + modLength);

                            RegisterData registerValue;

                            String messageVal = trimValue(messageValue, register);

                            String attrIdValue = itemList.get(
                                    position).get("attr_id");
                            // Password rows write the password field's text untrimmed; all other
                            // rows write the trimmed text from trimValue.
                            if ("6053".equals(attrIdValue)
                                    || "6064".equals(attrIdValue)
                                    || String.valueOf(13009).equals(attrIdValue)) {
                                // SmartLogger User password settings processing
                                registerValue = dataService.fetchRegisterValue(register, addrLength,
                                        editPassword.getText().toString(), modLength);
                            } else {
                                registerValue = dataService.fetchRegisterValue(register, addrLength, messageVal, modLength);
                            }
                            // Called with the trimmed text for every row whatever the write
                            // result; it only acts when the register is 41789.
                            registerNetworkPort(register, messageVal);

                            if (registerValue != null) {
                                if (handler != null) {
                                    Message msg = handler
                                            .obtainMessage();
                                    msg.what = 3;
                                    msg.arg1 = position;
                                    registerValue
                                            .setData(messageVal);
                                    msg.obj = registerValue;
                                    handler.sendMessage(msg);
                                }
                                // 20011 is a password item, keep it out of the log
                                String logValue = "20011".equals(attrIdValue) ? "******" : messageVal;
                                LogUtils.reportSuccess("Configuration Parameters: "
                                        + attrName + "->"
                                        + logValue + "  Result->"
                                        + registerValue.isSuccess());

                                LogUtils.logInfo("Configuration Parameters: "
                                        + attrName + "->"
                                        + logValue + "  Result->"
                                        + registerValue.isSuccess());
                            }
                        }

                        /**
                         * for special value
                         *
                         * @return trim value
                         * @param register used to special processing.
                         */
                        private String trimValue(String str, int register) {
                            // Examples: "  abc" becomes "abc"; three spaces become one space; on
                            // register 41403 "a b c" becomes "abc". Trailing spaces are never
                            // removed.
                            String replyValue;
                            // When InverterConfig.isBlank(str) is true, an empty string is written.
                            if (InverterConfig.isBlank(str)) {
                                replyValue = "";
                            } else if (register == 41403
                                    && str.contains(" ")) {
                                replyValue = str.replace(" ", "");
                            } else {
                                // strip leading spaces; an all-space value keeps its last space
                                int lastSpace = 0;
                                // i stops at the first non-space. If the whole string is spaces, i
                                // falls back to the last space index, so one space remains.
                                int i = 0;
                                while (i < str.length()
                                        && str.subSequence(i, i + 1).toString().equals(" ")) {
                                    lastSpace = i;
                                    i++;
                                }
                                if (i >= str.length()) {
                                    i = lastSpace;
                                }
                                replyValue = str.subSequence(i,
                                        str.length()).toString();
                            }
                            return replyValue;
                        }
                    }.start();
                    InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden from the field that had focus: the password field for
                    // the secret rows and 20011, otherwise the text field.
                    if (!"6053".equals(attrId) && !"6064".equals(attrId)
                            && !"13009".equals(attrId) && !"20011".equals(attrId)) {
                        imm.hideSoftInputFromWindow(
                                editText.getWindowToken(), 0);
                    } else {
                        imm.hideSoftInputFromWindow(
                                editPassword.getWindowToken(), 0);
                    }
                    dismiss();
                }

                // For 13009 the password must be non-empty, 8 to 20 characters, free of Chinese
                // characters and made only of allowed characters; a 7-character entry shows
                // wlan_input_slpd_hint. Every other id passes.
                private boolean validateInput(String attrId) {
                    if (String.valueOf(13009).equals(attrId)) {
                        String rightContent = editPassword.getText().toString();
                        if (TextUtils.isEmpty(rightContent)) {
                            ToastUtil.showToast(context.getResources().getString(R.string.input_error_hint));
                            return false;
                        }
                        if (rightContent.length() > 20 || rightContent.length() < 8) {
                            ToastUtil.showToast(context.getResources().getString(R.string.wlan_input_slpd_hint));
                            return false;
                        }
                        if (PasswordRules.containsChinese(rightContent)) {
                            ToastUtil.showToast(context.getResources().getString(R.string.change_pwd_cn_error));
                            return false;
                        }
                        if (!PasswordRules.isValidChars(rightContent)) {
                            ToastUtil.showToast(context.getResources().getString(R.string.change_pwd_char_error));
                            return false;
                        }
                    }

                    return true;
                }

                @Override
                public void onLeftClick() {
                    InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Only 6053 and 6064 hide the keyboard from the password field here; other
                    // rows, 13009 included, hide it from the text field.
                    if ("6053".equals(itemList.get(
                            position).get("attr_id"))
                            || "6064".equals(itemList.get(
                            position).get("attr_id"))) {
                        imm.hideSoftInputFromWindow(
                                editPassword.getWindowToken(), 0);
                    } else {
                        imm.hideSoftInputFromWindow(
                                editText.getWindowToken(), 0);
                    }
                    super.onLeftClick();
                }

            };
            customdialog.setOnShowListener(new DialogInterface.OnShowListener() {


                @Override
                public void onShow(DialogInterface dialog) {

                    InputMethodManager imm = (InputMethodManager)
                            InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // For 6053 and 6064 the password field gets focus and selection on show; other
                    // rows use the text field.
                    if ("6053".equals(itemList.get(
                            position).get("attr_id"))
                            || "6064".equals(itemList.get(
                            position).get("attr_id"))) {
                        editPassword.setSelectAllOnFocus(true);
                        editPassword.selectAll();
                        imm.showSoftInput(editPassword, InputMethodManager.SHOW_IMPLICIT);
                    } else {
                        editText.setSelectAllOnFocus(true);
                        editText.selectAll();
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
            customdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    InputMethodManager imm = (InputMethodManager)
                            InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if ("6053".equals(itemList.get(
                            position).get("attr_id"))
                            || "6064".equals(itemList.get(
                            position).get("attr_id"))) {
                        imm.hideSoftInputFromWindow(
                                editPassword.getWindowToken(), 0);
                    } else {
                        imm.hideSoftInputFromWindow(
                                editText.getWindowToken(), 0);
                    }
                }
            });

            customdialog.setCancelable(false);
            customdialog.show();

        }
    }

    /**
     * 滑动开关点击处理
     */
    private class SlipSwitchClickListener implements View.OnClickListener {

        /**
         * 位置
         */
        private int position = 0;

        /**
         * 寄存器
         */
        private int register = 0;

        /**
         * 地址长度
         */
        private int addrLength = 0;

        /**
         * 修改长度
         */
        private int modLength = 0;

        /**
         * 属性Id
         */
        private int attrId = 0;

        /**
         * 属性名
         */
        private String attrName;

        /**
         * 构造函数
         *
         * @param it
         *            位置
         * @param rigist
         *            寄存器
         * @param addLength
         *            地址长度
         * @param mdLength
         *            修改长度
         * @param atName
         *            属性名
         */
        public SlipSwitchClickListener(int it, int rigist, int addLength,
                                       int mdLength, String atName) {
            // The attr id is parsed when the row is drawn; if it fails it stays 0, so the 6086 and
            // reboot checks do not match.
            this.position = it;
            this.register = rigist;
            this.addrLength = addLength;
            this.modLength = mdLength;
            this.attrName = atName;
            try {
                this.attrId = Integer.parseInt(itemList.get(it).get(
                        "attr_id"));
            } catch (NumberFormatException parseException) {
                LogUtils.logInfo("slipSwitchOnClickListener get attrId NumberFormatException:"
                        + parseException.getMessage());
            }
        }

        @Override
        public void onClick(View view) {
            // Clicks are ignored while any progress indicator is up, which keeps a second write
            // from starting before the first finishes.
            if (ClickDebouncer.isRapidClick() || ProgressUtil.isShowing()) {
                return;
            }
            if (!clickEnabled) {
                return;
            }
            clickEnabled = false;

            // A disabled 6086 reopens the gate before returning, because the normal reopen at the
            // end is skipped.
            if ((6086 == attrId) && !switchEnabled) {
                clickEnabled = true;
                ToastUtil.showToast(context.getString(R.string.unable_set));
                return;
            }
            if (accessMode == 1) {
                // The tag holds the drawn state; "off" means this tap turns the switch on.
                final String status = (String) view.getTag();
                // Some changes ask first: 41216 and 41825 when turning on, 41196 when turning off,
                // and 42126, 42065, 42113 and 40031 in either direction, with 42113 and 40031
                // using a different hint. Other registers write at once.
                if ((register == 41216
                        || register == 41825) && "off".equals(status)) {
                    String message = context.getString(
                            R.string.link_enable_hint);
                    showConfirmDialog(status, message);
                } else if (register == 41196 && "on".equals(status)) {
                    String message = context.getString(
                            R.string.not_using_ssl_hint);
                    showConfirmDialog(status, message);
                } else if (register == 42126
                        || register == 42065
                        || register == 42113
                        || register == 40031) {
                    String message = context.getString(
                            R.string.change_pqo_setting);
                    if (register == 42113
                            || register == 40031) {
                        message = context.getString(
                                R.string.change_strongadaptability_setting);
                    }
                    showConfirmDialog(status, message);
                } else {
                    sendSwitchCommand(status);
                }
            } else {
                ToastUtil.showToast(context
                        .getString(R.string.disconnect_set_fail));
            }
            clickEnabled = true;
        }

        /**
         * The confirm dialog can only be closed by its buttons, and only the positive button
         * writes.
         */
        private void showConfirmDialog(final String status, final String message) {
            TipDialog dialog = new TipDialog(context, message, true, true) {
                @Override
                public void onPositiveClick() {
                    sendSwitchCommand(status);
                    dismiss();
                }
            };
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }

        /**
         * The progress indicator is hidden after the worker, except for attr 6086 on register
         * 40004, where runSwitchCommand hides it only on a failed result.
         */
        private void sendSwitchCommand(final String status) {
            ProgressUtil.showProgress(
                    context.getResources()
                            .getString(R.string.set_config_msg), false);
            new Thread() {
                @Override
                public void run() {
                    runSwitchCommand(status);
                    if (6086 != attrId || register != 40004) {
                        ProgressUtil.hideProgress();
                    }
                }

                private void runSwitchCommand(String status) {
                    String valueLog = "0";
                    RegisterData registerValue;
                    // "on" writes "0" (logged Close) and "off" writes "1" (logged Open). Any other
                    // tag writes nothing and leaves the result null.
                    if ("on".equals(status)) {
                        valueLog = "Close";
                        registerValue = dataService.fetchRegisterValue(
                                register, addrLength, "0", modLength);
                    } else if ("off".equals(status)) {
                        valueLog = "Open";
                        registerValue = dataService.fetchRegisterValue(
                                register, addrLength, "1", modLength);
                    } else {
                        registerValue = null;
                    }
                    if (registerValue != null) {
                        LogUtils.reportSuccess("Configuration Parameters: "
                                + attrName + "->" + valueLog
                                + "  Result->" + registerValue.isSuccess());
                    }

                    int msgValue = 3;
                    // For reboot-type registers, success changes the message to 6 and shows
                    // set_success; failure shows the error text and keeps message 3.
                    if (isRebootRegister(attrId, register)) {
                        if (registerValue == null
                                || !registerValue.isSuccess()) {
                            if (registerValue != null) {
                                ProgressUtil.hideProgress();
                                ToastUtil.showToast(registerValue.getErrMsg());
                            }
                        } else {
                            msgValue = 6;
                            ToastUtil
                                    .showToast(context
                                            .getString(R.string.set_success));
                        }
                    }
                    // msgValue is 6 only after a success, so this test passes whenever a handler
                    // is set. The message is sent 500 ms later, and its obj may be null when no
                    // write happened.
                    if (((registerValue != null && registerValue.isSuccess()) || msgValue == 3)
                            && (handler != null)) {
                        Message msg = handler.obtainMessage();
                        msg.what = msgValue;
                        msg.arg1 = position;
                        msg.obj = registerValue;
                        handler.sendMessageDelayed(msg, 500L);
                    }
                }
            }.start();
        }

    }

    /**
     * 命令按钮点击处理
     */
    private class ButtonClickListener implements View.OnClickListener {
        /**
         * 位置
         */
        private int position;

        /**
         * 寄存器
         */
        private int regCode = 0;

        /**
         * 地址长度
         */
        private int addrLength = 0;

        /**
         * 修改长度
         */
        private int modLength = 0;

        /**
         * 属性名
         */
        private String attrName;

        /**
         * 构造函数
         *
         * @param it
         *            位置
         * @param rgCode
         *            寄存器
         * @param addLen
         *            地址长度
         * @param mdLen
         *            修改长度
         * @param atName
         *            属性名
         */
        public ButtonClickListener(int it, int rgCode, int addLen, int mdLen,
                                   String atName) {
            // Stores the values parsed when the row was drawn; the click uses them without reading
            // the list again.
            this.regCode = rgCode;
            this.addrLength = addLen;
            this.modLength = mdLen;
            this.attrName = atName;
            this.position = it;
        }

        @Override
        public void onClick(View view) {
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            if (!clickEnabled) {
                return;
            }
            clickEnabled = false;
            if (getAccessMode() == 1) {
                String tips = getSendCommandHint(regCode);
                // flagB is raised on every click in access mode 1, before the type of command is
                // known.
                MyApplication.setFlagB(true);
                // These registers go through PasswordDialogUtil with cmdType instead of the
                // confirm dialog used here.
                if (40200 == regCode
                        || 40201 == regCode
                        || 40205 == regCode
                        || 45016 == regCode
                        || 45017 == regCode
                        || 45031 == regCode
                        || 45020 == regCode) {
                    PasswordDialogUtil.showSmartLoggerPasswordDialog(
                            context,
                            context.getResources().getString(R.string.set_dialog_warn), tips,
                            regCode, cmdType);
                } else if (41888 == regCode) {
                    // 41888 is sent without confirmation or progress; sendConfigAsync treats it as
                    // an upgrade command and reports with message 9.
                    sendConfigAsync(position, regCode, addrLength,
                            modLength, attrName);
                } else {
                    // Any confirm dialog still open from an earlier button is closed first, so
                    // only one is ever showing.
                    if (confirmDialog != null && confirmDialog.isShowing()) {
                        confirmDialog.dismiss();
                    }

                    confirmDialog = new TipDialog(context, context
                            .getResources().getString(
                                    R.string.set_dialog_warn), tips, true, true) {
                        @Override
                        public void onPositiveClick() {
                            dismiss();
                            // After confirmation, 40203 shows a ProgressLoadingDialog, registers
                            // in the RegisterIdMap "register" group show nothing and are only
                            // logged, and all others show set_config_msg progress.
                            if (40203 == regCode) {
                                new ProgressLoadingDialog(
                                        context, false, false, null).show();
                            } else if (RegisterIdMap.registerGroups.get("register").contains(regCode)) {
                                LogUtils.logInfo("SPECIAL_BUTTON_LIST register:" + regCode);
                            } else {
                                ProgressUtil
                                        .showProgress(
                                                context.getResources()
                                                        .getString(
                                                                R.string.set_config_msg), false);
                            }
                            sendConfigAsync(position, regCode, addrLength,
                                    modLength, attrName);
                        }
                    };
                    confirmDialog.setCanceledOnTouchOutside(false);
                    confirmDialog.setCancelable(false);
                    confirmDialog.show();
                }
            } else {
                ToastUtil.showToast(context
                        .getString(R.string.disconnect_set_fail));
            }
            clickEnabled = true;
        }

    }

    /**
     * 复选框点击处理
     */
    private class CheckBoxClickListener implements View.OnClickListener {
        /**
         * 位置
         */
        private int position = 0;

        public CheckBoxClickListener(int it) {
            position = it;
        }

        @Override
        public void onClick(View view) {
            // A failed read blocks the toggle. A non-NA value also shows disable_sync, and NA rows
            // are ignored silently.
            String getValueFlag = itemList.get(position).get("get_value_flag");
            String attrValue = itemList.get(position).get("attr_value");
            if (getValueFlag != null && "false".equals(getValueFlag)) {
                if (!isNaValue(attrValue)) {
                    ToastUtil.showToast(context.getString(R.string.disable_sync));
                }
            } else {
                int register = Integer.parseInt(itemList.get(position).get("register"));
                int selected;
                // "0" becomes "1"; any other value, including "1", becomes "0". The shared row map
                // is changed in place, so the next redraw agrees with the icon.
                if ("0".equals(itemList.get(position).get("isSelect"))) {
                    itemList.get(position).put("isSelect", "1");
                    view.setBackgroundResource(R.drawable.check_box_select);
                    selected = 1;
                } else {
                    itemList.get(position).put("isSelect", "0");
                    view.setBackgroundResource(R.drawable.check_box_normal);
                    selected = 0;
                }
                if (handler != null) {
                    sendSelectMessage(register, selected);
                }
            }
        }

        /**
         * Sends message 7 with the position in arg1 and the new state (1 checked, 0 unchecked) in
         * arg2; the register is not included.
         */
        private void sendSelectMessage(int register, int selected) {
            Message msg = handler.obtainMessage();
            msg.what = 7;
            msg.arg1 = position;
            msg.arg2 = selected;
            handler.sendMessage(msg);
        }
    }

    /**
     * 异步重新读取某一项的寄存器值
     *
     * @param position
     *            位置
     */
    private void readRegisterAsync(final int position) {
        // The four fields are parsed on the calling thread, so a non-numeric field throws out of
        // the click before any read starts.
        final int register = Integer.parseInt(itemList.get(position)
                .get("register"));
        final int addrLength = Integer.parseInt(itemList.get(position)
                .get("addr_length"));
        final int modLength = Integer.parseInt(itemList.get(position)
                .get("mod_length"));
        final int attrvaltype = Integer.parseInt(itemList.get(position).get("attr_val_type"));
        new Thread() {
            @Override
            public void run() {
                ProgressUtil
                        .showProgress(
                                activity.getResources().getString(
                                        R.string.loading_msg), false);
                // Reads through the connection manager, using attr_val_type as the type argument.
                // A non-null result goes to the handler as message 5 with the position. The
                // progress is hidden whatever the result.
                RegisterData registerValue = MyApplication.getInstance()
                        .getConnectionManager()
                        .readRegisterByAddress(activity, register, addrLength, attrvaltype, modLength);

                if (registerValue != null && handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = 5;
                    msg.obj = registerValue;
                    msg.arg1 = position;
                    handler.sendMessage(msg);
                }

                ProgressUtil.hideProgress();
            }
        }.start();
    }

    /**
     * 显示名称，有单位时以较小的灰色字体附加单位
     *
     * @param convertView
     *            名称控件
     * @param attrName
     *            属性名
     * @param attrUnit
     *            单位
     */
    private void setNameWithUnit(int posi, TextView convertView, String attrName,
                                 String attrUnit) {
        // An empty or "NA" unit leaves the plain name. Otherwise the unit is appended in
        // parentheses and shown at 0.8 size in gray: "Voltage" with unit "V" becomes "Voltage(V)",
        // with the span covering characters 7 to 10.
        StringBuffer bufferSb = new StringBuffer();
        bufferSb.append(attrName);
        boolean addNameFlag = false;
        if (!TextUtils.isEmpty(attrUnit) && !"NA".equals(attrUnit)) {
            addNameFlag = true;
            bufferSb.append("(");
            bufferSb.append(attrUnit);
            bufferSb.append(")");
        }
        if (addNameFlag) {
            SpannableStringBuilder spanText = new SpannableStringBuilder(
                    bufferSb.toString());
            spanText.setSpan(new RelativeSizeSpan(0.8f), attrName.length(),
                    bufferSb.toString().length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_gray)),
                    attrName.length(), bufferSb.toString().length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            convertView.setText(spanText);
        } else {
            convertView.setText(bufferSb.toString());
        }
    }

    /**
     * 获取发送命令提示
     *
     * @param registerCode
     *            register
     * @return tips what the command used to do
     */
    private String getSendCommandHint(int registerCode) {
        // Register pairs share hints: 42731 and 45007 AFCI check, 40200 and 45016 on, 40201 and
        // 45017 off, 40205 and 45031 reset. 40203 has factory reset and 45020 clear data; any
        // other register gets send_this_cmd.
        if (42731 == registerCode || 45007 == registerCode) {
            return context.getResources().getString(
                    R.string.afci_check_tips);
        }
        if (40200 == registerCode || 45016 == registerCode) {
            return context.getResources().getString(R.string.send_on);
        }
        if (40201 == registerCode || 45017 == registerCode) {
            return context.getResources().getString(R.string.send_off);
        }
        if (40203 == registerCode) {
            return context.getResources().getString(
                    R.string.send_factroy_set);
        }
        if (40205 == registerCode || 45031 == registerCode) {
            return context.getResources().getString(
                    R.string.send_system_reset);
        }
        if (45020 == registerCode) {
            return context.getResources().getString(R.string.send_clear_data);
        }
        return context.getResources().getString(R.string.send_this_cmd);
    }

    /**
     * 异步下发命令
     *
     * @param position
     *            位置
     * @param regCode
     *            寄存器
     * @param addrLength
     *            地址长度
     * @param modeLength
     *            修改长度
     * @param attrName
     *            属性名
     */
    private void sendConfigAsync(final int position, final int regCode,
                                 final int addrLength, final int modeLength, final String attrName) {
        // Writes a single value to the command register on a worker thread and reports by toast,
        // dialog or handler message, depending on the register and the result.
        new Thread() {

            @Override
            public void run() {
                // Looper.prepare gives this thread a message queue. The dialogs below are shown
                // on the UI thread, and the looper is quit at the end so the thread ends.
                Looper.prepare();
                // The four upgrade registers write "1"; every other command writes "0".
                String regValue = isSlientUpgrade() ? "1" : "0";
                RegisterData registerValue = dataService
                        .fetchRegisterValue(regCode, addrLength, regValue,
                                modeLength);
                if (registerValue != null) {
                    LogUtils.logInfo("Configuration Parameters: "
                            + attrName + "-> 0  Result->"
                            + registerValue.isSuccess());
                    if (registerValue.isSuccess()) {
                        // A successful AFCI check (42731 or 45007) shows set_success and then a
                        // non-cancelable ProgressLoadingDialog on the UI thread.
                        if (42731 == regCode
                                || 45007 == regCode) {
                            ToastUtil.showToast(context
                                    .getString(R.string.set_success));
                            ProgressUtil.hideProgress();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ProgressLoadingDialog dialog = new ProgressLoadingDialog(
                                            context, false, true, null);
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            });
                        } else if (isSlientUpgrade()) {
                            if (handler != null) {
                                Message msg = handler.obtainMessage();
                                msg.arg1 = position;
                                msg.what = 9;
                                handler.sendMessage(msg);
                            }
                        } else {
                            ToastUtil.showToast(context
                                    .getString(R.string.set_success));
                            ProgressUtil.hideProgress();
                        }
                    } else {
                        // On failure the register's error text is shown. The AFCI check registers
                        // also show a startup_fail dialog in the current activity.
                        ToastUtil.showToast(registerValue.getErrMsg());
                        ProgressUtil.hideProgress();
                        if (42731 == regCode || 45007 == regCode) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingDialog2 loadDialog = new LoadingDialog2(
                                            InverterConfig.getCurrentActivity(),
                                            InverterConfig
                                                    .getCurrentActivity()
                                                    .getResources()
                                                    .getString(
                                                            R.string.startup_fail),
                                            false) {

                                        @Override
                                        public void onConfirm() {
                                            dismiss();
                                        }
                                    };
                                    loadDialog.setCancelable(false);
                                    loadDialog.show();
                                }
                            });
                        }
                    }
                } else {
                    ProgressUtil.hideProgress();
                }
                Looper.myLooper().quit();
                Looper.loop();
            }

            private boolean isSlientUpgrade() {
                return regCode == 41460
                        || regCode == 41332
                        || regCode == 41848
                        || regCode == 41888;
            }
        }.start();
    }


    /**
     * 超出取值范围时将数值标红
     *
     * @param position
     *            位置
     * @param value
     *            值
     * @param view
     *            界面呈现
     */
    private void applyRangeWarning(int position, String value, View view) {
        // Row 6087 is never range-colored. Other rows need a val_range containing a comma, in the
        // form lower,upper with brackets.
        if (itemList.get(position).get("attr_id").equals("6087")) {
            return;
        }
        String boundStr = itemList.get(position).get(
                "val_range");

        // 当前值为空或者Range为空时，不执行此段代码
        if (value != null && !TextUtils.isEmpty(boundStr)
                && boundStr.contains(",")) {
            boolean hasError = false;
            try {
                // A "(" lower bound is exclusive and "[" inclusive; ")" and "]" work the same way
                // for the upper bound. A side with neither bracket is not checked.
                String[] boundarry = boundStr.split(",");
                String lowerStr = boundarry[0];
                String higherStr = boundarry[1];

                // A non-numeric value counts as -1, so an NA text against "[0,100]" is shown red.
                // With "[0,100]" a value of 120 fails the upper check, and with "(0,100)" a value
                // of 0 fails the lower one.
                double val = DeviceCapabilityService.parseDoubleSafe(value, -1);
                boolean lowerError = false;
                if (lowerStr.contains("(")) {
                    lowerError = val <= DeviceCapabilityService
                            .parseDoubleSafe(lowerStr.substring(
                                    lowerStr.indexOf("(") + 1,
                                    lowerStr.length()), -1);
                } else if (lowerStr.contains("[")) {
                    lowerError = val < Double.parseDouble(lowerStr
                            .substring(lowerStr.indexOf("[") + 1,
                                    lowerStr.length()));
                }
                hasError = lowerError;

                boolean higherError;
                if (higherStr.contains(")")) {
                    higherError = val >= DeviceCapabilityService
                            .parseDoubleSafe(higherStr.substring(0,
                                    higherStr.indexOf(")")), -1);
                } else {
                    higherError = higherStr.contains("]") && val > DeviceCapabilityService
                            .parseDoubleSafe(higherStr.substring(0,
                                    higherStr.indexOf("]")).replaceAll(" ", ""),
                                    -1);
                }
                hasError = higherError || lowerError;
            } catch (NumberFormatException rangeException) {
                LogUtils.logInfo("" + rangeException.toString());
            }

            // Both the row's value text and a dialog's edit field are colored when present, since
            // this method serves rows and dialogs alike.
            if (hasError) {
                TextView errorTipsTx = (TextView) view
                        .findViewById(R.id.setting_description_view);
                if (errorTipsTx != null) {
                    errorTipsTx.setTextColor(Color.RED);
                }

                EditText errorTipsEdit = (EditText) view
                        .findViewById(R.id.setting_edit);
                if (errorTipsEdit != null) {
                    errorTipsEdit.setTextColor(Color.RED);
                }
            }
        }

    }

    /**
     * Finds "value:" in the definition and returns the text up to the next "|", trimmed. Example:
     * "0:Auto|1:Manual" with "1" finds index 7 and returns "Manual". It returns "NA" when the key
     * is absent or parsing throws.
     */
    private String parseEnumValue(String attrEnumName, String value) {
        String displayValue = "NA";
        try {
            int index = attrEnumName.indexOf(value + ":");
            displayValue = index < 0 ? "NA" : attrEnumName.substring(index + value.length() + 1,
                    attrEnumName.length()).split("\\|")[0].trim();
        } catch (Exception parseException) {
            LogUtils.logNotice("attrEnumName:" + attrEnumName + ",enum parse exception:"
                    + parseException.getMessage());
        }
        return displayValue;
    }

    /**
     * Entries without a colon are skipped and "0x" keys are decoded to decimal, so "0x1A:Foo"
     * matches the value "26". An unknown key is logged and returns "".
     */
    String lookupEnumLabel(String rawValue, String enumDefinition) {
        String[] entries = enumDefinition.split("\\|");
        for (int i = 0; i < entries.length; i++) {
            String[] parts = entries[i].split(":");
            if (parts.length < 2) continue;

            String entryValue = parts[0].trim();
            String entryLabel = parts[1].trim();

            if (entryValue.startsWith("0x")) {
                entryValue = String.valueOf(Integer.decode(entryValue));
            }

            if (rawValue.trim().equals(entryValue)) {
                return entryLabel;
            }
        }
        LogUtils.logNotice(String.format("unknow key %s in enum %s", rawValue, enumDefinition));
        return "";
    }

    /**
     * 查找某个键对应值的位置
     *
     * @param array List<HashMap<String, String>>
     * @param feature String
     * @param idItem String
     * @return int
     */
    private int indexOfValue(List<HashMap<String, String>> array,
                             String feature, String idItem) {
        // Returns the index of the first row whose idItem field equals feature, or -1 for a null
        // or empty list or key. Rows lacking the field are skipped.
        if (array == null || array.size() <= 0 || feature == null
                || feature.length() <= 0) {
            return -1;
        }
        String currValue;
        for (int i = 0; i < array.size(); i++) {
            currValue = array.get(i).get(idItem);
            if (currValue != null) {
                if (currValue.equals(feature)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 根据按钮状态显示动画
     *
     * @param button
     *            按钮
     * @param buttonState
     *            按钮状态
     */
    private void updateButtonState(ImageButton button, int buttonState) {
        // States 0 and 2 show the idle, enabled button. States 1 and 3 disable it and spin it with
        // the shared animation. Any other state is logged and shown enabled.
        if (null == button) {
            return;
        }
        switch (buttonState) {
            case 0:
            case 2:
                button.clearAnimation();
                button.setBackgroundResource(R.drawable.button_bg);
                button.setEnabled(true);
                break;
            case 1:
            case 3:
                button.setBackgroundResource(R.drawable.ic_exportting);
                button.setEnabled(false);
                // The rotation (full turn every 2000 ms, linear, repeating forever) is created
                // once and shared by all busy buttons.
                if (rotateAnimation == null) {
                    rotateAnimation = new RotateAnimation(0, 360,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(2000);
                    rotateAnimation.setInterpolator(new LinearInterpolator());
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                }
                button.startAnimation(rotateAnimation);
                break;
            default:
                LogUtils.logInfo("给特殊按钮设置动画背景:" + buttonState);
                button.setEnabled(true);
                button.setBackgroundResource(R.drawable.button_bg);
                break;
        }
    }

    ImageButton imageButton;
    /**
     * Created lazily by updateButtonState and then reused for every busy button.
     */
    RotateAnimation rotateAnimation;

    /**
     * 设置成功后是否需要通知页面重新连接
     *
     * @param attrId
     *            属性id
     * @param registerV
     *            register
     * @return boolean
     */
    private boolean isRebootRegister(int attrId, int registerV) {
        // Successful writes to these switch rows are reported as message 6 instead of 3. 6086
        // counts only on register 40004; the other ids count whatever their register.
        return (6086 == attrId && registerV == 40004)
                || 7000 == attrId
                || 7002 == attrId
                || 7011 == attrId
                || 7013 == attrId
                || 12732 == attrId
                || 7029 == attrId
                || 7030 == attrId
                || 6014 == attrId
                || 14096 == attrId
                || 12507 == attrId
                || 6132 == attrId
                || 6131 == attrId
                || 40129 == attrId
                || 12734 == attrId
                || 7012 == attrId
                || 14512 == attrId
                || 12600 == attrId
                || 60104 == attrId
                || 60210 == attrId;
    }

    /**
     * 用户锁定的分钟数
     */
    private String getSampleInterval(int index) {
        // Index 1 gives "1", 2 gives "10", 3 gives "30" and 4 gives "60"; any other index gives
        // "10". The text is placed between the two user_locked strings.
        switch (index) {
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
     * Each of these fields holds the last numeric value shown for its attr id and stays -1 until
     * such a row is drawn.
     */
    double regValue12045 = -1;
    double regValue12047 = -1;
    double regValue14017 = -1;
    double regValue14019 = -1;
    double regValue12049 = -1;
    double regValue12051 = -1;
    double regValue14021 = -1;
    double regValue14023 = -1;
    double regValue12053 = -1;
    double regValue12055 = -1;
    double regValue12057 = -1;
    double regValue12059 = -1;
    double regValue12063 = -1;
    double regValue12064 = -1;
    double regValue14016 = -1;
    double regValue14018 = -1;
    double regValue12065 = -1;
    double regValue12066 = -1;
    double regValue14020 = -1;
    double regValue14022 = -1;
    double regValue12067 = -1;
    double regValue12068 = -1;
    double regValue12069 = -1;
    double regValue12070 = -1;


    /**
     * Ignores empty or non-numeric values and ids without a field, so a stored number is only
     * replaced by another number. A non-numeric id is logged.
     */
    final void updateLevelValue(String attrIdValue, String updateLevelValueString) {
        try {
            int attrId = Integer.parseInt(attrIdValue);
            double updateLevelValue;
            if (TextUtils.isEmpty(updateLevelValueString)) {
                return;
            } else {
                if (!DeviceCapabilityService.isNumeric(updateLevelValueString)) {
                    return;
                } else {
                    updateLevelValue = Double.parseDouble(updateLevelValueString);
                }
            }
            switch (attrId) {
                case 12045:
                    regValue12045 = updateLevelValue;
                    break;
                case 12047:
                    regValue12047 = updateLevelValue;
                    break;
                case 14017:
                    regValue14017 = updateLevelValue;
                    break;
                case 14019:
                    regValue14019 = updateLevelValue;
                    break;
                case 12049:
                    regValue12049 = updateLevelValue;
                    break;
                case 12051:
                    regValue12051 = updateLevelValue;
                    break;
                case 14021:
                    regValue14021 = updateLevelValue;
                    break;
                case 14023:
                    regValue14023 = updateLevelValue;
                    break;
                case 12053:
                    regValue12053 = updateLevelValue;
                    break;
                case 12055:
                    regValue12055 = updateLevelValue;
                    break;
                case 12057:
                    regValue12057 = updateLevelValue;
                    break;
                case 12059:
                    regValue12059 = updateLevelValue;
                    break;
                case 12063:
                    regValue12063 = updateLevelValue;
                    break;
                case 12064:
                    regValue12064 = updateLevelValue;
                    break;
                case 14016:
                    regValue14016 = updateLevelValue;
                    break;
                case 14018:
                    regValue14018 = updateLevelValue;
                    break;
                case 12065:
                    regValue12065 = updateLevelValue;
                    break;
                case 12066:
                    regValue12066 = updateLevelValue;
                    break;
                case 14020:
                    regValue14020 = updateLevelValue;
                    break;
                case 14022:
                    regValue14022 = updateLevelValue;
                    break;
                case 12067:
                    regValue12067 = updateLevelValue;
                    break;
                case 12068:
                    regValue12068 = updateLevelValue;
                    break;
                case 12069:
                    regValue12069 = updateLevelValue;
                    break;
                case 12070:
                    regValue12070 = updateLevelValue;
                    break;
                default:
                    break;

            }
        } catch (NumberFormatException parseException) {
            LogUtils.logInfo("get level..." + parseException.getMessage());
        }
    }

    /**
     * Sets port and SSL for known management server hosts
     */
    private void registerNetworkPort(final int register, final String parameter) {
        // Only register 41789 is handled. Three fixed host names, compared ignoring case, each map
        // to a port; any other value returns without writing.
        if (register == 41789) {
            String port = "";
            if (parameter.equalsIgnoreCase("intl.monitor.example")) {
                port = "16100";
            } else if ("cn.monitor.example".equalsIgnoreCase(parameter)) {
                port = "27250";
            } else if ("partner.monitor.example".equalsIgnoreCase(parameter)) {
                port = "443";
            }

            if (TextUtils.isEmpty(port)) {
                return;
            }

            // The port is written to 41193 (length 2) and SSL enable "1" to 41196. Both results
            // are only checked for null, not for success, before message 6 is sent after 300 ms.
            RegisterData registerDataPort = dataService
                    .fetchRegisterValue(41193, 2,
                            port, 1);
            RegisterData registerDataSSL = dataService
                    .fetchRegisterValue(41196, 1,
                            "1", 1);
            if (registerDataPort != null && registerDataSSL != null) {
                LogUtils.logInfo("registerDataPort:" + registerDataPort.getData()
                        + "registerDataSSL:" + registerDataSSL.getData());
                /* 端口和 SSL使能都写成功之后，再重读一下 */
                if (handler != null) {
                    Message msg1 = handler.obtainMessage();
                    msg1.what = 6;
                    handler.sendMessageDelayed(msg1, 300L);
                }
            }
        }
    }

    /**
     * Only the exact SCREEN_ORIENTATION_LANDSCAPE request selects the landscape adapter; every
     * other requested orientation, unspecified included, uses portrait.
     */
    private void applyLayoutStyle(View view) {
        ScreenAdapter adapter;
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            adapter = ScreenAdapter.getLandscape();
        } else {
            adapter = ScreenAdapter.getPortrait();
        }
        adapter.adjustView(view);
    }
}
