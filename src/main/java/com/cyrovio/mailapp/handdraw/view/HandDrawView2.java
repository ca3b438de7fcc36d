/*
 * Touch-driven handwriting surface that stamps two brush bitmaps into an offscreen bitmap. Once
 * the finger stays up long enough, it passes a cropped copy to a BitmapCallback and clears.
 * onSizeChanged sizes the buffer and calls initDrawing, which sets density, widths and brushes.
 * Every touch event goes through addStrokePoint, which turns speed into stroke width and stamps
 * along a straight or smoothed path, while updateBounds tracks the touched extent used by
 * cropVisible. Lifting schedules a DelayedRedraw through changeState(0), and the next touch-down
 * cancels it, so quick successive strokes join one drawing.
 */
package com.cyrovio.mailapp.handdraw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.handdraw.callback.BitmapCallback;

import java.io.InputStream;

public class HandDrawView2 extends SurfaceView {
    private double baseWidth;
    private Bitmap strokeBitmap;
    /**
     * Wait in milliseconds after lifting before the drawing is handed off.
     */
    private int delayMillis = 1200;
    private BitmapCallback drawListener;
    /**
     * Smoothed velocity carried across the points of a stroke; set to 1 on each touch-down.
     */
    private double speed = 0;
    private Matrix matrix = new Matrix();
    private double maxStep;
    private Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private Rect dirtyRect = new Rect();

    private Bitmap backBuffer;
    private Canvas strokeCanvas;
    private TimedPoint lastPoint;
    int bitmapWidth;
    int bitmapHeight;

    private Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private double density;
    private TimedPoint tempPoint = new TimedPoint();
    private Bitmap outerBrush, innerBrush;
    private boolean backgroundPending = true;
    private BezierStroke strokeCurve = new BezierStroke();
    private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private DelayedRedraw pendingRedraw = null;
    /**
     * Touched extent; the 1e7 and 0 starting values let the first counted point set the minimums.
     */
    private float minX = 1e7f, maxX = 0;
    private float minY = 1e7f, maxY = 0;
    float widthFactor = 0.5f;
    int referenceSize = 200;

