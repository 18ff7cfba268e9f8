/*
 * Runs the device firmware-upgrade screen. It finds zip upgrade packages on storage, lets the user
 * pick one, unzips it, and compares each component's target version with versions read from the
 * device. It then sends the files and an activation command through a RequestQueue that a
 * FileUploadThread drains. Background threads do the register reads, storage scans and xml
 * filtering, and report back only through numbered Handler messages; the Handler owns every UI
 * change and the upload state machine. Listener callbacks and local broadcasts are both turned
 * into the same message codes. Static flags for mbus mode, big-package mode and sending state are
 * shared through static setters, and initUpgradeSession must have wired the queue and uploader
 * before any upload message is handled.
 */
package com.huawei.pv.inverterapp.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.huawei.base.modbus.heartbeat.core.HeartbeatManager;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.UpgradeZipBean;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.protocol.request.task.FileUploadThread;
import com.huawei.pv.inverterapp.protocol.request.task.RequestQueue;
import com.huawei.pv.inverterapp.protocol.request.task.UploadRequest;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeController;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeHandler;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeListener;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeTimer;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.adapter.UpdatePackageAdapter;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog2;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog4;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.dialog.TwoButtonDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.PIDMainActivity;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.StoragePathManager;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.UpgradeFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Upgrade main interface
 */
