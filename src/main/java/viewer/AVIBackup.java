/*
 * Writes the packets of a backup stream as an AVI file: start writes a 100-byte header whose sizes
 * and frame count are placeholders, writeFrame appends each packet as a "00dc" chunk, and stop
 * seeks back to fill in the real values and closes the file. The file name is the DVR name, an
 * underscore and the start time to the second.
 */
package viewer;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the packets of a backup stream as chunks of an AVI file in the app's external files
 * dir. The network thread writes while the screen's thread may stop, so every method is
 * synchronized.
 */
public class AVIBackup {
	// RIFF header (12), hdrl list header (12), avih chunk (8 + 56), movi list header (12)
	private static final int TOTAL_FRAMES_OFFSET = 48;
	/**
	 * The avih data starts at offset 32, so 48 is its fifth 4-byte field, the total frame count;
	 * the movi size field sits at 92, right after the "LIST" tag at 88.
	 */
	private static final int MOVI_SIZE_OFFSET = 92;

	private Context context;
	private String dvrName;
	/**
	 * Non-null exactly while a recording is open; every method checks it.
	 */
	private RandomAccessFile file = null;
	private int frameCount;

	public AVIBackup(Context cxt, String name) {
		context = cxt;
		dvrName = name;
	}

	public synchronized boolean isRecording() {
		return file != null;
	}

	public synchronized void start() {
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		try {
			file = new RandomAccessFile(new File(context.getExternalFilesDir(null), dvrName + "_" + time + ".avi"), "rw");
			// Truncates any file of the same name, as one started in the same second.
			file.setLength(0);
			file.writeBytes("RIFF");
			// RIFF size placeholder, filled in by stop.
			writeInt(0);
			file.writeBytes("AVI LIST");
			// hdrl list size: 4 for "hdrl", 8 for the avih chunk header and 56 for its data.
			writeInt(4 + 8 + 56);
			file.writeBytes("hdrlavih");
			writeInt(56);
			// The avih fields stay zero except the total frame count that stop writes.
			file.write(new byte[56]);
			file.writeBytes("LIST");
			// The movi size so far covers only the "movi" tag; stop replaces it.
			writeInt(4);
			file.writeBytes("movi");
			frameCount = 0;
		} catch (IOException e) {
			e.printStackTrace();
			// A failed start leaves no recording, so writeFrame and stop do nothing.
			file = null;
		}
	}

	public synchronized void writeFrame(byte[] data) {
		if (file == null)
			return;
		try {
			file.writeBytes("00dc");
			writeInt(data.length);
			file.write(data);
			// chunks start on even offsets
			if (data.length % 2 != 0)
				file.write(0);
			frameCount++;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the RIFF, movi and frame counts and closes the file.
	 */
	public synchronized void stop() {
		if (file == null)
			return;
		try {
			long length = file.length();
			file.seek(4);
			// Example: the 100-byte header plus one 11-byte frame padded to 12 gives 120 bytes;
			// the RIFF size is 112 and the movi size 120 - 92 - 4 = 24, the "movi" tag plus the
			// 20-byte chunk.
			writeInt(length - 8);
			file.seek(TOTAL_FRAMES_OFFSET);
			writeInt(frameCount);
			file.seek(MOVI_SIZE_OFFSET);
			writeInt(length - MOVI_SIZE_OFFSET - 4);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Cleared even when the updates failed, so the recording counts as ended.
		file = null;
	}

	private void writeInt(long value) throws IOException {
		// RandomAccessFile writes big-endian while AVI sizes are little-endian, so 56 is written
		// as the hex bytes 38 00 00 00.
		file.writeInt(Integer.reverseBytes((int) value));
	}
}
