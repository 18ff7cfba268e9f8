/*
 * Shows the about page with a heading, the app version line and three rows that open the advice
 * form, the privacy statement or the open-source statement. onCreate inflates the layout, and
 * initViews then fills the texts and registers this activity as the click listener for every row
 * and the back button. onClick picks the target screen by view id. The privacy and open-source
 * rows both open the Statement screen, which tells them apart by its "type" extra.
 */
package com.huawei.pv.inverterapp.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.smartlogger.Statement;
import com.huawei.pv.inverterapp.util.AlarmNavigator;
import com.huawei.pv.inverterapp.util.BaseActivity;

/**
 *<p>
 *      关于设备界面
 * </p>
 *
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener
{
    // 主布局
    private LinearLayout aboutLayout = null;

    // 意见提交模块
    private LinearLayout adviceLayout;

    // 隐私声明
    private LinearLayout privacyLayout;

    // 开源声明
    private LinearLayout openSourceLayout;

    // 版本号
    private TextView versionView = null;

    // 页面标题
    private TextView titleView;

    // 返回按钮
    private ImageView backButton;

    /**
     * Reused by each click in onClick, so it only holds the most recently started intent.
     */
    private android.content.Intent intent = null;

    /**
     * <p>
     *    建立关于设备的事件响应
     * </p>
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // 获取组件
        initViews();
    }

    /**
     * <p>
     *     获取组件相关方法
     * </p>
     *
     */
    private void initViews()
    {
        adviceLayout = (LinearLayout)findViewById(R.id.ll_advice);
        privacyLayout = (LinearLayout)findViewById(R.id.ll_privacy);
        openSourceLayout = (LinearLayout)findViewById(R.id.ll_open_sourse);
        aboutLayout = (LinearLayout)findViewById(R.id.ll_about);
        titleView = (TextView)findViewById(R.id.about_heand_layout).findViewById(R.id.title_view);
        versionView = (TextView)findViewById(R.id.version_app);
        // The shown text is the version_app resource string followed directly by this version
        // name, with no separator added here.
        String version = AlarmNavigator.getVersionName();
        versionView.setText(getResources().getString(R.string.version_app)
                + version);
        backButton = (ImageView)findViewById(R.id.about_heand_layout).findViewById(R.id.back_bt);
        titleView.setText(getResources().getString(R.string.about_device));
        backButton.setOnClickListener(this);
        LayoutUtil.adaptLayout(aboutLayout);
        adviceLayout.setOnClickListener(this);
        privacyLayout.setOnClickListener(this);
        openSourceLayout.setOnClickListener(this);
    }

    /**
     * <p>
     *     设置组件点击响应事件
     * </p>
     *
     * @param view 被点击的组件
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // 意见提交
            case R.id.ll_advice:
                intent = new android.content.Intent(AboutActivity.this,AdviceToSubmitActivity.class);
                startActivity(intent);
                break;

            // 隐私声明
            case R.id.ll_privacy:
                intent = new android.content.Intent(AboutActivity.this,Statement.class);
                // Both statement rows open the same Statement screen, so this string is what tells
                // them apart: "1" for privacy here and "2" for open source below.
                intent.putExtra("type","1");
                startActivity(intent);
                break;

            // 开源声明
            case R.id.ll_open_sourse:
                intent = new android.content.Intent(AboutActivity.this,Statement.class);
                intent.putExtra("type","2");
                startActivity(intent);
                break;
            case R.id.back_bt:
                finish();
                break;
            default:
                break;
        }
        // Runs after every branch, including after finish() for the back button, so the base class
        // also sees each click this activity handles.
        super.onClick(view);
    }
}
