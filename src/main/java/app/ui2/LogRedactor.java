package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

import kotlin.text.Regex;

import text.StringChecks;
import text.StringUtils;

/** Redacts a log line before it may be shared, and resolves the game folder it redacts. It is a matcher
 *  of known shapes (storage/app paths, paths under the user's game folder, user ids, names after "as",
 *  quoted connect commands, MAC, IPv6 and IPv4 addresses), not a redactor of everything that could
 *  identify a machine. */
public abstract class LogRedactor {

    /**
     * This is the placeholder for the app's own data paths, internal and external.
     */
    private static final String APP_REDACTED = "<app>";

    /** A clock time such as 12:34, 12:34:56 or 12:34:56.789. */
    public static final Regex TIME_PATTERN = new Regex("\\d{1,2}:\\d{2}(?::\\d{2})?(?:\\.\\d+)?");

    /**
     * No hex digit may touch either end, so a longer hex run is not cut into a MAC.
     */
    public static final Regex MAC_PATTERN = new Regex(
        "(?<![0-9A-Fa-f])(?:[0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}(?![0-9A-Fa-f])"
    );

    // Applied after MAC_PATTERN, which would otherwise match here too.
    public static final Regex IPV6_PATTERN = new Regex(
        "(?<![0-9A-Fa-f:])(?:[0-9A-Fa-f]{0,4}:){2,7}[0-9A-Fa-f]{0,4}(?![0-9A-Fa-f:]|\\.\\d)"
    );

    // A 16-digit hex user id after "u:", "mpdata_" or "user/".
    public static final Regex USER_ID_PATTERN = new Regex("(u:|mpdata_|user[/\\\\])([0-9a-fA-F]{16})\\b");

    public static final Regex IPV4_PATTERN = new Regex("\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b");
    /**
     * The name ends at whitespace, a comma, a quote, a semicolon, ']' or ')'.
     */
    public static final Regex AS_NAME_PATTERN = new Regex("\\bas\\s+([^\\s,\";\\])]+)");
    public static final Regex AS_QUOTED_PATTERN = new Regex("\\bas\\s+\"[^\"\\n]*\"");
    // A quoted command containing the word "connect".
    public static final Regex CONNECT_PATTERN = new Regex("\"[^\"\\n]*\\bconnect\\b[^\"\\n]*\"");

    /** Redacts what should stay on the device while leaving the line readable for troubleshooting:
     *  app paths become &lt;app&gt;, the game folder &lt;game&gt;, external storage &lt;home&gt;, and the
     *  patterns above their placeholders. */
    public static String redact(Context context, String text) {
        String app = context.getPackageName();
        String game = gameFolder(context);
        String home;
        try {
            File storage = Environment.getExternalStorageDirectory();
            home = storage != null ? storage.getAbsolutePath() : null;
            if (home == null) {
                home = "";
            }
        } catch (Throwable e) {
            home = "";
        }
        // Empty text comes back as is, but only after the lookups above have run.
        if (text.length() == 0) {
            return text;
        }
        String out = redactPaths(text, app, game, home);
        out = USER_ID_PATTERN.replace(out, new Transform(15));
        // The quoted form goes first. AS_NAME_PATTERN never takes a quoted name, because its name
        // cannot begin with a quote.
        out = AS_QUOTED_PATTERN.replace(out, "as \"<name>\"");
        // A bare name after "as" is only taken on sign-in lines.
        if (StringUtils.contains(out, "signin", true) || StringUtils.contains(out, "sign in", true)) {
            out = AS_NAME_PATTERN.replace(out, "as \"<name>\"");
        }
        out = CONNECT_PATTERN.replace(out, "\"connect <removed>\"");
        out = MAC_PATTERN.replace(out, "<address>");
        out = IPV6_PATTERN.replace(out, new Transform(16));
        out = IPV4_PATTERN.replace(out, new Transform(17));
        return out;
    }

    // Only lines that mention "/storage" or "/data/" have their paths replaced.
    private static String redactPaths(String line, String app, String game, String home) {
        String out = line;
        if (StringUtils.contains(line, "/storage", false) || StringUtils.contains(line, "/data/", false)) {
            // For example, "/data/user/0/" plus the package plus "/files/x" becomes
            // "<app>/files/x". The external "/storage/emulated/0/Android/data/" form is replaced
            // the same way.
            if (app.length() > 0) {
                out = StringChecks.replaceText(StringChecks.replaceText(out, "/data/user/0/".concat(app), APP_REDACTED),
                        "/storage/emulated/0/Android/data/".concat(app), APP_REDACTED);
            }
            // The game folder goes before home. When it lies under home, replacing home first
            // would leave no full game path to match.
            if (game.length() > 0 && StringUtils.contains(out, game, false)) {
                out = StringChecks.replaceText(out, game, "<game>");
            }
            if (home.length() > 0 && StringUtils.contains(out, home, false)) {
                out = StringChecks.replaceText(out, home, "<home>");
            }
        }
        return out;
    }

    /** This device's game folder as stored in the preferences, trimmed; empty when unset or unreadable. */
    public static String gameFolder(Context context) {
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("pes17", Context.MODE_PRIVATE);
            String dir = prefs.getString("gameDirectory", "");
            // A null stored value counts as empty.
            return StringUtils.trim(dir == null ? "" : dir).toString();
        } catch (Throwable e) {
            // A log line must not fail over an unreadable preference.
            return "";
        }
    }

    /** The game folder, as {@link #gameFolder}. */
    public static String getGameFolder(Context context) {
        return gameFolder(context);
    }

    /** The note the player typed for a report, redacted as a log line is. */
    public static String redactNote(Context context, String note) {
        return redact(context, note);
    }
}
