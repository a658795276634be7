/*
 * Pins down two rules the cursor cache depends on: each look of a cursor icon describes itself by
 * a different name, while equal icons give equal names; and FontSizeUtil.getMipmapSize maps a
 * requested size onto the grid.
 */
package com.solvalio.pdfViewer.icons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.dialogs.FontSizeUtil;

/**
 * Cursors are made from icons and cached under the icon's name (FontSizeUtil.createCursor), so the
 * two looks of a cursor icon need names of their own; icons are drawn at the sizes of the icon
 * grid.
 */
class CursorIconTest {

	@Test
	void eachLookOfACursorIconHasItsOwnName() {
		assertNotEquals(new ZoomCursorIcon(24, true).describe(), new ZoomCursorIcon(24, false).describe());
		assertNotEquals(new MoveCursorIcon(32, true).describe(), new MoveCursorIcon(32, false).describe());
		assertEquals(new ZoomCursorIcon(24, true).describe(), new ZoomCursorIcon(24, true).describe());
	}

	@Test
	void iconsAreDrawnAtGridSizes() {
		// Sizes between grid steps round up to the next step, so 30 gives 32 and 44 gives 48,
		// while 24 is already on the grid.
		assertEquals(32, FontSizeUtil.getMipmapSize(30));
		assertEquals(24, FontSizeUtil.getMipmapSize(24));
		assertEquals(48, FontSizeUtil.getMipmapSize(44));
		// never below the base size
		assertEquals(16, FontSizeUtil.getMipmapSize(4));
	}
}
