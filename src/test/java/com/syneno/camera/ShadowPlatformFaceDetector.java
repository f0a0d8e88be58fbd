/*
 * Replaces the native android.media.FaceDetector in the tests that list it under @Config shadows.
 * Robolectric routes the detector's static initialiser, constructor and findFaces to this class.
 * The Face it returns is built by reflection, with its private fields set by name.
 */
package com.syneno.camera;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * The platform face detector is native and cannot run here. This one finds a face wherever a picture is not one
 * plain colour: the face is the box of pixels unlike the top-left one, its eyes 40% down it, 40% of its width apart.
 * While blind it finds none.
 */
@Implements(FaceDetector.class)
public class ShadowPlatformFaceDetector {
    /**
     * The flag is static, so it is shared by every detector instance, and the tests reset it in
     * their setup.
     */
    static boolean blind;

    @RealObject
    private FaceDetector realDetector;

    /**
     * An empty body, so the platform class's static setup is skipped.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * The size and face limit are ignored; findFaces reads the bitmap it is given.
     */
    @Implementation
    protected void __constructor__(int width, int height, int maxFaces) {
    }

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) throws Exception {
        int background = bitmap.getPixel(0, 0);
        int left = bitmap.getWidth(), top = bitmap.getHeight(), right = -1, bottom = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Only the low byte, the blue channel, is compared, and a difference above 24
                // marks a pixel as part of the face.
                if (Math.abs((bitmap.getPixel(x, y) & 0xFF) - (background & 0xFF)) > 24) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // right stays -1 when no pixel differs; the whole bitmap is scanned even while blind. At
        // most faces[0] is filled, so at most one face is reported.
        if (right < 0 || blind) return 0;
        Constructor<FaceDetector.Face> constructor = FaceDetector.Face.class.getDeclaredConstructor(FaceDetector.class);
        constructor.setAccessible(true);
        // Face is an inner class of FaceDetector, so its constructor needs the outer detector,
        // here the real object being shadowed.
        FaceDetector.Face face = constructor.newInstance(realDetector);
        set(face, "mConfidence", 0.9f);
        set(face, "mMidPointX", (left + right) / 2f);
        set(face, "mMidPointY", top + (bottom - top) * 0.4f);
        set(face, "mEyesDist", (right - left) * 0.4f);
        faces[0] = face;
        return 1;
    }

    /**
     * Writes a private float field of Face by name.
     */
    private static void set(FaceDetector.Face face, String name, float value) throws Exception {
        Field field = FaceDetector.Face.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setFloat(face, value);
    }
}
