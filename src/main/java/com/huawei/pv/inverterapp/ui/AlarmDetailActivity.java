/*
 * Shows one alarm's details from the launching intent's extras: its name, occurrence time, reason
 * and alarm IDs, level icon and text, and the clear time for an alarm that is no longer current.
 * onCreate calls initViews, which caches the extras and the DeviceInfo, and then fillData, which
 * copies the extras into the views. The repair suggestion is either shown as passed or, for a
 * nonzero isDynamicAdaptation, handed to a DynamicMatchTask thread. That thread reads the device's
 * string and MPPT counts, appends one line per MPPT and posts the text back to the UI thread.
 * onDestroy clears the view fields, so a result posted after the page is gone is dropped.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.ModelInfo;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.LogUtils;

/**
 *
 * 描述：告警详情界面
 *
 */
public class AlarmDetailActivity extends BaseActivity
{
    private ImageView alarmLevelImage = null;
    
    private TextView alarmNameView = null;
    
    private TextView alarmLevelView = null;
    
    private TextView occurredTimeView = null;
    
    private TextView occurredIdView = null;
    
    private TextView clearTimeView = null;
    
    private TextView suggestionView = null;
    
    private TextView titleView = null;
    
    private ImageView backButton = null;
    
    private LinearLayout mainLayout = null;
    
    /**
     * Kept so fillData can read it after initViews; when it is null, fillData leaves every view
     * with its layout content.
     */
    private Bundle extras;

    private LinearLayout clearTimeLayout = null;
    
    private TextView clearTimeSegment = null;
    
    private TextView alarmIdView = null;
    
    private LinearLayout layout1 = null;
    
    private LinearLayout layout2 = null;
    
    private TextView faultIdView = null;

    private LinearLayout faultIdLayout = null;

    private LinearLayout occurredIdLayout = null;

    /**
     * Read from the "device_info" extra and null when the intent or extras are missing;
     * DynamicMatchTask passes it to DeviceUtil to choose how the counts are read.
     */
    private DeviceInfo deviceInfo ;

    private Context context = null;

