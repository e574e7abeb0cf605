package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

import yandexmaps.YandexMapsMidlet;

/**
 * Settings kept in the record stores across two runs of the program: the first runs in a JVM of
 * its own (main below) and ends the MIDlet, the second starts in this one on the same stores.
 */
public class SettingsTest {
	/**
	 * The first run: another map, satellite layer, traffic, a zoom step, a search and a route
	 * start; prints what the second run must find.
	 */
	public static void main(String[] args) throws Exception {
		// args[0] is the directory that holds the file record stores.
		App app = Phone.start(args[0]);
		Phone.keys(Phone.RIGHT_SOFT);
		// Menu, "Карты", "Санкт-Петербург"; menu, "Слои", "Спутник"; menu, "Слои", "Пробки".
		Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
		// One zoom step. The zoom printed below is read after this step.
		Phone.keys('8');
		// A route start here; menu, "Маршрут", "Начало маршрута", "Выбрать".
		Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.LEFT_SOFT);
		SearchManager.addRecentSearch("Невский проспект", 12, 1, 2, 3, 2001);
		Phone.waitIdle();
		Range center = App.mapCanvas.getCenterPoint();
		// The parent splits this line on spaces: saved[1] is the zoom, saved[2] and saved[3] the
		// centre, saved[4] the client id.
		System.out.println("SAVED " + App.mapCanvas.getZoom() + " " + center.start + " " + center.end + " " + App.clientId);
		// The MIDlet is ended before exiting; the parent checks for exit code 0.
		YandexMapsMidlet.instance.destroyApp(true);
		System.exit(0);
	}

	@Test
	public void viewLayersSearchAndRouteSurviveARestart() throws Exception {
		File home = new File("target/settings-home");
		// Starts from empty stores on every run.
		deleteAll(home);
		// A separate JVM, because Phone.start runs the program only once per JVM.
		Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dfile.encoding=ISO-8859-1",
				"-cp", System.getProperty("java.class.path"), SettingsTest.class.getName(), home.getAbsolutePath()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(run.getInputStream()));
		String[] saved = null;
		// Reads to the end of the merged output before waitFor, so the child cannot block on a
		// full pipe. The last SAVED line wins.
		for (String line; (line = out.readLine()) != null; ) {
			if (line.startsWith("SAVED ")) {
				saved = line.split(" ");
			}
		}
		assertEquals(0, run.waitFor());
		assertNotNull(saved);

		// Uses these stores only if no earlier test in this JVM has started the program.
		App app = Phone.start(home.getAbsolutePath());
		MapView map = App.mapCanvas;
		assertEquals(2001, map.getCurrentMapId());
		assertEquals(Integer.parseInt(saved[1]), map.getZoom());
		Range center = map.getCenterPoint();
		int near = 2 << map.getZoom();
		assertTrue(Math.abs(center.start - Long.parseLong(saved[2])) < near);
		assertTrue(Math.abs(center.end - Long.parseLong(saved[3])) < near);
		assertEquals(2, map.getLayerMask());
		assertTrue(map.isOverlayEnabled());
		assertEquals("Невский проспект", SearchManager.recentSearches[0].label);
		assertEquals(Integer.parseInt(saved[4]), App.clientId);
		assertNotNull(app.route);
		// The map list downloaded in the first run.
		assertEquals(3, map.getMapNames().length);
	}

	@Test
	public void settingsAreSavedBeforeAnyCategoryList() throws Exception {
		Phone.start(null);
		// null means no category list has been chosen yet.
		PoiManager.getInstance().selectedCatIds = null;
		App.lastQuery = "арбат";
		RecordStorage storage = new RecordStorage();
		storage.save();
		// Cleared between save and load, so the assertion proves that load restored the value.
		App.lastQuery = "";
		storage.load();
		assertEquals("арбат", App.lastQuery);
		// No list was chosen yet, so the server's defaults still apply after a restart.
		assertNull(PoiManager.getInstance().selectedCatIds);
	}

	private static void deleteAll(File file) {
		// listFiles gives null for a plain or missing file; then only delete is tried.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteAll(children[i]);
		}
		file.delete();
	}
}
