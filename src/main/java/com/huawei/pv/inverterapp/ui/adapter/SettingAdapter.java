package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.bean.PagedResult;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.PvChartLayoutHelper;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.CurrencyUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.PreferenceUtil;
import com.huawei.pv.inverterapp.util.RegisterIdMap;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.ToastUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter class used to handle and display various types of settings
 */
public class SettingAdapter extends BaseAdapter {
    TipDialog settingDialog;

    private TipDialog confirmDialog = null;

    Handler handler;

    Context context;

    private LayoutInflater inflater;

    private String enumValue = null;

    private PagedResult itemBean = null;

    double minValue = -1.0d;

    double maxValue = -1.0d;

    double stepValue = -1.0d;

    double level4OVProTime = -1.0d;

    double defaultValue = -1.0d;

    double level2UVProTime = -1.0d;

    double level3UVProTime = -1.0d;

    double level4UVProTime = -1.0d;

    double level1OFProTime = -1.0d;

    double level1OVProTime = -1.0d;

    double level2OVProTime = -1.0d;

    double level2UFProTime = -1.0d;

    double level3OVProTime = -1.0d;

    double level1UVProTime = -1.0d;

    double level2OFProTime = -1.0d;

    double level4OverVolt = -1.0d;

    double level1UnderVolt = -1.0d;

    double level1UFProTime = -1.0d;

    double level1OverVolt = -1.0d;

    double level2OverVolt = -1.0d;

    double level3OverVolt = -1.0d;

    double level2UnderVolt = -1.0d;

    double level3UnderVolt = -1.0d;

    double level4UnderVolt = -1.0d;

    private double level1OverFreq = -1.0d;

    private double level1UnderFreq = -1.0d;

    private String currentValue = "";

    private String enumText = "";

    Activity activity;

    AttrRangeService dataService;

    protected List<HashMap<String, String>> dataList;

    RotateAnimation rotateAnimation = null;

    HashMap<String, View> itemViews = new HashMap<String, View>();

    String maxRangeValue = "";

    private boolean clickEnabled = true;

    /**
     * For attr 12298, raw values 0 and 1 map to these string resources; other values have no
     * entry.
     */
    Map<Integer, Map<Integer, Integer>> connErrorMap = new HashMap<Integer, Map<Integer, Integer>>() {
        {
            put(12298, new HashMap<Integer, Integer>() {
                {
                    put(0, R.string.avm_conn1);
                    put(1, R.string.avm_conn0);
                }
            });
        }
    };

