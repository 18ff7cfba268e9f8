/*
 * Turns a list of string maps, one per setting, into list rows, and taps on those rows into
 * register reads and writes. getView picks a row builder by attr_datatype, and the builders attach
 * EditClickListener, ButtonClickListener or SlipSwitchClickListener, which open dialogs and post
 * writes to the application's send/receive handler. Results come back as Message objects on the
 * constructor's handler, with arg1 holding the row position. Protection limits are cached in
 * double fields, with -1.0 meaning unknown, and are checked by markOutOfRange and the numeric edit
 * dialog. The clickEnabled flag and ClickDebouncer drop overlapping taps.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.bean.PagedResult;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.service.PvChartLayoutHelper;
import com.huawei.pv.inverterapp.ui.ChangePSW;
import com.huawei.pv.inverterapp.ui.ControlMessageExportImport;
import com.huawei.pv.inverterapp.ui.IpEditor;
import com.huawei.pv.inverterapp.ui.MoreIpEditor;
import com.huawei.pv.inverterapp.ui.SettingActivity;
import com.huawei.pv.inverterapp.ui.dialog.BaseDialog;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.dialog.DatePickerDialog;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.ui.dialog.LocationSettingDialog;
import com.huawei.pv.inverterapp.ui.dialog.OnSiteRecordDialog;
import com.huawei.pv.inverterapp.ui.dialog.ProgressLoadingDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.SmartLoggerPatrolActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.input.DecimalPlaceWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.InputValidationWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumberRangeWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumericKeyListener;
import com.huawei.pv.inverterapp.update.MultiRegisterReader;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.CurrencyUtil;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LocationHelper;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.PreferenceUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.RegisterIdMap;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.UtcSelector;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter class used to handle and display various types of settings
 * <p>
 * 参数设置列表适配器: list adapter for configurable parameters. Each row in dataList is a string
 * map read through keys such as "attr_id", "attr_value", "register", "mod_length" and
 * "val_range". SettingAdapter is Adapter class is used  Refresh the display list data.
 * List adapter for the setting items: builds the spinner and text rows and caches the protection levels.
 * It also keeps the protection limits that are used to color values and check them against
 * neighbouring levels.
 */
public class SettingAdapter extends BaseAdapter {
    /**
     * 参数设置弹出框
     */
    TipDialog settingDialog;

    /**
     * Holds the last confirmation dialog built by ButtonClickListener.showConfirmAndSet or
     * SlipSwitchClickListener.showWarnThenSet. Each of those methods dismisses a copy that is
     * still showing before it replaces the field, so a new confirmation replaces the previous one
     * instead of stacking on top of it.
     */
    private TipDialog confirmDialog = null;
    /**
     * 回调对象
     */
    Handler handler;
    /**
     * 上下文
     */
    Context context;

    /**
     * Created once from context in the constructor and used by every row builder. Rows are
     * inflated afresh on each getView call with a null parent, and the recycled convertView is
     * only handed back when no builder matches the row type.
     */
    private LayoutInflater inflater; // view installer

    private String enumValue = null;

    /**
     * PagedResult reused by handleSettingClick for the IP editors. Its rows, page index, page size
     * and total count are overwritten on each routed click, and its rows are the live dataList,
     * not a copy.
     */
    private PagedResult itemBean = null; // paging data

    /**
     * Filled from attr 12045 by storeLevelValue. Every cached limit in this class starts at -1.0,
     * and each neighbour check skips a limit that still holds -1.0. A device value of exactly -1.0
     * therefore also turns its checks off.
     */
    double minValue = -1.0; // level 1 overvoltage protection time

    /**
     * Filled from attr 12047. It is the upper neighbour checked when a new 12045 value comes in,
     * and the lower bound in the 14017 check.
     */
    double maxValue = -1.0; // level 2 overvoltage protection time

    /**
     * Filled from attr 14017. It is the lower bound for 12047 and the upper bound for 14019.
     */
    double stepValue = -1.0; // level 3 overvoltage protection time

    /**
     * Filled from attr 14019. It is the lower bound when 14017 is checked.
     */
    double level4OVProTime = -1.0d;

    /**
     * Filled from attr 12049. It is the upper bound when 12051 is checked.
     */
    double defaultValue = -1.0; // level 1 undervoltage protection time

    /**
     * Filled from attr 12051. It is the lower bound for 12049 and the upper bound for 14021.
     */
    double level2UVProTime = -1.0d;

    /**
     * Filled from attr 14021. It bounds 12051 from below and 14023 from above.
     */
    double level3UVProTime = -1.0d;

    /**
     * Filled from attr 14023. It is the lower bound when 14021 is checked.
     */
    double level4UVProTime = -1.0d;

    /**
     * Filled from attr 12053. It is the upper bound when 12055 is checked.
     */
    double level1OFProTime = -1.0d;

    /**
     * Filled from attr 12059. It is the lower bound when 12057 is checked.
     */
    double level2UFProTime = -1.0d;

    /**
     * Filled from attr 12055. It is the lower bound when 12053 is checked.
     */
    double level2OFProTime = -1.0d;

    /**
     * Filled from attr 14018. It is the upper bound when 14016 is checked.
     */
    double level4OverVolt = -1.0d;

    /**
     * Filled from attr 12065. It is the upper bound when 12066 is checked.
     */
    double level1UnderVolt = -1.0d;

    /**
     * Filled from attr 12057. It is the upper bound when 12059 is checked.
     */
    double level1UFProTime = -1.0d;

    /**
     * Filled from attr 12063. It is the lower bound when 12064 is checked.
     */
    double level1OverVolt = -1.0d;

    /**
     * Filled from attr 12064. It bounds 12063 from above and 14016 from below.
     */
    double level2OverVolt = -1.0d;

    /**
     * Filled from attr 14016. It bounds 12064 from above and 14018 from below.
     */
    double level3OverVolt = -1.0d;

    /**
     * Filled from attr 12066. It bounds 12065 from below and 14020 from above.
     */
    double level2UnderVolt = -1.0d;

    /**
     * Filled from attr 14020. It bounds 12066 from below and 14022 from above.
     */
    double level3UnderVolt = -1.0d;

    /**
     * Filled from attr 14022. It is the lower bound when 14020 is checked.
     */
    double level4UnderVolt = -1.0d;

    /**
     * Filled from attr 12067. It is the lower bound when 12068 is checked.
     */
    double level1OverFreq = -1.0d;

    /**
     * Filled from attr 12069. It is the lower bound when 12070 is checked.
     */
    double level1UnderFreq = -1.0d;

    /**
     * Appended after the pin_input_remain_times hint of attr 12533 in
     * EditClickListener.showEditDialog(String). This class only ever assigns it the empty string.
     */
    private String currentValue = "";

    private String enumText = "";
    /**
     * 活动对象
     */
    Activity activity;
    /**
     * 寄存器读写服务
     */
    AttrRangeService dataService;
    /**
     * 数据列表
     */
    protected List<HashMap<String, String>> dataList;

    /**
     * Built on the first button drawn in state 1 or 3 and then shared by every such button. It
     * makes one full turn around the view's centre every 2000 ms, linearly and without end, until
     * setButtonState clears it for state 0 or 2.
     */
    RotateAnimation rotateAnimation = null;

    /**
     * Holds the last view built for each attr_id, filled by getView. buildHeaderView looks up the
     * previous row's view here to hide its divider. A later row with the same attr_id replaces the
     * entry, and a null attr_id is stored under the null key that HashMap allows.
     */
    HashMap<String, View> itemViews = new HashMap<String, View>();

    /**
     * Holds the attr_value of the row with attr_id 60039, captured when getView binds that row. It
     * replaces the upper bound of the range for attr 60024 in markOutOfRange and for register
     * 47416 in showEditDialog(boolean). Until row 60039 has been bound, that bound is the empty
     * string.
     */
    String maxRangeValue = "";

    /**
     * Shared by the three click listener types. Each sets it to false while its onClick runs and
     * back to true on every return path shown, and a listener that finds it false ignores the tap.
     */
    private boolean clickEnabled = true;
    
    /**
     * Maps an attr id to a table from the raw integer value to the string resource shown in its
     * place. Only attr 12298 has a table, turning 0 into avm_conn1 and 1 into avm_conn0.
     * createTextItem uses it instead of showing the number.
     */
    Map<Integer, Map<Integer, Integer>> connErrorMap = new HashMap<Integer, Map<Integer, Integer>>()
    {
        {
            put(12298, new HashMap<Integer, Integer>()
            {
                {
                    put(0, R.string.avm_conn1);
                    put(1, R.string.avm_conn0);
                }
            });
        }
    };

    double cachedX = -1;

    double cachedY = -1;

    /**
     * Read by bindEnumView. When it equals "0", the enum rows 14140, 10026, 6901, 14114 and 6122
     * are drawn light grey with tag false and only toast when tapped. This class never assigns it,
     * so it stays null here.
     */
    private String currentValue2 = null;
    
    double cachedA = -1;
    
    double cachedB = -1;
    
    double cachedC = -1;
    
    double cachedF =-1;
    
    double cachedG = -1;
    
    double cachedH = -1;
    
    double cachedI = -1;
    
    double cachedJ = -1;

    double cachedK = -1;

    double cachedL = -1;
    
    private double cachedM = -1;
    
    private double cachedN = -1;

    private String enumTextB = "";

    /**
     * Filled from attr 12068. It is the upper bound when 12067 is checked.
     */
    double level2OverFreq = -1.0;

    /**
     * Filled from attr 12070. It is the upper bound when 12069 is checked.
     */
    double level2UnderFreq = -1.0;

    private double cachedLevelValue = -1.0;

    /**
     * Compared in createTextItem for attr 12533. "257" makes the row editable, "258" shows the
     * pin_input_times_over toast each time the row is built, and any other value greys the row and
     * makes taps toast. It starts empty, which falls into the last case.
     */
    private String moduleStatus = "";

    private boolean isDefValue = true;

    /**
     * Passed to MoreIpEditor, and sent as an empty message by showIpEditDialog after the address
     * block is written successfully.
     */
    private static final int IP_MODIFICATION = 100;
    private String headerText = "";
    private String footerText = "";

    /**
     * The Message.what used after most writes. arg1 carries the row position and obj the
     * RegisterData, whose data is usually replaced by the display form of the written value before
     * sending.
     */
    private static final int SET_CONFIG_FINISHED = 3;

    /**
     * A regex for a literal dot. String.split takes a regex, so a bare "." would match every
     * character and return no parts.
     */
    private static final String IP_SEPARATOR = "\\.";

    /**
     * Attr id whose IP dialog writes only the four address octets with length 2, instead of the
     * longer block with extra fields.
     */
    private static final String SIGN_MICRO_GRID = "14275";

    /**
     * Second attr id handled like SIGN_MICRO_GRID in showIpSettingDialog.
     */
    private static final String SIGN_MICRO_GRID2 = "14276";

    /**
     * Put into each octet box when the stored address does not split into exactly four parts.
     */
    private static final String STR_ZERO = "0";

    /**
     * Value of SettingActivity.getFrom() that makes the date and time pickers start at the current
     * date and time instead of the stored value.
     */
    private static final String TRACT_CUSTOM = "quick_setting";

    /**
     * Part of the suffix that showIpSettingDialog appends for ordinary IP rows: if row 3 holds "1"
     * it adds ".0.1", otherwise ".0.0".
     */
    private static final String S_ZERO = "0";

    /**
     * Compared with the value of row 3 in showIpSettingDialog to choose the ".0.1" suffix.
     */
    private static final String S_ONE = "1";

    /**
     * The handler may be null; every send below checks it first, except sendSettingBean and
     * sendSetting's post to the UI handler.
     */
    public SettingAdapter(Activity activity, Context context, List<HashMap<String, String>> dataList, Handler handler) {
        this.context = context;

        this.activity = activity;
        // A null list is replaced by an empty one so getCount and the lookups work. Otherwise the
        // caller's list object is kept, so changes the caller makes to it appear on the next
        // getView.
        if (dataList != null) {
            this.dataList = dataList;
        } else {
            this.dataList = new ArrayList<HashMap<String, String>>();
        }
        this.handler = handler;

        // One AttrRangeService serves every write started from this adapter's rows, except the
        // password checks, which build their own service per tap.
        dataService = new AttrRangeService(activity, context);

        this.itemBean = new PagedResult();
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    /**
     * Reads the row map, updates shared state as a side effect (preferences, maxRangeValue,
     * itemViews), picks a builder by item type and returns its view. convertView is returned only
     * when no type matches.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;

        // A null row map leaves every local null or 0, so no type branch matches and convertView
        // is returned unchanged.
        HashMap<String, String> itemMap = dataList.get(position);
        String attrName = null;
        String groupType = null;
        String attrValue = null;
        String attrUnit = null;
        String enumName = null;
        String readWrite = null;
        String itemType = null;
        String attrId = null;
        int register = 0;
        String getValueFlag = null;
        int addrLength = 0;
        int modLength = 0;
        String dataType = null;
        if (itemMap != null) {

            dataType = itemMap.get("attr_datatype");

            attrName = itemMap.get("attr_name");

            attrId = itemMap.get("attr_id");
            attrValue = itemMap.get("attr_value");

            attrUnit = itemMap.get("attr_unit");
            enumValue = itemMap.get("enum_value");

            readWrite = itemMap.get("read_write");
            // An empty string stands in for a missing read_write so createSpinnerItem can call
            // equals on it.
            if (readWrite == null) {
                readWrite = "";
            }

            if (attrId != null && attrId.equalsIgnoreCase("12503")) {
                LogUtils.logInfo("attrValue ==" + attrValue);
            }

            // A missing or non-numeric register leaves register at 0; the parse error is only
            // logged and the row is still built.
            try {
                if (itemMap.get("register") != null) {
                    register = Integer.parseInt(itemMap.get("register"));
                }

            } catch (final NumberFormatException e) {
                LogUtils.logInfo(attrName + ":get register error 1" + e.getMessage() + "-->"
                        + itemMap.get("register"));
            }

            // This row supplies the upper bound used for rows 60024 and 47416. It has to be bound
            // before they are checked, or their range ends in an empty bound.
            if (attrId != null && attrId.equals(String.valueOf(60039))) {
                maxRangeValue = attrValue;
            }

            // store values with particular attribute id into SP Util
            if ("v3".equalsIgnoreCase(MyApplication.getEquipVersion()) && MyApplication.getLoginMode() == 0) {
                // On v3 equipment in login mode 0, the schedule start and end times and dates are
                // copied to preferences as their rows are bound. The date and time pickers later
                // read them back to check that the start comes before the end.
                if ("12283".equals(attrId)) {
                    PreferenceUtil.putValue(context, "startTime", attrValue);
                    LogUtils.logInfo("SPUtil-set:startTime=" + attrValue);
                } else if ("12288".equals(attrId)) {
                    PreferenceUtil.putValue(context, "endTime", attrValue);
                    LogUtils.logInfo("SPUtil-set:endTime=" + attrValue);
                } else if ("12280".equals(attrId)) {
                    PreferenceUtil.putValue(context, "startDate", attrValue);
                    LogUtils.logInfo("SPUtil-set:startDate=" + attrValue);
                } else if ("12286".equals(attrId)) {
                    PreferenceUtil.putValue(context, "endDate", attrValue);
                    LogUtils.logInfo("SPUtil-set:endDate=" + attrValue);
                }
            }

            getValueFlag = itemMap.get("get_value_flag");
            // For attr 12072 on v3 equipment, the option list comes from attr_enum_name_temp
            // instead of attr_enum_name.
            if ("12072".equals(attrId) && "v3".equals(MyApplication.getEquipVersion())) {
                enumName = itemMap.get("attr_enum_name_temp");
            } else {
                enumName = itemMap.get("attr_enum_name");
            }

            // Both lengths are parsed only when both keys are present. If a parse fails, any value
            // parsed before it is kept and the rest stay 0.
            try {
                if (itemMap.get("addr_length") != null && itemMap.get("mod_length") != null) {
                    addrLength = Integer.parseInt(itemMap.get("addr_length"));
                    modLength = Integer.parseInt(itemMap.get("mod_length"));
                }
            } catch (final NumberFormatException e) {
                LogUtils.logInfo(attrName + ":get register length or modLength error " + e.getMessage() + "-->"
                        + itemMap.get("addr_length") + "-->" + itemMap.get("mod_length"));
            }
            groupType = itemMap.get("group_id");
            // Attr 10001 shows the currency unit from CurrencyUtil instead of a stored value. Its
            // get_value_flag is forced to "true" in the row map itself, so later builds and
            // listeners also treat it as read.
            if ("10001".equals(attrId)) {
                itemMap.put("get_value_flag", "true");
                attrValue = CurrencyUtil.getMoneyUnit(context);
                // set attribute value for currency..
                getValueFlag = "true";
            }
        }

        /**
         * Below is the condition check block for differentiating the item
         * types in the setting list
         */
        if (attrId != null
                && RegisterIdMap.registerGroups.get("attr_id").contains(Integer.valueOf(Integer.parseInt(attrId)))) {
            // Ids in RegisterIdMap's attr_id group are always drawn as button rows, whatever their
            // data type. Every non-null attr_id has to be numeric for this parseInt.
            itemType = ItemTypes.ItemType.buttonType.toString();
        } else {
            itemType = dataType;
        }
        // Each branch compares the type with an ItemTypes name. A null or unknown type matches
        // none of them and keeps convertView.
        if (itemType != null && itemType.equals(ItemTypes.ItemType.group.toString())) {
            itemView = inflater.inflate(R.layout.item_group, null);
            TextView groupTextView = (TextView) itemView.findViewById(R.id.group_item_tx);
            groupTextView.setText(attrName);
        } else if (itemType != null && itemType.equals(ItemTypes.ItemType.editType.toString())) {
            // Text rows get the row's register and read flag, which createTextItem needs for
            // masking, units and the refresh icon.
            itemView = createTextItem(position, attrName, attrId, attrValue, attrUnit, register, getValueFlag);

        } else if (itemType != null && itemType.equals(ItemTypes.ItemType.spinnerType.toString())) {
            itemView = createSpinnerItem(position, attrName, attrId, attrValue, attrUnit, getValueFlag, enumName,
                    readWrite);

        } else if (itemType != null && itemType.equals(ItemTypes.ItemType.buttonType.toString())) {
            // The register, addr_length and mod_length arrive in bindButtonView as type,
            // control_register and ctrArr, and from there go on to ButtonClickListener.
            itemView = bindButtonView(position, attrName, register, addrLength, modLength);

        } else if (itemType != null && itemType.equals(ItemTypes.ItemType.slipSwitchType.toString())) {
            // The same three numbers reach bindSlipSwitchView, whose listener keeps them as
            // attrCode, valueType and mode.
            itemView = bindSlipSwitchView(position, attrName, register, addrLength, modLength, getValueFlag);

        } else if (itemType != null && itemType.equals(ItemTypes.ItemType.settingType.toString())) {
            // group_id picks the icon of a settings entry row.
            itemView = bindSettingView(attrName, groupType);

        } else if (itemType != null && itemType.equals(ItemTypes.ItemType.textType.toString())) {
            itemView = bindTextView(position, attrName, attrValue, getValueFlag);

        } else if (itemType != null && itemType.equals(ItemTypes.ItemType.commandType.toString())) {
            itemView = bindCommandView(attrName, attrValue);
        } else if (itemType != null && itemType.equals(ItemTypes.ItemType.enumType.toString())) {

            itemView = bindEnumView(convertView, attrName, attrId);
        } else if (itemType != null && itemType.equals(ItemTypes.ItemType.timeZoneType.toString())) {

            itemView = buildTimeZoneView(convertView, attrName, attrId, attrValue);
        } else if (itemType != null && itemType.equals(ItemTypes.ItemType.ipType.toString())) {

            itemView = buildSettingView(position, attrName, attrId, attrValue, getValueFlag);
        } else if (itemType != null && itemType.equals(ItemTypes.ItemType.nextPage.toString())) {
            itemView = bindNextPageView(attrName, groupType);
        } else if (itemType != null && itemType.equals(ItemTypes.ItemType.pvInfo.toString())) {
            // pvInfo rows are built entirely by PvChartLayoutHelper from the name and value.
            itemView = PvChartLayoutHelper.createView(activity, attrName, attrValue);
        }

        // Every built row is remembered by attr_id so that a following separator row can reach it.
        if (itemView != null) {
            itemViews.put(attrId, itemView);
        }

        View view = itemView;

        // Row 60031 is shown as a grey separator instead of the view just built; that built view
        // has already been stored in itemViews under 60031.
        if (itemView != null && attrId != null && attrId.equals(String.valueOf(60031))) {
            // shown as a separator row; hides the divider of the previous item
            view = buildHeaderView(position);
        }

        // Rescales the list container for the current orientation on every getView call.
        showHint(parent);
        return view;
    }

    /**
     * Builds the grey separator shown for attr 60031. It hides its own divider and, when there is
     * a previous row, also that row's divider, found in itemViews by the previous row's attr_id.
     * If the previous row's view has not been built yet, its divider stays as it is.
     */
    private View buildHeaderView(int position) {
        View itemView = inflater.inflate(R.layout.item_textview, null);
        LinearLayout dividerLayout = (LinearLayout) itemView.findViewById(R.id.divider_layout);
        dividerLayout.setVisibility(View.GONE);

        RelativeLayout itemLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemLayout.getLayoutParams();

        // LayoutParams.height is in pixels, so the 60 is not scaled for screen density.
        params.height = 60;
        itemLayout.setLayoutParams(params);
        itemLayout.setBackgroundResource(R.color.color_gray_on_grid);
        // Disabled and without a click listener, so the separator does not react to taps.
        itemView.setEnabled(false);
        itemView.setOnClickListener(null);

        // The first row has no previous row whose divider could be hidden.
        if (position <= 0) {
            LogUtils.logInfo("settingadapter position:" + position);
            return itemView;
        }
        // The previous row's map is looked up in dataList, while its view comes from itemViews,
        // which only holds views getView has already built.
        HashMap<String, String> last = dataList.get(position - 1);
        if (last.get("attr_id") != null) {
            String attrId = last.get("attr_id");
            View lastView = itemViews.get(attrId);
            if (lastView != null) {
                // set divider visibility of last item view
                lastView.findViewById(R.id.divider_layout).setVisibility(View.GONE);
            }
        }
        return itemView;
    }

