/*
 * Binds alarm rows, built from maps of string fields, into either a current-alarm or a
 * history-alarm layout, fixed by isCurrent for the adapter's lifetime. getView reuses a recycled
 * row and fills in the name, times and level. For current alarms it also sets up the clear
 * checkbox, whose taps go back to the caller's handler as messages. After each row it restyles the
 * parent list for the current activity's orientation.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.FaultActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.AlarmLevelListInfoActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for current and history alarm lists.
 */
public class AlarmListAdapter extends BaseAdapter {
    private Context context;

    /**
     * Each map needs "alarm_name", "occured_time" and a numeric "alarm_level". History rows also
     * read "clear_time"; current rows read "manual_clear", "clear_flg" and "device_name".
     */
    private List<HashMap<String, String>> alarms;

    private LayoutInflater inflater;

    /**
     * Chooses the item layout and whether rows show a clear time or the selection button. It never
     * changes, so a recycled row always has the matching layout.
     */
    private boolean isCurrent;

    /**
     * Receives one message for each tap on a selection button.
     */
    private Handler handler;

    public AlarmListAdapter(
            Context context,
            List<HashMap<String, String>> alarms,
            boolean isCurrent, Handler handler) {
        this.context = context;
        this.alarms = alarms;
        this.isCurrent = isCurrent;
        this.handler = handler;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return alarms.size();
    }

    @Override
    public Object getItem(int position) {
        return alarms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        // A new row stores itself as its tag, so a recycled convertView's tag is that same view.
        if (convertView == null) {
            view = createItemView();
            view.setTag(view);
        } else {
            view = (View) convertView.getTag();
        }
        if (alarms != null && !alarms.isEmpty()) {
            Map<String, String> alarm = alarms.get(position);

            bindItem(position, view, alarm);
        }

        applyOrientationStyle(parent);

        return view;
    }

    private void bindItem(final int position, View view, Map<String, String> alarm) {
        ImageView levelImg = (ImageView) view.findViewById(R.id.alarm_level_img);
        TextView nameText = (TextView) view.findViewById(R.id.alarm_name);
        nameText.setText(alarm.get("alarm_name"));

        TextView occurText = (TextView) view.findViewById(R.id.alarm_occur_time);
        occurText.setText(alarm.get("occured_time"));

        TextView levelText = (TextView) view.findViewById(R.id.alarm_level);

        if (!isCurrent) {
            TextView alarmClearTime = (TextView) view.findViewById(R.id.alarm_clear_time);
            alarmClearTime.setText(alarm.get("clear_time"));
        } else {
            bindClearSelection(position, view, alarm);
        }

        // Integer.valueOf throws NumberFormatException if the level is missing or not numeric.
        int levelIndex = Integer.valueOf(alarm.get("alarm_level")).intValue();
        setLevelIcon(levelImg, levelText, levelIndex);
    }

    private void setLevelIcon(ImageView levelImg, TextView levelText, int levelIndex) {
        // 1 is major, 2 minor and 3 normal; any other number, such as 0 or 4, falls through to
        // critical.
        switch (levelIndex) {
            case 1:
                setMajorLevel(levelImg, levelText);
                break;
            case 2:
                setMinorLevel(levelImg, levelText);
                break;
            case 3:
                setNormalLevel(levelImg, levelText);
                break;
            default:
                setCriticalLevel(levelImg, levelText);
                break;
        }
    }

