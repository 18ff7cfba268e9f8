/*
 * Menu that opens the update screen either for the inverter or, with an extra, for the mbus. The
 * mbus entry and its divider depend on a flag. When the protocol version is "v3", a worker thread
 * reads the flag from the device, and the handler shows the entry only if the flag reads "1". On
 * any other version no read is made, and the entry keeps the visibility set in the layout.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;

public class ChooseUpdateActivity extends BaseActivity implements View.OnClickListener
{
    private Context context;

    public RelativeLayout inverterUpdateLayout;
    public RelativeLayout mbusUpdateLayout;
    private View lineView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_update_layout);
        context = this;

        initViews();
        // Only "v3" devices are asked for the update flag.
        if ("v3".equals(MyApplication.getProtocolVersion()))
        {
            loadUpdateFlag();
        }
    }

    private void initViews()
    {
        LinearLayout MainLayout = (LinearLayout)findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(MainLayout);
        TextView updateTitle =
            (TextView)findViewById(R.id.energy_head_layout).findViewById(R.id.title_view);
        updateTitle.setText(context.getResources().getString(R.string.device_update));

        inverterUpdateLayout = (RelativeLayout)findViewById(R.id.inverter_update_layout);
        inverterUpdateLayout.setOnClickListener(this);

        mbusUpdateLayout = (RelativeLayout)findViewById(R.id.mbus_update_layout);
        mbusUpdateLayout.setOnClickListener(this);

        lineView = (View)findViewById(R.id.view_line);
        findViewById(R.id.energy_head_layout).findViewById(R.id.back_bt)
            .setOnClickListener(this);
    }

    private void loadUpdateFlag()
    {

        // The progress dialog shown here is closed by updateHandler once the read finishes,
        // whether it succeeded or not.
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Read register 47024 with a temporary frame head, then restore it.
                byte head = FrameHead.getHead();
                // FrameHead is shared static state, so the old head is saved and put back right
                // after the one read.
                FrameHead.setHead((byte)0xF9);
                RegisterData result =
                    new RegisterReader2().readRegisterByAddress(ChooseUpdateActivity.this, 47024, 1, 1, 1);
                FrameHead.setHead(head);

                String flag = "";
                // A failed read leaves the flag empty, which hides the mbus entry.
                if (result.isSuccess())
                {
                    flag = result.getData();
                }

                Message message = new Message();
                message.what = 0;
                message.obj = flag;
                updateHandler.sendMessage(message);
            }
        }).start();
    }

    private Handler updateHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 0)
            {
                ProgressUtil.hideProgress();
                String flag = (String)msg.obj;
                // Any value other than "1", including an empty string, hides both the entry and
                // its divider.
                if (flag == null || !flag.equals("1"))
                {
                    mbusUpdateLayout.setVisibility(View.GONE);
                    lineView.setVisibility(View.GONE);
                }
                else
                {
                    mbusUpdateLayout.setVisibility(View.VISIBLE);
                    lineView.setVisibility(View.VISIBLE);
                }
            }
        }

    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back key event finishes the screen; repeated events from a held key do
        // not.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0)
        {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.inverter_update_layout)
        {
            Intent updateIntent = new Intent(context, InverterUpdateActivity.class);
            startActivity(updateIntent);
        }
        if (v.getId() == R.id.back_bt)
        {
            finish();
        }
        if (v.getId() == R.id.mbus_update_layout)
        {
            // Opens the same screen as the inverter entry; the UPDATE_TYPE extra is the only
            // difference.
            Intent updateIntent = new Intent(context, InverterUpdateActivity.class);
            updateIntent.putExtra("UPDATE_TYPE", "mbusUpdate");
            startActivity(updateIntent);
        }
    }
}
