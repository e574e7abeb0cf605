package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Downloaded tiles by zoom index, column, row and layer, as encoded bytes. The oldest tile is
 * dropped once cacheLimit tiles are held. allowAll lets satellite and hybrid tiles be fetched.
 */
final class BuildInfo {
	static boolean allowAll = true;
	static int cacheLimit = 48;
	private final Hashtable tiles = new Hashtable();
	private final Vector order = new Vector();

	/**
	 * Commas keep the fields apart: zoom 1, x 12 and zoom 11, x 2 give different keys.
	 */
	private static String key(int zoom, int x, int y, int layer) {
		return new StringBuffer().append(zoom).append(',').append(x).append(',').append(y).append(',').append(layer).toString();
	}

	synchronized boolean contains(int zoom, int x, int y, int layer) {
		return tiles.containsKey(key(zoom, x, y, layer));
	}

	synchronized void put(int zoom, int x, int y, int layer, byte[] data, long timestamp) {
		String key = key(zoom, x, y, layer);
		// Only a new key joins the order, so a replaced tile is neither listed twice nor moved
		// back in the eviction order.
		if (tiles.put(key, data) == null) {
			order.addElement(key);
		}
		// The front of the order is the oldest insert; with cacheLimit 48, the 49th distinct tile
		// evicts the first.
		while (order.size() > cacheLimit) {
			tiles.remove(order.elementAt(0));
			order.removeElementAt(0);
		}
	}

	synchronized int size() {
		return tiles.size();
	}

	/**
	 * Decodes the cached tile and hands its bytes to info; null when the tile is not cached.
	 */
	synchronized Image getTile(int zoom, int x, int y, int layer, TileInfo info) {
		byte[] data = (byte[]) tiles.get(key(zoom, x, y, layer));
		if (data == null) {
			return null;
		}
		info.data = data;
		return ImageDecoder.createImage(data);
	}

	synchronized void reset() {
		tiles.clear();
		order.removeAllElements();
	}

	/**
	 * Tiles are kept only when keep is set; the keys carry no map, so the whole cache goes.
	 */
	void flush(int mapId, boolean keep) {
		if (!keep) {
			reset();
		}
	}

	void delete(int mapId) {
		reset();
	}
}
