/*
 * Shows a modal loading dialog with a message, an animation and a progress bar that callers drive
 * through messages. showProgress posts an update at once, and postMessage posts a bare message
 * after 500 ms. Both first remove pending messages with the same id, so only the latest message
 * for an id stays queued. LoadingHandler applies what 0 as a progress and text update and treats
 * any other what as dismiss, while InverterConfig's loading flag is raised in onStart and cleared
 * in onStop.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.AnimationHelper;
import com.huawei.pv.inverterapp.util.DrawableLoader;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.lang.ref.WeakReference;

public class LoadingDialog3 extends BaseDialog implements
        View.OnClickListener
{
    private boolean dismissOnBack;

    private String message = "";

    private Context context;

    private TextView loadingText = null;

    private ProgressBar progressBar = null;

    private LoadingHandler handler;

    public LoadingDialog3(Context context, String message,
            boolean dismissOnBack)
    {

        super(context, R.style.loaddialog);
        this.context = context;
        this.message = message;
        this.dismissOnBack = dismissOnBack;
        // Built with the no-argument Handler, so it uses the constructing thread's looper, which
        // must exist; all updates run on that looper.
        handler = new LoadingHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_file_dialog);
        initViews();
    }

    /**
     * initiailze views.
     * 
     */
    private void initViews()
    {
        ImageView loadingView = (ImageView) findViewById(R.id.loading_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        loadingText = (TextView) findViewById(R.id.loading_text);

        // This message stays until the first what-0 update replaces it.
        this.loadingText.setText(message);

        if (MyApplication.loadGlobalParameter())
        {
            AnimationHelper.playAnimationBackground(loadingView,
                    DrawableLoader.loadAnimationByName(context, "loadingoem"));
        }
        else
        {
            AnimationHelper.playAnimationBackground(loadingView,
                    DrawableLoader.loadAnimationByName(context, "loading"));
        }

        LinearLayout vmmLayout = (LinearLayout) findViewById(R.id.mm_layout);
        vmmLayout.setOnClickListener(this);
        ScreenAdapter.getLandscape().adjustView(vmmLayout);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        InverterConfig.setLoading(true, 9);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        InverterConfig.setLoading(false, 9);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Every key is consumed; back closes the dialog only when dismissOnBack is set.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (dismissOnBack)
            {
                dismiss();
            }
        }
        return true;
    }

    /**
     * Passing msgId 0 updates the bar and text; any other id closes the dialog.
     */
    public void showProgress(int msgId, int progress, String content)
    {
        sendMessage(msgId, progress, content, 0L);
    }

    public void postMessage(int msgId)
    {
        sendMessage(msgId, 0, null, 500L);
    }

    private void sendMessage(int msgId, int progress, String content,
            long delay)
    {
        if (handler != null)
        {
            // A newer call replaces an older one of the same id that is still waiting, such as a
            // pending delayed dismiss.
            handler.removeMessages(msgId);
            Message msg = handler.obtainMessage();
            msg.what = msgId;
            msg.arg1 = progress;
            msg.obj = content;
            handler.sendMessageDelayed(msg, delay);
        }
    }

    @Override
    public void onClick(View view)
    {

    }

    /**
     * Updates the dialog's progress or dismisses it on the main thread.
     */
    private static class LoadingHandler extends Handler
    {
        /**
         * The weak reference lets the dialog be collected while messages are still queued; those
         * messages are then ignored.
         */
        private WeakReference<LoadingDialog3> dialogWR;

        LoadingHandler(LoadingDialog3 dialog)
        {
            this.dialogWR = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            LoadingDialog3 dialog = dialogWR.get();
            if (dialog != null)
            {
                switch (msg.what)
                {
                    case 0:
                        dialog.progressBar.setProgress(msg.arg1);
                        // msg.obj is cast to CharSequence, so callers must pass a String or null.
                        dialog.loadingText.setText((CharSequence) msg.obj);
                        break;
                    case 1:
                        dialog.dismiss();
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        }
    }
}
