/*
 * Shows a chooser dialog whose row labels depend on a mode: mode 0 offers Bluetooth, USB and Wi-Fi
 * connection rows, mode 1 relabels the first two rows as script choices, and mode 2 relabels them
 * as export file types. The constructors store either the mode or a preselected value. onCreate
 * inflates the layout, wires the click listeners and prechecks a radio button through initViews,
 * then applies landscape scaling. A row click dismisses the dialog and then calls one of the
 * public select methods, which mark a radio button only in mode 1.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.ToolSetActivity;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

/**
 * 描述:  选择不同的连接方式
 */
public class ConnectionDialog extends Dialog
    implements View.OnClickListener
{
    private TextView titleText;
    
    private TextView radio1Text;
    
    private TextView radio2Text;
    
    private RadioButton bluetoothRadio;
    
    private RadioButton usbRadio;
    
    private RadioButton pidScriptRadio;
    
    private TextView pidScriptLine;
    
    private RelativeLayout pidScriptLayout;
    
    private TextView wifiText;
    
    private RadioButton wifiRadio;
    
    private LinearLayout layout;
    
    /**
     * Shared landscape screen adapter; onCreate passes the root layout to it after all views have
     * been looked up and relabelled.
     */
    private ScreenAdapter themeHelper = ScreenAdapter.getLandscape();
    
    private Context context;
    
    /**
     * Preselected option as a string, where "0" checks Bluetooth, "1" USB and "2" Wi-Fi; it stays
     * null with the mode constructor, so nothing is prechecked there.
     */
    private String selectedValue;
    
    /**
     * Picks the dialog variant: 0 (default) keeps the connection labels, 1 shows script choices
     * and 2 shows export file choices; the select methods act only when this is 1.
     */
    private int mode = 0;
    
    /**
     * 构造方法
     * 
     * @param context 构造参数
     * @param mode 对话框模式
     */
    public ConnectionDialog(Context context, int mode)
    {
        // selectedValue stays null in this variant, so initViews prechecks no radio button.
        super(context, R.style.dialog);
        this.context = context;
        this.mode = mode;
    }
    
    /**
     * 构造方法
     * 
     * @param context 构造参数
     * @param selectedValue 当前选中的连接方式
     */
    public ConnectionDialog(Context context, String selectedValue)
    {
        // mode stays 0 in this variant, so the layout's connection labels are kept and the select
        // methods do nothing.
        super(context, R.style.dialog);
        this.context = context;
        this.selectedValue = selectedValue;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sel_conn_dialog);
        // initViews must run after setContentView because every lookup it makes uses findViewById
        // on the inflated layout.
        initViews(context);
        layout = (LinearLayout) findViewById(R.id.mm_layout);
        themeHelper.adjustView(layout);
    }
    
    private void initViews(Context context)
    {
        // On the tool set screen the Wi-Fi row and its divider are hidden, leaving only Bluetooth
        // and USB.
        if (context instanceof ToolSetActivity)
        {
            // 如果是工具集,就不显示wifi了
            hideWifi();
        }
        titleText = (TextView) findViewById(R.id.sel_title);
        radio1Text = (TextView) findViewById(R.id.sel_radio1);
        radio2Text = (TextView) findViewById(R.id.sel_radio2);
        
        pidScriptLine = (TextView) findViewById(R.id.pid_script_line);
        pidScriptLayout = (RelativeLayout) findViewById(R.id.pid_script_layout);
        pidScriptLayout.setOnClickListener(this);
        pidScriptRadio = (RadioButton) findViewById(R.id.radio_pid_script);
        
        findViewById(R.id.conn_bluetooth).setOnClickListener(this);
        findViewById(R.id.conn_usb).setOnClickListener(this);
        bluetoothRadio = (RadioButton) findViewById(R.id.radio_bluetooth);
        usbRadio = (RadioButton) findViewById(R.id.radio_usb);
        wifiText = (TextView) findViewById(R.id.sel_radiowifi);
        // 这里选择wifi
        wifiRadio = (RadioButton) findViewById(R.id.radio_wifi);
        // Wi-Fi is wired through its label and its radio button rather than its row container;
        // both reach the same onClick case.
        wifiText.setOnClickListener(this);
        wifiRadio.setOnClickListener(this);
        // Mode 1 reuses the first two rows for script choices and clears any check on them.
        if (mode == 1)
        {
            titleText.setText(context.getResources().getText(R.string.choose_script));
            radio1Text.setText(context.getResources().getText(R.string.inverter_script) + "("
                + context.getResources().getText(R.string.apply_pid) + ")");
            radio2Text.setText(context.getResources().getText(R.string.logger_script));
            
            // 隐藏脚本选项
            pidScriptLine.setVisibility(View.GONE);
            pidScriptLayout.setVisibility(View.GONE);
            
            bluetoothRadio.setSelected(false);
            usbRadio.setChecked(false);
        }
        else if (mode == 2)
        {
            // Mode 2 reuses the same two rows for export file types.
            titleText.setText(context.getResources().getText(R.string.choose_export_file));
            radio1Text.setText(context.getResources().getText(R.string.range_table));
            radio2Text.setText(context.getResources().getText(R.string.recon_table));
            // 隐藏脚本选项
            pidScriptLine.setVisibility(View.GONE);
            pidScriptLayout.setVisibility(View.GONE);
            bluetoothRadio.setSelected(false);
            usbRadio.setChecked(false);
        }
        else
        {
            // The default mode keeps the layout's connection labels and only hides the script row.
            pidScriptLine.setVisibility(View.GONE);
            pidScriptLayout.setVisibility(View.GONE);
        }
        // "0".endsWith(selectedValue) holds only when selectedValue is a suffix of "0", and with
        // empty strings excluded first that means exactly "0"; the same holds for "1" and "2", and
        // any other value checks nothing.
        if (!TextUtils.isEmpty(selectedValue) && "0".endsWith(selectedValue))
        {
            bluetoothRadio.setChecked(true);
        }
        else if (!TextUtils.isEmpty(selectedValue) && "1".endsWith(selectedValue))
        {
            usbRadio.setChecked(true);
        }
        // 选择wifi
        else if (!TextUtils.isEmpty(selectedValue) && "2".endsWith(selectedValue))
        {
            wifiRadio.setChecked(true);
        }
    }
    
    /*
     * 隐藏wifi
     */
    private void hideWifi()
    {
        // Relies on setContentView having already run, which holds because initViews is only
        // called from onCreate.
        TextView wifiLine = (TextView) findViewById(R.id.wifi_line);
        RelativeLayout wifiLayout = (RelativeLayout) findViewById(R.id.conn_wifi);
        wifiLine.setVisibility(View.GONE);
        wifiLayout.setVisibility(View.GONE);
    }
    
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            
            case R.id.conn_bluetooth:
                // The dialog is dismissed before the select method runs, so any radio change that
                // method makes happens on a closed dialog; the public select methods are what a
                // subclass can override to react to the choice.
                dismiss();
                selectBluetooth();
                break;
            
            case R.id.conn_usb:
                dismiss();
                selectUsb();
                break;
            
            case R.id.pid_script_layout:
                dismiss();
                selectPidScript();
                break;
            
            case R.id.sel_radiowifi:
            case R.id.radio_wifi:
                dismiss();
                selectWifi();
                break;
            
            default:
                break;
        }
    }
    
    /**
     * 选中连接类型:蓝牙
     */
    public void selectBluetooth()
    {
        // Marks the radio only in mode 1; in modes 0 and 2 this and the other select methods have
        // no effect unless overridden.
        if (mode == 1)
        {
            bluetoothRadio.setChecked(true);
        }
    }
    
    /**
     * 选中连接类型:USB
     */
    public void selectUsb()
    {
        if (mode == 1)
        {
            usbRadio.setChecked(true);
        }
    }
    
    /**
     * 选中连接类型:脚本
     */
    public void selectPidScript()
    {
        // The script radio sits in a row that every mode hides, so this checks a button that is
        // not visible.
        if (mode == 1)
        {
            pidScriptRadio.setChecked(true);
        }
    }
    
    /**
     * 选中连接类型:WIFI
     */
    public void selectWifi()
    {
        if (mode == 1)
        {
            wifiRadio.setChecked(true);
        }
    }
    
}
