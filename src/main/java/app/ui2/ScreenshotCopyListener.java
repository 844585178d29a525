package app.ui2;

import android.graphics.Bitmap;
import android.view.PixelCopy;

/** Hands the capture's screenshot to the finisher once PixelCopy is done; a failed copy gives none. */
public final class ScreenshotCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final CaptureStarter finisher;
    public final Bitmap bitmap;

    public ScreenshotCopyListener(CaptureStarter finisher, Bitmap bitmap) {
        this.finisher = finisher;
        this.bitmap = bitmap;
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
        finisher.invoke(copyResult == PixelCopy.SUCCESS ? bitmap : null);
    }
}
