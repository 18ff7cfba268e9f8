/*
 * Lets the user pick a Wi-Fi network from a scan and writes its SSID and encryption type into two
 * device registers. The constructor registers scanReceiver; loadConfig then reads two register
 * rows from a paged result, inflates the dialog view, and either starts a scan or asks the user to
 * turn Wi-Fi on. When scan results arrive, the receiver unregisters itself, drops blank and
 * duplicate SSIDs, sorts the rest by signal strength and shows them in a dialog. Tapping a row
 * runs applyWifiConfig on a worker thread. It writes the SSID, then the encryption code, and
 * messages the handler only after both writes succeed.
 */
package com.huawei.pv.inverterapp.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.PagedResult;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * register wifi connect type group
 */
public class WifiListController {
    /**
     * activity object
     */
    Activity activity = null;

    /**
     * context
     */
    Context context = null;

    /**
     * wifiList
     */
    List<ScanResult> wifiList = null;

    /**
     * Network the user tapped. It is set on the UI thread before applyWifiConfig starts, and read
     * from that method's worker thread.
     */
    ScanResult selectedWifi = null;

    /**
     * Config row at configIndex that says where the SSID is written. Its "register", "addr_length"
     * and "mod_length" values are parsed as integers in applyWifiConfig.
     */
    HashMap<String, String> registerMap = null;

    /**
     * Config row right after registerMap, at configIndex + 1, with the same three keys. It
     * receives the encryption code rather than the SSID.
     */
    HashMap<String, String> addrMap = null;

    /**
     * All rows of the last paged result passed to loadConfig.
     */
    List<HashMap<String, String>> configMaps = null;

    AttrRangeService service = null;

    /**
     * Dialog holding the network list. showSelectDialog builds it anew on each call, and both the
     * cancel button and an item tap dismiss it.
     */
    CustomViewDialog selectDialog = null;

    /**
     * Receives message 100 once both register writes succeed. It may be null, and then no message
     * is sent.
     */
    Handler handler = null;

    /**
     * dialogView
     */
    private View dialogView = null;

    /**
     * Set only by isWifiEnabled, so the receiver ignores scan broadcasts that arrive before
     * loadConfig has run.
     */
    private WifiManager wifiManager = null;

    /**
     * Row index taken from the paged result. The SSID row is read at this index and the encryption
     * row one place after it.
     */
    int configIndex = 0;

    /**
     * whether scanReceiver is still registered
     */
    private boolean registered = false;

    /**
     * constructor
     *
     * @param activity activity
     * @param context context
     * @param handler handler
     * @param service service
     */
    public WifiListController(
            Activity activity,
            Context context,
            Handler handler,
            AttrRangeService service) {
        this.activity = activity;
        this.context = context;
        this.handler = handler;
        this.service = service;
        // The receiver is registered once here and unregisters itself on its first scan result
        // handled after loadConfig, so each registration shows at most one list; a screen closed
        // before that result unregisters it through release.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(scanReceiver, filter);
        registered = true;
    }

    /**
     * Unregisters the scan receiver unless a scan result has already done so. The owning screen
     * calls it when it is destroyed.
     */
    public void release() {
        // registered is cleared before unregistering, so a second call, from the receiver or from
        // the screen, does nothing. Unregistering an already removed receiver would throw
        // IllegalArgumentException.
        if (registered) {
            registered = false;
            context.unregisterReceiver(scanReceiver);
        }
    }

