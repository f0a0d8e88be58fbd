/*
 * getAngle gives the unsigned angle between two rays through the center, and getQuadrant places a
 * vector relative to that center.
 */
package com.syneno.function.collage;

/**
 * Angle helpers for rotating items around their center.
 */
public class GeometryUtils {

    /**
     * The unsigned angle in degrees, 0 to 180, at (cx, cy) between the rays to (x1, y1) and
     * (x2, y2). A ray of zero length gives 0.
     */
    public static double getAngle(float cx, float cy, float x1, float y1, float x2, float y2) {
        double ax = x1 - cx;
        double ay = y1 - cy;
        double bx = x2 - cx;
        double by = y2 - cy;
        // The product is zero when either ray has zero length, which is the case the early return
        // catches.
        double length = Math.hypot(ax, ay) * Math.hypot(bx, by);
        if (length == 0) {
            return 0;
        }
        // Rounding can push the ratio slightly past ±1, where acos would give NaN.
        double cos = Math.max(-1, Math.min(1, (ax * bx + ay * by) / length));
        // Example: center (0, 0) with points (1, 0) and (0, 1) gives a cosine of 0 and an angle of
        // 90.
        return Math.toDegrees(Math.acos(cos));
    }

    /**
     * The quadrant of the vector (dx, dy), counted 1 to 4 counterclockwise from dx >= 0, dy >= 0,
     * so quadrants 1 and 2 are the half-plane dy >= 0.
     */
    public static int getQuadrant(float dx, float dy) {
        if (dy >= 0) {
            return dx >= 0 ? 1 : 2;
        }
        // Vectors on an axis follow the >= tests: dx 0 with negative dy is 4, and dy 0 with
        // negative dx is 2.
        return dx < 0 ? 3 : 4;
    }
}
