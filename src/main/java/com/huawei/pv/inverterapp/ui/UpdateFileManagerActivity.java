/*
 * Lets the user browse folders under a storage root and hand the folder currently shown back to
 * the caller as the upgrade package path. onCreate reads the "type" extra, starts the storage
 * scan, resolves the root path (external storage when type is "1") and loads the root's listing.
 * Each load runs from startLoading to FileLoadTask, which fills loadedItems through loadFiles and
 * addFileItem and then posts msgLoaded. The handler copies loadedItems into fileItems, the list
 * the adapter shows, and hides the progress. Tapping a folder descends into it, the back button
 * climbs toward the root, and the bottom bar returns the current path with result code 200.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.FileInfo;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.adapter.SdcardFileAdapter;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 选择升级包路径的文件管理界面
 */
public class UpdateFileManagerActivity extends BaseActivity {

    private TextView titleView = null;
    private ImageView backButton = null;
    private ListView listView = null;
    private RelativeLayout bottomLayout;
    /**
     * fileItems is the list the adapter shows and is refilled only in the handler; loadedItems is
     * the buffer FileLoadTask fills, so a load in progress does not alter the visible list.
     */
    private List<FileInfo> fileItems = null;
    private List<FileInfo> loadedItems = null;
    private SdcardFileAdapter fileAdapter = null;
    private String rootPath = null;

    // 文件浏览
    private File currentDir = null;
    /**
     * The most recently scheduled load; startLoading cancels it before scheduling a new one.
     */
    private FileLoadTask loadTask = null;

    /**
     * Handler message codes: msgFolderMissing shows a hint and closes the screen, and msgLoaded
     * publishes loadedItems.
     */
    private final int msgFolderMissing = 0;
    private final int msgLoaded = 200;

    /**
     * Filters applied in addFileItem; showDirs also decides whether the back button walks up the
     * folder tree or closes the screen.
     */
    private boolean showDirs = true;
    private boolean showFiles = true;

    private File[] currentFiles = null;

    /**
     * 文件管理类
     */
    private StoragePathManager fileHelper = null;

