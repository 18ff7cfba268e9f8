/*
 * Shows one help article chosen by two intent extras: "type" picks between the inverter article
 * set and the general article set, and "position" picks the article within that set. onCreate sets
 * up the header, then calls exactly one of the two bind methods. Each bind method fills the same
 * four text views from string resources, and the third view always gets do_helpinfo. Both the
 * header back arrow and the hardware back key end the screen through closePage.
 */
package com.huawei.pv.inverterapp.ui.handhelp;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.BaseActivity;

public class HelpInfomationContentActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView backButton;// 返回箭头图标
	private TextView titleView;// 标题

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpinfocontent);
		LinearLayout main_linearlayout = (LinearLayout) findViewById(R.id.main_about);
		themeHelper.adjustView(main_linearlayout);
		View layout = findViewById(R.id.energy_head_layout);
		// The back arrow and title sit inside the included header layout, so they are looked up
		// from that view rather than from the activity root.
		backButton = (ImageView) layout.findViewById(R.id.back_bt);
		titleView = (TextView) layout.findViewById(R.id.title_view);
		titleView.setText(getResources().getString(R.string.about_info_help));
		// The literal is on the left, so a missing "type" extra (null) falls through to
		// bindHelperContent instead of throwing. HelpInformationActivity forwards the same "type"
		// value it received, so both screens use the same article set.
		if("isinterver".equals(getIntent().getStringExtra("type"))){
			bindInterverContent();
		}else{
			bindHelperContent();
		}
		
		backButton.setOnClickListener(this);
	}
	
	/**
	 * isinterver
	 * 绑定光伏逆变器帮助信息内容
	 */
	public void bindInterverContent(){
		// "position" is the topic's index in the list screen's name array, sent as a decimal
		// string. Only "0" to "10" are handled here. Any other value, including null, matches no
		// branch and leaves the four views with whatever the layout defines.
		String position = getIntent().getStringExtra("position");
		
		TextView txt1 = findViewById(R.id.txt_1);
		TextView txt2 = findViewById(R.id.txt_2);
		TextView txt3 = findViewById(R.id.txt_3);
		TextView txt4 = findViewById(R.id.txt_4);
		// Every branch follows one pattern: the _a text goes into txt1, _b into txt2, do_helpinfo
		// into txt3 and _c into txt4. The resource number is one above the position, so position
		// "5" uses help_content6_a, _b and _c.
		if ("0".equals(position)) {
			txt1.setText(getResources().getString(R.string.help_content1_a));
			txt2.setText(getResources().getString(R.string.help_content1_b));
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.help_content1_c));
		} else if ("1".equals(position)) {
			txt1.setText(getResources().getString(R.string.help_content2_a));
			// The articles at positions "1" and "4" have no _b text, so txt2 is set to GONE rather
			// than left empty. This removes it from the layout and lets txt3 move up.
			txt2.setVisibility(View.GONE);
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.help_content2_c));
		} else if ("2".equals(position)) {
			txt1.setText(getResources().getString(R.string.help_content3_a));
			txt2.setText(getResources().getString(R.string.help_content3_b));
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.help_content3_c));
		} else if ("3".equals(position)) {
			txt1.setText(getResources().getString(R.string.help_content4_a));
			txt2.setText(getResources().getString(R.string.help_content4_b));
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.help_content4_c));
		} else if ("4".equals(position)) {
			txt1.setText(getResources().getString(R.string.help_content5_a));
			txt2.setVisibility(View.GONE);
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.help_content5_c));
		} else if ("5".equals(position)) {
			txt1.setText(getResources().getString(R.string.help_content6_a));
			txt2.setText(getResources().getString(R.string.help_content6_b));
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.help_content6_c));
		} else if ("6".equals(position)) {
			txt1.setText(getResources().getString(R.string.help_content7_a));
			txt2.setText(getResources().getString(R.string.help_content7_b));
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.help_content7_c));
		} else if ("7".equals(position)) {
			txt1.setText(getResources().getString(R.string.help_content8_a));
			txt2.setText(getResources().getString(R.string.help_content8_b));
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.help_content8_c));
		} else if ("8".equals(position)) {
			txt1.setText(getResources().getString(R.string.help_content9_a));
			txt2.setText(getResources().getString(R.string.help_content9_b));
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.help_content9_c));
		} else if ("9".equals(position)) {
			txt1.setText(getResources().getString(R.string.help_content10_a));
			txt2.setText(getResources().getString(R.string.help_content10_b));
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.help_content10_c));
		} else if ("10".equals(position)) {
			txt1.setText(getResources().getString(R.string.help_content11_a));
			txt2.setText(getResources().getString(R.string.help_content11_b));
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.help_content11_c));
		}
	}
	
	/**
	 * 绑定帮助信息内容
	 */
	public void bindHelperContent(){
		// Uses the same scheme as bindInterverContent, but over the helps_content strings and
		// positions "0" to "12". A null or unmatched position sets nothing.
		String position = getIntent().getStringExtra("position");

		TextView txt1 = findViewById(R.id.txt_1);
		TextView txt2 = findViewById(R.id.txt_2);
		TextView txt3 = findViewById(R.id.txt_3);
		TextView txt4 = findViewById(R.id.txt_4);
		if ("0".equals(position)) {
			txt1.setText(getResources().getString(R.string.helps_content1_a));
			txt2.setText(getResources().getString(R.string.helps_content1_b));
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.helps_content1_c));
		} else if ("1".equals(position)) {
			txt1.setText(getResources().getString(R.string.helps_content2_a));
			txt2.setText(getResources().getString(R.string.helps_content2_b));
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.helps_content2_c));
		} else if ("2".equals(position)) {
			txt1.setText(getResources().getString(R.string.helps_content3_a));
			txt2.setText(getResources().getString(R.string.helps_content3_b));
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.helps_content3_c));
		} else if ("3".equals(position)) {
			txt1.setText(getResources().getString(R.string.helps_content4_a));
			txt2.setText(getResources().getString(R.string.helps_content4_b));
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.helps_content4_c));
		} else if ("4".equals(position)) {
			txt1.setText(getResources().getString(R.string.helps_content5_a));
			// Positions "4", "9", "10" and "11" have no _b text, so txt2 is hidden with GONE in
			// those branches.
			txt2.setVisibility(View.GONE);
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.helps_content5_c));
		} else if ("5".equals(position)) {
			txt1.setText(getResources().getString(R.string.helps_content6_a));
			txt2.setText(getResources().getString(R.string.helps_content6_b));
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.helps_content6_c));
		} else if ("6".equals(position)) {
			txt1.setText(getResources().getString(R.string.helps_content7_a));
			txt2.setText(getResources().getString(R.string.helps_content7_b));
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.helps_content7_c));
		} else if ("7".equals(position)) {
			txt1.setText(getResources().getString(R.string.helps_content8_a));
			txt2.setText(getResources().getString(R.string.helps_content8_b));
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.helps_content8_c));
		} else if ("8".equals(position)) {
			txt1.setText(getResources().getString(R.string.helps_content9_a));
			txt2.setText(getResources().getString(R.string.helps_content9_b));
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.helps_content9_c));
		} else if ("9".equals(position)) {
			txt1.setText(getResources().getString(R.string.helps_content10_a));
			txt2.setVisibility(View.GONE);
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.helps_content10_c));
		} else if ("10".equals(position)) {
			txt1.setText(getResources().getString(R.string.helps_content11_a));
			txt2.setVisibility(View.GONE);
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.helps_content11_c));
		} else if ("11".equals(position)) {
			txt1.setText(getResources().getString(R.string.helps_content12_a));
			txt2.setVisibility(View.GONE);
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.helps_content12_c));
		} else if ("12".equals(position)) {
			txt1.setText(getResources().getString(R.string.helps_content13_a));
			txt2.setText(getResources().getString(R.string.helps_content13_b));
			txt3.setText(getResources().getString(R.string.do_helpinfo));
			txt4.setText(getResources().getString(R.string.helps_content13_c));
		}
	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first down event of a back press closes the page, so auto-repeat events from a
		// held key are ignored by this check. The event is still passed to super afterwards, so
		// the default back handling also runs.
		if (KeyEvent.KEYCODE_BACK == keyCode
				&& event.getRepeatCount() == 0) {
			closePage();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Clicks from any view other than the back arrow are ignored.
		if (v.getId() == R.id.back_bt) {
			closePage();
		}
	}

	/**
	 * This is the one exit path shared by the back arrow and the back key, and it only finishes
	 * the activity.
	 */
	private void closePage() {
		finish();
	}
}
