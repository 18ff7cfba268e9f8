/*
 * Shows the serial numbers found by a sub-device search in a list, with a search-again button and
 * a sync button. The sync button's label and the result tip depend on whether anything was found.
 * The layout is inflated in the constructor, so the views exist as soon as the dialog is built,
 * and the list starts empty. Callers push results through updateResults and learn of button
 * presses through a SearchListener. The dialog never dismisses itself and cannot be cancelled by
 * Back or by an outside touch.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.widget.ConstraintHeightListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述:  搜索子设备结果框
 *
 */
public class SearchResultDialog extends Dialog
        implements View.OnClickListener
{
    /**
     * The same list reference is handed to the adapter; updateResults replaces the reference in
     * both places rather than copying the list.
     */
    private List<String> items;

    private ResultAdapter adapter;

    private SearchListener listener;

    private Button syncButton;

    private TextView resultTips;

    private ImageView resultImage;

    private Context context;

    /**
     * 构造函数
     *
     * @param context
     */
    public SearchResultDialog(Context context)
    {
        // Delegates with the common dialog theme.
        this(context, R.style.common_dialog);

    }

    /**
     * 构造函数
     *
     * @param context
     * @param theme
     */
    public SearchResultDialog(Context context, int theme)
    {
        super(context, theme);
        this.context = context;
        // Inflating here rather than in onCreate lets updateResults and setSyncEnabled be called
        // before show().
        initViews();
    }

    /**
     * 设置监听
     *
     * @param listener 监听
     */
    public void setListener(SearchListener listener)
    {
        this.listener = listener;
    }

    private void initViews()
    {
        items = new ArrayList<String>();
        setContentView(R.layout.search_result_dialog);
        Button searchBtn = (Button) findViewById(R.id.search_again);
        syncButton = (Button) findViewById(R.id.sync_start);
        ConstraintHeightListView searchedSnListView = (ConstraintHeightListView) findViewById(R.id.searched_sn);
        searchBtn.setOnClickListener(this);
        syncButton.setOnClickListener(this);
        adapter = new ResultAdapter(items);
        searchedSnListView.setAdapter(adapter);
        resultTips = (TextView) findViewById(R.id.result_tips);
        resultImage = (ImageView) findViewById(R.id.result_image);
        // The list was just created, so this empty-state branch always applies at construction:
        // the sync button gets the confirm label, the tip says nothing was found and the result
        // image is hidden.
        if (items.size() == 0)
        {
            syncButton.setText(context.getString(R.string.upgrade_yes));
            resultTips.setText(context.getString(R.string.no_sub_device_found));
            resultImage.setVisibility(View.GONE);
        }

        setCanceledOnTouchOutside(false);
        // With both cancel routes turned off, the caller must dismiss the dialog explicitly.
        setCancelable(false);
    }

    /**
     * 更新数据
     *
     * @param items 结果集
     */
    public void updateResults(List<String> items)
    {
        this.items = items;
        // items must not be null here, because its size is read below even though the adapter's
        // getCount tolerates null; an empty list restores the empty state, and a non-empty one
        // switches the button to sync and shows the success tip and image.
        if (adapter != null)
        {
            adapter.setItems(this.items);
            adapter.notifyDataSetChanged();
            if (items.size() == 0)
            {
                syncButton.setText(context.getString(R.string.upgrade_yes));
                resultTips.setText(context.getString(R.string.no_sub_device_found));
                resultImage.setVisibility(View.GONE);
            } else
            {
                syncButton.setText(context.getString(R.string.params_async));
                resultTips.setText(context.getString(R.string.device_serach_success));
                resultImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 设置是否可以进入同步操作
     *
     * @param enabled 是否可用
     */
    public void setSyncEnabled(boolean enabled)
    {
        // Changes only the button label; the button stays clickable either way, and onClick
        // forwards to onSyncStart regardless.
        if (enabled)
        {
            syncButton.setText(context.getString(R.string.params_async));
        } else
        {
            syncButton.setText(context.getString(R.string.upgrade_yes));
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.search_again)
        {
            // Without a listener, both buttons do nothing.
            if (listener != null)
            {
                listener.onSearchAgain();
            }
        } else if (v.getId() == R.id.sync_start)
        {
            if (listener != null)
            {
                listener.onSyncStart();
            }
        }
    }

    /**
     * 结果适配器
     *
     */
    private class ResultAdapter extends BaseAdapter
    {
        private List<String> items;

        /**
         * @param items 结果集
         */
        public ResultAdapter(List<String> items)
        {
            this.items = items;
        }

        /**
         * 设置数据源
         *
         * @param items 数据源
         */
        public void setItems(List<String> items)
        {
            this.items = items;
        }

        @Override
        public int getCount()
        {
            // The null check lets a null list render as empty.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Scratch field reassigned on every getView call; it keeps no state between rows.
         */
        private TextView resultText;

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows are reused and only their text is rebound; new rows are inflated
            // without being attached to the parent, as ListView requires.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.searched_sn_item, parent, false);
            }
            resultText = (TextView) convertView.findViewById(R.id.searched_sn);

            resultText.setText(items.get(position));
            return convertView;
        }
    }

    /**
     * 查找监听:同步和重新查找
     *
     */
    public interface SearchListener
    {
        /**
         * 同步监听
         */
        void onSyncStart();

        /**
         * 重新查找
         */
        void onSearchAgain();
    }
}
