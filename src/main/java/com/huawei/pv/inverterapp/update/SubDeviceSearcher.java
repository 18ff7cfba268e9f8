/*
 * Finds sub devices on the current bus by repeated broadcast rounds, then writes two parameters to
 * each found device one after another. startSearch puts the master entry first in the devices
 * list. Each round, sendSearchRequest first resolves address clashes in assignAddresses, then
 * sends a frame that lists every known device's address and serial. handleResponse appends a new
 * entry for each new serial it sees. The sync is a callback chain over the same list, run through
 * syncIndex: syncNextDevice, protocol detection, a batch write, onSyncResult, then advanceSync,
 * with the master written last. stopFlag is shared by both phases, so allowSearch must follow
 * stopSearch before a new search can run.
 */
package com.huawei.pv.inverterapp.update;

import android.text.TextUtils;

import com.huawei.frame.buffer.ModbusChannel;
import com.huawei.modbus.callback.ModbusCallback;
import com.huawei.modbus.sdk.protocol.equip.info.EquipInfo;
import com.huawei.modbus.sdk.protocol.equip.info.EquipInfoCallback;
import com.huawei.modbus.sdk.protocol.equip.reader.EquipInfoReader;
import com.huawei.modbus.sdk.protocol.register.write.model.WriteItem;
import com.huawei.modbus.sdk.protocol.register.write.model.callback.WriteResultCallback;
import com.huawei.modbus.sdk.protocol.register.write.writer.RegisterBatchWriter;
import com.huawei.common.base.comm.task.CommTaskManager;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.util.ActivityExitChecker;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class starts searching only through startSearch and syncing only through startSyncParams or
 * restartSync. The sync walks the devices list that the most recent search built.
 */
public class SubDeviceSearcher extends ActivityExitChecker {
    private SearchListener receiver;

    /**
     * Zero means running. stopSearch writes 1 from another thread while the search loop sleeps,
     * and volatile makes that write visible to the loop and to the response handler.
     */
    private volatile int stopFlag = 0;

    /**
     * This is the bus address the master is treated as having. It starts at 1 and is set to 1
     * again when a found serial matches the master. Sub devices that report this address are given
     * another one.
     */
    private int masterAddress = 1;

    /**
     * inputNo and inputValue hold the two values written during the sync. They change only when a
     * caller passes an inputNo made only of digits, otherwise the previous pair stays.
     */
    private String inputNo;

    private String inputValue;

    /**
     * The position in devices of the device the sync chain is handling. advanceSync moves it
     * forward and restartSync resets it.
     */
    private int syncIndex = 0;

    /**
     * Entry 0 is always the master entry added by addMasterDevice, and later entries come from
     * handleResponse in the order they are found. In each entry, getByteData()[0] is the bus
     * address, getRawBytes() the serial bytes sent in requests, and isValid() marks the master.
     */
    private List<RegisterData> devices = new ArrayList<RegisterData>();

    /**
     * Gets one protocol tag per device, in sync order, with null when the device's info could not
     * be read. syncDevice relies on index i here matching devices index i.
     */
    private List<String> protoList = new ArrayList<String>();

    /**
     * Lists the addresses already taken: addresses that responses reported, plus addresses given
     * by assignAddresses. New addresses are searched upward past these.
     */
    private List<Integer> addressPool = new ArrayList<Integer>();

    /**
     * Every call site checks for a null listener first, so a searcher without a listener still
     * searches and syncs but reports nothing.
     */
    public interface SearchListener {
        /**
         * Call when a device is found
         * @param record search result
         * @param currentMaster whether the device is the current master
         */
        void onDeviceFound(RegisterData record, boolean currentMaster);

        /**
         * Call at each RS485 search step and when the RS485 search finishes
         * @param currentTimes the current search progress
         * @param isComplete is complete
         */
        void onSearchStep(int currentTimes, boolean isComplete);

        /**
         * Call at the first MBUS search round and when a search over another connection finishes
         * @param errorCode the reported value
         */
        void onSearchError(int errorCode);

        /**
         * Call when a sync begin
         * @param record device record
         */
        void onSyncStart(RegisterData record);

