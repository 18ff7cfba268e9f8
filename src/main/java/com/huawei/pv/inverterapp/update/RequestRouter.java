/*
 * Sends each received frame to the handler for the request that is currently outstanding. The
 * handler is chosen by the string that MyApplication.getIpAddress2 returns when the frame arrives,
 * so the caller must set that string before the reply comes in. route holds the first chain of tag
 * checks and passes any unmatched tag to routeUpdate, which holds the second chain. A tag that
 * neither chain matches drops the frame. Two tags need a second value to pick the handler:
 * MyApplication.getCommand for the smartlogger update and getWifiPassword for the file transfer
 * stage.
 */
package com.huawei.pv.inverterapp.update;

import android.app.Activity;

import com.huawei.pv.inverterapp.protocol.request.task.UpgradeHandler;
import com.huawei.pv.inverterapp.ui.ChangePSW;
import com.huawei.pv.inverterapp.ui.smartlogger.SmartLoggerChangePwd;
import com.huawei.pv.inverterapp.util.MyApplication;

/**
 * Dispatches a received frame to the handler of the current request type.
 */
public class RequestRouter {
    /**
     * This field is package-private and is not assigned by this class. It is passed only to
     * UpgradeHandler.parseFrame for "loadfile" frames.
     */
    Activity activity;

    MyApplication app;

    public RequestRouter(MyApplication app) {
        this.app = app;
    }

    /**
     * Each frame reaches exactly one branch, because every branch tests equality against a
     * different literal. Most handlers are static, so their state lives outside this router.
     */
    public void route(byte[] data) {
        // All three values are read once per frame, before dispatch. Only the "loadfile" branch
        // uses the second and third, which it passes straight to UpgradeHandler.parseFrame.
        String ipAddress = app.getIpAddress2();
        int retryCount = app.getSmartLoggerVersion();
        String symbolCode = app.getSessionId();
        // "writeRigester" and "heartbeatRigester" share RegisterWriter.handleResponse, so both
        // reply kinds are parsed the same way.
        boolean isWriteRequest = "writeRigester".equals(ipAddress) || "heartbeatRigester".equals(ipAddress);
        if ("readRigester".equals(ipAddress)) {
            RegisterReader2.onDataReceived(data);
        }
        else if ("companyreadRigester".equals(ipAddress)) {
            RegisterReader.handleResponse(data);
        }
        else if ("loginCheck".equals(ipAddress)) {
            handleLoginCheck(data);
        }
        else if (isWriteRequest) {
            RegisterWriter.handleResponse(data);
        }
        else if ("fileUpdown".equals(ipAddress)) {
            handleFileUpdown(data);
        }
        else if ("loadfile".equals(ipAddress)) {
            UpgradeHandler.parseFrame(activity, data, retryCount, symbolCode);
        }
        else if ("ChangePsw".equals(ipAddress)) {
            ChangePSW.handleResponse(data);
        }
        else if ("checkEquip".equals(ipAddress)) {
            EquipChecker.onDataReceived(data);
        }
        else if ("device_list".equals(ipAddress)) {
            DeviceService.handleResponse(data);
        }
        else if ("device_info".equals(ipAddress)) {
            DeviceInfoQuery.parseResponse(data);
        }
        else if ("ChangePwd".equals(ipAddress)) {
            SmartLoggerChangePwd.handleResponse(data);
        }
        else if ("checkEquipList".equals(ipAddress)) {
            EquipListChecker.onDataReceived(data);
        }
        else if ("loadLog".equals(ipAddress)) {
            LogDownloader.onResponse(data);
        } else {
            // Splitting the chain here keeps route shorter. Any tag not matched above is tested
            // against the update and performance tags in routeUpdate.
            routeUpdate(ipAddress, data);
        }
    }

    /**
     * If no tag matches, the method returns without touching the frame, so replies to unknown
     * requests are ignored.
     */
    private void routeUpdate(String ipAddress, byte[] data) {
        if ("multiReadRegister".equals(ipAddress)) {
            MultiRegisterReader.onDataReceived(data);
        }
        else if ("package_info".equals(ipAddress)) {
            PackageInfoQuery.handleReceived(data);
        }
        else if ("package_targe_version_info".equals(ipAddress)) {
            PackageVersionQuery.handleReceived(data);
        }
        else if ("smartlogger_update".equals(ipAddress)) {
            handleSmartloggerUpdate(data);
        }
        else if ("update_progress".equals(ipAddress)) {
            UpdateProgressFetcher.handleUpdateResponse(data);
        }
        else if ("new_interface_update_progress".equals(ipAddress)) {
            UpdateProgressFetcher.handleNewInterfaceResponse(data);
        }
        else if ("performance".equals(ipAddress)) {
            PerformanceReader.onReceive(data);
        }
        else if ("logic_address_list".equals(ipAddress)) {
            LogicAddressReader.handleResponse(data);
        }
        else if ("multiDeviceRegister".equals(ipAddress)) {
            MultiDeviceRegister.handleResponse(data);
        }
        else if ("deviceCodeRegister".equals(ipAddress)) {
            MultiDeviceRegisterReader.onDataReceived(data);
        }
    }

    /**
     * A new LoginQuery parses each login reply, so no parser state carries over from one frame to
     * the next.
     */
    private void handleLoginCheck(byte[] data) {
        LoginQuery loginCheck = new LoginQuery();
        loginCheck.parseResponse(data);
    }

    /**
     * The two checks are independent. Command "1" hands the frame to the request-update result
     * handler and "2" to the start-update result handler. Any other command value drops the frame.
     */
    private void handleSmartloggerUpdate(byte[] data) {
        if (MyApplication.getCommand().equals("1")) {
            FirmwareUpdateHelper.handleRequestUpdateResult(data);
        }

        if (MyApplication.getCommand().equals("2")) {
            FirmwareUpdateHelper.handleStartUpdateResult(data);
        }
    }

    /**
     * The string from getWifiPassword is used here as the transfer stage: "1" is the start reply,
     * "2" a data reply and "3" the finish reply. Any other value ignores the frame. The value is
     * read again for each comparison.
     */
    private void handleFileUpdown(byte[] data) {

        if (app.getWifiPassword().equals("1")) {
            FileTransfer.onStartResponse(data);
        } else if (app.getWifiPassword().equals("2")) {
            FileTransfer.onDataResponse(data);
        } else if (app.getWifiPassword().equals("3")) {
            FileTransfer.onFinishResponse(data);
        }

    }

}
