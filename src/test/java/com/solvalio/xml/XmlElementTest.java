package com.solvalio.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.form.field.DataNode;

class XmlElementTest {

	private static final String XFDF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">\n"
			+ "  <fields>\n"
			+ "    <field name=\"a&amp;b\" note=\"say &quot;hi&quot;&#10;twice\">\n"
			+ "      <value>1 &lt; 2 &amp; caf\u00e9 \u20ac</value>\n"
			+ "    </field>\n"
			+ "    <field name=\"empty\"/>\n"
			+ "    <field name=\"cdata\"><value><![CDATA[<b>bold</b>]]></value></field>\n"
			+ "  </fields>\n"
			+ "</xfdf>\n";

	/** Parsing, writing to a stream and parsing again keeps names, attributes and escaped text. */
	@Test
	void documentSurvivesWriteAndReread() throws IOException {
		XmlElement xfdf = new XmlElement();
		xfdf.parse(XFDF);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		xfdf.write(out);
		XmlElement again = new XmlElement();
		again.parse(new ByteArrayInputStream(out.toByteArray()));

		for (XmlElement doc : new XmlElement[] { xfdf, again }) {
			assertEquals("xfdf", doc.getName());
			assertEquals("http://ns.adobe.com/xfdf/", doc.getAttribute("xmlns"));
			assertEquals("preserve", doc.getAttribute("xml:space"));
			Vector<XmlElement> fields = doc.findElement("fields").getElementsByName("field");
			assertEquals(3, fields.size());
			assertEquals("a&b", fields.get(0).getAttribute("name"));
			assertEquals("say \"hi\"\ntwice", fields.get(0).getAttribute("note"));
			assertEquals("1 < 2 & caf\u00e9 \u20ac", fields.get(0).getChildText("value"));
			// The layout white space between elements is not text.
			assertNull(fields.get(0).getText());
			assertNull(fields.get(1).getText());
			assertEquals(0, fields.get(1).getChildCount());
			assertEquals("<b>bold</b>", fields.get(2).getChild("value").getText());
		}
		assertEquals(xfdf.toString(), again.toString());
		String written = new String(out.toByteArray(), StandardCharsets.UTF_8);
		assertTrue(written.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"), written);
		assertTrue(written.contains("name=\"a&amp;b\""), written);
		assertTrue(written.contains("&lt;b&gt;bold&lt;/b&gt;"), written);
	}

	/** Rich text keeps its text and elements in document order, in both the compact and the indented form. */
	@Test
	void mixedContentKeepsItsOrder() throws IOException {
		String body = "<body xmlns=\"http://www.w3.org/1999/xhtml\"><p>Hello <span style=\"color:#FF0000\">red</span> world</p>"
				+ "<p>  two  spaces  </p></body>";
		XmlElement rt = new XmlElement();
		rt.parse(body);
		assertEquals(body, rt.toString());
		XmlElement p = rt.getChild(0);
		assertEquals("Hello  world", p.getText());
		assertEquals("red", p.getChild("span").getText());
		assertEquals("  two  spaces  ", rt.getChild(1).getText());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlElement wrapper = new XmlElement("value-richtext");
		wrapper.addChild(rt);
		new XmlWriter(out).write(wrapper, true);
		XmlElement again = new XmlElement();
		again.parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
		assertEquals(body, again.getTextAt(0));
	}

	/** Markup set with setContent is written as it is, without its XML declaration, and reads back as elements. */
	@Test
	void rawContentIsWrittenUnescaped() {
		XmlElement markup = new XmlElement();
		markup.setContent("<?xml version=\"1.0\"?><body><p>a &amp; b</p></body>");
		XmlElement rc = new XmlElement("contents-richtext");
		rc.addChild(markup);
		assertEquals("<contents-richtext><body><p>a &amp; b</p></body></contents-richtext>", rc.toString());

		XmlElement read = new XmlElement();
		read.parse(rc.toString());
		assertEquals("a & b", read.getChildElement("body").getChild(0).getText());
	}

	/** Text and attribute characters that XML cannot carry as they are still come back unchanged or as U+FFFD. */
	@Test
	void escapingCoversLineBreaksAndControlCharacters() {
		XmlElement e = new XmlElement("e");
		e.setAttribute("tab", "a\tb\r\nc");
		e.setText("line1\r\nline2 > \u0001");
		XmlElement read = new XmlElement();
		read.parse(e.toString());
		assertEquals("a\tb\r\nc", read.getAttribute("tab"));
		assertEquals("line1\r\nline2 > \uFFFD", read.getText());
	}

	@Test
	void typedAttributes() {
		XmlElement e = new XmlElement("state");
		e.setAttribute("visible", Boolean.TRUE);
		e.setAttribute("opacity", Double.valueOf(0.5));
		e.setAttribute("page", 3);
		e.setAttribute("caption", "maybe");
		e.setAttribute("date", new Date(0));
		e.setAttribute("gone", "x");
		e.setAttribute("gone", null);

		XmlElement read = new XmlElement();
		read.parse(e.toString());
		assertTrue(read.getBooleanAttribute("visible", "true", "false", false));
		assertFalse(read.getBooleanAttribute("absent", "yes", "no", false));
		assertThrows(XmlException.class, () -> read.getBooleanAttribute("caption", "yes", "no", false));
		assertEquals(0.5, read.getDoubleAttribute("opacity"));
		assertEquals(3, read.getIntAttribute("page", 0));
		assertEquals(7, read.getIntAttribute("absent", 7));
		assertThrows(NumberFormatException.class, () -> read.getIntAttribute("caption", 0));
		assertTrue(read.getAttribute("date").matches("D:19(69|70)\\d{10}(Z|[+-]\\d\\d'\\d\\d')"), read.getAttribute("date"));
		assertNull(read.getAttribute("gone"));
		assertEquals("fallback", read.getAttribute("gone", "fallback"));
	}

	/** Child values: a missing child keeps the default, a child without text reads as null. */
	@Test
	void childValuesRoundTrip() {
		XmlElement doc = new XmlElement("InitialView");
		doc.addChild("PageMode", "UseOutlines");
		doc.addChild("PageLayout", null);
		doc.setChildText("Magnification", "150");
		doc.setChildText("Magnification", "200");

		XmlElement read = new XmlElement();
		read.parse(doc.toString());
		assertEquals("UseOutlines", read.getChildValue("PageMode", "x"));
		assertNull(read.getChildValue("PageLayout", "x"));
		assertEquals("x", read.getChildValue("Missing", "x"));
		assertEquals("200", read.getChildText("Magnification"));
		assertEquals(1, read.getChildren("Magnification").size());
	}

	/** Children can be removed while walking the list that getChildren returns. */
	@Test
	void removingEveryChildWhileWalking() {
		XmlElement format = new XmlElement("format");
		format.setText("old");
		for (int i = 0; i < 4; i++) {
			format.addChild("item", Integer.toString(i));
		}
		format.setText(null);
		Vector<XmlElement> children = format.getChildren();
		for (int i = 0; i < children.size(); i++) {
			format.removeChild(children.get(i));
		}
		assertEquals(0, format.getChildCount());
		assertEquals("<format/>", format.toString());
	}

	@Test
	void malformedXmlIsAParseError() {
		XmlElement e = new XmlElement();
		assertThrows(XmlParseException.class, () -> e.parse("<a><b></a>"));
		assertThrows(XmlParseException.class, () -> e.parse("not xml"));
		assertThrows(XmlParseException.class, () -> e.parse(new ByteArrayInputStream("<a".getBytes(StandardCharsets.UTF_8))));
	}

	/** An external entity is not fetched. */
	@Test
	void externalEntitiesAreNotRead() {
		XmlElement e = new XmlElement();
		e.parse("<!DOCTYPE a [<!ENTITY x SYSTEM \"file:///etc/hostname\">]><a>[&x;]</a>");
		assertEquals("[]", e.getText());
	}

	/** The form data tree is built from the parsed XFA data. */
	@Test
	void formDataTreeFromXfaData() {
		XmlElement data = new XmlElement();
		data.parse("<form1><address><city>Paris</city><zip>75001</zip></address></form1>");
		DataNode root = new DataNode(data, null);
		DataNode city = root.findChild("address").findChild("city");
		assertEquals("form1.address.city", city.getFullName());
		assertEquals("Paris", city.getDisplayValue());
		assertEquals(2, root.getChild(0).getChildren().size());
	}
}
