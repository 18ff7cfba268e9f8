/*
 * Shows a list of strings as numbered rows, each with an optional checkbox, and keeps a checked
 * flag for each row in a parallel Boolean list. getCount keeps that list the same length as the
 * items, and getView reuses row views through a holder whose bind method fills one position. A
 * checkbox change writes that row's flag and tells the listener only when the checked count
 * becomes exactly 1 or 0. A tap on a row reports its position. setItems clears every flag, so
 * callers must read getSelectedStates before replacing the items.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;

import java.util.ArrayList;
import java.util.List;

public class SubDeviceListAdapter extends BaseAdapter {
    private List<String> items;

    private SelectionListener listener;

    /**
     * Indexed like items; getCount pads or trims it, and the checkbox listeners write to it.
     */
    private List<Boolean> selectedStates = new ArrayList<Boolean>();

    /**
     * Read only in bind, so a change shows on rows bound after it.
     */
    private boolean selectable = false;

    public interface SelectionListener {
        /**
         * Receives true whenever a toggle leaves exactly one row checked and false when it leaves
         * none; toggles that leave two or more checked stay silent.
         */
        void onSelectionChanged(boolean hasSome);
        void onItemClick(int index);
    }

    public void setListener(SelectionListener selectListener) {
        this.listener = selectListener;
    }

    /**
     * Stores the caller's list by reference; the cleared flags are refilled with false on the next
     * getCount.
     */
    public void setItems(List<String> items) {
        this.items = items;
        selectedStates.clear();
    }

    /**
     * Every call resizes selectedStates to items, padding with false. Existing selections are
     * kept, and it keeps the list long enough for set(position) in the checkbox
     * listener.
     */
    @Override
    public int getCount() {
        int size = items == null ? 0 : items.size();
        while (selectedStates.size() > size) {
            selectedStates.remove(selectedStates.size() - 1);
        }
        while (selectedStates.size() < size) {
            selectedStates.add(false);
        }
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // and leaves adding it to the list view.
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sub_device_list_item, viewGroup, false);
            view.setTag(holder);
            holder.numberView = (TextView) view.findViewById(R.id.sub_device_num);
            holder.snView = (TextView) view.findViewById(R.id.sub_device_sn);
            holder.parentLayout = (LinearLayout) view.findViewById(R.id.llSubParent);
            holder.checkBox = (CheckBox) view.findViewById(R.id.device_selector);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Detach the previous bind's listener, then restore this position's stored state.
        holder.checkBox.setOnCheckedChangeListener(null);
        // The bounds test covers a bind that runs before getCount has grown the flag list.
        holder.checkBox.setChecked(i < selectedStates.size() && selectedStates.get(i));
        holder.bind(i);
        return view;
    }

    private class ViewHolder {
        private TextView numberView;
        private TextView snView;
        private LinearLayout parentLayout;
        private CheckBox checkBox;

        /**
         * position is captured by both listeners, so each bind replaces the previous row's
         * handlers with ones for this row.
         */
        private void bind(final int position) {
            numberView.setText(String.valueOf(position + 1));
            snView.setText(items.get(position));
            if (selectable) {
                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.GONE);
            }
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Needs getCount to have padded selectedStates to at least position + 1.
                    selectedStates.set(position, b);
                    // Counts the whole list after each toggle. For example, unchecking index 2 in
                    // [true, false, true] leaves a count of 1, so true is reported even though a
                    // row was cleared.
                    int checkedCount = countChecked();
                    if (checkedCount == 1 && listener != null) {
                        listener.onSelectionChanged(true);
                    } else if (checkedCount == 0 && listener != null) {
                        listener.onSelectionChanged(false);
                    }
                }
            });
            // Only the parent layout reports clicks; tapping the checkbox changes the flag
            // instead.
            parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });
        }

        private int countChecked() {
            int sum = 0;
            for (Boolean state : selectedStates) {
                if (state) {
                    ++sum;
                }
            }
            return sum;
        }
    }

    /**
     * Does not call notifyDataSetChanged, so the checkbox visibility changes only when rows are
     * bound again.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Returns the live list, which the next setItems call resets.
     */
    public List<Boolean> getSelectedStates() {
        return selectedStates;
    }
}
