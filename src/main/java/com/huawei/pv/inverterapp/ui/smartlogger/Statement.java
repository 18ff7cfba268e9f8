/*
 * Shows a bundled HTML document in a WebView, chosen by the "type" intent extra. Type "2" shows
 * the open-source notice. Type "1" shows the privacy agreement, whose asset name comes from a
 * string resource, and adds a revoke link that opens a confirmation dialog. Confirming reports the
 * revoke, stores "false" under "privacyPolicy", clears site tests and restarts the app, while the
 * left button only closes the screen. onCreate runs initViews, then initData (which needs the
 * views and sets contentFile), then loadContent (which needs type and contentFile).
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.dialog.TwoButtonDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.PreferenceUtil;

public class Statement extends BaseActivity {

    private WebView webView;
    private Intent intent = null;
    private String type = null;
    private String contentFile = null;
    /**
     * The revoke dialog
     */
    private TwoButtonDialog revokeDialog = null;

    /**
     * The title view
     */
    private ImageView backButton = null;
    private TextView titleView = null;
    private TextView skipView = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statement);
        initViews();
        initData();
        loadContent();
    }

    private void initViews() {
        LinearLayout mainLayout = findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);
        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        webView = findViewById(R.id.content);
        skipView = (TextView) findViewById(R.id.txt_skip_layout);
    }

    private void initData() {
        this.intent = getIntent();
        // String concatenation turns a missing extra into "null", which matches neither type, so
        // neither the title nor the revoke link is set up.
        this.type = ""+this.intent.getStringExtra("type");
        if("2".equals(type)) {
            this.titleView.setText(getResources().getString(R.string.open_source_software));
        } else if("1".equals(type)) {
            titleView.setText(getResources().getString(R.string.privacy_agreement));
            // contentFile is set only for type 1; for any other type except "2" it stays null, and
            // the loaded path ends in "null".
            contentFile = getResources().getString(R.string.privacy_agreement_type);
            skipView.setVisibility(View.VISIBLE);
            skipView.setText(getResources().getString(R.string.revoke));
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRevokeDialog();
                }
            });
        }
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void showRevokeDialog() {
        revokeDialog = new TwoButtonDialog(
                this, getString(R.string.dialog_title), getResources().getString(R.string.revoke_msg),
                getResources().getString(R.string.cancel),
                getString(R.string.set_str),
                true,
                true
        ) {
            @Override
            public void onLeftClick() {
                super.onLeftClick();
                // The left button, labelled cancel, also closes the whole screen, not just the
                // dialog.
                finish();
            }
            @Override
            public void onRightClick() {
                super.onRightClick();
                // The dialog is dismissed before the app is restarted.
                dismiss();
                LogUtils.reportSuccess("Revoke privacy policy" + DeviceCapabilityService.getAppVersion(getContext()));
                // Stored as the string "false", not as a boolean.
                PreferenceUtil.putValue(Statement.this, "privacyPolicy", "false");
                LogUtils.clearSiteTests();
                MyApplication.restartApp();
            }
        };
        // The dialog can be closed only through its two buttons.
        revokeDialog.setCanceledOnTouchOutside(false);
        revokeDialog.setCancelable(false);
        revokeDialog.show();
    }

    private void loadContent() {
        WebSettings webSettings = webView.getSettings();

        // Zoom out so the page fits the screen width
        webSettings.setLoadWithOverviewMode(true);

        // Support zooming, the default is true
        webSettings.setSupportZoom(true);

        // set display zoom buttons
        webSettings.setBuiltInZoomControls(true);

        // Transparent background
        webView.setBackgroundColor(0);

        // Disable file and content access, JavaScript, geolocation and password saving
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptEnabled(false);
        webSettings.setGeolocationEnabled(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setSavePassword(false);

        // Only type "2" loads a fixed asset; every other type builds its path from contentFile.
        if("2".equals(this.type)) {
            webView.loadUrl("file:///android_asset/open_ource.htm");
        } else {
            String path = "file:///android_asset/" + contentFile;
            webView.loadUrl(path);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the revoke dialog if it is still showing when the activity is destroyed.
        if (null != revokeDialog) {
            revokeDialog.dismiss();
        }
    }
}
