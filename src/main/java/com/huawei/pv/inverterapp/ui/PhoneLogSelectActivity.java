/*
 * Shows the files and folders inside a directory named in the launching intent, and lets the user
 * open a file, return a file path, return the current folder path, or pick files to pass on to a
 * submission screen. A LoadFilesTask lists the current directory on a scheduler thread into
 * scannedList while holding scanLock, then posts message 200 so the handler copies that scan into
 * fileList, which backs the adapter. Taps, long presses, the back button and the menu key change
 * currentDir or the selection state, and every directory change goes through startLoad, which
 * cancels the earlier task. The intent's resultCode extra picks the mode: -1 opens files, -2 picks
 * a folder, and other values return a tapped file's path.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.FileInfo;
import com.huawei.pv.inverterapp.ui.adapter.SdcardFileAdapter;
import com.huawei.pv.inverterapp.ui.dialog.TwoButtonDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.StoragePathManager;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 
 * File Browse related activities
 */
public class PhoneLogSelectActivity extends BaseActivity {
    /**
     * Main container
     */
    private RelativeLayout mainLayout = null;

    /**
     * 
     * File List
     */
    private ListView fileListView = null;

    /**
     * Bottom toolbar
     */
    private LinearLayout operateBottomLayout = null;

    /**
     * Save folder panel
     */
    private LinearLayout saveLinear = null;

    /**
     * Toolbar top
     */
    private RelativeLayout fileOperateTop = null;

    /**
     * Confirm the selected button
     */
    private Button confirmBtn = null;

    /**
     * Select number of files
     */
    private TextView operateTitle = null;

    /**
     * Header title, set to file_manage and replaced by file_save_folder in folder mode.
     */
    private TextView titleView = null;

    private ImageView backButton = null;

    private TwoButtonDialog progressDialog;

    /**
     * Directory being shown; starts at folderUrl, moves into tapped folders and up on back, and is
     * read by the load task on its own thread.
     */
    private File currentDir = null;

    /**
     * Raw listing of currentDir; addFileItem reads it by index, so loadFiles fills it before
     * looping.
     */
    private File[] currentFiles = null;

    /**
     * Value of the "url" extra; when null or empty, initData closes the screen instead of loading.
     */
    private String folderUrl = null;

    /**
     * Items shown by the adapter, changed on the main thread; onDestroy sets it to null, which
     * makes the handler drop later 200 messages.
     */
    private List<FileInfo> fileList = null;

    /**
     * Created by the first load task and cleared and refilled by each later one, always under
     * scanLock.
     */
    private List<FileInfo> scannedList = null;

    /**
     * Held by a load task for its whole scan and by the handler while it copies scannedList, so
     * two loads never fill the list at once and a copy never meets a scan
     */
    private final Object scanLock = new Object();

    // Whether the selected all
    private boolean allSelected = false;

    // The selected number of files / folders (folder is not included)
    private int selectedCount = 0;

    /**
     * Wraps fileList and holds the select-mode flag tested by the click listeners, the back button
     * and the menu key.
     */
    private SdcardFileAdapter fileAdapter = null;

    private AnimationSet animationSet = null;

    private Button selectBtn;

    /**
     * From the "showFolder" extra; when false, folders are left out of the scan. Bundle.getBoolean
     * gives false when the key is absent.
     */
    private boolean showFolder;

    private boolean showFile;

    /**
     * Stays -1, open-file mode, only when the intent has no extras; with extras but no
     * "resultCode" key, getInt gives 0.
     */
    private int resultCode = -1;

    /**
     * The back button stops climbing and closes the screen once currentDir's canonical path equals
     * this.
     */
    private String rootPath = null;

    /**
     * Latest scheduled load; startLoad cancels and replaces it, and onDestroy cancels it.
     */
    private LoadFilesTask loadTask = null;

    private boolean adviceMode;

