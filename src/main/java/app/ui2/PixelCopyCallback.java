package app.ui2;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import java.io.File;

/** PixelCopy done callback — on success it writes the copied bitmap as JPEG
 *  on a worker thread; a failed copy drops the frame and clears the flag. */
public final class PixelCopyCallback
		implements PixelCopy.OnPixelCopyFinishedListener {
	public final CaptureSession owner;
	public final Bitmap bitmap;
	public final File outputDir;
	public final int frameIndex;
	public final long timestampMs;

	public PixelCopyCallback(int frameIndex, long timestampMs,
			CaptureSession captureSession, Bitmap bitmap, File screenshotsDir) {
		this.owner = captureSession;
		this.outputDir = screenshotsDir;
		this.frameIndex = frameIndex;
		this.timestampMs = timestampMs;
		this.bitmap = bitmap;
	}

	@Override
	public final void onPixelCopyFinished(int copyResult) {
		CaptureSession owner = this.owner;
		// 0 is PixelCopy.SUCCESS. Any other result means no bitmap was copied.
		if(copyResult == 0) {
			new Thread(new JpegWriter(this.frameIndex, this.timestampMs, owner, this.bitmap, this.outputDir)).start();
		} else {
			// No writer thread starts on this path, so the flag is cleared here. On success
			// JpegWriter clears it when it finishes.
			owner.stopping = false;
		}
	}
}
