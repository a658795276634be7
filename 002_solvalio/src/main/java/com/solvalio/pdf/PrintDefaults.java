package com.solvalio.pdf;

import com.solvalio.xml.XmlElement;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.PrintDialogController;
import com.solvalio.pdf.print.PrinterProfile;
import com.solvalio.util.DebugLog;

import java.util.List;

import javax.print.attribute.standard.MediaTray;

/**
 * Static-only bridge between the printer profiles of the print dialog
 * (PrintDialogController.printerProfiles) and an XML string.
 */
public class PrintDefaults {
	public static final String XMLKEY_PRINT_DEFAULTS = "PrintDefaults"; //$NON-NLS-1$

	/**
	 * The tray entry that leaves the choice of the tray to the printer: the print dialog lists it
	 * first, shows it by its name, and sends no tray to the printer when it is chosen. Its value
	 * is outside those of the trays of MediaTray.
	 */
	public static final MediaTray DEFAULT_TRAY = new MediaTray(-1) {
		private static final long serialVersionUID = 1L;

		@Override
		public String toString() {
			return Messages.getString("AutomaticTray"); //$NON-NLS-1$
		}
	};
	private PrintDefaults() {}
	
	public static String toXMLString() {
		XmlElement defaults = new XmlElement(XMLKEY_PRINT_DEFAULTS);
		for (int i = 0; i < PrintDialogController.printerProfiles.size(); i++) {
			defaults.addChild(PrintDialogController.printerProfiles.get(i).toSettings());
		}
		return defaults.toString();
	}

	public static void setFromXML(String xml) {
		XmlElement defaults = new XmlElement();
		defaults.parse(xml);
		List lst = defaults.getChildren();
		// Entries are appended without clearing the registry. A child that fails to parse is
		// logged and skipped, so the remaining children still load.
		for (int i = 0; i < lst.size(); i++) {
			XmlElement node = (XmlElement)lst.get(i);
			try {
				PrinterProfile profile = new PrinterProfile(node.toString());
				PrintDialogController.printerProfiles.add(profile);
			} catch (Exception e) {
				DebugLog.logException(e);
			}
		}
	}

}
