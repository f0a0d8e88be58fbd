/*
 * Works as a view Animation whose transformation matrix is a blend of two 3x3 matrices, copied
 * into 9-element arrays. The constructor fills both arrays through the setters. On each frame,
 * applyTransformation blends them into a reused buffer and loads it into the frame's
 * Transformation.
 */
package com.syneno.function.orientation;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a matrix from a start to an end matrix: each frame's matrix is their value by value blend.
 * The matrices are copied when set, so later changes to the passed objects do not reach a run.
 */
public class MatrixAnimation extends Animation {
    private final float[] start = new float[9];
    private final float[] end = new float[9];
    private final float[] values = new float[9];

    public MatrixAnimation(Matrix start, Matrix end) {
        setStartMatrix(start);
        setEndMatrix(end);
    }

    public void setStartMatrix(Matrix matrix) {
        matrix.getValues(start);
    }

    public void setEndMatrix(Matrix matrix) {
        matrix.getValues(end);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        for (int i = 0; i < values.length; i++) {
            // Each entry is a linear blend. Example: with interpolatedTime 0.5, start 1 and end 3,
            // the entry is 2. Times above 1, from overshooting interpolators, go past end.
            values[i] = start[i] + (end[i] - start[i]) * interpolatedTime;
        }
        t.getMatrix().setValues(values);
    }
}
