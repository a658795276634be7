/*
 * Prepares a print service and a print request for the print dialog. loadService queries a chosen
 * service on a daemon thread, getPageFormat turns the request into the job's page format, and
 * applyAttributes strips requested values the service refuses. All methods are static, and the
 * class is never instantiated.
 */
package com.solvalio.pdf.dialogs;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;

/**
 * Print service chores of the print dialog.
 */
public class PrintHelper {
	private PrintHelper() {
	}

	/**
	 * Asks the service for what it supports on a background thread, so that the dialog's own
	 * questions to a slow (network) printer are answered from the service's cache.
	 */
	public static void loadService(final PrintService service) {
		if (service == null)
			return;
		Thread loader = new Thread("PrintServiceLoader") { //$NON-NLS-1$
			public void run() {
				Class<?>[] categories = service.getSupportedAttributeCategories();
				for (int i = 0; i < categories.length; i++) {
					// getSupportedAttributeCategories returns plain classes, so each one is
					// checked and narrowed to an Attribute subclass before its values are asked
					// for; the answers themselves are discarded.
					if (Attribute.class.isAssignableFrom(categories[i]))
						service.getSupportedAttributeValues(categories[i].asSubclass(Attribute.class), null, null);
				}
			}
		};
		loader.setDaemon(true);
		loader.start();
	}

	/**
	 * The page format of the job for the requested paper, orientation and margins.
	 */
	public static PageFormat getPageFormat(PrintRequestAttributeSet attributes, PrinterJob job) {
		return job.getPageFormat(attributes);
	}

	/**
	 * Takes out of the request the values that the service does not support, which would make it
	 * refuse the job; the destination file is kept, as services print to files without listing
	 * it.
	 */
	public static void applyAttributes(PrintService service, PrintRequestAttributeSet attributes) {
		if (service == null || attributes == null)
			return;
		// The loop walks a copied array, so it can remove entries from the set without disturbing
		// the iteration.
		Attribute[] requested = attributes.toArray();
		for (int i = 0; i < requested.length; i++) {
			Attribute a = requested[i];
			if (a instanceof Destination)
				continue;
			// Categories the service does not list at all are kept. Only a refused value of a
			// listed category is removed. The set is its own context and shrinks as entries go, so
			// later checks see the reduced request.
			if (service.isAttributeCategorySupported(a.getCategory()) && !service.isAttributeValueSupported(a, null, attributes))
				attributes.remove(a);
		}
	}
}
