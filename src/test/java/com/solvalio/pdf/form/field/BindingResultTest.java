/*
 * Builds a BindingResult tree from an XFA template and checks how children are found and how
 * repeatable subforms gain instances. It also checks how bind settings are read, and how data
 * references resolve against a DataNode tree and get bound.
 */
package com.solvalio.pdf.form.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.xml.XmlElement;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The XFA template tree the field binder works on, and data references resolved against XFA
 * data.
 */
class BindingResultTest {

	private static XmlElement xml(String s) {
		XmlElement e = new XmlElement();
		e.parse(s);
		return e;
	}

	private static final String TEMPLATE = "<template><subform name=\"form1\">"
			+ "<field name=\"name\"/>"
			+ "<subform name=\"item\"><occur max=\"-1\"/><field name=\"qty\"/></subform>"
			+ "<subform><field name=\"total\"/></subform>"
			+ "<field name=\"note\"><bind match=\"none\"/></field>"
			+ "<field name=\"city\"><bind match=\"global\"/></field>"
			+ "<field name=\"prices\"><bind match=\"dataRef\" ref=\"$record.item[*].price\"/></field>"
			+ "</subform></template>";

	@Test
	void templateTreeFindsFieldsThroughUnnamedSubformsAndAddsInstances() {
		BindingResult root = new BindingResult(null, xml(TEMPLATE), true);
		BindingResult form1 = root.findChild("form1", 0, false);
		assertNotNull(form1);
		assertTrue(form1.isContainer());

		// an unnamed subform is transparent
		BindingResult total = form1.findChild("total", 0, false);
		assertNotNull(total);
		assertTrue(total.getParent().isTransparent());
		assertFalse(total.getParent().hasDataBinding());
		// The unnamed subform shows in the path as #subform[0], yet findChild from form1 reaches
		// total through it directly.
		assertEquals("form1[0].#subform[0].total[0]", total.getPath());

		BindingResult item = form1.findChild("item", 0, false);
		assertEquals(-1, item.getMaxOccurrences(item.getFieldElement()));
		// With false, findChild only finds instances that already exist. With true it makes the
		// missing one on the same template element, which raises the instance count from 1 to 2.
		assertNull(form1.findChild("item", 1, false));
		BindingResult second = form1.findChild("item", 1, true);
		assertNotNull(second);
		assertSame(item.getFieldElement(), second.getFieldElement());
		assertEquals(1, second.getIndex());
		assertEquals(2, form1.getInstanceCount(item.getFieldElement()));
		assertNotNull(second.findChild("qty", 0, false));

		assertFalse(form1.findChild("note", 0, false).hasDataBinding());
		assertTrue(form1.findChild("city", 0, false).isGlobal());
		assertTrue(form1.findChild("prices", 0, false).isRepeat());
		assertNull(form1.findChild("name", 0, false).getBindRef());
	}

	@Test
	void dataReferencesResolveAndBindingMarksDataNodes() {
		BindingResult root = new BindingResult(null, xml(TEMPLATE), true);
		BindingResult prices = root.findChild("form1", 0, false).findChild("prices", 0, false);
		assertEquals("$record.item[*].price", prices.getBindRef());

		// Two item elements and one Item; the three results of the [*] reference below include the
		// Item element.
		DataNode data = new DataNode(xml("<form1><name>Ann</name><item><price>2</price></item>"
				+ "<item><price>3</price></item><Item><price>4</price></Item></form1>"), null);
		// [*] on a step before the last: the items come back and the rest becomes the match name
		Vector<DataNode> items = prices.resolveRef(prices.getBindRef(), data);
		assertEquals(3, items.size());
		assertEquals("price", prices.getMatchName());

		// An explicit index picks one instance: item[1] is the second, whose price is 3, and this
		// call clears the match name the [*] call left. An index past the end, item[5], yields
		// nothing.
		Vector<DataNode> second = prices.resolveRef("$.item[1].price", data);
		assertEquals(1, second.size());
		assertEquals("3", second.get(0).getDisplayValue());
		assertNull(prices.getMatchName());
		assertEquals(0, prices.resolveRef("$.item[5].price", data).size());

		BindingResult name = root.findChild("form1", 0, false).findChild("name", 0, false);
		DataNode ann = data.findChild("name");
		// Binding marks the data node as matched and gives the field's calculation element the
		// node's text.
		name.bind(ann);
		assertTrue(ann.getMatched());
		assertEquals("Ann", name.getCalcElement().getText());
	}
}
