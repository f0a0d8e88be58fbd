/*
 * Builds a feedback email from a MailBean and hands it to any app that handles a SEND_MULTIPLE
 * intent of type message/rfc822. sendFeedback joins the selected labels and their selected
 * sub-labels into one line. It then appends the user's text and a device report from the cached
 * DeviceInfo, and attaches each annex uri as a stream. The app name is read from resources when
 * the object is first used, so the context holder must be ready by then.
 */
package com.syneno.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.android.absbase.ContextHolder
import com.android.absbase.helper.log.Logger
import com.android.absbase.utils.AppUtils
import com.android.absbase.utils.DeviceUtils
import com.android.absbase.utils.ToastUtils
import com.syneno.R
import com.sdk.common.config.AdFormat

object Feedback {
    private val TAG: String = Feedback::class.java.name
    @JvmStatic
    var appName: String = ContextHolder.getContext().resources.getString(R.string.app_name)
        private set
    @JvmStatic
    var feedbackEmail: String = "feedback@mail.example"
        private set

    @JvmStatic
    fun sendFeedback(
            context: Context,
            mail: MailBean?
    ) {
        val info = DeviceInfo.getInstance(context).toString()
        Logger.debug(TAG, info)
        var message = ""
        // A null mail gives an empty label list, so the message holds only blank text and the
        // device report.
        val email = mail?.labelList ?: listOf()
        // Example: label A with sub x selected and sub y not, label B unselected and label C with
        // no subs selected give "A/x,\tC". A separator goes before every label but the first.
        email.forEach {
            if (it.isSelected) {
                var o = ""
                it.subs?.forEach { s ->
                    if (s.isSelected) {
                        o += "/${s.labelText}"
                    }
                }
                message += "${if (message != "") ",\t" else ""}${it.labelText}$o"
            }
        }
        message += "\n\n${mail?.text ?: ""}"
        message += "\n\n\n\n\n\n\n\n$info"
        val uriText = "mailto:$feedbackEmail"
        val subject = String.format(
                "Feedback for %s",
                appName
        )
        val intent = Intent("android.intent.action.SEND_MULTIPLE")
        intent.type = "message/rfc822"
        // NEW_TASK lets the intent start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(feedbackEmail))
        intent.putExtra(Intent.EXTRA_TEXT, message)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        // Annex uris go in as EXTRA_STREAM; a bean with a null uri adds a null entry.
        val uris: ArrayList<Uri?> = arrayListOf()
        mail?.annexList?.forEach {
            uris.add(it.uri)
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        val uri = Uri.parse(uriText)
        try {
            // With no app able to handle the intent, the start throws; the user is told that the
            // feedback was not sent.
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.show(context.getString(R.string.feedback_send_failed))
        }
    }


    /**
     * Collects device and app facts once. The first context passed to getInstance fixes every
     * field for the life of the process, because later calls return the cached instance.
     */
    class DeviceInfo private constructor(context: Context) {

        companion object {
            private var instance: DeviceInfo? = null

            fun getInstance(context: Context): DeviceInfo {
                return instance ?: DeviceInfo(context).also {
                    instance = it
                }
            }
        }

        private val ipAddress = DeviceUtils.getIpAddress(context)

        private val country = DeviceUtils.getCountry(context) ?: ""

        private val locale = AdFormat.getLocale()

        private val model = Build.MODEL

        private val brand = Build.BRAND

        private val androidVersion = Build.VERSION.RELEASE

        private val deviceId = DeviceUtils.getDeviceId(context) ?: ""

        private val versionCode = AppUtils.getVersionCode(context)

        private val versionName = AppUtils.getVersionName(context)

        /**
         * The report lists package, country, brand, model, version name and code, locale and
         * Android release, one per line.
         */
        override fun toString(): String {
            val builder = StringBuilder()
                    .append("Package Name: ").append(ContextHolder.getPackageName())
                    .append("\nCountry: ").append(country)
                    .append("\nBrand: ").append(brand)
                    .append("\nModel: ").append(model)
                    .append("\nVersion: ").append(versionName).append('-').append(versionCode)
                    .append("\nLocale: ").append(locale)
                    .append("\nAndroid version: ").append(androidVersion)
            return builder.toString()
        }
    }
}
