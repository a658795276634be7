package com.solvalio.pdf.annotations.appearance;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.LayerListener;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.actions.JSAction;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.AnnotationCheckmarkStatus;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.AnnotationReviewStatus;
import com.solvalio.pdf.annotations.actions.ActionConverter;
import com.solvalio.pdf.common.OptionalContent;
import com.solvalio.pdf.annotations.actions.Appearance;
import com.solvalio.pdf.dialogs.AppearanceBuilder;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.OptionalContentLayer;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.dialogs.TransformedPoint;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PDFIndirectObject;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdfViewer.resources.LayerManager;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.content.commands.ConcatMatrixCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.FormElement;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdfViewer.layers.VisibilityGroup;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.xml.XmlElement;

import java.awt.BasicStroke;
import java.awt.Color;
import com.solvalio.pdf.dialogs.FontInfo;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Base implementation for all PDF annotations. This class provides common functionality for all annotations. Annotations
 * are PDF objects that represent visual elements on a page, such as text, images, or links.
 */
public abstract class BaseAnnotation implements Annotation, LayerListener, AnnotationHost {
	protected PDFPage page;
	public static final double ZERO = 0;
	protected double pageHeight;

	/**
	 * Upper left coordinate of annotation may be the annotation beginning coordinate or the end of the annotation
	 * depending on the shape and rotation.
	 */
	protected Rectangle2D.Double rectangle = new Rectangle2D.Double();

	protected JComponent component;

	public static DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

	// Annotations may have actions associated with them that are executed when the user clicks them or performs other
	// events
	protected ActionList actions;

	protected double borderWidth = 1;
	protected char borderStyle = 'S';

	// fields used to manage how annotation boxes are rounded, currently are symmetrically over the entire box
	protected double horizontalRadius = 0;
	protected double verticalRadius = 0;
	protected int cloudIntensity = 0;

	// Flags specifying various characteristics of the annotation
	private int flags = 0;
	/** Whether the hidden and no-view flags decide if the annotation is shown */
	private boolean drawFlags = true;

	// Opacity level (between 0 and 1) of this annotation.
	protected float opacity = 1.0f;

	protected TriggerActions triggerActions;

	protected Color color = Color.black;
	private String name;
	private PopupAnnotation popup = null;
	private String creator;
	private Date modifiedDate;
	private String subject;
	protected Appearance appearance;
	private String appearanceState;
	
	/**
	 * A 'dirty' annotation will update its appearance stream right before being exported
	 */
	protected boolean appearanceDirty = true;

	protected PdfDictionary dictionary;

	protected VisibilityGroup optionalContent;

	protected BaseAnnotation inReplyTo;
	private Map<String, Vector<BaseAnnotation>> repliesByType;
	protected Vector<BaseAnnotation> replies;

	private Vector<BaseAnnotation> children;

	/**
	 * when an annotation has an in reply to attribute set, we set this flag
	 */
	private boolean hasInReplyTo;

	/**
	 * True when the annotation's reply type (RT) is "Group", false when it is a plain reply ("R").
	 */
	private boolean irtGroup;

	private boolean visible = true;

	protected DocumentContext documentContext;
	protected boolean hasJavaScript = false;
	
	private static final Vector<LineEndingType> transferables = new Vector<LineEndingType>();

	public BaseAnnotation(double pageHeight, DocumentContext documentContext) {
		this.documentContext = documentContext;
		this.pageHeight = pageHeight;

		dictionary = new PdfDictionary();
		dictionary.put("Type", new PdfName("Annot"));
		// The subtype comes from the subclass override, which runs before the subclass constructor
		// body.
		setSubtype(getSubtype());

		// printable by default
		setFlags(4);

		setName(PdfUtil.createUniqueName(PdfUtil.generateId()));

		setCreator(JavaVersion.getProductName());
		setSubject(getDefaultSubject());

		Calendar cal = Calendar.getInstance();
		// Milliseconds are zeroed so the date matches what survives a round trip through a PDF
		// date string, which has whole seconds.
		cal.set(Calendar.MILLISECOND, 0);
		setModifiedDate(cal.getTime());
	}

	public PDFPage getPage() {
		return page;
	}

	public void setPage(PDFPage page) {
		this.page = page;
	}
	
	/**
	 * Returns the page index (0 based) of the annotation. Returns -1 if this annotation is not attached to a PDFPage
	 * object yet.
	 */
	@Override
	public int getPageIndex(){
		if (page != null){
			return page.getPageIndex();
		} else {
			return -1;
		}
	}

	/**
	 * Returns the subject of this annotation
	 */
	public abstract String getDefaultSubject();

	/**
	 * The name of this kind of annotation as the object panel and the undo history show it: its
	 * default subject.
	 */
	public String getDisplayName() {
		return getDefaultSubject();
	}

	/**
	 * @return the source Annotation object that this one is copied from, or null
	 */
	public BaseAnnotation getSource() {
		return null;
	}

	/**
	 * Returns a copy of the annotation, then calls copyPropertiesTo to copy the basic properties of this class.
	 * 
	 * @see #copyPropertiesTo(BaseAnnotation)
	 */
	public BaseAnnotation copy(){
		BaseAnnotation newAnnotation = null;

		if (this instanceof SquareAnnotation) {

			newAnnotation = new SquareAnnotation(pageHeight, documentContext);

		} else if (this instanceof CircleAnnotation) {

			newAnnotation = new CircleAnnotation(pageHeight, documentContext);

		} else if (this instanceof PolyLineAnnotation) {

			newAnnotation = new PolyLineAnnotation(pageHeight, null, documentContext);

		} else if (this instanceof InkAnnotation) {

			newAnnotation = new InkAnnotation(pageHeight, documentContext);

		} else if (this instanceof PolygonAnnotation) {

			newAnnotation = new PolygonAnnotation(pageHeight, null, documentContext);

		} else if (this instanceof LineAnnotation) {
			LineAnnotation src = (LineAnnotation) this;

			newAnnotation = new LineAnnotation(getContents(), src.getX1(), src.getY1(), src.getX2(), src.getY2(), src.getIntent(), src.getPageHeight(), documentContext);
		} else if (this instanceof PolygonCloudAnnotation) {
			newAnnotation = new PolygonCloudAnnotation(pageHeight, documentContext);
		} else if (this instanceof FreeTextAnnotation) {
			newAnnotation = FreeTextAnnotation.create(pageHeight, dictionary, documentContext);
		} else if (this instanceof NoteAnnotation) {
			newAnnotation = new NoteAnnotation(pageHeight, documentContext);
		} else if (this instanceof SoundAnnotation) {
			newAnnotation = new SoundAnnotation(pageHeight, documentContext);
		} else if (this instanceof RubberStampAnnotation) {
			newAnnotation = new RubberStampAnnotation(pageHeight, documentContext);
		} else if (this instanceof BorderAnnotation) {
			newAnnotation = new BorderAnnotation(pageHeight, documentContext);
		} else if (this instanceof CaretAnnotation) {
			newAnnotation = new CaretAnnotation(pageHeight, ((CaretAnnotation)this).getIntent(), ((CaretAnnotation)this).size, documentContext);
		}

		// Annotation types not listed above cannot be copied, and null is returned.
		if (newAnnotation == null) {
			return newAnnotation;
		}

		// Copy basic properties to the new annotation

		copyPropertiesTo(newAnnotation);

		return newAnnotation;
	}

	/**
	 * Copies annotation properties to another annotation.
	 * 
	 * @param annot type Annotation annotation to copy to
	 */
	protected void copyPropertiesTo(BaseAnnotation annot){
		copyStyleTo(annot);

		annot.setActions(actions);
		annot.setFlags(flags);
		annot.optionalContent = optionalContent;
		if(optionalContent != null) {
			// The copy shares the same optional content object and registers itself as one more
			// listener on it.
			annot.optionalContent.addLayerListener(annot);
		}
		
		// The copy gets a fresh unique name, so it never shares NM with its source.
		annot.setName(PdfUtil.createUniqueName(PdfUtil.generateId()));
		if(rectangle != null){
			// The rectangle is cloned so that moving the copy never moves the source.
			annot.setRectangle((Rectangle2D)rectangle.clone());
		} else {
			annot.setRectangle(rectangle);
		}

		annot.setSubject(subject);

		annot.setTriggerActions(triggerActions);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		annot.setModifiedDate(cal.getTime());

		// The appearance set is shared with the source rather than rebuilt.
		annot.setAppearance(appearance);
	}
	
	protected void copyCreatorTo(BaseAnnotation annot) {
		annot.setCreator(getCreator());

		copyStyleTo(annot);
	}

	/**
	 * Copies the annotation style to another annotation. Style refers to elements such as the border, color, line
	 * width, line pattern, etc.
	 * 
	 * @param annot type Annotation annotation to copy to
	 */
	protected void copyStyleTo(BaseAnnotation annot) {
		annot.setBorderStyle(getBorderStyle());
		annot.setBorderWidth(getBorderWidth());
		annot.setRoundedBorder(hasBorder());

		annot.setCloudIntensity(getCloudIntensity());
		annot.setStroke(getStroke());

		annot.setColor(getColor());
		annot.setOpacity(getOpacity());
		annot.setInternalColor(getInternalColor());
	}

	/**
	 * Create an AWT component for the annotation.
	 * 
	 * @return the AWT component
	 */
	public abstract JComponent createComponent(Point2D scale, IPDFActionHandler pde);

	public abstract void drawContent(Graphics2D g2d);

	/**
	 * Render the PDF annotation on the screen.
	 * 
	 * @param g
	 *            the graphics object to render the annotation on
	 */
	@Override
	public final void paint(Graphics g) {
		if (isViewable()) {
			drawContent((Graphics2D) g);

		}
	}
	
	/**
	 * Determines if the annotation should be rendered in a viewer
	 * @return true if the annotation is viewable
	 */
	public boolean isViewable() {
		// hidden or no view annotations are not viewable, unless the flags are not drawn
		boolean visible = !drawFlags || (!isHidden() && !isNoView());
		// The layer is consulted only when the flags do not already hide the annotation.
		if (visible && optionalContent != null){
			visible &= optionalContent.isVisible();
		}
		return visible;
	}

	/**
	 * Render the annotation in a print context
	 * @param g print Graphics context
	 */
	@Override
	public final void print(Graphics g) {
		// Do not print hidden or non printable annotations
		boolean visible = !isHidden() && isPrintable();
		if (visible && optionalContent != null){
			// Printing uses the layer's print usage, which can differ from its on-screen
			// visibility.
			visible &= optionalContent.isPrintable();
		}
		if (visible) {
			drawContent((Graphics2D) g);
		}
	}

	/**
	 * Recreate the component in response to a change in a property.
	 */
	@Override
	public abstract void revalidate();

	//////////////////////////////////////////////////////////////////////
	// Generic Annotation Properties
	//////////////////////////////////////////////////////////////////////

	/**
	 * Get the subtype name of the PDF annotation.
	 */
	@Override
	public abstract String getSubtype();
	
	@Override
	public void setSubtype(String subtype) {
		if (dictionary != null){
			dictionary.put("Subtype", new PdfName(subtype));
		}
	}

	@Override
	public double getBorderWidth(){
		return borderWidth;
	}

	@Override
	public void setBorderWidth(double width){
		borderWidth = width;

		invalidateAppearance();
	}

	@Override
	public char getBorderStyle(){
		return borderStyle;
	}

	@Override
	public void setBorderStyle(char style){
		borderStyle = style;

		invalidateAppearance();
	}

	@Override
	public List<Action> getActions() {
		return actions;
	}
	
	@Override
	public void setActions(List<? extends Action> actions) {
		// A non-null list is wrapped in a new ActionList, so later changes to the caller's list
		// are not seen here.
		if (actions == null) {
			this.actions = null;
		} else {
			this.actions = new ActionList(actions, true);
		}
	}
	
