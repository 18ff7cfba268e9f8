/*
 * Shows the device's license record as a pull-to-refresh list and lets the user import a license
 * file, export the revocation code as CSV, or revoke the license after a password check. A
 * dedicated work thread runs loadLicenseStatus, which reads seven register blocks in one batch and
 * refills shared row maps. It then posts message 0 to messageHandler on the UI thread, whose
 * switch handles the reload, revocation reply, import completion, import error, timeout and upload
 * progress. Imports go from the update popup through file chooser activities, onActivityResult,
 * startImport and the upload callbacks, and local broadcasts from the upload layer also become
 * handler messages.
 */
package com.huawei.pv.inverterapp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.MultiRegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.protocol.request.task.FileUploadThread;
import com.huawei.pv.inverterapp.protocol.request.task.RequestQueue;
import com.huawei.pv.inverterapp.protocol.request.task.UploadRequest;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeController;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeHandler;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeListener;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeTimer;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.dialog.BaseDialog;
import com.huawei.pv.inverterapp.ui.dialog.ImportFileDialog;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.FileShareHelper;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.StoragePathManager;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance receives every event of the screen: upload stage, progress, retry and activation
 * reports, percentage progress, the import dialog's result and the list's pull-refresh callbacks.
 * reportRetry and onProgress reach the views only by posting to messageHandler.
 */
