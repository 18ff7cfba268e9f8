package com.huawei.pv.inverterapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.FileGroup;
import com.huawei.pv.inverterapp.bean.FileInfo;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.EmailSender;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.StoragePathManager;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This activity displays the log files. It lets the user select them for submitting,
 * sending or deleting.
 */
public class ShowLogActivity extends BaseActivity implements View.OnClickListener,
        ExpandableListView.OnChildClickListener {
    private Activity activity;

    private ExpandableListView listView = null;

    private List<FileInfo> cachedLogs = null;

    private List<FileInfo> unfilteredLogs = null;

    private List<FileInfo> documentLogs = null;

    private List<FileInfo> operateLogs = null;

    private StoragePathManager logHelper = null;

    private LogListAdapter adapter = null;

    /**
     * After loadLogFiles this holds the merged display groups. Selection state lives in the
     * selected flag of each FileInfo in them.
     */
    ArrayList<FileGroup> groups = new ArrayList<FileGroup>();

    private Map<FileInfo, Boolean> checkedFiles = new HashMap<>();

    private List<FileInfo> selectedFiles = new ArrayList<>();

    private TextView confirmButton;

    private TextView sendButton = null;

    private ImageView backButton = null;

    private TextView titleView = null;

    private RelativeLayout logLayout = null;

    private LinearLayout bottomBar = null;

    /**
     * Running byte total of files selected in select mode. It is adjusted on each toggle, not
     * recomputed.
     */
    double selectedSize = 0.0;

    private TipDialog dialog = null;

    boolean fileSelectedFlag = true;

    private boolean isFileManager = false;

    private List<String> sendPaths = null;

    private List<String> selectedNames = null;

    private List<FileInfo> showingLogList = null;

    private Map<String, Boolean> checkedNames = null;

    /**
     * Byte total of the files passed in showingLogList. It counts against the same 20 MB limit as
     * the selection.
     */
    double totalSize = 0.0;

    double currentFileSize = 0.0;

    private TextView deleteButton;

    // log folder names
    String[] logFolderNames = new String[] {"log", "sun2000app_download", "SiteTest", "operateLog", "frameLog"};

    /**
     * view holder for the group
     */
    class GroupViewHolder {
        private TextView titleText;

        private LinearLayout parentLayout;

        private LinearLayout backLine;

        private ImageView expandIcon;

        private ImageView checkBox;
    }

    /**
     * Override onCreate method ,initializing the views.
     *
     * @param savedInstanceState  Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_phone_log);
        activity = this;
        initViews();
        initData();
    }

    /**
     * To initialize the views and add the listeners.
     */
    private void initViews() {
        listView = (ExpandableListView) findViewById(R.id.show_list);
        confirmButton = (TextView) findViewById(R.id.confirm);
        titleView = (TextView) findViewById(R.id.log_head_layout).findViewById(R.id.title_view);
        backButton = (ImageView) findViewById(R.id.log_head_layout).findViewById(R.id.back_bt);
        logLayout = (RelativeLayout) findViewById(R.id.rl_show_log);
        bottomBar = (LinearLayout) findViewById(R.id.bootom_file_manger);
        deleteButton = (TextView) findViewById(R.id.file_delete);
        sendButton = (TextView) findViewById(R.id.file_send);
        themeHelper.adjustView(logLayout);
        deleteButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.confirm) {
            // when selection complete , it will go back to activity
            Intent intent = new Intent(activity, AdviceToSubmitActivity.class);
            Bundle bundle = new Bundle();
            // The selection goes back under "selectSize" inside a bundle stored as "data", with
            // result code 20; the caller must read it with these keys.
            bundle.putSerializable("selectSize", (Serializable) selectedFiles);
            intent.putExtra("data", bundle);
            setResult(20, intent);
            finish();
        } else if (id == R.id.back_bt) {
            // back button to exit
            finish();
        } else if (id == R.id.file_delete) {
            // when user click on the button , trigger delete operation.
            onDeleteClick();
        } else if (id == R.id.file_send) {
            if (selectedFiles != null && selectedFiles.size() == 0) {
                // at least one file must be selected
                ToastUtil.showToast(getResources().getString(R.string.pl_fir_select));
                return;
            }
            // The path list is rebuilt on every send click and kept in a field, because the inner
            // dialog reads it later when its positive button is pressed.
            sendPaths = new ArrayList<>();
            // collect the paths of the selected files
            if (selectedFiles != null && selectedFiles.size() > 0) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    sendPaths.add(selectedFiles.get(i).getFilePath());
                }
            }
            // ask whether the selected files should be sent by e-mail
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = new TipDialog(activity, getResources().getString(R.string.whether_emial_send), true, true) {
                @Override
                public void onPositiveClick() {
                    // The first dialog closes before the second one, which asks once more before
                    // the files go to the share call.
                    ShowLogActivity.this.dialog.dismiss();
                    TipDialog dialogTip = new TipDialog(ShowLogActivity.this, ShowLogActivity.this.getResources()
                        .getString(R.string.e_mail_send_public_net_tips), true, true) {
                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
                            // share the selected files
                            EmailSender.shareFiles(ShowLogActivity.this.activity, ShowLogActivity.this.sendPaths,
                                intent);
                        }
                    };
                    dialogTip.setCanceledOnTouchOutside(false);
                    dialogTip.show();
                }
            };
            // outside not cancelable
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(false);
            dialog.show();
        } else if (id == R.id.title_check_box_view) {
            // toggle the selection of the whole group
            int groupPosition = Integer.parseInt((String) view.getTag());
            // A partly selected group counts as not all selected, so clicking it selects every
            // file in it, in select mode only those that fit the size limit.
            if (!isFileManager) {
                setGroupSelectedWithLimit(!isGroupAllSelected(groupPosition), groupPosition);
            } else if (isGroupAllSelected(groupPosition)) {
                setGroupSelected(false, groupPosition);
            } else {
                setGroupSelected(true, groupPosition);
            }
            if (selectedFiles != null) {
                selectedFiles.clear();
            }
            // update of the selected files
            collectSelected();
            // The confirm button follows the selection, as after a single file's click.
            if (selectedFiles != null && selectedFiles.size() > 0) {
                confirmButton.setBackgroundColor(getResources().getColor(R.color.color_blue));
                confirmButton.setClickable(true);
            } else {
                confirmButton.setBackgroundColor(getResources().getColor(R.color.color_light_blue_d));
                confirmButton.setClickable(false);
            }
            // refreshList posts a message, so the list is redrawn after this click has been
            // handled rather than inside it.
            adapter.refreshList();
        }
        super.onClick(view);
    }

    /**
     * on delete click, the function will check whether the selected empty or not
     */
    private void onDeleteClick() {
        if (selectedFiles != null && selectedFiles.size() == 0) {
            ToastUtil.showToast(getResources().getString(R.string.pl_select));
            return;
        }
        dismissDialog();
        confirmDelete(0);
    }

    /**
     * It will ask confirmation before deleting operation.
     *
     * @param i  int
     */
    private void confirmDelete(int i) {
        // file counter
        if (selectedFiles != null) {
            // The argument is replaced by the selection count whenever selectedFiles exists, so
            // the value passed in only matters if the list is null.
            i = selectedFiles.size();
        }
        // formatting the tip dialog to show the number of files selected
        String format = getString(R.string.confir_delete);
        // The "%%" placeholder in the string resource is replaced by the count; with three files
        // selected the message shows "3" there. replaceAll takes a regular expression, and "%%"
        // has no special characters in one.
        String message = format.replaceAll("%%", "" + i);
        dialog = new TipDialog(this.activity, message, true, true) {
            @Override
            public void onPositiveClick() {
                // The order matters. The disk pass reads selectedFiles and clears the selected
                // flag of operate CSVs. The list pass then removes whatever is still flagged. Only
                // after both is selectedFiles emptied.
                deleteSelectedFiles();
                removeSelectedFromGroups();
                if (selectedFiles != null) {
                    // clearing up the file as deleted
                    selectedFiles.clear();
                }
                ShowLogActivity.this.dialog.dismiss();
            }

            /**
             * it will delete file in list for group
             */
            private void removeSelectedFromGroups() {
                if (groups != null && groups.size() > 0) {
                    for (int i = 0; i < groups.size(); i++) {
                        for (int j = 0; j < groups.get(i).getFiles().size(); j++) {
                            if (groups.get(i).getFiles().get(j).getSelected()) {
                                groups.get(i).getFiles().remove(j);
                                // stay on the same index after the removal
                                j--;
                            }
                        }
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            /**
             * delete the file from the local storage
             */
            private void deleteSelectedFiles() {
                if (selectedFiles != null && selectedFiles.size() > 0) {
                    // set when an operate log file was skipped
                    boolean skippedOperateLog = false;
                    for (int i = 0; i < selectedFiles.size(); i++) {
                        FileInfo fileInfo = selectedFiles.get(i);
                        File file = new File(fileInfo.getFilePath());
                        // operate log files are not deleted
                        if (deselectIfOperateCsv(fileInfo.getFilePath())) {
                            skippedOperateLog = true;
                            continue;
                        }
                        if (FileUtils.deleteFile(file)) {
                            LogUtils.reportSuccess("delete file :" + selectedFiles.get(i).getName());
                        }
                    }
                    // tell the user that operate log files cannot be deleted
                    if (skippedOperateLog) {
                        ToastUtil.showToast(getResources().getString(R.string.opera_log_file_noew_allow_delete));
                    }
                }
            }
        };
        // cancel on touch outside
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * If the path is an operate log CSV file, every selected operate log CSV file is deselected.
     *
     * @param path  String
     * @return boolean true if the path is an operate log CSV file
     */
    private boolean deselectIfOperateCsv(String path) {
        if (isOperateCsv(path)) {
            // for the selected groups files which contains opera file , update the state to false for selected files
            for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
                for (int fileIndex = 0; fileIndex < groups.get(groupIndex).getFiles().size(); fileIndex++) {
                    if (isOperateCsv(groups.get(groupIndex).getFiles().get(fileIndex).getFilePath())
                        && groups.get(groupIndex).getFiles().get(fileIndex).getSelected()) {
                        groups.get(groupIndex).getFiles().get(fileIndex).setSelected(false);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * checking if the file is operate.csv file or not
     *
     * @param path  String
     * @return boolean
     */
    private boolean isOperateCsv(String path) {
        return DeviceCapabilityService.containsText(path, "operate_") && path.endsWith(".csv");
    }

    /**
     * for dismissing the dialog
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * initializing the data for the log file.
     */
    private void initData() {
        showingLogList = new ArrayList<>();
        Intent intent = getIntent();
        // Both extras are read under the keys as spelled here, so the caller must use the same
        // spelling. The list may be null; then totalSize stays 0 and nothing passed in counts
        // toward the limit.
        showingLogList = (List<FileInfo>) intent.getSerializableExtra("showwingLogList");
        isFileManager = intent.getBooleanExtra("isFileManger", false);
        // File manager mode shows the delete and send bar and hides confirm; select mode shows
        // only confirm.
        if (isFileManager) {
            // for the file manager
            titleView.setText(getResources().getString(R.string.title_activity_file_manager));
            bottomBar.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
        } else {
            titleView.setText(getResources().getString(R.string.log_select));
            bottomBar.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
        }
        if (showingLogList != null) {
            computeTotalSize(showingLogList);
        }
        checkedNames = new HashMap<>();
        cachedLogs = new ArrayList<FileInfo>();
        documentLogs = new ArrayList<FileInfo>();
        operateLogs = new ArrayList<FileInfo>();

        // load and group the log files
        loadLogFiles();
        logHelper = StoragePathManager.getInstance();
        logHelper.startScan(getApplicationContext());
        // disable the default indicator
        listView.setGroupIndicator(null);
        // sort the files of each group, newest first
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                // Sorting runs after the folders were merged, so each display group is ordered as
                // a whole.
                Collections.sort(groups.get(i).getFiles(), new FileTimeComparator());
            }
        }
        // The adapter must be created after loadLogFiles has replaced groups, otherwise it would
        // hold the unmerged list.
        adapter = new LogListAdapter(groups, activity);
        listView.setAdapter(adapter);
        int groupCount = adapter.getGroupCount();
        // expand all groups
        for (int gP = 0; gP < groupCount; gP++) {
            listView.expandGroup(gP);
        }
        // listen for child clicks
        listView.setOnChildClickListener(this);
    }

    // merge the group having same name
    private void mergeGroup(ArrayList<FileGroup> newGroups, FileGroup group, String name) {
        boolean groupFound = false;
        // if group found
        for (int i = 0; i < newGroups.size(); i++) {
            if (newGroups.get(i).getName().equals(name)) {
                newGroups.get(i).getFiles().addAll(group.getFiles());
                groupFound = true;
                break;
            }
        }
        // group not found
        if (!groupFound) {
            // The first group found for a display name is reused as the merged group and renamed.
            // Files of later groups with that name are appended to its own file list.
            group.setName(name);
            newGroups.add(group);
        }
    }

    /**
     * load files according to the list of the logs
     */
    private void loadLogFiles() {
        MyApplication.getInstance();
        String fileStorePath = MyApplication.getFileStorePath(this, false, true);
        LogUtils.logInfo("fileStorePath:" + fileStorePath);

        String logPath = MyApplication.getInstance().getDefaultStoragePath() + "/inverterapp";
        String applicationLogPath = MyApplication.getInstance().getDefaultStoragePath() + "/inverterapp/appLog";

        // Three sources are scanned: the file store path, the appLog folder under the storage
        // root, and the app's internal files directory. Group names from all three are matched
        // against the map below.
        groups.addAll(FileUtils.buildFileTree(fileStorePath, null));
        groups.addAll(FileUtils.buildFileTree(applicationLogPath, null));
        groups.addAll(FileUtils.buildFileTree(null, MyApplication.getInstance().getFilesDir()));

        // log the groups and files found
        for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
            LogUtils.logMessage("fileTypeList" + groupIndex + ":" + groups.get(groupIndex).getName());
            List<FileInfo> fileList = groups.get(groupIndex).getFiles();
            for (int fileIndex = 0; fileIndex < fileList.size(); fileIndex++) {
                LogUtils.logMessage("fileList" + fileIndex + ":" + fileList.get(fileIndex).getFilePath());
            }
        }

        // folder names mapped to the displayed group names
        Map<String, String> map = new HashMap<String, String>();
        map.put("sun2000app_download", this.getString(R.string.device_log));
        map.put("SiteTest", this.getString(R.string.device_log));
        map.put("document", this.getString(R.string.app_log));
        map.put("log", this.getString(R.string.app_log));
        map.put("frameLog", this.getString(R.string.app_log));
        map.put("operateLog", this.getString(R.string.app_log));
        map.put("sun2000Log", this.getString(R.string.device_log));
        map.put("plc", this.getString(R.string.device_log));
        map.put("csv", this.getString(R.string.device_log));
        map.put("sun2000", this.getString(R.string.device_log));
        map.put("sun8000", this.getString(R.string.device_log));
        map.put("pid", this.getString(R.string.device_log));
        map.put("smartlogger", this.getString(R.string.device_log));
        map.put("command", this.getString(R.string.device_log));
        ArrayList<FileGroup> newGroups = new ArrayList<>();
        // filter the groups and merge them by display name
        for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
            FileGroup group = groups.get(groupIndex);
            // Files whose names contain "feedback" are dropped from the operateLog group. The
            // document group keeps only names containing ".txt" or "operate_". Both filters run
            // before the empty check below, so a group emptied by them is not shown.
            if (group.getName().equals("operateLog")) {
                List<FileInfo> backupFiles = new ArrayList<>();
                for (FileInfo file : group.getFiles()) {
                    if (!file.getName().contains("feedback")) {
                        backupFiles.add(file);
                    }
                }
                group.setFiles(backupFiles);
            } else if (group.getName().equals("document")) {
                List<FileInfo> backupFiles = new ArrayList<>();
                for (FileInfo file : group.getFiles()) {
                    if (DeviceCapabilityService.containsText(file.getName(), ".txt")
                        || DeviceCapabilityService.containsText(file.getName(), "operate_")) {
                        backupFiles.add(file);
                    }
                }
                group.setFiles(backupFiles);
            }
            // Only groups whose name is a key of the map survive, and empty ones are dropped.
            // Groups mapping to the same display name are merged, so all device folders end up in
            // one device log group and all app folders in one app log group.
            if (group.getFiles().size() != 0 && map.containsKey(group.getName())) {
                mergeGroup(newGroups, group, map.get(group.getName()));
            }
        }
        // From here on the field points at the merged list. The adapter is built afterwards and
        // keeps this same list object, so removals done through groups are what the adapter shows.
        groups = newGroups;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        onChildSelected(view, groupPosition, childPosition);
        return false;
    }

    /**
     * onChildSelected to select the child from the current list
     *
     * @param view  View
     * @param groupPosition  int
     * @param childPosition  int
     */
    private void onChildSelected(View view, int groupPosition, int childPosition) {
        // Each toggle does nothing unless its mode matches isFileManager, so exactly one of the
        // two acts on the clicked file. File manager mode has no size limit.
        toggleFileManagerSelection(groupPosition, childPosition);
        // select file stored in the list
        toggleNormalSelection(groupPosition, childPosition);
        // selectedFiles is rebuilt from the selected flags rather than updated in place. It
        // therefore follows group order and cannot hold duplicates.
        if (selectedFiles != null) {
            selectedFiles.clear();
        }
        // update the selected files list
        collectSelected();
        // The confirm button is only clickable while at least one file is selected.
        if (selectedFiles != null && selectedFiles.size() > 0) {
            // the confirm button color
            confirmButton.setBackgroundColor(getResources().getColor(R.color.color_blue));
            confirmButton.setClickable(true);
        } else {
            confirmButton.setBackgroundColor(getResources().getColor(R.color.color_light_blue_d));
            confirmButton.setClickable(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Collects all selected files into the selection list.
     */
    private void collectSelected() {
        if (groups != null) {
            for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
                for (int fileIndex = 0; fileIndex < groups.get(groupIndex).getFiles().size(); fileIndex++) {
                    if (groups.get(groupIndex).getFiles().get(fileIndex).getSelected() && selectedFiles != null) {
                        selectedFiles.add(groups.get(groupIndex).getFiles().get(fileIndex));
                    }
                }
            }
        }
    }

    /**
     * Normal file selection.
     *
     * @param groupPosition  int
     * @param childPosition  int
     */
    private void toggleNormalSelection(int groupPosition, int childPosition) {
        if (!isFileManager && groups != null) {
            String size = groups.get(groupPosition).getFiles().get(childPosition).getSize();
            // currentFileSize must be set before either branch. Deselecting subtracts the size
            // that was added on selection, as long as the file's size label is unchanged.
            currentFileSize = parseSizeBytes(size);
            if (groups.get(groupPosition).getFiles().get(childPosition).getSelected()) {
                selectedSize = selectedSize - currentFileSize;
                groups.get(groupPosition).getFiles().get(childPosition).setSelected(false);
            } else {
                // select with size
                selectWithSizeLimit(groupPosition, childPosition);
            }
        }
    }

    /**
     * Selects the file unless the total size would be more than 20 MB, in which case a toast message
     * is displayed.
     *
     * @param groupPosition  int
     * @param childPosition  int
     */
    private void selectWithSizeLimit(int groupPosition, int childPosition) {
        // This relies on toggleNormalSelection having just stored this file's size in
        // currentFileSize. The checked sum is the files passed in showingLogList plus every file
        // selected here. Example: 15 MB passed in, 4 MB selected, plus a 3 MB file; if the
        // formatted total reads 22 MB it is above 20, so the file stays unselected and
        // selectedSize returns to 19 MB.
        selectedSize += currentFileSize;
        String totalFileSize = FileUtils.formatFileSize((long) (selectedSize + totalSize));
        // The limit is checked when the formatted total ends in "MB"; a total in "GB" is always
        // above it, and with any other suffix the file is selected without a check.
        if (totalFileSize.endsWith("MB")) {
            // This local totalSize shadows the field of the same name. It holds the number before
            // the "MB" suffix, while the field stays in bytes.
            Double totalSize = Double.valueOf(Double.parseDouble(totalFileSize.substring(0, totalFileSize.length() - 2)));
            // the error message
            if (totalSize > 20) {
                ToastUtil.showToast(getResources().getString(R.string.log_more_add));
                selectedSize -= currentFileSize;
                groups.get(groupPosition).getFiles().get(childPosition).setSelected(false);
            } else {
                groups.get(groupPosition).getFiles().get(childPosition).setSelected(true);
            }
        } else if (totalFileSize.endsWith("GB")) {
            ToastUtil.showToast(getResources().getString(R.string.log_more_add));
            selectedSize -= currentFileSize;
            groups.get(groupPosition).getFiles().get(childPosition).setSelected(false);
        } else {
            groups.get(groupPosition).getFiles().get(childPosition).setSelected(true);
        }
    }

    /**
     * Toggles the selection of a file in file manager mode.
     *
     * @param groupPosition  int
     * @param childPosition  int
     */
    private void toggleFileManagerSelection(int groupPosition, int childPosition) {
        if (isFileManager && groups != null) {
            if (groups.get(groupPosition).getFiles().get(childPosition).getSelected()) {
                groups.get(groupPosition).getFiles().get(childPosition).setSelected(false);
            } else {
                groups.get(groupPosition).getFiles().get(childPosition).setSelected(true);
            }
        }
    }

    /**
     * File size  converted to the bytes.
     *
     * @param sizeValue  String
     * @return Double
     */
    private Double parseSizeBytes(String sizeValue) {
        // Converts a size label to bytes, 1024 per step. "512B" gives 512.0, "1.5KB" gives 1536.0,
        // "2MB" gives 2097152.0. A label not ending in B, KB or MB is read as GB with a
        // two-character suffix. A label that is not a number throws NumberFormatException.
        if (sizeValue.endsWith("B") && !sizeValue.endsWith("KB") && !sizeValue.endsWith("MB")
            && !sizeValue.endsWith("GB")) {
            return Double.parseDouble(sizeValue.substring(0, sizeValue.length() - 1));
        } else if (sizeValue.endsWith("KB")) {
            return Double.parseDouble(sizeValue.substring(0, sizeValue.length() - 2)) * 1024;
        } else if (sizeValue.endsWith("MB")) {
            return Double.parseDouble(sizeValue.substring(0, sizeValue.length() - 2)) * 1024 * 1024;
        } else {
            return Double.parseDouble(sizeValue.substring(0, sizeValue.length() - 2)) * 1024 * 1024 * 1024;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event finishes the activity; key repeats are ignored. Every key is
        // reported as handled because true is returned.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
            finish();
        }
        return true;
    }

    /**
     * It will convert the Units to bytes and add the size of the file.
     *
     * @param unfilteredLogs  List<FileInfo>
     */
    private void computeTotalSize(List<FileInfo> unfilteredLogs) {
        totalSize = 0.0;
        // Uses the same units as parseSizeBytes. A size whose suffix matches none of B, KB, MB or
        // GB adds nothing instead of being read as GB. The sum is reset first, so a second call
        // does not add on top of the first.
        for (int i = 0; i < unfilteredLogs.size(); i++) {
            if (unfilteredLogs.get(i).getSize().endsWith("B") && !unfilteredLogs.get(i).getSize().endsWith("KB")
                && !unfilteredLogs.get(i).getSize().endsWith("MB") && !unfilteredLogs.get(i).getSize().endsWith("GB")) {
                String sizeString = unfilteredLogs.get(i).getSize().substring(0, unfilteredLogs.get(i).getSize().length() - 1);
                totalSize += Double.parseDouble(sizeString);
            } else if (unfilteredLogs.get(i).getSize()
                .substring(unfilteredLogs.get(i).getSize().length() - 2, unfilteredLogs.get(i).getSize().length())
                .equals("KB")) {
                String sizeString = unfilteredLogs.get(i).getSize().substring(0, unfilteredLogs.get(i).getSize().length() - 2);
                totalSize += Double.parseDouble(sizeString) * 1024;
            } else if (unfilteredLogs.get(i).getSize()
                .substring(unfilteredLogs.get(i).getSize().length() - 2, unfilteredLogs.get(i).getSize().length())
                .equals("MB")) {
                String sizeString = unfilteredLogs.get(i).getSize().substring(0, unfilteredLogs.get(i).getSize().length() - 2);
                totalSize += Double.parseDouble(sizeString) * 1024 * 1024;
            } else if (unfilteredLogs.get(i).getSize()
                .substring(unfilteredLogs.get(i).getSize().length() - 2, unfilteredLogs.get(i).getSize().length())
                .equals("GB")) {
                String sizeString = unfilteredLogs.get(i).getSize().substring(0, unfilteredLogs.get(i).getSize().length() - 2);
                totalSize += Double.parseDouble(sizeString) * 1024 * 1024 * 1024;
            }
        }
    }

    /**
     * Returns whether all files of the group are selected.
     *
     * @param groupPosition  int
     * @return boolean
     */
    private boolean isGroupAllSelected(int groupPosition) {
        if (groupPosition >= groups.size()) {
            return false;
        }
        // An empty group leaves allSelected at true, so a group whose files were all deleted shows its
        // check box as selected. A position past the end gives false.
        boolean allSelected = true;
        List<FileInfo> fileList = groups.get(groupPosition).getFiles();
        for (int i = 0; i < fileList.size(); i++) {
            if (!fileList.get(i).getSelected()) {
                allSelected = false;
                break;
            } else {
                allSelected = true;
            }
        }
        return allSelected;
    }

    /**
     * sets the selection of the file
     *
     * @param selected  boolean
     * @param groupPosition  int
     */
    private void setGroupSelected(boolean selected, int groupPosition) {
        // A position past the end changes nothing.
        if (groupPosition >= groups.size()) {
            return;
        }
        List<FileInfo> fileList = groups.get(groupPosition).getFiles();
        for (int i = 0; i < fileList.size(); i++) {
            fileList.get(i).setSelected(selected);
        }
    }

    /**
     * Sets the selection of the group's files in select mode, keeping the size limit and sum.
     *
     * @param selected  boolean
     * @param groupPosition  int
     */
    private void setGroupSelectedWithLimit(boolean selected, int groupPosition) {
        if (groupPosition >= groups.size()) {
            return;
        }
        List<FileInfo> fileList = groups.get(groupPosition).getFiles();
        for (int i = 0; i < fileList.size(); i++) {
            if (fileList.get(i).getSelected() != selected) {
                toggleNormalSelection(groupPosition, i);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (selectedFiles != null) {
            selectedFiles.clear();
        }
        super.onDestroy();
    }

    /**
     * Internal comparator to sort by time
     */
    private class FileTimeComparator implements Comparator {
        @Override
        public int compare(Object objectOne, Object objectTwo) {
            return compareByModifiedTime((FileInfo) objectOne, (FileInfo) objectTwo);
        }

        public int compareByModifiedTime(FileInfo left, FileInfo right) {
            File fileLeft = new File(left.getFilePath());
            File fileRight = new File(right.getFilePath());
            // Newer files come first. File.lastModified gives 0 for a path that does not exist, so
            // such entries sink to the end of the group.
            if (fileLeft.lastModified() < fileRight.lastModified()) {
                return 1;
            } else if (fileLeft.lastModified() > fileRight.lastModified()) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Adapter class for the ExpandableListView
     */
    private class LogListAdapter extends BaseExpandableListAdapter {
        private List<FileGroup> groups;

        private Context context;

        /**
         * A Handler built without a Looper binds to the thread that creates the adapter. Here that
         * is the main thread via onCreate, so notifyDataSetChanged runs there.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                notifyDataSetChanged();
            }
        };

        /**
         * constructor of the Log Adapter which assign to the group
         *
         * @param groups  List<FileGroup>
         * @param context  Context
         */
        public LogListAdapter(List<FileGroup> groups, Context context) {
            this.groups = groups;
            this.context = context;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).getFiles().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
            ChildViewHolder holder = null;
            FileInfo file = groups.get(groupPosition).getFiles().get(childPosition);
            if (convertView == null) {
                holder = new ChildViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.child_list_item, null);
                // selection icon
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.item_select);
                // name of the file
                holder.nameText = (TextView) convertView.findViewById(R.id.name_file);
                // size of the file
                holder.sizeText = (TextView) convertView.findViewById(R.id.size_file);
                // availing the last modified date
                holder.timeText = (TextView) convertView.findViewById(R.id.time_file);
                // the relative layout
                holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rl_child);
                ShowLogActivity.this.themeHelper.adjustView(holder.rowLayout);
                // set the tag
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            if (holder != null && file != null) {
                holder.groupIndex = groupPosition;
                holder.childIndex = childPosition;
                // set the name to the text view
                holder.nameText.setText(file.getName());
                // set the size
                holder.sizeText.setText(file.getSize());
                // set the last modified date
                holder.timeText.setText(file.getFileModify());
                // Rows are recycled, so both icon states are set on every bind. Setting only one
                // would leave the previous file's icon on a reused row.
                if (file.getSelected()) {
                    // the file is selected
                    holder.selectIcon.setBackgroundResource(R.drawable.file_select);
                } else {
                    // file unselected
                    holder.selectIcon.setBackgroundResource(R.drawable.file_unselect);
                }
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).getFiles().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition).getName();
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A new group row is inflated every time and convertView is ignored, so the listener
            // and tag always match the current position.
            GroupViewHolder holder = new GroupViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.log_title_lay, null);
            holder.titleText = (TextView) convertView.findViewById(R.id.title_text);
            holder.parentLayout = (LinearLayout) convertView.findViewById(R.id.ll_parent);
            holder.expandIcon = (ImageView) convertView.findViewById(R.id.iv_expend);
            holder.backLine = (LinearLayout) convertView.findViewById(R.id.ll_back_line);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.title_check_box_view);
            holder.checkBox.setOnClickListener(ShowLogActivity.this);
            // The position is stored as a string because onClick casts the tag to String and
            // parses it.
            holder.checkBox.setTag("" + groupPosition);
            ShowLogActivity.this.themeHelper.adjustView(holder.parentLayout);
            convertView.setTag(holder);
            // The separator line is hidden above the first group only.
            if (groupPosition == 0) {
                holder.backLine.setVisibility(View.GONE);
            } else {
                holder.backLine.setVisibility(View.VISIBLE);
            }
            // set the text view
            holder.titleText.setText(groups.get(groupPosition).getName());
            if (!isExpanded) {
                holder.expandIcon.setBackgroundResource(R.drawable.expend_right_blue);
            } else {
                holder.expandIcon.setBackgroundResource(R.drawable.expend_down_blue);
            }
            // for the check box view
            if (isGroupAllSelected(groupPosition)) {
                holder.checkBox.setBackgroundResource(R.drawable.file_select);
            } else {
                holder.checkBox.setBackgroundResource(R.drawable.file_unselect);
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, and positions shift when files are removed, so they are not
            // stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        private void refreshList() {
            handler.sendEmptyMessage(0);
        }

        // view container for the child element
        class ChildViewHolder {
            private ImageView selectIcon = null;

            private TextView nameText = null;

            private TextView sizeText = null;

            private TextView timeText = null;

            private RelativeLayout rowLayout = null;

            int groupIndex;

            int childIndex;
        }
    }
}