	public void writeActions(PdfDictionary parentDict) throws PDFException {
		
		if (actions != null && actions.size() > 0) {
			if (actions.getModified()) {
				PdfDictionary parent = null;
				for (int i = 0; i < actions.size(); i++) {
					PdfDictionary actionDict = ActionConverter.createActionDict(actions.get(i), parentDict);
					
					// The first action goes under A. Each later action is linked from the previous
					// action's Next entry, which forms a chain in list order.
					if (parent == null)
						dictionary.putReference("A", actionDict);
					else
						parent.putReference("Next", actionDict);
					
					parent = actionDict;
				}
			}
			// The modified flag is cleared even when nothing was written, so an unchanged list is
			// never rewritten on later calls.
			actions.setModified(false);
		}else if (dictionary.getRaw("A") != null) {
			dictionary.remove("A");
		}
		
		if (triggerActions != null && !triggerActions.isEmpty()) {
			if (triggerActions.isModified()) {
				// The existing AA dictionary is reused, so trigger entries that this method does
				// not handle stay in place.
				PdfDictionary aa = (PdfDictionary)dictionary.getResolved("AA");
				if (aa == null) {
					aa = new PdfDictionary();
					dictionary.put("AA", aa);
				}
				
				// Each trigger is written as a Next chain like A. When a trigger has no actions,
				// its old entry is removed from AA.
				if (triggerActions.getMouseDownActions() != null && triggerActions.getMouseDownActions().size() > 0) {
					PdfDictionary parent = null;
					
					for (int i = 0; i < triggerActions.getMouseDownActions().size(); i++) {
						PdfDictionary actionDict = ActionConverter.createActionDict(triggerActions.getMouseDownActions().get(i), parentDict);
						
						if (parent == null)
							aa.putReference(TriggerActions.MOUSE_DOWN, actionDict);
						else
							parent.putReference("Next", actionDict);
						
						parent = actionDict;
					}
				}else if (aa.getRaw(TriggerActions.MOUSE_DOWN) != null) {
					aa.remove(TriggerActions.MOUSE_DOWN);
				}
				
				if (triggerActions.getMouseEnteredActions() != null && triggerActions.getMouseEnteredActions().size() > 0) {
					PdfDictionary parent = null;
					
					for (int i = 0; i < triggerActions.getMouseEnteredActions().size(); i++) {
						PdfDictionary actionDict = ActionConverter.createActionDict(triggerActions.getMouseEnteredActions().get(i), parentDict);
						
						if (parent == null)
							aa.putReference(TriggerActions.MOUSE_ENTERED, actionDict);
						else
							parent.putReference("Next", actionDict);
						
						parent = actionDict;
					}
				}else if (aa.getRaw(TriggerActions.MOUSE_ENTERED) != null) {
					aa.remove(TriggerActions.MOUSE_ENTERED);
				}
				
				if (triggerActions.getMouseExitedActions() != null && triggerActions.getMouseExitedActions().size() > 0) {
					PdfDictionary parent = null;
					
					for (int i = 0; i < triggerActions.getMouseExitedActions().size(); i++) {
						PdfDictionary actionDict = ActionConverter.createActionDict(triggerActions.getMouseExitedActions().get(i), parentDict);
						
						if (parent == null)
							aa.putReference(TriggerActions.MOUSE_EXITED, actionDict);
						else
							parent.putReference("Next", actionDict);
						
						parent = actionDict;
					}
				}else if (aa.getRaw(TriggerActions.MOUSE_EXITED) != null) {
					aa.remove(TriggerActions.MOUSE_EXITED);
				}
				
				if (triggerActions.getFocusActions() != null && triggerActions.getFocusActions().size() > 0) {
					PdfDictionary parent = null;
					
					for (int i = 0; i < triggerActions.getFocusActions().size(); i++) {
						PdfDictionary actionDict = ActionConverter.createActionDict(triggerActions.getFocusActions().get(i), parentDict);
						
						if (parent == null)
							aa.putReference(TriggerActions.FOCUS, actionDict);
						else
							parent.putReference("Next", actionDict);
						
						parent = actionDict;
					}
				}else if (aa.getRaw(TriggerActions.FOCUS) != null) {
					aa.remove(TriggerActions.FOCUS);
				}
				
				if (triggerActions.getBlurActions() != null && triggerActions.getBlurActions().size() > 0) {
					PdfDictionary parent = null;
					
					for (int i = 0; i < triggerActions.getBlurActions().size(); i++) {
						PdfDictionary actionDict = ActionConverter.createActionDict(triggerActions.getBlurActions().get(i), parentDict);
						
						if (parent == null)
							aa.putReference(TriggerActions.BLUR, actionDict);
						else
							parent.putReference("Next", actionDict);
						
						parent = actionDict;
					}
				} else if (aa.getRaw(TriggerActions.BLUR) != null){
					aa.remove(TriggerActions.BLUR);
				}
				
				triggerActions.setModified(false);
			}
		}else if (dictionary.getRaw("AA") != null && canRemoveAdditionalActions()){
			dictionary.remove("AA");
		}
	}
	
	protected boolean canRemoveAdditionalActions(){
		return true;
	}
	
	/**
	 * Requests that the component's visibility be changed.
	 * @param isVisible the desired visibility
	 */
	@Override
	public void setComponentVisible(boolean isVisible) {
		if (getComponent() != null) {
			getComponent().setVisible(isVisible);
		}
	}
	
	@Override
	public void setFlags(int flags) {
		this.flags = flags;
		
		if (dictionary != null){
			dictionary.put("F", new PdfInteger(getFlags()));
		}
	}
	
	@Override
	public int getFlags() {
		return flags;
	}

	/**
	 * Sets whether the hidden and no-view flags decide if the annotation is shown on screen;
	 * when not, it is shown whatever they say (still subject to its layer).
	 */
	public void drawFlags(boolean drawFlags) {
		this.drawFlags = drawFlags;
	}

	/**
	 * If set, don't display the annotation if it does not belong to one of the standard annotation types and no
	 * annotation handler is available.
	 */
	@Override
	public boolean isInvisible() {
		// The flags are a bit set with invisible 1, hidden 2, print 4, no zoom 8, no rotate 0x10,
		// no view 0x20, read only 0x40, locked 0x80 and locked contents 0x200.
		if ((flags & 1) != 0){
			return true;
		}
		return false;
	}

	@Override
	public void setInvisible(boolean inv) {
		if (inv){
			flags |= 1;
		} else {
			flags &= ~1;
		}
		// Going through setFlags keeps the F entry in the dictionary in step with the field.
		setFlags(flags);
	}

	/**
	 * If set, don't display or print the annotation.
	 */
	@Override
	public boolean isHidden() {
		if ((flags & 2) != 0){
			return true;
		}
		return false;
	}

	/**
	 * Populates class specific fields during parsing of the annotation dictionary.
	 * @see #parseDictionary(PdfDictionary, PageResources, FormOptions, double)
	 */
	protected abstract void parseSubclassFields(PdfDictionary dictionary, PageResources resources, FormOptions pageContext, double pageHeight) throws PDFException;

	@Override
	public void setHidden(boolean hide) {
		if (hide){
			flags |= 2;
		} else {
			flags &= ~2;
		}
		setFlags(flags);

		// Make sure the annotation is (in)visible, as needed

		updateComponentVisibility(true);
	}

	/**
	 * If set, print the annotation when the page is printed.
	 */
	@Override
	public boolean isPrintable() {

		if ((flags & 4) != 0){
			return true;
		}
		return false;
	}

	@Override
	public void setPrintable(boolean printable) {
		if (printable){
			flags |= 4;
		} else {
			flags &= ~4;
		}
		setFlags(flags);
	}

	/**
	 * If set, don't scale the annotation's appearance to match the magnification of the page.
	 */
	@Override
	public boolean isNoZoom() {

		if ((flags & 8) != 0){
			return true;
		}
		return false;
	}

	@Override
	public void setNoZoom(boolean noZoom) {
		if (noZoom){
			flags |= 8;
		} else {
			flags &= ~8;
		}
		setFlags(flags);
	}

	/**
	 * If set, don't rotate the annotation's appearance to match the rotation of the page.
	 */
	@Override
	public boolean isNoRotate() {
		if ((flags & 0x10) != 0){
			return true;
		}
		return false;
	}

	@Override
	public void setNoRotate(boolean noRotate) {
		if (noRotate){
			flags |= 0x10;
		} else {
			flags &= ~0x10;
		}
		setFlags(flags);
	}

	/**
	 * If set, don't display the annotation on the screen.
	 */
	@Override
	public boolean isNoView() {
		if ((flags & 0x20) != 0){
			return true;
		}
		return false;
	}

	@Override
	public void setNoView(boolean noView) {
		if (noView){
			flags |= 0x20;
		} else {
			flags &= ~0x20;
		}
		setFlags(flags);

		// Make sure the annotation is (in)visible, as needed

		updateComponentVisibility(true);
	}

	/**
	 * If set, don't allow the user to modify the annotation's properties or delete it.
	 */
	@Override
	public boolean isReadOnly() {
		if ((flags & 0x40) != 0){
			return true;
		}
		return false;
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		if (readOnly){
			flags |= 0x40;
		} else {
			flags &= ~0x40;
		}
		setFlags(flags);
	}

	/**
	 * If set, don't allow the annotation to be deleted or its properties (including position and size) to be modified.
	 */
	@Override
	public boolean isLocked() {
		if ((flags & 0x80) != 0){
			return true;
		}
		return false;
	}

	@Override
	public void setLocked(boolean locked) {
		if (locked){
			flags |= 0x80;
		} else {
			flags &= ~0x80;
		}
		setFlags(flags);
	}

	/**
	 * If set, don't allow the contents of the annotation to be modified.
	 */
	@Override
	public boolean isLockedContents() {
		if ((flags & 0x200) != 0){
			return true;
		}
		return false;
	}

	@Override
	public void setLockedContents(boolean lockedContents) {
		if (lockedContents){
			flags |= 0x200;
		} else {
			flags &= ~0x200;
		}
		setFlags(flags);
	}

	//////////////////////////////////////////////////////////////////////
	// Properties common to several annotations
	//////////////////////////////////////////////////////////////////////

	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public void setColor(Color c) {
		color = c;

		invalidateAppearance();
		
		if (dictionary != null){
			if (c != null){
				dictionary.put("C", CommentExporter.colorToArray(c));
			} else {
				dictionary.remove("C");
			}
		}
	}

	/**
	 * Paint the annotation using the appearance stream.
	 * 
	 * @param g
	 *            graphics context
	 */
	void paintWithAppearance(Graphics2D g) {
		AppearanceForm stream = getAppearanceStream();
		if (stream != null) {
			// The transform is restored because drawing the form can change it on the shared
			// graphics context.
			AffineTransform savedTform = g.getTransform();

			stream.draw(new GraphicsWrapper(g), rectangle);
			g.setTransform(savedTform);
		}
	}

	// Annotation appearance. This may be null. If it is null then the annotation is drawn using the methods of
	// its subclass.

	public Appearance getAppearance() {
		return appearance;
	}

	public void setAppearance(Appearance appearance) {
		this.appearance = appearance;
	}

	public void invalidateAppearance(){
		appearance = null;
		appearanceDirty = true;
	}
	
	public String getAppearanceState() {
		return appearanceState;
	}

	public void setAppearanceState(String appearanceState) {
		this.appearanceState = appearanceState;
		
		if (dictionary != null){
			// The AS entry is always written, even when appearanceState is null.
			dictionary.put("AS", new PdfName(appearanceState));
		}
	}

	/**
	 * Get the annotation component that displays this annotation.
	 */
	public AnnotationComponent getAnnotationComponent(){
		return (AnnotationComponent) component;
	}

	@Override
	public JComponent getComponent(){
		return component;
	}

	@Override
	public void setComponent(JComponent comp){
		component = comp;
	}
	
	/**
	 * Get the trigger actions associated with this annotation.  Trigger actions are actions that can
	 * be performed on an annotation in response to some user action, such as the cursor entering the annotation,
	 * or the user clicking down on the annotation.
	 * 
	 * @see TriggerActions
	 */
	@Override
	public TriggerActions getTriggerActions() {
		return triggerActions;
	}
	
	@Override
	public void setTriggerActions(TriggerActions triggerActions) {
		this.triggerActions = triggerActions;
	}

	/**
	 * Get the rectangle that determines this annotation's extent
	 */
	@Override
	public Rectangle2D getRectangle() {
		return rectangle;
	}

	/**
	 * Set the rectangle that determines this annotation's extent.
	 * 
	 * @param rect
	 *            type Rectangle2D the rectangle that determines this annotation's extent
	 */
	@Override
	public void setRectangle(Rectangle2D rect){
		rectangle.setFrame(rect);

		if (dictionary != null){
			try {
				// If Rect is missing, oldRect is null and the else branch writes a fresh Rect. The
				// dictionary is only rewritten when the rectangle actually differs.
				Rectangle2D oldRect = RectUtil.toPageRectangle((PdfArray) dictionary.getResolved("Rect"), pageHeight);
				if (oldRect != null){
					if (!rectangle.equals(oldRect)){
						// Invalidate appearance if the size changed
						PdfArray oldPdfRect = (PdfArray) dictionary.getResolved("Rect");
						// Width and height are checked against the stored PDF Rect, whose entries
						// are x1, y1, x2, y2. A move alone keeps x1 + width == x2 and y2 - height
						// == y1, so the appearance is kept. For Rect [10 20 110 70], a new width
						// of 100 and height of 50 keeps it, and any other size invalidates it.
						if (oldPdfRect.get(0).getDouble() + rectangle.width != oldPdfRect.get(2).getDouble() ||
								oldPdfRect.get(3).getDouble() - rectangle.height != oldPdfRect.get(1).getDouble()){
							invalidateAppearance();
						}
						
						dictionary.put("Rect", RectUtil.toPdfPageRect(rectangle, pageHeight));
					}
				} else {
					dictionary.put("Rect", RectUtil.toPdfPageRect(rectangle, pageHeight));
				}
			} catch (PDFException ex) {
				if (DebugLog.isEnabled()){
					ex.printStackTrace();
				}
			}
		}
	}
	
	public void setBounds(double x, double y, double w, double h){
		// A change that is only a move keeps the appearance. Only a change of width or height
		// invalidates it.
		if (x != rectangle.x || y != rectangle.y || w != rectangle.width || h != rectangle.height) {
			if (rectangle.width != w ||
					rectangle.height != h){
				invalidateAppearance();
			}
			rectangle.setFrame(x, y, w, h);
			
			if (dictionary != null){
				dictionary.put("Rect", RectUtil.toPdfPageRect(rectangle, pageHeight));
			}
		}
	}

