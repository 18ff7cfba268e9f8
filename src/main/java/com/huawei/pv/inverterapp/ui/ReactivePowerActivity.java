/*
 * Reads a reactive power mode and a characteristic curve of up to ten points from device
 * registers, charts the curve, and lets the user edit the curve and write it back. Work is chained
 * through handler messages: loadTypeTask reads the mode, and its message shows the mode name and
 * posts loadCurveTask; a successful curve read fills pointList and redraws the chart. Editing
 * copies pointList into editList and shows it in a popup list whose text watchers store typed text
 * straight into editList. Submit validates each row, then posts writeTypeTask and after it
 * writeCurveTask; for equipment version "v3" only writeCurveTask runs. A successful curve write
 * posts a new curve read, so the chart is redrawn from what the device returns.
 */
package com.huawei.pv.inverterapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumericKeyListener;
import com.huawei.pv.inverterapp.ui.widget.ChartView;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 无功电压调节功能 */
public class ReactivePowerActivity extends BaseActivity {
    /**
     * 界面view
     */
    private Activity activity = null;
    // 大布局
    private LinearLayout mainLayout = null;
    // 标题
    private TextView titleView = null;
    // 返回
    private ImageView backButton = null;
    /**
     * Tapping this row opens the mode selection screen, unless the equipment version is "v3".
     */
    private RelativeLayout typeLayout = null;
    // 无功电压调节模式名称
    private TextView typeNameView = null;
    // 无功电压调节曲线编辑
    private LinearLayout editLayout = null;
    // 显示无功电压调节曲线数据布局
    private LinearLayout dataCharLayout = null;
    // 柱形图
    private ChartView chartView = null;
    /**
     * Reused for each launch of the mode selection screen and carries the current mode as the
     * "selected_num" extra.
     */
    private Intent intent = null;
    private final int defaultStart = 100;
    private final int defaultEnd = 100;

    // 弹窗打开时的点数
    private int lastCount = -1;
    // 当前编辑的行数
    private int currentCount = -1;

    /**
     * Widgets of the edit popup. initPopupViews looks all of them up again each time the popup
     * opens, because every opening inflates a new layout.
     */
    private ImageView closeButton = null;
    private ImageView addButton = null;
    private ImageView deleteButton = null;
    private TextView countText = null;
    private TextView setValueText = null;
    private TextView setValueStartText = null;
    private TextView setValueEndText = null;
    private TextView unitText = null;
    private TextView unitStartText = null;
    private TextView unitEndText = null;
    private ListView listView = null;
    private RelativeLayout popupLayout = null;
    private Button submitButton = null;
    /**
     * Points last read from the device, in register order. "valueStart" holds a Double produced by
     * parseValue and "valueEnd" holds the raw register text. Only fillPoints replaces the
     * contents; refreshChart and the edit row read them.
     */
    private List<Map<String, Object>> pointList =
            new ArrayList<Map<String, Object>>();
    /**
     * Working copy of the curve shown in the popup. Row text watchers store typed text here as
     * strings, the add and delete buttons grow and shrink it at the end, and writeCurveTask sends
     * it. While the popup is open it holds between two and ten rows.
     */
    private List<Map<String, Object>> editList =
            new ArrayList<Map<String, Object>>();
    // 适配器
    private ReactivePowerAdapter adapter = null;

    /**
     * The title and back button are looked up under the header view rather than the whole window.
     */
    private void initViews() {
        titleView =
                (TextView) findViewById(R.id.reactivepower_head_layout_id)
                        .findViewById(R.id.title_view);
        backButton =
                (ImageView) findViewById(R.id.reactivepower_head_layout_id)
                        .findViewById(R.id.back_bt);
        typeLayout = (RelativeLayout) findViewById(R.id.reactive_power_type);
        typeNameView =
                (TextView) findViewById(R.id.reactive_power_type_name);
        editLayout = (LinearLayout) findViewById(R.id.reactive_power_edit);
        dataCharLayout =
                (LinearLayout) findViewById(R.id.reactive_power_data_char);
        chartView = (ChartView) findViewById(R.id.reactive_power_chart);
    }

    private void initTitle() {
        titleView.setText(getResources()
                .getString(R.string.reactive_power_control));
    }

    /**
     * Start of the 21-register curve block: one count register followed by ten start/end pairs.
     * loadCurveTask reads this block and writeCurveTask writes it, so both must keep the same
     * layout.
     */
    private final int curveRegisterAddress = 40133;

    /** 曲线写入成功 */
    private final int msgSetCurveDone = 200;

    /** 提示提醒框提示发送失败 */
    private final int msgFailed = 100;

    /** 刷新View */
    private final int msgRefreshView = 300;

    /** 读取曲线失败 */
    private final int msgRefreshViewDone = 301;

    /** 更新类型提示框 */
    private final int msgUpdateType = 400;

    /** 读取类型失败 */
    private final int msgUpdateTypeDone = 401;

    /** 写入模式成功 */
    private final int msgRefreshChart = 500;

    /** 写入模式失败 */
    private final int msgRefreshChartDone = 501;

    /**
     * Mode value as text from the last successful mode read. It stays null until a read succeeds,
     * and the msgUpdateType branch parses it as an integer.
     */
    private String selectedType = null;
    /**
     * The popup currently open. The close and submit buttons dismiss it through this field.
     */
    private PopupWindow popupWindow = null;