public class InverterUpdateActivity extends BaseActivity
    implements UpgradeListener, UpgradeController.ProgressListener,
    LoadingDialog4.CancelListener {
    /**
     * Set in initViews from the intent's UPDATE_TYPE extra and reset on each create. It is static
     * so that the static setSendingState can decide whether to switch the frame head. When true it
     * also disables version-mismatch filtering, hides rows 2 to 6 of the compare dialog and forces
     * big-package mode off.
     */
    private static boolean mIsMbusUpdate;
    /**
     * Frame head saved from FrameHead.getHead() when an mbus session starts. readMbusVersion,
     * setSendingState(false), the progress dialog's dismiss listener and onDestroy switch the head
     * back to this value after using -7.
     */
    private static byte mbusUpdateMode = 1;
    /**
     * Chooses between the big-package path (start request 110, setFileDetails, loadPackageFrame
     * through message 0) and the per-file path (start request 9, UploadRequest 8 per file). After
     * the version reads it is set from cached capability bit 22, it is forced false for mbus, and
     * it can be overwritten through setBigPackage.
     */
    private static boolean bigPackageFlag;
    /**
     * Extraction folder for package contents. Both getEquipCode and the confirm button unzip whole
     * packages into it, and parseVersionXml, setFile and setFileDetails read files through this
     * prefix plus the bean's relative path.
     */
    private static String upgradePathPrefix = "";
    /**
     * Mirrors the last setSendingState call. handleActiveState uses it so that a repeated status-1
     * result outside mbus does not start a second send while one is running.
     */
    private static boolean isSending;
    private static int lastLoadProgress;
    /**
     * Lets the back key open only one cancel dialog. KeyCancelListener clears it when the dialog
     * is shown, and either dialog button sets it back to true.
     */
    private static boolean cancelEnabled = true;

    /**
     * Second '#' field of a big-package status string. In handleActiveState, 1 and 0 set
     * FileUploadThread.setUploading to true and false before the next file is sent; -1 leaves it
     * as it is.
     */
    private static int upgradeTypeFlag = -1;

    private TipDialog searchDialog;
    /**
     * Remembers found package paths under the keys sunAppPackage0, sunAppPackage1 and so on.
     * initUpgradeSession reads them in order and stops at the first empty key or at 500, and
     * selectPackage removes keys whose files have gone.
     */
    private SharedPreferences updatePrefs;
    /**
     * Device type from MyApplication.getDeviceType, read in initUpgradeSession. It picks
     * productCode and enables the extra name rules in isUsablePackage and saveUsablePackage; it is
     * 0 until that thread has run.
     */
    private int inverterType;
    private Button startSearchButton;
    private ImageView backIcon = null;
    private TextView titleView = null;
    private TextView currentVersionView = null;

    /**
     * Beans parsed from the package xml. Entry 0 supplies the package version (handleVersionQuery,
     * readTargetVersion) and files are loaded from entry loadCount + 1 on, so the confirm button
     * accepts only lists of two or more.
     */
    private ArrayList<UpgradeZipBean> zipList = null;
    /**
     * Index into zipList used only by officialUpdate and sendNextUpgradeFile; it restarts at 0 on
     * each start request.
     */
    private int upgradeIndex = 0;
    /**
     * Number of sub-files handled so far. Both the confirm button and officialUpdate read entry
     * loadCount + 1, so the confirm button resets it to 0 for every new package.
     */
    private int loadCount = 0;
    /**
     * Last stage status from a listener callback or broadcast. handleSendResult reads it as 0, 1
     * or 2 and handleActiveState as 0 to 3; the same field serves both, because each message is
     * read right after the status is stored.
     */
    private int upgradeStatus = -1;
    /**
     * Size of zipList, set in officialUpdate. Comparisons use packageCount - 1, the number of
     * sub-files once entry 0 is left out.
     */
    private int packageCount = 0;
    /**
     * Version-poll counter shared by checkVersionResult, ProgressCheckTask and handleVersionQuery.
     * Polling runs only while it is between 0 and 15; resetTimer(true) parks it at -20, outside
     * that window.
     */
    private int timeoutCounter = 0;
    private int lastPercent = 0;
    /**
     * Counts progress reports whose percent equals lastPercent. The case 10 branches fail the
     * upgrade once it reaches 100 and reset it on any change.
     */
    private int sameProgressCount = 0;
    private String sdCardPath = "";
    private String selectedPath = "";
    private String notNeededText = "";
    private String needButText = "";
    /**
     * Upload worker created and started in initUpgradeSession; it is fed through upgradeChannel,
     * and setFileInfo, setFile and setFileDetails tell it which file the next request refers to.
     */
    private FileUploadThread upgradeSender = null;
    /**
     * Queue shared with UpgradeHandler.setSender and the upload worker. Every start, load and
     * activation request is added through putRequest2.
     */
    private RequestQueue upgradeChannel = null;
    private TextView progressText = null;
    /**
     * 升级进度条包名
     */
    private TextView progressCurrentText = null;
    private ProgressBar progressBar = null;
    /**
     * Lets the per-file success branch post delayed message 500 only once for the life of the
     * activity.
     */
    private boolean progressDismissed = false;
    private LinearLayout mainLayout = null;
    private List<Map<String, String>> packageList = null;
    private List<String> packagePaths = null;
    private UpdatePackageAdapter packageAdapter = null;
    private ListView packageListView = null;
    private TextView noPackageView = null;
    private StoragePathManager storageHelper = null;
    private RegisterData versionResult = null;
    /**
     * Per-row "no upgrade needed" flags, filled by the setVersion*View methods and read by
     * refreshUpgradeViews, the next button and sendNextUpgradeFile. When all the relevant flags
     * are true, the next button just closes the compare dialog.
     */
    private boolean fwUpgradeDone = false;
    private boolean b4UpgradeDone = false;
    private boolean b0UpgradeDone = false;
    private boolean b1UpgradeDone = false;
    private boolean b2UpgradeDone = false;
    private boolean d0UpgradeDone = false;
    /**
     * Allows one result dialog at a time; see showDialogMsg for when it is cleared and set.
     */
    private boolean canShowDialog = true;
    private Button nextButton = null;
    private Dialog progressDialog = null;
    private CustomViewDialog2 zipDialog = null;
    private CustomViewDialog2 upgradeDialog = null;
    private CustomViewDialog2 versionDialog = null;
    private TipDialog errorDialog = null;
    private TipDialog cancelDialog = null;
    private MyBroadCastReceiver receiver = null;
    private LocalBroadcastManager localBroadcastManager = null;
    private Timer timer = null;
    private ProgressCheckTask timerTask = null;
    /**
     * Lowercase code that a package file name must contain for isUsablePackage to accept it;
     * initUpgradeSession replaces it according to the device type.
     */
    private String productCode = "sun2000v";
    /**
     * Set on any success path. After it is set, OK on a non-retry result dialog exits the app.
     */
    private boolean upgradeSucceeded = false;
    /**
     * Cleared while selectPackage runs so that a second item click arriving during that call is
     * ignored.
     */
    private boolean itemClickEnabled = true;
    /**
     * Component versions read in initUpgradeSession for rows 2 to 6 of the compare dialog. Login
     * mode 2 and mbus sessions leave versionResult5 null, which keeps the D0 row hidden.
     */
    private RegisterData monitorVersionResult;
    private RegisterData versionResult2;
    private RegisterData versionResult3;
    private RegisterData versionResult4;
    private RegisterData versionResult5;
    private TextView dataView1;
    private TextView dataView2;
    private TextView dataView3;
    private TextView dataView4;
    private TextView dataView5;
    private TextView dataView6;
    private TextView targetView1;
    private TextView targetView2;
    private TextView targetView3;
    private TextView targetView4;
    private TextView targetView5;
    private TextView targetView6;
    private TextView dataView6Label;
    private RelativeLayout layout6;
    private RelativeLayout layout2;
    private RelativeLayout layout3;
    private RelativeLayout layout4;
    private RelativeLayout layout5;
    private ImageView statusIcon1;
    private ImageView statusIcon2;
    private ImageView statusIcon3;
    private ImageView statusIcon4;
    private ImageView statusIcon5;
    private ImageView statusIcon6;
    /**
     * Per-type target versions, cleared and refilled by filterUpgradeBeans; FF comes from the
     * bean's getVersion and the others from getSoftwareVersion. readTargetVersion sets only FF.
     */
    private String targetVersionFF;
    private String targetVersionB4;
    private String targetVersionB0;
    private String targetVersionB1;
    private String targetVersionB2;
    private String targetVersionD0;
    /**
     * Reads the register that searchRunnable uses as the device's equipChrtCode.
     */
    private RegisterReader2 deviceRequestHelper = null;
    /**
     * When non-null, only packages whose xml's first bean carries the same code are shown or kept.
     * It is nulled for mbus and keeps its previous value when the read fails.
     */
    private String equipChrtCode = null;
    /**
     * True makes a search scan sdCardPath and the external path. False makes it scan only
     * selectedFilePath, the location returned by the file picker.
     */
    private boolean useSearchedPackage = true;
    private String selectedFilePath = "";
    private PopupWindow popupWindow = null;
    RelativeLayout popupLayout = null;
    RelativeLayout popupOverLayout = null;
    RelativeLayout popupNotOverLayout = null;
    RelativeLayout popupNotOverLayout2 = null;
    TextView popupName1 = null;
    TextView popupName2 = null;
    /**
     * Ten type-code and equipment-type pairs read from v3 equipment. filterBeans uses them to drop
     * package entries built for another equipment type; the list stays null on other equipment.
     */
    private List<UpgradeZipBean> upgradeBeanListV3 = null;
    /**
     * Searches the storage for upgrade packages
     */
    private Runnable searchRunnable = new Runnable() {
        // Runs on searchThread. ProgressUtil is hidden on every exit path, including the
        // no-storage path, so the search progress never stays up after the run.
        public void run() {
            if (!FileUtils.isExternalStorageMounted()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ToastUtil
                            .showLongToast(getResources().getString(R.string.nosdcard));
                        ProgressUtil.hideProgress();
                    }
                });
            } else {
                // Non-mbus searches first read one register at 30110 into equipChrtCode, so that
                // saveUsablePackage and filterByEquipCode can keep only packages with the same
                // code. It is also copied to MyApplication.publicText.
                if (!mIsMbusUpdate) {
                    // Get equipment code
                    RegisterData data = deviceRequestHelper.readRegisterByAddress(
                        InverterUpdateActivity.this, 30110, 1, 1, 1);
                    if (data != null && data.isSuccess()) {
                        equipChrtCode = data.getData();
                        MyApplication.publicText = equipChrtCode;
                        LogUtils.logInfo("equipChrtCodeFromeJK:" + equipChrtCode);
                    }
                } else {
                    equipChrtCode = null;
                }
                // The default root is always scanned, and then the external path if
                // StoragePathManager returns one. searchFiles skips paths already in packagePaths,
                // so a file reachable from both roots is added once.
                if (useSearchedPackage) {
                    searchPackages(sdCardPath, "zip", true);
                    selectedPath = storageHelper.getExternalPath();
                    if (selectedPath != null) {
                        searchPackages(selectedPath, "zip", true);
                    }
                } else {
                    searchPackages(selectedFilePath, "zip", true);
                }
                // Needed even though saveUsablePackage already checks codes: addPackageIfValid
                // puts every name-valid path into packagePaths whatever its code, and this pass
                // removes the ones that do not match before they are saved.
                filterByEquipCode();
                // Message 201 (the end-of-search toast) is sent only while the progress is still
                // showing. A search that was cancelled hides the progress first, so it ends
                // without that toast.
                if (ProgressUtil.isShowing()) {
                    if (handler != null) {
                        handler.sendEmptyMessage(201);// 搜索结束Toast
                    }
                }
                // Writes the final packagePaths to prefs; a cancel that interrupted this thread
                // can stop the write early (see saveSearchedPaths).
                saveSearchedPaths();
                ProgressUtil.hideProgress();
            }
        }
    };
    private Thread searchThread = null;
    private Thread versionThread = null;

    /**
     * The prefix is static, so it holds for every later instance until onCreate sets it again.
     */
    public static void setUpgradePathPrefix(String param) {
        InverterUpdateActivity.upgradePathPrefix = param;
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Reset on each create so that a fresh upgrade can post the delayed finish message again.
        progressDismissed = false;
        initViews();
        deviceRequestHelper = new RegisterReader2();
        bindBackButton();
        // Mode 0 is Context.MODE_PRIVATE.
        updatePrefs = getSharedPreferences("update_package", 0);
        notNeededText = getResources().getString(R.string.upgrade_not_need);
        needButText = getResources().getString(R.string.upgrade_need_but);
        // getPath2 plus a trailing '/' becomes the default search root, and the extraction folder
        // is placed under it.
        sdCardPath = StoragePathManager.getInstance().getPath2() + "/";
        // The directory where the decompressed files are placed
        InverterUpdateActivity.setUpgradePathPrefix(sdCardPath + File.separator
            + "temp_udpate_huawei/");
        // Shared instance; startScan runs before getExternalPath is read by a search or by the
        // popup.
        storageHelper = StoragePathManager.getInstance(); // get singleton
        storageHelper.startScan(this.getApplicationContext());
        // Must come last, because it uses the views, the prefs and the paths set above.
        initUpgradeSession();
    }

    private void bindBackButton() {
        BackClickListener backClickListener = new BackClickListener();
        backIcon.setOnClickListener(backClickListener);
    }

    private void initViews() {
        setContentView(R.layout.inverter_update_new);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        /**
         * 布局自适应
         */
        LayoutUtil.adaptLayout(mainLayout);
        // The field is static, so without this reset a plain upgrade opened after an mbus one
        // would still behave as mbus.
        mIsMbusUpdate = false;
        Intent intent = getIntent();
        if (intent != null && "mbusUpdate".equals(intent
            .getStringExtra("UPDATE_TYPE"))) {
            mIsMbusUpdate = true;
        }
        LogUtils.logInfo("mIsMbusUpdateFlag :" + mIsMbusUpdate);
        backIcon = (ImageView) findViewById(R.id.head_layout_id).findViewById(
            R.id.back_bt);
        titleView = (TextView) findViewById(R.id.title_view);
        packageListView = (ListView) findViewById(R.id.package_list);
        // The current frame head is saved before anything switches it to -7, so every later
        // restore goes back to this value.
        if (mIsMbusUpdate) {
            titleView.setText(R.string.mbus_update);
            mbusUpdateMode = FrameHead.getHead(); // save the current frame head mode
        }
        else {
            // Login mode 2 also changes which registers initUpgradeSession reads for the current
            // versions.
            if (2 == MyApplication.getLoginMode()) {
                titleView.setText(R.string.pid_update);
            }
            else {
                titleView.setText(R.string.inverter_update);
            }
        }
        currentVersionView = (TextView) findViewById(R.id.current_version);
        startSearchButton = (Button) findViewById(R.id.start_search);
        noPackageView = (TextView) findViewById(R.id.no_package);
        noPackageView.setVisibility(View.GONE);
        // The search button opens the popup that chooses where to search; the search itself starts
        // from the popup's options.
        startSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                showUpdatePopup();
            }
        });
        // Item clicks are dropped by ClickDebouncer and by itemClickEnabled before selectPackage
        // runs.
        packageListView
            .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> paramAnonymousAdapterView,
                    View paramAnonymousView, int position, long paramAnonymousLong) {
                    if (ClickDebouncer.isRapidClick()) {
                        return;
                    }
                    // One activity cannot respond to a quick double click
                    if (!itemClickEnabled) {
                        return;
                    }

                    // selectPackage runs synchronously on the UI thread, so the flag blocks only
                    // clicks delivered while that call is still running.
                    itemClickEnabled = false;
                    selectPackage(position);
                    itemClickEnabled = true;
                }

                // Stops any version-poll timer (counter back to 0) and unpauses UpgradeController
                // before a new package is looked at.
                private void selectPackage(int position) {
                    resetTimer(false);
                    UpgradeController.setPaused(false);
                    // Three outcomes: without storage, a toast only; a row whose file no longer
                    // exists is pruned from prefs and from the list; otherwise the package opens
                    // in openPackage.
                    if (!FileUtils.isExternalStorageMounted()) {
                        ToastUtil.showToast(getResources().getString(
                            R.string.nosdcard));
                    } else if (position < packageList.size() && !(new File(packageList
                        .get(position).get("path")).exists())
                        && updatePrefs != null) {
                        // Checks all 500 slots without stopping at a gap, and removes each key
                        // whose path points to a file that no longer exists; each removal is
                        // committed on its own.
                        for (int i = 0; i < 500; i++) {
                            String filePath = updatePrefs.getString(
                                "sunAppPackage" + i, null);
                            if (!TextUtils.isEmpty(filePath)
                                && !(new File(filePath)).exists()) {
                                SharedPreferences.Editor editor = updatePrefs
                                    .edit();
                                editor.remove("sunAppPackage" + i);
                                editor.commit();
                            }
                        }
                        // Only packageList loses the row; packagePaths is left as it is until the
                        // next search or load rebuilds it.
                        packageList.remove(position);
                        packageAdapter.notifyDataSetChanged();
                        ToastUtil.showToast(getResources().getString(
                            R.string.upgrade_invalid_package));
                    } else {
                        openPackage(position);

                    }
                }

                // Rejects packages that AttrRangeService.isFileTooLarge(file, 2) flags. Otherwise
                // it shows the dialog listing the package's entries, building it only when no zip
                // dialog exists yet.
                private void openPackage(int position) {
                    String file = packageList.get(position).get("path");
                    boolean isTooLarge = new AttrRangeService(
                        InverterUpdateActivity.this,
                        InverterUpdateActivity.this)
                            .isFileTooLarge(file, 2);
                    LogUtils.logInfo(
                        "######0000 select an update package.... isTooLarge = "
                            + isTooLarge);
                    if (isTooLarge) {
                        ToastUtil.showToast(
                            getResources().getString(R.string.update_file_large));
                    }
                    else {
                        LogUtils.logInfo(
                            "######1111 select an update package.... dialogZip = "
                                + zipDialog);
                        // The dismiss listener nulls zipDialog, so the next pick rebuilds the
                        // dialog and binds the buttons to the new file.
                        if (zipDialog == null) {
                            LogUtils.logInfo(
                                "######2222 select an update package....");
                            View dialogView = LayoutInflater
                                .from(InverterUpdateActivity.this)
                                .inflate(R.layout.dialog, null);
                            Display display = getWindowManager()
                                .getDefaultDisplay();
                            ListView listView = (ListView) dialogView
                                .findViewById(R.id.lv_remain_item);
                            // The first unzip, with false and an empty folder, only returns entry
                            // names. A null result rejects the package before any dialog is built.
                            List<String> unzipFileName = UpgradeFileUtil
                                .unzipFile(file, false, ""); // you can see the decompressed file name
                            if (unzipFileName == null) {
                                ToastUtil.showToast(
                                    getResources().getString(R.string.upgrade_invalid_package));
                                return;
                            }
                            List<Map<String, String>> ziplist = new ArrayList<Map<String, String>>();
                            // Each entry is split on '#': the first part is shown as the name, and
                            // the second part plus a fixed suffix fills the path column.
                            for (String fileName : unzipFileName) {
                                Map<String, String> show = new HashMap<String, String>();
                                String[] split = fileName.split("#");
                                show.put("name", split[0]);
                                show.put("path", split[1] + "\bbyte");
                                ziplist.add(show);
                            }
                            SimpleAdapter simpleAdapter = new SimpleAdapter(
                                InverterUpdateActivity.this, ziplist,
                                R.layout.dialog_item,
                                new String[] { "name", "path" },
                                new int[] { R.id.name, R.id.path });
                            listView.setAdapter(simpleAdapter);
                            Button yesButton = (Button) dialogView
                                .findViewById(R.id.yes);
                            Button noButton = (Button) dialogView
                                .findViewById(R.id.no);
                            yesButton.setVisibility(View.VISIBLE);
                            noButton.setVisibility(View.VISIBLE);
                            bindConfirmButton(file, unzipFileName, yesButton);
                            bindCancelButton(noButton);
                            zipDialog = new CustomViewDialog2(
                                InverterUpdateActivity.this,
                                getString(R.string.showzip), dialogView, true); // Display file list
                            WindowManager.LayoutParams lp = zipDialog
                                .getWindow().getAttributes();
                            // Makes the dialog as wide as the display.
                            lp.width = display.getWidth();
                            zipDialog.getWindow().setAttributes(lp);
                            zipDialog
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface param1DialogInterface) {
                                        zipDialog = null;
                                    }
                                });
                            zipDialog.setCancelable(true);
                        }
                        // Closes the version-compare dialog so that only the file list is on
                        // screen.
                        if (versionDialog != null && versionDialog.isShowing()) {
                            versionDialog.dismiss();
                        }
                        zipDialog.show();
                    }
                }

                // OK starts the real extraction. It finds the xml entry, unzips everything into
                // upgradePathPrefix, parses zipList and hands off to readTargetVersion or
                // filterUpgradeBeans, which both end in message 90.
                private void bindConfirmButton(String file,
                    List<String> unzipFileName, Button confirmButton) {
                    confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View paramAnonymousView) {
                            if (ClickDebouncer.isRapidClick()) {
                                return;
                            }
                            String xmlConfigFile = "";
                            // Keeps the first result that contains "xml". If no entry matches, the
                            // last result stays; an empty one is rejected below.
                            for (String fileName : unzipFileName) {
                                xmlConfigFile = UpgradeFileUtil
                                    .findMatchingFileName(fileName, "xml");
                                if (xmlConfigFile.contains("xml")) {
                                    break;
                                }
                            }
                            if (xmlConfigFile.equals("")) {
                                zipDialog.dismiss();
                                zipDialog = null;
                                ToastUtil.showToast(
                                    getResources().getString(R.string.upgrade_invalid_package));
                            }
                            else {
                                // Both counters restart for the new package, since officialUpdate
                                // and sendNextUpgradeFile index zipList from them.
                                loadCount = 0;
                                upgradeIndex = 0;
                                // The second unzip, with true, extracts every file into the prefix
                                // folder so that parseVersionXml and the uploader can read them.
                                if (UpgradeFileUtil.unzipFile(file, true,
                                    InverterUpdateActivity.upgradePathPrefix) != null) { // decompress all files of the package
                                    String upgradeConfigFile = InverterUpdateActivity.upgradePathPrefix
                                        + xmlConfigFile;
                                    zipList = UpgradeFileUtil
                                        .parseVersionXml(upgradeConfigFile);
                                    // Fewer than two beans means there is no sub-file after entry
                                    // 0, so the package is rejected and the dialog closed.
                                    if (zipList != null && zipList.size() >= 2) {
                                        // mbus takes its single target from entry 0; other
                                        // sessions fill all six targets and apply v3 filtering.
                                        // The zip dialog stays open until showVersionCompareDialog
                                        // closes it.
                                        if (mIsMbusUpdate) {
                                            readTargetVersion();
                                        }
                                        else {
                                            // Filter upgrades
                                            filterUpgradeBeans();
                                        }
                                    }
                                    else {
                                        ToastUtil.showToast(getResources().getString(
                                            R.string.upgrade_invalid_package));
                                        zipDialog.dismiss();
                                        zipDialog = null;
                                    }
                                }
                                else {
                                    ToastUtil.showToast(getResources().getString(
                                        R.string.upgrade_invalid_package));
                                    zipDialog.dismiss();
                                    zipDialog = null;
                                }
                            }
                        }
                    });
                }

                // Cancel only closes the list; nothing is extracted.
                private void bindCancelButton(Button cancelButton) {
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View paramAnonymousView) {
                            if (ClickDebouncer.isRapidClick()) {
                                return;
                            }
                            zipDialog.dismiss();
                            zipDialog = null;
                        }
                    });
                }
            });
    }

    /**
     * Filter and compare equipment codes
     */
    private void filterByEquipCode() {
        // Does nothing when no device code is known. Otherwise each listed path is fully unzipped
        // again through getEquipCode, and it is removed unless the code it yields equals
        // equipChrtCode; a package that fails to unzip yields "" and is removed.
        if (equipChrtCode != null) {
            Iterator<String> iterator = packagePaths.iterator();
            while (iterator.hasNext()) {
                // Thread.interrupted clears the flag. After an early return here, the
                // saveSearchedPaths call that follows no longer sees the interrupt and commits the
                // partly filtered list.
                if (Thread.interrupted()) {
                    return;
                }
                String fileName = iterator.next();
                String packEquipCode = getEquipCode(fileName);
                // compare
                if (!equipChrtCode.equals(packEquipCode)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Read from file
     */
    private String getEquipCode(String fileName) {
        // Extracts the whole package into upgradePathPrefix to read its xml. Returns the first
        // bean's equipment code, or "" when the package does not unzip or the xml gives no
        // beans. It runs for each candidate during a search with a known code, so each candidate
        // is fully unzipped.
        String equipChrtCode = "";
        List<String> fullNames = new ArrayList<String>();
        fullNames = UpgradeFileUtil.unzipFile(fileName, true, upgradePathPrefix);
        if (fullNames == null) {
            return equipChrtCode;
        }
        String xmlFile = "";
        for (String fullName : fullNames) {
            xmlFile = UpgradeFileUtil.findMatchingFileName(fullName, "xml");
            if (xmlFile.contains("xml")) {
                break;
            }
        }
        String xmlPath = upgradePathPrefix + xmlFile;
        ArrayList<UpgradeZipBean> beans = UpgradeFileUtil.parseVersionXml(xmlPath);
        // Only the first bean's code counts; later beans are not examined.
        if (beans != null && beans.size() > 0) {
            equipChrtCode = beans.get(0).getEquipChrtCode();
        }
        LogUtils.logInfo("equipChrtCode:" + equipChrtCode);
        return equipChrtCode;
    }

    /**
     * Starts a new package search in the background
     */
    private void startSearchPackages() {
        // A fresh list and adapter drop both the rows of an earlier search and the rows loaded
        // from prefs. packagePaths restarts empty as well and is rewritten in full at the end of
        // the search.
        packageList = new ArrayList<Map<String, String>>();
        packagePaths = new ArrayList<String>();
        packageAdapter = new UpdatePackageAdapter(this, packageList);
        packageListView.setAdapter(packageAdapter);
        // The progress must stay visible during the search: searchFiles stops walking directories
        // once ProgressUtil.isShowing() is false, and the cancel dialog hides it for that reason.
        ProgressUtil.showProgressWithFlags(
            getResources().getString(R.string.search_package_hint), true, true);
        // searchFiles checks this field for an interrupt, so it is assigned before the thread
        // starts.
        searchThread = new Thread(searchRunnable);
        searchThread.start();
    }

    /**
     * Loads the previously saved packages and reads the current device versions
     */
    private void initUpgradeSession() {
        // Shows the loading progress; the background thread below hides it when the version reads
        // end.
        ProgressUtil.showProgress(
            getResources().getString(R.string.loading_data), false);
        // Starts from the not-sending state, so the heartbeat runs and an mbus session uses its
        // saved frame head.
        setSendingState(false);
        // Wires the upload pipeline once per screen: listener callbacks come back to this
        // activity, and FileUploadThread drains the queue that officialUpdate, loadPackageFrame,
        // sendNextUpgradeFile and sendActivation fill.
        UpgradeHandler.setListener(this);
        upgradeChannel = new RequestQueue();
        UpgradeHandler.setSender(upgradeChannel);
        upgradeSender = new FileUploadThread(this, upgradeChannel);
        upgradeSender.start();
        UpgradeController.setProgressListener(this);
        // The list is filled from saved prefs below, before any search runs.
        packageList = new ArrayList<Map<String, String>>();
        packagePaths = new ArrayList<String>();
        packageAdapter = new UpdatePackageAdapter(this, packageList);
        packageListView.setAdapter(packageAdapter);
        // The register reads block, so they run here; results reach the UI only through handler
        // messages or runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                waitForReadEnd();
                inverterType = MyApplication.getDeviceType();
                // The device type selects the product code that isUsablePackage requires in file
                // names; unlisted types keep the generic default.
                switch (inverterType) {
                    case 1:
                    case 5:
                        productCode = "sun2000v200r002";
                        break;
                    case 2:
                        productCode = "sun2000v200r001c02";
                        break;
                    case 3:
                        productCode = "sun2000v200r001";
                        break;
                    case 4:
                        productCode = "sun2000v100r001";
                        break;
                    case 6:
                        productCode = "sun2000hav100r001";
                        break;
                    case 7:
                        productCode = "smartpid2000";
                        break;
                    case 8:
                        productCode = "sun2000v200r002c20";
                        break;
                    case 10:
                        productCode = "sun2000";
                        break;
                    default:
                        productCode = "sun2000v";
                        break;
                }
                // mbus sessions use their own product code whatever the device type is.
                if (mIsMbusUpdate) {
                    productCode = "sun2000v100r001c72";
                }
                boolean isSDCardMounted = FileUtils.isExternalStorageMounted();
                if (!isSDCardMounted) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ToastUtil.showToast(
                                getResources().getString(R.string.nosdcard));
                            ProgressUtil.hideProgress();
                        }
                    });
                } else {
                    // Reads saved paths in key order; setting i to 500 ends the loop at the first
                    // empty key, and a path stored twice is kept once.
                    List<String> storedPaths = new ArrayList<String>();
                    for (int i = 0; i < 500; i++) {
                        String path = updatePrefs.getString(
                            "sunAppPackage" + i, null);
                        if (TextUtils.isEmpty(path)) {
                            i = 500;
                        } else {
                            if (!storedPaths.contains(path)) {
                                storedPaths.add(path);
                            }
                        }
                    }
                    LogUtils.logInfo(
                        "packagePaths :" + storedPaths.size());
                    // Existing files are kept in packagePaths. Of these, only names that pass
                    // isUsablePackage and are not rejected by isVersionMismatch are shown through
                    // message 200.
                    for (int i = 0; i < storedPaths.size(); i++) {
                        File file = new File(storedPaths.get(i));
                        if (file.exists()) {
                            packagePaths.add(storedPaths.get(i));
                            String fileName = file.getName();
                            if (isUsablePackage(fileName)
                                && !isVersionMismatch(fileName)) {
                                LogUtils.logInfo(
                                    "save can use fileName :" + fileName);
                                saveUsablePackage(file, fileName);
                            }
                        }
                    }
                    // If any saved file was missing, the shorter list is written back from key 0
                    // up.
                    if (packagePaths.size() != storedPaths.size()) {
                        LogUtils.logInfo(
                            "has path invalid!");
                        saveSearchedPaths();
                    }
                }
                // Waits up to 20 × 500 ms = 10 s for FunctionListActivity's alarm flag to clear.
                // On the 20th try the flag is forced off and sending is re-enabled, so the reads
                // below can go ahead.
                int counter = 0;
                while (FunctionListActivity.isAlarmVisible()
                    && counter < 20) {
                    counter++;
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        LogUtils.logInfo(
                            "sleep wait FunctionListActivity run end"
                                + e.getMessage());
                    }

                    if (counter >= 20) {
                        LogUtils.logInfo(
                            "wait FunctionListActivity run end over 10s");
                        FunctionListActivity.setAlarmVisible(false);
                        MyApplication.setCanSend(true);
                    }
                }
                // The same 10 s wait, for PIDMainActivity's onShow2 state; on timeout it is marked
                // inactive and sending is re-enabled.
                counter = 0;
                while (PIDMainActivity.onShow2()
                    && counter < 20) {
                    counter++;
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        LogUtils.logInfo("sleep wait PIDMainActivity run end"
                            + e.getMessage());
                    }

                    if (counter >= 20) {
                        LogUtils.logInfo("wait PIDMainActivity run end over 10s");
                        PIDMainActivity.setActive(false);
                        MyApplication.setCanSend(true);
                    }
                }
                InverterConfig.setLoading(true, 133);

                LogUtils.logInfo(
                    "to get BigPackage Version");
                // mbus reads a single version through readMbusVersion and turns big-package mode
                // off, so its uploads take the per-file requests.
                if (mIsMbusUpdate) {
                    readMbusVersion();
                    bigPackageFlag = false;
                }
                else {
                    // Login mode 2 reads five version registers at DeviceUtil addresses;
                    // versionResult5 stays null, so refreshUpgradeViews never shows the D0 row in
                    // this mode.
                    if (2 == MyApplication.getLoginMode()) {
                        versionResult = MyApplication.getInstance()
                            .getConnectionManager().readRegisterByAddress(
                                InverterUpdateActivity.this,
                                DeviceUtil.getPowerV1Addr(), 15, 7, 1); //Read version number
                        LogUtils.logInfo(
                            "BigPackage Version:" + versionResult.getData());
                        // Show current version
                        Message msg = new Message();
                        // Message 220 shows this reading in currentVersionView on the UI thread.
                        // isVersionMismatch compares package names against that text, so packages
                        // are filtered against this version.
                        msg.what = 220;
                        msg.obj = versionResult;
                        if (handler != null) {
                            handler.sendMessage(msg);
                        }
                        monitorVersionResult = MyApplication
                            .getInstance().getConnectionManager()
                            .readRegisterByAddress(InverterUpdateActivity.this,
                                DeviceUtil.getTimeAddrT(), 15, 7, 1);
                        LogUtils.logInfo("Monitor software version information:"
                            + monitorVersionResult.getData());
                        versionResult2 = MyApplication.getInstance()
                            .getConnectionManager().readRegisterByAddress(
                                InverterUpdateActivity.this,
                                DeviceUtil.getTimeAddrV(), 15, 7, 1);
                        versionResult3 = MyApplication.getInstance()
                            .getConnectionManager().readRegisterByAddress(
                                InverterUpdateActivity.this,
                                DeviceUtil.getTimeAddrX(), 15, 7, 1);
                        versionResult4 = MyApplication.getInstance()
                            .getConnectionManager().readRegisterByAddress(
                                InverterUpdateActivity.this,
                                DeviceUtil.getHistoryAddrR(), 15, 7, 1);
                    }
                    else {
                        // Other login modes read the main version at getVersionAddrD and then four
                        // component versions, each at a DeviceUtil address or at a fixed address
                        // on v3 equipment.
                        int devicelogtype = DeviceUtil.getVersionAddrD((DeviceInfo) null);
                        versionResult = MyApplication.getInstance()
                            .getConnectionManager().readRegisterByAddress(
                                InverterUpdateActivity.this, devicelogtype,
                                15, 7, 1);
                        LogUtils.logInfo(
                            "BigPackage Version:" + versionResult.getData());
                        // Show current version
                        Message msg = new Message();
                        msg.what = 220;
                        msg.obj = versionResult;
                        if (handler != null) {
                            handler.sendMessage(msg);
                        }
                        // Each of the next reads uses the DeviceUtil address, or the listed fixed
                        // address when getEquipVersion is "v3". The fifth uses 32138, or 31085 on
                        // v3.
                        int versionAddr = DeviceUtil.getEnergyAltAddr();
                        if ("v3".equals(MyApplication.getEquipVersion())) { // V3 version upgrade
                            versionAddr = 31025;
                        }

                        monitorVersionResult = MyApplication
                            .getInstance().getConnectionManager()
                            .readRegisterByAddress(InverterUpdateActivity.this,
                                versionAddr, 15, 7, 1);
                        LogUtils.logInfo("Monitor software version information:"
                            + monitorVersionResult.getData());
                        versionAddr = DeviceUtil.getAlarmAltAddr();
                        if ("v3".equals(MyApplication.getEquipVersion())) {
                            versionAddr = 31040;
                        }
                        versionResult2 = MyApplication.getInstance()
                            .getConnectionManager().readRegisterByAddress(
                                InverterUpdateActivity.this, versionAddr,
                                15, 7, 1);
                        versionAddr = DeviceUtil.getPowerAltAddr();
                        if ("v3".equals(MyApplication.getEquipVersion())) {
                            versionAddr = 31055;
                        }
                        versionResult3 = MyApplication.getInstance()
                            .getConnectionManager().readRegisterByAddress(
                                InverterUpdateActivity.this, versionAddr,
                                15, 7, 1);
                        versionAddr = DeviceUtil.getPvStateAltAddr();
                        if ("v3".equals(MyApplication.getEquipVersion())) {
                            versionAddr = 31070;
                        }
                        versionResult4 = MyApplication.getInstance()
                            .getConnectionManager().readRegisterByAddress(
                                InverterUpdateActivity.this, versionAddr,
                                15, 7, 1);
                        versionAddr = 32138;
                        if ("v3".equals(MyApplication.getEquipVersion())) {
                            versionAddr = 31085;
                        }
                        versionResult5 = MyApplication.getInstance()
                            .getConnectionManager().readRegisterByAddress(
                                InverterUpdateActivity.this, versionAddr,
                                15, 7, 1);
                    }
                    // On v3 equipment ten items of two registers each, from 30112 (20 registers in
                    // all), are read. getOriginalData is cut into ten 8-character records: 4
                    // characters of type code, then 4 of equipment type.
                    if ("v3".equals(MyApplication.getEquipVersion())) {
                        List<RegisterReadData> readDatas = new ArrayList<RegisterReadData>();
                        for (int i = 0; i < 10; i++) {
                            readDatas.add(new RegisterReadData("FileType" + i,
                                2, 2, 1, ""));
                        }
                        RegisterReader registerReader = new RegisterReader();
                        RegisterData data = registerReader.readRegisters(
                            InverterUpdateActivity.this, 30112, 20, readDatas);
                        if (data.isSuccess()) {
                            upgradeBeanListV3 = new ArrayList<UpgradeZipBean>();
                            String string = data.getOriginalData();
                            // j walks the records in steps of 4. Record i spans characters 8·i to
                            // 8·i + 7; for example record 2 has its type code at 16 to 19 and its
                            // equipment type at 20 to 23.
                            int j = 0;
                            for (int i = 0; i < 10; i++) {
                                UpgradeZipBean bean = new UpgradeZipBean();
                                bean.setTypeCode(string.substring(j, j + 4));
                                j += 4;
                                bean.setEquipmentType(string.substring(j, j + 4));
                                j += 4;
                                upgradeBeanListV3.add(bean);
                            }
                            LogUtils.logInfo("upgradeBeanListV3 :"
                                + upgradeBeanListV3.toString());
                        }

                    }
                    // Big-package mode follows the cached capability bit 22; it is set only after
                    // the reads above, so the first upload uses the mode of this device.
                    bigPackageFlag = DeviceCapabilityService.isCachedBitOn(
                        InverterUpdateActivity.this, 22);
                }
                // Ends the loading shown at the start of this method, whichever branch ran.
                ProgressUtil.hideProgress();
            }
        }).start();
    }

    /**
     * Switches the frame head to -7 only for the read at 33126, then restores mbusUpdateMode so
     * that later requests use the session's head, and shows the reading through message 220.
     */
    private void readMbusVersion() {
        FrameHead.setHead((byte) -7);
        versionResult = MyApplication.getInstance().getConnectionManager().
                readRegisterByAddress(this, 33126, 15, 7, 1);
        LogUtils.logInfo("readMbusVersion Version:" + versionResult.getData());
        FrameHead.setHead(mbusUpdateMode);
        // Display current version
        Message msg = new Message();
        msg.what = 220;
        msg.obj = versionResult;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Case-insensitive name filter. isLogPackage and isSitePackage are true when "logs" or "site"
     * is absent, and productCode must be present. For device types 1 and 5 outside mbus, names
     * containing "c20" are also rejected. Example: with productCode "abc", "abc_logs.zip" fails
     * and "abc.zip" passes.
     */
    private boolean isUsablePackage(String fileName) {
        boolean isLogPackage = !fileName.toLowerCase(Locale.US).contains("logs");
        boolean isSitePackage = !fileName.toLowerCase(Locale.US).contains("site");
        boolean condition = false;
        if (inverterType == 1 || inverterType == 5) {
            if (!mIsMbusUpdate) {
                condition = (isLogPackage) && (isSitePackage) && (fileName
                    .toLowerCase(Locale.US).trim().contains(productCode))
                    && (!fileName.toLowerCase(Locale.US)
                    .trim().contains("c20"));
            }
            else {
                condition = (isLogPackage) && (isSitePackage) && (fileName
                    .toLowerCase(Locale.US).trim().contains(productCode));
            }
        }
        else {
            // Filter out logs directory, site description
            condition = (isLogPackage) && (isSitePackage) && (fileName
                .toLowerCase(Locale.US).trim().contains(productCode));
        }
        return condition;
    }

    /**
     * Save the paths of the found packages
     */
    private void saveSearchedPaths() {
        // Writes keys 0 to size - 1 only; keys above that keep whatever they held before.
        SharedPreferences.Editor editor = updatePrefs.edit();
        for (int i = 0; i < packagePaths.size(); i++) {
            // An interrupt returns before commit, so none of this call's writes are saved.
            if (Thread.interrupted()) {
                //Determine if the thread is interrupted
                return;
            }
            editor.putString("sunAppPackage" + i, packagePaths.get(i));
        }
        editor.commit();
    }

    /**
     * ext is matched against the last three characters of each file name found.
     */
    private void searchPackages(String path, String ext, boolean showToast) {
        File root = new File(path);
        searchFiles(root, ext, showToast);
    }

    /**
     * Depth-first walk. A directory recurses into each child while the search progress shows and
     * searchThread is not interrupted. A file whose last three characters equal fileType, ignoring
     * case, goes to addPackageIfValid unless its path is already listed. The showProgress flag is
     * only passed down.
     */
    private void searchFiles(File fileOrDirectory, String fileType,
        boolean showProgress) {
        try {
            if (fileOrDirectory != null && fileOrDirectory.exists()
                && fileOrDirectory.isDirectory()) {
                File[] files = fileOrDirectory.listFiles();
                if (files == null || files.length == 0) {
                    return;
                }
                // The ProgressUtil.isShowing() test lets a hidden progress, for example after a
                // cancel, stop the walk between entries.
                for (int i = 0; i < files.length && ProgressUtil.isShowing();
                    i++) {
                    // isInterrupted leaves the flag set, so the check keeps stopping every level
                    // of the recursion on the way out.
                    if (searchThread.isInterrupted()) {
                        return;
                    }
                    File file = files[i];
                    searchFiles(file, fileType, showProgress);
                }
            } else {
                if (fileOrDirectory != null && fileOrDirectory.exists()) {
                    String fileName = fileOrDirectory.getName();
                    // For example "pkg.zip" gives "zip". A name shorter than three characters
                    // makes substring throw, and the catch below scans that path instead.
                    String type = fileName.substring(fileName.length() - 3); // Get the extension of the file
                    if (type.equalsIgnoreCase(fileType)) {
                        LogUtils.logInfo(
                            "search fileName :" + fileName);
                        if (!packagePaths.contains(fileOrDirectory.getPath())) {
                            addPackageIfValid(fileOrDirectory, fileName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On any exception the same path is scanned one level deep through scanDirectory, with
            // "zip" fixed as the type.
            LogUtils.logInfo(
                "search update package exception:" + e.getMessage());
            scanDirectory(fileOrDirectory.getPath(), "zip");
        }
    }

    /**
     * Non-recursive fallback: each direct child whose name ends with type, case-sensitive here
     * unlike searchFiles, goes to addPackageIfValid. A path that is not a directory lists nothing
     * and returns.
     */
    public void scanDirectory(String directoryPath, String type) {
        try {
            File f = new File(directoryPath);
            File[] list = f.listFiles();
            if (list == null || list.length == 0) {
                return;
            }
            for (File file : list) {
                String fileName = file.getName();
                if (fileName.endsWith(type)) {
                    addPackageIfValid(file, fileName);
                }
            }
        } catch (Exception e) {
            LogUtils.logInfo(e.getMessage());
        }

    }

    /**
     * A name that passes is reported through saveUsablePackage and always put at the front of
     * packagePaths, even when saveUsablePackage holds it back from display; filterByEquipCode
     * later trims packagePaths by code.
     */
    private void addPackageIfValid(File file, String fileName) {
        if (isUsablePackage(fileName) && !isVersionMismatch(fileName)) {
            saveUsablePackage(file, fileName);
            packagePaths.add(0, file.getPath());
        }
    }

    /**
     * Returns true to reject a package. mbus never rejects. An empty version text rejects
     * everything, so no non-mbus package is accepted until message 220 has shown a version.
     * Otherwise the package is rejected when, for any listed version code, isVersionMatch finds
     * that exactly one of the version and the file name contains it.
     */
    private boolean isVersionMismatch(String fileName) {
        // Single board upgrade directly calls
        if (mIsMbusUpdate) {
            return false;
        }
        String versionString = currentVersionView.getText().toString();
        boolean result = false;
        // Example: version "V200R002C10SPC100" and file "pkg_v200r001.zip". V200R002C00 is in
        // neither; V200R002C10 is in the version but not the name, so this method returns true.
        if (versionString == null || "".equals(versionString)) {
            result = true;
        }
        else if ((isVersionMatch(fileName, versionString, "V200R002C00"))) {
            return true;
        }
        else if ((isVersionMatch(fileName, versionString, "V200R002C10"))) {
            result = true;
        }
        else if ((isVersionMatch(fileName, versionString, "V200R001C02"))) {
            result = true;
        }
        else if ((isVersionMatch(fileName, versionString, "V100R001C10"))) {
            result = true;
        }
        else if ((isVersionMatch(fileName, versionString, "V100R001C00"))) {
            result = true;
        }
        else if (isVersionMatch(fileName, versionString,
            "sun2000v100r001c72".toUpperCase(Locale.US))) {
            result = true;
        }
        return result;
    }

    /**
     * Exclusive-or of "the version contains the code" and "the file name contains the code", with
     * both upper-cased in Locale.US. True means they disagree.
     */
    private boolean isVersionMatch(String fileName, String versionString,
        String versionCode) {
        return (versionString.toUpperCase(Locale.US).contains(versionCode)
            && !fileName.toUpperCase(Locale.US).contains(versionCode))
            || (!versionString.toUpperCase(Locale.US).contains(versionCode)
            && fileName.toUpperCase(Locale.US).contains(versionCode));
    }

    /**
     * 保存可以使用的升级包
     */
    private void saveUsablePackage(File file, String fileName) {
        // Two sub-variants are never shown outside mbus: names with the r001c02 code on device
        // type 3 and names with the r002c20 code on type 5. Anything else posts message 200 with
        // its path; when equipChrtCode is known, the package is first unzipped through
        // getEquipCode and must match.
        if (!mIsMbusUpdate && inverterType == 3
            && fileName.toLowerCase(Locale.US)
            .contains("sun2000v200r001c02")) {
            LogUtils.logInfo(
                "match V200R001,filter V200R001C02");
        }
        else if (!mIsMbusUpdate && inverterType == 5
            && fileName.toLowerCase(Locale.US)
            .contains("sun2000v200r002c20")) {
            LogUtils.logInfo(
                "match V200R002,filter V200R002C20");
        }
        else if (handler != null) {
            // A null handler (after onDestroy) posts nothing.
            if (equipChrtCode != null) {
                String packEquipCode = getEquipCode(file.getPath());
                if (equipChrtCode.equals(packEquipCode)) {
                    Message msg = handler.obtainMessage();
                    msg.what = 200;
                    msg.obj = file.getPath();
                    handler.sendMessage(msg);
                }
            }
            else {
                Message msg = handler.obtainMessage();
                msg.what = 200;
                msg.obj = file.getPath();
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Cancels the timer and task if present. schedule true sets timeoutCounter to -20, outside the
     * 0..15 poll window, so a running task would need 20 more ticks to poll again; false sets 0,
     * inside the window.
     */
    private void resetTimer(boolean schedule) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (schedule) {
            timeoutCounter = -20;
        }
        else {
            timeoutCounter = 0;
        }
    }

    /**
     * Replaces any earlier poll thread. The new thread reads the main version once while
     * timeoutCounter is in 0..15 and calls the upgrade done when the new reading contains
     * versionResult's text. It then shows the reading (220), closes the dialogs, shows the success
     * dialog and parks the counter with resetTimer(true).
     */
    private void checkVersionResult() {
        if (versionThread != null) {
            versionThread.interrupt();
            versionThread = null;
        }
        versionThread = new Thread(new Runnable() {
            public void run() {
                // The counter is read once when the thread starts; later changes do not stop a
                // read that is already under way.
                if (timeoutCounter <= 15 && timeoutCounter >= 0) {
                    int devicelogtype = DeviceUtil.getVersionAddrD((DeviceInfo) null);
                    final RegisterData rdata = MyApplication.getInstance()
                        .getConnectionManager().readRegisterByAddress(
                            InverterUpdateActivity.this, devicelogtype,
                            15, 7, 1);
                    LogUtils.logInfo(
                        "regData = " + rdata);
                    if (rdata != null && rdata.isSuccess()) {
                        String str = rdata.getData();
                        LogUtils.logInfo("rdata.getData() = "
                            + versionResult.getData());
                        if (str.contains(versionResult.getData())) {
                            final String messString = getResources()
                                .getString(R.string.upgrade_success);
                            upgradeSucceeded = true;
                            Message message = new Message();
                            message.what = 220;
                            message.obj = rdata;
                            if (handler != null) {
                                handler.sendMessage(message);
                            }
                            LogUtils.logInfo(
                                "Inverter\u3000upgrade Success! ");
                            LogUtils.reportSuccess(
                                "Inverter\u3000upgrade Success !");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (zipDialog != null) {
                                        zipDialog.dismiss();
                                    }
                                    zipDialog = null;
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    progressDialog = null;
                                    LogUtils.logInfo(
                                        "1 showDialogMsg() " + messString);
                                    showDialogMsg(messString, false);
                                }
                            });
                            resetTimer(true);
                        }
                        // The progress is hidden after any successful read, whether or not the
                        // version matched.
                        ProgressUtil.hideProgress();
                    }
                }
            }
        });
        versionThread.start();
    }

    /**
     * Status 3 shows the load-success text with retry set, so OK does not exit. Any other status
     * shows upgrade success without retry, and since upgradeSucceeded is now true, OK exits the
     * app.
     */
    private void onUpgradeSuccess(final int status) {
        final String messString = getResources()
            .getString(R.string.upgrade_success);
        final String loadSuccessString =
            getResources().getString(R.string.load_success);
        upgradeSucceeded = true;
        LogUtils.logInfo(
            "Inverter\u3000upgrade Success! ");
        LogUtils.reportSuccess(
            "Inverter\u3000upgrade Success !");
        runOnUiThread(new Runnable() {
            public void run() {
                if (zipDialog != null) {
                    zipDialog.dismiss();
                }
                zipDialog = null;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
                LogUtils.logInfo("1 showDialogMsg() " + messString
                    + " ,fstatu= " + status);
                if (status == 3) {
                    showDialogMsg(loadSuccessString, true);
                }
                else {
                    showDialogMsg(messString, false);
                }
            }
        });
    }

    /**
     * Same as onUpgradeSuccess but keyed on status 5. Its one caller, the big-package status-0
     * branch, passes 0, so it always shows upgrade success and OK exits the app.
     */
    private void onDelayedSuccess(final int status) {
        final String messString = getResources()
            .getString(R.string.upgrade_success);
        final String loadSuccessString =
            getResources().getString(R.string.load_success);
        upgradeSucceeded = true;
        LogUtils.logInfo(
            "Inverter\u3000upgrade Success! ");
        LogUtils.reportSuccess(
            "Inverter\u3000upgrade Success !");
        runOnUiThread(new Runnable() {
            public void run() {
                if (zipDialog != null) {
                    zipDialog.dismiss();
                }
                zipDialog = null;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
                LogUtils.logInfo("1 showDialogMsg() " + messString
                    + " ,fstatu= " + status);
                if (status == 5) {
                    showDialogMsg(loadSuccessString, true);
                }
                else {
                    showDialogMsg(messString, false);
                }
            }
        });
    }

    /**
     * Register broadcast handlers
     */
    private void registerReceiver() {
        // Drop a receiver left from an earlier resume before registering again
        unregisterReceiver();
        // The receiver object is recreated on every registration; unregisterReceiver nulls the old
        // one.
        receiver = new MyBroadCastReceiver(); // Create a broadcast receiving object
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.huawei.upgrade.big.data");
        intentFilter.addAction("com.huawei.upgrade.data.sub");
        intentFilter.addAction("com.huawei.upgrade.search.version");
        intentFilter.addAction("com.huawei.load.progress");
        intentFilter.addAction("com.huawei.load.finish");
        intentFilter.addAction("com.huawei.upgrade.timeout");
        intentFilter.addAction("com.huawei.progress.request");
        intentFilter.addAction("com.huawei.error.msg");
        intentFilter.addAction("com.huawei.check.load.activate.finish");
        // LocalBroadcastManager delivers only broadcasts sent in this process, and onReceive runs
        // on the main thread.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers on each resume. The receiver is removed only by the next registerReceiver or
        // by onDestroy, so broadcasts still arrive while the screen is paused.
        registerReceiver();
    }

    /**
     * Safe to call when nothing is registered, since both fields are checked first.
     */
    private void unregisterReceiver() {
        if (localBroadcastManager != null && receiver != null) {
            localBroadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Restores the mbus frame head, stops the uploader and UpgradeTimer, removes the receiver,
        // re-enables sending and parks the poll counter.
        super.onDestroy();
        if (mIsMbusUpdate) {
            FrameHead.setHead(mbusUpdateMode);
        }
        // Background threads and callbacks check handler for null before posting, so their results
        // are dropped from here on.
        handler = null;
        if (upgradeSender != null) {
            upgradeSender.stopTimer(true);
            upgradeSender.interrupt();
            upgradeSender = null;
        }
        UpgradeTimer.stop();
        unregisterReceiver();
        backIcon = null;
        titleView = null;
        currentVersionView = null;
        zipList = null;
        versionResult = null;
        mainLayout = null;
        errorDialog = null;
        MyApplication.setCanSend(true);
        // Parks timeoutCounter at -20, so a version-poll thread that starts later does nothing.
        resetTimer(true);
        timer = null;
        timerTask = null;
        // Only the application flag is cleared here; isSending keeps its last value.
        MyApplication.setFlagE(false);
        // Keeps showDialogMsg from opening a dialog after destroy.
        canShowDialog = false;
        UpgradeTimer.stop();
        // Interrupts the poll thread; a read already in progress still runs to its end.
        if (versionThread != null) {
            versionThread.interrupt();
            versionThread = null;
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        LogUtils.logInfo(
            "InverterUpdateActivity onDestory()!");
    }

    /**
     * Works on a background thread and ends with message 90. It fills the six targetVersion fields
     * from zipList and, on v3 equipment, removes beans for other equipment types. Removal happens
     * on a clone so that zipList can still be walked by index; zipList is replaced by the filtered
     * copy at the end.
     */
    public void filterUpgradeBeans() {
        new Thread(new Runnable() {
            public void run() {
                // Get the target version and filter the package
                if (zipList != null && zipList.size() >= 2) {
                    // The size is taken before the loop; removals touch only zipListTemp, so every
                    // original entry is visited.
                    int zipListSize = zipList.size();
                    targetVersionFF = null;
                    targetVersionB4 = null;
                    targetVersionB0 = null;
                    targetVersionB1 = null;
                    targetVersionB2 = null;
                    targetVersionD0 = null;
                    // A shallow clone: both lists hold the same bean objects, but removing from
                    // one leaves the other intact.
                    ArrayList<UpgradeZipBean> zipListTemp = (ArrayList<UpgradeZipBean>) zipList
                        .clone();
                    for (int i = 0; i < zipListSize; i++) {
                        UpgradeZipBean currentBean = zipList.get(i);
                        String tempTypeCode = currentBean.getTypeCode();
                        String equipmentType = currentBean.getEquipmentTypeValue();
                        // A bean without a type code becomes "0x00", which matches no branch below
                        // and sets no target.
                        if (TextUtils.isEmpty(tempTypeCode)) {
                            tempTypeCode = "0x00";
                        }
                        // For 0xB4 an extra rule picks one of two beans. On devices where
                        // MyApplication.isType5() is true only equipment type 32778 counts,
                        // elsewhere only other types do; a bean without an equipment type sets no
                        // B4 target.
                        if (tempTypeCode.equalsIgnoreCase("0xB4")) {
                            if (filterBeans(tempTypeCode, equipmentType,
                                zipListTemp)) {
                                boolean is50ktlHigh = MyApplication.isType5();
                                LogUtils.logInfo(
                                    "is50ktlHigh = " + is50ktlHigh
                                        + ", equipmentType= " + equipmentType);
                                if (is50ktlHigh && equipmentType != null
                                    && "32778".equalsIgnoreCase(equipmentType)) {
                                    targetVersionB4 = currentBean
                                        .getSoftwareVersion();
                                    LogUtils.reportSuccess(
                                        "1 0xB4 Version:" + targetVersionB4);
                                    LogUtils.logInfo(
                                        "1 0xB4 Version:" + targetVersionB4);
                                }
                                if (!is50ktlHigh && equipmentType != null
                                    && !("32778").equalsIgnoreCase(equipmentType)) {
                                    targetVersionB4 = currentBean
                                        .getSoftwareVersion();
                                    LogUtils.reportSuccess(
                                        "2 0xB4 Version:" + targetVersionB4);
                                    LogUtils.logInfo(
                                        "2 0xB4 Version:" + targetVersionB4);
                                }
                            }
                        }
                        if (tempTypeCode.equalsIgnoreCase("0xB0")) {
                            if (filterBeans(tempTypeCode, equipmentType,
                                zipListTemp)) {
                                targetVersionB0 = currentBean
                                    .getSoftwareVersion();
                                LogUtils.reportSuccess(
                                    "0xB0 Version:" + targetVersionB0);
                                LogUtils.logInfo(
                                    "0xB0 Version:" + targetVersionB0);
                            }
                        }
                        if (tempTypeCode.equalsIgnoreCase("0xB1")) {
                            if (filterBeans(tempTypeCode, equipmentType,
                                zipListTemp)) {
                                targetVersionB1 = currentBean
                                    .getSoftwareVersion();
                                LogUtils.reportSuccess(
                                    "0xB1 Version:" + targetVersionB1);
                                LogUtils.logInfo(
                                    "0xB1 Version:" + targetVersionB1);
                            }
                        }
                        if (tempTypeCode.equalsIgnoreCase("0xB2")) {
                            if (filterBeans(tempTypeCode, equipmentType,
                                zipListTemp)) {
                                targetVersionB2 = currentBean
                                    .getSoftwareVersion();
                                LogUtils.reportSuccess(
                                    "0xB2 Version:" + targetVersionB2);
                                LogUtils.logInfo(
                                    "0xB2 Version:" + targetVersionB2);
                            }
                        }
                        else if (tempTypeCode.equals("0xFF")) {
                            // This else belongs to the 0xB2 test, and the 0xFF comparison is
                            // case-sensitive unlike the others. The FF target comes from
                            // getVersion, not getSoftwareVersion.
                            if (filterBeans(tempTypeCode, equipmentType,
                                zipListTemp)) {
                                targetVersionFF = currentBean.getVersion();
                                LogUtils.reportSuccess(
                                    "0xFF Version:" + targetVersionFF);
                                LogUtils.logInfo(
                                    "0xFF Version:" + targetVersionFF);
                            }
                        }
                        if (tempTypeCode.equalsIgnoreCase("0xD0")) {
                            if (filterBeans(tempTypeCode, equipmentType,
                                zipListTemp)) {
                                targetVersionD0 = currentBean
                                    .getSoftwareVersion();
                                LogUtils.reportSuccess(
                                    "0xD0 Version:" + targetVersionD0);
                                LogUtils.logInfo(
                                    "0xD0 Version:" + targetVersionD0);
                            }
                        }
                    }
                    // Clearing zipList does not affect the clone. The new copy is what
                    // officialUpdate and the loaders index from entry 1 onward.
                    zipList.clear();
                    zipList = (ArrayList<UpgradeZipBean>) zipListTemp
                        .clone();
                }
                if (handler != null) {
                    handler.sendEmptyMessage(90);
                }
            }
        }).start();
    }

    /**
     * mbus path: the only target is entry 0's getVersion, then message 90. The other targets are
     * left as they were, since refreshUpgradeViews forces their flags true in mbus.
     */
    private void readTargetVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (zipList != null && zipList.size() > 0) {
                    UpgradeZipBean currentBean = zipList.get(0);
                    targetVersionFF = currentBean.getVersion();
                }
                LogUtils.logInfo(
                    "current1 :" + targetVersionFF);
                if (handler != null) {
                    handler.sendEmptyMessage(90);
                }
            }
        }).start();
    }

    /**
     * True means the bean may give a target version. Without v3 records, a type code or an
     * equipment type it returns true, and so does a code with no device record. Otherwise the
     * first record with the code decides: an equal equipment type gives true; a different one
     * removes mismatching beans and gives false.
     */
    private boolean filterBeans(String typeCodeStr, String equipmentType,
        ArrayList<UpgradeZipBean> zipListTemp) {
        if (upgradeBeanListV3 != null && upgradeBeanListV3.size() > 0
            && !TextUtils.isEmpty(typeCodeStr)
            && !TextUtils.isEmpty(equipmentType)) {
            // Rewrites the package form into the 4-character device form: "0xB0" becomes "00B0",
            // compared ignoring case with the record's type code.
            typeCodeStr = typeCodeStr.replace("0x", "00");
            for (UpgradeZipBean upgradeZipBean : upgradeBeanListV3) {
                if (upgradeZipBean.getTypeCode()
                    .equalsIgnoreCase(typeCodeStr)) {
                    // The device field is hexadecimal and the bean value decimal. For example,
                    // record "000A" becomes "10", which matches an equipment type value of "10". A
                    // record that is not hex makes parseInt throw.
                    String equipmentTypeStr = String.valueOf(
                        Integer.parseInt(upgradeZipBean.getEquipmentType(), 16)); // hexadecimal to decimal
                    LogUtils.logInfo(
                        "typeCodeStr :" + typeCodeStr + ",equipmentType :"
                            + equipmentTypeStr + ",equipmentTypeStr:"
                            + equipmentType);
                    if (equipmentTypeStr.equalsIgnoreCase(equipmentType)) {
                        return true;
                    }
                    else {
                        // Converts back to the "0x" form before removal. removeMismatched compares
                        // this decimal string with each bean's getEquipmentType, whereas the match
                        // above used getEquipmentTypeValue.
                        removeMismatched(
                            typeCodeStr.replace("00", "0x"),
                            zipListTemp, equipmentTypeStr);
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks zipListTemp from the end, so removals do not shift the entries still to be visited. It
     * removes beans with the same type code (exact case) and another equipment type and, once
     * targetVersionB2 is set, every bean whose type code is 0XD1 ignoring case. A list of one
     * element is left alone.
     */
    private void removeMismatched(String typeCodeStr,
        ArrayList<UpgradeZipBean> zipListTemp, String equipmentType) {
        if (zipListTemp.size() > 1) {
            for (int i = zipListTemp.size() - 1; i >= 0; i--) {
                LogUtils.logInfo(
                    "typeCodeStr :" + typeCodeStr + "zipList.get(i).getTypeCode()"
                        + zipListTemp.get(i).getTypeCode());
                int index = -1;
                if (zipListTemp.get(i).getTypeCode().equals(typeCodeStr)
                    && !zipListTemp.get(i).getEquipmentType()
                    .equals(equipmentType)) {
                    index = i;
                    LogUtils.logInfo(
                        "zipListTemp.get(i).getEquipmentType():"
                            + zipListTemp.get(i).getEquipmentType());
                }
                int index2 = -1;

                if (targetVersionB2 != null && zipListTemp.get(i).getTypeCode()
                    .equalsIgnoreCase("0XD1")) {
                    index2 = i;
                }

                if (index != -1) {
                    zipListTemp.remove(index);
                }
                if (index2 != -1) {
                    zipListTemp.remove(index2);
                }
            }
        }
    }

    /**
     * Sending pauses the heartbeat and, in mbus sessions, switches the frame head to -7. Stopping
     * restores the saved head and resumes the heartbeat. The state is mirrored into
     * MyApplication.setFlagE.
     */
    public static void setSendingState(boolean sending) {
        LogUtils.logInfo("setSendIng sendIng:" + sending);
        InverterUpdateActivity.isSending = sending;
        MyApplication.setFlagE(sending);
        if (sending) {
            if (mIsMbusUpdate) {
                FrameHead.setHead((byte) -7);
            }
            HeartbeatManager.getInstance().pause();
        }
        else {
            if (mIsMbusUpdate) {
                FrameHead.setHead(mbusUpdateMode);
            }
            HeartbeatManager.getInstance().resume();
        }
    }

    /**
     * Sends the next sub-package of the upgrade
     */
    public void sendNextUpgradeFile() {
        // Runs from handleActiveState on status 1 and does nothing once upgradeIndex reaches
        // packageCount - 1. When the next entry's type is paired with a true done flag,
        // upgradeIndex moves ahead one step before sending. Example with upgradeIndex 0 and entry
        // 1 of type 0xB4: if fwUpgradeDone is true, upgradeIndex becomes 1 and sendIndex 1,
        // otherwise sendIndex is 0 + 1. Entry 1 is sent either way, and upgradeIndex ends at 2 or
        // 1.
        if (this.upgradeIndex < packageCount - 1) {
            String typeCode = zipList.get(upgradeIndex + 1).getTypeCode();
            LogUtils.logInfo(
                "###### sunpackage start update typeCode = " + typeCode);
            boolean sendNextCmd = false;
            if (typeCode.equalsIgnoreCase("0xB4") && fwUpgradeDone) {
                upgradeIndex++;
                sendNextCmd = true;
            }

            if (typeCode.equalsIgnoreCase("0xB0") && b4UpgradeDone) {
                upgradeIndex++;
                sendNextCmd = true;
            }

            if (typeCode.equalsIgnoreCase("0xB1") && b0UpgradeDone) {
                upgradeIndex++;
                sendNextCmd = true;
            }

            if (typeCode.equalsIgnoreCase("0xB2") && b1UpgradeDone) {
                upgradeIndex++;
                sendNextCmd = true;
            }

            if (typeCode.equalsIgnoreCase("0xD0") && d0UpgradeDone) {
                upgradeIndex++;
                sendNextCmd = true;
            }

            // Entering the sending state before the request pauses the heartbeat and, in mbus
            // sessions, switches the frame head to -7.
            setSendingState(true);
            int sendIndex = upgradeIndex;
            if (!sendNextCmd) {
                sendIndex++;
            }
            progressText.setText(
                getResources().getString(R.string.upgrade_send_subpackage)
                    + getResources()
                    .getString(R.string.upgrade_loading_info_two) + (sendIndex)
                    + " )...");
            // In big-package mode no request is queued here: message 0 with upgradeStatus 1 makes
            // handleSendResult run loadPackageFrame, which indexes zipList with loadCount rather
            // than upgradeIndex.
            if (isBigPackage()) {
                Message message = new Message();
                upgradeStatus = 1;
                if (upgradeStatus != -1) {
                    message.what = 0;
                }
                if (handler != null) {
                    handler.sendMessage(message);
                }
            }
            else {
                // Per-file mode: the worker is pointed at entry sendIndex, and UploadRequest 8 is
                // queued for it.
                UploadRequest textRequest = new UploadRequest(8);
                upgradeSender.setFileInfo(zipList.get(sendIndex), 0);
                upgradeChannel.putRequest2(textRequest);
            }
            upgradeIndex++;
        }
    }

    private void refreshPackageList() {
        if (packageAdapter != null) {
            packageAdapter.notifyDataSetChanged();
        }
        else {
            packageAdapter = new UpdatePackageAdapter(this, packageList);
            packageListView.setAdapter(packageAdapter);
        }
    }

    /**
     * Shown for a delayed activation (status 5). Back and outside touches are disabled, and no
     * click handlers are attached here.
     */
    private void showDelayDialog() {
        TwoButtonDialog twoButtonDialog = new TwoButtonDialog(this,
            getString(R.string.dialog_title),
            getResources().getString(R.string.delay_upgrade_success),
            getResources().getString(R.string.cancel),
            getString(R.string.set_str), false, true);
        twoButtonDialog.setCancelable(false);
        twoButtonDialog.setCanceledOnTouchOutside(false);
        twoButtonDialog.show();
    }

    /**
     * Target of the delayed message 500 from the per-file success branch. It closes the dialogs,
     * shows the activation-over toast unless status is 3, and passes status to onUpgradeSuccess.
     * Example: 0 toasts and ends in a success dialog whose OK exits; 3 shows load success with
     * retry, with no exit.
     */
    private void dismissProgress(int status) {
        LogUtils.logInfo("dismissProgress fstatu" + status);
        dismissUpgradeProgress();
        if (zipDialog != null) {
            zipDialog.dismiss();
        }
        zipDialog = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (status != 3) {
            final String mess = getResources()
                .getString(R.string.upgrade_activie_over);
            runOnUiThread(new Runnable() {
                public void run() {
                    ToastUtil.showToast(mess);
                }
            });
        }
        onUpgradeSuccess(status);
    }

    /**
     * Shows one result dialog at a time. canShowDialog starts true, is cleared while a dialog is
     * up, is set again by either button, and is cleared by onDestroy so no dialog opens
     * afterwards. With showRetry false, OK exits the app after a success or when the text contains
     * "-128".
     */
    private void showDialogMsg(String message, boolean showRetry) {
        // Every other dialog is closed first, so the result dialog is the only one on screen.
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            upgradeDialog.dismiss();
        }
        if (zipDialog != null && zipDialog.isShowing()) {
            zipDialog.dismiss();
        }
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        LogUtils.logInfo("#############3333 showDialogMsg() isShowing= "
            + canShowDialog);
        // While a result dialog is up, later calls close the other dialogs but show no message of
        // their own.
        if (canShowDialog) {
            canShowDialog = false;
            // One internal error text is replaced by a different hint before it is displayed.
            if(message.equals(getResources().getString(R.string.internal_code_error_msg))) {
                message = getResources().getString(R.string.get_form_error_hint);
            }
            final String displayMessage = message;
            final boolean finalShowRetry = showRetry;
            errorDialog = new TipDialog(this, displayMessage, true,
                !finalShowRetry) {
                @Override
                public void onPositiveClick() {
                    if (errorDialog != null) {
                        errorDialog.dismiss();
                        canShowDialog = true;
                    }
                    LogUtils.logInfo(
                        "#############4444 showDialogMsg() isUpdateSuccess= "
                            + upgradeSucceeded + " ,error128= "
                            + displayMessage + " ,isDelayActive= "
                            + finalShowRetry);
                    // The exit checks run only for non-retry dialogs; after a success,
                    // exitAppWithoutDialog(103) is called before the "-128" test.
                    if (!finalShowRetry) {
                        if (upgradeSucceeded) {
                            MyApplication.exitAppWithoutDialog(103);
                        }
                        if (displayMessage.contains("-128")) {
                            MyApplication.exitAppWithoutDialog(100);
                        }
                    }
                    // Nulled on either button, so the next package pick builds a fresh zip dialog.
                    zipDialog = null;
                }

                @Override
                public void onNegativeClick() {
                    if (errorDialog != null) {
                        errorDialog.dismiss();
                        canShowDialog = true;
                    }
                    zipDialog = null;
                }
            };
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.setCancelable(false);
            errorDialog.show();
        }
    }

    /**
     * Bound to the main looper, because the activity is built on the main thread. Codes: 0 stage
     * result, 3 big-package request result, 10 activation progress, 20 version query, 30 load
     * finished, 40 timeout, 90 targets ready, 91 start upload, 200 add a package row, 201 search
     * ended, 220 show version, 301 search a picked path, 400 error, 500 delayed finish, 1000 byte
     * progress.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        @SuppressLint("ShowToast")
        public void handleMessage(Message msg) {
            LogUtils.logInfo("msg.what ==" + msg.what);
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    handleSendResult();
                    break;
                case 3:
                    handleActiveState();
                    break;
                // Progress and result of activation. The type value in the bundle is not read
                // here; only status and pro decide.
                case 10: {
                    Bundle data = msg.getData();
                    int fstatu = data.getInt("status", -1);
                    int fpro = data.getInt("pro", -1);
                    LogUtils.logInfo(
                        "fstatu1= " + fstatu + " ,fpro1 = " + fpro);
                    // Big-package statuses: 0 finishes at 100 %, 5 is delayed activation, 2 fails
                    // with retry, 3 and 4 mean there is no device to upgrade, 1 is progress. Any
                    // other status changes nothing.
                    if (isBigPackage()) {
                        if (fstatu == 0) {
                            LogUtils.logInfo(
                                "Upgrade Success.");
                            LogUtils.reportSuccess(
                                "Upgrade Success.");
                            progressCurrentText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            lastPercent = 100;
                            progressText.setText(getResources().getString(
                                R.string.upgrade_moni_activity_current) + "100%");
                            progressBar.setProgress(100);
                            UpgradeTimer.stop();
                            LogUtils.logInfo(
                                "fstatu= " + fstatu + " ,fpro = 100");
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                LogUtils.logInfo(e.getMessage() + "");
                            }
                            dismissUpgradeProgress();
                            if (zipDialog != null) {
                                zipDialog.dismiss();
                            }
                            zipDialog = null;
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // fstatu is 0 in this branch, so the toast always shows and
                            // onDelayedSuccess ends with the upgrade-success dialog.
                            if (fstatu != 5) {
                                final String messString =
                                    getResources().getString(
                                        R.string.upgrade_activie_over);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        ToastUtil.showToast(messString);
                                    }
                                });
                            }
                            onDelayedSuccess(fstatu);
                            LogUtils.logInfo(
                                "----------------Upgrade Success finish!");
                            LogUtils.reportSuccess(
                                "----------------Upgrade Success finish!");
                        }
                        else if (fstatu == 5) {
                            // Delayed activation only closes the progress and shows the fixed
                            // delay dialog; upgradeSucceeded stays as it was.
                            LogUtils.reportSuccess(
                                "Upgrade delay.");
                            UpgradeTimer.stop();
                            dismissUpgradeProgress();
                            showDelayDialog();
                        }
                        else if (fstatu == 2) {
                            LogUtils.reportSuccess(
                                "Upgrade Failed2.");
                            UpgradeTimer.stop();
                            dismissUpgradeProgress();
                            final String messString =
                                getResources().getString(
                                    R.string.upgrade_progress_failed)
                                    + " " + getResources()
                                    .getString(R.string.upgrade_failed);
                            showDialogMsg(messString, true);
                        }
                        else if (fstatu == 3 || fstatu == 4) {
                            // Both statuses show no_updatedevice with retry, so OK does not exit.
                            LogUtils.reportSuccess(
                                "Upgrade Failed:" + fstatu);
                            UpgradeTimer.stop();
                            dismissUpgradeProgress();
                            final String messString = getResources().getString(
                                R.string.no_updatedevice);
                            showDialogMsg(messString, true);
                        }
                        else if (fstatu == 1) {
                            // Progress is clamped to 0..100, and exactly 100 counts as success.
                            if (fpro > 100) {
                                fpro = 100;
                            }
                            if (fpro < 0) {
                                fpro = 0;
                            }
                            if (fpro == 100) {
                                progressCurrentText.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                                lastPercent = 100;
                                progressText.setText(getResources().getString(
                                    R.string.upgrade_moni_activity_current)
                                    + fpro + "%");
                                progressBar.setProgress(fpro);
                                try {
                                    Thread.sleep(500L);
                                } catch (InterruptedException e) {
                                    LogUtils.logInfo(e.getMessage() + "");
                                }
                                dismissUpgradeProgress();
                                if (zipDialog != null) {
                                    zipDialog.dismiss();
                                }
                                zipDialog = null;
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                UpgradeTimer.stop();
                                final String messString =
                                    getResources().getString(
                                        R.string.upgrade_activie_over);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        ToastUtil.showLongToast(messString);
                                    }
                                });
                                onUpgradeSuccess(fstatu);
                            }
                            else {
                                // Stall check: each report equal to lastPercent adds 1, and any
                                // change resets the count. Example: with lastPercent 40, the 100th
                                // report of 40 in a row fails the upgrade with a retry dialog.
                                // lastPercent is not updated on that path.
                                if (fpro == lastPercent) {
                                    sameProgressCount++;
                                }
                                else {
                                    sameProgressCount = 0;
                                }
                                if (sameProgressCount >= 100) {
                                    LogUtils.reportSuccess(
                                        "Upgrade Failed.");
                                    LogUtils.logInfo(
                                        "Upgrade Failed. proCount = "
                                            + sameProgressCount);
                                    final String messString =
                                        getResources().getString(
                                            R.string.upgrade_progress_failed)
                                            + "  " + getResources()
                                            .getString(R.string.upgrade_failed);
                                    UpgradeTimer.stop();
                                    dismissUpgradeProgress();
                                    showDialogMsg(messString, true);
                                }
                                else {
                                    progressCurrentText.setVisibility(View.GONE); // Do not display small file progress
                                    progressBar.setVisibility(View.VISIBLE);
                                    lastPercent = fpro;
                                    progressText.setText(getResources().getString(
                                        R.string.upgrade_moni_activity_current)
                                        + fpro + "%");
                                    LogUtils.logInfo(
                                        "set text fpro---1 =" + fpro);
                                    progressBar.getProgress();
                                    progressBar.setProgress(fpro);
                                }
                            }
                        }
                    }
                    else {
                        // Per-file statuses: 0 and 3 both finish at 100 %, with 3 changing only
                        // the final text (see dismissProgress), 2 fails, 5 is delayed, 1 is
                        // progress with the same stall check as above.
                        if (fstatu == 0 || fstatu == 3) {
                            LogUtils.logInfo(
                                "----------------Upgrade Success.");
                            LogUtils.reportSuccess(
                                "----------------Upgrade Success.");
                            progressCurrentText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            lastPercent = 100;
                            progressText.setText(getResources().getString(
                                R.string.upgrade_moni_activity_current) + "100%");
                            progressBar.setProgress(100);
                            UpgradeTimer.stop();
                            LogUtils.logInfo(
                                "fstatu= " + fstatu + " ,fpro = 100");
                            // Posted once per activity. Two seconds later dismissProgress closes
                            // the dialogs and shows the result with arg1 as the status.
                            if (!progressDismissed) {
                                Message message = new Message();
                                message.arg1 = fstatu;
                                message.what = 500;
                                LogUtils.logInfo(
                                    "send message DISMISS_PROGRESS_ACTIVATION ");
                                handler.sendMessageDelayed(message, 2000L);
                                progressDismissed = true;
                            }
                            LogUtils.logInfo(
                                "----------------Upgrade Success finish!");
                            LogUtils.reportSuccess(
                                "----------------Upgrade Success finish!");
                        }
                        else if (fstatu == 2) {
                            LogUtils.reportSuccess(
                                "Upgrade Failed.");
                            UpgradeTimer.stop();
                            dismissUpgradeProgress();
                            final String messString =
                                getResources().getString(
                                    R.string.upgrade_progress_failed)
                                    + " " + getResources()
                                    .getString(R.string.upgrade_failed);
                            showDialogMsg(messString, true);
                        }
                        else if (fstatu == 5) {
                            LogUtils.reportSuccess(
                                "Upgrade delay.");
                            UpgradeTimer.stop();
                            dismissUpgradeProgress();
                            showDelayDialog();
                        }
                        else if (fstatu == 1) {
                            if (fpro > 100) {
                                fpro = 100;
                            }
                            if (fpro < 0) {
                                fpro = 0;
                            }
                            if (fpro == 100) {
                                progressCurrentText.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                                lastPercent = 100;
                                progressText.setText(getResources().getString(
                                    R.string.upgrade_moni_activity_current)
                                    + fpro + "%");
                                progressBar.setProgress(fpro);
                                try {
                                    Thread.sleep(500L);
                                } catch (InterruptedException e) {
                                    LogUtils.logInfo(e.getMessage() + "");
                                }

                                dismissUpgradeProgress();
                                if (zipDialog != null) {
                                    zipDialog.dismiss();
                                }
                                zipDialog = null;
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                UpgradeTimer.stop();
                                final String messString =
                                    getResources().getString(
                                        R.string.upgrade_activie_over);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        ToastUtil.showLongToast(messString);
                                    }
                                });
                                onUpgradeSuccess(fstatu);
                            }
                            else {
                                if (fpro == lastPercent) {
                                    sameProgressCount++;
                                }
                                else {
                                    sameProgressCount = 0;
                                }
                                if (sameProgressCount >= 100) {
                                    LogUtils.reportSuccess(
                                        "Upgrade Failed.");
                                    LogUtils.logInfo(
                                        "Upgrade Failed. proCount = "
                                            + sameProgressCount);
                                    final String messString =
                                        getResources().getString(
                                            R.string.upgrade_progress_failed)
                                            + "  " + getResources()
                                            .getString(R.string.upgrade_failed);
                                    UpgradeTimer.stop();
                                    dismissUpgradeProgress();
                                    showDialogMsg(messString, true);
                                }
                                else {
                                    progressCurrentText.setVisibility(View.GONE); // Do not display small file progress
                                    progressBar.setVisibility(View.VISIBLE);
                                    lastPercent = fpro;
                                    progressText.setText(getResources().getString(
                                        R.string.upgrade_moni_activity_current)
                                        + fpro + "%");
                                    LogUtils.logInfo(
                                        "set text fpro1 =" + fpro);
                                    progressBar.setProgress(fpro);
                                }
                            }
                        }
                    }
                    break;
                }
                case 20:
                    handleVersionQuery(msg);
                    break;
                case 30:
                    sendActivation();
                    break;
                case 40:
                    handleTimeout();
                    break;
                case 90:
                    refreshUpgradeViews();
                    break;
                case 91:
                    officialUpdate();
                    break;
                case 200: {
                    // The row is put at the top, in the same order as packagePaths.add(0, …).
                    String filePath = msg.obj.toString();
                    String fileName = new File(filePath).getName();
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("name", fileName);
                    map.put("path", filePath);
                    packageList.add(0, map);
                    LogUtils.logInfo(
                        "can use package fileName :" + packageList.size());
                    if (packageListView.getVisibility() == View.GONE) {
                        packageListView.setVisibility(View.VISIBLE);
                    }
                    refreshPackageList();
                    break;
                }
                case 201:
                    // An empty list after the search shows the no-package text in place of the
                    // list.
                    if (packageList != null && packageList.size() != 0) {
                        ToastUtil.showToast(
                            getString(R.string.package_search_over));
                    }
                    else {
                        ToastUtil.showToast(
                            getString(R.string.nozip));
                        noPackageView.setVisibility(View.VISIBLE);
                        packageListView.setVisibility(View.GONE);
                    }
                    break;
                case 220:
                    showCurrentVersion(msg);
                    break;
                case 301:
                    // Sent by onActivityResult after the picker returns a path. useSearchedPackage
                    // was set to false when the picker was opened, so only that path is searched.
                    startSearchPackages();
                    break;
                case 400:
                    showUpgradeError(msg);
                    break;
                case 500:
                    dismissProgress(msg.arg1);
                    break;
                case 1000:
                    showLoadingProgress(msg);
                    break;
                default:
                    LogUtils.logInfo("default case.");
                    break;
            }
        }

        // The text shown here is what isVersionMismatch compares package names against, so an
        // error message shown on a failed read also counts as a version string there.
        private void showCurrentVersion(Message msg) {
            RegisterData data = (RegisterData) msg.obj;
            LogUtils.logInfo(
                "######### currentVersionContent() data = " + data);
            if (data != null) {
                String str = data.getData();
                LogUtils.logInfo(
                    "######### currentVersionContent() str = " + str
                        + " ,###### currentVersion= "
                        + currentVersionView);
                if (data.isSuccess()) {
                    if (str != null) {
                        currentVersionView.setText(str);
                    }
                    else {
                        currentVersionView.setText("");
                    }
                }
                else {
                    String string = data.getErrMsg();
                    if (string != null) {
                        // -65536 is the ARGB int 0xFFFF0000, which shows the error text in red;
                        // the colour stays set for later texts.
                        currentVersionView.setTextColor(-65536);
                        currentVersionView.setText(string);
                    }
                    else {
                        currentVersionView.setText("");
                    }
                }
            }
        }

        // Only info_error is shown, falling back to the generic failure text; code_error is read
        // and then dropped. The dialog has no retry, so OK exits the app when upgradeSucceeded is
        // set or the text contains "-128".
        private void showUpgradeError(Message msg) {
            Bundle data = msg.getData();
            String error = getResources().getString(R.string.upgrade_failed);
            String errorString;
            if (data != null) {
                data.getString("code_error");
                errorString = data.getString("info_error");
                dismissUpgradeProgress();
                if (TextUtils.isEmpty(errorString)) {
                    errorString = error;
                }
            }
            else {
                errorString = error;
            }
            showDialogMsg(errorString, false);
            LogUtils.reportSuccess(
                "Upgrade Exception." + errorString);
            LogUtils.logInfo(
                "Upgrade Exception." + errorString);
        }

        // Message 40 from the timeout broadcast: closes the progress dialog, which also leaves the
        // sending state, and shows a retry dialog.
        private void handleTimeout() {
            dismissUpgradeProgress();
            LogUtils.logInfo("### Upgrade timeOut msg!");
            LogUtils.reportSuccess(
                "Upgrade Failed.");
            final String messString = getResources().getString(
                R.string.upgrade_request_timeout)
                + ","
                + getResources().getString(R.string.upgrade_failed);
            showDialogMsg(messString, true);
        }

        // Message 30 (load finished). While loadCount < packageCount - 1 it asks for the next
        // file: message 0 with status 1 in big-package mode, otherwise UploadRequest 8 for entry
        // loadCount + 1. When none remain, v1 equipment outside login mode 2 ends with success at
        // once; other equipment sends activation request 14 unless every recorded sub-package
        // result is 2 or 3.
        private void sendActivation() {
            LogUtils.logInfo(
                "####### sendActivation loadCount = " + loadCount
                    + " , size - 1:" + (packageCount - 1) + ",zipList:"
                    + zipList.size());
            if (loadCount < packageCount - 1) {
                progressText.setText(R.string.upgrade_nextfile_info);
                LogUtils.logInfo(
                    "####### UpgradeZipBean = "
                        + zipList.get(loadCount + 1 ));
                // loadCount is not changed here; loadPackageFrame and handleSendResult advance it.
                if (isBigPackage()) {
                    Message message = new Message();
                    upgradeStatus = 1;
                    if (upgradeStatus != -1) {
                        message.what = 0;
                    }
                    if (handler != null) {
                        handler.sendMessage(message);
                    }

                } else {
                    UploadRequest textRequest = new UploadRequest(8);
                    upgradeSender.setFileInfo(zipList.get(loadCount + 1), 0);
                    upgradeChannel.putRequest2(textRequest);
                }
            } else {
                if (MyApplication.getEquipVersion().equals("v1")
                    && 2 != MyApplication.getLoginMode()) {
                    final String messString = getResources().getString(
                        R.string.upgrade_success);
                    upgradeSucceeded = true;
                    LogUtils.logInfo(
                        "######### V1 Inverter\u3000upgrade Success ! ");
                    LogUtils.reportSuccess(
                        "Inverter\u3000upgrade Success !");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (zipDialog != null) {
                                zipDialog.dismiss();
                            }
                            zipDialog = null;
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            progressDialog = null;
                            LogUtils.logInfo(
                                "#########0000 showDialogMsg() = "
                                    + messString);
                            showDialogMsg(messString, false);
                        }
                    });
                } else {
                    LogUtils.logInfo(
                        "####### sendActivation send activite command ");
                    progressText.setText(R.string.upgade_fileload_finish);
                    // all files loaded
                    upgradeSender.setFile("", "0xff");
                    LogUtils.logInfo(
                        "M_SON_PACKAGE_RESULT.size:"
                            + UpgradeHandler.pendingLengths.size());
                    boolean canSend;
                    // Example: pendingLengths [2, 3] blocks activation and shows no_updatedevice,
                    // while [2, 1] or an empty list sends request 14.
                    if (UpgradeHandler.pendingLengths.size() > 0) {
                        // Activate only if some sub-package result is neither 2 nor 3
                        canSend = false;
                        for (int i = 0; i < UpgradeHandler.pendingLengths
                            .size(); i++) {
                            if (UpgradeHandler.pendingLengths.get(i).intValue() != 3
                                && UpgradeHandler.pendingLengths.get(i).intValue() != 2) {
                                canSend = true;
                            }
                            LogUtils.logInfo(
                                "M_SON_PACKAGE_RESULT:" + i + ":"
                                    + String.valueOf(UpgradeHandler.pendingLengths.get(i)));
                        }
                    } else {
                        canSend = true;
                    }
                    LogUtils.logInfo("canSend:" + canSend);
                    if (canSend) {
                        // Refers to issuing the activation command
                        UploadRequest textRequest = new UploadRequest(14);
                        upgradeChannel.putRequest2(textRequest);
                    } else {
                        dismissUpgradeProgress();
                        ToastUtil.showLongToast(getResources().getString(
                            R.string.no_updatedevice));
                    }
                }
            }
        }

        // Compares the queried version with entry 0's version. A match shows success; any other
        // value adds 1 to timeoutCounter, and once the counter reaches 15 a retry failure dialog
        // is shown.
        private void handleVersionQuery(Message message) {
            LogUtils.logInfo("######## queryVersionNO()");
            String currVersion = zipList.get(0).getVersion();
            String queryVersion = message.getData().getString("version");
            if (queryVersion != null && !TextUtils.isEmpty(queryVersion)
                && queryVersion.equals(currVersion)) {
                String messString = getResources()
                    .getString(R.string.upgrade_success);
                showDialogMsg(messString, false);
            }
            else {
                timeoutCounter++;
            }
            if (timeoutCounter >= 15) {
                String messString = getResources()
                    .getString(R.string.upgrade_failed);
                showDialogMsg(messString, true);
            }
        }

        // Message 1000 from onProgress. The file name comes from zipList[loadCount];
        // loadPackageFrame advances loadCount after choosing entry loadCount + 1, so this index
        // names the file being loaded.
        private void showLoadingProgress(Message message) {
            String loadProgress = (String) message.obj;
            if (progressCurrentText != null) {
                progressCurrentText.setVisibility(View.VISIBLE);
                progressCurrentText.setText(getResources()
                    .getString(R.string.loading_file_name) + "\n"
                    + zipList.get(loadCount).getFilePath() + "\n\n"
                    + getResources().getString(R.string.upgreade_current_load)
                    + loadProgress + " "
                    + getResources().getString(
                    R.string.upgrade_current_load_unit));
            }
        }

        // Message 0, chosen by upgradeStatus. 0 counts the file as not needing upload and asks for
        // the next one or moves on to sendActivation. 1 loads the next big-package file. 2 counts
        // it and asks for the next, ending with the "needed but" dialog when none remain. Example:
        // packageCount 4 and loadCount 2 with status 0 give loadCount 3, which is not < 3, so
        // sendActivation runs.
        private void handleSendResult() {
            if (upgradeStatus == 0) {
                loadCount++;
                LogUtils.logInfo(
                    "######sendFileStart  size-1 = " + (packageCount - 1)
                        + " , loadCount= " + loadCount);
                if (loadCount < packageCount - 1) {
                    ToastUtil.showLongToast(getResources().getString(
                        R.string.upgrade_next_request));
                    sendNextPacketRequest();
                }
                else {
                    ToastUtil.showLongToast(new StringBuffer()
                        .append(
                            getResources().getString(R.string.file_prefix))
                        .append(loadCount)
                        .append(getResources()
                            .getString(R.string.no_need_upload)).toString());
                    sendActivation();
                }
            }
            else if (upgradeStatus == 1) {
                // The next-request toast is skipped for the first file, when loadCount is still 0.
                if (loadCount >= 1) {
                    ToastUtil.showLongToast(getResources().getString(
                        R.string.upgrade_next_request));
                }
                loadPackageFrame();
            }
            else if (upgradeStatus == 2) {
                loadCount++;
                if (loadCount < packageCount - 1) {
                    ToastUtil.showLongToast(getResources().getString(
                        R.string.upgrade_next_request));
                    sendNextPacketRequest();
                }
                else {
                    dismissUpgradeProgress();
                    final String messString =
                        getResources().getString(R.string.upgrade_need_but);
                    showDialogMsg(messString, false);
                }
            }
        }

        /**
         * 发送下一个主要部件升级包的通知
         */
        private void sendNextPacketRequest() {
            // Called only from handleSendResult after loadCount was incremented. The label shows
            // loadCount, and the file sent is entry loadCount + 1.
            LogUtils.logInfo("sendNextPacketReqeust....");
            // Continue to request subfile loading
            if (loadCount < packageCount - 1) {
                progressText.setText(
                    getResources().getString(R.string.upgrade_send_subpackage)
                        + getResources()
                        .getString(R.string.upgrade_loading_info_two)
                        + (loadCount) + " )...");
                if (isBigPackage()) {
                    Message message2 = new Message();
                    upgradeStatus = 1;
                    if (upgradeStatus != -1) {
                        message2.what = 0;
                    }
                    if (handler != null) {
                        handler.sendMessage(message2);
                    }
                }
                else {
                    UploadRequest textRequest = new UploadRequest(8);
                    LogUtils.logInfo(
                        "#################loadCount+1= " + (loadCount + 1)
                            + "#############################");
                    LogUtils.logInfo(
                        "#################devType = "
                            + zipList.get(loadCount + 1).getTypeCode()
                            + "#############################");
                    upgradeSender.setFileInfo(zipList.get(loadCount + 1), 0);
                    upgradeChannel.putRequest2(textRequest);
                }
            }
        }

        // Message 3 (result of the big-package request). 0: nothing to upgrade. 1: start or
        // continue sending. 2: upgrade needed but not carried out. 3: failure. Results 0, 2 and 3
        // use non-retry dialogs, so OK may exit the app; 0 and 2 also leave the sending state.
        private void handleActiveState() {
            switch (upgradeStatus) {
                case 0:
                    String bigPackageSame = notNeededText;
                    bigPackageSame =
                        getResources().getString(R.string.upgrade_big)
                            + bigPackageSame;
                    setSendingState(false);
                    dismissUpgradeProgress();
                    showDialogMsg(bigPackageSame, false);
                    break;
                case 1:
                    LogUtils.logInfo("upgrade == 1 sendIng:" + isSending);
                    // isSending is set by setSendingState(true) just below, so outside mbus a
                    // repeated status 1 is ignored until sending stops; mbus sessions continue
                    // every time.
                    if (!isSending || mIsMbusUpdate) {
                        setSendingState(true);
                        if (upgradeTypeFlag != -1) {
                            if (upgradeTypeFlag == 0x01) {
                                FileUploadThread.setUploading(true);
                            }
                            else if (upgradeTypeFlag == 0x00) {
                                FileUploadThread.setUploading(false);
                            }
                        }
                        sendNextUpgradeFile();
                    }
                    break;
                case 2:
                    setSendingState(false);
                    String bigNeedBug = needButText;
                    bigNeedBug =
                        getResources().getString(R.string.upgrade_big)
                            + bigNeedBug;
                    dismissUpgradeProgress();
                    showDialogMsg(bigNeedBug, false);
                    break;
                case 3:
                    showDialogMsg(getResources()
                            .getString(R.string.upgrade_failed), false);
                    break;
                default:
                    break;
            }
        }

        // Message 91, from the next button when some row still needs an upgrade. It sets
        // packageCount, opens the progress dialog and queues the start request: 110 with full
        // details of entry loadCount + 1 in big-package mode, 9 otherwise. Any exception, such as
        // a list shorter than two, ends in the retry failure dialog.
        private void officialUpdate() {
            try {
                MyApplication.setCanSend(true);
                packageCount = zipList.size();
                LogUtils.logInfo(
                    "######officialUpdate  size = " + packageCount);
                for (int i = 0; i < packageCount; i++) {
                    LogUtils.logInfo(
                        "######officialUpdate zipList(" + i + " )="
                            + String.valueOf((Object) zipList.get(i)));
                }
                // loadCount is 0 here, reset by the confirm button, so this is entry 1, the first
                // sub-file.
                UpgradeZipBean zipBean = zipList.get(loadCount + 1);// Skip xml files
                String filePath = zipBean.getFilePath();
                String textCode = zipBean.getTypeCode();
                String version = zipBean.getFileSoftwareVersion();
                int crc = zipBean.getCrcValue();
                long fileLength = zipBean.getFileLength();
                String mEquipmentType = zipBean.getEquipmentType();
                LogUtils.logInfo(
                    "mEquipmentType == " + mEquipmentType);
                showUpgradeProgressDialog();
                progressCurrentText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setText(R.string.send_upgrade_request_big);
                UploadRequest poweronRequest;
                if (isBigPackage()) {
                    poweronRequest = new UploadRequest(110);
                    upgradeSender.setFileDetails(upgradePathPrefix + filePath,
                        textCode, version, crc, fileLength, mEquipmentType,
                        packageCount - 1);
                }
                else {
                    poweronRequest = new UploadRequest(9);
                }
                // upgradeIndex restarts at 0, and the worker gets entry 0 with the sub-file count
                // packageCount - 1.
                upgradeIndex = 0;
                // Select the first file and set the total number of files
                upgradeSender.setFileInfo(zipList.get(upgradeIndex),
                    packageCount - 1);
                upgradeChannel.putRequest2(poweronRequest);
                LogUtils.reportSuccess("Upgrade Start .");
                LogUtils.logInfo("Upgrade Start .");
            }
            catch (Exception e) {
                LogUtils.logInfo("Upgrade fail" + e.getMessage());
                dismissUpgradeProgress();
                String messString = getResources()
                    .getString(R.string.upgrade_failed);
                showDialogMsg(messString, true);
            }
        }

        // showVersionCompareDialog must run first, because it inflates the rows the set*View
        // methods fill. In mbus sessions rows 2 to 6 are hidden and their flags forced true, so
        // row 1 alone decides. The D0 row counts only when versionResult5 was read and
        // targetVersionD0 is non-empty.
        private void refreshUpgradeViews() {
            // The dialog is rebuilt on each message 90, so the row views filled below always
            // belong to the dialog that is showing.
            showVersionCompareDialog();
            setVersionOneView();
            if (mIsMbusUpdate) {
                layout2.setVisibility(View.GONE);
                layout3.setVisibility(View.GONE);
                layout4.setVisibility(View.GONE);
                layout5.setVisibility(View.GONE);
                layout6.setVisibility(View.GONE);
                b4UpgradeDone = true;
                b0UpgradeDone = true;
                b1UpgradeDone = true;
                b2UpgradeDone = true;
                d0UpgradeDone = true;
            } else {
                setVersionThreeView();
                setVersionFiveView();
                setVersionFourView();
                setMonitorVersionView();
            }
            // The D0 row counts only when both its reading and its target exist; six flags then
            // decide the button label, otherwise five.
            if (versionResult5 != null && !TextUtils.isEmpty(targetVersionD0)) {
                setVersionSixView();
                if (fwUpgradeDone && b4UpgradeDone && b0UpgradeDone && b1UpgradeDone
                    && b2UpgradeDone && d0UpgradeDone) {
                    nextButton.setText(R.string.cancle);
                    ToastUtil.showLongToast(getResources().getString(
                        R.string.upgrade_not_need));
                }
                else {
                    ToastUtil.showLongToast(getResources().getString(
                        R.string.upgrade_yes_));
                    nextButton.setText(R.string.upgrade_next);
                }
            } else {
                if (fwUpgradeDone && b4UpgradeDone && b0UpgradeDone && b1UpgradeDone
                    && b2UpgradeDone) {
                    nextButton.setText(R.string.cancle);
                    ToastUtil.showLongToast(getResources().getString(
                        R.string.upgrade_not_need));
                }
                else {
                    ToastUtil.showLongToast(getResources().getString(
                        R.string.upgrade_yes_));
                    nextButton.setText(R.string.upgrade_next);
                }
            }

        }

        // Big-package loading from handleSendResult status 1; it does nothing once loadCount
        // reaches packageCount - 1. It picks entry loadCount + 1, labels it file loadCount + 1 of
        // packageCount - 1, increments loadCount and queues UploadRequest 11. Example:
        // packageCount 4 and loadCount 0 load entry 1 as "1/3", leaving loadCount 1.
        private void loadPackageFrame() {
            LogUtils.logInfo("loadPackageFrame loadCount :"
                + loadCount + "--size:" + packageCount);
            if (loadCount < packageCount - 1) {
                // Trunk File Loading
                setSendingState(true);
                UpgradeZipBean zipBean = zipList.get(loadCount + 1);
                //Skip xml files
                String filePath = zipBean.getFilePath();
                String textCode = zipBean.getTypeCode();
                String version = zipBean.getFileSoftwareVersion();
                int crc = zipBean.getCrcValue();
                long fileLength = zipBean.getFileLength();
                String mEquipmentType = zipBean.getEquipmentType();
                //Loading trunk file progress
                progressText
                    .setText(getResources().getString(
                        R.string.upgrade_loading_info)
                        + getResources().getString(
                        R.string.upgrade_loading_info_two)
                        + (loadCount + 1)
                        + "/"
                        + (packageCount - 1) + " )...");
                // Incremented before the request is queued, so onProgress messages name the file
                // at index loadCount.
                loadCount++;
                progressCurrentText.setVisibility(View.VISIBLE);
                progressCurrentText.setText(getResources().getString(
                    R.string.upgreade_current_load)
                    + " 0 / 0 "
                    + getResources()
                    .getString(R.string.upgrade_current_load_unit));
                UploadRequest request = new UploadRequest(11);
                // Big-package mode hands the worker all bean details; otherwise it gets only the
                // path and the type code.
                if (isBigPackage()) {
                    upgradeSender.setFileDetails(upgradePathPrefix + filePath,
                        textCode, version, crc, fileLength, mEquipmentType,
                        packageCount - 1);
                }
                else {
                    upgradeSender.setFile(upgradePathPrefix + filePath, textCode);
                }
                upgradeChannel.putRequest2(request);
            }
        }
    };

    /**
     * Builds a new progress dialog each time and rebinds progressText, progressCurrentText and
     * progressBar to it. The handler writes to these fields, so they always point at the latest
     * dialog.
     */
    private void showUpgradeProgressDialog() {
        LogUtils.logInfo(
            "showDialog is run1 ---updateDialog ");
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            upgradeDialog.dismiss();
            LogUtils.logInfo(
                "showDialog is run2 ---updateDialog ");
        }
        // Anti-sleeping
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View updateView = LayoutInflater.from(this).inflate(
            R.layout.dialog_progress, null);
        Display display = getWindowManager().getDefaultDisplay();
        progressText = (TextView) updateView.findViewById(R.id.progress_text);
        progressCurrentText = (TextView) updateView.findViewById(
            R.id.progress_current);
        progressBar = (ProgressBar) updateView.findViewById(R.id.progress);
        progressBar.setProgress(0);
        upgradeDialog = new CustomViewDialog2(this,
            getString(R.string.upgrade_dialog_title), updateView, false);
        WindowManager.LayoutParams lp = upgradeDialog.getWindow()
            .getAttributes();
        lp.width = display.getWidth();
        upgradeDialog.getWindow().setAttributes(lp);
        upgradeDialog.setCancelable(false);
        // The dialog cannot be cancelled by back; the back key goes to KeyCancelListener, which
        // asks for confirmation.
        upgradeDialog.setOnKeyListener(new KeyCancelListener());
        // However the dialog closes, mbus gets its saved frame head back and sending is
        // re-enabled.
        upgradeDialog
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface param1DialogInterface) {
                    LogUtils.logInfo(
                        "OnDismissListener mIsMbusUpdateFlag:"
                            + mIsMbusUpdate);
                    if (mIsMbusUpdate) {
                        FrameHead.setHead(mbusUpdateMode);
                    }
                    MyApplication.setCanSend(true);
                }
            });
        LogUtils.logInfo(
            "showDialog is run3 ---updateDialog ");
        upgradeDialog.show();
        LogUtils.logInfo(
            "showDialog is run4 ---updateDialog ");
        // Mbus switches to frame head -7 and pauses the heartbeat once the dialog is up, as
        // setSendingState(true) does.
        if (mIsMbusUpdate) {
            FrameHead.setHead((byte) -7);
            HeartbeatManager.getInstance().pause();
        }
    }

    /**
     * Inflates a new compare layout on every call and rebinds all row views to it. The next button
     * reads the done flags when it is clicked: if every relevant flag is true it only closes the
     * dialog, otherwise it also posts 91 to start the upload.
     */
    private void showVersionCompareDialog() {
        if (versionDialog != null && versionDialog.isShowing()) {
            versionDialog.dismiss();
        }
        View view = LayoutInflater.from(this).inflate(
            R.layout.show_version_dialog_progress, null);
        Display display = getWindowManager().getDefaultDisplay();
        versionDialog = new CustomViewDialog2(this,
            getString(R.string.upgrade_version_compare), view, true);
        WindowManager.LayoutParams lp = versionDialog.getWindow()
            .getAttributes();
        lp.width = display.getWidth();
        versionDialog.getWindow().setAttributes(lp);
        dataView1 = (TextView) view.findViewById(R.id.data1);
        dataView2 = (TextView) view.findViewById(R.id.data2);
        dataView3 = (TextView) view.findViewById(R.id.data3);
        dataView4 = (TextView) view.findViewById(R.id.data4);
        dataView5 = (TextView) view.findViewById(R.id.data5);
        dataView6 = (TextView) view.findViewById(R.id.data6);
        targetView1 = (TextView) view.findViewById(R.id.data1_target);
        targetView2 = (TextView) view.findViewById(R.id.data2_target);
        targetView3 = (TextView) view.findViewById(R.id.data3_target);
        targetView4 = (TextView) view.findViewById(R.id.data4_target);
        targetView5 = (TextView) view.findViewById(R.id.data5_target);
        targetView6 = (TextView) view.findViewById(R.id.data6_target);
        dataView6Label = (TextView) view.findViewById(R.id.data6_tv);
        layout6 = (RelativeLayout) view.findViewById(R.id.data6_ly);
        layout2 = (RelativeLayout) view.findViewById(R.id.data2_layout);
        layout3 = (RelativeLayout) view.findViewById(R.id.data3_layout);
        layout4 = (RelativeLayout) view.findViewById(R.id.data4_layout);
        layout5 = (RelativeLayout) view.findViewById(R.id.data5_layout);
        statusIcon1 = (ImageView) view.findViewById(R.id.img1);
        statusIcon2 = (ImageView) view.findViewById(R.id.img2);
        statusIcon3 = (ImageView) view.findViewById(R.id.img3);
        statusIcon4 = (ImageView) view.findViewById(R.id.img4);
        statusIcon5 = (ImageView) view.findViewById(R.id.img5);
        statusIcon6 = (ImageView) view.findViewById(R.id.img6);
        nextButton = (Button) view.findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View pVal) {
                if (versionResult5 != null
                    && !TextUtils.isEmpty(targetVersionD0)) {
                    if (fwUpgradeDone && b4UpgradeDone && b0UpgradeDone
                        && b1UpgradeDone && b2UpgradeDone && d0UpgradeDone) {
                        versionDialog.dismiss();
                    }
                    else {
                        versionDialog.dismiss();
                        if (zipDialog != null && zipDialog.isShowing()) {
                            zipDialog.dismiss();
                        }
                        if (handler != null) {
                            handler.sendEmptyMessage(91);
                        }
                    }
                }
                else {
                    if (fwUpgradeDone && b4UpgradeDone && b0UpgradeDone
                        && b1UpgradeDone && b2UpgradeDone) {
                        versionDialog.dismiss();
                    }
                    else {
                        versionDialog.dismiss();
                        if (handler != null) {
                            handler.sendEmptyMessage(91);
                        }
                    }
                }
            }
        });
        versionDialog.setCancelable(true);
        versionDialog.show();
        // The zip list dialog is closed only after this dialog is up.
        if (zipDialog != null && zipDialog.isShowing()) {
            zipDialog.dismiss();
        }
    }

    /**
     * The sending state is left, the dialog closed, sending re-enabled and keep-screen-on cleared
     * only when the progress dialog is showing.
     */
    private void dismissUpgradeProgress() {
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            setSendingState(false);
            upgradeDialog.dismiss();
            MyApplication.setCanSend(true);
            getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            LogUtils.logInfo("----------------setProDismiss");
        }
        // UpgradeController is paused in every case; selectPackage unpauses it for the next
        // package.
        UpgradeController.setPaused(true);
    }

    /**
     * Sent through the handler so the text is set on the main thread. The message text has the
     * form "  current / total".
     */
    @Override
    public void onProgress(String total, String current) {
        Message message = new Message();
        message.obj = "  " + current + " / " + total;
        message.what = 1000;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    public static void setUpgradeType(int type) {
        InverterUpdateActivity.upgradeTypeFlag = type;
    }

    /**
     * Status strings read "<status>#<type flag>"; for example "1#0" sets upgradeStatus 1 and
     * upgradeTypeFlag 0 and posts message 3. A string without '#' or with a non-number throws.
     */
    @Override
    public void reportMessage(String pLoadStatus) {
        Message message = new Message();
        LogUtils.logInfo(
            "Total package upgrade request result: " + pLoadStatus);
        String[] status = pLoadStatus.split("#");
        upgradeStatus = Integer.parseInt(status[0]);
        setUpgradeType(Integer.parseInt(status[1]));
        message.what = 3;
        if (handler != null) {
            handler.sendMessage(message);
        }
        // The per-file results are cleared right after posting; sendActivation later checks the
        // results recorded after this point.
        UpgradeHandler.pendingLengths.clear();
    }

    /**
     * The status is stored and message 0 posted. A new Message already has what 0, so -1 also
     * reaches handleSendResult, which acts only on 0, 1 and 2.
     */
    @Override
    public void reportStage(int pLoadStatus) {
        Message message = new Message();
        upgradeStatus = pLoadStatus;
        LogUtils.logInfo(
            "Sub upgrade result: " + upgradeStatus);
        if (upgradeStatus != -1) {
            message.what = 0;
        }
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    /**
     * Same path as the load-finished broadcast, message 30; sendActivation does not read the
     * bundle's type.
     */
    @Override
    public void reportProgress(int pLoadStatus) {
        sendDataLoaded(pLoadStatus);
    }

    private void sendDataLoaded(int pLoadStatus) {
        Message message = new Message();
        LogUtils.logInfo("Data load finished: "
            + pLoadStatus);
        Bundle bundle = new Bundle();
        bundle.putInt("type", pLoadStatus);
        message.setData(bundle);
        message.what = 30;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    /**
     * Uses the same bundle keys as the progress broadcasts, so both reach case 10 in the same
     * form.
     */
    @Override
    public void reportActivation(int pType, int pStatu, int pProgress) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("type", pType);
        bundle.putInt("status", pStatu);
        bundle.putInt("pro", pProgress);
        message.setData(bundle);
        message.what = 10;
        LogUtils.logInfo(
            "Active progress: " + pType + "#" + pStatu + "#"
                + pProgress);
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    /**
     * A retry report takes the same path as a finished load and asks for the next file.
     */
    @Override
    public void reportRetry(int pLoadStatus) {
        sendDataLoaded(pLoadStatus);
    }

    /**
     * Same message as reportActivation, but it sleeps 500 ms on the calling thread first.
     */
    @Override
    public void reportDeactivation(int pType, int pStatu, int pProgress) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("type", pType);
        bundle.putInt("status", pStatu);
        bundle.putInt("pro", pProgress);
        message.setData(bundle);
        message.what = 10;
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            LogUtils.logInfo(
                "checkUpdateProFinish fail: " + e.getMessage());
        }
        LogUtils.logInfo(
            "Active progress2: " + pType + "#" + pStatu + "#"
                + pProgress);
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    /**
     * Cuts a version at its last 'B'. Example: "V100R001C00SPC100B010" becomes
     * "V100R001C00SPC100". Text without 'B' is returned unchanged, and null stays null.
     */
    private static String stripUnit(String version) {
        if (version != null) {
            if (version.contains("B")) {
                int indexB = version.lastIndexOf("B");
                return version.substring(0, indexB);
            }
            else {
                return version;
            }
        }
        return null;
    }

    /**
     * Static, so it is read wherever the flag is needed; it changes only through
     * initUpgradeSession and setBigPackage.
     */
    public static boolean isBigPackage() {
        return bigPackageFlag;
    }

    public static void setBigPackage(boolean isBigPackage) {
        InverterUpdateActivity.bigPackageFlag = isBigPackage;
    }

    /**
     * Result code 200 carries the chosen path in the "selecetepath" extra, and the search itself
     * starts through message 301.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        if (result == 200) {
            selectedFilePath = data.getStringExtra("selecetepath");
            // Search the selected location in the background
            handler.sendEmptyMessage(301);
        }
    }

    /**
     * Builds a new popup on each click and centres it over the main layout.
     */
    private void showUpdatePopup() {
        View popupView = LayoutInflater.from(this).inflate(
            R.layout.inverter_update_pop, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // An empty BitmapDrawable background is set along with outside-touchable; older
        // PopupWindow versions need both to close on outside touches.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        bindPopupViews(popupView);
        popupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Options: search the default locations (useSearchedPackage true), or open
     * UpdateFileManagerActivity with type "0", or with type "1". The third option is made visible
     * only when StoragePathManager reports an external path.
     */
    private void bindPopupViews(View popupView) {
        popupLayout = (RelativeLayout) popupView
            .findViewById(R.id.inverter_update_pop);
        LayoutUtil.adaptLayout(popupLayout);
        // These fixed 400×200 params are replaced a few lines down by a size taken from the
        // screen.
        popupLayout
            .setLayoutParams(new LinearLayout.LayoutParams(400, 200));
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        ViewGroup.LayoutParams params = popupLayout.getLayoutParams();
        // Example: on a 1080×1920 screen the height is 1920 / 5 = 384, and the width is the screen
        // width less LayoutUtil.scaleSize(50).
        params.width = screenWidth - LayoutUtil.scaleSize(50);
        params.height = screenHeight / 5 * 1;
        popupLayout.setLayoutParams(params);
        popupOverLayout = (RelativeLayout) popupView
            .findViewById(R.id.inverter_update_pop_over);
        popupNotOverLayout = (RelativeLayout) popupView
            .findViewById(R.id.inverter_update_pop_notover);
        popupNotOverLayout2 = (RelativeLayout) popupView
            .findViewById(R.id.inverter_update_pop_notover2);
        popupName1 = (TextView) popupView
            .findViewById(R.id.inverter_update_pop_notover_name1);
        popupName2 = (TextView) popupView
            .findViewById(R.id.inverter_update_pop_notover_name2);
        selectedPath = storageHelper.getExternalPath();
        if (selectedPath != null) {
            popupNotOverLayout2.setVisibility(View.VISIBLE);
            popupName1.setText(
                getResources().getString(R.string.search_inone_file1));
            popupName2.setText(
                getResources().getString(R.string.search_inone_file2));
        }
        popupOverLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View param1View) {
                useSearchedPackage = true;
                popupWindow.dismiss();
                startSearchPackages();
            }
        });
        // Both picker options set useSearchedPackage to false, so the search after the result
        // scans only the returned path.
        popupNotOverLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View param1View) {
                // Use external selection path
                useSearchedPackage = false;
                popupWindow.dismiss();
                Intent intent = new Intent(InverterUpdateActivity.this,
                    UpdateFileManagerActivity.class);
                intent.putExtra("type", "0");
                startActivityForResult(intent, 200);
            }
        });
        popupNotOverLayout2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View param1View) {
                useSearchedPackage = false;
                popupWindow.dismiss();
                Intent intent = new Intent(InverterUpdateActivity.this,
                    UpdateFileManagerActivity.class);
                intent.putExtra("type", "1");
                startActivityForResult(intent, 200);
            }
        });
    }

    /**
     * Cancel callback from the LoadingDialog4 search progress; the search is stopped only after
     * the user confirms.
     */
    @Override
    public void onCancel() {
        showCancelSearchDialog(InverterConfig.getCurrentActivity()
            .getString(R.string.cancle_search_package_hint), 0);
    }

    /**
     * Keeps one confirmation at a time by closing any earlier one. Confirming interrupts
     * searchThread and hides the progress, and the search loops stop on either signal.
     */
    private void showCancelSearchDialog(String message, int type) {
        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.dismiss();
        }
        searchDialog = new TipDialog(InverterConfig.getCurrentActivity(),
            message, true, true) {
            @Override
            public void onPositiveClick() {
                if (searchThread != null) {
                    searchThread.interrupt();
                }
                ProgressUtil.hideProgress();
                searchDialog.dismiss();
            }
        };
        searchDialog.setCanceledOnTouchOutside(false);
        searchDialog.setCancelable(false);
        searchDialog.show();
    }

    /**
     * Stops the uploader's timer and interrupts it before finish(); onDestroy stops it again and
     * clears the field.
     */
    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.back_bt) {
                if (upgradeSender != null) {
                    upgradeSender.stopTimer(true);
                    upgradeSender.interrupt();
                }
                LogUtils.logInfo(InverterConfig.getCurrentActivity()
                    + "-back");
                finish();
            }
        }
    }

    /**
     * Handles only the first back press (repeatCount 0) on the progress dialog, and only while
     * cancelEnabled is true. It returns false so the key is not consumed, but the dialog is not
     * cancelable, so nothing else happens.
     */
    public class KeyCancelListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
            KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
                if (cancelEnabled) {
                    cancelDialog = new TipDialog(InverterUpdateActivity.this,
                        getString(R.string.upgrde_cancle_upgrade), false,
                        true) {
                        @Override
                        public void onPositiveClick() {
                            UpgradeTimer.stop();
                            // Send state 2 and pausing the controller happen before the dialogs
                            // close.
                            UpgradeController.setSendState(2);
                            UpgradeController.setPaused(true);
                            progressCurrentText.setVisibility(View.GONE);
                            LogUtils.logInfo(
                                "User Cancel Upgrade ");
                            LogUtils.reportSuccess(
                                "User Upgrade Cancle.");
                            dismissUpgradeProgress();
                            // dismissUpgradeProgress already left the sending state if the dialog
                            // was showing; this covers the case where it was not.
                            if (isSending == true) {
                                setSendingState(false);
                            }
                            if (versionDialog != null) {
                                versionDialog.cancel();
                            }
                            if (zipDialog != null && zipDialog.isShowing()) {
                                zipDialog.dismiss();
                            }
                            zipDialog = null;
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            cancelDialog.dismiss();
                            cancelEnabled = true;
                        }

                        @Override
                        public void onNegativeClick() {
                            cancelDialog.dismiss();
                            cancelEnabled = true;
                        }
                    };
                    cancelDialog.setCanceledOnTouchOutside(false);
                    cancelDialog.setCancelable(false);
                    cancelDialog.show();
                    // Cleared after show(), so later back presses wait until a button sets it
                    // again.
                    cancelEnabled = false;
                }
            }
            return false;
        }
    }

    /**
     * Turns local broadcasts into the same handler messages that the listener callbacks use. An
     * action without a branch here, such as the search-version and progress-request actions
     * registered above, leaves what at 0 and reaches handleSendResult with the current
     * upgradeStatus.
     */
    public class MyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Message message = new Message();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            LogUtils.logInfo("action == " + action);
            if (action != null
                && action.equals("com.huawei.upgrade.big.data")) {
                LogUtils.logInfo(
                    "Total package upgrade request result:  " + upgradeStatus);
                LogUtils.reportSuccess(
                    "Total package upgrade request result:  " + upgradeStatus);
                // The "upgrade" extra has the same '#' format as in reportMessage. If it is
                // missing, message 3 is still posted with the previous upgradeStatus.
                String filePath = intent.getStringExtra("upgrade");
                if (filePath != null) {
                    String[] status = filePath.split("#");
                    upgradeStatus = Integer.parseInt(status[0]);
                    setUpgradeType(Integer.parseInt(status[1]));
                    LogUtils.logInfo(
                        "BRO_BIG_Requst " + upgradeStatus);
                    LogUtils.reportSuccess(
                        "BRO_BIG_Requst " + upgradeStatus);
                }
                message.what = 3;
            }
            else if (action != null
                && action.equals("com.huawei.upgrade.data.sub")) {
                // A missing extra reads as 0, which handleSendResult treats as "file not needed".
                upgradeStatus = intent.getIntExtra("upgrade", 0);
                LogUtils.logInfo(
                    "Sub package upgrade:  " + upgradeStatus);
                LogUtils.reportSuccess(
                    "Sub package upgrade:  " + upgradeStatus);
                if (upgradeStatus != -1) {
                    message.what = 0;
                }
            }
            else if (action != null
                && action.equals("com.huawei.upgrade.timeout")) {
                message.what = 40;
            }
            else if (action != null
                && action.equals("com.huawei.load.finish")) {
                // Load finished: posted as message 30, like reportProgress.
                int uploadSubStatus = intent.getIntExtra("type", -1);
                LogUtils.logInfo(
                    "Data load complete: " + uploadSubStatus);
                LogUtils.reportSuccess(
                    "Data load complete: " + uploadSubStatus);
                Bundle bundle = new Bundle();
                bundle.putInt("type", uploadSubStatus);
                message.setData(bundle);
                message.what = 30;
            }
            else if (action != null
                && (action.equals("com.huawei.load.progress") || action
                .equals("com.huawei.check.load.activate.finish"))) {
                // Both progress actions fill the same three keys as reportActivation; -1 marks a
                // missing value, and the case 10 branches clamp or ignore it.
                int fdeviceTypecode = intent.getIntExtra("type", -1);
                int fstatu = intent.getIntExtra("status", -1);
                int fpro = intent.getIntExtra("pro", -1);
                Bundle bundle = new Bundle();
                bundle.putInt("type", fdeviceTypecode);
                bundle.putInt("status", fstatu);
                bundle.putInt("pro", fpro);
                message.setData(bundle);
                message.what = 10;
                LogUtils.logInfo(
                    "BRO_PRO " + fdeviceTypecode + "#" + fstatu + "#" + lastLoadProgress);
            }
            else if (action != null
                && action.equals("com.huawei.error.msg")) {
                // Error broadcasts reach showUpgradeError as message 400, with a non-retry dialog.
                String errorInfo = intent.getStringExtra("error");
                String errorCode = intent.getStringExtra("error_code");
                Bundle bundle = new Bundle();
                bundle.putString("info_error", errorInfo);
                bundle.putString("code_error", errorCode);
                message.setData(bundle);
                message.what = 400;
            }
            // Messages are dropped after onDestroy has nulled the handler.
            if (handler != null) {
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Timer task for version polling. Within 0..15 it starts checkVersionResult; above 15 it shows
     * the failure dialog and resets the counter. Every run then adds 1. Example: at 16 it fails,
     * resetTimer(false) sets 0 and cancels the timer, and the increment leaves 1.
     */
    private class ProgressCheckTask extends TimerTask {
        /**
         * Dereferenced on every run, so it must be set before the task is scheduled.
         */
        InverterUpdateActivity activity;

        @Override
        public void run() {
            if (activity.timeoutCounter <= 15 && activity.timeoutCounter >= 0) {
                activity.checkVersionResult();
            }
            else if (activity.timeoutCounter > 15) {
                // Check Timeout, returns Upgrade Failed.
                ProgressUtil.hideProgress();
                final String messString = activity.getResources()
                    .getString(R.string.upgrade_failed);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (activity.zipDialog != null) {
                            activity.zipDialog.dismiss();
                        }
                        activity.zipDialog = null;
                        if (activity.progressDialog != null) {
                            activity.progressDialog.dismiss();
                        }
                        activity.progressDialog = null;
                        activity.showDialogMsg(messString, true);
                    }
                });
                activity.resetTimer(false);
            }
            activity.timeoutCounter++;
        }
    }

    /**
     * Row 2: the B4 target against monitorVersionResult. Unlike rows 1, 3, 4 and 5, a missing B4
     * target counts as done. An empty reading is not done. As in every row setter, check_fail
     * marks a row needing no upgrade and check_pass one that does.
     */
    protected void setMonitorVersionView() {
        if (monitorVersionResult != null) {
            String currentVersion = monitorVersionResult.getData();
            targetView2.setVisibility(View.VISIBLE);
            dataView2.setVisibility(View.VISIBLE);
            statusIcon2.setVisibility(View.GONE);
            LogUtils.logInfo(
                "showData5() str1= " + currentVersion);
            if (TextUtils.isEmpty(currentVersion)) {
                currentVersion = "";
            }
            // The first isEmpty check only turns null into "", so this one treats null and empty
            // alike; the same pattern repeats in every row setter.
            if (TextUtils.isEmpty(currentVersion)) {
                b4UpgradeDone = false;
                statusIcon2
                    .setImageResource(R.drawable.check_fail);
            }
            else {
                if (targetVersionB4 == null) {
                    b4UpgradeDone = true;
                    statusIcon2
                        .setImageResource(R.drawable.check_fail);
                }
                else if (targetVersionB4 != null && currentVersion.contains(targetVersionB4)) {
                    b4UpgradeDone = true;
                    statusIcon2
                        .setImageResource(R.drawable.check_fail);
                }
                else {
                    b4UpgradeDone = false;
                    statusIcon2
                        .setImageResource(R.drawable.check_pass);
                }
                targetView2
                    .setText(
                        getResources().getString(R.string.target_version)
                            + stripUnit(targetVersionB4));
            }
            currentVersion = stripUnit(currentVersion);
            dataView2.setText(
                getResources().getString(R.string.current_version)
                    + currentVersion);
        }
    }

    /**
     * An empty targetVersionD0 counts as done. refreshUpgradeViews calls this only when
     * versionResult5 was read and targetVersionD0 is non-empty.
     */
    protected void setVersionSixView() {
        // Not null-checked here; refreshUpgradeViews calls this only when versionResult5 is set.
        String currentVersion = versionResult5.getData();
        targetView6.setVisibility(View.VISIBLE);
        dataView6.setVisibility(View.VISIBLE);
        dataView6Label.setVisibility(View.VISIBLE);
        layout6.setVisibility(View.VISIBLE);
        statusIcon6.setVisibility(View.GONE);
        LogUtils.logInfo(
            "showData6() str1= " + currentVersion);
        if (TextUtils.isEmpty(currentVersion)) {
            currentVersion = "";
        }
        if (TextUtils.isEmpty(currentVersion)) {
            d0UpgradeDone = false;
            statusIcon6
                .setImageResource(R.drawable.check_fail);
        }
        else {
            // A reading that contains the target, or a missing target, both count as done; an
            // empty reading was handled above as not done.
            if (targetVersionD0 != null && currentVersion.contains(targetVersionD0)) {
                d0UpgradeDone = true;
                statusIcon6
                    .setImageResource(R.drawable.check_fail);
            }
            else if (TextUtils.isEmpty(targetVersionD0)) {
                d0UpgradeDone = true;
                statusIcon6
                    .setImageResource(R.drawable.check_fail);
            }
            else {
                d0UpgradeDone = false;
                statusIcon6
                    .setImageResource(R.drawable.check_pass);
            }
            targetView6
                .setText(
                    getResources().getString(R.string.target_version)
                        + stripUnit(targetVersionD0));
        }
        currentVersion = stripUnit(currentVersion);
        dataView6.setText(
            getResources().getString(R.string.current_version)
                + currentVersion);
    }

    /**
     * Row 4: targetVersionB1 against versionResult3. The row is done only when the reading
     * contains the target; a missing target or an empty reading means not done. The target text is
     * set only for a non-empty reading.
     */
    protected void setVersionFourView() {
        if (versionResult3 != null) {
            String currentVersion = versionResult3.getData();
            targetView4.setVisibility(View.VISIBLE);
            dataView4.setVisibility(View.VISIBLE);
            statusIcon4.setVisibility(View.GONE);
            LogUtils.logInfo(
                "showData4() str1= " + currentVersion);
            if (TextUtils.isEmpty(currentVersion)) {
                currentVersion = "";
            }
            if (TextUtils.isEmpty(currentVersion)) {
                b1UpgradeDone = false;
                statusIcon4
                    .setImageResource(R.drawable.check_fail);
            }
            else {
                if (targetVersionB1 != null) {
                    if (currentVersion.contains(targetVersionB1)) {
                        b1UpgradeDone = true;
                        statusIcon4
                            .setImageResource(R.drawable.check_fail);
                    }
                    else {
                        b1UpgradeDone = false;
                        statusIcon4
                            .setImageResource(R.drawable.check_pass);
                    }
                }
                else {
                    b1UpgradeDone = false;
                    statusIcon4
                        .setImageResource(R.drawable.check_pass);
                }
                targetView4
                    .setText(
                        getResources().getString(R.string.target_version)
                            + stripUnit(targetVersionB1));
            }
            currentVersion = stripUnit(currentVersion);
            dataView4.setText(
                getResources().getString(R.string.current_version)
                    + currentVersion);
        }
    }

    /**
     * Row 5: targetVersionB2 against versionResult4, with the same rules as row 4. The row stays
     * hidden when the reading is null.
     */
    protected void setVersionFiveView() {
        if (versionResult4 != null) {
            // Get Version No.
            String currentVersion = versionResult4.getData();
            targetView5.setVisibility(View.VISIBLE);
            dataView5.setVisibility(View.VISIBLE);
            statusIcon5.setVisibility(View.GONE);
            LogUtils.logInfo(
                "showData3() str1= " + currentVersion);
            if (TextUtils.isEmpty(currentVersion)) {
                currentVersion = "";
            }
            if (TextUtils.isEmpty(currentVersion)) {
                b2UpgradeDone = false;
                statusIcon5
                    .setImageResource(R.drawable.check_fail);
            }
            else {
                if (targetVersionB2 != null) {
                    if (currentVersion.contains(targetVersionB2)) {
                        b2UpgradeDone = true;
                        statusIcon5
                            .setImageResource(R.drawable.check_fail);
                    }
                    else {
                        b2UpgradeDone = false;
                        statusIcon5
                            .setImageResource(R.drawable.check_pass);
                    }
                }
                else {
                    b2UpgradeDone = false;
                    statusIcon5
                        .setImageResource(R.drawable.check_pass);
                }
                targetView5
                    .setText(
                        getResources().getString(R.string.target_version)
                            + stripUnit(targetVersionB2));
            }
            currentVersion = stripUnit(currentVersion);
            dataView5.setText(
                getResources().getString(R.string.current_version)
                    + currentVersion);
        }
    }

    /**
     * Row 3: targetVersionB0 against versionResult2, with the same rules as row 4.
     */
    protected void setVersionThreeView() {
        if (versionResult2 != null) {
            // Get Version No.
            String currentVersion = versionResult2.getData();
            targetView3.setVisibility(View.VISIBLE);
            dataView3.setVisibility(View.VISIBLE);
            statusIcon3.setVisibility(View.GONE);
            LogUtils.logInfo(
                "showData2() str1= " + currentVersion);
            if (TextUtils.isEmpty(currentVersion)) {
                currentVersion = "";
            }
            if (TextUtils.isEmpty(currentVersion)) {
                b0UpgradeDone = false;
                statusIcon3
                    .setImageResource(R.drawable.check_fail);
            }
            else {
                if (targetVersionB0 != null) {
                    if (currentVersion.contains(targetVersionB0)) {
                        b0UpgradeDone = true;
                        statusIcon3
                            .setImageResource(R.drawable.check_fail);
                    }
                    else {
                        b0UpgradeDone = false;
                        statusIcon3
                            .setImageResource(R.drawable.check_pass);
                    }
                }
                else {
                    b0UpgradeDone = false;
                    statusIcon3
                        .setImageResource(R.drawable.check_pass);
                }
                targetView3
                    .setText(
                        getResources().getString(R.string.target_version)
                            + stripUnit(targetVersionB0));
            }
            currentVersion = stripUnit(currentVersion);
            dataView3.setText(
                getResources().getString(R.string.current_version)
                    + currentVersion);
        }
    }

    /**
     * Row 1: the package target targetVersionFF against versionResult. It is the only row that
     * also decides in mbus sessions, where the other flags are forced true.
     */
    protected void setVersionOneView() {
        if (versionResult != null) {
            // Get Version No.
            String currentVersion = versionResult.getData();
            targetView1.setVisibility(View.VISIBLE);
            dataView1.setVisibility(View.VISIBLE);
            statusIcon1.setVisibility(View.GONE);
            LogUtils.logInfo(
                "showData() str1= " + currentVersion);
            if (TextUtils.isEmpty(currentVersion)) {
                currentVersion = "";
            }
            if (TextUtils.isEmpty(currentVersion)) {
                fwUpgradeDone = false;
                statusIcon1
                    .setImageResource(R.drawable.check_fail);
            }
            else {
                // A substring test: for example, reading "V100R001C00SPC200" contains target
                // "SPC200", so the row is done.
                if (targetVersionFF != null) {
                    if (currentVersion.contains(targetVersionFF)) {
                        fwUpgradeDone = true;
                        statusIcon1
                            .setImageResource(R.drawable.check_fail);
                    }
                    else {
                        fwUpgradeDone = false;
                        statusIcon1
                            .setImageResource(R.drawable.check_pass);
                    }
                }
                else {
                    fwUpgradeDone = false;
                    statusIcon1
                        .setImageResource(R.drawable.check_pass);
                }
                targetView1
                    .setText(
                        getResources().getString(R.string.target_version)
                            + stripUnit(targetVersionFF));
            }
            // The reading is cut at its last 'B' for display only; the comparison above used the
            // full text.
            currentVersion = stripUnit(currentVersion);
            dataView1.setText(
                getResources().getString(R.string.current_version)
                    + currentVersion);
        }
    }
}