    /**
     * @return boolean
     */
    private boolean isWifiEnabled() {
        // Looks the service up through the application context and keeps it in the field. That
        // also makes the scan receiver's null check pass from now on.
        wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * wifi list contains the same SSID
     *
     * @param wifiList List
     * @param ssID String
     * @return boolean
     */
    private boolean containsSsid(List<ScanResult> wifiList, String ssID) {
        // Linear search by exact SSID. It runs once per scan entry, so deduplication grows
        // quadratically with the number of results.
        for (int i = 0; i < wifiList.size(); i++) {
            ScanResult result = wifiList.get(i);
            if (result.SSID.equals(ssID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With Wi-Fi on, the list appears only after the system's scan broadcast reaches scanReceiver.
     * With Wi-Fi off, the prompt only switches Wi-Fi on and starts no scan itself. The list then
     * appears only if a later SCAN_RESULTS_AVAILABLE_ACTION broadcast reaches the still-registered
     * receiver.
     */
    private void startScanOrPromptWifi() {
        if (isWifiEnabled()) {
            wifiManager.startScan();
        } else {
            // The progress indicator is hidden before the prompt, which can be closed neither by
            // back nor by a touch outside it.
            ProgressUtil.hideProgress();
            TipDialog tipDialog =
                    new TipDialog(
                            context,
                            context.getResources().getString(R.string.dialog_title),
                            context.getResources().getString(R.string.open_wifi),
                            true,
                            true) {
                        @Override
                        public void onPositiveClick() {
                            dismiss();
                            // Fetches a fresh WifiManager instead of using the field. It turns
                            // Wi-Fi on and closes the prompt, but does not call startScan.
                            WifiManager wifiManager =
                                    (WifiManager)
                                            WifiListController.this.context.getApplicationContext()
                                                    .getSystemService(Context.WIFI_SERVICE);
                            wifiManager.setWifiEnabled(true);
                        }
                    };
            tipDialog.setCanceledOnTouchOutside(false);
            tipDialog.setCancelable(false);
            tipDialog.show();
        }
    }

    /**
     * Shared failure path. It logs the detail, clears progress and shows a fixed localized toast;
     * errMsg itself goes only to the log.
     */
    private void showWifiListError(String errMsg) {
        LogUtils.logMessage(errMsg);
        ProgressUtil.hideProgress();
        Toast.makeText(context, context.getString(R.string.get_wifi_list_fail), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Needs dialogView, so it can run only after loadConfig inflates it. selectDialog is read only
     * when the button is clicked, by which time showSelectDialog has created it.
     */
    private void setCancelListener() {
        Button cancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtils.logMessage("cancel select wifi");
                        if (ClickDebouncer.isRapidClick()) {
                            return;
                        }
                        selectDialog.dismiss();
                    }
                });
    }

    private void showWifiList() {
        if (wifiList == null) {
            showWifiListError("wifi list is null");
            return;
        }
        // Item positions index straight into wifiList, the same list the adapter displays, so row
        // n is wifiList.get(n).
        ListView listView = (ListView) dialogView.findViewById(R.id.listView_wifi);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (ClickDebouncer.isRapidClick()) {
                            return;
                        }
                        // Any leftover progress is replaced by a non-cancellable one with the
                        // config message. It stays up during the background writes, and the list
                        // dialog is dismissed as soon as the thread starts.
                        ProgressUtil.hideProgress();
                        selectedWifi = wifiList.get(position);
                        ProgressUtil.showProgress(
                                context.getResources().getString(R.string.set_config_msg), false);
                        applyWifiConfig();
                        selectDialog.dismiss();
                    }
                });
        showSelectDialog(listView);
    }

    /**
     * Wraps dialogView in a new anonymous CustomViewDialog on each call. The dialog cannot be
     * cancelled, its button area is hidden, and the adapter is attached after the dialog is shown.
     */
    private void showSelectDialog(ListView listView) {
        selectDialog =
                new CustomViewDialog(
                        context,
                        dialogView.getResources().getString(R.string.select_wifi),
                        dialogView,
                        true) {};
        ProgressUtil.hideProgress();
        selectDialog.setCancelable(false);
        selectDialog.show();
        selectDialog.hideButtonRegion();
        listView.setAdapter(new WifiListAdapter(this.context, wifiList));
    }

    /**
     * get encryption type: 0 none, 1 WEP, 3 WPA, 4 WPA2, 5 WPA/WPA2 mixed
     *
     * @param encryType String
     * @return int
     */
    private int getEncryptionType(String encryType) {
        // Worked examples: "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" contains both "WPA-" and "WPA2"
        // and gives 5. "[WPA2-PSK-CCMP][ESS]" has no "WPA-" and gives 4. "[WEP][ESS]" gives 1, and
        // "[ESS]" gives 0. The mixed test must come first, or mixed networks would stop at the
        // WPA-only branch. Code 2 is never returned.
        if (InverterConfig.isBlank(encryType)) {
            LogUtils.logMessage("encryt type:" + 0);
            return 0;
        } else {
            int type;
            if ((encryType.contains("WPA-") || encryType.contains("wpa-"))
                    && (encryType.contains("WPA2")
                    || encryType.contains("wpa2"))) {
                type = 5;
            } else if (encryType.contains("WPA-") || encryType.contains("wpa-")) {
                type = 3;
            } else if (encryType.contains("WPA2") || encryType.contains("wpa2")) {
                type = 4;
            } else if (encryType.contains("WEP") || encryType.contains("wep")) {
                type = 1;
            } else {
                type = 0;
            }
            LogUtils.logMessage("encryt type:" + type);
            return type;
        }
    }

    /**
     * service config
     */
    private void applyWifiConfig() {
        // Runs off the UI thread because each write waits for fetchRegisterValue to return its
        // result.
        new Thread() {
            public void run() {
                if (registerMap == null || addrMap == null) {
                    ToastUtil.showToast(context.getString(R.string.set_fail));
                    LogUtils.logInfo("wifi map content is null");
                    return;
                }
                LogUtils.logInfo("select wifi: " + selectedWifi.SSID);
                RegisterData result;

                // A missing key or non-numeric text makes Integer.parseInt throw
                // NumberFormatException on this worker thread.
                int register = Integer.parseInt(registerMap.get("register"));
                int addrLength = Integer.parseInt(registerMap.get("addr_length"));
                int modLength = Integer.parseInt(registerMap.get("mod_length"));

                // The SSID is written first. If that write fails, writeWifiRegister has already
                // reported the error, and the encryption write is skipped.
                result = writeWifiRegister(register, addrLength, modLength, selectedWifi.SSID, configIndex);
                if (result == null) {
                    return;
                }
                // The capabilities string becomes a code, such as 4 for WPA2. That code is written
                // as decimal text, "4", to the next row's register.
                int encryType = getEncryptionType(selectedWifi.capabilities);
                register = Integer.parseInt(addrMap.get("register"));
                addrLength = Integer.parseInt(addrMap.get("addr_length"));
                modLength = Integer.parseInt(addrMap.get("mod_length"));
                result =
                        writeWifiRegister(
                                register, addrLength, modLength, String.valueOf(encryType), configIndex + 1);

                if (result == null) {
                    return;
                }
                // Success is reported only after both writes have returned successful results.
                ToastUtil.showToast(context.getString(R.string.set_success));
                ProgressUtil.hideProgress();
                if (handler != null) {
                    // notify that the wifi config was written
                    handler.sendEmptyMessage(100);
                }
            }
        }.start();
    }

    /**
     * fetchRegisterValue receives the trimmed value, so an SSID with leading or trailing spaces is
     * written without them. On a null or unsuccessful result, this method hides progress, logs the
     * register address, toasts the device's error message when there is a result, and returns null
     * so the caller stops.
     */
    private RegisterData writeWifiRegister(
            int register, int addrLength, int modLength, String value, int index) {
        RegisterData result;
        result = service.fetchRegisterValue(register, addrLength, value.trim(), modLength);
        if (result == null || !result.isSuccess()) {
            ProgressUtil.hideProgress();
            if (result == null) {
                LogUtils.logInfo("failed to write." + register);
                return null;
            }
            ToastUtil.showToast(result.getErrMsg());
            LogUtils.logInfo("failed to write." + register + "." + result.getErrMsg());
            return null;
        }
        return result;
    }

    /**
     * Must run before scan results are useful. It sets the two register rows, inflates dialogView
     * for showWifiList and setCancelListener, and sets wifiManager through the scan check. The
     * rows need at least pageIndex + 2 entries: pageIndex 3 reads rows 3 and 4, and fewer rows
     * throw IndexOutOfBoundsException.
     */
    public void loadConfig(PagedResult pagedResult) {
        LogUtils.logMessage("get wifi list");
        this.configMaps = pagedResult.getRows();
        this.configIndex = pagedResult.getPageIndex();
        this.registerMap = configMaps.get(configIndex);
        this.addrMap = configMaps.get(this.configIndex + 1);

        dialogView = LayoutInflater.from(context).inflate(R.layout.wifi_list_dialog, null);
        // 调用wifi管理接口打开或扫描
        startScanOrPromptWifi();
        setCancelListener();
    }

    /**
     * Acts only on SCAN_RESULTS_AVAILABLE_ACTION. release runs before the early returns that
     * follow, so every broadcast handled after loadConfig ends the registration.
     */
    private final BroadcastReceiver scanReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                        LogUtils.logMessage("recv SCAN_RESULTS_AVAILABLE_ACTION");
                        if (wifiManager == null) {
                            return;
                        }
                        release();
                        if (ClickDebouncer.isRapidClick()) {
                            return;
                        }
                        List<ScanResult> scanResults = wifiManager.getScanResults();
                        if (scanResults == null || scanResults.size() == 0) {
                            showWifiListError("scan wifi list is null");
                            return;
                        }
                        // The list object is reused and cleared, then filled with the first entry
                        // seen for each non-blank SSID. Sorting comes afterwards, so a duplicated
                        // SSID keeps the entry the system listed first, not necessarily the
                        // strongest.
                        if (wifiList == null) {
                            wifiList = new ArrayList<>();
                        }

                        wifiList.clear();
                        for (int i = 0; i < scanResults.size(); i++) {
                            ScanResult result = scanResults.get(i);
                            if (!InverterConfig.isBlank(result.SSID)
                                    && !containsSsid(wifiList, result.SSID)) {
                                wifiList.add(result);
                            }
                        }
                        // Strongest signal first; see SignalStrengthComparator.
                        Collections.sort(wifiList, new SignalStrengthComparator());
                        showWifiList();
                    }
                }
            };

    // wifi list adapter
    public class WifiListAdapter extends BaseAdapter {
        LayoutInflater layoutInflater; // 动态布局映射
        List<ScanResult> wifiList;
        Context context;

        /**
         * Holds the same list object the controller fills, not a copy, so row positions match
         * wifiList in the click listener.
         */
        public WifiListAdapter(Context context, List<ScanResult> list) {
            layoutInflater = LayoutInflater.from(context);
            this.wifiList = list;
            this.context = context;
        }

        public int getCount() {
            return wifiList.size();
        }

        /**
         * Returns the position itself, not the ScanResult; the controller reads wifiList directly
         * instead.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 显示列表项
            View view = layoutInflater.inflate(R.layout.item_wifi, null);
            // A new row is inflated on every call and convertView is ignored, so no row views are
            // reused.
            ScanResult result;
            result = wifiList.get(position);
            TextView wifi_name = (TextView) view.findViewById(R.id.wifi_item_name);
            wifi_name.setText(result.SSID);
            // 设置图标

            ImageView wifi_ico = (ImageView) view.findViewById(R.id.iv_wifi_strength);

            // Level is in dBm, and 32767 marks no reading. The bands are: -67 or above strong, -70
            // to -68 medium, -80 to -71 weak, below -80 very weak. For example, -75 gets the weak
            // icon.
            int level = result.level;
            if (level == 32767) {
                wifi_ico.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_strength_no_signal));
            } else if (level >= -67) {
                wifi_ico.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_strength_strong));
            } else if (level >= -70 && level < -67) {
                wifi_ico.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_strength_medium));
            } else if (level >= -80 && level < -70) {
                wifi_ico.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_strength_weak));
            } else if (level < -80) {
                wifi_ico.setImageDrawable(
                        context.getResources().getDrawable(R.drawable.wifi_strength_very_weak));
            }
            return view;
        }
    }

    /**
     * Orders ScanResults by descending level. With first -50 and second -70, compare gives -70 -
     * (-50) = -20, so -50 sorts ahead. Levels are small ints, so the subtraction cannot overflow,
     * and a level of 32767 sorts to the top.
     */
    private static final class SignalStrengthComparator implements Serializable, Comparator {
        private SignalStrengthComparator() {
        }

        public int compare(Object first, Object second) {
            return compareLevel((ScanResult) first, (ScanResult) second);
        }

        public int compareLevel(ScanResult first, ScanResult second) {
            return second.level - first.level;
        }
    }
}
