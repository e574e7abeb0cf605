package unnamed;

/**
 * One zoom level of the current map: its size in pixels at that level and its zoom shift.
 */
final class ZoomLevel {
	final int width;
	final int height;
	final int zoom;

	ZoomLevel(int width, int height, int zoom) {
		this.width = width;
		this.height = height;
		this.zoom = zoom;
	}
}