    private void bindClearSelection(final int position, View view, Map<String, String> alarm) {
        // The device name row is shown only while not connected and only when the current activity
        // is AlarmLevelListInfoActivity.
        if (!MyApplication.isConnectFlag()) {
            Activity activity = InverterConfig.getCurrentActivity();
            if (activity instanceof AlarmLevelListInfoActivity) {
                LinearLayout ll = (LinearLayout) view.findViewById(R.id.device_name_ll);
                ll.setVisibility(View.VISIBLE);
                TextView deviceName = (TextView) view.findViewById(R.id.device_name);
                deviceName.setText(alarm.get("device_name"));
            }
        }
        final ImageView selBtn = (ImageView) view.findViewById(R.id.sel_bt);
        // Visibility follows FaultActivity's static select mode at bind time, so rows reflect a
        // mode change only when they are bound again.
        if (FaultActivity.isSelectMode()) {
            selBtn.setVisibility(View.VISIBLE);
        } else {
            selBtn.setVisibility(View.GONE);
        }

        final String manualClear = alarm.get("manual_clear");
        final String clearFlag = alarm.get("clear_flg");

        int bgResId = selectIconRes(manualClear, clearFlag);
        selBtn.setBackgroundResource(bgResId);

        // Attached whichever icon is shown. The message carries what = 4, the row position in
        // arg1, and the requested new flag in obj: "true" becomes "false", while "false", null or
        // anything else becomes "true".
        selBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Message msg = new Message();
                        if (clearFlag != null && clearFlag.equals("true")) {
                            msg.obj = "false";
                        } else {
                            msg.obj = "true";
                        }
                        msg.arg1 = position;
                        msg.what = 4;
                        handler.sendMessage(msg);
                    }
                });
    }

    /**
     * Manual clear allowed and flagged gives a ticked box; allowed but not flagged gives an empty
     * box. Anything else, including nulls or a clear_flg other than "true" or "false", gives the
     * not-selectable icon.
     */
    private int selectIconRes(String manualClear, String clearFlag) {
        int resId;
        if (manualClear != null
                && manualClear.equals("true")
                && clearFlag != null
                && clearFlag.equals("true")) {
            resId = R.drawable.check_box_select;
        } else if (manualClear != null
                && manualClear.equals("true")
                && clearFlag != null
                && clearFlag.equals("false")) {
            resId = R.drawable.check_box_normal;
        } else {
            resId = R.drawable.icon_cant_selected;
        }
        return resId;
    }

    private View createItemView() {
        View view;
        if (isCurrent) {
            view = this.inflater.inflate(R.layout.current_alarm_item, null);
        } else {
            view = this.inflater.inflate(R.layout.history_alarm_item, null);
        }
        return view;
    }

    /**
     * set Critical Level
     *
     * @param levelImg levelImg
     * @param levelText levelText
     */
    private void setCriticalLevel(ImageView levelImg, TextView levelText) {
        levelImg.setBackground(ContextCompat.getDrawable(this.context, R.drawable.critical));
        levelText.setText(this.context.getResources().getString(R.string.critical));
    }

    /**
     * set Major Level
     *
     * @param levelImg levelImg
     * @param levelText levelText
     */
    private void setMajorLevel(ImageView levelImg, TextView levelText) {
        levelImg.setBackground(ContextCompat.getDrawable(this.context, R.drawable.major));
        levelText.setText(this.context.getResources().getString(R.string.major));
    }

    /**
     * set Minor Level
     *
     * @param levelImg levelImg
     * @param levelText levelText
     */
    private void setMinorLevel(ImageView levelImg, TextView levelText) {
        levelImg.setBackground(ContextCompat.getDrawable(this.context, R.drawable.minor));
        levelText.setText(this.context.getResources().getString(R.string.minor));
    }

    /**
     * set Normal Level
     *
     * @param levelImg levelImg
     * @param levelText levelText
     */
    private void setNormalLevel(ImageView levelImg, TextView levelText) {
        levelImg.setBackground(ContextCompat.getDrawable(this.context, R.drawable.normal));
        levelText.setText(this.context.getResources().getString(R.string.normal));
    }

    /**
     * Runs on every getView and re-adjusts the whole parent. Only SCREEN_ORIENTATION_LANDSCAPE
     * selects the landscape adapter; any other requested orientation, including sensor-based
     * landscape, uses portrait.
     */
    private void applyOrientationStyle(ViewGroup parent) {
        ScreenAdapter screenAdapter;
        if (InverterConfig.getCurrentActivity().getRequestedOrientation()
                == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            screenAdapter = ScreenAdapter.getLandscape();
        } else {
            screenAdapter = ScreenAdapter.getPortrait();
        }
        screenAdapter.adjustView(parent);
    }
}
