/*
 * Holds one print job's choices: four public fitting flags read directly, private switches behind
 * getters and setters, and a table of partial print areas keyed by 0-based page index. The copy
 * constructor gives the new object its own table, so settings can be cloned and then changed for
 * one job without touching the source.
 */
package com.solvalio.pdf;

import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

/**
 * How the pages of a document are fitted onto the paper when printed, and what is printed.
 */
public class PrintSettings {
	/** Turn a page whose orientation differs from the paper's. */
	public boolean m_AutoRotate;
	/** Scale a page larger than the printable area down to it. */
	public boolean m_ShrinkToMargins;
	/** Scale a page smaller than the printable area up to it. */
	public boolean m_ExpandToMargins;
	/** Centre the page on the paper. */
	public boolean m_CenterInPage;

	/**
	 * Defaults print annotations and show the library's dialog, with forms-only and the forced
	 * user page format off; the four public flags start false unless the four-flag constructor
	 * sets them.
	 */
	private boolean printAnnotations = true;
	private boolean printFormsOnly = false;
	private boolean forceUserPageFormat = false;
	private boolean solvalioPrintDialog = true;

	/**
	 * The part of a page (by page index) to print, in page space, when only a part is printed.
	 */
	private Hashtable<Integer, Rectangle2D> printableRectangles = new Hashtable<Integer, Rectangle2D>();

	public PrintSettings() {
	}

	public PrintSettings(boolean autoRotate, boolean shrinkToMargins, boolean expandToMargins, boolean centerInPage) {
		m_AutoRotate = autoRotate;
		m_ShrinkToMargins = shrinkToMargins;
		m_ExpandToMargins = expandToMargins;
		m_CenterInPage = centerInPage;
	}

	public PrintSettings(PrintSettings settings) {
		// Chains to the four-flag constructor and then copies the private switches; both steps are
		// needed, or the copy would fall back to the defaults for the part left out.
		this(settings.m_AutoRotate, settings.m_ShrinkToMargins, settings.m_ExpandToMargins, settings.m_CenterInPage);
		printAnnotations = settings.printAnnotations;
		printFormsOnly = settings.printFormsOnly;
		forceUserPageFormat = settings.forceUserPageFormat;
		solvalioPrintDialog = settings.solvalioPrintDialog;
		// A new Hashtable, so page entries added to or removed from the copy leave the source
		// alone; the Rectangle2D values themselves are shared, so changing a rectangle in place
		// shows in both.
		printableRectangles = new Hashtable<Integer, Rectangle2D>(settings.printableRectangles);
	}

	public boolean isPrintAnnotations() {
		return printAnnotations;
	}

	public void setPrintAnnotations(boolean printAnnotations) {
		this.printAnnotations = printAnnotations;
	}

	/**
	 * Print the form fields of the pages and nothing else.
	 */
	public boolean isPrintFormsOnly() {
		return printFormsOnly;
	}

	public void setPrintFormsOnly(boolean printFormsOnly) {
		this.printFormsOnly = printFormsOnly;
	}

	/**
	 * When false, a document prints onto the printer's default page with no margins rather than
	 * onto the page format the user chose.
	 */
	public boolean isForceUserPageFormat() {
		return forceUserPageFormat;
	}

	public void setForceUserPageFormat(boolean forceUserPageFormat) {
		this.forceUserPageFormat = forceUserPageFormat;
	}

	/**
	 * Whether printing shows the library's own print dialog rather than the system's.
	 */
	public boolean isSolvalioPrintDialog() {
		return solvalioPrintDialog;
	}

	public void setSolvalioPrintDialog(boolean solvalioPrintDialog) {
		this.solvalioPrintDialog = solvalioPrintDialog;
	}

	/**
	 * Prints only rect of the page at pageIndex; a null rect prints the whole page again.
	 */
	public void setPrintableRectangle(int pageIndex, Rectangle2D rect) {
		// Hashtable rejects null values, so null turns into a removal; e.g.
		// setPrintableRectangle(2, null) followed by getPrintableRectangle(2) returns null.
		if (rect == null)
			printableRectangles.remove(Integer.valueOf(pageIndex));
		else
			printableRectangles.put(Integer.valueOf(pageIndex), rect);
	}

	/**
	 * The part of the page to print, or null for the whole page.
	 */
	public Rectangle2D getPrintableRectangle(int pageIndex) {
		return printableRectangles.get(Integer.valueOf(pageIndex));
	}
}
