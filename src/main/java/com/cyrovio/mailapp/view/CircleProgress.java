/*
 * Draws up to three centered text lines and two stroked arcs around a center point placed near the
 * bottom edge. Construction reads XML attributes, builds the paints from them and starts a first
 * progress animation. onSizeChanged then derives the radius, arc bounds and text baselines that
 * onDraw reads. setProgress turns a value into a 0..1 fraction and animates from 1 down to it.
 * Each frame maps the fraction onto 0..180 degrees of sweep and requests a redraw.
 */
package com.cyrovio.mailapp.view;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.StyleableRes;

/**
 * 圆形进度条：可自定义圆弧颜色、文字等等
 */
public class CircleProgress extends View
{

    private final static String TAG = CircleProgress.class.getSimpleName();

    private Context context;

    // progress
    private boolean showProgress = true;
    /**
     * readAttributes replaces these when a gradientColors resource is given, and after that the
     * array always has at least two entries.
     */
    private int[] gradientColors = { Color.GREEN, Color.YELLOW, Color.RED };
    /**
     * Set to 150dp in init and handed to onMeasure as the default size.
     */
    private int defaultSize;

    // flags
    private boolean antiAlias;
    // top text
    private CharSequence topText;
    private TextPaint topPaint;
    private int topColor;
    private float topSize;
    private float topY;
    // center text
    private CharSequence centerText;
    private TextPaint centerPaint;
    private int centerColor;
    private float centerSize;
    private float centerY;
    // bottom text
    private CharSequence bottomText;
    private TextPaint bottomPaint;
    private int bottomColor;
    private float bottomSize;
    private float bottomY;
    // progress
    private float progress;
    private float max;
    private int style;
    // arc
    private float bgWidth;
    private float startAngle;
    private float sweepAngle;
    private Paint bgPaint;
    private Paint frontPaint;
    private RectF bounds;
    private Point center;
    private float radius;
    private float frontWidth;
    /**
     * Share of the radius above the center where the top text goes; the center text sits at half
     * that offset.
     */
    private float ratio;
    private int frontColor;
    /**
     * Animated sweep in degrees, equal to fraction times 180, which drawArcs draws with bgPaint.
     */
    private float sweep;
    // animation
    private ValueAnimator animator;
    private long duration;
    private float fraction;

