/*
 * Keeps one lazily created shared text list for a single message; clearing drops it, so the next
 * message starts fresh.
 */
package unnamed;

public final class MessageBox {

	static RichTextList messageScreen;


	public static void showMessage(final String text) {
		if (messageScreen == null) {
			messageScreen = new RichTextList();
		}
		messageScreen.layout("", new String[] {text}, false, (byte) 2, 7, (byte) 5, 4, -1);
	}

	public static void clearMessage() {
		messageScreen = null;
	}
}
