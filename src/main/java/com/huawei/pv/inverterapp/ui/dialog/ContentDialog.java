/*
 * Shows a caller-supplied view between a title and a row of left and right buttons, with an
 * optional close button. The constructor only stores the title, labels and flags. onCreate
 * inflates the layout, and initViews then looks up the views, applies the stored values and
 * registers this dialog as the click listener for each button. onClick sends each button tap to a
 * handler that subclasses can override. The cancelable flag decides whether Back closes the dialog
 * and also hides the left button and its divider, while isHide hides the close button.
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
 * ContentDialog
 *
 */
public class ContentDialog extends Dialog implements View.OnClickListener {
    /**
     * Root of the inflated layout; it gets this listener, but its id matches no branch in onClick,
     * so a tap on it does nothing.
     */
    private LinearLayout rootLayout;
    private LinearLayout centerLayout;
    private TextView titleText;
    private Button leftButton;
    private Button rightButton;
    private Button closeButton;
    private TextView segmentText;
    /**
     * Obtained from ScreenAdapter.getLandscape() when the dialog is built, and applied to
     * rootLayout once initViews has filled the views.
     */
    private ScreenAdapter themeHelper = ScreenAdapter.getLandscape();
    /**
     * Read by both onKeyDown and initViews: false blocks Back and also hides the left button and
     * the divider.
     */
    private boolean cancelable;
    /**
     * The empty defaults are overwritten by the constructor; initViews keeps the layout's own
     * label whenever the stored value is null or empty.
     */
    private String rightString = "";
    private String leftString = "";
    private String titleString = "";
    /**
     * Added into center_layout by initViews; an Android view that already has a parent cannot be
     * added again, so pass a view that is not attached elsewhere.
     */
    private View contentView;
    private Context context;
    private boolean isHide = false;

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
    public ContentDialog(Context context, String title, View view, String leftButton, String rightButton,
        boolean canceled, boolean isHide) {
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
     * Every key is consumed by returning true, and Back dismisses only when cancelable, so a
     * non-cancelable dialog swallows Back and stays open.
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
        // The layout must be set before initViews, because every findViewById there resolves
        // against it.
        setContentView(R.layout.super_my_layout_dialog2);
        initViews(context);
        this.rootLayout = (LinearLayout) this.findViewById(R.id.mm_layout);
        this.rootLayout.setOnClickListener(this);
        this.themeHelper.adjustView(this.rootLayout);
    }

    private void initViews(Context context) {
        this.centerLayout = (LinearLayout) this.findViewById(R.id.center_layout);
        this.centerLayout.addView(contentView);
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
        // A null or empty label leaves the layout's default text; for example a right label of ""
        // keeps the text the layout defines.
        if (!TextUtils.isEmpty(rightString)) {
            this.rightButton.setText(rightString);
        }
        if (!TextUtils.isEmpty(leftString)) {
            this.leftButton.setText(leftString);
        }
        this.rightButton.setOnClickListener(this);
        this.leftButton.setOnClickListener(this);
        this.closeButton.setOnClickListener(this);
        // With cancelable false only the right and close buttons remain, so the user has to
        // confirm or close.
        if (!cancelable) {
            this.segmentText.setVisibility(View.GONE);
            this.leftButton.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches on the clicked view's id; any other id, such as the root layout's, matches no
     * branch and does nothing.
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
     * By default the left button closes the dialog; subclasses override this handler and the two
     * below it.
     */
    public void onLeftClick() {
        dismiss();
    }

    /**
     * Empty by default, so the right button leaves the dialog open unless a subclass overrides
     * this.
     */
    public void onRightClick() {
    }

    public void onCloseClick() {
        dismiss();
    }
}
