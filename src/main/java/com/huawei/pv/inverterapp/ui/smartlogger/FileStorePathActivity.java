/*
 * Lets the user pick where exported logs are stored, and keeps that choice in the private
 * preference store "inverterName" under "logger_store_path". On start the saved path is shown, or
 * the MyApplication default if none was saved. Tapping the path text or its row opens
 * FileManagerActivity with request code 101. When the picker returns result 200 with a "filePath"
 * extra, onActivityResult creates the directory and adds the download subfolder if the path does
 * not already contain it. It then commits the new path and shows it, all behind a progress
 * indicator.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.FileManagerActivity;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScreenUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.LogUtils;

/**
 * Log storage path activity
 *
 */
public class FileStorePathActivity extends BaseActivity {
    private ImageView backButton;

    private TextView titleView;

    private LinearLayout mainLayout;

    private RelativeLayout resultLayout;

    private TextView pathText;

    private SharedPreferences preferences;

    private SharedPreferences.Editor preferencesEditor;

    /**
     * Holds the chosen path with a trailing slash; it is only assigned in onActivityResult.
     */
    private String storePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_path_layout);
        initViews();
        loadStorePath();

    }

    /**
     * Must run before loadStorePath, which reads both preferences and pathText that are assigned
     * here.
     */
    private void initViews() {
        titleView = findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getString(R.string.path_setting));
        // back
        backButton = findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mainLayout = findViewById(R.id.main_layout);
        resultLayout = findViewById(R.id.result_layout);
        resultLayout.setOnClickListener(new OpenFileManagerListener());
        pathText = findViewById(R.id.path_txt);
        int screenHeight = ScreenUtil.getScreenHeight(this);
        // Caps the text at three quarters of the screen, so a 1920 px screen gives 1440 px; longer
        // paths scroll through the ScrollingMovementMethod set next.
        pathText.setMaxHeight(screenHeight * 3 / 4);
        pathText.setMovementMethod(new ScrollingMovementMethod());
        // The same picker listener is attached to the row and to the text, so a tap on either
        // opens the picker.
        pathText.setOnClickListener(new OpenFileManagerListener());

        // The editor is kept in a field so that onActivityResult can write the new path without
        // opening the store again.
        preferences = FileStorePathActivity.this.getSharedPreferences("inverterName", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        themeHelper.adjustView(mainLayout);
    }

    private void loadStorePath() {
        String defaultPath = defaultStorePath();
        // The default is used only while "logger_store_path" has never been committed.
        String text = preferences.getString("logger_store_path", defaultPath);
        pathText.setText(text);
    }

    private String defaultStorePath() {
        return MyApplication.getFileStorePath(this, false, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 matches the request code sent by OpenFileManagerListener, and only result 200 is
        // treated as a chosen path; any other code leaves the stored path unchanged.
        if (requestCode == 101) {
            if (resultCode == 200) {
                if (data == null) {
                    return;
                }

                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String filePath = bundle.getString("filePath");

                    // Returns before the progress indicator is shown, so no hideProgress call is
                    // needed on this path.
                    if (filePath == null || TextUtils.isEmpty(filePath)) {
                        LogUtils.logInfo("FileStorePathActivity get filePath is empty.");
                        return;
                    }
                    LogUtils.logInfo("getString filePath == " + filePath);
                    ProgressUtil.showProgress(getResources().getString(R.string.store_path_create), false);

                    // The trailing slash makes the contains check match the download folder as a
                    // full segment. Picking ".../X" gives ".../X/", isEnd is false and the folder
                    // is appended after creation. A path that already ends in that folder gives
                    // isEnd true and nothing is appended.
                    storePath = filePath + "/";
                    String check = filePath;
                    String[] checks = check.split("/");
                    boolean isEnd = storePath.contains("sun2000app_download/");
                    boolean isCreateSuccess = MyApplication.createDir(storePath, isEnd);
                    LogUtils.logInfo("FileStoreActivity isCreateSuccess = " + isCreateSuccess);
                    // Only a successful createDir saves and shows the path; on failure a toast
                    // appears and the preference keeps its previous value.
                    if (isCreateSuccess) {
                        if (!isEnd) {
                            storePath += "sun2000app_download/";
                        }

                        preferencesEditor.putString("logger_store_path", storePath);
                        // commit writes synchronously, so the new value is what loadStorePath
                        // reads the next time this screen opens.
                        preferencesEditor.commit();
                        pathText.setText(storePath);
                        LogUtils.logInfo("FileStoreActivity fileStorePath = " + storePath);

                    } else {
                        ToastUtil.showLongToast(getResources().getString(R.string.create_path_fail));
                    }
                    // Reached on both the success and the failure branch, so the progress shown
                    // above is always hidden once a non-empty path arrives.
                    ProgressUtil.hideProgress();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pathText = null;
        mainLayout = null;
        titleView = null;
        backButton = null;
    }

    /**
     * The picker always opens at the default store path, not at the currently saved one.
     */
    private class OpenFileManagerListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = FileManagerActivity.createIntent(FileStorePathActivity.this,
                    defaultStorePath(), true, false, -2);
            // The chosen folder comes back through onActivityResult under request code 101.
            startActivityForResult(intent, 101);
        }
    }
}
