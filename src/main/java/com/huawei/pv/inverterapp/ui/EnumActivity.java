/*
 * Lets the user pick one value for an enumerated device setting and writes it to the device. The
 * launching intent describes the attribute: register address and lengths, attribute number,
 * calling screen, and an option string of the form "code:label|code:label". A loader thread parses
 * and filters the options into itemList and then messages uiHandler with what 1, which installs
 * the adapter that matches the caller; for one attribute the list is instead sorted and trimmed by
 * the rated capacity, read in capacityTask on the workHandler thread. A click may first show a
 * warning dialog. applySetting then sends the chosen code on a worker thread, and uiHandler
 * messages 3 and 4 return the outcome to the caller through setResult(200, ...) and close the
 * screen. The clickEnabled flag, shared by these threads, blocks repeated clicks.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.adapter.SettingAdapter;
import com.huawei.pv.inverterapp.ui.dialog.ConfirmDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.EmiAdapter;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.ConstantUtil;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.ExitConfirmUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.PreferenceUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.UtcSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnumActivity extends BaseActivity
{
    private ImageView backButton = null;
    
    /**
     * List that shows the options; which adapter it gets depends on fromActivity, and applySetting
     * reads the clicked row back from it.
     */
    private MyListView settingList = null;
    
    private TextView titleView = null;

    /**
     * Set when the RS485 port-use attribute is clicked. It is read by showReloginNotice after a
     * successful write and cleared on failure (message 4).
     */
    private boolean relogin = false;
    
    /**
     * Created on the loader thread in loadExtras, created again in applySetting if it is still
     * null, and released in onDestroy.
     */
    private AttrRangeService deviceService = null;
    
    /**
     * Set to this in initViews, which onCreate runs before the loader thread that uses it.
     */
    private Context appContext = null;
    
    /**
     * Enum code of the clicked option, after the remapping for attribute 8012; it is the value
     * sent to the device.
     */
    private String selectedValue = "";

    /**
     * Label of the clicked option, returned to the caller as "attr_value"; for the time zone
     * attribute it is "name#value".
     */
    private String selectedAttrValue = "";
    
    private String attrName = "";
    
    private TipDialog warnDialog = null;

    private SettingAdapter settingAdapter;
    
    /**
     * Register address, address length and mod length come from the intent and are passed
     * unchanged to fetchRegisterValue.
     */
    private int registerAddress;

    private int addrLength;

    private int modLength;
    
    /**
     * Parsed from the "attrNo" extra; most special cases in this class are chosen by comparing
     * against it.
     */
    private int attrNo;

    /**
     * Name of the calling screen; it decides which adapter is built and whether groupId is read.
     */
    private String fromActivity;

    /**
     * Only read when the caller is EMISetting or InverterateConfigureActivity; the value "27"
     * switches the capacity register address in capacityTask.
     */
    private String groupId;
    
    /**
     * Row position the caller passed in. The click handler, applySetting and showConfirmDialog
     * each have a parameter of the same name that shadows this field with the clicked list
     * position.
     */
    private int position;

    /**
     * Chooses between the two power-grid warning texts in the click handler.
     */
    private boolean quickSetting = false;

    private ImageView refreshButton = null;

    /**
     * One map per option, with keys attr_name, enum_value, attr_id, attr_datatype and position. It
     * is filled on the loader thread, may be trimmed on the workHandler thread, and is only shown
     * after message 1.
     */
    private ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
    
    /**
     * False while a click is being handled; both the UI thread and the write thread set it back to
     * true.
     */
    private boolean clickEnabled = true;

    /**
     * Attributes whose first option is dropped unless the caller's position is 0.
     */
    private int[] delayAttrIds = {10026, 6122, 14114, 14140, 6901};
    
    private EmiAdapter emiAdapter;
    
    /**
     * Shared by the InverterateConfigureActivity and SLConfigureSettingActivity callers; both
     * create and notify paths use this field.
     */
    private com.huawei.pv.inverterapp.ui.smartlogger.adapter.SettingAdapter inverterateAdapter;
    
    /**
     * Runs on the HandlerThread started in initViews; capacityTask is posted here so the register
     * read stays off the UI thread.
     */
    private Handler workHandler;
    
    // register address -> capability code of each enum entry, in entry order
    private static SparseArray<int[]> maskIndexes;

    static {
        maskIndexes = new SparseArray<>();
        // Entry i of the option string is kept only if the i-th code here is supported; the list
        // has four codes, so the option string for this address needs at least four entries.
        maskIndexes.put(42180, new int[]{42180, 42186, 42185, 42187});
    }
    
    /**
     * initViews must run before loadExtras, because the loader thread needs appContext and may
     * post to workHandler, and both are set there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        
        initViews();
        
        loadExtras();
        
        settingList.setOnItemClickListener(new ItemClickHandler());
    }

    /**
     * Reads quick_setting on the UI thread, shows the loading spinner, and then parses the options
     * on a new thread, so nothing is drawn until message 1 arrives.
     */
    private void loadExtras() {
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
        Bundle bdl = getIntent().getExtras();
        if (bdl != null) {
            quickSetting = bdl.getBoolean("quick_setting", false);
        }
        
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The service is built before the extras checks, so it exists even when the method
                // returns early.
                deviceService = new AttrRangeService(EnumActivity.this, appContext);
                
                Intent intent = getIntent();
                if (intent == null)
                {
                    return;
                }
                
                Bundle data = intent.getExtras();
                if (data == null)
                {
                    return;
                }
                
                String enumVal = data.getString("enum_val");
                
                // When the device has only three RS485 ports, the five-port option list is
                // replaced by "no" plus ports 1 to 3.
                if (enumVal != null && enumVal.contains("4:RS485-4|5:RS485-5"))
                {
                    if (MyApplication.getInstance().isThreeRs485Port())
                    {
                        enumVal = "0:" + getResources().getString(R.string.status_no) + "|1:RS485-1|2:RS485-2|3:RS485-3";
                    }
                }
                
                registerAddress = data.getInt("registerAddress");
                addrLength = data.getInt("addrLength");
                modLength = data.getInt("modLength");
                attrName = data.getString("attr_name");
                fromActivity = data.getString("from");

                readGroupId(fromActivity, data);
                
                position = data.getInt("position");
                // The "attrNo" extra must be a decimal string; a missing or non-numeric value
                // throws here on the loader thread.
                attrNo = Integer.valueOf(data.getString("attrNo"));
                
                // The time zone picker builds its options from UtcSelector instead of the option
                // string.
                if (12291 == attrNo)
                {
                    buildEnumItems();
                }
                else
                {
                    String maskedEnumVal = maskEnumVal(enumVal);
                    
                    loadEnumItems(position,maskedEnumVal);
                }

                // For this attribute, capacityTask sends message 1 itself after trimming the list,
                // so the direct message is only sent in the other case.
                if (attrNo == InverterConfig.getRegisterAddress12072()) {
                    sortByName();
                    if (workHandler != null) {
                        workHandler.post(capacityTask);
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.sendEmptyMessage(1);
                    }
                }
            }
        }).start();
    }

    /**
     * Orders options by attr_name with String.compareTo, which is case-sensitive and
     * lexicographic; a map without attr_name throws.
     */
    private void sortByName() {
        Collections.sort(itemList, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareAttrName((HashMap<String,String>)o1,(HashMap<String,String>)o2);
            }
            public int compareAttrName(HashMap<String,String> hashmap1,HashMap<String,String> hashmap2){
                return hashmap1.get("attr_name").compareTo(hashmap2.get("attr_name"));
            }
        });
    }
    
    /**
     * Pairs each UTC description with the value at the same index, so getUtcValues must be at
     * least as long as getUtcDetails.
     */
    private void buildEnumItems()
    {
        UtcSelector us = new UtcSelector("");
        String[] utcTimeZone = us.getUtcDetails();
        String[] utcIntVal = us.getUtcValues();
        
        for (int i = 0; i < utcTimeZone.length; i++)
        {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("attr_datatype", ItemTypes.ItemType.enumType.toString());
            map.put("enum_value", utcIntVal[i]);
            map.put("attr_id", "" + attrNo);
            map.put("attr_name", utcTimeZone[i]);
            map.put("attr_datatype", ItemTypes.ItemType.enumType.toString());
            map.put("position", "" + position);
            map.put("attr_id", "" + attrNo);
            itemList.add(map);
        }
    }
    
    /**
     * Applies only under protocol v3 and to addresses listed in maskIndexes. For example,
     * "0:A|1:B|2:C|3:D" with supported codes 42180 and 42185 keeps entries 0 and 2, builds
     * "0:A|2:C|", and trims the trailing bar to give "0:A|2:C". If no code is supported the
     * builder is empty, length is -1 and clamped to 0, and the result is "".
     */
    private String maskEnumVal(String enumVal) {
        String maskedEnumVal = enumVal;
        if ("v3".equalsIgnoreCase(MyApplication.getProtocolVersion())) {
            ArrayList<Integer> codes = DeviceCapabilityService
                    .getSupportedCodes(this, getResources().getStringArray(R.array.parameter_mask));
            
            int[] indexes = maskIndexes.get(registerAddress);
            if (indexes != null && indexes.length > 0) {
                String[] entryArr = maskedEnumVal.split("\\|");
                StringBuilder maskedEnumBuilder = new StringBuilder();
                
                // keep only the entries whose capability code the device supports
                for (int i = 0; i < indexes.length; i++) {
                    if (codes.contains(indexes[i])) {
                        maskedEnumBuilder.append(entryArr[i]).append("|");
                    }
                }
                
                String strCopy = maskedEnumBuilder.toString();
                int length = maskedEnumBuilder.length() - 1;
                maskedEnumVal = strCopy.substring(0, length > 0 ? length : 0);
            }
        }
        return maskedEnumVal;
    }
    
    /**
     * Builds two parallel arrays from the same string and sends both through the same filters so
     * their indexes stay aligned. After the split loop, valArr holds labels and enumList holds
     * codes; for example, "0:Off|1:On" gives ["Off","On"] and ["0","1"].
     */
    private void loadEnumItems(int position, String enumVal)
    {
        String[] valArr = null;
        String[] enumList = null;
        if (enumVal != null)
        {
            valArr = enumVal.split("\\|");
            enumList = enumVal.split("\\|");
            V3ModelFilter v3ModelFilter = new V3ModelFilter();
            valArr = v3ModelFilter.filterEnumOptions(registerAddress, valArr);
            enumList = v3ModelFilter.filterEnumOptions(registerAddress, enumList);
            FusionHomeEnumFilter fusionFilterObj = new FusionHomeEnumFilter();
            valArr = fusionFilterObj.filterEnumOptions(registerAddress, valArr);
            enumList = fusionFilterObj.filterEnumOptions(registerAddress, enumList);
        }

        if (valArr != null && enumList != null)
        {
            for (int i = 0; i < valArr.length; i++)
            {
                // Skips empty entries, such as the single "" that splitting an empty masked string
                // produces.
                if (valArr[i] == null || valArr[i].equals(""))
                {
                    continue;
                }
                String[] vals;
                // Attribute 6085 separates code and label with "~" instead of ":". An entry
                // without the separator keeps its whole text in both arrays.
                if (attrNo == 6085)
                {
                    vals = valArr[i].split("~");
                }
                else
                {
                    vals = valArr[i].split(":");
                }
                if (vals.length >= 2)
                {
                    valArr[i] = vals[1];
                    enumList[i] = vals[0];
                }
            }

            // On device type 3, one attribute loses the option at index 3, and 16003 drops the
            // options from index 5 up, working from the end. Any exception is only logged, and the
            // arrays keep whatever was removed before it.
            if (3 == MyApplication.getDeviceType()) {
                try {
                    if (attrNo == ConstantUtil.getCode()) {
                        valArr = DeviceCapabilityService.removeElement(valArr, 3);
                        enumList = DeviceCapabilityService.removeElement(enumList, 3);
                    } else if (attrNo == 16003) {
                        for (int i = valArr.length; i >= 5; i--)
                        {
                            valArr = DeviceCapabilityService.removeElement(valArr, i);
                            enumList = DeviceCapabilityService.removeElement(enumList, i);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.logInfo("Exception :" + e.getMessage());
                }
            }
            
            // Index 2 is removed unless the caller's position is 2.
            if (attrNo == 60193)
            {
                valArr = filterByPosition(valArr);
                enumList = filterByPosition(enumList);
            }
            
            // This runs on the loader thread, so the title is set through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (titleView != null)
                    {
                        titleView.setText(attrName);
                    }                     
                }
            });
            
            // The removal depends on this.position, the caller's row, and not on the method
            // parameter of the same name.
            for (int i = 0; i < delayAttrIds.length; i++) {
                if (attrNo == delayAttrIds[i]) {
                    if (this.position != 0) {
                        valArr = DeviceCapabilityService.removeElement(valArr, 0);
                        enumList = DeviceCapabilityService.removeElement(enumList, 0);
                    }
                }
            }

            for (int i = 0; i < valArr.length; i++)
            {
                if (valArr[i].equals(""))
                {
                    continue;
                }
                boolean isTimeZoneType = false;
                // The time zone attribute stores its label as "name#value". "A#B" gives attr_name
                // A and attr_value B; any other split count leaves both keys unset.
                isTimeZoneType = (attrNo == InverterConfig.getErrorCode9005()) ? true : false;
                
                if (isTimeZoneType) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("attrNo", "" + attrNo);
                    map.put("attr_datatype", ItemTypes.ItemType.timeZoneType.toString());
                    map.put("position", "" + position);
                    map.put("attr_id", "" + attrNo);
                    map.put("enum_value", enumList[i]);
                    String attrNames[] = valArr[i].split("#");
                    if (2 == attrNames.length) {
                        map.put("attr_name", attrNames[0]);
                        map.put("attr_value", attrNames[1]);
                    }
                    itemList.add(map);
                } else {
                    // Despite its name, bEnable true means the option is hidden: for the isolation
                    // attribute and the two no-zero attributes, the option with code "0" is left
                    // out.
                    boolean bEnable = (InverterConfig.getIsolationRegister() == attrNo
                        || InverterConfig.getFirstNoZeroAttrId() == attrNo
                        || InverterConfig.getSecondNoZeroAttrId() == attrNo) &&
                        "0".equals(enumList[i]);
                    if (!bEnable) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("attr_name", valArr[i]);
                        map.put("attr_datatype", ItemTypes.ItemType.enumType.toString());
                        map.put("position", "" + position);
                        map.put("enum_value", enumList[i]);
                        map.put("attr_id", "" + attrNo);
                        itemList.add(map);
                    }
                }
            }
        }
    }

    /**
     * Keeps index 2 only when the caller's position is 2; otherwise it removes it through
     * removeElement.
     */
    private String[] filterByPosition(String[] valArr) {
        return position != 2 ? DeviceCapabilityService.removeElement(valArr, 2) : valArr;
    }

    private void readGroupId(String from, Bundle bundle) {
        // The literal is the receiver, so this matches when from equals the name or is any tail of
        // it, such as "Setting" for "EMISetting"; a null from throws.
        if ("InverterateConfigureActivity".endsWith(from)
            || "EMISetting".endsWith(from)) {
            groupId = bundle.getString("groupId");
        }
    }
    
    /**
     * Looks up the views, keeps the refresh button hidden until a capacity read fails, and starts
     * the worker thread behind workHandler.
     */
    private void initViews()
    {
        LinearLayout mlayout = (LinearLayout)findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mlayout);
        
        settingList = (MyListView)findViewById(R.id.setting_list);
        backButton = (ImageView)findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        refreshButton = (ImageView)findViewById(R.id.head_layout_id).findViewById(R.id.skip_layout);
        refreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.refresh_btn));
        refreshButton.setVisibility(View.GONE);
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                workHandler.post(capacityTask);
            }
        });
        clickEnabled = true;
        HandlerThread thread = new HandlerThread("EnumActivity");
        thread.start();
        workHandler = new Handler(thread.getLooper());
        titleView = (TextView)findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        settingList.setPullRefreshEnable(false);
        settingList.setPullLoadEnable(false);
        settingList.setDivider(null);
        appContext = this;
        
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
    
    /**
     * Decides for a clicked option whether to warn first, confirm first, return the choice to the
     * caller, or write it at once.
     */
    private class ItemClickHandler implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
        {

            // Rapid repeat clicks and clicks during an unfinished setting are dropped.
            if (ClickDebouncer.isRapidClick())
            {
                return;
            }

            if (false == clickEnabled)
            {
                return;
            }

            final View enumNameView = view.findViewById(R.id.enum_name_view);
            // A row whose name view is tagged Boolean false is treated as disabled and ignores
            // clicks; a missing or non-Boolean tag allows the click.
            if (enumNameView != null && enumNameView.getTag() != null && enumNameView.getTag() instanceof Boolean)
            {
                if(!((Boolean)enumNameView.getTag()))
                {
                    return;
                }
            }

            // Cleared so later clicks are ignored until this click has been handed off.
            clickEnabled = false;

            // Each flag matches one attribute, and only the first matching branch below supplies
            // the warning text.
            boolean isCut = (InverterConfig.getIsolationRegister() == attrNo || 7004 == attrNo || 8002 == attrNo)? true : false;
            boolean isPvType = (InverterConfig.getPvModuleTypeRegister() == attrNo) ? true : false;
            boolean isRs485PortUse = (InverterConfig.getRs485PortUseAttrId() == attrNo) ? true : false;
            boolean isPowerNet = (InverterConfig.getRegisterAddress12072() == attrNo) ? true : false;
            boolean isOutputType = (InverterConfig.getRegisterAddress12073() == attrNo) ? true : false;
            boolean isAdtivePower = (InverterConfig.getPqModeRegister() == attrNo) ? true : false;
            boolean isGroupConnType = (InverterConfig.getStringConnectionRegister() == attrNo) ? true : false;
            boolean isStrongadaptability = (InverterConfig.getStrongAdaptabilityAttrId() == attrNo) ? true : false;

            boolean showDialog = false;
            String dialogMsg = "";
            if (isCut) {
                showDialog = true;
                dialogMsg = appContext.getResources().getString(R.string.change_cut_setting);
            } else if (isPvType) {
                showDialog = true;
                dialogMsg = appContext.getResources().getString(R.string.change_pvtype_setting);
            } else if (isRs485PortUse) {
                showDialog = true;
                dialogMsg = appContext.getResources().getString(R.string.rs485_port_use);
                // relogin is set as soon as the warning is built, before the user confirms it.
                relogin = true;
            }else if (isPowerNet && !MyApplication.getInstance().isPowerNetTipSkipped()) {
                showDialog = true;
                dialogMsg = quickSetting ? appContext.getResources().getString(R.string.change_powernet_quick_setting)
                                         : appContext.getResources().getString(R.string.change_powernet_setting);
            } else if (isOutputType) {
                showDialog = true;
                dialogMsg = appContext.getResources().getString(R.string.change_output_type_setting);
            } else if (isAdtivePower){
                showDialog =true;
                dialogMsg = appContext.getResources().getString(R.string.change_pq_setting);
            } else if (isGroupConnType) {
                showDialog = true;
                dialogMsg = appContext.getResources().getString(R.string.change_group_conn_type_setting);
            } else if (isStrongadaptability) {
                showDialog = true;
                dialogMsg = appContext.getResources().getString(R.string.change_strongadaptability_setting);
            }
            // Only the positive button writes the value; any earlier warning is dismissed first so
            // that at most one is open. clickEnabled is restored right after show(), because the
            // dialog cannot be cancelled and only ends through its own buttons.
            if (showDialog) {
                if (warnDialog != null && warnDialog.isShowing()) {
                    warnDialog.dismiss();
                }

                warnDialog = new TipDialog(appContext, appContext.getResources().getString(R.string.set_dialog_warn), dialogMsg, true, true) {
                    @Override
                    public void onPositiveClick() {
                        dismiss();
                        applySetting(position);
                    }
                };
                warnDialog.setCanceledOnTouchOutside(false);
                warnDialog.setCancelable(false);
                warnDialog.show();
                clickEnabled = true;
            } else if (registerAddress == 42003 && position == 2) {
                String info = getString(R.string.this_enable_hint);
                showConfirmDialog(info, position);
                clickEnabled = true;
            } else if (60261 == attrNo
                    || 60266 == attrNo
                    || 12072 == attrNo) {
                     // these attributes are returned to the caller instead of being written here
                     Intent intent = new Intent();
                     Map<String, String> map = (HashMap<String, String>)parent.getItemAtPosition(position);
                     intent.putExtra("attr_name", map.get("attr_name"));
                     intent.putExtra("attr_id", map.get("attr_id"));
                     // The "position" extra carries the option's enum code, not its row index.
                     intent.putExtra("position", map.get("enum_value"));
                     setResult(200, intent);
                     finish();
            } else {
                applySetting(position);
            }
        }
    }

    /**
     * Shown when the rated capacity read fails: Refresh posts capacityTask again and Cancel closes
     * the screen.
     */
    private void showRefreshDialog() {
        ConfirmDialog dialog = new ConfirmDialog(EnumActivity.this
                , getString(R.string.inverter_capacity_failed)
                , getString(R.string.refresh)
                , getString(R.string.cancle), true)
            {
                @Override
                public void onYesClick() {
                    super.onYesClick();
                    workHandler.post(capacityTask);
                }

                @Override
                public void onNoClick() {
                    super.onNoClick();
                    finish();
                }
            };
        dialog.setCancelable(false);
        dialog.show();
    }

    private void hideLoading() {
        if (ProgressUtil.isShowing()) {
            ProgressUtil.hideProgress();
        }
    }

    /**
     * Confirmation without a title; only the positive button writes the setting.
     */
    private void showConfirmDialog(String info, final int position) {
        TipDialog dialog = new TipDialog(appContext, info, true, true) {
            @Override
            public void onPositiveClick() {
                applySetting(position);
                dismiss();
            }
        };
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Runs on the UI thread and reads the clicked row from the list adapter by position. The row's
     * maps give selectedValue and selectedAttrValue, then checkSettingAllowed runs, and then the
     * value is written off the UI thread.
     */
    private void applySetting(final int position){
        ProgressUtil.showProgress(getResources().getString(R.string.set_config_msg), false);

        if (null == settingList) {
            ProgressUtil.hideProgress();
            clickEnabled = true;
            return;
        }
        
        HashMap<String, String> map = null;
        Object tmpMap = settingList.getItemAtPosition(position);
        if (null != tmpMap)
        {
            map  = (HashMap<String, String>)tmpMap;
        }
        if (null != map && map.size() != 0)
        {
            selectedValue = InverterConfig.trimToEmpty(map.get("enum_value"));

            // the enum index is mapped to the value the device expects
            if (registerAddress == 40082
                && attrNo == 8012) {
                int setTime = 0;
                try
                {
                    setTime = Integer.parseInt(selectedValue);
                }
                catch (NumberFormatException e)
                {
                    LogUtils.logInfo("method name --> onItemClick :" + e.getMessage());
                    setTime = 1;
                }
                switch (setTime) {
                    case 0:
                        selectedValue = "3";
                        break;
                    case 1:
                        selectedValue = "6";
                        break;
                    case 2:
                        selectedValue = "9";
                        break;
                    case 3:
                        selectedValue = "12";
                        break;
                    case 4:
                        selectedValue = "15";
                        break;
                }

            }

            LogUtils.logInfo("select value:" + selectedValue);

            // For the time zone attribute the returned label joins name and value with '#', the
            // same format the row was split from.
            String attId = "" + InverterConfig.getErrorCode9005();
            if (null != map.get("attrNo") && attId.equals(map.get("attrNo"))) {
                selectedAttrValue = map.get("attr_name") + "#" + map.get("attr_value");
            } else {
                selectedAttrValue = map.get("attr_name");
            }
        }
        
        LogUtils.logInfo("select attrName:" + selectedAttrValue);
        
        // On rejection the spinner is hidden and clicks are re-enabled; checkSettingAllowed has
        // already shown the reason.
        if (!checkSettingAllowed())
        {
            ProgressUtil.hideProgress();
            clickEnabled = true;
            return;
        }
        
        // Attribute 10001 is never written to the device. The chosen index goes into the
        // application and the preferences, and success is reported straight away; a non-numeric
        // code is stored as 0.
        if (10001 == attrNo )
        {
            if (uiHandler != null)
            {
                Message msg = uiHandler.obtainMessage();
                msg.what = 3;
                int count = 0;
                try
                {
                    count = Integer.parseInt(selectedValue);
                }
                catch (NumberFormatException e)
                {
                    LogUtils.logInfo("" + e.toString());
                }
                MyApplication.setProtocolIndex(count);
                PreferenceUtil.putValue(appContext, "incomeCoin", "" + count);
                uiHandler.sendMessage(msg);
            }
            
        }
        else
        {
            // The write blocks on device communication, so it runs on its own thread and reports
            // back only through uiHandler.
            new Thread() {
                @Override
                public void run() {
                    Message msg;
                    if(null == deviceService) {
                        deviceService = new AttrRangeService(EnumActivity.this, appContext);
                    }
                    RegisterData data = deviceService.fetchRegisterValue(registerAddress, addrLength, selectedValue
                            , modLength);
                    LogUtils.reportSuccess("Configuration Parameters: " + attrName + "-> [" + selectedAttrValue
                            + "," + selectedValue + "]  Result->" + data.isSuccess());
                    if (data.isSuccess()) {

                        String capacity = null;
                        // After a successful write of 9006, the chosen code is also stored through
                        // InverterConfig.setTimeoutCount, so it must be numeric.
                        if (9006 == attrNo)
                        {
                            int chargingMode = 0;
                            chargingMode = Integer.parseInt(selectedValue);
                            InverterConfig.setTimeoutCount(chargingMode);
                        } else if (InverterConfig.getPqModeRegister() == attrNo) {
                            RegisterReader2 reader = new RegisterReader2();
                            int addr = DeviceUtil.getPowAddr(null);
                            RegisterData powerData = reader.readRegisterByAddress(EnumActivity.this
                                    , addr, 4, 2, 10);
                            if (powerData.isSuccess()) {
                                capacity = powerData.getData();
                            }
                        }

                        if (uiHandler != null) {
                            msg = uiHandler.obtainMessage();
                            msg.what = 3;
                            // For the Admin user, success on 14028 is reported after 5 seconds and
                            // on 12072 after 12 seconds; every other success is reported at once.
                            if (14028 == attrNo
                                    && MyApplication.getOrLoadUserName().equals("Admin")) {
                                uiHandler.sendMessageDelayed(msg, 5000);
                            } else if(12072 == attrNo
                            		&& MyApplication.getOrLoadUserName().equals("Admin")) {
                                uiHandler.sendMessageDelayed(msg, 12000);
                            } else if(InverterConfig.getPqModeRegister() == attrNo
                                    && MyApplication.getOrLoadUserName().equals("Admin")) {
                                msg.obj = capacity;
                                uiHandler.sendMessage(msg);
                            }
                            else {
                                uiHandler.sendMessage(msg);
                            }
                        }
                    } else if (uiHandler != null) {
                        msg = uiHandler.obtainMessage();
                        // A failed write of 9000 only shows a toast (message 6) and keeps the
                        // screen open. Every other failure returns the error to the caller through
                        // message 4.
                        if (9000 == attrNo) {
                            msg.what = 6;
                            msg.arg1 = R.string.cant_support_emi;
                        } else {
                            msg.obj = data.getErrMsg();

                            // On device type 0, exception code "3" is replaced by a
                            // version-not-supported text, and code "1" on 12515 by a plain
                            // send-failed text.
                            if (0 == MyApplication.getDeviceType()) {
                                LogUtils.logInfo("getExcepCode:" + data.getExcepCode());
                                if ("3".equals(data.getExcepCode())) {
                                    LogUtils.logInfo("current version dont support!");
                                    msg.obj = getString(R.string.send_fail_v);
                                }
                                if (attrNo == 12515 && "1".equals(data.getExcepCode())) {
                                    msg.obj = getString(R.string.send_fail);
                                }
                            }

                            msg.what = 4;
                        }
                        uiHandler.sendMessage(msg);
                    }

                    clickEnabled = true;
                }
            }.start();
        }
        
        // This runs on the UI thread right after the worker starts, so clickEnabled is true again
        // before the write ends; only the debounce and dialogs guard against a second click during
        // the write.
        clickEnabled = true;
    }

    /**
     * Runs on workHandler after a 300 ms pause. It reads the rated capacity register, asks
     * deviceService which option codes that capacity allows, and sends message 1 on success or
     * message 5 with the error on failure. Group "27" uses address 40710 and the Sun8000 mapping
     * instead of DeviceUtil's address and getRatedCapacity.
     */
    Runnable capacityTask = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait befor get invert capacity" + e.getMessage());
            }
            ProgressUtil.showProgress(getResources().getString(R.string.loading_data), true);
            waitForReadEnd();
            RegisterReader2 reader = new RegisterReader2();
            int addr = DeviceUtil.getSun2000CaptionAddr(null);
            if(!TextUtils.isEmpty(groupId) && "27".equals(groupId))
            {
                addr = 40710;
            }
            RegisterData ratedCapacityData = reader.readRegisterByAddress(EnumActivity.this
                    , addr, 1, 1, 1);
            if (ratedCapacityData.isSuccess() && null != ratedCapacityData.getData()) {
                String enumRatedCapacity = ratedCapacityData.getData();
                LogUtils.logInfo("enumRatedCapacity:" + enumRatedCapacity);
                List<String> list;
                if(!TextUtils.isEmpty(groupId) && "27".equals(groupId))
                {
                    list = deviceService.getRatedCapacitySun8000(enumRatedCapacity);
                }
                else {
                    list = deviceService.getRatedCapacity(enumRatedCapacity);
                }
                // drop the options that the rated capacity does not allow
                if (!"v3".equals(MyApplication.getEquipVersion())) {
                    for (int i = 0; i < itemList.size(); ) {
                        boolean isEnable = false;
                        for (int k = 0; k < list.size(); k++) {
                            if (InverterConfig.trimToEmpty(itemList.get(i).get("enum_value"))
                                    .equals(InverterConfig.trimToEmpty(list.get(k)))) {
                                isEnable = true;
                                break;
                            }
                        }

                        if (!isEnable) {
                            itemList.remove(i);
                        } else {
                            i++;
                        }
                    }
                }

                Message msg = new Message();
                msg.what = 1;
                uiHandler.sendMessage(msg);
            }
            else {
                Message msg = new Message();
                msg.obj = ratedCapacityData.getErrMsg();
                msg.what = 5;
                uiHandler.sendMessage(msg);
                LogUtils.logNotice("get Rated capacity fail:" + ratedCapacityData.getErrMsg());
            }
        }
    };

    /**
     * Created on the UI thread, so every message is handled there. Messages 1 and 2 build or
     * refresh the adapter, 3 is success, 4 is write failure, 5 is capacity read failure, and 6 is
     * a toast that keeps the screen open.
     */
    private Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            
            switch(msg.what)
            {
                // Each create method acts only for its own caller name, so at most one adapter is
                // installed; any other caller gets none.
                case 1: {
                    createSettingAdapter();
                    createSlConfigAdapter();
                    createInverterateAdapter();
                    createEmiAdapter();

                    refreshButton.setVisibility(View.GONE);
                    hideLoading();
                    break;
                }
                case 2:
                {
                    notifySettingAdapter();
                    notifySlConfigAdapter();
                    notifyInverterateAdapter();
                    notifyEmiAdapter();
                    
                    refreshButton.setVisibility(View.GONE);
                    hideLoading();
                    break;
                }
                // Returns the chosen label, plus attr_id for attribute 12072. The relogin notice
                // is shown before the screen closes.
                case 3:
                {
                    String toastMsg = appContext.getResources().getString(R.string.set_success);

                    showReloginNotice();
                    
                    Intent intent = new Intent();
                    intent.putExtra("attr_value", selectedAttrValue);
                    if(attrNo == 12072)
                    {
                        intent.putExtra("attr_id", ""+attrNo);
                    }
                    setResult(200, intent);
                    
                    ToastUtil.showToast(toastMsg);
                    refreshButton.setVisibility(View.GONE);
                    hideLoading();
                    finish();
                    break;
                }
                case 4:
                {
                    // relogin is cleared so no relogin notice is shown after a failed write;
                    // msg.obj must be non-null here.
                    relogin = false;
                    Intent intent = new Intent();
                    intent.putExtra("error_msg", msg.obj.toString());
                    setResult(200, intent);

                    refreshButton.setVisibility(View.GONE);
                    hideLoading();
                    finish();
                    break;
                }
                case 5: {
                    // The refresh button stays visible so the capacity read can be retried after
                    // the dialog is closed.
                    refreshButton.setVisibility(View.VISIBLE);
                    hideLoading();
                    showRefreshDialog();
                    break;
                }
                case 6:
                    {
                        ToastUtil.showToast(getString(msg.arg1));
                        refreshButton.setVisibility(View.GONE);
                        hideLoading();
                    }
                break;
                default:
                    break;
            }
        }

        private void showReloginNotice() {
            if (relogin) {
                ExitConfirmUtil.showExitConfirm(appContext, appContext.getString(R.string.cmd_ok_relogin), true);
            }
        }

        private void notifyEmiAdapter() {
            if (fromActivity != null
                    && fromActivity.equals("EMISetting")) {
                emiAdapter.notifyDataSetChanged();
            }
        }

        private void notifyInverterateAdapter() {
            if (fromActivity != null
                    && fromActivity.equals("InverterateConfigureActivity")) {
                inverterateAdapter.notifyDataSetChanged();
            }
        }

        // SLConfigureSettingActivity shares inverterateAdapter, because createSlConfigAdapter
        // stores its adapter in that field.
        private void notifySlConfigAdapter() {
            if (fromActivity != null
                    && fromActivity.equals("SLConfigureSettingActivity")) {
                inverterateAdapter.notifyDataSetChanged();
            }
        }

        private void notifySettingAdapter() {
            if (fromActivity != null && fromActivity.equals("SettingActivity")) {
                settingAdapter.notifyDataSetChanged();
            }
        }

        private void createEmiAdapter() {
            if (fromActivity != null
                    && fromActivity.equals("EMISetting")) {
                // Falls back to group 64 when groupId is missing or not a number, since
                // Integer.parseInt(null) also throws NumberFormatException.
                int gId = 64;
                try {
                    gId = Integer.parseInt(groupId);
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("EnumAc EMISetting groupId is error:" + e.getMessage());
                }
                emiAdapter = new EmiAdapter(EnumActivity.this, EnumActivity.this, itemList, uiHandler, gId);
                settingList.setAdapter(emiAdapter);
            }
        }

        private void createInverterateAdapter() {
            if (fromActivity != null
                    && fromActivity.equals("InverterateConfigureActivity")) {
                inverterateAdapter = new com.huawei.pv.inverterapp.ui.smartlogger.adapter.SettingAdapter(EnumActivity.this, EnumActivity.this, itemList, uiHandler);
                settingList.setAdapter(inverterateAdapter);
            }
        }

        private void createSlConfigAdapter() {
            if (fromActivity != null
                    && fromActivity.equals("SLConfigureSettingActivity")) {
                inverterateAdapter = new com.huawei.pv.inverterapp.ui.smartlogger.adapter.SettingAdapter(EnumActivity.this, EnumActivity.this, itemList, uiHandler);
                settingList.setAdapter(inverterateAdapter);
            }
        }

        private void createSettingAdapter() {
            if (fromActivity != null && fromActivity.equals("SettingActivity")) {
                settingAdapter = new SettingAdapter(EnumActivity.this, EnumActivity.this, itemList, uiHandler);
                settingList.setAdapter(settingAdapter);
            }
        }
    };
    
    /**
     * Returns false and shows a toast when the chosen value conflicts with other settings. It
     * relies on selectedValue and selectedAttrValue being set first, which applySetting does. For
     * 14177, value "6" is only allowed if a mounted device is registered under one of the two
     * listed keys.
     */
    private boolean checkSettingAllowed(){
        LogUtils.logInfo("checkPreventAnarrheaValue attId:" + attrNo);
        if(14177 == attrNo
                && selectedValue.equals("6")) {
            AttrRangeService service = new AttrRangeService(this, this);
            Map<?, ?> mountDeviceMap = service.getDeviceMountByGroup(false, false);
            service.release();
            LogUtils.logInfo("checkPreventAnarrheaValue mountDeviceMap :" + mountDeviceMap);
            boolean isMeter = false;
            if(mountDeviceMap != null && !mountDeviceMap.isEmpty()) {
                for( Map.Entry<?, ?> entry : mountDeviceMap.entrySet() ) {
                    String tmpAddr = (String) entry.getKey();
                    if(tmpAddr.equals("33033")
                            || tmpAddr.equals("33569")) {
                        isMeter = true;
                        break;
                    }
                }
            }
            LogUtils.logInfo("ACTIVE_POWER_CONTROL isMeter:" + isMeter);
            if(!isMeter) {
                ToastUtil.showToast(appContext
                        .getString(R.string.prevent_anarrhea_open_check_meter_tip));
                return false;
            }
        }
        
        // Attributes 60135 to 60138 each reject a non-zero choice whose label equals the cached
        // value of a paired attribute.
        if(60135 == attrNo) {
            if(!selectedValue.equals("0")
                    && InverterConfig.getCachedValue100().equals(selectedAttrValue)) {
                ToastUtil.showToast(appContext
                        .getString(R.string.prevent_anarrhea_control_port_tip));
                return false;
            }
        }
        if(60136 == attrNo) {
            if(!selectedValue.equals("0")
                    && InverterConfig.getCachedValue99().equals(selectedAttrValue)) {
                ToastUtil.showToast(appContext
                        .getString(R.string.prevent_anarrhea_control_port_tip));
                // Besides returning false, this branch hides the spinner and re-enables clicks
                // itself, as the caller also does.
                ProgressUtil.hideProgress();
                clickEnabled = true;
                return false;
            }
        }
        
        if(60137 == attrNo) {
            if(!selectedValue.equals("0")
                    && InverterConfig.getCachedValue102().equals(selectedAttrValue)) {
                ToastUtil.showToast(appContext
                        .getString(R.string.prevent_anarrhea_status_feedback_port_tip));
                return false;
            }
        }
        
        if(60138 == attrNo) {
            if(!selectedValue.equals("0")
                    && InverterConfig.getCachedValue101().equals(selectedAttrValue)) {
                ToastUtil.showToast(appContext
                        .getString(R.string.prevent_anarrhea_status_feedback_port_tip));
                return false;
            }
        }
        return true;
    }
    
    /**
     * Removes any pending capacityTask before quitting the worker looper, and releases the service
     * created for this screen.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        settingList = null;
        backButton = null;
        titleView = null;
        itemList = null;
        selectedValue = null;
        selectedAttrValue = null;
        attrName = null;
        settingAdapter = null;
        inverterateAdapter = null;
        if (null != workHandler) {
            workHandler.removeCallbacks(capacityTask);
            workHandler.getLooper().quit();
            workHandler = null;
        }
        if (deviceService != null)
        {
            deviceService.release();
            deviceService = null;
        }
    }
}
