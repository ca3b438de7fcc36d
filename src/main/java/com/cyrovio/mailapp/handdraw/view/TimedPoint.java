/*
 * Mutable point holding position, stroke width and an event time; setPoint and copyFrom change
 * only position and width, leaving timestamp as it was.
 */
package com.cyrovio.mailapp.handdraw.view;

public class TimedPoint {
    public double x;
    public double y;
    public long timestamp;
    public double width;

    public void setPoint(double x, double y, double width) {
        this.x = x;
        this.y = y;
        this.width = width;
    }

    public TimedPoint() {
    }

    public TimedPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void copyFrom(TimedPoint point) {
        this.x = point.x;
        this.y = point.y;
        this.width = point.width;
    }
}