    public SettingAdapter(Activity activity, Context context, List<HashMap<String, String>> dataList, Handler handler) {
        this.context = context;

        this.activity = activity;
        // A non-null list is shared with the caller, not copied, so changes the caller makes show
        // up here. A null list becomes an empty one, so getCount returns 0.
        if (dataList != null) {
            this.dataList = dataList;
        } else {
            this.dataList = new ArrayList<HashMap<String, String>>();
        }
        this.handler = handler;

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
        // Returns the row's attribute map itself, so changes to it change the adapter's data.
        return dataList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Most branches below inflate a fresh view. convertView is returned unchanged only when
        // itemType is null or matches no branch.
        View itemView = convertView;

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

            attrName = (String) itemMap.get("attr_name");

            attrId = itemMap.get("attr_id");
            attrValue = itemMap.get("attr_value");

            attrUnit = itemMap.get("attr_unit");
            // This field is shared by all rows and holds the enum_value of the row drawn most
            // recently.
            enumValue = itemMap.get("enum_value");

            readWrite = itemMap.get("read_write");
            if (readWrite == null) {
                readWrite = "";
            }

            // Extra logging only for id 12503.
            if (attrId != null && attrId.equalsIgnoreCase("12503")) {
                LogUtils.logInfo("attrValue ==" + attrValue);
            }

            try {
                // A missing or unparsable register leaves register at 0; only a parse failure is
                // logged.
                if (itemMap.get("register") != null) {
                    register = Integer.parseInt((String) itemMap.get("register"));
                }

            } catch (final NumberFormatException e) {
                LogUtils.logInfo(attrName + ":get register error 1" + e.getMessage() + "-->"
                        + (String) itemMap.get("register"));
            }

            if (attrId != null && attrId.equals(String.valueOf(60039))) {
                // This field is kept across rows. The last 60039 row drawn sets it, and it is not
                // cleared when other rows are drawn.
                maxRangeValue = attrValue;
            }

            // store values with particular attribute id into SP Util
            if ("v3".equalsIgnoreCase(MyApplication.getEquipVersion()) && MyApplication.getLoginMode() == 0) {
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
            // On v3 equipment, id 12072 takes its enum names from the alternate
            // "attr_enum_name_temp" key.
            if ("12072".equals(attrId) && "v3".equals(MyApplication.getEquipVersion())) {
                enumName = itemMap.get("attr_enum_name_temp");
            } else {
                enumName = itemMap.get("attr_enum_name");
            }

            try {
                // Both lengths must be present. If addr_length parses but mod_length fails,
                // addrLength keeps its parsed value and modLength stays 0.
                if (itemMap.get("addr_length") != null && itemMap.get("mod_length") != null) {
                    addrLength = Integer.parseInt((String) itemMap.get("addr_length"));
                    modLength = Integer.parseInt((String) itemMap.get("mod_length"));
                }
            } catch (final NumberFormatException e) {
                LogUtils.logInfo(attrName + ":get register length or modLength error " + e.getMessage() + "-->"
                        + (String) itemMap.get("addr_length") + "-->" + (String) itemMap.get("mod_length"));
            }
            groupType = itemMap.get("group_id");
            if ("10001".equals(attrId)) {
                // This writes into the shared row map, so later reads of this row also see the
                // flag as "true". The stored value is replaced by the locale currency symbol.
                itemMap.put("get_value_flag", "true");
                attrValue = CurrencyUtil.getCurrencySymbol(context);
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
            itemType = ItemTypes.ItemType.buttonType.toString();
        } else {
            itemType = dataType;
        }
        if (itemType != null && itemType.equals(ItemTypes.ItemType.group.toString())) {
            itemView = inflater.inflate(R.layout.item_group, null);
            TextView groupTextView = (TextView) itemView.findViewById(R.id.group_item_tx);
            groupTextView.setText(attrName);
        } else if (itemType != null && itemType.equals(ItemTypes.ItemType.editType.toString())) {
            itemView = buildTextItem(position, attrName, attrId, attrValue, attrUnit, register, getValueFlag);

        } else if (itemType != null && itemType.equals(ItemTypes.ItemType.spinnerType.toString())) {
            itemView = buildSpinnerView(position, attrName, attrId, attrValue, attrUnit, getValueFlag, enumName,
                    readWrite);

        } else if (itemType != null && itemType.equals(ItemTypes.ItemType.buttonType.toString())) {
            itemView = bindButtonView(position, attrName, register, addrLength, modLength);

        } else if (itemType != null && itemType.equals(ItemTypes.ItemType.slipSwitchType.toString())) {
            itemView = bindSlipSwitchView(position, attrName, register, addrLength, modLength, getValueFlag);

        } else if (itemType != null && itemType.equals(ItemTypes.ItemType.settingType.toString())) {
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
            itemView = PvChartLayoutHelper.createView(activity, attrName, attrValue);
        }

        // itemViews is keyed by attr_id, so a later row with the same id replaces the earlier
        // view. A null id is stored under the null key.
        if (itemView != null) {
            itemViews.put(attrId, itemView);
        }

        View view = itemView;

        // Attr 60031 is drawn as a header row, but itemViews still holds the normal view built
        // above for that id.
        if (itemView != null && attrId != null && attrId.equals(String.valueOf(60031))) {
            // shown as a separator row; hides the divider of the previous item
            view = buildHeaderView(position);
        }

        showHint(parent);
        return view;
    }

    private View buildHeaderView(int position) {
        View itemView = inflater.inflate(R.layout.item_textview, null);
        LinearLayout dividerLayout = (LinearLayout) itemView.findViewById(R.id.divider_layout);
        dividerLayout.setVisibility(View.GONE);

        RelativeLayout itemLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemLayout.getLayoutParams();

        // The height is in raw pixels, because LayoutParams takes pixels, not dp. The cast needs
        // item_layout's parent to be a LinearLayout.
        params.height = 60;
        itemLayout.setLayoutParams(params);
        itemLayout.setBackgroundResource(R.color.color_gray_on_grid);
        itemView.setEnabled(false);
        itemView.setOnClickListener(null);

        // Row 0 has no previous row whose divider could be hidden.
        if (position <= 0) {
            LogUtils.logInfo("settingadapter position:" + position);
            return itemView;
        }
        // This only works if the previous row has already been built. Otherwise itemViews has no
        // view for it and its divider stays visible.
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

    private View buildSettingView(final int position, String attrName, String attrId, String attrValue,
            String getValueFlag) {
        View convertView = inflater.inflate(R.layout.item_textview, null);
        TextView nameView = (TextView) convertView.findViewById(R.id.setting_name_view);
        nameView.setText(attrName);
        TextView desView = (TextView) convertView.findViewById(R.id.setting_description_view);
        View refreshView = convertView.findViewById(R.id.refresh_img);

        refreshView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                loadRegisterValue(position);
            }
        });