    /**
     * Drives the load and save chains. After the mode read, success shows the mode name and
     * failure only hides progress; both then post the curve read. After the curve read, success
     * hides progress and redraws, and failure only hides progress. After the mode write, both
     * outcomes post the curve write. After the curve write, success posts a new curve read, and
     * failure hides progress and shows the send-fail toast. Tasks enter through handler.post, so
     * they run one at a time on this handler's looper, between these messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case msgFailed:
                    ProgressUtil.hideProgress();
                    ToastUtil.showToast(getResources().getString(R.string.send_fail));
                    break;
                case msgSetCurveDone:
                    postLoadCurve();
                    break;
                case msgUpdateType: {
                    // loadTypeTask sets selectedType before it sends this message, so the value is
                    // present here. Values outside 0 to 6 give an empty name.
                    String typeName = typeName(Integer.parseInt(selectedType));
                    typeNameView.setText(typeName);
                    postLoadCurve();
                }
                    break;
                // The curve read failed, so pointList and the chart keep their previous contents.
                case msgRefreshViewDone:
                    ProgressUtil.hideProgress();
                    break;
                // A failed mode read still loads the curve, so the chart can appear without a mode
                // name.
                case msgUpdateTypeDone:
                    ProgressUtil.hideProgress();
                    postLoadCurve();
                    break;
                // Both outcomes of the mode write continue with the curve write, so a failed mode
                // write does not stop the curve from being sent.
                case msgRefreshChart:
                    postWriteCurve();
                    break;
                case msgRefreshChartDone:
                    postWriteCurve();
                    break;
                case msgRefreshView:
                    // 加载完成view并填充曲线视图系列点的数值
                    ProgressUtil.hideProgress();
                    refreshChart();
                    break;
                default:
            }
        }
    };

    /**
     * 从设备中读取无功电压调节的模式 地址 0X9CB5（40117）
     */
    Runnable loadTypeTask = new Runnable() {

        @Override
        public void run() {
            // Reads the mode register. On success the text value is stored in selectedType before
            // the message is sent, and the msgUpdateType branch relies on that order.
            RegisterReader2 register = new RegisterReader2();
            RegisterData modeResult = register.readRegisterByAddress(ReactivePowerActivity.this,
                    ReactivePowerSelectActivity.MODE_REGISTER, 2, 1, 1);
            if (modeResult.isSuccess()) {
                selectedType = modeResult.getData();
                Message message = Message.obtain();
                message.what = msgUpdateType;
                if (handler != null) {
                    handler.sendMessage(message);
                }
            }
            else {
                Message message = Message.obtain();
                message.what = msgUpdateTypeDone;
                if (handler != null) {
                    handler.sendMessage(message);
                }
            }
        }
    };

