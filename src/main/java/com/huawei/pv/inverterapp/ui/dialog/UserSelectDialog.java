/*
 * Lets the user pick one of three account roles from rows and prechecks the radio button whose
 * role name ends the current user string. A row click dismisses the dialog and calls the matching
 * empty hook method, which a subclass overrides to act on the choice. The admin row also notifies
 * the screen adapter before dismissing.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

/**
 * 描述:  用户选择对话框
 */
public class UserSelectDialog extends Dialog
        implements View.OnClickListener
{
    private LinearLayout layout;

    private ScreenAdapter themeHelper = ScreenAdapter.getLandscape();

    private Context context;

    private String selectedUser;

    /**
     * 构造方法
     */
    public UserSelectDialog(Context context, String selectedUser)
    {
        // selectedUser must be non-null, since initViews calls endsWith on it.
        super(context, R.style.dialog);
        this.context = context;
        this.selectedUser = selectedUser;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sel_user_dialog);
        initViews(context);
        layout = (LinearLayout) findViewById(R.id.mm_layout);
        themeHelper.adjustView(layout);
    }

    private void initViews(Context context)
    {
        findViewById(R.id.user_admin).setOnClickListener(this);
        findViewById(R.id.user_engineer).setOnClickListener(this);
        findViewById(R.id.user_operator).setOnClickListener(this);
        RadioButton operatorButton = (RadioButton) findViewById(R.id.radio_operator);
        RadioButton engineerButton = (RadioButton) findViewById(R.id.radio_engineerr);
        RadioButton adminButton = (RadioButton) findViewById(R.id.radio_admin);
        // Compares against the localized role strings in the order operator, engineer, admin; the
        // first suffix match wins, and no match leaves every button unchecked.
        if (selectedUser.endsWith(context.getResources().getString(R.string.operator)))
        {
            operatorButton.setChecked(true);
        }
        else if (selectedUser.endsWith(context.getResources().getString(R.string.engineer)))
        {
            engineerButton.setChecked(true);
        }
        else if (selectedUser.endsWith(context.getResources().getString(R.string.admin)))
        {
            adminButton.setChecked(true);
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {

            case R.id.user_engineer:
                dismiss();
                onEngineerSelected();
                break;

            case R.id.user_admin:
                // Only the admin path calls onViewAdjusted on the root layout, and it does so
                // before dismissing.
                themeHelper.onViewAdjusted(layout);
                dismiss();
                onAdminSelected();
                break;

            case R.id.user_operator:
                dismiss();
                onOperatorSelected();
                break;

            default:
                break;
        }
    }

    /**
     * 工程师选中监听
     */
    public void onEngineerSelected()
    {

    }

    /**
     * 管理员选中监听
     */
    public void onAdminSelected()
    {

    }

    /**
     * 操作者选中监听
     */
    public void onOperatorSelected()
    {

    }
}
