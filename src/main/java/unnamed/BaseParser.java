/*
 * Reads XML from a byte array as a stream of numbered events, for callers that walk a document tag
 * by tag. createParser wraps the bytes in a windows-1251 reader and sets up a ResponseAttributes
 * object that every later call reads and updates. nextEvent pulls one token at a time and skips
 * the XML declaration, comments, processing instructions, doctype and whitespace-only text at
 * depth 0. It also merges adjacent text, CDATA and entity events into one event 4. parseUntil,
 * nextTag and readStringOrNull loop over nextEvent until they meet the event they want or event 1,
 * which ends the document.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class BaseParser
{
	public static ResponseAttributes createParser(byte[] data)
	{
		try
		{
			ResponseAttributes m = new ResponseAttributes();
			InputStreamReader inputStreamreader;
			try
			{
				// A null data array or a reader failure lands in one of the catch blocks, so the
				// caller gets null instead of a parser.
				inputStreamreader = new InputStreamReader(new ByteArrayInputStream(data), "windows-1251");
			}
			catch (UnsupportedEncodingException e2)
			{
				// Without a windows-1251 decoder, convert the bytes by hand and read them as UTF-8
				try
				{
					// Encoding the decoded string as UTF-8 and reading it back as UTF-8 gives the
					// reader exactly the characters decodeCp1251 produced.
					inputStreamreader = new InputStreamReader(new ByteArrayInputStream(BaseParser.decodeCp1251(data).getBytes("UTF-8")), "UTF-8");
				}
				catch (Exception e)
				{
					return null;
				}
			}
			catch (Exception e5)
			{
				return null;
			}
			try
			{
				m.reader = inputStreamreader;
				// The declaration check in nextEvent accepts "<?xml" only while line is 1 and
				// column is at most 4, so these start values matter.
				m.line = 1;
				m.column = 0;
				m.event = 0;
				m.tagName = null;
				m.namespace = null;
				m.emptyElement = false;
				// -1 means no attributes belong to the current event; nextEvent resets it to -1
				// before every token.
				m.attributeCount = -1;
				m.readPos = 0;
				m.readCount = 0;
				m.lookaheadCount = 0;
				m.depth = 0;
				// Seeds the table with the five entities XML predefines, keyed by name without '&'
				// and ';'.
				m.entities = new Hashtable();
				m.entities.put("amp", "&");
				m.entities.put("apos", "'");
				m.entities.put("gt", ">");
				m.entities.put("lt", "<");
				m.entities.put("quot", "\"");
				return m;
			}
			catch (Exception e3)
			{
				return null;
			}
		}
		catch (Exception e4)
		{
			return null;
		}
	}

	/**
	 * Returns the next merged event number, or -1 if any step throws; every parse error is raised
	 * as a RuntimeException, so malformed input also ends here.
	 */
	private static int nextEvent(ResponseAttributes m)
	{
		try
		{
			// Cleared once before the loop, so the events merged by the loop condition share one
			// text buffer.
			m.textLength = 0;
			m.isWhitespace = true;
			// Starts above every event number, so the first event always replaces it; the loop
			// keeps the smallest event seen.
			int i = 9999;
			do
			{
				ResponseAttributes v = m;
				if (m.reader == null)
				{
					throw new RuntimeException();
				}
				// An end event leaves depth unchanged so its four stack slots can still be read;
				// the decrement happens on the following call.
				if (v.event == 3) v.depth -= 1;
				while (true)
				{
					v.attributeCount = -1;
					// When emptyElement is set, the next event is an end event produced without
					// reading any input.
					if (v.emptyElement)
					{
						v.emptyElement = false;
						v.event = 3;
						break;
					}
					v.prefix = null;
					v.tagName = null;
					v.namespace = null;
					v.event = v.readToken();
					switch (v.event)
					{
						case 1:
							break;
						case 2:
							v.readStartTag(false);
							break;
						case 3:
							{
								// Two reads step past the two characters before the end tag's
								// name.
								v.readSymbol();
								v.readSymbol();
								v.tagName = v.readName();
								v.skipWhitespace();
								v.expect('>');
								// each open element takes four slots on the stack
								int stackIndex = v.depth - 1 << 2;
								if (v.depth == 0) throw new RuntimeException();
								// Slot 3 must match the name just read, otherwise parsing fails;
								// slots 0 to 2 then restore the namespace, prefix and name of the
								// open element.
								if (!v.tagName.equals(v.elementStack[stackIndex + 3])) throw new RuntimeException();
								v.namespace = v.elementStack[stackIndex];
								v.prefix = v.elementStack[stackIndex + 1];
								v.tagName = v.elementStack[stackIndex + 2];
								break;
							}
						case 4:
							v.pushText(60, true);
							// Whitespace-only text outside the root becomes event 7, which the
							// loop condition skips.
							if (v.depth == 0 && v.isWhitespace) v.event = 7;
							break;
						case 6:
							v.pushEntity();
							break;
						// Markup after '<': '?' gives a processing instruction (8) unless it is
						// the XML declaration, "!-" a comment (9), "![" a CDATA section (5) and
						// any other '!' a DOCTYPE (10).
						default:
							{
								int cdata = 0;
								String context = "";
								int last = 0;
								v.readSymbol();
								int result;
								parsed:
								{
									int first;
									int delimiter;
									int type;
									if ((first = v.readSymbol()) == 63)
									{
										// Looks for "xm" in either case after '<?', then 'l'
										// followed by a character of code 32 or less, so "<?xml "
										// is the declaration while "<?xmlfoo" stays a processing
										// instruction.
										if ((v.peek(0) == 120 || v.peek(0) == 88) && (v.peek(1) == 109 || v.peek(1) == 77))
										{
											v.readSymbol();
											v.readSymbol();
											if ((v.peek(0) == 108 || v.peek(0) == 76) && v.peek(1) <= 32)
											{
												// A declaration anywhere but at the very start of
												// the input fails.
												if (v.line == 1 && v.column <= 4)
												{
													v.readStartTag(true);
													// Declaration attributes must be version, then an
													// optional encoding, then an optional standalone, in
													// that order. The name of attribute n sits at
													// attributes[(n << 2) + 2].
													if (v.attributeCount >= 1 && "version".equals(v.attributes[2]))
													{
														// Example: version and encoding give attributeCount
														// 2, and n becomes 2 after the encoding check. The
														// standalone check is skipped because 2 is not below
														// 2, and n equals the count, so the declaration is
														// accepted.
														int n = 1;
														if (1 < v.attributeCount && "encoding".equals(v.attributes[6])) n += 1;
														if (n < v.attributeCount && "standalone".equals(v.attributes[(n << 2) + 2])) n += 1;
														if (n != v.attributeCount) throw new RuntimeException();
														v.isWhitespace = true;
														v.textLength = 0;
														// 998 marks a skipped XML declaration; reading goes on
														result = 998;
														break parsed;
													}
													throw new RuntimeException();
												}
												throw new RuntimeException();
											}
										}
										delimiter = 63;
										type = 8;
									}
									else
									{
										if (first != 33) throw new RuntimeException();
										if (v.peek(0) == 45)
										{
											type = 9;
											context = "--";
											delimiter = 45;
										}
										else if (v.peek(0) == 91)
										{
											type = 5;
											context = "[CDATA[";
											delimiter = 93;
											cdata = 1;
										}
										else
										{
											type = 10;
											context = "DOCTYPE";
											delimiter = -1;
										}
									}
									for (int i2 = 0; i2 < context.length(); i2 += 1)
									{
										v.expect(context.charAt(i2));
									}
									if (type == 10)
									{
										// Starts at 1 for the '<' already read, and '<' and '>'
										// outside single quotes nest. So "<!DOCTYPE a [<!ENTITY b
										// 'x>'>]>" goes 1, 2, back to 1 at the first unquoted '>',
										// and ends at 0 on the last '>'.
										int bracketCount = 1;
										int quoted = 0;
										doctype:
										while (true)
										{
											int ch;
											switch (ch = v.readSymbol())
											{
												case -1:
													throw new RuntimeException();
												case 39:
													quoted = quoted == 0 ? 1 : 0;
													break;
												case 60:
													if (quoted == 0) bracketCount += 1;
													break;
												case 62:
													if (quoted == 0 && --bracketCount == 0) break doctype;
													break;
												default:
													break;
											}
											if (cdata != 0) v.appendChar(ch);
										}
									}
									else
									{
										while (true)
										{
											int ch;
											if ((ch = v.readSymbol()) == -1) throw new RuntimeException();
											if (cdata != 0) v.appendChar(ch);
											// Stops when the character just read is the delimiter
											// (any character for '?') and the next two are the
											// delimiter and '>'. For "a]]>" the first ']' is read
											// and stored, then "]>" is seen ahead.
											if ((delimiter == 63 || ch == delimiter) && v.peek(0) == delimiter && v.peek(1) == 62) break;
											last = ch;
										}
										// A comment whose closing "-->" follows another '-', as in
										// text ending "--->", is rejected.
										if (delimiter == 45 && last == 45) throw new RuntimeException();
										// These two reads consume the remaining delimiter and the
										// '>'.
										v.readSymbol();
										v.readSymbol();
										// appendChar already stored the first ']' of "]]>", so it is
										// dropped from the CDATA text.
										if (cdata != 0 && delimiter != 63) v.textLength -= 1;
									}
									result = type;
								}
								v.event = result;
								if (v.event != 998) break;
								// continue re-enters the inner loop, so event 998 never reaches
								// the merge step below.
								continue;
							}
					}
					break;
				}
				if (m.event < i) i = m.event;
			}
			while (i > 6 || i >= 4 && m.readToken() >= 4);
			m.event = i;
			// Example: a lone CDATA section before a start tag leaves i = 5, which is reported
			// here as text event 4.
			if (m.event > 4) m.event = 4;
			return m.event;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * Returns the name of the next start tag. Returns null when an end tag named endTag is met, or
	 * when the document ends.
	 */
	public static String parseUntil(String endTag, ResponseAttributes parser)
	{
		for (int i = nextEvent(parser); i != 1; i = nextEvent(parser))
		{
			if (i == 2)
			{
				return parser.tagName;
			}
			else
				if (i == 3)
				{
					// A compareTo result of 0 is plain string equality; end tags with other names
					// are passed over.
					if (parser.tagName.compareTo(endTag) == 0) return null;
				}
		}
		return null;
	}

	// Maps Windows-1251 bytes to Unicode characters
	public static String decodeCp1251(byte[] data)
	{
		char[] buf = new char[data.length];
		for (int i = 0; i < data.length; i += 1)
		{
			byte b = data[i];
			int c;
			// Bytes 0xA8 and 0xB8 map to U+0401 and U+0451. Other high bytes use 1024 | ((b & 127)
			// - 48): 0xC0 gives 64 - 48 = 16 and then 1040, and 0xFF gives 79 and then 1103. Bytes
			// below 0x80 pass through unchanged.
			if (b < 0)
			{
				if (b == -88) c = 1025;
				else
					if (b == -72) c = 1105;
					else
						c = 1024 | (b & 127) - 48;
			}
			else
			{
				c = b;
			}
			buf[i] = (char)c;
		}
		return new String(buf);
	}

	/**
	 * Returns the name of the next start tag, or null at the end of the document.
	 */
	public static String nextTag(ResponseAttributes parser)
	{
		for (int i = nextEvent(parser); i != 1; i = nextEvent(parser))
		{
			if (i == 2) return parser.tagName;
		}
		return null;
	}

	/**
	 * Returns the text of the next text event. Returns "" if an end tag comes first, and null
	 * at the end or on an unresolved entity.
	 */
	public static String readStringOrNull(ResponseAttributes parser)
	{
		for (int i = nextEvent(parser); i != 1; i = nextEvent(parser))
		{
			if (i == 4)
			{
				boolean b = parser.event >= 4;
				if ((!b) || ((parser.event == 6) && (parser.unresolvedEntity)))
				{
					return null;
				}
				// nextEvent has already merged CDATA and entity text into this event, so the whole
				// text is read from position 0.
				return parser.textFrom(0);
			}
			else
				if (i == 3) return "";
		}
		return null;
	}
}
