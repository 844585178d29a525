/*
 * Holds the state of one control element. The identity fields (id, kind, value, label) and the sub
 * strings are final. The layout fields (xFrac, yFrac, sizeDp, alpha, visible, toggle) are public
 * and mutable so an editor can change them in place. equals, hashCode and toString all cover the
 * same twelve fields. Because of that, two elements compare equal only when both their identity
 * and their current layout match.
 */
package app.ui2;

import app.prefs.HashStringUtils;

// One on-screen control element with its editable position, size, opacity, visibility and toggle state.
public final class ControlElement {
    public final String id;
    public final ControlKind kind;
    public final int value;
    public final String label;
    /**
     * Mutable after construction, so any change here also changes equals and hashCode. An element
     * must not be moved while it sits in a hash-based collection.
     */
    public float xFrac;
    public float yFrac;
    public float sizeDp;
    public float alpha;
    public boolean visible;
    /**
     * Never set by the constructor, which always starts it at false, so it changes only through
     * direct field writes.
     */
    public boolean toggle;
    /**
     * Both sub strings are always "" from this constructor. They are final, so every instance
     * built here keeps them empty and they never differ in equals.
     */
    public final String sub;
    public final String sub2;

    /**
     * Takes every field except toggle, sub and sub2, which get fixed defaults. The String
     * arguments are not null-checked, but equals and hashCode dereference id, label and kind, so
     * nulls there fail later.
     */
    public ControlElement(String str, ControlKind layoutItemKind, int i, String str2, float f, float f2, float f3, float f4, boolean flag) {
        this.id = str;
        this.kind = layoutItemKind;
        this.value = i;
        this.label = str2;
        this.xFrac = f;
        this.yFrac = f2;
        this.sizeDp = f3;
        this.alpha = f4;
        this.visible = flag;
        this.toggle = false;
        this.sub = "";
        this.sub2 = "";
    }

    @Override
    public final boolean equals(Object obj) {
        // Compares fields in declaration order and returns at the first mismatch. Identity
        // short-circuits to true.
        if (this != obj) {
            if (!(obj instanceof ControlElement)) {
                return false;
            }
            else {
                ControlElement elem = (ControlElement) obj;
                if (!id.equals(elem.id)) {
                    return false;
                } else if (kind != elem.kind) {
                    return false;
                } else if (value != elem.value) {
                    return false;
                } else if (!label.equals(elem.label)) {
                   return false;
                }
                 else if (Float.compare(xFrac, elem.xFrac) != 0) {
                    return false;
                }
                else if (Float.compare(yFrac, elem.yFrac) != 0) {
                    return false;
                }
                else if (Float.compare(sizeDp, elem.sizeDp) != 0) {
                    return false;
                }
                else if (Float.compare(alpha, elem.alpha) != 0) {
                    return false;
                }
                else if (visible != elem.visible) {
                    return false;
                }
                else if (toggle != elem.toggle) {
                    return false;
                 }
                else if (!sub.equals(elem.sub)) {
                    return false;
                }
                else if (!sub2.equals(elem.sub2)) {
                    return false;
                }
                else return true;
            }
        }
        else return true;
    }

    @Override
    public final int hashCode() {
        // Folds the same fields in the same order as equals, multiplying by 31 between steps.
        // sub2's hash is added last without a final multiply.
        int hash = (kind.hashCode() + (31 * id.hashCode())) * 31;
        hash = HashStringUtils.hashString(label, HashStringUtils.hashInt(value, hash, 31), 31);
        hash = (Float.hashCode(xFrac) + hash) * 31;
        hash = (Float.hashCode(yFrac) + hash) * 31;
        hash = (Float.hashCode(sizeDp) + hash) * 31;
        hash = HashStringUtils.hashBoolean(HashStringUtils.hashBoolean((Float.hashCode(alpha) + hash) * 31, 31, visible), 31, toggle);
        int hashA = HashStringUtils.hashString(sub, hash, 31);
        return hashA + sub2.hashCode();
    }

    @Override public final String toString() {
        StringBuilder sb = new StringBuilder("ControlElement(id=").append(id);
        sb.append(", kind=").append(kind);
        sb.append(", value=").append(value);
        sb.append(", label=").append(label);
        sb.append(", xFrac=").append(xFrac);
        sb.append(", yFrac=").append(yFrac);
        sb.append(", sizeDp=").append(sizeDp);
        sb.append(", alpha=").append(alpha);
        sb.append(", visible=").append(visible);
        sb.append(", toggle=").append(toggle);
        sb.append(", sub=").append(sub);
        sb.append(", sub2=").append(sub2);
        sb.append(")");
        return sb.toString();
    }
}
