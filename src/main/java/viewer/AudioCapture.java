/*
 * Records from the microphone as 8000 Hz mono 16-bit PCM; init must run before start, stop and
 * read, which all use the AudioRecord it creates.
 */
package viewer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Microphone input: 8000 Hz, mono, 16-bit PCM.
 */
public class AudioCapture {
	private static final int SAMPLE_RATE = 8000;

	private AudioRecord audioRecord;
	private byte[] buffer;

	public void init() {
		int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// One buffer of the platform's minimum size is reused by every read.
		buffer = new byte[size];
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
	}

	public void start() {
		audioRecord.startRecording();
	}

	public void stop() {
		audioRecord.stop();
	}

	/**
	 * Returns the bytes read, or an empty array when none were.
	 */
	public byte[] read() {
		int size = audioRecord.read(buffer, 0, buffer.length);
		// Copies only the bytes read, so the caller's array is not overwritten by the next read; 0
		// or a negative error code gives an empty array.
		return size > 0 ? Arrays.copyOf(buffer, size) : new byte[0];
	}
}
