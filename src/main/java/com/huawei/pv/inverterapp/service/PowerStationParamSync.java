/*
 * Loads the configuration parameters for a network mode ("RS485", "MBUS" or any other string) from
 * a local SQLite join, reads each one's current value from device registers, and then runs network
 * switching, parameter sending and silence checks on their own worker threads. Results go back
 * through the single SyncListener given to setListener, while SubDeviceSearcher reports search and
 * sync events through this class's SearchListener methods, which turn device indexes into serial
 * numbers via snList. loadParams records whichWay, which startSilentCheck, onSearchError,
 * switchToMbus and finishSync read later, so it is expected to run first. Several threads share
 * progress, successCount, esnList and currentNetwork, and briefly change the global FrameHead head
 * before restoring it.
 */
package com.huawei.pv.inverterapp.service;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.huawei.file.download.FileDownloadListener;
import com.huawei.file.download.FileInfo;
import com.huawei.link.core.device.business.filedownload.task.FileTransferTask;
import com.huawei.link.core.device.business.fileupload.model.FileUploadCallback;
import com.huawei.link.core.device.business.fileupload.model.FileUploadParam;
import com.huawei.link.core.device.business.fileupload.task.FileUploader;
import com.huawei.link.core.device.business.register.model.RegisterReadItem;
import com.huawei.link.core.device.business.register.model.callback.RegisterReadListener;
import com.huawei.link.core.device.business.register.task.RegisterPoller;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.db.DatabaseHelper;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.ResponseParser;
import com.huawei.pv.inverterapp.update.PlcExportData;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.update.SubDeviceSearcher;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.EsnInfo;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.bean.ItemTypes.ItemType;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The searcher created in the constructor reports to this instance; every callback forwards to
 * listener only when one has been set.
 */
public class PowerStationParamSync implements SubDeviceSearcher.SearchListener {
    /**
     * Read by fillEnumValue to pick the enum-text column; a language missing from the map falls
     * back to "EN".
     */
    private static HashMap<String, String> valEnumByLocale = new HashMap<>();

    /**
     * Read by queryParamList to pick the display-name column, with the same "EN" fallback.
     */
    private static HashMap<String, String> nameByLocale = new HashMap<>();

    // Upper-case language code -> localized column name
    static {
        valEnumByLocale.put("ZH", "valEnumCh");
        valEnumByLocale.put("CN", "valEnumCh");
        valEnumByLocale.put("JA", "valEnumJp");
        valEnumByLocale.put("DE", "valEnumDe");
        valEnumByLocale.put("FR", "valEnumFr");
        valEnumByLocale.put("RU", "valEnumRu");
        valEnumByLocale.put("KO", "valEnumKo");
        valEnumByLocale.put("ES", "valEnumEs");
        valEnumByLocale.put("EN", "valEnumEn");
        nameByLocale.put("ZH", "nameCh");
        nameByLocale.put("CN", "nameCh");
        nameByLocale.put("JA", "nameJp");
        nameByLocale.put("DE", "nameDe");
        nameByLocale.put("FR", "nameFr");
        nameByLocale.put("RU", "nameRu");
        nameByLocale.put("KO", "nameKo");
        nameByLocale.put("ES", "nameEs");
        nameByLocale.put("EN", "nameEn");
    }

    private Activity activity;

    /**
     * The network string given to loadParams. It is compared with "RS485" and "MBUS" and passed to
     * the searcher as its connection type.
     */
    private String whichWay;

    /**
     * Holds the group "136" rows plus the basic-parameter heading from the latest query;
     * queryParamList clears it at the start of each call.
     */
    private List<AttrDefine> mbusBeanList;

    /**
     * Serial numbers indexed the same way as the searcher's device indexes: entry 0 is the
     * selected device put there by startSyncThread, and onDeviceFound appends the rest.
     */
    private List<String> snList;

    /**
     * Each load appends its rows here; findSwitchBean searches this list rather than the latest
     * result.
     */
    private List<AttrDefine> allParamList;

    private SyncListener listener;

    private SubDeviceSearcher paramManager;

    /**
     * Scaled 0..90 progress written by the poll callback on the receive thread and read by the
     * loop in pollProgress on another thread.
     */
    private int progress = 0;

    private int readValue = 0;

    /**
     * Count of devices found so far, reported with each onValueRead; the RS485 switch resets it to
     * 0.
     */
    private int successCount = 0;

    private HandlerThread sendThread;

    private HandlerThread receiveThread;

    /**
     * Work on this thread runs one task at a time: the network-value writes and the RegisterPoller
     * requests.
     */
    private Handler sendHandler;

    /**
     * Poll results are delivered on this thread, separate from the sending one.
     */
    private Handler receiveHandler;

    /**
     * Serial list filled by the download callback or by setEsnList, and serialized by
     * buildSnPayload for the MBUS file transfer.
     */
    private List<EsnInfo> esnList;

    /**
     * When true (the default), the MBUS path sends the ESN file; when false it writes the
     * anti-crosstalk register instead.
     */
    private boolean isOpen = true;

    private boolean sendFlag = false;

    /**
     * Cache of the mask bit lookup, filled on the first setNetworkValue call and reused
     * afterwards.
     */
    private String typeParameterMask = "";

