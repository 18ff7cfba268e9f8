/*
 * Loads a list of device records into an editable list screen, applies each edit to the shared
 * list, and saves the list back to a CSV file on a background thread. The list and the target path
 * come from the launching intent. A single Handler is the meeting point: it receives row edits and
 * marks the data modified, and it receives the save result, which clears that mark and shows the
 * saved path. Leaving the screen while edits are unsaved asks for confirmation first. Completing
 * the save resets the mark, so a later exit closes without asking.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.EsnInfo;
import com.huawei.pv.inverterapp.csv.CsvWriter;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.DeviceListAdapter2;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ProgressUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * DeviceInfoFileEditActivity
 *
 */
public class DeviceInfoFileEditActivity extends BaseActivity {
    /**
     * The list is static, so it is shared by every instance and replaced wholesale by
     * setDeviceInfoList. The adapter and the edit handlers work on whatever list it holds when
     * they run. onDestroy sets it to null.
     */
    private static List<EsnInfo> deviceInfoList = new ArrayList<EsnInfo>();

    private ListView listView;

    private DeviceListAdapter2 adapter = null;

    private ImageView backButton;

    private TextView titleView;

    private TextView completeButton;

    private String filePath;

    /**
     * Set by each row edit (messages 60–62) and cleared only by a successful save (message 63 with
     * arg1 0). exitPage reads it to decide whether to ask before closing.
     */
    private boolean modified = false;

    /**
     * This handler is also passed to DeviceListAdapter2. Messages 60, 61 and 62 carry the new text
     * in obj and the row index in arg1. Any exception, such as an index outside the list, is
     * caught below and only logged, so a bad message leaves the list unchanged.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 1:
                        // Builds the adapter only if there is none, then reattaches it and
                        // refreshes the list view.
                        if (adapter == null) {
                            adapter = new DeviceListAdapter2(DeviceInfoFileEditActivity.this, deviceInfoList, handler);
                        }
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        break;
                    case 60:
                        String deviceName = (String) msg.obj;
                        int position = msg.arg1;
                        deviceInfoList.get(position).setDeviceName(deviceName);
                        adapter.notifyDataSetChanged();
                        modified = true;
                        break;
                    case 61:
                        String esnNo = (String) msg.obj;
                        int position2 = msg.arg1;
                        deviceInfoList.get(position2).setEsnNo(esnNo);
                        adapter.notifyDataSetChanged();
                        modified = true;
                        break;
                    case 62:
                        String esnVersion = (String) msg.obj;
                        int position3 = msg.arg1;
                        deviceInfoList.get(position3).setEsnVersion(esnVersion);
                        adapter.notifyDataSetChanged();
                        modified = true;
                        break;
                    case 63:
                        ProgressUtil.hideProgress();
                        // arg1 is 0 only when saveDeviceInfoCsv returned true. On failure the
                        // progress dialog is still hidden, but modified stays set and no message
                        // is shown.
                        if (msg.arg1 != 0) {
                            break;
                        }
                        modified = false;
                        String shownPath = filePath;
                        if (shownPath.contains("inverterapp")) {
                            // Keeps only the text from "inverterapp" to the next occurrence, e.g.
                            // "/sdcard/inverterapp/dev.csv" becomes "inverterapp/dev.csv". Only
                            // the shown message is shortened; the field keeps the full path.
                            shownPath = "inverterapp" + shownPath.split("inverterapp")[1];
                        }
                        String msgStr = getResources().getString(R.string.esn_save_msg) + shownPath;
                        LogUtils.reportSuccess("Device Info file Save Success." + shownPath);
                        // The dialog cannot be dismissed by touch or back, so the user must
                        // confirm it with the positive button.
                        TipDialog tipDialog = new TipDialog(DeviceInfoFileEditActivity.this, msgStr, false,
                                false) {
                            @Override
                            public void onPositiveClick() {
                                dismiss();
                            }
                        };
                        tipDialog.setCanceledOnTouchOutside(false);
                        tipDialog.setCancelable(false);
                        tipDialog.show();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception deviceInfoFile:" + e.getMessage());
            }
        }
    };

    public static void setDeviceInfoList(List<EsnInfo> devList) {
        deviceInfoList = devList;
    }

    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_info_edit_layout);
        // Expects the "deviceInfo" extra to hold a serialized ArrayList of EsnInfo and "filePath"
        // to hold the save target. If there are no extras, the static list and filePath keep their
        // previous values.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                List<EsnInfo> devInfoList = (ArrayList<EsnInfo>) bundle.getSerializable("deviceInfo");
                setDeviceInfoList(devInfoList);
                filePath = bundle.getString("filePath");
            }
        }
        initViews();
        initAdapter();
    }

    private void initViews() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.main_layout);
        themeHelper.adjustView(ll);
        titleView = ((TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view));
        titleView.setText(getString(R.string.device_list_file_edit));
        backButton = ((ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt));

        completeButton = ((TextView) findViewById(R.id.head_layout_id).findViewById(R.id.txt_skip_layout));
        completeButton.setVisibility(View.VISIBLE);
        completeButton.setText(getResources().getString(R.string.esn_complete));

        listView = ((ListView) findViewById(R.id.device_info_list));

        backButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);

    }

    /**
     * Replaces any adapter created earlier with one bound to the current static list.
     */
    private void initAdapter() {
        adapter = new DeviceListAdapter2(DeviceInfoFileEditActivity.this, deviceInfoList, handler);
        listView.setAdapter(adapter);
    }

