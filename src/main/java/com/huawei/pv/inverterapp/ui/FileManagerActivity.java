/*
 * Lets the user browse one directory tree, open or pick files, choose a folder to save into, and
 * share or delete selected entries. onCreate builds the views, reads the start folder and mode
 * flags from the launching intent, then calls startLoad, which schedules a LoadFilesTask. The task
 * fills scannedItems and posts message 200 to the handler, which copies the results into
 * fileItems, the list the adapter shows. Selection state lives in each FileInfo plus selectedCount
 * and allSelected, and every path that changes one keeps the others and the operation bars in step
 * through updateSelectionTitle and setOperateMode.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Context;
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
import com.huawei.pv.inverterapp.util.EmailSender;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.StoragePathManager;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activity for browsing, sharing and deleting files
 */
public class FileManagerActivity extends BaseActivity {

    private RelativeLayout mainRl = null; // The main view of document management interface

    private ListView fileListView = null; // Show folder and file list

    private LinearLayout operateBottom = null; // Operation a bottom bar view

    private LinearLayout deleteLinear = null; // Delete button

    private LinearLayout saveLinear = null; // Save button

    private RelativeLayout fileOperateTop = null; // Title of operation bar

    private Button selectButton = null; // Select all button

    private TextView operateTitle = null; // Operation title for show selected item

    private TextView titleView = null; // Title of the page

    private ImageView backButton = null; // Back button

    private ImageView deleteImage = null; // Bottom delete button

    private ImageView shareImage = null; // Bottom share button

    private File currentDir = null; // The current directory of files

    private File[] currentFiles = null; // The files of the current directory

    private String folderUrl = null; // The URL of the current opening directory

    private List<FileInfo> fileItems = null; // The view list will be shown

    private List<FileInfo> scannedItems = null; // The list of directories and files scanned

    private boolean allSelected = false; // Whether all items are selected

    private int selectedCount = 0; // The number of current choices

    private SdcardFileAdapter fileAdapter = null; // File adapter

    private AnimationSet showAnimation = null; // An animation set for showing

    private AnimationSet hideAnimation = null; // An animation set for hiding

    /**
     * -1 opens a tapped file in a viewer, -2 is folder-save mode, and any other value is passed to
     * setResult together with the tapped file's path.
     */
    private int resultCode = -1; // Return type

    private TwoButtonDialog deleteDialog;

    /**
     * Upper limit for the back button: once the canonical path of currentDir equals this value,
     * the back button closes the activity instead of going up.
     */
    private String rootPath = null;

    /**
     * Read from the intent extras; when false, directories are left out of the scanned list.
     */
    private boolean showFolder;

    /**
     * Read from the intent extras; when false, regular files are left out of the scanned list.
     */
    private boolean showFile;

    /**
     * Only the most recent scan is kept here so startLoad and onDestroy can cancel it.
     */
    private LoadFilesTask loadTask = null;


    /**
     * Reused for each share action: cleared, then filled with the paths of the selected regular
     * files.
     */
    List<String> pathList = new ArrayList<>();


