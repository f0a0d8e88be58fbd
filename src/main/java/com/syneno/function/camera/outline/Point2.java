/*
 * Every static helper builds a new Point2 and leaves its arguments unchanged, while x and y stay
 * public and mutable. at and of do the same thing.
 */
package com.syneno.function.camera.outline;

/**
 * A 2D point or vector with the static vector helpers the face effect uses. Angles are radians.
 */
public class Point2 {
    public float x;
    public float y;

    public static Point2 at(float x, float y) {
        Point2 p = new Point2();
        p.x = x;
        p.y = y;
        return p;
    }

    public static Point2 of(float x, float y) {
        return at(x, y);
    }

    public static Point2 copy(Point2 p) {
        return at(p.x, p.y);
    }

    public static Point2 add(Point2 a, Point2 b) {
        return at(a.x + b.x, a.y + b.y);
    }

    public static Point2 subtract(Point2 a, Point2 b) {
        return at(a.x - b.x, a.y - b.y);
    }

    public static Point2 scale(Point2 p, float factor) {
        return at(p.x * factor, p.y * factor);
    }

    public static float length(Point2 p) {
        // Math.hypot avoids the overflow and underflow that squaring large or tiny components
        // would cause.
        return (float) Math.hypot(p.x, p.y);
    }

    public static float distance(Point2 a, Point2 b) {
        return length(subtract(a, b));
    }

    /** The unit vector along p; a zero vector stays zero. */
    public static Point2 normalize(Point2 p) {
        float length = length(p);
        // Only an exact zero length is caught; a very short vector is still scaled up to unit
        // length.
        return length == 0 ? at(0, 0) : scale(p, 1 / length);
    }

    /** The unit vector p turned by +90°, e.g. (2, 0) gives (0, 1). */
    public static Point2 perpendicular(Point2 p) {
        // With y up the turn is counterclockwise; in y-down screen pixels it looks clockwise.
        return normalize(at(-p.y, p.x));
    }

    public static Point2 midpoint(Point2 a, Point2 b) {
        return at((a.x + b.x) / 2, (a.y + b.y) / 2);
    }

    public static float angle(Point2 p) {
        // Result is in -π..π, e.g. (0, 1) gives π/2; the zero vector gives 0.
        return (float) Math.atan2(p.y, p.x);
    }

    public static Point2 fromAngle(float radians) {
        // Always a unit vector; fromAngle(angle(p)) matches normalize(p) up to rounding.
        return at((float) Math.cos(radians), (float) Math.sin(radians));
    }

    public static boolean equal(Point2 a, Point2 b) {
        // Exact float comparison with no tolerance; 0 and -0 compare equal, and a NaN coordinate
        // is never equal.
        return a.x == b.x && a.y == b.y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
