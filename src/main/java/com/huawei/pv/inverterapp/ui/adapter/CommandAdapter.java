/*
 * Builds an expandable row for each setting map, showing its "attr_name" and "attr_value" entries,
 * and reports every user action to the supplied Handler instead of acting on it. Tapping the row
 * header toggles a panel of action items and sends what 4 with the row position. Choosing an item
 * copies a value from InverterateCommandActivity into the row, collapses the panel and sends what
 * 1. The add and remove icons send what 2 and 3 with the row in arg1. The row position travels in
 * the tag of the name view, so listeners on a recycled row report the index it currently shows.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.InverterateCommandActivity;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.util.HashMap;
import java.util.List;

public class CommandAdapter extends BaseAdapter {
    private Context context;

    /**
     * Receives every message the rows send; the codes 1 to 4 are set by the listeners below.
     */
    private Handler handler;

    private Activity activity;

    private List<HashMap<String, String>> data;

    /**
     * Index of the row most recently bound by getView. It is overwritten on each call and is only
     * meaningful during that call.
     */
    private int position;

    /**
     * When true, the action panel shows the configuration labels and hides the BSP upgrade item
     * with its divider. Otherwise it shows the log and file labels and the BSP item.
     */
    private boolean configureMode;

    /**
     * When true, the first two action items and their dividers are hidden in every bound row.
     */
    private boolean readOnly;

    /**
     * Caches the row's child views so recycled rows skip findViewById; one instance is stored in
     * each row's tag.
     */
    private static class CommandViewHolder {
        private TextView settingName = null;

        private RelativeLayout revLayout = null;

        private LinearLayout itemLayout = null;

        private TextView valueView = null;

        private ImageView addIcon = null;

        private ImageView offIcon = null;

        private ImageView arrowIcon = null;

        private TextView initView = null;

        private TextView outputView = null;

        private TextView dataOutView = null;

        private TextView updateView = null;

        private TextView bspUpdateView = null;

        private View lastLine = null;

        private View underInitLine = null;

        private View underOutLine = null;
    }

    public CommandAdapter(Activity activity, Context context, List<HashMap<String, String>> data, Handler handler,
                          boolean configureMode, boolean readOnly) {
        this.context = context;
        this.activity = activity;
        this.data = data;
        this.handler = handler;
        this.configureMode = configureMode;
        this.readOnly = readOnly;
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            LogUtils.logInfo("convertView is null");
        }
        LayoutInflater inflater = LayoutInflater.from(this.context);
        CommandViewHolder holder = null;
        if (convertView == null) {
            // Inflating with a null parent means the layout root's own layout parameters are not
            // applied.
            convertView = inflater.inflate(R.layout.item_command, null);
            holder = createViewHolder(convertView);
            holder.settingName.setTag(Integer.valueOf(position));
            convertView.setTag(holder);
        } else {
            holder = (CommandViewHolder) convertView.getTag();
            Integer integer = Integer.valueOf(position);
            holder.settingName.setTag(integer);
        }
        // The position is read back from the tag just set, so it equals the position argument. The
        // tag itself matters to the header listener, which reads it at click time.
        this.position = Integer.parseInt(holder.settingName.getTag().toString());

        // 配置名字和值
        holder.settingName.setText(this.data.get(this.position).get("attr_name"));
        String value = this.data.get(this.position).get("attr_value");
        holder.valueView.setText(value);

        // 绑定点击事件
        bindToggleListener(holder);
        // New listeners are attached on every bind so each captures the row index now shown, not
        // the one a recycled view first had.
        holder.initView.setOnClickListener(new CommandClickListener(holder, this.position));
        holder.outputView.setOnClickListener(new CommandClickListener(holder, this.position));
        holder.dataOutView.setOnClickListener(new CommandClickListener(holder, this.position));
        holder.updateView.setOnClickListener(new CommandClickListener(holder, this.position));
        holder.bspUpdateView.setOnClickListener(new CommandClickListener(holder, this.position));

        // 绑定加减图标事件
        ConfigureClickListener configureClickListener = new ConfigureClickListener(this.position);
        holder.addIcon.setOnClickListener(configureClickListener);
        holder.offIcon.setOnClickListener(configureClickListener);

        // 判断是否要显示功能按钮
        if (this.readOnly) {
            holder.initView.setVisibility(View.GONE);
            holder.underInitLine.setVisibility(View.GONE);
            holder.outputView.setVisibility(View.GONE);
            holder.underOutLine.setVisibility(View.GONE);
        }

        // 根据屏幕横竖屏调整尺寸
        adjustForOrientation(parent);
        return convertView;
    }

    /**
     * The listener reads visibility at click time, so each tap flips the panel: open becomes
     * closed with a down arrow, and closed becomes open with an up arrow.
     */
    private void bindToggleListener(final CommandViewHolder holder) {
        // 折叠布局点击事件
        holder.revLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow is looked up inside the tapped header rather than taken from the
                // holder.
                View arrowView = v.findViewById(R.id.arrow_img);

                // 根据显隐状态，设置字段相关的显隐状态
                if (holder.itemLayout.getVisibility() == View.VISIBLE) {
                    holder.itemLayout.setVisibility(View.GONE);
                    arrowView.setBackgroundResource(R.drawable.arrow_down);
                } else {

                    // 配置模式下 升级BSP隐藏 其它模式下显示
                    if (CommandAdapter.this.configureMode) {
                        holder.bspUpdateView.setVisibility(View.GONE);
                        holder.lastLine.setVisibility(View.GONE);
                    } else {
                        holder.bspUpdateView.setVisibility(View.VISIBLE);
                        holder.lastLine.setVisibility(View.VISIBLE);
                    }
                    arrowView.setBackgroundResource(R.drawable.arrow_up);
                    holder.itemLayout.setVisibility(View.VISIBLE);
                }

                // 更新显隐
                Message message = CommandAdapter.this.handler.obtainMessage();
                message.what = 4;
                message.obj = holder.settingName.getTag();
                CommandAdapter.this.handler.sendMessage(message);
            }
        });
    }

    /**
     * 根据屏幕横竖屏调整尺寸
     *
     * @param view 要调整的视图
     */
    private void adjustForOrientation(ViewGroup view) {
        // A requested orientation of 0 is the platform's landscape constant. Any other request,
        // including unspecified, uses the portrait settings.
        ScreenAdapter screenAdapter = (this.activity.getRequestedOrientation() == 0) ? ScreenAdapter.getLandscape()
            : ScreenAdapter.getPortrait();
        screenAdapter.adjustView(view);
    }

    /**
     * Looks up every child view once and sets the action labels for the adapter's mode. Labels
     * depend only on configureMode, which never changes, so recycled rows keep the right text.
     */
    private CommandViewHolder createViewHolder(View convertView) {
        CommandViewHolder holder = new CommandViewHolder();
        holder.settingName = (TextView) convertView.findViewById(R.id.setting_name_view);
        holder.revLayout = (RelativeLayout) convertView.findViewById(R.id.cfgRevLayout);
        holder.valueView = (TextView) convertView.findViewById(R.id.cfgView);
        holder.arrowIcon = (ImageView) convertView.findViewById(R.id.arrow_img);
        holder.addIcon = (ImageView) convertView.findViewById(R.id.configureAdd);
        holder.offIcon = (ImageView) convertView.findViewById(R.id.configureOff);
        holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_layout);
        holder.initView = (TextView) convertView.findViewById(R.id.set_init);
        holder.outputView = (TextView) convertView.findViewById(R.id.set_outit);
        holder.dataOutView = (TextView) convertView.findViewById(R.id.data_outit);
        holder.updateView = (TextView) convertView.findViewById(R.id.update);
        if (this.configureMode) {
            holder.initView.setText(this.context.getResources().getString(R.string.configure_input));
            holder.outputView.setText(this.context.getResources().getString(R.string.configure_export));
            holder.dataOutView.setText(this.context.getResources().getString(R.string.data_export));
            holder.updateView.setText(this.context.getResources().getString(R.string.upgrade));
        } else {
            holder.initView.setText(this.context.getResources().getString(R.string.export_log));
            holder.outputView.setText(this.context.getResources().getString(R.string.export_files));
            holder.dataOutView.setText(this.context.getResources().getString(R.string.import_files));
            holder.updateView.setText(this.context.getResources().getString(R.string.upgrade_logger));
        }
        holder.bspUpdateView = (TextView) convertView.findViewById(R.id.update_bsp);
        holder.lastLine = convertView.findViewById(R.id.last_line);
        holder.underInitLine = convertView.findViewById(R.id.under_setinit_line);
        holder.underOutLine = convertView.findViewById(R.id.under_setoutit_line);
        return holder;
    }

    /**
     * Handles the five action items of one row. Each sets the arrow to down, because choosing an
     * item collapses the panel, then passes the matching static value from
     * InverterateCommandActivity to setValueAndNotify.
     */
    private class CommandClickListener implements View.OnClickListener {
        private int position;

        private CommandAdapter.CommandViewHolder holder;

        CommandClickListener(CommandAdapter.CommandViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.set_init) {
                this.holder.arrowIcon.setBackgroundResource(R.drawable.arrow_down);
                CommandAdapter.this.setValueAndNotify(this.holder.valueView,
                    InverterateCommandActivity.getEsnCode(), this.holder.itemLayout, this.position);
            } else if (id == R.id.set_outit) {
                this.holder.arrowIcon.setBackgroundResource(R.drawable.arrow_down);
                CommandAdapter.this.setValueAndNotify(this.holder.valueView,
                    InverterateCommandActivity.getCmdNumber(), this.holder.itemLayout, this.position);
            } else if (id == R.id.data_outit) {
                this.holder.arrowIcon.setBackgroundResource(R.drawable.arrow_down);
                CommandAdapter.this.setValueAndNotify(this.holder.valueView,
                    InverterateCommandActivity.getCmdName(), this.holder.itemLayout, this.position);
            } else if (id == R.id.update) {
                this.holder.arrowIcon.setBackgroundResource(R.drawable.arrow_down);
                CommandAdapter.this.setValueAndNotify(this.holder.valueView,
                    InverterateCommandActivity.getCmdValue(), this.holder.itemLayout, this.position);
            } else if (id == R.id.update_bsp) {
                this.holder.arrowIcon.setBackgroundResource(R.drawable.arrow_down);
                CommandAdapter.this.setValueAndNotify(this.holder.valueView,
                    InverterateCommandActivity.getCmdType(), this.holder.itemLayout, this.position);
            }
        }
    }

    /**
     * Choosing a value also collapses the panel. The message has what 1, arg1
     * the row and obj the chosen text. It is sent only when a handler is set.
     */
    private void setValueAndNotify(TextView value, String data, LinearLayout itemLayout, int pos) {
        value.setText(data);
        itemLayout.setVisibility(View.GONE);
        if (null != this.handler) {
            Message msg = this.handler.obtainMessage();
            msg.arg1 = pos;
            msg.obj = data;
            msg.what = 1;
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Shared by a row's add and remove icons. The view id picks the message code, and arg1 carries
     * the row index captured at bind time.
     */
    private class ConfigureClickListener implements View.OnClickListener {
        private int position;

        ConfigureClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Requires a non-null handler, as the header listener also does.
            Message message = CommandAdapter.this.handler.obtainMessage();
            message.arg1 = this.position;
            if (id == R.id.configureAdd) {
                message.what = 2;
            } else if (id == R.id.configureOff) {
                message.what = 3;
            }
            CommandAdapter.this.handler.sendMessage(message);
        }
    }
}
