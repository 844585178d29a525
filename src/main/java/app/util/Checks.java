/*
 * Static forwarders to the Kotlin Intrinsics checks; several names lead to the same check. The
 * private constructor blocks instances.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

/**
 * The Kotlin null and equality checks under the names the code calls them by.
 */
public final class Checks {

    private Checks() {
    }

    public static boolean areEqual(Object a, Object b) { return Intrinsics.areEqual(a, b); }

    /**
     * Same as areEqual.
     */
    public static boolean equal(Object a, Object b) { return Intrinsics.areEqual(a, b); }

    /**
     * Throws when value is null, naming the parameter; checkParameter and notNullParam do the
     * same.
     */
    public static void checkNotNullParameter(Object value, String name) { Intrinsics.checkNotNullParameter(value, name); }

    public static void checkParameter(Object value, String name) { Intrinsics.checkNotNullParameter(value, name); }

    public static void notNullParam(Object value, String name) { Intrinsics.checkNotNullParameter(value, name); }

    /**
     * Uses the older Intrinsics check, not checkNotNullParameter.
     */
    public static void checkParameterIsNotNull(Object value, String name) { Intrinsics.checkParameterIsNotNull(value, name); }

    public static void checkExpressionValueIsNotNull(Object value, String expression) { Intrinsics.checkExpressionValueIsNotNull(value, expression); }

    /**
     * Throws when value is null, naming the expression; the next three methods forward to the same
     * call.
     */
    public static void checkNotNullExpressionValue(Object value, String expression) { Intrinsics.checkNotNullExpressionValue(value, expression); }

    public static void checkNotNullValue(Object value, String expression) { Intrinsics.checkNotNullExpressionValue(value, expression); }

    public static void notNullResult(Object value, String expression) { Intrinsics.checkNotNullExpressionValue(value, expression); }

    public static void checkExpression(Object value, String expression) { Intrinsics.checkNotNullExpressionValue(value, expression); }

    /**
     * Throws when value is null, using the given message.
     */
    public static void checkNotNull(Object value, String message) { Intrinsics.checkNotNull(value, message); }

    public static void checkNotNull(Object value) { Intrinsics.checkNotNull(value); }

    public static void notNull(Object value) { Intrinsics.checkNotNull(value); }

    /** Throws for a lateinit property read before it was set. */
    public static void fail(String property) { Intrinsics.throwUninitializedPropertyAccessException(property); }

    /**
     * Same as fail.
     */
    public static void throwUninitialized(String property) { Intrinsics.throwUninitializedPropertyAccessException(property); }
}
