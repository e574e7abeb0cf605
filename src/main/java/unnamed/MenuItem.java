package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One club: id, version, name, icon and whether its members are shown.
 */
final class MenuItem {
	Image icon;
	String name;
	String imageKey;
	byte[] iconData = new byte[0];
	boolean selected;
	int id;
	int version;
}
