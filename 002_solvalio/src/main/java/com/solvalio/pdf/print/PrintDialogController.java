/*
 * Drives a Swing print dialog for one or more PDF documents. It fills the printer, paper, tray,
 * orientation, sides, colour and quality controls from what the selected javax.print service
 * reports, and it renders a preview of the chosen sheet on a background thread. The page choice
 * (all, range with an even/odd subset, thumbnail selection or current page) becomes a list of
 * 1-based page numbers, which a stepped or duplex page sequence splits into sheets according to
 * the selected tab. On approval the choices go into the caller's attribute set and each document's
 * print settings, and the per-printer profile and last printer are kept in static state for the
 * next dialog. createDialog must run first, through showDialog or buildEmbeddedDialog, because
 * every other method reads the dialog's controls.
 */
package com.solvalio.pdf.print;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PrintDefaults;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.dialogs.DuplexPageSequence;
import com.solvalio.pdf.dialogs.FileDialogs;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PageRange;
import com.solvalio.pdf.dialogs.PageSequence;
import com.solvalio.pdf.dialogs.PageSteppedSequence;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PrintHelper;
import com.solvalio.pdf.dialogs.TileLayout;
import com.solvalio.pdf.dialogs.UnitUtil;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.events.PrintListener;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.RequestingUserName;
import javax.print.attribute.standard.Sides;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * One instance acts as the sole listener for action, change and property events from the dialog's
 * controls, and dispatches on the action command string or the event source.
 */
public class PrintDialogController implements ActionListener, ChangeListener, PropertyChangeListener {
	/**
	 * Created in createDialog; null until then, so no other method may run before it.
	 */
	private PrintDialog dialog;
	/**
	 * Receives the chosen print service when the printer combo is filled, when it changes and when
	 * the job is prepared.
	 */
	private PrinterJob printerJob;
	private PDFViewerBean viewer;
	/**
	 * Owned by the caller and filled in place by prepareJobAttributes and the OK handler; adding a
	 * value replaces any earlier value of the same category.
	 */
	private PrintRequestAttributeSet attributes;
	/**
	 * Never empty: the list constructor rejects an empty list and the single-document constructor
	 * wraps its argument. The list is stored as given.
	 */
	private List<IPDFDocument> documents;
	/**
	 * The document being previewed; the next and previous document buttons move it through the
	 * list.
	 */
	private IPDFDocument currentDocument;

	/**
	 * Static and shared by every controller: getPrinterProfile holds one profile per service name
	 * and adds one on first use, so saved choices outlive a dialog.
	 */
	public static List<PrinterProfile> printerProfiles = new Vector<PrinterProfile>();
	/**
	 * Set only when a print is approved; populatePrinters preselects it ahead of the system
	 * default.
	 */
	private static PrintService lastPrintService;

	/**
	 * actionPerformed compares commands by reference, so each control must be given one of these
	 * constants itself, not an equal string.
	 */
	private static final String ACTION_OK = "Ok";
	private static final String ACTION_CANCEL = "Cancel";
	private static final String ACTION_PRINTER_CHANGED = "PrinterChanged";
	private static final String ACTION_NEXT_PAGE = "NextPage";
	private static final String ACTION_PREVIOUS_PAGE = "PreviousPage";
	private static final String ACTION_FIRST_PAGE = "FirstPage";
	private static final String ACTION_LAST_PAGE = "LastPage";
	private static final String ACTION_REVERSE_PAGES = "ReversePages";
	private static final String ACTION_PREVIEW = "Preview";
	private static final String ACTION_NEXT_DOC = "NextDoc";
	private static final String ACTION_PREV_DOC = "PrevDoc";
	private static final String ACTION_AUTO_ROTATE = "AutoRotate";
	private static final String ACTION_PAGE_RANGE = "PageRange";
	private static final String ACTION_EXPAND_TO_MARGINS = "ExpandToMargins";
	private static final String ACTION_SHRINK_TO_MARGINS = "ShinkToMargins";

	/**
	 * Values of result; result keeps its default 0 when the dialog is closed without Print or
	 * Cancel.
	 */
	public static final int APPROVE_OPTION = 1;
	public static final int CANCEL_OPTION = 2;
	private int result;
	
	// Orientation values
	public static final String PORTRAIT = "Portrait";
	/**
	 * These strings also serve as the names of the orientation radio buttons, because the lookups
	 * go through button.getName().
	 */
	public static final String LANDSCAPE = "Landscape";
	public static final String REVERSE_LANDSCAPE = "ReverseLandscape";
	
	/**
	 * Maps radio button names to print attributes; getSelectedAttribute, enableRadioButtons,
	 * selectRadioButton and findRadioButton all read the group through this table.
	 */
	private static final Hashtable<String, Attribute> ORIENTATIONS = new Hashtable<String, Attribute>();
	static {
		ORIENTATIONS.put(PORTRAIT, OrientationRequested.PORTRAIT);
		ORIENTATIONS.put(LANDSCAPE, OrientationRequested.LANDSCAPE);
		ORIENTATIONS.put(REVERSE_LANDSCAPE, OrientationRequested.REVERSE_LANDSCAPE);
	}
	
	// Sides values
	public static final String SIDES_ONE_SIDED_LABEL = Messages.instance.getString("OneSided"); //$NON-NLS-1$
	/**
	 * Localized labels for the sides combo; a supported value with no entry falls back to its
	 * toString in updateSides.
	 */
	public static final String SIDES_TUMBLE_LABEL = Messages.instance.getString("Tumble"); //$NON-NLS-1$
	public static final String SIDES_DUPLEX_LABEL = Messages.instance.getString("Duplex"); //$NON-NLS-1$

	/**
	 * Keyed by Sides values; in javax.print, DUPLEX and TUMBLE equal TWO_SIDED_LONG_EDGE and
	 * TWO_SIDED_SHORT_EDGE, so those two values get these labels too.
	 */
	private static final Hashtable<Sides, String> SIDES_LABELS = new Hashtable<Sides, String>();
	static {
		SIDES_LABELS.put(Sides.ONE_SIDED, SIDES_ONE_SIDED_LABEL);
		SIDES_LABELS.put(Sides.TUMBLE, SIDES_TUMBLE_LABEL);
		SIDES_LABELS.put(Sides.DUPLEX, SIDES_DUPLEX_LABEL);
	}

	// Color mode values
	public static final String MONOCHROME = "Monochrome";
	/**
	 * Used as the names of the colour mode radio buttons, in the same way as the orientation
	 * names.
	 */
	public static final String COLOR = "Color";

	/**
	 * Maps colour mode button names to Chromaticity values for the colour mode group.
	 */
	private static final Hashtable<String, Attribute> CHROMATICITIES = new Hashtable<String, Attribute>();
	static {
		CHROMATICITIES.put(MONOCHROME, Chromaticity.MONOCHROME);
		CHROMATICITIES.put(COLOR, Chromaticity.COLOR);
	}
	
	// Print quality values
	public static final String DRAFT = "Draft";
	public static final String NORMAL = "Normal";
	/**
	 * Used as the names of the print quality radio buttons.
	 */
	public static final String HIGH = "High";

	/**
	 * Maps quality button names to PrintQuality values for the quality group.
	 */
	private static final Hashtable<String, Attribute> PRINT_QUALITIES = new Hashtable<String, Attribute>();
	static {
		PRINT_QUALITIES.put(DRAFT, PrintQuality.DRAFT);
		PRINT_QUALITIES.put(NORMAL, PrintQuality.NORMAL);
		PRINT_QUALITIES.put(HIGH, PrintQuality.HIGH);
	}

