/*
 * Shows one ESN entry read-only and, from its modify button, opens MipcaActivityCapture with that
 * same entry. onCreate reads the EsnInfo from the esnInfo extra into three text fields and makes
 * them non-focusable, so nothing is edited on this screen. The back and cancel buttons both just
 * close the screen.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.EsnInfo;
import com.huawei.pv.inverterapp.util.BaseActivity;

public class ESNModActivity extends BaseActivity
{
    /**
     * snEditText
     */
    private EditText snEditText;

    /**
     * locationEditText
     */
    private EditText locationEditText;

    /**
     * deviceNameEditText
     */
    private EditText deviceNameEditText;

    /**
     * modButton
     */
    private Button modButton;

    /**
     * cancelButton
     */
    private Button cancelButton;

    /**
     * backButton
     */
    private ImageView backButton;

    /**
     * esnInfo
     */
    private EsnInfo esnInfo;

    /**
     * onCreate
     * 
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.esn_mod_activity);

        LinearLayout mainLayout = findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);

        cancelButton = findViewById(R.id.cancle_bt);
        modButton = findViewById(R.id.mod_bt);
        // The back button and the title sit inside the included header layout, so they are looked
        // up through it.
        backButton = findViewById(R.id.energy_head_layout).findViewById(R.id.back_bt);

        TextView titleTextView = findViewById(R.id.energy_head_layout).findViewById(R.id.title_view);
        titleTextView.setText(getResources().getString(R.string.esn_mod_title));

        snEditText = findViewById(R.id.esn_result_tv);
        locationEditText = findViewById(R.id.location_number);
        deviceNameEditText = findViewById(R.id.device_name);

        cancelButton.setOnClickListener(new ButtonClickListener());
        modButton.setOnClickListener(new ButtonClickListener());
        backButton.setOnClickListener(new ButtonClickListener());

        Intent intent = getIntent();
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                // A missing extra leaves esnInfo null; the fields stay empty, and the modify
                // button then passes null on.
                esnInfo = (EsnInfo)bundle.getSerializable("esnInfo");
                if (esnInfo != null)
                {
                    snEditText.setText(esnInfo.getEsnNo());
                    locationEditText.setText(esnInfo.getEsnVersion());
                    deviceNameEditText.setText(esnInfo.getDeviceName());
                }
            }
        }

        // Non-focusable fields cannot receive keyboard input, so the values shown always match the
        // received entry.
        snEditText.setFocusable(false);
        locationEditText.setFocusable(false);
        deviceNameEditText.setFocusable(false);
    }

    /**
     * onResume
     */
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * onPause
     */
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * onDestroy
     */
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * 自定义类，设备单击监听
     *
     */
    private class ButtonClickListener implements View.OnClickListener
    {
        /**
         * 处理点击事件行为
         * 
         * @param view view
         */
        public void onClick(View view)
        {
            int id = view.getId();
            if (R.id.back_bt == id)
            {
                finish();
            }
            else if (R.id.cancle_bt == id)
            {
                finish();
            }
            else if (R.id.mod_bt == id)
            {
                // startActivity is used, not startActivityForResult, so this screen gets nothing
                // back and stays in the stack below the capture screen.
                Intent intent = new Intent(ESNModActivity.this, MipcaActivityCapture.class);
                intent.putExtra("esnInfo", esnInfo);
                startActivity(intent);
            }
        }
    }
}
