/*
 * Shows a modal dialog with a title, a message, an edit field filled with initial text, and a
 * confirm button plus an optional cancel button. With watchInput set, typing is limited to a fixed
 * character set and confirm is disabled while the trimmed text is blank, unless allowEmpty is set.
 * A separate addressRequired flag, set through setAddressRequired, blocks confirm on blank text
 * with a toast whether or not the input is watched. Confirm and cancel both only dismiss the
 * dialog.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.ToastUtil;

/**
 * 输入对话框
 */
public class InputDialog extends Dialog implements View.OnClickListener {
    private TextView tipsView;
    private EditText contentEdit;
    private TextView titleView;
    private TextView graySplitView;
    private String message;
    private Button yesButton;
    private String yesText = "";
    private Button noButton;
    private String noText = "";
    /**
     * When false, the cancel button and its divider are hidden and the back key is ignored.
     */
    private boolean showCancel;
    private Context context;
    private ScreenAdapter skinHelper = ScreenAdapter.getLandscape();
    private LinearLayout rootLayout;
    private String content = "";
    private String title;
    private boolean watchInput = false;
    /**
     * Read only by the text watcher, so it has no effect unless watchInput is true. The
     * eight-argument constructor leaves it false.
     */
    private boolean allowEmpty = false;
    /**
     * Checked only when the yes button is clicked, and independent of watchInput.
     * setAddressRequired must be called before that click.
     */
    private boolean addressRequired = false;
    /**
     * Shared by every instance; it limits typing to ASCII letters, digits and the characters _ - #
     * ( ) and period.
     */
    private static final NumberKeyListener charKeyListener = new NumberKeyListener() {

        @Override
        public int getInputType() {
            return 12288;
        }

        @Override
        protected char[] getAcceptedChars() {
            return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-#().".toCharArray();
        }
    };

    /**
     * construction
     *
     * @param context     context
     * @param title       title
     * @param content     content
     * @param message     message
     * @param yesText     yesText
     * @param noText      noText
     * @param showCancel  showCancel
     * @param watchInput  watchInput
     * @param allowEmpty  allowEmpty
     */
    public InputDialog(Context context, String title, String content, String message,
                       String yesText, String noText, boolean showCancel,
                       boolean watchInput, boolean allowEmpty) {
        // Sets every option except addressRequired, which starts false.
        super(context, R.style.loaddialog);
        this.context = context;
        this.message = message;
        this.yesText = yesText;
        this.noText = noText;
        this.showCancel = showCancel;
        this.content = content;
        this.title = title;
        this.allowEmpty = allowEmpty;
        this.watchInput = watchInput;
    }
    /**
     * construction
     *
     * @param context     context
     * @param title       title
     * @param content     content
     * @param message     message
     * @param yesText     yesText
     * @param noText      noText
     * @param showCancel  showCancel
     * @param watchInput  watchInput
     */
    public InputDialog(Context context, String title, String content, String message,
                       String yesText, String noText, boolean showCancel, boolean watchInput) {
        super(context, R.style.loaddialog);
        this.context = context;
        this.message = message;
        this.yesText = yesText;
        this.noText = noText;
        this.showCancel = showCancel;
        this.content = content;
        this.title = title;
        this.watchInput = watchInput;
    }

    /**
     * onKeyDown
     *
     * @param keyCode keyCode
     * @param event   event
     * @return result
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is consumed because true is returned. Back dismisses only when showCancel is
        // true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!showCancel) {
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
        initViews(context);
        rootLayout = (LinearLayout) findViewById(R.id.mm_layout);
        rootLayout.setOnClickListener(this);
        skinHelper.adjustView(this.rootLayout);

    }

    private void initViews(Context context) {
        tipsView = (TextView) findViewById(R.id.tips_content);
        tipsView.setText(message);
        contentEdit = (EditText) findViewById(R.id.content_txt);
        contentEdit.setText(this.content);
        titleView = (TextView) findViewById(R.id.dialog_title);
        titleView.setText(this.title);
        yesButton = (Button) findViewById(R.id.yes_button);
        noButton = (Button) findViewById(R.id.no_button);
        graySplitView = (TextView) findViewById(R.id.gray_split_tv);
        // An empty or null label keeps the button text from the layout.
        if (!TextUtils.isEmpty(yesText)) {
            yesButton.setText(yesText);
        }
        if (!TextUtils.isEmpty(noText)) {
            noButton.setText(noText);
        }
        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        if (!showCancel) {
            graySplitView.setVisibility(View.GONE);
            noButton.setVisibility(View.GONE);
        }
        // The prefilled text is set before the watcher is attached, so the yes button's state is
        // first checked on the first edit.
        if (watchInput) {
            contentEdit.setKeyListener(charKeyListener);
            contentEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Text made only of spaces counts as empty. For example "   " with allowEmpty
                    // false greys the button to alpha 0.5 and disables it.
                    if (TextUtils.isEmpty(contentEdit.getText().toString().trim()) && !allowEmpty) {
                        yesButton.setEnabled(false);
                        yesButton.setAlpha(0.5f);
                    } else {
                        yesButton.setEnabled(true);
                        yesButton.setAlpha(1.0f);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    /**
     * onClick
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.yes_button) {
            // A blank entry shows the toast and leaves the dialog open, so confirm is not called.
            if (addressRequired && TextUtils.isEmpty(contentEdit.getText().toString().trim())) {
                ToastUtil.showToast(context.getResources().getString(R.string.address_scale));
                return;
            }
            confirm();
        } else if (v.getId() == R.id.no_button) {
            dismissDialog();
        }
    }

    /**
     *dismissDialog
     */
    public void dismissDialog() {
        this.dismiss();
    }

    /**
     *confirm
     */
    public void confirm() {
        // Only closes the dialog; the entered text is not read here.
        this.dismiss();
    }

    /**
     *setAddressRequired
     *@param required required
     */
    public void setAddressRequired(boolean required) {
        addressRequired = required;
    }
}
