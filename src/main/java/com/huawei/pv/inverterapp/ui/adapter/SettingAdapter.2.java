package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.SettingActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.SmartLoggerPatrolActivity;
import com.huawei.pv.inverterapp.util.CurrencyUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.RegisterIdMap;
import com.huawei.pv.inverterapp.util.ToastUtil;
import java.util.HashMap;
import java.util.List;

/**
 * SettingAdapter is Adapter class is used  Refresh the display list data.
 */
public class SettingAdapter extends BaseAdapter
{
    double cachedX = -1;

    double cachedY = -1;

    /**
     * Stays null until assigned, so the five gated enum options below start out enabled. They turn
     * grey only once this holds exactly "0".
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

    private String currentValue = "";

    private String enumTextB = "";
    
    private boolean clickEnabled = true;

    Context context;

    Activity activity;

    protected List<HashMap<String, String>> dataList;

    private LayoutInflater inflater;

    /**
     * Hides the soft keyboard of the given input field when the dialog is dismissed.
     */
    private static class KeyboardDismissListener
            implements DialogInterface.OnDismissListener
    {
        private final EditText editText;

        private KeyboardDismissListener(EditText editText1)
        {
            editText = editText1;
        }

         @Override
        public void onDismiss(DialogInterface dialog)
        {
            // Hides the input behavior
            InputMethodManager im = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // The input service is taken from the current activity, not from the dialog. Flags 0
            // hides the keyboard whether it was opened implicitly or explicitly.
            im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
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
        View enumView = setting_view;
        try
        {
            // Inflating with a null parent drops the layout_* attributes of the layout's root
            // element. The same holds for every inflate call in this adapter.
            enumView = inflater.inflate(R.layout.item_enum, null);
            TextView attrNameView = (TextView)enumView.findViewById(R.id.enum_name_view);
            LogUtils.logInfo("attrName ====" + attr_name);
            // The converted name is both displayed and compared with the stored names below. The
            // two must come out of the same conversion for the check mark to appear.
            String name = NumberFormatUtil.toDisplayName(attr_name);

            attrNameView.setText(name);
            if (attr_id != null)
            {
                // Only registers 14140, 10026, 6901, 14114 and 6122 are gated. When currentValue2
                // is "0" their options turn grey and clicking the row only shows the unsetting
                // message. Every other register, and any other value of currentValue2, gives a
                // black, enabled name.
                if (attr_id != null
                        && ("14140".equals(attr_id)
                                || "10026".equals(attr_id)
                                || "6901".equals(attr_id)
                                || "14114".equals(attr_id)
                                || "6122".equals(attr_id))
                        && currentValue2 != null 
                        && "0".equals(currentValue2))
                {
                    // This Boolean tag mirrors the state the colour shows: false for a greyed
                    // option, true for an enabled one.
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
                    // Enabled options get no click listener in this method.
                    attrNameView.setTag(true);
                    attrNameView.setTextColor(Color.parseColor("#000000"));
                }
                ImageView checkImg = (ImageView)enumView.findViewById(R.id.check_img);
                // This parse is the only thing inside the try that can throw
                // NumberFormatException. For a non-numeric attr_id, the name and colour are
                // already set, the check mark keeps its layout default, and the exception is only
                // logged. The branches below are tested in order. The first register getter that
                // equals this address decides which stored name is compared. If two getters
                // returned the same address, the later branch would never run.
                int register = Integer.parseInt(attr_id);
                // Marks the option that matches the current value of its register
                if (InverterConfig.getPowerNetRegister() == register)
                {
                    // Power net is the only comparison that trims the stored name and ignores
                    // case. " Grid " therefore marks an option shown as "grid". The other branches
                    // need an exact match.
                    LogUtils.logInfo("Database.getPowerNetName() == " + InverterConfig.getPowerNetName().trim());
                    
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
                    if (InverterConfig.getEnumName14138().equals(name))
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
                    if (InverterConfig.getEnumName14140().equals(name))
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
                    if (InverterConfig.getEnumName14139().equals(name))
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
                	// Register 10001 is matched by its literal address, not a getter, and its
                	// current name comes from CurrencyUtil instead of InverterConfig.
                	if(CurrencyUtil.getCurrencyName(context).equals(name))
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
                    if (InverterConfig.getEnumName14113().equals(name))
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
                    if (InverterConfig.getEnumName14114().equals(name))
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
                    if (InverterConfig.getEnumName6123().equals(name))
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
                    if (InverterConfig.getEnumName14115().equals(name))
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
                    if (InverterConfig.getEnumName6126().equals(name))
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
                    if (InverterConfig.getEnumName14118().equals(name))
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
                    if (InverterConfig.getEnumName14068().equals(name))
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
                    if (InverterConfig.getEnumName14125().equals(name))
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
                    if (InverterConfig.getEnumName14129().equals(name))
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
                    // Any register not listed above is matched through getEnumNameByRegister.
                    // Adding a dedicated branch is needed only when the name is kept somewhere
                    // else.
                    if (InverterConfig.getEnumNameByRegister(register).equals(name))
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
            LogUtils.logInfo("DataTypeEnumFun.enumType:" + ex.getMessage());
        }
        // When attr_id is null, the row still shows its name, but no colour, tag or check-mark
        // state is set.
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
        View textView;
        textView = inflater.inflate(R.layout.item_textview, null);
        ImageView refreshImg = (ImageView)textView.findViewById(R.id.refresh_img);
        refreshImg.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // The refresh icon hands only the row position to loadRegisterValue. The row is
                // rebuilt from dataList, not from the values captured here.
                loadRegisterValue(position);
            }
        });
        TextView textNameView = (TextView)textView.findViewById(R.id.setting_name_view);
        textNameView.setText(attr_name);
        TextView textDescription = (TextView)textView.findViewById(R.id.setting_description_view);
        textDescription.setText(attr_value);
        // Only the exact string "false" marks a failed read. A null or any other value leaves the
        // default colour and keeps the refresh icon hidden.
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
        View settingView;
        settingView = inflater.inflate(R.layout.item_setting, null);
        ImageView settingImg = (ImageView)settingView.findViewById(R.id.setting_img);
        
        TextView textNameView = (TextView)settingView.findViewById(R.id.setting_name);
        textNameView.setText(attr_name);
        // type must not be null, because this first comparison calls equals on it. An unknown code
        // leaves the icon background from the layout.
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
        // When isSucAsyn is neither "true" nor "false", none of the branches above run. The value
        // stays empty and the switch keeps its layout background with no tag.
        textvalueView.setText("");
        Button slipSwitchButton = (Button)slipSwitchView.findViewById(R.id.setting_slip_switch_view);
        
        HashMap<String, String> map = dataList.get(position);
        // The shown name comes from the map, not from the attr_name parameter. The parameter only
        // reaches the click listener.
        textNameView.setText(map.get("attr_name"));
        
        if (isSucAsyn != null && isSucAsyn.equals("true"))
        {
            String value = "";
            // Prefixing with "" turns a missing value into the text "null". That text matches none
            // of the cases below and so shows the switch as off.
            value += map.get("attr_value");
            
            // "0" and "1" are compared untrimmed, while 65535 is trimmed. " 1" therefore shows as
            // off, but " 65535" shows as not available.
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
            // After a failed read the switch is always hidden. isSwitchStatus decides between the
            // not-available look and the red raw value with a refresh icon.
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
        if ("14078".equals(map.get("attr_id")))
        {
            // Register 14078 may be switched only when row 0 holds "2" or the equipment version is
            // "v3". Row 0 always exists whenever any row is bound. The version is compared with
            // "v3" as the receiver, so a null version just fails the test.
            if ("2".equals(dataList.get(0).get("attr_value")) || "v3".equals(MyApplication.getEquipVersion()))
            {
                textNameView.setTextColor(ContextCompat.getColor(context, R.color.color_black));
                slipSwitchButton.setOnClickListener(new SlipSwitchClickListener(position, type, control_register, ctrArr, attr_name));
            }
            else
            {
                // Here the switch gets no listener. The whole row only shows the unsetting
                // message.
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
            // Every switch other than 14078 is clickable, including one already hidden as not
            // available.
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
        button.setVisibility(View.GONE);
        refreshView.setVisibility(View.GONE);
        nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
        valueView.setText("NA");
        valueView.setVisibility(View.VISIBLE);
        // This replaces any earlier click listener on the item, so the row only ever answers with
        // the unsetting message.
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
        View buttonView;
        buttonView = inflater.inflate(R.layout.item_button, null);
        TextView textNameView = (TextView)buttonView.findViewById(R.id.setting_name_view);
        textNameView.setText(attr_name);
        ImageButton buttonButton = (ImageButton)buttonView.findViewById(R.id.setting_button_view);
        String registerId = dataList.get(position).get("attr_id");
        // attr_id must be numeric when present, because parseInt here is not guarded. For ids in
        // this group, activity must be a SettingActivity, or the cast below fails.
        if (registerId!= null && RegisterIdMap.registerGroups.get("attr_id").contains(Integer.parseInt(registerId)))
        {
            setButtonState(buttonButton, ((SettingActivity)activity).isFirstSetting());
        }
        if ("14085".equals(registerId))
        {
            // For 14085 the button row built above is discarded and replaced by a page row. That
            // page row gets no click listener.
            View settingView;
            settingView = inflater.inflate(R.layout.next_page, null);
            TextView textNameView1 = (TextView)settingView.findViewById(R.id.title_name);
            textNameView1.setText(attr_name);
            return settingView;
        }
        else if ("14080".equals(registerId))
        {
            View settingView;
            settingView = inflater.inflate(R.layout.next_page, null);
            TextView textNameView1 = (TextView)settingView.findViewById(R.id.title_name);
            textNameView1.setText(attr_name);
            settingView.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    // 14080 leaves the button row unused and opens the patrol screen. The screen
                    // is told it was started for an inverter.
                    Intent intent = new Intent(context, SmartLoggerPatrolActivity.class);
                    intent.putExtra("isInverter", true);
                    context.startActivity(intent);
                }
            });
            return settingView;
        }
        else if ("14079".equals(registerId))
        {
            // Unlike 14078, the gate for 14079 ignores the equipment version and checks only
            // whether row 0 holds "2". When the gate fails, the whole row shows the unsetting
            // message.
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
        // Every id reaching this point except 12526 gets a ButtonClickListener on the button,
        // 14079 included. 12526 is shown grey and its button gets no listener.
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
}
