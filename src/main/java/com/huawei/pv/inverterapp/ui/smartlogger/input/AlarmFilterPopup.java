/*
 * Shows, from a single shared instance, a dropdown popup under an anchor view with a filter row
 * and an export row. Each showAlarmFilter call inflates new content, rescales it for the current
 * orientation and creates a new popup that replaces the filterPopup field. The click listeners
 * read that field when they run, so they act on the popup created most recently. A click then
 * dismisses it and calls the matching callback method.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.input;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.widget.DelayedDismissPopupWindow;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

/**
 * 告警弹出框
 *
 */
public class AlarmFilterPopup {
    private DelayedDismissPopupWindow filterPopup;
    protected ScreenAdapter orientationHelper = null;
    /**
     * The instance is created when this holder is first touched, on the first getInstance call;
     * JVM class initialization makes that creation happen once.
     */
    private interface InstanceHolder {
        AlarmFilterPopup instance = new AlarmFilterPopup();
    }

    /**
     * 获得实例
     *
     * @return AlarmFilterPopup instance
     */
    public static AlarmFilterPopup getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 显示告警筛选/导出弹出框
     *
     * @param parent parent
     * @param anchor anchor
     * @param callback 弹出框回调
     */
    public void showAlarmFilter(final Activity parent, View anchor, final FilterCallback callback){
        LayoutInflater inflater = LayoutInflater.from(parent);
        LinearLayout contentView = (LinearLayout) inflater
                .inflate(R.layout.alarm_popuwindw_layout, null);
        LinearLayout mainLayout = (LinearLayout) contentView.findViewById(R.id.main_layout);
        LinearLayout filterLayout = (LinearLayout) contentView.findViewById(R.id.alarm_filter);
        // 适配
        if (parent.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            orientationHelper = ScreenAdapter.getLandscape();
        } else {
            orientationHelper = ScreenAdapter.getPortrait();
        }

        orientationHelper.adjustView(mainLayout);
        orientationHelper.adjustView(filterLayout);

        filterPopup = new DelayedDismissPopupWindow(parent);
        // The background is set together with outside-touchable so that taps outside the popup can
        // close it.
        filterPopup.setBackgroundDrawable(new BitmapDrawable());
        filterPopup.setTouchable(true);
        filterPopup.setOutsideTouchable(true);
        filterPopup.setContentView(contentView);
        filterPopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        filterPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // The popup drops below the anchor, and a -3 offset, scaled by orientationHelper, moves it
        // slightly up over the anchor's edge.
        filterPopup.showAsDropDown(anchor, 0, orientationHelper.scaleHeightDiagonal(-3));

        // This is the same view as filterLayout above, looked up again by the same id.
        LinearLayout filterView = (LinearLayout) contentView.findViewById(R.id.alarm_filter);
        LinearLayout exportView = (LinearLayout) contentView.findViewById(R.id.alarm_export);

        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is closed before the callback, so a callback that opens another dialog
                // does not stack it under this popup.
                if (filterPopup.isShowing()) {
                    filterPopup.dismiss();
                }
                callback.onFilter();
            }
        });

        exportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterPopup.isShowing()) {
                    filterPopup.dismiss();
                }
                callback.onExport();
            }
        });
    }

    /**
     * Implemented by the caller; exactly one method runs per click, after the popup is dismissed.
     */
    public interface FilterCallback {
        void onFilter();
        void onExport();
    }
}
