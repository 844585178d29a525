/*
 * Tracks connected physical controllers and gives each one of four pad slots. It holds button, pad
 * and axis values per slot, which pushPadState hands to MacroRecorder and then to NativeBridge.
 * refreshDevices reconciles slotByDevice with the devices the system reports and announces newly
 * gained and lost slots to the native side. setEnabled and setMode zero the slots and push the
 * empty state before the mappings are rebuilt. The per-slot arrays and slotByDevice are shared by
 * every method without any locking.
 */
package app.ui2;

import android.view.InputDevice;
import android.view.MotionEvent;

import com.teltevo.recomp.NativeBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

// Maps input devices to four pad slots and forwards pad state to the native side.
public final class GamepadManager {
    /**
     * Rescales an axis reading so the dead zone maps to 0 and the remaining travel maps to 0..1,
     * keeping the sign. The dead zone is the device's flat value, or 0.05 when the device or range
     * is unknown, but never less than 0.08. For example, flat 0.08 and value 0.54 give
     * (0.54-0.08)/0.92 = 0.5, while value -0.05 gives 0.
     */
    public static final float axisDeadzone(MotionEvent e, int axis) {
        InputDevice dev = e.getDevice();
        InputDevice.MotionRange r = dev != null ? dev.getMotionRange(axis, e.getSource()) : null;
        float value = e.getAxisValue(axis);
        float flat = Math.max(r != null ? r.getFlat() : 0.05f, 0.08f);
        if (Math.abs(value) <= flat) return 0.0f;
        float sign = value < 0.0f ? -1.0f : 1.0f;
        float mag = RangesKt.coerceIn((Math.abs(value) - flat) / (1.0f - flat), 0.0f, 1.0f);
        return sign * mag;
    }

    /**
     * Maps a device id to a slot from 0 to 3. A slot counts as taken when it appears among the
     * values.
     */
    public final HashMap slotByDevice;
    /**
     * Two ints per slot, sent as the two button arguments.
     */
    public final int[][] buttonStates;
    public final int[] padStates;
    /**
     * Four floats per slot, in the order pushPadState sends them.
     */
    public final float[][] axisValues;
    public boolean enabled;
    /**
     * The lowest slot that may be handed out. setMode keeps it at 0 or 1, and in mode 1 slot 0 is
     * never given to a device.
     */
    public int mode;

    public GamepadManager() {
        slotByDevice = new HashMap();
        padStates = new int[4];
        enabled = true;
        axisValues = new float[4][];
        int i = 0;
        while (i < 4) {
            axisValues[i] = new float[4];
            i = i + 1;
        }
        buttonStates = new int[4][];
        i = 0;
        while (i < 4) {
            buttonStates[i] = new int[2];
            i = i + 1;
        }
    }

    /**
     * Needs a slot from 0 to 3. The macro recorder receives the state before the native side does.
     */
    public final void pushPadState(int slot) {
        MacroRecorder.recordEvent(slot, padStates[slot], buttonStates[slot][0], buttonStates[slot][1],
                axisValues[slot][0], axisValues[slot][1], axisValues[slot][2], axisValues[slot][3]);
        int b0 = buttonStates[slot][0];
        int b1 = buttonStates[slot][1];
        float a0 = axisValues[slot][0];
        float a1 = axisValues[slot][1];
        float a2 = axisValues[slot][2];
        float a3 = axisValues[slot][3];
        NativeBridge.INSTANCE.nativePadState(slot, padStates[slot], b0, b1, a0, a1, a2, a3);
    }

