/*
 * Lists the options passed in the intent, checks the current one, and writes the tapped option to
 * a device register. onCreate reads registerAddress, addrLength, modLength, position, title and
 * selectItems from the extras and finishes at once when there are no items. A tap starts a worker
 * thread that writes through AttrRangeService with up to three attempts. On success it posts
 * message 200, and the handler either returns the value with result code 201 or, for value 0 when
 * MyApplication.isRelogin() holds, shows a dialog that logs out and opens LoginActivity.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.LoginActivity;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

/**
 * Lets the user pick one value from a list and writes it to the device register
 * 
 */
public class SelectSpinnerActivity extends BaseActivity {
    /**
     * Register written on selection; it also chooses the item format and the single-attempt case
     * for 44001.
     */
    private int registerAddress;

    private int addrLength;

    private int modLength;

    /**
     * For most registers the index of the checked item; for registers 44090 and 44077 it is
     * compared with the value part of each item.
     */
    private int selectedPosition;

    private ImageView backButton = null;

    private TextView titleView = null;

    private AttrRangeService dataService = null;

    private Context context = null;

    private String[] selectItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_spinner_activity);
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        backButton = findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        titleView = findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        context = this;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Bundle extras = getIntent().getExtras();
        dataService = new AttrRangeService(this, context);
        if (extras != null) {
            registerAddress = extras.getInt("registerAddress");
            addrLength = extras.getInt("addrLength");
            modLength = extras.getInt("modLength");
            selectedPosition = extras.getInt("position");
            titleView.setText(extras.getString("title"));
            selectItems = extras.getStringArray("selectItems");
        }
        // With no items the screen finishes, but onCreate still runs to the end, including the
        // layout adaptation.
        if (selectItems != null && selectItems.length > 0) {
            initItemViews();
        } else {
            LogUtils.logInfo("selectSpinnerActivity no data to select");
            finish();
        }
        LayoutUtil.adaptLayout(mainLayout);
    }

    private void initItemViews() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear);
        for (int i = 0; i < selectItems.length; i++) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_enum, null);
            TextView enumNameView = itemView.findViewById(R.id.enum_name_view);
            ImageView checkImg = itemView.findViewById(R.id.check_img);
            if (registerAddress == 44090
                    || registerAddress == 44077) {
                // items of these registers are given as "value~name"
                String[] item = selectItems[i].split("~");
                // For example, an item "3~Fast" is tagged "3", shows "Fast" and is checked when
                // selectedPosition is 3.
                if (item[0].equals("" + selectedPosition)) {
                    checkImg.setVisibility(View.VISIBLE);
                } else {
                    checkImg.setVisibility(View.GONE);
                }
                itemView.setTag(item[0]);
                enumNameView.setText(item[1]);
            } else {
                if (selectedPosition == i) {
                    checkImg.setVisibility(View.VISIBLE);
                } else {
                    checkImg.setVisibility(View.GONE);
                }
                // Other registers use the item's index as both tag and written value.
                itemView.setTag(i + "");
                enumNameView.setText(selectItems[i]);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickDebouncer.isRapidClick()) {
                        return;
                    }
                    // The tag is parsed back to an int, so the written value is either the index
                    // or the number before "~".
                    int position = Integer.parseInt(v.getTag().toString());
                    sendSettingValue(position);
                }
            });
            // Empty items are hidden rather than skipped so later items keep their indices.
            if (TextUtils.isEmpty(selectItems[i])) {
                itemView.setVisibility(View.GONE);
            }
            linearLayout.addView(itemView);
        }
    }

    private void sendSettingValue(final int value) {
        // The progress dialog stays up until the handler hides it on success or the worker hides
        // it on a final failure or on register 44001.
        ProgressUtil.showProgress(getResources().getString(R.string.set_config_msg), false);
        new Thread() {
            @Override
            public void run() {
                // The post-decrement gives tryNum values 2, 1 and 0 inside the loop, so there are
                // at most three attempts and tryNum is 0 on the last.
                int tryNum = 3;
                while (tryNum-- > 0) {
                    // A temporary service is created and released here because onDestroy releases
                    // and nulls the service while this thread may still run.
                    AttrRangeService service = dataService;
                    boolean tempService = false;
                    if (service == null) {
                        service = new AttrRangeService(SelectSpinnerActivity.this, SelectSpinnerActivity.this);
                        tempService = true;
                    }
                    RegisterData registerData = service.fetchRegisterValue(registerAddress, addrLength, value + "",
                            modLength);
                    // A service created only for this attempt is released right after the call.
                    if (tempService) {
                        service.release();
                    }
                    // On success the worker waits 2 s, drops any earlier pending result and posts
                    // message 200 with the value in arg1 after a further 500 ms.
                    if (registerData.isSuccess()) {
                        ToastUtil.showToast(getString(R.string.set_success));
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException e) {
                            LogUtils.logInfo("sleep failed:" + e.toString());
                        }
                        Handler currentHandler = handler;
                        if (currentHandler != null) {
                            Message msg = currentHandler.obtainMessage();
                            msg.what = 200;
                            msg.arg1 = value;
                            currentHandler.removeMessages(200);
                            currentHandler.sendMessageDelayed(msg, 500L); // half second
                        }
                        return;
                    } else {
                        // A failed attempt waits 2 s before the next try.
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException e) {
                            LogUtils.logInfo(e.toString());
                        }
                        // The error is shown only after the third failure.
                        if (tryNum == 0) {
                            ProgressUtil.hideProgress();
                            ToastUtil.showToast(registerData.getErrMsg());
                        }
                        // Register 44001 stops after its first failed attempt with a not-supported
                        // toast instead of retrying.
                        if (44001 == registerAddress) {
                            ProgressUtil.hideProgress();
                            ToastUtil.showToast(getString(R.string.no_support_set));
                            return;
                        }

                    }
                }
            }
        }.start();
    }

    /**
     * Created during construction on the main thread, so the result is handled on the main looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 200) {
                ProgressUtil.hideProgress();
                // prompt and log out after this setting
                if (msg.arg1 == 0 && MyApplication.isRelogin()) {
                    // The dialog cannot be closed by touching outside; confirming clears the login
                    // state, connection and USB flag, then opens the login screen and closes this
                    // one.
                    LoadingDialog2 loadingDialog = new LoadingDialog2(context,
                            SelectSpinnerActivity.this.getString(R.string.setting_success), false) {
                        @Override
                        public void onConfirm() {
                            super.onConfirm();
                            // auto log out
                            MyApplication.releaseLoginState();
                            MyApplication.resetConnection();
                            MyApplication.setUsbAttached(false);
                            // The login screen is started from whichever activity InverterConfig
                            // reports as current.
                            Activity activity = InverterConfig.getCurrentActivity();
                            Intent intent = new Intent(activity, LoginActivity.class);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_rigth);
                            SelectSpinnerActivity.this.finish();
                        }
                    };
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("select", msg.arg1);
                    // The written value is returned under "select" with result code 201.
                    SelectSpinnerActivity.this.setResult(201, intent);
                    finish();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the handler makes a still-running worker skip posting its result, because it
        // checks a local copy for null.
        if (handler != null) {
            handler.removeMessages(200);
            handler = null;
        }
        backButton = null;
        titleView = null;
        if (dataService != null) {
            // Once the shared service is released and nulled, a worker that is still running
            // creates a temporary service for each remaining attempt.
            dataService.release();
        }
        dataService = null;
        context = null;
        selectItems = null;
    }
}
