package unnamed;

/**
 * One user point category: server index, name, whether its points are shown, and its row in the
 * icon sheet.
 */
final class PoiCategory {
	int index;
	String name;
	boolean selected;
	int iconRow;
}
