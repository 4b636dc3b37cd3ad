package runtime;

import kotlin.jvm.internal.Intrinsics;

/** Kotlin's Intrinsics checks under the short names the activities, receiver and provider call. */
public final class Checks {
    private Checks() {
    }

    public static void e(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void d(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void b(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void g(String property) {
        Intrinsics.throwUninitializedPropertyAccessException(property);
    }
}
