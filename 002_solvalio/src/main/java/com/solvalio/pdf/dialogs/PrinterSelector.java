/*
 * Points a PrinterJob at the print service with the given name, looked up among services for any
 * document flavor.
 */
package com.solvalio.pdf.dialogs;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;

public class PrinterSelector {

	public static void selectPrinter(PrinterJob printJob, String printerName) throws PrinterException  {
		PrintServiceAttributeSet aset = new HashPrintServiceAttributeSet();
		aset.add(new PrinterName(printerName, null));

		PrintService lookupPrintServices[] = PrintServiceLookup.lookupPrintServices(null, aset);
		// When several services match, the first one returned is used; when none match,
		// PrinterException is thrown.
		if (lookupPrintServices.length > 0) {		
			printJob.setPrintService(lookupPrintServices[0]);		
		} else {
			throw new PrinterException("No Such Printer: " + printerName); //$NON-NLS-1$
		}
	}

}
