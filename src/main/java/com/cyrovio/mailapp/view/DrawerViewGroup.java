/*
 * Slides a menu child in from the left edge over a content child, driven by drags, flings and
 * calls to openMenu or closeMenu. One value holds the position: the right margin in contentParams,
 * where 0 means closed and menuWidth means fully open. Touch handling and SlideAnimation both
 * write that margin and then lay the menu out at that offset themselves. onInterceptTouchEvent
 * decides whether a gesture belongs to the drawer, and onTouchEvent follows the drag. On release
 * it either snaps to an end through animateTo or calls resetState, which turns the final margin
 * back into state and the menu's enabled flags. onFinishInflate must run first, because it finds
 * both children.
 */
package com.cyrovio.mailapp.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.cyrovio.mailapp.IdRes;

public class DrawerViewGroup extends FrameLayout {
	private Context context;

	/**
	 * A horizontal fling faster than velocityThreshold opens the menu when rightward and closes it
	 * when leftward; e.g. with a threshold of 700, a velocityX of 900 opens, -900 closes and 400
	 * returns false, leaving the release to onTouchEvent.
	 */
	class SwipeListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			int thresholdVelocity = (int) velocityThreshold;
			if (velocityX > thresholdVelocity) {
				openMenu(null);
				return true;
			}

			if (velocityX < -thresholdVelocity) {
				closeMenu(null);
				return true;
			}