        desView.setText(attrValue);
        // Only the exact string "false" greys the row. A null flag or any other value leaves the
        // default colors.
        if (getValueFlag != null && getValueFlag.equals("false")) {
            desView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
            nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
        }
        if ("14072".equals(attrId) || "14073".equals(attrId) || "14074".equals(attrId)) {
            // Row 0 controls these three ids: they can be edited only while its value is "0".
            // dataList cannot be empty here because a row is being drawn.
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
            bindClickState(position, attrName, getValueFlag, convertView, nameView);
        } else {
            convertView.setOnClickListener(new EditClickListener(position, attrName, getValueFlag));

        }

        return convertView;
    }

    private void bindClickState(int position, String attrName, String getValueFlag, View convertView,
            TextView nameView) {
        // Id 14076 can be edited when row 0's value is "2" or the equipment version is v3;
        // otherwise tapping only shows a toast.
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

    private void showHint(View parent) {
        ScreenAdapter scrAdapter = null;
        // Only the exact SCREEN_ORIENTATION_LANDSCAPE value picks the landscape layout. Any other
        // requested orientation, including unspecified, gets portrait. This runs on every getView
        // call.
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            scrAdapter = ScreenAdapter.getLandscape();
        } else {
            scrAdapter = ScreenAdapter.getPortrait();
        }
        scrAdapter.adjustView(parent);
    }

    private View buildTimeZoneView(View convertView, String attrName, String attrId, String attrValue) {
        View childView = convertView;
        try {
            // A new view is always inflated, so convertView is never reused. If attrId fails to
            // parse, the filled-in view is still returned without the check mark set.
            childView = inflater.inflate(R.layout.item_textview, null);
            ((TextView) childView.findViewById(R.id.setting_name_view)).setText(attrName);
            ((TextView) childView.findViewById(R.id.setting_description_view)).setText(attrValue);
            ImageView imgView = (ImageView) childView.findViewById(R.id.check_img);
            // The check image is changed only for the selected index. On other rows it keeps its
            // default visibility from the layout.
            if (InverterConfig.getTimeZoneIndex() == Integer.parseInt(attrId)) {
                if (InverterConfig.getTimeZoneList().contains(attrValue)
                        && InverterConfig.getTimeZoneList().contains(attrName)) {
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
        private final EditText editText;

        private KeyboardDismissListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The keyboard is closed through the current activity using the edit text's window
            // token, so it hides even after the dialog has gone.
            InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

}