    /**
     * Written to register 43116 during the MBUS switch unless it is empty or "N/A".
     */
    private String frequency;

    /**
     * Set together with password by startSendConfig before ParamSendThread starts, so that thread
     * sees both values.
     */
    private String user;

    private String password;

    /**
     * Kept so that startSilentCheck can request interruption of a switch that is still running.
     */
    private NetworkSwitchThread syncThread;

    /**
     * Last network mode written successfully: "RS485", "MBUS", or "N/A" after the silent command.
     * switchToMbus skips its write when this equals whichWay.
     */
    private String currentNetwork;

    /**
     * Both handler threads start here, so every instance holds two live threads until release is
     * called.
     */
    public PowerStationParamSync(Activity activity) {
        this.activity = activity;
        this.mbusBeanList = new ArrayList<>();
        this.snList = new ArrayList<>();
        this.allParamList = new ArrayList<>();
        paramManager = new SubDeviceSearcher();
        paramManager.setDataReceiver(this);
        initHandlerThreads();
    }

    /**
     * The null checks make repeated calls start each thread only once.
     */
    private void initHandlerThreads() {
        if (sendThread == null) {
            sendThread = new HandlerThread("PowerStationSend");
            sendThread.start();
            sendHandler = new Handler(sendThread.getLooper());
        }
        if (receiveThread == null) {
            receiveThread = new HandlerThread("PowerStationReceive");
            receiveThread.start();
            receiveHandler = new Handler(receiveThread.getLooper());
        }
    }

    public List<AttrDefine> getMbusBeanList() {
        return mbusBeanList;
    }

    /**
     * The query and the register reads run off the calling thread; the finished list arrives
     * through onParamListLoaded on that worker thread.
     */
    public void loadParams(String network) {
        new InitDataLoadThread(network).start();
    }