	// The labels for various paper sizes.
	private static final Hashtable<MediaSizeName, String> MEDIA_SIZE_LABELS = new Hashtable<MediaSizeName, String>();
	static {
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_A0, "A0 (841 x 1189mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_A1, "A1 (594 x 841mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_A2, "A2 (420 x 594mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_A3, "A3 (297 x 420mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_A4, "A4 (210 x 297mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_A5, "A5 (148 x 210mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_A6, "A6 (105 x 148mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_A7, "A7 (74 x 105mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_A8, "A8 (52 x 74mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_A9, "A9 (37 x 52mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_A10, "A10 (26 x 37mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_B0, "B0 (1000 x 1414mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_B1, "B1 (707 x 1000mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_B2, "B2 (500 x 707mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_B3, "B3 (353 x 500mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_B4, "B4 (250 x 353mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_B5, "B5 (176 x 250mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_B6, "B6 (125 x 176mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_B7, "B7 (88 x 125mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_B8, "B8 (62 x 88mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_B9, "B9 (44 x 62mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_B10, "B10 (31 x 44mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.JIS_B0, "Japanese B0 (1030 x 1456mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.JIS_B1, "Japanese B1 (728 x 1030mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.JIS_B2, "Japanese B2 (515 x 728mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.JIS_B3, "Japanese B3 (364 x 515mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.JIS_B4, "Japanese B4 (257 x 364mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.JIS_B5, "Japanese B5 (182 x 257mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.JIS_B6, "Japanese B6 (128 x 182mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.JIS_B7, "Japanese B7 (91 x 128mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.JIS_B8, "Japanese B8 (64 x 91mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.JIS_B9, "Japanese B9 (45 x 64mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.JIS_B10, "Japanese B10 (32 x 45mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_C0, "C0 (917 x 1297mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_C1, "C1 (648 x 917mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_C2, "C2 (458 x 648mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_C3, "C3 (324 x 458mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_C4, "C4 (229 x 324mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_C5, "C5 (162 x 229mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_C6, "C6 (114 x 162mm)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.NA_LETTER, "Letter (8.5 x 11in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.NA_LEGAL, "Legal (8.5 x 14in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.EXECUTIVE, "Executive (7.25 x 10.5in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.LEDGER, "Ledger (17 x 11in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.TABLOID, "Tabloid (11 x 17in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.INVOICE, "Invoice"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.FOLIO, "Folio (8.5 x 13in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.QUARTO, "Quarto (9 x 11in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.JAPANESE_POSTCARD, "Japanese Postcard"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.JAPANESE_DOUBLE_POSTCARD, "Japanese Double Postcard"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.A, "A (8.5 x 11in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.B, "B (11 x 17in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.C, "C (17 x 22in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.D, "D (22 x 34in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.E, "E (34 x 44in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ISO_DESIGNATED_LONG, "ISO Designated Long"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.ITALY_ENVELOPE, "Italy Envelope"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.MONARCH_ENVELOPE, "Monarch Envelope"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.PERSONAL_ENVELOPE, "Personal Envelope"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.NA_NUMBER_9_ENVELOPE, "Envelope #9 (3.87 x 8.87in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.NA_NUMBER_10_ENVELOPE, "Envelope #10 (4.12 x 9.5in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.NA_NUMBER_11_ENVELOPE, "Envelope #11 (4.5 x 10.38in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.NA_NUMBER_12_ENVELOPE, "Envelope #12 (4.75 x 11in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.NA_NUMBER_14_ENVELOPE, "Envelope #14 (5 x 11.5in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.NA_6X9_ENVELOPE, "6 x 9 (6 x 9in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.NA_7X9_ENVELOPE, "7 x 9 (7 x 9in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.NA_9X11_ENVELOPE, "9 x 11 (9 x 11in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.NA_9X12_ENVELOPE, "9 x 12 (9 x 12in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.NA_10X13_ENVELOPE, "10 x 13 (10 x 13in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.NA_10X14_ENVELOPE, "10 x 14 (10 x 14in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.NA_10X15_ENVELOPE, "10 x 15 (10 x 15in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.NA_5X7, "5 x 7 (5 x 7in)"); //$NON-NLS-1$
		MEDIA_SIZE_LABELS.put(MediaSizeName.NA_8X10, "8 x 10 (8 x 10in)"); //$NON-NLS-1$
	}

	/**
	 * Index of the sheet in pageSequence being previewed, not a document page number; it stays -1
	 * until the first render, which renderPreview treats as nothing to show.
	 */
	private int selectedPage = -1; // Selected page index.
	/**
	 * Rebuilt by rebuildPageSequence whenever the page choice, tab, printer or document changes;
	 * navigation and the page field read it.
	 */
	private PageSequence pageSequence;

	/**
	 * Static, so the last measured size carries over to later dialogs; each setup sets it again to
	 * 95 percent of the preview panel.
	 */
	private static int previewWidth = 320;
	private static int previewHeight = 320; // Preview dimensions.

	/**
	 * One decimal place at most: 8.5 stays "8.5", 11.0 becomes "11" and 8.27 becomes "8.3".
	 */
	private static final DecimalFormat LENGTH_FORMAT = new DecimalFormat("#.#");

	/**
	 * The most recent preview renderer; it is interrupted when a newer render starts.
	 */
	private Thread previewThread = null;
	
	/**
	 * The subset combo must hold these exact String instances, because selectedPageNumbers
	 * compares the selection by reference.
	 */
	public final static String ALL_PAGES_IN_RANGE = Messages.instance.getString("AllPagesInRange"); //$NON-NLS-1$
	public final static String PAGES_EVEN = Messages.instance.getString("PageEven"); //$NON-NLS-1$
	public final static String PAGES_ODD = Messages.instance.getString("PageOdd"); //$NON-NLS-1$
	
	/**
	 * May be null, in which case loadSettings uses defaults. A non-null value is overwritten with
	 * the checkbox choices when a print is approved.
	 */
	private PrintSettings printSettings;
	
	/**
	 * The print-what combo must hold these exact instances, because applySettings and loadSettings
	 * compare and select by reference.
	 */
	public static final String DOCUMENT_AND_COMMENTS = Messages.instance.getString("DocumentAndComments"); //$NON-NLS-1$
	public static final String DOCUMENT_ONLY = Messages.instance.getString("DocumentOnly"); //$NON-NLS-1$
	public static final String FORM_FIELDS_ONLY = Messages.instance.getString("FormFieldsOnly"); //$NON-NLS-1$
	
	/**
	 * Optional; createPageable passes it to the printable as an overlay and copies the current
	 * document's print settings onto it.
	 */
	private IPDFDocument printDocument;
	private PrintListener printListener;
	
	/**
	 * Read only in updateControlStates, which runs during createDialog, so it has to be set before
	 * the dialog is built.
	 */
	private boolean printToFile = false;
	
	/**
	 * Create a new print dialog controller for a list of documents.
	 * @param viewer the parent viewer
	 * @param printerJob printer job that the settings produced by this controller will be applied to.
	 * @param attributes the set of printer attributes
	 */
	public PrintDialogController (PDFViewerBean viewer, PrinterJob printerJob,
			PrintRequestAttributeSet attributes, List<IPDFDocument> documents, PrintSettings printSettings) {
		// The list is kept, not copied, and the first document becomes the one previewed.
		this.viewer = viewer;
		this.printerJob = printerJob;
		this.attributes = attributes;
		
		// Rejecting an empty list keeps the documents list non-empty, a rule that navigation and
		// the file label depend on.
		if (documents.size() == 0) {
			throw new RuntimeException("Zero documents");
		}
		
		this.documents = documents;
		this.currentDocument = documents.get(0);
		this.printSettings = printSettings;
	}

	/**
	 * Create a new print dialog controller for a single document.
	 * @param viewer the parent viewer.
	 */
	public PrintDialogController (PDFViewerBean viewer, PrinterJob printerJob,
			PrintRequestAttributeSet attributes, IPDFDocument document, PrintSettings printSettings) {
		// Wraps the document in a one-element list, so multi-document controls (subset combo,
		// print to file) behave as for a single file.
		this.viewer = viewer;
		this.printerJob = printerJob;
		this.attributes = attributes;
		
		List<IPDFDocument> documents = new Vector<IPDFDocument>();
		documents.add(document);
		
		this.documents = documents;
		this.currentDocument = document;
		this.printSettings = printSettings;
	}

	/**
	 * Show the print dialog.
	 * @return the option chosen by the user.
	 * @throws PrinterException if no print service is found.
	 */
	public int showDialog () throws PrinterException {
		// Builds and fills the dialog first, because the preview size below is measured from the
		// panel once packing has laid it out.
		createDialog();
		
		// The preview fills 95 percent of the panel on each axis: a panel 400 pixels wide gives a
		// preview width of 380.
		previewWidth = (int)(dialog.getPreviewImagePanel().getSize().width * 0.95);
		previewHeight = (int)(dialog.getPreviewImagePanel().getSize().height * 0.95);
		
		dialog.getRootPane().setDefaultButton(dialog.getPrintButton());
		dialog.setTitle(Messages.instance.getString("Print")); //$NON-NLS-1$

		dialog.setLocationRelativeTo(viewer);
		// Modal, so setVisible blocks until the OK or Cancel handler disposes the dialog. The
		// result read after it reflects the user's choice.
		dialog.setModal(true);
		dialog.setResizable(true);
		dialog.setVisible(true);
		
		return result;
		
	}

	private void createDialog () throws PrinterException {
		// Fails before anything is built when no service can print a Pageable. The printer combo
		// is therefore never empty, and its model selects the first service by default.
		if (PrintServiceLookup.lookupPrintServices(
				DocFlavor.SERVICE_FORMATTED.PAGEABLE, null).length == 0) {
			throw new PrinterException(Messages.instance.getString("NoPrintServiceFound")); //$NON-NLS-1$
		}

		// Parents the dialog to the viewer's frame or dialog when there is one, and otherwise
		// creates it with no owner.
		Window w = SwingUtilities.windowForComponent(viewer);
		if (w instanceof Frame)
			dialog = new PrintDialog((Frame)w);
		else if (w instanceof Dialog)
			dialog = new PrintDialog((Dialog)w);
		else
			dialog = new PrintDialog();

		// The page field stores a sheet index but shows a page number; the range field stores a
		// List of PageRange shown as text. The formatter classes below do both conversions.
		dialog.getPageNumberField().setFormatterFactory(new DefaultFormatterFactory(new PageNumberFormatter()));
		dialog.getPageRangeField().setFormatterFactory(new DefaultFormatterFactory(new PageRangeFormatter()));

		// Order matters: the printer is selected first because the update methods read its
		// capabilities. Listeners are attached only after everything is filled, so doClick and
		// setSelected during setup do not reach this controller.
		populatePrinters();
		updatePageRangeState();
		resetPageRange();
		loadSettings();
		refreshOrientations();
		updateSides();
		updateChromaticity();
		updateQuality();
		updateMedia();
		updateFileOption();
		restoreSavedChoice();
  		registerListeners();
  		
  		// An empty selection throws before any sheet is built; the exception is ignored here, so
  		// the dialog opens without a preview.
  		try {
			rebuildPageSequence();
		} catch (ParseException e) {
		}
  		
		// Hands the selected service to PrintHelper once setup is complete; the printer change
		// handler does the same.
		PrintHelper.loadService((PrintService)dialog.getPrinterCombo().getSelectedItem());
		
		// Applies the print-to-file restrictions last, and packs the dialog to its final size.
		updateControlStates();
	}

	/**
	 * In print-to-file mode every page-selection control is disabled, as is the print-to-file
	 * check itself. Current view also needs exactly one page visible in the viewer.
	 */
	private void updateControlStates() {
		dialog.getPrintToFileCheck().setEnabled(!printToFile);
		dialog.getCurrentViewRadio().setEnabled(isSinglePageVisible() && !printToFile);
		dialog.getSelectedPagesRadio().setEnabled(!printToFile);
		dialog.getCurrentPageRadio().setEnabled(!printToFile);
		dialog.getPageRangeRadio().setEnabled(!printToFile);
		dialog.getSubsetCombo().setEnabled(!printToFile);

		// Print-to-file mode names the previewed file in the page indicator label; otherwise the
		// panel returned by createButtonPanel is hidden before packing.
		if (printToFile) {
			dialog.pack();
			updateFileLabel();
		} else {
			dialog.createButtonPanel().setVisible(false);
			dialog.pack();
		}
	}

	private void updateFileLabel() {
		/* Shows the name of the file being previewed */

		String fileName = Messages.instance.getString("File") + ' ' + (documents.indexOf(currentDocument) + 1) + //$NON-NLS-1$
			' ' + Messages.instance.getString("of") + ' ' + documents.size() + ": " + currentDocument.getPDFSource().getName();		 //$NON-NLS-1$
		
		// The label's current width is the budget. If the label has not been laid out and is 0
		// wide, any text is too wide and shrinks to the bare ellipsis.
		int maxWidth = dialog.getPageIndicatorLabel().getWidth();
		FontMetrics fm = dialog.getPageIndicatorLabel().getFontMetrics(dialog.getPageIndicatorLabel().getFont());
		Graphics g = dialog.getPageIndicatorLabel().getGraphics();
		
		Rectangle2D stringBounds = fm.getStringBounds(fileName, g);
		// Text such as "File 2 of 3: report.pdf" is abbreviated only when its measured width
		// exceeds the label; otherwise it is shown whole.
		if (stringBounds.getWidth() > maxWidth) {
			fileName = abbreviateFileName(fm, g, maxWidth, fileName);
		}
		 
		dialog.getPageIndicatorLabel().setText(fileName);
	}

	/**
	 * Grows a prefix of the text in front of a trailing "...", one character at a time, and
	 * returns the last version that fit. If "File 1 o..." fits but "File 1 of..." does not, the
	 * result is "File 1 o...".
	 */
	private String abbreviateFileName(FontMetrics fm, Graphics g, int goalWidth, String fileName) {
		// Starts from the bare ellipsis, which is returned as is when even one character plus the
		// ellipsis is too wide.
		StringBuffer sb = new StringBuffer("...");
		String actualFileName = sb.toString();
		int i = 0;
		while (i < fileName.length()) {
			// Inserting at i puts each character just before the ellipsis, because the prefix
			// already holds i characters.
			sb.insert(i, fileName.charAt(i));
			
			Rectangle2D partialBounds = fm.getStringBounds(sb.toString(), g);
			if (partialBounds.getWidth() > goalWidth) {
				return actualFileName;
			} else {
				actualFileName = sb.toString();
			}
			
			i++;
		}
		
		return actualFileName;
	}

	/**
	 * Controls that change which pages print get ACTION_PAGE_RANGE, which rebuilds the sequence;
	 * controls that change only appearance get ACTION_PREVIEW, which re-renders the current sheet.
	 */
	private void registerListeners () {
		dialog.getCancelButton().setActionCommand(ACTION_CANCEL);
		dialog.getCancelButton().addActionListener(this);

		dialog.getPrintButton().setActionCommand(ACTION_OK);
		dialog.getPrintButton().addActionListener(this);

		dialog.getAllPagesRadio().setActionCommand(ACTION_PAGE_RANGE);
		dialog.getAllPagesRadio().addActionListener(this);
		dialog.getCurrentPageRadio().setActionCommand(ACTION_PAGE_RANGE);
		dialog.getCurrentPageRadio().addActionListener(this);
		dialog.getPageRangeRadio().setActionCommand(ACTION_PAGE_RANGE);
		dialog.getPageRangeRadio().addActionListener(this);
		dialog.getCurrentViewRadio().setActionCommand(ACTION_PAGE_RANGE);
		dialog.getCurrentViewRadio().addActionListener(this);
		dialog.getSelectedPagesRadio().setActionCommand(ACTION_PAGE_RANGE);
		dialog.getSelectedPagesRadio().addActionListener(this);

		dialog.getPrinterCombo().setActionCommand(ACTION_PRINTER_CHANGED);
		dialog.getPrinterCombo().addActionListener(this);

		dialog.getFirstPageButton().setActionCommand(ACTION_FIRST_PAGE);
		dialog.getFirstPageButton().addActionListener(this);

		dialog.getLastPageButton().setActionCommand(ACTION_LAST_PAGE);
		dialog.getLastPageButton().addActionListener(this);

		dialog.getNextPageButton().setActionCommand(ACTION_NEXT_PAGE);
		dialog.getNextPageButton().addActionListener(this);

		dialog.getPreviousPageButton().setActionCommand(ACTION_PREVIOUS_PAGE);
		dialog.getPreviousPageButton().addActionListener(this);

		dialog.getReversePagesCheck().setActionCommand(ACTION_REVERSE_PAGES);
		dialog.getReversePagesCheck().addActionListener(this);

		// Paper size affects only the page format, so it re-renders without rebuilding the
		// sequence.
		dialog.getPaperSizeCombo().setActionCommand(ACTION_PREVIEW);
		dialog.getPaperSizeCombo().addActionListener(this);

		dialog.getCenterInPageCheck().setActionCommand(ACTION_PREVIEW);
		dialog.getCenterInPageCheck().addActionListener(this);
		
		// Expand and shrink get their own commands because they also toggle whether the scale
		// spinner is enabled.
		dialog.getExpandMarginsCheck().setActionCommand(ACTION_EXPAND_TO_MARGINS);
		dialog.getExpandMarginsCheck().addActionListener(this);
		
		dialog.getShrinkCheck().setActionCommand(ACTION_SHRINK_TO_MARGINS);
		dialog.getShrinkCheck().addActionListener(this);
		
		dialog.getPrintWhatCombo().setActionCommand(ACTION_PREVIEW);
		dialog.getPrintWhatCombo().addActionListener(this);

		dialog.getPortraitRadio().setActionCommand(ACTION_PREVIEW);
		dialog.getPortraitRadio().addActionListener(this);

		dialog.getLandscapeRadio().setActionCommand(ACTION_PREVIEW);
		dialog.getLandscapeRadio().addActionListener(this);

		dialog.getReverseLandscapeRadio().setActionCommand(ACTION_PREVIEW);
		dialog.getReverseLandscapeRadio().addActionListener(this);

		dialog.getColorRadio().setActionCommand(ACTION_PREVIEW);
		dialog.getColorRadio().addActionListener(this);

		dialog.getMonochromeRadio().setActionCommand(ACTION_PREVIEW);
		dialog.getMonochromeRadio().addActionListener(this);

		dialog.getSubsetCombo().setActionCommand(ACTION_PAGE_RANGE);
		dialog.getSubsetCombo().addActionListener(this);

		dialog.getBottomNextButton().setActionCommand(ACTION_NEXT_DOC);
		dialog.getBottomNextButton().addActionListener(this);

		dialog.getBottomPreviousButton().setActionCommand(ACTION_PREV_DOC);
		dialog.getBottomPreviousButton().addActionListener(this);

		dialog.getAutoRotateCheck().setActionCommand(ACTION_AUTO_ROTATE);
		dialog.getAutoRotateCheck().addActionListener(this);

		// Pages per sheet changes how pages are grouped into sheets, so it rebuilds the sequence
		// rather than just re-rendering.
		dialog.getPagesPerSheetCombo().setActionCommand(ACTION_PAGE_RANGE);
		dialog.getPagesPerSheetCombo().addActionListener(this);

		dialog.getPageOrderCombo().setActionCommand(ACTION_PREVIEW);
		dialog.getPageOrderCombo().addActionListener(this);

		dialog.getBookletSubsetSelector().setActionCommand(ACTION_PAGE_RANGE);
		dialog.getBookletSubsetSelector().addActionListener(this);

		dialog.getBindingCombo().setActionCommand(ACTION_PAGE_RANGE);
		dialog.getBindingCombo().addActionListener(this);
		
		// Every tab that is a sides panel gets its sides combo wired. Multi-page panels also get
		// their in-sheet rotation, border and margin controls.
		for (int i = 0; i < dialog.getTabbedPane().getComponentCount(); i++) {
			Component component = dialog.getTabbedPane().getComponentAt(i);
			
			if (component instanceof PrintDialog.SidesPanel) {
				((PrintDialog.SidesPanel)component).getSidesCombo().setActionCommand(ACTION_PREVIEW);
				((PrintDialog.SidesPanel)component).getSidesCombo().addActionListener(this);
			}
			
			if (component instanceof PrintDialog.MultiPagePanel) {
				PrintDialog.MultiPagePanel panel = (PrintDialog.MultiPagePanel)component;
				
				panel.getAutoRotateInSheetCheck().setActionCommand(ACTION_PREVIEW);
				panel.getAutoRotateInSheetCheck().addActionListener(this);
				
				panel.getPrintBorderCheck().setActionCommand(ACTION_PREVIEW);
				panel.getPrintBorderCheck().addActionListener(this);

				panel.getMarginsSpinner().addChangeListener(this);
			}
		}
		
		// The copies spinner only toggles collation; a tab change rebuilds the sequence because
		// the sequence type depends on the tab.
		dialog.getCopiesSpinner().addChangeListener(this);
		dialog.getTabbedPane().addChangeListener(this);

		dialog.getScaleSpinner().addChangeListener(this);

		// The "value" property fires only when the field commits a new value, not on each
		// keystroke.
		dialog.getPageNumberField().addPropertyChangeListener("value", this); //$NON-NLS-1$
		dialog.getPageRangeField().addPropertyChangeListener("value", this); //$NON-NLS-1$
	}

	/**
	 * Show the print preview in a background thread.
	 *
	 */
	private synchronized void renderPreview (final int pageIndex) {
		// -1 is the index before any sheet exists.
		if (pageIndex == -1) {
			// Nothing to show.
			return;
		}

		// Interrupt the last rendering job.
		if (previewThread != null && previewThread.isAlive()) {
			previewThread.interrupt();
		}

		// Recorded at launch, so navigation and later renders move from the requested sheet even
		// while drawing is still in progress.
		selectedPage = pageIndex;

		// Show the changes in a background thread.
		previewThread = new Thread (new Runnable () {
			@Override
			public void run () {
				try {
					// The image is sized in page format units, one pixel per point, so a 612 x 792
					// format draws on a 612 x 792 image.
					PageFormat format = buildPageFormat();

					BufferedImage image = new BufferedImage ((int)format.getWidth(),
							(int)format.getHeight(), BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = image.createGraphics();
					g.setColor (Color.white);
					g.fill (new Rectangle2D.Double (0, 0, image.getWidth(), image.getHeight()));

					// Fresh settings from the current controls are set on the current document, so
					// the preview reflects choices not yet approved.
					PrintRangeSettings set = new PrintRangeSettings();
					applySettings(set, pageSequence);
					// The preview draws on an image, not on a printer's graphics: it keeps the
					// format the dialog gives instead of asking a printer job for its page.
					set.setForceUserPageFormat(true);
					
					currentDocument.setPrintSettings(set);
					
					// Builds the printable from a fresh page sequence for this document. Copies is
					// forced to 1 so the preview draws a single copy.
					PagePrintable printable = (PagePrintable)createPageable(currentDocument);
					printable.setCopies(1);
					printable.getPrintable (pageIndex).print (g, format, pageIndex);

					// Converts the image to gray in place, so monochrome is previewed whether or
					// not the printer would convert.
					if (dialog.getMonochromeRadio().isSelected()) {
						ColorConvertOp op = new ColorConvertOp (ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
						op.filter(image, image);
					}

					final Image scaled;
					// Scales the longer side to fit and keeps the aspect ratio with -1. A portrait
					// 612 x 792 image with previewHeight 304 becomes about 235 x 304.
					if (image.getWidth() > image.getHeight()) {
						scaled = image.getScaledInstance(previewWidth, -1, BufferedImage.SCALE_SMOOTH);
					} else {
						scaled = image.getScaledInstance(-1, previewHeight, BufferedImage.SCALE_SMOOTH);
					}

					// Thread.interrupted also clears the flag; a renderer superseded by a newer
					// render drops its result here.
					if (!Thread.interrupted()) {
						// Label updates are handed to the event dispatch thread because this code
						// runs on the renderer thread.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								dialog.getPreviewImageLabel().setIcon (new ImageIcon (scaled));
								dialog.getPreviewImageLabel().setVisible(true);

								// Paper size shown in the viewer's units; with 72 points per unit,
								// a 612 x 792 format reads "8.5 x 11".
								double w = toDisplayUnits(format.getWidth());
								double h = toDisplayUnits(format.getHeight());

								dialog.getPaperLabel().setText (LENGTH_FORMAT.format(w) + " x " + LENGTH_FORMAT.format(h) + " " + unitLabel()); //$NON-NLS-1$ //$NON-NLS-2$
								updatePageLabel();
							}
						});
					}
				} catch (PrinterException e) {
					DebugLog.log(e);
				} catch (ParseException e) {
					DebugLog.log(e);
				}

			}
		});
		previewThread.start();
	}

	private double toDisplayUnits (double points) {
		// Falls back to inches when the viewer has no unit setting; unitLabel uses the same
		// fallback so number and label agree.
		String units = ViewerSettings.getUnits(viewer);
		if (units == null) {
			units = "Inches";
		}

		return points / UnitUtil.getPointsPerUnit(units);

	}

	private String unitLabel () {
		String units = ViewerSettings.getUnits(viewer);
		if (units == null) {
			units = "Inches";
		}

		return UnitUtil.getAbbreviation(units);

	}
	
	/**
	 * With more than one page per sheet, auto-rotate, shrink, expand and centring are all forced
	 * off. A null sequence, as passed by the OK handler, takes the checkbox values.
	 */
	private void applySettings (PrintSettings set, PageSequence s) {
		if (s != null && s.getSidesPerSheet() > 1) {
			set.m_AutoRotate = false;
			set.m_ShrinkToMargins = false;
			set.m_ExpandToMargins = false;
			set.m_CenterInPage = false;
		} else {
			set.m_AutoRotate = dialog.getAutoRotateCheck().isSelected();
			set.m_ShrinkToMargins = dialog.getShrinkCheck().isSelected();
			set.m_ExpandToMargins = dialog.getExpandMarginsCheck().isSelected();
			set.m_CenterInPage = dialog.getCenterInPageCheck().isSelected();
		}
		
		// Forms-only sets only the forms flag and leaves the annotation flag as it was; the other
		// two choices clear forms and set annotations off or on.
		Object printWhat = dialog.getPrintWhatCombo().getSelectedItem();
		if (printWhat == FORM_FIELDS_ONLY) {
			set.setPrintFormsOnly(true);			
		} else if (printWhat == DOCUMENT_ONLY) {
			set.setPrintFormsOnly(false);
			set.setPrintAnnotations(false);
		} else {
			set.setPrintFormsOnly(false);
			set.setPrintAnnotations(true);
		}

		// Current view applies only with one page per sheet. It limits the viewer's current page,
		// converted to a 0-based index, to the visible rectangle.
		if (dialog.getCurrentViewRadio().isSelected() && (s == null || s.getSidesPerSheet() == 1)) {
			set.setPrintableRectangle(viewer.getPageNumber() - 1, visiblePageBounds());
		}
		
		// Scale is applied only to range settings, on the sides tab, with the spinner enabled and
		// not at 100: a spinner value of 75 gives a scale of 0.75.
		if (set instanceof PrintRangeSettings && dialog.getTabbedPane().getSelectedComponent() == dialog.createSidesPanel() && dialog.getScaleSpinner().isEnabled() && ((Number)dialog.getScaleSpinner().getValue()).intValue() != 100) {
			((PrintRangeSettings)set).scale = ((Number)dialog.getScaleSpinner().getValue()).intValue() / 100.0;
		}
	}
	
	private void updatePageLabel () {
		// Counts sheets, not pages: the third of ten sheets shows "(3 of 10)".
		String info = '(' + String.valueOf(selectedPage + 1) + ' ' + Messages.instance.getString("of") + ' ' + pageSequence.getSheetCount() + ')'; //$NON-NLS-1$ //$NON-NLS-2$
		dialog.getPageTotalLabel().setText(info);

		// The document size label uses the first real page on the sheet; a sheet of only blank
		// slots clears the label.
		int printablePageIndex = findPrintablePage(selectedPage);
		if (printablePageIndex > 0) {
			IPDFPage pdfpage = currentDocument.getIPage(printablePageIndex-1);
			double w = toDisplayUnits(pdfpage.getDisplayWidth());
			double h = toDisplayUnits(pdfpage.getDisplayHeight());		
			
			dialog.getDocumentLabel().setText(LENGTH_FORMAT.format(w) + " x " + LENGTH_FORMAT.format(h) + " " + unitLabel());
		} else {
			dialog.getDocumentLabel().setText(null);
		}
	}

	/**
	 * Returns the first slot of the sheet that holds a page, as a 1-based page number: slots [7,
	 * -1] give 7, and all -1 gives -1.
	 */
	private int findPrintablePage(int pageIndex) {
		int[] printablePages = pageSequence.getPagesForSheet(pageIndex);
		for (int i = 0; i < printablePages.length; i++) {
    		if (printablePages[i] != -1) {
    			return printablePages[i];
    		}
    	}
		return -1;
	}

	/**
	 * An empty selection throws with the localized range error before pageSequence is touched, so
	 * the previous sequence stays in place.
	 */
	private void rebuildPageSequence () throws ParseException {
		List<Integer> pages = selectedPageNumbers(currentDocument);
		if (pages.size() == 0) {
			throw new ParseException(Messages.instance.getString("PrintPageRangeError"), 0); //$NON-NLS-1$
		}

		// The tab decides the grouping. The sides tab puts one page per sheet, the pages-per-sheet
		// tab puts N, and the booklet tab builds a duplex sequence with its subset and binding.
		// These comparisons rely on the create methods returning the panels held by the tabbed
		// pane.
		if (dialog.getTabbedPane().getSelectedComponent() == dialog.createSidesPanel()) {
			pageSequence = new PageSteppedSequence(pages, 1);
		} else if (dialog.getTabbedPane().getSelectedComponent() == dialog.createPagesPerSheetPanel()) {
			pageSequence = new PageSteppedSequence(pages, (Integer)dialog.getPagesPerSheetCombo().getSelectedItem());
		} else if (dialog.getTabbedPane().getSelectedComponent() == dialog.createBookletPanel()) {
			pageSequence = new DuplexPageSequence(pages, dialog.getBookletSubsetSelector().getSubset());
			((DuplexPageSequence) pageSequence).setBinding((DuplexPageSequence.DuplexMode)dialog.getBindingCombo().getSelectedItem());
		}
		pageSequence.setReversed(dialog.getReversePagesCheck().isSelected());

		// Setting the field to 0 triggers a render through propertyChange only when the value
		// changes; the explicit call below covers the case where the field already held 0.
		dialog.getPageNumberField().setValue (new Integer(0));
		renderPreview(0);
		updatePageLabel();
		
		// Reversing means nothing for a single page, so the check is disabled then.
		dialog.getReversePagesCheck().setEnabled(pageSequence.getPageCount() > 1);
	}

	@SuppressWarnings("unchecked")
	private List<Integer> selectedPageNumbers (IPDFDocument document) {
		List<PageRange> ranges;
		if (!dialog.getPageRangeRadio().isSelected() || dialog.getPageRangeField().getValue() == null) {
			// Print all pages.
			ranges = new Vector<PageRange>();
			ranges.add(new PageRange(1, document.getPageCount()));
		} else {
			ranges = (List<PageRange>)dialog.getPageRangeField().getValue();
		}

		List<Integer> pages = new Vector<Integer>();
		// All pages and page range both go through the subset filter, which uses the page number:
		// range 3-8 with even gives 4, 6, 8, and with odd gives 3, 5, 7.
		if (dialog.getAllPagesRadio().isSelected() || dialog.getPageRangeRadio().isSelected()) {
			// Ranges are appended in the order given without removing overlaps, so "1-3,2-4"
			// yields 1, 2, 3, 2, 3, 4.
			for (int i = 0; i < ranges.size(); i++) {
				PageRange range = ranges.get(i);

				int startIndex = range.getStart();
				int endIndex = range.getEnd();
				
				Object selection = dialog.getSubsetCombo().getSelectedItem();
				
				if (selection == PAGES_EVEN) {
					for (int pageIndex = startIndex; pageIndex <= endIndex; pageIndex++) {
						if (pageIndex % 2 == 0) {
							pages.add(new Integer(pageIndex));
						}
					}
				} else if (selection == PAGES_ODD) {
					for (int pageIndex = startIndex; pageIndex <= endIndex; pageIndex++) {
						if (pageIndex % 2 != 0) {
							pages.add(new Integer(pageIndex));
						}
					}
				} else {
					for (int pageIndex = startIndex; pageIndex <= endIndex; pageIndex++) {
						pages.add(new Integer(pageIndex));
					}
				}
			}
		} else if (dialog.getSelectedPagesRadio().isSelected()) {
			// Thumbnail selection indices are 0-based, so each is shifted by one to a page number.
			int[] selected = viewer.getThumbnailPanel().getThumbList().getSelectedIndices();
			for (int i = 0; i < selected.length; i++) {
				pages.add(selected[i] + 1);
			}
		} else { // Current page only.
			// Current page mode prints only the viewer's current page number.
			int currPageIndex = viewer.getPageNumber();
			pages.add(new Integer(currPageIndex));
		}

		return pages;
	}

	// Builds a page format containing all the settings requested by the dialog.
	private PageFormat buildPageFormat () {
		// Starts from an empty set instead of the job attributes, so the format reflects only the
		// paper size and orientation chosen here.
		PrintRequestAttributeSet set = new HashPrintRequestAttributeSet();

		// Media setting.
		Attribute selectedMedia = (Attribute)dialog.getPaperSizeCombo().getSelectedItem();
		if (selectedMedia != null) {
			set.add(selectedMedia);
		}

		// Orientation setting.
		Attribute selectedOrientation = getSelectedAttribute(dialog.getOrientationGroup(), ORIENTATIONS);
		if (selectedOrientation != null) {
			set.add(selectedOrientation);
		} else {
			// No orientation applies when the selected button is disabled, for example under
			// auto-rotate. The booklet tab then still asks for landscape.
			if (dialog.getTabbedPane().getSelectedComponent() == dialog.createBookletPanel()) {
				set.add(OrientationRequested.LANDSCAPE);
			}
		}

		return PrintHelper.getPageFormat(set, printerJob);
	}

	private void loadSettings () {
		// Without caller settings, a new PrintSettings built with fixed flags supplies the initial
		// checkbox states.
		PrintSettings set = printSettings != null ? printSettings : new PrintSettings(true, true, false, false);
		dialog.getAutoRotateCheck().setSelected(set.m_AutoRotate);
		dialog.getCenterInPageCheck().setSelected(set.m_CenterInPage);
		dialog.getExpandMarginsCheck().setSelected(set.m_ExpandToMargins);
		dialog.getShrinkCheck().setSelected(set.m_ShrinkToMargins);
		
		// Forms-only takes precedence over the annotation flag when choosing the print-what item.
		if (set.isPrintFormsOnly()) {
			dialog.getPrintWhatCombo().setSelectedItem(FORM_FIELDS_ONLY);
		} else if (set.isPrintAnnotations()) {
			dialog.getPrintWhatCombo().setSelectedItem(DOCUMENT_AND_COMMENTS);
		} else {
			dialog.getPrintWhatCombo().setSelectedItem(DOCUMENT_ONLY);
		}
		
		// The scale spinner is enabled only when neither expand nor shrink is on, the same rule
		// the two checkbox handlers apply.
		dialog.getScaleSpinner().setEnabled(!set.m_ExpandToMargins && !set.m_ShrinkToMargins);
	}
	
	// Populates the printer list.
	private void populatePrinters () throws PrinterException {
		PrintService[] services = PrintServiceLookup.lookupPrintServices(
				DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);

		// Sorts printers by name with the locale's collator, so the list order follows the user's
		// language rather than raw character codes.
		Arrays.sort(services, new Comparator<PrintService>() {
			@Override
			public int compare (PrintService s1, PrintService s2) {
				return Collator.getInstance().compare(s1.getName(),
						s2.getName());
			}
		});

		// The labels are built after sorting, so label i belongs to service i in the renderer.
		Vector<String> labels = new Vector<String>(services.length);
		for (int i = 0; i < services.length; i++) {
			labels.add(services[i].getName());
		}

		DefaultComboBoxModel<PrintService> comboModel = new DefaultComboBoxModel<PrintService>(services);
		LabelRenderer comboRenderer = new LabelRenderer(Arrays.asList(services), labels);
		dialog.getPrinterCombo().setModel(comboModel);
		dialog.getPrinterCombo().setRenderer(comboRenderer);

		// Preselects the printer last used to print, then the system default; if neither exists,
		// the model keeps its first service selected.
		PrintService lastService = getLastPrintService();
		
		if (lastService == null) {
			lastService = PrintServiceLookup.lookupDefaultPrintService();
		}
		
		if (lastService != null) {
			dialog.getPrinterCombo().setSelectedItem(lastService);
			printerJob.setPrintService(lastService);
		}
	}

	private void prepareJobAttributes () throws PrinterException {
		// Sets the print service again from the combo, so the job matches the selection at
		// approval time.
		PrintService selectedService = (PrintService)dialog.getPrinterCombo().getSelectedItem();

		printerJob.setPrintService(selectedService);
		// The job itself asks for one copy; the copies spinner is applied by the printable in
		// createPageable.
		attributes.add(new Copies(1));

		// Set the job name.
		String jobName = currentDocument.getPDFSource().getName();
		if (!PdfUtil.isEmpty((Object)jobName)) {
			attributes.add(new JobName(jobName, null));
		}

		// Set the username.
		String userName = JavaVersion.getUserName();
		if (!PdfUtil.isEmpty((Object)userName)) {
			attributes.add(new RequestingUserName(userName, null));
		}

		// Orientation
		Attribute selectedOrientation = getSelectedAttribute(dialog.getOrientationGroup(), ORIENTATIONS);
		if (selectedOrientation != null) {
			attributes.add(selectedOrientation);
		}

		// Sides.
		Component selectedSidesComponent = dialog.getTabbedPane().getSelectedComponent();
		if (selectedSidesComponent instanceof PrintDialog.SidesPanel) {
			Object selectedSides;
			if (selectedSidesComponent == dialog.createBookletPanel()) {
				selectedSides = dialog.getBookletSubsetSelector().getSides((OrientationRequested)selectedOrientation);
			} else {
				selectedSides = ((PrintDialog.SidesPanel)selectedSidesComponent).getSidesCombo().getSelectedItem();
			}
			
			if (selectedSides instanceof Sides) {
				attributes.add ((Sides)selectedSides);
			}
		}

		// Chromaticity
		Attribute selectedChromaticity = getSelectedAttribute(dialog.getColorModeGroup(), CHROMATICITIES);
		if (selectedChromaticity != null) {
			attributes.add(selectedChromaticity);
		}

		// Print Quality.
		Attribute selectedQuality = getSelectedAttribute(dialog.getQualityGroup(), PRINT_QUALITIES);
		if (selectedQuality != null) {
			attributes.add(selectedQuality);
		}

		// Media.
		Attribute selectedMedia = (Attribute)dialog.getPaperSizeCombo().getSelectedItem();
		if (selectedMedia != null) {
			attributes.add(selectedMedia);
		}

		// Tray
		Attribute selectedTray = (Attribute)dialog.getTrayCombo().getSelectedItem();
		// The default tray adds nothing. Other trays are first wrapped through reflection in
		// sun.print.SunAlternateMedia; if that class or constructor is not available, the tray
		// attribute itself is added.
		if (selectedTray != null && !selectedTray.equals(PrintDefaults.DEFAULT_TRAY)) {
			try {
				Class<?> mediaClass = Class.forName("javax.print.attribute.standard.Media");
				Class<?> sunAlternateMediaClass = Class.forName("sun.print.SunAlternateMedia");
				Attribute alt = (Attribute)sunAlternateMediaClass.getConstructor(new Class[] { mediaClass }).newInstance((Media)selectedTray);
				attributes.add(alt);
			} catch (Throwable e) {
				attributes.add(selectedTray);
			}
		}
		
		// Each document gets its own fresh settings object built from the same dialog state and
		// current sequence.
		for (int i = 0; i < documents.size(); i++) {
			PrintRangeSettings set = new PrintRangeSettings();
			applySettings(set, pageSequence);
			documents.get(i).setPrintSettings(set);
		}
		
		PrintHelper.applyAttributes(selectedService, attributes);
	}

	//---------------------------------------- Event Handling -----------------------------------------------------------------

	@Override
	public void actionPerformed (ActionEvent e) {
		// The OK path commits the range text first, so text typed but not yet committed is parsed.
		// A bad range throws ParseException, and the dialog stays open with a warning.
		if (e.getActionCommand() == ACTION_OK) {
			try {
				if (dialog.getPageRangeRadio().isSelected()) {
					dialog.getPageRangeField().commitEdit();
					rebuildPageSequence();
				}
				
				prepareJobAttributes();
				// The result is set and the dialog disposed before the file chooser opens, so the
				// chooser appears without the print dialog.
				result = APPROVE_OPTION;
				dialog.dispose();
				
				// Print to file applies only when the check is both enabled and selected.
				// Cancelling the chooser turns the result into CANCEL_OPTION and skips the
				// remaining steps.
				if (dialog.getPrintToFileCheck().isEnabled() && dialog.getPrintToFileCheck().isSelected()) {
					File pdfFile = FileDialogs.chooseFile(viewer, "out", true, FileDialogs.lastDirectory, new String[] { "prn" }, "prn");
					if (pdfFile == null) {
						result = CANCEL_OPTION;
						return;
					}
					attributes.add(new Destination(pdfFile.toURI()));
				}
				
				// Copies the checkbox choices back into the caller's settings with a null
				// sequence, so the fitting options follow the checkboxes even on a multi-page tab.
				if (printSettings != null) {
					applySettings(printSettings, null);
				}
				
				// The printer profile and last printer are saved only after everything above
				// succeeded.
				savePrinterProfile();				
			} catch (ParseException ex) {
				MessageDialog.showWarningException(dialog, Messages.instance.getString("PrintPageRangeError"), ex); //$NON-NLS-1$
				dialog.getPageRangeField().requestFocusInWindow();
			} catch (Throwable t) {
				MessageDialog.showErrorWithException(viewer, dialog.getTitle(), t.getMessage(), t);
				DebugLog.log(t);
			}
		} else if (e.getActionCommand() == ACTION_CANCEL) {
			result = CANCEL_OPTION;
			dialog.dispose();
		} else if (e.getActionCommand() == ACTION_PRINTER_CHANGED) {
			try {
				printerJob.setPrintService((PrintService)dialog.getPrinterCombo().getSelectedItem());
			} catch (PrinterException ex) {
				DebugLog.log(ex);
			}

			updateFileOption();
			updateMedia();
			refreshOrientations();
			updateChromaticity();
			updateSides();
			updateQuality();
			
			try {
				rebuildPageSequence();
			} catch (ParseException ex) {
				DebugLog.log(ex);
			}
			
			PrintHelper.loadService((PrintService)dialog.getPrinterCombo().getSelectedItem());
		} else if (e.getActionCommand() == ACTION_PREVIOUS_PAGE) {
			// Navigation only sets the field's value; propertyChange then renders the sheet.
			// Moving out of bounds does nothing.
			int newIndex = selectedPage - 1;
			if (newIndex >= 0) {
				dialog.getPageNumberField().setValue(new Integer(newIndex));
			}
		} else if (e.getActionCommand() == ACTION_NEXT_PAGE) {
			int newIndex = selectedPage + 1;
			if (newIndex < pageSequence.getSheetCount()) {
				dialog.getPageNumberField().setValue(new Integer(newIndex));
			}
		} else if (e.getActionCommand() == ACTION_FIRST_PAGE) {
			dialog.getPageNumberField().setValue(new Integer (0));
		} else if (e.getActionCommand() == ACTION_LAST_PAGE) {
			// The last sheet is the sheet count minus one, because the field holds a 0-based sheet
			// index.
			dialog.getPageNumberField().setValue(new Integer (pageSequence.getSheetCount() - 1));
		} else if (e.getActionCommand() == ACTION_REVERSE_PAGES) {
			// Reversing changes which page each sheet holds, so the preview returns to the first
			// sheet.
			pageSequence.setReversed(dialog.getReversePagesCheck().isSelected());

			dialog.getPageNumberField().setValue(new Integer(0));
			renderPreview(0);
		} else if (e.getActionCommand() == ACTION_PREVIEW) {
			renderPreview(selectedPage);
		} else if (e.getActionCommand() == ACTION_NEXT_DOC) {
			// indexOf finds the current document by equality; moving past either end of the list
			// does nothing.
			int i = documents.indexOf(currentDocument) + 1;
			if (i < documents.size()) {
				currentDocument = documents.get(i);
				try {
					// An empty selection for the new document is ignored, so the old sequence
					// stays while the file label still changes.
					rebuildPageSequence();
				} catch (ParseException ex) {
					
				}
				updateFileLabel();
			}
		} else if (e.getActionCommand() == ACTION_PREV_DOC) {
			int i = documents.indexOf(currentDocument) - 1;
			if (i >= 0) {
				currentDocument = documents.get(i);
				try {
					rebuildPageSequence();
				} catch (ParseException ex) {
					
				}
				updateFileLabel();
			}
		} else if (e.getActionCommand() == ACTION_AUTO_ROTATE) {
			// Auto-rotate disables every orientation button, so no orientation is requested, then
			// the preview is redrawn.
			updateOrientations();
			renderPreview(selectedPage);
		} else if (e.getActionCommand() == ACTION_PAGE_RANGE) {
			try {
				// Enabled states and tab availability are updated before the rebuild, because the
				// rebuild reads the selected tab.
				updatePageRangeState();
				rebuildPageSequence();
			} catch (ParseException ex) {
				DebugLog.log(ex);
			}
		} else if (e.getActionCommand() == ACTION_EXPAND_TO_MARGINS) {
			// Expand and shrink share this rule: the scale spinner is disabled while either is
			// checked.
			boolean scaleEnabled = !dialog.getExpandMarginsCheck().isSelected() && !dialog.getShrinkCheck().isSelected();
			dialog.getScaleSpinner().setEnabled(scaleEnabled);
			renderPreview(selectedPage);			
		} else if (e.getActionCommand() == ACTION_SHRINK_TO_MARGINS) {
			boolean scaleEnabled = !dialog.getExpandMarginsCheck().isSelected() && !dialog.getShrinkCheck().isSelected();
			dialog.getScaleSpinner().setEnabled(scaleEnabled);
			renderPreview(selectedPage);			
		}
	}

	/**
	 * Sets the range field to the whole current document, 1 to its page count, as a one-element
	 * list.
	 */
	private void resetPageRange () {
		List<PageRange> rangeList = new Vector<PageRange>();
		rangeList.add(new PageRange(1, currentDocument.getPageCount()));
		dialog.getPageRangeField().setValue(rangeList);
	}

	private void updatePageRangeState () {
		dialog.getPageRangeField().setEnabled(dialog.getPageRangeRadio().isSelected());
		// The subset combo is available only for all pages or a page range, and only with a single
		// document.
		dialog.getSubsetCombo().setEnabled((dialog.getPageRangeRadio().isSelected() || dialog.getAllPagesRadio().isSelected()) && documents.size() == 1);
		
		// Current view and current page print one page, so tabs 1 and 2 are disabled and the sides
		// tab is forced. This relies on those tab positions.
		boolean singleViewMode = dialog.getCurrentViewRadio().isSelected() || dialog.getCurrentPageRadio().isSelected();
		
		dialog.getTabbedPane().setEnabledAt(1, !singleViewMode);
		dialog.getTabbedPane().setEnabledAt(2, !singleViewMode);
		
		if (singleViewMode) {
			dialog.getTabbedPane().setSelectedComponent(dialog.createSidesPanel());
		}
	}

	@Override
	public void stateChanged (ChangeEvent e) {
		if (e.getSource() == dialog.getCopiesSpinner()) {
			// Collation is offered only for more than one copy.
			dialog.getCollateCheck().setEnabled((Integer)dialog.getCopiesSpinner().getValue() > 1);
		} else if (e.getSource() == dialog.getTabbedPane()) {
			try {
				rebuildPageSequence();
			} catch (ParseException ex) {
				DebugLog.log(ex);
			}
		} else if (dialog.getTabbedPane().getSelectedComponent() instanceof PrintDialog.MultiPagePanel && ((PrintDialog.MultiPagePanel)dialog.getTabbedPane().getSelectedComponent()).getMarginsSpinner() == e.getSource()) {
			renderPreview(selectedPage);
		} else if (dialog.getScaleSpinner() == e.getSource()) {
			renderPreview(selectedPage);
		}
	}

	private void updateOrientations () {
		PrintService svc = (PrintService)dialog.getPrinterCombo().getSelectedItem();

		Object values = svc.getSupportedAttributeValues(OrientationRequested.class, null, null);
		// Auto-rotate, or a service that reports no orientations, passes an empty list, which
		// disables every orientation button.
		if (values != null && !dialog.getAutoRotateCheck().isSelected()) {
			OrientationRequested[] orientations = (OrientationRequested[])values;
			enableRadioButtons(dialog.getOrientationGroup(), orientations, ORIENTATIONS);
		} else {
			enableRadioButtons(dialog.getOrientationGroup(), new OrientationRequested[0], ORIENTATIONS);
		}
	}
	
	private void refreshOrientations () {
		updateOrientations();
		
		// Selects the orientation saved in the printer profile if the service supports it, and
		// otherwise the service default.
		Object defaultOrientation = findSupportedValue(OrientationRequested.class, getPrinterProfile().getOrientation());
		if (defaultOrientation instanceof OrientationRequested) {
			selectRadioButton(dialog.getOrientationGroup(), (OrientationRequested)defaultOrientation, ORIENTATIONS);
		}
	}
	
	/**
	 * Selects the enabled button whose mapped attribute equals the value; if none matches, the
	 * selection is left unchanged.
	 */
	private void selectRadioButton (ButtonGroup group, Attribute value, Hashtable<String, Attribute> enumLabels) {
		Enumeration<AbstractButton> elements = group.getElements();
		while (elements.hasMoreElements()) {
			JRadioButton button = (JRadioButton)elements.nextElement();
			Object buttonValue = enumLabels.get(button.getName());

			if (buttonValue.equals(value) && button.isEnabled()) {
				button.setSelected(true);
			}
		}
		
	}
	
	private void updateSides () {
		PrintService svc = (PrintService)dialog.getPrinterCombo().getSelectedItem();

		Object values = svc.getSupportedAttributeValues(Sides.class, null, null);
		// A null from the service fails this test, so it takes the unsupported branch as well.
		if (values instanceof Sides[]) {
			Sides[] sides = (Sides[])values;
			
			for (int i = 0; i < dialog.getTabbedPane().getComponentCount(); i++) {
				Component component = dialog.getTabbedPane().getComponentAt(i);
				
				if (component instanceof PrintDialog.SidesPanel) {
					JComboBox combo = ((PrintDialog.SidesPanel)component).getSidesCombo();
					// Each sides tab gets a fresh model of the supported values, with labels from
					// SIDES_LABELS or the value's own text.
					combo.setModel(new DefaultComboBoxModel<Sides>(sides));
					
					List<String> labels = new Vector<String>(sides.length);
					for (int j = 0; j < sides.length; j++) {
						String label = SIDES_LABELS.get(sides[j]);
						labels.add(PdfUtil.isEmpty((Object)label) ? sides[j].toString() : label);
					}
					combo.setRenderer(new LabelRenderer(Arrays.asList(sides), labels));
					combo.setEnabled(true);
				}
			}
			
			dialog.getBookletSubsetSelector().setSupportedSides(sides);
		} else {
			for (int i = 0; i < dialog.getTabbedPane().getComponentCount(); i++) {
				Component component = dialog.getTabbedPane().getComponentAt(i);
				
				if (component instanceof PrintDialog.SidesPanel) {
					JComboBox combo = ((PrintDialog.SidesPanel)component).getSidesCombo();
					// With no reported sides, each combo shows only the localized one-sided text
					// and is disabled. prepareJobAttributes then adds no Sides, since the item is
					// a String.
					combo.setModel(new DefaultComboBoxModel<Sides>());
					combo.addItem(Messages.instance.getString("OneSided")); //$NON-NLS-1$
					combo.setEnabled(false);
				}
			}
			
			dialog.getBookletSubsetSelector().setSupportedSides(new Sides[0]);
		}
		
		// The profile's saved sides, or the service default, is selected in every sides tab.
		Object defaultSides = findSupportedValue(Sides.class, getPrinterProfile().getSides());
		if (defaultSides instanceof Sides) {
			for (int i = 0; i < dialog.getTabbedPane().getComponentCount(); i++) {
				Component component = dialog.getTabbedPane().getComponentAt(i);
				
				if (component instanceof PrintDialog.SidesPanel) {
					((PrintDialog.SidesPanel)component).getSidesCombo().setSelectedItem(defaultSides);
				}
			}
		}
	}

	private void updateChromaticity () {
		PrintService svc = (PrintService)dialog.getPrinterCombo().getSelectedItem();
		Object values = svc.getSupportedAttributeValues(Chromaticity.class, null, null);
		if (values != null) {
			Chromaticity[] chromaticities = (Chromaticity[])values;
			enableRadioButtons(dialog.getColorModeGroup(), chromaticities, CHROMATICITIES);
			
			// doClick fires an action event, so selecting the service default this way can
			// re-render the preview once listeners are attached.
			JRadioButton buttonForDefault = findRadioButton(dialog.getColorModeGroup(), CHROMATICITIES, svc.getDefaultAttributeValue(Chromaticity.class));
			if (buttonForDefault != null && !buttonForDefault.isSelected()) {
				buttonForDefault.doClick();
			}
		} else {
			enableRadioButtons(dialog.getColorModeGroup(), new Chromaticity[0], CHROMATICITIES);
		}

		// The profile's saved value is applied last with setSelected, which, unlike doClick, fires
		// no action event.
		Object defaultChromaticity = findSupportedValue(Chromaticity.class, getPrinterProfile().getChromaticity());
		if (defaultChromaticity instanceof Chromaticity) {
			selectRadioButton(dialog.getColorModeGroup(), (Chromaticity)defaultChromaticity, CHROMATICITIES);
		}
	}

	private void updateQuality () {
		PrintService svc = (PrintService)dialog.getPrinterCombo().getSelectedItem();
		
		Object values = svc.getSupportedAttributeValues(PrintQuality.class, null, null);
		if (values != null) {
			PrintQuality[] qualities = (PrintQuality[])values;
			enableRadioButtons(dialog.getQualityGroup(), qualities, PRINT_QUALITIES);
		} else {
			enableRadioButtons(dialog.getQualityGroup(), new PrintQuality[0], PRINT_QUALITIES);
		}
		
		// Selects the profile's saved quality if supported, otherwise the service default.
		Object defaultQuality = findSupportedValue(PrintQuality.class, getPrinterProfile().getPrintQuality());
		if (defaultQuality instanceof PrintQuality) {
			selectRadioButton(dialog.getQualityGroup(), (PrintQuality)defaultQuality, PRINT_QUALITIES);
		}
	}

	/**
	 * A button is enabled when its mapped attribute equals any supported value. An empty list
	 * disables every button in the group.
	 */
	private void enableRadioButtons (ButtonGroup group, Object[] supportedValues, Hashtable<String, Attribute> enumLabels) {
		Enumeration<AbstractButton> elements = group.getElements();
		while (elements.hasMoreElements()) {
			JRadioButton button = (JRadioButton)elements.nextElement();
			Object model = enumLabels.get(button.getName());

			// Enable the button only if the model is supported.
			boolean supported = false;
			for (int i = 0; i < supportedValues.length; i++) {
				if (model.equals(supportedValues[i])) {
					supported = true;
					break;
				}
			}

			// If this is the selected button then let's switch it to a supported value.
			if (!supported && button.isSelected() && supportedValues.length > 0) {
				JRadioButton validButton = findRadioButton(group, enumLabels, supportedValues[0]);
				if (validButton != null) {
					validButton.doClick();
				}
			}

			if (supported != button.isEnabled()) {
				button.setEnabled(supported);
			}
		}
	}

	/**
	 * A button that is selected but disabled counts as no choice, which is how the callers drop an
	 * unsupported or auto-rotated setting.
	 */
	private Attribute getSelectedAttribute (ButtonGroup group,
			Hashtable<String, Attribute> enumLabels) {

		Enumeration<AbstractButton> elements = group.getElements();
		while (elements.hasMoreElements()) {
			JRadioButton button = (JRadioButton)elements.nextElement();

			if (button.isSelected() && button.isEnabled()) {
				return enumLabels.get(button.getName());
			}
		}
		return null;
	}

	/**
	 * Returns the first button whose mapped attribute equals the model, or null when none does,
	 * including when the model is null.
	 */
	private JRadioButton findRadioButton (ButtonGroup group, Hashtable<String, Attribute> enumLabels, Object model) {
		Enumeration<AbstractButton> elements = group.getElements();
		while (elements.hasMoreElements()) {
			JRadioButton button = (JRadioButton)elements.nextElement();
			if (enumLabels.get(button.getName()).equals(model)) {
				return button;
			}
		}

		return null;
	}

	private void updateMedia () {
		PrintService svc = (PrintService)dialog.getPrinterCombo().getSelectedItem();

        // A null result leaves both combos with their old models but disables them, because the
        // lists below stay empty.
        Object values = svc.getSupportedAttributeValues(Media.class, null, null);

        Vector<Media> mediaValues = new Vector<Media>();
        Vector<String> mediaNames = new Vector<String>();
        Vector<Media> trays = new Vector<Media>();
        Vector<String> trayNames = new Vector<String>();
        
        if (values != null) {
            Media[] mediaSet = (Media[])values;
            
            // Sorted by display label with the collator. The TreeSet keeps only one of any entries
            // whose labels compare equal.
            Set<Media> media = new TreeSet<Media>(new Comparator<Media>() {
    			@Override
    			public int compare(Media o1, Media o2) {
    				String label1 = MEDIA_SIZE_LABELS.get(o1);
    				if (label1 == null) {
    					label1 = o1.toString();
    				}
    				
    				String label2 = MEDIA_SIZE_LABELS.get(o2);
    				if (label2 == null) {
    					label2 = o2.toString();
    				}
    				
    				return Collator.getInstance().compare(label1, label2);
    			}    	
    		});
            
            for (int i = 0; i < mediaSet.length; i++) {
                if (mediaSet[i] != null) {
                	media.add(mediaSet[i]);
                }
			}
            
            // The default tray always heads the tray list when the service reports media.
            trays.add(PrintDefaults.DEFAULT_TRAY);
            trayNames.add(PrintDefaults.DEFAULT_TRAY.toString());
            
            for (Media medium : media) {
            	// Entries whose name contains "custom", in any case, are left out. Media that are
            	// neither trays nor size names are dropped too.
            	if (medium.toString() == null || !medium.toString().matches("(?i).*custom.*")) {
            		if (medium instanceof MediaTray) {
            			trays.add((MediaTray)medium);
            			String trayName = PdfUtil.toReadableName((Object)medium.toString());
            			if (trayName.length() > 0) {
            				// Capitalizes the first letter of the readable tray name; an empty
            				// name is added unchanged.
            				trayName = trayName.substring(0, 1).toUpperCase() + trayName.substring(1);
            			}
            			trayNames.add(trayName);
            		} else if (medium instanceof MediaSizeName) {
            			mediaValues.add((MediaSizeName)medium);
            			String label = MEDIA_SIZE_LABELS.get(medium);
            			if (label == null) {
            				label = medium.toString();
						}
            			mediaNames.add(label);
            		}
            	}
            }
            
            DefaultComboBoxModel<Media> comboModel = new DefaultComboBoxModel<Media>(mediaValues);
            LabelRenderer comboRenderer = new LabelRenderer(mediaValues, mediaNames);
            dialog.getPaperSizeCombo().setModel(comboModel);
            dialog.getPaperSizeCombo().setRenderer(comboRenderer);

            comboModel = new DefaultComboBoxModel<Media>(trays);
            comboRenderer = new LabelRenderer(trays, trayNames);
            dialog.getTrayCombo().setModel(comboModel);
            dialog.getTrayCombo().setRenderer(comboRenderer);
            
    		// Selects the profile's saved paper size or the service default, and likewise the
    		// tray, falling back to the default tray.
    		Object defaultMedia = findSupportedValue(Media.class, getPrinterProfile().getMediaSizeName());
    		if (defaultMedia instanceof MediaSizeName) {
    			dialog.getPaperSizeCombo().setSelectedItem(defaultMedia);
    		}

            Object defaultTray = findSupportedValue(Media.class, getPrinterProfile().getMediaTray());
    		if (defaultTray instanceof MediaTray) {
    			dialog.getTrayCombo().setSelectedItem(defaultTray);
    		} else {
    			dialog.getTrayCombo().setSelectedItem(PrintDefaults.DEFAULT_TRAY);
    		}
        }
        
        // Each combo is enabled only when it has entries.
        dialog.getPaperSizeCombo().setEnabled(mediaValues.size() > 0);
        dialog.getTrayCombo().setEnabled(trays.size() > 0);
	}

	/**
	 * Maps the viewer's visible area of the current page into page coordinates, offset by the
	 * page's display origin and clipped to the page. A page scrolled half into view yields its
	 * visible half.
	 */
	private Rectangle2D visiblePageBounds () {
		int pageIndex = viewer.getPageNumber();
		PageView pageView = (PageView)viewer.getPageView(pageIndex);
		Rectangle visible = pageView.getVisibleRect();

		// Transform the visible rectangle to a document rectangle.
		Shape visdocRect = pageView.getTransform().createTransformedShape(visible);
		Rectangle2D transform = visdocRect.getBounds2D();

		// Clip the bounding box to the page rectangle.
		IPDFPage page = currentDocument.getIPage(pageIndex - 1);
		Rectangle2D pageRectangle = new Rectangle2D.Double(page.getDisplayX(), page.getDisplayY(),
				page.getDisplayWidth(), page.getDisplayHeight());
		transform.setFrame(pageRectangle.getX() + transform.getX(), pageRectangle.getY() + transform.getY(),
				transform.getWidth(), transform.getHeight());
		// Passing the same rectangle as source and destination clips it in place.
		Rectangle2D.intersect(transform, pageRectangle, transform);

		return transform;
	}

	private boolean isSinglePageVisible() {
		// Single page mode always counts as one visible page; otherwise the visible components of
		// the viewer's content pane that meet the viewport are counted.
		if (viewer.getPageMode() == PDFViewerBean.PAGEMODE_SINGLEPAGE) {
			return true;
		}
		
		Rectangle bounds = viewer.getScrollPane().getViewport().getViewRect();
		int visibleCount = 0;
		
		for (int i = 0; i < viewer.getRootPane().getContentPane().getComponentCount(); i++) {
			Component page = viewer.getRootPane().getContentPane().getComponent(i);
			if (page.isVisible()) {
				if (bounds.intersects(page.getBounds())) {
					visibleCount++;
				}
			}
			
			// Stops as soon as a second visible page is found; no visible page also returns false.
			if (visibleCount > 1) {
				return false;
			}
		}
		
		if (visibleCount == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void propertyChange (PropertyChangeEvent evt) {
		if (evt.getSource() == dialog.getPageNumberField() &&
				evt.getNewValue() != null) {
			// The value is a sheet index from PageNumberFormatter. A new index renders that sheet;
			// -1 or the current sheet puts the field back on the current sheet.
			int newPageIndex = ((Number)evt.getNewValue()).intValue();
			if (newPageIndex != -1 && newPageIndex != selectedPage) {
				renderPreview(newPageIndex);
			} else {
				dialog.getPageNumberField().setValue(new Integer(selectedPage));
			}

			// Resizes the field to its preferred width, but no narrower than the Integer client
			// property "MinWidth", which must be present. Equal minimum and maximum sizes keep
			// layouts from stretching it.
			dialog.getPageNumberField().setPreferredSize(null);
			Dimension psize = dialog.getPageNumberField().getPreferredSize();
			int minWidth = ((Integer)dialog.getPageNumberField().getClientProperty("MinWidth")).intValue();
			if(minWidth > psize.getWidth())
				psize = new Dimension(minWidth, (int)psize.getHeight());
			dialog.getPageNumberField().setPreferredSize(psize);
			dialog.getPageNumberField().setMinimumSize(psize);
			dialog.getPageNumberField().setMaximumSize(psize);
			
		} else if (evt.getSource() == dialog.getPageRangeField()){
			try {
				// A committed range rebuilds the sequence; a range that selects no pages is
				// ignored and the old sequence stays.
				rebuildPageSequence();
			} catch (ParseException ex) {
				
			}
		}
	}

	/**
	 * Shows a page number while the field's value is a sheet index, so typing a page jumps to the
	 * sheet that holds it.
	 */
	private class PageNumberFormatter extends NumberFormatter
	{
		public PageNumberFormatter () {
			super ();
		}

		@Override
		public String valueToString (Object value) throws ParseException {
			if (value == null) {
				return ""; //$NON-NLS-1$
			}

			// Shows the first real page on the sheet: if sheet 1 holds pages 3 and 4 the field
			// shows 3, and a sheet of blank slots shows nothing.
			int pageNumber = findPrintablePage (((Number)value).intValue());
			if (pageNumber > 0) {
				return super.valueToString (new Integer(pageNumber));
			}

			return ""; //$NON-NLS-1$
		}

		@Override
		public Object stringToValue (String text) throws ParseException {
			// Parses the typed number as a page number and stores the sheet that the sequence
			// reports for it.
			Number newval = (Number)super.stringToValue (text);
			int pageNumber = pageSequence.getSheetForPage(newval.intValue());
			return new Integer (pageNumber);
		}
	}

	/**
	 * Converts between text and a List of PageRange; the text is each range's own form joined by
	 * commas.
	 */
	private class PageRangeFormatter extends JFormattedTextField.AbstractFormatter 
	{
		public PageRangeFormatter () {
			super ();
		}

		@Override
		public String valueToString (Object value) throws ParseException {
			if (value == null) {
				return ""; //$NON-NLS-1$
			}

			@SuppressWarnings("unchecked")
			List<PageRange> rangeList = (List<PageRange>)value;
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < rangeList.size(); i++) {
				sb.append(rangeList.get(i).toString());
				if (i + 1 < rangeList.size()) {
					sb.append(","); //$NON-NLS-1$
				}
			}

			return sb.toString();
		}

		@Override
		public Object stringToValue (String text) throws ParseException {
			try {
				// Rejects text that yields no ranges. The NumberFormatException catch below turns
				// bad numbers into ParseException, so the field treats the text as invalid.
				Vector<PageRange> ranges = PageRange.parse(text);
				if (ranges.size() == 0) {
					throw new ParseException("0 page ranges", 0); //$NON-NLS-1$
				}

				for (int i = 0; i < ranges.size(); i++) {
					PageRange r = ranges.get(i);
					// Bounds come from the current document only: with 10 pages, "5-12" is
					// rejected and "2-10" is accepted.
					if (r.getStart() < 1 || r.getEnd() > currentDocument.getPageCount()) {
						throw new ParseException("Page range out of bounds: " + r, 0); //$NON-NLS-1$
					}
				}

				return ranges;
			} catch (NumberFormatException e) {
				throw new ParseException(e.getMessage(), 0);
			}
		}
	}
	
	/**
	 * Remembers the printer for later dialogs, and stores the chosen values as text in its
	 * profile, which findSupportedValue matches against the service next time.
	 */
	private void savePrinterProfile() {
		setLastPrintService((PrintService)dialog.getPrinterCombo().getSelectedItem());
		
		PrinterProfile pp = getPrinterProfile();
		if (pp != null) {
			pp.setMediaSizeName(attributes.get(Media.class).toString());
			pp.setMediaTray(dialog.getTrayCombo().getSelectedItem().toString());
			// Records whether the attribute set now holds a Destination; updateFileOption uses
			// this to preset the print-to-file check.
			pp.setDestination(attributes.get(Destination.class) != null);
			Attribute orientation = attributes.get(OrientationRequested.class);
			if (orientation != null) {
				pp.setOrientation(orientation.toString());
			}
			Attribute sides = attributes.get(Sides.class);
			if (sides != null) {
				pp.setSides(sides.toString());
			}
			Attribute chromaticity = attributes.get(Chromaticity.class);
			if (chromaticity != null) {
				pp.setChromaticity(chromaticity.toString());
			}
			Attribute printQuality = attributes.get(PrintQuality.class);
			if (printQuality != null) {
				pp.setPrintQuality(printQuality.toString());
			}
		}
	}
	
	private void updateFileOption() {
		// In a restricted environment the print-to-file check is hidden and nothing else is set.
		if (JavaVersion.isRestricted()) {
			dialog.getPrintToFileCheck().setVisible(false);
			return;
		}
		
		// Printing to file is enabled only when the service accepts a Destination and exactly one
		// document is being printed.
		boolean supportsFile = Arrays.asList(((PrintService)dialog.getPrinterCombo().getSelectedItem()).getSupportedAttributeCategories()).contains(Destination.class)
			&& documents.size() == 1;		
			
		dialog.getPrintToFileCheck().setEnabled(supportsFile);
		// The saved profile choice sets the check even when the check is disabled, and the OK
		// handler then ignores it.
		dialog.getPrintToFileCheck().setSelected(getPrinterProfile().isDestination());
	}
	
	/**
	 * Returns a pageable object describing the print job.
	 * 
	 * @return the pageable object.
	 * @throws ParseException
	 */
	public Pageable createPageable(IPDFDocument doc) throws ParseException {
		PageFormat pageFormat = buildPageFormat();
		PageSequence sequence = selectedPageSequence(doc);
		// The layout divides the page format into one tile per page on a sheet, in the order
		// chosen in the page order combo.
		TileLayout layout = new TileLayout(pageFormat, sequence.getSidesPerSheet());
		layout.setTileOrder((TileLayout.Orientation)dialog.getPageOrderCombo().getSelectedItem());
		
		if (dialog.getTabbedPane().getSelectedComponent() instanceof PrintDialog.MultiPagePanel) {
			layout.setAutoRotate(((PrintDialog.MultiPagePanel)dialog.getTabbedPane().getSelectedComponent()).getAutoRotateInSheetCheck().isSelected());
			layout.setMargin(((Number)((PrintDialog.MultiPagePanel)dialog.getTabbedPane().getSelectedComponent()).getMarginsSpinner().getValue()).intValue());
		}
		
		// Axes are swapped only on the booklet tab.
		layout.setSwapAxes(dialog.getTabbedPane().getSelectedComponent() == dialog.createBookletPanel());

		PagePrintable printable = new PagePrintable(doc, pageFormat, sequence, layout);
		
		printable.setOverlayDocument(printDocument);
		printable.setPrintListener(printListener);
		// Copies and collation come from the spinner and checkbox here, which is why the job
		// attributes ask for one copy.
		printable.setCopies(PdfUtil.toInt(dialog.getCopiesSpinner().getValue()));
		printable.setCollate(dialog.getCollateCheck().isSelected());
		// Requires the selected tab to be a sides panel. Duplex is true for either two-sided
		// value, which also covers the DUPLEX and TUMBLE constants.
		Object sides = ((PrintDialog.SidesPanel)dialog.getTabbedPane().getSelectedComponent()).getSidesCombo().getSelectedItem();
		printable.setDuplex(sides == Sides.TWO_SIDED_LONG_EDGE || sides == Sides.TWO_SIDED_SHORT_EDGE);
		
		if (printDocument != null) {
			// The overlay document gets the current document's settings, so both print with the
			// same options.
			printDocument.setPrintSettings(currentDocument.getPrintSettings());
		}
		
		if (dialog.getTabbedPane().getSelectedComponent() instanceof PrintDialog.MultiPagePanel) {
			printable.setDrawBorders(((PrintDialog.MultiPagePanel)dialog.getTabbedPane().getSelectedComponent()).getPrintBorderCheck().isSelected());
		}
				
		return printable;
	}
	
	/**
	 * Searches profiles by service name and creates and stores a new one on a miss, so it never
	 * returns null.
	 */
	private PrinterProfile getPrinterProfile() {
		PrintService ps = (PrintService)dialog.getPrinterCombo().getSelectedItem();
		PrinterProfile pp = null;
		for (int i = 0; i < printerProfiles.size(); i++) {
			PrinterProfile pp2 = printerProfiles.get(i);
			if (PdfUtil.isEqual(ps.getName(), pp2.getServiceName())) {
				pp = pp2;
				break;
			}
		}
		
		if (pp == null) {
			pp = new PrinterProfile(ps);
			printerProfiles.add(pp);
		}

		return pp;
	}
	
	private static void setLastPrintService (PrintService service) {
		lastPrintService = service;
	}
	
	private static PrintService getLastPrintService () {
		return lastPrintService;
	}
	
	/**
	 * Returns the supported value whose text equals the saved string. A service value that is not
	 * an array is compared directly; with no match or no saved string, the service default is
	 * returned, which may be null.
	 */
	private Object findSupportedValue (Class<? extends Attribute> category, String attrValue) {
		PrintService ps = (PrintService)dialog.getPrinterCombo().getSelectedItem();
		Object oVals = ps.getSupportedAttributeValues(category, null, null);
		
		if (oVals instanceof Object[]) {
			Object vals[] = (Object[])oVals;
			for (int i = 0; i < vals.length; i++) {
				// A saved "landscape" matches OrientationRequested.LANDSCAPE, whose text is
				// "landscape".
				if (vals[i] != null && attrValue != null && attrValue.equals(vals[i].toString())) {
					return vals[i];
				}
			}
		} else if (oVals != null && attrValue != null && attrValue.equals(oVals.toString())) {
			return oVals;
		}
		
		return ps.getDefaultAttributeValue(category);
	}
	
	/**
	 * Builds the print dialog without the page selection options and the print and cancel handling.
	 * @return the dialog.
	 * @throws PrinterException
	 */
	public PrintDialog buildEmbeddedDialog() throws PrinterException {
		createDialog();
		
		previewWidth = (int)(dialog.getPreviewImagePanel().getSize().width * 0.95);
		previewHeight = (int)(dialog.getPreviewImagePanel().getSize().height * 0.95);
		
		dialog.getPrintToFileCheck().getParent().remove(dialog.getPrintToFileCheck());
		dialog.getCurrentPageRadio().getParent().remove(dialog.getCurrentPageRadio());
		dialog.getCurrentViewRadio().getParent().remove(dialog.getCurrentViewRadio());
		dialog.getSelectedPagesRadio().getParent().remove(dialog.getSelectedPagesRadio());
		dialog.getPrintButton().removeActionListener(this);
		dialog.getCancelButton().removeActionListener(this);
		
		dialog.pack();
		
		return dialog;
	}
	
	/**
	 * Applies the dialog's settings to the print job.
	 * @throws PrinterException
	 * @throws ParseException
	 */
	public void print2() throws ParseException, PrinterException {
		if (dialog.getPageRangeRadio().isSelected()) {
			dialog.getPageRangeField().commitEdit();
			rebuildPageSequence();
		}
		prepareJobAttributes();
	}
	
	/**
	 * Sets the document passed on to the printable.
	 * @param printDocument the document.
	 */
	public void setPrintDocument(IPDFDocument printDocument) {
		// Read when createPageable builds the printable, so set it before that call.
		this.printDocument = printDocument;
	}
	
	/**
	 * Sets the listener passed on to the printable.
	 * @param printListener the listener.
	 */
	public void setPrintListener(PrintListener printListener) {
		// Read when createPageable builds the printable, so set it before that call.
		this.printListener = printListener;
	}
	
	/**
	 * Selects the page-range button whose name equals the selection saved in range settings; the
	 * first match wins and nothing changes when none matches.
	 */
	private void restoreSavedChoice() {
		if (printSettings instanceof PrintRangeSettings) {
			PrintRangeSettings prs = (PrintRangeSettings)printSettings;
			
			if (prs.getSelection() != null) {
				Enumeration<AbstractButton> buttons = dialog.getPageRangeGroup().getElements();
				while (buttons.hasMoreElements()) {
					AbstractButton ab = buttons.nextElement();
					if (PdfUtil.isEqual(prs.getSelection(), ab.getName())) {
						ab.setSelected(true);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Returns true if the printing is to a file.
	 * @return true if the printing is to a file.
	 */
	public boolean isPrintToFile() {
		// Reports the flag set by setPrintToFile, not the state of the print-to-file check.
		return printToFile;
	}
	
	/**
	 * Sets printing to a file.
	 * @param printToFile true if the printing is to a file.
	 */
	public void setPrintToFile(boolean printToFile) {
		// Takes effect only if called before the dialog is built, since updateControlStates reads
		// it only then.
		this.printToFile = printToFile;
	}
	
	/**
	 * Builds the same kind of sequence as rebuildPageSequence for the given document, without
	 * touching the preview or fields. It returns null when no known tab is selected.
	 */
	private PageSequence selectedPageSequence(IPDFDocument doc) throws ParseException {
		PageSequence sequence = null;
		
		List<Integer> pages = selectedPageNumbers(doc);
		if (pages.size() == 0) {
			throw new ParseException(Messages.instance.getString("PrintPageRangeError"), 0); //$NON-NLS-1$
		}

		if (dialog.getTabbedPane().getSelectedComponent() == dialog.createSidesPanel()) {
			sequence = new PageSteppedSequence(pages, 1);
		} else if (dialog.getTabbedPane().getSelectedComponent() == dialog.createPagesPerSheetPanel()) {
			sequence = new PageSteppedSequence(pages, (Integer)dialog.getPagesPerSheetCombo().getSelectedItem());
		} else if (dialog.getTabbedPane().getSelectedComponent() == dialog.createBookletPanel()) {
			sequence = new DuplexPageSequence(pages, dialog.getBookletSubsetSelector().getSubset());
			((DuplexPageSequence) sequence).setBinding((DuplexPageSequence.DuplexMode)dialog.getBindingCombo().getSelectedItem());
		}
		
		if (sequence != null) {
			// Reversal is applied only when a sequence was built.
			sequence.setReversed(dialog.getReversePagesCheck().isSelected());
		}
		
		return sequence;
	}
}