        /**
         * Call when a sync is finished
         * @param index the sync board index
         * @param isMaster whether the sync device is master
         */
        void onSyncSuccess(int index, boolean isMaster);

        /**
         * Call when a sync is failed
         * @param index the sync board index
         * @param isMaster whether the sync device is master
         */
        void onSyncFailed(int index, boolean isMaster);
    }

    public void setDataReceiver(SearchListener searchListener) {
        LogUtils.logInfo("Data receiver setting" + " : null ? " + (searchListener == null));
        this.receiver = searchListener;
    }

    /**
     * Reset search state before each round of search
     */
    private void clearSearchState() {
        // The lists are cleared before the stop check in startSearch, so even a refused start
        // empties the previous results.
        devices.clear();
        protoList.clear();
        addressPool.clear();
        syncIndex = 0;
    }

    /**
     * Begin to search sub-devices
     */
    public void startSearch() {
        // The pending communication tasks are dropped before the search starts, so older queued
        // requests do not mix with the search frames.
        CommTaskManager.getInstance().clearTasks();
        clearSearchState();
        ModbusChannel mc = MyApplication.getInstance().getBaseClient();

        // Returning here after the state was cleared leaves devices empty. A sync started
        // afterwards then finds nothing to walk.
        if (stopFlag != 0) {
            return;
        }

        // This listener catches answers that come in outside a single request's callback. Both
        // paths end in handleResponse, which ignores serials it has already seen.
        mc.registerListener(16801, new ModbusCallback(MyApplication.getInstance().getAppHandler()) {
            @Override
            public void onResponse(int errorID, byte[] reply) {
                handleResponse(reply);
            }
        });
        addMasterDevice();
        int lastSize = devices.size();
        int sameCount = 0;
        // Answers arrive asynchronously during the 6000 ms wait, so the device count is compared
        // only after that wait. Example: with the master alone, lastSize starts at 1. Round 1
        // finds one device, so lastSize becomes 2 and sameCount 0. Rounds 2 and 3 find nothing, so
        // sameCount reaches 2 at i=3 and the search ends, reporting 44 on RS485.
        for (int i = 1; i <= 9; i++) {
            sendSearchRequest();
            if (receiver != null && stopFlag == 0) {
                // An MBUS connection gets a single onSearchError(90) in the first round instead of
                // step updates. An RS485 connection gets i*11 each round, for example 33 after
                // round 3.
                if (i == 1 && TextUtils.equals(connectType, "MBUS")) {
                    receiver.onSearchError(90);
                } else if (TextUtils.equals(connectType, "RS485")) {
                    receiver.onSearchStep(i * 11, false);
                }
            }
            DeviceCapabilityService.sleepMillis(6000);
            // A stop breaks out of the loop before the finishing check, so a stopped search sends
            // no completion callback.
            if (stopFlag != 0) {
                break;
            } else if (lastSize == devices.size()) {
                sameCount++;
            } else {
                lastSize = devices.size();
                sameCount = 0;
            }
            // the finishing step reports the progress of the following round, at most 99, as the
            // progress bar runs out only from 100 or less
            if ((sameCount >= 2 && i >= 3) || i == 9) {
                LogUtils.logInfo("finish search : no response times = " + sameCount);
                if (receiver != null && stopFlag == 0) {
                    // Any connection type other than RS485, including the empty default, is told
                    // the search finished through onSearchError(95).
                    if (TextUtils.equals(connectType, "RS485")) {
                        receiver.onSearchStep(Math.min(i + 1, 9) * 11, true);
                    } else {
                        receiver.onSearchError(95);
                    }
                }
                break;
            }
        }
    }

    /**
     * The default is empty until setConnectionType runs. The value is compared only with "RS485"
     * and "MBUS".
     */
    private String connectType = "";

    public void setConnectionType(String connectionType) {
        this.connectType = connectionType;
    }

