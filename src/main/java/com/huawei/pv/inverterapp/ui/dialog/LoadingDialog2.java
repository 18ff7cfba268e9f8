/*
 * Message dialog with an optional title and one yes button, laid out from toast_dialog and
 * adjusted for landscape. onCreate sets the layout, fills in the message and title, and routes the
 * yes button through onClick to onConfirm, which dismisses by default. Every key press is
 * consumed, and back dismisses only a cancelable dialog.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

public class LoadingDialog2 extends Dialog implements View.OnClickListener {
    private Context context;

    private String message;

    private String title;

    /**
     * Created with each dialog and open to subclasses.
     */
    protected Intent intent = new Intent();

    private ScreenAdapter theme = ScreenAdapter.getLandscape();

    private LinearLayout layout;

    /**
     * False unless a constructor sets it, so the message-only form ignores back.
     */
    private boolean cancelable;

    private TextView loadingText;

    private TextView titleText;

    /**
     * 
     * LoadingDialog2.
     * 
     * @param context
     *            context
     * @param message
     *            message
     * @param cancelable
     *            cancelable
     */
    public LoadingDialog2(Context context, String message, boolean cancelable) {
        super(context, R.style.loaddialog);
        this.context = context;
        this.message = message;
        this.cancelable = cancelable;
    }

    /**
     * 
     * LoadingDialog2.
     * 
     * @param context
     *            context
     * @param message
     *            message
     */
    public LoadingDialog2(Context context, String message) {
        // This form sets neither title nor cancelable, so the layout's title stays and back is
        // ignored.
        super(context, R.style.loaddialog);
        this.context = context;
        this.message = message;
    }

    /**
     * 
     * LoadingDialog2.
     * 
     * @param context
     *            context
     * @param title
     *            title
     * @param message
     *            message
     * @param cancelable
     *            cancelable
     */
    public LoadingDialog2(Context context, String title, String message, boolean cancelable) {
        super(context, R.style.loaddialog);
        this.context = context;
        this.message = message;
        this.title = title;
        this.cancelable = cancelable;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for every key, so no key reaches the default Dialog handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!cancelable) {
                return true;
            }
            else {
                dismiss();
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.toast_dialog);

        // Runs after setContentView so the lookups find the inflated views.
        initViews(context);
        layout = (LinearLayout) findViewById(R.id.mm_layout);

        // Root clicks reach onClick but are ignored, since only yes_button is handled there.
        layout.setOnClickListener(this);

        theme.adjustView(layout);
    }

    private void initViews(final Context mContext) {
        loadingText = (TextView) findViewById(R.id.loading_text);

        loadingText.setText(this.message);
        titleText = (TextView) findViewById(R.id.title);
        // A blank title, as judged by InverterConfig.isBlank, leaves the layout's own title text.
        if (!InverterConfig.isBlank(title)) {
            titleText.setText(this.title);
        }
        findViewById(R.id.yes_button).setOnClickListener(this);

    }

    public void onClick(View v) {
        if (v.getId() == R.id.yes_button) {
            onConfirm();
        }
    }

    /**
     * Adds nothing beyond the base dismiss, so subclasses can hook closing by overriding it.
     */
    @Override
    public void dismiss() {

        super.dismiss();
    }

    /**
     * Subclasses override this to act on yes; the dialog stays open unless the override dismisses
     * or calls super.
     */
    public void onConfirm() {
        dismiss();
    }

}
