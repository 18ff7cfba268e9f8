package com.huawei.pv.inverterapp.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;

/**
 * List view with a pull-to-refresh header and a load-more footer. Both are off until enabled, and
 * both report to one OnRefreshListener. The owner ends a refresh or a load with stopRefresh and
 * stopLoadMore and shows when the data was fetched with setRefreshTime.
 */
public class MyListView extends ListView {

    /**
     * Finger travel is divided by this before moving the header.
     */
    private static final int PULL_RESISTANCE = 3;

    private LinearLayout headerView;

    private TextView tipsText;

    private TextView lastUpdatedText;

    private View arrowImage;

    private TextView footerView;

    private int headerHeight;

    private boolean pullRefreshEnabled = false;

    private boolean pullLoadEnabled = false;

    private boolean refreshing = false;

    private boolean loadingMore = false;

    private boolean pulling = false;

    private float startY;

    private int pullDistance;

    private OnRefreshListener refreshListener;

    public MyListView(Context context) {
        super(context);
        initViews(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        headerView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.refresh_list_view_head, null);
        arrowImage = headerView.findViewById(R.id.head_arrowImageView);
        tipsText = (TextView) headerView.findViewById(R.id.head_tipsTextView);
        lastUpdatedText = (TextView) headerView.findViewById(R.id.head_lastUpdatedTextView);
        headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = headerView.getMeasuredHeight();
        // The header is added once and hidden above the list; it is not selectable.
        setHeaderPadding(-headerHeight);
        addHeaderView(headerView, null, false);

        footerView = new TextView(context);
        footerView.setGravity(Gravity.CENTER);
        footerView.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        footerView.setPadding(0, 20, 0, 20);
        footerView.setVisibility(View.GONE);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footerView, null, false);
    }

    /**
     * Turns the pull-to-refresh header on or off.
     *
     * @param enable enable
     */
    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        if (!enable) {
            refreshing = false;
            setHeaderPadding(-headerHeight);
        }
    }

    /**
     * Shows or hides the load-more footer.
     *
     * @param enable enable
     */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
        loadingMore = false;
        if (enable) {
            footerView.setText(getResources().getString(R.string.mylistview_footer_hint_normal));
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the listener of both the refresh and the load-more gesture.
     *
     * @param listener listener
     */
    public void setXListViewListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * Ends a refresh and hides the header again.
     */
    public void stopRefresh() {
        refreshing = false;
        setHeaderPadding(-headerHeight);
    }

    /**
     * Ends a load and resets the footer text.
     */
    public void stopLoadMore() {
        loadingMore = false;
        if (pullLoadEnabled) {
            footerView.setText(getResources().getString(R.string.mylistview_footer_hint_normal));
        }
    }

    /**
     * Shows the time of the last refresh in the header.
     *
     * @param time time
     */
    public void setRefreshTime(String time) {
        lastUpdatedText.setText(time);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pullRefreshEnabled && !refreshing) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startY = ev.getY();
                    pulling = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    handleMove(ev.getY());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (pulling) {
                        pulling = false;
                        // A pull that showed the whole header starts a refresh; a shorter one
                        // snaps back.
                        if (pullDistance >= headerHeight) {
                            startRefresh();
                        } else {
                            setHeaderPadding(-headerHeight);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void handleMove(float currentY) {
        // A pull starts only while the first row is at the top of the list.
        if (!pulling && getFirstVisiblePosition() == 0 && currentY > startY) {
            pulling = true;
            startY = currentY;
        }
        if (pulling) {
            pullDistance = (int) ((currentY - startY) / PULL_RESISTANCE);
            setHeaderPadding(pullDistance - headerHeight);
            arrowImage.setVisibility(View.VISIBLE);
            tipsText.setText(getResources().getString(pullDistance >= headerHeight
                    ? R.string.energy_loosen_refresh : R.string.pull_to_refresh));
        }
    }

    private void startRefresh() {
        refreshing = true;
        setHeaderPadding(0);
        arrowImage.setVisibility(View.GONE);
        tipsText.setText(getResources().getString(R.string.energy_refreshing));
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    private void startLoadMore() {
        if (!pullLoadEnabled || loadingMore) {
            return;
        }
        loadingMore = true;
        footerView.setText(getResources().getString(R.string.mylistview_header_hint_loading));
        if (refreshListener != null) {
            refreshListener.onLoadMore();
        }
    }

    private void setHeaderPadding(int top) {
        headerView.setPadding(headerView.getPaddingLeft(), top, headerView.getPaddingRight(),
                headerView.getPaddingBottom());
    }

    /**
     * Listener of the refresh and load-more gestures.
     */
    public interface OnRefreshListener {
        /**
         * The header was pulled down and released.
         */
        void onRefresh();

        /**
         * The footer was tapped.
         */
        void onLoadMore();
    }
}
