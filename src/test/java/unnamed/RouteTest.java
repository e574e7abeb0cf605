/*
 * Builds a route from two map points picked through the menu and checks how RouteNavigator steps
 * through it. The first test sets a start point and asks for a route with only that point, which
 * must show a message without sending a request. It then pans down-right, sets the end and waits
 * for the reply. The other tests build the route themselves when app.route is absent or not ready,
 * so they do not depend on run order. The 6 key steps forward and the 4 key steps back, with -1
 * meaning the route start.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A route from two points picked on the map, stepped through with the 4 and 6 keys.
 */
public class RouteTest extends OnTheMap {

	@Test
	public void routeBetweenTwoPickedPointsIsSteppedThrough() throws Exception {
		MapView map = App.mapCanvas;
		// One point only: the route is not asked for.
		Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.LEFT_SOFT);
		Range start = map.getCenterPoint();
		Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertNotNull(MessageBox.messageScreen);
		assertFalse(app.route.isRequestPending());

		// Holding DOWN and RIGHT together for a second pans diagonally, so the end point lies away
		// from the start on both axes.
		app.keyPressed(Phone.DOWN);
		app.keyPressed(Phone.RIGHT);
		Thread.sleep(1000);
		app.keyReleased(Phone.DOWN);
		app.keyReleased(Phone.RIGHT);
		Thread.sleep(500);
		Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);
		Range end = map.getCenterPoint();
		assertTrue(app.route.isRequestPending());
		Phone.waitIdle();

		RouteNavigator route = app.route;
		assertTrue(route.routeReady);
		assertTrue(route.segmentCount >= 3);
		RouteStep last = route.segments[route.segmentCount - 1];
		// The points come back through the projection, within a few pixels at this zoom.
		int near = 4 << map.getZoom();
		assertTrue(Math.abs(route.segments[0].xs[0] - start.start) < near);
		assertTrue(Math.abs(last.xs[last.xs.length - 1] - end.start) < near);
		assertTrue(Math.abs(last.ys[last.ys.length - 1] - end.end) < near);
		assertEquals(-1, route.currentIndex);
		assertTrue(route.infoPanel.label.startsWith("Начало маршрута"));

		Phone.keys('6');
		assertEquals(0, route.currentIndex);
		RouteStep step = route.segments[0];
		Range center = map.getCenterPoint();
		// Stepping to index 0 must centre the map on the last point of the first step.
		assertTrue(Math.abs(center.start - step.xs[step.xs.length - 1]) < near);
		assertTrue(route.infoPanel.label.startsWith("направо") || route.infoPanel.label.startsWith("налево"));
	}

	@Test
	public void routeLinkOpensInTheBrowser() throws Exception {
		if (app.route == null || !app.route.routeReady) {
			routeBetweenTwoPickedPointsIsSteppedThrough();
		}
		// Menu, "Маршрут", "Ссылка на маршрут".
		assertTrue(Phone.opened(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE).startsWith("http://localhost:8777/route/?"));
	}

	@Test
	public void steppingStopsAtBothEnds() throws Exception {
		if (app.route == null || !app.route.routeReady) {
			routeBetweenTwoPickedPointsIsSteppedThrough();
		}
		RouteNavigator route = app.route;
		// segmentCount + 2 presses overshoot the end, so currentIndex must stay clamped at
		// segmentCount - 1; the same applies at -1 going back.
		for (int i = 0; i < route.segmentCount + 2; i++) {
			Phone.keys('6');
		}
		assertEquals(route.segmentCount - 1, route.currentIndex);
		assertTrue(route.infoPanel.label.startsWith("Конец маршрута"));
		for (int i = 0; i < route.segmentCount + 2; i++) {
			Phone.keys('4');
		}
		assertEquals(-1, route.currentIndex);
		assertTrue(route.infoPanel.label.startsWith("Начало маршрута"));
	}

	@Test
	public void nearestStepCanBeTheStart() throws Exception {
		if (app.route == null || !app.route.routeReady) {
			routeBetweenTwoPickedPointsIsSteppedThrough();
		}
		RouteNavigator route = app.route;
		// Centres the map exactly on the route's first point, so the nearest step found must be
		// the start, -1, rather than step 0.
		App.mapCanvas.setMapAtDefault(App.mapCanvas.getZoom(), route.segments[0].xs[0], route.segments[0].ys[0]);
		route.selectNearestStep();
		assertEquals(-1, route.currentIndex);
	}
}
