/*
 * Lists devices with a name, an address line and one start/end number pair, and lets the user edit
 * that pair in a dialog. The mode (0 to 3) chooses which of four stored pairs, and which two
 * change flags, each row shows and edits. Tapping a row opens a dialog whose input is parsed,
 * checked against a per-mode upper bound and ordering rules, then written back into the shared
 * DeviceInfo, with a flag set for each end that differs from the stored value. A successful edit
 * sends a message to the handler, notifies the Activity through DataChangedListener and resets the
 * footer button background. A set flag colours that end of the row red.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.input.DecimalPlaceWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumericKeyListener;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * <远程参数适配器>
 */
public class ForwardConfigAdapter extends BaseAdapter
{
    /**
     * Upper bound for modes 0 and 1, while CONTROL_MAX is the bound for modes 2 and 3.
     * validateAndApply accepts 0 up to the bound, then checkRange rejects a start of 0 paired with
     * a non-zero end.
     */
    private static final int SIGNAL_MAX = 4096;
    
    private static final int CONTROL_MAX = 512;
    
    /**
     * Shown as the range hint and in error toasts for modes 0 and 1. CTMIN plays the same role for
     * modes 2 and 3.
     */
    private static final String MIN = "[1,4096]";

    private static final String CTMIN = "[1,512]";

    /**
     * Values 0 to 3 select a parameter pair. Any other value leaves the start and end text
     * unchanged and makes row taps do nothing.
     */
    private int mode = 0;

    private Context context;

    private Handler handler;

    /**
     * Assigned by casting the Activity in the constructor, so an Activity that does not implement
     * DataChangedListener fails there with a ClassCastException.
     */
    public DataChangedListener listener = null;
    
    private View footerButton;

    /**
     * Keyed by row position. getCount uses the map size, so the keys are expected to run from 0 to
     * size-1.
     */
    private Map<Integer, DeviceInfo> items;

    /**
     * @param context 上下文
     * @param act activity
     * @param items items
     * @param handler handler
     * @param mode mode
     * @param footerButton footerButton
     */
    public ForwardConfigAdapter(Context context, Activity act, Map<Integer, DeviceInfo> items, Handler handler,
        int mode, View footerButton)
    {
        this.context = context;
        // The map is copied, so adding or removing keys in the caller's map does not change the
        // rows. The DeviceInfo objects are shared, so edits here are visible to the caller.
        this.items = new HashMap<Integer, DeviceInfo>();
        this.items.putAll(items);
        this.handler = handler;
        this.mode = mode;
        this.footerButton = footerButton;
        listener = (DataChangedListener)act;
    }
    
