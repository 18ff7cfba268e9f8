package com.huawei.pv.inverterapp.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.smartlogger.Statement;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

/**
 * Privacy consent shown on the first run and after a version change. Tapping the text opens the
 * privacy statement; the caller decides what agreeing and disagreeing do through onAgree and
 * onDisagree.
 */
public class PrivacyDialog extends BaseDialog implements View.OnClickListener {
    private Context context;

    private ScreenAdapter themeHelper = ScreenAdapter.getLandscape();

    /**
     * <Constructor>
     *
     * @param context
     *            Context
     */
    public PrivacyDialog(Context context) {
        super(context, R.style.loaddialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_dialog);
        ((TextView) findViewById(R.id.dialog_title)).setText(context.getString(R.string.privacy_agreement));
        TextView messageText = (TextView) findViewById(R.id.loading_text);
        messageText.setText(context.getString(R.string.agree_msg));
        messageText.setOnClickListener(this);
        Button disagreeButton = (Button) findViewById(R.id.left_button);
        Button agreeButton = (Button) findViewById(R.id.right_button);
        disagreeButton.setText(context.getString(R.string.privacy_disagree));
        agreeButton.setText(context.getString(R.string.privacy_agree));
        disagreeButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        // Consent needs an answer, so there is no close button.
        findViewById(R.id.close_dialog).setVisibility(View.GONE);
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.mm_layout);
        themeHelper.adjustView(rootLayout);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.loading_text) {
            // Type "1" makes Statement show the privacy statement.
            Intent intent = new Intent(context, Statement.class);
            intent.putExtra("type", "1");
            context.startActivity(intent);
        } else if (view.getId() == R.id.left_button) {
            onDisagree();
        } else if (view.getId() == R.id.right_button) {
            onAgree();
        }
    }

    /**
     * Called by the agree button. The dialog stays open, so the caller can confirm the consent
     * first and close it afterwards.
     */
    public void onAgree() {
    }

    /**
     * Called by the disagree button. By default it only closes the dialog.
     */
    public void onDisagree() {
        dismiss();
    }
}
