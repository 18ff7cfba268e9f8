/*
 * A vertical LinearLayout that inserts a pull-to-refresh header above a list view and moves the
 * header by changing its top margin. After the first layout, the list (child 1) gets this class as
 * its touch listener. onTouch checks whether the list is at its top, tracks the drag, and sets
 * state to 0 (pulling), 1 (past the threshold) or 2 (refreshing), with 3 at rest. On release past
 * the threshold, RefreshTask slides the header up, runs the RefreshCallback on a background
 * thread, then ResetTask slides it back; a shorter pull uses ResetTask alone.
 */
package com.huawei.pv.inverterapp.ui.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.LogUtils;

/**
 * Vertical layout with a pull-to-refresh header above its list view.
 * 
 */
public class Rview extends LinearLayout implements View.OnTouchListener {

    private View header;

    private ListView listView;

    private RefreshCallback refreshCallback;

    // Whether the list is scrolled to the top so the header can be pulled
    private boolean ableToPull;

    private float startY;

    private int state = 3; // Original state is start state

    /**
     * Lets updateHeaderState skip redrawing when the state has not changed since the last handled
     * move.
     */
    private int lastState = state;

    /**
     * The platform's minimum drag distance; downward moves shorter than this are not taken.
     */
    private int touchSlop;

    private ProgressBar progressBar;

    private ImageView arrowImage;

    private TextView descriptionText;

    private MarginLayoutParams headerParams;

    // Top margin that hides the header
    private int restMargin;

    /**
     * Guards the one-time setup in onLayout so later layouts do not reset the margin or rebind the
     * listener.
     */
    private boolean initialized;

    /**
     * This constructor does not inflate the header, so only the attributes constructor builds a
     * usable view.
     */
    public Rview(Context context) {
        super(context);
    }

