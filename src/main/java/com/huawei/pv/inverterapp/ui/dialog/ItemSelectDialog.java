package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Activity;

import com.huawei.pv.inverterapp.bean.AttrDefine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Picks one attribute out of attribute groups. The groups are listed one after the other in the
 * order of their keys, each attribute by its name, with the current one checked.
 */
public class ItemSelectDialog extends SelectDialog {
    private final List<AttrDefine> attrs = new ArrayList<AttrDefine>();

    private OnItemSelectListener selectListener;

    /**
     * 构造函数
     *
     * @param activity 上下文
     * @param title 标题
     * @param itemGroups 分组属性, 值为 null 的分组不显示
     * @param selectedItem 当前选中的属性
     */
    public ItemSelectDialog(Activity activity, String title, Map<Integer, ArrayList<AttrDefine>> itemGroups,
            AttrDefine selectedItem) {
        super(activity);
        List<String> names = new ArrayList<String>();
        for (ArrayList<AttrDefine> group : new TreeMap<Integer, ArrayList<AttrDefine>>(itemGroups).values()) {
            if (group == null) {
                continue;
            }
            for (AttrDefine attr : group) {
                // The selection is matched by reference, as the caller keeps the instances it got.
                if (attr == selectedItem) {
                    setSelectedIndex(attrs.size());
                }
                attrs.add(attr);
                names.add(attr.getAttrName());
            }
        }
        setItems(names);
        setTitle(title);
        setListener(new SelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(String item) {
                if (selectListener == null) {
                    return;
                }
                // The first attribute with the chosen name is reported.
                for (AttrDefine attr : attrs) {
                    if (item != null && item.equals(attr.getAttrName())) {
                        selectListener.onSelect(attr);
                        return;
                    }
                }
            }
        });
    }

    /**
     * 设置选择监听
     *
     * @param listener 监听
     */
    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * 属性选择监听
     */
    public interface OnItemSelectListener {
        /**
         * 选中属性
         *
         * @param item 选中的属性
         */
        void onSelect(AttrDefine item);
    }
}
