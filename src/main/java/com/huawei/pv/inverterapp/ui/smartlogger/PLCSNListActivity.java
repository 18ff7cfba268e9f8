/*
 * Shows, edits and stores a device's list of serial numbers (SNs) and links each row to a
 * connected device found by register reads. Blocking reads, writes and file transfers run as
 * Runnables posted to one background HandlerThread, and they report back by sending integer codes
 * to uiHandler, which updates dialogs, the list and the panels on the main thread. snItems is the
 * working list drawn by SnListAdapter and originalSnItems is the baseline from the last download
 * or save; edits are committed by writing them to a CSV file that an ImportFileDialog sends to the
 * device. A successful download chains messages 16 and 18 to load the device list and then the STA
 * records that fill matchedSnList, which limits which rows may be checked for synchronizing the
 * values read from registers 47001 and 47002. Reads and writes point FrameHead's shared head byte
 * at a device address first, so each step depends on the head set by the step before it or
 * restored after it.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.EsnInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.protocol.model2.ResponseParser;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.MultiDeviceRegister;
import com.huawei.pv.inverterapp.update.PlcExportData;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.FileManagerActivity;
import com.huawei.pv.inverterapp.ui.MipcaActivityCapture;
import com.huawei.pv.inverterapp.ui.RegexTextWatcher;
import com.huawei.pv.inverterapp.ui.base.LogManageType;
import com.huawei.pv.inverterapp.ui.dialog.ImportFileDialog;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.dialog.TitledDialog;
import com.huawei.pv.inverterapp.ui.widget.DelayedDismissPopupWindow;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.FileShareHelper;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Registers itself as the click listener of the header, panel, menu popup and SN edit dialog
 * views, so all of their taps arrive in onClick and are routed by view id.
 */
public class PLCSNListActivity extends BaseActivity
{
    private View headerView = null;

    private ImageView backButton = null;

    private TextView titleView = null;

    private ImageView addButton = null;

    private ListView snListView = null;

    private SnListAdapter snListAdapter = null;

    private DeviceInfo deviceInfo;

    /**
     * Path of the CSV picked for import or last written by exportToCsv; writeCsv sets it to null
     * when writing fails, and exportTemplate and handlePlcFile read that null as a failed export.
     */
    private String filePath = null;

    private TextView emptyText = null;

    private LinearLayout functionPanel;

    private LinearLayout secondControlPanel;

    private Button yesButton;

    private Button cancelButton;

    private TextView checkCountText = null;

    private ImageView saveButton, deleteButton, menuButton;

    private LinearLayout chooseCountLayout = null;

    private ImageView checkAllButton = null;

    private TextView checkAllText = null;

    private DelayedDismissPopupWindow menuPopup;

    /**
     * Feed the "checked/total" counter; message 13 recomputes both from snItems instead of
     * tracking increments.
     */
    private int totalCount = 0, checkedCount = 0;

    /**
     * allChecked mirrors the check-all button; changed caches hasUnsavedChanges for onSaveClicked;
     * downloadSuccess is set inside downloadPlcEsn and handlePlcFile and read by
     * getPlcEsnDataRunnable afterwards to choose the success or failure messages.
     */
    private boolean allChecked = false, changed = false, downloadSuccess = true;

    /**
     * selectMode decides what the yes button does on the secondary panel: true synchronizes the
     * checked rows, false deletes them. secondPanelVisible tells the adapter whether to show check
     * boxes at all.
     */
    private boolean selectMode = false, secondPanelVisible = false;

    /**
     * Number of register reads grouped into one MultiDeviceRegister request by readBatchRegisters.
     */
    private final int loopSize = 10;

    /**
     * Device type number taken from the intent's DeviceInfo in onCreate; the value "45056" blocks
     * save, import and export with a toast.
     */
    private String deviceType;

    /**
     * Trimmed SNs of devices whose physical address equals the address in some STA record, rebuilt
     * by readStaRunnable; in sync mode only these rows can be checked, and they show the matched
     * status.
     */
    private ArrayList<String> matchedSnList = new ArrayList<>();

    /**
     * Devices from the cached or freshly loaded device map, with SN, box and winding values filled
     * in by register reads; rows are joined to it by SN through findDeviceBySn.
     */
    private ArrayList<DeviceInfo> deviceList = new ArrayList<>();

    /**
     * Results of registers 47001 and 47002, read by getPlcEsnDataRunnable or
     * readBoxWindingRunnable; they stay null until a read succeeds, and syncRunnable writes only
     * the ones that are not null.
     */
    private String boxNoValue = null;

    private String windingNoValue = null;

    /**
     * baseFileName is read once from the device and reused; fileName adds a timestamp to it for
     * each download, see prepareFileName.
     */
    private String baseFileName = null;

    private String fileName = null;

    /**
     * exporting makes handlePlcFile write the downloaded list to files instead of replacing
     * snItems; downloading turns true once the transfer returns, which stops ProgressUpdateTask
     * from pushing progress.
     */
    private boolean exporting = false, downloading = false;

    private Activity activity = null;

    /**
     * onAddClicked refuses new rows at 150, readCsvFile stops adding at 150 and a download is
     * trimmed to 150 rows.
     */
    private ArrayList<EsnInfo> snItems = new ArrayList<>();// sn list

    /**
     * Baseline compared with the working list by hasUnsavedChanges and isSameAsOriginal; replaced
     * by a shallow clone after each download and before each commit, so both lists hold the same
     * EsnInfo objects.
     */
    private ArrayList<EsnInfo> originalSnItems = new ArrayList<>();

    /**
     * Last value from FileTransfer.getProgress, copied by ProgressUpdateTask; set to -1 when a
     * download finishes.
     */
    private int progress = 0;

    /**
     * Repeating task that copies transfer progress into the loading dialog; getPlcEsnDataRunnable
     * cancels it once downloadPlcEsn returns normally.
     */
    private ProgressUpdateTask progressTask = null;

    /**
     * Dismissed by messages 0 and 86 and updated by message 10; startEsnDownload and startExportSn
     * each create a new one.
     */
    private LoadingDialog loadingDialog = null;

    private String title = null;

    /**
     * Closes the progress text built by message 10: a title "T" with progress 42 reads
     * "T(42/100)...".
     */
    private String progressSuffix = "/100)...";

    private View contentView = null;

    /**
     * Shared writer that every writeCsv call reassigns and closes.
     */
    private OutputStreamWriter csvWriter = null;

    /**
     * Handler on the background thread; null before loadDeviceInfoAndStart first runs and again
     * after onDestroy.
     */
    private Handler backgroundHandler = null;

    /**
     * False while the secondary panel is shown, so tapping a row does not open the edit dialog
     * during selection.
     */
    private boolean itemClickEnabled = true;

    /**
     * Time in milliseconds of the last menu popup dismissal; row taps within 500 ms afterwards are
     * ignored.
     */
    long lastDismissTime = 0L;

    /**
     * Removing the pending copy before posting keeps at most one queued; with no handler, before
     * loadDeviceInfoAndStart or after onDestroy, nothing is queued. Reached through message 17.
     */
    private void startReadBoxAndWinding()
    {
        if (backgroundHandler != null)
        {
            backgroundHandler.removeCallbacks(readBoxWindingRunnable);
            backgroundHandler.post(readBoxWindingRunnable);
        }
    }

    /**
     * Reached through message 16, which getPlcEsnDataRunnable sends after a normal download that
     * left rows in the list; the same remove-then-post keeps a single pending run.
     */
    private void startLoadDeviceList()
    {
        if (backgroundHandler != null)
        {
            backgroundHandler.removeCallbacks(loadDeviceListRunnable);
            backgroundHandler.post(loadDeviceListRunnable);
        }
    }

