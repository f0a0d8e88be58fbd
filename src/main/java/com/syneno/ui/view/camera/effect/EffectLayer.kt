/*
 * An ordered list of effects in which addEffect lets each effect appear at most once.
 */
package com.syneno.ui.view.camera.effect

/** Effects drawn together, in the order added. */
class EffectLayer {
    internal val effects = ArrayList<EffectBean>()

    fun addEffect(effect: EffectBean) {
        if (!effects.contains(effect)) effects.add(effect)
    }
}
