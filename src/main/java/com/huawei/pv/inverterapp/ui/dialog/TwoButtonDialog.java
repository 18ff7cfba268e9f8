/*
 * Shows a title and a text message above left and right buttons, with an optional close button.
 * Views are looked up and labels applied in the same way as in the content dialogs, but a message
 * is shown instead of a caller's view. Here the right handler also dismisses by default, so each
 * of the three buttons closes the dialog unless a subclass overrides it. cancelable gates Back and
 * also hides the left button and its divider, and isHide hides the close button.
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

/**
 * TwoButtonDialog
 *
 */
public class TwoButtonDialog extends Dialog implements View.OnClickListener {
    /**
     * Gets this listener in onCreate, but no onClick branch matches its id, so taps on it are
     * ignored.
     */
    private LinearLayout rootLayout;
    private TextView messageText;
    private TextView titleText;
    private Button leftButton;
    private Button rightButton;
    private Button closeButton;
    private TextView segmentText;
    private ScreenAdapter themeHelper = ScreenAdapter.getLandscape();
    private boolean cancelable;
    /**
     * The empty defaults are replaced by the constructor; initViews keeps the layout's label
     * whenever the stored value is null or empty.
     */
    private String rightString = "";
    private String leftString = "";
    /**
     * Unlike the labels, it has no empty default and is passed to setText as given.
     */
    private String messageString;
    private String title = "";
    private Context context;
    private boolean isHide = false;

    /**
     * <Constructor>
     *
     * @param context
     *            Context
     * @param title
     *            String
     * @param message
     *            String
     * @param leftButton
     *            String
     * @param rightButton
     *            String
     * @param canceled
     *            boolean
     * @param isHide
     *            boolean
     */
    public TwoButtonDialog(Context context,String title,String message, String leftButton, String rightButton,
        boolean canceled, boolean isHide) {
        super(context, R.style.loaddialog);
        this.context = context;
        this.messageString = message;
        this.title = title;
        this.rightString = rightButton;
        this.leftString = leftButton;
        this.cancelable = canceled;
        this.isHide = isHide;
    }

    /**
     * Every key is consumed; Back dismisses only for a cancelable dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!cancelable) {
                return true;
            } else {
                dismiss();
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews resolves the ids.
        setContentView(R.layout.super_dialog);
        initViews(context);
        this.rootLayout = (LinearLayout) this.findViewById(R.id.mm_layout);
        this.rootLayout.setOnClickListener(this);
        this.themeHelper.adjustView(this.rootLayout);
    }

    /**
     * Fills the message and title, looks up the three buttons, applies labels and visibility, and
     * registers this dialog as their listener.
     */
    private void initViews(Context context) {
        this.messageText = (TextView) this.findViewById(R.id.loading_text);
        this.messageText.setText(messageString);
        this.titleText = (TextView) this.findViewById(R.id.dialog_title);
        this.titleText.setText(title);
        this.leftButton = (Button) this.findViewById(R.id.left_button);
        this.rightButton = (Button) this.findViewById(R.id.right_button);
        this.closeButton = (Button) this.findViewById(R.id.close_dialog);
        if (!isHide) {
            this.closeButton.setVisibility(View.VISIBLE);
        } else {
            this.closeButton.setVisibility(View.GONE);
        }
        this.segmentText = (TextView) this.findViewById(R.id.gray_split_tv);
        // A null or empty label keeps the layout's default text.
        if (!TextUtils.isEmpty(rightString)) {
            this.rightButton.setText(rightString);
        }
        if (!TextUtils.isEmpty(leftString)) {
            this.leftButton.setText(leftString);
        }
        this.rightButton.setOnClickListener(this);
        this.leftButton.setOnClickListener(this);
        this.closeButton.setOnClickListener(this);
        // When not cancelable, only the right and close buttons remain.
        if (!cancelable) {
            this.segmentText.setVisibility(View.GONE);
            this.leftButton.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches by view id; unmatched ids do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.left_button) {
            onLeftClick();
        } else if (view.getId() == R.id.right_button) {
            onRightClick();
        } else if (view.getId() == R.id.close_dialog) {
            onCloseClick();
        }
    }

    public void onLeftClick() {
        dismiss();
    }

    /**
     * Unlike the content dialogs, the default right action closes the dialog.
     */
    public void onRightClick() {
        dismiss();
    }

    /**
     * onCloseClick
     */
    public void onCloseClick() {
        dismiss();
    }
}
