/*
 * Shows a confirmation dialog before any deletion request is drafted. Only the positive button
 * goes on to DeleteAccountClickListener, which writes the e-mail, and Cancel just dismisses the
 * dialog.
 */
package app.alnelix.login;

import android.app.AlertDialog;

import app.alnelix.wb.AboutActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DeleteAccountAction implements Function0 {
    private final AboutActivity activity;
    private final SupportMailer mailer;
    private final TokenStore session;

    public DeleteAccountAction(AboutActivity act, SupportMailer mailer, TokenStore access) {
        activity = act;
        this.mailer = mailer;
        this.session = access;
    }

    @Override
    public final Object invoke() {
        // Nothing is deleted here or on the device. The request leaves the phone only if the user
        // sends the e-mail that the positive button drafts.
        new AlertDialog.Builder(activity)
            .setTitle(Localizer.localize("Delete your aFig account?"))
            .setMessage(Localizer.localize("This asks aFig to delete your account and everything in it,"
                + " including your captures. Send the email from your account's email address."
                + " We confirm by email within one month.\n\nTo only remove this app from this phone,"
                + " uninstall it."))
            .setPositiveButton(Localizer.localize("Write the request"),
                new DeleteAccountClickListener(mailer, session))
            .setNegativeButton(Localizer.localize("Cancel"), null)
            .show();
        return Unit.INSTANCE;
    }
}
