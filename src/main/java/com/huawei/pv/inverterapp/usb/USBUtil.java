/*
 * Holds static USB accessory state, along with the steps that open the accessory, react to
 * permission and detach broadcasts, and warn the user when the connection cannot be used. When a
 * permission is granted, MyUsbReceiver calls connectAccessory, which opens a descriptor through
 * UsbManager when needed and publishes input and output streams on it to MyApplication, where
 * USBService's read thread picks up the input stream. When no valid descriptor results,
 * showUnusableDialog may offer to stop USBService and close all activities. onAccessoryDetached
 * resets the shared connection state and, while an activity is current, shows a dialog that leads
 * the user back to the login screen.
 */
package com.huawei.pv.inverterapp.usb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bluetooth.BlutoothService;
import com.huawei.pv.inverterapp.ui.LoginActivity;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Related operations of USB (Get, set, verify, release)
 */
public class USBUtil {
    private static boolean unusedFlag;

    /**
     * Static receiver that unregisterUsbReceiver removes through the static context.
     */
    private static MyUsbReceiver usbReceiver;

    private static UsbManager usbManager;

    /**
     * Kept across calls; connectAccessory reuses it unless it is null or its text marks it as
     * invalid.
     */
    private static ParcelFileDescriptor fileDescriptor;

    /**
     * Cleared once a permission result arrives, whether access was granted or denied.
     */
    private static boolean permissionRequested = false;

    private static Context context;

    public static void setPermissionRequested(boolean permissionRequested) {
        USBUtil.permissionRequested = permissionRequested;
    }

    public static ParcelFileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    public static void setFileDescriptor(ParcelFileDescriptor fileDescriptor) {
        USBUtil.fileDescriptor = fileDescriptor;
    }

