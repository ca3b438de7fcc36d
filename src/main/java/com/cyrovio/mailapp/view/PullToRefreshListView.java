/*
 * Adds pull-to-refresh to a swipe-menu list view. A header container with three animated balls and
 * a clickable footer area is added as the list's first row. Touch moves drive a state machine:
 * TAP_NONE, then START_TO_RELEASE, then TAP_TO_RELEASE once the pull passes triggerHeight. Each
 * move sets the header height from the drag distance. Releasing while armed switches to
 * REFRESHING, loops the ball animation and calls RefreshListener.onRefresh, and resetState later
 * collapses the header. Stopping a scroll on the last row calls onLoadMore. Pulling stays off
 * until a load listener is set, and setAdapter can wrap an adapter to put group headers above
 * rows.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrovio.mailapp.DimenRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.adapter2.ListItemViewProvider;
import com.cyrovio.mailapp.swipemenulistview.SwipeMenuListView;
import com.fsck.k9.Account;

/**
 * Registers itself as its own scroll listener in initViews, so a caller that sets another scroll
 * listener replaces the firstVisible tracking and the load-more call.
 */
public class PullToRefreshListView extends SwipeMenuListView implements AbsListView.OnScrollListener {

    
    private View headerView;
    private View footerView;
    private TextView footerText;
    
    /**
     * Pull states: TAP_NONE is idle, START_TO_RELEASE is pulled but short of triggerHeight,
     * TAP_TO_RELEASE is pulled far enough that lifting the finger refreshes, and REFRESHING
     * follows that release; TAP_TRANSITION blocks move and release handling the same way
     * REFRESHING does.
     */
    final private static int TAP_TO_RELEASE = 2;
    final private static int START_TO_RELEASE = 1;
    final private static int REFRESHING = 3;
    final private static int TAP_NONE = 0;
    final private static int TAP_TRANSITION = 4;

    /**
     * triggerHeight is the header height, half the finger travel, needed to arm a refresh;
     * maxPullHeight is the header height while refreshing and the cap on the balls' top margin.
     */
    private int triggerHeight, maxPullHeight;

    private int state;
    private Context context = null;
    /**
     * Updated by onScroll and again at every touch; a pull can only start while this is 0.
     */
    private int firstVisible;
    /**
     * Y position where tracking began; the header height is half the distance from here.
     */
    private int touchStartY;
    private boolean pullTracking;
    /**
     * Read on armed moves only, as the largest header height allowed once the pull has passed the
     * trigger.
     */
    private int screenWidth;
    private RelativeLayout headerLayout;
    private FrameLayout headerContainer;
    /**
     * Its height is the live header height: setHeaderHeight writes it and HeaderCollapseAnimation
     * starts from it.
     */
    private LinearLayout.LayoutParams headerLayoutParams = null;
    /**
     * Applied to headerView in initViews; setHeaderHeight moves the balls by changing its
     * topMargin.
     */
    private RelativeLayout.LayoutParams ballLayoutParams = null;
    private LayoutInflater inflater;
    /**
     * Natural header height but never below the trigger height; it scales the collapse duration
     * and is the height at which the fade reaches full opacity.
     */
    private int headerHeight;
    /**
     * Set when a refresh starts so resetState can keep the animation up for at least one second.
     */
    private long refreshStartTime = 0; 

    

    private PullToRfreshBallView ballOne, ballTwo, ballThree;
    private boolean refreshing = false;
    private RefreshRunnable refreshRunnable;

