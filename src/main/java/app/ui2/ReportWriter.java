/*
 * Turns a DiagnosticReport into two texts: a JSON manifest from buildManifest and a plain-text
 * report from buildReport. buildReport wraps four key/value maps from the install facts (live,
 * result, journal, state) in MapReaders and resolves each install field by trying the live map
 * first, then falling back to the result, journal or state map. It then formats raw values with
 * the shared helpers formatSize, formatTime, formatTimestamp and truncate. Timeline lines are
 * dated with parseLineTime. All members are static, and the only shared state is the final
 * formatters and patterns, so the methods can be called in any order.
 */
package app.ui2;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.prefs.HashStringUtils;
import kotlin.text.Regex;
import app.util.Checks;
import kotlin.Pair;
import kotlin.collections.IntIterator;
import kotlin.text.MatchResult;
import text.NumberParsing;
import kotlin.collections.CollectionsKt;
import text.StringChecks;
import text.StringUtils;
import kotlin.collections.ArraysKt;
import kotlin.ranges.IntRange;
import util.MathUtil;

/**
 * Holds only static members; being abstract, it cannot be instantiated.
 */
public abstract class ReportWriter {

    /**
     * Local wall-clock format in the device's default zone, used by formatTime for every
     * human-readable time in the report.
     */
    public static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Format with a numeric UTC offset (XXX). It is used only for the manifest's createdAt, so the
     * JSON carries an unambiguous instant.
     */
    public static final DateTimeFormatter isoFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);

    /**
     * Groups 1 to 6 capture year, month, day, hour, minute and second, with either a space or 'T'
     * between date and time. Group 7 captures an optional 1 to 3 digit fraction after '.' or ','.
     * parseLineTime depends on this group numbering.
     */
    public static final Regex logLinePattern = new Regex("(\\d{4})-(\\d{2})-(\\d{2})[ T](\\d{2}):(\\d{2}):(\\d{2})(?:[.,](\\d{1,3}))?");

    /**
     * Anchored at the start of the line. It detects a crash text whose first non-blank line begins
     * with a yyyy-MM-dd date.
     */
    public static final Regex datePrefixPattern = new Regex("^\\d{4}-\\d{2}-\\d{2}");

    /**
     * Matches "ui." followed by a lowercase letter, either at the line start or after whitespace,
     * '[', '(' or ','.
     */
    public static final Regex uiEventPattern = new Regex("(?:^|[\\s\\[(,])ui\\.[a-z]");

    /**
     * Writes one "label value" row per Pair, with the label padded to 16 columns. Longer labels
     * are not cut, so they push the value right. An empty list still produces one row: pad
     * followed by "not measured", so the section never disappears.
     */
    public static void appendPairs(StringBuilder sb, List list, String pad) {
        if (list.isEmpty()) {
            sb.append(StringUtils.padEnd(pad, 16, ' '));
            sb.append("not measured\n");
            return;
        }
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Pair pair = (Pair) it.next();
            String str2 = (String) pair.getFirst();
            String str3 = (String) pair.getSecond();
            sb.append(StringUtils.padEnd(str2, 16, ' '));
            sb.append(str3);
            sb.append('\n');
        }
    }

    /**
     * Null or blank values are skipped entirely. This lets the Install section print only the
     * fields that were actually found. Keys are padded to a 10-column field.
     */
    public static void appendLine(StringBuilder sb, String key, String value_) {
        if (value_ == null || StringUtils.isBlank(value_)) return;
        sb.append(StringUtils.padEnd(key, 10, ' '));
        sb.append(value_);
        sb.append('\n');
    }

    /**
     * Emits the JSON by hand, escaping every string through quoteJson. Numbers (api, bytes, mtime)
     * are appended unquoted. The app block's version fields are fixed literals; only the package
     * comes from the report.
     */
    public static String buildManifest(DiagnosticReport report) {
        StringBuilder sb = new StringBuilder("{\n  \"schema\": 1,\n  \"app\": {\"versionName\": ");
        AppInfo appInfo = report.app;
        sb.append(quoteJson("0.3.0-patches (pes2018)"));
        sb.append(", \"versionCode\": 18, \"buildSha\": ");
        sb.append(quoteJson("pes2018"));
        sb.append(", \"buildStamp\": ");
        sb.append(quoteJson("2026-11-16 10:38"));
        sb.append(", \"package\": ");
        sb.append(quoteJson(appInfo.packageName));
        sb.append("},\n  \"device\": {\"manufacturer\": ");
        Device device = report.device;
        sb.append(quoteJson(device.manufacturer));
        sb.append(", \"model\": ");
        sb.append(quoteJson(device.model));
        sb.append(", \"android\": ");
        sb.append(quoteJson(device.android));
        sb.append(", \"api\": ");
        sb.append(device.api);
        sb.append(", \"abi\": ");
        sb.append(quoteJson(device.abi));
        sb.append("},\n  \"createdAt\": ");
        long j = report.createdAt;

        // A createdAt of zero or below is written as "-" instead of an epoch-0 date.
        sb.append(quoteJson(j <= 0 ? "-" : ReportWriter.isoFormat.format(Instant.ofEpochMilli(j).atZone(ZoneId.systemDefault()))));
        sb.append(",\n  \"source\": \"android\",\n  \"files\": [");
        List list = report.entries;
        Iterator it = list.iterator();
        int i = 0;
        int i2 = 0;
        while (it.hasNext()) {
            Object next = it.next();
            int i3 = i2 + 1;
            // Throws if the counter has wrapped negative past Integer.MAX_VALUE entries.
            if (i2 < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            FileEntry fileEntry = (FileEntry) next;
            // Puts the separator before every entry except the first, which avoids a trailing
            // comma.
            if (i2 > 0) {
                sb.append(',');
            }
            sb.append("\n    {\"path\": ");
            sb.append(quoteJson(fileEntry.path));
            sb.append(", \"bytes\": ");
            sb.append(fileEntry.bytes);
            sb.append(", \"mtime\": ");
            sb.append(fileEntry.mtime);
            sb.append(", \"status\": ");
            sb.append(quoteJson(fileEntry.status.label));
            sb.append('}');
            i2 = i3;
        }
        // The closing indent is added only after entries, so an empty list renders as "[]".
        if (!list.isEmpty()) {
            sb.append("\n  ");
        }
        sb.append("],\n  \"redactions\": [");
        // Redactions go on one line separated by ", ", using the same first-element comma rule as
        // the files array.
        Iterator<String> it2 = report.redactions.iterator();
        int i4 = 0;
        while (it2.hasNext()) {
            int i5 = i4 + 1;
            if (i4 < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            String str = it2.next();
            if (i4 > 0) {
                sb.append(", ");
            }
            sb.append(quoteJson(str));
            i4 = i5;
        }
        sb.append("],\n  \"note\": ");
        sb.append(quoteJson(report.note));
        sb.append("\n}\n");
        String sbText = sb.toString();
        Checks.checkNotNullExpressionValue(sbText, "toString(...)");
        return sbText;
    }

    /**
     * Flattens CR and LF to spaces and trims before measuring, so the result is always a single
     * line. If the text is longer than i, it keeps i-1 characters plus an ellipsis, giving exactly
     * i characters. For example, truncate(5, "abcdefgh") gives "abcd…". When i is zero or negative
     * the result is "".
     */
    public static String truncate(int i, String str) {
        Checks.checkNotNullParameter(str, "text");
        String textStr = StringUtils.trim(StringChecks.replaceChar(StringChecks.replaceChar(str, '\n', ' '), '\r', ' ')).toString();
        if (i <= 0) return "";
        if (textStr.length() <= i) return textStr;
        return StringUtils.take(i - 1, textStr).concat("…");
    }

    /**
     * Returns null only for null input. Any other input yields text, which is why callers can use
     * a null result as the signal to try the next source.
     */
    public static String formatTimestamp(String str) {
        String result;
        if (str == null) return null;
        String textStr = StringUtils.trim(str).toString();
        int length = textStr.length();
        // Only trimmed lengths from 10 to 13 can be read as epoch numbers. Anything else, or a
        // non-numeric string in that range, is shown as text capped at 160 characters. For
        // example, "1234567890" (10 digits) is taken as seconds and multiplied by 1000, while a
        // 13-digit value is taken as milliseconds.
        if (10 > length || length >= 14) {
            result = truncate(160, textStr);
        } else {
            Long llOrNull = NumberParsing.toLongOrNull(textStr);
            if (llOrNull != null) {
                long j = llOrNull;
                // Up to 10 digits are epoch seconds, longer values epoch milliseconds
                result = formatTime(textStr.length() <= 10 ? j * 1000 : j);
            } else {
                result = truncate(160, textStr);
            }
        }
        return result;
    }

    public static String quoteJson(String str) {
        StringBuilder sb = new StringBuilder(str.length() + 2);
        sb.append('\"');
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char cCharAt = str.charAt(i);
            if (cCharAt == '\"') {
                sb.append("\\\"");
            } else if (cCharAt == '\\') {
                sb.append("\\\\");
            } else if (cCharAt == '\n') {
                sb.append("\\n");
            } else if (cCharAt == '\r') {
                sb.append("\\r");
            } else if (cCharAt == '\t') {
                sb.append("\\t");
            } else if (cCharAt < ' ') {
                sb.append(String.format(Locale.US, "\\u%04x", Arrays.copyOf(new Object[]{Integer.valueOf(cCharAt)}, 1)));
            } else {
                sb.append(cCharAt);
            }
        }
        sb.append('\"');
        String sbText = sb.toString();
        Checks.checkNotNullExpressionValue(sbText, "toString(...)");
        return sbText;
    }

    /**
     * Builds the text report in fixed section order: header, TL;DR, Timeline, Install, UI,
     * Android, Storage, Evidence, Next. Every install field is looked up under several alternative
     * key names, with the first non-null match winning. The finished text is capped at 190000
     * characters.
     */
    public static String buildReport(DiagnosticReport report) {
        InstallFacts diagnosticFacts = report.install;
        Checks.checkNotNullParameter(diagnosticFacts, "facts");
        MapReader mapReader = new MapReader(diagnosticFacts.live);
        MapReader mapReader2 = new MapReader(diagnosticFacts.result);
        MapReader mapReader3 = new MapReader(diagnosticFacts.journal);
        MapReader mapReader4 = new MapReader(diagnosticFacts.state);
        // Each field follows its own source order: live first, then result. Plan keys come only
        // from result.
        String liveProcessed = mapReader.firstOf(new String[]{"processedBytes", "processed", "done", "bytes.done", "copied", "written"});
        String processed = liveProcessed != null ? liveProcessed : mapReader2.firstOf(new String[]{"install.processedBytes", "processedBytes"});
        String liveTotal = mapReader.firstOf(new String[]{"totalBytes", "total", "bytes.total", "size", "bytes"});
        String total = liveTotal != null ? liveTotal : mapReader2.firstOf(new String[]{"install.totalBytes", "totalBytes"});
        String planCpk = mapReader2.firstOf(new String[]{"install.planCpk"});
        String planBytes = mapReader2.firstOf(new String[]{"install.planBytes"});
        String installId = mapReader.firstOf(new String[]{"install.id", "id", "installId", "run"});
        // The id falls back from live to result to journal. The assignment inside the condition
        // performs the second lookup only when the live one is missing.
        if (installId == null && (installId = mapReader2.firstOf(new String[]{"install.id", "id"})) == null) {
            installId = mapReader3.firstOf(new String[]{"id", "install.id", "installId"});
        }
        String liveStartedAt = mapReader.firstOf(new String[]{"startedAt", "started", "start", "start.epoch", "startTime"});
        // Because formatTimestamp keeps any non-null text, the journal fallback below runs only
        // when neither live nor result has a start key.
        String startedAt = formatTimestamp(liveStartedAt != null ? liveStartedAt : mapReader2.firstOf(new String[]{"install.startedAt", "startedAt"}));
        if (startedAt == null) {
            startedAt = formatTimestamp(mapReader3.firstOf(new String[]{"started", "startedAt"}));
        }
        String liveUpdatedAt = mapReader.firstOf(new String[]{"updatedAt", "updated", "at", "timestamp", "progress.at"});
        String liveUpdated = liveUpdatedAt != null ? formatTimestamp(liveUpdatedAt) : null;
        String updatedAt = liveUpdated == null ? formatTimestamp(mapReader2.firstOf(new String[]{"install.updatedAt", "updatedAt"})) : liveUpdated;
        String resultFinishedAt = mapReader2.firstOf(new String[]{"install.finishedAt", "finishedAt", "finished", "timestamp", "at"});
        String finishedAt = resultFinishedAt != null ? formatTimestamp(resultFinishedAt) : null;
        if (finishedAt == null) {
            finishedAt = formatTimestamp(mapReader3.firstOf(new String[]{"finished", "finishedAt", "doneAt"}));
        }
        String phase = mapReader.firstOf(new String[]{"phase"});
        if (phase == null && (phase = mapReader2.firstOf(new String[]{"phase"})) == null) {
            phase = mapReader3.firstOf(new String[]{"phase"});
        }
        // Percent is taken as stored. If none is stored, it is derived from processed and total
        // while they are still raw numbers, using floored integer division. For example, 512 of
        // 2048 gives "25%". A total of zero or below, or any non-numeric value, leaves percent
        // null.
        String percent = mapReader.firstOf(new String[]{"percent", "pct"});
        if (percent == null && (percent = mapReader2.firstOf(new String[]{"install.percent", "percent"})) == null) {
            percent = null;
            if (processed != null) {
                Long llOrNull = NumberParsing.toLongOrNull(processed);
                if (llOrNull != null) {
                    long jLongValue = llOrNull.longValue();
                    if (total != null) {
                        Long llOrNull2 = NumberParsing.toLongOrNull(total);
                        if (llOrNull2 != null) {
                            long jLongValue2 = llOrNull2.longValue();
                            if (jLongValue2 > 0) {
                                percent = (jLongValue * 100) / jLongValue2 + "%";
                            }
                        }
                    }
                }
            }
        }
        // Raw byte counts become readable sizes only after percent has been derived, because the
        // formatted text no longer parses as a number. Non-numeric values are kept as truncated
        // text.
        if (processed != null) {
            Long llOrNull3 = NumberParsing.toLongOrNull(processed);
            if (llOrNull3 != null) {
                long jLongValue3 = llOrNull3.longValue();
                processed = formatSize(jLongValue3);
            } else {
                processed = truncate(160, processed);
            }
        }
        if (total != null) {
            Long llOrNull4 = NumberParsing.toLongOrNull(total);
            if (llOrNull4 != null) {
                long jLongValue4 = llOrNull4.longValue();
                total = formatSize(jLongValue4);
            } else {
                total = truncate(160, total);
            }
        }
        String liveFile = mapReader.firstOf(new String[]{"file", "current", "currentFile", "copying", "path"});
        String fileName = liveFile != null ? truncate(160, liveFile) : null;
        String liveSelection = mapReader.firstOf(new String[]{"selection", "slots"});
        String selection = liveSelection != null ? liveSelection : mapReader2.firstOf(new String[]{"install.selection", "selection", "slots"});
        String livePolicy = mapReader.firstOf(new String[]{"policy", "backup", "backupPolicy", "backup.policy"});
        String policy = livePolicy != null ? livePolicy : mapReader2.firstOf(new String[]{"install.policy", "policy"});
        String plan = mapReader.firstOf(new String[]{"plan", "plan.summary"});
        // Without a live plan summary, a plan is composed from the result's CPK count and byte
        // total. For example, "3 CPK, 1.2 GB", with either part dropped if missing. The state
        // map's patch.plan is used only when both parts are missing.
        if (plan == null) {
            String str = null;
            if (planCpk != null || planBytes != null) {
                String cpk = null;
                String size = null;
                if (planCpk != null) {
                    cpk = planCpk + " CPK";
                }
                if (planBytes != null) {
                    Long llOrNull5 = NumberParsing.toLongOrNull(planBytes);
                    if (llOrNull5 != null) {
                        long jLongValue5 = llOrNull5.longValue();
                        size = formatSize(jLongValue5);
                    }
                }
                String strJoinToString$default = CollectionsKt.joinToString(CollectionsKt.listOfNotNull(new String[]{cpk, size}), ", ", "", "", -1, "...", null);
                if (strJoinToString$default.length() != 0) str = strJoinToString$default;
            }
            plan = str;
            if (plan == null) {
                plan = mapReader4.firstOf(new String[]{"patch.plan"});
            }
        }
        // The terminal line reads "state · time · message". It defaults to "finished" when only a
        // message exists and is left null when both state and message are missing.
        String state = mapReader2.firstOf(new String[]{"state", "result", "outcome"});
        String resultMessage = mapReader2.firstOf(new String[]{"message", "error", "detail"});
        String message = resultMessage != null ? truncate(160, resultMessage) : null;
        String result = null;
        if (state != null || message != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(state != null ? state : "finished");
            String resultTimestamp = mapReader2.firstOf(new String[]{"timestamp", "finished", "finishedAt"});
            String finishedText = resultTimestamp != null ? formatTimestamp(resultTimestamp) : null;
            if (finishedText != null) {
                sb.append(" · ");
                sb.append(finishedText);
            }
            if (message != null && !StringUtils.isBlank(message)) {
                sb.append(" · ");
                sb.append(message);
            }
            result = sb.toString();
            Checks.checkNotNullExpressionValue(result, "toString(...)");
        }
        String str2 = null;
        // The live file's status is described only when that file exists.
        if (!diagnosticFacts.livePresent) {
            str2 = null;
        } else {
            // Age is shown in whole units. For example, 45 becomes "45 s ago", 125 becomes "2 min
            // ago" and 7300 becomes "2 h ago". A negative age reads as unknown.
            long j = diagnosticFacts.liveAgeSeconds;
            String str3 = j < 0 ? "at an unknown time" : j < 60 ? j + " s ago" : j < 3600
                    ? (j / 60) + " min ago"
                    : (j / 3600) + " h ago";
            // Three cases are distinguished. If an outcome exists and is newer than the live file,
            // the file is stale. If there is no outcome, the file is stale after 600 s of silence
            // and live before that. If an outcome exists but is older, a newer run has written the
            // file.
            String strConcat = diagnosticFacts.resultPresent && diagnosticFacts.resultNewerThanLive
                    ? HashStringUtils.concat3("stale: the outcome was written after this file (last written ", str3, ")")
                    : !diagnosticFacts.resultPresent
                            ? (j >= 600 ? HashStringUtils.concat3("stale: nothing written for ", str3, " and no outcome on disk") : HashStringUtils.concatStrings("live: last written ", str3))
                            : HashStringUtils.concat3("a newer run has written this file since the last outcome (", str3, ")");
            str2 = strConcat;
        }
        String str4 = str2;
        // Extra keys come from the live and journal maps, with the state map used only when both
        // are empty. At most 12 are kept.
        List listPlus = CollectionsKt.plus(mapReader.pairs(), mapReader3.pairs());
        List listTake = CollectionsKt.take(listPlus.isEmpty() ? mapReader4.pairs() : listPlus, 12);
        StringBuilder sb2 = new StringBuilder(32768);
        sb2.append("PES 2018 diagnostics\n");
        String note = report.note;
        if (!StringUtils.isBlank(note)) {
            sb2.append("note: ");
            sb2.append(truncate(400, note));
            sb2.append('\n');
        }
        sb2.append("build pes2018 2026-11-16 10:38, versionCode 18, package ");
        AppInfo appInfo = report.app;
        sb2.append(appInfo.packageName);
        sb2.append('\n');
        sb2.append("exported ");
        sb2.append(formatTime(report.createdAt));
        sb2.append(", device ");
        Device device = report.device;
        // Blank manufacturer or model parts are dropped. If both are blank, the text "unknown
        // device" is used.
        String[] elements = {device.manufacturer, device.model};
        Iterable iterableList = ArraysKt.toList(elements);
        ArrayList destination = new ArrayList();

        for (Object element : iterableList) {
            if (!StringUtils.isBlank((String) element)) {
                destination.add(element);
            }
        }
        String strJoinToString$default2 = CollectionsKt.joinToString(destination, " ", "", "", -1, "...", null);
        if (strJoinToString$default2.length() == 0) {
            strJoinToString$default2 = "unknown device";
        }
        sb2.append(strJoinToString$default2);
        sb2.append(", abi ");
        sb2.append(device.abi);
        sb2.append(", Android ");
        sb2.append(device.android);
        sb2.append(" (API ");
        sb2.append(device.api);
        sb2.append(")\n\nTL;DR\nlast crash     ");
        String crash = report.crash;
        Checks.checkNotNullParameter(crash, "text");
        String strTruncate = "none recorded";
        // The crash summary is the first non-blank line of the crash text, capped at 200
        // characters. If there is no such line, it stays "none recorded".
        if (!StringUtils.isBlank(crash)) {
            List listLines = StringUtils.lines(crash);

            Iterator it = listLines.iterator();
            int i = 0;
            while (true) {
                if (!it.hasNext()) {
                    i = -1;
                    break;
                }
                Object next = it.next();
                if (!StringUtils.isBlank((String) next)) {
                    break;
                }
                i++;
            }
            if (i >= 0) {
                int i2 = i;
                // A dated header block: skip to the first non-blank line after its first blank line
                if (datePrefixPattern.containsMatchIn((CharSequence) listLines.get(i))) {
                    Object obj;
                    // The blank line is searched for only in the lines from the first non-blank
                    // one up to ten lines further, capped at the list size. If none is found, or
                    // nothing non-blank follows it, the dated first line itself is used.
                    Iterator it2 = MathUtil.range(i, Math.min(listLines.size(), i + 10)).iterator();
                    while (true) {
                        if (!((IntIterator) it2).hasNext()) {
                            obj = null;
                            break;
                        }
                        obj = ((IntIterator) it2).next();
                        if (StringUtils.isBlank((CharSequence) listLines.get(((Integer) obj).intValue()))) {
                            break;
                        }
                    }
                    Integer num2 = (Integer) obj;
                    if (num2 != null) {
                        Object obj2;
                        Iterator it3 = MathUtil.range(num2.intValue() + 1, listLines.size()).iterator();
                        while (true) {
                            if (!((IntIterator) it3).hasNext()) {
                                obj2 = null;
                                break;
                            }
                            obj2 = ((IntIterator) it3).next();
                            if (!StringUtils.isBlank((CharSequence) listLines.get(((Integer) obj2).intValue()))) {
                                break;
                            }
                        }
                        Integer num3 = (Integer) obj2;
                        if (num3 != null) {
                            i2 = num3.intValue();
                        }
                    }
                }
                strTruncate = truncate(200, (String) listLines.get(i2));
            }
        }
        sb2.append(strTruncate);
        sb2.append('\n');
        sb2.append("last install   ");
        String strConcatStrings;
        // This emptiness test is repeated for the Install section, so both places agree on when no
        // record exists.
        if (installId == null && phase == null && result == null && startedAt == null && updatedAt == null && listTake.isEmpty()) {
            strConcatStrings = "no record on disk";
        } else {
            StringBuilder sb3 = new StringBuilder();
            // The summary prefers the terminal result, then the phase.
            sb3.append(result != null ? result : phase != null ? phase : "no record");
            if (percent != null) {
                sb3.append(" · ");
                sb3.append(percent);
            }
            if (updatedAt != null) {
                sb3.append(" · updated ");
                sb3.append(updatedAt);
            }
            strConcatStrings = sb3.toString();
            Checks.checkNotNullExpressionValue(strConcatStrings, "toString(...)");
        }
        sb2.append(strConcatStrings);
        sb2.append('\n');
        sb2.append("game folder    ");
        sb2.append(report.folder);
        sb2.append('\n');
        sb2.append("free space     ");
        sb2.append(report.free);
        sb2.append("\n\nTimeline\n");
        List list = report.events;
        // Event lines and game tail lines are merged and each is paired with its parsed time, or
        // with null when no timestamp is found near its start.
        ArrayList arrayList = new ArrayList(list.size() + report.gameTail.size());
        Iterator it4 = list.iterator();
        while (it4.hasNext()) {
            String next2 = (String) it4.next();
            Long lParseLineTime = parseLineTime(next2);
            arrayList.add(new Pair(lParseLineTime, next2));
        }
        Iterator it5 = report.gameTail.iterator();

        while (it5.hasNext()) {
            String next3 = (String) it5.next();
            Long lParseLineTime2 = parseLineTime(next3);
            arrayList.add(new Pair(lParseLineTime2, next3));
        }
        if (arrayList.isEmpty()) {
            sb2.append("no events recorded\n");
        } else {
            ArrayList stamped = new ArrayList();
            for (Object element : arrayList) {
                if (((Pair) element).getFirst() != null) {
                    stamped.add(element);
                }
            }
            // Only timestamped lines are sorted. Lines without a time are listed separately after
            // them.
            List listSortedWith = CollectionsKt.sortedWith(stamped, new SortComparator(7));
            // If no line has a timestamp, up to 200 raw lines are printed in their given order.
            // These come from the events, or from the game tail only when there are no events, so
            // a non-empty event list hides the tail here.
            if (listSortedWith.isEmpty()) {
                Iterator it6 = CollectionsKt.take(list.isEmpty() ? report.gameTail : list, 200).iterator();
                while (it6.hasNext()) {
                    sb2.append(truncate(400, (String) it6.next()));
                    sb2.append('\n');
                }
            } else {
                Long l = null;
                for (Pair pair : (List<Pair>) CollectionsKt.take(listSortedWith, 200)) {
                    Long l2 = (Long) pair.getFirst();
                    String str7 = (String) pair.getSecond();
                    if (l2 != null) {
                        long jLongValue6 = l2;
                        // Mark gaps of more than 10 s between consecutive events
                        if (l != null && jLongValue6 - l > 10000) {
                            sb2.append("-- ");
                            // The gap is printed in whole seconds, rounded down. For example, a
                            // 25400 ms gap prints "-- 25 s --".
                            sb2.append((jLongValue6 - l) / 1000);
                            sb2.append(" s --\n");
                        }
                        sb2.append(truncate(400, str7));
                        sb2.append('\n');
                        l = l2;
                    }
                }
                ArrayList listFilter = new ArrayList();
                for (Object element : arrayList) {
                    if (((Pair) element).getFirst() == null) {
                        listFilter.add(element);
                    }
                }
                // The count covers all unstamped lines, while only the first 40 are printed.
                if (!listFilter.isEmpty()) {
                    sb2.append("-- ");
                    sb2.append(listFilter.size());
                    sb2.append(" lines without a timestamp --\n");
                    Iterator it7 = CollectionsKt.take(listFilter, 40).iterator();
                    while (it7.hasNext()) {
                        Pair pair2 = (Pair) it7.next();
                        sb2.append(truncate(400, (String) pair2.getSecond()));
                        sb2.append('\n');
                    }
                }
            }
        }
        sb2.append("\nInstall\n");
        if (installId == null && phase == null && result == null && startedAt == null && updatedAt == null && listTake.isEmpty()) {
            sb2.append("no install record on disk\n");
        } else {
            appendLine(sb2, "id", installId);
            appendLine(sb2, "started", startedAt);
            appendLine(sb2, "updated", updatedAt);
            appendLine(sb2, "finished", finishedAt);
            appendLine(sb2, "phase", phase);
            appendLine(sb2, "percent", percent);
            // Progress shows "processed / total", or just whichever of the two is present.
            List listListOf = CollectionsKt.listOfNotNull(new String[]{processed, total});
            if (!listListOf.isEmpty()) {
                appendLine(sb2, "progress", CollectionsKt.joinToString(listListOf, " / ", "", "", -1, "...", null));
            }
            appendLine(sb2, "current", fileName);
            appendLine(sb2, "selection", selection);
            appendLine(sb2, "policy", policy);
            appendLine(sb2, "plan", plan);
            appendLine(sb2, "terminal", result);
            appendLine(sb2, "live file", str4);
            if (!listTake.isEmpty()) {
                appendLine(sb2, "other", listTake.size() + " keys");
                // Each extra key is printed indented as "key = value", with the value capped at
                // 160 characters.
                Iterator it8 = CollectionsKt.take(listTake, 12).iterator();
                while (it8.hasNext()) {
                    Pair pair3 = (Pair) it8.next();
                    String str8 = (String) pair3.getFirst();
                    String str9 = (String) pair3.getSecond();
                    sb2.append("  ");
                    sb2.append(str8);
                    sb2.append(" = ");
                    sb2.append(truncate(160, str9));
                    sb2.append('\n');
                }
            }
        }
        sb2.append("\nUI\n");
        List list2 = report.ui;
        if (list2.isEmpty()) {
            sb2.append("no ui events recorded\n");
        } else {
            // Only the first 20 UI entries are listed, each capped at 240 characters.
            Iterator it9 = CollectionsKt.take(list2, 20).iterator();
            while (it9.hasNext()) {
                sb2.append("  ");
                sb2.append(truncate(240, (String) it9.next()));
                sb2.append('\n');
            }
        }
        sb2.append("\nAndroid\n");
        String androidText = StringUtils.trim(report.androidReport).toString();
        // Android text is trimmed and copied line by line with '\n' endings. Empty text becomes
        // "not available".
        Iterator it10 = StringUtils.lines(androidText.length() == 0 ? "not available" : androidText).iterator();
        while (it10.hasNext()) {
            sb2.append((String) it10.next());
            sb2.append('\n');
        }
        sb2.append("note: SIGNALED (reason=2) on :game is this app's own kill after a quit, not a crash;\n");
        sb2.append("      a run with no game.end event did not close cleanly\n");
        sb2.append("\nStorage\n");
        appendPairs(sb2, report.storage, "app storage");
        List list3 = report.dashboard;
        // An empty dashboard list prints the dashboard note instead, or "not measured" if the note
        // is blank.
        if (list3.isEmpty()) {
            sb2.append("dashboard      ");
            String dashboardNote = report.dashboardNote;
            sb2.append(StringUtils.isBlank(dashboardNote) ? "not measured" : dashboardNote);
            sb2.append('\n');
        } else {
            appendPairs(sb2, list3, "dashboard");
        }
        sb2.append("\nEvidence\n");
        // The header uses the same column widths as the rows: path 48, status 9, and bytes
        // right-aligned in 10.
        sb2.append(StringUtils.padEnd("path", 48, ' '));
        sb2.append(StringUtils.padEnd("status", 9, ' '));
        sb2.append(StringUtils.padStart("bytes", 10, ' '));
        sb2.append("  mtime\n");
        Iterator it11 = report.entries.iterator();
        while (it11.hasNext()) {
            FileEntry fileEntry = (FileEntry) it11.next();
            // Paths are cut to 47 characters before padding to 48. This keeps at least one space
            // between the path and status columns.
            sb2.append(StringUtils.padEnd(truncate(47, fileEntry.path), 48, ' '));
            sb2.append(StringUtils.padEnd(fileEntry.status.label, 9, ' '));
            sb2.append(StringUtils.padStart(String.valueOf(fileEntry.bytes), 10, ' '));
            sb2.append("  ");
            sb2.append(formatTime(fileEntry.mtime));
            String entryNote = fileEntry.note;
            // An entry note is appended in parentheses only when it is non-empty, capped at 100
            // characters.
            if (entryNote.length() > 0) {
                sb2.append("  (");
                sb2.append(truncate(100, entryNote));
                sb2.append(')');
            }
            sb2.append('\n');
        }
        if (!report.redactions.isEmpty()) {
            sb2.append("redacted: ");
            sb2.append(CollectionsKt.joinToString(report.redactions, "; ", "", "", -1, "...", null));
            sb2.append('\n');
        }
        sb2.append("not listed above: report.txt (this file) and manifest.json (this list)\n");
        sb2.append("\nNext\n");
        sb2.append("attach this zip to the issue; the first 40 lines are the summary\n");
        String sbText2 = sb2.toString();
        Checks.checkNotNullExpressionValue(sbText2, "toString(...)");
        int iE = 190000;
        // Oversized output is cut back to the last newline before the limit, so no partial line
        // remains, and a marker line is added. If there is no newline after index 0, the hard cut
        // is kept.
        if (sbText2.length() > 190000) {
            String strTake = StringUtils.take(iE, sbText2);
            int iIndexOf = strTake.lastIndexOf('\n');
            if (iIndexOf > 0) {
                strTake = strTake.substring(0, iIndexOf);
                Checks.checkNotNullExpressionValue(strTake, "substring(...)");
            }
            sbText2 = strTake.concat("\n[... report truncated at 190000 characters ...]\n");
        }
        return sbText2;
    }

    /**
     * Uses binary units. For example, 1536 gives "1 KB" (shifting right by 10 floors the value),
     * 1572864 gives "1.5 MB", and a value above 2^30 is shown in GB with one decimal. Values below
     * 1024, including negatives, print as "n B".
     */
    public static String formatSize(long j) {
        return j >= 1073741824 ? String.format(Locale.US, "%.1f GB", Arrays.copyOf(new Object[]{Double.valueOf(j / 1.073741824E9d)}, 1))
                : j >= 1048576 ? String.format(Locale.US, "%.1f MB", Arrays.copyOf(new Object[]{Double.valueOf(j / 1.048576E6d)}, 1))
                        : j >= 1024 ? String.format(Locale.US, "%d KB", Arrays.copyOf(new Object[]{Long.valueOf(j >> 10)}, 1)) : j + " B";
    }

    /**
     * Zero or negative millisecond values mean "no time" and print as "-".
     */
    public static String formatTime(long j) {
        if (j <= 0) return "-";
        String textFormat = timestampFormat.format(Instant.ofEpochMilli(j).atZone(ZoneId.systemDefault()));
        Checks.checkNotNullExpressionValue(textFormat, "format(...)");
        return textFormat;
    }

    /**
     * Returns epoch milliseconds read as local time in the default zone, or null. Null is returned
     * when there is no match, when the match starts beyond index 40, or when the fields form an
     * invalid date, in which case the exception is caught.
     */
    public static Long parseLineTime(String str) {
        Checks.checkNotNullParameter(str, "line");
        MatchResult patternMatchFind = logLinePattern.find(str, 0);
        if (patternMatchFind == null) {
            return null;
        }
        IntRange range = patternMatchFind.getRange();
        // Only a timestamp near the start of the line counts
        if (range.getFirst() > 40) {
            return null;
        }
        List list = patternMatchFind.getGroupValues();
        Object objCreateFailure;
        try {
            List matchGroups = list;
            // A missing fraction arrives as an empty group and pads to "000". ".5" becomes "500"
            // and then 500,000,000 nanoseconds, so only millisecond precision is kept.
            int nanos = Integer.parseInt(StringUtils.take(3, StringUtils.padEnd((String) matchGroups.get(7), 3, '0'))) * 1000000;
            objCreateFailure = LocalDateTime.of(Integer.parseInt((String) matchGroups.get(1)), Integer.parseInt((String) matchGroups.get(2)),
                    Integer.parseInt((String) matchGroups.get(3)), Integer.parseInt((String) matchGroups.get(4)),
                    Integer.parseInt((String) matchGroups.get(5)), Integer.parseInt((String) matchGroups.get(6)), nanos)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (Throwable e) {
            objCreateFailure = null;
        }
        return (Long) objCreateFailure;
    }
}
