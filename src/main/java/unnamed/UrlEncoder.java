/*
 * Turns text into bytes with StringCodec.toBytes, then keeps ASCII letters, digits, '-', '_' and
 * '.' as they are and writes any other byte as '%' with StringUtil.toHex.
 */
package unnamed;

/**
 * Escapes text for a URL query as windows-1251 bytes.
 */
final class UrlEncoder {
	static String encode(String text) {
		byte[] bytes = StringCodec.toBytes(text);
		StringBuffer result = new StringBuffer(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 255 turns a negative byte into 128 to 255, so bytes above ASCII fall to
			// the escape branch.
			char c = (char) (bytes[i] & 255);
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.') {
				result.append(c);
			} else {
				result.append('%').append(StringUtil.toHex(new byte[] {bytes[i]}));
			}
		}
		return result.toString();
	}
}
