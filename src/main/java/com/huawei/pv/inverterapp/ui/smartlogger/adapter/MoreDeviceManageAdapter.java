/*
 * Renders a device management list from a map whose Integer keys are row positions. getView reuses
 * a ViewHolder stored as the row tag and sets the row name, checkbox image and visibility, address
 * label and value, and device icon. It then installs a listener that toggles the device's checked
 * flag and sends message 25 to the handler. A host context of type InverterDeviceMenageActivity
 * changes the header text, hides the logical address block and sends the RS485 address to a
 * different TextView. Checkbox visibility combines MoreDeviceManageActivity's static batch delete
 * mode with the flag from setCheckBoxVisible.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.InverterDeviceMenageActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.MoreDeviceManageActivity;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.Map;

/**
 * 更多设备管理
 * 
 */
public class MoreDeviceManageAdapter extends BaseAdapter {
    private Context context = null;

    private Handler handler = null;

    /**
     * Keys must run from 0 to size()-1, because getCount returns the map size while getView and
     * getItem look positions up as keys. getView returns null for a position with no entry.
     */
    private Map<Integer, DeviceInfo> deviceMap = null;

    private boolean checkBoxVisible = false;

    /**
     * Both labels are resolved once in the constructor and reused for each row.
     */
    private String ipLabel = null;

    private String rs485Label = null;

    /**
     * Read once at construction, so the local logger icon does not follow Wi-Fi changes made while
     * this adapter exists.
     */
    private boolean wifiConnected = false;

