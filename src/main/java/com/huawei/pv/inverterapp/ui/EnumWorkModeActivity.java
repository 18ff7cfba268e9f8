/*
 * Offers two choices on a manual-control screen and marks the current one from the valueCheck
 * extra. It writes the tapped choice, "0" or "1", to register 45001 on a background thread. That
 * thread reports to resultHandler on the main thread: message 3 returns result code 200 with the
 * new valueCheck and closes, and message 4 closes without setting a result. The back button closes
 * without writing.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

public class EnumWorkModeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set by onClick before the write thread starts, and read again by resultHandler for the
     * returned extra.
     */
    private String selectedValue = "";

    private ImageView check1Image = null;

    private ImageView check2Image = null;

    private RelativeLayout valueRow1 = null;

    private TextView titleView = null;

    private ImageView backButton = null;

    private RelativeLayout valueRow2 = null;

    // 初始化UI
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_enum_workmode);
        LinearLayout layout = (LinearLayout) findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(layout);
        // init view
        this.titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        this.titleView.setText(getResources().getString(R.string.manual_control));
        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        this.backButton.setOnClickListener(this);
        valueRow1 = (RelativeLayout) findViewById(R.id.enum_value1);
        valueRow2 = (RelativeLayout) findViewById(R.id.enum_value2);
        check1Image = (ImageView) findViewById(R.id.value1_check_img);
        check2Image = (ImageView) findViewById(R.id.value2_check_img);
        valueRow1.setOnClickListener(this);
        valueRow2.setOnClickListener(this);

        applyCheckState();
    }

    /**
     * Shows the check mark on the first row for "0" and on the second for "1", and none for any
     * other or missing value; a null intent leaves the layout's default visibility.
     */
    private void applyCheckState() {
        Intent intent = getIntent();
        if (intent != null) {
            String val = intent.getStringExtra("valueCheck");
            if ("0".equals(val)) {
                check1Image.setVisibility(View.VISIBLE);
                check2Image.setVisibility(View.GONE);
            } else if ("1".equals(val)) {
                check1Image.setVisibility(View.GONE);
                check2Image.setVisibility(View.VISIBLE);
            } else {
                check1Image.setVisibility(View.GONE);
                check2Image.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each value row sets selectedValue and immediately starts a write, with no confirm step.
        switch (view.getId()) {
            case R.id.enum_value1:
                selectedValue = "0";
                sendWorkModeRequest();
                break;
            case R.id.enum_value2:
                selectedValue = "1";
                sendWorkModeRequest();
                break;
            case R.id.back_bt:
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * Writes selectedValue to register 45001 from a new thread while progress is shown; on failure
     * the error text is toasted from that thread before message 4 is sent.
     */
    private void sendWorkModeRequest() {
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
        new Thread() {

            @Override
            public void run() {
                RegisterData result = new RegisterWriter().writeValue(EnumWorkModeActivity.this, 45001, 1, selectedValue, 1, false, 1);
                if (result.isSuccess()) {
                    if (resultHandler != null) {
                        Message messageComplete = resultHandler.obtainMessage();
                        messageComplete.what = 3;
                        resultHandler.sendMessage(messageComplete);
                    }
                } else {
                    ToastUtil.showToast(result.getErrMsg());
                    if (resultHandler != null) {
                        Message messageComplete = resultHandler.obtainMessage();
                        messageComplete.obj = result.getErrMsg();
                        messageComplete.what = 4;
                        resultHandler.sendMessage(messageComplete);
                    }
                }

            }
        }.start();

    }

    /**
     * Runs on the main thread; on failure (4) it only hides progress and finishes, so the caller
     * receives the activity's default result and no valueCheck extra.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 3:
                    Intent intent = new Intent();
                    // Returns the value just written so the caller can update its check state.
                    intent.putExtra("valueCheck", selectedValue);
                    EnumWorkModeActivity.this.setResult(200, intent);
                    String toastMsg = getResources().getString(R.string.set_success);
                    ToastUtil.showToast(toastMsg);
                    ProgressUtil.hideProgress();
                    EnumWorkModeActivity.this.finish();
                    break;
                case 4:
                    ProgressUtil.hideProgress();
                    EnumWorkModeActivity.this.finish();
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

}
