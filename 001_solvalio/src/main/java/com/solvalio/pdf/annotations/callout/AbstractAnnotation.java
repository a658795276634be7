package com.solvalio.pdf.annotations.callout;

import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.LayerListener;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.support.ActionUtil;
import com.solvalio.pdf.annotations.support.Appearance;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.util.LayerImpl;
import com.solvalio.pdf.util.PdfGeometry;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.actions.Action;
import com.solvalio.pdfViewer.actions.IPDFActionHandler;
import com.solvalio.pdfViewer.actions.TriggerActions;
import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.resources.AppearanceRenderer;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.LayerState;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JComponent;

import com.solvalio.xml.XmlElement;

/**
 * Base for page annotations. Every field setter writes through to the PDF dictionary when one is
 * attached, so the object state and the dictionary stay in step.
 */
public abstract class AbstractAnnotation implements Annotation, LayerListener {
	public static final double ZERO_VALUE = 0;

	/** Bounding rectangle of the annotation. */
	protected Rectangle2D.Double bounds = new Rectangle2D.Double();
	
	/** List of actions associated with this annotation. */
	protected ActionList actions;
	
	/** List of trigger actions associated with this annotation */
	protected TriggerActions triggerActions;

	/** Width of the border.  If the border width is zero, no border is drawn. */
	protected double borderWidth = 0;

	/**
	 * The style of the annotation's border, specifying either a solid or
	 * dashed border.
	 */
	protected char borderStyle = 'S';
	
	/** Set of flags specifying various characteristics of this annotation */
	private int flags = 0; 
	
	/** 
	 * Opacity of the annotation expressed as a floating point number between
	 * 0.0 and 1.0 .
	 */
	protected float opacity = 1.0f;
	
	/** Foreground color for the annotation */
	protected Color color = Color.black;


	/** GUI component for this annotation or null if the annotation has none */
	protected JComponent component;

	/** Name for this annotation */
	private String name;
	
	/**
	 * If this object has a pop-up companion, a reference to the pop-up window
	 * component.
	 */
	private PopupAnnotation popup = null;
	
	//************************************************************************
	//                   Custom annotation properties
	//************************************************************************
	
	/** Human readable name of the annotation creator*/
	private String creator;
	
	/** Date/time annotation was created*/
	private Date creationDate;
	
	private String subject;
	
	/**
	 * A map of replies to this annotation, keyed by review type, with
	 * vectors of AbstractAnnotation objects as values.
	 */
	private HashMap replies;
	
	/**
	 * Flag to indicate whether or not this annotation replies to another
	 * annotation
	 */
	private boolean isReply;
	
	/** Predetermined appearance */
	protected Appearance appearance;
	
	protected boolean appearanceDirty = true;
	
	/** This annotation's associated PDF dictionary */
	protected PdfDictionary dictionary;

	protected LayerState layerState;
	
	protected ReplyParent replyParent;
	
	/** Content of the annotation **/
	protected String contents;

	/** The height of the page in user space units (pts). */
	protected double pageHeight;
	
