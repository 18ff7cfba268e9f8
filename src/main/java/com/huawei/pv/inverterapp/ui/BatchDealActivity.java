/*
 * Lets the user tick numbered support items and writes the selection as one integer through
 * AttrRangeService. The launching bundle supplies the title, item count, register address and two
 * lengths. loadArguments builds ParamItem rows in which type 1 means ticked and type 2 unticked.
 * Row clicks and select-all keep selectedCount in step with those types. Confirming with at least
 * one tick opens a dialog whose positive button starts writeConfig, whose worker thread packs the
 * ticks into a bit mask, sends it, and on success posts message 200 so the handler finishes the
 * page.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.ParamItem;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.adapter.CheckBoxAdapter;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 *<p>
 *      批量选择支持项并写入寄存器的界面
 * <p>
 */
public class BatchDealActivity extends BaseActivity implements View.OnClickListener
{
    // 标题
    private TextView titleView = null;

    // 总个数
    private int itemsCount = 0;

    // 寄存器地址
    private int registerAddress = 0;

    // 地址相关位数
    private int addrLength = 0;

    // 模式相关
    private int modLength = 0;

    // 列表
    private List<ParamItem> items = null;

    /**
     * Shows items; refreshList only notifies it, or creates it when it does not exist yet.
     */
    private CheckBoxAdapter adapter = null;

    // 列表视图
    private ListView itemsList = null;

    // 全选区域
    private LinearLayout selectAllLayout = null;

    // 底布局
    private LinearLayout bottomLayout = null;

    // 图标
    private ImageView selectAllIcon = null;

    // 全选文字
    private TextView selectAllText = null;

    // 无数据时显示
    private TextView noDataView = null;

    // 确认按钮
    private TextView confirmButton = null;

    // 已选数目
    private int selectedCount = 0;

    // 全部选中标记
    private boolean allSelected = false;

    // 信息提示框
    private TipDialog confirmDialog = null;

    /**
     * <p>
     * 页面更新交互
     * </p>
     *
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                // Message 200 is sent only by writeConfig's worker after a successful result; it
                // is handled on the thread that created this handler, so finish() does not run on
                // the worker.
                case 200:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * <p>
     * 建立批量处理界面
     * </p>
     *
     * @param savedInstanceState 保存实例
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_deal);

        // 获取组件
        initViews();

        // initViews has already run, so the views exist even when the page closes at once;
        // finish() does not return from onCreate, the method simply ends afterwards.
        Intent intent = this.getIntent();
        if (intent == null)
        {
            LogUtils.logInfo("batchDeal intent is null");
            finish();
        }
        else
        {
            Bundle bundle = intent.getExtras();
            if (bundle == null)
            {
                LogUtils.logInfo("batchDeal bundle is null");
                finish();
            }
            else
            {
                // 解析相关数据
                loadArguments(bundle);
            }
        }
    }

    /**
     * <p>
     * 解析bundle中的数据
     * </p>
     *
     * @param bundle 传递数据
     */
    private void loadArguments(Bundle bundle)
    {
        titleView.setText(bundle.getString("title"));
        // getInt returns 0 for a missing key, so a bundle without itemsCount shows the no-data
        // view and builds an empty list.
        itemsCount = bundle.getInt("itemsCount");
        if (itemsCount <= 0)
        {
            noDataView.setVisibility(View.VISIBLE);
            itemsList.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        }
        else
        {
            itemsList.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        }
        registerAddress = bundle.getInt("registerAddress");
        addrLength = bundle.getInt("addrLength");
        modLength = bundle.getInt("modLength");

        items = new ArrayList<>();
        // Names are numbered from 1. Every item starts as type 2, so nothing is ticked, which
        // matches selectedCount starting at 0.
        for (int i = 1; i <= itemsCount; i++)
        {
            ParamItem item = new ParamItem();
            item.setName(getString(R.string.support) + i);
            item.setType(2);
            items.add(item);
        }
        adapter = new CheckBoxAdapter(items, BatchDealActivity.this);
        itemsList.setAdapter(adapter);
    }

