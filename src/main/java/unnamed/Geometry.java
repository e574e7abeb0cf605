package unnamed;

/**
 * Integer geometry on boxes given by their left, top, right and bottom edges.
 */
final class Geometry {
	/**
	 * Edges count as overlap, so a box of one point on another box's edge intersects it.
	 */
	static boolean intersects(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
		return left1 <= right2 && left2 <= right1 && top1 <= bottom2 && top2 <= bottom1;
	}

	/**
	 * Rounded down Euclidean distance, or -1 when it does not fit in an int.
	 */
	static int distance(int x1, int y1, int x2, int y2) {
		// Widened to double first, so the difference of two extreme ints cannot overflow.
		double dx = (double) x2 - x1;
		double dy = (double) y2 - y1;
		double distance = Math.sqrt(dx * dx + dy * dy);
		return distance > Integer.MAX_VALUE ? -1 : (int) distance;
	}
}
