package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Plain data for one menu entry, with its icon and position.
 */
final class MenuItem {
	Image icon;
	String label;
	String url;
	byte[] data;
	boolean selected;
	int x;
	int y;
}
