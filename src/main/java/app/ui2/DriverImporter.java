/*
 * Installs driver packages from zip archives into the app's private "drivers" folder and reads the
 * installed ones back. importDriver unpacks a picked archive into a fresh cache folder via unzip,
 * finds meta.json either at the archive root or in a sole top-level folder, and checks the named
 * library with isArm64Elf and the minApi field. It then moves the tree through a staging folder
 * into a folder named by sanitizeName. readDriver parses a folder's meta.json into a Driver; it
 * validates both the staging and the target folder, and listDrivers uses it to enumerate installed
 * drivers. Outcomes are returned as ImportedDriver or DriverImportFailed, not thrown.
 */
package app.ui2;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import app.util.Checks;
import files.FileIO;
import kotlin.collections.CollectionsKt;
import text.StringChecks;
import text.StringUtils;
import util.MathUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public final class DriverImporter {
  public final Context context;

  /**
   * When i is 1 the application context of the argument is stored; any other value stores the
   * given context unchanged.
   */
  public DriverImporter(Context context, int i) {
    switch (i) {
      case 1:
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext;
        return;
      default:
        this.context = context;
        return;
    }
  }

  // ELF magic, 64-bit class and machine type 183 (AArch64)
  public static boolean isArm64Elf(File file) {
    try {
      FileInputStream fileInputStream = new FileInputStream(file);
      boolean z;
      try {
        byte[] bArr = new byte[20];
        // A single read is done, so if it yields fewer than 20 bytes the file is rejected without
        // looking at the header fields.
        if (fileInputStream.read(bArr) < 20) {
          z = false;
        } else {
          // Bytes 18 and 19 are combined little-endian, e.g. bytes 0xB7, 0x00 give 183.
          int i = (bArr[18] & 0xff) | ((bArr[19] & 0xff) << 8);
          z = bArr[0] == Byte.MAX_VALUE && bArr[1] == 69 && bArr[2] == 76 && bArr[3] == 70 && bArr[4] == 2 && i == 183;
        }
      } catch (Throwable th) {
        MathUtil.closeFinally(fileInputStream, th);
        throw th;
      }
      MathUtil.closeFinally(fileInputStream, null);
      return z;
    } catch (Throwable th) {
      return false;
    }
  }

  /**
   * Returns null when meta.json is absent or unparsable, names no library, or names one missing
   * from the folder. Otherwise it builds a Driver with defaults: the folder name for name, empty
   * strings for the text fields and 0 for minApi.
   */
  public static Driver readDriver(File file) {
    File file2 = new File(file, "meta.json");
    if (!file2.exists()) {
      return null;
    }
    try {
      JSONObject jSONObject = new JSONObject(FileIO.readText(file2));
      String optString = jSONObject.optString("libraryName");
      Checks.checkNotNull(optString);
      if (optString.length() == 0 || !new File(file, optString).exists()) {
        return null;
      }
      String optString2 = jSONObject.optString("name", file.getName());
      Checks.checkNotNullValue(optString2, "optString(...)");
      String optString3 = jSONObject.optString("description", "");
      Checks.checkNotNullValue(optString3, "optString(...)");
      String optString4 = jSONObject.optString("author", "");
      Checks.checkNotNullValue(optString4, "optString(...)");
      // driverVersion falls back to packageVersion, then to an empty string.
      String optString5 = jSONObject.optString("driverVersion", jSONObject.optString("packageVersion", ""));
      Checks.checkNotNullValue(optString5, "optString(...)");
      String optString6 = jSONObject.optString("vendor", "");
      Checks.checkNotNullValue(optString6, "optString(...)");
      return new Driver(file, optString2, optString3, optString4, optString5, optString, optString6, jSONObject.optInt("minApi", 0));
    } catch (Throwable th) {
      return null;
    }
  }

  /**
   * Every character other than a letter, digit, '-' or '_' becomes '_'. Leading and trailing '_'
   * and '.' are trimmed, the result is cut to 48 characters, and an empty result becomes "driver".
   * For example "My Driver v1.2!" maps to "My_Driver_v1_2_", and trimming gives "My_Driver_v1_2".
   */
  public static String sanitizeName(String str) {
    ArrayList arrayList = new ArrayList(str.length());
    for (int i = 0; i < str.length(); i++) {
      char charAt = str.charAt(i);
      arrayList.add(Character.valueOf(Character.isLetterOrDigit(charAt) || charAt == '-' || charAt == '_' ? charAt : '_'));
    }
    String trimmed = StringUtils.trimChars(CollectionsKt.joinToString(arrayList, "", "", "", -1, "...", null), '_', '.');
    String truncated = StringUtils.take(48, trimmed.length() == 0 ? "driver" : trimmed);
    // The result is used as a single folder name, so "." and ".." are also replaced by "driver".
    return (truncated.equals(".") || truncated.equals("..") || truncated.length() == 0) ? "driver" : truncated;
  }

  /**
   * Extracts every entry of the archive stream under file, creating parent folders as needed. The
   * counter j accumulates bytes written across all entries, so the cap applies to the archive as a
   * whole, not to each file. The zip stream is closed on success or failure, which also closes the
   * given stream.
   */
  public static void unzip(File file, InputStream inputStream) throws IOException {
    long j = 0;
    // The input is wrapped only when it is not already buffered; the cast holds because both
    // branches yield a BufferedInputStream.
    ZipInputStream zipInputStream = new ZipInputStream((BufferedInputStream) (inputStream instanceof BufferedInputStream ? inputStream : new BufferedInputStream(inputStream, 8192)));
    try {
      while (true) {
        ZipEntry nextEntry = zipInputStream.getNextEntry();
        if (nextEntry == null) {
          break;
        }
        // Canonicalising resolves ".." segments so the prefix test below sees the real
        // destination, e.g. "../x" under /c/d resolves to /c/x and fails the test.
        File canonicalFile = new File(file, nextEntry.getName()).getCanonicalFile();
        String path = canonicalFile.getPath();
        Checks.checkNotNullValue(path, "getPath(...)");
        // Entries resolving outside the target folder are skipped
        if (StringChecks.startsWith(path, file.getCanonicalFile().getPath() + File.separator)) {
          if (nextEntry.isDirectory()) {
            canonicalFile.mkdirs();
          } else {
            File parentFile = canonicalFile.getParentFile();
            if (parentFile != null) {
              parentFile.mkdirs();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(canonicalFile);
            try {
              byte[] bArr = new byte[65536];
              while (true) {
                int read = zipInputStream.read(bArr);
                if (read <= 0) {
                  break;
                }
                // Total unpacked size is capped at 512 MiB
                j += read;
                if (j > 536870912) {
                  throw new IllegalStateException("too large");
                }
                fileOutputStream.write(bArr, 0, read);
              }
            } catch (Throwable th) {
              MathUtil.closeFinally(fileOutputStream, th);
              throw th;
            }
            MathUtil.closeFinally(fileOutputStream, null);
          }
        }
        zipInputStream.closeEntry();
      }
    } catch (Throwable th2) {
      MathUtil.closeFinally(zipInputStream, th2);
      throw th2;
    }
    MathUtil.closeFinally(zipInputStream, null);
  }

  /**
   * Calls mkdirs on every call so the folder exists before callers list or write into it.
   */
  public final File driversDir() {
    File file = new File(this.context.getFilesDir(), "drivers");
    file.mkdirs();
    return file;
  }

  /**
   * The cache folder is named with the current time and is deleted in the finally block whatever
   * the outcome. Any exception becomes a DriverImportFailed carrying its message, or the generic
   * failure string when the message is null.
   */
  public final GameSupport importDriver(Uri uri, String fallbackName) {
    Context context = this.context;
    File file = new File(context.getCacheDir(), "driver-import-" + System.currentTimeMillis());
    file.mkdirs();
    try {
      InputStream inputStream = context.getContentResolver().openInputStream(uri);
      if (inputStream == null) {
        return new DriverImportFailed(context.getString(2131558518));
      }
      try {
        unzip(file, inputStream);
      } catch (Throwable th) {
        MathUtil.closeFinally(inputStream, th);
        throw th;
      }
      MathUtil.closeFinally(inputStream, null);
      File root = null;
      if (!new File(file, "meta.json").exists()) {
        // An archive with a single top-level folder is read from that folder
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
          File single = null;
          boolean found = false;
          boolean multiple = false;
          // Only folders count: loose files beside a single folder do not stop it being chosen,
          // but a second folder does.
          for (File child : listFiles) {
            if (child.isDirectory()) {
              if (found) {
                multiple = true;
                break;
              }
              found = true;
              single = child;
            }
          }
          if (found && !multiple) {
            root = single;
          }
        }
        // If the chosen folder has no meta.json the archive root is used, which then fails the
        // existence check below.
        if (root == null || !new File(root, "meta.json").exists()) {
          root = file;
        }
      } else {
        root = file;
      }
      File metaFile = new File(root, "meta.json");
      if (!metaFile.exists()) {
        return new DriverImportFailed(context.getString(2131558518));
      }
      JSONObject jSONObject = new JSONObject(FileIO.readText(metaFile));
      String libraryName = jSONObject.optString("libraryName");
      // The library must be named and present before its ELF header is inspected.
      if (libraryName.length() == 0 || !new File(root, libraryName).exists()) {
        return new DriverImportFailed(context.getString(2131558518));
      }
      if (!isArm64Elf(new File(root, libraryName))) {
        return new DriverImportFailed(context.getString(2131558526));
      }
      int minApi = jSONObject.optInt("minApi", 0);
      // A minApi of 0 or less means no requirement; e.g. minApi 31 on a device with SDK_INT 30
      // fails, with both numbers in the message.
      if (minApi > 0) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < minApi) {
          return new DriverImportFailed("Driver requires Android API " + minApi + " (device has " + sdkInt + ")");
        }
      }
      String name = jSONObject.optString("name", fallbackName);
      String dirName = sanitizeName(name.length() != 0 ? name : fallbackName);
      // The canonical target must lie strictly inside the canonical drivers folder, so a name
      // resolving to the folder itself or outside it is refused.
      File target = new File(driversDir(), dirName).getCanonicalFile();
      File base = driversDir().getCanonicalFile();
      String path = target.getPath();
      if (!StringChecks.startsWith(path, base.getPath() + File.separator)) {
        return new DriverImportFailed(context.getString(2131558518));
      }
      // Validate in a staging folder before replacing an installed driver
      File staging = new File(driversDir(), ".import-" + System.currentTimeMillis()).getCanonicalFile();
      FileIO.deleteRecursively(staging);
      // When renaming fails the tree is copied instead; the source is removed later along with the
      // cache folder.
      if (!root.renameTo(staging)) {
        FileIO.copyRecursively(root, staging);
      }
      if (readDriver(staging) == null) {
        FileIO.deleteRecursively(staging);
        return new DriverImportFailed(context.getString(2131558518));
      }
      // An installed driver of the same name is deleted only after staging has passed readDriver,
      // so a package that fails validation never removes it.
      FileIO.deleteRecursively(target);
      if (!staging.renameTo(target)) {
        FileIO.copyRecursively(staging, target);
        FileIO.deleteRecursively(staging);
      }
      // Re-reading from target gives a Driver whose folder is the installed location rather than
      // the staging one.
      Driver driver = readDriver(target);
      if (driver == null) {
        return new DriverImportFailed(context.getString(2131558518));
      }
      return new ImportedDriver(driver);
    } catch (Throwable th) {
      String message = th.getMessage();
      if (message == null) {
        message = context.getString(2131558518);
      }
      return new DriverImportFailed(message);
    } finally {
      FileIO.deleteRecursively(file);
    }
  }

  /**
   * Subfolders whose meta.json fails readDriver are skipped; the remaining drivers are sorted with
   * SortComparator of kind 9.
   */
  public final List listDrivers() {
    File[] listFiles = driversDir().listFiles();
    if (listFiles == null) {
      // An empty list is returned when the folder cannot be listed.
      return CollectionsKt.emptyList();
    }
    ArrayList arrayList = new ArrayList();
    for (File file : listFiles) {
      if (file.isDirectory()) {
        arrayList.add(file);
      }
    }
    ArrayList arrayList2 = new ArrayList();
    Iterator it = arrayList.iterator();
    while (it.hasNext()) {
      File file2 = (File) it.next();
      Checks.checkNotNull(file2);
      Driver driver = readDriver(file2);
      if (driver != null) {
        arrayList2.add(driver);
      }
    }
    return CollectionsKt.sortedWith(arrayList2, new SortComparator(9));
  }
}
