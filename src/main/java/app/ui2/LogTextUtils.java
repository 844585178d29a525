/*
 * Static helpers for reading log text. They find a one-letter level tag near the start of a line,
 * shorten long text, and keep the non-blank lines that follow the last run marker.
 */
package app.ui2;

import app.util.Checks;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;

public abstract class LogTextUtils {
	public static final Regex HEX_PATTERN = new Regex("0x[0-9a-fA-F]+");
	/**
	 * Matches a leading UTC timestamp such as 2000-01-01T00:00:00.5Z, with optional fractional
	 * seconds, followed by whitespace. An optional single non-space token and its whitespace may
	 * follow.
	 */
	public static final Regex TIMESTAMP_PATTERN = new Regex("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?Z\\s+(?:\\S+\\s+)?");

	public static Character tagLevelChar(String line) {
		int tagAt = levelTagIndex(line);
		return tagAt < 0 ? null : Character.valueOf(line.charAt(tagAt + 1));
	}

	/**
	 * Only the first '[' is checked. It must sit at index 48 or less and enclose exactly one of E,
	 * i, k or w. For example, "12:00 [w] msg" returns 6, and tagLevelChar then gives 'w'.
	 */
	public static int levelTagIndex(String line) {
		int open = StringsKt.indexOf(line, '[', 0, false);
		if(open < 0 || open > 48 || open + 2 >= line.length() || line.charAt(open + 2) != ']') {
			return -1;
		}
		char level = line.charAt(open + 1);
		return (level == 'E' || level == 'i' || level == 'k' || level == 'w') ? open : -1;
	}

	public static String abbreviate(String text) {
		if(text.length() <= 200) {
			return text;
		}
		// Keeps 197 characters plus "...", so abbreviated text is exactly 200 characters long, the
		// same as the largest text returned unchanged.
		return StringsKt.take(text, 197).concat("...");
	}

	/** Non-blank lines after the last "===== new run" marker.
	 * A log with no run marker returns every non-blank line. */
	public static ArrayList<String> linesAfterRun(String text) {
		int startIndex = StringsKt.getLastIndex(text);
		Checks.checkNotNullParameter(text, "<this>");
		Checks.checkNotNullParameter("===== new run", "string");
		// Searches backward from the last character, so the final marker in the text wins.
		int at = text.lastIndexOf("===== new run", startIndex);
		String tail = text;
		if(at != -1) {
			// Skips the 13 characters of the marker. Any text after the marker on the same line
			// stays in the tail, and is kept when it is not blank.
			tail = text.substring(13 + at, text.length());
			Checks.checkNotNullExpressionValue(tail, "substring(...)");
		}
		Iterable lines = StringsKt.lines(tail);
		ArrayList destination = new ArrayList();
		for(Object element : lines) {
			if(!StringsKt.isBlank((String) element)) {
				destination.add(element);
			}
		}
		return destination;
	}
}
