/*
 * Checks how CharacterSet turns a list of code points into ascending ranges of consecutive chars,
 * and how it answers membership and type queries from those ranges.
 */
package com.solvalio.pdf.font.opentype;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CharacterSetTest {

	@Test
	void codesInAnyOrderMakeAscendingRangesOfConsecutiveCodes() {
		// Sorted and without the repeated 66, the codes are 65, 66, 67, 97, 0x4E00. They give the
		// ranges A..C, a..a and U+4E00..U+4E00.
		CharacterSet set = new CharacterSet(new int[] { 97, 66, 65, 67, 66, 0x4E00 });
		assertEquals(3, set.getRangeCount());
		assertArrayEquals(new char[] { 'A', 'C' }, set.getRange(0));
		assertArrayEquals(new char[] { 'a', 'a' }, set.getRange(1));
		assertArrayEquals(new char[] { '\u4E00', '\u4E00' }, set.getRange(2));
		assertTrue(set.contains('B'));
		assertTrue(set.contains(0x4E00));
		assertFalse(set.contains('D'));
		assertFalse(set.contains(' '));
		assertTrue(set.containsAll(new java.util.HashSet<Character>(java.util.Arrays.asList('A', 'C', 'a'))));
		assertFalse(set.containsAll(new java.util.HashSet<Character>(java.util.Arrays.asList('A', 'D'))));
	}

	@Test
	void codesBeyondTheBasicPlaneLeaveTheOthersFound() {
		// a CJK font's format 12 table: U+4E00 and three characters of Extension B
		CharacterSet set = new CharacterSet(new int[] { 0x4E00, 0x20000, 0x20002, 0x20004 });
		assertTrue(set.contains(0x4E00));
		// Cast to char, 0x20000 becomes 0x0000. This check shows that codes above 0xFFFF are not
		// folded into the basic plane.
		assertFalse(set.contains(0x0000));
	}

	@Test
	void noCodesMakeAnEmptySet() {
		CharacterSet set = new CharacterSet((int[]) null);
		assertEquals(0, set.getRangeCount());
		assertFalse(set.contains('A'));
	}

	@Test
	void codesOnlyInTheSymbolAreaAreOfTheSymbolType() {
		// The type is SYMBOL only when every code lies in the area. One code below it (0x20) or
		// above it (0xF100) makes the set UNICODE, and so does an empty set.
		assertEquals(CharacterSet.SYMBOL, new CharacterSet(new int[] { 0xF020, 0xF0FF }).getType());
		assertEquals(CharacterSet.UNICODE, new CharacterSet(new int[] { 0x20, 0xF020 }).getType());
		assertEquals(CharacterSet.UNICODE, new CharacterSet(new int[] { 0xF020, 0xF100 }).getType());
		assertEquals(CharacterSet.UNICODE, new CharacterSet((int[]) null).getType());
	}
}
