/*
 * Wraps a caller-supplied view in a full-width dialog with a title bar and left and right buttons.
 * The constructor only stores the title, the content view and the cancelable flag. onCreate
 * inflates the frame, swaps the content view into its content area, wires both buttons and scales
 * the layout. The left button dismisses by default and the right button does nothing, so
 * subclasses override onLeftClick or onRightClick to act on them.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

/**
 * 描述:  带标题对话框
 */
public class TitledDialog extends Dialog
    implements View.OnClickListener
{
    private LinearLayout titleLayout;
    
    private LinearLayout contentLayout;
    
    private TextView titleText;
    
    private Button leftButton;
    
    private Button rightButton;
    
    private String title = "";
    
    private boolean cancelable = false;
    
    private View contentView = null;
    
    private Context context;
    
    private ScreenAdapter themeHelper = ScreenAdapter.getLandscape();
    
    /**
     * 构造方法
     * @param context
     */
    public TitledDialog(Context context, View contentView, String title, boolean cancelable)
    {
        super(context);
        this.context = context;
        this.title = title;
        this.cancelable = cancelable;
        this.contentView = contentView;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since a window feature cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_sn_item);
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // Stretching to the screen width while wrapping the height keeps the dialog only as tall
        // as its content.
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wl);
        initViews();
        // Applied in onCreate, so it overrides any setCancelable call made on the dialog before it
        // is first shown.
        setCancelable(cancelable);
        View dialogMainView = (View) findViewById(R.id.main_view);
        themeHelper.adjustView(dialogMainView);
    }
    
    private void initViews()
    {
        titleText = (TextView) findViewById(R.id.title_content);
        titleText.setText(title);
        titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        contentLayout = (LinearLayout) findViewById(R.id.content_view);
        if (contentView != null)
        {
            // Clearing first replaces the layout's placeholder children; a null content view keeps
            // the layout's own content.
            contentLayout.removeAllViews();
            contentLayout.addView(contentView);
        }
        leftButton = (Button) findViewById(R.id.left_btn);
        rightButton = (Button) findViewById(R.id.right_btn);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }
    
    /**
     * 右侧是否可用
     * 
     * @param enabled
     */
    public void setRightEnabled(boolean enabled)
    {
        // Usable only after onCreate, because rightButton is assigned there; the grey hint colour
        // marks the disabled state and black marks the enabled one.
        rightButton.setEnabled(enabled);
        if (enabled)
        {
            rightButton.setTextColor(Color.BLACK);
        }
        else
        {
            rightButton.setTextColor(ContextCompat.getColor(MyApplication.getInstance(), R.color.ed_hint));
        }
    }
    
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            case R.id.left_btn:
                onLeftClick();
                break;
            case R.id.right_btn:
                onRightClick();
                break;
            default:
                break;
        }
    }
    
    /**
     * 左侧按钮监听
     */
    public void onLeftClick()
    {
        dismiss();
    }
    
    /**
     * 右侧按钮监听
     */
    public void onRightClick()
    {
    
    }
}
