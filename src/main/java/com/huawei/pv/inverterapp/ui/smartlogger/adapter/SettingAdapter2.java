/*
 * Builds the rows of a device settings list from a list of string maps, one map per row, and turns
 * taps on those rows into dialogs that write register values. getView reads each row's keys, picks
 * a layout from "attr_datatype" or a few fixed attribute ids, and wires refresh icons to
 * requestData and editable rows to ItemClickListener. ItemClickListener's dialogs check the input,
 * then call AttrRangeService.fetchRegisterValue on a new thread. Results go back to the owning
 * screen as Handler messages: what 3 after a single write, 5 after a read and 6 after a start/end
 * pair write, with the row position in arg1 where one applies. The shared clickable flag and mode
 * (1 allows writes) gate both click listener classes, and pageType picks the InverterConfig slot a
 * page owns.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.ChangePSW;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.dialog.ProgressLoadingDialog;
import com.huawei.pv.inverterapp.ui.dialog.DatePickerDialog;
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
 * A row's behaviour comes entirely from its map: "attr_datatype" chooses the layout, "register",
 * "addr_length" and "mod_length" drive reads and writes, "val_range" drives checks and hints, and
 * "get_value_flag" equal to "false" marks a failed read.
 */
public class SettingAdapter2 extends BaseAdapter {
    /**
     * Value that WriteClickListener writes for every register other than 41460 and 41332, which
     * get "1" instead.
     */
    private final String defaultColorValue = "65280";

    /**
     * 1 lets ItemClickListener and WriteClickListener open their dialogs; any other value makes
     * them show the disconnect toast instead, and 0 also grays the names of edit rows.
     */
    private int mode = 1;

    /**
     * Read only by createEditView: when false, edit rows with ids 9021, 9022, 9024 or 9025 get a
     * gray name and no edit listener.
     */
    private boolean enabled = true;

    private Activity activity;

    private Context context;

    private LayoutInflater inflater;

    /**
     * Held by reference when the caller passes a list, so later changes to it show up on the next
     * getView; the click listeners look up dataList.get(position) when they run, not when the row
     * was bound.
     */
    private List<HashMap<String, String>> dataList;

    /**
     * Receives result messages from the worker threads; when null, reads and writes still run but
     * no result is delivered.
     */
    private Handler handler;

    /**
     * Performs every register write in this adapter through fetchRegisterValue; it is created once
     * and used from several worker threads.
     */
    private AttrRangeService paramService;

    /**
     * Holds the latest command confirmation so a new button tap can dismiss one that is still
     * showing before building another.
     */
    private TipDialog warnDialog = null;

    /**
     * Page code given at construction; isVisibleAttr, getPageIndex and getRadiationLabel each
     * switch on it, and codes 64 to 73 are the ones they recognise.
     */
    private int pageType = -1;

    /**
     * Re-entry guard shared by both click listener classes: onClick sets it false on entry and
     * true before returning, so it only covers the part of onClick that runs before a dialog is
     * shown.
     */
    private boolean clickable = true;

