/*
 * Shows a progress bar dialog driven by a background thread started in the constructor, which
 * sleeps, advances a counter and posts it to a handler until it reaches 100. With self-check
 * enabled, the thread also reads a device register on each tick until one reply passes a bit
 * pattern check, and it records the outcome in a volatile flag. At 100 the handler closes this
 * dialog, sends empty message 6 to an optional caller handler and, for self-check, opens a second
 * dialog reporting success or failure. Back closes the dialog only when cancelOnBack is set, and
 * every key press is consumed.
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
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.util.AnimationHelper;
import com.huawei.pv.inverterapp.util.DrawableLoader;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

/**
 * 描述: 进度加载对话框
 */
public final class ProgressLoadingDialog extends BaseDialog
    implements View.OnClickListener
{
    private Context context;
    
    private ImageView loadingView;
    
    private ProgressBar progressBar;
    
    private TextView loadingText;
    
    private LinearLayout layout;
    
    private ScreenAdapter themeHelper = ScreenAdapter.getLandscape();
    
    /**
     * Switches the timing, the message text and the register polling to the self-check variant; it
     * is fixed at construction.
     */
    private boolean selfCheckEnabled = false;
    
    /**
     * Written by the worker thread and read on the handler's thread in showSelfCheckResult, hence
     * volatile; once it is true, polling stops for the remaining ticks.
     */
    private volatile boolean selfCheckPassed = false;
    
    /**
     * Percentage points added per tick; together with intervalMs this sets the total run time,
     * e.g. 100 / 2 × 1200 ms ≈ 60 s normally and 100 / 10 × 1000 ms = 10 s for self-check.
     */
    private int stepSize = 2;
    
    private int intervalMs = 1200;
    
    private boolean cancelOnBack;
    
    private Handler callbackHandler = null;
    
    /*
     * 更新进度,达到100时关闭对话框
     */
    private Handler progressHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            try
            {
                // The progress value travels in msg.what rather than in a payload; the handler is
                // bound to the looper of the thread that built the dialog, so the view updates run
                // there.
                int count = msg.what;
                progressBar.setProgress(count);
                // The counter steps from 0 by 2 or 10, so it lands exactly on 100, and the clamp
                // covers any overshoot; completion dismisses first, then notifies the caller, then
                // shows the result dialog.
                if (count >= 100)
                {
                    progressBar.setProgress(100);
                    dismiss();
                    if (callbackHandler != null)
                    {
                        callbackHandler.sendEmptyMessage(6);
                    }
                    if (selfCheckEnabled)
                    {
                        showSelfCheckResult();
                    }
                }
            }
            catch (Exception ex)
            {
                // An exception is only logged and that message is dropped; the next tick posts a
                // fresh count.
                LogUtils.logInfo("handler Exception progressloading:" + ex.getMessage());
            }
        }
    };
    
    /**
     * 构造方法
     */
    public ProgressLoadingDialog(Context context, boolean cancelOnBack,
        boolean selfCheckEnabled, Handler callbackHandler)
    {
        // Timing is set before the thread starts because the thread reads stepSize and intervalMs
        // on every iteration.
        super(context, R.style.loaddialog);
        this.cancelOnBack = cancelOnBack;
        this.context = context;
        this.selfCheckEnabled = selfCheckEnabled;
        this.callbackHandler = callbackHandler;
        if (this.selfCheckEnabled)
        {
            stepSize = 10;
            intervalMs = 1000;
        }
        else
        {
            stepSize = 2;
            intervalMs = 1200;
        }
        // The thread starts immediately, even before show(), and dismissing the dialog does not
        // stop it; it keeps ticking until the counter reaches 100.
        new Thread()
        {
            @Override
            public void run()
            {
                RegisterData data = null;
                int count = 0;
                while (count < 100)
                {
                    try
                    {
                        // Sleeping comes before the increment, so an interrupted sleep skips that
                        // tick's increment and message, and the loop simply continues.
                        sleep(intervalMs);
                        count += stepSize;
                        // The register is polled on each tick only until one read passes; after
                        // that the remaining ticks just advance the bar.
                        if (selfCheckEnabled && !selfCheckPassed)
                        {
                            // The loading flag is raised before the blocking read and lowered
                            // after it.
                            InverterConfig.setLoading(true, 666);
                            // The register address depends on the equipment version string; both
                            // reads pass the same remaining arguments.
                            if ("v3".equalsIgnoreCase(MyApplication.getEquipVersion()))
                            {
                                data = MyApplication.getInstance()
                                    .getConnectionManager()
                                    .readRegisterWithMode(InverterConfig.getCurrentActivity(),
                                        32261,
                                        1,
                                        1,
                                        1,
                                        2);
                            }
                            else
                            {
                                data = MyApplication.getInstance()
                                    .getConnectionManager()
                                    .readRegisterWithMode(InverterConfig.getCurrentActivity(),
                                        50002,
                                        1,
                                        1,
                                        1,
                                        2);
                            }
                            InverterConfig.setLoading(false, 667);
                            // A null or unsuccessful read leaves selfCheckPassed false, and the
                            // next tick tries again.
                            if (data != null && data.isSuccess())
                            {
                                String bits = data.getData();
                                // The reply must be an 8-character string whose characters at
                                // indexes 4, 5 and 6 are all '0'; for example "11110001" passes
                                // because substring(4, 7) is "000", while "11111000" fails because
                                // it yields "100".
                                if (bits != null && bits.length()
                                    == 8
                                    && bits.substring(4,
                                    7).equals("000"))
                                {
                                    selfCheckPassed = true;
                                }
                            }
                        }
                        // Every tick posts its count, so the handler sees each step including the
                        // final 100.
                        progressHandler.sendEmptyMessage(count);
                    }
                    catch (InterruptedException ex)
                    {
                        LogUtils.logInfo("method name --> ProgressLoadingDialog :" + ex.getMessage());
                    }
                }
                
            }
        }.start();
    }
    
    private void showSelfCheckResult()
    {
        String msg = null;
        // Runs only after progress completes, so the flag reflects every poll made during the run;
        // if no read ever passed, the failure text is shown.
        if (selfCheckPassed)
        {
            msg = context.getResources().getString(R.string.self_check_success);
        }
        else
        {
            msg = context.getResources().getString(R.string.self_check_fail);
        }
        
        // The result dialog is built on the current activity from InverterConfig rather than this
        // dialog's context and cannot be cancelled, so it stays open until its onConfirm dismisses
        // it.
        LoadingDialog2 dialog = new SelfCheckDialog(InverterConfig.getCurrentActivity(), msg, false);
        dialog.setCancelable(false);
        dialog.show();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_loading_dialog);
        initViews(context);
        layout = (LinearLayout) findViewById(R.id.mm_layout);
        // Registering the empty onClick on the root means taps on the dialog body do nothing.
        layout.setOnClickListener(this);
        themeHelper.adjustView(layout);
    }
    
    private void initViews(Context context)
    {
        loadingView = (ImageView) findViewById(R.id.loading_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        loadingText = (TextView) findViewById(R.id.loading_text);
        if (selfCheckEnabled)
        {
            loadingText.setText(context.getResources().getString(R.string.afci_checking_msg));
        } else
        {
            loadingText.setText(context.getResources().getString(R.string.set_config_msg));
        }
        // Both branches show the animation; the global parameter only decides which named
        // animation resource is loaded.
        if (MyApplication.loadGlobalParameter())
        {
            loadingView.setVisibility(View.VISIBLE);
            AnimationHelper.playAnimationBackground(loadingView,
                DrawableLoader.loadAnimationByName(context, "loadingoem"));
        }
        else
        {
            loadingView.setVisibility(View.VISIBLE);
            AnimationHelper.playAnimationBackground(loadingView,
                DrawableLoader.loadAnimationByName(context, "loading"));
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true for every key consumes it, so Back closes the dialog only when
        // cancelOnBack is set and otherwise does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (cancelOnBack)
            {
                dismiss();
            }
        }
        return true;
    }
    
    @Override
    public void onClick(View v)
    {
    
    }
    
    /**
     * Result dialog whose confirm action only closes it.
     */
    private static class SelfCheckDialog extends LoadingDialog2
    {
        
        private SelfCheckDialog(Context context, String message, boolean showCancelButton)
        {
            super(context, message, showCancelButton);
        }
        
        @Override
        public void onConfirm()
        {
            dismiss();
        }
    }
}