    public static void unregisterUsbReceiver() {
        // The field is cleared after unregistering, so a second call does nothing.
        if (usbReceiver != null) {
            context.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
    }

    /**
     * Receives USB permission results and accessory detach events.
     */
    public static class MyUsbReceiver extends BroadcastReceiver {

        /**
         * Received USB data processing
         *
         * @param context context
         * @param intent intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.logMessage("mUsbReceiver action   : " + action);
            // Custom permission action; the result and the accessory arrive as intent extras.
            if ("com.huawei.inverter.USB_PERMISSION".equals(action)) {
                LogUtils.logInfo("############# mUsbReceiver request...");
                UsbAccessory accessory;
                // Locks on this receiver instance while the permission result is handled.
                synchronized (this) {
                    try {
                        accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            LogUtils.logInfo("#############111 Brocast USBService.setAccessory(accessory)...");
                            ToastUtil.showToast(context.getResources()
                                    .getString(R.string.usb_permission_success));
                            // Both flags are false, so if no usable descriptor is obtained, no
                            // dialog is shown here; the accessory is then stored in USBService
                            // either way.
                            USBUtil.connectAccessory(accessory, false, false);
                            USBService.setAccessory(accessory);
                            LogUtils.logInfo("#############222 Brocast USBService.setAccessory(accessory)...");

                        } else {
                            ToastUtil.showToast(context.getResources()
                                    .getString(R.string.usb_permission_failed));
                            LogUtils.logMessage("permission denied for accessory " + accessory);
                        }
                        // Runs for both outcomes and is skipped only if an exception is thrown
                        // earlier in the block.
                        USBUtil.setPermissionRequested(false);
                    } catch (Exception e) {
                        LogUtils.logInfo("intent.getParcelableExtra Exception:" + e.getMessage());
                    }
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                // Also reached from USBService when its reconnect watch fails.
                onAccessoryDetached();
            } else {
                LogUtils.logMessage("ACTION_USB OTHER CASE!");
            }
        }

        /**
         * Dialog that returns to the login screen after the USB connection is lost
         */
        private static class LoginRedirectDialog extends LoadingDialog2 {
            private LoginRedirectDialog(Context context, String message, boolean isCancelableOnBack) {
                super(context, message, isCancelableOnBack);
            }

            /**
             * OnClick
             */
            @Override
            public void onConfirm() {
                dismiss();
                // Confirming marks the USB as attached, tells local listeners about the exception
                // exit, and then closes activities back to the login screen.
                MyApplication.setUsbAttached(true);
                Intent intent = new Intent();
                intent.setAction("com.finish.exceptionexit");
                LocalBroadcastManager.getInstance(InverterConfig.getCurrentActivity())
                        .sendBroadcast(intent);
                LogUtils.logInfo("fasongguobo");
                try {
                    MyApplication.exitActivitiesToLogin();
                    LogUtils.logInfo("####### !(Database.getCurrentActivity() instanceof LoginActivity) = " + !(InverterConfig.getCurrentActivity() instanceof LoginActivity));
                    // A new LoginActivity is started only if the current activity is not already
                    // one and no relogin is in progress. It is started with clear-top and
                    // single-top, carries exitFlag 100, and the current activity then finishes.
                    if (!(InverterConfig.getCurrentActivity() instanceof LoginActivity) && !MyApplication.isRelogin()) {
                        LogUtils.logInfo("######### ACTION_USB_ACCESSORY_DETACHED 1111");
                        Intent intent1 = new Intent(InverterConfig.getCurrentActivity(), LoginActivity.class);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent1.putExtra("exitFlag", 100);
                        InverterConfig.getCurrentActivity().startActivity(intent1);
                        InverterConfig.getCurrentActivity()
                                .overridePendingTransition(R.anim.in_from_left, R.anim.out_to_rigth);
                        InverterConfig.getCurrentActivity().finish();
                        LogUtils.logInfo("######### ACTION_USB_ACCESSORY_DETACHED 2222");
                    }
                } catch (Exception e) {
                    // Any failure, such as having no current activity, is only logged.
                    LogUtils.logInfo("mUsbReceiver fail: " + e.getMessage());
                }
            }
        }

    }

    /**
     * Connect accessory
     *
     * @param accessory accessory to open
     * @param isOnUsbDialog whether the unusable dialog may be shown
     * @param isNeedCheckFd whether the file descriptor has to be checked
     */
    public static synchronized void connectAccessory(UsbAccessory accessory, boolean isOnUsbDialog,
        boolean isNeedCheckFd) {
        // Set on every call, including calls that return early.
        MyApplication.setSendRecvFlag(true);
        ParcelFileDescriptor parcelFileDescriptor = getFileDescriptor();
        LogUtils.logInfo("##########1111 fileDescriptor =.... " + parcelFileDescriptor);
        // A new descriptor is opened when none is held, or when the held one's text contains "-1"
        // and the poll count is nonzero; otherwise the held descriptor is reused.
        if (getFileDescriptor() == null
                || (getFileDescriptor() != null && getFileDescriptor().toString().contains("-1")
                && MyApplication.getPollCount() != 0)) {
            // UsbManager is fetched lazily from the current activity. With no activity and no
            // cached manager, the method returns without opening anything or showing a dialog.
            if (usbManager == null && InverterConfig.getCurrentActivity() != null) {
                usbManager = (UsbManager) InverterConfig.getCurrentActivity().getSystemService(Context.USB_SERVICE);
            }
            if (usbManager == null) {
                return;
            }
            setFileDescriptor(usbManager.openAccessory(accessory));
        }

        // A descriptor whose text has no "-1" counts as usable: it is stored in MyApplication and
        // wrapped in an input stream and an output stream on the same file descriptor.
        if (getFileDescriptor() != null && !getFileDescriptor().toString().contains("-1")) {
            MyApplication.setFileDescriptor(getFileDescriptor());
            FileDescriptor fileDescriptor = getFileDescriptor().getFileDescriptor();
            FileInputStream inputStream = new FileInputStream(fileDescriptor);
            FileOutputStream outputStream = new FileOutputStream(fileDescriptor);
            LogUtils.logMessage("inputstream :" + inputStream);
            LogUtils.logMessage("outputstream :" + outputStream);
            if (inputStream != null && outputStream != null) {
                MyApplication.setInputStream(inputStream);
                MyApplication.setOutputStream(outputStream);
            } else {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    LogUtils.logInfo("" + e.toString());
                }
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    LogUtils.logInfo("" + e.toString());
                }
                return;
            }

        } else if (getFileDescriptor() != null && getFileDescriptor().toString().contains("-1")
                || getFileDescriptor() == null) {
            // Covers a null descriptor or one whose text contains "-1"; the dialog appears only if
            // both flags allow it.
            LogUtils.logInfo("get jubing -1 from = " + isOnUsbDialog + " ,isNeedCheckFd= " + isNeedCheckFd);
            showUnusableDialog(isOnUsbDialog, isNeedCheckFd);
            return;
        }
    }

    public static void showUnusableDialog(boolean isOnUsbDialog, boolean isNeedCheckFd) {
        // Does nothing unless both flags are true; USBService.connectUsb passes true for both when
        // its connection fails.
        if (isOnUsbDialog && isNeedCheckFd) {
            LoadingDialog2 dialog = new LoadingDialog2(InverterConfig.getCurrentActivity(),
                InverterConfig.getCurrentActivity().getResources().getString(R.string.usb_unuseful), false) {
                @Override
                public void onConfirm() {
                    dismiss();
                    try {
                        // Confirming stops USBService, hides any progress indicator, resets the
                        // shared connection and device state, clears the current activity and
                        // closes all activities.
                        Intent intent = new Intent(getContext(), USBService.class);
                        LogUtils.logInfo("#######1111 stopUSBservice globalContext = " + getContext());
                        getContext().stopService(intent);
                        if (ProgressUtil.isShowing()) {
                            ProgressUtil.hideProgress();
                        }
                        LogUtils.logMessage("exit app closeAccessory()");
                        MyApplication.setUsbConnected(false);
                        BlutoothService.setExiting(true);
                        MyApplication.setPollCount(0);
                        DeviceUtil.setSelectedDeviceId("-1");
                        MyApplication.setSendRecvFlag(false);
                        MyApplication.setAppExiting(false);
                        InverterConfig.setCurrentActivity((Activity) null);
                        MyApplication.exitAllActivities();
                    } catch (Exception e) {
                        LogUtils.logInfo("check usb fileDescriptor fail: " + e.getMessage());
                    }
                }
            };
            // Neither the back key nor an outside touch closes the dialog, so only confirming
            // does.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public static void onAccessoryDetached() {
        // This state is reset on every call, whether or not a dialog follows.
        MyApplication.setFlagF(true);
        MyApplication.setSendRecvFlag(false);
        LogUtils.logMessage("exit app closeAccessory()");
        BlutoothService.setExiting(true);
        MyApplication.setPollCount(0);
        DeviceUtil.setSelectedDeviceId("-1");
        MyApplication.setAppExiting(false);
        LogUtils.logInfo(
                "####### Database.getCurrentActivity() = " + InverterConfig.getCurrentActivity() + " ,!MyApplication.isReloginCmd()= " + !(
                        MyApplication.isRelogin()));
        // The dialog is shown only when an activity is current and no relogin is in progress; the
        // app is disabled and marked disconnected before it appears.
        if (InverterConfig.getCurrentActivity() != null && !(MyApplication.isRelogin())) {
            LogUtils.logInfo("zs2222222222" + (MyApplication.isRelogin()));
            MyApplication.getInstance().setEnabled(false);
            MyApplication.setUsbConnected(false);
            LogUtils.logInfo("usb is disconnection......");
            LoadingDialog2 dialog = new MyUsbReceiver.LoginRedirectDialog(InverterConfig.getCurrentActivity(),
                InverterConfig.getCurrentActivity().getResources().getString(R.string.time_out_connect_cut_off),
                false);
            // Because the dialog cannot be cancelled, the user must confirm, which runs
            // LoginRedirectDialog.onConfirm.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