    /**
     * More设备管理Adapter的构造函数
     * 
     * @param context 上下文
     * @param deviceMap 设备Map
     * @param handler Handler
     */
    public MoreDeviceManageAdapter(Context context, Map<Integer, DeviceInfo> deviceMap,
            Handler handler) {
        this.context = context;
        this.deviceMap = deviceMap;
        this.handler = handler;
        ipLabel = context.getString(R.string.ip_address);
        rs485Label = context.getString(R.string.port_rs485_address);
        wifiConnected = MyApplication.isWifiConnect();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final ViewHolder holder;
        DeviceInfo device = deviceMap.get(position);
        if (device == null) {
            return null;
        }

        // Header setup and view lookups run only for newly inflated rows. bindViews appends a
        // colon to the label text, so running it again on a recycled row would add a second one.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.more_device_manage_item, null);

            // 逆变器设备管理界面时调整表头文字并隐藏逻辑地址
            configureInverterHeader(convertView);

            // 数据绑定
            bindViews(convertView, holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String deviceModel = device.getDeviceModel();
        String connectType = device.getDeviceNum();
        String deviceName = device.getDeviceNickName();
        String flowControl = device.getPort();
        String esn = device.getDeviceEsn();
        String ipAdress = device.getIpAddress();
        String rs485Address = device.getPhysicalAddress();
        String deviceType = device.getDeviceTypeNo();
        boolean isCheck = device.isChecked();

        // Name priority: connect number "0" gives "Logger(Local)", type 33280 gives a name built
        // from the IP address, then comes the nickname, then the model. getDeviceNum must not
        // return null.
        if (connectType.equals("0")) {
            holder.name.setText("Logger(Local)");
        } else if (!TextUtils.isEmpty(deviceType)
            && deviceType.equalsIgnoreCase("33280")) {
            StringBuffer nameSB = buildLoggerName(ipAdress);
            holder.name.setText(nameSB);
        } else if (!TextUtils.isEmpty(deviceName)) {
            holder.name.setText(deviceName);
        } else {
            holder.name.setText(deviceModel);
        }

        // 选中状态的变化
        if (isCheck) {
            holder.checkBox.setImageResource(R.drawable.check_box_select);
        } else {
            holder.checkBox.setImageResource(R.drawable.check_box_normal);
        }

        // 更新勾选框显示状态
        updateCheckBoxVisibility(holder, flowControl, deviceType);

        // String.valueOf turns a null ESN into the text "null" instead of throwing.
        holder.esn.setText(String.valueOf(device.getDeviceEsn()));
        
        if (device != null && device.getLogicAddress() != null) {
            holder.logicAddress.setText(device.getLogicAddress());
        } else {
            holder.logicAddress.setText("");
        }

        // 根据条件设置属性和参数里的值对应
        setPropertyAndValue(holder, connectType, flowControl, ipAdress, rs485Address, deviceType);

        // 设备图片更新
        updateDeviceIcon(holder, device);

        // 绑定复选框监听器
        bindCheckListener(position, holder);
        return convertView;
    }

    /**
     * Only for InverterDeviceMenageActivity: the type column title and the port_ip header text are
     * replaced, and the logical address block is hidden. Other contexts leave the inflated layout
     * as it is.
     */
    private void configureInverterHeader(View convertView) {
        if (convertView == null) {
            LogUtils.logInfo("convertView is null.");
            return;
        }
        if (context instanceof InverterDeviceMenageActivity) {
            TextView typeNumView = (TextView) convertView.findViewById(R.id.device_type_id);
            typeNumView.setText(R.string.inverter_device_menage_typenumber);

            final TextView comAndIp = (TextView) convertView.findViewById(R.id.port_ip);
            comAndIp.setPadding(0, 0, 0, 0);
            comAndIp.setText(R.string.device_address_tips);
            convertView.findViewById(R.id.linear_layout_logical_address)
                    .setVisibility(View.GONE);
        } else {
            LogUtils.logInfo("context is not inverterDeviceMenageActivity");
        }
    }

    private StringBuffer buildLoggerName(String ipAdress) {
        StringBuffer nameSB = new StringBuffer();
        nameSB.append("Logger");
        if(!TextUtils.isEmpty(ipAdress)){
            String[] addressTemp = ipAdress.trim().split("\\.");
            if(addressTemp.length == 4){
                nameSB.append("(Net.");
                nameSB.append(addressTemp[2]);
                nameSB.append('.');
                nameSB.append(addressTemp[3]);
                nameSB.append(')');
            }
        }
        return nameSB;
    }
    
    /**
     * The old drawable is cleared first, so a recycled row with an empty type and a connect number
     * other than "0" shows no icon rather than the previous device's. Inverter types use their
     * status image and any other non-empty type uses setIconByModel. An empty type with connect
     * number "0" gets a logger icon that depends on Wi-Fi.
     */
    private void updateDeviceIcon(final ViewHolder holder, final DeviceInfo device) {
        String connectType = device.getDeviceNum();
        String deviceType = device.getDeviceTypeNo();
        holder.icon.setImageDrawable(null);

        // 根据状态区分图标
        if (DeviceCapabilityService
            .isInverter(deviceType)) {
            String deviceStatus = device.getStatusCode();

            int deviceImageStatusIcon = MyApplication.getInverterStatusImage(deviceType,
                deviceStatus, device);
            holder.icon.setImageResource(deviceImageStatusIcon);

        } else if (!TextUtils.isEmpty(deviceType)) {
            setIconByModel(holder, device);
        } else if (connectType.equals("0")) {
            if (wifiConnected) {
                holder.icon.setImageResource(R.drawable.smart_logger_wifi_online);
            } else {
                holder.icon.setImageResource(R.drawable.smart_logger_online);
            }
        }
    }

    /**
     * Replaces the map that getView, getCount and the checkbox listeners read; no row is rebuilt
     * here.
     */
    public void setDeviceMap(Map<Integer, DeviceInfo> devicemMap) {
        this.deviceMap = devicemMap;
    }

    /**
     * 更新复选框的显示状态
     * 
     * @param isShow 是否要显示复选框
     */
    public void setCheckBoxVisible(boolean isShow) {
        // Only stores the flag; updateCheckBoxVisibility reads it for each row on the next
        // getView.
        checkBoxVisible = isShow;
    }

    /**
     * 获取复选框的显示状态
     * 
     * @return 复选框是否隐藏或显示
     */
    public boolean getCheckBoxVisible() {
        return checkBoxVisible;
    }

    // 更新勾选框显示状态
    private void updateCheckBoxVisibility(ViewHolder holder, String status, String type) {
        // status为"0"时，类型为33036的设备不显示复选框
        if (MoreDeviceManageActivity.isBatchDeleteMode()
            && !TextUtils.isEmpty(status)
            && (!status.equals("0") || status.equals("0") && !type
                .equals("33036"))||checkBoxVisible) {
            // checkBoxVisible alone forces the box visible. Otherwise the box needs batch delete
            // mode, a non-empty port number, and not the pair port "0" with type 33036. type must
            // be non-null when the port is "0".
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * 根据设备信息，设置相应的ICON
     * 
     * @param holder ViewHolder
     * @param device 设备信息
     */
    public static void setIconByModel(ViewHolder holder, DeviceInfo device) {
        // Static and independent of adapter state, so it sets the image from
        // MyApplication.getDeviceStatusImage for the given device only.
        int imageId = MyApplication.getDeviceStatusImage(device);
        holder.icon.setImageResource(imageId);
    }

    /**
     * With a host InverterDeviceMenageActivity, only the RS485 address is written, into ipValue.
     * Otherwise, type 33280 or connect number "0" shows the IP label and address. Any other device
     * shows the RS485 label with port and address joined by a dash, so port "2" and address "15"
     * give "2-15". The condition groups as (type is 33280) || (connect number is "0").
     */
    private void setPropertyAndValue(final ViewHolder holder, String connectType,
            String flowControl, String ipAdress, String rs485Address, String deviceType) {
        if (context instanceof InverterDeviceMenageActivity) {
            holder.ipValue.setText(rs485Address);
        } else {
            if (!TextUtils.isEmpty(deviceType)
                && deviceType.equalsIgnoreCase("33280")
                || connectType.equals("0")) {
                holder.propertyTitle.setText(ipLabel);
                holder.ipLabel.setText(ipAdress);
            } else {
                holder.propertyTitle.setText(rs485Label);
                holder.ipLabel.setText(flowControl + "-" + rs485Address);
            }
        }
    }

    /**
     * 数据绑定
     * 
     * @param convertView 列表项视图
     * @param holder ViewHolder
     */
    private void bindViews(View convertView, ViewHolder holder) {
        holder.icon = (ImageView) convertView.findViewById(R.id.device_img);
        holder.name = (TextView) convertView.findViewById(R.id.device_name);
        holder.esn = (TextView) convertView.findViewById(R.id.device_esn);
        holder.ipLabel = (TextView) convertView.findViewById(R.id.port_ip);
        holder.ipValue = (TextView) convertView.findViewById(R.id.port_ip_value);

        holder.checkBox = (ImageView) convertView.findViewById(R.id.delete_device_box);
        holder.propertyTitle = (TextView) convertView.findViewById(R.id.property_title); // 属性key
        holder.logicAddress = (TextView) convertView.findViewById(R.id.logic_address);

        holder.logicAddressLabel = (TextView) convertView.findViewById(R.id.logic_address_lable);
        String tmplableStr = holder.logicAddressLabel.getText().toString();
        holder.logicAddressLabel.setText(tmplableStr + ":");
    }

    /**
     * 绑定复选框监听器
     * 
     * @param position 位置
     * @param holder 视图
     */
    private void bindCheckListener(final int position, final ViewHolder holder) {
        // The listener reads deviceMap at click time, so it sees a map set later by setDeviceMap.
        // The image is switched directly, so the row shows the toggle without waiting for getView.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deviceMap.get(position).isChecked()) {
                    deviceMap.get(position).setChecked(false);
                    holder.checkBox.setImageResource(R.drawable.check_box_normal);
                } else {
                    deviceMap.get(position).setChecked(true);
                    holder.checkBox.setImageResource(R.drawable.check_box_select);
                }
                // The message with what 25 is sent only when a handler was passed to the
                // constructor.
                if (handler != null) {
                    handler.sendEmptyMessage(25);
                }
            }
        });
    }

    @Override
    public int getCount() {
        return deviceMap.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceMap.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * ViewHolder控件库
     * 
     */
    private static final class ViewHolder {
        private ImageView icon = null;

        private TextView name = null;

        private TextView esn = null;

        private TextView ipLabel = null;

        private TextView ipValue = null;

        private ImageView checkBox = null;

        private TextView propertyTitle = null;

        private TextView logicAddress = null;

        private TextView logicAddressLabel = null;

    }
}
