/*
 * Static helpers for hash steps, string joins, locale lowercasing, preference writes and a null
 * assertion. Each hash step adds a seed to a primitive or string hash code and multiplies the sum.
 * Several later methods only forward to earlier ones under another name.
 */
package app.prefs;

import android.content.SharedPreferences;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shared string, hash and preference helpers.
 */
public abstract class HashStringUtils {
    /** Int.hashCode plus seed, times multiplier. */
    public static int hashInt(int v, int seed, int multiplier) {
        // Integer.hashCode is the value itself, so v=5, seed=1, multiplier=31 gives (5+1)*31 =
        // 186; overflow wraps in int arithmetic.
        return (Integer.hashCode(v) + seed) * multiplier;
    }

    /** Boolean.hashCode plus seed, times multiplier. */
    public static int hashBoolean(int seed, int multiplier, boolean v) {
        // Boolean.hashCode is 1231 for true and 1237 for false, so true with seed 0 and multiplier
        // 31 gives 38161.
        return (Boolean.hashCode(v) + seed) * multiplier;
    }

    /** Long.hashCode plus seed, times multiplier. */
    public static int hashLong(long v, int seed, int multiplier) {
        // Long.hashCode XORs the high and low 32-bit halves, so small non-negative values such as
        // 5L hash to themselves.
        return (Long.hashCode(v) + seed) * multiplier;
    }

    /** String.hashCode plus seed, times multiplier. */
    public static int hashString(String v, int seed, int multiplier) {
        // A null v throws NullPointerException.
        return (v.hashCode() + seed) * multiplier;
    }

    /** "<a><int><b>". */
    public static String joinWithInt(String head, int middleInt, String tail) {
        // Example: ("a", 3, "b") gives "a3b".
        return new StringBuilder(head).append(middleInt).append(tail).toString();
    }

    /** "<a><int><b><int>". */
    public static String joinWithInts(String head, int firstInt, String middle, int secondInt) {
        return new StringBuilder(head).append(firstInt).append(middle).append(secondInt).toString();
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat3(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c).toString();
    }

    /** Null-checks the locale, then lowercases s in targetLocale and null-checks the result. */
    public static String toLowerCaseWithLocale(Locale dummyLocale, String context, String s, Locale targetLocale, String targetName) {
        // Only dummyLocale is null-checked, with context as the message; the lowercasing itself
        // uses targetLocale.
        Intrinsics.checkNotNullExpressionValue(dummyLocale, context);
        String s2 = s.toLowerCase(targetLocale);
        Intrinsics.checkNotNullExpressionValue(s2, targetName);
        return s2;
    }

    /**
     * putBoolean + apply.
     */
    public static void putBoolean2(SharedPreferences preferences, String key, boolean value) {
        // apply queues the write and returns without waiting for it to reach disk, unlike commit.
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Throws ClassCastException unless value is null.
     */
    public static void requireNull(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }

    /** Concatenates two strings through a StringBuilder. */
    public static String concatStrings(String a, String b) {
        return new StringBuilder(a).append(b).toString();
    }

    /**
     * Forwards to hashString.
     */
    public static int hashStep(String v, int seed, int multiplier) { return hashString(v, seed, multiplier); }

    /**
     * Forwards to hashLong.
     */
    public static int combineLongHash(long v, int seed, int multiplier) { return hashLong(v, seed, multiplier); }

    public static String lowerCase(Locale dummyLocale, String context, String s, Locale targetLocale, String targetName) {
        return toLowerCaseWithLocale(dummyLocale, context, s, targetLocale, targetName);
    }

    public static void putBoolean(SharedPreferences preferences, String key, boolean value) { putBoolean2(preferences, key, value); }
}
