/*
 * Background save of a finished capture. After a fixed delay it renames the session folder to the
 * requested target and writes the optional screenshot there. It then removes the black_probe
 * marker and calls finishCapture on the session. The result is posted to the callback on the UI
 * thread: code 1 with the folder on success, or code 2 with the thrown error.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.util.Log;

import app.prefs.DispatchTask;

import java.io.File;
import java.io.FileOutputStream;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/** Moves the capture folder to [outputDir], writes the screenshot and the
 *  capture files there, then reports success or failure on the UI thread. */
public final class SaveCaptureTask implements Runnable {
	public final CaptureSession owner;
	public final File outputDir;
	public final Bitmap screenshot;
	public final String name;
	public final String source;
	public final int index;
	public final Function2 callback;

	public SaveCaptureTask(CaptureSession captureSession, File root, Bitmap screenshot,
			String name, String source, int index, Function2 captureCallback) {
		this.owner = captureSession;
		this.outputDir = root;
		this.screenshot = screenshot;
		this.name = name;
		this.source = source;
		this.index = index;
		this.callback = captureCallback;
	}

	@Override
	public final void run() {
		CaptureSession captureSession = this.owner;
		File root = this.outputDir;
		Bitmap screenshot = this.screenshot;
		String name = this.name;
		String source = this.source;
		int index = this.index;
		Function2 captureCallback = this.callback;
		try {
			// Waits 1.5 s before touching the session folder.
			Thread.sleep(1500L);
			File folder = captureSession.outputFile;
			if(folder == null) {
				// A session without a folder throws here. The outer catch reports this as a
				// failure through the callback.
				Intrinsics.throwUninitializedPropertyAccessException("folder");
				throw null;
			}
			// The boolean result of renameTo is ignored. The isDirectory test below decides
			// instead whether the move took effect.
			folder.renameTo(root);
			if(!root.isDirectory()) {
				File fallback = captureSession.outputFile;
				if(fallback == null) {
					Intrinsics.throwUninitializedPropertyAccessException("folder");
					throw null;
				}
				// When the target folder does not exist after the rename, everything is written
				// into the session's original folder.
				root = fallback;
			}
			// The screenshot is written as screenshot.png inside whichever folder was chosen. With
			// no bitmap, only the capture files are produced.
			if(screenshot != null) {
				FileOutputStream fileOutputStream = new FileOutputStream(new File(root, "screenshot.png"));
				try {
					screenshot.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
				} catch(Throwable th) {
					CloseableKt.closeFinally(fileOutputStream, th);
					throw th;
				}
				CloseableKt.closeFinally(fileOutputStream, null);
			}
			// A failure to delete the probe file is ignored so that it cannot turn a good capture
			// into a reported failure.
			try {
				new File(captureSession.captureRoot, "black_probe").delete();
			} catch(Throwable unused) {
			}
			captureSession.finishCapture(root, name, source, index);
			// finishCapture runs on this worker thread. Only the callback is moved to the UI
			// thread, using the folder actually used, which may be the fallback.
			captureSession.activity.runOnUiThread(new DispatchTask(captureCallback, 1, root));
		} catch(Throwable error) {
			Log.e("PES17.Capture", "capture failed", error);
			// Every Throwable from the steps above is logged and delivered to the callback with
			// code 2. Failures therefore reach the UI instead of being lost on this thread.
			captureSession.activity.runOnUiThread(new DispatchTask(captureCallback, 2, error));
		}
	}
}
