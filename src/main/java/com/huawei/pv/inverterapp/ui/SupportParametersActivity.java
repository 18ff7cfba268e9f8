/*
 * Shows a two-page screen for a tracker-support controller: page 0 lists editable controller
 * parameters and page 1 lists the supports with their angles and status. All register I/O runs on
 * one HandlerThread through two Runnables. readVendorTypeTask reads the vendor code and posts
 * message 6. The UI handler then rebuilds the pager and queues loadDataTask, which fills dataMap,
 * the static setting fields and loadedSystemPoints before posting message 1. finishLoadData then
 * copies the staged lists into the displayed ones for the current page. The dataReady flag blocks
 * overlapping loads, and message 7 re-arms itself every 8 seconds to auto-refresh the support
 * page.
 */
package com.huawei.pv.inverterapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.ItemTypes.ItemType;
import com.huawei.pv.inverterapp.bean.ParamItem2;
import com.huawei.pv.inverterapp.bean.SupportPo;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.ui.adapter.ParameterListAdapter;
import com.huawei.pv.inverterapp.ui.adapter.SupportParamAdapter;
import com.huawei.pv.inverterapp.ui.dialog.DatePickerDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.SelectSpinnerActivity;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the pull-to-refresh callbacks for both lists. onRefresh restarts the whole read chain
 * from the vendor read; onLoadMore does nothing, because load-more is turned off on both lists in
 * setupPagerViews.
 */
public class SupportParametersActivity extends BaseActivity implements MyListView.OnRefreshListener {
    /**
     * Controller settings from the last read, kept in static fields so they outlive this activity
     * and can be reached through the public static accessors. supportCount is parsed from the
     * supportNumber register and sets the length of every per-support loop and the size of the
     * support block read.
     */
    private static int supportCount = 0;
    /**
     * Each static String below holds the register value as text or, when the read failed, the
     * reader's error message. Any code that parses them must therefore expect text that is not a
     * number, and this file catches NumberFormatException wherever it does so.
     */
    private static String controlElectricNumber;
    private static String installLongitude = null;// 安装经度
    private static String installLatitude = null;
    private static String controlCycle = null;
    private static String controlSys = null;
    private static String lastStatus = null;
    private static String manualControl = null;
    private static String checkWay = null;
    private static String baudRate = null;
    private static String inclinationTop = null;
    private static String inclinationBottom = null;
    private static String directionAngleTop = null;
    private static String directionAngleBottom = null;
    private static String stopBit = null;
    private static String timeZone = null;
    /**
     * Vendor code 0 pairs with the no_manufacturer_model entry in controllerVender; with 0,
     * loadDataTask skips every read and the parameter page shows only the controller type item.
     * Codes 1, 2 and codes above 2 each select a different item set in buildParamItems.
     */
    private static int controllerVendorType = 0;
    /**
     * Set only for vendor code 2 in buildParamItems. The value 0 or 1 picks the old or new
     * protocol option, controls whether latitude/longitude and angle items appear, and decides the
     * four-per-controller address grouping in onActivityResult.
     */
    private static int ligongProtocolVersion = 0;

    /**
     * Spinner labels built in applyOptionsAndLoad. A register value n is shown as element n, so a
     * baud-rate register value of 2 is displayed as "19200" with selected index 2.
     */
    private String[] ligongProtocolOptions;
    private String[] controlSysOption;
    private String[] manualControlOptions;
    private String[] checkWayOption;
    private String[] baudRateOption;
    /**
     * Both arrays hold "code~label" pairs built in initViews. Lookups split each entry on "~" and
     * compare the code half with the register text, so matching depends on the exact text form of
     * the register value.
     */
    private String[] controllerVender;
    private String[] timeZoneSet;
    private String[] stopBitOption;

    private MyListView systemListView = null;
    private TextView noDataView = null;
    private MyListView paramListView = null;
    private TextView titleView = null;
    private ImageView backButton = null;
    private ImageView refreshButton = null;
    /**
     * Used for single-register reads by address. loadDataTask creates its own RegisterReader for
     * the multi-entry block reads.
     */
    private RegisterReader2 controller = null;
    private ViewPager viewPager = null;
    private ImageView page0Indicator = null;
    private LinearLayout guidPoints = null;
    private ImageView page1Indicator = null;
    /**
     * Index of the visible pager page: 0 is the parameter list and 1 is the support list. It
     * decides what readVendorTypeTask, applyOptionsAndLoad, finishLoadData and auto-refresh do.
     */
    private int currentPage = 0;
    private SupportParamAdapter systemAdapter = null;
    private ParameterListAdapter paramAdapter = null;
    /**
     * Keyed by the names given to RegisterReadData entries plus extra keys such as controlNumber
     * and controlTime. It is written on the worker thread, cleared at the start of each
     * loadDataTask run, and read on the UI thread by buildParamItems and the box-number click.
     */
    private Map<String, String> dataMap = null;
    /**
     * The displayed lists (systemPoints, paramItems) are bound to the adapters. The loaded lists
     * are staging copies: the worker fills loadedSystemPoints and buildParamItems fills
     * loadedParamItems, and finishLoadData clears each displayed list and refills it from its
     * staging list.
     */
    private List<SupportPo> systemPoints = null;
    private List<SupportPo> loadedSystemPoints = null;
    private List<ParamItem2> paramItems = null;
    private List<ParamItem2> loadedParamItems = null;
    /**
     * Stays at -1 until a support row is clicked. onActivityResult treats -1 as lost data and
     * reloads instead of replacing an entry.
     */
    private int clickedSystemIndex = -1;
    /**
     * Index into paramItems of the last clicked parameter row. Message 10 and
     * applySpinnerSelection use it to update that row once the selection screen returns.
     */
    private int clickedParamIndex = -1;
    private DatePickerDialog waitDialog;
    /**
     * Reset to true at the start of loadDataTask and cleared only when the support count cannot be
     * parsed after two attempts. When cleared, the support, status and single-register reads are
     * skipped and message 1 is not sent.
     */
    private boolean loadSuccess = true;
    /**
     * False while loadDataTask runs on the worker thread. It is set back to true by finishLoadData
     * or by message 3, and most reload triggers check it so they do not queue a second load during
     * a running one.
     */
    private boolean dataReady = true;