    /**
     * <p>
     * 获取组件
     * </p>
     *
     */
    private void initViews()
    {
        RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);
        titleView = (TextView)findViewById(R.id.head_layout_id).findViewById(R.id.title_view);

        ImageView headButton = (ImageView)findViewById(R.id.head_layout_id).findViewById(
                R.id.back_bt);
        // 返回监听
        headButton.setOnClickListener(this);
        itemsList = (ListView)findViewById(R.id.select_items);
        selectAllLayout = (LinearLayout)findViewById(R.id.select_all);
        bottomLayout = (LinearLayout)findViewById(R.id.select_bottom_lay);
        selectAllIcon = (ImageView)findViewById(R.id.select_all_iv);
        selectAllText = (TextView)findViewById(R.id.select_all_tv);
        noDataView = (TextView)findViewById(R.id.no_support_data);
        confirmButton = (TextView)findViewById(R.id.confirm_select);
        // 全选区域监听
        selectAllLayout.setOnClickListener(this);
        // icon 监听
        selectAllIcon.setOnClickListener(this);
        // 全选监听事件
        selectAllText.setOnClickListener(this);
        // 确认监听事件
        confirmButton.setOnClickListener(this);
        itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Flipping the type and adjusting selectedCount together keeps the count equal to
                // the number of type-1 items, which updateSelectAllState relies on.
                if (items.get(position).getType() == 1)
                {
                    items.get(position).setType(2);
                    selectedCount--;
                }
                else
                {
                    items.get(position).setType(1);
                    selectedCount++;
                }
                // 刷新状态
                refreshList();
                // 更新全选状态
                updateSelectAllState();
            }
        });
    }

    /**
     * <p>
     * 更新全选状态
     * </p>
     *
     */
    private void updateSelectAllState()
    {
        // The select-all state is read from the count, not from the items; for example, with 3
        // items and 3 ticks the label switches to unselect-all.
        if (selectedCount == items.size())
        {
            // 全选
            allSelected = true;
            setSelectAllUi(true);
        }
        else
        {
            // 默认
            allSelected = false;
            setSelectAllUi(false);
        }
    }

    /**
     * <p>
     * 设置全选
     * </p>
     *
     */
    private void setSelectAllUi(boolean allSelect)
    {
        // 全选状态下
        if (allSelect)
        {
            // 全选图标
            selectAllIcon.setBackgroundResource(R.drawable.check_box_select);
            // 使用指定的字符序列作为按钮的文本
            selectAllText.setText(getString(R.string.unselect_all_btn));
        }
        else
        {
            // 默认状态
            selectAllIcon.setBackgroundResource(R.drawable.check_box_normal);
            selectAllText.setText(getString(R.string.select_all));
        }
    }

    /**
     * <p>
     * 点击事件响应
     * </p>
     *
     * @param view 组件
     */
    @Override
    public void onClick(View view)
    {
        super.onClick(view);
        switch (view.getId())
        {
            // 全选事件
            case R.id.select_all:
            case R.id.select_all_iv:
            case R.id.select_all_tv:
                // An empty or missing list only shows a toast, so toggleSelectAll never runs on an
                // empty list.
                if (items == null || items.size() <= 0)
                {
                    ToastUtil.showToast(getString(R.string.no_select));
                }
                else
                {
                    // 选择全部
                    toggleSelectAll();
                }
                break;
            // 确认选择
            case R.id.confirm_select:
                // The dialog and the write are reached only with at least one tick, so an all-zero
                // mask is never sent from here.
                if (selectedCount > 0)
                {
                    showConfirmDialog();
                }
                else
                {
                    ToastUtil.showToast(getString(R.string.select_null_hint));
                }
                break;
            case R.id.back_bt:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * <p>
     * 显示确认框
     * </p>
     *
     */
    private void showConfirmDialog()
    {
        // A dialog that is still showing is dismissed before the field is replaced, so at most one
        // confirmation stays on screen.
        if (null != confirmDialog && confirmDialog.isShowing())
        {
            confirmDialog.dismiss();
        }
        confirmDialog = new TipDialog(BatchDealActivity.this, getString(R.string.confirm_hint),
                true, true)
        {

            @Override
            public void onPositiveClick()
            {
                // The field is cleared before writing, so onDestroy finds no dialog left to
                // dismiss.
                if (null != confirmDialog && confirmDialog.isShowing())
                {
                    confirmDialog.dismiss();
                    confirmDialog = null;
                }
                writeConfig();
            }
        };
        // Back and outside touches cannot close the dialog; only its buttons do.
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * <p>
     * 写参数
     * </p>
     *
     */
    private void writeConfig()
    {
        // 设置进度条事件
        ProgressUtil.showProgress(getResources().getString(R.string.set_config_msg), false);
        // The write runs off the main thread. The progress shown just before is hidden on this
        // thread as soon as the call returns, whatever the result.
        Thread thread = new Thread()
        {

            @Override
            public void run()
            {
                StringBuffer mValue = new StringBuffer();
                // Left-pads the mask with 32 minus the item count zeros, giving a 32-character
                // binary string when there are at most 32 items.
                for (int i = 0; i < 32 - items.size(); i++)
                {
                    mValue.append("0");
                }
                // Items are appended from the highest number down, so item i lands on bit i-1. For
                // example, with 3 items and items 1 and 3 ticked, the string is 29 zeros then
                // "101", which parses to 5.
                for (int i = items.size(); i > 0; i--)
                {
                    if (items.get(i - 1).getType() == 1)
                    {
                        mValue.append("1");
                    }
                    else
                    {
                        mValue.append("0");
                    }
                }
                // 二进制串转整数
                int tempValue = (int) Long.parseLong(mValue.toString(), 2);

                // The mask is passed as a decimal string together with the register address and
                // the two lengths from the bundle.
                AttrRangeService rangeService = new AttrRangeService(BatchDealActivity.this,
                        BatchDealActivity.this);
                // 写寄存器
                RegisterData resultSignal = rangeService.fetchRegisterValue(registerAddress,
                        addrLength, tempValue + "", modLength);
                // The progress is always hidden; a toast is shown only when a result object comes back.
                ProgressUtil.hideProgress();
                // A null result shows no toast and leaves the page open, with the progress already
                // hidden.
                if (null != resultSignal)
                {
                    // The field is read once because onDestroy can set it to null, so the null
                    // check and the send below use the same reference.
                    Handler localHandler = handler;
                    if (localHandler != null && resultSignal.isSuccess())
                    {
                        ToastUtil.showToast(getString(R.string.set_success));
                        localHandler.sendEmptyMessage(200);
                    }
                    else
                    {
                        ToastUtil.showToast(resultSignal.getErrMsg());
                    }

                }

            }

        };
        thread.start();
    }

    /**
     * 全选按钮
     */
    private void toggleSelectAll()
    {
        // allSelected, kept by updateSelectAllState, decides the direction: it clears every tick
        // when set and ticks every item otherwise.
        if (allSelected)
        {
            // 全选状态
            for (int i = 0; i < items.size(); i++)
            {
                items.get(i).setType(2);
            }
            selectedCount = 0;
        }
        else
        {
            // 默认状态
            for (int i = 0; i < items.size(); i++)
            {
                items.get(i).setType(1);
            }
            // Setting the count to the list size keeps it equal to the number of type-1 items, as
            // the row click handler does.
            selectedCount = items.size();
        }

        // 刷新状态
        refreshList();
        // 更新全选状态
        updateSelectAllState();
    }

    /**
     * 刷新列表
     */
    private void refreshList()
    {
        // adapter is null only if loadArguments never ran; otherwise the existing adapter just
        // redraws the changed types.
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
        else
        {
            adapter = new CheckBoxAdapter(items, BatchDealActivity.this);
            itemsList.setAdapter(adapter);
        }
    }

    /**
     * 释放资源
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (null != confirmDialog && confirmDialog.isShowing())
        {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        if (handler != null)
        {
            // Removing a pending 200 stops finish() from running after destruction, and nulling
            // the field makes the worker's local check skip sending.
            handler.removeMessages(200);
        }
        handler = null;
    }
}