    /**
     * Handles message 11. For an empty list it hides the ListView instead of notifying the
     * adapter, but still sends 13 so the counter reads "0/0"; a null list skips the counter.
     */
    private void refreshSnList()
    {
        if (snItems == null || snItems.size() == 0)
        {
            emptyText.setVisibility(View.VISIBLE);
            snListView.setVisibility(View.GONE);
            if (snItems != null)
            {
                uiHandler.sendEmptyMessage(13);
            }
        }
        else
        {
            emptyText.setVisibility(View.GONE);
            snListView.setVisibility(View.VISIBLE);
            uiHandler.sendEmptyMessage(13);
            if (snListAdapter != null)
            {
                snListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles message 14 after startSynchronism set selectMode; with no matched SNs from the last
     * STA read it only shows a toast, otherwise it opens the secondary panel for choosing rows.
     */
    private void enterSyncSelection()
    {
        if (matchedSnList == null || matchedSnList.size() <= 0)
        {
            ToastUtil.showToastOnMainThread(activity, getString(R.string.no_matched_sn));
        }
        else
        {
            showSecondaryPanel();
        }
    }

    /**
     * Created while the activity is constructed, so its cases run on the main thread; background
     * runnables send it codes instead of touching views. An exception from any case is logged and
     * dropped, and later messages are still handled.
     */
    private Handler uiHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            try
            {
                switch (msg.what)
                {
                // Success of a download or export: close the progress dialog.
                case 0:
                    loadingDialog.dismiss();
                    LogUtils.logInfo("###PLC_ESN_EXPORT_SUCCESS");
                    break;
                case 10:
                    // set value to progressbar
                    loadingDialog.setProgress(progress);
                    // Example: with title "T" and progress 35 the message reads "T(35/100)...".
                    loadingDialog.setMessage(
                            title + "(" + progress + progressSuffix);
                    break;
                // Failure from downloadPlcEsn, handlePlcFile, readBatchRegisters or
                // getPlcEsnDataRunnable; closes the same dialog as success does.
                case 86:
                    loadingDialog.dismiss();
                    LogUtils.logInfo("###PLC_ESN_EXPORT_FAIL");
                    break;
                case 11:
                    refreshSnList();
                    break;
                // Sent by syncRunnable when its writes are done: leave selection and download the
                // list again, which, if it succeeds with rows, also reloads the devices and STA
                // matches.
                case 12:
                    cancelSelection();
                    loadDeviceInfoAndStart();
                    ToastUtil.showCenteredToast(
                            getString(R.string.synch_complete));
                    break;
                // Example: 10 rows of which 3 are checked shows "3/10".
                case 13:
                    totalCount = snItems.size();
                    checkedCount = countChecked();
                    checkCountText.setText(String.valueOf(checkedCount + "/" + totalCount));
                    break;
                case 14:
                    enterSyncSelection();
                    break;
                // msg.obj carries the Integer row index sent by showSnEditDialog after an add or
                // edit.
                case 15:
                    int pos = (Integer) msg.obj;
                    snListView.setSelected(true);
                    snListView.smoothScrollToPosition(pos);
                    snListView.setSelection(pos);
                    break;
                // Each of 16, 17 and 18 only queues a background runnable, so their register reads
                // stay off the main thread.
                case 16:
                    startLoadDeviceList();
                    break;
                case 17:
                    startReadBoxAndWinding();
                    break;
                case 18:
                    startReadSta();
                    break;
                default:
                    break;
                }
            }
            catch (Exception e)
            {
                LogUtils.logInfo("handler Exception PLCFix:" + e.getMessage());
            }
        }
    };

    /**
     * Bound to the yes button; the selectMode set by startSynchronism or onDeleteClicked decides
     * between sync and delete.
     */
    private void confirmAction()
    {
        if (selectMode)
        {
            startSyncSelected();
        }
        else
        {
            deleteSelectedItems();
        }
    }

    /**
     * selectMode is cleared before applyCheckAll, so every row is unchecked rather than only the
     * matched ones, and then the main panel returns.
     */
    private void cancelSelection()
    {
        allChecked = false;
        selectMode = false;
        applyCheckAll();
        showMainPanel();
    }

    /**
     * The add dialog is refused once 150 rows exist; otherwise it opens in mode 0 with empty text
     * and position -1, which mode 0 does not read.
     */
    private void onAddClicked()
    {
        if (snItems != null && snItems.size() >= 150)
        {
            new TipDialog(activity, getString(R.string.beyond_max_size), false,
                    false).show();
        }
        else
        {
            // add
            showSnEditDialog("", -1, getString(R.string.sn_add), 0);
        }
    }

    /**
     * Clearing selectMode makes the yes button delete; with no rows there is nothing to select, so
     * only a toast is shown.
     */
    private void onDeleteClicked()
    {
        selectMode = false;
        if (snItems.size() == 0)
        {
            ToastUtil.showToastOnMainThread(activity, getString(R.string.no_device_tip));
        }
        else
        {
            showSecondaryPanel();
        }
    }

    /**
     * Writes a file holding only the header row; appendCsvRow turns the one-column row into
     * "SN,,\n". writeCsv nulls filePath on failure, which selects the toast.
     */
    private void exportTemplate()
    {
        ArrayList<EsnInfo> snArr = new ArrayList<>();
        String name = "SNFileTmplate.csv";
        exportToCsv(snArr, name);
        if (filePath != null)
        {
            notifyExportSuccess(getStoragePath(false), name);
        }
        else
        {
            ToastUtil.showToast(getString(R.string.export_failed));
        }
    }

    /**
     * The same menu button opens and closes the popup; a fresh popup is built on each opening.
     */
    private void toggleMenuPopup()
    {
        if (menuPopup != null && menuPopup.isShowing())
        {
            menuPopup.dismiss();
        }
        else
        {
            showMenuPopup();
        }
    }

    /**
     * Checks run in order: blocked device type, then no change against the baseline, then the
     * commit in saveChanges. changed is the cached flag updated after edits, imports and deletes.
     */
    private void onSaveClicked()
    {
        if (!TextUtils.isEmpty(deviceType)
                && "45056".equals(deviceType))
        {
            ToastUtil
                    .showToast(getString(R.string.can_not_import_anti_list));
        }
        else if (!changed)
        {
            new TipDialog(activity, getString(R.string.sn_no_change), false, false)
                    .show();
        }
        else
        {
            saveChanges();
        }
    }

    /**
     * Export downloads the list from the device again into a file, so it is refused while snItems
     * differs from the baseline.
     */
    private void onExportClicked()
    {
        if (!TextUtils.isEmpty(deviceType)
                && "45056".equals(deviceType))
        {
            ToastUtil
                    .showToast(getString(R.string.can_not_export_anti_list));
        }
        else
        {
            showMainPanel();
            if (!hasUnsavedChanges())
            {
                startExportSn();
            }
            else
            {
                new TipDialog(activity, getString(R.string.can_not_export), false, false)
                        .show();
            }
        }
    }

    /**
     * Opens the file manager with request code 24; the chosen path comes back through
     * onActivityResult and is loaded by importCsvFile.
     */
    private void onImportClicked()
    {
        if (!TextUtils.isEmpty(deviceType)
                && "45056".equals(deviceType))
        {
            ToastUtil
                    .showToast(getString(R.string.can_not_import_anti_list));
        }
        else
        {
            showMainPanel();
            Intent intentFileManger = FileManagerActivity.createIntent(this,
                    MyApplication.getFileStorePath(activity, true, true), true,
                    true, 1);
            startActivityForResult(intentFileManger, 24);
        }
    }

    /**
     * Every key is consumed by returning true; back goes to onBackRequested, which asks before
     * discarding unsaved edits.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onBackRequested();
        }
        return true;
    }

    /**
     * Recomputes changed before deciding; with edits present, only the positive button of the
     * dialog finishes the activity.
     */
    private void onBackRequested()
    {
        changed = hasUnsavedChanges();
        if (changed)
        {
            new TipDialog(activity, getString(R.string.back_dialog), false, true)
            {
                @Override
                public void onNegativeClick()
                {
                    super.onNegativeClick();
                }

                @Override
                public void onPositiveClick()
                {
                    super.onPositiveClick();
                    finish();
                }
            }.show();
        }
        else
        {
            finish();
        }
    }

    /**
     * Request code 49374 returns the scanned text in onActivityResult, which reportMessage writes
     * into the open edit dialog.
     */
    private void onScanClicked()
    {
        Intent intentScan = new Intent(activity, MipcaActivityCapture.class);
        intentScan.putExtra("locationNo", 1);
        intentScan.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intentScan, 49374);
    }

    /**
     * Order matters: rows are removed, the remaining ones unchecked, duplicates recomputed on the
     * survivors so stale red marks clear, and only then is changed updated and the list redrawn.
     */
    private void deleteSelectedItems()
    {
        if (isNoneChecked())
        {
            // to show "please select" message
            ToastUtil.showToastOnMainThread(activity, getString(R.string.please_select));
        }
        else
        {
            if (snItems != null && snItems.size() > 0)
            {
                showMainPanel();
                removeCheckedItems();
                ToastUtil.showToastOnMainThread(activity, 
                        getString(R.string.del_ok_need_commit));
                allChecked = false;
                applyCheckAll();
                markDuplicates();
                changed = hasUnsavedChanges();
                uiHandler.sendEmptyMessage(11);
            }
        }
    }

    /**
     * Keeps only rows whose check flag (visible) is false, e.g. [A checked, B, C checked] becomes
     * [B]; with allChecked the list is cleared directly. Rebuilding from a clone avoids removing
     * entries while walking the list by index.
     */
    private void removeCheckedItems()
    {
        if (snItems != null && snItems.size() > 0)
        {
            changed = hasUnsavedChanges();
            if (allChecked)
            {
                snItems.clear();
            }
            else
            {
                ArrayList<EsnInfo> tempSnItems = (ArrayList<EsnInfo>) snItems
                        .clone();
                snItems.clear();
                for (int i = 0; i < tempSnItems.size(); i++)
                {
                    if (!tempSnItems.get(i).getVisible())
                    {
                        snItems.add(tempSnItems.get(i));
                    }
                }
            }
        }
    }

    /**
     * True for a null or empty list as well as when no row is checked.
     */
    private boolean isNoneChecked()
    {
        if (snItems != null && snItems.size() > 0)
        {
            for (int i = 0; i < snItems.size(); i++)
            {
                if (snItems.get(i).getVisible())
                    return false;
            }
        }
        return true;
    }

    /**
     * Counts rows whose check flag is set; message 13 shows the result.
     */
    private int countChecked()
    {
        int checkedCount = 0;
        for (int i = 0; i < snItems.size(); i++)
        {
            if (snItems.get(i).getVisible())
            {
                checkedCount++;
            }
        }
        return checkedCount;
    }

    /**
     * In sync mode only rows in matchedSnList follow the check-all state and the others keep
     * theirs; otherwise all rows follow. With an empty list only the button image changes.
     */
    private void applyCheckAll()
    {
        if (allChecked)
        {
            checkAllButton.setBackgroundResource(R.drawable.icon_select);
        }
        else
        {
            checkAllButton.setBackgroundResource(R.drawable.icon_unselected);
        }
        if (snItems != null && snItems.size() > 0)
        {
            for (int i = 0; i < snItems.size(); i++)
            {
                if (selectMode)
                {
                    if (isInMatchedList(snItems.get(i).getEsnNo()))
                    {
                        snItems.get(i).setVisible(allChecked);
                    }
                } 
                else
                {
                    snItems.get(i).setVisible(allChecked);
                }
            }
            uiHandler.sendEmptyMessage(11);
        }
    }

    /**
     * Acts only while the secondary panel is showing, so repeated calls change nothing.
     */
    private void showMainPanel()
    {
        if (functionPanel.getVisibility() == View.GONE
                && secondControlPanel.getVisibility() == View.VISIBLE)
        {
            menuButton.setVisibility(View.VISIBLE);
            chooseCountLayout.setVisibility(View.GONE);
            functionPanel.setVisibility(View.VISIBLE);
            secondControlPanel.setVisibility(View.GONE);
            checkAllButton.setVisibility(View.GONE);
            checkAllText.setVisibility(View.GONE);
            secondPanelVisible = false;
            itemClickEnabled = true;
        }
    }

    /**
     * Reverse of showMainPanel; it also blocks row taps and makes the adapter draw check boxes.
     */
    private void showSecondaryPanel()
    {
        if (secondControlPanel.getVisibility() == View.GONE
                && functionPanel.getVisibility() == View.VISIBLE)
        {
            menuButton.setVisibility(View.GONE);
            chooseCountLayout.setVisibility(View.VISIBLE);
            functionPanel.setVisibility(View.GONE);
            secondControlPanel.setVisibility(View.VISIBLE);
            checkAllButton.setVisibility(View.VISIBLE);
            checkAllText.setVisibility(View.VISIBLE);
            secondPanelVisible = true;
            itemClickEnabled = false;
        }
    }

