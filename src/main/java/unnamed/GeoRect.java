package unnamed;

/**
 * Plain holder of four doubles: MapProjection keeps the projection centre in bottom/right and
 * writes easting to left and northing to top.
 */
final class GeoRect {
	/**
	 * With MapProjection this holds easting, and top holds northing.
	 */
	double left;
	double top;
	double right;
	double bottom;
}
