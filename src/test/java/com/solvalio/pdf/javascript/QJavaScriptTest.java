/*
 * Sets up a Rhino scope the way the JavaScript handler does and runs the form functions of
 * QJavaScript against it. setUp enters a context from QJavaScriptContextFactory, builds safe
 * standard objects, registers Event as a host class and exposes every public static method of
 * QJavaScript as a global function. It also defines a doc whose getField returns field a with the
 * string '2' and field b with the number 3.5. Each test builds an Event with event(), which also
 * stores it as the global event, runs a script and reads value and rc back through the jsGet_
 * accessors. tearDown exits the context that setUp entered.
 */
package com.solvalio.pdf.javascript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * The form functions and the event object, in a scope laid out the way the JavaScript handler
 * lays it out: Event defined, QJavaScript's public static methods as global functions, 'event'
 * and 'doc' on the scope.
 */
class QJavaScriptTest {
	private Context cx;
	private ScriptableObject scope;

	@BeforeEach
	void setUp() throws Exception {
		// enterContext binds the context to the current thread, which is why tearDown must call
		// Context.exit.
		cx = new QJavaScriptContextFactory().enterContext();
		// The safe variant leaves out Rhino's Packages and java access to Java classes, and false
		// leaves the standard objects unsealed.
		scope = cx.initSafeStandardObjects(null, false);
		// Must come before event(), which creates instances through the script name Event.
		ScriptableObject.defineClass(scope, Event.class);
		Vector<String> names = new Vector<String>();
		// getDeclaredMethods lists only QJavaScript's own methods; the filter keeps the public
		// static ones, since each becomes a global function of the same name.
		for (Method m : QJavaScript.class.getDeclaredMethods()) {
			if (Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers())) {
				names.add(m.getName());
			}
		}
		// DONTENUM keeps the functions out of for-in enumeration of the scope.
		scope.defineFunctionProperties(names.toArray(new String[0]), QJavaScript.class, ScriptableObject.DONTENUM);
		// two fields as the document's getField returns them: one value typed as text, one as a number
		cx.evaluateString(scope,
				"var doc = { getField: function(n) { return { a: { value: '2' }, b: { value: 3.5 } }[n] || null; } };",
				"doc", 1, null);
	}

	@AfterEach
	void tearDown() {
		Context.exit();
	}

	/**
	 * Builds the property table that Event's constructor receives. A null argument leaves its key
	 * out, because a Hashtable cannot hold null values, so the event then has no such property.
	 * The event is also stored as the global event, so scripts reach it by that name.
	 */
	private Event event(String name, Object value, Boolean willCommit, String change) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", "Field");
		props.put("name", name);
		if (value != null) {
			props.put("value", value);
		}
		if (willCommit != null) {
			props.put("willCommit", willCommit);
		}
		if (change != null) {
			props.put("change", change);
		}
		Event e = (Event) cx.newObject(scope, "Event", new Object[] { props });
		scope.put("event", scope, e);
		return e;
	}

	private void run(String script) {
		cx.evaluateString(scope, script, "test", 1, null);
	}

	@Test
	void calculateSumsTwoFieldsIntoEventValue() {
		Event e = event("Calculate", "", null, null);
		// a is the string '2' and b the number 3.5; a sum of 5.5 shows text values are converted
		// to numbers before adding.
		run("AFSimple_Calculate('SUM', new Array('a', 'b'));");
		assertEquals(5.5, ((Number) e.jsGet_value()).doubleValue(), 1e-9);
		// rc stays true after a calculation that succeeds.
		assertTrue(e.jsGet_rc());
	}

	@Test
	void calculateTakesCommaSeparatedNamesAndOtherFunctions() {
		Event e = event("Calculate", "", null, null);
		// Names may come as one comma-separated string, spaces included: the product 2 times 3.5
		// gives 7.
		run("AFSimple_Calculate('PRD', 'a, b');");
		assertEquals(7.0, ((Number) e.jsGet_value()).doubleValue(), 1e-9);
		// The average (2 + 3.5) / 2 gives 2.75.
		run("AFSimple_Calculate('AVG', 'a,b');");
		assertEquals(2.75, ((Number) e.jsGet_value()).doubleValue(), 1e-9);
		// MIN of 3.5 and 2 is 2, whatever the order of the names.
		run("AFSimple_Calculate('MIN', ['b', 'a']);");
		assertEquals(2.0, ((Number) e.jsGet_value()).doubleValue(), 1e-9);
		// an unknown field counts for nothing
		run("AFSimple_Calculate('SUM', ['a', 'missing']);");
		// getField returns null for missing, so the sum is just a, which is 2.
		assertEquals(2.0, ((Number) e.jsGet_value()).doubleValue(), 1e-9);
	}

	@Test
	void calculateReadsValuesWrittenWithPointGroupingAndCommaDecimals() {
		// values as separator style 2 writes them
		run("doc = { getField: function(n) { return { value: n == 'a' ? '1.234,50' : '0,25' }; } };");
		// The doc reassigned above replaces the global one for this test only, since setUp
		// rebuilds the scope each time.
		Event e = event("Calculate", "", null, null);
		run("AFSimple_Calculate('SUM', ['a', 'b']);");
		// '1.234,50' reads as 1234.5 and '0,25' as 0.25, so their sum is 1234.75.
		assertEquals(1234.75, ((Number) e.jsGet_value()).doubleValue(), 1e-9);
	}

	@Test
	void scriptSetsValueAndRcOnEvent() {
		Event e = event("Calculate", "", null, null);
		// 2 times 10 gives 20; the script sets value and rc directly, and both are read back on
		// the same Event object.
		run("event.value = Number(doc.getField('a').value) * 10; if (event.name == 'Calculate') event.rc = false;");
		assertEquals(20.0, ((Number) e.jsGet_value()).doubleValue(), 1e-9);
		assertFalse(e.jsGet_rc());
	}

	@Test
	void numberFormatGroupsRoundsAndMarksNegatives() {
		Event e = event("Format", Double.valueOf(1234.565), null, null);
		// The arguments are decimals 2, separator style 0 (comma grouping, point decimal),
		// negative style 0, currency style 0, the symbol $ and true to place it first, so the
		// number is rounded to 1234.57.
		run("AFNumber_Format(2, 0, 0, 0, '$', true);");
		assertEquals("$1,234.57", e.jsGet_value());

		e = event("Format", "-1234.5", null, null);
		// One decimal, separator style 2 (point grouping, comma decimal), negative style 2 giving
		// parentheses, and EUR placed after the number because the last argument is false.
		run("AFNumber_Format(1, 2, 2, 0, ' EUR', false);");
		assertEquals("(1.234,5 EUR)", e.jsGet_value());

		// text that is no number is left as it is
		e = event("Format", "abc", null, null);
		run("AFNumber_Format(2, 0, 0, 0, '', true);");
		assertEquals("abc", e.jsGet_value());
	}

	@Test
	void numberKeystrokeRefusesLettersAndBadCommits() {
		// Before commit only the change is checked: the digit 3 is accepted.
		Event e = event("Keystroke", "12", Boolean.FALSE, "3");
		run("AFNumber_Keystroke(2, 0, 0, 0, '', true);");
		assertTrue(e.jsGet_rc());

		// The letter x is refused as a keystroke.
		e = event("Keystroke", "12", Boolean.FALSE, "x");
		run("AFNumber_Keystroke(2, 0, 0, 0, '', true);");
		assertFalse(e.jsGet_rc());

		// At commit the whole value is checked; with separator style 2, 1,5 is a valid decimal.
		e = event("Keystroke", "1,5", Boolean.TRUE, null);
		run("AFNumber_Keystroke(2, 2, 0, 0, '', true);");
		assertTrue(e.jsGet_rc());

		// With style 0 the point is the decimal mark, and 1.2.3 has two of them, so the commit is
		// refused.
		e = event("Keystroke", "1.2.3", Boolean.TRUE, null);
		run("AFNumber_Keystroke(2, 0, 0, 0, '', true);");
		assertFalse(e.jsGet_rc());
	}

	@Test
	void rangeValidateAndPercentAndSpecialFormats() {
		// The range is greater than 0 and less than 100, each bound enabled by its true flag; 150
		// lies above it, so rc is false.
		Event e = event("Validate", "150", null, null);
		run("AFRange_Validate(true, 0, true, 100);");
		assertFalse(e.jsGet_rc());

		// An empty value passes the range check.
		e = event("Validate", "", null, null);
		run("AFRange_Validate(true, 0, true, 100);");
		assertTrue(e.jsGet_rc());

		e = event("Format", "0.125", null, null);
		// 0.125 times 100 with one decimal gives 12.5%.
		run("AFPercent_Format(1, 0);");
		assertEquals("12.5%", e.jsGet_value());

		e = event("Format", "5551234567", null, null);
		// Format 2 lays out ten digits as a phone number.
		run("AFSpecial_Format(2);");
		assertEquals("(555) 123-4567", e.jsGet_value());
	}
}
