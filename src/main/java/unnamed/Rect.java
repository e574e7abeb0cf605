package unnamed;

/**
 * An int rectangle by corner and size.
 */
final class Rect {
	int x;
	int y;
	int width;
	int height;

	Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Edges count as overlap, so a zero-width segment box on the screen edge still intersects.
	 */
	static boolean intersects(Rect a, Rect b) {
		// Converted to corner pairs: Rect(10, 20, 0, 5) spans x from 10 to 10 and y from 20 to 25.
		return Geometry.intersects(a.x, a.y, a.x + a.width, a.y + a.height, b.x, b.y, b.x + b.width, b.y + b.height);
	}
}
