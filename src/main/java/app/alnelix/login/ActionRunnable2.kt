/*
 * Bundles three untyped slots and a mode into one Runnable. run casts the slots by mode, so each
 * caller must supply the matching types in the matching order. Mode 0 reports an update error,
 * mode 1 trades a code for a token and posts the next step to the UI thread, and every other mode
 * shows a save failure as a toast.
 */
package app.alnelix.login

import android.os.Build
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import app.alnelix.wb.MainActivity
import kotlin.jvm.internal.Ref

class ActionRunnable2(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val mode: Int,
) : Runnable {
    /**
     * Moves the exception to the second slot and the label to the third, which is what the toast
     * branch reads, and selects mode 2.
     */
    constructor(bridge: WebBridge, label: String, e: Exception) : this(bridge, e, label, 2)
    override fun run() {
        when (mode) {
            0 -> { // update failed: show the reason and re-enable the button
                (first as TextView).text = (second as Exception).message ?: Localizer.localize("Update failed.")
                ((third as Ref.ObjectRef<*>).element as Button).isEnabled = true
            }

            1 -> {
                val code = first as String
                @Suppress("UNCHECKED_CAST") val keys = second as List<String>
                val activity = third as MainActivity
                // This branch does blocking network I/O, so it must not run on the main thread. A
                // key list with fewer than two entries fails inside the try and ends in the error
                // dialog.
                try {
                    val deviceName = (
                        Build.MANUFACTURER.replaceFirstChar { it.uppercase() } + " " + Build.MODEL
                    ).take(60)
                    val reply = ApiClient.postForm(
                        "/wp-json/afig-wbc/v1/app/token",
                        mapOf(
                            "code" to code,
                            "verifier" to keys[1],
                            "device" to deviceName
                        ),
                        null
                    )
                    activity.store.saveToken(reply.getString("token"))
                    val displayName = reply.optString("name")
                    activity.store.prefs.edit().putString("name", displayName).apply()
                    activity.runOnUiThread(MainTask(activity, 1))
                } catch (e: Exception) {
                    activity.runOnUiThread(DialogTask(activity, e, 0))
                }
            }

            else -> {
                val activity = (first as WebBridge).activity
                Toast.makeText(
                    activity,
                    Localizer.format("Could not save %s: %s", third as String, (second as Exception).message ?: ""),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
