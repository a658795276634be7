/*
 * Builds one toggle button per annotation tool, and a click runs through the bean first and then
 * through startTool, which dispatches on the action command. The note and pencil go to the page
 * panel, the text, caret, image stamp, attachment and sound tools to PlacementTool, and the rubber
 * stamp opens a StampMenu. The line, shape, polygon, cloud, link and measuring tools get a
 * MeasurementTool from createTool, which is attached to the glass pane's AnnotationLayer. Whether
 * a tool then sits on the layer decides whether the button stays selected or the hand button is
 * clicked. The buttons map ties each command back to its button.
 */
package com.solvalio.pdfNotes;

import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.BorderAnnotation;
import com.solvalio.pdf.annotations.appearance.CircleAnnotation;
import com.solvalio.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.pdf.annotations.appearance.PolyLineAnnotation;
import com.solvalio.pdf.annotations.appearance.PolygonAnnotation;
import com.solvalio.pdf.annotations.appearance.PolygonCloudAnnotation;
import com.solvalio.pdf.annotations.appearance.SquareAnnotation;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdfNotes.dialogs.AnnotationView;
import com.solvalio.pdfNotes.dialogs.CircleEditor;
import com.solvalio.pdfNotes.dialogs.CloudAnnotation;
import com.solvalio.pdfNotes.dialogs.LinkAnnotationComponent;
import com.solvalio.pdfNotes.dialogs.PlacementTool;
import com.solvalio.pdfNotes.dialogs.PolygonComponent;
import com.solvalio.pdfNotes.dialogs.PolygonShape;
import com.solvalio.pdfNotes.dialogs.ScaledDimensionAnnotation;
import com.solvalio.pdfNotes.dialogs.SquareEditor;
import com.solvalio.pdfNotes.measure.DimensionLineTool;
import com.solvalio.pdfNotes.measure.MeasurementController;
import com.solvalio.pdfNotes.measure.MeasurementTool;
import com.solvalio.pdfNotes.measure.MultiVertexTool;
import com.solvalio.pdfNotes.settings.AnnotationTools;
import com.solvalio.pdfNotes.settings.AreaHighlightTool;
import com.solvalio.pdfNotes.settings.AreaTool;
import com.solvalio.pdfNotes.settings.ArrowTool;
import com.solvalio.pdfNotes.settings.CircleTool;
import com.solvalio.pdfNotes.settings.CloudTool;
import com.solvalio.pdfNotes.settings.DistanceTool;
import com.solvalio.pdfNotes.settings.LineTool;
import com.solvalio.pdfNotes.settings.LinkTool;
import com.solvalio.pdfNotes.settings.PerimeterTool;
import com.solvalio.pdfNotes.settings.PolygonTool;
import com.solvalio.pdfNotes.settings.PolylineTool;
import com.solvalio.pdfNotes.settings.SquareTool;
import com.solvalio.pdfNotes.stamps.StampMenu;
import com.solvalio.pdfViewer.icons.CalloutIcon;
import com.solvalio.pdfViewer.icons.CaretIcon;
import com.solvalio.pdfViewer.icons.CircleIcon;
import com.solvalio.pdfViewer.icons.CloudPolygonIcon;
import com.solvalio.pdfViewer.icons.DimensionLineIcon;
import com.solvalio.pdfViewer.icons.FileAttachmentIcon;
import com.solvalio.pdfViewer.icons.FreeTextIcon;
import com.solvalio.pdfViewer.icons.HighlightIcon;
import com.solvalio.pdfViewer.icons.InkIcon;
import com.solvalio.pdfViewer.icons.LineArrowIcon;
import com.solvalio.pdfViewer.icons.LineIcon;
import com.solvalio.pdfViewer.icons.LinkIcon;
import com.solvalio.pdfViewer.icons.NoteIcon;
import com.solvalio.pdfViewer.icons.PolygonDimensionIcon;
import com.solvalio.pdfViewer.icons.PolygonIcon;
import com.solvalio.pdfViewer.icons.PolylineDimensionIcon;
import com.solvalio.pdfViewer.icons.PolylineIcon;
import com.solvalio.pdfViewer.icons.RubberStampIcon;
import com.solvalio.pdfViewer.icons.SoundIcon;
import com.solvalio.pdfViewer.icons.SquareIcon;
import com.solvalio.pdfViewer.icons.StampIcon;
import com.solvalio.pdfViewer.icons.TypewriterIcon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The editor's annotation tools: a tool bar of toggle buttons, one a tool, in the viewer's group
 * of tool buttons, so that one tool works on the pages at a time. A button ends the tool at work,
 * as the viewer's tool buttons do, and starts its own: lines and shapes are drawn with a drag
 * (press, drag, release), polygons and polylines a vertex a click (a double click or Enter ends
 * them), the pencil draws ink strokes; the sticky note, the text boxes, callouts, carets, stamps
 * (chosen from the stamp menu), attachments and sounds are placed with a click (PlacementTool).
 * Each adds its annotation, with its tool's defaults, as one undoable edit; the tool stays on
 * while its settings call it sticky, else the hand tool comes back.
 */
