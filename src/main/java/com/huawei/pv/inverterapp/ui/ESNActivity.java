/*
 * Lets the user type a name for a new CSV file or pick a saved one, then opens ESNListActivity
 * with the bare name and an isExists flag. The saved list comes from FileUtils.listCsvFiles as
 * maps keyed "file_name" and is reloaded in onResume. fileExists checks a typed name against that
 * same list, so a name counts as existing only if it was present at the last reload. One
 * ButtonClickListener handles the back button, the create button and taps on the background.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.adapter.FileListAdapter;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.HashMap;
import java.util.List;

public class ESNActivity extends BaseActivity {

    private EditText fileNameInput; // 手动创建的文件名
    private Button createButton;
    private ListView savedFileList;
    /**
     * Rows keyed "file_name" whose names include ".csv"; null until the first onResume.
     */
    private List<HashMap<String, String>> savedFiles;
    private FileListAdapter fileAdapter;
    private ImageView backButton;
    /**
     * Starts true and is only ever assigned true, so every onResume reloads the list.
     */
    private boolean needRefresh = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_esn_file_layout);
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        themeHelper.adjustView(mainLayout);
        createButton = (Button) findViewById(R.id.esn_create_file_bt);
        backButton = (ImageView) findViewById(R.id.energy_head_layout).findViewById(R.id.back_bt);
        fileNameInput = (EditText) findViewById(R.id.esn_file_name);
        TextView titleView = (TextView) findViewById(R.id.energy_head_layout).findViewById(R.id.title_view);
        titleView.setText(getResources().getString(R.string.esn_scan_title));
        savedFileList = (ListView) findViewById(R.id.saved_file_lv);

        createButton.setOnClickListener(new ButtonClickListener());
        backButton.setOnClickListener(new ButtonClickListener());
        savedFileList.setOnItemClickListener(new FileItemClickListener());
        mainLayout.setOnClickListener(new ButtonClickListener());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needRefresh) {
            loadSavedFiles();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 文件名不能含有非法字符，且不能以空白或点结尾
     *
     * @param message 待验证字符串
     * @return 是否合法
     */
    private boolean isLegalFileName(String message) {
        // The whole string must match: any number of spaces or characters that are neither
        // whitespace nor one of \ / : * ? " < > |, followed by a last character that is also not a
        // dot. So "my list" passes, while "list.", "list ", "a/b", a name containing a tab, and a
        // lone "." all fail.
        return message.matches("(\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$");
    }

    /**
     * 判断文件是否存在，存在需要显示提示
     *
     * @param fileName 待判断文件
     * @return 文件是否存在
     */
    private boolean fileExists(String fileName) {
        // Compares the name plus ".csv", trimmed and ignoring case, so " Site1" matches a saved
        // "site1.csv"; the trim applies only to this comparison.
        fileName = fileName + ".csv";
        if (savedFiles != null) {
            for (int i = 0; i < savedFiles.size(); i++) {
                if (fileName.trim().equalsIgnoreCase(savedFiles.get(i).get("file_name"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public void loadSavedFiles() {
        // A new adapter is built on each reload, so the list view reflects the latest scan.
        savedFiles = FileUtils.listCsvFiles(this);
        fileAdapter = new FileListAdapter(ESNActivity.this, savedFiles);
        savedFileList.setAdapter(fileAdapter);
    }

    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_bt:
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard tied to the name field before the activity finishes.
                    imm.hideSoftInputFromWindow(fileNameInput.getWindowToken(), 0);
                    finish();
                    break;
                case R.id.esn_create_file_bt:
                    needRefresh = true;
                    final String fileName = fileNameInput.getText().toString();
                    // Empty input gets a prompt toast. Otherwise legality is checked before
                    // existence, so an illegal name never reaches the existing-file prompt.
                    if (!TextUtils.isEmpty(fileName)) {
                        // 判断文件名合法性
                        if (!isLegalFileName(fileName)) {
                            ToastUtil.showLongToast(getResources().getString(R.string.file_name_illegal));
                            return;
                        } else if (fileExists(fileName)) {
                            // Existing name: a prompt that cannot be cancelled, whose positive
                            // button opens the list with isExists true; the typed text is passed
                            // untrimmed.
                            TipDialog dialog = new TipDialog(ESNActivity.this, getResources().getString(R.string.esn_file_exits_msg), true, true) {
                                @Override
                                public void onPositiveClick() {
                                    Intent existsIn = new Intent(ESNActivity.this, ESNListActivity.class);
                                    existsIn.putExtra("fileName", fileName);
                                    existsIn.putExtra("isExists", true);
                                    startActivity(existsIn);
                                    this.dismiss();
                                }
                            };
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setCancelable(false);
                            dialog.show();
                        } else {
                            // New name: opens the list with isExists false.
                            Intent intent = new Intent(ESNActivity.this, ESNListActivity.class);
                            intent.putExtra("fileName", fileName);
                            intent.putExtra("isExists", false);
                            startActivity(intent);
                        }
                    } else {
                        ToastUtil.showLongToast(getResources().getString(R.string.esn_enter_file_name_msg));
                    }
                    break;
                case R.id.main_layout:
                    InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // A tap on the background only hides the keyboard.
                    imm1.hideSoftInputFromWindow(fileNameInput.getWindowToken(), 0);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private class FileItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            // The cast relies on the adapter returning the row's HashMap from getItemAtPosition;
            // rows without "file_name" are ignored.
            HashMap<String, String> item = (HashMap<String, String>) savedFileList.getItemAtPosition(position);
            if (item == null || !item.containsKey("file_name")) {
                return;
            } else {
                LogUtils.logInfo("-->ESNListActivity");
            }
            String fileName = item.get("file_name");
            // Drops the last four characters, the ".csv" extension, so "site1.csv" is passed as
            // "site1", the same form the create button sends.
            fileName = fileName.substring(0, fileName.length() - 4);
            Intent intent = new Intent(ESNActivity.this, ESNListActivity.class);
            intent.putExtra("fileName", fileName);
            intent.putExtra("isExists", true);
            startActivity(intent);
        }
    }
}
