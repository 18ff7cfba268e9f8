/*
 * Shows a modal loading indicator with a message, an optional note line and an optional cancel
 * area, and decides what the Back key does while it is up. Back does nothing unless the dialog was
 * built with cancelOnBack. When it was, the current activity decides the result: Back either asks
 * for confirmation through a TipDialog or cancels the connection attempt at once. The confirmation
 * is kept in progressDialog so that dismiss() can close it together with this dialog. The views
 * are looked up in onCreate, so setMessage and setSubMessage work only after the dialog has been
 * shown.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bluetooth.ConnectThread;
import com.huawei.pv.inverterapp.ui.InverterUpdateActivity;
import com.huawei.pv.inverterapp.ui.LogManagementActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.SmartLoggerMainActivity;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.util.AnimationHelper;
import com.huawei.pv.inverterapp.util.DrawableLoader;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

public class LoadingDialog4 extends BaseDialog implements View.OnClickListener {

    private Context context;
    private TipDialog progressDialog;
    private ImageView loadingIcon;
    private TextView messageView;
    private TextView subMessageView;
    private RelativeLayout cancelLayout;
    private LinearLayout layout;
    private ScreenAdapter helper = ScreenAdapter.getLandscape();
    private String message;
    /**
     * When true, the cancel area is visible and its clicks go to listener. Only the third
     * constructor sets it.
     */
    private boolean cancelable = false;
    /**
     * Set only by the third constructor, by casting the context, so dialogs built any other way
     * leave it null.
     */
    public CancelListener listener = null;
    /**
     * Assigned from the context during Back handling. onCreate gives the layout whatever value
     * this field holds at that moment.
     */
    private View.OnKeyListener keyListener;
    private boolean cancelOnBack = false;

    public LoadingDialog4(Context context, boolean cancelOnBack) {
        super(context, R.style.loaddialog);
        this.cancelOnBack = cancelOnBack;
        this.context = context;
    }

    public LoadingDialog4(Context context, boolean cancelOnBack, String message) {
        super(context, R.style.loaddialog);
        this.cancelOnBack = cancelOnBack;
        this.context = context;
        this.message = message;
    }

    /**
     * The context must implement CancelListener, otherwise the cast throws ClassCastException
     * during construction.
     */
    public LoadingDialog4(Context context, boolean cancelOnBack, boolean cancelable) {
        super(context, R.style.loaddialog);
        this.cancelOnBack = cancelOnBack;
        this.context = context;
        this.cancelable = cancelable;
        this.listener = (CancelListener) context;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KeyEvent.KEYCODE_BACK. The method returns true for every key, so no key
        // reaches the default Dialog handling.
        if (keyCode == 4) {
            LogUtils.logInfo("LoadingDialog ####################onKeyDownBACK");
            if (this.cancelOnBack) {
                LogUtils.logInfo("4444 cancel connect");
                // On the update screen, Back asks before stopping the package search (mode 0). On
                // the log screen, it asks before leaving (mode 1).
                if (InverterConfig.getCurrentActivity() instanceof InverterUpdateActivity) {
                    this.showProgressDialog(InverterConfig.getCurrentActivity().getString(R.string.cancle_search_package_hint), 0);
                } else if (InverterConfig.getCurrentActivity() instanceof LogManagementActivity) {
                    this.showProgressDialog(InverterConfig.getCurrentActivity().getString(R.string.cancle_get_log_list), 1);
                } else {
                    // In any other activity Back stops at once: the progress flag is cleared, the
                    // connection thread is told to cancel, and this dialog closes before the
                    // activity is told.
                    ProgressUtil.setShowing(false);
                    ConnectThread.cancelConnect(false);
                    ConnectThread.setCancelConnecting(true);
                    this.dismiss();
                    LogUtils.logInfo("5555 cancel connect");
                    // The SmartLoggerMainActivity context must implement View.OnKeyListener. It
                    // receives the same Back event, with the dialog layout as the source view.
                    if ((Activity) this.context instanceof SmartLoggerMainActivity) {
                        this.keyListener = (View.OnKeyListener) this.context;
                        LogUtils.logInfo("LoadingDialog ####################onKeyDown##listener");
                        this.keyListener.onKey(this.layout, keyCode, event);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Closes any confirmation already showing, so at most one is open, then builds a new one on
     * the current activity. A positive click in mode 1 also sends the cancel frame and finishes
     * the log activity; in mode 0 it only closes both dialogs.
     */
    private void showProgressDialog(String text, final int mode) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        this.progressDialog = new TipDialog(InverterConfig.getCurrentActivity(), text, true, true) {
            @Override
            public void onPositiveClick() {
                if (mode == 1) {
                    this.cancelUpgrade();
                }

                LoadingDialog4.this.progressDialog.dismiss();
                LoadingDialog4.this.dismissIfShowing();
                if (mode == 1 && InverterConfig.getCurrentActivity() instanceof LogManagementActivity) {
                    InverterConfig.getCurrentActivity().finish();
                }

            }

            private void cancelUpgrade() {
                (new Thread() {
                    @Override
                    public void run() {
                        InverterConfig.setLoading(true, 8);
                        FileTransfer.cancelFinishFrame();
                        InverterConfig.setLoading(false, 9);
                        MyApplication.setCanSend(true);
                    }
                }).start();
            }
        };
        // Neither an outside touch nor Back closes the confirmation, so only its buttons can.
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    private void dismissIfShowing() {
        if (this.isShowing()) {
            this.dismiss();
        }

    }

    @Override
    public void dismiss() {
        ProgressUtil.hideProgress();
        super.dismiss();
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.loading_dialog);
        this.initViews(this.context);
        this.layout = (LinearLayout) this.findViewById(R.id.mm_layout);
        this.layout.setOnClickListener(this);
        this.helper.adjustView(this.layout);
        this.layout.setOnKeyListener(this.keyListener);
    }

    private void initViews(Context context) {
        this.loadingIcon = (ImageView) this.findViewById(R.id.loading_view);
        this.messageView = (TextView) this.findViewById(R.id.loading_text);
        this.subMessageView = (TextView) this.findViewById(R.id.loading_notes);
        this.cancelLayout = (RelativeLayout) this.findViewById(R.id.cancle);
        this.cancelLayout.setOnClickListener(this);
        // Applies the message passed to the constructor. A null message leaves the view empty.
        this.messageView.setText(this.message);
        // Both branches show the icon; the global parameter only chooses between the "loadingoem"
        // and "loading" animations.
        if (MyApplication.loadGlobalParameter()) {
            this.loadingIcon.setVisibility(View.VISIBLE);
            AnimationHelper.playAnimationBackground(this.loadingIcon, DrawableLoader.loadAnimationByName(context, "loadingoem"));
        } else {
            this.loadingIcon.setVisibility(View.VISIBLE);
            AnimationHelper.playAnimationBackground(this.loadingIcon, DrawableLoader.loadAnimationByName(context, "loading"));
        }

        if (this.cancelable) {
            this.cancelLayout.setVisibility(View.VISIBLE);
        } else {
            this.cancelLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View view) {
        // Only the cancel area reacts, and clicks on the outer layout land here and are ignored.
        // The cancel area is GONE unless cancelable is true, and only the constructor that sets
        // cancelable also sets listener.
        if (R.id.cancle == view.getId()) {
            this.listener.onCancel();
        }

    }

    public void setMessage(String text) {
        // Only the long loading text gets the smaller 14sp size. The size is not reset when a
        // different text is set later.
        if (this.context.getResources().getString(R.string.loadmsg_long).equals(text)) {
            this.messageView.setTextSize(14.0F);
        }

        this.messageView.setText(text);
    }

    public void setSubMessage(String text) {
        // Empty or null text leaves the note line as it was, hidden or showing its previous text.
        if (!TextUtils.isEmpty(text)) {
            this.subMessageView.setVisibility(View.VISIBLE);
            this.subMessageView.setText(text);
        }

    }

    public String getMessage() {
        // Returns an empty string until onCreate has found the views.
        return this.messageView != null ? this.messageView.getText().toString() : "";
    }

    public interface CancelListener {
        void onCancel();
    }
}