public class AnnotationToolbar extends JToolBar implements ActionListener {
	/**
	 * The action commands of the tools, which are also the keys of their names in the bundle.
	 */
	public static final String STICKY_NOTE = "StickyNote", PENCIL = "Pencil", LINE = "Line", ARROW = "Arrow", SQUARE = "Square", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			CIRCLE = "Circle", AREA_HIGHLIGHT = "AreaHighlighter", POLYGON = "Polygon", POLYLINE = "Polyline", CLOUD = "Cloud", LINK = "Link", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			DISTANCE = "Distance", PERIMETER = "Perimeter", AREA = "Area", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			TEXT_BOX = "TextBox", TYPEWRITER = "Typewriter", CALLOUT = "Callout", INSERT_TEXT = "InsertText", STAMP = "RubberStamp", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			IMAGE_STAMP = "ImageStamp", FILE_ATTACHMENT = "FileAttachment", SOUND = "Sound"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * The notes bean supplies the document, the button group, the glass pane, the page panel and
	 * the hand button.
	 */
	private final PDFNotesBean bean;
	/**
	 * Keyed by action command in the order the buttons were added; startTool looks buttons up here
	 * to reselect them or to anchor the stamp menu.
	 */
	private final Map<String, JToggleButton> buttons = new LinkedHashMap<String, JToggleButton>();

	public AnnotationToolbar(PDFNotesBean bean) {
		this.bean = bean;
		setFloatable(false);
		setBorderPainted(false);
		// Every icon gets the same size, taken from FontSizeUtil for a base of 16.
		int size = FontSizeUtil.getIconSize(16);
		addTool(STICKY_NOTE, new NoteIcon(size));
		addTool(TEXT_BOX, new FreeTextIcon(size));
		addTool(TYPEWRITER, new TypewriterIcon(size));
		addTool(CALLOUT, new CalloutIcon(size));
		addTool(INSERT_TEXT, new CaretIcon(size));
		addTool(PENCIL, new InkIcon(size));
		// Separators split the bar into text and markup tools, shapes, stamps and attachments, and
		// measuring tools.
		addSeparator();
		addTool(LINE, new LineIcon(size, null));
		addTool(ARROW, new LineArrowIcon(size, null));
		addTool(SQUARE, new SquareIcon(size, null));
		addTool(CIRCLE, new CircleIcon(size));
		addTool(AREA_HIGHLIGHT, new HighlightIcon(size));
		addTool(POLYGON, new PolygonIcon(size, null));
		addTool(POLYLINE, new PolylineIcon(size));
		addTool(CLOUD, new CloudPolygonIcon(size));
		addTool(LINK, new LinkIcon(size));
		addSeparator();
		addTool(STAMP, new RubberStampIcon(size));
		addTool(IMAGE_STAMP, new StampIcon(size, true));
		addTool(FILE_ATTACHMENT, new FileAttachmentIcon(size));
		addTool(SOUND, new SoundIcon(size));
		addSeparator();
		addTool(DISTANCE, new DimensionLineIcon(size));
		addTool(PERIMETER, new PolylineDimensionIcon(size));
		addTool(AREA, new PolygonDimensionIcon(size));
	}

	/**
	 * Adds the button of a tool, its tool tip the tool's name, to the bar and to the viewer's
	 * group of tool buttons.
	 */
	private void addTool(String command, Icon icon) {
		JToggleButton button = new JToggleButton(icon);
		button.setToolTipText(Messages.getString(command));
		button.setActionCommand(command);
		button.addActionListener(this);
		// Joining the bean's group makes these buttons mutually exclusive with the viewer's own
		// tool buttons: selecting one deselects the rest.
		bean.getToolbarButtonGroup().add(button);
		// A repeated command would replace the earlier button in the map while both buttons stayed
		// on the bar, so each command must be added only once.
		buttons.put(command, button);
		add(button);
	}

	public void actionPerformed(ActionEvent e) {
		// As the viewer's tool buttons: the tools at work on the pages end, the button stays
		// selected.
		bean.actionPerformed(e);
		// startTool runs after the bean has handled the event, so the new tool is attached only
		// after the tools at work have ended.
		startTool(e.getActionCommand());
	}

