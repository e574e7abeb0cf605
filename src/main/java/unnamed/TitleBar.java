/*
 * Lays out and draws the screen header, keeping all state in static fields. The constructor
 * derives the header height and text margin from RichTextList.lineHeight, and initHeader loads the
 * header image once and sets App's header height and content top. setText trims each given line,
 * fits it to half the screen width through fitLine, stores its text and width, and then recomputes
 * where the bottom line goes. drawHeader paints the image centered on white, and drawFrame draws a
 * bordered filled box.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleBar {
	
	public static String topText, bottomText;
	public static boolean hasTopText, hasBottomText;
	public static int bottomX, bottomY;
	public static int topTextWidth, bottomTextWidth;

	public static int headerBottom;
	public static int textMargin;

	public TitleBar() {
		// With lineHeight 20, headerBottom is 23 and both textMargin and RichTextList.gap are 4.
		TitleBar.headerBottom = (RichTextList.lineHeight + 4 - 1);
		RichTextList.gap = (TitleBar.textMargin = RichTextList.lineHeight * 2 / 10);
		initHeader();
	}

	public static void initHeader() {
		// If the image cannot be loaded, the App header fields and text positions keep their
		// earlier values.
		try {
			if (RichTextList.headerImage == null) {
				RichTextList.headerImage = Image.createImage("/header.png");
			}
			RichTextList.headerImageHeight = RichTextList.headerImage.getHeight();
			App.headerHeight = ((short)RichTextList.headerImage.getHeight());
			App.contentTop = ((short)(headerBottom + 1));
			// Passing two nulls keeps both lines and only recomputes positions.
			setText(null, null);
		} catch (IOException e) {}
	}


	public static void setText(String upperText, String lowerText) {
		// Null keeps the earlier text; a blank string clears hasTopText but still stores an empty
		// line.
		if (upperText != null) {
			hasTopText = (!upperText.trim().equals(""));
			fitLine(upperText.trim(), true);
		}
		if (lowerText != null) {
			hasBottomText = (!lowerText.trim().equals(""));
			fitLine(lowerText.trim(), false);
		}

		headerBottom = (RichTextList.lineHeight + 4 - 1);
		bottomY = (App.contentBottom - headerBottom);
		// The bottom line is right-aligned 4 px from the edge: screen 240 and text width 60 give x
		// 176.
		bottomX = (App.screenWidth - bottomTextWidth - 4);
	}

	// Shortens the text to half the screen width; a cut word loses trailing vowels and gets a dot.
	private static void fitLine(String text, boolean isUpper) {
		boolean fitted = false;
		int textWidth = FontRenderer.textWidth(text) + 2 * textMargin;
		StringBuffer adjusted = new StringBuffer(text);
		int maxWidth = App.screenWidth >> 1;

		// Each pass removes one character and measures again with a dot appended, so the shortened
		// text still fits once the dot is added.
		for (; textWidth > maxWidth; textWidth = FontRenderer.textWidth(adjusted.toString() + ".") + 2 * textMargin) {
			adjusted.deleteCharAt(adjusted.length() - 1);
			fitted = true;
		}

		if (fitted) {
			int lastIdx = adjusted.length() - 1;

			if (adjusted.charAt(lastIdx) != ' ') {
				boolean addDot = true;

				// Listed trailing vowels are stripped from the cut word. A letter standing alone
				// after a space is removed as well, and no dot is added: "ab c" becomes "ab".
				while (adjusted.charAt(lastIdx) == 'а' || adjusted.charAt(lastIdx) == 'и' || adjusted.charAt(lastIdx) == 'е' || adjusted.charAt(lastIdx) == 'о' || adjusted.charAt(lastIdx) == 'я' || adjusted.charAt(lastIdx) == 'у' || adjusted.charAt(lastIdx) == 'ю' || adjusted.charAt(lastIdx) == 'ы' || adjusted.charAt(lastIdx) == 'э' || adjusted.charAt(lastIdx - 1) == ' ') {
					if (adjusted.charAt(lastIdx - 1) == ' ') {
						addDot = false;
					}
					adjusted.deleteCharAt(lastIdx);
					lastIdx = adjusted.length() - 1;
				}

				if (addDot) {
					text = adjusted.toString() + ".";
				} else {
					text = adjusted.toString().trim();
				}
			} else {
				// The cut ended on a space, so trailing spaces are removed and no dot is added.
				for (lastIdx = adjusted.length() - 1; adjusted.charAt(lastIdx) == ' '; lastIdx = adjusted.length() - 1) {
					adjusted.deleteCharAt(lastIdx);
				}

				text = adjusted.toString();
			}

			// The width is measured again so that the stored width matches the final text.
			textWidth = FontRenderer.textWidth(text) + 2 * textMargin;
		}

		if (isUpper) {
			topText = text;
			topTextWidth = textWidth;
		} else {
			bottomText = text;
			bottomTextWidth = textWidth;
		}
	}

	public static void drawFrame(final Graphics graphics, final int left, final int top, final int width, final int height) {
		graphics.setColor(0);
		// The box is layered as an outline shifted one pixel left, an inner outline, a filled
		// interior and a one-pixel strip on the right edge.
		graphics.drawRect(left - 1, top, width + 1, height);
		graphics.setColor(13104541);
		graphics.drawRect(left, top + 1, width - 1, height);
		graphics.setColor(39168);
		graphics.fillRect(left + 1, top + 2, width - 1, height - 1);
		graphics.setColor(20480);
		graphics.fillRect(left + width - 1, top + 1, 1, height);
	}

	public static void drawHeader(final Graphics graphics) {
		graphics.setColor(16777215);
		if (App.screen != 20) {
			graphics.fillRect(0, 0, App.screenWidth, RichTextList.headerImage.getHeight());
			// Subtraction binds tighter than the shift, so x is (screen width minus image width) /
			// 2; anchor 20 is TOP | LEFT.
			graphics.drawImage(RichTextList.headerImage, App.screenWidth - RichTextList.headerImage.getWidth() >> 1, 0, 20);
		}
	}
}
