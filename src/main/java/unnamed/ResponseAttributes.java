package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
 * State and low-level reading for the pull parser driven by BaseParser. BaseParser.createParser
 * sets the fields, and BaseParser.nextEvent calls the methods below and reads the results from the
 * fields.
 *
 * Event types (readToken and event): 1 end of document, 2 start tag, 3 end tag, 4 text,
 * 6 entity reference, and LEGACY for anything starting with "<?" or "<!". nextEvent itself
 * uses 5 (CDATA), 7 (whitespace outside the root), 8 (processing instruction), 9 (comment),
 * 10 (DOCTYPE) and 998 (XML declaration).
 *
 * Namespaces are not processed: every namespace is "" and every prefix is null.
 */
public class ResponseAttributes
{
	/** readToken's value for "<?" and "<!", which nextEvent's default branch handles. */
	static final int LEGACY = 999;

	/** The characters being parsed. */
	Reader reader;
	/** Line of the last character read, counting from 1. */
	int line;
	/** Characters read so far on the current line; reading '<', '?', 'x', 'm' at the start gives 4. */
	int column;
	/** Type of the current event. */
	int event;
	/** Element name of the current start or end tag, otherwise null. */
	String tagName;
	/** Namespace of the current tag: "" for tags, otherwise null. */
	String namespace;
	/** Prefix of the current tag: always null. */
	String prefix;
	/** The current start tag ended in "/>"; nextEvent reports its end tag next. */
	boolean emptyElement;
	/**
	 * Number of attributes of the current start tag; -1 after any other event. Read it directly;
	 * getAttributeName and getAttributeValue take indexes 0 to attributeCount - 1.
	 */
	int attributeCount;
	/** Next unread position in the source buffer. */
	int readPos;
	/** Number of characters in the source buffer (0 or -1 when nothing has been read). */
	int readCount;
	/** Number of characters waiting in the look-ahead. */
	int lookaheadCount;
	/** Number of open elements. nextEvent lowers it on the event after an end tag. */
	int depth;
	/** Entity names ("amp", "lt", ...) mapped to their replacement text. */
	Hashtable entities;
	/** Length of the text buffer: the current text is text[0 .. textLength). */
	int textLength;
	/** Everything appended to the text buffer since nextEvent reset this is whitespace. */
	boolean isWhitespace;
	/** Four slots per open element: namespace, prefix, name, full name. */
	String[] elementStack = new String[16];
	/** Four slots per attribute of the current start tag: namespace, prefix, name, value. */
	String[] attributes = new String[16];
	/** The last entity reference was not resolved and was kept in the text literally. */
	boolean unresolvedEntity;

	/** Characters read from reader in blocks. */
	private final char[] source = new char[1024];
	/** Look-ahead characters; lookaheadCount of them are valid. "\r\n" and "\r" arrive as '\n'. */
	private final int[] lookahead = new int[2];
	/** The last character taken from the source was '\r', so a following '\n' is dropped. */
	private boolean lastWasCR;
	/** Text buffer; textLength is its length. */
	private char[] text = new char[128];

	/** Returns the name of attribute index of the current start tag. */
	public String getAttributeName(int index)
	{
		return attributes[attributeSlot(index) + 2];
	}

	/** Returns the value of attribute index of the current start tag, with entities resolved. */
	public String getAttributeValue(int index)
	{
		return attributes[attributeSlot(index) + 3];
	}

	private int attributeSlot(int index)
	{
		// attributeCount is -1 outside a start tag, so every index fails then. After a tag with
		// fewer attributes, older slots still hold data but are out of range.
		if (index < 0 || index >= attributeCount) throw new IndexOutOfBoundsException();
		// Four slots per attribute, so index 2 starts at slot 8.
		return index << 2;
	}

	/**
	 * Returns the type of the next event without consuming anything: 1 at the end, 6 for '&', 3
	 * for "</", LEGACY for "<?" and "<!", 2 for any other '<', and 4 for anything else.
	 */
	int readToken() throws IOException
	{
		switch (peek(0))
		{
			case -1:
				return 1;
			case '&':
				return 6;
			case '<':
				// This is the deepest look-ahead used; lookahead holds only two characters.
				switch (peek(1))
				{
					case '/':
						return 3;
					case '?':
					case '!':
						return LEGACY;
					default:
						return 2;
				}
			default:
				return 4;
		}
	}

