/*
 * Lets the user pick one upgrade package for the device passed in under the "packageVersion"
 * extra, and returns it to the caller. onCreate sets up the views and calls loadPackages. That
 * starts a worker thread which checks one register, resolves a device feature code into the static
 * typeCode, queries package info for that code and cuts the bytes into 29-byte records.
 * parsePackages fills packages, and buildPackageItems mirrors it into packageItems, index for
 * index. The handler then attaches PackageAdapter on the main thread. Taps toggle a single
 * "isSelect" flag, and the save button returns the flagged UpdateInfoBean with result code 200.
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
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.UpdateInfoBean;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.PackageInfoQuery;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmartLoggerDeviceUpdatePackage2 extends BaseActivity {
    // 设备特征码，每次加载时重新确定
    private static String typeCode = "";

    /**
     * Maps a device type number from DeviceInfo.getDeviceTypeNo to the feature code passed to
     * queryPackageInfo, and several numbers share one code. A number missing from the map yields
     * null, which loadPackages treats like an empty code, and it stops there.
     */
    private static final Map<String, String> typeCodeMap  = new HashMap<String, String>(){
        {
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
        }
    };
    /**
     * Feature code used instead of the map when the chosen device's number is "0".
     */
    private final static String CMD_CODE = "0X8104";
    private Activity activity;

    private DeviceInfo selectedDevice = null;

    private MyListView deviceList;

    /**
     * Parallel to packages: entry i describes packages.get(i) for display and carries its
     * "isSelect" or "unSelect" flag, which getSelectedPackage relies on to map back by index.
     */
    private List<Map<String, String>> packageItems = new ArrayList<Map<String, String>>(); // 用于显示的升级包列表

    private UpdateInfoBean selectedPackage = null;

    /**
     * Parsed records in the order they appear in the byte array; this class only ever appends to
     * it.
     */
    private List<UpdateInfoBean> packages = new ArrayList<UpdateInfoBean>();

    private RelativeLayout nextSkipLayout;

    private ImageView backButton;

    private TextView titleView;

    private PackageAdapter adapter = null;

    private TextView nextSkipText;

    private TextView noPackageTip;

    private PackageInfoQuery upgradeHelper;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there.
     * The loader thread sends 1 after a parse and 2 when no usable package bytes came back.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            try
            {
                if (1 == msg.what)
                {
                    // An empty list still gets an adapter, so after the toast the list is simply
                    // shown empty.
                    if (packageItems == null || (packageItems != null && packageItems.size() == 0))
                    {
                        ToastUtil.showToast(getResources().getString(R.string.no_upgrade_package));
                    }
                    // 列表显示数据
                    adapter = new PackageAdapter(activity);
                    deviceList.setAdapter(adapter);
                    ProgressUtil.hideProgress();
                }
                else if (2 == msg.what)
                {
                    // 未找到文件
                    ToastUtil.showToast(getResources().getString(R.string.nozip));
                    // Message 2 reveals the no-package tip, and no adapter is attached.
                    noPackageTip.setVisibility(View.VISIBLE);
                    ProgressUtil.hideProgress();
                }
            }
            catch (Exception e)
            {
                // Failures while updating the UI are only logged, so the screen can stay in its
                // previous state.
                LogUtils.logInfo("handler Exception moreDevice:" + e.getMessage());
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // 加载主视图
        setContentView(R.layout.smart_logger_update_activity_updatepacage_select);
        // Without extras, selectedDevice stays null and loadPackages only shows a toast. The same
        // key is used later for the returned package.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            selectedDevice = (DeviceInfo) bundle.getSerializable("packageVersion");
        }

        activity = this;

        // 初始化
        initViews();

        // Views are found first because the handler touches deviceList and noPackageTip.
        // upgradeHelper must exist before the worker thread calls readPackageBytes.
        if (upgradeHelper == null)
        {
            upgradeHelper = new PackageInfoQuery();
        }
        // 获取升级包
        loadPackages();
    }

    /**
     * 初始化视图
     */
    private void initViews(){
        LinearLayout mainLayout = findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);
        // 头布局
        titleView = findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getResources().getString(R.string.selecte_updatefile));
        // 返回按钮
        backButton = findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        RelativeLayout skipLayout = findViewById(R.id.head_layout_id).findViewById(R.id.skip_layout);
        skipLayout.setVisibility(View.GONE);

        noPackageTip = findViewById(R.id.no_package_tip);
        // 新的编辑按钮
        nextSkipLayout = findViewById(R.id.head_layout_id).findViewById(R.id.next_skip_layout);
        nextSkipText = findViewById(R.id.head_layout_id).findViewById(R.id.next_skip_textview);
        // The header's right-hand control is relabelled as the save button; its clicks reach
        // onClick under next_skip_layout.
        nextSkipText.setText(getResources().getString(R.string.esn_save_bt));

        deviceList = findViewById(R.id.device_list);
        deviceList.setPullRefreshEnable(false);
        deviceList.setPullLoadEnable(false);
        deviceList.setDivider(null);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // 点击记录
                checkPackage(position - 1);
            }

        });

        // The activity's own onClick handles both the back and save controls.
        backButton.setOnClickListener(this);
        nextSkipLayout.setOnClickListener(this);
    }

    /**
     * 从connection获取升级包信息
     */
    private void loadPackages(){
        if (selectedDevice == null)
        {
            ToastUtil.showToast(getResources().getString(R.string.check_one_device));
            return;
        }

        // Register and package queries run on this worker thread; results reach the list only
        // through handler messages.
        new Thread()
        {
            @Override
            public void run()
            {
                // 进度显示：
                ProgressUtil.showProgress(activity.getResources().getString(R.string.get_upgrade_package), false);
                // 默认短链
                InverterConfig.setLoading(true, 112);
                // Reads one register at address 40811, and only the data "1" lets loading
                // continue. A failed read shows the no_udisk toast. A successful read with any
                // other data skips straight to hiding the progress.
                RegisterData inBackWard = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(SmartLoggerDeviceUpdatePackage2.this, 40811, 1, 1, 1);

                LogUtils.logInfo("1111 ##### isUDiskInsert()= " + inBackWard);
                if (inBackWard != null && inBackWard.isSuccess())
                {
                    if ("1".equals(inBackWard.getData()))
                    {

                        DeviceInfo chooseDevice = selectedDevice;
                        if (chooseDevice != null)
                        {
                            String typeNo = "";
                            LogUtils.logInfo("##### chooseDevice = " + chooseDevice);
                            LogUtils.logInfo("##### getDeviceTypeNo() =" + chooseDevice.getDeviceTypeNo());
                            LogUtils.logInfo("##### getDeviceNum() =" + chooseDevice.getDeviceNum());
                            LogUtils.logInfo("##### getSoftWareVersion() =" + chooseDevice.getDeviceSoftVersion());
                            // A device number of "0" uses CMD_CODE directly and leaves typeNo
                            // empty, so the "0x1003" fallback in readPackageBytes can never apply
                            // to it.
                            if (chooseDevice.getDeviceNum().equals("0"))
                            {
                                typeCode = CMD_CODE;
                            }
                            else
                            {
                                typeCode = "";
                                typeNo = chooseDevice.getDeviceTypeNo();
                                LogUtils.logInfo("######## typeNo= " + typeNo);
                                if (!TextUtils.isEmpty(typeNo))
                                {
                                    // Type 33856 asks the device for its code. The frame head is
                                    // set to the device number, register 30110 is read through
                                    // RegisterReader2, and the head is set back to 0. The map is
                                    // used only if that read fails.
                                    if ("33856".equals(typeNo))
                                    {
                                        int currHead = FrameHead.getHead();
                                        try
                                        {
                                            // If the device number is not an integer, the current
                                            // head is kept. The byte cast keeps only the low 8
                                            // bits, so 300 becomes 44.
                                            currHead = Integer.parseInt(chooseDevice.getDeviceNum());
                                        }
                                        catch (NumberFormatException e)
                                        {
                                            LogUtils.logInfo("" + e.toString());
                                        }
                                        FrameHead.setHead((byte) currHead);
                                        //读取寄存器数据
                                        RegisterData regParams = new RegisterReader2()
                                                .readRegisterByAddress(SmartLoggerDeviceUpdatePackage2.this, 30110, 1, 1, 1);
                                        // The head goes to 0 here whatever value it held before
                                        // the read.
                                        FrameHead.setHead((byte) 0);
                                        if (regParams != null && regParams.isSuccess())
                                        {
                                            typeCode = regParams.getData();
                                            LogUtils.logInfo("typeCode:" + typeCode);
                                        }
                                        else
                                        {
                                            typeCode = typeCodeMap.get(typeNo);
                                        }
                                    }
                                    else
                                    {
                                        //读取到map中匹配到的特征码
                                        typeCode = typeCodeMap.get(typeNo);
                                    }
                                }
                            }
                            // Published before the emptiness check, so an empty or null code is
                            // published as well.
                            MyApplication.publicValue = typeCode;
                            LogUtils.logInfo("######## typeCode= " + typeCode);

                            // A null from the map also counts as empty. This return sends no
                            // handler message, so no adapter is attached.
                            if (TextUtils.isEmpty(typeCode))
                            {
                                ProgressUtil.hideProgress();
                                return;
                            }
                            byte[] packageArrs = readPackageBytes(typeCode, typeNo, chooseDevice);
                            // Only whole multiples of 29 bytes are parsed, so 58 bytes give 2
                            // packages. An empty array also passes, giving an empty list and the
                            // no_upgrade_package toast.
                            if (packageArrs != null && packageArrs.length % 29 == 0)
                            {
                                // 解析升级包
                                parsePackages(packageArrs, typeCode, chooseDevice);
                            }
                            else
                            {
                                // 发个错误的消息，供后面判断用
                                if (handler != null)
                                {
                                    // Reaches the handler's "no file" branch.
                                    handler.sendEmptyMessage(2);
                                }
                                LogUtils.logMessage("get the log content fail,strLen");
                            }
                        }
                        else
                        {
                            LogUtils.logInfo("select device is null!");
                        }
                    }
                }
                else
                {
                    ToastUtil.showToast(getResources().getString(R.string.no_udisk));
                }
                // Hides the progress on every path that reaches here; the empty-code return hides
                // it itself.
                ProgressUtil.hideProgress();
            }

        }.start();
    }

    /**
     * Queries package info for typeCode and repeats the query once if the first result is null.
     * For type numbers 32772, 32774 and 32778 whose result is still null or not a multiple of 29,
     * a third query uses "0x1003". That happens only when the device's software version contains a
     * space, and its result is returned as is.
     */
    private byte[] readPackageBytes(String typeCode, String typeNo, DeviceInfo chooseDevice){
        byte[] packageArrs = upgradeHelper.queryPackageInfo(activity, typeCode);
        if (packageArrs != null)
        {
            LogUtils.logMessage("get the log content logArr:" + HexConvertUtil.bytesToSpacedHexUpper(packageArrs));
        }
        else
        {
            packageArrs = upgradeHelper.queryPackageInfo(activity, typeCode);
            LogUtils.logMessage("####### result is null");
        }
        //升级包信息不满足29字节的整数倍
        if ((packageArrs == null || packageArrs.length % 29 != 0)
                && (typeNo.equals("32772") || typeNo.equals("32774") || typeNo
                .equals("32778")))
        {
            String chooseSoftware = chooseDevice.getDeviceSoftVersion();
            if (!TextUtils.isEmpty(chooseSoftware) && chooseSoftware.contains(" "))
            {
                packageArrs = upgradeHelper.queryPackageInfo(activity, "0x1003");
            }
        }
        return packageArrs;
    }

    /**
     * 解析、加载升级包
     */
    private void parsePackages(byte[] bytePackages, String typeCode, DeviceInfo chooseDevice){

        try
        {
            // Each 29-byte record holds the type at byte 0, version text at bytes 1 to 20, size at
            // 21 to 24 and CRC at 25 to 26; bytes 27 and 28 are not read. Record i starts at i*29,
            // so the second record of a 58-byte array starts at offset 29.
            int count = bytePackages.length / 29;
            // These scratch buffers are overwritten for each record, not allocated per record.
            byte[] tempPackages = new byte[29];
            byte[] temppackageVersion = new byte[20];
            byte[] temppacakgeSize = new byte[4];
            byte[] tempcrc = new byte[2];

            //每一项升级包信息的字节长度为29
            LogUtils.logMessage("Get the package content");
            for (int i = 0; i < count; i++)
            {
                UpdateInfoBean packageInfo;
                System.arraycopy(bytePackages, i * 29, tempPackages, 0, 29);
                packageInfo = new UpdateInfoBean();

                //类型长度为1字节
                LogUtils.logInfo("bean " + i + "]PackageType= " + tempPackages[0]);

                // The type byte is signed, so a value above 127 is stored as negative text, e.g.
                // 0xFF becomes "-1".
                packageInfo.setPackageType(tempPackages[0] + "");
                System.arraycopy(tempPackages, 1, temppackageVersion, 0, 20);
                //szPackageVersion(20)
                LogUtils.logInfo("bean " + i + "]PackageVersion byte2HexStr= " + HexConvertUtil.bytesToSpacedHexUpper(temppackageVersion));
                // Decoded as UTF-8 up to the first zero byte, then trimmed before storing.
                String szpackageVersion = HexConvertUtil.bytesToUtf8UntilNull(temppackageVersion);
                LogUtils.logInfo("bean " + i + "]PackageVersion= " + szpackageVersion);
                packageInfo.setPackageVersion(szpackageVersion.trim());
                System.arraycopy(tempPackages, 21, temppacakgeSize, 0, 4);
                LogUtils.logInfo("bean " + i + "]pacakgeSize= " + HexConvertUtil.bytesToSpacedHexUpper(temppacakgeSize));
                //dwPackageSize      lengthSize(4)
                LogUtils.logInfo("bean " + i + "]pacakgeSize byteToInt16= " + HexConvertUtil.bytesToDecimalString(temppacakgeSize));
                // Stored as the decimal string from HexConvertUtil; formatSize later parses it
                // with Long.parseLong.
                packageInfo.setPackageSize(HexConvertUtil.bytesToDecimalString(temppacakgeSize));
                System.arraycopy(tempPackages, 25, tempcrc, 0, 2);
                LogUtils.logInfo("bean " + i + "]crc= " + HexConvertUtil.bytesToSpacedHexUpper(tempcrc));
                //byCRC16            lengthCheck(2)
                packageInfo.setCrc(tempcrc);
                // Each bean is tagged with the resolved feature code and with the device number as
                // its logical address.
                packageInfo.setEquipChrtCode(typeCode);
                packageInfo.setLogicAddr(chooseDevice.getDeviceNum());
                packages.add(packageInfo);
            }
            // Display items are built only after all records are parsed, and message 1 follows.
            buildPackageItems();
            // 进度消失
            if (handler != null)
            {
                handler.sendEmptyMessage(1);
            }
        }
        catch (Exception e)
        {
            // On an exception, packages may be partly filled and no message is sent, so no adapter
            // is attached; loadPackages still hides the progress afterwards.
            LogUtils.logInfo("update bytetoString fail: " + e.getMessage());
        }
    }

    /**
     * 创建适配器的数据源packageItems，作为升级包信息的展示
     */
    private void buildPackageItems(){
        // 采用取整方式，有可能和原文件尺寸略有误差。
        for (int i = 0; i < packages.size(); ++i)
        {
            Map<String, String> item = new HashMap<String, String>();
            // 获得大小文字
            String sizeLabel = formatSize(i);

            item.put("version", packages.get(i).getPackageVersion());
            item.put("Type", packages.get(i).getPackageType());
            item.put("CharactCode", packages.get(i).getEquipChrtCode());
            // DecimalFormat uses the default locale's decimal separator, so a comma is turned into
            // a dot, e.g. "1,5 kb" becomes "1.5 kb".
            item.put("size", sizeLabel.replace(",", "."));
            // A single package is preselected, so saving works without a tap; with two or more,
            // all start unselected.
            if (packages.size() == 1)
            {
                item.put("isSelect", "isSelect");
            }
            else
            {
                item.put("isSelect", "unSelect");

            }

            packageItems.add(item);
        }
    }

    /**
     * Picks the unit by threshold: under 1024 bytes in b, under 1048576 in kb, from that on in MB.
     * With "#0.0", 1536 bytes gives "1.5 kb". Exactly 1048576 bytes gives "1.0 MB". The float
     * holds sizes exactly only up to 16777216 bytes.
     */
    private String formatSize(int i){
        //实际字节数
        float realSizeFloat = Long.parseLong(packages.get(i).getPackageSize());
        //换算为KB时候的大小
        double perKb = realSizeFloat / 1024;
        //换算为MB时候的大小
        float perMb = realSizeFloat / 1048576;
        // A non-numeric size string makes Long.parseLong throw NumberFormatException, which lands
        // in the catch of parsePackages because buildPackageItems runs inside it.
        if (perKb < 1)
        {
            //如果升级包不足1KB，用字节来表示大小。
            return new DecimalFormat("#0.0").format(realSizeFloat) + " b";
        }
        else if (perMb < 1)
        {
            //如果升级包不足1M，用kb来表示大小。
            return new DecimalFormat("#0.0").format(perKb) + " kb";
        }
        else
        {
            return new DecimalFormat("#0.0").format(perMb) + " MB";
        }
    }

    /**
     * 获取选择的升级包
     *
     * @return 选择的设备升级包信息
     */
    private UpdateInfoBean getSelectedPackage(){
        // Returns the first package whose item is flagged "isSelect", relying on packageItems and
        // packages sharing indices. It returns null when the list is empty or nothing is flagged.
        if (packageItems != null && !packageItems.isEmpty())
        {
            for (int i = 0; i < packageItems.size(); i++)
            {
                String selectFlag = packageItems.get(i).get("isSelect");
                if ("isSelect".equals(selectFlag))
                {
                    return packages.get(i);
                }
            }
        }
        else
        {
            return null;
        }
        return null;
    }

    @Override
    public void onClick(View view){
        super.onClick(view);
        switch (view.getId())
        {
            case R.id.next_skip_layout:
                // 保存按钮处理
                if (packages == null || packages.isEmpty())
                {
                    LogUtils.logInfo("NO Package for selected!");
                    ToastUtil.showToast(getResources().getString(R.string.nozip));
                    break;
                }
                selectedPackage = getSelectedPackage();
                if (selectedPackage != null)
                {
                    LogUtils.logInfo("select Package is ok");
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("packageVersion", selectedPackage);
                    intent.putExtras(bundle);
                    // The chosen bean goes back under "packageVersion" with result code 200, and
                    // the screen closes.
                    setResult(200, intent);
                    finish();
                }
                else
                {
                    LogUtils.logInfo("select Package is null!");
                    ToastUtil.showToast(getResources().getString(R.string.pelese_selecte_updatefile));
                }

                break;
            case R.id.back_bt:
                finish();
                break;
        }
    }

    /**
     * 选中该项目并且破坏其他选中项目
     *
     * @param position 位置
     */
    private void checkPackage(int position){
        // The tapped row's state is read before every flag is cleared, and then only that row is
        // flipped. An unselected row becomes the single selection, while a selected row leaves
        // nothing selected: [isSelect, unSelect] with row 0 tapped gives [unSelect, unSelect].
        String selectStateCurrent = packageItems.get(position).get("isSelect");
        for (int i = 0; i < packageItems.size(); i++)
        {
            packageItems.get(i).put("isSelect", "unSelect");
        }
        if (selectStateCurrent.equals("unSelect"))
        {
            packageItems.get(position).put("isSelect", "isSelect");
        }
        else
        {
            packageItems.get(position).put("isSelect", "unSelect");
        }
        // Redraws the rows so the check icons follow the new flags.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads packageItems directly, so flag changes appear only after notifyDataSetChanged.
     */
    class PackageAdapter extends BaseAdapter
    {

        private Context ctx;

        public PackageAdapter(Context context){
            ctx = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // 设计：加载当前的view
            LayoutInflater inflater = LayoutInflater.from(ctx);
            Map<String, String> packageInfo = packageItems.get(position);
            if (packageInfo == null)
            {
                // A null item yields no view for that row.
                return null;
            }
            ViewHolder holder = null;
            // A row is inflated only when no recycled view is offered; its ViewHolder rides in the
            // view's tag for reuse.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.smart_logger_update_update_package_select_item, null);
                bindViewHolder(convertView, holder);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            LogUtils.logInfo("xxxx packageInfo = " + packageInfo);

            String version = packageInfo.get("version");
            String size = packageInfo.get("size");
            String isSelect = packageInfo.get("isSelect");

            if (!TextUtils.isEmpty(version))
            {
                holder.versionText.setText(version);
            }
            else
            {
                // A missing or empty version or size is shown as "NA".
                holder.versionText.setText("NA");
            }
            if (!TextUtils.isEmpty(size))
            {
                holder.sizeText.setText(size);
            }
            else
            {
                holder.sizeText.setText("NA");
            }
            // A flag other than these two leaves whatever icon the recycled row already showed.
            if ("unSelect".equals(isSelect))
            {
                // 加载未选中的图标
                holder.selectIcon.setImageResource(R.drawable.check_box_normal_single);
            }
            else if ("isSelect".equals(isSelect))
            {
                holder.selectIcon.setImageResource(R.drawable.check_box_select_single);
            }
            return convertView;
        }

        private void bindViewHolder(View convertView, ViewHolder holder){
            holder.selectIcon = convertView.findViewById(R.id.radio_operator);
            holder.versionText = convertView.findViewById(R.id.version_name_id);
            holder.sizeText = convertView.findViewById(R.id.file_size_id);
        }

        @Override
        public int getCount(){
            return packageItems.size();
        }

        @Override
        public Object getItem(int position){
            return packageItems.get(position);
        }

        @Override
        public long getItemId(int position){
            // The row id is just the position.
            return position;
        }

        private final class ViewHolder {
            private ImageView selectIcon = null;

            private TextView versionText = null;

            private TextView sizeText = null;
        }
    }
}
