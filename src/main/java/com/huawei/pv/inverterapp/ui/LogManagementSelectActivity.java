/*
 * Shows a single-choice list of four log time ranges, from the last week to the last month, with a
 * check mark on the row given by the selected_num extra. Tapping a row puts its position under
 * result in the same intent that started the screen, returns it with result code 100 and closes.
 * The back button closes without a result. loadItems builds the rows once, and the inner adapter
 * draws them straight from the shared itemList.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogManagementSelectActivity extends BaseActivity {

    /** Main布局 */
    private LinearLayout mainLayout = null;

    /** 标题 */
    private TextView titleView = null;

    /** 返回主界面 */
    private ImageView backButton = null;

    /** 选择时长显示listview **/
    private ListView selectListView = null;

    /** listview所需要的数据 **/
    private List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();

    /** 设置适配器 **/
    private SelectAdapter adapter = null;

    /** 启动本界面的Intent，也用于返回选择结果 */
    private Intent intent = null;

    /** 初始选中项 **/
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reactivepower_select);
        mainLayout = (LinearLayout) findViewById(R.id.mian_linearlayout);
        themeHelper.adjustView(mainLayout);
        // 初始化view
        initViews();

        // initViews must come first, since initData writes the title into the view it found and
        // loadItems sets the adapter on the list view.
        initData();

        initListeners();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.reactivepower_select_head_layout_id).findViewById(R.id.title_view);
        backButton = (ImageView) findViewById(R.id.reactivepower_select_head_layout_id).findViewById(R.id.back_bt);
        selectListView = (ListView) findViewById(R.id.reactivepower_select_listview);
    }

    @SuppressWarnings("unchecked")
    private void initData() {
        titleView.setText(getResources().getString(R.string.time_scale));
        intent = getIntent();
        if (null != intent) {
            // Must be 0 to 3: loadItems indexes the four-entry list with it, and any other value
            // throws IndexOutOfBoundsException.
            selectedIndex = intent.getIntExtra("selected_num", 0);
        }
        loadItems();
    }

    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 设置跳转
        selectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position equals the type stored in that row, 0 for one week up to 3 for
                // one month, because rows are added in type order.
                intent.putExtra("result", position);
                // Sends back the starting intent itself, so the caller also gets its original
                // extras next to result.
                setResult(100, intent);
                finish();
            }
        });
    }

    /** 添加select的数据 **/
    private void loadItems() {
        // 近一周
        Map<String, Object> item = new HashMap<String, Object>();
        // type matches the row position, so the position returned on a tap identifies the range.
        item.put("type", 0);
        item.put("name", getResources().getString(R.string.near_oneweek));
        item.put("isSelect", false);
        item.put("isCanSelect", true);
        itemList.add(item);

        // 近两周
        item = new HashMap<String, Object>();
        item.put("type", 1);
        item.put("name", getResources().getString(R.string.near_twoweek));
        item.put("isSelect", false);
        item.put("isCanSelect", true);
        itemList.add(item);

        // 近三周
        item = new HashMap<String, Object>();
        item.put("type", 2);
        item.put("name", getResources().getString(R.string.near_threeweek));
        item.put("isSelect", false);
        item.put("isCanSelect", true);
        itemList.add(item);

        // 近一个月
        item = new HashMap<String, Object>();
        item.put("type", 3);
        item.put("name", getResources().getString(R.string.near_onemouth));
        item.put("isSelect", false);
        item.put("isCanSelect", true);
        itemList.add(item);

        // 设置点击时哪个被选中
        itemList.get(selectedIndex).put("isSelect", true);
        // 把数据加入adapter
        adapter = new SelectAdapter();
        selectListView.setAdapter(adapter);

    }

    /**
     * getCount follows itemList, getItem returns a row's map and getItemId returns the position
     * itself.
     */
    class SelectAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getItemMap(position);
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> getItemMap(int position) {
            return (Map<String, Object>) itemList.get(position);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            @SuppressWarnings("unchecked")
            Map<String, Object> item = itemList.get(position);
            ItemHolder holdr = null;
            // A recycled row keeps its holder in the view tag, so the view lookups and theme
            // adjustments run only when a row is first inflated.
            View view = convertView;
            if (view == null) {
                holdr = new ItemHolder();
                view = LayoutInflater.from(LogManagementSelectActivity.this)
                        .inflate(R.layout.activity_reactivepower_select_item, null);
                holdr.iconView = (ImageView) view.findViewById(R.id.reactivepower_select_item_iv);
                holdr.nameView = (TextView) view.findViewById(R.id.reactivepower_select_item_name);
                holdr.itemLayout = (RelativeLayout) view.findViewById(R.id.reactivepower_select_item_relativelayout);
                themeHelper.adjustView(holdr.iconView);
                themeHelper.adjustView(holdr.nameView);
                view.setTag(holdr);
            } else {
                holdr = (ItemHolder) view.getTag();
            }

            if (null != item) {
                // 设置标题
                if (null != item.get("name") && !"".equals(item.get("name").toString())) {
                    holdr.nameView.setText(item.get("name").toString());
                }
                // 根据数据中的信息设置标识
                if ((null != item.get("isSelect") && ((Boolean) item.get("isSelect")))) {
                    // Only the row flagged isSelect shows the check icon; every other row hides
                    // it, which also clears the icon on a recycled view.
                    holdr.iconView.setVisibility(View.VISIBLE);
                } else {
                    holdr.iconView.setVisibility(View.GONE);
                }
            }
            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    class ItemHolder {
        private RelativeLayout itemLayout = null;

        private ImageView iconView = null;

        private TextView nameView = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        itemList = null;
        adapter = null;
    }

}
