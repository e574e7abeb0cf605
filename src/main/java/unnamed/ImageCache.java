/*
 * Keeps images keyed by url string in a Hashtable, each wrapped in a holder object; putting an
 * image under an url that is already present replaces the earlier entry.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {
	private Hashtable images;

	public ImageCache() {
		this.images = new Hashtable();
	}

	public final void putImage(Image image, String url) {
		if (this.images.containsKey(url))
			this.images.remove(url);
		ImageHolder holder = new ImageHolder();
		holder.image = image;
		this.images.put(url, holder);
	}

	/**
	 * Returns null for a url that was never put.
	 */
	public final Image getImage(String url) {
		ImageHolder holder = (ImageHolder) this.images.get(url);
		return holder == null ? null : holder.image;
	}
}
