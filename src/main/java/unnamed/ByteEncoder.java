package unnamed;

import android.util.Base64;

/**
 * Encodes binary data as text for the RTB page.
 */
public final class ByteEncoder {

	private ByteEncoder() {
	}

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