	/**
	 * The subclass's getSubtype is called from this constructor, before the subclass fields are
	 * initialised. getSubtype and getDefaultSubject must therefore not depend on those fields.
	 */
	public AbstractAnnotation(double pageHeight) {
		super();

		this.pageHeight = pageHeight;

		dictionary = new PdfDictionary();
		dictionary.put("Type", new PdfName("Annot"));

		setSubtype(getSubtype());
		
		// by default, set printable
		setFlags(4);
		
		setName(PdfUtil.formatId(PdfUtil.createId()));
		setCreator(System.getProperty("user.name"));
		setSubject(getDefaultSubject());

		// set Date, removing the milli-seconds
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MILLISECOND, 0);
		setCreationDate(c.getTime());
	}
	
	public abstract String getDefaultSubject();
	
	public AbstractAnnotation getRootAnnotation() {
		return null;
	}

	/**
	 * Creates a copy of this annotation.
	 * @return Copy of the annotation or null.
	 */
	public AbstractAnnotation copy() {
		AbstractAnnotation copy = null;
		
		if (this instanceof SquareAnnotation) {
			copy = new SquareAnnotation(pageHeight);
		} else if (this instanceof CircleAnnotation) {
			copy = new CircleAnnotation(pageHeight);
		} else if (this instanceof PolylineAnnotation) {
			copy = new PolylineAnnotation(pageHeight, null);
		} else if (this instanceof InkAnnotation) {
			copy = new InkAnnotation(pageHeight);
		} else if (this instanceof PolygonAnnotation) {
			copy = new PolygonAnnotation(pageHeight, null);
		} else if (this instanceof LineAnnotation) {
			copy = new LineAnnotation(getContents(), 
					((LineAnnotation) this).getX1(), ((LineAnnotation) this).getY1(),
					((LineAnnotation) this).getX2(), ((LineAnnotation) this).getY2(),
					((LineAnnotation) this).getIntent(), ((LineAnnotation) this).getPageHeight());
		} else if (this instanceof PolygonCloud) {
			copy = new PolygonCloud(pageHeight);
		} else if (this instanceof FreeTextAnnotation) {
			copy = FreeTextAnnotation.create(pageHeight,dictionary);
		} else if (this instanceof TextAnnotation) {
			copy = new TextAnnotation(pageHeight);
		} else if (this instanceof SoundAnnotation) {
			copy = new SoundAnnotation(pageHeight);
		} else if (this instanceof StampAnnotation) {
			copy = new StampAnnotation(pageHeight);
		} else if (this instanceof LinkAnnotation) {
			copy = new LinkAnnotation(pageHeight);
		} else if ((this instanceof CaretAnnotation) && getReplyParent() == null) {
			copy = new CaretAnnotation(pageHeight, ((CaretAnnotation)this).getIntent(),
					((CaretAnnotation)this).caretSize);
		}
		
		if (copy == null) {
			return copy;
		}
		
		copy.setActions(actions);
		copy.setBorderStyle(borderStyle);
		copy.setBorderWidth(borderWidth);
		copy.setColor(color);
		copy.setFlags(flags);
		// The copy shares the same LayerState. It registers itself as a listener so its component
		// follows layer visibility too.
		copy.layerState = layerState;
		if (layerState != null) {
			copy.layerState.addListener(copy);
		}
		copy.setName(name);
		copy.setOpacity(opacity);
		if (bounds != null) {
			copy.setRectangle((Rectangle2D)(bounds.clone()));
		} else {
			copy.setRectangle(bounds);
		}
		copy.setSubject(subject);
		copy.setTriggerActions(triggerActions);

		// set Date, removing the milli-seconds
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MILLISECOND, 0);
		copy.setCreationDate(c.getTime());

		// The appearance is set last, because the earlier setters call invalidateAppearance and
		// would discard it.
		copy.setAppearance(appearance);

		return copy;
	}

	/**
	 * Copies the style properties to the specified annotation.  This
	 * can be overridden if a particular annotation uses a different
	 * property than another one.
	 * @param dst the annotation to copy properties to.
	 */
	protected void copyStyleTo(AbstractAnnotation dst) {
		dst.setCreator(getCreator());
		dst.setBorderWidth(getBorderWidth());
		dst.setOpacity(getOpacity());
		dst.setColor(getColor());
	}
	
	public abstract JComponent createComponent(Point2D contextLocation, IPDFActionHandler actionHandler);

	public abstract void drawAnnotation(Graphics g, boolean onScreen);

	/**
	 * Paints the annotation on the specified graphics context if the annotation
	 * is not marked as hidden
	 * @param g graphics context to paint the annotation
	 * @param onScreen the target of the paint operation (true for painting on
	 * the screen, false if it's printing).
	 */
	public final void paint(Graphics g, boolean onScreen) {
		// Screen painting honours the Hidden (2) and NoView (0x20) flags. Printing instead uses
		// Hidden and Print (4). Both also honour layer visibility.
		boolean visible = !isHidden() && (onScreen ? !isNoView() : isPrintable());

		if (visible && layerState != null) {
			visible &= layerState.isVisible();
		}
		
		if (visible) {
			drawAnnotation(g, onScreen);
		}
	}

	/**
	 * Paints the annotation on the specified graphics context if the annotation
	 * is not marked as hidden and is printable
	 * @param g graphics context to paint the annotation
	 */
	public final void print(Graphics g) {
		boolean printable = !isHidden() && isPrintable();

		if (printable && layerState != null) {
			printable &= layerState.isVisible();
		}
		
		if (printable) {
			drawAnnotation(g, false);
		}
	}
	
	/**
	 * Revalidate bounds rectangle of the GUI components after
	 * updating an entry of the specified annotation.
	 */
	public abstract void revalidate();

	/**
	 * Returns a string denoting the annotation type.
	 * @return String name of the annotation type (Link, Text, FreeText, etc).
	 */
	public abstract String getSubtype();

	/**
	 * Sets a string denoting the annotation type.
	 * @param subtype String name of the annotation type (Link, Text, FreeText, etc).
	 */
	public void setSubtype(String subtype) {
		if (dictionary != null) {
			dictionary.put("Subtype", new PdfName(subtype));
		}
	}

	/**
	 * Returns border width for this annotation. A width of 0 means no border.
	 * @return double indicating border width for this annotation.
	 */
	public double getBorderWidth() {
		return borderWidth;
	}

	/**
	 * Sets border width for this annotation. A width of 0 means no border.
	 * @param width double specifying border width for this annotation.
	 */
	public void setBorderWidth( double width ) {
		this.borderWidth = width;
		invalidateAppearance();
	}
	
	/**
	 * Returns a character indicating the style of the drawn border.
	 * @return char specifying the style of the border drawn
	 */
	public char getBorderStyle() {
		return borderStyle;
	}

	/**
	 * Sets a character indicating the style of the drawn border.
	 * @param style char specifying the style of the border drawn.
	 */
	public void setBorderStyle( char style ) {
		this.borderStyle = style;
		invalidateAppearance();
	}
	
	/**
	 * Returns the list of actions.
	 * @return List that represents actions.
	 */
	public List getActions() {
		return actions;
	}

	/**
	 * Sets the list of actions.
	 * @param actions List that represents actions.
	 */
	public void setActions(List actions) {
		if (actions == null) {
			this.actions = null;
		} else {
			this.actions = new ActionList(actions, true);
		}
	}

	/**
	 * Writes the list of actions to this annotation's dictionary, building the
	 * action dictionaries against the specified dictionary <tt>annotDict</tt>.
	 * 
	 * @param annotDict Dictionary that references this action dictionary.
	 */
	public void writeActions(PdfDictionary annotDict) throws PDFException {

		// Write actions only if they have changed
		if (actions != null) {

			// The action chain is rebuilt only when the list changed. The first action goes in /A,
			// and each following one is linked by /Next from the previous one. The modified flag
			// is cleared afterwards in either case.
			if (actions.isModified()) {
				PdfDictionary prev = null;

				for (int i = 0; i < actions.size(); i++) {
					PdfDictionary curr = ActionUtil.buildActionDict((Action)actions.get(i), annotDict, pageHeight);

					if (prev == null) {
						dictionary.putReference("A", curr);
					} else {
						prev.putReference("Next", curr);
					}

					prev = curr;
				}
			}
			
			actions.setModified(false);
		} else if (dictionary.getRaw("A") != null) {
			dictionary.remove("A");
		}
	}

	/**
	 * Set this annotation component visible.
	 */
	public void setComponentVisible(boolean b) {
		if (getComponent() != null) {
			getComponent().setVisible(b);
		}
	}
	
	/**
	 * Sets the flag used to specify various characteristics of this annotation.
	 * @param flags int value representing a set of properties for this annotation. 
	 */
	public void setFlags(int flags) {
		this.flags = flags;

		if (dictionary != null) {
			dictionary.put("F", new PdfInteger(getFlags()));
		}
	}

	/**
	 * Returns int value representing a set of properties for this annotation. 
	 * @return int repesenting the set of flags used by this annotation.
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * Returns true of the annotation is invisible.
	 * @return boolean indicating if the annotation is invisible.
	 */
	public boolean isInvisible() {
		if ((flags & 1) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets a flag controlling if the annotation is marked as invisible.
	 * @param set boolean indicating whether or not the annotation is invisible.
	 */
	public void setInvisible(boolean set) {
		if (set) {
			flags |= 1;
		} else {
			flags &= ~1;
		}
		// flags already holds the new value. setFlags is called to push it into /F.
		setFlags(flags);
	}

	/**
	 * Returns true if the annotation is hidden.
	 * @return boolean specifying whether or not the annotation is hidded.
	 */
	public boolean isHidden() {
		if ((flags & 2) != 0) {
			return true;
		}
		return false;
	}

	protected abstract void readProperties(PdfDictionary annot, FormFieldContext formFieldContext,
			PageResources resources, FormOptions formOptions, double pageHeight) throws PDFException;

	/**
	 * Sets a flag controlling if the annotation is hidden.
	 * @param hidden boolean indicating whether or not this
	 * annotation is hidden.
	 */
	public void setHidden(boolean hidden) {
		if (hidden) {
			flags |= 2;
		} else {
			flags &= ~2;
		}
		setFlags(flags);
		// visibility now affected
		updateVisibility(true);
	}

	/**
	 * Returns a flag indicating if the annotation is to be included in the printed form of the document.
	 * @return boolean specifying whether or not the annotation is to be printed.
	 */
	public boolean isPrintable() {
		if ((flags & 4) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets a flag controlling if the annotation is to be included in the printed form of the document.
	 * @param print boolean indicating whether or not to include this
	 * annotation when the document is printed.
	 */
	public void setPrintable(boolean print) {
		if (print) {
			flags |= 4;
		} else {
			flags &= ~4;
		}
		setFlags(flags);
	}

	/**
	 * Returns true if the annotation is not to be zoomed when it gets displayed on the screen.
	 * @return boolean specifying whether or not the annotation can be zoomed as the user zooms the document.
	 */
	public boolean isNoZoom() {
		if ((flags & 8) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets a flag controlling whether or not the annotation should be zoomed with the document.
	 * @param nozoom boolean indicating whether or not the annotation should
	 * be zoomed when the document is zoomed.
	 */
	public void setNoZoom(boolean nozoom) {
		if (nozoom) {
			flags |= 8;
		} else {
			flags &= ~8;
		}
		setFlags(flags);
	}

	/**
	 * Returns true if the annotation is not to be rotated as the user rotates the document view.
	 * @return	boolean value indicating whether or not the annotation is to be rotated as the user rotates the document view.
	 */
	public boolean isNoRotate() {
		if ((flags & 0x10) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets a flag indicating whether the annotation is to be rotated as the user rotates the document view.
	 * @param norotate boolean indicating whether or not the annotation should
	 * rotate with the document when the user rotates the view.
	 */
	public void setNoRotate(boolean norotate) {
		if (norotate) {
			flags |= 0x10;
		} else {
			flags &= ~0x10;
		}
		setFlags(flags);
	}

	/**
	 * Returns true if the annotation is not to be drawn on the screen.
	 * @return	boolean specifying whether or not the annotation is excluded from the view.
	 */
	public boolean isNoView() {
		if ((flags & 0x20) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets a flag controlling if the annotation is excluded from being drawn on the screen.
	 * @param noview boolean indicating whether or not to exclude this
	 * annotation from the view.
	 */
	public void setNoView(boolean noview) {
		if (noview) {
			flags |= 0x20;
		} else {
			flags &= ~0x20;
		}
		setFlags(flags);
		// visibility now affected
		updateVisibility(true);
	}

	/**
	 * Returns true if the annotation is read-only.
	 * @return	boolean specifying whether or not the annotation is read-only.
	 */
	public boolean isReadOnly() {
		if ((flags & 0x40) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the annotation as read-only. 
	 * @param readonly boolean indicating whether or not to set this
	 * annotation as being read-only. 
	 */
	public void setReadOnly(boolean readonly) {
		if (readonly) {
			flags |= 0x40;
		} else {
			flags &= ~0x40;
		}
		setFlags(flags);
	}

	/**
	 * Returns true of the annotation is locked.
	 * @return	boolean specifying whether or not the annotation is locked.
	 */
	public boolean isLocked() {
		if ((flags & 0x80) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Mark this annotation as locked.
	 * @param locked indicates if this annotation should be marked as locked or not. 
	 */
	public void setLocked(boolean locked) {
		if (locked) {
			flags |= 0x80;
		} else {
			flags &= ~0x80;
		}
		setFlags(flags);
	}

	/**
	 * Gets the foreground color of this annotation.
	 * @return	Color indicating the foreground color for the annotation.
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Sets the foreground color of this annotation.
	 * @param c Color indicating the foreground color for the annotation.
	 */
	public void setColor(Color c) {
		color = c;
		invalidateAppearance();

		if (dictionary != null) {
			if (c != null) {
				dictionary.put("C", AnnotationUtil.toPdfColor(c));
			} else {
				dictionary.remove("C");
			}
		}
	}
	
	void paintAppearance(Graphics2D g) {
		AppearanceRenderer appearanceRenderer = (AppearanceRenderer) getAppearance().getRenderer();
		appearanceRenderer.render(new GraphicsContext(g), bounds);
	}

	public Appearance getAppearance() {
		return appearance;
	}

	public void setAppearance(Appearance appearance) {
		this.appearance = appearance;
	}
	
	public void invalidateAppearance() {
		appearance = null;
		appearanceDirty = true;
	}

	/**
	 * Returns the GUI component used to display information about this annotation.
	 * @return JComponent GUI representation of this annotation.
	 */
	public JComponent getComponent() {
		return component;
	}

	/**
	 * Sets the GUI component used to display information about this annotation.
	 * @param component GUI representation of this annotation.
	 */
	public void setComponent(JComponent component) {
		this.component =  component;
	}

	public TriggerActions getTriggerActions() {
		return triggerActions;
	}

	/**
	 * Set list of trigger actions for this annotation
	 */
	public void setTriggerActions(TriggerActions triggerActions) {
		this.triggerActions = triggerActions;
	}

	public Rectangle2D getRectangle() {
		return bounds;
	}

	/**
	 * The appearance is invalidated only when the size changes. A pure move keeps it. r must not
	 * be null: equals(null) is false, and r.getWidth() would then throw.
	 */
	public void setRectangle(Rectangle2D r) {
		if (!bounds.equals(r)) {
			if (bounds.width != r.getWidth() || bounds.height != r.getHeight()) {
				invalidateAppearance();
			}
			
			bounds.setRect(r);
			if (dictionary != null) {
				dictionary.put("Rect", PdfGeometry.toPdfRect(bounds, pageHeight));
			}
		}
	}

	public void setBounds(double x, double y, double width, double height) {
		if ((x != bounds.x) || (y != bounds.y) || (width != bounds.width) || (height != bounds.height)) {
			if (bounds.width != width || bounds.height != height) {
				invalidateAppearance();
			}
			
			bounds.setFrame(x, y, width, height);
			if (dictionary != null) {
				dictionary.put("Rect", PdfGeometry.toPdfRect(bounds, pageHeight));
			}
		}
	}

	public String getContents() {
		return null;
	}

	/**
	 * Gets the name of this annotation as specified in the NM entry of this annotation.
	 * @return  String name of this annotation.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of this annotation as specified in the NM entry.
	 * @param name String name of this annotation.
	 */
	public void setName(String name) {
		this.name = name;

		if (dictionary != null) {
			dictionary.put("NM", new PDFString(name));
		}
	}

	/**
	 * Sets the pop-up companion for this annotation.
	 * @param popup pop-up companion for this annotation
	 */
	public void setPopup(PopupAnnotation popup) {
		this.popup = popup;
	}

	/**
	 * Returns the pop-up companion for this annotation.
	 * @return the pop-up companion for this annotation, or null
	 * if none is available.
	 */
	public PopupAnnotation getPopup() {
		return popup;
	}

	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
		invalidateAppearance();

		if (dictionary != null) {
			dictionary.put("CA", new PdfReal(opacity));
		}
	}

	/**
	 * This shifts only the in-memory bounds. /Rect in the dictionary is not rewritten, and the
	 * appearance is kept.
	 */
	public void shiftRectangle(double dx, double dy) {
		bounds.x += dx;
		bounds.y += dy;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public String getCreator() {
		return creator;
	}

	public String getSubject() {
		return subject;
	}

	public void setCreationDate(Date creationDate) {
		
		// Dates are stored truncated to whole seconds, matching the PDF date string written to /M.
		if (creationDate == null) {
			this.creationDate = null;
			if (dictionary != null) {
				dictionary.remove("M");
			}
		} else {
			// set Date, removing the milli-seconds
			Calendar c = Calendar.getInstance();
			c.setTime(creationDate);
			c.set(Calendar.MILLISECOND, 0);
			this.creationDate = c.getTime();
			
			if (dictionary != null) {
				dictionary.put("M", PdfGeometry.toPdfDate(this.creationDate));
			}
		}
	}

	public void setCreator(String creator) {
		this.creator = creator;

		if (dictionary != null) {
			if (creator != null) {
				dictionary.put("T", new PDFString(creator));
			} else {
				dictionary.remove("T");
			}
		}
	}

	public void setSubject(String subject) {
		this.subject = subject;

		if (dictionary != null) {
			if (subject != null) {
				dictionary.put("Subj", new PDFString(subject));
			} else {
				dictionary.remove("Subj");
			}
		}
	}

	/**
	 * Populates this annotation with values from the PDF dictionary.
	 */
	void readFrom(PdfDictionary d, FormFieldContext formFieldContext,
			PageResources resources, FormOptions formOptions, double pageHeight) throws PDFException {
		if (d.getEntry("NM") != null) {
			name = ((PDFString) d.getEntry("NM")).getText();
		}

		PdfObject oborder;
		if (d.getEntry("Border") != null) {
			oborder = d.getEntry("Border");
			if (oborder instanceof PdfArray) {
				PdfArray border = (PdfArray) oborder;
				// The /Border array layout decides the width. An empty array gives 0. One or two
				// elements use index 0. Three or more use index 2, the width slot in the usual
				// [hRadius vRadius width] layout.
				if (border.size() == 0) {
					borderWidth = 0;
				} else if (border.size() <= 2) {
					borderWidth = PdfUtil.toInt(border.get(0));
				} else {
					borderWidth = PdfUtil.toInt(border.get(2));
				}
			}
		}

		// check if we have opacity
		PdfObject oca = d.getEntry("CA");

		// Only PdfReal opacity is read. An integer /CA such as 1 is ignored and the default of 1.0
		// is kept.
		if (oca != null && oca instanceof PdfReal) {
			opacity = PdfUtil.toFloat(oca);
		}

		PdfDictionary bsDict = (PdfDictionary) d.getEntry("BS");

		if (bsDict != null) {
			if (bsDict.getEntry("S") != null) {
				borderStyle = ((PdfName)bsDict.getEntry("S")).getName().charAt(0);
			}
			// If /BS is present, its /W overrides any width from /Border, because /BS is read
			// afterwards.
			borderWidth = PdfUtil.toInt(bsDict.getEntry("W"));
		}

		// Widget rectangles stay in PDF space, with y up from the bottom. All other annotations
		// are flipped to page space using pageHeight. For example, /Rect [10 700 110 750] on a
		// 792-high page gives y = 42, height = 50.
		if (this instanceof WidgetAnnotation) {
			// Rect is in PDF space, no conversion required
			Rectangle2D.Double r = PdfGeometry.toRectangle((PdfArray) d.get("Rect"));
			bounds.setRect(r);
		} else {
			// Rect is converted using the page height
			Rectangle2D r = PdfGeometry.toPageRectangle((PdfArray) d.get("Rect"), pageHeight);
			bounds.setRect(r);
		}

		PdfDictionary atd = (PdfDictionary) d.getEntry("A");

		if (atd != null) {
			Vector a = new Vector();
			ActionUtil.appendActions(atd, a, formOptions, formFieldContext.getDocument());
			actions = new ActionList(a, false); 
		}

		PdfDictionary aatd = (PdfDictionary) d.getEntry("AA");
		if (aatd != null) {
			TriggerActions aa = new TriggerActions();
			for (Enumeration els = aatd.keys(); els.hasMoreElements();) {
				String type = (String) els.nextElement();
				PdfDictionary eventActionDict = (PdfDictionary) aatd.get(type);

				Vector a = new Vector();
				if (eventActionDict != null ) {
					ActionUtil.appendActions(eventActionDict, a, formOptions, formFieldContext.getDocument());
				}
				aa.put(type, a);
			}
			triggerActions = aa;
		}

		// check color
		Color c = AnnotationUtil.toColor((PdfArray) d.getEntry("C"));

		if (c != null) {
			color = c;
		}

		// annotation flags
		if (d.get("F") != null) {
			// A missing /F resets flags to 0, not to the printable default of 4 set by the
			// constructor.
			flags = PdfUtil.toInt(d.get("F"));
		} else {
			flags = 0;
		}

		// annotation creation date
		creationDate = null;
		if (d.get("M") != null) {
			creationDate = PdfGeometry.parseDate(((PDFString) d.get("M")).asString());
		}

		// annotation creator
		creator = null;
		if (d.get("T") != null) {
			creator = ((PDFString) d.get("T")).asString();
		}
		
		PdfDictionary oc = (PdfDictionary) d.getEntry("OC");
		if (oc != null) {
			layerState = new LayerState(oc, formFieldContext.getDocument());
			layerState.addListener(this);
		}

		PdfDictionary apDict = (PdfDictionary) d.get("AP");
		if (apDict != null) {
			appearance = AnnotationUtil.createAppearance(apDict, formFieldContext, resources);
		}
		
		if (d.get("IRT") != null) {
			isReply = true;
		}		
		if (d.get("Subj") != null) {
			subject = ((PDFString) d.get("Subj")).asString();
		}
	}

	protected abstract XmlElement toElement() throws PDFException;
	
	/**
	 * Writes this annotation as an XML child of root. It is skipped entirely for popups when
	 * popups is false, when toElement returns null, or when there is no dictionary. The rect
	 * attribute is written last.
	 */
	private void exportDetails(XmlElement root, Integer pageNum, boolean popups) throws PDFException {

		// Popups are only exported when requested
		if (this instanceof PopupAnnotation && popups == false) return;
		
		XmlElement element = toElement();
		
		if (element == null) return;

		if (dictionary == null) {
			return;
		}
		
		root.addChild(element);

		if (dictionary.get("Rotate") != null) {
			Double r = new Double(PdfUtil.toDouble(dictionary.get("Rotate")));
			element.setAttribute("rotation", r);
		}

		if (dictionary.get("CA") != null) {
			Double opac = new Double(PdfUtil.toDouble(dictionary.get("CA")));
			element.setAttribute("opacity", opac);			
		}

		// pop-up child.
		if (getPopup() != null) {
			getPopup().exportTo(element, pageNum);
		}
				
		// RC
		PdfObject rc = dictionary.get("RC");			
		// Rich text /RC takes priority over /Contents. Only one of the two is exported. A stream's
		// bytes are decoded with the platform default charset.
		if (rc != null) {
						
			String contentRC = null;
						
			if (rc instanceof PDFString) {
				contentRC = ((PDFString) rc).getText();
			} else if (rc instanceof PDFStream) {
				contentRC = new String( ((PDFStream) rc).getBytes() );
			}
			
			XmlElement richText = new XmlElement();
			richText.setContent(contentRC);
			
			XmlElement replyRT = new XmlElement("contents-richtext");
			replyRT.addChild(richText);
			
			element.addChild(replyRT);
		} else if (dictionary.get("Contents") != null) {
			
			// Contents
			AnnotationUtil.addTextElement(element, "contents", 
					dictionary.get("Contents").asString());
		}
		
		// DS
		PDFString ds = (PDFString) dictionary.get("DS");
		if (ds != null) {
			AnnotationUtil.addTextElement(element, "defaultstyle", 
					ds.getText());
		}
		
		// DA
		PDFString da = (PDFString) dictionary.get("DA");
		if (da != null) {
			AnnotationUtil.addTextElement(element, "defaultappearance", 
					da.getText());
		}
		
		element.setAttribute("page", pageNum.toString());

		// Title/Creator
		PDFString title = (PDFString) dictionary.get("T");
		if (title != null) {
			element.setAttribute("title", title.getText());
		}

		// flags
		element.setAttribute("flags", AnnotationUtil.flagsToString(this));

		// modification date
		PDFString date = (PDFString) dictionary.get("M");
		if (date != null) {
			element.setAttribute("date", date.getText());
		}

		// color
		AnnotationUtil.addColorAttribute(element, "color", getColor());
		
		// This assumes /Border has at least three elements. A shorter array would fail on get(2).
		// If /BS is present, its width replaces this one below.
		if (dictionary.getEntry("Border") != null) {
			PdfArray a = (PdfArray) dictionary.getEntry("Border");
			double lineWidth = PdfUtil.toFloat(a.get(2));
			
			element.setAttribute("width", AnnotationUtil.NUMBER_FORMAT.format(lineWidth));
			
		}

		PdfDictionary border = (PdfDictionary) dictionary.get("BS");
		if (border != null) {
			PdfObject width = border.get("W");
			// When /BS has no /W, the exported width defaults to 1.
			double lineWidth = 1;
			if (width != null) {
				lineWidth = width.doubleValue();
			}
			element.setAttribute("width", AnnotationUtil.NUMBER_FORMAT.format(lineWidth));

			if (element.getAttribute("style") == null) {
				// keep a style that is already set
				element.setAttribute("style", AnnotationUtil.borderStyleToString(border));
			}

			PdfArray a = (PdfArray) border.get("D");
			if (a != null) {
				String dash = "";
				// Dash values are joined with commas and no trailing separator. For example, [3 2]
				// becomes "3,2".
				for (int i = 0; i < a.size(); i++) {
					if (i == a.size() - 1) 
						dash += a.get(i);
					else
						dash += a.get(i) + ",";
				}
				element.setAttribute("dashes", dash);
			}
		}

		if (dictionary.get("Name") != null) {
			
			String name = ((PdfName) dictionary.get("Name")).getName();
			element.setAttribute("icon", name);
		}

		if (dictionary.get("NM") != null) {
			element.setAttribute("name", ((PDFString) dictionary.get("NM")).getText());			
		}
		
		if (dictionary.get("IT") != null) {
			
			String it = ((PdfName) dictionary.get("IT")).toString();
			element.setAttribute("IT", it);
		}


		// Inreplyto
		if (isReply() && getReplyParent() != null) {
			
			if (getReplyParent().getParentAnnotation() != null) {
				
				AbstractAnnotation parent = getReplyParent().getParentAnnotation();
				if (parent.dictionary.get("NM") != null) {
					element.setAttribute("inreplyto", ((PDFString) parent.dictionary.get("NM")).getText());
					element.setAttribute("replyType", "group");
				}
			}
		}
		
		if (dictionary.get("Subj") != null) {
			PDFString subj = (PDFString) dictionary.get("Subj");
			element.setAttribute("subject", subj.getText());
		}
		
		// Intent - might be on any annotation
		if (dictionary.get("IT") != null) {
			element.setAttribute("IT", ((PdfName) dictionary.get("IT")).getName());
		}

		// Last element: rectangle
		PdfArray r = (PdfArray) dictionary.get("Rect");

		String x1 = AnnotationUtil.NUMBER_FORMAT.format(r.get(0).doubleValue());
		String y1 = AnnotationUtil.NUMBER_FORMAT.format(r.get(1).doubleValue());
		String x2 = AnnotationUtil.NUMBER_FORMAT.format(r.get(2).doubleValue());
		String y2 = AnnotationUtil.NUMBER_FORMAT.format(r.get(3).doubleValue());

		element.setAttribute("rect", x1 + "," + y1 + "," + x2 + "," + y2);

	}

	/**
	 * Exports the annotation to XML. This also exports any popup annotations as children
	 * to be included inside tags.
	 */
	public void exportTo(XmlElement root, Integer pageNum) throws PDFException {
		
		exportDetails(root, pageNum, true);		
	}
	
	/**
	 * Builds an annotation from a PDF dictionary by dispatching on /Subtype. It returns null for
	 * Widget, for a Line without /L, for a Popup when createPopup is false, and for unknown
	 * subtypes that have no /AP.
	 */
	private static AbstractAnnotation buildAnnotation(PdfDictionary d,
			FormFieldContext formFieldContext, FormOptions formOptions, double pageHeight, boolean createPopup) throws PDFException {
		AbstractAnnotation annot = null;
		PdfName subtype = (PdfName) d.getEntry("Subtype");
		

		if (subtype == null) {
			annot = createFallback(d, pageHeight, subtype);
		} else if (subtype.nameEquals("Link")) {
			annot = new LinkAnnotation(pageHeight);
		} else if (subtype.nameEquals("Text")) {
			annot = new TextAnnotation(pageHeight);
		} else if (subtype.nameEquals("FreeText")) {
			annot = FreeTextAnnotation.create(pageHeight,d);
		} else if (subtype.nameEquals("Sound")) {
			annot = new SoundAnnotation(pageHeight);
		} else if (subtype.nameEquals("Line")) {
			String contents = null;
			if (d.get("Contents") != null) {
				contents = ((PDFString) d.get("Contents")).getText();	
			}

			PdfArray l = (PdfArray) d.get("L");
			if (l == null) {
				return null;				
			}
			
			double x1 = PdfUtil.toDouble(l.get(0));
			double y1 = pageHeight - PdfUtil.toDouble(l.get(1));
			double x2 = PdfUtil.toDouble(l.get(2));
			double y2 = pageHeight - PdfUtil.toDouble(l.get(3));
			
			PdfObject itObj = d.get("IT");
			
			String intent = null;
			
			if (itObj != null && itObj instanceof PdfName) {
				intent = ((PdfName) itObj).toString();				
			}
			
			annot = new LineAnnotation(contents, x1, y1, x2, y2, intent, pageHeight);

		} else if (subtype.nameEquals("Square")) {
			annot = new SquareAnnotation(pageHeight);
		} else if (subtype.nameEquals("Circle")) {
			annot = new CircleAnnotation(pageHeight);
		} else if (subtype.nameEquals("Ink")) {
			annot = new InkAnnotation(pageHeight);
		} else if (subtype.nameEquals("Polygon")) {
			
			PdfObject itObj = d.get("IT");
			
			String intent = null;
			
			if (itObj != null && itObj instanceof PdfName) {
				intent = ((PdfName) itObj).toString();				
			}
			
			if (intent != null && intent.equals("PolygonCloud")) {
				annot = new PolygonCloud(pageHeight);
			} else {
				annot = new PolygonAnnotation(pageHeight, intent);
			}

		} else if (subtype.nameEquals("PolyLine")) {
			
			PdfObject itObj = d.get("IT");
			
			String intent = null;
			
			if (itObj != null && itObj instanceof PdfName) {
				intent = ((PdfName) itObj).toString();				
			}
			
			annot = new PolylineAnnotation(pageHeight, intent);
		} else if (subtype.nameEquals("Highlight") || subtype.nameEquals("Underline") || subtype.nameEquals("StrikeOut") || subtype.nameEquals("Squiggly")) {
			PdfObject itObj = d.get("IT");
			
			String intent = null;
			
			if (itObj != null && itObj instanceof PdfName) {
				intent = ((PdfName) itObj).toString();				
			}
			
			annot = new HighlightAnnotation(pageHeight, intent);

		} else if (subtype.nameEquals("FileAttachment")) {
			annot = new FileAttachmentAnnotation(pageHeight);
		} else if (subtype.nameEquals("Stamp")) {
			annot = new StampAnnotation(pageHeight);
		} else if (subtype.nameEquals("Caret")) {
			PdfObject itObj = d.get("IT");
			
			String intent = null;
			
			if (itObj != null && itObj instanceof PdfName) {
				intent = ((PdfName) itObj).toString();				
			}
			
			annot = new CaretAnnotation(pageHeight, intent, 10);
		} else if (subtype.nameEquals("Popup")) {
			if (!createPopup) return null;
			annot = new PopupAnnotation(pageHeight);				
		} else if (subtype.nameEquals("Widget")) {
			// Widget annotations are not created here
			return null;
		} else {
			annot = createFallback(d, pageHeight, subtype);	
		}
		
		if (annot == null) {
			return null;
		}

		// readFrom runs while the annotation still holds the fresh dictionary made by its
		// constructor, so the setters called there update that dictionary. The next line then
		// replaces it with the source dictionary d.
		annot.readFrom(d, formFieldContext, null, formOptions, pageHeight);

		annot.dictionary = d;

		// Reading popup dictionary.
		if (d.get("Popup") != null) {
			PdfDictionary popupDict = (PdfDictionary) d.get("Popup");
			if (popupDict != null) {
				// Popups linked from a parent are always built, even though top-level Popup
				// dictionaries are skipped when createPopup is false. The cast assumes /Popup
				// names a Popup annotation. Any other subtype would throw ClassCastException here.
				PopupAnnotation popupAnnot = (PopupAnnotation) buildAnnotation(popupDict, formFieldContext, formOptions, pageHeight, true);
				annot.setPopup(popupAnnot);
			}
		}
		
		// readProperties runs after the popup is attached and after dictionary is set to d, so
		// subclasses can read their own entries and see the popup.
		annot.readProperties(d, formFieldContext, null, formOptions, pageHeight);
		
		// The appearance was just read from /AP, so it matches the file. Clearing the flag
		// prevents a needless regeneration, even though setters called during loading may have set
		// it.
		annot.appearanceDirty = false;
		
		return annot;
	}
	
	/**
	 * Creates a stamp annotation for an annotation type that isn't supported,
	 * if the dictionary contains an appearance.
	 * @param d dictionary containing the annotation.
	 * @param pageHeight height of the page containing the
	 * annotation.
	 * @param subtype subtype of the annotation.
	 * @return the stamp annotation, or null if there is no appearance.
	 * @throws PDFException if an error occurs.
	 */
	private static AbstractAnnotation createFallback(PdfDictionary d, double pageHeight, PdfName subtype) throws PDFException {
		// Unsupported subtypes become a StampAnnotation only when an /AP dictionary exists, so the
		// stored appearance can still be drawn. Without /AP the result is null and the annotation
		// is dropped.
		StampAnnotation stampAnnot = null;
		PdfDictionary apDict = (PdfDictionary) d.get("AP"); 
		if (apDict != null) {
			stampAnnot = new StampAnnotation(pageHeight);
		}
		
		if (LicenseValidator.isDebugMode()) {
			String annotType = null;
			if(subtype != null){
				annotType = subtype.getName();
			}
			System.out.println("Unsupported annotation type: " + annotType);
		}
		return stampAnnot;
	}

	
	public static AbstractAnnotation createAnnotation(PdfDictionary d, boolean createPopup, FormFieldContext formFieldContext,
			FormOptions formOptions, double pageHeight) throws PDFException {
		// The createPopup argument is not passed on. False is always used, so top-level Popup
		// dictionaries yield null and popups are only built through their parent's /Popup entry.
		return buildAnnotation(d, formFieldContext, formOptions, pageHeight, false);
	}
	
	/**
	 * @return Returns true if this is a reply with 
	 * IRT or RT properties set on the associated PDF dictionary.
	 */
	public boolean isReply() {
		return isReply;
	}
	
	/**
	 * Map of replies for this annotation.  The replies are
	 * separated by review type.  The reviewType parameter
	 * should be "R" for reply, or "Group" for grouped objects.
	 * @param reviewType the review type.
	 * @param reply the reply annotation.
	 */
	public void addReply(String reviewType, AbstractAnnotation reply) {
		if (replies == null) {
			this.replies = new HashMap();
		}
		
		// Replies are grouped by review type. A reply that is already in its group is not added
		// again.
		if (!this.replies.containsKey(reviewType)) {
			replies.put(reviewType, new Vector());
		}
		
		if (!((Vector) replies.get(reviewType)).contains(reply)) {
			((Vector) replies.get(reviewType)).add(reply);
		}
	}
	
	/**
	 * @return Returns the map of replies for this annotation.
	 */
	public TreeMap getRepliesMap() {
		if (replies != null) {
			// This returns a sorted snapshot. The vectors inside are the live reply lists.
			return new TreeMap(replies); 
		}
		return null;
	}
	
	public Vector getRepliesByType(String reviewType) {
		if (replies != null && replies.containsKey(reviewType)) {
			return (Vector) replies.get(reviewType);
		}
		
		return null;
	}
	
	/**
	 * Returns the most recently added reply of the specified review type.
	 * @param reviewType either "R" or "Group"
	 * @return Returns the last reply, or this annotation if there is none.
	 */
	public AbstractAnnotation getLatestReply(String reviewType) {
		if (replies != null && replies.containsKey(reviewType)) {
			Vector v = (Vector) replies.get(reviewType);
			// The groups only ever gain entries, so a group that exists is never empty here.
			return (AbstractAnnotation) v.get(v.size()-1);
		}
		return this;
	}
	
	/**
	 * Marks this annotation to be a child of the argument annotation
	 * @param parent parent to be marked as.
	 */
	public void markAsReplyTo(AbstractAnnotation parent) throws PDFException {
		linkReply(parent, true);
	}

	/**
	 * Marks this annotation as a child of the argument annotation.  This will
	 * insert IRT and RT entries into the annotation dictionary based on the 
	 * argument <tt>isReview</tt>.
	 * @param parent Parent to which this annotation should be added as a child
	 * @param isReview if <tt>true</tt> adds
	 * 
	 * <pre>
	 *     /RT /R
	 *     /IRT parent_annot_dict
	 * </pre>
	 * Else adds: 
	 * <pre>
	 *     /RT /Group
	 *     /IRT parent_annot_dict
	 * </pre>
	 * 
	 */
	public void linkReply(AbstractAnnotation parent, boolean isReview) throws PDFException {
		// This requires parent to be non-null. /IRT is stored as a reference to the parent's
		// dictionary.
		this.isReply = true;
		if (dictionary != null) {
			dictionary.putReference("IRT", parent.getDictionary());
			if (isReview) {
				dictionary.put("RT", new PdfName("R"));
			} else {
				dictionary.put("RT", new PdfName("Group"));
			}
		}
	}
	
	public void setPageHeight(double pageHeight) {
		if(pageHeight != this.pageHeight) {
			this.pageHeight = pageHeight;
			// Only /Rect is recomputed, so the page-space bounds stay fixed while the PDF
			// coordinates move with the new height. dictionary must be non-null.
			dictionary.put("Rect", PdfGeometry.toPdfRect(bounds, pageHeight));
		}
	}
	
	protected static void writeSubtype(XmlElement element,
			PdfDictionary annotationDict) throws PDFException {
	}

	
	/**
	 * Converts an XML annotation element back into a new PDF dictionary. Unknown element names
	 * return null. The Rect is always written, and a popup child is converted recursively and
	 * stored as a reference.
	 */
	public static PdfDictionary toDictionary(XmlElement annot) throws PDFException {

		PdfDictionary annotationDict = new PdfDictionary();

		annotationDict.put("Type", new PdfName("Annot"));
		
		String type = annot.getName();


		if (PdfUtil.namesEqual(type, "text")) {
			TextAnnotation.writeSubtype(annot, annotationDict);
		} else if (PdfUtil.namesEqual(type, "freetext")) {
			FreeTextAnnotation.writeSubtype(annot, annotationDict);
		} else if (PdfUtil.namesEqual(type, "sound")) {
			SoundAnnotation.writeSubtype(annot, annotationDict);
		} else if (PdfUtil.namesEqual(type, "fileattachment")) {
			FileAttachmentAnnotation.writeSubtype(annot, annotationDict);
		} else if (PdfUtil.namesEqual(type, "line")) {
			LineAnnotation.writeSubtype(annot, annotationDict);
		} else if (PdfUtil.namesEqual(type, "square")) {
			SquareAnnotation.writeSubtype(annot, annotationDict);
		} else if (PdfUtil.namesEqual(type, "circle")) {
			CircleAnnotation.writeSubtype(annot, annotationDict);
		} else if (PdfUtil.namesEqual(type, "ink")) {
			InkAnnotation.writeSubtype(annot, annotationDict);
		} else if (PdfUtil.namesEqual(type, "stamp")) {
			StampAnnotation.writeSubtype(annot, annotationDict);
		} else if (PdfUtil.namesEqual(type, "highlight") || 
				PdfUtil.namesEqual(type, "underline") || 
				PdfUtil.namesEqual(type, "squiggly") || 
				PdfUtil.namesEqual(type, "strikeout")) {
			HighlightAnnotation.writeSubtype(annot, annotationDict);
		} else if (PdfUtil.namesEqual(type, "polygon")) {
			PolygonAnnotation.writeSubtype(annot, annotationDict);
		} else if (PdfUtil.namesEqual(type, "polyline")) {
			PolylineAnnotation.writeSubtype(annot, annotationDict);
		} else if (PdfUtil.namesEqual(type, "popup")) {
			PopupAnnotation.writeSubtype(annot, annotationDict);
		} else if (PdfUtil.namesEqual(type, "caret")) {
			CaretAnnotation.writeSubtype(annot, annotationDict);
		} else {
			if (LicenseValidator.isDebugMode()) {
				System.out.println("Type of annotations not handled " + type);
			}
			return null;
		}

		XmlElement ds = annot.getChild("defaultstyle");
		if (ds != null) {
			annotationDict.put("DS", new PDFString(ds.getText()));
		}
		XmlElement contents = annot.getChild("contents");
		if (contents != null) {
			annotationDict.put("Contents", new PDFString(contents.getText()));
		}

		XmlElement defaultAppearance = annot.getChild("defaultappearance");
		if (defaultAppearance != null) {
			annotationDict.put("DA", new PDFString(defaultAppearance.getText()));
		}	

		if (annot.getAttribute("title") != null) {
			annotationDict.put("T", new PDFString(annot.getAttribute("title")));
		}

		if (annot.getAttribute("flags") != null) {
			annotationDict.put("F", AnnotationUtil.parseFlags(annot.getAttribute("flags")));
		}

		if (annot.getAttribute("date") != null) {
			annotationDict.put("M", new PDFString(annot.getAttribute("date")));
		}

		if (annot.getAttribute("color") != null) {
			annotationDict.put("C", AnnotationUtil.parseColor(annot.getAttribute("color")));
		}
		
		PdfDictionary bs = AnnotationUtil.createBorderStyle(annot.getAttributeValue("style"), annot.getAttributeValue("width"), annot.getAttributeValue("dashes")); 
		if (bs != null) {
			annotationDict.put("BS", bs);
		}

		if (annot.getAttribute("icon") != null) {
			annotationDict.put("Name", new PdfName(annot.getAttribute("icon")));
		}

		if (annot.getAttribute("name") != null) {
			annotationDict.put("NM", new PDFString(annot.getAttribute("name")));
		}

		if (annot.getAttribute("icon") != null) {
			annotationDict.put("Name", new PdfName(annot.getAttribute("icon")));
		}

		if (annot.getAttributeValue("opacity") != null) {
			annotationDict.put("CA", new PdfReal(annot.getFloatAttribute("opacity")));			
		}

		// Intent - might be on any annotation
		if (annot.getAttribute("intent") != null) {
			String it = annot.getAttribute("intent");
			annotationDict.put("IT", new PdfName(it));
		}

		// An "IT" attribute wins over "intent" because it is applied second.
		if (annot.getAttribute("IT") != null) {
			String it = annot.getAttribute("IT");
			annotationDict.put("IT", new PdfName(it));
		}
		
		// When rich text is present, /Contents is replaced with the plain text taken from the body
		// paragraphs. This overrides any value from a "contents" child.
		if (annot.getChild("contents-richtext") != null) {
			XmlElement rc = annot.getChild("contents-richtext");
			String contentRC = collectRichText(rc);
			String contentText = extractBodyText(rc);
			annotationDict.put("RC", new PDFString(contentRC));
			
			// Set Contents entry as well
			annotationDict.put("Contents", new PDFString(contentText));

			
		}

		if (annot.getAttribute("subject") != null) {
			String subject = annot.getAttribute("subject");
			annotationDict.put("Subj", new PDFString(subject));
		}
		
		// rectangle
		PdfArray r = AnnotationUtil.parseRect(annot.getAttribute("rect")); 
		annotationDict.put("Rect", r);

		if (annot.getChild("popup") != null) {
			PdfDictionary popup = AbstractAnnotation.toDictionary(annot.getChild("popup"));
			
			annotationDict.put("Popup", new PDFReference(popup));
		}

		return annotationDict;
	}

	private static String collectRichText(XmlElement rc) {
		String contentRC = "";
		
		if (rc != null) {
			for (int z=0; z<rc.getChildCount(); z++) {
				XmlElement child = rc.getChildAt(z);
				contentRC += child.toString();
			}
			
			return contentRC;
		}
		
		return contentRC;
	}
	
	/**
	 * Concatenates the text of every grandchild of body, so paragraphs and spans are joined with
	 * no separators. If there is no body, the result is "".
	 */
	private static String extractBodyText(XmlElement rc) {
		String contentRC = "";
		XmlElement body = rc.getChild("body");
		if (body != null) {
			for (int a=0; a<body.getChildren().size(); a++) {
				XmlElement ppar = body.getChildAt(a);
				
				if (ppar != null) {
					for (int b=0; b<ppar.getChildren().size(); b++) {
					
						XmlElement textElement = ppar.getChildAt(b);
						contentRC += textElement.getText();
					}
					
				}
			}
		}
		
		return contentRC;
	}

	public boolean isAppearanceDirty() {
		return appearanceDirty;
	}
	
	public void setAppearanceDirty(boolean appearanceDirty) {
		this.appearanceDirty = appearanceDirty;
	}

	public PdfDictionary getDictionary() {
		return dictionary;
	}
	
	public PdfDictionary getReplyDictionary() {
		try {
			if (dictionary != null) {
				PdfObject irt = dictionary.get("IRT");
				if (irt instanceof PdfDictionary) {
					return (PdfDictionary) irt;
				} 
			}
		} catch (PDFException e) {
			if (LicenseValidator.isDebugMode()) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	public double getPageHeight(){
		return pageHeight;
	}
	
	public void setReplyParent(ReplyParent replyParent) {
		this.replyParent = replyParent;
	}
	public ReplyParent getReplyParent() {
		return replyParent;
	}
	
	public void updateVisibility(boolean repaint)
	{
		if(component != null){
			// repaint works as a master switch. When it is false, the component is always hidden.
			boolean visible = repaint;
			if(isHidden() || isNoView()){
				visible = false;
			}
			
			if (layerState != null) {
				visible &= layerState.isVisible();
			}
			
			component.setVisible(visible);
		}
	}
	
	@Override
	public void setLayer(Layer layer) {	
		// This detaches from the old layer and its /OC entry before attaching the new one. A null
		// layer leaves the annotation on no layer.
		if(layerState != null){
			layerState.removeListener(this);
			dictionary.remove("OC");
		}
		if(layer != null){
			layerState = new LayerState(layer);
			layerState.addListener(this);	
			dictionary.put("OC", ((LayerImpl)layer).getDictionary());			
		} else {
			layerState = null;
		}
	}
	
	@Override
	public void stateChanged(Layer layer, boolean isParent) {
		// This relies on layerState being non-null. It is the LayerState whose listener list
		// includes this annotation.
		if (component != null) {
			component.setVisible(layerState.isVisible());
		}
	}

	public static class AnnotationTransferable implements Transferable{
		public final static DataFlavor FLAVOR = new DataFlavor(AbstractAnnotation.class, "QAnnotation");

		private AbstractAnnotation first;
		
		public AnnotationTransferable (AbstractAnnotation first) {
			this.first = first;
		}
		
		@Override
		public boolean isDataFlavorSupported(DataFlavor pFlavor) {
			if (FLAVOR.equals(pFlavor))
				return true;
			
			return false;
		}
		
		@Override
		public Object getTransferData(DataFlavor pFlavor) {
			// The flavor is matched by identity here, but by equals in isDataFlavorSupported, so
			// only the shared FLAVOR instance returns data.
			if (pFlavor == FLAVOR)
				return first;
			
			return null;
		}
		
		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { FLAVOR };
		}
	}
}
