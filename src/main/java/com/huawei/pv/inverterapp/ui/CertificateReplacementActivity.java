/*
 * Lets the user pick three certificate files and a key password, opens an import dialog for the
 * files, and writes the password to the device once a local success broadcast arrives. Each of the
 * three selectors sets selectMode and opens a popup list. A worker thread walks the storage
 * folder, adds files whose name matches the mode to foundFiles and posts message 6, which copies
 * them into the adapter's list on the UI thread. Picking an item stores its path in selectedPaths.
 * The success broadcast posts message 7, which starts the password write, and messages 8 and 9
 * report its outcome.
 */
package com.huawei.pv.inverterapp.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.ui.dialog.ImportMoreFileDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.StoragePathManager;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Certificate replacement screen
 *
 */

public class CertificateReplacementActivity extends BaseActivity {

    private TextView titleView = null;

    private ImageView backButton = null;

    private TextView genFileText = null;

    private RelativeLayout genFileSelect = null;

    private TextView clientFileText = null;

    private RelativeLayout clientFileSelect = null;

    private TextView secretFileText = null;

    private RelativeLayout secretFileSelect = null;

    private EditText secretPasswordInput = null;

    private RelativeLayout submitButton = null;

    private LinearLayout rootLayout = null;

    private RelativeLayout popupMainLayout = null;

    /**
     * Written by the search thread and read by the UI-thread handler, so it is wrapped as a
     * synchronized list.
     */
    private List<Map<String, String>> foundFiles =
        Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /**
     * Backing list of the popup's adapter. Only the UI thread changes it: it is cleared when the
     * picker opens and refilled from foundFiles on message 6.
     */
    private List<Map<String, String>> displayedFiles = new ArrayList<Map<String, String>>();

    /**
     * 1 selects ca.crt, 2 tomcat_client.crt and 3 tomcat_client.key. The search thread reads it to
     * choose the file name, and the list click reads it to choose the target field.
     */
    private int selectMode = 0;

    private PopupWindow popupWindow = null;

    private Activity activity = null;

    /**
     * Keys are genpath, clientpath and secretpath, each holding the full path of the file chosen
     * for that field. The import dialog receives this map.
     */
    private Map<String, String> selectedPaths = new HashMap<String, String>();

    // set while a submit is waiting for its result
    private boolean submitting = false;

    private MyBroadCastReceiver receiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Stays null until the first popup is built, so a message 6 before then only refreshes
     * displayedFiles.
     */
    private SimpleAdapter fileAdapter = null;