			return false;
		}

	}

	/**
	 * Moves the drawer position rather than transforming a view: each frame sets the margin to the
	 * value captured at construction plus distance times the interpolated time. The last frame has
	 * time 1.0, so the int cast lands exactly on the target, which lets resetState recognise a
	 * fully open or closed drawer.
	 */
	private class SlideAnimation extends Animation {
		int startMargin;

		int distance;

		public SlideAnimation(int dis) {
			distance = dis;
			startMargin = contentParams.rightMargin;
		}

		@SuppressLint("NewApi")
		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation transformation) {
			int deltaMargin = (int) (distance * interpolatedTime);
			contentParams.rightMargin = startMargin + deltaMargin;
			rightMargin = contentParams.rightMargin;
			// Content alpha runs from 1 when closed to 0.3 when open; e.g. a margin of 150 with a
			// menuWidth of 300 gives 1 - 0.7 * 0.5 = 0.65.
			if (alphaEnabled)
				contentView.setAlpha(1 - 0.7f * rightMargin / menuWidth);

			// Laying the menu out directly moves it without a layout pass, with its right edge at
			// the margin; a margin of 0 puts it at -menuWidth..0, off-screen.
			View menuView = DrawerViewGroup.this.menuView;
			menuView.layout(rightMargin - menuWidth, 0, rightMargin,
					contentHeight);
		}
	}

	private class AnimationEndListener implements Animation.AnimationListener {
		DrawerListener listener;

		public AnimationEndListener(DrawerListener l) {
			listener = l;
		}

		public void onAnimationEnd(Animation arg0) {
			// resetState must come before the callback check so that state reflects the margin the
			// animation stopped on.
			resetState();

			if (listener != null) {
				// The end state picks the callback: onOpened when the menu ended open, onClosed
				// when it ended closed. A null listener gets no callback.
				if (state == STATE_MENU_OPENED) {
					listener.onOpened();
				} else {
					listener.onClosed();
				}
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}

	/** The same callback as DrawerListener, under the name the drawer layout uses. */
	public interface DrawerCallback extends DrawerListener {
	}

	public interface DrawerListener {
		/**
		 * 打开菜单的动画结束时回调此事件。
		 */
		void onOpened();

		/**
		 * 关闭菜单的动画结束时回调此事件；调用closeMenu时若菜单未打开也会立即回调。
		 */
		void onClosed();
	}

	/**
	 * downY is where the gesture went down, used in the intercept slope test; lastY is the
	 * previous event's y, used to detect vertical movement.
	 */
	float downY, lastY;
	private GestureDetector gestureDetector;
	private View contentView;
	private View menuView;
	/**
	 * Amount taken off the available width when the menu is measured, so the menu is that much
	 * narrower than the drawer.
	 */
	int switchWidth = 0;
	/**
	 * Working copy of the menu margin during touch and animation; onTouchEvent reads it again from
	 * contentParams on every event.
	 */
	int rightMargin = 0;
	/**
	 * Margin at the start of the gesture (menuWidth if open, 0 if closed); the release compares
	 * against it to see how far the drag went.
	 */
	private int touchStartMargin;
	private int menuWidth;
	/**
	 * The 90 here is raw pixels and holds for the constructors that do not read attributes; the
	 * attribute constructor replaces it with 90dp.
	 */
	private int slideThreshold = 90;// 松开时滑动的距离阈值
	/**
	 * Holds the menu view's layout params (see onFinishInflate); its rightMargin is the drawer
	 * position.
	 */
	FrameLayout.LayoutParams contentParams;
	/**
	 * Width of the strip along the left edge where a touch-down on the content can start opening
	 * the menu.
	 */
	private int maxRange;
	private int animationDuration;// 动画时长
	private DrawerViewGroup.DrawerListener defaultListener;
	/**
	 * consumed is what both touch methods return; moved marks a y change of at least 0.8 px
	 * between events, so a release without it counts as a tap.
	 */
	boolean consumed = false;
	boolean moved = false;
	private float velocityThreshold;// 滑动的速度约束
	boolean alphaEnabled = false;// 透明度
	/**
	 * onTouchEvent follows moves only while tracking is true; while menuEnabled is false the
	 * interceptor ignores every event after the down.
	 */
	boolean tracking = false;
	boolean menuEnabled = false;
	/**
	 * Measured content height, used as the menu's bottom when it is laid out outside onLayout.
	 */
	int contentHeight;
	/**
	 * Drawer states.
	 */
	private static final int STATE_MENU_OPENED = 1;
	/**
	 * A partly open drawer keeps whichever state was set last, because resetState changes state
	 * only at a margin of 0 or menuWidth.
	 */
	private static final int STATE_CONTENT_OPENED = STATE_MENU_OPENED << 1;

	private int state;

	/** 控制 onLayout 与 onMeasure 中是否处理菜单视图 */
	private boolean firstLayout = true;

	private boolean touchEnabled = true;

	public DrawerViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Reads raw attribute values with a null namespace; a missing or unparsable value falls back
	 * to 250 ms, 255dp, 40dp, 30dp or 90dp, with dp converted to pixels. The other constructors
	 * skip this step, so duration, velocity threshold, switch width and edge range stay zero.
	 */
	public DrawerViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		animationDuration = attrs.getAttributeIntValue(null,
				"animation_duration", 250);
		float tempThreshold = readDimension(context, attrs,
				"threshold_velocity");
		if (tempThreshold == -1) {
			tempThreshold = dpToPx(context, 255);
		}
		velocityThreshold = tempThreshold;
		float tempSwitch = readDimension(context, attrs, "switch_width");
		if (tempSwitch == -1) {
			tempSwitch = dpToPx(context, 40);
		}
		switchWidth = (int) tempSwitch;
		float tempRange = readDimension(context, attrs, "max_range");
		if (tempRange == -1) {
			tempRange = dpToPx(context, 30);
		}
		maxRange = (int) tempRange;
		float tempThresholdSlide = readDimension(context, attrs,
				"threshold_slide");
		if (tempThresholdSlide == -1) {
			tempThresholdSlide = dpToPx(context, 90);
		}
		slideThreshold = (int) tempThresholdSlide;
		init(context);
	}

	/**
	 * Parses the number before a "dip", "px" or "dp" suffix. dip and dp go through dpToPx, and px
	 * is truncated, so "12.7px" gives 12 and "20dip" at density 2 gives 40. Any other form yields
	 * -1, which callers read as "use the default", so an explicit -1px also falls back.
	 */
	private int readDimension(Context context, AttributeSet attr, String name) {
		String value = attr.getAttributeValue(null, name);
		if (value == null)
			return -1;
		if (value.contains("dip"))
			return dpToPx(context,
					Float.parseFloat(value.substring(0, value.indexOf("dip"))));
		if (value.contains("px"))
			return (int) Float.parseFloat(value.substring(0, value
					.indexOf("px")));
		if (value.contains("dp"))
			return dpToPx(context,
					Float.parseFloat(value.substring(0, value.indexOf("dp"))));
		return -1;
	}

	public DrawerViewGroup(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		gestureDetector = new GestureDetector(this.context, new SwipeListener());
		// View.setAlpha exists from Honeycomb on, so content fading is only switched on there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			alphaEnabled = true;
		}
	}

	/**
	 * True for any margin strictly between the two ends, which is when a release needs an
	 * animation to settle.
	 */
	private boolean isPartiallyOpen() {
		return contentParams.rightMargin != 0
				&& contentParams.rightMargin != menuWidth;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!touchEnabled)
			return false;

		float x = ev.getX();
		float y = ev.getY();
		lastY = y;
		// On down, an open drawer takes any touch outside the menu at once. A closed drawer starts
		// tracking only for a touch within maxRange of the left edge; with a 30 px range, a down
		// at x=20 can open the menu and one at x=200 cannot.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = x;
			downY = y;
			if (state == STATE_MENU_OPENED) {
				touchStartMargin = menuWidth;
			} else if (state == STATE_CONTENT_OPENED) {
				touchStartMargin = 0;
			}
			consumed = false;
			if (state == STATE_MENU_OPENED) {
				if (!isTouchInside(menuView, ev)) {
					setMenuEnabled(true);
					setTracking(true);
					return true;
				}
			} else if (state == STATE_CONTENT_OPENED) {
				if (isTouchInside(contentView, ev)
						&& 0.0f <= x
						&& x <= maxRange) {
					setMenuEnabled(true);
					setTracking(true);
				}
			}

			if (!menuEnabled)
				return false;
		} else {
			if (!menuEnabled)
				return false;

			// After the down, the drawer takes the gesture only when it moves at least 5 px across
			// and at least 1.5 times its vertical travel; e.g. dX 12, dY 6 intercepts, but dX 12,
			// dY 10 does not, so the child can scroll.
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				float dX = Math.abs(x - downX);
				float dY = Math.abs(y - downY);
				if (dX < 1.5 * dY || dX < 5) {
					consumed = false;
				} else {
					consumed = true;
				}
			} else {
				// Up or cancel ends tracking without intercepting.
				tracking = false;
				consumed = false;
			}
		}

		return consumed;
	}

	float downX;

	/**
	 * Animates from the current margin, so it also completes a partly open drawer.
	 */
	public void openMenu(DrawerViewGroup.DrawerListener listener) {
		if (listener == null)
			listener = defaultListener;
		// With a null listener, defaultListener is used; nothing sets it, so then no callback fires.
		animateTo(menuWidth, contentParams.rightMargin, listener);
	}

	/**
	 * The menu is placed at its current margin offset and the content fills the whole view.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (firstLayout) {
			View menuView = DrawerViewGroup.this.menuView;
			menuView.layout(rightMargin - menuWidth, 0, rightMargin, b - t);
		}
		contentView.layout(0, 0, r - l, b - t);
		firstLayout = true;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchEnabled)
			return false;
		float x = event.getX();
		float y = event.getY();
		// downX is reset to x at the end of every event, so dX is the step since the previous
		// event, not since the down.
		float dX = x - downX;

		rightMargin = contentParams.rightMargin;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchStartMargin = rightMargin;
			if (state == STATE_MENU_OPENED) {
				touchStartMargin = menuWidth;
			} else if (state == STATE_CONTENT_OPENED) {
				touchStartMargin = 0;
			}
			consumed = true;
		} else {
			// A recognised fling has already started openMenu or closeMenu through SwipeListener,
			// so the event is not also applied as a drag.
			if (gestureDetector.onTouchEvent(event)) {
				return false;
			}

			if (!tracking)
				return false;

			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (Math.abs(lastY - y) >= 0.8)
					moved = true;
				rightMargin = Math.round(rightMargin + dX);
				// A step that would leave [0, menuWidth] is dropped, not clamped; e.g. a margin of
				// 290 of 300 plus a dX of 20 stays at 290.
				if (rightMargin >= 0 && rightMargin <= menuWidth) {
					contentParams.rightMargin = rightMargin;
					if (alphaEnabled)
						contentView.setAlpha(1 - 0.7f * rightMargin / menuWidth);
					View menuView = DrawerViewGroup.this.menuView;
					menuView.layout(rightMargin - menuWidth, 0, rightMargin,
							contentHeight);
				}
				consumed = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				float distance = rightMargin - touchStartMargin;
				// With the menu open, a release with no vertical movement and no net horizontal
				// change counts as a tap and closes the menu.
				if (state == STATE_MENU_OPENED && !moved && distance == 0) {
					DrawerViewGroup.this.closeMenu(null);
					tracking = false;
					moved = false;
					return true;
				}
				// Example with menuWidth 300 and slideThreshold 90: opening from 0 and releasing
				// at 120 gives a distance of 120, so it animates to 300. Releasing at 60 snaps
				// back to 0. Closing from 300 and releasing at 250 gives -50, so it returns to
				// 300.
				if (isPartiallyOpen()) {
					if (distance > 0) {
						if (distance >= slideThreshold) {
							animateTo(menuWidth, rightMargin, null);
						} else {
							animateTo(0, rightMargin, null);
						}
					} else if (distance < 0) {
						if (distance <= -slideThreshold) {
							animateTo(0, rightMargin, null);
						} else if (distance < 0) {
							animateTo(menuWidth, rightMargin, null);
						}
					}
				} else {
					// At an end no animation runs, so the state is refreshed here directly.
					resetState();
				}
				tracking = false;
				moved = false;

				consumed = true;
			}
		}
		lastY = y;
		downX = x;
		return consumed;
	}

	public void setTracking(boolean b) {
		tracking = b;
	}

	public void setMenuEnabled(boolean menuEnabled) {
		this.menuEnabled = menuEnabled;
	}

	/**
	 * The child's hit rectangle is in this view's coordinates, the same space as the event, so the
	 * test holds for direct children.
	 */
	public static boolean isTouchInside(View view,
			MotionEvent event) {
		int startX = (int) event.getX();
		int startY = (int) event.getY();
		Rect rect = new Rect();
		view.getHitRect(rect);
		return rect.contains(startX, startY);
	}

	/**
	 * Rounds to the nearest pixel; e.g. 40dp at density 1.5 gives 60 + 0.5, which truncates to 60.
	 */
	private int dpToPx(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * The second parameter is the starting margin; the animation covers toMargin minus it. It runs
	 * on the menu view so that applyTransformation drives the margin each frame, and the listener
	 * then fires through AnimationEndListener.
	 */
	private void animateTo(int toMargin, int leftMargin,
			DrawerViewGroup.DrawerListener listener) {
		DrawerViewGroup.SlideAnimation animation = new DrawerViewGroup.SlideAnimation(
				toMargin - leftMargin);
		animation.setDuration(animationDuration);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setAnimationListener(new DrawerViewGroup.AnimationEndListener(
				listener));
		menuView.startAnimation(animation);
	}

	/**
	 * Maps the margin back to a state. When closed, the menu view is disabled and the interceptor
	 * ignores events after a down that did not start a drag.
	 */
	private void resetState() {
		tracking = false;
		moved = false;
		if (contentParams.rightMargin == 0) {
			state = STATE_CONTENT_OPENED;
			menuEnabled = false;
			menuView.setEnabled(false);
		} else if (contentParams.rightMargin == menuWidth) {
			state = STATE_MENU_OPENED;
			menuEnabled = true;
			menuView.setEnabled(true);
		}
	}

	/**
	 * Counts any margin above 0, partly open included.
	 */
	public boolean isOpen() {
		return contentParams.rightMargin > 0;
	}

	public void closeMenu(DrawerViewGroup.DrawerListener listener) {
		if (!isOpen() && listener != null)
			listener.onClosed();
		animateTo(0, contentParams.rightMargin, listener);
	}

	/**
	 * Both children are found by id. contentParams is taken from the menu, and the drawer starts
	 * closed.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		menuView = findViewById(IdRes.drawer_menu);
		contentView = findViewById(IdRes.drawer_content);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentView
				.getLayoutParams();
		contentParams = (FrameLayout.LayoutParams) menuView.getLayoutParams();

		state = STATE_CONTENT_OPENED;
	}

	/**
	 * In MeasureSpec the UNSPECIFIED mode bits are zero, so makeMeasureSpec(switchWidth,
	 * UNSPECIFIED) equals switchWidth, and subtracting it shrinks the size but keeps the mode. For
	 * example, EXACTLY 1080 minus 40 offers the menu EXACTLY 1040; other children get the full
	 * spec.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int childCount = getChildCount();
		View childView = null;
		for (int i = 0; i < childCount; i++) {
			childView = getChildAt(i);
			if (childView == this.menuView) {
				if (firstLayout) {
					childView
							.measure(
									widthMeasureSpec
											- MeasureSpec.makeMeasureSpec(
													this.switchWidth,
													MeasureSpec.UNSPECIFIED),
									heightMeasureSpec);
					menuWidth = this.menuView.getMeasuredWidth();
				}
			} else {
				childView.measure(widthMeasureSpec, heightMeasureSpec);
			}

		}
		int contentWidth = this.contentView.getMeasuredWidth();
		contentHeight = this.contentView.getMeasuredHeight();
	}

}
