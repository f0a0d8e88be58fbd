/*
 * Axis-aligned rectangle with a float origin and a Size2, built from coordinates or two corners,
 * and able to clip to another rectangle or to scale in place and then clip to a 0..width by
 * 0..height frame.
 */
package com.syneno.function.camera.outline;

public class Region2 {
    public Point2 origin = new Point2();
    public Size2 size;

    /**
     * Width and height are truncated toward zero; the origin keeps its fractions.
     */
    public Region2(float x, float y, float width, float height) {
        origin.x = x;
        origin.y = y;
        this.size = new Size2((int)width, (int)height);
    }

    public Region2(int x, int y, int width, int height) {
        origin.x = x;
        origin.y = y;
        this.size = new Size2(width, height);
    }

    /**
     * Negative coordinates are clamped to 0 on the passed points themselves, so the caller's
     * objects change.
     */
    public Region2(Point2 start, Point2 end) {
        if (start.x < 0) start.x = 0;
        if (start.y < 0) start.y = 0;
        if (end.x < 0) end.x = 0;
        if (end.y < 0) end.y = 0;
        origin.x = Math.min(start.x, end.x);
        origin.y = Math.min(start.y, end.y);
        size = new Size2((int) Math.abs(start.x - end.x), (int) Math.abs(start.y - end.y));
    }

    /**
     * The result spans from the larger origin to the smaller far edge, which is the overlap of the
     * two regions; where they do not overlap, it is empty.
     */
    public Region2 intersect(Region2 region, Region2 other) {
        Point2 start = new Point2();
        start.x = Math.max(region.origin.x, other.origin.x);
        start.y = Math.max(region.origin.y, other.origin.y);
        Point2 end = new Point2();
        // Example: spans 0..10 and 15..20 on x give start 15 and end max(15, 10) = 15, so the
        // width is 0.
        end.x = Math.max(start.x, Math.min(region.origin.x + region.size.width, other.origin.x + other.size.width));
        end.y = Math.max(start.y, Math.min(region.origin.y + region.size.height, other.origin.y + other.size.height));
        return new Region2(start, end);
    }

    public Region2 scale(float amount,int width, int height){
        // Mutates this region before clipping: origin (10, 10) and size 20 by 20 at 0.5 become (5,
        // 5) and 10 by 10, then are cut to the frame.
        origin.x *= amount;
        origin.y *= amount;
        size.width *= amount;
        size.height *= amount;
        return intersect(this, new Region2(0, 0, width, height));
    }
}
