/*
 * Adds pull to refresh and load more to a ListView, using a header that starts at zero height and
 * holds a spinner, and a footer that holds a spinner and a label. onTouchEvent grows the header
 * with the finger's drag. On release at the top it either fixes the header at refreshHeight and
 * calls onRefresh, or collapses it. startLoadMore is reached by tapping the footer or by a scroll
 * coming to rest at the end, and it calls onLoadMore. The refreshing and loading flags keep either
 * operation from starting while the other runs, and only stopRefresh or stopLoadMore clears them.
 */
package com.driver.hire_me.custom.XListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.driver.hire_me.utils.Localizer;

/**
 * A ListView with pull to refresh (drag down at the top, release past a threshold) and load more
 * (a footer, shown while enabled, that loads the next page when tapped or scrolled to). The host
 * gets onRefresh/onLoadMore and ends each with stopRefresh/stopLoadMore.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Finger travel is divided by this, so a 90 px drag grows the header by 50 px.
     */
    private static final float DRAG_RATE = 1.8f;

    private IXListViewListener listener;
    private final FrameLayout headerBox;
    private final ProgressBar headerProgress;
    private final LinearLayout footer;
    private final ProgressBar footerProgress;
    private final TextView footerText;
    private final int refreshHeight;
    /**
     * Raw Y of the last touch event; -1 means no gesture is being tracked.
     */
    private float lastY = -1;
    private boolean pullLoadEnable;
    private boolean refreshing;
    private boolean loading;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 56 dp in pixels; with density 2.0 this is 112 px. It is both the pull needed to start a
        // refresh and the height the header keeps while refreshing.
        refreshHeight = (int) (56 * context.getResources().getDisplayMetrics().density);

        headerBox = new FrameLayout(context);
        headerProgress = new ProgressBar(context);
        headerBox.addView(headerProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Zero height makes the header take no room until it is pulled.
        headerBox.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        headerProgress.setVisibility(View.INVISIBLE);
        addHeaderView(headerBox, null, false);

        footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER);
        footerProgress = new ProgressBar(context);
        footerProgress.setVisibility(View.GONE);
        footerText = new TextView(context);
        footer.addView(footerProgress);
        footer.addView(footerText);
        footer.setOnClickListener(v -> startLoadMore());
        // The footer is added as not selectable, then hidden at once by setPullLoadEnable(false)
        // until the host enables it.
        addFooterView(footer, null, false);
        setPullLoadEnable(false);

        // Listens to its own scroll state so that coming to rest at the end can trigger load more.
        super.setOnScrollListener(this);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the load-more footer while there may be more rows; hidden, it loads nothing.
     */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footerText.setText(Localizer.getLocalizerString("k_xl_load_more"));
        // The footer stays in the list; hidden, its content and padding go, so it takes no room.
        int pad = enable ? refreshHeight / 4 : 0;
        footer.setPadding(pad, pad, pad, pad);
        footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
        footerProgress.setVisibility(View.GONE);
        // Disabling also clears loading, so a load that never got stopLoadMore cannot block the
        // next one after re-enabling.
        if (!enable) {
            loading = false;
        }
    }

    public void stopRefresh() {
        refreshing = false;
        headerProgress.setVisibility(View.INVISIBLE);
        // Collapsing the header to zero hides the pull area again.
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loading = false;
        footerProgress.setVisibility(View.GONE);
        // The label comes back only if the footer is still enabled; a host that disabled it
        // meanwhile keeps it hidden.
        footerText.setVisibility(pullLoadEnable ? View.VISIBLE : View.GONE);
    }

    private void startLoadMore() {
        // Repeated taps or scrolls start nothing while disabled, while a page is loading, or
        // during a refresh.
        if (!pullLoadEnable || loading || refreshing) {
            return;
        }
        loading = true;
        footerProgress.setVisibility(View.VISIBLE);
        footerText.setVisibility(View.GONE);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = headerBox.getLayoutParams();
        // Negative heights are clamped to zero, so dragging up past collapsed stops at zero.
        lp.height = Math.max(0, height);
        headerBox.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no down before it (lastY is -1) only sets a baseline, which gives a
                // delta of 0.
                if (lastY < 0) {
                    lastY = ev.getRawY();
                }
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int height = headerBox.getLayoutParams().height;
                // Only at the top of the list, and not while a refresh is already running.
                if (!refreshing && getFirstVisiblePosition() == 0 && (dy > 0 || height > 0)) {
                    // Upward moves (dy below 0) still pass the check while the header is partly
                    // open, so they shrink it back.
                    setHeaderHeight((int) (height + dy / DRAG_RATE));
                    headerProgress.setVisibility(View.VISIBLE);
                }
                break;
            // Up, cancel and every other action end the gesture.
            default:
                lastY = -1;
                if (!refreshing && getFirstVisiblePosition() == 0) {
                    // With a 112 px threshold, a header at 120 px starts a refresh and one at 100
                    // px collapses. No refresh starts while a load-more is running.
                    if (headerBox.getLayoutParams().height >= refreshHeight && !loading) {
                        refreshing = true;
                        setHeaderHeight(refreshHeight);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        stopRefresh();
                    }
                }
                break;
        }
        // The event always goes on to ListView as well, so ordinary scrolling keeps working during
        // a pull.
        return super.onTouchEvent(ev);
    }

    /**
     * The count check needs at least one real row besides the header and footer, so an empty list
     * never asks for more.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A scroll that comes to rest with the footer in sight loads the next page.
        if (scrollState == SCROLL_STATE_IDLE && getCount() > getHeaderViewsCount() + getFooterViewsCount()
                && getLastVisiblePosition() >= getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
