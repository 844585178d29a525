/*
 * Comparator whose mode, fixed at construction, picks one of many orderings over whatever element
 * type the caller sorts: files, map entries keyed by threads, pairs, drivers, app exit records,
 * game sources, strings, document files or save candidates. Each branch casts both arguments to
 * its own type, so a mode used with another element type throws ClassCastException. Every branch
 * ends in MathUtil.compareValues, and passing the right element first gives descending order.
 */
package app.ui2;

import android.app.ApplicationExitInfo;

import app.archive.ArchiveFiles;
import app.archive.SaveCandidate;
import app.prefs.HashStringUtils;
import kotlin.Pair;
import util.MathUtil;
import app.util.Checks;
import androidx.documentfile.provider.DocumentFile;
import text.NumberParsing;
import text.StringChecks;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override // java.util.Comparator
    public final int compare(Object left, Object right) {
        switch (this.mode) {
            // Modes 0, 2 and 15 sort files by exact name ascending; modes 1, 3 and 14 sort them by
            // name descending.
            case 0:
                return MathUtil.compareValues(((File) left).getName(), ((File) right).getName());
            case 1:
                return MathUtil.compareValues(((File) right).getName(), ((File) left).getName());
            case 2:
                return MathUtil.compareValues(((File) left).getName(), ((File) right).getName());
            case 3:
                return MathUtil.compareValues(((File) right).getName(), ((File) left).getName());
            // Newest modification time first, since right is compared against left.
            case 4:
                return MathUtil.compareValues(Long.valueOf(((File) right).lastModified()), Long.valueOf(((File) left).lastModified()));
            // Map entries are ordered by the name of the Thread used as the key.
            case 5:
                return MathUtil.compareValues(((Thread) ((Map.Entry) left).getKey()).getName(), ((Thread) ((Map.Entry) right).getKey()).getName());
            // Pairs ordered by a String first component; modes 7 and 8 order by a Long first
            // component, ascending.
            case 6:
                return MathUtil.compareValues((String) ((Pair) left).getFirst(), (String) ((Pair) right).getFirst());
            case 7:
                return MathUtil.compareValues((Long) ((Pair) left).getFirst(), (Long) ((Pair) right).getFirst());
            case 8:
                return MathUtil.compareValues((Long) ((Pair) left).getFirst(), (Long) ((Pair) right).getFirst());
            // Driver names are compared after lowercasing with Locale.ROOT, so Alpha and alpha tie
            // and beta follows both.
            case 9: {
                String name = ((Driver) left).name;
                Locale locale = Locale.ROOT;
                String lowerCase = name.toLowerCase(locale);
                Checks.checkExpressionValueIsNotNull(lowerCase, "toLowerCase(...)");
                String lowerCase2 = ((Driver) right).name.toLowerCase(locale);
                Checks.checkExpressionValueIsNotNull(lowerCase2, "toLowerCase(...)");
                return MathUtil.compareValues(lowerCase, lowerCase2);
            }
            // Exit records newest first, by timestamp.
            case 10:
                return MathUtil.compareValues(Long.valueOf(((ApplicationExitInfo) right).getTimestamp()), Long.valueOf(((ApplicationExitInfo) left).getTimestamp()));
            // Modes 11, 12 and 23 compare file names lowercased with Locale.ROOT, making the order
            // independent of case and device language.
            case 11: {
                String name = ((File) left).getName();
                Checks.checkExpressionValueIsNotNull(name, "getName(...)");
                Locale locale = Locale.ROOT;
                String lowerCase = name.toLowerCase(locale);
                Checks.checkExpressionValueIsNotNull(lowerCase, "toLowerCase(...)");
                String name2 = ((File) right).getName();
                Checks.checkExpressionValueIsNotNull(name2, "getName(...)");
                String lowerCase2 = name2.toLowerCase(locale);
                Checks.checkExpressionValueIsNotNull(lowerCase2, "toLowerCase(...)");
                return MathUtil.compareValues(lowerCase, lowerCase2);
            }
            case 12: {
                String name = ((File) left).getName();
                Checks.checkExpressionValueIsNotNull(name, "getName(...)");
                Locale locale = Locale.ROOT;
                String lowerCase = name.toLowerCase(locale);
                Checks.checkExpressionValueIsNotNull(lowerCase, "toLowerCase(...)");
                String name2 = ((File) right).getName();
                Checks.checkExpressionValueIsNotNull(name2, "getName(...)");
                String lowerCase2 = name2.toLowerCase(locale);
                Checks.checkExpressionValueIsNotNull(lowerCase2, "toLowerCase(...)");
                return MathUtil.compareValues(lowerCase, lowerCase2);
            }
            // A source counts as matching when its file name contains any entry of
            // GameImageSearch.gameNameHints, ignoring case; an empty hint list leaves every source
            // non-matching.
            case 13: {
                GameSource rightSource = (GameSource) right;
                List parts = GameImageSearch.gameNameHints;
                boolean rightMatches = false;
                if (parts == null || !parts.isEmpty()) {
                    for (Object part : parts) {
                        String name = rightSource.file.getName();
                        Checks.checkExpressionValueIsNotNull(name, "getName(...)");
                        if (StringChecks.contains(name, (String) part, true)) {
                            rightMatches = true;
                            break;
                        }
                    }
                }
                GameSource leftSource = (GameSource) left;
                List parts2 = GameImageSearch.gameNameHints;
                // A matching left with a non-matching right compares false to true, which is
                // negative, so left sorts first.
                boolean leftMatches = false;
                if (parts2 == null || !parts2.isEmpty()) {
                    for (Object part : parts2) {
                        String name = leftSource.file.getName();
                        Checks.checkExpressionValueIsNotNull(name, "getName(...)");
                        if (StringChecks.contains(name, (String) part, true)) {
                            leftMatches = true;
                            break;
                        }
                    }
                }
                // Sources whose file name matches a game package come first.
                return MathUtil.compareValues(Boolean.valueOf(rightMatches), Boolean.valueOf(leftMatches));
            }
            case 14:
                return MathUtil.compareValues(((File) right).getName(), ((File) left).getName());
            case 15:
                return MathUtil.compareValues(((File) left).getName(), ((File) right).getName());
            // Pairs ordered by their Integer second component.
            case 16:
                return MathUtil.compareValues((Integer) ((Pair) left).getSecond(), (Integer) ((Pair) right).getSecond());
            // Each string goes through HashStringUtils.lowerCase with Locale.US, loses its first
            // two characters and has the rest parsed as an int, so ab12 sorts by 12; text that
            // does not parse counts as 0 and ties with other such entries.
            case 17: {
                String leftText = (String) left;
                Locale locale = Locale.US;
                Integer leftNumber = NumberParsing.parseIntOrNull(StringChecks.dropFirst(2, HashStringUtils.lowerCase(locale, "US", leftText, locale, "toLowerCase(...)")));
                Integer leftValue = leftNumber != null ? leftNumber.intValue() : 0;
                Integer rightNumber = NumberParsing.parseIntOrNull(StringChecks.dropFirst(2,
                        HashStringUtils.lowerCase(locale, "US", (String) right, locale, "toLowerCase(...)")));
                return MathUtil.compareValues(leftValue, rightNumber != null ? rightNumber.intValue() : 0);
            }
            // File names are compared after lowercasing with Locale.US.
            case 18: {
                String name = ((File) left).getName();
                Checks.checkExpressionValueIsNotNull(name, "getName(...)");
                Locale locale = Locale.US;
                String lowerCase = HashStringUtils.lowerCase(locale, "US", name, locale, "toLowerCase(...)");
                String name2 = ((File) right).getName();
                Checks.checkExpressionValueIsNotNull(name2, "getName(...)");
                Checks.checkExpressionValueIsNotNull(locale, "US");
                String lowerCase2 = name2.toLowerCase(locale);
                Checks.checkExpressionValueIsNotNull(lowerCase2, "toLowerCase(...)");
                return MathUtil.compareValues(lowerCase, lowerCase2);
            }
            // Files are ordered by the part number that ArchiveFiles.parsePartNumber reads from
            // each name.
            case 19: {
                String name = ((File) left).getName();
                Checks.checkExpressionValueIsNotNull(name, "getName(...)");
                Integer partNumber = ArchiveFiles.parsePartNumber(name);
                String name2 = ((File) right).getName();
                Checks.checkExpressionValueIsNotNull(name2, "getName(...)");
                return MathUtil.compareValues(partNumber, ArchiveFiles.parsePartNumber(name2));
            }
            // Modes 20 and 21 apply the mode 17 numeric rule to file names: lowercase, skip two
            // characters, parse the rest, and use 0 when it does not parse.
            case 20: {
                String name = ((File) left).getName();
                Checks.checkExpressionValueIsNotNull(name, "getName(...)");
                Locale locale = Locale.US;
                Integer leftNumber = NumberParsing.parseIntOrNull(StringChecks.dropFirst(2, HashStringUtils.lowerCase(locale, "US", name, locale, "toLowerCase(...)")));
                Integer leftValue = leftNumber != null ? leftNumber.intValue() : 0;
                String name2 = ((File) right).getName();
                Checks.checkExpressionValueIsNotNull(name2, "getName(...)");
                Checks.checkExpressionValueIsNotNull(locale, "US");
                String lowerCase = name2.toLowerCase(locale);
                Checks.checkExpressionValueIsNotNull(lowerCase, "toLowerCase(...)");
                Integer rightNumber = NumberParsing.parseIntOrNull(StringChecks.dropFirst(2, lowerCase));
                return MathUtil.compareValues(leftValue, rightNumber != null ? rightNumber.intValue() : 0);
            }
            case 21: {
                String name = ((File) left).getName();
                Checks.checkExpressionValueIsNotNull(name, "getName(...)");
                Locale locale = Locale.US;
                Integer leftNumber = NumberParsing.parseIntOrNull(StringChecks.dropFirst(2, HashStringUtils.lowerCase(locale, "US", name, locale, "toLowerCase(...)")));
                Integer leftValue = leftNumber != null ? leftNumber.intValue() : 0;
                String name2 = ((File) right).getName();
                Checks.checkExpressionValueIsNotNull(name2, "getName(...)");
                Checks.checkExpressionValueIsNotNull(locale, "US");
                String lowerCase = name2.toLowerCase(locale);
                Checks.checkExpressionValueIsNotNull(lowerCase, "toLowerCase(...)");
                Integer rightNumber = NumberParsing.parseIntOrNull(StringChecks.dropFirst(2, lowerCase));
                return MathUtil.compareValues(leftValue, rightNumber != null ? rightNumber.intValue() : 0);
            }
            // DocumentFile names may be null; a null name is treated as an empty name and so sorts
            // before every non-empty one.
            case 22: {
                String leftName = ((DocumentFile) left).getName();
                String rightLower = "";
                String leftLower;
                if (leftName != null) {
                    leftLower = leftName.toLowerCase(Locale.ROOT);
                    Checks.checkExpressionValueIsNotNull(leftLower, "toLowerCase(...)");
                } else {
                    leftLower = "";
                }
                String rightName = ((DocumentFile) right).getName();
                if (rightName != null) {
                    rightLower = rightName.toLowerCase(Locale.ROOT);
                    Checks.checkExpressionValueIsNotNull(rightLower, "toLowerCase(...)");
                }
                return MathUtil.compareValues(leftLower, rightLower);
            }
            case 23: {
                String name = ((File) left).getName();
                Checks.checkExpressionValueIsNotNull(name, "getName(...)");
                Locale locale = Locale.ROOT;
                String lowerCase = name.toLowerCase(locale);
                Checks.checkExpressionValueIsNotNull(lowerCase, "toLowerCase(...)");
                String name2 = ((File) right).getName();
                Checks.checkExpressionValueIsNotNull(name2, "getName(...)");
                String lowerCase2 = name2.toLowerCase(locale);
                Checks.checkExpressionValueIsNotNull(lowerCase2, "toLowerCase(...)");
                return MathUtil.compareValues(lowerCase, lowerCase2);
            }
            // Save candidates are ordered by the declaration position of their slot enum constant.
            default:
                return MathUtil.compareValues(Integer.valueOf(((SaveCandidate) left).slot.ordinal()), Integer.valueOf(((SaveCandidate) right).slot.ordinal()));
        }
    }
}
