/*
 * Manages one meter attached to the connected device by reading and writing device registers and
 * by uploading a meter description file extracted from a zip in the app assets or in the download
 * folder. Add and replace run on a worker thread: resolveEmapPath extracts the file into a
 * temporary folder, handleMeterOperation uploads it and writes the type, address and identity
 * registers, and the temporary folder is then removed. Results reach the UI as a handler message
 * with what 3, arg1 1 or 0 and a string tag. A replace needs setDeviceInfo first, because its
 * rollback restores that stored meter.
 */
package com.huawei.pv.inverterapp.ui.data;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.InverterDeviceMenageActivity;
import com.huawei.pv.inverterapp.ui.InverterUpdateActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.StoragePathManager;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ZipExtractor;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 电表管理：添加、替换、删除电表以及读取电表信息
 */
public class MeterManager {

    /**
     * 电表配置文件路径
     */
    public static final String meterConfigDir =
        StoragePathManager.getInstance().getPath2() + "/inverterapp/meterConfigFiles/";

    /**
     * 电表类型文件夹，存放解压出来的电表文件
     */
    private static final String materTypeDir =
        StoragePathManager.getInstance().getPath2() + "/inverterapp/matertype";

    /**
     * 设备信息
     */
    private DeviceInfo deviceInfo = null;

    /**
     * 上下文
     */
    private Context context;

    /**
     * UI刷新
     */
    private Handler handler;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public MeterManager(Context context, Handler handler) {
        // Register writes and the upload need the context to be an InverterDeviceMenageActivity,
        // and readMeterInfo needs an Activity; with any other context those steps log and return
        // false or null. A null handler only suppresses messages.
        this.context = context;
        this.handler = handler;
    }

    /**
     * 获取电表信息
     *
     * @return 电表Map
     */
    public Map<Integer, DeviceInfo> getMeterInfos() {
        // The loading flag with id 9 brackets the blocking register reads. The result holds at
        // most one meter, under key 0, and is empty when no meter is detected or its type register
        // reads "0".
        InverterConfig.setLoading(true, 9);
        Map<Integer, DeviceInfo> meters = new HashMap<Integer, DeviceInfo>();
        DeviceInfo meter = readMeterInfo();
        if (meter != null) {
            meters.put(0, meter);
        }
        InverterConfig.setLoading(false, 9);
        return meters;
    }

