package com.solvalio.pdf;

import com.solvalio.xml.XmlElement;
import com.solvalio.pdf.print.PrintDefault;
import com.solvalio.pdf.print.PrintDefaultRegistry;
import com.solvalio.util.DebugLog;

import java.util.List;

/**
 * Static-only bridge between PrintDefaultRegistry.defaults and an XML string.
 */
public class PrintDefaults {
	public static final String XMLKEY_PRINT_DEFAULTS = "PrintDefaults"; //$NON-NLS-1$
	private PrintDefaults() {}
	
	public static String toXMLString() {
		XmlElement defaults = new XmlElement(XMLKEY_PRINT_DEFAULTS);
		for (int i = 0; i < PrintDefaultRegistry.defaults.size(); i++) {
			defaults.addChild(PrintDefaultRegistry.defaults.get(i).toNode());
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
				PrintDefault pd = new PrintDefault(node.toString());
				PrintDefaultRegistry.defaults.add(pd);
			} catch (Exception e) {
				DebugLog.logException(e);
			}
		}
	}

}
