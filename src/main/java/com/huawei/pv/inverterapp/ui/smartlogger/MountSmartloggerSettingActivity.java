/*
 * Shows a maintenance entry screen for the device received as the Serializable "deviceInfo" extra.
 * Tapping the maintenance row opens PerformanceDataActivity and forwards the same device under the
 * same key, while the back button finishes the screen.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.ui.PerformanceDataActivity;
import com.huawei.pv.inverterapp.util.BaseActivity;

/**
 * Is the rack set up
 */
public class MountSmartloggerSettingActivity extends BaseActivity {

    private ImageView backButton = null;

    private TextView titleView = null;

    /**
     * Stays null when the launching intent carries no "deviceInfo" extra; in that case the null
     * value is forwarded as is.
     */
    private DeviceInfo deviceInfo;

    private RelativeLayout maintenanceLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mount_smartlogger_setting);
        Intent intent = getIntent();
        // Checks the intent, its extras and the key before casting, so a missing extra leaves
        // deviceInfo null instead of failing.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getSerializable("deviceInfo") != null) {
            deviceInfo = (DeviceInfo) intent.getExtras().getSerializable("deviceInfo");
        }
        initViews();
    }

    private void initViews() {
        LinearLayout mainLayout = findViewById(R.id.main_layout);
        themeHelper.adjustView(mainLayout);
        // Return button
        backButton = findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        // Interface title
        titleView = findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        maintenanceLayout = findViewById(R.id.maintenance_lay);
        // interface title
        titleView.setText(getResources().getString(R.string.maintenance));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        maintenanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MountSmartloggerSettingActivity.this, PerformanceDataActivity.class);
                // Forwards the device under the same "deviceInfo" key that this screen itself
                // reads.
                intent.putExtra("deviceInfo", deviceInfo);
                startActivity(intent);
            }
        });
    }
}
