/*
 * Holds one selectable feedback label with optional nested sub-labels. Equality and hash compare
 * the text, the sub-labels and the mutable isSelected flag, so toggling selection changes both.
 */
package com.syneno.utils

class LabelBean( val labelText: String,  val subs: List<LabelBean>?,
	var isSelected: Boolean
) {
	
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is LabelBean)return false
		if (labelText != other.labelText) return false
		if (subs != other.subs) return false
		if (isSelected != other.isSelected) return false
        return true
	}
	
	override fun hashCode(): Int {
		var result = labelText.hashCode()
		result = 31 * result + (subs?.hashCode() ?: 0)
		result = 31 * result + (if (isSelected) 1 else 0)
		return result
	}
	
	override fun toString(): String {
		return "LabelBean(labelText=$labelText, subs=$subs, isSelected=$isSelected)"
	}
}