    /**
     * The master gets address 0x01 and is marked valid. Its data is the selected device name, so a
     * response carrying exactly that serial counts as a duplicate and is not added twice.
     */
    private void addMasterDevice() {
        if (stopFlag != 0) {
            return;
        }
        ByteStream requestStream = new ByteStream();
        String mesn = DeviceUtil.getSelectedDeviceName();
        // With no selected device name, the raw bytes stay as the empty stream and no padding is
        // added.
        if (!TextUtils.isEmpty(mesn)) {
            String hexStr = HexConvertUtil.stringToHex(mesn);
            byte[] esn = HexConvertUtil.spacedHexToBytes(hexStr);
            LogUtils.logInfo("Master device sn byte array = " + hexStr);
            requestStream.appendArray(esn);
            // the serial number field is padded to 20 bytes
            while (requestStream.copyData().length < 20) {
                requestStream.writeByte((byte) 0);
            }
        }
        RegisterData mesd = new RegisterData();
        mesd.setByteData(new byte[] { 0x01 });
        mesd.setRawBytes(requestStream.copyData());
        mesd.setData(mesn);
        mesd.setValid(true);
        devices.add(mesd);
    }

    /**
     * Handles a search response frame (command 0x41 0xA1) carrying the serial number of a device
     */
    private synchronized void handleResponse(byte[] bytes) {
        // The frame is logged before the stop check, so frames that arrive after a stop still show
        // up in the log.
        if (bytes != null) {
            LogUtils.logTimestamped("R< " + HexConvertUtil.bytesToSpacedHexUpper(bytes));
        } else {
            LogUtils.logInfo("R< Received data is empty");
        }
        if (stopFlag != 0) {
            LogUtils.logInfo("Search Thread is stopped by user");
            return;
        }
        byte[] command = new byte[] { 0x41, (byte) 0xa1 };
        // The layout is: bytes 1 and 2 are the command 0x41 0xA1, byte 4 is the responder's
        // address, and from byte 5 on comes the serial. Anything of 5 bytes or fewer, or with
        // another command, is dropped.
        if (bytes == null || bytes.length <= 5
                || bytes[1] != command[0] || bytes[2] != command[1]) {
            return;
        }
        ByteStream byteStream = new ByteStream();
        // The serial bytes are copied only when the frame is at least 25 bytes long, so shorter
        // frames add no serial bytes to the stream.
        if (bytes.length >= 25) {
            for (int i = 5; i < bytes.length; i++) {
                byteStream.writeByte(bytes[i]);
            }
        }

        String sn = null;
        try {
            sn = HexConvertUtil.bytesToUtf8UntilNull(byteStream.copyData());
        } catch (UnsupportedEncodingException e) {
            LogUtils.logInfo("Failed to transfer serial number to string");
        }
        byte[] recordSource = new byte[] { bytes[4] };
        // A serial equal to an entry's data marks a duplicate. The loop keeps going after a hit,
        // which does not change the result.
        if (!TextUtils.isEmpty(sn)) {
            boolean contained = false;
            for (RegisterData rd : devices) {
                if (TextUtils.equals(rd.getData(), sn)) {
                    contained = true;
                }
            }
            if (!contained) {
                // The reported address is reserved in the pool before any master check, so it
                // stays taken even if the entry is later given address 1.
                addressPool.add((int) recordSource[0]);
                RegisterData rd = new RegisterData();
                rd.setData(sn);
                rd.setSuccess(true);
                rd.setRawBytes(byteStream.copyData());
                rd.setValid(false);
                rd.setByteData(recordSource);
                devices.add(rd);
                if (receiver != null) {
                    String esn = DeviceUtil.getSelectedDeviceName();
                    LogUtils.logInfo("New device found : " + sn + " Master Esn = " + esn);
                    if (!TextUtils.isEmpty(esn) && !TextUtils.isEmpty(sn)) {
                        // The test is containment: a serial that contains the selected device name
                        // counts as the master, gets address 1 and is marked valid. An exact match
                        // never gets here, because addMasterDevice already stored that name.
                        if (sn.indexOf(esn) != -1) {
                            masterAddress = 1;
                            rd.setByteData(new byte[] { 0x01 });
                            rd.setValid(true);
                            receiver.onDeviceFound(rd, true);
                            LogUtils.logInfo("current address = " + masterAddress);
                        } else {
                            rd.setValid(false);
                            rd.setByteData(recordSource);
                            receiver.onDeviceFound(rd, false);
                        }
                    }
                } else {
                    LogUtils.logInfo("mReceiver is null, some error occurs");
                }
            }
        }
    }