    /**
     * Builds an ipType row with name, value and a refresh icon that re-reads the register. A
     * failed read greys the texts. What a tap does depends on the attr id and on the value in the
     * first row of dataList.
     */
    private View buildSettingView(final int position, String attrName, String attrId, String attrValue,
            String getValueFlag) {
        View convertView = inflater.inflate(R.layout.item_textview, null);
        TextView nameView = (TextView) convertView.findViewById(R.id.setting_name_view);
        nameView.setText(attrName);
        TextView desView = (TextView) convertView.findViewById(R.id.setting_description_view);
        View refreshView = convertView.findViewById(R.id.refresh_img);

        // Wired for every row; loadRegisterValue re-reads this position and reports the result to
        // the handler as what 5.
        refreshView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                loadRegisterValue(position);
            }
        });

        desView.setText(attrValue);
        // A failed read ("false") greys the name and value, but the row stays clickable.
        if (getValueFlag != null && getValueFlag.equals("false")) {
            desView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
            nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
        }
        // Attrs 14072 to 14074 can only be edited while the first row of the list holds "0".
        // Otherwise the name is grey and a tap only shows the unsetting toast.
        if ("14072".equals(attrId) || "14073".equals(attrId) || "14074".equals(attrId)) {
            if (!"0".equals(dataList.get(0).get("attr_value"))) {
                nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ToastUtil.showToast(context.getString(R.string.unsetting));
                    }
                });
            } else {
                nameView.setTextColor(ContextCompat.getColor(context, R.color.color_black));
                convertView.setOnClickListener(new EditClickListener(position, attrName, getValueFlag));
            }
        } else if ("14076".equals(attrId)) {
            // Attr 14076 follows the same rule as text row 14077, set by bindClickState.
            bindClickState(position, attrName, getValueFlag, convertView, nameView);
        } else {
            // All other IP rows open EditClickListener, which routes 14071 to 14074 to the
            // multi-address dialog and 14076, 14275 and 14276 to the single-address dialog.
            convertView.setOnClickListener(new EditClickListener(position, attrName, getValueFlag));

        }

        return convertView;
    }

    /**
     * Enables editing when the first row of the list holds "2" or the equipment version is "v3".
     * Otherwise the name is greyed and a tap only shows the unsetting toast.
     */
    private void bindClickState(int position, String attrName, String getValueFlag, View convertView,
            TextView nameView) {
        // The tap listener is set on the whole row view, replacing any listener set on it earlier.
        if (!"2".equals(dataList.get(0).get("attr_value")) && !"v3".equals(MyApplication.getEquipVersion())) {
            nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtil.showToast(context.getString(R.string.unsetting));
                }
            });
        } else {
            nameView.setTextColor(ContextCompat.getColor(context, R.color.color_black));
            convertView.setOnClickListener(new EditClickListener(position, attrName, getValueFlag));
        }
    }

    /**
     * Applies ScreenAdapter scaling to the given view. Only SCREEN_ORIENTATION_LANDSCAPE selects
     * the landscape profile; unspecified or sensor orientations fall to portrait.
     */
    private void showHint(View parent) {
        ScreenAdapter scrAdapter = null;
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            scrAdapter = ScreenAdapter.getLandscape();
        } else {
            scrAdapter = ScreenAdapter.getPortrait();
        }
        scrAdapter.adjustView(parent);
    }

    /**
     * Builds a time-zone option row. Only for the option list of InverterConfig.getErrorCode9005()
     * does it set the check mark, which shows when the cached selection contains both this
     * option's value and its name. Other ids keep the image as the layout defines it.
     */
    private View buildTimeZoneView(View convertView, String attrName, String attrId, String attrValue) {
        View childView = convertView;
        try {
            childView = inflater.inflate(R.layout.item_textview, null);
            ((TextView) childView.findViewById(R.id.setting_name_view)).setText(attrName);
            ((TextView) childView.findViewById(R.id.setting_description_view)).setText(attrValue);
            ImageView imgView = (ImageView) childView.findViewById(R.id.check_img);
            // A null or non-numeric attrId throws NumberFormatException here; the catch logs it
            // and the view inflated above is still returned.
            if (InverterConfig.getErrorCode9005() == Integer.parseInt(attrId)) {
                // Matching uses contains on both strings, so any cached text that includes the
                // value and the name marks the row, even with extra characters around them.
                if (InverterConfig.getCachedValue73().contains(attrValue)
                        && InverterConfig.getCachedValue73().contains(attrName)) {
                    imgView.setVisibility(View.VISIBLE);
                } else {
                    imgView.setVisibility(View.GONE);
                }
            }
        } catch (NumberFormatException e) {
            LogUtils.logInfo("DataTypeEnumFun.timeZoneType:" + e.getMessage());
        }
        return childView;
    }

    /**
     * Inner class method to handle keyboard dismission listening
     *
     */
    private static class KeyboardDismissListener implements DialogInterface.OnDismissListener {
        /**
         * The field whose window token is used to hide the keyboard.
         */
        private final EditText editText;

        private KeyboardDismissListener(EditText editText) {
            this.editText = editText;
        }

        /**
         * Hides the soft keyboard of the given field when a dialog closes; the income-rate dialog
         * uses it. The input method service comes from InverterConfig.getCurrentActivity(), not
         * from the dialog's own context.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

   
    /**
     * Description: Sets and displays the enumeration and settings of that type.
     * 
     * 
     * @param setting_view Refers to the view returned when inflating fails.
     * @param attr_name Refers to the name of the enumeration option.
     * @param attr_id Refers to the register address of the enumeration.
     * @return view Returns enumeration type Settings option view.
     */
    private View bindEnumView(View setting_view, final String attr_name, String attr_id)
    {
        // Replaced at once by a fresh inflation. The passed view is returned only if that step
        // ends in NumberFormatException before the assignment.
        View enumView = setting_view;
        try
        {
            // The view is always inflated new, so the convertView passed in is not reused.
            enumView = inflater.inflate(R.layout.item_enum, null);
            TextView attrNameView = (TextView)enumView.findViewById(R.id.enum_name_view);
            LogUtils.logInfo("attrName ====" + attr_name);
            // Control characters are stripped so the name can be compared with the cached
            // selection texts below.
            String name = NumberFormatUtil.removeControlChars(attr_name);

            attrNameView.setText(name);
            // With a null id the row only shows its name; there is no lock or check-mark logic.
            if (attr_id != null)
            {
                // These five ids are locked while currentValue2 is "0": light grey text, tag false
                // and a toast on tap. The tag is left on the name view as a flag; nothing in this
                // class reads it back.
                if (attr_id != null
                        && ("14140".equals(attr_id)
                                || "10026".equals(attr_id)
                                || "6901".equals(attr_id)
                                || "14114".equals(attr_id)
                                || "6122".equals(attr_id))
                        && currentValue2 != null 
                        && "0".equals(currentValue2))
                {
                    attrNameView.setTag(false);
                    attrNameView.setTextColor(Color.parseColor("#c1c1c1"));
                    enumView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            ToastUtil.showToast(context.getString(R.string.unsetting));
                        }
                    });
                }
                else
                {
                    // Unlocked rows get black text and tag true, but no click listener here.
                    attrNameView.setTag(true);
                    attrNameView.setTextColor(Color.parseColor("#000000"));
                }
                // The check image marks the option that matches the selection cached for this
                // option list.
                ImageView checkImg = (ImageView)enumView.findViewById(R.id.check_img);
                // The id is the address of the option list this entry belongs to. The chain below
                // finds the InverterConfig getter for that list's cached label, which
                // createSpinnerItem stored from the spinner row's text, and shows the check mark
                // when it equals this option's name. Lists without their own getter use
                // getValueName(register). A non-numeric id throws, and the catch logs it.
                int register = Integer.parseInt(attr_id);
                // Marks the option that matches the current value of its register
                if (InverterConfig.getRegisterAddress12072() == register)
                {
                    // Logs the cached power-net label before the comparison below.
                    LogUtils.logInfo("Database.getPowerNetName() == " + InverterConfig.getPowerNetName().trim());
                    
                    // Only the power-net name is trimmed and compared without case; all the
                    // comparisons below are exact.
                    if (InverterConfig.getPowerNetName().trim().equalsIgnoreCase(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                } 
                else if (InverterConfig.getLanguageRegister() == register)
                {
                    
                    if (InverterConfig.getLanguageName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getDi1SwitchRegister() == register)
                {
                    if (InverterConfig.getDi1SwitchName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getDi2SwitchRegister() == register)
                {
                    if (InverterConfig.getDi2SwitchName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getDiOperationRegister() == register)
                {
                    if (InverterConfig.getDiOperationName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getDryContactRegister() == register)
                {
                    if (InverterConfig.getDryContactName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getRegisterAddress14138() == register)
                {
                    if (InverterConfig.getCachedValue80().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getRegisterAddress14140() == register)
                {
                    if (InverterConfig.getCachedValue81().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getRegisterAddress14139() == register)
                {
                    if (InverterConfig.getCachedValue82().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getCommModeRegister() == register)
                {
                    if (InverterConfig.getCommModeName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getLeakageProtectionRegister() == register)
                {
                    if (InverterConfig.getLeakageProtectionName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getIsolationRegister() == register)
                {
                    if (InverterConfig.getIsolationName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getMpptScanRegister() == register)
                {
                    if (InverterConfig.getMpptScanName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getRcdEnhanceRegister() == register)
                {
                    if (InverterConfig.getRcdEnhanceName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getNightReactiveRegister() == register)
                {
                    
                    if (InverterConfig.getNightReactiveName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getPqModeRegister() == register)
                {
                    if (InverterConfig.getPqModeName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getPvModuleTypeRegister() == register)
                {
                    if (InverterConfig.getPvModuleTypeName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getPvCompensationRegister() == register)
                {
                    if (InverterConfig.getPvCompensationName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (10001 == register)
                {
                	// The currency list is compared with the current unit from CurrencyUtil
                	// instead of a cached selection.
                	if(CurrencyUtil.getMoneyUnit(context).equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getStringConnectionRegister() == register)
                {
                    if (InverterConfig.getStringConnectionName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getRegisterAddress14113() == register)
                {
                    if (InverterConfig.getSharedValue6().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getCommShutdownRegister() == register)
                {
                    if (InverterConfig.getCommShutdownName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getRegisterAddress14114() == register)
                {
                    if (InverterConfig.getSharedValue5().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getRegisterAddress6123() == register)
                {
                    // Compared with the label that createSpinnerItem stores through setMacAddress
                    // for the same id.
                    if (InverterConfig.getMacAddress().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getRegisterAddress14115() == register)
                {
                    if (InverterConfig.getSharedValue4().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getRegisterAddress6126() == register)
                {
                    if (InverterConfig.getCachedValue1().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getRegisterAddress14118() == register)
                {
                    if (InverterConfig.getSharedValue3().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getRegisterAddress14068() == register)
                {
                    if (InverterConfig.getSharedValue1().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getRegisterAddress14125() == register)
                {
                    if (InverterConfig.getCachedValue6().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getRegisterAddress14129() == register)
                {
                    if (InverterConfig.getCachedValue83().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getDcRectificationRegister() == register)
                {
                    
                    if (InverterConfig.getDcRectificationName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getSoftStartRegister() == register)
                {
                    if (InverterConfig.getSoftStartName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getHibernateRegister() == register)
                {
                    if (InverterConfig.getHibernateName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getMbusRegister() == register)
                {
                    if (InverterConfig.getMbusName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getAfciRegister() == register)
                {
                    if (InverterConfig.getAfciName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getArcAdaptiveRegister() == register)
                {
                    
                    if (InverterConfig.getArcAdaptiveName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getAntiIslandingRegister() == register)
                {
                    
                    if (InverterConfig.getAntiIslandingName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getLvrtRegister() == register)
                {
                    if (InverterConfig.getLvrtName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getHvrtRegister() == register)
                {
                    if (InverterConfig.getHvrtName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
                else if (InverterConfig.getTrackerControllerRegister() == register)
                {
                    if (InverterConfig.getTrackerControllerName().equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                } 
                else
                {
                    // Fallback for ids without their own getter: the per-register map that
                    // createSpinnerItem and applySpecialValueText fill with putValueName.
                    if (InverterConfig.getValueName(register).equals(name))
                    {
                        checkImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        checkImg.setVisibility(View.GONE);
                    }
                }
            }
            
        }
        catch (NumberFormatException ex)
        {
            // A non-numeric id ends up here; the row keeps its name and lock colour, and the check
            // image keeps its layout default.
            LogUtils.logInfo("DataTypeEnumFun.enumType:" + ex.getMessage());
        }
        return enumView;
    }

     
    /**
     * Description: Sets and displays the command and displays that type.
     * 
     * 
     * @param attr_name Refers to the name of the command.
     * @param attr_value Refers to the description of the command.
     * @return view Returns command-type Settings option view.
     */
    private View bindCommandView(String attr_name, String attr_value)
    {
        // Command rows only show a name and description; any click handling comes from the list
        // itself.
        View commandView;
        commandView = inflater.inflate(R.layout.item_command, null);
        TextView textView = (TextView)commandView.findViewById(R.id.setting_name_view);
        textView.setText(attr_name);
        TextView commandDescription = (TextView)commandView.findViewById(R.id.setting_description_view);
        commandDescription.setText(attr_value);
        return commandView;
    }

     
    /**
     * Description: Sets and displays the text and displays that type.
     * 
     * 
     * @param position Refers to the position in dataList.
     * @param attr_name Refers to the name of the option.
     * @param attr_value Refers to the value of the option.
     * @param isSucAsyn Refers to whether the value was read successfully.
     * @return view Returns text type Settings option view.
     */
    private View bindTextView(final int position, String attr_name, final String attr_value, final String isSucAsyn)
    {
        // Builds a read-only text row with name and value. The refresh icon re-reads the register,
        // and the row gets no click listener of its own.
        View textView;
        textView = inflater.inflate(R.layout.item_textview, null);
        ImageView refreshImg = (ImageView)textView.findViewById(R.id.refresh_img);
        // The listener is set on every text row, but the icon is only made visible below, after a
        // failed read.
        refreshImg.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                loadRegisterValue(position);
            }
        });
        TextView textNameView = (TextView)textView.findViewById(R.id.setting_name_view);
        textNameView.setText(attr_name);
        TextView textDescription = (TextView)textView.findViewById(R.id.setting_description_view);
        textDescription.setText(attr_value);
        // A read flag of "false" paints the value red and shows the refresh icon; a null flag
        // leaves the defaults.
        if (isSucAsyn != null && isSucAsyn.equals("false"))
        {
            textDescription.setTextColor(Color.RED);
            refreshImg.setVisibility(View.VISIBLE);
        }
        return textView;
    }

     
    /**
     * Description: Displays the settings view.
     * 
     * 
     * @param attr_name Refers to the group name.
     * @param type Refers to the group type, which selects the icon.
     * @return view Returns specific settings item view.
     */
    private View bindSettingView(String attr_name, String type)
    {
        // Builds a settings entry row whose icon depends on the group type.
        View settingView;
        settingView = inflater.inflate(R.layout.item_setting, null);
        ImageView settingImg = (ImageView)settingView.findViewById(R.id.setting_img);
        
        TextView textNameView = (TextView)settingView.findViewById(R.id.setting_name);
        textNameView.setText(attr_name);
        // A group id not listed below keeps the icon the layout defines.
        if (type.equals("2"))
        {
            settingImg.setBackgroundResource(R.drawable.user_para_img);
        }
        else if (type.equals("3"))
        {
            settingImg.setBackgroundResource(R.drawable.communication_protocol_img);
        }
        else if (type.equals("4"))
        {
            settingImg.setBackgroundResource(R.drawable.protect_paramenter_img);
        }
        else if (type.equals("1"))
        {
            settingImg.setBackgroundResource(R.drawable.system_paramenter_img);
        }
        else if (type.equals("17"))
        {
            settingImg.setBackgroundResource(R.drawable.support_ic);
        } 
        else if (type.equals("56"))
        {
            settingImg.setBackgroundResource(R.drawable.file_store);
        }
        else if (type.equals("57"))
        {
            settingImg.setBackgroundResource(R.drawable.network_parameters);
        }
        else if (type.equals("58"))
        {
            settingImg.setBackgroundResource(R.drawable.capacity_control);
        }
        else if (type.equals("105"))
        {
            settingImg.setBackgroundResource(R.drawable.reactive_power_control);
        }
        else if (String.valueOf(135).equals(type))
        {
            settingImg.setBackgroundResource(R.drawable.power_station);
        }
        else if (type.equals(String.valueOf(121)))
        {
            settingImg.setBackgroundResource(R.drawable.ongrid_img);
        }
        return settingView;
    }

     
    /**
     * Description: Displays the next page view.
     * 
     * 
     * @param attr_name Refers to the title of the page.
     * @param value Not used.
     * @return view Returns the next page item view.
     */
    private View bindNextPageView(String attr_name, String value)
    {
        // The second parameter is not read; only the title is set.
        View settingView;
        settingView = inflater.inflate(R.layout.next_page, null);
        
        TextView textNameView = (TextView)settingView.findViewById(R.id.title_name);
        textNameView.setText(attr_name);
        return settingView;
    }

    /**
     * Description: Sets and displays the sliding switch, and displays the type of sliding switch.
     * 
     * 
     * @param position Refers to the position in dataList.
     * @param attr_name Refers to the name of the option.
     * @param type Refers to the click type.
     * @param control_register Refers to the address to be modified.
     * @param ctrArr Refers to the enumeration array.
     * @param isSucAsyn Refers to whether the value was read successfully.
     * @return view Returns sliding switch type Settings option view.
     */
    private View bindSlipSwitchView(final int position, String attr_name, int type, int control_register, int ctrArr, String isSucAsyn)
    {
        // Builds an on/off switch row. The state drawn, and the tag "on" or "off" that
        // SlipSwitchClickListener reads on the next tap, come from the row's attr_value and read
        // flag.
        View slipSwitchView;
        slipSwitchView = inflater.inflate(R.layout.item_slip_switch, null);
        TextView textNameView = (TextView)slipSwitchView.findViewById(R.id.setting_name_view);
        TextView textvalueView = (TextView)slipSwitchView.findViewById(R.id.setting_val_view);
        ImageView refreshImg = (ImageView)slipSwitchView.findViewById(R.id.refresh_img);
        refreshImg.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                loadRegisterValue(position);
            }
        });
        // The value text starts empty and is only filled for unavailable or failed values.
        textvalueView.setText("");
        Button slipSwitchButton = (Button)slipSwitchView.findViewById(R.id.setting_slip_switch_view);
        
        // Name and value are read again from the row map at this position instead of from the
        // parameters.
        HashMap<String, String> map = dataList.get(position);
        textNameView.setText(map.get("attr_name"));
        
        // After a successful read: "1" draws the switch on and "0" off, 65535 marks the item
        // unavailable, and any other value is drawn off.
        if (isSucAsyn != null && isSucAsyn.equals("true"))
        {
            String value = "";
            // Concatenating onto "" turns a null value into the text "null", which falls through
            // to the off case.
            value += map.get("attr_value");
            
            if (value.equals("0"))
            {
                slipSwitchButton.setBackgroundResource(R.drawable.button_off);
                slipSwitchButton.setTag("off");
            }
            else if (value.equals("1"))
            {
                slipSwitchButton.setBackgroundResource(R.drawable.button_on);
                slipSwitchButton.setTag("on");
            }
            else if ("65535".equals(value.trim()))
            {
                showSwitchUnavailable(slipSwitchButton, refreshImg, textNameView, textvalueView, slipSwitchView);
            }
            else 
            {
                slipSwitchButton.setBackgroundResource(R.drawable.button_off);
                slipSwitchButton.setTag("off");
            }
        }
        else if (isSucAsyn != null && isSucAsyn.equals("false"))
        {
            // After a failed read the switch is hidden. Error texts for codes 2 and 3 mark the
            // item unavailable; any other error text is shown in red with the refresh icon.
            slipSwitchButton.setVisibility(View.GONE);
            if(isSwitchStatus(map.get("attr_value")))
            {
                showSwitchUnavailable(slipSwitchButton, refreshImg, textNameView, textvalueView, slipSwitchView);
            }
            else
            {
                textvalueView.setTextColor(Color.RED);
                textvalueView.setText(dataList.get(position).get("attr_value"));
                refreshImg.setVisibility(View.VISIBLE);
            }
        }
        // Attr 14078 can only be switched when the first row of the list holds "2" or the
        // equipment is v3. Otherwise the name is grey and a tap on the row toasts.
        if ("14078".equals(map.get("attr_id")))
        {
            if ("2".equals(dataList.get(0).get("attr_value")) || "v3".equals(MyApplication.getEquipVersion()))
            {
                textNameView.setTextColor(ContextCompat.getColor(context, R.color.color_black));
                // The listener keeps register, addr_length and mod_length as attrCode, valueType
                // and mode.
                slipSwitchButton.setOnClickListener(new SlipSwitchClickListener(position, type, control_register, ctrArr, attr_name));
            }
            else
            {
                textNameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
                slipSwitchView.setOnClickListener(new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        ToastUtil.showToast(context.getString(R.string.unsetting));
                    }
                });
            }
        }
        else
        {
            // Every other switch gets the listener, including one hidden above; a hidden button
            // gets no taps, and the row's toast listener covers taps on unavailable items.
            slipSwitchButton.setOnClickListener(new SlipSwitchClickListener(position, type, control_register, ctrArr, attr_name));
        }
        return slipSwitchView;
    }

    /**
     * Description: Shows a switch item as not available: hides the switch and the refresh icon,
     * shows "NA" and answers clicks on the item with a hint.
     * 
     * 
     * @param button Refers to the switch button.
     * @param refreshView Refers to the refresh icon.
     * @param nameView Refers to the option name view.
     * @param valueView Refers to the option value view.
     * @param itemView Refers to the whole item view.
     */
    private void showSwitchUnavailable(View button, View refreshView, TextView nameView, TextView valueView, View itemView)
    {
        // Hides the switch and refresh icon, greys the name, shows NA and makes a tap on the whole
        // row toast.
        button.setVisibility(View.GONE);
        refreshView.setVisibility(View.GONE);
        nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
        valueView.setText("NA");
        valueView.setVisibility(View.VISIBLE);
        itemView.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                ToastUtil.showToast(context.getString(R.string.unsetting));
            }
        });
    }

    
    /**
     * Description: Sets and displays the button, displays the button type.
     * 
     * 
     * @param position Refers to the position in dataList.
     * @param attr_name Refers to the name of the option.
     * @param type Refers to the click type.
     * @param control_register Refers to the address to be modified.
     * @param ctrArr Refers to the enumeration array.
     * @return view Returns button type Settings option view.
     */
    private View bindButtonView(final int position,
            final String attr_name,
            final int type,
            final int control_register,
            final int ctrArr)
    {
        // Builds a command button row. The row's attr_id decides a few special layouts and whether
        // the button is enabled, and the button's listener writes the register passed as type.
        View buttonView;
        buttonView = inflater.inflate(R.layout.item_button, null);
        TextView textNameView = (TextView)buttonView.findViewById(R.id.setting_name_view);
        textNameView.setText(attr_name);
        ImageButton buttonButton = (ImageButton)buttonView.findViewById(R.id.setting_button_view);
        // The row's own attr_id, as opposed to type, which is the register address.
        String registerId = dataList.get(position).get("attr_id");
        // Buttons in RegisterIdMap's attr_id group show SettingActivity.isFirstSetting() as a
        // state: 1 and 3 spin, 0 and 2 are idle. The cast requires the activity to be a
        // SettingActivity.
        if (registerId!= null && RegisterIdMap.registerGroups.get("attr_id").contains(Integer.parseInt(registerId)))
        {
            setButtonState(buttonButton, ((SettingActivity)activity).isFirstSetting());
        }
        // 14085 becomes a plain next-page row with no listener set here.
        if ("14085".equals(registerId))
        {
            View settingView;
            settingView = inflater.inflate(R.layout.next_page, null);
            TextView textNameView1 = (TextView)settingView.findViewById(R.id.title_name);
            textNameView1.setText(attr_name);
            return settingView;
        }
        else if ("14080".equals(registerId))
        {
            // 14080 becomes a next-page row whose tap starts the patrol activity with the extra
            // isInverter set to true.
            View settingView;
            settingView = inflater.inflate(R.layout.next_page, null);
            TextView textNameView1 = (TextView)settingView.findViewById(R.id.title_name);
            textNameView1.setText(attr_name);
            settingView.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    // The activity is started from context, so context must be able to start
                    // activities.
                    Intent intent = new Intent(context, SmartLoggerPatrolActivity.class);
                    intent.putExtra("isInverter", true);
                    context.startActivity(intent);
                }
            });
            return settingView;
        }
        else if ("14079".equals(registerId))
        {
            // 14079 is only active while the first row of the list holds "2". Otherwise its name
            // is grey and a tap on the row only toasts.
            if ("2".equals(dataList.get(0).get("attr_value")))
            {
                textNameView.setTextColor(ContextCompat.getColor(context, R.color.color_black));
                buttonButton.setOnClickListener(new ButtonClickListener(position, registerId, type, control_register, ctrArr, attr_name));
            }
            else
            {
                textNameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
                buttonView.setOnClickListener(new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        ToastUtil.showToast(context.getString(R.string.unsetting));
                    }
                });
            }
        }
        // Attr 12526 is greyed and its button gets no listener. Every other button, including a
        // greyed 14079, gets a ButtonClickListener on the image button itself.
        if ("12526".equals(registerId))
        {
            textNameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
        }
        else
        {
            buttonButton.setOnClickListener(new ButtonClickListener(position, registerId, type, control_register, ctrArr, attr_name));
        }
        return buttonView;
    }

    /**
     * Builds a spinner row with the name, a smaller grey unit suffix, and the label that matches
     * the stored value. As a side effect it caches the shown label in InverterConfig under the
     * row's option list; bindEnumView later uses that label to mark the chosen option.
     */
    private View createSpinnerItem(int position, String name, String attrId, String value, String unit,
        String status, String enumOptions, String access) {
        View view = inflater.inflate(R.layout.item_spinner, null);
        TextView nameView = (TextView) view.findViewById(R.id.setting_name_view);
        ImageView refreshImg = (ImageView) view.findViewById(R.id.refresh_img);
        ImageView spinnerImg = (ImageView) view.findViewById(R.id.spinn_img);
        // The refresh icon re-reads this position through loadRegisterValue.
        refreshImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingAdapter.this.loadRegisterValue(position);
            }
        });
        TextView valueView = (TextView) view.findViewById(R.id.setting_description_view);
        valueView.setText("");
        String unitText = "";
        // An empty unit or "NA" adds no suffix.
        if (!TextUtils.isEmpty(unit) && !unit.equals("NA")) {
            unitText = "(" + unit + ")";
        }
        if (!TextUtils.isEmpty(unitText)) {
            setGrayRangeText(name, name + unitText, nameView);
        } else {
            nameView.setText(name);
        }
        // Labels are only looked up after a successful read when an option list is present.
        if (status != null && enumOptions != null && status.equals("true")) {
            // options are "key:label" pairs separated by '|'
            String[] labels = enumOptions.split("\\|");
            // labels and keys start as separate copies of the same split and are overwritten in
            // place as each pair is parsed.
            String[] keys = enumOptions.split("\\|");
            int index = 0;
            int matched;
            // The loop ends with matched = 1 when a pair equals the value by its label or its key,
            // and with 0 when the list runs out. Entries that do not split into exactly two parts
            // on ':' are skipped. Example: value "1" with "0:Off|1:On" skips the first pair and
            // matches "1:On" by key, showing "On".
            while (true) {
                matched = 1;
                if (index >= labels.length) {
                    matched = 0;
                    break;
                }
                // An entry holding more than one ':' splits into more than two parts and can never
                // match.
                String[] pair = labels[index].split(":");
                if (pair.length == 2) {
                    labels[index] = pair[1];
                    keys[index] = InverterConfig.trimToEmpty(pair[0]);
                    // Values and options are trimmed to empty before comparing, so surrounding
                    // spaces do not stop a match.
                    if (InverterConfig.trimToEmpty(value).equals(InverterConfig.trimToEmpty(labels[index]))
                            || InverterConfig.trimToEmpty(value)
                            .equals(InverterConfig.trimToEmpty(keys[index]))) {
                        if (InverterConfig.getErrorCode9005() == Integer.parseInt(attrId)) {
                            // '#' in this item's labels is shown as spaces
                            valueView.setText(labels[index].replace("#", "  "));
                            break;
                        }
                        valueView.setText(labels[index]);
                        break;
                    }
                }
                index++;
            }
            // When nothing matches, 65535 shows NA and any other value an empty text.
            if (matched == 0) {
                if ("65535".equals(value.trim())) {
                    showUnavailable(valueView, nameView, view, spinnerImg);
                } else {
                    valueView.setText("");
                }
            }
            // The text now on screen, even "" or "NA", is stored for this option list so that
            // bindEnumView can mark the same option. Several ids share setSharedValue, so each of
            // them overwrites the same stored text.
            int parseInt = Integer.parseInt(attrId);
            if (InverterConfig.getErrorCode9005() == parseInt) {
                InverterConfig.setCachedValue73(valueView.getText().toString());
            } else if (InverterConfig.getRegisterAddress12072() == parseInt) {
                InverterConfig.setPowerNetName(valueView.getText().toString());
            } else if (InverterConfig.getLanguageRegister() == parseInt) {
                InverterConfig.setLanguageName(valueView.getText().toString());
            } else if (InverterConfig.getDi1SwitchRegister() == parseInt) {
                InverterConfig.setDi1SwitchName(valueView.getText().toString());
            } else if (InverterConfig.getDi2SwitchRegister() == parseInt) {
                InverterConfig.setDi2SwitchName(valueView.getText().toString());
            } else if (InverterConfig.getDiOperationRegister() == parseInt) {
                InverterConfig.setDiOperationName(valueView.getText().toString());
            } else if (InverterConfig.getDryContactRegister() == parseInt) {
                InverterConfig.setDryContactName(valueView.getText().toString());
            } else if (InverterConfig.getRegisterAddress14138() == parseInt) {
                InverterConfig.setCachedValue80(valueView.getText().toString());
            } else if (InverterConfig.getRegisterAddress14140() == parseInt) {
                InverterConfig.setCachedValue81(valueView.getText().toString());
            } else if (InverterConfig.getRegisterAddress14139() == parseInt) {
                InverterConfig.setCachedValue82(valueView.getText().toString());
            } else if (InverterConfig.getCommModeRegister() == parseInt) {
                InverterConfig.setCommModeName(valueView.getText().toString());
            } else if (InverterConfig.getLeakageProtectionRegister() == parseInt) {
                InverterConfig.setLeakageProtectionName(valueView.getText().toString());
            } else if (InverterConfig.getIsolationRegister() == parseInt) {
                InverterConfig.setIsolationName(valueView.getText().toString());
            } else if (InverterConfig.getMpptScanRegister() == parseInt) {
                InverterConfig.setMpptScanName(valueView.getText().toString());
            } else if (InverterConfig.getRcdEnhanceRegister() == parseInt) {
                InverterConfig.setRcdEnhanceName(valueView.getText().toString());
            } else if (InverterConfig.getNightReactiveRegister() == parseInt) {
                InverterConfig.setNightReactiveName(valueView.getText().toString());
            } else if (InverterConfig.getPqModeRegister() == parseInt) {
                InverterConfig.setPqModeName(valueView.getText().toString());
            } else if (InverterConfig.getPvModuleTypeRegister() == parseInt) {
                InverterConfig.setPvModuleTypeName(valueView.getText().toString());
            } else if (InverterConfig.getPvCompensationRegister() == parseInt) {
                InverterConfig.setPvCompensationName(valueView.getText().toString());
            } else if (InverterConfig.getStringConnectionRegister() == parseInt) {
                InverterConfig.setStringConnectionName(valueView.getText().toString());
            } else if (InverterConfig.getRegisterAddress14113() == parseInt) {
                InverterConfig.setSharedValue(valueView.getText().toString());
            } else if (InverterConfig.getCommShutdownRegister() == parseInt) {
                InverterConfig.setCommShutdownName(valueView.getText().toString());
            } else if (InverterConfig.getRegisterAddress14114() == parseInt) {
                InverterConfig.setSharedValue(valueView.getText().toString());
            } else if (InverterConfig.getRegisterAddress6123() == parseInt) {
                InverterConfig.setMacAddress(valueView.getText().toString());
            } else if (InverterConfig.getRegisterAddress14115() == parseInt) {
                InverterConfig.setSharedValue(valueView.getText().toString());
            } else if (InverterConfig.getRegisterAddress6126() == parseInt) {
                InverterConfig.setCachedValue1(valueView.getText().toString());
            } else if (InverterConfig.getRegisterAddress14118() == parseInt) {
                InverterConfig.setSharedValue(valueView.getText().toString());
            } else if (InverterConfig.getRegisterAddress14068() == parseInt) {
                InverterConfig.setSharedValue(valueView.getText().toString());
            } else if (InverterConfig.getRegisterAddress14125() == parseInt) {
                InverterConfig.setCachedValue6(valueView.getText().toString());
            } else if (InverterConfig.getRegisterAddress14129() == parseInt) {
                InverterConfig.setCachedValue83(valueView.getText().toString());
            } else if (InverterConfig.getDcRectificationRegister() == parseInt) {
                InverterConfig.setDcRectificationName(valueView.getText().toString());
            } else if (InverterConfig.getSoftStartRegister() == parseInt) {
                InverterConfig.setSoftStartName(valueView.getText().toString());
            } else if (InverterConfig.getHibernateRegister() == parseInt) {
                InverterConfig.setHibernateName(valueView.getText().toString());
            } else if (InverterConfig.getMbusRegister() == parseInt) {
                InverterConfig.setMbusName(valueView.getText().toString());
            } else if (InverterConfig.getAfciRegister() == parseInt) {
                InverterConfig.setAfciName(valueView.getText().toString());
            } else if (InverterConfig.getArcAdaptiveRegister() == parseInt) {
                InverterConfig.setArcAdaptiveName(valueView.getText().toString());
            } else if (InverterConfig.getAntiIslandingRegister() == parseInt) {
                InverterConfig.setAntiIslandingName(valueView.getText().toString());
            } else if (InverterConfig.getLvrtRegister() == parseInt) {
                InverterConfig.setLvrtName(valueView.getText().toString());
            } else if (InverterConfig.getHvrtRegister() == parseInt) {
                InverterConfig.setHvrtName(valueView.getText().toString());
            } else if (InverterConfig.getTrackerControllerRegister() == parseInt) {
                InverterConfig.setTrackerControllerName(valueView.getText().toString());
            } else {
                // Ids without their own setter go into the per-register map read by getValueName.
                InverterConfig.putValueName(parseInt, valueView.getText().toString());
            }
            // Read-only rows hide the dropdown arrow. access is never null here because getView
            // defaults read_write to an empty string.
            if (access.equals(AttrDefine.AccessMode.READ_ONLY.toString())) {
                spinnerImg.setVisibility(View.GONE);
            }
        } else if (status != null && status.equals("false")) {
            // After a failed read the arrow is hidden; error codes 2 and 3 show NA in grey, and
            // any other text is shown in red with the refresh icon.
            spinnerImg.setVisibility(View.GONE);
            if (isUnsupportedValue(value)) {
                valueView.setText("NA");
                nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
                valueView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
            } else {
                valueView.setText(value);
                // -65536 is the int value of Color.RED.
                valueView.setTextColor(-65536);
                refreshImg.setVisibility(View.VISIBLE);
            }
        }
        // Runs for every spinner row, whatever the read state; only attr 12291 changes anything.
        applySpecialValueText(attrId, value, name, nameView, valueView);
        // Attr 60117 is always shown grey without an arrow, whatever its value.
        if ("60117".equals(attrId)) {
            spinnerImg.setVisibility(View.GONE);
            nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
            valueView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
        }
        return view;
    }

    /**
     * For attr 12291, UtcSelector turns the raw value into the shown text, which is also cached
     * with putValueName, replacing what the lookup above stored for the same id. A non-numeric id
     * throws here.
     */
    private void applySpecialValueText(String attrId, String value, String name, TextView nameView,
        TextView valueView) {
        if (attrId != null && 12291 == Integer.parseInt(attrId)) {
            UtcSelector formatter = new UtcSelector(value);
            nameView.setText(name);
            String text = formatter.getSelectedDetail();
            valueView.setText(text);
            InverterConfig.putValueName(Integer.parseInt(attrId), text);
        }
    }

    /**
     * Marks a spinner row as unavailable: NA in grey, with the arrow hidden.
     */
    private void showUnavailable(TextView valueView, TextView nameView, View itemView, ImageView spinnerImg) {
        valueView.setText("NA");
        nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
        valueView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
        spinnerImg.setVisibility(View.GONE);
    }

    /**
     * Returns true when the value of a failed read is the error text of code 2 or 3, which the
     * device sends for an item it does not support. Such rows show "NA" instead of the red error
     * text. A null value gives false.
     */
    private boolean isUnsupportedValue(String value) {
        return ErrorCodeMessages.getErrorMessage(2).equals(value) || ErrorCodeMessages.getErrorMessage(3).equals(value);
    }

    /**
     * Decides whether a text row hides its value. Ids 2014, 6125 and 12513 always show eight
     * asterisks in a password field. For 21003 the wifi_pwd_error text appears when
     * InverterConfig.versionCode is 32766, and asterisks otherwise. Any other id returns false and
     * leaves the view unchanged.
     */
    private boolean maskSecretValue(int attrId, TextView view) {
        if (attrId != 2014 && attrId != 6125 && attrId != 12513) {
            if (attrId != 21003) {
                return false;
            }
            // In this branch attrId is 21003, since the others returned above.
            if (InverterConfig.versionCode == 32766) {
                view.setText(context.getResources().getString(R.string.wifi_pwd_error));
                return true;
            }
        }
        // 129 = text password input type
        view.setInputType(129);
        view.setText("********");
        return true;
    }

    /**
     * Builds an editable text row: value (masked, translated or formatted by id), unit suffix,
     * range colour, greying by id and read state, and a click handler chosen by id. attrId must be
     * numeric, as it is parsed several times.
     */
    private View createTextItem(int position, String name, String attrId, String value, String unit,
        int register, String status) {
        // When the income-ratio value is customized, the row shows that value formatted with scale
        // 1000 and opens the income-rate input instead of the register editor.
        if (name.equalsIgnoreCase(context.getString(R.string.income_ratio))
                && MyApplication.isIncomeRatioCustomized()) {
            View view = inflater.inflate(R.layout.item_textview, null);
            ((TextView) view.findViewById(R.id.setting_name_view)).setText(name);
            ((TextView) view.findViewById(R.id.setting_description_view))
                    .setText(NumberFormatUtil.formatIfNumeric(MyApplication.getLoggerVersion(), 1000));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingAdapter.this.showIncomeRateInput();
                }
            });
            return view;
        }
        // The ordinary path for all other text rows.
        View view = inflater.inflate(R.layout.item_textview, null);
        TextView nameView = (TextView) view.findViewById(R.id.setting_name_view);
        String unitText = "";
        TextView valueView = (TextView) view.findViewById(R.id.setting_description_view);
        ImageView refreshImg = (ImageView) view.findViewById(R.id.refresh_img);
        // The refresh icon re-reads this position through loadRegisterValue.
        refreshImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingAdapter.this.loadRegisterValue(position);
            }
        });
        ImageView tipImg = (ImageView) view.findViewById(R.id.tip_img);
        // The tip icon is wired on every row, but showTrafficTip only reacts for 60105, the one
        // row where the icon is made visible.
        tipImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingAdapter.this.showTrafficTip(attrId);
            }
        });
        String displayValue;
        // When the value is masked, displayValue keeps the raw value. markOutOfRange and the later
        // checks therefore see the real value, not the asterisks.
        if (!maskSecretValue(Integer.parseInt(attrId), valueView)) {
            // Attrs with a table in connErrorMap show a string resource chosen by the integer
            // value. Any other attr shows the raw value.
            if (connErrorMap.get(Integer.parseInt(attrId)) == null) {
                displayValue = value;
            } else {
                // The value must parse as an int and be a key in the table.
                displayValue = context.getResources()
                        .getString(connErrorMap.get(Integer.valueOf(Integer.parseInt(attrId)))
                        .get(Integer.valueOf(Integer.parseInt(value))).intValue());
            }
            valueView.setText(displayValue);
        } else {
            // When masked, the raw value is kept for the range check and the tests below, while
            // the view keeps showing asterisks or the error text.
            displayValue = value;
        }
        // The unit comes from attr_unit. On protocol v3, attr 12295 without a unit gets "(min)".
        if (!TextUtils.isEmpty(unit) && !unit.equals("NA")) {
            unitText = "(" + unit + ")";
        } else if ("v3".equals(MyApplication.getProtocolVersion()) && 12295 == Integer.parseInt(attrId)) {
            unitText = "(min)";
        }
        // Registers 42321 (when not on protocol v3) and 40122 have their value text set again from
        // displayValue.
        if ((register == 42321 && !"v3".equals(MyApplication.getProtocolVersion()) || register == 40122)
                && displayValue != null) {
            valueView.setText(displayValue);
        }
        // Attr 12500 is shown through AttrRangeService.formatDateTime; its value must parse as a
        // long.
        if (12500 == Integer.parseInt(attrId)) {
            valueView.setText(AttrRangeService.formatDateTime(Long.valueOf(Long.parseLong(displayValue)).longValue()));
        }
        // Colours the value red when it is out of range. Later steps can still grey or recolour
        // it, so the greying for 60118 to 60121 and for failed reads wins.
        markOutOfRange(position, displayValue, attrId, view);
        // The unit is drawn smaller and grey after the name.
        if (!TextUtils.isEmpty(unitText)) {
            setGrayRangeText(name, name + unitText, nameView);
        } else {
            nameView.setText(name);
        }
        // These four ids are shown grey here and, further down, only toast when tapped.
        if ("12503".equals(attrId) || "12505".equals(attrId) || "12525".equals(attrId) || "12514".equals(attrId)) {
            nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
        }
        // The boolean is boxed and unboxed again. The four ids are greyed and the row disabled,
        // but a click listener is still set below.
        if (Boolean.valueOf("60118".equals(attrId) || "60119".equals(attrId) || "60120".equals(attrId)
                || "60121".equals(attrId))) {
            nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
            valueView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
            view.setEnabled(false);
        }
        // The traffic tip icon appears only for 60105.
        if (60105 == Integer.parseInt(attrId)) {
            tipImg.setVisibility(View.VISIBLE);
        }
        // Error codes 2 and 3 show NA in grey. Other failures are shown in red with the refresh
        // icon, and the tip icon is hidden.
        if (status != null && status.equals("false")) {
            if (isUnsupportedValue(displayValue)) {
                valueView.setText("NA");
                nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
                valueView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
            } else {
                valueView.setTextColor(-65536);
                refreshImg.setVisibility(View.VISIBLE);
                tipImg.setVisibility(View.GONE);
            }
        }
        // Click routing: 14077 follows bindClickState, 12530 holding the fail_not_support text
        // toasts, 12533 depends on moduleStatus, and the four grey ids toast. Everything else
        // opens EditClickListener with the read flag as its value.
        if ("14077".equals(attrId)) {
            bindClickState(position, name, status, view, nameView);
        } else if (!"12503".equals(attrId) && !"12505".equals(attrId) && !"12525".equals(attrId)
                && !"12514".equals(attrId)) {
            // displayValue is compared with a localized resource string, and it must not be null
            // here.
            if ("12530".equals(attrId) && displayValue.equals(context.getString(R.string.fail_not_support))) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtil.showToast(SettingAdapter.this.context.getString(R.string.unsetting));
                    }
                });
            } else if ("12533".equals(attrId)) {
                // Logs the module status that decides the branch below.
                LogUtils.logInfo("settingAdapter  moduleStatus == " + moduleStatus);
                // moduleStatus is compared without a null check; it starts as "" and this class
                // never sets it to null.
                if (moduleStatus.equals("257")) {
                    nameView.setTextColor(ContextCompat.getColor(context, R.color.color_black));
                    view.setOnClickListener(new EditClickListener(position, name, status));
                } else {
                    nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
                    // For "258" the toast appears when the row is built, on every bind, and no
                    // listener is set.
                    if (moduleStatus.equals("258")) {
                        ToastUtil.showToast(context.getString(R.string.pin_input_times_over));
                    } else {
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ToastUtil.showToast(SettingAdapter.this.context.getString(R.string.unsetting));
                            }
                        });
                    }
                }
            } else {
                view.setOnClickListener(new EditClickListener(position, name, status));
            }
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtil.showToast(SettingAdapter.this.context.getString(R.string.unsetting));
                }
            });
        }
        return view;
    }

    /**
     * Caches the protection levels and times found in the data list.
     */
    public void loadLevelValues() {
        // Loops over every row and caches the numeric protection values. It has to run before
        // markOutOfRange and the numeric edit dialog can check levels, since until then every
        // limit is -1.0 and no neighbour check fires.
        if (dataList == null) {
            LogUtils.logInfo(">>>>>>>>>>>>list is null");
            return;
        }
        for (int i = 0; i < dataList.size(); i++) {
            HashMap<String, String> dataListBean = dataList.get(i);
            if (dataListBean == null) {
                continue;
            }
            String attrIdStr = dataListBean.get("attr_id");
            String attrValue = dataListBean.get("attr_value");

            // Null ids and values are handled inside storeLevelValue.
            storeLevelValue(attrIdStr, attrValue);
        }
    }

    /**
     * Stores a numeric protection level or time for its attr id.
     *
     * @param attrIdStr attrIdStr
     * @param attrValue attrValue
     */
    private void storeLevelValue(String attrIdStr, String attrValue) {
        // A non-numeric or null id throws and is logged. Empty or non-numeric values return early
        // and leave the cached field as it was, so an older limit survives a failed read.
        try {
            int attrColonId = Integer.parseInt(attrIdStr);
            if (TextUtils.isEmpty(attrValue)) {
                return;
            }
            if (!DeviceCapabilityService.isNumeric(attrValue)) {
                return;
            }
            Double value = Double.parseDouble(attrValue);
            // Mapping: 12045 goes to minValue, 12047 to maxValue, 12049 to defaultValue and 14017
            // to stepValue. The remaining ids fill the field whose name matches the log text.
            // Other ids change nothing.
            switch (attrColonId) {
                case 12045:
                    minValue = value;
                    LogUtils.logInfo("level1OVProTime ==" + minValue);
                    break;
                case 12047:
                    maxValue = value;
                    LogUtils.logInfo("level2OVProTime ==" + maxValue);
                    break;
                case 12049:
                    defaultValue = value;
                    LogUtils.logInfo("level1UVProTime ==" + defaultValue);
                    break;
                case 12051:
                    level2UVProTime = value;
                    LogUtils.logInfo("level2UVProTime ==" + level2UVProTime);
                    break;
                case 12053:
                    level1OFProTime = value;
                    LogUtils.logInfo("level1OFProTime ==" + level1OFProTime);
                    break;
                case 12055:
                    level2OFProTime = value;
                    LogUtils.logInfo("level2OFProTime ==" + level2OFProTime);
                    break;
                case 12057:
                    level1UFProTime = value;
                    LogUtils.logInfo("level1UFProTime ==" + level1UFProTime);
                    break;
                case 12059:
                    level2UFProTime = value;
                    LogUtils.logInfo("level2UFProTime ==" + level2UFProTime);
                    break;
                case 14016:
                    level3OverVolt = value;
                    LogUtils.logInfo("level3OverVolt == " + level3OverVolt);
                    break;
                case 14017:
                    stepValue = value;
                    LogUtils.logInfo("level3OVProTime ==" + stepValue);
                    break;
                case 14018:
                    level4OverVolt = value;
                    LogUtils.logInfo("level4OverVolt ==" + level4OverVolt);
                    break;
                case 14019:
                    level4OVProTime = value;
                    LogUtils.logInfo("level4OVProTime ==" + level4OVProTime);
                    break;
                case 14020:
                    level3UnderVolt = value;
                    LogUtils.logInfo("level3UnderVolt ==" + level3UnderVolt);
                    break;
                case 14021:
                    level3UVProTime = value;
                    LogUtils.logInfo("level3UVProTime ==" + level3UVProTime);
                    break;
                case 14022:
                    level4UnderVolt = value;
                    LogUtils.logInfo("level4UnderVolt ==" + level4UnderVolt);
                    break;
                case 14023:
                    level4UVProTime = value;
                    LogUtils.logInfo("level4UVProTime ==" + level4UVProTime);
                    break;
                case 12063:
                    level1OverVolt = value;
                    LogUtils.logInfo("level1OverVolt == " + level1OverVolt);
                    break;
                case 12064:
                    level2OverVolt = value;
                    LogUtils.logInfo("level2OverVolt == " + level2OverVolt);
                    break;
                case 12065:
                    level1UnderVolt = value;
                    LogUtils.logInfo("level1UnderVolt ==" + level1UnderVolt);
                    break;
                case 12066:
                    level2UnderVolt = value;
                    LogUtils.logInfo("level2UnderVolt ==" + level2UnderVolt);
                    break;
                case 12067:
                    level1OverFreq = value;
                    LogUtils.logInfo("level1OverFreq ==" + level1OverFreq);
                    break;
                case 12068:
                    level2OverFreq = value;
                    LogUtils.logInfo("level2OverFreq ==" + level2OverFreq);
                    break;
                case 12069:
                    level1UnderFreq = value;
                    LogUtils.logInfo("level1UnderFreq ==" + level1UnderFreq);
                    break;
                case 12070:
                    level2UnderFreq = value;
                    LogUtils.logInfo("level2UnderFreq ==" + level2UnderFreq);
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException nfe) {
            LogUtils.logInfo("get level..." + nfe.getMessage());
            LogUtils.logInfo("get info attrId:" + attrIdStr + ",attrValue:" + attrValue);
        }
    }

    /**
     * Colors the item red when its value lies outside its value range or its protection limits.
     */
    private void markOutOfRange(int position, String value, String register, View view) {
        // attr_id is read from the row at position, while the register parameter is the id passed
        // by the caller. Every caller passes the same row's attr id.
        String attrId = dataList.get(position).get("attr_id");

        // Ids 10000, 12280, 12283, 12286 and 12288 are never coloured.
        if (!attrId.equals("10000") &&
                !attrId.equals("12288") &&
                !attrId.equals(String.valueOf(12286)) &&
                !attrId.equals(String.valueOf(12283)) &&
                !attrId.equals(String.valueOf(12280))) {
            String valRange = dataList.get(position).get("val_range");
            // 60024's upper bound is replaced by row 60039's value. Example: "[0,100]" with
            // maxRangeValue "80" becomes "[0" + "," + "80" + "]", that is "[0,80]".
            if (register.equals("60024")) {
                String minRange = valRange.split(",")[0];
                valRange = minRange + "," + maxRangeValue + "]";
            }
            LogUtils.logInfo("valRange == " + position + valRange);

            // hasRange is decided on the full range text, before the "U" split below.
            boolean hasRange = value != null && !TextUtils.isEmpty(valRange) && valRange.contains(",");

            // A range made of two parts joined by "U": the first part applies to negative values
            if (valRange != null && valRange.contains("U")) {
                // Example: "(-1.000,-0.800] U [0.800,1.000]" with value "-0.9" keeps
                // "(-1.000,-0.800] ", and with "0.9" keeps " [0.800,1.000]".
                if (value != null && value.contains("-")) {
                    valRange = valRange.split("U")[0];
                } else {
                    valRange = valRange.split("U")[1];
                }
            }

            // Without a comma there is nothing to compare, and the view keeps its colour.
            if (hasRange) {
                boolean outOfRange = false;
                try {
                    // The lower bound follows the character after '(' or '['; the upper bound is
                    // the text before ')' or ']'.
                    String[] minAndMax = valRange.split(",");
                    String min = minAndMax[0];
                    String max = minAndMax[1];
                    // A value that does not parse becomes -1.0, which is then compared like any
                    // number.
                    double number = DeviceCapabilityService.parseDoubleSafe(value, -1.0);
                    // '(' excludes the lower limit and '[' includes it. Example: with "(0,10]" a
                    // value of 0 is out, and with "[0,10]" it is in.
                    if (min.contains("(")) {
                        outOfRange = number <= DeviceCapabilityService.parseDoubleSafe(
                                min.substring(min.indexOf("(") + 1, min.length()), -1.0);
                    } else if (min.contains("[")) {
                        outOfRange = number < DeviceCapabilityService.parseDoubleSafe(
                                min.substring(min.indexOf("[") + 1, min.length()), -1.0);
                    }

                    // ')' excludes the upper limit and ']' includes it. Example: 100 is out for
                    // "[0,100)" and in for "[0,100]". A bound with neither bracket gives no upper
                    // test.
                    if (max.contains(")")
                            ? number >= DeviceCapabilityService.parseDoubleSafe(max.substring(0, max.indexOf(")")), -1.0)
                            : max.contains("]") && number
                            > DeviceCapabilityService.parseDoubleSafe(max.substring(0, max.indexOf("]")), -1.0)) {
                        outOfRange = true;
                    }

                    // register must be numeric. Otherwise the exception is logged and the result
                    // of the range test alone decides the colour.
                    int registerValue = Integer.parseInt(register);
                    // A value inside its range can still be marked red when it crosses a cached
                    // neighbour level.
                    outOfRange = outOfRange || isOutOfProtectionRange(number, registerValue);
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("" + e.toString());
                }

                // Paints red whichever of the description text and the edit field the view
                // contains.
                if (outOfRange) {
                    TextView msgValue = (TextView) view.findViewById(R.id.setting_description_view);
                    if (msgValue != null) {
                        msgValue.setTextColor(Color.RED);
                    }

                    EditText editText = (EditText) view.findViewById(R.id.setting_edit);
                    if (editText != null) {
                        editText.setTextColor(Color.RED);
                    }
                }
            }
        }
    }

    /**
     * Checks the value against the limits of the neighbouring protection levels.
     *
     * @return true if a limit is violated
     */
    private boolean isOutOfProtectionRange(double value, int register) {
        // Maps a protection id to its neighbour check. Each check returns a message resource when
        // the value crosses a known neighbour and passes -1 through otherwise; ids without a case
        // give -1. Example: maxValue (12047) is 0.2 and a new 12045 value is 0.1, so
        // checkOverVoltTime2 finds 0.1 < 0.2 and reports it.
        int result;
        switch (register) {
            case 12045:
                result = checkOverVoltTime2(value, -1);
                break;
            case 12047:
                result = checkOverVoltTime1Or3(value, -1);
                break;
            case 12049:
                result = checkUnderVoltTime2(value, -1);
                break;
            case 12051:
                result = checkUnderVoltTime1Or3(value, -1);
                break;
            case 12053:
                result = checkOverFreqTime2(value, -1);
                break;
            case 12055:
                result = checkOverFreqTime1(value, -1);
                break;
            case 12057:
                result = checkUnderFreqTime2(value, -1);
                break;
            case 12059:
                result = checkUnderFreqTime1(value, -1);
                break;
            case 12063:
                result = checkOverVoltLevel2(value, -1);
                break;
            case 12064:
                result = checkOverVoltLevel1Or3(value, -1);
                break;
            case 12065:
                result = checkUnderVoltLevel2(value, -1);
                break;
            case 12066:
                result = checkUnderVoltLevel1Or3(value, -1);
                break;
            case 12067:
                result = checkOverFreqLevel2(value, -1);
                break;
            case 12068:
                result = checkOverFreqLevel1(value, -1);
                break;
            case 12069:
                result = checkUnderFreqLevel2(value, -1);
                break;
            case 12070:
                result = checkUnderFreqLevel1(value, -1);
                break;
            case 14016:
                result = checkOverVoltLevel2Or4(value, -1);
                break;
            case 14017:
                result = checkOverVoltTime2Or4(value, -1);
                break;
            case 14018:
                result = checkOverVoltLevel3(value, -1);
                break;
            case 14019:
                result = checkOverVoltTime3(value, -1);
                break;
            case 14020:
                result = checkUnderVoltLevel2Or4(value, -1);
                break;
            case 14021:
                result = checkUnderVoltTime2Or4(value, -1);
                break;
            case 14022:
                result = checkUnderVoltLevel3(value, -1);
                break;
            case 14023:
                result = checkUnderVoltTime3(value, -1);
                break;
            default:
                result = -1;
                break;
        }

        // Only the presence of a message matters here; the resource id itself is dropped.
        return result != -1;
    }

    /**
     * 12055 (level 2 over-frequency time) may not exceed the level 1 time from 12053.
     */
    private int checkOverFreqTime1(double value, int result) {
        return -1.0 != level1OFProTime && value > level1OFProTime ? R.string.less_than_Level_1OFprotectiontime : result;
    }

    /**
     * 12053 (level 1 over-frequency time) may not be below the level 2 time from 12055.
     */
    private int checkOverFreqTime2(double value, int result) {
        return -1.0 != level2OFProTime && value < level2OFProTime ? R.string.more_than_Level_2OFprotectiontime : result;
    }

    /**
     * 12059 (level 2 under-frequency time) may not exceed the level 1 time from 12057.
     */
    private int checkUnderFreqTime1(double value, int result) {
        return -1.0 != level1UFProTime && value > level1UFProTime ? R.string.less_than_Level_1UFprotectiontime : result;
    }

    /**
     * 12057 (level 1 under-frequency time) may not be below the level 2 time from 12059.
     */
    private int checkUnderFreqTime2(double value, int result) {
        return -1.0 != level2UFProTime && value < level2UFProTime ? R.string.more_than_Level_2UFprotectiontime : result;
    }

    /**
     * 12070 (level 2 under-frequency) may not be above level 1 from 12069.
     */
    private int checkUnderFreqLevel1(double value, int result) {
        return -1.0 != level1UnderFreq && value > level1UnderFreq ? R.string.less_than_Level_1UnderFreq : result;
    }

    /**
     * 12069 (level 1 under-frequency) may not be below level 2 from 12070.
     */
    private int checkUnderFreqLevel2(double value, int result) {
        return -1.0 != level2UnderFreq && value < level2UnderFreq ? R.string.more_than_Level_2UnderFreq : result;
    }

    /**
     * 12068 (level 2 over-frequency) may not be below level 1 from 12067.
     */
    private int checkOverFreqLevel1(double value, int result) {
        return -1.0 != level1OverFreq && value < level1OverFreq ? R.string.more_than_Level_1OverFreq : result;
    }

    /**
     * 12067 (level 1 over-frequency) may not be above level 2 from 12068.
     */
    private int checkOverFreqLevel2(double value, int result) {
        return -1.0 != level2OverFreq && value > level2OverFreq ? R.string.less_than_Level_2OverFreq : result;
    }

    /**
     * 14023 (level 4 under-voltage time) may not exceed the level 3 time from 14021.
     */
    private int checkUnderVoltTime3(double value, int result) {
        return -1.0 != level3UVProTime && value > level3UVProTime ? R.string.less_than_Level_3UVprotectiontime : result;
    }

    /**
     * 14021 (level 3 under-voltage time) has to lie between the level 4 time and the level 2 time.
     * The upper bound is tested first, so only one message is returned.
     */
    private int checkUnderVoltTime2Or4(double value, int result) {
        if(-1.0 != level2UVProTime && value > level2UVProTime){
            result = R.string.less_than_Level_2UVprotectiontime;
        }else if(-1.0 != level4UVProTime && value < level4UVProTime){
            result = R.string.more_than_Level_4UVprotectiontime;
        }
        return result;
    }

    /**
     * 12051 (level 2 under-voltage time) may not exceed the level 1 time held in defaultValue, nor
     * fall below the level 3 time.
     */
    private int checkUnderVoltTime1Or3(double value, int result) {
        if (-1.0 != defaultValue && value > defaultValue) {
            result = R.string.less_than_Level_1UVprotectiontime;
        } else if (-1.0 != level3UVProTime && value < level3UVProTime) {
            result = R.string.more_than_Level_3UVprotectiontime;
        }
        return result;
    }

    /**
     * 12049 (level 1 under-voltage time) may not be below the level 2 time from 12051.
     */
    private int checkUnderVoltTime2(double value, int result) {
        return -1.0 != level2UVProTime && value < level2UVProTime ? R.string.more_than_Level_2UVprotectiontime : result;
    }

    /**
     * 14019 (level 4 over-voltage time) may not exceed the level 3 time held in stepValue.
     */
    private int checkOverVoltTime3(double value, int result) {
        return -1.0 != stepValue && value > stepValue ? R.string.less_than_Level_3OVprotectiontime : result;
    }

    /**
     * 14017 (level 3 over-voltage time) may not exceed the level 2 time held in maxValue, nor fall
     * below the level 4 time.
     */
    private int checkOverVoltTime2Or4(double value, int result) {
        if(-1.0 != maxValue && value > maxValue){
            result = R.string.less_than_Level_2OVprotectiontime;
        }else if(-1.0 != level4OVProTime && value < level4OVProTime){
            result = R.string.more_than_Level_4OVprotectiontime;
        }
        return result;
    }

    /**
     * 12047 (level 2 over-voltage time) may not exceed the level 1 time held in minValue, nor fall
     * below the level 3 time held in stepValue.
     */
    private int checkOverVoltTime1Or3(double value, int result) {
        if (-1.0 != minValue && value > minValue) {
            result = R.string.less_than_Level_1OVprotectiontime;
        } else if (-1.0 != stepValue && value < stepValue) {
            result = R.string.more_than_Level_3OVprotectiontime;
        }
        return result;
    }

    /**
     * 12045 (level 1 over-voltage time) may not be below the level 2 time held in maxValue.
     */
    private int checkOverVoltTime2(double value, int result) {
        return -1.0 != maxValue && value < maxValue ? R.string.more_than_Level_2OVprotectiontime : result;
    }

    /**
     * 14022 (level 4 under-voltage) may not be above level 3 from 14020.
     */
    private int checkUnderVoltLevel3(double value, int result) {
        return -1.0 != level3UnderVolt && value > level3UnderVolt ? R.string.less_than_Level_3UnderVolt : result;
    }

    /**
     * 14020 (level 3 under-voltage) has to lie between level 4 below it and level 2 above it.
     */
    private int checkUnderVoltLevel2Or4(double value, int result) {
        if(-1.0 != level2UnderVolt && value > level2UnderVolt){
            result = R.string.less_than_Level_2UnderVolt;
        }else if(-1.0 != level4UnderVolt && value < level4UnderVolt){
            result = R.string.more_than_Level_4UnderVolt;
        }
        return result;
    }

    /**
     * 12066 (level 2 under-voltage) has to lie between level 3 below it and level 1 above it.
     */
    private int checkUnderVoltLevel1Or3(double value, int result) {
        if (-1.0 != level1UnderVolt && value > level1UnderVolt) {
            result = R.string.less_than_Level_1UnderVolt;
        } else if (-1.0 != level3UnderVolt && value < level3UnderVolt) {
            result = R.string.more_than_Level_3UnderVolt;
        }
        return result;
    }

    /**
     * 12065 (level 1 under-voltage) may not be below level 2 from 12066.
     */
    private int checkUnderVoltLevel2(double value, int result) {
        return -1.0 != level2UnderVolt && value < level2UnderVolt ? R.string.more_than_Level_2UnderVolt : result;
    }

    /**
     * 14018 (level 4 over-voltage) may not be below level 3 from 14016.
     */
    private int checkOverVoltLevel3(double value, int result) {
        return -1.0 != level3OverVolt && value < level3OverVolt ? R.string.more_than_Level_3OverVolt : result;
    }

    /**
     * 14016 (level 3 over-voltage) has to lie between level 2 below it and level 4 above it.
     */
    private int checkOverVoltLevel2Or4(double value, int result) {
        if(-1.0 != level2OverVolt && value < level2OverVolt){
            result = R.string.more_than_Level_2OverVolt;
        }else if(-1.0 != level4OverVolt && value > level4OverVolt){
            result = R.string.less_than_Level_4OverVolt;
        }
        return result;
    }

    /**
     * 12064 (level 2 over-voltage) has to lie between level 1 below it and level 3 above it.
     */
    private int checkOverVoltLevel1Or3(double value, int result) {
        if (-1.0 != level1OverVolt && value < level1OverVolt) {
            result = R.string.more_than_Level_1OverVolt;
        } else if (-1.0 != level3OverVolt && value > level3OverVolt) {
            result = R.string.less_than_Level_3OverVolt;
        }
        return result;
    }

    /**
     * 12063 (level 1 over-voltage) may not be above level 2 from 12064.
     */
    private int checkOverVoltLevel2(double value, int result) {
        return -1.0 != level2OverVolt && value > level2OverVolt ? R.string.less_than_Level_2OverVolt : result;
    }

    /**
     * Draws the part of all after firstHalf at 80% size in grey. Example: firstHalf "Power" and
     * all "Power(kW)" styles characters 5 to 9, the "(kW)". all has to start with firstHalf for
     * the split point to fall in the right place.
     */
    private void setGrayRangeText(String firstHalf, String all, TextView textView) {
        SpannableStringBuilder builder = new SpannableStringBuilder(all);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
        // The styled part starts right after the plain name.
        int startPoint = (firstHalf).length();
        builder.setSpan(sizeSpan, startPoint, (all).length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foregroundColorSplit = new ForegroundColorSpan(
                ContextCompat.getColor(context, R.color.color_gray));
        builder.setSpan(foregroundColorSplit, startPoint, (all).length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
    }

    /**
     * Returns the register of the first row whose attr_id is 12009, or 0 when there is none.
     * handleSettingClick passes it to MoreIpEditor as the total count.
     */
    private int findModeRegister() {
        for (int index = 0; index < dataList.size(); index++) {
            final HashMap<String, String> item = dataList.get(index);
            if (item != null && "12009".equals(item.get("attr_id"))) {
                return Integer.parseInt(item.get("register"));
            }
        }
        return 0;
    }

    /**
     * Routes the IP-related ids to an editor and reports whether it took the click. 12009, 12011
     * and 12013 open MoreIpEditor with the page index moved back by 0, 1 or 2 and the page size
     * set to that same number. 21007 and 21008 open IpEditor. Example: a tap on 12011 at position
     * 5 gives page index 4 and page size 1.
     */
    private boolean handleSettingClick(int which, int p2) {
        // The live list is handed over, so the editors see the current values.
        itemBean.setRows(dataList);
        switch (which) {
            case 12009: {
                itemBean.setPageIndex(p2);
                itemBean.setPageSize(0);
                break;
            }
            case 12011: {
                itemBean.setPageIndex(p2 - 1);
                itemBean.setPageSize(1);
                break;
            }
            case 12013: {
                itemBean.setPageIndex(p2 - 2);
                itemBean.setPageSize(2);
                break;
            }
            case 21007:
            case 21008: {
                itemBean.setPageIndex(p2);
                // IpEditor receives the position as the page index and returns without a total
                // count.
                new IpEditor(activity, context, handler,
                        dataService).showIpEditDialog(itemBean);
                return true;
            }

            default: {
                return false;
            }
        }

        // Only the three MoreIpEditor ids reach this point; the other cases returned above.
        itemBean.setTotalCount(findModeRegister());
        new MoreIpEditor(activity, context, handler, dataService, IP_MODIFICATION).showIpEditDialog(itemBean);
        return true;
    }

    /**
     * Re-reads one row's register and sends what 5 with the RegisterData and the position in arg1.
     * register, addr_length, mod_length and attr_val_type must all be numeric; they are parsed on
     * the calling thread before the read is posted.
     */
    private void loadRegisterValue(final int position) {
        final int register = Integer.parseInt(dataList.get(position).get("register"));
        final int addrLength = Integer.parseInt(dataList.get(position).get("addr_length"));
        final int modLength = Integer.parseInt(dataList.get(position).get("mod_length"));
        final int valType = Integer.parseInt(dataList.get(position).get("attr_val_type"));
        // The read runs on the send/receive handler with progress shown. A null result sends
        // nothing, and the progress is hidden either way.
        MyApplication.getInstance().getSendRecvHandler().post(new Runnable() {
            @Override
            public void run() {
                ProgressUtil.showProgress(activity
                        .getResources().getString(R.string.loading_msg), false);
                RegisterData registerData = MyApplication.getInstance().getConnectionManager()
                        .readRegisterByAddress(activity, register, addrLength, valType, modLength);
                // No message is sent when the handler or the data is missing.
                if (handler != null && registerData != null) {
                    Message message = handler.obtainMessage();
                    message.what = 5;
                    message.obj = registerData;
                    message.arg1 = position;
                    handler.sendMessage(message);
                }
                ProgressUtil.hideProgress();
            }

        });

    }

    /**
     * Confirmation text shown before writing the given register.
     *
     * @param register register address
     * @return msg
     * */
    private String getConfirmMessage(int register) {
        // Picks the confirmation text for a command register. Several registers share a text, and
        // any register not listed gets the generic confirmtomodify text.
        String msg;
        switch (register) {
            case 40200:
                msg = context.getResources().getString(
                        R.string.send_on);
                break;
            case 40201:
                msg = context.getResources().getString(
                        R.string.send_off);
                break;
            case 40203:
                msg = context.getResources().getString(
                        R.string.send_factroy_set);
                break;
            case 40205:
                msg = context.getResources().getString(
                        R.string.send_system_reset);
                break;
            case 40239:
                msg = context.getResources().getString(
                        R.string.send_generation_clear);
                break;
            case 42726:
                msg = context.getResources().getString(
                        R.string.send_alarm_clear);
                break;
            case 42730:
                msg = context.getResources().getString(
                        R.string.start_on_site_hint);
                break;
            // Both registers share the AFCI self-check confirmation.
            case 42731:
            case 45007:
                msg = context.getResources().getString(
                        R.string.change_afciself_setting);
                break;
            case 45000:
                msg = context.getResources().getString(
                        R.string.send_factroy_set);
                break;
            case 45005:
                msg = context.getResources().getString(R.string.send_alarm_clear);
                break;
            case 45010:
                msg = context.getResources().getString(R.string.send_generation_clear);
                break;
            case 45016:
                msg = context.getResources().getString(R.string.send_on);
                break;
            case 45017:
                msg = context.getResources().getString(R.string.send_off);
                break;
            case 45020:
                msg = context.getResources().getString(R.string.send_clear_data);
                break;
            case 45030:
                msg = context.getResources().getString(
                        R.string.send_factroy_set);
                break;
            case 45031:
                msg = context.getResources().getString(
                        R.string.send_system_reset);
                break;
            default:
                msg = context.getResources().getString(R.string.confirmtomodify);
                break;
        }
        return msg;
    }

    /**
     * Opens the income-ratio editor, prefilled from MyApplication.getLoggerVersion() and formatted
     * with scale 1000, with the [0.000,999.999] hint and a decimal watcher.
     */
    private void showIncomeRateInput() {
        View iptSrcPortView = LayoutInflater.from(context).inflate(R.layout.dialog_edit, null);
        EditText editText = (EditText) iptSrcPortView.findViewById(R.id.setting_edit);
        TextView hintView = (TextView) iptSrcPortView.findViewById(R.id.rang_tv);

        String incomeRate = MyApplication.getLoggerVersion();
        // The cursor is placed at the end of the prefilled text.
        editText.setText(NumberFormatUtil.formatIfNumeric(incomeRate, 1000));
        editText.setSelection(editText.getText().toString().length());

        hintView.setText(context.getResources()
                .getString(R.string.input_range_hint_tv) + "[0.000,999.999]");
        // The decimal watcher is given the same scale of 1000 as the formatting.
        editText.addTextChangedListener(new DecimalPlaceWatcher("1000", editText));
        editText.setKeyListener(new NumericKeyListener());

        showIncomeRateDialog(iptSrcPortView);
    }

    /**
     * Shows the income-ratio dialog. Set validates, stores and refreshes; Cancel hides the
     * keyboard. The dialog cannot be cancelled by back or outside taps.
     */
    private void showIncomeRateDialog(View view) {
        final EditText editText = (EditText) view.findViewById(R.id.setting_edit);
        CustomViewDialog customViewDialog = new CustomViewDialog(context,
                view.getResources().getString(R.string.income_ratio), view,
                context.getResources().getString(R.string.cancel),
                context.getResources().getString(R.string.set_str), true, true) {
            @Override
            public void onRightClick() {
                // The checks below return early on bad input, before the dismiss at the end.
                super.onRightClick();
                String value = editText.getText().toString();
                if (TextUtils.isEmpty(value)) {
                    ToastUtil.showToast(SettingAdapter.this.context.getString(R.string.input_value_msg));
                    return;
                }
                // Input that fails to parse is logged and leaves ratio at 0.0, which passes the
                // range check.
                double ratio = 0.0d;
                try {
                    ratio = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("" + e.toString());
                }
                // In Java -0.0 == 0.0 is true, so this also assigns 0.0 to a plain zero; its only
                // effect is to turn a negative zero into 0.0.
                if (ratio == -0.0) {
                    ratio = 0.0d;
                }
                // Example: 1000 fails because 1000 - 999.999 > 0; 999.999 and 0 pass.
                if ((ratio - 0.0d < 0.0d) || (ratio - 999.999d > 0.0d)) {
                    ToastUtil.showToastOnMainThread((Activity) SettingAdapter.this.context,
                            SettingAdapter.this.context.getString(R.string.range_msg) + "([0.000,999.999])");
                    return;
                }
                // The value is kept in MyApplication and in preferences under incomeRate, and the
                // handler gets what 2 to refresh.
                String setValue = NumberFormatUtil.formatWithPrecision(ratio, 1000);
                MyApplication.setLoggerVersion(setValue);
                PreferenceUtil.putValue(SettingAdapter.this.context, "incomeRate", setValue);

                ToastUtil.showToast(SettingAdapter.this.context.getString(R.string.set_success));

                // Hides the keyboard opened for the field, using the current activity's input
                // method service.
                InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                // Without a handler the value is still saved, but nothing is refreshed and nothing
                // is reported.
                if (SettingAdapter.this.handler != null) {
                    Message msg = SettingAdapter.this.handler.obtainMessage();
                    msg.what = 2;
                    SettingAdapter.this.handler.sendMessage(msg);
                    LogUtils.reportSuccess("Configuration Parameters: setIncomeRate->  Result->true");
                }
                dismiss();
            }

            @Override
            public void onLeftClick() {
                InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                super.onLeftClick();
            }

        };
        // The dismiss listener hides the keyboard when the dialog closes by any path.
        customViewDialog.setOnDismissListener(createKeyboardHider(editText));
        // Back and outside taps cannot close the dialog; only its buttons can.
        customViewDialog.setCancelable(false);
        customViewDialog.show();
    }

    /**
     * Wraps KeyboardDismissListener for the income-rate dialog.
     */
    private DialogInterface.OnDismissListener createKeyboardHider(EditText editText) {
        return new KeyboardDismissListener(editText);
    }

    /**
     * Same test as isUnsupportedValue: true when the value is the error text of code 2 or 3. The
     * switch rows use it to show NA.
     */
    private boolean isSwitchStatus(String value) {
        return ErrorCodeMessages.getErrorMessage(2).equals(value) || ErrorCodeMessages.getErrorMessage(3).equals(value);
    }

    /**
     * Stores the value of a successfully read register.
     *
     * @param attrId attribute id
     * @param attrValue attribute value
     * @param data read data for register
     */
    void notifyReadResult(int attrId, String attrValue, RegisterData data) {
        // Updates one cached limit after a successful read, when
        // DeviceCapabilityService.isInRangeA accepts the id. Failed reads and other ids change
        // nothing.
        if (data.isSuccess() && DeviceCapabilityService.isInRangeA(attrId)) {
            storeLevelValue("" + attrId, attrValue);
        }
    }

    /**
     * Checks a power value against the related limit attributes in the list.
     *
     * @param validValue input value
     * @param attrId attribute id of the input value
     * @return message, or null if no limit is violated
     */
    final String getBoundaryMessage(double validValue, int attrId) {
        // Checks a power value against related rows: 12508 must be above 10034, 10035 may not
        // exceed 10034, and 10034 must be below 12508 and not below 10035. The first violation
        // found in list order is returned, otherwise null. Example: entering 50 for 10034 while
        // row 12508 holds 40 gives more_than_jpmax.
        for (int index = 0; index < dataList.size(); index++) {
            final HashMap<String, String> item = dataList.get(index);
            // Rows whose value does not parse are logged and skipped by the catch.
            if (attrId == 12508 && "10034".equals(item.get("attr_id"))) {
                try {
                    if (validValue <= Double.parseDouble(item.get("attr_value"))) {
                        return context.getString(R.string.more_than_jpmax);
                    }
                } catch (Exception except) {
                    LogUtils.logInfo(except.toString());
                }
            } else if (attrId == 10035 && "10034".equals(item.get("attr_id"))) {
                try {
                    if (validValue > Double.parseDouble(item.get("attr_value"))) {
                        return context.getString(R.string.more_than_jpmin);
                    }
                } catch (Exception except) {
                    LogUtils.logInfo(except.toString());
                }
            } else if (attrId == 10034) {
                // Both partner rows are checked in the same pass; whichever comes first in the
                // list reports first.
                try {
                    if ("12508".equals(item.get("attr_id")) && validValue >= Double.parseDouble(item.get("attr_value"))) {
                        return context.getString(R.string.more_than_jpmax);
                    }
                    if ("10035".equals(item.get("attr_id")) && validValue < Double.parseDouble(item.get("attr_value"))) {
                        return context.getString(R.string.more_than_jpmin);
                    }
                } catch (Exception except) {
                    LogUtils.logInfo(except.toString());
                }
            }
        }
        return null;
    }

    /**
     * True for the listed attr ids. After a write to one of them, the listeners send what 100 and
     * switch the progress to loading text instead of sending the usual finished message.
     */
    final boolean isSpecialAttr(int registerValue) {

        // The array and list are rebuilt on each call; registerValue is boxed for the equals test.
        final Integer[] attributeValue = {60210, 12600, 14095, 21000, 21002, 60113, 21006, 60114,
                60205, 60191, 60192, 60206, 14277, 7013, 12084, 12076, 7011, 12732, 14003, 12507, 14004, 7012, 14512,
                14130, 14071, 40129, 12734, 12524};

        final List<Integer> attributeList = Arrays.asList(attributeValue);
        for (Integer item : attributeList) {
            if (item.equals(registerValue)) {
                return true;
            }
        }
        return false;
    }

    public void setHeaderText(String value) {
        headerText = value;
    }

    public void setFooterText(String value) {
        footerText = value;
    }

    /**
     * Returns the index of the first row whose value under key equals attrValue. It returns -1 for
     * a null or empty list, a null or empty value, or no match, and skips rows without the key. It
     * finds the partner row of the 60050/60051 pair.
     */
    private int indexOfAttrValue(List<HashMap<String, String>> items, String attrValue, String key) {
        if (items == null || items.size() <= 0 || attrValue == null || attrValue.length() <= 0) {
            return -1;
        }

        for (int index = 0; index < items.size(); index++) {
            String result = items.get(index).get(key);
            if (result == null) {
                continue;
            }

            if (result.equals(attrValue)) {
                return index;
            }
        }

        return -1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows whose read_write equals the read-only mode are disabled; null rows and rows without
        // the key stay enabled.
        HashMap<String, String> item = dataList.get(position);
        if (item != null) {
            String modes = item.get("read_write");
            if (modes != null) {
                return !modes.equals(AttrDefine.AccessMode.READ_ONLY.toString());
            }

        }
        return true;
    }

    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Returning false makes ListView ask isEnabled for each row.
     */
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    /**
     * Handles a command button. 42747 opens a two-field password entry, 60122, 60123 and 60115 go
     * to ControlMessageExportImport, the registers that need a login ask for the user's password
     * first, and the rest confirm before writing. registerCode holds the register, startAddress
     * the addr_length and regLength the mod_length.
     */
    public class ButtonClickListener implements View.OnClickListener
    {
        private int registerCode = 0;
        private int startAddress = 0;
        private int regLength = 0;
        /**
         * Written by showConfirmAndSet. It stays 0 unless setSelectedValue is called, and
         * registers in the RegisterIdMap register group are written as "1" instead.
         */
        private int selectedValue = 0;
        private int itemCode = 0;
        private String inputValue;

        private String itemName;
        private int position;

        /**
         * itemCode must be numeric; a null or text attr_id throws while the row is built.
         */
        public ButtonClickListener(int position, String itemCode, int regCode, int regStartAddress, int regLen, String name)
        {
            this.registerCode = regCode;
            this.startAddress = regStartAddress;
            this.regLength = regLen;
            this.itemName = name;
            this.position = position;
            this.itemCode = Integer.parseInt(itemCode);
        }

        /**
         * The only way to change the value that showConfirmAndSet writes.
         */
        public void setSelectedValue(int selectedValue)
        {
            this.selectedValue = selectedValue;
        }

        /**
         * clickEnabled is released on every path once the dialog or action has been started, not
         * when it ends.
         */
        public void onClick(View v)
        {
            // prohibit quick clicks
            if (ClickDebouncer.isRapidClick())
            {
                return;
            }
            // Another listener's click is still being handled.
            if (!clickEnabled)
            {
                return;
            }
            // Held until one of the branches below releases it.
            clickEnabled = false;

            // 42747 takes a new password entered twice and writes it as text through
            // fetchRegisterValue.
            if (42747 == registerCode)
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                final View container = inflater.inflate(com.huawei.pv.inverterapp.R.layout.dialog_pwd_edit, null);

                final EditText firstInput = (EditText) container.findViewById(com.huawei.pv.inverterapp.R.id.et1);
                final EditText secondInput = (EditText) container.findViewById(com.huawei.pv.inverterapp.R.id.et2);
                /** Accepted password characters */
                NumberKeyListener numberKeyListener = new NumberKeyListener()
                {
                    @Override
                    protected char[] getAcceptedChars()
                    {
                        // The same key listener object is shared by both fields. It accepts only
                        // digits, ASCII letters and the listed symbols.
                        String content = "0123456789.-+~!@#$%^&*()abcdefghijklmnopqrstuvwxyz,/ABCDEFGHIJKLMNOPQRSTUVWXYZ[]{}<>?:;'\"";
                        return content.toCharArray();
                    }

                    @Override
                    public int getInputType()
                    {
                        // Only the two capitalization flags are set, with no input class bit.
                        return android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                            | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                    }
                };
                firstInput.setKeyListener(numberKeyListener);
                secondInput.setKeyListener(numberKeyListener);
                // The dialog title is the item name.
                CustomViewDialog pwdDialog = new CustomViewDialog(context, itemName, container, context.getResources()
                    .getString(com.huawei.pv.inverterapp.R.string.cancel), context.getResources().getString(
                    com.huawei.pv.inverterapp.R.string.set_str), true, true)
                {
                    @Override
                    public void onRightClick()
                    {
                        // super.onRightClick runs before the checks; the mismatch path returns
                        // before dismiss.
                        super.onRightClick();

                        final String password = firstInput.getText().toString();
                        String confirmation = secondInput.getText().toString();

                        // Both entries must match exactly; a mismatch toasts and leaves the dialog
                        // open.
                        if (!password.equals(confirmation))
                        {
                            ToastUtil.showToast(context.getString(com.huawei.pv.inverterapp.R.string.confirm_pwd_error));
                            return;
                        }

                        // The write runs on the send/receive handler. Success and failure both
                        // toast, and a null result gives no message.
                        MyApplication.getInstance().getSendRecvHandler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                RegisterData registerData = dataService.fetchRegisterValue(registerCode, startAddress,
                                    password, regLength);
                                if (registerData != null && registerData.isSuccess())
                                {
                                    ToastUtil.showToast(context.getString(com.huawei.pv.inverterapp.R.string.set_success));
                                }
                                else if (registerData != null)
                                {
                                    ToastUtil.showToast(registerData.getErrMsg());
                                }
                            }
                        });

                        // The dialog closes while the write is still queued.
                        dismiss();

                        InputMethodManager inputMethodManager = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(firstInput.getWindowToken(), 0);
                        inputMethodManager.hideSoftInputFromWindow(secondInput.getWindowToken(), 0);
                    }

                    @Override
                    public void onLeftClick()
                    {
                        InputMethodManager inputMethodManager = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(firstInput.getWindowToken(), 0);
                        inputMethodManager.hideSoftInputFromWindow(secondInput.getWindowToken(), 0);
                        super.onLeftClick();
                    }

                };
                // The keyboard is hidden however the dialog closes.
                pwdDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        InputMethodManager inputMethodManager = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(firstInput.getWindowToken(), 0);
                        inputMethodManager.hideSoftInputFromWindow(secondInput.getWindowToken(), 0);
                    }
                });

                // Back and outside taps cannot close the password dialog.
                pwdDialog.setCancelable(false);
                pwdDialog.show();
                // The flag is released as soon as the dialog is shown.
                clickEnabled = true;

                return;
            }
            else if ((60122 == itemCode) || (60123 == itemCode) || (60115 == itemCode))
            {
                // These three items start an export or import flow instead of a register write.
                new ControlMessageExportImport(activity, context, itemCode).startAction();
                clickEnabled = true;
                return;
            }

            // 40205 swaps in the USB variant of its text in both paths below.
            String confirmMessage = getConfirmMessage(registerCode);
            // These registers need the user's password first; any other register goes straight to
            // a confirmation dialog.
            boolean needPwd = (40200 == registerCode) || (40201 == registerCode) || (40203 == registerCode)
                || (40205 == registerCode) || (42726 == registerCode) || (40239 == registerCode)
                || (45016 == registerCode) || (45017 == registerCode) || (45031 == registerCode)
                || (45020 == registerCode) || (45030 == registerCode) || (45000 == registerCode)
                || (45005 == registerCode) || (45010 == registerCode);
            if (needPwd)
            {
                // Same text swap as in showConfirmAndSet, needed here because this path skips that
                // method.
                if (40205 == registerCode)
                {
                    confirmMessage = context.getResources().getString(com.huawei.pv.inverterapp.R.string.send_system_reset_usb);
                }

                showSettingInput(context, confirmMessage, registerCode);
            }
            else
            {
                // All other registers are only confirmed and then written.
                showConfirmAndSet(position, confirmMessage, registerCode);
            }
            // Released once the dialog is shown.
            clickEnabled = true;
        }

        private void showSettingInput(Context context, String msg, int registerCode)
        {
            // Passes this listener's registerCode, not the parameter; onClick passes the same
            // value.
            showLoginDialog(context, msg, this.registerCode);
        }

        /**
         * Confirmation Dialog Box
         * 
         * @param position
         *            position
         * @param msg
         *            msg
         * @param registerCode
         *            registerCode
         */
        private void showConfirmAndSet(final int position, String msg, int registerCode)
        {
            // The USB reset text is chosen again for 40205 here, whatever msg came in.
            if (40205 == this.registerCode)
            {
                msg = context.getResources().getString(com.huawei.pv.inverterapp.R.string.send_system_reset_usb);
            }

            // A previous confirmation still on screen is dismissed before the field is replaced.
            if (null != confirmDialog && true == confirmDialog.isShowing())
            {
                confirmDialog.dismiss();
            }

            // The dialog's positive button starts the write.
            confirmDialog = new TipDialog(context, context.getResources().getString(
                com.huawei.pv.inverterapp.R.string.set_dialog_warn), msg, true, true)
            {
                @Override
                public void onPositiveClick()
                {
                    // The confirmation closes before the write starts, and progress shows until
                    // the result arrives.
                    this.dismiss();
                    ProgressUtil.showProgress(context.getResources().getString(
                        com.huawei.pv.inverterapp.R.string.set_config_msg), false);

                    // The write runs on the send/receive handler.
                    MyApplication.getInstance().getSendRecvHandler().post(new Runnable()
                    {
                        public void run()
                        {
                            // By default the value is selectedValue, 0 unless set; registers in
                            // the RegisterIdMap register group write "1".
                            String tempValue = selectedValue + "";
                            if (RegisterIdMap.registerGroups.get("register").contains(registerCode))
                            {
                                tempValue = "1";
                            }
                            // startAddress and regLength are the row's addr_length and mod_length.
                            RegisterData registerData = dataService.fetchRegisterValue(registerCode, startAddress,
                                tempValue, regLength);
                            if (registerData != null)
                            {
                                LogUtils.reportSuccess("Configuration Parameters: " + itemName + "-> 0" + "  " + "Result->"
                                    + registerData.isSuccess());
                                // After success: 40205 sends what 6, 40203 opens a
                                // ProgressLoadingDialog tied to the handler, 42731 and 45007 open
                                // one without a handler, and group registers send what 10 with the
                                // position.
                                if (registerData.isSuccess())
                                {
                                    ToastUtil.showToast(context.getString(com.huawei.pv.inverterapp.R.string.set_success));
                                    ProgressUtil.hideProgress();
                                    // what 6 is sent only for 40205 on this path; the login path
                                    // also sends it for 45031.
                                    if (40205 == registerCode)
                                    {
                                       if (null != handler)
                                        {
                                            handler.sendEmptyMessage(6);
                                        }
                                    }

                                    // The loading dialog for 40203 cannot be cancelled by back or
                                    // outside taps.
                                    if (40203 == registerCode)
                                    {
                                        ProgressLoadingDialog loadingDialog = new ProgressLoadingDialog(context,
                                            false, false, handler);
                                        loadingDialog.setCancelable(false);
                                        loadingDialog.setCanceledOnTouchOutside(false);
                                        loadingDialog.show();
                                    }
                                    // 42731 and 45007 get the same loading dialog without a
                                    // handler.
                                    if (42731 == registerCode)
                                    {
                                        ProgressLoadingDialog loadingDialog = new ProgressLoadingDialog(context,
                                            false, true, null);
                                        loadingDialog.setCancelable(false);
                                        loadingDialog.setCanceledOnTouchOutside(false);
                                        loadingDialog.show();
                                    }
                                    else if (45007 == registerCode)
                                    {
                                        ProgressLoadingDialog loadingDialog = new ProgressLoadingDialog(context,
                                            false, true, null);
                                        loadingDialog.setCancelable(false);
                                        loadingDialog.setCanceledOnTouchOutside(false);
                                        loadingDialog.show();
                                    }
                                    // Group registers ask the handler to refresh this row through
                                    // what 10.
                                    if (RegisterIdMap.registerGroups.get("register").contains(registerCode))
                                    {
                                        if (null != handler)
                                        {
                                            Message msg = handler.obtainMessage();
                                            msg.arg1 = position;
                                            msg.what = 10;
                                            handler.sendMessage(msg);
                                        }
                                    }
                                }
                                else
                                {
                                    // A failure toasts the device's error; 42731 and 45007 also
                                    // show the startup_fail dialog.
                                    ToastUtil.showToast(registerData.getErrMsg());
                                    ProgressUtil.hideProgress();
                                    if (42731 == registerCode)
                                    {
                                        LoadingDialog2 loadDialog = new LoadingDialog2(
                                            InverterConfig.getCurrentActivity(), InverterConfig.getCurrentActivity()
                                                .getResources().getString(
                                                    com.huawei.pv.inverterapp.R.string.startup_fail), false)
                                        {
                                            @Override
                                            public void onConfirm()
                                            {
                                                this.dismiss();
                                            }
                                        };
                                        loadDialog.setCancelable(false);
                                        loadDialog.show();
                                    }
                                    else if (45007 == registerCode)
                                    {
                                        LoadingDialog2 loadDialog = new LoadingDialog2(
                                            InverterConfig.getCurrentActivity(), InverterConfig.getCurrentActivity()
                                                .getResources().getString(
                                                    com.huawei.pv.inverterapp.R.string.startup_fail), false)
                                        {
                                            @Override
                                            public void onConfirm()
                                            {
                                                this.dismiss();
                                            }
                                        };
                                        loadDialog.setCancelable(false);
                                        loadDialog.show();
                                    }
                                }
                            }
                            else
                            {
                                // A null result only hides the progress; the user gets no message.
                                ProgressUtil.hideProgress();
                            }
                        }
                    });
                }
            };
            // Back and outside taps cannot close the confirmation.
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setCancelable(false);
            confirmDialog.show();
        }

        /**
         * Cleared to null after each login attempt so the entered password is not kept in the
         * field.
         */
        public void setInputValue(String inputValue)
        {
            this.inputValue = inputValue;
        }

        /**
         * Asks for the current user's password before a protected command. On OK, an empty entry
         * toasts. Otherwise the login check runs on the send/receive handler, and "0" is written
         * to the register only when the check returns status 0. Status 3 reports a lock using the
         * interval label from loginResult[1]; anything else reports error_cmd.
         */
        private void showLoginDialog(final Context context, final String msg, final int registerCode)
        {
            // dialogTitle starts empty, so the set_dialog_warn title is always used.
            String dialogTitle = "";
            if (TextUtils.isEmpty(dialogTitle))
            {
                dialogTitle = context.getString(com.huawei.pv.inverterapp.R.string.set_dialog_warn);
            }
            // The landscape profile is always used for this dialog, whatever the orientation.
            ScreenAdapter screenAdapter2 = ScreenAdapter.getLandscape();
            final Dialog dialog2 = new BaseDialog(context, com.huawei.pv.inverterapp.R.style.dialog);
            final View view2 = LayoutInflater.from(context).inflate(com.huawei.pv.inverterapp.R.layout.edittext2_dialog, null);
            LinearLayout mm_layout = (LinearLayout) view2.findViewById(com.huawei.pv.inverterapp.R.id.mm_layout);
            TextView dialog_title2 = (TextView) view2.findViewById(com.huawei.pv.inverterapp.R.id.dialog_title);
            dialog_title2.setText(dialogTitle);
            final EditText contentText2 = (EditText) view2.findViewById(com.huawei.pv.inverterapp.R.id.content_txt);
            // Blocks the copy and paste action mode on the password field.
            contentText2.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);
            TextView tipHelp = (TextView) view2.findViewById(com.huawei.pv.inverterapp.R.id.tips_hint);
            tipHelp.setText(msg);
            TextView tipText = (TextView) view2.findViewById(com.huawei.pv.inverterapp.R.id.tips_content);
            // Only the hint with the command text is shown.
            tipText.setVisibility(View.GONE);
            dialog2.setContentView(view2);
            Button yesButton2 = (Button) view2.findViewById(com.huawei.pv.inverterapp.R.id.yes_button);
            // The dialog layout is scaled after the content view is set.
            screenAdapter2.adjustView(mm_layout);
            /** set OK button */
            yesButton2.setOnClickListener(new View.OnClickListener()
            {

                public void onClick(final View v)
                {
                    // The entry stays in the listener's inputValue until the background task
                    // clears it.
                    inputValue = contentText2.getText().toString();

                    // An empty entry toasts, and the dialog still closes below.
                    if ("".equals(inputValue))
                    {
                        ToastUtil.showToast(context.getResources().getString(
                            com.huawei.pv.inverterapp.R.string.str_pd_empty_msg));
                    }
                    else
                    {
                        // Each OK tap builds its own AttrRangeService from context, which must be
                        // an Activity for the cast.
                        final AttrRangeService service = new AttrRangeService((Activity) context, context);

                        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(contentText2.getWindowToken(), 0);

                        ProgressUtil.showProgress(context.getResources().getString(
                            com.huawei.pv.inverterapp.R.string.data_dispose), false);

                        // The login check and any write run on the send/receive handler.
                        MyApplication.getInstance().getSendRecvHandler().post(new Runnable()
                        {
                            public void run()
                            {
                                // Login modes 0 and 2 check the password against the stored user
                                // name. Other modes reset the frame head to 0 and log in with a
                                // role derived from the user name.
                                if (MyApplication.getLoginMode() == 0 || MyApplication.getLoginMode() == 2)
                                {

                                    // The returned array is read as [status, lock interval type].
                                    int loginResult[] = service.readRegisters(MyApplication.getOrLoadUserName(),
                                        inputValue);
                                    // Only a two-element result is understood; anything else
                                    // reports error_cmd.
                                    if ((loginResult != null) && (2 == loginResult.length))
                                    {
                                        if (loginResult[0] == 0)
                                        {
                                            // The password is cleared before the write starts.
                                            setInputValue(null);
                                            applyRegisterValue(msg, registerCode);
                                        }
                                        else
                                        {
                                            // Status 3 means locked: the message joins
                                            // user_locked, the interval label and user_locked1.
                                            if (3 == loginResult[0])
                                            {
                                                LogUtils.reportSuccess("Login Locked!");
                                                StringBuffer message = new StringBuffer(context.getResources().getString(
                                                    com.huawei.pv.inverterapp.R.string.user_locked));
                                                int intervalType = loginResult[1];
                                                message = message.append(getIntervalLabel(intervalType)).append(
                                                    context.getResources().getString(
                                                        com.huawei.pv.inverterapp.R.string.user_locked1));
                                                ToastUtil.showToast(message.toString());
                                            }
                                            else
                                            {
                                                LogUtils.reportSuccess("user name is invalid or the pd is incorrect.");
                                                ToastUtil.showToast(context.getString(com.huawei.pv.inverterapp.R.string.error_cmd));
                                            }
                                        }
                                        ProgressUtil.hideProgress();
                                    }
                                    else
                                    {
                                        ToastUtil.showToast(context.getResources().getString(com.huawei.pv.inverterapp.R.string.error_cmd));
                                    }
                                    // Progress is hidden again on all paths, including the one
                                    // that already hid it.
                                    ProgressUtil.hideProgress();
                                }
                                else
                                {
                                    // Other modes set the frame head to 0 for the login and set it
                                    // to 0 again afterwards.
                                    FrameHead.setHead((byte) 0);
                                    // The role name is also stored with setWifiName before the
                                    // check.
                                    String role = DeviceCapabilityService.toAppRole(MyApplication.getOrLoadUserName());
                                    MyApplication.getInstance().setWifiName(role);
                                    int loginResult[] = service.readRegisters(role, inputValue);

                                    try
                                    {
                                        // Waits 500 ms after the check before reading its result.
                                        Thread.sleep(500);
                                    }
                                    catch (InterruptedException ex)
                                    {
                                        LogUtils.logInfo(("" + ex.getMessage()));
                                    }

                                    if ((loginResult != null) && (2 == loginResult.length))
                                    {
                                        LogUtils.logInfo("SmartLogger LoginResult: " + loginResult[0] + loginResult[1]);
                                        if (loginResult[0] == 0)
                                        {
                                            setInputValue(null);
                                            applyRegisterValue(msg, registerCode);
                                            FrameHead.setHead((byte) 0);
                                        }
                                        else
                                        {
                                            if (3 == loginResult[0])
                                            {
                                                LogUtils.reportSuccess("Login Locked!");
                                                StringBuffer message = new StringBuffer(context.getResources().getString(
                                                    com.huawei.pv.inverterapp.R.string.user_locked));
                                                int intervalType = loginResult[1];
                                                message = message.append(getIntervalLabel(intervalType)).append(
                                                    context.getResources().getString(
                                                        com.huawei.pv.inverterapp.R.string.user_locked1));
                                                ToastUtil.showToast(message.toString());
                                            }
                                            else
                                            {
                                                LogUtils.reportSuccess("SmartLogger user name is invalid or the pd is incorrect.");
                                                ToastUtil.showToast(context.getString(com.huawei.pv.inverterapp.R.string.error_cmd));
                                            }
                                        }
                                        ProgressUtil.hideProgress();
                                    }
                                    else
                                    {
                                        ToastUtil.showToast(context.getResources().getString(
                                            com.huawei.pv.inverterapp.R.string.error_cmd));
                                    }

                                    // The frame head is left at 0 whatever the login result.
                                    FrameHead.setHead((byte) 0);

                                    ProgressUtil.hideProgress();
                                }

                                // The password is cleared after every attempt.
                                setInputValue(null);
                            }

                            // Writes "0" to the listener's register, using the enclosing
                            // listener's startAddress and regLength. Success follow-ups: what 6
                            // for 40205 and 45031; a handler-tied ProgressLoadingDialog for 40203,
                            // 45030 and 45000; a ProgressLoadingDialog for 42731 and 45007; an
                            // OnSiteRecordDialog for 42730.
                            private void applyRegisterValue(final String msg, final int registerCode)
                            {
                                // The register comes from the listener itself; the parameter of
                                // the same name is used only for the follow-up choices below.
                                RegisterData registerData = service.fetchRegisterValue(ButtonClickListener.this.registerCode,
                                    startAddress, "0", regLength);
                                if (registerData != null)
                                {
                                    LogUtils.reportSuccess("Configuration Parameters: " + itemName + "-> 0" + "  "
                                        + "Result->" + registerData.isSuccess());
                                    if (registerData.isSuccess())
                                    {
                                        ToastUtil.showToast(context.getString(com.huawei.pv.inverterapp.R.string.set_success));
                                        ProgressUtil.hideProgress();
                                        // Both reset commands notify the handler with what 6.
                                        if ((40205 == registerCode) || (45031 == registerCode))
                                        {
                                            if (null != handler)
                                            {
                                                handler.sendEmptyMessage(6);
                                            }
                                        }
                                        // The factory-reset commands open the loading dialog tied
                                        // to the handler.
                                        if ((40203 == registerCode) || (45030 == registerCode)
                                            || (45000 == registerCode))
                                        {
                                            ProgressLoadingDialog loadingDialog = new ProgressLoadingDialog(context,
                                                false, false, handler);
                                            loadingDialog.setCancelable(false);
                                            loadingDialog.setCanceledOnTouchOutside(false);
                                            loadingDialog.show();
                                        }
                                        // These loading dialogs are non-cancelable but can be
                                        // closed by an outside tap, unlike the ones in
                                        // showConfirmAndSet.
                                        if (42731 == registerCode)
                                        {
                                            ProgressLoadingDialog loadingDialog = new ProgressLoadingDialog(context,
                                                false, true, null);
                                            loadingDialog.setCancelable(false);
                                            loadingDialog.show();
                                        }
                                        else if (45007 == registerCode)
                                        {
                                            ProgressLoadingDialog loadingDialog = new ProgressLoadingDialog(context,
                                                false, true, null);
                                            loadingDialog.setCancelable(false);
                                            loadingDialog.show();
                                        }
                                        else if (registerCode == 42730)
                                        {
                                            // 42730 opens the on-site record dialog after a
                                            // successful write.
                                            OnSiteRecordDialog onSiteRecordDialog = new OnSiteRecordDialog(context);
                                            onSiteRecordDialog.setCanceledOnTouchOutside(false);
                                            onSiteRecordDialog.show();
                                        }
                                    }
                                    else
                                    {
                                        // A failure toasts the device's error; 42731 and 45007
                                        // also show startup_fail.
                                        ToastUtil.showToast(registerData.getErrMsg());
                                        ProgressUtil.hideProgress();
                                        if (42731 == registerCode)
                                        {
                                            LoadingDialog2 loadDialog = new LoadingDialog2(
                                                InverterConfig.getCurrentActivity(), InverterConfig.getCurrentActivity()
                                                    .getResources().getString(
                                                        com.huawei.pv.inverterapp.R.string.startup_fail), false)
                                            {
                                                @Override
                                                public void onConfirm()
                                                {
                                                    this.dismiss();
                                                }
                                            };
                                            loadDialog.setCancelable(false);
                                            loadDialog.show();
                                        }
                                        else if (45007 == registerCode)
                                        {
                                            LoadingDialog2 loadDialog = new LoadingDialog2(
                                                InverterConfig.getCurrentActivity(), InverterConfig.getCurrentActivity()
                                                    .getResources().getString(
                                                        com.huawei.pv.inverterapp.R.string.startup_fail), false)
                                            {
                                                @Override
                                                public void onConfirm()
                                                {
                                                    this.dismiss();
                                                }
                                            };
                                            loadDialog.setCancelable(false);
                                            loadDialog.show();
                                        }
                                    }
                                }
                                else
                                {
                                    ProgressUtil.hideProgress();
                                }
                            }
                        });
                    }
                    // The password dialog closes on every OK tap, including after the empty-entry
                    // toast.
                    dialog2.dismiss();
                }
            });
            /**
             * Click Cancel to close the dialog box.
             */
            Button notButton2 = (Button) view2.findViewById(com.huawei.pv.inverterapp.R.id.no_button);
            // Cancel just closes the dialog; nothing is written.
            notButton2.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    dialog2.dismiss();
                }
            });
            // The dialog is shown before the window flag is set.
            dialog2.show();
            // FLAG_SECURE keeps the password dialog out of screenshots and off non-secure
            // displays.
            dialog2.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Draws a button's progress state; a null button is ignored.
     */
    private void setButtonState(ImageButton ctlButton, int state)
    {
        if (null == ctlButton)
        {
            return;
        }
        switch (state)
        {
            // States 0 and 2 stop the spin, restore the normal background and enable the button.
            case 0:
                ctlButton.clearAnimation();
                ctlButton.setBackgroundResource(com.huawei.pv.inverterapp.R.drawable.button_bg);
                ctlButton.setEnabled(true);
                break;
            // States 1 and 3 show the busy icon, disable the button and start the shared rotation.
            case 1:
            case 3:
                ctlButton.setBackgroundResource(com.huawei.pv.inverterapp.R.drawable.ic_exportting);
                ctlButton.setEnabled(false);
                // The animation is created once and reused for every busy button.
                if (null == rotateAnimation)
                {
                    rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(2000);
                    rotateAnimation.setInterpolator(new LinearInterpolator());
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                }
                // The same animation instance is started on each busy button.
                ctlButton.startAnimation(rotateAnimation);
                break;
            case 2:
                ctlButton.clearAnimation();
                ctlButton.setBackgroundResource(com.huawei.pv.inverterapp.R.drawable.button_bg);
                ctlButton.setEnabled(true);
                break;

            // Any other state is logged and drawn idle, but a running animation is not cleared.
            default:
                LogUtils.logInfo("\u7ed9\u7279\u6b8a\u6309\u94ae\u8bbe\u7f6e\u52a8\u753b\u80cc\u666f:" + state);
                ctlButton.setEnabled(true);
                ctlButton.setBackgroundResource(com.huawei.pv.inverterapp.R.drawable.button_bg);
                break;                  
        }
    }

    
    /*
     * Reminder of abnormality in monthly traffic data
     */
    private void showTrafficTip(String errorCode)
    {
        // Only attr 60105 shows the monthly traffic tip; other ids do nothing. The id must be
        // numeric.
        if (60105 == Integer.parseInt(errorCode))
        {
            String tipMsg = InverterConfig.getCurrentActivity().getResources().getString(
                com.huawei.pv.inverterapp.R.string.monthly_used_traffic_check_tip);

            LoadingDialog2 dialog = new LoadingDialog2(InverterConfig.getCurrentActivity(), tipMsg, false)
            {
                @Override
                public void onConfirm()
                {
                    this.dismiss();
                }
            };
            dialog.show();
        }
    }

    /**
     * Turns the lock interval type from a login result into the number placed in the lock message:
     * 1 gives "1", 3 gives "30", 4 gives "60", and 2 or anything else gives "10".
     */
    private String getIntervalLabel(int interval)
    {
        // Starts at "10", the same text the default case returns.
        String strMsg = "10";
        switch (interval)
        {
            case 1:
                strMsg = "1";
                break;
            case 2:
                strMsg = "10";
                break;
            case 3:
                strMsg = "30";
                break;
            case 4:
                strMsg = "60";
                break;
            default:
                strMsg = "10";
        }
        return strMsg;
    }

    /****************** Slip Click Listener *******************/
    class SlipSwitchClickListener implements View.OnClickListener {

        /**
         * Row index, sent as arg1 of every result message.
         */
        private int position = 0;

        /**
         * The register written.
         */
        private int attrCode = 0;

        /**
         * The write length; 42008 changes it to 7 on its first write.
         */
        private int valueType = 0;

        /**
         * The row's mod_length, passed as the last write argument.
         */
        private int mode = 0;

        private String attrName;

        private int attrIdNumber = 0;

        /**
         * attrCode, valueType and mode come from the row's register, addr_length and mod_length.
         */
        public SlipSwitchClickListener(int position, int attrCode, int valueType,
            int mode, String attrName) {
            this.position = position;
            this.attrCode = attrCode;
            this.valueType = valueType;
            this.mode = mode;
            this.attrName = attrName;
            // A missing or non-numeric attr_id leaves attrIdNumber at 0, which is not special, so
            // writes report through SET_CONFIG_FINISHED.
            try {
                attrIdNumber = Integer.parseInt(dataList.get(position).get("attr_id"));
            } catch (NumberFormatException e) {
                LogUtils.logInfo("slipSwitchOnClickListener get attr_id NumberFormatException:" + e.getMessage());
            }
        }

        /**
         * Turns a switch tap into a write. The tag set by bindSlipSwitchView is the state drawn
         * before the tap and decides the value sent.
         */
        @Override
        public void onClick(View v) {
            // Taps are also ignored while a progress indicator is showing.
            if (ClickDebouncer.isRapidClick() || ProgressUtil.isShowing()) {
                return;
            }
            if (!clickEnabled) {
                return;
            }
            // Held until the dialog is shown or the write is posted.
            clickEnabled = false;
            // The tag holds the state drawn before the tap.
            final String value = (String) v.getTag();
            // 42126, 42065, 42113 and 40031 warn before writing; 42113 and 40031 use their own
            // warning text.
            if (attrCode == 42126 || attrCode == 42065 || attrCode == 42113 || attrCode == 40031) {
                String pqoTip = context.getString(R.string.change_pqo_setting);
                // These two registers use the strong-adaptability warning instead of the PQ one.
                if (attrCode == 42113 || attrCode == 40031) {
                    pqoTip = context.getString(R.string.change_strongadaptability_setting);
                }
                showWarnThenSet(value, pqoTip);

            } else if ((attrCode == 42007 || attrCode == 43098) && value.equals("on")) {
                // 42007 and 43098 ask for confirmation only when the tag is "on".
                showConfirmThenSet(value, context.getString(R.string.not_using_ssl_hint));
            } else {
                // All other switches write at once.
                setConfigValue(value);
            }
            // Released as soon as the dialog is shown or the write is posted.
            clickEnabled = true;
        }

        /**
         * Shows a confirmation and writes after the positive button; the dialog cannot be
         * cancelled.
         */
        private void showConfirmThenSet(String value, String dialogMsg) {
            // The dialog message is the hint passed in.
            TipDialog errorDialog = new TipDialog(context, dialogMsg, true, true) {
                @Override
                public void onPositiveClick() {
                    // The write is posted before the dialog closes.
                    setConfigValue(value);
                    this.dismiss();
                }
            };
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.setCancelable(false);
            errorDialog.show();
        }

        /**
         * Writes the switch value on the send/receive handler with progress shown, then reports to
         * the handler by attr type.
         */
        private void setConfigValue(final String value) {
            ProgressUtil.showProgress(context.getResources().
                getString(R.string.set_config_msg), false);
            // Everything below runs on the send/receive handler.
            MyApplication.getInstance().getSendRecvHandler().post(new Runnable() {
                @Override
                public void run() {
                    // "on" is written as 0, "off" as 1
                    String configValue = "0";
                    // eslim builds a "0.0" or "0.1" prefix, which only the 42008 write uses.
                    StringBuffer eslim = new StringBuffer();
                    // Any tag other than "on" or "off" keeps configValue "0" and the prefix "0.0".
                    if (value.equals("on")) {
                        configValue = "0";
                        eslim.append("0");
                        eslim.append(".");
                        eslim.append("0");
                    } else if (value.equals("off")) {
                        configValue = "1";
                        eslim.append("0");
                        eslim.append(".");
                        eslim.append("1");
                    } else {
                        eslim.append("0");
                        eslim.append(".");
                        eslim.append("0");
                    }

                    // 42008 writes a compound dotted value of 7 registers: the prefix followed by
                    // three more parts.
                    if (attrCode == 42008) {
                        // For "off", the address parts are taken from rows 1, 2 and 3 of the list.
                        // Example: rows a, b and c give "0.1.a.b.c".
                        if ("1".equals(configValue)) {
                            StringBuffer wirelessBuffer = new StringBuffer();
                            // The rows are read by index, so they must be the address rows.
                            String ip = dataList.get(1).get("attr_value");
                            String subnetMask = dataList.get(2).get("attr_value");
                            String route = dataList.get(3).get("attr_value");
                            wirelessBuffer.append(eslim);
                            wirelessBuffer.append(".");
                            wirelessBuffer.append(ip);
                            wirelessBuffer.append(".");
                            wirelessBuffer.append(subnetMask);
                            wirelessBuffer.append(".");
                            wirelessBuffer.append(route);
                            configValue = wirelessBuffer.toString();
                            // The field keeps 7, so later taps on the same listener also write 7
                            // registers.
                            valueType = 7;
                        } else {
                            // For "on", the three extra parts come from DeviceUtil's spot-check
                            // values.
                            StringBuffer wireBuffer = new StringBuffer();
                            wireBuffer.append(eslim);
                            wireBuffer.append(".");
                            wireBuffer.append(DeviceUtil.getSpotCheckValue());
                            wireBuffer.append(".");
                            wireBuffer.append(DeviceUtil.getSpotCheckUnit());
                            wireBuffer.append(".");
                            wireBuffer.append(DeviceUtil.getSpotCheckLabel());
                            configValue = wireBuffer.toString();
                            // Same fixed length of 7 for this branch.
                            valueType = 7;
                        }
                    } else if (attrCode == 43360) {
                        // 43360 writes "11" for "off" and "0" for "on".
                        if ("1".equals(configValue)) {
                            configValue = "11";
                        } else {
                            configValue = "0";
                        }
                    }
                    // fetchRegisterValue gets register, length, text and mode.
                    RegisterData rData = dataService.fetchRegisterValue(attrCode, valueType,
                            configValue, mode);
                    if (rData != null) {
                        LogUtils.reportSuccess("Configuration Parameters: " +
                                attrName + "->" + configValue + "  Result->" + rData.isSuccess());
                    }
                    // Only successful results are rewritten.
                    if (rData != null && rData.isSuccess()) {
                        // For 42004 and 42008 the result data becomes the plain switch state, so
                        // the handler sees "0" or "1" instead of the compound text.
                        if (attrCode == 42004 || attrCode == 42008) {
                            if (value.equals("on")) {
                                rData.setData("0");
                            } else {
                                rData.setData("1");
                            }
                        }
                    }
                    // Without a handler the progress is hidden and nothing is reported.
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        // Special ids send what 100 on success and keep the progress up with
                        // loading text. On failure, 14071 sends what 101 and other ids toast. A
                        // null result for a special id sends no message.
                        if (isSpecialAttr(attrIdNumber)) {
                            if (rData != null && rData.isSuccess()) {
                                msg.what = 100;
                                ToastUtil.showToast(context.getString(R.string.set_success));
                                ProgressUtil.showProgress(context.
                                    getString(R.string.loading_data), false);
                                msg.arg1 = position;
                                msg.obj = rData;
                                handler.sendMessage(msg);
                            } else if (rData != null) {
                                // 14071 lets the handler deal with its failure through what 101.
                                if (14071 == attrIdNumber) {
                                    msg.what = 101;
                                    msg.arg1 = position;
                                    msg.obj = rData;
                                    handler.sendMessage(msg);
                                } else {
                                    ToastUtil.showToast(rData.getErrMsg());
                                }
                                ProgressUtil.hideProgress();
                            }
                        } else {
                            // Other ids always send SET_CONFIG_FINISHED, with obj null when the
                            // write returned nothing.
                            msg.what = SET_CONFIG_FINISHED;
                            msg.arg1 = position;
                            msg.obj = rData;
                            handler.sendMessage(msg);
                            ProgressUtil.hideProgress();
                        }
                    } else {
                        // The progress is hidden even though nothing is reported.
                        ProgressUtil.hideProgress();
                    }
                }
            });
        }

        /**
         * Shows the warning in the shared confirmDialog. The positive button writes "0" for "on"
         * and "1" for "off". Any other tag writes nothing, yet still sends SET_CONFIG_FINISHED
         * with a null result.
         */
        private void showWarnThenSet(final String value, String dialogMsg) {
            // A warning still on screen is replaced.
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            // The warning's title is set_dialog_warn.
            confirmDialog = new TipDialog(context, context.
                    getResources().getString(R.string.set_dialog_warn), dialogMsg, true, true) {
                @Override
                public void onPositiveClick() {
                    // The dialog closes before the write starts.
                    this.dismiss();
                    applyConfigValue(value);
                }

                /**
                 * apply config value
                 * @param value value
                 */
                private void applyConfigValue(final String value) {
                    // Writes on the send/receive handler with progress shown.
                    ProgressUtil.showProgress(context.getResources().
                        getString(R.string.set_config_msg), false);
                    MyApplication.getInstance().getSendRecvHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            String configValue = "0";
                            RegisterData rData = null;
                            // "on" writes 0 and "off" writes 1, the same mapping setConfigValue
                            // uses.
                            if (value.equals("on")) {
                                // configValue only labels the log entry, as "Close" or "Open".
                                configValue = "Close";
                                rData = dataService.fetchRegisterValue(attrCode, valueType, "0",
                                        mode);
                            } else if (value.equals("off")) {
                                configValue = "Open";
                                rData = dataService.fetchRegisterValue(attrCode, valueType, "1",
                                        mode);
                            }
                            if (rData != null) {
                                LogUtils.reportSuccess("Configuration Parameters: "
                                        + attrName + "->" + configValue + "  Result->"
                                        + rData.isSuccess());
                            }
                            // The handler gets the result even when the write returned null.
                            if (handler != null) {
                                Message msg = handler.obtainMessage();
                                msg.what = SET_CONFIG_FINISHED;
                                msg.arg1 = position;
                                msg.obj = rData;
                                handler.sendMessage(msg);
                            }
                            ProgressUtil.hideProgress();
                            // The success case logs a second time.
                            if (rData != null && rData.isSuccess()) {
                                LogUtils.reportSuccess("Configuration Parameters: "
                                        + attrName + "->" + configValue + "  Result->"
                                        + rData.isSuccess());
                            }
                        }
                    });
                }
            };
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setCancelable(false);
            confirmDialog.show();
            // Released here and again by onClick after this returns.
            clickEnabled = true;
        }
    }

    /**
     * 设置项点击监听. Click handler for a setting row. position is the row index into dataList, used
     * for reads and as arg1 of the result message. Holds the state of the row that was clicked: its
     * position, ids, range and values. The dialogs below read these fields when they are built, so
     * the fields must be set first.
     */
    class EditClickListener implements View.OnClickListener {
        /**
         * The adapter that owns this listener. ValueInputDialog and its write tasks reach the rows,
         * the cached limits and the handler through it.
         */
        final SettingAdapter adapter = SettingAdapter.this;

        /**
         * 列表位置
         */
        int position = 0;

        /**
         * 名称
         */
        String attrName;

        /**
         * 当前值
         */
        private String attrValue;

        /**
         * 弹出框
         */
        CustomViewDialog dialog;

        /**
         * Two row indexes for LocationSettingDialog: first the 60050 row, then the 60051 row,
         * whichever of the two was tapped. A missing partner is passed as -1.
         */
        private int[] fieldIndexes;

        /**
         * 倍率
         */
        String attrRange;
        /**
         * 定位帮助类
         */
        private LocationHelper converter = null;

        /**
         * 日期Dialog
         */
        private DatePickerDialog dateDialog = null;

        /**
         * 时间Dialog
         */
        private DatePickerDialog timeDialog = null;

        /**
         * 枚举值
         */
        List<String> valueList = null;

        /**
         * 最小阙值
         */
        double minRange = -1.0;

        /**
         * 当前值
         */
        double currentValue = -1.0;

        /**
         * The row map captured at construction. Its values are copied into the fields by
         * loadAttrFields, so those fields keep the values of the moment the listener was built.
         */
        private HashMap<String, String> itemMap;

        /**
         * 属性id
         */
        String attrId;

        /**
         * 地址
         */
        String attrId2;
        /**
         * 当前值2
         */
        private String attrValue2;

        /**
         * 当前值域范围
         */
        String rangeHint;

        /**
         * 寄存器长度
         */
        String addrLength;

        /**
         * The third argument is always a row's get_value_flag, stored as attrValue; onClick treats
         * "false" as not settable.
         */
        public EditClickListener(int position, String attrName, String attrValue) {
            this.position = position;
            this.attrName = attrName;
            this.attrValue = attrValue;
            // The row must exist at this position when the listener is created.
            itemMap = dataList.get(position);
            // Copies the row values into the fields that the dialogs read.
            loadAttrFields();
        }

        /**
         * load attr fields
         */
        private void loadAttrFields() {
            // A null row leaves all the fields null.
            if (itemMap != null) {
                this.attrId = itemMap.get("attr_id");
                this.attrValue2 = itemMap.get("attr_value");
                this.rangeHint = itemMap.get("val_range");
                this.attrId2 = itemMap.get("register");
                this.attrRange = itemMap.get("mod_length");
                this.addrLength = itemMap.get("addr_length");
            }
        }

        /**
         * A date for the picker. useCurrentDate replaces it with today when the activity came from
         * the quick-setting flow.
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
             * Returns this, so it can be chained after the constructor.
             */
            public DateValue useCurrentDate() {
                if (activity != null && activity instanceof SettingActivity) {
                    String from = ((SettingActivity) activity).getFrom();
                    // Only the quick-setting flow overrides the stored date.
                    if (from != null && from.equalsIgnoreCase(TRACT_CUSTOM)) {
                        year = Calendar.getInstance().get(Calendar.YEAR);
                        // Calendar.MONTH counts from 0, so 1 is added to get 1 to 12.
                        month = Calendar.getInstance().get(Calendar.MONTH) + 1;
                        day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    }
                }
                return this;
            }
        }

        /**
         * Routes a row tap to its dialog. The checks run in a fixed order, so a row that matches
         * several routes takes the first.
         */
        @Override
        public void onClick(View v) {
            // Rapid repeat taps are dropped.
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            if (!clickEnabled) {
                return;
            }
            clickEnabled = false;
            // Flags for the password, date, time and IP routes.
            int pswFlag = 0;
            int pdFlag = 0;
            int timeFlag = 0;
            int ipFlag = 0;
            // The id is read again from the row at this position.
            Map<String, String> mapString = dataList.get(position);
            String ids = mapString.get("attr_id") + "";

            // Password rows (2014, 6125, 14117, or the user_psw name) open ChangePSW instead of a
            // dialog.
            if (ids.equals("2014") || attrName.equals(context.getResources().
                    getString(R.string.user_psw)) || ids.equals("6125") || ids.equals("14117")) {
                pswFlag = 1;
            }
            // set when the attribute value is "false", the item then cannot be set
            boolean PidFlag = false;
            // The flag here is the read state that the constructor received.
            if (attrValue != null && attrValue.equals("false")) {
                PidFlag = true;
            }
            // Date, time and income rows are also recognised by their localized names, not only by
            // id.
            boolean dateFlag = attrName.equals(context.getResources().
                    getString(R.string.date_setting));
            boolean timeSetFlag = attrName.equals(context.getResources().
                    getString(R.string.time_setting));
            boolean inComeCoinFlag = attrName.equals(context.getResources().
                    getString(R.string.income_coin));
            boolean inComeRatioFlag = attrName.equals(context.getResources().
                    getString(R.string.income_ratio));
            // The password route releases the flag and returns at once.
            if (1 == pswFlag) {
                LogUtils.reportSuccess("SettingAdapter pd attr_id = " + attrId);
                Intent changPSWIntent = new Intent(activity, ChangePSW.class);
                activity.startActivity(changPSWIntent);
                clickEnabled = true;
                return;
            }
            // 14071 to 14074 go to the multi-address dialog.
            if (attrId.equals("14071") || attrId.equals("14072") || attrId.equals("14073")
                    || attrId.equals("14074")) {
                ipFlag = 1;
            }

            // 12280 and 12286 use the date picker and 12283 and 12288 the time picker.
            if (attrId.equals("12280") || attrId.equals("12286")) {
                pdFlag = 1;
            }
            if (attrId.equals("12283") || attrId.equals("12288")) {
                timeFlag = 1;
            }

            // MyApplication's pid flag is set before the date picker opens.
            if ((dateFlag || pdFlag == 1)) {
                // The flag is set for both the localized date row and the two schedule date ids.
                MyApplication.setPidFlag(true);
                showDatePicker();
            } else if ((timeSetFlag || timeFlag == 1)) {
                // Time rows open the time picker with their stored value.
                showTimePicker();
            } else if (ipFlag == 1) {
                // Edits the address, gateway and DNS together.
                showIpEditDialog();
            } else if (attrId.equals("14076") || attrId.equals("14275") || attrId.equals("14276")) {
                // 14076, 14275 and 14276 edit a single address.
                showIpSettingDialog();
            } else if (inComeCoinFlag) {
                // Tapping the income-coin row only logs; no dialog opens.
                LogUtils.logInfo(
                        "inComeCoinFlag:" + "######" + "attrName:" + attrName + "position:"
                                + this.position);
            } else if (inComeRatioFlag) {
                LogUtils.logInfo("inComeRatioFlag:#####" + "attrName:" + attrName
                        + "position:" + this.position);
                // The income-ratio row opens the same input as the customized row in
                // createTextItem.
                showIncomeRateInput();
            } else if ("14026".equals(attrId)) {
                // 14026 opens the numeric editor.
                openEditor();
            } else if ("12296".equals(attrId) || "12293".equals(attrId) || "12502".equals(attrId)
                    || "12510".equals(attrId) || "12511".equals(attrId) || "12512".equals(attrId)
                    || "12513".equals(attrId) || String.valueOf(21003).equals(attrId)
                    || String.valueOf(60113).equals(attrId) || "60111".equals(attrId)) {
                // These ids use the text editor, with per-id input rules.
                showEditDialog(attrId);
            } else if (attrId.equals("12297") || attrId.equals("12298") ||
                    attrId.equals("12500")) {
                // These three ids only log; they are shown but not edited.
                LogUtils.logInfo("attrId is 12297 or 12298 or 12500");
            } else if ("12533".equals(attrId)) {
                // 12533 opens the text editor with digits-only PIN input.
                showEditDialog(attrId);
            } else if (String.valueOf(60050).equals(attrId)) {
                // 60050 and 60051 open the location dialog with the partner row found by id.
                showPositionDialog(position, indexOfAttrValue(dataList,
                        String.valueOf(60051), "attr_id"), PidFlag);
            } else if (String.valueOf(60051).equals(attrId)) {
                // Same dialog, with the arguments swapped to keep 60050 first.
                showPositionDialog(indexOfAttrValue(dataList, String.valueOf(60050), "attr_id"),
                        position, PidFlag);
            } else if (sendByAttrId(attrId, PidFlag)) {
                // sendByAttrId took the click.
                LogUtils.logInfo("processWifiParaClickEvt true");
            } else {
                // Everything else opens the numeric editor, or toasts if the row is not settable.
                showEditDialog(PidFlag);
            }
            // Released once the chosen dialog has been opened.
            clickEnabled = true;
        }

        /**
         * Stores the two row indexes and opens LocationSettingDialog with the last known location,
         * but only when LocationHelper.ensureGpsEnabled() returns true.
         */
        private void showPositionDialog(int private_net_name, int private_net_pwd, boolean value) {
            if (value) {
                ToastUtil.showToast(context.getString(R.string.unsetting));
                return;
            }
            // The array is created once and reused for later taps.
            if (fieldIndexes == null) {
                fieldIndexes = new int[] { 0, 0 };
            }
            fieldIndexes[0] = private_net_name;
            fieldIndexes[1] = private_net_pwd;
            // The location helper is created on first use and kept.
            if (converter == null) {
                converter = new LocationHelper(context);
            }
            // When GPS is not enabled nothing opens here.
            if (converter.ensureGpsEnabled()) {
                new LocationSettingDialog(context, handler, dataService, dataList, fieldIndexes,
                        converter.getLastKnownLocation()).show();
            }
        }

        /**
         * Hands the whole list and the tapped position to the handler as what 102, with progress
         * showing. The handler must not be null here.
         */
        private void sendSettingBean() {
            String message = context.getResources().
                    getString(R.string.mylistview_header_hint_loading);
            ProgressUtil.showProgress(message, false);
            // A new PagedResult wraps the live list.
            PagedResult pagedResult = new PagedResult();
            pagedResult.setRows(dataList);
            pagedResult.setPageIndex(position);
            // The handler is used without a null check.
            Message msg = handler.obtainMessage();
            msg.what = 102;
            msg.obj = pagedResult;
            handler.sendMessage(msg);
        }

        /**
         * Returns true when it took the click. A not-settable row toasts, 21001 goes to
         * sendSettingBean, and other ids go to handleSettingClick, which returns false for the ids
         * it does not route.
         */
        private boolean sendByAttrId(String attrId, boolean value) {
            if (value) {
                ToastUtil.showToast(context.getString(R.string.unsetting));
                return true;
            }
            // attrId must be numeric.
            if (Integer.parseInt(attrId) == 21001) {
                sendSettingBean();
                return true;
            }
            // A false return sends the click on to the numeric edit dialog.
            return handleSettingClick(Integer.parseInt(attrId), position);
        }

        /**
         * Builds the text editor for the given id: it picks the field, key listener, filters and
         * prefill per id, then shows the dialog with the range line.
         */
        private void showEditDialog(String attrId) {
            LayoutInflater factory = LayoutInflater.from(context);
            View textEntryView = factory.inflate(R.layout.dialog_text_edit, null);
            final EditText editText = (EditText) textEntryView.findViewById(R.id.setting_edit);
            EditText pwdText = (EditText) textEntryView.findViewById(R.id.setting_edit_pw);
            // Blocks the copy and paste action mode on the password field.
            pwdText.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);

            TextView rangeView = (TextView) textEntryView.findViewById(R.id.rang_tv);
            // The length filters below allow addr_length × 2 characters. Example: an addr_length
            // of 8 allows 16 characters.
            int addrLength = Integer.parseInt(dataList.get(position).get("addr_length"));
            // 6053 and 6064 use the separate password field with a fixed character set and input
            // type 12288.
            if(attrId.equals("6053") || attrId.equals("6064")){
                editText.setVisibility(View.GONE);
                pwdText.setVisibility(View.VISIBLE);
                pwdText.setKeyListener(new NumberKeyListener() {

                    @Override
                    protected char[] getAcceptedChars() {
                        return new StringBuilder("0123456789.-+~!@#$%^&*()abcdefghijklmnopqrstuvwxyz,/ABCDEFGHIJKLMNOPQRSTUVWXYZ[]{}<>?:;'\"").toString().toCharArray();
                    }

                    @Override
                    public int getInputType() {
                        // The input type that this key listener reports.
                        return 12288;
                    }
                });
            } else if (attrId.equals("14179") || attrId.equals("12533"))
            {
                // 14179 and 12533 take digits only; 12533 also shows the remaining-attempts hint.
                if (attrId.equals("12533")) {
                    editText.setHint(context.getResources().
                            getString(R.string.pin_input_remain_times) + SettingAdapter.this.currentValue);
                }
                // Limits the length to addr_length × 2 characters.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                        addrLength * 2)});
                editText.setKeyListener(new NumberKeyListener() {
                    @Override
                    protected char[] getAcceptedChars() {
                        return "0123456789".toCharArray();
                    }

                    @Override
                    public int getInputType() {
                        // 3 is InputType.TYPE_CLASS_PHONE.
                        return 3;
                    }
                });
                // The stored value is shown for editing.
                editText.setText(dataList.get(position).get("attr_value"));
            } else if (attrId.equals("6066") || attrId.equals("6067") || attrId.equals("6068")
                    || attrId.equals("6069") || attrId.equals("6070") || attrId.equals("6071") ||
                    "60111".equals(this.attrId)){
                // The email ids and 60111 get the same length limit.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                        addrLength * 2)});
                // 32 is InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, set without a class bit.
                editText.setInputType(32);
                editText.setText(dataList.get(position).get("attr_value"));
            } else if (("12510".equals(attrId) || "12511".equals(attrId) || "12512".equals(attrId)
                    || "12513".equals(attrId))
                    || "21003".equals(attrId)) {
                // Each typed chunk may only contain letters, digits and !@*_=/-{}[]. characters.
                Pattern p = Pattern.compile("[0-9A-Za-z!@*_=/\\-\\{\\}\\[\\]\\.]+",
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                InputFilter filter = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned
                            dest, int dstart, int dend) {
                        // The whole typed chunk is matched, not the whole field.
                        Matcher m = p.matcher(source);
                        // A new error dialog is built for each chunk, so its isShowing check is
                        // always false.
                        LoadingDialog2 loadDialog = new LoadingDialog2(context, context.getResources()
                                .getString(R.string.input_error_hint), false);
                        // A chunk that does not match is dropped, and an error dialog opens if the
                        // chunk is not empty.
                        if (!m.matches()) {
                            if (!TextUtils.isEmpty(source) && !loadDialog.isShowing()) {
                                loadDialog.show();
                            }
                            // Returning "" discards the typed chunk.
                            return "";
                        }
                        // Returning null keeps the chunk as typed.
                        return null;
                    }
                };
                // The length limit is applied first and then the character filter.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                        addrLength * 2),
                        filter});
                // 12513 and 21003 start empty instead of showing the stored value.
                if (attrId.equals("12513") || attrId.equals("21003")) {
                    editText.setText(null);
                } else {
                    editText.setText(dataList.get(position).get("attr_value"));
                }
            } else
            {
                // show the value without the part in parentheses
                String attrintValue = dataList.get(position).get("attr_value");
                int index = -1;
                // Example: "5(kW)" becomes "5".
                if (-1 != (index = attrintValue.indexOf('('))) {
                    attrintValue = attrintValue.substring(0, index);
                }
                editText.setText(attrintValue);
                List<String> dropList = null;
                // 12296 and 60113 get a list of server choices under the field.
                if("12296".equals(attrId)){
                    dropList = Arrays.asList("cn.server.example", "intl.server.example");

                }else if("60113".equals(attrId)){
                    dropList = Arrays.asList("portal-east.example" + context.getString(R.string.siguo),
                            "portal-west.example" + context.getString(R.string.jiuzhou));
                }
                // Does nothing when dropList is null.
                setupServerList(textEntryView, editText,dropList);

                InputValidationWatcher watcher =  null;
                 // The fourth watcher argument is 1 for most ids and 0 for 6051, 6052, 6062, 6063,
                 // 14124 and 14180.
                 if (!attrId.equals("6051") && !attrId.equals("6052") && !attrId.equals("6062")
                         && !attrId.equals("6063") && !"14124".equals(attrId) && !"14180"
                        .equals(attrId)) {
                    watcher = new InputValidationWatcher(context, editText, addrLength,
                            1, true);
                } else {
                    watcher = new InputValidationWatcher(context, editText, addrLength,
                            0, true);
                }
                editText.addTextChangedListener(watcher);
            }

            // The range line shows val_range as it is, or is hidden when val_range is empty.
            if (TextUtils.isEmpty(dataList.get(position).get("val_range"))) {
                rangeView.setVisibility(View.GONE);
            } else {
                rangeView.setText(dataList.get(position).get("val_range"));
            }
            // Both fields are passed on; the dialog writes from whichever field the id uses.
            showEditDialog(textEntryView, editText, pwdText);
        }

        /**
         * Shows the server choices under the field. Choosing one copies it into the field, cut at
         * the first '('. A null list does nothing.
         */
        private void setupServerList(View textEntryView, final EditText editText, final List<String> dropList) {
            // Ids without choices keep the list hidden.
            if(dropList == null){
                return;
            }
            ListView dropdownList = (ListView) textEntryView.findViewById(R.id.server_list);
            dropdownList.setVisibility(View.VISIBLE);
            dropdownList.setAdapter(new ArrayAdapter<String>(context,
                    R.layout.array_adapter_item, dropList));
            // The click's position parameter hides the listener's position field inside this
            // method.
            dropdownList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String attrintValue = dropList.get(position);
                    // Example: a choice "host(label)" fills the field with "host".
                    if (-1 != dropList.get(position).indexOf('(')) {
                        editText.setText(dropList.get(position).substring(0,
                                dropList.get(position).indexOf('(')));
                    } else {
                        editText.setText(dropList.get(position));
                    }
                }
            });
        }

        
        /**
         * The text edit dialog. Set validates by id, then writes on the send/receive handler and
         * reports to the handler; Cancel hides the keyboard of the field in use.
         */
        private void showEditDialog(final View root, final EditText editText,
            final EditText binaryEditText)
        {
            // The dialog title is the row name.
            CustomViewDialog dialog = new CustomViewDialog(context, attrName, root,
                context.getResources().getString(R.string.cancel),
                context.getResources().getString(R.string.set_str), true, true)
            {
                @Override
                public void onRightClick()
                {
                    // super.onRightClick runs before validation; failed checks return before
                    // dismiss.
                    super.onRightClick();
                    String value = editText.getText().toString();
                    // The id is read again from the row at this position.
                    final String attrIdValue =
                        dataList.get(position).get("attr_id");
                    // Account-type ids only have surrounding spaces trimmed. 12533 needs at least
                    // 4 characters. Every other id rejects any apostrophe, with a dialog listing
                    // the forbidden characters.
                    if (attrIdValue.equals("12510") || attrIdValue.equals("12511")
                        || attrIdValue.equals("12512") || attrIdValue.equals("12513")
                        || attrIdValue.equals("21003"))
                    {
                        value = value.trim();
                    }
                    else if (attrIdValue.equals("12533"))
                    {
                        // A PIN shorter than 4 characters toasts and keeps the dialog open.
                        if (value.trim().length() < 4)
                        {
                            ToastUtil.showToast(context.getResources().getString(R.string.pin_please_input_hint));
                            return;
                        }
                    }
                    else
                    {
                        // An apostrophe blocks the write for all other ids.
                        if (value.contains("'"))
                        {
                            String inputhint = context.getResources().getString(R.string.un_input_hint)
                                + "<>:,`'?()#&\\$|%+;~^\"";
                            ToastUtil.showDialog(inputhint);
                            return;
                        }
                    }
                    // Second check by group: email format for 6066 to 6071, a name check for 6051,
                    // 6052, 6062, 6063 and 14124, no check for the password and account ids,
                    // digits only for 60111, and an illegal-character test for the rest.
                    if ("6066".equals(attrIdValue)
                        || "6067".equals(attrIdValue)
                        || "6068".equals(attrIdValue)
                        || "6069".equals(attrIdValue)
                        || "6070".equals(attrIdValue)
                        || "6071".equals(attrIdValue))
                    {
                        // An empty email passes, so the field can be cleared.
                        if (!TextUtils.isEmpty(value) && !AttrRangeService.isValidEmail(value))
                        {
                            ToastUtil.showToast(
                                context.getResources().getString(R.string.input_email_hint));
                            return;
                        }
                    }
                    else if ("6051".equals(attrIdValue)
                        || "6052".equals(attrIdValue)
                        || "6062".equals(attrIdValue)
                        || "6063".equals(attrIdValue)
                        || "14124".equals(attrIdValue))
                    {
                        // An empty name passes.
                        if (!TextUtils.isEmpty(value) && !AttrRangeService.isValidName(value))
                        {
                            ToastUtil.showToast(
                                context.getResources().getString(R.string.input_error_hint));
                            return;
                        }
                    }
                    else if ("6053".equals(attrIdValue)
                        || "6064".equals(attrIdValue)
                        || attrIdValue.equals("12510") || attrIdValue.equals("12511")
                        || attrIdValue.equals("12512") || attrIdValue.equals("12513")
                        || attrIdValue.equals("21003"))
                    {
                        LogUtils.logInfo("no check value");
                    }
                    else
                    {
                        // 60111 must be all digits, with no empty-value exception.
                        if ("60111".equals(attrIdValue))
                        {
                            if (!AttrRangeService.matchesPattern(value, "^[0-9]+$"))
                            {
                    			ToastUtil.showToast(context.getResources().getString(R.string.invalid_value_input_number));
                                return;
                            }
                        }
                        else
                        {
                            // An empty value passes the illegal-character test.
                            if (!TextUtils.isEmpty(value) && AttrRangeService.hasIllegalChars(value))
                            {
                                ToastUtil.showToast(
                                    context.getResources().getString(R.string.input_error_hint));
                                return;
                            }
                        }
                    }
                    binaryEditText.getText().toString();
                    // Progress shows until the posted task hides it.
                    ProgressUtil.showProgress(
                        context.getResources().getString(R.string.set_config_msg), false);
                    // A final copy that the posted Runnable can capture, since value was
                    // reassigned above.
                    String valueCopy = value;
                    // The write runs on the send/receive handler.
                    MyApplication.getInstance()
                        .getSendRecvHandler()
                        .post(new Runnable()
                    {
                        
                        @Override
                        public void run()
                        {
                            // Writes and reports to the handler.
                            writeValue(valueCopy);
                            try
                            {
                                // Waits one second after the write before deciding about the
                                // progress indicator.
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e)
                            {
                                LogUtils.logInfo(
                                    "write Register need sleep,but sleep failed!:" + e.toString());
                            }
                            // For special ids the progress stays up, showing the loading text set
                            // by writeValue.
                            if (attrIdValue != null
                                && !SettingAdapter.this
                                    .isSpecialAttr(Integer.parseInt(attrIdValue)))
                            {
                                ProgressUtil.hideProgress();
                            }
                        }
                    });
                    // 隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard of whichever field was in use.
                    if ("6053".equals(attrIdValue)
                        || "6064".equals(attrIdValue))
                    {
                        imm.hideSoftInputFromWindow(binaryEditText.getWindowToken(), 0);
                    }
                    else
                    {
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                    // The dialog closes right after the write is posted.
                    dismiss();
                }
                
                /**
                 * 写入寄存值
                 */
                private void writeValue(String value)
                {
                    // Row values are read again at write time, by position.
                    String attrName = dataList.get(position).get("attr_name");
                    int register = Integer
                        .parseInt(dataList.get(position).get("register"));
                    int addrLength = Integer
                        .parseInt(dataList.get(position).get("addr_length"));
                    int modLength = Integer
                        .parseInt(dataList.get(position).get("mod_length"));
                    LogUtils.logInfo("register:" + register + "--addrLength:" + addrLength
                        + "--modLength:" + modLength);
                    // Cleans the entered text for writing.
                    String value2 = formatValue(value, register);

                    String attrIdValue = dataList.get(position).get("attr_id");
                    RegisterData result;
                    // 6053 and 6064 write the password field's text as it is, without formatValue.
                    if ("6053".equals(attrIdValue)
                        || "6064".equals(attrIdValue))
                    {
                        result = dataService.fetchRegisterValue(register, addrLength,
                            binaryEditText.getText().toString(), modLength);
                    }
                    else
                    {
                        result = dataService.fetchRegisterValue(register, addrLength, value2,
                            modLength);
                    }
                    if (result != null)
                    {
                        // Special ids send what 100 and switch the progress text to loading. Other
                        // ids send SET_CONFIG_FINISHED with the result's data set to the formatted
                        // text. A null result sends nothing.
                        if (attrIdValue != null
                            && SettingAdapter.this
                                .isSpecialAttr(Integer.parseInt(attrIdValue)))
                        {
                            if (handler != null)
                            {
                                ProgressUtil.updateProgressMessage(
                                    context.getString(R.string.loading_data));
                                Message message = handler.obtainMessage();
                                message.what = 100;
                                ToastUtil.showToast(
                                    context.getString(R.string.set_success));
                                message.arg1 = position;
                                message.obj = result;
                                handler.sendMessage(message);
                            }
                        }
                        else
                        {
                            // The data is replaced so the list shows what was written.
                            if (handler != null)
                            {
                                Message message = handler.obtainMessage();
                                message.what = SET_CONFIG_FINISHED;
                                message.arg1 = position;
                                // value2 is the formatted text, even for 6053 and 6064.
                                result.setData(value2);
                                message.obj = result;
                                handler.sendMessage(message);
                            }
                        }
                        LogUtils.reportSuccess("Configuration Parameters: " + attrName
                            + "->" + value2 + "  Result->" + result.isSuccess());
                        LogUtils.logInfo("Configuration Parameters: " + attrName
                            + "->" + value2 + "  Result->" + result.isSuccess());
                    }
                }
                
                /**
                 * 格式化值
                 */
                private String formatValue(String value, int register)
                {
                    // Blank input becomes empty, register 41403 loses every space, and other text
                    // loses its leading spaces. Example: "  ab" gives "ab"; for 41403, "12 34"
                    // gives "1234".
                    String value2 = "";
                    // A blank value is written as the empty string.
                    if (InverterConfig.isBlank(value))
                    {
                        value2 = "";
                    }
                    else if (register == 41403 && value.contains(" "))
                    {
                        // Only register 41403 loses inner spaces.
                        value2 = value.replace(" ", "");
                    }
                    else
                    {
                        // 去掉前面的空格，全是空格时保留最后一个
                        int begin = 0;
                        // The index of the last leading space seen.
                        int lastSpace = 0;
                        // Advances past leading spaces one character at a time.
                        while (begin < value.length()
                            && value.subSequence(begin, begin + 1)
                                .toString()
                                .equals(" "))
                        {
                            lastSpace = begin;
                            begin++;
                        }
                        // When the text is all spaces, begin runs past the end and falls back to
                        // the last space.
                        if (begin >= value.length())
                        {
                            begin = lastSpace;
                        }
                        value2 = value.subSequence(begin, value.length())
                            .toString();
                    }
                    return value2;
                }
                
                /**
                 * 取消按钮事件
                 */
                @Override
                public void onLeftClick()
                {
                    // Cancel hides the keyboard of the field in use before closing.
                    InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if ("6053"
                        .equals(dataList.get(position).get("attr_id"))
                        || "6064"
                            .equals(dataList.get(position).get("attr_id")))
                    {
                        imm.hideSoftInputFromWindow(binaryEditText.getWindowToken(), 0);
                    }
                    else
                    {
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                    super.onLeftClick();
                }
            };
            // On show, selects the text of the field in use and forces the keyboard open.
            dialog.setOnShowListener(new OnShowListener()
            {
                
                @Override
                public void onShow(DialogInterface dialog)
                {
                    InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if ("6053"
                        .equals(dataList.get(position).get("attr_id"))
                        || "6064"
                            .equals(dataList.get(position).get("attr_id")))
                    {
                        binaryEditText.setSelectAllOnFocus(true);
                        binaryEditText.selectAll();
                        imm.showSoftInput(binaryEditText, InputMethodManager.SHOW_FORCED);
                    }
                    else
                    {
                        editText.setSelectAllOnFocus(true);
                        editText.selectAll();
                        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                    }
                }
            });
            // On dismiss, hides the keyboard of the field in use, whichever way the dialog closed.
            dialog.setOnDismissListener(new OnDismissListener()
            {
                
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if ("6053"
                        .equals(dataList.get(position).get("attr_id"))
                        || "6064"
                            .equals(dataList.get(position).get("attr_id")))
                    {
                        imm.hideSoftInputFromWindow(binaryEditText.getWindowToken(), 0);
                    }
                    else
                    {
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                }
            });
            // Back and outside taps cannot close the dialog.
            dialog.setCancelable(false);
            dialog.show();
        }

        
        /**
         * Entry point for 14026.
         */
        private void openEditor()
        {
            buildEditView();
        }

        
        /**
         * Builds the numeric editor for 14026: prefilled with the row value, coloured red if out
         * of range, with a range hint and a decimal watcher using mod_length. Shown through
         * showTextDialog.
         */
        private void buildEditView()
        {
            View root = LayoutInflater.from(context)
                .inflate(R.layout.dialog_edit, null);
            EditText editText = (EditText) root.findViewById(R.id.setting_edit);
            TextView rang_tv = (TextView) root.findViewById(R.id.rang_tv);
            // Numeric keys only.
            editText.setKeyListener(new NumericKeyListener());
            editText.setText(attrValue2);
            editText.setSelection(editText.getText().toString()
                .length());
            // Colours the prefilled field red when the stored value is out of range. This uses the
            // row's val_range, not the override below.
            markOutOfRange(position, attrValue2, attrId, root);
            // These two registers accept the two-part range shown next.
            if (("42321".equals(attrId2) && !"v3".equals(MyApplication.getEquipVersion()))
                || "40122".equals(attrId2))
            {
                // Only the hint text is replaced; markOutOfRange has already run.
                rangeHint = "(-1.000,-0.800] U [0.800,1.000]";
            }
            // The hint shows the range as input_range_hint_tv followed by rangeHint.
            rang_tv.setText(context.getResources().getString(R.string.input_range_hint_tv) + rangeHint);
            // attrRange is the row's mod_length, given to the decimal watcher.
            editText.addTextChangedListener(new DecimalPlaceWatcher(attrRange, editText));
            // The dialog built here is a ValueInputDialog.
            showTextDialog(root);
        }

        /**
         * A numeric dialog that checks the range, the limit pairs and the protection levels before
         * writing. 42728 and 40243 go through sendSetting, which may warn and then asks for a
         * password; all other registers go through writeSetting.
         */
        private void showEditDialog(final View content) {
            final EditText editText = (EditText) content.findViewById(R.id.setting_edit);
            // The dialog is kept in the listener's dialog field.
            dialog = new CustomViewDialog(context, attrName, content, context.getResources().getString(R.string.cancel),
                context.getResources().getString(R.string.set_str), true, true) {
                @Override
                public void onRightClick() {
                    super.onRightClick();
                    // All four row values must be numeric, or this parse throws.
                    final int attrIdInt = Integer.parseInt(attrId);
                    final int idValue2 = Integer.parseInt(attrId2);
                    final int addrLengthInt = Integer.parseInt(addrLength);
                    final int attrRangeInt = Integer.parseInt(attrRange);
                    final String value = editText.getText().toString();
                    LogUtils.logInfo("to set value:" + value + ",valRange:" + rangeHint);
                    // An empty entry toasts and keeps the dialog open.
                    if (TextUtils.isEmpty(value)) {
                        ToastUtil.showToast(context.getResources().getString(R.string.input_value_msg));
                        return;
                    }
                    double doubleValue;
                    try {
                        // A parse failure toasts the range and keeps the dialog open.
                        doubleValue = Double.parseDouble(editText.getText().toString());
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("input data error NumberFormatException:" + e.getMessage());
                        ToastUtil.showToast(context.getResources().getString(R.string.range_msg) + "("
                            + rangeHint + ")");
                        return;
                    }
                    // rangeHint is trimmed for the messages and the range test.
                    rangeHint = InverterConfig.trimToEmpty(rangeHint);
                    // The first failed check returns a message; null means the value is accepted.
                    String msg = validateValue(idValue2, doubleValue);
                    if (!TextUtils.isEmpty(msg)) {
                        ToastUtil.showToast(msg);
                        return;
                    }
                    ((InputMethodManager) InverterConfig.getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    // The dialog closes only after all checks pass.
                    dismiss();
                    // The entered text is passed twice, as the value to write and as the raw
                    // input.
                    if ((42728 == idValue2) || (40243 == idValue2)) {
                        sendSetting(attrName, idValue2, addrLengthInt, attrRangeInt, value, value);
                    } else {
                        // attrIdInt is passed as index but is not used by writeSetting.
                        writeSetting(attrName, attrIdInt, idValue2, addrLengthInt, attrRangeInt, value, value);
                    }
                }

                @Override
                public void onLeftClick() {
                    ((InputMethodManager) InverterConfig.getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    super.onLeftClick();
                }

                // Reads the day's energy, then on the UI handler rounds the value through the
                // scale. If the value is below that energy a warning comes first; otherwise the
                // password dialog opens directly.
                private void sendSetting(final String name, final int registerAddress, final int regLength,
                    final int scale, final String valueKey, final String rawValue) {
                    // Hides the keyboard before the work is posted.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    // The read runs on the send/receive handler.
                    MyApplication.getInstance().getSendRecvHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is shown from the send/receive thread.
                            ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg), false);
                            // readDayElectricity returns 0 when the read fails, is not
                            // successful or is not numeric. In that case only a negative value
                            // reaches the extra warning dialog. The read runs here, off the UI
                            // thread, and the dialogs are built on the UI handler.
                            final double dayEle = readDayElectricity();
                            // The handler must not be null here; it is used without a check.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Scales up, rounds to 3 decimals with roundTo, scales
                                        // back and formats with the same scale. Example: 12.3456 ×
                                        // 100 = 1234.56, and ÷ 100 gives 12.3456 again before
                                        // formatting.
                                        double tempNumber = Double.parseDouble(rawValue) * scale;
                                        // Rounds to three decimals.
                                        tempNumber = AttrRangeService.roundTo(tempNumber, 3);
                                        final String value;
                                        // The text compared and shown in the warning.
                                        value = NumberFormatUtil.formatWithPrecision(tempNumber / scale, scale);
                                        // 调整值小于当日发电量时先弹框确认
                                        if (Double.parseDouble(value) < dayEle) {
                                            // A value below today's energy needs an extra
                                            // confirmation.
                                            ScreenAdapter screen1 = ScreenAdapter.getLandscape();
                                            final Dialog screenshotDialog1 = new BaseDialog(context, R.style.dialog);
                                            LayoutInflater inflaterScreenshot = LayoutInflater.from(context);
                                            View switchLayout = inflaterScreenshot.inflate(R.layout.edittext2_dialog,
                                                null);
                                            final LinearLayout lad = switchLayout.findViewById(R.id.mm_layout);
                                            TextView txtHint = (TextView) switchLayout.findViewById(R.id.dialog_title);
                                            txtHint.setText(context.getString(R.string.upgrade_hint));
                                            TextView txtMsg = (TextView) switchLayout.findViewById(R.id.content_txt);
                                            // The content field of the shared layout is hidden;
                                            // only the hint text is used.
                                            txtMsg.setVisibility(View.GONE);
                                            txtHint = (TextView) switchLayout.findViewById(R.id.tips_hint);
                                            // The hint shows the adjusted value and the day's
                                            // energy, both in kWh.
                                            txtHint.setText(context.getString(R.string.adjust_val) + value + " kWh < "
                                                + context.getString(R.string.day_electricity) + ":" + dayEle + "kWh");
                                            TextView txtTips = (TextView) switchLayout.findViewById(R.id.tips_content);
                                            txtTips.setVisibility(View.GONE);
                                            screenshotDialog1.setContentView(switchLayout);
                                            Button bottonY1 = (Button) switchLayout.findViewById(R.id.yes_button);
                                            screen1.adjustView(lad);
                                            // Yes opens the password dialog and closes the
                                            // warning.
                                            bottonY1.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    String setDialogWarn = context.getResources().getString(
                                                        R.string.set_dialog_warn);
                                                    final String sendThisCmd = context.getResources().getString(
                                                        R.string.send_this_cmd);
                                                    // Passes attrId2 as the register text and the
                                                    // current frame head for later restoring.
                                                    EditClickListener.this.showPasswordDialog(context, setDialogWarn,
                                                        sendThisCmd, attrId2, FrameHead.getHead(), scale, valueKey,
                                                        rawValue);
                                                    screenshotDialog1.dismiss();
                                                }
                                            });
                                            Button bottonN1 = (Button) switchLayout.findViewById(R.id.no_button);
                                            // No closes the warning without writing.
                                            bottonN1.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    LogUtils.logInfo("####################noBt");
                                                    screenshotDialog1.dismiss();
                                                }
                                            });
                                            // The warning is a BaseDialog with the landscape
                                            // profile.
                                            screenshotDialog1.show();
                                        } else {
                                            // Without a warning, the password dialog opens
                                            // directly.
                                            String setDialogWarn = context.getResources().getString(
                                                R.string.set_dialog_warn);
                                            final String sendThisCmd = context.getResources().getString(
                                                R.string.send_this_cmd);
                                            EditClickListener.this.showPasswordDialog(context, setDialogWarn,
                                                sendThisCmd, attrId2, FrameHead.getHead(), scale, valueKey, rawValue);
                                        }
                                    } catch (NumberFormatException e) {
                                        LogUtils.logInfo("" + e.toString());
                                    }
                                    // Progress is hidden once either dialog has been shown, or
                                    // after a parse failure.
                                    ProgressUtil.hideProgress();
                                }
                            });
                        }

                        // Chooses the address and scale (10 or 100) by the device type name and
                        // reads with retry.
                        private double readDayElectricity() {
                            try {
                                List<RegisterReadData> registerReadData = new ArrayList<RegisterReadData>();
                                // The device type name decides which energy register is read.
                                if (MyApplication.getDeviceTypeName().equals("SUN8000V1")) {
                                    registerReadData.add(new RegisterReadData(DeviceUtil.getEnergyV1Addr(),
                                        "dayElectricity",
                                        2, 2, 10, ""));
                                } else {
                                    registerReadData.add(new RegisterReadData(DeviceUtil.getDayElectricityAddr(null),
                                        "dayElectricity",
                                        2, 2, 100, ""));
                                }
                                // Reads with retry through MultiRegisterReader.
                                RegisterData registerData = new MultiRegisterReader().readWithRetry(activity,
                                    registerReadData);
                                if (registerData != null && registerData.isSuccess()) {
                                    return Double.parseDouble(
                                        registerData.getCompoundReadsData().get("dayElectricity"));
                                }
                            } catch (NumberFormatException e) {
                                LogUtils.logInfo("" + e.toString());
                            }
                            return 0;
                        }

                    });
                }

                /**
                 * 校验输入值是否在允许范围内
                 */
                private boolean isValidInput(final int registerNumber, double inputValue) {
                    // minRange and currentValue are refreshed from the list first.
                    readRegisterValues();
                    // 42321 and 40122 use the fixed two-part ratio range instead of val_range.
                    if ((42321 == registerNumber) || (40122 == registerNumber)) {
                        return isRatioValid(inputValue);
                    } else {
                        // Other registers are checked with AttrRangeService.isValueInRange on
                        // rangeHint and the field text.
                        return AttrRangeService.isValueInRange(rangeHint, editText.getText().toString());
                    }
                }

                /**
                 * fill minRange and currentValue
                 */
                private void readRegisterValues() {
                    // minRange takes the value of register 42111 or 40087, and currentValue that
                    // of 42110 or 40086.
                    for (int i = 0; i < dataList.size(); i++) {
                        HashMap<String, String> map = dataList.get(i);
                        int register = 0;
                        try {
                            register = Integer.parseInt(map.get("register"));
                        } catch (NumberFormatException e) {
                            LogUtils.logInfo("get register error 2" + e.getMessage());
                        }
                        // The register is compared as text.
                        if ("42111".equals("" + register) || "40087".equals("" + register)) {
                            try {
                                LogUtils.logInfo("tempValue42111:" + minRange);
                                // A value that does not parse keeps the previous number, -1.0 at
                                // first.
                                minRange = Double.parseDouble(map.get("attr_value"));
                            } catch (NumberFormatException | NullPointerException e) {
                                LogUtils.logInfo("get register error 3" + e.getMessage());
                            }
                        }
                        // The partner register of the pair.
                        if ("42110".equals("" + register) || "40086".equals("" + register)) {
                            try {
                                LogUtils.logInfo("tempValue42110:" + currentValue);
                                currentValue = Double.parseDouble(map.get("attr_value"));
                            } catch (NumberFormatException | NullPointerException e) {
                                LogUtils.logInfo("get register error 4" + e.getMessage());
                            }
                        }
                    }
                }

                /**
                 * 校验输入值, 返回错误提示, 无错误时返回null
                 */
                private String validateValue(final int registerNumber, double inputValue) {
                    // Order: range, then the limit pair, then the protection levels; the first
                    // message wins.
                    boolean isValidInput = isValidInput(registerNumber, inputValue);
                    int attrIdInt = Integer.parseInt(attrId);
                    // An out-of-range value reports the range text.
                    if (!isValidInput) {
                        return context.getString(R.string.range_msg) + "(" + rangeHint + ")";
                    }
                    // In each pair the lower register must stay below the upper. Example: row
                    // 42111 holds 50, so entering 50 for 42110 gives more_than_set. The
                    // isRegisterLimit test groups only with the 42110/40086 side.
                    if (isRegisterLimit(registerNumber) && (((42110 == registerNumber) || (40086 == registerNumber))
                        && (inputValue >= minRange))
                        || (((42111 == registerNumber) || (40087 == registerNumber)) && (inputValue <= currentValue))) {
                        return context.getString(R.string.more_than_set);
                    }
                    // isProtectionCode covers 12045 to 12071 and 14016 to 14023, but only the ids
                    // in getLevelMessage's switch can return a message.
                    if (isProtectionCode(attrIdInt)) {
                        return getLevelMessage(inputValue, attrIdInt);
                    }
                    return null;
                }

                /**
                 * 检查各级保护参数之间的大小关系, 返回错误提示, 无错误时返回null
                 */
                private String getLevelMessage(double inputValue, int attrIdInt) {
                    // Same neighbour checks as isOutOfProtectionRange, against the adapter's
                    // cached limits. Returns the message text or null.
                    int resultId = -1;
                    switch (attrIdInt) {
                        case 12045:
                            resultId = checkOvLevel2Min(inputValue, resultId);
                            break;
                        case 12047:
                            resultId = checkOvLevel1And3(inputValue, resultId);
                            break;
                        case 12049:
                            resultId = checkUvLevel2Min(inputValue, resultId);
                            break;
                        case 12051:
                            resultId = checkUvLevel1And3(inputValue, resultId);
                            break;
                        case 12053:
                            resultId = checkOvTime2(inputValue, resultId);
                            break;
                        case 12055:
                            resultId = checkOvTime1(inputValue, resultId);
                            break;
                        case 12059:
                            resultId = checkUfTime1(inputValue, resultId);
                            break;
                        case 12057:
                            resultId = checkUfTime2(inputValue, resultId);
                            break;
                        case 12063:
                            resultId = checkOverVolt2Min(inputValue, resultId);
                            break;
                        case 12064:
                            resultId = checkOverVolt1And3(inputValue, resultId);
                            break;
                        case 12065:
                            resultId = checkUnderVolt2Min(inputValue, resultId);
                            break;
                        case 12066:
                            resultId = checkUnderVolt1And3(inputValue, resultId);
                            break;
                        case 12067:
                            resultId = checkOverFreq2(inputValue, resultId);
                            break;
                        case 12068:
                            resultId = checkOverFreq1(inputValue, resultId);
                            break;
                        case 12069:
                            resultId = checkUnderFreq2(inputValue, resultId);
                            break;
                        case 12070:
                            resultId = checkUnderFreq1(inputValue, resultId);
                            break;
                        case 14016:
                            resultId = checkOverVolt2And4(inputValue, resultId);
                            break;
                        case 14017:
                            resultId = checkOvLevel2And4(inputValue, resultId);
                            break;
                        case 14018:
                            resultId = checkOverVolt3(inputValue, resultId);
                            break;
                        case 14019:
                            resultId = checkOvLevel3(inputValue, resultId);
                            break;
                        case 14020:
                            resultId = checkUnderVolt2And4(inputValue, resultId);
                            break;
                        case 14021:
                            resultId = checkUvLevel2And4(inputValue, resultId);
                            break;
                        case 14022:
                            resultId = checkUnderVolt3(inputValue, resultId);
                            break;
                        case 14023:
                            resultId = checkUvTime3(inputValue, resultId);
                            break;
                        default:
                            break;
                    }
                    // -1 means no limit was crossed.
                    if (-1 != resultId) {
                        return context.getResources().getString(resultId);
                    }
                    return null;
                }

                // Same rule as the adapter's checkOverFreqTime1: 12055 may not exceed 12053.
                private int checkOvTime1(double inputValue, int resultId) {
                    if ((-1.0 != level1OFProTime) && (inputValue > level1OFProTime)) {
                        resultId = R.string.less_than_Level_1OFprotectiontime;
                    }
                    return resultId;
                }

                // Same rule as checkOverFreqTime2: 12053 may not be below 12055.
                private int checkOvTime2(double inputValue, int resultId) {
                    if ((-1.0 != level2OFProTime) && (inputValue < level2OFProTime)) {
                        resultId = R.string.more_than_Level_2OFprotectiontime;
                    }
                    return resultId;
                }

                // Same rule as checkUnderFreqTime1: 12059 may not exceed 12057.
                private int checkUfTime1(double inputValue, int resultId) {
                    if ((-1.0 != level1UFProTime) && (inputValue > level1UFProTime)) {
                        resultId = R.string.less_than_Level_1UFprotectiontime;
                    }
                    return resultId;
                }

                // Same rule as checkUnderFreqTime2: 12057 may not be below 12059.
                private int checkUfTime2(double inputValue, int resultId) {
                    if ((-1.0 != level2UFProTime) && (inputValue < level2UFProTime)) {
                        resultId = R.string.more_than_Level_2UFprotectiontime;
                    }
                    return resultId;
                }

                // Same rule as checkUnderFreqLevel1: 12070 may not exceed 12069.
                private int checkUnderFreq1(double inputValue, int resultId) {
                    if ((-1.0 != level1UnderFreq) && (inputValue > level1UnderFreq)) {
                        resultId = R.string.less_than_Level_1UnderFreq;
                    }
                    return resultId;
                }

                // Same rule as checkUnderFreqLevel2: 12069 may not be below 12070.
                private int checkUnderFreq2(double inputValue, int resultId) {
                    if ((-1.0 != level2UnderFreq) && (inputValue < level2UnderFreq)) {
                        resultId = R.string.more_than_Level_2UnderFreq;
                    }
                    return resultId;
                }

                // Same rule as checkOverFreqLevel1: 12068 may not be below 12067.
                private int checkOverFreq1(double inputValue, int resultId) {
                    if ((-1.0 != level1OverFreq) && (inputValue < level1OverFreq)) {
                        resultId = R.string.more_than_Level_1OverFreq;
                    }
                    return resultId;
                }

                // Same rule as checkOverFreqLevel2: 12067 may not exceed 12068.
                private int checkOverFreq2(double inputValue, int resultId) {
                    if ((-1.0 != level2OverFreq) && (inputValue > level2OverFreq)) {
                        resultId = R.string.less_than_Level_2OverFreq;
                    }
                    return resultId;
                }

                // Same rule as checkUnderVoltTime3: 14023 may not exceed 14021.
                private int checkUvTime3(double inputValue, int resultId) {
                    if ((-1.0 != level3UVProTime) && (inputValue > level3UVProTime)) {
                        resultId = R.string.less_than_Level_3UVprotectiontime;
                    }
                    return resultId;
                }

                // Same rule as checkUnderVoltTime2Or4: 14021 lies between 14023 and 12051.
                private int checkUvLevel2And4(double inputValue, int resultId) {
                    if ((-1.0 != level2UVProTime) && (inputValue > level2UVProTime)) {
                        resultId = R.string.less_than_Level_2UVprotectiontime;
                    } else if ((-1.0 != level4UVProTime) && (inputValue < level4UVProTime)) {
                        resultId = R.string.more_than_Level_4UVprotectiontime;
                    }
                    return resultId;
                }

                // Same rule as checkUnderVoltTime1Or3: 12051 lies between 14021 and 12049.
                private int checkUvLevel1And3(double inputValue, int resultId) {
                    if ((-1.0 != defaultValue) && (inputValue > defaultValue)) {
                        resultId = R.string.less_than_Level_1UVprotectiontime;
                    } else if ((-1.0 != level3UVProTime) && (inputValue < level3UVProTime)) {
                        resultId = R.string.more_than_Level_3UVprotectiontime;
                    }
                    return resultId;
                }

                // Same rule as checkUnderVoltTime2: 12049 may not be below 12051.
                private int checkUvLevel2Min(double inputValue, int resultId) {
                    if ((-1.0 != level2UVProTime) && (inputValue < level2UVProTime)) {
                        resultId = R.string.more_than_Level_2UVprotectiontime;
                    }
                    return resultId;
                }

                // Same rule as checkOverVoltTime3: 14019 may not exceed 14017.
                private int checkOvLevel3(double inputValue, int resultId) {
                    if ((-1.0 != stepValue) && (inputValue > stepValue)) {
                        resultId = R.string.less_than_Level_3OVprotectiontime;
                    }
                    return resultId;
                }

                // Same rule as checkOverVoltTime2Or4: 14017 lies between 14019 and 12047.
                private int checkOvLevel2And4(double inputValue, int resultId) {
                    if ((-1.0 != maxValue) && (inputValue > maxValue)) {
                        resultId = R.string.less_than_Level_2OVprotectiontime;
                    } else if ((-1.0 != level4OVProTime) && (inputValue < level4OVProTime)) {
                        resultId = R.string.more_than_Level_4OVprotectiontime;
                    }
                    return resultId;
                }

                // Same rule as checkOverVoltTime1Or3: 12047 lies between 14017 and 12045.
                private int checkOvLevel1And3(double inputValue, int resultId) {
                    if ((-1.0 != minValue) && (inputValue > minValue)) {
                        resultId = R.string.less_than_Level_1OVprotectiontime;
                    } else if ((-1.0 != stepValue) && (inputValue < stepValue)) {
                        resultId = R.string.more_than_Level_3OVprotectiontime;
                    }
                    return resultId;
                }

                // Same rule as checkOverVoltTime2: 12045 may not be below 12047.
                private int checkOvLevel2Min(double inputValue, int resultId) {
                    if ((-1.0 != maxValue) && (inputValue < maxValue)) {
                        resultId = R.string.more_than_Level_2OVprotectiontime;
                    }
                    return resultId;
                }

                // Same rule as checkUnderVoltLevel3: 14022 may not exceed 14020.
                private int checkUnderVolt3(double inputValue, int resultId) {
                    if ((-1.0 != level3UnderVolt) && (inputValue > level3UnderVolt)) {
                        resultId = R.string.less_than_Level_3UnderVolt;
                    }
                    return resultId;
                }

                // Same rule as checkUnderVoltLevel2Or4: 14020 lies between 14022 and 12066.
                private int checkUnderVolt2And4(double inputValue, int resultId) {
                    if ((-1.0 != level2UnderVolt) && (inputValue > level2UnderVolt)) {
                        resultId = R.string.less_than_Level_2UnderVolt;
                    } else if ((-1.0 != level4UnderVolt) && (inputValue < level4UnderVolt)) {
                        resultId = R.string.more_than_Level_4UnderVolt;
                    }
                    return resultId;
                }

                // Same rule as checkUnderVoltLevel1Or3: 12066 lies between 14020 and 12065.
                private int checkUnderVolt1And3(double inputValue, int resultId) {
                    if ((-1.0 != level1UnderVolt) && (inputValue > level1UnderVolt)) {
                        resultId = R.string.less_than_Level_1UnderVolt;
                    } else if ((-1.0 != level3UnderVolt) && (inputValue < level3UnderVolt)) {
                        resultId = R.string.more_than_Level_3UnderVolt;
                    }
                    return resultId;
                }

                // Same rule as checkUnderVoltLevel2: 12065 may not be below 12066.
                private int checkUnderVolt2Min(double inputValue, int resultId) {
                    if ((-1.0 != level2UnderVolt) && (inputValue < level2UnderVolt)) {
                        resultId = R.string.more_than_Level_2UnderVolt;
                    }
                    return resultId;
                }

                // Same rule as checkOverVoltLevel3: 14018 may not be below 14016.
                private int checkOverVolt3(double inputValue, int resultId) {
                    if ((-1.0 != level3OverVolt) && (inputValue < level3OverVolt)) {
                        resultId = R.string.more_than_Level_3OverVolt;
                    }
                    return resultId;
                }

                // Same rule as checkOverVoltLevel2Or4: 14016 lies between 12064 and 14018.
                private int checkOverVolt2And4(double inputValue, int resultId) {
                    if ((-1.0 != level2OverVolt) && (inputValue < level2OverVolt)) {
                        resultId = R.string.more_than_Level_2OverVolt;
                    } else if ((-1.0 != level4OverVolt) && (inputValue > level4OverVolt)) {
                        resultId = R.string.less_than_Level_4OverVolt;
                    }
                    return resultId;
                }

                // Same rule as checkOverVoltLevel1Or3: 12064 lies between 12063 and 14016.
                private int checkOverVolt1And3(double inputValue, int resultId) {
                    if ((-1.0 != level1OverVolt) && (inputValue < level1OverVolt)) {
                        resultId = R.string.more_than_Level_1OverVolt;
                    } else if ((-1.0 != level3OverVolt) && (inputValue > level3OverVolt)) {
                        resultId = R.string.less_than_Level_3OverVolt;
                    }
                    return resultId;
                }

                // Same rule as checkOverVoltLevel2: 12063 may not exceed 12064.
                private int checkOverVolt2Min(double inputValue, int resultId) {
                    if ((-1.0 != level2OverVolt) && (inputValue > level2OverVolt)) {
                        resultId = R.string.less_than_Level_2OverVolt;
                    }
                    return resultId;
                }

                // Checks the raw text as a double when the scale is above 1 and as an int
                // otherwise, writes valueKey, and sends SET_CONFIG_FINISHED. For 42728 and 40243
                // the message also carries a Bundle with the register and the day's energy.
                private void writeSetting(final String name, final int index, final int registerAddress,
                    final int regLength,
                    final int scale, final String valueKey, final String rawValue) {
                    // writeSetting runs on the application's send/receive handler. sendSetting
                    // reads there too and shows its dialogs through the adapter's handler.
                    MyApplication.getInstance().getSendRecvHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg),
                                false);

                            // 将输入值转换成完整数字
                            final String value;
                            // The scale decides whether decimals are allowed.
                            if (scale > 1) {
                                try {
                                    double tempNumber = Double.parseDouble(rawValue);
                                    // 0.0 becomes "0.0" and other numbers use Double's text form,
                                    // so "5" becomes "5.0".
                                    if (tempNumber == 0.0) {
                                        value = "0.0";
                                    } else {
                                        value = "" + tempNumber;
                                    }
                                } catch (NumberFormatException e) {
                                    ToastUtil.showToast(context.getResources().getString(R.string.range_msg));
                                    LogUtils.logInfo("input number error:" + e.getMessage());
                                    ProgressUtil.hideProgress();
                                    return;
                                }
                            } else {
                                // With a scale of 1, a decimal such as "2.5" fails
                                // Integer.parseInt and shows the range message.
                                try {
                                    int tempNumber = Integer.parseInt(rawValue);
                                    value = "" + tempNumber;
                                } catch (NumberFormatException e) {
                                    ToastUtil.showToast(context.getResources().getString(R.string.range_msg));
                                    LogUtils.logInfo("input number error:" + e.getMessage());
                                    ProgressUtil.hideProgress();
                                    return;
                                }
                            }

                            // valueKey, the text as entered, is what is written; value is used
                            // only for the result data and the log.
                            RegisterData registerData = dataService.fetchRegisterValue(registerAddress, regLength,
                                valueKey, scale);
                            if (registerData != null) {
                                // Built with new Message(); sendMessage sets the target when it is
                                // sent.
                                Message message = new Message();
                                message.what = SET_CONFIG_FINISHED;
                                message.arg1 = position;
                                // Most registers report the normalised number.
                                if ((registerAddress != 42728) && (40243 != registerAddress)) {
                                    registerData.setData(value);
                                } else {
                                    // The energy is read after the write.
                                    double value2 = readDayElectricity();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("registerAddress", registerAddress);
                                    bundle.putDouble("day_total_pow", value2);
                                    message.setData(bundle);
                                    // The same scale-and-round step as in sendSetting.
                                    double tempNumber = Double.parseDouble(value) * scale;
                                    tempNumber = AttrRangeService.roundTo(tempNumber, 3);
                                    registerData.setData(
                                        NumberFormatUtil.formatWithPrecision(tempNumber / scale, scale));
                                }
                                message.obj = registerData;

                                // Without a handler the result is only logged.
                                if (handler != null) {
                                    handler.sendMessage(message);
                                }
                                LogUtils.reportSuccess("Configuration Parameters: " + name + "->" + value
                                    + "  Result->" + registerData.isSuccess());
                            }
                            // Progress is hidden after the write whatever its outcome.
                            ProgressUtil.hideProgress();
                        }

                        // Same read as in sendSetting: address and scale by device type name,
                        // retried, 0 on failure.
                        private double readDayElectricity() {
                            try {
                                List<RegisterReadData> registerReadData = new ArrayList<RegisterReadData>();
                                if (MyApplication.getDeviceTypeName().equals("SUN8000V1")) {
                                    registerReadData.add(new RegisterReadData(DeviceUtil.getEnergyV1Addr(),
                                        "dayElectricity",
                                        2, 2, 10, ""));
                                } else {
                                    registerReadData.add(new RegisterReadData(DeviceUtil.getDayElectricityAddr(null),
                                        "dayElectricity",
                                        2, 2, 100, ""));
                                }
                                RegisterData registerData = new MultiRegisterReader().readWithRetry(activity,
                                    registerReadData);
                                if (registerData != null && registerData.isSuccess()) {
                                    return Double.parseDouble(
                                        registerData.getCompoundReadsData().get("dayElectricity"));
                                }
                            } catch (NumberFormatException e) {
                                LogUtils.logInfo("" + e.toString());
                            }
                            return 0;
                        }

                    });
                }

                // Accepts [0.8, 1.0] and (-1.0, -0.8]. Example: -1.0 and 0.79 fail; -0.8 and 1.0
                // pass.
                private boolean isRatioValid(double inputValue) {
                    return (inputValue <= 1.0 && inputValue >= 0.8)
                        || (inputValue > -1.0 && inputValue <= -0.8);
                }

                // Protection ids get the level checks in validateValue.
                private boolean isProtectionCode(int attrIdInt) {
                    return (attrIdInt >= 14016 && attrIdInt <= 14023)
                        || (attrIdInt >= 12045 && attrIdInt <= 12071);
                }

                // The four registers that form the two min/max pairs.
                private boolean isRegisterLimit(int registerNumber) {
                    return (42110 == registerNumber) || (42111 == registerNumber)
                        || (40086 == registerNumber) || (40087 == registerNumber);
                }

            };
            // Hides the keyboard however the dialog closes.
            dialog.setOnDismissListener(createDismissListener(editText));
            dialog.setCancelable(false);
            dialog.show();
        }

        /**
         * Asks for the password and checks it on a new thread; on success the inner sendSetting
         * writes. value carries attrId2, HEAD_BACK_UP the frame head to restore, dataLength the
         * scale, registerUnit the text to write and newValue the raw input.
         */
        private void showPasswordDialog(final Context context, final String title, final String
            disName, final String value, final byte HEAD_BACK_UP, final int dataLength,
                                        final String registerUnit, final String newValue) {
            // The landscape profile is always used here.
            final ScreenAdapter screenAdapter = ScreenAdapter.getLandscape();
            final Dialog pswDialog = new BaseDialog(context, R.style.dialog);

            LayoutInflater inflater1 = LayoutInflater.from(context);
            View view1 = inflater1.inflate(R.layout.edittext2_dialog, null);
            final LinearLayout layout = (LinearLayout) view1.findViewById(R.id.mm_layout);
            TextView dialogTitle = (TextView) view1.findViewById(R.id.dialog_title);
            dialogTitle.setText(title);

            final EditText inputEdit = (EditText) view1.findViewById(R.id.content_txt);
            // Blocks the copy and paste action mode on the password field.
            inputEdit.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);

            TextView oldTv = (TextView) view1.findViewById(R.id.tips_hint);
            oldTv.setText(disName);
            TextView tipContent = (TextView) view1.findViewById(R.id.tips_content);
            tipContent.setVisibility(View.GONE);

            pswDialog.setContentView(view1);
            final Button ok = (Button) view1.findViewById(R.id.yes_button);
            screenAdapter.adjustView(layout);
            // OK checks the password in the background and then closes the dialog at once.
            ok.setOnClickListener(new View.OnClickListener() {
                private String inputText;

                @Override
                public void onClick(View v) {
                    // The entry is kept in this listener's own field.
                    inputText = inputEdit.getText().toString();
                    // An empty entry toasts, and the dialog still closes below.
                    if ("".equals(inputText)) {
                        ToastUtil.showToast(context.getResources().getString
                            (R.string.str_pd_empty_msg));
                    } else {
                        // Each tap builds its own service; context must be an Activity.
                        final AttrRangeService service = new AttrRangeService((Activity) context,
                            context);
                        InputMethodManager imm = (InputMethodManager) context.
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                        // Verify the password in the background, then write the setting.
                        new Thread() {
                            @Override
                            public void run() {
                                // Prepares a Looper for this worker thread, so code here that
                                // needs one on the calling thread, such as showing a Toast, can
                                // run. The looper is quit safely before Looper.loop() at the end,
                                // so the thread ends after the login work.
                                Looper.prepare();
                                ProgressUtil.showProgress(context.getResources().getString(
                                    R.string.data_dispose), false);
                                // Connected mode checks against the stored user name; otherwise
                                // the frame head is switched for the login.
                                if (MyApplication.isConnectFlag()) {
                                    // The result is read as [status, lock interval type].
                                    int[] loginResult = service.readRegisters(MyApplication
                                        .getOrLoadUserName(), inputText);
                                    // Only a two-element result is understood.
                                    if (loginResult != null && 2 == loginResult.length) {
                                        // Status 0 accepts the password and goes on to the write.
                                        if (loginResult[0] == 0) {
                                            clearPending(null);
                                            int purpose;
                                            try {
                                                // purpose is the register number parsed from
                                                // attrId2, or 0 if that text is not numeric.
                                                purpose = Integer.parseInt(value);
                                            } catch (NumberFormatException e) {
                                                LogUtils.logInfo("" + e.toString());
                                                purpose = 0;
                                            }
                                            int delay;
                                            try {
                                                // The row's addr_length, passed on as the write
                                                // length.
                                                delay = Integer.parseInt(addrLength);
                                            } catch (NumberFormatException e) {
                                                LogUtils.logInfo("" + e.toString());
                                                delay = 0;
                                            }
                                            // Posts the write to the send/receive handler.
                                            sendSetting(attrName, purpose, delay, dataLength,
                                                registerUnit, newValue);
                                        } else if (3 == loginResult[0]) {
                                            // Status 3 means locked: the message includes the
                                            // interval label from loginResult[1].
                                            LogUtils.reportSuccess("Login Locked!");
                                            StringBuffer tips = new StringBuffer(context
                                                .getResources().getString(R.string.user_locked));
                                            int op = loginResult[1];
                                            ToastUtil.showToast(tips.append(getIntervalLabel(op))
                                                .append(context.getResources().
                                                    getString(R.string.user_locked1)).toString());
                                        } else {
                                            LogUtils.reportSuccess("Setting Adapter "
                                                + "user name is invalid or the pd is incorrect.");
                                            ToastUtil.showToast(context.getString(R.string
                                                .error_cmd));
                                        }
                                        // Progress is hidden after any two-element result.
                                        ProgressUtil.hideProgress();
                                    } else {
                                        // An unknown result shape reports error_cmd.
                                        ToastUtil.showToast(context.getResources().getString
                                            (R.string.error_cmd));
                                        ProgressUtil.hideProgress();
                                    }
                                } else {
                                    // Switch the frame header for the login and restore it afterwards.
                                    byte HEAD_BACK_UP1 = HEAD_BACK_UP;
                                    // The frame head is set to 0 for the login.
                                    FrameHead.setHead((byte) 0);
                                    String userName = DeviceCapabilityService.toAppRole
                                        (MyApplication.getOrLoadUserName());
                                    // The derived role is stored with setWifiName before the
                                    // check.
                                    MyApplication.getInstance().setWifiName(userName);
                                    int[] loginResult = service
                                        .readRegisters(userName, inputText);

                                    try {
                                        // Waits 500 ms after the check.
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        LogUtils.logInfo("" + e.getMessage());
                                    }

                                    // Same handling of the result as in connected mode.
                                    if (loginResult != null && 2 == loginResult.length) {
                                        LogUtils.logInfo("Setting Adapter SmartLogger " +
                                            "LoginResult: " + loginResult[0]
                                            + loginResult[1]);
                                        if (loginResult[0] == 0) {
                                            clearPending(null);
                                            int purpose;
                                            try {
                                                purpose = Integer.parseInt(value);
                                            } catch (NumberFormatException e) {
                                                LogUtils.logInfo("" + e.toString());
                                                purpose = 0;
                                            }
                                            int delay;
                                            try {
                                                delay = Integer.parseInt(addrLength);
                                            } catch (NumberFormatException e) {
                                                LogUtils.logInfo("" + e.toString());
                                                delay = 0;
                                            }
                                            sendSetting(attrName, purpose, delay, dataLength,
                                                registerUnit, newValue);
                                        } else if (3 == loginResult[0]) {
                                            LogUtils.reportSuccess("Login Locked!");
                                            StringBuffer tips = new StringBuffer(context
                                                .getResources().getString(R.string.user_locked));
                                            int op = loginResult[1];
                                            ToastUtil.showToast(tips.append(getIntervalLabel(op))
                                                .append(context.getResources().
                                                    getString(R.string.user_locked1)).toString());
                                        } else {
                                            LogUtils.reportSuccess("Setting Adapter SmartLogger "
                                                + "user name is invalid or the pd is incorrect.");
                                            ToastUtil.showToast(context.getString(R.string
                                                .error_cmd));
                                        }
                                        ProgressUtil.hideProgress();
                                    } else {
                                        ToastUtil.showToast(context.getResources().getString
                                            (R.string.error_cmd));
                                    }
                                    // Restore the original protocol header.
                                    FrameHead.setHead(HEAD_BACK_UP1);
                                    // Progress is hidden on every path of this branch.
                                    ProgressUtil.hideProgress();
                                }
                                // Called on every path; it has no body.
                                clearPending(null);
                                Looper.myLooper().quitSafely();
                                Looper.loop();
                            }

                            // Has no body.
                            private void clearPending(Object Object) {

                            }

                            // The parameter named addrLength carries the text to write (valueKey);
                            // purpose is the register and delay its length.
                            private void sendSetting(final String attrName, final int purpose,
                                                     final int delay,
                                                     final int dataLength,
                                                     final String addrLength, final String
                                                         newValue) {



                                // The write runs on the send/receive handler, not on this thread.
                                MyApplication.getInstance().getSendRecvHandler()
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {

                                            ProgressUtil.showProgress(context.getResources()
                                                .getString(R.string.set_config_msg), false);
                                            String info = newValue;
                                            // Same number checks as writeSetting: a double when
                                            // the scale is above 1, an int otherwise.
                                            if (dataLength > 1) {
                                                double dm;
                                                try {
                                                    dm = Double.parseDouble(info);
                                                    // 0 becomes "0.0"; other values use Double's text
                                                    // form.
                                                    info = dm == 0 ? "0.0" : ("" + dm);
                                                } catch (NumberFormatException e) {

                                                    ToastUtil.showToast(context
                                                        .getResources().getString(R.string
                                                        .range_msg));
                                                    LogUtils.logInfo("input number error:" + e
                                                        .getMessage());
                                                    ProgressUtil.hideProgress();
                                                    return;
                                                }
                                            } else {
                                                int dm;
                                                try {
                                                    dm = Integer.parseInt(info);
                                                    info = "" + dm;
                                                } catch (NumberFormatException e) {
                                                    ToastUtil.showToast(context
                                                        .getResources().getString(R.string
                                                        .range_msg));
                                                    LogUtils.logInfo("input number error:" + e
                                                        .getMessage());
                                                    ProgressUtil.hideProgress();
                                                    return;
                                                }
                                            }
                                            // Writes the entered text with the register, length
                                            // and scale.
                                            RegisterData registerData = service.
                                                fetchRegisterValue(purpose, delay,
                                                    addrLength, dataLength);
                                            if (registerData != null) {

                                                // Built with new Message(), the same way as in
                                                // writeSetting.
                                                Message m = new Message();
                                                m.what = SET_CONFIG_FINISHED;
                                                m.arg1 = position;
                                                // 42728 and 40243 again report the day's energy and
                                                // the rounded value.
                                                if (purpose == 42728 || 40243 == purpose) {
                                                    Bundle data = new Bundle();
                                                    data.putInt("registerAddress", purpose);
                                                    data.putDouble("day_total_pow",
                                                        readDayElectricity());
                                                    m.setData(data);
                                                    registerData.
                                                        setData(NumberFormatUtil.formatWithPrecision
                                                            (AttrRangeService.roundTo(Double
                                                                .parseDouble(info)
                                                                * dataLength, 3) / dataLength,
                                                                dataLength));
                                                } else {
                                                    // Other registers report the normalised number.
                                                    registerData.setData(info);
                                                }
                                                m.obj = registerData;
                                                if (handler != null) {
                                                    handler.sendMessage(m);
                                                }
                                                LogUtils.reportSuccess("Configuration Parameters: "
                                                    + attrName + "->" + info + "  Result->"
                                                    + registerData.isSuccess());

                                            }
                                            // Progress is hidden whatever the outcome.
                                            ProgressUtil.hideProgress();
                                        }

                                        // Same read as the other two readDayElectricity methods.
                                        private double readDayElectricity() {
                                            try {
                                                RegisterData dayRegisterData = null;
                                                List<RegisterReadData> readList =
                                                    new ArrayList<RegisterReadData>();

                                                if (MyApplication.getDeviceTypeName().equals
                                                    ("SUN8000V1")) {
                                                    readList.add(new RegisterReadData(DeviceUtil
                                                        .getEnergyV1Addr(), "dayElectricity",
                                                        2, 2, 10, ""));
                                                } else {
                                                    readList.add(new RegisterReadData(DeviceUtil
                                                        .getDayElectricityAddr(null),
                                                        "dayElectricity", 2, 2, 100, ""));
                                                }

                                                MultiRegisterReader multiRegisterReader =
                                                    new MultiRegisterReader();

                                                dayRegisterData = multiRegisterReader
                                                    .readWithRetry(activity, readList);
                                                if (null != dayRegisterData &&
                                                    dayRegisterData.isSuccess() == true) {
                                                    return Double.parseDouble(dayRegisterData.
                                                        getCompoundReadsData().get
                                                        ("dayElectricity"));
                                                }
                                            } catch (NumberFormatException e) {
                                                LogUtils.logInfo("" + e.toString());
                                            }
                                            return 0.0;
                                        }

                                    });
                            }
                        }.start();
                    }
                    // The password dialog closes as soon as OK is tapped, before the check
                    // finishes.
                    pswDialog.dismiss();
                }
            });

            Button cancel = (Button) view1.findViewById(R.id.no_button);

            // Cancel only closes the dialog.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pswDialog.dismiss();
                }
            });

            // Unlike the other password dialog, this one sets no FLAG_SECURE.
            pswDialog.show();
        }

        /**
         * Edits one address in four boxes. Each box has an ip_out_of_scope watcher, and the row
         * value prefills them when it splits into four parts.
         */
        private void showIpSettingDialog() {
            final LayoutInflater inflater = LayoutInflater.from(context);
            // Get the layout through LayoutInflater.
            final View view2 = inflater.inflate(R.layout.dialog_ip_edit, null);

            // One box per octet.
            final EditText ip1 = (EditText) view2.findViewById(R.id.et1);
            final EditText ip2 = (EditText) view2.findViewById(R.id.et2);
            final EditText ip3 = (EditText) view2.findViewById(R.id.et3);
            final EditText ip4 = (EditText) view2.findViewById(R.id.et4);

            // Each box has its own range watcher.
            ip1.addTextChangedListener(new NumberRangeWatcher(context, ip1,
                R.string.ip_out_of_scope, 1));
            ip2.addTextChangedListener(new NumberRangeWatcher(context, ip2,
                R.string.ip_out_of_scope, 1));
            ip3.addTextChangedListener(new NumberRangeWatcher(context, ip3,
                R.string.ip_out_of_scope, 1));
            ip4.addTextChangedListener(new NumberRangeWatcher(context, ip4,
                R.string.ip_out_of_scope, 1));

            // The stored address is split on dots.
            String str = dataList.get(position).get("attr_value");
            String[] strArray = str.split(IP_SEPARATOR);
            // Any other count of parts fills every box with "0".
            if (strArray.length == 4) {
                ip1.setText(strArray[0]);
                ip2.setText(strArray[1]);
                ip3.setText(strArray[2]);
                ip4.setText(strArray[3]);
            } else {
                // Used when the value is missing or malformed.
                ip1.setText(STR_ZERO);
                ip2.setText(STR_ZERO);
                ip3.setText(STR_ZERO);
                ip4.setText(STR_ZERO);
            }

            // Tapping a box selects its text so typing replaces it.
            ip1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ip1.setSelection(0, ip1.getText().length());
                }
            });

            ip2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ip2.setSelection(0, ip2.getText().length());
                }
            });

            ip3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ip3.setSelection(0, ip3.getText().length());
                }
            });

            ip4.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ip4.setSelection(0, ip4.getText().length());
                }
            });

            // Scales the dialog layout for the current orientation.
            showHint(view2);

            // Set writes the address; Cancel hides the keyboard.
            final CustomViewDialog ipDialog = new CustomViewDialog(context, attrName, view2, context
                .getResources().getString(R.string.cancel), context
                .getResources().getString(R.string.set_str), true, true) {

                @Override
                public void onRightClick() {
                    super.onRightClick();
                    // The write uses the row's register and mod_length.
                    final String parameterName = dataList.get(position).get("attr_name");
                    final int register = Integer.parseInt(dataList.get(position).
                        get("register"));
                    final int modLength = Integer.parseInt(dataList.get(position).get("mod_length"));

                    // The boxes are joined with dots, in their order.
                    String ips1 = ip1.getText().toString();
                    String ips2 = ip2.getText().toString();
                    String ips3 = ip3.getText().toString();
                    String ips4 = ip4.getText().toString();

                    // The buffer is extended below for the longer write.
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(ips1);
                    stringBuffer.append(".");
                    stringBuffer.append(ips2);
                    stringBuffer.append(".");
                    stringBuffer.append(ips3);
                    stringBuffer.append(".");
                    stringBuffer.append(ips4);
                    final String ipValue = stringBuffer.toString();

                    // 14275 and 14276 write only the address, length 2. Other ids write length 4
                    // with the value of row 2 and a flag pair chosen by row 3.
                    if (attrId.equals(SIGN_MICRO_GRID) || attrId.equals(SIGN_MICRO_GRID2)) {
                        writeSetting(parameterName, register, 2, modLength, stringBuffer, ipValue);
                    } else {
                        // Example: address a.b.c.d, row 2 "x" and row 3 "1" give "a.b.c.d.x.0.1".
                        stringBuffer.append(".");
                        stringBuffer.append(dataList.get(2).get("attr_value"));
                        // Row 3 decides the last two numbers.
                        String str5_1 = dataList.get(3).get("attr_value");
                        if (S_ONE.equals(str5_1)) {
                            stringBuffer.append(".");
                            stringBuffer.append(S_ZERO);
                            stringBuffer.append(".");
                            stringBuffer.append(S_ONE);
                        } else {
                            stringBuffer.append(".");
                            stringBuffer.append(S_ZERO);
                            stringBuffer.append(".");
                            stringBuffer.append(S_ZERO);
                        }
                        // The longer form is written with length 4.
                        writeSetting(parameterName, register, 4, modLength, stringBuffer, ipValue);
                    }
                    InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(ip1.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(ip2.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(ip3.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(ip4.getWindowToken(), 0);

                    dismiss();
                }

                // Writes the buffer on the send/receive handler and reports the bare address as
                // the result data.
                private void writeSetting(final String attrName, final int register,
                                          final int length, final int modLength,
                                          final StringBuffer stringBuffer, final String ipValue) {
                    MyApplication.getInstance().getSendRecvHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ProgressUtil.showProgress(context.getResources().getString(R.string
                                .set_config_msg), false);
                            // The buffer text, with any suffix, is what is written.
                            RegisterData registerData = dataService.fetchRegisterValue(register, length,
                                stringBuffer.toString(), modLength);
                            if (registerData != null) {
                                if (handler != null) {
                                    Message message = handler.obtainMessage();
                                    message.what = SET_CONFIG_FINISHED;
                                    message.arg1 = position;
                                    // The list shows the bare address without the suffix.
                                    registerData.setData(ipValue);
                                    message.obj = registerData;
                                    handler.sendMessage(message);
                                }

                                LogUtils.reportSuccess("Configuration Parameters: " + attrName
                                    + "->" + stringBuffer + "  Result->" + registerData.isSuccess());
                            }
                            ProgressUtil.hideProgress();
                        }
                    });
                }

                @Override
                public void onLeftClick() {
                    InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(ip1.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(ip2.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(ip3.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(ip4.getWindowToken(), 0);

                    super.onLeftClick();
                }
            };

            // Selects the first box and opens the keyboard on show.
            ipDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Select all text when the field gets focus.
                    ip1.setSelectAllOnFocus(true);

                    // Select all the text.
                    ip1.selectAll();

                    InputMethodManager imm1 = (InputMethodManager) InverterConfig
                        .getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm1.showSoftInput(ip1,
                        InputMethodManager.SHOW_FORCED);
                }
            });

            ipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ip1.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(ip2.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(ip3.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(ip4.getWindowToken(), 0);
                }
            });
            // Back and outside taps cannot close the dialog.
            ipDialog.setCancelable(false);

            ipDialog.show();
        }

        /**
         * Edits address, gateway and DNS in twelve boxes prefilled from rows 1, 2 and 3; all three
         * are validated together and written as one block.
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
            // Every box has its own range watcher.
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
            // Rows 1 to 3 are read by index, so they must hold the address, gateway and DNS.
            String ip = dataList.get(1).get("attr_value");
            String gateway = dataList.get(2).get("attr_value");
            String dns = dataList.get(3).get("attr_value");
            // Each value is split on dots.
            String[] ipTemp = ip.split(IP_SEPARATOR);
            String[] gatewayTemp = gateway.split(IP_SEPARATOR);
            String[] dnsTemp = dns.split(IP_SEPARATOR);
            // A value that does not give four parts fills its boxes with "0".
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
            // Tapping a box selects its text.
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
            // Scales the layout for the current orientation.
            showHint(view);

            // The title is set_ip_address; Set validates and writes.
            CustomViewDialog ipDialog = new CustomViewDialog(context, view.getResources().getString(R.string.set_ip_address), view,
                    context.getResources().getString(R.string.cancel),
                    context.getResources().getString(R.string.set_str), true, true) {
                @Override
                public void onRightClick() {
                    super.onRightClick();
                    // Only mod_length comes from the tapped row; the register and length are
                    // fixed.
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
                    // One buffer for each address, plus the combined one.
                    final StringBuffer ipValue = new StringBuffer();
                    final StringBuffer gwValue = new StringBuffer();
                    final StringBuffer dnsValue = new StringBuffer();
                    final StringBuffer allValue = new StringBuffer();
                    ipValue.append(ip1).append(".").append(ip2).append(".").append(ip3).append(".").append(ip4);
                    gwValue.append(gw1).append(".").append(gw2).append(".").append(gw3).append(".").append(gw4);
                    dnsValue.append(dns1).append(".").append(dns2).append(".").append(dns3).append(".").append(dns4);
                    // The written text is "0.0." followed by the three dotted addresses, 14
                    // numbers in all.
                    allValue.append("0").append(".").append("0").append(".").append(ipValue).append(".").append(gwValue).append(".").append(dnsValue);
                    LogUtils.logInfo("to set value:" + ipValue.toString());
                    // On a false result the dialog stays open.
                    if (!AttrRangeService.validateIpSettings(context, ipValue.toString(), gwValue.toString(), dnsValue.toString())) {
                        return;
                    }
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
                    ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg), false);
                    // The three addresses are written as one block of 7 registers starting at 42008
                    MyApplication.getInstance().getSendRecvHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            RegisterData registerData = dataService.fetchRegisterValue(42008, 7,
                                    allValue.toString(), modLength);
                            // Success toasts and sends IP_MODIFICATION without hiding the progress
                            // here. Failure toasts the error, if any, and hides the progress.
                            if (handler != null && registerData != null && registerData.isSuccess()) {
                                ToastUtil.showToast(context.getString(R.string.set_success));
                                // The handler handles the refresh after the address change.
                                handler.sendEmptyMessage(IP_MODIFICATION);
                            } else {
                                // A null result gives no message.
                                if (registerData != null) {
                                    ToastUtil.showToast(registerData.getErrMsg());
                                }
                                ProgressUtil.hideProgress();
                            }
                        }
                    });
                    // The dialog closes right after the write is posted.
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
                    super.onLeftClick();
                }
            };
            // The tapped row decides which group gets focus: 1 the address, 2 the gateway, 3 DNS.
            ipDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager im = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Position 1 focuses the first address box.
                    if (position == 1) {
                        editIp1.setFocusable(true);
                        editIp1.findFocus();
                        editIp1.setSelection(0, editIp1.getText().length());
                        im.showSoftInput(editIp1, InputMethodManager.SHOW_FORCED);
                    }
                    // Position 2 focuses the first gateway box.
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
            // Hides the keyboard for all twelve boxes.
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
            ipDialog.setCancelable(false);
            ipDialog.show();
        }

        /**
         * The numeric editor used for most rows. A not-settable row only toasts; otherwise the
         * field is prefilled, range-coloured, given a range hint and a decimal watcher, and shown
         * through ValueInputDialog.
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
            // Numeric keys only.
            editText.setKeyListener(new NumericKeyListener());
            editText.setText(attrValue2);
            editText.setSelection(editText.getText().toString().length());
            // Colours the field red for an out-of-range stored value, using val_range.
            markOutOfRange(position, attrValue2, attrId, view);
            // These registers show the two-part ratio range.
            if ((("42321".equals(attrId2) && !"v3".equals(MyApplication.getEquipVersion()))) || "40122".equals(attrId2)) {
                rangeHint = "(-1.000,-0.800] U [0.800,1.000]";
            }
            // 47416's upper bound comes from maxRangeValue. Example: "[0,100]" with "80" becomes
            // "[0,80]". rangeHint must contain a comma, and attrId2 must be numeric.
            if (47416 == Integer.parseInt(attrId2)) {
                String[] array = rangeHint.split(",");
                rangeHint = array[0] + "," + maxRangeValue + "]";
            }
            // A row without val_range hides the hint.
            if (rangeHint != null) {
                rang.setText(context.getResources().getString(R.string.input_range_hint_tv) + rangeHint);
            } else {
                rang.setVisibility(View.GONE);
            }
            // The watcher gets mod_length as its scale.
            editText.addTextChangedListener(new DecimalPlaceWatcher(attrRange, editText));
            // The dialog is a ValueInputDialog.
            showTextDialog(view);
        }

        /**
         * Creates the ValueInputDialog, stores it in the dialog field and shows it with keyboard
         * show and hide listeners.
         */
        private void showTextDialog(final View view) {
            final EditText editText;
            editText = (EditText) view.findViewById(R.id.setting_edit);
            // ValueInputDialog receives this listener, so it reads the position, ids and range
            // from these fields.
            dialog = new ValueInputDialog(EditClickListener.this, context, attrName, view,
                    context.getResources().getString(R.string.cancel),
                    context.getResources().getString(R.string.set_str), true, true, editText);
            // Forces the keyboard open when the dialog shows.
            dialog.setOnShowListener(createShowListener(editText));
            dialog.setOnDismissListener(createDismissListener(editText));
            dialog.setCancelable(false);
            dialog.show();
        }

        /**
         * Hides the keyboard of the given field when the dialog closes.
         */
        private DialogInterface.OnDismissListener createDismissListener(final EditText editText) {
            return new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    InputMethodManager im = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
            };
        }

        /**
         * Forces the keyboard open on the given field when the dialog shows.
         */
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
         * Opens the time picker for a time row, starting from the stored value when it has hours,
         * minutes and seconds.
         */
        private void showTimePicker() {
            // The value is split on ':'. Example: "08:30:00" gives 8, 30 and 0.
            String[] attrValueDefault = dataList.get(position).get("attr_value").split(":");
            // On v3 in login mode 0, the current start or end time is saved first so that the
            // confirm check has the latest values.
            if ("v3".equalsIgnoreCase(MyApplication.getEquipVersion()) && 0 == MyApplication.getLoginMode()) {
                String attrValueTime = dataList.get(position).get("attr_value");
                int TempRegister = Integer.parseInt(dataList.get(position).get("register"));
                // 42904 is the start time and 42909 the end time.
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
            // Fewer than three parts fall back to the current time.
            if (attrValueDefault.length > 2) {
                hour = Integer.parseInt(attrValueDefault[0]);
                minute = Integer.parseInt(attrValueDefault[1]);
                second = Integer.parseInt(attrValueDefault[2]);
            } else {
                // The current time, from the device clock.
                Calendar calendar = Calendar.getInstance();
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
                second = calendar.get(Calendar.SECOND);
            }
            // On first use only showTimePicker runs. A later tap closes a dialog that is showing.
            // Otherwise it rebuilds the dialog with fresh values and shows it.
            if (timeDialog == null) {
                // The first call builds and shows the picker.
                showTimePicker(hour, minute, second);
            } else {
                if (timeDialog.isShowing()) {
                    timeDialog.dismiss();
                } else {
                    showTimePicker(hour, minute, second);
                    timeDialog.show();
                }
            }
        }

        /**
         * Opens the date picker for a date row, starting from the stored date or from today in the
         * quick-setting flow.
         */
        private void showDatePicker() {
            // On v3 in login mode 0, the current start or end date is saved first.
            if ("v3".equalsIgnoreCase(MyApplication.getEquipVersion()) && 0 == MyApplication.getLoginMode()) {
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
            // The value is split on '-'. Three parts are year-month-day; two parts are month-day,
            // with the year taken from the first row of the list.
            String[] attrValueDefault = dataList.get(position).get("attr_value").split("-");
            // Holds the year source for month-day values.
            String[] defaultStartTimeValue = new String[3];
            // If the first row's value is empty, the row's own first part is used as the year.
            if (TextUtils.isEmpty(dataList.get(0).get("attr_value"))) {
                defaultStartTimeValue[0] = attrValueDefault[0];
            } else {
                defaultStartTimeValue = dataList.get(0).get("attr_value").split("-");
            }
            // Values parsed before a failure are kept; the rest stay 0
            int year = 0;
            // Values parsed before a failure are kept.
            int month = 0;
            int day = 0;

            // Parse errors are only logged.
            try {
                // A full year-month-day value.
                if (attrValueDefault.length == 3) {
                    year = Integer.parseInt(attrValueDefault[0]);
                    month = Integer.parseInt(attrValueDefault[1]);
                    day = Integer.parseInt(attrValueDefault[2]);
                } else if (attrValueDefault.length == 2) {
                    // A month-day value takes its year from the first row.
                    month = Integer.parseInt(attrValueDefault[0]);
                    day = Integer.parseInt(attrValueDefault[1]);
                    year = Integer.parseInt(defaultStartTimeValue[0]);
                }
            } catch (Exception e) {
                LogUtils.logInfo(e.getMessage());
            }
            // In the quick-setting flow, today's date replaces the parsed one.
            DateValue date = new DateValue(year, month, day).useCurrentDate();
            year = date.getYear();
            month = date.getMonth();
            day = date.getDay();
            // The first call builds and shows the picker.
            if (dateDialog == null) {
                showDatePicker(year, month, day);
            } else {
                if (dateDialog.isShowing()) {
                    dateDialog.dismiss();
                } else {
                    showDatePicker(year, month, day);
                    dateDialog.show();
                }
            }
        }

        /**
         * Builds a new picker in mode 22 on every call and replaces timeDialog; the quick-setting
         * flow starts it at the current time.
         */
        private void showTimePicker(int hourOfDay, int minute, int second) {
            // The style passed to the picker.
            int timeZone = MyApplication.getDialogStyle();
            // Only the quick-setting flow overrides the stored time.
            if (activity != null && activity instanceof SettingActivity) {
                String from = ((SettingActivity) activity).getFrom();
                if (from != null && from.equalsIgnoreCase(TRACT_CUSTOM)) {
                    hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    minute = Calendar.getInstance().get(Calendar.MINUTE);
                    second = Calendar.getInstance().get(Calendar.SECOND);
                }
            }
            // The old dialog object is replaced.
            timeDialog = new DatePickerDialog(context, hourOfDay, minute, second,
                    22, timeZone);
            // Confirm validates the schedule order and writes.
            timeDialog.setConfirmListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The time text chosen in the picker.
                    String tempTime = timeDialog.getDateString();
                    // Register and lengths are read at confirm time.
                    int register = Integer.parseInt(dataList.get(position).get("register"));
                    int address = Integer.parseInt(dataList.get(position)
                            .get("addr_length"));
                    int modbusLength = Integer.parseInt(dataList.get(position)
                            .get("mod_length"));
                    // The date comes from the row just above, so a time row must not be first in
                    // the list.
                    String date = dataList.get(position - 1).get("attr_value");
                    // "N/A" is replaced by a fixed default date.
                    if ((date + "").equals("N/A")) {
                        date = "1979-01-01";
                    } else {
                        date = dataList.get(position - 1).get("attr_value");
                    }
                    // Date and time are joined with a space.
                    String dateTime = date + " " + tempTime;
                    LogUtils.logInfo("######### timeSet tempTime = " + tempTime + " , dateTime = " + dateTime);
                    // On v3 in login mode 0, the start time (42904) must be before the saved end
                    // time, and the end time (42909) after the saved start. A parse error skips
                    // the check.
                    if ("v3".equalsIgnoreCase(MyApplication.getEquipVersion()) && MyApplication.getLoginMode() == 0) {
                        String startTime = (String) PreferenceUtil.getValue(context, "startTime", "");
                        String endTime = (String) PreferenceUtil.getValue(context, "endTime", "");
                        LogUtils.logInfo("SPUtil-get:startTime=" + startTime + ",endTime=" + endTime);
                        try {
                            // A failed check toasts and writes nothing.
                            if (register == 42904) {
                                if (!HexConvertUtil.isTimeBefore(tempTime, endTime)) {
                                    ToastUtil.showToast(context.getResources().getString(R.string.time_set_tip1));
                                    return;
                                }
                            } else if (register == 42909) {
                                if (!HexConvertUtil.isTimeBefore(startTime, tempTime)) {
                                    ToastUtil.showToast(context.getResources().getString(R.string.time_set_tip2));
                                    return;
                                }
                            }
                        } catch (ParseException e) {
                            LogUtils.logInfo("time compare exception：" + e.toString());
                        }
                    }

                    // Schedule registers write the time text with length 3; other registers write
                    // the combined date and time, converted through
                    // HexConvertUtil.timeRangeToEpochSeconds.
                    if (42815 == register || 42820 == register
                            || 42904 == register
                            || 42909 == register) {
                        set(tempTime, register, 3, modbusLength, tempTime);
                    } else {
                        set(tempTime, register, address, modbusLength, dateTime);
                    }
                }

                // Writes on the send/receive handler and reports the time text as the result data.
                private void set(final String timeStr, final int regCode, final int addrLen, final int modLen,
                    final String dateTime) {
                    MyApplication.getInstance()
                            .getSendRecvHandler()
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    // show progress
                                    ProgressUtil.showProgress(
                                            context.getResources().getString(R.string.set_config_msg), false);
                                    String date;
                                    // Schedule registers send the time text as it is.
                                    if (42815 == regCode
                                        || 42820 == regCode
                                        || 42904 == regCode
                                        || 42909 == regCode) {
                                        date = timeStr;
                                    } else {
                                        // Other registers send the converted date and time.
                                        date = HexConvertUtil.timeRangeToEpochSeconds(dateTime, 0, 0);
                                    }
                                    // The write uses the register, length and scale passed in.
                                    final RegisterData registerData = dataService.fetchRegisterValue(
                                            regCode, addrLen, date, modLen);
                                    if (handler != null && registerData != null) {
                                        Message msg = handler.obtainMessage();
                                        msg.what = SET_CONFIG_FINISHED;
                                        msg.arg1 = position;
                                        // The list shows the time text.
                                        registerData.setData(timeStr);
                                        msg.obj = registerData;
                                        handler.sendMessage(msg);
                                        LogUtils.reportSuccess("Configuration Parameters: "
                                                + attrName + "->" + NumberFormatUtil.removeControlChars(date)
                                                + "  Result->" + registerData.isSuccess());
                                    }
                                    // hide progress
                                    ProgressUtil.hideProgress();
                                }
                            });
                }
            });
            // Back does nothing beyond the picker's own handling.
            timeDialog.setBackListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // Shown right after it is built.
            timeDialog.show();
        }

        /**
         * Builds a new date picker for the row. Schedule registers 42813, 42818, 42902 and 42907
         * use the longer constructor with leap-year days enabled; the others use mode 11.
         */
        private void showDatePicker(int year, int month, int day) {
            int timeZone = MyApplication.getDialogStyle();
            // The register decides the picker form.
            int registerCode = Integer.parseInt(dataList.get(position).get("register"));

            // The schedule date registers.
            if (42813 == registerCode || 42818 == registerCode
                    || 42907 == registerCode
                    || 42902 == registerCode) {
                // The longer constructor for the schedule dates.
                dateDialog = new DatePickerDialog(context, year, month, day, 11, 0, 0, 1, timeZone);
                dateDialog.setLeapYear(true);
            } else {
                // The plain form for other date rows.
                dateDialog = new DatePickerDialog(context, year, month, day, 11, timeZone);
            }

            // Back does nothing beyond the picker's own handling.
            dateDialog.setBackListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // Confirm validates the schedule order and writes.
            dateDialog.setConfirmListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The date text chosen in the picker.
                    final String temp_date = dateDialog.getDateString();
                    int register = Integer.parseInt(dataList.get(position).get("register"));
                    int address = Integer.parseInt(dataList.get(position).get("addr_length"));
                    int modbusLength = Integer.parseInt(dataList.get(position).get("mod_length"));
                    // The time comes from the next row, so a date row must not be last in the
                    // list.
                    String time = dataList.get(position + 1).get("attr_value");
                    if ((time + "").equals("N/A")) {
                        time = " 00:00:00";
                    } else {
                        time = dataList.get(position + 1).get("attr_value");
                    }
                    // Date and time are joined with a space.
                    final String date = temp_date + " " + time;

                    // On v3 in login mode 0, the start date (42902) must come before the saved end
                    // date, and the end date (42907) after the saved start.
                    if ("v3".equalsIgnoreCase(MyApplication.getEquipVersion()) && MyApplication.getLoginMode() == 0) {
                        String startDate = (String) PreferenceUtil.getValue(context, "startDate", "");
                        String endDate = (String) PreferenceUtil.getValue(context, "endDate", "");
                        LogUtils.logInfo("SPUtil-get:startDate=" + startDate + ",endDate=" + endDate);
                        // Dates of five characters or fewer skip the comparison.
                        if (temp_date.length() > 5) {
                            // Drops the first five characters. Example: text in yyyy-MM-dd form
                            // gives MM-dd.
                            String yearStr = temp_date.substring(5, temp_date.length());
                            try {
                                // A failed check toasts and writes nothing.
                                if (register == 42902) {
                                    if (!HexConvertUtil.isMonthDayBefore(yearStr, endDate)) {
                                        ToastUtil.showToast(context.getResources().getString(R.string.date_set_tip1));
                                        return;
                                    }
                                } else if (register == 42907) {
                                    if (!HexConvertUtil.isMonthDayBefore(startDate, yearStr)) {
                                        ToastUtil.showToast(context.getResources().getString(R.string.date_set_tip2));
                                        return;
                                    }
                                }
                            } catch (ParseException e) {
                                LogUtils.logInfo("date compare exception：" + e.getMessage());
                            }
                        }
                    }

                    // Schedule registers store month and day as "MM:dd" with length 2; other
                    // registers store the full date.
                    if (42813 == register || 42818 == register
                            || 42907 == register
                            || 42902 == register) {
                        set(temp_date.split("-")[1] + ":" + temp_date.split("-")[2], register, 2, modbusLength, date);
                    } else {
                        set(temp_date, register, address, modbusLength, date);
                    }
                }

                // Writes on the send/receive handler after a range check of the converted value,
                // and reports fixedValue as the result data.
                private void set(final String fixedValue, final int regCode, final int addrLen, final int modLen,
                    final String dateStr) {
                    MyApplication.getInstance()
                            .getSendRecvHandler()
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    // show progress
                                    ProgressUtil.showProgress(
                                            context.getResources().getString(R.string.set_config_msg), false);
                                    LogUtils.logInfo("date:" + dateStr);
                                    String date;
                                    // Schedule registers send the "MM:dd" text.
                                    if (42813 == regCode || 42818 == regCode
                                        || 42907 == regCode
                                        || 42902 == regCode) {
                                        date = fixedValue;
                                    } else {
                                        date = HexConvertUtil.timeRangeToEpochSeconds(dateStr, 0, 0);
                                    }
                                    // The converted value is range-checked against tighter limits
                                    // for device type 4 in login mode 0 and wider limits
                                    // otherwise. Out-of-range values toast on the UI thread and
                                    // stop here. The "MM:dd" text of schedule registers fails
                                    // Long.parseLong, so the catch logs it and the write goes
                                    // ahead.
                                    try {
                                        if (!"".equals(date)) {
                                            long tempDate = Long.parseLong(date);
                                            // Device type 4 in login mode 0 has its own limits.
                                            if (MyApplication.getLoginMode() == 0
                                                    && MyApplication.getDeviceType() == 4) {
                                                if (tempDate < 1325376000 || tempDate > 2682374399L) {
                                                    // The toast is posted to the UI thread through
                                                    // runOnUiThread.
                                                    activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            ToastUtil.showToast(context
                                                                    .getString(R.string.setting_date_error));
                                                        }
                                                    });
                                                    // hide progress
                                                    ProgressUtil.hideProgress();
                                                    return;
                                                }
                                            } else {
                                                // Limits for all other devices and modes.
                                                if (tempDate < 946684800L
                                                    || tempDate > 3155759999L) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            ToastUtil.showToast(context
                                                                    .getString(R.string.setting_date_error2));
                                                        }
                                                    });
                                                    // hide progress
                                                    ProgressUtil.hideProgress();
                                                    return;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Non-numeric values are only logged; the write still
                                        // happens.
                                        LogUtils.logInfo("Date set fail: timeLong= " + date + ","
                                                + e.getMessage());
                                    }

                                    // The write uses the register, length and scale passed in.
                                    final RegisterData registerData = dataService.fetchRegisterValue(regCode,
                                            addrLen, date, modLen);
                                    if (handler != null && registerData != null) {
                                        Message msg = handler.obtainMessage();
                                        msg.what = SET_CONFIG_FINISHED;
                                        msg.arg1 = position;
                                        // The list shows the date text that was chosen.
                                        registerData.setData(fixedValue);
                                        msg.obj = registerData;
                                        handler.sendMessage(msg);
                                        LogUtils.reportSuccess("Configuration Parameters: "
                                                + attrName + "->" + NumberFormatUtil.removeControlChars(date)
                                                + "  Result->" + registerData.isSuccess());
                                    }

                                    // hide progress
                                    ProgressUtil.hideProgress();
                                }
                            });
                }
            });
            // Shown right after it is built.
            dateDialog.show();
        }
    }
}
