/*
 * Mutable holder for original and temp paths, a scale factor and face landmarks.
 */
package com.syneno.ui.fragment

import com.syneno.function.camera.outline.FaceLandmarks

data class FaceDetectBean(var originalPath: String?, var tempPath: String?, var scaleFactor: Float, var facePoints: FaceLandmarks?)
