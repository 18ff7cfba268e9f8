/*
 * Reads environment monitor registers and shows the port number, physical address, wind,
 * temperature and radiation values on screen. fetchData performs two register reads, turns failed
 * reads and the 3276.7 or 32767 readings into NA, and packs the strings into one Bundle; it posts
 * message 9 with the port data after the first read and message 8 with the sensor data after the
 * second. The Handler field writes those strings into the views bound by onShow2, and its case 8
 * calls scheduleRefresh to keep the refresh cycle going. onDestroy drops queued messages and
 * clears the handler, so fetches that finish later post nothing.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the environment monitor readings: wind, temperature and radiation.
 */
public class EnvironmentMainActivity extends BaseAutoRefreshenActivity implements View.OnClickListener {
    private ImageView backButton = null;

    /* 标题视图 */
    private TextView titleView = null;

    /**
     * Bound once in onShow2 and written only from the handler, so they must be set before any
     * message arrives.
     */
    private TextView windSpeedView = null, windDirectionView = null, windDirectionUnitView = null, temperatureView = null,
            humidityView = null, physicalAddressView = null, currentRadiationView = null, dayRadiationView = null,
            portNumView = null;

    /**
     * Filled by putAll after each successful read and never cleared, so a key keeps its last value
     * and a later read of the same key overwrites it.
     */
    private Map<String, String> dataMap = new HashMap<String, String>();

    private Activity activity = null;