	/**
	 * Parses a start tag from its '<' to its '>' and pushes the element onto elementStack. With
	 * xmlDecl true, the caller has already read "<?xm", so the name read is "l", and the
	 * pseudo-attributes are read up to "?>"; nothing is pushed. Attribute values must be quoted
	 * with " or '. Throws on malformed input.
	 */
	void readStartTag(boolean xmlDecl) throws IOException
	{
		// Consumes the '<'. With xmlDecl set, the caller has already consumed it.
		if (!xmlDecl) readSymbol();
		String name = readName();
		boolean empty = false;
		attributeCount = 0;
		while (true)
		{
			skipWhitespace();
			int c = peek(0);
			// In a declaration, '/' and '>' are not tag ends; they reach readName below, which
			// throws.
			if (xmlDecl)
			{
				if (c == '?')
				{
					readSymbol();
					expect('>');
					return;
				}
			}
			else if (c == '/')
			{
				readSymbol();
				skipWhitespace();
				expect('>');
				empty = true;
				break;
			}
			else if (c == '>')
			{
				readSymbol();
				break;
			}
			// Without this check, -1 would reach readName and be reported as "name expected".
			if (c == -1) throw error("unexpected end of document");
			String attrName = readName();
			skipWhitespace();
			expect('=');
			skipWhitespace();
			int delimiter = peek(0);
			if (delimiter != '"' && delimiter != '\'') throw error("attribute value must be quoted");
			readSymbol();
			// The value is collected at the end of the text buffer and cut off again, so text
			// gathered before the tag is kept.
			int pos = textLength;
			// If the document ends inside the value, expect below throws.
			pushText(delimiter, true);
			String attrValue = textFrom(pos);
			textLength = pos;
			expect((char)delimiter);
			// For example, a fifth attribute (count 4) needs slots 16 to 19, so an array of 16
			// grows to 36.
			int slot = attributeCount << 2;
			attributes = ensureCapacity(attributes, slot + 4);
			attributes[slot] = "";
			attributes[slot + 1] = null;
			attributes[slot + 2] = attrName;
			attributes[slot + 3] = attrValue;
			attributeCount += 1;
		}
		// nextEvent lowers depth after an end tag even when the end tag was rejected, so a stray
		// end tag at the top level leaves depth below 0. Start again from 0 so the rest of the
		// document can still be read.
		if (depth < 0) depth = 0;
		// At depth 3 the element takes slots 12 to 15.
		int sp = depth << 2;
		elementStack = ensureCapacity(elementStack, sp + 4);
		elementStack[sp] = "";
		elementStack[sp + 1] = null;
		elementStack[sp + 2] = name;
		// Prefixes are not split off, so the full name equals the local name.
		elementStack[sp + 3] = name;
		// Also raised for an empty element; the end tag nextEvent reports next lowers it again.
		depth += 1;
		tagName = name;
		namespace = "";
		prefix = null;
		emptyElement = empty;
	}

	/** Reads one character and updates line and column. Returns -1 at the end. */
	int readSymbol() throws IOException
	{
		// peek fills the look-ahead, so at least one slot is valid here, even at the end where it
		// holds -1.
		int c = peek(0);
		for (int i = 1; i < lookaheadCount; i += 1)
		{
			lookahead[i - 1] = lookahead[i];
		}
		lookaheadCount -= 1;
		column += 1;
		// peek has already turned "\r\n" and '\r' into '\n', so every line end counts once.
		if (c == '\n')
		{
			line += 1;
			column = 0;
		}
		return c;
	}

