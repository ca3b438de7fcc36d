/*
 * Draws one wheel of adapter items as rows around a selected row, whose slot is marked by two
 * dividers. Dragging turns the wheel. A drag offset in pixels shifts every row, and each time it
 * passes half a row it moves currentItem by one and is reduced by a row. On release the offset is
 * cleared, so the wheel snaps to currentItem. The listener is told only when the item differs from
 * the one selected at touch-down. Size, spacing and text size set the row height, which measuring,
 * drawing and dragging all share.
 */
package com.cyrovio.mailapp.view.picker.wheel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.cyrovio.mailapp.view.picker.wheel.adapter.WheelAdapter;

/**
 * One wheel of a picker: the items of its adapter drawn as rows around the selected one, which sits
 * between two divider lines. Dragging turns the wheel row by row; on release it settles on the row
 * nearest the centre and tells its listener when the selection changed.
 */
public class WheelView extends View {
    private WheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private int visibleItemCount = 5;
    /**
     * Rows the height is measured for. It is kept apart from visibleItemCount, which sets how many
     * rows are drawn.
     */
    private int heightRows = 5;
    private float spacing = 2.0f;
    private int gravity = Gravity.CENTER;
    private int centerTextColor = 0xFF2A2A2A;
    private int outerTextColor = 0xFFA8A8A8;
    private String label = "";
    private boolean padded;
    private OnWheelChangedListener listener;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();
    private float lastY;
    /**
     * Pixel shift of all rows during a drag. It lies within half a row of zero unless the wheel is
     * stopped at an end.
     */
    private float offset;
    /**
     * Item selected at ACTION_DOWN. Release compares against it, so a drag that turns away and
     * back does not notify.
     */
    private int touchStartItem;

    public WheelView(Context context) {
        super(context);
        dividerPaint.setColor(0xFFD5D5D5);
        setTextSize(18);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Fits the old index into the new adapter's range and drops any drag offset.
        setCurrentItem(currentItem);
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public int getItemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    public void setCurrentItem(int index) {
        int count = getItemCount();
        // Clamps into 0..count-1. With 10 items, 12 becomes 9 and -3 becomes 0. With no items the
        // index is 0.
        currentItem = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
        offset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public Object getCurrentValue() {
        return getItemCount() == 0 ? null : adapter.getItem(currentItem);
    }

    public void setOnWheelChangedListener(OnWheelChangedListener listener) {
        this.listener = listener;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setTextSize(int sp) {
        // Converts sp into pixels for the current display, so rows scale with the user's font
        // size.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        requestLayout();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setVisibleItemCount(int count) {
        visibleItemCount = Math.max(1, count);
        requestLayout();
    }

    public void setHeightRows(int rows) {
        heightRows = Math.max(1, rows);
        requestLayout();
    }

    public void setLineSpacingMultiplier(float multiplier) {
        spacing = Math.max(1.0f, multiplier);
        requestLayout();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
        invalidate();
    }

    public void setOuterTextColor(int color) {
        outerTextColor = color;
        invalidate();
    }

    /** Text drawn after each value, e.g. a unit; numbers below 10 get a leading zero when padded. */
    public void setLabel(String label, boolean padded) {
        this.label = label == null ? "" : label;
        this.padded = padded;
        invalidate();
    }

    public String getItemText(int index) {
        Object item = adapter.getItem(index);
        // Calls the adapter directly, so it needs an adapter. With padding, Integer 7 and label
        // "h" give "07h".
        String text = padded && item instanceof Integer && (Integer) item < 10 ? "0" + item : String.valueOf(item);
        return text + label;
    }

    private float rowHeight() {
        // For example, a 36 px text size with spacing 2.0 gives 72 px rows.
        return textPaint.getTextSize() * spacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // heightRows whole rows, rounded up: 72 px by 5 rows asks for 360 px. resolveSize lets an
        // exact or at-most spec from the parent limit this.
        int height = (int) Math.ceil(rowHeight() * heightRows);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemCount();
        float row = rowHeight();
        float centerY = getHeight() / 2f;
        // The dividers sit half a row above and below the centre line and are drawn even when the
        // wheel is empty.
        canvas.drawLine(0, centerY - row / 2, getWidth(), centerY - row / 2, dividerPaint);
        canvas.drawLine(0, centerY + row / 2, getWidth(), centerY + row / 2, dividerPaint);
        if (count == 0) {
            return;
        }
        // One extra row beyond each edge, so rows slide in while dragged. With 5 visible rows,
        // half is 3 and i runs from -3 to 3.
        int half = visibleItemCount / 2 + 1;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Shifts the baseline so the text's glyphs are vertically centred on y.
        float baseline = -(fm.ascent + fm.descent) / 2;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                // Wraps both ways. With 10 items, index -1 becomes ((-1 % 10) + 10) % 10, which is
                // 9.
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            float y = centerY + i * row + offset;
            // The centre colour follows the row at i == 0, even while the offset moves it away
            // from the dividers.
            textPaint.setColor(i == 0 ? centerTextColor : outerTextColor);
            String text = getItemText(index);
            float width = textPaint.measureText(text);
            float x;
            if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                x = getPaddingLeft();
            } else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                x = getWidth() - getPaddingRight() - width;
            } else {
                x = (getWidth() - width) / 2;
            }
            canvas.drawText(text, x, y + baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = getItemCount();
        if (count == 0) {
            // With nothing to turn, false leaves the gesture to others, and later events of the
            // gesture do not come here.
            return false;
        }
        float row = rowHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                touchStartItem = currentItem;
                // Stops parents such as scroll views from taking the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                // Each whole row dragged past the centre turns the wheel by one item.
                while (offset > row / 2 && (cyclic || currentItem > 0)) {
                    currentItem = cyclic ? (currentItem - 1 + count) % count : currentItem - 1;
                    offset -= row;
                }
                while (offset < -row / 2 && (cyclic || currentItem < count - 1)) {
                    currentItem = cyclic ? (currentItem + 1) % count : currentItem + 1;
                    offset += row;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Dropping the offset snaps the drawing back to currentItem. There is no
                // animation.
                offset = 0;
                invalidate();
                if (currentItem != touchStartItem && listener != null) {
                    listener.onChanged();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
