/*
 * Single shared ImportResult with no data, reached through INSTANCE.
 */
package app.ui2;

public final class IdleResult extends ImportResult {
    public static final IdleResult INSTANCE = new IdleResult();
}
