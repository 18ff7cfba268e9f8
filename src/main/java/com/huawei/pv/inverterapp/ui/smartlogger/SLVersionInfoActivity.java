/*
 * Shows the selected device's serial, part number and firmware version. onCreate binds the header
 * and text views, then fills the fields once from DeviceUtil and MyApplication, showing "NA"
 * wherever a value is empty.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.MyApplication;

/**
 * Info description screen implementation class
 * 
 */
public class SLVersionInfoActivity extends BaseActivity {
    private TextView esnView;

    private TextView pnView;

    private TextView firmwareVersionView;

    private LinearLayout mainLayout;

    private TextView titleView;

    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slversion_info);
        initViews();
        showVersionInfo();
    }

    // Show version information
    private void showVersionInfo() {
        // The serial field shows the selected device name.
        esnView.setText(TextUtils.isEmpty(DeviceUtil.getSelectedDeviceName()) ? "NA" : DeviceUtil.getSelectedDeviceName());
        // The part number is the device type when one is set; otherwise it is cut from the device
        // name.
        if (TextUtils.isEmpty(DeviceUtil.getSelectedDeviceType())) {
            if (TextUtils.isEmpty(DeviceUtil.getSelectedDeviceName())) {
                pnView.setText("NA");
            } else {
                String esn = DeviceUtil.getSelectedDeviceName();
                // Names of 12 or more characters give characters 2 to 9 as the part number, e.g.
                // "XX12345678YY" gives "12345678"; shorter names show "NA".
                if (esn != null && esn.length() >= 12) {
                    String partNumber = esn.substring(2, 10);
                    pnView.setText(partNumber);
                } else {
                    pnView.setText("NA");
                }
            }
        } else {
            pnView.setText(DeviceUtil.getSelectedDeviceType());
        }
        firmwareVersionView.setText(TextUtils.isEmpty(MyApplication.getFirmwareVersion()) ? "NA" : MyApplication.getFirmwareVersion());
    }

    private void initViews() {
        titleView = findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getString(R.string.produce_info));

        backButton = findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        esnView = (TextView) findViewById(R.id.sl_esn);
        pnView = (TextView) findViewById(R.id.sl_pn);
        firmwareVersionView = (TextView) findViewById(R.id.sl_firmware_version);
        // Layout adaptation runs after every view has been looked up.
        LayoutUtil.adaptLayout(mainLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // View references are dropped on destruction.
        esnView = null;
        pnView = null;
        firmwareVersionView = null;
        mainLayout = null;
        titleView = null;
        backButton = null;
    }
}
