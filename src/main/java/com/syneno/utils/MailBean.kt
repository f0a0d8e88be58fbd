/*
 * Carries one feedback submission: the label tree, the free text and the attached images. Equality
 * and hashCode compare both lists and the text, and Feedback.sendFeedback reads each of them to
 * build the email.
 */
package com.syneno.utils

import com.syneno.bean.BitmapBean

class MailBean(val labelList: List<LabelBean>, val text: String,
	val annexList: List<BitmapBean>
) {
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is MailBean) return false
		if (labelList != other.labelList) return false
		if (text != other.text) return false
		if (annexList != other.annexList) return false
		return true
	}
	
	override fun hashCode(): Int {
		var result = labelList.hashCode()
		result = 31 * result + text.hashCode()
		result = 31 * result + annexList.hashCode()
		return result
	}
	
	override fun toString(): String {
		return "MailBean(labelList=$labelList, text=$text, annexList=$annexList)"
	}
}