    /**
     * Mode 1 edits the row at position and mode 0 appends; a null sn opens nothing. Each call
     * inflates a new view and replaces addSnView, snEditText and scanLayout, so scan results go to
     * the latest dialog.
     */
    private void showSnEditDialog(final String sn, final int position,
            String dialogTitle, final int mode)
    {
        if (sn == null)
        {
            LogUtils.logInfo("input msg is empty");
            return;
        }
        // Pop-up windows
        addSnView = LayoutInflater.from(activity).inflate(R.layout.add_sn_window,
                null);
        snEditText = addSnView.findViewById(R.id.sn_value);
        scanLayout = addSnView.findViewById(R.id.scan);
        scanLayout.setOnClickListener(this);
        final TitledDialog snDialog = new TitledDialog(activity, addSnView, dialogTitle,
                false)
        {
            @Override
            public void onRightClick()
            {
                // Blank input leaves the list untouched; otherwise a new EsnInfo replaces the row
                // or is appended.
                String snString = snEditText.getText().toString();
                if (snString != null && !"".equals(snString.trim()))
                {
                    EsnInfo eInfo = new EsnInfo();
                    eInfo.setEsnNo(snString);
                    int pos = 0;
                    // An edit copies the duplicate, matching and edited flags from the old row,
                    // then sets the edited flag again: true only if the trimmed text differs from
                    // the baseline SN at the same index, so typing back the original value clears
                    // the blue mark.
                    if (mode == 1)
                    {
                        // edit: keep the original states
                        eInfo.setSelected(snItems.get(position).getSelected());
                        eInfo.setEnabled(snItems.get(position).getEnabled());
                        eInfo.setChecked(snItems.get(position).getChecked());
                        snItems.remove(position);
                        snItems.add(position, eInfo);
                        pos = position;
                        if (isSameAsOriginal(snString.trim(), position))
                        {
                            snItems.get(position).setChecked(false);
                        }
                        else
                        {
                            snItems.get(position).setChecked(true);
                        }
                    }
                    else if (mode == 0)
                    {
                        // A new row starts marked as edited (blue) and in matching state.
                        snItems.add(eInfo);
                        snItems.get(snItems.size() - 1).setChecked(true);
                        snItems.get(snItems.size() - 1).setEnabled(true);
                        pos = snItems.size() - 1;
                    }

                    // changed and the duplicate flags are updated before message 11 redraws; 15 is
                    // queued after 11, so the scroll runs on the refreshed list.
                    changed = hasUnsavedChanges();
                    markDuplicates();
                    uiHandler.sendEmptyMessage(11);
                    Message msg = uiHandler.obtainMessage();
                    msg.what = 15;
                    msg.obj = pos;
                    uiHandler.sendMessage(msg);
                    dismiss();
                }
                super.onRightClick();
            }

            @Override
            public void onLeftClick()
            {
                super.onLeftClick();
            }
        };

        // add a listener
        snEditText.addTextChangedListener(new RegexTextWatcher(this)
        {
            @Override
            public void onTextValidated(boolean isValidated, Editable s, String regExp)
            {
                if (!isValidated)
                {
                    snEditText.setText(regExp);
                    moveCursorToEnd(snEditText);
                }
                if ("".equals(s.toString().trim()))
                {
                    snDialog.setRightEnabled(false);
                }
                else
                {
                    snDialog.setRightEnabled(true);
                }
            }
        });
        snDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // The confirm button starts disabled; in edit mode the current SN is filled in and
                // the button enabled at once.
                snDialog.setRightEnabled(false);

                if (sn != null && !"".equals(sn.trim()) && mode == 1)
                {
                    snEditText.setText(sn);
                    moveCursorToEnd(snEditText);
                    snDialog.setRightEnabled(true);
                }
            }
        });
        snDialog.show();
    }

    /**
     * exporting is set before posting so handlePlcFile writes files and leaves snItems alone;
     * progress is pushed by a task scheduled with interval 100 while the dialog is open.
     */
    private void startExportSn()
    {
        if (!TextUtils.isEmpty(deviceType)
                && "45056".equals(deviceType))
        {
            ToastUtil
                    .showToast(getString(R.string.can_not_export_anti_list));
        }
        else
        {
            exporting = true;
            backgroundHandler.removeCallbacks(getPlcEsnDataRunnable);
            backgroundHandler.post(getPlcEsnDataRunnable);
            progressTask = new ProgressUpdateTask();
            TaskScheduler.scheduleRepeating(progressTask, 100L);
            loadingDialog = new PlcExportDialog(activity, true);
            loadingDialog.setMessage(title + "(0" + progressSuffix);
            loadingDialog.setCancelable(false);
            SystemClock.sleep(100L);
            loadingDialog.show();
        }
    }

    /**
     * Swallows every key, back included, so no key press closes the export progress dialog;
     * messages 0 and 86 dismiss it.
     */
    private static class PlcExportDialog extends LoadingDialog {

        private PlcExportDialog(Context context, boolean cancelBtnVisible) {
            super(context, cancelBtnVisible);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return true;
        }
    }

    /**
     * Compares by index: any size difference or differing SN at the same index counts, so [A,B]
     * against [B,A] is a change; a pair where either SN is null is skipped.
     */
    private boolean hasUnsavedChanges()
    {
        if (snItems.size() != originalSnItems.size())
        {
            return true;
        }
        for (int i = 0; i < snItems.size(); i++)
        {
            if (snItems.get(i).getEsnNo() != null
                    && originalSnItems.get(i).getEsnNo() != null)
            {
                if (!snItems.get(i).getEsnNo().equals(originalSnItems.get(i).getEsnNo()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Builds a new popup each time; its dismiss time feeds the row-tap guard and its items route
     * to onClick.
     */
    private void showMenuPopup()
    {
        View view = LayoutInflater.from(activity).inflate(R.layout.menu_window, null);
        LinearLayout mainLayout = view.findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);
        LinearLayout configureImport = view.findViewById(R.id.configure_import);
        LinearLayout parametersExport = view.findViewById(R.id.parameters_export);
        LinearLayout syncButton = view.findViewById(R.id.synchronism_btn);
        LinearLayout modelLayout = view.findViewById(R.id.model);

        menuPopup = new DelayedDismissPopupWindow(activity);
        // A background is set together with outside touches so a tap outside the popup closes it.
        menuPopup.setBackgroundDrawable(new BitmapDrawable());
        menuPopup.setTouchable(true);
        menuPopup.setOutsideTouchable(true);
        menuPopup.setContentView(view);
        menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                lastDismissTime = new Date().getTime();
            }
        });
        menuPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        menuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        menuPopup.showAsDropDown(menuButton, 0, LayoutUtil.scaleSize(1));
        LayoutUtil.adaptLayout(mainLayout);
        menuPopup.update();

        configureImport.setOnClickListener(PLCSNListActivity.this);
        parametersExport.setOnClickListener(PLCSNListActivity.this);
        syncButton.setOnClickListener(PLCSNListActivity.this);
        modelLayout.setOnClickListener(PLCSNListActivity.this);
    }

    /**
     * Yes button action in sync mode.
     */
    private void startSyncSelected()
    {
        queueSelectedDevices();
    }
    
    /**
     * A checked row counts only if its SN matches a device in deviceList; when none do, a toast is
     * shown and nothing is written.
     */
    private void queueSelectedDevices()
    {
        // collect the devices whose SN is checked
        devicesToSync.clear();
        for (int i = 0; i < snItems.size(); i++)
        {
            if (snItems.get(i).getVisible())
            {
                DeviceInfo dev = findDeviceBySn(snItems.get(i).getEsnNo());
                if (dev != null)
                {
                    devicesToSync.add(dev);
                }
            }
        }
        if (devicesToSync.size() == 0)
        {
            ToastUtil.showToastOnMainThread(activity, getString(R.string.no_matched_sn));
            return;
        }

        if (backgroundHandler != null)
        {
            backgroundHandler.removeCallbacks(syncRunnable);
            backgroundHandler.post(syncRunnable);
        }
    }

    /**
     * Only rows currently in matching state are changed; saveChanges passes false after a
     * successful import, turning them to the plain matched or unmatched status.
     */
    private void setMatchingState(boolean enable)
    {
        for (int i = 0; i < snItems.size(); i++)
        {
            if (snItems.get(i).getEnabled())
                snItems.get(i).setEnabled(enable);
        }
    }

    /**
     * Duplicate SNs block the commit and are redrawn red. Otherwise the baseline is replaced, the
     * list is written to temp.csv, and that file is sent through ImportFileDialog.
     */
    private void saveChanges()
    {
        if (markDuplicates())
        {
            new TipDialog(activity, getString(R.string.esn_repeat_esn), true, false)
                    .show();
            snListAdapter.notifyDataSetChanged();
        }
        else
        {
            originalSnItems = (ArrayList<EsnInfo>) snItems.clone();
            exportToCsv(snItems, "temp.csv");
            if (filePath != null && !TextUtils.isEmpty(filePath))
            {
                boolean isCsv = false;
                int index = filePath.length();
                // Example: "/a/temp.csv" ends with ".csv" in any letter case, so it passes; a path
                // of three characters or fewer never counts as CSV.
                if (index > 3)
                {
                    CharSequence charSequence = filePath.subSequence(index - 4, index);
                    if ((".csv").equalsIgnoreCase(charSequence.toString()))
                    {
                        isCsv = true;
                    }
                }
                if (isCsv)
                {
                    AttrRangeService attrRangService =
                            new AttrRangeService(activity, activity);
                    // The size check runs before any transfer is started.
                    if (attrRangService.isFileTooLarge(filePath, 1))
                    {
                        ToastUtil.showToast(getResources().getString(R.string.import_file_large));
                    }
                    else
                    {
                        final String tip = getResources()
                                .getString(R.string.submitting);
                        // select device slave address
                        selectDeviceAddress();
                        // The head is pointed at the intent's device just before the dialog sends
                        // the file with type "0x41", the same type createLogEntry downloads.
                        final ImportFileDialog importDialog = new ImportFileDialog(activity, activity, tip, "0x41", filePath,
                                false, true, true);
                        importDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                // The temporary CSV is deleted whether or not the import failed;
                                // on success changed is cleared, matching marks reset and the list
                                // downloaded again.
                                File oldFile = new File(filePath);
                                if (oldFile.exists() && oldFile.isFile())
                                {
                                    FileUtils.deleteFile(oldFile);
                                }
                                if (!importDialog.isFailed())
                                {
                                    changed = false;
                                    setMatchingState(false);
                                    // refresh the list
                                    if (snListAdapter != null)
                                    {
                                        snListAdapter.notifyDataSetChanged();
                                    }
                                    loadDeviceInfoAndStart();
                                }
                            }
                        });
                        importDialog.show();
                        LogUtils.reportSuccess("PLCFixActivity --> import_esn end");
                    }
                }
                else
                {
                    final String csvReportString =
                            getResources().getString(R.string.not_csv_file);
                    ToastUtil.showToast(csvReportString);
                }
            }
        }
    }

    /**
     * Request 24 returns a path from the file manager; missing extras set filePath to "" so
     * nothing is imported. Request 49374 returns a scan result, ignoring batch scans and the "err"
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (24 == requestCode)
        {
            Bundle bundle = null;
            if (data != null)
            {
                bundle = data.getExtras();
            }
            if (data != null && bundle != null)
            {
                filePath = bundle.getString("filePath");
            }
            else
            {
                filePath = "";
            }
            if (filePath != null && !TextUtils.isEmpty(filePath))
            {
                importCsvFile();
            }
        }
        else if (requestCode == 49374)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Bundle bundleng = data.getExtras();
                if (bundleng != null&&!bundleng.getBoolean("isBatch",false))
                {
                    String recode =
                            DeviceCapabilityService.parseScanResult(requestCode,
                                    resultCode, data);
                    if (recode.equals("err"))
                    {
                        LogUtils.logInfo("fail to decode");
                        return;
                    }
                    else
                    {
                        reportMessage(recode);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no edit dialog has been opened yet.
     */
    private void reportMessage(String recode)
    {
        if (recode != null && snEditText != null)
        {
            snEditText.setText(recode);
            moveCursorToEnd(snEditText);
        }
    }

    /**
     * The working list is cleared before reading; if the file yields no SNs the baseline copy
     * comes back and the user is told the file was empty. The suffix test here is case-sensitive,
     * unlike the one in saveChanges.
     */
    private void importCsvFile()
    {
        File file = new File(filePath);
        if (file.exists() && file.getName().endsWith(".csv"))
        {
            if (snItems != null)
            {
                snItems.clear();
            }
            else
            {
                snItems = new ArrayList<>();
            }
            // Redraws the emptied list before parsing starts.
            snListAdapter.notifyDataSetChanged();
            readCsvFile(filePath);
            if (snItems == null || snItems.size() == 0)
            {
                snItems = (ArrayList<EsnInfo>) originalSnItems.clone();
                ToastUtil.showToast(getString(R.string.file_sn_empty));
                uiHandler.sendEmptyMessage(11);
                return;
            }
            changed = hasUnsavedChanges();
            uiHandler.sendEmptyMessage(11);
            ToastUtil.showToastOnMainThread(activity, 
                    getString(R.string.import_ok_need_commit));
        }
        // csv file exception
        else
        {
            ToastUtil.showToastOnMainThread(activity, 
                    getString(R.string.file_exception));
        }
    }
    
    private void moveCursorToEnd(EditText editText) 
    {
        Editable ea = editText.getText();
        Selection.setSelection(ea, ea.length());
    }

    // export as *.csv file
    public void exportToCsv(List<EsnInfo> list, String storeFileName)
    {
        if (list == null)
        {
            // null value
            ToastUtil.showToast(getString(R.string.export_failed));
            LogUtils.logInfo("############# debug PLC file " +
                    "666666 propertyToCSV list is null");
            return;
        }
        // filePath is shared with the import and save flows, and every export repoints it at the
        // file just written, or clears it when the write fails.
        filePath = MyApplication.getFileStorePath(activity, true, false) + storeFileName;
        List<String[]> csvList = new ArrayList<>();
        LogUtils.logInfo("############# debug PLC file " +
                "666666 propertyToCSV list.size" + list.size());
        // Header row, written before the data rows.
        csvList.add(new String[] { "SN" });
        for (int i = 0; i < list.size(); i++)
        {
            csvList.add(
                    new String[] {list.get(i).getEsnNo().replace("\n", "").trim()});
        }
        writeCsv(csvList, filePath);
    }

    /**
     * Writes all rows as one string encoded as GBK. A null or empty list writes nothing and leaves
     * filePath unchanged; any exception sets filePath to null.
     */
    private void writeCsv(List<String[]> csvList, String fileTimeName)
    {
        if (csvList != null && csvList.size() != 0)
        {
            try
            {
                // open the output stream
                csvWriter = new OutputStreamWriter(new FileOutputStream(fileTimeName),
                        "GBK");
                // Rows are gathered in memory first, so the file is written with a single write
                // call.
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < csvList.size(); i++)
                {
                    String[] strings = csvList.get(i);
                    // the last row of a multi-column list gets no trailing line break
                    appendCsvRow(csvWriter, strings, stringBuilder, i == csvList.size() - 1);
                }
                csvWriter.write(stringBuilder.toString());
                csvWriter.flush();
                // close IO flow
                csvWriter.close();
            }
            catch (Exception e)
            {
                LogUtils.logInfo("writeCsv fail:" + e.getMessage());
                filePath = null;
                if (csvWriter == null)
                {
                    return;
                }
                try
                {
                    csvWriter.close();
                }
                catch (IOException e1)
                {
                    LogUtils.logInfo(">>>>>>>>>>" + e.toString());
                }
            }
            finally
            {
                if (csvWriter != null)
                {
                    try
                    {
                        csvWriter.close();
                    }
                    catch (IOException e)
                    {
                        LogUtils.logInfo("write.close() IOException" + e.getMessage());
                    }
                }

            }
        }
        else
        {
            LogUtils.logInfo("csvList is null or csvList size is 0");
        }

    }
    /**
     * A one-element row always ends with ",," and a line break, even as the last row: "A1" becomes
     * "A1,,\n". Longer rows are joined by commas, e.g. {"a","b"} becomes "a,b" plus a line break
     * unless it is the last row.
     */
    private void appendCsvRow(OutputStreamWriter stringBuilder, String[] strings, StringBuilder sb, boolean last)
    {
        if (strings != null && strings.length == 1)
        {
            sb.append(strings[0]);
            sb.append(",");
            sb.append(",");
            sb.append("\n");
        } 
        else
        {
            for (int j = 0; j < strings.length; j++)
            {
                if (j < strings.length - 1)
                {
                    sb.append(strings[j]);
                    sb.append(",");
                } 
                else if (j == strings.length - 1)
                {
                    sb.append(strings[j]);
                    if (!last)
                        sb.append("\n");
                }
            }
        }
    }

    /**
     * Acts only while this activity is the current one. The shown path is cut to start at
     * "inverterapp", e.g. "/x/inverterapp/f.csv" becomes "inverterapp/f.csv", and FileShareHelper
     * shows a dialog with that message and the file paths.
     */
    private void notifyExportSuccess(final String destFolder, final String destFile)
    {
        final String destFullPath = destFolder + destFile;
        if (isInSmartLoggerPage())
        {
            InverterConfig.getCurrentActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    LogUtils.logInfo("PLC  Download Success, Save Path:" + destFullPath);
                    String afterTailorPath = destFullPath;
                    if (destFullPath.contains("inverterapp"))
                    {
                        afterTailorPath = "inverterapp" +
                                destFullPath.split("inverterapp")[1];
                    }
                    String messageToToast =
                            getString(R.string.app_export_success) + afterTailorPath;
                    if (isInSmartLoggerPage())
                    {
                        FileShareHelper fileShareHelper =
                                FileShareHelper.create(PLCSNListActivity.this, messageToToast,
                                        destFolder, destFullPath, false);
                        fileShareHelper.showDialog();
                    }
                }
            });
        }
    }

    /**
     * check whether the current activity is this page
     * 
     * @return true if this page is the current activity, otherwise false
     */
    private boolean isInSmartLoggerPage()
    {
        // Uses the current activity recorded by InverterConfig, so it turns false once another
        // screen is in front.
        if (InverterConfig.getCurrentActivity() != null
                && InverterConfig.getCurrentActivity() instanceof PLCSNListActivity)
        {
            LogUtils.logInfo("isInSmartLoggerPatrolActivity = true");
            return true;
        }
        LogUtils.logInfo("isInSmartLoggerPatrolActivity = false");
        return false;
    }

    /**
     * Reads UTF-8 and skips the first line as a header. Each later line is trimmed and split on
     * commas and its first field kept, e.g. "A1,,x" gives "A1"; rows past 150 are dropped. A line
     * of 10485760 characters or more stops reading, keeping rows already added, as does any other
     * error, which is only logged.
     */
    private void readCsvFile(String filePath) 
    {
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        String tempString = null;
        try 
        {
            fileInputStream = new FileInputStream(new File(filePath));
            inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            reader = new BufferedReader(inputStreamReader);
            // header line
            tempString = reader.readLine();
            if (tempString != null && tempString.length() >= 10485760)
            {
                LogUtils.logInfo("1:input too long:" + tempString.length());
                throw new Exception("input too long");
            }
            while ((tempString = reader.readLine()) != null) 
            {
                if (tempString.length() >= 10485760)
                {
                    LogUtils.logInfo("2:input too long:" + tempString.length());
                    throw new Exception("input too long");
                }
                String[] items = tempString.trim().split(",");
                if (items.length > 0)
                {
                    if (!"".equals(items[0].trim()))
                    {
                        EsnInfo eInfo = new EsnInfo();
                        eInfo.setEsnNo(items[0]);
                        eInfo.setSelected(false);
                        eInfo.setEnabled(true);
                        eInfo.setChecked(true);
                        if (snItems.size() < 150)
                        {
                            snItems.add(eInfo);
                        }
                    } 
                }
            }
        } 
        catch (FileNotFoundException exception) 
        {
            LogUtils.logInfo("getCSVFile fail!");
        } 
        catch (UnsupportedEncodingException exception)
        {
            LogUtils.logInfo("UnsupportedEncodingException :" + 
                    exception.getMessage());
        }
        catch (Exception exception) 
        {
            LogUtils.logInfo("Exception:" + exception.getMessage());
        } 
        finally 
        {
            if (reader != null) 
            {
                try 
                {
                    reader.close();
                } 
                catch (IOException exception) 
                {
                    LogUtils.logInfo("close ioexception:" + exception.getMessage());
                }
            }
            if (inputStreamReader != null)
            {
                try 
                {
                    inputStreamReader.close();
                } 
                catch (IOException exception) 
                {
                    LogUtils.logInfo("close ioexception:" + exception.getMessage());
                }
            }
            if (fileInputStream != null) 
            {
                try 
                {
                    fileInputStream.close();
                } 
                catch (IOException exception) 
                {
                    LogUtils.logInfo("close ioexception:" + 
                            exception.getMessage());
                }
            }
        }
    }

    /**
     * mark repeat ESN
     * 
     * @return whether there is repeated sn
     */
    private boolean markDuplicates()
    {
        if (snItems == null || snItems.size() == 0)
        {
            return false;
        }
        for (int i = 0; i < snItems.size(); i++)
        {
            snItems.get(i).setSelected(false);
        }
        snListAdapter.notifyDataSetChanged();
        ArrayList<String> duplicates = new ArrayList<>();
        boolean hasDuplicates = false;
        for (int i = 0; i < snItems.size() - 1; i++)
        {
            for (int j = i + 1; j < snItems.size(); j++)
            {
                if (snItems.get(i).getEsnNo().equals(snItems.get(j).getEsnNo()))
                {
                    snItems.get(i).setSelected(true);
                    snItems.get(j).setSelected(true);
                    if (!duplicates.contains(snItems.get(i).getEsnNo()))
                    {
                        duplicates.add(snItems.get(i).getEsnNo());
                    }
                    hasDuplicates = true;
                }
            }
        }
        return hasDuplicates;
    }

    /**
     * Trims the row SN before the lookup, since matchedSnList holds trimmed values.
     */
    private boolean isInMatchedList(String sn)
    {
        return matchedSnList.contains(sn.trim());
    }

    /**
     * Returns the first device whose trimmed SN equals the trimmed argument, or null; devices
     * without an SN are skipped.
     */
    private DeviceInfo findDeviceBySn(String sn)
    {
        for (int i = 0; i < deviceList.size(); i++)
        {
            DeviceInfo dev = deviceList.get(i);
            if (dev.getDeviceEsn() != null && sn.trim().equals(dev.getDeviceEsn().trim()))
            {
                return dev;
            }
        }
        return null;
    }

    /**
     * Like isInMatchedList, but false for a null or blank SN or an empty match list.
     */
    private boolean isSnMatched(String currentSn)
    {
        if (currentSn == null || "".equals(currentSn.trim()))
        {
            return false;
        }
        if (matchedSnList == null || matchedSnList.size() == 0)
        {
            return false;
        }
        return matchedSnList.contains(currentSn.trim());
    }

    /**
     * Runs on the background thread. It refreshes the device map if needed, copies its non-null
     * devices into deviceList, fills their SN, box and winding values, and points the head back at
     * the intent's device.
     */
    private void loadDeviceList()
    {
        ProgressUtil.showProgress(getString(R.string.loading_data), false);
        InverterConfig.setLoading(true, 998);
        loadCachedDeviceMap();
        if (deviceList != null)
        {
            deviceList.clear();
        }
        else
        {
            deviceList = new ArrayList<>();
        }
        if (deviceMap != null && deviceMap.size() > 0)
        {
            for (Map.Entry<Integer, DeviceInfo> entry : deviceMap.entrySet())
            {
                DeviceInfo dev = entry.getValue();
                if (dev != null)
                {
                    deviceList.add(dev);
                }
            }
            fillDeviceDetails();
        }
        InverterConfig.setLoading(false, 998);
        selectDeviceAddress();
    }

    /**
     * Register 65521 is read after setting head 0 and compared with the code stored last time; the
     * map is fetched again when none is cached or the code differs. A failed read gives "-1" and
     * stores nothing, e.g. stored "5" plus a failed read fetches again and keeps "5". The previous
     * head is restored at the end.
     */
    private void loadCachedDeviceMap()
    {
        byte dvId = FrameHead.getHead();
        FrameHead.setHead((byte) 0);
        RegisterReader2 rr = new RegisterReader2();
        deviceMap = MyApplication.getDeviceMap();
        RegisterData registerData = rr.readRegisterByAddress(activity, 65521, 1, 1, 1);
        String statusCode = "-1";
        if (registerData != null && registerData.isSuccess())
        {
            statusCode = registerData.getData();
        }
        deviceMapChanged = !statusCode.equals(MyApplication.getLastStatusCode());

        if (deviceMap == null || deviceMapChanged)
        {
            if (registerData != null && registerData.isSuccess())
            {
                MyApplication.setLastStatusCode(statusCode);
            }
            fetchDeviceMap();
        }
        FrameHead.setHead(dvId);
    }

    /**
     * deviceMap is cleared first, so it stays null if loading throws. While an update is in
     * progress only mounted devices are loaded.
     */
    private void fetchDeviceMap()
    {
        deviceMap = null;
        if (deviceService == null)
        {
            deviceService = new AttrRangeService(activity, activity);
        }
        if (!MyApplication.isUpdating())
        {
            deviceMap = deviceService.loadDevices(true);
        }
        else
        {
            deviceMap = deviceService.loadMountedDevices(true);
        }
    }

    /**
     * Batched reads while updating, one read per value otherwise.
     */
    private void fillDeviceDetails()
    {
        if (MyApplication.isUpdating())
        {
            readBatchRegisters();
        }
        else
        {
            fillDeviceDetailsLegacy();
        }
    }

    /**
     * Three separate reads per device; readDeviceSn gives "" and readDeviceRegister gives "NA" on
     * failure.
     */
    private void fillDeviceDetailsLegacy()
    {
        if (deviceList != null && deviceList.size() > 0)
        {
            for (int i = 0; i < deviceList.size(); i++)
            {
                deviceList.get(i).setDeviceEsn(readDeviceSn(deviceList.get(i),
                        deviceList.get(i).getLogicAddress()));
                deviceList.get(i).setBoxNo(readDeviceRegister(
                        deviceList.get(i).getLogicAddress(),
                        DeviceUtil.getSun2000BoxChangeAddr(deviceList.get(i))));
                deviceList.get(i).setWindingNo(readDeviceRegister(
                        deviceList.get(i).getLogicAddress(),
                        DeviceUtil.getSun2000CrossRowAddr(deviceList.get(i))));
            }
        }
    }

    /**
     * Queues three reads per device, keyed by name plus logic address, and sends them loopSize at
     * a time. Results of all chunks are merged into one map and copied back to the devices by key.
     */
    private void readBatchRegisters()
    {
        if (deviceList != null && deviceList.size() > 0)
        {
            List<RegisterReadData> list = new ArrayList<>();
            for (int i = 0; i < deviceList.size(); i++)
            {
                DeviceInfo deviceInfoBean = deviceList.get(i);
                int logicAddress = Integer.parseInt(deviceInfoBean.getLogicAddress());
                LogUtils.logInfo("logicAddr:" + logicAddress);
                String snKey = "device_sn" + logicAddress;
                list.add(new RegisterReadData(getDeviceAddress(deviceInfoBean), snKey, 10,
                        7, 1, "", logicAddress));
                String boxNoKey = "deviceBoxNo" + logicAddress;
                list.add(new RegisterReadData(DeviceUtil.getSun2000BoxChangeAddr(deviceInfoBean),
                        boxNoKey, 1, 1, 1, "",
                        logicAddress));
                String windingNoKey = "deviceWindingNo" + logicAddress;
                list.add(new RegisterReadData(
                        DeviceUtil.getSun2000CrossRowAddr(deviceInfoBean), windingNoKey,
                        1, 1, 1, "", logicAddress));

                LogUtils.logInfo("PLCSNListActivity, device" + i + "=snAdress:" + getDeviceAddress(deviceInfoBean) +
                        "BoxAdress:" + DeviceUtil.getSun2000BoxChangeAddr(deviceInfoBean) + "windNoAdress:" + DeviceUtil.getSun2000CrossRowAddr(deviceInfoBean));
            }
            int addressSize = list.size();
            // Ceiling division: 4 devices give 12 reads, and with loopSize 10 times is 12 / 10 + 1
            // = 2.
            int times = addressSize % loopSize == 0 ? addressSize / loopSize : addressSize / loopSize + 1;
            Map<String, String> map = new HashMap<>();

            try
            {
                FrameHead.setHead((byte) 0);
            }
            catch (NumberFormatException e)
            {
                LogUtils.logInfo("getMultiStatus get deviceNum NumberFormatException");
            }

            for (int i = 0; i < times; i++)
            {
                List<RegisterReadData> addressList = new ArrayList<>();
                // The last chunk takes what remains, e.g. 12 - 10 = 2 reads; earlier chunks take
                // loopSize each.
                int addSize = (loopSize <= list.size() - loopSize * i
                        ? loopSize : (list.size() - loopSize * i));
                LogUtils.logInfo("addSize:" + addSize + ";LOOP_SIZE10");
                for (int j = 0; j < addSize; j++)
                {
                    int k = loopSize * i;
                    LogUtils.logInfo("k + j * addSize:" + (k + j));
                    addressList.add(list.get(k + j));
                }
                RegisterData registerData = new MultiDeviceRegister().getService(activity,
                        addressList, i, false);
                LogUtils.logInfo("PLCSNListActivity, registerData" + i + "=" + registerData);

                // A failed chunk sends message 86 and its keys stay absent, so the affected
                // devices keep their earlier values.
                if (registerData.isSuccess())
                {
                    map.putAll(registerData.getCompoundReadsData());
                }
                else
                {
                    uiHandler.sendEmptyMessage(86);
                }
            }
            for (int i = 0; i < deviceList.size(); i++)
            {
                String logicAddress = String.valueOf(deviceList.get(i).getLogicAddress());
                String snKey = "device_sn" + logicAddress;
                LogUtils.logInfo("PLCSNListActivity>>>> device_sn:" + snKey);
                if (map.containsKey(snKey))
                {
                    deviceList.get(i).setDeviceEsn(map.get(snKey));
                }
                String boxNoKey = "deviceBoxNo" + logicAddress;
                LogUtils.logInfo("PLCSNListActivity>>>> deviceBoxNo:" + boxNoKey);
                if (map.containsKey(boxNoKey))
                {
                    deviceList.get(i).setBoxNo(map.get(boxNoKey));
                }
                String windingNoKey = "deviceWindingNo" + logicAddress;
                LogUtils.logInfo("PLCSNListActivity>>>> deviceWindingNo:" + windingNoKey);
                if (map.containsKey(windingNoKey))
                {
                    deviceList.get(i).setWindingNo(map.get(windingNoKey));
                }
            }
        }
    }

    /**
     * Runs on the background thread and blocks until the transfer ends. Success goes through
     * handlePlcFile; failures clear downloadSuccess and post a toast.
     */
    private void downloadPlcEsn(LogManageType typeBean)
    {
        final String logFileName = typeBean.getLogName();
        String logType = typeBean.getLogType();
        final String trimmedName = typeBean.getLogName().trim();
        if (!TextUtils.isEmpty(logType))
        {
            com.huawei.pv.inverterapp.update.DeviceInfo transferParam = null;
            // 0xA1 and 0xA2 use DeviceInfo("0") and 0xA3 uses the default. Any other type,
            // including the "0x41" set by createLogEntry, passes null.
            switch (logType)
            {
            case "0xA1":
                transferParam = new com.huawei.pv.inverterapp.update.DeviceInfo("0");
                break;
            case "0xA2":
                transferParam = new com.huawei.pv.inverterapp.update.DeviceInfo("0");
                break;
            case "0xA3":
                transferParam = new com.huawei.pv.inverterapp.update.DeviceInfo();
                break;
            default:
                break;
            }
            // Marks the entry as downloading while downloadFile runs.
            typeBean.setDowning(true);
            // Without a logic address downloadSuccess is cleared and a toast posted here;
            // execution then continues into the transfer below.
            if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getLogicAddress()))
            {
                FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getLogicAddress()));
            }
            else
            {
                downloadSuccess = false;
                uiHandler.sendEmptyMessage(86);
                LogUtils.reportSuccess("PLC Esn " + logFileName + " Download Failed.Casuse getDeviceNum fail!");
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String downloadFailReason = activity
                                .getResources().getString(R.string.export_file_exception);
                        ToastUtil.showToast(trimmedName + downloadFailReason);
                    }
                });
            }
            byte[] fileData = FileTransfer.downloadFile(activity, logType,
                    transferParam);
            downloading = true;
            typeBean.setDowning(false);
            // Only non-null data with getCancelled() returning true reaches handlePlcFile; every
            // other outcome takes the failure branch.
            if (fileData != null && FileTransfer.getCancelled())
            {
                handlePlcFile(fileData, typeBean, transferParam);
            }
            else
            {
                downloadSuccess = false;
                LogUtils.reportSuccess(
                        "PLC Esn " + logFileName + " Download Failed.");
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String downloadFailReason = activity.getResources()
                                .getString(R.string.plc_export_file_exception);
                        ToastUtil.showToast(trimmedName + downloadFailReason);
                    }
                });
                downloading = true;
                typeBean.setFailed(-1);
                uiHandler.sendEmptyMessage(86);
                downloading = false;
                MyApplication.setCanSend(true);
            }
        }
    }

    /*
        after download file   handle file
     */

    private void handlePlcFile(final byte[] fileData, LogManageType typeBean,
        com.huawei.pv.inverterapp.update.DeviceInfo transferParam)
    {
        String logFileType = typeBean.getFileType();
        final String trimmedName = typeBean.getLogName().trim();
        if (fileData.length == 5
                && fileData[1] == -63)
        {
            LogUtils.reportSuccess("DeviceList file Dowload Failed 2.");
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    String exceptionString = activity
                            .getResources().getString(R.string.export_file_exception);
                    exceptionString += "(" + ErrorCodeMessages.getErrorMessage(fileData[2]) + ")";
                    ToastUtil.showToast(trimmedName + exceptionString);
                }
            });
            typeBean.setFailed(-1);
            downloadSuccess = false;
            ProgressUtil.hideProgress();
            uiHandler.sendEmptyMessage(86);
            return;
        }
        byte[] dataByte;
        int length = fileData.length;
        LogUtils.logInfo("#### length = " + length);
        // Example: a 7-byte reply gives a 5-byte payload; replies of two bytes or fewer give an
        // empty payload.
        if (length > 2)
        {
            dataByte = new byte[length - 2];
            int index = 0;
            for (int i = 2; i < length; i++)
            {
                dataByte[index] = fileData[i];
                index++;
            }
        }
        else
        {
            dataByte = new byte[0];
        }
        if (typeBean.getLogType().equals("0x41"))
        {
            ArrayList<EsnInfo> list = parsePlcFileData(typeBean, logFileType, dataByte);
            if (list == null)
            {
                LogUtils.logInfo("GET PLC DATA IS WRONG");
                return;
            }
            // Export: the raw payload and the parsed list are written under the log name, and
            // message 0 closes the dialog.
            if (exporting)
            {
                // write to csv
                writeBytesToFile(dataByte, typeBean.getLogName());
                exportToCsv(list, typeBean.getLogName());
                if (filePath != null)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            notifyExportSuccess(getStoragePath(false), trimmedName.trim());
                        }
                    });
                }
                else
                {
                    ToastUtil.showToastOnMainThread(activity,
                            trimmedName + getString(R.string.export_file_exception));
                }
                try
                {
                    typeBean.setProgress(100);// complete
                    typeBean.setStoring(true);
                    typeBean.setStoring(false);
                    typeBean.setFailed(1);
                    uiHandler.sendEmptyMessage(0);
                    // hide progress windows
                    typeBean.setProgress(-1);
                }
                catch (Exception e)
                {
                    LogUtils.logInfo(e.getMessage());
                }
            }
            else
            {
                // Download: the list swap runs on the main thread, where the adapter reads
                // snItems; the latch makes this thread wait until the swap, the trim to 150 rows
                // and the new baseline are done, so later steps see them.
                final ArrayList<EsnInfo> downloaded = list;
                final CountDownLatch listReplaced = new CountDownLatch(1);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if (snItems != null)
                            {
                                snItems.clear();
                            }
                            else
                            {
                                snItems = new ArrayList<>();
                            }
                            snItems.addAll(downloaded);
                            if (snItems.size() > 150)
                            {
                                for (int i = snItems.size() - 1; i >= 150; i--)
                                {
                                    snItems.remove(i);
                                }
                            }
                            originalSnItems = (ArrayList<EsnInfo>) snItems.clone();
                            snListAdapter.notifyDataSetChanged();
                        }
                        finally
                        {
                            listReplaced.countDown();
                        }
                    }
                });
                try
                {
                    listReplaced.await();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
                downloadSuccess = true;
            }
        }
    }

    /**
     * Each record's ESN has "\n" removed and is then trimmed, so a trailing "\r" left by that
     * removal is trimmed too.
     */
    private ArrayList<EsnInfo> parsePlcFileData(LogManageType typeBean, String logFileType, byte[] dataByte)
    {
        LogUtils.reportSuccess("PLC Esn file - " + logFileType
                + " Download Success.");
        List<PlcExportData> plcEsnDatas = ResponseParser.parseTextRecords(dataByte);
        ArrayList<EsnInfo> list = new ArrayList<>();
        for (int i = 0; i < plcEsnDatas.size(); i++)
        {
            PlcExportData esnBean = plcEsnDatas.get(i);
            EsnInfo eInfo = new EsnInfo();
            eInfo.setEsnNo(esnBean.getEsn().replace("\n", "").replace("\r\n", "").trim());
            list.add(eInfo);
        }
        return list;
    }

    /**
     * Writes raw bytes into the storage folder, creating it if needed, through a 1 MiB buffer;
     * errors are logged.
     */
    public void writeBytesToFile(byte[] content, String fileName)
    {
        String path = getStoragePath(false);
        String destPath = path + fileName.trim();
        File file = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try
        {
            file = new File(destPath);
            File dir = new File(path);
            if (!dir.exists())
            {
                if (!dir.mkdirs())
                {
                    LogUtils.logInfo("PLCFixActivity mkdir fail!");
                    LogUtils.reportSuccess("PLCFixActivity mkdir fail!");
                }
            }
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos, 1048576);
            bos.write(content, 0, content.length);
            bos.flush();
        }
        catch (FileNotFoundException e)
        {
            LogUtils.logInfo("1 method name --> contentToFile fail!");
        }
        catch (IOException e)
        {
            LogUtils.logInfo("2 method name --> contentToFile :" + 
                    e.getMessage());
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (FileNotFoundException e)
                {
                    LogUtils.logInfo("3 method name --> contentToFile fail!");
                }
                catch (IOException e)
                {
                    LogUtils.logInfo("4 method name --> contentToFile :" + 
                            e.getMessage());
                }
                
            }
            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch (FileNotFoundException e)
                {
                    LogUtils.logInfo("5 method name --> contentToFile fail!");
                }
                catch (IOException e)
                {
                    LogUtils.logInfo("6 method name --> contentToFile :" + 
                            e.getMessage());
                }
            }
        }
    }

    /**
     * Runs on the background thread: writes the box value and then the winding value to each
     * selected device, then sends message 12.
     */
    private Runnable syncRunnable = new Runnable()
    {
        public void run()
        {
            ProgressUtil.showProgress(getString(R.string.is_synching), false);
            // write the box number and winding number to the selected devices
            if (boxNoValue != null)
            {
                applyBoxNumber(devicesToSync, boxNoValue);
            }
            if (windingNoValue != null)
            {
                applyWindingNumber(devicesToSync, windingNoValue);
            }
            // Message 12 is sent even when some writes failed; those failures are only logged.
            ProgressUtil.hideProgress();
            uiHandler.sendEmptyMessage(12);
        }

        // For each device the head is set to its logic address and windingNoValue is passed to
        // fetchRegisterValue with that device's winding address.
        private void applyWindingNumber(ArrayList<DeviceInfo> devicesToSync, String windingNoValue)
        {
            if (deviceService == null)
            {
                deviceService = new AttrRangeService(activity, activity);
            }
            for (int i = 0; i < devicesToSync.size(); i++)
            {
                DeviceInfo deviceInfo = devicesToSync.get(i);
                FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getLogicAddress()));
                int windingAddress = DeviceUtil.getSun2000CrossRowAddr(deviceInfo);
                RegisterData registerData = deviceService.fetchRegisterValue(windingAddress,
                        1, windingNoValue, 1);
                if (!registerData.isSuccess())
                {
                    LogUtils.logInfo(deviceInfo.getDeviceName() + ">>> set winding_number is wrong[" + registerData + "]");
                }
            }
        }

        // Same per-device pattern as applyWindingNumber, using boxNoValue and the box address.
        private void applyBoxNumber(ArrayList<DeviceInfo> devicesToSync, String boxNoValue)
        {
            if (deviceService == null)
            {
                deviceService = new AttrRangeService(activity, activity);
            }

            for (int i = 0; i < devicesToSync.size(); i++)
            {
                DeviceInfo deviceInfo = devicesToSync.get(i);
                FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getLogicAddress()));
                RegisterData registerData = deviceService.fetchRegisterValue(
                        DeviceUtil.getSun2000BoxChangeAddr(deviceInfo), 1, boxNoValue,
                        1);
                if (!registerData.isSuccess())
                {
                    LogUtils.logInfo(deviceInfo.getDeviceName() + ">>> set box_number is wrong["
                            + registerData + "]");
                }
            }
        }
    };

    /**
     * The (byte) cast keeps the low 8 bits, e.g. "300" becomes 44; nothing changes when there is
     * no intent device or it has no logic address.
     */
    private void selectDeviceAddress()
    {
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getLogicAddress()))
        {
            FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getLogicAddress()));
        }
    }

    /**
     * Re-reads the intent's DeviceInfo on each call; called from onCreate, after a sync (message
     * 12) and after a successful import.
     */
    private void loadDeviceInfoAndStart()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                deviceInfo = (DeviceInfo) bundle.getSerializable("deviceInfo");
            }
        }
        // The first call starts a HandlerThread for backgroundHandler and later calls reuse it.
        // Posts run on that thread, one at a time, in post order.
        if (backgroundHandler == null)
        {
            HandlerThread thread = new HandlerThread("getPlcData");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        selectDeviceAddress();
        startEsnDownload();
    }

    /**
     * Same dialog and polling as startExportSn, but exporting stays false, so the download
     * replaces the list.
     */
    private void startEsnDownload()
    {
        backgroundHandler.removeCallbacks(getPlcEsnDataRunnable);
        backgroundHandler.post(getPlcEsnDataRunnable);
        progressTask = new ProgressUpdateTask();
        TaskScheduler.scheduleRepeating(progressTask, 100L);
        loadingDialog = new PlcSyncDialog(activity, true);
        loadingDialog.setMessage(title + "(0" + progressSuffix);
        loadingDialog.setCancelable(false);
        SystemClock.sleep(100L);
        loadingDialog.show();
    }

    /**
     * Binds views and listeners. The PlcInitDialog is a first loadingDialog that startEsnDownload
     * replaces right after.
     */
    private void initViews()
    {
        View mainLayout = findViewById(R.id.main_layout);
        headerView = findViewById(R.id.header);
        backButton = headerView.findViewById(R.id.back_bt);
        backButton.setOnClickListener(this);
        titleView = headerView.findViewById(R.id.title_view);
        titleView.setText(getString(R.string.anti_cross_list));

        functionPanel = findViewById(R.id.function_panel);
        secondControlPanel = findViewById(R.id.sencond_controll);

        saveButton = findViewById(R.id.save_btn);
        emptyText = findViewById(R.id.none_text);

        saveButton.setOnClickListener(this);
        menuButton = headerView.findViewById(R.id.skip_layout);
        menuButton.setImageResource(R.drawable.menu);
        menuButton.setOnClickListener(this);

        chooseCountLayout = findViewById(R.id.choose_count);
        checkCountText = findViewById(R.id.check_count);
        snListView = findViewById(R.id.sn_list);

        addButton = findViewById(R.id.add_btn);
        addButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(this);

        yesButton = secondControlPanel.findViewById(R.id.yes_btn);
        yesButton.setOnClickListener(this);
        cancelButton = secondControlPanel.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);

        snListAdapter = new SnListAdapter();
        snListView.setAdapter(snListAdapter);
        snListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // ignore rapid clicks and clicks right after the menu popup was closed
                if (ClickDebouncer.isRapidClick())
                {
                    return;
                }
                long time = new Date().getTime();
                if (time - lastDismissTime < 500L)
                {
                    return;
                }
                // True only while the main panel shows; a row tap then opens the edit dialog in
                // mode 1.
                if (itemClickEnabled)
                {
                    showSnEditDialog(snItems.get(position).getEsnNo(), position, getString(R.string.edit_sn),
                            1);
                }
            }
        });

        checkAllButton = findViewById(R.id.check_all_btn);
        checkAllButton.setBackgroundResource(R.drawable.icon_unselected);
        checkAllButton.setOnClickListener(this);
        checkAllText = findViewById(R.id.check_all_text);
        loadingDialog = new PlcInitDialog(activity, true);
        LayoutUtil.adaptLayout(mainLayout);
    }

    @Override
    public void onClick(View v)
    {
        // Any click first closes an open menu popup, so a popup item closes it before its action
        // runs.
        if (menuPopup != null && menuPopup.isShowing())
        {
            menuPopup.dismiss();
        }
        int id = v.getId();
        if (id == R.id.configure_import)
        {
            onImportClicked();
        }
        else if (id == R.id.parameters_export)
        {
            onExportClicked();
        }
        else if (id == R.id.add_btn)
        {
            onAddClicked();
        }
        else if (id == R.id.delete_btn)
        {
            onDeleteClicked();
        }
        else if (id == R.id.cancel_btn)
        {
            cancelSelection();
        }
        else if (id == R.id.yes_btn)
        {
            confirmAction();
        }
        else if (id == R.id.save_btn)
        {
            onSaveClicked();
        }
        else if (id == R.id.skip_layout)
        {
            toggleMenuPopup();
        }
        else if (id == R.id.back_bt)
        {
            onBackRequested();
        }
        else if (id == R.id.synchronism_btn)
        {
            startSynchronism();
        }
        else if (id == R.id.check_all_btn)
        {
            // Toggle, then push the new state to the rows.
            allChecked = !allChecked;
            applyCheckAll();
        }
        else if (id == R.id.scan)
        {
            onScanClicked();
        }
        else if (id == R.id.model)
        {
            exportTemplate();
        }
    }

    /**
     * selectMode makes applyCheckAll and the adapter consider only matched rows; message 14 then
     * checks whether any exist.
     */
    private void startSynchronism()
    {
        showMainPanel();
        selectMode = true;
        if (uiHandler != null)
        {
            uiHandler.sendEmptyMessage(14);
        }
    }

    /**
     * Views and title are set up before loadDeviceInfoAndStart, whose dialog and later messages
     * use them; deviceType is read afterwards, once deviceInfo is set. All colons are removed from
     * the title.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sn_list_function);
        activity = this;
        contentView = LayoutInflater.from(activity)
                .inflate(R.layout.sn_list_function, null);
        title = activity.getString(R.string.upgreade_current_load)
                .replace(":", "");
        initViews();
        loadDeviceInfoAndStart();
        if (deviceInfo != null)
        {
            deviceType = deviceInfo.getDeviceTypeNo();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Work already queued still runs; the looper's thread then ends.
        if (backgroundHandler != null)
        {
            backgroundHandler.getLooper().quitSafely();
            // Clearing the field makes the helpers that check it for null do nothing afterwards.
            backgroundHandler = null;
        }
    }

    /**
     * Key-swallowing progress dialog used by startEsnDownload.
     */
    private static class PlcSyncDialog extends LoadingDialog {

        private PlcSyncDialog(Context context, boolean cancelBtnVisible) {
            super(context, cancelBtnVisible);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return true;
        }
    }

    /**
     * Key-swallowing dialog set as the first loadingDialog in initViews.
     */
    private static class PlcInitDialog extends LoadingDialog {

        private PlcInitDialog(Context context, boolean cancelBtnVisible) {
            super(context, cancelBtnVisible);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return true;
        }
    }

    /**
     * Compares the trimmed baseline SN at position with value as given; e.g. baseline " A1 " and
     * value "A1" match. A null or empty value, or a position outside the baseline, gives false.
     */
    private boolean isSameAsOriginal(String value, int position)
    {
        if (value != null && !"".equals(value) && originalSnItems != null
                && originalSnItems.size() != 0 && originalSnItems.size() > position)
        {
            if (originalSnItems.get(position) != null
                    && originalSnItems.get(position).getEsnNo() != null)
            {
                if (originalSnItems.get(position).getEsnNo().trim().equals(value))
                {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * reads the box number and the winding number of the selected device
     */
    private Runnable readBoxWindingRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            // The head is pointed at the intent's device before the reads and again afterwards.
            InverterConfig.setLoading(true, 998);
            selectDeviceAddress();
            RegisterReader2 rr = new RegisterReader2();

            RegisterData boxNoRegisterData = rr.readRegisterByAddress(activity,
                    47001, 1, 1, 1);
            if (boxNoRegisterData != null && boxNoRegisterData.isSuccess())
            {
                boxNoValue = boxNoRegisterData.getData();
            }
            else
            {
                LogUtils.logInfo(">>>>>get boxNoValue is wrong...");
            }

            RegisterData windingNoRegisterData = rr.readRegisterByAddress(activity,
                    47002, 1, 1, 1);
            if (windingNoRegisterData != null && windingNoRegisterData.isSuccess())
            {
                windingNoValue = windingNoRegisterData.getData();
            }
            else
            {
                LogUtils.logInfo(">>>>>get windingNoValue is wrong...");
            }
            selectDeviceAddress();
            InverterConfig.setLoading(false, 998);
        }
    };

    /**
     * Created on first need by fetchDeviceMap or syncRunnable.
     */
    private AttrRangeService deviceService = null;

    /**
     * Cached or freshly loaded map of devices; readStaRunnable walks it to match STA addresses.
     */
    private Map<Integer, DeviceInfo> deviceMap = null;

    /**
     * True when register 65521 differed from the stored code during the last loadCachedDeviceMap.
     */
    private boolean deviceMapChanged = false;

    /**
     * Runs on the background thread, logs each device's name and SN, then sends 18 so the STA read
     * follows with the fresh device map.
     */
    private Runnable loadDeviceListRunnable = new Runnable()
    {
        public void run()
        {
            LogUtils.logInfo("------------get device List-----------------");
            loadDeviceList();
            StringBuilder deviceInfoList = new StringBuilder();
            deviceInfoList.append("[ ");
            for (int i = 0; i < deviceList.size(); i++)
            {
                deviceInfoList.append(deviceList.get(i).getDeviceName() + ":"
                        + deviceList.get(i).getDeviceEsn() + ",");
            }
            deviceInfoList.append(" ]");
            LogUtils.logInfo("deviceInfoList:" + deviceInfoList.toString());
            uiHandler.sendEmptyMessage(18);
        }
    };

    /**
     * get data by export ESN
     */
    Runnable getPlcEsnDataRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            LogUtils.reportSuccess("PLCFixActivity --> getPlcEsnDataRun start");
            InverterConfig.setLoading(true, 998);
            RegisterReader2 rr = new RegisterReader2();

            // Refreshes boxNoValue and windingNoValue before each download, so a later sync uses
            // current values.
            RegisterData boxNoRegisterData = rr.readRegisterByAddress(activity,
                    47001, 1, 1, 1);
            if (boxNoRegisterData != null && boxNoRegisterData.isSuccess())
            {
                boxNoValue = boxNoRegisterData.getData();
            }
            else
            {
                LogUtils.logInfo(">>>>>get boxNoValue is wrong...");
            }

            RegisterData windingNoRegisterData = rr.readRegisterByAddress(activity,
                    47002, 1, 1, 1);
            if (windingNoRegisterData != null && windingNoRegisterData.isSuccess())
            {
                windingNoValue = windingNoRegisterData.getData();
            }
            else
            {
                LogUtils.logInfo(">>>>>get windingNoValue is wrong...");
            }

            // Cleared before the transfer so ProgressUpdateTask pushes progress again.
            downloading = false;
            prepareFileName();
            try
            {
                LogManageType typeBean = createLogEntry();
                try
                {
                    downloadPlcEsn(typeBean);
                    MyApplication.setCanSend(true);
                    InverterConfig.setLoading(false, 998);
                    if (progressTask != null)
                    {
                        progressTask.cancelFuture(true);
                        progressTask = null;
                    }
                    // Progress -1 after the transfer finishes.
                    progress = -1;
                    if (downloadSuccess)
                    {
                        uiHandler.sendEmptyMessage(0);
                        uiHandler.sendEmptyMessage(11);
                        // The device list and STA match are reloaded only after a normal download
                        // that left rows; an export skips them.
                        if (exporting == false && snItems != null && snItems.size() > 0)
                        {
                            uiHandler.sendEmptyMessage(16);
                        }
                    }
                    else
                    {
                        // The failure path returns early, skipping the final log line but still
                        // resetting exporting.
                        progress = -1;
                        uiHandler.sendEmptyMessage(86);
                        uiHandler.sendEmptyMessage(11);
                        InverterConfig.setLoading(false, 998);
                        exporting = false;
                        return;
                    }
                }
                catch (Exception e)
                {
                    LogUtils.logInfo("1 method name --> getPlcEsnDataRun :" 
                            + e.getMessage());
                    MyApplication.setCanSend(true);
                    InverterConfig.setLoading(false, 998);
                }
            }
            catch (Exception e)
            {
                LogUtils.logInfo("2 method name --> getPlcEsnDataRun :" 
                        + e.getMessage());
                MyApplication.setCanSend(true);
                InverterConfig.setLoading(false, 998);
            }
            LogUtils.reportSuccess("3 PLCFixActivity --> getPlcEsnDataRun end");
            exporting = false;
        }

        // Log type "0x41" selects the SN file in downloadPlcEsn and handlePlcFile; the name is
        // fileName plus ".csv", e.g. "BASE_<14-digit time>.csv".
        private LogManageType createLogEntry()
        {
            LogManageType typeBean = new LogManageType();
            typeBean.setLogType("0x41");
            typeBean.setLogName(new StringBuffer().append(fileName.trim())
                    .append(".csv".trim()).toString());
            return typeBean;
        }

        // The base name is read once from register 40713 at head 0 through readDeviceSn and kept;
        // a failed read yields "", giving names such as "_<14-digit time>".
        private void prepareFileName()
        {
            if (baseFileName != null)
            {
                fileName = baseFileName.trim() + "_" + currentTimestamp();
            }
            else
            {
                baseFileName = readDeviceSn(new DeviceInfo(), "0");
                fileName = baseFileName.trim() + "_" + currentTimestamp();
            }
        }

        // 14 digits in yyyyMMddHHmmss form, in the default time zone.
        private String currentTimestamp()
        {
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            return format.format(date);
        }
    };

    /**
     * Scheduled repeatedly with interval 100; pushes progress only while downloading is false,
     * which stops once the transfer returns.
     */
    class ProgressUpdateTask extends ScheduledTask
    {
        public ProgressUpdateTask()
        {
        }

        @Override
        public void run()
        {
            if (!downloading)
            {
                updateProgress();
                Log.e("tag", "downLoadProgress:" + progress);
                uiHandler.sendEmptyMessage(10);
            }
        }
    }

    /**
     * Copies the transfer's progress value; called from ProgressUpdateTask.
     */
    public void updateProgress()
    {
        progress = FileTransfer.getProgress();
    }

    /**
     * Reads snItems directly, so every change to the list must be followed by notifyDataSetChanged
     * on the main thread.
     */
    class SnListAdapter extends BaseAdapter
    {

        @Override
        public Object getItem(int position)
        {
            return getSnItem(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getCount()
        {
            return snItems.size();
        }

        public EsnInfo getSnItem(int position)
        {
            return snItems.get(position);
        }

        /**
         * Row views are reused through the holder; the check box tag is rewritten on each bind so
         * the listener, made once per view, reads the current row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = LayoutInflater.from(activity).inflate(R.layout.sn_list_item,
                        null);
                holder = new ViewHolder();
                holder.checkBox = convertView.findViewById(R.id.check_box_img);
                holder.checkBox.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Position from the tag set during the last bind.
                        int position = (Integer) v.getTag();
                        if (getSnItem(position).getVisible())
                        {
                            getSnItem(position).setVisible(false);
                            allChecked = false;
                        }
                        else
                        {
                            getSnItem(position).setVisible(true);
                            // Unchecking always clears allChecked; checking sets it only if every
                            // row is now checked, which then applies check-all again.
                            allChecked = isAllChecked();
                        }
                        if (allChecked)
                        {
                            applyCheckAll();
                        }
                        else
                        {
                            checkAllButton.setBackgroundResource(
                                    R.drawable.icon_unselected);
                            uiHandler.sendEmptyMessage(11);
                        }
                    }
                });
                holder.snText = convertView.findViewById(R.id.device_sn);
                holder.matchStatusIcon = convertView
                        .findViewById(R.id.match_status_img);
                holder.nameText = convertView.findViewById(R.id.device_name);
                holder.crossRowText = convertView
                        .findViewById(R.id.cross_row_number_value);
                holder.boxChangeText = convertView
                        .findViewById(R.id.box_change_number_value);
                holder.matchStatusText = convertView
                        .findViewById(R.id.match_status);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.checkBox.setTag(position);
            if (getSnItem(position).getVisible())
            {
                holder.checkBox.setBackgroundResource(R.drawable.icon_select);
            }
            else
            {
                holder.checkBox.setBackgroundResource(R.drawable.icon_unselected);
            }

            // Check boxes show only on the secondary panel: for all rows when deleting, and only
            // for matched rows when synchronizing.
            if (secondPanelVisible)
            {
                // If it is in the synchronous state and it is not in the matching
                // list, there is no choice box
                if (!selectMode || isInMatchedList(getSnItem(position).getEsnNo()))
                {
                    holder.checkBox.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.checkBox.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                holder.checkBox.setVisibility(View.INVISIBLE);
            }

            holder.snText.setText(snItems.get(position).getEsnNo());

            // find device
            DeviceInfo device = findDeviceBySn(snItems.get(position).getEsnNo());
            if (device != null)
            {
                holder.nameText.setText(String.valueOf(device.getDeviceName()));
                holder.crossRowText.setText(device.getWindingNo());
                holder.boxChangeText.setText(device.getBoxNo());
            }
            else
            {
                holder.nameText.setText("NA");
                holder.crossRowText.setText("NA");
                holder.boxChangeText.setText("NA");
            }

            // change color
            applyStatusColor(holder, position);

            // Update status
            applyMatchStatus(holder, snItems.get(position));

            return convertView;
        }

        /**
         * Order sets priority: dark grey by default, blue for rows changed since the baseline with
         * device columns reset to "NA", and red for duplicates, overriding blue.
         */
        private void applyStatusColor(ViewHolder holder, int position)
        {
            // black
            holder.snText.setTextColor(Color.parseColor("#333333"));

            // blue
            if (snItems.get(position).getChecked())
            {
                holder.snText.setTextColor(Color.BLUE);

                holder.crossRowText.setText("NA");
                holder.boxChangeText.setText("NA");
                holder.nameText.setText("NA");
            }

            // red
            if (snItems.get(position).getSelected())
            {
                holder.snText.setTextColor(Color.RED);
            }
        }

        /**
         * Matching state when enabled; otherwise matched or unmatched depending on matchedSnList.
         */
        private void applyMatchStatus(ViewHolder holder, EsnInfo eInfo)
        {
            if (eInfo.getEnabled())
            {
                // Matching state
                holder.matchStatusIcon.setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.sn_match_status_blue));
                holder.matchStatusText.setText(getString(R.string.sn_state_matching));
            }
            else
            {
                // Exist in the matching state
                if (isSnMatched(eInfo.getEsnNo()))
                {
                    holder.matchStatusIcon.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.sn_match_status_green));
                    holder.matchStatusText.setText(getString(R.string.sn_state_matched));
                }
                else
                {
                    // Not match
                    holder.matchStatusIcon.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.sn_match_status_gray));
                    holder.matchStatusText.setText(getString(R.string.sn_state_unmatch));
                }
            }
        }

        /**
         * True for an empty list as well.
         */
        protected boolean isAllChecked()
        {
            for (int i = 0; i < snItems.size(); i++)
            {
                if (!snItems.get(i).getVisible())
                {
                    return false;
                }
            }
            return true;
        }

        /**
         * Cached child views of one row.
         */
        class ViewHolder
        {
            ImageView checkBox;

            ImageView matchStatusIcon;

            TextView snText;

            TextView nameText;

            TextView crossRowText;

            TextView boxChangeText;

            TextView matchStatusText;
        }
    }

    /**
     * Views of the latest SN edit dialog, replaced by each showSnEditDialog; reportMessage writes
     * scan results into snEditText.
     */
    private View addSnView = null;

    private EditText snEditText = null;

    private LinearLayout scanLayout = null;

    private boolean hasFile = false;

    private String inputText = "";

    String snPattern = "^[0-9a-zA-Z_#().-]+";

    /**
     * Filled on the main thread by queueSelectedDevices and read by syncRunnable on the background
     * thread.
     */
    ArrayList<DeviceInfo> devicesToSync = new ArrayList<>();

    /**
     * Holds "StaNumber", either the count read from register 33141 or the read's error message.
     */
    private Map<String, String> staMap = null;

    /**
     * Runs on the background thread after the device list loads. It reads the STA count, then each
     * STA record, and adds the SN of every device whose physical address equals a record's
     * sta485Address to matchedSnList.
     */
    private Runnable readStaRunnable = new Runnable()
    {
        public void run()
        {
            LogUtils.logInfo("------------get STA List-----------------");
            InverterConfig.setLoading(true, 998);
            matchedSnList.clear();
            if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getLogicAddress()))
            {
                FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getLogicAddress()));
            }
            staMap = new HashMap<>();
            List<RegisterReadData> readAddressList = new ArrayList<>();
            RegisterReader rr = new RegisterReader();
            RegisterData staRegisterData = MyApplication.getInstance()
                    .getConnectionManager().readRegisterByAddress(activity,
                            33141, 1, 1, 1);
            if (staRegisterData != null && staRegisterData.isSuccess())
            {
                staMap.put("StaNumber", staRegisterData.getData());
            }
            else if (staRegisterData != null)
            {
                staMap.put("StaNumber", staRegisterData.getErrMsg());
            }

            // If the count is an error message or missing, parseInt throws and staNum stays 0, so
            // no records are read and matchedSnList stays empty.
            int staNum = 0;

            try
            {
                staNum = Integer.parseInt(staMap.get("StaNumber"));
                LogUtils.logInfo("[method:getSATRunnable]sta num is:" + staNum);
            }
            catch (NumberFormatException e)
            {
                LogUtils.logInfo("get sta number NumberFormatException:" + e.getMessage());
            }
            try
            {
                // read the STA records one by one
                for (int i = 0; i < staNum; i++)
                {
                    readAddressList.clear();
                    readAddressList.add(new RegisterReadData("sta485Address", 1, 1, 1, ""));
                    readAddressList.add(new RegisterReadData("staVersion", 15, 7, 1, ""));
                    readAddressList.add(new RegisterReadData("staMacAddress", 3, 11, 1, ""));
                    readAddressList.add(new RegisterReadData("baudRate", 1, 1, 1, ""));
                    readAddressList.add(new RegisterReadData("signalsDecayVal", 1, 1, 1, ""));
                    readAddressList.add(new RegisterReadData("upgradeStatus", 1, 1, 1, ""));
                    // Each record spans 22 registers from 35000, e.g. record 2 starts at 35000 + 2
                    // * 22 = 35044.
                    RegisterData staData = rr.readRegisters(activity, 
                            35000 + i * 22, 22, readAddressList);
                    // match the device SN for the STA
                    if (staData.isSuccess() && deviceMap != null)
                    {
                        Map<String, String> staAddressMap = staData.getCompoundReadsData();
                        // traverse all devices
                        for (Map.Entry<Integer, DeviceInfo> entry : deviceMap.entrySet())
                        {
                            // get single device info
                            DeviceInfo deviceInfoBean = entry.getValue();
                            // A device without a physical address or SN is skipped; an SN is added
                            // once for each record that matches it.
                            String STA_485 = staAddressMap.get("sta485Address").trim();
                            LogUtils.logInfo("[method:getSATRunnable]STA_485:" + STA_485);
                            LogUtils.logInfo("[method:getSATRunnable]deviceM_485:" + deviceInfoBean.getPhysicalAddress());
                            if (deviceInfoBean.getPhysicalAddress() != null &&
                                    deviceInfoBean.getDeviceEsn() != null)
                            {
                                if (STA_485.equals(deviceInfoBean.getPhysicalAddress().trim()))
                                {
                                    matchedSnList.add(deviceInfoBean.getDeviceEsn().trim());
                                }
                            }
                        }
                    }
                }
            }
            catch (NumberFormatException e)
            {
                LogUtils.logInfo("method name --> getPlcData :" + e.getMessage());
            }
            StringBuilder synchronismList = new StringBuilder();
            synchronismList.append("[ ");
            for (int i = 0; i < matchedSnList.size(); i++)
            {
                synchronismList.append(matchedSnList.get(i) + ",");
            }
            synchronismList.append(" ]");
            LogUtils.logInfo("synchronismList:" + synchronismList.toString());
            InverterConfig.setLoading(false, 998);
            // Hides the progress shown by loadDeviceList and redraws the rows with their new match
            // status.
            ProgressUtil.hideProgress();
            uiHandler.sendEmptyMessage(11);
        }
    };

    private void startReadSta()
    {
        if (backgroundHandler != null)
        {
            backgroundHandler.removeCallbacks(readStaRunnable);
            backgroundHandler.post(readStaRunnable);
        }
    }

    /**
     * Storage folder from MyApplication; exports here pass false.
     */
    private String getStoragePath(boolean isPrivate)
    {
        return MyApplication.getFileStorePath(activity, true, isPrivate);
    }

    /**
     * Points the head at logicAddress, keeping the old head if it is not a number, reads 10
     * registers at the SN address and restores the head. Logic address "0" uses 40713; others use
     * getDeviceAddress. Failure gives "".
     */
    private String readDeviceSn(DeviceInfo deviceBean, String logicAddress)
    {
        byte oldHead = FrameHead.getHead();
        int address;
        try
        {
            address = Integer.parseInt(logicAddress);
        }
        catch (NumberFormatException e)
        {
            LogUtils.logInfo("" + e.toString());
            address = oldHead;
        }
        FrameHead.setHead((byte) address);
        int deviceAddress = getDeviceAddress(deviceBean);
        int snAdress = "0".equals(logicAddress) ? 40713 : deviceAddress;
        RegisterData registerData = MyApplication.getInstance()
                .getConnectionManager().readRegisterByAddress(activity, 
                        snAdress, 10, 7, 1);

        if (registerData != null && registerData.isSuccess())
        {
            String result = registerData.getData();
            FrameHead.setHead(oldHead);
            return result;
        }

        FrameHead.setHead(oldHead);
        return "";
    }

    /**
     * Same head handling for one register at deviceNumAddress; failure gives "NA".
     */
    private String readDeviceRegister(String logicAddress, int deviceNumAddress)
    {
        byte oldHead = FrameHead.getHead();
        int address;
        try
        {
            address = Integer.parseInt(logicAddress);
        }
        catch (NumberFormatException e)
        {
            LogUtils.logInfo("" + e.toString());
            address = oldHead;
        }
        FrameHead.setHead((byte) address);

        RegisterData registerData = MyApplication.getInstance()
                .getConnectionManager().readRegisterByAddress(activity, 
                        deviceNumAddress, 1, 1, 1);
        if (registerData != null && registerData.isSuccess())
        {
            String result = registerData.getData();
            FrameHead.setHead(oldHead);
            return result;
        }

        // register not readable
        FrameHead.setHead(oldHead);
        return "NA";
    }

    /**
     * Maps the device type number to the register address its SN is read from; an empty or
     * unlisted type gives 0. Example: "33036" gives 33116. The isVersionSupported check runs
     * before the fixed numbers after it.
     */
    private int getDeviceAddress(DeviceInfo deviceInfoBean)
    {
        String devTypeNo = deviceInfoBean.getDeviceTypeNo();
        LogUtils.logInfo("PLCSNListActivity>>>>>getDeviceAddress() devTypeNo:" + devTypeNo);
        int snAddress = 0;
        if (TextUtils.isEmpty(devTypeNo))
        {
            return 0;
        }
        if (devTypeNo.equalsIgnoreCase("33280"))
        {
            snAddress = 65510;
        }
        else if (DeviceCapabilityService.isVersionSupported(devTypeNo))
        {
            snAddress = DeviceUtil.getSun2000EsnAddr(deviceInfoBean);
        } else if (devTypeNo.equalsIgnoreCase("32773"))
        {
            snAddress = 40713;
        } else if (devTypeNo.equalsIgnoreCase("33037")
                || devTypeNo.equalsIgnoreCase("36864"))
        {
            snAddress = 34011;
        } else if (devTypeNo.equalsIgnoreCase("33036"))
        {
            snAddress = 33116;
        } else if (devTypeNo.equalsIgnoreCase("33031")
                || devTypeNo.equalsIgnoreCase("33033")
                || devTypeNo.equalsIgnoreCase("33569")
                || devTypeNo.equalsIgnoreCase("33536")
                || devTypeNo.equalsIgnoreCase("33537")
                || devTypeNo.equalsIgnoreCase("33538")
                || devTypeNo.equalsIgnoreCase("33539")
                || devTypeNo.equalsIgnoreCase("33540")
                || devTypeNo.equalsIgnoreCase("33552")
                || devTypeNo.equalsIgnoreCase("33553")
                || devTypeNo.equalsIgnoreCase("33554")
                || devTypeNo.equalsIgnoreCase("33555")
                || devTypeNo.equalsIgnoreCase("33556")
                || devTypeNo.equalsIgnoreCase("33031"))
        {
            snAddress = 65510;
        }
        return snAddress;
    }
}
