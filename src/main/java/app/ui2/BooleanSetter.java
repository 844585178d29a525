package app.ui2;

/**
 * Writes a boolean into one SettingsDraft field chosen by index 0 to 3. Any other index sets
 * flagFour.
 */
public final class BooleanSetter implements g0.l_2 {
    public final int index;
    public final SettingsDraft draft;

    public BooleanSetter(SettingsDraft draft, int index) {
        this.index = index;
        this.draft = draft;
    }

    @Override
    public final Object c(Object o) {
        int index = this.index;
        // The argument must be a non-null Boolean, because it is unboxed here.
        boolean booleanValue = (Boolean) o;
        switch (index) {
            case 0:
                draft.multisampling = booleanValue;
                return V.f_2.c;
            case 1:
                draft.fsr = booleanValue;
                return V.f_2.c;
            case 2:
                draft.customized = booleanValue;
                return V.f_2.c;
            case 3:
                draft.flagThree = booleanValue;
                return V.f_2.c;
            default:
                draft.flagFour = booleanValue;
                return V.f_2.c;
        }
    }
}
