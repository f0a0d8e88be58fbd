/*
 * Call order: setCellSize, then build, which lays out the vertices and commits them, and only
 * after that any warp. The warps walk base, which build sets. setMode and setStrength affect every
 * later addLine or addPoint. A warp reads positions from the committed snapshot and adds its moves
 * to mesh.vertices, so several warps before a commit add up without changing each other's reach.
 * commit then makes the moved grid the one the next warps measure on.
 */
package com.syneno.function.camera.outline;

/**
 * A grid over an image of width x height pixels whose vertices the warps move. Vertices are stored in
 * {@link Mesh#vertices} as x,y pairs in -1..1 with y up, row 0 at the bottom, (rows + 1) x (columns + 1) of them.
 * Warps take pixel points with y up. Their reach is measured on the grid as last committed, and each moves the
 * vertices it reaches: mode 1 (line) drags those near the line's start along the line, mode 3 (chin line) drags
 * those near the whole line, mode 2 (point) pulls those near the point towards it.
 */
public class MeshGrid {
    public static final class Mesh {
        public float[] vertices;
    }

    public final Mesh mesh = new Mesh();
    public int rows;
    public int columns;
    private final int width;
    private final int height;
    private ImageSize cellSize;
    /**
     * Snapshot taken by commit; read only to find where a vertex stood, never written by the
     * warps.
     */
    private float[] base;
    /**
     * Multiplies the weight of every later warp; 1 applies the full shift.
     */
    private float strength = 1f;
    /**
     * Only the value 3 changes how addLine measures distance; addPoint ignores the mode.
     */
    private int mode = 1;

    public MeshGrid(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setCellSize(ImageSize cellSize) {
        this.cellSize = cellSize;
    }

    /** Lays the vertices out evenly, one cell per cellSize pixels (the last cell may be smaller). */
    public void build() {
        // Without a cell size the grid is one cell across the whole image.
        int cellWidth = cellSize == null ? width : Math.max(1, cellSize.width);
        int cellHeight = cellSize == null ? height : Math.max(1, cellSize.height);
        // Example: width 100 and cellWidth 30 give (100 + 29) / 30 = 4 columns. The vertex x
        // values are 0, 30, 60, 90 and 120 pixels, the last of which is clamped to the edge, so
        // the last cell is 10 pixels wide.
        columns = Math.max(1, (width + cellWidth - 1) / cellWidth);
        rows = Math.max(1, (height + cellHeight - 1) / cellHeight);
        mesh.vertices = new float[(rows + 1) * (columns + 1) * 2];
        for (int row = 0; row <= rows; row++) {
            for (int column = 0; column <= columns; column++) {
                // Vertices are stored row by row, two floats each, with columns + 1 vertices per
                // row.
                int i = 2 * (row * (columns + 1) + column);
                mesh.vertices[i] = Math.min(1f, column * cellWidth * 2f / width - 1);
                mesh.vertices[i + 1] = Math.min(1f, row * cellHeight * 2f / height - 1);
            }
        }
        // Committing here makes the first warps measure their reach on the even grid.
        commit();
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void addLine(Point2 from, Point2 to, float radius) {
        // Every vertex moves by the whole from-to vector times its weight; with strength 1, a
        // vertex sitting exactly on from lands on to.
        Point2 shift = Point2.subtract(to, from);
        for (int i = 0; i < base.length; i += 2) {
            Point2 v = toPixels(i);
            // Mode 3 measures to the nearest point of the segment; every other mode measures to
            // from only.
            float distance = mode == 3 ? distanceToSegment(v, from, to) : Point2.distance(v, from);
            move(i, shift, falloff(distance, radius) * strength);
        }
    }

    public void addPoint(Point2 center, float radius) {
        for (int i = 0; i < base.length; i += 2) {
            Point2 v = toPixels(i);
            // With distance half the radius the falloff is 0.5625, so at strength 1 the vertex
            // covers about 8.4% of its gap to the center.
            move(i, Point2.subtract(center, v), falloff(Point2.distance(v, center), radius) * strength * 0.15f);
        }
    }

    /** Takes the grid as it now is as the one later warps measure their reach on. */
    public void commit() {
        // Cloned so that later moves in mesh.vertices leave the snapshot unchanged.
        base = mesh.vertices.clone();
    }

    /** 1 at distance 0, easing to 0 at radius. */
    private static float falloff(float distance, float radius) {
        // A radius of 0 or less disables the warp, and a vertex at or beyond the radius does not
        // move.
        if (radius <= 0 || distance >= radius) return 0;
        // Example: distance = radius / 2 gives s = 0.75 and a result of 0.5625.
        float s = 1 - (distance / radius) * (distance / radius);
        return s * s;
    }

    /** The committed vertex at index i in pixels, y up. */
    private Point2 toPixels(int i) {
        // Maps -1..1 to 0..width and 0..height; y grows upwards because row 0 is the bottom.
        return Point2.at((base[i] + 1) * width / 2f, (base[i + 1] + 1) * height / 2f);
    }

    /** Moves vertex i by a pixel shift times weight. */
    private void move(int i, Point2 shift, float weight) {
        // Converts pixels to grid units at 2 / width per pixel, e.g. 10 pixels on a 200-pixel
        // width is 0.1.
        mesh.vertices[i] += shift.x * weight * 2f / width;
        mesh.vertices[i + 1] += shift.y * weight * 2f / height;
    }

    private static float distanceToSegment(Point2 p, Point2 a, Point2 b) {
        Point2 ab = Point2.subtract(b, a);
        float lengthSquared = ab.x * ab.x + ab.y * ab.y;
        // t is where p projects onto the segment as a fraction of its length; a zero-length
        // segment uses t = 0, the distance to a.
        float t = lengthSquared == 0 ? 0 : ((p.x - a.x) * ab.x + (p.y - a.y) * ab.y) / lengthSquared;
        // Clamping t measures to the nearer end when the projection falls outside the segment.
        t = Math.max(0, Math.min(1, t));
        return Point2.distance(p, Point2.add(a, Point2.scale(ab, t)));
    }

    @Override
    public String toString() {
        return "MeshGrid{" + columns + "x" + rows + " cells over " + width + "x" + height + ", mode " + mode
                + ", strength " + strength + "}";
    }
}
