/*
 * A Swing component stands over one form widget on a page. It paints the widget's appearance and
 * overlays on top of it, and it trades places with an editor component while the user edits.
 * Permanent focus arriving on it calls beginEdit, which shows the editor and hides this component.
 * Focus leaving the editor calls endEdit, commits through the annotation handler and runs the blur
 * actions. Mouse, focus and keystroke hooks run the widget's or field's trigger actions, and
 * JavaScript ones go to the document's script handler. Subclasses supply the editor component, its
 * activation and the value.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.actions.JSAction;
import com.solvalio.pdf.annotations.AnnotationSettings;
import com.solvalio.pdf.annotations.appearance.AnnotationHandler;
import com.solvalio.pdf.annotations.appearance.ButtonWidget;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.compositing.BlendComposite;
import com.solvalio.pdf.compositing.BlendMode;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.TransformedPoint;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.javascript.Event;
import com.solvalio.pdf.javascript.QJavaScriptHandler;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * It listens for focus and keys both on itself and on its editor, so focus events from either
 * reach focusGained and focusLost, which tell them apart by event source.
 */
public abstract class FormFieldEditor extends SelectableAnnotationComponent implements FocusListener, KeyListener {
	/**
	 * Created by createEditorComponent on the first getEditor call and null until then;
	 * hasNoEditor reports that state and updateBounds checks it so it never creates the editor.
	 */
	protected JComponent fieldComponent;
	/**
	 * True from beginEdit until endEdit; hasFocus reports true while it is set, which keeps the
	 * hover overlay in paint switched off during editing.
	 */
	private boolean editing;
	private boolean highlighted = false;
	/**
	 * Set only while activateEditor runs inside beginEdit; any runKeystrokeActions call made then
	 * returns the change as given without running scripts.
	 */
	private boolean suppressKeystrokes = false;
	/**
	 * The last cursor passed to setCursor; a repeated call with the same instance skips the Swing
	 * call.
	 */
	private Cursor customCursor;

	public static Color selectionBlue = new Color(0.5f, 0.65f, 0.87f);
	public static Color whiteColor = new Color(255, 255, 255);

	/**
	 * Normal blend at full opacity, the starting value of fillComposite.
	 */
	private static final Composite defaultComposite = new BlendComposite(BlendMode.forName("Normal"), 1.0f);

	/**
	 * Composite for the hover fill when compositing is enabled; paint falls back to fallbackColor
	 * if using it throws.
	 */
	protected Composite fillComposite = defaultComposite;

	private static final Color lightBlue = new Color(223, 228, 255);
	protected Color fillColor = lightBlue;

	private static final Color translucentBlue = new Color(205, 213, 255, 100);
	/**
	 * Used when compositing is off or fails; its alpha of 100 out of 255 lets the painted
	 * appearance show beneath the fill.
	 */
	protected Color fallbackColor = translucentBlue;

	private static final Color accentColor = new Color(3, 209, 204);

	/**
	 * Alpha 204 out of 255; it is the label box color for a selected field and the selection
	 * outline color while field names are shown.
	 */
	private static final Color selectedColor = new Color(0x73, 0x0, 0x73, 204);

	/**
	 * Set by runActions when it handles a GotoPageAction; the next qualifying focus gain clears it
	 * instead of scheduling the scroll into view.
	 */
	private boolean gotoPending = false;

	/**
	 * Lets setShowSelection draw the selection outline even when the component is not selected.
	 */
	private boolean showSelection = false;
	
	/**
	 * Copies background, text color and tooltip from the widget. The foreground is set only when
	 * the appearance paint is a plain Color, so any other paint keeps the default. initComponent
	 * is called during construction, before any subclass field initializers have run.
	 */
	public FormFieldEditor(FormWidget fwAnnot, Point2D offsetFromPdfOrigin, IPDFActionHandler actionTarget) {
		super(fwAnnot, offsetFromPdfOrigin, actionTarget);

		setFocusable(true);

		initComponent();

		setAutoscrolls(false);
		
		setBackground(fwAnnot.getBackground());

		Paint formFontColor = fwAnnot.getFieldAppearance().getColor();
		if (formFontColor instanceof Color) {
			setForeground((Color) formFontColor);
		}

		// Read-only widgets get a null cursor here; getCursor then falls back to the parent's
		// cursor.
		if (!fwAnnot.isEditable()) {
			setCursor(null);
		} else {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}

		// An empty alternate name stores an empty tooltip, which getToolTipText turns into null so
		// no tooltip pops up.
		if ((!PdfUtil.isEmpty((Object) fwAnnot.getField().getAltFieldName()))) {
			setToolTipText(fwAnnot.getField().getAltFieldName());
		} else {
			setToolTipText("");
		}

		addMouseListener(this);
		addKeyListener(this);
		addFocusListener(this);

	}

