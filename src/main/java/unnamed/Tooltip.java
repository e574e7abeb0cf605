package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A route step button drawn as a balloon above the soft keys: "Назад" on the left, "Вперед" on
 * the right.
 */
final class Tooltip {
	boolean visible;
	int balloonHeight;
	/** Top edge of the balloon on the screen. */
	int top;
	private final String label;
	private final boolean isBack;

	Tooltip(RouteNavigator owner, String label, boolean isBack) {
		this.label = label;
		this.isBack = isBack;
		balloonHeight = FontRenderer.lineHeight() + 4;
		// Uses the same formula as paint, so top is usable before the first paint.
		top = TitleBar.bottomY - (App.screenWidth >> 5) - balloonHeight;
	}

	void paint(Graphics graphics) {
		// 1/32 of the screen width, for example 7 pixels on a 240-pixel screen.
		int margin = App.screenWidth >> 5;
		// 4 pixels of padding on each side, matching the text drawn at x + 4.
		int width = FontRenderer.textWidth(label) + 8;
		int x = isBack ? margin : App.screenWidth - margin - width;
		// Recomputed on every paint so that it follows the current TitleBar.bottomY.
		top = TitleBar.bottomY - margin - balloonHeight;
		graphics.setColor(16777215);
		graphics.fillRoundRect(x, top, width, balloonHeight, 8, 8);
		graphics.setColor(15615);
		graphics.drawRoundRect(x, top, width, balloonHeight, 8, 8);
		FontRenderer.drawText(graphics, label, x + 4, top + 2, 0);
	}
}
