/*
 * Shows a frame animation as a loading indicator, and offers setters for a progress value and a
 * message text. Back is handled together with the configure screen: while that screen reports it
 * is syncing, Back opens a TipDialog asking whether to stop. Confirming clears the syncing flag
 * and closes both dialogs. The dismiss override closes any open confirmation as well, so closing
 * the loader never leaves the question on screen.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.smartlogger.InverterateConfigureActivity;
import com.huawei.pv.inverterapp.util.AnimationHelper;
import com.huawei.pv.inverterapp.util.DrawableLoader;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

/**
 * LoadingDialog
 *
 */
@SuppressLint("HandlerLeak")
public class LoadingDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Gets this listener in onCreate; onClick is empty, so taps on the root are absorbed without
     * effect.
     */
    private LinearLayout rootLayout;
    private ImageView loadingImage;
    private ProgressBar progressBar;
    private TextView loadingText;
    private ScreenAdapter themeHelper = ScreenAdapter.getLandscape();
    /**
     * Consulted only when the configure screen is not syncing; true lets Back close the loader.
     */
    private boolean cancelable;
    private Context context;
    /**
     * The current confirmation, if any; showCancelTip replaces it, and dismiss closes it when it
     * is showing.
     */
    private TipDialog cancelTipDialog;

    /**
     * <Constructor>
     *
     * @param context
     *            Context
     * @param cancelable
     *            boolean
     */
    public LoadingDialog(Context context, boolean cancelable) {
        super(context, R.style.loaddialog);
        this.cancelable = cancelable;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every view lookup there depends on it.
        setContentView(R.layout.progress_loading_dialog);
        initViews(context);
        this.rootLayout = (LinearLayout) this.findViewById(R.id.mm_layout);
        this.rootLayout.setOnClickListener(this);
        this.themeHelper.adjustView(this.rootLayout);
    }

    private void initViews(Context mContext) {
        this.loadingImage = (ImageView) this.findViewById(R.id.loading_view);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
        this.loadingText = (TextView) this.findViewById(R.id.loading_text);
        // The global parameter decides which named animation DrawableLoader loads; in both cases
        // the image is made visible and the animation is played as its background.
        if (MyApplication.loadGlobalParameter()) {
            loadingImage.setVisibility(View.VISIBLE);
            AnimationHelper.playAnimationBackground(loadingImage,
                DrawableLoader.loadAnimationByName(mContext, "loadingoem"));
        } else {
            loadingImage.setVisibility(View.VISIBLE);
            AnimationHelper.playAnimationBackground(loadingImage,
                DrawableLoader.loadAnimationByName(mContext, "loading"));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is consumed. On the configure screen while it syncs, Back asks before
        // cancelling the sync. Elsewhere Back closes the dialog only when it was built cancelable.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (InverterConfig.getCurrentActivity() instanceof InverterateConfigureActivity
                && InverterateConfigureActivity.isSyncing()) {
                showCancelTip(InverterConfig.getCurrentActivity().getString(R.string.cancle_syn_set));
            } else {
                if (cancelable) {
                    dismiss();
                }
            }
        }
        return true;
    }

    /**
     * Any confirmation already showing is dismissed first, so repeated Back presses leave only one
     * on screen. It is built with canceled and showNegative both true, so it shows a negative
     * button whose default handler closes only the confirmation.
     */
    private void showCancelTip(String msg) {
        if (cancelTipDialog != null && cancelTipDialog.isShowing()) {
            cancelTipDialog.dismiss();
        }
        cancelTipDialog = new TipDialog(InverterConfig.getCurrentActivity(), msg, true, true) {
            @Override
            public void onPositiveClick() {
                // Clearing the flag first means a later Back on the loader no longer asks for
                // confirmation.
                InverterateConfigureActivity.setSyncing(false);
                cancelTipDialog.dismiss();
                // The check guards against the loader already being closed by the time the user
                // confirms.
                dismissIfShowing();
            }
        };
        // An outside tap does not close the confirmation.
        cancelTipDialog.setCanceledOnTouchOutside(false);
        cancelTipDialog.setCancelable(false);
        cancelTipDialog.show();
    }

    private void dismissIfShowing() {
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * Closes the loader first and then any confirmation that is still showing.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (this.cancelTipDialog != null && cancelTipDialog.isShowing()) {
            cancelTipDialog.dismiss();
        }
    }

    /**
     * Empty: the root layout's clicks arrive here and are deliberately absorbed.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * setProgress
     *
     * @param progress
     *            int
     */
    public void setProgress(int progress) {
        // Before onCreate the bar is still null and the call is skipped; the value is not kept for
        // later.
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * setMessage
     *
     * @param msg
     *            String
     */
    public void setMessage(String msg) {
        // Like setProgress, this is skipped before onCreate, and the message is not stored.
        if (loadingText != null) {
            loadingText.setText(msg);
        }
    }
}
