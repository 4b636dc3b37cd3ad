package b;

import kotlin.Pair;

/** One entry of the string tables: an English key and its translation, as Kotlin's Pair. */
public final class b_2 {
    public final Pair<String, String> pair;

    public b_2(String english, String translated) {
        pair = new Pair<>(english, translated);
    }
}