    /**
     * Scheduled hand-off. cancel only sets a flag, so a posted instance stays queued but does
     * nothing when it runs. The canvas is cleared only when a listener is set.
     */
    class DelayedRedraw implements Runnable {
        public boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            if (!cancelled) {
                if (drawListener != null) {
                    drawListener.accept(cropVisible());
                    changeState(2);
                }
            }
        }
    }

    public HandDrawView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void resetBounds() {
        minX = 1e7f;
        maxX = 0;
        minY = 1e7f;
        maxY = 0;
    }

    private void createBuffer() {
        strokeBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        strokeCanvas = new Canvas(strokeBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the stroke bitmap over the view's background.
        canvas.drawBitmap(strokeBitmap, 0, 0, bitmapPaint);
        super.onDraw(canvas);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        setSize(w, h);
        // initDrawing replaces the bitmap and canvas that setSize just made.
        initDrawing(getContext().getResources().getDisplayMetrics().density, w, h, widthFactor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = CommonUtils.getMaskedAction(e);

        // Start of a stroke: swap in the background once and cancel any pending hand-off
        if (action == MotionEvent.ACTION_DOWN) {
            boolean wasPending = backgroundPending;
            if (wasPending) {
                // Always false here, so the background is set on the first touch-down only.
                backgroundPending = !wasPending;
                setBackgroundResource(DrawableRes.handDrawBackground);
            }

            // Cancels a hand-off scheduled by the previous lift, so this stroke adds to the same
            // drawing.
            changeState(1);
            speed = 1;
            // Clearing lastPoint makes addStrokePoint seed a fresh point at this touch instead of
            // joining it to the previous stroke.
            strokeCurve.reset();
            lastPoint = null;
        }

        float x = e.getX();
        float y = e.getY();
        // Every event, including the down and the up, adds a stamped segment.
        addStrokePoint(x, y, e.getEventTime());
        if (action == MotionEvent.ACTION_UP) {
            changeState(0);
        }
        updateBounds(x, y);
        return true;
    }


    public void setDrawListener(BitmapCallback drawListener) {
        this.drawListener = drawListener;
    }

    public void setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    private Bitmap cropVisible() {
        // Pads the touched extent by 20 px on each side and clamps it to the bitmap, then widens
        // it to include the middle column. Example: width 1000 and touches from x=100 to 300 give
        // 80..320, widened to 80..500, a crop 420 wide at full height.
        int appliedMinX = Math.round(minX) - 20 > 0 ? Math.round(minX) - 20 : 0;
        int appliedMaxX = Math.round(maxX) + 20 < strokeBitmap.getWidth() ? Math.round(maxX) + 20 : strokeBitmap.getWidth();
        if(appliedMaxX< strokeBitmap.getWidth()/2){
            appliedMaxX= strokeBitmap.getWidth()/2;
        }
        if(appliedMinX> strokeBitmap.getWidth()/2){
            appliedMinX= strokeBitmap.getWidth()/2;
        }
        return Bitmap.createBitmap(strokeBitmap, appliedMinX, 0, appliedMaxX - appliedMinX, bitmapHeight);
    }

    public void setBrushBitmaps(Bitmap outer, Bitmap inner) {
        this.outerBrush = outer;
        this.innerBrush = inner;
    }

    public void setWidthFactor(float widthFactor) {
        this.widthFactor = widthFactor;
    }

    private void setSize(int width, int height) {
        bitmapWidth = width;
        bitmapHeight = height;
        createBuffer();
    }

    private void updateBounds(float x, float y) {
        // Negative coordinates, left of or above the view, are not counted.
        if (x >= 0) {
            if (x < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }
        }
        if (y >= 0) {
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
        }
    }

    public HandDrawView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 0: schedule hand-off of the drawing, 1: cancel a scheduled hand-off, 2: clear the canvas
    public synchronized void changeState(int state) {
        // Case 1 cancels only the hand-off held in pendingRedraw.
        switch (state) {
            case 1:
                if (pendingRedraw != null) {
                    pendingRedraw.cancel();
                }
                break;
            case 0:
                pendingRedraw = new DelayedRedraw();
                postDelayed(pendingRedraw, delayMillis);
                break;
            case 2:
                reset();
        }
    }

    private void reset() {
        // A fresh buffer and canvas clear the drawing; postInvalidate lets this also run off the
        // UI thread.
        createBuffer();
        resetBounds();
        postInvalidate();
    }

    private void addStrokePoint(float fx, float fy, long time) {
        if (lastPoint == null) {
            lastPoint = new TimedPoint(fx, fy);
            lastPoint.timestamp = time;
            // A fresh stroke starts at twice the scaled base width.
            lastPoint.width = baseWidth * widthFactor * 2;
        }

        double xDistance = fx - lastPoint.x;
        double yDistance = fy - lastPoint.y;


        // Pixel distance divided by density twice, so the same movement counts as shorter on
        // denser screens.
        double distance = Math.sqrt(xDistance * xDistance + yDistance * yDistance) / density / density;

        double velocity = 0;
        // Events with the same timestamp would divide by zero, so velocity is fixed at 1.
        if (time == lastPoint.timestamp) {
            velocity = 1;
        } else {
            velocity = distance / (time - lastPoint.timestamp);
        }

        double deack = 0.7;
        // The denominator is the next smoothed speed, so width is about 3 times the scaled base
        // width times old speed over new speed. From speed 1, velocity 1 gives about 2.97x base
        // and velocity 3 gives about 1.86x, so faster strokes draw thinner.
        double newWidth = baseWidth * widthFactor * 3 * (speed / (0.3 * velocity + deack * speed + 0.01));
        long prevTimestamp = lastPoint.timestamp;
        speed = 0.3 * velocity + deack * speed;
        // The cast binds before the doubling: distance 3.7 gives 3*2 = 6 segments, and anything
        // under 1 gives 0, raised to 1.
        int strokeSegmentNum = (int) distance * 2;
        if (strokeSegmentNum == 0) {
            strokeSegmentNum = 1;
        }
        // Target width is capped at maxStep, and the per-segment change is clamped to ±0.1.
        // Example: width 30, target 40 and 6 segments give 1.67 per segment, clamped to 0.1, so
        // newWidth becomes 30.6.
        double newDiff = (newWidth > maxStep ? maxStep : newWidth) - lastPoint.width;
        double curStroke = newDiff / strokeSegmentNum;
        if (Math.abs(curStroke) > 0.1) {
            curStroke = curStroke <= 0 ? -0.1 : 0.1;
        }
        double prevW = lastPoint.width;
        newWidth = prevW + curStroke * strokeSegmentNum;
        double prevX, prevY;
        strokeCurve.addPoint(fx, fy, (float) newWidth);
        double lastX = -1, lastY = -1;
        // Low-density screens stamp along a straight line with truncated coordinates and width;
        // others sample the smoothed curve.
        if (density < 0.9) {
            double segmentXLength = xDistance / strokeSegmentNum;
            double segmentYLength = yDistance / strokeSegmentNum;
            prevX = lastPoint.x;
            prevY = lastPoint.y;

            for (int i = 0; i < strokeSegmentNum; i++) {
                tempPoint.x = (int) (prevX + segmentXLength * i);
                tempPoint.y = (int) (prevY + segmentYLength * i);
                tempPoint.width = (int) (prevW + curStroke * i);
                // Skips a stamp at the same position as the previous one.
                if (tempPoint.x != lastX || tempPoint.y != lastY) {
                    lastX = tempPoint.x;
                    lastY = tempPoint.y;
                    drawBrush(tempPoint);
                    invalidate(dirtyRect);
                }
            }
        } else {
            for (int i = 0; i < strokeSegmentNum; i++) {
                // t runs from 0 up to but excluding 1, so sampling stops one step short of the
                // curve's end.
                strokeCurve.evaluateAt(tempPoint, (1.0f * i / strokeSegmentNum));
                if (tempPoint.x != lastX || tempPoint.y != lastY) {
                    lastX = tempPoint.x;
                    lastY = tempPoint.y;
                    drawBrush(tempPoint);
                    invalidate(dirtyRect);
                }
            }
        }

        // The next segment starts from the last stamped position, not from the raw touch point.
        lastPoint.x = tempPoint.x;
        lastPoint.y = tempPoint.y;
        lastPoint.timestamp = time;
        lastPoint.width = newWidth;
    }

    public HandDrawView2(Context context) {
        super(context);
    }

    @Deprecated
    public void setLegacyMode(int legacyMode) {
    }

    private void drawBrush(TimedPoint p) {
        // The outer brush fills a square 0.6 times the width centred on p, and the inner brush a
        // square of the full width. dirtyRect ends as the larger square, which the caller
        // invalidates and which covers both.
        dirtyRect.left = (int) (p.x - p.width / 2 * 0.6);
        dirtyRect.top = (int) (p.y - p.width / 2 * 0.6);
        dirtyRect.right = (int) (p.x + p.width / 2 * 0.6);
        dirtyRect.bottom = (int) (p.y + p.width / 2 * 0.6);
        strokeCanvas.drawBitmap(outerBrush, null, dirtyRect, outerPaint);
        dirtyRect.left = (int) (p.x - p.width / 2);
        dirtyRect.top = (int) (p.y - p.width / 2);
        dirtyRect.right = (int) (p.x + p.width / 2);
        dirtyRect.bottom = (int) (p.y + p.width / 2);
        strokeCanvas.drawBitmap(innerBrush, null, dirtyRect, innerPaint);
    }


    public void initDrawing(float density, int width, int height, float widthFactor) {
        this.density = density;
        // Base width is 20 dp, scaled by widthFactor only when it is positive; maxStep caps stroke
        // width at 40 dp.
        baseWidth = 20 * this.density;
        if (widthFactor > 0) {
            baseWidth = baseWidth * widthFactor;
        }
        maxStep = 40 * this.density;
        strokeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        backBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // backBuffer is filled white, then the canvas is retargeted so brush stamps land in
        // strokeBitmap.
        strokeCanvas = new Canvas(backBuffer);
        strokeCanvas.drawColor(Color.WHITE);
        strokeCanvas.setBitmap(strokeBitmap);
        strokeCanvas.drawColor(Color.TRANSPARENT);


        InputStream is = getContext().getResources().openRawResource(DrawableRes.brushInner);
        // These raw-resource brushes replace any set through setBrushBitmaps, since onSizeChanged
        // calls this method.
        innerBrush = BitmapFactory.decodeStream(is);

        is = getContext().getResources().openRawResource(DrawableRes.brushOuter);
        outerBrush = BitmapFactory.decodeStream(is);
        // The small outer stamp at alpha 200 sits inside a faint full-width inner stamp at alpha
        // 40.
        outerPaint.setAlpha(200);
        innerPaint.setAlpha(40);

        bitmapPaint.setColor(Color.BLACK);



        float smallScale = (float) (referenceSize * 1.0 / strokeBitmap.getHeight());
        matrix.postScale(smallScale, smallScale);
    }
}