	/**
	 * Reads a name: a letter, '_', ':' or a character from U+00C0 on, then also digits, '-', '.'
	 * and characters from U+00B7 on. Throws if no name starts here.
	 */
	String readName() throws IOException
	{
		int c = peek(0);
		// A digit, '-', '.' or -1 cannot start a name.
		if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == ':' || c >= 0xC0)) throw error("name expected");
		// The name is collected at the end of the text buffer, then removed again.
		int pos = textLength;
		// appendChar clears isWhitespace; it is restored so that reading a name leaves the text
		// state unchanged.
		boolean whitespace = isWhitespace;
		do
		{
			appendChar(readSymbol());
			c = peek(0);
		}
		while ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == ':' || c == '.' || c >= 0xB7);
		String name = textFrom(pos);
		textLength = pos;
		isWhitespace = whitespace;
		return name;
	}

	/** Skips spaces, tabs, newlines and other control characters. */
	void skipWhitespace() throws IOException
	{
		int c;
		// -1 is tested first because it is also below ' '.
		while ((c = peek(0)) != -1 && c <= ' ')
		{
			readSymbol();
		}
	}

	/** Reads the next character, throwing if it is not c. */
	void expect(char c) throws IOException
	{
		// At the end readSymbol returns -1, which never equals a char, so truncated input throws
		// here.
		if (readSymbol() != c) throw error("'" + c + "' expected");
	}

	/**
	 * Appends characters to the text buffer up to, not including, delimiter or the end. Entity
	 * references are resolved through pushEntity, or with resolveEntities false stop the text.
	 * A delimiter other than '<' means an attribute value: tabs and newlines in it become spaces.
	 */
	void pushText(int delimiter, boolean resolveEntities) throws IOException
	{
		boolean attribute = delimiter != '<';
		int c;
		while ((c = peek(0)) != -1 && c != delimiter)
		{
			if (c == '&')
			{
				// The '&' stays unread, and readToken then reports it as 6.
				if (!resolveEntities) break;
				pushEntity();
			}
			else
			{
				readSymbol();
				// '\r' never arrives here, because peek has made it '\n'.
				appendChar(attribute && (c == '\n' || c == '\t') ? ' ' : c);
			}
		}
	}

	/**
	 * Reads an entity reference starting at '&' and appends its replacement: a name from entities,
	 * &#N; or &#xN;. A reference that is unknown, invalid or has no ';' is kept literally and sets
	 * unresolvedEntity.
	 */
	void pushEntity() throws IOException
	{
		boolean whitespace = isWhitespace;
		// The '&' is kept first so that an unresolved reference stays in the text as written.
		appendChar(readSymbol());
		int pos = textLength;
		while (true)
		{
			int c = peek(0);
			if (c == ';')
			{
				readSymbol();
				break;
			}
			// Characters from 128 on are allowed. Any other stop character is left unread, and the
			// text keeps "&name" without a ';'.
			if (c < 128 && (c < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && c != '_' && c != '-' && c != '#')
			{
				unresolvedEntity = true;
				return;
			}
			appendChar(readSymbol());
		}
		String code = textFrom(pos);
		String replacement = null;
		// A bare "#" has length 1 and is looked up in entities instead.
		if (code.length() > 1 && code.charAt(0) == '#')
		{
			try
			{
				// "#x41" gives 65, which is 'A'. "#-5" parses but fails the range check below.
				// "#x" with no digits throws and stays unresolved.
				int n = code.charAt(1) == 'x' || code.charAt(1) == 'X' ? Integer.parseInt(code.substring(2), 16) : Integer.parseInt(code.substring(1));
				if (n > 0 && n <= 0xFFFF)
				{
					replacement = String.valueOf((char)n);
				}
				else if (n > 0xFFFF && n <= 0x10FFFF)
				{
					// A surrogate pair
					n -= 0x10000;
					// U+1F600 gives 0xF600 after the subtraction, so the pair is 0xD83D and
					// 0xDE00.
					replacement = new String(new char[] { (char)(0xD800 + (n >> 10)), (char)(0xDC00 + (n & 0x3FF)) });
				}
			}
			catch (NumberFormatException e)
			{
				replacement = null;
			}
		}
		else
		{
			// The lookup is case-sensitive.
			replacement = (String)entities.get(code);
		}
		if (replacement == null)
		{
			unresolvedEntity = true;
			// The ';' was already consumed, so it is added back: "&nbsp;" stays as written.
			appendChar(';');
			return;
		}
		unresolvedEntity = false;
		// Drop "&name" again; whether the text is whitespace depends on the replacement only.
		textLength = pos - 1;
		isWhitespace = whitespace;
		for (int i = 0; i < replacement.length(); i += 1)
		{
			appendChar(replacement.charAt(i));
		}
	}

	/**
	 * Returns the character n places ahead (0 is the next one) without consuming it, or -1 past
	 * the end. n may be 0 or 1.
	 */
	int peek(int n) throws IOException
	{
		// n may be at most 1, since lookahead has two slots.
		while (n >= lookaheadCount)
		{
			if (readPos >= readCount)
			{
				// At the end read returns -1, and it is asked again on every later peek.
				readCount = reader.read(source, 0, source.length);
				readPos = 0;
			}
			int c = readPos < readCount ? source[readPos++] : -1;
			// lastWasCR outlives buffer refills, so a "\r\n" split across two reads still gives a
			// single '\n'.
			if (c == '\r')
			{
				lastWasCR = true;
				lookahead[lookaheadCount++] = '\n';
			}
			else
			{
				// -1 is stored like any other character, so the end is reported again on every
				// peek.
				if (c != '\n' || !lastWasCR) lookahead[lookaheadCount++] = c;
				lastWasCR = false;
			}
		}
		return lookahead[n];
	}

	/** Appends c to the text buffer; a character above ' ' clears isWhitespace. */
	void appendChar(int c)
	{
		if (c > ' ') isWhitespace = false;
		if (textLength == text.length)
		{
			// For example, 128 characters grow to 272.
			char[] bigger = new char[textLength * 2 + 16];
			System.arraycopy(text, 0, bigger, 0, textLength);
			text = bigger;
		}
		text[textLength++] = (char)c;
	}

	/** Returns the text buffer from pos to its end (textLength). */
	String textFrom(int pos)
	{
		// pos must not exceed textLength.
		return new String(text, pos, textLength - pos);
	}

	private static String[] ensureCapacity(String[] array, int required)
	{
		if (array.length >= required) return array;
		// The 16 spare slots avoid growing again on the next push.
		String[] bigger = new String[required + 16];
		System.arraycopy(array, 0, bigger, 0, array.length);
		return bigger;
	}

	private RuntimeException error(String message)
	{
		// Line and column are those of the last character read, not the start of the construct.
		return new RuntimeException(message + " at line " + line + ", column " + column);
	}
}
