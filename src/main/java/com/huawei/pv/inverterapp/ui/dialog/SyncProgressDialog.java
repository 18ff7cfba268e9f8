package com.huawei.pv.inverterapp.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.ToggleBean;
import com.huawei.pv.inverterapp.ui.adapter.AsyncResultAdapter;
import com.huawei.pv.inverterapp.ui.widget.ConstraintHeightListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述: 子设备参数同步进度框
 * <p>
 * One row per parameter being synchronized to the sub devices. A row is pending (visible), synced
 * (enabled, not visible) or failed (neither), as AsyncResultAdapter draws it. Tapping a failed row
 * asks the listener to synchronize that parameter again.
 */
public class SyncProgressDialog extends BaseDialog implements View.OnClickListener {
    private List<ToggleBean> items = new ArrayList<ToggleBean>();

    private AsyncResultAdapter adapter;

    private SyncProgressListener listener;

    private TextView countText;

    private Context context;

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public SyncProgressDialog(Context context) {
        // Views are built here, so items can be added before show().
        super(context, R.style.common_dialog);
        this.context = context;
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.search_result_dialog);
        countText = (TextView) findViewById(R.id.result_tips);
        findViewById(R.id.result_image).setVisibility(View.GONE);
        findViewById(R.id.search_again).setVisibility(View.GONE);
        Button closeButton = (Button) findViewById(R.id.sync_start);
        closeButton.setText(context.getString(R.string.upgrade_yes));
        closeButton.setOnClickListener(this);
        ConstraintHeightListView listView = (ConstraintHeightListView) findViewById(R.id.searched_sn);
        adapter = new AsyncResultAdapter(context);
        adapter.setResults(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ToggleBean bean = items.get(position);
                // Only a failed row can be synchronized again; it turns pending until the next
                // result arrives.
                if (!bean.isEnabled() && !bean.isVisible() && listener != null) {
                    bean.setVisible(true);
                    adapter.notifyDataSetChanged();
                    listener.reportMessage(bean.getLabel());
                }
            }
        });
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    /**
     * 设置监听
     *
     * @param listener 重新同步监听
     */
    public void setListener(SyncProgressListener listener) {
        this.listener = listener;
    }

    /**
     * 设置同步的设备数量
     *
     * @param count 设备数量
     */
    public void setDeviceCount(int count) {
        countText.setText(String.format(context.getString(R.string.sync_device_count), count));
    }

    /**
     * 增加一个同步项
     *
     * @param bean 同步项, label 为参数名称
     */
    public void addItem(ToggleBean bean) {
        items.add(bean);
        adapter.notifyDataSetChanged();
    }

    /**
     * 标记参数同步成功
     *
     * @param name 参数名称
     */
    public void setItemSuccess(String name) {
        setItemState(name, true);
    }

    /**
     * 标记参数同步失败
     *
     * @param name 参数名称
     */
    public void setItemFailed(String name) {
        setItemState(name, false);
    }

    private void setItemState(String name, boolean success) {
        for (ToggleBean bean : items) {
            if (bean.getLabel() != null && bean.getLabel().equals(name)) {
                bean.setEnabled(success);
                bean.setVisible(false);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sync_start) {
            dismiss();
        }
    }

    /**
     * 同步进度监听
     *
     */
    public interface SyncProgressListener {
        /**
         * 重新同步指定参数
         *
         * @param name 参数名称
         */
        void reportMessage(String name);
    }
}
