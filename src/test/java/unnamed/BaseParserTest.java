/*
 * Tests that feed windows-1251 bytes to BaseParser.createParser and read the resulting
 * ResponseAttributes through nextTag, parseUntil and readStringOrNull. They cover attributes
 * quoted both ways, children separated by a comment and holding CDATA, named and numeric entities,
 * Cyrillic text and a leading XML declaration. Each test builds its own parser through parse, so
 * no state passes between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BaseParserTest
{
	/** Replies arrive as windows-1251 bytes. */
	private static ResponseAttributes parse(String xml) throws Exception
	{
		ResponseAttributes p = BaseParser.createParser(xml.getBytes("windows-1251"));
		// Fails here if createParser gives no parser, not later with a NullPointerException.
		assertNotNull(p);
		return p;
	}

	@Test
	public void startTagAttributes() throws Exception
	{
		ResponseAttributes p = parse("<result code=\"0\">\n<cell latitude=\"55.755814\" longitude='37.617635' date=\"\"/>\n</result>");
		assertEquals("result", BaseParser.nextTag(p));
		// attributeCount is read directly; after nextTag it counts the attributes of the tag just
		// reached.
		assertEquals(1, p.attributeCount);
		assertEquals("code", p.getAttributeName(0));
		assertEquals("0", p.getAttributeValue(0));
		assertEquals("cell", BaseParser.nextTag(p));
		assertEquals(3, p.attributeCount);
		assertEquals("latitude", p.getAttributeName(0));
		assertEquals("55.755814", p.getAttributeValue(0));
		assertEquals("longitude", p.getAttributeName(1));
		assertEquals("37.617635", p.getAttributeValue(1));
		assertEquals("date", p.getAttributeName(2));
		// An empty quoted value gives "", not null.
		assertEquals("", p.getAttributeValue(2));
		// At the end of the document nextTag returns null, and attributeCount goes back to -1 as
		// after any event that is not a start tag.
		assertNull(BaseParser.nextTag(p));
		assertEquals(-1, p.attributeCount);
	}

	@Test
	public void nestedElementValues() throws Exception
	{
		ResponseAttributes p = parse("<reply>\n<startup>\n"
				+ "<app cur_app_version=\"2\" min_app_version=\"1\">appData</app>\n"
				+ "<!-- a comment between children -->\n"
				+ "<ui_actions_log events=\"1,2\">0</ui_actions_log>\n"
				+ "<changelog/>\n"
				+ "<maps_updated>1234567890</maps_updated>\n"
				+ "<news id=\"1\"><![CDATA[a<b]]> and c</news>\n"
				+ "<wap_warning></wap_warning>\n"
				+ "</startup>\n<after>x</after>\n</reply>\n");
		assertEquals("reply", BaseParser.nextTag(p));
		assertEquals("startup", BaseParser.nextTag(p));
		StringBuffer seen = new StringBuffer();
		// parseUntil gives the name of each next child of startup and null once it reaches
		// </startup>.
		for (String key = BaseParser.parseUntil("startup", p); key != null; key = BaseParser.parseUntil("startup", p))
		{
			seen.append(key).append('=').append(BaseParser.readStringOrNull(p)).append(';');
		}
		// changelog= and wap_warning= show that an empty element reads as "" rather than "null",
		// the comment adds no entry, and the CDATA "a<b" joins the text after it.
		assertEquals("app=appData;ui_actions_log=0;changelog=;maps_updated=1234567890;news=a<b and c;wap_warning=;", seen.toString());
		// parseUntil stopped exactly at </startup>
		assertEquals("after", BaseParser.nextTag(p));
		assertNull(BaseParser.nextTag(p));
	}

	@Test
	public void entitiesInTextAndAttributes() throws Exception
	{
		// &#65; is decimal 65 and &#x42; is hex 0x42 (66), giving "AB"; &#1052; is U+041C, so
		// decimal and hex references both reach Cyrillic.
		ResponseAttributes p = parse("<r a=\"x &amp; y &lt;z&gt; &quot;q&quot; &apos;&#65;&#x42;\">Tom &amp; Jerry &lt;3 &quot;hi&quot; &#1052;&#x438;&#x440; &nbsp;</r>");
		assertEquals("r", BaseParser.nextTag(p));
		assertEquals("x & y <z> \"q\" 'AB", p.getAttributeValue(0));
		// An unknown entity is kept as it was written.
		assertEquals("Tom & Jerry <3 \"hi\" \u041c\u0438\u0440 &nbsp;", BaseParser.readStringOrNull(p));
	}

	@Test
	public void cp1251Text() throws Exception
	{
		ResponseAttributes p = parse("<map><title region=\"Ёлки\">Москва</title></map>");
		assertEquals("map", BaseParser.nextTag(p));
		assertEquals("title", BaseParser.nextTag(p));
		assertEquals("Ёлки", p.getAttributeValue(0));
		assertEquals("Москва", BaseParser.readStringOrNull(p));
	}

	@Test
	public void xmlDeclarationAtByteZero() throws Exception
	{
		// nextTag has to skip the declaration and the newline after it before reaching url.
		ResponseAttributes p = parse("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n<url>http://host/</url>");
		assertEquals("url", BaseParser.nextTag(p));
		assertEquals("http://host/", BaseParser.readStringOrNull(p));
	}
}
