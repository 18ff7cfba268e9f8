/*
 * Shows a list of choices as radio rows in a dialog and reports the tapped row's index through
 * onItemSelected, which callers override. The constructors copy the labels and the starting index.
 * onCreate inflates the layout and builds one row per label, tagging each row with its index so a
 * single click path can recover it. The default onItemSelected only dismisses; the overrides in
 * AddDeviceDialog finish by calling super.dismiss() themselves.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

/**
 * SelectSpinnerDialog Model.
 * 下拉选择对话框.
 *
 */
public class SelectSpinnerDialog extends Dialog {
    /**
     * Private copy of the labels. A null array becomes an empty list, and the dialog then shows no
     * rows.
     */
    private String[] items;
    /**
     * Row whose radio starts checked; a value outside the list leaves every radio unchecked.
     */
    private int selectedIndex;
    private Context context;
    private ScreenAdapter layoutHelper = ScreenAdapter.getLandscape();
    private LinearLayout rootLayout;
    /**
     * When true, the row at index 2 is drawn in gray text; it can still be clicked.
     */
    private boolean highlightThird;

    /**
     * constructor.
     * SelectSpinnerDialog new Instance.
     *
     * @param context context
     * @param items items
     * @param selectedIndex selectedIndex
     */
    public SelectSpinnerDialog(Context context, String[] items, int selectedIndex) {
        super(context, R.style.dialog);
        this.context = context;
        this.selectedIndex = selectedIndex;
        if (items != null) {
            this.items = new String[items.length];
            // Copying keeps later changes to the caller's array, such as AddDeviceDialog renaming
            // a port entry, out of an open list.
            System.arraycopy(items, 0, this.items, 0, items.length);
        } else {
            this.items = new String[0];
        }

    }

    /**
     * constructor.
     * SelectSpinnerDialog new Instance.
     *
     * @param context context
     * @param items items
     * @param selectedIndex selectedIndex
     * @param highlightThird whether to show the third item in gray
     */
    public SelectSpinnerDialog(Context context, String[] items, int selectedIndex,
                               boolean highlightThird) {
        super(context, R.style.dialog);
        this.context = context;
        this.selectedIndex = selectedIndex;
        this.highlightThird = highlightThird;
        if (items != null) {
            this.items = new String[items.length];
            System.arraycopy(items, 0, this.items, 0, items.length);
        } else {
            this.items = new String[0];
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_spinner_dialog);
        populateItems();
        rootLayout = (LinearLayout) findViewById(R.id.mm_layout);
        layoutHelper.adjustView(rootLayout);

    }

    private void populateItems() {
        LinearLayout linear = (LinearLayout) findViewById(R.id.linear);
        for (int i = 0; i < items.length; i++) {

            // Rows are inflated without a parent and added to the container in index order.
            View v = LayoutInflater.from(context).inflate(R.layout.select_spinner_dialog_item, null);
            TextView name = (TextView) v.findViewById(R.id.select_name);
            TextView line = (TextView) v.findViewById(R.id.line);
            RadioButton radio = (RadioButton) v.findViewById(R.id.select_radio);
            if (selectedIndex == i) {
                radio.setChecked(true);
            } else {
                radio.setChecked(false);
            }
            if (highlightThird && 2 == i) {
                name.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
            }
            // The last row hides its divider line.
            if (i == items.length - 1) {
                line.setVisibility(View.GONE);
            } else {
                line.setVisibility(View.VISIBLE);
            }
            // The index is stored as text in the tag and parsed back on click, so onItemSelected
            // receives the array position.
            v.setTag(i + "");
            name.setText(items[i]);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemSelected(Integer.parseInt(v.getTag().toString()));
                }
            });
            // Blank labels are hidden but still occupy their index, so later rows keep their
            // original positions.
            if (TextUtils.isEmpty(items[i])) {
                v.setVisibility(View.GONE);
            }
            linear.addView(v);
        }
    }

    /**
     * onItemSelected.
     * Called when an item is clicked; dismisses the dialog by default.
     *
     * @param which index of the clicked item
     */
    public void onItemSelected(int which) {
        dismiss();
    }

}