    /**
     * Created without an explicit Looper during activity construction, so messages run on the main
     * thread. Code 0 means the folder is missing or unreadable and closes the screen; code 200
     * means a scan finished and publishes it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                ToastUtil.showToast(getString(R.string.folder_not_exits_hint));
                LogUtils.logNotice("FileManagerActivity: Folder not exist! " + "url:" + folderUrl);
                finish();
            } else if (msg.what == 200) {
                // scannedItems is copied rather than handed to the adapter, so the list the
                // adapter reads is replaced here on the main thread in one step.
                fileItems.clear();
                fileItems.addAll(scannedItems);
                ProgressUtil.hideProgress();
                if (fileAdapter == null) {
                    fileAdapter = new SdcardFileAdapter(FileManagerActivity.this, fileItems);
                    fileListView.setAdapter(fileAdapter);
                } else {
                    fileAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager);

        initViews();
        // initData reads resultCode and the folder, and initAnimations runs last, so showAnimation
        // is still null until onCreate finishes.
        initData();
        initAnimations();
    }

    private void initData() {
        fileItems = new ArrayList<FileInfo>();
        // An empty adapter is attached at once so the list is valid before the first scan posts
        // its results.
        fileAdapter = new SdcardFileAdapter(this, fileItems);
        fileListView.setAdapter(fileAdapter);

        titleView.setText(getString(R.string.file_manage));
        rootPath = getRootPath();
        LogUtils.logInfo("open path:" + rootPath);
        LogUtils.reportSuccess("open path:" + rootPath);
        Intent intent = getIntent();
        if (null != intent) {
            Bundle extras;
            extras = intent.getExtras();
            if (null != extras) {
                folderUrl = extras.getString("url");
                showFolder = extras.getBoolean("showFolder");
                showFile = extras.getBoolean("showFile");
                // getInt returns 0 when the key is absent, and 0 is treated like any
                // caller-supplied code that is not -1 or -2.
                resultCode = extras.getInt("resultCode");
            } else {
                LogUtils.logNotice("FileManagerActivity:parameter error");
                // finish does not return from this method; folderUrl stays null, so the check
                // below also shows the hint and finishes.
                finish();
            }

        }

        // Folder-save mode: the bottom bar shows only the save action, which returns currentDir.
        if (-2 == resultCode) {
            titleView.setText(getString(R.string.file_save_folder));
            operateBottom.setVisibility(View.VISIBLE);
            deleteLinear.setVisibility(View.GONE);
            saveLinear.setVisibility(View.VISIBLE);
        }

        if ((folderUrl != null) && (!TextUtils.isEmpty(folderUrl))) {
            currentDir = new File(folderUrl);
            // A missing folder is created; if creation fails this is only logged, and the scan
            // later reports the folder as missing through message 0.
            if (!currentDir.exists() && !currentDir.mkdirs()) {
                LogUtils.logNotice("FileManagerActivity: url error,  creat folder:" + folderUrl);
            }
            startLoad();
        } else {
            ToastUtil.showToast(getString(R.string.folder_not_exits_hint));
            LogUtils.logNotice("FileManagerActivity: url error, url:" + folderUrl);
            finish();
        }
    }


    /**
     * update the operation title to show the amount of choice
     */
    private void updateSelectionTitle() {
        // The count is placed between the prefix and suffix strings, e.g. 3 selected gives prefix
        // + "3" + suffix.
        operateTitle.setText(
            getString(R.string.selet_file_prefix) + selectedCount + getString(R.string.selet_file_suffix));
        // The delete icon looks active only when at least one entry is selected, matching
        // btnClick, which ignores delete at zero.
        if (selectedCount > 0) {
            deleteImage.setBackgroundResource(R.drawable.file_delete_bg);
        } else {
            deleteImage.setBackgroundResource(R.drawable.file_delete_unselect);
        }
    }

