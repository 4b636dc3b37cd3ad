/*
 * Checks that Localizer chooses its translation table from the default Locale at call time and
 * that format fills each %s in order. Each test switches the default locale, and the locale
 * captured at construction is put back after every test so later tests in the same JVM see the
 * usual one.
 */
package app.alnelix.login;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class LocalizerTest {
    /**
     * Read when JUnit builds the test instance, which happens before the test body changes the
     * default.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(before);
    }

    @Test
    public void spanishTranslatesAndFillsPlaceholdersInOrder() {
        Locale.setDefault(Locale.forLanguageTag("es-MX"));

        assertEquals("Iniciar sesión", Localizer.localize("Sign in"));
        assertEquals("No se pudo guardar a.png: disk full", Localizer.format("Could not save %s: %s", "a.png", "disk full"));
    }

    @Test
    public void everyChineseRegionGetsTheChineseTable() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("登录", Localizer.localize("Sign in"));

        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        assertEquals("无法保存 a.png：disk full", Localizer.format("Could not save %s: %s", "a.png", "disk full"));
    }

    @Test
    public void otherLanguagesAndUnknownKeysStayEnglish() {
        Locale.setDefault(Locale.FRENCH);
        assertEquals("Sign in", Localizer.localize("Sign in"));

        Locale.setDefault(Locale.forLanguageTag("es"));
        assertEquals("Not in the table", Localizer.localize("Not in the table"));
    }
}
