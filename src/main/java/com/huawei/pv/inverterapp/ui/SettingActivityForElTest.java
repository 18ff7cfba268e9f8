/*
 * Runs a settings screen that, every 5000 ms while it is the current activity, sends message 103
 * to the inherited handler, and reshapes the attribute rows before display. The reshaping reads
 * the status in attribute 14304 and drops row 14305 or 14307. It cuts the enum names of 14302 down
 * to the PV count, and inserts two read-only rows of slash-joined PV voltages and currents in
 * front of 14304. The inner adapter then decorates rows 14304, 14305 and 14307 on top of the base
 * row. All lookups share indexOfAttr, whose not-found result is 65535.
 */
package com.huawei.pv.inverterapp.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.service.PvChartLayoutHelper;
import com.huawei.pv.inverterapp.ui.adapter.SettingAdapter;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * EL 测试设置界面，定时刷新并插入 PV 电压/电流信息
 */
public class SettingActivityForElTest extends SettingActivity {
    /**
     * Placed between values when PV readings are joined into one display string.
     */
    private String separator = "/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The task reposts itself, so this single call starts the repeating refresh.
        handler.postDelayed(refreshTask, 5000);
    }

    /**
     * The identity check only gates the message; the reposting below runs either way, so ticks
     * continue while another screen is in front.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // 仅当本页面为当前页面时才发送刷新消息
            if (InverterConfig.getCurrentActivity() != null
                    && InverterConfig.getCurrentActivity() == SettingActivityForElTest.this) {
                handler.sendEmptyMessage(103);
            }
            handler.postDelayed(refreshTask, 5000);
        }
    };


    @Override
    SettingAdapter createAdapter() {
        return new ElTestAdapter(this, this, attrList, handler);
    }

    @Override
    protected ArrayList<HashMap<String, String>> addPvInfoEntries(ArrayList<HashMap<String, String>> result) {
        // A missing 14304 row skips removal entirely; an unparsable value leaves status 0, which
        // takes the else branch and removes 14307.
        String spValue = getAttrValue(14304, result);
        if (spValue != null) {
            int status = 0;
            try {
                status = Integer.valueOf(spValue).intValue();
            } catch (Exception e) {
                LogUtils.logInfo("procSigList Exception e:" + e.getMessage());
            }
            int indexOfStop;
            // For example, status 2 removes row 14305 and keeps 14307, while status 0 or 3 removes
            // 14307 and keeps 14305.
            if (1 == status || 2 == status) { // 状态为1或2时移除14305项，否则移除14307项
                indexOfStop = indexOfAttr(14305, result);
            } else {
                indexOfStop = indexOfAttr(14307, result);
            }
            if (65535 != indexOfStop) {
                result.remove(indexOfStop);
            }
        }
        // The helper's count drives the enum trimming, and its voltage and current lists feed the
        // two inserted rows.
        PvChartLayoutHelper pvChartLayoutHelper = new PvChartLayoutHelper(this, modelName, 1);
        trimEnumNames(result, pvChartLayoutHelper);
        List<AttrDefine> voltages = pvChartLayoutHelper.getPvVoltages();
        List<AttrDefine> currents = pvChartLayoutHelper.getPvCurrents();
        // For example, voltage values 600 and 580 become "600/580".
        String voltage = joinBeanValues(voltages);
        String current = joinBeanValues(currents);
        for (int i = 0; i < result.size(); i++) {
            HashMap<String, String> map = result.get(i);
            String attrId = map.get("attr_id");
            if (attrId == null) {
                continue;
            }
            int id = Integer.valueOf(attrId);
            if (id == 14304) {
                // Expects at least one voltage and one current bean; the row starts from the first
                // bean's fields and then overrides name, value, access and type.
                HashMap<String, String> voltageMap = AttrDefine.toMap(voltages.get(0));
                voltageMap.put("attr_name", getResources().getString(R.string.performance_pv_voltage));
                voltageMap.put("attr_value", voltage);
                voltageMap.put("read_write", AttrDefine.AccessMode.READ_ONLY.toString());
                voltageMap.put("attr_datatype", ItemTypes.ItemType.pvInfo.toString());
                // Inserting at i and i+1 shifts 14304 to i+2, so voltage, then current, then the
                // status row; the break stops the loop from meeting 14304 again at its new index
                // and inserting twice.
                result.add(i, voltageMap);
                HashMap<String, String> currentMap = AttrDefine.toMap(currents.get(0));
                currentMap.put("attr_name", getResources().getString(R.string.performance_pv_electricity));
                currentMap.put("attr_value", current);
                currentMap.put("read_write", AttrDefine.AccessMode.READ_ONLY.toString());
                currentMap.put("attr_datatype", ItemTypes.ItemType.pvInfo.toString());
                result.add(i + 1, currentMap);
                break;
            }
        }
        return result;
    }

    /**
     * Keeps only the first count names of attribute 14302, e.g. "A|B|C|D" with count 2 becomes
     * "A|B"; the stored string must hold at least count names.
     */
    void trimEnumNames(ArrayList<HashMap<String, String>> result, PvChartLayoutHelper pvChartLayoutHelper) {
        int indexOfElTest = indexOfAttr(14302, result);
        if (65535 == indexOfElTest) {
            return;
        }
        HashMap<String, String> map = result.get(indexOfElTest);
        String enumNameOfElTest = map.get("attr_enum_name");
        if (enumNameOfElTest == null) {
            return;
        }
        // The pipe is escaped because split takes a regular expression.
        String[] enumNames = enumNameOfElTest.split("\\|");
        int count = pvChartLayoutHelper.getCount();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < count; i++) {
            if (i != 0) {
                buffer.append("|");
            }
            buffer.append(enumNames[i]);
        }
        map.put("attr_enum_name", buffer.toString());
    }

    String joinBeanValues(List<AttrDefine> beans) {
        // Runs before values are read so each bean's value is filled first; an empty list yields
        // an empty string.
        DeviceCapabilityService.fillEnumValues(this, beans);
        StringBuilder buffer = new StringBuilder();
        for (AttrDefine define : beans) {
            if (buffer.length() != 0) {
                buffer.append(separator);
            }
            buffer.append(define.getAttrValue());
        }
        return buffer.toString();
    }

    /**
     * Returns null when the attribute is absent; used both when building rows and by the adapter's
     * hint.
     */
    String getAttrValue(int sigId, List<HashMap<String, String>> result) {
        int indexOf = indexOfAttr(sigId, result);
        if (65535 == indexOf) {
            return null;
        }
        return result.get(indexOf).get("attr_value");
    }

    /**
     * Returns the first matching row; a non-numeric attr_id makes Integer.valueOf throw.
     */
    int indexOfAttr(int sigId, List<HashMap<String, String>> result) {
        for (int i = 0; i < result.size(); i++) {
            HashMap<String, String> map = result.get(i);
            String value = map.get("attr_id");
            if ((value != null) && (sigId == Integer.valueOf(value).intValue())) {
                return i;
            }
        }
        return 65535;
    }

    private class ElTestAdapter extends SettingAdapter {
        /**
         * Created once on first use and shared by every row that shows the spinner.
         */
        private RotateAnimation spinAnimation = null;

        public ElTestAdapter(Activity activity, Context context, List<HashMap<String, String>> dataList,
                             Handler handler) {
            super(activity, context, dataList, handler);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            HashMap<String, String> map = this.dataList.get(position);
            String attrId = map.get("attr_id");
            if (attrId == null) {
                return null;
            }
            // These stay 0 if any field is missing or non-numeric, and the row is still bound.
            int register = 0;
            int addrLength = 0;
            int modLength = 0;
            try {
                register = Integer.parseInt(map.get("register"));
                addrLength = Integer.parseInt(map.get("addr_length"));
                modLength = Integer.parseInt(map.get("mod_length"));
            } catch (NumberFormatException e) {
                LogUtils.logInfo(":get register length or modLength error " + e.getMessage() + "-->"
                        + map.get("addr_length") + "-->" + map.get("mod_length"));
            }
            String attrName = map.get("attr_name");
            int id = Integer.valueOf(attrId).intValue();
            // The base adapter builds the row; the branches below only add behaviour for three
            // attribute ids.
            View v = super.getView(position, convertView, parent);
            if (14304 == id) {
                showHint(v);
            } else if (14305 == id) {
                bindSettingButton(position, id, v, register, addrLength, modLength, attrName);
            } else if (14307 == id) {
                bindCancelButton(position, id, v, register, addrLength, modLength, attrName);
            }
            return v;
        }

        void showHint(View v) {
            // Reads the status from the whole list rather than this row's map, so it reflects the
            // current 14304 value.
            String spValue = getAttrValue(14304, dataList);
            if (spValue == null) {
                return;
            }
            ImageView imgRefresh = (ImageView) v.findViewById(R.id.refresh_img);
            int status = 0;
            try {
                status = Integer.valueOf(spValue).intValue();
            } catch (Exception e) {
                LogUtils.logInfo("procElTestStatus Exception e:" + e.getMessage());
            }
            // Uses the same statuses as the removal rule, so the spinner shows exactly when the
            // cancel row is kept.
            if ((1 == status) || (2 == status)) {
                imgRefresh.setVisibility(View.VISIBLE);
                imgRefresh.setEnabled(false);

                ViewGroup.LayoutParams params = imgRefresh.getLayoutParams();
                // Converts 24 dp to pixels for the current screen density.
                params.height = params.width = (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP,24,
                                getResources().getDisplayMetrics());
                imgRefresh.setBackgroundResource(R.drawable.ic_exportting);
                if (null == spinAnimation) {
                    spinAnimation = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF,
                            0.5F, Animation.RELATIVE_TO_SELF,
                            0.5F);
                    spinAnimation.setDuration(2000L);
                    spinAnimation.setInterpolator(new LinearInterpolator());
                    // A repeat count of -1 keeps the 2000 ms linear turn spinning indefinitely.
                    spinAnimation.setRepeatCount(-1);
                }
                imgRefresh.startAnimation(spinAnimation);
            } else {
                imgRefresh.setVisibility(View.GONE);
            }
        }

        void bindSettingButton(int position, int id, View v, int register, int addrLength, int modLength,
                               String attrName) {
            ImageButton btnSet = (ImageButton) v.findViewById(R.id.setting_button_view);

            // The set button's listener is preset with value 1, whereas the cancel button's
            // listener gets no preset value.
            ButtonClickListener listener = new ButtonClickListener(position, id + "", register, addrLength,
                    modLength, attrName) {
            };
            listener.setSelectedValue(1);
            btnSet.setOnClickListener(listener);
        }

        void bindCancelButton(int position, int id, View v, int register, int addrLength, int modLength, String attrName) {
            ImageButton btnSet = (ImageButton) v.findViewById(R.id.setting_button_view);
            // Reuses the same button view as the set row, with only its icon swapped.
            btnSet.setImageResource(R.drawable.icon_cancel);
            btnSet.setOnClickListener(new ButtonClickListener(position, id + "", register, addrLength, modLength, attrName) {
            });
        }
    }
}