    /**
     * Gives a free address to sub devices whose address clashes with the master or with another sub device
     */
    private synchronized void assignAddresses() {
        // Index 0, the master, is skipped, and valid entries keep their address. Example: with
        // four devices and the pool at {1, 4}, a sub device at address 1 starts from 4, skips it
        // and gets 5, and 5 joins the pool.
        for (int i = 1; i < devices.size(); i++) {
            RegisterData registerData = devices.get(i);
            if (registerData.getByteData() == null || registerData.getByteData().length < 1) {
                continue;
            }
            LogUtils.logInfo("generate address = " + registerData.getByteData()[0]);
            if (!registerData.isValid()) {
                if (registerData.getByteData()[0] == masterAddress) {
                    int newAddress = devices.size();
                    while (addressPool.contains(newAddress)) {
                        newAddress++;
                    }
                    LogUtils.logInfo("new address = " + newAddress);
                    registerData.setByteData(new byte[] { (byte) newAddress });
                    addressPool.add(newAddress);
                }
            }
            // When two later sub devices share an address, the later one is moved. Candidates
            // start at devices.size() and skip every pooled address, so each move takes an address
            // nothing has used yet.
            for (int j = i + 1; j < devices.size(); j++) {
                RegisterData t1 = devices.get(j);
                if (!t1.isValid() && !registerData.isValid()) {
                    if (t1.getByteData()[0] == registerData.getByteData()[0]) {
                        int newAddress = devices.size();
                        while (addressPool.contains(newAddress)) {
                            newAddress++;
                        }
                        LogUtils.logInfo("sub new address = " + newAddress);
                        t1.setByteData(new byte[] { (byte) newAddress });
                        addressPool.add(newAddress);
                    }
                }
            }
        }
    }

    private void sendSearchRequest() {
        if (stopFlag != 0) {
            LogUtils.logInfo("SearchThread is stopped by user");
            return;
        }

        if (devices.size() == 0) {
            LogUtils.logInfo("PowerStationService : No sub device has been found");
        }

        // Clashes are resolved before the frame is built, so every round lists the addresses the
        // devices should take.
        assignAddresses();

        // header, length, then the address and serial number of every known device
        ByteStream requestStream = new ByteStream(new byte[] { 0x00, 0x41, (byte) 0xa0 });
        // The length counts 21 bytes per device (1 address byte plus 20 serial bytes) plus 2.
        // Three devices give 3*21+2 = 65.
        int length = devices.size() * 21 + 0x02;
        requestStream.writeByte((byte) length);
        requestStream.writeByte((byte) 0x00);
        requestStream.writeByte((byte) 50);

        // The entries are written in list order, so the master's address and serial always come
        // first.
        for (int i = 0; i < devices.size(); i++) {
            RegisterData subDevice = devices.get(i);
            requestStream.appendArray(subDevice.getByteData());
            requestStream.appendArray(subDevice.getRawBytes());
        }

        LogUtils.logTimestamped(" S > " + HexConvertUtil.bytesToSpacedHexUpper(requestStream.copyData()));
        // Unchecked: the 0x41 0xA1 answers go to the listener that startSearch registered.
        MyApplication.getInstance().getBaseClient().sendWithoutCheck(requestStream.copyData(), 5000,
                new ModbusCallback(MyApplication.getInstance().getAppHandler()) {
            @Override
            public void onResponse(int errorID, byte[] reply) {
                handleResponse(reply);
            }
        });
    }

    /**
     * Begin to sync sub-device parameters
     */
    public void startSyncParams(String inputNo, String inputValue) {
        if (TextUtils.isDigitsOnly(inputNo)) {
            this.inputNo = inputNo;
            this.inputValue = inputValue;
        }
        syncNextDevice();
    }

