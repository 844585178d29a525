/*
 * Immutable value object that groups what is known about an install: four maps named state,
 * result, live and journal, whether live and result data are present, their ages in seconds, and
 * whether the result is newer than live. The no-argument constructor gives an empty instance.
 * equals, hashCode and toString cover every field, so two instances with the same map contents and
 * flags compare equal.
 */
package app.ui2;

import app.prefs.HashStringUtils;

import java.util.Map;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class InstallFacts {
    public final Map state;
    public final Map result;
    public final Map live;
    public final Map journal;
    public final boolean livePresent;
    public final long liveAgeSeconds;
    public final boolean resultPresent;
    public final long resultAgeSeconds;
    public final boolean resultNewerThanLive;

    /**
     * The empty instance has empty maps, both present flags false, ages of -1 and
     * resultNewerThanLive false.
     */
    public InstallFacts() {
        this(MapsKt.emptyMap(), MapsKt.emptyMap(), MapsKt.emptyMap(), MapsKt.emptyMap(),
            false, -1L, false, -1L, false);
    }

    public InstallFacts(Map state, Map result, Map live, Map journal,
                        boolean livePresent, long liveAgeSeconds,
                        boolean resultPresent, long resultAgeSeconds,
                        boolean resultNewerThanLive) {
        // Each map may be empty but not null; a null map throws at construction, naming the
        // parameter.
        Intrinsics.checkNotNullParameter(state, "state");
        Intrinsics.checkNotNullParameter(result, "result");
        Intrinsics.checkNotNullParameter(live, "live");
        Intrinsics.checkNotNullParameter(journal, "journal");
        this.state = state;
        this.result = result;
        this.live = live;
        this.journal = journal;
        this.livePresent = livePresent;
        this.liveAgeSeconds = liveAgeSeconds;
        this.resultPresent = resultPresent;
        this.resultAgeSeconds = resultAgeSeconds;
        this.resultNewerThanLive = resultNewerThanLive;
    }

    /**
     * Maps compare by content, so two instances built from different map objects with the same
     * entries are equal.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InstallFacts)) return false;
        InstallFacts other = (InstallFacts) o;
        if (!Intrinsics.areEqual(this.state, other.state)) return false;
        if (!Intrinsics.areEqual(this.result, other.result)) return false;
        if (!Intrinsics.areEqual(this.live, other.live)) return false;
        if (!Intrinsics.areEqual(this.journal, other.journal)) return false;
        if (this.livePresent != other.livePresent) return false;
        if (this.liveAgeSeconds != other.liveAgeSeconds) return false;
        if (this.resultPresent != other.resultPresent) return false;
        if (this.resultAgeSeconds != other.resultAgeSeconds) return false;
        return this.resultNewerThanLive == other.resultNewerThanLive;
    }

    @Override public int hashCode() {
        // Folds every field that equals compares, in declaration order with multiplier 31, so
        // equal instances get equal hashes. The HashStringUtils helpers fold in the boolean and
        // long fields.
        int h = state.hashCode() * 31;
        h = (result.hashCode() + h) * 31;
        h = (live.hashCode() + h) * 31;
        h = HashStringUtils.hashBoolean((journal.hashCode() + h) * 31, 31, livePresent);
        h = HashStringUtils.hashBoolean(HashStringUtils.hashLong(liveAgeSeconds, h, 31), 31, resultPresent);
        h = HashStringUtils.hashLong(resultAgeSeconds, h, 31);
        return Boolean.hashCode(resultNewerThanLive) + h;
    }

    /**
     * Prints every field in declaration order, in the name=value form of a Kotlin data class.
     */
    @Override public String toString() {
        return "InstallFacts(state=" + state +
            ", result=" + result +
            ", live=" + live +
            ", journal=" + journal +
            ", livePresent=" + livePresent +
            ", liveAgeSeconds=" + liveAgeSeconds +
            ", resultPresent=" + resultPresent +
            ", resultAgeSeconds=" + resultAgeSeconds +
            ", resultNewerThanLive=" + resultNewerThanLive + ")";
    }
}
