/*
 * Receives a face search's outcome on the main thread: landmarks on success, otherwise one of the
 * codes listed on onFailed.
 */
package com.syneno.function.camera.face.detect;

import com.syneno.function.camera.outline.FaceLandmarks;

/** Result of a {@link FaceDetectTask}, on the main thread. */
public interface FaceDetectCallback {
    void onSuccess(FaceLandmarks landmarks);

    /** errorCode: 0 unknown, 2 the picture could not be read, 3 no face in it. */
    void onFailed(int errorCode);
}
