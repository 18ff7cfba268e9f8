/*
 * Builds a "more" menu for the SmartLogger screens and routes each row tap to its activity.
 * onCreateView sets row visibility from the logged-in user name and MyApplication.isNewFirmware.
 * Names containing "Operator" lose patrol, device management, device list, upgrade, inverter check
 * and device log, and old firmware also hides device log and upgrade. onClick repeats the
 * "Operator" test on the guarded rows and shows power_msg instead of opening them. Both
 * onCreateView and every click reset FrameHead to 0.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ToastUtil;

public class SmartLoggerFragmentMore extends Fragment implements View.OnClickListener
{

    private LinearLayout settingLayout;

    private LinearLayout maintainLayout;

    private LinearLayout deviceManageLayout;

    private LinearLayout deviceListLayout;

    private LinearLayout deviceLogLayout;

    private LinearLayout produceInfoLayout;//版本信息

    private LinearLayout aboutAppLayout;

    private LinearLayout updateLayout;

    private LinearLayout inverterCheckLayout;

    /**
     * Divider shown under the device log row, hidden together with it.
     */
    private TextView deviceLogLine;

    private LinearLayout patrolLayout;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // 设计：加载当前展示的视图
        rootView = inflater.inflate(R.layout.smart_logger_fragment_more, null);
        settingLayout = rootView.findViewById(R.id.more_setting);
        maintainLayout = rootView.findViewById(R.id.more_maintain);
        deviceManageLayout = rootView.findViewById(R.id.more_device_manage);
        deviceListLayout = rootView.findViewById(R.id.more_device_list);
        deviceLogLayout = rootView.findViewById(R.id.more_device_log);//设备日志
        deviceLogLine = rootView.findViewById(R.id.device_log_line);
        produceInfoLayout = rootView.findViewById(R.id.more_produce_info);//版本信息
        aboutAppLayout = rootView.findViewById(R.id.more_about_app);
        updateLayout = rootView.findViewById(R.id.more_update);
        inverterCheckLayout = rootView.findViewById(R.id.inverter_check);
        patrolLayout = rootView.findViewById(R.id.xun_jian_layout);
        patrolLayout.setOnClickListener(this);

        // The product info row is always hidden here, although it still gets a click listener
        // below.
        produceInfoLayout.setVisibility(View.GONE);
        // A substring test, so any user name containing "Operator" gets the reduced menu; each row
        // is hidden together with its divider line.
        if (MyApplication.getOrLoadUserName().contains("Operator"))
        {
            //巡检功能
            patrolLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.more_line).setVisibility(View.GONE);

            //设备管理
            deviceManageLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.more_device_manage_line).setVisibility(View.GONE);
            //设备列表
            deviceListLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.more_device_list_line).setVisibility(View.GONE);
            //升级页面
            updateLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.logger_update_line).setVisibility(View.GONE);

            //逆变器点检
            inverterCheckLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.inverter_check_line).setVisibility(View.GONE);
        }
        else
        {
            //巡检功能
            patrolLayout.setVisibility(View.VISIBLE);
            // Other users get every row and divider made visible explicitly, before the firmware
            // check below may hide some again.
            rootView.findViewById(R.id.more_line).setVisibility(View.VISIBLE);

            //设备管理
            deviceManageLayout.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.more_device_manage_line).setVisibility(View.VISIBLE);
            //设备列表
            deviceListLayout.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.more_device_list_line).setVisibility(View.VISIBLE);
            //升级页面
            updateLayout.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.logger_update_line).setVisibility(View.VISIBLE);

            //逆变器点检
            inverterCheckLayout.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.inverter_check_line).setVisibility(View.VISIBLE);
        }

        inverterCheckLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        maintainLayout.setOnClickListener(this);
        deviceManageLayout.setOnClickListener(this);
        deviceListLayout.setOnClickListener(this);
        deviceLogLayout.setOnClickListener(this);
        produceInfoLayout.setOnClickListener(this);
        aboutAppLayout.setOnClickListener(this);
        updateLayout.setOnClickListener(this);
        // Runs after the role block, so old firmware hides device log and upgrade for every user,
        // including ones just made visible.
        if (!MyApplication.isNewFirmware())
        {//屏蔽设备日志和升级
            deviceLogLayout.setVisibility(View.GONE);
            deviceLogLine.setVisibility(View.GONE);
            updateLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.logger_update_line).setVisibility(View.GONE);
        }
        // Operators lose the device log row whatever the firmware.
        if (MyApplication.getOrLoadUserName().contains("Operator"))
        {//屏蔽设备日志
            deviceLogLayout.setVisibility(View.GONE);
            deviceLogLine.setVisibility(View.GONE);
        }
        // Clears the frame head so requests from this menu start from head 0.
        FrameHead.setHead((byte) 0);
        // rootView is inflated without a root, so its parent is normally null; if it has one, that
        // parent's children are removed without a layout pass before the view is returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
        {
            parent.removeAllViewsInLayout();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        LogUtils.logInfo(" SmartLoggerFragmentMore  onResume");
        // Registers the host activity as current each time the fragment resumes.
        InverterConfig.setCurrentActivity(getActivity());
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onClick(View view){
        Intent intent;
        // Reset before any navigation, so every screen opened from this menu starts with head 0.
        FrameHead.setHead((byte) 0);
        switch (view.getId())
        {
            case R.id.more_maintain:
                startActivity(new Intent(getActivity(), MaintainActivity.class));
                break;
            case R.id.more_setting:
                // An exact match on "Admin", unlike the substring checks, opens the configuration
                // screen with group_id 100 and function "setting". Every other user, operators
                // included, gets SLSettingMainActivity. Both paths set the device type name first.
                if (MyApplication.getOrLoadUserName().equals("Admin"))
                {
                    MyApplication.setDeviceTypeName("SmartLogger2000");
                    Intent configureIntent = new Intent(getActivity(), SLConfigureSettingActivity.class);
                    configureIntent.putExtra("group_id", 100);
                    configureIntent.putExtra("function", "setting");
                    startActivity(configureIntent);
                }
                else
                {
                    MyApplication.setDeviceTypeName("SmartLogger2000");
                    startActivity(new Intent(getActivity(), SLSettingMainActivity.class));
                }
                break;
            case R.id.more_device_manage:
                // Operators get the power_msg toast instead of the screen; the device list, device
                // log, upgrade, patrol and inverter check cases below follow the same pattern.
                if (MyApplication.getOrLoadUserName().contains("Operator"))
                {
                    ToastUtil.showToast(getString(R.string.power_msg));
                }
                else
                {
                    startActivity(new Intent(getActivity(), MoreDeviceManageActivity.class));
                }
                break;
            case R.id.more_device_list:
                if (MyApplication.getOrLoadUserName().contains("Operator"))
                {
                    ToastUtil.showToast(getString(R.string.power_msg));
                }
                else
                {
                    startActivity(new Intent(getActivity(), DeviceListActivity.class));
                }
                break;
            case R.id.more_device_log:
                if (MyApplication.getOrLoadUserName().contains("Operator"))
                {
                    ToastUtil.showToast(getString(R.string.power_msg));
                }
                else
                {
                    startActivity(new Intent(getActivity(), SLExportLogActivity.class));
                }
                break;
            case R.id.more_update:
                if (MyApplication.getOrLoadUserName().contains("Operator"))
                {
                    ToastUtil.showToast(getString(R.string.power_msg));
                }
                else
                {
                    startActivity(new Intent(getActivity(), SmartLoggerDeviceUpdateListActivity.class));
                }
                break;
            case R.id.more_produce_info:
                // Not guarded by the user name check, unlike the rows above.
                startActivity(new Intent(getActivity(), SLVersionInfoActivity.class));
                break;
            case R.id.more_about_app:
                startActivity(new Intent(getActivity(), SLAppInfoActivity.class));
                break;
            case R.id.xun_jian_layout:
                if (MyApplication.getOrLoadUserName().contains("Operator"))
                {
                    ToastUtil.showToast(getString(R.string.power_msg));
                }
                else
                {
                    intent = new Intent(getActivity(), SmartLoggerPatrolActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.inverter_check:
                if (MyApplication.getOrLoadUserName().contains("Operator"))
                {
                    ToastUtil.showToast(getString(R.string.power_msg));
                }
                else
                {
                    intent = new Intent(getActivity(), SmartLoggerInverterSpotCheckActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

}
