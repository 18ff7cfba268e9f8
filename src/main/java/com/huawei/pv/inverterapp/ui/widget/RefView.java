/*
 * A list view that shows a pull-down header above its first row and, on release past a threshold,
 * asks a RefreshListener to refresh. Pull handling stays off until setListener is called, and
 * onScroll records the first visible row so a pull only starts at the top. Touches move an int
 * state between idle (3), pulling (1), release-to-refresh (0) and refreshing (2); moveHeader and
 * its helpers change state and header padding, and updateHeader redraws each state. The owner ends
 * a refresh with stopRefresh.
 */
package com.huawei.pv.inverterapp.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.util.Date;

/**
 * List view with a pull-to-refresh header.
 * 
 */
public class RefView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Finger travel is divided by this, so the header moves one pixel for every three the finger
     * moves.
     */
    private static final int PULL_RESISTANCE = 3;

    private static final int FLIP_ANIM_MS = 250;

    /*
     * Current state of the pull header:
     * <p/>
     * 3 - initial state, 1 - pulling down state, 0 - release to refresh
     * state, 2 - refreshing state, 4 - treated like the refreshing state
     */
    private int state;

    // Measured height of the header view
    private int headerHeight;

    // First visible item, updated on scroll
    private int firstVisibleItem;

    // ListView start position when you press the pull down
    private int startY;

    // Whether a pull gesture is being tracked
    private boolean pulling;

    // Set when the header reached the release state; plays the flip-back animation
    private boolean readyToRefresh;

    // Pull handling is enabled once a listener is set
    private boolean refreshEnabled;

    private LayoutInflater inflater;

    private LinearLayout headerView;

    private TextView tipsText;

    private TextView lastUpdatedText;

    private ImageView arrowImage;

    private RotateAnimation flipUp;

    private RotateAnimation flipDown;

    private RefreshListener refreshListener;

    public RefView(Context ctx) {
        super(ctx);
        initHeader(ctx);
    }

    public RefView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initHeader(ctx);
    }

    private void initHeader(Context ctx) {
        setCacheColorHint(0);
        inflater = LayoutInflater.from(ctx);
        // Inflated with no parent, so its layout params may be null; measureHeader then falls back
        // to match-parent width and wrap-content height.
        headerView = (LinearLayout) inflater.inflate(R.layout.refresh_list_view_head, null);

        arrowImage = (ImageView) headerView.findViewById(R.id.head_arrowImageView);
        arrowImage.setMinimumWidth(70);
        arrowImage.setMinimumHeight(50);
        tipsText = (TextView) headerView.findViewById(R.id.head_tipsTextView);
        lastUpdatedText = (TextView) headerView.findViewById(R.id.head_lastUpdatedTextView);

        measureHeader(headerView);
        // This measured height is the threshold and the offset unit for all header padding below.
        headerHeight = headerView.getMeasuredHeight();

        // Hide the header above the list
        headerView.setPadding(0, -3 * headerHeight, 0, 0);

        headerView.invalidate();
        // Added as a non-selectable header with no data, so it is list position 0 and the
        // adapter's first row is position 1.
        addHeaderView(headerView, null, false);
        setOnScrollListener(this);

        // Animation of pull down and pull up
        flipUp = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF,
                                     0.5f,
                                     RotateAnimation.RELATIVE_TO_SELF,
                                     0.5f);
        // flipUp turns the arrow a half-turn about its centre when the release state is reached,
        // and flipDown turns it back in 200 ms (0.8 of 250); fill-after keeps the final angle.
        flipUp.setInterpolator(new LinearInterpolator());
        flipUp.setDuration(FLIP_ANIM_MS);
        flipUp.setFillAfter(true);
        flipDown = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF,
                                       0.5f,
                                       RotateAnimation.RELATIVE_TO_SELF,
                                       0.5f);
        flipDown.setInterpolator(new LinearInterpolator());
        flipDown.setDuration((long) (FLIP_ANIM_MS * 0.8));
        flipDown.setFillAfter(true);

        // The header starts idle and ignores touches until setListener enables it.
        state = 3;
        refreshEnabled = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scState) {
    }

    @Override
    public void onScroll(AbsListView view, int fi, int vi, int ti) {
        // Only the first visible position is kept; the header is position 0, so a pull can start
        // only while the header is the top row.
        firstVisibleItem = fi;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshEnabled) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down on the top row records where the pull begins; if the down lands
                // elsewhere, handleMove can still start the pull once the list reaches the top.
                if (firstVisibleItem == 0 && !pulling) {
                    pulling = true;
                    startY = (int) event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // On release a partial pull (1) collapses to idle, and a pull past the threshold
                // (0) enters refreshing and notifies the listener once; in states 2 and 4 the
                // release changes nothing.
                if (state != 2 && state != 4) {
                    if (state == 1) {
                        state = 3;
                        updateHeader();
                    }
                    if (state == 0) {
                        state = 2;
                        updateHeader();
                        notifyRefresh();
                    }
                }
                pulling = false;
                readyToRefresh = false;
                break;
            case MotionEvent.ACTION_MOVE:
                handleMove(event);
                break;
            default:
                LogUtils.logInfo("default case.");
                break;
            }

        }
        // Always passed on to ListView, so normal scrolling and clicks continue alongside the
        // pull.
        return super.onTouchEvent(event);
    }

    private void handleMove(MotionEvent event) {
        int currentY = (int) event.getY();

        if (!pulling && firstVisibleItem == 0) {
            pulling = true;
            startY = currentY;
        }
        // States 2 and 4 freeze the header, so moves during a refresh only scroll the list.
        if (state != 2 && pulling && state != 4) {
            moveHeader(currentY);
        }
    }

    /*
     * Updates the state and the header padding while the pull is in progress
     */
    private void moveHeader(int currentY) {
        // The checks run in sequence on the same field, so one move can pass several steps, e.g.
        // updateFromIdle moving 0 to 1 and updateFromPulled then checking 1 in the same call.
        if (state == 0) {
            updateFromIdle(currentY);
        }
        if (state == 1) {
            updateFromPulled(currentY);
        }
        // From idle any move below startY starts the pull.
        if (state == 3 && currentY - startY > 0) {
            state = 1;
            updateHeader();
        }

        if (state == 1) {
            // With headerHeight 60 and a 90 px pull, the top padding is -60 + 30 = -30, so half
            // the header shows.
            headerView.setPadding(0,
                                  -1 * headerHeight
                                          + (currentY - startY)
                                          / PULL_RESISTANCE,
                                  0,
                                  0);
        }

        if (state == 0) {
            headerView.setPadding(0, (currentY - startY) / PULL_RESISTANCE
                    - headerHeight, 0, 0);
        }

    }

    private void updateFromPulled(int currentY) {
        // Keeps the list pinned to the header row while the pull is tracked.
        setSelection(0);

        // With headerHeight 60 a 180 px pull gives 180 / 3 = 60 and reaches the release state;
        // moving back to or above startY returns to idle.
        if ((currentY - startY) / PULL_RESISTANCE >= headerHeight) {
            state = 0;
            readyToRefresh = true;
            updateHeader();
        } else if (currentY - startY <= 0) {
            state = 3;
            updateHeader();
        }
    }

    private void updateFromIdle(int currentY) {
        setSelection(0);
        // Drops back to pulling once the pull shrinks below the threshold while still downward.
        if ((currentY - startY) / PULL_RESISTANCE < headerHeight
                && currentY - startY > 0) {
            state = 1;
            updateHeader();
        } else if (currentY - startY <= 0) {
            state = 3;
            updateHeader();
        }
    }

    private void updateHeader() {
        switch (state) {
        case 0: // "Release to refresh" status
            arrowImage.setVisibility(View.VISIBLE);
            tipsText.setVisibility(View.VISIBLE);
            lastUpdatedText.setVisibility(View.VISIBLE);

            arrowImage.clearAnimation();
            arrowImage.startAnimation(flipUp);
            tipsText.setText(getResources().getString(R.string.energy_loosen_refresh));
            break;

        case 1: // Pull-to-refresh status
            tipsText.setVisibility(View.VISIBLE);
            lastUpdatedText.setVisibility(View.VISIBLE);
            arrowImage.clearAnimation();
            arrowImage.setVisibility(View.VISIBLE);

            // readyToRefresh is set only when the release state was reached, so the flip-back
            // animation plays only when falling back from state 0, not on the first pull.
            if (readyToRefresh) {
                readyToRefresh = false;
                arrowImage.clearAnimation();
                arrowImage.startAnimation(flipDown);
                tipsText.setText(getResources().getString(R.string.pull_to_refresh));
            } else {
                tipsText.setText(getResources().getString(R.string.pull_to_refresh));
            }
            break;
        case 2: // Refresh status
            // Zero padding shows the whole header while refreshing.
            headerView.setPadding(0, 0, 0, 0);
            arrowImage.clearAnimation();
            arrowImage.setVisibility(View.GONE);
            tipsText.setText(getResources().getString(R.string.energy_refreshing));
            lastUpdatedText.setVisibility(View.VISIBLE);
            break;
        case 3: // No refresh status
            // Hides the header again at the same offset used at start-up.
            headerView.setPadding(0, -3 * headerHeight, 0, 0);
            arrowImage.clearAnimation();
            arrowImage.setImageResource(R.drawable.pulltorefresh_tip);
            tipsText.setText(getResources().getString(R.string.energy_loosen_refresh));
            lastUpdatedText.setVisibility(View.VISIBLE);
            break;
        default: 
            LogUtils.logInfo("default case.");
            break;
        }
    }

    public void setListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
        // Any call enables pull handling for good; with a null listener, notifyRefresh simply does
        // nothing.
        refreshEnabled = true;
    }

    /**
     * Ends a refresh: hides the header again so the next pull is taken.
     */
    public void stopRefresh() {
        // Back to idle and hidden, so the next release past the threshold triggers a new refresh;
        // it changes views, so it belongs on the UI thread.
        state = 3;
        updateHeader();
    }

    /**
     * Callback invoked when a refresh is triggered; the owner calls stopRefresh when it is done.
     * 
     * @interface RefreshListener
     */
    public interface RefreshListener {

        public void onRefresh();
    }

    private void notifyRefresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    private void measureHeader(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A parent spec of 0 is size 0 in unspecified mode, so width is not constrained; height is
        // exact for a fixed layout height and unspecified otherwise, so wrap-content yields the
        // natural height.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
        int lpHeight = lp.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                                                          MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                                                          MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    public void setAdapter(BaseAdapter adapter) {
        // Stamps the last-update text with the current local time each time an adapter is set;
        // only arguments typed as BaseAdapter pick this overload, others go straight to
        // ListView.setAdapter.
        lastUpdatedText.setText(getResources().getString(R.string.energy_last_update) + new Date().toLocaleString());
        super.setAdapter(adapter);
    }
}