	/**
	 * Get the text associated with this annotation
	 */
	@Override
	public String getContents(){
		return null;
	}

	/**
	 * Get the name for this annotation. It is primarily used to identify an
	 * annotation when it is imported or exported from an XFDF file.
	 */
	@Override
	public String getName(){
		return name;
	}

	/**
	 * Sets the name of the annotation.
	 * This does not ensure this name is unique and may result in conflicts.
	 * @see PdfUtil#createUniqueName
	 */
	@Override
	public void setName(String name){
		this.name = name;
		
		if (dictionary != null){
			dictionary.put("NM", new PDFString(name));
		}
	}

	public PopupAnnotation getPopup(){
		return popup;
	}

	public void setPopup(PopupAnnotation popup){
		this.popup = popup;
	}

	/**
	 * Get the opacity of this annotation in the range from 0 (transparent) to 1 (opaque)
	 */
	@Override
	public float getOpacity(){
		return opacity;
	}

	/**
	 * Set the opacity of this annotation to the specified value
	 */
	@Override
	public void setOpacity(float op){
		opacity = op;

		invalidateAppearance();
		
		if (dictionary != null){
			// The opacity is stored as given. Only parsing clamps it to the range 0..1.
			dictionary.put("CA", new PdfReal(op));
		}
	}

	/**
	 * Translate the annotation rectangle by the specified deltas
	 */
	@Override
	public void shiftRectangle(double deltax, double deltay){
		// Only the in-memory rectangle moves. The Rect entry in the dictionary is not updated
		// here.
		rectangle.x += deltax;
		rectangle.y += deltay;
	}

	@Override
	public Date getModifiedDate() {
		return modifiedDate;
	}

	@Override
	public String getCreator() {
		return creator;
	}

	@Override
	public String getSubject() {
		return subject;
	}

	/**
	 * Sets the date associated with modification for the annotation.
	 * 
	 * @param date
	 *            the date associated with modification
	 */
	@Override
	public void setModifiedDate(Date date) {
		if (date == null) {
			modifiedDate = null;
			
			if (dictionary != null){
				dictionary.remove("M");
			}
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.set(Calendar.MILLISECOND, 0);

			this.modifiedDate = cal.getTime();

			if (dictionary != null){
				dictionary.put("M", RectUtil.toPdfDate(modifiedDate));
			}
		}
	}

	/**
	 * Sets the creator associated with this annotation
	 */
	@Override
	public void setCreator(String creator) {
		this.creator = creator;

		if (dictionary != null){
			if (creator != null){
				dictionary.put("T", new PDFString(creator));
			} else {
				dictionary.remove("T");
			}
		}
	}

	/**
	 * Sets the subject of this annotation
	 */
	@Override
	public void setSubject(String subject) {
		this.subject = subject;

		if (dictionary != null){
			if (subject != null){
				dictionary.put("Subj", new PDFString(subject));
			} else {
				dictionary.remove("Subj");
			}
		}
	}

	/**
	 * Reads the annotation's fields from its PDF dictionary.
	 */
	void parseDictionary(PdfDictionary dictionary, PageResources resources, FormOptions pageContext, double pageHeight) throws PDFException {
		if (dictionary.get("NM") != null){
			name = dictionary.get("NM").getString();
		}

		if (dictionary.get("Border") != null) {
			PdfObject pdfBorder = dictionary.get("Border");
			if(pdfBorder instanceof PdfArray) {
				PdfArray border = (PdfArray) pdfBorder;
				// Border array layouts: an empty array means width 0. One or two entries are read
				// as width first. Three or more are read as horizontal radius, vertical radius,
				// then width.
				if (border.size() == 0){
					borderWidth = 0;
				} else if (border.size() <= 2){
					borderWidth = PdfUtil.toDouble(border.get(0));
				} else {
					horizontalRadius =  PdfUtil.toDouble(border.get(0));
					verticalRadius =  PdfUtil.toDouble(border.get(1));
					
					borderWidth = PdfUtil.toDouble(border.get(2));
				}
			}
		}

		PdfObject pdfOpacity = dictionary.get("CA");

		if (pdfOpacity != null && (pdfOpacity instanceof PdfReal || pdfOpacity instanceof PdfInteger)) {
			float o = PdfUtil.toFloat(pdfOpacity);
			// CA values outside 0..1 are clamped, so 1.5 becomes 1 and -0.2 becomes 0. Values that
			// are neither real nor integer leave the opacity at its default.
			if (o > 1.0) {
				o = 1.0f;
			} else if (o < 0.0f) {
				o = 0.0f;
			}
			opacity = o;
		}

		// border style
		PdfDictionary bs = (PdfDictionary) dictionary.get("BS");
		if (bs != null) {
			if (bs.get("S") != null) {
				String style = bs.get("S").getString();
				if (style.length() > 0)
					borderStyle = style.charAt(0);
			}

			if (bs.get("W") != null) {
				borderWidth = PdfUtil.toDouble(bs.get("W"));
			}
			// BS is read after Border, so a BS width overrides the width taken from the Border
			// array.
			applyStroke(CommentExporter.parseStroke(bs));
		}

		// border effect
		if (dictionary.getResolved("BE") != null) {
			PdfDictionary be = (PdfDictionary) dictionary.getResolved("BE");
			PdfName bs2 = (PdfName) be.getResolved("S");
			if (bs2 != null) {
				cloudIntensity = PdfUtil.toInt(be.getResolved("I"));
				// The border style comes from the first letter of the BE style name. It overrides
				// any style read from BS, because BE is parsed afterwards.
				borderStyle = bs2.getName().charAt(0);
			}
		}

		// Widgets keep Rect in raw PDF coordinates. All other annotations convert it to page
		// coordinates with y measured from the top.
		if (this instanceof FormWidget) {
			// we are dealing with a widget/field
			Rectangle2D.Double viewRect = RectUtil.toRectangle((PdfArray) dictionary.getResolved("Rect"));
			if (viewRect != null){
				rectangle.setRect(viewRect);
			}
		} else {
			Rectangle2D viewRect = RectUtil.toPageRectangle((PdfArray) dictionary.getResolved("Rect"), pageHeight);
			
			// A missing or unreadable Rect gives an empty rectangle rather than leaving the
			// previous bounds in place.
			if (viewRect == null){
				viewRect = new Rectangle2D.Float();
			}
			rectangle.setRect(viewRect);
		}

		PdfObject action = dictionary.get("A");
		
		if (action != null && action instanceof PdfDictionary){
			Vector actionsVec = new Vector<Action>();
			parseActions((PdfDictionary)action, actionsVec, pageContext, documentContext.getActionContext());
			actions = new ActionList(actionsVec, false);
		}

		PdfDictionary additionalAction = (PdfDictionary) dictionary.get("AA");
		if (additionalAction != null) {
			TriggerActions ta = new TriggerActions();
			
			Enumeration enumActions = additionalAction.keys();
			while (enumActions.hasMoreElements()) {
				String triggerName = (String) enumActions.nextElement();
				
				// Ignore these form widget trigger actions
				if (!PdfUtil.namesEqual(triggerName, TriggerActions.FORMAT)
						&& !PdfUtil.namesEqual(triggerName, TriggerActions.CALCULATE)
						&& !PdfUtil.namesEqual(triggerName, TriggerActions.VALIDATE)
						&& !PdfUtil.namesEqual(triggerName, TriggerActions.KEYSTROKE)) {
				
					PdfDictionary triggerAction = (PdfDictionary) additionalAction.getResolved(triggerName);
					Vector actionsList = new Vector<Action>();
					
					// A trigger whose entry does not resolve to a dictionary is still stored, with
					// an empty list.
					if (triggerAction != null) {
						parseActions(triggerAction, actionsList, pageContext, documentContext.getActionContext());
					}
					
					ta.put(triggerName, actionsList);
				}
			}
			triggerActions = ta;
			triggerActions.setModified(false); // Filling the trigger actions marks them as modified, revert that.
		}

		PdfObject color = dictionary.get("C");
		Color clr = null;

		if (color instanceof PdfArray) {
			clr = CommentExporter.parseColor((PdfArray) dictionary.get("C"));
		}

		if (clr != null) {
			this.color = clr;
		} else {
			this.color = getDefaultColor();
		}

		// A missing F entry gives flags 0. This clears the printable bit that the constructor sets
		// by default.
		if (dictionary.getResolved("F") != null) {
			flags = PdfUtil.toInt(dictionary.getResolved("F"));
		} else {
			flags = 0;
		}

		// The date and creator are reset first, so values from the constructor are never kept when
		// the dictionary lacks M or T.
		modifiedDate = null;
		if (dictionary.getResolved("M") != null) {
			modifiedDate = RectUtil.parseDate(((PDFString) dictionary.getResolved("M")).getString());
		}

		creator = null;
		if (dictionary.getResolved("T") != null) {
			creator = ((PDFString) dictionary.getResolved("T")).getString();
		}

		PdfObject pdfOC = dictionary.get("OC");
		if (pdfOC != null && pdfOC instanceof PdfDictionary){
			optionalContent = new VisibilityGroup((PdfDictionary)pdfOC, documentContext.getActionContext());	
			optionalContent.addLayerListener(this);
		}
		
		// Missing BBoxes are added to the AP streams before the appearance is loaded, because each
		// one is sized from the rectangle that was set above.
		PdfDictionary ap = (PdfDictionary) dictionary.getResolved("AP");
		if (ap != null) {
			// Fix BBOXes if needed
			fixAppearanceBBoxes(ap);

			appearance = CommentExporter.loadAppearance(ap, documentContext, resources);
		}

		PdfObject o = dictionary.getResolved("AS");
		if (o != null) {
			appearanceState = o.getString();
		}

		if (dictionary.getResolved("IRT") != null) {
			hasInReplyTo = true;
			if (dictionary.getResolved("RT") != null) {
				// Only the exact value "Group" makes this a group reply. Any other RT value counts
				// as a plain reply.
				irtGroup = dictionary.getResolved("RT").getString().equals("Group");
			} else {
				irtGroup = false;
			}
		}

		if (dictionary.getResolved("Subj") != null) {
			subject = dictionary.getResolved("Subj").getString();
		}

		// Subclass fields are parsed last, so subclasses can rely on the base fields already being
		// set.
		parseSubclassFields(dictionary, resources, pageContext, pageHeight);
	}
	
	protected void parseActions(PdfDictionary action, Vector<? super Action> actions, FormOptions pageContext, LayerManager pdf) throws PDFException {
		if (ActionConverter.collectActions(action, actions, pageContext, pdf)) {
			hasJavaScript = true;
		}
	}
	
	// Adds a BBox, sized to the annotation, to appearance streams in the N, R and D
	// entries that do not have one.
	private void fixAppearanceBBoxes(PdfDictionary ap) throws PDFException {
		PdfObject normal = ap.getResolved("N");
		if (normal instanceof PDFStream) {
			if(((PDFStream)normal).getResolved("BBox") == null) {
				((PDFStream)normal).put("BBox", createBBox());
			}
			
			// R and D are cast straight to streams when N is a stream.
			PDFStream rolloverAppearance = (PDFStream) ap.getResolved("R");
			if(rolloverAppearance != null && rolloverAppearance.getResolved("BBox") == null) {
				rolloverAppearance.put("BBox", createBBox());
			}
			
			PDFStream downAppearance = (PDFStream) ap.getResolved("D");
			if(downAppearance != null && downAppearance.getResolved("BBox") == null) {
				downAppearance.put("BBox", createBBox());
			}
		}else if (normal instanceof PdfDictionary) {
			// First, get the R and D entry, these dictionaries parallel the N entry dictionary
			PdfDictionary rolloverDict = (PdfDictionary) ap.getResolved("R");
			PdfDictionary downDict = (PdfDictionary) ap.getResolved("D");
			for(Enumeration<?> keys = ((PdfDictionary)normal).keys(); keys.hasMoreElements(); ) {
				String key = (String) keys.nextElement();
				PdfObject normalStream = ((PdfDictionary)normal).getResolved(key);
						
				if(normalStream instanceof PDFStream && ((PDFStream)normalStream).getResolved("BBox") == null) {
					((PDFStream)normalStream).put("BBox", createBBox());
				}
				
				if(rolloverDict != null) {
					PdfObject rolloverStream = rolloverDict.getResolved(key);
					if(rolloverStream instanceof PDFStream && ((PDFStream)rolloverStream).getResolved("BBox") == null) {
						((PDFStream)rolloverStream).put("BBox", createBBox());
					}
				}
				
				if(downDict != null) {
					PdfObject downStream = downDict.getResolved(key);
					if(downStream instanceof PDFStream && ((PDFStream)downStream).getResolved("BBox") == null) {
						((PDFStream)downStream).put("BBox", createBBox());
					}
				}							
			}
		}
	}

	/**
	 * Returns a BBox array built from the current annotation dimensions.
	 */
	private PdfArray createBBox() {
		// The BBox uses the current rectangle's width and height with its origin at 0,0. A 100 by
		// 40 annotation gives [0 0 100 40].
		PdfArray bbox = new PdfArray();
		bbox.add(new PdfReal(0));
		bbox.add(new PdfReal(0));
		bbox.add(new PdfReal(this.getRectangle().getWidth()));
		bbox.add(new PdfReal(this.getRectangle().getHeight()));

		return bbox;
	}