    // 判断是哪种升级包
    private String fileType = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updatefile_manager);
        Intent mIntent = getIntent();
        // This is null when the caller passes no "type" extra, and resolveRootPath then falls back
        // to getPath2.
        fileType = mIntent.getStringExtra("type");
        // 初始化文件管理类
        fileHelper = StoragePathManager.getInstance();
        fileHelper.startScan(getApplicationContext());
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.updatefile_mange_head_layout).findViewById(R.id.title_view);
        backButton = (ImageView) findViewById(R.id.updatefile_mange_head_layout).findViewById(R.id.back_bt);
        listView = (ListView) findViewById(R.id.updatefile_listview);
        bottomLayout = (RelativeLayout) findViewById(R.id.updatefile_manageer_operate_bottom);
    }

    private void initData() {
        fileItems = new ArrayList<>();
        fileAdapter = new SdcardFileAdapter(UpdateFileManagerActivity.this, fileItems);
        listView.setAdapter(fileAdapter);
        titleView.setText(getString(R.string.file_manage));
        resolveRootPath();
        // currentDir stays null when no root path was found, and FileLoadTask then reports the
        // folder as missing.
        currentDir = (rootPath == null) ? null : new File(rootPath);
        startLoading();

    }

    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showDirs) {
                    try {
                        if (null != currentDir) {
                            // The canonical path is compared with rootPath so that the button
                            // closes the screen at the root instead of climbing above it. For
                            // example, from the Download folder under rootPath one press loads
                            // rootPath, and the next finds the paths equal and finishes.
                            if (!rootPath.equals(currentDir.getCanonicalPath())) {
                                currentDir = currentDir.getParentFile();
                                if (null != currentDir && currentDir.getPath().length() < 2) {
                                    // 已到文件系统根目录，直接退出
                                    finish();
                                } else {
                                    if (null != currentDir) {
                                        currentFiles = currentDir.listFiles();
                                    }
                                    startLoading();
                                }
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
        });
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no folder shown (no root path was found) there is nothing to return.
                if (null == currentDir) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("selecetepath", currentDir.getPath());
                setResult(200, intent);
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // listFiles returns null for a plain file or a folder that cannot be read. Tapping
                // a file such as update.zip therefore shows the hint and leaves the current folder
                // shown.
                File file = new File(fileItems.get(position).getFilePath());
                File[] tempFiles = file.listFiles();
                if (tempFiles == null) {
                    ToastUtil.showToast(getString(R.string.folder_not_exits_hint));
                } else {
                    currentDir = file;
                    currentFiles = tempFiles;
                    startLoading();
                }
            }
        });
    }

    /**
     * 获取文件浏览的根路径，未取到时重试
     */
    public void resolveRootPath() {
        // The loop makes up to 10 attempts, because --loopCnt counts 9 down to 0. Each failed
        // attempt sleeps 50 ms, so when no path is found onCreate is held for about 500 ms in
        // total.
        int loopCnt = 10;
        int delay = 50; // 毫秒
        while (--loopCnt >= 0) {
            if (fileType != null && "1".equals(fileType)) {
                rootPath = fileHelper.getExternalPath();
            } else {
                rootPath = fileHelper.getPath2();
            }
            if (!TextUtils.isEmpty(rootPath)) {
                break;
            }
            DeviceCapabilityService.sleepMillis(delay);
        }
    }

    private void startLoading() {
        ProgressUtil.showProgress(getString(R.string.loading_msg), true);
        if (null != loadTask) {
            // An earlier task is cancelled through cancelFuture(true) and replaced, so the field
            // refers only to the latest load.
            loadTask.cancelFuture(true);
            loadTask = null;
        }
        loadTask = new FileLoadTask();
        TaskScheduler.scheduleOnce(loadTask, 10L);
    }

    private void loadFiles() {
        // currentDir is listed again here even when a caller has just set currentFiles, so the
        // shown list reflects the disk at load time.
        currentFiles = currentDir.listFiles();
        if (null != currentFiles) {
            for (int i = 0; i < currentFiles.length; i++) {
                addFileItem(i);
            }
        } else {
            if (handler != null) {
                handler.sendEmptyMessage(msgFolderMissing);
            }
        }
    }

    private void addFileItem(int index) {
        FileInfo fileItem = new FileInfo();
        File file = currentFiles[index];
        fileItem.setFilePath(file.getPath());
        fileItem.setName(file.getName());
        // Folders get the folder icon, file flag false and no size or date; only files go through
        // fillFileInfo.
        if (file.isDirectory()) {
            if (!showDirs) {
                return;
            }
            fileItem.setIcon(R.drawable.folder);
            fileItem.setFileFlag(false);
        } else {
            if (!showFiles) {
                return;
            }
            fillFileInfo(fileItem, file);
        }
        loadedItems.add(fileItem);
    }

    private void fillFileInfo(FileInfo fileItem, File file) {
        long dataLen = FileUtils.getFileSize(file);
        String fileSize = FileUtils.formatFileSize(dataLen);
        fileItem.setSize(fileSize);
        fileItem.setFileFlag(true);
        String fileName = file.getName();
        int index = fileName.lastIndexOf(".");
        // index > 0 requires a dot after the first character. "a.zip" gives index 1 and extension
        // "zip", while ".nomedia" or "README" get the unknown-file icon.
        if (index > 0 && fileName != null) {
            setIconByExtension(fileItem, fileName, index);
        } else {
            fileItem.setIcon(R.drawable.unknow_file);
        }
        long date = file.lastModified();
        // The modification time is formatted to minute precision in the device's default locale
        // and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        String strDate = sdf.format(new Date(date));
        fileItem.setFileModify(strDate);
    }

    private void setIconByExtension(FileInfo fileItem, String fileName, int index) {
        // The comparison is case sensitive, so "pkg.ZIP" gets the unknown-file icon while
        // "pkg.zip" gets the zip icon, and "a.tar.gz" yields "gz".
        String fileType = fileName.substring(index + 1, fileName.length());
        // 如果是xls或xlsx文件
        if (fileType.equals("xls") || fileType.equals("xlsx")) {
            fileItem.setIcon(R.drawable.excel);
            // 压缩文件(gz、zip、rar)
        } else if (fileType.equals("gz") || fileType.equals("zip") || fileType.equals("rar")) {
            fileItem.setIcon(R.drawable.zip_file);
        } else {
            fileItem.setIcon(R.drawable.unknow_file);
        }
    }

    /**
     * Created without a Looper argument, so messages run on the thread that constructed the
     * activity, where the list and views are touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == msgFolderMissing) {
                ToastUtil.showToast(getString(R.string.folder_not_exits_hint));
                finish();
            } else if (msg.what == msgLoaded) {
                // Contents are copied from loadedItems into the adapter's own list before the
                // adapter is notified; the null check rebuilds the adapter if it is missing.
                fileItems.clear();
                fileItems.addAll(loadedItems);
                ProgressUtil.hideProgress();
                if (null == fileAdapter) {
                    fileAdapter = new SdcardFileAdapter(UpdateFileManagerActivity.this, fileItems);
                    listView.setAdapter(fileAdapter);
                } else {
                    fileAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    class FileLoadTask extends ScheduledTask {
        @Override
        public void run() {
            // Reusing and clearing the buffer means a new listing never mixes with the previous
            // one.
            if (null == loadedItems) {
                loadedItems = new ArrayList<>();
            } else {
                loadedItems.clear();
            }
            // Without a folder (no root path was found) the missing-folder hint closes the screen.
            if (null != currentDir && currentDir.exists()) {
                // 缓存文件清单到loadedItems
                loadFiles();
            } else {
                if (handler != null) {
                    handler.sendEmptyMessage(msgFolderMissing);
                }
            }
            // 通知加载完成
            if (handler != null) {
                // msgLoaded is sent even after msgFolderMissing. The missing message is queued
                // first, so the hint and finish come before the list update.
                handler.sendEmptyMessage(msgLoaded);
            }
        }
    }

    /**
     * 重写返回键响应
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is consumed by returning true. Back closes the screen at once, unlike the back
        // button, which first climbs toward the root.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
        }

        return true;
    }
}
