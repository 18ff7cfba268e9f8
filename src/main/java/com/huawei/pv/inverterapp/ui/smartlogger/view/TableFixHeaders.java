package com.huawei.pv.inverterapp.ui.smartlogger.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Table whose header row stays on top while the rows scroll beneath it. Row -1 is the header row
 * and column -1 the first column, as the adapter numbers them; the whole table scrolls sideways.
 * The cells are built again whenever the adapter reports a change.
 */
public class TableFixHeaders extends HorizontalScrollView {
    private LinearLayout headerRow;

    private LinearLayout bodyRows;

    private TableAdapter adapter;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            buildCells();
        }
    };

    public TableFixHeaders(Context context) {
        super(context);
        initViews(context);
    }

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LinearLayout table = new LinearLayout(context);
        table.setOrientation(LinearLayout.VERTICAL);
        headerRow = new LinearLayout(context);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        table.addView(headerRow);
        ScrollView bodyScroll = new ScrollView(context);
        bodyRows = new LinearLayout(context);
        bodyRows.setOrientation(LinearLayout.VERTICAL);
        bodyScroll.addView(bodyRows);
        table.addView(bodyScroll);
        addView(table, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the adapter's cells and follows its changes. Setting the same adapter again rebuilds
     * the cells.
     *
     * @param tableAdapter adapter
     */
    public void setAdapter(TableAdapter tableAdapter) {
        if (adapter != null) {
            adapter.unregisterObserver(observer);
        }
        adapter = tableAdapter;
        if (adapter != null) {
            adapter.registerObserver(observer);
        }
        // Built once the caller is done: STAConfigureActivity sets its column titles only after
        // handing the adapter over.
        post(new Runnable() {
            @Override
            public void run() {
                buildCells();
            }
        });
    }

    private void buildCells() {
        headerRow.removeAllViews();
        bodyRows.removeAllViews();
        if (adapter == null) {
            return;
        }
        fillRow(headerRow, -1);
        for (int row = 0; row < adapter.getRowCount(); row++) {
            LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            fillRow(rowLayout, row);
            bodyRows.addView(rowLayout);
        }
    }

    private void fillRow(LinearLayout rowLayout, int row) {
        int height = adapter.getHeight(row);
        for (int column = -1; column < adapter.getColumnCount(); column++) {
            View cell = adapter.getView(row, column, null, rowLayout);
            rowLayout.addView(cell, new LinearLayout.LayoutParams(adapter.getWidth(column), height));
        }
    }

    /**
     * Cells of the table. Rows run from -1 (the header) to getRowCount() - 1 and columns from -1
     * to getColumnCount() - 1.
     */
    public interface TableAdapter {
        /**
         * 数据行数, 不含表头
         *
         * @return row count
         */
        int getRowCount();

        /**
         * 数据列数, 不含首列
         *
         * @return column count
         */
        int getColumnCount();

        /**
         * 单元格视图
         *
         * @param row row, -1 for the header
         * @param column column, -1 for the first column
         * @param convertView view to reuse, may be null
         * @param parent the row the cell goes into
         * @return the cell
         */
        View getView(int row, int column, View convertView, ViewGroup parent);

        /**
         * 列宽, 像素
         *
         * @param column column
         * @return width in pixels
         */
        int getWidth(int column);

        /**
         * 行高, 像素
         *
         * @param row row
         * @return height in pixels
         */
        int getHeight(int row);

        /**
         * 注册数据变化监听
         *
         * @param observer observer
         */
        void registerObserver(DataSetObserver observer);

        /**
         * 注销数据变化监听
         *
         * @param observer observer
         */
        void unregisterObserver(DataSetObserver observer);
    }
}
