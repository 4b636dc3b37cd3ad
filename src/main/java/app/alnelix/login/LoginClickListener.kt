/*
 * Handles the sign-in button. It checks that both fields are filled, then locks the button and
 * hands the credentials and a device label to a LoginTask on a new thread.
 */
package app.alnelix.login

import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.alnelix.wb.MainActivity
import kotlin.jvm.internal.Ref

class LoginClickListener(
    val emailField: EditText,
    val passwordField: EditText,
    val statusView: TextView,
    val buttonHolder: Ref.ObjectRef<Button>,
    val activity: MainActivity,
) : View.OnClickListener {
    override fun onClick(view: View) {
        val email = emailField.text.toString().trim()
        val password = passwordField.text.toString()
        // The email is trimmed but the password is not, so spaces in a password are kept. An email
        // with only spaces in it counts as empty.
        if (email.isEmpty() || password.isEmpty()) {
            statusView.text = Localizer.localize("Enter your email and password.")
            statusView.visibility = View.VISIBLE
        } else {
            // Disabling the button stops a second tap from starting another login while the thread
            // runs. This listener never re-enables it.
            buttonHolder.element.isEnabled = false
            buttonHolder.element.text = Localizer.localize("Signing in\u2026")
            statusView.visibility = View.GONE
            val rawModel = Build.MANUFACTURER.replaceFirstChar { it.uppercase() } + " " + Build.MODEL
            // A manufacturer "acme" and model "X1" give "Acme X1". Longer labels are cut to 60
            // characters.
            val device = rawModel.take(60)
            Thread(
                LoginTask(
                    email,
                    password,
                    device,
                    activity,
                    statusView,
                    buttonHolder,
                )
            ).start()
        }
    }
}
