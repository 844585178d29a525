/*
 * Packs many small one-argument functions into one class, choosing the behaviour by kind on each
 * invoke. Kinds test whether a path is a file, format bytes as hex, and pull labels, keys or paths
 * from install and archive records. Others log a message, format stack frames, and redact
 * identifiers and network addresses matched by regular expressions. The argument's runtime type
 * must match what the chosen kind casts to.
 */
package app.ui2;

import android.util.Log;

import app.archive.HashLayout;
import app.archive.PlannedCpk;
import app.archive.SaveCandidate;
import app.install.InstallSlot;
import app.prefs.HashStringUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;
import text.NumberParsing;
import text.StringUtils;
import util.MathUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public final class Transform implements Function1 {
  public final int kind;

  public Transform(int i) {
    this.kind = i;
  }

  @Override
  public final Object invoke(Object obj) {
    switch (this.kind) {
      case 0: return Boolean.valueOf(((File) obj).isFile());

      case 1: return Boolean.valueOf(((File) obj).isFile());

      case 2: return Unit.INSTANCE;

      // Increments the argument, e.g. 4 gives 5.
      case 3: return Integer.valueOf(((Integer) obj).intValue() + 1);

      // Returns the int result of Log.i, boxed.
      case 4: return Log.i("PES17.Macro", (String) obj);

      case 5:
        Object[] objArr = {(Byte) obj};
        // Formats one byte as two lowercase hex digits; a negative byte such as -1 prints as ff
        // because %x treats a Byte as unsigned.
        return String.format("%02x", Arrays.copyOf(objArr, 1));

      case 6:
        Object[] objArr2 = {(Byte) obj};
        return String.format("%02x", Arrays.copyOf(objArr2, 1));
      case 7: return ((InstallSlot) obj).label;
      case 8: return ((InstallSlot) obj).label;
      case 9: return ((InstallSlot) obj).label;
      case 10: return ((InstallSlot) obj).label;
      case 11: return ((InstallSlot) obj).label;
      case 12: return Boolean.valueOf(((File) obj).isFile());
      case 13: return Boolean.valueOf(((File) obj).isFile());
      case 14: return Boolean.valueOf(((File) obj).isFile());
      // Keeps the first capture group and appends "<id>" in place of the rest of the match.
      case 15: return ((MatchResult) obj).getGroupValues().get(1) + "<id>";
      case 16:
        // Colon-separated tokens with a digit or at least 8 alphanumerics are redacted
        String group = ((MatchResult) obj).getValue();
        // Values matching the time pattern are kept before any colon counting.
        if (LogRedactor.TIME_PATTERN.matches(group)) {
          return group;
        }
        int i = 0;
        for (int i2 = 0; i2 < group.length(); i2++) {
          if (group.charAt(i2) == ':') {
            i++;
          }
        }
        // Matches with fewer than two colons are kept unchanged. "ab:cd:ef" has two colons, no
        // digit and six alphanumerics, so it is kept, while "ab:cd:12" becomes "<address>".
        if (i >= 2) {
          for (int i3 = 0; i3 < group.length(); i3++) {
            if (Character.isDigit(group.charAt(i3))) {
              return "<address>";
            }
          }
          int i4 = 0;
          for (int i5 = 0; i5 < group.length(); i5++) {
            if (Character.isLetterOrDigit(group.charAt(i5))) {
              i4++;
            }
          }
          if (i4 >= 8) {
            return "<address>";
          }
          return group;
        }
        return group;

      case 17:
        // IPv4 addresses keep only their private-range prefix, all others are redacted
        String group2 = ((MatchResult) obj).getValue();
        String str = group2;
        List list = StringUtils.split(str, new char[]{'.'}, 0, 6);
        if (list.size() == 4) {
          Integer first = NumberParsing.parseIntOrNull((String) list.get(0));
          if (first == null) {
            return "<address>";
          }
          int intValue = first.intValue();
          Integer second = NumberParsing.parseIntOrNull((String) list.get(1));
          if (second == null) {
            return "<address>";
          }
          int intValue2 = second.intValue();
          if (intValue == 10) {
            return "10.x.x.x";
          }
          if (intValue == 192 && intValue2 == 168) {
            return "192.168.x.x";
          }
          if (intValue == 172 && 16 <= intValue2 && intValue2 < 32) {
            return HashStringUtils.joinWithInt("172.", intValue2, ".x.x");
          }
          if (intValue == 169 && intValue2 == 254) {
            return "169.254.x.x";
          }
        }
        return "<address>";

      case 18:
        StackTraceElement stackTraceElement = (StackTraceElement) obj;
        String className = stackTraceElement.getClassName();
        return StringUtils.substringAfterLast(className, '.', className).concat(".") + stackTraceElement.getMethodName() + "(" + (stackTraceElement.getFileName() != null ? stackTraceElement.getFileName() : "?") + ":" + stackTraceElement.getLineNumber() + ")";

      case 19:
        // A missing priority maps to Integer.MAX_VALUE, placing such records after all others when
        // the value is compared ascending.
        return ((PlannedCpk) obj).priority != null ? ((PlannedCpk) obj).priority : Integer.MAX_VALUE;

      case 20: return ((PlannedCpk) obj).key;
      case 21: return ((PlannedCpk) obj).key;
      // Case-insensitive test for a path segment of sixteen zeros.
      case 22: return StringUtils.contains(((SaveCandidate) obj).sourcePath, "/0000000000000000/", true);
      case 23: return ((SaveCandidate) obj).sourcePath;
      case 24: return ((SaveCandidate) obj).sourcePath;
      case 25:
        // Prints the value in base 16 after a 0x prefix; a negative value keeps its sign, e.g.
        // -255 gives "0x-ff".
        MathUtil.checkRadix(16);
        return "0x" + Integer.toString(((HashLayout) obj).value, 16);

      case 26: return Boolean.valueOf(((File) obj).isFile());

      case 27: return ((InstallSlot) obj).label;
      case 28: return ((InstallSlot) obj).label;
      // Any kind not listed above returns the slot label.
      default: return ((InstallSlot) obj).label;

    }
  }
}
