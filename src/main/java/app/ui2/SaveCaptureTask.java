package app.ui2;

import android.graphics.Bitmap;
import android.util.Log;

import app.prefs.DispatchTask;

import java.io.File;
import java.io.FileOutputStream;

/** Moves the capture folder to [outputDir], writes the screenshot and the
 *  capture files there, then reports success or failure on the UI thread. */
public final class SaveCaptureTask implements Runnable {
	public final CaptureSession owner;
	public final File outputDir;
	public final Bitmap screenshot;
	public final String name;
	public final String source;
	public final int index;
	public final g0.p_2 callback;

	public SaveCaptureTask(CaptureSession captureSession, File root, Bitmap screenshot,
			String name, String source, int index, g0.p_2 captureCallback) {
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
		g0.p_2 captureCallback = this.callback;
		try {
			// The task blocks for 1.5 s before moving the folder, which is one reason it runs off
			// the UI thread.
			Thread.sleep(1500L);
			File folder = captureSession.outputFile;
			if(folder == null) {
				// A null capture folder ends in the catch below and is reported as a failure.
				h0.c.g("folder");
				throw null;
			}
			// The result of renameTo is ignored. If root is not a directory afterwards, the files
			// go into the original folder instead.
			folder.renameTo(root);
			if(!root.isDirectory()) {
				File fallback = captureSession.outputFile;
				if(fallback == null) {
					h0.c.g("folder");
					throw null;
				}
				root = fallback;
			}
			if(screenshot != null) {
				FileOutputStream fileOutputStream = new FileOutputStream(new File(root, "screenshot.png"));
				try {
					// PNG is lossless, so the quality value 90 is ignored.
					screenshot.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
				} catch(Throwable th) {
					W.j_2.h(fileOutputStream, th);
					throw th;
				}
				W.j_2.h(fileOutputStream, null);
			}
			try {
				// Any error deleting black_probe is swallowed, so it never aborts the save.
				new File(captureSession.captureRoot, "black_probe").delete();
			} catch(Throwable unused) {
			}
			captureSession.writeCaptureFiles(root, name, source, index);
			// Code 1 carries the folder actually used, which can differ from outputDir. Code 2
			// below carries the error.
			captureSession.activity.runOnUiThread(new DispatchTask(captureCallback, 1, root));
		} catch(Throwable error) {
			Log.e("PES17.Capture", "capture failed", error);
			captureSession.activity.runOnUiThread(new DispatchTask(captureCallback, 2, error));
		}
	}
}
