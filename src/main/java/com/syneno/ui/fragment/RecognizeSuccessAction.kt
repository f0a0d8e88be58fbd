/*
 * A no-argument function that, when invoked, passes the stored dstPath to the fragment's
 * processRecognizedImage.
 */
package com.syneno.ui.fragment

internal class RecognizeSuccessAction(
        private val dstPath: String,
        private val fragment: CameraFragment
) : () -> Unit {
    override fun invoke() {
        fragment.processRecognizedImage(dstPath)
    }
}
