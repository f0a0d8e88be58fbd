/*
 * Wraps a Runnable as a no-argument Kotlin function that runs it when invoked.
 */
package com.syneno.ui.fragment

internal class RecognizeFailOkListener(
        private val runnable: Runnable
) : () -> Unit {
    override fun invoke() {
        runnable.run()
    }
}
