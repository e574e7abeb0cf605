/*
 * Converts strings between Unicode Cyrillic and a single-byte form by shifting code points, and
 * encodes and decodes Base64. toBytes runs decodeCyrillic and then keeps the low 8 bits of each
 * char.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class StringCodec {

	// Maps windows-1251 style single-byte Cyrillic characters to their Unicode code points.
	public static String encodeCyrillic(String text) {
		if (text == null) {
			return null;
		}
		final StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Chars 0xC0 to 0x40F, except 0x191, move up by 848, so 0xC0 becomes 0x410 and 0xFF
			// becomes 0x44F.
			if (c > '\277' && c < '\u0410' && c != '\u0191') {
				c += 848;
			}
			if (c == '\250') {
				c = '\u0401';
			}
			if (c == '\270') {
				c = '\u0451';
			}
			sb.append(c);
		}
		return sb.toString();
	}

	// Maps Unicode Cyrillic characters back to their single-byte windows-1251 style values.
	public static String decodeCyrillic(String text) {
		if (text == null) {
			return null;
		}
		final StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// The two special letters are mapped first, and their results fall below the shift
			// threshold, so they are not shifted again; 0x44F becomes 0xFF.
			if (c == '\u0401') {
				c = '\250';
			}
			if (c == '\u0451') {
				c = '\270';
			}
			if (c > '\u0409') {
				c -= 848;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static byte[] toBytes(String str) {
		str = decodeCyrillic(str);
		final byte[] bytes = new byte[str.toCharArray().length];
		final char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			bytes[i] = (byte) chars[i];
		}
		return bytes;
	}

	// A negative length encodes the whole array.
	public static String base64Encode(byte[] input, int len) {
		final String base64Chars =
				"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
		if (len < 0) {
			len = input.length;
		}
		// Each 3-byte group, even a partial one, yields 4 chars. A len of 4 gives 8 chars, the
		// last group ending in two padding chars.
		final char[] out = new char[((len + 2) / 3) * 4];
		int i = 0;
		int index = 0;
		while (i < len) {
			boolean hasSecondByte = false;
			boolean hasThirdByte = false;
			int val = (input[i] & 255) << 8;
			if (i + 1 < len) {
				val |= input[i + 1] & 255;
				hasSecondByte = true;
			}
			val <<= 8;
			if (i + 2 < len) {
				val |= input[i + 2] & 255;
				hasThirdByte = true;
			}
			// Index 64 of the alphabet is the padding char, used when a group lacks its second or
			// third byte.
			out[index + 3] = base64Chars.charAt(hasThirdByte ? val & 63 : 64);
			val >>= 6;
			out[index + 2] = base64Chars.charAt(hasSecondByte ? val & 63 : 64);
			val >>= 6;
			out[index + 1] = base64Chars.charAt(val & 63);
			val >>= 6;
			out[index] = base64Chars.charAt(val & 63);
			i += 3;
			index += 4;
		}
		return new String(out);
	}

	// Decoding stops at the first '<' character.
	public static ByteArrayOutputStream base64Decode(final String str) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		// g starts at the sentinel 1, so after four 6-bit symbols it reaches 1 << 24, which marks
		// a full group. p counts padding chars: one padding char yields two bytes for the group,
		// two yield one byte.
		int g = 1;
		int p = 0;
		for (int i = 0; i < str.length(); i++) {
			final char c = str.charAt(i);
			int cx = -1;
			if (c > '@' && c < '[') {
				cx = c - 'A';
			} else if (c > '`' && c < '{') {
				cx = c + '\032' - 97;
			} else if (c > '/' && c < ':') {
				cx = c + '4' - 48;
			} else if (c == '+') {
				cx = '>';
			} else if (c == '/') {
				cx = '?';
			} else if (c == '=') {
				cx = 0;
				++p;
			} else if (c == '<') {
				break;
			}
			// Characters outside the alphabet, such as whitespace, leave cx at -1 and are skipped.
			if (cx >= 0) {
				g = (g << 6) + cx;
			}
			if (g >= 16777216) {
				baos.write(g >> 16 & 255);
				if (p < 2) {
					baos.write(g >> 8 & 255);
				}
				if (p == 0) {
					baos.write(g & 255);
				}
				g = 1;
			}
		}
		try {
			baos.close();
		} catch (final Exception ex) {
		}
		return baos;
	}

}
