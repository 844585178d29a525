/*
 * Checks the header of a save data.bin and returns its fields as a SavePayload. parseHeader reads
 * fields in a fixed order: the version at 0x00, header size at 0x04, payload size at 0x08, players
 * at 0x0c, and team counts at 0x10 and 0x14. It throws StfsException at the first check that
 * fails. The file size passed in must equal 80 plus the payload size. The byte at 0x20 is returned
 * alongside the checked counts.
 */
package app.archive;

import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

/// Checks the fixed header of a save `data.bin`.
///
/// Each field is checked against its expected value; a file failing any of them is rejected
/// up front.
public abstract class SaveHeaderReader {
    /**
     * The versions accepted at offset 0; the error message lists them sorted as 14, 16.
     */
    public static final Set SUPPORTED_VERSIONS = SetsKt.setOf(new Integer[]{14, 16});

    /// Validates the fixed header and returns its fields.
    ///
    /// @throws StfsException as `MALFORMED`/`TRUNCATED`, naming the violated field.
    public static SavePayload parseHeader(long fileSize, byte[] fileHead) throws StfsException {
        // 36 bytes is enough for every read below, the last of which is the byte at 0x20.
        if (fileHead.length < 36) {
            throw new StfsException("save data.bin is " + fileHead.length + " bytes, need at least "
                    + "36 to read its header",
                    ErrorKind.TRUNCATED, null);
        }
        // little-endian uint32 at offset 0
        int version = (int) (fileHead[0] & 0xffL | (fileHead[1] & 0xffL) << 8
                | (fileHead[2] & 0xffL) << 16 | (0xffL & fileHead[3]) << 24);
        if (!SUPPORTED_VERSIONS.contains(version)) {
            throw new StfsException("unsupported save data.bin version " + ("" + version)
                    + " (supported: " + (CollectionsKt.joinToString(
                            CollectionsKt.sorted(SUPPORTED_VERSIONS), ", ", "", "", -1, "...", null)
                    + ")"), ErrorKind.MALFORMED, null);
        }
        long headerSize = ByteUtils.readUint32(fileHead, 0x04);
        if (headerSize != 80L) {
            throw new StfsException("save data.bin header size " + headerSize
                    + ", expected 80", ErrorKind.MALFORMED, null);
        }
        long payloadSize = ByteUtils.readUint32(fileHead, 0x08);
        // Checked before the subtraction so expectedPayload cannot go negative; for example, a
        // 1000-byte file needs payload size 920.
        if (fileSize < 80L) {
            throw new StfsException("save data.bin is " + fileSize
                    + " bytes, shorter than its 80"
                    + "-byte header", ErrorKind.TRUNCATED, null);
        }
        long expectedPayload = fileSize - 80;
        if (payloadSize != expectedPayload) {
            throw new StfsException("save data.bin payload size " + payloadSize
                    + " does not equal " + fileSize + " - "
                    + "80" + " = " + expectedPayload,
                    ErrorKind.MALFORMED, null);
        }
        // Casting the unsigned value to int makes values above 0x7fffffff negative; such values
        // fail the player and team checks below.
        int players = (int) ByteUtils.readUint32(fileHead, 0x0c);
        int teams = (int) ByteUtils.readUint32(fileHead, 0x10);
        int teamsRepeat = (int) ByteUtils.readUint32(fileHead, 0x14);
        if (players != 10502) {
            throw new StfsException("save data.bin players " + players
                    + ", expected 10502", ErrorKind.MALFORMED, null);
        }
        // Accepts 401 through 740 inclusive.
        if (401 > teams || teams >= 741) {
            throw new StfsException("save data.bin teams " + teams + ", expected "
                    + ("401..740"
                    + " (team capacity varies by patch: 401 ONFIRE, 700 KING,"
                    + " 740 GEMBOX)"), ErrorKind.MALFORMED, null);
        }
        // The count at 0x14 must repeat the count at 0x10.
        if (teamsRepeat != teams) {
            throw new StfsException("save data.bin teams " + teams
                    + " does not match its 0x14 count " + teamsRepeat,
                    ErrorKind.MALFORMED, null);
        }
        // Header size is known to be 80 at this point, so the int cast is exact; the last argument
        // is the byte at 0x20 read as unsigned.
        return new SavePayload(version, (int) headerSize, payloadSize, players, teams,
                teamsRepeat, fileHead[0x20] & 0xff);
    }
}