    /**
     * onKeyDown
     *
     * @param keyCode -
     *            keyCode
     * @param event -
     *            event
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK != keyCode) {
            return super.onKeyDown(keyCode, event);
        }
        // Only the first back event is acted on. Auto-repeat events from a held key are consumed
        // without action, so the confirmation dialog is not opened more than once.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
            exitPage();
        }
        // Returning true consumes the back key, so the default back handling never
        // runs.
        return true;
    }

    /**
     * With unsaved edits, a confirmation dialog appears and only its positive button finishes the
     * activity. Without edits, the screen closes at once.
     */
    private void exitPage() {
        if (modified) {
            TipDialog tipDialog = new TipDialog(DeviceInfoFileEditActivity.this,
                    getResources().getString(R.string.file_not_save), true, true) {
                @Override
                public void onPositiveClick() {
                    DeviceInfoFileEditActivity.this.finish();
                }
            };
            tipDialog.setCanceledOnTouchOutside(false);
            tipDialog.setCancelable(false);
            tipDialog.show();
        } else {
            finish();
        }
    }

    /**
     * onClick
     *
     * @param view view
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.back_bt:
                exitPage();
                break;
            // The header's skip text view is reused as the complete button set up in initViews, so
            // a click here starts a save.
            case R.id.txt_skip_layout:
                saveDeviceInfoFile();
                break;
            default:
                break;
        }
    }

    /**
     * saveDeviceInfoCsv
     *
     * @param deviceInfoList2 -
     *            List
     * @return false when the file could not be written
     */
    public boolean saveDeviceInfoCsv(List<EsnInfo> deviceInfoList2) {
        // Builds one header row and then one row per record, with columns SN, Slave Address and
        // FullName taken from the esn number, esn version and device name. An empty list produces
        // no rows at all, not even the header. When filePath is null nothing is written and the
        // method still reports success.
        List<String[]> modes = new ArrayList<String[]>();
        if (!deviceInfoList2.isEmpty()) {
            String[] title = new String[3];
            title[0] = "SN";
            title[1] = "Slave Address";
            title[2] = "FullName";
            modes.add(title);
            for (int i = 0; i < deviceInfoList2.size(); i++) {
                String[] ele = new String[3];
                ele[0] = deviceInfoList2.get(i).getEsnNo();
                ele[1] = deviceInfoList2.get(i).getEsnVersion();
                ele[2] = deviceInfoList2.get(i).getDeviceName();
                modes.add(ele);
            }
        }
        StringWriter stringWriter = new StringWriter();

        CsvWriter writer = new CsvWriter(stringWriter, ',', '\0');
        writer.writeAll(modes);
        String pModeStr = stringWriter.toString();
        String path = filePath;
        // Short-circuit: a null path returns true without calling writeFile. Otherwise the result
        // is writeFile's success flag.
        return path == null || writeFile(path, pModeStr);
    }