    /**
     * Rebuilt on each fetch that yields a valid direction; it holds only the raw direction string
     * copied into the bundle.
     */
    private StringBuffer windDirectionBuffer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.environment_main);

        // Kept as the context passed to readRegisters from fetchData.
        activity = this;
        // The handler writes into the view fields, so they are looked up before the first load is
        // started.
        onShow2();// 初始化界面控件
        loadDataWithDialog(false);
    }

    @Override
    protected void fetchData() {
        super.fetchData();
        RegisterData dbm = null;
        List<RegisterReadData> dpList = new ArrayList<RegisterReadData>();
        RegisterReader modbusReader = new RegisterReader();
        Bundle bundle = new Bundle();
        dpList.add(new RegisterReadData("portNum", 1, 1, 1, ""));
        dpList.add(new RegisterReadData("physicalAddress", 1, 1, 1, ""));
        // The port number and physical address are read first so that message 9 can show them
        // before the longer sensor read runs.
        dbm = modbusReader.readRegisters(activity, 0xFFF2, 2, dpList);
        if (dbm.isSuccess()) {
            dataMap.putAll(dbm.getCompoundReadsData());
            bundle.putString("portNum", dataMap.get("portNum"));
            bundle.putString("physicalAddress", dataMap.get("physicalAddress"));
        } else {
            // On a failed read both port fields show NA instead of leaving the views empty.
            bundle.putString("portNum", "NA");
            bundle.putString("physicalAddress", "NA");
        }

        // Message 9 gets a copy of the bundle, which keeps growing after message 9 is sent. Each
        // handler case reads only its own keys.
        Handler portHandler = handler;
        // Reading the field once into a local means onDestroy clearing the field cannot make it
        // null between this check and the send.
        if (portHandler != null) {
            Message pMsg = portHandler.obtainMessage();
            pMsg.setData(new Bundle(bundle));
            pMsg.what = 9;
            portHandler.sendMessage(pMsg);
        }

        // The request list is reused for the sensor read, while the bundle still holds the port
        // keys from above.
        dpList.clear();
        dpList.add(new RegisterReadData("windSpeed", 1, 1, 10, ""));
        dpList.add(new RegisterReadData("windDirection", 1, 1, 1, ""));
        dpList.add(new RegisterReadData("batteryTe", 1, 1, 10, ""));
        dpList.add(new RegisterReadData("envTemperature", 1, 1, 10, ""));
        dpList.add(new RegisterReadData("currentRadio", 1, 1, 10, ""));
        dpList.add(new RegisterReadData("dayRadio", 2, 2, 1000, ""));
        dbm = modbusReader.readRegisters(activity, 0x9C5F, 7, dpList);

        if (dbm.isSuccess()) {
            dataMap.putAll(dbm.getCompoundReadsData());
            String windSpeedDialog = dataMap.get("windSpeed");
            // The reading string 3276.7 is shown as NA; batteryTe, envTemperature and currentRadio
            // get the same check, dayRadio does not.
            windSpeedDialog = windSpeedDialog.equals("3276.7") ? "NA" : windSpeedDialog;
            bundle.putString("windSpeed", windSpeedDialog);

            String windDirectionDialog;
            LogUtils.logInfo("###### datas.get(windDirection) = " + dataMap.get("windDirection"));
            // For example "90" maps to the east string, so the bundle gets windDirection "90" and
            // windDirUnit "(" + that string + ")".
            windDirectionDialog = reportMessage(dataMap.get("windDirection"));
            // windDirUnit is put only on this branch, and the handler reads it only when
            // windDirection is not NA, so the two stay in step.
            if (!windDirectionDialog.equals("NA")) {
                windDirectionBuffer = new StringBuffer();
                windDirectionBuffer.append(dataMap.get("windDirection"));
                String windDirectionUnit = "(" + windDirectionDialog + ")";
                bundle.putString("windDirection", windDirectionBuffer.toString());
                bundle.putString("windDirUnit", windDirectionUnit);
            } else {
                // No windDirUnit key is put here; the handler hides the unit view instead.
                bundle.putString("windDirection", "NA");
            }

            String batteryTeDialog;
            batteryTeDialog = dataMap.get("batteryTe");
            batteryTeDialog = batteryTeDialog.equals("3276.7") ? "NA" : batteryTeDialog;
            String envTemperatureDialog;
            envTemperatureDialog = dataMap.get("envTemperature");
            envTemperatureDialog = envTemperatureDialog.equals("3276.7") ? "NA" : envTemperatureDialog;
            String currentRadioDialog;
            currentRadioDialog = dataMap.get("currentRadio");
            currentRadioDialog = currentRadioDialog.equals("3276.7") ? "NA" : currentRadioDialog;
            bundle.putString("batteryTe", batteryTeDialog);
            bundle.putString("envTemperature", envTemperatureDialog);
            bundle.putString("currentRadio", currentRadioDialog);
            bundle.putString("dayRadio", dataMap.get("dayRadio"));
        } else {
            // A failed sensor read sends NA for all six values, which also hides the wind
            // direction unit view.
            bundle.putString("windSpeed", "NA");
            bundle.putString("windDirection", "NA");
            bundle.putString("batteryTe", "NA");
            bundle.putString("envTemperature", "NA");
            bundle.putString("currentRadio", "NA");
            bundle.putString("dayRadio", "NA");

        }
        Handler sensorHandler = handler;
        if (sensorHandler != null) {
            Message pMsg = sensorHandler.obtainMessage();
            // The bundle itself is attached here, with no copy, since nothing changes it after
            // this send.
            pMsg.setData(bundle);
            pMsg.what = 8;
            sensorHandler.sendMessage(pMsg);
        }
    }

    /**
     * Maps a wind direction in degrees to its compass point name.
     */
    private String reportMessage(String strMessage) {
        // Stays NA for a null or empty input, for 32767, and for negative numbers, which fall into
        // none of the ranges below.
        String reportString = "NA";
        int dataStr = 0;
        if (!TextUtils.isEmpty(strMessage)) {
            try {
                dataStr = Integer.parseInt(strMessage);
                LogUtils.logInfo("dealWindDirection dataStr = " + dataStr);
            } catch (NumberFormatException e) {
                LogUtils.logInfo("dealWindDirection fail: " + e.getMessage());
            }
            if (dataStr == 32767) {
                reportString = "NA";
            } else {
                // Sixteen compass sectors over 0 to 359 degrees, each about 22 or 23 degrees wide;
                // values of 349 and up, such as 355 or 500, are north, as are 0 to 13.
                if (dataStr >= 349 || (dataStr >= 0 && dataStr < 14)) {
                    reportString = getResources().getString(R.string.north);
                } else if (326 <= dataStr && dataStr < 349) {
                    reportString = getResources().getString(R.string.north_west_north);
                } else if (304 <= dataStr && dataStr < 326) {
                    reportString = getResources().getString(R.string.west_north);
                } else if (281 <= dataStr && dataStr < 304) {
                    reportString = getResources().getString(R.string.west_west_north);
                } else if (259 <= dataStr && dataStr < 281) {
                    reportString = getResources().getString(R.string.west);
                } else if (236 <= dataStr && dataStr < 259) {
                    reportString = getResources().getString(R.string.west_west_south);
                } else if (214 <= dataStr && dataStr < 236) {
                    reportString = getResources().getString(R.string.west_south);
                } else if (191 <= dataStr && dataStr < 214) {
                    reportString = getResources().getString(R.string.south_west_south);
                } else if (169 <= dataStr && dataStr < 191) {
                    reportString = getResources().getString(R.string.south);
                } else if (146 <= dataStr && dataStr < 169) {
                    reportString = getResources().getString(R.string.south_east_south);
                } else if (124 <= dataStr && dataStr < 146) {
                    reportString = getResources().getString(R.string.east_south);
                } else if (101 <= dataStr && dataStr < 124) {
                    reportString = getResources().getString(R.string.east_east_south);
                } else if (79 <= dataStr && dataStr < 101) {
                    reportString = getResources().getString(R.string.east);
                } else if (56 <= dataStr && dataStr < 79) {
                    reportString = getResources().getString(R.string.east_east_north);
                } else if (34 <= dataStr && dataStr < 56) {
                    reportString = getResources().getString(R.string.east_north);
                } else if (14 <= dataStr && dataStr < 34) {
                    reportString = getResources().getString(R.string.north_east_north);
                }
            }
        }
        return reportString;
    }

    /**
     * 初始化界面控件
     */
    private void onShow2() {
        // The back button and title live inside the included header layout, so they are found
        // through that view rather than the activity.
        View envirHeadView = findViewById(R.id.head_layout);
        backButton = (ImageView) envirHeadView.findViewById(R.id.back_bt);
        titleView = (TextView) envirHeadView.findViewById(R.id.title_view);
        backButton.setOnClickListener(this);
        // The screen title uses the run_info string resource.
        titleView.setText(getString(R.string.run_info));
        windSpeedView = (TextView) findViewById(R.id.wind_speed_txt);
        windDirectionView = (TextView) findViewById(R.id.wind_direction_txt);
        windDirectionUnitView = (TextView) findViewById(R.id.wind_direction_unittxt);
        temperatureView = (TextView) findViewById(R.id.temperature_txt);
        humidityView = (TextView) findViewById(R.id.humidity_txt);
        physicalAddressView = (TextView) findViewById(R.id.physical_address_txt);
        dayRadiationView = (TextView) findViewById(R.id.day_radiation_txt);
        currentRadiationView = (TextView) findViewById(R.id.current_radiation_txt);
        portNumView = (TextView) findViewById(R.id.port_num_txt);
        themeHelper.adjustView((LinearLayout) findViewById(R.id.main_layout));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing queued messages 8 and 9 keeps pending updates from touching views after
        // destroy, and nulling the field makes later fetches skip sending.
        if (handler != null) {
            handler.removeMessages(8);
            handler.removeMessages(9);
            handler = null;
        }
    }

    @Override
    public void onClick(View pView) {
        // The base class sees every click first; here only the back button is handled, by closing
        // the activity.
        super.onClick(pView);
        switch (pView.getId()) {

            case R.id.back_bt:
                finish();
                break;

            default:
                break;
        }

    }

    /**
     * Created while the activity is constructed, so messages are handled on that thread's looper,
     * where view updates are made.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any exception from a missing key or view is caught and logged so that one bad
            // message does not end the activity.
            try {
                switch (msg.what) {
                    case 8:
                        String windSpeedDialog = (String) msg.getData().get("windSpeed");
                        windSpeedView.setText(windSpeedDialog);
                        String windDirectionDialog = (String) msg.getData().get("windDirection");
                        windDirectionView.setText(windDirectionDialog);
                        // trim lets an NA with surrounding spaces also hide the unit view.
                        if ("NA".equals(windDirectionDialog.trim())) {
                            windDirectionUnitView.setVisibility(View.GONE);
                        } else {
                            String windUnitDialog = msg.getData().getString("windDirUnit");
                            windDirectionUnitView.setVisibility(View.VISIBLE);
                            windDirectionUnitView.setText(windUnitDialog);
                        }

                        // humidityView displays the batteryTe value from the sensor read.
                        String humDialog = (String) msg.getData().get("batteryTe");
                        humidityView.setText(humDialog);

                        String tempDialog = (String) msg.getData().get("envTemperature");
                        temperatureView.setText(tempDialog);

                        String curRadio = (String) msg.getData().get("currentRadio");
                        currentRadiationView.setText(curRadio);
                        String dayRadio = (String) msg.getData().get("dayRadio");
                        dayRadiationView.setText(dayRadio);
                        // The next refresh is scheduled only after a sensor message is shown, so
                        // each refresh follows the previous one.
                        scheduleRefresh();
                        break;

                    // Port data needs no refresh scheduling; it arrives within the same fetch as
                    // message 8.
                    case 9:
                        String port = (String) msg.getData().get("portNum");
                        portNumView.setText(port);

                        String physicalAddress = (String) msg.getData().get("physicalAddress");
                        physicalAddressView.setText(physicalAddress);
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                // An exception thrown before scheduleRefresh in case 8 means no further refresh is
                // scheduled from that message.
                LogUtils.logInfo("handler Exception environment:" + e.getMessage());
            }
        }

    };

}
