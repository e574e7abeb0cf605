/*
 * Drives the locate command from the menu and checks the outcome for the cell id set in the CELLID
 * system property. A known cell must start locating, centre the map on its position and show the
 * GPS marker. An unknown or absent cell must show the not-found message. The @Before step clears
 * the message box and resets CellLocator, so no test sees an earlier result.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * "Where am I?": the phone's cell, its position from the server, and the map following it.
 */
public class LocateTest extends OnTheMap {

	@Before
	public void cellOfTheDevice() {
		System.setProperty("CELLID", "12345");
		MessageBox.clearMessage();
		CellLocator.getInstance().reset();
	}

	private static void locate() throws Exception {
		// Menu, two rows down, select; waitIdle then lets the position request finish.
		Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitIdle();
	}

	@Test
	public void knownCellMovesTheMapToItsPosition() throws Exception {
		assertEquals(1, App.connectionState);
		locate();
		assertTrue(CellLocator.locating);
		assertNull(MessageBox.messageScreen);
		// The position of cell 12345 in the stand-in's table; the view follows it within a second.
		Thread.sleep(1500);
		Range expected = App.mapCanvas.projection.toScreen(55.7558, 37.6173);
		Range center = App.mapCanvas.getCenterPoint();
		// Tolerance is 2 << zoom map units, for example 2048 at zoom 10, which allows about two
		// screen pixels at any zoom.
		int near = 2 << App.mapCanvas.getZoom();
		assertTrue(Math.abs(center.start - expected.start) < near);
		assertTrue(Math.abs(center.end - expected.end) < near);
		assertTrue(App.mapCanvas.isGpsVisible());
	}

	@Test
	public void unknownCellIsNotFound() throws Exception {
		System.setProperty("CELLID", "99999");
		locate();
		assertNotNull(MessageBox.messageScreen);
		assertEquals("Местоположение не определено", MessageBox.messageScreen.itemTexts[0]);
	}

	@Test
	public void phoneWithoutCellIsNotLocated() throws Exception {
		System.clearProperty("CELLID");
		locate();
		assertNotNull(MessageBox.messageScreen);
		assertEquals("Местоположение не определено", MessageBox.messageScreen.itemTexts[0]);
	}

	@Test
	public void positionOnNoMapKeepsTheCurrentProjection() throws Exception {
		Range before = App.mapCanvas.projection.toScreen(55.7558, 37.6173);
		// userMoved is cleared so the view is free to follow the target. A position where there is
		// no map must leave the projection unchanged, so the same coordinates project to the same
		// screen point before and after.
		App.userMoved = false;
		App.mapCanvas.setTargetCoords("10.0", "10.0", null, null);
		Thread.sleep(1500);
		Range after = App.mapCanvas.projection.toScreen(55.7558, 37.6173);
		assertEquals(before.start, after.start);
		assertEquals(before.end, after.end);
	}
}
