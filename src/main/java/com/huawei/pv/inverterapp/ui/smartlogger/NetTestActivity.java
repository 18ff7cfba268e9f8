/*
 * Declares an activity with no members beyond those it inherits from BaseActivity.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import com.huawei.pv.inverterapp.util.BaseActivity;

public class NetTestActivity extends BaseActivity {
}
