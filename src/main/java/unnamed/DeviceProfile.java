package unnamed;

/**
 * tileStorage 0 keeps tiles as encoded bytes and decodes them at each paint; any other value keeps
 * decoded images.
 */
final class DeviceProfile {
	/**
	 * The default, 1, keeps decoded images rather than encoded bytes.
	 */
	static int tileStorage = 1;
}
