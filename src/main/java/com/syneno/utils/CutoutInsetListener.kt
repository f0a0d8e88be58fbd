package com.syneno.utils

import android.view.DisplayCutout
import android.view.View

// Pads the view by the safe insets of the display cutout.
class CutoutInsetListener ( private val  view : View  ) : (DisplayCutout) -> Unit {

    override fun invoke(cutout: DisplayCutout) {
        // Overwrites any padding the view already had, on all four sides.
        view.setPadding(cutout.safeInsetLeft , cutout.safeInsetTop , cutout.safeInsetRight , cutout.safeInsetBottom )
    }

}
