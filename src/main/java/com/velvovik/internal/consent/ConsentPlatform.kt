/*
 * Runs a consent form as a Runnable. run picks the stored or current activity, and then either
 * present shows a form or finish reports code 12 to the consent flow. Each form reports its
 * outcome through finish. Consent decisions and the flow status live in shared preferences, and
 * GDPR applicability is read from the IAB TCF key. One platform uses a plain dialog. The other
 * drives Google UMP through reflection and dynamic proxies, so it needs no compile-time
 * dependency.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.WindowManager
import android.widget.TextView
import com.cleversolutions.ads.ConsentFlow
import com.velvovik.internal.services.CoreServices
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy

abstract class ConsentPlatform : Runnable {
    /**
     * Held weakly so the platform does not keep an activity alive.
     */
    private var activityRef = WeakReference<Activity>(null)
    private var listener: ConsentFlow.OnDismissListener? = null
    protected var privacyUrl: String? = null
    protected var underAge = false
    protected var uiProvided = false
    protected var formShown = false

    fun setTagForUnderAgeOfConsent(value: Boolean) { underAge = value }
    fun setDismissListener(listener: ConsentFlow.OnDismissListener?) { this.listener = listener }
    fun getDismissListener() = listener
    fun setPrivacyPolicyUrl(url: String?) { privacyUrl = url }
    fun setActivity(activity: Activity?) { activityRef = WeakReference(activity) }
    fun getActivity() = activityRef.get()
    fun setUiContextProvided(provided: Boolean) { uiProvided = provided }
    fun isFormShown() = formShown

    /** 0 when the form must show, else the final status. */
    abstract fun checkStatus(): Int
    abstract fun present(activity: Activity)
    /**
     * Every outcome of a form ends here, in the consent flow.
     */
    fun finish(status: Int) = CoreServices.consentFlow.onPlatformDismissed(this, status)

    /**
     * The stored activity is preferred; without any activity the run ends with code 12.
     */
    override fun run() {
        val activity = getActivity() ?: CoreServices.getContextService().activityOrNull
        if (activity == null) finish(12) else present(activity)
    }
}

/** GDPR applies unless the IAB TCF key says 0. */
class ConsentState(context: Context) {
    private val prefs = context.getSharedPreferences("cas_consent", Context.MODE_PRIVATE)
    private val iab = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    /**
     * Missing key defaults to 1, so GDPR applies unless the key is explicitly 0.
     */
    val isAppliesGDPR: Boolean get() = iab.getInt("IABTCF_gdprApplies", 1) == 1
    /** -1 no decision, 0 declined, 1 accepted. */
    val consent: Int get() = prefs.getInt("consent", -1)

    fun setConsent(accepted: Boolean) = prefs.edit().putInt("consent", if (accepted) 1 else 0).apply()

    /**
     * Returns the status it stores, so callers can pass it on.
     */
    fun updateFlowStatus(status: Int) = status.also { prefs.edit().putInt("flowStatus", it).apply() }
}

internal object ConsentSupport {
    fun isGoogleUmpRequired() = CoreServices.getConsentState().isAppliesGDPR
}

internal class SimpleGdprConsentPlatform : ConsentPlatform() {
    /**
     * Counts failed attempts to show the dialog.
     */
    private var failures = 0

    override fun checkStatus(): Int {
        val state = CoreServices.getConsentState()
        // Any recorded decision gives 3; with none, 0 (show the form) when GDPR applies, else 4.
        return if (state.consent >= 0) 3 else if (state.isAppliesGDPR) 0 else 4
    }

    override fun present(activity: Activity) {
        try {
            // A finishing activity is handled like a bad window token.
            if (activity.isFinishing) throw WindowManager.BadTokenException()
            val link = privacyUrl?.let { "<br><a href=\"$it\">Privacy Policy</a>" } ?: ""
            AlertDialog.Builder(activity).setTitle("Privacy").setCancelable(false)
                .setMessage(Html.fromHtml("Allow personalised ads?$link", Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton("Accept") { _, _ -> decide(true) }
                .setNegativeButton("Decline") { _, _ -> decide(false) }
                .show().findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
            formShown = true
        } catch (e: WindowManager.BadTokenException) {
            // From the second failure on, the stored activity is cleared, so the next run falls
            // back to the current activity.
            if (++failures > 1) setActivity(null)
            finish(12)
        }
    }

    /**
     * Stores the choice before reporting 3, so a later checkStatus sees it.
     */
    private fun decide(accepted: Boolean) {
        CoreServices.getConsentState().setConsent(accepted)
        finish(3)
    }
}

/** Google UMP by reflection; create throws when it is absent. */
internal class UmpConsentPlatform private constructor(private val info: Any) : ConsentPlatform() {
    // UMP status: 1 not required, 3 obtained.
    override fun checkStatus() = when (call(info, "getConsentStatus")) { 3 -> 3; 1 -> 4; else -> 0 }

    override fun present(activity: Activity) {
        val params = type("ConsentRequestParameters\$Builder").getConstructor().newInstance()
        // Updates consent info with the under-age tag, then loads and shows the form if UMP
        // requires one; an update failure ends with 10.
        call(info, "requestConsentInfoUpdate", activity, call(call(params, "setTagForUnderAgeOfConsent", underAge)!!, "build"),
            listener("ConsentInformation\$OnConsentInfoUpdateSuccessListener") {
                formShown = true
                call(null, "loadAndShowConsentFormIfRequired", activity,
                    listener("ConsentForm\$OnConsentFormDismissedListener") { error -> finish(if (error == null) 3 else 10) })
            },
            listener("ConsentInformation\$OnConsentInfoUpdateFailureListener") { finish(10) })
    }

    companion object {
        private fun type(name: String) = Class.forName("com.google.android.ump.$name")

        /**
         * A null target calls the static method on UserMessagingPlatform. The method is picked as
         * the first match by name and argument count, and the call throws if no method matches.
         */
        private fun call(target: Any?, name: String, vararg args: Any?): Any? = (target?.javaClass ?: type("UserMessagingPlatform"))
            .methods.first { it.name == name && it.parameterTypes.size == args.size }.invoke(target, *args)

        private fun listener(name: String, action: (Any?) -> Unit): Any = type(name).let {
            // Only methods declared by the listener interface run the action, which gets the first
            // argument; every call returns null.
            Proxy.newProxyInstance(it.classLoader, arrayOf(it)) { _, method, args ->
                if (method.declaringClass == it) action(args?.firstOrNull())
                null
            }
        }

        /**
         * Throws when the UMP classes cannot be loaded, which is how callers find UMP missing.
         */
        fun create(context: Context): ConsentPlatform = UmpConsentPlatform(call(null, "getConsentInformation", context)!!)
    }
}