    /**
     * Only stores the mode. Visible rows keep the old pair until the list redraws.
     */
    public void setMode(int mode)
    {
        this.mode = mode;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        // The int position is autoboxed to the Integer key, so this returns null when no entry has
        // that key.
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(context);
        DeviceInfo info = items.get(position);

        if (null == info)
        {
            return null;
        }

        // A new row is inflated once and its view lookups are cached in the tag. Recycled rows
        // reuse the holder, and all shown fields are set again below.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.forward_config_table_item, null);
            bindViews(convertView, holder);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        String serverAddress;
        String address = info.getDeviceName();
        String deviceTypeId = info.getDeviceNum();
        String integratedName = info.getDeviceNickName();
        String remoteTip = info.getPhysicalAddress();

        // A device number of "0" gives a fixed local label, otherwise the nickname is used when
        // non-empty, and otherwise getDeviceName. getDeviceNum must not return null.
        if (deviceTypeId.equals("0"))
        {
            serverAddress = "Logger(Local)";
            holder.deviceName.setText(serverAddress);
        }
        else
        {
            if (!TextUtils.isEmpty(integratedName))
            {
                holder.deviceName.setText(integratedName);
            }
            else
            {
                holder.deviceName.setText(address);
            }
        }

        String signalStartValue = info.getParam1();
        String signalEndValue = info.getParam2();
        String sensingStartValue = info.getParam3();
        String sensingEndValue = info.getParam4();
        String controlStartValue = info.getParam5();
        String controlEndValue = info.getParam6();
        String regulationStartValue = info.getParam7();
        String regulationEndValue = info.getParam8();
        holder.deviceAddress.setText(remoteTip);
        // Each mode pairs its values with two flags: 0 uses isChecked/isLocked, 1 uses
        // isUpgrading/isOffline, 2 uses isFault/isMarked, and 3 uses isHidden/isVisible. These are
        // the flags validateAndApply sets when the start or end changes.
        switch (mode)
        {
            case 0:
                holder.startValue.setText(signalStartValue);
                holder.endValue.setText(signalEndValue);

                setTextColorRed(holder.startValue, info.isChecked());

                setTextColorRed(holder.endValue, info.isLocked());
                break;
            case 1:
                holder.startValue.setText(sensingStartValue);
                holder.endValue.setText(sensingEndValue);

                setTextColorRed(holder.startValue, info.isUpgrading());
                setTextColorRed(holder.endValue, info.isOffline());
                break;
            case 2:
                holder.startValue.setText(controlStartValue);
                holder.endValue.setText(controlEndValue);

                setTextColorRed(holder.startValue, info.isFault());
                setTextColorRed(holder.endValue, info.isMarked());
                break;
            case 3:
                holder.startValue.setText(regulationStartValue);
                holder.endValue.setText(regulationEndValue);

                setTextColorRed(holder.startValue, info.isHidden());
                setTextColorRed(holder.endValue, info.isVisible());
                break;
           
        }
           
        // Rebinding on each draw makes the click handler capture this row's current position and
        // holder.
        bindEditListener(position, holder);

        return convertView;
    }

    private void setTextColorRed(TextView textView, boolean shouldChangeColor)
    {
        if (shouldChangeColor)
        {
            textView.setTextColor(Color.RED);
        }
        else
        {
            textView.setTextColor(Color.BLACK);
        }
    }

