/*
 * Lists help topic names, narrows them as the user types in the search box, and opens the chosen
 * topic in HelpInfomationContentActivity. initItems loads the names for the "type" extra into a
 * list of maps keyed by "context". initViews binds that list to the ListView through HelpAdapter
 * and connects the search box to HelpFilter. HelpFilter always searches the full list it was
 * created with, then swaps the activity's items field for the result. On a click, the shown name
 * is mapped back to its index in itemNames, so the content screen gets the topic's original
 * position, not its row in the filtered list.
 */
package com.huawei.pv.inverterapp.ui.handhelp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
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
import java.util.Locale;
import java.util.Map;

/**
 * 功能说明：帮助信息
 * 
 */
public class HelpInformationActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Holds the rows currently shown. It starts as the full list and is replaced by each filter
	 * result, so its size and order can differ from itemNames.
	 */
	private List<Map<String, Object>> items = null;
	private String[] itemNames;// 列表标题
	private HelpAdapter adapter;
	private ImageView backButton;// 返回箭头图标
	private TextView titleView;// 标题
	private ListView listView;
	private EditText searchBox;
	/**
	 * Read from the incoming intent and passed on unchanged, so the content screen picks the
	 * matching article set.
	 */
	private String type = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpinfomation);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.main_about);
		themeHelper.adjustView(linearLayout);
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.helpinfo_layout1);
		themeHelper.adjustView(titleLayout);
		// initItems must run before initViews, because the adapter reads items as soon as it is
		// set on the ListView.
		initItems();
		initViews();
	}

	private void initItems() {
		type = getIntent()
				.getStringExtra("type");
		// A null "type" fails this test and selects the helpinfo_itemname_shucai array.
		if ("isinterver".equals(type)) {
			itemNames = getResources().getStringArray(R.array.helpinfo_itemname);
		} else {
			itemNames = getResources().getStringArray(R.array.helpinfo_itemname_shucai);		
		}
		items = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < itemNames.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("context", itemNames[i]);
			items.add(item);
		}
	}

	public void initViews() {
		View layout = findViewById(R.id.energy_head_layout);
		backButton = (ImageView) layout.findViewById(R.id.back_bt);
		titleView = (TextView) layout.findViewById(R.id.title_view);
		listView = (ListView) findViewById(R.id.helpinfo_listview);
		searchBox = (EditText) findViewById(R.id.searchbox);
		// setCompoundDrawables draws only within explicit bounds, so the icon's intrinsic size is
		// scaled by themeHelper and set first.
		Drawable dra = getResources().getDrawable(R.drawable.search_init_img);
		dra.setBounds(0, 0, themeHelper.scaleWidth(dra.getIntrinsicWidth()),
				themeHelper.scaleHeight(dra.getIntrinsicHeight()));
		searchBox.setCompoundDrawables(dra, null, null, null);
		titleView.setText(getResources().getString(R.string.about_info_help));
		adapter = new HelpAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				@SuppressWarnings("unchecked")
				Map<String, Object> mapinfo = (Map<String, Object>) listView
						.getItemAtPosition(position);
				// The index falls back to 0 when no map is returned or no name matches. The loop
				// has no break, so a name that appears twice in itemNames resolves to its last
				// index. Example: if the search text leaves only itemNames[3] visible, the click
				// arrives as row 0 but "3" is sent.
				int i = 0;
				if (mapinfo != null) {
					String name = mapinfo.get("context").toString();
					for (int j = 0; j < itemNames.length; j++) {
						if (name.equals(itemNames[j])) {
							i = j;
						}
					}
				}
				Intent intent = new Intent(HelpInformationActivity.this,
						HelpInfomationContentActivity.class);
				// The position is sent as a string because the content screen compares it against
				// string literals.
				intent.putExtra("position", String.valueOf(i));
				intent.putExtra("type", type);
				startActivity(intent);
			}
		});
		backButton.setOnClickListener(this);
		searchBox.addTextChangedListener(textWatcher);
	}

	// ListView 的Adapter
	class HelpAdapter extends BaseAdapter implements Filterable {
		private HelpFilter filter;

		@Override
		public int getCount() {
			// Reads the outer items field on every call, so after publishResults swaps that field
			// the count follows the filtered list.
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Recycled rows already carry a ViewHolder in their tag, so the inflate and
			// findViewById calls run only for new rows.
			if (view == null) {
				view = LayoutInflater.from(HelpInformationActivity.this)
						.inflate(R.layout.help_info_item, null);
				viewHolder = new ViewHolder();
				viewHolder.textView = (TextView) view
						.findViewById(R.id.helpinfo_showitem);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder.textView.setText(items.get(position)
					.get("context").toString());
			return view;
		}

		/* 创建一个Filter类的对象 */
		@Override
		public Filter getFilter() {
			// Created on the first call and reused after that. The first call comes from typing,
			// before any filter result has replaced items, so the filter keeps the full list.
			if (filter == null) {
				filter = new HelpFilter(items);
			}
			return filter;
		}

		class ViewHolder {
			TextView textView;
		}
	}

	/* 定义Filter类 */
	private class HelpFilter extends Filter {

		private List<Map<String, Object>> items;

		public HelpFilter(List<Map<String, Object>> items) {
			this.items = items;
		}

		@Override
		protected FilterResults performFiltering(CharSequence inputSearch) {
			FilterResults results = new FilterResults();
			// Null or empty text returns the unfiltered list, which restores every row when the
			// box is cleared.
			if (inputSearch != null && inputSearch.length() != 0) {
				/* 存储过滤出来的item，也就是我们要显示的item */
				List<Map<String, Object>> filteritems = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> item : items) {
					// The match is a case-insensitive substring test done by upper-casing both
					// sides in the default locale. For example, "wi" matches a name containing
					// "Wi".
					if (item.get("context")
							.toString()
							.toUpperCase(Locale.getDefault())
							.contains(
									inputSearch.toString().toUpperCase(
											Locale.getDefault()))) {
						filteritems.add(item);
					}
				}
				results.values = filteritems;
				results.count = filteritems.size();
			} else {
				results.values = items;
				results.count = items.size();
			}
			/* 最终返回的是一个FilterResults对象 */
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence src, FilterResults results) {
			// Swaps the reference instead of changing the list's contents, so the full list held
			// by the filter is never modified.
			HelpInformationActivity.this.items = (List<Map<String, Object>>) results.values;
			adapter.notifyDataSetChanged();
		}
	}

	private TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Each text change requests a new pass. Filter runs performFiltering off the UI thread
			// and delivers the result through publishResults on the UI thread.
			adapter.getFilter().filter(s);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// As in the content screen, only the first back-key down event finishes the activity, and
		// the event is still handed to super.
		if (KeyEvent.KEYCODE_BACK == keyCode
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_bt) {
			finish();
		}
	}
}