	/**
	 * Populates an XML node with annotation field data.
	 * 
	 * @return The new node
	 */
	protected abstract XmlElement createXmlNode() throws PDFException;

	private void writeXmlElement(XmlElement parent, Integer pageIndex, boolean writePopup) throws PDFException {
		if (this instanceof PopupAnnotation) {
			if (!writePopup) {
				return;
			}
		}

		if (dictionary != null) {
			XmlElement child = createXmlNode();
			if (child != null) {
				parent.addChild(child);

				if (dictionary.getResolved("Rotate") != null) {
					child.setAttribute("rotation", new Double(PdfUtil.toDouble(dictionary
							.getResolved("Rotate"))));
				}

				if (dictionary.getResolved("CA") != null) {
					child.setAttribute("opacity", new Double(PdfUtil.toDouble(dictionary
							.getResolved("CA"))));
				}

				if (getPopup() != null) {
					getPopup().writeXml(child, pageIndex);
				}

				PdfObject richcontentDesc = dictionary.getResolved("RC");

				if (richcontentDesc != null) {

					String notetext = null;

					if (richcontentDesc instanceof PDFString) {
						notetext = ((PDFString) richcontentDesc).getTextValue();
					} else
						if (richcontentDesc instanceof PDFStream) {
							// Stream data is turned into text with the platform default charset.
							notetext = new String(((PDFStream) richcontentDesc).getDecodedData());
						}

					XmlElement rcBodyNode = new XmlElement();
					rcBodyNode.setContent(notetext);

					XmlElement rcNode = new XmlElement("contents-richtext");
					rcNode.addChild(rcBodyNode);

					child.addChild(rcNode);
				} else if (dictionary.getResolved("Contents") != null) {
					String encodedStr = ((PDFString) dictionary.getResolved("Contents")).getString()
							.replaceAll("[\\p{Cntrl}&&[^\\x09\\x0A\\x0D]]", "");

					XmlElement contentsNode = new XmlElement("contents");
					contentsNode.setText(encodedStr);

					child.addChild(contentsNode);
				}
				PDFString defaultStyle = (PDFString) dictionary.getResolved("DS");
				if (defaultStyle != null) {
					CommentExporter.writeStringElement(child, "defaultstyle", defaultStyle.getTextValue());
				}
				PDFString defaultAppearance = (PDFString) dictionary.getResolved("DA");
				if (defaultAppearance != null) {
					CommentExporter.writeStringElement(child, "defaultappearance", defaultAppearance.getTextValue());
				}

				child.setAttribute("page", pageIndex.toString());
				PDFString title = (PDFString) dictionary.getResolved("T");
				if (title != null) {
					child.setAttribute("title", title.getTextValue());
				}

				child.setAttribute("flags", CommentExporter.flagsToString(this));

				PDFString modDate = (PDFString) dictionary.getResolved("M");
				if (modDate != null) {
					child.setAttribute("date", modDate.getTextValue());
				}

				CommentExporter.writeColor(child, "color", getColor());

				if (dictionary.get("Border") != null) {
					PdfArray borderArray = (PdfArray) dictionary.get("Border");
					// Border index 2 is the width. The corner radius attributes are written only
					// when the horizontal radius is not zero.
					child.setAttribute("width", CommentExporter.DECIMAL_FORMAT.format(PdfUtil.toFloat(borderArray.get(2))));
					if (PdfUtil.toFloat(borderArray.get(0)) != 0.0f){
						child.setAttribute("HCornerRadius", CommentExporter.DECIMAL_FORMAT.format(PdfUtil.toFloat(borderArray.get(0))));
						child.setAttribute("VCornerRadius", CommentExporter.DECIMAL_FORMAT.format(PdfUtil.toFloat(borderArray.get(1))));
					}
				}
				
				PdfDictionary beDict = (PdfDictionary) dictionary.getResolved("BE");
				if (beDict != null) {
					child.setAttribute("intensity", Integer.toString(getCloudIntensity()));
					child.setAttribute("style", "cloudy");
				}
				
				PdfDictionary bsDict = (PdfDictionary) dictionary.getResolved("BS");
				if (bsDict != null) {
					double width = 1.0;
					PdfObject pdfW = bsDict.getResolved("W");
					if (pdfW != null){
						width = pdfW.getDouble(); 
					}
					// Uses the same "width" attribute as the Border array, so a BS width replaces
					// the one written above. The width is 1.0 when W is absent.
					child.setAttribute("width", CommentExporter.DECIMAL_FORMAT.format(width));
					
					// before we write the stroke style, see if the attribute is already used
					if (child.getAttribute("style") == null){
						child.setAttribute("style", CommentExporter.borderStyleName(bsDict));
					}
					
					PdfArray dashPattern = (PdfArray)bsDict.getResolved("D");
					if (dashPattern != null){
						// Dash values are joined with commas, so [3 2] becomes "3,2".
						String dashes = "";
						for (int im = 0; im < dashPattern.size(); im++) {
							if (im == dashPattern.size() - 1){
								dashes += dashPattern.get(im);
							} else {
								dashes += dashPattern.get(im) + ",";
							}
						}
						child.setAttribute("dashes", dashes);

					}
				}

				if (dictionary.getResolved("Name") != null) {
					child.setAttribute("icon", dictionary.getResolved("Name").getString());
				}

				if (dictionary.getResolved("NM") != null) {
					child.setAttribute("name", dictionary.getResolved("NM").getString());
				} else if (name != null) {
					child.setAttribute("name", name);
				}

			    if (dictionary.getResolved("IT") != null) {
			        child.setAttribute("IT", dictionary.getResolved("IT").getString());
			    }

				// replies
				if (hasInReplyTo() && getIRTAnnotation() != null) {
					BaseAnnotation irtAnnotation = getIRTAnnotation();
					// The reply link is written only when the parent has an NM entry. State
					// attributes are written only for plain replies that have both StateModel and
					// State.
					if (irtAnnotation.dictionary.getResolved("NM") != null) {
						child.setAttribute("inreplyto", irtAnnotation.dictionary.getResolved("NM").getString());
						if (isIRTGroup()) {
							child.setAttribute("replyType", "group");
						} else {
							if (dictionary.getResolved("StateModel") != null &&
								dictionary.getResolved("State") != null) {
								child.setAttribute("statemodel", dictionary.getResolved("StateModel").getString());
								child.setAttribute("state", dictionary.getResolved("State").getString());
							}
						}
					}
				}

				if (dictionary.getResolved("Subj") != null) {
					child.setAttribute("subject", ((PDFString) dictionary.getResolved("Subj")).getTextValue());
				}

				if (dictionary.getResolved("IT") != null) {
					child.setAttribute("IT", ((PdfName) dictionary.getResolved("IT")).getName());
				}

				PdfArray rectArray = (PdfArray) dictionary.getResolved("Rect");
				String x0 = CommentExporter.DECIMAL_FORMAT.format(rectArray.get(0).getDouble());
				String y0 = CommentExporter.DECIMAL_FORMAT.format(rectArray.get(1).getDouble());
				String x1 = CommentExporter.DECIMAL_FORMAT.format(rectArray.get(2).getDouble());
				String y1 = CommentExporter.DECIMAL_FORMAT.format(rectArray.get(3).getDouble());

				child.setAttribute("rect", x0 + "," + y0 + "," + x1 + "," + y1);
			}
		}
	}
	
	public void writeXml(XmlElement parentNode, Integer pageNumber) throws PDFException {
		writeXmlElement(parentNode, pageNumber, true);
	}

	/**
	 * Creates an Annotation from a PDF Dictionary.
	 * 
	 * @param dict
	 *            PDF description of annotation
	 * @param document
	 *            The parent document for the annotation
	 * @param pageHeight
	 *            The parent page's height.
	 * @param keepPopup
	 *            whether a Popup annotation is created or skipped
	 * @return A BaseAnnotation object
	 */
	private static BaseAnnotation createAnnotation(PdfDictionary dict, DocumentContext document, FormOptions pageContext, double pageHeight, boolean keepPopup) throws PDFException {

		BaseAnnotation annotation = null;

		PdfName pdfType = (PdfName) dict.get("Subtype");

		if (pdfType == null){
			// An annotation without a Subtype becomes a rubber stamp only when it has an AP entry.
			// Otherwise null is returned.
			annotation = createUnknownAnnotation(dict, pageHeight, pdfType, document);
		} else if (pdfType.nameEquals("Link")) {
			annotation = new BorderAnnotation(pageHeight, document);
		} else if (pdfType.nameEquals("Text")) {
			annotation = new NoteAnnotation(pageHeight, document);
		} else if (pdfType.nameEquals("FreeText")) {
			annotation = FreeTextAnnotation.create(pageHeight, dict, document);

		} else if (pdfType.nameEquals("Sound")) {
			annotation = new SoundAnnotation(pageHeight, document);

		} else if (pdfType.nameEquals("Line")) {
			String contents = null;
			if (dict.getResolved("Contents") != null) {
				contents = ((PDFString) dict.getResolved("Contents")).getTextValue();
			}

			PdfArray linePoints = (PdfArray) dict.getResolved("L");
			if (linePoints == null){
				// A Line without an L array cannot be built, so null is returned.
				return null;
			}

			double x1 = PdfUtil.toDouble(linePoints.get(0));
			// L holds y values measured from the bottom of the page. Subtracting from pageHeight
			// measures them from the top, so with pageHeight 792, y = 100 becomes 692.
			double y1 = pageHeight - PdfUtil.toDouble(linePoints.get(1));
			double x2 = PdfUtil.toDouble(linePoints.get(2));
			double y2 = pageHeight - PdfUtil.toDouble(linePoints.get(3));

			PdfObject pdfIntent = dict.getResolved("IT");
			String intent = null;

			if (pdfIntent != null && pdfIntent instanceof PdfName) {
				intent = ((PdfName) pdfIntent).toString();
			}

			annotation = new LineAnnotation(contents, x1, y1, x2, y2, intent, pageHeight, document);

		} else if (pdfType.nameEquals("Square")) {
			annotation = new SquareAnnotation(pageHeight, document);

		} else if (pdfType.nameEquals("Circle")) {
			annotation = new CircleAnnotation(pageHeight, document);

		} else if (pdfType.nameEquals("Ink")) {
			annotation = new InkAnnotation(pageHeight, document);

		} else if (pdfType.nameEquals("Polygon")) {
			PdfObject pdfIntent = dict.getResolved("IT");
			String intent = null;

			if (pdfIntent != null && pdfIntent instanceof PdfName) {
				intent = ((PdfName) pdfIntent).toString();
			}

			if (intent != null && intent.equals("PolygonCloud")){
				annotation = new PolygonCloudAnnotation(pageHeight, document);	
			} else {
				annotation = new PolygonAnnotation(pageHeight, intent, document);
			}

		} else if (pdfType.nameEquals("PolyLine")) {
			PdfObject pdfIntent = dict.getResolved("IT");
			String intent = null;

			if (pdfIntent != null && pdfIntent instanceof PdfName) {
				intent = ((PdfName) pdfIntent).toString();
			}
			annotation = new PolyLineAnnotation(pageHeight, intent, document);

		} else if (pdfType.nameEquals("Highlight") || pdfType.nameEquals("Underline") || pdfType.nameEquals("StrikeOut") || pdfType.nameEquals("Squiggly") || pdfType.nameEquals("StrikeOutTextEdit")) {

			PdfObject pdfIntent = dict.getResolved("IT");
			String intent = null;

			if (pdfIntent != null && pdfIntent instanceof PdfName) {
				intent = ((PdfName) pdfIntent).toString();
			}
			annotation = new TextMarkupAnnotation(pageHeight, intent, document);

		} else if (pdfType.nameEquals("Redact")) {
			annotation = new OverlayTextAnnotation(pageHeight, document);

		} else if (pdfType.nameEquals("FileAttachment")) {

			annotation = new FileAttachmentAnnotation(pageHeight, document);

		} else if (pdfType.nameEquals("Stamp")) {
			annotation = new RubberStampAnnotation(pageHeight, document);

		} else if (pdfType.nameEquals("Caret")) {
			PdfObject pdfIntent = dict.getResolved("IT");
            String intent = null;

			if (pdfIntent != null && pdfIntent instanceof PdfName) {
				intent = ((PdfName) pdfIntent).toString();
			}
			
			// A caret read from a dictionary always gets size 10.
			annotation = new CaretAnnotation(pageHeight, intent, 10, document);
		} else if (pdfType.nameEquals("Popup")) {
			// Popups are only built when they are reached through a parent's Popup entry. A Popup
			// met directly through readAnnotation returns null.
			if (!keepPopup)
				return null;

				annotation = new PopupAnnotation(pageHeight, document);
		} else if (pdfType.nameEquals("Widget")) {
			// process forms as a special case
			return null;
		} else if (pdfType.nameEquals("3D")) {
		    annotation = new ThreeDAnnotation(pageHeight, document);
		} else if (pdfType.nameEquals("RichMedia")) {
		    annotation = new RichMediaAnnotation(pageHeight, document);
		} else if (pdfType.nameEquals("Watermark")) {
			annotation = new WatermarkAnnotation(pageHeight, document);
		} else {
			annotation = new GenericAnnotation(pageHeight, document, pdfType.getString());
		}

		if (annotation == null) {
			return null;
		}

		// Parse the dictionary created for the annotation

		annotation.parseDictionary(dict, null, pageContext, pageHeight);
		if (dict.getResolved("Popup") != null) {

			PdfDictionary popupDict = (PdfDictionary) dict.getResolved("Popup");
			// The popup is created with keepPopup true so that the Popup subtype is not skipped.
			if (popupDict != null) {
				annotation.setPopup((PopupAnnotation) createAnnotation(popupDict, document, pageContext, pageHeight, true));
			}
		}

		// The appearance read from the file is treated as current, so it is not rebuilt before
		// export. Its dictionary is the source dict itself, so later setters edit that dict.
		annotation.appearanceDirty = false;
		annotation.dictionary = dict;

		return annotation;
	}
	
