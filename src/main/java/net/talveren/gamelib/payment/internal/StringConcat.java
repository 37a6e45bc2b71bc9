/*
 * Appends two strings to the given builder and returns the builder's whole text, including
 * anything it already held.
 */
package net.talveren.gamelib.payment.internal;

public final class StringConcat {
    public static String concat(StringBuilder stringBuilder, String value, String str) {
        return stringBuilder.append(value).append(str).toString();
    }
}
