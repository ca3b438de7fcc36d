/*
 * A pull-down header for an ExpandableListView, plus helpers for animating group expansion.
 * onTouchEvent drives a four-state machine (DONE, PULL_TO_REFRESH, RELEASE_REFRESH, REFRESHING)
 * while the list is at its first row, and stretches the header through the shared
 * headerLayoutParams. Releasing past the threshold enters REFRESHING, which immediately resets to
 * DONE, collapses the header, disables pulling, shows the search bar and then notifies the
 * listener. hideSearchBar turns pulling back on. Pulling stays off until setOnRefreshListener or
 * setRefreshEnabled(true) is called.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.activity.MessagePolymerizationActivity;
import com.cyrovio.mailapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉刷新列表组件
 */
public class PullToRefreshExpandListView extends ExpandableListView implements AbsListView.OnScrollListener {
	private String logTag = "PullToRefreshExpandListView";
	private Context context = null;
	private LayoutInflater inflater = null;

	/** 头部View */
	private FrameLayout headerView;
	/** 头部容器布局 */
	private LinearLayout headerContainer;
	/**
	 * Shared by setHeaderHeight and CollapseAnimation; its height is always the base
	 * pull_refresh_view_height2 plus the current pull offset.
	 */
	private LinearLayout.LayoutParams headerLayoutParams = null;
	/** 状态文字View */
	private TextView statusText;
	/** 搜索bar */
	private View searchBar;
	/** 标题 */
	private TextView titleView;
	/** 搜索区域 */
	private View searchInputArea;
	/** 搜索显示框 */
	private EditText searchInput;
	/** 搜索图标 */
	private ImageView searchIcon;
	/**
	 * Set only in setAdapter; expandGroupWithAnimation dereferences it, so an adapter must be set
	 * before that method is called.
	 */
	private MessagePolymerizationActivity.MessageGroupAdapter listAdapter;
	private OnRefreshListener refreshListener;
	/** 是否拉动过 */
	private boolean isPullRecorded;
	/** 是否响应松开刷新事件中 */
	private boolean isReleasing;
	/** 是否可以下拉刷新 */
	private boolean refreshEnabled;
	/** 下拉刷新头部高度 */
	private int refreshViewHeight;
	/** 触发松开刷新的下拉距离 */
	private int refreshThreshold;
	/**
	 * Caps how far the header can grow in RELEASE_REFRESH; a screen-width pixel count is used as
	 * that limit.
	 */
	private int screenWidth;
	/** 在刷新中，时候的头部的高度 */
	private int refreshingHeight;
	/** 刷新状态 */
	private int refreshState;
	/** 按下时的Y坐标 */
	private int startY;
	/** 第一行位置 */
	private int firstVisiblePosition;
	private final static int DONE = 0;// 刷新初始化
	private final static int PULL_TO_REFRESH = 1;// 下拉刷新
	private final static int RELEASE_REFRESH = 2;// 松开刷新
	private final static int REFRESHING = 3;// 刷新中

	public PullToRefreshExpandListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * 更改头部刷新状态视图
	 */
	private void updateHeaderState() {
		// Only DONE and REFRESHING change layout; the two pull states just swap the status text.
		switch (refreshState) {
		case DONE:
			Log.v(logTag, "当前状态，done");
			collapseHeader();
			break;
		case PULL_TO_REFRESH:
			if (isReleasing) {
				isReleasing = false;
			}
			statusText.setText(context.getResources().getString(R.string.messagepolymerization_status_below));
			Log.v(logTag, "当前状态，下拉刷新");
			break;
		case RELEASE_REFRESH:
			statusText.setText(context.getResources().getString(R.string.messagepolymerization_status_relast));
			Log.v(logTag, "当前状态，松开刷新");
			break;
		case REFRESHING:
			Log.v(logTag, "当前状态，刷新中");
			// showSearchBar calls resetRefreshState, so refreshState is already DONE and the
			// header collapsing by the time this returns.
			showSearchBar();
			break;
		default:
			break;
		}
	}