    /**
     * The dialog is pre-filled from the text the row shows, not from DeviceInfo. The four cases
     * differ only in the mode passed on, which is read when the click happens.
     */
    private void bindEditListener(final int position, final ViewHolder holder)
    {
        holder.itemLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String startValue;
                String stopValue;
                switch (mode)
                {
                    case 0:
                        startValue = holder.startValue.getText().toString();
                        stopValue = holder.endValue.getText().toString();
                        showEditDialog(startValue, stopValue, 0, position);
                        break;
                    case 1:
                        startValue = holder.startValue.getText().toString();
                        stopValue = holder.endValue.getText().toString();
                        showEditDialog(startValue, stopValue, 1, position);
                        break;
                    case 2:
                        startValue = holder.startValue.getText().toString();
                        stopValue = holder.endValue.getText().toString();
                        showEditDialog(startValue, stopValue, 2, position);
                        break;
                    case 3:
                        startValue = holder.startValue.getText().toString();
                        stopValue = holder.endValue.getText().toString();
                        showEditDialog(startValue, stopValue, 3, position);
                        break;
                }
            }
        });
    }

    private void showEditDialog(String startValue, String stopValue, final int mode, final int position)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.remote_modify_dialog_layout, null);

        final EditText startValueEdit = (EditText)view.findViewById(R.id.start_value_edit);
        final TextView rang = (TextView)view.findViewById(R.id.rang_tv);

      startValueEdit.setKeyListener(new NumericKeyListener());

      startValueEdit.setText(startValue);
      // Places the cursor after the existing start value so typing adds to it.
      startValueEdit.setSelection(startValueEdit.getText().toString().length());

        final EditText endValueEdit = (EditText)view.findViewById(R.id.end_value_edit);

      endValueEdit.setKeyListener(new NumericKeyListener());
      endValueEdit.setText(stopValue);

      // The range hint text is chosen by mode: modes 0 and 1 show MIN, modes 2 and 3 show CTMIN.
      // The same text is reused in the error toasts.
      String minValue;
        if(mode < 2){
            minValue = MIN;
        }
        else{
            minValue = CTMIN;
        }
        String title = "";
        switch (mode)
        {
            case 0:
              title = context.getResources().getString(R.string.signaling);
              break;
            case 1:
              title = context.getResources().getString(R.string.sensing);
              break;
            case 2:
              title = context.getResources().getString(R.string.control);
              break;
            case 3:
              title = context.getResources().getString(R.string.regulation);
              break;
        }
        
        // A final copy is made so the anonymous dialog class can use the range text in its toasts.
        final String rangh = minValue;
        rang.setText(context.getResources().getString(R.string.input_range_hint_tv)+ minValue);

        startValueEdit.addTextChangedListener(new DecimalPlaceWatcher("1", startValueEdit));
        endValueEdit.addTextChangedListener(new DecimalPlaceWatcher("1", endValueEdit));

        CustomViewDialog dialog = new CustomViewDialog(context, title, view,
            context.getResources().getString(R.string.cancel),
            context.getResources().getString(R.string.set_str), true, true)
        {
            @Override
            public void onLeftClick()
            {
                // The keyboard is hidden through the current Activity's input service before the
                // normal cancel handling runs.
                InputMethodManager imm = (InputMethodManager)InverterConfig.getCurrentActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(startValueEdit.getWindowToken(), 0);
                super.onLeftClick();
            }

            @Override
            public void onRightClick()
            {
                super.onRightClick();

                String startValueStr = startValueEdit.getText().toString();
                String endValueStr = endValueEdit.getText().toString();

                // Both fields must be non-empty. Otherwise only a prompt toast appears and nothing
                // is applied.
                if (!TextUtils.isEmpty(startValueStr) && !TextUtils.isEmpty(endValueStr))
                {
                    int startValue;
                    int endValue;
                    try
                    {
                        // Values are trimmed before parsing. Text that is not a whole number, or
                        // is too large for an int such as "99999999999", throws
                        // NumberFormatException and shows the range toast instead.
                        startValue = Integer.parseInt(startValueStr.trim());
                        endValue = Integer.parseInt(endValueStr.trim());
                    }
                    catch (NumberFormatException ex)
                    {
                        LogUtils.logInfo("FowardConfigTabel input data error NumberFormatException:"
                            + ex.getMessage());
                        ToastUtil.showToast(context.getResources().getString(R.string.range_msg)+"(" + rangh + ")");
                        return;
                    }

                    // validateAndApply shows its own toast for each rejection, so nothing more is
                    // shown here on failure.
                    boolean isActionSuccess = validateAndApply(startValue, endValue, mode, position ,rangh);
                    
                    // Only on success is the keyboard hidden, the Activity notified, the footer
                    // button restyled and the dialog dismissed, in that order.
                    if (isActionSuccess)
                    {
                        InputMethodManager imm = (InputMethodManager)InverterConfig.getCurrentActivity().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(startValueEdit.getWindowToken(), 0);
                        listener.onDataChanged(true);
                        footerButton.setBackgroundResource(R.drawable.button_nomal);
                        dismiss();                  
                    }
                }
                else
                {
                    ToastUtil.showToast(context.getResources().getString(R.string.input_value_msg));
                }
            }
        };
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Checks both ends against the mode's bound, then checkRange, then stores the new pair and
     * sets a flag for each changed end. Example: mode 2 with 10 and 600 fails because 600 is above
     * 512, and the toast shows "[1,512]". Mode 0 with a stored pair 1/100 and input 1/200 stores
     * "1" and "200", calls setLocked(true) because the end changed, leaves isChecked alone, sends
     * the message and returns true. Flags are only ever set to true here.
     */
    private boolean validateAndApply(int startValue, int endValue, int mode, int position, String maxRange)
    {
        boolean isStartOrEndValueOutOfRange = false;
        boolean flag = false;
        int max;
        if(mode < 2){
            max = SIGNAL_MAX;
        }else{
            max = CONTROL_MAX;
        }
        if (startValue < 0 || startValue > max)
        {
            isStartOrEndValueOutOfRange = true;
        }
        if (endValue < 0 || endValue > max)
        {
            isStartOrEndValueOutOfRange = true;
        }
        if (isStartOrEndValueOutOfRange)
        {
            LogUtils.logInfo("FowardConfigTabel input data out of range!");
            ToastUtil.showToast(context.getResources().getString(R.string.range_msg) + "(" + maxRange + ")");

            return false;
        }
        
        
        // Reads the row by position from the current map, which setData may have replaced since
        // the dialog opened.
        DeviceInfo info = items.get(position);
        switch (mode)
        {
            case 0:
                // The stored values must parse as ints, or parseInt throws.
                int signalSrcEnd = Integer.parseInt(info.getParam2());
                int signalSrcStart = Integer.parseInt(info.getParam1());
                // checkRange returns true when the pair is rejected, so the values are written
                // only when it returns false.
                flag = checkRange(startValue, endValue);
                if(!flag){
                    info.setParam1(startValue+"");
                    info.setParam2(endValue+"");
                    if(signalSrcEnd != endValue){
                        info.setLocked(true);
                    }
                    if(signalSrcStart != startValue){
                        info.setChecked(true);
                    }
                    flag = true;
                }else{
                    flag = false;
                }
                
                break;
            case 1:
                int sensingSrcEnd = Integer.parseInt(info.getParam4());
                int sensingSrcStart = Integer.parseInt(info.getParam3());
                flag = checkRange(startValue, endValue);
                if(!flag){
                    info.setParam3(startValue+"");
                    info.setParam4(endValue+"");
                    if(sensingSrcEnd != endValue){
                        info.setOffline(true);
                    }
                    if(sensingSrcStart != startValue){
                        info.setUpgrading(true);
                    }
                    flag = true;
                }else{
                    flag = false;
                }
                break;
            case 2:
                int controlSrcEnd = Integer.parseInt(info.getParam6());
                int controlSrcStart = Integer.parseInt(info.getParam5());
                flag = checkRange(startValue, endValue);
                if(!flag){
                    info.setParam5(startValue+"");
                    info.setParam6(endValue+"");
                    if(controlSrcEnd != endValue){
                        info.setMarked(true);
                    }
                    if(controlSrcStart != startValue){
                        info.setFault(true);
                    }
                    flag = true;
                }else{
                    flag = false;
                }
                break;
            case 3:
                int regulationSrcEnd = Integer.parseInt(info.getParam8());
                int regulationSrcStart = Integer.parseInt(info.getParam7());
                flag = checkRange(startValue, endValue);
                if(!flag){
                    info.setParam7(startValue+"");
                    info.setParam8(endValue+"");
                    if(regulationSrcEnd != endValue){
                        info.setVisible(true);
                    }
                    if(regulationSrcStart != startValue){
                        info.setHidden(true);
                    }
                    flag = true;
                }else{
                    flag = false;
                }
                break;            
        }
        
        // The message carries what=2, the row position in arg1 and the edited DeviceInfo in obj.
        // Without a handler the edit still counts as successful.
        if (flag && (null != handler))
        {
            Message msg = new Message();
            msg.arg1 = position;
            msg.obj = info;
            msg.what = 2;
            handler.sendMessage(msg);
        }

        return flag;
    }

    /**
     * Returns true to reject, showing a toast: a start greater than the end, or a start of 0 with
     * a non-zero end. Examples: (5,3) and (0,7) are rejected, while (0,0) and (3,3) pass. The int
     * arguments are widened to double.
     */
    private boolean checkRange(double startAddress, double endAddress)
    {
        boolean rangeIsOutOfRange = false;
        if (startAddress > endAddress)
        {
            rangeIsOutOfRange = true;
            ToastUtil.showToast(context.getResources().getString(R.string.start_number_bigger));
        }
        else if (startAddress == 0 && endAddress != 0)
        {
            rangeIsOutOfRange = true;
            ToastUtil.showToast(context.getResources().getString(R.string.invalid_value_resume_input));
        }
        return rangeIsOutOfRange;
    }

    /**
     * Looks up every sub-view of the row once, so that getView only reads fields on the holder.
     */
    private void bindViews(View view, ViewHolder holder)
    {
        holder.deviceName = (TextView)view.findViewById(R.id.device_name);
        holder.startValue = (TextView)view.findViewById(R.id.device_value_start);
        holder.endValue = (TextView)view.findViewById(R.id.device_value_end);
        holder.itemLayout = (LinearLayout)view.findViewById(R.id.forward_config_table_item_ll);
        holder.deviceAddress = (TextView)view.findViewById(R.id.devcie_address);

        holder.testingNumStart = (TextView)view.findViewById(R.id.remote_testing_num_start);
        holder.testingNumEnd = (TextView)view.findViewById(R.id.remote_testing_num_end);

        holder.debugNumStart = (TextView)view.findViewById(R.id.remote_debug_num_start);
        holder.debugNumEnd = (TextView)view.findViewById(R.id.remote_debug_num_end);

        holder.signNumStart = (TextView)view.findViewById(R.id.remote_sign_num_start);
        holder.signNumEnd = (TextView)view.findViewById(R.id.remote_sign_num_end);

        holder.controlNumStart = (TextView)view.findViewById(R.id.remote_control_num_start);
        holder.controlNumEnd = (TextView)view.findViewById(R.id.remote_control_num_end);

        holder.signLayout = (LinearLayout)view.findViewById(R.id.remote_sign_layout);
        holder.testingLayout = (LinearLayout)view.findViewById(R.id.remote_testing_layout);
        holder.controlLayout = (LinearLayout)view.findViewById(R.id.remote_control_layout);
        holder.debugLayout = (LinearLayout)view.findViewById(R.id.remote_debug_layout);
    }

    /**
     * <修改数据返回>
     *
     */
    public interface DataChangedListener
    {
        /**
         * 当数据有变化时回调
         * @param isDataChanged 布尔值，true为数据有变化
         */
        public void onDataChanged(boolean isDataChanged);
    }

    /**
     * <更新数据后重新设置集合>
     * @param signalInfo   信令信息
     */
    public void setData(Map<Integer, DeviceInfo> signalInfo)
    {
        // Unlike the constructor, this keeps the caller's map itself rather than a copy. It does
        // not redraw the list.
        this.items = signalInfo;
    }

    /**
     * Caches the row's sub-views. getView fills only the name, address and start/end fields, and
     * the tap handler is set on itemLayout.
     */
    private static final class ViewHolder
    {
        /** name */
        private TextView deviceName = null;

        /** start address */
        private TextView startValue = null;

        /** end address */
        private TextView endValue = null;

        /** 布局容器，用于对话框 */
        private LinearLayout itemLayout = null;

        private TextView deviceAddress = null;

        private TextView testingNumStart = null;

        private TextView testingNumEnd = null;

        private TextView debugNumStart = null;

        private TextView debugNumEnd = null;

        private TextView signNumStart = null;

        private TextView signNumEnd = null;

        private TextView controlNumStart = null;

        private TextView controlNumEnd = null;

        private LinearLayout signLayout = null;

        private LinearLayout testingLayout = null;

        private LinearLayout controlLayout = null;

        private LinearLayout debugLayout = null;
    }
}