    private void syncNextDevice() {
        // Past the end of the list, nothing is sent. The chain's last step, the master write, is
        // started from advanceSync instead.
        if (syncIndex < devices.size()) {
            if (receiver != null) {
                receiver.onSyncStart(devices.get(syncIndex));
            }
            byte address = devices.get(syncIndex).getByteData()[0];
            EquipInfoReader connection = new EquipInfoReader(MyApplication.getInstance().getAppHandler(), address);
            connection.setChannel(MyApplication.getInstance().getBaseClient());
            connection.read(new EquipInfoCallback(MyApplication.getInstance().getAppHandler()) {
                @Override
                public void onSuccess(List<EquipInfo> list) {
                    // Only the first EquipInfo is used. Its interface version picks the protocol,
                    // which is recorded in protoList before the write, so syncDevice can reuse it
                    // for a retry.
                    if (list != null && list.size() > 0) {
                        EquipInfo interfaceInfo = list.get(0);
                        String interfaceVersion = interfaceInfo.getInterfaceVersion();
                        LogUtils.logInfo("interfaceVersion = " + interfaceVersion);
                        String versionProto = detectProtocolVersion(interfaceVersion);
                        LogUtils.logInfo("sync device protocol type = " + versionProto);
                        protoList.add(versionProto);
                        syncWithVersion(versionProto, syncIndex);
                    } else {
                        LogUtils.logInfo("Equip info is empty");
                        // A null is recorded so that protoList stays aligned with devices. The
                        // chain then moves on instead of stopping at this device.
                        protoList.add(null);
                        if (receiver != null) {
                            receiver.onSyncFailed(syncIndex, devices.get(syncIndex).isValid());
                        }
                        advanceSync();
                    }
                }

                @Override
                public void onFailure(int error) {
                    LogUtils.logInfo("Fail to get equip info , reason : " + error);
                    // Here advanceSync runs only when a listener is set. Without one, the chain
                    // stops at this device.
                    protoList.add(null);
                    if (receiver != null) {
                        boolean isMaster = devices.get(syncIndex).isValid();
                        receiver.onSyncFailed(syncIndex, isMaster);
                        advanceSync();
                    }
                }
            });
        }
    }

    /**
     * Restart the parameter sync process
     * @param inputNo inputNo
     * @param inputValue inputValue
     */
    public void restartSync(String inputNo, String inputValue) {
        if (TextUtils.isDigitsOnly(inputNo)) {
            this.inputNo = inputNo;
            this.inputValue = inputValue;
        }
        syncIndex = 0;
        protoList.clear();
        syncNextDevice();
    }

    /**
     * matches() needs the whole string to end in "D5." or "D1." followed by digits. "XD5.10" gives
     * v3 and "XD1.3" gives v1, while "XD5.10A" matches neither and gives v2.
     */
    private String detectProtocolVersion(String interfaceVersion) {
        String versionProto;
        Pattern newPattern = Pattern.compile(".*D5\\.\\d+");
        Pattern oldPattern = Pattern.compile(".*D1\\.\\d+");
        Matcher newMatcher = newPattern.matcher(interfaceVersion);
        Matcher oldMatcher = oldPattern.matcher(interfaceVersion);
        if (newMatcher.matches()) {
            versionProto = "v3";
        } else if (oldMatcher.matches()) {
            versionProto = "v1";
        } else {
            versionProto = "v2";
        }
        return versionProto;
    }

    private void syncWithVersion(String versionProto, final int index) {
        // A null or unknown tag leaves the address at 0, but syncDevice never passes a null tag
        // here.
        int syncAddress = 0;
        if (TextUtils.equals("v3", versionProto)) {
            syncAddress = 42000;
        } else if (TextUtils.equals("v2", versionProto)) {
            syncAddress = 42072;
        } else if (TextUtils.equals("v1", versionProto)) {
            syncAddress = 40002;
        }
        startSyncDevice(index, syncAddress);
    }

    /**
     * Holds -1 until the chain reaches an entry at masterAddress. If several entries have that
     * address, the last one reached is kept.
     */
    private int masterIndex = -1;

