package com.solvalio.pdfViewer;

import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.IWatermark;
import com.solvalio.pdf.IWindowHandler;
import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.LayerListener;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.field.FieldEditHandler;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.actions.GotoPageRemoteAction;
import com.solvalio.pdf.actions.HideShowAction;
import com.solvalio.pdf.actions.IEmailHandler;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.actions.ISubmitActionEmailHandler;
import com.solvalio.pdf.actions.JSAction;
import com.solvalio.pdf.actions.LaunchAction;
import com.solvalio.pdf.actions.NamedAction;
import com.solvalio.pdf.actions.ResetForm;
import com.solvalio.pdf.actions.SetOCGState;
import com.solvalio.pdf.actions.SubmitFormAction;
import com.solvalio.pdf.actions.URLAction;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.IAnnotationManager;
import com.solvalio.pdf.annotations.Widget;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.AnnotationSettings;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.FileAttachmentAnnotation;
import com.solvalio.pdf.annotations.actions.ActionConverter;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.actions.AnnotationSelectionManager;
import com.solvalio.pdf.annotations.actions.PopupMenu;
import com.solvalio.pdf.annotations.actions.CommitListener;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.build.BuildInfo;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.form.AcroForm;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdf.form.field.SubmitHandler;
import com.solvalio.pdf.javascript.IJavaScriptListener;
import com.solvalio.pdf.javascript.QJavaScriptHandler;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.util.ClientProps;
import com.solvalio.pdf.util.DefaultJSEnabler;
import com.solvalio.pdf.dialogs.FileDialogs;
import com.solvalio.pdf.dialogs.ExtensionFileFilter;
import com.solvalio.pdf.dialogs.FileUtil;
import com.solvalio.pdf.util.Localization;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.util.PageFlowLayout;
import com.solvalio.pdf.util.PermissionUtil;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.ProgressDialog;
import com.solvalio.pdf.util.ProgressReporter;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.util.SplitState;
import com.solvalio.pdf.util.SubmitController;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.util.ViewLocation;
import com.solvalio.pdf.print.CollapsibleSplitPane;
import com.solvalio.pdf.viewer.DefaultSnapshotHandler;
import com.solvalio.pdf.viewer.IncrementalLoader;
import com.solvalio.pdf.viewer.ISnapshotHandler;
import com.solvalio.pdf.print.AnnotationTool;
import com.solvalio.pdf.print.LoupeTool;
import com.solvalio.pdf.viewer.MagnifyRectTool;
import com.solvalio.pdf.print.ViewerRootPane;
import com.solvalio.pdf.viewer.PageScrollTracker;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.print.AnnotationController;
import com.solvalio.pdf.print.PrintDialogController;
import com.solvalio.pdf.print.PagePrintJob;
import com.solvalio.pdf.viewer.SelectTextTool;
import com.solvalio.pdf.print.SidePaneToolBar;
import com.solvalio.pdf.viewer.SnapshotTool;
import com.solvalio.pdf.print.SearchDialog2;
import com.solvalio.pdf.viewer.ToolGlassPane;
import com.solvalio.pdf.widgets.ViewerTool;
import com.solvalio.pdf.viewer.ViewerUIUtil;
import com.solvalio.pdfViewer.contextmenus.PageViewContextMenu;
import com.solvalio.pdfViewer.resources.DocumentPageable;
import com.solvalio.pdfViewer.doc.DocumentUtil;
import com.solvalio.pdfViewer.doc.EmbeddedFileLauncher;
import com.solvalio.pdfViewer.doc.NamedDestination;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.pdfViewer.doc.PDFPageImpl;
import com.solvalio.pdfViewer.doc.ViewerDocument;
import com.solvalio.pdfViewer.history.HistoryListener;
import com.solvalio.pdfViewer.history.LocationHistory;
import com.solvalio.pdfViewer.history.dialog.HistoryDialog;
import com.solvalio.pdfViewer.history.impl.HistoryEntry;
import com.solvalio.pdfViewer.history.impl.LocationHistoryImpl;
import com.solvalio.pdfViewer.history.impl.ScrollHistoryEntry;
import com.solvalio.pdfViewer.icons.StairsIcon;
import com.solvalio.pdfViewer.icons.OpenHandIcon;
import com.solvalio.pdfViewer.icons.ScalableIcon;
import com.solvalio.pdfViewer.layout.ContinuousMode;
import com.solvalio.pdfViewer.layout.CoverContinuousLayout;
import com.solvalio.pdfViewer.layout.CoverContinuousMode;
import com.solvalio.pdfViewer.layout.CoverFacingLayoutManager;
import com.solvalio.pdfViewer.layout.CoverFacingPagesLayout;
import com.solvalio.pdfViewer.layout.ContinuousLayoutManager;
import com.solvalio.pdfViewer.layout.ContinuousLayout;
import com.solvalio.pdfViewer.layout.FacingLayoutManager;
import com.solvalio.pdfViewer.layout.FacingPagesLayout;
import com.solvalio.pdfViewer.layout.PageLayoutBase;
import com.solvalio.pdfViewer.layout.SinglePageLayoutManager;
import com.solvalio.pdfViewer.layout.SinglePageLayout;
import com.solvalio.pdfViewer.panels.AttachmentPanel;
import com.solvalio.pdfViewer.panels.BookmarkPanel;
import com.solvalio.pdfViewer.panels.CommentPanel;
import com.solvalio.pdfViewer.panels.DestinationPanel;
import com.solvalio.pdfViewer.panels.LayerPanel;
import com.solvalio.pdfViewer.panels.PageViewPanel;
import com.solvalio.pdfViewer.panels.SignaturePanel;
import com.solvalio.pdfViewer.panels.TagPanel;
import com.solvalio.pdfViewer.panels.ThumbnailPanel;
import com.solvalio.pdfViewer.panels.impl.AttachmentActionHandler;
import com.solvalio.pdfViewer.panels.attachments.AttachmentRow;
import com.solvalio.pdfViewer.panels.attachments.AttachmentListPanel;
import com.solvalio.pdfViewer.panels.attachments.BookmarkNavigator;
import com.solvalio.pdfViewer.panels.attachments.BookmarkTreePanel;
import com.solvalio.pdfViewer.panels.attachments.CommentTreePanel;
import com.solvalio.pdfViewer.panels.attachments.DestinationsPanel;
import com.solvalio.pdfViewer.panels.attachments.LayerListPanel;
import com.solvalio.pdfViewer.panels.impl.PageViewPanelImpl;
import com.solvalio.pdfViewer.panels.impl.PortfolioHandler;
import com.solvalio.pdfViewer.panels.attachments.SignatureTreePanel;
import com.solvalio.pdfViewer.panels.sidebar.TagsPanel;
import com.solvalio.pdfViewer.panels.comments.ThumbnailListModel;
import com.solvalio.pdfViewer.panels.sidebar.ThumbnailsPanel;
import com.solvalio.pdfViewer.search.SearchBarController;
import com.solvalio.support.KeyInfoTool;
import com.solvalio.licensing.LicenseValidator;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessControlException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

/**
 * PDFViewerBean is the complete viewing component. It provides a pane
 * for showing individual pages, a pane for showing thumbnails, and
 * a toolbar providing common controls for accessing the features of the
 * component.
 * Use setDocument() to set the PDF document to show in the viewer.
 * Use getDocument() to return the currently shown PDF document
 */
