/*
 * Lets the user drag a scroll view past its top or bottom edge to trigger a page change. The drag
 * offsets the scroll view's drawing and flips an arrow once half the finger travel passes a
 * threshold. On release it either plays a slide of content, scroll view and header or footer, or
 * springs back. init must be called after the child views exist and before any touch arrives,
 * because the constructors only set up the base layout. onTouchEvent records which edges the
 * scroll view touches at ACTION_DOWN, fixes the pull direction on the first move, and keeps
 * pullOffset, pullState and offsetApplied for drawChild to read.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cyrovio.mailapp.R;

public class MailPullView extends RelativeLayout {
	private boolean pullingDown = false, pullingUp = false;
	private boolean firstMove = true;
	private float downY = 0, downX = 0;

	/**
	 * This is only a default; init replaces it with a value built from dp and a dimension
	 * resource, and it is compared against half the finger travel.
	 */
	private int pullThreshold = 130;
	/**
	 * Set on each pull move and cleared by drawChild after one draw, so the scroll view is drawn
	 * offset only on the frame a move requested.
	 */
	boolean offsetApplied = false;
	ToggleScrollView scrollView;
	View contentView, headerView, footerView;
	private ImageView pullDownArrowView, pullUpArrowView;
	private TextView pullDownTextView, pullUpTextView;
	private Animation contentSlideDownAnimation;
	private Animation contentSlideUpAnimation;
	private Animation scrollSlideUpAnimation;
	private Animation scrollSlideDownAnimation;
	private Animation.AnimationListener pullDownAnimationListener;
	private Animation.AnimationListener pullUpAnimationListener;
	private RotateAnimation pullUpArrowUpAnimation,	pullUpArrowDownAnimation;
	/**
	 * Vertical translation of the scroll view in pixels: zero or positive when pulling down, zero
	 * or negative when pulling up.
	 */
	float pullOffset = 0;
	/*
	 * Scroll view state:
	 * 1 - at top
	 * 2 - at bottom
	 * 3 - at top and bottom
	 * 4 - neither top nor bottom
	 */
	int scrollState = 4;
	/*
	 * Pull states:
	 * 99 - normal
	 * 100 - ready
	 */
	int stateNormal = 99;
	int stateReady = 100;
	/**
	 * Becomes stateReady once the pull reaches pullThreshold and returns to stateNormal below it;
	 * a release plays a transition only in stateReady.
	 */
	int pullState = stateNormal;
	/**
	 * While set, onTouchEvent consumes every event without any effect.
	 */
	boolean touchLocked = false;
	boolean pullDownEnabled = false, pullUpEnabled = false;

	private GestureDetector gestureDetector;
	private Handler mHandler = new Handler();
	private int animationDuration = 350;

	// Flags
	private boolean unusedFlag = false;
	private boolean releasedFlag = false;
	PullRefreshListener refreshListener;
	Context mContext;

	public MailPullView(Context context) {
		super(context);
	}

	public MailPullView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MailPullView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public final void init(Context context) {
		mContext = context;
		Resources r = mContext.getResources();
		// The threshold is measured in half finger travel, so the finger must actually move twice
		// this distance.
		pullThreshold = com.cn21.android.utils.AppUtils.dpToPx(mContext, 12F) + r.getDimensionPixelSize(2131427541);
		gestureDetector = new GestureDetector(mContext, new PullGestureListener(this));

		// Views are looked up among this layout's descendants, so the layout must already be
		// inflated when init runs.
		scrollView = (ToggleScrollView) findViewById(R.id.scrollView);

		headerView = findViewById(R.id.header);
		footerView = findViewById(R.id.footer);

		pullDownArrowView = (ImageView) headerView.findViewById(R.id.pull_arrow);
		pullUpArrowView = (ImageView) footerView.findViewById(R.id.pull_arrow);
		pullDownArrowView.setImageResource(2130838010);
		pullUpArrowView.setImageResource(2130838011);

		contentView = findViewById(R.id.content);

		pullDownTextView = (TextView) headerView.findViewById(R.id.pull_per_info);
		TextView pullDhTextView = (TextView) headerView.findViewById(R.id.pull_hint);

		pullUpTextView = (TextView) footerView.findViewById(R.id.pull_per_info);
		TextView pullUpHintTextView = (TextView) footerView.findViewById(R.id.pull_hint);

		pullDhTextView.setText("下拉翻页");
		pullUpHintTextView.setText("上拉翻页");
		pullDownEnabled = pullUpEnabled = true;

		// The same two rotations serve both arrows; setFillAfter keeps an arrow at its end angle
		// once a rotation finishes.
		pullUpArrowUpAnimation = new RotateAnimation(-0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		pullUpArrowUpAnimation.setInterpolator(new LinearInterpolator());
		pullUpArrowUpAnimation.setDuration(250);
		pullUpArrowUpAnimation.setFillAfter(true);

		pullUpArrowDownAnimation = new RotateAnimation(-180, -0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		pullUpArrowDownAnimation.setInterpolator(new LinearInterpolator());
		pullUpArrowDownAnimation.setDuration(250);
		pullUpArrowDownAnimation.setFillAfter(true);

		// Content enters from one of its own heights below its place; this slide is used when a
		// pull-up is released.
		contentSlideDownAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1,
				TranslateAnimation.RELATIVE_TO_SELF, 0);

		// Content enters from one of its own heights above its place; this slide is used when a
		// pull-down is released.
		contentSlideUpAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1,
				TranslateAnimation.RELATIVE_TO_SELF, 0);

		pullUpAnimationListener = new LoadingUpAnimationListener(this);

		pullDownAnimationListener = new LoadingDownAnimationListener(this);
	}

	/**
	 * Called with the absolute pull distance. The fraction is applied to the scroll view's own
	 * height, so when scroll view and content are equally tall, the slide starts at -i, where the
	 * drag left it, and ends one height further up. The footer moves up by offset times its own
	 * height.
	 */
	final void animateLoadingUp(float i) {
		float offset = (float) contentView.getHeight() / headerView.getHeight();
		float fractionOfScrollView = i / contentView.getHeight();

		scrollSlideUpAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0 - fractionOfScrollView,
				TranslateAnimation.RELATIVE_TO_SELF, -1- fractionOfScrollView);

		TranslateAnimation headerSlideDownAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, -offset);

		contentSlideDownAnimation.setDuration(animationDuration);
		scrollSlideUpAnimation.setDuration(animationDuration);
		headerSlideDownAnimation.setDuration(animationDuration);

		headerSlideDownAnimation.setInterpolator(new LinearInterpolator());
		contentSlideDownAnimation.setInterpolator(new LinearInterpolator());
		scrollSlideUpAnimation.setInterpolator(new LinearInterpolator());

		// The listener is attached to the content slide, so its callbacks follow that animation
		// and not the scroll view or footer ones.
		contentSlideDownAnimation.setAnimationListener(pullUpAnimationListener);

		contentView.startAnimation(contentSlideDownAnimation);
		scrollView.startAnimation(scrollSlideUpAnimation);
		footerView.startAnimation(headerSlideDownAnimation);
	}

	/**
	 * Mirror of animateLoadingUp for a pull-down: the scroll view slides further down from where
	 * the drag left it, the header moves down by offset of its own height, and the content enters
	 * from above.
	 */
	final void animateLoadingDown(float y) {
		float offset = (float) contentView.getHeight() / footerView.getHeight();
		float fractionOfScrollView = y / contentView.getHeight();

		scrollSlideDownAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0 + fractionOfScrollView,
				TranslateAnimation.RELATIVE_TO_SELF, 1 + fractionOfScrollView);

		TranslateAnimation headerSlideDownAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, offset);

		contentSlideUpAnimation.setDuration(animationDuration);
		contentSlideUpAnimation.setAnimationListener(pullDownAnimationListener);

		scrollSlideDownAnimation.setDuration(animationDuration);
		headerSlideDownAnimation.setDuration(animationDuration);
		headerSlideDownAnimation.setInterpolator(new LinearInterpolator());
		contentSlideUpAnimation.setInterpolator(new LinearInterpolator());
		scrollSlideDownAnimation.setInterpolator(new LinearInterpolator());
		contentView.startAnimation(contentSlideUpAnimation);
		scrollView.startAnimation(scrollSlideDownAnimation);
		headerView.startAnimation(headerSlideDownAnimation);
	}

	/**
	 * true turns the arrow from 0 to -180 degrees and false turns it back; clearAnimation runs
	 * first so a running rotation does not finish over the new one.
	 */
	private void rotatePullDownArrow(boolean roTop) {
		pullDownArrowView.clearAnimation();
		if (roTop) {
			pullDownArrowView.startAnimation(pullUpArrowUpAnimation);
		}
		else {
			pullDownArrowView.startAnimation(pullUpArrowDownAnimation);
		}
	}

	/**
	 * Uses the rotations in the opposite sense to the pull-down arrow: false turns it to -180 and
	 * true turns it back to 0.
	 */
	private void rotatePullUpArrow(boolean roTop) {
		pullUpArrowView.clearAnimation();
		if (roTop) {
			pullUpArrowView.startAnimation(pullUpArrowDownAnimation);
		}
		else {
			pullUpArrowView.startAnimation(pullUpArrowUpAnimation);
		}
	}

	/**
	 * Clearing the animation drops the filled-after rotation, and the starting image is set again.
	 */
	final void resetPullDownArrow() {
		pullDownArrowView.clearAnimation();
		pullDownArrowView.setImageResource(2130838010);
	}

	final void resetPullUpArrow() {
		pullUpArrowView.clearAnimation();
		pullUpArrowView.setImageResource(2130838011);
	}

	public final void setPullDownText(String text) {
		pullDownTextView.setText(text);
	}

	public final void setPullUpText(String text) {
		pullUpTextView.setText(text);
	}

	public final ToggleScrollView getScrollView() {
		return scrollView;
	}

	public final void setRefreshListener(PullRefreshListener listener) {
		refreshListener = listener;
	}

	/**
	 * Queued with a 1 ms delay on the handler of the thread that built this view, so the reset
	 * runs after the current event has finished.
	 */
	public final void postResetDown() {
		mHandler.postDelayed(new ResetDownTask(this), 1);
	}

	public final void postResetUp() {
		mHandler.postDelayed(new ResetUpTask(this), 1);
	}

	public final void setPullDownEnabled(boolean enabled) {
		pullDownEnabled = enabled;
	}

	public final void setPullUpEnabled(boolean enabled) {
		pullUpEnabled = enabled;
	}

	/**
	 * Never intercepts, so onTouchEvent only sees events that the children leave unhandled.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Only the scroll view is shifted, and only on a frame flagged by a move; save and restore
		// keep the translation from reaching other children.
		if (child == scrollView) {
			if (offsetApplied) {
				canvas.save();
				canvas.translate(0, pullOffset);
				boolean canvasBool = super.drawChild(canvas, child, drawingTime);
				canvas.restore();
				offsetApplied = false;
				return canvasBool;
			}
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchLocked) {
			return true;
		}
		float y = event.getY();
		float x = event.getX();
		// Edge state is sampled here: at the top gives 1, at both ends gives 3, and at the bottom
		// only gives 2. Otherwise the 4 left by the last ACTION_UP stays.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = y;
			downX = x;
			if (scrollView.isAtTop()) {
				scrollState = 1;
				if (scrollView.isAtBottom()) {
					scrollState = 3;
				}
			}
			else if (scrollView.isAtBottom()) {
				scrollState = 2;
			}
		}
		else if (gestureDetector.onTouchEvent(event)) {
			return false;
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Halved so the scroll view moves at half the finger's speed; with a threshold of 130,
			// the finger must travel 260 px to reach ready.
			float deltaY = (y - downY) / 2;
			// Direction is fixed on the first MOVE with vertical displacement only. Later moves
			// keep it until UP, even if the finger reverses.
			if (deltaY > 0 && (scrollState == 1 || scrollState == 3) && firstMove) {
				pullingDown = true;
			}
			else if (deltaY < 0 && (scrollState == 2 || scrollState == 3) && firstMove) {
				pullingUp = true;
			}
			if (deltaY != 0) {
				firstMove = false;
			}
			// Upward travel is clamped to zero so the scroll view never goes above its rest
			// position. pullState flips only when the threshold is crossed in either direction, so
			// the arrow turns once per crossing and not on every move.
			if (pullingDown) {
				if (deltaY <= 0) {
					deltaY = 0;
				}
				if (deltaY >= pullThreshold && pullState == stateNormal) {
					pullState = stateReady;
					rotatePullDownArrow(true);
				}
				else if (deltaY < pullThreshold && pullState == stateReady) {
					pullState = stateNormal;
					rotatePullDownArrow(false);
				}
				if (deltaY >= 0) {
					offsetApplied = true;
				}
				pullOffset = deltaY;
				invalidate();
				return true;
			}
			else if (pullingUp) {
				if (deltaY >= 0) {
					deltaY = 0;
				}
				if (Math.abs(deltaY) >= pullThreshold && pullState == stateNormal) {
					pullState = stateReady;
					rotatePullUpArrow(false);
				}
				else if (Math.abs(deltaY) < pullThreshold && pullState == stateReady) {
					pullState = stateNormal;
					rotatePullUpArrow(true);
				}
				if (deltaY <= 0) {
					offsetApplied = true;
				}
				pullOffset = deltaY;
				invalidate();
				return true;
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Release resets the per-gesture flags so the next ACTION_DOWN starts a new direction
			// decision.
			firstMove = true;
			releasedFlag = false;
			offsetApplied = false;
			scrollState = 4;
			if (pullingUp) {
				pullingDown = false;
				pullingUp = false;
				// A transition plays only if this direction is enabled and the pull passed the
				// threshold. Otherwise invalidate redraws the scroll view at rest, since
				// offsetApplied is now false.
				if (pullUpEnabled && pullState == stateReady) {
					animateLoadingUp(Math.abs(pullOffset));
				}
				else {
					invalidate();
					resetPullUpArrow();
				}
				pullState = stateNormal;
				pullOffset = 0;
				return true;
			}
			else if (pullingDown) {
				pullingDown = false;
				pullingUp = false;
				if (pullDownEnabled && pullState == stateReady) {
					animateLoadingDown(Math.abs(pullOffset));
				}
				else {
					invalidate();
					resetPullDownArrow();
				}
				pullState = stateNormal;
				pullOffset = 0;
				return true;
			}
			// When neither direction was active, the state is cleared and the event goes to the
			// base class.
			pullState = stateNormal;
			pullOffset = 0;
		}
		return super.onTouchEvent(event);
	}
}
