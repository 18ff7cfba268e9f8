/*
 * Frames a caller-supplied view under a title, with left and right buttons, using the dialog_two
 * style. onCreate sets the layout, adds contentView to the centre container, and then adjusts the
 * root for landscape. onClick sends left, right and close ids to overridable hooks. Left and close
 * dismiss by default while right does nothing. A non-cancelable dialog hides the left button and
 * divider and ignores back.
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

public class CustomViewDialog2 extends Dialog implements View.OnClickListener {

    private Context context;

    /**
     * Stored as given by the caller and attached only when onCreate runs.
     */
    private View contentView;

    private ScreenAdapter theme = ScreenAdapter.getLandscape();

    private LinearLayout layout;

    private boolean cancelable;

    private LinearLayout centerlayout;

    private String rightButton = "";

    private String leftButton = "";

    private TextView dialogTitle;

    private Button leftButtonView;

    private Button rightButtonView;

    private TextView grayView;

    private String title = "";

    /**
     * 
     * CustomViewDialog2.
     * 
     * @param context
     *            contex
     * @param title
     *            title
     * @param contentView
     *            view
     * @param cancelable
     *            cancelable
     */
    public CustomViewDialog2(Context context, String title, View contentView, boolean cancelable) {
        // The view is not touched here; it is added to the centre container later, in initViews.
        super(context, R.style.dialog_two);
        this.context = context;
        this.contentView = contentView;
        this.title = title;
        this.cancelable = cancelable;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for every key, so all keys are consumed; back dismisses only when
        // cancelable is set.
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

        setContentView(R.layout.my_update_layout_dialog);

        initViews(context);
        layout = (LinearLayout) findViewById(R.id.mm_layout);

        layout.setOnClickListener(this);
        theme.adjustView(layout);
    }

    private void initViews(final Context mcontext) {
        centerlayout = (LinearLayout) findViewById(R.id.center_layout);
        // addView rejects a view that already has a parent, so contentView must not be attached
        // anywhere else when the dialog is first shown.
        centerlayout.addView(contentView);
        dialogTitle = (TextView) findViewById(R.id.dialog_title);
        dialogTitle.setText(title);
        leftButtonView = (Button) findViewById(R.id.left_button);
        rightButtonView = (Button) findViewById(R.id.right_button);
        grayView = (TextView) findViewById(R.id.gray_split_tv);

        // Each label replaces the layout's text only when it is non-empty.
        if (!TextUtils.isEmpty(rightButton)) {
            rightButtonView.setText(rightButton);
        }
        if (!TextUtils.isEmpty(leftButton)) {
            leftButtonView.setText(leftButton);
        }
        rightButtonView.setOnClickListener(this);
        leftButtonView.setOnClickListener(this);
        // When not cancelable, the left button and divider are hidden, which leaves the right
        // button as the only action.
        if (!cancelable) {
            grayView.setVisibility(View.GONE);
            leftButtonView.setVisibility(View.GONE);
        }
    }

    /**
     * Root-layout clicks also arrive here but match no branch.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.left_button) {
            onLeftClick();
        }
        else if (v.getId() == R.id.right_button) {
            onRightClick();
        }
        else if (v.getId() == R.id.close_dialog) {
            onCloseClick();
        }
    }

    public void onLeftClick() {
        dismiss();
    }

    /**
     * 
     * onCloseClick.
     * 
     */
    public void onCloseClick() {
        dismiss();
    }

    /**
     * Empty by default, so the right button neither acts nor closes the dialog unless a subclass
     * overrides this.
     */
    public void onRightClick() {

    }

}
