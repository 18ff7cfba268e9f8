/*
 * Lists the per-item results of an asynchronous parameter operation, one row per ToggleBean. Each
 * row shows a formatted label plus either a spinner or a success or failure icon. Rows are
 * inflated once and then reused through a view holder kept in the view's tag. The holder binds
 * each bean using the adapter's context for strings and drawables. The list starts empty and is
 * replaced whole by setResults.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.ToggleBean;

import java.util.ArrayList;
import java.util.List;

public class AsyncResultAdapter extends BaseAdapter {
    private List<ToggleBean> results;

    private Context context;

    public AsyncResultAdapter(Context context) {
        this.context = context;
        this.results = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // A null list, which setResults(null) can produce, counts as zero rows.
        return (this.results == null) ? 0 : this.results.size();
    }

    @Override
    public Object getItem(int position) {
        return this.results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AsyncResultViewHolder holder = null;
        View view;
        if (convertView == null) {
            holder = new AsyncResultViewHolder();
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.async_params_result_item, parent,
                    false);
            holder.serialNumberView = (TextView) view.findViewById(R.id.serial_number);
            holder.resultIcon = (ImageView) view.findViewById(R.id.result_icon);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.circle_progress);
            view.setTag(holder);
        } else {
            // A recycled row already carries its holder, so the child lookups are not repeated.
            holder = (AsyncResultViewHolder) convertView.getTag();
            view = convertView;
        }
        holder.bind(this.results.get(position));
        return view;
    }

    public void setResults(List<ToggleBean> results) {
        this.results = results;
    }

    private class AsyncResultViewHolder {
        private TextView serialNumberView;

        private ImageView resultIcon;

        private ProgressBar progressBar;

        /**
         * The label fills the placeholder in the param_async_result string. A visible bean means
         * still running, so only the progress bar shows. A bean that is not visible shows the
         * icon: success when enabled, failure when not. Both views' visibility is set in every
         * branch because the holder is reused across rows.
         */
        private void bind(ToggleBean bean) {
            this.serialNumberView.setText(String.format(AsyncResultAdapter.this.context.getString(R.string.param_async_result),
                    bean.getLabel()));

            // 根据显示数据处理动画状态显示
            if (bean.isEnabled() && !bean.isVisible()) {
                this.resultIcon.setImageDrawable(
                        ContextCompat.getDrawable(AsyncResultAdapter.this.context, R.drawable.async_success));
                this.progressBar.setVisibility(View.GONE);
                this.resultIcon.setVisibility(View.VISIBLE);
            } else if (!bean.isVisible() && !bean.isEnabled()) {
                this.resultIcon
                        .setImageDrawable(ContextCompat.getDrawable(AsyncResultAdapter.this.context, R.drawable.async_fail));
                this.progressBar.setVisibility(View.GONE);
                this.resultIcon.setVisibility(View.VISIBLE);
            } else if (bean.isVisible()) {
                this.progressBar.setVisibility(View.VISIBLE);
                this.resultIcon.setVisibility(View.GONE);
            }
        }
    }
}
