/*
 * Shows a Bluetooth device picker dialog with three parts: a list of the adapter's bonded devices,
 * a search list filled by a BluetoothHelper search, and a select mode for unbonding several
 * devices at once. UI changes go through the main handler's numbered messages, while unbonding
 * runs as clearRun on a worker HandlerThread and reports back one device at a time with message 7.
 * Tapping a row stores its MAC, shows a connecting dialog and starts ConnectManager. The
 * ConnectCallback set in onCreate then either closes this dialog and starts BlutoothService, or
 * shows a pairing-fail dialog or a toast. resetState ends the dialog: it nulls the lists and the
 * handler, quits the worker looper and dismisses.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.huawei.connect.base.bluetooth.helper.BluetoothHelper;
import com.huawei.connect.base.bluetooth.helper.SearchCallback;
import com.huawei.connect.base.bluetooth.helper.event.SearchEvent;
import com.huawei.link.core.ConnectCallback;
import com.huawei.link.core.ConnectManager;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bluetooth.BlutoothService;
import com.huawei.pv.inverterapp.bluetooth.BluetoothConnector;
import com.huawei.pv.inverterapp.ui.ESNActivity;
import com.huawei.pv.inverterapp.ui.ESNListActivity;
import com.huawei.pv.inverterapp.ui.ESNModActivity;
import com.huawei.pv.inverterapp.ui.ESNResultActivity;
import com.huawei.pv.inverterapp.ui.LoginActivity;
import com.huawei.pv.inverterapp.ui.MipcaActivityCapture;
import com.huawei.pv.inverterapp.ui.ToolSetActivity;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BluetoothSearchDialog extends Dialog implements View.OnClickListener {
    /**
     * Static so that the static DeviceListAdapter can read it while drawing rows, and shared by
     * every instance of this dialog. While it is true, row taps do not connect and each paired row
     * shows its check box.
     */
    private static boolean selectMode = false;

    private Activity activity;

    private TextView searchText = null;

    private LinearLayout searchLayout;

    private BluetoothReceiver bluetoothReceiver = null;

    private ListView searchDeviceList;

    private ListView historyDeviceList;

    /**
     * Search results, one map per device with the keys name and mac; set to null by resetState.
     */
    private List<HashMap<String, String>> searchDevs;

    /**
     * Bonded devices shown in the paired list. Each map holds name and mac and, once select mode
     * has been used, clear_flg as the string true or false. DeviceListAdapter keeps a reference to
     * this same list object.
     */
    private List<HashMap<String, String>> historyDevs;

    /**
     * Scratch list that loadBondedDevices fills before copying its rows into historyDevs; it is
     * left empty afterwards.
     */
    private List<HashMap<String, String>> pairedDevs;

    private ProgressBar searchProgress;

    private LinearLayout seachLayout;

    /**
     * Preferences file inverterName, where the MAC of a tapped device is stored under the key mac.
     */
    private SharedPreferences preferences = null;

    private SharedPreferences.Editor mEditor = null;

    private MyApplication app = null;

    private TextView mSearchOverDialog = null;

    private ImageView mSelectAllImg = null;

    private TextView mSelectAllTV = null;

    private LinearLayout mClearLayout = null;

    private Button mCancelBT = null;

    private Button mClearAlarmBT = null;

    private ImageView mBackImg = null;

    private SimpleAdapter searchAdapter;

    private DeviceListAdapter mHistoryAlarmAdapter = null;

    private BluetoothHelper bluetoothHelper;

    private TextView notFoundDevsTV = null;

    /**
     * The pairing-fail ConfirmDialog, kept so that a second one is not opened while it is showing.
     */
    private ConfirmDialog unbundlingLayout;

    /**
     * Unnamed devices found during a search are listed only once this reaches 2; it is reset to 0
     * when a search starts, in searchOver and in resetState.
     */
    private int searchCount = 0;

    private boolean noNameDevFound = false;

    private boolean pairingSuccess = false;

    private boolean setPinSuccess = false;

    /**
     * Set to 1 by onDeviceFound when a found device equals a map that is already listed.
     */
    private int isPaired = 0;

    /**
     * Number of history rows whose clear_flg is true, recomputed by countSelDevs.
     */
    private int deleSelectCount = 0;

    /**
     * Whether the select-all box is checked. A tap on the box toggles it, and message 5 sets it
     * when every row, or not every row, is selected.
     */
    private boolean deleSelectAll = false;

    private BluetoothConnector bluetoothConnector = null;

    /**
     * Set when connectLisnerInner receives any result and cleared in onCreate; the receiver
     * ignores the server-start action until it is set.
     */
    private boolean isConnected = false;

    /**
     * Class name that onConnectSuccess compares against the running services.
     */
    private String deviceName = "";

    private ScreenAdapter adapterHelper;

    /**
     * True while a search started from the search text is running; a tap on the text cancels the
     * search while it is set.
     */
    private boolean isSearchDev = false;

    /** true while a connect request is waiting for its result */
    private boolean connectPending = true;

    /** true when the connect request came from the paired device list */
    private boolean isSecureConnect = false;

    /**
     * Handler on the connectBluetooth HandlerThread created in onCreate. Unbonding runs here as
     * clearRun, off the main thread, and resetState quits its looper.
     */
    private Handler workThread = null;

    /**
     * Created without a looper argument, so it uses the looper of the thread that constructs the
     * dialog. Every UI change coming from the worker thread, the search callback and
     * loadBondedDevices passes through its message codes. An exception inside one message is
     * logged and dropped, so it does not stop later messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 5:

                        /** 5 ---> change the select flag of a device ***/
                        String selFlag = (String) msg.obj;
                        // msg.arg1 is the row index in historyDevs and msg.obj the new flag
                        // string; an index outside the list throws and ends up in the catch below.
                        int position = msg.arg1;
                        // The first use builds the adapter over historyDevs; later uses only
                        // redraw it.
                        if (mHistoryAlarmAdapter != null) {
                            historyDevs.get(position).put("clear_flg", selFlag);
                            mHistoryAlarmAdapter.notifyDataSetChanged();
                        } else {
                            historyDevs.get(position).put("clear_flg", selFlag);
                            mHistoryAlarmAdapter = new DeviceListAdapter(activity,
                                    historyDevs, true, handler);
                            historyDeviceList.setAdapter(mHistoryAlarmAdapter);
                        }

                        // Recounts after the change, then syncs the select-all box. With 3 rows
                        // and 2 flagged the box stays unchecked; flagging the third makes the
                        // count 3, equal to the size, so the box becomes checked.
                        countSelDevs();
                        if (deleSelectCount == historyDevs.size()) {
                            deleSelectAll = true;
                            mSelectAllImg.setBackgroundDrawable(activity.getResources()
                                    .getDrawable(R.drawable.check_box_select));
                        } else {
                            deleSelectAll = false;
                            mSelectAllImg.setBackgroundDrawable(activity.getResources()
                                    .getDrawable(R.drawable.check_box_normal));
                        }

                        // With no selection the clear button is disabled and greyed. Its label
                        // carries the count, for example the clear text followed by (2).
                        if (deleSelectCount <= 0) {
                            mClearAlarmBT.setClickable(false);
                            mClearAlarmBT.setBackgroundDrawable(activity.getResources()
                                    .getDrawable(R.drawable.layout_bt_cant_click));
                        } else {
                            mClearAlarmBT.setClickable(true);
                            mClearAlarmBT.setBackgroundDrawable(activity.getResources()
                                    .getDrawable(R.drawable.layout_bt));
                        }

                        mClearAlarmBT.setText(
                                activity.getResources().getString(R.string.clear_alarm_bt)
                                        + "(" + deleSelectCount + ")");
                        break;
                    case 6:

                        /** 6 ---> refresh the paired device list ***/
                        refreshHistoryList();
                        break;
                    case 7:

                        /**
                         * remove the unpaired device from the list
                         **/
                        if (historyDevs != null) {
                            // msg.obj is the MAC whose bond clearRun has just removed. The final
                            // message of a run carries no obj, so no row matches and the list
                            // stays as it is.
                            String unpairedMac = (String) msg.obj;
                            Iterator<HashMap<String, String>> iterator =
                                    historyDevs.iterator();
                            while (iterator.hasNext()) {
                                Map<String, String> map = iterator.next();
                                String macAdd = map.get("mac");
                                if (unpairedMac != null && unpairedMac.equals(macAdd)) {
                                    iterator.remove();
                                    refreshHistoryList();
                                    break;
                                }
                            }

                            // arg1 14 marks the message that clearRun sends once it finds no
                            // further selected bonded device; the progress is hidden and no rerun
                            // is queued. Any other message means one device was unbonded, so
                            // clearRun is posted again for the next selected device; removing it
                            // first keeps only one run queued.
                            if (msg.arg1 == 14) {
                                ProgressUtil.hideProgress();
                                workThread.removeCallbacks(clearRun);
                            } else {
                                workThread.removeCallbacks(clearRun);
                                workThread.post(clearRun);
                            }
                            // With showUnpaired true, once no selected row remains the
                            // clear-success toast appears and select mode ends.
                            refreshClearState(true);
                        } else {
                            // historyDevs is null after resetState, so only the progress is
                            // hidden.
                            ProgressUtil.hideProgress();
                        }
                        break;
                    case 8:

                        /**
                         * 8 ---> refresh the list and the clear button
                         **/
                        refreshHistoryList();
                        // The same button update as message 5, without touching the select-all
                        // box; used after select-all taps and after loadBondedDevices.
                        if (deleSelectCount <= 0) {
                            mClearAlarmBT.setClickable(false);
                            mClearAlarmBT.setBackgroundDrawable(activity.getResources()
                                    .getDrawable(R.drawable.layout_bt_cant_click));
                        } else {
                            mClearAlarmBT.setClickable(true);
                            mClearAlarmBT.setBackgroundDrawable(activity.getResources()
                                    .getDrawable(R.drawable.layout_bt));
                        }
                        mClearAlarmBT.setText(
                                activity.getResources().getString(R.string.clear_alarm_bt)
                                        + "(" + deleSelectCount + ")");

                        break;
                    case 10:
                        /**
                         * 10 search bluetooth device finished
                         **/
                        searchOver();
                        break;
                    case 11:

                        /**
                         * 11 search bluetooth device found
                         **/
                        addSearchedDev((HashMap<String, String>) msg.obj);
                        break;
                    case 12:

                        /** 12 ---> all devices cleared ***/
                        refreshHistoryList();
                        refreshClearState(true);
                        break;
                    case 13:

                        /**
                         * 13 bond state updated
                         **/
                        refreshClearState(false);
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception selBluetooth:" + e.getMessage());
            }
        }

        /**
         * reset the search state when searching has finished
         */
        private void searchOver() {
            isSearchDev = false;
            pendSearch = false;
            searchCount = 0;
            noNameDevFound = false;

            // Hides the spinner and restores the search label; the empty-result hint shows only
            // when searchDevs has no rows.
            searchProgress.setVisibility(View.GONE);
            searchText.setText(activity.getString(R.string.search_bluetooth));
            if (searchDevs == null || searchDevs.isEmpty()) {
                notFoundDevsTV.setVisibility(View.VISIBLE);
            } else {
                notFoundDevsTV.setVisibility(View.GONE);
            }
            // stopSearch is true for a search started from the text and false once a row has been
            // tapped, so cancelling a search in order to connect shows no search-over toast.
            if (stopSearch) {
                ToastUtil.showToast(activity.getString(R.string.search_over));
            }
        }

        /**
         * refresh the paired device list
         */
        private void refreshHistoryList() {
            if (mHistoryAlarmAdapter != null) {
                mHistoryAlarmAdapter.notifyDataSetChanged();
            } else {
                mHistoryAlarmAdapter = new DeviceListAdapter(activity,
                        historyDevs, true, handler);
                historyDeviceList.setAdapter(mHistoryAlarmAdapter);
            }
        }

        /**
         * <check bluetooth device,if not exists add it to list,if exist,change device
         * name>
         *
         * @param map
         *            map
         */
        private void addSearchedDev(HashMap<String, String> map) {
            // The found name can update two lists: first a bonded history row with the same MAC,
            // then the search list, to which a new MAC is appended.
            String found = map.get("mac");
            String foundname = map.get("name");
            boolean isexist = false;

            // A blank found name never overwrites a bonded row's name. A row is renamed only when
            // its name is blank or does not already end with the found name.
            if (!InverterConfig.isBlank(foundname)) {
                for (int i = 0; i < historyDevs.size(); i++) {
                    HashMap<String, String> historyDev = historyDevs.get(i);
                    String hisMac = historyDev.get("mac");
                    String hisName = historyDev.get("name");
                    if (hisMac.equals(found)) {
                        if (InverterConfig.isBlank(hisName) || !hisName.endsWith(foundname)) {
                            historyDevs.get(i).put("name", foundname);
                            refreshHistoryList();
                        }
                        break;
                    }
                }
            }

            for (int i = 0; i < searchDevs.size(); i++) {
                Map<String, String> map1 = searchDevs.get(i);
                String mac = map1.get("mac");
                String name = map1.get("name");
                // An existing search row is renamed when its name is blank, or when the found name
                // is non-blank, is not already its suffix and is longer after trimming. INV
                // becomes INV-01 (6 characters against 3), while Dev-A stays when A is found
                // again, because Dev-A ends with A.
                if (mac.equals(found)) {
                    if (InverterConfig.isBlank(name) || (!InverterConfig.isBlank(foundname)
                            && !name.endsWith(foundname) && foundname.trim().length() >
                                    name.trim().length())) {
                        searchDevs.get(i).put("name", foundname);
                        refreshPairedList();
                    }
                    isexist = true;
                    break;
                }
            }

            // Only a MAC not yet in searchDevs adds a row, so repeated reports of one device never
            // duplicate it.
            if (!isexist) {
                searchDevs.add(map);
                refreshPairedList();
            }
        }
    };

    /**
     * Posted on workThread. Each run unbonds at most one selected device, and the reply through
     * message 7 posts it again, so runs repeat until no selected device is left.
     */
    Runnable clearRun = new Runnable() {
        @Override
        public void run() {
            unpairAllBlueTooth();
        }
    };

    /**
     * Set back to true after every result that reaches connectLisnerInner.
     */
    private boolean bConnecting = true;

    /**
     * Cleared by searchOver and by resetState.
     */
    private boolean pendSearch = false;

    /**
     * Handles connector results 0, 1 and 2, which its logs name success, fail and cancel. Results
     * 0 and 1 send codes 1 and 0 to the handler and end connectPending. Result 2 shows the
     * connect-over toast only while no result has yet ended the pending request.
     */
    BluetoothConnector.ConnectResultListener connectLisnerInner =
            new BluetoothConnector.ConnectResultListener() {
                @Override
                public void onConnectResult(int connectResult) {
                    isConnected = true;
                    switch (connectResult) {
                        case 0:
                            if (handler != null) {
                                Message msg = handler.obtainMessage();
                                msg.what = 1;
                                handler.sendEmptyMessage(msg.what);
                            }

                            LogUtils.logInfo("mConnectListener result " + connectResult
                                    + " success.handler= " + handler);
                            connectPending = false;

                            break;
                        case 1:
                            if (handler != null) {
                                Message msg = handler.obtainMessage();
                                msg.what = 0;
                                handler.sendEmptyMessage(msg.what);
                            }
                            LogUtils.logInfo("mConnectListener result " + connectResult
                                    + " fail.handler= " + handler);
                            connectPending = false;

                            break;
                        case 2:
                            LogUtils.logInfo("mConnectListener result " + connectResult
                                    + " cancle.handler= " + handler);
                            if (connectPending) {
                                ToastUtil.showToast(activity.getString(R.string.connect_over));
                            }

                            break;
                        default:
                            break;
                    }
                    bConnecting = true;
                }
            };

    /**
     * search callback: adds found devices and reports the end of searching
     */
    SearchCallback searchCallback = new SearchCallback(handler) {
        @Override
        public void onFound(SearchEvent event) {
            // Field initializers run in declaration order, so handler is already set when it is
            // passed to the SearchCallback constructor. Each found device goes to onDeviceFound,
            // which filters it and posts message 11.
            onDeviceFound(event.getDevice());
        }

        @Override
        public void onFinished() {
            if (handler != null) {
                // Removing any queued code 10 first keeps one searchOver per finish.
                handler.removeMessages(10);
                handler.sendEmptyMessage(10);
            }
        }
    };

    /**
     * Creates the dialog.
     *
     * @param activity
     * activity
     * @param myApplication
     * myApplication
     * @param devName
     * devName
     */
    public BluetoothSearchDialog(Activity activity, MyApplication myApplication, String devName) {
        // The activity is the dialog's context and later the source of strings, preferences and
        // services. devName is used only by onConnectSuccess, as the class name to look for among
        // running services.
        super(activity, R.style.ThemeActivity);
        this.activity = activity;
        app = myApplication;
        deviceName = devName;
    }

    /**
     * set whether the device list is in selection mode
     *
     * @param select
     *            select
     */
    public static void setSelectMode(boolean select) {
        selectMode = select;
    }

    /**
     * detect whether the Service running in the device already
     *
     * @param serviceName
     * serviceName
     * @return boolean
     */
    public boolean isServiceRunning(final String serviceName) {
        // Asks ActivityManager for up to 100 running services and returns true for the first one
        // whose class name equals serviceName exactly; a null or empty list gives false.
        final ActivityManager actManager =
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // GET loaded the Service
        final List<ActivityManager.RunningServiceInfo> serviceList =
                actManager.getRunningServices(100);
        if (serviceList == null || serviceList.size() < 1 || serviceList.size() == 0) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo serviceLoop : serviceList) {
            if (serviceLoop.service.getClassName().equals(serviceName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows the pairing failure dialog or a toast when connecting fails.
     */
    public void onConnectFail() {
        LogUtils.logInfo("bluetooth connect fail");
        ProgressUtil.hideProgress();

        // Unless pairingSuccess is set, a failed connect started from the search list opens the
        // pairing-fail dialog. Otherwise a toast shows, at most once per tap, because
        // DeviceClickListener clears dialogShowing before each connect.
        if (!isPairingSuccess() && !isSecureConnect) {
            showPairingFailDialog();
        } else if (!dialogShowing) {
            ToastUtil.showToast(activity.getString(R.string.connet_fail_used));
            dialogShowing = true;
        }
    }

    /**
     * handles a lost bluetooth connection
     */
    public void disconnectBluetooth() {
        // Clears the loading state and the progress first, then picks one of two reactions by app
        // state; when neither branch applies, nothing else happens.
        InverterConfig.setLoading(false, 1);
        ProgressUtil.hideProgress();
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the user is logged in, Bluetooth is still on and BlutoothService is not already
        // exiting, the app is left through exitAppWithoutDialog.
        if (MyApplication.isLoggedIn() && !BlutoothService.isExiting()
                && null != defaultAdapter && defaultAdapter.isEnabled()) {
            MyApplication.exitAppWithoutDialog(102);
        }
        /** exit current page while bluetooth disconnected ***/
        else if ((InverterConfig.getCurrentActivity() instanceof LoginActivity)
                || (InverterConfig.getCurrentActivity() instanceof ToolSetActivity)
                || (InverterConfig.getCurrentActivity() instanceof ESNActivity)
                || (InverterConfig.getCurrentActivity() instanceof ESNListActivity)
                || (InverterConfig.getCurrentActivity() instanceof ESNModActivity)
                || (InverterConfig.getCurrentActivity() instanceof ESNResultActivity)
                || (InverterConfig.getCurrentActivity() instanceof MipcaActivityCapture)) {
            // On the login, tool-set, ESN and capture screens the app stays open. The poll count,
            // connect flag and device type name are reset, BlutoothService is stopped, and a
            // connect-broken broadcast is sent, which only receivers holding the named permission
            // get.
            MyApplication.setPollCount(0);
            MyApplication.setConnectFlag(true);
            MyApplication.setDeviceTypeName("SUN2000");

            Intent serviceIntent = new Intent(activity, BlutoothService.class);
            activity.stopService(serviceIntent);

            Intent intent = new Intent();
            intent.setAction("android.intent.action.connect.broken");
            if (null != activity) {
                activity.sendBroadcast(intent,
                        "com.pinnet.solar.permission.BROADCASTLIVE");
            }
            ToastUtil.showToast(activity.getString(R.string.select_bluetooth_hint));
        }
    }

    /**
     * <on connect succuss handle>
     */
    private void onConnectSuccess() {
        // Called on the ConnectCallback success path after onServerStarted has already dismissed
        // this dialog, so it works only through activity and static helpers.
        ProgressUtil.hideProgress();
        ToastUtil.showToast(activity.getString(R.string.connet_success));
        boolean isBlutoothServiceRunning = isServiceRunning(deviceName);
        // A running service that matches deviceName is stopped first, with isConnectCheck set, so
        // the service started below is a new one.
        if (isBlutoothServiceRunning) {
            MyApplication.getInstance().isConnectCheck = true;

            Intent serviceIntent1 = new Intent(activity, BlutoothService.class);
            activity.stopService(serviceIntent1);
        }
        try {
            Thread.sleep(100);
            Intent serviceIntent = new Intent(activity, BlutoothService.class);
            // API 26 and later use startForegroundService; earlier versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(serviceIntent);
            } else {
                activity.startService(serviceIntent);
            }
        } catch (InterruptedException e) {
            LogUtils.logInfo("CheckBluetooth fail: " + e.getMessage());
        }

        MyApplication.setPollCount(1);
        // Replaces the connect callback set in onCreate with one on the main looper. From then on
        // a failed reconnect runs disconnectBluetooth instead of the pairing-fail path.
        ConnectManager.getInstance().setConnectCallback(new ConnectCallback(new Handler(Looper.getMainLooper())) {
            @Override
            public void onFailure(int reason) {
                LogUtils.logInfo("Bluetooth reconn error:" + reason);
                disconnectBluetooth();
            }

            @Override
            public void onSuccess() {
                LogUtils.logInfo("Bluetooth reconn success");
            }

            @Override
            public void onStart() {
                LogUtils.logInfo("Bluetooth reconn start");
            }
        });
    }

    /**
     * update device list
     */
    private void refreshPairedList() {
        // Builds the SimpleAdapter over searchDevs on first use, binding the keys name and mac to
        // the two text views of bluetooth_items. Later calls only redraw, and hide the empty hint
        // when rows exist. The adapter keeps the list it was built with, so rows must be changed
        // inside that list.
        if (searchAdapter != null) {
            if (searchDevs != null && searchDevs.size() > 0) {
                notFoundDevsTV.setVisibility(View.GONE);
            }
            searchAdapter.notifyDataSetChanged();
        } else {
            searchAdapter = new SimpleAdapter(activity,
                    searchDevs,
                    R.layout.bluetooth_items,
                    new String[] {"name", "mac"},
                    new int[] {R.id.bluetooth_devices_name, R.id.bluetooth_devices_mac});
            searchDeviceList.setAdapter(searchAdapter);
        }
    }

    /**
     * refresh clear button state
     *
     * @param showUnpaired
     * showUnpaired
     */
    protected void refreshClearState(boolean showUnpaired) {
        // With no selected row left, the dialog leaves select mode: select-all and the clear bar
        // are hidden, and message 8 redraws the rows without check boxes. showUnpaired true, as
        // after unbonding, adds the clear-success toast; false, as after loadBondedDevices, does
        // not.
        countSelDevs();
        if (deleSelectCount == 0) {
            if (showUnpaired) {
                /**
                 * when clear finished ,then show clear success toast
                 **/
                ToastUtil.showToast(activity.getResources()
                        .getString(R.string.clear_success));
            }
            selectMode = false;
            deleSelectAll = false;

            mSelectAllImg.setBackgroundDrawable(activity.getResources()
                    .getDrawable(R.drawable.icon_unselected));

            mClearLayout.setVisibility(View.GONE);
            mSelectAllImg.setVisibility(View.GONE);
            mSelectAllTV.setVisibility(View.GONE);

            handler.sendEmptyMessage(8);
        } else {
            if (deleSelectCount <= 0) {
                mClearAlarmBT.setClickable(false);
                mClearAlarmBT.setBackgroundDrawable(activity.getResources()
                        .getDrawable(R.drawable.layout_bt_cant_click));
            } else {
                mClearAlarmBT.setClickable(true);
                mClearAlarmBT.setBackgroundDrawable(activity.getResources()
                        .getDrawable(R.drawable.layout_bt));
            }
            mClearAlarmBT.setText(
                    activity.getResources().getString(R.string.clear_alarm_bt)
                            + "(" + deleSelectCount + ")");
        }
    }

    /**
     * Limits the pairing-fail dialog or fail toast to one per connect attempt. It is set when
     * either is shown and cleared in DeviceClickListener.onItemClick.
     */
    private boolean dialogShowing = false;

    /**
     * show a dialog that leads the user to the bluetooth settings
     */
    private void showPairingFailDialog() {

        // No new dialog opens while one is showing, or when one was already shown for the current
        // attempt.
        if (unbundlingLayout != null && unbundlingLayout.isShowing()) {
            return;
        }
        if (dialogShowing) {
            return;
        }
        if (activity != null) {
            unbundlingLayout = new ConfirmDialog(activity,
                    activity.getString(R.string.bluetooth_paired_failed),
                    activity.getString(R.string.upgrade_yes),
                    activity.getString(R.string.cancle), true) {
                @Override
                public void onYesClick() {
                    super.onYesClick();
                    Intent bluetoothintent = new Intent();
                    bluetoothintent
                            .setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    // The settings screen opens in a new task; if no activity handles the action,
                    // the error is only logged.
                    bluetoothintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        activity.startActivity(bluetoothintent);
                    } catch (ActivityNotFoundException e1) {
                        LogUtils.logInfo(
                                "1 showPairingFailDialog fail: " + e1.getMessage());
                    } catch (Exception e1) {
                        LogUtils.logInfo(
                                "2 showPairingFailDialog fail: " + e1.getMessage());
                    }

                }

                @Override
                public void onNoClick() {
                    super.onNoClick();
                    dismiss();
                }
            };
            dialogShowing = true;
            // Not cancelable, so only its two buttons close it.
            unbundlingLayout.setCancelable(false);
            unbundlingLayout.show();
        }
    }

    /** create layout for connect ***/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the views and lists, then loads the bonded devices on a background thread.
        super.onCreate(savedInstanceState);
        this.isConnected = false;
        setContentView(R.layout.bluetooth_client);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.main_layout);
        // Layout scaling follows the host activity's requested orientation, the same test that
        // DeviceListAdapter.adjustLayout makes for each row.
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            adapterHelper = ScreenAdapter.getLandscape();
        } else {
            adapterHelper = ScreenAdapter.getPortrait();
        }
        adapterHelper.adjustView(rl);

        preferences = activity.getSharedPreferences("inverterName",
                Context.MODE_PRIVATE);
        mSearchOverDialog = (TextView) findViewById(R.id.search_over);
        // The worker thread lives until resetState quits its looper.
        HandlerThread workTh = new HandlerThread("connectBluetooth");
        workTh.start();
        workThread = new Handler(workTh.getLooper());
        searchText = (TextView) findViewById(R.id.bluetooth_search);

        searchLayout = (LinearLayout) findViewById(R.id.search_ly);
        seachLayout = (LinearLayout) findViewById(R.id.found_device_layout);
        searchProgress = (ProgressBar) findViewById(R.id.search_progress);

        // The lists are created here, before any listener can fire, and handed by reference to the
        // adapters.
        historyDevs = new ArrayList<HashMap<String, String>>();
        pairedDevs = new ArrayList<HashMap<String, String>>();
        searchDevs = new ArrayList<HashMap<String, String>>();

        historyDeviceList = (ListView) findViewById(R.id.listDevice);
        searchDeviceList = (ListView) findViewById(R.id.foundDevice);
        // true marks the paired list, whose connect failures give a toast; false marks the search
        // list, whose failures may open the pairing-fail dialog.
        DeviceClickListener listener = new DeviceClickListener(true);
        historyDeviceList.setOnItemClickListener(listener);
        DeviceClickListener listener2 = new DeviceClickListener(false);
        searchDeviceList.setOnItemClickListener(listener2);

        mSelectAllImg = (ImageView) findViewById(R.id.select_all_img_cb);
        mSelectAllTV = (TextView) findViewById(R.id.select_all);
        mClearLayout = (LinearLayout) findViewById(R.id.clear_layout);
        mCancelBT = (Button) findViewById(R.id.cancel_bt);
        mClearAlarmBT = (Button) findViewById(R.id.clear_alarm_bt);
        mBackImg = (ImageView) findViewById(R.id.back_bt);
        mClearLayout.setVisibility(View.GONE);

        mCancelBT.setOnClickListener(this);
        mClearAlarmBT.setOnClickListener(this);
        mSelectAllImg.setOnClickListener(this);
        searchText.setOnClickListener(this);
        mBackImg.setOnClickListener(this);

        /**
         * when not found new device,show TextView
         **/
        notFoundDevsTV = (TextView) findViewById(R.id.not_found_newdevs_tv);
        // A long press enters select mode: it shows select-all and the clear bar and resets every
        // row's flag to false. It then selects the pressed row through message 5, so the count and
        // button are updated in one place.
        historyDeviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                    long id) {
                selectMode = true;
                mSelectAllImg.setVisibility(View.VISIBLE);
                mSelectAllTV.setVisibility(View.VISIBLE);
                mClearLayout.setVisibility(View.VISIBLE);
                clearSelFlags();

                Message message = handler.obtainMessage();
                message.obj = "true";
                message.arg1 = position;
                message.what = 5;
                handler.sendMessage(message);
                return true;
            }
        });
        LogUtils.logInfo("searchLy###########################GONE");
        // The search section stays hidden until the first search tap.
        searchLayout.setVisibility(View.GONE);
        mSearchOverDialog.setVisibility(View.GONE);
        searchProgress.setVisibility(View.GONE);
        setSelectMode(false);

        // Runs off the main thread: the helper lookup and the bonded-device read happen here, and
        // UI updates reach the main thread through messages 8 and 13.
        new Thread() {
            public void run() {
                LogUtils.logInfo("read history conn..");
                ProgressUtil.showProgress(
                        activity.getResources()
                                .getString(R.string.loading_data),
                        true);
                // bluetoothHelper is first assigned here, before loadBondedDevices below reads it.
                bluetoothHelper = BluetoothHelper.getInstance();
                // The callback gets this dialog's handler. On success the connecting dialog
                // closes, onServerStarted dismisses this dialog, and onConnectSuccess starts
                // BlutoothService. On failure the connecting dialog closes and onConnectFail picks
                // the message.
                ConnectManager.getInstance().setConnectCallback(new ConnectCallback(handler) {
                    @Override
                    public void onFailure(int reason) {
                        dismissConnect();
                        onConnectFail();
                    }

                    @Override
                    public void onSuccess() {
                        dismissConnect();
                        onServerStarted(bluetoothHelper.getDeviceName());
                        onConnectSuccess();
                    }

                    @Override
                    public void onStart() {

                    }
                });

                loadBondedDevices();

                ProgressUtil.hideProgress();
            }
        }.start();

    }

    /**
     * clear select
     */
    private void clearSelFlags() {
        // Sets every flag to the string false rather than removing it, so countSelDevs counts 0.
        if (historyDevs != null && historyDevs.size() > 0) {
            for (int i = 0; i < historyDevs.size(); i++) {
                historyDevs.get(i).put("clear_flg", "false");
            }
        }
    }

    /**
     * load bonded devices from local
     */
    public void loadBondedDevices() {
        // Rebuilds historyDevs from the helper's bonded set. historyDevs is cleared and refilled
        // rather than replaced, so an adapter already bound to it sees the new rows when message 8
        // redraws.
        if (pairedDevs != null) {
            pairedDevs.clear();
        } else {
            pairedDevs = new ArrayList<HashMap<String, String>>();
        }
        Set<BluetoothDevice> devices = bluetoothHelper.getBondedDevices();
        if (devices != null && devices.size() > 0) {
            for (BluetoothDevice blueDevice : devices) {
                HashMap<String, String> map = new HashMap<>();
                map.put("name", blueDevice.getName());
                map.put("mac", blueDevice.getAddress());

                LogUtils.logInfo(
                        "Bonded bluetooth: " + blueDevice.getName() + " , "
                                + blueDevice.getAddress());

                pairedDevs.add(map);
            }
            /** record paired devices to history alarm devices **/
            if (historyDevs != null) {
                historyDevs.clear();
            } else {
                historyDevs = new ArrayList<HashMap<String, String>>();
            }
            historyDevs.addAll(pairedDevs);
            pairedDevs.clear();
            if (handler != null) {
                Message message = handler.obtainMessage();
                message.obj = pairedDevs;
                message.what = 8;
                handler.sendEmptyMessage(message.what);
            }
        } else {
            // A null or empty bonded set leaves historyDevs unchanged and only tells the user why:
            // Bluetooth is off or no device is bonded.
            if (!bluetoothHelper.isEnabled()) {
                ToastUtil.showToast(activity.getString(R.string.bluetooth_closed));
            } else {
                ToastUtil.showToast(
                        activity.getString(R.string.not_bonded_devices));
            }
        }

        /** notify bond state update **/
        if (handler != null) {
            // Sent in both cases while the handler is set. Message 13 runs
            // refreshClearState(false), which leaves select mode without a toast when no row is
            // flagged.
            handler.sendEmptyMessage(13);
        }
    }

    /**
     * unbundling bluetooth in a batch
     */
    public void unpairAllBlueTooth() {
        // Local copies are taken because resetState may null the fields on the main thread while
        // this runs on the worker thread; a null handler or list ends the run.
        Handler uiHandler = handler;
        List<HashMap<String, String>> devList = historyDevs;
        if (uiHandler == null || devList == null) {
            return;
        }
        boolean result = true;
        String unpairDev = activity.getResources()
                .getString(R.string.data_dispose);
        ProgressUtil.showProgress(unpairDev, true);

        // Walks the bonded set and, for each bonded MAC, the history rows. The first row with the
        // same MAC and clear_flg true is unbonded through the hidden removeBond method called by
        // reflection, message 7 with that MAC is sent and the run returns. The handler then drops
        // that row and posts clearRun again for the next one.
        Set<BluetoothDevice> devices = bluetoothHelper.getBondedDevices();
        if (devices != null) {
            BluetoothDevice blueDevice = null;
            if (devices.size() > 0) {
                for (Iterator<BluetoothDevice> iterator = devices.iterator(); iterator
                        .hasNext();) {
                    blueDevice = iterator.next();
                    String mac = blueDevice.getAddress();
                    if (devList != null) {
                        for (HashMap<String, String> map : devList) {
                            String macAddress = map.get("mac");
                            String deleSelFlag = map.get("clear_flg");

                            if (macAddress != null && mac.equals(macAddress)) {
                                if (deleSelFlag != null
                                        && "true".equals(deleSelFlag)) {
                                    Method m;
                                    try {
                                        m = blueDevice.getClass().getMethod(
                                                "removeBond",
                                                (Class[]) null);
                                        m.invoke(blueDevice, (Object[]) null);
                                        Message message = uiHandler.obtainMessage();
                                        message.obj = macAddress;
                                        message.what = 7;
                                        uiHandler.sendMessage(message);
                                        return;
                                    } catch (NoSuchMethodException e1) {
                                        result = false;
                                        LogUtils.logInfo(
                                                "SelBluetoothDialog method name 1--> unpairBluetoothDevice :"
                                                        + e1.getMessage());
                                    } catch (IllegalArgumentException e2) {
                                        result = false;
                                        LogUtils.logInfo(
                                                "SelBluetoothDialog method name 2--> unpairBluetoothDevice :"
                                                        + e2.getMessage());
                                    } catch (IllegalAccessException e3) {
                                        result = false;
                                        LogUtils.logInfo(
                                                "SelBluetoothDialog method name 3--> unpairBluetoothDevice :"
                                                        + e3.getMessage());
                                    } catch (InvocationTargetException e4) {
                                        result = false;
                                        LogUtils.logInfo(
                                                "SelBluetoothDialog method name 4--> unpairBluetoothDevice :"
                                                        + e4.getMessage());
                                    }
                                }
                            }
                            /** unbundling failed, give a toast ***/
                            if (!result) {
                                // After a reflection failure the progress hides, a failure toast
                                // shows and the scan of this bonded device's rows stops; result
                                // stays false for the rest of the run.
                                ProgressUtil.hideProgress();
                                ToastUtil.showToast(activity.getString(R.string.unbundling_failed));
                                break;
                            }
                        }
                    }
                }
                /** unbundling done, refresh the list ***/
                Message message = uiHandler.obtainMessage();
                // Reached when no selected bonded row matched. arg1 14 tells message 7 to hide the
                // progress and stop posting clearRun.
                message.arg1 = 14;
                message.what = 7;
                uiHandler.sendMessage(message);

            } else {
                // With no bonded device at all, every row is dropped at once, and message 12
                // redraws the list and ends select mode.
                ProgressUtil.hideProgress();
                devList.clear();
                uiHandler.sendEmptyMessage(12);
                ToastUtil.showToast(activity.getResources().getString(R.string.clear_success));
            }
        }
    }

    /**
     * progress dialog shown while connecting
     */
    private LoadingDialog4 dialog;

    /**
     * show the connecting progress dialog
     */
    private void showConDialog() {
        // Creates a LoadingDialog4 on the foreground activity only when none is showing. The user
        // cannot dismiss it, so it stays until dismissConnect.
        if (dialog == null || !dialog.isShowing()) {
            if (InverterConfig.getCurrentActivity() != null) {
                dialog = new LoadingDialog4(InverterConfig.getCurrentActivity(), true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
            }
            dialog.setMessage(InverterConfig.getCurrentActivity().getResources()
                    .getString(R.string.devices_connecting));
            dialog.setSubMessage(InverterConfig.getCurrentActivity().getResources()
                    .getString(R.string.connecting_tip));
        }
    }

    /**
     * dismiss progressDialog
     */
    private void dismissConnect() {
        // Nulls the reference so that the next showConDialog creates a new dialog.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * @return boolean
     */
    private boolean isPairingSuccess() {
        // Returns pairingSuccess; setPinSuccess is only logged.
        LogUtils.logInfo("2 isPairingSuccess = " + pairingSuccess + " ,isSetPinSuccess= "
                + setPinSuccess);

        if (pairingSuccess) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs for each device the search callback reports and does nothing once resetState has nulled
     * historyDevs. New devices with a name go to message 11. Unnamed ones are posted only when
     * searchCount is at least 2; otherwise noNameDevFound is set.
     */
    private void onDeviceFound(BluetoothDevice device) {

        if (historyDevs == null) {
            return;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        LogUtils.logInfo("########### device = " + device);
        if (device != null) {
            LogUtils.logInfo("########### device.getName() = " + device.getName());
            map.put("name", device.getName());
            map.put("mac", device.getAddress());

            LogUtils.logInfo(
                    "Search bluetooth: " + device.getName() + " , " + device.getAddress());

            // contains compares whole maps, so a device counts as listed only when a row has the
            // same name and mac and no other key. A history row that carries clear_flg never
            // equals the two-key map; addSearchedDev then matches such rows by MAC alone.
            if (!historyDevs.contains(map) && !searchDevs.contains(map)) {
                LogUtils.logInfo("###### selBluetooth 111111");
                if (!TextUtils.isEmpty(device.getName())) {
                    LogUtils.logInfo("###### selBluetooth 22222");
                    if (handler != null) {
                        Message message = handler.obtainMessage();
                        message.what = 11;
                        message.obj = map;
                        handler.sendMessage(message);
                    }
                } else if (TextUtils.isEmpty(device.getName())) {
                    if (searchCount >= 2) {
                        LogUtils.logInfo("###### selBluetooth 33333");
                        if (handler != null) {
                            Message message = handler.obtainMessage();
                            message.what = 11;
                            message.obj = map;
                            handler.sendMessage(message);
                        }
                    } else {
                        LogUtils.logInfo("###### selBluetooth 4444");
                        noNameDevFound = true;
                    }
                }
            } else {
                LogUtils.logInfo("###### selBluetooth 5555");
                // A device that is already listed only sets isPaired to 1.
                this.isPaired = 1;
            }
        }
    }

    /**
     * Reacts to two actions. The server-start action closes the dialog through onServerStarted,
     * but only after isConnected is set. ACL_DISCONNECTED asks bluetoothConnector to stop
     * connecting.
     */
    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            LogUtils.logInfo("###################action:" + action);

            if ("com.huawei.action.server.start".equals(action)
                    && isConnected) {
                String name = intent.getStringExtra("device_name");
                onServerStarted(name);
            }

            // bluetooth link lost, cancel pairing
            if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
                LogUtils.logInfo("cancel bluetooth pairing...");
                bluetoothConnector.stopConnecting();
            }

        }

    }

    /**
     * Counts the rows whose clear_flg equals true; a missing or false flag counts as unselected.
     */
    private void countSelDevs() {
        deleSelectCount = 0;
        for (int i = 0; i < historyDevs.size(); i++) {
            String selFlag = historyDevs.get(i).get("clear_flg");
            if (selFlag != null && selFlag.equals("true")) {
                deleSelectCount++;
            }
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bluetooth_search) {
            LogUtils.logInfo(
                    "bluetooth_search###########################");
            LogUtils.logInfo("searchBlueTooth####" + isSearchDev);
            // A tap on the search text stops a running search (cancelSearch reports its end, which
            // resets the text) or starts a fresh one.
            if (isSearchDev) {
                bluetoothHelper.cancelSearch();
                isSearchDev = false;
                return;
            }

            // With Bluetooth off, a toast shows and no search starts.
            if (!bluetoothHelper.isEnabled()) {
                ToastUtil.showToast(activity.getString(R.string.bluetooth_closed));
            } else {
                // Starting a search empties searchDevs in place and shows the search section with
                // its spinner. The text switches to stop, so the next tap cancels. stopSearch true
                // makes searchOver show the search-over toast.
                seachLayout.setVisibility(View.VISIBLE);
                searchCount = 0;
                noNameDevFound = false;
                stopSearch = true;
                searchDevs.clear();
                refreshPairedList();
                notFoundDevsTV.setVisibility(View.GONE);
                searchDeviceList.setVisibility(View.VISIBLE);

                LogUtils.logInfo(
                        "searchLy###########################VISIBLE");
                searchLayout.setVisibility(View.VISIBLE);

                mSearchOverDialog.setVisibility(View.VISIBLE);
                searchProgress.setVisibility(View.VISIBLE);
                searchText.setText(activity.getString(R.string.stop_string));
                // searchCallback reports the found devices and the finish, which posts message 10.
                bluetoothHelper.startSearch(10000, searchCallback);
                isSearchDev = true;
                LogUtils.logInfo(
                        "########1111 start searchBluetooth reSearchCount = "
                                + searchCount);
            }
        } else if (id == R.id.cancel_bt) {
            // Cancel leaves select mode: every flag is reset and message 6 redraws the rows
            // without check boxes.
            mClearLayout.setVisibility(View.GONE);
            mSelectAllImg.setVisibility(View.GONE);
            mSelectAllTV.setVisibility(View.GONE);
            clearSelFlags();
            setSelectMode(false);
            Message message = handler.obtainMessage();
            message.what = 6;
            handler.sendEmptyMessage(message.what);
        } else if (id == R.id.clear_alarm_bt) {
            // Recounts, then queues one clearRun on the worker after dropping any run already
            // queued; clearRun chains further runs itself.
            deleSelectCount = 0;
            countSelDevs();
            workThread.removeCallbacks(clearRun);
            workThread.post(clearRun);

        } else if (id == R.id.select_all_img_cb) {
            // Toggles all rows: when the box is checked every flag is cleared, and when it is
            // unchecked every flag is set.
            if (deleSelectAll) {
                deleSelectAll = false;
                mSelectAllImg.setBackgroundDrawable(activity.getResources()
                        .getDrawable(R.drawable.check_box_normal));
                for (int i = 0; i < historyDevs.size(); i++) {
                    historyDevs.get(i).put("clear_flg", "false");
                }
            } else {
                mSelectAllImg.setBackgroundDrawable(activity.getResources()
                        .getDrawable(R.drawable.check_box_select));
                deleSelectAll = true;
                for (int i = 0; i < historyDevs.size(); i++) {
                    historyDevs.get(i).put("clear_flg", "true");
                }
            }

            countSelDevs();
            // Selecting all in an empty list leaves 0 selected, so the box falls back to the
            // unselected icon.
            if (deleSelectAll && deleSelectCount == 0) {
                deleSelectAll = false;
                mSelectAllImg.setBackgroundDrawable(activity.getResources()
                        .getDrawable(R.drawable.icon_unselected));
            }
            Message message = handler.obtainMessage();
            message.what = 8;
            handler.sendEmptyMessage(message.what);
        } else if (id == R.id.back_bt) {
            // Back closes the dialog and sets the selected device id to -1.
            resetState();
            DeviceUtil.setSelectedDeviceId("-1");

        }
    }

    /**
     * One listener per list. isSecure records which list the tap came from and is copied into
     * isSecureConnect.
     */
    private class DeviceClickListener implements AdapterView.OnItemClickListener {

        private boolean isSecure = false;

        /**
         * @param isSecure
         * true for the paired device list
         */
        public DeviceClickListener(boolean isSecure) {
            this.isSecure = isSecure;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // selection mode,return soon
            if (selectMode) {
                return;
            }
            // if bluetooth closed, return
            if (!bluetoothHelper.isEnabled()) {
                ToastUtil.showToast(activity.getString(R.string.bluetooth_closed));
                return;
            }
            // Per-attempt state: no search-over toast for the cancelled search, a result pending,
            // the list the tap came from, and the fail message allowed once more.
            stopSearch = false;
            connectPending = true;
            isSecureConnect = isSecure;
            dialogShowing = false;
            HashMap<String, String> map = (HashMap<String, String>) ((ListView) parent)
                    .getItemAtPosition(position);
            if (map == null || map.size() == 0) {
                return;
            }

            LogUtils.logInfo("######ACTION_DISCOVERY_FINISHED to conn bluetooth ");

            // Any running search is cancelled before connecting.
            bluetoothHelper.cancelSearch();

            String mac = map.get("mac");
            LogUtils.logInfo("to conn name:" + map.get("name") + ",mac:" + mac);

            // The old mac key is removed and committed before the new one is written; the MAC is
            // also handed to app.setLoginPassword.
            mEditor = preferences.edit();
            mEditor.remove("mac");
            mEditor.commit();

            app.setLoginPassword(mac);
            mEditor = preferences.edit();
            mEditor.putString("mac", mac);
            mEditor.commit();

            // The connecting dialog stays until the ConnectCallback set in onCreate calls
            // dismissConnect.
            showConDialog();

            // The retry policy is set before the connect request and startConnect.
            ConnectManager.getInstance().setRetryPolicy(3, 2000);
            bluetoothHelper.connect(mac);
            ConnectManager.getInstance().startConnect();
        }

    }

    /**
     * True after a search is started from the text, false after a device tap.
     */
    private boolean stopSearch = true;

    /**
     * closes the dialog
     */
    public void onServerStarted(String name) {
        // The name is not used; any server start closes the dialog.
        resetState();
    }

    /**
     * Starts the device search again, as a tap on the search text does when no search runs:
     * startSearch replaces a running search with a new one.
     */
    public void restartSearch() {
        isSearchDev = false;
        onClick(searchText);
    }

    /**
     * Nulls the lists and the handler, so later callbacks that check them do nothing. It then
     * quits the worker looper, which discards queued clearRun posts, and dismisses the dialog.
     */
    private void resetState() {
        pendSearch = false;
        searchCount = 0;
        noNameDevFound = false;
        searchDevs = null;
        historyDevs = null;

        handler = null;
        if (workThread != null) {
            workThread.getLooper().quit();
        }
        workThread = null;
        dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event closes the dialog. Every key event returns true, so no key
        // reaches the default dialog handling.
        boolean isFirstBackPress = (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0);
        if (isFirstBackPress) {
            resetState();
            DeviceUtil.setSelectedDeviceId("-1");
        }
        return true;
    }

    /**
     * device adapter
     */
    private static class DeviceListAdapter extends BaseAdapter {
        private Context context;

        private List<HashMap<String, String>> historyDevs;

        /**
         * true selects the bluetooth_items row layout with its selection check box; false selects
         * history_alarm_item with a clear_time text. Both constructions in this class pass true.
         */
        private boolean isSelChange;

        /**
         * The dialog's main handler; check-box taps send message 5 to it.
         */
        private Handler handler;

        /**
         * @param context
         * context
         * @param historyDevs
         * historyDevs
         * @param selMode
         * selMode
         * @param handler
         * handler
         */
        public DeviceListAdapter(Context context, List<HashMap<String, String>> historyDevs,
                boolean selMode, Handler handler) {
            this.context = context;
            this.historyDevs = historyDevs;
            this.isSelChange = selMode;
            this.handler = handler;
        }

        @Override
        public int getCount() {
            return historyDevs.size();
        }

        @Override
        public Object getItem(int position) {
            return historyDevs.get(position);

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view;
            // The view stores itself as its tag, so a recycled convertView is reused as it is and
            // only its texts and image are bound again.
            if (convertView == null) {
                view = inflateLayout(inflater);
                view.setTag(view);
            } else {
                view = (View) convertView.getTag();
            }

            if (historyDevs != null && historyDevs.size() > 0) {
                HashMap<String, String> map = historyDevs.get(position);
                ((TextView) view.findViewById(R.id.bluetooth_devices_name))
                        .setText(map.get("name"));
                ((TextView) view.findViewById(R.id.bluetooth_devices_mac))
                        .setText(map.get("mac"));
                if (!isSelChange) {
                    ((TextView) view.findViewById(R.id.alarm_clear_time))
                            .setText(historyDevs.get(position).get("clear_time"));
                } else {
                    ImageView selIV = (ImageView) view
                            .findViewById(R.id.bluetooth_devices_select_img);

                    // The dialog's static selectMode decides whether the check boxes show.
                    if (BluetoothSearchDialog.selectMode) {
                        selIV.setVisibility(View.VISIBLE);
                    } else {
                        selIV.setVisibility(View.GONE);
                    }
                    final String clear_flg = historyDevs.get(position).get("clear_flg");

                    if (clear_flg != null && clear_flg.equals("true")) {
                        selIV.setBackgroundDrawable(context.getResources()
                                .getDrawable(R.drawable.check_box_select));
                    } else {
                        selIV.setBackgroundDrawable(context.getResources()
                                .getDrawable(R.drawable.check_box_normal));
                    }

                    // The listener captures the flag read at bind time and asks for the opposite
                    // through message 5. The handler writes it into the row and redraws, which
                    // binds a new listener with the updated flag.
                    selIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Message message = new Message();
                            if (clear_flg != null && clear_flg.equals("true")) {
                                message.obj = "false";
                            } else {
                                message.obj = "true";
                            }
                            message.arg1 = position;
                            message.what = 5;
                            handler.sendMessage(message);
                        }
                    });
                }

            }
            // The parent list is rescaled by orientation on every bind.
            adjustLayout(parent);
            return view;
        }

        /**
         * infalter layout
         *
         * @param inflater
         * inflater
         * @return View
         */
        private View inflateLayout(LayoutInflater inflater) {
            View view;
            if (isSelChange) {
                view = inflater.inflate(R.layout.bluetooth_items, null);
            } else {
                view = inflater.inflate(R.layout.history_alarm_item, null);
            }
            return view;
        }

        /**
         * adjust layout view by orientation
         *
         * @param parent
         * parent
         */
        private void adjustLayout(ViewGroup parent) {
            // Uses the foreground activity from InverterConfig, not the dialog's activity, to
            // choose portrait or landscape scaling.
            Activity activity = InverterConfig.getCurrentActivity();
            ScreenAdapter adapterHelper = null;
            if (activity
                    .getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                /** land mode load ***/
                adapterHelper = ScreenAdapter.getLandscape();
            } else {
                /** portrait mode load ***/
                adapterHelper = ScreenAdapter.getPortrait();
            }
            adapterHelper.adjustView(parent);
        }

    }

}
