/*
 * Lets the user pick a license file for one device. A background thread walks storage folders for
 * license files whose text contains the device ESN passed in the intent. It also extracts License
 * zip archives into a scratch folder so their contents are searched too. Each match is posted to
 * the UI handler, which puts it at the top of the list, and a final message ends the search and
 * shows either the list or an empty notice. Choosing a row returns the file path through setResult
 * after a confirmation dialog, extracting the archive again first when the file came from a zip.
 */
package com.huawei.pv.inverterapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.adapter.LicenseAdapter;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.StoragePathManager;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.ZipExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseFileChooseActivity extends BaseActivity {

    private ListView fileListView = null;// 显示license文件列表

    private TextView emptyView = null;// 查找不到license文件时显示

    private ImageView loadingView = null;// 正在查找license文件时显示

    private TextView titleView = null;// 显示title

    private RelativeLayout searchLayout = null;// 查找license文件界面

    /**
     * Set in initData to the storage manager's second path plus a trailing slash; it is the first
     * folder scanned when no path is passed in.
     */
    private String defaultDir = "";

    /**
     * Filled on the search thread from the storage manager's external path; when that is null, no
     * external folder is scanned.
     */
    private String externalDir = "";

    // SD卡路径管理类
    private StoragePathManager storageHelper = null;

    // 查到到当license文件列表
    private List<Map<String, String>> fileItems = null;

    // 当license文件路径
    private List<String> pathList = null;

    // 适配器
    private LicenseAdapter fileAdapter = null;

    private String licenseKeyword = "lic";

    private Animation loadingAnimation = null;// 查找license文件动画效果

    private LinearLayout chooseLayout = null;// 选择界面

    /**
     * Scratch folder for extracted archives; addFileItem drops any entry whose path starts with
     * it, so extracted copies met during a folder scan never reach the list.
     */
    private String tmpDir = StoragePathManager.getInstance().getInternalPath()
            + "/lice_tmp";

    // 加载文件弹框
    private TipDialog loadingDialog = null;

    /**
     * Passed to setResult when a file is chosen; -1 is the value of Activity.RESULT_OK.
     */
    private int resultCode = -1;

    /**
     * Device serial number from the intent with every space removed; matchesEsn keeps only license
     * files whose text contains it.
     */
    private String esn = null;

    private Activity activity;

    // 判断查找文件是否结束
    private boolean running = true;

    // 返回按钮
    private ImageView backButton = null;// 返回按钮

    private String pendingPath = null;

    // Handler 用户更新界面
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs on the main thread: message 200 carries one FileEntry found by the search
            // thread, and message 201 marks the end of the whole search.
            switch (msg.what) {
                case 200:
                    FileEntry fileEntry = (FileEntry) msg.obj;
                    Map<String, String> filemap = new HashMap<String, String>();
                    filemap.put("name", fileEntry.name);
                    filemap.put("path", fileEntry.path);
                    // Inserted at index 0, so the most recently found file is shown at the top of
                    // the list.
                    fileItems.add(0, filemap);
                    LogUtils.logInfo("can use package fileName :"
                            + fileItems.size());
                    refreshList();
                    break;
                case 201:
                    // 查询完,文件列表为空，显示查询不到文件
                    if (fileItems == null || fileItems.size() == 0) {
                        ToastUtil.showToast(getString(R.string.no_license));// 提示用户可以使用文件不存在
                        fileListView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        searchLayout.setVisibility(View.GONE);
                    } else {
                        // Some files were found, so only the searching indicator is hidden and the
                        // list stays in view.
                        ToastUtil.showToast(getString(R.string.package_search_over));
                        searchLayout.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_file);
        activity = this;
        // initViews must run first, because initData sets the adapter on the list view it looks up
        // and the search thread reads the storage manager it starts.
        initViews();
        initData();
    }

    private void initViews() {
        fileListView = (ListView) findViewById(R.id.lv_file_list);// license文件列表
        emptyView = (TextView) findViewById(R.id.empty_view);// 当license文件列表为空时显示
        titleView = (TextView) findViewById(R.id.title_view);
        titleView.setText(getResources().getString(R.string.file_manage));
        backButton = (ImageView) findViewById(R.id.licence_head_layout_id)
                .findViewById(R.id.back_bt);
        loadingView = (ImageView) findViewById(R.id.loading_view);// 当查找license文件时显示
        searchLayout = (RelativeLayout) findViewById(R.id.tv_file_search);// 当查找license文件时显示

        // 设置查找license文件动画
        if (null == loadingAnimation) {
            // Turns the loading image a full circle around its own centre every 800 ms, at even
            // speed and without end, while the search runs.
            loadingAnimation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            loadingAnimation.setDuration(800);
            loadingAnimation.setInterpolator(new LinearInterpolator());
            loadingAnimation.setRepeatCount(Animation.INFINITE);
        }
        // 启动动画
        if (null == loadingView.getAnimation()
                || !loadingView.getAnimation().hasStarted()) {
            loadingView.startAnimation(loadingAnimation);
        }
        // 加载需要显示的布局
        chooseLayout = (LinearLayout) findViewById(R.id.ll_file_choose);
        themeHelper.adjustView(chooseLayout);

        // 添加点击事件
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // listview添加点击事件
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {

                // Returns early when ClickDebouncer reports a rapid repeat click, so one burst of
                // taps opens a single dialog.
                if (ClickDebouncer.isRapidClick()) {
                    return;
                }

                loadingDialog = new TipDialog(activity, getResources().getString(
                        R.string.whether_load), true, true) {
                    @Override
                    public void onPositiveClick() {

                        // The scratch folder is emptied first; if that fails, the choice is
                        // dropped and the dialog stays open.
                        if (!cleanTmpDir()) {
                            return;
                        }
                        
                        String filePath = fileItems.get(position).get("path");
                        
                        String fileName = fileItems.get(position).get("name");

                        // Entries found inside an archive store the archive path, so the archive
                        // is extracted again and the returned path points at the extracted file
                        // named by the entry. For example, an entry named LICSUN2000a.dat from
                        // /sd/License1.zip yields tmpDir/LICSUN2000a.dat.
                        if (filePath.endsWith(".zip")) {
                            if (!unzipToTmp(filePath)) {
                                return;
                            }

                            String tmpDir = getTmpDir();
                            if (null == tmpDir) {
                                return;
                            }
                            
                            filePath = tmpDir + "/" + fileName;
                        }
                        
                        Intent getData = new Intent();
                        getData.putExtra("filePath", filePath);
                        // The chosen path goes back to the caller under the filePath extra.
                        setResult(resultCode, getData);
                        loadingDialog.dismiss();
                        finish();
                    }
                };

                // The dialog is shown only while InverterConfig reports an instance of this
                // activity as the current one.
                if (null != InverterConfig.getCurrentActivity()
                        && InverterConfig.getCurrentActivity() instanceof LicenseFileChooseActivity) {
                    loadingDialog.setCanceledOnTouchOutside(true);
                    // The back key cannot dismiss the dialog, though a touch outside it can.
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();
                }
            }
        });

        // 创建SD路径管理类对象，并启动自动搜索SD卡路径
        storageHelper = StoragePathManager.getInstance();
        // Starts the storage scan here, before initData launches the search thread that reads the
        // external path from it.
        storageHelper.startScan(getApplicationContext());
    }

    private void initData() {
        fileItems = new ArrayList<Map<String, String>>();
        pathList = new ArrayList<String>();
        defaultDir = StoragePathManager.getInstance().getPath2() + "/";
        // The adapter holds the same fileItems list the handler adds to, so notifyDataSetChanged
        // is enough to show new entries.
        fileAdapter = new LicenseAdapter(this, fileItems,themeHelper);
        fileListView.setAdapter(fileAdapter);

        String filePath = null;

        Intent intent = getIntent();
        if (null != intent && null != intent.getExtras()) {
            // An intent with extras must carry esn; a path extra, when present, limits the search
            // to that single folder.
            esn = intent.getExtras().getString("esn").trim();
            filePath = intent.getExtras().getString("path");
            if (null != esn) {
                esn = esn.trim();
            }
            // Removes all spaces, not only the outer ones: for example " AB 12 " becomes "AB12".
            esn = esn.replaceAll(" ", "");

            LogUtils.logInfo("zs>>>>>>>>>>>>>>>>" + esn);
        }

        reportMessage(filePath);
    }

    private void reportMessage(final String path) {

        // File walking and extraction run off the main thread; results reach the UI only through
        // handler messages and runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                // Clears anything left by an earlier extraction before the search starts.
                cleanTmpDir();

                if (!TextUtils.isEmpty(path)) {
                    searchDirectory(path, null);
                } else {

                    // Without mounted external storage the user gets a toast and the thread
                    // returns before sending the end message.
                    if (!FileUtils.isExternalStorageMounted()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showLongToast(getResources().getString(
                                        R.string.nosdcard));
                                ProgressUtil.hideProgress();
                            }
                        });
                        return;
                    }

                    // 扫描默认路径
                    searchDirectory(defaultDir, null);

                    // 扫描外扩展路径
                    externalDir = storageHelper.getExternalPath();
                    if (null != externalDir) {
                        searchDirectory(externalDir, null);
                    }
                }

                // 通知主界面
                if (running && handler != null) {
                    // Skipped once onDestroy has cleared running, so the end message does not
                    // reach a closed screen.
                    handler.sendEmptyMessage(201);
                }

                // Removes the last archive extracted during the search.
                cleanTmpDir();
            }
        }.start();
    }

    /**
     * 遍历文件夹, 将license文件添加到列表中去
     *
     * @param directoryPath
     *            文件夹名
     * @param filePath
     *            所在压缩包路径，不在压缩包中时为null
     */
    private void searchDirectory(String directoryPath, String filePath) {
        final File searchFile = new File(directoryPath);
        searchFileTree(searchFile, filePath);
    }

    /**
     * 递归查询
     *
     * @param rootFile
     */
    private void searchFileTree(File rootFile, String filePath) {
        // Walks depth first: a folder recurses into each child and a file goes to checkFile, while
        // a missing or empty folder ends that branch.
        try {
            // 只查询文件，不漏查子目录下的文件,
            if (null == rootFile || !rootFile.exists()) {
                return;
            } else if (rootFile.isDirectory()) {
                File[] files = rootFile.listFiles();
                if (null == files || files.length == 0) {
                    return;
                }
                for (int i = 0; i < files.length; i++) {
                    searchFileTree(files[i], filePath);
                }
            } else {
                checkFile(rootFile, filePath);
            }
        } catch (Exception e) {
            // Each recursive call has its own catch, so an exception is logged and ends only the
            // current branch while the rest of the walk goes on.
            LogUtils.logInfo("search update package exception:" + e.getMessage());

        }
    }

    /**
     * Sorts one file by name: LICSUN2000*.dat files are checked against the ESN, and License*.zip
     * archives are extracted and searched. Other files are ignored. filePath is the enclosing
     * archive path or null, and a match records that archive path instead of its own.
     */
    private void checkFile(File file, String filePath) {
        String fName = file.getName();
        boolean isLicense = false;
        boolean isZip = false;
        if (fName != null && fName.startsWith("LICSUN2000") && fName.endsWith(".dat")) {
            isLicense = true;
        }
        if (fName != null && fName.startsWith("License") && fName.endsWith(".zip")) {
            isZip = true;
        }

        if (isLicense) {
            if (matchesEsn(file)) {
                if (null != filePath) {
                    LogUtils.logMessage("proc zip file:" + file.getPath());
                    addFileItem(file.getName(), filePath);
                } else {
                    addFileItem(file.getName(), file.getPath());
                }
            }
        } else if (isZip) {
            // Archives inside an archive are not opened; extracting one would first empty the
            // scratch folder that is being searched.
            if (null != filePath) {
                LogUtils.logNotice("illegal zip file in zip");
                return;
            }

            if (!unzipLicenseFile(file)) {
                LogUtils.logMessage("proc zip file fail");
            }
        }
    }

    /**
     * Deletes the scratch folder and returns false when deletion fails, which every caller treats
     * as a reason to stop.
     */
    private boolean cleanTmpDir() {
        String tmpDir = getTmpDir();
        if (null == tmpDir) {
            return false;
        }

        if (!FileUtils.deleteDirectory(tmpDir)) {
            LogUtils.logMessage("delet license tmp file fail");
            return false;
        }

        return true;
    }

    /**
     * Each archive empties the scratch folder before it is extracted, so the folder holds one
     * archive's contents at a time. The extracted tree is then searched with the archive path
     * attached to every match.
     */
    private boolean unzipLicenseFile(File file) {
        LogUtils.logMessage("proc zip file" + file.getPath());

        if (!cleanTmpDir()) {
            return false;
        }

        String filePath = file.getPath();

        if (!unzipToTmp(filePath)) {
            return false;
        }

        String tmpDir = getTmpDir();
        if (null == tmpDir) {
            return false;
        }

        searchDirectory(tmpDir, filePath);
        LogUtils.logMessage("proc zip file end");
        return true;
    }

    private boolean unzipToTmp(String zipPath) {
        String tmpDir = getTmpDir();
        if (null == tmpDir) {
            return false;
        }

        if (!FileUtils.createDirectory(tmpDir)) {
            return false;
        }

        ZipExtractor unzipTool = new ZipExtractor();
        // ZipExtractor reports success as 0; any other value counts as failure.
        if (0 != unzipTool.unzipFile(zipPath, tmpDir)) {
            LogUtils.logMessage("unzip fail");
            return false;
        }

        return true;
    }

    /**
     * The result is the internal storage path plus /lice_tmp, the same folder as the tmpDir field.
     */
    private String getTmpDir() {
        String tmp = FileUtils.getTempDir();
        tmp = StoragePathManager.getInstance().getInternalPath() + "/lice_tmp";
        LogUtils.logMessage("tmp dir:" + tmp);
        return tmp;
    }

    /**
     * Reads the whole file as text and matches when the ESN appears anywhere in it; null content
     * never matches.
     */
    private boolean matchesEsn(File file) {
        String content = FileUtils.readFile(file.getPath());
        LogUtils.logInfo("SSSSSSSSS" + esn);

        if (null != content && content.contains(esn)) {
            return true;
        }

        return false;
    }
    
    /**
     * 发送消息
     *
     * @param name 文件名称
     * @param path 文件路径
     */
    private void addFileItem(String name, String path) {
        // Called from the search thread, so the entry is handed to the main thread as message 200
        // instead of changing fileItems here.
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = 200;
            FileEntry fileEntry = new FileEntry();
            fileEntry.name = name;
            fileEntry.path = path;

            // Paths inside the scratch folder are dropped; matches from archives still pass
            // because they carry the archive path.
            if (null != tmpDir && fileEntry.path.startsWith(tmpDir)) {
                return;
            }

            message.obj = fileEntry;
            handler.sendMessage(message);
        }
    }

    /**
     * 刷新界面
     */
    private void refreshList() {
        // 初始化适配器及加载数据
        if (null != fileAdapter) {
            fileAdapter.notifyDataSetChanged();
        } else {
            fileAdapter = new LicenseAdapter(this, fileItems,themeHelper);
            fileListView.setAdapter(fileAdapter);
        }
    }

    @Override
    protected void onDestroy() {
        // Only stops the search thread from sending its end message; the file walk itself runs on
        // to its end.
        running = false;
        super.onDestroy();
    }
    
    /**
     * Name and path of one found license, carried from the search thread to the handler in message
     * 200.
     */
    public class FileEntry {
        public String name;

        public String path;
    }
    
}
