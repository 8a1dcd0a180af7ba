/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.util;

/** Bytes as hex text. */
public class HexString {

	/** Two hex digits a byte, separated by blanks, e.g. "3B 02 14". */
	public static String hexify(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			text.append(i == 0 ? "" : " ").append(hexify(bytes[i]));
		}
		return text.toString();
	}

	public static String hexify(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	public static String hexify(int value) {
		return String.format("%02X", value);
	}

	/** Sixteen bytes a line; "null" for no bytes at all. */
	public static String dump(byte[] bytes) {
		if (bytes == null)
			return "null";
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < bytes.length; i += 16) {
			byte[] line = new byte[Math.min(16, bytes.length - i)];
			System.arraycopy(bytes, i, line, 0, line.length);
			text.append(String.format("%04X: ", i)).append(hexify(line)).append('\n');
		}
		return text.toString();
	}
}
