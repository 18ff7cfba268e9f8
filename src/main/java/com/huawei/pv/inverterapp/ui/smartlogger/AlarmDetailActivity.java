/*
 * Shows the details of one alarm, all taken from intent extras: name, occurrence time, reason id,
 * alarm id, suggestion and level. The "is_current_alarm" flag, true by default, hides the
 * clear-time rows and sets the row colours; otherwise the clear time is shown when it is given.
 * The level string maps 0 to 3 onto critical, major, minor and normal icons and labels.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.util.BaseActivity;

/**
 * <p>
 * 告警详情页面
 * </p>
 */
public class AlarmDetailActivity extends BaseActivity {

    /**
     * Shows the icon for the level, chosen from the "alarm_level" extra.
     */
    private ImageView levelImage = null;

    private TextView alarmNameText = null;

    private TextView levelText = null;

    private TextView occurredTimeText = null;

    private TextView occurredIdText = null;

    private TextView clearTimeText = null;

    private TextView suggestionText = null;

    private TextView titleView = null;

    private ImageView backButton = null;

    private LinearLayout mainLayout = null;

    private LinearLayout clearTimeLayout = null;

    private TextView clearTimeSegment = null;

    private TextView alarmIdText = null;

    /**
     * The two row layouts that get set background colours for current alarms.
     */
    private LinearLayout firstLayout = null;

    private LinearLayout secondLayout = null;

    private Context context = null;

    /**
     * <p>
     * 创建告警详情页面
     * </p>
     * 
     * @param savedInstanceState {@link Bundle}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_detail);
        mainLayout = (LinearLayout) this.findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);
        levelImage = (ImageView) findViewById(R.id.alarm_level_img);
        backButton = (ImageView) this.findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        alarmNameText = (TextView) findViewById(R.id.alarm_name_tx);
        levelText = (TextView) findViewById(R.id.alarm_level_tx);
        occurredTimeText = (TextView) findViewById(R.id.occured_time_tx);
        occurredIdText = (TextView) findViewById(R.id.occured_id_tx);
        clearTimeText = (TextView) findViewById(R.id.clear_time_tx);
        suggestionText = (TextView) findViewById(R.id.alarm_sugg_tx);
        titleView = (TextView) this.findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        clearTimeLayout = (LinearLayout) this.findViewById(R.id.clear_time_layout);
        clearTimeSegment = (TextView) this.findViewById(R.id.clear_time_seg);

        alarmIdText = (TextView) this.findViewById(R.id.alarm_id_tx);
        firstLayout = (LinearLayout) this.findViewById(R.id.layout1);
        secondLayout = (LinearLayout) this.findViewById(R.id.layout2);
        context = this;

        Intent intent = this.getIntent();
        if (null != intent) {
            // The alarm name is both the page title and the name field.
            titleView.setText(intent.getStringExtra("alarm_name"));
            alarmNameText.setText(intent.getStringExtra("alarm_name"));
            occurredTimeText.setText(intent.getStringExtra("occured_time"));
            occurredIdText.setText(intent.getStringExtra("reason_id"));
            alarmIdText.setText(intent.getStringExtra("alarm_id"));
            // A missing extra counts as a current alarm, which has no clear time.
            boolean isCurrentAlam = intent.getBooleanExtra("is_current_alarm", true);
            if (isCurrentAlam) {
                clearTimeLayout.setVisibility(View.GONE);
                clearTimeSegment.setVisibility(View.GONE);
                firstLayout.setBackgroundColor(Color.parseColor("#E6EAF3"));
                secondLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                clearTimeLayout.setVisibility(View.VISIBLE);
                clearTimeSegment.setVisibility(View.VISIBLE);
                // When the clear_time extra is missing, the row stays visible with the text the
                // layout gives it.
                if (null != intent.getStringExtra("clear_time")) {
                    clearTimeText.setText(intent.getStringExtra("clear_time"));
                }
            }
            suggestionText.setText(intent.getStringExtra("suggestion"));
            // A missing level stays 0 and shows as critical; a non-numeric one makes parseInt
            // throw NumberFormatException.
            int level = 0;
            if ((null != intent.getStringExtra("alarm_level"))) {
                level = Integer.parseInt(intent.getStringExtra("alarm_level"));
            }
            if (0 == level) {
                levelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.critical));
                levelText.setText(context.getResources().getString(R.string.critical));
            } else if (1 == level) {
                levelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.major));
                levelText.setText(context.getResources().getString(R.string.major));
            } else if (2 == level) {
                levelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.minor));
                levelText.setText(context.getResources().getString(R.string.minor));
            } else if (3 == level) {
                levelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.normal));
                levelText.setText(context.getResources().getString(R.string.normal));
            }
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Views are released after the superclass teardown; the context, clear-time and row-layout
        // fields keep their values.
        super.onDestroy();
        levelImage = null;
        alarmNameText = null;
        levelText = null;
        occurredTimeText = null;
        occurredIdText = null;
        clearTimeText = null;
        suggestionText = null;
        titleView = null;
        backButton = null;
        mainLayout = null;
    }

}
