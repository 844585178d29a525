/*
 * Callback that takes a capture file and a message: it refreshes the game's capture button, then
 * passes one line to the logger function.
 */
package app.ui2;

import com.teltevo.recomp.GameActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class CaptureLogger implements Function2 {
    public final GameActivity activity;
    public final Function1 logger;

    public CaptureLogger(GameActivity gameActivity, Function1 folderReader) {
        this.activity = gameActivity;
        this.logger = folderReader;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        String str;
        File file = (File) obj;
        String str2 = (String) obj2;
        Intrinsics.checkNotNullParameter(str2, "message");
        this.activity.updateCaptureButton();
        // The line names the file when one is given and uses the message when file is null, e.g.
        // "capture shot.png".
        if (file == null || (str = file.getName()) == null) {
            str = str2;
        }
        this.logger.invoke("capture ".concat(str));
        return Unit.INSTANCE;
    }
}
