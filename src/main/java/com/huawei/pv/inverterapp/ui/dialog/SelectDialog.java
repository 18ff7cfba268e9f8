/*
 * Shows a titled single-choice list of strings and reports the tapped string to an
 * OnItemSelectListener. Title, items and preselected index are read only in onCreate, so their
 * setters must be called before the dialog is first shown. Tapping the item that is already
 * selected does nothing. Tapping any other item marks it, closes the dialog, and passes that
 * item's text to the listener.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.widget.ConstraintHeightListView;

import java.util.List;

public class SelectDialog extends Dialog {
    private TextView titleView;
    private SelectDialog.ItemAdapter adapter;
    private ConstraintHeightListView listView;
    private String title;
    /**
     * -1 means no item is selected, so the first tap on any row counts as a change.
     */
    private int selected = -1;
    private List<String> items;
    private OnItemSelectListener listener;

    public SelectDialog(Context context) {
        this(context, R.style.common_dialog);
    }

    public SelectDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.item_select_dialog);
        this.titleView = (TextView) this.findViewById(R.id.title_select);
        this.listView = (ConstraintHeightListView) this.findViewById(R.id.content_item_list);
        this.titleView.setText(this.title);
        this.adapter = new SelectDialog.ItemAdapter();
        // A null items list leaves the adapter empty, and the dialog shows only its title.
        if (this.items != null) {
            this.adapter.setItems(this.items);
        }

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != SelectDialog.this.selected) {
                    SelectDialog.this.selected = position;
                    SelectDialog.this.adapter.setSelectedIndex(SelectDialog.this.selected);
                    SelectDialog.this.adapter.notifyDataSetChanged();
                    // The dialog closes first and the callback runs after. The listener is
                    // optional.
                    SelectDialog.this.dismiss();
                    if (SelectDialog.this.listener != null) {
                        String item = SelectDialog.this.items.get(position);
                        SelectDialog.this.listener.onItemSelected(item);
                    }
                }

            }
        });
    }

    public void setListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public void setSelectedIndex(int index) {
        this.selected = index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public interface OnItemSelectListener {
        void onItemSelected(String item);
    }

    /**
     * Renders each string with a check mark on the selected row only. It copies the dialog's
     * selected index when created and is updated through setSelectedIndex.
     */
    class ItemAdapter extends BaseAdapter {
        private List<String> items;
        private int selected = -1;
        private ImageView checkIcon;

        public ItemAdapter() {
            this.selected = SelectDialog.this.selected;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so getView is never asked for a row.
            return this.items == null ? 0 : this.items.size();
        }

        @Override
        public long getItemId(int position) {
            return (long)position;
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so check-mark visibility is set on every call to keep a reused
            // row from showing an old mark.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_enum, parent, false);
            }

            TextView nameView = (TextView) convertView.findViewById(R.id.enum_name_view);
            nameView.setText(this.items.get(position));
            this.checkIcon = (ImageView) convertView.findViewById(R.id.check_img);

            if (position == this.selected) {
                this.checkIcon.setVisibility(View.VISIBLE);
            } else {
                this.checkIcon.setVisibility(View.GONE);
            }

            return convertView;
        }

        public void setItems(List<String> items) {
            this.items = items;
        }

        public void setSelectedIndex(int index) {
            this.selected = index;
        }
    }
}
