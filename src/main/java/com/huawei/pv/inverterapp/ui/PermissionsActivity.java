/*
 * Acts as a gate before LoginActivity. onCreate closes duplicate launcher starts, sets the layout
 * and configures OperateLog to write into the app's files directory. Each onResume checks again: a
 * rooted device gets a dialog that can only close the screen, Android 6 and later request four
 * permissions under request code 1, and older versions go straight to login. The permission
 * callback opens login unless a permission other than CAMERA was denied.
 */
package com.huawei.pv.inverterapp.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.huawei.operatelog.OperateLog;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.RootChecker;

public class PermissionsActivity extends Activity {
    /**
     * CAMERA is requested with the others, but a denial of it alone does not block login.
     */
    static final String[] requiredPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    LoadingDialog2 rootDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InverterConfig.setCurrentActivity(this);
        // A launcher start into a task that already has other activities finishes at once, leaving
        // the existing screens in front.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }

        setContentView(R.layout.activity_permissions);

        // The log directory is the files directory plus "/"; the other two arguments are passed to
        // OperateLog as they stand.
        OperateLog.configure(MyApplication.getInstance().getFilesDir() + "/", 10485760L, 2);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only the first, so the checks repeat whenever the screen comes
        // back.
        checkPermissions();
    }

    private void checkPermissions() {
        if (RootChecker.isRooted()) {
            showRootDialog();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 1 is the only code the result callback acts on.
            ActivityCompat.requestPermissions(this, requiredPermissions, 1);
        } else {
            openLoginPage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (1 == requestCode) {
            //检查用户是否对操作进行了全部授权
            boolean isAllowed = true;
            // An interrupted request delivers empty arrays; the next resume asks again.
            if (grantResults.length == 0) {
                return;
            }
            // A CAMERA denial is tolerated; any other denial closes the app.
            for (int i = 0; i < permissions.length; i++) {
                // Example: results {granted, granted, granted, denied} for {coarse, fine, write,
                // camera} keep isAllowed true, while a denied location or storage permission sets
                // it false.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !Manifest.permission.CAMERA.equals(permissions[i])) {
                    isAllowed = false;
                }
                // Every result is logged, including tolerated CAMERA denials.
                LogUtils.reportSuccess((grantResults[i] == PackageManager.PERMISSION_GRANTED ? "grant " : "deny ")
                        + permissions[i]);
            }
            //授权则进入下一步操作
            if (isAllowed) {
                openLoginPage();
            } else {
                //没授权则关闭本应用
                finish();
            }
        }
    }

    private void openLoginPage() {
        Intent intent = new Intent(PermissionsActivity.this, LoginActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task and clears anything
        // above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing removes this gate from the back stack, so back from login does not return
        // here.
        finish();
    }

    private void showRootDialog() {
        // onResume can run again while a dialog is showing, so the old one is dismissed before a
        // new one replaces it.
        if (rootDialog != null) {
            rootDialog.dismiss();
        }
        rootDialog = new LoadingDialog2(this, getString(R.string.root_system), false) {
            @Override
            public void onConfirm() {
                rootDialog.dismiss();
                finish();
            }
        };

        // Not cancelable, so back or an outside tap cannot dismiss it; only onConfirm closes the
        // dialog and the activity.
        rootDialog.setCancelable(false);
        rootDialog.show();
    }
}