    /**
     * Runs one query per group id and binds the id to the single placeholder, so each group's rows
     * come back in sortId order. RS485 uses 135 and 136, MBUS uses 135, 136 and 137, and any other
     * value uses only 135. For MBUS the result is the 135 rows, a "basic param" heading, the 136
     * rows, a "network setting" heading, then the 137 rows. Heading rows have attrId -1.
     */
    private List<AttrDefine> queryParamList(String network) {
        List<AttrDefine> attrBeanList = new ArrayList<>();
        mbusBeanList.clear();
        String[] groupIds;
        if (TextUtils.equals(network, "RS485")) {
            groupIds = new String[]{"135", "136"};
        } else if (TextUtils.equals(network, "MBUS")) {
            groupIds = new String[]{"135", "136", "137"};
        } else {
            groupIds = new String[]{"135"};
        }
        if (groupIds != null) {
            // Joins configuration rows to attribute definitions on both attrNo and equipmentType,
            // keeps only deviceType "Sun2000" and the bound groupId, and the outer select orders
            // by sortId.
            StringBuilder querySql = new StringBuilder("select * from(");
            querySql.append("select * from  (");
            querySql.append("tbl_ConfingPara join tbl_AttrDefine on " + "tbl_ConfingPara.attrNo" + " = "
                + "tbl_AttrDefine.attrNo");
            querySql.append(" and " + "tbl_ConfingPara.equipmentType" + " = " + "tbl_AttrDefine.equipmentType and "
                + "deviceType" + " = \"Sun2000\"");
            querySql.append(" and " + "groupId" + " = ? ))");
            querySql.append(" order by " + "sortId");
            // Opens a fresh helper and database for each call and closes the database after every
            // group has been read.
            SQLiteDatabase mDatabase = new DatabaseHelper(MyApplication.getInstance()).getReadableDatabase();
            // Upper-casing with Locale.US turns "ja" into "JA" whatever the default locale is, so
            // it matches the map keys.
            String language = MyApplication.getInstance().getResources().getConfiguration().locale.getLanguage()
                .toUpperCase(Locale.US);
            if (!nameByLocale.containsKey(language)) {
                language = "EN";
            }
            for (int i = 0; i < groupIds.length; i++) {
                Cursor cursor = mDatabase.rawQuery(querySql.toString(), new String[]{groupIds[i]});
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        AttrDefine attrBean = new AttrDefine();
                        attrBean.setAttrName(cursor.getString(cursor.getColumnIndex(nameByLocale.get(language))));
                        int valType = cursor.getInt(cursor.getColumnIndex("valType"));
                        // The editor type comes from valType through toEditorType, which gives
                        // null for codes it does not list.
                        attrBean.setDataType(toEditorType(valType));
                        attrBean.setValType(valType);
                        attrBean.setAttrId(cursor.getInt(cursor.getColumnIndex("attrNo")));
                        attrBean.setRegisterAddress(cursor.getInt(cursor.getColumnIndex("registerV3")));
                        attrBean.setAddressLength(cursor.getInt(cursor.getColumnIndex("addrLength")));
                        attrBeanList.add(attrBean);
                        // Only the last row of each group gets the hidden divider.
                        if (cursor.isLast()) {
                            attrBean.setHideDivider(true);
                        }

                        // Enum text is loaded only for attributes 12072 and 60266;
                        // InitDataLoadThread later matches codes read from the device against it.
                        if (12072 == attrBean.getAttrId()) {
                            fillEnumValue(cursor, attrBean);
                        }
                        if (TextUtils.equals(groupIds[i], "136")) {
                            mbusBeanList.add(attrBean);
                        }

                        if (60266 == attrBean.getAttrId()) {
                            fillEnumValue(cursor, attrBean);
                        }
                    }

                    // The heading is added after group 135's rows only when more than one group is
                    // queried, so the RS485 and MBUS lists get it and the single-group list does
                    // not.
                    if (TextUtils.equals(groupIds[i], "135") && groupIds.length > 1) {
                        AttrDefine mbusBean1 = new AttrDefine();
                        mbusBean1.setDataType(ItemType.head);
                        mbusBean1.setAttrId(-1);
                        mbusBean1.setAttrName(MyApplication.getInstance().getResources().getString(R.string.basic_param));
                        attrBeanList.add(mbusBean1);
                        mbusBeanList.add(mbusBean1);
                    } else if (TextUtils.equals(groupIds[i], "136") && TextUtils.equals(network, "MBUS")) {
                        AttrDefine mbusBean2 = new AttrDefine();
                        mbusBean2.setDataType(ItemType.head);
                        mbusBean2.setAttrId(-1);
                        mbusBean2.setAttrName(MyApplication.getInstance().getResources().getString(R.string.network_setting));
                        attrBeanList.add(mbusBean2);
                    }
                }
                // Runs on every pass, including when rawQuery returned null; closeCursor ignores
                // null.
                closeCursor(cursor);
            }
            mDatabase.close();
        } else {
            attrBeanList = null;
        }
        return attrBeanList;
    }

    /**
     * Stores the raw localized enum string as the attribute value. The enum name is that raw
     * string for 60266, the result of DeviceCapabilityService.filterNameValues for 12072, and
     * empty otherwise. Each call sleeps 100 ms.
     */
    private void fillEnumValue(Cursor cursor, AttrDefine attrBean) {
        String strlanguage = MyApplication.getInstance().getResources().getConfiguration().locale.getLanguage()
            .toUpperCase(Locale.US);
        if (!valEnumByLocale.containsKey(strlanguage)) {
            strlanguage = "EN";
        }
        String gridArray = cursor.getString(cursor.getColumnIndex(valEnumByLocale.get(strlanguage)));

        attrBean.setAttrValue(gridArray);
        LogUtils.logInfo("gridArray:" + gridArray);
        DeviceCapabilityService.sleepMillis(100);
        String enumValue;
        if (attrBean.getAttrId() == 60266) {
            enumValue = gridArray;
        } else if (attrBean.getAttrId() == 12072) {
            enumValue = DeviceCapabilityService.filterNameValues(activity, gridArray);
        } else {
            enumValue = "";
        }
        LogUtils.logInfo("enumValue:" + enumValue);
        attrBean.setEnumName(enumValue);
    }

    /**
     * Returns the first row with attrId 60267 from every load so far, or null when none has been
     * loaded.
     */
    public AttrDefine findSwitchBean() {
        if (allParamList != null) {
            for (AttrDefine attr : allParamList) {
                if (attr.getAttrId() == 60267) {
                    return attr;
                }
            }
        }
        return null;
    }

    /**
     * Closing errors are logged and swallowed, so callers do not need a try block.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
                LogUtils.logInfo("Message:cursor--->" + e.getMessage());
            }
        }
    }

    /**
     * Maps a valType code to a row editor: for example 5 gives a spinner, 9 a slip switch and 16 a
     * sub-list; codes not listed, such as 10, give null.
     */
    private ItemTypes.ItemType toEditorType(int type) {
        if (1 == type || 2 == type || 3 == type || 4 == type || 6 == type || 7 == type || 12 == type || 15 == type
            || 21 == type) {
            return ItemType.editType;
        } else if (5 == type) {
            return ItemType.spinnerType;
        } else if (8 == type) {
            return ItemType.buttonType;
        } else if (9 == type) {
            return ItemType.slipSwitchType;
        } else if (11 == type) {
            return ItemType.ipType;
        } else if (13 == type) {
            return ItemType.nextPage;
        } else if (14 == type) {
            return ItemType.textType;
        } else if (16 == type) {
            return ItemType.subList;
        } else {
            return null;
        }
    }

    /**
     * Resets snList to just the selected device so that searcher index 0 maps to it, then runs the
     * switch on a new thread.
     */
    public void startSyncThread(String network) {
        if (snList != null) {
            snList.clear();
            snList.add(DeviceUtil.getSelectedDeviceName());
        }

        this.syncThread = new NetworkSwitchThread(network);
        syncThread.start();
    }

    /**
     * The credentials are stored before the thread starts, so ParamSendThread reads the values
     * passed here.
     */
    public void startSendConfig(String network, String user, String password) {
        this.user = user;
        this.password = password;
        new ParamSendThread(network).start();
    }

    /**
     * Does something only after an RS485 load; it asks any running switch thread to stop, then
     * starts the silent check.
     */
    public void startSilentCheck() {
        if (TextUtils.equals(this.whichWay, "RS485")) {
            if (this.syncThread != null) {
                this.syncThread.interrupt();
            }
            new SilentCheckThread().start();
        }
    }

    /**
     * indexOf returns -1 for a serial not in snList, and that -1 is passed to syncDevice
     * unchanged.
     */
    public void selectParam(String sn) {
        if (!TextUtils.isEmpty(sn)) {
            int index = snList.indexOf(sn);
            paramManager.syncDevice(index);
        }
    }

    /**
     * Posting to the send thread keeps this write in order with other send-handler work. It writes
     * "1" for RS485 or "0" to register 43362, but only when the cached mask bit equals "1".
     */
    public void setNetworkValue(boolean isRS485) {
        if (this.sendHandler != null) {
            this.sendHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (typeParameterMask == null || typeParameterMask == "") {
                        typeParameterMask = DeviceCapabilityService.getParameterMaskBit(PowerStationParamSync.this.activity, 30304, 6);
                    }
                    LogUtils.logInfo("typeParameterMask:" + typeParameterMask);
                    if (!"1".equals(typeParameterMask)) {
                        return;
                    }
                    String data = isRS485 ? "1" : "0";

                    RegisterData registerData = new RegisterWriter().writeValue(null, 43362, 1, data, 1, false, 1);
                    if (registerData != null && registerData.isSuccess()) {
                        LogUtils.logInfo("Success to set network value : " + registerData.getData());
                    } else {
                        LogUtils.logInfo("Fail to set network value");
                    }
                }
            });
        }
    }

    /**
     * Every successful result appends its serial even when no listener is set. The count goes up
     * only while isOver is false, so the final report repeats the previous count: two devices
     * followed by a last one report 1, 2, 2.
     */
    @Override
    public void onDeviceFound(RegisterData registerData, boolean isOver) {
        if (registerData != null && registerData.isSuccess()) {
            String sn = registerData.getData();
            snList.add(sn);
            if (listener != null) {
                if (!isOver) {
                    successCount += 1;
                }
                listener.onValueRead(successCount, sn, isOver);
            }
        }
    }

    /**
     * Type-change errors are forwarded only in MBUS mode and dropped otherwise.
     */
    @Override
    public void onSearchError(int deviceType) {
        if (TextUtils.equals(this.whichWay, "MBUS") && listener != null) {
            listener.onTypeChanged(deviceType);
        }
    }

    @Override
    public void onSearchStep(int count, boolean isOver) {
        if (listener != null) {
            listener.onParamSynced(count, isOver);
        }
    }

    /**
     * An index beyond snList is logged and the listener is not called.
     */
    @Override
    public void onSyncSuccess(int snIndex, boolean isOver) {
        if (listener != null) {
            if (snIndex < snList.size()) {
                LogUtils.logInfo("Param sync success : " + snList.get(snIndex));
                listener.onParamSyncedByName(snList.get(snIndex), isOver);
            } else {
                LogUtils.logInfo("Error in index calculation for success: index = " + snIndex + " Sn size = "
                    + snList.size());
            }
        }
    }

    /**
     * Follows the same bounds rule as onSyncSuccess, for failures.
     */
    @Override
    public void onSyncFailed(int snIndex, boolean isOver) {
        if (listener != null) {
            if (snIndex < snList.size()) {
                LogUtils.logInfo("Param sync failed : " + snList.get(snIndex));
                listener.onParamSyncFailedByName(snList.get(snIndex), isOver);
            } else {
                LogUtils.logInfo("Error in index calculation for fail: index = " + snIndex + " Sn size = "
                    + snList.size());
            }
        }
    }

    @Override
    public void onSyncStart(RegisterData registerData) {
        if (listener != null) {
            listener.onSyncResult(registerData);
        } else {
            LogUtils.logInfo("Error : sync result receiver is null");
        }
    }

    public void setListener(SyncListener listener) {
        this.listener = listener;
    }

    public void setAntiCrossTalk(boolean isAntiCrossTalkOn) {
        this.isOpen = isAntiCrossTalkOn;
    }

    public void setNetworkFrequency(String frequency) {
        this.frequency = frequency;
    }

    /**
     * Clears queued work and lets each handler thread finish its current message before quitting.
     * The plain worker threads started elsewhere keep running.
     */
    public void release() {
        if (receiveHandler != null) {
            receiveHandler.removeCallbacksAndMessages(null);
        }
        if (sendHandler != null) {
            sendHandler.removeCallbacksAndMessages(null);
        }
        if (receiveThread != null) {
            receiveThread.quitSafely();
        }
        if (sendThread != null) {
            sendThread.quitSafely();
        }
    }

    public void setEsnList(List<EsnInfo> esnList) {
        this.esnList = esnList;
    }

    public List<EsnInfo> getEsnList() {
        return esnList;
    }

    public void setSendFlag(boolean flag) {
        this.sendFlag = flag;
    }

    public void setCurrentNetworkType(String currentNetwork) {
        this.currentNetwork = currentNetwork;
    }

    /**
     * Callbacks run on whichever thread raised them: worker threads, the receive handler thread,
     * or the handlers passed to the file classes. This class never moves them to another thread.
     */
    public interface SyncListener {
        void onParamListLoaded(List<AttrDefine> list);

        void onProgress(int progress);

        void onValueRead(int count, String sn, boolean isOver);

        void onEsnLoaded();

        void onNetworkSwitched(boolean isSuccess, int step);

        void onParamSyncedByName(String sn, boolean hasNext);

        void onParamSyncFailedByName(String sn, boolean isNext);

        void onSyncFinished(boolean hasFailedSn);

        void onSyncResult(RegisterData registerData);

        void onTypeChanged(int deviceType);

        void onParamSynced(int count, boolean isOver);
    }

    /**
     * whichWay is set in the constructor, so it is already updated on the caller's thread when
     * loadParams returns.
     */
    private class InitDataLoadThread extends Thread {
        private String network;

        public InitDataLoadThread(String param) {
            this.network = param;
            whichWay = param;
        }

        /**
         * Reads every row with a nonzero register address, sets its value or "N/A", and starts the
         * ESN download for the 60267 row. The list is delivered once the loop ends, which can be
         * before the asynchronous ESN download finishes; that download reports separately through
         * onEsnLoaded.
         */
        @Override
        public void run() {
            List<AttrDefine> tmpList = queryParamList(network);
            allParamList.addAll(tmpList);

            byte oldHead = FrameHead.getHead();
            LogUtils.logInfo("Original Head = " + oldHead);

            for (int i = 0; i < tmpList.size(); i++) {
                AttrDefine bean = tmpList.get(i);
                if (bean.getRegisterAddress() != 0) {
                    RegisterReader2 regReader = new RegisterReader2();
                    if (bean.getDataType() == ItemType.spinnerType) {
                        // Spinner rows are read with valType 1 no matter what the database says.
                        bean.setValType(0x1);
                    }
                    // These registers are read with a different frame head, restored after the read
                    if (bean.getAttrId() == 60265 || bean.getAttrId() == 60266) {
                        FrameHead.setHead((byte) 0xF9);
                    }

                    RegisterData registerData = regReader.readRegisterByAddress(activity, bean.getRegisterAddress(),
                        bean.getAddressLength(), bean.getValType(), 1);
                    DeviceCapabilityService.sleepMillis(50);
                    // The saved head is restored after every read, whether or not it was changed.
                    FrameHead.setHead(oldHead);
                    if (registerData != null && registerData.isSuccess()) {
                        if (bean.getAttrId() == 12072 || bean.getAttrId() == 60266) {
                            if (TextUtils.isDigitsOnly(registerData.getData())) {
                                // Enum values are "code:name" pairs separated by '|'
                                String[] gridArray = bean.getEnumName().split("\\|");
                                // Uses the number of entries as an upper bound for the code. With
                                // enum "0:A|1:B|2:C", a read of "1" sets the value "B" and grid
                                // code "1"; a read of "5" leaves the raw enum string set by
                                // fillEnumValue in place.
                                if (Integer.parseInt(registerData.getData()) < gridArray.length) {
                                    for (int j = 0; j < gridArray.length; j++) {
                                        String[] subArray = gridArray[j].split(":");
                                        if (TextUtils.equals(subArray[0], registerData.getData())) {
                                            bean.setAttrValue(subArray[1]);
                                            bean.setGridCode(subArray[0]);
                                            LogUtils.logInfo("Standard grid code = " + subArray[1]);
                                            break;
                                        } else if (registerData.getData() == null) {
                                            bean.setAttrValue("N/A");
                                        }
                                    }
                                }
                            }
                        } else {
                            bean.setAttrValue(registerData.getData());
                            LogUtils.logInfo("registerData.getData():" + registerData.getData());
                        }
                    } else {
                        bean.setAttrValue("N/A");
                    }
                } else if (bean.getAttrId() == 60267) {
                    downloadEsnFile();
                }
            }

            if (listener != null) {
                listener.onParamListLoaded(tmpList);
            }
        }

        /**
         * Requests file type 0x41, subtype 0xF9, named "temp.csv". On success it replaces esnList
         * on the app handler's thread and calls onEsnLoaded; a reply of two bytes or fewer is only
         * logged.
         */
        private void downloadEsnFile() {
            FileUploader fileUploader = new FileUploader(MyApplication.getInstance().getAppHandler());
            fileUploader.setClient(MyApplication.getInstance().getDataClient());
            FileUploadParam param = new FileUploadParam();
            param.setSubType(0xF9);
            param.setFileType(0x41);
            param.setFileName("temp.csv");
            fileUploader.upload(param, new FileUploadCallback(MyApplication.getInstance().getAppHandler()) {
                @Override
                public void onSuccess(byte[] buf) {
                    if (buf != null && buf.length > 2) {
                        LogUtils.logInfo("procSuccess : " + HexConvertUtil.bytesToSpacedHexUpper(buf));
                        // Skip the 2-byte prefix before the CSV content
                        byte[] content = new byte[buf.length - 2];
                        System.arraycopy(buf, 2, content, 0, content.length);
                        ArrayList<EsnInfo> esnList = parseEsnList(content);
                        PowerStationParamSync.this.esnList = esnList;
                        if (listener != null) {
                            listener.onEsnLoaded();
                        }
                        LogUtils.logInfo("ESN list = " + esnList);
                    } else {
                        LogUtils.logInfo("Anti-Cross Talk is empty");
                    }
                }

                @Override
                public void onError(int errCode) {
                    LogUtils.logInfo("procOnError : " + errCode);
                }

                @Override
                public void onProgress(int fileTotalSize, int sentSize, int progress) {

                }
            });
        }

        /**
         * Removing "\n" first turns each "\r\n" into "\r", and trim then drops that at either end
         * of each ESN.
         */
        private ArrayList<EsnInfo> parseEsnList(byte[] content) {
            List<PlcExportData> synlist = ResponseParser.parseTextRecords(content);
            ArrayList<EsnInfo> tempList = new ArrayList<>();
            for (int i = 0; i < synlist.size(); i++) {
                PlcExportData item = synlist.get(i);
                EsnInfo info = new EsnInfo();
                info.setEsnNo(item.getEsn().replace("\n", "").replace("\r\n", "").trim());
                tempList.add(info);
            }
            return tempList;
        }
    }

    /**
     * Only "RS485" and "MBUS" start a sync; any other network string makes the thread exit without
     * doing anything.
     */
    private class ParamSendThread extends Thread {
        private String network;

        ParamSendThread(String network) {
            this.network = network;
        }

        @Override
        public void run() {
            if (TextUtils.equals(this.network, "RS485")) {
                paramManager.startSyncParams(user, password);
            } else if (TextUtils.equals(this.network, "MBUS")) {
                paramManager.restartSync(user, password);
            }
        }
    }

    private class NetworkSwitchThread extends Thread {
        private String network;

        public NetworkSwitchThread(String network) {
            this.network = network;
        }

        /**
         * RS485 writes "1" to register 43361 and then waits for the device to go silent. MBUS
         * switches the type, sets the connection type and frequency, then either writes
         * anti-crosstalk and polls, or sends the ESN file, which polls once the transfer ends. A
         * failed write reports onNetworkSwitched(false, 1).
         */
        @Override
        public void run() {
            if (TextUtils.equals(this.network, "RS485")) {
                successCount = 0;
                RegisterData data = new RegisterWriter().writeValue(null, 43361, 1, "1", 1, false, 1);
                DeviceCapabilityService.sleepMillis(50);
                if (data != null && data.isSuccess()) {
                    currentNetwork = "RS485";
                    waitUntilSilent();
                } else if (PowerStationParamSync.this.listener != null) {
                    PowerStationParamSync.this.listener.onNetworkSwitched(false, 1);
                }
            } else if (TextUtils.equals(this.network, "MBUS")) {
                boolean isSwitchSuccess = switchToMbus();
                if (isSwitchSuccess) {
                    paramManager.setConnectionType(whichWay);
                    sendNetworkFrequency();
                    if (!PowerStationParamSync.this.isOpen) {
                        sendAntiCrossTalk();
                        pollProgress();
                    } else {
                        sendFileDownload();
                    }
                } else {
                    if (PowerStationParamSync.this.listener != null) {
                        PowerStationParamSync.this.listener.onNetworkSwitched(false, 1);
                    }
                }
            }
        }

        /**
         * The write uses head 0xF9, and the saved head is restored after a 100 ms pause. This
         * method is called only when isOpen is false, so it always sends "0".
         */
        private boolean sendAntiCrossTalk() {
            byte oldHead = FrameHead.getHead();
            FrameHead.setHead((byte) 0xF9);
            AttrRangeService rangeService = new AttrRangeService(activity, activity);
            String antiCrossTalk = isOpen ? "1" : "0";
            RegisterData data = rangeService.fetchRegisterValue(43114, 1, antiCrossTalk, 1);
            DeviceCapabilityService.sleepMillis(100);
            FrameHead.setHead(oldHead);
            if (data == null || !data.isSuccess()) {
                LogUtils.logInfo("Fail to send anti-cross talk config");
                return false;
            }
            return true;
        }

        /**
         * An empty or "N/A" frequency is skipped and counts as success.
         */
        private boolean sendNetworkFrequency() {
            if (!TextUtils.isEmpty(frequency) && !TextUtils.equals("N/A", frequency)) {
                byte oldHead = FrameHead.getHead();
                FrameHead.setHead((byte) 0xF9);

                AttrRangeService rangeService = new AttrRangeService(activity, activity);
                RegisterData data = rangeService.fetchRegisterValue(43116, 1, frequency, 1);
                DeviceCapabilityService.sleepMillis(100);
                FrameHead.setHead(oldHead);
                if (data == null || !data.isSuccess()) {
                    LogUtils.logInfo("Fail to send network frequency config");
                    return false;
                }
                return true;
            }
            return true;
        }

        /**
         * Compares currentNetwork with whichWay, not with "MBUS", so a previous successful switch
         * for the same load skips the write. Otherwise it writes "2" to register 43361.
         */
        private boolean switchToMbus() {
            if (TextUtils.equals(currentNetwork, whichWay)) {
                LogUtils.logInfo("Original network type is same with the new one");
                return true;
            }
            RegisterData data = new RegisterWriter().writeValue(null, 43361, 1, "2", 1, false, 1);
            DeviceCapabilityService.sleepMillis(50);
            if (data != null && data.isSuccess()) {
                currentNetwork = "MBUS";
                LogUtils.logInfo("Network type send success");
                return true;
            }
            LogUtils.logInfo("Network type send failed");
            return false;
        }

        // Payload: ESN count as a short, then each ESN padded to 20 bytes
        private byte[] buildSnPayload() {
            ByteStream stream2 = new ByteStream();
            byte[] bytes;
            if (esnList != null && esnList.size() != 0) {
                bytes = HexConvertUtil.shortToBytes((short) esnList.size());
            } else {
                bytes = HexConvertUtil.shortToBytes((short) 0);
            }
            stream2.appendArray(bytes);
            if (esnList != null) {
                for (EsnInfo info : esnList) {
                    // The text goes through a spaced-hex string before it is turned back into
                    // bytes.
                    byte[] esnByte = HexConvertUtil.spacedHexToBytes(HexConvertUtil.stringToHex(info.getEsnNo()));
                    if (esnByte.length < 20) {
                        byte[] esnContent = new byte[] {
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00
                        };
                        System.arraycopy(esnByte, 0, esnContent, 0, esnByte.length);
                        stream2.appendArray(esnContent);
                    } else {
                        stream2.appendArray(esnByte);
                    }
                }
            }
            LogUtils.logInfo("SN byte content = " + HexConvertUtil.bytesToSpacedHexUpper(stream2.copyData()));
            return stream2.copyData();
        }

        /**
         * Sends the payload with file type 0x41, subtype 0xF9 and header values 0x20 and 0x14.
         * Success and error both go on to pollProgress on the listener's handler thread, so
         * polling runs whatever the transfer result.
         */
        private void sendFileDownload() {
            FileTransferTask fileTask = new FileTransferTask();
            MyApplication myApp = MyApplication.getInstance();
            byte[] content = buildSnPayload();

            fileTask.setup(MyApplication.getInstance().getAppHandler(), myApp.getDataClient());
            FileInfo fileInfo = new FileInfo();
            fileInfo.setFileType(0x41);
            fileInfo.setFileLength(content.length);
            fileInfo.setSubType(0xF9);
            fileInfo.setHeaderA(0x20);
            fileInfo.setHeaderB(0x14);

            fileInfo.setContent(content);
            fileTask.send(fileInfo, true, new FileDownloadListener(MyApplication.getInstance().getSendRecvHandler()) {
                @Override
                public void onSuccess() {
                    LogUtils.logInfo("File download success : ");
                    pollProgress();
                }

                @Override
                public void onError(int code, int type) {
                    LogUtils.logInfo("File download Error : " + type);
                    pollProgress();
                }

                @Override
                public void onProgress(int totalLen, int leftLen, int progress) {
                    LogUtils.logInfo("File download progress " + leftLen);
                }
            });
        }

        /**
         * Makes up to five rounds one second apart. Register 37496 reading "1" counts as success.
         * Otherwise a clear bits 9..12 in register 30209 counts as success: 0x0100 (bit 8) passes,
         * while 0x0200 (bit 9) sets isTripOn, which stays set for later rounds. Failure is
         * reported only when a trip was seen; if every read fails, nothing is reported.
         */
        private void waitUntilSilent() {
            boolean isTripOn = false;
            for (int i = 0; i < 5; i++) {
                RegisterReader2 regReader = new RegisterReader2();
                RegisterData recv = regReader.readRegisterByAddress(activity, 37496, 1, 5, 1);
                if (recv != null && recv.isSuccess()) {
                    if (TextUtils.equals(recv.getData(), "1")) {
                        if (listener != null) {
                            listener.onNetworkSwitched(true, 2);
                        }
                        finishSync();
                        return;
                    }
                }
                recv = regReader.readRegisterByAddress(activity, 30209, 2, 2, 1);
                if (recv != null && recv.isSuccess()) {
                    int value = DeviceCapabilityService.parseIntOrDefault(recv.getData());
                    if (value != -1) {
                        // Any of bits 9..12 set counts as trip on
                        for (int k = 9; k <= 12; k++) {
                            if (((value >> k) & 0x1) == 1) {
                                isTripOn = true;
                                break;
                            }
                        }
                        if (!isTripOn) {
                            if (listener != null) {
                                listener.onNetworkSwitched(true, 2);
                                // finishSync runs here only when a listener is set, although the
                                // method returns either way.
                                finishSync();
                            }
                            return;
                        }
                    }
                }
                DeviceCapabilityService.sleepMillis(1000);
            }
            if (isTripOn && listener != null) {
                LogUtils.logInfo("Dongle is not silent and in position");
                listener.onNetworkSwitched(false, 2);
            }
        }

        /**
         * Re-enables searching, sets the connection type, posts the RS485 network value, and waits
         * 1 s before the search starts.
         */
        private void finishSync() {
            paramManager.allowSearch();
            paramManager.setConnectionType(whichWay);
            PowerStationParamSync.this.setNetworkValue(true);
            DeviceCapabilityService.sleepMillis(1000);
            paramManager.startSearch();
        }

        /**
         * Waits 8 s and resets both counters, then polls registers 33141 and 33169 through the
         * send handler. The callbacks update progress on the receive thread while this loop reads
         * it. Afterwards it restores the saved head, posts the network value and waits 2 s before
         * starting the search.
         */
        private void pollProgress() {
            DeviceCapabilityService.sleepMillis(8000);
            progress = 0;
            readValue = 0;
            byte oldHead = FrameHead.getHead();
            RegisterPoller poller = new RegisterPoller(sendHandler);
            poller.setClient(MyApplication.getInstance().getDataClient());
            List<RegisterReadItem> items = new ArrayList<>();
            RegisterReadItem progressItem = new RegisterReadItem(33169, 2, 1);
            progressItem.setCount(3);

            RegisterReadItem valueItem = new RegisterReadItem(33141, 2, 1);
            progressItem.setCount(3);
            items.add(valueItem);
            items.add(progressItem);

            // The loop polls, then counts, and breaks once rounds exceeds 60. That is at most 61 polls
            // with 60 sleeps of 5 s in between, roughly five minutes after the first 8 s wait.
            int rounds = 0;

            // Poll until progress reaches 90 or after at most 61 rounds
            while (progress < 90) {
                poller.poll(249, items, new RegisterReadListener(receiveHandler) {
                    @Override
                    public void onRead(List<RegisterReadItem> readItems) {
                        if (readItems != null && readItems.size() > 0) {
                            for (RegisterReadItem item : readItems) {
                                if (item.getRegAddr() == 33169 && item.getValue() != null) {
                                    LogUtils.logInfo("Progress = " + HexConvertUtil.bytesToSpacedHexUpper(
                                        item.getValue()));

                                    // Scales the device figure by 0.9, so 50 becomes 45 and 100
                                    // becomes 90, which ends the loop.
                                    progress = (int) (0.9f * DeviceCapabilityService.parseIntOrDefault(
                                        HexConvertUtil.bytesToDecimalString(item.getValue())));
                                    if (listener != null) {
                                        listener.onProgress(progress);
                                    }
                                    continue;
                                }
                                if (item.getRegAddr() == 33141 && item.getValue() != null) {
                                    LogUtils.logInfo("Value = " + HexConvertUtil.bytesToSpacedHexUpper(item.getValue()));
                                    // The value goes to onValueRead as the count, with an empty
                                    // serial.
                                    readValue = Integer.parseInt(HexConvertUtil.bytesToDecimalString(item.getValue()));
                                    if (listener != null) {
                                        listener.onValueRead(readValue, "", false);
                                    }
                                }
                            }
                        }
                    }
                });
                rounds++;
                if (rounds > 60) {
                    break;
                }
                DeviceCapabilityService.sleepMillis(5000);
            }
            FrameHead.setHead(oldHead);
            PowerStationParamSync.this.setNetworkValue(true);
            DeviceCapabilityService.sleepMillis(2000);
            paramManager.startSearch();
        }
    }

    /**
     * Stops searching, writes "0" to register 43361, and waits for silence on success or reports
     * onSyncFinished(false) on failure. In every case it then posts a network value of "0" to
     * register 43362.
     */
    private class SilentCheckThread extends Thread {
        @Override
        public void run() {
            if (paramManager != null) {
                paramManager.stopSearch();
            }

            if (sendSilentCommand()) {
                waitForSilentState();
            } else if (listener != null) {
                listener.onSyncFinished(false);
            }
            PowerStationParamSync.this.setNetworkValue(false);
        }

        private boolean sendSilentCommand() {
            RegisterData data = new RegisterWriter().writeValue(null, 43361, 1, "0", 1, false, 1);
            DeviceCapabilityService.sleepMillis(50);
            if (data != null && data.isSuccess()) {
                currentNetwork = "N/A";
                return true;
            }
            return false;
        }

        /**
         * Makes up to five rounds. Register 37496 reading anything but "1" reports success and
         * stops; reading "1" marks the machine as stopped. A clear bits 9..12 in register 30209
         * also reports success. Failure is reported only when the machine was seen stopped and a
         * trip bit was seen.
         */
        private void waitForSilentState() {
            boolean isTripOn = false;
            boolean isMachineStop = false;
            for (int i = 0; i < 5; i++) {
                RegisterReader2 regReader = new RegisterReader2();
                RegisterData recv = regReader.readRegisterByAddress(activity, 37496, 1, 5, 1);
                if (recv != null && recv.isSuccess()) {
                    if (!TextUtils.equals(recv.getData(), "1")) {
                        if (listener != null) {
                            listener.onSyncFinished(true);
                        }
                        isMachineStop = false;
                        break;
                    } else {
                        isMachineStop = true;
                    }
                }
                recv = regReader.readRegisterByAddress(activity, 30209, 2, 2, 1);
                if (recv != null && recv.isSuccess()) {
                    int value = DeviceCapabilityService.parseIntOrDefault(recv.getData());
                    if (value != -1) {
                        for (int k = 9; k <= 12; k++) {
                            if (((value >> k) & 0x1) == 1) {
                                isTripOn = true;
                                break;
                            }
                        }
                        if (!isTripOn && listener != null) {
                            listener.onSyncFinished(true);
                            break;
                        }
                    }
                }
                DeviceCapabilityService.sleepMillis(1000);
            }
            if (isMachineStop && isTripOn) {
                listener.onSyncFinished(false);
            }
        }
    }
}