    public Rview(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, null, true);
        progressBar = (ProgressBar) header.findViewById(R.id.progress_bar);
        arrowImage = (ImageView) header.findViewById(R.id.arrow);
        descriptionText = (TextView) header.findViewById(R.id.description);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOrientation(LinearLayout.VERTICAL);
        // The header goes at index 0, which puts the layout's own first child at index 1 where
        // onLayout expects the list view.
        addView(header, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && !initialized) {
            // Uses the laid-out header height so the hidden margin covers it exactly; e.g. a 100
            // px header gives -100.
            restMargin = -header.getHeight();
            headerParams = (MarginLayoutParams) header.getLayoutParams();
            headerParams.topMargin = restMargin;
            listView = (ListView) getChildAt(1);
            listView.setOnTouchListener(this);
            initialized = true;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Runs on every event, so startY can be reset at the moment the list reaches its top.
        setIsAbleToPull(event);
        if (ableToPull) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                int rawY = (int) (event.getRawY() - startY);
                // An upward or zero move with the header already hidden is handed back to the list
                // so it scrolls normally.
                if (rawY <= 0 && headerParams.topMargin <= restMargin) {
                    return false;
                }
                if (rawY < touchSlop) {
                    return false;
                }
                if (state != 2) {
                    // The state is chosen from the margin before this move is applied, so crossing
                    // the threshold shows on the following move.
                    if (headerParams.topMargin > 0) {
                        state = 1;
                    } else {
                        state = 0;
                    }
                    // Half the finger travel moves the header: with restMargin -100, a 210 px drag
                    // gives 105 - 100 = 5, so the next move sees a positive margin and switches to
                    // state 1.
                    headerParams.topMargin = (rawY / 2) + restMargin;
                    header.setLayoutParams(headerParams);
                }
                break;
            case MotionEvent.ACTION_UP:
            // Up and any other action share this branch, so a cancel also either starts a refresh
            // or slides the header back.
            default:
                if (state == 1) {
                    new RefreshTask().execute();
                } else if (state == 0) {
                    new ResetTask().execute();
                }
                break;
            }
            // While pulling, the event is consumed and the list's pressed and focus states are
            // cleared so no row stays highlighted.
            if (state == 0 || state == 1) {
                updateHeaderState();
                listView.setPressed(false);
                listView.setFocusable(false);
                listView.setFocusableInTouchMode(false);
                lastState = state;
                return true;
            }
        }
        return false;
    }

    private void setIsAbleToPull(MotionEvent event) {
        View firstChild = listView.getChildAt(0);
        if (firstChild != null) {
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            // The list counts as at its top only when position 0 is visible and flush with the top
            // edge.
            if (firstVisiblePosition == 0 && firstChild.getTop() == 0) {
                if (!ableToPull) {
                    // Measures the pull from where the list reached the top, not from the original
                    // down.
                    startY = event.getRawY();
                }
                ableToPull = true;
            } else {
                // When the list is scrolled away, a visible header snaps back to hidden.
                if (headerParams.topMargin != restMargin) {
                    headerParams.topMargin = restMargin;
                    header.setLayoutParams(headerParams);
                }
                ableToPull = false;
            }
        } else {
            // An empty list has no child and can always be pulled.
            ableToPull = true;
        }
    }

    private void updateHeaderState() {
        if (lastState != state) {
            // State 0 shows the pull text and turns the arrow from 180 to 360 degrees; state 1
            // shows the release text and turns it from 0 to 180.
            if (state == 0) {
                descriptionText.setText(getResources().getString(R.string.pull_to_refresh));
                arrowImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                rotateArrow();
            } else if (state == 1) {
                descriptionText.setText(getResources().getString(R.string.release_to_refresh));
                arrowImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                rotateArrow();
            } else if (state == 2) {
                descriptionText.setText(getResources().getString(R.string.refreshing));
                progressBar.setVisibility(View.VISIBLE);
                arrowImage.clearAnimation();
                arrowImage.setVisibility(View.GONE);
            }
        }
    }

    private void rotateArrow() {
        // The pivot is the arrow's centre in its own coordinates, taken from its current size.
        float pivotX = arrowImage.getWidth() / 2f;
        float pivotY = arrowImage.getHeight() / 2f;
        float fromDegrees = 0f;
        float toDegrees = 0f;
        if (state == 0) {
            fromDegrees = 180f;
            toDegrees = 360f;
        } else if (state == 1) {
            fromDegrees = 0f;
            toDegrees = 180f;
        }
        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
                                                        pivotX, pivotY);
        animation.setDuration(100);
        animation.setFillAfter(true);
        arrowImage.startAnimation(animation);
    }

    private void sleepThread(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            LogUtils.logInfo("method name --> sleepThread :" + e.getMessage());

        }
    }

    /**
     * Slides the header to the top and starts the refresh.
     */
    class RefreshTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Steps the margin down by 20 px every 10 ms here, while each view change happens in
            // onProgressUpdate on the UI thread; e.g. from 45 it publishes 25 and 5, then 0.
            int topMargin = headerParams.topMargin;
            while (true) {
                topMargin = topMargin - 20;
                if (topMargin <= 0) {
                    break;
                }
                publishProgress(topMargin);
                sleepThread(10);
            }
            LogUtils.logInfo("RefTask" + 0);
            prepareRefresh();
            // Publishing 0 is what moves the state to 2 and shows the progress bar.
            publishProgress(0);

            // The callback runs synchronously on this thread, so the header slides back only after
            // onRefreshTriggered returns.
            if (refreshCallback != null) {
                refreshCallback.onRefreshTriggered();
            }

            return null;
        }

        private void prepareRefresh() {

        }

        @Override
        protected void onProgressUpdate(Integer... topMargin) {
            if (topMargin[0] == 0) {
                state = 2;
            }
            updateHeaderState();
            headerParams.topMargin = topMargin[0];
            header.setLayoutParams(headerParams);
        }

        @Override
        protected void onPostExecute(Void result) {
            // The header stays fully shown during the callback and slides back once it has
            // finished.
            new ResetTask().execute();
        }

    }

    /**
     * Slides the header back to its hidden position.
     */
    class ResetTask extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // From -30 with restMargin -100 it publishes -50, -70 and -90, then -110 is clamped to
            // -100 and returned.
            int topMargin = headerParams.topMargin;
            while (true) {
                topMargin = topMargin - 20;
                if (topMargin <= restMargin) {
                    topMargin = restMargin;
                    break;
                }
                publishProgress(topMargin);
                sleepThread(10);
            }
            return topMargin;
        }

        @Override
        protected void onProgressUpdate(Integer... topMargin) {
            headerParams.topMargin = topMargin[0];
            header.setLayoutParams(headerParams);
        }

        @Override
        protected void onPostExecute(Integer topMargin) {
            headerParams.topMargin = topMargin;
            header.setLayoutParams(headerParams);
            // Returning to the rest state lets the next pull start from state 3.
            state = 3;
        }

    }

    /**
     * Sets the callback that a pull past the threshold notifies.
     */
    public void setRefreshCallback(RefreshCallback refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    public interface RefreshCallback {
        /**
         * Called on the background thread when a refresh is triggered.
         */
        void onRefreshTriggered();
    }
}