public class PDFViewerBean extends JPanel implements KeyListener, ActionListener, IPassword,
		IDocumentListener, IPDFActionHandler, IPDFOpener, IJavaScriptListener {
	/**
	 * Base version string
	 */
	final private static String baseVersion = "jPDFViewer " + BuildInfo.VERSION;
	final private static String demoVersion = baseVersion + " - Demo Version";
	
	private static int licenseState = -1;
	
	/**
	 * The annotation manager
	 */
	protected AnnotationSelectionManager annotationManager;

	/**
	 * The document currently shown
	 */
	private IPDFDocument document;

	/**
	 * Handler for requests to open files
	 */
	private IPDFOpener pdfOpener;
	
	/**
	 * Scroll pane containing the page view
	 */
	protected JScrollPane scrollPane;
	
	/**
	 * Whether scroll events update the page number
	 */
	private boolean ignoreScrollEvents = true;
	
	/**
	 * The outer split pane. This split pane has the split pane of thumbnail and
	 * page panes first, and the comment pane second
	 */
	protected CollapsibleSplitPane outerSplitPane;
	
	/**
	 * The inner split pane. This split pane has thumbnails panes on the left,
	 * the scroll pane with page panes on the right
	 */
	private CollapsibleSplitPane innerSplitPane;
	
	/**
	 * The layer panel for the viewer
	 */
	protected LayerListPanel layerPanel;

	/**
	 * The tag panel for the viewer
	 */
	protected TagsPanel tagPanel;

	/**
	 * The bookmark panel for the viewer
	 */
	protected BookmarkTreePanel bookmarkPanel;

	/**
	 * The destination panel for the viewer
	 */
	protected DestinationsPanel destinationPanel;
	
	/**
	 * The host of toggle buttons for left side panes
	 */
	protected SidePaneToolBar sideHost;
	
	/**
	 * The manager of page locations for back and forward navigation.
	 */
	private LocationHistoryImpl locationHistory;

	/**
	 * This is the handler of window events from the document portfolio
	 */
	protected IWindowHandler windowHandler;

	/**
	 * Panel of cards to select the page pane to show in the split left pane
	 */
	protected JPanel panelCards;

	/**
	 * The top toolbar for the viewer
	 */
	private PDFToolbar toolbar = null;

	/**
	 * The select & hand toolbar for the viewer
	 */
	protected SelectToolbar selectToolbar = null;

	/**
	 * The secondary window pop-up menu
	 */
	protected JPopupMenu popupMenu;

	/**
	 * Default print settings
	 */
	private PrintSettings printSettings = new PrintSettings(true, true, false, false);

	/**
	 * The left thumbnail pane for the viewer
	 */
	protected ThumbnailsPanel thumbnailPanel;

	/**
	 * The comment pane
	 */
	protected CommentTreePanel commentPanel;

	/**
	 * The attachment pane
	 */
	protected AttachmentListPanel attachmentPanel;

	/**
	 * The page view panel
	 */
	protected PageViewPanel pageViewPanel;
	
	/**
	 * The signature pane
	 */
	protected SignatureTreePanel signaturePanel;

	/**
	 * Root pane holding the page views
	 */
	protected JRootPane pageRootPane;

	/**
	 * Buttongroup for the toolbar items (mag, hand, select, loupe)
	 */
	protected ButtonGroup toolbarButtonGroup;

	/**
	 * Rootpane for the comment pane.
	 */
	private JRootPane commentRootPane;

	/**
	 * The current rotation mode
	 */
	private int rotation = 0;

	/**
	 * Whether page colors are inverted
	 */
	protected boolean invertColors = false;

	/**
	 * Start position of a drag event
	 */
	private Point dragStart;

	/**
	 * Hand cursor for dragging
	 */
	private static final Cursor handCursor = FontSizeUtil.createCursor(new OpenHandIcon(FontSizeUtil.scale(16)), new Point((int) (5 * FontSizeUtil.scale(16) / 16.0), 0));

	/**
	 * Cursor shown while the page is being dragged
	 */
	private static final Cursor magnifyCursor = FontSizeUtil.createCursor(new StairsIcon(FontSizeUtil.scale(16)),
			new Point((int) (5 * FontSizeUtil.scale(16) / 16.0), 0));

	/**
	 * Handler for PDF passwords
	 */
	private IPassword passwordHandler;

	/**
	 * Manager of pages views.
	 */
	protected com.solvalio.pdfViewer.views.PageViewManager viewManager = null;

	/**
	 * Space between pages
	 */
	private static final int pageGap = 5;

	/**
	 * Space between page border and window border.
	 */
	private static final int pageMargin = 5;

	// Commands for action listener
	private static final String printCommand = "print";

	private static final String openCommand = "open";

	private static final String magnifyLessCommand = "magless";

	private static final String magnifyMoreCommand = "magmore";

	private static final String magnifyRectCommand = "magrect";

	private static final String setPageCommand = "setpage";

	private static final String pageMoreCommand = "pagemore";

	private static final String pageLessCommand = "pageless";

	private static final String pageLastCommand = "pagelast";

	private static final String pageFirstCommand = "pagefirst";

	private static final String prevViewCommand = "prevview";

	private static final String nextViewCommand = "nextview";

	private static final String rotateCcwCommand = "rotateccw";

	private static final String rotateCwCommand = "rotatecw";

	private static final String searchTextCommand = "searchtext";

	private static final String quickSearchCommand = "quicksearch";

	private static final String snapshotCommand = "snapshot";

	protected static final String loupeCommand = "loupe";

	private static final String panAndZoomCommand = "panandzoom";

	protected static final String startSelectCommand = "StartSelect";

	protected static final String stopSelectCommand = "StopSelect";

	/**
	 * Whether or not we record the view to the history
	 */
	private boolean historyRecording = true;
	/**
	 * Scale of the page. Use this value to get the scale
	 */
	private double scale2D;

	/**
	 * Whether or not to display text form fields in highlight mode
	 */
	private boolean fieldsHighlight = true;

	/**
	 * This is the split visibility policy that follows the PDF document page
	 * mode policy
	 */
	public static final int SPLITPOLICY_USEDOCUMENTPAGEMODE = 0;

	/**
	 * This is the split visibility policy that keeps the split pane hidden
	 */
	public static final int SPLITPOLICY_NEVER_VISIBLE = 1;

	/**
	 * The split visibility policy. Set this to control if the split pane should
	 * follow a policy. The default policy follows the document page mode value
	 */
	private int splitPolicy = 0;

	/**
	 * Controller for the advanced text search.
	 */
	protected SearchDialog2 textSearchController;

	/**
	 * Tool for selecting text.
	 */
	protected SelectTextTool selectTextTool;

	/**
	 * Tool for selecting a magnification rectangle.
	 */
	protected MagnifyRectTool magRectTool;

	private LoupeTool loupeTool;

	private AnnotationController panAndZoomTool;

	/**
	 * Whether comment components are visible (comments, etc)
	 */
	protected boolean commentComponentsVisible = true;

	/**
	 * Handler for snapshot operations.
	 */
	private ISnapshotHandler snapshotHandler;

	private InitialViewSettings initialViewSettings = new InitialViewSettings();

	private IWatermark watermark = null;

	private ISubmitActionEmailHandler submitEmailHandler;

	private IEmailHandler emailHandler;

	protected List<HistoryListener> historyListeners;

	/**
	 * RootPane to be used for transient components so they don't interfere with
	 * key bindings
	 */
	protected JRootPane contentRootPane;

	/**
	 * Controls the display and interaction with a portfolio
	 */
	protected PortfolioHandler portfolioHandler;
	
	/**
	 * Width of the vertical scrollbar
	 */
	private double scrollBarWidth = 17.0;

	/**
	 * Keeps track of scroll positions
	 */
	private PageScrollTracker scrollTracker = null;

	public static final int ZOOMMODE_NORMAL = 0;

	public static final int ZOOMMODE_FITPAGE = 1;

	public static final int ZOOMMODE_FITWIDTH = 2;

	/**
	 * The current zoom mode
	 */
	private int zoomMode = ZOOMMODE_FITWIDTH;

	protected static final String actualSizeCommand = "actualsize";

	protected static final String fitPageCommand = "fitpage";

	protected static final String fitWidthCommand = "fitwidth";

	/**
	 * Format of the values in the magnification list
	 */
	private static final DecimalFormat magnifyFormat;

	public static final int PAGEMODE_CONTINUOUS = 0;

	public static final int PAGEMODE_SINGLEPAGE = 1;

	public static final int PAGEMODE_FACING = 2;

	public static final int PAGEMODE_FACING_CONTINUOUS = 3;

	public static final int PAGEMODE_COVER = 4;

	public static final int PAGEMODE_COVER_CONTINUOUS = 5;

	/**
	 * Set while the mouse wheel has just turned a page
	 */
	private boolean wheelCooldown = false;

	/**
	 * Clears the wheel cooldown after a short delay
	 */
	private Timer wheelTimer = new Timer(150, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			wheelCooldown = false;
		}
	});

	/**
	 * The current page layout mode
	 */
	private PageLayoutBase pageLayout = new ContinuousMode();

	/**
	 * Whether pages are loaded incrementally
	 */
	private boolean incrementalLoad = true;

	/**
	 * Re-applies fit zoom modes when the scroll pane is resized
	 */
	private ComponentListener resizeListener = new ComponentAdapter() {
		public void componentResized(ComponentEvent e) {
			// Fit modes re-fit on resize. History is off so a window resize adds no entry.
			setHistoryRecording(false);
			PDFViewerBean.this.componentResized(e);
			setHistoryRecording(true);
		}
	};

	/**
	 * Refreshes the views when a layer changes
	 */
	protected LayerListener layerListener = new LayerListener() {
		public void stateChanged(Layer layer, boolean visible) {
			refreshPageViews();
			pageRootPane.repaint();
			layerPanel.setLayerSelected(layer, visible);
			// A layer change affects every page, so every thumbnail and pan-and-zoom view is
			// refreshed.
			for (int i = 0; i < getDocument().getPageCount(); i++) {
				thumbnailPanel.refreshPage(null, i);
				refreshPanAndZoomTool(i);
			}
		}

		public void propertyChanged(Layer layer) {
			try {
				((PDFDocumentImpl) getDocument()).updateLayer(layer);
				((LayerListPanel) getLayerPanel()).updateLayer(layer);
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Keeps the back and forward buttons in sync with the history
	 */
	private HistoryListener historyListener = new HistoryListener() {
		public void locationChanged(PDFViewerBean bean, boolean sourceDocumentHistory) {
			updateLocationHistoryComponents();
		}

		public void afterDocumentSet(PDFViewerBean bean) {
			updateLocationHistoryComponents();
		}

		public void previousDocument(PDFViewerBean bean) {
		}

		public void nextDocument(PDFViewerBean bean) {
		}

		public void beforeDocumentSet(PDFViewerBean bean) {
		}
	};

	/**
	 * Saves the zoom history after the mouse wheel stopped zooming
	 */
	private Timer wheelHistoryTimer;

	/**
	 * Magnifications closer than this are treated as equal
	 */
	private static double magnifyTolerance;

	/**
	 * The quick search bar
	 */
	private SearchBarController searchPanel = null;

	static {
		// The tracker sends the viewer's own command strings, as actionPerformed compares
		// commands with ==.
		PageScrollTracker.pageLessCommand = pageLessCommand;
		PageScrollTracker.pageMoreCommand = pageMoreCommand;
		magnifyFormat = new DecimalFormat("##.#");
		JavaScriptSettings.setJSEnabler(new DefaultJSEnabler());
		JavaScriptSettings.setAllowPopups(true);
		JavaScriptSettings.setSilenceErrors(false);
		magnifyTolerance = 0.05;
	}

	protected BookmarkSelectionListener createBookmarkSelectionListener() {
		return new BookmarkSelectionListener();
	}

	/**
	 * Build a jPDFViewer bean.
	 */
	public PDFViewerBean() {
		// Construction order matters. Panels must exist before createPanels wires their close
		// buttons, and the history listener list must exist before addHistoryListener.
		super();

		// Creating the components and laying it out
		passwordHandler = this;

		pdfOpener = this;

		windowHandler = createWindowHandler();

		// Transient components go in this separate root pane so they do not interfere with key
		// bindings.
		contentRootPane = new JRootPane();
		ClientProps.setTransientRootPane(this, contentRootPane);
		contentRootPane.getContentPane().setLayout(new BorderLayout());

		this.setLayout(new BorderLayout());
		this.setBorder(new LineBorder(Color.gray, 1));
		this.setPreferredSize(new Dimension(800, 600));

		// Root pane for the pages
		pageRootPane = new ViewerRootPane();
		// Page views go in the root pane's content pane with continuous flow layout by default,
		// pageGap between pages and pageMargin around them.
		pageRootPane.getContentPane().setLayout(new PageFlowLayout(0, pageGap, pageMargin));

		// ensure annotation manager is loaded early
		this.getAnnotationManager();

		// The form field components commit what the user types or ticks through this handler.
		ViewerSettings.setAnnotationHandler(this, new FieldEditHandler());

		pageRootPane.getContentPane().setCursor(handCursor);
		pageRootPane.getContentPane().addMouseListener(mouseListener);
		pageRootPane.getContentPane().addMouseMotionListener(mouseDragListener);
		pageRootPane.getContentPane().addKeyListener(this);

		// The scroll pane for all pages
		scrollPane = new JScrollPane(pageRootPane);

		scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
		scrollPane.getHorizontalScrollBar().addAdjustmentListener(adjustmentListener);
		scrollPane.getVerticalScrollBar().addAdjustmentListener(adjustmentListener);
		scrollPane.setMinimumSize(new Dimension(25, 25));
		scrollPane.addComponentListener(resizeListener);

		// The main toolbar
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		getToolbar().add(getSelectToolbar());

		panel.add(getToolbar(), BorderLayout.NORTH);

		// The page field shows labels but stores 0-based indexes, through pageNumberFormatter.
		getToolbar().getjtfPage().setFormatterFactory(new DefaultFormatterFactory(pageNumberFormatter));
		getToolbar().getjtfPage().addPropertyChangeListener("value", propertyListener);

		updateToolbars();

		// These buttons share one group, so only one tool is selected at a time.
		getToolbarButtonGroup().add(getToolbar().getJbMagRect());
		getToolbarButtonGroup().add(getSelectToolbar().getjbHand());
		getToolbarButtonGroup().add(getSelectToolbar().getjbSelect());
		getToolbarButtonGroup().add(getSelectToolbar().getJbSnapShot());
		getToolbarButtonGroup().add(getToolbar().getjbLoupe());

		contentRootPane.getContentPane().add(panel, BorderLayout.NORTH);

		ToolGlassPane glassPane = new ToolGlassPane(this);
		pageRootPane.setGlassPane(glassPane);

		// Toggle bar for the side panes
		sideHost = new SidePaneToolBar(this);

		sideHost.setVisible(false);
		contentRootPane.getContentPane().add(sideHost, BorderLayout.WEST);

		// The cards for the left pane
		panelCards = new JPanel();

		panelCards.setLayout(new CardLayout());

		thumbnailPanel = (ThumbnailsPanel) createThumbPane();
		panelCards.add(thumbnailPanel, "Pages");

		bookmarkPanel = createBookmarkPane();
		bookmarkPanel.setToolTipDisplay(true);

		panelCards.add(bookmarkPanel, "Bookmarks");

		panelCards.add((LayerListPanel) getLayerPanel(), "Layers");

		panelCards.add((AttachmentListPanel) getAttachmentPanel(), "Attachments");

		panelCards.add((SignatureTreePanel) getSignaturePanel(), "Signatures");

		panelCards.add((Component) getTagPanel(), "Tags");

		destinationPanel = createDestinationPane();
		panelCards.add(destinationPanel, "Destinations");

		// The wheel listener sits on the page root pane, so mouseWheelEvent must forward ordinary
		// scrolls to the scroll pane itself.
		pageRootPane.addMouseWheelListener(wheelListener);

		// Inner split pane - thumbnails with cards on left, page views on right
		innerSplitPane = new CollapsibleSplitPane(JSplitPane.HORIZONTAL_SPLIT);

		innerSplitPane.setLeftComponent(panelCards);

		JPanel panel1 = new JPanel(new BorderLayout());
		panel1.add(scrollPane);
		innerSplitPane.setRightComponent(panel1);
		// Resize weight 0 keeps the left pane's width fixed, and extra width goes to the pages.
		innerSplitPane.setResizeWeight(0.0);
		innerSplitPane.addPropertyChangeListener("dividerLocation", propertyListener);

		// Outer split pane - nested split with the comment pane
		outerSplitPane = new CollapsibleSplitPane(JSplitPane.VERTICAL_SPLIT);

		initCommentPane();

		outerSplitPane.setLeftComponent(innerSplitPane);
		commentRootPane = new JRootPane();
		commentRootPane.getContentPane().add(commentPanel);
		outerSplitPane.setRightComponent(commentRootPane);
		// The comment pane gets a quarter of any height change.
		outerSplitPane.setResizeWeight(0.75);
		innerSplitPane.setLeftVisible(false);
		outerSplitPane.setRightVisible(false);

		contentRootPane.getContentPane().add(outerSplitPane, BorderLayout.CENTER);
		this.add(contentRootPane, BorderLayout.CENTER);

		snapshotHandler = new DefaultSnapshotHandler();

		// Add the close listeners to the panels in this viewer
		createPanels();

		// A single 150 ms delay per wheel page turn, not a repeating tick.
		wheelTimer.setRepeats(false);

		// A true value for the default-cursor key replaces the hand cursor with the default one.
		// Any other value restores the hand.
		this.addPropertyChangeListener(ClientProps.getDefaultCursorKey().toString(), new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (PdfUtil.toBoolean(evt.getNewValue(), false)) {
					pageRootPane.getContentPane().setCursor(Cursor.getDefaultCursor());
				} else {
					pageRootPane.getContentPane().setCursor(handCursor);
				}
			}
		});

		// When a tool ends, in-place editors among the selected annotations stop editing.
		addPropertyChangeListener(ClientProps.getToolActiveKey().toString(), new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (PdfUtil.toBoolean(evt.getNewValue(), false)) {
					return;
				}

				for (int i = 0; i < getAnnotationManager().getSelectedComponents().size(); ++i) {
					SelectableAnnotationComponent comp = (SelectableAnnotationComponent) getAnnotationManager().getSelectedComponents().get(i);
					if (comp instanceof FormFieldEditor) {
						((FormFieldEditor) comp).setEditing(false);
					}
				}

			}
		});

		historyListeners = new ArrayList<HistoryListener>();
		addHistoryListener(historyListener);

		viewManager = com.solvalio.pdfViewer.views.PageViewManager.create();

		ClientProps.setViewManager(this, viewManager);

		// Debug window for the location history
		if ("true".equals(System.getProperty("solvalio.debug.locationhistory"))) {
			new HistoryDialog(this);
		}
		
		// Measured after construction so touch mode can size the scroll bars from the real width.
		scrollBarWidth = getScrollPane().getVerticalScrollBar().getPreferredSize().getWidth();
		scrollTracker = new PageScrollTracker(this);
		
		ClientProps.setAnnotationSettings(this, new AnnotationSettings());
	}

	protected IWindowHandler createWindowHandler() {
		return new IWindowHandler() {
			public void openDoc(PDFSource source) throws PDFException {
				PDFViewerBean.this.loadPDF(source);
			}

			public void closeDoc(boolean b) {
				PDFViewerBean.this.setDocument(null);
			}
		};
	}

	private void createPanels() {
		// Every left pane's close button collapses the whole left split. The comment pane uses its
		// own command.
		thumbnailPanel.getToolbar().getCloseButton().setActionCommand("HideLeftPanes");
		thumbnailPanel.getToolbar().getCloseButton().addActionListener(this);

		bookmarkPanel.getToolbar().getCloseButton().setActionCommand("HideLeftPanes");
		bookmarkPanel.getToolbar().getCloseButton().addActionListener(this);

		attachmentPanel.getToolbar().getCloseButton().setActionCommand("HideLeftPanes");
		attachmentPanel.getToolbar().getCloseButton().addActionListener(this);

		layerPanel.getToolbar().getCloseButton().setActionCommand("HideLeftPanes");
		layerPanel.getToolbar().getCloseButton().addActionListener(this);

		signaturePanel.getToolbar().getCloseButton().setActionCommand("HideLeftPanes");
		signaturePanel.getToolbar().getCloseButton().addActionListener(this);

		destinationPanel.getToolbar().getCloseButton().setActionCommand("HideLeftPanes");
		destinationPanel.getToolbar().getCloseButton().addActionListener(this);

		commentPanel.getToolbar().getCloseButton().setActionCommand("HideAnnotPane");
		commentPanel.getToolbar().getCloseButton().addActionListener(this);
		
		tagPanel.getToolbar().getCloseButton().setActionCommand("HideLeftPanes");
		tagPanel.getToolbar().getCloseButton().addActionListener(this);

	}

	/**
	 * Set a document to display. A null document will clear the display.
	 * 
	 * @param document
	 *            Document to set
	 */
	public void setDocument(IPDFDocument document) {
		setDocument(document, true);
	}

	protected void setDocument(final IPDFDocument document, final boolean recordHistory) {
		// All document changes happen on the event thread. Off that thread the call blocks until
		// done. Any exception there is only logged, so the caller gets no error.
		if (SwingUtilities.isEventDispatchThread()) {
			applyDocument(document, recordHistory);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						applyDocument(document, recordHistory);
					}
				});
			} catch (Throwable t) {
				LicenseValidator.printStackTraceIfDebug(t);
			}
		}
	}

	/**
	 * This creates all the pages views and getting all of the comments in the
	 * pages and putting them into the comment panel
	 * 
	 * @param document
	 */
	private void createPageViews(IPDFDocument document) {
		((AnnotationSelectionManager) this.getAnnotationManager()).resetComponents();

		Container contentPane = pageRootPane.getContentPane();

		for (int i = 0; i < document.getPageCount(); i++) {
			PageView view = createPageView(document.getIPage(i));
			
			// A view's rotation is the viewer rotation plus the page's own rotation.
			view.setRotation(Math.toRadians(this.rotation + view.getPageRotation()));
			view.setInvertColorsMode(invertColors);
			view.addMouseListener(mouseListener);
			view.addMouseMotionListener(mouseDragListener);
			contentPane.add(view);
			// Without incremental loading every page loads here, which can be slow for long
			// documents.
			if (!incrementalLoad) {
				view.loadAnnotations();
			}
			// Paged modes start with every view hidden. The page layout shows only the current one
			// or two.
			if (pageLayout.getPageMode() == PAGEMODE_SINGLEPAGE
					|| pageLayout.getPageMode() == PAGEMODE_FACING
					|| pageLayout.getPageMode() == PAGEMODE_COVER) {
				view.setVisible(false);
			}
		}

		// Deferred so the loader starts after this document switch has finished.
		if (incrementalLoad) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					IncrementalLoader.start(PDFViewerBean.this);
				}
			});
		} else {
			// load comments
			CommentTreePanel commentPanelRef = (CommentTreePanel) getCommentPanel();
			commentPanelRef.setDocument(document, null);
			commentPanelRef.setActive(commentPanelRef.resolveActive(!commentPanelRef.isCommentsEmpty()));
		}
	}

	/**
	 * Completes the steps for loading a document. A null document clears the
	 * viewer.
	 */
	private void applyDocument(IPDFDocument newDocument, boolean recordHistory) {

		// Listeners are told before anything changes, so they still see the outgoing document.
		notifyBeforeDocumentSet();

		if (document != null) {
			document.removeDocumentListener(this);
		}

		// LOCATION_KEY is a one-shot request. It is cleared once used so the next load starts
		// fresh. When it is absent, ALTERNATES_KEY names are searched for a stored location.
		ViewLocation locationDest = (ViewLocation) getClientProperty(ViewLocation.LOCATION_KEY);

		// If no location has been set, check for an alternate document
		if (locationDest != null || (locationDest = ViewLocation.find(this, newDocument, (String[]) getClientProperty(ViewLocation.ALTERNATES_KEY))) != null) {
			applyPageLayout(locationDest.getPageLayout());

			// make sure the location is not used for a subsequent load
			putClientProperty(ViewLocation.LOCATION_KEY, null);
		}

		// Each document gets a fresh history. Recording is off for the whole load so the many
		// intermediate page and scale changes do not create entries. The caller's setting is
		// restored near the end.
		locationHistory = new LocationHistoryImpl();
		boolean historyWasRecording = historyRecording;
		setHistoryRecording(false);

		// Close actions run against the outgoing document, so this must happen before the document
		// field is replaced.
		if (document != null && document.getPageCount() > 0) {
			runPageCloseActions(getVisiblePageNumber() - 1);
		}

		document = newDocument;
		
		if (locationDest != null) {
			rotation = locationDest.getRotation();
		} else {
			rotation = 0;
		}

		// The loupe and pan-and-zoom tools hold page views that are about to be removed.
		// Pan-and-zoom is switched off by clicking its button so the button and the tool stay in
		// sync.
		AnnotationTool selectMode = ((ToolGlassPane) getRootPane().getGlassPane()).getTool();
		if (selectMode != null && selectMode instanceof LoupeTool) {
			((LoupeTool) selectMode).deactivate();
		}
		if (getPanAndZoomTool().isActive()) {
			getToolbar().getjbPanAndZoom().doClick();
		}
		viewManager.clearSelection(PDFViewerBean.this);
		// Clearing the page field makes getPageNumber return 0. The setPage calls below then treat
		// the new document as never shown and run its page open actions.
		pageRootPane.getContentPane().removeAll();
		getToolbar().getjtfPage().setValue(null);
		validate();

		// The document's own page layout is used only for an ordinary load. A stored location
		// already set the layout, and history navigation keeps the current one.
		if (locationDest == null && newDocument != null && recordHistory) {
			applyPageLayout(newDocument.getPageLayout());
		}

		if (textSearchController != null) {
			textSearchController.documentChanged(newDocument);
		}

		sideHost.getCommentsButton().setSelected(getCommentPanel().isPaneSelected());

		sideHost.clearSelection();

		if (portfolioHandler != null) {
			portfolioHandler.close();
			portfolioHandler = null;
		}

		if (document != null) {
			document.addDocumentListener(this);

			// Document scripts run now if a script handler exists. Otherwise the viewer registers
			// as listener so that javaScriptEnabled can run them once scripting is turned on.
			if (((PDFDocumentImpl) document).getJavaScriptHandler() != null) {
				// run document level scripts
				((PDFDocumentImpl) document).getJavaScriptHandler().runDocumentScripts(this);
			} else {
				((PDFDocumentImpl) document).setJavaScriptListener(this);
			}

			// Set before page views are created so every view draws it.
			if (watermark != null) {
				document.setWatermark(watermark);
			}

			refreshLayerPanel();

			thumbnailPanel.loadDocument(document);

			refreshAttachmentPane();
			refreshBookmarkPane();
			refreshSignaturePane();
			refreshDestinationPane();
			refreshTagPane();

			// Side panes are chosen before page views exist. The page views are created and scaled
			// after it.
			applyPageMode(locationDest);

			createPageViews(document);

			((AttachmentListPanel) getAttachmentPanel()).refreshFileList();

			validate();

			// Another one-shot client property: a stored split state is restored once and removed.
			SplitState pageFitView = (SplitState) getClientProperty("ToolChestSplitKey");
			if (pageFitView != null) {
				pageFitView.getSplit().restore(pageFitView.getLocation());
				pageFitView.getSplit().setExpanded(true);
				putClientProperty("ToolChestSplitKey", null);
			}

			// Navigation order: a stored location goes to its page and applies its zoom, a normal
			// load applies the initial view settings, and history navigation starts on page 1.
			if (locationDest != null && locationDest.getGotoAction() != null) {
				setPage(locationDest.getGotoAction().getPageNumber());
				handleAction(locationDest.getGotoAction());
			} else if (recordHistory) {
				applyInitialView();
			} else {
				setPage(1);
			}
			updatePageLabel();

			// Recording is restored before the initial entry is saved, so a load with recording on
			// always starts with one history entry.
			setHistoryRecording(historyWasRecording);
			
			if (historyWasRecording) {
				saveHistory(false);
			}

			prepareTextSelection();
			
			if (((PDFDocumentImpl) document).isPortfolio()) {
				showPortfolio();
			}
				
		} else {
			// A null document hides the side panes, empties every panel and the annotation
			// manager, and still notifies listeners below.
			setSplitVisible(false);
			setSplitOpen(false);
					
			thumbnailPanel.clearThumbnails();
			commentPanel.clearComments();
			attachmentPanel.clearRows();
			signaturePanel.clearSignatures();
			bookmarkPanel.clear();
			layerPanel.clearLayers();
			destinationPanel.clear();
			tagPanel.refresh();

			((AnnotationSelectionManager) this.getAnnotationManager()).resetComponents();
			
			setHistoryRecording(historyWasRecording);
			PopupMenu.reset();
		}

		notifyAfterDocumentSet();
	}

	protected void showPortfolio() {
		try {
			portfolioHandler = new PortfolioHandler(this);

			portfolioHandler.show();
		} catch (PDFException e) {
			LicenseValidator.printStackTraceIfDebug(e);
			showError("An error occurred reading the document portfolio information.", e);
		}
	}

	public void setCommentComponentsVisible(boolean commentComponentsVisible) {
		if (this.commentComponentsVisible == commentComponentsVisible) {
			return;
		}

		this.commentComponentsVisible = commentComponentsVisible;
		// This is a class-level render setting, not one tied to this viewer.
		PDFRenderHints.setRenderComments(commentComponentsVisible);

		for (int pageNumber = 1; pageNumber <= getPageCount(); pageNumber++) {
			((PageView) getPageView(pageNumber)).setComponentsVisible(commentComponentsVisible);
			thumbnailPanel.refreshPage(document.getIPage(pageNumber - 1), pageNumber - 1);
			refreshPanAndZoomTool(pageNumber - 1);
		}
	}

	public boolean isCommentComponentsVisible() {
		return commentComponentsVisible;
	}

	private void updatePageLabel() {
		String text = "";
		if (document != null) {
			// When the page has a label, the field shows it, so the physical number goes in front.
			// Example: "3 of 10".
			if (DocumentUtil.getPageLabel((PDFDocumentImpl) getDocument(), getPageNumber() - 1) != null) {
				text += getPageNumber() + " ";
			}
			text += Localization.messages.getString("of") + " " + document.getPageCount();
		}

		getToolbar().getjlTotalPages().setText(text);

		// The label changes size, so the toolbar has to be laid out again
		getToolbar().revalidate();
		getToolbar().repaint();
	}

	void refreshLayerPanel() {
		LayerListPanel layerPanelTemp = (LayerListPanel) getLayerPanel();
		layerPanelTemp.getCheckBoxPanel().removeAll();

		for (int i = 0; i < document.getLayerCount(); i++) {
			Layer layer = document.getLayer(i);
			layerPanelTemp.addLayer(layer);
			layer.addLayerListener(layerListener);
		}

		layerPanelTemp.getCheckBoxPanel().revalidate();
		layerPanelTemp.getCheckBoxPanel().repaint();

		boolean activate = layerPanelTemp.resolveActive(document.getLayerCount() > 0);
		layerPanelTemp.setActive(activate);
	}

	/**
	 * Reload the comments of the document into the comment panel
	 * 
	 * @param progressDialog
	 *            progress to report to, may be null
	 */
	private void refreshComments(ProgressReporter progressDialog) {
		commentPanel.setDocument(document, null);
		refreshCommentPanel();
	}

	/**
	 * Set the comment panel active if it has comments
	 */
	private void refreshCommentPanel() {
		if (commentPanel.resolveActive(!commentPanel.isCommentsEmpty())) {
			commentPanel.setActive(true);
			// The comment toggle is only updated while the comment pane is open.
			if (outerSplitPane.isRightVisible()) {
				sideHost.getCommentsButton().setSelected(commentPanel.isPaneSelected());
			}
		} else {
			commentPanel.setActive(false);
		}
	}

	private void refreshAttachmentPane() {
		attachmentPanel.loadDocument(document);
		updateAttachmentActive();
	}

	/**
	 * Set the attachment panel active if it has files
	 */
	private void updateAttachmentActive() {
		boolean activate = attachmentPanel.resolveActive(!attachmentPanel.isTableEmpty());
		attachmentPanel.setActive(activate);
	}

	private void refreshSignaturePane() {
		signaturePanel.loadSignatures(document);
		updateSignatureActive();
	}

	/**
	 * Set the signature panel active if it has signature fields
	 */
	private void updateSignatureActive() {
		boolean activate = signaturePanel.resolveActive(!signaturePanel.isNoSignatures());
		signaturePanel.setActive(activate);
	}

	private void refreshBookmarkPane() {
		bookmarkPanel.setDocument(document);
		refreshBookmarkActive();
	}

	/**
	 * Set the bookmark panel active if it has bookmarks
	 */
	private void refreshBookmarkActive() {
		boolean activate = bookmarkPanel.resolveActive(!bookmarkPanel.isTreeEmpty());
		bookmarkPanel.setActive(activate);
	}

	private void refreshDestinationPane() {
		destinationPanel.setDocument((PDFDocumentImpl) document);
		updateDestinationActive();
	}

	/**
	 * Shows the structure tree of the document in the tags pane, active when the document has one
	 */
	private void refreshTagPane() {
		tagPanel.refresh();
		boolean activate = false;
		try {
			activate = tagPanel.resolveActive(((PDFDocumentImpl) document).getCatalog().get("StructTreeRoot") != null);
		} catch (PDFException e) {
			e.printStackTrace();
		}
		tagPanel.setActive(activate);
	}

	private void updateDestinationActive() {
		boolean activate = destinationPanel.resolveActive(!destinationPanel.isEmpty());
		destinationPanel.setActive(activate);
	}

	private void applyPageMode(ViewLocation history) {
		if (splitPolicy == SPLITPOLICY_NEVER_VISIBLE) {
			setSplitVisible(false);
			setSplitOpen(false);
		} else {
			// Get the page mode of the document, if empty or overridden
			// use the initial view settings
			String pageMode = document.getPageMode();
			if (PdfUtil.isEmpty((Object) pageMode) || initialViewSettings.isOverridePageMode()) {
				pageMode = initialViewSettings.getPageMode();
				if (PdfUtil.isEmpty((Object) pageMode)) {
					pageMode = "UseThumbs";
				}
			}

			if (history != null) {
				pageMode = history.getPageMode();
			}

			// Show the matching left pane or hide the split pane
			if (PdfUtil.isEqual(pageMode, "UseNone")) {
				setSplitVisible(true);
				setSplitOpen(false);
			} else if (PdfUtil.isEqual(pageMode, "UseOutlines")) {
				if (bookmarkPanel.getParent() != null) {
					if (bookmarkPanel.getActivePolicy() != 2) {
						getBookmarkPanel().setPaneVisible(true);
					}
				} else {
					if (getThumbnailPanel().getActivePolicy() != 2) {
						getThumbnailPanel().setPaneVisible(true);
					}
				}
			} else if (PdfUtil.isEqual(pageMode, "UseThumbs")) {
				if (getThumbnailPanel().getActivePolicy() != 2) {
					getThumbnailPanel().setPaneVisible(true);
				}
			} else if (PdfUtil.isEqual(pageMode, "UseAttachments")) {
				if (getAttachmentPanel().getActivePolicy() != 2) {
					getAttachmentPanel().setPaneVisible(true);
				}
			} else if (PdfUtil.isEqual(pageMode, "FullScreen")) {
				enterFullScreenMode();
			} else {
				if (getThumbnailPanel().getActivePolicy() != 2) {
					getThumbnailPanel().setPaneVisible(true);
				}
			}
		}
	}

	/**
	 * Enter full screen mode. Overriding this method can provide an alternative
	 * to full screen mode.
	 */
	protected void enterFullScreenMode() {
		setSplitVisible(true);
		setSplitOpen(false);
	}

	/**
	 * Take an action from a bookmark, hotspot, etc
	 * 
	 * @param action
	 *            The action to activate
	 */
	@Override
	public void handleAction(Action action) {
		executeAction(action, true);
	}

	void executeAction(Action action, boolean bConfirm) {
		if (action instanceof GotoPageAction) {
			GotoPageAction gotoAction = (GotoPageAction) action;

			// A named destination is resolved through the document. If it cannot be found, the
			// action is dropped silently.
			if (!PdfUtil.isEmpty((Object) gotoAction.getDestinationName())) {
				NamedDestination destination = null;

				try {
					destination = ((PDFDocumentImpl) getDocument()).getDestination(gotoAction.getDestinationName());
				} catch (Exception e) {
					LicenseValidator.printStackTraceIfDebug(e);
				}

				if (destination == null) {
					return;
				} else {
					gotoAction = new GotoPageAction(destination.getPage());
					ActionConverter.applyDestination(gotoAction, destination);
				}
			}

			int pageNum = gotoAction.getPageNumber();
			int y = gotoAction.getY();
			int x = gotoAction.getX();
			int zoomMode = gotoAction.getZoomMode();
			// Action scales are fractions (1.0 = 100%); the viewer uses percentages.
			double scale = (gotoAction.getScale()) * 100.0;

			// A page index of -1 gives 0 here, and such actions are ignored.
			if (pageNum != 0) {
				// Zoom code 4 applies the stored scale, 1 or 3 fit the page, and 2 fits the width.
				// Any other code keeps the current zoom, and so does code 4 without a scale (a
				// destination /XYZ whose zoom is null or 0).
				if (zoomMode == 4 && scale > 0) {
					this.zoomMode = ZOOMMODE_NORMAL;
					setScale2D(scale);
				} else if ((zoomMode == 1) || (zoomMode == 3)) {
					this.zoomMode = ZOOMMODE_FITPAGE;
					if (document != null && document.getPageCount() > 0) {
						setScale2D(pageLayout.getFitZoom(this, 0));
					}

				} else if (zoomMode == 2) {
					this.zoomMode = ZOOMMODE_FITWIDTH;
					if (document != null && document.getPageCount() > 0) {
						setScale2D(pageLayout.getFitZoom(this, 0));
					}

				}

				// The page is gone to once the zoom is set, so its place is taken in the layout of
				// the new zoom.
				setPage(pageNum);
				// A negative y is raised to 0 so the target is never above the page.
				scrollToPoint(pageNum, x, Math.max(0, y));
			}
		} else if (action instanceof GotoPageRemoteAction) {
			try {
				GotoPageRemoteAction gotoRemote = (GotoPageRemoteAction) action;
				// Relative file names are resolved against the folder of the current document's
				// source.
				String fileName = FileUtil.resolvePath(gotoRemote.getFileName(), FileUtil.getBasePath(document.getPDFSource()));

				if (BookmarkTreePanel.getDocumentOpener() != null) {
					BookmarkTreePanel.getDocumentOpener().openRemote(this, fileName, gotoRemote.getDestinationName(), gotoRemote.getPageNumber(), gotoRemote.isNewWindow());
				} else {
					setHistoryRecording(false);
					loadPDF(fileName);
					setHistoryRecording(true);
					if (!PdfUtil.isEmpty((Object) gotoRemote.getDestinationName())) {
						NamedDestination destination = ((PDFDocumentImpl) getDocument()).getDestination(gotoRemote.getDestinationName());

						if (destination != null) {
							GotoPageAction goToFromDestination = new GotoPageAction(destination.getPage());
							ActionConverter.applyDestination(goToFromDestination, destination);
							handleAction(goToFromDestination);
						}
					} else if (gotoRemote.getPageNumber() != -1) {
						setPage(gotoRemote.getPageNumber());
					}
				}
			} catch (Exception e) {
				showError(action.getActionTypeDesc(), e);
			}
		} else if (action instanceof URLAction) {
			String urlRef = ((URLAction) action).getURL();

			if (!PdfUtil.isEmpty((Object) urlRef) && confirmUrlAccess(bConfirm, urlRef)) {
				try {
					// PDF links go to the document opener when one is set. If that fails, the link
					// opens in the system browser.
					if (urlRef.toLowerCase().endsWith(".pdf") && BookmarkTreePanel.getDocumentOpener() != null) {
						try {
							BookmarkTreePanel.getDocumentOpener().openURL(this, new URL(urlRef));
						} catch (Exception e) {
							// fall back to opening the URL directly
							if (LicenseValidator.isDebugMode()) {
								e.printStackTrace();
							}
							JavaVersion.browse(urlRef);
						}
					} else {
						JavaVersion.openURL(urlRef, this);
					}
				} catch (Exception x) {
					if (LicenseValidator.isDebugMode()) {
						x.printStackTrace();
					}
					MessageDialog.showErrorWithException(this, action.toString(), x.getMessage(), x);
				}
			}
		} else if (action instanceof LaunchAction) {
			String fileRef = ((LaunchAction) action).getFileName();

			if (!PdfUtil.isEmpty((Object) fileRef) && confirmUrlAccess(bConfirm, fileRef)) {
				try {
					// Launch targets must exist on disk. A missing file becomes a PDFException and
					// shows as an error dialog.
					String fileName = FileUtil.resolvePath(((LaunchAction) action).getFileName(), FileUtil.getBasePath(document.getPDFSource()));

					File file = new File(fileName);
					if (!file.exists()) {
						throw new PDFException("Could not find file: " + file.getPath());
					}
					if (file.getName().toLowerCase().endsWith(".pdf")) {
						if (BookmarkTreePanel.getDocumentOpener() != null) {
							BookmarkTreePanel.getDocumentOpener().openRemote(this, fileName, null, 1, ((LaunchAction) action).isNewWindow());
						} else {
							loadPDF(fileName);
						}
					} else {
						JavaVersion.openFile(file, this);
					}
				} catch (PDFException p) {
					MessageDialog.showErrorWithException(this, action.toString(), p.getMessage(), p);

				} catch (Exception x) {
					x.printStackTrace();
					showError(action.getActionTypeDesc(), x);
				}
			}
		} else if (action instanceof HideShowAction) {
			HideShowAction hiddenAction = (HideShowAction) action;

			Vector targets = hiddenAction.getFields();

			// If the action carries only field names, they are looked up in the form. Names with
			// no field are skipped.
			if (targets == null) {
				targets = new Vector();
				for (int i = 0; i < hiddenAction.getFieldNames().size(); i++) {
					FormField field = getDocument().getAcroForm().getField(hiddenAction.getFieldNames().get(i).toString());

					if (field != null) {
						targets.add(field);
					}
				}

			}

			if (targets != null && targets.size() > 0) {
				try {
					for (int i = 0; i < targets.size(); i++) {
						((FormField) targets.get(i)).setComponentVisible(!hiddenAction.isHide());

						for (int idx = 0; idx < ((FormField) targets.get(i)).getWidgets().size(); idx++) {
							Widget curWidget = ((FormField) targets.get(i)).getWidgets().get(idx);
							// Clearing the no-view flag first lets a show action reveal widgets
							// that were created without a view.
							curWidget.setNoView(false);
							curWidget.setHidden(hiddenAction.isHide());
							if (curWidget.isHidden()) {
								// The annotation manager keeps one entry per hidden component, so
								// adds and removes are guarded against duplicates.
								if (!annotationManager.getHiddenComponents().contains(curWidget.getComponent())) {
									annotationManager.getHiddenComponents().add(curWidget.getComponent());
								}
							} else {
								if (annotationManager.getHiddenComponents().contains(curWidget.getComponent())) {
									annotationManager.getHiddenComponents().remove(curWidget.getComponent());
								}
							}
						}
					}

				} catch (Exception e) {
					MessageDialog.showErrorWithException(this, action.getActionTypeDesc(), Localization.messages.getString("Errorhidingfield"), e);
					LicenseValidator.printStackTraceIfDebug(e);
				}
			} else {
				LicenseValidator.debugLog("Null Field in PDFViewerBean.handleActions: Hide / Show Action");
			}
		} else if (action instanceof ResetForm) {
			AcroForm acro = getDocument().getAcroForm();

			if (acro == null) {
				return;
			}

			try {
				ResetForm resetAction = (ResetForm) action;

				if (resetAction.getFields() != null) {
					// Flag bit 0x1 set means the listed fields are excluded and every other field
					// is reset. With no list, the whole form resets.
					boolean bResetExcept = ((resetAction.getFlags() & 0x1) != 0);
					AcroFormImpl formImpl = (AcroFormImpl) acro;
					formImpl.resetFields(resetAction.getFields(), bResetExcept);
				} else {
					acro.resetFields();
				}
				((SignatureTreePanel) getSignaturePanel()).loadSignatures(getDocument());
			} catch (PDFException p) {
				MessageDialog.showErrorWithException(this, action.toString(), p.getMessage(), p);
				LicenseValidator.printStackTraceIfDebug(p);
			}
		} else if (action instanceof SetOCGState) {
			Vector seqList = ((SetOCGState) action).getSequenceList();
			for (int seqNum = 0; seqNum < seqList.size(); seqNum++) {
				SetOCGState.Sequence sequence = (SetOCGState.Sequence) seqList.get(seqNum);
				Vector groups = sequence.getLayerList();
				for (int groupNum = 0; groupNum < groups.size(); groupNum++) {
					Layer curGroup = (Layer) groups.get(groupNum);
					// Only OFF and TOGGLE are checked. Any other state value turns the layer on.
					if (sequence.getOCGAction() == SetOCGState.OCG_ACTION_OFF) {
						curGroup.setVisible(false);
					} else if (sequence.getOCGAction() == SetOCGState.OCG_ACTION_TOGGLE) {
						curGroup.setVisible(!curGroup.isVisible());
					} else {
						curGroup.setVisible(true);
					}
				}

				// Views are refreshed after each sequence, so later sequences in the same action
				// see earlier changes drawn.
				refreshPageViews();
				pageRootPane.repaint();
			}
		} else if (action instanceof NamedAction) {
			String actionName = ((NamedAction) action).getActionName();
			if ("FirstPage".equalsIgnoreCase(actionName)) {
				setPage(1);
			} else if ("NextPage".equalsIgnoreCase(actionName)) {
				setPage(PdfUtil.toInt((Object) getToolbar().getjtfPage().getText()) + 1);
			} else if ("PrevPage".equalsIgnoreCase(actionName)) {
				setPage(PdfUtil.toInt((Object) getToolbar().getjtfPage().getText()) - 1);
			} else if ("LastPage".equalsIgnoreCase(actionName)) {
				// Uses the number of page views, which matches the page count once views are
				// built.
				setPage(pageRootPane.getContentPane().getComponentCount());
			} else if ("Print".equalsIgnoreCase(actionName)) {
				try {
					print(printSettings);
				} catch (Exception e) {
					showError(Localization.messages.getString("Printing"), e);
				}
			} else if ("Open".equalsIgnoreCase(actionName) && getToolbar().getjbOpen().isVisible()) {
				// Only honoured when the Open button is visible, so documents cannot open files in
				// a viewer that hides it.
				try {
					openFile();
				} catch (PDFException e) {
					showError(Localization.messages.getString("OpeningDocument"), e);
				}
			}
		} else if (action instanceof SubmitFormAction) {
			String urlRef = ((SubmitFormAction) action).getSubmitURL().toString();

			if (!PdfUtil.isEmpty((Object) urlRef) && confirmUrlAccess(bConfirm, urlRef)) {
				try {
					// A wait cursor covers the window during the submit. It is removed after, also
					// when the submit throws a PDFException.
					JRootPane rp = SwingUtilities.getRootPane(this);
					if (rp != null) {
						rp.getGlassPane().setVisible(true);
						rp.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					}
					SubmitHandler.submit((SubmitFormAction) action, getDocument().getAcroForm(), getSubmitController(), getSubmitActionEmailHandler(), PDFViewerBean.getVersion());
				} catch (PDFException e) {
					showError(action.getActionTypeDesc(), e);
				}
				JRootPane rp = SwingUtilities.getRootPane(this);
				if (rp != null) {
					rp.getGlassPane().setVisible(false);
					rp.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		}
	}

	/**
	 * Check if URLs should be followed.
	 * 
	 * @param bConfirm
	 *            Whether the user has to confirm the access
	 * @param urlRef
	 *            URL to access
	 * @return Whether the URL can be accessed
	 */
	private boolean confirmUrlAccess(boolean bConfirm, String urlRef) {
		// With bConfirm false the URL is allowed without asking. handleAction always passes true.
		if (bConfirm) {
			if (MessageDialog.showConfirm(null, Localization.messages.getString(
					"AllowUrlConnect") + "\n" + urlRef, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Set the object to handle email actions for form submissions on this PDF.
	 */
	public void setSubmitActionEmailHandler(ISubmitActionEmailHandler submitEmailHandler) {
		this.submitEmailHandler = submitEmailHandler;
	}

	/**
	 * Returns the object used to handle email actions for form submissions on
	 * this PDF.
	 * 
	 * @return The current handler
	 */
	public ISubmitActionEmailHandler getSubmitActionEmailHandler() {
		return submitEmailHandler;
	}

	public void setEmailHandler(IEmailHandler emailHandler) {
		this.emailHandler = emailHandler;
	}

	public IEmailHandler getEmailHandler() {
		return emailHandler;
	}

	/**
	 * Get the form of the current PDF.
	 * 
	 * @return The AcroForm of the document or null if no document is open.
	 */
	public AcroForm getAcroForm() {
		if (document != null) {
			return document.getAcroForm();
		} else {
			return null;
		}
	}

	public IPDFDocument getDocument() {
		return document;
	}

	/**
	 * Use a PDF file specified by a URL.
	 * 
	 * @param name
	 *            URL of PDF file to load
	 * @exception PDFException
	 *                Thrown if the file cannot be loaded.
	 */
	public void loadPDF(URL name) throws PDFException {
		try {
			ViewerDocument loadedDocument = new ViewerDocument(name, passwordHandler);
			DocumentUtil.setLicenseState((PDFDocumentImpl) loadedDocument, licenseState);
			setDocument(loadedDocument);
		} catch (PDFException e) {
			throw e;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new PDFException(Localization.messages.getString("ErrorloadingPDF") + " " + e.getMessage());
		}
	}

	/**
	 * Use a PDF source
	 * 
	 * @param pdfSource
	 *            The source for the PDF file
	 * @exception PDFException
	 *                Thrown if the file cannot be loaded.
	 */
	public void loadPDF(PDFSource pdfSource) throws PDFException {
		try {
			ViewerDocument loadedDocument = new ViewerDocument(pdfSource, passwordHandler);
			DocumentUtil.setLicenseState((PDFDocumentImpl) loadedDocument, licenseState);
			setDocument(loadedDocument);
		} catch (PDFException e) {
			throw e;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new PDFException(Localization.messages.getString("ErrorloadingPDF") + " " + e.getMessage());
		}
	}
	
	/**
	 * Clears the open document
	 */
	public void clearDocument() {
		setDocument(null);
	}

	/**
	 * Use a PDF file specified by a stream.
	 * 
	 * @param inStream
	 *            The input stream to load the PDF file from
	 * @exception PDFException
	 *                Thrown if the file cannot be loaded.
	 */
	public void loadPDF(InputStream inStream) throws PDFException {
		try {
			ViewerDocument loadedDocument = new ViewerDocument(inStream, passwordHandler);
			DocumentUtil.setLicenseState((PDFDocumentImpl) loadedDocument, licenseState);
			setDocument(loadedDocument);
		} catch (PDFException e) {
			throw e;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new PDFException(Localization.messages.getString("ErrorloadingPDF") + " " + e.getMessage());
		}
	}

	/**
	 * Use a PDF file specified by a file name.
	 * 
	 * @param filename
	 *            The path of the PDF file to load
	 * @exception PDFException
	 *                Thrown if the file cannot be loaded.
	 */
	public void loadPDF(String filename) throws PDFException {
		loadPDF(filename, true);
	}

	/**
	 * Use a PDF file specified by a file name.
	 * 
	 * @param filename
	 *            The path of the PDF file to load
	 * @exception PDFException
	 *                Thrown if the file cannot be loaded.
	 */
	protected void loadPDF(String filename, boolean bViewHistory) throws PDFException {
		try {
			ViewerDocument loadedDocument = new ViewerDocument(filename, passwordHandler);
			DocumentUtil.setLicenseState((PDFDocumentImpl) loadedDocument, licenseState);
			setDocument(loadedDocument, bViewHistory);
		} catch (PDFException e) {
			throw e;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new PDFException(Localization.messages.getString("ErrorloadingPDF") + " " + e.getMessage());
		}
	}

	/**
	 * Set the scale for the document
	 * 
	 * @param scale
	 *            scale to use, as a percentage (i.e. 120 = 120%)
	 */
	public void setScale2D(double scale) {
		applyScale(scale);
	}

	/**
	 * Set the scale for the document
	 * 
	 * @param scaleIn
	 *            scale to use, as a percentage (i.e. 120%)
	 */
	private void applyScale(double scaleIn) {
		double oldScale = getScale2D();
		double newScale = applyMagnification(scaleIn);

		// Remember the viewport centre, not its top edge, so the zoom stays centred. Example:
		// value 400 and viewport height 600 give a centre of 700.
		int oldScrollY = scrollPane.getVerticalScrollBar().getValue()
				+ scrollPane.getViewport().getHeight() / 2;
		int oldScrollX = scrollPane.getHorizontalScrollBar().getValue()
				+ scrollPane.getViewport().getWidth() / 2;

		int oldScrollBarMaxX = scrollPane.getHorizontalScrollBar().getMaximum();
		int oldScrollBarMaxY = scrollPane.getVerticalScrollBar().getMaximum();

		for (int pageCount = 0; pageCount < pageRootPane.getContentPane().getComponentCount(); pageCount++) {
			PageView pageView = (PageView) pageRootPane
					.getContentPane().getComponent(pageCount);

			pageView.setScale(newScale / 100.0);
		}

		// Detach the synchronized scrolling listener
		if (getClientProperty("SyncScroll") != null
				&& getClientProperty("SyncScroll") instanceof AdjustmentListener) {
			AdjustmentListener syncScolling = (AdjustmentListener) getClientProperty("SyncScroll");

			scrollPane.getVerticalScrollBar().removeAdjustmentListener(syncScolling);
			scrollPane.getHorizontalScrollBar().removeAdjustmentListener(syncScolling);
		}
		getPanAndZoomTool().setEnabled(false);
		// In this class, true means scroll events update the page number. Setting it false stops
		// the scroll bar moves below from changing the current page or running page actions. It
		// must be set back to true afterwards.
		ignoreScrollEvents = false;
		// Validate first so the scroll bar maxima reflect the new page sizes before the ratio is
		// taken.
		scrollPane.validate();
		int newScrollBarMaxY = scrollPane.getVerticalScrollBar().getMaximum();
		int newScrollBarMaxX = scrollPane.getHorizontalScrollBar().getMaximum();

		// Scale the remembered centre by the ratio of new to old scroll range, then subtract half
		// the viewport. Example: centre 700, maximum 2000 to 4000, gives centre 1400. With
		// viewport height 600 the value is 1400 - 300 = 1100.
		int newScrollY = (int) (oldScrollY * (newScrollBarMaxY / (double) oldScrollBarMaxY));
		int newScrollX = (int) (oldScrollX * (newScrollBarMaxX / (double) oldScrollBarMaxX));

		scrollPane.getVerticalScrollBar().setValue(newScrollY - scrollPane.getViewport().getHeight() / 2);
		scrollPane.getHorizontalScrollBar().setValue(newScrollX - scrollPane.getViewport().getWidth() / 2);

		// Update the PanAndZoom state to reflect the truth
		getPanAndZoomTool().setEnabled(true);
		ignoreScrollEvents = true;
		// Scroll events were muted above, so the page number is recomputed once from the final
		// position.
		adjustPageNumberVertical();

		// Only fired when the SyncScale client property is true, so that linked viewers can follow
		// this scale.
		if (PdfUtil.isTrue(getClientProperty("SyncScale"))) {
			firePropertyChange("viewerScale", oldScale, newScale);
		}
	}

	
	public double getScale2D() {
		return this.scale2D;
	}

	/**
	 * Get the toolbar for the viewer
	 * 
	 * @return PDFToolbar for this PDFViewer
	 */
	public PDFToolbar getToolbar() {
		PDFToolbar toolbarRef = this.toolbar;

		if (toolbarRef == null) {
			toolbarRef = createToolbar();
			this.toolbar = toolbarRef;

			// Descending order is relied on by stepMagnification and by applyMagnification's
			// choice of the smallest value.
			toolbarRef.getjcbMagnify().addItem("6400");
			toolbarRef.getjcbMagnify().addItem("3200");
			toolbarRef.getjcbMagnify().addItem("1600");
			toolbarRef.getjcbMagnify().addItem("800");
			toolbarRef.getjcbMagnify().addItem("400");
			toolbarRef.getjcbMagnify().addItem("200");
			toolbarRef.getjcbMagnify().addItem("150");
			toolbarRef.getjcbMagnify().addItem("125");
			toolbarRef.getjcbMagnify().addItem("100");
			toolbarRef.getjcbMagnify().addItem("75");
			toolbarRef.getjcbMagnify().addItem("50");
			toolbarRef.getjcbMagnify().addItem("25");
			toolbarRef.getjcbMagnify().addItem("10");
			toolbarRef.getjcbMagnify().setSelectedItem("100");
			toolbarRef.getjcbMagnify().addItemListener(magnifyListener);

			toolbarRef.getjlTotalPages().setSize(0, 0);

			toolbarRef.getjtfPage().setActionCommand(setPageCommand);
			toolbarRef.getjtfPage().addActionListener(this);

			toolbarRef.getjbOpen().setActionCommand(openCommand);
			toolbarRef.getjbOpen().addActionListener(this);

			toolbarRef.getjbPrint().setActionCommand(printCommand);
			toolbarRef.getjbPrint().addActionListener(this);

			toolbarRef.getjbMagLess().setActionCommand(magnifyLessCommand);
			toolbarRef.getjbMagLess().addActionListener(this);

			toolbarRef.getjbMagMore().setActionCommand(magnifyMoreCommand);
			toolbarRef.getjbMagMore().addActionListener(this);

			toolbarRef.getJbMagRect().setActionCommand(magnifyRectCommand);
			toolbarRef.getJbMagRect().addActionListener(this);

			toolbarRef.getjbLoupe().setActionCommand(loupeCommand);
			toolbarRef.getjbLoupe().addActionListener(this);

			toolbarRef.getjbPanAndZoom().setActionCommand(panAndZoomCommand);
			toolbarRef.getjbPanAndZoom().addActionListener(this);

			toolbarRef.getjbPageUp().setActionCommand(pageLessCommand);
			toolbarRef.getjbPageUp().addActionListener(this);

			toolbarRef.getjbPageDown().setActionCommand(pageMoreCommand);
			toolbarRef.getjbPageDown().addActionListener(this);

			toolbarRef.getjbPageLast().setActionCommand(pageLastCommand);
			toolbarRef.getjbPageLast().addActionListener(this);

			toolbarRef.getjbPageFirst().setActionCommand(pageFirstCommand);
			toolbarRef.getjbPageFirst().addActionListener(this);

			toolbarRef.getjbPreviousView().setActionCommand(prevViewCommand);
			toolbarRef.getjbPreviousView().addActionListener(this);

			toolbarRef.getjbNextView().setActionCommand(nextViewCommand);
			toolbarRef.getjbNextView().addActionListener(this);

			toolbarRef.getjbRotateCCW().setActionCommand(rotateCcwCommand);
			toolbarRef.getjbRotateCCW().addActionListener(this);

			toolbarRef.getjbRotateCW().setActionCommand(rotateCwCommand);
			toolbarRef.getjbRotateCW().addActionListener(this);

			toolbarRef.getJbActualSize().setActionCommand(actualSizeCommand);
			toolbarRef.getJbActualSize().addActionListener(this);

			toolbarRef.getJbFitToPage().setActionCommand(fitPageCommand);
			toolbarRef.getJbFitToPage().addActionListener(this);

			toolbarRef.getJbFitToWidth().setActionCommand(fitWidthCommand);
			toolbarRef.getJbFitToWidth().addActionListener(this);

			toolbarRef.getjbSearch().setActionCommand(searchTextCommand);
			toolbarRef.getjbSearch().addActionListener(this);
		}

		return this.toolbar;
	}

	/**
	 * Gets the select toolbar for this PDFViewerBean. Be sure to add this
	 * toolbar to some container (use PDFToolbar.add(SelectToolbar))
	 * 
	 * @return The select toolbar
	 */
	public SelectToolbar getSelectToolbar() {
		if (selectToolbar == null) {
			createSelectToolbar();

			initSelectToolbarListeners();
		}
		return selectToolbar;
	}

	protected void createSelectToolbar() {
		this.selectToolbar = new SelectToolbar();
	}

	protected void initSelectToolbarListeners() {
		this.selectToolbar.getjbHand().setActionCommand(stopSelectCommand);
		this.selectToolbar.getjbHand().addActionListener(this);

		this.selectToolbar.getjbSelect().setActionCommand(startSelectCommand);
		this.selectToolbar.getjbSelect().addActionListener(this);

		this.selectToolbar.getJbSnapShot().setActionCommand(snapshotCommand);
		this.selectToolbar.getJbSnapShot().addActionListener(this);
	}

	/**
	 * This handles changes in the magnification selection list
	 */
	protected void itemStateChanged(ItemEvent e) {
		// Non-numeric entries such as the fit choices never reach here. MagnifyItemListener
		// handles them.
		if (e.getStateChange() == ItemEvent.SELECTED && PdfUtil.toDouble(e.getItem()) != 0.0) {
			boolean oldHistoryRecording = historyRecording;

			try {
				double magnifyValue = magnifyFormat.parse(PdfUtil.asString(e.getItem())).doubleValue();

				setHistoryRecording(false);
				setZoomMode(ZOOMMODE_NORMAL);

				// Typed values are clamped to 10 to 6400 percent, the range of the list.
				if (magnifyValue < 10.0) {
					magnifyValue = 10.0;
				}
				if (magnifyValue > 6400.0) {
					magnifyValue = 6400.0;
				}
				setScale2D(magnifyValue);

			} catch (ParseException ex) {
				// Unparseable input falls back to 100%.
				getToolbar().getjcbMagnify().setSelectedItem("100");
			} finally {
				// A caller that records history itself sets HISTORY_HANDLED_KEY, and then no entry
				// is saved here.
				setHistoryRecording(oldHistoryRecording);
				// don't log location, if this is being handled by a caller that
				// will log the location instead
				if (getToolbar().getjcbMagnify().getClientProperty(
						MagnifyRectTool.HISTORY_HANDLED_KEY) == null) {
					saveHistory(true);
				}
			}

		}
	}

	/**
	 * Processes button presses from the toolbar or any other places where
	 * command buttons are pressed
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Commands are compared by reference, not with equals(). A button only reaches its branch
		// if its action command is the same constant, or an identical literal such as
		// "HideLeftPanes", which is interned. A command string built at runtime falls through
		// every branch.
		// A command missing from the ToolNoCancel list ends the tools at work on the pages (the
		// loupe, the region tools) before it runs; a tool button that sent it stays selected.
		initToolNoCancelList();
		Vector noCancelTools = (Vector) getClientProperty("ToolNoCancel");
		if (!noCancelTools.contains(e.getActionCommand())) {
			cancelPageTools();
			if (Collections.list(getToolbarButtonGroup().getElements()).contains(e.getSource())) {
				((AbstractButton) e.getSource()).setSelected(true);
			}
		}

		if (e.getActionCommand() == openCommand) {
			// open a file
			try {
				openFile();
			} catch (PDFException x) {
				if (LicenseValidator.isDebugMode()) {
					x.printStackTrace();
				}
				showError(Localization.messages.getString("OpeningDocument"), x);
			}
		} else if (e.getActionCommand() == printCommand) {
			try {
				print(printSettings);
			} catch (Throwable x) {
				if (LicenseValidator.isDebugMode()) {
					x.printStackTrace();
				}
				showError(Localization.messages.getString("Printing"), x);
			}
		} else if (e.getActionCommand() == searchTextCommand) {
			if (searchPanel == null || !searchPanel.isOpen() || PdfUtil.isEmpty((Object) searchPanel.getSearchField().getText())) {
				startAdvancedSearch();
			} else {
				startAdvancedSearch(searchPanel.getSearchField().getText());
			}

		} else if (e.getActionCommand() == quickSearchCommand) {
			startSearch();
		} else if (e.getActionCommand() == magnifyLessCommand) {
			stepMagnification(-1);
		} else if (e.getActionCommand() == magnifyMoreCommand) {
			stepMagnification(1);
		} else if (e.getActionCommand() == magnifyRectCommand) {
			startMagnifyRect();
		} else if (e.getActionCommand() == pageLessCommand) {
			int pageNum = PdfUtil.toInt(getToolbar().getjtfPage().getValue()) + 1;
			pageNum -= pageLayout.getSpanBefore(pageNum);
			setPage(pageNum);
		} else if (e.getActionCommand() == pageMoreCommand) {
			int pageNum = PdfUtil.toInt(getToolbar().getjtfPage().getValue()) + 1;
			pageNum += pageLayout.getSpanAfter(pageNum);
			setPage(pageNum);
		} else if (e.getActionCommand() == setPageCommand) {
			setPage(PdfUtil.toInt(getToolbar().getjtfPage().getValue()) + 1);
		} else if (e.getActionCommand() == pageLastCommand) {
			setPage(pageRootPane.getContentPane().getComponentCount());
		} else if (e.getActionCommand() == pageFirstCommand) {
			setPage(1);
		} else if (e.getActionCommand() == prevViewCommand) {
			gotoPreviousView();
		} else if (e.getActionCommand() == nextViewCommand) {
			gotoNextView();
		} else if (e.getActionCommand() == rotateCcwCommand) {
			setRotationDegrees(rotation - 90);
		} else if (e.getActionCommand() == rotateCwCommand) {
			setRotationDegrees(rotation + 90);
		} else if (e.getActionCommand() == actualSizeCommand) {
			if (!(getZoomMode() == ZOOMMODE_NORMAL && getScale2D() == 100.0)) {
				setHistoryRecording(false);
				setZoomMode(ZOOMMODE_NORMAL);
				setScale2D(100.0);
				setHistoryRecording(true);
				saveHistory(true);
			}
		} else if (e.getActionCommand() == fitPageCommand) {
			if (getZoomMode() != ZOOMMODE_FITPAGE) {
				setHistoryRecording(false);
				setZoomMode(ZOOMMODE_FITPAGE);
				setPage(getPageNumber());
				setHistoryRecording(true);
				saveHistory(true);
			} else {
				setPage(getPageNumber()); // scroll to top of page
			}
		} else if (e.getActionCommand() == fitWidthCommand) {
			if (getZoomMode() != ZOOMMODE_FITWIDTH) {
				setHistoryRecording(false);
				setZoomMode(ZOOMMODE_FITWIDTH);
				setHistoryRecording(true);
				saveHistory(true);
			}
		} else if (e.getActionCommand() == startSelectCommand) {
			getPageViewPanel().getPageContextMenu().getTextSelMenuItem().setSelected(true);
			startTextSelection();
		} else if (e.getActionCommand() == stopSelectCommand) {
			getPageViewPanel().getPageContextMenu().getHandToolMenuItem().setSelected(true);
			stopTextSelection();
		} else if (e.getActionCommand() == "HideLeftPanes") {
			innerSplitPane.setLeftVisible(false);
			sideHost.clearSelection();
		} else if (e.getActionCommand() == "HideAnnotPane") {
			outerSplitPane.setRightVisible(false);
			sideHost.getCommentsButton().setSelected(false);
		} else if (e.getActionCommand() == snapshotCommand) {
			takeSnapshot();
		} else if (e.getActionCommand() == loupeCommand) {
			startLoupeTool();
		} else if (e.getActionCommand() == panAndZoomCommand) {
			if (getToolbar().getjbPanAndZoom().isSelected()) {
				activatePanAndZoom();
			} else {
				getPanAndZoomTool().cancel();
			}
		}
	}

	/**
	 * Set the object to handle snapshot and clipboard operations
	 * 
	 */
	public void setSnapshotHandler(ISnapshotHandler handler) {
		this.snapshotHandler = handler;
	}

	private void takeSnapshot() {
		if (getDocument() == null) {
			MessageDialog.showWarning(this, Localization.messages.getString("NoDocumentOpen"));

			return;
		}

		if (!PermissionUtil.checkExtractAllowed(getDocument(), this)) {
			resetToggleToolbar();

			return;
		}

		new SnapshotTool(snapshotHandler).activate(this, (ToolGlassPane) getRootPane().getGlassPane());
	}

	/**
	 * Sync the state of the zoom, select, and hand toggle buttons with the
	 * active page context menu state
	 */
	protected void resetToggleToolbar() {
		PageViewContextMenu pageViewContextMenu = getPageViewPanel().getPageContextMenu();
		if (pageViewContextMenu.getHandToolMenuItem().isSelected()) {
			getSelectToolbar().getjbHand().doClick();
		} else if (pageViewContextMenu.getTextSelMenuItem().isSelected()) {
			getSelectToolbar().getjbSelect().doClick();
		} else if (pageViewContextMenu.getZoomToolMenuItem().isSelected()) {
			getToolbar().getJbMagRect().doClick();
		}
	}

	/**
	 * Rotate the viewer pane to the given rotation (clockwise degrees).
	 * 
	 * @param newRotation
	 *            rotation in degrees
	 */
	private void setRotationDegrees(int newRotation) {
		// The page number is read before rotating and restored after, because rotation changes
		// layout and scroll positions.
		int pageNum = PdfUtil.toInt(getToolbar().getjtfPage().getValue()) + 1;

		// The value is normalized, so repeated 90 degree steps stay in range.
		rotation = PdfUtil.normalizeRotation(newRotation);

		// clear all text selections
		viewManager.clearSelection(this);

		if (getPanAndZoomTool().isActive()) {
			getPanAndZoomTool().setEnabled(false);
		}

		// Rotate all pages
		for (int pageCount = 0; pageCount < pageRootPane.getContentPane().getComponentCount(); pageCount++) {
			PageView pageView = (PageView) pageRootPane.getContentPane().getComponent(pageCount);

			if (pageView instanceof PageView) {
				pageView.setRotation(Math.toRadians(this.rotation + pageView.getPageRotation()));
			}
		}

		// Fit modes are re-applied because rotation swaps page width and height.
		if (zoomMode == ZOOMMODE_FITWIDTH || zoomMode == ZOOMMODE_FITPAGE) {
			setZoomMode(zoomMode); // need to redo zoomMode after the change to
									// rotation
		} else {
			if (PdfUtil.isTrue(getClientProperty("SyncScale"))) {
				firePropertyChange("viewerScale", 0.0, getScale2D());
			}
		}

		scrollPane.getViewport().doLayout();

		pageRootPane.validate();

		setPage(pageNum);

		if (getPanAndZoomTool().isActive()) {
			getPanAndZoomTool().setEnabled(true);
			getPanAndZoomTool().show((PageView) getPageView(getPageNumber()));
		}
	}

	public int getRotation() {
		return rotation;
	}

	/**
	 * Rotate the viewer to the given rotation (clockwise degrees).
	 * 
	 * @param newRotation
	 *            rotation in degrees
	 */
	public void setRotation(int newRotation) {
		setRotationDegrees(newRotation);
	}

	/**
	 * Rotate the view clockwise
	 */
	public void rotateCW() {
		setRotationDegrees(rotation + 90);
	}

	/**
	 * Rotate the view counter clockwise
	 */
	public void rotateCCW() {
		setRotationDegrees(rotation - 90);
	}

	/**
	 * Normalizes the page number by making it at least 1 and less than or equal
	 * to the number of page views.
	 */
	protected int normalizePageNumber(int page) {
		// Clamps to 1 through the number of page views. With no views the result is 0.
		if (page <= 0) {
			page = 1;
		}
		if (page > pageRootPane.getContentPane().getComponentCount()) {
			page = pageRootPane.getContentPane().getComponentCount();
		}

		return page;

	}

	/**
	 * Step down ("-1") or up ("+1") in the magnification selections
	 * 
	 * @param deltaSelection
	 */
	private void stepMagnification(int deltaSelection) {
		double scale = getScale2D();

		// The magnify list runs from largest to smallest. Zooming out scans from the top, so the
		// first smaller item is the next lower step. Zooming in scans from the bottom and gets the
		// next higher one. Example: at 110, out gives 100 and in gives 125.
		if (deltaSelection < 0) {
			for (int index = 0; index < getToolbar().getjcbMagnify().getItemCount(); index++) {
				// Items that do not parse as numbers give 0 and are skipped. Items within
				// magnifyTolerance of the current scale count as equal and are skipped too.
				if ((PdfUtil.toInt(getToolbar().getjcbMagnify().getItemAt(index)) < scale)
						&& PdfUtil.toInt(getToolbar().getjcbMagnify().getItemAt(index)) != 0 && !(Math.abs(PdfUtil.toInt(getToolbar().getjcbMagnify().getItemAt(index)) - scale) < PDFViewerBean.magnifyTolerance)) {
					getToolbar().getjcbMagnify().setSelectedIndex(index);
					return;
				}
			}
		} else {
			for (int index = getToolbar().getjcbMagnify().getItemCount() - 1; index >= 0; index--) {
				if (PdfUtil.toInt(getToolbar().getjcbMagnify().getItemAt(index)) > scale
						&& PdfUtil.toInt(getToolbar().getjcbMagnify().getItemAt(index)) != 0 && !(Math.abs(PdfUtil.toInt(getToolbar().getjcbMagnify().getItemAt(index)) - scale) < PDFViewerBean.magnifyTolerance)) {
					getToolbar().getjcbMagnify().setSelectedIndex(index);
					return;
				}
			}
		}
	}

	/**
	 * Open a file. This will display an open file dialog box
	 * 
	 * @exception PDFException
	 *                Thrown if the file cannot be loaded.
	 */
	public void openFile() throws PDFException {
		JRootPane rp = SwingUtilities.getRootPane(this);
		if (rp != null) {
			rp.getGlassPane().setVisible(true);
			rp.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		// The wait cursor is always removed, even when the opener throws.
		try {
			pdfOpener.openFile(this);
		} finally {
			if (rp != null) {
				rp.getGlassPane().setVisible(false);
				rp.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	/**
	 * Open a file. This will display an open file dialog box
	 * 
	 * @exception PDFException
	 *                Thrown if the file cannot be loaded.
	 */
	@Override
	public void openFile(PDFViewerBean pdfViewerBean) throws PDFException {
		try {
			FileFilter[] filter = new FileFilter[1];
			filter[0] = new ExtensionFileFilter("pdf", "PDF Files");
			File file = FileDialogs.showOpenDialog(this, null, true,
					FileDialogs.PDF_DIRECTORY_KEY, filter, filter[0], "pdf");
			if (file != null) {
				loadPDF(file.getAbsolutePath());
			}
		} catch (AccessControlException ac) {
			throw new PDFException("Security violation.");
		}
	}

	protected void propertyChange(PropertyChangeEvent e) {
		// If the divider is moved almost closed, close the split pane and
		// restore the previous divider location.
		if (e.getSource() == innerSplitPane) {
			if (e.getOldValue() instanceof Integer && e.getNewValue() instanceof Integer) {
				int newPos = ((Integer) e.getNewValue()).intValue();

				// Dragging the divider to under 80 px closes the pane. The old location is put
				// back so reopening restores the previous width.
				if (newPos >= 0 && newPos < 80) {
					// set the divider location back to what it was
					innerSplitPane.setDividerLocation(((Integer) e.getOldValue()).intValue());
					setSplitOpen(false);
				}
			}
		} else if (e.getSource() == getToolbar().getjtfPage()) {
			// Prevent the jtfPage from disappearing when users enter an invalid
			// value
			if (e.getNewValue() instanceof Number) {
				// The formatter gives -1 for text that names no page. The previous value is then
				// restored so the field never goes blank.
				if (((Number) e.getNewValue()).intValue() == -1) {
					if (e.getOldValue() instanceof Number) {
						getToolbar().getjtfPage().setValue(e.getOldValue());
					}
				}
				// The field is resized to fit the current label, but never narrower than its
				// MinWidth client property. Its minimum, preferred and maximum sizes are pinned to
				// that size.
				getToolbar().getjtfPage().setPreferredSize(null);
				Dimension pref = getToolbar().getjtfPage().getPreferredSize();
				int minWidth = (Integer) getToolbar().getjtfPage().getClientProperty(
						"MinWidth");
				if (minWidth > pref.getWidth()) {
					pref = new Dimension(minWidth, (int) pref.getHeight());
				}
				getToolbar().getjtfPage().setPreferredSize(pref);
				getToolbar().getjtfPage().setMinimumSize(pref);
				getToolbar().getjtfPage().setMaximumSize(pref);
			}
		}
	}

	/** Handles all mouse events */
	protected void mouseEvent(MouseEvent e) {
		// Only the left button drags the page. On Mac, Ctrl-click is a popup trigger, not a drag.
		if (((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0) && (!JavaVersion.isMac() || !e.isControlDown())) {
			if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
				if (dragStart != null) {
					int y = scrollPane.getVerticalScrollBar().getValue();
					// Clamp the new value to the range 0 to the bar maximum, so a fast drag past
					// either end does not produce an out-of-range value.
					int maxY = Math.min(Math.max(0, y + (int) (dragStart.getY() - e.getY())), scrollPane.getVerticalScrollBar().getMaximum());
					scrollPane.getVerticalScrollBar().setValue(maxY);

					int x = scrollPane.getHorizontalScrollBar().getValue();
					int maxX = Math.min(Math.max(0, x + (int) (dragStart.getX() - e.getX())), scrollPane.getHorizontalScrollBar().getMaximum());
					scrollPane.getHorizontalScrollBar().setValue(maxX);
					// Event coordinates are in the scrolled content, which has just moved by the
					// amount applied. Shifting the new start point by that amount keeps the next
					// delta relative to the screen, not to the moving content.
					dragStart = e.getPoint();

					// compensate for simultaneous scroll bar and hand dragging
					dragStart.translate(maxX - x, maxY - y);
				}
			} else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
				// History is off during a drag, and one entry is saved on release.
				setHistoryRecording(false);
				dragStart = e.getPoint();
				pageRootPane.getContentPane().requestFocus();
				pageRootPane.getContentPane().setCursor(magnifyCursor);
			} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				dragStart = null;
				pageRootPane.getContentPane().setCursor(handCursor);
				setHistoryRecording(true);
				saveHistory(false);
			}
		} else if (e.isPopupTrigger() && document != null) {
			getPageViewPanel().getPageContextMenu().getPopupMenu().show((Component) e.getSource(), e.getX(), e.getY());
		}
	}

	protected void mouseWheelEvent(MouseWheelEvent e) {
		// Zoom modifier: Alt on Mac, Ctrl elsewhere. Anything else scrolls.
		if (JavaVersion.isMac() && e.isAltDown() || !JavaVersion.isMac() && e.isControlDown()) {
			Point eventPoint = new Point(e.getPoint());

			ZoomStepListener zoom = new ZoomStepListener() {
				public void applyZoomStep(int deltaSelection) {
					stepMagnification(deltaSelection);
				}
			};

			// One timer is shared by a burst of wheel zooms. It is restarted on every step and
			// fires 500 ms after the last one, so a burst records a single history entry. The
			// timer clears itself when it fires.
			if (wheelHistoryTimer == null) {

				wheelHistoryTimer = new Timer(500, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// update zoom history once zooming stopped
						saveHistory(true);
						wheelHistoryTimer = null;
					}

				});
				wheelHistoryTimer.setRepeats(false);
			}
			wheelHistoryTimer.restart();

			changeScaleAtPoint(eventPoint, zoom, -e.getWheelRotation(), false);

			e.consume();
		} else {

			// A wheel listener on the page root pane keeps AWT from passing wheel events up to the
			// scroll pane. The scroll pane's own wheel listeners are therefore called by hand.
			int oldY = getScrollPane().getVerticalScrollBar().getValue();

			// Dispatch to scroll bar & panel
			MouseWheelListener[] listeners = getScrollPane().getMouseWheelListeners();
			for (int idx = 0; idx < listeners.length; idx++) {
				listeners[idx].mouseWheelMoved(e);
			}

			// Only single-page and facing modes turn pages with the wheel. Continuous layouts just
			// scroll.
			if (!(pageLayout instanceof SinglePageLayout || pageLayout instanceof FacingPagesLayout))
				return;

			int newY = getScrollPane().getVerticalScrollBar().getValue();
			int max = getScrollPane().getVerticalScrollBar().getMaximum() - getScrollPane().getVerticalScrollBar().getVisibleAmount();

			// With no vertical scroll bar, the whole page fits, so each wheel turn moves one page
			// step. wheelCooldown (cleared after 150 ms) keeps a single gesture from turning
			// several pages.
			if (!getScrollPane().getVerticalScrollBar().isShowing() && !wheelCooldown) {
				wheelCooldown = true;
				if (e.getWheelRotation() > 0) {
					scrollToNextPage();
				} else {
					scrollToPreviousPage();
				}
				wheelTimer.start();
			} else if (oldY != 0 && newY == 0 || oldY != max && newY == max) {
				wheelCooldown = true;
				wheelTimer.start();

			} else if (!wheelCooldown) {
				// Turn the page when already at the top or bottom
				if (oldY == 0 && newY == 0) {
					scrollToPreviousPage();
				} else if (oldY == max && newY == max) {
					scrollToNextPage();
				}
			}
		}
	}

	protected void changeScaleAtPoint(Point eventPoint, ZoomStepListener zoom, int direction, boolean bSaveHistory) {

		int pageIndex = getPageByLocation(eventPoint.x, eventPoint.y);
		if (pageIndex >= 0) {

			setHistoryRecording(false);

			JComponent displayedPage = this.getPageView(pageIndex + 1);
			Rectangle pageBounds = displayedPage.getBounds();
			// The mouse point relative to the page's top left corner, at the old scale.
			Point origin = new Point(eventPoint.x - pageBounds.x, eventPoint.y - pageBounds.y);
			JViewport vp = this.getScrollPane().getViewport();
			Point viewPosition = vp.getViewPosition();

			double oldScale = this.getScale2D();

			zoom.applyZoomStep(direction);

			// use old scale to normalize origin
			origin = new Point((int) (origin.x * this.getScale2D() / oldScale), (int) (origin.y * this.getScale2D() / oldScale));

			pageBounds = displayedPage.getBounds();
			int updatedX = pageBounds.x + origin.x - (eventPoint.x - viewPosition.x);
			int updatedY = pageBounds.y + origin.y - (eventPoint.y - viewPosition.y);

			// Edge conditions.
			if (!this.getScrollPane().getHorizontalScrollBar().isVisible()) {
				updatedX = 0;
			}
			vp.setViewPosition(new Point(Math.max(updatedX, 0), Math.max(updatedY, 0)));

			setHistoryRecording(true);
			if (bSaveHistory) {
				saveHistory(true);
			}
		} else {
			// Outside any page there is no anchor point, so only the zoom step is applied and no
			// history is saved.
			zoom.applyZoomStep(direction);
		}
	}

	private void scrollToNextPage() {
		int pageNum = getPageNumber();
		int inc = pageNum + pageLayout.getSpanAfter(pageNum);
		if (inc <= getPageCount()) {
			// The scroll target is just above the next page's top, so its margin shows.
			scrollToPage(inc, 0, -pageMargin);
		}
	}

	private void scrollToPreviousPage() {
		int pageNum = getPageNumber();
		int dec = pageNum - pageLayout.getSpanBefore(pageNum);
		if (dec > 0) {
			// The scroll target is the bottom of the previous page, below its margin.
			scrollToPage(dec, 0, getPageView(dec).getHeight() + pageMargin);
		}
	}

	/**
	 * Event handler for the scrollbars
	 */
	protected void adjustmentValueChanged(AdjustmentEvent e) {
		scrollTracker.scrollChanged();
		if (ignoreScrollEvents) {
			// see if we have scrolled to the next page
			if (e.getSource() == scrollPane.getVerticalScrollBar()) {
				adjustPageNumberVertical();
			} else if (e.getSource() == scrollPane
					.getHorizontalScrollBar()) {
				adjustPageNumberHorizontal();
			}
		}
	}

	/*
	 * Updates the current page number after vertical scrolling.
	 */
	protected void adjustPageNumberVertical() {
		if (pageRootPane.getContentPane().getComponentCount() == 0) {
			return;
		}

		// The layout must be valid, or page positions, and so the page under the centre, are
		// stale.
		if (!pageRootPane.getContentPane().isValid()) {
			pageRootPane.getContentPane().validate();
		}

		Rectangle visibleRect = scrollPane.getViewport().getViewRect();

		// The page at the vertical centre of the viewport is the current page.
		int middle = visibleRect.y + visibleRect.height / 2;
		int viewerPage = pageLayout.getPageAtOffset(this, middle);

		if (viewerPage <= 0) {
			return;
		}

		int oldPage = normalizePageNumber(getPageNumber());

		// Crossing to a new page runs the old page's close actions before the new page's open
		// actions.
		if (viewerPage > 0 && viewerPage != oldPage) {
			if (oldPage > 0) {
				runPageCloseActions(oldPage - 1);
			}

			getToolbar().getjtfPage().setValue(viewerPage - 1);
			updatePageLabel();

			thumbnailPanel.selectPage(viewerPage - 1);

			updatePanAndZoomPage();

			runPageOpenActions(viewerPage - 1);
		}

		// Every vertical scroll also feeds the history. saveHistory merges same-page scrolls.
		saveHistory(false);

		adjustPageNumberHorizontal();
	}

	private void runPageOpenActions(int newPage) {
		if (getDocument() != null) {
			// Page actions are handled through handleAction, which asks before any URL or launch.
			if (((PDFPageImpl) getDocument().getIPage(newPage)).getPageActions() != null) {
				List pageActions = ((PDFPageImpl) getDocument().getIPage(newPage)).getPageActions().getPageOpenActions();
				if (pageActions != null) {
					for (int i = 0; i < pageActions.size(); i++) {
						handleAction((Action) pageActions.get(i));
					}
				}
			}
		}
		runPageOpenScripts(newPage);
	}

	private void runPageOpenScripts(int newPage) {
		if (getDocument() != null) {
			if (((PDFDocumentImpl) getDocument()).getJavaScriptHandler() != null) {
				if (((PDFPageImpl) getDocument().getIPage(newPage)).getPageActions() != null) {
					Vector pageActions = ((PDFPageImpl) getDocument().getIPage(newPage)).getPageActions().getPageOpenActions();
					if (pageActions != null && pageActions.size() > 0) {
						QJavaScriptHandler jsEntry = ((PDFDocumentImpl) getDocument()).getJavaScriptHandler();

						for (int i = 0; i < pageActions.size(); i++) {
							// Only JavaScript actions run here. Script errors are printed only in
							// debug mode.
							if (pageActions.get(i) instanceof JSAction) {
								try {
									jsEntry.onPageOpen((JSAction) pageActions.get(i));
								} catch (PDFException e1) {
									if (LicenseValidator.isDebugMode()) {
										e1.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private void runPageCloseActions(int oldPage) {

		if (getDocument() != null) {
			if (((PDFPageImpl) getDocument().getIPage(oldPage)).getPageActions() != null) {
				List pageActions = ((PDFPageImpl) getDocument().getIPage(oldPage)).getPageActions().getPageCloseActions();
				if (pageActions != null) {
					for (int i = 0; i < pageActions.size(); i++) {
						handleAction((Action) pageActions.get(i));
					}
				}
			}
		}
		runPageCloseScripts(oldPage);
	}

	private void runPageCloseScripts(int oldPage) {
		if (getDocument() != null) {
			if (((PDFDocumentImpl) getDocument()).getJavaScriptHandler() != null) {
				if (((PDFPageImpl) getDocument().getIPage(oldPage)).getPageActions() != null) {
					Vector pageActions = ((PDFPageImpl) getDocument().getIPage(oldPage)).getPageActions().getPageCloseActions();
					if (pageActions != null && pageActions.size() > 0) {
						QJavaScriptHandler jsEntry = ((PDFDocumentImpl) getDocument()).getJavaScriptHandler();

						for (int i = 0; i < pageActions.size(); i++) {
							if (pageActions.get(i) instanceof JSAction) {
								try {
									jsEntry.onPageClose((JSAction) pageActions.get(i));
								} catch (PDFException e) {
									if (LicenseValidator.isDebugMode()) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	protected void adjustPageNumberHorizontal() {
		if (pageLayout instanceof ContinuousLayout || pageLayout instanceof FacingPagesLayout) {
			if (pageRootPane.getContentPane().getComponentCount() == 0) {
				return;
			}

			if (!pageRootPane.getContentPane().isValid()) {
				pageRootPane.getContentPane().validate();
			}

			int hScrollBarMaxX = scrollPane.getHorizontalScrollBar().getMaximum();
			int hScrollBarValue = scrollPane.getHorizontalScrollBar().getValue();

			Dimension hsbSize = scrollPane.getHorizontalScrollBar().getSize();
			double hsbWidth = hsbSize.getWidth();

			int viewerPage = normalizePageNumber(getPageNumber());

			// In facing modes the horizontal centre decides between the left and right page.
			// Example: bar width 800, value 700 and maximum 2000 gives 1100 > 1000, so the
			// right-hand page.
			if ((hsbWidth / 2.0 + hScrollBarValue) > hScrollBarMaxX / 2) {
				if (pageLayout.isLeftPage(getPageNumber())) {
					viewerPage++;
				}
			} else if (hsbWidth / 2.0 + hScrollBarValue < hScrollBarMaxX / 2 && !pageLayout.isLeftPage(getPageNumber())) {
				viewerPage--;
			}

			scrollPane.getHorizontalScrollBar().getValue();

			if (viewerPage > 0 && viewerPage != (getPageNumber())
					&& viewerPage <= document.getPageCount()) {
				getToolbar().getjtfPage().setValue(viewerPage - 1);
				updatePageLabel();

				thumbnailPanel.selectPage(viewerPage - 1);

				updatePanAndZoomPage();
			}
		}
	}

	/**
	 * This function gets the current page number.
	 * 
	 * @return The current page shown, or 0 if there is none
	 */
	public int getPageNumber() {
		// The field holds a 0-based index, so 1 is added. A blank or non-numeric value gives 0.
		if (getToolbar().getjtfPage().getValue() instanceof Number){
			return ((Number) getToolbar().getjtfPage().getValue()).intValue() + 1;
		} else {
			return 0;
		}
	}

	/**
	 * Get the JComponent for a specified page.
	 * 
	 * @param pageNum
	 *            Number of the page to return (1 based)
	 * @return Reference to the JComponent requested or null if that page does
	 *         not exist
	 */
	public JComponent getPageView(int pageNum) {
		if (pageNum < 1 || pageNum > pageRootPane.getContentPane().getComponentCount()) {
			return null;
		} else {
			return (JComponent) pageRootPane.getContentPane().getComponent(pageNum - 1);
		}
	}

	/**
	 * Gets the number of pages in the document.
	 * 
	 * @return Number of pages in the document
	 */
	public int getPageCount() {
		if (document != null) {
			return document.getPageCount();
		} else {
			return 0;
		}
	}

	/**
	 * Get one or more passwords. This method is called by the PDFViewer when
	 * trying to open a file.
	 * 
	 * @return Password(s) to use for accessing encrypted PDFs
	 */
	@Override
	public String[] getPasswords() {
		String pass = MessageDialog.promptInput(SwingUtilities.windowForComponent(this), Localization.messages.getString("Pleaseenterpassword") + ":", "", -1, true, Localization.messages.getString("Password"));

		// An empty entry is returned as a one-element array holding null.
		if (PdfUtil.isEmpty((Object) pass)) {
			pass = null;
		}

		String[] ret = new String[1];
		ret[0] = pass;

		return ret;
	}

	/**
	 * Print the current PDF file.
	 * 
	 * @param printsettings
	 * @exception PrinterException
	 */
	public void print(PrintSettings printsettings) throws PDFPermissionException, PrinterException {
		// Printing needs a document, and checkPrintAllowed throws if the document's permissions
		// forbid printing.
		if (document == null) {
			throw new PrinterException(Localization.messages.getString("NoDocumentOpen"));
		}

		// Need to throw exception if document doesn't allow printing
		PermissionUtil.checkPrintAllowed(document);

		PrinterJob job = PrinterJob.getPrinterJob();

		if (!PdfUtil.isEmpty((Object) document.getPDFSource().getName())) {
			job.setJobName(document.getPDFSource().getName());
		}

		HashPrintRequestAttributeSet pras = null;
		// A null settings object, or settings asking for it, uses the built-in print options
		// dialog. Otherwise the settings go to the document and the platform print dialog is
		// shown.
		if (printsettings == null || printsettings.isSolvalioPrintDialog()) {

			pras = new HashPrintRequestAttributeSet();

			PrintDialogController printOptionsController = getPrintOptionsController(job, pras, printsettings);

			int result = printOptionsController.showDialog();
			// Any dialog result other than APPROVE_OPTION cancels printing silently.
			if (result != PrintDialogController.APPROVE_OPTION) {
				return;
			}

			try {
				job.setPageable(printOptionsController.createPageable(document));
			} catch (ParseException e) {
				throw new PrinterException(e.getMessage());
			}
		} else {
			document.setPrintSettings(printsettings);
			job.setPageable(new DocumentPageable(job, document));

			if (!job.printDialog()) {
				return;
			}
		}

		// Will-print scripts run only after the user confirmed the dialog, just before the job
		// starts.
		runWillPrintScripts();

		PagePrintJob pp = new PagePrintJob();
		pp.printWithAttributes(this, job, getDocument(), pras);

	}

	protected PrintDialogController getPrintOptionsController(PrinterJob job, PrintRequestAttributeSet pras, PrintSettings settings) {
		return new PrintDialogController(this, job, pras, document, settings);
	}

	private void runWillPrintScripts() {
		if (getDocument() != null) {
			if (((PDFDocumentImpl) getDocument()).getJavaScriptHandler() != null) {
				if (((PDFDocumentImpl) getDocument()).getDocumentActions() != null) {
					Vector docActions = ((PDFDocumentImpl) getDocument()).getDocumentActions().getDocWillPrintActions();
					if (docActions != null && docActions.size() > 0) {
						QJavaScriptHandler jsEntry = ((PDFDocumentImpl) getDocument()).getJavaScriptHandler();
						for (int i = 0; i < docActions.size(); i++) {
							if (docActions.get(i) instanceof JSAction) {
								try {
									jsEntry.onWillPrint((JSAction) docActions.get(i));
								} catch (PDFException e) {
									if (LicenseValidator.isDebugMode()) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Update the print settings used to print
	 * 
	 * @param settings
	 *            The new settings to apply
	 */
	public void setPrintSettings(PrintSettings settings) {
		this.printSettings = new PrintSettings(settings);
	}

	/**
	 * Move display to a given page.
	 * 
	 * @param page
	 *            Page to move to
	 */
	public void setPage(int page) {
		int oldPage = getPageNumber();

		// With no page views this is 0 and the method returns below without effect.
		page = normalizePageNumber(page);

		if (pageRootPane.getContentPane().getComponentCount() == 0) {
			return;
		}

		int oldViewPage = getVisiblePageNumber();
		boolean runInteractiveScripts;

		// Close actions run for the page that was visible, and only when there was a previous
		// page.
		if (oldViewPage != page) {
			runInteractiveScripts = true;
			if (oldPage != 0) {
				runPageCloseActions(oldViewPage - 1);
			}
		} else {
			runInteractiveScripts = false;
		}

		// The page field holds a 0-based index.
		getToolbar().getjtfPage().setValue(page - 1);
		updatePageLabel();

		thumbnailPanel.selectPage(page - 1);

		updatePanAndZoomPage();

		// The page change is done programmatically, so scroll events must not recompute the page
		// during it.
		ignoreScrollEvents = false;
		pageLayout.goToPage(this, page - 1);
		
		// Some layouts need a fresh fit scale when the shown page changes, for example a page of a
		// different size in a fit mode.
		if (pageLayout.hasSizeChange(this, page, normalizePageNumber(oldPage))) {
			setZoomMode(zoomMode);
		}
		
		ignoreScrollEvents = true;
		saveHistory(false);
		
		// Open actions run when the page changed, and also on a first show (oldPage 0) even if the
		// page is the same.
		if (runInteractiveScripts || oldPage == 0) {
			runPageOpenActions(page - 1);
		}

		updatePageLabel();
	}

	/**
	 * Scroll to a point on a page.
	 * 
	 * @param pageNum
	 * @param x
	 * @param y
	 */
	private void scrollToPoint(int pageNum, int x, int y) {
		pageNum = normalizePageNumber(pageNum);

		if (pageRootPane.getContentPane().getComponentCount() == 0) {
			return;
		}

		ignoreScrollEvents = false;

		pageLayout.scrollToPage(this, (pageNum - 1), x, y);

		ignoreScrollEvents = true;

		adjustPageNumberVertical();
	}

	/**
	 * Get current version of the PDFViewer
	 * 
	 * @return The version
	 */
	public static String getVersion() {
		// Any state other than LICENSED reports the demo string.
		if (licenseState != LicenseValidator.LICENSED) {
			return demoVersion;
		} else {
			return baseVersion;
		}
	}

	/**
	 * Set the password handler. The password handler is called whenever a
	 * password is needed to read a PDF
	 * 
	 * @param newHandler
	 *            The handler to use
	 */
	public void setPasswordHandler(IPassword newHandler) {
		passwordHandler = newHandler;
	}

	/**
	 * Set the PDF opener. This is handler class that will manage the request to
	 * open files
	 * 
	 * @param newOpener
	 *            The PDF open handler
	 */
	public void setPDFOpener(IPDFOpener newOpener) {
		pdfOpener = newOpener;
	}

	/**
	 * Get the password handler. The password handler is called whenever a
	 * password is needed to read a PDF
	 * 
	 * @return The current password handler
	 */
	public IPassword getPasswordHandler() {
		return passwordHandler;
	}

	/**
	 * Set the license key for this release
	 * 
	 * @param key
	 *            License key
	 * @return Whether or not the key provided was legal
	 */
	public static boolean setKey(String key) {
		boolean valid = LicenseValidator.checkKey(key, (byte) 17);
		
		// A failed setKey resets the state to -1, while a failed setAppletKey leaves it as it was.
		licenseState = valid ? LicenseValidator.LICENSED : -1; 
		
		return valid;
	}

	/**
	 * Set the license key for this release in an Applet
	 * 
	 * @param key
	 *            License key
	 * @return Whether or not the key provided was legal
	 */
	public static boolean setAppletKey(String key, Applet applet) {
		if (LicenseValidator.checkAppletKey(key, (byte) 17, applet)) {
			licenseState = LicenseValidator.LICENSED;
			return true;
		}

		return false;
	}

	/**
	 * Set a key for running under Java Web Start.
	 * 
	 * @param key
	 *            License key
	 * @return Whether or not the key provided was legal
	 */
	public static boolean setWebstartKey(String key) {
		boolean valid = LicenseValidator.checkWebstartKey(key, (byte) 17);
		licenseState = valid ? LicenseValidator.LICENSED : -1;

		return valid;
	}

	/** Show or hide the side panels. */
	public void setSplitVisible(boolean splitVisible) {
		if (splitVisible) {
			sideHost.setVisible(true);
			innerSplitPane.setLeftVisible(true);
		} else {
			sideHost.setVisible(false);
			// Hiding the split also closes the comment pane and the left pane. setSplitOpen(false)
			// does not call back here, so the two methods cannot recurse.
			outerSplitPane.setRightVisible(false);
			setSplitOpen(false);
		}

		revalidate();

		repaint();
	}

	public boolean isSplitOpen() {
		return innerSplitPane.isLeftVisible();
	}

	public void setSplitOpen(boolean splitOpen) {
		if (splitOpen) {
			setSplitVisible(true);

			innerSplitPane.setLeftVisible(true);

			// A collapsed divider reopens at the thumbnail pane's saved location. If none was
			// saved, it uses the thumbnail width plus getThumbnailMargin().
			if (innerSplitPane.getDividerLocation() <= 0) {
				int openLocation = thumbnailPanel.gg;

				if (openLocation == 0) {
					openLocation = thumbnailPanel.thumbWidth + getThumbnailMargin();
				}

				innerSplitPane.setDividerLocation(openLocation);
			}

			sideHost.syncSelection();
		} else {
			innerSplitPane.setLeftVisible(false);
			sideHost.clearSelection();
		}
	}

	/**
	 * Get the margin size for the thumbnail pane. The thumbnail pane requires a
	 * small amount of extra room.
	 * 
	 * @return The margin size for the thumbnail pane
	 */
	protected int getThumbnailMargin() {
		return 50;
	}

	public void setVertDividerLocation(int location) {
		innerSplitPane.setDividerLocation(location);
	}

	public void setHorzDividerLocation(int location) {
		outerSplitPane.setDividerLocation(location);
	}

	private void refreshPageViews() {
		int pageCount = getPageCount();

		JComponent curComponent;
		for (int curPage = 1; curPage <= pageCount; curPage++) {
			curComponent = getPageView(curPage);

			((PageView) curComponent).refreshTiles();
		}
	}

	/**
	 * Select an Annotation.
	 * 
	 * @param annot
	 *            The Annotation to select
	 */
	public void selectAnnotation(final Annotation annot) {

		if (!(annot.getComponent() instanceof SelectableAnnotationComponent)) {
			return;
		}
		final SelectableAnnotationComponent comp = (SelectableAnnotationComponent) annot.getComponent();
		getAnnotationManager().selectAnnotationComponent(comp);
		// Deferred so the component's parent and bounds are settled. A page view parent switches
		// pages, and other parents are first scrolled into view.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JComponent parent = (JComponent) comp.getParent();
				if (parent != null) {
					int pageIndex = -1;
					if (parent instanceof PageView) {
						pageIndex = ((PageView) parent).getPage().getPageIndex();
					}
					if (pageIndex > -1) {
						if (getPageNumber() - 1 != pageIndex) {
							setPage(pageIndex + 1);
						}
					} else if (!parent.getVisibleRect().intersects(getBounds())) {
						parent.scrollRectToVisible(new Rectangle(0, 0, parent.getWidth(), parent.getHeight()));
					}
					parent.scrollRectToVisible(comp.getBounds());
				}
			}
		});
	}

	/**
	 * Scroll to an Annotation.
	 * 
	 * @param annot
	 *            The Annotation to scroll to
	 */
	public void scrollToAnnotation(final Annotation annot) {

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final SelectableAnnotationComponent comp = (SelectableAnnotationComponent) annot.getComponent();
				JComponent parent = (JComponent) comp.getParent();
				if (parent != null) {
					int pageIndex = -1;
					if (parent instanceof PageView) {
						pageIndex = ((PageView) parent).getPage().getPageIndex();
					}
					if (pageIndex > -1) {
						if (getPageNumber() - 1 != pageIndex) {
							setPage(pageIndex + 1);
						}
					} else if (!parent.getVisibleRect().intersects(getBounds())) {
						parent.scrollRectToVisible(new Rectangle(0, 0, parent.getWidth(), parent.getHeight()));
					}
					parent.scrollRectToVisible(comp.getBounds());
				}
			}
		});
	}

	/**
	 * Add an Annotation to the user selection.
	 * 
	 * @param annot
	 *            The annotation to select
	 */
	public void addAnnotationToSelection(final Annotation annot) {
		if (!(annot.getComponent() instanceof SelectableAnnotationComponent)) {
			return;
		}
		final SelectableAnnotationComponent comp = (SelectableAnnotationComponent) annot.getComponent();

		if (getAnnotationManager().isSelected(comp)) {
			return;
		}

		boolean bNothingSelected = getAnnotationManager().getSelectedComponents().size() == 0;
		getAnnotationManager().addComponentToSelection(comp);

		// Scrolling only follows the first selected annotation, so extending a selection does not
		// jump the view.
		if (bNothingSelected) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JComponent parent = (JComponent) comp.getParent();
					if (parent != null) {
						int pageIndex = -1;
						if (parent instanceof PageView) {
							pageIndex = ((PageView) parent).getPage().getPageIndex();
						}
						if (pageIndex > -1) {
							if (getPageNumber() - 1 != pageIndex) {
								setPage(pageIndex + 1);
							}
						} else if (!parent.getVisibleRect().intersects(getBounds())) {
							parent.scrollRectToVisible(new Rectangle(0, 0, parent.getWidth(), parent.getHeight()));
						}
						parent.scrollRectToVisible(comp.getBounds());

						Rectangle onScreenRect = new Rectangle(0, 0, parent.getWidth(), parent.getHeight());
						// A balloon over the comment pane warns when the annotation is entirely
						// outside its parent.
						if (!onScreenRect.contains(comp.getBounds()) && !onScreenRect.intersects(comp.getBounds())) {
							ViewerUIUtil.showBalloon(commentRootPane, Localization.messages.getString("AnnotOffScreenMsg"), commentVisibleRect());
						}
					}
				}
			});
		}
	}

	/**
	 * Get the visible region of the comment panel below its toolbar.
	 *  
	 * @return The visible region of the comment panel
	 */
	private Rectangle commentVisibleRect() {
		CommentTreePanel commentPanel = (CommentTreePanel) getCommentPanel();
		// The rectangle spans the full panel width and starts two toolbar heights down.
		Rectangle commentVisibleRect = commentPanel.getScrollPane().getViewport().getVisibleRect();

		// Use the full width of the comment panel
		commentVisibleRect.width = commentPanel.getWidth();

		// Move the rectangle below the toolbar of the comment panel
		commentVisibleRect.y += commentPanel.getToolbar().getHeight() * 2;

		return commentVisibleRect;
	}

	/**
	 * Deselect an annotation. Has no effect if the annotation is not selected
	 * 
	 * @param annot
	 *            The Annotation to deselect
	 */
	public void deselectAnnotation(Annotation annot) {
		if (!(annot.getComponent() instanceof SelectableAnnotationComponent)) {
			return;
		}
		SelectableAnnotationComponent comp = (SelectableAnnotationComponent) annot.getComponent();
		if (getAnnotationManager().isSelected(comp)) {
			getAnnotationManager().deselectAnnotationComponent(comp);
		}
	}

	public void scrollToPage(int pageNum, int x, int y) {
		scrollToPage(pageNum, x, y, false);
	}

	public void scrollToPage(int pageNum, int x, int y, boolean f) {
		pageNum = normalizePageNumber(pageNum);

		if (pageRootPane.getContentPane().getComponentCount() == 0) {
			return;
		}

		ignoreScrollEvents = false;

		pageLayout.scrollToPageLocation(this, (pageNum - 1), x, y, f);

		ignoreScrollEvents = true;

		adjustPageNumberVertical();
	}

	// ////////////////////
	//
	// Document Change Events
	//
	// ////////////////////

	/**
	 * Event handler for changes to the document.
	 * 
	 * @param event
	 */
	@Override
	public void documentChanged(final DocumentEvent event) {
		// Document events can come from any thread. They are handled on the event thread, and the
		// caller waits. Failures are printed only in debug mode.
		if (SwingUtilities.isEventDispatchThread()) {
			handleDocumentEvent(event);
		} else {
			try {
				final DocumentEvent callableEvent = event;

				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						handleDocumentEvent(callableEvent);
					}
				});
			} catch (Throwable t) {
				if (LicenseValidator.isDebugMode()) {
					t.printStackTrace();
				}
			}
		}
	}

	private void handleDocumentEvent(DocumentEvent event) {
		// Any document change clears the text selection.
		if (selectTextTool != null) {
			selectTextTool.clearSelection();
		}

		// a layer has been added.
		if (event.getEventType() == 2) {
			Layer curLayer = (Layer) event.getObject();
			// The layer is added only if the document really contains it.
			for (int i = 0; i < document.getLayerCount(); i++) {
				if (document.getLayer(i).equals(curLayer)) {
					layerPanel.addLayer(curLayer);
					curLayer.addLayerListener(layerListener);

					layerPanel.getCheckBoxPanel().revalidate();
					// An empty or overridden page mode uses the initial view settings, then
					// "UseThumbs". A stored location's page mode overrides both.
					layerPanel.getCheckBoxPanel().repaint();
					break;
				}
			}
		}
		else if (event.getEventType() == 1 || event.getEventType() == 18) {
			// The event's page index is used directly as a component index, which relies on views
			// matching pages one to one.
			Component cont = pageRootPane.getContentPane().getComponent(event.getPageIndex());
			((PageView) cont).refreshTiles();

			cont.repaint();

			thumbnailPanel.refreshPage(document.getIPage(event.getPageIndex()), event.getPageIndex());
			refreshPanAndZoomTool(event.getPageIndex());
		} else if (event.getEventType() == 13) {
			PageView newPageView = null;
			// This branch re-applies rotation. An index outside the views only re-fits the scale
			// and lays out again.
			if (event.getPageIndex() >= 0 && event.getPageIndex() < pageRootPane.getContentPane().getComponentCount()) {
				// UseOutlines shows bookmarks only if the bookmark panel is in a container.
				// Otherwise thumbnails are shown.
				newPageView = (PageView) pageRootPane.getContentPane().getComponent(event.getPageIndex());
	
				// clear all text selections
				newPageView.clearTextSelection();
				newPageView.invalidateTiles();
				newPageView.rotatePage(rotation);
				newPageView.repaint();
	
				thumbnailPanel.updatePage(event.getPageIndex());
			}
			
			if (zoomMode == ZOOMMODE_FITWIDTH || zoomMode == ZOOMMODE_FITPAGE) {
				setZoomMode(zoomMode); // if fit, need to recalc scale
			}
	
			pageRootPane.getContentPane().doLayout();
			scrollPane.revalidate();
			pageRootPane.revalidate();

			if (newPageView != null && panAndZoomTool != null) {
				// Unknown page modes fall back to thumbnails.
				panAndZoomTool.close(newPageView);
			}
		} else if (event.getEventType() == 16){
			refreshBookmarkPane();
			if (getBookmarkPanel().isActive()) {
				getBookmarkPanel().setPaneVisible(true);
			}
		} else if (event.getEventType() == 11){
			refreshBookmarkPane();
		} else if (event.getEventType() == 3) {
			// Page positions shift when pages are inserted or removed, so stored scroll positions
			// are reset.
			scrollTracker.reset();
			
			updatePageLabel();

			// insert the new page
			IPDFPage newPage = document.getIPage(event.getPageIndex());
			PageView blankPageView = createPageView(newPage);
			blankPageView.setRotation(Math.toRadians(getRotation() + newPage.getPageRotation()));
			// The inserted view takes the current rotation and scale, and loads at once instead of
			// waiting for the incremental loader.
			blankPageView.setScale(getScale2D() / 100.0);
			blankPageView.addMouseListener(mouseListener);
			blankPageView.addMouseMotionListener(mouseDragListener);
			pageRootPane.getContentPane().add(blankPageView, event.getPageIndex());
			blankPageView.loadAnnotations();
			// In paged modes the new view starts hidden, like the views made in createPageViews.
			if (pageLayout.getPageMode() == PAGEMODE_SINGLEPAGE
					|| pageLayout.getPageMode() == PAGEMODE_FACING
					|| pageLayout.getPageMode() == PAGEMODE_COVER) {
				blankPageView.setVisible(false);
			}
			thumbnailPanel.addPage(document.getIPage(event.getPageIndex()), event.getPageIndex());

			refreshComments((ProgressReporter) null);

			setZoomMode(getZoomMode()); // reselect current zoom mode
			pageRootPane.getContentPane().doLayout();
			scrollPane.revalidate();
			pageRootPane.revalidate();
		} else if (event.getEventType() == 4) {
			scrollTracker.reset();
			pageRootPane.getContentPane().remove(event.getPageIndex());
			thumbnailPanel.removePage(event.getPageIndex());

			pageRootPane.getContentPane().doLayout();
			scrollPane.revalidate();
			pageRootPane.revalidate();

			// If the current page was removed, move to the page now at its
			// place
			if (!PdfUtil.isEmpty((Object) toolbar.getjtfPage().getText())
					&& PdfUtil.toInt(toolbar.getjtfPage().getValue()) + 1 == event.getPageIndex() + 1) {
				// If the removed page was the current one, the same number is shown again. That is
				// now the next page, or the last one when the last page was removed, because
				// setPage clamps.
				setPage(event.getPageIndex() + 1);
			}
			updatePageLabel();

			refreshComments((ProgressReporter) null);
		} else if (event.getEventType() == 5) {
			ProgressDialog progressDialog = !ClientProps.isShowProgress(this) ? null
					: ProgressDialog.create(SwingUtilities.windowForComponent(this), Localization.messages.getString("ImportComments"));

			if (progressDialog != null) {
				progressDialog.setModal(false);
				progressDialog.setVisible(true);
				progressDialog.update(0, "Adding annotations...");
				progressDialog.getCancelButton().setVisible(false);
			}

			Hashtable commentsAdded = (Hashtable) event.getObject();
			if (commentsAdded != null) {

				int pageCounter = 0;
				for (Enumeration commentKeys = commentsAdded.keys(); commentKeys.hasMoreElements();) {
					if (progressDialog != null) {
						pageCounter++;
						// Progress counts pages with added comments. Example: the third of four
						// pages gives 75.
						progressDialog.setProgress(pageCounter * 100 / commentsAdded.size());
					}

					Object pageIndex = commentKeys.nextElement();
					Vector comments = (Vector) commentsAdded.get(pageIndex);

					int pageNum = ((Integer) pageIndex).intValue();
					if (pageNum < getPageCount()) {
						PageView pageView = (PageView) getPageView(pageNum + 1);
						// Loading and adding annotations are synchronized on the view, so a
						// background load cannot race this. A view not yet loaded just loads,
						// which picks up the new comments.
						synchronized (pageView) {
							if (pageView.areAnnotationsLoaded()) {
								pageView.addAnnotations(comments, this, commentComponentsVisible);
							} else {
								pageView.loadAnnotations();
							}
						}
					}

					thumbnailPanel.refreshPage(getDocument().getIPage(pageNum), pageNum);
					refreshPanAndZoomTool(pageNum);
				}
				refreshComments(progressDialog);

				if (progressDialog != null) {
					progressDialog.setProgress(100);
				}
			}

			if (progressDialog != null) {
				progressDialog.dispose();
			}
		}

		// an annotation has been added to a page
		else if (event.getEventType() == 8) {
			if (event.getPageIndex() < getPageCount()) {
				PageView pageView = (PageView) getPageView(event.getPageIndex() + 1);
				synchronized (pageView) {
					if (pageView.areAnnotationsLoaded()) {

						Vector tempAnnots = new Vector();
						tempAnnots.add((Annotation) event.getObject());
						pageView.addAnnotations(tempAnnots, this, commentComponentsVisible);
						if (JavaVersion.needsPartialRepaint() && event.getObject() instanceof BaseAnnotation) {
							JComponent tempComp = ((BaseAnnotation) event.getObject()).getComponent();
							if (tempComp != null) {
								pageView.repaintRegion(tempComp.getBounds());
							} else {
								pageView.repaint();
							}
						}
					} else {
						pageView.loadAnnotations();
					}
				}
				thumbnailPanel.refreshPage(getDocument().getIPage(event.getPageIndex()), event.getPageIndex());
				refreshPanAndZoomTool(event.getPageIndex());

				BaseAnnotation annotation = (BaseAnnotation) event.getObject();
				if (annotation instanceof FormWidget) {
					((FormWidget) annotation).setWidgetHighlight(fieldsHighlight);
					if (((FormWidget) annotation).getField() instanceof SignatureField2) {
						signaturePanel.addSignature((SignatureField2) ((FormWidget) annotation).getField());
						
						// While a tool is active, the signature pane keeps its active state.
						if (!ClientProps.isToolActive(this)) {
							updateSignatureActive();
						}
					}
				} else {
					commentPanel.addAnnotation(annotation, event.getPageIndex());
					refreshCommentPanel();

					if (annotation instanceof FileAttachmentAnnotation) {
						updateAttachmentActive();
					}
				}
			}
		}
		// annotation removed event
		else if (event.getEventType() == 6) {
			int annotPageIndex = event.getPageIndex();
			if ((annotPageIndex >= 0) && (annotPageIndex < getPageCount())) {
				PageView annotPageView = (PageView) getPageView(annotPageIndex + 1);
				annotPageView.refreshAnnotations();
				annotPageView.repaint();

				thumbnailPanel.refreshPage(document.getIPage(annotPageIndex), annotPageIndex);
				refreshPanAndZoomTool(event.getPageIndex());
			}
		} else if (event.getEventType() == 9) {
			int annotPageIndex = event.getPageIndex();
			if ((annotPageIndex >= 0) && (annotPageIndex < getPageCount())) {
				PageView firstPageView = (PageView) getPageView(annotPageIndex + 1);

				List comments = (List) event.getObject();
				BaseAnnotation ac;
				for (int idx = 0; idx < comments.size(); idx++) {
					ac = (BaseAnnotation) comments.get(idx);

					JComponent comp = ac.getComponent();

					// Annotations without a component have nothing to remove from the view. The
					// annotation forgets it, so that adding it again (redo) shows a new one.
					if (!(comp == null))
						firstPageView.remove(comp);
					ac.setComponent(null);
					// A signature field whose last widget went leaves the signatures pane too.
					if (ac instanceof FormWidget && ((FormWidget) ac).getField() instanceof SignatureField2 && ((FormWidget) ac).getField().getWidgets().isEmpty())
						signaturePanel.removeSignature((SignatureField2) ((FormWidget) ac).getField());
				}

				firstPageView.repaint();
				thumbnailPanel.refreshPage(getDocument().getIPage(annotPageIndex), annotPageIndex);
				refreshPanAndZoomTool(event.getPageIndex());
				
				commentPanel.refreshPage(event.getPageIndex());
				refreshCommentPanel();
			}
		}

		else if (event.getEventType() == 10) {
			pageRootPane.getContentPane().getComponent(event.getPageIndex()).repaint();
			thumbnailPanel.refreshPage(document.getIPage(event.getPageIndex()), event.getPageIndex());
			refreshPanAndZoomTool(event.getPageIndex());
			commentPanel.refreshPage((BaseAnnotation) event.getObject(), event.getPageIndex());
			refreshCommentPanel();

			if (event.getObject() instanceof FormWidget) {
				if (((FormWidget) event.getObject()).getField() instanceof SignatureField2) {
					signaturePanel.addSignature((SignatureField2) ((FormWidget) event.getObject()).getField());
				}
			}
		} else if (event.getEventType() == 14) {
			updateAttachmentActive();
		} else if (event.getEventType() == 20){
			if (event.getObject() instanceof int[]) {
				int[] range = (int[]) event.getObject();
				for (int i = 0; i < range.length; i++) {
					((ThumbnailListModel) getThumbnailPanel().getThumbList().getModel()).notifyChanged(range[i], range[i]);
				}
			}
            // Re-installing the formatter makes the field redraw the page label after labels
            // change.
            getToolbar().getjtfPage().getFormatter().install(getToolbar().getjtfPage());  // force page number formatter to render page label
		} else if (event.getEventType() == 7){
			if(document != null){
				LayoutManager manager = pageRootPane.getContentPane().getLayout();
				// Only facing layouts have a reading direction. Other layouts ignore this event.
				boolean layoutR2L = isLayoutR2L();
				if (manager instanceof FacingLayoutManager) {
					((FacingLayoutManager) manager).setRightToLeft(layoutR2L);
					pageRootPane.getContentPane().doLayout();
					getScrollPane().getViewport().validate();
				} else if (manager instanceof ContinuousLayoutManager) {
					((ContinuousLayoutManager) manager).setRightToLeft(layoutR2L);
					pageRootPane.getContentPane().doLayout();
					getScrollPane().getViewport().validate();
				}
			}
		}

		// Hook for debugging
		if(ClientProps.getDebugDocumentListener(this) != null){
			ClientProps.getDebugDocumentListener(this).documentChanged(event);
		}
	}

	/**
	 * Fetch the scroll pane which contains the pages
	 * 
	 * @return The scroll pane used to display pages
	 */
	public JScrollPane getScrollPane(){
		return scrollPane;
	}

	@Override
	public JRootPane getRootPane(){
		return pageRootPane;
	}

	public int getSplitPolicy() {
		return splitPolicy;
	}

	public void setSplitPolicy(int newSplitPolicy) {
		if (!(newSplitPolicy == splitPolicy)) {
			splitPolicy = newSplitPolicy;
			applyPageMode((ViewLocation) null);
		}
	}

	/** Return pane that displays the thumbnails */
	protected JPanel createThumbPane() {
		return new ThumbnailsPanel(this, sideHost, panelCards);
	}

	protected PageView createPageView(IPDFPage page) {
		return new PageView(page, this, commentComponentsVisible, viewManager);
	}

	protected BookmarkTreePanel createBookmarkPane() {
		return new BookmarkTreePanel(new BookmarkSelectionListener(), this, sideHost, panelCards);
	}

	protected DestinationsPanel createDestinationPane() {
		return new DestinationsPanel(this, sideHost, panelCards);
	}

	protected PDFToolbar createToolbar() {
		return new PDFToolbar();
	}

	/**
	 * Event handler for mouse dragging.
	 */
	private MouseMotionAdapter mouseDragListener = new MouseMotionAdapter() {
		public void mouseDragged(MouseEvent e) {

			mouseEvent(e);
		}
	};

	/**
	 * Handler for property changes of the page field and the split pane.
	 */
	private PropertyChangeListener propertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			PDFViewerBean.this.propertyChange(e);
		}
	};

	/**
	 * Formatter for changing between page number text and value.
	 */
	private DefaultFormatter pageNumberFormatter = new DefaultFormatter() {
		// The value is a 0-based page index shown as the document's page label. With no document
		// the field is empty.
		public String valueToString(Object value) throws ParseException {
			if (document != null) {
				return ((PDFDocumentImpl) document).getPageLabel(PdfUtil.toInt(value));
			} else {
				return "";
			}
		}

		// Text is parsed as a page label. Without a document every entry maps to -1, which
		// propertyChange rejects.
		public Object stringToValue(String text) throws ParseException {
			if (document != null) {
				return ((PDFDocumentImpl) document).getPageIndex(text);
			} else {
				return -1;
			}
		}
	};

	/**
	 * Event handler for mouse actions on the pane.
	 */
	protected MouseListener mouseListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			mouseEvent(e);
		}

		public void mouseReleased(MouseEvent e) {
			mouseEvent(e);
		}
	};

	/**
	 * Event handler for mouse wheel actions on the pane.
	 */
	private MouseWheelListener wheelListener = new MouseWheelListener() {
		public void mouseWheelMoved(MouseWheelEvent e) {
			mouseWheelEvent(e);
		}
	};

	/**
	 * Display an error message.
	 * 
	 * @param title
	 *            The title for the message
	 * @param e
	 *            The exception to display
	 */
	public void showError(String title, Throwable e) {
		if (e instanceof PDFPermissionException) {
			MessageDialog.showException(this, e);
		} else if (PdfUtil.isEqual(e.getMessage(), Localization.messages.getString("DynamicXFAWarning"))) {
			MessageDialog.showWarning(this, e.getMessage());
		} else if (e instanceof OutOfMemoryError) {
			MessageDialog.showErrorWithException(this, title, "Out of Memory", e);
		} else if (PdfUtil.isEqual(PdfUtil.toSafeString((Object) title), PdfUtil.toSafeString((Object) e.getMessage()))) {
			// When the title and the message are the same, the message is left out so it does not
			// show twice.
			MessageDialog.showErrorWithException(this, PdfUtil.toSafeString((Object) title), null, e);
		} else {
			MessageDialog.showErrorWithException(this, PdfUtil.toSafeString((Object) title), PdfUtil.toSafeString((Object) e.getMessage()), e);
		}
	}

	/**
	 * Display a message.
	 * 
	 * @param message
	 *            The message to display
	 */
	public void showMessage(String message) {
		if (PdfUtil.isEmpty((Object) message)) {
			MessageDialog.showMessage(this, Localization.messages.getString("SystemError"));
		} else {
			MessageDialog.showMessage(this, message);
		}
	}

	/**
	 * Get the index of the page view at a location.
	 * 
	 * @param x
	 *            x-position of location
	 * @param y
	 *            y-position of location
	 */
	public int getPageByLocation(int x, int y) {
		for (int i = 0; i < getRootPane().getContentPane().getComponentCount(); i++) {
			PageView someBean = (PageView) getRootPane().getContentPane().getComponent(i);
			// Only visible views count, and the first match wins. The result is -1 outside every
			// page.
			if (someBean.isVisible() && someBean.getBounds().contains(x, y)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Adjusts the color mode between a normal color and an inverse color mode.
	 * 
	 * @param invertColors
	 *            inverse mode?
	 */
	public void setInvertColorsMode(boolean invertColors) {
		this.invertColors = invertColors;
		// The mode is stored even without a document. Views made later take it in createPageViews.
		if (document == null) {
			return;
		}
		for (int index = 0; index < document.getPageCount(); index++) {
			((IPDFPageView) getPageView(index + 1)).setInvertColorsMode(invertColors);
		}
	}

	public int getZoomMode() {
		return zoomMode;
	}

	public void setZoomMode(int zoomMode) {
		if (SwingUtilities.isEventDispatchThread()) {
			applyZoomMode(zoomMode);
		} else {
			final int callableZoomMode = zoomMode;

			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						applyZoomMode(callableZoomMode);
					}
				});
			} catch (Throwable t) {
				LicenseValidator.printStackTraceIfDebug(t);
			}
		}
	}

	private void applyZoomMode(int zoomMode) {
		this.zoomMode = zoomMode;
		if (document == null) {
			return;
		}

		if (this.zoomMode == ZOOMMODE_FITWIDTH || this.zoomMode == ZOOMMODE_FITPAGE) {
			// Fit modes never show a horizontal bar, because the width is fitted.
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			int pageIndex = normalizePageNumber(getPageNumber()) - 1;
			if (pageIndex >= 0) {

				// Viewport sizes must be current before the fit scale is computed from them.
				if (!isValid()) {
					scrollPane.getViewport().validate();
				}

				double scale = pageLayout.getFitZoom(this, pageIndex);

				// Save the relative vertical position before scaling.
				double relativePagePosition = (scrollPane.getVerticalScrollBar().getValue()) * 1.0 / scrollPane.getVerticalScrollBar().getMaximum();

				// If the view was exactly at the top of the current page (page y minus the
				// margin), it stays aligned to that page top after rescaling. Otherwise the
				// relative position is kept. Example: 1000 of 5000 is 0.2, and with a new maximum
				// of 6000 the value becomes 1200.
				boolean firstPage = false;
				JComponent pageView = getPageView(pageIndex + 1);
				firstPage = (scrollPane.getVerticalScrollBar().getValue()) == ((pageView.getY()) - pageMargin);

				applyScale(scale);

				if ((this.zoomMode == ZOOMMODE_FITWIDTH || this.zoomMode == ZOOMMODE_FITPAGE) && !firstPage) {
					scrollPane.getVerticalScrollBar().setValue((int) Math.round(relativePagePosition * scrollPane.getVerticalScrollBar().getMaximum()));
				} else {
					scrollPane.getVerticalScrollBar().setValue(((pageView.getY())) - pageMargin);
				}
			}
		} else {
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		}
	}

	/**
	 * Zooms in or out to a specified rectangle, trying to make the
	 * rectangle fill the screen if possible
	 * 
	 * @param rect
	 */
	public void zoomToRect(Rectangle2D rect) {
		setHistoryRecording(false);
		// Detach the synchronized scrolling listener
		if (getClientProperty("SyncScroll") != null && getClientProperty("SyncScroll") instanceof AdjustmentListener) {
			AdjustmentListener syncScrolling = (AdjustmentListener) getClientProperty("SyncScroll");

			scrollPane.getVerticalScrollBar().removeAdjustmentListener(syncScrolling);
			scrollPane.getHorizontalScrollBar().removeAdjustmentListener(syncScrolling);
		}
		getPanAndZoomTool().setEnabled(false);

		// calculate new Zoom scale
		Insets scrollPaneInset = scrollPane.getBorder().getBorderInsets(scrollPane);
		// The visible area is reduced by the scroll pane border and 10 px per axis for the scroll
		// bars.
		int visHeight = scrollPane.getViewport().getHeight() - scrollPaneInset.bottom - scrollPaneInset.top;

		// Allow some room for the scrollbars
		visHeight -= 10;

		int visWidth = scrollPane.getViewport().getWidth() - scrollPaneInset.left - scrollPaneInset.right;
		visWidth -= 10;

		double oldScale = getScale2D();

		// Dividing by oldScale/100 converts the rectangle to 100% units. Example: a 200 px wide
		// rectangle at 100% in a 790 px view gives 3.95, so 395%. The smaller of the two axes is
		// used so the whole rectangle fits.
		double scaleX = visWidth / (rect.getWidth() * 100.0 / oldScale);
		double scaleY = visHeight / (rect.getHeight() * 100.0 / oldScale);
		double scale = Math.min(scaleX, scaleY) * 100.0; // change to % scale

		// don't try to magnify beyond 6400%
		double newScale = Math.min(6400.0, (int) scale);

		// The scale is truncated to whole percent and capped at 6400.
		double newScale2D = applyMagnification(newScale);

		setZoomMode(ZOOMMODE_NORMAL);

		// determine which PageView to pan
		PageView pageView = (PageView) pageRootPane.getContentPane().getComponent(0);
		// The anchor view defaults to the first page. A visible page containing the rectangle's
		// top left corner replaces it.
		int minX = Integer.MAX_VALUE;

		for (int i = 0; i < pageRootPane.getContentPane().getComponentCount(); i++) {
			PageView curPageView = (PageView) pageRootPane.getContentPane().getComponent(i);

			minX = Math.min(minX, curPageView.getX());

			if (curPageView.isVisible() && (curPageView.getY() < rect.getY())
					&& (curPageView.getBounds().getMaxY() > rect.getY()) && curPageView.getX() < rect.getX()
					&& (curPageView.getBounds().getMaxX() > rect.getX())) {
				pageView = curPageView;
			}
			curPageView.setScale(newScale2D / 100.0);
		}

		// Offsets are taken before rescaling and scaled by new/old afterwards, to find where the
		// rectangle centre lands.
		double translateY = rect.getCenterY() - pageView.getY();
		double translateX = rect.getCenterX() - pageView.getX();

		// need to do layout work before adjusting scrollbars
		scrollPane.validate();

		// calculate the scrollbar locations for the center of the rect
		int newScrollY = (int) (pageView.getY() + (translateY * newScale2D) / oldScale);
		int newScrollX = (int) (pageView.getX() + (translateX * newScale2D) / oldScale);

		// Centres the rectangle in the viewport.
		scrollPane.getVerticalScrollBar().setValue(newScrollY - scrollPane.getViewport().getHeight() / 2);

		scrollPane.getHorizontalScrollBar().setValue((newScrollX - scrollPane.getViewport().getWidth() / 2));

		pageRootPane.repaint();

		// Update the PanAndZoom state to reflect the truth
		getPanAndZoomTool().setEnabled(true);
		adjustPageNumberVertical();
		setHistoryRecording(true);
		saveHistory(true);
		if (PdfUtil.isTrue(getClientProperty("SyncScale"))) {
			firePropertyChange("viewerScale", oldScale, getScale2D());
		}
	}

	protected void componentResized(ComponentEvent evt) {
		if (zoomMode == ZOOMMODE_FITPAGE || zoomMode == ZOOMMODE_FITWIDTH) {
			setZoomMode(zoomMode); // if fit, need to recalc scale
		}
	}

	/**
	 * Gets the text selected by the user
	 * 
	 * @return the text selected by the user in the PDF document, or null if no
	 *         text is selected.
	 */
	public TextSelection getSelectedText() {
		for (int i = 0; i < getPageCount(); i++) {
			PageView curPageView = ((PageView) getPageView(i + 1));
			TextSelection selectedText = curPageView.getTextSelection();
			if (selectedText != null) {
				return selectedText;
			}
		}
		return null;
	}

	/**
	 * Starts the magnify rectangle tool. This tool allows the user to draw a
	 * bounding box using the mouse and the viewer automatically zooms to that
	 * area
	 */
	public void startMagnifyRect() {
		if (document != null) {
			getMagRectTool().activate(this, ((ToolGlassPane) getRootPane().getGlassPane()));
		} else {
			getSelectToolbar().getjbHand().setSelected(true);
		}
	}

	/**
	 * Starts the loupe tool.
	 */
	public void startLoupeTool() {
		if (document != null) {
			getLoupeTool().attach(this, ((ToolGlassPane) getRootPane().getGlassPane()));
		} else {
			getSelectToolbar().getjbHand().setSelected(true);
		}
	}

	private void activatePanAndZoom() {
		if (document != null) {
			getPanAndZoomTool().show((PageView) getPageView(getPageNumber()));
		} else {
			// Turn the pan and zoom tool back off in case no document is loaded
			getToolbar().getjbPanAndZoom().doClick();
		}
	}

	private void updatePanAndZoomPage() {
		getPanAndZoomTool().select((PageView) getPageView(getPageNumber()));
	}

	/**
	 * Starts the text selection tool.
	 */
	public void startTextSelection() {
		if (document == null) {
			getSelectToolbar().getjbHand().setSelected(true);
		} else {
			prepareTextSelection();
			getSelectTextTool().activate(this, ((ToolGlassPane) getRootPane().getGlassPane()));
		}
	}

	/**
	 * Hook before text selection starts; currently does nothing.
	 */
	private void prepareTextSelection() {
	}
	
	/**
	 * Start an advanced search. The search dialog is opened later on the
	 * event thread.
	 */
	public void startAdvancedSearch(){
		if(searchPanel != null) {
			searchPanel.setOpen(false);
		}
		
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				getTextSearchController().open(document);
			}
		});
	}
	
	protected SearchDialog2 getTextSearchController(){
		if (textSearchController == null) {
			textSearchController = new SearchDialog2(SwingUtilities.getWindowAncestor(pageRootPane), this);
		}
		return textSearchController;
	}

	/**
	 * Open up the quick search panel
	 */
	public void startSearch() {
		if (searchPanel == null) {
			searchPanel = new SearchBarController(this);
		}

		if (!searchPanel.isOpen()) {
			searchPanel.setOpen(true);
		} else {
			searchPanel.getSearchField().requestFocus();
			searchPanel.getSearchField().selectAll();
		}

	}

	/**
	 * Close quick search panel.
	 */
	public void closeSearch() {
		if (searchPanel != null) {
			searchPanel.setOpen(false);
		}
	}

	/**
	 * Open up the advanced search dialog and populate with the provided search
	 * term
	 */

	public void startAdvancedSearch(String searchTerm) {
		startAdvancedSearch();
		getTextSearchController().search(searchTerm);
	}

	public void closeAdvancedSearch() {
		if (textSearchController != null) {
			textSearchController.close();
		}
	}

	/**
	 * Ends the loupe and the region tool (text selection, zoom to a rectangle, snapshot) that
	 * work on the pages
	 */
	private void cancelPageTools() {
		ToolGlassPane glassPane = (ToolGlassPane) getRootPane().getGlassPane();
		if (glassPane.getTool() != null) {
			glassPane.getTool().deactivate();
		}
		if (glassPane.getActiveTool() != null) {
			glassPane.getActiveTool().deactivate();
		}
	}

	/**
	 * Stop the text selection tool
	 */
	public void stopTextSelection() {
		ToolGlassPane glassPane = (ToolGlassPane) getRootPane().getGlassPane();
		if (glassPane.getActiveTool() != null) {
			glassPane.getActiveTool().deactivate();
		}
	}

	/**
	 * Set the colors to use for selecting and highlighting text. The selection
	 * color is the color to display the selection with, while the highlight
	 * color is the color to apply when highlighting text.
	 * 
	 * @param selectionColor
	 *            colour to show selections in.
	 * @param highlightColor
	 *            colour to show highlights in
	 */
	public static void setTextSelectionColors(Color selectionColor, Color highlightColor) {
		PageView.selectionColor = selectionColor;
		PageView.xorColor = highlightColor;
	}

	/* Accessors for the tools. */

	protected SelectTextTool getSelectTextTool() {
		if (selectTextTool == null) {
			selectTextTool = new SelectTextTool(this);
		}

		return selectTextTool;
	}

	protected MagnifyRectTool getMagRectTool() {
		if (magRectTool == null) {
			magRectTool = new MagnifyRectTool();

		}

		return magRectTool;
	}

	private LoupeTool getLoupeTool() {
		if (loupeTool == null) {
			loupeTool = new LoupeTool();
			ClientProps.setLoupeTool(this, loupeTool);

			// Two linked viewers share loupe tools through client properties. The link is made
			// once, by whichever viewer creates its loupe first.
			if (getClientProperty("SyncViewer") != null && getClientProperty("SyncLoupeTool") == null) {
				PDFViewerBean master = (PDFViewerBean) getClientProperty("SyncViewer");

				master.putClientProperty("SyncLoupeTool", loupeTool);
				putClientProperty("SyncLoupeTool", master.getLoupeTool());
			}

			initToolNoCancelList();
		}

		return loupeTool;
	}

	protected void initToolNoCancelList() {
		// The list is built once. Later calls leave an existing ToolNoCancel list unchanged.
		if (getClientProperty("ToolNoCancel") == null) {
			Vector noCancelTools = new Vector();
			noCancelTools.add(pageFirstCommand);
			noCancelTools.add(pageLastCommand);
			noCancelTools.add(pageMoreCommand);
			noCancelTools.add(pageLessCommand);
			noCancelTools.add(magnifyMoreCommand);
			noCancelTools.add(magnifyLessCommand);
			noCancelTools.add(actualSizeCommand);
			noCancelTools.add(fitPageCommand);
			noCancelTools.add(fitWidthCommand);
			noCancelTools.add(setPageCommand);
			noCancelTools.add(prevViewCommand);
			noCancelTools.add(nextViewCommand);

			noCancelTools.add("HideLeftPanes");
			noCancelTools.add("HideAnnotPane");

			putClientProperty("ToolNoCancel", noCancelTools);
		}
	}

	private AnnotationController getPanAndZoomTool() {
		if (panAndZoomTool == null) {
			panAndZoomTool = new AnnotationController(this, viewManager);
			ClientProps.setPanAndZoomTool(this, panAndZoomTool);
		}

		return panAndZoomTool;
	}

	protected void refreshPanAndZoomTool(int dirtyPageNum) {
		if (panAndZoomTool != null) {
			panAndZoomTool.refresh((PageView) getPageView(dirtyPageNum + 1));
		}
	}

	/**
	 * Apply the provided magnification to the view.
	 * 
	 * @param newScale
	 *            The new scale to apply
	 * @return The new scale that was applied. If a non-positive value is passed
	 *         in, the smallest magnification in the list is applied and
	 *         returned
	 */
	private double applyMagnification(double newScale) {
		// Listening stops while the box is updated, so this does not call back into
		// itemStateChanged.
		magnifyListener.setListening(false);

		// Example: 123.456 is shown as "123.5" by the ##.# format. The stored scale keeps the full
		// value.
		if (newScale > 0.0) {
			getToolbar().getjcbMagnify().setSelectedItem(magnifyFormat.format(newScale));
		} else {
			// Select the last non-zero magnification value

			for (int index = getToolbar().getjcbMagnify().getItemCount() - 1; index >= 0; --index) {
				// Non-positive requests take the last non-zero entry, which is the smallest
				// magnification (10 with the default list).
				if (PdfUtil.toInt(getToolbar().getjcbMagnify().getItemAt(index)) != 0) {
					getToolbar().getjcbMagnify().setSelectedIndex(index);
					break;
				}
			}

			newScale = PdfUtil.toInt(getToolbar().getjcbMagnify().getSelectedItem());
		}
		// Return new value
		scale2D = newScale;

		// Only the field and the combo box change here. Callers must still rescale the page views.
		magnifyListener.setListening(true);
		return newScale;
	}

	public ThumbnailPanel getThumbnailPanel() {
		return thumbnailPanel;
	}

	public BookmarkPanel getBookmarkPanel() {
		return bookmarkPanel;
	}

	/**
	 * Get the attachment pane for this viewer.
	 * 
	 * @return the attachment pane
	 */
	public AttachmentPanel getAttachmentPanel() {
		if (attachmentPanel == null)
			attachmentPanel = new AttachmentListPanel(new AttachmentHandler(), false, this, sideHost, panelCards);
		return attachmentPanel;
	}

	public LayerPanel getLayerPanel() {
		if (layerPanel == null) {
			layerPanel = new LayerListPanel(this, sideHost, panelCards);
		}
		return layerPanel;
	}
	
	public TagPanel getTagPanel() {
		if (tagPanel == null) {
			tagPanel = new TagsPanel(this, sideHost, panelCards);
		}
		return tagPanel;
	}

	public SignaturePanel getSignaturePanel() {
		if (signaturePanel == null) {
			initSignaturePane();
		}

		return signaturePanel;
	}

	public DestinationPanel getDestinationPanel() {
		return destinationPanel;
	}

	protected void initSignaturePane() {
		signaturePanel = new SignatureTreePanel(this, sideHost, panelCards);
	}

	public PageViewPanel getPageViewPanel() {
		if (pageViewPanel == null) {
			initPageViewPane();
		}
		return pageViewPanel;
	}

	protected void initPageViewPane() {
		pageViewPanel = new PageViewPanelImpl(this);
	}

	/**
	 * Get the comment pane for this viewer
	 * 
	 * @return the comment pane
	 */
	public CommentPanel getCommentPanel() {
		if (commentPanel == null) {
			initCommentPane();
		}
		return commentPanel;
	}

	protected void initCommentPane() {
		commentPanel = new CommentTreePanel(this, sideHost, panelCards, outerSplitPane);
	}

	// ////////////////////
	// page layout modes for the viewer

	public void setPageMode(int newMode) {
		// Only change the mode if it's different than the current mode
		if (newMode == pageLayout.getPageMode()) {
			return;
		}

		int pageNum = normalizePageNumber(getPageNumber());
		int yPos = scrollPane.getVerticalScrollBar().getValue();

		Container contentPane = pageRootPane.getContentPane();

		if (newMode == PAGEMODE_CONTINUOUS) {
			// Continuous layouts capture the current location first. After the new layout is in
			// place it is replayed on a later event, so the same spot shows again.
			final GotoPageAction location = getCurrentLocation();

			pageLayout = new ContinuousMode();
			contentPane.setLayout(new PageFlowLayout(0, pageGap, pageMargin));

			for (int index = 0; index < contentPane.getComponentCount(); index++) {
				contentPane.getComponent(index).setVisible(true);
			}

			if (pageNum > 0 && pageNum <= contentPane.getComponentCount()
					&& (PageView) getPageView(pageNum) != null) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						handleAction(location);
					}
				});				
			}
		} else if (newMode == PAGEMODE_SINGLEPAGE) {
			pageLayout = new SinglePageLayout();
			SinglePageLayoutManager layout = new SinglePageLayoutManager(pageGap, pageMargin);
			contentPane.setLayout(layout);
			if (pageNum > 0 && pageNum <= contentPane.getComponentCount()) {
				layout.showPage(contentPane, pageNum - 1, true);
			}
			if (pageNum > 0 && pageNum <= contentPane.getComponentCount()) {
				ignoreScrollEvents = false;
				// The offset inside the page is kept. Example: page top at 1995 and view at 2100
				// gives a scroll value of 105 in single-page mode.
				int compTop = getPageView(pageNum).getY() - pageMargin;
				if (compTop < yPos) {
					scrollPane.getVerticalScrollBar().setValue(yPos - compTop);
				} else {
					scrollPane.getVerticalScrollBar().setValue(0);
				}
				ignoreScrollEvents = true;
			}
		} else if (newMode == PAGEMODE_FACING) {
			pageLayout = new FacingPagesLayout();
			FacingLayoutManager layout = new FacingLayoutManager(pageGap, pageMargin);
			// Right-to-left reading order comes from the document's view preferences, so it is
			// only read when a document exists.
			if (document != null) {
				layout.setRightToLeft(this.isLayoutR2L());
			}
			contentPane.setLayout(layout);
			if (pageNum > 0 && pageNum <= contentPane.getComponentCount()) {
				layout.showPage(contentPane, pageNum - 1, true);
			}
		} else if (newMode == PAGEMODE_COVER) {
			pageLayout = new CoverFacingPagesLayout();
			CoverFacingLayoutManager layout = new CoverFacingLayoutManager(pageGap, pageMargin);
			if (document != null) {
				layout.setRightToLeft(this.isLayoutR2L());
			}
			contentPane.setLayout(layout);
			if (pageNum > 0 && pageNum <= contentPane.getComponentCount()) {
				layout.showPage(contentPane, pageNum - 1, true);
			}
		} else if (newMode == PAGEMODE_FACING_CONTINUOUS) {
			final GotoPageAction location = getCurrentLocation();

			pageLayout = new ContinuousLayout();
			ContinuousLayoutManager layout = new ContinuousLayoutManager(pageGap, pageMargin);
			if (document != null) {
				layout.setRightToLeft(this.isLayoutR2L());
			}
			contentPane.setLayout(layout);
			for (int index = 0; index < contentPane.getComponentCount(); index++) {
				contentPane.getComponent(index).setVisible(true);
			}

			if (pageNum > 0 && pageNum <= contentPane.getComponentCount()
					&& (PageView) getPageView(pageNum) != null) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						handleAction(location);
					}
				});
			}
		} else if (newMode == PAGEMODE_COVER_CONTINUOUS) {
			final GotoPageAction location = getCurrentLocation();

			pageLayout = new CoverContinuousMode();
			CoverContinuousLayout layout = new CoverContinuousLayout(pageGap, pageMargin);
			if (document != null) {
				layout.setRightToLeft(this.isLayoutR2L());
			}
			contentPane.setLayout(layout);
			for (int index = 0; index < contentPane.getComponentCount(); index++) {
				contentPane.getComponent(index).setVisible(true);
			}

			if (pageNum > 0 && pageNum <= contentPane.getComponentCount()
					&& (PageView) getPageView(pageNum) != null) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						handleAction(location);
					}
				});
			}
		}

		// Fit modes are re-applied because the new layout changes the available width and height.
		setZoomMode(zoomMode);
		contentPane.doLayout();
		getScrollPane().getViewport().validate();
	}

	protected boolean isLayoutR2L() {
		return PdfUtil.isEqual(document.getDocumentViewPrefs().getDirection(), "R2L");
	}

	public int getPageMode() {
		return pageLayout.getPageMode();
	}

	public ButtonGroup getToolbarButtonGroup() {
		if (toolbarButtonGroup == null) {
			toolbarButtonGroup = new ButtonGroup();
		}
		return toolbarButtonGroup;
	}

	private void applyPageLayout(String initialLayout) {
		// Empty or overridden layouts use the initial view settings, and "OneColumn" as a last
		// resort. Unknown names leave the page mode unchanged.
		if (PdfUtil.isEmpty((Object) initialLayout) || initialViewSettings.isOverridePageLayout()) {
			initialLayout = initialViewSettings.getPageLayout();
			if (PdfUtil.isEmpty((Object) initialLayout)) {
				initialLayout = "OneColumn";
			}
		}

		// TwoPageRight and TwoColumnRight map to the cover modes.
		if (initialLayout.equals("OneColumn")) {
			setPageMode(PAGEMODE_CONTINUOUS);
		} else if (initialLayout.equals("SinglePage")) {
			setPageMode(PAGEMODE_SINGLEPAGE);
		} else if (initialLayout.equals("TwoColumnLeft")) {
			setPageMode(PAGEMODE_FACING_CONTINUOUS);
		} else if (initialLayout.equals("TwoPageLeft")) {
			setPageMode(PAGEMODE_FACING);
		} else if (initialLayout.equals("TwoPageRight")) {
			setPageMode(PAGEMODE_COVER);
		} else if (initialLayout.equals("TwoColumnRight")) {
			setPageMode(PAGEMODE_COVER_CONTINUOUS);
		}
	}

	private void applyInitialView() {
		// Apply the initial view magnification

		double magnification = 100.0;
		double oldmag = -1.0;

		// The document's open action runs first. If it is a go-to action, its page and zoom are
		// kept unless the magnification is overridden.
		Action initialAction = document.getOpenAction();

		if (initialAction != null) {
			handleAction(initialAction);
		}

		boolean bGoToPageAction = initialAction instanceof GotoPageAction;

		if (!bGoToPageAction || initialViewSettings.isOverrideMagnification()) {
			String initialMag = initialViewSettings.getMagnification();
			if (PdfUtil.isEmpty((Object) initialMag)) {
				initialMag = "FitH";
			}

			try {
				// A numeric magnification is a percentage. Names make the parse fail and are
				// handled in the catch: FitActual, FitH and Fit. Anything else keeps the current
				// scale. The default is FitH.
				double parsedMagnification = Double.valueOf(initialMag);
				zoomMode = ZOOMMODE_NORMAL;
				magnification = parsedMagnification;

				magnification = applyMagnification(magnification);
				setZoomMode(zoomMode);
			} catch (Exception e) {
				if (initialMag.equals("FitActual")) {
					zoomMode = ZOOMMODE_NORMAL;
					magnification = applyMagnification(100.0);
				} else if (initialMag.equals("FitH")) {
					zoomMode = ZOOMMODE_FITWIDTH;

					if (document.getPageCount() > 0) {
						magnification = applyMagnification(pageLayout.getFitZoom(this, 0));
					}
				} else if (initialMag.equals("Fit")) {
					zoomMode = ZOOMMODE_FITPAGE;

					if (document.getPageCount() > 0) {
						magnification = applyMagnification(pageLayout.getFitZoom(this, 0));
					}
				} else {
					zoomMode = ZOOMMODE_NORMAL;
					magnification = applyMagnification(getScale2D());
				}
			}

			// applyMagnification only updates the stored scale, so every view is rescaled here.
			for (int i = 0; i < document.getPageCount(); i++) {
				PageView view = (PageView) pageRootPane.getContentPane().getComponent(
						i);
				view.setScale(magnification / 100.0);
			}
		}

		// set the current page
		if (!bGoToPageAction) {
			setPage(1);
		}
	}

	/**
	 * Navigate back in Views history (displays previous view in the history
	 * list).
	 */
	public void gotoPreviousView() {
		setHistoryRecording(false);

		if (getLocationHistory().hasPrevious()) {
			restoreLocation(((LocationHistoryImpl) getLocationHistory()).back());

			notifyLocationChanged(false);
		} else {
			// At the start of the history, listeners are told to go to a previous document
			// instead.
			notifyPreviousDocument();
		}

		setHistoryRecording(true);
	}

	/**
	 * Navigate forward in Views history (displays next view in the history
	 * list).
	 */
	public void gotoNextView() {
		setHistoryRecording(false);

		if (getLocationHistory().hasNext()) {
			restoreLocation(((LocationHistoryImpl) getLocationHistory()).forward());

			notifyLocationChanged(false);
		} else {
			notifyNextDocument();
		}

		setHistoryRecording(true);
	}

	private void restoreLocation(HistoryEntry location) {
		setHistoryRecording(false);

		handleAction(historyToAction(location));

		setHistoryRecording(true);
	}

	private GotoPageAction historyToAction(HistoryEntry location) {
		IPDFPage part = getDocument().getIPage(location.getPageIndex());

		GotoPageAction action = new GotoPageAction(part, location.getX(), location.getY(),
				location.getScale());

		action.setZoomMode(location.getZoomMode());
		return action;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Scroll the page when the user presses page up or page down keys
		if (e.getKeyCode() == KeyEvent.VK_PAGE_UP || e.getKeyCode() == KeyEvent.VK_PAGE_DOWN
				|| e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
			// Continuous layouts handle these keys only in fit page mode, stepping a whole page.
			// Otherwise the scroll pane handles them.
			if (pageLayout.getPageMode() != PAGEMODE_FACING
					&& pageLayout.getPageMode() != PAGEMODE_SINGLEPAGE
					&& pageLayout.getPageMode() != PAGEMODE_COVER) {
				// In fit page mode, move a whole page
				if (zoomMode == ZOOMMODE_FITPAGE) {
					e.consume();
					int pageNum = getPageNumber();
					if (e.getKeyCode() == KeyEvent.VK_PAGE_UP || (e.getKeyCode() == KeyEvent.VK_UP && !e.isConsumed())) {
						pageNum -= pageLayout.getSpanBefore(pageNum);
						setPage(pageNum);
					} else if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN || (e.getKeyCode() == KeyEvent.VK_DOWN && !e.isConsumed())) {
						pageNum += pageLayout.getSpanAfter(pageNum);
						setPage(pageNum);
					}
				}
			} else if (e.getKeyCode() == KeyEvent.VK_PAGE_UP || (e.getKeyCode() == KeyEvent.VK_UP && !e.isConsumed())) {
				// At the top of the page, go to the bottom of the previous page
				int pageNum = normalizePageNumber(getPageNumber());
				// Paged modes turn back only from the very top, and then show the bottom of the
				// previous page.
				if (getScrollPane().getVerticalScrollBar().getValue() == 0 && (pageNum - pageLayout.getSpanBefore(pageNum)) > 0) {
					e.consume();
					setPage(pageNum - pageLayout.getSpanBefore(pageNum));
					scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
				}

			} else if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN || (e.getKeyCode() == KeyEvent.VK_DOWN && !e.isConsumed())) {
				// At the bottom of the page, go to the top of the next page
				int pageNum = normalizePageNumber(getPageNumber());
				int yPos = getScrollPane().getVerticalScrollBar().getValue();
				int rootHeight = getScrollPane().getVerticalScrollBar().getMaximum();

				// Turns forward only when the view already reaches the bottom and a next page
				// exists.
				if ((yPos + getScrollPane().getVerticalScrollBar().getModel().getExtent()) >= rootHeight
						&& pageNum + pageLayout.getSpanAfter(pageNum) <= getPageCount()) {
					e.consume();
					setPage(pageNum + pageLayout.getSpanAfter(pageNum));
					scrollPane.getVerticalScrollBar().setValue(0);
				}
			}
		} else if (e.getKeyCode() == KeyEvent.VK_HOME) {
			e.consume();
			scrollToPage(1, 0, -pageMargin);
		} else if (e.getKeyCode() == KeyEvent.VK_END) {
			e.consume();
			int pageCount = pageRootPane.getContentPane().getComponentCount();
			if (pageCount > 0) {
				if ((pageLayout.getPageMode() == PAGEMODE_FACING)
						|| (pageLayout.getPageMode() == PAGEMODE_SINGLEPAGE)
						|| pageLayout.getPageMode() == PAGEMODE_COVER) {
					if (getPageNumber() != pageCount) {
						scrollToPage(pageCount, 0, -pageMargin);
					} else {
						// The first End goes to the last page. A second End goes to the bottom of
						// it.
						int lastPageBottom = pageRootPane.getContentPane().getComponent(pageCount - 1).getHeight();
						scrollToPage(pageCount, 0, lastPageBottom + pageMargin);
					}
				} else {
					if (getPageNumber() != pageCount) {
						setPage(pageCount);
					} else {
						int lastPageBottom = pageRootPane.getContentPane().getComponent(pageCount - 1).getHeight();
						scrollToPage(pageCount, 0, lastPageBottom + pageMargin);
					}
				}
			}
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			// Switch back to the hand tool
			if (ClientProps.isToolActive(this) && !ClientProps.isToolLocked(this)) {
				// The hand tool is restored only when a tool is active and not locked.
				getPageViewPanel().getPageContextMenu().getHandToolMenuItem().setSelected(true);
				getSelectToolbar().getjbHand().setSelected(true);
			}

		} else if (!scrollPane.getHorizontalScrollBar().isVisible() && ((e.getModifiersEx() & (KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK)) == 0)) {

			// Support for moving pages to the next or previous page
			int pageNum = getPageNumber();

			// Left and right turn pages only when there is no horizontal scroll bar and no Shift,
			// Ctrl or Alt. Otherwise they scroll.
			if (e.getKeyCode() == KeyEvent.VK_LEFT && !e.isConsumed()) {
				setPage(pageNum - pageLayout.getSpanBefore(pageNum));
			} else if (e.getKeyCode() == KeyEvent.VK_RIGHT && !e.isConsumed()) {
				setPage(pageNum + pageLayout.getSpanAfter(pageNum));
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {

	}

	@Override
	public void keyTyped(KeyEvent e) {

	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Views History
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Get the current view as a GotoPageAction. This method is commonly used to
	 * create a destination, but can be used to add a persistent back link to
	 * the user.
	 * 
	 * @return GotoPageAction for the current view
	 */
	public GotoPageAction getCurrentLocation() {
		int pageNum = normalizePageNumber(getPageNumber());
		int yPos = getScrollPane().getVerticalScrollBar().getValue();

		PageView pageView = null;
		// An empty view, or a page number of 0, makes the index invalid. null is returned, and
		// callers such as saveHistory then record nothing.
		try {
			pageView = (PageView) getRootPane().getContentPane().getComponent(pageNum - 1);
		} catch (ArrayIndexOutOfBoundsException ex) {
			return null;
		}

		if (pageNum <= 0 || pageNum > getPageCount() || pageView == null) {
			return null;
		}

		int zoomMode = getZoomMode();
		int pageMode = getPageMode();
		double dx, dy;

		double localScale = getScale2D() / 100.0;

		// Offset of the view top into the current page, in unscaled page units. The +5 equals
		// pageMargin, so a view scrolled to the top of a page gives 0 rather than -5.
		dy = (yPos - pageView.getY() + 5) / pageView.getScale();
		boolean firstPage = false;

		if (pageMode == PAGEMODE_FACING || pageMode == PAGEMODE_FACING_CONTINUOUS) {
			if (pageNum == 1 || pageNum == 2) {
				firstPage = true;
			}
		} else {
			if (pageNum == 1) {
				firstPage = true;
			}
		}

		// A negative offset means the view top is in the gap above the page. On continuous layouts
		// this moves to the previous page (two back in facing-continuous) and measures from that
		// page's bottom. Example: dy -3 on a previous page 792 units tall gives 789.
		if (dy < 0.0) {
			if (!firstPage) {
				if (pageLayout.isContinuous()) {
					if (pageMode == PAGEMODE_FACING_CONTINUOUS) {
						pageNum = pageNum - 2;
					} else if (pageMode == PAGEMODE_COVER_CONTINUOUS) {
						pageNum = pageNum - pageLayout.getSpanBefore(pageNum);
					} else {
						pageNum--;
					}

					IPDFPage curPage = document.getIPage(pageNum - 1);
					double pageHeight = curPage.getCropBox().getHeight();
					// Pages rotated by 90 or 270 degrees are laid out sideways, so their crop box
					// width is the visible height.
					if (curPage.getPageRotation() % 180 != 0) {
						pageHeight = curPage.getCropBox().getWidth();
					}

					dy = pageHeight + dy;
				} else {
					dy = 0.0;
				}
			}

		}

		// the page may have changed above
		pageView = (PageView) getRootPane().getContentPane().getComponent(pageNum - 1);

		double hsbWidth = getScrollPane().getHorizontalScrollBar().getSize().getWidth();

		// If the horizontal centre is past the page width, the view is over the right page of a
		// pair. x is then measured from that page's left edge.
		if (getScrollPane().getHorizontalScrollBar().getValue() + hsbWidth / 2.0 > pageView.getWidth()) {
			dx = ((double) getScrollPane().getHorizontalScrollBar().getValue() - pageView.getWidth() + 5.0) / pageView.getScale();
		} else {
			dx = getScrollPane().getHorizontalScrollBar().getValue() / pageView.getScale();
		}

		// Truncates to whole page units. A top-of-page 0 becomes -5 on continuous layouts so the
		// page margin above the page stays visible when navigating back.
		int gotoY = (int) dy;
		int gotoX = (int) dx;

		// Use a small negative offset for the top of a continuous layout
		if (gotoY == 0 && pageLayout.isContinuous()) {
			gotoY = -5;
		}

		GotoPageAction action = new GotoPageAction(document.getIPage(pageNum - 1));
		// Zoom codes written here must match the ones executeAction reads: 1 for fit page, 2 for
		// fit width, 4 for an explicit scale. Only the explicit-scale entry stores x and the
		// scale, as a fraction of 1.
		if (zoomMode == ZOOMMODE_FITPAGE) {
			action.setZoomMode(1);
			action.setY(gotoY);
		} else if (zoomMode == ZOOMMODE_FITWIDTH) {
			action.setZoomMode(2);
			action.setY(gotoY);
		} else if (zoomMode == ZOOMMODE_NORMAL) {
			action.setZoomMode(4);
			action.setX(gotoX);
			action.setY(gotoY);
			action.setScale(localScale);
		}

		return action;
	}

	/**
	 * Update Views list with current view
	 */
	protected void saveHistory(boolean bAddRepeatedEntries) {
		if (document == null || !historyRecording) {
			return;
		}

		GotoPageAction location = getCurrentLocation();

		if (location == null) {
			return;
		}

		// Grouping in the history is keyed on this visible page, not on the page in the location.
		int visiblePage = getVisiblePageNumber();

		HistoryEntry currentLocation = ((LocationHistoryImpl) getLocationHistory()).getCurrent();

		// An empty history always takes the first location, whatever bAddRepeatedEntries says.
		if (currentLocation == null) {
			if (locationHistory.add(new HistoryEntry(location.getPage().getPageIndex(),
					location.getX(), location.getY(), location.getScale(),
					location.getZoomMode(), visiblePage))) {
				notifyLocationChanged(true);
			}
			return;
		}

		// A value stored under ADD_HISTORY_KEY on the magnify combo box overrides the caller's
		// choice.
		if (toolbar.getjcbMagnify().getClientProperty(MagnifyRectTool.ADD_HISTORY_KEY) != null) {
			bAddRepeatedEntries = PdfUtil.toBoolean(toolbar.getjcbMagnify().getClientProperty(MagnifyRectTool.ADD_HISTORY_KEY),
					bAddRepeatedEntries);
		}

		if (bAddRepeatedEntries) {
			if (locationHistory.add(new HistoryEntry(location.getPage().getPageIndex(),
					location.getX(), location.getY(), location.getScale(),
					location.getZoomMode(), visiblePage))) {
				notifyLocationChanged(true);
			}
		} else if (visiblePage == currentLocation.getVisiblePage()) {
			// Scrolling within the same page edits the current scroll entry in place and drops any
			// forward history. This makes long scrolls one entry, not one per scroll event.
			if (currentLocation instanceof ScrollHistoryEntry) {
				((ScrollHistoryEntry) currentLocation).update(location);
				locationHistory.updateCurrent();

				if (locationHistory.hasNext()) {
					locationHistory.clearNext();
				}

				notifyLocationChanged(true);

			} else {
				// A plain entry for this page is not changed. A separate scroll entry is added
				// only if the position moved.
				if (location.getX() != currentLocation.getX()
						|| location.getY() != currentLocation.getY()) {
					if (locationHistory.add(new ScrollHistoryEntry(location
							.getPage().getPageIndex(), location.getX(), location.getY(),
							location.getScale(), location.getZoomMode(), visiblePage))) {
						notifyLocationChanged(true);
					}
				}
			}
		} else {
			// Moving to an adjacent page replaces a pending scroll entry, so continuous scrolling
			// across page boundaries does not stack up entries.
			if (currentLocation instanceof ScrollHistoryEntry
					&& Math.abs(visiblePage - currentLocation.getVisiblePage()) == 1) {
				locationHistory.removeCurrent();
			}

			if (locationHistory.add(new HistoryEntry(location.getPage().getPageIndex(),
					location.getX(), location.getY(), location.getScale(),
					location.getZoomMode(), visiblePage))) {
				notifyLocationChanged(true);
			}
		}
	}

	private int getVisiblePageNumber() {
		// Find the page at the middle of the visible area
		int pageCount = pageRootPane.getContentPane().getComponentCount();
		if (pageCount == 0) {
			return pageCount;
		}

		if (!pageRootPane.getContentPane().isValid()) {
			pageRootPane.getContentPane().validate();
		}

		Rectangle visibleRect = scrollPane.getViewport().getViewRect();
		int middle = visibleRect.y + visibleRect.height / 2;

		int viewerPage = pageLayout.getPageAtOffset(this, middle);
		if (viewerPage <= 0) {
			return 1;
		}
		PageView view = (PageView) getRootPane().getContentPane().getComponent(viewerPage - 1);
		// A page counts as visible only if the view top is less than 60 px above it. Otherwise the
		// previous page is reported. Example: page at y 1000 with view top 950 gives -50, so this
		// page. View top 900 gives -100, so the page before. The result is never below 1.
		return Math.max(1, visibleRect.y - view.getY() > -60 ? viewerPage : viewerPage - 1);
	}

	private void notifyLocationChanged(boolean sourceDocumentHistory) {
		for (int historyCount = 0; historyCount < historyListeners.size(); historyCount++) {
			historyListeners.get(historyCount).locationChanged(this, sourceDocumentHistory);
		}
	}

	private void notifyBeforeDocumentSet() {
		for (int historyCount = 0; historyCount < historyListeners.size(); historyCount++) {
			historyListeners.get(historyCount).beforeDocumentSet(this);
		}
	}

	private void notifyAfterDocumentSet() {
		for (int historyCount = 0; historyCount < historyListeners.size(); historyCount++) {
			historyListeners.get(historyCount).afterDocumentSet(this);
		}
	}

	private void notifyNextDocument() {
		for (int historyCount = 0; historyCount < historyListeners.size(); historyCount++) {
			historyListeners.get(historyCount).nextDocument(this);
		}
	}

	private void notifyPreviousDocument() {
		for (int historyCount = 0; historyCount < historyListeners.size(); historyCount++) {
			historyListeners.get(historyCount).previousDocument(this);
		}
	}

	/**
	 * Sets the fieldsHighlight value. If this parameter is false, the Text Form
	 * Fields are drawn without the highlight.
	 * 
	 * @param highlight
	 */
	public void setFieldsHighlight(boolean highlight) {
		fieldsHighlight = highlight;

		if (document != null) {
			AcroForm acro = document.getAcroForm();

			if (acro != null) {
				Vector formFields = acro.getFieldList();

				if (formFields != null) {
					for (FormField curField : (Vector<FormField>) formFields) {
						if (curField.getWidgets() != null) {
							for (Widget curWidget : curField.getWidgets()) {
								curWidget.setWidgetHighlight(fieldsHighlight);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Indicates if Text Form Fields are drawn in highlight mode. By
	 * default, this value is set to true.
	 * 
	 * @return boolean
	 */
	public boolean isFieldsHighlight() {
		return fieldsHighlight;
	}

	/**
	 * Get the annotation manager.
	 * 
	 * @return the annotation manager
	 */
	public IAnnotationManager getAnnotationManager() {
		if (annotationManager == null) {
			annotationManager = new AnnotationSelectionManager(this);
		}
		return annotationManager;
	}

	/**
	 * Get the initial view settings for the viewer.
	 * 
	 * @return the initial view settings
	 */
	public InitialViewSettings getInitialViewSettings() {
		return initialViewSettings;
	}

	/**
	 * 
	 * Set a watermark to overlay on every page.
	 * 
	 * @param newWatermark
	 */
	public void setWatermark(IWatermark newWatermark) {
		watermark = newWatermark;
	}

	/**
	 * Get the watermark for the viewer.
	 * 
	 * @return the watermark
	 */
	public IWatermark getWatermark() {
		return watermark;
	}

	/**
	 * Get the viewer location history.
	 * 
	 * @return the location history
	 */
	public LocationHistory getLocationHistory() {
		if (locationHistory == null) {
			locationHistory = new LocationHistoryImpl();
		}

		return locationHistory;
	}

	/**
	 * Set the viewer location history and go to its current location.
	 * 
	 * @param history
	 */
	public void setLocationHistory(LocationHistory history) {
		this.locationHistory = (LocationHistoryImpl) history;

		// The history is replaced and its current entry restored at once. It must be a
		// LocationHistoryImpl, and a document must be open.
		restoreLocation(locationHistory.getCurrent());
	}

	/**
	 * Add a history listener.
	 * 
	 * @param newListener
	 */
	public void addHistoryListener(HistoryListener newListener) {
		historyListeners.add(newListener);
	}

	/**
	 * Remove a history listener.
	 * 
	 * @param oldListener
	 */
	public void removeHistoryListener(HistoryListener oldListener) {
		historyListeners.remove(oldListener);
	}

	private void setHistoryRecording(boolean historyRecording) {
		this.historyRecording = historyRecording;
	}

	protected void updateLocationHistoryComponents() {
		if (getDocument() == null) {
			getToolbar().getjbPreviousView().setEnabled(false);
			getToolbar().getjbNextView().setEnabled(false);
		} else {
			getToolbar().getjbPreviousView().setEnabled(getLocationHistory().hasPrevious());
			getToolbar().getjbNextView().setEnabled(getLocationHistory().hasNext());
		}
	}

	protected PageLayoutBase getPageModeObj() {
		return pageLayout;
	}

	public void setIncrementalLoad(boolean b) {
		incrementalLoad = b;
	}

	public boolean isIncrementalLoading() {
		return incrementalLoad;
	}

	/**
	 * Reset the screen resolution used for the page scale calculations.
	 * 
	 * @param resolution
	 */
	public static void setScreenResolution(int resolution) {
		// Page scale is relative to 72 units per inch. Example: 96 dpi gives 1.333.
		PageView.baseScale = resolution / 72.0;
	}

	/**
	 * Inform the viewer that any text field edits currently in progress should
	 * be committed. This should normally be called before any code that wants
	 * to do any operation involving field values.
	 */
	public void commitEdits() {
		Component focusOwner;

		if (getDocument() != null) {
			focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

			// If focus has moved away from the field editor, the window's most recent focus owner
			// is tried, so its edit is still committed.
			if (!(focusOwner instanceof CommitListener)) {
				Window window = SwingUtilities.windowForComponent(this);
				if (window != null) {
					focusOwner = window.getMostRecentFocusOwner();
				}
			}

			if (focusOwner instanceof CommitListener) {
				((CommitListener) focusOwner).commitEdit();
			}
		}
	}

	/**
	 * Enable or disable the touch interface of the viewer.
	 * 
	 * @param isTouchEnabled
	 */
	public void setTouchEnabled(boolean isTouchEnabled) {
		// Needs the panels built in the constructor.
		bookmarkPanel.setTouchEnabled(isTouchEnabled);
		thumbnailPanel.setTouchEnabled(isTouchEnabled);
		commentPanel.setTouchEnabled(isTouchEnabled);
		signaturePanel.setTouchEnabled(isTouchEnabled);

		ClientProps.setTouchEnabled(this, Boolean.valueOf(isTouchEnabled));
		ViewerUIUtil.applyTouchMode(this, isTouchEnabled, scrollBarWidth);

		updateToolbars();
	}

	/**
	 * @return true if this viewer is touch enabled
	 * @see PDFViewerBean#setTouchEnabled(boolean)
	 */
	public boolean isTouchEnabled() {
		return ClientProps.isTouchEnabled(this);
	}

	protected void updateToolbars() {
		// Convert toolbar icons
		int mipmap = FontSizeUtil.getMipmapSize(ClientProps.isTouchEnabled(this)
				? IconSettings.getTouchIconSize()
				: IconSettings.getStandardIconSize());

		for (Component component : getToolbar().getComponents()) {
			if (component instanceof AbstractButton) {
				AbstractButton button = (AbstractButton) component;

				if (button.getIcon() != null && button.getIcon() instanceof ScalableIcon) {
					button.setIcon(((ScalableIcon) button.getIcon()).resized(mipmap));
					button.revalidate();
				}

				FontSizeUtil.applyButtonSize(button, mipmap);
			}
		}

		for (Component component : getSelectToolbar().getComponents()) {
			if (component instanceof AbstractButton) {
				AbstractButton button = (AbstractButton) component;

				if (button.getIcon() != null && button.getIcon() instanceof ScalableIcon) {
					button.setIcon(((ScalableIcon) button.getIcon()).resized(mipmap));
					button.revalidate();
				}

				FontSizeUtil.applyButtonSize(button, mipmap);
			}
		}

	}

	@Override
	public void javaScriptEnabled(boolean enable) {
		// Called after scripting is enabled. It assumes a document is set.
		QJavaScriptHandler jsEntry = ((PDFDocumentImpl) document).getJavaScriptHandler();
		if (jsEntry != null) {
			jsEntry.runDocumentScripts(this);
		}

	}

	public IWindowHandler getWindowHandler() {
		return windowHandler;
	}

	public void setWindowHandler(IWindowHandler windowHandler) {
		this.windowHandler = windowHandler;
	}

	protected SubmitController getSubmitController() {
		return new SubmitController(this);
	}

	static void setLicenseState(int state) {
		PDFViewerBean.licenseState = state;
	}

	/**
	 * The licence state the bean gives the documents it opens (LicenseValidator.LICENSED once a
	 * valid key was set, else -1).
	 */
	protected static int getLicenseState() {
		return licenseState;
	}

	/**
	 * Command line tool that reports on the key information in a jPDFViewer
	 * key.
	 * <p>
	 * java -cp jPDFViewer.jar com.solvalio.pdfViewer.PDFViewerBean.KeyInfoViewer
	 * keystring [keystring]*
	 */
	public static class KeyInfoViewer extends KeyInfoTool {
		/**
		 * Reports on the key information of the given keys.
		 * 
		 * @param args
		 *            keys to process
		 */
		public static void main(String args[]) {
			new KeyInfoViewer().process(args, baseVersion, (byte) 17,
					"jPDFViewer.keyreq", "jPDFViewer.jar");
		}
	}

	/*--- Supporting Classes ---*/

	/**
	 * JComboBox listener for magnification.
	 */
	private class MagnifyItemListener implements ItemListener {
		private boolean listening = true;
		private Object lastSelectedItem = null;

		public void itemStateChanged(ItemEvent e) {
			// Off while the code sets the selection itself (applyMagnification and
			// restoreMagnifySelection), so programmatic changes do not trigger zooms.
			if (listening) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					if (PdfUtil.isEqual(e.getItem(), Localization.messages.getString("ActualSize"))) {
						// Choosing the mode already in effect only puts back the previous numeric
						// entry, so the box keeps showing the real scale.
						if (getZoomMode() != ZOOMMODE_NORMAL || getScale2D() != 100.0) {
							actionPerformed(new ActionEvent(PDFViewerBean.this, 0, actualSizeCommand));
						} else {
							restoreMagnifySelection();
						}
					} else if (PdfUtil.isEqual(e.getItem(), Localization.messages.getString("FitToWidth"))) {
						if (getZoomMode() != ZOOMMODE_FITWIDTH) {
							actionPerformed(new ActionEvent(PDFViewerBean.this, 0, fitWidthCommand));
						} else {
							restoreMagnifySelection();
						}
					} else if (PdfUtil.isEqual(e.getItem(), Localization.messages.getString("FitToPage"))) {
						if (getZoomMode() != ZOOMMODE_FITPAGE) {
							actionPerformed(new ActionEvent(PDFViewerBean.this, 0, fitPageCommand));
						} else {
							restoreMagnifySelection();
						}
					} else {
						PDFViewerBean.this.itemStateChanged(e);
					}
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					// Swing sends DESELECTED for the old item before SELECTED for the new one, so
					// this holds the previous entry when a restore is needed.
					lastSelectedItem = e.getItem();
				}
			}
		}

		public void setListening(boolean b) {
			listening = b;
		}

		private void restoreMagnifySelection() {
			setListening(false);
			getToolbar().getjcbMagnify().setSelectedItem(lastSelectedItem);
			setListening(true);
		}
	}
	private MagnifyItemListener magnifyListener = new MagnifyItemListener();

	private class BookmarkSelectionListener implements BookmarkNavigator {
		public void bookmarkSelected(Bookmark bookmark) {
			List actions = bookmark.getActions();

			if (actions != null) {
				for (int index = 0; index < actions.size(); index++) {
					Action action = (Action) actions.get(index);
					// Bookmark JavaScript goes to the script handler with the bookmark. It is
					// skipped when scripting is off. Other actions use handleAction.
					if (action instanceof JSAction) {
						try {
							QJavaScriptHandler jsEntry = ((PDFDocumentImpl) getDocument()).getJavaScriptHandler();
							if (jsEntry != null) {
								jsEntry.onBookmarkMouseUp((JSAction) action, bookmark);
							}
						} catch (PDFException e) {
							LicenseValidator.printStackTraceIfDebug(e);
						}
					} else {
						handleAction(action);
					}
				}
			}
		}
	}

	/**
	 * Event handler to listen when the user has moved the scroll bar. Allows
	 * updating the current page.
	 * 
	 */
	private AdjustmentListener adjustmentListener = new AdjustmentListener() {
		public void adjustmentValueChanged(AdjustmentEvent e) {
			PDFViewerBean.this.adjustmentValueChanged(e);
		}
	};

	/**
	 * Applies a zoom step in a given direction.
	 */
	protected interface ZoomStepListener {

		void applyZoomStep(int deltaSelection);
	}

	/**
	 * Handles actions on the files attached to the document
	 */
	private class AttachmentHandler implements AttachmentActionHandler {
		public void openFile(IEmbeddedFile file) {
			EmbeddedFileLauncher.open(file, PDFViewerBean.this);
		}

		public void fileSelected(IEmbeddedFile file) {
		}

		public boolean canHandle(IEmbeddedFile file) {
			return false;
		}

		// Save one file to a chosen file, or several files to a chosen
		// directory
		public boolean saveFiles(List<IEmbeddedFile> files) {
			// One file uses a save dialog with a sanitized name. Several files go to a chosen
			// folder. An empty list, a cancelled dialog or an error returns false.
			if (files.size() == 1) {
				File selectedFile = FileDialogs.showSaveDialog((Component) PDFViewerBean.this, JavaVersion.sanitizeFileName(files.get(0).getFileName()), true, FileDialogs.ATTACHMENT_DIRECTORY_KEY, (String[]) null, (String) null);

				if (selectedFile != null) {
					try {
						files.get(0).saveFile(selectedFile);

						return true;
					} catch (Throwable e) {
						showError(Localization.messages.getString("SaveAttachment"), e);
						return false;
					}
				}
			} else if (files.size() > 1) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setCurrentDirectory(FileDialogs.getLastDirectory());
				int returnVal = chooser.showOpenDialog(PDFViewerBean.this);
				if (returnVal != JFileChooser.APPROVE_OPTION) {
					return false;
				}

				File selectedFile = chooser.getSelectedFile();

				if (selectedFile != null) {
					try {
						// Each name is sanitized and passed through uniqueFile. An error stops at
						// that file, and files already saved stay.
						for (IEmbeddedFile curFile : files) {
							curFile.saveFile(FileUtil.uniqueFile(new File(selectedFile, JavaVersion.sanitizeFileName(curFile.getFileName()))));
						}

						return true;
					} catch (Throwable e) {
						showError(Localization.messages.getString("SaveAttachment"), e);
						return false;
					}
				}
			}
			return false;
		}

		public boolean handleItem(AttachmentRow item) {
			return false;
		}

		public boolean canAdd() {
			return false;
		}

		public boolean addFile(File file) {
			return false;
		}
	}

}
