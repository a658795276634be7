/*
 * Builds a TriggerActions table by hand and checks two things: that action vectors put under
 * additional-actions keys come back through the getters named for them, with triggers never set
 * giving null, and that both put and remove set the modified flag.
 */
package com.solvalio.pdf.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class TriggerActionsTest {

	@Test
	void actionsAreFiledUnderTheirAdditionalActionsKeys() {
		TriggerActions ta = new TriggerActions();
		Vector<JSAction> calc = new Vector<JSAction>();
		calc.add(new JSAction("event.value = 1;"));
		ta.put("C", calc);
		Vector<JSAction> keystroke = new Vector<JSAction>();
		keystroke.add(new JSAction("AFNumber_Keystroke(2,0,0,0,'',true);"));
		ta.put(TriggerActions.KEYSTROKE, keystroke);

		// The literal key "C" and the KEYSTROKE constant both reach their getters, and the
		// calculate getter hands back the very action object that was stored.
		assertSame(calc.get(0), ta.getCalculateActions().get(0));
		assertEquals("AFNumber_Keystroke(2,0,0,0,'',true);", ((JSAction) ta.getKeystrokeActions().get(0)).getJavascript());
		assertEquals("JavaScript", ta.getCalculateActions().get(0).getActionType());
		assertNull(ta.getValidateActions());
		assertNull(ta.getFormatActions());
	}

	@Test
	void changesMarkTheTableModified() {
		TriggerActions ta = new TriggerActions();
		assertFalse(ta.isModified());
		ta.put(TriggerActions.MOUSE_UP, new Vector<JSAction>());
		assertTrue(ta.isModified());
		// Clearing the flag first shows that remove sets it by itself, not that it stayed set from
		// put.
		ta.setModified(false);
		ta.remove(TriggerActions.MOUSE_UP);
		assertTrue(ta.isModified());
	}
}
