/*
 * Holds four pixel points; FaceDetector.detect fills them as left eye, right eye, chin and mouth,
 * in constructor order. The fields are final but the Points are handed back by reference, so
 * changing one changes the landmarks.
 */
package com.syneno.function.camera.outline;

import android.graphics.Point;

/** The face points found in a picture, in its pixels. */
public class FaceLandmarks {
    private final Point eye;
    private final Point otherEye;
    private final Point chin;
    private final Point mouth;

    public FaceLandmarks(Point eye, Point otherEye, Point chin, Point mouth) {
        this.eye = eye;
        this.otherEye = otherEye;
        this.chin = chin;
        this.mouth = mouth;
    }

    public Point getEyePoint() {
        return eye;
    }

    public Point getOtherEyePoint() {
        return otherEye;
    }

    public Point getChinPoint() {
        return chin;
    }

    public Point getMouthPoint() {
        return mouth;
    }
}
