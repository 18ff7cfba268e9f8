/*
 * Turns a flat list of EnergyBean rows into list rows, choosing a layout from each row's group id:
 * 100 gives a header, 300 gives a single coloured value, and 200 goes through buildItemView.
 * buildItemView scans the row name and rank to pick a three-phase voltage, current or power row, a
 * PV grid, a hidden placeholder or a plain name/value row. Values arrive as slash-separated
 * strings that each builder splits into cells. getView stores the row in currentItem before
 * building, and the value-row builders read its enabled flag from there, so they only work inside
 * getView. Every built view is then scaled by a ScreenAdapter picked once from the activity's
 * orientation, which the nested GridAdapter also uses for its cells.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.EnergyBean;
import com.huawei.pv.inverterapp.service.DeviceParamLoader;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.widget.CustomGridView;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 能效图表适配器
 */
public class EnergyChartAdapter extends BaseAdapter {
    /**
     * Read only by buildItemView: when MyApplication.isDeviceType7 accepts it, a PV1 row that no
     * earlier check caught is hidden.
     */
    private int deviceType;

    private Activity activity;

    /**
     * Grid of the layout most recently inflated by inflateGridLayout; setColumns and populateGrid
     * act on it, so inflateGridLayout must run before them.
     */
    private CustomGridView gridView;

    /**
     * Chosen by layoutView on its first call, then reused for every later row and for grid cells
     * in GridAdapter.
     */
    private ScreenAdapter layoutHelper = null;

    private List<EnergyBean> items;

    /**
     * Row being built by the current getView call; buildGroupValue and buildValueRow read its
     * enabled flag from here rather than from a parameter.
     */
    private EnergyBean currentItem;

    private LayoutInflater inflater;

    /**
     * These labels and the ones below are case-sensitive substrings tested with contains in
     * buildItemView, so any row name holding one of them is treated as a phase voltage, current or
     * active power row.
     */
    private String aVoltageLabel = "A voltage";

    private String bVoltageLabel = "B voltage";

    private String cVoltageLabel = "C voltage";

    private String abLineVoltageLabel = "AB line voltage";

    private String caLineVoltageLabel = "CA line voltage";

    private String bcLineVoltageLabel = "BC line voltage";

    private String aCurrentLabel = "A current";

    private String bCurrentLabel = "B current";

    private String cCurrentLabel = "C current";

    private String aActivePowerLabel = "A active power";

    private String bActivePowerLabel = "B active power";

    private String cActivePowerLabel = "C active power";

    /**
     * 构造函数
     *
     * @param activity 上下文
     * @param context  上下文
     * @param list     list
     */
    public EnergyChartAdapter(Activity activity, Context context, List<EnergyBean> list) {
        this.activity = activity;
        this.items = list;
        // A null list becomes an empty one, so getCount and getItem can use items without a null
        // check.
        if (items == null) {
            items = new ArrayList<EnergyBean>();
        }
        // Rows are inflated from context, while strings, dialogs and orientation come from
        // activity.
        inflater = LayoutInflater.from(context);
    }

    /**
     * 设置逆变器设备类型
     *
     * @param deviceType 设备类型
     */
    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Must be stored before any builder runs, because buildGroupValue and buildValueRow read
        // currentItem's enabled flag.
        currentItem = items.get(position);
        // Group id serves as the view type: 100 is a header, 200 a value row that may expand to a
        // multi-cell layout, and 300 a coloured value whose name is hidden.
        int viewType = currentItem.getGroupId();
        String groupName = currentItem.getGroupChEn();
        String realName = currentItem.getGroupName();
        String value = currentItem.getGroupValue();

        // Each branch inflates a fresh view instead of reusing convertView; a group id outside the
        // three constants leaves convertView as it was passed in.
        if (viewType == EnergyChartAdapter.VIEW_TYPE_GROUP) {
            convertView = buildGroupHeader(parent, groupName, currentItem.getRealGroupId());
        } else if (viewType == EnergyChartAdapter.VIEW_TYPE_GROUP_VALUE) {
            convertView = buildItemView(convertView, parent, realName, value, currentItem.getGroupRank());
        } else if (viewType == EnergyChartAdapter.VIEW_TYPE_GROUP_UAUBUC) {
            convertView = buildGroupValue(parent, realName, value);
        }

