/*
 * Common parent of the idle, cancelled, failed and interrupted import outcomes.
 */
package app.ui2;

public abstract class ImportResult {
    public ImportResult() {
    }
}
