package com.solvalio.pdf.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.util.ClientProps;

class ViewerSettingsTest {

	@Test
	void theTouchInterfaceEnlargesHandlesAndIsAnnouncedUnderItsKey() {
		JPanel viewer = new JPanel();
		List<String> changes = new ArrayList<String>();
		viewer.addPropertyChangeListener(ViewerSettings.getHighDpiProperty().toString(), e -> changes.add(e.getPropertyName()));
		assertFalse(ViewerSettings.useLargeHandles(viewer));
		ClientProps.setTouchEnabled(viewer, Boolean.TRUE);
		assertTrue(ViewerSettings.useLargeHandles(viewer));
		assertTrue(ViewerSettings.isHighDpi(viewer));
		assertEquals(1, changes.size(), "the rotation handle resizes when touch is turned on");
	}

	@Test
	void highlightsFallBackToOpaqueOnceACompositeFailed() {
		JPanel viewer = new JPanel();
		assertTrue(ViewerSettings.isCompositeEnabled(viewer));
		ViewerSettings.disableTransparency(viewer);
		assertFalse(ViewerSettings.isCompositeEnabled(viewer));
		assertFalse(ViewerSettings.supportsTransparency(viewer));
	}

	@Test
	void aHostTurnsASettingOnByItsPropertyName() {
		JPanel viewer = new JPanel();
		assertFalse(ViewerSettings.showsPageNavigation(viewer));
		viewer.putClientProperty(ViewerSettings.getPageNavigationKey(), Boolean.TRUE);
		assertTrue(ViewerSettings.showsPageNavigation(viewer));
		ViewerSettings.setFlag(viewer, Boolean.TRUE);
		assertTrue(ViewerSettings.isToolCursorActive(viewer), "the measuring selection tool counts as a tool in use");
	}
}