    /**
     * 从设备中读取无功电压调节曲线的数据 地址 40133
     */
    Runnable loadCurveTask = new Runnable() {

        @Override
        public void run() {
            InverterConfig.setLoading(true, 101);
            MyApplication.setCanSend(true);
            RegisterReader register = new RegisterReader();
            List<RegisterReadData> registerFieldArray = new ArrayList<RegisterReadData>();
            // 个数
            RegisterReadData num = new RegisterReadData("num", 1, 1, 1, "");
            RegisterReadData num1 = new RegisterReadData("num1", 1, 1, 10, "");
            RegisterReadData num2 = new RegisterReadData("num2", 1, 3, 1000, "");

            RegisterReadData num3 = new RegisterReadData("num3", 1, 1, 10, "");
            RegisterReadData num4 = new RegisterReadData("num4", 1, 3, 1000, "");

            RegisterReadData num5 = new RegisterReadData("num5", 1, 1, 10, "");
            RegisterReadData num6 = new RegisterReadData("num6", 1, 3, 1000, "");

            RegisterReadData num7 = new RegisterReadData("num7", 1, 1, 10, "");
            RegisterReadData num8 = new RegisterReadData("num8", 1, 3, 1000, "");

            RegisterReadData num9 = new RegisterReadData("num9", 1, 1, 10, "");
            RegisterReadData num10 = new RegisterReadData("num10", 1, 3, 1000, "");

            RegisterReadData num11 = new RegisterReadData("num11", 1, 1, 10, "");
            RegisterReadData num12 = new RegisterReadData("num12", 1, 3, 1000, "");

            RegisterReadData num13 = new RegisterReadData("num13", 1, 1, 10, "");
            RegisterReadData num14 = new RegisterReadData("num14", 1, 3, 1000, "");

            RegisterReadData num15 = new RegisterReadData("num15", 1, 1, 10, "");
            RegisterReadData num16 = new RegisterReadData("num16", 1, 3, 1000, "");

            RegisterReadData num17 = new RegisterReadData("num17", 1, 1, 10, "");
            RegisterReadData num18 = new RegisterReadData("num18", 1, 3, 1000, "");

            RegisterReadData num19 = new RegisterReadData("num19", 1, 1, 10, "");
            RegisterReadData num20 = new RegisterReadData("num20", 1, 3, 1000, "");

            registerFieldArray.add(num);
            registerFieldArray.add(num1);
            registerFieldArray.add(num2);
            registerFieldArray.add(num3);
            registerFieldArray.add(num4);
            registerFieldArray.add(num5);
            registerFieldArray.add(num6);
            registerFieldArray.add(num7);
            registerFieldArray.add(num8);
            registerFieldArray.add(num9);
            registerFieldArray.add(num10);
            registerFieldArray.add(num11);
            registerFieldArray.add(num12);
            registerFieldArray.add(num13);
            registerFieldArray.add(num14);
            registerFieldArray.add(num15);
            registerFieldArray.add(num16);
            registerFieldArray.add(num17);
            registerFieldArray.add(num18);
            registerFieldArray.add(num19);
            registerFieldArray.add(num20);

            // Passes the field count, 21, as the length to read from curveRegisterAddress.
            RegisterData registerData =
                    register.readRegisters(ReactivePowerActivity.this, curveRegisterAddress,
                            registerFieldArray.size(), registerFieldArray);

            // fillPoints runs before the message is sent, so pointList is already updated when the
            // msgRefreshView branch redraws the chart.
            if (registerData.isSuccess()) {
                Map<String, String> registerDataOMap =
                        registerData.getCompoundReadsData();
                fillPoints(registerDataOMap);
                Message message = Message.obtain();
                message.what = msgRefreshView;
                handler.sendMessage(message);
            }
            else {
                Message message = Message.obtain();
                message.what = msgRefreshViewDone;
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Called after the selection screen reports a new mode. It shows progress and repeats the
     * startup chain of mode read followed by curve read.
     */
    private void reloadType() {
        ProgressUtil.showProgressForActivity(ReactivePowerActivity.this,
                getResources().getString(R.string.loading_msg), false);
        handler.post(loadTypeTask);
    }

    /**
     * Each post helper queues its task on handler instead of running it, so the task starts after
     * the current message finishes.
     */
    private void postLoadCurve() {
        handler.post(loadCurveTask);
    }

    private void postWriteCurve() {
        handler.post(writeCurveTask);
    }

    private void postWriteType() {
        handler.post(writeTypeTask);
    }

    /**
     * Builds parallel text arrays with starts as X and ends as Y, and passes Y before X to
     * setInfo. For example, a point with start 10.0 and end "0.800" gives X "10.0" and Y "0.800";
     * a missing end gives "null". With an empty pointList the chart is not updated, so it keeps
     * its previous drawing.
     */
    private void refreshChart() {
        String[] listX = null;
        String[] listY = null;
        if (pointList != null && pointList.size() > 0) {
            listX = new String[pointList.size()];
            listY = new String[pointList.size()];
            for (int i = 0; i < pointList.size(); i++) {
                listX[i] = "" + pointList.get(i).get("valueStart");
                listY[i] = "" + pointList.get(i).get("valueEnd");
            }
            chartView.setInfo(getResources().getString(R.string.characteristic_curve_point),
                    listY,
                    listX);
            chartView.invalidate();
        }

    }



    /*
     * 将读取到的寄存器数据填充为曲线点
     */
    private void fillPoints(Map<String, String> points) {
        // The count register must hold integer text, because Integer.parseInt throws on null or
        // non-numeric input.
        int num = Integer.parseInt(points.get("num"));
        pointList.clear();
        // Only odd rows match a branch, and row r reads the fields "num"+r and "num"+(r+1). The
        // loop stops at the first row whose half reaches num, so it adds num points, up to ten.
        // For example, num = 3 adds rows 1, 3 and 5 and stops at row 6 (6/2 = 3). num = 0 or less
        // stops at row 1 and leaves pointList empty. num = 15 adds all ten pairs and runs out at
        // row 20.
        for (int row = 1; row <= 20; row++) {
            if (row / 2 >= num) {
                break;
            }
            Map<String, Object> dataMap = new HashMap<String, Object>();
            if (row == 1) {
                // parseValue already turns missing or unparseable text into 0, so a bad start
                // register becomes 0. The end is kept as the raw string.
                double valueStart = 0;
                try {
                    valueStart = parseValue(points.get("num1"));
                }
                catch (Exception e) {
                }
                // valueStart is stored as a Double. The edit row copies it unchanged, and every
                // later reader calls toString on it.
                dataMap.put("valueStart", valueStart);
                dataMap.put("valueEnd", points.get("num2"));
                pointList.add(dataMap);
            } else if (row == 3) {
                double valueStart = 0;
                try {
                    valueStart = parseValue(points.get("num3"));
                }
                catch (Exception e) {
                }
                dataMap.put("valueStart", valueStart);
                dataMap.put("valueEnd", points.get("num4"));
                pointList.add(dataMap);
            } else if (row == 5) {
                double valueStart = 0;
                try {
                    valueStart = parseValue(points.get("num5"));
                }
                catch (Exception e) {
                }
                dataMap.put("valueStart", valueStart);
                dataMap.put("valueEnd", points.get("num6"));
                pointList.add(dataMap);
            } else if (row == 7) {
                double valueStart = 0;
                try {
                    valueStart = parseValue(points.get("num7"));
                }
                catch (Exception e) {
                }
                dataMap.put("valueStart", valueStart);
                dataMap.put("valueEnd", points.get("num8"));
                pointList.add(dataMap);
            } else if (row == 9) {
                double valueStart = 0;
                try {
                    valueStart = parseValue(points.get("num9"));
                }
                catch (Exception e) {
                }
                dataMap.put("valueStart", valueStart);
                dataMap.put("valueEnd", points.get("num10"));
                pointList.add(dataMap);
            } else if (row == 11) {
                double valueStart = 0;
                try {
                    valueStart = parseValue(points.get("num11"));
                }
                catch (Exception e) {
                }
                dataMap.put("valueStart", valueStart);
                dataMap.put("valueEnd", points.get("num12"));
                pointList.add(dataMap);
            } else if (row == 13) {
                double valueStart = 0;
                try {
                    valueStart = parseValue(points.get("num13"));
                }
                catch (Exception e) {
                }
                dataMap.put("valueStart", valueStart);
                dataMap.put("valueEnd", points.get("num14"));
                pointList.add(dataMap);
            } else if (row == 15) {
                double valueStart = 0;
                try {
                    valueStart = parseValue(points.get("num15"));
                }
                catch (Exception e) {
                }
                dataMap.put("valueStart", valueStart);
                dataMap.put("valueEnd", points.get("num16"));
                pointList.add(dataMap);
            } else if (row == 17) {
                double valueStart = 0;
                try {
                    valueStart = parseValue(points.get("num17"));
                }
                catch (Exception e) {
                }
                dataMap.put("valueStart", valueStart);
                dataMap.put("valueEnd", points.get("num18"));
                pointList.add(dataMap);
            } else if (row == 19) {
                double valueStart = 0;
                try {
                    valueStart = parseValue(points.get("num19"));
                }
                catch (Exception e) {
                }
                dataMap.put("valueStart", valueStart);
                dataMap.put("valueEnd", points.get("num20"));
                pointList.add(dataMap);
            }
        }
    }

    // 功率因数是否被修改
    private boolean rangeChanged = false;

    /**
     * 地址 0X9CB5写入5（40117）
     */
    Runnable writeTypeTask = new Runnable() {
        @Override
        public void run() {
            RegisterWriter writer = new RegisterWriter();
            // Writes "5", the value typeName shows as power_factor_characteristic_curve, into the
            // first register of 0X9CB5, the one the mode read decodes. activity is set in onCreate
            // before any submit can reach here.
            RegisterData result = writer.writeValue(activity, ReactivePowerSelectActivity.MODE_REGISTER, 1,
                    "5", 1,
                    false, 1);
            // Success and failure both lead to the curve write through the handler; they differ
            // only in the message code.
            if (result != null && result.isSuccess()) {
                if (handler != null) {
                    Message message = Message.obtain();
                    message.what = msgRefreshChart;
                    handler.sendMessage(message);
                }
            }
            else if (handler != null) {
                Message message = Message.obtain();
                message.what = msgRefreshChartDone;
                handler.sendMessage(message);
            }
        }
    };

    /**
     * 地址 0X9CC5写入数据值（40133）
     */
    Runnable writeCurveTask = new Runnable() {
        @Override
        public void run() {
            // 待发送的命令数量
            String[] numbers = new String[1 + 10 * 2];
            // Index 0 holds the point count, and row k takes indices 2k+1 and 2k+2. For example,
            // rows (10.0, 0.800) and (90.0, -0.800) give 2, 100.0, 800.0, 900.0 and -800.0,
            // followed by zeros up to index 20.
            numbers[0] = "" + editList.size();

            for (int i = 1; i < numbers.length; i += 2) {
                // i steps over 1, 3, … 19, so ix = i/2 covers rows 0 to 9. Rows past
                // editList.size() are written as zero pairs.
                int ix = i / 2;
                if (ix < editList.size()) {
                    if (editList.get(ix).get("valueStart") != null) {
                        // Starts are sent multiplied by 10 and ends by 1000, as decimal text; for
                        // example, "-0.800" becomes "-800.0". Unparseable text becomes 0 through
                        // parseValue.
                        numbers[i] = ""
                                + parseValue(editList.get(ix).get("valueStart")
                                .toString()) * 10.0;
                    }
                    else {
                        numbers[i] = "0";
                    }
                    if (editList.get(ix).get("valueEnd") != null) {
                        numbers[i + 1] =
                                ""
                                        + parseValue(editList.get(ix).get("valueEnd")
                                        .toString()) * 1000.0;
                    }
                    else {
                        numbers[i + 1] = "0";
                    }
                }
                else {
                    numbers[i] = "0";
                    numbers[i + 1] = "0";
                }
            }
            RegisterWriter writer = new RegisterWriter();
            // 写入曲线数据到设备
            RegisterData result =
                    writer.writeValues(ReactivePowerActivity.this, curveRegisterAddress,
                            21, numbers, 1, 1, 10);
            if (result != null && result.isSuccess()) {
                if (handler != null) {
                    Message message = Message.obtain();
                    message.what = msgSetCurveDone;
                    handler.sendMessage(message);
                }
            }
            else if (handler != null) {
                Message message = Message.obtain();
                message.what = msgFailed;
                handler.sendMessage(message);
            }
            // Progress is hidden here on both outcomes; on failure the msgFailed branch hides it
            // again and shows the toast.
            ProgressUtil.hideProgress();
        }
    };

    /**
     * Wires the back button, the mode row and the edit row. The popup's own buttons are wired in
     * initPopupViews each time the popup opens.
     */
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() { // 返回

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        typeLayout.setOnClickListener(new View.OnClickListener() { // 类型选择

            @Override
            public void onClick(View v) {
                // Mode selection is offered only when the equipment version is not "v3". Submit
                // uses the same split to skip the mode write for v3.
                // Until a mode read succeeds no mode is in force, passed as -1.
                if (!"v3".equals(MyApplication.getEquipVersion())) {
                    intent = new Intent(ReactivePowerActivity.this,
                            ReactivePowerSelectActivity.class);
                    intent.putExtra("selected_num",
                            selectedType == null ? -1 : Integer.parseInt(selectedType));
                    // onActivityResult does not check request code 100; only the result code
                    // decides whether the mode is read again.
                    startActivityForResult(intent, 100);
                }
            }
        });

        editLayout.setOnClickListener(new View.OnClickListener() { // 编辑

            @Override
            public void onClick(View v) {
                // 防止用户连续点击
                editLayout.setEnabled(false);

                // Rebuilds editList from pointList, so edits do not touch the charted points until
                // a write and reload. The popup opens with at least two rows. An empty curve gets
                // the defaults (10.0, 0.800) and (90.0, -0.800), and a single point gets (90.0,
                // -0.800) appended.
                editList.clear();
                if (pointList.size() == 0) {
                    Map<String, Object> dataItemMap1 =
                            new HashMap<String, Object>();
                    dataItemMap1.put("valueStart", "10.0");
                    dataItemMap1.put("valueEnd", "0.800");
                    editList.add(dataItemMap1);

                    Map<String, Object> dataItemMap2 =
                            new HashMap<String, Object>();
                    dataItemMap2.put("valueStart", "90.0");
                    dataItemMap2.put("valueEnd", "-0.800");
                    editList.add(dataItemMap2);
                }
                else if (pointList.size() == 1) {
                    for (int i = 0; i < pointList.size(); i++) {
                        Map<String, Object> dataItemMap =
                                new HashMap<String, Object>();
                        dataItemMap.put("valueStart",
                                pointList.get(i).get("valueStart"));
                        dataItemMap.put("valueEnd",
                                pointList.get(i).get("valueEnd"));
                        editList.add(dataItemMap);
                    }
                    Map<String, Object> dataItemMap =
                            new HashMap<String, Object>();
                    dataItemMap.put("valueStart", "90.0");
                    dataItemMap.put("valueEnd", "-0.800");
                    editList.add(dataItemMap);
                }
                else {
                    for (int i = 0; i < pointList.size(); i++) {
                        Map<String, Object> dataItemMap =
                                new HashMap<String, Object>();
                        dataItemMap.put("valueStart",
                                pointList.get(i).get("valueStart"));
                        dataItemMap.put("valueEnd",
                                pointList.get(i).get("valueEnd"));
                        editList.add(dataItemMap);
                    }
                }
                // Reset before showPopup, which sets it again from editList.size().
                currentCount = -1;
                showPopup();
            }
        });

    }

    private static int POPUP_CANCEL = -1;
    private static int POPUP_CLICK = 1;
    private static int POPUP_DELETE = 0;
    private int popupAction = POPUP_CANCEL;

    /**
     * Creates a new focusable PopupWindow on each call and centers it on mainLayout, so onCreate
     * must have set mainLayout first. initPopupViews runs before the popup is shown, so the list
     * and buttons are ready when it appears.
     */
    private void showPopup() {
        View popupView =
                LayoutInflater.from(ReactivePowerActivity.this)
                        .inflate(R.layout.activity_reactivepower_pop, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background combined with outside touch lets a tap outside the popup dismiss it, and
        // that dismissal runs the listener set below.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both branches return false, so touches always pass on to the popup's normal
                // handling.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE
                        && !popupWindow.isFocusable()) {
                    return false;
                }
                return false;
            }
        });
        initPopupViews(popupView);


        // 显示PopupWindow
        popupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
        // 获取焦点
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        // Lets the soft keyboard open for the row fields while the window is not resized for it.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // 关闭事件
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // 关闭后允许用户再点击编辑按钮
                editLayout.setEnabled(true);

                // Every dismissal ends here, including outside taps, so the edit row is enabled
                // again and the point count is reset.
                currentCount = -1;
                popupAction = POPUP_CANCEL;

                // Clearing the adapter makes the next initPopupViews create a new one and attach
                // it to the newly inflated ListView. A kept adapter would only be notified and
                // never set on the new list.
                if (adapter != null) {
                    adapter = null;
                }
            }
        });
    }

    /**
     * 初始化窗口内容
     *
     * @param popupView 容器
     */
    private void initPopupViews(View popupView) {
        // 大布局
        popupLayout = (RelativeLayout) popupView.findViewById(R.id.mian_ll);
        themeHelper.adjustView(popupLayout);
        // The view was inflated without a parent, so it has no layout params. Placeholder params
        // are set first so that getLayoutParams returns an object to adjust.
        popupLayout.setLayoutParams(new LinearLayout.LayoutParams(400, 200));
        // 设置宽高
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        ViewGroup.LayoutParams params = popupLayout.getLayoutParams();
        // Width is the screen width minus a scaled margin of 50. Height is two thirds of the
        // screen, dividing first: 1920 gives 640 * 2 = 1280, and 1000 gives 333 * 2 = 666.
        params.width = widthPixels - themeHelper.scaleWidth(50);
        params.height = heightPixels / 3 * 2;
        popupLayout.setLayoutParams(params);

        closeButton = (ImageView) popupView.findViewById(R.id.reactivepower_pop_close);
        addButton = (ImageView) popupView.findViewById(R.id.reactivepower_pop_add);
        deleteButton = (ImageView) popupView.findViewById(R.id.reactivepower_pop_delete);
        countText = (TextView) popupView.findViewById(R.id.reactivepower_pop_edittext);
        setValueText = (TextView) popupView.findViewById(R.id.reactivepower_pop_set_value);
        setValueStartText =
                (TextView) popupView.findViewById(R.id.reactivepower_pop_set_value_start);
        setValueEndText = (TextView) popupView.findViewById(R.id.reactivepower_pop_set_value_end);
        unitText = (TextView) popupView.findViewById(R.id.reactivepower_pop_set_unit);
        unitStartText = (TextView) popupView.findViewById(R.id.reactivepower_pop_set_unit_start);
        unitEndText = (TextView) popupView.findViewById(R.id.reactivepower_pop_set_unit_end);
        listView = (ListView) popupView.findViewById(R.id.reactivepower_pop_listView);
        listView.setVerticalScrollBarEnabled(false);
        submitButton = (Button) popupView.findViewById(R.id.reactivepower_pop_submit);
        // The close, submit and dismiss paths all clear adapter, so this usually builds a new
        // adapter and attaches it to this list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();

        }
        else {
            adapter = new ReactivePowerAdapter();
            listView.setAdapter(adapter);
        }
        // currentCount starts equal to editList.size(), and the add and delete handlers keep the
        // two in step.
        if (editList != null) {
            lastCount = editList.size();
        }
        if (-1 == lastCount) {
            currentCount = 0;
        }
        else {
            currentCount = lastCount;
        }
        countText.setText("" + currentCount);
        // 单击关闭键盘
        popupLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the popup background closes the keyboard.
                hideKeyboard(v);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is written on close. The typed values stay in editList, but the next tap
                // on the edit row rebuilds editList from pointList.
                currentCount = -1;
                popupAction = POPUP_CANCEL;
                popupWindow.dismiss();
                adapter = null;
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Appends a "0.0"/"0.000" row while there are fewer than 10 rows, which is the
                // number of start/end pairs in the curve block and the number of letters unitLabel
                // provides.
                if (10 != currentCount) {
                    popupAction = POPUP_CLICK;
                    currentCount = currentCount + 1;
                    countText.setText("" + currentCount);
                    Map<String, Object> dataItemMap = new HashMap<String, Object>();
                    dataItemMap.put("valueStart", "0.0");
                    dataItemMap.put("valueEnd", "0.000");
                    editList.add(dataItemMap);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        adapter = new ReactivePowerAdapter();
                        listView.setAdapter(adapter);
                    }
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removes the last row only while more than two remain, so the edited curve never
                // drops below two points.
                if (currentCount > 2) {
                    popupAction = POPUP_DELETE;
                    currentCount = currentCount - 1;
                    countText.setText("" + currentCount);
                    editList.remove(editList.size() - 1);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();

                    }
                    else {
                        adapter = new ReactivePowerAdapter();
                        listView.setAdapter(adapter);
                    }
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks each row: the start must be within [0, 100] and not below the previous
                // start, the end must be in (-1, -0.8] or [0.8, 1], and the row must not equal the
                // previous row in both values. Only the first failing check in that order is
                // reported. For example, ends of 0.9 and -0.8 pass, while 0.5, -1 and 1.2 fail.
                boolean isStartOutOfRange = false;
                boolean isStartBelowPrevious = false;
                boolean isEndOutOfRange = false;
                boolean isValueRepeat = false;
                rangeChanged = false;
                for (int i = 0; i < editList.size(); i++) {
                    // 检查数值点是否合规
                    double valueStart = parseValue(editList.get(i).get("valueStart").toString());
                    double valueEnd = parseValue(editList.get(i).get("valueEnd").toString());
                    if (valueStart < 0 || valueStart > 100) {
                        isStartOutOfRange = true;
                    }
                    if (i > 0) {
                        if (parseValue(editList.get(i - 1).get("valueStart").toString()) > valueStart) {
                            isStartBelowPrevious = true;
                        }
                        // Repeats are detected by exact equality of the parsed doubles, so "50"
                        // and "50.0" count as the same start.
                        if (parseValue(editList.get(i - 1).get("valueStart").toString()) ==
                            valueStart &&
                            parseValue(editList.get(i - 1).get("valueEnd").toString()) ==
                            valueEnd) {
                            isValueRepeat = true;
                        }
                    }
                    if (valueEnd <= -1 || valueEnd > 1 || (valueEnd < 0.8 && valueEnd > -0.8)) {
                        isEndOutOfRange = true;
                    }
                }
                // Redraws the rows so their colours match the values just checked.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (isStartOutOfRange) {
                    ToastUtil.showToast(getResources().getString(R.string.pn_scope_limitation));
                }
                else if (isStartBelowPrevious) {
                    ToastUtil.showToast(getResources().getString(R.string.pn_large_last_point));
                }
                else if (isEndOutOfRange) {
                    ToastUtil.showToast(getResources().getString(R.string.please_edit_range));
                }
                else if (isValueRepeat) {
                    ToastUtil.showToast(getResources().getString(R.string.value_repeat));
                }
                else {
                    // On success the popup closes first, and its dismiss listener re-enables
                    // editing. Progress then stays up through the write chain until a later
                    // message hides it.
                    popupWindow.dismiss();
                    adapter = null;
                    popupAction = POPUP_CANCEL;
                    ProgressUtil.showProgressForActivity(ReactivePowerActivity.this, getResources()
                                    .getString(R.string.loading_msg),
                            false);
                    // For "v3" only the curve is written; otherwise the mode is first set to 5 and
                    // the curve is written after it.
                    if ("v3".equals(MyApplication.getEquipVersion())) {
                        postWriteCurve();
                    }
                    else {
                        postWriteType();
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 输入法弹出时平移界面
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_reactivepower);
        // showPopup anchors every popup to this layout, so it must be found before the edit row
        // can be tapped.
        mainLayout = (LinearLayout) findViewById(R.id.mian_linearlayout);
        themeHelper.adjustView(mainLayout);
        activity = ReactivePowerActivity.this;
        initViews();
        initTitle();
        bindListeners();
        // 加载设备信息加载进度条
        ProgressUtil.showProgressForActivity(ReactivePowerActivity.this, getResources()
                        .getString(R.string.loading_msg),
                false);
        // The mode first: its message shows the mode's name and then requests the curve data.
        handler.post(loadTypeTask);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_MODE_SET triggers a new mode and curve read; any other result leaves the
        // display unchanged.
        if (ReactivePowerSelectActivity.RESULT_MODE_SET == resultCode) {
            reloadType();
        }
    }

    /**
     * Shows one editable row per editList entry, followed by three blank filler rows. Each row
     * writes back into editList through its text watchers, so editList, not the views, holds the
     * edited values.
     */
    class ReactivePowerAdapter extends BaseAdapter {
        // 最后触摸的行
        private Integer selectedPosition = -1;

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for the three filler rows after the points.
            return getPointMap(position);
        }

        @Override
        public int getCount() {
            // Three blank rows follow the points; getView inflates the blank layout for them.
            return editList.size() + 3;
        }

        public Map<String, Object> getPointMap(int pos) {
            if (pos < editList.size()) {
                return editList.get(pos);
            }
            return null;
        }

        /**
         * 生成ListView中每一行的视图 *
         **/
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Map<String, Object> dataItemMap = null;
            if (position < editList.size()) {
                dataItemMap = editList.get(position);
            }
            // A new row view is inflated on every call and convertView is ignored, so each render
            // gets fresh listeners and no watcher from an earlier row stays attached to a reused
            // field.
            if (position < editList.size()) {
                final ViewHolder viewHolder = new ViewHolder();

                convertView = LayoutInflater.from(ReactivePowerActivity.this)
                        .inflate(R.layout.activity_reactivepower_pop_item, null);

                viewHolder.nameLabel = (TextView) convertView
                        .findViewById(R.id.reactivepower_pop_item_name);
                viewHolder.valueStartInput = (EditText) convertView
                        .findViewById(R.id.reactivepower_pop_item_value_start);
                viewHolder.valueEndInput = (EditText) convertView
                        .findViewById(R.id.reactivepower_pop_item_value_end);

                // 为item_list标识位置信息，用于开始数值变化时定位到真正的点
                viewHolder.valueStartInput.setTag(position);
                viewHolder.valueEndInput.setTag(position);

                // The last row touched is remembered, so that after notifyDataSetChanged the same
                // row asks for focus again at the end of getView.
                viewHolder.valueStartInput.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            selectedPosition = (Integer) v.getTag();
                        }
                        return false;
                    }
                });

                viewHolder.valueEndInput.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            selectedPosition = (Integer) v.getTag();
                        }
                        return false;
                    }
                });
                // Only the end field gets NumericKeyListener; the start field's input is not
                // restricted here.
                viewHolder.valueEndInput.setKeyListener(new NumericKeyListener());
                viewHolder.valueEndInput.setSelection(viewHolder.valueEndInput.getText().toString()
                        .length());

                // Stores each non-empty start text into editList at the row given by the field's
                // tag, then keeps at most one digit after the point. When a second decimal digit
                // is typed, the character before the cursor is deleted, so "12.34" becomes "12.3".
                // The delete and setText fire this watcher again, and that second pass stores the
                // trimmed text in place of the untrimmed one stored first.
                class StartValueWatcher implements TextWatcher {

                    private ViewHolder holder;
                    private int selectionStart;
                    private int selectionEnd;

                    public StartValueWatcher(ViewHolder item) {
                        holder = item;
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void afterTextChanged(Editable s) {
                        if (s != null && !"".equals(s.toString())) {
                            //非法点消除
                            int position = ((Integer) holder.valueStartInput.getTag());
                            editList.get(position).put(
                                    "valueStart", s.toString());
                            selectionStart = holder.valueStartInput.getSelectionStart();
                            selectionEnd = holder.valueStartInput.getSelectionEnd();
                            if (s.toString().contains(".")) {
                                if (s.toString().split("\\.").length > 1) {
                                    if (s.toString().split("\\.")[1].length() > 1) {
                                        s.delete(selectionStart - 1, selectionEnd);
                                        int tempSelection = selectionEnd;
                                        holder.valueStartInput.setText(s);
                                        holder.valueStartInput.setSelection(tempSelection);
                                    }
                                }
                            }
                        }
                    }
                }

                // 输入框变化
                viewHolder.valueStartInput.addTextChangedListener(new StartValueWatcher(viewHolder));

                // Cleans typed end text in two steps. onTextChanged drops the last character when
                // the text becomes malformed, and afterTextChanged stores the text and trims it to
                // three decimals.
                class EndValueWatcher implements TextWatcher {

                    private ViewHolder holder;
                    private EditText valEt;
                    private CharSequence textBefore;  //输入框文字变化前的内容
                    private int selectionStart;
                    private int selectionEnd;

                    public EndValueWatcher(ViewHolder item, EditText valEt) {
                        holder = item;
                        this.valEt = valEt;
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s == null || "".equals(s.toString())) {
                            return;
                        }
                        String content = s.toString();
                        String[] dotArray = content.split("\\.");
                        // Text with more than three decimals skips the checks below;
                        // afterTextChanged trims it instead.
                        if (dotArray.length == 2) {
                            if (dotArray[1].length() > 3) {
                                return;
                            }
                        }

                        //非法字符消除
                        if (!TextUtils.isEmpty(s.toString())) {
                            // The text counts as malformed when it has more than one '.', '-' or
                            // '+', has both signs, or has a sign anywhere but the first position.
                            // The negative split limit keeps trailing empty parts, so a trailing
                            // separator still counts. For example, "0.8." and "1-" each lose their
                            // last character, while "-0.9" is kept.
                            boolean isHaveIllegal = (s.toString().split("\\.", -2).length > 2
                                    || s.toString().split("-", -2).length > 2
                                    || s.toString().split("\\+", -2).length > 2) ||
                                    ((s.toString().contains("+") && s.toString().contains("-"))
                                    || (s.toString().contains("+") && (!(s.toString()
                                            .lastIndexOf("+") <= 0)))
                                    || (s.toString().contains("-") && (!(s.toString()
                                            .lastIndexOf("-") <= 0))));
                            if (isHaveIllegal) {
                                // Treats the offending character as the last one typed; after it
                                // is removed the cursor moves to the end.
                                valEt.setText(s.toString().substring(0, s.toString().length() - 1));
                                valEt.setSelection(valEt.getText().toString().length());
                            }
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                        textBefore = s;
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s != null && !"".equals(s.toString())) {
                            //非法点消除
                            int position = ((Integer) (holder.valueEndInput.getTag()));
                            lastEditedIndex = position;
                            // The stored end must be non-null here. rangeChanged is raised only
                            // when the text differs from the stored value, so showing a stored
                            // value during rendering does not raise it.
                            if (!editList.get(position).get("valueEnd").equals(s.toString())) {
                                rangeChanged = true;
                            }
                            editList.get(position).put("valueEnd", s.toString());

                            selectionStart = holder.valueEndInput.getSelectionStart();
                            selectionEnd = holder.valueEndInput.getSelectionEnd();
                            // Same trimming as the start watcher, but allows three decimals:
                            // typing "0.8001" deletes the character before the cursor to give
                            // "0.800", and the re-entry stores that text.
                            if (s.toString().contains(".")) {
                                if (s.toString().split("\\.").length > 1) {
                                    if (s.toString().split("\\.")[1].length() > 3) {
                                        s.delete(selectionStart - 1, selectionEnd);
                                        int tempSelection = selectionEnd;
                                        holder.valueEndInput.setText(s);
                                        holder.valueEndInput.setSelection(tempSelection);
                                    }
                                }
                            }
                        }
                    }
                }
                // 输入框变化
                viewHolder.valueEndInput.addTextChangedListener(new EndValueWatcher(viewHolder,
                        viewHolder.valueEndInput));

                themeHelper.adjustView(viewHolder.nameLabel);
                convertView.setTag(viewHolder);

                // Rows are labelled by position, A for the first through J for the tenth.
                if (dataItemMap != null) {
                    String name = unitLabel(position);
                    viewHolder.nameLabel.setText(name);
                }

                viewHolder.valueEndInput.setFocusable(true);
                viewHolder.valueEndInput.setFocusableInTouchMode(true);

                // Set when this start approximately equals the previous start; the end check below
                // then marks both fields red if the ends also match.
                boolean isPointSameStart = false;
                if (dataItemMap != null && dataItemMap.get("valueStart") != null) {
                    double valueStart =
                            parseValue(dataItemMap.get("valueStart").toString());

                    // Setting the text runs the start watcher added above, which stores the
                    // rounded text back into editList; for example, a stored 12.34 becomes "12.3".
                    viewHolder.valueStartInput.setText("" + roundOneDecimal(valueStart));

                    // When rendering, a start outside [0, 100] or below the previous row's start
                    // is shown in red, and any other start in the normal colour.
                    if (valueStart < 0 || valueStart > 100) {
                        applyTextColor(viewHolder.valueStartInput, invalidColorState);
                    }
                    else {
                        applyTextColor(viewHolder.valueStartInput, validColorState);
                    }
                    if (position > 0) {
                        double valueStartLast =
                                parseValue(editList.get(position - 1).get("valueStart").toString());
                        if (valueStart < valueStartLast) {
                            applyTextColor(viewHolder.valueStartInput, invalidColorState);
                        }
                        else {
                            isPointSameStart = AttrRangeService.approxEquals(valueStart,
                                    valueStartLast);
                            applyTextColor(viewHolder.valueStartInput,
                                    (valueStart < 0 || valueStart > 100) ? invalidColorState
                                            : validColorState);
                        }
                    }
                }
                if (dataItemMap != null && dataItemMap.get("valueEnd") != null) {
                    // The stored end text is shown unchanged, and this setText also runs the end
                    // watchers added above.
                    viewHolder.valueEndInput.setText(dataItemMap.get("valueEnd").toString());
                    double valueEnd = parseValue(dataItemMap.get("valueEnd").toString());

                    // 数值不在(-1,1]内时标红
                    if (valueEnd > -1 && valueEnd <= 1) {
                        applyTextColor(viewHolder.valueEndInput, validColorState);
                    }
                    else {
                        applyTextColor(viewHolder.valueEndInput, invalidColorState);
                    }

                    // 起始值与上一点相同时，结束值也相同则两项都标红
                    if (isPointSameStart && position > 0) {
                        double valueEndLast =
                                parseValue(editList.get(position - 1).get("valueEnd").toString());
                        boolean sameValueEnd = AttrRangeService.approxEquals(valueEnd, valueEndLast);
                        if (sameValueEnd) {
                            applyTextColor(viewHolder.valueEndInput, invalidColorState);
                            applyTextColor(viewHolder.valueStartInput, invalidColorState);
                        }
                        else {
                            applyTextColor(viewHolder.valueEndInput, validColorState);
                        }
                    }
                }

                viewHolder.valueStartInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        EditText editText = (EditText) v;
                        int position = (Integer) editText.getTag();
                        // On leaving a start field it turns red when outside [0, 100]. For rows
                        // after the first, it also turns red when below the previous stored
                        // start.
                        if (!hasFocus) {
                            String strText = editText.getText().toString();
                            double valueStart = parseValue(strText);

                            // 判断边界
                            if (valueStart > 100 || valueStart < 0) {
                                applyTextColor(editText, invalidColorState);
                            }
                            else {
                                applyTextColor(editText, validColorState);
                            }

                            // 当前行的起始值不能小于前一行
                            if (position > 0) {
                                // The previous start is read from editList, while this row's value
                                // is parsed from the field's current text.
                                double lastValueStart =
                                        parseValue(editList.get(position - 1)
                                                .get("valueStart")
                                                .toString());
                                if (lastValueStart > valueStart) {
                                    applyTextColor(editText, invalidColorState);
                                }
                                else {
                                    applyTextColor(editText,
                                            (valueStart > 100 || valueStart < 0)
                                                    ? invalidColorState : validColorState);
                                }
                            }
                        }
                    }
                });

                viewHolder.valueEndInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // On leaving an end field, a value outside (-1, -0.8] and [0.8, 1] turns
                        // red and clears the pending change flag. If a valid value changed since
                        // the last check, a toast follows: the raise-voltage message for positive
                        // values and the reduce-voltage message for negative ones. For example,
                        // changing 0.800 to 0.950 and leaving the field shows the raise message
                        // once.
                        if (!hasFocus) {
                            EditText editText = (EditText) v;
                            String strText = editText.getText().toString();
                            double valueEnd = parseValue(strText);
                            // 首先判断边界
                            if (valueEnd > 1 || (valueEnd <= -1) || ((valueEnd < 0.8)
                                && (valueEnd > -0.8))) {
                                rangeChanged = false;
                                applyTextColor(editText, invalidColorState);
                            }
                            else if (rangeChanged) {
                                if (valueEnd > 0 && valueEnd <= 1) {
                                    ToastUtil.showToast(getResources().getString(R.string.reactive_power_large_the_network_voltage));
                                }
                                else if (valueEnd < 0 && valueEnd > -1) {
                                    ToastUtil.showToast(getResources().getString(R.string.reactive_power_reduce_the_network_voltage));
                                }
                                rangeChanged = false;
                            }
                        }
                    }
                });

                // 根据点的选择信息确定当前行是否应该获得焦点
                if (selectedPosition != -1) {
                    // The end field, made focusable above, is asked for focus last, so it is the
                    // one left with focus.
                    if (selectedPosition == position) {
                        viewHolder.valueStartInput.requestFocus();
                        viewHolder.valueEndInput.requestFocus();
                    }
                }
            }
            else {
                // Filler row: tapping its body hides the keyboard.
                convertView = LayoutInflater.from(ReactivePowerActivity.this)
                        .inflate(R.layout.activity_reactivepower_pop_item_kong, null);

                LinearLayout ll = (LinearLayout) convertView
                        .findViewById(R.id.mian_linearlayout2);
                ll.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hideKeyboard(v);
                    }
                });
            }

            return convertView;
        }

        /**
         * Colour states passed to applyTextColor: 0 selects the normal colour and 1 selects red;
         * any other value leaves the colour unchanged.
         */
        private int invalidColorState=1;
        private int validColorState=0;
        private void applyTextColor(EditText editText, int state) {
                if (state == 0) {
                    editText.setTextColor(getResources().getColor(R.color.color_66));
                }
                else if (state == 1) {
                    editText.setTextColor(getResources().getColor(R.color.color_red));
                }
            }
            
        /**
         * Maps rows 0 to 9 to "A" to "J"; any other position gives an empty label. The add button
         * caps rows at 10, so every point row gets a letter.
         */
        private String unitLabel(int i) {
            String label = "";
            switch (i) {
                case 0:
                    label = "A";
                    break;
                case 1:
                    label = "B";
                    break;
                case 2:
                    label = "C";
                    break;
                case 3:
                    label = "D";
                    break;
                case 4:
                    label = "E";
                    break;
                case 5:
                    label = "F";
                    break;
                case 6:
                    label = "G";
                    break;
                case 7:
                    label = "H";
                    break;
                case 8:
                    label = "I";
                    break;
                case 9:
                    label = "J";
                    break;
                default:
                    break;
            }
            return label;
        }
    }

    /**
     * Groups a row's three views so the watchers and listeners created in getView can reach that
     * row's fields.
     */
    class ViewHolder {
        private EditText valueStartInput = null;
        private EditText valueEndInput = null;
        private TextView nameLabel = null;
    }

    /**
     * Maps mode values 0 to 6 to their display strings; 5 is the value writeTypeTask writes. Any
     * other value gives an empty name.
     */
    private String typeName(int selected) {
        String typeName = "";
        switch (selected) {
            case 0:
                typeName = getResources().getString(R.string.no_reactive_output);
                break;
            case 1:
                typeName = getResources().getString(R.string.communication_regulation_power_facto);
                break;
            case 2:
                typeName = getResources().getString(R.string.preferences_qs);
                break;
            case 3:
                typeName = getResources().getString(R.string.parameter_setting_power_factor);
                break;
            case 4:
                typeName = getResources().getString(R.string.qu_characteristic_curve);
                break;
            case 5:
                typeName =
                        getResources().getString(R.string.power_factor_characteristic_curve);
                break;
            case 6:
                typeName = getResources().getString(R.string.communication_regulatio_qs);
                break;
            default:
                break;
        }
        return typeName;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity. The method returns false for every key without calling the
        // superclass.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            finish();
        }
        return false;
    }

    /**
     * Hides the soft keyboard for the window of the given view, so it works both for popup rows
     * and for the popup background.
     */
    protected void hideKeyboard(View v) {
        // 隐藏键盘
        ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),
                0);
    }

    /**
     * Rounds by formatting to text and parsing back: NumberFormat formats with at most one
     * fraction digit in the default locale, so 12.34 gives "12.3" and then 12.3. If the text
     * cannot be parsed back, as with grouping such as "1,234.6" or a decimal comma, the value is
     * returned unrounded.
     */
    public double roundOneDecimal(Double value) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(1);
        try {
            value = Double.parseDouble(nf.format(value));
        }
        catch (NumberFormatException e) {
            LogUtils.logInfo("NumberFormatException" + e.getMessage());
        }
        return value;
    }

    private int lastEditedIndex;

    /**
     * Never throws: null, empty or non-numeric text all give 0. For example, "-0.8" gives -0.8 and
     * "" gives 0. Callers therefore cannot tell a stored 0 from a failed parse.
     */
    public double parseValue(String text) {
        double value = 0;
        try {
            value = Double.parseDouble(text);
        }
        catch (Exception e) {
        }
        return value;
    }
}
