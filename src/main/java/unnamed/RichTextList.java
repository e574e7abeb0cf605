package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RichTextList {
	/** Компонент размещён и готов к отрисовке. */
	public boolean laidOut;
	public static int headerImageHeight;
	static Image headerImage;
	public byte kind;
	private byte align;
	private int maxTextWidth;
	private int layoutMode;
	private int padding;
	private int width;
	private int height;
	private int posX;
	public int posY;
	public String[] itemTexts;
	public int[] itemBackgrounds;
	private int visibleRows;
	private int lastRow;
	public boolean scrollable;
	public int scrollOffset;
	private int baseY;
	/** Отступ от границ списка. */
	private int inset = 1;
	private int[] textX;
	private int[] itemY;
	private int[] rowHeights;
	private int titleX;
	private int titleY;
	public static int lineHeight;
	static int gap;
	private boolean hasTitle;
	private String labelText;
	private int titleRows;
	private static int scrollBarWidth = 4;
	/** Длина рабочей области полосы прокрутки. */
	private int scrollBarLength;
	private int thumbLength;
	private int scrollBarX;
	private int scrollBarY;
	private int thumbOffset;
	private int[] itemCodes;
	private int[] itemSpans;
	/** Ряд выделенного элемента (начало с 0). */
	public int selected;
	public int auxValue;
	public int keyCode;
	/** Ряд первого выделяемого элемента (начало с 0). */
	public int firstSelectable;
	private int focusIndex;
	public int pendingIndex;
	private int[] itemIcons;
	public static Image shortcutStrip;
	public static int iconFrame;
	public static int iconY;
	private static int iconSpace;
	public boolean editing;
	private boolean keyHeld;
	private int indent;
	private int cursorItem;
	/** Номера рядов полей ввода в контенте. */
	private int[] fieldIndices;
	/** Общая ширина полей ввода. */
	private int textWidth;
	public int charSet;
	private int hiddenCount;
	private int charIndex;
	private int charKey;
	public static boolean alignRight = false;
	public String[] fieldTexts;
	/** Ограничители длины полей ввода. */
	public int[] fieldMaxLengths;
	/** Номер поля ввода для редактирования (начало с 0). */
	public int fieldIndex;
	private long lastTouchTime;
	/** Указатель позиции каретки в строке. */
	public int[] caretPos;
	private int[] fieldScroll;
	private int[] fieldEnd;
	public String userText;
	private static Image arrowImage;
	private int scrollDirection;
	/** Чекбокс активирован. */
	public boolean checked = false;
	private int parsePos;

	public RichTextList() {
		scrollDirection = 0;
		laidOut = false;
		layoutMode = 0;
		lineHeight = FontRenderer.lineHeight();
		width = App.screenWidth;
		height = App.screenHeight - lineHeight;
		posX = 0;
		posY = 0;
		hiddenCount = 0;
		itemTexts = new String[0];
		labelText = "";
		titleRows = 0;
		itemBackgrounds = new int[1];
		itemBackgrounds[0] = 0;
		textX = new int[1];
		itemY = new int[1];
		rowHeights = new int[1];
		titleX = 0;
		titleY = 0;
		itemCodes = new int[1];
		itemSpans = new int[1];
		itemIcons = new int[1];
		visibleRows = 0;
		lastRow = 0;
		scrollable = false;
		scrollOffset = 0;
		scrollBarX = 0;
		scrollBarY = 0;
		selected = -1;
		keyCode = -1;
		firstSelectable = -1;
		pendingIndex = -1;
		focusIndex = -1;
		if (shortcutStrip == null) {
			try {
				iconFrame = (shortcutStrip = Image.createImage("/shortcut.png")).getHeight() / 15;
				iconY = (lineHeight - iconFrame + 1 >> 1) + 1;
				iconSpace = shortcutStrip.getWidth() + 2;
			} catch (IOException e_0) {
			}
		}
		cursorItem = -1;
		fieldIndices = new int[1];
		fieldIndices[0] = -1;
		charSet = 0;
		charIndex = -1;
		charKey = -1;
		editing = false;
		fieldTexts = new String[0];
		fieldMaxLengths = new int[0];
		fieldIndex = -1;
		textWidth = 0;
		fieldScroll = new int[0];
		fieldEnd = new int[0];
		caretPos = new int[0];
		try {
			if (arrowImage == null) {
				arrowImage = Image.createImage("/triangle.png");
			}
		} catch (IOException e_1) {
		}
	}

	public final void reset(final int resetKind) {
		laidOut = false;
		indent = 0;
		firstSelectable = -1;
		focusIndex = -1;
		keyCode = -1;
		if (resetKind != 3) {
			scrollOffset = 0;
			selected = -1;
			cursorItem = -1;
		} else {
			charSet = 0;
		}
		fieldIndices = new int[1];
		fieldIndices[0] = -1;
		charIndex = -1;
		charKey = -1;
		editing = false;
		if (resetKind == 0 || resetKind == 4) {
			charSet = 0;
			fieldTexts = new String[0];
			fieldMaxLengths = new int[0];
			fieldIndex = -1;
			caretPos = new int[0];
			fieldScroll = new int[0];
			fieldEnd = new int[0];
		} else if (resetKind == 1) {
			charSet = 0;
		} else if (resetKind == 2) {
			caretPos = new int[0];
			fieldEnd = new int[0];
			fieldScroll = new int[0];
		}
		lastTouchTime = 0L;
		keyHeld = false;
		hiddenCount = 0;
		itemTexts = new String[0];
		labelText = "";
		titleRows = 0;
		itemBackgrounds = new int[1];
		itemBackgrounds[0] = 0;
		textX = new int[1];
		itemY = new int[1];
		rowHeights = new int[1];
		titleX = 0;
		titleY = 0;
		itemCodes = new int[1];
		itemSpans = new int[1];
		itemIcons = new int[1];
		visibleRows = 0;
		lastRow = 0;
		scrollable = false;
	}

	public final int applyScroll() {
		if (App.state != 1 && App.state != 111
				&& kind != 0 && kind != 8 && kind != 10) {
			if (scrollDirection != 1) {
				scrollDirection = 1;
				posY += headerImageHeight;
				baseY += headerImageHeight;
				for (int idx = 0; idx < itemY.length; idx++)
					itemY[idx] += headerImageHeight;
			}
		} else {
			if (scrollDirection != -1) {
				scrollDirection = -1;
				posY -= headerImageHeight;
				baseY -= headerImageHeight;
				for (int idx = 0; idx < itemY.length; idx++)
					itemY[idx] -= headerImageHeight;
			}
		}
		return scrollDirection * headerImageHeight;
	}

	public final void layout(final String title, final String[] items,
			final boolean centered, final byte kind, final int layoutMode,
			final byte align, final int resetKind, final int selectIndex) {
		layout(title, items, centered, kind, layoutMode, align, resetKind,
				selectIndex, Integer.MAX_VALUE);
	}

	/**
	 * Разбирает содержимое и рассчитывает размеры и положение компонента.
	 */
	public final void layout(final String title, final String[] items,
			final boolean centered, final byte kind, final int layoutMode,
			final byte align, final int resetKind, final int selectIndex,
			final int maxRows) {
		if (App.statusPanel.actionLog != null && !title.equals("")) {
			App.statusPanel.actionLog.post((byte) 7, title);
		}
		this.layoutMode = layoutMode;
		this.kind = kind;
		this.align = align;
		reset(resetKind);
		final int bottom = App.screenHeight - TitleBar.headerBottom - 1;
		int topShift = 0;
		if (App.state != 1 && this.kind != 0 && App.state != 111 && this.kind != 8 && this.kind != 10
				|| this.kind == 12 || this.kind == 13 || this.kind == 14) {
			topShift = headerImageHeight;
			scrollDirection = 1;
		}
		width = App.screenWidth;
		height = bottom - topShift;
		int contentY = inset;
		padding = 0;
		posX = 0;
		posY = topShift;
		if (this.kind == 11 || this.kind == 4) {
			posY += 8;
		}
		if (this.layoutMode == 5 || this.layoutMode == 4 || this.layoutMode == 7 || this.layoutMode == 1) {
			padding = App.screenWidth >> 5;
			if (this.kind == 12 || this.kind == 13 || this.kind == 14) {
				padding = 10;
			}
			width -= 2 * padding;
		}
		if (this.layoutMode == 1 || this.layoutMode == 4 || this.layoutMode == 5 || this.layoutMode == 7
				|| this.layoutMode != 5 && this.layoutMode != 7) {
			height -= 2 * padding;
		}
		try {
			parseItems(title, items, maxRows);
		} catch (OutOfMemoryError memoryError) {
			App.instance.showScreen(62);
			return;
		} catch (Throwable throwable) {
			App.instance.showScreen(61);
			return;
		}
		if (cursorItem != -1) {
			height -= 9;
		}
		if (selectIndex != -1) {
			final int lastIndex = selectIndex >= itemSpans.length ? itemSpans.length - 1 : selectIndex;
			selected = 0;
			// Spans are kept per row, so each item is stepped over from its first row.
			for (int idx = 0; idx < lastIndex && selected + itemSpans[selected] < itemSpans.length; idx++) {
				selected += itemSpans[selected];
			}
			final int count = itemTexts.length;
			int idx = 0;
			while (idx < count) {
				itemBackgrounds[idx] = 0;
				if (idx != selected) {
					idx++;
					continue;
				}
				for (int row = selected; row < selected + itemSpans[selected]; row++) {
					itemBackgrounds[row] = 16777215;
				}
				break;
			}
			updateScrollBar(App.initialScroll, true);
			focusIndex = selected;
		}
		if (this.align == 0 && (this.layoutMode == 1 || this.layoutMode == 4 || this.layoutMode == 5 || this.layoutMode == 7)) {
			int top = topShift;
			int free;
			if ((free = bottom - height - topShift >> 1) > 0) {
				top += free;
			}
			visibleRows = (height - top + posY + padding - contentY) / lineHeight;
		} else {
			visibleRows = height / lineHeight;
		}
		visibleRows -= hasTitle ? 1 : 0;
		if (this.kind == 12 || this.kind == 14 || this.kind == 13) {
			visibleRows = ((App.screenHeight >> 1) - posY - (inset << 1)) / lineHeight - 1;
			visibleRows -= hasTitle ? 1 : 0;
			if (visibleRows < 1) {
				visibleRows = 1;
			}
		}
		lastRow = visibleRows - 1;
		if (firstSelectable >= 0) {
			lastRow -= firstSelectable;
		}
		if (itemTexts.length < visibleRows) {
			visibleRows = itemTexts.length;
		}
		scrollable = visibleRows < itemTexts.length;
		textX = new int[itemTexts.length];
		if (scrollable) {
			int pageHeight = 0;
			for (int idx = 0; idx < visibleRows; idx++) {
				pageHeight += rowHeights[idx];
			}
			height = pageHeight + 2 * inset + titleRows * lineHeight;
			if (this.kind == 8) {
				height += lineHeight;
				for (int idx = 0; idx < fieldIndices.length; idx++) {
					if ((fieldIndices[idx] + 1) * lineHeight > pageHeight + 1) {
						hiddenCount = fieldIndices.length - idx;
						break;
					}
				}
			}
			if (cursorItem != -1) {
				height += 9;
			}
		}
		if (this.layoutMode == 3 || this.layoutMode == 5 || this.layoutMode == 7 || this.layoutMode == 6) {
			int pageHeight = 0;
			for (int idx = 0; idx < visibleRows; idx++) {
				pageHeight += rowHeights[idx];
			}
			height = pageHeight + 2 * inset + titleRows * lineHeight;
			if (cursorItem != -1) {
				height += 7;
			}
			int free;
			if ((free = bottom - topShift - height >> 1) > 0) {
				contentY += free;
				posY += free;
			}
		}
		if (this.layoutMode != 2 && this.layoutMode != 4 && this.layoutMode != 7 && this.layoutMode != 6) {
			boolean needsIcon = false;
			final int count = itemTexts.length;
			for (int idx = 0; idx < count; idx++) {
				if (FontRenderer.textWidth(itemTexts[idx]) > width && itemIcons[idx] != -1) {
					needsIcon = true;
					break;
				}
			}
			if (needsIcon) {
				width += iconSpace + gap + 1;
			}
		} else {
			computeWidth();
			posX = App.screenWidth - width >> 1;
		}
		if (this.align == 1 || this.align == 2 || this.align == 8) {
			posY = topShift;
			if (this.kind == 11 || this.kind == 4) {
				posY += 7;
			}
			contentY = inset;
			if (!hasTitle) {
				contentY--;
			}
		}
		if (this.align == 3 || this.align == 2 || this.align == 4) {
			posX = App.screenWidth - width;
		}
		if (this.align == 5 || this.align == 4 || this.align == 6) {
			posY = bottom - height;
			if (this.layoutMode == 5 || this.layoutMode == 7) {
				posY -= 2 * padding;
			}
			contentY = posY + inset - 1;
		}
		if (this.align == 7 || this.align == 6 || this.align == 8) {
			posX = 0;
		}
		if (this.layoutMode == 1 || this.layoutMode == 4 || this.layoutMode == 5 || this.layoutMode == 7) {
			posY += padding;
			contentY += padding;
		}
		if (this.layoutMode == 1 || this.layoutMode == 5) {
			posX += padding;
		}
		if (this.align == 0) {
			final int delta = posY - contentY;
			posY = topShift;
			int free;
			if ((free = bottom - height - topShift >> 1) > 0) {
				posY += free;
			}
			contentY = posY - delta;
			if (!hasTitle && this.kind != 11 && this.kind != 4) {
				contentY--;
			}
			posX = App.screenWidth - width >> 1;
		}
		final int count = textX.length;
		final int firstY = contentY + (hasTitle ? lineHeight : 0);
		for (int idx = 0; idx < count; idx++) {
			textX[idx] = inset + gap;
			if (this.kind == 0) {
				textX[idx]++;
			}
			if (centered) {
				textX[idx] += width - 2 * gap - 2 * inset - FontRenderer.textWidth(itemTexts[idx]) >> 1;
				if (scrollable) {
					textX[idx] -= scrollBarWidth >> 1;
				}
			}
			if (this.kind != 11 && this.kind != 4) {
				itemY[idx] += firstY;
			} else {
				itemY[idx] += firstY + 5 + 2;
			}
			if (this.align != 5 && this.align != 4 && this.align != 6) {
				itemY[idx] += topShift;
			}
			if (this.kind == 11 && this.align == 2) {
				itemY[idx]++;
			}
			if (cursorItem == -1 && !labelText.equals("")) {
				itemY[idx]--;
			}
			if (cursorItem != -1 && fieldIndices.length > 1 && !labelText.equals("")) {
				itemY[idx] -= 4;
			}
		}
		if (!labelText.equals("")) {
			titleX += (width - FontRenderer.measureText(labelText, (byte) 1) >> 1) - inset - 1;
			titleY = itemY[0] - lineHeight;
		}
		textWidth = width - (inset + padding << 1) + (padding << 1) - indent - 1;
		if (scrollable && this.kind == 8) {
			textWidth -= scrollBarWidth + 1;
		}
		if (scrollable) {
			updateScrollBar(0, true);
		}
		fieldScroll = new int[fieldTexts.length];
		fieldEnd = new int[fieldTexts.length];
		caretPos = new int[fieldTexts.length];
		if (fieldIndex != -1) {
			for (int idx = 0; idx < fieldTexts.length; idx++) {
				fieldEnd[idx] = fieldTexts[idx].length();
				if (!fieldTexts[idx].equals("")) {
					while (FontRenderer.textWidth(fieldTexts[idx].substring(fieldScroll[idx], fieldEnd[idx])) > textWidth - 2 * padding + 1) {
						fieldScroll[idx]++;
					}
				}
			}
			caretPos[fieldIndex] = fieldEnd[fieldIndex];
		}
		if (App.state == 13 || App.state == 21 || App.state == 23 || App.state == 61 || App.state == 45 || App.state == 46) {
			App.instance.onLayout();
		}
		baseY = posY;
		if (scrollable) {
			updateScrollBar(0, true);
		}
		laidOut = true;
	}

	/**
	 * Извещает компонент о необходимости переформировать свое содержимое.
	 */
	public final void invalidate() {
		laidOut = false;
	}

	/**
	 * Устанавливает текст у текущего поля ввода.
	 */
	public final void setFieldText(final String newText) {
		if (fieldTexts != null && fieldIndex >= 0
				&& fieldIndex < fieldTexts.length) {
			fieldTexts[fieldIndex] = newText;
		}
	}

	/**
	 * @return текст из текущего поля ввода.
	 */
	public final String getFieldText() {
		String result = null;
		if (fieldTexts != null && fieldIndex >= 0
				&& fieldIndex < fieldTexts.length) {
			commitPendingChar();
			result = fieldTexts[fieldIndex];
			if (charIndex != -1 && charKey != -1) {
				appendChar(0);
				charIndex = -1;
				charKey = -1;
				result = fieldTexts[fieldIndex];
			}
		}
		if (result == null)
			return "";
		return result;
	}

	private void commitPendingChar() {
		if (charIndex != -1 && charKey != -1) {
			appendChar(0);
			charIndex = -1;
			charKey = -1;
		}
	}

	/**
	 * @return 0 - элемент виден полностью, 1 - частично виден сверху,
	 *         2 - частично виден снизу, 3 - не виден.
	 */
	private int itemVisibility(final int rowOrdinal) {
		if (itemSpans[rowOrdinal] < 1)
			return 0;
		final int offset = hasTitle ? 1 : 0;
		final int skip = cursorItem <= 0 ? offset : offset + cursorItem;
		int rowStart;
		final int last = (rowStart = scrollOffset + skip) + visibleRows - skip - 1;
		final int rowEnd = rowOrdinal + itemSpans[rowOrdinal] - 1;
		int result = 0;
		if (rowEnd >= rowStart && rowOrdinal <= last) {
			if (rowOrdinal <= last && rowEnd > last) {
				result = 2;
			} else if (rowOrdinal < rowStart && rowEnd >= rowStart) {
				result = 1;
			}
		} else {
			result = 3;
		}
		return result;
	}

	/**
	 * @return Порядковый номер строки с курсором (начало с 0).
	 */
	public final int getCursorRow() {
		final int offset = cursorItem <= 0 ? cursorItem == 0 && focusIndex > 0 ? 1 : 0
				: cursorItem + titleRows;
		return focusIndex - offset;
	}

	/**
	 * @return ряд строки, соответствующий выделеному пункту.
	 */
	public final int rowOfSelected() {
		if (kind == 0) {
			int row = 0;
			int result;
			for (result = selected == -1 ? -1 : 0; result < itemSpans.length; result++) {
				if (row >= selected) {
					return result;
				}
				row += itemSpans[row] == 0 ? 1 : itemSpans[row];
			}
			return result;
		}
		return -1;
	}

	/**
	 * Устанавливает пункт с определеным рядом выделенным (начало с 0).
	 */
	public final void selectIndex(final int original) {
		selected = original;
		focusIndex = rowOfSelected();
	}

	/**
	 * Обрабатывает нажатие клавиши в режиме ввода текста.
	 * 
	 * @param switchCharSet переключить набор символов.
	 * @param actionId код состояния.
	 */
	public final void handleKey(final boolean switchCharSet,
			final int actionId) {
		if (editing && (App.instance.dialog == null || !App.instance.dialog.laidOut)) {
			lastTouchTime = System.currentTimeMillis();
			if (switchCharSet) {
				if (charSet < 4) {
					charSet++;
				} else {
					charSet = 0;
				}
				if (charKey > -1
						&& charIndex > CharTables.keys[charSet][charKey].length() - 1)
					charIndex = CharTables.keys[charSet][charKey].length() - 1;
				App.needsRepaint = true;
				return;
			}
			if (keyCode == 12) {
				deleteChar();
			} else if (keyCode == 13) {
				moveCaret(false);
			} else if (keyCode == 14) {
				moveCaret(true);
			} else {
				if (charKey != keyCode || charSet == 4) {
					keyHeld = true;
					appendChar(actionId);
					charIndex = -1;
				}
				charKey = keyCode;
				if (charIndex < CharTables.keys[charSet][charKey].length() - 1) {
					charIndex++;
				} else {
					charIndex = 0;
				}
			}
			App.needsRepaint = true;
		}
	}

	/**
	 * Перемещает текстовый курсор.
	 * 
	 * @param direction
	 *            false - назад, true - вперед.
	 */
	public final void moveCaret(final boolean direction) {
		commitPendingChar();
		if (!direction) {
			if (caretPos[fieldIndex] > 0) {
				caretPos[fieldIndex] -= 1;
			}
			if (fieldScroll[fieldIndex] > 0
					&& caretPos[fieldIndex] == fieldScroll[fieldIndex]) {
				fieldScroll[fieldIndex] -= 1;
				fieldEnd[fieldIndex] -= 1;
			}
			App.editAction = 0;
		} else {
			if (fieldIndex != -1) {
				if (caretPos[fieldIndex] < fieldTexts[fieldIndex].length()) {
					caretPos[fieldIndex] += 1;
				}
				if (fieldEnd[fieldIndex] < fieldTexts[fieldIndex].length()
						&& caretPos[fieldIndex] == fieldEnd[fieldIndex]) {
					fieldScroll[fieldIndex] += 1;
					fieldEnd[fieldIndex] += 1;
				}
			}
			App.editAction = 1;
		}
		if (App.touchScreen) {
			EventScheduler.getInstance().scheduleOnce((byte) 7, 333);
		}
	}

	/**
	 * Сдвигает список по вертикали на заданную величину.
	 */
	public final void scrollBy(final int scrollValue) {
		if (scrollValue != -1) {
			posY += scrollValue;
			baseY += scrollValue;
			for (int idx = 0; idx < itemY.length; idx++)
				itemY[idx] += scrollValue;
		}
	}

	/**
	 * Удаляет один символ назад в режиме ввода текста.
	 */
	public final void deleteChar() {
		charKey = -1;
		charIndex = -1;
		if (fieldIndex != -1 && !fieldTexts[fieldIndex].equals("")) {
			if (caretPos[fieldIndex] == 1
					&& fieldTexts[fieldIndex].length() == 1) {
				fieldTexts[fieldIndex] = "";
				caretPos[fieldIndex] = 0;
				fieldScroll[fieldIndex] = 0;
				fieldEnd[fieldIndex] = 0;
			} else if (caretPos[fieldIndex] != 0) {
				final String before = fieldTexts[fieldIndex].substring(0,
						caretPos[fieldIndex] - 1);
				String after = "";
				if (fieldTexts[fieldIndex].length() != caretPos[fieldIndex]) {
					after = fieldTexts[fieldIndex].substring(
							caretPos[fieldIndex],
							fieldTexts[fieldIndex].length());
				}
				caretPos[fieldIndex] -= 1;
				fieldTexts[fieldIndex] = before + after;
				if (fieldScroll[fieldIndex] > 0) {
					fieldScroll[fieldIndex] -= 1;
				}
				if (fieldEnd[fieldIndex] < fieldTexts[fieldIndex].length())
					fieldEnd[fieldIndex] += 1;
				else
					fieldEnd[fieldIndex] -= 1;
			}
			App.editAction = 2;
			updateSoftKeys();
			App.needsRepaint = true;
		}
		if (App.touchScreen) {
			EventScheduler.getInstance().scheduleOnce((byte) 7, 333);
		}
	}

	/**
	 * Вставляет непустой текст в текущее поле ввода.
	 */
	public final void setText(final String source) {
		if (!source.equals("") && fieldTexts != null && fieldIndex >= 0
				&& fieldIndex < fieldTexts.length) {
			fieldTexts[fieldIndex] = source;
			caretPos[fieldIndex] = fieldTexts[fieldIndex].length();
			resetFieldScroll(-1);
		}
	}

	/**
	 * Вставляет текст в первое поле ввода.
	 */
	public final void setTextOfFirstField(final String newStreetName,
			final int streetIndex) {
		final int currently = fieldIndex;
		fieldIndex = 0;
		setText(newStreetName);
		fieldIndex = currently;
	}

	/**
	 * Записывает выбранный в поле ввода символ с задержкой.
	 */
	public final void commitAfterDelay(final int actionId) {
		if (editing && keyHeld && (App.instance.dialog == null || !App.instance.dialog.laidOut)
				&& System.currentTimeMillis() - lastTouchTime > 1000L) {
			if (charKey != -1) {
				if (App.touchScreen) {
					final int storedSet = charSet;
					charSet = 4;
					charIndex = 0;
					appendChar(actionId);
					charSet = storedSet;
				} else {
					appendChar(actionId);
					keyHeld = false;
				}
				charKey = -1;
				App.inputPending = false;
			}
			charIndex = -1;
			App.needsRepaint = true;
		}
	}

	/**
	 * Устанавливает границы видимого поля в тексте фокусного поля.
	 */
	public final void resetFieldScroll(final int fieldIdx) {
		if (fieldIndex != -1) {
			int editable = fieldIdx;
			if (fieldIdx == -1) {
				editable = fieldIndex;
			}
			fieldScroll[fieldIndex] = 0;
			fieldEnd[fieldIndex] = fieldTexts[editable].length();
			while (FontRenderer.textWidth(fieldTexts[editable].substring(
					fieldScroll[fieldIndex], fieldEnd[fieldIndex])) > textWidth - 2 * padding + 1) {
				fieldScroll[fieldIndex] += 1;
			}
		}
	}

	/**
	 * Добавляет выбранный в поле ввода символ.
	 */
	private void appendChar(final int actionId) {
		if (fieldIndex == -1 || fieldMaxLengths.length <= 0) {
			return;
		}
		if (fieldTexts[fieldIndex].length() < fieldMaxLengths[fieldIndex]) {
			if (charIndex != -1 && charKey != -1) {
				final String before = fieldTexts[fieldIndex].substring(0,
						caretPos[fieldIndex]);
				final String center = CharTables.keys[charSet][charKey].substring(
						charIndex, charIndex + 1);
				final String after = fieldTexts[fieldIndex].substring(
						caretPos[fieldIndex], fieldTexts[fieldIndex].length());
				fieldTexts[fieldIndex] = before + center + after;
				caretPos[fieldIndex] += 1;
			}
			fieldEnd[fieldIndex] = fieldTexts[fieldIndex].length();
			final int reserve = FontRenderer.textWidth("\u0449");
			while (reserve + FontRenderer.textWidth("\u0449")
					+ FontRenderer.textWidth(fieldTexts[fieldIndex].substring(
							fieldScroll[fieldIndex], fieldEnd[fieldIndex])) > textWidth - 2 * padding + 1) {
				fieldScroll[fieldIndex] += 1;
			}
			handleAction(actionId);
			updateSoftKeys();
		}
	}

	/**
	 * Для кодов 21 и 23 поднимает в списке улицы или дома, начинающиеся с
	 * введённого текста.
	 */
	public final void handleAction(final int actionId) {
		if (actionId == 21) {
			sortByPrefix(SearchManager.getInstance().streets, null);
			return;
		}
		if (actionId == 23) {
			sortByPrefix(SearchManager.getInstance().houses, null);
		}
	}

	private void sortByPrefix(final Object[] places, final int[][] names) {
		int writer = 0;
		int location = firstSelectable + 1;

		final String[] newTexts = new String[itemTexts.length];
		final int[] newSpans = new int[itemTexts.length];
		final int[] newCodes = new int[itemTexts.length];

		final int length = places.length;
		for (int reader = 0; reader < length; reader++) {
			if (places instanceof String[]) {
				if (((String) places[reader]).startsWith(fieldTexts[fieldIndex])) {
					final Object val = places[writer];
					places[writer] = places[reader];
					places[reader] = val;
					writer++;
				}
			} else if (((Settings) places[reader]).label.startsWith(fieldTexts[fieldIndex])) {
				final Object val = places[writer];
				places[writer] = places[reader];
				places[reader] = val;
				writer++;
			}
		}

		final int count = itemTexts.length;
		for (int row = firstSelectable + 1; row < count; row += itemSpans[row] - 1, row++) {
			if (itemTexts[row].startsWith(fieldTexts[fieldIndex])) {
				for (int ind = 0; ind < itemSpans[row]; ind++) {
					newTexts[location] = itemTexts[row + ind];
					itemTexts[row + ind] = "";
					newSpans[location] = itemSpans[row + ind];
					newCodes[location++] = itemCodes[row + ind];
				}
			}
		}

		for (int row = firstSelectable + 1; row < count; row++) {
			if (!itemTexts[row].equals("")) {
				newTexts[location] = itemTexts[row];
				newSpans[location] = itemSpans[row];
				newCodes[location++] = itemCodes[row];
			}
		}
		for (int num = 0; num < firstSelectable + 1; num++) {
			if (!itemTexts[num].equals("")) {
				newTexts[num] = itemTexts[num];
			} else {
				newTexts[num] = "";
			}
			newSpans[num] = itemSpans[num];
			newCodes[num] = itemCodes[num];
		}

		itemTexts[0] = " ";
		if (location > firstSelectable + 1) {
			System.arraycopy(newTexts, 0, itemTexts, 0, itemTexts.length);
			System.arraycopy(newSpans, 0, itemSpans, 0, itemSpans.length);
			System.arraycopy(newCodes, 0, itemCodes, 0, itemCodes.length);
		}
	}

	public final boolean fitsWidth(final String textWrapped) {
		maxTextWidth = width - 2 * inset - 2 * gap;
		if (layoutMode != 0 && layoutMode != 3) {
			if (maxTextWidth > App.screenWidth - 2 * inset - 2 * padding) {
				maxTextWidth -= 2 * padding;
			}
		} else {
			maxTextWidth -= 2 * gap;
		}
		maxTextWidth -= scrollBarWidth + 1;
		if (FontRenderer.textWidth(textWrapped) <= maxTextWidth) {
			return true;
		}
		return false;
	}

	/**
	 * Регистрирует поле ввода в заданном ряду.
	 * 
	 * @param inputId
	 *            ряд поля ввода.
	 * @param label
	 *            код пункта.
	 * @return буфер с кодом пункта.
	 */
	private StringBuffer startField(final int inputId, final String label) {
		if (selected == -1) {
			cursorItem = inputId;
			selected = cursorItem;
		}
		if (fieldIndices.length != 0) {
			final int[] newIndices = new int[fieldIndices.length + 1];
			System.arraycopy(fieldIndices, 0, newIndices, 0, fieldIndices.length);
			newIndices[fieldIndices.length] = inputId;
			fieldIndices = newIndices;
		} else {
			fieldIndices = new int[1];
			fieldIndices[0] = inputId;
		}
		editing = true;
		indent = 0;
		return new StringBuffer(label);
	}

	/**
	 * Разбивает пункты с разметкой на строки по ширине компонента.
	 */
	private synchronized void parseItems(final String itemTitle, final String[] itemLabels, final int maxRows) {
		firstSelectable = -1;
		focusIndex = -1;
		final int items = itemLabels.length;
		final Vector textLines = new Vector(items);
		final Vector lineHeights = new Vector(items);
		final Vector hyperJumps = new Vector(items);
		final Vector iconIds = new Vector(items);
		int count = 0;
		parsePos = 0;
		int linkIconWidth = 0;
		fieldIndices = new int[0];
		fitsWidth("");
		labelText = itemTitle;
		if (labelText == null) {
			labelText = "";
		}
		if (!labelText.equals("")) {
			hasTitle = true;
			if (itemLabels.length != 0) {
				int length;
				for (length = labelText.length(); FontRenderer.measureText(labelText.substring(0, length), (byte) 1) > maxTextWidth; length--) {
				}
				if (length != labelText.length()) {
					for (; FontRenderer.measureText(new StringBuffer().append(labelText.substring(0, length)).append(".").toString(),
							(byte) 1) > maxTextWidth; length--) {
					}
					labelText = new StringBuffer().append(labelText.substring(0, length)).append(".").toString();
				} else {
					labelText = labelText.substring(0, length);
				}
			}
			titleRows = 1;
		} else {
			hasTitle = false;
		}
		int linkIndex = 0;
		for (int idx = 0; idx < items; idx++) {
			if (itemLabels[idx] == null || itemLabels[idx].equals("")) {
				itemLabels[idx] = " ";
			}
			if (linkIndex != 0) {
				linkIndex++;
			}
			int rowCount = 0;
			rowCount++;
			boolean lastAllowed = 1 >= maxRows;
			StringBuffer hyperBuf = new StringBuffer();
			hyperBuf.append("-1");
			final StringBuffer linkIconBuf = new StringBuffer();
			linkIconBuf.append("-1");
			final char[] itemSymbols = itemLabels[idx].toCharArray();
			final int length = itemSymbols.length;
			parsePos = -1;
			int currentSpaceIndex = -1;
			int lastSpaceIndex = -1;
			int bold = 0;
			final StringBuffer lineBuilder = new StringBuffer();
			final StringBuffer wordBuilder = new StringBuffer();
			int wordLength = 0;
			int rowImageHeight = 0;
			while (++parsePos < length) {
				final char symbol = itemSymbols[parsePos];
				boolean keepChar = true;
				boolean finishedWord = false;
				boolean lineFlushForced = false;
				if (symbol == ' ') {
					lastSpaceIndex = currentSpaceIndex;
					currentSpaceIndex = parsePos;
					keepChar = false;
					finishedWord = true;
				} else if (symbol == '\n') {
					currentSpaceIndex = parsePos;
					keepChar = false;
					finishedWord = true;
					lineFlushForced = true;
				} else if (symbol == '<') {
					if (matchTag(itemSymbols, "<b>")) {
						bold = 1;
						int builderLength;
						if ((builderLength = wordBuilder.length()) == 0
								|| builderLength > 0 && wordBuilder.charAt(builderLength - 1) != '\u0001') {
							wordBuilder.append('\u0001');
						}
						parsePos--;
						continue;
					}
					if (matchTag(itemSymbols, "</b>")) {
						bold = 0;
						int builderLength;
						if ((builderLength = wordBuilder.length()) == 0
								|| builderLength > 0 && wordBuilder.charAt(builderLength - 1) != '\u0001') {
							wordBuilder.append('\u0001');
						}
						if (--parsePos + 1 < length) {
							continue;
						}
						keepChar = false;
					} else {
						if (matchTag(itemSymbols, "<color=")) {
							int builderLength;
							if ((builderLength = wordBuilder.length()) == 0
									|| builderLength > 0 && wordBuilder.charAt(builderLength - 1) != '\u0002') {
								wordBuilder.append('\u0002');
								for (int k = 0; k < 6; k++) {
									wordBuilder.append(itemSymbols[parsePos + k]);
								}
							}
							parsePos += 6;
							continue;
						}
						if (matchTag(itemSymbols, "</color>")) {
							int builderLength;
							if ((builderLength = wordBuilder.length()) == 0
									|| builderLength > 0 && wordBuilder.charAt(builderLength - 1) != '\u0002') {
								wordBuilder.append('\u0002');
							}
							if (--parsePos + 1 < length) {
								continue;
							}
							keepChar = false;
						} else if (matchTag(itemSymbols, "<image=")) {
							int k = -1;
							wordBuilder.append('\u0003');
							final StringBuffer imageBuilder = new StringBuffer();
							while (true) {
								k++;
								if (k + parsePos >= itemSymbols.length || itemSymbols[k + parsePos] == '>') {
									break;
								}
								imageBuilder.append(itemSymbols[k + parsePos]);
							}
							wordBuilder.append(imageBuilder);
							wordBuilder.append('\u0003');
							wordLength += FontRenderer.tagWidth(imageBuilder.toString());
							int imageHeight;
							if ((imageHeight = FontRenderer.tagHeight(imageBuilder.toString())) > rowImageHeight) {
								rowImageHeight = imageHeight;
							}
							parsePos += k;
							if (parsePos + 1 < length) {
								continue;
							}
							keepChar = false;
						} else {
							if (matchTag(itemSymbols, "<a=")) {
								hyperBuf = new StringBuffer();
								while (itemSymbols[parsePos] != ' ' && itemSymbols[parsePos] != '>') {
									hyperBuf.append(itemSymbols[parsePos++]);
								}
								parsePos++;
								if (matchTag(itemSymbols, "image=")) {
									linkIconBuf.setLength(0);
									while (itemSymbols[parsePos] != '>') {
										linkIconBuf.append(itemSymbols[parsePos++]);
									}
									linkIconWidth = iconSpace;
									parsePos++;
								}
								parsePos--;
								continue;
							}
							if (matchTag(itemSymbols, "</a>")) {
								keepChar = false;
								finishedWord = true;
								lineFlushForced = true;
								parsePos--;
							} else if (matchTag(itemSymbols, "<input>")) {
								startField(count, "-1");
								keepChar = false;
								finishedWord = true;
								lineFlushForced = true;
								currentSpaceIndex = --parsePos;
								rowCount = 0;
							} else if (matchTag(itemSymbols, "<adress>")) {
								hyperBuf = startField(count, "-101");
								keepChar = false;
								finishedWord = true;
								lineFlushForced = true;
								currentSpaceIndex = --parsePos;
								rowCount = -1;
								linkIndex++;
								if (fieldTexts.length == 0) {
									fieldTexts = new String[1];
									fieldTexts[0] = "";
									fieldMaxLengths = new int[1];
									fieldMaxLengths[0] = Integer.MAX_VALUE;
								}
								fieldIndex = 0;
								indent = FontRenderer.textWidth("\u0410\u0434\u0440\u0435\u0441:  ");
							} else if (matchTag(itemSymbols, "<house>")) {
								hyperBuf = startField(count, "-102");
								keepChar = false;
								finishedWord = true;
								lineFlushForced = true;
								currentSpaceIndex = --parsePos;
								rowCount = 0;
								linkIndex++;
								if (fieldTexts.length == 0) {
									fieldTexts = new String[1];
									fieldTexts[0] = "";
									fieldMaxLengths = new int[1];
									fieldMaxLengths[0] = Integer.MAX_VALUE;
								}
								fieldIndex = 0;
								indent = FontRenderer.textWidth("\u0414\u043e\u043c:  ");
							} else if (matchTag(itemSymbols, "<password>")) {
								hyperBuf = startField(count, "-105");
								keepChar = false;
								finishedWord = true;
								lineFlushForced = true;
								currentSpaceIndex = --parsePos;
								rowCount = 0;
							} else if (matchTag(itemSymbols, "<checkbox>")) {
								hyperBuf = startField(count, "-104");
								currentSpaceIndex = --parsePos;
								rowCount = 0;
								continue;
							}
						}
					}
				}
				final int charWidth = FontRenderer.charWidth(symbol, (byte) bold);
				int spaceWidth = 0;
				if (keepChar && wordBuilder.length() != 0) {
					spaceWidth = FontRenderer.charWidth(' ', (byte) bold);
				}
				int dotsWidth = 0;
				boolean removeWord = false;
				if (lastAllowed) {
					dotsWidth = 3 * FontRenderer.charWidth('.', (byte) bold);
				}
				if (wordLength + linkIconWidth + charWidth + dotsWidth + spaceWidth >= maxTextWidth) {
					if (lineBuilder.length() != 0 && !lastAllowed) {
						finishedWord = false;
					} else {
						currentSpaceIndex = --parsePos;
						finishedWord = true;
						removeWord = lastAllowed;
					}
					keepChar = false;
					lineFlushForced = true;
					if (symbol == ' ') {
						currentSpaceIndex = lastSpaceIndex;
						lastSpaceIndex--;
						parsePos = lastSpaceIndex;
					}
				} else if (parsePos == length - 1) {
					currentSpaceIndex = parsePos;
					finishedWord = true;
					lineFlushForced = true;
				}
				if (keepChar) {
					wordBuilder.append(symbol);
					wordLength += charWidth;
				}
				if (finishedWord) {
					if (lineBuilder.length() != 0) {
						lineBuilder.append(' ');
						wordLength += FontRenderer.charWidth(' ', (byte) bold);
					}
					lineBuilder.append(wordBuilder.toString());
					wordBuilder.setLength(0);
					parsePos = currentSpaceIndex;
				}
				if (!lineFlushForced) {
					continue;
				}
				int linkId;
				if ((linkId = Integer.parseInt(hyperBuf.toString())) >= -1 && linkIndex > 0) {
					hyperBuf.setLength(0);
					hyperBuf.append(linkIndex);
				}
				if (removeWord) {
					lineBuilder.append("...");
				}
				if (!lineBuilder.toString().equals("\u043d\u0435\u0442 \u0443\u043b\u0438\u0446")
						&& !lineBuilder.toString().equals("\u043d\u0435\u0442 \u0434\u043e\u043c\u043e\u0432")) {
					hyperJumps.addElement(hyperBuf.toString());
				} else {
					hyperJumps.addElement("-1");
				}
				iconIds.addElement(linkIconBuf.toString());
				linkIconBuf.setLength(0);
				linkIconBuf.append("-1");
				textLines.addElement(lineBuilder.toString());
				lineHeights.addElement(new Integer(rowImageHeight > lineHeight ? rowImageHeight : lineHeight));
				rowImageHeight = 0;
				wordLength = 0;
				parsePos = currentSpaceIndex;
				lineBuilder.setLength(0);
				wordBuilder.setLength(0);
				if (linkId < -1) {
					hyperBuf.setLength(0);
					hyperBuf.append("-1");
				}
				if (bold == 1) {
					wordBuilder.append('\u0001');
				}
				count++;
				if (removeWord) {
					break;
				}
				lastAllowed = ++rowCount >= maxRows;
			}
		}
		if (count > 0) {
			if (fieldIndices.length > 0 && fieldTexts.length == 0) {
				fieldIndex = 0;
				fieldTexts = new String[fieldIndices.length];
				fieldMaxLengths = new int[fieldIndices.length];
				for (int i = 0; i < fieldTexts.length; i++) {
					fieldTexts[i] = "";
					fieldMaxLengths[i] = Integer.MAX_VALUE;
				}
			}
			itemTexts = new String[count];
			textLines.copyInto(itemTexts);
			itemY = new int[count];
			rowHeights = new int[count];
			int rowTop = 0;
			for (int idx = 0; idx < count; idx++) {
				rowHeights[idx] = ((Integer) lineHeights.elementAt(idx)).intValue();
				itemY[idx] = rowTop + (rowHeights[idx] - lineHeight >> 1);
				rowTop += rowHeights[idx];
			}
			itemBackgrounds = new int[count];
			for (int counter = 0; counter < itemBackgrounds.length; counter++) {
				itemBackgrounds[counter] = 0;
			}
			itemCodes = new int[count];
			itemSpans = new int[count];
			itemIcons = new int[count];
			int groupStart = -1;
			int groupSize = -1;
			int groupCode = -1;
			final int lastOrd = count - 1;
			for (int row = 0; row < lastOrd + 1; row++) {
				itemCodes[row] = Integer.parseInt((String) hyperJumps.elementAt(row));
				if (firstSelectable == -1 && itemCodes[row] != -1 && itemCodes[row] != -1001) {
					firstSelectable = row;
				}
				if (groupCode == itemCodes[row] && row != lastOrd) {
					groupSize++;
				} else {
					if (groupStart != -1) {
						if (row == lastOrd && groupCode == itemCodes[lastOrd]) {
							groupSize++;
						} else {
							itemSpans[lastOrd] = 1;
						}
						for (int k = groupStart; k < groupStart + groupSize; k++) {
							itemSpans[k] = groupSize;
						}
					}
					if (groupStart == -1 && row == lastOrd) {
						itemSpans[row] = 1;
					}
					groupStart = row;
					groupCode = itemCodes[row];
					groupSize = 1;
				}
				itemIcons[row] = Integer.parseInt((String) iconIds.elementAt(row));
				if (itemCodes[row] != -1 && itemCodes[row] != -1001) {
					if (selected == -1) {
						selected = row;
						itemBackgrounds[row] = 16777215;
					} else {
						itemBackgrounds[row] = 0;
					}
				}
			}
			for (int index = 0; index < count; index++) {
				if (index == selected) {
					for (int row = selected; row < selected + itemSpans[selected]; row++) {
						itemBackgrounds[row] = 16777215;
					}
					break;
				}
			}
		}
		focusIndex = selected;
	}

	private boolean matchTag(final char[] chars, final String tag) {
		int n = parsePos - 1;
		int m = -1;
		final char[] separators = tag.toCharArray();
		while (true) {
			m++;
			if (m >= separators.length) {
				break;
			}
			n++;
			if (n >= chars.length) {
				break;
			}
			if (chars[n] != separators[m]) {
				return false;
			}
		}
		parsePos += separators.length;
		return true;
	}

	/**
	 * @return Код выделенного пункта.
	 */
	public final int getSelectedCode() {
		return itemCodes[selected];
	}

	public final boolean selectByCode(final int key, final int currentState) {
		int nextState = currentState;
		boolean returnValue = false;
		if (editing) {
			handleKey(false, nextState);
		} else {
			final int count = itemCodes.length;
			for (int i = 0; i < count; i++) {
				if (itemIcons[i] == keyCode && itemCodes[i] != -1001) {
					selected = i;
					returnValue = true;
				}
			}
			if (returnValue) {
				nextState = getSelectedCode();
			}
		}
		App.state = nextState;
		return returnValue;
	}

	/**
	 * Оборачивает тексты пунктов в разметку ссылок.
	 */
	public static String[] buildMarkup(final String[] itemText, final boolean isData,
			final boolean[] isColored, final boolean[] isBlocked,
			final int blocked) {
		if (itemText == null) {
			return new String[] { "" };
		}
		final int items = itemText.length;
		final Vector vector = new Vector(0);
		int positiveIndex = 0;
		int negativeIndex = -1002;
		for (int index = 0; index < items; index++) {
			if (!itemText[index].equals("")) {
				final StringBuffer markup = new StringBuffer();
				markup.append("<a=");
				if (isColored != null) {
					int imageId = 13;
					if (isColored[index]) {
						imageId = 12;
					}
					positiveIndex++;
					markup.append(positiveIndex).append(" image=").append(imageId);
				} else if (isColored != null && isColored[index]) {
					positiveIndex++;
					markup.append(positiveIndex).append(" image=").append(0);
				} else if (index < 9 && isData) {
					if (isBlocked != null && !isBlocked[index]) {
						markup.append(negativeIndex).append(" image=").append(positiveIndex);
						negativeIndex--;
					} else {
						positiveIndex++;
						markup.append(positiveIndex).append(" image=").append(positiveIndex);
					}
				} else if (isBlocked != null && !isBlocked[index]) {
					markup.append(negativeIndex);
					negativeIndex--;
				} else {
					positiveIndex++;
					markup.append(positiveIndex);
				}
				markup.append(">").append(itemText[index]).append("</a>");
				if (markup.length() != 0) {
					vector.addElement(markup.toString());
				}
			}
		}
		final String[] resultArray = new String[vector.size()];
		vector.copyInto(resultArray);
		return resultArray;
	}

	/**
	 * Изменяет выделение на 1 пункт.
	 * 
	 * @param direction -1 - вверх, 1 - вниз.
	 */
	public final void moveSelection(final int direction, final boolean dispatchEvent) {
		if (kind == 8 && scrollable) {
			boolean backward = false;
			if (direction == 1) {
				backward = false;
			} else if (direction == -1) {
				backward = true;
			}
			final int step = direction << 2;
			int target;
			if ((target = fieldIndex + (step >> 1) - (scrollOffset >> 1)) >= fieldIndices.length - hiddenCount) {
				updateScrollBar(step, true);
				stepSelection(backward);
			} else if (target < 0) {
				stepSelection(backward);
				if (cursorItem != fieldIndices.length << 1) {
					updateScrollBar(step, true);
				}
			} else {
				stepSelection(backward);
			}
			updateSoftKeys();
			return;
		}
		if (selected != -1 || scrollable) {
			appendChar(-1);
			charKey = -1;
			charIndex = -1;
			if (scrollable && selected == -1) {
				updateScrollBar(direction * (visibleRows - 1), true);
				return;
			}
			final int startItem = selected;
			boolean startInput = false;
			if (editing) {
				startInput = true;
			}
			boolean backward = false;
			if (direction == 1) {
				backward = false;
			} else if (direction == -1) {
				backward = true;
			}
			stepSelection(backward);
			boolean wrapped = false;
			if (fieldIndices.length <= 1 && startItem == selected && App.editAction != 3 && App.editAction != 4) {
				final boolean toTop = !backward;
				int previous = -1;
				while (previous != selected) {
					previous = selected;
					if (toTop) {
						stepSelection(true);
						continue;
					}
					stepSelection(false);
				}
				if (scrollable) {
					if (toTop) {
						updateScrollBar(-1000000, true);
					} else {
						updateScrollBar(1000000, true);
					}
				}
				if (App.touchScreen) {
					EventScheduler.getInstance().scheduleOnce((byte) 7, 333);
				}
				wrapped = true;
			}
			if (fieldIndex != -1) {
				fieldScroll[fieldIndex] = 0;
				fieldEnd[fieldIndex] = 0;
				fieldEnd[fieldIndex] = fieldTexts[fieldIndex].length();
				if (!fieldTexts[fieldIndex].equals("")) {
					while (FontRenderer.textWidth(fieldTexts[fieldIndex].substring(fieldScroll[fieldIndex],
							fieldEnd[fieldIndex])) > textWidth - 2 * padding + 1) {
						fieldScroll[fieldIndex] += 1;
					}
				}
			}
			editing = cursorItem == selected;
			if (selected > 0 && itemCodes[selected] == -104) {
				editing = false;
			}
			if (editing && fieldIndex == -1) {
				fieldIndex = 0;
			}
			updateSoftKeys();
			if (!wrapped) {
				int currentItem = 0;
				if (direction > 0) {
					if (selected - scrollOffset - itemSpans[startItem] - direction > visibleRows / 2) {
						currentItem = selected;
					} else {
						currentItem = startItem;
					}
				} else if (direction < 0) {
					if (selected - scrollOffset + itemSpans[startItem] - direction <= visibleRows / 2) {
						currentItem = selected;
					} else {
						currentItem = startItem;
					}
				}
				if (direction > 0 && firstSelectable + 1 != selected
						&& (firstSelectable != 0 || selected != 0)) {
					int span;
					if ((span = itemSpans[currentItem]) + currentItem > itemSpans.length) {
						span = 0;
					}
					updateScrollBar(direction + span - 1, false);
				}
				if (direction < 0) {
					if (startInput) {
						updateScrollBar(1, false);
					} else {
						updateScrollBar(direction - itemSpans[currentItem] + 1, false);
					}
					if (selected + itemSpans[currentItem] > scrollOffset + visibleRows) {
						updateScrollBar(selected + itemSpans[currentItem] - (scrollOffset + visibleRows), false);
					}
				}
			}
			App.needsRepaint = true;
		}
		if (dispatchEvent && App.touchScreen) {
			EventScheduler.getInstance().scheduleOnce((byte) 7, 333);
		}
	}

	/**
	 * Устанавливает надписи SoftKeys по текущему состоянию и полю ввода.
	 */
	public final void updateSoftKeys() {
		if (App.state == 13 || App.state == 21 || App.state == 23) {
			if (editing) {
				if (!fieldTexts[fieldIndex].equals("")) {
					TitleBar.setText("\u041C\u0435\u043D\u044E", "\u0421\u0442\u0435\u0440\u0435\u0442\u044C");
					return;
				}
				TitleBar.setText("", "\u041E\u0442\u043C\u0435\u043D\u0438\u0442\u044C");
				return;
			}
			TitleBar.setText("\u041C\u0435\u043D\u044E", "\u041E\u0442\u043C\u0435\u043D\u0438\u0442\u044C");
			return;
		}

		if (App.state != 15 && App.state != 124 && App.state != 125 && App.state != 126
				&& App.state != 117 && App.state != 112 && App.state != 113) {
			if (App.state != 75 && App.state != 119) {
				if (App.state == 70) {
					if (fieldIndex != -1 && !fieldTexts[fieldIndex].equals("")) {
						TitleBar.setText("\u041E\u041A", "\u0421\u0442\u0435\u0440\u0435\u0442\u044C");
					} else {
						TitleBar.setText("", "\u041E\u0442\u043C\u0435\u043D\u0438\u0442\u044C");
					}
				} else if (App.state == 100) {
					if (fieldIndex != -1 && !fieldTexts[fieldIndex].equals("")) {
						TitleBar.setText("\u0421\u043E\u043E\u0431\u0449\u0438\u0442\u044C", "\u0421\u0442\u0435\u0440\u0435\u0442\u044C");
					} else {
						TitleBar.setText("\u0421\u043E\u043E\u0431\u0449\u0438\u0442\u044C", "\u041E\u0442\u043C\u0435\u043D\u0438\u0442\u044C");
					}
				} else if (App.state == 143) {
					if (fieldIndex != -1 && !fieldTexts[fieldIndex].equals("")) {
						TitleBar.setText("\u0412\u0445\u043E\u0434", "\u0421\u0442\u0435\u0440\u0435\u0442\u044C");
					} else {
						TitleBar.setText("\u0412\u0445\u043E\u0434", "\u041E\u0442\u043C\u0435\u043D\u0438\u0442\u044C");
					}
				}
			} else if (fieldIndex != -1 && !fieldTexts[fieldIndex].equals("")) {
				TitleBar.setText("\u041C\u0435\u043D\u044E", "\u0421\u0442\u0435\u0440\u0435\u0442\u044C");
			} else {
				TitleBar.setText("", "\u041D\u0430\u0437\u0430\u0434");
			}
		} else if (fieldIndex != -1 && !fieldTexts[fieldIndex].equals("")) {
			TitleBar.setText("\u041C\u0435\u043D\u044E", "\u0421\u0442\u0435\u0440\u0435\u0442\u044C");
		} else {
			TitleBar.setText("", "\u041D\u0430\u0437\u0430\u0434");
		}
	}

	/**
	 * Сдвигает список и пересчитывает полосу прокрутки.
	 * 
	 * @param value приращение смещения.
	 * @param execute пересчитать независимо от состояния выделения.
	 */
	public final void updateScrollBar(final int value, final boolean execute) {
		if (kind == 8 && scrollable || selected != cursorItem
				&& scrollable || execute) {
			scrollOffset += value;
			scrollBarX = width - 2 * inset - scrollBarWidth;
			scrollBarY = inset + 1;
			scrollBarLength = height - 2 * inset - 2;
		}
		if (kind == 8 && scrollable) {
			if (scrollOffset >= hiddenCount << 1) {
				scrollOffset = hiddenCount << 1;
			} else if (scrollOffset <= 0) {
				scrollOffset = 0;
			}
		} else if (selected != cursorItem && scrollable || execute) {
			if (scrollOffset >= itemTexts.length - visibleRows + 1)
				scrollOffset = itemTexts.length - visibleRows;
			else if (scrollOffset <= 0)
				scrollOffset = 0;

			if (cursorItem != -1 && kind != 8) {
				final int part = 8 + (cursorItem + 1) * lineHeight;
				scrollBarLength -= part;
				scrollBarY += part;
			}
		}
		if (kind == 8 && scrollable || selected != cursorItem
				&& scrollable || execute) {
			if (hasTitle) {
				scrollBarY += lineHeight;
				scrollBarLength -= lineHeight;
			}
			final int fullLength = scrollBarLength;
			thumbLength = fullLength * lastRow / itemTexts.length;
			if (thumbLength < scrollBarWidth) {
				thumbLength = scrollBarWidth;
			}
			final int shift = scrollOffset;
			int toFirst = itemTexts.length - visibleRows;
			if (scrollOffset != 0 && cursorItem != -1
					&& scrollOffset != itemTexts.length - visibleRows && toFirst > 1) {
				toFirst--;
			}
			thumbOffset = shift * (fullLength - thumbLength) / toFirst;
		}
	}

	/**
	 * Переводит выделение на соседний пункт или поле ввода.
	 * 
	 * @param direction
	 *            true - назад, false - вперед.
	 */
	private void stepSelection(final boolean direction) {
		int itemsStartIndex;
		if (direction) {
			if (cursorItem != -1 && fieldIndices.length > 1) {
				if ((itemsStartIndex = cursorItem >= itemTexts.length - 1 ? 1 : 2) == 1) {
					itemsStartIndex = 1 + (itemTexts.length / 2 << 1 == itemTexts.length ? 1 : 0);
				}
				if (cursorItem >= 2) {
					cursorItem -= itemsStartIndex;
					selected -= itemsStartIndex;
					fieldIndex -= 1;
				} else {
					cursorItem = itemTexts.length - 1;
					selected = itemTexts.length - 1;
					fieldIndex = fieldIndices.length - 1;
					if (scrollable)
						updateScrollBar(1000000, true);
				}
				focusIndex = rowOfSelected();
				resetFieldScroll(fieldIndex);
				caretPos[fieldIndex] = fieldEnd[fieldIndex];
				return;
			}
			if (selected != 0) {
				focusIndex -= 1;
				itemsStartIndex = selected - itemSpans[selected - 1];
				while (itemsStartIndex > -1) {
					if (selectItem(itemsStartIndex)) break;
					itemsStartIndex -= 1;
				}
				focusIndex = rowOfSelected();
			}
		} else {
			if (cursorItem != -1 && fieldIndices.length > 1) {
				itemsStartIndex = itemTexts.length - cursorItem - 1 >= 2 ? 2 : 1;
				if (cursorItem + 1 >= itemTexts.length) {
					cursorItem = 1;
					selected = 1;
					fieldIndex = 0;
					if (scrollable)
						updateScrollBar(-1000000, true);
				} else {
					cursorItem += itemsStartIndex;
					selected += itemsStartIndex;
					fieldIndex += 1;
				}
				focusIndex = rowOfSelected();
				resetFieldScroll(fieldIndex);
				caretPos[fieldIndex] = fieldEnd[fieldIndex];
				return;
			}
			focusIndex += 1;
			final int itemsEndIndex = itemTexts.length;
			itemsStartIndex = selected + itemSpans[selected];
			while (itemsStartIndex < itemsEndIndex) {
				if (selectItem(itemsStartIndex)) break;
				itemsStartIndex += 1;
			}
			focusIndex = rowOfSelected();
		}
	}

	/**
	 * Сдвигает компонент на величину <b>offset</b> по оси X.
	 */
	public final void shiftX(final int offset) {
		posX += offset;
	}

	/**
	 * Пересчитывает положение компонента по оси X согласно режиму и
	 * выравниванию.
	 */
	public final void alignX() {
		if (layoutMode == 2 || layoutMode == 4
				|| layoutMode == 7 || layoutMode == 6) {
			posX = App.screenWidth - width >> 1;
		} else if (layoutMode == 1 || layoutMode == 5) {
			posX += padding;
		}
		if (align == 0) {
			posX = App.screenWidth - width >> 1;
			return;
		}
		if (align == 3 || align == 2 || align == 4) {
			posX = App.screenWidth - width;
		}
	}

	/**
	 * Подгоняет ширину списка под самый широкий пункт.
	 */
	public final void computeWidth() {
		int widest = 0;
		boolean hasIcon = false;
		for (int index = 0, countItems = itemTexts.length; index < countItems; index++) {
			final int optWidth = FontRenderer.textWidth(itemTexts[index]);
			if (optWidth > widest) {
				widest = optWidth;
			}
			if (itemIcons[index] != -1) {
				hasIcon = true;
			}
		}
		if (hasIcon) {
			widest += iconSpace + gap;
		}
		width = widest + (inset << 1) + (gap << 2);
		if ((kind == 12 || kind == 14 || kind == 13) && width < 100) {
			width = 100;
		}
		if (scrollable) {
			width += scrollBarWidth + 1;
		}
	}

	boolean selectItem(final int itemsStartIndex) {
		if (itemCodes[itemsStartIndex] != -1 && itemCodes[itemsStartIndex] != -1001) {
			for (int i = selected; i < selected + itemSpans[selected]; i++) {
				itemBackgrounds[i] = 0;
			}
			selected = itemsStartIndex;
			for (int mode = itemVisibility(selected); mode == 1 || mode == 2; mode = itemVisibility(selected)) {
				updateScrollBar(mode == 1 ? -1 : 1, true);
			}
			for (int i = selected; i < selected + itemSpans[selected]; i++) {
				itemBackgrounds[i] = 16777215;
			}
			editing = false;
			focusIndex = rowOfSelected();
			return true;
		}
		return false;
	}

	/**
	 * Рисует рамку и фон компонента.
	 */
	private void drawBox(final Graphics graph, final int x, final int y, final int boxWidth, final int boxHeight) {
		if (kind != 12 && kind != 13 && kind != 14) {
			if (kind == 11 || kind == 4) {
				graph.setColor(16777215);
				graph.fillRect(x, y - 7, boxWidth + 1, 7);
				int percent = 0;
				if (kind == 11) {
					percent = App.loadProgress * boxWidth / 100;
				} else if (kind == 4) {
					percent = App.downloadPercent * boxWidth / 100;
				}
				graph.setColor(39168);
				graph.fillRect(x + 1, y - 7 + 1, percent - 1, 5);
				graph.setColor(9886358);
				if (percent == 0) {
					graph.fillRect(x + percent + 1, y - 7 + 1, boxWidth - percent - 1, 5);
				} else {
					graph.fillRect(x + percent, y - 7 + 1, boxWidth - percent, 5);
				}
			}
			graph.setColor(0);
			graph.drawRect(x, y, boxWidth, boxHeight);
			graph.drawRect(x + 1, y + 1, boxWidth, boxHeight);
			if (kind != 11 && kind != 4 && kind != 1 && kind != 3) {
				if (kind == 2) {
					graph.setColor(16773044);
				} else if (kind == 5) {
					graph.setColor(9886358);
				} else if (kind == 6) {
					graph.setColor(16763904);
				} else if (kind == 7) {
					graph.setColor(16711680);
				} else if (kind == 9) {
					graph.setColor(16768894);
				} else {
					graph.setColor(16777215);
				}
			} else {
				graph.setColor(16763904);
			}
			graph.fillRect(posX + inset, posY + inset, width - 2 * inset, height - 2 * inset);
			return;
		}
		graph.setColor(16777215);
		graph.fillRoundRect(x - 2, y - 2, boxWidth + 5, boxHeight + 5, 12, 12);
		if (kind == 12) {
			graph.setColor(16731726);
		} else if (kind == 14) {
			graph.setColor(15615);
		} else if (kind == 13) {
			graph.setColor(15615);
		}
		graph.drawRoundRect(x, y, boxWidth, boxHeight, 6, 6);
	}

	/**
	 * Рисует указатель от нижней границы уведомления к точке на карте.
	 */
	private void drawArrowMarks(final Graphics graph, final int y) {
		graph.setColor(16777215);
		int frameWidth = App.screenWidth >> 4;
		final int shift = width - frameWidth;
		int vertex = posX + shift - (shift >> 3);
		if (frameWidth << 2 >= width) {
			frameWidth = width >> 2;
			vertex = posX + (width >> 1);
		} else if (frameWidth << 3 >= width) {
			frameWidth = width >> 3;
			final int narrowShift = width - frameWidth;
			vertex = posX + narrowShift - (narrowShift >> 3);
		}
		for (int i = 1; i <= frameWidth - 1; i++) {
			graph.drawLine(vertex + i, y, MapLayers.touchOffsetX, MapLayers.touchOffsetY);
		}
		graph.drawLine(vertex - 1, y + 1, MapLayers.touchOffsetX - 1, MapLayers.touchOffsetY);
		graph.drawLine(vertex + frameWidth + 1, y + 1, MapLayers.touchOffsetX + 1, MapLayers.touchOffsetY);
		if (kind == 12) {
			graph.setColor(16731726);
		} else {
			graph.setColor(15615);
		}
		graph.drawLine(vertex, y, MapLayers.touchOffsetX, MapLayers.touchOffsetY);
		graph.drawLine(vertex + frameWidth, y, MapLayers.touchOffsetX, MapLayers.touchOffsetY);
	}

	public final void paint(final Graphics graph) {
		if (!laidOut) {
			return;
		}
		if (fieldIndices.length == 1 && fieldIndices[0] == -1 && cursorItem == -1) {
			return;
		}
		try {
			// Обрисовка контура уведомления
			drawBox(graph, posX, posY, width - 1, height - 1);

			if (selected != -1 && selected != cursorItem - scrollOffset
					&& selected - scrollOffset + titleRows >= 0) {
				graph.setColor(39168);
				int fieldShift = 0;
				int scrollBarSpace = 0;
				if (cursorItem != -1) {
					fieldShift = 8;
				}
				if (scrollable) {
					scrollBarSpace = scrollBarWidth + 1;
				}
				graph.setClip(posX, posY, width - 1, height - 1);
				graph.fillRect(posX + inset + 2, posY + inset
						+ (selected - scrollOffset + titleRows) * lineHeight
						+ fieldShift, textWidth + indent - 3 - scrollBarSpace, lineHeight
						* itemSpans[selected]);
				graph.setClip(0, 0, App.screenWidth, App.screenHeight);
			}

			if (cursorItem != -1 && fieldIndices.length > 1) {
				graph.setColor(16773044);
				int h;
				if (kind != 8) {
					h = (fieldIndices.length * lineHeight << 1) + 8 - 2 * inset;
				} else if (scrollable) {
					h = visibleRows * lineHeight + 8 - 2 * inset;
				} else {
					h = itemTexts.length * lineHeight + 8 - 2 * inset;
				}
				graph.fillRect(posX + inset, posY + inset + lineHeight + 1,
						textWidth + indent + 1, h);
			}
			for (int fId = 0; fId < fieldIndices.length - hiddenCount; fId++) {
				int row;
				if (fieldIndices[0] == -1) {
					row = cursorItem;
				} else {
					row = fieldIndices[fId];
				}
				final int y = posY + inset + (row + titleRows) * lineHeight;
				int x;
				final int xR = (x = posX + inset + 1) + textWidth + indent - 1;
				final int top = posY + inset + lineHeight;

				if (fieldIndices.length == 1) {
					graph.setColor(16773044);
					graph.fillRect(x - 1, top + 1, textWidth + indent + 1,
							(row + titleRows) * lineHeight + 6);
					graph.setColor(16777215);
					graph.fillRect(x + indent, y + 4, textWidth - 2, lineHeight);
					graph.fillRect(x - 1, top, xR - x, 1);
					graph.fillRect(xR, top, 1, (row + titleRows) * lineHeight + 8 - 1);
					graph.setColor(0);
					graph.fillRect(x - 1, y + lineHeight + 8 - 1, textWidth + indent, 1);
					graph.setColor(0);
					graph.drawRect(x + indent, y + 3, textWidth - 3, lineHeight + 1);
				} else if (itemCodes[row] == -104) {
					if (fieldIndices[0] != -1 && fieldIndices.length >= fieldIndex
							&& itemCodes[fieldIndex << 1] == -104) {
						graph.setColor(16777215);
						graph.fillRect(x, y + 6, textWidth - 2, lineHeight - 2);
					}
					graph.setColor(0);
					graph.fillRect(x + indent + 2, y + 8, lineHeight - 7, lineHeight - 7);
					graph.setColor(16777215);
					if (checked) {
						graph.drawRect(x + indent + 3, y + 9, lineHeight - 10, lineHeight - 10);
					} else {
						graph.fillRect(x + indent + 4, y + 10, lineHeight - 11, lineHeight - 11);
					}
				} else {
					graph.setColor(16777215);
					graph.fillRect(x + indent, y + 4, textWidth - 2, lineHeight);
					graph.setColor(0);
					graph.drawRect(x + indent, y + 3, textWidth - 3, lineHeight + 1);
				}
				String iLabel = "";
				if (itemCodes[row] == -101) {
					iLabel = "\u0410\u0434\u0440\u0435\u0441:  ";
				} else if (itemCodes[row] == -102) {
					iLabel = "\u0414\u043E\u043C:  ";
				}
				if (!iLabel.equals("")) {
					graph.setColor(6709321);
					FontRenderer.drawText(graph, iLabel, textX[row] + posX, y + 3, 6709321);
				}
				if (fieldIndex != -1) {
					int fieldIdx = fId;
					if (fieldIndices.length != 1) {
						fieldIdx = fId + (scrollOffset >> 1);
						// The field scrolled into this slot decides whether it is masked.
						row = fieldIndices[fieldIdx];
					}
					if (row < itemCodes.length && itemCodes[row] == -105) {
						FontRenderer.drawText(graph, maskText(fieldEnd[fieldIdx] - fieldScroll[fieldIdx]),
								x + padding + indent, y + 3, 0);
					} else {
						FontRenderer.drawText(graph, fieldTexts[fieldIdx].substring(fieldScroll[fieldIdx], fieldEnd[fieldIdx]),
								x + padding + indent, y + 3, 0);
					}
				}
			}

			if (hasTitle) {
				graph.setColor(16763904);
				graph.fillRect(posX + inset, posY + inset, width - 2 * inset, lineHeight);
				graph.setColor(0);
				if (!labelText.equals(" ")) {
					FontRenderer.drawTextStyled(graph, labelText, titleX + posX, titleY + posY - baseY, 0, (byte) 1);
				} else {
					graph.setColor(0);
					final int charSetWidth = FontRenderer.measureText(CharTables.titles[charSet], (byte) 1);
					int iconShift = -1;
					if (cursorItem != -1 && fieldIndices.length > 1
							&& itemTexts.length > 0 && !labelText.equals("")) {
						iconShift = 3;
					}
					int charSetX;
					if (alignRight) {
						charSetX = posX + inset + padding;
						graph.drawRegion(shortcutStrip, 0, 10 * iconFrame,
								shortcutStrip.getWidth(), iconFrame, 0, charSetX + charSetWidth + inset + 2,
								titleY + iconY + iconShift + posY - baseY, 0);
					} else {
						final int right = posX + width - 2 * inset - charSetWidth;
						graph.drawRegion(shortcutStrip, 0, 11 * iconFrame,
								shortcutStrip.getWidth(), iconFrame, 0, right - padding - iconSpace,
								titleY + iconY + iconShift + posY - baseY, 0);
						charSetX = right - padding;
					}
					FontRenderer.drawTextStyled(graph, CharTables.titles[charSet], charSetX, posY + inset, 0, (byte) 1);
					if (charKey != -1) {
						final String inputLine = CharTables.keys[charSet][charKey];
						int inputX;
						if (alignRight) {
							inputX = posX + width - 2 * inset - FontRenderer.textWidth(inputLine);
						} else {
							inputX = posX + inset + padding;
						}
						FontRenderer.drawText(graph, inputLine, inputX, posY + inset, 0);
						graph.setColor(39168);
						final String hiddenChar = inputLine.substring(charIndex, charIndex + 1);
						if (charIndex != 0) {
							inputX += FontRenderer.textWidth(inputLine.substring(0, charIndex));
						}
						graph.fillRect(inputX, posY + inset, FontRenderer.textWidth(hiddenChar), lineHeight);
						graph.setColor(16777215);
						FontRenderer.drawText(graph, hiddenChar, inputX, posY + inset, 16777215);
					}

					if (kind == 8 && scrollable) {
						graph.setColor(0);
						if (caretPos[fieldIndex] < fieldScroll[fieldIndex]) {
							caretPos[fieldIndex] = fieldEnd[fieldIndex];
						}
						graph.fillRect(posX + inset + padding + indent + FontRenderer.textWidth(
								fieldTexts[fieldIndex].substring(fieldScroll[fieldIndex], caretPos[fieldIndex])),
								posY + inset + (selected - scrollOffset + titleRows) * lineHeight + 5, 2, lineHeight - 2);
					} else if (cursorItem - scrollOffset == selected) {
						int rowId;
						String beforeCaret;
						if ((rowId = (fieldIndex << 1) + 1) < itemCodes.length && itemCodes[rowId] == -105) {
							beforeCaret = maskText(caretPos[fieldIndex] - fieldScroll[fieldIndex]);
						} else {
							beforeCaret = fieldTexts[fieldIndex].substring(fieldScroll[fieldIndex], caretPos[fieldIndex]);
						}
						final int caretX = 1 + posX + inset + padding + indent + FontRenderer.textWidth(beforeCaret);
						final int caretY = posY + inset + (selected - scrollOffset + titleRows) * lineHeight + 5;

						if (charKey != -1) {
							graph.setColor(39168);
							final String hiddenChar = CharTables.keys[charSet][charKey].substring(charIndex, charIndex + 1);
							graph.fillRect(caretX - 1, caretY, FontRenderer.textWidth(hiddenChar) + 2, lineHeight - 2);
							graph.setColor(16777215);
							FontRenderer.drawText(graph, hiddenChar, caretX, caretY - 2, 16777215);
						} else if (fieldIndices[0] == -1 || fieldIndices.length < fieldIndex
								|| fieldIndex << 1 >= itemCodes.length || itemCodes[fieldIndex << 1] != -104) {
							graph.setColor(0);
							if (caretPos[fieldIndex] < fieldScroll[fieldIndex]) {
								caretPos[fieldIndex] = fieldEnd[fieldIndex];
							}
							graph.fillRect(caretX, caretY, 2, lineHeight - 2);
						}
					}
				}
			}

			int offset = 0;
			if (hiddenCount != 0) {
				offset = -hiddenCount;
				if (fieldIndices.length - hiddenCount == 4) {
					offset--;
				}
			}

			for (int row = 0; row < visibleRows + offset; row++) {
				int clr = itemBackgrounds[row + scrollOffset];
				graph.setColor(clr);
				if (itemIcons[row + scrollOffset] != -1) {
					int x = posX + textWidth - iconSpace;
					if (scrollable) {
						x -= scrollBarWidth;
					}
					if (itemIcons[row + scrollOffset] == 1000) {
						final int icnPad = lineHeight >> 2;
						graph.drawImage(arrowImage, x + icnPad, itemY[row]
								+ icnPad + 1 + posY - baseY, 20);
					} else {
						graph.drawRegion(shortcutStrip, 0,
								itemIcons[row + scrollOffset] * iconFrame,
								shortcutStrip.getWidth(), iconFrame, 0, x,
								itemY[row] + iconY + posY - baseY, 0);
					}
				}
				if (kind == 7) {
					clr = 16777215;
				}
				final int y = itemRowY(row);
				int textOffset = scrollOffset;
				if ((cursorItem == -1 || cursorItem != -1 && row <= cursorItem)
						&& (App.state == 13 || App.state == 23 || App.state == 21
								|| App.state == 4 || App.state == 24 || App.state == 22
								|| App.state == 37 || App.state == 38 || App.state == 39)) {
					textOffset = 0;
				}
				if (itemCodes[row + scrollOffset] == -1001
						|| itemCodes[row + scrollOffset] <= -1002) {
					clr = 11380125;
				}
				int checkboxShift = 0;
				if (fieldIndices.length != 0 && fieldIndex != -1 && fieldIndices[0] != -1
						&& fieldIndices.length >= fieldIndex && row < itemCodes.length
						&& itemCodes[row] == -104) {
					checkboxShift = 0 + (lineHeight - 5);
				}
				FontRenderer.drawText(graph, itemTexts[row + textOffset],
						textX[row + textOffset] + posX + checkboxShift, y, clr);
			}
			if (scrollable) {
				graph.setColor(9886358);
				graph.fillRect(scrollBarX + posX, scrollBarY + posY, scrollBarWidth, scrollBarLength);
				graph.setColor(39168);
				graph.fillRect(scrollBarX + posX, scrollBarY + posY + thumbOffset, scrollBarWidth, thumbLength);
			}

			int bottom;
			if ((kind == 12 || kind == 13 || kind == 14) && (bottom = posY + height - 1) < MapLayers.touchOffsetY) {
				drawArrowMarks(graph, bottom);
			}
		} catch (final Throwable e) {
			e.printStackTrace();
		}
	}

	private static String maskText(int value) {
		final StringBuffer textBuf = new StringBuffer();
		while (value-- > 0) {
			textBuf.append("*");
		}
		return textBuf.toString();
	}

	private int itemRowY(final int row) {
		int y = itemY[row] + 8;
		if ((cursorItem == -1 || row <= cursorItem) && kind != 8) {
			y -= 8;
		}
		return y + posY - baseY;
	}
}