    /**
     * <p>
     * 建立告警详情界面
     * </p>
     * 
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_detail);
        mainLayout = (LinearLayout)findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);
        initViews();
        fillData();
    }
    
    /**
     * <p>
     * 获取组件
     * </p>
     * 
     */
    private void initViews()
    {
        alarmLevelImage = (ImageView)findViewById(R.id.alarm_level_img);
        backButton = (ImageView)findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        alarmNameView = (TextView)findViewById(R.id.alarm_name_tx);
        alarmLevelView = (TextView)findViewById(R.id.alarm_level_tx);
        occurredTimeView = (TextView)findViewById(R.id.occured_time_tx);
        occurredIdView = (TextView)findViewById(R.id.occured_id_tx);
        clearTimeView = (TextView)findViewById(R.id.clear_time_tx);
        suggestionView = (TextView)findViewById(R.id.alarm_sugg_tx);
        titleView = (TextView)findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        clearTimeLayout = (LinearLayout)findViewById(R.id.clear_time_layout);
        clearTimeSegment = (TextView)findViewById(R.id.clear_time_seg);
        alarmIdView = (TextView)findViewById(R.id.alarm_id_tx);
        layout1 = (LinearLayout)findViewById(R.id.layout1);
        layout2 = (LinearLayout)findViewById(R.id.layout2);
        faultIdLayout = (LinearLayout)findViewById(R.id.fault_id_ll);
        occurredIdLayout = (LinearLayout)findViewById(R.id.occured_id_ll);
        faultIdView = (TextView)findViewById(R.id.fault_id_tx);
        context = this;
        Intent intent = getIntent();
        if (null != intent)
        {
            extras = intent.getExtras();
            if (null != extras)
            {
                deviceInfo = (DeviceInfo)extras.getSerializable(
                        "device_info");
            }
        }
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
     * <p>
     * 数据填充方法
     * </p>
     * 
     */
    private void fillData()
    {
        if (null != extras)
        {
            // 告警ID
            String alarmId = extras.getString("alarm_id", "");
            // 原因ID
            String reasonId = extras.getString("reason_id", "");
            // 故障ID
            String faultId = extras.getString("fault_id", "");
            // 设备ID
            String deviceNum = extras.getString("device_num","");
            //decide whether is dynamic alarms
            int isDynamicAdaptation = extras.getInt("isDynamicAdaptation",0);
            // 建议
            String suggestion = extras.getString("suggestion", "");
            // Called before the other fields are filled. In dynamic mode the suggestion view keeps
            // its layout text until the worker thread posts the built text.
            showSuggestion(suggestion,isDynamicAdaptation,deviceNum);
            // 告警名称
            titleView.setText(extras.getString("alarm_name", ""));
            alarmNameView.setText(extras.getString("alarm_name", ""));
            // 发生时间
            occurredTimeView.setText(extras.getString("occured_time", ""));
            // 原因ID
            occurredIdView.setText(reasonId);
            // 告警ID
            alarmIdView.setText(alarmId);
            // 故障ID
            faultIdView.setText(faultId);
            // 不显示故障码
            faultIdLayout.setVisibility(View.GONE);
            // 原因ID
            occurredIdLayout.setVisibility(View.VISIBLE);
            // 当前告警
            boolean isCurrentAlarm = extras.getBoolean("is_current_alarm");
            // getBoolean returns false when the key is absent, so a missing flag is treated as a
            // cleared alarm and the clear-time rows are shown.
            if (isCurrentAlarm)
            {
                clearTimeLayout.setVisibility(View.GONE);
                clearTimeSegment.setVisibility(View.GONE);
                layout1.setBackgroundColor(Color.parseColor("#E6EAF3"));
                layout2.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            else
            {
                // 告警恢复时间
                clearTimeLayout.setVisibility(View.VISIBLE);
                clearTimeSegment.setVisibility(View.VISIBLE);
                // When clear_time is absent, the view keeps whatever text the layout gave it.
                if (extras.getString("clear_time") != null)
                {
                    clearTimeView.setText(extras.getString("clear_time"));
                }
            }

            // 告警级别
            int alarmLevel = 0;
            // The level arrives as a string. When it is absent, the level stays 0 and is shown as
            // critical; a non-numeric string makes parseInt throw NumberFormatException.
            if (extras.getString("alarm_level") != null)
            {
                alarmLevel = Integer.valueOf(Integer.parseInt(extras.getString("alarm_level")));
            }
            // Any level outside 0 to 3 matches none of these branches and leaves the icon and
            // level text as the layout set them.
            if (0 == alarmLevel)
            {
                // 严重
                alarmLevelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.critical));
                alarmLevelView.setText(context.getResources().getString(R.string.critical));
            }
            else if (1 == alarmLevel)
            {
                // 主要
                alarmLevelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.major));
                alarmLevelView.setText(context.getResources().getString(R.string.major));
            }
            else if (2 == alarmLevel)
            {
                // 次要
                alarmLevelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.minor));
                alarmLevelView.setText(context.getResources().getString(R.string.minor));
            }
            else if (3 == alarmLevel)
            {
                // 提示
                alarmLevelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.normal));
                alarmLevelView.setText(context.getResources().getString(R.string.normal));
            }
        }
    }

    /**
     * show the suggestion for Alarm
     * @param suggestion suggestion text
     * @param mode 0 shows the text as it is, any other value starts dynamic matching (1 for production matching)
     * @param deviceSlaveAddress device slave address
     */
    private void showSuggestion(String suggestion,int mode,String deviceSlaveAddress){
        // Any nonzero mode starts the worker thread and returns at once, so the text appears
        // later; mode 0 sets the text synchronously.
        if(mode != 0)
        {
            new DynamicMatchTask(suggestion,deviceSlaveAddress,mode).start();
        }
        else
        {
            suggestionView.setText(suggestion);
        }
    }
    
    /**
     * <p>
     * 释放资源
     * </p>
     * 
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        alarmLevelImage = null;
        alarmNameView = null;
        alarmLevelView = null;
        occurredTimeView = null;
        occurredIdView = null;
        clearTimeView = null;
        // buildCsvText's posted runnable checks this field for null, so a count read that finishes
        // after destruction no longer updates a view.
        suggestionView = null;
        titleView = null;
        backButton = null;
        mainLayout = null;
    }

    /**
     * dynamic adaption for alarm suggestion
     * reads the string/mppt numbers of the device
     * and appends the string IDs of each MPPT to the suggestion
     */
    private class DynamicMatchTask extends Thread {
        //default 6 strings 0 MPPTs
        private StringMpptInfo matchInfo = new StringMpptInfo(6,0);
        /**
         * Used only by fetchDynamicInfo to look up a model's string and MPPT counts.
         */
        private AttrRangeService service =  new AttrRangeService(AlarmDetailActivity.this,AlarmDetailActivity.this.context);
        /**
         * Starts as the passed suggestion; buildCsvText appends the per-MPPT lines to it before
         * posting it to the view.
         */
        private String csvText;
        private String slaveAddress;
        private int mode;
        public DynamicMatchTask(String suggestion,String deviceSlaveAddress,int whichMode)
        {
            this.csvText = suggestion;
            this.slaveAddress = deviceSlaveAddress;
            this.mode = whichMode;
        }

        /**
         * call the interface to search the information and show them
         */
        @Override
        public void run() {
             // The "getVersion" value decides the source of the counts: "v3" devices are read from
             // two registers directly, and every other value goes through the model id lookup.
             final String version = DeviceUtil.getDeviceTypeNo(AlarmDetailActivity.this.deviceInfo,
                    "getVersion");
            RegisterReader2 readUtil = new RegisterReader2();
            if("v3".equals(version))
            {
                // In this branch, register 30072 gives the MPPT count and 30071 the string count;
                // a failed or negative read yields 0 for that count.
                matchInfo.setMpptNumber(readRegister(readUtil,30072));
                matchInfo.setStringNumber(readRegister(readUtil,30071));
            }
            else
            {
                fetchDynamicInfo(readUtil);
            }
            // Runs after both branches, so the text is always posted, even when every read gave 0
            // and only the defaults or zeros remain.
            buildCsvText();
        }

        /**
         * call interface RegisterReader2.readRegisterByAddress() to search information of corresponding address
         * convert value from String to Integer
         * @param readUtil interface for read register address
         * @param registerAddress register address want to read
         * @return value read from the address, 0 if the read failed or the value is negative
         */
        private int readRegister(RegisterReader2 readUtil,int registerAddress){
            // FrameHead holds a static head byte shared by all frames. This method swaps in the
            // device's slave address for this single read and puts the saved byte back afterwards,
            // so later frames use the previous head.
            byte saveHeadValue = FrameHead.getHead();
            byte head = saveHeadValue;
            if(!TextUtils.isEmpty(slaveAddress)) {
                // Only the low byte of the parsed address is kept, so a parsed value of 257 would
                // give a head of 1. An empty address keeps the current head.
                head = (byte) (DeviceCapabilityService.parseIntSafe(slaveAddress,0) & 0xFF);
            }
            FrameHead.setHead(head);
            // Reads at registerAddress with the fixed arguments 1, 1, 1; the returned data string
            // is parsed to an int below.
            RegisterData resultAlarmId = readUtil.readRegisterByAddress(AlarmDetailActivity.this,
                    registerAddress, 1, 1, 1);
            FrameHead.setHead(saveHeadValue);
            // A null result becomes -1, which the return below turns into 0, so callers cannot
            // tell a failed read from a real 0.
            int result = null == resultAlarmId ? -1 :
                    DeviceCapabilityService.parseIntOrDefault(resultAlarmId.getData());
            //negative or failed reads count as 0
            return result >= 0 ? result : 0;
        }

        /**
         * search value of modelId
         * search string/mppt number of corresponding modelId
         * @param readUtil interface for read register address
         */
        private void fetchDynamicInfo(RegisterReader2 readUtil){
            // get model id
            final String modelId = String.valueOf(readRegister(readUtil, DeviceUtil.getSun2000CaptionAddr(null)));
            // get string and mppt numbers
            ModelInfo modelInfo = service.getModel(modelId);
            // set string and mppt number
            matchInfo.setStringNumber(modelInfo.getStringNumber());
            // The model id is the register value in decimal, or "0" after a failed read, and both
            // counts here come from the ModelInfo the service returns for that id.
            matchInfo.setMpptNumber(modelInfo.getMpptNumber());
        }

        /**
         * Runs on the worker thread and builds one "ID<n>:" line per MPPT, with the csv_string
         * prefix before the string numbers. The lines are appended to the suggestion and the
         * result is posted to the UI thread.
         */
        private void buildCsvText(){
            LogUtils.logInfo("mDynamicMatchInfo="+ matchInfo.toString());
            String csvPrefix = AlarmDetailActivity.this.context.getString(R.string.csv_string);
            String strAdap = "";
            // Set to 1 when each MPPT maps to one string and to 2 when it maps to two, chosen by
            // comparing the two counts below.
            int strMppt = 1;//1 string:1 mppt
            if(1 == this.mode)
            {
                // Mode 1 makes the two counts equal, so it always yields one line per string; with
                // the default 6 strings that is ID1 through ID6, each listing its own number.
                matchInfo.setMpptNumber(matchInfo.getStringNumber());
            }
            if(matchInfo.getStringNumber()!=matchInfo.getMpptNumber())
            {
                // Any mismatch selects two strings per MPPT, not only an exact 2:1 ratio; for
                // example, 8 strings and 4 MPPTs give "ID1:" with 1,2 through "ID4:" with 7,8.
                strMppt = 2;// 2 strings:1 mppt
            }
            // The line count equals the MPPT count, so the default of 0 MPPTs appends nothing
            // unless mode 1 or a read changed it.
            for (int i = 1; i <= matchInfo.getMpptNumber();i++)
            {
                if(strMppt == 1)
                {
                    strAdap+="ID" + i + ":" + csvPrefix+ i + "\n";
                }
                else
                {
                    strAdap+="ID" + i + ":" + csvPrefix+ (2*i-1) + ","
                            + (2*i)+ "\n";
                }
            }
            // The first built line follows the suggestion's last character directly, because no
            // separator is inserted here.
            csvText+=strAdap;
            // setText has to run on the UI thread, so the finished text is posted there instead of
            // being set from this worker.
            AlarmDetailActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // the view is released once the page is destroyed
                    if (suggestionView != null) {
                        suggestionView.setText(csvText);
                    }
                }
            });
        }
    }


    /**
     * Breakdown information of string&mppt relationship
     */
    private class StringMpptInfo {
        // string number for device
        private int stringNumber;

        // mppt number for device
        private int mpptNumber;

        /**
         * Holds the two counts that DynamicMatchTask overwrites from device reads and that
         * buildCsvText turns into suggestion lines.
         */
        public StringMpptInfo(int stringNumber, int mpptNumber) {
            this.stringNumber = stringNumber;
            this.mpptNumber = mpptNumber;
        }

        @Override
        public String toString() {
            // Used only for the log line in buildCsvText.
            return "{ mStringNumber=" + stringNumber + " ; mMPPTNumber=" + mpptNumber + "}";
        }

        /**
         * getter for mppt number
         * @return number of mppt
         */
        private int getMpptNumber() {
            return mpptNumber;
        }

        /**
         * setter for mppt number
         * @param mpptNumber number of mppt
         */
        private void setMpptNumber(int mpptNumber) {
            this.mpptNumber = mpptNumber;
        }

        /**
         * getter for string number
         * @return number of string
         */
        private int getStringNumber() {
            return stringNumber;
        }

        /**
         * setter for string number
         * @param stringNumber number of string
         */
        private void setStringNumber(int stringNumber) {
            this.stringNumber = stringNumber;
        }
    }
}
