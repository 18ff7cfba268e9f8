/*
 * Supplies spinner drop-down rows: getChildView inflates the layout that a subclass returns from
 * getLayoutResource, writes the subclass's getText string into that layout's android.R.id.text1
 * view, and scales the row with a landscape or portrait ScreenAdapter. A subclass only implements
 * the two abstract methods. Recycled rows skip inflation and are only given new text and adjusted
 * again.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

/**
 * Spinner下拉项的Adapter. 继承此类之后, 只需要实现
 * <ul>
 * <li>{@link #getLayoutResource(int, int)}</li>
 * <li>{@link #getText(int, int)}</li>
 * </ul>
 * 
 */
public abstract class AbstractSpinnerAdapter extends DataSetObservableSource {
    private final LayoutInflater inflater;

    private final Context context;


    /**
     * 构造函数
     * 
     * @param context 上下文对象
     */
    public AbstractSpinnerAdapter(Context context) {
        this.context = context;
        // The inflater is built once from the constructor's context and reused for every row.
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            // 使用 parent 是让 rootview 能生效
            convertView =
                inflater.inflate(getLayoutResource(groupPosition, childPosition), parent, false);
        }
        // The layout from getLayoutResource must hold a TextView with id android.R.id.text1,
        // because setText looks it up on every call, recycled views included.
        setText(convertView, getText(groupPosition, childPosition));

        // The orientation is read from the current activity on every call, so rows drawn after a
        // switch to landscape use the landscape adapter.
        ScreenAdapter sa =
            InverterConfig.getCurrentActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                ? ScreenAdapter.getLandscape()
                : ScreenAdapter.getPortrait();
        sa.adjustView(convertView);
        return convertView;
    }

    private void setText(View v, String str) {
        TextView tv = v.findViewById(android.R.id.text1);
        tv.setText(str);
    }


    /**
     * 获取layout资源
     * 
     * @param groupPosition Integer
     * @param childPosition Integer
     * @return id
     */
    public abstract int getLayoutResource(int groupPosition, int childPosition);


    /**
     * 获取文本
     * 
     * @param groupPosition 分组时用到的指针
     * @param childPosition 子组用到的指针
     * @return 当前设备指针下的文本
     */
    public abstract String getText(int groupPosition, int childPosition);

}
