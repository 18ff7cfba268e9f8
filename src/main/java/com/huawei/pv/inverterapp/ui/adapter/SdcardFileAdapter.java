/*
 * Shows file rows with an icon, a name and, for entries whose file flag is set, a size and
 * modification time. In select mode each row also shows a checkbox drawn from the entry's selected
 * flag. Holders cache each row's views, and every bind rescales the parent list for the current
 * activity's orientation. A change to selectMode takes effect on each row's next bind.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.FileInfo;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.util.List;

/**
 * SDCard文件适配器
 */
public class SdcardFileAdapter extends BaseAdapter {
    private Context context;

    private List<FileInfo> files;

    /**
     * Public and also exposed through the accessors below; read on every bind.
     */
    public boolean selectMode = false;

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param files   文件列表
     */
    public SdcardFileAdapter(Context context, List<FileInfo> files) {
        this.files = files;
        this.context = context;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileInfo fileInfo = files.get(position);
        FileItemHolder holder;
        // Views are looked up once per inflated row and cached in a holder stored as the row's
        // tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.sdcard_file_list_item, null);
            holder = new FileItemHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.file_item_icon);
            holder.selectIconView = (ImageView) convertView.findViewById(R.id.select_ic);
            holder.nameView = (TextView) convertView.findViewById(R.id.file_item_name);
            holder.sizeView = (TextView) convertView.findViewById(R.id.file_size);
            convertView.setTag(holder);
        } else {
            holder = (FileItemHolder) convertView.getTag();
        }
        holder.iconView.setImageResource(fileInfo.getIcon());
        holder.nameView.setText(fileInfo.getName());
        // When the file flag is set the line reads as size, " | ", then modification time;
        // otherwise it is hidden.
        if (fileInfo.getFileFlag()) {
            holder.sizeView.setVisibility(View.VISIBLE);
            holder.sizeView.setText(fileInfo.getSize() + " | " + fileInfo.getFileModify());
        } else {
            holder.sizeView.setVisibility(View.GONE);
        }

        // Each branch sets visibility and image explicitly, since a recycled row may still show
        // another file's checkbox state.
        if (selectMode) {
            holder.selectIconView.setVisibility(View.VISIBLE);
            if (fileInfo.getSelected()) {
                holder.selectIconView.setImageResource(R.drawable.check_box_select);
            } else {
                holder.selectIconView.setImageResource(R.drawable.check_box_normal);
            }
        } else {
            holder.selectIconView.setVisibility(View.GONE);
        }

        // Orientation comes from InverterConfig's current activity, and the scaling is applied to
        // the parent list, not to the row.
        if (InverterConfig.getCurrentActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            ScreenAdapter.getLandscape().adjustView(parent);
        } else {
            ScreenAdapter.getPortrait().adjustView(parent);
        }

        return convertView;
    }

    /**
     * Cached row views so recycled rows skip findViewById.
     */
    private static class FileItemHolder {
        private ImageView iconView = null;

        private TextView nameView = null;

        private TextView sizeView = null;

        private ImageView selectIconView = null;
    }
}
