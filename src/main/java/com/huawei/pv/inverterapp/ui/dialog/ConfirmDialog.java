/*
 * Shows a message with yes and no buttons inside a frame adjusted for landscape. Button texts
 * replace the layout's labels only when they are non-empty. A non-cancelable dialog hides the no
 * button and its divider and ignores the back key. Clicks go through onClick to onYesClick or
 * onNoClick, which both only dismiss, so subclasses override them to act on the choice.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

public class ConfirmDialog extends Dialog implements View.OnClickListener {
    private Context context;

    private String message;

    /**
     * Applied to the root layout in onCreate, once the content view exists.
     */
    private ScreenAdapter theme = ScreenAdapter.getLandscape();

    private LinearLayout layout;

    private boolean cancelable;

    private TextView loadingText;

    /**
     * An empty label leaves the layout's own text on the button.
     */
    private String yesButton = "";

    private String noButton = "";

    private Button yesButtonView;

    private Button noButtonView;

    private TextView grayView;

    /**
     * 
     * ConfirmDialog.
     * 
     * @param context
     *            context
     * @param message
     *            message
     */
    public ConfirmDialog(Context context, String message) {
        // This short form leaves cancelable false, so the no button is hidden and back is ignored.
        super(context, R.style.loaddialog);
        this.context = context;
        this.message = message;
    }

    /**
     * 
     * ConfirmDialog.
     * 
     * @param context
     *            context
     * @param message
     *            message
     * @param yesButton
     *            message
     * @param noButton
     *            message
     * @param cancelable
     *            cancelable
     */
    public ConfirmDialog(Context context, String message, String yesButton, String noButton,
        boolean cancelable) {
        super(context, R.style.loaddialog);
        this.context = context;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
        this.cancelable = cancelable;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key returns true, so all keys are consumed; back dismisses only a cancelable
        // dialog and does nothing otherwise.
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

        setContentView(R.layout.confirm_dialog);

        // initViews needs the layout set just above, because findViewById searches the inflated
        // content.
        initViews(context);
        layout = (LinearLayout) findViewById(R.id.mm_layout);
        // Clicks on the root layout reach onClick but match neither button id, so they do nothing.
        layout.setOnClickListener(this);
        theme.adjustView(layout);
    }

    private void initViews(final Context mcontext) {
        loadingText = (TextView) findViewById(R.id.loading_text);
        loadingText.setText(this.message);
        yesButtonView = (Button) findViewById(R.id.yes_button);
        noButtonView = (Button) findViewById(R.id.no_button);
        grayView = (TextView) findViewById(R.id.gray_split_tv);
        if (!TextUtils.isEmpty(yesButton)) {
            yesButtonView.setText(yesButton);
        }
        if (!TextUtils.isEmpty(noButton)) {
            noButtonView.setText(noButton);
        }
        yesButtonView.setOnClickListener(this);
        noButtonView.setOnClickListener(this);
        // Only the yes button stays visible when the dialog cannot be cancelled.
        if (!cancelable) {
            grayView.setVisibility(View.GONE);
            noButtonView.setVisibility(View.GONE);
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.yes_button) {
            onYesClick();
        }
        else if (v.getId() == R.id.no_button) {
            onNoClick();
        }
    }

    /**
     * The default only dismisses; an override must dismiss itself or call super for the dialog to
     * close.
     */
    public void onNoClick() {
        dismiss();
    }

    public void onYesClick() {
        dismiss();
    }

}
