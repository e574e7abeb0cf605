package unnamed;

import javax.microedition.lcdui.Image;

final class ImageDecoder {
	/**
	 * Returns null for null, empty or undecodable bytes instead of throwing.
	 */
	static Image createImage(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}
}
