/*
 * Page view for the notes editor that picks an editing component for each annotation and paints an
 * optional grid over the page. createComponent checks the annotation against a fixed series of
 * types and falls back to the annotation's own createComponent. paint draws the page through the
 * superclass, then the grid from the bean's GridSettings, turning points into pixels with the view
 * scale and page rotation. Before the rotation changes, open editors are committed.
 */
package com.solvalio.pdfNotes.editors;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.BorderAnnotation;
import com.solvalio.pdf.annotations.appearance.ButtonAnnotation;
import com.solvalio.pdf.annotations.appearance.CircleAnnotation;
import com.solvalio.pdf.annotations.appearance.FileAttachmentAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextCallout;
import com.solvalio.pdf.annotations.appearance.InkAnnotation;
import com.solvalio.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdf.annotations.appearance.PolyLineAnnotation;
import com.solvalio.pdf.annotations.appearance.PolygonAnnotation;
import com.solvalio.pdf.annotations.appearance.PolygonCloudAnnotation;
import com.solvalio.pdf.annotations.appearance.RubberStampAnnotation;
import com.solvalio.pdf.annotations.appearance.SignatureWidget;
import com.solvalio.pdf.annotations.appearance.SoundAnnotation;
import com.solvalio.pdf.annotations.appearance.SquareAnnotation;
import com.solvalio.pdf.annotations.appearance.TextMarkupAnnotation;
import com.solvalio.pdf.annotations.appearance.CaretAnnotation;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.actions.CommitListener;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.GridSettings;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.dialogs.ButtonComponent;
import com.solvalio.pdfNotes.dialogs.CalloutComponent;
import com.solvalio.pdfNotes.dialogs.CaretComponent;
import com.solvalio.pdfNotes.dialogs.CircleEditor;
import com.solvalio.pdfNotes.dialogs.CloudAnnotation;
import com.solvalio.pdfNotes.dialogs.FileAttachmentEditor;
import com.solvalio.pdfNotes.dialogs.LinkAnnotationComponent;
import com.solvalio.pdfNotes.dialogs.PolygonComponent;
import com.solvalio.pdfNotes.dialogs.PolygonShape;
import com.solvalio.pdfNotes.dialogs.RubberStampComponent;
import com.solvalio.pdfNotes.dialogs.ScaledDimensionAnnotation;
import com.solvalio.pdfNotes.dialogs.SignatureComponent;
import com.solvalio.pdfNotes.dialogs.SoundComponent;
import com.solvalio.pdfNotes.dialogs.SquareEditor;
import com.solvalio.pdfNotes.dialogs.TextMarkupComponent;
import com.solvalio.pdfNotes.dialogs.FreeTextComponent;
import com.solvalio.pdfNotes.dialogs.TypewriterComponent;
import com.solvalio.pdfNotes.dialogs.StickyNoteView;
import com.solvalio.pdfNotes.dialogs.PencilAnnotationView;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.tiles.TileManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

public class NotesPageView extends PageView {

	public NotesPageView(IPDFPage page, PDFNotesBean notesBean, boolean isComponentsVisible,
			TileManager tileManager) {
		super(page, notesBean, isComponentsVisible, tileManager);
	}

