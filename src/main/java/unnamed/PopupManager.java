/*
 * Shows one map object's label in a shared popup list and lays it out again only when the
 * position, label or priority differs from the copy kept of the last object. Kinds 0 and 3 also
 * schedule event 22 five seconds later. Drawing and hiding act only while the list is laid out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PopupManager {

	static RichTextList popupScreen;
	private static MapObject currentPopup;


	static {
		popupScreen = new RichTextList();

	}


	public static void showPopup(final MapObject obj) {
		showPopupTyped(obj, false);
	}

	public static void showPopupTyped(final MapObject obj, boolean isMapObject) {
		if (obj == null) {
			hidePopup();
			return;
		}

		if ((currentPopup == null) || (obj.screenX != currentPopup.screenX) || (obj.screenY != currentPopup.screenY) || !obj.label.equals(currentPopup.label) || (obj.priority != currentPopup.priority)) {
			currentPopup = new MapObject(obj);
			byte kind = (byte) (isMapObject ? 13 : 12);
			// Kinds 1, 2 and 3 override the style that isMapObject chose.
			if (obj.kind == 2 || obj.kind == 3 || obj.kind == 1) {
				kind = 14;
			}
			popupScreen.layout("", new String[] {obj.label}, true, kind, 7, (byte) 1, 0, -1, 3);
			
			if (obj.kind == 0 || obj.kind == 3) {
				EventScheduler.getInstance().scheduleOnce((byte) 22, 5000);
			}
		}
	}

	public static void drawPopup(final Graphics g) {
		if (popupScreen.laidOut) {
			popupScreen.paint(g);
		}
	}

	public static void hidePopup() {
		if (popupScreen.laidOut) {
			popupScreen.reset(0);
		}
		currentPopup = null;
	}
}