    /** constructor */
    public CircleProgress(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    /** set the center text */
    public void setCenterText(CharSequence text)
    {
        // Only stores the text; it shows on the next redraw because no invalidate is requested
        // here.
        this.centerText = text;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // draw center/top/bottom texts
        drawTexts(canvas);
        // draw the circle arc
        if (showProgress)
        {
            drawArcs(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each dimension is resolved by CommonUtils.resolveMeasureSize from its spec with
        // defaultSize passed in, replacing what super.onMeasure stored.
        setMeasuredDimension(CommonUtils.resolveMeasureSize(widthMeasureSpec, defaultSize),
            CommonUtils.resolveMeasureSize(heightMeasureSpec, defaultSize));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.d("jdoe", "onSizeChanged: w = " + w + "; h = " + h + "; oldw = " + oldw + "; oldh = " + oldh);

        // The wider of the two stroke widths is subtracted from the space available, so the radius
        // leaves room for it.
        float maxFront = Math.max(bgWidth, frontWidth);
        int paddingWidth = w - getPaddingLeft() - getPaddingRight();
        float paddingHeight = h - getPaddingTop() - getPaddingBottom();
        float horizontalSize = paddingWidth / 2 - maxFront;
        float verticalSize = paddingHeight - maxFront * 2;
        // Example with a 300x300 view, no padding and both widths 15: horizontalSize is 150-15=135
        // and verticalSize is 300-30=270, so radius is 135. The center becomes (150, 285) and
        // bounds become (7.5, 142.5, 292.5, 427.5), which reaches below the view, so only the
        // upper part of the circle lies inside it.
        radius = Math.min((int)verticalSize, (int)horizontalSize);
        center.x = w / 2;
        center.y = (int)(h - maxFront);
        // Bounds pad the radius by half of maxFront on each side, giving the rectangle that
        // drawArc uses.
        bounds.left = center.x - radius - maxFront / 2;
        bounds.top = center.y - radius - maxFront / 2;
        bounds.right = center.x + radius + maxFront / 2;
        bounds.bottom = center.y + radius + maxFront / 2;
        // With the example above and ratio 0.33, the top baseline is about 44.6 px above the
        // center and the center baseline about 22.3 px above it, each moved down by half its font
        // height; the bottom baseline is at the center.
        topY = center.y - radius * ratio + getTextHalfHeight(topPaint);
        centerY = center.y - radius * ratio / 2 + getTextHalfHeight(centerPaint);
        bottomY = center.y + getTextHalfHeight(bottomPaint);

        if (center != null && bounds != null)
        {
            Log.d(TAG, "onSizeChanged: 控件大小 = (" + w + ", " + h + ")圆心坐标 = " + center.toString() + ";圆半径 = "
                + radius + ";圆的外接矩形 = " + bounds.toString());
        }
    }

    /** draw the text */
    private void drawTexts(Canvas canvas)
    {
        // centerText is drawn even when null, and String.valueOf then renders it as the text
        // "null"; the top and bottom lines are skipped when null.
        canvas.drawText(String.valueOf(centerText), center.x, centerY, centerPaint);
        if (topText != null)
        {
            canvas.drawText(topText.toString(), center.x, topY, topPaint);
        }
        if (bottomText != null)
        {
            canvas.drawText(bottomText.toString(), center.x, bottomY, bottomPaint);
        }
    }

    @TargetApi(11)
    private void init(Context context, AttributeSet attrs)
    {
        this.context = context;
        defaultSize = CommonUtils.dpToPx(this.context, 150.0F);
        animator = new ValueAnimator();
        bounds = new RectF();
        center = new Point();
        // Order matters: the paints need the sizes and colors read from the attributes, and
        // setProgress needs max and duration.
        readAttributes(attrs);
        initPaints();
        setProgress(progress);
    }

    /** set the bottom text */
    public void setBottomText(CharSequence text)
    {
        this.bottomText = text;
    }

    /** read the custom attributes */
    private void readAttributes(AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.CircleProgress);
        // others
        antiAlias = a.getBoolean(StyleableRes.antiAlias, true);
        // top text
        topText = a.getString(StyleableRes.topText);
        topColor = a.getColor(StyleableRes.topColor, Color.BLACK);
        topSize = a.getDimension(StyleableRes.topSize, 15f);
        // progress
        progress = a.getFloat(StyleableRes.progress, 50f);
        max = a.getFloat(StyleableRes.max, 100f);
        style = a.getInt(StyleableRes.style, 0);
        CommonUtils.getFloatFormat(style);
        // center text
        centerColor = a.getColor(StyleableRes.centerColor, Color.BLACK);
        centerSize = a.getDimension(StyleableRes.centerSize, 15f);
        // bottom text
        bottomText = a.getString(StyleableRes.bottomText);
        bottomColor = a.getColor(StyleableRes.bottomColor, Color.BLACK);
        bottomSize = a.getDimension(StyleableRes.bottomSize, 30f);
        // background arc
        bgWidth = a.getDimension(StyleableRes.bgWidth, 15f);
        startAngle = a.getFloat(StyleableRes.startAngle, 270f);
        sweepAngle = a.getFloat(StyleableRes.sweepAngle, 360f);
        // front arc
        frontColor = a.getColor(StyleableRes.frontColor, Color.WHITE);
        frontWidth = a.getDimension(StyleableRes.frontWidth, 15f);
        ratio = a.getFloat(StyleableRes.ratio, 0.33f);
        // animation
        duration = a.getInt(StyleableRes.duration, 1000);
        // gradient
        int gradientId = a.getResourceId(StyleableRes.gradientColors, 0);
        // A gradient resource is normalized to at least two colors. An empty integer array makes
        // the id be read as a single color, which is then doubled. A one-element array is doubled,
        // and longer arrays are used as they are.
        if (gradientId != 0)
        {
            try
            {
                int[] gradientArray = getResources().getIntArray(gradientId);
                if (gradientArray.length == 0)
                {
                    int color = getResources().getColor(gradientId);
                    gradientColors = new int[2];
                    gradientColors[0] = color;
                    gradientColors[1] = color;
                }
                else if (gradientArray.length == 1)
                {
                    gradientColors = new int[2];
                    gradientColors[0] = gradientArray[0];
                    gradientColors[1] = gradientArray[0];
                }
                else
                {
                    gradientColors = gradientArray;
                }
            }
            catch (Resources.NotFoundException e)
            {
                // A missing resource is rethrown as a new NotFoundException with its own message.
                throw new Resources.NotFoundException("the give resource not found.");
            }
        }
        a.recycle();
    }

    /** init all the paint */
    private void initPaints()
    {
        // top text
        topPaint = new TextPaint();
        topPaint.setAntiAlias(antiAlias);
        topPaint.setTextSize(topSize);
        topPaint.setColor(topColor);
        topPaint.setTextAlign(Paint.Align.CENTER);
        // center text
        centerPaint = new TextPaint();
        centerPaint.setAntiAlias(antiAlias);
        centerPaint.setTextSize(centerSize);
        centerPaint.setColor(centerColor);
        centerPaint.setTypeface(Typeface.DEFAULT_BOLD);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        // bottom text
        bottomPaint = new TextPaint();
        bottomPaint.setAntiAlias(antiAlias);
        bottomPaint.setTextSize(bottomSize);
        bottomPaint.setColor(bottomColor);
        bottomPaint.setTextAlign(Paint.Align.CENTER);
        // background arc
        bgPaint = new Paint();
        bgPaint.setAntiAlias(antiAlias);
        // The background paint is always red; only the front paint takes its color from the
        // attributes.
        bgPaint.setColor(Color.RED);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(bgWidth);
        bgPaint.setStrokeCap(Paint.Cap.ROUND);
        // front arc
        frontPaint = new Paint();
        frontPaint.setAntiAlias(antiAlias);
        frontPaint.setColor(frontColor);
        frontPaint.setStyle(Paint.Style.STROKE);
        frontPaint.setStrokeWidth(frontWidth);
        frontPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private float getTextHalfHeight(Paint paint)
    {
        // Half of the font height from CommonUtils, which onSizeChanged adds to each baseline.
        return CommonUtils.getFontHeight(paint) / 2;
    }

    /** draw two arcs : background and front */
    private void drawArcs(Canvas canvas)
    {
        // Angles are in degrees, clockwise from 3 o'clock, so the default start of 270 is 12
        // o'clock. The front paint draws the full sweepAngle (360 by default), then the red
        // background paint draws the animated sweep over it.
        canvas.drawArc(bounds, startAngle, sweepAngle, false, frontPaint);
        canvas.drawArc(bounds, startAngle, sweep, false, bgPaint);

    }

    /** set the top text */
    public void setTopText(CharSequence text)
    {
        this.topText = text;
    }

    /** set the progress */
    public void setProgress(float progress)
    {
        // Only the upper bound is capped. With max 100, 150 becomes 100 and animates to 1. A value
        // of 50 animates from 1 down to 0.5, so sweep goes from 180 to 90 degrees over duration
        // ms.
        progress = progress > max ? max : progress;
        animateProgress(1f, progress / max, duration);
    }

    public void setShowProgress(boolean show)
    {
        showProgress = show;

        // Unlike the text setters, this one requests a redraw.
        invalidate();
    }

    /** animate the progress */
    @TargetApi(11)
    private void animateProgress(float start, float end, long duration)
    {

        // Each call builds a new animator and stores it in the field, replacing the one created in
        // init.
        animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                fraction = (Float)animation.getAnimatedValue();
                // Maps the 0..1 fraction onto at most half a turn; for example, 0.5 gives 90
                // degrees.
                sweep = fraction * 180.0f;
                postInvalidate();
            }
        });
        animator.start();
    }

}