    /**
     * constructer
     */
    public SettingAdapter2(Activity activity, Context context, List<HashMap<String, String>> dataList,
        Handler handler, int pageType) {
        this.context = context;
        this.activity = activity;
        this.pageType = pageType;
        // A null list is replaced by an empty one, so getCount returns 0 instead of throwing.
        if (dataList != null) {
            this.dataList = dataList;
        }
        else {
            this.dataList = new ArrayList<HashMap<String, String>>();
        }
        this.handler = handler;
        this.inflater = LayoutInflater.from(context);
        // Built with both the activity and the context.
        this.paramService = new AttrRangeService(activity, context);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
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

    /**
     * The position doubles as the id, so ids change when rows are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        HashMap<String, String> map = dataList.get(position);
        String attrDataType = null;
        String attrName = "default";
        String attrId = null;
        String attrValue = null;
        String attrUnit = null;
        String timeSet = null;
        String getValueFlag = null;
        int register = 0;
        int addrLength = 0;
        int modLength = 0;
        // With a null map the name stays "default" and the other fields stay null or 0, so no
        // branch below matches.
        if (map != null) {
            // 数据类型
            attrDataType = map.get("attr_datatype");
            // 属性名
            attrName = map.get("attr_name");
            // 属性ID
            attrId = map.get("attr_id");
            // 属性值
            attrValue = map.get("attr_value");
            attrUnit = map.get("attr_unit");
            // Integer.parseInt also throws NumberFormatException for a missing key, so an absent
            // "register" ends up as 0.
            try {
                register = Integer.parseInt(map.get("register"));
            }
            catch (NumberFormatException e) {
                register = 0;
                LogUtils.logInfo("get register error " + e.getMessage());

            }
            // 是否成功获取值的标志
            getValueFlag = map.get("get_value_flag");
            String attrEnumName = map.get("attr_enum_name");
            // 属性ID
            if (attrId != null) {
                if (attrId.equals("9029")) {
                    LogUtils.logInfo("9029 attrEnumName == " + attrEnumName);
                }
            }
            // Both lengths share one try block: if "addr_length" fails both stay 0, but if only
            // "mod_length" fails, addrLength keeps its parsed value, e.g. "4" and "x" give 4 and
            // 0.
            try {
                addrLength = Integer.parseInt(map.get("addr_length"));
                modLength = Integer.parseInt(map.get("mod_length"));
            }
            catch (NumberFormatException e) {
                modLength = 0;
                LogUtils.logInfo("get register length or modLength error " + e.getMessage());
            }
            timeSet = map.get("group_id");
        }
        // Ids 9009 to 9018 are checked before the data type, so they always get the plain name row
        // with the right arrow, whatever their "attr_datatype" says, and no listener is attached
        // here.
        if (isSpecialAttrId(attrId)) {
            view = inflater.inflate(R.layout.item_setting, null);
            ImageView settingImg = (ImageView)view.findViewById(R.id.setting_img);
            ImageView rightImg = (ImageView)view.findViewById(R.id.right_img);
            TextView settingName = (TextView)view.findViewById(R.id.setting_name);
            settingName.setText(attrName);
            settingImg.setVisibility(View.GONE);
            rightImg.setVisibility(View.VISIBLE);
        }
        else if (attrDataType != null && attrDataType.equals(ItemTypes.ItemType.group.toString())) {
            view = inflater.inflate(R.layout.item_group, null);
            TextView groupItemTx = (TextView)view.findViewById(R.id.group_item_tx);
            groupItemTx.setText(attrName);
        }
        else if (attrDataType != null && attrDataType.equals(ItemTypes.ItemType.editType.toString())) {
            view = createEditView(position, attrId, attrName, attrValue, attrUnit, getValueFlag);
        }
        else if (attrDataType != null && attrDataType.equals(ItemTypes.ItemType.textType.toString())) {
            view = inflater.inflate(R.layout.item_textview, null);
            ImageView refreshImage = (ImageView)view.findViewById(R.id.refresh_img);

            refreshImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    requestData(position);
                }
            });

            TextView nameTextView = (TextView)view.findViewById(R.id.setting_name_view);
            nameTextView.setText(attrName);
            TextView descTextView = (TextView)view.findViewById(R.id.setting_description_view);
            descTextView.setText(attrValue);

            // 获取失败,变成红色,显示刷新图片
            if (getValueFlag != null && getValueFlag.equals("false")) {
                descTextView.setTextColor(Color.RED);
                refreshImage.setVisibility(View.VISIBLE);
            }
        }
        else if (attrDataType != null && attrDataType.equals(ItemTypes.ItemType.commandType.toString())) {
            view = inflater.inflate(R.layout.item_command, null);
            TextView nameTextView = (TextView)view.findViewById(R.id.setting_name_view);
            nameTextView.setText(attrName);
            TextView descTextView = (TextView)view.findViewById(R.id.setting_description_view);

            descTextView.setText(attrValue);
        }
        else if (attrDataType != null && attrDataType.equals(ItemTypes.ItemType.enumType.toString())) {
            view = createEnumView(view, attrId, attrName);
        }
        else if (attrDataType != null && attrDataType.equals(ItemTypes.ItemType.ipType.toString())) {
            view = createIpView(position, attrName, attrValue, getValueFlag);
        }
        else if (attrDataType != null && attrDataType.equals(ItemTypes.ItemType.buttonType.toString())) {
            view = inflater.inflate(R.layout.item_button, null);
            TextView nameTextView = (TextView)view.findViewById(R.id.setting_name_view);
            nameTextView.setText(attrName);
            ImageButton addBtn = (ImageButton)view.findViewById(R.id.setting_button_view);
            LogUtils.logInfo("给特殊按钮设置背景:");
            addBtn.setEnabled(true);
            addBtn.setBackgroundResource(R.drawable.button_bg);

            WriteClickListener writeListener = new WriteClickListener(register, addrLength, modLength, attrName);

            addBtn.setOnClickListener(writeListener);
        }

        // The screen adapter adjusts the parent list view, not the returned row, and does so on
        // every getView call.
        applyLayout(viewGroup);
        return view;
    }

    /**
     * Exact string match on the ten ids 9009 to 9018; a null id gives false because equals on a
     * literal never matches null.
     */
    private boolean isSpecialAttrId(String attrId) {
        return "9009".equals(attrId) || "9010".equals(attrId) || "9011".equals(attrId) || "9012".equals(attrId)
            || "9013".equals(attrId) || "9014".equals(attrId) || "9015".equals(attrId) || "9016".equals(attrId)
            || "9017".equals(attrId) || "9018".equals(attrId);
    }

    /**
     * Same look as the read-only text row, but the whole row also opens ItemClickListener; for a
     * failed read that listener returns without showing a dialog, so only the refresh icon does
     * anything.
     */
    private View createIpView(final int position, String attrName, String attrValue, String getValueFlag) {
        View view;
        view = inflater.inflate(R.layout.item_textview, null);
        TextView nameTextView = (TextView)view.findViewById(R.id.setting_name_view);
        nameTextView.setText(attrName);
        TextView descTextView = (TextView)view.findViewById(R.id.setting_description_view);
        ImageView refreshImage = (ImageView)view.findViewById(R.id.refresh_img);

        refreshImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestData(position);
            }
        });
        descTextView.setText(attrValue);
        // 获取失败,变成红色,显示刷新图片
        if (getValueFlag != null && getValueFlag.equals("false")) {
            descTextView.setTextColor(Color.RED);
            refreshImage.setVisibility(View.VISIBLE);
        }
        view.setOnClickListener(new ItemClickListener(position, attrName, getValueFlag));
        return view;
    }

    /**
     * 生成枚举的值
     */
    private View createEnumView(View view, String attrId, String attrName) {
        // 枚举类型
        try {
            view = inflater.inflate(R.layout.item_enum, null);
            TextView nameTextView = (TextView)view.findViewById(R.id.enum_name_view);
            nameTextView.setText(attrName);
            ImageView selectImage = (ImageView)view.findViewById(R.id.check_img);
            int currentAddress = Integer.parseInt(attrId);
            // The two arrays are parallel: the code at index i is paired with the name at index i,
            // and the first code equal to the row's id decides, e.g. a match at index 1 compares
            // the name with getCachedValue76().
            int[] dataIndexArray = new int[] {
                InverterConfig.getErrorCode9000(), InverterConfig.getErrorCode9023(),
                InverterConfig.getErrorCode9002(), InverterConfig.getErrorCode9026(),
                InverterConfig.getErrorCode9003(), InverterConfig.getErrorCode9006(),
                InverterConfig.getErrorCode9004(), InverterConfig.getErrorCode9005(),
                InverterConfig.getErrorCode9029()};
            String[] emiNameArray = new String[] {
                InverterConfig.getCachedValue48(), InverterConfig.getCachedValue76(), InverterConfig.getCachedValue71(),
                InverterConfig.getCachedValue77(), InverterConfig.getCachedValue72(), InverterConfig.getCachedValue74(),
                InverterConfig.getCachedValue75(), InverterConfig.getCachedValue73(), InverterConfig.getCachedValue78()};

            for (int i = 0; i < dataIndexArray.length; i++) {
                if (dataIndexArray[i] == currentAddress) {
                    if (emiNameArray[i].equals(attrName)) {
                        selectImage.setVisibility(View.VISIBLE);
                    }
                    else {
                        selectImage.setVisibility(View.GONE);
                    }
                    return view;
                }
            }

        }
        catch (IndexOutOfBoundsException e1) {
            LogUtils.logInfo("slsettingadapter" + e1.getMessage());
        }
        catch (NumberFormatException e1) {
            LogUtils.logInfo("slsettingadapter" + e1.getMessage());
        }
        return view;
    }

    /**
     * 生成属性值
     */
    private View createEditView(final int position, String attrId, final String attrName, String attrValue,
        String attrUnit, String getValueFlag) {
        View view;
        ItemClickListener itemClickListener;

        view = inflater.inflate(R.layout.item_textview, null);
        RelativeLayout itemLayout = (RelativeLayout)view.findViewById(R.id.item_layout);
        TextView nameTextView = (TextView)view.findViewById(R.id.setting_name_view);
        setNameWithUnit(position, nameTextView, attrName, attrUnit);
        TextView descTextView = (TextView)view.findViewById(R.id.setting_description_view);
        ImageView refreshImage = (ImageView)view.findViewById(R.id.refresh_img);

        refreshImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestData(position);
            }
        });
        // Skips the range colouring only for the pair id 9020 with value "65535": 9020 with "3" is
        // still checked, and any other id is always checked.
        if (!"9020".equals(attrId) || !"65535".equals(attrValue)) {
            highlightOutOfRange(position, attrValue, view);
        }
        descTextView.setText(attrValue);
        // Mode 0 only grays the name here; the tap itself is turned away later by
        // ItemClickListener's mode check.
        if (mode == 0) {
            nameTextView.setTextColor(context.getResources().getColor(R.color.color_gray));
        }

        // 获取失败,变成红色,显示刷新图片
        if (getValueFlag != null && "false".equals(getValueFlag)) {
            descTextView.setTextColor(Color.RED);
            refreshImage.setVisibility(View.VISIBLE);
            itemClickListener = new ItemClickListener(position, attrName, getValueFlag);
            itemLayout.setOnClickListener(itemClickListener);
        }
        // Order matters: hidden attributes always get a no-op listener; disabled rows with ids
        // 9021, 9022, 9024 or 9025 keep whatever listener was set above (none unless the read
        // failed); every other row gets a fresh ItemClickListener.
        if (!isVisibleAttr(attrId)) {
            itemLayout.setOnClickListener(new NoOpClickListener());
        }

        else if (!isEnabled() && ("9021".equals(attrId) || "9022".equals(attrId) || "9024".equals(attrId)
            || "9025".equals(attrId))) {
            nameTextView.setTextColor(context.getResources().getColor(R.color.color_gray));
        }
        else {
            itemLayout.setOnClickListener(new ItemClickListener(position, attrName, getValueFlag));
        }
        return view;
    }

    /**
     * Despite its name this only decides whether an edit row is tappable: pages 64 to 70 block ids
     * 9019 and 9028, page 71 blocks only 9019, and every other page allows all ids.
     */
    private boolean isVisibleAttr(String attrId) {
        boolean result = true;

        switch (pageType) {
            case 64:
                if ("9028".equals(attrId) || "9019".equals(attrId)) {
                    result = false;
                }
                break;
            case 65:
                if ("9028".equals(attrId) || "9019".equals(attrId)) {
                    result = false;
                }
                break;

            case 66:
                if ("9028".equals(attrId) || "9019".equals(attrId)) {
                    result = false;
                }
                break;

            case 67:
                if ("9028".equals(attrId) || "9019".equals(attrId)) {
                    result = false;
                }
                break;
            case 68:
                if ("9019".equals(attrId) || "9028".equals(attrId)) {
                    result = false;
                }
                break;

            case 69:
                if ("9019".equals(attrId) || "9028".equals(attrId)) {
                    result = false;
                }
                break;

            case 70:
                if ("9019".equals(attrId) || "9028".equals(attrId)) {
                    result = false;
                }
                break;

            case 71:
                if ("9019".equals(attrId)) {
                    result = false;
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Requested orientation 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; every other value,
     * including unspecified, uses the portrait layout rules.
     */
    private void applyLayout(View viewGroup) {
        ScreenAdapter sreenAdapter = null;
        boolean isLandscape = activity.getRequestedOrientation() == 0;
        if (isLandscape) {
            sreenAdapter = ScreenAdapter.getLandscape();
        }
        else {
            sreenAdapter = ScreenAdapter.getPortrait();
        }
        sreenAdapter.adjustView(viewGroup);
    }

    /**
     * 请求数据
     */
    private void requestData(final int position) {
        String attrRegisterStr = dataList.get(position).get("register");
        String attrLengthStr = dataList.get(position).get("addr_length");
        String attrModLengthStr = dataList.get(position).get("mod_length");
        String attrValType = dataList.get(position).get("attr_val_type");
        final int register = Integer.parseInt(attrRegisterStr);
        final int addrLength = Integer.parseInt(attrLengthStr);
        final int modLength = Integer.parseInt(attrModLengthStr);
        final int valType = Integer.parseInt(attrValType);
        new Thread() {

            @Override
            public void run() {
                // The progress indicator is shown before the read and hidden after it whether or
                // not a result came back.
                ProgressUtil.showProgress(activity.getResources().getString(R.string.loading_msg), false);

                RegisterData result = MyApplication.getInstance()
                    .getConnectionManager()
                    .readRegisterByAddress(activity, register, addrLength, valType, modLength);

                // Sends what 5 with the RegisterData in obj and the row position in arg1; with a
                // null result or null handler nothing is sent and the screen keeps its old value.
                if (result != null && handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = 5;
                    msg.obj = result;
                    msg.arg1 = position;
                    handler.sendMessage(msg);
                }

                ProgressUtil.hideProgress();
            }
        }.start();
    }

    /**
     * 显示属性名,有单位时在后面以较小的灰色字体附加单位
     */
    private void setNameWithUnit(int position, TextView nameTextView, String attrName, String attrUnit) {
        StringBuffer nameBuffer = new StringBuffer();
        nameBuffer.append(attrName);
        boolean hasUnit;
        if (!TextUtils.isEmpty(attrUnit) && !"NA".equals(attrUnit)) {
            hasUnit = true;
            nameBuffer.append("(");
            nameBuffer.append(attrUnit);
            nameBuffer.append(")");
        }
        else {
            hasUnit = false;
        }
        if (hasUnit) {
            SpannableStringBuilder builder = new SpannableStringBuilder(nameBuffer.toString());
            builder.setSpan(new RelativeSizeSpan(0.8f), attrName.length(), nameBuffer.toString().length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_gray)),
                attrName.length(), nameBuffer.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameTextView.setText(builder);
        }
        else {
            nameTextView.setText(nameBuffer.toString());
        }
    }

    /**
     * Bound to one row: position, name and read flag are fixed when getView runs, while the
     * attribute id, register, lengths and values are read from dataList each time a dialog is
     * built or confirmed.
     */
    private class ItemClickListener implements View.OnClickListener {

        private int position = 0;

        private String attrName;

        private String getValueFlag;

        /** 对话框 */
        private DatePickerDialog dialog = null;

        /** 时间选择对话框 */
        private DatePickerDialog timePicker = null;

        public ItemClickListener(int position, String attrName, String getValueFlag) {
            this.position = position;
            this.attrName = attrName;
            this.getValueFlag = getValueFlag;
        }

        /**
         * Checks run in this order: the shared debounce, the adapter-wide clickable guard, then
         * mode 1; a failed read returns after restoring clickable.
         */
        @Override
        public void onClick(View view) {
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            if (!clickable) {
                return;
            }
            clickable = false;
            String attrId = dataList.get(position).get("attr_id");
            if (getMode() == 1) {
                // 数据获取失败
                boolean hasGetValueHasFailed = false;
                if (getValueFlag != null && getValueFlag.equals("false")) {
                    hasGetValueHasFailed = true;
                }
                // 时间设置
                boolean isTimeSet =
                    attrName.equals(context.getResources().getString(R.string.time_setting));

                // 其他时间设置
                boolean isOtherTimeSet = attrId.equals("6113") || attrId.equals("6073")
                    || attrId.equals("6089") || attrId.equals("6090");
                // 地址设置
                boolean isAddressSet = attrId.equals("9007") || attrId.equals("9008");

                boolean isRadiationSet = attrId.equals("9019") || attrId.equals("9028");

                if (hasGetValueHasFailed) {
                    clickable = true;
                    return;
                }
                else {
                    // Only the first matching kind opens a dialog: time setting by name, then ids
                    // 9007/9008, then 6113/6073/6089/6090, then 9019/9028, and anything else gets
                    // the numeric editor.
                    if (isTimeSet) {
                        showTimePicker();
                    }
                    else if (isAddressSet) {
                        showBindAddrDialog();
                    }
                    else if (isOtherTimeSet) {
                        showTimeSettingDialog();
                    }
                    else if (isRadiationSet) {
                        showTextEditDialog(attrId);
                    }
                    else {

                        showEditDialog(attrId);
                    }
                }

            }
            else {
                ToastUtil.showToast(context.getString(R.string.disconnect_set_fail));
            }
            // Reset as soon as the dialog is shown, so a second row can be tapped while a dialog
            // is open.
            clickable = true;
        }

        /**
         * Edits a start and end pair that always come from list positions 7 and 8, whichever of
         * the two was tapped; the tapped position only decides which field gets focus.
         */
        private void showBindAddrDialog() {
            LayoutInflater inflaterFact = LayoutInflater.from(context);
            final View dialogView = inflaterFact.inflate(R.layout.dialog_bind_addr_set, null);
            final EditText editView1 = (EditText)dialogView.findViewById(R.id.et1);
            final EditText editView2 = (EditText)dialogView.findViewById(R.id.et21);

            TextView startTv = (TextView)dialogView.findViewById(R.id.start_tv);
            TextView endTv = (TextView)dialogView.findViewById(R.id.end_tv);
            startTv.setText(dataList.get(7).get("attr_name"));
            endTv.setText(dataList.get(8).get("attr_name"));
            LogUtils.logInfo("set id postion:" + position);
            String value1 = dataList.get(7).get("attr_value");
            String value2 = dataList.get(8).get("attr_value");
            editView1.setText(value1);
            editView2.setText(value2);
            // Colouring only, no blocking: values outside 0 to 65534 inclusive turn red, e.g.
            // "70000"; unparseable text such as "" counts as 0 and stays black.
            editView1.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // 输入框输入的值
                    String inputValue = editView1.getText().toString();
                    double inputDouble = 0;

                    try {
                        inputDouble = Double.parseDouble(inputValue);
                    }
                    catch (NumberFormatException e) {
                        LogUtils.logInfo("set addr input NumberFormatException");
                    }

                    if (inputDouble < 0 || inputDouble > 65534) {
                        editView1.setTextColor(activity.getResources().getColor(R.color.color_red));
                    }
                    else {
                        editView1.setTextColor(activity.getResources().getColor(R.color.color_black));
                    }
                }
            });
            // Same live colouring for the end field.
            editView2.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // 输入框输入的值
                    String inputValue = editView2.getText().toString();
                    double inputDouble = 0;

                    try {
                        inputDouble = Double.parseDouble(inputValue);
                    }
                    catch (NumberFormatException e) {
                        LogUtils.logInfo("set end addr input NumberFormatException");
                    }

                    if (inputDouble < 0 || inputDouble > 65534) {
                        editView2.setTextColor(activity.getResources().getColor(R.color.color_red));
                    }
                    else {
                        editView2.setTextColor(activity.getResources().getColor(R.color.color_black));
                    }
                }
            });
            applyLayout(dialogView);
            // 输入框直接以对话框的形式显示
            final CustomViewDialog addDialog = new CustomViewDialog(context,
                dialogView.getResources().getString(R.string.setting), dialogView,
                context.getResources().getString(R.string.cancel), context.getResources().getString(R.string.set_str),
                true, true) {
                // Validation runs in a fixed order and any failure shows a toast and returns
                // before dismiss, so the dialog stays open for correction.
                @Override
                public void onRightClick() {

                    super.onRightClick();
                    // The name and mod_length come from the tapped row, while the two values come
                    // from the fields filled from positions 7 and 8.
                    String attrName = dataList.get(position).get("attr_name");
                    int modLength = Integer.parseInt(dataList.get(position).get("mod_length"));

                    String value1 = editView1.getText().toString();
                    String value2 = editView2.getText().toString();
                    int valueInt1;
                    int valueInt2;
                    LogUtils.logInfo("to set value:" + value1 + "," + value2);

                    if (TextUtils.isEmpty(value1) || TextUtils.isEmpty(value2)) {
                        ToastUtil.showToast(context.getResources().getString(R.string.input_value_msg));
                        return;
                    }
                    else {

                        // Both texts must pass AttrRangeService.isValueInRange against the fixed
                        // interval before any integer parsing.
                        boolean inputFlag1 = AttrRangeService.isValueInRange("[0,65534]", value1);
                        boolean inputFlag2 = AttrRangeService.isValueInRange("[0,65534]", value2);
                        if (!inputFlag1 || !inputFlag2) {
                            ToastUtil.showToast(context.getString(R.string.range_msg) + "([0,65534])");
                            return;
                        }
                        else {
                            valueInt1 = Integer.parseInt(value1);
                            valueInt2 = Integer.parseInt(value2);
                            // The start may not exceed the end, and the span may be at most 125:
                            // start 100 with end 230 gives 130 and is rejected, while end 225
                            // gives 125 and passes.
                            if (valueInt1 > valueInt2) {
                                ToastUtil.showToast(context.getString(R.string.emi_invalid_value));
                                return;
                            }
                            else {
                                if (valueInt2 - valueInt1 > 125) {
                                    ToastUtil.showToast(context.getString(R.string.emi_addr_input_hint));
                                    return;
                                }
                                else {
                                    // getLowerBoundMessage rejects a start above any stored slot
                                    // address, and getUpperBoundMessage rejects an end below one,
                                    // so the pair must enclose every address in
                                    // InverterConfig.getIntValues().
                                    String message = getLowerBoundMessage(valueInt1);
                                    if (!InverterConfig.isBlank(message)) {
                                        ToastUtil.showToast(message);
                                        return;
                                    }

                                    message = getUpperBoundMessage(valueInt2);
                                    if (!InverterConfig.isBlank(message)) {
                                        ToastUtil.showToast(message);
                                        return;
                                    }

                                    // The keyboard is hidden for both fields before sending
                                    // because the dialog is dismissed right after.
                                    InputMethodManager m =
                                        (InputMethodManager)InverterConfig.getCurrentActivity()
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                    m.hideSoftInputFromWindow(editView1.getWindowToken(), 0);
                                    m.hideSoftInputFromWindow(editView2.getWindowToken(), 0);

                                    // Register 41006 with length 1; sendRangeValue writes the end
                                    // value to the next register, 41007.
                                    sendRangeValue(attrName, 41006, 1, modLength, value1, value2);
                                    dismiss();

                                }

                            }
                        }
                    }
                }

                @Override
                public void onLeftClick() {
                    InputMethodManager m = (InputMethodManager)InverterConfig.getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    m.hideSoftInputFromWindow(editView1.getWindowToken(), 0);
                    m.hideSoftInputFromWindow(editView2.getWindowToken(), 0);
                    super.onLeftClick();
                }
            };

            // Focuses and raises the keyboard for the start field when position 7 was tapped and
            // for the end field when position 8 was tapped; any other position leaves focus
            // unchanged.
            addDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    boolean isVisableFlag = true;
                    InputMethodManager m = (InputMethodManager)InverterConfig.getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (position == 7) {

                        editView1.setFocusable(isVisableFlag);
                        editView1.findFocus();
                        editView1.setSelection(editView1.getText().length());
                        editView1.requestFocus();
                        m.showSoftInput(editView1, InputMethodManager.SHOW_FORCED);
                    }
                    else if (position == 8) {
                        editView2.setFocusable(isVisableFlag);
                        editView2.findFocus();
                        editView2.setSelection(editView2.getText().length());
                        editView2.requestFocus();
                        m.showSoftInput(editView2, InputMethodManager.SHOW_FORCED);

                    }

                }
            });

            // Hides the keyboard for both fields, since either may hold focus when the dialog
            // closes.
            addDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {

                    InputMethodManager m = (InputMethodManager)InverterConfig.getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    m.hideSoftInputFromWindow(editView1.getWindowToken(), 0);
                    m.hideSoftInputFromWindow(editView2.getWindowToken(), 0);

                }
            });

            // Back-key cancel is turned off, so only the two buttons close the dialog and their
            // keyboard handling always runs.
            addDialog.setCancelable(false);
            addDialog.show();
        }

        /**
         * Runs the two writes one after the other on a worker thread; the second is tried even if
         * the first failed, and success is reported only when both succeed and a handler is
         * present.
         */
        private void sendRangeValue(final String attrName, final int register, final int addrLength,
            final int modLength, final String value1, final String value2) {
            ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg), false);
            new Thread() {

                @Override
                public void run() {

                    // The end value goes to the next register, e.g. 41006 for the start and 41007
                    // for the end.
                    RegisterData result1 =
                        paramService.fetchRegisterValue(register, 1, value1, modLength);
                    RegisterData result2 =
                        paramService.fetchRegisterValue(register + 1, 1, value2, modLength);

                    if (handler != null && result1 != null && result1.isSuccess() && result2 != null
                        && result2.isSuccess()) {
                        ToastUtil.showToast(context.getString(R.string.set_success));
                    }
                    else {
                        ToastUtil.showToast(context.getString(R.string.set_fail));
                    }

                    // what 6 carries no position or result, only a signal that the pair write
                    // finished.
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 6;
                        handler.sendMessage(msg);
                        ProgressUtil.hideProgress();
                    }

                }
            }.start();

        }

        /**
         * attr_value must read "H:m:s" with three numeric parts, e.g. "08:30:05" gives 8, 30 and
         * 5; fewer parts throw ArrayIndexOutOfBoundsException and non-numbers
         * NumberFormatException.
         */
        private void showTimePicker() {
            String oldDateString = dataList.get(position).get("attr_value");
            String[] dateStrings = oldDateString.split(":");
            int old_hour = Integer.parseInt(dateStrings[0]);
            int old_min = Integer.parseInt(dateStrings[1]);
            int old_sec = Integer.parseInt(dateStrings[2]);

            // After the first tap the cached picker is toggled instead of rebuilt, so it keeps its
            // own state rather than reloading attr_value.
            if (timePicker == null) {
                showTimePickerWithDefault(old_hour, old_min, old_sec);
            }
            else if (timePicker.isShowing()) {
                timePicker.dismiss();
            }
            else {
                timePicker.show();
            }
        }

        /**
         * Numeric editor: the key listener limits the characters, the watcher limits decimal
         * places to what mod_length allows, and the hint shows the row's raw val_range text.
         */
        private void showEditDialog(final String attrId) {
            LayoutInflater inflaterFact = LayoutInflater.from(context);
            final View dialogView = inflaterFact.inflate(R.layout.dialog_edit, null);
            final EditText editView = (EditText)dialogView.findViewById(R.id.setting_edit);
            final TextView hintTextView = (TextView)dialogView.findViewById(R.id.rang_tv);
            // 属性值
            String attrValue = dataList.get(position).get("attr_value");
            String attrValModLength = dataList.get(position).get("mod_length");
            // Same 9020/"65535" exemption as the row; in this dialog view the lookup finds the
            // edit field and colours its text red when the value is out of range.
            if (!"9020".equals(attrId) || !"65535".equals(attrValue)) {
                highlightOutOfRange(position, attrValue, dialogView);
            }
            editView.setText(attrValue);
            // 设置输入过滤
            editView.setKeyListener(new NumericKeyListener());
            // 设置小数点位数
            editView.addTextChangedListener(new DecimalPlaceWatcher(attrValModLength, editView));

            String valRange = getValRange(attrId);

            hintTextView.setText(context.getResources().getString(R.string.input_range_hint_tv) + valRange);

            // 光标移到末尾
            editView.setSelection(editView.getText().toString().length());
            applyLayout(dialogView);
            // 输入框直接以对话框的形式显示
            final CustomViewDialog addDialog = new CustomViewDialog(context, attrName, dialogView,
                context.getResources().getString(R.string.cancel), context.getResources().getString(R.string.set_str),
                true, true) {
                // Everything needed for the write is re-read from the row at confirm time.
                @Override
                public void onRightClick() {
                    super.onRightClick();
                    EditText et_input = (EditText)dialogView.findViewById(R.id.setting_edit);
                    HashMap<String, String> itemData = dataList.get(position);
                    String name = itemData.get("attr_name");
                    int register = Integer.parseInt(itemData.get("register"));
                    int addrLength = Integer.parseInt(itemData.get("addr_length"));
                    int modLength = Integer.parseInt(itemData.get("mod_length"));

                    String value = et_input.getText().toString();
                    double valueDouble;
                    boolean validateFlag = true;
                    LogUtils.logInfo("to set value:" + value + ",valRange:" + valRange);
                    // 没有输入数据
                    if (TextUtils.isEmpty(value)) {
                        ToastUtil.showToast(context.getResources().getString(R.string.input_value_msg));
                    }
                    else {
                        String inputValue = et_input.getText().toString();

                        // An empty field only shows a toast; otherwise the text must pass the
                        // range check before the per-id checks below.
                        validateFlag = AttrRangeService.isValueInRange(valRange, inputValue);

                        // 9020允许输入65535
                        if (attrId.equals("9020") && "65535".equals(inputValue)) {
                            validateFlag = true;
                        }

                        if (!validateFlag) {
                            ToastUtil.showToast(context.getString(R.string.range_msg) + "(" + valRange + ")");
                        }
                        else {
                            // Id 9007 is the start of a pair whose end is the next row; an
                            // unparseable end falls back to 65534. Example: end 300 and input 150
                            // give a span of 150 and are rejected, while input 200 gives 100 and
                            // goes on to the lower-bound check.
                            if (attrId.equals("9007")) {
                                String oldValue = dataList.get(position + 1).get("attr_value");
                                int oldIntValue = 65534;

                                try {
                                    valueDouble = Double.parseDouble(inputValue);
                                }
                                catch (NumberFormatException e) {
                                    ToastUtil.showToast(context.getString(R.string.range_msg) + "(" + valRange + ")");
                                    LogUtils.logInfo("input data error 2" + inputValue);
                                    return;
                                }

                                try {
                                    oldIntValue = Integer.parseInt(oldValue);
                                }
                                catch (NumberFormatException e) {
                                    // 使用默认值
                                }

                                if (valueDouble > oldIntValue) {
                                    ToastUtil.showToast(context.getString(R.string.emi_invalid_value));
                                    return;
                                }
                                else {
                                    if (oldIntValue - valueDouble > 125) {
                                        ToastUtil.showToast(context.getString(R.string.emi_addr_input_hint));
                                        return;
                                    }
                                    else {
                                        String message = getLowerBoundMessage(valueDouble);
                                        if (!InverterConfig.isBlank(message)) {
                                            ToastUtil.showToast(message);
                                            return;
                                        }
                                    }
                                }
                            }
                            else if (attrId.equals("9008")) {
                                String oldValue = dataList.get(position - 1).get("attr_value");
                                int oldIntValue = 1;
                                try {
                                    valueDouble = Double.parseDouble(inputValue);
                                }
                                catch (NumberFormatException e) {
                                    ToastUtil.showToast(context.getString(R.string.range_msg) + "(" + valRange + ")");
                                    LogUtils.logInfo("input data error 3" + inputValue);
                                    return;
                                }

                                try {
                                    oldIntValue = Integer.parseInt(oldValue);
                                }
                                catch (NumberFormatException e) {
                                    // 使用默认值
                                }

                                if (valueDouble < oldIntValue) {
                                    ToastUtil.showToast(context.getString(R.string.emi_invalid_value));
                                    return;
                                }
                                else {
                                    if (valueDouble - oldIntValue > 125) {
                                        ToastUtil.showToast(context.getString(R.string.emi_addr_input_hint));
                                        return;
                                    }
                                    else {
                                        String message = getUpperBoundMessage(valueDouble);
                                        if (!InverterConfig.isBlank(message)) {
                                            ToastUtil.showToast(message);
                                            return;
                                        }
                                    }
                                }
                            }
                            else if (attrId.equals("9020") && !"65535".equals(inputValue)) {
                                int intValue = 0;
                                try {
                                    intValue = Integer.parseInt(inputValue);
                                }
                                catch (NumberFormatException e) {
                                    ToastUtil.showToast(context.getString(R.string.range_msg)+ "(" + valRange + ")");
                                    LogUtils.logInfo("input data error 2" + inputValue);
                                    return;
                                }

                                // When getTimeoutCount() is 0 the value must lie between
                                // getLanguageIndex() and getBaudRateIndex() inclusive; sendValue
                                // stores successful writes to registers 41006 and 41007 through
                                // the matching setters.
                                if (InverterConfig.getTimeoutCount() == 0) {
                                    if (intValue > InverterConfig.getBaudRateIndex()
                                            || intValue < InverterConfig.getLanguageIndex()) {
                                        ToastUtil.showToast(context.getString(R.string.emi_control_addr_hint));
                                        return;
                                    }
                                }

                                // A 9020 value must also not repeat an address held by another
                                // page's slot.
                                String message = getRepeatedAddressMessage(intValue);
                                if (!InverterConfig.isBlank(message)) {
                                    ToastUtil.showToast(message);
                                    return;
                                }
                            }

                            sendValue(et_input, attrId, name, register, addrLength, modLength, value);
                        }
                    }

                }

                // Scans every slot except the one getPageIndex gives this page, skips entries
                // equal to 65535, and returns the message for the first slot holding the same
                // address; a null array means no check.
                private String getRepeatedAddressMessage(int address) {
                    int[] dataIndexArray = InverterConfig.getIntValues();
                    if (dataIndexArray == null) {
                        return null;
                    }

                    // Example: on page 66 index 2 is skipped, so if slot 5 holds 12 and the input
                    // is 12, the message for slot 5 comes back.
                    int pageIndex = getPageIndex();
                    for (int i = 0; i < dataIndexArray.length; i++) {
                        if (i != pageIndex) {
                            if (dataIndexArray[i] != 65535) {
                                if (dataIndexArray[i] == address) {
                                    return getRepeatedRadiationMessage(i);
                                }
                            }
                        }
                    }

                    return null;
                }

                // Maps slot indexes 0 to 9 to their repeated-address messages; any other index
                // gives null.
                private String getRepeatedRadiationMessage(int index) {
                    String message = null;
                    switch (index) {
                        case 0:
                            message = context.getString(R.string.emi_signal_address_repetition_radiation_daily1);
                            break;
                        case 1:
                            message = context.getString(R.string.emi_signal_address_repetition_radiation_daily2);
                            break;
                        case 2:
                            message = context.getString(R.string.emi_signal_address_repetition_radiation_current1);
                            break;
                        case 3:
                            message = context.getString(R.string.emi_signal_address_repetition_radiation_current2);
                            break;
                        case 4:
                            message = context
                                .getString(R.string.emi_signal_address_repetition_radiation_ambient_temperature);
                            break;
                        case 5:
                            message = context
                                .getString(R.string.emi_signal_address_repetition_radiation_batterry_temperature);
                            break;
                        case 6:
                            message = context.getString(R.string.emi_signal_address_repetition_radiation_wind_speed);
                            break;
                        case 7:
                            message = context.getString(R.string.emi_signal_address_repetition_radiation_wind_direction);
                            break;
                        case 8:
                            message = context.getString(R.string.emi_signal_address_repetition_radiation_custom1);
                            break;
                        case 9:
                            message = context.getString(R.string.emi_signal_address_repetition_radiation_custom2);
                            break;
                        default:
                            break;
                    }
                    return message;
                }

                // Runs the write on a worker thread; the keyboard is hidden and the dialog
                // dismissed straight away on the calling thread, without waiting for the result.
                private void sendValue(final EditText et_input, final String attrId, final String name,
                    final int register, final int addrLength, final int modLength, final String value) {
                    ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg), false);

                    new Thread() {

                        @Override
                        public void run() {
                            String data = value;
                            double valueDouble = 0;
                            int valueInt = 0;

                            // With mod_length above 1 the text is re-read and sent as a double
                            // string: "12" becomes "12.0" and any zero becomes "0.0". Otherwise it
                            // must be an integer, so "007" becomes "7", while "1.5" shows a toast,
                            // hides progress and sends nothing.
                            if (modLength > 1) {
                                try {
                                    data = et_input.getText().toString();
                                    valueDouble = Double.parseDouble(data);
                                    if (valueDouble == 0) {
                                        data = "0.0";
                                    }
                                    else {
                                        data = "" + valueDouble;
                                    }
                                }
                                catch (NumberFormatException e) {
                                    ToastUtil.showToast(context.getResources().getString(R.string.range_msg));
                                    LogUtils.logInfo("input double number error:" + e.getMessage());
                                    ProgressUtil.hideProgress();
                                    return;
                                }
                            }
                            else {
                                try {
                                    valueInt = Integer.parseInt(data);
                                    data = "" + valueInt;
                                }
                                catch (NumberFormatException e) {
                                    ToastUtil.showToast(context.getResources().getString(R.string.range_msg));
                                    LogUtils.logInfo("input int number error:" + e.getMessage());
                                    ProgressUtil.hideProgress();
                                    return;
                                }
                            }

                            RegisterData result;
                            // Because endsWith is called on the literals, this passes when attrId
                            // is a trailing part of one of them, full id included; those rows send
                            // the IEEE-754 bit pattern of the float as an integer string with mod
                            // length 1, e.g. 1.0 gives 1065353216.
                            if ("9021".endsWith(attrId) || "9022".endsWith(attrId) || "9024".endsWith(attrId)
                                || "9025".endsWith(attrId) || "9027".endsWith(attrId)) {
                                float valueFloat = 0.0f;
                                try {
                                    valueFloat = Float.parseFloat(et_input.getText().toString());
                                }
                                catch (NumberFormatException e) {
                                    ToastUtil.showToast(context.getResources().getString(R.string.range_msg));
                                    LogUtils.logInfo("input int number error:" + e.getMessage());
                                    ProgressUtil.hideProgress();
                                    return;
                                }

                                result = paramService
                                    .fetchRegisterValue(register, addrLength, "" + Float.floatToIntBits(valueFloat), 1);
                            }
                            else {

                                result =
                                    paramService.fetchRegisterValue(register, addrLength, data, modLength);
                            }

                            // A null result sends no message and logs nothing; setData replaces
                            // the payload with the text the screen should display.
                            if (result != null) {
                                if (handler != null) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 3;
                                    msg.arg1 = position;
                                    result.setData(NumberFormatUtil.formatIfNumeric(data, modLength));
                                    if (result.isSuccess()) {
                                        try {
                                            // After a successful write some registers are mirrored
                                            // into InverterConfig: 41006 and 41007 update the two
                                            // single values, and the listed slot registers update
                                            // this page's slot, chosen by getPageIndex, not by
                                            // which register it was.
                                            if (register == 41006) {
                                                InverterConfig.setTimeoutCount(Integer.parseInt(data));
                                            }
                                            else if (register == 41007) {
                                                InverterConfig.setLanguageIndex(Integer.parseInt(data));
                                            }
                                            else if (register == 41008 || register == 41010 || register == 41012
                                                || register == 41024 || register == 41036 || register == 41048
                                                || register == 41060 || register == 41072 || register == 41084
                                                || register == 41096) {
                                                // When the sent text is a double such as "12.0",
                                                // parseInt fails, the exception is logged, and
                                                // InverterConfig is left unchanged.
                                                InverterConfig.getIntValues()[getPageIndex()] = Integer.parseInt(data);
                                            }
                                        }
                                        catch (NumberFormatException e) {
                                            LogUtils.logInfo("address input error" + e.getMessage());
                                        }

                                    }

                                    msg.obj = result;

                                    handler.sendMessage(msg);
                                }
                                LogUtils.reportSuccess(
                                    "Configuration Parameters: " + name + "->" + data + "  Result->"
                                        + result.isSuccess());
                            }
                            ProgressUtil.hideProgress();
                        }
                    }.start();

                    // Reached as soon as the thread starts, so the dialog closes before the result
                    // is known.
                    InputMethodManager m = (InputMethodManager)InverterConfig.getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    m.hideSoftInputFromWindow(et_input.getWindowToken(), 0);

                    dismiss();

                }

                @Override
                public void onLeftClick() {
                    InputMethodManager m = (InputMethodManager)InverterConfig.getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    m.hideSoftInputFromWindow(editView.getWindowToken(), 0);
                    super.onLeftClick();
                }
            };
            // Raises the keyboard as soon as the dialog appears so the user can type immediately.
            addDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager m = (InputMethodManager)InverterConfig.getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    m.showSoftInput(editView, InputMethodManager.SHOW_FORCED);

                }
            });
            // Hides the keyboard however the dialog closes.
            addDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {

                    InputMethodManager m = (InputMethodManager)InverterConfig.getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    m.hideSoftInputFromWindow(editView.getWindowToken(), 0);

                }
            });
            // Back-key cancel is turned off, so only the buttons close the dialog.
            addDialog.setCancelable(false);
            addDialog.show();
        }

        /**
         * Reads the row's val_range at call time, so the hint and the check use the map's current
         * text.
         */
        private String getValRange(String attrId) {
            return dataList.get(position).get("val_range");
        }

        /**
         * 显示文本编辑对话框
         * 
         * @param attrId 属性ID
         */
        private void showTextEditDialog(final String attrId) {
            LayoutInflater inflaterFact = LayoutInflater.from(context);
            final View dialogView = inflaterFact.inflate(R.layout.dialog_text_edit, null);
            final EditText et_input = (EditText)dialogView.findViewById(R.id.setting_edit);
            // The second field is used only to hide the keyboard for ids 6053 and 6064.
            final EditText et_inputpw = (EditText)dialogView.findViewById(R.id.setting_edit_pw);
            et_inputpw.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);
            final TextView hintTextView = (TextView)dialogView.findViewById(R.id.rang_tv);
            String addrLenStr = dataList.get(position).get("addr_length");
            int addrLength = Integer.parseInt(addrLenStr);

            if (attrId.equals("6066") || attrId.equals("6067") || attrId.equals("6068") || attrId.equals("6069")
                || attrId.equals("6070") || attrId.equals("6071")) {
                et_input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2 * addrLength)});
                et_input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                et_input.setText(dataList.get(position).get("attr_value"));

            }
            else {
                et_input.setText(dataList.get(position).get("attr_value"));

                if (attrId.equals("6051") || attrId.equals("6052") || attrId.equals("6062")
                    || attrId.equals("6063") || "14124".equals(attrId)) {
                    et_input.addTextChangedListener(
                        new InputValidationWatcher(context, et_input, addrLength, 0, true));
                }
                else {
                    et_input.addTextChangedListener(
                        new InputValidationWatcher(context, et_input, addrLength, 1, true));
                }
            }

            // An empty or missing range hides the hint; otherwise the raw range text is shown as
            // is.
            if (TextUtils.isEmpty(dataList.get(position).get("val_range"))) {
                hintTextView.setVisibility(View.GONE);
            }
            else {
                hintTextView.setText(dataList.get(position).get("val_range"));
            }
            // 直接以对话框的形式显示输入框
            showTextInputDialog(dialogView, et_input, et_inputpw);

        }

        /**
         * 显示时间设置对话框
         */
        private void showTimeSettingDialog() {
            String controllerTime = dataList.get(position).get("attr_value");
            int controllerTimeInt = Integer.parseInt(controllerTime);

            int old_hour = controllerTimeInt / 60;
            int old_min = controllerTimeInt % 60;

            // 属性名
            String name = dataList.get(position).get("attr_name");
            String registerStr = dataList.get(position).get("register");
            String lengthStr = dataList.get(position).get("addr_length");
            String modLengthStr = dataList.get(position).get("mod_length");
            final int register = Integer.parseInt(registerStr);
            final int addrLength = Integer.parseInt(lengthStr);
            final int modLength = Integer.parseInt(modLengthStr);

            int dialogStyle = MyApplication.getDialogStyle();
            // 显示时间设置对话框
            final DatePickerDialog picker = new DatePickerDialog(context, old_hour, old_min, 0, 22, 0, 23, 3, dialogStyle);
            picker.setConfirmListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The picker text must contain "H:m"; only hours and minutes are used, e.g.
                    // "02:15" is sent as 135.
                    final String timeText = picker.getDateString();
                    LogUtils.logInfo("to set time value:" + timeText);

                    ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg), false);
                    new Thread() {

                        @Override
                        public void run() {

                            String[] timeSplit;
                            int hour;
                            int mintue;
                            String sendText;

                            timeSplit = timeText.split(":");
                            hour = Integer.parseInt(timeSplit[0]);
                            mintue = Integer.parseInt(timeSplit[1]);
                            int hour2Min = hour * 60 + mintue;
                            sendText = "" + hour2Min;
                            // The minute count is both written and returned in setData, so the
                            // screen receives the number, not the picker text.
                            RegisterData result =
                                paramService.fetchRegisterValue(register, addrLength, sendText, modLength);

                            if (result != null) {
                                if (handler != null) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 3;
                                    msg.arg1 = position;
                                    result.setData(sendText);
                                    msg.obj = result;
                                    handler.sendMessage(msg);
                                }
                                LogUtils.reportSuccess("Configuration Parameters: " + name + "->" + sendText
                                    + "  Result->" + result.isSuccess());
                            }
                            ProgressUtil.hideProgress();

                        }
                    }.start();
                }
            });
            // Cancel needs no extra handling, so nothing is written.
            picker.setBackListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            picker.show();
        }

        /**
         * 设置默认时间
         * 
         * @param hour 时
         * @param min 分
         * @param sec 秒
         */
        private void showTimePickerWithDefault(int hour, int min, int sec) {
            int dialogStyle = MyApplication.getDialogStyle();
            timePicker = new DatePickerDialog(context, hour, min, sec, 22, dialogStyle);

            timePicker.setConfirmListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String timeText = timePicker.getDateString();
                    LogUtils.logInfo("to set time value:" + timeText);
                    // The register and lengths come from the row at confirm time, and parseInt
                    // throws if any is missing.
                    String registerStr = dataList.get(position).get("register");
                    String addrLengthStr = dataList.get(position).get("addr_length");
                    String modLengthStr = dataList.get(position).get("mod_length");

                    int register = Integer.parseInt(registerStr);
                    int addrLength = Integer.parseInt(addrLengthStr);
                    int modLength = Integer.parseInt(modLengthStr);

                    // 上一个属性的日期,无效时使用默认日期
                    String dateString = dataList.get(position - 1).get("attr_value");
                    if ("N/A".equals(dateString)) {
                        dateString = "1979-01-01";
                    }
                    String fullDateTime = dateString + " " + timeText;

                    sendTimeValue(timeText, register, addrLength, modLength, fullDateTime);
                }

                /**
                 * 设置新的时间
                 * 
                 * @param timeText 时间
                 * @param register 寄存器
                 * @param addrLength 寄存器长度
                 * @param modLength 精度
                 * @param timeString 时间
                 */
                private void sendTimeValue(final String timeText, final int register, final int addrLength,
                    final int modLength, final String timeString) {
                    ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg), false);
                    new Thread() {
                        @Override
                        public void run() {
                            // The local date-time is turned into epoch seconds and the city time
                            // deviation is subtracted; if the result does not parse, timeLong
                            // stays 0 and 0 is still written.
                            String timeStr = HexConvertUtil.timeRangeToEpochSeconds(timeString, 0, 0);
                            long curTimeZone = NumberFormatUtil.getCityTimeDeviation(activity);
                            long timeLong = 0;
                            try {
                                long uTime = Long.parseLong(timeStr);
                                timeLong = uTime - curTimeZone;
                            }
                            catch (NumberFormatException e) {
                                LogUtils.logInfo("timeLong to Long exception :" + e.getMessage());
                            }
                            RegisterData result = paramService.fetchRegisterValue(register, addrLength, "" + timeLong,
                                modLength);
                            if (result != null) {
                                if (handler != null) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 3;
                                    msg.arg1 = position;
                                    // The screen gets the picked time text for display, not the
                                    // epoch value that was written.
                                    result.setData(timeText);
                                    msg.obj = result;
                                    handler.sendMessage(msg);
                                }
                                LogUtils.reportSuccess("Configuration Parameters: " + attrName + "->" + timeStr
                                    + "  Result->" + result.isSuccess());
                            }
                            ProgressUtil.hideProgress();
                        }
                    }.start();
                }
            });
            // Cancel needs no extra handling, so nothing is written.
            timePicker.setBackListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            timePicker.show();
        }

        /**
         * 显示文本输入对话框
         * 
         * @param dialogView dialogView
         * @param et_input 输入框
         * @param et_inputpw 密码输入框
         */
        private void showTextInputDialog(final View dialogView, final EditText et_input, final EditText et_inputpw) {
            // 输入框直接以对话框的形式显示
            final CustomViewDialog addDialog =
                new CustomViewDialog(context, attrName, dialogView, context.getResources().getString(R.string.cancel),
                    context.getResources().getString(R.string.set_str), true, true) {
                    @Override
                    public void onRightClick() {
                        super.onRightClick();

                        String value = et_input.getText().toString();

                        String attrId = dataList.get(position).get("attr_id");

                        if (!TextUtils.isEmpty(value)) {
                            if (AttrRangeService.hasIllegalChars(value)) {
                                ToastUtil.showToast(context.getResources().getString(R.string.input_error_hint));
                                return;
                            }
                        }

                        // Row fields are read here on the calling thread, so a missing register or
                        // length throws before progress is shown.
                        String name = dataList.get(position).get("attr_name");

                        String registerStr = dataList.get(position).get("register");
                        String lengthStr = dataList.get(position).get("addr_length");
                        String modLengthStr = dataList.get(position).get("mod_length");
                        final int register = Integer.parseInt(registerStr);
                        final int addrLength = Integer.parseInt(lengthStr);
                        final int modLength = Integer.parseInt(modLengthStr);
                        ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg), false);

                        // Computed before the thread starts so the worker never touches the edit
                        // field.
                        final String normalized = normalizeInput(value, register);

                        new Thread() {

                            @Override
                            public void run() {
                                String value = normalized;
                                String attrId = dataList.get(position).get("attr_id");
                                RegisterData result =
                                    paramService.fetchRegisterValue(register, addrLength, value, modLength);

                                // For id 9019 an empty write is written as empty, but the screen
                                // and log get the page's label from getRadiationLabel instead,
                                // e.g. page 64 gives the day_radiation21 string.
                                if ("9019".equals(attrId) && InverterConfig.isBlank(value)) {
                                    value = getRadiationLabel();
                                }

                                if (result != null) {
                                    if (handler != null) {
                                        Message msg = handler.obtainMessage();
                                        msg.what = 3;
                                        msg.arg1 = position;
                                        result.setData(value);
                                        msg.obj = result;
                                        handler.sendMessage(msg);
                                    }
                                    LogUtils.reportSuccess("Configuration Parameters: " + name + "->" + value
                                        + "  Result->" + result.isSuccess());
                                }
                                ProgressUtil.hideProgress();
                            }
                        }.start();

                        InputMethodManager m = (InputMethodManager)InverterConfig.getCurrentActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                        m.hideSoftInputFromWindow(et_input.getWindowToken(), 0);

                        dismiss();

                    }

                    // Register 41403 loses every space, so "ab cd" becomes "abcd"; any other
                    // register loses only leading spaces, so "  ab " becomes "ab ". A string of
                    // only spaces that reaches the loop keeps its last space, e.g. "   " becomes "
                    // ".
                    private String normalizeInput(String value, int register2) {
                        String result = "";
                        if (InverterConfig.isBlank(value)) {
                            result = "";
                        }
                        else {
                            if (register2 == 41403 && value.contains(" ")) {
                                result = value.replace(" ", "");
                            }
                            else {
                                int beginIndex = 0;
                                int preBeginIndex = 0;
                                // 取第一个非空字符作为开始字符
                                while (beginIndex < value.length()
                                    && value.subSequence(beginIndex, beginIndex + 1).toString().equals(" ")) {
                                    preBeginIndex = beginIndex;
                                    beginIndex = beginIndex + 1;
                                }
                                // 全是空格时从最后一个空格开始
                                if (beginIndex >= value.length()) {
                                    beginIndex = preBeginIndex;
                                }
                                result = value.subSequence(beginIndex, value.length()).toString();
                            }

                        }
                        return result;
                    }

                    // Ids 6053 and 6064 hide the keyboard of the password field; every other id
                    // hides that of the text field.
                    @Override
                    public void onLeftClick() {
                        InputMethodManager m = (InputMethodManager)InverterConfig.getCurrentActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                        if ("6053".equals(dataList.get(position).get("attr_id"))
                            || "6064".equals(dataList.get(position).get("attr_id"))) {
                            m.hideSoftInputFromWindow(et_inputpw.getWindowToken(), 0);
                        }
                        else {
                            m.hideSoftInputFromWindow(et_input.getWindowToken(), 0);
                        }
                        super.onLeftClick();
                    }
                };

            // Selecting all the text means the first keystroke replaces the old value.
            addDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager m = (InputMethodManager)InverterConfig.getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    et_input.setSelectAllOnFocus(true);
                    et_input.selectAll();
                    m.showSoftInput(et_input, InputMethodManager.SHOW_FORCED);

                }
            });

            // Uses the same id rule as the cancel button to pick which field's keyboard to hide.
            addDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {

                    InputMethodManager m = (InputMethodManager)InverterConfig.getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if ("6053".equals(dataList.get(position).get("attr_id"))
                        || "6064".equals(dataList.get(position).get("attr_id"))) {
                        m.hideSoftInputFromWindow(et_inputpw.getWindowToken(), 0);
                    }
                    else {
                        m.hideSoftInputFromWindow(et_input.getWindowToken(), 0);
                    }
                }
            });
            // Back-key cancel is turned off, so only the buttons close the dialog.
            addDialog.setCancelable(false);
            addDialog.show();

        }

    }

    /**
     * Writes a fixed value to the register captured at bind time, but only after the user confirms
     * a warning dialog; it shares clickable and mode with ItemClickListener.
     */
    private class WriteClickListener implements View.OnClickListener {

        private int register = 0;

        private int addrLength = 0;

        private int modLength = 0;

        private String name;

        public WriteClickListener(int register, int addrLength, int modLength, String name) {
            this.register = register;
            this.addrLength = addrLength;
            this.modLength = modLength;
            this.name = name;
        }

        @Override
        public void onClick(View v) {
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            if (!clickable) {
                return;
            }
            clickable = false;
            if (getMode() == 1) {
                String msg = getSendCommandText(register);
                // A confirmation left showing from an earlier tap is dismissed before a new one
                // replaces it.
                if (warnDialog != null && warnDialog.isShowing()) {
                    warnDialog.dismiss();
                }
                // 构造对象
                warnDialog = new TipDialog(context,
                    context.getResources().getString(R.string.set_dialog_warn), msg, true, true) {
                    @Override
                    public void onPositiveClick() {
                        dismiss();
                        // Register 40203 shows a ProgressLoadingDialog; every other register uses
                        // ProgressUtil's progress, which the worker hides on every path.
                        if (40203 == register) {
                            new ProgressLoadingDialog(context, false, false, null).show();
                        }
                        else {
                            ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg),
                                false);
                        }

                        new Thread() {
                            @Override
                            public void run() {
                                // Gives the worker thread its own Looper, which Android classes
                                // such as Toast and Handler need when created off the main thread;
                                // quit is requested before loop, so loop returns once it reaches
                                // the quit.
                                Looper.prepare();
                                // Registers 41460 and 41332 get "1"; every other register gets the
                                // default value.
                                String value = defaultColorValue;
                                if (register == 41460) {
                                    value = "1";
                                }else if (register == 41332) {
                                    value = "1";
                                }
                                RegisterData result =
                                    paramService.fetchRegisterValue(register, addrLength, value, modLength);
                                // A null result only hides the progress, with no toast and no log.
                                if (result != null) {
                                    LogUtils.reportSuccess("Configuration Parameters: " + name + "-> 0  Result->"
                                        + result.isSuccess());
                                    if (result.isSuccess()) {

                                        ToastUtil.showToast(context.getString(R.string.set_success));
                                        ProgressUtil.hideProgress();
                                    }
                                    else {
                                        ToastUtil.showToast(context.getString(R.string.send_fail));
                                        ProgressUtil.hideProgress();
                                    }
                                }
                                else {
                                    ProgressUtil.hideProgress();
                                }
                                Looper.myLooper().quit();
                                Looper.loop();
                            }
                        }.start();
                    }
                };
                warnDialog.setCanceledOnTouchOutside(false);
                warnDialog.setCancelable(false);
                warnDialog.show();
            }
            else {
                ToastUtil.showToast(context.getString(R.string.disconnect_set_fail));
            }
            clickable = true;
        }
    }

    /**
     * Returns the same message text for every register.
     */
    private String getSendCommandText(int register) {
        return context.getResources().getString(R.string.send_this_cmd);

    }

    /**
     * Parses interval notation such as "[0,100]" or "(0,100)" and colours the value text, or the
     * dialog's edit field, red when the value falls outside. Example: "[0,100]" with "150" fails
     * the upper check; "(0,100)" with "0" fails because an open bound excludes its end.
     */
    private void highlightOutOfRange(final int position, final String attrValue, final View view) {
        // 属性有效值
        final String valRange = dataList.get(position).get("val_range");

        boolean isInt = true;
        boolean outOfRange = false;

        // Without a value, a range or a comma there is nothing to compare, so nothing is coloured.
        if (attrValue == null || TextUtils.isEmpty(valRange) || !valRange.contains(",")) {
            isInt = false;
            outOfRange = false;
        }

        if (isInt) {
            try {
                String[] kh;

                // Only the first two comma parts are used; a side without a bracket is not
                // checked, and a non-numeric value or bound is caught and logged, leaving the text
                // uncoloured.
                kh = valRange.split(",");
                String kh1;
                String kh2;
                kh1 = kh[0];
                kh2 = kh[1];

                double valueInt = Double.parseDouble(attrValue);
                if (kh1.contains("(")) {
                    if (valueInt <= Double.parseDouble(kh1.substring(kh1.indexOf("(") + 1, kh1.length()))) {
                        outOfRange = true;
                    }
                }
                else if (kh1.contains("[")) {
                    if (valueInt < Double.parseDouble(kh1.substring(kh1.indexOf("[") + 1, kh1.length()))) {
                        outOfRange = true;
                    }
                }

                if (kh2.contains(")")) {
                    if (valueInt >= Double.parseDouble(kh2.substring(0, kh2.indexOf(")")))) {
                        outOfRange = true;
                    }
                }
                else if (kh2.contains("]")) {
                    if (valueInt > Double.parseDouble(kh2.substring(0, kh2.indexOf("]")))) {
                        outOfRange = true;
                    }
                }

            }
            catch (NumberFormatException e) {
                LogUtils.logInfo("" + e.toString());
            }
        }

        if (outOfRange) {
            TextView descTextView = (TextView)view.findViewById(R.id.setting_description_view);
            if (descTextView != null) {
                descTextView.setTextColor(Color.RED);
            }
            EditText editView = (EditText)view.findViewById(R.id.setting_edit);
            if (editView != null) {
                editView.setTextColor(Color.RED);
            }
        }
    }

    /**
     * Maps page codes 65 to 73 to slot indexes 1 to 9; page 64 and any unknown code give slot 0.
     */
    private int getPageIndex() {
        int index = 0;
        switch (pageType) {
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
                index = 0;
                break;
        }
        return index;
    }

    /**
     * Only pages 64 to 67, 72 and 73 have a label; others give "", so a blank 9019 value stays
     * blank on those pages.
     */
    private String getRadiationLabel() {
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
                break;
        }
        return label;
    }

    /**
     * Returns the message for the first slot, skipping entries equal to 65535, whose address is
     * above the given end; e.g. slots [20, 65535, 5] with end 15 give the message for slot 0.
     */
    private String getUpperBoundMessage(double attrDouble) {
        String message = null;
        int[] dataIndexArray = InverterConfig.getIntValues();
        if (dataIndexArray == null) {
            return message;
        }

        for (int i = 0; i < dataIndexArray.length; i++) {
            if (dataIndexArray[i] != 65535) {
                if (dataIndexArray[i] > attrDouble) {
                    return getEmiMessage(i);
                }
            }
        }
        return null;
    }

    /**
     * Skips entries equal to -1 instead of 65535 and returns the message for the first slot below
     * the given start; e.g. slots [20, 65535, 5] with start 10 give the message for slot 2, since
     * 20 and 65535 are not below 10.
     */
    private String getLowerBoundMessage(double attrDouble) {
        String message = null;
        int[] dataIndexArray = InverterConfig.getIntValues();
        if (dataIndexArray == null) {
            return message;
        }

        for (int i = 0; i < dataIndexArray.length; i++) {
            if (-1 != dataIndexArray[i]) {
                if (dataIndexArray[i] < attrDouble) {
                    return getEmiMessage(i);
                }
            }
        }
        return null;
    }

    /**
     * Maps slot indexes 0 to 9 to their out-of-range messages; any other index gives null.
     */
    private String getEmiMessage(int i) {
        String message = null;
        switch (i) {
            case 0:
                message = context.getString(R.string.emi_not_within_the_start_and_end_addresses_daily1);
                break;
            case 1:
                message = context.getString(R.string.emi_not_within_the_start_and_end_addresses_daily2);
                break;
            case 2:
                message = context.getString(R.string.emi_not_within_the_start_and_end_addresses_current1);
                break;
            case 3:
                message = context.getString(R.string.emi_not_within_the_start_and_end_addresses_current2);
                break;
            case 4:
                message = context
                    .getString(R.string.emi_not_within_the_start_and_end_addresses_ambient_temperature);
                break;
            case 5:
                message = context
                    .getString(R.string.emi_not_within_the_start_and_end_addresses_battery_temperature);
                break;
            case 6:
                message = context
                    .getString(R.string.emi_not_within_the_start_and_end_addresses_ambient_wind_speed);
                break;
            case 7:
                message = context
                    .getString(R.string.emi_not_within_the_start_and_end_addresses_ambient_wind_direction);
                break;
            case 8:
                message = context.getString(R.string.emi_not_within_the_start_and_end_addresses_ambient_custom1);
                break;
            case 9:
                message = context.getString(R.string.emi_not_within_the_start_and_end_addresses_ambient_custom2);
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * Setting any OnClickListener makes the row clickable, so this one swallows taps on rows that
     * must not be edited, and any listener set earlier is replaced.
     */
    private static class NoOpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

        }
    }

}