    private OnPullListener pullListener;
    /**
     * When false, every touch event goes straight to the parent list handling with no pull
     * tracking.
     */
    public boolean touchEnabled = true;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public PullToRefreshListView(Context context) {
        super(context);
        initViews(context);

    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public void setAccount(Account account) {
    }

    @Override
    public void setMenuAdapter(BaseAdapter adapter) {
        super.setMenuAdapter(adapter);
    }

    private void initViews(Context context) {
        this.context = context;
        setCacheColorHint(this.context.getResources().getColor(android.R.color.transparent));
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent; headerLayout gets its own LinearLayout params further down.
        headerContainer = (FrameLayout)inflater.inflate(LayoutIds.pull_to_refresh_header, null);
        headerLayout = (RelativeLayout)headerContainer.findViewById(IdRes.pull_to_refresh_header_layout);

        headerView = headerContainer.findViewById(IdRes.header_view);

        ballOne = (PullToRfreshBallView)headerContainer.findViewById(IdRes.pull_to_refresh_ball_one);
        ballTwo = (PullToRfreshBallView)headerContainer.findViewById(IdRes.pull_to_refresh_ball_two);
        ballThree = (PullToRfreshBallView)headerContainer
                .findViewById(IdRes.pull_to_refresh_ball_three);

        // Wrap-content params centred horizontally; keeping the reference lets setHeaderHeight
        // move the balls vertically later.
        ballLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        ballLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL); 
        headerView.setLayoutParams(ballLayoutParams);

        footerView = headerContainer.findViewById(IdRes.footer_view);
        footerText = (TextView)headerContainer.findViewById(IdRes.footer_text);

        
        // A tap on the footer area is forwarded to headerClickListener, if one is set.
        footerView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (headerClickListener != null) {
                    headerClickListener.onHeaderClick();
                }
            }
        });

        // Measured before it is attached so its natural height is known up front.
        measureView(headerLayout);

        headerHeight = headerLayout.getMeasuredHeight();

        int triggerHeightPixels = getResources()
                .getDimensionPixelSize(DimenRes.pull_to_refresh_trigger_height);
        // Takes the larger of the two values, e.g. a measured 40 px with a 60 px trigger gives 60.
        headerHeight = headerHeight < triggerHeightPixels ? triggerHeightPixels : headerHeight;

        triggerHeight = triggerHeightPixels;

        screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        maxPullHeight = getResources()
                .getDimensionPixelSize(DimenRes.pull_to_refresh_max_pull_height);

        // Zero height keeps the header hidden until a pull or a refresh gives it height.
        headerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);

        headerLayout.setLayoutParams(headerLayoutParams);
        headerContainer.invalidate();

        // Added as a non-selectable header view, so it is row 0 of the list.
        addHeaderView(headerContainer, null, false);

        this.setOnScrollListener(this);
        state = TAP_NONE;
        // Pull handling stays off until setLoadListener or setRefreshListener turns it on.
        pullEnabled = false;

    }
    
    /**
     * Any event the swipe-menu handling consumes returns true at once and skips the parent list;
     * every other path ends in the parent's onTouchEvent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchEnabled) {
            firstVisible = getFirstVisiblePosition();
            if (pullEnabled) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
    
                        // Tracking only starts with the first row at the top, none already
                        // running, and no refresh in progress.
                        if (firstVisible == 0 && !pullTracking && !refreshing) {
                            pullTracking = true;
                            touchStartY = (int)event.getY();
                        }

                        if (!touchInterceptDisabled && handleSwipeTouch(event)) {
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Reports that the pull has ended on every up or cancel, then drops the
                        // gesture's tracking.
                        if (pullStateListener != null) {
                            pullStateListener.onPullStateChanged(false);
                        }
                        pullTracking = false;
                        releaseNeeded = false;
    
                        // A short pull (START_TO_RELEASE) collapses back to idle. An armed pull
                        // turns into REFRESHING, which starts the balls, and then calls onRefresh.
                        // The first branch sets TAP_NONE, so the second cannot also run on the
                        // same release.
                        if (state != REFRESHING && state != TAP_TRANSITION) {
                            if (state == START_TO_RELEASE) {
                                state = TAP_NONE;
                                handleState();
                            }
                            if (state == TAP_TO_RELEASE) {
                                state = REFRESHING;
                                handleState();
                                notifyRefreshEnd();
                            }
                        }
    
                        if (!touchInterceptDisabled && handleSwipeTouch(event)) {
                            return true;
                        }
                        break;
    
                    case MotionEvent.ACTION_MOVE:
                        if (!touchInterceptDisabled && handleSwipeTouch(event)) {
                            return true;
                        }
                        // Reports "pulling" on every move the swipe menu did not consume, even if
                        // no pull is tracked.
                        if (pullStateListener != null) {
                            pullStateListener.onPullStateChanged(true);
                        }
                        int y = (int)event.getY();
                        // Tracking can also begin partway through a gesture, once the list reaches
                        // the top; the start Y is then this move's position.
                        if (!pullTracking && firstVisible == 0 && !refreshing) {
                            pullTracking = true;
                            touchStartY = y;
                        }
    
                         if (state == REFRESHING || refreshing || TAP_TRANSITION == state) {
                             break;
                         }
    
                         if (!pullTracking) {
                             break;
                         }
    
                        // Half the finger travel, e.g. moving from 300 to 460 gives 80, which arms
                        // the pull with a 60 px trigger.
                        int height = (y - touchStartY) / 2;
                        // When the pull is armed and the finger comes back, the state drops to
                        // START_TO_RELEASE while still below the start point, or to TAP_NONE once
                        // it is at or above it; setSelection keeps the list pinned to its top.
                        if (state == TAP_TO_RELEASE) {
                            // Pulled above the transition point, back to
                            // start-to-release state...
                            setSelection(0);
                            if (height < triggerHeight && y - touchStartY > 0) {
                                state = START_TO_RELEASE;
                                handleState();
                            } else if (y - touchStartY <= 0) {
                                state = TAP_NONE;
                                handleState();
                            }
                        }
    
                        // Crossing the trigger arms the pull and sets releaseNeeded. Because this
                        // check runs before the idle check below, going from idle to armed takes
                        // at least two moves.
                        if (state == START_TO_RELEASE) {
                            setSelection(0);
                            if (height >= triggerHeight) {
                                state = TAP_TO_RELEASE;
                                releaseNeeded = true;
                                handleState();
                            } else if (y - touchStartY <= 0) {
                                state = TAP_NONE;
                                handleState();
                            }
                        }
                        if (state == TAP_NONE && (y - touchStartY) > 0) {
                            state = START_TO_RELEASE;
                            handleState();
                        }

                        // Only the pulled states resize the header, with the fade applied; idle
                        // leaves the height alone.
                        if (state == START_TO_RELEASE) {
                            setHeaderHeight(height, true);
                        }

                        // Once armed, the header follows the finger only up to screenWidth and
                        // then stays put.
                        if (state == TAP_TO_RELEASE && (height) <= screenWidth) {
                            setHeaderHeight(height, true);
                        }

                        break;
                }
            }
        }
        return super.onTouchEvent(event);

    }

    /**
     * Set when the pull is armed; cleared on release, by resetTouchState, and when handleState
     * sees START_TO_RELEASE.
     */
    private boolean releaseNeeded;

    /**
     * Acts on the state just assigned. Only TAP_NONE, which collapses, and REFRESHING, which
     * starts the refresh, do visible work.
     */
    private void handleState() {
        switch (state) {
            case TAP_NONE:
                if (!refreshing) {
                    collapseHeader();
                } else {
                    // keep the refresh animation visible for at least one second
                    handler.removeCallbacks(stopRefreshTask);
                    // E.g. a refresh started 400 ms ago collapses after 600 ms, and one started
                    // 1500 ms ago collapses at once. The removeCallbacks above stops repeated
                    // resets from queuing several collapses.
                    long timeUsed = System.currentTimeMillis() - refreshStartTime;
                    long timeLeft = (timeUsed < 1000L) ? (1000L - timeUsed)
                        : 0;
                    handler.postDelayed(stopRefreshTask, timeLeft);
                }
                break;

            case START_TO_RELEASE:
                if (releaseNeeded) {
                    releaseNeeded = false;
                }
                break;

            case TAP_TO_RELEASE:
                break;

            case REFRESHING:
                startRefresh();
                break;

            default:
                break;
        }
    }

    /**
     * Stops the repeating ball cycle and each ball's pending start, and clears their animations.
     */
    private void resetHeader() {
        if (refreshRunnable != null) {
            refreshRunnable.setCancelled(true);
            refreshRunnable = null;
        }
        ballOne.cancelStart();
        ballTwo.cancelStart();
        ballThree.cancelStart();
    }

    private void notifyRefreshEnd() {
        if (loadListener != null) {
            loadListener.onRefresh();
        }
    }

    /**
     * Shrinks the header from its current height to 0. The end callback clears refreshing and
     * returns to TAP_NONE.
     */
    private void collapseHeader() {
        Animation collapseAnimation = new HeaderCollapseAnimation();
        // Duration scales with the current header height
        collapseAnimation.setDuration((int)(headerLayoutParams.height * 300.0f / headerHeight));
        collapseAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                headerLayout.clearAnimation();
                resetHeader();
                refreshing = false;
                state = TAP_NONE;
            }
        });
        headerLayout.startAnimation(collapseAnimation);
    }

    
    
    /**
     * Starts the balls 0, 200 and 400 ms apart, then reruns the cycle every 1100 ms through the
     * same RefreshRunnable for as long as refreshing stays true.
     */
    private void startBallAnimations() {
        ballOne.startDelayed(0);
        ballTwo.startDelayed(200);
        ballThree.startDelayed(400);
        if (refreshRunnable == null) {
            refreshRunnable = new RefreshRunnable();
        }
        this.postDelayed(refreshRunnable, 1100);
    }
    
    /**
     * Public, so a refresh can be shown without a pull; it jumps to the max pull height with no
     * fade and records the start time for the one-second minimum.
     */
    public void startRefresh() {
        refreshing = true;
        setHeaderHeight(context.getResources().getDimensionPixelSize(DimenRes.pull_to_refresh_max_pull_height), false);
        startBallAnimations(); 
        refreshStartTime = System.currentTimeMillis();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        this.firstVisible = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Load more when the scrolling stopped
        if (scrollState == 0 && view.getLastVisiblePosition() == view.getCount() - 1
                && loadListener != null) {
            loadListener.onLoadMore();
        }
    }

    public void setFooterVisibility(int visibility) {
        footerView.setVisibility(visibility);
    }
    
    public boolean isRefreshing() {
        return refreshing;
    }
    
    /**
     * Ends a pull or refresh from outside: with no refresh running the header collapses now,
     * otherwise after the one-second minimum.
     */
    public void resetState() {
        state = TAP_NONE;
        handleState();
    }

    /**
     * Forgets the current gesture's tracking without changing state or the header.
     */
    public void resetTouchState() {
        pullTracking = false;
        releaseNeeded = false;
    }

    /**
     * Created on the thread that builds the view, so stopRefreshTask runs on that thread's looper.
     */
    private final Handler handler = new Handler();
    private final Runnable stopRefreshTask = new Runnable() {
        @Override
        public void run() {
            collapseHeader();
        }
    };
    private RefreshListener loadListener;
    private boolean pullEnabled;

    public interface RefreshListener {
        public void onRefresh();

        public void onLoadMore();
    }

    /**
     * Posted through View.postDelayed and never removed; resetHeader marks the instance cancelled
     * and drops it, so the next refresh builds a new one.
     */
    private class RefreshRunnable implements Runnable {

        boolean cancelled = false;

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            if (refreshing) {
                startBallAnimations();
            }
        }
    };

    public synchronized void setPullEnabled(boolean enabled) {
        pullEnabled = enabled;
    }

    public void setPullStateListener(OnPullListener listener) {
        pullStateListener = listener;
    }

    public interface OnPullListener {
        public void onPullStateChanged(boolean pulling);
    }

    public void setHeaderBackgroundColor(int amber) {
        headerContainer.setBackgroundColor(amber);
    }

    public void setFooterText(String str) {
        footerText.setText(str);
    }
    
    public interface HeaderClickListener{
        void onHeaderClick();
    }
    
    private HeaderClickListener headerClickListener;
    private OnPullListener pullStateListener;
    private boolean touchInterceptDisabled;

    public void setTouchInterceptDisabled(boolean disabled) {
        touchInterceptDisabled = disabled;
    }


    /**
     * Captures the header height when it is created; each frame sets startHeight * (1 - t), e.g.
     * 120 px at t = 0.25 gives 90, with no fade.
     */
    class HeaderCollapseAnimation extends Animation {
        int startHeight = 0;

        public HeaderCollapseAnimation() {
            startHeight = headerLayoutParams.height;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int eachMove = (int)(startHeight * (1.0f - interpolatedTime));
            setHeaderHeight(eachMove, false);
            super.applyTransformation(interpolatedTime, t);
        }
    }

    /**
     * Resizes the header, centres the balls in the visible part, and when calcDarkness is true
     * fades headerView in with the height.
     */
    private void setHeaderHeight(int height, boolean calcDarkness) {
        headerLayoutParams.height = height;
        headerLayout.requestLayout();

        int ballMargin = (int)getResources().getDimension(DimenRes.pull_to_refresh_ball_top_margin);
        // With ballMargin m, heights up to m put the balls above view at -m; taller ones use (h -
        // m) / 2 - m, capped at maxPullHeight, e.g. m 20, h 100, max 150 gives 20.
        if (height <= ballMargin) {
            ballLayoutParams.topMargin = 0 - ballMargin;
        } else if (height > ballMargin && height < maxPullHeight) {
            ballLayoutParams.topMargin = (height - ballMargin) / 2
                    - ballMargin;
        } else {
            ballLayoutParams.topMargin = (maxPullHeight - ballMargin) / 2
                    - ballMargin;
        }
        if (calcDarkness) {
            int tmpHeight = context.getResources().getDimensionPixelSize(DimenRes.pull_to_refresh_fade_start_height);
            // (h - fadeStart) / (headerHeight - fadeStart) clamped to 0..1, e.g. fadeStart 30,
            // headerHeight 90, h 60 gives 0.5; setAlpha only exists from API 11.
            float ratio = (1.0f * (height - tmpHeight) / (headerHeight - tmpHeight));

            ratio = ratio < 0.0f ? 0.0f : ratio;
            ratio = ratio > 1.0f ? 1.0f : ratio;
            if(Build.VERSION.SDK_INT >= 11) {
                headerView.setAlpha(ratio);
            }
        }
    }

    /**
     * Measures a view that is not attached: an unspecified parent width, and an exact height only
     * when the params give a positive one, otherwise unspecified so the natural height comes back.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }
    
    /**
     * Setting a listener is what turns pulling on.
     */
    public void setLoadListener(RefreshListener loadListener) {
        this.loadListener = loadListener;
        pullEnabled = true;
    }

    public void setHeaderClickListener(HeaderClickListener headerClickListener) {
        this.headerClickListener = headerClickListener;
    }

    public void setRefreshListener(RefreshListener listener) {
        setLoadListener(listener);
    }

    /** Shows or hides the pull-to-refresh header. */
    public void setRefreshHeaderVisibility(int visibility) {
        headerLayout.setVisibility(visibility);
    }

    public void setListAdapter(BaseAdapter adapter) {
        setMenuAdapter(adapter);
    }

    /**
     * Shows the adapter's rows under headers: a row whose header id differs from the row above
     * gets the provider's header view on top of it (none when the provider gives null).
     */
    public void setAdapter(BaseAdapter adapter, ListItemViewProvider headers) {
        setMenuAdapter(new HeaderAdapter(adapter, headers));
    }

    /**
     * Forwards everything to the wrapped adapter except getView, so data-set observers registered
     * with the list are notified by the inner adapter's changes.
     */
    private static final class HeaderAdapter extends BaseAdapter {
        private final BaseAdapter inner;
        private final ListItemViewProvider headers;

        HeaderAdapter(BaseAdapter inner, ListItemViewProvider headers) {
            this.inner = inner;
            this.headers = headers;
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public boolean isEnabled(int position) {
            return inner.isEnabled(position);
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            inner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            inner.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView only if it is a row built here, a LinearLayout tagged with
            // View[]; the tag holds the last header view in slot 0 and the last inner view in slot
            // 1, and these are passed back as convert views.
            LinearLayout row = convertView instanceof LinearLayout && convertView.getTag() instanceof View[]
                    ? (LinearLayout) convertView : null;
            View[] parts = row == null ? new View[2] : (View[]) row.getTag();
            if (row == null) {
                row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.VERTICAL);
                row.setTag(parts);
            }
            // Clears a recycled row so it is rebuilt from scratch.
            row.removeAllViews();
            View header = null;
            // A header is shown for position 0 and wherever getItemId2 differs from the row above,
            // e.g. ids 5, 5, 7 put headers at positions 0 and 2.
            if (headers != null && (position == 0 || headers.getItemId2(position) != headers.getItemId2(position - 1))) {
                header = headers.getView2(position, parts[0], row);
            }
            if (header != null) {
                parts[0] = header;
                row.addView(header);
            }
            // The inner adapter gets its own earlier view back for reuse.
            parts[1] = inner.getView(position, parts[1], row);
            row.addView(parts[1]);
            return row;
        }
    }
}