    /**
     * writeFile
     *
     * @param path -
     *            path
     * @param fileContent -
     *            fileContent
     * @return whether the file was written
     */
    public static boolean writeFile(String path, String fileContent) {
        // Truncates and overwrites the file as UTF-8. Errors are logged and not rethrown; a
        // failed write returns false.
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter writer = null;
        boolean written = false;
        try {
            fos = new FileOutputStream(new File(path));
            osw = new OutputStreamWriter(fos, "UTF-8");
            writer = new BufferedWriter(osw);
            writer.write(fileContent);
            writer.flush();
            // This is set only after the flush succeeds. A later failure while closing is logged
            // but does not turn the result back to false.
            written = true;
        } catch (FileNotFoundException e) {
            LogUtils.logInfo("1 method name --> DeviceInfoFileEditActivity.fileWriter fail!");
        } catch (IOException e) {
            LogUtils.logInfo("2 method name --> DeviceInfoFileEditActivity.fileWriter fail:" + e.getMessage());
        } finally {
            // Closes the outer writer first, then the stream writer, then the file stream. Each
            // close is tried separately, so a failure in one does not stop the others.
            if (writer != null) {
                try {
                    writer.close();
                } catch (FileNotFoundException e) {
                    LogUtils.logInfo("3 method name --> DeviceInfoFileEditActivity.fileWriter fail!");
                } catch (IOException e) {
                    LogUtils.logInfo("4 method name --> DeviceInfoFileEditActivity.fileWriter fail:" + e.getMessage());
                }
            }
            if (osw != null) {
                try {
                    osw.close();
                } catch (FileNotFoundException e) {
                    LogUtils.logInfo("5 method name --> DeviceInfoFileEditActivity.fileWriter fail!");
                } catch (IOException e) {
                    LogUtils.logInfo("6 method name --> DeviceInfoFileEditActivity.fileWriter fail:" + e.getMessage());
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (FileNotFoundException e) {
                    LogUtils.logInfo("7 method name --> DeviceInfoFileEditActivity.fileWriter fail!");
                } catch (IOException e) {
                    LogUtils.logInfo("8 method name --> DeviceInfoFileEditActivity.fileWriter fail:" + e.getMessage());
                }
            }
        }
        return written;
    }

    /**
     * saveDeviceInfoFile
     */
    public void saveDeviceInfoFile() {
        // Shows a progress dialog that is hidden again by the 63 message. The list reference is
        // captured before the thread starts, so the save writes the list as it was at the moment
        // of the click.
        String msgStr = getResources().getString(R.string.saving);
        ProgressUtil.showProgress(msgStr, false);
        final List<EsnInfo> list = deviceInfoList;
        new Thread() {

            @Override
            public void run() {
                boolean saved = saveDeviceInfoCsv(list);
                // onDestroy sets handler to null. If the activity is gone, this check drops the
                // result instead of posting message 63.
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(63, saved ? 0 : 1, 0));
                }
            };
        }.start();
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler = null;
        }
        listView = null;
        adapter = null;
        // Clears the shared static list, so any other instance that is still running loses its
        // data too.
        setDeviceInfoList(null);
        backButton = null;
        titleView = null;
        completeButton = null;
        filePath = null;
    }
}
