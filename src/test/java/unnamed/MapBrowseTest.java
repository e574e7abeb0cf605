package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Browsing the map: tiles, scrolling, zooming, another map, layers, traffic and the map list.
 */
public class MapBrowseTest extends OnTheMap {

	/**
	 * True when the tile under the middle of the screen is drawn, not the empty placeholder.
	 */
	private static void waitForTile() throws Exception {
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Image screen = Image.createImage(App.screenWidth, App.screenHeight);
				App.mapCanvas.paint(screen.getGraphics());
				int[] pixel = new int[1];
				int[] empty = new int[1];
				screen.getRGB(pixel, 0, 1, (App.screenWidth >> 1) + 10, (App.screenHeight >> 1) + 10, 1, 1);
				MapView.emptyTile.getRGB(empty, 0, 1, 5, 5, 1, 1);
				return pixel[0] != empty[0];
			}
		});
	}

	@Test
	public void scrollZoomMapsLayersAndTraffic() throws Exception {
		MapView map = App.mapCanvas;
		assertEquals(2000, map.getCurrentMapId());
		waitForTile();

		long x = map.getViewOrigin().start;
		app.keyPressed(Phone.RIGHT);
		Thread.sleep(1500);
		app.keyReleased(Phone.RIGHT);
		Thread.sleep(500);
		assertTrue(map.getViewOrigin().start > x + 128);
		waitForTile();

		int zoom = map.getZoom();
		Range center = map.getCenterPoint();
		Phone.keys('5');
		Thread.sleep(1200);
		assertEquals(zoom - 1, map.getZoom());
		// Zooming in keeps the place under the crosshair.
		assertEquals(center.start, map.getCenterPoint().start, 1 << map.getZoom());
		assertEquals(center.end, map.getCenterPoint().end, 1 << map.getZoom());
		waitForTile();

		Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals(2001, map.getCurrentMapId());
		// The chosen map opens at its own open position and zoom, not at the old pixel place.
		assertEquals(10, map.getZoom());
		assertEquals(2097152, map.getCenterPoint().start, 1 << 10);
		assertEquals(2097152, map.getCenterPoint().end, 1 << 10);
		waitForTile();

		Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals(2, map.getLayerMask());
		waitForTile();

		Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
		assertTrue(map.isOverlayEnabled());
		Thread.sleep(1500);
		// Traffic tiles are drawn over the base tiles.
		Image screen = Image.createImage(App.screenWidth, App.screenHeight);
		assertTrue(map.paint(screen.getGraphics()));
		// The layers menu shows the traffic level that was asked for when traffic was turned on.
		Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		String layers = "";
		for (int i = 0; i < app.list.itemTexts.length; i++) {
			layers += app.list.itemTexts[i];
		}
		assertTrue(layers, layers.contains(" балл."));
		Phone.keys(Phone.RIGHT_SOFT);
	}

	/**
	 * A second downloader, beside the map's own, fetches a tile whose connection ends early and a
	 * visible tile whose address answers an error.
	 */
	@Test
	public void failedTilesAreNeitherTakenNorQueuedTwice() throws Exception {
		Constructor<TileDownloader> make = TileDownloader.class.getDeclaredConstructor(MapView.class);
		make.setAccessible(true);
		final TileDownloader tiles = make.newInstance(App.mapCanvas);
		final ServerSocket cut = new ServerSocket(0);
		new Thread() {
			public void run() {
				try (Socket client = cut.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
					while (request.readLine().length() > 0) {
					}
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes("ISO-8859-1"));
				} catch (Exception e) {
				}
			}
		}.start();
		Method download = TileDownloader.class.getDeclaredMethod("download", String.class);
		download.setAccessible(true);
		App.networkError = false;
		assertNull(download.invoke(tiles, "http://localhost:" + cut.getLocalPort() + "/"));
		cut.close();

		MapView map = App.mapCanvas;
		PrioritizedItem tile = new PrioritizedItem(App.instance);
		tile.offset = (int) (map.getViewOrigin().start >>> 7);
		tile.length = (int) (map.getViewOrigin().end >>> 7);
		tile.retries = map.getCurrentIndex();
		tile.errors = map.getLayerMask();
		// The usage log address answers a GET with 405.
		tile.label = "http://localhost:8777/actionlog/";
		tiles.enqueue(tile);
		Field queue = TileDownloader.class.getDeclaredField("queue");
		queue.setAccessible(true);
		final Vector queued = (Vector) queue.get(tiles);
		new Thread(tiles).start();
		try {
			// Tried a few times, then dropped.
			Phone.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return queued.isEmpty();
				}
			});
		} finally {
			tiles.stop();
		}
	}

	@Test
	public void mapListComesFromTheServerAndUpdatesAgain() throws Exception {
		assertEquals(3, App.mapCanvas.getMapNames().length);
		assertEquals(1700000000L, MapView.readVersion());
		InputStream in = new URL("http://localhost:8777/maps/").openStream();
		byte[] list = new byte[100000];
		int length = 0;
		for (int read; (read = in.read(list, length, list.length - length)) > 0; length += read) {
		}
		byte[] gzip = new byte[length];
		System.arraycopy(list, 0, gzip, 0, length);
		// A second update in one run is inflated like the first.
		assertFalse(App.mapCanvas.applyMapData(gzip));
		assertFalse(App.mapCanvas.applyMapData(gzip));
	}

	@Test
	public void boxesTouchingAtAnEdgeOrCornerIntersect() {
		assertTrue(Geometry.intersects(0, 0, 10, 10, 10, 10, 20, 20));
		assertTrue(Geometry.intersects(0, 0, 10, 10, 5, 5, 5, 5));
		assertFalse(Geometry.intersects(0, 0, 10, 10, 11, 0, 20, 10));
		assertFalse(Geometry.intersects(0, 0, 10, 10, 0, 11, 10, 20));
		assertEquals(5, Geometry.distance(0, 0, 3, 4));
		assertEquals(-1, Geometry.distance(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE));
	}

	@Test
	public void everyTileOfAViewHasItsOwnCell() throws Exception {
		java.lang.reflect.Field grid = MapView.class.getDeclaredField("tileGrid");
		grid.setAccessible(true);
		int width = App.screenWidth;
		try {
			// 224 pixels can show parts of three tiles.
			App.screenWidth = 224;
			App.mapCanvas.updateLayout(true);
			assertEquals(3, ((TileGrid) grid.get(App.mapCanvas)).columns);
			// The new, empty grids are filled again at the same place.
			waitForTile();
		} finally {
			App.screenWidth = width;
			App.mapCanvas.updateLayout(true);
		}
	}

	@Test
	public void unknownImageIsNull() {
		assertNull(FontRenderer.imageLoader.getImage("none"));
		// Text naming it is still drawn, the image left out.
		FontRenderer.drawText(Image.createImage(100, 20).getGraphics(), "a\u0003none\u0003b", 0, 0, 0);
	}

	@Test
	public void tagsInAngleBracketsMeasureLikeTheirMarks() {
		FontRenderer.imageLoader.putImage(Image.createImage(16, 16), "square");
		assertEquals(FontRenderer.measureText("\u0001a\u0001\u0002ff0000b\u0002\u0003square\u0003c", (byte) 0),
				FontRenderer.measureText("<b>a</b><color=ff0000>b</color><image=square>c", (byte) 0));
	}
}