	private static BaseAnnotation createUnknownAnnotation(PdfDictionary dict, double pageHeight, PdfName pdfType, DocumentContext document) throws PDFException {
		BaseAnnotation annotation = null;
		
		if ((PdfDictionary) dict.getResolved("AP") != null) {
			annotation = new RubberStampAnnotation(pageHeight, document);
		}

		if (DebugLog.isEnabled()){
			String annot = null;
			if (pdfType != null) annot = pdfType.getName();
			System.out.println("Unsupported annotation type: " + annot);
		}
		
		return annotation;
	}

	/**
	 * Parses a dictionary and returns the respective annotation.
	 * 
	 * @throws PDFException
	 */
	public static BaseAnnotation readAnnotation(PdfDictionary dict, DocumentContext document, FormOptions pageContext, double pageHeight) throws PDFException {
		return createAnnotation(dict, document, pageContext, pageHeight, false);
	}

	public boolean hasInReplyTo() {
		return hasInReplyTo;
	}

	@Override
	public boolean isIRTGroup() {
		return irtGroup;
	}

	public void setIRTGroup(boolean group) {
		this.irtGroup = group;
	}

	public void addReply(String mode, BaseAnnotation reply) {
		if (repliesByType == null)
			repliesByType = new HashMap<String,Vector<BaseAnnotation>>();
		if (!repliesByType.containsKey(mode))
			repliesByType.put(mode, new Vector<BaseAnnotation>());
		// A reply that is already listed under the mode is not added twice.
		if (!repliesByType.get(mode).contains(reply))
			repliesByType.get(mode).add(reply);
	}

	public void removeReply(String mode, BaseAnnotation reply) {
		if ((repliesByType != null) && repliesByType.containsKey(mode)) {
			repliesByType.get(mode).remove(reply);
			// A mode whose list becomes empty is removed, so the map never holds empty lists.
			if (repliesByType.get(mode).size() == 0)
				repliesByType.remove(mode);
		}
	}

	public void addReplyEntry(BaseAnnotation child) {
		getReplies().add(child);
	}

	public Vector<BaseAnnotation> getReplies() {
		if (replies == null)
			replies = new Vector<BaseAnnotation>();
		return replies;
	}

	public Map<String, Vector<BaseAnnotation>> getRepliesByType() {
		if (repliesByType != null) {
			// The sorted map is a new map, but its vectors are the live lists, so editing them
			// changes this annotation.
			return new TreeMap<String, Vector<BaseAnnotation>>(repliesByType);
		}
		return null;
	}

	public Vector<BaseAnnotation> getRepliesOfType(String mode) {
		if (repliesByType != null && repliesByType.containsKey(mode))
			return repliesByType.get(mode);
		return null;
	}

	/**
	 * Whether the annotation belongs to a group of annotations: it is a member (its reply type RT
	 * is Group) or the annotation the members of a group reply to (it holds replies of mode
	 * "Group").
	 */
	public boolean isGrouped() {
		return (hasInReplyTo && irtGroup) || getRepliesOfType("Group") != null;
	}

	/**
	 * The current state of the annotation in a state model ("Review", "Marked"): its last reply
	 * of that model, or null when it has none.
	 */
	public BaseAnnotation getStateAnnotation(String stateModel) {
		Vector<BaseAnnotation> states = getRepliesOfType(stateModel);
		return states != null && states.size() > 0 ? states.get(states.size() - 1) : null;
	}

	/**
	 * Whether the annotation was taken off its page: the page no longer lists it.
	 */
	public boolean isDeleted() {
		try {
			return page == null || !page.getAnnotations().contains(this);
		} catch (PDFException e) {
			DebugLog.log(e);
			return false;
		}
	}

	public BaseAnnotation getLastReply(String mode) {
		if (repliesByType != null && repliesByType.containsKey(mode)) {
			Vector<BaseAnnotation> v = repliesByType.get(mode);
			// With no replies of this mode, the annotation itself is returned instead of null.
			return v.get(v.size() - 1);
		}
		return this;
	}
	
	/**
	 * Sets the annotation this one replies to. When isReply is true the reply type is "R", otherwise "Group".
	 */
	public void setInReplyTo(BaseAnnotation replyParent, boolean isReply) throws PDFException {
		if (replyParent == null) {
			inReplyTo = null;
			hasInReplyTo = false;
			
			if (dictionary != null){
				dictionary.remove("IRT");
			}
		} else {
			inReplyTo = replyParent;
			hasInReplyTo = true;
			
			if (dictionary != null){
				// IRT and RT are only written when a dictionary exists. The in-memory reply link
				// is set either way.
				dictionary.putReference("IRT", replyParent.getDictionary());
				
				if (isReply){
					dictionary.put("RT", new PdfName("R"));
					irtGroup = false;
				} else {
					dictionary.put("RT", new PdfName("Group"));
					irtGroup = true;
				}
			}
		}
	}
	
	public void setReplyParent(BaseAnnotation replyParent, boolean addToReplies) {
		if (replyParent == null) {
			inReplyTo = null;
			hasInReplyTo = false;		
		} else {
			inReplyTo = replyParent;
			hasInReplyTo = true;
			// addToReplies true means a plain reply, and false means a group member. This method
			// changes only fields, never the dictionary.
			if (addToReplies)
				irtGroup = false;
			else
				irtGroup = true;
		}
		
	}
	

	public void clearInReplyTo() {
		if (inReplyTo != null) {
			inReplyTo = null;
			hasInReplyTo = false;
			if (dictionary != null) {
				dictionary.remove("IRT");
				dictionary.remove("RT");
			}
		}
	}

	public void addChild(BaseAnnotation child) {
		getChildren().add(child);
	}

	public Vector<BaseAnnotation> getChildren() {
		if (children == null)
			children = new Vector<BaseAnnotation>();

		return children;
	}

	public void setPageHeight(double pageHeight) {
		// Rect is rewritten only when the height really changes, because the PDF Rect depends on
		// it.
		if (pageHeight == this.pageHeight){
			return;
		}
		
		this.pageHeight = pageHeight;
		
		dictionary.put("Rect", RectUtil.toPdfPageRect(rectangle, pageHeight));
	}

	/**
	 * Builds an annotation dictionary from an XFDF node.
	 * 
	 * @param child
	 *            node storing xfdf details
	 * @return the dictionary, or null if the annotation type is not handled
	 * @throws PDFException
	 *             if an error occurs during dictionary building
	 */
	public static PdfDictionary toDictionary(XmlElement child) throws PDFException {

		PdfDictionary dict = new PdfDictionary();

		// set annotation type for dictionary
		dict.put("Type", new PdfName("Annot"));
		String annotationType = child.getName();

		if (PdfUtil.objectsEqual(annotationType, "text")) {
			NoteAnnotation.addSubtype(child, dict);
		} else if (PdfUtil.objectsEqual(annotationType, "freetext")) {
			FreeTextAnnotation.populateDictionary(child, dict);
		} else if (PdfUtil.objectsEqual(annotationType, "sound")) {
			SoundAnnotation.importXml(child, dict);
		} else if (PdfUtil.objectsEqual(annotationType, "fileattachment")) {
			FileAttachmentAnnotation.importXfdf(child, dict);
		} else if (PdfUtil.objectsEqual(annotationType, "line")) {
			LineAnnotation.writeSettingsToDict(child, dict);
		} else if (PdfUtil.objectsEqual(annotationType, "square")) {
			SquareAnnotation.importXml(child, dict);
		} else if (PdfUtil.objectsEqual(annotationType, "circle")) {
			CircleAnnotation.writeStyle(child, dict);
		} else if (PdfUtil.objectsEqual(annotationType, "ink")) {
			InkAnnotation.importXml(child, dict);
		} else if (PdfUtil.objectsEqual(annotationType, "stamp")) {
			RubberStampAnnotation.importXfdfAnnotation(child, dict);
		} else if (PdfUtil.objectsEqual(annotationType,"highlight") || PdfUtil.objectsEqual(annotationType,"underline")
				|| PdfUtil.objectsEqual(annotationType,"squiggly") 
				|| PdfUtil.objectsEqual(annotationType, "strikeout")){
			TextMarkupAnnotation.fillFromData(child, dict);
		} else if (PdfUtil.objectsEqual(annotationType, "polygon")) {
			PolygonAnnotation.applyProperties(child, dict);
		} else if (PdfUtil.objectsEqual(annotationType, "polyline")) {
			PolyLineAnnotation.writeToDictionary(child, dict);
		} else if (PdfUtil.objectsEqual(annotationType, "popup")) {
			PopupAnnotation.writeToDictionary(child, dict);
		} else if (PdfUtil.objectsEqual(annotationType, "caret")) {
			CaretAnnotation.importXml(child, dict);
        } else if (PdfUtil.objectsEqual(annotationType,"redact")){
            OverlayTextAnnotation.populateDictionary(child, dict);
        } else {
			if (DebugLog.isEnabled()){
				System.out.println("Type of annotations not handled " + annotationType);
			}
			return null;
		}

		XmlElement element = child.getChildElement("defaultstyle");
		if (element != null) {
			dict.put("DS", new PDFString(element.getText()));
		}

		element = child.getChildElement("contents");
		if (element != null) {
			dict.put("Contents", new PDFString(element.getText()));
		}

		element = child.getChildElement("defaultappearance");
		if (element != null) {
			dict.put("DA", new PDFString(element.getText()));
		}

		if (child.getAttribute("title") != null) {
			dict.put("T", new PDFString(child.getAttribute("title")));
		}

		if (child.getAttribute("flags") != null) {
			dict.put("F", CommentExporter.parseFlags(child.getAttribute("flags")));
		}

		if (child.getAttribute("date") != null) {
			dict.put("M", new PDFString(child.getAttribute("date")));
		}

		if (child.getAttribute("color") != null) {
			dict.put("C", CommentExporter.parseColorArray(child.getAttribute("color")));
		}

		if (child.getAttribute("style") != null
				&& child.getAttribute("style").equals("cloudy")) {
			PdfDictionary beDict = new PdfDictionary();
			beDict.put("S", new PdfName("C"));

			String intensity = child.getAttribute("intensity");
			if (intensity != null) {
				beDict.put("I", new PdfReal(PdfUtil.parseDouble(intensity)));
			} else {
				// A cloudy style without an intensity attribute gets BE intensity 2.
				beDict.put("I", new PdfReal(2));
			}

			dict.put("BE", beDict);
		}
		
		PdfDictionary bsDict = CommentExporter.buildBorderStyleWithDash(child.getOptionalAttribute("style"), 
				child.getOptionalAttribute("width"), child.getOptionalAttribute("dashes"));
		if (bsDict != null){
			dict.put("BS", bsDict);
		}

		if (child.getOptionalAttribute("HCornerRadius") != null){
			PdfArray borderRadius = new PdfArray();
			borderRadius.add(new PdfReal(PdfUtil.parseDouble(child.getOptionalAttribute("HCornerRadius"))));
			// VCornerRadius falls back to HCornerRadius, and the width falls back to 1.
			// HCornerRadius 5 with nothing else gives Border [5 5 1].
			borderRadius.add(new PdfReal(PdfUtil.parseDoubleOrDefault(child.getOptionalAttribute("VCornerRadius"), PdfUtil.parseDouble(child.getOptionalAttribute("HCornerRadius")))));
			borderRadius.add(new PdfReal(PdfUtil.parseDoubleOrDefault(child.getOptionalAttribute("width"), 1)));
			dict.put("Border", borderRadius);
		}
		
		if (child.getAttribute("icon") != null) {
			dict.put("Name", new PdfName(child.getAttribute("icon")));
		}

		if (child.getAttribute("name") != null) {
			dict.put("NM", new PDFString(child.getAttribute("name")));
		}

		if (child.getAttribute("icon") != null) {
			dict.put("Name", new PdfName(child.getAttribute("icon")));
		}

		if (child.getOptionalAttribute("opacity") != null){
			dict.put("CA", new PdfReal(child.getDoubleAttribute("opacity")));
		}

		if (child.getAttribute("intent") != null) {
			String intent = child.getAttribute("intent");
			dict.put("IT", new PdfName(intent));
		}

		// An IT attribute is checked after intent, so it wins when both are present.
		if (child.getAttribute("IT") != null) {
			String it = child.getAttribute("IT");
			dict.put("IT", new PdfName(it));
		}

		if (child.getChildElement("contents-richtext") != null) {
			String bodyTextstr = "";
			String richtxt = "";

			// Extract the rich text and the body text from the contents-richtext tag

			XmlElement richTextNode = child.getChildElement("contents-richtext");
			// Rich content also replaces any Contents entry set from the contents element above.
			richtxt = extractRichText(richTextNode);
			bodyTextstr = extractBodyText(richTextNode);

			dict.put("RC", new PDFString(richtxt));
			dict.put("Contents", new PDFString(bodyTextstr));
		}

		if (child.getAttribute("subject") != null) {
			String subject = child.getAttribute("subject");
			dict.put("Subj", new PDFString(subject));
		}

		// set the rect
		dict.put("Rect", CommentExporter.parseSpacedNumbers(child.getAttribute("rect")));

		// Add the popup child if needed
		if (child.getChildElement("popup") != null) {
			// The popup child is converted with the same routine and stored as an indirect object
			// so it can be referenced.
			PdfDictionary popup = BaseAnnotation.toDictionary(child.getChildElement("popup"));
			dict.put("Popup", new PDFIndirectObject(popup));
		}

		if (child.getAttribute("state") != null) {
			String state = child.getAttribute("state");
			dict.put("State", new PDFString(state));
		}

		if (child.getAttribute("statemodel") != null) {
			String statemodel = child.getAttribute("statemodel");
			dict.put("StateModel", new PDFString(statemodel));
		}

		if (child.getAttribute("rotation") != null) {
			double rot = child.getDoubleAttribute("rotation");
			dict.put("Rotate", new PdfReal(rot));
		}

		return dict;
	}

