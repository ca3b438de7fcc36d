/*
 * Smooths a stream of input points into short cubic curve segments and samples position and width
 * along the latest one. Each addPoint moves the previous end into the start and both control
 * slots, then sets a new end halfway toward the new input, so evaluateAt walks from the last end
 * toward that midpoint. After reset, the next addPoint reseeds every slot from its input.
 */
package com.cyrovio.mailapp.handdraw.view;

public class BezierStroke {
    private TimedPoint controlStart = new TimedPoint();

    private TimedPoint startPoint = new TimedPoint();
    private TimedPoint endPoint = new TimedPoint();

    private TimedPoint controlEnd = new TimedPoint();

    private TimedPoint seedPoint = new TimedPoint();

    private boolean initialized = false;

    /**
     * Bernstein form of a cubic: t=0 gives seed, t=1 gives val, and t=0.5 gives (seed + 3*control1
     * + 3*control2 + val) / 8.
     */
    private double cubicBezier(double seed, double control1, double control2, double val, double t) {
        return Math.pow(1 - t, 3) * seed + 3 * control1 * t * Math.pow(1 - t, 2) + 3 * control2 * t * t * (1 - t) + Math.pow(t, 3) * val;
    }

    private double evalX(double t) {
        return cubicBezier(startPoint.x, controlStart.x, controlEnd.x, endPoint.x, t);
    }

    private double evalY(double t) {
        return cubicBezier(startPoint.y, controlStart.y, controlEnd.y, endPoint.y, t);
    }

    private double evalWidth(double t) {
        return quadBezier(startPoint.width, controlStart.width, controlEnd.width, t);
    }

    public void addPoint(double fx, double fy, double width) {
        if (!initialized) {
            startPoint.setPoint(fx, fy, width);
            controlEnd.setPoint(fx, fy, width);
            controlStart.setPoint(fx, fy, width);
            endPoint.setPoint(fx, fy, width);
            seedPoint.setPoint(fx, fy, width);
            initialized = true;
        }
        startPoint.copyFrom(endPoint);
        controlEnd.copyFrom(endPoint);

        endPoint.setPoint(fx, fy, width);
        // Example: previous end (0,0) and input (10,0) give start and both controls at (0,0) and
        // end (5,0).
        endPoint.setPoint((fx + controlEnd.x) / 2.0, (fy + controlEnd.y) / 2.0, (width + controlEnd.width) / 2.0);

        controlStart.setPoint((startPoint.x + controlEnd.x) / 2.0, (startPoint.y + controlEnd.y) / 2.0,
                (startPoint.width + controlEnd.width) / 2.0);
    }


    public void reset() {
        initialized = false;
    }

    public void evaluateAt(TimedPoint point, double t) {
        // Before the first addPoint, or after reset, the target point is left unchanged.
        if (initialized) {
            point.setPoint(evalX(t), evalY(t), evalWidth(t));
        }
    }

    private double quadBezier(double seed, double control, double val, double t) {
        return (1 - t) * (1 - t) * seed + 2 * t * (1 - t) * control + t * t * val;
    }

}