	@Override
	protected SelectableAnnotationComponent createComponent(BaseAnnotation annot, Point2D location, PDFViewerBean viewer) {
		// The checks run in order and the first match wins, so an annotation that is an instance
		// of more than one listed type gets the component of the earliest check.
		if (annot instanceof CircleAnnotation) {
			return new CircleEditor((CircleAnnotation) annot, location, viewer);
		}			
		if (annot instanceof LineAnnotation) {
			return new ScaledDimensionAnnotation((LineAnnotation)annot, location, viewer);
		}
		if (annot instanceof SquareAnnotation) {
			return new SquareEditor((SquareAnnotation) annot, location, viewer);
		}
		if (annot instanceof InkAnnotation) {
			return new PencilAnnotationView((InkAnnotation) annot, location, viewer, true);
		}
		if (annot instanceof FreeTextAnnotation) {
			// Callouts are checked before the typewriter intent, so a callout never gets a
			// TypewriterComponent.
			if (annot instanceof FreeTextCallout) {
				return new CalloutComponent((FreeTextCallout) annot, location, viewer);
			} else {
				if (((FreeTextAnnotation) annot).isIntentTypeWriter()) {
					return new TypewriterComponent((FreeTextAnnotation) annot, location, viewer);
				}
				return new FreeTextComponent((FreeTextAnnotation) annot, location, viewer);
			}
		}
		if (annot instanceof NoteAnnotation) {
			return new StickyNoteView((NoteAnnotation) annot, location, viewer);
		}
		if (annot instanceof SoundAnnotation) {
			return new SoundComponent((SoundAnnotation) annot, location, viewer);
		}
		if (annot instanceof BorderAnnotation) {
			return new LinkAnnotationComponent((BorderAnnotation) annot, location, viewer);
		}
		if (annot instanceof PolygonAnnotation) {
			return new PolygonComponent((PolygonAnnotation) annot, location, viewer);
		}
		if (annot instanceof PolygonCloudAnnotation) {
			return new CloudAnnotation((PolygonCloudAnnotation) annot, location, viewer);
		}
		if (annot instanceof PolyLineAnnotation) {
			return new PolygonShape((PolyLineAnnotation) annot, location, viewer);
		}
		
		if (annot instanceof FileAttachmentAnnotation) {
			return new FileAttachmentEditor((FileAttachmentAnnotation) annot, location, viewer);
		}
		if (annot instanceof RubberStampAnnotation) {
			return new RubberStampComponent((RubberStampAnnotation) annot, location, viewer);
		}
		if (annot instanceof TextMarkupAnnotation) {
			return new TextMarkupComponent((TextMarkupAnnotation) annot, location, viewer);
		}
		
		if (annot instanceof SignatureWidget) {
			return new SignatureComponent((SignatureWidget) annot, location, viewer);
		}

		if (annot instanceof CaretAnnotation) {
			return new CaretComponent((CaretAnnotation) annot, location, viewer);
		}

		if (annot instanceof ButtonAnnotation) {
			// This is the only branch that casts the viewer to PDFNotesBean.
			return new ButtonComponent((ButtonAnnotation) annot, location, (PDFNotesBean)viewer);
		}
		
		// Any other annotation builds its own component, and the result is cast to
		// SelectableAnnotationComponent.
		return (SelectableAnnotationComponent)annot.createComponent(location, viewer);
	}

	public PdfPage getViewer() {
		return (PdfPage) page;
	}
	

	
	@Override
	public void paint(Graphics g) {
		// The grid is painted after the page content so it shows on top.
		super.paint(g);
		
		drawGrid((Graphics2D) g);
	}
	
	private void drawGrid(Graphics2D g) {
		GridSettings settings = getNotesBean().getGridSettings();
		
		// With no open document or no grid settings, nothing is drawn.
		if (getNotesBean().getDocument() == null || settings == null) {
			return;
		}
		
		// 72 points per inch times the view scale gives pixels per inch; for centimetres it is
		// divided by 2.54. Example: scale 1.5 gives 108 px per inch, about 42.52 px per cm, so a
		// spacing of 2 cm is about 85.04 px.
		double bitsPerUnit = 72 * getScale();
		// units value 2 means centimeters
		if (settings.getUnits() == 2) {
			bitsPerUnit /= 2.54;
		}
		
		double hOffset = bitsPerUnit * settings.getHorizontalSpacing(); 
		double vOffset = bitsPerUnit * settings.getVerticalSpacing();
		
		double leftOffset = bitsPerUnit * settings.getLeftOffset();
		double topOffset = bitsPerUnit * settings.getTopOffset();
		
		g.setColor(settings.getColor());
		
		// getPageSize returns a new array, so it can be scaled in place; its width and height are
		// already swapped for the rotation.
		double[] pageSize = getPageSize();
		pageSize[0] *= getScale();
		pageSize[1] *= getScale();
		
		// Major horizontal lines start at the top offset and repeat every vOffset pixels until the
		// page height.
		for (double y = topOffset; y < pageSize[1]; y += vOffset) {
			g.drawLine(0, (int) y, (int) pageSize[0], (int) y);
			
			// Minor lines are drawn in the lighter colour between two major lines and stop at the
			// next major line or the page edge; the colour is then set back for the next major
			// line.
			if (settings.getSubDivisions() > 1) {
				g.setColor(lighten(settings.getColor()));
				double subOffset = vOffset / getSubdivisionFactor(vOffset, settings);
				for (double y2 = y + subOffset; y2 < Math.min(y + vOffset, pageSize[1]); y2 += subOffset) {
					g.drawLine(0, (int) y2, (int) pageSize[0], (int) y2);
				}
				g.setColor(settings.getColor());
			}
		}
		
		// Vertical lines follow the same scheme as the horizontal ones, using the horizontal
		// spacing and left offset.
		for (double x = leftOffset; x < pageSize[0];  x+= hOffset) {
			g.drawLine((int) x, 0, (int) x, (int) pageSize[1]);
			
			if (settings.getSubDivisions() > 1) {
				g.setColor(lighten(settings.getColor()));
				double subOffset = hOffset / getSubdivisionFactor(hOffset, settings);
				
				for (double x2 = x + subOffset; x2 < Math.min(x + hOffset, pageSize[0]); x2 += subOffset) {
					g.drawLine((int) x2, 0, (int) x2, (int) pageSize[1]);
				}
				
				g.setColor(settings.getColor());
			}
			
			
		}
	}
	