	/**
	 * Extracts the rich text from a contents-richtext node
	 * 
	 * @param node
	 *            The node to extract the data from. If null, returns empty string.
	 * @return the rich text, with characters outside 32..255 written as numeric character references
	 */
	private static String extractRichText(XmlElement node) {
		String richtxt = "";

		if (node != null) {
			for (int i = 0; i < node.getChildCount(); i++) {

				char[] chArr = node.getChild(i).toString().toCharArray();
				for (char ch : chArr) {
					// Characters from 32 to 255 are copied as they are. All others become decimal
					// references, so a tab becomes "&#9;" and U+20AC becomes "&#8364;".
					if (ch >= 32 && ch <= 255) {
						richtxt += ch;
					} else {
						richtxt += "&#" + String.format("%d", (int) ch) + ";";
					}
				}
			}
		}

		return richtxt;
	}

	/**
	 * Extracts the body text from a contents-richtext node
	 * 
	 * @param richTextNode
	 *            The node to extract the data from.
	 * @return Plain text.
	 */
	private static String extractBodyText(XmlElement richTextNode) {
		String bodyTextstr = "";

		XmlElement bodytxt = richTextNode.getChildElement("body");

		if (bodytxt != null) {
			for (int i = 0; i < bodytxt.getChildren().size(); i++) {
				XmlElement p = bodytxt.getChild(i);

				if (p != null) {
					// A paragraph that has children contributes the text of its children. A
					// paragraph without children contributes its own text when that text is not
					// empty.
					if (p.getChildren().size() != 0) {
						for (int jx = 0; jx < p.getChildren().size(); jx++) {
							bodyTextstr += p.getChild(jx).getText();
						}
					} else {
						if (!PdfUtil.isNullOrEmpty(p.getText())) {
							bodyTextstr += p.getText();
						}
					}
				}
			}
		}

		return bodyTextstr;
	}
	
	public boolean isAppearanceDirty() {
		return appearanceDirty;
	}

	public void setAppearanceDirty(boolean appearanceDirty) {
		this.appearanceDirty = appearanceDirty;
	}
	
	/**
	 * Returns the PDF dictionary representation of this annotation.
	 */
	public PdfDictionary getDictionary(){
		return dictionary;
	}

	/**
	 * The rotation of the annotation (its /Rotate entry) in degrees, 0 when it has none.
	 */
	public int getRotation() {
		try {
			PdfObject rotate = dictionary == null ? null : dictionary.getResolved("Rotate");
			return rotate == null ? 0 : PdfUtil.normalizeRotation(PdfUtil.toInt(rotate));
		} catch (PDFException e) {
			DebugLog.log(e);
			return 0;
		}
	}

	/**
	 * The annotation now sits on the page of this dictionary: its /P entry points at the page
	 * when the page dictionary has a reference.
	 */
	public void setPageDictionary(PdfDictionary page) {
		if (dictionary != null && page != null && page.getReference() != null) {
			dictionary.put("P", page.getReference());
		}
	}
	
	/**
	 * Returns the annotation that this annotation is in reply to, if any.
	 */
	@Override
	public BaseAnnotation getIRTAnnotation(){
		return inReplyTo;
	}
	
	/**
	 * Returns the dictionary of the annotation this one replies to, or null
	 */
	public PdfDictionary getIRTDictionary() {
		try {
			if (dictionary != null){
				PdfObject pdfEntry = dictionary.getResolved("IRT");
				
				if (pdfEntry instanceof PdfDictionary){
					return (PdfDictionary)pdfEntry;
				}
			}
		} catch (PDFException ex){
			if (DebugLog.isEnabled()){
				ex.printStackTrace();
			}
		}
		return null;
	}
	
	public double getPageHeight() {
		return pageHeight;
	}
	
	/**
	 * Updates the component visibility according to hidden, noview, and
	 * optional content attributes.  
	 * @param viewRequested 
	 */
	public void updateComponentVisibility(boolean viewRequested){
		
		if (component != null) {
			boolean visible = viewRequested;

			if (isHidden() || isNoView()) {
				visible = false;
			}

			// Optional content can only hide the component, never show one that hidden or no-view
			// keeps hidden.
			if (optionalContent != null){
				visible &= optionalContent.isVisible();
			}
			
			component.setVisible(visible);
		}
	}
	
	/**
	 * Sets optional content layer
	 * @param layer
	 */
	@Override
	public void setLayer(Layer layer) {
		if (optionalContent != null) {
			optionalContent.removeLayerListener(this);
			// The old OC entry and listener are dropped first, so a null layer leaves the
			// annotation with no optional content.
			dictionary.remove("OC");
		}
		
		if (layer != null) {
			optionalContent = new VisibilityGroup(layer);
			optionalContent.addLayerListener(this);
			
			dictionary.put("OC", ((OptionalContentLayer)layer).getPdfObject());
		} else {
			optionalContent = null;
		}
		
		
		// Component visibility is only changed when a layer is set. Clearing the layer leaves the
		// component as it was.
		if (component != null && optionalContent != null) {
			component.setVisible(optionalContent.isVisible());
		}
	}
	
	@Override
	public void stateChanged(Layer layer, boolean enabled) {
		if (component != null && optionalContent != null){
			// Visibility also depends on the global comment rendering hint, not just on the layer.
			component.setVisible(optionalContent.isVisible() && PDFRenderHints.isRenderComments());
		}
	}

	@Override
	public void propertyChanged(Layer layer) {
	}

	@Override
	public Color getInternalColor() {
		return null;
	}

	@Override
	public void setInternalColor(Color aColor) {
	}

	@Override
	public int getLineStartStyle() {
		return 0;
	}

	@Override
	public void setLineStartStyle(int aStyle) {
		
	}

	@Override
	public int getLineEndStyle() {
		return 0;
	}

	@Override
	public void setLineEndStyle(int aStyle) {
		
	}

	@Override
	public double getStrokeWidth() {
		return getBorderWidth();
	}

	@Override
	public void setStrokeWidth(double aWidth) {
		this.setBorderWidth(aWidth);
	}

	@Override
	public Color getBorderColor() {
		return getColor();
	}

	@Override
	public void setBorderColor(Color aColor) {
		setColor(aColor);
	}

	@Override
	public Color getTextColor() {
		return null;
	}

	@Override
	public void setTextColor(Color aColor) {
	}

	@Override
	public int getAlignHorizontal() {
		return 0;
	}

	@Override
	public void setAlignHorizontal(int aPosition) {	
	}

	@Override
	public int getAlignVertical() {
		return 0;
	}

	@Override
	public void setAlignVertical(int aPosition) {
	}

	@Override
	public FontInfo getFont() {
		return null;
	}

	@Override
	public void setFont(FontInfo newFont) {
	}
	@Override
	public Vector<LineEndingType> getTransferables() {
		return transferables;
	}

	public BaseAnnotation cloneWithoutReferences() throws PDFException {
		PdfDictionary clonedDict = buildCopyDictionary();
		// parse dictionary into a new annotation
		return BaseAnnotation.readAnnotation(clonedDict, documentContext, null, getPageHeight());
	}

	public PdfDictionary buildCopyDictionary() throws PDFException {
		// we do not want to clone the page references, etc
		Hashtable<PdfObject,PDFReference> clonedTable = new Hashtable<PdfObject,PDFReference>();
		PdfDictionary dict = (PdfDictionary)this.dictionary.copy();
		// The copy drops page, reply, action and destination links, so the clone is not tied to
		// this page, its parent or its navigation.
		dict.remove("P");  // remove page
		dict.remove("IRT");  // remove reply to
		dict.remove("RT");  // remove group type
		dict.remove("A");  // remove action
		dict.remove("AA");  // remove additional actions
		dict.remove("Dest");  // remove Dest

		// References are collected while skipping the P key, so the page object is not pulled into
		// the copy.
		dict.collectReferences(clonedTable, "P");
		return dict;
	}

	/**
	 * @param clonedTable
	 * @param at transform applied to the copied annotation
	 * @param rotation 
	 * @param pageHeight 
	 * @throws PDFException 
	 */
	public BaseAnnotation copyTransformed(Hashtable<PdfObject,PDFReference> clonedTable, AffineTransform at, int rotation, double pageHeight) throws PDFException {

		PdfDictionary clonedDict = (PdfDictionary)this.dictionary.copy();
		clonedDict.remove("P");  // remove page
		clonedDict.remove("A");  // remove action
		clonedDict.remove("AA");  // remove additional actions
		clonedDict.remove("Dest");  // remove Dest

		clonedDict.collectReferences(clonedTable, "P");

		transformDictionary( clonedDict, at, rotation);

		return readAnnotation(clonedDict, documentContext, null, pageHeight);
	}

	public static void transformDictionary(PdfDictionary clonedDict, AffineTransform at, int rotation) throws PDFException {
		// The new Rect is the bounding box of the transformed Rect, so a rotation other than a
		// quarter turn makes it larger.
		Rectangle2D newRect = at.createTransformedShape(RectUtil.toRectangle((PdfArray)clonedDict.getResolved("Rect"))).getBounds2D();
		clonedDict.put("Rect", RectUtil.toPdfRect(newRect));
		
		PdfObject ap = clonedDict.getResolved("AP");
		
		// The appearance matrix is only adjusted when there is a rotation and N is a single
		// stream. State dictionaries are left alone.
		if (rotation != 0 && ap instanceof PdfDictionary) {
			PdfObject obj = ((PdfDictionary)ap).getResolved("N");
			if (obj instanceof PDFStream) {
				TransformedPoint rotTransform = PdfUtil.rotationAbout(Math.toRadians(rotation), newRect);
				
				PdfObject matrix = ((PDFStream)obj).getResolved("Matrix");
				
				if (matrix instanceof PdfArray) {
					PdfArray m = (PdfArray)matrix;
					AffineTransform ncomTxf = new AffineTransform(
							PdfUtil.toDouble(m.get(0)), 
							PdfUtil.toDouble(m.get(1)), 
							PdfUtil.toDouble(m.get(2)), 
							PdfUtil.toDouble(m.get(3)), 
							PdfUtil.toDouble(m.get(4)), 
							PdfUtil.toDouble(m.get(5)));
					// The rotation is concatenated after the stream's existing Matrix, so any
					// earlier placement is kept.
					ncomTxf.concatenate(rotTransform.transform);
					m.set(0, new PdfReal(ncomTxf.getScaleX()));
					m.set(1, new PdfReal(ncomTxf.getShearY()));
					m.set(2, new PdfReal(ncomTxf.getShearX()));
					m.set(3, new PdfReal(ncomTxf.getScaleY()));
					m.set(4, new PdfReal(ncomTxf.getTranslateX()));
					m.set(5, new PdfReal(ncomTxf.getTranslateY()));
				} else {
					
					PdfArray m = new PdfArray();
					m.add(new PdfReal(rotTransform.transform.getScaleX()));
					m.add(new PdfReal(rotTransform.transform.getShearY()));
					m.add(new PdfReal(rotTransform.transform.getShearX()));
					m.add(new PdfReal(rotTransform.transform.getScaleY()));
					m.add(new PdfReal(rotTransform.transform.getTranslateX()));
					m.add(new PdfReal(rotTransform.transform.getTranslateY()));
					((PDFStream)obj).put("Matrix", m);
				}
			}
		}

		PdfName subType = (PdfName) clonedDict.get("Subtype");
		if(subType == null) {
			// invalid annotation
			return;
		} else if (subType.nameEquals("Text")) {
			// rect transformed already
			
		} else if (subType.nameEquals("FreeText")) {
			PdfObject obj = clonedDict.getResolved("Rotate");
			if (obj != null) {
				// The FreeText rotation is added to any rotation already stored, so 90 plus 90
				// gives 180.
				clonedDict.put("Rotate", new PdfInteger(PdfUtil.toInt(obj) + rotation));
			} else {
				clonedDict.put("Rotate", new PdfInteger(rotation));
			}
			
			// rotate the RD entry by quarter turns
			PdfObject rd = clonedDict.getResolved("RD");
			if (rd instanceof PdfArray) {
				PdfArray rectArray = (PdfArray)rd;
				// The array is sized from RD but only indices 0 through 3 are read and written.
				double[] rectDoubles = new double[rectArray.size()];
				int itr = rotation;
				if (itr < 0) {
					itr += 360;
				}
				// Each pass rotates the RD entries one quarter turn: the new order is old [3],
				// [0], [1], [2]. A negative rotation is first turned positive (-90 becomes 270,
				// which is three passes). The loop runs while the value is above zero, so a
				// rotation of 45 still gets one pass.
				while (itr > 0) {
					rectDoubles[0] = PdfUtil.toDouble(rectArray.get(3));
					rectDoubles[1] = PdfUtil.toDouble(rectArray.get(0));
					rectDoubles[2] = PdfUtil.toDouble(rectArray.get(1));
					rectDoubles[3] = PdfUtil.toDouble(rectArray.get(2));

					rectArray.set(0, new PdfReal(rectDoubles[0]));
					rectArray.set(1, new PdfReal(rectDoubles[1]));
					rectArray.set(2, new PdfReal(rectDoubles[2]));
					rectArray.set(3, new PdfReal(rectDoubles[3]));
					itr -= 90;
				}
			}
			
			obj = clonedDict.getResolved("CL");
			if (obj instanceof PdfArray) {
				transformPoints((PdfArray)obj, at);
			}
		} else if (subType.nameEquals("Line")) {
			PdfObject obj = clonedDict.getResolved("L");
			if (obj instanceof PdfArray) {
				transformPoints((PdfArray)obj, at);
			}
		} else if (subType.nameEquals("Ink")) {
			PdfArray obj = (PdfArray)clonedDict.getResolved("InkList");
			if (obj != null) {
				for (int i = 0; i < obj.size(); i ++) {
					transformPoints((PdfArray)obj.get(i), at);
				}
			}
		} else if (subType.nameEquals("Polygon") || subType.nameEquals("PolyLine")) {
			PdfArray obj = (PdfArray)clonedDict.getResolved("Vertices");
			if (obj != null) {
				transformPoints(obj, at);
			}
		} else if (subType.nameEquals("Highlight") || subType.nameEquals("Underline") || subType.nameEquals("StrikeOut") || subType.nameEquals("Squiggly") || subType.nameEquals("StrikeOutTextEdit") || subType.nameEquals("Redact")) {
			PdfArray qp = (PdfArray)clonedDict.getResolved("QuadPoints");
			if (qp != null) {
				transformPoints(qp, at);
			}
		}
	}

