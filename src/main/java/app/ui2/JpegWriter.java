/*
 * Saves one copied frame as a numbered JPEG in the screenshots folder, then trims that folder. Any
 * error in naming, writing or listing is swallowed. The session's stopping flag is reset in every
 * case.
 */
package app.ui2;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;

/** Writes one frame as JPEG into [dir], then deletes the frame files picked
 *  from the sorted listing. Always clears [CaptureSession.stopping]. */
public final class JpegWriter implements Runnable {
	public final File dir;
	public final int frameIndex;
	public final long timestampMs;
	public final CaptureSession owner;
	public final Bitmap bitmap;

	public JpegWriter(int frameIndex, long timestampMs,
			CaptureSession captureSession, Bitmap bitmap, File screenshotsDir) {
		this.dir = screenshotsDir;
		this.frameIndex = frameIndex;
		this.timestampMs = timestampMs;
		this.owner = captureSession;
		this.bitmap = bitmap;
	}

	@Override
	public final void run() {
		File dir = this.dir;
		int frameIndex = this.frameIndex;
		long timestampMs = this.timestampMs;
		CaptureSession capture = this.owner;
		Bitmap bmp = this.bitmap;
		try {
			// The name is built from the frame index and timestamp: frame 7 at 1234 ms gives
			// f0007_1234ms.jpg. Locale.US keeps the digits ASCII.
			String format = String.format(Locale.US, "f%04d_%dms.jpg", Arrays.copyOf(new Object[]{Integer.valueOf(frameIndex), Long.valueOf(timestampMs)}, 2));
			FileOutputStream fos = new FileOutputStream(new File(dir, format));
			try {
				// On a compress error, closeFinally closes the stream with the error kept as
				// primary, and the error is then rethrown to the outer catch.
				bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
			} catch(Throwable th) {
				CloseableKt.closeFinally(fos, th);
				throw th;
			}
			CloseableKt.closeFinally(fos, null);
			File[] listFiles = dir.listFiles();
			if(listFiles != null) {
				// Sorts every entry with SortComparator(0) and deletes everything except the last
				// 180 in that order. A null listing, such as an unreadable folder, skips the
				// cleanup.
				for(Object file : CollectionsKt.dropLast(ArraysKt.sortedWith(listFiles, new SortComparator(0)), 180)) {
					((File) file).delete();
				}
			}
		} catch(Throwable ignored) {
		} finally {
			// This is also reached when any step above throws, because the outer catch swallows
			// every Throwable.
			capture.stopping = false;
		}
	}
}
