/*
 * Handles a dialog button for a log text by mode: sharing it as plain text or starting a
 * diagnostics export with it.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;

import com.teltevo.recomp.MainActivity;

import kotlin.text.StringsKt;

public final class ShareLogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    public final String target;

    public ShareLogListener(MainActivity activity, String str, int i) {
        this.mode = i;
        this.activity = activity;
        this.target = str;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity activity = this.activity;
        String str = this.target;
        switch (this.mode) {
            case 0:
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.SUBJECT", "PES 2018 log");
                // The log is redacted first, then only its last 200000 characters are kept, so an
                // oversized log is shared from its newest part.
                intent.putExtra("android.intent.extra.TEXT", StringsKt.takeLast(LogRedactor.redact(activity, str), 200000));
                activity.startActivity(Intent.createChooser(intent, activity.getString(2131558903)));
                return;
            default:
                // The flag is set before the export starts, so further clicks do nothing while it
                // stays set; this path passes no button to DialogActionHandler, unlike
                // SubmitClickListener.
                if (!activity.updateRequested) {
                    activity.updateRequested = true;
                    Diagnostics.startExport(activity, str, new DialogActionHandler(activity, 1, null));
                }
                return;
        }
    }
}