    /**
     * Built with no Looper argument, so it runs on the thread that constructs the activity, the
     * main thread. onDestroy sets the field to null, so a running load task then posts nothing
     * more.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 means the folder is missing or cannot be listed and closes the screen.
            // Message 200 means a scan has ended. The load task sends 200 even after sending 0.
            // A 200 that arrives after onDestroy has cleared fileList is dropped.
            if (msg.what == 0) {
                ToastUtil.showToast(getString(R.string.folder_not_exits_hint));
                LogUtils.logNotice("FileManagerActivity: Folder not exist! url:" + folderUrl);
                finish();
            } else if (msg.what == 200 && fileList != null) {
                // The adapter was built on this very list object, so it is refilled in place
                // rather than replaced. The copy happens on the handler's thread and waits for a
                // load task that is filling scannedList, so it takes the newest scan whole.
                synchronized (scanLock) {
                    fileList.clear();
                    fileList.addAll(scannedList);
                }

                // The progress shown by startLoad is hidden only once the list is refilled.
                ProgressUtil.hideProgress();
                // initData has already built an adapter, so the usual path only notifies it.
                if (fileAdapter == null) {
                    fileAdapter = new SdcardFileAdapter(PhoneLogSelectActivity.this, fileList);
                    fileListView.setAdapter(fileAdapter);
                }
                else {
                    fileAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews runs first because initData writes into those views and sets the adapter on
        // fileListView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_show);
        initViews();
        initData();
        initAnimations();
    }

    @SuppressWarnings("deprecation")
    private void initData() {
        fileList = new ArrayList<FileInfo>();
        // The adapter is bound to the empty list now, so each finished scan just refills this same
        // list.
        fileAdapter = new SdcardFileAdapter(PhoneLogSelectActivity.this, fileList);
        fileListView.setAdapter(fileAdapter);

        titleView.setText(getString(R.string.file_manage));
        rootPath = getRootPath();
        LogUtils.logInfo("open path:" + rootPath);
        LogUtils.reportSuccess("open path:" + rootPath);

        /**
         * Get the open file folder URL and the decision to deal with what to do
         */
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Missing keys give null, false or 0. Without any extras the fields keep their
                // defaults, folderUrl stays null, and the later check also takes its else branch.
                folderUrl = bundle.getString("url");
                showFolder = bundle.getBoolean("showFolder");
                showFile = bundle.getBoolean("showFile");
                resultCode = bundle.getInt("resultCode");
                adviceMode = bundle.getBoolean("isAdvice");
            }
            else {
                LogUtils.logNotice("FileManagerActivity:parameter error");
                finish();
            }
        }

        // Folder mode shows the bottom bar and the save panel at once, because saving returns
        // whatever folder is open.
        if (-2 == resultCode) { // file folder selection model
            titleView.setText(getString(R.string.file_save_folder));
            operateBottomLayout.setVisibility(View.VISIBLE);
            saveLinear.setVisibility(View.VISIBLE);
        }
        if (folderUrl != null && !TextUtils.isEmpty(folderUrl)) {
            // A missing folder is created before loading; if mkdirs fails it is only logged, and
            // the load task then sends message 0 because the folder still does not exist.
            currentDir = new File(folderUrl);
            if (!currentDir.exists()) {
                if (!currentDir.mkdirs()) {
                    LogUtils.logNotice("FileManagerActivity: url error,  creat folder:" + folderUrl);
                }
            }

            // File loading tasks
            startLoad();
        }
        else {
            ToastUtil.showToast(getString(R.string.folder_not_exits_hint));
            LogUtils.logNotice("FileManagerActivity: url error, url:" + folderUrl);
            finish();
        }
    }

    private void updateSelectTitle() {
        // Builds prefix, count and suffix in that order, e.g. a count of 3 is placed between the
        // two strings.
        operateTitle.setText(getString(R.string.selet_file_prefix) + selectedCount
            + getString(R.string.selet_file_suffix));
    }

    /**
     * open file
     * 
     * @param f
     */

    private void openFile(File f) {
        // If no installed app can view the file, startActivity throws ActivityNotFoundException,
        // which the tap handler catches and turns into a toast.
        Intent intent = new Intent();
        // Start in a new task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // View action
        intent.setAction(Intent.ACTION_VIEW);
        // Set data, data type for openning a file
        intent.setDataAndType(Uri.fromFile(f), "*/*");
        startActivity(intent);

    }

    private void startLoad() {
        // Progress appears at once and stays until the handler gets 200.
        ProgressUtil.showProgress(getString(R.string.loading_msg), true);

        if (loadTask != null) {
            // Cancelling the earlier task before scheduling a new one keeps a slow older scan from
            // being the one last copied.
            loadTask.cancelFuture(true);
            loadTask = null;
        }
        loadTask = new LoadFilesTask();
        // Runs once after a delay of 10 in the scheduler's unit, off the main thread.
        TaskScheduler.scheduleOnce(loadTask, 10L);
    }

    private void loadFiles() {
        // Runs on the load task's thread with scanLock held; listFiles returns null when the path
        // is not a directory or cannot be read, which sends message 0.
        currentFiles = currentDir.listFiles();
        if (currentFiles != null) {
            for (int i = 0; i < currentFiles.length; i++) {
                addFileItem(i);
            }
        }
        else {
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
        }
    }

    private void addFileItem(int index) {
        // Path and name are set before the filters, but a filtered entry is never added. For
        // example, showFolder true with showFile false lists only folders.
        FileInfo fileInfo = new FileInfo();
        File tempFile = currentFiles[index];

        fileInfo.setFilePath(tempFile.getPath());

        fileInfo.setName(tempFile.getName());
        // file type
        if (!tempFile.isDirectory()) {
            if (!showFile) {
                return;
            }
            fillFileInfo(fileInfo, tempFile);
        }
        else {
            if (!showFolder) {
                return;
            }
            fileInfo.setIcon(R.drawable.folder);
            // fileFlag false marks a folder; fillFileInfo sets true for plain files.
            fileInfo.setFileFlag(false);
        }
        scannedList.add(fileInfo);
    }

    /**
     * 
     * Fills size, icon and modification time of a file
     * 
     * @param fileInfo
     * @param tempFile
     */
    private void fillFileInfo(FileInfo fileInfo, File tempFile) {
        // Size is read and formatted once per file at scan time.
        fileInfo.setSize(FileUtils.formatFileSize(FileUtils.getFileSize(tempFile)));
        fileInfo.setFileFlag(true);
        String fileName = tempFile.getName();
        int index = fileName.lastIndexOf(".");
        // An index above 0 needs a dot that is not the first character: "run.zip" has index 3 and
        // gets the zip icon, while ".zip" (index 0) and "README" (index -1) get the unknown icon.
        if (index > 0) {
            setFileIcon(fileInfo, fileName, index);
        }
        else {
            fileInfo.setIcon(R.drawable.unknow_file);
        }
        long fileTime = tempFile.lastModified();
        // Minute precision, formatted in the device's default locale.
        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date date = new Date(fileTime);
        String modified = simple.format(date);
        fileInfo.setFileModify(modified);
    }

    private void setFileIcon(FileInfo fileInfo, String fileName, int index) {
        // Takes the text after the last dot. The match is case sensitive, so "a.ZIP" gets the
        // unknown icon.
        String extName = fileName.substring(index + 1, fileName.length());
        // To determine the file type, according to different document types,
        // cited different icon
        if (extName.equals("xls") || extName.equals("xlsx")) {
            fileInfo.setIcon(R.drawable.excel);
        }
        else if (extName.equals("gz") || extName.equals("zip") || extName.equals("rar")) {
            fileInfo.setIcon(R.drawable.zip_file);
        }
        else {
            fileInfo.setIcon(R.drawable.unknow_file);
        }
    }

    /**
     * Select or Cancel the selection mode
     * 
     * @param isSelect
     */
    public void setSelectMode(boolean isSelect) {
        // Entering keeps selectedCount as it is; leaving resets the count and clears every item's
        // flag through setAllSelected.
        fileAdapter.setSelectMode(isSelect);
        if (isSelect) {
            fileOperateTop.setVisibility(View.VISIBLE);
            operateBottomLayout.setVisibility(View.VISIBLE);
            updateSelectTitle();
        }
        else {
            selectedCount = 0;
            fileOperateTop.setVisibility(View.GONE);
            operateBottomLayout.setVisibility(View.GONE);
            setAllSelected(false);
        }
    }

    private void initAnimations() {
        // The shared interpolator makes both parts fade from half to full opacity while sliding up
        // from one own height below into place over 200, and fillAfter keeps the end state.
        animationSet = new AnimationSet(true);
        AlphaAnimation alphaAnim = new AlphaAnimation(0.5f, 1.0f);
        alphaAnim.setDuration(200);
        animationSet.addAnimation(alphaAnim);
        TranslateAnimation transAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        transAnim.setDuration(200);
        animationSet.addAnimation(transAnim);

        AlphaAnimation alphaAnim1 = new AlphaAnimation(0.5f, 1.0f);
        alphaAnim1.setDuration(200);
        TranslateAnimation translateAnimation1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation1.setDuration(200);

        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(new EmptyAnimationListener());
    }

    /**
     * select or unselect all items
     * 
     * @param selected
     */
    private void setAllSelected(boolean selected) {
        // allSelected drives the select_btn toggle; only the flags change here, so callers set
        // selectedCount themselves.
        allSelected = selected;
        for (int i = 0; i < fileList.size(); i++) {
            FileInfo fileInfo = fileList.get(i);
            fileInfo.setSelected(selected);
        }
    }

    /**
     * initialize the interface elements
     */
    private void initViews() {
        // Needs setContentView to have run; the title and back button are looked up inside the
        // header layout.
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        fileListView = (ListView) findViewById(R.id.file_listview);
        operateBottomLayout = (LinearLayout) findViewById(R.id.operate_bottom);
        saveLinear = (LinearLayout) findViewById(R.id.save_linear);
        fileOperateTop = (RelativeLayout) findViewById(R.id.file_operate_top);
        selectBtn = (Button) findViewById(R.id.select_btn);
        confirmBtn = (Button) findViewById(R.id.confirm_select);
        operateTitle = (TextView) findViewById(R.id.operate_title);
        titleView = (TextView) findViewById(R.id.file_mange_head_layout).findViewById(R.id.title_view);
        backButton = (ImageView) findViewById(R.id.file_mange_head_layout).findViewById(R.id.back_bt);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Back first leaves selection mode. Otherwise, when folders are shown, it climbs
                // one level per press until rootPath is reached, and in any other case it closes
                // the screen.
                if (fileAdapter.isSelectMode()) {
                    setSelectMode(false);
                }
                else if (showFolder) {
                    try {
                        if (currentDir != null) {
                            // Canonical paths are compared, so a currentDir written with ".." or
                            // links still matches rootPath.
                            if (!rootPath.equals(currentDir.getCanonicalPath())) {
                                currentDir = currentDir.getParentFile();
                                if (currentDir != null) {
                                    currentFiles = currentDir.listFiles();
                                }
                                startLoad();
                            }
                            else {
                                finish();
                            }
                        }
                        else {
                            finish();
                        }
                    }
                    catch (IOException e) {
                        // getCanonicalPath can throw IOException, and the screen then closes.
                        LogUtils.logNotice("PhoneLogSelectActivity to the parent directory" + e.getMessage());
                        finish();
                    }
                }
                else {
                    finish();
                }
            }
        });

        LayoutUtil.adaptLayout(mainLayout);

        // Long-press selection only exists in file-return mode, never when opening files or
        // choosing folders. initData sets resultCode only later, so the mode is read from the
        // intent here, with the same default of 0.
        int mode = getIntent().getIntExtra("resultCode", 0);
        if (-2 != mode && -1 != mode) {
            fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (-2 != resultCode) {
                        // Toggles the item and moves the count. For example, with 4 items and 3
                        // selected, selecting the fourth makes the count 4, equal to the size, so
                        // allSelected turns on and the button reads unselect all.
                        if (fileList.get(position).getSelected()) {
                            fileList.get(position).setSelected(false);
                            selectedCount--;
                        }
                        else {
                            selectedCount++;
                            fileList.get(position).setSelected(true);
                        }
                        if (fileList.size() == selectedCount) {
                            allSelected = true;
                            selectBtn.setText(getString(R.string.unselect_all_btn));
                        }
                        updateSelectTitle();
                        fileAdapter.notifyDataSetChanged();
                        // Then shows the top and bottom bars with the new count.
                        setSelectMode(true);
                    }
                    return true;
                }
            });
        }
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item's path is read before branching, since both branches use the file.
                File file = new File(fileList.get(position).getFilePath());

                /**
                 * In advice mode the selection mode is switched off
                 */
                if (adviceMode) {
                    fileAdapter.setSelectMode(false);
                }
                if (fileAdapter.isSelectMode()) {
                    // Toggles the item the same way as a long press, but does not update
                    // allSelected or the select button.
                    if (fileList.get(position).getSelected()) {
                        fileList.get(position).setSelected(false);
                        selectedCount--;
                    }
                    else {
                        selectedCount++;
                        fileList.get(position).setSelected(true);
                    }
                    updateSelectTitle();
                    fileAdapter.notifyDataSetChanged();
                }
                else {
                    // isFile is also false for a path that no longer exists; the else branch then
                    // gets a null listing and shows a toast.
                    if (file.isFile()) {
                        if (resultCode == -1) { // The open file operation
                            try {
                                openFile(file);
                            }

                            catch (Exception e) {
                                ToastUtil.showToast(getString(R.string.open_fail_hint));
                                LogUtils.logNotice("FileManagerActivity: open " + file.getName() + " file failed !"
                                    + e.getMessage());
                            }
                        }
                        else { // Returns the file path
                            if (resultCode == -2) { // folder selection mode, files are ignored
                                LogUtils.logInfo("resultCode == -2");
                            }
                            else { // Return the selected file path
                                // The mode value itself is returned as the result code, e.g. a
                                // screen opened with resultCode 5 returns 5 with the "filePath"
                                // extra.
                                Intent intent = new Intent();
                                intent.putExtra("filePath", file.getPath());
                                setResult(resultCode, intent);
                                finish();
                            }
                        }
                    }
                    else {
                        /**
                         * Open the folder
                         */
                        File[] files = file.listFiles();
                        // if folder does not exist or cannot be read
                        if (files == null) {
                            ToastUtil.showToast(getString(R.string.folder_not_exits_hint));
                            return;
                        }
                        // currentDir changes only after a successful listing, so a failed tap
                        // leaves the view as it was.
                        currentDir = file;
                        currentFiles = files;
                        for (int i = 0; i < currentFiles.length; i++) {
                            // Any plain file inside the opened folder switches selection mode on
                            // before the reload. Not so in folder mode, nor in open-file mode
                            // outside advice mode: there a tap must open the folder or file, not
                            // select it. Advice mode switches selection off on each tap anyway.
                            if (-2 != resultCode && (adviceMode || -1 != resultCode)
                                && !currentFiles[i].isDirectory()) {
                                setSelectMode(true);
                            }
                        }

                        startLoad();
                    }
                }
            }
        });

    }

    public void btnClick(View view) {
        // Handles clicks on the bottom bar and save panel according to the clicked view's id.
        switch (view.getId()) {
            case R.id.save_linear:
            case R.id.save_iv:
            case R.id.save_tv:
                Intent intent = new Intent();
                // Returns the open folder with the fixed code 200, whatever resultCode was.
                intent.putExtra("filePath", currentDir.getPath());
                setResult(200, intent);
                finish();

                break;
            case R.id.operate_cancle:
                // The count is cleared before setSelectMode, which clears it again and clears
                // every item's flag.
                selectedCount = 0;
                setSelectMode(false);
                break;
            case R.id.select_btn:

                // Toggles everything; selecting all sets the count to the full list size, folders
                // included.
                if (!allSelected) {
                    setAllSelected(true);

                    selectBtn.setText(getString(R.string.unselect_all_btn));
                    selectedCount = fileList.size();
                }
                else {
                    selectedCount = 0;
                    setAllSelected(false);
                    selectBtn.setText(getString(R.string.select_all_btn));
                }
                updateSelectTitle();
                fileAdapter.notifyDataSetChanged();
                break;
            case R.id.confirm_select:
                // validate the empty list
                if (fileList == null || fileList.size() <= 0) {
                    return;
                }

                // start AdviceToSubmitActivity with the file list
                Intent log = new Intent(PhoneLogSelectActivity.this, AdviceToSubmitActivity.class);
                Bundle data = new Bundle();
                // The whole list is passed, selected and unselected items alike; the cast works
                // because fileList is the ArrayList made in initData.
                data.putSerializable("logSelectList", (Serializable)fileList);
                log.putExtra("data", data);
                startActivity(log);

                break;
            default:
                break;
        }
    }

    /**
     * Listener whose callbacks do nothing, attached to animationSet.
     */
    private static class EmptyAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Access to the path of the mobile phone storage
     * 
     * @return
     */
    public String getRootPath() {
        // The storage path manager's singleton gives the path where the back button stops.
        return StoragePathManager.getInstance().getPath2();
    }

    /**
     * return button events
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen at once without climbing folders. Menu toggles selection mode
        // except in folder mode. Every key returns true, so default key handling never runs.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            case KeyEvent.KEYCODE_MENU:
                if (-2 == resultCode) { // file folder selection model
                    break;
                }
                // Choose model / cancel selection model
                setSelectMode(!fileAdapter.isSelectMode());
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed only when it exists and is still showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (loadTask != null) {
            // Cancelling here and clearing handler below keep a scan that is still running from
            // updating a destroyed screen.
            loadTask.cancelFuture(true);
            loadTask = null;
        }

        handler = null;
        fileList = null;
        currentFiles = null;
        mainLayout = null;
        fileListView = null;
        operateBottomLayout = null;
        fileOperateTop = null;
        selectBtn = null;
        operateTitle = null;
        titleView = null;
        currentDir = null;
        folderUrl = null;
        allSelected = false;
        fileAdapter = null;
        animationSet = null;
    }

    /**
     * Asynchronous access to all files under the specified directory tasks
     */
    class LoadFilesTask extends ScheduledTask {
        @Override
        public void run() {
            // A load that starts while an earlier one still scans waits for it: both share
            // scannedList.
            synchronized (scanLock) {
                // The first run creates the list; later runs clear it so results from earlier
                // scans do not remain.
                if (scannedList == null) {
                    scannedList = new ArrayList<FileInfo>();
                }
                else {
                    scannedList.clear();
                }

                // If the folder vanished since it was chosen, message 0 closes the screen.
                if (currentDir.exists()) {
                    loadFiles();
                }
                else {
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                }

                if (handler != null) {
                    // Sent even after message 0, so the progress shown by startLoad is always
                    // hidden.
                    handler.sendEmptyMessage(200);
                }
            }
        }
    }
}
