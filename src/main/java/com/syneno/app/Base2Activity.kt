package com.syneno.app

import com.android.absbase.ui.BaseActivity

/** Base of the app's screens: lifecycle dispatch and the main handler come from BaseActivity. */
open class Base2Activity : BaseActivity() {
    /** Whether this screen may show ads; subclasses turn it off. */
    protected open fun isAdEnabled(): Boolean = true

    /** Whether a popup may be shown over this screen now. */
    protected open fun canShowPopup(): Boolean = !isFinishing
}