    public final void refreshDevices() {
        HashSet active = new HashSet();
        int[] ids = InputDevice.getDeviceIds();
        int i = 0;
        while (i < ids.length) {
            int deviceId = ids[i];
            InputDevice dev = InputDevice.getDevice(deviceId);
            if (dev == null || dev.isVirtual()) {
                i = i + 1;
                continue;
            }
            int sources = dev.getSources();
            boolean gameIface = (sources & 16777232) == 16777232;
            // A device qualifies only if its sources contain every bit of one of the two masks;
            // sharing a single bit is not enough.
            if (!gameIface && !((sources & 1025) == 1025)) {
                i = i + 1;
                continue;
            }
            active.add(deviceId);
            // A device that is already mapped keeps its slot, so a refresh never moves a connected
            // pad.
            if (!slotByDevice.containsKey(deviceId)) {
                // first slot from the current mode up to 3 that is not taken yet
                Iterator it = RangesKt.until(mode, 4).iterator();
                Object candidate;
                do {
                    if (!it.hasNext()) {
                        candidate = null;
                        break;
                    }
                    candidate = it.next();
                } while (slotByDevice.containsValue(((Number) candidate).intValue()));
                Integer slot = (Integer) candidate;
                if (slot != null) {
                    slotByDevice.put(Integer.valueOf(deviceId), slot);
                    // While disabled, the mapping is still recorded but not announced.
                    if (enabled) {
                        NativeBridge.INSTANCE.nativePadConnected(slot.intValue(), true);
                    }
                }
            }
            i = i + 1;
        }
        // Stale ids are collected into a separate list first, because removing from slotByDevice
        // while iterating its key set would throw ConcurrentModificationException.
        Iterable known = slotByDevice.keySet();
        Intrinsics.checkNotNullExpressionValue(known, "<get-keys>(...)");
        ArrayList toRemove = new ArrayList();
        Iterator it = known.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (!active.contains((Integer) next)) {
                toRemove.add(next);
            }
        }
        Iterator it2 = toRemove.iterator();
        while (it2.hasNext()) {
            int deviceId = ((Number) it2.next()).intValue();
            Integer slot = (Integer) slotByDevice.remove(Integer.valueOf(deviceId));
            if (slot != null) {
                int s = slot.intValue();
                // The freed slot is zeroed so the next device given it starts from rest. Only the
                // disconnect is sent to native; no zeroed pad state is pushed.
                padStates[s] = 0;
                ArraysKt.fill(axisValues[s], 0f, 0, axisValues[s].length);
                buttonStates[s][0] = 0;
                buttonStates[s][1] = 0;
                NativeBridge.INSTANCE.nativePadConnected(s, false);
            }
        }
    }

    public final void setEnabled(boolean value) {
        // Returns on no change, so repeated calls do not notify native again.
        if (enabled == value) {
            return;
        }
        enabled = value;
        NativeBridge.INSTANCE.nativePadEnabled(value);
        // Disabling pushes an all-zero state to all four slots but keeps slotByDevice. Re-enabling
        // rescans, and since those devices are still mapped, no connect event is sent for them.
        if (!value) {
            int slot = 0;
            while (slot < 4) {
                padStates[slot] = 0;
                ArraysKt.fill(axisValues[slot], 0f, 0, axisValues[slot].length);
                buttonStates[slot][0] = 0;
                buttonStates[slot][1] = 0;
                pushPadState(slot);
                slot = slot + 1;
            }
            return;
        }
        refreshDevices();
    }

    public final void setMode(int value) {
        // Values above 1 become 1 and values below 0 become 0.
        int clamped = RangesKt.coerceIn(value, 0, 1);
        if (mode == clamped) {
            return;
        }
        mode = clamped;
        int slot = 0;
        while (slot < 4) {
            // Only occupied slots get a disconnect, but every slot is zeroed and pushed.
            if (slotByDevice.containsValue(Integer.valueOf(slot))) {
                NativeBridge.INSTANCE.nativePadConnected(slot, false);
            }
            padStates[slot] = 0;
            ArraysKt.fill(axisValues[slot], 0f, 0, axisValues[slot].length);
            Arrays.fill(buttonStates[slot], 0, buttonStates[slot].length, 0);
            pushPadState(slot);
            slot = slot + 1;
        }
        // Dropping every mapping lets refreshDevices reassign all devices starting from the new
        // lowest slot.
        slotByDevice.clear();
        if (enabled) {
            refreshDevices();
        }
    }

    /**
     * Returns the device's slot and maps the device on first sight. Unlike refreshDevices it
     * always maps: if every slot from mode to 3 is taken, it falls back to slot mode, so two
     * devices then share it. It announces the connection even while disabled.
     */
    public final int assignSlot(int deviceId) {
        Integer existing = (Integer) slotByDevice.get(Integer.valueOf(deviceId));
        if (existing != null) {
            return existing.intValue();
        }
        Iterator it = RangesKt.until(mode, 4).iterator();
        Object candidate;
        do {
            if (!it.hasNext()) {
                candidate = null;
                break;
            }
            candidate = it.next();
        } while (slotByDevice.containsValue(((Number) candidate).intValue()));
        Integer free = (Integer) candidate;
        Integer slot = free != null ? free : mode;
        slotByDevice.put(Integer.valueOf(deviceId), slot);
        NativeBridge.INSTANCE.nativePadConnected(slot.intValue(), true);
        return slot.intValue();
    }
}
