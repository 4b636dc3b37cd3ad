package common;

/** Two values kept together, as Kotlin's Pair keeps them: a pending file and its details. */
public final class AssetEntry {
    public final Object first;
    public final Object second;

    public AssetEntry(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
