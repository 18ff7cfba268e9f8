/*
 * Lets the user enter or scan one device entry (an ESN string, a location number from 1 to 247 and
 * a device name), then either returns it to the calling screen or, in batch mode, appends it to
 * the shared device list in MyApplication. In batch mode it also rewrites the CSV through
 * ESNListActivity and starts the scanner for the next location. onCreate reads the "esnInfo",
 * "manualInput" and "batch" extras to choose between editing an entry, manual input and scanning
 * right away. Scan results come back through onActivityResult, which fills the fields using
 * pendingLocation, while text watchers filter each field as it is typed. After a batch save,
 * message 200 on resultHandler works out the next location from the last list entry and scans
 * again.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.EsnInfo;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ESNResultActivity extends BaseActivity {
    private EditText esnEdit;

    private EditText locationNumberEdit;

    private EditText deviceNameEdit;

    private Button nextButton;

    private Button modButton;

    private String esnCode;

    /**
     * Location number of the scan in flight. startScan sets it and onActivityResult reads it, then
     * resets it to -1. A value of -1 means none is pending, so a result then falls back to
     * location and name "1".
     */
    public int pendingLocation = -1;

    /**
     * True only when an EsnInfo arrived in the extras. It keeps the location and name fields
     * through a rescan and leaves the original entry out of duplicate checks.
     */
    private boolean isEditing = false;

    /**
     * The entry passed in for editing; it stays null for a new entry.
     */
    private EsnInfo esnInfo = null;

    /**
     * In batch mode, next saves into the shared list and scans again, and the mod button saves
     * through saveBatchAndFinish. Every exit from the screen also reports isBatch back to the
     * caller.
     */
    private boolean isBatch = false;

    /**
     * In manual mode only the location is prefilled instead of launching the scanner, and
     * checkEsnEmpty shows its second message.
     */
    private boolean isManualInput = false;

    /**
     * Trimmed name text, rebuilt by DeviceNameTextWatcher on every change.
     */
    private String deviceNameCache = "";

    private String esnCache = "";

    /**
     * Built with the no-argument Handler constructor during construction, so it runs on the main
     * thread. This lets the batch save thread hand the rescan back to the UI.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 200: the entry was saved, scan the next device
            if (msg.what == 200) {
                // The next location follows the last entry in the shared list. For example, a last
                // entry at location "12" gives 13, and "247" wraps to 1; an empty list starts at
                // 1. parseInt throws if the stored location is not a number.
                int pos = MyApplication.getInstance().getDeviceList().size() - 1;
                int location = 0;
                if (MyApplication.getInstance().getDeviceList().size() > 0) {
                    location = Integer.parseInt(MyApplication.getInstance().getDeviceList().get(pos)
                        .getEsnVersion());
                }

                location++;
                // Location numbers run from 1 to 247, as for the first scan in onCreate.
                if (location > 247) {
                    location = 1;
                }

                // Hides the progress that handleSubmit shows before the worker thread saves.
                ProgressUtil.hideProgress();

                startScan(location);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.esn_result_layout);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);  
        themeHelper.adjustView(mainLayout);

        esnEdit = (EditText) findViewById(R.id.esn_result_tv);
        locationNumberEdit = (EditText) findViewById(R.id.location_number);
        deviceNameEdit = (EditText) findViewById(R.id.device_name);
        nextButton = (Button) findViewById(R.id.next_bt);
        modButton = (Button) findViewById(R.id.mod_bt);
        ButtonClickListener clickListener = new ButtonClickListener();
        nextButton.setOnClickListener(clickListener);
        modButton.setOnClickListener(clickListener);
        View includView = findViewById(R.id.energy_head_layout);
        TextView titleTv = (TextView) includView.findViewById(R.id.title_view);
        titleTv.setText(getResources().getString(R.string.esn_mod_title));
        ImageView backBt = (ImageView) includView.findViewById(R.id.back_bt);
        backBt.setOnClickListener(clickListener);
        esnEdit.clearFocus();
        locationNumberEdit.clearFocus();
        deviceNameEdit.clearFocus();
        // The ESN and name watchers are attached before the fields are filled from the extras, so
        // prefilled text is filtered too. The location watcher is attached only at the end of
        // onCreate.
        deviceNameEdit.addTextChangedListener(new DeviceNameTextWatcher());
        esnEdit.addTextChangedListener(new EsnTextWatcher());
        Intent intent = getIntent();
        if (intent != null) {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                esnInfo = (EsnInfo) bundle.getSerializable("esnInfo");
                isManualInput = bundle.getBoolean("manualInput", false);
                isBatch = bundle.getBoolean("batch", false);
                if (esnInfo != null) {
                    isEditing = true;
                    esnEdit.setText(esnInfo.getEsnNo());

                    locationNumberEdit.setText(esnInfo.getEsnVersion());

                    // A stored location of "249" makes the field read-only while editing. That
                    // value lies outside the 1 to 247 range the location watcher enforces, but the
                    // watcher does not exist yet, so the value is not cut.
                    String strLocation = esnInfo.getEsnVersion();
                    strLocation = strLocation.trim();
                    if (!TextUtils.isEmpty(strLocation)
                        && strLocation.equals("249")) {
                        locationNumberEdit.setEnabled(false);
                    }
                    else {
                        locationNumberEdit.setEnabled(true);
                    }

                    deviceNameEdit.setText(esnInfo.getDeviceName());
                    modButton.setVisibility(View.VISIBLE);
                    // Keeps the edited entry's model value so handleSubmit returns it unchanged.
                    esnCode = esnInfo.getEsnModel();
                }
                else {

                    if (isBatch) {
                        modButton.setVisibility(View.VISIBLE);
                        modButton.setText(R.string.esn_batch_bt_all);
                    }
                    else {
                        modButton.setVisibility(View.GONE);
                    }

                    // Holds the next location number, worked out as in resultHandler: the last
                    // entry's location plus one, wrapping to 1 above 247.
                    int month = 0;
                    int size = MyApplication.getInstance().getDeviceList().size();
                    if (size > 0) {
                        month = Integer.parseInt(((EsnInfo) MyApplication.getInstance()
                            .getDeviceList()
                            .get(size - 1))
                            .getEsnVersion());
                    }
                    month++;

                    if (month > 247) {
                        month = 1;
                    }

                    // Manual input only prefills the location. Otherwise the scanner opens at once
                    // with that location pending.
                    if (isManualInput) {
                        locationNumberEdit.setText("" + month);
                    }
                    else {

                        startScan(month);
                    }
                }
            }
        }

        // Attached last, so the prefilled location above is set without passing through the range
        // check.
        locationNumberEdit.addTextChangedListener(new LocationTextWatcher());
    }

    @Override
    protected void onDestroy() {
        // Drops a delayed rescan still queued, so handleMessage cannot call startScan after this
        // screen is destroyed.
        resultHandler.removeMessages(200);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key event is consumed by returning true. Only a first, non-repeated back press
        // acts: it finishes, and in batch mode it first returns isBatch with RESULT_OK.
        if (android.view.KeyEvent.KEYCODE_BACK == keyCode) {
            if (event.getRepeatCount() == 0) {
                if (isBatch) {
                    Intent addIntent = new Intent();
                    addIntent.putExtra("isBatch", isBatch);
                    setResult(RESULT_OK, addIntent);

                    finish();
                }
                else {
                    finish();
                }
            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result of "err" is treated as a decode failure: it is only logged, and the fields stay
        // as they were.
        String esnNo = DeviceCapabilityService.parseScanResult(requestCode,
            resultCode, data);
        if (esnNo.equals("err")) {
            LogUtils.logInfo("fail to decode");
            return;
        }

        LogUtils.logInfo("scan resultCode:" + resultCode);
        // On success the ESN goes into the field, and both location and name get the pending
        // location as text. For example, a scan started for 5 fills location "5" and name "5".
        if (resultCode == RESULT_OK) {
            String location = "1";
            String deviceName = "1";
            if (pendingLocation != -1) {
                location = "" + pendingLocation;
                deviceName = "" + pendingLocation;
            }
            // Cleared so that a later result not started by startScan falls back to "1".
            pendingLocation = -1;
            if (esnNo != null) {

                LogUtils.logInfo("Scan Success : " + pendingLocation + " ensNo: "
                    + esnNo);
                LogUtils.reportSuccess("Scan Success : " + pendingLocation + " ensNo: "
                    + esnNo);
                esnEdit.setText(esnNo);
                esnEdit.setTextColor(Color.BLACK);
                // An ESN shorter than 9 characters is only coloured red. For example, 8 characters
                // shows in red, yet checkEsnEmpty still lets it be saved.
                if (!TextUtils.isEmpty(esnNo)) {
                    int esnLen = esnNo.length();
                    // Highlight an ESN that looks too short
                    if (esnLen < 9) {
                        LogUtils.logInfo("esn len:" + esnLen);
                        esnEdit.setTextColor(Color.RED);
                    }
                }
                // While editing, the user's location and name are kept and only the ESN is
                // replaced.
                if (!isEditing) {
                    LogUtils.logInfo("result location Num:" + pendingLocation);
                    locationNumberEdit.setText(location);
                    deviceNameEdit.setText(deviceName);
                }
            }
        }
        else {
            // If the scanner returns without success, this screen closes. In batch mode it still
            // reports RESULT_OK with isBatch.
            LogUtils.logInfo("isBatch :" + isBatch);
            if (isBatch) {
                Intent addIntent = new Intent();
                addIntent.putExtra("isBatch", isBatch);
                setResult(RESULT_OK, addIntent);

                finish();
            }
            else {
                finish();
            }
        }
    }

    /**
     * Opens MipcaActivityCapture with the scan action and request code 0xC0DE, and remembers num
     * for onActivityResult.
     */
    private void startScan(int num) {
        // Cleared before the scanner opens; the watchers ignore empty text. While editing, the
        // location and name stay, as the scan result keeps them.
        if (!isEditing) {
            locationNumberEdit.setText("");
            deviceNameEdit.setText("");
        }
        esnEdit.setText("");

        Intent intent = new Intent(ESNResultActivity.this,
            MipcaActivityCapture.class);
        pendingLocation = num;
        intent.setAction("com.google.zxing.client.android.SCAN");
        startActivityForResult(intent, 0xC0DE);
    }

    /**
     * Compares the current fields with the shared list and shows a toast for the first clash; true
     * blocks the save. Each entry is checked for ESN, then location, then name, so an entry
     * matching on several fields shows only the ESN message. The ESN and location are compared
     * untrimmed, but the name is trimmed.
     */
    private boolean hasDuplicate() {
        String esn = esnEdit.getText()
            .toString();
        String num = locationNumberEdit.getText()
            .toString();
        String name = deviceNameEdit.getText()
            .toString()
            .trim();

        // Entries to compare against, without the one being edited
        List<EsnInfo> mList = new ArrayList<EsnInfo>();
        for (int i = 0, len = MyApplication.getInstance().getDeviceList().size(); i < len; i++) {
            EsnInfo listedInfo = MyApplication.getInstance().getDeviceList().get(i);
            // While editing, an entry equal to the original in name, ESN and location is left out,
            // so the edited entry can be saved unchanged. Every copy that matches is left out, not
            // just one.
            if (isEditing && (esnInfo != null)) {
                if (!listedInfo.getDeviceName()
                    .equals(esnInfo.getDeviceName())
                    || !listedInfo.getEsnNo()
                        .equals(esnInfo.getEsnNo())
                    || !listedInfo.getEsnVersion()
                        .equals(esnInfo.getEsnVersion())) {
                    mList.add(listedInfo);
                }

            }
            else {
                mList.add(listedInfo);
            }
        }

        for (int i = 0, len = mList.size(); i < len; i++) {
            String loc = mList.get(i)
                .getEsnVersion();
            String no = mList.get(i)
                .getEsnNo();
            String devName = mList.get(i)
                .getDeviceName();
            if (no.equals(esn)) {
                ToastUtil.showToast(getResources().getString(R.string.esn_repeat_esn));
                return true;
            }
            else if (loc.equals(num)) {
                ToastUtil.showToast(getResources().getString(R.string.esn_repeat_loc));
                return true;
            }
            else if (devName.equals(name)) {
                ToastUtil.showToast(getResources().getString(R.string.dev_repeat_dev));
                return true;
            }
        }

        return false;
    }

    /**
     * Filters the ESN field as it changes. Characters outside isValidName's set are removed, and
     * text over 20 characters is cut, each with a toast. A setText here fires this watcher again,
     * which then sees valid text and stops.
     */
    private class EsnTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
            int count) {
            esnCache = esnEdit.getText()
                .toString()
                .trim();

            if (esnCache.length() > 0) {
                if (!isValidName(esnCache)) {
                    reportMessage(getResources().getString(
                        R.string.sn_name_rule_msg));
                    
                    // Drop the characters that were just typed
                    int len = start + count;
                    String rawEsn = esnEdit.getText()
                        .toString();
                    if (len < rawEsn.length()) {
                        esnCache = rawEsn.substring(0, start)
                                + rawEsn.substring(len, rawEsn.length()); 
                        esnEdit.setText(esnCache);
                        
                    } else {
                        esnEdit.setText(rawEsn.substring(0, start)); 
                    }
                    esnCache = esnEdit.getText()
                        .toString();
                    
                    // Puts the cursor at the end, because setText moves it.
                    esnEdit.setSelection(esnCache.length());
                }

                // isValidName accepts up to 30 characters, so this 20-character cut is the tighter
                // limit. For example, 25 valid characters become the first 20.
                if (esnCache.length() > 20) {
                    reportMessage(getResources().getString(
                        R.string.esn_device_name_max_length_msg));

                    esnCache = esnCache.substring(0, 20);
                    esnEdit.setText(esnCache);

                    esnEdit.setSelection(esnCache.length());
                }
            }
        }
    }

    /**
     * Runs three checks in order, stopping at the first that fails, each with its own message:
     * empty ESN, duplicate, then empty location or name. A batch next saves on a worker thread.
     * Every other case returns the entry as "result" and finishes.
     */
    private void handleSubmit(int id) {
        if (checkEsnEmpty()) return;
        if (hasDuplicate()) return;
        if (!validateLocationAndName()) return;

        if (isBatch && (R.id.next_bt == id)) {
            ProgressUtil.showProgress(getString(R.string.saving), false);

            // The worker reads the three fields, adds the entry to the shared list and writes the
            // CSV. The rescan and the hiding of progress are then left to resultHandler on the UI
            // thread.
            new Thread() {
                @Override
                public void run() {
                    EsnInfo newInfo = new EsnInfo();
                    String loct = locationNumberEdit.getText()
                        .toString();
                    String devName = deviceNameEdit.getText()
                        .toString();
                    String esnText = esnEdit.getText()
                        .toString();

                    newInfo.setEsnNo(esnText);
                    newInfo.setEsnVersion(loct);
                    newInfo.setDeviceName(devName);

                    // The device number is taken before the add, as ESNListActivity takes it.
                    String devNum = ESNListActivity.nextEsnModel();
                    newInfo.setEsnModel(devNum);

                    LogUtils.reportSuccess("Esn Manual input: " + loct + " : " + esnText
                        + " : " + devName);
                    LogUtils.logInfo("Esn Manual input: " + loct + " : " + esnText
                        + " : " + devName);
                    MyApplication.getInstance().getDeviceList().add(newInfo);

                    ESNListActivity.writeEsnCsv(MyApplication.getInstance().getDeviceList(), ESNListActivity.getFileName()
                        + ".csv");

                    // The 500 ms delay is also used when next is pressed with nothing entered.
                    resultHandler.sendEmptyMessageDelayed(200, 500);
                }
            }.start();
        }
        else {
            String loc = locationNumberEdit.getText()
                .toString();
            String devName = deviceNameEdit.getText()
                .toString();
            String esn = esnEdit.getText()
                .toString();
            LogUtils.reportSuccess("Esn Modify : " + loc + " : " + esn + " : " + devName);
            LogUtils.logInfo("Esn Modify : " + loc + " : " + esn + " : " + devName);
            Intent addIntent = new Intent();
            Bundle bundle = new Bundle();
            // A new local object, so the field passed in is left unchanged. esnCode supplies the
            // model, which is null for a new entry.
            EsnInfo esnInfo = new EsnInfo();
            esnInfo.setEsnNo(esn);
            esnInfo.setEsnVersion(loc);
            esnInfo.setDeviceName(devName);
            esnInfo.setEsnModel(esnCode);
            bundle.putSerializable("result", esnInfo);
            addIntent.putExtras(bundle);
            // Tells the caller whether this result replaces the entry passed in for editing.
            addIntent.putExtra("isMod", isEditing);
            setResult(RESULT_OK, addIntent);
            finish();
        }
    }

    /**
     * Runs from the mod button in batch mode. If any field has text, it checks and saves the entry
     * as next does, but on the UI thread and without a rescan. A failed check returns without
     * finishing so the user can correct the fields. With all fields empty, nothing is saved, and
     * isBatch is returned.
     */
    private void saveBatchAndFinish() {
        String loc = locationNumberEdit.getText()
            .toString();
        String devName = deviceNameEdit.getText()
            .toString();
        String esn = esnEdit.getText()
            .toString();

        if (!TextUtils.isEmpty(esn) || !TextUtils.isEmpty(devName)
            || !TextUtils.isEmpty(loc)) {

            if (checkEsnEmpty()) return;
            if (hasDuplicate()) return;
            if (!validateLocationAndName()) return;
            EsnInfo esnInfo = new EsnInfo();
            esnInfo.setEsnNo(esn);
            esnInfo.setEsnVersion(loc);
            esnInfo.setDeviceName(devName);

            String devNum = ESNListActivity.nextEsnModel();
            esnInfo.setEsnModel(devNum);

            // The CSV is written here too, as on the next button path: a list screen created again
            // on return (e.g. turned) loads its entries from the file before it takes this result.
            MyApplication.getInstance().getDeviceList().add(esnInfo);
            ESNListActivity.writeEsnCsv(MyApplication.getInstance().getDeviceList(), ESNListActivity.getFileName()
                + ".csv");

            LogUtils.reportSuccess("Esn Batch : " + loc + " : " + esn + " : " + devName);
        }

        LogUtils.logInfo("Esn Batch : " + loc + " : " + esn + " : " + devName);
        Intent addIntent = new Intent();
        addIntent.putExtra("isBatch", isBatch);
        setResult(RESULT_OK, addIntent);

        finish();
    }

    /**
     * The location is checked before the name. Neither is trimmed here, so a name of only spaces
     * passes this check.
     */
    private boolean validateLocationAndName() {
        String loc = locationNumberEdit.getText()
            .toString();
        String devName = deviceNameEdit.getText()
            .toString();
        if (TextUtils.isEmpty(loc)) {
            ToastUtil.showToast(getString(R.string.esn_loc_num_msg));
            return false;
        }
        if (TextUtils.isEmpty(devName)) {
            ToastUtil.showToast(getString(R.string.input_device_name_hint));
            return false;
        }
        return true;
    }

    /**
     * Shared by the back, next and mod buttons.
     */
    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Back behaves like the back key, returning isBatch in batch mode.
            if (R.id.back_bt == id) {
                if (isBatch) {
                    Intent addIntent = new Intent();
                    addIntent.putExtra("isBatch", isBatch);
                    setResult(RESULT_OK, addIntent);

                    finish();
                }
                else {
                    finish();
                }

            }
            else if (R.id.next_bt == id) {
                String loc = locationNumberEdit.getText()
                    .toString();
                String devName = deviceNameEdit.getText()
                    .toString();
                String esn = esnEdit.getText()
                    .toString();
                // Nothing entered: go straight to scanning the next device
                if (TextUtils.isEmpty(esn) && TextUtils.isEmpty(devName)
                    && TextUtils.isEmpty(loc)) {
                    // Nothing is saved, so message 200 computes the rescan location from the last
                    // list entry as it already stands.
                    resultHandler.sendEmptyMessageDelayed(200, 500);
                }
                else {

                    handleSubmit(id);
                }
            }
            else if (R.id.mod_bt == id) {
                // Outside batch mode, mod rescans the ESN at the location shown; while editing,
                // the typed location and name are kept.
                if (isBatch) {
                    saveBatchAndFinish();
                }
                else {
                    // Rescans at the current location; an empty field shows a message instead.
                    String locText = locationNumberEdit.getText()
                        .toString();
                    if (TextUtils.isEmpty(locText)) {
                        ToastUtil.showToast(getString(R.string.esn_loc_num_msg));
                        return;
                    }
                    int nextNum = Integer.parseInt(locText);
                    startScan(nextNum);
                }
            }
        }
    }

    /**
     * Applies the same filter as EsnTextWatcher with the name message. The typed range is removed
     * from the trimmed text, and any setText here leaves the field trimmed.
     */
    private class DeviceNameTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
            int count) {
            deviceNameCache = deviceNameEdit.getText()
                .toString()
                .trim();

            if (deviceNameCache.length() > 0) {

                if (!isValidName(deviceNameCache)) {
                    reportMessage(getResources().getString(
                        R.string.esn_device_name_msg));
                    
                    // Drop the characters that were just typed
                    int len = start + count;
                    if (len < deviceNameCache.length()) {
                        deviceNameCache = deviceNameCache.substring(0, start)
                                + deviceNameCache
                                        .substring(len,
                                                deviceNameCache.length());
                        deviceNameEdit.setText(deviceNameCache);
                    } else {
                        deviceNameEdit.setText(deviceNameCache.substring(0,
                               start));  
                    } 

                    deviceNameCache = deviceNameEdit.getText()
                        .toString();

                    deviceNameEdit.setSelection(deviceNameCache.length());
                }

                if (deviceNameCache.length() > 20) {
                    reportMessage(getResources().getString(
                        R.string.esn_device_name_max_length_msg));

                    deviceNameCache = deviceNameCache.substring(0, 20);
                    deviceNameEdit.setText(deviceNameCache);

                    deviceNameEdit.setSelection(deviceNameCache.length());
                }
            }
        }
    }

    /**
     * Returns true after a toast when the ESN field is empty. Manual-input mode uses the second
     * message.
     */
    private boolean checkEsnEmpty() {

        String esn = esnEdit.getText()
            .toString();
        if (TextUtils.isEmpty(esn)) {
            String msg = getResources().getString(R.string.esn_empty_msg);
            if (isManualInput) {
                msg = getResources().getString(R.string.esn_empty_msg2);
            }
            reportMessage(msg);
            return true;
        }
        return false;
    }

    /**
     * Accepts 1 to 30 characters of ASCII letters, digits and # ( ) _ . -, anchored at both ends.
     * For example, "AB-12" passes, and "AB 12" fails on the space. The pattern is compiled on each
     * call.
     */
    private boolean isValidName(String name) {
        String pattern = "^[0-9a-zA-Z#()_\\.\\-]{1,30}+$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(name);
        return m.find();
    }

    /**
     * Toast wrapper used by the watchers and checkEsnEmpty.
     */
    public void reportMessage(String message) {
        ToastUtil.showToast(message);
    }

    /**
     * Rejects numbers outside 1 to 247 by removing the last character, with a toast. For example,
     * typing 2, 4 and 8 gives "248", which drops to "24", and a lone "0" drops to "".
     */
    private class LocationTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
            int count) {
            String cacheStr = "";
            cacheStr = locationNumberEdit.getText()
                .toString()
                .trim();
            if (cacheStr.length() > 0) {

                int minLen = 1;

                int num = Integer.parseInt(cacheStr);

                // Location numbers run from 1 to 247; drop the last digit otherwise
                if (num < minLen || num > 247) {
                    reportMessage(getResources().getString(
                        R.string.esn_loc_num_msg));

                    // Removes the last character, wherever the cursor was. The setText fires this
                    // watcher again, so the shorter text is checked in turn.
                    cacheStr = cacheStr.substring(0, cacheStr.length() - 1);
                    locationNumberEdit.setText(cacheStr);
                    locationNumberEdit.setSelection(cacheStr.length());
                }
            }
        }
    }
}
