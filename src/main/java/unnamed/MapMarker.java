package unnamed;

/**
 * One club user from the server: position, login, label and icon kind (0 me, 1 another user, 2 a
 * group).
 */
final class MapMarker {
	double lat;
	double lon;
	long x;
	long y;
	String login;
	String label;
	byte kind;
}
