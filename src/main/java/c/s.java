package c;

import b.b_2;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Builds a string table's Map from its entries, through Kotlin's mapOf. */
public final class s {
    private s() {
    }

    public static Map<String, String> s(b_2[] entries) {
        Pair<String, String>[] pairs = new Pair[entries.length];
        for (int i = 0; i < entries.length; i++) {
            pairs[i] = entries[i].pair;
        }
        return MapsKt.mapOf(pairs);
    }
}
