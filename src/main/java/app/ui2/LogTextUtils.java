package app.ui2;

import java.util.ArrayList;

public abstract class LogTextUtils {
	public static final h0.h_2 HEX_PATTERN = new h0.h_2("0x[0-9a-fA-F]+");
	public static final h0.h_2 TIMESTAMP_PATTERN = new h0.h_2("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?Z\\s+(?:\\S+\\s+)?");

	public static Character tagLevelChar(String line) {
		int tagAt = levelTagIndex(line);
		// Returns the level letter inside the tag, or null when the line has no recognised tag.
		return tagAt < 0 ? null : Character.valueOf(line.charAt(tagAt + 1));
	}

	public static int levelTagIndex(String line) {
		int open = p0.g.Y(line, '[', 0, 6);
		// The '[' must be at index 48 or earlier, with exactly one character before ']'. "[E]
		// boom" gives 0, "[EE] boom" gives -1.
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
		// 197 kept characters plus the three dots make 200, the same limit tested above.
		return p0.g.s0(197, text).concat("...");
	}

	/** Non-blank lines after the last "===== new run" marker.
	 * A log with no run marker returns every non-blank line. */
	public static ArrayList linesAfterRun(String text) {
		int startIndex = p0.g.V(text);
		h0.c.e(text, "<this>");
		h0.c.e("===== new run", "string");
		int at = text.lastIndexOf("===== new run", startIndex);
		String tail = text;
		if(at != -1) {
			// 13 is the length of "===== new run". The tail starts right after the marker, so the
			// rest of the marker line stays in it.
			tail = text.substring(13 + at, text.length());
			h0.c.d(tail, "substring(...)");
		}
		Iterable lines = p0.g.c0(tail);
		ArrayList destination = new ArrayList();
		for(Object element : lines) {
			if(!p0.g.Z((String) element)) {
				destination.add(element);
			}
		}
		return destination;
	}
}
