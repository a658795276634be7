/*
 * Checks that an ActionList's modified flag ignores a clear of an empty list and a remove of an
 * action it does not hold, and turns on once a held action is removed.
 */
package com.solvalio.pdf.annotations.appearance;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.JSAction;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * An annotation writes its /A chain again only when its action list was changed: clearing an
 * empty list or removing an action the list does not hold is no change.
 */
class ActionListTest {

	@Test
	void onlyRealChangesMarkTheList() {
		ActionList empty = new ActionList(false);
		empty.clear();
		assertFalse(empty.getModified());

		Action a = new JSAction("app.alert(1)");
		ActionList read = new ActionList(Arrays.asList(a), false);
		// An action with another script is not held, so remove returns false and the flag stays
		// off.
		assertFalse(read.remove(new JSAction("app.alert(2)")));
		assertFalse(read.getModified());

		assertTrue(read.remove(a));
		assertTrue(read.getModified());
	}
}
