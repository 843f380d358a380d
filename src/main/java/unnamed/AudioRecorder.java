package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * Audio input support.
 */
public final class AudioRecorder {

	private AudioRecorder() {
	}

	/**
	 * @return true when the device can record 8 kHz mono 16-bit audio.
	 */
	public static boolean isSupported() {
		return AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT) > 0;
	}
}
