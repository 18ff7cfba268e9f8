/*
 * About screen showing the app version, the selected device name in the ESN field, and the
 * firmware version, with rows that open the advice and help screens. onCreate binds the views and
 * listeners in initViews, then refreshInfo fills the three text fields, so that order is required.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.AdviceToSubmitActivity;
import com.huawei.pv.inverterapp.ui.handhelp.HelpInformationActivity;
import com.huawei.pv.inverterapp.util.AlarmNavigator;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.MyApplication;

public class SLAppInfoActivity extends BaseActivity {
    private TextView titleView;

    private ImageView backButton;

    private RelativeLayout helpLayout;

    private RelativeLayout adviceLayout;

    private LinearLayout mainLayout;

    private TextView appVersionView;

    private TextView esnView;

    private TextView firmwareView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slapp_info);
        // refreshInfo writes to views that initViews binds, so it has to come second.
        initViews();
        refreshInfo();
    }

    private void refreshInfo() {
         //获取版本名称
        String verName = AlarmNavigator.getVersionName();
        appVersionView.setText(verName);
        // TextUtils.isEmpty covers both null and "", so either case shows "NA"; the same holds for
        // the firmware version below.
        esnView.setText(TextUtils.isEmpty(DeviceUtil.getSelectedDeviceName())?"NA": DeviceUtil.getSelectedDeviceName());
        firmwareView.setText(TextUtils.isEmpty(MyApplication.getFirmwareVersion())?"NA":MyApplication.getFirmwareVersion());

    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getString(R.string.about_device));
        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        esnView = (TextView) findViewById(R.id.sl_esn);
        firmwareView = (TextView) findViewById(R.id.sl_firmware_version);

        adviceLayout = (RelativeLayout) findViewById(R.id.advice_lay);
        // Each row opens its own screen; the back icon only finishes this one.
        adviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SLAppInfoActivity.this, AdviceToSubmitActivity.class);
                startActivity(intent);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SLAppInfoActivity.this.finish();
            }
        });
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        appVersionView = (TextView) findViewById(R.id.sl_app_version);
         // 帮助
        helpLayout = (RelativeLayout) findViewById(R.id.helplayout);
        helpLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SLAppInfoActivity.this,HelpInformationActivity.class);
                // The help screen gets the extra "type" set to "isshucai".
                intent.putExtra("type", "isshucai");
                startActivity(intent);

            }
        });
        // Theme adjustment runs after every view is bound, so it covers the whole main layout.
        themeHelper.adjustView(mainLayout);
    }

    @Override
    protected void onDestroy() {
        // Drops view references when the activity is destroyed; the other fields are left as they
        // are.
        super.onDestroy();
        appVersionView = null;
        mainLayout = null;
        titleView = null;
        backButton = null;
    }
}
