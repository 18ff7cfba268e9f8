/*
 * Hosts a caller-supplied view, with optional layout params, between a title and a row of left and
 * right buttons; it can also hide the whole button region. Call setContentParams before the dialog
 * is first created, because initViews reads the params only once, from onCreate. getRightButton,
 * hideButtonRegion and setCloseIcon all use views that exist only after onCreate. onClick sends
 * left, right and close taps to handlers that subclasses can override. cancelable both gates Back
 * and hides the left button.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

/**
 * CustomViewDialog
 *
 */
public class CustomViewDialog extends Dialog implements View.OnClickListener {
    /**
     * Gets this listener in onCreate; its id matches no branch in onClick, so a tap on it is
     * ignored.
     */
    private LinearLayout rootLayout;
    private LinearLayout centerLayout;
    private TextView titleText;
    private Button leftButton;
    private Button rightButton;
    private Button closeButton;
    private Button customButtonView;
    private TextView segmentText;
    private ScreenAdapter themeHelper = ScreenAdapter.getLandscape();
    private boolean cancelable;
    private String rightString = "";
    private String leftString = "";
    private String titleString = "";
    private View contentView;
    private Context context;
    private boolean isHide = false;
    /**
     * Optional params for the content view; when null, initViews adds the view without params.
     */
    private LinearLayout.LayoutParams contentParams;

    /**
     * <Constructor>
     *
     * @param context
     *            Context
     * @param title
     *            String
     * @param view
     *            View
     * @param leftButton
     *            String
     * @param rightButton
     *            String
     * @param canceled
     *            boolean
     * @param isHide
     *            boolean
     */
    public CustomViewDialog(Context context, String title, View view, String leftButton, String rightButton,
        boolean canceled, boolean isHide) {
        // Full constructor: the labels replace the empty defaults, and canceled sets both Back
        // handling and the left button's visibility.
        super(context, R.style.loaddialog);
        this.context = context;
        this.contentView = view;
        this.titleString = title;
        this.rightString = rightButton;
        this.leftString = leftButton;
        this.cancelable = canceled;
        this.isHide = isHide;
    }

    /**
     * <Constructor>
     *
     * @param context
     *            Context
     * @param title
     *            String
     * @param view
     *            View
     * @param isHide
     *            boolean
     */
    public CustomViewDialog(Context context, String title, View view, boolean isHide) {
        // Leaves cancelable false and both labels empty, so Back is swallowed, the left button and
        // divider are hidden, and the right button keeps the layout's text.
        super(context, R.style.loaddialog);
        this.context = context;
        this.titleString = title;
        this.contentView = view;
        this.isHide = isHide;
    }

    /**
     * setContentParams
     *
     * @param params
     *            LayoutParams
     */
    public void setContentParams(LinearLayout.LayoutParams params) {
        // Takes effect only if called before onCreate runs initViews, the only place contentParams
        // is read.
        this.contentParams = params;
    }

    /**
     * getRightButton
     *
     * @return Button
     */
    public Button getRightButton() {
        // Returns null until onCreate has run initViews, because this field is assigned there.
        return rightButton;
    }

    /**
     * Every key is consumed; Back closes the dialog only when cancelable, and otherwise does
     * nothing.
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
        // The layout must be set first, because initViews and the root lookup below both resolve
        // ids against it.
        setContentView(R.layout.super_my_layout_dialog);
        initViews(context);
        this.rootLayout = (LinearLayout) this.findViewById(R.id.mm_layout);
        this.rootLayout.setOnClickListener(this);
        this.themeHelper.adjustView(this.rootLayout);
    }

    private void initViews(Context context) {
        this.centerLayout = (LinearLayout) this.findViewById(R.id.center_layout);
        // The params overload of addView is used only when the caller supplied params.
        if (contentParams != null) {
            this.centerLayout.addView(contentView, contentParams);
        } else {
            this.centerLayout.addView(contentView);
        }
        this.titleText = (TextView) this.findViewById(R.id.dialog_title);
        this.titleText.setText(titleString);
        this.leftButton = (Button) this.findViewById(R.id.left_button);
        this.rightButton = (Button) this.findViewById(R.id.right_button);
        this.closeButton = (Button) this.findViewById(R.id.close_dialog);
        if (!isHide) {
            this.closeButton.setVisibility(View.VISIBLE);
        } else {
            this.closeButton.setVisibility(View.GONE);
        }
        this.segmentText = (TextView) this.findViewById(R.id.gray_split_tv);
        // A null or empty label keeps the layout's default button text.
        if (!TextUtils.isEmpty(rightString)) {
            this.rightButton.setText(rightString);
        }
        if (!TextUtils.isEmpty(leftString)) {
            this.leftButton.setText(leftString);
        }
        this.rightButton.setOnClickListener(this);
        this.leftButton.setOnClickListener(this);
        this.closeButton.setOnClickListener(this);
        // When the dialog is not cancelable, only the right and close buttons stay visible.
        if (!cancelable) {
            this.segmentText.setVisibility(View.GONE);
            this.leftButton.setVisibility(View.GONE);
        }
        if (customButtonView != null) {
            this.leftButton.setVisibility(View.GONE);
            this.rightButton.setVisibility(View.GONE);
            this.findViewById(R.id.buttom_line).setVisibility(View.GONE);
            ((ViewGroup) leftButton.getParent()).addView(customButtonView);
        }
    }

    /**
     * hideButtonRegion
     */
    public void hideButtonRegion() {
        // Needs the inflated layout, so call it after onCreate. It hides both the line above the
        // buttons and the button row itself.
        this.findViewById(R.id.buttom_line).setVisibility(View.GONE);
        ((LinearLayout) this.findViewById(R.id.ll_btn_region)).setVisibility(View.GONE);
    }

    /**
     * Routes by view id; unmatched ids, including the root's, are ignored.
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

    /**
     * By default the left button closes the dialog.
     */
    public void onLeftClick() {
        dismiss();
    }

    /**
     * Empty by default, so the right button does nothing until a subclass overrides it.
     */
    public void onRightClick() {
    }

    /**
     * onCloseClick
     */
    public void onCloseClick() {
        dismiss();
    }

    /**
     * setCloseIcon
     */
    public void setCloseIcon() {
        // Sets the closeimage background only when the close button is visible. It uses
        // closeButton, so it must run after onCreate.
        if (!isHide) {
            this.closeButton.setBackground(ContextCompat.getDrawable(context, R.drawable.closeimage));
        }
    }
}
