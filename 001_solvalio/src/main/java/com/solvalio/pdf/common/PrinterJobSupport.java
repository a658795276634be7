/*
 * Checks that a printer job exists, then names it. A missing job is an error; a missing name is
 * not.
 */
package com.solvalio.pdf.common;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Printer job settings applied before a document is printed.
 */
public class PrinterJobSupport {
	/**
	 * Names the job as the print queue shows it; a null name keeps the job's own.
	 * 
	 * @throws PrinterException when there is no job to name
	 */
	public static void setJobName(PrinterJob job, String name) throws PrinterException {
		if (job == null)
			throw new PrinterException("No printer job"); //$NON-NLS-1$
		if (name != null)
			job.setJobName(name);
	}
}
