package unnamed;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Clubs: signing in with the encrypted credentials, the club list, members on the map, log out.
 */
public class ClubTest extends OnTheMap {

	private static void signIn(String login, String password) throws Exception {
		MessageBox.clearMessage();
		// Six steps down the menu reach the clubs entry, the same path as the log-out below.
		Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(143, App.state);
		Phone.type(login);
		// Moves from the login field to the password field.
		Phone.keys(Phone.DOWN);
		Phone.type(password);
		Phone.keys(Phone.LEFT_SOFT);
		// Lets the sign-in request and its reply finish before the caller checks.
		Phone.waitIdle();
	}

	@Test
	public void signInShowsMembersOnTheMapUntilLogOut() throws Exception {
		signIn("demo", "demo");
		ClubManager clubs = ClubManager.getInstance();
		assertTrue(clubs.hasToken());
		assertFalse(clubs.isRequestPending());
		assertEquals(4, clubs.getClubNames().length);
		assertEquals("Велосипедисты", clubs.getClubNames()[2]);
		MapObject[] members = App.mapCanvas.overlay.entries[3];
		assertEquals(1, members.length);
		// The signed-in user, with the "me" icon; a tag that names no club number is dropped.
		assertEquals(0, members[0].iconIndex);
		assertEquals("Я ", members[0].label);
		assertEquals(3, members[0].kind);

		// Menu, "Клубы", "Выйти".
		Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		// Logging out drops the manager and clears the member markers.
		assertFalse(ClubManager.hasInstance());
		assertEquals(0, App.mapCanvas.overlay.entries[3].length);
	}

	/**
	 * The sign-in form on a screen too low for it, scrolled down to the password, as painted.
	 */
	private static int[] scrolledSignIn(String login, String password) {
		int height = App.screenHeight;
		try {
			// An 80-pixel height forces the form to scroll. The real height is restored in finally
			// so later tests are unaffected.
			App.screenHeight = 80;
			RichTextList form = new RichTextList();
			form.fieldTexts = new String[] {login, password};
			form.fieldIndex = 1;
			form.layout("Вход", new String[] {"Логин", "<input>", "Пароль", "<password>"}, false, (byte) 8, 0, (byte) 1, 1, -1);
			assertTrue(form.scrollable);
			form.updateScrollBar(2, true);
			Image screen = Image.createImage(App.screenWidth, App.screenHeight);
			form.paint(screen.getGraphics());
			int[] pixels = new int[App.screenWidth * App.screenHeight];
			screen.getRGB(pixels, 0, App.screenWidth, 0, 0, App.screenWidth, App.screenHeight);
			return pixels;
		} finally {
			App.screenHeight = height;
		}
	}

	@Test
	public void scrolledPasswordShowsAStarPerLetter() {
		// The same two stars whatever its letters and whatever the login scrolled away.
		assertArrayEquals(scrolledSignIn("x", "ab"), scrolledSignIn("xyz", "ba"));
		assertFalse(Arrays.equals(scrolledSignIn("x", "ab"), scrolledSignIn("x", "abc")));
	}

	private static void clubs(String club) throws Exception {
		// The club is wrapped in a clubs reply, as the server would send it.
		ClubManager.getInstance().handleClubsResponse(("<clubs token_result=\"2\">" + club + "</clubs>").getBytes("windows-1251"));
	}

	@Test
	public void clubWithoutAnIconIsStoredAndTakesItsIconLater() throws Exception {
		// Saving after a sign-in is barred here by the hidden password key, so the replies are handed in.
		clubs("<club version=\"1\" name=\"Пешеходы\"/>");
		// A fresh instance reloads from storage, so seeing the name proves the club was saved
		// without an icon.
		ClubManager.destroy();
		assertEquals("Пешеходы", ClubManager.getInstance().getClubNames()[1]);
		// The club comes again, newer and with its icon.
		String icon = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("src/main/resources/status_uc.png")));
		clubs("<club version=\"2\" name=\"Ходоки\"><icon>" + icon + "</icon></club>");
		assertEquals("Ходоки", ClubManager.getInstance().getClubNames()[1]);
		// No manager is left behind for other tests.
		ClubManager.destroy();
	}

	@Test
	public void emptyLoginIsRefused() throws Exception {
		signIn("", "demo");
		assertFalse(ClubManager.getInstance().hasToken());
		// No request was sent for the empty login.
		assertFalse(ClubManager.getInstance().isRequestPending());
		assertEquals("Ошибка входа", MessageBox.messageScreen.itemTexts[0]);
		ClubManager.destroy();
	}

	@Test
	public void credentialsDecryptWithTheMatchingPrivateKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 512-bit modulus gives 64-byte blocks.
		generator.initialize(512);
		java.security.KeyPair pair = generator.generateKeyPair();
		BigInteger modulus = ((RSAPublicKey) pair.getPublic()).getModulus();
		ChunkedEncoder encoder = new ChunkedEncoder();
		encoder.secondKey = new BigInteger(modulus.toString(16), 16);
		encoder.firstKey = new BigInteger(((RSAPublicKey) pair.getPublic()).getPublicExponent().toString(16), 16);
		// Longer than one chunk of a 512-bit key.
		String text = "<credentials login=\"демо\" password=\"пароль-0123456789-abcdefghijklmnopqrstuvwxyz\"/>";
		byte[] encrypted = encoder.encode(text);
		int block = 64;
		// The output must be whole blocks only.
		assertEquals(0, encrypted.length % block);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < encrypted.length; i += block) {
			byte[] chunk = new byte[block];
			System.arraycopy(encrypted, i, chunk, 0, block);
			// toByteArray drops leading zero bytes, so the first byte left must be the 1 checked
			// next.
			byte[] decrypted = new BigInteger(1, chunk).modPow(((RSAPrivateKey) pair.getPrivate()).getPrivateExponent(), modulus).toByteArray();
			assertEquals(1, decrypted[0]);
			// The bytes after the 1 of each block join up to the UTF-8 text.
			bytes.write(decrypted, 1, decrypted.length - 1);
		}
		assertEquals(text, new String(bytes.toByteArray(), "UTF-8"));
	}
}
