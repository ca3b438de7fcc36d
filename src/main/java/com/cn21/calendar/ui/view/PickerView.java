/*
 * A single-column wheel picker that draws a list of strings with the selected entry centred,
 * larger and more opaque, and its neighbours stacked above and below at a spacing of 2.8 ×
 * minTextSize. While dragging it rotates the list itself instead of moving an index, so the
 * selected index stays put and the entries slide past it. On release it animates the leftover
 * offset back to zero, then tells the listener which string is centred. setData hands in the list,
 * and setSelectedIndex rotates it so the chosen entry sits at the middle index. Drawing waits
 * until onMeasure has loaded the text sizes from resources.
 */
package com.cn21.calendar.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DimenRes;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class PickerView extends View {
    private Paint textPaint, linePaint;

    // 滑动偏移量
    private float scrollOffset = 0;

    private OnSelectListener listener;

    private Handler handler = new Handler();
    private float lastTouchY;

    /**
     * After setSelectedIndex this is items.size() / 2, and dragging never changes it; only the
     * list order moves.
     */
    private int selectedIndex;// 当前选中项的索引
    private int viewWidth;
    private float viewWidthF;
    private int viewHeight;

    private List<String> items; // 显示的数据

    private float maxTextSize = 80;// 字体的最大尺寸
    private float minTextSize = 40;// 字体的最小尺寸
    private float maxAlpha = 255;
    private float minAlpha = 120;
    /**
     * This color has a zero alpha byte, but every draw sets alpha explicitly, so the text still
     * shows.
     */
    private int normalColor = 0x333333;
    private boolean measured = false; // 是否已经进行初次测量
    private Context context;

    // 创建重复执行的任务
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // 如果当到中间位置，则取消任务的执行
            if (Math.abs(scrollOffset) < 2f) {
                handler.removeCallbacks(scrollRunnable);
                scrollOffset = 0;

                // 通知选中项变化
                notifySelected();

                invalidate();
            } else {
                // 否则减低偏移
                scrollOffset = scrollOffset - (scrollOffset / Math.abs(scrollOffset)) * 2;
                invalidate();
                // Each step moves the offset 2 px toward zero and keeps its sign; an offset of 7
                // goes to 5, 3, 1 on successive 10 ms posts, then snaps to 0 in the branch above.
                handler.postDelayed(scrollRunnable, 10);
            }
        }
    };

    private void notifySelected() {
        // selectedIndex is the middle index after rotation, so this reports whatever string the
        // drag left in the centre.
        if (listener != null)
            listener.onItemSelected(items.get(selectedIndex), this);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!measured)
            return;

        if (items.isEmpty())
            return;

        drawContent(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();

        viewWidthF = viewWidth;

        maxTextSize = context.getResources().getDimension(DimenRes.pickerMaxTextSize);
        minTextSize = context.getResources().getDimension(DimenRes.pickerMinTextSize);

        measured = true;

        invalidate();
    }

    // 触摸事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handleMove(event);
                break;
            case MotionEvent.ACTION_UP:
                handleRelease(event);

                // 松开后，让item移动到中间

                break;
        }
        // Returning true claims the gesture so MOVE and UP events keep arriving; other actions,
        // such as cancel, are ignored.
        return true;
    }

    /**
     * 初始化数据和画笔
     */
    private void init() {
        new Timer();
        items = new ArrayList<String>();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(normalColor);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(context.getResources().getDimension(DimenRes.pickerLineWidth));
        linePaint.setColor(context.getResources().getColor(ColorRes.pickerLineColor));
    }

    // 往前移
    private void moveFirstToEnd() {
        // Rotations change the list passed to setData in place, so the caller's list order changes
        // too.
        String first = items.get(0);
        items.remove(0);
        items.add(first);
    }

    // 往后移
    private void moveLastToFront() {
        String last = items.get(items.size() - 1);
        items.remove(items.size() - 1);
        items.add(0, last);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /**
     * 设置显示的数据
     *
     * @param items
     * @param selectIndex
     */
    public void setData(List<String> items, int selectIndex) {
        this.items = items;
        setSelectedIndex(selectIndex);
        invalidate();
    }

    /**
     * 菜单项选中事件的监听器
     */
    public interface OnSelectListener {
        void onItemSelected(String selectedItem, View v);
    }

    private void handleRelease(MotionEvent event) {
        // 如果在中间区域，则不进行特殊处理
        if (Math.abs(scrollOffset) < 0.0001) {
            scrollOffset = 0;
            return;
        }

        // 开启任务，将偏移量调整为0
        handler.post(scrollRunnable);
    }

    /**
     * 设置选中的position，并轮转数据使选中项位于中间
     *
     * @param selectedIndex
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // 设置数据的偏移量
        int offset = items.size() / 2 - this.selectedIndex;
        if (offset < 0) {
            for (int i = 0; i < -offset; i++) {
                moveFirstToEnd();
                this.selectedIndex--;
            }
        } else if (offset > 0) {
            for (int i = 0; i < offset; i++) {
                moveLastToFront();
                this.selectedIndex++;
            }
        }

        invalidate();
    }

    private void handleMove(MotionEvent event) {
        // 计算出滑动了多少
        scrollOffset += event.getY() - lastTouchY;
        // Once the drag passes half the 2.8 × minTextSize spacing, the list rotates one step and
        // the offset is pulled back by a full spacing, which keeps it within plus or minus half a
        // spacing. With minTextSize 40 the spacing is 112, so an offset of 60 becomes -52 after
        // moving the last item to the front.
        if (scrollOffset > minTextSize * 2.8f / 2) {
            moveLastToFront();
            scrollOffset -= minTextSize * 2.8f;
        } else if (scrollOffset < minTextSize * -2.8f / 2) {
            moveFirstToEnd();
            scrollOffset += minTextSize * 2.8f;
        }

        lastTouchY = event.getY();
        invalidate();
    }

    private void handleDown(MotionEvent event) {
        lastTouchY = event.getY();
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public PickerView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public void applyStyle() {
        linePaint.setStrokeWidth(context.getResources().getDimension(DimenRes.pickerStyledLineWidth));
        linePaint.setColor(context.getResources().getColor(ColorRes.pickerStyledLineColor));
    }

    private void drawContent(Canvas canvas) {
        // 偏移百分比
        float a = viewHeight / 2.0f;
        float b = scrollOffset;
        // Example: viewHeight 400 gives a = 200, and an offset of 100 gives 1 - 0.25 = 0.75; with
        // sizes 40 and 80 the text size is 70 and alpha is 120 + 135 × 0.75, truncated to 221.
        float percent = computeScale(a, b);

        // 字体当前尺寸
        float textSize = minTextSize + (maxTextSize - minTextSize) * percent;
        textPaint.setTextSize(textSize);
        textPaint.setAlpha((int) (minAlpha + (maxAlpha - minAlpha) * percent));
        float x = viewWidth / 2.0f;
        float y = viewHeight / 2f + scrollOffset;
        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        // Adding half the font height and subtracting its bottom centres the glyphs vertically on
        // y; the two divider lines sit half the max text size plus a quarter spacing from the
        // centre.
        float baseline = y + (fontMetricsInt.bottom - fontMetricsInt.top) / 2f - fontMetricsInt.bottom;

        // 画线
        canvas.drawLine(0, viewHeight / 2 - maxTextSize / 2 - minTextSize * 2.8f / 4, viewWidthF, viewHeight / 2 - maxTextSize / 2 - minTextSize * 2.8f / 4, linePaint);
        // 画中间项
        canvas.drawText(items.get(selectedIndex), x, baseline, textPaint);
        // 画线
        canvas.drawLine(0, viewHeight / 2 + maxTextSize / 2 + minTextSize * 2.8f / 4, viewWidthF, viewHeight / 2 + maxTextSize / 2 + minTextSize * 2.8f / 4, linePaint);

        // Negative type draws entries above the centre and positive type draws those below; the
        // loops stop at the list ends, so nothing wraps around.
        int fixedOffset = 1;
        // 从上到中
        for (int i = 1; selectedIndex - i >= 0; i++) {
            drawItem(canvas, i, -fixedOffset);
        }

        // 从下到中
        for (int i = 1; selectedIndex + i < items.size(); i++) {
            drawItem(canvas, i, fixedOffset);
        }
    }

    private void drawItem(Canvas canvas, int item, int type) {
        // The distance from the centre is item spacings plus the drag offset in this entry's
        // direction, so y = centre + type × d puts entries above the centre at centre + offset -
        // spacing × item, and every entry moves with the drag.
        float a = minTextSize * 2.8f * item;
        float b = type * scrollOffset;
        float d = a + b;
        float percent = computeScale(viewHeight / 2.0f, d);
        textPaint.setTextSize(minTextSize);
        textPaint.setAlpha((int) (minAlpha + (maxAlpha - minAlpha) * percent));
        float y = viewHeight / 2f + type * d;
        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        float baseline = y + (fontMetricsInt.bottom - fontMetricsInt.top) / 2f - fontMetricsInt.bottom;
        String text = items.get(selectedIndex + type * item);
        canvas.drawText(text, viewWidth / 2.0f, baseline, textPaint);
    }

    private float computeScale(float a, float b) {
        // Computes 1 - (b/a)², clamped to 0 once |b| reaches a, so entries half the view height or
        // more from the centre get the minimum alpha.
        float y = (float) (1 - Math.pow(b / a, 2));
        if (y < 0)
            y = 0;

        return y;
    }

    // The pickers' names for the selection listener: DatePicker listens as a SelectListener,
    // TimePicker as an OnValueChangedListener.
    public interface SelectListener extends OnSelectListener {
    }

    public interface OnValueChangedListener {
        void onValueChanged(String value, View picker);
    }

    public void setOnValueChangedListener(final OnValueChangedListener listener) {
        // Wraps the listener into the single OnSelectListener field, so it replaces any listener
        // set through setOnSelectListener, and the reverse.
        setOnSelectListener(new OnSelectListener() {
            @Override
            public void onItemSelected(String selectedItem, View v) {
                listener.onValueChanged(selectedItem, v);
            }
        });
    }
}
