/*
 * Immutable record of four ints (magic, version, shaders and pipelines) with value equality over
 * all four.
 */
package app.ui2;

import app.prefs.HashStringUtils;

/** Value holder for seed counts. */
public final class SeedCounts {
  public final int magic;
  public final int version;
  public final int shaders;
  public final int pipelines;

  public SeedCounts(int magic, int version, int shaders, int pipelines) {
    this.magic = magic;
    this.version = version;
    this.shaders = shaders;
    this.pipelines = pipelines;
  }

  @Override
  public final boolean equals(Object other) {
    // Identity short-cut first; null or any other type then fails the instanceof check.
    if (this == other) return true;
    if (!(other instanceof SeedCounts)) return false;
    SeedCounts seedCounts = (SeedCounts) other;
    if (this.magic != seedCounts.magic) return false;
    if (this.version != seedCounts.version) return false;
    if (this.shaders != seedCounts.shaders) return false;
    return this.pipelines == seedCounts.pipelines;
  }

  @Override
  public final int hashCode() {
    // Combines all four fields, starting from magic and passing 31 to each hashInt step; since it
    // reads only the fields that equals compares, equal objects always get the same hash.
    return Integer.hashCode(this.pipelines) + HashStringUtils.hashInt(this.shaders, HashStringUtils.hashInt(this.version, Integer.hashCode(this.magic) * 31, 31), 31);
  }

  @Override
  public final String toString() {
    return "SeedCounts(magic=" + this.magic + ", version=" + this.version + ", shaders=" + this.shaders + ", pipelines=" + this.pipelines + ')';
  }
}
