/*
 * Adapts a bitmap callback to a background save. The session, target folder, name, source, index
 * and result callback are fixed at construction. Each bitmap passed to invoke is handed to a new
 * SaveCaptureTask on its own thread.
 */
package app.ui2;

import android.graphics.Bitmap;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Receives the captured bitmap and saves it on a worker thread via
 *  [SaveCaptureTask]. */
public final class CaptureStarter implements Function1 {
	public final CaptureSession owner;
	public final File outputDir;
	public final String name;
	public final String source;
	public final int index;
	public final Function2 callback;

	public CaptureStarter(CaptureSession captureSession, File root, String format,
			String taggedStrings, int frameIndex, Function2 callback) {
		this.owner = captureSession;
		this.outputDir = root;
		this.name = format;
		this.source = taggedStrings;
		this.index = frameIndex;
		this.callback = callback;
	}

	@Override
	public final Object invoke(Object obj) {
		// Each call starts a separate thread, so two bitmaps given to one starter run two saves at
		// once. The argument is cast to Bitmap, and a null is allowed because SaveCaptureTask
		// skips the screenshot when it gets one.
		Thread thread = new Thread(new SaveCaptureTask(this.owner, this.outputDir, (Bitmap) obj, this.name, this.source, this.index, this.callback));
		thread.start();
		return Unit.INSTANCE;
	}
}