	/**
	 * The form field widget this editor edits.
	 */
	public FormWidget getWidget() {
		return (FormWidget) annotation;
	}

	public abstract void activateEditor() throws PDFException;
	
	public abstract void setActive(boolean b) throws PDFException;
	
	public abstract Object getValue();
	
	public abstract JComponent createEditorComponent();
	
	/**
	 * Prepares a new editor. It stays hidden until beginEdit, sits on the widget rectangle in view
	 * space, gets a font scaled to the zoom and is not opaque. It is inserted right after this
	 * component in the parent's child list, and Swing paints lower indexes on top, so the editor
	 * lies beneath this component.
	 */
	public void addEditor(JComponent editor) {
		if (editor != null) {
			editor.setVisible(false);
	
			editor.setBounds(getEditorBounds());
			editor.setForeground(getForeground());
			// Example: a font size of 10 at scale 1.5 gives 15 points; a size of 0 or less leaves
			// the editor's font as it is.
			float fontSize = (float) (getAnnotation().getFieldAppearance().getFontSize() * getScale());
			
			if (fontSize > 0) {
				editor.setFont(editor.getFont().deriveFont(fontSize));
			}
			editor.setOpaque(false);
	
			// Listening on the editor lets focusLost see the editor lose focus, and that is what
			// ends editing.
			editor.addFocusListener(this);
			
			editor.addKeyListener(this);
			
			// When this component is not among the parent's children (-1), the editor is appended
			// at the end instead.
			int parentIdx = indexOfInParent(this);
			if (parentIdx == -1) {
				getParent().add(editor);
			} else {
				getParent().add(editor, parentIdx + 1);
			}
		}

	}

	/**
	 * A linear scan by identity that returns -1 when the component is not found; it needs a
	 * non-null parent.
	 */
	private int indexOfInParent(JComponent component) {
		
		for (int i = 0; i < getParent().getComponentCount(); i++) {
			if (getParent().getComponent(i) == component) {
				return i;
			}
		}

		return -1;
	}

	public FormWidget getAnnotation() {
		return (FormWidget) annotation;
	}
	
	public AbstractFormField getFormField() {
		return (AbstractFormField) getAnnotation().getField();
	}

	/**
	 * A read-only widget never takes focus, whatever the Swing focusable flag says.
	 */
	public boolean isFocusable() {
		if (super.isFocusable() && getAnnotation().isEditable()) {
			return true;
		}

		return false;
	}

	/**
	 * Editing counts as focus because the focus then sits in the editor component; paint relies on
	 * this to hide the hover overlay.
	 */
	public boolean hasFocus() {
		if ((super.hasFocus()) || (isEditing())) {
			return true;
		}

		return false;
	}

	public boolean isEditing() {
		return editing;
	}

	public void refreshEditor() {
		annotation.revalidate();
		repaint();
	}

	/**
	 * An empty hook called from the constructor.
	 */
	@Override
	protected void initComponent() {
	}