	private double[] getPageSize() {		
		double width = getPage().getDisplayWidth();
		double height = getPage().getDisplayHeight();

		// Rotation is converted from radians to whole degrees. Example: PI/2 gives floor(0.5 + 90)
		// = 90, and 90 % 180 != 0 swaps width and height; 0 or PI keeps them.
		int degrees = (int) Math.floor(0.5 + getRotation() / Math.PI * 180);

		if (degrees % 180 != 0) {
			width = getPage().getDisplayHeight();
			height = getPage().getDisplayWidth(); 
		}
		return new double[] { width, height };
	}		
	
	private PDFNotesBean getNotesBean() {
		return (PDFNotesBean) super.getViewerBean();
	}
	
	private Color lighten(Color color) {
		// Blends each channel 70% of the way toward white. Example: red 100 gives (255 - 100) *
		// 0.7 + 100 = 208.5, which becomes 208.
		double factor = 0.7D;
		int red = color.getRed();
		int green = color.getGreen();
		int blue = color.getBlue();
		return new Color((int) (( 255-red) * factor + red),
						  (int) ((255 - green) * factor + green),
						  (int) ((255 - blue) * factor + blue));
	}
	
	/**
	 * Lowers the subdivision count until minor lines are at least 10 px apart, dividing by 2 or 5
	 * while it can and otherwise dropping to 1. Example: distance 40 with 10 subdivisions gives 4
	 * px, so 10 becomes 5; 8 px is still too small, so 5 becomes 1, and 1 is returned. Distance 20
	 * with 3 gives 6.67 px; 3 has no factor of 2 or 5, so the result is 1.
	 */
	private int getSubdivisionFactor(double distance, GridSettings settings) {
		
		int min = 10;
		
		int factor = settings.getSubDivisions();
		
		while ((distance / factor) <  min) {
			if (factor % 2 == 0) {
				factor /= 2;
			} else if (factor % 5 == 0) {
				factor /= 5;
			} else  {
				factor = 1;
				break;
			}		
		}
		
		return factor;
	}

	@Override
	public void setRotation(double radians) {
		// Open editors are committed before the superclass applies the new rotation.
		commitEditors();
		super.setRotation(radians);
	}

	private void commitEditors() {
		Component[] components = getComponents();
		if (components != null) {
			for (int i = 0; i < components.length; i++) {
				Component component = components[i];
				// Components that are CommitListeners commit their edit, markup components get
				// onSelectionChanged on their text pane, and any other component is left as it is.
				if (component instanceof CommitListener) {
					((CommitListener) component).commitEdit();
				} else if (component instanceof MarkupComponent) {
					((MarkupComponent) component).getTextPane().onSelectionChanged();
				}
			}
		}
	}
}
