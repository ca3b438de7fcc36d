/*
 * Draws a fixed background bitmap with an animated gradient overlay on top. startAnimation creates
 * a Handler that invalidates the view every 150 ms. Each onDraw takes the overlay for the current
 * frame from a soft-referenced cache if it survives; otherwise it builds a diagonal
 * GradientDrawable from the color table rotated by the frame index and turns it into a bitmap. The
 * frame index cycles through 20 frames, and stopAnimation drops the handler together with its
 * pending messages.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cloudapm.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.cn21.android.utils.MailNotifier;
import com.cyrovio.mailapp.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * 带渐变遮罩动画的登录背景视图
 */
public class LoginBackImageView extends ImageView {

	/**
	 * 动画的单帧长度
	 */
	private final static int ANIM_FRAME_PERIOD = 150;
	/**
	 * 多少帧组成1个循环
	 */
	private final static int ANIM_FRAME_COUNT = 20;
	/**
	 * 底图和渐变遮罩层对象
	 */
	private Bitmap baseBitmap, overlayBitmap;
	/**
	 * 绘制底图时用的画笔
	 */
	private Paint mPaint;
	private int width;
	private int height;
	/**
	 * 每帧图的色彩分配数组
	 */
	private int[] gradientColors;
	/**
	 * 每帧图缓存，到一个循环之后，就可以用这里的缓存，而不用动态分配。
	 */
	private ArrayList<SoftReference<Bitmap>> bitmapCache;
	/**
	 * 当前播放的位置
	 * 
	 * @see #stopAnimation()
	 * @see #startAnimation()
	 */
	private int frameIndex = 0;
	/**
	 * 是否在绘制时更新渐变帧
	 * 
	 * @see #stopAnimation()
	 * @see #startAnimation()
	 */
	private boolean animating = true;

	@SuppressWarnings("deprecation")
	public LoginBackImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Twenty colors, one per frame, matching ANIM_FRAME_COUNT, so every frame index selects a
		// distinct rotation of this table.
		gradientColors = new int[] { -1626639376, -1894942478, 2131787763,
				1863550197, 1595444472, 1327732987, 1059823354, 792110585,
				524266487, 256487413, 256487413, 524266487, 792110585,
				1059823354, 1327732987, 1595444472, 1863550197, 2131787763,
				-1894942478, -1626639376 };

		bitmapCache = new ArrayList<SoftReference<Bitmap>>(ANIM_FRAME_COUNT);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		baseBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.ic_login_background);
		overlayBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.ic_login_background_shadow);
	}

	/**
	 * rotate color array
	 */
	private int[] rotateColors(final int rotateCount) {
		int[] newColors = new int[gradientColors.length];
		for (int i = 0; i < gradientColors.length; i++) {
			// Shifts the table left by rotateCount with wrap-around: for a count of 3,
			// newColors[0] is gradientColors[3] and newColors[17] is gradientColors[0].
			int deltaIndex = rotateCount;
			newColors[i] = gradientColors[(deltaIndex + i)
					% gradientColors.length];
		}
		return newColors;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(baseBitmap, 0f, 0f, mPaint);
		if (animating) {
			overlayBitmap = null;
			if (null != bitmapCache) {
				if (bitmapCache.size() > frameIndex) {
					SoftReference<Bitmap> cacheReference = bitmapCache
							.get(frameIndex);
					if (null != cacheReference) {
						overlayBitmap = cacheReference.get();
					}
				}
				if (null == overlayBitmap) {
					GradientDrawable drawable = new GradientDrawable(
							GradientDrawable.Orientation.BL_TR,
							rotateColors(frameIndex));
					drawable.setSize(width, height);
					overlayBitmap = MailNotifier.drawableToBitmap(drawable);
					if (null != overlayBitmap) {
						SoftReference<Bitmap> cacheReference = new SoftReference<Bitmap>(overlayBitmap);
						// Stored at the frame's index so the next cycle can reuse it until memory
						// pressure clears the soft reference.
						bitmapCache.add(frameIndex, cacheReference);
					}
				}
				if (null != overlayBitmap) {
					// The index only advances when a frame was obtained, wrapping from 19 back to
					// 0.
					frameIndex = (frameIndex + 1) % ANIM_FRAME_COUNT;
				}
			} else {
				overlayBitmap = null;
			}
		}
		// With no overlay at the start of a cycle the animation ends for good: animating stays
		// false, so later draws keep overlayBitmap null and show only the base bitmap.
		if (null == overlayBitmap) {
			if (0 == frameIndex) {// 一次循环播放完成
				animating = false;
				stopAnimation();
			}
		} else {
			canvas.drawBitmap(overlayBitmap, 0f, 0f, mPaint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Recorded for sizing the generated gradient frames, so those frames depend on a size
		// change having happened before the first animated draw.
		this.width = w;
		this.height = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * 停止动画播放
	 * 
	 * @see #animating
	 * @see #startAnimation()
	 */
	public final void stopAnimation() {
		if (null != animationHandler) {
			// Removing every callback and message ends the self-rescheduling loop; nulling the
			// field lets startAnimation create a fresh handler.
			animationHandler.removeCallbacksAndMessages(null);
			animationHandler = null;
		}
	}

	/**
	 * 启动动画播放
	 * 
	 * @see #stopAnimation()
	 */
	public final void startAnimation() {
		if (null == animationHandler) {
			animationHandler = new AnimationHandler();
		}
		// Each call posts a message that reschedules itself, so repeated calls without
		// stopAnimation add parallel redraw chains on the same handler.
		animationHandler.sendEmptyMessage(0);
	}
	private AnimationHandler animationHandler;
	
	final class AnimationHandler extends Handler {

		private LoginBackImageView owner;
		
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				owner.invalidate();
				// Invalidating triggers onDraw, which advances the frame; the message then reposts
				// itself after ANIM_FRAME_PERIOD, giving about 150 ms per frame.
				owner.animationHandler.sendEmptyMessageDelayed(0, ANIM_FRAME_PERIOD);
				break;

			default:
				break;
			}
		}
		
		AnimationHandler() {
			super();
			owner = LoginBackImageView.this;
		}
	}

}
