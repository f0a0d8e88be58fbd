/*
 * Runs the platform face finder on a picture and keeps the result in the one shared instance.
 * detect copies the picture into a bitmap the finder accepts, asks it for a single face, and
 * builds a Face from the midpoint between the eyes and the eye distance. It stores that Face in
 * face and returns the Face's points, rounded, as FaceLandmarks. Settings is an inner class that
 * reads the stored face, so its scale follows the latest successful detection. A search that finds
 * nothing leaves the previous face in place.
 */
package com.syneno.function.camera.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;

import com.syneno.function.camera.outline.FaceLandmarks;

/**
 * Finds a face with the platform detector and keeps the last one found, which {@link FaceEffectProcessor} ages. The
 * platform gives the point between the eyes and the eye distance; nose, mouth and chin are placed below it by the
 * usual proportions of an upright face.
 */
public class FaceDetector {
    /**
     * One instance holds the face for every caller, so each detect replaces what other callers
     * read through getFace and getSettings.
     */
    private static FaceDetector instance;

    private final Settings settings = new Settings();
    /**
     * Null until the first successful detect; after that it only ever changes to a newer face.
     */
    private Face face;

    /**
     * Synchronized so that concurrent first calls still end up with a single instance and a single
     * stored face.
     */
    public static synchronized FaceDetector getInstance(Context context) {
        if (instance == null) instance = new FaceDetector();
        return instance;
    }

    public Face getFace() {
        return face;
    }

    public Settings getSettings() {
        return settings;
    }

    /** Looks for a face in the picture (in its pixels); keeps and returns it, or null when there is none. */
    public FaceLandmarks detect(Bitmap picture) {
        // The platform detector takes RGB_565 pictures of even width.
        int width = picture.getWidth() & ~1;
        // A 641-pixel-wide picture gives a 640-pixel copy; drawing the original at 0,0 drops its
        // last column. The copy also has no alpha channel.
        Bitmap rgb = Bitmap.createBitmap(width, picture.getHeight(), Bitmap.Config.RGB_565);
        new Canvas(rgb).drawBitmap(picture, 0, 0, null);
        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[1];
        // The last argument caps the search at one face, which matches the one-slot array the
        // results are written into.
        int count = new android.media.FaceDetector(width, rgb.getHeight(), 1).findFaces(rgb, found);
        // The copy is recycled right after the search, since only the Face object in found is used
        // from here on.
        rgb.recycle();
        // Returning here before face is assigned is what keeps the previous face when nothing is
        // found.
        if (count < 1 || found[0] == null) return null;
        PointF mid = new PointF();
        found[0].getMidPoint(mid);
        // Example: midpoint (100, 200) and eye distance 40 give eyes at x 80 and 120, nose at y
        // 224, mouth at y 242 and chin at y 264.
        face = new Face(mid, found[0].eyesDistance());
        // The constructor takes left eye, right eye, chin, mouth in that order; each point is
        // rounded to the nearest pixel.
        return new FaceLandmarks(round(face.leftEye), round(face.rightEye), round(face.chin), round(face.mouth));
    }

    private static Point round(PointF p) {
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    public static final class Face {
        private final PointF leftEye;
        private final PointF rightEye;
        private final PointF nose;
        private final PointF mouth;
        private final PointF chin;
        private final float eyesDistance;

        /**
         * Every point is placed straight below or beside mid with y growing downwards, as in
         * bitmap pixels, so a tilted face still gets upright positions.
         */
        Face(PointF mid, float eyesDistance) {
            this.eyesDistance = eyesDistance;
            leftEye = new PointF(mid.x - eyesDistance / 2, mid.y);
            rightEye = new PointF(mid.x + eyesDistance / 2, mid.y);
            nose = new PointF(mid.x, mid.y + eyesDistance * 0.6f);
            mouth = new PointF(mid.x, mid.y + eyesDistance * 1.05f);
            chin = new PointF(mid.x, mid.y + eyesDistance * 1.6f);
        }

        public PointF getLeftEye() {
            return leftEye;
        }

        public PointF getRightEye() {
            return rightEye;
        }

        public PointF getNose() {
            return nose;
        }

        public PointF getChin() {
            return chin;
        }

        @Override
        public String toString() {
            return "Face{eyes " + leftEye + " " + rightEye + ", nose " + nose + ", chin " + chin + "}";
        }
    }

    /** Scale of the effect: the eye distance of the last face, 100 before any. */
    public final class Settings {
        public float getScale() {
            // Because Settings is an inner class, this reads the face field of the detector that
            // created it.
            return face == null ? 100f : face.eyesDistance;
        }
    }
}
