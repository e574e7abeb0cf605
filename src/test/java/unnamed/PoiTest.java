/*
 * Exercises user points through PoiManager and the menu. The points drawn in overlay row 0 must
 * all belong to selected categories, and unticking a category must hide its points. The category
 * list must keep its selection bar on the toggled row, even when a long name wraps. Adding a point
 * must report success or refusal in the message box. showPoints turns point display on once per
 * class if it is off, and a test that unticks a category restores it, so later tests see the same
 * selection.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * User points: shown by the chosen categories, and a point added at the map centre.
 */
public class PoiTest extends OnTheMap {
	static PoiManager poi;

	@BeforeClass
	public static void showPoints() throws Exception {
		poi = PoiManager.getInstance();
		if (!App.showPoints) {
			// Menu, "Мои точки", "Показывать точки".
			Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
			Phone.waitIdle();
		}
	}

	private static MapObject[] shown() {
		// Row 0 of the overlay holds the drawn points; each entry's width field is used below as
		// an index into poi.waypoints.
		return App.mapCanvas.overlay.entries[0];
	}

	@Test
	public void pointsOfTheChosenCategoriesAreShown() throws Exception {
		assertTrue(shown().length > 0);
		for (int i = 0; i < shown().length; i++) {
			assertTrue(poi.categoryOf(poi.waypoints[shown()[i].width].categoryIndex).selected);
		}
		// Unticking "Кафе" in the category list hides its points.
		Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals(102, App.state);
		// FIRE unticks the first row, "Кафе", and LEFT_SOFT closes the list; waitIdle then waits
		// for whatever request the change starts before the points are checked.
		Phone.keys(Phone.FIRE, Phone.LEFT_SOFT);
		Phone.waitIdle();
		assertFalse(poi.categoryOf(0).selected);
		for (int i = 0; i < shown().length; i++) {
			assertTrue(poi.waypoints[shown()[i].width].categoryIndex != 0);
		}
		// Ticks the category again so the following tests start with it selected.
		poi.setCategoryChecked(0, true);
	}

	@Test
	public void toggledCategoryKeepsTheBarAndEveryRowReadable() throws Exception {
		// Menu, "Мои точки", "Категории", "Банкоматы" (the third row) unticked and ticked again.
		Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		assertEquals(102, App.state);
		assertEquals(2, app.list.selected);
		// Only the row under the bar is drawn white.
		for (int row = 0; row < app.list.itemBackgrounds.length; row++) {
			// The toggle must not spread the bar's white background to any other row; all rows but
			// 2 keep 0.
			assertEquals(row == 2 ? 0xFFFFFF : 0, app.list.itemBackgrounds[row]);
		}
		Phone.keys(Phone.LEFT_SOFT);
	}

	@Test
	public void listOpenedAtAnItemAfterAWrappedOneSelectsThatItem() {
		RichTextList list = new RichTextList();
		String[] names = {"Кафе, рестораны, столовые, бары и все прочие места, где можно поесть", "АЗС", "Банкоматы"};
		// Opens the list at item 2. The first name is long enough to wrap into several rows, so
		// itemTexts holds more entries than there are names, and selected must point at the row of
		// "Банкоматы" rather than at row index 2.
		list.layout("", RichTextList.buildMarkup(names, false, null, null, 0), false, (byte) 9, 0, (byte) 1, 0, 2);
		assertTrue(list.itemTexts.length > 3);
		assertEquals("Банкоматы", list.itemTexts[list.selected]);
		assertEquals(0xFFFFFF, list.itemBackgrounds[list.selected]);
	}

	private static String addPoint(int category, String comment) throws Exception {
		MessageBox.clearMessage();
		// Menu, "Мои точки", "Добавить точку", the centre, a category, the comment, "Сообщить".
		Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(131, App.state);
		Phone.keys(Phone.LEFT_SOFT);
		// category counts rows down from the top of the category list; 1 is the second row.
		for (int i = 0; i < category; i++) {
			Phone.keys(Phone.DOWN);
		}
		Phone.keys(Phone.FIRE);
		assertEquals(100, App.state);
		Phone.type(comment);
		Phone.keys(Phone.LEFT_SOFT);
		Phone.waitIdle();
		// The first text row of the message box holds the answer shown after sending.
		return MessageBox.messageScreen.itemTexts[0];
	}

	@Test
	public void addedPointShowsOnTheNextRequest() throws Exception {
		assertEquals("Точка добавлена", addPoint(1, "тест"));
		boolean found = false;
		for (int i = 0; i < poi.waypoints.length; i++) {
			// The second category row is stored with index 5, as the next test notes, so the new
			// point must carry 5.
			found |= "тест".equals(poi.waypoints[i].name) && poi.waypoints[i].categoryIndex == 5;
		}
		assertTrue(found);
	}

	@Test
	public void pointWithoutCommentTakesItsCategoryName() throws Exception {
		// АЗС, second in the list, has the server index 5.
		assertEquals("Точка добавлена", addPoint(1, ""));
		boolean found = false;
		for (int i = 0; i < shown().length; i++) {
			found |= "АЗС".equals(shown()[i].label);
		}
		assertTrue(found);
	}

	@Test
	public void categoryClosedToNewPointsIsRefused() throws Exception {
		assertFalse("Точка добавлена".equals(addPoint(3, "x")));
	}
}
