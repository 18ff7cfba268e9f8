/*
 * Shows live values of an STS behind the SmartLogger. onCreate sets the frame address from the
 * device number, loads the STS points once from tbl_AttrDefine with names in the app's language,
 * then starts loading through the base class. Each fetchData reads every point from the device in
 * register order and hands the rows to handler message 1, which redraws the list and only then
 * schedules the next refresh, so one poll finishes before the next is planned.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DataItem;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.db.DatabaseHelper;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.RunInfoAdapter2;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Real-time data of an STS attached to the SmartLogger, from "device_info". The points are the
 * STS attributes of the attribute database (its settings are of type StsSetting); each refresh
 * reads them from the device and lists name, value and unit, polled by the base class.
 */
public class StsRealTimeTitleActivity extends BaseAutoRefreshenActivity {
    private ListView listView;

    private RunInfoAdapter2 adapter;

    private DeviceInfo deviceInfo;

    /**
     * Rows shown by RunInfoAdapter2, which holds this same list; it is refilled in place on each
     * refresh.
     */
    private final List<DataItem> dataItems = new ArrayList<DataItem>();

    /**
     * Filled once by queryPoints and afterwards only read by fetchData.
     */
    private final List<RealTimePoint> points = new ArrayList<RealTimePoint>();

    /**
     * Message 1 carries the rows of one refresh.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                dataItems.clear();
                dataItems.addAll((List<DataItem>) msg.obj);
                adapter.notifyDataSetChanged();
                // The next refresh is scheduled only after the list shows the current data.
                scheduleRefresh();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plc_real_time);
        deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("device_info");
        View head = findViewById(R.id.head_layout);
        TextView titleView = (TextView) head.findViewById(R.id.title_view);
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceName())) {
            titleView.setText(deviceInfo.getDeviceName());
        } else {
            titleView.setText(getString(R.string.run_info));
        }
        head.findViewById(R.id.back_bt).setOnClickListener(this);
        themeHelper.adjustView(findViewById(R.id.main_layout));
        listView = (ListView) findViewById(R.id.plc_listview);
        adapter = new RunInfoAdapter2(this, dataItems, deviceInfo);
        listView.setAdapter(adapter);
        // Frames are addressed to the STS before the first read.
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceNum())) {
            // The device number is parsed as decimal text and narrowed to a byte; parseInt throws
            // on non-numeric text.
            FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
        }
        // Points must be loaded before the first fetch, since fetchData reads only the points
        // queryPoints found.
        queryPoints();
        loadDataWithDialog(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_bt) {
            finish();
        }
    }

    /**
     * Loads the STS real-time points with their names in the app's language.
     */
    private void queryPoints() {
        String nameColumn = getNameColumn();
        // A column name can't be a bind parameter, so it is joined into the SQL; getNameColumn
        // returns only fixed column names. Ordering by registerV3 keeps the rows in register
        // order.
        String sql = "select a.attrNo, a." + nameColumn + ", a.valType, a.valUnitEn, a.registerV3,"
                + " a.v3_valModbusModulus, a.addrLengthV3 from tbl_AttrDefine a where a.deviceType = ?"
                + " order by a.registerV3";
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = new DatabaseHelper(this).getReadableDatabase();
            // The device type is bound as a parameter, selecting the STS rows.
            cursor = db.rawQuery(sql, new String[] {"STS"});
            while (cursor.moveToNext()) {
                RealTimePoint point = new RealTimePoint();
                // Indices follow the select list: 1 name, 2 value type, 3 unit, 4 register, 5
                // modulus, 6 length.
                point.name = cursor.getString(1);
                point.valType = cursor.getInt(2);
                point.unit = cursor.getString(3);
                point.register = cursor.getInt(4);
                point.modulus = cursor.getInt(5);
                point.length = cursor.getInt(6);
                points.add(point);
            }
        } catch (Exception e) {
            // On an error the points loaded so far are kept; the cursor and database are closed
            // either way.
            LogUtils.logInfo("StsRealTime query error:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    private String getNameColumn() {
        // Uppercased with Locale.US so the match does not depend on the device's own case rules.
        // Example: zh gives ZH and nameCh; pt matches nothing and gives nameEn.
        String language = getResources().getConfiguration().locale.getLanguage().toUpperCase(Locale.US);
        // Any language not listed falls back to nameEn.
        if ("ZH".equals(language)) {
            return "nameCh";
        } else if ("JA".equals(language)) {
            return "nameJp";
        } else if ("DE".equals(language)) {
            return "nameDe";
        } else if ("FR".equals(language)) {
            return "nameFr";
        } else if ("RU".equals(language)) {
            return "nameRu";
        } else if ("KO".equals(language)) {
            return "nameKo";
        } else if ("ES".equals(language)) {
            return "nameEs";
        }
        return "nameEn";
    }

    @Override
    protected void fetchData() {
        super.fetchData();
        RegisterReader2 reader = new RegisterReader2();
        List<DataItem> rows = new ArrayList<DataItem>();
        for (RealTimePoint point : points) {
            // Points are read one after another with the same reader, so each slow point delays
            // the whole refresh.
            RegisterData data = reader.readRegisterByAddress(this, point.register, point.length, point.valType,
                    point.modulus);
            // A failed read shows its error text in place of the value.
            String value = data == null ? "" : (data.isSuccess() ? data.getData() : data.getErrMsg());
            // A unit of N/A is shown as no unit.
            rows.add(new DataItem(point.name, value, "N/A".equals(point.unit) ? "" : point.unit));
        }
        // The handler replaces the list with these rows and then schedules the next poll.
        handler.sendMessage(handler.obtainMessage(1, rows));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a queued result so it neither updates the list nor schedules another refresh.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * One real-time point of the attribute database.
     */
    private static class RealTimePoint {
        private String name;

        private String unit;

        /**
         * Register address from registerV3; length, valType and modulus are passed with it to the
         * reader.
         */
        private int register;

        private int length;

        private int valType;

        private int modulus;
    }
}