    /**
     * Auto-refresh fires only while this is true. scheduleAutoRefresh clears it when it starts a
     * load, and finishLoadData on page 1 sets it again unless the screen is paused.
     */
    private boolean autoRefreshEnabled = true;
    /**
     * Set by onPause and cleared by onResume, so a load finishing in the background does not turn
     * auto-refresh back on.
     */
    private boolean screenPaused = false;
    private Handler workHandler = null; // 数据检索线程的handler
    /**
     * Built with the no-argument Handler constructor while the activity is constructed, so it runs
     * on the main thread. Workers post to it by message code, and any exception in a case is
     * caught and logged rather than thrown.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Message codes: 1 finish a load, 2 unsupported-data toast, 3 support-count
                // failure, 4 redraw parameters, 6 vendor code read, 7 auto-refresh tick, 8 write
                // result, 9 full reload, 10 apply a spinner choice.
                switch (msg.what) {
                    // 更新UI
                    case 1:
                        // Sent by loadDataTask once staging is complete, and on the vendor-0 path
                        // where nothing is read.
                        finishLoadData();
                        break;
                    case 2:
                        ToastUtil.showToast(getString(R.string.non_support_data));
                        break;
                    // Sent when the support count could not be parsed; obj is the raw
                    // supportNumber text, usually the reader's error message. dataReady is reset
                    // here because finishLoadData does not run on that path.
                    case 3:
                        ToastUtil.showToast(msg.obj.toString());
                        if (null != systemListView) {
                            systemListView.stopRefresh();
                            systemListView.stopLoadMore();
                        }
                        LogUtils.logInfo("update complete..");
                        dataReady = true;
                        break;
                    case 4:
                        refreshAdapter();
                        break;
                    // Sent by readVendorTypeTask. Rebuilding the pager first makes sure
                    // paramListView and systemListView exist before applyOptionsAndLoad binds
                    // adapters to them.
                    case 6:
                        setupPagerViews();
                        applyOptionsAndLoad();
                        break;
                    case 7:
                        scheduleAutoRefresh();
                        break;
                    // obj is expected to be a RegisterData and arg1 the index of the parameter row
                    // that was written.
                    case 8:
                        handleSetResult(msg);
                        break;
                    case 9:
                        retryLoad();
                        break;
                    // arg1 carries the value the selection screen returned under "select".
                    case 10:
                        applySpinnerSelection(msg.arg1);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception support:" + e.getMessage());
            }
        }

        // Redraws only while the parameter page is showing, since only paramItems was changed by
        // applySpinnerSelection.
        private void refreshAdapter() {
            if (currentPage == 0 && paramAdapter != null) {
                paramAdapter.notifyDataSetChanged();
            }
        }

        // Starts a load only on the support page, with auto-refresh enabled, no load running and
        // MyApplication allowing sends. The vendor read is skipped here and loadDataTask is posted
        // directly. Both branches re-post message 7 after 8000 ms, so the poll keeps going until
        // onDestroy removes it.
        private void scheduleAutoRefresh() {
            if (currentPage == 1 && autoRefreshEnabled && dataReady && MyApplication.canSend()) {
                InverterConfig.setLoading(true, 154);
                if (workHandler != null) {
                    // Removing both tasks before posting keeps at most one read queued on the
                    // worker thread.
                    workHandler.removeCallbacks(readVendorTypeTask);
                    workHandler.removeCallbacks(loadDataTask);
                    workHandler.post(loadDataTask);
                }
                LogUtils.logInfo("auto refresh support");
                // Cleared until finishLoadData re-enables it, so a slow load cannot be followed by
                // a second auto load.
                autoRefreshEnabled = false;
                if (uiHandler != null) {
                    uiHandler.removeMessages(7);
                    uiHandler.sendEmptyMessageDelayed(7, 8000);
                }
            } else if (uiHandler != null) {
                uiHandler.removeMessages(7);
                uiHandler.sendEmptyMessageDelayed(7, 8000);
            }
        }

        // On success the row at arg1 takes the register data as its new value and the list is
        // redrawn; if the adapter had been cleared, a new one is built and attached. On failure
        // the error text is shown unless it is "NA", which is skipped without a toast.
        private void handleSetResult(Message msg) {
            RegisterData registerData = (RegisterData) msg.obj;
            if (null != registerData) {
                if (registerData.isSuccess()) {
                    int position = msg.arg1;
                    paramItems.get(position).setValue(registerData.getData());
                    if (null != paramAdapter) {
                        paramAdapter.notifyDataSetChanged();
                    } else {
                        paramAdapter = new ParameterListAdapter(SupportParametersActivity.this, paramItems, uiHandler);
                        paramListView.setAdapter(paramAdapter);
                    }
                    ToastUtil.showToast(getString(R.string.set_success));
                } else {
                    String message = registerData.getErrMsg();
                    if (!"NA".equals(message)) {
                        ToastUtil.showToast(message);
                    }
                }
            }
        }
    };

    /**
     * While the support page is showing, the vendor read is skipped and the last static vendor
     * code is kept. On other pages, a failed read, an empty error text or a value that does not
     * parse all end with vendor code 0. Message 6 is posted whenever the UI handler still exists.
     */
    Runnable readVendorTypeTask = new Runnable() {
        @Override
        public void run() {
            if (currentPage != 1) {
                // 读取控制器厂商类型
                RegisterData controllerVenderTypeRD = controller.readRegisterByAddress(SupportParametersActivity.this,
                        44077, 1, 1, 1);
                LogUtils.logInfo("controllerVenderTypeRD:" + controllerVenderTypeRD.toString());
                if (controllerVenderTypeRD.isSuccess()) {
                    try {
                        setControllerVendorType(Integer.parseInt(controllerVenderTypeRD.getData()));
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("get controllerVenderType exception " + e.getMessage());
                        setControllerVendorType(0);
                    }
                } else {
                    // The toast is skipped for an empty error text, but the vendor code still
                    // falls back to 0.
                    if (!TextUtils.isEmpty(controllerVenderTypeRD.getErrMsg())) {
                        ToastUtil.showToast(controllerVenderTypeRD.getErrMsg());
                    }
                    setControllerVendorType(0);
                }
            }
            // uiHandler is set to null in onDestroy, so a task that finishes after destruction
            // posts nothing.
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(6);
            }
        }
    };

    /**
     * Runs on the worker thread in order: control settings, install settings and support count,
     * support status and angles, then per-support records and four single-register reads, then
     * message 1. After those reads a write to register 49999 is made whenever the vendor code is
     * non-zero. It uses only blocking reads, so it must never be posted to the main thread.
     */
    Runnable loadDataTask = new Runnable() {
        @Override
        public void run() {
            // Marks a load as running, so refresh, page changes and auto-refresh skip queuing
            // another one until finishLoadData or message 3 resets it.
            dataReady = false;
            // 读取Item
            if (null != loadedSystemPoints) {
                loadedSystemPoints.clear();
            } else {
                loadedSystemPoints = new ArrayList<SupportPo>();
            }
            loadSuccess = true;
            if (dataMap != null) {
                dataMap.clear();
            } else {
                dataMap = new HashMap<String, String>();
            }
            // 控制器类型非0时才读取数据
            if (0 != getControllerVendorType()) {
                RegisterReader reader = new RegisterReader();
                List<RegisterReadData> readModel = new ArrayList<RegisterReadData>();
                // 获取控制参数
                readControlSettings(readModel, reader);

                // 获取支架支持的数量
                int attempt = 0;
                while (attempt < 2) {
                    // 获取配置
                    readInstallSettings(readModel, reader);
                    try {
                        // A register text of "12" gives supportCount 12, which then sets the size
                        // of the support block read and the number of rows on page 1.
                        setSupportCount(Integer.parseInt(dataMap.get("supportNumber")));
                        // 成功了就跳出循环，不再进行第2次尝试
                        attempt = 3;
                    } catch (NumberFormatException e) {
                        attempt++;
                        // 处理异常循环间隔200ms
                        try {
                            Thread.sleep(200);
                        } catch (Exception es) {
                            LogUtils.logInfo("get supportNumber :" + es.getMessage());
                        }
                        // 获取支架个数失败，不再继续获取后续数据
                        if (attempt < 2) {
                            readInstallSettings(readModel, reader);
                        } else {
                            // After the second failed parse the rest of the load is skipped. The
                            // progress spinner is hidden here, and message 3 shows the raw text
                            // and resets dataReady.
                            LogUtils.logInfo(
                                    "Failed to get the number of support system:" + attempt + " ,supportNumber:" + dataMap.get("supportNumber"));
                            loadSuccess = false;
                            ProgressUtil.hideProgress();
                            if (null != uiHandler) {
                                Message msg = uiHandler.obtainMessage();
                                msg.what = 3;
                                msg.obj = dataMap.get("supportNumber");
                                uiHandler.sendMessage(msg);
                            }
                        }
                    }
                }

                // 支架数量获取成功，获取支架其他参数
                if (loadSuccess) {
                    // The same readModel list is reused, so it is cleared first. The block read at
                    // 34000 must then hold only the status entry and the per-support angle
                    // entries.
                    readModel.clear();
                    // The status entry spans 2 registers and each angle entry 1, so the count
                    // passed below is 2 + 2 × supportCount; for 4 supports that is 10.
                    readModel.add(new RegisterReadData("supportStatus", 2, 99, 0, ""));

                    // Keys alternate by support: inclination uses odd numbers and direction uses
                    // even ones, so support i = 2 reads inclinationSample5 and
                    // directionAngleSample6.
                    for (int i = 0; i < supportCount; i++) {
                        // 获取支架倾角
                        readModel.add(new RegisterReadData("inclinationSample" + (2 * i + 1), 1, 3, 100, ""));
                        // 获取方位角
                        readModel.add(new RegisterReadData("directionAngleSample" + (2 * i + 2), 1, 3, 100, ""));
                    }
                    // Two attempts with 200 ms between them. Success sets readAttempt to 3 to
                    // leave the loop.
                    int readAttempt = 0;
                    while (readAttempt < 2) {
                        RegisterData supportRD = reader.readRegisters(SupportParametersActivity.this, 34000,
                                2 + 2 * supportCount, readModel);
                        if (supportRD.isSuccess()) {
                            dataMap.putAll(supportRD.getCompoundReadsData());
                            // 成功了就跳出循环，不再进行第2次尝试
                            readAttempt = 3;
                        } else {
                            // 处理异常循环间隔200ms
                            readAttempt++;
                            if (readAttempt < 2) {
                                LogUtils.logInfo("Re acquisition of support data:" + readAttempt);
                                try {
                                    Thread.sleep(200);
                                } catch (Exception e) {
                                    LogUtils.logInfo("get supportStatus... :" + e.getMessage());
                                }
                            } else {
                                // 设置支架数据获取失败
                                dataMap.put("supportStatus", "0000000000000000");
                                // After the second failure, supportStatus was just set to sixteen
                                // "0" characters and each angle key now gets the error message, so
                                // one row per support is still built below.
                                for (int j = 0; j < supportCount; j++) {
                                    dataMap.put("inclinationSample" + (2 * j + 1), supportRD.getErrMsg());
                                    dataMap.put("directionAngleSample" + (2 * j + 2), supportRD.getErrMsg());
                                }
                            }
                        }
                    }

                    // Builds one record per support. Name and supportIndex are both the 1-based
                    // position as text.
                    for (int i = 0; i < supportCount; i++) {
                        SupportPo item = new SupportPo();
                        item.setInclinationAngle(dataMap.get("inclinationSample" + (2 * i + 1)));
                        item.setDirectionAngle(dataMap.get("directionAngleSample" + (2 * i + 2)));
                        item.setName("" + (i + 1));
                        // Vendor 1 shares controlAddress1 across supports 1 to 8 and
                        // controlAddress2 for the rest, so support 10 shows controlAddress2.
                        if (getControllerVendorType() == 1) {
                            if (i < 8) {
                                item.setControlAddress(dataMap.get("controlAddress" + 1));
                            } else {
                                item.setControlAddress(dataMap.get("controlAddress" + 2));
                            }
                        } else if ((getControllerVendorType() == 2) && ("0".equals(dataMap.get("ligongProtocolVersion")))) {
                            if (i < 4) {
                                item.setControlAddress(dataMap.get("controlAddress" + 1));// 控制器1
                            } else if (i < 8) {
                                item.setControlAddress(dataMap.get("controlAddress" + 2));// 控制器2
                            } else if (i < 12) {
                                item.setControlAddress(dataMap.get("controlAddress" + 3));// 控制器3
                            } else {
                                item.setControlAddress(dataMap.get("controlAddress" + 4));// 控制器4
                            }
                        } else {
                            // All other cases have one controller address per support; for
                            // example, index 5 reads controlAddress6.
                            item.setControlAddress(dataMap.get("controlAddress" + (i + 1)));
                        }

                        // 根据数据编码设置就近控制器地址(即传感器地址)
                        switch (getControllerVendorType()) {
                            case 1:
                                item.setSensorsAddress(dataMap.get("sensorsAddress" + (i + 1)));
                                break;
                            case 2:
                            case 21:
                            case 22:
                            case 23:
                            case 100:
                                item.setSensorsAddress(dataMap.get("controlAddress" + (i + 1)));
                                break;
                            default:
                                break;
                        }
                        item.setSupportIndex("" + (i + 1));
                        loadedSystemPoints.add(item);
                    }

                    // The status string is read from its last character backwards. With
                    // "0000000000000101" and 3 supports, support 1 gets "1", support 2 gets "0"
                    // and support 3 gets "1".
                    String statusValue = dataMap.get("supportStatus");
                    // If the status text is shorter than the number of supports, for example an
                    // error message, no statuses are set; this also keeps substring from going out
                    // of range.
                    if (statusValue.length() >= loadedSystemPoints.size()) {
                        for (int i = 0; i < loadedSystemPoints.size(); i++) {
                            // 每个支架的状态取状态字串中从末尾数起的对应字符
                            String status = statusValue.substring(statusValue.length() - i - 1,
                                    statusValue.length() - i);
                            (loadedSystemPoints.get(i)).setStatus(status);
                        }
                    }

                    // 控制器终端485停止位
                    RegisterData stopBitRD = controller.readRegisterByAddress(SupportParametersActivity.this, 44081, 1, 1, 1);
                    // Each of the four single reads below stores either the register data or the
                    // error text, so the parameter items always have something to show.
                    LogUtils.logInfo("stopBitRD:" + stopBitRD.toString());
                    if (stopBitRD.isSuccess()) {
                        setStopBit(stopBitRD.getData());
                    } else {
                        setStopBit(stopBitRD.getErrMsg());
                    }
                    // 控制器箱号
                    RegisterData controlNumberRD = controller.readRegisterByAddress(SupportParametersActivity.this, 44016, 1, 1, 1);
                    LogUtils.logInfo("controlNumberRD:" + controlNumberRD.toString());
                    if (controlNumberRD.isSuccess()) {
                        dataMap.put("controlNumber", controlNumberRD.getData());
                    } else {
                        dataMap.put("controlNumber", controlNumberRD.getErrMsg());
                    }
                    // 启停控制开关
                    RegisterData controlTimeRD = controller.readRegisterByAddress(SupportParametersActivity.this, 44015, 1, 1, 1);
                    LogUtils.logInfo("controlTimeRD:" + controlTimeRD.toString());
                    if (controlTimeRD.isSuccess()) {
                        dataMap.put("controlTime", controlTimeRD.getData());
                    } else {
                        dataMap.put("controlTime", controlTimeRD.getErrMsg());
                    }
                    // 控制器时区
                    RegisterData timeZoneRD = controller.readRegisterByAddress(SupportParametersActivity.this, 44090, 1, 3, 1);
                    LogUtils.logInfo("timeZoneRD:" + timeZoneRD.toString());
                    // The stored text is later matched against the code half of timeZoneSet; for
                    // example "480" shows as UTC+08:00.
                    if (timeZoneRD.isSuccess()) {
                        setTimeZone(timeZoneRD.getData());
                    } else {
                        setTimeZone(timeZoneRD.getErrMsg());
                    }
                    LogUtils.logInfo("getData complete..");
                    // Message 1 is sent only on the successful support-count path; the failure
                    // path has already sent message 3.
                    if (null != uiHandler) {
                        uiHandler.sendEmptyMessage(1);
                    }
                }
                // Runs after every non-zero-vendor load, whether or not the support reads
                // succeeded. It writes "1" to register 49999 and resets MyApplication's login
                // state to 0 only when that write succeeds.
                RegisterWriter controllerUpdater = new RegisterWriter();
                RegisterData registerData = controllerUpdater.writeValue(InverterConfig.getCurrentActivity(), 49999, 1,
                        "1", 1, true, 1);
                if (registerData != null && registerData.isSuccess()) {
                    MyApplication.setLoginState(0);
                }
            } else {
                // 控制器类型为0
                ProgressUtil.hideProgress();
                if (null != uiHandler) {
                    uiHandler.sendEmptyMessage(1);
                }
            }
        }
    };

    /**
     * Pixel width of the display, captured in adjustTabWidth and used by onPageScrolled to place
     * the tab indicator.
     */
    int screenWidth = 0;
    private LinearLayout contentLayout;
    private LinearLayout tabLayout;
    private RadioButton paramRadio;
    private RadioButton systemRadio;
    /**
     * Cleared while a row click is handled and set again at the end of the handler, as a second
     * guard next to ClickDebouncer.
     */
    private boolean itemClickEnabled = true; // 防抖：控制列表项点击频率

    public static int getLigongProtocolVersion() {
        return ligongProtocolVersion;
    }

    public static void setLigongProtocolVersion(int ligongProtocolVersion) {
        SupportParametersActivity.ligongProtocolVersion = ligongProtocolVersion;
    }

    /**
     * 创建
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views and adapters must exist before the worker posts message 6, and the
        // worker thread must be started before its Looper is handed to workHandler.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_parameters);
        initViews();
        // All register I/O runs on this one thread, so reads never overlap. onDestroy quits its
        // Looper.
        HandlerThread workThread = new HandlerThread("support");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        // 读取数据
        ProgressUtil.showProgress(getString(R.string.loading_data), false);
        workHandler.removeCallbacks(readVendorTypeTask);
        workHandler.post(readVendorTypeTask);

        // First auto-refresh tick, 8 seconds after start. Each tick re-arms itself.
        if (uiHandler != null) {
            uiHandler.removeMessages(7);
            uiHandler.sendEmptyMessageDelayed(7, 8000);
        }
    }

    /**
     * 应用参数选项并加载数据
     */
    private void applyOptionsAndLoad() {
        // Called for message 6 after the pager has been rebuilt. The option arrays are built only
        // when the vendor code is non-zero or the support page is showing. Otherwise the parameter
        // page is finished at once with just the controller type item.
        paramListView.setAdapter(paramAdapter);
        if (0 != getControllerVendorType() || (currentPage == 1)) {
            ligongProtocolOptions = new String[]{getString(R.string.old_protocol_v),
                    getString(R.string.new_protocol_v)};
            manualControlOptions = new String[]{getString(R.string.manual_control1), getString(R.string.manual_control2),
                    getString(R.string.manual_control3), getString(R.string.manual_control4),
                    getString(R.string.manual_control5), getString(R.string.manual_control6)};

            controlSysOption = new String[]{getString(R.string.control_system1), getString(R.string.control_system2),
                    getString(R.string.control_system3), getString(R.string.control_system4)};

            checkWayOption = new String[]{getString(R.string.no_check), getString(R.string.odd_check),
                    getString(R.string.parity_check)};

            stopBitOption = new String[]{getString(R.string.one_stop_bit), getString(R.string.two_stop_bit)};

            // Shown as element n of this array, so baud-rate register value 1 displays as "9600".
            baudRateOption = new String[]{"4800", "9600", "19200", "115200"};
            // 绑定Adapter
            systemListView.setAdapter(systemAdapter);
            // Skips queuing a load if one is already running. The vendor task is removed too, so
            // only loadDataTask is left pending.
            if (dataReady) {
                if (null != workHandler) {
                    workHandler.removeCallbacks(loadDataTask);
                    workHandler.removeCallbacks(readVendorTypeTask);
                    workHandler.post(loadDataTask);
                }
            }
        } else {
            // 控制器类型为0且在支架工作参数页面时不读取数据
            finishLoadData();
        }
    }

    /**
     * 读取控制参数
     *
     * @param readModel 读取的参数地址结构体列表
     * @param reader    读寄存器类
     */
    private void readControlSettings(List<RegisterReadData> readModel, RegisterReader reader) {
        // Reads 15 registers from 44000 as a single block. The count equals the sum of each
        // entry's second argument: 6 × 1 + 2 × 2 + 5 × 1 = 15.
        readModel.clear();
        readModel.add(new RegisterReadData("controlSys", 1, 1, 1, ""));// 控制系统
        readModel.add(new RegisterReadData("manualControl", 1, 1, 1, ""));// 手动控制
        readModel.add(new RegisterReadData("controlCycle", 1, 1, 1, ""));// 控制周期
        readModel.add(new RegisterReadData("startHour", 1, 1, 1, ""));// 开始时刻-时
        readModel.add(new RegisterReadData("startMin", 1, 1, 1, ""));// 开始时刻-分
        readModel.add(new RegisterReadData("antitrackingDuration", 1, 1, 1, ""));// 防跟踪时间
        // Both filler entries share the key nullData, so dataMap keeps only one value for them;
        // they only keep the following entries at the right offsets.
        readModel.add(new RegisterReadData("nullData", 2, 2, 1, ""));// 备用数据
        readModel.add(new RegisterReadData("nullData", 2, 2, 1, ""));// 备用数据
        readModel.add(new RegisterReadData("controlElectricNumber", 1, 1, 1, ""));// 控电块数
        readModel.add(new RegisterReadData("eveningStartHour", 1, 1, 1, ""));// 夜晚开始时刻-时
        readModel.add(new RegisterReadData("eveningStartMin", 1, 1, 1, ""));// 夜晚开始时刻-分
        readModel.add(new RegisterReadData("eveningAntitrackingDuration", 1, 1, 1, ""));// 夜晚防跟踪时间
        readModel.add(new RegisterReadData("installDirection", 1, 1, 1, ""));// 光伏支架的最后状态
        // Two attempts. First failure: i becomes 1, the thread sleeps 200 ms and tries again.
        // Second failure: i becomes 2 and every control value becomes the error text. Success sets
        // i to 3 to leave the loop.
        int i = 0;
        while (i < 2) {
            RegisterData controlSysRD = reader.readRegisters(this, 44000, 15, readModel);
            if (controlSysRD.isSuccess()) {
                dataMap.putAll(controlSysRD.getCompoundReadsData());
                setControlSys(dataMap.get("controlSys"));
                setManualControl(dataMap.get("manualControl"));
                setControlCycle(dataMap.get("controlCycle"));
                setControlElectricNumber(dataMap.get("controlElectricNumber"));
                setLastStatus(dataMap.get("installDirection"));
                i = 3;
            } else {
                i++;
                if (i < 2) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        LogUtils.logInfo("get controlSys... :" + e.getMessage());
                    }
                    LogUtils.logInfo("Re acquisition of support data:" + i);
                } else {
                    setControlSys(controlSysRD.getErrMsg());
                    setManualControl(controlSysRD.getErrMsg());
                    setControlCycle(controlSysRD.getErrMsg());
                    setControlElectricNumber(controlSysRD.getErrMsg());
                    setLastStatus(controlSysRD.getErrMsg());
                    dataMap.put("controlSys", controlSysRD.getErrMsg());
                    dataMap.put("manualControl", controlSysRD.getErrMsg());
                    dataMap.put("controlCycle", controlSysRD.getErrMsg());
                    dataMap.put("controlElectricNumber", controlSysRD.getErrMsg());
                    dataMap.put("installDirection", controlSysRD.getErrMsg());
                }
            }
        }
    }

    /**
     * 读取安装参数
     *
     * @param readModel 读取的参数地址结构体列表
     * @param reader    读寄存器类
     */
    public void readInstallSettings(List<RegisterReadData> readModel, RegisterReader reader) {
        // Public, but it writes dataMap and the static fields, so it expects dataMap to exist and,
        // since it reads blocking, to run on the worker thread. It makes three block reads, each a
        // single attempt. Every key is filled with either data or error text.
        readModel.clear();
        // 读取支架数量、安装经纬度等安装参数
        readModel.add(new RegisterReadData("supportNumber", 1, 1, 1, ""));// 支架数量
        readModel.add(new RegisterReadData("installLongitude", 1, 3, 100, ""));// 安装经度
        readModel.add(new RegisterReadData("installLatitude", 1, 3, 100, ""));// 安装纬度

        readModel.add(new RegisterReadData("controlAddress1", 1, 1, 1, ""));// 控制器地址1
        readModel.add(new RegisterReadData("controlAddress2", 1, 1, 1, ""));// 控制器地址2

        readModel.add(new RegisterReadData("checkWay", 1, 1, 1, ""));// 校验方式

        readModel.add(new RegisterReadData("baudRate", 1, 1, 1, ""));// 波特率
        readModel.add(new RegisterReadData("inclinationTop", 1, 3, 100, ""));// 倾角计算上限
        readModel.add(new RegisterReadData("inclinationBottom", 1, 3, 100, ""));// 倾角计算下限
        readModel.add(new RegisterReadData("directionAngleTop", 1, 3, 100, ""));// 方位角计算上限
        readModel.add(new RegisterReadData("directionAngleBottom", 1, 3, 100, ""));// 方位角计算下限

        // 传感器地址
        for (int i = 0; i < 16; i++) {
            readModel.add(new RegisterReadData("sensorsAddress" + (i + 1), 1, 1, 1, ""));
        }

        for (int i = 0; i < 1; i++) {
            RegisterData installSettingsRD = reader.readRegisters(this, 44050, 27, readModel);
            if (installSettingsRD.isSuccess()) {
                dataMap.putAll(installSettingsRD.getCompoundReadsData());
                setInstallLongitude(dataMap.get("installLongitude"));
                setInstallLatitude(dataMap.get("installLatitude"));

                setCheckWay(dataMap.get("checkWay"));// 校验方式
                setBaudRate(dataMap.get("baudRate"));// 波特率
                setInclinationTop(dataMap.get("inclinationTop"));// 倾角计算上限
                setInclinationBottom(dataMap.get("inclinationBottom"));// 倾角计算下限
                setDirectionAngleTop(dataMap.get("directionAngleTop"));// 方位角计算上限
                setDirectionAngleBottom(dataMap.get("directionAngleBottom"));// 方位角计算下限
            } else {
                // Error text is stored under supportNumber as well, so the caller's parseInt fails
                // and counts as a failed attempt.
                setInstallLongitude(installSettingsRD.getErrMsg());
                setInstallLatitude(installSettingsRD.getErrMsg());
                setCheckWay(installSettingsRD.getErrMsg());// 校验方式
                setBaudRate(installSettingsRD.getErrMsg());// 波特率
                setInclinationTop(installSettingsRD.getErrMsg());// 倾角计算上限
                setInclinationBottom(installSettingsRD.getErrMsg());// 倾角计算下限
                setDirectionAngleTop(installSettingsRD.getErrMsg());// 方位角计算上限
                setDirectionAngleBottom(installSettingsRD.getErrMsg());// 方位角计算下限

                dataMap.put("supportNumber", installSettingsRD.getErrMsg());// 支架数量
                dataMap.put("installLongitude", installSettingsRD.getErrMsg());// 安装经度
                dataMap.put("installLatitude", installSettingsRD.getErrMsg());// 安装纬度

                dataMap.put("controlAddress1", installSettingsRD.getErrMsg());// 控制器地址1
                dataMap.put("controlAddress2", installSettingsRD.getErrMsg());// 控制器地址2
                dataMap.put("checkWay", installSettingsRD.getErrMsg());// 校验方式
                dataMap.put("baudRate", installSettingsRD.getErrMsg());// 波特率
                dataMap.put("inclinationTop", installSettingsRD.getErrMsg());// 倾角计算上限
                dataMap.put("inclinationBottom", installSettingsRD.getErrMsg());// 倾角计算下限
                dataMap.put("directionAngleTop", installSettingsRD.getErrMsg());// 方位角计算上限
                dataMap.put("directionAngleBottom", installSettingsRD.getErrMsg());// 方位角计算下限
                for (int j = 0; j < 16; j++) {
                    dataMap.put("sensorsAddress" + (j + 1), installSettingsRD.getErrMsg());
                }
            }
        }

        // 读取第3、4个控制器地址
        readModel.clear();
        // A second block of 2 registers from 44079 for controller addresses 3 and 4. Its count
        // comes from readModel.size() because each entry is one register.
        readModel.add(new RegisterReadData("controlAddress3", 1, 1, 1, ""));// 控制器地址3
        readModel.add(new RegisterReadData("controlAddress4", 1, 1, 1, ""));// 控制器地址4
        for (int i = 0; i < 1; i++) {
            RegisterData controlAdd34 = reader.readRegisters(this, 44079, readModel.size(), readModel);
            if (controlAdd34.isSuccess()) {
                dataMap.putAll(controlAdd34.getCompoundReadsData());
            } else {
                dataMap.put("controlAddress3", controlAdd34.getErrMsg());
                dataMap.put("controlAddress4", controlAdd34.getErrMsg());
            }
        }

        // 读取控制器地址5-16
        readModel.clear();
        // A third block of 15 registers from 44091: addresses 5–16, then protocol version, sensor
        // range and control accuracy.
        for (int i = 5; i < 17; i++) {
            readModel.add(new RegisterReadData("controlAddress" + i, 1, 1, 1, ""));// 控制器地址
        }
        // 控制器协议版本
        readModel.add(new RegisterReadData("ligongProtocolVersion", 1, 1, 1, ""));// 控制器版本
        // 传感器量程与控制精度
        readModel.add(new RegisterReadData("sensorRange", 1, 1, 1, ""));// 传感器量程
        readModel.add(new RegisterReadData("controlAccuracy", 1, 1, 100, ""));// 控制精度
        for (int i = 0; i < 1; i++) {
            RegisterData sensorID = reader.readRegisters(this, 44091, readModel.size(), readModel);
            if (sensorID.isSuccess()) {
                dataMap.putAll(sensorID.getCompoundReadsData());
            } else {
                for (int j = 5; j < 17; j++) {
                    dataMap.put("controlAddress" + j, sensorID.getErrMsg());
                }
                dataMap.put("ligongProtocolVersion", sensorID.getErrMsg());
                dataMap.put("sensorRange", sensorID.getErrMsg());
                dataMap.put("controlAccuracy", sensorID.getErrMsg());
            }
        }
    }

    /**
     * 构建支架工作参数项
     */
    private void buildParamItems() {
        // Rebuilds loadedParamItems from dataMap and the static fields on the UI thread. The
        // vendor code, protocol version and control system decide which rows appear and in what
        // order. finishLoadData then copies the result into paramItems.
        LogUtils.logInfo("endLoadData initView2Data..");
        if (null != loadedParamItems) {
            loadedParamItems.clear();
        } else {
            loadedParamItems = new ArrayList<ParamItem2>();
        }
        boolean find = false;
        // Finds the "code~label" entry whose code equals the vendor code and shows its label. The
        // vendor code itself is passed as the selected value, so code 21 gives 21 even though that
        // entry sits at array position 3.
        for (int i = 0; i < controllerVender.length; i++) {
            String[] controllerModel = controllerVender[i].split("~");
            if (controllerModel[0].equals("" + getControllerVendorType())) {
                loadedParamItems.add(new ParamItem2(getString(R.string.controller_type), controllerModel[1],
                        controllerVender, getControllerVendorType(), ItemType.spinnerType.toString(), "", 44077, 1, 1,
                        "1", ""));
                find = true;
                break;
            }
        }
        // An unknown code is shown as its bare number with selected value -1.
        if (!find) {
            loadedParamItems
                    .add(new ParamItem2(getString(R.string.controller_type), "" + getControllerVendorType(),
                            controllerVender, -1, ItemType.spinnerType.toString(), "", 44077, 1, 1, "1", ""));
        }
        if (0 != getControllerVendorType()) {
            // 控制器类型为2时增加协议版本项
            if (getControllerVendorType() == 2) {
                try {
                    // A version that does not parse falls to the catch below and is shown as raw
                    // text with selected value -1.
                    int index = Integer.parseInt(dataMap.get("ligongProtocolVersion"));
                    if (index > ligongProtocolOptions.length) {
                        index = 0;
                    }
                    setLigongProtocolVersion(index);

                    if (index == 1) {
                        loadedParamItems.add(new ParamItem2(getString(R.string.ligong_protocol_v), ligongProtocolOptions[1],
                                ligongProtocolOptions, 1, ItemType.spinnerType.toString(), "", 44103, 1, 1, "1", ""));
                    } else {
                        loadedParamItems.add(new ParamItem2(getString(R.string.ligong_protocol_v), ligongProtocolOptions[0],
                                ligongProtocolOptions, 0, ItemType.spinnerType.toString(), "", 44103, 1, 1, "1", ""));
                    }
                } catch (NumberFormatException e) {
                    loadedParamItems.add(new ParamItem2(getString(R.string.ligong_protocol_v),
                            dataMap.get("ligongProtocolVersion"), ligongProtocolOptions, -1, ItemType.spinnerType.toString(), "", 44103, 1, 1, "1", ""));
                }
            }

            // 控制系统值映射
            ParamItem2 controlSys = new ParamItem2(getString(R.string.control_system), getControlSys(), controlSysOption,
                    -1, ItemType.spinnerType.toString(), "", 44000, 1, 1, "1", "");
            // Register text "2" shows controlSysOption[2] with index 2. Error text does not parse,
            // so the item keeps its raw text and index -1.
            try {
                int index = Integer.parseInt(getControlSys());
                if (index > controlSysOption.length)
                    index = 0;
                switch (index) {
                    case 0:
                        controlSys.setValue(controlSysOption[0]);
                        controlSys.setSelectedIndex(0);
                        break;
                    case 1:
                        controlSys.setValue(controlSysOption[1]);
                        controlSys.setSelectedIndex(1);
                        break;
                    case 2:
                        controlSys.setValue(controlSysOption[2]);
                        controlSys.setSelectedIndex(2);
                        break;
                    case 3:
                        controlSys.setValue(controlSysOption[3]);
                        controlSys.setSelectedIndex(3);
                        break;
                    default:
                        break;
                }
            } catch (NumberFormatException e) {
                LogUtils.logInfo("getControlSys NumberFormatException");
            }
            loadedParamItems.add(controlSys);

            // 控制器箱号设置
            if (getControllerVendorType() > 2) {
                // Shown only for codes above 2. Its "boxNumber" type makes the click handler open
                // the box-number screen with all sixteen controller addresses.
                loadedParamItems
                        .add(new ParamItem2(getString(R.string.control_box_setting), dataMap.get("controlNumber"), null,
                                -1, "boxNumber", "", 44016, 1, 1, "1", "[1,16]"));
            }

            // 波特率
            ParamItem2 baudRate = new ParamItem2(getString(R.string.baud_rate), getBaudRate(), baudRateOption, -1,
                    ItemType.spinnerType.toString(), "", 44056, 1, 1, "1", "");
            // Same pattern as the control system item: the numeric register value picks the label
            // and index, and non-numeric text is shown as is.
            try {
                int index = Integer.parseInt(getBaudRate());
                if (index > baudRateOption.length)
                    index = 0;
                switch (index) {
                    case 0:
                        baudRate.setValue(baudRateOption[0]);
                        baudRate.setSelectedIndex(0);
                        break;
                    case 1:
                        baudRate.setValue(baudRateOption[1]);
                        baudRate.setSelectedIndex(1);
                        break;
                    case 2:
                        baudRate.setValue(baudRateOption[2]);
                        baudRate.setSelectedIndex(2);
                        break;
                    case 3:
                        baudRate.setValue(baudRateOption[3]);
                        baudRate.setSelectedIndex(3);
                        break;
                    default:
                        break;
                }
            } catch (NumberFormatException e) {
                LogUtils.logInfo("getBaudRate NumberFormatException");
            }
            loadedParamItems.add(baudRate);

            // 485校验方式
            ParamItem2 checkWay = new ParamItem2(getString(R.string.check_way), getCheckWay(), checkWayOption, -1,
                    ItemType.spinnerType.toString(), "", 44055, 1, 1, "1", "");
            // Register values 0, 1 and 2 pick the three parity labels; any other text stays raw
            // with index -1.
            try {
                int index = Integer.parseInt(getCheckWay());

                if (index > checkWayOption.length)
                    index = 0;
                switch (index) {
                    case 0:
                        checkWay.setValue(checkWayOption[0]);
                        checkWay.setSelectedIndex(0);
                        break;
                    case 1:
                        checkWay.setValue(checkWayOption[1]);
                        checkWay.setSelectedIndex(1);
                        break;
                    case 2:
                        checkWay.setValue(checkWayOption[2]);
                        checkWay.setSelectedIndex(2);
                        break;
                    default:
                        break;
                }
            } catch (NumberFormatException e) {
                LogUtils.logInfo("getCheckWay NumberFormatException");
            }
            loadedParamItems.add(checkWay);

            // 控制器终端485停止位
            ParamItem2 stopBit = new ParamItem2(getString(R.string.stop_bit485), getStopBit(), stopBitOption, -1,
                    ItemType.spinnerType.toString(), "", 44081, 1, 1, "1", "");
            // Only 0 and 1 are mapped. Other numbers stay as raw text with index -1.
            try {
                int index = Integer.parseInt(getStopBit());
                if (index > stopBitOption.length)
                    index = 0;
                if (0 == index) {
                    stopBit.setValue(stopBitOption[0]);
                    stopBit.setSelectedIndex(0);
                } else if (1 == index) {
                    stopBit.setValue(stopBitOption[1]);
                    stopBit.setSelectedIndex(1);
                }
            } catch (NumberFormatException e) {
                LogUtils.logInfo("getStopBit485 NumberFormatExceptionc");
            }
            loadedParamItems.add(stopBit);

            // 添加新的控制参数的参数项
            loadedParamItems.add(new ParamItem2(getString(R.string.support_system_number), "" + supportCount, null, -1,
                    ItemType.editType.toString(), "", 44050, 1, 1, "1", "[1,16]"));// 支架数量为1-16

            // The upper bound depends on the support count: with control system "3" it is twice
            // the count, capped at 16, otherwise the count itself. Five supports with "3" give
            // "[1,10]", and nine give "[1,16]".
            if (getControllerVendorType() == 1) {
                // 控电块数，控制系统等于3时范围为2*支架数量，不大于16，其他为支架数量
                String str = "";
                if (getControlSys().equals("3")) {
                    int supportNum = (supportCount * 2 <= 16) ? (supportCount * 2) : 16;
                    str = "[1," + supportNum + "]";
                } else {
                    str = "[1," + supportCount + "]";
                }
                loadedParamItems.add(new ParamItem2(getString(R.string.control_electric_number),
                        getControlElectricNumber(), null, -1, ItemType.editType.toString(), "", 44010, 1, 1, "1", str));
            }

            // 控制器时区设置，控制器类型为2时不显示
            if (getControllerVendorType() != 2) {
                // The selected value is the time zone code as a number, not its array position;
                // for example "330" gives 330 with label UTC+05:30. A code not in the table falls
                // through to the raw-text item below with -1.
                boolean controllerTimeZone = false;
                for (int i = 0; i < timeZoneSet.length; i++) {
                    String[] cTimeZone = timeZoneSet[i].split("~");
                    if (cTimeZone[0].equals(getTimeZone())) {
                        // 控制器时区
                        controllerTimeZone = true;
                        int index = 0;
                        try {
                            index = Integer.parseInt(getTimeZone());
                        } catch (NumberFormatException e) {
                            LogUtils.logInfo("timeZone to int NumberFormatException:" + e.getMessage());
                        }
                        loadedParamItems.add(new ParamItem2(getString(R.string.time_zone), cTimeZone[1], timeZoneSet,
                                index, ItemType.spinnerType.toString(), "", 44090, 1, 1, "2", ""));
                        break;
                    }
                }
                if (!controllerTimeZone) {
                    // 控制器时区
                    loadedParamItems
                            .add(new ParamItem2(getString(R.string.time_zone), getTimeZone(), timeZoneSet, -1,
                                    ItemType.spinnerType.toString(), "", 44090, 1, 1, "2", ""));
                }
            }

            // 控制器类型为2且为旧版协议时不增加经纬度
            if (!((getControllerVendorType() == 2) && (getLigongProtocolVersion() == 0))) {
                // 添加安装经度
                loadedParamItems.add(new ParamItem2(getString(R.string.install_longitude), getInstallLongitude(), null,
                        -1, ItemType.editType.toString(), getString(R.string.degrees), 44051, 1, 100, "2",
                        "[-180.00,180.00]"));
                // 添加安装纬度
                loadedParamItems.add(new ParamItem2(getString(R.string.install_latitude), getInstallLatitude(), null,
                        -1, ItemType.editType.toString(), getString(R.string.degrees), 44052, 1, 100, "2",
                        "[-90.00,90.00]"));
            }

            // 手动控制
            ParamItem2 manualControl = new ParamItem2(getString(R.string.manual_control), getManualControl(),
                    manualControlOptions, -1, ItemType.spinnerType.toString(), "", 44001, 1, 1, "1", "");
            // Register values 0–5 map to the six manual control labels; non-numeric text stays raw
            // with index -1.
            try {
                int index = Integer.parseInt(getManualControl());
                if (index > manualControlOptions.length)
                    index = 0;
                switch (index) {
                    case 0:
                        manualControl.setValue(manualControlOptions[0]);
                        manualControl.setSelectedIndex(0);
                        break;
                    case 1:
                        manualControl.setValue(manualControlOptions[1]);
                        manualControl.setSelectedIndex(1);
                        break;
                    case 2:
                        manualControl.setValue(manualControlOptions[2]);
                        manualControl.setSelectedIndex(2);
                        break;
                    case 3:
                        manualControl.setValue(manualControlOptions[3]);
                        manualControl.setSelectedIndex(3);
                        break;
                    case 4:
                        manualControl.setValue(manualControlOptions[4]);
                        manualControl.setSelectedIndex(4);
                        break;
                    case 5:
                        manualControl.setValue(manualControlOptions[5]);
                        manualControl.setSelectedIndex(5);
                        break;
                    default:
                        break;
                }
            } catch (NumberFormatException e) {
                LogUtils.logInfo("getManualControl NumberFormatException");
            }
            loadedParamItems.add(manualControl);

            // Control cycle is editable only for vendor 1, with a range of 1 to 120 in minutes.
            if (getControllerVendorType() == 1) {
                loadedParamItems.add(new ParamItem2(getString(R.string.control_cycle), getControlCycle(), null, -1,
                        ItemType.editType.toString(), getString(R.string.support_unit_min), 44002, 1, 1, "1", "[1,120]"));
            }

            // For vendor 2, only the new protocol gets angle-limit rows; the old protocol shows
            // none.
            if (getControllerVendorType() == 2) {
                if (getLigongProtocolVersion() == 1) {
                    // 控制系统值映射
                    int index = 0;
                    // If the text does not parse, index stays 0, which falls under direction items
                    // only.
                    try {
                        index = Integer.parseInt(getControlSys());
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("controlSys NumberFormatException:" + e.getMessage());
                    }
                    if (index > controlSysOption.length) {
                        index = 0;
                    }
                    switch (index) {
                        case 0:
                        case 1:
                            //方位角类别
                            buildDirectionItems();
                            break;
                        case 2:
                            // 倾角
                            buildInclinationItems();
                            break;
                        case 3:
                        default:
                            buildInclinationItems();
                            buildDirectionItems();
                            break;
                    }
                }
            } else {
                // 添加倾角设置
                if (("2".equals(getControlSys())) || ("3".equals(getControlSys()))) {
                    buildInclinationItems();
                }
                // 添加方位角设置
                if (("0".equals(getControlSys())) || ("1".equals(getControlSys()))
                        || ("3".equals(getControlSys()))) {
                    buildDirectionItems();
                }

                // 控制精度与传感器量程
                if (getControllerVendorType() == 1) {
                    // Vendor 1 also gets control accuracy (the register value is divided by 100
                    // for display, with a range of 0.20 to 2.00), sensor range, and a batch action
                    // to clear support errors.
                    loadedParamItems.add(new ParamItem2(getString(R.string.control_accuracy),
                            dataMap.get("controlAccuracy"), null, -1,
                            ItemType.editType.toString(), getString(R.string.degrees), 44105, 1, 100, "1", "[0.20,2.00]"));

                    loadedParamItems.add(new ParamItem2(getString(R.string.sensor_range), dataMap.get("sensorRange"), null, -1,
                            ItemType.editType.toString(), getString(R.string.degrees), 44104, 1, 1, "1", "[1,90]"));

                    loadedParamItems
                            .add(new ParamItem2(getString(R.string.clear_support_error), "", null, -1,
                                    "batchDeal", "", 44304, 2, 1, "2", ""));
                }
            }
        }

        // Placed after the non-zero check but only reached for codes above 2. It appends start,
        // stop and the time-control switch after all other rows.
        if (getControllerVendorType() > 2) {
            // 启动控制
            loadedParamItems
                    .add(new ParamItem2(getString(R.string.start_control), "", null, -1,
                            "batchDeal", "", 44302, 2, 1, "2", ""));

            // 停止控制
            loadedParamItems
                    .add(new ParamItem2(getString(R.string.stop_control), "", null, -1,
                            "batchDeal", "", 44306, 2, 1, "2", ""));

            // 时间控制启停开关
            loadedParamItems
                    .add(new ParamItem2(getString(R.string.control_time), dataMap.get("controlTime"), null, -1,
                            "switchButton", "", 44015, 1, 1, "1", "[0,1]"));
        }
    }

    /**
     * 构建方位角参数项
     */
    private void buildDirectionItems() {

        //方位角下限
        double directionAngleBotton = -90;
        // Each limit's range is bounded by the other limit's current value, so the top cannot be
        // set below the bottom. If the bottom is error text, the top's lower bound falls back to
        // -90.
        try {
            directionAngleBotton = Double.parseDouble(getDirectionAngleBottom());
        } catch (NumberFormatException e) {
            LogUtils.logInfo("DirectionAngleBottom parsedouble:" + e.getMessage());
        }

        loadedParamItems.add(new ParamItem2(getString(R.string.direction_angle_top), getDirectionAngleTop(),
                null, -1, ItemType.editType.toString(), getString(R.string.degrees), 44059, 1, 100, "2",
                "[" + NumberFormatUtil.formatWithPrecision(directionAngleBotton, 100) + ",90.00]"));

        //方位角上限
        double directionAngleTop = 90;
        // Same coupling the other way: the bottom's upper bound is the current top, or 90 when the
        // top text does not parse.
        try {
            directionAngleTop = Double.parseDouble(getDirectionAngleTop());
        } catch (NumberFormatException e) {
            LogUtils.logInfo("DirectionAngleTop parsedouble:" + e.getMessage());
        }

        loadedParamItems.add(new ParamItem2(getString(R.string.direction_angle_bottom), getDirectionAngleBottom(),
                null, -1, ItemType.editType.toString(), getString(R.string.degrees), 44060, 1, 100, "2",
                "[-90.00," + NumberFormatUtil.formatWithPrecision(directionAngleTop, 100) + "]"));
    }

    /**
     * 构建 倾角 上限/ 倾角 下限 参数项
     */
    private void buildInclinationItems() {

        // 倾角下限
        double inclinationBottom = -90;
        // Mirrors buildDirectionItems for inclination. The top's range starts at the current
        // bottom value, or at -90 when the bottom does not parse.
        try {
            inclinationBottom = Double.parseDouble(getInclinationBottom());
        } catch (NumberFormatException e) {
            LogUtils.logInfo("InclinationBottom parsedouble:" + e.getMessage());
        }

        loadedParamItems.add(new ParamItem2(getString(R.string.inclination_top), getInclinationTop(), null,
                -1, ItemType.editType.toString(), getString(R.string.degrees), 44057, 1, 100, "2",
                "[" + NumberFormatUtil.formatWithPrecision(inclinationBottom, 100) + ",90]"));

        // 倾角上限
        double inclinationTop = 90;
        // The bottom's upper bound is the current top, or 90 if it does not parse.
        try {
            inclinationTop = Double.parseDouble(getInclinationTop());
        } catch (NumberFormatException e) {
            LogUtils.logInfo("InclinationTop parsedouble:" + e.getMessage());
        }
        loadedParamItems.add(new ParamItem2(getString(R.string.inclination_bottom), getInclinationBottom(), null,
                -1, ItemType.editType.toString(), getString(R.string.degrees), 44058, 1, 100, "2",
                "[-90," + NumberFormatUtil.formatWithPrecision(inclinationTop, 100) + "]"));
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // 布局适配，获取主页内容layout
        LinearLayout mainLayout = findViewById(R.id.main_layout);
        // Creates the views, readers, staging lists, dataMap, code tables and both adapters.
        // Everything except the pager pages must exist before the first message 6 arrives.
        LayoutUtil.adaptLayout(mainLayout);
        // 返回键
        backButton = findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        // 刷新按钮
        refreshButton = findViewById(R.id.head_layout_id).findViewById(R.id.skip_layout);
        refreshButton.setBackgroundResource(R.drawable.refresh_btn);
        refreshButton.setVisibility(View.GONE);
        // Hidden at start and shown only on page 1. Unlike pull-to-refresh it posts loadDataTask
        // directly and keeps the current static vendor code.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataReady) {
                    if (null != workHandler) {
                        ProgressUtil.showProgress(getString(R.string.loading_data), false);
                        workHandler.removeCallbacks(readVendorTypeTask);
                        workHandler.removeCallbacks(loadDataTask);
                        workHandler.post(loadDataTask);
                    }
                }
            }
        });
        // 中间翻页

        viewPager = findViewById(R.id.support_viewpage);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        // 页点标
        page0Indicator = findViewById(R.id.page0);
        // 页点标
        page1Indicator = findViewById(R.id.page1);

        guidPoints = findViewById(R.id.guid_point);
        // The displayed lists are only created when null, so the adapters built below wrap these
        // same instances.
        if (null == systemPoints) {
            systemPoints = new ArrayList<SupportPo>();
        }
        if (null == paramItems) {
            paramItems = new ArrayList<ParamItem2>();
        }
        controller = new RegisterReader2();
        loadedSystemPoints = new ArrayList<SupportPo>();
        loadedParamItems = new ArrayList<ParamItem2>();

        dataMap = new HashMap<String, String>();
        // 从string.xml读取控制器厂商列表
        controllerVender = new String[]{
                "0" + "~" + getString(R.string.no_manufacturer_model),
                "1" + "~" + getString(R.string.manufacturer_model1),
                "2" + "~" + getString(R.string.manufacturer_model2),
                "21" + "~" + getString(R.string.manufacturer_model3),
                "22" + "~" + getString(R.string.manufacturer_model4),
                "23" + "~" + getString(R.string.manufacturer_model5),
                "24" + "~" + getString(R.string.manufacturer_model7),
                "100" + "~" + getString(R.string.manufacturer_model6),
        };

        // Each code is the offset in minutes that matches its label; for example 330 pairs with
        // UTC+05:30. The spinner selection and the register value are both compared against this
        // code.
        timeZoneSet = new String[]{"0~UTC", "60~UTC+01:00", "120~UTC+02:00", "180~UTC+03:00", "210~UTC+03:30",
                "240~UTC+04:00", "270~UTC+04:30", "300~UTC+05:00", "330~UTC+05:30", "345~UTC+05:45", "360~UTC+06:00",
                "390~UTC+06:30", "420~UTC+07:00", "480~UTC+08:00", "540~UTC+09:00", "570~UTC+09:30", "600~UTC+10:00",
                "660~UTC+11:00", "720~UTC+12:00", "-720~UTC-12:00", "-600~UTC-10:00", "-480~UTC-08:00",
                "-420~UTC-07:00", "-360~UTC-06:00", "-300~UTC-05:00", "-270~UTC-04:30", "-240~UTC-04:00",
                "-210~UTC-03:30", "-180~UTC-03:00"};

        // Adapters wrap the displayed lists. finishLoadData refills those lists in place and calls
        // notifyDataSetChanged.
        paramAdapter = new ParameterListAdapter(this, paramItems, uiHandler);
        systemAdapter = new SupportParamAdapter(this, systemPoints);

    }

    /**
     * 设置分页控件视图
     */
    private void setupPagerViews() { // 分页控件
        // viewList中放置翻页的2个View，支架系统和工作参数
        ArrayList<View> viewList = new ArrayList<View>();

        // Runs on every message 6. It inflates fresh parameter and support pages, rebinds the list
        // fields to them, and gives the pager a new adapter, so listeners and adapters have to be
        // attached again after it.
        contentLayout = findViewById(R.id.linearLayout);

        // Both branches build the same two pages. For vendor 0 the support page also shows the
        // no-data text and the refresh button is hidden.
        if (0 != getControllerVendorType()) {
            guidPoints.setVisibility(View.VISIBLE);
            tabLayout = findViewById(R.id.linearLayout_tab);
            contentLayout.setVisibility(View.VISIBLE);

            paramRadio = findViewById(R.id.support_param);
            systemRadio = findViewById(R.id.support_system);
            paramRadio.setChecked(true);

            LayoutInflater inflater = LayoutInflater.from(this);
            View paramsPage = inflater.inflate(R.layout.support_parameters_view, null);
            View systemPage = inflater.inflate(R.layout.support_system_view, null);

            // 添加2个分页view，支架系统和工作参数
            viewList.add(paramsPage);
            viewList.add(systemPage);

            // 初始化支架系统视图的控件
            systemListView = systemPage.findViewById(R.id.supportSystem);
            noDataView = systemPage.findViewById(R.id.no_support_data);

            // 初始化支架工作参数视图的控件
            paramListView = paramsPage.findViewById(R.id.supportParameters);
            adjustTabWidth();
        } else {
            // 控制器类型为0时显示无数据提示
            guidPoints.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
            contentLayout = findViewById(R.id.linearLayout);
            tabLayout = findViewById(R.id.linearLayout_tab);
            contentLayout.setVisibility(View.VISIBLE);

            paramRadio = findViewById(R.id.support_param);
            systemRadio = findViewById(R.id.support_system);
            paramRadio.setChecked(true);

            LayoutInflater inflater = LayoutInflater.from(this);
            View paramsPage = inflater.inflate(R.layout.support_parameters_view, null);
            View systemPage = inflater.inflate(R.layout.support_system_view, null);

            // 添加2个分页view，支架系统和工作参数
            viewList.add(paramsPage);
            viewList.add(systemPage);
            // 初始化支架系统视图的控件
            systemListView = systemPage.findViewById(R.id.supportSystem);
            noDataView = systemPage.findViewById(R.id.no_support_data);
            noDataView.setVisibility(View.VISIBLE);

            // 初始化支架工作参数视图的控件
            paramListView = paramsPage.findViewById(R.id.supportParameters);
            adjustTabWidth();
        }
        titleView.setText(getString(R.string.support_system));
        ViewListAdapter adapter = new ViewListAdapter(viewList);// 构造适配器
        // Restoring currentPage keeps the user on the same page after each rebuild.
        viewPager.setAdapter(adapter);
        // 设置viewPager的初始界面为第current个
        viewPager.setCurrentItem(currentPage);

        if (null != systemListView) {
            systemListView.setPullRefreshEnable(true); // 设置下拉刷新
            systemListView.setPullLoadEnable(false);// 设置加载更多
            systemListView.setXListViewListener(this);
            // 去掉分割线
            systemListView.setDivider(null);
            // 子项点击事件
            systemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 防抖：快速连续点击时忽略，避免重复触发
                    if (ClickDebouncer.isRapidClick()) {
                        return;
                    }
                    if (!itemClickEnabled) {
                        return;
                    }
                    itemClickEnabled = false;
                    // List positions are one higher than data indices, so position 1 opens the
                    // first support.
                    clickedSystemIndex = position - 1;
                    // Clicking a row with no matching data, such as on an empty list, starts a
                    // full reload instead of opening the detail screen.
                    if ((null != systemPoints) && (systemPoints.size() > clickedSystemIndex)) {
                        Intent intent = new Intent(SupportParametersActivity.this, SupportDetailActivity.class);
                        intent.putExtra("supportPo", (Serializable) systemPoints.get(clickedSystemIndex));
                        intent.putExtra("controllerVenderType", getControllerVendorType());
                        // Request code 5 is matched in onActivityResult, which expects result 200
                        // and an updated "supportPo" extra.
                        startActivityForResult(intent, 5);
                    } else {
                        if (dataReady) {
                            if (null != workHandler) {
                                ProgressUtil.showProgress(getString(R.string.loading_data), false);
                                workHandler.removeCallbacks(loadDataTask);
                                workHandler.removeCallbacks(readVendorTypeTask);
                                workHandler.post(readVendorTypeTask);
                            }
                        }
                    }
                    // 启用子项点击
                    itemClickEnabled = true;
                }
            });
        }
        paramListView.setPullRefreshEnable(true); // 设置下拉刷新
        paramListView.setPullLoadEnable(false);// 设置加载更多
        paramListView.setXListViewListener(this);
        // 去掉分割线
        paramListView.setDivider(null);
        // The parameter page clicks are handled by ParamItemClickListener, which opens selection,
        // batch or box-number screens depending on each row's type.
        paramListView.setOnItemClickListener(new ParamItemClickListener());
    }

    /**
     * 返回后值更新
     *
     * @param requestCode 请求代码
     * @param resultCode  返回值
     * @param data        参数
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Registers this activity as the current one again before any reload, because
        // loadDataTask's register write uses InverterConfig.getCurrentActivity().
        InverterConfig.setCurrentActivity(this);
        // 支架详情返回
        if ((5 == requestCode) && (resultCode == 200)) {
            // A valid index, result data and a list long enough are all required. Otherwise the
            // branch below reloads everything.
            if ((-1 != clickedSystemIndex) && (null != data) && (systemPoints != null)
                    && (systemPoints.size() > clickedSystemIndex)) {
                SupportPo bundePara = null;
                Bundle extras = data.getExtras();
                if (null != extras) {
                    bundePara = (SupportPo) extras.getSerializable("supportPo");
                }
                if (null != bundePara) {
                    // 在详情页面修改了控制地址和就近控制器地址，就将该页面对应的数据进行修改统一呈现给用户
                    if (!systemPoints.get(clickedSystemIndex).getControlAddress()
                            .equals(bundePara.getControlAddress())) {
                        // When the control address changed, the new address is copied to every
                        // support sharing that controller. For vendor 2 old protocol, editing
                        // support 6 updates supports 5–8. For vendor 1, editing any of supports
                        // 1–8 updates all eight.
                        switch (getControllerVendorType()) {
                            case 2:
                                if (getLigongProtocolVersion() == 0) {
                                    if (clickedSystemIndex < 4) {
                                        for (int i = 0; i < Math.min(systemPoints.size(), 4); i++) {
                                            systemPoints.get(i).setControlAddress(bundePara.getControlAddress());
                                        }
                                    } else if (clickedSystemIndex < 8) {
                                        for (int i = 4; i < Math.min(systemPoints.size(), 8); i++) {
                                            systemPoints.get(i).setControlAddress(bundePara.getControlAddress());
                                        }
                                    } else if (clickedSystemIndex < 12) {
                                        for (int i = 8; i < Math.min(systemPoints.size(), 12); i++) {
                                            systemPoints.get(i).setControlAddress(bundePara.getControlAddress());
                                        }
                                    } else {
                                        for (int i = 12; i < systemPoints.size(); i++) {
                                            systemPoints.get(i).setControlAddress(bundePara.getControlAddress());
                                        }
                                    }
                                }
                                break;
                            case 1:
                                // 若修改了的是传感器地址那么只需要小改动
                                if (!systemPoints.get(clickedSystemIndex).getControlAddress()
                                        .equals(bundePara.getControlAddress())) {
                                    if (clickedSystemIndex < 8) {
                                        for (int i = 0; i < Math.min(systemPoints.size(), 8); i++) {
                                            systemPoints.get(i).setControlAddress(bundePara.getControlAddress());
                                        }
                                    } else {
                                        for (int i = 8; i < systemPoints.size(); i++) {
                                            systemPoints.get(i).setControlAddress(bundePara.getControlAddress());
                                        }
                                    }
                                } else {
                                    systemPoints.get(clickedSystemIndex).setSensorsAddress(bundePara.getSensorsAddress());
                                }
                                break;
                            default:
                                break;
                        }
                        LogUtils.logInfo("change the ControlAddress or SensorsAddress");
                    }
                    // The returned record replaces the clicked one at the same position, keeping
                    // the list order.
                    systemPoints.remove(clickedSystemIndex);
                    systemPoints.add(clickedSystemIndex, bundePara);

                    //将数据刷新到页面中
                    if (null != systemAdapter) {
                        systemAdapter.notifyDataSetChanged();
                    }
                } else {
                    // 丢失数据，重新获取
                    LogUtils.logInfo("null == mSupportPo\u4e22\u5931\u6570\u636e\uff0c\u91cd\u65b0\u83b7\u53d6 ");
                    // A result without a record is treated as lost data; the full chain is re-run
                    // if no load is in progress.
                    if (dataReady) {
                        if (null != workHandler) {
                            ProgressUtil.showProgress(getString(R.string.loading_data), false);
                            workHandler.removeCallbacks(loadDataTask);
                            workHandler.removeCallbacks(readVendorTypeTask);
                            workHandler.post(readVendorTypeTask);
                        }
                    }
                }
            } else {
                // 丢失数据，重新获取
                LogUtils.logInfo("Lost data, re acquired");
                if (dataReady) {
                    if (null != workHandler) {
                        ProgressUtil.showProgress(getString(R.string.loading_data), false);
                        workHandler.removeCallbacks(loadDataTask);
                        workHandler.removeCallbacks(readVendorTypeTask);
                        workHandler.post(readVendorTypeTask);
                    }
                }
            }

            // 参数返回
        } else if ((100 == requestCode) && (resultCode == 201)) {
            if (null != data) {
                Bundle extras = data.getExtras();
                if (null != extras) {
                    int select = extras.getInt("select");
                    // 有传递过来的数据，直接使用，不再刷新数据
                    if ((null != paramItems) && (paramItems.size() > clickedParamIndex)) {
                        if (null != uiHandler) {
                            Message msg = uiHandler.obtainMessage();
                            msg.what = 10;
                            msg.arg1 = select;
                            uiHandler.sendMessage(msg);
                        }
                    } else {
                        if (null != uiHandler) {
                            ToastUtil.showToast(getString(R.string.set_success));
                            uiHandler.sendEmptyMessage(9);
                        }
                    }
                }
            }
        } else if ((100 == requestCode) && (resultCode == 202)) {
            if (null != uiHandler) {
                uiHandler.sendEmptyMessage(9);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 应用选择的选项
     *
     * @param select 选择值
     */
    private void applySpinnerSelection(int select) {
        // Changing the controller type, protocol version or control system alters which rows
        // buildParamItems produces, so those three addresses trigger a full reload instead of a
        // local update.
        ParamItem2 pItem = paramItems.get(clickedParamIndex);
        int addr = pItem.getRegisterAddress();
        if (addr == 44077 || addr == 44103 || addr == 44000) {
            retryLoad();
        } else {
            String[] items = pItem.getOptions();
            if (items != null && items.length > 0) {
                // 更新当前值
                if (paramItems.get(clickedParamIndex).getRegisterAddress() == 44090) {
                    // For the time zone row, select is compared with the code half of each entry,
                    // so 480 sets the label UTC+08:00.
                    for (int i = 0; i < timeZoneSet.length; i++) {
                        String[] cTimeZone = timeZoneSet[i].split("~");
                        if (cTimeZone[0].equals("" + select)) {
                            paramItems.get(clickedParamIndex).setValue(cTimeZone[1]);
                            break;
                        }
                    }
                } else {
                    // For other rows, select is an index into the row's options; for example,
                    // select 1 on the stop-bit row shows the two-stop-bit label.
                    paramItems.get(clickedParamIndex).setValue(items[select]);
                }
                paramItems.get(clickedParamIndex).setSelectedIndex(select);
                if (null != uiHandler) {
                    uiHandler.sendEmptyMessage(4);
                }
            } else {
                // A row without options cannot be updated locally and is reloaded instead.
                retryLoad();
            }
        }
    }

    /**
     * 重试加载
     */
    private void retryLoad() {
        // Shows the spinner and restarts from the vendor read. Unlike the other triggers it does
        // not check dataReady.
        if (null != workHandler) {
            ProgressUtil.showProgress(getString(R.string.loading_data), false);
            workHandler.removeCallbacks(loadDataTask);
            workHandler.removeCallbacks(readVendorTypeTask);
            workHandler.post(readVendorTypeTask);
        }
    }

    public void changeRadio(View paramView) {
        // Expects the clicked view's tag to hold the page number as text; for example, "1"
        // switches to the support page.
        int index = Integer.valueOf(paramView.getTag().toString());
        viewPager.setCurrentItem(index);
    }

    /**
     * Sizes the tab indicator to half the screen. On a 1080-pixel display it becomes 540 pixels
     * wide, and onPageScrolled moves it by the same unit.
     */
    public void adjustTabWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
        lp.width = screenWidth / 2;// 每个tab页面的宽度
        tabLayout.setLayoutParams(lp);
    }

    /**
     * The static accessors below are written from the worker thread during a load and read on the
     * UI thread while items are built.
     */
    public static String getTimeZone() {
        return timeZone;
    }

    public static void setTimeZone(String timeZone) {
        SupportParametersActivity.timeZone = timeZone;
    }

    public static String getControlElectricNumber() {
        return controlElectricNumber;
    }

    public static void setControlElectricNumber(String controlElectricNumber) {
        SupportParametersActivity.controlElectricNumber = controlElectricNumber;
    }

    /**
     * The last status (register installDirection) that selects which angle items the support
     * detail shows.
     */
    public static String getLastStatus() {
        return lastStatus;
    }

    public static void setLastStatus(String lastStatus) {
        SupportParametersActivity.lastStatus = lastStatus;
    }

    /**
     * Set only after a successful parse in loadDataTask. The batch action screen receives this
     * value as its item count.
     */
    public static int getSupportCount() {
        return supportCount;
    }

    public static void setSupportCount(int supportCount) {
        SupportParametersActivity.supportCount = supportCount;
    }

    public static String getInstallLongitude() {
        return installLongitude;
    }

    public static void setInstallLongitude(String installLongitude) {
        SupportParametersActivity.installLongitude = installLongitude;
    }

    public static String getInstallLatitude() {
        return installLatitude;
    }

    public static void setInstallLatitude(String installLatitude) {
        SupportParametersActivity.installLatitude = installLatitude;
    }

    public static String getControlCycle() {
        return controlCycle;
    }

    public static void setControlCycle(String controlCycle) {
        SupportParametersActivity.controlCycle = controlCycle;
    }

    public static String getControlSys() {
        return controlSys;
    }

    public static void setControlSys(String controlSys) {
        SupportParametersActivity.controlSys = controlSys;
    }

    public static String getManualControl() {
        return manualControl;
    }

    public static void setManualControl(String manualControl) {
        SupportParametersActivity.manualControl = manualControl;
    }

    public static String getCheckWay() {
        return checkWay;
    }

    public static void setCheckWay(String checkWay) {
        SupportParametersActivity.checkWay = checkWay;
    }

    public static String getBaudRate() {
        return baudRate;
    }

    public static void setBaudRate(String baudRate) {
        SupportParametersActivity.baudRate = baudRate;
    }

    public static String getInclinationTop() {
        return inclinationTop;
    }

    public static void setInclinationTop(String inclinationTop) {
        SupportParametersActivity.inclinationTop = inclinationTop;
    }

    public static String getInclinationBottom() {
        return inclinationBottom;
    }

    public static void setInclinationBottom(String inclinationBottom) {
        SupportParametersActivity.inclinationBottom = inclinationBottom;
    }

    public static String getDirectionAngleTop() {
        return directionAngleTop;
    }

    public static void setDirectionAngleTop(String directionAngleTop) {
        SupportParametersActivity.directionAngleTop = directionAngleTop;
    }

    public static String getDirectionAngleBottom() {
        return directionAngleBottom;
    }

    public static void setDirectionAngleBottom(String directionAngleBottom) {
        SupportParametersActivity.directionAngleBottom = directionAngleBottom;
    }

    public static String getStopBit() {
        return stopBit;
    }

    public static void setStopBit(String stopBit) {
        SupportParametersActivity.stopBit = stopBit;
    }

    /**
     * Pull-to-refresh on either list re-runs the full chain from the vendor read, but only when no
     * load is in progress.
     */
    @Override
    public void onRefresh() {
        if (dataReady) {
            if (null != workHandler) {
                ProgressUtil.showProgress(getString(R.string.loading_data), false);
                workHandler.removeCallbacks(loadDataTask);
                workHandler.removeCallbacks(readVendorTypeTask);
                workHandler.post(readVendorTypeTask);
            }
        }
    }

    @Override
    public void onLoadMore() {

    }


    /**
     * Written only by readVendorTypeTask; 0 after any failed or unparseable read.
     */
    public static int getControllerVendorType() {
        return controllerVendorType;
    }

    public static void setControllerVendorType(int controllerVendorType) {
        SupportParametersActivity.controllerVendorType = controllerVendorType;
    }

    @Override
    protected void onResume() {
        // Re-enables auto-refresh when the screen returns; the next 8-second tick can then start a
        // load.
        super.onResume();
        screenPaused = false;
        autoRefreshEnabled = true;

    }

    @Override
    protected void onPause() {
        // Message 7 keeps ticking while paused, but scheduleAutoRefresh only re-posts it because
        // this flag is false.
        super.onPause();
        screenPaused = true;
        autoRefreshEnabled = false; //禁用自动刷新

    }

    /**
     * 结束加载数据
     */
    @SuppressLint("SimpleDateFormat")
    private void finishLoadData() {
        // Runs on the UI thread for message 1, or directly for vendor 0 on page 0. It updates only
        // the current page's list, and then always resets dataReady, hides the spinner and clears
        // the loading flag.
        if (1 == currentPage) {
            LogUtils.logInfo("endLoadData 1..");
            if (null != systemPoints && (null != systemAdapter) && (null != noDataView) && (null != systemListView)) {
                noDataView.setVisibility(View.GONE);
                systemListView.setVisibility(View.VISIBLE);
                // Refilled from the staging list even when it is empty; an empty result swaps the
                // list for the no-data text.
                systemPoints.clear();
                systemPoints.addAll(loadedSystemPoints);
                systemAdapter.notifyDataSetChanged();
                if (systemPoints.size() == 0) {
                    noDataView.setVisibility(View.VISIBLE);
                    systemListView.setVisibility(View.GONE);
                }
                systemListView.stopRefresh();
                systemListView.stopLoadMore();
                // Each page stores the current time under its own key and shows the time of the
                // previous refresh. On the very first refresh the current time is shown.
                // Auto-refresh is re-enabled here only while the screen is not paused.
                SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                String oldTime = settings.getString("reftimeSys", null);
                String time = (new SimpleDateFormat("yyyy-MM-dd HH:mm")).format(new Date());
                editor.putString("reftimeSys", time);
                editor.commit();
                if (oldTime != null) {
                    systemListView.setRefreshTime(oldTime);
                } else {
                    systemListView.setRefreshTime(time);
                }
                // 开启自动刷新
                autoRefreshEnabled = !screenPaused;
            }
        } else if (0 == currentPage) {
            LogUtils.logInfo("endLoadData 2..");
            if ((null != paramItems) && (null != paramAdapter)) {
                // Items are rebuilt here on the UI thread from dataMap and the statics that the
                // worker filled, then copied into the displayed list.
                buildParamItems();
                paramItems.clear();
                paramItems.addAll(loadedParamItems);
                paramAdapter.notifyDataSetChanged();
            }
            if (null != paramListView) {
                paramListView.stopRefresh();
                paramListView.stopLoadMore();
                SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                String oldTime = settings.getString("reftimePar", null);
                String time = (new SimpleDateFormat("yyyy-MM-dd HH:mm")).format(new Date());
                editor.putString("reftimePar", time);
                editor.commit();
                if (oldTime != null) {
                    paramListView.setRefreshTime(oldTime);
                } else {
                    paramListView.setRefreshTime(time);
                }
            }
        }
        LogUtils.logInfo("update complete..");
        // Reached on both pages, so a finished load always allows the next one.
        dataReady = true;
        ProgressUtil.hideProgress();
        InverterConfig.setLoading(false, 155);

    }

    @Override
    protected void onDestroy() {
        // Cancels pending messages and worker tasks, then nulls uiHandler so a task already
        // running skips its final post.
        super.onDestroy();
        // Handler 清理
        if (uiHandler != null) {
            uiHandler.removeMessages(7);
            uiHandler.removeMessages(6);
            uiHandler.removeMessages(1);
            uiHandler.removeMessages(2);
            uiHandler.removeMessages(3);
            uiHandler.removeMessages(4);
            uiHandler = null;
        }
        if (workHandler != null) {
            workHandler.removeCallbacks(loadDataTask);
            workHandler.removeCallbacks(readVendorTypeTask);
            // Quitting the Looper ends the worker thread; tasks still queued behind the removed
            // ones are dropped.
            workHandler.getLooper().quit();
            workHandler = null;
        }

        // 对话框清理
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
            waitDialog = null;
        }

        // 标志位清理
        autoRefreshEnabled = false;

        // 视图清理
        viewPager = null;
        // Nulling adapters and lists here also makes the null checks in handlers and page
        // listeners skip their work.
        systemAdapter = null;
        paramAdapter = null;

        // 集合清理
        systemPoints = null;
        if (loadedSystemPoints != null) {
            loadedSystemPoints.clear();
        }
        paramItems = null;
        if (loadedParamItems != null) {
            loadedParamItems.clear();
        }

        // 数组清理
        ligongProtocolOptions = null;
        controlSysOption = null;
        manualControlOptions = null;
        checkWayOption = null;
        baudRateOption = null;
        controllerVender = null;
        timeZoneSet = null;
        stopBitOption = null;
        paramListView = null;
        systemListView = null;
    }


    /**
     * 分页容器
     *
     */
    private static final class ViewListAdapter extends PagerAdapter {
        // 内容List
        private final ArrayList<View> views;

        /**
         * 构造函数
         *
         * @param paramViews 内容视图列表
         */
        private ViewListAdapter(ArrayList<View> paramViews) {
            // Holds the two pages built in setupPagerViews, in order: parameters then supports.
            views = paramViews;
        }

        /**
         * 获取个数
         *
         * @return 条数
         */
        @Override
        public int getCount() {
            // This is 2 whenever the adapter is built by setupPagerViews.
            return views.size();
        }

        /**
         * 释放
         *
         * @param container 容器
         * @param position  位置
         * @param object    对象
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position)); // 删除页卡
        }

        /**
         * 实例化
         *
         * @param container 容器
         * @param position  位置
         * @return 页面View对象
         */
        @Override
        public Object instantiateItem(View container, int position) {
            // 这个方法用来实例化页卡
            ((ViewPager) container).addView(views.get(position));// 添加页卡
            // Returns the page view itself as the key, which is why isViewFromObject compares by
            // identity.
            return views.get(position);
        }

        /**
         * 是否是对应view
         *
         * @param view   视图
         * @param object 对象
         * @return 是否
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check matching the view returned by instantiateItem.
            return view == object;
        }
    }


    /**
     * 参数项点击监听器
     * 负责处理参数列表项的点击事件，根据参数类型执行相应操作
     */
    private class ParamItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Handles parameter row clicks by row type: spinner rows open the selection screen,
         * "batchDeal" rows open the batch screen, and "boxNumber" rows open the box-number screen.
         * Other types, such as edit and switch rows, are not handled here.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 防抖：快速连续点击时忽略，避免重复触发
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            if (!itemClickEnabled) {
                return;
            }
            itemClickEnabled = false;
            // Position 1 maps to the first item, as on the support list.
            clickedParamIndex = position - 1;
            ParamItem2 pItem = paramItems.get(clickedParamIndex);
            String type = pItem.getType();
            if (type != null && type.equals(ItemType.spinnerType.toString())) {
                // Control system rows cannot be changed for vendor codes above 2 or for vendor 2
                // on the new protocol; a toast is shown and the click guard is reset before
                // returning.
                if (pItem.getRegisterAddress() == 44000) {
                    if (getControllerVendorType() > 2
                            || (getControllerVendorType() == 2 && getLigongProtocolVersion() == 1)) {
                        ToastUtil.showToast(getString(R.string.not_support_settings));
                        itemClickEnabled = true;
                        return;
                    }
                }
                // 选择下拉框类型
                startSelectSpinner(pItem.getOptions(), pItem.getSelectedIndex(), pItem.getName(),
                        pItem.getRegisterAddress(), pItem.getAddrLength(), pItem.getModLength());
            } else if ((type != null) && "batchDeal".equals(type)) {
                // Started without a result, so batch actions do not trigger a reload when the user
                // returns.
                Intent intent = new Intent(SupportParametersActivity.this, BatchDealActivity.class);
                intent.putExtra("itemsCount", getSupportCount());
                intent.putExtra("title", pItem.getName());
                intent.putExtra("registerAddress", pItem.getRegisterAddress());
                intent.putExtra("addrLength", pItem.getAddrLength());
                intent.putExtra("modLength", pItem.getModLength());
                startActivity(intent);
                // 将16个控制器地址传递给控制器箱号设置页面
            } else if ((type != null) && "boxNumber".equals(type)) {
                // 控制器箱号设置页面
                Intent intent = new Intent(SupportParametersActivity.this, BoxNumberSettingActivity.class);
                // Passes the box number and all sixteen controller addresses from the last load.
                // Addresses that failed to read are passed as error text.
                intent.putExtra("controlNumber", dataMap.get("controlNumber"));
                for (int i = 0; i < 16; i++) {
                    intent.putExtra("controlAddress" + (i + 1), dataMap.get("controlAddress" + (i + 1)));
                }
                startActivityForResult(intent, 100);
            }
            // 启用条目连续点击
            itemClickEnabled = true;
        }

        /**
         * Request code 100 routes the chosen value back through onActivityResult, with result 201
         * carrying "select".
         */
        private void startSelectSpinner(String[] items, int position, String title, int registerAddress,
                                        int addrLength, int modLength) {
            Intent intent = new Intent(SupportParametersActivity.this, SelectSpinnerActivity.class);
            intent.putExtra("selectItems", items);
            intent.putExtra("position", position);
            intent.putExtra("title", title);
            intent.putExtra("registerAddress", registerAddress);
            // 传递地址长度、模块长度（寄存器地址个数）到选项选择画面
            intent.putExtra("addrLength", addrLength);
            intent.putExtra("modLength", modLength);
            startActivityForResult(intent, 100);
        }
    }

    /**
     * 页面切换监听器
     * 负责处理页面切换事件，更新底部导航和刷新按钮状态
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * 页面切换时的回调
         * 根据选中的页面更新UI状态和加载相应数据
         *
         * @param pageNo 页面索引，0为参数页面，1为系统页面
         */
        @Override
        public void onPageSelected(int pageNo) {
            // Any page change stores the new page and then re-runs the vendor read. That read is
            // skipped on page 1, and the follow-up message 6 rebuilds the pager on the new page.
            currentPage = pageNo;
            switch (pageNo) {
                // 参数工作
                case 0:
                    refreshButton.setVisibility(View.GONE);
                    page0Indicator.setBackgroundResource(R.drawable.point_white);
                    page1Indicator.setBackgroundResource(R.drawable.point_gary);
                    paramRadio.setChecked(true);
                    break;
                // 支架系统
                case 1:
                    refreshButton.setVisibility(View.VISIBLE);
                    page0Indicator.setBackgroundResource(R.drawable.point_gary);
                    page1Indicator.setBackgroundResource(R.drawable.point_white);
                    systemRadio.setChecked(true);
                    // Emptying the support list first means stale rows are not shown while the new
                    // load runs.
                    if (null != systemPoints) {
                        systemPoints.clear();
                    } else {
                        systemPoints = new ArrayList<SupportPo>();
                    }
                    if (null != systemAdapter) {
                        systemAdapter.notifyDataSetChanged();
                    }
                    break;
                // 不可能的情况
                default:
                    LogUtils.logInfo("default case.");
                    break;
            }
            // A page change during a running load updates the page state but queues no new load.
            if (dataReady) {
                if (null != workHandler) {
                    ProgressUtil.showProgress(getString(R.string.loading_data), false);
                    workHandler.removeCallbacks(loadDataTask);
                    workHandler.removeCallbacks(readVendorTypeTask);
                    workHandler.post(readVendorTypeTask);
                }
            }
        }

        /**
         * 页面滑动过程中的回调
         * 根据滑动偏移量更新底部导航的滑动指示器位置
         *
         * @param position         当前页面位置
         * @param positionOffset   滑动偏移量（0-1）
         * @param positionOffsetPixels 滑动偏移像素
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // 若不存在 退出
            if (tabLayout == null) {
                return;
            }
            // The indicator's left margin follows the swipe in half-screen units. On a 1080-pixel
            // screen, dragging from page 0 with offset 0.5 gives 270. Dragging back from page 1
            // with position 0 and offset 0.25 gives -405 + 540 = 135.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
            // 0-0
            if (currentPage == 0) {
                if (position == 0) {
                    lp.leftMargin = (int) (positionOffset * (screenWidth * 1.0 / 2) + currentPage * (screenWidth / 2)); // 滑动时每移动1个位置，距离左边多一个单位
                }
            } else if (currentPage == 1) {
                if (position == 0) {
                    // 1-0
                    lp.leftMargin = (int) (-(1 - positionOffset) * (screenWidth * 1.0 / 2) + currentPage * (screenWidth / 2));
                } else if (position == 1) {
                    // 1-1
                    lp.leftMargin = (int) (positionOffset * (screenWidth * 1.0 / 2) + currentPage * (screenWidth / 2));
                }
            }
            // Reapplying the layout parameters makes the margin change take effect.
            tabLayout.setLayoutParams(lp);
        }

        /**
         * 页面滚动状态改变时的回调
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            // 状态回调，暂不使用
        }
    }
}
