/*
 * Drives one phone app, started once for all tests, against the local map server that Phone holds.
 * It presses keys, shows screens and then checks the app's static state and the server's counters.
 * All tests share that app and its static fields. JUnit runs them in no fixed order, so a test
 * that stops the server must start it again before it ends.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.io.SocketConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import server.MapServer;

/**
 * Start-up: the probe, the start-up reply and its news, links opened in the phone's browser, the
 * usage log and a lost connection.
 */
public class StartupTest {
	static App app;

	@BeforeClass
	public static void start() throws Exception {
		app = Phone.start(null);
	}

	@Test
	public void startUpReplyShowsNewsAndOpensLinks() throws Exception {
		assertEquals(1, App.connectionState);
		assertEquals(32, App.uuid.length());
		assertEquals(50, App.state);
		assertTrue(app.list.itemTexts[0].startsWith("Добавлены карты"));
		// FIRE on the start-up screen opens the banner's action link, which the server builds from
		// its own base address plus /partner/.
		assertEquals("http://localhost:8777/partner/", Phone.opened(Phone.FIRE));
		assertEquals(1, App.state);
		// Menu, "Помощь"; menu, "Сайт".
		assertEquals("http://localhost:8777/help/", Phone.opened(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE));
		assertEquals("http://localhost:8777/", Phone.opened(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.FIRE));
	}

	@Test
	public void titlesOfScreensShownAreUploaded() throws Exception {
		assertNotNull(App.statusPanel.actionLog);
		for (int i = 0; i < 10; i++) {
			app.showScreen(13);
			app.showScreen(1);
		}
		Phone.waitIdle();
		// Twenty screen changes must yield at least 128 bytes of usage log, counted by the server
		// after it inflates each gzip upload.
		assertTrue(Phone.server.loggedBytes() >= 128);
	}

	@Test
	public void cancelledProbeClosesItsSocket() throws Exception {
		SocketLoader probe = new SocketLoader(app);
		// Cancelled before run, the probe must still leave its private socket closed; any use of
		// the socket must then throw IOException.
		probe.cancel();
		probe.run();
		Field socket = SocketLoader.class.getDeclaredField("socket");
		socket.setAccessible(true);
		try {
			((SocketConnection) socket.get(probe)).getPort();
			fail("the socket is still open");
		} catch (IOException closed) {
		}
	}

	@Test
	public void postWithoutParametersGetsItsReply() throws Exception {
		PrioritizedItem check = new PrioritizedItem((byte) 0, null, "http://localhost:8777/checkcon.dat");
		check.mode = 2;
		App.network.send(check);
		// The reply is awaited before the network-error flag is read.
		Phone.waitIdle();
		assertFalse(App.networkError);
	}

	@Test
	public void packagedResourceIsReadWhole() throws Exception {
		// Object's resources are here those of the JDK's base module; this one takes several 4096-byte reads.
		String name = "/java/lang/String.class";
		InputStream in = Object.class.getResourceAsStream(name);
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			whole.write(b);
		}
		// More than three 4096-byte reads' worth, so a reader that stopped after its first read
		// would fail the comparison below.
		assertTrue(whole.size() > 3 * 4096);
		// Compared whole, not shown: the bytes are binary.
		assertTrue(new String(whole.toByteArray()).trim().equals(StringUtil.readResource(name)));
	}

	@Test
	public void lostConnectionShowsNetworkError() throws Exception {
		Phone.server.stop();
		try {
			app.showScreen(1);
			Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
			Phone.waitIdle();
			assertTrue(App.networkError);
			Field panel = StatusPanel.class.getDeclaredField("panel");
			panel.setAccessible(true);
			// The status panel's private list is read by reflection; its first item must be the
			// network-error text.
			assertEquals("Ошибка сети", ((RichTextList) panel.get(App.statusPanel)).itemTexts[0]);
		} finally {
			// Restarted on the same ports, so tests run after this one still find a server.
			Phone.server = MapServer.start(8777, 7777);
		}
	}
}
