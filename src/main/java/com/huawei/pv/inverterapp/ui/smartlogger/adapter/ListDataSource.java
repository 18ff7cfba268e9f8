/*
 * Declares what an expandable list's data source must supply: group and child counts, per-position
 * view types, child views and observer registration for data-change notices.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface ListDataSource {
    int getGroupTypeCount();
    int getChildTypeCount();
    int getGroupCount();
    int getGroupType(int groupPosition);
    int getChildrenCount(int groupPosition);
    int getChildType(int groupPosition, int childPosition);
    View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent);
    void registerObserver(DataSetObserver observer);
    void unregisterObserver(DataSetObserver observer);
}