	/**
	 * Acts only on a permanent focus gain by this component itself while not editing; focus that
	 * arrives on the editor, or a temporary transfer, does nothing here.
	 */
	public void focusGained(FocusEvent e) {

		if ((!e.isTemporary()) && (e.getComponent() == this) && (!isEditing())) {
			
			// A GotoPageAction handled earlier leaves gotoPending set; this focus gain clears it
			// and skips the scroll into view.
			if (gotoPending) {
				gotoPending = false;
			} else {
				// Deferred to a later event-queue turn. It scrolls only when the bounds lie wholly
				// outside the parent's visible rectangle, so a partly visible field does not move
				// the view.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						
						// Scroll the editor into view when it lies entirely outside the visible area.
						
						JComponent vp = (JComponent) getParent();
						if (vp != null) {
							if (!vp.getVisibleRect().contains(getBounds())
									&& (!vp.getVisibleRect().intersects(getBounds()))) {
								vp.scrollRectToVisible(getBounds());
							}
						}
					}
				});
			}

			// Editing starts before the focus actions and the field's focus event run. fireFocus
			// gets 0 here and 1 in focusLost.
			beginEdit(true);

			runFocusActions();
			AbstractFormField field = getFormField();
			if (field != null) {
				field.fireFocus(0);
			}
		}
	}

	/**
	 * Two passes over the same focus list. runActions hands every action to the action handler,
	 * then executeFocusActions runs the JSAction entries through the script handler.
	 */
	protected void runFocusActions() {
		if (getAnnotation().getTriggerActions() != null) {
			runActions(getAnnotation().getTriggerActions().getFocusActions());
		}

		executeFocusActions();
	}

	/**
	 * Each JSAction runs with a new script field object for the widget and both modifier flags
	 * false. A failing action is skipped and the rest still run.
	 */
	protected void executeFocusActions() {
		QJavaScriptHandler scriptHandler = getScriptHandler();
		
		if (scriptHandler == null || getAnnotation().getTriggerActions() == null || getAnnotation().getTriggerActions().getFocusActions() == null) {
			return;
		}

		Vector actions = getAnnotation().getTriggerActions().getFocusActions();

		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i) instanceof JSAction) {
				try {
					scriptHandler.onFieldFocus((JSAction) actions.get(i), scriptHandler.createField(getAnnotation()),
							Boolean.FALSE, Boolean.FALSE, getAnnotation().getField().getFullFieldName());

				} catch (PDFException e) {
					if (DebugLog.isDebugEnabled()) {
						e.printStackTrace();
					}
				}
			}
		}
	}


	/**
	 * Acts on a permanent focus loss by the editor, or by this component when there is no editor.
	 * getEditor here creates a missing editor, so the null branch occurs only when
	 * createEditorComponent returns null.
	 */
	public void focusLost(FocusEvent e) {
		if ((!e.isTemporary()) &&
				((getEditor() == null) || (e.getComponent() == getEditor()))) {

			// Order: endEdit, then commitEditor, then the blur actions and the field's focus event
			// with 1. A commit failure is printed and does not stop the blur actions.
			endEdit();

			try {
				getAnnotationHandler().commitEditor(this);
			} catch (PDFException ex) {
				ex.printStackTrace();
			}
			runBlurActions();
			AbstractFormField field = getFormField();
			if (field != null) {
				field.fireFocus(1);
			}
		}
	}
	
	public AnnotationHandler getAnnotationHandler() {
		return ViewerSettings.getAnnotationHandler(getViewerBean());
	}

	/**
	 * Same two passes as runFocusActions, over the blur list.
	 */
	protected void runBlurActions() {
		if (getAnnotation().getTriggerActions() != null) {
			runActions(getAnnotation().getTriggerActions().getBlurActions());
		}

		executeBlurActions();
	}

	private void executeBlurActions() {
		QJavaScriptHandler scriptHandler = getScriptHandler();
		
		if (scriptHandler == null || getAnnotation().getTriggerActions() == null || getAnnotation().getTriggerActions().getBlurActions() == null) {
			return;
		}

		Vector actions = getAnnotation().getTriggerActions().getBlurActions();

		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i) instanceof JSAction) {
				try {
					scriptHandler.onFieldBlur((JSAction) actions.get(i), scriptHandler.createField(getAnnotation()),
							Boolean.FALSE, Boolean.FALSE, getAnnotation().getField().getFullFieldName());
				
				} catch (PDFException e) {
					if (DebugLog.isDebugEnabled()) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The inverse of the page transform the field is painted with: from the rotated page space of
	 * the editor back to that of the annotation. A transform that cannot be inverted gives the
	 * identity.
	 */
	public AffineTransform getInversePageTransform() {
		try {
			return getPageTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			return new AffineTransform();
		}
	}

	/**
	 * Shifts the widget rectangle by this component's origin and maps it through the parent's
	 * transform when the parent is a PdfConstants, else through the page transform. getBounds then
	 * rounds the result out to whole pixels. Example: a rectangle at (100, 200) of 50 by 20,
	 * origin (10, 10) and a scale-2 transform give (180, 380, 100, 40).
	 */
	public Rectangle getEditorBounds() {
		Rectangle2D.Double rect = new Rectangle2D.Double();
		rect.setRect(annotation.getRectangle());
		rect.x -= origin.getX();
		rect.y -= origin.getY();

		if (getParent() instanceof PdfConstants) {
			return ((PdfConstants) getParent()).getTransform().createTransformedShape(
					rect).getBounds();
		}

		return getPageTransform().createTransformedShape(rect).getBounds();
	}

	public boolean hasNoEditor() {
		if (fieldComponent == null) {
			return true;
		}

		return false;
	}

	/**
	 * The editor is created lazily on first use. Later calls resync its bounds and font with the
	 * current zoom, so updateBounds calls this only when the editor already exists.
	 */
	public JComponent getEditor() {
		if (fieldComponent == null) {
			fieldComponent = createEditorComponent();

			addEditor(fieldComponent); // Adding the editor updates the bounds
		} else {
			fieldComponent.setBounds(getEditorBounds());

			float fontSize = (float) (getAnnotation()
					.getFieldAppearance().getFontSize() * getScale());

			// A new font is derived only when the size changed, so repeated bounds updates at the
			// same zoom keep the current font.
			if (fontSize > 0 && fontSize != fieldComponent.getFont().getSize2D()) {
				fieldComponent.setFont(fieldComponent.getFont().deriveFont(
						fontSize));
			}
		}

		return fieldComponent;
	}

	/**
	 * The key handlers and mouseClicked are empty in this class.
	 */
	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
    }

    /**
     * Paints in page space: applies the page transform and the offset, paints the widget
     * appearance, then adds overlays in this order: hover fill with required outline, field-name
     * label, overflow marker, and pressed highlight for image fields. The saved transform is
     * restored before the selection outline and the children are painted.
     */
    public void paint(Graphics g) {
    	Graphics2D g2d = (Graphics2D) g;

		AffineTransform transBeforePaint = g2d.getTransform();
		
		g2d.transform(getPageTransform());
			
		g2d.translate(offsetX, offsetY);

		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		
		annotation.paint(g2d);

		// The hover overlay appears only for editable fields that are neither focused nor being
		// edited.
		if ((highlighted) && (!hasFocus()) && (getAnnotation().isEditable())) {

			Composite originalComposite = g2d.getComposite();

			Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, annotation
					.getRectangle().getWidth(), annotation.getRectangle().getHeight());
			if (!ViewerSettings.isCompositeEnabled(getViewerBean())) {
				g2d.setColor(fallbackColor);
				g2d.fill(rect);
			} else {
				// Any Throwable from the composite switches compositing off in the viewer
				// settings, so later paints take the plain branch, and this fill is redone with
				// fallbackColor.
				try {
					g2d.setColor(fillColor);
					g2d.setComposite(fillComposite);
					g2d.fill(rect);
				} catch (Throwable t) { // Fall back to a plain translucent fill
										// when the composite cannot be used.
					ViewerSettings.disableComposite(getViewerBean());
					g2d.setComposite(originalComposite);
					g2d.setColor(fallbackColor);
					g2d.fill(rect);
				}
			}

			g2d.setComposite(originalComposite);

			// Required fields get a 1-unit red outline inset by half the stroke so it stays inside
			// the rectangle. Example: a 100 by 20 rectangle gives an outline at (0.5, 0.5) of 99
			// by 19.
			if (getAnnotation().getField().isRequired()) {
				Graphics2D g2 = (Graphics2D) g2d.create();
				float strokeWidth = 1f;
				g2d.setStroke(new BasicStroke(strokeWidth));
				Rectangle2D.Double reqRect = new Rectangle2D.Double((strokeWidth / 2),
						(strokeWidth / 2), annotation.getRectangle().getWidth()
								- strokeWidth,
						annotation.getRectangle().getHeight() - strokeWidth);
				g2d.setColor(Color.red);
				g2d.draw(reqRect);
				// Continue with the copy taken before the stroke and color were changed.
				g2d = g2;
			}

		}


		// In field-name mode a black frame is drawn when the widget has no border width or color,
		// or is a button, unless the red required outline already shows. Then the full field name
		// is drawn centered on a filled box.
		if (ViewerSettings.isShowFieldNames(getViewerBean())) {
			Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, annotation
					.getRectangle().getWidth(), annotation.getRectangle().getHeight());
			
			g2d.setColor(Color.black);
			if (((((FormWidget) annotation).getBorderWidth() == 0)
					|| (((FormWidget) annotation).getBorderColor() == null) || (annotation instanceof ButtonWidget))
					&& (!(((FormWidget) annotation).getField().isRequired() && highlighted))) {
				g2d.draw(rect);
			}

			g2d.setFont(new Font("SansSerif", Font.PLAIN, 8));

			FontMetrics fontMetrics = g2d.getFontMetrics();
			Rectangle2D txtBnds = fontMetrics
					.getStringBounds(((FormWidget) annotation).getField()
							.getFullFieldName(), g2d);

			if (isSelected()) {
				g2d.setColor(selectedColor);
			}
			
			double maxX = rect.getWidth();
			double maxY = rect.getHeight();

			// For a rotated widget the label is laid out in the rotated frame: the absolute values
			// of the returned point serve as width and height, and its transform is applied to
			// g2d.
			if (((FormWidget) annotation).getRotation() % 360 != 0) {
				TransformedPoint rotPt = PdfUtil.rotateRectangle(Math
						.toRadians(-((FormWidget) annotation).getRotation()),
						annotation.getRectangle());

				maxX = Math.abs(rotPt.point.getX());
				maxY = Math.abs(rotPt.point.getY());

				g2d.transform(rotPt.transform);
			}
			
			
			// Example: a 100 by 20 field with text bounds of 40 by 10 gives a box at (29, 4) of 42
			// by 12, one unit of padding on each side.
			g2d.fill(new Rectangle2D.Double((maxX - txtBnds.getWidth()) / 2 - 1, (maxY - txtBnds.getHeight()) / 2 - 1, txtBnds.getWidth() + 2, txtBnds.getHeight() + 2));

			g2d.setColor(Color.white);
			if (((FormWidget) annotation).isMarked()) {
				g2d.setColor(accentColor);
			}
			// With the numbers above, the text starts at x 30, and its baseline is (20 - 10) / 2 +
			// 10 - 2 = 13.
			g2d.drawString(((FormWidget) annotation).getField().getFullFieldName(),
					(float) (maxX - txtBnds.getWidth()) / 2,
					(float) ((maxY - txtBnds.getHeight()) / 2 + txtBnds
							.getHeight()) - 2);
		}

		// Overflow marker: three white dots on a black 11.5 by 5.5 tab in the corner at (maxX,
		// maxY). It is drawn when a single-line editor needs scrolling or a multi-line editor
		// needs vertical scroll.
		if (((this instanceof SingleLineEditor) && ((SingleLineEditor) this)
				.needsScrolling())
				|| ((this instanceof MultiLineEditor) && ((MultiLineEditor) this)
						.needsVerticalScroll())) {

			Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, annotation
					.getRectangle().getWidth(), annotation.getRectangle().getHeight());
			
			
			double maxX = rect.getWidth();
			double maxY = rect.getHeight();
			
			if (((FormWidget) annotation).getRotation() % 360 != 0) {
				TransformedPoint rotPt = PdfUtil.rotateRectangle(Math
						.toRadians(-((FormWidget) annotation).getRotation()), annotation.getRectangle());

				maxX = Math.abs(rotPt.point.getX());
				maxY = Math.abs(rotPt.point.getY());
				
				g2d.transform(rotPt.transform);
			}

			g2d.setColor(Color.black);
			// Example: in a 100 by 20 field the tab spans x 88.5 to 100 and y 14.5 to 20, and the
			// dots start at x 90.5, 93.5 and 96.5, y 16.5.
			g2d.fill(new Rectangle2D.Double(maxX - 11.5, maxY - 5.5, 11.5, 5.5));

			g2d.setColor(Color.white);
			g2d.fill(new Rectangle2D.Double(maxX - 9.5, maxY - 3.5, 1.5, 1.5));
			g2d.fill(new Rectangle2D.Double(maxX - 6.5, maxY - 3.5, 1.5, 1.5));
			g2d.fill(new Rectangle2D.Double(maxX - 3.5, maxY - 3.5, 1.5, 1.5));
		}
		
		
		// A pressed image field with highlight mode 2 gets an outline as wide as the border, or 1
		// unit when the border width is 0. Mode 1 fills the whole rectangle. The fill composite is
		// used only when drawing into an image buffer.
		if (this instanceof ImageFieldWidget) {
			if (((ImageFieldWidget) this).isPressed() && (getAnnotation().getHighlightMode() == 2 || getAnnotation().getHighlightMode() == 1)) {
				
				Composite originalComposite = g2d.getComposite();

				if (g2d.getDeviceConfiguration().getDevice().getType() == GraphicsDevice.TYPE_IMAGE_BUFFER){
					g2d.setColor(fillColor);
					g2d.setComposite(fillComposite);
				} else {
					g2d.setColor(fallbackColor);
				}
				
				if (getAnnotation().getHighlightMode() == 2) {
					double strokeWidth = annotation.getBorderWidth() == 0 ? 1 : annotation.getBorderWidth();
					g2d.setStroke(new BasicStroke((float) strokeWidth));
					g2d.draw(new Rectangle2D.Double(strokeWidth / 2, strokeWidth / 2, annotation.getRectangle().getWidth() - strokeWidth, annotation.getRectangle().getHeight() - strokeWidth));
				} else if (getAnnotation().getHighlightMode() == 1) {
					g2d.fill(new Rectangle2D.Double(0, 0, annotation.getRectangle().getWidth(), annotation.getRectangle().getHeight() ));
				}
				
				g2d.setComposite(originalComposite);
			}
		}


		g2d.setTransform(transBeforePaint);

		if (isSelected() || showSelection) {
			paintSelection(g2d);
		}

		paintChildren(g2d);
	}

    /**
     * Clips to the component and insets the outline by half the stroke width so the whole stroke
     * is visible. In field-name mode the outline uses selectedColor. Only the stroke is put back
     * afterwards; the clip stays narrowed on g2d.
     */
    @Override
    public void paintSelection(Graphics2D g2d) {
    	if (hasSelectionStyle()) {
    		g2d.clipRect( 0, 0, getWidth(), getHeight() );
			
    		Stroke oldStroke = g2d.getStroke();
    		BasicStroke selectionStroke = AnnotationSettings.getSelectionStroke();

    		g2d.setStroke(selectionStroke);
			
    		if ( ViewerSettings.isShowFieldNames( getViewerBean() )) {
				g2d.setColor(selectedColor);
    		} else {
    			g2d.setColor(AnnotationSettings.getSelectionColor());
    		}
			g2d.draw(new Rectangle2D.Double( selectionStroke.getLineWidth() / 2, selectionStroke.getLineWidth() / 2, getWidth()-selectionStroke.getLineWidth(), getHeight() - selectionStroke.getLineWidth()));

			g2d.setStroke(oldStroke);
    	}
	}
	
	/**
	 * Turning the flag on also scrolls to this component when the viewer's annotation manager is
	 * an AnnotationSelectionManager; turning it off only repaints.
	 */
	public void setShowSelection(boolean b) {
		this.showSelection = b;
		repaint();
		
		if (b && getViewerBean().getAnnotationManager() instanceof AnnotationSelectionManager) {
			((AnnotationSelectionManager)getViewerBean().getAnnotationManager()).scrollToComponent(this);
		}
	}
	
	/**
	 * Reads the client property that setToolTipText stores.
	 */
	public String getToolTipText() {
		if (PdfUtil.isEmpty((Object) ((String) getClientProperty(JComponent.TOOL_TIP_TEXT_KEY)))) 
			return null; //Don't show tooltip if no alternate name.
		return (String) getClientProperty(JComponent.TOOL_TIP_TEXT_KEY);
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
	}

	/**
	 * Does nothing for a field that is not editable or cannot be edited now, or when editing has
	 * already started. The method is synchronized on this component.
	 */
	public synchronized void beginEdit(final boolean requestFocus) {
		if (!getAnnotation().isEditable() || !getAnnotation().canEdit()) {
			return;
		}

		
		if (!isEditing()) {
			setEditing(true);
			
			// getEditor creates the editor on first use. The editor is shown and optionally
			// focused first, and hiding this component is deferred to a later event-queue turn.
			if (getEditor() != null) {
				getEditor().setVisible(true);

				if (requestFocus) {
					getEditor().grabFocus();
				}

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setVisible(false);
					}
				});

				try {
					// The flag is reset in finally, so an exception from activateEditor cannot
					// leave keystroke actions switched off.
					suppressKeystrokes = true;
					activateEditor();	
				} catch (PDFException ex) {
					if (DebugLog.isDebugEnabled()) {
						ex.printStackTrace();
					}
				} finally {
					suppressKeystrokes = false;
				}
			}


			if (getParent() != null) {
				getParent().repaint();
			}
		}
	}

	/**
	 * Reverses beginEdit: this component is shown at once and the editor is hidden later on the
	 * event queue. It checks only isEditable, not canEdit, so an edit begun before canEdit turned
	 * false can still end.
	 */
	public void endEdit() {
		if (!getAnnotation().isEditable()) {
			return;
		}

		if (isEditing()) {
		
			if (getEditor() != null) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						getEditor().setVisible(false);
					}
				});

				setVisible(true);
			}

			setEditing(false);
			
			if (getParent() != null) {
				getParent().repaint();
			}
		}
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * The font size of the field's text as shown: the size of its appearance font at the scale
	 * of this component.
	 */
	public double getDisplayFontSize() {
		return getAnnotation().getAppearanceFont().getSize() * getScale();
	}

	/**
	 * Drives the hover overlay in paint and repaints at once.
	 */
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		repaint();
	}

	
	
	@Override
	public void updateBounds() {
		super.updateBounds();

		if (fieldComponent != null) {
			getEditor();
		}
	}

	/**
	 * Takes new bounds in view space. When the parent is a PdfConstants with a non-identity
	 * inverse transform, the bounds are mapped back for the page bounds and updateBounds runs;
	 * otherwise the view bounds become the page bounds unchanged. Example: with a scale-2 view,
	 * bounds (180, 380, 100, 40) give page bounds (90, 190, 50, 20).
	 */
	@Override
	public void applyBounds(Rectangle bounds) {

		setBounds(bounds);

		AffineTransform fromSpaceTrans = null;
		if (getParent() != null && getParent() instanceof PdfConstants) {
			fromSpaceTrans = ((PdfConstants) getParent()).getInverseTransform();
		}

		if (fromSpaceTrans != null && !fromSpaceTrans.isIdentity()) {
			setPageBounds(fromSpaceTrans.createTransformedShape(bounds).getBounds2D());
			updateBounds();
		} else {
			setPageBounds((Rectangle2D) bounds);
		}
		
		fireBoundsChanged();

	}

	/**
	 * Tells the widget that the component's bounds changed: its rectangle follows them and its
	 * appearance is built again.
	 */
	private void fireBoundsChanged() {
		syncAnnotationRect();
		revalidateAnnotation();
	}
	
	/**
	 * Read-only widgets pass mouse events on to the parent; mouseMoved, mousePressed and
	 * mouseReleased follow the same rule.
	 */
	public void mouseDragged(MouseEvent e) {
		if (!getAnnotation().isEditable() && getParent() != null) {
			getParent().dispatchEvent(e);
		} else {
			super.mouseDragged(e);
		}
	}

	public void mouseMoved(MouseEvent e) {
		if (!getAnnotation().isEditable() && getParent() != null) {
			getParent().dispatchEvent(e);
		} else {
			super.mouseMoved(e);
		}
	}
	
	/**
	 * For an editable field, only a left press that is not a popup trigger requests focus; when
	 * that focus arrives, focusGained starts editing. The base handling and the mouse-down actions
	 * follow.
	 */
	public void mousePressed(MouseEvent e) {
		if (!getAnnotation().isEditable() && getParent() != null) {
			getParent().dispatchEvent(e);
		} else if ((e.getButton() == MouseEvent.BUTTON1)
				&& (!e.isPopupTrigger()) && (isFocusable())) {

			setRequestFocusEnabled(true);
			requestFocus();

			super.mousePressed(e);

			runMouseDownActions(Boolean.valueOf(e.isControlDown()), Boolean.valueOf(e.isShiftDown()));
		}
	}

	/**
	 * Same pattern as executeFocusActions, but it passes the real Ctrl and Shift states.
	 */
	protected void runMouseDownActions(Boolean ctrlKeyDown, Boolean shiftKeyDown) {
		QJavaScriptHandler sh = getScriptHandler();
		if (sh == null || getAnnotation().getTriggerActions() == null || getAnnotation().getTriggerActions().getMouseDownActions() == null) {
			return;
		}

		Vector actions = getAnnotation().getTriggerActions().getMouseDownActions();

		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i) instanceof JSAction) {
				try {
					sh.onFieldMouseDown((JSAction) actions.get(i), sh.createField(getAnnotation()), ctrlKeyDown, shiftKeyDown, getAnnotation().getField().getFullFieldName());
					
				} catch (PDFException e) {
					if (DebugLog.isDebugEnabled()) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public void mouseReleased(MouseEvent e) {

		if (!getAnnotation().isEditable() && getParent() != null) {
			getParent().dispatchEvent(e);
		} else {

			super.mouseReleased(e);

			runMouseUpActions(Boolean.valueOf(e.isControlDown()), Boolean.valueOf(e.isShiftDown()));
		}

	}

	/**
	 * The widget's own action list, when present, replaces the mouse-up trigger actions; the two
	 * lists are never combined. Only JSAction entries run here.
	 */
	protected void runMouseUpActions(Boolean  ctrlKeyDown, Boolean shiftKeyDown) {
		QJavaScriptHandler sh = getScriptHandler();
		if (sh == null) {
			return;
		}
		
		Vector actions = new Vector();

		if (getAnnotation().getActions() != null) {
			actions.addAll(getAnnotation().getActions());
		} else if (getAnnotation().getTriggerActions() != null
				&& getAnnotation().getTriggerActions().getMouseUpActions() != null) {
			actions.addAll(getAnnotation().getTriggerActions().getMouseUpActions());
		}

		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i) instanceof JSAction) {
				try {
					sh.onFieldMouseUp((JSAction) actions.get(i), sh.createField(getAnnotation()), ctrlKeyDown, shiftKeyDown, getAnnotation().getField().getFullFieldName());
					
				} catch (PDFException e) {
					if (DebugLog.isDebugEnabled()) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Reapplies getCursor, which picks the tool cursor, the hand or the parent's cursor; setCursor
	 * ignores an unchanged instance.
	 */
	public void mouseEntered(MouseEvent e) {
		setCursor(getCursor());
		super.mouseEntered(e);
		runMouseEnterActions(Boolean.valueOf(e.isControlDown()), Boolean.valueOf(e.isShiftDown()));
	}

	protected void runMouseEnterActions(Boolean ctrlKeyDown, Boolean shiftKeyDown) {
		QJavaScriptHandler sh = getScriptHandler();
		if (sh == null || getAnnotation().getTriggerActions() == null || getAnnotation().getTriggerActions().getMouseEnteredActions() == null) {
			return;
		}

		Vector actions = getAnnotation().getTriggerActions().getMouseEnteredActions();

		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i) instanceof JSAction) {
				try {
					sh.onFieldMouseEnter((JSAction) actions.get(i), sh.createField(getAnnotation()), ctrlKeyDown, shiftKeyDown, getAnnotation().getField().getFullFieldName());
					
				} catch (PDFException e) {
					if (DebugLog.isDebugEnabled()) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void mouseExited(MouseEvent e) {
		super.mouseExited(e);
		runMouseExitActions(Boolean.valueOf(e.isControlDown()), Boolean.valueOf(e.isShiftDown()));
	}

	protected void runMouseExitActions(Boolean ctrlKeyDown, Boolean shiftKeyDown) {
		QJavaScriptHandler sh = getScriptHandler();
		if (sh == null || getAnnotation().getTriggerActions() == null || getAnnotation().getTriggerActions().getMouseExitedActions() == null) {
			return;
		}

		Vector actions = getAnnotation().getTriggerActions().getMouseExitedActions();

		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i) instanceof JSAction) {
				try {
					sh.onFieldMouseExit((JSAction) actions.get(i), sh.createField(getAnnotation()), ctrlKeyDown, shiftKeyDown, getAnnotation().getField().getFullFieldName());
					
				} catch (PDFException e) {
					if (DebugLog.isDebugEnabled()) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Hands every action to the action handler in list order. A GotoPageAction also sets
	 * gotoPending, so the next focus gain skips the scroll into view. A null list or a missing
	 * handler does nothing.
	 */
	@Override
	public void runActions(List<Action> actions) {
		if (actions == null || actionHandler == null) {
			return;
		}

		for (int i = 0; i < actions.size(); i++) {
			Action a = actions.get(i);

			if (a instanceof GotoPageAction) {
				gotoPending = true;
			}

			actionHandler.handleAction(a);
		}
	}
	
	/**
	 * Reached through the field's form and document; the document must be a PDFDocumentImpl or the
	 * cast throws.
	 */
	protected QJavaScriptHandler getScriptHandler() {
		return (((PDFDocumentImpl) getFormField().getAcroForm().getDocument()).getJavaScriptHandler());
	}

	/**
	 * For callers without a prefix; it passes an empty one.
	 */
	public String runKeystrokeActions(String change, String fieldValue, int selStart) {
		return runKeystrokeActions(change, "", fieldValue, selStart);
	}
	
	/**
	 * Runs the field's keystroke JSActions in order, each one receiving the change left by the one
	 * before. The change comes back unchanged while suppressed, with no script handler or no
	 * actions, or when a script throws. Selection start and end are both passed as selStart.
	 */
	protected String runKeystrokeActions(String change, String prefix, String fieldValue, int selStart) {

		if (suppressKeystrokes) {
			return change;
		}
		
		String changeStr = change;
		Event ef = null;

		QJavaScriptHandler sh = getScriptHandler();
		if (sh == null 
				|| getAnnotation().getField().getTriggerActions() == null
				|| getAnnotation().getField().getTriggerActions().getKeystrokeActions() == null) {
			return changeStr;
		}

		Vector actions = getAnnotation().getField().getTriggerActions().getKeystrokeActions();

		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i) instanceof JSAction) {
				try {

					ef = sh.keystrokeFieldEvent((JSAction) actions.get(i),
							sh.createField(getAnnotation().getField()),
							new Integer(0),
							changeStr, prefix, Boolean.FALSE,
							Boolean.FALSE, Boolean.FALSE,
							new Integer(selStart),
							new Integer(selStart),
							getAnnotation().getField().getFullFieldName(),
							fieldValue,
							Boolean.FALSE);

				} catch (PDFException e) {
					if (DebugLog.isDebugEnabled()) {
						e.printStackTrace();
					}

					return change;
				}

				// A script that sets rc false ends the loop with an empty change. Otherwise the
				// returned change feeds the next script, so "a" turned into "A" by the first
				// script reaches the second as "A".
				if (!ef.jsGet_rc()) {
					return "";
				}

				changeStr = ef.jsGet_change();
			}
		}
		
		return changeStr;
	}
	

	public boolean hasCustomCursor() {
		return ViewerSettings.isToolCursorActive(getViewerBean());
	}
	
	/**
	 * Order: the active tool cursor first, then the hand for editable fields, else the parent's
	 * cursor, which needs a parent.
	 */
	public Cursor getCursor() {
		if (hasCustomCursor())
			return getCustomCursor();

		if (getAnnotation().isEditable()) {
			return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		}

		return getParent().getCursor();
	}

	/**
	 * The cursor last set on the editor, the one of the viewer's tool while a tool is active.
	 */
	protected Cursor getCustomCursor() {
		return customCursor;
	}

	/**
	 * Compares by identity, so only a different Cursor instance reaches Swing; predefined cursors
	 * come from a shared cache, so setting the hand again changes nothing.
	 */
	public void setCursor(Cursor cursor) {

		if (customCursor != cursor) {
			customCursor = cursor;
			super.setCursor(cursor);
		}
	}
	
	
}