    /**
     * open file
     * 
     * @param file the file want to open
     */
    private void openFile(File file) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri, "*/*");
        startActivity(intent);
    }

    /**
     * Shows the loading dialog, then replaces any earlier pending scan with a new one so only one
     * scan at a time writes into scannedItems. The dialog is hidden when message 200 arrives.
     */
    private void startLoad() {
        ProgressUtil.showProgress(getString(R.string.loading_msg), true);
        if (loadTask != null) {
            loadTask.cancelFuture(true);
            loadTask = null;
        }
        loadTask = new LoadFilesTask();
        TaskScheduler.scheduleOnce(loadTask, 10);
    }

    private void loadFiles() {
        // listFiles returns null when the directory cannot be read; that case is reported the same
        // way as a missing folder.
        currentFiles = currentDir.listFiles();
        if (null != currentFiles) {
            for (int i = 0; i < currentFiles.length; i++) {
                addFileItem(i);
            }
        } else if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    // 列表项的填充
    private void addFileItem(int index) {
        // Builds one entry from currentFiles[index]; entries of a hidden category return early and
        // are never added to scannedItems.
        FileInfo item = new FileInfo();
        File file = currentFiles[index];

        item.setFilePath(file.getPath());
        item.setName(file.getName());
        if (file.isDirectory()) {
            if (showFolder) {
                // 文件夹
                item.setIcon(R.drawable.folder);
                // Directories get fileFlag false; fillFileItem sets true for regular files.
                item.setFileFlag(false);
            } else {
                return;
            }
        } else {
            if (showFile) {
                fillFileItem(item, file);
            } else {
                return;
            }
        }
        scannedItems.add(item);
    }

    private void fillFileItem(FileInfo item, File file) {
        // Regular files also get a formatted size, an icon chosen by extension and a "yyyy-MM-dd
        // HH:mm" modification time in the default locale.
        item.setSize(FileUtils.formatFileSize(FileUtils.getFileSize(file)));
        item.setFileFlag(true);
        String name = file.getName();
        int endIndex = name.lastIndexOf(".");
        // endIndex must be above 0: a name with no dot (-1) or one starting with a dot (0, such as
        // ".zip") gets the unknown icon.
        if (endIndex > 0 && name != null) {
            setIconByExtension(item, name, endIndex);
        } else {
            item.setIcon(R.drawable.unknow_file);
        }

        // 获取文件最后修改时间
        long time = file.lastModified();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        item.setFileModify(df.format(new Date(time)));
    }

    private void setIconByExtension(FileInfo item, String name, int endIndex) {
        // 文件扩展名
        String fileExt = name.substring(endIndex + 1, name.length());

        if (fileExt.equals("xls") || fileExt.equals("xlsx")) {
            item.setIcon(R.drawable.excel);
        } else if (fileExt.equals("gz") || fileExt.equals("zip") || fileExt.equals("rar")) {
            item.setIcon(R.drawable.zip_file);
        } else {
            item.setIcon(R.drawable.unknow_file);
        }
    }

    /**
     * Set the operation mode
     * 
     * @param mode if true, display the operation bars, otherwise hide them and clear the selection
     */
    public void setOperateMode(boolean mode) {
        // Entering the mode only shows the bars and refreshes the title; leaving it resets
        // selectedCount, clears every item's selection and allSelected, and restores the
        // select-all label.
        fileAdapter.setSelectMode(mode);
        if (mode) {
            fileOperateTop.setVisibility(View.VISIBLE);
            operateBottom.setVisibility(View.VISIBLE);
            // The slide-in runs only once initAnimations has built showAnimation; otherwise the
            // delete bar is just made visible.
            if (null != showAnimation) {
                deleteLinear.setVisibility(View.VISIBLE);
                deleteLinear.startAnimation(showAnimation);
            } else {
                deleteLinear.setVisibility(View.VISIBLE);
            }
            updateSelectionTitle();
        } else {
            selectedCount = 0;
            fileOperateTop.setVisibility(View.GONE);
            operateBottom.setVisibility(View.GONE);
            setAllSelected(false);
            selectButton.setText(getString(R.string.select_all_btn));
        }
    }

    private void initAnimations() {
        showAnimation = new AnimationSet(true);
        hideAnimation = new AnimationSet(true);

        // The show effect fades from half to full opacity while sliding up from one view-height
        // below to its resting place, both over 200 ms.
        AlphaAnimation animation = new AlphaAnimation(0.5f, 1.0f);
        animation.setDuration(200);
        showAnimation.addAnimation(animation);

        TranslateAnimation translateAnimation =
            new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(200);
        showAnimation.addAnimation(translateAnimation);

        AlphaAnimation hideAnim = new AlphaAnimation(0.5f, 1.0f);
        hideAnim.setDuration(200);
        hideAnimation.addAnimation(hideAnim);
        TranslateAnimation translateAnim =
            new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        translateAnim.setDuration(200);
        hideAnimation.addAnimation(translateAnim);

        // fillAfter keeps the delete bar at the animation's end state after it finishes.
        showAnimation.setFillAfter(true);
        showAnimation.setAnimationListener(new EmptyAnimationListener());
    }

    /**
     * Set all the selected state
     * 
     * @param isSelected the selected state to set on every item
     */
    private void setAllSelected(boolean isSelected) {
        // Only sets the flag and each item's state; callers must set selectedCount, the button
        // label and refresh the adapter themselves.
        allSelected = isSelected;
        for (int i = 0; i < fileItems.size(); i++) {
            FileInfo item = fileItems.get(i);
            item.setSelected(isSelected);
        }
    }

    private void initViews() {
        mainRl = (RelativeLayout) findViewById(R.id.main_layout);
        fileListView = (ListView) findViewById(R.id.file_listview);
        operateBottom = (LinearLayout) findViewById(R.id.operate_bottom);
        deleteLinear = (LinearLayout) findViewById(R.id.delete_linear);
        saveLinear = (LinearLayout) findViewById(R.id.save_linear);
        fileOperateTop = (RelativeLayout) findViewById(R.id.file_operate_top);
        selectButton = (Button) findViewById(R.id.select_btn);
        operateTitle = (TextView) findViewById(R.id.operate_title);
        // Title and back button live inside the included head layout, so they are looked up under
        // it.
        titleView = (TextView) findViewById(R.id.file_mange_head_layout).findViewById(R.id.title_view);
        backButton = (ImageView) findViewById(R.id.file_mange_head_layout).findViewById(R.id.back_bt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In select mode, back only leaves the mode; otherwise it goes up one directory
                // while folders are shown and the root has not been reached, and finishes in every
                // other case.
                if (fileAdapter.isSelectMode()) {
                    // 如果在选择模式下，隐藏操作栏，取消各项的选择
                    setOperateMode(false);
                } else {
                    if (showFolder) {
                        try {
                            if (currentDir != null) {
                                // getCanonicalPath resolves links and relative parts before the
                                // comparison with rootPath; it can throw IOException, which closes
                                // the screen.
                                if (!rootPath.equals(currentDir.getCanonicalPath())) {
                                    currentDir = currentDir.getParentFile(); // Returns to the parent directory
                                    if (null != currentDir) {
                                        currentFiles = currentDir.listFiles();
                                    }
                                    startLoad();
                                } else {
                                    finish();
                                }
                            } else {
                                finish();
                            }
                        } catch (IOException e) {
                            LogUtils.logNotice("FileManagerActivity:Returns to the parent directory" + e.getMessage());
                            finish();
                        }
                    } else {
                        finish();
                    }
                }
            }
        });
        deleteImage = (ImageView) findViewById(R.id.delete_iv);
        shareImage = (ImageView) findViewById(R.id.share_iv);

        // themeHelper comes from BaseActivity and restyles the whole view tree under mainRl.
        themeHelper.adjustView(mainRl);

        if (-2 != resultCode) {
            fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Checked at click time because resultCode is set from the intent in initData,
                    // which onCreate calls after initViews.
                    if (-2 == resultCode) {
                        // If it is in the mode, long press without any action
                        return true;
                    }

                    // A long press toggles the pressed entry like a tap in select mode, then
                    // switches select mode on.
                    if (fileItems.get(position).getSelected()) {
                        fileItems.get(position).setSelected(false);
                        selectedCount--;
                    } else {
                        selectedCount++;
                        fileItems.get(position).setSelected(true);
                    }

                    // When the count reaches the list size, e.g. 4 of 4, the button flips to
                    // "unselect all" so its next press clears everything.
                    if (fileItems.size() == selectedCount) {
                        allSelected = true;
                        selectButton.setText(getString(R.string.unselect_all_btn));
                    }

                    updateSelectionTitle();
                    fileAdapter.notifyDataSetChanged();
                    setOperateMode(true);
                    return true;
                }
            });
        }

        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                File file = new File(fileItems.get(position).getFilePath());
                // In select mode a tap only toggles selection; otherwise files are opened or
                // returned and folders are entered.
                if (fileAdapter.isSelectMode()) {
                    // 在选择状态下，不管是文件还是文件夹，都完成选中和取消的操作
                    if (fileItems.get(position).getSelected()) {
                        fileItems.get(position).setSelected(false);
                        selectedCount--;
                    } else {
                        selectedCount++;
                        fileItems.get(position).setSelected(true);
                    }
                    updateSelectionTitle();
                    fileAdapter.notifyDataSetChanged();
                } else {
                    if (file.isFile()) {
                        // 文件，如果是默认模式，打开它；如果不是默认模式，返回文件的路径
                        if (resultCode == -1) {
                            try {
                                openFile(file);
                            } catch (Exception e) {
                                ToastUtil.showToast(getString(R.string.open_fail_hint));
                                LogUtils.logNotice(
                                    "FileManagerActivity: open " + file.getName() + " file failed !" + e.getMessage());
                            }
                        } else if (resultCode != -2) {
                            Intent intent = new Intent();
                            intent.putExtra("filePath", file.getPath());
                            setResult(resultCode, intent);
                            finish();
                        }
                    } else {// 文件夹
                        // Listing first catches folders that cannot be read, so currentDir only
                        // changes to a folder whose contents can be listed.
                        File[] files = file.listFiles();
                        if (files == null) {
                            ToastUtil.showToast(getString(R.string.folder_not_exits_hint)); // 无法访问当前目录
                        } else {
                            currentDir = file;
                            currentFiles = files;
                            startLoad();
                        }
                    }
                }
            }
        });
    }

    /**
     * Click handler for the bottom and top bar views; each action has three ids so the container,
     * icon and text all respond.
     */
    public void btnClick(View view) {
        int viewId = view.getId();

        switch (viewId) {
            case R.id.save_linear:
            case R.id.save_iv:
            case R.id.save_tv:
                Intent data = new Intent();
                // Save returns the folder currently shown, with result code 200, whatever
                // resultCode the screen was opened with.
                data.putExtra("filePath", currentDir.getPath());
                setResult(200, data);
                finish();
                break;
            case R.id.delete_linear:
            case R.id.delete_iv:
            case R.id.delete_tv:

                if (selectedCount < 1) {
                    return;
                } else {
                    showDeleteDialog();
                }

                break;
            case R.id.share_linear:
            case R.id.share_iv:
            case R.id.share_tv:
                pathList.clear();
                // Only selected regular files are shared; each selected folder shows a hint and is
                // skipped, and select mode ends after the share call.
                for (int i = 0; i < fileItems.size(); i++) {
                    if (fileItems.get(i).getSelected()) {
                        FileInfo item = fileItems.get(i);
                        File file = new File(item.getFilePath());
                        if (file.isFile()) {
                            pathList.add(item.getFilePath());
                        } else {
                            ToastUtil.showToast(getString(R.string.share_floder_hint));
                        }
                    }
                }
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                EmailSender.shareFiles(FileManagerActivity.this, pathList, intent);
                setOperateMode(false);
                break;
            case R.id.operate_cancle:
                // Cleared here as well as inside setOperateMode(false).
                selectedCount = 0;
                setOperateMode(false);
                break;
            case R.id.select_btn:
                // Toggles between selecting every entry, with selectedCount equal to the list
                // size, and selecting none.
                if (!allSelected) {
                    setAllSelected(true);
                    selectButton.setText(getString(R.string.unselect_all_btn));
                    selectedCount = fileItems.size();
                } else {
                    selectedCount = 0;
                    setAllSelected(false);
                    selectButton.setText(getString(R.string.select_all_btn));
                }
                updateSelectionTitle();
                fileAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Builds "prefix N suffix" for the confirm dialog, using one suffix string when more than one
     * entry is selected and the other for exactly one.
     */
    private void showDeleteDialog() {
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.delete_hint_prefix));
        sb.append(' ');
        sb.append(selectedCount);
        sb.append(' ');
        if (selectedCount > 1) {
            sb.append(getString(R.string.delete_hint_suffix));
        } else {
            sb.append(getString(R.string.delete_hint_suffix_s));
        }

        deleteDialog = new TwoButtonDialog(this, getString(R.string.dialog_title_hint), sb.toString(),
            getResources().getString(R.string.cancel), getString(R.string.upgrade_yes), true, true) {
            @Override
            public void onLeftClick() {
                super.onLeftClick();
                dismiss();
            }

            @Override
            public void onRightClick() {
                super.onRightClick();
                dismiss();
                ProgressUtil.showProgress(FileManagerActivity.this.getString(R.string.loading_msg), true);
                // deleteCount counts selected entries, including ones whose file was already gone,
                // and is shown in the toast afterwards.
                int deleteCount = 0;
                int i = 0;
                while (i < fileItems.size()) {
                    FileInfo item = fileItems.get(i);
                    if (fileItems.get(i).getSelected()) {
                        deleteCount++;
                        File file = new File(item.getFilePath());
                        if (file.exists()) {
                            deleteFile(file);
                        } else {
                            LogUtils.logNotice(
                                "FileManagerActivity: delete " + file.getName() + " file failed! file not exists.");
                        }
                        // Removing at i shifts the next entry into slot i, so i only advances on
                        // unselected entries. For [A selected, B, C selected], A is removed at 0,
                        // B moves i to 1, C is removed at 1, ending with [B] and deleteCount 2.
                        fileItems.remove(i);
                        selectedCount--;
                    } else {
                        i++;
                    }
                }
                updateSelectionTitle();
                ToastUtil.showToast(getString(R.string.excel_file_delete_hint_prefix) + " " + deleteCount + " " + getString(
                    R.string.excel_file_delete_hint_suffix));
                fileAdapter.notifyDataSetChanged();
                // Leaving select mode resets any remaining count and selections after the list has
                // been shrunk.
                setOperateMode(false);
                ProgressUtil.hideProgress();
            }

            @Override
            public void onCloseClick() {
                super.onCloseClick();
            }
        };

        deleteDialog.show();
    }

    /**
     * Recursive delete: a regular file is removed directly; a directory has its children removed
     * first, depth first, and is then removed itself. Failures are only logged, and a null
     * argument does nothing.
     */
    public static void deleteFile(File file) {
        if (null != file && file.exists() && file.isFile()) {
            boolean isDelete = file.delete();
            LogUtils.reportSuccess("delete file: " + isDelete);
            if (!isDelete) {
                LogUtils.logInfo("FileManagerActivity : delete file fail");
            }
            return;
        }
        if (null != file && file.isDirectory()) {
            File[] files = file.listFiles();
            // An empty directory, or one whose contents cannot be listed, is deleted straight away
            // without recursion.
            if ((null == files || 0 == files.length)) {
                boolean isDelete = file.delete();
                LogUtils.reportSuccess("delete directory isDelete: " + isDelete);
                if (!isDelete) {
                    LogUtils.logInfo("FileManagerActivity : delete file fail");
                }
                return;
            }

            // delete sub files or folder
            for (File f : files) {
                deleteFile(f);
            }

            if (!file.delete()) {
                // when all the files are deleted, delete the current folder
                LogUtils.logInfo("FileManagerActivity : delete file fail");
            }
        }
    }

    /**
     * returns the root path
     *
     * @return the path root path
     */
    public String getRootPath() {
        // Source of rootPath, read once in initData.
        return StoragePathManager.getInstance().getPath2();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press is consumed because true is returned; back closes the screen directly,
        // unlike the on-screen back button, which goes up a directory first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu toggles select mode, except in folder-save mode where selection is not offered.
            if (-2 != resultCode) {
                setOperateMode(!fileAdapter.isSelectMode());
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        // The pending scan is cancelled and the handler is dropped; LoadFilesTask checks handler
        // for null, so a scan still running afterwards sends no messages.
        if (loadTask != null) {
            loadTask.cancelFuture(true);
            loadTask = null;
        }
        handler.removeCallbacksAndMessages(null);
        handler = null;
        fileItems = null;
        currentFiles = null;
        mainRl = null;
        fileListView = null;
        operateBottom = null;
        deleteLinear = null;
        fileOperateTop = null;
        selectButton = null;
        operateTitle = null;
        titleView = null;
        deleteImage = null;
        currentDir = null;
        folderUrl = null;
        allSelected = false;
        fileAdapter = null;
        showAnimation = null;
    }

    /**
     * Listener with no behaviour, attached to showAnimation.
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
     * Builds the extras that initData reads; the keys here must match the ones read there.
     */
    public static Intent createIntent(Context context, String path, boolean showFolder, boolean showFile,
        int resultCode) {
        Intent intent = new Intent(context, FileManagerActivity.class);
        intent.putExtra("url", path);
        intent.putExtra("showFolder", showFolder);
        intent.putExtra("showFile", showFile);
        intent.putExtra("resultCode", resultCode);
        return intent;
    }

    /**
     * Rebuilds scannedItems for currentDir and always posts 200 at the end. When the folder does
     * not exist it posts 0 first, so the screen shows the hint and finishes.
     */
    class LoadFilesTask extends ScheduledTask {

        @Override
        public void run() {
            // The list is created lazily on the first run and reused on later runs, so each scan
            // starts from an empty list.
            if (scannedItems == null) {
                scannedItems = new ArrayList<FileInfo>();
            } else {
                scannedItems.clear();
            }
            if (currentDir.exists()) {
                loadFiles();
            } else if (handler != null) {
                handler.sendEmptyMessage(0);
            }
            if (handler != null) {
                handler.sendEmptyMessage(200);
            }
        }
    }
}
