/*
 * Shows toasts and modal message dialogs on the activity InverterConfig reports as current,
 * posting all UI work through runOnUiThread. Every toast variant funnels into
 * showToastWithOptions, which cancels the previously stored toast before building a new one from a
 * custom layout. showDialog and showDialogWithTitle share one static dialog slot and dismiss a
 * visible dialog before showing its replacement. showAlert creates an untracked dialog each time.
 */
package com.huawei.pv.inverterapp.util;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;

/**
 * showToast,showDialog
 */
public class ToastUtil {

    /**
     * Shared by showDialog and showDialogWithTitle, so a new dialog from either method replaces
     * the one showing.
     */
    private static LoadingDialog2 messageDialog;

    /**
     * Holds the last toast built, so the next call can cancel it first.
     */
    private static Toast toast;

    private static TextView infoView;

    /***
     * show toast with short text
     *
     * @param text
     */
    public static void showToast(String text) {
        // Message 0 keeps the default duration, and gravity 0 keeps the default position.
        showToastWithOptions(text, 0, 0);
    }

    /***
     * show toast with long text
     *
     * @param text
     */
    public static void showLongToast(String text) {
        // 1 equals Toast.LENGTH_LONG, and it is applied because only positive values reach
        // setDuration.
        showToastWithOptions(text, 1, 0);
    }

    /***
     * show toast with short text if the activity is the current one
     *
     * @param fragmentActivity
     * @param info
     */
    public static void showToastIfCurrent(Activity fragmentActivity, String info) {
        // This is a reference comparison, so the toast shows only for the exact activity instance
        // that is current.
        if (InverterConfig.getCurrentActivity() == fragmentActivity) {
            showToastWithOptions(info, 0, 0);
        }
    }

    /**
     * 让toast显示屏幕中心位置
     *
     * @param text
     */
    public static void showCenteredToast(String text) {
        //利用Gravity调整toast的显示位置
        showToastWithOptions(text, 0, Gravity.CENTER);
    }

    /***
     * 显示文本提示
     *
     * @param info
     * @param message
     * @param gravity
     */
    public static void showToastWithOptions(final String info, final int message, final int gravity) {
        try {
            // With no current activity this throws a NullPointerException, which the catch below
            // logs, so no toast appears.
            InverterConfig.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != toast) {
                        toast.cancel();
                    }
                    ScreenAdapter screenAdapter = ScreenAdapter.getLandscape();
                    View layout =
                        InverterConfig.getCurrentActivity().getLayoutInflater()
                            .inflate(R.layout.my_text_toast, null);
                    // An alpha of 240 out of 255 makes the background slightly translucent.
                    layout.getBackground().setAlpha(240);
                    // The toast is built on the application context, while its layout is inflated
                    // from the current activity.
                    toast = new Toast(MyApplication.getInstance());
                    if (0 < message) {
                        toast.setDuration(message);
                    }
                    screenAdapter.adjustView(layout);
                    toast.setView(layout);
                    infoView = layout.findViewById(R.id.TextViewInfo);
                    screenAdapter.adjustView(infoView);
                    //设置了gravity时调整显示位置
                    if (0 != gravity) {
                        toast.setGravity(gravity, 0, 0);
                    }
                    infoView.setText(info);
                    // This sleep runs on the UI thread and blocks it for 100 ms on every toast.
                    SystemClock.sleep(100);
                    toast.show();
                }
            });
        } catch (Exception e) {
            LogUtils.logInfo("" + e.getMessage());
        }
    }

    /***
     * 提示
     *
     * @param message
     */
    public static void showDialog(final String message) {
        // Unlike the toast path, a missing activity is checked up front, and the call then does
        // nothing.
        if (null == InverterConfig.getCurrentActivity()) {
            return;
        }
        InverterConfig.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != messageDialog && messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }
                // Outside touch and the back key are disabled below, so the dialog closes through
                // onConfirm, which dismisses it.
                messageDialog = new LoadingDialog2(InverterConfig.getCurrentActivity(), message, false) {
                    @Override
                    public void onConfirm() {
                        dismiss();
                    }
                };
                messageDialog.setCanceledOnTouchOutside(false);
                messageDialog.setCancelable(false);
                messageDialog.show();
            }
        });
    }

    /***
     * 提示
     *
     * @param context
     * @param message
     */
    public static void showDialogWithTitle(final String context, final String message) {
        if (null == InverterConfig.getCurrentActivity()) {
            return;
        }
        InverterConfig.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != messageDialog && messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }
                messageDialog =
                    new LoadingDialog2(InverterConfig.getCurrentActivity(), message, context, false) {
                        @Override
                        public void onConfirm() {
                            dismiss();
                        }
                    };
                messageDialog.setCanceledOnTouchOutside(false);
                messageDialog.setCancelable(false);
                messageDialog.show();
            }
        });
    }

    /**
     * showAlert
     *
     * @param message
     */
    public static void showAlert(String message) {
        final String strMessage = message;
        if (null == InverterConfig.getCurrentActivity()) {
            return;
        }
        InverterConfig.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This dialog is not stored in messageDialog, so later dialogs don't dismiss it.
                final LoadingDialog2 loadingDialog2 = new LoadingDialog2(InverterConfig.getCurrentActivity(), strMessage);
                loadingDialog2.show();
            }
        });
    }

    /***
     * 子线程调用主线程弹出Toast
     *
     * @param activity
     * @param message
     */
    public static void showToastOnMainThread(Activity activity, final String message) {
        // Detects the UI thread by the thread name "main"; in the other branch, activity must be
        // non-null. showLongToast posts to the current activity anyway.
        if (Thread.currentThread().getName().equals("main")) {
            showLongToast(message);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLongToast(message);
                }
            });
        }
    }
}