	private static void transformPoints(PdfArray pointsArray, AffineTransform at) throws PDFException {
		Point2D.Double pt = new Point2D.Double();
		// Points are stored as x,y pairs, so the index advances by 2 and each pair is transformed
		// in place.
		for (int i = 0; i < pointsArray.size(); i += 2) {
			pt.setLocation(PdfUtil.toDouble(pointsArray.get(i)), PdfUtil.toDouble(pointsArray.get(i + 1)));
			at.transform(pt, pt);
			pointsArray.set(i, new PdfReal(pt.getX()));
			pointsArray.set(i + 1, new PdfReal(pt.getY()));
		}
		
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Whether the annotation belongs to a group, as its callers read it (see isGrouped).
	 */
	public boolean isResizable() {
		return isGrouped();
	}
	
	/**
	 * Determines if the Annotation is part of a reply thread.
	 */
	public boolean isThreaded() {
		// An annotation counts as threaded when it replies to another one or has at least one
		// entry in replies.
		return inReplyTo != null || (replies != null && replies.size() != 0);
	}
	
	public DocumentContext getDocumentContext() {
		return documentContext;
	}

	public void setDocumentContext(DocumentContext documentContext) {
		this.documentContext = documentContext;
	}

	public AppearanceForm buildAppearance(IPDFDocument doc, PageResources resources) throws PDFException {
		if (getAppearance() == null && getAppearanceDictionary() != null) {
			setAppearance(CommentExporter.loadAppearance(getAppearanceDictionary(), getDocumentContext(), resources));
		}

		PDFStream normal = getNormalAppearance();
		if (normal == null) {
			return null;
		}
	
		// Carry the optional content entry over to the appearance stream
		if (!(this instanceof OverlayTextAnnotation)){
			PdfObject oc = getDictionary().getRaw("OC");
			if (oc != null) {
				oc.detach();
				normal.put("OC", oc);
			}
		}
		
		// set the type to form if it isn't set already
		if(PdfUtil.isNullOrEmpty(normal.getResolved("Subtype"))) {
			normal.put("Subtype", new PdfName("Form"));
		}
		
		return getAppearanceStream();
	}

	/**
	 * converts the rect of the dictionary to a Rectangle2D object
	 * @return Rectangle2D object 
	 * @throws PDFException if the rect element is malformed
	 */
	public Rectangle2D getRectFromDictionary() throws PDFException {
		return RectUtil.toRectangle((PdfArray) getDictionary().getResolved("Rect"));
	}

	public Object[] prepareFormXObject(IPDFDocument document, PdfDictionary page, PageResources resources, List<ContentCommand> contents) 
			throws PDFPermissionException {
		// Throws before anything is read or changed if the document does not allow changes.
		PermissionChecks.requireChangeDocument(document);
		
		try {
			if (getAppearance() == null && getAppearanceDictionary() != null) {
				setAppearance(CommentExporter.loadAppearance(getAppearanceDictionary(), getDocumentContext(), resources));
			}
			
			PDFStream normal = getNormalAppearance();
			if (normal == null) {
				return null;
			}
		
			// Carry the optional content entry over to the appearance stream
			if (!(this instanceof OverlayTextAnnotation)){
				PdfObject oc = getDictionary().getRaw("OC");
				if (oc != null) {
					oc.detach();
					normal.put("OC", oc);
				}
			}
			
			AffineTransform mat = new AffineTransform();
			
			PdfArray matrix = (PdfArray) normal.getResolved("Matrix");
			if (matrix != null) {
				mat = new AffineTransform(
					PdfUtil.toDouble(matrix.get(0)), 
					PdfUtil.toDouble(matrix.get(1)), 
					PdfUtil.toDouble(matrix.get(2)), 
					PdfUtil.toDouble(matrix.get(3)), 
					PdfUtil.toDouble(matrix.get(4)), 
					PdfUtil.toDouble(matrix.get(5)));
			}

			Rectangle2D bbox = RectUtil.toRectangle((PdfArray) normal.getResolved("BBox"));
			Rectangle2D newBBox = mat.createTransformedShape(bbox).getBounds2D();
			
			// A BBox with zero or negative size after the Matrix cannot be scaled to fit, so
			// nothing is added and the method returns null.
			if (newBBox.getWidth() > 0 && newBBox.getHeight() > 0)
			{
				// form needs to fit the rect
				Rectangle2D annotRect = RectUtil.toRectangle((PdfArray) getDictionary().getResolved("Rect"));
				
				// These values stretch the transformed BBox to fill the annotation Rect. A BBox of
				// 0 0 50 25 inside a Rect of width 100 and height 50 gives hScale = 2 and vScale =
				// 2. The origin offsets then move the BBox corner onto the Rect corner.
				float hScale = (float) (annotRect.getWidth() /  newBBox.getWidth());
				float vScale = (float) (annotRect.getHeight() / newBBox.getHeight());
				
				float xOrigin = (float) (annotRect.getX() - newBBox.getX());
				float yOrigin = (float) (annotRect.getY() - newBBox.getY());				
				
				AffineTransform au =  new AffineTransform();
				au.translate(xOrigin, yOrigin);
				au.scale(hScale, vScale);
				// A NaN determinant means the scale or offset could not be computed. In that case
				// the identity matrix is used so the content stream never receives a NaN matrix.
				if (Double.isNaN(au.getDeterminant())) {
					au = new AffineTransform();
				}
				
				// set the type to form if it isn't set already
				if(PdfUtil.isNullOrEmpty(normal.getResolved("Subtype"))) {
					normal.put("Subtype", new PdfName("Form"));
				}
				String id = resources.nameForm(page, normal.getReference());
				
				// The save and restore pair around the matrix keeps the scaling from leaking into
				// content that is added after this form.
				contents.add(new SaveStateCommand());
				contents.add(new ConcatMatrixCommand(au));
				List ocList = new Vector<VisibilityGroup>();
				ocList.add(optionalContent);
				
				contents.add(new FormElement(getAppearanceStream(), id, ocList));
				contents.add(new RestoreStateCommand());
				
				// Returns the placement matrix and the resource name under which the normal
				// appearance was registered.
				return new Object[]{au, id};
			}
			return null;
		} catch (Exception e) {
			DebugLog.logException(e);
			return null;
		}
	}

	/**
	 * @return the stream of the normal appearance
	 * @throws PDFException 
	 */
	public PDFStream getNormalAppearance() throws PDFException {
		PdfDictionary ap = getAppearanceDictionary();
		
		if (ap == null) {
			return null;
		}
		
		PdfObject obj = ap.getResolved("N");
		
		// When N is a dictionary of states, the AS name chooses the stream. With no AS, or no
		// stream under that name, the result is null.
		if (obj instanceof PDFStream) {
			return (PDFStream)obj;
		} else if (obj instanceof PdfDictionary){
			// we have a dictionary of possible appearance states, pick the current one
			String appearanceStateName = getAppearanceStateName();

			if (appearanceStateName != null){
				obj = ((PdfDictionary)obj).getResolved(appearanceStateName);
				if (obj instanceof PDFStream){
					return (PDFStream) obj;
				}
			}
		}
		
		return null;
	}
	
	private String getAppearanceStateName() throws PDFException {
		PdfDictionary comment = getDictionary();
		if (comment != null) {
			PdfObject state = comment.getResolved("AS");
			if (state instanceof PdfName) {
				return ((PdfName) state).getName();
			}
		}
		return null;
	}
	
	public AppearanceForm getAppearanceStream() {
		AppearanceForm stream = null;

		if (getAppearance() != null) {
			Object obj = getAppearance().getNormal();
			if (obj instanceof AppearanceForm) {
				stream = (AppearanceForm) obj;
			} else if (obj instanceof Hashtable<?,?> && getAppearanceState() != null) {
				stream = (AppearanceForm) ((Hashtable<?, ?>) obj).get(getAppearanceState());
			}
		}

		return stream;
	}
	
	public List<Object> getAppearanceStreams() {
		// Streams shared between normal, rollover and down appear only once in the result. The
		// order is not defined.
		Set<AppearanceForm> ordereAppearances = new HashSet<AppearanceForm>();
		if (getAppearance() != null) {
			collectStreams(ordereAppearances, getAppearance().getNormal());
			collectStreams(ordereAppearances, getAppearance().getRollover());
			collectStreams(ordereAppearances, getAppearance().getDown());
		}
		return new ArrayList<Object>(ordereAppearances);
	}
	
	private void collectStreams(Set<AppearanceForm> col, Object obj) {
		if (obj instanceof AppearanceForm) {
			col.add((AppearanceForm) obj);
		} else if (obj instanceof Hashtable<?,?>) {
			col.addAll(((Hashtable<?,AppearanceForm>)obj).values());
		}
	}
	
	public PdfDictionary getAppearanceDictionary() throws PDFException {
		PdfDictionary dict = getDictionary();
		if (dict != null) {
			return (PdfDictionary) dict.getResolved("AP");
		}
		return null;
	}

	
	public Shape getShape(){
		Rectangle2D rect = getRectangle();
		if (rect != null){
			return new Rectangle2D.Double(0, 0, rect.getWidth(), rect.getHeight());
		}
		
		return new Rectangle2D.Double();
	}
	
	/**
	 * Shape including extra hit area for selection
	 */
	public Shape getHitShape(){
		Rectangle2D rect = getRectangle();
		if (rect != null){
			// The hit area extends one unit beyond each side, so a 10 by 10 annotation is hit
			// tested as 12 by 12 starting at -1,-1.
			return new Rectangle2D.Double(-1, -1, rect.getWidth()+2, rect.getHeight()+2);
		}
		
		return new Rectangle2D.Double();
	}

	public boolean isMarked() {
		List<BaseAnnotation> markReplies = getRepliesOfType("Marked");
		
		if (markReplies != null && markReplies.size() > 0){
			// The mark state comes from the last "Marked" reply.
			return "Marked".equals(((NoteAnnotation) markReplies.get(markReplies.size()-1)).getState());
		}
		
		return false;
	}

	public boolean hasJavaScript() {
		return hasJavaScript;	
	}
	
	/**
	 * Checks whether the current annotation has JavaScript actions and updates the flag returned by hasJavaScript()
	 */
	public void updateJavaScriptFlag() {
		hasJavaScript = false;
		
		if (actions != null && actions.size() > 0){
			for (int i = 0; i < actions.size(); i++){
				if (actions.get(i) instanceof JSAction){
					hasJavaScript = true;
					return; // we have javascript
				}
			}
		}

		// Actions are checked first, and the first JavaScript action found in any list ends the
		// search.
		if (triggerActions == null || triggerActions.isEmpty()){
			return;
		}
		
		// Mouse Up actions can contain javascript
		if(triggerActions.getMouseUpActions() != null && triggerActions.getMouseUpActions().size()>0)
		{
			Vector mouseUpActions = triggerActions.getMouseUpActions();
			
			for(int i=0;i<mouseUpActions.size();i++)
			{
				if(mouseUpActions.get(i) instanceof JSAction)
				{
					hasJavaScript = true;
					return;
				}
			}
		}
		
		// Mouse Down actions can contain javascript
		if(triggerActions.getMouseDownActions() != null && triggerActions.getMouseDownActions().size()>0)
		{
			Vector mouseDownActions = triggerActions.getMouseDownActions();
			
			for(int i=0;i<mouseDownActions.size();i++)
			{
				if(mouseDownActions.get(i) instanceof JSAction)
				{
					hasJavaScript = true;
					return;
				}
			}
		}
		
		// Mouse entered actions can contain javascript
		if(triggerActions.getMouseEnteredActions() != null && triggerActions.getMouseEnteredActions().size()>0)
		{
			Vector mouseEnteredActions = triggerActions.getMouseEnteredActions();
			
			for(int i=0;i<mouseEnteredActions.size();i++)
			{
				if(mouseEnteredActions.get(i) instanceof JSAction)
				{
					hasJavaScript = true;
					return;
				}
			}
		}
		
		// Mouse exited actions can contain javascript
		if(triggerActions.getMouseExitedActions() != null && triggerActions.getMouseExitedActions().size()>0)
		{
			Vector mouseExitedActions = triggerActions.getMouseExitedActions();
			
			for(int i=0;i<mouseExitedActions.size();i++)
			{
				if(mouseExitedActions.get(i) instanceof JSAction)
				{
					hasJavaScript = true;
					return;
				}
			}
		}
		
		// Blur actions can contain javascript
		if(triggerActions.getBlurActions() != null && triggerActions.getBlurActions().size()>0)
		{
			Vector blurActions = triggerActions.getBlurActions();
			
			for(int i=0;i<blurActions.size();i++)
			{
				if(blurActions.get(i) instanceof JSAction)
				{
					hasJavaScript = true;
					return;
				}
			}
		}
		
		// Focus actions can contain javascript
		if(triggerActions.getFocusActions() != null && triggerActions.getFocusActions().size()>0)
		{
			Vector focusActions = triggerActions.getFocusActions();
			
			for(int i=0;i<focusActions.size();i++)
			{
				if(focusActions.get(i) instanceof JSAction)
				{
					hasJavaScript = true;
					return;
				}
			}
		}
		
	}
	
	/**
	 * Sets the internal BasicStroke to the provided stroke
	 * @see BaseAnnotation#getStroke()
	 * @param aStroke
	 */
	protected void applyStroke(BasicStroke aStroke){
		// does nothing on the base implementation
	}
	
	/**
	 * Returns true when the annotation is rendered with rounded corners.
	 */
	public boolean hasBorder(){
		if (horizontalRadius == 0 && verticalRadius == 0){
			return false;
		}
		return true;
	}
	
	/**
	 * Sets the request for the annotation to be rendered with rounded corners.  This flag and corresponding
	 * value in the PDF dictionary determines how annotations are rendered.
	 */
	@Override
	public void setRoundedBorder(boolean turnOn){
		// Turning rounded corners on always uses a radius of 8. The Border array carries the
		// current width, and turning them off removes Border.
		horizontalRadius = turnOn ? 8 : 0;
		verticalRadius = turnOn ? 8 : 0;
		
		if (dictionary != null){
			if (turnOn){
				PdfArray borderRadius = new PdfArray();
				borderRadius.add(new PdfReal(horizontalRadius));
				borderRadius.add(new PdfReal(verticalRadius));
				borderRadius.add(new PdfReal(borderWidth));
				dictionary.put("Border", borderRadius);
			} else {
				dictionary.remove("Border");
			}
		}
		
		invalidateAppearance();
	}
	
	public int getCloudIntensity() {
		return cloudIntensity;
	}
	
	@Override
	public void setCloudIntensity(int intensity) {
		cloudIntensity = intensity;
		
		if (dictionary != null){
			// Intensity 0 means no border effect, so BE is removed instead of being written with I
			// 0.
			if (intensity == 0){
				dictionary.remove("BE");
			} else {
				PdfDictionary beDict = new PdfDictionary();
				beDict.put("S", new PdfName("C"));
				beDict.put("I", new PdfReal(cloudIntensity));
				
				dictionary.put("BE", beDict);
			}
		}
		
		invalidateAppearance();
	}
	
	/**
	 * Returns the BasicStroke that determines how lines are rendered for this annotation, null in this base class.
	 */
	@Override
	public BasicStroke getStroke(){
		return null;
	}
	
	/**
	 * Sets a BasicStroke instance that will be used to generate lines for this annotation.
	 * @param stroke
	 */
	@Override
	public void setStroke(BasicStroke stroke){
	}
	
	public VisibilityGroup getOptionalContent() {
		return optionalContent;
	}
	
	public void setOptionalContent(VisibilityGroup optionalContent) {
		this.optionalContent = optionalContent;
		
		if (this.optionalContent != null){
			this.optionalContent.addLayerListener(this);

			if (component != null) {
				component.setVisible(this.optionalContent.isVisible());
			}

			// Setting optional content always writes or removes OC, so the dictionary must not be
			// null here.
			dictionary.put("OC", this.optionalContent.getObject());
		} else {
			dictionary.remove("OC");
		}
	}
	
	/**
	 * Returns true if the appearance of this annotation is visible for the specified layer
	 * @param layer
	 * @throws PDFException 
	 */
	public boolean isVisibleFor(OptionalContentLayer layer) throws PDFException {
		if (optionalContent != null){
			return optionalContent.containsLayer((OptionalContent) layer);
		}
		
		return false;
	}
	
	@Override
	public Vector<AnnotationReviewStatus> getReviewHistory() { 
		Vector<AnnotationReviewStatus> rstypes = new Vector<AnnotationReviewStatus>();
		
		if (repliesByType != null) {
			Vector<BaseAnnotation> reviews = repliesByType.get("Review");
			if (reviews != null) {
				for (int i = 0; i < reviews.size(); i++) {
					NoteAnnotation rv = (NoteAnnotation)reviews.get(i);
					rstypes.add(new ReviewStatus(rv.getModifiedDate(), rv.getCreator(), rv.getState()));
				}
				
				return rstypes;
			}
		}
		
		return rstypes;
	}
	
	@Override
	public AnnotationCheckmarkStatus getCheckmarkStatus() {
		CheckmarkStatus cmstat = null;
		
		if (repliesByType != null) {
			Vector<BaseAnnotation> reviews = repliesByType.get("Marked");
			if (reviews != null && reviews.size() > 0) {
				// The checkmark status comes from the last "Marked" reply. The result is null
				// when there are none.
				NoteAnnotation cs = (NoteAnnotation)reviews.get(reviews.size() - 1);
				boolean checked = cs.getState().equals("Marked");
				
				cmstat = new CheckmarkStatus(cs.getModifiedDate(), cs.getCreator(), checked);
			}
		}
		
		return cmstat;
	}

	public void createAppearance() throws PDFException {
		Rectangle2D bounds = getBoundsRect();
		
		AppearanceBuilder builder = new AppearanceBuilder(bounds, getDocumentContext());
		prepareAppearance(builder);
		
		AppearanceForm form = new AppearanceForm(builder.getContent(), null, documentContext);
		onAppearanceCreated(form);
		
		setAppearance(new Appearance(form));
		
		// A fresh appearance is always built for drawing, but it is only written into the AP
		// dictionary when the appearance is dirty and the annotation is stored in a document (an
		// annotation being drawn by a tool is not yet).
		if (appearanceDirty && getDictionary().getObjectWriter() != null) {
			PdfDictionary ap = (PdfDictionary)getDictionary().getResolved("AP");
			if (ap == null) {
				ap = new PdfDictionary();
				getDictionary().put("AP", ap);
			}
			
			addAppearanceStream("N", ap, builder);
			// the form is drawn for the rectangle shown, which the file's /Rect may not be yet
			// (a note read without an appearance is shown as large as its icon); a widget shows
			// its /Rect, which it keeps: read with its form, before a page places it, its
			// rectangle is in PDF space and it has no page height
			if (!(this instanceof FormWidget))
				getDictionary().put("Rect", RectUtil.toPdfPageRect(rectangle, pageHeight));
		}
	}
	
	Rectangle2D getBoundsRect() {
		return new Rectangle2D.Double(0, 0, getRectangle().getWidth(), getRectangle().getHeight());
	}

	void onAppearanceCreated(AppearanceForm appearance) {
		
	}
	
	protected void prepareAppearance(AppearanceBuilder builder) throws PDFException {
		
	}
	
	void addAppearanceStream(String name, PdfDictionary ap, AppearanceBuilder builder) throws PDFException {
		PdfObject app = ap.getRaw(name);
		
		// Replacing the referenced object in the document keeps the same reference, so every
		// existing pointer to this appearance now reaches the new form.
		if (app instanceof PDFReference && ((PDFReference) app).getDocument() != null) {
			// replace the referenced object with the new form
			((PDFReference) app).getDocument().setObject((PDFReference)app, builder.getContent());
			builder.getContent().setReference((PDFReference)app);
			
		} else if (app == null || !(app instanceof PdfDictionary)) {
			ap.putReference(name, builder.getContent());
		} 
	}
	
	Shape flipShape(Shape s) {
		return flipShapeInBounds(s, rectangle);
	}
	
	Shape flipShapeInBounds(Shape s, Rectangle2D bounds) {
		// Flips the y axis inside the bounds, so y' = height - y. With a height of 50, a point at
		// y = 10 maps to y = 40 and the shape keeps its x values.
		AffineTransform atFlip = new AffineTransform(1, 0, 0, -1, 0, bounds.getHeight());
		return atFlip.createTransformedShape(s);
	}
	
	public String getSubtypeName() {
		return getSubtype();
	}
	
	public boolean isDeletable() {
		return false;
	}

	public Date getCreationDate() {
		return null;
	}

	/**
	 * Indicates to the UI that this annotation is selectable
	 */
	public boolean isSelectable(){
		return true;
	}
	
	/**
	 * Apply transform to annotations.
	 * @param at The AffineTransform for new annotation.
	 * @param newPageHeight The destination page height.
	 */
	public void applyTransform(AffineTransform at, double newPageHeight) {
		Rectangle2D r = transformShape(at, getRectangle(), newPageHeight).getBounds2D();
		
		// Set the pageheight before we set the rectangle as the rectangle
		// is written to the dictionary using the pageHeight
		setPageHeight(newPageHeight);
		setRectangle(r);
	}
	
	private Shape transformShape(AffineTransform at, Shape s, double newPageHeight) {
		// The offset works out to -pageHeight (newPageHeight - pageHeight - newPageHeight). With
		// pageHeight 792, the shape moves up by 792 before the caller's transform is applied, and
		// the next step adds newPageHeight back.
		AffineTransform atFlip = AffineTransform.getTranslateInstance(0, newPageHeight-pageHeight-newPageHeight);
		Shape flipped = atFlip.createTransformedShape(s);
		
		Shape transformed = at.createTransformedShape(flipped);
		
		// Moves the transformed shape down by the destination page height, so the result is in the
		// new page's coordinates.
		AffineTransform atPageHeight = AffineTransform.getTranslateInstance(0, newPageHeight);
		
		return atPageHeight.createTransformedShape(transformed);
	}
	
	protected void transformPoint(AffineTransform at, Point2D pt, double newPageHeight) {
		// Uses the same -pageHeight offset as transformShape, so a single point moves exactly like
		// the rectangle does.
		AffineTransform atFlip = AffineTransform.getTranslateInstance(0, newPageHeight-pageHeight-newPageHeight);
		atFlip.transform(pt, pt);
		at.transform(pt, pt);
		AffineTransform atPageHeight = AffineTransform.getTranslateInstance(0, newPageHeight);
		atPageHeight.transform(pt, pt);
	}
	
	/**
	 * Returns the default color of the annotation that will be set if the color can not be found.
	 * 
	 * @return Color representing the default color to use, or null
	 */
	protected Color getDefaultColor() {
		return null;
	}
	
	public static class AnnotationTransfer implements Transferable{
		
		/**
		 * The flavor describing the data.
		 */
		public static final DataFlavor FLAVOR = new DataFlavor(BaseAnnotation.class, "AnnotArray");
		
		/**
		 * The array of annotations
		 */
		private BaseAnnotation[] annotations;
		
		private Point2D.Double[] points;
		
		/**
		 * Creates the transferable class to hold annotations
		 */
		public AnnotationTransfer(BaseAnnotation[] annotations, Point2D.Double[] points){
			this.annotations = annotations;
			this.points = points;
		}
		
		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor){
			if (FLAVOR.equals(flavor)){
				return true;
			}
			
			return false;
		}
		
		@Override
		public Object getTransferData(DataFlavor flavor){
			// Identity comparison is used here, so only the FLAVOR instance itself returns data,
			// while isDataFlavorSupported uses equals.
			if (flavor == FLAVOR){
				// The transfer data is the annotations array followed by the points array, in that
				// order.
				return new Object[]{annotations, points};
			}
			
			return null;
		}
		
		@Override
		public DataFlavor[] getTransferDataFlavors(){
			return new DataFlavor[]{FLAVOR};
		}
		
	}
}
