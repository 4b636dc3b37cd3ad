package app.alnelix.login;

/** Fixed values of the app. */
public final class AppConstants {
    /** The site's address; the app's pages run on its host. */
    public static final String baseUrl = "https://web.example";

    private AppConstants() {
    }
}
