/*
 * Checked exception carrying a text message for capture failures; the second constructor accepts
 * an int but keeps only the message.
 */
package app.alnelix.login;

public final class CaptureException extends Exception {

    public CaptureException(String msg) {
        super(msg);
    }

    public CaptureException(String msg, int flags) {
        super(msg);
    }
}
