/*
 * Holds the on-screen controls as a list plus base width and height, and persists them as JSON in
 * the app's files directory. toJson builds the document and save writes it, so only the
 * per-element layout fields reach disk. Callers look elements up by id through findElement and
 * mutate the returned object directly, after which a new save call is needed to persist the
 * change.
 */
package app.ui2;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ControlLayout {
    /**
     * Raw list, and every entry is cast to ControlElement when read, so any other type here throws
     * ClassCastException in findElement or toJson.
     */
    public final ArrayList elements;
    public final float baseWidth;
    public final float baseHeight;

    public ControlLayout(ArrayList arrayList, float f, float f2) {
        this.elements = arrayList;
        this.baseWidth = f;
        this.baseHeight = f2;
    }

    /**
     * Linear scan that returns the first element whose id matches, or null when none does or the
     * list is empty. With duplicate ids, later entries are unreachable.
     */
    public final ControlElement findElement(String str) {
        ControlElement element = null;
        for (Object obj : elements) {
            if (((ControlElement) obj).id.equals(str)) {
                element = (ControlElement) obj;
                break;
            }
        }
        return element;
    }

    // Writes to a temporary file and renames it over controls.json; falls back to a direct write.
    public final void save(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // Writing first to a .part file means an interrupted write leaves the previous
            // controls.json intact until the rename replaces it.
            File target = new File(context.getFilesDir(), "controls.json");
            File partFile = new File(context.getFilesDir(), "controls.json.part");
            // Any failure here, JSON or IO, is logged and the partial controls.json.part is
            // removed. The save is then lost.
            FilesKt.writeText(partFile, toJson(), StandardCharsets.UTF_8);
            // When renameTo fails, the JSON is built again and written straight to the target, and
            // only then is the .part file removed.
            if (!partFile.renameTo(target)) {
                FilesKt.writeText(target, toJson(), StandardCharsets.UTF_8);
                partFile.delete();
            }
        } catch (Throwable e) {
            Log.e("ControlLayout", "Saving controls.json failed", e);
            new File(context.getFilesDir(), "controls.json.part").delete();
        }
    }

    /**
     * Writes only id, x, y, size, alpha, visible and toggle per element, in list order. kind,
     * value, label, the sub strings and baseWidth/baseHeight are not stored, and floats are
     * widened to double for JSONObject.
     */
    public final String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Object o : elements) {
            JSONObject object = new JSONObject();
            object.put("id", ((ControlElement) o).id);
            object.put("x", (double) ((ControlElement) o).xFrac);
            object.put("y", (double) ((ControlElement) o).yFrac);
            object.put("size", (double) ((ControlElement) o).sizeDp);
            object.put("alpha", (double) ((ControlElement) o).alpha);
            object.put("visible", ((ControlElement) o).visible);
            object.put("toggle", ((ControlElement) o).toggle);
            array.put(object);
        }
        JSONObject root = new JSONObject();
        // The file is stamped with version 6 and pretty-printed with a two-space indent.
        root.put("version", 6);
        root.put("elements", array);
        String json = root.toString(2);
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        return json;
    }
}
