/*
 * Writes a boolean from a Kotlin callback into one field of a shared SettingsDraft. The field is
 * picked by the index fixed at construction, so one class can back several switches.
 */
package app.ui2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BooleanSetter implements Function1 {
    public final int index;
    public final SettingsDraft draft;

    public BooleanSetter(SettingsDraft draft, int index) {
        this.index = index;
        this.draft = draft;
    }

    @Override
    public final Object invoke(Object o) {
        int index = this.index;
        // The cast assumes the argument is a non-null Boolean; any other argument throws before a
        // field is touched.
        boolean booleanValue = (Boolean) o;
        switch (index) {
            case 0:
                draft.multisampling = booleanValue;
                return Unit.INSTANCE;
            case 1:
                draft.fsr = booleanValue;
                return Unit.INSTANCE;
            case 2:
                draft.heatScale = booleanValue;
                return Unit.INSTANCE;
            case 3:
                draft.loadScale = booleanValue;
                return Unit.INSTANCE;
            // Index 4, and any index outside 0 to 3, lands on the crowd field.
            default:
                draft.crowd = booleanValue;
                return Unit.INSTANCE;
        }
    }
}
