package com.huawei.pv.inverterapp.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

/**
 * Result of an export: shows where the file went and offers to open it or to share it. The
 * caller decides what opening and sharing mean by overriding onOpenClick and onShareClick.
 */
public class ResultDialog extends BaseDialog implements View.OnClickListener {
    private Context context;

    private String message;

    private ScreenAdapter themeHelper = ScreenAdapter.getLandscape();

    /**
     * <Constructor>
     *
     * @param context
     *            Context
     * @param message
     *            text of the result, usually the saved path
     */
    public ResultDialog(Context context, String message) {
        super(context, R.style.loaddialog);
        this.context = context;
        this.message = message;
    }

    /**
     * <Constructor>
     *
     * @param context
     *            Context
     * @param message
     *            text of the result
     * @param isLogFile
     *            whether the result is an app log; the caller's onOpenClick picks the screen that
     *            opens it, so the dialog itself looks the same either way
     */
    public ResultDialog(Context context, String message, boolean isLogFile) {
        this(context, message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_dialog);
        ((TextView) findViewById(R.id.dialog_title)).setText(context.getString(R.string.dialog_title));
        ((TextView) findViewById(R.id.loading_text)).setText(message);
        Button openButton = (Button) findViewById(R.id.left_button);
        Button shareButton = (Button) findViewById(R.id.right_button);
        openButton.setText(context.getString(R.string.result_open));
        shareButton.setText(context.getString(R.string.result_share));
        openButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        findViewById(R.id.close_dialog).setOnClickListener(this);
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.mm_layout);
        themeHelper.adjustView(rootLayout);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.left_button) {
            onOpenClick();
        } else if (view.getId() == R.id.right_button) {
            onShareClick();
        } else if (view.getId() == R.id.close_dialog) {
            dismiss();
        }
    }

    /**
     * Called by the open button. By default it only closes the dialog.
     */
    public void onOpenClick() {
        dismiss();
    }

    /**
     * Called by the share button. By default it only closes the dialog.
     */
    public void onShareClick() {
        dismiss();
    }
}