public class LicenseActivity extends BaseActivity implements android.view.View.OnClickListener, UpgradeListener,
    UpgradeController.ProgressListener, ImportFileDialog.ImportResultListener, MyListView.OnRefreshListener {
    private Activity activity;
    private MyListView listView;
    /**
     * Rows of the list, rebuilt by loadLicenseStatus on the work thread. There are five maps
     * normally and six when the parsed status is 3, in the order status, LSN, start time, end
     * time, optional removal time, authorisation. Each map carries its raw register value under
     * its own key plus the display keys "name" and "value".
     */
    private List<Map<String, String>> licenseItems = null;
    private TextView exportFailView;
    private LinearLayout licenseLayout;
    /**
     * Handler on the "licsence" HandlerThread. Every load is posted here as runnable, so loads run
     * one at a time in posting order. onDestroy quits its looper.
     */
    private Handler workHandler = null;
    /**
     * Built once in initData; revocation uses its readRegisters and queryRegisterOrNull.
     */
    private AttrRangeService licenseService = null;
    private RegisterReader2 deviceModel = null;
    private ImageView backButton = null;
    private LinearLayout skipLayout = null;
    /**
     * Activity-private preferences; initData reads loggerPath from "logger_store_path" here.
     */
    private SharedPreferences preferences;

    /**
     * startLicenseLoad calls this with null after a successful login, so the field no longer holds
     * the entered text while the revocation query runs.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * True from the start of loadLicenseStatus until refreshLicenseView finishes. onRefresh
     * uses it.
     */
    private boolean refreshing = false;
    private boolean flag = true;
    /**
     * Localised importing text. onActivityResult and handleProgressMessage build the dialog
     * message from it, e.g. importingText + "(" + 25 + percentSuffix ends in "(25/100)...".
     */
    private String importingText = null;
    private String percentSuffix = "/100)...";

    /**
     * licensePopup is built once in initLicensePopup and reused; updatePopup is inflated anew by
     * every showUpdatePopup call.
     */
    private PopupWindow licensePopup, updatePopup;
    /**
     * Request queue of the current import. startImport creates a fresh one for each import, and
     * reportProgress queues the follow-up request on it.
     */
    private RequestQueue importListener = null;
    private TipDialog cancelDialog = null;
    private LocalBroadcastManager broadcastManager;
    private LicenseActivity.MyBroadCastReceiver receiver;
    /**
     * Written under loggerPath by saveLicenceFile; an existing file of this name is overwritten.
     */
    private String csvFileName = "License Revocation Code.csv";
    /**
     * Revoke entry inside licensePopup. While binding the status row, the adapter shows it for
     * status "1" or "2" and hides it otherwise.
     */
    private LinearLayout cancelLayout = null;
    /**
     * Typed in showPasswordDialog and read by startLicenseLoad.
     */
    private String password = null;
    /**
     * Scratch value shared by the fill methods on the work thread and by LicenseAdapter.getView on
     * the UI thread. Each writes the current row's value here just before using it, so the field
     * means something only inside the call that wrote it.
     */
    private String value = "";
    /**
     * Current error dialog. showErrorDialog dismisses a showing one before creating the next, so
     * only one is kept.
     */
    private LoadingDialog2 sdialog = null;

    /**
     * Raw register values from the last successful read; a failed read leaves them as they were.
     */
    private String licenceStatus = null;
    private String licenceTime = null;
    private String licenceEffTime = null;
    private String authStatus = null;
    private String removeTime = null;

    /**
     * Read from the device, sent with the revocation query and written as the CSV's second column.
     */
    private String lsn = null;

    /**
     * Selected device name. It is passed to every file chooser under "esn" and is the CSV's first
     * column.
     */
    private String esn = null;
    /**
     * Folder for the exported CSV, from preferences or MyApplication's default store path.
     */
    private String loggerPath = null;
    private boolean flagApk = false;
    private boolean flagC = false;
    /**
     * Upload thread of the current import. The back button and onDestroy stop its timer and
     * interrupt it; showErrorDialog stops it without interrupting.
     */
    private FileUploadThread updownload = null;
    /**
     * Created in onCreate with the no-argument Handler constructor, so it is bound to the main
     * thread's looper.
     */
    private Handler messageHandler = null;
    private TextView titleView = null;
    private LicenseAdapter licenseAdapter = null;

    private RelativeLayout updatePopupBody;
    private RelativeLayout updateOverLayout;
    private RelativeLayout updateNotOverLayout;

    private RelativeLayout updateNotOverLayout2;

    private TextView notOverName1;
    private TextView notOverName2;
    private String updateDirectory = "";

    /**
     * Last import percentage, 0 to 100, as computed by handleProgressMessage.
     */
    private int progress = 0;
    /**
     * Import progress dialog, a KeyBlockingDialog created in initViews.
     */
    private LoadingDialog pd = null;
    /**
     * File picked for import, set by the request-5 result in onActivityResult and uploaded by
     * startImport.
     */
    private String path3 = null;

    /**
     * msg.obj is the "  current / total" text built by onProgress. Only a computed value of
     * exactly 100 closes pd; then, if this screen is on top, a loading indicator covers the wait
     * until message 33 hides it.
     */
    protected void handleProgressMessage(Message msg) {
        String pro2 = (String) msg.obj;
        String progress1 = pro2.split("/")[0];
        String progress2 = pro2.split("/")[1];
        // Worked through: "  50 / 200" splits on "/" into "  50 " and " 200", trimmed to 50 and
        // 200. The float cast before dividing gives 0.25 rather than the integer 0, and 0.25 * 100
        // truncates to 25.
        float pressent = (float) Integer.parseInt(progress1.trim()) / Integer.parseInt(progress2.trim());
        progress = (int) Math.abs(pressent * 100);
        pd.setProgress(progress);
        pd.setMessage(importingText + "(" + progress + percentSuffix);
        if (100 == progress) {
            pd.dismiss();
            if (isLicenseActivityTop()) {
                ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
            }
        }
    }

    /**
     * <p>
     * Description: initialize handlers for message<p>
     * 
     * 
     */
    private void initMessageHandler() {
        // Every case therefore runs on the UI thread, whether the message came from the work
        // thread, an upload callback, the revocation thread or the broadcast receiver.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Codes and senders: 0 from runnable after a load, 100 from queryLicenseAsync, 33
                // from reportRetry, 400 and 40 from MyBroadCastReceiver, 1000 from onProgress.
                switch (msg.what) {
                    case 0:
                        refreshLicenseView();
                        break;
                    case 100:
                        handleLogoutResult(msg);
                        break;
                    case 33:
                        // Import finished: stop the upgrade timer and toast success, then hide the
                        // progress indicator and reload the status.
                        onLicenseLoaded();
                        onImportFinished();
                        break;
                    case 400:
                        // Message 400 always carries the receiver's bundle, so its "info_error"
                        // text is shown.
                        handleImportError(msg);
                        dismissLoading();
                        break;
                    case 40:
                        LogUtils.logInfo("msgHandler LICENSE_TIME_OUT");
                        // Timeout has no bundle; null makes handleImportError fall back to the
                        // generic failure text.
                        handleImportError(null);
                        dismissLoading();
                        break;
                    case 1000:
                        handleProgressMessage(msg);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Removing before posting keeps at most one pending load in the work queue. A load already
     * running is not cancelled, and the new one runs after it.
     */
    private void scheduleRefresh() {
        if (workHandler != null) {
            workHandler.removeCallbacks(runnable);
            workHandler.post(runnable);
        }
    }

    /**
     * Same queueing as scheduleRefresh, after hiding the indicator left by handleProgressMessage
     * at 100%.
     */
    private void onImportFinished() {
        ProgressUtil.hideProgress();
        if (workHandler != null) {
            workHandler.removeCallbacks(runnable);
            workHandler.post(runnable);
        }
    }

    /**
     * Handles message 100. A null or failed result hides the progress and, when a result exists,
     * shows its error text. Success toasts, reloads the status and shows the export entry so the
     * revocation code can be saved.
     */
    private void handleLogoutResult(Message msg) {
        RegisterData registerData = (RegisterData) msg.obj;
        if (registerData == null || !registerData.isSuccess()) {
            ProgressUtil.hideProgress();
            if (registerData != null) {
                showErrorDialog(registerData.getErrMsg());
            }
        } else {
            ProgressUtil.hideProgress();
            ToastUtil.showToast(getResources().getString(R.string.logout_success));
            scheduleRefresh();
            exportFailView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null message, as from the timeout, shows the generic file_import_fail text. A message with
     * a bundle shows its "info_error" string instead and first closes any error dialog.
     */
    private void handleImportError(Message msg) {
        String sss = activity.getResources().getString(R.string.file_import_fail);
        if (msg != null) {
            Bundle bundle = msg.getData();
            if (bundle != null) {
                sss = bundle.getString("info_error");
                if (sdialog != null) {
                    sdialog.dismiss();
                }
            }
        }
        showErrorDialog(sss);
        LogUtils.logInfo("File import Exception." + sss);
    }

    /**
     * Runs on the UI thread after each load (message 0). The export entry is hidden only when the
     * first row's status is present and not "3", so it is visible for a revoked license or a
     * missing status. Clearing refreshing here lets onRefresh queue loads again.
     */
    private void refreshLicenseView() {
        boolean b = licenseItems.get(0).get("licenceStatus") != null && licenseItems.size() > 0
            && !licenseItems.get(0).get("licenceStatus").equals("3");
        if (b) {
            exportFailView.setVisibility(View.GONE);
        } else {
            exportFailView.setVisibility(View.VISIBLE);
        }

        refreshListView();
        if (licenseAdapter != null) {
            licenseAdapter.notifyDataSetChanged();
        }

        refreshing = false;
        ProgressUtil.hideProgress();
    }

    /**
     * Closes the import dialog and the shared progress indicator together, used after an import
     * error or timeout.
     */
    private void dismissLoading() {
        if (pd != null) {
            pd.dismiss();
        }
        ProgressUtil.hideProgress();
    }

    /**
     * <p>
     * Called when the activity is first created. <p>
     * 
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before initData: initData sets the adapter on listView, and pd must
        // exist before any import progress arrives. initMessageHandler too: initData starts the
        // first load, whose result goes to messageHandler.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_lay);
        activity = this;
        initViews();

        initMessageHandler();
        initData();

    }

    /**
     * Shows the loading indicator, creates the shared row list and the readers, starts the work
     * thread, posts the first load and then sets the adapter. Setting the adapter after the post
     * is fine: the load reaches the view only through message 0, which the main thread handles
     * after onCreate returns.
     */
    private void initData() {
        importingText = activity.getString(R.string.importing_file);

        initLicensePopup();

        registerReceiver();

        esn = DeviceUtil.getSelectedDeviceName();

        ProgressUtil.showProgress(getResources().getString(R.string.loading_msg), false);
        licenseItems = new ArrayList<Map<String, String>>();

        if (licenseService == null) {
            licenseService = new AttrRangeService(activity, activity, true);
        }

        if (deviceModel == null) {
            deviceModel = new RegisterReader2();
        }

        // getLooper waits until the thread has prepared its looper. It returns null only if the
        // thread is not alive, and then no work handler exists and no load is ever posted.
        HandlerThread thread = new HandlerThread("licsence");
        thread.start();
        Looper looper = thread.getLooper();
        if (looper != null) {
            workHandler = new Handler(looper);
        }
        if (workHandler != null) {
            workHandler.removeCallbacks(runnable);
            workHandler.post(runnable);
        }
        // The same activity-private preferences file in which refreshListView stores "reftime".
        preferences = getPreferences(Context.MODE_PRIVATE);
        loggerPath = preferences.getString("logger_store_path",
            MyApplication.getFileStorePath(activity, false, true));
        // The adapter copies the list, which is still empty here; rows arrive later through
        // setItems in refreshListView.
        if (licenseItems != null) {
            licenseAdapter = new LicenseAdapter(licenseItems);
            listView.setAdapter(licenseAdapter);
        }

    }

    /**
     * Looks up the views, adapts their sizes, makes the list pull-to-refresh only with load-more
     * off and this activity as its listener, then wires clicks and creates pd.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_view);
        titleView.setText(getResources().getString(R.string.licence_info));
        View headLayout = findViewById(R.id.licence_head_layout_id);
        backButton = (ImageView) headLayout.findViewById(R.id.back_bt);
        skipLayout = (LinearLayout) headLayout.findViewById(R.id.skip_layout);

        licenseLayout = (LinearLayout) findViewById(R.id.licence_layout_ll);

        exportFailView = (TextView) findViewById(R.id.export_fail_code);

        listView = (MyListView) findViewById(R.id.mylist);
        listView.setDivider(null);

        skipLayout.setVisibility(View.VISIBLE);
        LayoutUtil.adaptLayout(licenseLayout);

        LayoutUtil.adaptLayout(exportFailView);

        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        setListeners();

        // pd swallows every key press, back included, so an import in progress can't be closed
        // from the keyboard.
        pd = new KeyBlockingDialog(activity, true);
    }

    private void setListeners() {
        skipLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        exportFailView.setOnClickListener(this);
    }

    /**
     * The list's "last refreshed" label uses the time stored by the previous refresh when present,
     * else the current time in "yyyy-MM-dd HH:mm". The current time is always saved under
     * "reftime".
     */
    private void refreshListView() {
        // Does nothing until initData has set the adapter.
        if (listView == null || licenseAdapter == null) {
            return;
        }
        listView.stopRefresh();
        listView.stopLoadMore();
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The stored time is read before the new one is written. If the last refresh stored 09:00
        // and this one runs at 09:05, the label shows 09:00 and 09:05 is saved for the next
        // refresh.
        String reftime = preferences.getString("reftime", null);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String time = format.format(new Date());
        editor.putString("reftime", time);
        // commit writes synchronously, so the next refresh reads this value.
        editor.commit();
        if (reftime != null) {
            listView.setRefreshTime(reftime);
        } else {
            listView.setRefreshTime(time);
        }

        // An empty list leaves the adapter's previous rows in place; otherwise the adapter takes a
        // fresh copy.
        if (licenseItems != null && licenseItems.size() > 0) {
            licenseAdapter.setItems(licenseItems);
            licenseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Built once from initData. The popup holds the import and revoke entries, and an outside
     * touch closes it.
     */
    private void initLicensePopup() {
        View popupView = LayoutInflater.from(activity).inflate(R.layout.popuwindow_license, null);
        LinearLayout licenseLoad = (LinearLayout) popupView.findViewById(R.id.license_load);
        cancelLayout = (LinearLayout) popupView.findViewById(R.id.license_cancle);
        LinearLayout licensePopuwindow = (LinearLayout) popupView.findViewById(R.id.license_popuwindow);

        LayoutUtil.adaptLayout(licenseLoad);
        LayoutUtil.adaptLayout(cancelLayout);

        licensePopup = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT);
        licensePopup.setOutsideTouchable(true);
        licensePopup.setBackgroundDrawable(new BitmapDrawable());

        licenseLoad.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);
    }

    /**
     * Runs on the work thread because the register reads block. refreshing stays true until
     * refreshLicenseView clears it on the UI thread, and onRefresh won't queue a second load
     * meanwhile.
     */
    private void loadLicenseStatus() {
        // Set on the work thread; refreshLicenseView clears it on the UI thread after message 0.
        refreshing = true;
        InverterConfig.setLoading(true, 145);

        int startReg = DeviceUtil.getAuthStatusAddr(null);
        int startReg1 = DeviceUtil.getLicenseStatusAddr(null);
        int startReg2 = DeviceUtil.getLicEndTimeAddr(null);
        int startReg3 = DeviceUtil.getLicLoadTimeAddr(null);
        int startReg6 = DeviceUtil.getLicSnAddr(null);
        int startReg8 = DeviceUtil.getLicOutDataTimeAddr(null);
        int startReg9 = DeviceUtil.getLicCancelTimeAddr(null);
        // Seven reads in one batch; each address, as a string, is also the key its value comes
        // back under in getCompoundReadsData.
        List<RegisterReadData> registerArray = new ArrayList<RegisterReadData>();
        registerArray.add(new RegisterReadData(startReg, startReg + "", 2, 2, 1, ""));
        registerArray.add(new RegisterReadData(startReg1, startReg1 + "", 1, 1, 1, ""));
        registerArray.add(new RegisterReadData(startReg2, startReg2 + "", 2, 2, 1, ""));
        registerArray.add(new RegisterReadData(startReg3, startReg3 + "", 2, 2, 1, ""));
        registerArray.add(new RegisterReadData(startReg9, startReg9 + "", 2, 2, 1, ""));
        registerArray.add(new RegisterReadData(startReg6, startReg6 + "", 10, 7, 1, ""));
        registerArray.add(new RegisterReadData(startReg8, startReg8 + "", 64, 7, 1, ""));
        // Blocks this work thread until the batch read ends; success selects the data branch,
        // anything else the error branch.
        RegisterData resultData = new MultiRegisterReader().readWithRetry(this, registerArray);
        boolean damkey = resultData != null && resultData.isSuccess();

        if (damkey) {
            Map<String, String> dataMap = resultData.getCompoundReadsData();
            authStatus = dataMap.get("" + startReg);
            licenceStatus = dataMap.get("" + startReg1);
            licenceTime = dataMap.get("" + startReg2);
            licenceEffTime = dataMap.get("" + startReg3);
            lsn = dataMap.get("" + startReg6);
            removeTime = dataMap.get("" + startReg9);
            revocationCode = dataMap.get("" + startReg8);

            // The six maps are fields reused by every load, so these puts overwrite the previous
            // raw values.
            statusMap.put("licenceStatus", licenceStatus);
            lsnMap.put("licenceLSN", lsn);
            timeMap.put("licenceTime", licenceTime);
            effTimeMap.put("licenceEffTime", licenceEffTime);
            authMap.put("authStatus", authStatus);
            removeTimeMap.put("removeTime", removeTime);

            // The adapter shows a copy of this list, taken on the UI thread by refreshListView, so
            // refilling it here never changes the rows of a list being laid out.
            if (licenseItems != null) {
                licenseItems.clear();

                licenseItems.add(statusMap);
                licenseItems.add(lsnMap);
                licenseItems.add(timeMap);
                licenseItems.add(effTimeMap);
                // Status 3 adds the removal-time row, giving six rows. size > 5 then selects
                // fillExtendedItem, which expects removal time at index 4 and authorisation at 5,
                // while fillItem expects authorisation at 4.
                if (3 == Integer.parseInt(licenceStatus)) {
                    licenseItems.add(removeTimeMap);
                }
                licenseItems.add(authMap);
                if (licenseItems.size() > 5) {
                    // Each fill call writes "name" and "value" into the row map at its index; the
                    // text argument is passed empty and not read.
                    for (int i = 0; i < licenseItems.size(); i++) {
                        fillExtendedItem(i, "");
                    }
                } else {
                    for (int i = 0; i < licenseItems.size(); i++) {
                        fillItem(i, "", "");
                    }
                }
            }

        } else {
            // On a failed read every raw value becomes the error message, so the rows show it.
            // licenceStatus still holds the last successful read, so the removal-time row is added
            // only if that earlier status was 3.
            statusMap.put("licenceStatus", resultData.getErrMsg());
            lsnMap.put("licenceLSN", resultData.getErrMsg());
            timeMap.put("licenceTime", resultData.getErrMsg());
            effTimeMap.put("licenceEffTime", resultData.getErrMsg());
            authMap.put("authStatus", resultData.getErrMsg());
            removeTimeMap.put("removeTime", resultData.getErrMsg());
            if (licenseItems != null) {
                licenseItems.clear();

                licenseItems.add(statusMap);
                licenseItems.add(lsnMap);
                licenseItems.add(timeMap);
                licenseItems.add(effTimeMap);
                try {
                    // parseInt throws when no read has succeeded yet and the status is still null;
                    // the catch logs it and leaves the removal-time row out.
                    if (3 == Integer.parseInt(licenceStatus)) {
                        licenseItems.add(removeTimeMap);
                    }
                } catch (Exception e) {
                    LogUtils.logInfo("cuowu" + e.getMessage());
                }

                licenseItems.add(authMap);
                if (licenseItems.size() > 5) {
                    for (int i = 0; i < licenseItems.size(); i++) {
                        fillExtendedItem(i, "");
                    }
                } else {
                    for (int i = 0; i < licenseItems.size(); i++) {
                        fillItem(i, "", "");
                    }
                }

            }
        }
    }

    /**
     * View holder kept in each row view's tag, so recycled rows skip findViewById.
     */
    private class LicenseItemHolder {
        private TextView nameView = null;
        private TextView valueView = null;
    }

    /**
     * Binds the row maps to list rows. getView first shows a row's raw "value", then replaces it
     * at known positions with a formatted form: the status code as text, timestamps as dates, and
     * the authorisation row as one of two strings.
     */
    private class LicenseAdapter extends BaseAdapter {
        private List<Map<String, String>> items = new ArrayList<Map<String, String>>();

        public LicenseAdapter(List<Map<String, String>> data) {
            // Copies the list of row maps, so later structural changes to licenseItems reach the
            // view only through setItems.
            items = new ArrayList<Map<String, String>>(data);
        }

        /**
         * Null is ignored and the current rows stay.
         */
        public void setItems(List<Map<String, String>> data) {
            if (data != null) {
                items = new ArrayList<Map<String, String>>(data);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public Map<String, String> getItemMap(int position) {
            return items.get(position);
        }

        @Override
        public java.lang.Object getItem(int position) {
            return getItemMap(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows are fixed per position, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LicenseItemHolder holder = null;
            Map<String, String> item = items.get(position);
            View view = null;

            // A new view is inflated only when there is nothing to recycle; a recycled view brings
            // its holder from the tag.
            if (convertView == null) {
                holder = new LicenseItemHolder();
                view = LayoutInflater.from(activity).inflate(R.layout.activity_license_item, null);
                holder.nameView = (TextView) view.findViewById(R.id.item_name_ls);
                holder.valueView = (TextView) view.findViewById(R.id.item_value_ls);
                view.setTag(holder);
            } else {
                holder = (LicenseItemHolder) convertView.getTag();
                view = convertView;
            }

            // bindNameValue must run first: it stores the row's value in the shared field that the
            // position binder reads, and reversing the calls would hand the binder the previous
            // row's value.
            bindNameValue(item, holder);
            // More than five rows means the six-row layout with a removal time, whose positions
            // differ from the five-row one.
            if (items.size() > 5 && item != null) {
                bindRowLarge(position, holder, value, item);
            } else if (items.size() > 0 && item != null) {
                bindRowSmall(position, holder, value, item);
            }

            return view;

        }

        /**
         * Five-row layout: 0 status, 1 LSN, 2 start time, 3 end time, 4 authorisation. Time rows
         * parse the value as a long and show formatDateTime of it after a space. Anything
         * unparseable, including "NA", an error message or null, shows " NA".
         */
        private void bindRowSmall(int position, LicenseItemHolder holder, String value, Map<String, String> item) {
            switch (position) {
                case 0:
                    bindStatusText(holder, value);
                    break;
                case 1:
                    holder.valueView.setText(item.get("value"));
                    break;
                case 2:
                    try {
                        long longTime = Long.parseLong(value);
                        holder.valueView.setText(" " + AttrRangeService.formatDateTime(longTime));
                    } catch (NumberFormatException e) {
                        holder.valueView.setText(" " + "NA");
                    }
                    break;
                case 3:
                    try {
                        long longTime = Long.parseLong(value);
                        holder.valueView.setText(" " + AttrRangeService.formatDateTime(longTime));
                    } catch (NumberFormatException e) {
                        holder.valueView.setText(" " + "NA");
                    }
                    break;
                case 4:
                    bindAuthText(holder, value);
                    break;

                default:
                    break;
            }
        }

        /**
         * Six-row layout: positions 2, 3 and 4 (start, end and removal time) are dates, and
         * position 5 is the authorisation row.
         */
        private void bindRowLarge(int position, LicenseItemHolder holder, String value, Map<String, String> item) {
            switch (position) {
                case 0:
                    bindStatusTextAlt(value, holder);
                    break;
                case 1:
                    holder.valueView.setText(item.get("value"));
                    break;
                case 2:
                    try {
                        long longTime = Long.parseLong(value);
                        holder.valueView.setText(" " + AttrRangeService.formatDateTime(longTime));
                    } catch (NumberFormatException e) {
                        holder.valueView.setText(" " + "NA");
                    }
                    break;
                case 3:
                    try {
                        long longTime = Long.parseLong(value);
                        holder.valueView.setText(" " + AttrRangeService.formatDateTime(longTime));
                    } catch (NumberFormatException e) {
                        holder.valueView.setText(" " + "NA");
                    }
                    break;
                case 4:
                    try {
                        long longTime = Long.parseLong(value);
                        holder.valueView.setText(" " + AttrRangeService.formatDateTime(longTime));
                    } catch (NumberFormatException e) {
                        holder.valueView.setText(" " + "NA");
                    }
                    break;
                case 5:
                    bindSearchText(holder, value);
                    break;
                default:
                    break;
            }
        }

        /**
         * Keeps the iv_search text only when the row value already equals it; any other value,
         * such as an error message, shows status_no.
         */
        private void bindSearchText(LicenseItemHolder holder, String value) {
            if (getResources().getString(R.string.iv_search).equals(value)) {
                holder.valueView.setText(getResources().getString(R.string.iv_search));
            } else {
                holder.valueView.setText(getResources().getString(R.string.status_no));
            }
        }

        /**
         * Same rule as bindSearchText, for position 4 of the five-row layout.
         */
        private void bindAuthText(LicenseItemHolder holder, String value) {
            if (getResources().getString(R.string.iv_search).equals(value)) {
                holder.valueView.setText(getResources().getString(R.string.iv_search));
            } else {
                holder.valueView.setText(getResources().getString(R.string.status_no));
            }
        }

        /**
         * Sets the name and raw value, and stores the value in the outer field for the position
         * binder. A null map leaves the recycled view's old text.
         */
        private void bindNameValue(Map<String, String> item, LicenseItemHolder holder) {
            if (item != null) {
                holder.nameView.setText(item.get("name"));
                holder.valueView.setText(item.get("value"));
                value = item.get("value");
            }
        }

        /**
         * Maps "0" to "5" to no_license, nomal_status, extend_data_license, already_cancle,
         * no_match_sn and over_data. Any other text, such as an error message, stays as
         * bindNameValue wrote it. Binding this row also sets the revoke entry's visibility.
         */
        private void bindStatusText(LicenseItemHolder holder, String value) {
            if ("0".equals(value)) {
                holder.valueView.setText(getResources().getString(R.string.no_license));
            } else if ("1".equals(value)) {
                holder.valueView.setText(getResources().getString(R.string.nomal_status));
            } else if ("2".equals(value)) {
                holder.valueView.setText(getResources().getString(R.string.extend_data_license));
            } else if ("3".equals(value)) {
                holder.valueView.setText(getResources().getString(R.string.already_cancle));
            } else if ("4".equals(value)) {
                holder.valueView.setText(getResources().getString(R.string.no_match_sn));
            } else if ("5".equals(value)) {
                holder.valueView.setText(getResources().getString(R.string.over_data));
            }

            if (cancelLayout != null && "1".equals(value) || "2".equals(value)) {
                cancelLayout.setVisibility(View.VISIBLE);
            } else if (cancelLayout != null) {
                cancelLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Same mapping and revoke-entry rule as bindStatusText, for the six-row layout.
         */
        private void bindStatusTextAlt(String value, LicenseItemHolder holder) {
            if ("0".equals(value)) {
                holder.valueView.setText(getResources().getString(R.string.no_license));
            } else if ("1".equals(value)) {
                holder.valueView.setText(getResources().getString(R.string.nomal_status));
            } else if ("2".equals(value)) {
                holder.valueView.setText(getResources().getString(R.string.extend_data_license));
            } else if ("3".equals(value)) {
                holder.valueView.setText(getResources().getString(R.string.already_cancle));
            } else if ("4".equals(value)) {
                holder.valueView.setText(getResources().getString(R.string.no_match_sn));
            } else if ("5".equals(value)) {
                holder.valueView.setText(getResources().getString(R.string.over_data));
            }

            if (cancelLayout != null && "1".equals(value) || "2".equals(value)) {
                cancelLayout.setVisibility(View.VISIBLE);
            } else if (cancelLayout != null) {
                cancelLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * ImportFileDialog reports its outcome here; true queues a reload, replacing any pending one.
     */
    @Override
    public void onResult(boolean isRefresh) {
        if (isRefresh && workHandler != null) {
            workHandler.removeCallbacks(runnable);
            workHandler.post(runnable);
        }
    }

    /**
     * Loads on the work thread, then hands off to the UI thread with message 0.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Message 0 follows even when the read failed, so refreshLicenseView also shows the
            // error rows and hides the indicator.
            loadLicenseStatus();
            if (messageHandler != null) {
                messageHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * One map per row, reused by every load and shared by reference with licenseItems and the
     * adapter's copy. The fill methods add "name" and "value" beside the raw key.
     */
    Map<String, String> statusMap = new HashMap<String, String>();
    Map<String, String> lsnMap = new HashMap<String, String>();
    Map<String, String> timeMap = new HashMap<String, String>();
    Map<String, String> effTimeMap = new HashMap<String, String>();
    Map<String, String> authMap = new HashMap<String, String>();
    Map<String, String> removeTimeMap = new HashMap<String, String>();

    /**
     * Five-row layout. The status row copies the raw code; status "0" sets LSN, start time and end
     * time to "NA"; authorisation is decided by fillAuthItem.
     */
    private void fillItem(int position, String text, String itemName) {
        switch (position) {
            case 0:
                String statusItemName = getResources().getString(R.string.status_licence);
                value = statusMap.get("licenceStatus");
                licenseItems.get(position).put("name", statusItemName);
                licenseItems.get(position).put("value", value);

                break;
            case 1:
                fillLsnItem(position, text);

                break;
            case 2:
                fillStartTimeItem(position, text);

                break;
            case 3:
                fillExpiryItem(position, text);
                break;
            case 4:
                fillAuthItem(position, text);
                break;

            default:
                break;
        }
    }

    /**
     * Status "1" or "2" gives iv_search; any other status, such as "0", "5" or an error message,
     * gives status_no. bindAuthText later shows the same string again.
     */
    private void fillAuthItem(int position, String text) {
        String checkAuth;
        if (!"1".equals(statusMap.get("licenceStatus"))
            && !"2".equals(statusMap.get("licenceStatus"))) {
            checkAuth = getResources().getString(R.string.info_auth);
            value = getResources().getString(R.string.status_no);
        } else {
            checkAuth = getResources().getString(R.string.info_auth);
            value = getResources().getString(R.string.iv_search);
        }
        licenseItems.get(position).put("name", checkAuth);
        licenseItems.get(position).put("value", value);
    }

    /**
     * The end-time row takes licenceTime, while the start-time row in fillStartTimeItem takes
     * licenceEffTime.
     */
    private void fillExpiryItem(int position, String text) {
        String checkExpiry;
        if ("0".equals(statusMap.get("licenceStatus"))) {
            checkExpiry = getResources().getString(R.string.end_time_auth);
            value = "NA";
        } else {
            checkExpiry = getResources().getString(R.string.end_time_auth);
            value = timeMap.get("licenceTime");
        }
        licenseItems.get(position).put("name", checkExpiry);
        licenseItems.get(position).put("value", value);
    }

    /**
     * Status "0" means no license, so there is no start time to show; any other status, including
     * an error text, shows effTimeMap's value.
     */
    private void fillStartTimeItem(int position, String text) {
        String checkStartTime;
        if ("0".equals(statusMap.get("licenceStatus"))) {
            checkStartTime = getResources().getString(R.string.start_time_licence);
            value = "NA";
        } else {
            checkStartTime = getResources().getString(R.string.start_time_licence);
            value = effTimeMap.get("licenceEffTime");
        }
        licenseItems.get(position).put("name", checkStartTime);
        licenseItems.get(position).put("value", value);
    }

    /**
     * LSN is "NA" for status "0"; otherwise it is the value read, or the error message after a
     * failed read.
     */
    private void fillLsnItem(int position, String text) {
        String checkLSN;
        if ("0".equals(statusMap.get("licenceStatus"))) {
            checkLSN = getResources().getString(R.string.lsn);
            value = "NA";
        } else {
            checkLSN = getResources().getString(R.string.lsn);
            value = lsnMap.get("licenceLSN");
        }
        licenseItems.get(position).put("name", checkLSN);
        licenseItems.get(position).put("value", value);
    }

    /**
     * Six-row layout, reached only when the removal-time row was added, so index 4 is removal time
     * and index 5 authorisation.
     */
    private void fillExtendedItem(int position, String text) {
        switch (position) {
            case 0:
                String statusItemName = getResources().getString(R.string.status_licence);
                value = statusMap.get("licenceStatus");
                licenseItems.get(position).put("name", statusItemName);
                licenseItems.get(position).put("value", value);

                break;
            case 1:
                fillLsnRowItem(position, text);
                break;
            case 2:
                fillEffectiveItem(position, text);
                break;
            case 3:
                fillExpiryItemExt(position, text);
                break;
            case 4:
                fillRemoveTimeItem(position, text);
                break;
            case 5:
                fillAuthStatusItem(position, text);
                break;

            default:
                break;
        }
    }

    /**
     * After a successful read the six-row layout implies status 3, so this gives status_no;
     * iv_search needs the status text "1" or "2".
     */
    private void fillAuthStatusItem(int position, String text) {
        String checkAuth;
        if (!"1".equals(statusMap.get("licenceStatus"))
            && !"2".equals(statusMap.get("licenceStatus"))) {
            checkAuth = getResources().getString(R.string.info_auth);
            value = getResources().getString(R.string.status_no);
        } else {
            checkAuth = getResources().getString(R.string.info_auth);
            value = getResources().getString(R.string.iv_search);
        }
        licenseItems.get(position).put("name", checkAuth);
        licenseItems.get(position).put("value", value);
    }

    /**
     * The removal time is shown only for status "3"; otherwise the row shows "NA".
     */
    private void fillRemoveTimeItem(int position, String text) {
        String checkRemoveTime;
        if ("3".equals(statusMap.get("licenceStatus"))) {
            checkRemoveTime = getResources().getString(R.string.remove_time);
            value = removeTimeMap.get("removeTime");
        } else {
            checkRemoveTime = getResources().getString(R.string.remove_time);
            value = "NA";
        }
        licenseItems.get(position).put("name", checkRemoveTime);
        licenseItems.get(position).put("value", value);
    }

    /**
     * Same choice as fillExpiryItem for the six-row layout: "NA" for status "0", otherwise
     * licenceTime.
     */
    private void fillExpiryItemExt(int position, String text) {
        String checkExpiry;
        if ("0".equals(statusMap.get("licenceStatus"))) {
            checkExpiry = getResources().getString(R.string.end_time_auth);
            value = "NA";
        } else {
            checkExpiry = getResources().getString(R.string.end_time_auth);
            value = timeMap.get("licenceTime");
        }
        licenseItems.get(position).put("name", checkExpiry);
        licenseItems.get(position).put("value", value);
    }

    /**
     * Same choice as fillStartTimeItem for the six-row layout.
     */
    private void fillEffectiveItem(int position, String text) {
        String checkStartTime;
        if ("0".equals(statusMap.get("licenceStatus"))) {
            checkStartTime = getResources().getString(R.string.start_time_licence);
            value = "NA";
        } else {
            checkStartTime = getResources().getString(R.string.start_time_licence);
            value = effTimeMap.get("licenceEffTime");
        }
        licenseItems.get(position).put("name", checkStartTime);
        licenseItems.get(position).put("value", value);
    }

    /**
     * Same choice as fillLsnItem for the six-row layout.
     */
    private void fillLsnRowItem(int position, String text) {
        String checkLSN;
        if ("0".equals(statusMap.get("licenceStatus"))) {
            checkLSN = getResources().getString(R.string.lsn);
            value = "NA";
        } else {
            checkLSN = getResources().getString(R.string.lsn);
            value = lsnMap.get("licenceLSN");
        }
        licenseItems.get(position).put("name", checkLSN);
        licenseItems.get(position).put("value", value);
    }

    /**
     * Writes a UTF-8 CSV: the header line with CRLF, then one row only when esn, lsn and
     * revocationCode are all non-null, each trimmed. For example "A1 ", "L2" and "C3" give
     * "A1,L2,C3"; otherwise the file holds just the header.
     */
    private void saveLicenceFile() {

        File file = new File(loggerPath, csvFileName);
        // A failed creation is only logged. FileOutputStream below tries again, and its
        // IOException is caught and logged.
        if (!file.exists()) {
            try {
                boolean isCreateFile = file.createNewFile();
                if (!isCreateFile) {
                    LogUtils.logInfo("file.createNewFile :" + isCreateFile);
                }
            } catch (IOException e) {
                LogUtils.logInfo("saveLicenceTXT IOException e:" + e.getMessage());
            }
        }
        // 实现写入到文件当中
        OutputStreamWriter outStream = null;

        try {
            // FileOutputStream without append truncates, so each export replaces the previous
            // file.
            outStream = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            outStream.write("ESN,LSN,Revocation code" + "\r\n");
            StringBuffer sb = new StringBuffer();
            if (esn != null && lsn != null && revocationCode != null) {
                sb.append(esn.trim());
                sb.append("," + lsn.trim());
                sb.append("," + revocationCode.trim());
            }

            outStream.write(sb.toString());
            outStream.flush();
            outStream.close();

        } catch (IOException e) {

            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException es) {
                LogUtils.logInfo("#######+" + "IOException" + es.getMessage());
            }
            LogUtils.logInfo("#######+" + "fileException");
        }
    }

    /**
     * Register block read by loadLicenseStatus; it becomes the CSV's third column.
     */
    private String revocationCode;

    /**
     * The file is written on a new thread. The share dialog is then built on the UI thread, so it
     * appears only after the write has ended.
     */
    protected void exportLicenseFile() {
        new Thread() {
            @Override
            public void run() {
                saveLicenceFile();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ProgressUtil.hideProgress();
                        String path = loggerPath + csvFileName;
                        FileShareHelper.create(
                            LicenseActivity.this,
                            getString(R.string.app_export_success) + path,
                            StoragePathManager.getInstance().getPath2() + "/inverterapp/sun2000app_download/", path,
                            false).showDialog();
                    }
                });

            }

        }.start();

    }

    /**
     * Compares InverterConfig's tracked current activity with this class. Callers use it to keep
     * loading and error dialogs from appearing over another screen.
     */
    private boolean isLicenseActivityTop() {
        if (InverterConfig.getCurrentActivity() != null
            && InverterConfig.getCurrentActivity() instanceof LicenseActivity) {
            LogUtils.logInfo("LicenseActivity = true");
            return true;
        } else {
            LogUtils.logInfo("LicenseActivity = false");
            return false;
        }
    }

    /**
     * <p>
     * Description: handle other onclick events <p>
     * 
     * 
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.skip_layout) {
            // Other popups close first so only the license popup shows; it drops below the header,
            // offset by scaleSize(1).
            dismissPopups();
            if (licensePopup != null) {
                licensePopup.showAsDropDown(v, 0, LayoutUtil.scaleSize(1));
            }
        } else if (vId == R.id.back_bt) {
            // Stops a running import before leaving.
            if (updownload != null) {
                updownload.stopTimer(true);
                updownload.interrupt();
            }
            finish();
        } else if (vId == R.id.export_fail_code) {
            exportLicenseFile();

        } else if (vId == R.id.license_load) {
            dismissPopups();
            showUpdatePopup();
        } else if (vId == R.id.license_cancle) {
            dismissPopups();
            // Confirming opens the password dialog. The password check and the revocation query
            // follow in startLicenseLoad.
            cancelDialog = new TipDialog(activity, getResources().getString(R.string.cancle_licence), true, true) {
                @Override
                public void onPositiveClick() {
                    String title = activity.getResources().getString(R.string.whether_cancle_licence);
                    showPasswordDialog(title,
                        LicenseActivity.this.getResources().getString(R.string.set_dialog_warn));
                    cancelDialog.dismiss();
                }

            };
            cancelDialog.setCanceledOnTouchOutside(true);
            // setCancelable(false) comes after setCanceledOnTouchOutside(true), so neither the
            // back key nor an outside touch cancels the dialog.
            cancelDialog.setCancelable(false);
            cancelDialog.show();
        }
    }

    // 卸载获取lsn码
    private void queryLicenseAsync() {
        // Runs the revocation query on its own thread and sends the LSN with it. The message is
        // obtained from workHandler, but sendMessage on messageHandler retargets it, so
        // handleLogoutResult runs on the UI thread. A null result sends nothing.
        new Thread() {
            @Override
            public void run() {

                int start = DeviceUtil.getLicCancelAddr(null);
                RegisterData registerData = licenseService.queryRegisterOrNull(start, 10, lsn, 1);

                if (registerData != null && workHandler != null) {
                    Message msg = workHandler.obtainMessage();
                    // Attaches the LSN to the result that goes to handleLogoutResult.
                    registerData.setData(lsn);
                    msg.obj = registerData;
                    msg.what = 100;
                    messageHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * readRegisters returns a pair: [0] is the outcome code, and [1] feeds getTimeOption. Code 0
     * clears the password and starts queryLicenseAsync. Code 3 toasts a lock message; for example
     * [3, 3] gives user_locked + "30" + user_locked1. Any other code, a null array or one of
     * another length toasts error_cmd.
     */
    protected void startLicenseLoad() {

        int[] value =
            licenseService.readRegisters(
                MyApplication.getOrLoadUserName(), password);
        if (value != null && 2 == value.length) {
            if (value[0] == 0) {
                setPassword((String) null);
                queryLicenseAsync();

            } else if (3 == value[0]) {
                LogUtils.reportSuccess("Login Locked!");
                ToastUtil.showToast(new StringBuffer(activity.getResources().getString(R.string.user_locked))
                    .append(getTimeOption(value[1]))
                    .append(activity.getResources().getString(R.string.user_locked1)).toString());

            }
            // login: password error or user name is not exist
            else {
                LogUtils.reportSuccess("user name is invalid or the pd is incorrect.");
                ToastUtil.showToast(activity.getString(R.string.error_cmd));
            }
            ProgressUtil.hideProgress();

        } else {
            ToastUtil.showToast(activity.getResources().getString(R.string.error_cmd));
        }

    }

    /**
     * 方法功能：验证登录密码
     */
    private static boolean validatePassword(Context context, String password) {
        String msg;
        if ("".equals(password)) {
            msg = context.getResources().getString(R.string.str_pd_empty_msg);
            ToastUtil.showToast(msg);
            return false;
        }
        if (password.length() < 6) {
            msg = context.getResources().getString(R.string.pd_length_msg);
            ToastUtil.showToast(msg);
            return false;
        }
        return true;

    }

    /**
     * <p>
     * Description: 密码框<p>
     * 
     * @param title hint text
     * @param title2 dialog title
     */
    protected void showPasswordDialog(String title, String title2) {
        Button yesButton;
        Button noButton;
        final Dialog dialog = new BaseDialog(activity, R.style.dialog);
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogLay = inflater.inflate(R.layout.edittext2_dialog, null);

        // 密码输入框
        LinearLayout layout = (LinearLayout) dialogLay.findViewById(R.id.mm_layout);
        TextView dialogTx = (TextView) dialogLay.findViewById(R.id.dialog_title);
        dialogTx.setText(title2);
        final EditText input = (EditText) dialogLay.findViewById(R.id.content_txt);

        input.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);
        TextView hintView = (TextView) dialogLay.findViewById(R.id.tips_hint);
        hintView.setText(title);
        TextView contentTx = (TextView) dialogLay.findViewById(R.id.tips_content);
        contentTx.setVisibility(View.GONE);
        dialog.setContentView(dialogLay);
        yesButton = (Button) dialogLay.findViewById(R.id.yes_button);
        LayoutUtil.adaptLayout(layout);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressUtil.showProgress(getResources().getString(R.string.setting_info), false);
                // Stored in the field because startLicenseLoad reads password from there.
                password = input.getText().toString();
                if (LicenseActivity.validatePassword(activity, password)) {
                    InputMethodManager imm =
                        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                    ProgressUtil.showProgress(activity.getResources().getString(R.string.data_dispose), false);
                    startLicenseLoad();
                    dialog.dismiss();
                } else {
                    ProgressUtil.hideProgress();
                }

            }
        });

        noButton = (Button) dialogLay.findViewById(R.id.no_button);
        noButton.setOnClickListener(new DismissClickListener(dialog));
        dialog.show();

    }

    /**
     * A static nested class that holds only the dialog, so it keeps no reference to the activity.
     */
    private static class DismissClickListener implements View.OnClickListener {

        private final Dialog dialog;

        private DismissClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }

    /**
     * <p>
     * Description: pull refresh. <p>
     * 
     * 
     * @see com.huawei.pv.inverterapp.ui.widget.MyListView.OnRefreshListener#onRefresh()
     * 
     */
    @Override
    public void onRefresh() {

        // The indicator appears even while a load is running; that load's refreshLicenseView then
        // hides it. A new load is queued only when refreshing is false.
        ProgressUtil.showProgress(getResources().getString(R.string.loading_msg), false);
        if (workHandler != null && !refreshing) {
            workHandler.removeCallbacks(runnable);
            workHandler.post(runnable);
        }
    }

    /**
     * <p>
     * Description: fetch loadmore. <p>
     * 
     * 
     */
    @Override
    public void onLoadMore() {
    }

    @Override
    protected void onActivityResult(int requestcode, int resultcode, Intent data) {
        super.onActivityResult(requestcode, resultcode, data);
        if (5 == requestcode) {
            Bundle bundle = null;

            if (data != null) {
                bundle = data.getExtras();
            }
            if (data != null && bundle != null) {
                path3 = bundle.getString("filePath");
            } else {
                path3 = "";
            }
            if (path3 != null && !TextUtils.isEmpty(path3)) {

                // pd is not shown on a finishing activity, but the upload still starts.
                if (pd != null && !activity.isFinishing()) {
                    pd.setCancelable(false);
                    pd.show();
                    pd.setProgress(0);

                    pd.setMessage(importingText + "(0" + percentSuffix);
                } else {
                    LogUtils.logInfo("ppppppppppppppp" + activity.getClass().getName());
                }
                startImport();
                // Raised for the import; onDestroy lowers it.
                MyApplication.setFlagC(true);
            }

        } else if (200 == requestcode) {
            String path2;

            if (data != null) {
                path2 = data.getStringExtra("selecetepath");
            } else {
                path2 = "";
            }

            // The chosen path goes under "path", the key LicenseFileChooseActivity receives from
            // the popup's first entry too.
            startFileChooser(esn, "path", path2, 5,
                LicenseFileChooseActivity.class);
        }
    }

    /**
     * Registers this activity and a new RequestQueue with UpgradeHandler and UpgradeController,
     * gives the upload thread the file and queues the first request. It also enables sending and
     * unpauses the controller, and starts the thread only after all of this is in place.
     */
    private void startImport() {
        InverterUpdateActivity.setBigPackage(false);

        UpgradeHandler.setListener(this);
        UpgradeController.setProgressListener(this);
        updownload = null;
        LogUtils.logInfo("kaishijiazai");
        importListener = new RequestQueue();
        UpgradeHandler.setSender(importListener);

        updownload = new FileUploadThread(activity, importListener);
        UploadRequest uploadRequest = new UploadRequest(11);
        updownload.setFile(path3, "0x80");
        LogUtils.logInfo("bbbbbbbbbbb>>>>>>>>>>>>>>" + loggerPath);
        importListener.putRequest2(uploadRequest);
        LogUtils.logInfo("cccccccccc<<<<<<<<<<" + uploadRequest);
        MyApplication.setCanSend(true);

        UpgradeController.getInstance();
        UpgradeController.setPaused(false);
        updownload.start();

    }

    /**
     * When an import exists, stops its timers and pauses the controller. Then it replaces any
     * showing error dialog, and shows the new one only if this screen is on top; otherwise sdialog
     * holds a dialog that was never shown.
     */
    private void showErrorDialog(String error) {
        if (updownload != null) {
            UpgradeTimer.stop();
            updownload.setRunning(false);
            updownload.stopTimer(true);
            UpgradeController.getInstance().stopTimer();
            UpgradeController.getInstance();
            UpgradeController.setPaused(true);
        }
        if (sdialog != null) {
            if (sdialog.isShowing()) {
                sdialog.dismiss();
            }
        }

        String recharge = activity.getString(R.string.dialog_title);

        // Passes the dialog title and then the error text to LoadingDialog2's constructor.
        sdialog = new ErrorDialog(this, recharge, error, false);
        sdialog.setCanceledOnTouchOutside(false);
        sdialog.setCancelable(false);
        if (InverterConfig.getCurrentActivity() != null
            && InverterConfig.getCurrentActivity() instanceof LicenseActivity) {
            sdialog.show();
        }
    }

    /**
     * Posts 33 so onLicenseLoaded and onImportFinished run on the UI thread; count is not read.
     */
    @Override
    public void reportRetry(int count) {
        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(33);
        }
    }

    @Override
    public void onProgress(String totalFiles, String percentage) {
        String time = "  " + percentage + " / " + totalFiles;
        Message msg = new Message();
        msg.obj = time;
        msg.what = 1000;
        if (messageHandler != null) {
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Registered through LocalBroadcastManager, so only broadcasts sent inside the app arrive;
     * onDestroy unregisters it.
     */
    private void registerReceiver() {
        receiver = new LicenseActivity.MyBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.huawei.error.msg");
        intentFilter.addAction("com.huawei.upgrade.timeout");
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        broadcastManager.registerReceiver(receiver, intentFilter);
    }

    /**
     * Turns the error action into message 400 carrying "info_error" and "code_error", and the
     * timeout action into message 40. The filter admits only these two actions; a message whose
     * what stayed 0 would be handled as a list refresh.
     */
    public class MyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Message msg = new Message();

            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (action != null && action.equals("com.huawei.error.msg")) {
                String error = intent.getStringExtra("error");
                String errorCode = intent.getStringExtra("error_code");
                Bundle bundle = new Bundle();
                bundle.putString("info_error", error);
                bundle.putString("code_error", errorCode);
                msg.setData(bundle);
                msg.what = 400;
            } else if (action != null && action.equals("com.huawei.upgrade.timeout")) {
                msg.what = 40;
            }
            if (messageHandler != null) {
                messageHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Confirming only closes the dialog; nothing else follows.
     */
    private static class ErrorDialog extends LoadingDialog2 {
        private ErrorDialog(Context context, String customMessage, String singleBtnStr, boolean doubleBtnFlag) {
            super(context, customMessage, singleBtnStr, doubleBtnFlag);
        }

        @Override
        public void onConfirm() {
            dismiss();
        }
    }

    /**
     * Stops the upgrade timer once the import has succeeded, then toasts the success.
     */
    private void onLicenseLoaded() {
        UpgradeTimer.stop();
        ToastUtil.showLongToast(activity.getResources().getString(R.string.license_load_success));
    }

    /**
     * Clearing receiver makes a second call do nothing.
     */
    private void unregisterReceiver() {
        if (broadcastManager != null && receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Quitting the looper drops loads still queued; a load already inside readWithRetry finishes
     * first. The import is stopped and flag C is lowered before the receiver is removed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (workHandler != null) {
            workHandler.getLooper().quit();
        }
        if (updownload != null) {
            updownload.stopTimer(true);
            updownload.interrupt();
            updownload = null;
        }
        MyApplication.setFlagC(false);
        unregisterReceiver();
    }

    /**
     * onKeyDown consumes every key, back included, so the dialog can't be dismissed by keys.
     */
    private static class KeyBlockingDialog extends LoadingDialog {

        private KeyBlockingDialog(Context context, boolean isShowProgress) {
            super(context, isShowProgress);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {

            return true;
        }

    }

    /**
     * A focusable popup centred over the license layout, inflated anew each time; initUpdatePopup
     * wires its file-source choices.
     */
    private void showUpdatePopup() {
        final View popupView = LayoutInflater.from(this).inflate(R.layout.inverter_update_pop, null);
        updatePopup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, true);
        updatePopup.setBackgroundDrawable(new BitmapDrawable());
        updatePopup.setOutsideTouchable(true);
        initUpdatePopup(popupView);
        updatePopup.showAtLocation(licenseLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * The fixed 400×200 params are replaced by screen-derived ones. On a 1080×1920 screen the
     * width is 1080 minus scaleSize(50) and the height is 1920 / 5 = 384; integer division rounds
     * down, so 1918 gives 383.
     */
    private void initUpdatePopup(View popupView) {
        updatePopupBody = (RelativeLayout) popupView.findViewById(R.id.inverter_update_pop);

        LayoutUtil.adaptLayout(updatePopupBody);
        updatePopupBody.setLayoutParams(new LinearLayout.LayoutParams(400, 200));

        // 获取手机的分辨率
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int phoneWidth = dm.widthPixels;
        int phoneHeigh = dm.heightPixels;

        ViewGroup.LayoutParams params = updatePopupBody.getLayoutParams();
        params.width = phoneWidth - LayoutUtil.scaleSize(50);
        params.height = phoneHeigh / 5 * 1;
        updatePopupBody.setLayoutParams(params);

        updateOverLayout = (RelativeLayout) popupView.findViewById(R.id.inverter_update_pop_over);
        updateNotOverLayout = (RelativeLayout) popupView.findViewById(R.id.inverter_update_pop_notover);
        updateNotOverLayout2 = (RelativeLayout) popupView.findViewById(R.id.inverter_update_pop_notover2);

        notOverName1 = (TextView) popupView.findViewById(R.id.inverter_update_pop_notover_name1);
        notOverName2 = (TextView) popupView.findViewById(R.id.inverter_update_pop_notover_name2);

        StoragePathManager manager = StoragePathManager.getInstance();
        // Scans storage first; a non-null external path reveals the third entry and sets its two
        // labels.
        manager.startScan(getApplicationContext());
        updateDirectory = manager.getExternalPath();
        if (updateDirectory != null) {

            updateNotOverLayout2.setVisibility(View.VISIBLE);
            notOverName1.setText(getResources().getString(R.string.search_inone_file1));
            notOverName2.setText(getResources().getString(R.string.search_inone_file2));

        }
        // The first entry goes straight to the license file chooser (request 5). The other two
        // open UpdateFileManagerActivity with "type" "0" or "1" (request 200).
        updateOverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFileChooser(esn, "path", "",
                    5, LicenseFileChooseActivity.class);
            }
        });

        updateNotOverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFileChooser(esn, "type", "0", 200,
                    UpdateFileManagerActivity.class);
            }
        });

        updateNotOverLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFileChooser(esn, "type", "1", 200,
                    UpdateFileManagerActivity.class);
            }
        });
    }

    /**
     * Closes the popups, then starts cls for a result with the ESN and one extra whose key is
     * type; onActivityResult branches on code.
     */
    private void startFileChooser(String esn, String type, String path, int code, Class<?> cls) {
        dismissPopups();
        Intent intent = new Intent(activity, cls);
        intent.putExtra("esn", esn);
        intent.putExtra(type, path);
        startActivityForResult(intent, code);
    }

    private void dismissPopups() {
        if (updatePopup != null && updatePopup.isShowing()) {
            updatePopup.dismiss();
        }
        if (licensePopup != null && licensePopup.isShowing()) {
            licensePopup.dismiss();
        }
    }

    /**
     * Maps 1 to "1", 2 to "10", 3 to "30", 4 to "60" and any other value to "10"; startLicenseLoad
     * puts the text between user_locked and user_locked1.
     */
    private String getTimeOption(final int pin) {
        String time = null;
        switch (pin) {
            case 1:
                time = "1";
                break;
            case 2:
                time = "10";
                break;
            case 3:
                time = "30";
                break;
            case 4:
                time = "60";
                break;
            default:
                time = "10";
                break;
        }
        return time;
    }

    /**
     * Upload messages are not shown on this screen.
     */
    @Override
    public void reportMessage(String message) {
    }

    /**
     * Stage changes don't affect this screen; progress arrives through onProgress instead.
     */
    @Override
    public void reportStage(int stage) {
    }

    /**
     * The file is on the device (the handler reports a finished transfer here): the activation
     * request follows, as the import dialogs send it, and the device's answer ends the import
     * through reportRetry.
     */
    @Override
    public void reportProgress(int progress) {
        if (importListener != null) {
            importListener.putRequest2(new UploadRequest(14));
        }
    }

    /**
     * Activation counts are not used here; the import ends through reportRetry.
     */
    @Override
    public void reportActivation(int total, int current, int index) {
    }

    /**
     * Deactivation counts are not used by this screen.
     */
    @Override
    public void reportDeactivation(int total, int current, int index) {
    }
}
