package unnamed;

import org.junit.BeforeClass;

/**
 * Tests that begin on the map: the program is started and its start-up news closed.
 */
abstract class OnTheMap {
	static App app;

	@BeforeClass
	public static void start() throws Exception {
		// Phone.start runs only once per JVM, so every test class shares this program and its
		// in-memory stores.
		app = Phone.start(null);
		Phone.keys(Phone.RIGHT_SOFT);
	}
}
