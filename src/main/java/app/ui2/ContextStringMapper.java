/*
 * Maps a log string to its redacted form through LogRedactor, using the stored Context. The kind
 * value is kept, but every branch, including the default for unknown kinds, runs the same null
 * check and redaction, so the result does not depend on kind.
 */
package app.ui2;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ContextStringMapper implements Function1 {
    public final int kind;
    public final Context context;

    /**
     * The constructor takes the context first and the kind second, which is the reverse of the
     * field order.
     */
    public ContextStringMapper(Context context, int i) {
        this.kind = i;
        this.context = context;
    }

    @Override
    public final Object invoke(Object obj) {
        String redact;
        String str = (String) obj;
        switch (this.kind) {
            case 0:
                // A null argument throws here before any redaction, and every branch does the
                // same.
                Intrinsics.checkNotNullParameter(str, "it");
                redact = LogRedactor.redact(this.context, str);
                break;
            case 1:
                Intrinsics.checkNotNullParameter(str, "it");
                redact = LogRedactor.redact(this.context, str);
                break;
            case 2:
                Intrinsics.checkNotNullParameter(str, "it");
                redact = LogRedactor.redact(this.context, str);
                break;
            case 3:
                Intrinsics.checkNotNullParameter(str, "it");
                redact = LogRedactor.redact(this.context, str);
                break;
            case 4:
                Intrinsics.checkNotNullParameter(str, "it");
                redact = LogRedactor.redact(this.context, str);
                break;
            case 5:
                Intrinsics.checkNotNullParameter(str, "it");
                redact = LogRedactor.redact(this.context, str);
                break;
            default:
                Intrinsics.checkNotNullParameter(str, "it");
                redact = LogRedactor.redact(this.context, str);
                break;
        }
        return redact;
    }
}
