package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import server.MapServer;

/**
 * Test harness: the server stand-in on its usual ports and the MIDlet started in this JVM by
 * MicroEmulator's Headless launcher, with the device stand-in's properties, so that tests drive
 * the program's own App by its keys.
 */
final class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static MapServer server;
	static App app;

	/**
	 * Starts the program once per JVM; home keeps its record stores, null keeps them in memory.
	 */
	static App start(String home) throws Exception {
		// Later calls return the first App and ignore home, so stores can be switched only in a
		// fresh JVM.
		if (app != null) {
			return app;
		}
		if (server == null) {
			server = MapServer.start(8777, 7777);
		}
		String device = new String(readAll(new File("stubs/device/device.xml")), "UTF-8");
		// Copies each system-property of the device file into the JVM before the MIDlet starts.
		Matcher property = Pattern.compile("system-property name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(device);
		while (property.find()) {
			System.setProperty(property.group(1), property.group(2));
		}
		if (home != null) {
			// Points the file record stores at home.
			System.setProperty("user.home", home);
		}
		Headless.main(new String[] {"--usesystemclassloader", "--device", "stubs/device/device.xml", "--propertiesjad", "stubs/local.jad",
				"--rms", home != null ? "file" : "memory", "yandexmaps.YandexMapsMidlet"});
		// App.instance is read only after the session is up and the network object exists.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return App.sessionState == 1 && App.network != null;
			}
		});
		app = App.instance;
		waitIdle();
		return app;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 30 seconds; the AssertionError fails the calling test.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Waits until no request is queued or running.
	 */
	static void waitIdle() throws Exception {
		// A request started by the last key may not have a worker yet, and waiting at once could
		// pass too early.
		Thread.sleep(300);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return App.network.worker == null;
			}
		});
	}

	static void keys(int... codes) throws Exception {
		for (int i = 0; i < codes.length; i++) {
			// Press and release are sent back to back, with no pause between them.
			app.keyPressed(codes[i]);
			app.keyReleased(codes[i]);
		}
	}

	/**
	 * Types text with the multi-tap keypad in the current charset, waiting for each letter to be
	 * taken before the next press of the same key.
	 */
	static void type(String text) throws Exception {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// The first charset that holds the character wins. Its position on the key is the
			// number of taps minus one: position 2 needs three presses.
			for (int set = 0; set < CharTables.keys.length; set++) {
				for (int key = 0; key < 10; key++) {
					int index = CharTables.keys[set][key].indexOf(c);
					if (index >= 0) {
						// The pound key cycles through charsets until the list uses the one found.
						while (app.list.charSet != set) {
							keys(Canvas.KEY_POUND);
						}
						for (int press = 0; press <= index; press++) {
							keys(Canvas.KEY_NUM0 + key);
						}
						// The pause lets the letter be taken, so that a following press of the
						// same key starts a new letter rather than cycling this one.
						Thread.sleep(1200);
						// Ends both loops. A character found in no table is skipped without any
						// key press.
						set = CharTables.keys.length;
						break;
					}
				}
			}
		}
	}

	/**
	 * What the emulator is asked to open while the keys are pressed.
	 */
	static String opened(int... keys) throws Exception {
		final StringBuffer logged = new StringBuffer();
		LoggerAppender appender = new LoggerAppender() {
			public void append(LoggingEvent event) {
				logged.append(event.getMessage());
			}
		};
		// Removed in finally, so later tests do not collect into this buffer.
		Logger.addAppender(appender);
		try {
			Phone.keys(keys);
			Phone.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Done only when a URL has been logged and the open task is no longer busy.
					return logged.toString().indexOf("http://") >= 0 && !UrlOpenTask.busy;
				}
			});
		} finally {
			Logger.removeAppender(appender);
		}
		return logged.substring(logged.toString().indexOf("http://")).trim();
	}

	private static byte[] readAll(File file) throws Exception {
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		in.read(data);
		in.close();
		return data;
	}
}
