/*
 * Common contract of every page annotation: the dictionary entries it exposes (subtype, rectangle,
 * contents, author, dates, color, flags, border), its actions and trigger table, its review state,
 * and the Swing component that shows it. Changing properties and drawing are separate steps:
 * setters update the entries, revalidate brings the appearance up to date, and paint or print
 * draws it. Subtype interfaces such as FreeText and Line add their own entries.
 */
package com.solvalio.pdf.annotations;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.TriggerActions;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * An annotation of a page: its subtype, rectangle, text, author, dates, color, flags and appearance.
 */
public interface Annotation {

	/** The subtype, the /Subtype name without its slash (Text, Square, Highlight, Ink, ...). */
	public String getSubtype();

	/** The rectangle on the page, in page space. */
	public Rectangle2D getRectangle();

	/**
	 * Null when the annotation has no /C entry, as setColor(null) leaves it.
	 */
	public Color getColor();

	/** Sets the color (/C); null leaves the annotation without one. */
	public void setColor(Color c);

	/** The opacity (/CA), 0 to 1. */
	public void setOpacity(float opacity);

	/** The author (/T). */
	public String getCreator();

	/**
	 * Sets the author that getCreator reads back.
	 */
	public void setCreator(String creator);

	/** The border width (/BS /W). */
	public double getBorderWidth();

	/**
	 * The width is in points; a width of 0 draws no border.
	 */
	public void setBorderWidth(double width);

	/** The border style (/BS /S): S, D, B, I or U. */
	public char getBorderStyle();

	public void setBorderStyle(char style);

	/** Flag Hidden (/F bit 2). */
	public boolean isHidden();

	/**
	 * Hidden is bit 2, so it adds 2 to getFlags.
	 */
	public void setHidden(boolean hide);

	/** Flag Print (/F bit 3). */
	public boolean isPrintable();

	/**
	 * Print is bit 3, value 4; flags of 6 mean printable and hidden at once.
	 */
	public void setPrintable(boolean printable);

	/** Flag NoView (/F bit 6). */
	public boolean isNoView();

	/**
	 * NoView is bit 6, value 32.
	 */
	public void setNoView(boolean noView);

	/** Flag ReadOnly (/F bit 7). */
	public boolean isReadOnly();

	/** Flag Locked (/F bit 8). */
	public boolean isLocked();

	/** Flag LockedContents (/F bit 10). */
	public boolean isLockedContents();

	/** The actions run on events of this annotation (/AA and /A). */
	public TriggerActions getTriggerActions();

	public void setTriggerActions(TriggerActions triggerActions);

	/** The Swing component that shows this annotation on a page view. */
	public JComponent getComponent();

	public void setComponentVisible(boolean visible);

	/** Rebuilds the appearance after a change of its properties. */
	public void revalidate();

	/** The states its "Review" replies gave this annotation, oldest first. */
	public Vector<AnnotationReviewStatus> getReviewHistory();

	/** The check mark its "Marked" reply gives this annotation, or null when it has none. */
	public AnnotationCheckmarkStatus getCheckmarkStatus();

	/** Sets /Subtype. */
	public void setSubtype(String subtype);

	/** The index of its page, or -1 when it is on none. */
	public int getPageIndex();

	public void setRectangle(Rectangle2D rect);

	/** Moves the rectangle by the given distances. */
	public void shiftRectangle(double dx, double dy);

	/** The text (/Contents). */
	public String getContents();

	/** The unique name (/NM). */
	public String getName();

	/**
	 * Sets /NM, a name unique among the annotations of its page.
	 */
	public void setName(String name);

	/** The subject (/Subj). */
	public String getSubject();

	public void setSubject(String subject);

	/** The date of the last change (/M). */
	public Date getModifiedDate();

	public void setModifiedDate(Date date);

	/** The flags (/F) as one number. */
	public int getFlags();

	/**
	 * Replaces all the bits at once: setFlags(4 | 2) gives 6, which sets Print and Hidden and
	 * clears every other flag.
	 */
	public void setFlags(int flags);

	/** Flag Invisible (/F bit 1). */
	public boolean isInvisible();

	/**
	 * Invisible is bit 1, value 1.
	 */
	public void setInvisible(boolean invisible);

	/** Flag NoZoom (/F bit 4). */
	public boolean isNoZoom();

	/**
	 * NoZoom is bit 4, value 8.
	 */
	public void setNoZoom(boolean noZoom);

	/** Flag NoRotate (/F bit 5). */
	public boolean isNoRotate();

	/**
	 * NoRotate is bit 5, value 16.
	 */
	public void setNoRotate(boolean noRotate);

	/**
	 * ReadOnly is bit 7, value 64.
	 */
	public void setReadOnly(boolean readOnly);

	/**
	 * Locked is bit 8, value 128.
	 */
	public void setLocked(boolean locked);

	/**
	 * LockedContents is bit 10, value 512.
	 */
	public void setLockedContents(boolean lockedContents);

	/** The actions run when the annotation is activated (/A and its /Next chain). */
	public List<Action> getActions();

	/**
	 * Accepts a list of any Action subtype, such as a List<URLAction>.
	 */
	public void setActions(List<? extends Action> actions);

	/** The optional content layer (/OC) the annotation belongs to. */
	public void setLayer(Layer layer);

	public void setComponent(JComponent component);

	/** Draws the annotation for the screen. */
	public void paint(Graphics g);

	/** Draws the annotation for printing. */
	public void print(Graphics g);

	/** The annotation this one replies to or is grouped with (/IRT), or null. */
	public Annotation getIRTAnnotation();

	/** True if it is grouped with its /IRT annotation (/RT /Group). */
	public boolean isIRTGroup();
}
