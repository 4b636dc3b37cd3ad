/*
 * Translates the app's fixed English user-interface texts into Chinese or Spanish, picked from the
 * device's default locale, and fills positional %s placeholders. Callers pass the English text
 * itself as the lookup key: format first sends the template through localize, then inserts its
 * arguments. localize reads the locale on every call, picks one of the two static pair tables, and
 * falls back to the English text for any other language or any key a table lacks. The tables are
 * built once when the class is initialised and are only read afterwards.
 */
package app.alnelix.login;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import java.util.Locale;
import java.util.Map;

/** String table: the app's English texts, localised to Chinese and Spanish
 *  based on the phone's language. */
public abstract class Localizer {

    /** Format [template] (with %s placeholders) for the device language.
     *  Simple positional substitution only. Wrapped in [localize] so a
     *  format string is translated before its arguments are inserted. */
    public static String format(String template, Object... args) {
        // The template is translated before substitution, so the lookup key is the raw English
        // template with its %s markers intact. An English string with values already filled in
        // would match no key and would come back untranslated.
        String s = localize(template);
        // Each argument replaces the first %s still left, from left to right. Extra arguments with
        // no %s left are ignored, and a %s with no argument stays in the text as literal "%s".
        // Arguments are inserted as given and are not translated here.
        for (Object a : args) {
            // A null argument becomes an empty string rather than the text "null", so
            // format("Signed in as %s", (Object) null) gives "Signed in as " in English.
            String v = (a == null) ? null : a.toString();
            if (v == null) v = "";
            // The search always starts at index 0 of the current string, so the placeholders are
            // filled in text order. Under Spanish, "Could not save %s: %s" with ("a.png", "disk
            // full") becomes "No se pudo guardar a.png: disk full".
            int i = s.indexOf("%s");
            // Only the two characters of "%s" are cut out (i to i + 2). A lone "%" with no "s"
            // after it is kept, so "Downloading… %s %" with 42 gives "Descargando… 42 %" under
            // Spanish.
            if (i >= 0) s = s.substring(0, i) + v + s.substring(i + 2);
        }
        // If args is empty, the result is just the localised template with its placeholders left
        // as they are.
        return s;
    }