    /**
     * rootLayout must be set before any popup is shown, because showPopup anchors on it. initViews
     * must run before initHeader, which uses titleView. activity must be set before registration,
     * which passes it to LocalBroadcastManager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_replacement);
        rootLayout = (LinearLayout) findViewById(R.id.certifcate_replacement);
        LayoutUtil.adaptLayout(rootLayout);
        activity = this;
        initViews();
        initHeader();
        registerCertificateReceiver();
    }

    @Override
    protected void onDestroy() {
        // The null checks cover an onCreate that stopped before the receiver was registered.
        if (localBroadcastManager != null && receiver != null) {
            localBroadcastManager.unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * initialize views
     *
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        genFileText = (TextView) findViewById(R.id.certificate_replacement_gen);
        genFileSelect = (RelativeLayout) findViewById(R.id.certificate_replacement_gen_select);
        clientFileText = (TextView) findViewById(R.id.certificate_replacement_client);
        clientFileSelect = (RelativeLayout) findViewById(R.id.certificate_replacement_client_select);
        secretFileText = (TextView) findViewById(R.id.certificate_replacement_secret);
        secretFileSelect = (RelativeLayout) findViewById(R.id.certificate_replacement_secret_select);
        secretPasswordInput = (EditText) findViewById(R.id.certificate_replacement_secret_psw);
        submitButton = (RelativeLayout) findViewById(R.id.certificate_replacement_submit);
        // The activity is the listener for all four areas, and onClick tells them apart by view
        // id.
        genFileSelect.setOnClickListener(this);
        clientFileSelect.setOnClickListener(this);
        secretFileSelect.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    /**
     * initialize Header
     *
     */
    private void initHeader() {
        titleView.setText(getResources().getString(R.string.certificate_replace));
        // The back arrow has its own listener, so it never reaches onClick.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Register BroadCastReceiver
     *
     */
    private void registerCertificateReceiver() {
        receiver = new MyBroadCastReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.huawei.certificate.success");
        // Registering through LocalBroadcastManager means only broadcasts sent inside this app's
        // process reach the receiver.
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        localBroadcastManager.registerReceiver(receiver,filter);
    }

    /**
     * BroadCastReceiver
     *
     */
    public class MyBroadCastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent with no action or with another action is ignored.
            final String intentAction = intent.getAction();
            if (TextUtils.isEmpty(intentAction)) {
                return;
            }
            if (intentAction != null && intentAction.equals("com.huawei.certificate.success")){
                if (messageHandler != null) {
                    // Posts to the handler rather than calling submitCertificate here, so
                    // submitCertificate starts on the handler's thread.
                    messageHandler.sendEmptyMessage(7);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // Each selector sets selectMode before showFilePicker because the search thread reads it
        // to decide which file name counts as a match.
        if (id == R.id.certificate_replacement_gen_select) {
            selectMode = 1;
            showFilePicker();
        } else if (id == R.id.certificate_replacement_client_select) {
            selectMode = 2;
            showFilePicker();
        } else if (id == R.id.certificate_replacement_secret_select) {
            selectMode = 3;
            showFilePicker();
        } else if (id == R.id.certificate_replacement_submit) {
            // The fields are checked in order, and only the first empty one is reported. For
            // example, if the CA file and client certificate are set but the key file is not, only
            // the select_tomcatclient_key toast appears and no dialog opens.
            if (genFileText.getText() == null || "".equals(genFileText.getText().toString())) {
                ToastUtil.showToast(getResources().getString(R.string.select_ca_crt));
            } else if (clientFileText.getText() == null || "".equals(clientFileText.getText().toString())) {
                ToastUtil.showToast(getResources().getString(R.string.select_tomcatclient_crt));
            } else if (secretFileText.getText() == null || "".equals(secretFileText.getText().toString())) {
                ToastUtil.showToast(getResources().getString(R.string.select_tomcatclient_key));
            } else if (secretPasswordInput.getText() == null || "".equals(secretPasswordInput.getText().toString())) {
                ToastUtil.showToast(getResources().getString(R.string.select_key_password));
            } else {
                // Cleared again by message 8 or 9 after the password write finishes.
                submitting = true;
                showImportDialog();
            }
        }
    }

    /**
     * Show the dialog that imports the selected certificate files
     *
     */
    private void showImportDialog() {
        String title = getResources().getString(R.string.file_import_title);
        // The dialog gets selectedPaths with all three paths filled, since submit only reaches
        // here once every file field shows a name.
        final ImportMoreFileDialog IMFD = new ImportMoreFileDialog(
                activity, activity, title, "0x72", selectedPaths,
                false, false, true);
        IMFD.show();
    }

    /**
     * Write tomcat server password
     *
     */
    private void submitCertificate() {
        // The password is read on the calling thread before the worker starts, so the worker never
        // touches the EditText. It is read when message 7 arrives, not when submit was pressed.
        final String tomcatPassword = secretPasswordInput.getText().toString();
        new Thread() {
            @Override
            public void run() {
                RegisterWriter writer = new RegisterWriter();
                // Writes the key password as text (type 5) through RegisterWriter. A null result counts
                // as a failure, so the screen always ends with exactly one of message 8 or 9.
                RegisterData data = writer.writeValue(InverterConfig.getCurrentActivity(), 43102, 32,
                    tomcatPassword, 1, false, 5);
                if (data != null && data.isSuccess()) {
                    messageHandler.sendEmptyMessage(8);
                } else {
                    messageHandler.sendEmptyMessage(9);
                }
            }
        }.start();
    }

    /**
     * show file picker
     *
     */
    private void showFilePicker() {
        // The popup is shown first with an empty list. The background search then
        // fills it through message 6.
        displayedFiles.clear();
        // The popup and its adapter are built before the search thread starts, so fileAdapter
        // exists when the first message 6 arrives.
        showPopup();
        new Thread() {
            @Override
            public void run() {
                // Without mounted storage, the popup stays open with an empty list, and the toast
                // and progress change are sent to the UI thread.
                if (!FileUtils.isExternalStorageMounted()) {
                    CertificateReplacementActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showLongToast(getResources().getString(R.string.nosdcard));
                            ProgressUtil.hideProgress();
                        }
                    });
                } else {
                    // foundFiles is cleared at the start of each search. displayedFiles is emptied
                    // when the picker opens and otherwise changes only when a match is posted.
                    foundFiles.clear();
                    String externalStorage = StoragePathManager.getInstance().getPath2() + "/inverterapp";
                    // The walk starts at the inverterapp folder under the path from
                    // StoragePathManager. Which files match depends only on selectMode.
                    searchDirectory(externalStorage, null);
                }
            }
        }.start();
    }

    /**
     * show file selection screen
     *
     */
    private void showPopup() {
        // A new layout and PopupWindow are made on each open, replacing whatever the popupWindow
        // field held before.
        View popupView = LayoutInflater.from(this).inflate(R.layout.fowardconfige_filelist, null);
        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, true);
        // A background drawable together with setOutsideTouchable lets a touch outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both branches return false, so every touch goes on to the popup's normal
                // handling.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE && !popupWindow.isFocusable()) {
                    return false;
                }
                return false;
            }
        });
        initPopupView(popupView);
        // The popup is centred over rootLayout, and the activity window is dimmed while it is
        // open. The dismiss listener restores full opacity.
        popupWindow.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        setWindowAlpha(0.4f);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });

    }

    /**
     * setWindowAlpha
     *
     * @param alpha float
     */
    public void setWindowAlpha(float alpha) {
        // Changes the alpha of the whole activity window: 0.4 while the picker is shown and 1
        // after dismissal.
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.alpha = alpha;
        this.getWindow().setAttributes(params);
    }

    /**
     * search directory
     *
     * @param path String
     * @param suffix String
     */
    private void searchDirectory(String path, String suffix) {
        File file = new File(path);
        // A path that does not exist yields no results, because searchFile returns at once for it.
        searchFile(file, suffix);
    }

    /**
     * initialize popup view
     *
     * @param view View
     */
    private void initPopupView(View view) {
        popupMainLayout = (RelativeLayout) view.findViewById(R.id.mian_ll);
        ListView listView = (ListView) view.findViewById(R.id.reactivepower_pop_listView);
        Button button = (Button) view.findViewById(R.id.reactivepower_pop_submit);
        LayoutUtil.adaptLayout(popupMainLayout);
        // Fixed params are set first so that getLayoutParams below returns an object that can then
        // be resized.
        ViewGroup.LayoutParams layoutParam0 = new LinearLayout.LayoutParams(400, 200);
        popupMainLayout.setLayoutParams(layoutParam0);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        ViewGroup.LayoutParams layoutParam = popupMainLayout.getLayoutParams();
        layoutParam.width = screenWidth - LayoutUtil.scaleSize(50);
        // The division happens before the multiplication. On a 1080×1920 screen the height is
        // (1920/3)*2 = 1280 and the width is 1080 minus the scaled 50.
        layoutParam.height = (screenHeight / 3) * 2;
        popupMainLayout.setLayoutParams(layoutParam);
        // Each row shows the name and path entries of one map from displayedFiles in the name and
        // path text views.
        fileAdapter = new SimpleAdapter(this, displayedFiles, R.layout.dialog_item, new String[] {
            "name", "path"}, new int[] {R.id.name, R.id.path});
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupWindow.dismiss();
                String name = null;
                String fullPath = null;
                // The bounds check covers a position outside the current list, which leaves name
                // null so that no field changes.
                if (displayedFiles != null && displayedFiles.size() > position) {
                    name = displayedFiles.get(position).get("name");
                    fullPath = displayedFiles.get(position).get("path");
                }
                // The chosen path goes under the key for the current mode, and the visible field
                // shows only the file name.
                if (selectMode == 1) {
                    if (name != null) {
                        selectedPaths.put("genpath", fullPath);
                        genFileText.setText(name);
                    }
                } else if (selectMode == 2) {
                    if (name != null) {
                        selectedPaths.put("clientpath", fullPath);
                        clientFileText.setText(name);
                    }
                } else if (selectMode == 3) {
                    if (name != null) {
                        selectedPaths.put("secretpath", fullPath);
                        secretFileText.setText(name);
                    }
                }
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing with the button changes no selection.
                popupWindow.dismiss();
            }
        });
    }

    /**
     * search file
     *
     * @param file File
     * @param suffix String
     */
    private void searchFile(File file, String suffix) {
        // Depth-first walk: directories recurse into each child, and existing non-directories go
        // to matching. Each call has its own try, so an exception in one subtree is logged there
        // and the parent loop goes on with the next sibling.
        try {
            if (file != null && file.exists() && file.isDirectory()) {
                File[] list = file.listFiles();
                // listFiles returns null for unreadable directories, and those are skipped like
                // empty ones.
                if (list == null || list.length == 0) {
                    return;
                }
                for (int j = 0; j < list.length; j++) {
                    searchFile(list[j], suffix);
                }
                return;
            }
            if (file == null || !file.exists()) {
                return;
            }
            matchCertificateFile(file, suffix);
        } catch (Exception e) {
            LogUtils.logInfo("search update package exception:" + e.getMessage());
        }
    }

    /**
     * match certificate file
     *
     * @param file File
     * @param suffix String
     */
    private void matchCertificateFile(File file, String suffix) {
        String name = file.getName();
        String match = "";
        if (selectMode == 1) {
            match = "ca.crt";
        } else if (selectMode == 2) {
            match = "tomcat_client.crt";
        } else if (selectMode == 3) {
            match = "tomcat_client.key";
        }
        // The match is exact and case-sensitive on the base name. Files with the same name in
        // different folders each become their own entry, told apart by path.
        if (name.equals(match)) {
            addFileItem(file.getName(), file.getPath());
        }
    }

    /**
     * add file item
     *
     * @param name String
     * @param path String
     */
    private void addFileItem(String name, String path) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", name);
        map.put("path", path);
        LogUtils.logInfo("---->1");
        // Runs on the search thread. Posting message 6 after each match lets the list fill in as
        // results arrive instead of waiting for the walk to finish.
        foundFiles.add(map);
        messageHandler.sendEmptyMessage(6);
    }

    /**
     * message handler
     *
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
            case 6:
                // The whole list is replaced rather than appended to, so repeated 6 messages never
                // duplicate rows already shown.
                displayedFiles.clear();
                displayedFiles.addAll(foundFiles);
                if (fileAdapter != null) {
                    fileAdapter.notifyDataSetChanged();
                }
                break;
            // Runs when the success broadcast arrives. The password is read here and written
            // on a worker thread.
            case 7:
                submitCertificate();
                break;
            case 8:
                // Reached from the worker thread after a successful write.
                submitting = false;
                ToastUtil.showToast(getResources().getString(R.string.submit_success));
                break;
            case 9:
                // Reached when the write returned null or reported failure.
                submitting = false;
                ToastUtil.showToast(getResources().getString(R.string.submit_fail));
                break;
            default:
                break;
            }
        }
    };

}