    /**
     * 更新电表信息
     */
    public void addMeter(final DeviceInfo meter) {
        // The progress dialog is shown on the caller's thread before the worker starts, and the
        // worker hides it as its last step.
        ProgressUtil.showProgress(context.getResources().getString(R.string.mater_result_checking), false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                InverterConfig.setLoading(true, 9);
                // The path is resolved, and the zip extracted, before the operation starts, since
                // the upload reads the extracted .emap file; 45041 marks an add for
                // sendResultMessage.
                handleMeterOperation(meter, resolveEmapPath(meter), 45041);
                // Removes the extracted files whether the operation succeeded or not.
                clearTempDir();
                InverterConfig.setLoading(false, 9);
                ProgressUtil.hideProgress();
            }
        }).start();
    }

    /**
     * 处理电表添加或更新业务
     *
     * @param meter 电表信息
     */
    private void handleMeterOperation(DeviceInfo meter, String emapFilePath, int operation) {
        boolean result = false;
        // Type "0" is the no-meter entry that getMeterTypes puts at key 0.
        boolean isNoDeviceType = "0".equals(meter.getDeviceType());
        // Replacing with no meter uploads nothing: it clears type register 47303 and counts as
        // done only if bit 8 of register 30209, the bit readMeterInfo uses to detect a meter, now
        // reads off.
        if (isNoDeviceType && (45045 == operation)) {
            LogUtils.logInfo("REGISTER_DEVICE_REPLACE == " + operation);
            result = writeSingleProperty(47303, "0");
            result = result && !DeviceCapabilityService.isBitOnForDevice((Activity) context, 30209, 8);
            sendResultMessage(meter, result, operation);
        }
        else {
            // Both steps always run, in order, so a failed upload still spends up to five seconds
            // in waitForMeterType.
            boolean writeMeterFile = uploadMeterFile(meter, emapFilePath);
            boolean waitMeterType = waitForMeterType();
            result = writeMeterFile && waitMeterType;
            sendResultMessage(meter, result, operation);
        }
    }

    /**
     * Polls register 37138 up to five times, one second apart: "1" means the device accepted the
     * meter type and "2" means the type does not match. Any other value or a failed read retries,
     * and after the fifth try the result is false. An interrupt only cuts the current pause short.
     */
    private boolean waitForMeterType() {
        if (!(context instanceof InverterDeviceMenageActivity)) {
            LogUtils.logInfo("is not InverterDeviceMenageActivity.");
            return false;
        }
        int loop = 0;
        while (loop++ < 5) {
            RegisterData result = MyApplication.getInstance().getConnectionManager()
                .readRegisterByAddress((InverterDeviceMenageActivity) context, 37138, 1, 1, 1);
            if (result != null && result.isSuccess()) {
                if ("1".equals(result.getData())) {
                    LogUtils.logInfo("mater operate success.");
                    return true;
                }
                else if ("2".equals(result.getData())) {
                    LogUtils.logInfo("mater type not match.");
                    return false;
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogUtils.logInfo("Thread interrupt.");
            }
        }
        LogUtils.logInfo("mater type timeout return false.");
        return false;
    }

    /**
     * Writes "5" as a two-register value to the given register, then waits four seconds for the
     * device to act on it; a failed write is only logged.
     */
    private boolean addMeterToDevice(int register) {
        if (!(context instanceof InverterDeviceMenageActivity)) {
            LogUtils.logInfo("is not InverterDeviceMenageActivity.");
            return false;
        }
        RegisterWriter writevalue = new RegisterWriter();
        RegisterData result = writevalue
            .writeValue((InverterDeviceMenageActivity) context, register, 2, "5", 1, false, 1);
        if (result == null || !result.isSuccess()) {
            LogUtils.logInfo("add mater failed.");
        }
        try {
            Thread.sleep(4000);
        } catch (InterruptedException e) {
            LogUtils.logInfo("Thread interrupt.");
        }
        return true;
    }

    private boolean uploadMeterFile(DeviceInfo meter, String emapFilePath) {
        if (!(context instanceof InverterDeviceMenageActivity)) {
            LogUtils.logInfo("is not InverterDeviceMenageActivity.");
            return false;
        }
        // The global big-package flag is saved and cleared for this upload, and restored once
        // polling ends on every path, before the result is judged.
        boolean isBigPackage = InverterUpdateActivity.isBigPackage();
        InverterUpdateActivity.setBigPackage(false);
        FileUpUtils fileUp = new FileUpUtils((InverterDeviceMenageActivity) context);
        // The upload starts with the extracted .emap path and the tag "0x67"; its progress is read
        // back through getState.
        fileUp.uploadFile(emapFilePath, "0x67");
        boolean isFail = false;
        int loadingCount = 0;
        // Each pass while the state is 1 sleeps 5 ms plus 100 ms, and the 101st such pass gives
        // up, so the upload gets about 10.6 seconds. State 3 is failure; any other state ends the
        // wait as finished.
        while (true) {
            // 1: 正在加载, 3: 加载失败, 其他: 加载完成
            if (fileUp.getState() == 1) {
                LogUtils.logInfo("FileUpUtils.LOADING_START");
                try
                {
                    Thread.sleep(5);
                }
                catch (InterruptedException localInterruptedException)
                {
                    LogUtils.logInfo("Thread interrupt.");
                    isFail = true;
                    break;
                }
                loadingCount++;
                DeviceCapabilityService.sleepMillis(100);
                if (loadingCount > 100)
                {
                    isFail = true;
                    LogUtils.logInfo("add meter time out");
                    break;
                }
                else
                {
                    continue;
                }
            }
            if (fileUp.getState() != 3)
            {
                LogUtils.logInfo("FileUpUtils.LOADING_FINISH");
                break;
            }
            LogUtils.logInfo("FileUpUtils.LOADING_ERROR");
            isFail = true;
            break;
        }
        InverterUpdateActivity.setBigPackage(isBigPackage);
        fileUp.release();
        if (isFail) {
            return false;
        }
        // After the upload the meter type goes to register 47303, and the two-second pause gives
        // the device time before address and identity are written.
        boolean write = writeSingleProperty(47303, meter.getDeviceType());
        if (!write) {
            return false;
        }
        try {
            Thread.sleep(2 * 1000);
        } catch (InterruptedException e) {
            LogUtils.logInfo("updateMaterInfo InterruptedException e:" + e.getMessage());
        }
        // writeMeterProperties returns true when a write failed, so true here means the upload
        // counts as failed.
        if (writeMeterProperties(meter)) {
            return false;
        }
        return true;
    }

    /**
     * Writes the address to register 47304 and the identity to 47302, attempting both even if the
     * first fails, and returns false only when both succeed; a null meter returns true, the
     * failure value.
     */
    private boolean writeMeterProperties(DeviceInfo meter)
    {
        if (meter == null)
        {
            LogUtils.logInfo("deviceInfo is null.");
            return true;
        }
        boolean materAddressIsOk = writeSingleProperty(47304,
                meter.getPhysicalAddress());
        boolean meterIdIsOk = writeSingleProperty(47302,
                meter.getDeviceIdentity());
        if (materAddressIsOk && meterIdIsOk)
        {
            LogUtils.logInfo("writeSinglePropertyFailed return false");
            return false;
        }
        LogUtils.logInfo("write failed.");
        return true;
    }

    /**
     * Writes one value of length 1 to a register and returns true only on a successful reply;
     * empty data or a context other than InverterDeviceMenageActivity returns false without
     * writing.
     */
    private boolean writeSingleProperty(int register, String data) {
        boolean isSuccess = false;
        if (TextUtils.isEmpty(data) || !(context instanceof InverterDeviceMenageActivity)) {
            LogUtils.logInfo("is not InverterDeviceMenageActivity.");
            return false;
        }
        InverterDeviceMenageActivity mContext = (InverterDeviceMenageActivity) context;
        RegisterWriter writevalue = new RegisterWriter();

        RegisterData result = writevalue
            .writeValue(mContext, register, 1, data, 1, false, 1);
        if (result != null && result.isSuccess())
        {
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Builds the zip name as type.model.zip, so type "12" and model "ABC" give "12.ABC.zip",
     * compared case-insensitively. A matching asset gives "matertype/12.ABC.zip", but a match in
     * the download folder overrides it; archiveExist stays true only when no downloaded copy
     * matched, and then the asset is extracted instead of the file. The result is materTypeDir +
     * "/ABC.emap", or "" when the extractor returns nonzero.
     */
    private String resolveEmapPath(DeviceInfo meter) {
        String emapFilePath = "";
        String emapFileName = meter.getDeviceType() + "." + meter.getDeviceModel() + ".zip";

        String[] assetMeters = listAssetMeterTypes();
        for (String file : assetMeters) {
            if (emapFileName.equalsIgnoreCase(file)) {
                emapFilePath = "matertype/" + file;
            }
        }

        String[] fileInArchives = listDownloadedMeterFiles();
        boolean archiveExist = true;
        for (String archive : fileInArchives) {
            if (emapFileName.equalsIgnoreCase(archive)) {
                emapFilePath = meterConfigDir + emapFileName;
                archiveExist = false;
            }
        }

        int unzipResult;
        final ZipExtractor zipExtractor = new ZipExtractor();
        if (archiveExist) {
            unzipResult = zipExtractor.unzipAsset(context, emapFilePath, materTypeDir);
        }
        else {
            unzipResult = zipExtractor.unzipFile(emapFilePath, materTypeDir);
        }
        Log.i("xyz", "result = " + unzipResult);
        return unzipResult == 0
            ? materTypeDir + "/" + meter.getDeviceModel() + ".emap"
            : "";
    }

    /**
     * 替换电表信息
     */
    public void replaceMeter(final DeviceInfo meter) {
        ProgressUtil.showProgress(context.getResources().getString(R.string.mater_result_checking),
            false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                InverterConfig.setLoading(true, 9);
                // Same sequence as addMeter, but 45045 makes a failure roll the registers back to
                // the meter stored by setDeviceInfo.
                handleMeterOperation(meter, resolveEmapPath(meter), 45045);
                clearTempDir();
                InverterConfig.setLoading(false, 9);
                ProgressUtil.hideProgress();
            }
        }).start();
    }

    public void notifyFinished()
    {
        if (handler != null)
        {
            // Message what 5 signals that work is finished, separate from the what 3 result
            // message.
            handler.sendEmptyMessage(5);
        }
    }


    /**
     * 删除电表
     */
    public void loadMeterData() {
        // Removes the meter: it clears type register 47303, writes 45043 through addMeterToDevice,
        // then succeeds only if bit 8 of register 30209 reports no meter. Each step runs only
        // after the previous one succeeded.
        ProgressUtil.showProgress(context.getResources().getString(R.string.loading_data),
            false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                InverterConfig.setLoading(true, 9);
                boolean result = false;
                result = writeSingleProperty(47303, "0");
                result = result && addMeterToDevice(45043);
                result = result && !DeviceCapabilityService.isBitOnForDevice((Activity) context, 30209, 8);
                // A null meter is accepted here because the 45043 branch of sendResultMessage does
                // not read it.
                sendResultMessage(null, result, 45043);
                InverterConfig.setLoading(false, 9);
                ProgressUtil.hideProgress();
            }
        }).start();
    }

    /**
     * @param deviceInfo 设备信息
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        // Holds the meter as it was before a replace; sendResultMessage writes it back when a
        // replace fails, so it must be set before replaceMeter.
        this.deviceInfo = deviceInfo;
    }

    /**
     * 通知结果
     *
     * @param isSuccess 是否成功
     */
    private void sendResultMessage(DeviceInfo meter, boolean isSuccess, int type) {
        // The tag stays "" for any type other than the three handled below.
        String object = "";
        if (45041 == type) {
            // An add with a real type is tagged "addMater", and one with type "0" or a null meter
            // "noDeviceType"; a failed add resets type register 47303 to "0".
            object = meter != null && !"0".equals(meter.getDeviceType())
                ? "addMater"
                : "noDeviceType";
            if (!isSuccess) {
                writeSingleProperty(47303, "0");
            }
        }
        else if (45045 == type) {
            // A failed replace restores the previous type, address and identity from the stored
            // deviceInfo.
            if (!isSuccess) {
                writeSingleProperty(47303, deviceInfo.getDeviceType());
                writeMeterProperties(deviceInfo);
            }
            object = "replaceMater";
        }
        else if (45043 == type) {
            object = "deleteMater";
        }
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 3;
            msg.arg1 = isSuccess ? 1 : 0;
            msg.obj = object;
            // Posted with a 100 ms delay; arg1 carries 1 for success and 0 for failure, and obj
            // the tag.
            handler.sendMessageDelayed(msg, 100);
        }
    }

    /**
     * 清除缓存目录
     */
    private void clearTempDir() {
        // Deletes the files directly inside the extraction folder and then the folder itself;
        // failures are only logged, and a folder that still holds subfolders stays in place.
        File materTmpFile = new File(materTypeDir);
        if (materTmpFile.exists() && materTmpFile.isDirectory()) {
            File[] files = materTmpFile.listFiles();
            for (final File file : files) {
                final boolean fileDelete = file.delete();
                if (!fileDelete) {
                    LogUtils.logInfo("file.delete :" + fileDelete);
                }
            }
            Boolean delete = materTmpFile.delete();
            if (!delete) {
                LogUtils.logInfo("materTmpFile.delete :" + delete);
            }
        }
    }


    /**
     * 获取电表类型
     */
    public SparseArray<String> getMeterTypes()
    {
        // Key is the type number parsed from each file name and value is the model part, with key
        // 0 as the no-meter entry. Downloaded files are added after the assets, so a downloaded
        // file with the same type number replaces the asset's name, since SparseArray.put
        // overwrites.
        SparseArray<String> metters = new SparseArray<String>();
        // 添加无电表时
        metters.put(0, context.getResources().getString(R.string.status_no));
        String[] assetMeters = listAssetMeterTypes();
        // Asset names are filtered here through isMeterFileName, while downloaded names are
        // already filtered by listDownloadedMeterFiles.
        if (assetMeters != null)
        {
            for (String file : assetMeters)
            {
                if (isMeterFileName(file))
                {
                    addMeterTypeEntry(metters, file);
                }
            }
        }
        // 在线下载的电表名称数据
        String[] fileInArchives = listDownloadedMeterFiles();
        for (String archive : fileInArchives)
        {
            addMeterTypeEntry(metters, archive);
        }
        return metters;
    }

    /**
     * Lists the app asset folder "matertype"; an IOException is logged and an empty array
     * returned.
     */
    private String[] listAssetMeterTypes()
    {
        String[] assetFileList = new String[0];
        try
        {
            assetFileList = context.getAssets().list("matertype");
        }
        catch (IOException localIOException)
        {
            LogUtils.logInfo("IOException, parse mater model file failed.");
        }
        return assetFileList;
    }

    /**
     * Returns the names in meterConfigDir that pass isMeterFileName, or an empty array when that
     * folder is absent.
     */
    private String[] listDownloadedMeterFiles()
    {
        final File dir = new File(meterConfigDir);
        String[] fileInArchives = new String[0];
        if (dir.exists() && dir.isDirectory()) {
            fileInArchives = dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File directory, String name) {
                    return directory.equals(dir) && isMeterFileName(name);
                }

            });
        }
        return fileInArchives;
    }

    private boolean isMeterFileName(String file)
    {
        // Flag 2 is Pattern.CASE_INSENSITIVE. The pattern needs digits, a dot, at least one
        // character, then ".zip", so "12.ABC.zip" and "12.abc.ZIP" match but "ABC.zip" does not.
        String pattern = "^([0-9]+)\\.(.+)(\\.zip)$";
        Pattern filteName = Pattern.compile(pattern, 2);
        Matcher match = filteName.matcher(file);
        return match.matches();
    }

    /**
     * Key is the leading number and value the text between the first and last dot. For
     * "12.ABC.zip" names is {"12","ABC","zip"}, index is 3 and endIndex is 10 - 3 - 1 = 6, giving
     * "ABC"; "12.A.B.zip" gives "A.B". A non-numeric prefix is logged and the entry skipped.
     */
    private void addMeterTypeEntry(SparseArray<String> metters, String archive)
    {
        String[] names = archive.split("\\.");
        try
        {
            int index = names[0].length() + 1;
            int lastIndex = names[(names.length - 1)].length();
            int endIndex = archive.length() - lastIndex - 1;
            metters.put(Integer.parseInt(names[0]),
                    archive.substring(index, endIndex));
        }
        catch (NumberFormatException e)
        {
            LogUtils.logInfo("NumberFormatException.");
        }
    }


    /**
     * Returns null when the context is not an Activity, when bit 8 of register 30209 is off, or
     * when type register 47303 reads "0"; otherwise fills a DeviceInfo from registers.
     */
    private DeviceInfo readMeterInfo() {
        if (!(context instanceof Activity)) {
            LogUtils.logInfo("mContext is not Activity's instance.");
            return null;
        }
        Activity mContext = (Activity) context;
        DeviceInfo mater = null;
        if (DeviceCapabilityService.isBitOnForDevice(mContext, 30209, 8)) {
            mater = new DeviceInfo();
            // The device type number is fixed at "33033" for every meter entry.
            String agreeVersion = "33033";
            mater.setDeviceTypeNo(agreeVersion);
            // The meter is read through the inverter's address, which the list shows as its slot.
            mater.setDeviceNum(String.valueOf(FrameHead.getHead()));
            mater.setDeviceType("");
            mater.setDeviceName(context.getResources().getString(R.string.meter));
            RegisterData result = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(mContext, 47303, 1, 1, 1);
            String materModelName = "";
            // If the type read fails, type and model both stay "" and the meter is still returned.
            if (result != null && result.isSuccess()) {
                String typeId = result.getData();
                if ("0".equals(typeId)) {
                    return null;
                }
                mater.setDeviceType(typeId);
                try {
                    // The model name is looked up in the list built from asset and downloaded zip
                    // names; an unknown type number gives null from SparseArray.get.
                    materModelName = getMeterTypes().get(Integer.parseInt(typeId));
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("NumberFormatException.");
                }
            }
            mater.setDeviceModel(materModelName);
            // Register 37100 reading "1" sets status 45057; any other value or a failed read sets
            // 45056.
            RegisterData reTotalPowerSupported = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(mContext, 37100, 1, 1, 1);
            if (reTotalPowerSupported != null && reTotalPowerSupported.isSuccess()) {
                if ("1".equals(reTotalPowerSupported.getData())) {
                    mater.setStatusCode("45057");
                } else {
                    mater.setStatusCode("45056");
                }
            } else {
                mater.setStatusCode("45056");
            }
            String materAddress = "";
            // Address from 47304 and identity from 47302, the registers writeMeterProperties
            // writes, fall back to "" when a read fails.
            RegisterData materAddressResult = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(mContext, 47304, 1, 1, 1);
            if (materAddressResult != null && materAddressResult.isSuccess()) {
                materAddress = materAddressResult.getData();
                mater.setPhysicalAddress(materAddress);
            } else {
                mater.setPhysicalAddress(materAddress);
            }
            String materID = "";
            RegisterData materIDResult = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(mContext, 47302, 1, 1, 1);
            if (materIDResult != null && materIDResult.isSuccess()) {
                materID = materIDResult.getData();
                mater.setDeviceIdentity(materID);
            } else {
                mater.setDeviceIdentity(materID);
            }
        }
        return mater;
    }
}
