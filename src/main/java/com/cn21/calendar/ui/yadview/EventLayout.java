/*
 * Keeps a day column's hour range, per-minute height and top and bottom offsets, and measures how
 * far a point lies from an event's box. distanceToItem returns 0 inside or on the box, the
 * straight gap when the point is level with it on one axis, and the distance to the nearest corner
 * when it is diagonal.
 */
package com.cn21.calendar.ui.yadview;

public class EventLayout {

    private int columnIndex = 0;
    private int startHour = 0;
    /**
     * The defaults cover a whole day, hours 0 to 24.
     */
    private int endHour = 24;
    private float hourHeight;
    private float topOffset;
    private float bottomOffset;

    void setColumnIndex(int index) {
        columnIndex = index;
    }

    public void setHourHeight(float height) {
        // Stores height per minute, not per hour: 120 per hour is stored as 2.
        hourHeight = height / 60;
    }

    public void setBottomOffset(float height) {
        bottomOffset = height;
    }

    public void setTopOffset(float height) {
        topOffset = height;
    }

    public void setEndHour(int hour) {
        endHour = hour;
    }

    public void setStartHour(int hour) {
        startHour = hour;
    }

    public boolean hitTest(int x1, int y1, int x2, int y2, EventItem item) {
        item.getItem().isSelected();
        throw null;
    }

    /**
     * Edges count as inside, so a point on the border gives 0. For a box spanning x 10 to 50 and y
     * 0 to 100, point (60, 130) gives a = 10 and b = 30, so sqrt(100 + 900) ≈ 31.6.
     */
    float distanceToItem(float x, float y, EventItem item) {
        float itemLeft = item.getLeft();
        float itemRight = item.getRight();
        float itemTop = item.getTop();
        float itemBottom = item.getBottom();
        float result = 0;
        if (x >= itemLeft) {
            if (x <= itemRight) {
                if (y >= itemTop) {
                    if (y <= itemBottom) {
                        result = 0;
                    } else {
                        // Within the box's x span, only the vertical gap matters.
                        result = y - itemBottom;
                    }
                } else {
                    result = itemTop - y;
                }
            } else {
                float a = x - itemRight;
                if (y >= itemTop) {
                    if (y <= itemBottom) {
                        // Level with the box vertically, only the horizontal gap matters.
                        result = a;
                    } else {
                        float b = y - itemBottom;
                        result = (float) Math.sqrt(a * a + b * b);
                    }
                } else {
                    float b = itemTop - y;
                    result = (float) Math.sqrt(a * a + b * b);
                }
            }
        } else {
            // x < itemLeft
            float a = itemLeft - x;
            if (y >= itemTop) {
                if (y <= itemBottom) {
                    result = a;
                } else {
                    float b = y - itemBottom;
                    result = (float) Math.sqrt(a * a + b * b);
                }
            } else {
                float b = itemTop - y;
                result = (float) Math.sqrt(a * a + b * b);
            }
        }
        return result;
    }

}
