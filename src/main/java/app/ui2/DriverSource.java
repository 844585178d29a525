/*
 * Declares the three DriverSource constants, with no fields or behaviour.
 */
package app.ui2;

public enum DriverSource {
  APP,
  HAND,
  STALE;
}
