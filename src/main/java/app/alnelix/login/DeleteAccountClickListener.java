/*
 * Drafts the account deletion request as a support e-mail and adds the stored user name when there
 * is one.
 */
package app.alnelix.login;

import android.content.DialogInterface;

/** "Write the request" in the confirm dialog: drafts the account deletion e-mail to support. */
public final class DeleteAccountClickListener implements DialogInterface.OnClickListener {
    private final SupportMailer mailer;
    private final TokenStore session;

    public DeleteAccountClickListener(SupportMailer mailer, TokenStore session) {
        this.mailer = mailer;
        this.session = session;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        String name = session.getName();
        // An empty name adds nothing, while a name such as "demo" becomes " (demo)" inside the
        // body text.
        String who = name.length() > 0 ? (" (" + name + ")") : "";
        mailer.emailSupport((String) ("Please delete my Acme account" +  who + " and all its data."), "Delete my Acme account");
    }
}