    private void startSyncDevice(final int index, int syncAddress) {
        int address = devices.get(index).getByteData()[0];
        LogUtils.logInfo("start sync : address = " + address + " Master Address = " + masterAddress);
        // The master's write is held back: its index is noted and the chain moves on, so the
        // master is written only after every sub device.
        if (masterAddress == address) {
            masterIndex = index;
            advanceSync();
            return;
        }
        // A sub device gets two writes in one batch: inputNo at 40000 and inputValue at the
        // protocol's address. The result arrives in onSyncResult with isMaster false.
        List<WriteItem> paramList = new ArrayList<WriteItem>();
        RegisterBatchWriter mAdapter = new RegisterBatchWriter(MyApplication.getInstance().getAppHandler());
        mAdapter.setChannel(MyApplication.getInstance().getBaseClient());
        WriteItem item1 = new WriteItem(40000, 4, 1);
        item1.setDataType(9);
        item1.setValue(inputNo);
        paramList.add(item1);

        WriteItem item2 = new WriteItem(syncAddress, 2, 1);
        item2.setDataType(3);
        item2.setValue(inputValue);
        paramList.add(item2);
        mAdapter.write((byte) address, paramList, new WriteResultCallback(MyApplication.getInstance().getAppHandler()) {
            @Override
            public void onResult(List<WriteItem> listDetails) {
                onSyncResult(listDetails, false, index);
            }
        });
    }

    private void syncMasterDevice() {
        // If no entry had the master address, the chain ends after the last sub device with no
        // master callback.
        if (masterIndex == -1) {
            return;
        }
        int address = devices.get(masterIndex).getByteData()[0];
        List<WriteItem> paramList = new ArrayList<WriteItem>();
        RegisterBatchWriter mAdapter = new RegisterBatchWriter(MyApplication.getInstance().getAppHandler());
        mAdapter.setChannel(MyApplication.getInstance().getBaseClient());
        WriteItem item1 = new WriteItem(40000, 4, 1);
        item1.setDataType(9);
        item1.setValue(inputNo);
        paramList.add(item1);

        // The master is always written at 42000 with 1 as the second constructor value, whatever
        // protocol was recorded for it.
        WriteItem item2 = new WriteItem(42000, 1, 1);
        item2.setDataType(3);
        item2.setValue(inputValue);
        paramList.add(item2);
        mAdapter.write((byte) address, paramList, new WriteResultCallback(MyApplication.getInstance().getAppHandler()) {
            @Override
            public void onResult(List<WriteItem> listDetails) {
                onSyncResult(listDetails, true, masterIndex);
            }
        });
    }

    /**
     * Sync a device
     * @param index the sync index
     */
    public void syncDevice(int index) {
        String versionProto = protoList.get(index);
        if (versionProto == null) {
            if (receiver != null) {
                receiver.onSyncFailed(index, devices.get(index).isValid());
            }
            return;
        }
        syncWithVersion(versionProto, index);
    }

    private void onSyncResult(List<WriteItem> paramList, boolean isMaster, final int index) {
        // A null result list stops the chain without any success or failure callback.
        if (paramList == null) {
            return;
        }
        boolean isComplete = true;
        // Null items are skipped, so an empty or all-null list counts as a success. One item with
        // a nonzero result marks the whole device as failed.
        for (WriteItem ot : paramList) {
            if (ot != null) {
                if (ot.getResult() == 0) {
                    LogUtils.logInfo("Param sync success " + ot.getAddress() + " isMaster ? "
                            + isMaster);
                } else {
                    isComplete = false;
                    LogUtils.logInfo("Param sync failed " + ot.getAddress() + " isMaster ? " + isMaster
                            + " result = " + ot.getResult());
                }
            }
        }
        if (receiver != null) {
            if (isComplete) {
                receiver.onSyncSuccess(index, isMaster);
            } else {
                receiver.onSyncFailed(index, isMaster);
            }
        } else {
            LogUtils.logInfo("Error: Data receiver is null");
        }
        // Only sub device results move the chain on, and only while syncIndex is still inside the
        // list. So a syncDevice retry after the chain has ended does not restart it.
        if (!isMaster) {
            if (syncIndex < devices.size()) {
                advanceSync();
            }
        }
    }

    /**
     * This is the one place syncIndex moves forward. Once the last index is passed, the held-back
     * master write runs, which ends the chain.
     */
    private void advanceSync() {
        syncIndex++;
        if (syncIndex >= devices.size()) {
            syncMasterDevice();
        } else {
            syncNextDevice();
        }
    }

    public void stopSearch() {
        stopFlag = 1;
    }

    /**
     * This must be called after stopSearch before startSearch will run, because startSearch
     * returns at once while stopFlag is nonzero.
     */
    public void allowSearch() {
        stopFlag = 0;
    }
}
