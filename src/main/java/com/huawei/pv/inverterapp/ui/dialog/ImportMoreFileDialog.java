/*
 * Shows a modal dialog that runs a file import to a device in one or more steps and reports its
 * progress. show calls startImport, which registers this dialog as listener with UpgradeHandler
 * and UpgradeController, starts a FileUploadThread on a RequestQueue, picks a path from filePaths
 * by stepCode and queues request 11. Upload callbacks and a local error broadcast become Messages
 * with codes 20, 30, 33, 100 and 400, which handler processes on the thread that created the
 * dialog. Handling either updates the views, moves to the next step, or ends in a toast or an
 * error dialog. onStop unregisters the receiver and clears handler, so callbacks that arrive later
 * are dropped.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.request.task.FileUploadThread;
import com.huawei.pv.inverterapp.protocol.request.task.RequestQueue;
import com.huawei.pv.inverterapp.protocol.request.task.UploadRequest;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeController;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeController.ProgressListener;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeHandler;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeListener;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeTimer;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.Map;

public class ImportMoreFileDialog extends BaseDialog
                                         implements View.OnClickListener, UpgradeListener, ProgressListener
{
    /**
     * Obtained for the activity in registerReceiver, which onCreate calls, and cleared in onStop
     * after the receiver is unregistered.
     */
    private LocalBroadcastManager broadcastManager;

    private TextView titleText;

    /**
     * Status line: shows the loading notice during the file load, then the activation percentage
     * or the load-finished text.
     */
    private TextView progressText;

    /**
     * Byte-count line for the file load; it is hidden as soon as activation progress or the
     * load-finished state is shown.
     */
    private TextView currentProgressText;

    private ProgressBar progressBar;

    private MyBroadCastReceiver receiver;

    private Activity activity;

    /**
     * Landscape screen adapter; onCreate applies it to contentLayout after the views are bound.
     */
    private ScreenAdapter styleHelper = ScreenAdapter.getLandscape();

    private LinearLayout contentLayout;

    /**
     * When false, onKeyDown swallows the back key and the dialog stays open.
     */
    private boolean dismissable = false;

    private String title;

    private FileUploadThread importThread = null;

    private RequestQueue commandQueue = null;

    /**
     * Selects the file that startImport loads and what message 30 does next; the constructor
     * overwrites this default.
     */
    private String stepCode = "0x9D";

    /**
     * Last activation percentage shown; updateProgress compares each new report with it to count
     * repeats.
     */
    private int lastProgress = 0;

    /**
     * Error dialog currently on screen; showErrorDialog closes any previous one before creating a
     * new one.
     */
    private LoadingDialog2 messageDialog = null;

    /**
     * Number of consecutive activation reports equal to lastProgress; it is reset to zero whenever
     * the value changes.
     */
    private int sameProgressCount = 0;

    private boolean showFlag = false;

    /**
     * Selects which success and failure texts are shown, and whether completeActivation sends the
     * certificate-success broadcast.
     */
    private boolean deviceListMode = false;

    /**
     * False means a submission rather than a file import: onCreate hides the content layout and
     * the submit texts replace the import texts.
     */
    private boolean isFileImport = true;

    /**
     * When true, the global progress indicator from ProgressUtil is hidden on failure, on error
     * and on import success.
     */
    private boolean needsWait = false;

    private ImportProgressListener listener = null;

    /**
     * Load path used when stepCode is none of the three chain codes.
     */
    private String defaultPath = "";

    /**
     * Looked up with the keys genpath, clientpath and secretpath; a missing key gives a null path
     * to the upload thread.
     */
    private Map<String, String> filePaths;

    /**
     * Set by startImport; onLoadProgress shows it above the byte count.
     */
    private String currentLoadPath = "";

    private Context context;

    /**
     * Cleared each time show runs and set by showErrorDialog.
     */
    private boolean finished = false;

    /**
     * All view changes go through this handler, because the report methods below are called from
     * the upload side.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            try
            {
                switch (msg.what)
                {
                    case 20: // activation status and progress
                        Bundle bundle = msg.getData();
                        // A missing key reads as -1. A status of -1 matches none of the branches
                        // below, so such a message is only logged.
                        int fstatu = bundle.getInt("status", -1);
                        int fpro = bundle.getInt("pro", -1);
                        LogUtils.logInfo("fstatu:" + fstatu + " ,fpro= " + fpro);
                        LogUtils.reportSuccess("fstatu:" + fstatu);
                        // Status 0 is a finished import, 2 is a failure and 1 is a progress
                        // report. Other values are only logged.
                        if (fstatu == 0)
                        {
                            LogUtils.logInfo("Upgrade Success.");
                            LogUtils.reportSuccess("Upgrade Success.");
                            showImportSuccess(fpro);
                            LogUtils.logInfo("File import finish!");
                            LogUtils.reportSuccess("File import finish!");
                        }
                        if (fstatu == 2)
                        {
                            LogUtils.reportSuccess("File import Failed.");
                            showFailure();
                        }
                        if (fstatu == 1)
                        { // progress
                            // Clamps the percentage to 0..100, so 130 shows as 100 and -5 shows as
                            // 0.
                            fpro = fpro > 100 ? 100 : fpro;
                            fpro = fpro < 0 ? 0 : fpro;
                            // A report of 100 ends the activation through finishWithProgress and
                            // skips the stall check in updateProgress.
                            if (fpro == 100)
                            {
                                LogUtils.reportSuccess("Upgrade Success.");
                                finishWithProgress(fpro);
                            }
                            else
                            {
                                updateProgress(fpro);
                            }
                        }
                        break;

                    case 30:
                        // Step chain: 0x72 loads the file under "genpath", then 0x73 loads
                        // "clientpath", then 0x74 loads "secretpath". Each report moves to the
                        // next code and calls startImport again. After 0x74 only the
                        // certificate-success broadcast is sent and the dialog closes. Any other
                        // step code instead queues request 14 through showLoadFinished.
                        if (stepCode.equals("0x72"))
                        {
                            stepCode = "0x73";
                            startImport();
                        }
                        else if (stepCode.equals("0x73"))
                        {
                            stepCode = "0x74";
                            startImport();
                        }
                        else if (stepCode.equals("0x74"))
                        {
                            sendCertificateSuccess();
                            dismiss();
                        }
                        else
                        {
                            showLoadFinished();
                        }
                        break;

                    case 33:
                        onImportSuccess();
                        break;

                    case 100:
                        onLoadProgress(msg);
                        break;

                    case 400:
                        onImportError(msg);
                        break;

                    default:
                        LogUtils.logInfo("default case.");
                        break;
                }
            }
            catch (Exception e)
            {
                // Any exception in a branch is logged and swallowed, so the dialog stays in
                // whatever state it had reached.
                LogUtils.logInfo("handler Exception importFile:" + e.getMessage());
            }
        }

        // Handles message 33 from reportRetry: closes the dialog, stops the upgrade timer and
        // shows the import-success toast.
        private void onImportSuccess()
        {
            dismiss();
            UpgradeTimer.stop();
            ToastUtil.showLongToast(context.getResources()
                    .getString(R.string.import_success));
        }

        // Builds the error text for message 400. The broadcast's info text replaces the default,
        // and error code "03" puts the default import-failure text back. In submission mode the
        // submit-failure text always wins, because that check runs last.
        private void onImportError(Message msg)
        {
            Bundle data = msg.getData();
            String errorCode = "";
            String error = context.getResources().getString(R.string.file_import_fail);
            if (data != null)
            {
                errorCode = data.getString("code_error");
                String info = data.getString("info_error");
                error = info;
                // Closes the progress dialog before the error dialog opens; showErrorDialog calls
                // dismiss again, so both paths end with it closed.
                dismiss();
                if ("03".equals(errorCode)){
                    error =
                            context.getResources()
                                    .getString(R.string.file_import_fail);
                }
                LogUtils.logInfo("File import error:" + info + "--msgCode:" + errorCode);
            }

            if (!isFileImport)
            {
                error = context.getResources().getString(R.string.submit_fail);
            }
            if (needsWait)
            {
                ProgressUtil.hideProgress();
            }
            showErrorDialog(error);
            LogUtils.logInfo("File import Exception." + error);
        }

        // msg.obj is the text built by onProgress, such as "  512 / 2048", shown after the file
        // name and before the unit.
        private void onLoadProgress(Message msg)
        {
            String loadingText = (String)msg.obj;
            if (currentProgressText != null)
            {
                currentProgressText.setVisibility(View.VISIBLE);
                currentProgressText.setText(activity.getResources().getString(R.string.loading_file_name) + currentLoadPath
                        + "\n\n" + context.getResources().getString(R.string.upgreade_current_load) + loadingText + " "
                        + context.getResources().getString(R.string.upgrade_current_load_unit));
            }
        }
    };

    /**
     * Posted by showImportSuccess 500 ms after the success toast. onStop removes it and sets it to
     * null.
     */
    private Runnable dismissTask = new Runnable(){

        @Override
        public void run()
        {
            dismiss();
            if (deviceListMode)
            {
                sendCertificateSuccess();
            }
        }
    };

    /**
     * context supplies resources and is the dialog's own context. ctx is the activity used for the
     * upload thread, the broadcast manager and the error dialog.
     */
    public ImportMoreFileDialog(Context context, Activity ctx, String title, String stepCode,
                                Map<String, String> filePaths, boolean dismissable, boolean showFlag,
                                boolean isFileImport)
    {
        super(context, R.style.loaddialog);
        activity = ctx;
        this.context = context;
        this.title = title;
        this.stepCode = stepCode;
        this.filePaths = filePaths;
        this.dismissable = dismissable;
        this.showFlag = showFlag;
        this.isFileImport = isFileImport;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Every key event returns true, so keys other than back are consumed as well and do
        // nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (!dismissable)
            {
                return true;
            }
            this.dismiss();
            return true;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.import_dialog_layout);

        // contentLayout must be bound before initViews and the adapter run, because both the
        // isFileImport check and adjustView use it.
        contentLayout = (LinearLayout)this.findViewById(R.id.mm_layout);
        initViews(context);
        if (!isFileImport)
        {
            contentLayout.setVisibility(View.GONE);
        }

        // The receiver stays registered from onCreate until onStop.
        registerReceiver();
        styleHelper.adjustView(contentLayout);
    }

    private void initViews(Context context)
    {
        this.titleText = (TextView)this.findViewById(R.id.dialog_title);
        titleText.setText(title);
        progressText = (TextView)this.findViewById(R.id.progress_text);
        currentProgressText = (TextView)this.findViewById(R.id.progress_current);
        progressBar = (ProgressBar)this.findViewById(R.id.progress);
    }

    @Override
    public void show()
    {
        // Each show resets finished and starts a new import at the current stepCode.
        super.show();
        finished = false;
        setCanceledOnTouchOutside(false);
        startImport();
    }

    private void startImport()
    {
        UpgradeHandler.setListener(this);
        // The first step creates the queue. Later steps in the chain reuse it and first push a
        // null request to end the earlier thread.
        if (commandQueue == null)
        {
            commandQueue = new RequestQueue();
        }
        else
        {
            commandQueue.putRequest2(null);
        }

        UpgradeHandler.setSender(commandQueue);

        // Each step starts a new upload thread on the same command queue; the null request above
        // ends the thread of the step before.
        importThread = new FileUploadThread(activity, commandQueue);
        importThread.start();
        UpgradeController.setProgressListener(this);
        FileUploadThread.setUploading(false);
        // Example: stepCode 0x73 loads filePaths.get("clientpath"); any other code outside the
        // chain keeps defaultPath.
        String loadPath = defaultPath;
        if (stepCode.equals("0x72"))
        {
            loadPath = filePaths.get("genpath");
        }
        else if (stepCode.equals("0x73"))
        {
            loadPath = filePaths.get("clientpath");
        }
        else if (stepCode.equals("0x74"))
        {
            loadPath = filePaths.get("secretpath");
        }
        currentLoadPath = loadPath;
        // Resets the status lines to the loading notice and "0 / 0" until onProgress reports the
        // real byte counts.
        progressText.setText(context.getResources().getString(R.string.file_loading_info) + "...");
        currentProgressText.setVisibility(View.VISIBLE);
        currentProgressText.setText(context.getResources().getString(R.string.upgreade_current_load) + " " + "0" + " / " + "0"
                + " " + context.getResources().getString(R.string.upgrade_current_load_unit));
        // Sets the frame header byte to 1 before request 11 is queued.
        FrameHead.setHead((byte) 1);

        // Request 11 starts the file load. Its completion comes back through reportProgress as
        // message 30.
        UploadRequest dr = new UploadRequest(11);
        importThread.setFile(loadPath, stepCode);
        // The controller is unpaused before the request is queued: the running upload thread
        // takes the request at once, and a paused controller would drop it. showErrorDialog
        // pauses the controller again.
        UpgradeController.getInstance();
        UpgradeController.setPaused(false);
        commandQueue.putRequest2(dr);
        MyApplication.setCanSend(true);
    }

    /**
     * Runs after the file load for step codes outside the chain. It switches from the byte count
     * to the progress bar, clears the file on the upload thread and queues request 14. After that,
     * activation reports arrive as message 20.
     */
    private void showLoadFinished()
    {
        if (currentProgressText != null)
        {
            currentProgressText.setVisibility(View.GONE);
        }

        if (progressBar != null)
        {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (progressText != null)
        {
            progressText.setText(R.string.upgade_fileload_finish);
        }

        if (importThread != null)
        {
            importThread.setFile("", stepCode);
        }

        UploadRequest dr = new UploadRequest(14);
        if (commandQueue != null)
        {
            commandQueue.putRequest2(dr);
        }
    }

    /**
     * Stall check: each report equal to the previous one raises the count. Starting from 40,
     * twenty more reports of 40 reach a count of 20. That stops the timer, closes the dialog and
     * shows a failure. lastProgress is only updated on the normal path.
     */
    private void updateProgress(int progress)
    {
        if (progress == lastProgress)
        {
            sameProgressCount++;
        }
        else
        {
            sameProgressCount = 0;
        }
        if (sameProgressCount >= 20)
        {
            LogUtils.reportSuccess("Upgrade Failed.");
            LogUtils.logInfo("Active Failed." + "proCount = " + sameProgressCount);
            StringBuffer sb = new StringBuffer();
            sb.append(context.getResources().getString(R.string.upgrade_progress_failed));
            sb.append(" ");
            sb.append(context.getResources().getString(R.string.file_import_fail));
            UpgradeTimer.stop();
            this.dismiss();
            showErrorDialog(sb.toString());
            return;
        }
        // A normal progress report replaces the byte count with the progress bar and the
        // percentage.
        currentProgressText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        lastProgress = progress;
        progressText.setText(context.getResources()
                .getString(R.string.upgrade_moni_activity_current)
                + progress + "%");
        progressBar.setProgress(progress);
    }

    /**
     * Shows 100% and then, 500 ms later, runs completeActivation through a new Handler on the
     * current thread's looper, so the full bar is visible before the dialog closes.
     */
    private void finishWithProgress(int progress)
    {
        currentProgressText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        lastProgress = 100;
        progressText.setText(context.getResources()
                .getString(R.string.upgrade_moni_activity_current)
                + progress + "%");
        progressBar.setProgress(progress);

        new Handler().postDelayed(new Runnable(){

            @Override
            public void run()
            {
                completeActivation();
            }
        }, 500);
    }

    /**
     * Stops the timer and shows the success toast that matches deviceListMode and isFileImport.
     * The certificate-success broadcast is sent only in device-list mode. The dialog always closes
     * at the end.
     */
    private void completeActivation()
    {
        UpgradeTimer.stop();
        if (deviceListMode)
        {
            if (isFileImport)
            {
                ToastUtil.showLongToast(context.getResources()
                        .getString(R.string.file_import_success));
            }
            else
            {
                ProgressUtil.hideProgress();
                ToastUtil.showLongToast(context.getResources()
                        .getString(R.string.submit_success));
            }

            sendCertificateSuccess();
        }
        else
        {
            ToastUtil.showLongToast(context.getResources()
                    .getString(R.string.device_list_import_success));
        }
        this.dismiss();
    }

    /**
     * <Handler show Failure>
     */
    private void showFailure()
    {
        String errorText = "";
        UpgradeTimer.stop();
        this.dismiss();
        // The text combines the progress-failure prefix with a suffix. In device-list mode the
        // suffix is import or submit failure, chosen by isFileImport; otherwise it is the
        // device-list failure text.
        if (deviceListMode)
        {
            if (isFileImport)
            {
                errorText =
                        context.getResources()
                                .getString(R.string.upgrade_progress_failed)
                                + " "
                                + context.getResources()
                                .getString(R.string.file_import_fail);
            }
            else
            {
                errorText =
                        context.getResources()
                                .getString(R.string.upgrade_progress_failed)
                                + " "
                                + context.getResources()
                                .getString(R.string.submit_fail);
            }
        }
        else
        {
            errorText =
                    context.getResources()
                            .getString(R.string.upgrade_progress_failed)
                            + " "
                            + context.getResources()
                            .getString(R.string.device_list_import_failed);
        }
        if (needsWait)
        {
            ProgressUtil.hideProgress();
        }
        showErrorDialog(errorText);
    }

    /**
     * <Handler import Success prompt>
     */
    private void showImportSuccess(int progress)
    {
        // Shows the final percentage that came with status 0, then holds the handler's thread for
        // 500 ms before the timer stops and the toast appears.
        currentProgressText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        lastProgress = 100;
        progressText.setText(context.getResources()
                .getString(R.string.upgrade_moni_activity_current)
                + progress + "%");
        progressBar.setProgress(progress);

        try
        {
            Thread.sleep(500);
        }
        catch (InterruptedException e)
        {
            LogUtils.logInfo("" + e.getMessage());
        }
        UpgradeTimer.stop();
        if (needsWait)
        {
            ProgressUtil.hideProgress();
        }
        // Submission mode shows submit success, otherwise import success.
        if (!isFileImport)
        {
            ToastUtil.showLongToast(context.getResources()
                    .getString(R.string.submit_success));
        }
        else
        {
            ToastUtil.showLongToast(context.getResources()
                    .getString(R.string.file_import_success));
        }

        // The dialog closes through dismissTask 500 ms later. If onStop has already run, handler
        // is null and nothing is posted.
        if (handler != null)
        {
            handler.postDelayed(dismissTask, 500);
        }
    }

    /**
     * Listens only for the error-message action; MyBroadCastReceiver turns it into message 400.
     */
    private void registerReceiver()
    {
        receiver = new ImportMoreFileDialog.MyBroadCastReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.huawei.error.msg");

        broadcastManager = LocalBroadcastManager.getInstance(activity);
        broadcastManager.registerReceiver(receiver, filter);
    }

    /**
     * upgrade error dialog
     *
     * @param errorText errorText
     */
    private void showErrorDialog(String errorText)
    {
        finished = true;
        UpgradeTimer.stop();
        if (importThread != null)
        {
            importThread.setRunning(false);
            importThread.stopTimer(true);
            UpgradeController.getInstance().stopTimer();
            UpgradeController.getInstance();
            UpgradeController.setPaused(true);
        }

        dismiss();
        if (messageDialog != null && messageDialog.isShowing())
        {
            messageDialog.dismiss();
        }
        // Built on the activity, not on this dialog, so it remains on screen after this dialog is
        // dismissed. It cannot be cancelled, so only its confirm action closes it.
        messageDialog = new ImportMoreFileDialog.ErrorDialog(activity, activity.getString(R.string.dialog_title), errorText, false);
        messageDialog.setCanceledOnTouchOutside(false);
        messageDialog.setCancelable(false);
        messageDialog.show();
    }

    @Override
    public void onClick(View v)
    {

    }

    public interface ImportProgressListener
    {

    }

    /**
     * Error dialog whose confirm action only dismisses it.
     */
    private static class ErrorDialog extends LoadingDialog2
    {
        private ErrorDialog(Context context, String title, String info, boolean dismissable)
        {
            super(context, title, info, dismissable);
        }

        @Override
        public void onConfirm()
        {
            dismiss();
        }
    }

    /**
     * Stage reports are ignored; only the loaded-data, activation and retry callbacks drive the
     * dialog.
     */
    @Override
    public void reportStage(int curStage)
    {
    }

    @Override
    public void reportProgress(int prg)
    {
        // Called when the file load completes. It is relayed as message 30, which moves the step
        // chain forward.
        sendDataLoaded(prg);
    }

    // notify that data loading finished
    private void sendDataLoaded(int prg)
    {
        Message msg = new Message();
        LogUtils.logInfo("Data load finished: " + prg);
        LogUtils.reportSuccess("Data load finished: " + prg);
        Bundle bundle = new Bundle();
        // The value is stored under "type", but case 30 in the handler acts on stepCode alone.
        bundle.putInt("type", prg);
        msg.setData(bundle);
        msg.what = 30;
        sendToHandler(msg);
    }

    @Override
    public void reportMessage(String message)
    {

    }

    // activity progress
    @Override
    public void reportActivation(int stage, int status, int progress)
    {
        // Relays an activation report as message 20, with stage, status and percentage in the
        // bundle.
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("type", stage);
        bundle.putInt("status", status);
        bundle.putInt("pro", progress);

        msg.setData(bundle);
        msg.what = 20;
        LogUtils.logInfo("Active progress: " + stage + "#" + status + "#" + progress);
        LogUtils.reportSuccess("Active progress: " + stage + "#" + status + "#" + progress);
        sendToHandler(msg);
    }

    // activity progress
    @Override
    public void reportDeactivation(int stage, int status, int progress)
    {
        // Uses the same code 20 and keys as reportActivation, so deactivation reports are handled
        // exactly like activation reports.
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("type", stage);
        bundle.putInt("status", status);
        bundle.putInt("pro", progress);

        msg.setData(bundle);
        msg.what = 20;
        LogUtils.logInfo("Active progress2: " + stage + "#" + status + "#"
                + progress);
        LogUtils.reportSuccess("Active progress2: " + stage + "#" + status + "#"
                + progress);
        sendToHandler(msg);
    }

    @Override
    public void reportRetry(int retryNum)
    {
        if (handler != null)
        {
            // Sends message 33, which the handler treats as a finished import. retryNum is not
            // used.
            handler.sendEmptyMessage(33);
        }
    }

    @Override
    public void onProgress(String total, String current)
    {
        // Builds the byte-count text, for example total "2048" and current "512" give "  512 /
        // 2048", and hands it to the handler as message 100.
        Message msg = new Message();
        msg.obj = "  " + current + " / " + total;
        msg.what = 100;
        sendToHandler(msg);
    }

    /**
     * Upload callbacks run on the upload thread while onStop may clear handler, so it is read
     * once.
     */
    private void sendToHandler(Message msg)
    {
        Handler currentHandler = handler;
        if (currentHandler != null)
        {
            currentHandler.sendMessage(msg);
        }
    }

    /**
     * Sent through the application-wide broadcast manager, not the activity one held in
     * broadcastManager.
     */
    private static void sendCertificateSuccess()
    {
        Intent intent = new Intent();
        intent.setAction("com.huawei.certificate.success");
        MyApplication.getLocalBroadcastManager()
                .sendBroadcast(intent);
    }

    public class MyBroadCastReceiver extends BroadcastReceiver
    {
        public MyBroadCastReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Message msg = new Message();
            // An empty or null action is ignored and nothing is sent.
            if (TextUtils.isEmpty(action))
            {
                return;
            }
            // For any other action the empty Message keeps what 0, so the handler only logs its
            // default case.
            if (action != null && action.equals("com.huawei.error.msg"))
            {
                String error = intent.getStringExtra("error");
                String code = intent.getStringExtra("error_code");
                Bundle bundle = new Bundle();
                bundle.putString("info_error", error);
                bundle.putString("code_error", code);
                msg.setData(bundle);
                msg.what = 400;
            }
            // Reads the outer handler directly, so after onStop the broadcast is dropped.
            if (handler != null)
            {
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (broadcastManager != null && receiver != null)
        {
            // Unregistering here pairs with registerReceiver in onCreate.
            broadcastManager.unregisterReceiver(receiver);
        }

        broadcastManager = null;
        receiver = null;

        if (handler != null)
        {
            handler.removeCallbacks(dismissTask);
            dismissTask = null;
            // Once handler is null, sendToHandler, the receiver and showImportSuccess all drop
            // their messages.
            handler = null;
        }
    }
}
