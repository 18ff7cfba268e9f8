/*
 * Shows a message with a positive button, an optional negative button and an optional separate
 * cancel row. Each button goes to a handler that closes the dialog by default, and subclasses can
 * override it. The four constructors set different subsets of title, message, labels and flags;
 * labels left null keep the layout's text. onCreate inflates the layout, initViews fills the title
 * and the scrollable message, and onCreate then looks the buttons up again to apply labels and the
 * cancel row's visibility. LoadingDialog extends it anonymously to act on the positive button.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.ScreenUtil;

/**
 * TipDialog
 *
 */
public class TipDialog extends Dialog implements View.OnClickListener {
    private LinearLayout rootLayout;
    private TextView titleText;
    private Button negativeButton;
    private Button positiveButton;
    private Button cancelButton;
    private ScreenAdapter themeHelper = ScreenAdapter.getLandscape();
    /**
     * Consulted only by onKeyDown; unlike the other dialogs here, it hides no button.
     */
    private boolean cancelable;
    private String titleString;
    private String messageString;
    private String negativeString;
    private String positiveString;
    private String cancelString;
    private TextView messageText;
    /**
     * False hides the no button and its divider.
     */
    private boolean showNegativeButton;
    private Context context;
    private LinearLayout cancelButtonLayout;
    /**
     * Only the last constructor sets this; the others leave the cancel row hidden.
     */
    private boolean showCancel = false;

    /**
     * <Constructor>
     *
     * @param context
     *            Context
     * @param title
     *            String
     * @param message
     *            String
     * @param canceled
     *            boolean
     * @param showNegative
     *            boolean
     */

    public TipDialog(Context context, String title, String message, boolean canceled, boolean showNegative) {
        super(context, R.style.loaddialog);
        this.context = context;
        this.titleString = title;
        this.cancelable = canceled;
        this.showNegativeButton = showNegative;
        this.messageString = message;
    }

    /**
     * <Constructor>
     *
     * @param context
     *            Context
     * @param message
     *            String
     * @param canceled
     *            boolean
     * @param showNegative
     *            boolean
     */
    public TipDialog(Context context, String message, boolean canceled, boolean showNegative) {
        // No title: titleString stays null, so initViews keeps the layout's title text.
        super(context, R.style.loaddialog);
        this.context = context;
        this.cancelable = canceled;
        this.showNegativeButton = showNegative;
        this.messageString = message;
    }

    /**
     * <Constructor>
     *
     * @param context
     *            Context
     * @param message
     *            String
     * @param canceled
     *            boolean
     * @param showNegative
     *            boolean
     * @param negative
     *            String
     * @param positive
     *            String
     */
    public TipDialog(Context context, String message, boolean canceled, boolean showNegative, String negative,
                     String positive) {
        super(context, R.style.loaddialog);
        this.context = context;
        this.cancelable = canceled;
        this.showNegativeButton = showNegative;
        this.messageString = message;
        this.negativeString = negative;
        this.positiveString = positive;
    }

    /**
     * <Constructor>
     *
     * @param context
     *            Context
     * @param message
     *            String
     * @param canceled
     *            boolean
     * @param showNegative
     *            boolean
     * @param negative
     *            String
     * @param positive
     *            String
     * @param showCancel
     *            boolean
     */
    public TipDialog(Context context, String message, boolean canceled, boolean showNegative, String negative,
                     String positive, boolean showCancel) {
        super(context, R.style.loaddialog);
        this.context = context;
        this.cancelable = canceled;
        this.showNegativeButton = showNegative;
        this.messageString = message;
        this.negativeString = negative;
        this.positiveString = positive;
        this.showCancel = showCancel;
    }

    /**
     * Every key is consumed; Back dismisses only when cancelable is true.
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
        // The layout must be set before initViews and the lookups below.
        setContentView(R.layout.tip_dialog);
        initViews(context);
        this.rootLayout = (LinearLayout) this.findViewById(R.id.mm_layout);
        this.rootLayout.setOnClickListener(this);
        this.themeHelper.adjustView(this.rootLayout);
        // The buttons are looked up again here because only these fields are used for labels;
        // initViews works with local references to the same views.
        negativeButton = (Button) this.findViewById(R.id.no_button);
        positiveButton = (Button) this.findViewById(R.id.yes_button);
        cancelButton = (Button) this.findViewById(R.id.cancel_btn);
        // Only the cancel button gets its listener here; the yes and no buttons were wired in
        // initViews.
        cancelButton.setOnClickListener(this);
        cancelButtonLayout = (LinearLayout) this.findViewById(R.id.cancel_btn_layout);
        if (showCancel) {
            cancelButtonLayout.setVisibility(View.VISIBLE);
        } else {
            cancelButtonLayout.setVisibility(View.GONE);
        }
        // Only null keeps the layout's text; unlike the other dialogs, an empty label is applied
        // and leaves the button blank.
        if (negativeString != null) {
            negativeButton.setText(negativeString);
        }
        if (positiveString != null) {
            positiveButton.setText(positiveString);
        }
        if (cancelString != null) {
            cancelButton.setText(cancelString);
        }
    }

    private void initViews(Context context) {
        messageText = (TextView) this.findViewById(R.id.loading_text);
        titleText = (TextView) this.findViewById(R.id.title);
        // When InverterConfig.isBlank accepts the title, the layout's own title text stays.
        if (!InverterConfig.isBlank(titleString)) {
            titleText.setText(titleString);
        }
        // The message height is capped at a third of the screen height and scrolls beyond that; a
        // height of 1920 gives a cap of 640, and 1000 gives 333 by integer division.
        int height = ScreenUtil.getScreenHeight(context);
        messageText.setMaxHeight(height / 3);
        messageText.setMovementMethod(new ScrollingMovementMethod());
        messageText.setText(messageString);
        Button yesButton = (Button) this.findViewById(R.id.yes_button);
        Button noButton = (Button) this.findViewById(R.id.no_button);
        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        // Without a negative button only the yes button stays, with its divider removed.
        if (!showNegativeButton) {
            noButton.setVisibility(View.GONE);
            this.findViewById(R.id.slip_tv).setVisibility(View.GONE);
        }
    }

    /**
     * Routes by view id; taps on the root layout match no branch and are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.yes_button) {
            onPositiveClick();
        } else if (view.getId() == R.id.no_button) {
            onNegativeClick();
        } else if (view.getId() == R.id.cancel_btn) {
            onCancelClick();
        }
    }

    /**
     * Each default handler only dismisses; subclasses override a handler to act, and must call
     * dismiss themselves if the dialog should close, as LoadingDialog's confirmation does.
     */
    public void onNegativeClick() {
        dismiss();
    }

    public void onPositiveClick() {
        dismiss();
    }

    public void onCancelClick() {
        dismiss();
    }
}
