package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The image stored under one key of ImageCache.
 */
final class ImageHolder {
	/**
	 * Null until an image is assigned.
	 */
	Image image;
}