	/**
	 * 通知刷新监听
	 */
	private void notifyRefreshListener() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	private void collapseHeader() {
		CollapseAnimation collapseAnimation = new CollapseAnimation();
		// Duration scales with the current header height, e.g. a height of 150 px with
		// refreshViewHeight 100 px gives 150 * 300 / 100 = 450 ms.
		collapseAnimation.setDuration((int) (headerLayoutParams.height * 300.0F / refreshViewHeight));
		collapseAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Resets refreshState once the header reaches its base height, even if the state
				// was already DONE.
				headerContainer.clearAnimation();
				// 执行结束以后，进入默认状态
				refreshState = DONE;
			}
		});
		headerContainer.startAnimation(collapseAnimation);
	}

	/**
	 * 隐藏搜索bar
	 */
	public void hideSearchBar() {
		// Re-enabling also makes headerContainer visible again, so pulling works once the bar is
		// gone.
		setRefreshEnabled(true);
		searchBar.setVisibility(View.GONE);
		CommonUtils.hideSoftInput(context, searchInput);
	}

	/**
	 * 显示搜索bar
	 */
	public void showSearchBar() {
		// Order matters: the state is reset and the header collapsed before
		// setRefreshEnabled(false) hides the container.
		resetRefreshState();
		setRefreshEnabled(false);
		searchBar.setVisibility(View.VISIBLE);
		searchInput.setText("");
		searchInput.requestFocus();
		// The keyboard is requested after 500 ms, after the focus change and visibility change
		// have been applied.
		searchInput.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 唤起软键盘
				CommonUtils.showSoftInput2(context, searchInput);
			}
		}, 500);
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}

	@Override
	public void onScroll(AbsListView arg0, int firstVisibleItem, int arg2, int arg3) {
		// Overwritten on every touch event by getFirstVisiblePosition, so the touch logic reads
		// the live value.
		firstVisiblePosition = firstVisibleItem;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		firstVisiblePosition = getFirstVisiblePosition();
		if (refreshEnabled) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A pull is anchored only when the list shows its first row; startY is the
				// reference for every later move.
				if (firstVisiblePosition == 0 && !isPullRecorded) {
					isPullRecorded = true;
					startY = (int) event.getY();
					Log.v(logTag, "在down时候记录当前位置");
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Clearing these means the next gesture records a fresh startY instead of reusing
				// this one.
				isPullRecorded = false;
				isReleasing = false;
				if (refreshState != REFRESHING) {
					if (refreshState == PULL_TO_REFRESH) {
						refreshState = DONE;
						updateHeaderState();
						Log.v(logTag, "由下拉刷新状态，到done状态");
					}
					if (refreshState == RELEASE_REFRESH) {
						refreshState = REFRESHING;
						updateHeaderState();
						// By now updateHeaderState has already reset the state to DONE and hidden
						// the header, so the listener runs with pulling disabled.
						notifyRefreshListener();
						Log.v(logTag, "由松开刷新状态，到done状态");
					}

				}
				break;
			case MotionEvent.ACTION_MOVE:
				int tmpY = (int) event.getY();
				// A drag that started mid-list gets its anchor here once the list reaches its
				// first row.
				if (!isPullRecorded && firstVisiblePosition == 0) {
					Log.v(logTag, "在move时候记录下位置");
					isPullRecorded = true;
					startY = tmpY;
				}

				if (refreshState != REFRESHING && isPullRecorded) {
					// Finger travel is halved, e.g. a 200 px drag stretches the header by 100 px;
					// if the threshold were 80 px that drag would enter RELEASE_REFRESH.
					int touchY = (tmpY - startY) / 2;
					if (refreshState == RELEASE_REFRESH) {
						// Keeps the list pinned to its top while the header is being stretched,
						// since super.onTouchEvent still scrolls.
						setSelection(0);
						// The blocks below are separate ifs, so a state set here is checked again
						// by the later blocks within the same event; dragging back above startY
						// drops straight to DONE.
						if (touchY < refreshThreshold && tmpY - startY > 0) {
							refreshState = PULL_TO_REFRESH;
							updateHeaderState();
							Log.v(logTag, "由松开刷新状态转变到下拉刷新状态");
						} else if (tmpY - startY <= 0) {
							refreshState = DONE;
							updateHeaderState();
							Log.v(logTag, "由松开刷新状态转变到done状态");
						}
					}
					if (refreshState == PULL_TO_REFRESH) {
						setSelection(0);
						if (touchY >= refreshThreshold) {
							refreshState = RELEASE_REFRESH;
							isReleasing = true;
							updateHeaderState();
							Log.v(logTag, "由done或者下拉刷新状态转变到松开刷新");
						} else if (tmpY - startY <= 0) {
							refreshState = DONE;
							updateHeaderState();
							Log.v(logTag, "由DOne或者下拉刷新状态转变到done状态");
						}
					}
					// Any downward move from DONE starts a pull, and the same event then sets the
					// header height below.
					if (refreshState == DONE && tmpY - startY > 0) {
						refreshState = PULL_TO_REFRESH;
						updateHeaderState();
					}

					// 更新头部高度
					if (refreshState == PULL_TO_REFRESH) {
						setHeaderHeight(touchY, true);
					}

					// Beyond screenWidth the header stops growing but the state stays
					// RELEASE_REFRESH.
					if (refreshState == RELEASE_REFRESH && touchY <= screenWidth) {
						setHeaderHeight(touchY, true);
					}
				}
				break;
			default:
				break;
			}
		}

		// Every event still reaches the list, so normal scrolling and clicks keep working
		// alongside the pull logic.
		return super.onTouchEvent(event);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		// The base adapter is installed before the type check; a wrong type throws only after
		// that.
		super.setAdapter(adapter);
		if (!(adapter instanceof MessagePolymerizationActivity.MessageGroupAdapter)) {
			throw new ClassCastException(adapter.toString() + " must implement PolymerzationListAdapter");
		}
		this.listAdapter = (MessagePolymerizationActivity.MessageGroupAdapter) adapter;
		// Gives the adapter a back-reference to this list.
		this.listAdapter.setListView(this);
	}

	public String getSearchText() {
		return searchInput.getText().toString();
	}

	public boolean isSearchBarVisible() {
		return searchBar.getVisibility() == View.VISIBLE;
	}

	public void resetRefreshState() {
		refreshState = DONE;
		updateHeaderState();
	}

	/**
	 * Inflates the header, measures it to derive the pull sizes, and adds it as a non-selectable
	 * header row with pulling initially off.
	 */
	private void init(Context context) {
		this.context = context;
		this.setCacheColorHint(context.getResources().getColor(android.R.color.transparent));
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.headerView = (FrameLayout) inflater.inflate(R.layout.messagepolymerization_fl_pullrefresh_header, null);
		this.headerContainer = (LinearLayout) headerView.findViewById(R.id.header_container);
		this.statusText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);

		this.searchBar = headerView.findViewById(R.id.search_bar);
		titleView = (TextView) headerView.findViewById(R.id.title);
		searchInputArea = headerView.findViewById(R.id.search_input_area);
		this.searchInput = (EditText) headerView.findViewById(R.id.search_input);
		searchIcon = (ImageView) headerView.findViewById(R.id.search_icon);
		// 测量可视控件，获取控件的宽度和高度
		measureView(headerContainer);
		this.refreshViewHeight = headerContainer.getMeasuredHeight();
		int refreshHeight = getResources().getDimensionPixelSize(R.dimen.pull_refresh_view_height1);
		// refreshViewHeight is the larger of the measured header height and
		// pull_refresh_view_height1; that dimension alone is the release threshold.
		this.refreshViewHeight = this.refreshViewHeight >= refreshHeight ? this.refreshViewHeight : refreshHeight;
		this.refreshThreshold = refreshHeight;
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		this.refreshingHeight = getResources().getDimensionPixelSize(R.dimen.pull_refresh_view_height3);
		Log.v(logTag, "mRefreshViewHeight : " + refreshViewHeight + "  mRefreshHeight : " + refreshThreshold + "  mRefreshingViewHeight : " + refreshingHeight);

		// The header starts at the base pull_refresh_view_height2, which setHeaderHeight and
		// CollapseAnimation add their offsets to.
		headerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, getResources().getDimensionPixelSize(R.dimen.pull_refresh_view_height2));
		headerContainer.setLayoutParams(headerLayoutParams);
		headerView.invalidate();

		addHeaderView(headerView, null, false);
		setOnScrollListener(this);
		refreshState = DONE;
		refreshEnabled = false;

		// Tapping anywhere in the input area focuses the field and raises the keyboard.
		this.searchInputArea.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchInput.requestFocus();
				CommonUtils.showSoftInput2(context, searchInput);
			}
		});
	}

	public void setSearchIconClickListener(OnClickListener listener) {
		this.searchIcon.setOnClickListener(listener);
	}

	public void addSearchTextWatcher(TextWatcher watcher) {
		this.searchInput.addTextChangedListener(watcher);
	}

	public void setTitle(String title) {
		this.titleView.setText(title);
	}

	private void setHeaderHeight(int touchY, boolean animation) {
		// Sets height to base plus offset and requests layout, so an offset of 0 returns the
		// header to its base height.
		headerLayoutParams.height = touchY + getResources().getDimensionPixelSize(R.dimen.pull_refresh_view_height2);
		headerContainer.requestLayout();
	}

	/**
	 * 测量可视控件
	 * 
	 * @param child
	 */
	private void measureView(View child) {
		// Header views inflated with a null parent usually lack layout params, hence the
		// fill-width/wrap-height default.
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		}

		// A zero parent spec is passed, so the width is not limited by any parent.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// A positive fixed height is measured exactly; otherwise UNSPECIFIED lets the view report
		// its natural height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * 抽象刷新接口
	 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * 设置刷新监听
	 * 
	 * @param refreshListener
	 */
	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		// Setting a listener also enables pulling as a side effect.
		refreshEnabled = true;
	}

	/**
	 * 设置是否能下拉刷新，并显示或隐藏头部容器
	 */
	public synchronized void setRefreshEnabled(boolean enabled) {
		// Disabling hides headerContainer, so the pull area also disappears from the list.
		refreshEnabled = enabled;
		if (enabled) {
			headerContainer.setVisibility(View.VISIBLE);
		} else {
			headerContainer.setVisibility(View.GONE);
		}
	}

	// The header is the quick-reply pane of the grouped reading screen: pulling the list down
	// shows it, its title names whom the reply goes to and its input holds the reply.

	public interface OnPullListener {
		void onPull();
	}

	/**
	 * Wraps the pull callback as the refresh listener, replacing any earlier one and enabling
	 * pulling.
	 */
	public void setOnPullListener(final OnPullListener pullListener) {
		setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				pullListener.onPull();
			}
		});
	}

	public void setPullEnabled(boolean enabled) {
		setRefreshEnabled(enabled);
	}

	public boolean isReplyShowing() {
		return isSearchBarVisible();
	}

	public void hideReply() {
		hideSearchBar();
	}

	public void setReplyTarget(String target) {
		setTitle(target);
	}

	public String getReplyText() {
		return getSearchText();
	}

	public void setOnWriteClickListener(OnClickListener listener) {
		setSearchIconClickListener(listener);
	}

	public void addReplyTextWatcher(TextWatcher watcher) {
		addSearchTextWatcher(watcher);
	}

	/** Shows the group at the top of the list. */
	public void scrollToGroup(int groupPosition) {
		// Selecting the group scrolls the list so that group sits at the top.
		setSelectedGroup(groupPosition);
	}

	/**
	 * 将头部高度从当前值收合到初始高度
	 */
	class CollapseAnimation extends Animation {
		int startHeight = 0;

		public CollapseAnimation() {
			// Records only the pull offset above the base height, so the animation shrinks that
			// offset to zero.
			startHeight = headerLayoutParams.height - getResources().getDimensionPixelSize(R.dimen.pull_refresh_view_height2);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear shrink, e.g. an offset of 120 px at interpolatedTime 0.25 becomes 90 px; at
			// 1.0 the header is back to its base height.
			setHeaderHeight((int) (startHeight * (1 - interpolatedTime)), false);
			super.applyTransformation(interpolatedTime, t);
		}

	}

	/*--------------获取动画时长------------*/
	public int getAnimationDuration() {
		// The same 300 figure is used as the collapse duration scale in collapseHeader.
		return 300;
	}

	/**
	 * Chooses between expanding without animation and expanding from a zero child height, based on
	 * where the group row sits.
	 */
	public void expandGroupWithAnimation(int groupPosition) {
		Log.d(logTag, " getGroupCount: " + listAdapter.getGroupCount());
		long packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
		int flatListPosition = getFlatListPosition(packedPosition);
		// -1 means the group has no flat position, in which case the animated path below is used.
		if (flatListPosition != -1) {
			boolean needToCollapseFirst = true;
			int indexInList = flatListPosition - getFirstVisiblePosition();
			Log.d(logTag, "expandGroupWithAnimation getChildCount: " + getChildCount());
			// The row must be on screen, and its bottom must reach or pass the list's bottom, to
			// skip the animation.
			if (indexInList >= 0 && indexInList < getChildCount() && getChildAt(indexInList).getBottom() >= getBottom()) {
				needToCollapseFirst = false;
			} else {
				needToCollapseFirst = true;
			}

			if (!needToCollapseFirst) {
				listAdapter.resetCollapsedHeight(groupPosition);
				expandGroup(groupPosition);
				return;
			}
		}

		// Passes 0 to the adapter's setChildExpandState before expanding; this path is also used
		// when the row is off screen.
		listAdapter.setChildExpandState(groupPosition, 0);
		expandGroup(groupPosition);
	}

	/**
	 * Per-group record; currentHeight stays -1 until an ExpandAnimation writes a height into it.
	 */
	public static class GroupState {
		/**
		 * 是否展开
		 */
		public boolean expanded = false;
		/**
		 * 是否正在动画
		 */
		public boolean animating = false;
		/**
		 * 高度
		 */
		public int currentHeight = -1;

		/**
		 * groupindex
		 */
		public int groupIndex;

	}

	/**
	 * 展开动画
	 */
	public static class ExpandAnimation extends Animation {
		private int startHeight;
		private int heightDelta;
		private View targetView;
		private GroupState groupState;

		public ExpandAnimation(View targetView, int start, int end, GroupState groupState) {
			startHeight = start;
			heightDelta = end - start;
			this.targetView = targetView;
			this.groupState = groupState;

			// 手动设置初始值
			targetView.getLayoutParams().height = startHeight;
			targetView.requestLayout();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// Intermediate frames round down, e.g. start 0 and end 101 at 0.5 gives 50; the final
			// frame sets the exact end height so truncation cannot leave it short.
			if (interpolatedTime < 1.0f) {
				int newHeight = startHeight + (int) (heightDelta * interpolatedTime);
				targetView.getLayoutParams().height = newHeight;
				// Mirrored into GroupState each frame so its holder sees the height last applied.
				groupState.currentHeight = newHeight;
				targetView.requestLayout();

			} else {
				int newHeight = startHeight + heightDelta;
				targetView.getLayoutParams().height = newHeight;
				groupState.currentHeight = newHeight;
				targetView.requestLayout();

			}
		}
	}

	/**
	 * Draws a list of views stacked vertically without adding them as real children, so they never
	 * take part in the hierarchy or receive events.
	 */
	public static class DummyView extends View {
		private List<View> childViews = new ArrayList<View>();
		private int dividerWidth, dividerHeight;
		private Drawable divider;

		public DummyView(Context context) {
			super(context);
		}

		public void addChildView(View v) {
			// Uses this view's current width and the child's measured height, so the child must be
			// measured before being added.
			v.layout(0, 0, getWidth(), v.getMeasuredHeight());
			childViews.add(v);
		}

		@Override
		public void dispatchDraw(Canvas canvas) {
			canvas.save();

			if (divider != null) {
				divider.setBounds(0, 0, dividerWidth, dividerHeight);
			}

			// Each child is clipped to its measured height and the canvas is moved down by that
			// height, e.g. children of 40 and 60 px draw at y 0 and y 40.
			for (int i = 0, N = childViews.size(); i < N; i++) {
				View childView = childViews.get(i);

				canvas.save();
				canvas.clipRect(0, 0, getWidth(), childView.getMeasuredHeight());
				childView.draw(canvas);
				canvas.restore();
				if (divider != null) {
					divider.draw(canvas);
					canvas.translate(0, dividerHeight);
				}

				canvas.translate(0, childView.getMeasuredHeight());

			}

			// Undoes every translation made in the loop.
			canvas.restore();
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);

			for (int i = 0, N = childViews.size(); i < N; i++) {
				View v = childViews.get(i);
				// Places each child at the given top-left corner with its measured size.
				v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
			}
		}

		public void clearViews() {
			childViews.clear();
		}

		/**
		 * Alias of addChildView; clearFakeViews likewise delegates to clearViews.
		 */
		public void addFakeView(View v) {
			addChildView(v);
		}

		public void clearFakeViews() {
			clearViews();
		}

	}
}