	/**
	 * Starts the tool of the command (one of the constants) on the pages; with no document open
	 * the hand tool stays.
	 */
	private void startTool(String command) {
		// With no document there are no pages or resources to work on. Clicking the hand button
		// selects it in the group, which deselects the clicked tool's button.
		if (bean.getDocument() == null) {
			bean.getSelectToolbar().getjbHand().doClick();
			return;
		}
		// Both casts assume the notes bean's page panel is a PageViewPanelNotes and its glass pane
		// an AnnotationLayer; any other type throws ClassCastException.
		PageViewPanelNotes pages = (PageViewPanelNotes) bean.getPageViewPanel();
		AnnotationLayer layer = (AnnotationLayer) bean.getRootPane().getGlassPane();
		// Commands are compared with equals against the constants. An unknown command falls
		// through to createTool, which returns null, and the method returns with no tool started
		// and no button change.
		if (STICKY_NOTE.equals(command)) {
			// The note and pencil are started through the page panel rather than attached to the
			// layer here.
			pages.startNoteTool();
		} else if (PENCIL.equals(command)) {
			pages.startPencil();
		} else if (TEXT_BOX.equals(command)) {
			// The placement tools start through static PlacementTool methods that take the bean;
			// the layer check after the branches sees whether one actually started.
			PlacementTool.startFreeText(bean);
		} else if (TYPEWRITER.equals(command)) {
			PlacementTool.startTypewriter(bean);
		} else if (CALLOUT.equals(command)) {
			PlacementTool.startCallout(bean);
		} else if (INSERT_TEXT.equals(command)) {
			PlacementTool.startCaret(bean);
		} else if (IMAGE_STAMP.equals(command)) {
			PlacementTool.startImageStamp(bean);
		} else if (FILE_ATTACHMENT.equals(command)) {
			PlacementTool.startFileAttachment(bean);
		} else if (SOUND.equals(command)) {
			PlacementTool.startSound(bean);
		} else if (STAMP.equals(command)) {
			// The stamp is chosen from the menu of the standard stamps, which starts its tool; a
			// menu closed without a choice brings the hand tool back.
			StampMenu menu = new StampMenu(bean);
			menu.addPopupMenuListener(new PopupMenuListener() {
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				}

				public void popupMenuCanceled(PopupMenuEvent e) {
					bean.getSelectToolbar().getjbHand().doClick();
				}
			});
			// The menu opens just below the stamp button, at x 0 and y equal to the button's
			// height.
			menu.show(buttons.get(command), 0, buttons.get(command).getHeight());
			// Returns before the layer check, so the stamp button's state is left to the menu's
			// outcome.
			return;
		} else {
			MeasurementTool tool = createTool(command);
			if (tool == null)
				return;
			// Only the three measuring commands need the controller. It is created once per bean
			// and kept as a client property, so later measuring tools reuse the same one.
			if (DISTANCE.equals(command) || PERIMETER.equals(command) || AREA.equals(command)) {
				// The measuring tools show their scale and the measures in the measurement dialog,
				// which labels the annotations.
				if (bean.getClientProperty(AnnotationView.DIMENSION_CONTROLLER_KEY) == null)
					bean.putClientProperty(AnnotationView.DIMENSION_CONTROLLER_KEY, new MeasurementController(bean));
			}
			// attach puts the tool on the layer, and the check below reads layer.getTool() to see
			// whether it took.
			tool.attach(bean, layer);
		}
		// This check covers every branch except the stamp and an unknown command, including the
		// note, pencil and placement tools.
		if (layer.getTool() == null) {
			// No tool started: no image was chosen.
			bean.getSelectToolbar().getjbHand().doClick();
		} else {
			// Starting the pencil or the note clicks the hand tool first.
			buttons.get(command).setSelected(true);
		}
	}

	/**
	 * The driver of the tool, on a new annotation with the tool's defaults that it draws: a drag
	 * for the lines and boxes, a click a vertex for the shapes of many vertices.
	 */
	private MeasurementTool createTool(String command) {
		// The annotations are built against the document's resource manager, cast to
		// DocumentContext.
		DocumentContext context = (DocumentContext) bean.getDocument().getResourceManager();
		// The same 0,0 origin is passed to every editor built below.
		Point2D origin = new Point2D.Double(0, 0);
		BaseAnnotation annotation;
		MeasurementTool tool;
		// Line, arrow and distance share one LineAnnotation type and differ by intent: null for a
		// plain line, "LineArrow" for the arrow and "LineDimension" for distance. Each takes its
		// own tool's defaults.
		if (LINE.equals(command) || ARROW.equals(command) || DISTANCE.equals(command)) {
			String intent = LINE.equals(command) ? null : ARROW.equals(command) ? "LineArrow" : "LineDimension"; //$NON-NLS-1$ //$NON-NLS-2$
			LineAnnotation line = new LineAnnotation(null, 0, 0, 0, 0, intent, context);
			if (LINE.equals(command))
				LineTool.setDefaultProperties(line);
			else if (ARROW.equals(command))
				ArrowTool.setDefaultProperties(line);
			else
				DistanceTool.setDefaultProperties(line);
			// The sticky flag is read from the same tool class that set the defaults, so each
			// command keeps its own setting.
			boolean sticky = LINE.equals(command) ? LineTool.isToolSticky() : ARROW.equals(command) ? ArrowTool.isToolSticky() : DistanceTool.isToolSticky();
			annotation = line;
			// All three are drawn with a drag through ScaledDimensionAnnotation, whether the line
			// is measured or not.
			tool = new DimensionLineTool(new ScaledDimensionAnnotation(line, origin, bean), sticky);
		} else if (SQUARE.equals(command) || AREA_HIGHLIGHT.equals(command)) {
			// An area highlight is a square filled with the highlight colour.
			SquareAnnotation square = new SquareAnnotation((String) null, context);
			if (SQUARE.equals(command))
				SquareTool.setDefaultProperties(square);
			else
				AreaHighlightTool.setDefaultProperties(square);
			annotation = square;
			// Square and area highlight share SquareEditor and a drag tool, and differ only in
			// their defaults and sticky flag.
			tool = new DimensionLineTool(new SquareEditor(square, origin, bean), SQUARE.equals(command) ? SquareTool.isToolSticky() : AreaHighlightTool.isToolSticky());
		} else if (CIRCLE.equals(command)) {
			CircleAnnotation circle = new CircleAnnotation((String) null, context);
			CircleTool.setDefaultProperties(circle);
			annotation = circle;
			// The circle is drawn with a drag like the square, through CircleEditor.
			tool = new DimensionLineTool(new CircleEditor(circle, origin, bean), CircleTool.isToolSticky());
		} else if (LINK.equals(command)) {
			BorderAnnotation link = new BorderAnnotation(0, context);
			LinkTool.setDefaultProperties(link);
			annotation = link;
			// The link tool has no sticky setting: it ends after one link.
			tool = new DimensionLineTool(new LinkAnnotationComponent(link, origin, bean), false);
		} else if (POLYGON.equals(command) || AREA.equals(command)) {
			// Polygon and area share PolygonAnnotation; the area measure gets the
			// "PolygonDimension" intent and the plain polygon none. Both are placed one vertex per
			// click by MultiVertexTool.
			PolygonAnnotation polygon = new PolygonAnnotation((String) null, POLYGON.equals(command) ? null : "PolygonDimension", context); //$NON-NLS-1$
			if (POLYGON.equals(command))
				PolygonTool.setDefaultProperties(polygon);
			else
				AreaTool.setDefaultProperties(polygon);
			annotation = polygon;
			tool = new MultiVertexTool(new PolygonComponent(polygon, origin, bean), POLYGON.equals(command) ? PolygonTool.isToolSticky() : AreaTool.isToolSticky());
		} else if (POLYLINE.equals(command) || PERIMETER.equals(command)) {
			// Polyline and perimeter follow the same pattern, with the "PolyLineDimension" intent
			// and the PolygonShape editor.
			PolyLineAnnotation polyline = new PolyLineAnnotation((String) null, POLYLINE.equals(command) ? null : "PolyLineDimension", context); //$NON-NLS-1$
			if (POLYLINE.equals(command))
				PolylineTool.setDefaultProperties(polyline);
			else
				PerimeterTool.setDefaultProperties(polyline);
			annotation = polyline;
			tool = new MultiVertexTool(new PolygonShape(polyline, origin, bean), POLYLINE.equals(command) ? PolylineTool.isToolSticky() : PerimeterTool.isToolSticky());
		} else if (CLOUD.equals(command)) {
			PolygonCloudAnnotation cloud = new PolygonCloudAnnotation(0, context);
			CloudTool.setDefaultProperties(cloud);
			annotation = cloud;
			// The cloud is also placed one vertex per click, edited through CloudAnnotation.
			tool = new MultiVertexTool(new CloudAnnotation(cloud, origin, bean), CloudTool.isToolSticky());
		} else {
			// Commands that startTool handles itself, and unknown ones, create nothing here and
			// set no author.
			return null;
		}
		// Every annotation made here, measuring or not, gets the default author as its creator
		// before the tool is returned.
		annotation.setCreator(AnnotationTools.getDefaultAuthor());
		return tool;
	}
}
