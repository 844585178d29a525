/*
 * Splits byte chunks into newline-terminated lines. Each line is decoded as UTF-8, has trailing
 * carriage returns stripped, is passed through the optional mapper, and is written with a single
 * newline. writeChunk feeds writeLine. flushPending emits the final unterminated line and flushes
 * the stream. Buffer, truncated and written are shared state across calls, so chunks must arrive
 * in stream order.
 */
package app.ui2;

import app.prefs.HashStringUtils;
import app.util.Checks;
import kotlin.jvm.functions.Function1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Writes input line by line through an optional transform. A partial line
 *  is buffered up to 8KB; a longer line is written cut at that size with a
 *  marker, and the rest of it is discarded up to the next newline. */
public final class LineWriter {
	public final OutputStream out;
	public final Function1 transform;

	/**
	 * Holds the bytes of the current line that were carried past the end of earlier chunks.
	 */
	public ByteArrayOutputStream buffer;
	/**
	 * Set once the pending line has been emitted cut. While it is set, bytes are dropped until the
	 * next newline.
	 */
	public boolean truncated;
	/**
	 * Running count of bytes sent to out, including one byte for each newline.
	 */
	public long written;

	public LineWriter(OutputStream outputStream, Function1 mapper) {
		this.out = outputStream;
		this.transform = mapper;
		this.buffer = new ByteArrayOutputStream(1024);
	}

	/**
	 * Returns the output size as the mapped text's UTF-8 length plus one. For example, input
	 * "ab\r" becomes "ab", which writes 2 bytes and a newline, adding 3 to written.
	 */
	public final void writeLine(byte[] outByteArray, boolean cutMark) throws IOException {
		String text = new String(outByteArray, StandardCharsets.UTF_8);
		int end = text.length();
		// drop trailing carriage returns
		while(end > 0 && text.charAt(end - 1) == '\r') {
			end--;
		}
		String str = text.substring(0, end);
		// The marker is appended before the mapper runs, so the mapper also sees it.
		if(cutMark) {
			str = HashStringUtils.concat(str, " …[line cut]");
		}
		Function1 mapper = this.transform;
		String transformed = mapper != null ? (String) mapper.invoke(str) : str;
		byte[] outBytes = transformed.getBytes(StandardCharsets.UTF_8);
		Checks.checkNotNullExpressionValue(outBytes, "getBytes(...)");
		this.out.write(outBytes);
		this.out.write(10);
		this.written += (long)outBytes.length + 1;
	}

	/**
	 * Each newline at index k closes the line made of the buffered bytes plus chunk bytes from
	 * lineStart to k. For example, chunk "x\ny" writes "x" and leaves "y" buffered.
	 */
	public final void writeChunk(byte[] chunkBytes, int chunkLength) throws IOException {
		int lineStart = 0;
		for(int writeIndex = 0; writeIndex < chunkLength; writeIndex++) {
			if(chunkBytes[writeIndex] == 10) {
				// A truncated line was already written with its marker, so its tail is dropped
				// here rather than emitted a second time.
				if(!truncated) {
					buffer.write(chunkBytes, lineStart, writeIndex - lineStart);
					byte[] strBytes = buffer.toByteArray();
					Checks.checkNotNullExpressionValue(strBytes, "toByteArray(...)");
					writeLine(strBytes, false);
				}
				buffer = new ByteArrayOutputStream(256);
				truncated = false;
				lineStart = writeIndex + 1;
			}
		}
		if(lineStart < chunkLength && !truncated) {
			buffer.write(chunkBytes, lineStart, chunkLength - lineStart);
			// The size check runs only on the carried tail, so the cap applies to bytes still
			// pending when a chunk ends. For example, 9000 pending bytes emit their first 8192
			// with the marker, and the rest are discarded.
			if(buffer.size() >= 8192) {
				byte[] startBytes = buffer.toByteArray();
				Checks.checkNotNullExpressionValue(startBytes, "toByteArray(...)");
				byte[] startBytesCopy = Arrays.copyOf(startBytes, 8192);
				Checks.checkNotNullExpressionValue(startBytesCopy, "copyOf(...)");
				writeLine(startBytesCopy, true);
				buffer = new ByteArrayOutputStream(256);
				truncated = true;
			}
		}
	}

	/**
	 * Call this at end of input, otherwise a final line with no newline is never written. A
	 * failing flush is ignored.
	 */
	public final void flushPending() throws IOException {
		if(!truncated && buffer.size() > 0) {
			byte[] bufBytes = buffer.toByteArray();
			Checks.checkNotNullExpressionValue(bufBytes, "toByteArray(...)");
			writeLine(bufBytes, false);
		}
		// Drops the pending bytes so that a second flushPending writes nothing again.
		this.buffer = new ByteArrayOutputStream(0);
		try {
			this.out.flush();
		} catch(Throwable unused) {
		}
	}
}
