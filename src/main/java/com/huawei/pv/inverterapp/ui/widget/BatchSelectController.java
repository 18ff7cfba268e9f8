/*
 * Drives a batch-selection mode shared by a title bar and a bottom bar. It binds their views
 * inside the given root and switches between the normal back button and a cancel text plus the
 * bottom bar. It turns clicks into calls on the hosting activity when that activity implements
 * BatchSelectCallback. The host must call updateSelectedCount as its selection changes, because
 * the delete button's label carries the count that the clear click checks. Select-all state lives
 * in allSelected, which showBottomBar, hideBottomBar and each select-all tap update in turn.
 */
package com.huawei.pv.inverterapp.ui.widget;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ToastUtil;

/**
 * 
 * <全选和清除按钮数据逻辑>
 * 
 */
@SuppressLint("SetTextI18n")
public final class BatchSelectController<T extends BaseActivity> implements
                                                                          View.OnClickListener {
    private T activity;

    /**
     * Stays null when the activity does not implement the interface; every use checks it and logs
     * instead.
     */
    private BatchSelectCallback callback = null;

    private View rootView = null;

    private ImageView backButton = null;

    private TextView skipText = null;

    private LinearLayout bottomLayout = null;

    private TextView batchClearText = null;

    private ImageView selectAllImage = null;

    /**
     * Holds the value the next select-all tap passes to setAllSelected; showBottomBar sets it
     * true, so the first tap after showing draws the checked box and flips this to false.
     */
    private boolean allSelected = false;

    public BatchSelectController(T activity, View rootView) {
        this.activity = activity;
        if (activity instanceof BatchSelectCallback) {
            callback = (BatchSelectCallback) activity;
        }
        bindViews(rootView);
    }

    private void bindViews(View rootView) {
        Resources resource = this.activity.getResources();
        // Header views are looked up inside layout_head_id, while the bottom bar below is looked
        // up from the outer root passed in.
        this.rootView = rootView.findViewById(R.id.layout_head_id);
        ((ImageView) this.rootView.findViewById(R.id.back_bt)).setOnClickListener(this);
        backButton = (ImageView) this.rootView.findViewById(R.id.skip_layout);
        skipText = (TextView) this.rootView.findViewById(R.id.txt_skip_layout);
        skipText.setText(resource.getString(R.string.cancle));
        skipText.setOnClickListener(this);

        bottomLayout = (LinearLayout) rootView.findViewById(R.id.clear_bottom_layout);
        batchClearText = (TextView) bottomLayout.findViewById(R.id.batch_clear);
        // Starts the delete label at a count of zero, which the batch_clear click treats as
        // nothing selected.
        updateSelectedCount(0);
        batchClearText.setOnClickListener(this);
        LinearLayout layout = (LinearLayout) bottomLayout.findViewById(R.id.sync_select_all);
        layout.setOnClickListener(this);

        selectAllImage = (ImageView) bottomLayout.findViewById(R.id.sync_select_all_iv);
        selectAllImage.setImageResource(R.drawable.check_box_normal);
    }

    public View getRootView() {
        return this.rootView;
    }

    public ImageView getBackButton() {
        return this.backButton;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.back_bt:
            activity.dismissPopupMenu();
            activity.finish();
            break;
        case R.id.txt_skip_layout:
            hideBottomBar();
            break;
        case R.id.sync_select_all:
            toggleSelectAll();
            break;
        case R.id.batch_clear:
            // The count is read back from the label: for text like "Delete(3)" the part after the
            // first "(" is "3)", so only "0)" shows the toast and stops here.
            if ("0)".equals(batchClearText.getText().toString().split("\\(")[1])) {
                ToastUtil.showToast(activity.getResources().getString(R.string.device_select_tip));
                return;
            }
            if (callback != null) {
                callback.onBatchClear();
            } else {
                LogUtils.logInfo("mCallBack is null");
            }
            break;
        default:
            break;
        }
    }

    /**
     * 显示底部导栏
     */
    public void showBottomBar() {
        backButton.setVisibility(View.GONE);
        skipText.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        allSelected = true;
        notifyCallback("show");
    }

    /**
     * 隐藏底部导栏
     */
    public void hideBottomBar() {
        backButton.setVisibility(View.VISIBLE);
        skipText.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);

        // Resets the label and notifies the callback before the checkbox is cleared;
        // setAllSelected(false) stores true, so the line after it sets the flag back to false.
        updateSelectedCount(0);
        notifyCallback("gone");
        setAllSelected(false);
        allSelected = false;
    }

    /**
     * "show" calls onBottomBarShown, "gone" calls onBottomBarHidden; both then call onSelectionChanged.
     */
    private void notifyCallback(String action) {
        if (callback != null) {
            if ("show".equals(action)) {
                callback.onBottomBarShown();
            } else if ("gone".equals(action)) {
                callback.onBottomBarHidden();
            }
            callback.onSelectionChanged();
        } else {
            LogUtils.logInfo("mCallBack is null.");
        }
    }

    /**
     * 更新删除按钮上的选中数量
     * @param count count
     */
    public void updateSelectedCount(int count) {
        batchClearText.setText(activity.getResources().getString(R.string.delete) + "(" + count
                + ")");
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    /**
     * Draws the checked box for true and the empty box for false, then stores the opposite, so
     * taps passing allSelected alternate: true draws checked and stores false, the next tap draws
     * empty and stores true.
     */
    public void setAllSelected(boolean selected) {
        if (selected) {
            selectAllImage.setImageResource(R.drawable.check_box_select);
        } else {
            selectAllImage.setImageResource(R.drawable.check_box_normal);
        }
        allSelected = !selected;
    }

    private void toggleSelectAll() {
        // The label is refreshed from getSelectedCount before onSelectionChanged runs, so it shows
        // the host's count as it stands at that moment.
        setAllSelected(allSelected);
        if (callback != null) {
            updateSelectedCount(callback.getSelectedCount());
            callback.onSelectionChanged();
        } else {
            LogUtils.logInfo("mCallBack is null");
        }
    }

    /**
     * 
     * <全选和清除按钮对外接口>
     * 
     */
    public interface BatchSelectCallback {

        public void onBottomBarShown();

        public void onBottomBarHidden();

        public void onSelectionChanged();

        /**
         * Supplies the number shown in the delete label after a select-all tap.
         */
        public int getSelectedCount();

        public void onBatchClear();
    }
}
