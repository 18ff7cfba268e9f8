/*
 * Shows the update packages available for the first device in the application's device list, lets
 * the user pick one and passes it on to the update confirmation screen. onCreate reads the "type"
 * extra, takes the first device, builds the views and calls loadUpdatePackages. That method runs
 * on a background thread: it checks one register, works out the device characteristic code,
 * fetches the package info bytes through readPackageBytes and splits them in parsePackageBytes.
 * packageList and packageMaps are filled in the same order, so one index refers to the same
 * package in both. The handler then attaches the adapter, and onClick forwards whichever map row
 * is marked "isSelect".
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.PackageInfoQuery;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.UpdateInfoBean;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.HexConvertUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmartLoggerDeviceUpdatePackage extends BaseActivity {
    /**
     * Characteristic code resolved for the chosen device. It is static, so it outlives the
     * activity, and it is reset to "" only when the first register read succeeds.
     */
    private static String typeCode = "";

    // device type number -> device characteristic code
    private static final Map<String, String> typeNoCodeMap = new HashMap<String, String>() {{
        // Several type numbers share one code: 32774 and 32778 both give "0x1005", and 33856,
        // 32783 and 32784 all give "0X1009". The case of the prefix differs between entries, and
        // the string is passed on exactly as written.
        put("32771", "0x1002");
        put("32772", "0x1003");
        put("32774", "0x1005");
        put("32778", "0x1005");
        put("33856", "0X1009");
        put("33036", "0x810C");
        put("33037", "0x810D");
        put("36864", "0x1008");

        put("32779", "0x1006");
        put("32781", "0x1007");
        put("32783", "0X1009");
        put("32784", "0X1009");
        put("32786", "0x1010");
        put("32788", "0x1011");
        put("32790", "0x1011");
        put("32791", "0x1012");

        put("34816", "0x2000");
        put("34832", "0x2010");
        put("34848", "0x2020");
        put("34864", "0x2100");
        put("40976", "0x3000");
        put("40977", "0x3001");
    }};

    private Activity activity = null;

    private TextView titleView = null;

    private ImageView backButton = null;
    private TextView noPackageTip = null;

    private RelativeLayout nextLayout = null;
    private TextView nextTextView = null;
    private MyListView deviceList = null;
    /**
     * Created in onCreate before loadUpdatePackages runs, so readPackageBytes can use it from the
     * worker thread.
     */
    private PackageInfoQuery packageHelper;
    private int deviceType;
    // 选中的设备信息
    private DeviceInfo chosenDevice = null;
    /**
     * One map per entry of packageList, at the same index; the "isSelect" key holds the selection
     * state that the adapter and getSelectedPackage read.
     */
    private List<Map<String, String>> packageMaps = new ArrayList<Map<String, String>>();
    private UpdateInfoBean selectedPackage = null;
    private List<UpdateInfoBean> packageList = new ArrayList<UpdateInfoBean>();
    private PackageListAdapter packageAdapter = null;

    /**
     * Receives results from the worker thread: what 1 means packages were parsed and the adapter
     * can be attached; what 2 means no usable package data, which shows a toast and the
     * empty-state tip. Any other value is ignored.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            try {

                if (1 == msg.what) {
                    packageAdapter = new PackageListAdapter(activity);
                    deviceList.setAdapter(packageAdapter);
                    ProgressUtil.hideProgress();
                } else if (2 == msg.what) {
                    ToastUtil.showToast(getResources().getString(R.string.nozip));
                    noPackageTip.setVisibility(View.VISIBLE);
                    ProgressUtil.hideProgress();
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception moreDevice:" + e.getMessage());
            }
        }
    };

    /**
     * The "type" extra must be a decimal integer string, because it is parsed directly and later
     * sent on as deviceType + "".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_logger_update_activity_updatepacage_select);

        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        deviceType = Integer.parseInt(type);

        // 获取所有被选中的设备
        if ((MyApplication.getDeviceInfoList() != null) && (MyApplication
                .getDeviceInfoList()
                .size()
                > 0)) {
            // Only the first device in the shared list is used; if the list is null or empty,
            // chosenDevice stays null and loadUpdatePackages shows a toast and stops.
            chosenDevice = MyApplication.getDeviceInfoList().get(0);
        }
        activity = this;
        initViews();
        if (null == packageHelper) {
            packageHelper = new PackageInfoQuery();
        }
        loadUpdatePackages();

    }

    /**
     * The title, back button and next button sit inside the included head layout, so they are
     * looked up through head_layout_id; the skip control in that header is hidden.
     */
    private void initViews() {
        LinearLayout mainLayout = (LinearLayout) this.findViewById(R.id.main_layout);

        LayoutUtil.adaptLayout(mainLayout);
        titleView = (TextView) this.findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(this.getResources().getString(R.string.selecte_updatefile));

        backButton = (ImageView) this.findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        RelativeLayout skipLayout = (RelativeLayout) this.findViewById(R.id.head_layout_id).findViewById(R.id.skip_layout);
        skipLayout.setVisibility(View.GONE);

        noPackageTip = (TextView) findViewById(R.id.no_package_tip);

        nextLayout = (RelativeLayout) this.findViewById(R.id.head_layout_id).findViewById(R.id.next_skip_layout);
        nextTextView = (TextView) this.findViewById(R.id.head_layout_id).findViewById(R.id.next_skip_textview);
        nextTextView.setText(this.getResources().getString(R.string.esn_next_str));

        deviceList = (MyListView) this.findViewById(R.id.device_list);
        deviceList.setPullRefreshEnable(false);
        deviceList.setPullLoadEnable(false);
        deviceList.setDivider(null);

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row position is reduced by one before it indexes packageMaps, so row
                // 1 maps to entry 0.
                toggleSelection(position - 1);
            }
        });

        backButton.setOnClickListener(this);
        nextLayout.setOnClickListener(this);
    }

    /**
     * Does all register and package I/O off the UI thread and reports the result through the
     * handler.
     */
    private void loadUpdatePackages() {
        if (chosenDevice == null) {
            ToastUtil.showToast(getResources().getString(R.string.check_one_device));
            return;
        }
        new Thread() {
            @Override
            public void run() {
                ProgressUtil.showProgress(activity.getResources().getString(R.string.get_upgrade_package), false);
                InverterConfig.setLoading(true, 112);
                Object reg = null;
               // Reads one register at 40811. Only a successful read whose data is exactly "1"
               // continues to package lookup; a failed read shows the no_udisk toast, and any
               // other value ends without a message.
               RegisterData usbData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(SmartLoggerDeviceUpdatePackage.this, 40811,
                        1, 1, 1);

                LogUtils.logInfo("##### isUDiskInsert()= " + usbData);
                if ((usbData != null) && usbData.isSuccess()) {
                    // Cleared first, so a code from an earlier run cannot survive when no new code
                    // is resolved.
                    typeCode = "";
                    byte[] updateInfo = null;
                    if ("1".equals(usbData.getData())) {
                        DeviceInfo deviceInfo;
                        deviceInfo = chosenDevice;

                        if (deviceInfo != null) {
                            String stringInfo = "";
                            LogUtils.logInfo("##### chooseDevice = " + deviceInfo);
                            LogUtils.logInfo("##### getDeviceTypeNo() =" + deviceInfo.getDeviceTypeNo());
                            LogUtils.logInfo("##### getDeviceNum() =" + deviceInfo.getDeviceNum());
                            LogUtils.logInfo("##### getSoftWareVersion() =" + deviceInfo.getDeviceSoftVersion());

                            // A device number of "0" skips the type lookup and uses the fixed code
                            // "0X8104". stringInfo then stays "", so the fallback in
                            // readPackageBytes does not apply.
                            if (deviceInfo.getDeviceNum().equals("0")) {
                                typeCode = "0X8104";
                            } else {
                                stringInfo = deviceInfo.getDeviceTypeNo();
                                LogUtils.logInfo("######## typeNo= "
                                        + stringInfo);
                                if (!TextUtils.isEmpty(stringInfo)) {
                                    // Only type 33856 asks the device itself for its code. Every
                                    // other type number goes straight to typeNoCodeMap, and an
                                    // unmapped number gives null, which ends the load below.
                                    if ("33856".equals(stringInfo)) {
                                        int head = FrameHead.getHead();

                                        try {
                                            // The device number becomes the frame head for the
                                            // next read; if it is not numeric, the current head
                                            // from FrameHead.getHead() is kept.
                                            head = Integer.parseInt(deviceInfo
                                                    .getDeviceNum());
                                        } catch (NumberFormatException e) {
                                            LogUtils.logInfo("" + e.toString());
                                        }

                                        FrameHead.setHead((byte) head);
                                        reg = new RegisterReader2()
                                                .readRegisterByAddress(
                                                        SmartLoggerDeviceUpdatePackage.this,
                                                        30110, 1, 1, 1);
                                        // The head is set back to 0 right after the read, whatever
                                        // value it had before.
                                        FrameHead.setHead((byte) 0);
                                        if ((reg != null)
                                                && ((RegisterData) reg)
                                                .isSuccess()) {
                                            // A successful read of register 30110 supplies the
                                            // code as the device reports it; otherwise the table
                                            // value for 33856 is used.
                                            typeCode = ((RegisterData) reg)
                                                    .getData();
                                            LogUtils.logInfo("typeCode:"
                                                    + typeCode);
                                        } else {
                                            typeCode = typeNoCodeMap
                                                    .get(stringInfo);
                                        }
                                    } else {
                                        typeCode = typeNoCodeMap
                                                .get(stringInfo);
                                    }
                                }
                            }
                            // Published before the empty check, so MyApplication.publicValue also
                            // receives an empty or null code.
                            MyApplication.publicValue = typeCode;
                            LogUtils.logInfo("dev ######## typeCode= "
                                    + typeCode);
                            // With no code there is nothing to query: the progress is hidden and
                            // neither handler message is sent.
                            if (TextUtils.isEmpty(typeCode)) {
                                ProgressUtil.hideProgress();
                                return;
                            }

                            updateInfo = readPackageBytes(typeCode, stringInfo, deviceInfo);

                            // Valid data must be a whole number of 29-byte entries. For example,
                            // 58 bytes is accepted, but 57 bytes or null sends message 2.
                            if ((updateInfo == null) || ((updateInfo.length % 29) != 0)) {
                                if (handler != null) {
                                    handler.sendEmptyMessage(2);
                                }
                                LogUtils.logMessage("get the log content fail,strLen");
                            } else {
                                parsePackageBytes(updateInfo, typeCode, deviceInfo);
                            }
                        } else {
                            LogUtils.logInfo("select device is null!");
                        }
                    }
                } else {
                    ToastUtil.showToast(getResources().getString(R.string.no_udisk));
                }
                // Reached on every path except the early return for an empty code, so the progress
                // indicator is closed after any outcome.
                ProgressUtil.hideProgress();
            }
        }.start();
    }

    /**
     * Queries package info for the code and tries once more if the first result is null. If the
     * result is still null or not a multiple of 29 bytes, and the type number is 32772, 32774 or
     * 32778 with a software version containing a space, it queries again with "0x1003" and returns
     * that result instead.
     */
    private byte[] readPackageBytes(String typeCode, String stringInfo, DeviceInfo deviceInfo) {
        byte[] logArr;
        logArr = packageHelper.queryPackageInfo(activity, typeCode);
        if (logArr != null) {
            LogUtils.logMessage("get the log content logArr:" + HexConvertUtil.bytesToSpacedHexUpper(logArr));
        } else {
            logArr = packageHelper.queryPackageInfo(activity, typeCode);
            LogUtils.logMessage("####### result is null");
        }
        // stringInfo is never null here, because the caller starts it as "" and replaces it only
        // with a value that passed TextUtils.isEmpty.
        if ((logArr == null || ((logArr.length % 29) != 0)) && (stringInfo.equals("32772")
                || stringInfo.equals("32774") || stringInfo.equals("32778"))) {
            String packageVersion = deviceInfo.getDeviceSoftVersion();

            if (!TextUtils.isEmpty(packageVersion) && packageVersion.contains(" ")) {
                logArr = packageHelper.queryPackageInfo(activity, "0x1003");
            }
        }
        return logArr;

    }


    // each package entry is 29 bytes: type(1), version(20), size(4), crc(2), rest unused
    private void parsePackageBytes(byte[] updateInfo, String typeCode, DeviceInfo deviceInfo) {
        // Splits the buffer into fixed 29-byte records, fills one UpdateInfoBean per record, then
        // builds the display maps and posts message 1. Any exception is logged; in that case no
        // message is sent and the progress is closed by the caller.
        try {
            // For 87 bytes this gives 3 entries, starting at offsets 0, 29 and 58.
            int packageNum = updateInfo.length / 29;
            LogUtils.logMessage("Get the package content");
            int i;
            // The scratch buffers are reused for every entry; each field is turned into a string
            // before the next entry overwrites them, except the crc array, which is passed to
            // setCrc as it is.
            byte[] byte29 = new byte[29];
            byte[] byte20 = new byte[20];
            byte[] byte4 = new byte[4];
            byte[] byte2 = new byte[2];
            for (i = 0; i < packageNum; i++) {
                System.arraycopy(updateInfo, i * 29, byte29, 0, 29);
                UpdateInfoBean pack = new UpdateInfoBean();
                LogUtils.logInfo("bean " + i + "]PackageType= " + byte29[0]);
                // The type byte is stored as its signed decimal value, so a byte above 127 shows
                // as a negative number.
                pack.setPackageType(byte29[0] + "");

                System.arraycopy(byte29, 1, byte20, 0, 20);
                LogUtils.logInfo("bean " + i + "]PackageVersion byte2HexStr= " + HexConvertUtil.bytesToSpacedHexUpper(byte20));
                LogUtils.logInfo("bean " + i + "]PackageVersion= " + HexConvertUtil.bytesToUtf8UntilNull(byte20));
                // The version field is decoded only up to its first null byte and then trimmed, so
                // padding does not appear in the list.
                pack.setPackageVersion(HexConvertUtil.bytesToUtf8UntilNull(byte20).trim());

                System.arraycopy(byte29, 21, byte4, 0, 4);
                LogUtils.logInfo("bean " + i + "]pacakgeSize= " + HexConvertUtil.bytesToSpacedHexUpper(byte4));
                LogUtils.logInfo("bean " + i + "]pacakgeSize byteToInt16= " + HexConvertUtil.bytesToDecimalString(byte4));
                pack.setPackageSize(HexConvertUtil.bytesToDecimalString(byte4));

                System.arraycopy(byte29, 25, byte2, 0, 2);
                LogUtils.logInfo("bean " + i + "]crc= " + HexConvertUtil.bytesToSpacedHexUpper(byte2));
                pack.setCrc(byte2);

                // Each bean carries the code and the logical device number, so the confirmation
                // screen gets them with the package.
                pack.setEquipChrtCode(typeCode);// 设备特征码
                pack.setLogicAddr(deviceInfo.getDeviceNum());
                packageList.add(pack);
            }
            // Called only after every entry is added, so packageMaps ends up the same length as
            // packageList.
            buildPackageMaps();
            if (handler != null) {
                handler.sendEmptyMessage(1);
            }

        } catch (Exception e2) {
            LogUtils.logInfo("update bytetoString fail: " + e2.getMessage());

        }
    }

    private void buildPackageMaps() {
        for (int i = 0; i < packageList.size(); i++) {
            Map<String, String> fileMap = new HashMap<String, String>();
            // The formatted size may use a comma as the decimal separator in some locales; it is
            // replaced so, for example, "1,5 kb" is stored as "1.5 kb".
            String size = formatPackageSize(i);
            fileMap.put("version", packageList.get(i).getPackageVersion());
            fileMap.put("Type", packageList.get(i).getPackageType());
            fileMap.put("CharactCode", packageList.get(i).getEquipChrtCode());
            fileMap.put("size", size.replace(",", "."));
            // A single package is preselected, so the user can press next without tapping it; with
            // two or more, none starts selected.
            if (packageList.size() == 1) {
                fileMap.put("isSelect", "isSelect");
            } else {
                fileMap.put("isSelect", "unSelect");
            }
            packageMaps.add(fileMap);

        }
    }

    /**
     * Sizes are in bytes. Below 1024 bytes they are shown as "b", below 1048576 bytes as "kb", and
     * from that on as "MB". For example, 1536 gives "1.5 kb" and 3145728 gives "3.0 MB".
     */
    private String formatPackageSize(int i) {
        // The size string must parse as a long. For example, 500 gives "500.0 b", and exactly
        // 1048576 gives "1.0 MB", because the megabyte ratio is then no longer below 1.
        float len = Long.parseLong(packageList.get(i).getPackageSize());

        double kiloByte = len / 1024;
        if (kiloByte < 1) {
            return new DecimalFormat("#0.0").format(len) + " b";
        }

        double megaByte = len / (1024 * 1024);
        if (megaByte < 1) {
            return new DecimalFormat("#0.0").format(kiloByte) + " kb";
        }

        return new DecimalFormat("#0.0").format(megaByte) + " MB";
    }

    /**
     * Returns the package at the first index whose map is marked "isSelect", relying on
     * packageMaps and packageList having matching indexes; null means nothing is selected.
     */
    private UpdateInfoBean getSelectedPackage() {
        if ((packageMaps == null) || packageMaps.isEmpty()) {
            return null;
        }
        for (int i = 0; i < packageMaps.size(); i++) {
            if ("isSelect".equals(packageMaps.get(i).get("isSelect"))) {
                return packageList.get(i);
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.next_skip_layout:
                // An empty list shows the no-package toast instead of moving on.
                if ((packageList == null) || packageList.isEmpty()) {
                    LogUtils.logInfo("NO Package for selected!");
                    ToastUtil.showToast(getResources().getString(R.string.nozip));
                    return;
                }
                selectedPackage = getSelectedPackage();
                if (selectedPackage != null) {
                    Intent updateFileInfo = new Intent(this, SmartLoggerDeviceUpdateConfirmActivity.class);
                    // Passes on the type received in onCreate, together with the chosen bean as a
                    // Serializable under "packageVersion".
                    updateFileInfo.putExtra("type", deviceType + "");
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("packageVersion", selectedPackage);
                    updateFileInfo.putExtras(bundle);
                    this.startActivity(updateFileInfo);

                } else {
                    LogUtils.logInfo("select Package is null!");
                    ToastUtil.showToast(getResources().getString(R.string.pelese_selecte_updatefile));
                }
                break;
            // The back button simply closes this screen.
            case R.id.back_bt:
                SmartLoggerDeviceUpdatePackage.this.finish();
                break;
            default:
                break;
        }

    }

    /**
     * Clears every row, then sets the tapped row to the opposite of its previous state. Tapping an
     * unselected row selects only that row; tapping the selected row leaves nothing selected, so
     * at most one row is ever selected.
     */
    private void toggleSelection(int position) {
        String selectStr = packageMaps.get(position).get("isSelect");
        for (int i = 0; i < packageMaps.size(); i++) {
            packageMaps.get(i).put("isSelect", "unSelect");
        }
        if (selectStr.equals("unSelect")) {
            packageMaps.get(position).put("isSelect", "isSelect");
        } else {
            packageMaps.get(position).put("isSelect", "unSelect");
        }
        packageAdapter.notifyDataSetChanged();
    }

    /**
     * Draws packageMaps directly, so toggleSelection only needs to change map values and call
     * notifyDataSetChanged.
     */
    class PackageListAdapter extends BaseAdapter {
        private Context context;

        public PackageListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            ItemViewHolder holder = null;
            // Rows are read from packageMaps by position, so this must be called only for
            // positions below getCount.
            Map<String, String> packageInfo = packageMaps.get(position);
            if (packageInfo == null) {
                return null;
            }
            // New rows are inflated once and their views cached in a holder set as the tag; reused
            // rows take the holder from that tag.
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = inflater.inflate(R.layout.smart_logger_update_update_package_select_item, null);
                bindViewHolder(convertView, holder);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            LogUtils.logInfo("packageInfo = " + packageInfo);
            String version = packageInfo.get("version");
            String size = packageInfo.get("size");
            String selectedStr = packageInfo.get("isSelect");

            // A missing or empty version or size is shown as "NA".
            if (!TextUtils.isEmpty(version)) {
                holder.versionText.setText(version);
            } else {
                holder.versionText.setText("NA");
            }

            if (!TextUtils.isEmpty(size)) {
                holder.sizeText.setText(size);
            } else {
                holder.sizeText.setText("NA");
            }

            // Only the two known markers change the checkbox image; any other value leaves what
            // the reused view showed before.
            if ("unSelect".equals(selectedStr)) {
                holder.checkBox.setImageResource(R.drawable.check_box_normal_single);
            } else if ("isSelect".equals(selectedStr)) {
                holder.checkBox.setImageResource(R.drawable.check_box_select_single);
            }
            return convertView;
        }

        // find the views and bind to the views
        private void bindViewHolder(View v, ItemViewHolder holder) {
            holder.checkBox = (ImageView) v.findViewById(R.id.radio_operator);
            holder.versionText = (TextView) v.findViewById(R.id.version_name_id);
            holder.sizeText = (TextView) v.findViewById(R.id.file_size_id);
        }

        /**
         * The row count follows packageMaps, which buildPackageMaps fills before the adapter is
         * created.
         */
        @Override
        public int getCount() {
            return packageMaps.size();
        }

        @Override
        public Object getItem(int position) {
            return packageMaps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private final class ItemViewHolder {
            private ImageView checkBox = null;
            private TextView versionText = null;
            private TextView sizeText = null;
        }

    }

}
