/*
 * Runs an export or import of a device file, chosen by the message type given to the dialog.
 * Export downloads the file for fileCode on a worker thread while a second thread polls
 * FileTransfer for progress; both report through a Handler that drives the shared progress dialog,
 * and the result is written to local storage and offered in a share dialog. Import lists local
 * files whose names contain a suffix, and the chosen file goes to a new FileLoadUtils, which
 * queues an upload request and handles progress, success or error on its own HandlerThread.
 * progressPrefix and progressSuffix are shared by both flows, so each flow sets the prefix before
 * it shows any progress.
 */
package com.huawei.pv.inverterapp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.FileGroup;
import com.huawei.pv.inverterapp.bean.FileInfo;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.protocol.request.task.FileUploadThread;
import com.huawei.pv.inverterapp.protocol.request.task.RequestQueue;
import com.huawei.pv.inverterapp.protocol.request.task.UploadRequest;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeController;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeHandler;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeListener;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeTimer;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.FileShareHelper;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.FileWriteUtil;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ControlMessageExportImport extends Dialog {
    /**
     * Selects the flow in startAction: 60122 exports, 60123 imports a .data file, 60115 imports a
     * .crt file, and any other value does nothing.
     */
    private int messageType = 0;
    /**
     * File code that the export passes to FileTransfer and that import errors log; startAction
     * overwrites it for both import types, and an export uses whatever value it holds at that
     * moment.
     */
    private String fileCode = "0x68";
    /**
     * Progress text is always progressPrefix + percent + this suffix, so a prefix of "<exporting
     * text>(" and a percent of 42 show "<exporting text>(42/100)".
     */
    private String progressSuffix = "/100)";
    /**
     * Must be set by setExportingTitle or prepareDialog before any progress text is built, because
     * string concatenation renders a null prefix as "null".
     */
    private String progressPrefix = null;
    /**
     * Set by startAction for imports and used as the title of the file list dialog.
     */
    private String fileTitle = null;

    private Activity activity;
    private Context context;
    private final int dialogWidth = 300;
    /**
     * Percent at which an import's progress update is treated as a finished load.
     */
    private final int maxProgress = 100;

    /**
     * construct function for import-export dialog and set export-import messageType
     *
     * @param activity which show the dialog
     * @param context which show the dialog
     * @param messageType import-export message type
     */
    public ControlMessageExportImport(Activity activity, Context context, int messageType) {
        // The dialog_three style goes to the Dialog base; the activity is kept separately for
        // resources, runOnUiThread and storage paths.
        super(context, R.style.dialog_three);
        this.activity = activity;
        this.context = context;

        this.messageType = messageType;
    }

    /**
     * Export flow: startExport shows the progress dialog and starts exportTask on a new thread,
     * which starts the polling thread; both threads report only through progressHandler.
     */
    class ControlMessageExporter {
        /**
         * Last percent read by the polling thread, held as a field so the loop condition sees each
         * new value; it starts at 0 because startAction creates a new exporter for every export.
         */
        private int progress = 0;
        /**
         * The no-argument Handler constructor binds to the looper of the thread that creates the
         * exporter, so startAction must run on a thread with a Looper or construction throws. what
         * 300 carries a percent in obj, and what 100 closes the progress dialog.
         */
        public Handler progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 300:
                        updateProgress(msg);
                        break;
                    case 100:
                        hideProgress();
                        break;
                    default:
                        break;
                }
            }

            /**
             * update progress
             * @param msg message carrying the progress value
             */
            protected void updateProgress(Message msg) {
                // obj is the Integer boxed by sendProgress; a sender that uses any other type
                // makes this cast throw.
                int progress = (Integer) msg.obj;
                ProgressUtil.updateProgressMessage(progressPrefix + progress + progressSuffix);
            }
        };

        /**
         * Runs on a worker thread started by startExport; the dialog and toast are posted to the
         * UI thread.
         */
        Runnable exportTask = new Runnable() {
            public void run() {
                // Polling starts before downloadFile, which returns only with the data, so
                // progress keeps being reported during the download.
                startProgressPolling();

                // With a selected device the name becomes, for example, "power_schedule_INV1_" +
                // 14-digit timestamp + ".data"; without one it is "power_schedule_" + timestamp +
                // ".data".
                String fileName = !TextUtils.isEmpty(DeviceUtil.getSelectedDeviceName()) ? "power_schedule_" + DeviceUtil.getSelectedDeviceName() + "_" : "power_schedule_";

                fileName += buildFileName() + ".data";
                byte[] contentArr = FileTransfer.downloadFile(InverterConfig.getCurrentActivity(), fileCode, null);
                MyApplication.setFlagE(true);
                LogUtils.logInfo(fileCode + " contentArr ->" + HexConvertUtil.bytesToSpacedHexUpper(contentArr));
                LogUtils.reportSuccess("Finish to get log data ,data is:" + contentArr);
                LogUtils.logInfo("FileUpdownService.isFinshUploadData() = " + FileTransfer.getCancelled());
                LogUtils.reportSuccess("FileUpdownService.isFinshUploadData() = " + FileTransfer.getCancelled());

                // Saving happens only when data came back and FileTransfer.getCancelled() returns
                // true; a null result or a false flag takes the failure branch and shows a toast.
                if (contentArr != null && FileTransfer.getCancelled()) {
                    // Sets the dialog to 100 before saving, whatever the poller last sent.
                    sendProgress(100);

                    // Files go into the power_schedule_japan folder under the app's storage path;
                    // FileWriteUtil receives the directory and the name separately.
                    final String saveDir = MyApplication.getFileStorePath(activity, false, true) + "power_schedule_japan/";
                    FileWriteUtil.writeBytes(contentArr, saveDir, fileName);
                    final String fullSavePath = saveDir + fileName;
                    // For a path like ".../0/inverterapp/power_schedule_japan/x.data" the text is
                    // the file_save_path string + "inverterapp/power_schedule_japan/x.data"; split
                    // keeps only the text between the first and any second "inverterapp". A path
                    // without that folder name is shown whole after the prefix.
                    final String text = fullSavePath.contains("inverterapp") ? String.format("%sinverterapp%s", context.getString(R.string.file_save_path), fullSavePath.split("inverterapp")[1]) : String.format("%s%s", context.getString(R.string.file_save_path), fullSavePath);

                    // runOnUiThread is needed because this Runnable runs on the worker thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            FileShareHelper helper = FileShareHelper.create(context, text, saveDir, fullSavePath, false);
                            helper.showDialog();
                        }
                    });
                } else {
                    LogUtils.reportSuccess("control message " + fileName + " Download Failed.");
                    LogUtils.logInfo("control message" + fileName + " Download Failed.");
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            ToastUtil.showToast(activity.getResources().getString(R.string.faile_get_data_msg));
                        }
                    });
                }
                // Sent after either branch, so the progress dialog closes once the task has
                // finished.
                progressHandler.sendEmptyMessage(100);
            }
        };

        /**
         * Boxes the percent into obj and sends what 300, so updateProgress runs on the handler's
         * thread rather than on the calling worker.
         */
        private void sendProgress(int progress) {
            Message msg = progressHandler.obtainMessage();
            msg.what = 300;
            msg.obj = progress;
            progressHandler.sendMessage(msg);
        }

        protected void showExportStart() {
            // Hides any progress dialog that is still open before showing a new one at 0.
            ProgressUtil.hideProgress();

            ProgressUtil.showProgress(progressPrefix + "0" + progressSuffix, false);
        }

        protected void hideProgress() {
            ProgressUtil.hideProgress();
        }

        private void startExport() {
            // The prefix must exist before showExportStart builds the initial "(0/100)" text.
            setExportingTitle();

            showExportStart();

            // Drops a still-pending exportTask; the task itself runs on a worker thread.
            progressHandler.removeCallbacks(exportTask);
            new Thread(exportTask).start();
        }

        /**
         * set exporting title
         */
        private void setExportingTitle() {
            progressPrefix = activity.getResources().getString(R.string.exporting) + "(";
        }

        private String buildFileName() {
            // Local time to the second, formatted with the device's default locale.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            Date curDate = new Date(System.currentTimeMillis());// 获取当前时间

            String curTime = formatter.format(curDate);
            return curTime;
        }

        /**
         * 开始进度查询线程,每500ms查询一次
         */
        private void startProgressPolling() {
            // The loop ends once the transfer reports 100 or FileTransfer.getCancelled() becomes
            // true. Each reading is sent as what 300 every 500 ms, even when it has not changed.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    while (progress < 100 && !FileTransfer.getCancelled()) {
                        progress = FileTransfer.getProgress();
                        sendProgress(progress);
                        // Uses the outer sleep, which logs and swallows an interruption, so an
                        // interrupt only cuts one wait short and does not end this loop.
                        ControlMessageExportImport.this.sleep(500L);
                    }
                }
            }.start();
        }
    }

    /**
     * 开始导出或导入动作
     */
    public void startAction() {
        // Export starts at once; both import types first show a file list and differ only in
        // title, file code and the suffix used to filter files.
        if (60122 == messageType) {
            ControlMessageExporter exporter = new ControlMessageExporter();
            exporter.startExport();
        } else if (60123 == messageType) {
            fileTitle = context.getString(R.string.scheduling_message);
            fileCode = "0x68";
            ControlMessageImporter importer = new ControlMessageImporter(fileTitle, fileCode, ".data");
            importer.show();
        } else if (60115 == messageType) {
            fileCode = "0x79";
            fileTitle = context.getString(R.string.certificate_file);
            ControlMessageImporter importer = new ControlMessageImporter(fileTitle, fileCode, ".crt");
            importer.show();
        }
    }

    /**
     * Import flow: show loads the matching files and builds a list dialog; tapping a row closes
     * the dialog and hands that file's path to a new FileLoadUtils.
     */
    class ControlMessageImporter {
        private CustomViewDialog dialog = null;
        private View dialogView = null;
        private ArrayList<FileInfo> fileList = null;
        private String selectedPath = null;

        private String fileType;
        private String fileSuffix;

        private String title;

        ControlMessageImporter(String title, String fileType, String fileSuffix) {
            this.fileType = fileType;
            this.fileSuffix = fileSuffix;
            this.title = title;
        }

        /**
         * Rows show only FileInfo.getName(); getItem returns the position, so the click listener
         * looks the file up in fileList by that position.
         */
        public class FileItemAdapter extends BaseAdapter {
            LayoutInflater inflater;
            ArrayList<FileInfo> items;
            Context context;

            public FileItemAdapter(Context context, ArrayList<FileInfo> items) {
                this.inflater = LayoutInflater.from(context);
                this.items = items;
                this.context = context;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                view = this.inflater.inflate(R.layout.item_normal, null);
                FileInfo item = items.get(position);
                TextView itemName = (TextView) view.findViewById(R.id.item_name);
                itemName.setText(item.getName());
                return view;
            }
        }

        /**
         * 显示对话框和对话框显示的提示信息
         */
        private void show() {
            prepareDialog();
            setupList();
        }

        /**
         * prepare dialog
         */
        private void prepareDialog() {
            // Sets the shared prefix for import progress text before a load can start.
            progressPrefix = activity.getResources().getString(R.string.importting) + "(";

            // loadFileList builds and returns a new list, which is empty when no file matches.
            fileList = loadFileList();

            dialogView = LayoutInflater.from(context).inflate(R.layout.wifi_list_dialog, null);
        }

        /**
         * file list dialog setup content
         */
        private void setupList() {
            if (fileList == null) {
                LogUtils.logInfo( "control message list is null");
                return;
            }
            // The ListView and the cancel button are looked up on dialogView, so prepareDialog
            // must have inflated it first.
            ListView listView = (ListView) dialogView.findViewById(R.id.listView_wifi);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Rapid repeated taps are ignored, so a single file is not loaded twice.
                    if (ClickDebouncer.isRapidClick()) {
                        return;
                    }
                    // dialog is assigned in showDialog, which runs after this listener is set but
                    // before any row can be tapped.
                    dialog.dismiss();
                    FileInfo fileInfo = fileList.get(position);
                    selectedPath = fileInfo.getFilePath();

                    loadFile(selectedPath);
                }
            });

            setupCancelButton();

            showDialog(listView);
        }

        /**
         * show dialog
         * @param listView the list view to show
         */
        private void showDialog(ListView listView) {
            dialog = new CustomViewDialog(context, title, dialogView, true) {
            };
            // Closes any progress dialog still showing before the list appears.
            ProgressUtil.hideProgress();

            // Not cancelable, so the list closes only through a row tap or the cancel button.
            dialog.setCancelable(false);
            dialog.show();
            dialog.hideButtonRegion();

            // The adapter is attached after show and uses the same fileList that the click
            // listener reads by position.
            listView.setAdapter(new FileItemAdapter(context, fileList));
        }

        /**
         * set cancel button onListener
         */
        private void setupCancelButton() {
            Button cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LogUtils.logMessage( "cancel select control message file");
                    if (ClickDebouncer.isRapidClick()) {
                        return;
                    }
                    dialog.dismiss();
                }
            });
        }

        private void loadFile(String filePath) {

            FileLoadUtils loadUtils = new FileLoadUtils(activity);
            // fileType here holds the file code, for example "0x68", not the suffix; it travels in
            // a Bundle to FileUploadThread.setFile.
            loadUtils.loadFile(filePath, "" + fileType);

        }

        private ArrayList<FileInfo> loadFileList() {
            String rootPath = MyApplication.getInstance().getDefaultStoragePath();
            ArrayList<FileInfo> fList = new ArrayList<FileInfo>();

            // Walks the file tree under the default storage root. A file is kept when its name
            // contains the suffix anywhere, so "a.crt" and "a.crt.bak" both match ".crt".
            ArrayList<FileGroup> fGroupList = FileUtils.buildFileTree(rootPath, (File) null);
            for (int i = 0; i < fGroupList.size(); i++) {
                FileGroup fGroup = fGroupList.get(i);
                List<FileInfo> fileList = fGroup.getFiles();
                for (int j = 0; j < fileList.size(); j++) {
                    if (fileList.get(j).getName().contains(fileSuffix)) {
                        fList.add(fileList.get(j));
                    }
                }
            }
            return fList;
        }
    }


    /**
     * load file
     */
    class FileLoadUtils implements UpgradeListener, UpgradeController.ProgressListener {
        private LoadHandler handler;
        private FileUploadThread fileLoadThread;
        private RequestQueue loadController;
        private LocalBroadcastManager broadcastManager;
        private MyBroadCastReceiver receiver;
        private HandlerThread loadHandlerThread;

        private class LoadHandler extends Handler {
            /**
             * Held weakly so a queued message does not keep FileLoadUtils alive; once the
             * reference is cleared, dispatchMessage skips the switch.
             */
            private WeakReference<FileLoadUtils> mLoadUtils;

            LoadHandler(Looper looper, FileLoadUtils loadUtils) {
                super(looper);
                mLoadUtils = new WeakReference<FileLoadUtils>(loadUtils);
            }

            @Override
            public void dispatchMessage(Message msg) {
                // Runs on the fileLoad HandlerThread, not the UI thread. super.dispatchMessage
                // runs first, and the switch then handles what directly.
                super.dispatchMessage(msg);
                FileLoadUtils loadUtils = mLoadUtils.get();
                if (loadUtils == null) {
                    return;
                }
                switch (msg.what) {
                    case 30:
                        updateProgress(msg);
                        break;
                    case 40:
                        // After an error the progress dialog is hidden and cleanup quits this
                        // handler's looper, so later messages to this handler are not delivered.
                        onLoadError(msg);
                        ProgressUtil.hideProgress();
                        FileLoadUtils.this.cleanup();
                        break;
                    case 20:
                        onLoadSuccess();
                        break;
                    case 10:
                        // Request code 11 is queued only after the upload thread has been told
                        // which file and which code to send.
                        UploadRequest request = new UploadRequest(11);
                        Bundle b = msg.getData();
                        if (b == null) {
                            LogUtils.logInfo("bundle is null");
                            return;
                        }
                        String filePathTem = b.getString("filePath");
                        String fileTypeTem = b.getString("fileType");
                        fileLoadThread.setFile(filePathTem, fileTypeTem);
                        loadController.putRequest2(request);
                        break;
                    default:
                        break;
                }

            }

            /**
             * 如果progress等于100时，关闭滚动框
             * update progress when needed
             * @param msg progress message
             */
            protected void updateProgress(Message msg) {
                String progressText = (String) msg.obj;
                // obj has the form "  offset / total" built by onProgress. For "  512 / 2048",
                // current is 512.0 and total is 2048, so progress is (int)(0.25 * 100) = 25.
                // Because current is a float, the division is not integer division.
                float current = Integer.parseInt(progressText.split("/")[0].trim());
                int total = Integer.parseInt(progressText.split("/")[1].trim());
                int progress = (int) Math.abs(current / total * 100);
                ProgressUtil.updateProgressMessage(progressPrefix + progress + progressSuffix);
                // A percent of exactly 100 also counts as success, in addition to what 20.
                if (maxProgress == progress) {
                    ProgressUtil.hideProgress();
                    onLoadSuccess();
                }
            }

            /**
             * 当加载成功时
             * call when load success
             */
            private void onLoadSuccess() {
                // Can run from what 20 and from a 100 percent update; cleanup tolerates a second
                // call because unregisterReceiver nulls its fields.
                UpgradeTimer.stop();
                ToastUtil.showLongToast(activity.getResources().getString(R.string.load_success));
                FileLoadUtils.this.cleanup();
            }

            /**
             * 显示错误提示
             * show error msg
             */
            private void onLoadError(Message msg) {
                Bundle b = msg.getData();
                // The toast always uses the generic string; the error text from the broadcast is
                // only logged.
                String errorMsg = activity.getResources().getString(R.string.faile_get_data_msg);
                if (b != null) {
                    String msgBox = b.getString("info_error");
                    ProgressUtil.hideProgress();
                    LogUtils.logNotice(msgBox);
                }
                onLoadFailed(errorMsg);
                LogUtils.logInfo("file load " + " Exception. type:" + fileCode + " msg:" + errorMsg);
            }

            /**
             * 加载失败是调用此方法
             * call when load failed by run this method
             *
             * @param message the failed msg to show
             */
            private void onLoadFailed(String message) {
                // The upload thread, the timers and the controller are stopped only when an upload
                // thread exists; the toast is shown in either case.
                if (fileLoadThread != null) {
                    UpgradeTimer.stop();
                    fileLoadThread.setRunning(false);
                    fileLoadThread.interrupt();
                    fileLoadThread.stopTimer(true);
                    UpgradeController.getInstance().stopTimer();
                    UpgradeController.getInstance();
                    UpgradeController.setPaused(true);
                }
                ProgressUtil.hideProgress();
                ToastUtil.showLongToast(message);
            }
        }

        /**
         * construct and start the file load thread
         * @param activity Activity the load runs for
         */
        FileLoadUtils(Activity activity) {
            // setPaused(false) clears a pause that an earlier onLoadFailed left on the shared
            // UpgradeController.
            UpgradeController.setProgressListener(this);
            UpgradeController.setPaused(false);
            loadController = new RequestQueue();
            // The same RequestQueue goes to UpgradeHandler and to the upload thread, linking both
            // to the request put in case 10.
            UpgradeHandler.setSender(loadController);
            fileLoadThread = new FileUploadThread(activity, loadController);
            fileLoadThread.start();
            // The HandlerThread must be started before getLooper, which waits until its looper
            // exists.
            loadHandlerThread = new HandlerThread("fileLoad");
            loadHandlerThread.start();
            handler = new LoadHandler(loadHandlerThread.getLooper(), this);
        }

        /**
         *  load file
         * @param filePath file path to load
         * @param fileType file type to load
         */
        private void loadFile(String filePath, String fileType) {
            // Progress starts at 0 and the error receiver is registered before the request is
            // posted, so an early error broadcast is not missed.
            ProgressUtil.showProgress(progressPrefix + "0" + progressSuffix, false);
            registerReceiver();

            Bundle data = new Bundle();
            data.putString("filePath", filePath);
            data.putString("fileType", fileType);
            postMessage(10, data);
        }

        /**
         *  post msg about load file
         * @param what msg type
         * @param data data to post
         */
        private void postMessage(int what, Bundle data) {

            if (data == null || handler == null) {
                LogUtils.logInfo("mHandler or bundle is null");
                return;
            }

            // Removing pending messages with the same what keeps at most one queued load request.
            handler.removeMessages(what);
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.setData(data);
            handler.sendMessage(msg);
        }

        /**
         *  register receiver
         */
        private void registerReceiver() {
            // Each call creates a new receiver and overwrites the field; cleanup unregisters only
            // the one held here.
            receiver = new MyBroadCastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.huawei.error.msg");
            broadcastManager = LocalBroadcastManager.getInstance(activity);
            broadcastManager.registerReceiver(receiver, filter);
        }

        /**
         *  unregister receiver
         */
        private void unregisterReceiver() {
            // Can be called twice, because both fields are nulled after unregistering.
            if (broadcastManager != null) {
                if (receiver != null) {
                    broadcastManager.unregisterReceiver(receiver);
                    receiver = null;
                }
                broadcastManager = null;
            }
        }

        @Override
        public void reportStage(int stage) {

        }

        @Override
        public void reportProgress(int progress) {

        }

        @Override
        public void reportMessage(String message) {

        }

        @Override
        public void reportActivation(int editionCode, int step, int error) {

        }

        @Override
        public void reportDeactivation(int editionCode, int step, int error) {

        }

        @Override
        public void reportRetry(int count) {
            // A retry report is handled as success: what 20 runs onLoadSuccess.
            if (handler != null) {
                handler.sendEmptyMessage(20);
            }
        }

        @Override
        public void onProgress(String totalFileSize, String offset) {
            Message msg = new Message();
            // The offset comes first in this text, matching how updateProgress splits it.
            msg.obj = "  " + offset + " / " + totalFileSize;
            msg.what = 30;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }

        private void cleanup() {
            unregisterReceiver();
            // quit drops any messages still queued on the fileLoad looper.
            loadHandlerThread.quit();
        }

        /**
         *广播注册类
         * broadCast regist class
         */
        public class MyBroadCastReceiver extends BroadcastReceiver {

            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Message msg = new Message();
                // A message for any other action keeps what 0, which the handler ignores.
                if (TextUtils.isEmpty(action)) {
                    return;
                }
                if (action != null) {
                    if (action.equals("com.huawei.error.msg")) {
                        String info_error = intent.getStringExtra("error");
                        String code_error = intent.getStringExtra("error_code");
                        Bundle data = new Bundle();
                        data.putString("info_error", info_error);
                        data.putString("code_error", code_error);
                        msg.setData(data);
                        msg.what = 40;
                    }
                }
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            }

        }

    }

    /**
     * Used by the polling thread; any exception, including an interruption, is logged and the call
     * returns early.
     */
    protected void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            LogUtils.logNotice(e.getMessage());
        }
    }
}
