/*
 * Shows one row per DeviceInfo with its name, a status icon and the state of a log export. getView
 * picks the icon from the device type, connect number and model, and clamps the export progress to
 * 0–100. It then sets the progress bar, percentage text, status text and download button for
 * export state -1 (failed), 0 (running, with a spinning button) or 1 (done). Every row ends with
 * applyOrientation, whose ScreenAdapter is chosen on the first row and kept afterwards.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备日志Adapter
 *
 */
public class DeviceLogAdapter extends BaseAdapter {
    private Activity activity;

    private ScreenAdapter screenAdapter = null;

    private List<DeviceInfo> deviceList;

    private LayoutInflater inflater;

    private Animation rotateAnimation = null;

    /**
     * A null list is replaced by an empty one, so getCount returns 0 instead of failing. A given
     * list is kept by reference, not copied.
     */
    public DeviceLogAdapter(Activity activity, List<DeviceInfo> deviceList) {
        if (deviceList == null) {
            deviceList = new ArrayList<DeviceInfo>();
        }
        this.deviceList = deviceList;
        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
    }

    public int getCount() {
        return deviceList.size();
    }

    public Object getItem(int position) {
        return deviceList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
       DeviceInfo deviceInfo = deviceList.get(position);
       
       View view;
       if (null == convertView){
           // Rows are inflated without a parent, so the layout root's own layout parameters are
           // not applied.
           view = inflater.inflate(R.layout.device_log_item, null);
       } else {
           view = convertView;
       }
       
       TextView deviceName = (TextView) view.findViewById(R.id.device_name);
        TextView loadingStatus = (TextView) view.findViewById(R.id.loading_status);
        TextView progressTV = (TextView) view.findViewById(R.id.progress_tv);
        ImageView deviceImage = (ImageView) view.findViewById(R.id.device_ic);
        ImageView loadBtn = (ImageView) view.findViewById(R.id.log_down_btn);
        ProgressBar loadingProgress = (ProgressBar) view.findViewById(R.id.log_loading_progress);
        // The green drawable is set before the state branches. A recycled view that showed a
        // failed export in red therefore returns to green unless this row is also in state -1.
        loadingProgress.setProgressDrawable(activity.getResources()
            .getDrawable(R.drawable.seekbar_green_style));
        deviceName.setText(deviceInfo.getDeviceName());
        String deviceType = deviceInfo.getDeviceType();
        String connectType = deviceInfo.getDeviceNum();
        String deviceStatus = deviceInfo.getStatusCode();
        
        // Inverter types take their icon from their status. A device with connect number "0" and
        // the one model name tested here gets a logger icon that depends on Wi-Fi. All others use
        // the generic status image. getDeviceNum must not return null when the type is not an
        // inverter.
        if (DeviceCapabilityService
            .isInverter(deviceType)) {
            int deviceImageStatusIcon = MyApplication.getInverterStatusImage(deviceType,
                deviceStatus, deviceInfo);
            deviceImage.setBackgroundResource(deviceImageStatusIcon);
        } else if (connectType.equals("0") && ("SmartLogger2000".equals(deviceInfo.getDeviceModel()))) {
            if(MyApplication.isWifiConnect()){
                deviceImage.setBackgroundResource(R.drawable.smart_logger_wifi_online);
            } else {
                deviceImage.setBackgroundResource(R.drawable.smart_logger_online);
            }
        } else {
            int imageId = MyApplication.getDeviceStatusImage(deviceInfo);
            deviceImage.setBackgroundResource(imageId);
        }
       
        
        
        
        // Progress is clamped before display, so 130 becomes 100 and -5 becomes 0, which keeps the
        // bar and the "%" text in range.
        int progress = deviceInfo.getExportProgress();
        int exportStatus = deviceInfo.getExportState();
        if (progress < 0) {
            progress = 0;
        } else if(progress > 100){
            progress = 100;
        }
        // Stops any rotation left on a recycled view; only the state 0 branch starts it again.
        loadBtn.clearAnimation();
        // States other than -1, 0 and 1 change nothing below, so such a row keeps the button,
        // texts and progress of the view it was recycled from.
        if (-1 == exportStatus) {
            //导出失败
            loadBtn.setBackgroundResource(R.drawable.ic_export_failed);
            loadBtn.setVisibility(View.VISIBLE);
            loadingProgress.setProgressDrawable(activity.getResources().getDrawable(
                R.drawable.seekbar_red_style));
            loadingProgress.setProgress(progress);
            progressTV.setText(progress +"%");
            loadingStatus.setText(activity.getString(R.string.export_failed));
            loadingStatus.setTextColor(activity.getResources().getColor(R.color.up_fail));
        } else if (0 == exportStatus) {
            loadBtn.setBackgroundResource(R.drawable.ic_exportting);
            loadingProgress.setProgress(progress);
            progressTV.setText(progress +"%");
            loadingProgress.setVisibility(View.VISIBLE);
            loadingStatus.setTextColor(activity.getResources().getColor(R.color.up_green));
            loadingStatus.setText(activity.getString(R.string.exportting));
            // One RotateAnimation is created lazily and shared by every exporting row. It turns
            // the button a full circle about its centre every 800 ms at constant speed and repeats
            // without end.
            if(null == rotateAnimation){
                rotateAnimation = new RotateAnimation(0f, 360f,Animation.RELATIVE_TO_SELF , 0.5f,Animation.RELATIVE_TO_SELF , 0.5f);//顺时针为正
                rotateAnimation.setDuration(800);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setRepeatCount(Animation.INFINITE);
            }
            loadBtn.startAnimation(rotateAnimation);
        } else if (1 == exportStatus) {
            //导出成功
            loadBtn.setBackgroundResource(R.drawable.ic_export_compelete);
            loadBtn.setVisibility(View.VISIBLE);
            // A finished export shows 100 whatever progress value is stored.
            loadingProgress.setProgress(100);
            progressTV.setText("100%");
            loadingStatus.setTextColor(activity.getResources().getColor(R.color.up_green));
            loadingStatus.setText(activity.getString(R.string.export_log_success));
        }
        
        applyOrientation(view);
        return view;
    }

    /**
     * 横、竖屏切换时调整布局
     * 
     * @param container View
     */
    private void applyOrientation(View container) {
        
        // The adapter is chosen from the activity's requested orientation only when the first row
        // is drawn, and is then reused for every later row.
        if (screenAdapter == null) {
            if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                screenAdapter = ScreenAdapter.getLandscape();
            } else {
                screenAdapter = ScreenAdapter.getPortrait();
            }
            
        }
        screenAdapter.adjustView(container);
    }

    
}