        // Scaling here also sets layoutHelper, which GridAdapter cells rely on when the grid
        // inside this row is drawn.
        layoutView(convertView);
        return convertView;
    }

    /**
     * 构建Group头
     *
     * @param parent      parent
     * @param groupName   组名称
     * @param realGroupId group id
     * @return 头视图
     */
    private View buildGroupHeader(ViewGroup parent, String groupName, int realGroupId) {
        View convertView;
        // Inflated anew on each call, with white title text, a fixed background colour and a 25 px
        // left inset.
        convertView = inflater.inflate(R.layout.energy_chart_status_group, parent, false);
        TextView groupTitle = (TextView) convertView.findViewById(R.id.group);
        groupTitle.setTextColor(Color.WHITE);
        groupTitle.setText(groupName);
        groupTitle.setBackgroundColor(Color.parseColor("#7483A5"));
        groupTitle.setPadding(25, 0, 0, 0);
        groupTitle.setGravity(Gravity.CENTER_VERTICAL);
        // Only the group whose real id is 134 shows the help icon; tapping it opens the icon
        // legend dialog.
        if (realGroupId == 134) { // 添加帮助图片
            ImageView helptip = (ImageView) convertView.findViewById(R.id.helptip);
            helptip.setVisibility(View.VISIBLE);
            helptip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showIconHelp();
                }
            });
        }
        return convertView;
    }

    /**
     * 显示帮助图标
     */
    private void showIconHelp() {
        // Legend entries use the same seven drawables that iconForIndex maps status codes onto,
        // each paired with its caption string.
        List<HelpTipItem> list = new ArrayList<EnergyChartAdapter.HelpTipItem>();
        list.add(new HelpTipItem(R.drawable.unaccessed, activity.getString(R.string.unaccessed)));
        list.add(new HelpTipItem(R.drawable.string_ok, activity.getString(R.string.stringOK)));
        list.add(new HelpTipItem(R.drawable.y_string_ok, activity.getString(R.string.YStringOK)));
        list.add(new HelpTipItem(R.drawable.string_lost, activity.getString(R.string.stringLost)));
        list.add(new HelpTipItem(R.drawable.y_string_full_lost, activity.getString(R.string.YStringFullLost)));
        list.add(new HelpTipItem(R.drawable.y_string_single_lost,
                activity.getString(R.string.YStringSingleLost)));
        list.add(new HelpTipItem(R.drawable.unidentified, activity.getString(R.string.unidentified)));
        HelpTipAdapter adapter = new HelpTipAdapter(list, activity);
        // Inflated without a parent because the view becomes the dialog's content.
        View view = LayoutInflater.from(activity).inflate(R.layout.help_tip_info, null);
        ListView mListView = (ListView) view.findViewById(R.id.bean_list);
        mListView.setAdapter(adapter);
        mListView.setDivider(null);
        mListView.setClickable(false);
        // The dialog gets empty button labels; hideButtonRegion and setCloseIcon are called after
        // show().
        CustomViewDialog mHelpTipDialog = new CustomViewDialog(activity,
                activity.getString(R.string.iconDescription), view, "", "", true, false);
        mHelpTipDialog.show();
        mHelpTipDialog.hideButtonRegion();
        mHelpTipDialog.setCloseIcon();
    }

    /**
     * Icon resource and caption for one row of the help legend.
     */
    private class HelpTipItem {
        private int iconResId;

        private String text;

        public HelpTipItem(int iconResId, String text) {
            this.iconResId = iconResId;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public int getIconResId() {
            return iconResId;
        }
    }

    /**
     * Fills the help dialog's list with legend rows.
     */
    private class HelpTipAdapter extends BaseAdapter {
        private List<HelpTipItem> items;

        private LayoutInflater inflater;

        /**
         * These two fields hold only the views of the most recent row; each getView call
         * overwrites them.
         */
        private ImageView iconView;

        private TextView textView;

        public HelpTipAdapter(List<HelpTipItem> items, Context context) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call without reusing convertView; the legend built in
            // showIconHelp has seven entries.
            convertView = inflater.inflate(R.layout.help_tip_item, null);
            iconView = (ImageView) convertView.findViewById(R.id.id_image);
            textView = (TextView) convertView.findViewById(R.id.id_text);
            iconView.setImageResource(items.get(position).getIconResId());
            textView.setText(items.get(position).getText());
            return convertView;
        }
    }

    /**
     * Builds the 300-type row: the name is set but hidden, so only the value shows, red when
     * currentItem is enabled and gray otherwise.
     */
    private View buildGroupValue(ViewGroup parent, String realName, String value) {
        View convertView;
        convertView = inflater.inflate(R.layout.energy_chart_status_group_value, parent, false);
        TextView valueTextView = (TextView) convertView.findViewById(R.id.group_value);
        TextView textView = (TextView) convertView.findViewById(R.id.group_name);
        textView.setPadding(25, 0, 10, 0);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setText(realName);
        textView.setVisibility(View.GONE);
        if (currentItem.getGroupEnabled()) {
            valueTextView.setTextColor(Color.RED);
        } else if (!currentItem.getGroupEnabled()) {
            valueTextView.setTextColor(Color.GRAY);
        }
        valueTextView.setPadding(25, 0, 0, 0);
        valueTextView.setGravity(Gravity.CENTER_VERTICAL);
        valueTextView.setText(value);
        return convertView;
    }

    /**
     * Inflates the PV grid layout first so that gridView points at this row's grid, then fills it
     * from the slash list.
     */
    private View buildGridView(ViewGroup parent, String value, boolean isIcon) {
        View convertView;
        convertView = inflateGridLayout(parent);
        populateGrid(value, isIcon);
        return convertView;
    }

    /**
     * Replaces the shared gridView field with this layout's grid and hides the grid's header.
     */
    View inflateGridLayout(ViewGroup parent) {
        View convertView = inflater.inflate(R.layout.pv_layout, parent, false);
        gridView = (CustomGridView) convertView.findViewById(R.id.toolset_layout_gridview);
        LinearLayout head = (LinearLayout) convertView.findViewById(R.id.tool_head_layout);
        head.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Splits the value, sets the column count and installs a new GridAdapter, also kept in the
     * gridAdapter field. Example: "1/2/3" gives cells PV1 to PV3 in three columns; an empty string
     * still gives one empty cell, since split returns one element for it.
     */
    void populateGrid(String value, boolean isIcon) {
        String[] valuearrays = value.split("/");
        int columns = setColumns(valuearrays.length);

        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
        fillGridData(dataList, valuearrays, isIcon);

        gridAdapter = new GridAdapter(dataList, isIcon, columns);
        gridView.setAdapter(gridAdapter);
    }

    /**
     * Up to six cells share one row; more wrap at four columns. Example: 5 segments give 5
     * columns, 8 give 4 columns in two rows.
     */
    private int setColumns(int totalItems) {
        int columns;
        if (totalItems > 6) {
            columns = 4;
        } else {
            columns = totalItems;
        }
        gridView.setNumColumns(columns);
        return columns;
    }

    /**
     * String.split drops trailing empty strings, so "1/2/" counts 2.
     */
    private int countSegments(String value) {
        String[] valuearrays = value.split("/");
        return valuearrays.length;
    }

    /**
     * Cells are named PV1, PV2 and so on by 1-based position; each keeps its raw segment as value
     * and, for icon grids, a drawable chosen from it.
     */
    private void fillGridData(List<Map<String, Object>> dataList, String[] valuearrays, boolean isIcon) {
        for (int index = 1; index <= valuearrays.length; index++) {
            Map<String, Object> map = new HashMap<String, Object>();
            if (isIcon) {
                map.put("icon", iconForIndex(valuearrays[index - 1]));
            }
            map.put("name", "PV" + index);
            map.put("value", valuearrays[index - 1]);
            dataList.add(map);
        }
    }

    /**
     * Status codes "0" to "6" map to legend drawables; any other text, such as "7" or " 2", falls
     * back to the drawable for "0".
     */
    private int iconForIndex(String icon) {
        Map<String, Integer> iconMap = new HashMap<String, Integer>();
        iconMap.put("0", R.drawable.unidentified);
        iconMap.put("1", R.drawable.unaccessed);
        iconMap.put("2", R.drawable.string_ok);
        iconMap.put("3", R.drawable.y_string_ok);
        iconMap.put("4", R.drawable.string_lost);
        iconMap.put("5", R.drawable.y_string_full_lost);
        iconMap.put("6", R.drawable.y_string_single_lost);
        int val;
        // Concatenation turns a null segment into "null", which also takes the fallback.
        if (iconMap.get("" + icon) != null) {
            val = iconMap.get("" + icon);
        } else {
            val = iconMap.get("0");
        }
        return val;
    }

    /**
     * 构建电流视图
     *
     * @param convertView convertView
     * @param parent      parent
     * @param realName    name
     * @param normalizedValue   value
     * @param isGroup     判断是否为分组，是分组需要展示标题
     * @return View
     */
    private View buildCurrentView(View convertView, ViewGroup parent, String realName,
                                  String normalizedValue, boolean isGroup) {
        String[] valuearrays = normalizedValue.split("/");
        // When MyApplication.getFlagIntTwo() returns 3 or 4, only the first phase value is shown
        // as a single grid-current row; with fewer than three segments that row is blank.
        if (3 == MyApplication.getFlagIntTwo() || 4 == MyApplication.getFlagIntTwo()) {
            String iaValue = "";
            if (valuearrays != null && valuearrays.length > 2) {
                iaValue = valuearrays[0];
            }
            convertView = buildValueRow(parent,
                    parent.getContext().getString(R.string.performance_grid_current) + "(A)", iaValue);
        } else {
            // Otherwise an Ia/Ib/Ic row is used; title and divider show only when isGroup is true,
            // and the cells stay unset unless there are at least three segments.
            convertView = inflater.inflate(R.layout.energy_chart_iabc_value, parent, false);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView div = (TextView) convertView.findViewById(R.id.group_div);
            if (isGroup) {
                title.setText(activity.getResources().getString(R.string.phase_current));
                div.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
                div.setVisibility(View.GONE);
            }
            TextView iaValueTextView = (TextView) convertView.findViewById(R.id.ia_value);
            TextView ibValueTextView = (TextView) convertView.findViewById(R.id.ib_value);
            TextView icValueTextView = (TextView) convertView.findViewById(R.id.ic_value);
            if (valuearrays != null && valuearrays.length > 2) {
                iaValueTextView.setText(valuearrays[0]);
                ibValueTextView.setText(valuearrays[1]);
                icValueTextView.setText(valuearrays[2]);
            }
        }
        return convertView;
    }

    /**
     * Passes straight through to buildCurrentView.
     */
    private View buildCurrentItem(View convertView, ViewGroup parent, String realName,
                                  String normalizedValue, boolean isGroup) {
        return buildCurrentView(convertView, parent, realName, normalizedValue, isGroup);
    }

    /**
     * Segments go in order to the uo, wo and uw cells, so the third value lands in the uw cell;
     * fewer than three segments leave all cells unset.
     */
    private View buildUowouwView(View convertView, ViewGroup parent, String realName,
                                 String normalizedValue) {
        convertView = inflater.inflate(R.layout.energy_chart_uowouw_value, parent, false);
        TextView uuwvalueTextView = (TextView) convertView.findViewById(R.id.uw_value);
        TextView uovalueTextView = (TextView) convertView.findViewById(R.id.uo_value);
        TextView wovalueTextView = (TextView) convertView.findViewById(R.id.wo_value);
        String[] values = normalizedValue.split("/");
        if (values != null && values.length > 2) {
            uovalueTextView.setText(values[0]);
            wovalueTextView.setText(values[1]);
            uuwvalueTextView.setText(values[2]);
        }
        return convertView;
    }

    /**
     * Flag 3 or 4 selects the line-voltage layout, flag 1 the uabc2 layout and any other value the
     * uabc layout; the last two fill their cells the same way.
     */
    private View buildVoltageView(View convertView, ViewGroup parent, String realName,
                                  String normalizedValue, boolean isGroup) {
        if (3 == MyApplication.getFlagIntTwo() || 4 == MyApplication.getFlagIntTwo()) {
            convertView = buildUowouwView(convertView, parent, realName, normalizedValue);
        } else {
            if (1 == MyApplication.getFlagIntTwo()) {
                convertView = inflater.inflate(R.layout.energy_chart_uabc2_value, parent, false);
                TextView title = (TextView) convertView.findViewById(R.id.title);
                TextView div = (TextView) convertView.findViewById(R.id.group_div);
                if (isGroup) {
                    title.setText(activity.getResources().getString(R.string.phase_voltage));
                    div.setVisibility(View.VISIBLE);
                } else {
                    title.setVisibility(View.GONE);
                    div.setVisibility(View.GONE);
                }
                TextView uaValueTextView = (TextView) convertView.findViewById(R.id.ua_value);
                TextView ubValueTextView = (TextView) convertView.findViewById(R.id.ub_value);
                TextView ucValueTextView = (TextView) convertView.findViewById(R.id.uc_value);
                String[] values = normalizedValue.split("/");
                if (values != null && values.length > 2) {
                    uaValueTextView.setText(values[0]);
                    ubValueTextView.setText(values[1]);
                    ucValueTextView.setText(values[2]);
                }
            } else {
                convertView = inflater.inflate(R.layout.energy_chart_uabc_value, parent, false);
                TextView title = (TextView) convertView.findViewById(R.id.title);
                TextView div = (TextView) convertView.findViewById(R.id.group_div);
                if (isGroup) {
                    title.setText(activity.getResources().getString(R.string.phase_voltage));
                    div.setVisibility(View.VISIBLE);
                } else {
                    title.setVisibility(View.GONE);
                    div.setVisibility(View.GONE);
                }
                TextView uaValueTextView = (TextView) convertView.findViewById(R.id.ua_value);
                TextView ubValueTextView = (TextView) convertView.findViewById(R.id.ub_value);
                TextView ucValueTextView = (TextView) convertView.findViewById(R.id.uc_value);
                String[] values = normalizedValue.split("/");
                if (values != null && values.length > 2) {
                    uaValueTextView.setText(values[0]);
                    ubValueTextView.setText(values[1]);
                    ucValueTextView.setText(values[2]);
                }
            }
        }
        return convertView;
    }

    /**
     * Each phase value is passed through DeviceParamLoader.formatScaledValue with 1000 before
     * display; fewer than three segments leave the cells unset.
     */
    private View buildPowerView(View convertView, ViewGroup parent, String realName,
                                String normalizedValue, boolean isGroup) {
        convertView = inflater.inflate(R.layout.energy_chart_pabc_value, parent, false);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView div = (TextView) convertView.findViewById(R.id.group_div);
        if (isGroup) {
            title.setText(activity.getResources().getString(R.string.phase_active_power));
            div.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
            div.setVisibility(View.GONE);
        }
        TextView upaValueTextView = (TextView) convertView.findViewById(R.id.pa_value);
        TextView upbValueTextView = (TextView) convertView.findViewById(R.id.pb_value);
        TextView upcValueTextView = (TextView) convertView.findViewById(R.id.pc_value);
        String[] values = normalizedValue.split("/");
        if (values != null && values.length > 2) {
            upaValueTextView.setText(DeviceParamLoader
                    .formatScaledValue(values[0], 1000));
            upbValueTextView.setText(DeviceParamLoader
                    .formatScaledValue(values[1], 1000));
            upcValueTextView.setText(DeviceParamLoader
                    .formatScaledValue(values[2], 1000));
        }
        return convertView;
    }

    /**
     * Plain name/value row, coloured from currentItem's enabled flag; one trailing slash is
     * removed, so "12.5/" shows as "12.5", and a null value is passed on as is.
     */
    private View buildValueRow(ViewGroup parent, String realName, String value) {
        View convertView;
        convertView = inflater.inflate(R.layout.energy_chart_status_group_value, parent, false);
        TextView textView = (TextView) convertView.findViewById(R.id.group_value);
        TextView divTextView = (TextView) convertView.findViewById(R.id.group_name);
        TextView groupdivTextView = (TextView) convertView.findViewById(R.id.group_div);
        divTextView.setPadding(25, 0, 10, 0);
        divTextView.setGravity(Gravity.CENTER_VERTICAL);
        divTextView.setText(realName);

        if (currentItem.getGroupEnabled()) {
            textView.setTextColor(Color.RED);
        } else if (!currentItem.getGroupEnabled()) {
            textView.setTextColor(Color.GRAY);
        }
        textView.setPadding(25, 0, 0, 0);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        String normalizedValue = value;
        if (normalizedValue != null && normalizedValue.endsWith("/")) {
            normalizedValue = normalizedValue.substring(0, normalizedValue.length() - 1);
        }
        textView.setText(normalizedValue);
        return convertView;
    }

    /**
     * Classifies a 200-type row, then builds the first matching layout in fixed priority: Ua/Ub/Uc
     * tags, phase voltage label, phase current label, phase power label, Ia/Ib/Ic tags, PV string,
     * type-7 PV1 placeholder, rank 60237 icon grid, plain row.
     */
    private View buildItemView(View convertView, ViewGroup parent, String realName, String value, int r_grouprank) {
        boolean isstring = false;
        boolean isstring_a = false;
        boolean isvoltage = false;
        boolean isuabc = false;
        boolean isiabc = false;
        boolean isactivepower = false;
        boolean iscurrent = false;
        boolean istatus7pvIVBoolean = false;
        boolean isge60237group = false;

        String normalizedValue = value;
        // Only one trailing slash is stripped, so "1/2//" becomes "1/2/"; split later drops the
        // remaining empty part.
        if (normalizedValue != null && normalizedValue.endsWith("/")) {
            normalizedValue = normalizedValue.substring(0, normalizedValue.length() - 1);
        }
        if (normalizedValue != null) {
            int totalNum = countSegments(normalizedValue);
            // Looks for PVn or FVn with n up to the segment count; for "1/2/3" a name holding PV2
            // matches. A name containing a capital A sets isstring_a instead, but both flags lead
            // to the same plain grid.
            for (int num = 1; num <= totalNum; num++) {
                if (realName.contains("PV" + num) || realName.contains("FV" + num)) {
                    if (!realName.contains("A")) {
                        isstring = true;
                    } else {
                        isstring_a = true;
                    }
                }
            }
        }
        if (realName.contains(aVoltageLabel) || realName.contains(bVoltageLabel)
                || realName.contains(cVoltageLabel) || realName.contains(abLineVoltageLabel)
                || realName.contains(bcLineVoltageLabel) || realName.contains(caLineVoltageLabel)) {
            isvoltage = true;
        }
        if (realName.contains(aCurrentLabel) || realName.contains(bCurrentLabel) || realName.contains(cCurrentLabel)) {
            iscurrent = true;
        }
        if (realName.contains(aActivePowerLabel) || realName.contains(bActivePowerLabel)
                || realName.contains(cActivePowerLabel)) {
            isactivepower = true;
        }
        // Plain substring tests, so any name containing Ua, Ub or Uc goes to the voltage layout
        // before any label check.
        if (realName.contains("Ua") || realName.contains("Ub") || realName.contains("Uc")) {
            isuabc = true;
        }
        if (realName.contains("Ia") || realName.contains("Ib") || realName.contains("Ic")) {
            isiabc = true;
        }
        // Because a PV1 name with at least one segment already sets a string flag, this
        // placeholder is reached mainly when the value is null.
        if (MyApplication.isDeviceType7(deviceType) && realName.contains("PV1")) {
            istatus7pvIVBoolean = true;
        }
        // Rank 60237 rows not caught earlier become icon grids whose segments are status codes
        // read by iconForIndex.
        if (r_grouprank == 60237) {
            isge60237group = true;
        }
        if (isuabc) {
            convertView = buildVoltageView(convertView, parent, realName, normalizedValue, false);
        } else if (isvoltage) {
            convertView = buildVoltageView(convertView, parent, realName, normalizedValue, true);
        } else if (iscurrent) {
            convertView = buildCurrentItem(convertView, parent, realName, normalizedValue, true);
        } else if (isactivepower) {
            convertView = buildPowerView(convertView, parent, realName, normalizedValue, true);
        } else if (isiabc) {
            convertView = buildCurrentItem(convertView, parent, realName, normalizedValue, false);
        } else if (isstring) {
            convertView = buildGridView(parent, normalizedValue, false);
        } else if (isstring_a) {
            convertView = buildGridView(parent, normalizedValue, false);
        } else if (istatus7pvIVBoolean) {
            // An empty View with GONE visibility stands in for the row so nothing is drawn for it.
            convertView = new View(activity);
            convertView.setVisibility(View.GONE);
        } else if (isge60237group) {
            convertView = buildGridView(parent, normalizedValue, true);
        } else {
            convertView = buildValueRow(parent, realName, normalizedValue);
        }
        return convertView;
    }

    /**
     * Orientation is read only on the first call; the chosen landscape or portrait scaler is
     * reused afterwards.
     */
    private void layoutView(View convertView) {
        if (layoutHelper == null) {
            if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                layoutHelper = ScreenAdapter.getLandscape();
            } else {
                layoutHelper = ScreenAdapter.getPortrait();
            }
        }
        layoutHelper.adjustView(convertView);
    }

    /**
     * Group ids returned by EnergyBean.getGroupId that getView uses to choose the row kind.
     */
    private static final int VIEW_TYPE_GROUP = 100;

    private static final int VIEW_TYPE_GROUP_VALUE = 200;

    private static final int VIEW_TYPE_GROUP_UAUBUC = 300;

    /**
     * Backs the PV grid: each cell shows a PVn title and either the raw value or a status icon,
     * with a bottom line except at the end of a row and on the last cell.
     */
    class GridAdapter extends BaseAdapter {
        private List<Map<String, Object>> items = null;

        /**
         * True for icon grids: the icon is shown and the value hidden when a cell is first
         * inflated.
         */
        private boolean boolenType = false;

        /**
         * Must be non-zero whenever getView runs, since updateLineVisibility takes the position
         * modulo it.
         */
        private int columns = 0;

        /**
         * 构造函数
         *
         * @param items       items
         * @param boolenType  是否显示图标，如果为true，则显示图标而不显示数值
         * @param columns     列
         */
        public GridAdapter(List<Map<String, Object>> items, boolean boolenType, int columns) {
            this.items = items;
            this.boolenType = boolenType;
            this.columns = columns;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.getMap(position);
        }

        public Map<String, Object> getMap(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Map<String, Object> map = (Map<String, Object>) items.get(position);
            ChartItemHolder holder;
            // Icon and value visibility and scaling are applied only when a cell is first
            // inflated, and a recycled cell keeps them.
            if (view == null) {
                holder = new ChartItemHolder();
                view = LayoutInflater.from(activity).inflate(R.layout.energy_chart_threelines_textmodel, null);
                holder.iconView = (ImageView) view.findViewById(R.id.image);
                holder.titleView = (TextView) view.findViewById(R.id.title);
                holder.valueView = (TextView) view.findViewById(R.id.value);
                holder.headLayout = (LinearLayout) view.findViewById(R.id.head_layout_id);
                // 添加GridItem的显示内容
                if (boolenType) {
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.valueView.setVisibility(View.GONE);
                }

                // Uses the outer layoutHelper, which layoutView sets while building the row that
                // holds this grid.
                layoutHelper.adjustView(holder.valueView);
                layoutHelper.adjustView(holder.iconView);
                layoutHelper.adjustView(holder.titleView);
                layoutHelper.adjustView(holder.headLayout);
                view.setTag(holder);
            } else {
                holder = (ChartItemHolder) view.getTag();
            }
            // 设置底部分割线的显示隐藏
            updateLineVisibility(position, view);

            // The icon branch casts the stored value to Integer, so icon grids depend on
            // fillGridData adding the icon key, which it does only when isIcon is true.
            if (map != null) {
                holder.titleView.setText("" + map.get("name"));
                if (boolenType) {
                    holder.iconView.setBackgroundResource((Integer) map.get("icon"));
                } else {
                    holder.valueView.setText("" + map.get("value"));
                }
            }
            return view;
        }

        /**
         * Position is made 1-based before the test. Example: 5 cells in 4 columns hide the line at
         * cells 4 (row end) and 5 (last cell).
         */
        private void updateLineVisibility(int position, View view) {
            int currentColumns = columns;
            TextView lineView = (TextView) view.findViewById(R.id.line);
            position++;
            if (position % currentColumns == 0 || items.size() == (position)) {
                lineView.setVisibility(View.INVISIBLE);
            } else {
                lineView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Cell views stored as the cell's tag, so recycled cells skip findViewById.
     */
    private class ChartItemHolder {
        private TextView titleView = null;

        private TextView valueView = null;

        private ImageView iconView = null;

        private LinearLayout headLayout = null;
    }

    /**
     * Adapter of the grid built last; each populateGrid call replaces it.
     */
    public GridAdapter gridAdapter = null;
}
