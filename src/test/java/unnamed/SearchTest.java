/*
 * Searches for addresses with the keypad. search opens the search screen, types the text with
 * multi-tap, submits it and waits until the request finishes. The first test picks house 13 from a
 * street's house list. It then checks the marker's position, the map centre and the newest recent
 * search. The second test checks that an empty query and an unknown street both give a street list
 * with no streets. @Before shows screen 1 again, so each search starts from the same menu.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Address search: a street typed on the keypad, its house list, the marker and the recent list.
 */
public class SearchTest extends OnTheMap {

	@Before
	public void onTheMap() {
		app.showScreen(1);
	}

	private static void search(String text) throws Exception {
		Phone.keys(Phone.LEFT_SOFT, Phone.FIRE);
		assertEquals(13, App.state);
		Phone.type(text);
		Phone.keys(Phone.FIRE);
		Phone.waitIdle();
	}

	@Test
	public void streetThenHouseIsMarkedOnTheMap() throws Exception {
		search("тверская");
		assertEquals(23, App.state);
		Settings[] houses = SearchManager.getInstance().houses;
		assertEquals(4, houses.length);
		// The house list takes digits.
		assertEquals(4, app.list.charSet);
		Settings house = null;
		for (int i = 0; i < houses.length; i++) {
			if (houses[i].label.equals("13")) {
				house = houses[i];
			}
		}
		// Typing the number brings its houses to the top of the list.
		Phone.type("13");
		Phone.keys(Phone.DOWN, Phone.FIRE);
		assertEquals(1, App.state);
		NavState map = App.mapCanvas.getCurrentMap();
		MapObject marker = App.mapCanvas.overlay.entries[2][0];
		// Marker coordinates are the house offsets minus the current map's start, so they sit in
		// that map's own pixel space.
		assertEquals(house.offsetX - map.startX, marker.screenX);
		assertEquals(house.offsetY - map.startY, marker.screenY);
		Range center = App.mapCanvas.getCenterPoint();
		// The map is centred on the marker within 2 << zoom units, for example 2048 at zoom 10.
		assertTrue(Math.abs(center.start - marker.screenX) < 2 << App.mapCanvas.getZoom());
		assertEquals("Тверская улица, " + house.label, SearchManager.recentSearches[0].label);
	}

	@Test
	public void emptyAndUnknownStreetsListNoStreets() throws Exception {
		App.lastQuery = "";
		search("");
		assertEquals(21, App.state);
		assertEquals(0, SearchManager.getInstance().streets.length);
		app.showScreen(1);
		search("щщщ");
		assertEquals(21, App.state);
		// With no match, the list shows the "нет улиц" notice in row 1 instead of a street name.
		assertEquals("нет улиц", app.list.itemTexts[1]);
		Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
		assertEquals(1, App.state);
	}
}