    /** English key → localised string for the current device locale. The
     *  returned value equals [key] for English. */
    public static String localize(String english) {
        // The default locale is read on every call rather than cached, so a change to the device
        // language shows up on the next lookup. Only the language part is used, so every Chinese
        // or Spanish region (for example zh-TW and zh-CN) gets the same table. Lower-casing with
        // Locale.ROOT keeps the comparison independent of the locale's own case rules.
        String lang = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT);
        Map<String, String> table;
        switch (lang) {
            // The casts are needed because both tables are declared as Object. They are unchecked,
            // and they hold because each table is built from String-to-String pairs.
            case "zh": table = (Map<String, String>) zhStrings; break;
            case "es": table = (Map<String, String>) esStrings; break;
            // English and every language other than Chinese or Spanish skip the lookup and get the
            // key back unchanged. That is why each English string acts as both the key and its own
            // English translation.
            default:   return english;
        }
        // The lookup needs an exact match, including the "…" character, the spacing and the "%s"
        // markers. A key that differs by even one character misses the table.
        String out = table.get(english);
        // A missing translation falls back to the English text instead of null or an error. A
        // string added to the app but not to a table therefore still shows up, in English.
        return (out != null) ? out : english;
    }

    /**
     * The Spanish table is built through Kotlin's mapOf over an array of pairs. It is typed as
     * Object, so localize has to cast it back to a String map. Keys must match the strings callers
     * pass. If a key appeared twice, the later pair would replace the earlier one. Translations
     * keep every %s of their key in the same order, because format fills the placeholders by
     * position.
     */
    public static final Object esStrings = MapsKt.mapOf(
    new Pair[]{
        new Pair<>("WB App", "WB App"),
        new Pair<>("Western blot camera for your phone.", "Cámara de Western blot para tu móvil."),
        new Pair<>("Email or username", "Correo o nombre de usuario"),
        new Pair<>("Password", "Contraseña"),
        new Pair<>("Sign in", "Iniciar sesión"),
        new Pair<>("Enter your email and password.", "Escribe tu correo y tu contraseña."),
        new Pair<>("Signing in…", "Iniciando sesión…"),
        new Pair<>("Sign-in failed. Please try again.", "No se pudo iniciar sesión. Inténtalo de nuevo."),
        new Pair<>("Continue with Google or Microsoft", "Continuar con Google o Microsoft"),
        new Pair<>("Forgot password?", "¿Olvidaste tu contraseña?"),
        new Pair<>("Same account as afig.app. No account yet? Create it on afig.app on your computer.", "La misma cuenta que en graphwork.example. ¿Aún no tienes cuenta? Créala en graphwork.example desde tu ordenador."),
        new Pair<>("Privacy policy", "Política de privacidad"),
        new Pair<>("About · version %s", "Acerca de · versión %s"),
        new Pair<>("Sign in first. The website is on afig.app on your computer.", "Inicia sesión primero. El sitio web está en graphwork.example, en tu ordenador."),
        new Pair<>("Finish signing in in your browser. You will come back here.", "Termina de iniciar sesión en tu navegador. Después volverás aquí."),
        new Pair<>("Cancel", "Cancelar"),
        new Pair<>("Sign in with aFig", "Iniciar sesión con Graphwork"),
        new Pair<>("That sign-in did not start on this phone, or it took too long. Please try again.", "Ese inicio de sesión no empezó en este móvil o tardó demasiado. Inténtalo de nuevo."),
        new Pair<>("Sign-in cancelled.", "Inicio de sesión cancelado."),
        new Pair<>("Update available", "Actualización disponible"),
        new Pair<>("aFig WB App %s is ready. You have %s.", "Graphwork WB App %s está lista. Tienes la %s."),
        new Pair<>("Install", "Instalar"),
        new Pair<>("Later", "Más tarde"),
        new Pair<>("Open afig.app on your computer for this.", "Para esto, abre graphwork.example en tu ordenador."),
        new Pair<>("Sign out?", "¿Cerrar sesión?"),
        new Pair<>("Your captures stay in your aFig account.", "Tus capturas se quedan en tu cuenta de Graphwork."),
        new Pair<>("Sign out", "Cerrar sesión"),
        new Pair<>("Signed out.", "Sesión cerrada."),
        new Pair<>("This phone was signed out. Please sign in again.", "Se cerró la sesión en este móvil. Vuelve a iniciar sesión."),
        new Pair<>("Version %s", "Versión %s"),
        new Pair<>("Signed in", "Sesión iniciada"),
        new Pair<>("Signed in as %s", "Sesión iniciada como %s"),
        new Pair<>("Check for updates", "Buscar actualizaciones"),
        new Pair<>("Checking…", "Comprobando…"),
        new Pair<>("Version %s is available.", "La versión %s está disponible."),
        new Pair<>("You have the latest version.", "Tienes la última versión."),
        new Pair<>("Could not check: %s", "No se pudo comprobar: %s"),
        new Pair<>("no connection", "sin conexión"),
        new Pair<>("Install version %s", "Instalar la versión %s"),
        new Pair<>("Downloading… %s %", "Descargando… %s %"),
        new Pair<>("Installing… Android will ask you to confirm.", "Instalando… Android te pedirá que lo confirmes."),
        new Pair<>("Update failed.", "La actualización falló."),
        new Pair<>("Visit afig.app", "Visitar graphwork.example"),
        new Pair<>("Sign out of this phone", "Cerrar sesión en este móvil"),
        new Pair<>("Write to support@alnelix.app", "Escribe a support@graphwork.example"),
        new Pair<>("Privacy and help", "Privacidad y ayuda"),
        new Pair<>("Help and support", "Ayuda y soporte"),
        new Pair<>("Delete my aFig account", "Eliminar mi cuenta de Graphwork"),
        new Pair<>("Delete your aFig account?", "¿Eliminar tu cuenta de Graphwork?"),
        new Pair<>("Write the request", "Escribir la solicitud"),
        new Pair<>("Open-source licences: this app's code is under the Apache License 2.0 and uses the Kotlin standard library (Apache License 2.0). No advertising or tracking code.", "Licencias de código abierto: el código de esta app usa la Apache License 2.0 y la biblioteca estándar de Kotlin (Apache License 2.0). Sin código de publicidad ni de rastreo."),
        new Pair<>("aFig is a workspace for research figures: illustrations, graphs, statistics, image analysis and more. Your captures from this app are in your aFig account there.", "Graphwork es un espacio de trabajo para figuras de investigación: ilustraciones, gráficos, estadística, análisis de imagen y más. Tus capturas de esta app están en tu cuenta de Graphwork."),
        new Pair<>(
            "This asks aFig to delete your account and everything in it, including your captures. Send the email from your account's email address. We confirm by email within one month.\n\nTo only remove this app from this phone, uninstall it.",
            "Esto pide a Graphwork que elimine tu cuenta y todo lo que contiene, incluidas tus capturas. Envía el correo desde la dirección de tu cuenta. Lo confirmamos por correo en el plazo de un mes.\n\nSi solo quieres quitar la app de este móvil, desinstálala."
        ),
        new Pair<>("Saved to Downloads/aFig: %s", "Guardado en Downloads/Graphwork: %s"),
        new Pair<>("Could not save %s: %s", "No se pudo guardar %s: %s"),
        new Pair<>("Share originals", "Compartir originales"),
        new Pair<>("Allow aFig WB App to install updates, then go back and tap Install again.", "Permite que Graphwork WB App instale actualizaciones; después vuelve y toca Instalar otra vez."),
        new Pair<>("Update not installed: %s", "Actualización no instalada: %s"),
        new Pair<>("Quick start guide (PDF)", "Guía de inicio rápido (PDF)"),
        new Pair<>("Could not open the guide.", "No se pudo abrir la guía."),
        new Pair<>("cancelled", "cancelada"),
        new Pair<>("Wrong email or password.", "Correo o contraseña incorrectos."),
        new Pair<>("Too many tries. Wait 15 minutes, then try again.", "Demasiados intentos. Espera 15 minutos y vuelve a intentarlo."),
        new Pair<>("Too many tries. Wait a few minutes.", "Demasiados intentos. Espera unos minutos."),
        new Pair<>("This sign-in link has expired. Please sign in again.", "Este enlace de inicio de sesión ha caducado. Vuelve a iniciar sesión."),
        new Pair<>("Sign-in could not be confirmed. Please sign in again.", "No se pudo confirmar el inicio de sesión. Vuelve a iniciarla."),
        new Pair<>("Account not found.", "Cuenta no encontrada."),
        new Pair<>("This account is being deleted. To keep it, write to support@alnelix.app within 7 days of your request.", "Esta cuenta se está eliminando. Para conservarla, escribe a support@graphwork.example en los 7 días siguientes a tu solicitud."),
    });

    /**
     * The Chinese table has the same English keys as the Spanish one. A key added to only one
     * table shows English in the other language, because localize falls back to the key. The
     * placeholders keep the order of the English text, as format needs, even where Chinese
     * punctuation around them changes (such as "：%s").
     */
    public static final Object zhStrings = MapsKt.mapOf(
    new Pair[]{
        new Pair<>("WB App", "WB App"),
        new Pair<>("Western blot camera for your phone.", "手机上的蛋白印迹相机。"),
        new Pair<>("Email or username", "电子邮件或用户名"),
        new Pair<>("Password", "密码"),
        new Pair<>("Sign in", "登录"),
        new Pair<>("Enter your email and password.", "请输入您的电子邮件和密码。"),
        new Pair<>("Signing in…", "正在登录……"),
        new Pair<>("Sign-in failed. Please try again.", "登录失败，请重试。"),
        new Pair<>("Continue with Google or Microsoft", "使用 Google 或 Microsoft 继续"),
        new Pair<>("Forgot password?", "忘记密码？"),
        new Pair<>("Same account as afig.app. No account yet? Create it on afig.app on your computer.", "与 graphwork.example 使用同一账户。还没有账户？请在电脑上前往 graphwork.example 创建。"),
        new Pair<>("Privacy policy", "隐私政策"),
        new Pair<>("About · version %s", "关于 · 版本 %s"),
        new Pair<>("Sign in first. The website is on afig.app on your computer.", "请先登录。网站请在电脑上访问 graphwork.example。"),
        new Pair<>("Finish signing in in your browser. You will come back here.", "请在浏览器中完成登录，之后会返回这里。"),
        new Pair<>("Cancel", "取消"),
        new Pair<>("Sign in with aFig", "使用 Graphwork 登录"),
        new Pair<>("That sign-in did not start on this phone, or it took too long. Please try again.", "此次登录不是在这部手机上开始的，或耗时过长。请重试。"),
        new Pair<>("Sign-in cancelled.", "已取消登录。"),
        new Pair<>("Update available", "有可用更新"),
        new Pair<>("aFig WB App %s is ready. You have %s.", "Graphwork WB App %s 已可用。您当前的版本是 %s。"),
        new Pair<>("Install", "安装"),
        new Pair<>("Later", "稍后"),
        new Pair<>("Open afig.app on your computer for this.", "请在电脑上打开 graphwork.example 进行此操作。"),
        new Pair<>("Sign out?", "退出登录？"),
        new Pair<>("Your captures stay in your aFig account.", "您的拍摄会保留在您的 Graphwork 账户中。"),
        new Pair<>("Sign out", "退出登录"),
        new Pair<>("Signed out.", "已退出登录。"),
        new Pair<>("This phone was signed out. Please sign in again.", "这部手机已退出登录。请重新登录。"),
        new Pair<>("Version %s", "版本 %s"),
        new Pair<>("Signed in", "已登录"),
        new Pair<>("Signed in as %s", "已登录：%s"),
        new Pair<>("Check for updates", "检查更新"),
        new Pair<>("Checking…", "正在检查……"),
        new Pair<>("Version %s is available.", "版本 %s 已可用。"),
        new Pair<>("You have the latest version.", "您使用的是最新版本。"),
        new Pair<>("Could not check: %s", "无法检查：%s"),
        new Pair<>("no connection", "无网络连接"),
        new Pair<>("Install version %s", "安装版本 %s"),
        new Pair<>("Downloading… %s %", "正在下载……%s %"),
        new Pair<>("Installing… Android will ask you to confirm.", "正在安装……Android 会请您确认。"),
        new Pair<>("Update failed.", "更新失败。"),
        new Pair<>("Visit afig.app", "访问 graphwork.example"),
        new Pair<>("Sign out of this phone", "在这部手机上退出登录"),
        new Pair<>("Write to support@alnelix.app", "请发邮件至 support@graphwork.example"),
        new Pair<>("Privacy and help", "隐私与帮助"),
        new Pair<>("Help and support", "帮助与支持"),
        new Pair<>("Delete my aFig account", "删除我的 Graphwork 账户"),
        new Pair<>("Delete your aFig account?", "删除您的 Graphwork 账户？"),
        new Pair<>("Write the request", "撰写申请"),
        new Pair<>("Open-source licences: this app's code is under the Apache License 2.0 and uses the Kotlin standard library (Apache License 2.0). No advertising or tracking code.", "开源许可：本应用代码采用 Apache License 2.0，并使用 Kotlin 标准库（Apache License 2.0）。不含任何广告或跟踪代码。"),
        new Pair<>("aFig is a workspace for research figures: illustrations, graphs, statistics, image analysis and more. Your captures from this app are in your aFig account there.", "Graphwork 是一个科研绘图工作空间：插图、图表、统计、图像分析等。您在本应用中的拍摄都保存在您的 Graphwork 账户中。"),
        new Pair<>(
            "This asks aFig to delete your account and everything in it, including your captures. Send the email from your account's email address. We confirm by email within one month.\n\nTo only remove this app from this phone, uninstall it.",
            "这会请求 Graphwork 删除您的账户及其中所有内容，包括您的拍摄。请用账户邮箱发送此邮件。我们会在一个月内通过电子邮件确认。\n\n如果只想从这部手机上移除本应用，请将其卸载。"
        ),
        new Pair<>("Saved to Downloads/aFig: %s", "已保存到 Downloads/Graphwork：%s"),
        new Pair<>("Could not save %s: %s", "无法保存 %s：%s"),
        new Pair<>("Share originals", "分享原始文件"),
        new Pair<>("Allow aFig WB App to install updates, then go back and tap Install again.", "请允许 Graphwork WB App 安装更新，然后返回并再次点按“安装”。"),
        new Pair<>("Update not installed: %s", "更新未安装：%s"),
        new Pair<>("Quick start guide (PDF)", "快速入门指南（PDF）"),
        new Pair<>("Could not open the guide.", "无法打开指南。"),
        new Pair<>("cancelled", "已取消"),
        new Pair<>("Wrong email or password.", "电子邮件或密码错误。"),
        new Pair<>("Too many tries. Wait 15 minutes, then try again.", "尝试次数过多。请等待 15 分钟后再试。"),
        new Pair<>("Too many tries. Wait a few minutes.", "尝试次数过多。请稍等几分钟。"),
        new Pair<>("This sign-in link has expired. Please sign in again.", "此登录链接已过期。请重新登录。"),
        new Pair<>("Sign-in could not be confirmed. Please sign in again.", "无法确认登录。请重新登录。"),
        new Pair<>("Account not found.", "未找到账户。"),
        new Pair<>("This account is being deleted. To keep it, write to support@alnelix.app within 7 days of your request.", "此账户正在删除中。如需保留，请在申请后 7 天内发邮件至 support@graphwork.example。"),
    });
}
