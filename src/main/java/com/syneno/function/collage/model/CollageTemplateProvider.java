/*
 * getTemplates decides which layouts a photo count gets, in a fixed order with the oval grid last,
 * and numbers them by position. grid lays out rows of equal height in which the last row's cells
 * share its width, and the large-plus-small layout is built inline. Counts of 1, 2 and 3 or more
 * yield 2, 3 and 5 templates. Every cell's index is its photo's position, so the n-th photo fills
 * the n-th cell in every layout.
 */
package com.syneno.function.collage.model;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the templates offered for a number of photos: a grid, a row of columns, a column of
 * rows, one large cell over a row of small ones, and the grid with oval cells.
 */
public class CollageTemplateProvider {

    public static List<CollageTemplate> getTemplates(int count) {
        List<List<CollageData>> layouts = new ArrayList<>();
        // A count of 0 or less is treated as one photo.
        int n = Math.max(count, 1);
        // Example: 5 photos give ceil(sqrt 5) = 3 columns.
        int columns = (int) Math.ceil(Math.sqrt(n));
        layouts.add(grid(n, columns, false));
        if (n > 1) {
            // Only for 2 photos does the square grid already have n columns, so the single-row
            // layout would repeat it.
            if (columns != n) {
                layouts.add(grid(n, n, false));
            }
            layouts.add(grid(n, 1, false));
            // The large-plus-small layout needs at least two small cells, so 3 photos or more.
            if (n > 2) {
                List<CollageData> cells = new ArrayList<>();
                // The large cell takes the top 60% and the others split the bottom 40% evenly.
                cells.add(new CollageData(0, new RectF(0, 0, 1, 0.6F), false));
                for (int i = 1; i < n; i++) {
                    float w = 1.0F / (n - 1);
                    cells.add(new CollageData(i, new RectF((i - 1) * w, 0.6F, i * w, 1), false));
                }
                layouts.add(cells);
            }
        }
        layouts.add(grid(n, columns, true));
        List<CollageTemplate> templates = new ArrayList<>();
        // Each template's index is its position in this list, which isPaid later compares with the
        // list size.
        for (int i = 0; i < layouts.size(); i++) {
            templates.add(new CollageTemplate(i, layouts.get(i)));
        }
        return templates;
    }

    /**
     * Rows of the given number of columns; the cells of the last row share its whole width.
     */
    private static List<CollageData> grid(int n, int columns, boolean oval) {
        List<CollageData> cells = new ArrayList<>();
        // Rounded up, so a partial last row still counts as a row.
        int rows = (n + columns - 1) / columns;
        for (int i = 0; i < n; i++) {
            int row = i / columns;
            // Example: 5 photos in 3 columns make 2 rows; the last row holds 2 cells, so cell 3
            // spans (0, 0.5, 0.5, 1) and cell 4 spans (0.5, 0.5, 1, 1).
            int inRow = row == rows - 1 ? n - row * columns : columns;
            int col = i - row * columns;
            cells.add(new CollageData(i, new RectF((float) col / inRow, (float) row / rows,
                    (float) (col + 1) / inRow, (float) (row + 1) / rows), oval));
        }
        return cells;
    }
}
