/*
 * Keeps a store and overrides b to empty it by nulling the first c_2 slots of its array b and
 * resetting c_2 to 0.
 */
package viewmodel;

import H.c;

import androidx.lifecycle.I_2;

import n.l_2;

/**
 * ViewModel whose store is emptied when it is cleared.
 */
public class ClearableViewModel extends I_2 {

    public static final c initialCapacity = new c(3);

    public final l_2 store = new l_2();

    @Override
    public final void b() {
        l_2 vmClearer = this.store;
        int size = vmClearer.c_2;
        // A positive c_2 ends in an exception: getClass on the first entry, then
        // ClassCastException.
        if (size > 0) {
            Object o = vmClearer.b[0];
            o.getClass();
            throw new ClassCastException();
        }
        Object[] items = vmClearer.b;
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        vmClearer.c_2 = 0;
    }

}
