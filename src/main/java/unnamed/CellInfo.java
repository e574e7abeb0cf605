package unnamed;

/**
 * A phone cell and, once the server answered, its position and a point on its accuracy circle,
 * all as text.
 */
final class CellInfo {
	String mcc;
	String mnc;
	String lac;
	String cellId;
	/**
	 * Null until set from a server reply, like the n fields.
	 */
	String latitude;
	String longitude;
	String nLatitude;
	String nLongitude;
}
