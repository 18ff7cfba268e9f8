/*
 * Lists the reactive power modes with the one in force checked, and writes a newly tapped mode to
 * the device on a worker thread. onCreate takes the current mode from the intent, ModeAdapter
 * draws a check on the row equal to selectedMode, and a tap on another row calls writeMode. The
 * worker thread reports through the handler, which hides the progress dialog and then either
 * finishes with RESULT_MODE_SET or shows a failure toast and keeps the screen open. selectedMode
 * is shared by the worker thread, which sets it after a successful write, and the adapter, which
 * reads it.
 */
package com.huawei.pv.inverterapp.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

/**
 * Picks the reactive power regulation mode. The extra "selected_num" is the mode in force; a tap
 * on another mode writes it to register 0x9CB5 (40117) and returns result code 100, on which
 * ReactivePowerActivity reads the mode and the curve again.
 */
public class ReactivePowerSelectActivity extends BaseActivity {
    static final int MODE_REGISTER = 0X9CB5;

    /**
     * Set as a bare result code with no data Intent, so the caller must read the mode back from
     * the device itself.
     */
    static final int RESULT_MODE_SET = 100;

    /**
     * Labels of the modes 0 to 6, as ReactivePowerActivity names them.
     */
    private static final int[] MODE_NAMES = {
        R.string.no_reactive_output, R.string.communication_regulation_power_facto, R.string.preferences_qs,
        R.string.parameter_setting_power_factor, R.string.qu_characteristic_curve,
        R.string.power_factor_characteristic_curve, R.string.communication_regulatio_qs
    };

    /**
     * The default -1 matches no list position from 0 to 6, so no row is checked and a tap on any
     * row writes.
     */
    private int selectedMode = -1;

    private ModeAdapter adapter;

    /**
     * Message 1 ends a successful write and 2 a failed one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Hidden on both outcomes, because writeMode shows the dialog and the handler is the
            // only place that closes it.
            ProgressUtil.hideProgress();
            if (msg.what == 1) {
                ToastUtil.showToast(getString(R.string.set_success));
                setResult(RESULT_MODE_SET);
                finish();
            } else {
                // selectedMode is left unchanged on failure, so the same mode can be tapped again.
                ToastUtil.showToast(getString(R.string.send_fail));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plc_real_time);
        // A missing extra gives -1, the same as the field's default.
        selectedMode = getIntent().getIntExtra("selected_num", -1);
        View head = findViewById(R.id.head_layout);
        ((TextView) head.findViewById(R.id.title_view)).setText(getString(R.string.reactive_power_control));
        head.findViewById(R.id.back_bt).setOnClickListener(this);
        themeHelper.adjustView((LinearLayout) findViewById(R.id.main_layout));
        ListView listView = (ListView) findViewById(R.id.plc_listview);
        adapter = new ModeAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is written as the mode value, because MODE_NAMES index i
                // labels mode i. A tap on the mode already in force writes nothing, and rapid
                // repeated taps are dropped.
                if (!ClickDebouncer.isRapidClick() && position != selectedMode) {
                    writeMode(position);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_bt) {
            finish();
        }
    }

    private void writeMode(final int mode) {
        ProgressUtil.showProgress(getString(R.string.set_config_msg), false);
        new Thread() {
            @Override
            public void run() {
                // One register: the mode read decodes the first register of 0x9CB5.
                RegisterData result = new RegisterWriter().writeValue(ReactivePowerSelectActivity.this, MODE_REGISTER,
                        1, "" + mode, 1, false, 1);
                // A null result from the writer counts as a failure, the same as an unsuccessful
                // one.
                if (result != null && result.isSuccess()) {
                    // Set before message 1 is sent, so the row check moves to the new mode while
                    // the screen is closing.
                    selectedMode = mode;
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(2);
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops messages already queued, so a write that finished just before destruction does not
        // toast or finish a destroyed screen.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * One row per mode, the mode in force checked.
     */
    private class ModeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return MODE_NAMES.length;
        }

        @Override
        public Object getItem(int position) {
            return getString(MODE_NAMES[position]);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ReactivePowerSelectActivity.this).inflate(R.layout.item_enum,
                        parent, false);
            }
            ((TextView) convertView.findViewById(R.id.enum_name_view)).setText(getString(MODE_NAMES[position]));
            ImageView checkImg = (ImageView) convertView.findViewById(R.id.check_img);
            // Rows are recycled through convertView, so the check must be hidden explicitly on
            // every row except the one in force.
            checkImg.setVisibility(position == selectedMode ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
