/*
 * Models a PDF text markup annotation (highlight, underline, squiggly or strike-out) and keeps
 * three views of it in step: the PDF dictionary, a list of four-corner quads in y-down page space,
 * and the Java2D shapes used to paint it. load and the list constructor fill quadList, derive a
 * bounding rectangle from it and then call revalidate. revalidate turns each quad into fill and
 * stroke geometry relative to the annotation's bounds origin, and drawAnnotation paints that
 * geometry. markupType, set only by setSubtype, chooses which geometry is built and drawn, so the
 * subtype must be set before revalidate runs. toElement and writeMarkup map the subtype and
 * QuadPoints to and from an XML element.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.xml.XmlElement;
import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.MarkUpText;
import com.solvalio.pdf.annotations.support.MarkupComponent;
import com.solvalio.pdf.annotations.support.MarkupViewComponent;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.util.LocaleStrings;
import com.solvalio.pdf.graphics.AlphaComposite2;
import com.solvalio.pdf.graphics.ClipBounds;
import com.solvalio.pdfViewer.actions.IPDFActionHandler;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JComponent;

public class TextMarkupAnnotation extends MarkupAnnotation implements MarkUpText {

	/**
	 * Localized labels shared by toString and getDefaultSubject, read once when the class loads.
	 */
	public static String highlightText = LocaleStrings.getString("HighlightText"); //$NON-NLS-1$
	public static String insertText = LocaleStrings.getString("InsertText"); //$NON-NLS-1$
	public static String replaceText = LocaleStrings.getString("ReplaceText"); //$NON-NLS-1$
	public static String squigglyUnderlineText = LocaleStrings.getString("SquigglyUnderlineText"); //$NON-NLS-1$
	public static String crossOutText = LocaleStrings.getString("CrossOutText"); //$NON-NLS-1$
	public static String underlineText = LocaleStrings.getString("UnderlineText"); //$NON-NLS-1$

	/**
	 * Each element is a Point2D[4] holding one quad's corners; load stores y as pageHeight minus
	 * the PDF value, so y grows downward.
	 */
	private Vector quadList;
	private String subtype;
	// 0 highlight, 1 underline, 2 squiggly, 3 cross out, 4 replace, 5 insert
	private int markupType;
	private static final int UNKNOWN_TYPE = -1;

	/**
	 * Stroke geometry for the non-highlight types; revalidate rebuilds it and fillPath on every
	 * call.
	 */
	private GeneralPath lines;
	private GeneralPath fillPath;
	/**
	 * Drawn under this composite only when highlighting; drawAnnotation restores the previous
	 * composite afterwards.
	 */
	private static final Composite highlightComposite = new AlphaComposite2(1.0f, new ClipBounds(), null);

	/**
	 * Text markup annotation intent. It defaults to an empty string.
	 */
	private String intent = ""; //$NON-NLS-1$

	/**
	 * markupType stays at its default 0, which means highlight, until setSubtype is called;
	 * setIntent does nothing while the dictionary is still null.
	 */
	public TextMarkupAnnotation(double pageHeight, String intent) {
		super(pageHeight);
		setQuadList(new Vector());
		setIntent(intent);
	}

	/**
	 * Passes a page height of 0 to the superclass and uses the quads exactly as given, with no y
	 * flip.
	 */
	public TextMarkupAnnotation(String contents, Vector quadList, String subtype, String intent) {
		super(0);
		setContents(contents);
		setSubtype(subtype);
		setIntent(intent);

		// The caller's Vector is copied, so later changes to it do not reach this annotation.
		if (quadList != null && quadList.size() > 0) {
			this.quadList = new Vector(quadList);
			Point2D[] points = (Point2D[]) quadList.get(0);
			double minX = points[0].getX(), minY = points[0].getY();
			double maxX = minX, maxY = minY;
			for (int i = 0; i < quadList.size(); i++) {
				points = (Point2D[]) quadList.get(i);
				for (int k = 0; k < 4; ++k) {
					minX = Math.min(minX, points[k].getX());
					minY = Math.min(minY, points[k].getY());
					maxX = Math.max(maxX, points[k].getX());
					maxY = Math.max(maxY, points[k].getY());
				}
			}
			// Width and height get +1 so that a degenerate quad still has an area; for example, x
			// from 10 to 50 and y from 20 to 30 give the rectangle (10, 20, 41, 11).
			setRectangle(new Rectangle2D.Double(minX, minY, maxX - minX + 1, maxY - minY + 1));
		} else {
			this.quadList = new Vector();
		}

		// Runs last so the shapes are built from the subtype and quads set above.
		revalidate();
	}

	@Override
	public JComponent createComponent(Point2D p, IPDFActionHandler action_handler) {
		return new MarkupComponent(this, p, action_handler);
	}

	public int getMarkupType() {
		return markupType;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
		// Without a dictionary only the fields change; the PDF object is not touched.
		if (dictionary != null) {
			dictionary.put("Subtype", new PdfName(subtype)); //$NON-NLS-1$
		}

		// StrikeOut and StrikeOutTextEdit both map to 3, and any unrecognized subtype maps to -1,
		// which draws as a stroke path that holds no segments.
		if (PdfUtil.equals(subtype, "Highlight")) { //$NON-NLS-1$
			markupType = 0;
		} else if (PdfUtil.equals(subtype, "Underline")) { //$NON-NLS-1$
			markupType = 1;
		} else if (PdfUtil.equals(subtype, "StrikeOut")) { //$NON-NLS-1$
			markupType = 3;
		} else if (PdfUtil.equals(subtype, "StrikeOutTextEdit")) { //$NON-NLS-1$
			markupType = 3;
		} else if (PdfUtil.equals(subtype, "Squiggly")) { //$NON-NLS-1$
			markupType = 2;
		} else {
			markupType = UNKNOWN_TYPE;
		}

	}

	/**
	 * Returns an empty string for -1 or any other unmatched type.
	 */
	@Override
	public String toString() {
		String text = ""; //$NON-NLS-1$
		if (markupType == 0)
			text = highlightText;
		else if (markupType == 5)
			text = insertText;
		else if (markupType == 4)
			text = replaceText;
		else if (markupType == 2)
			text = squigglyUnderlineText;
		else if (markupType == 3)
			text = crossOutText;
		else if (markupType == 1)
			text = underlineText;
		return text;
	}

	/**
	 * Looks up the caret annotation on the same page that this markup replies
	 * to and returns the resulting reply group, or null if there is none.
	 */
	public AnnotationGroup getReplyParent() {

		// do not calculate the reply parent if already calculated
		if (replyParent == null) {

			Annotation rp = null;
			if (isReply()) {
				PdfDictionary rpDict = getReplyDictionary();
				if (rpDict != null && rpDict.getName() != null) {
					// markup replyTo has a name
					// look for parent
					String rpName = rpDict.getName().toString();
					// A markup with no component cannot reach its page, so no search is made and
					// the cached value is returned.
					if (!PdfUtil.isNullOrEmpty(rpName) && getComponent() != null) {
						// replyTo name not empty, get page for markup,
						IPDFPage docPage = ((MarkupViewComponent) getComponent()).getPage();
						try {
							// look for a caret annotation with the same name
							Vector pageAnnots = docPage.getAnnotations();
							// The first caret annotation whose name matches wins; later matches
							// are ignored.
							for (int i = 0; i < pageAnnots.size(); ++i) {
								Annotation a = (Annotation) pageAnnots.get(i);
								if (a instanceof CaretAnnotation) {
									PdfDictionary aDict = a.getDictionary();
									if (aDict != null && aDict.getName() != null) {
										String aName = aDict.getName().toString();
										if (aName != null && aName.equals(rpName)) {
											// found the parent, set rp and break out of the loop
											rp = a;
											break;
										}
									}
								}
							}
						} catch (PDFException e) {
							if (LicenseValidator.isDebugMode()) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			// group this markup with the parent that was found
			if (rp != null) {
				// The group is not stored here; the method returns whatever replyParent holds
				// after this constructor runs.
				new AnnotationGroup(new Annotation[] { this, rp }, this, rp);
			}
		}
		
		
		return replyParent;
	}

	public void drawAnnotation(Graphics g, boolean visibleOnly) {
		Graphics2D g2d = (Graphics2D) g;

		// An appearance stream overrides all the geometry built by revalidate.
		if (getAppearance() != null) {
			paintAppearance(g2d);
			return;
		}
		// Opacity is scaled into the alpha channel and truncated; an opacity of 0.5 gives 127.
		g2d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) (255.0f * opacity)));

		if (markupType == 0) {
			Composite oldComp = g2d.getComposite();
			g2d.setComposite(highlightComposite);
			g2d.fill(fillPath);
			g2d.setComposite(oldComp);
		} else {
			g2d.draw(lines);
		}
	}

	/**
	 * Coordinates are shifted by the bounds origin, so the shapes are meant to be drawn in a space
	 * translated to the annotation's rectangle.
	 */
	public void revalidate() {
		double shiftx = bounds.x;
		double shifty = bounds.y;

		// Construct shapes
		fillPath = new GeneralPath();
		lines = new GeneralPath();

		if (quadList != null) {
			for (int count = 0; count < quadList.size(); count++) {
				Point2D[] points = sortQuadPoints((Point2D[]) quadList.get(count));

				GeneralPath quad = new GeneralPath();
				// The first lineTo repeats the start point; closePath then closes the four-sided
				// outline.
				quad.moveTo((float) (points[0].getX() - shiftx), (float) (points[0].getY() - shifty));

				for (int i = 0; i < 4; ++i)
					quad.lineTo((float) (points[i].getX() - shiftx), (float) (points[i].getY() - shifty));
				quad.closePath();

				// The outline is collected for every type, but only highlights fill it.
				fillPath.append(quad, false);

				if (markupType != 0) {
					// Find the lowest, then leftmost, corner of the quad
					int toppoint = 0;
					double ytop = points[0].getY(), xleft = points[0].getX();
					for (int k = 0; k < points.length; k++) {
						if (points[k].getY() > ytop || (points[k].getY() == ytop && points[k].getX() < xleft)) {
							toppoint = k;
							ytop = points[k].getY();
							xleft = points[k].getX();
						}
					}
					// The neighbours of the chosen corner in the sorted order that sortQuadPoints
					// produces.
					int nextpoint = (toppoint + 1) % points.length;
					int prevpoint = (toppoint - 1 + points.length) % points.length;

					// Both ends are moved 10% of the way toward the opposite edge; with a bottom
					// corner at y=20 and the top at y=10, the line sits at y=19.
					if (markupType == 1) {
						double x1 = xleft * 0.90 + points[prevpoint].getX() * 0.10 - shiftx;
						double y1 = ytop * 0.90 + points[prevpoint].getY() * 0.10 - shifty;
						int oppositePoint = (nextpoint + 1) % points.length;
						double x2 = points[nextpoint].getX() * 0.90 + points[oppositePoint].getX() * 0.10 - shiftx;
						double y2 = points[nextpoint].getY() * 0.90 + points[oppositePoint].getY() * 0.10 - shifty;
						lines.append(new Line2D.Double(x1, y1, x2, y2), false);
					} else if (markupType == 3) {
						double x1 = xleft * 0.60 + points[prevpoint].getX() * 0.40 - shiftx;
						double y1 = ytop * 0.60 + points[prevpoint].getY() * 0.40 - shifty;
						int oppositePoint = (nextpoint + 1) % points.length;
						double x2 = points[nextpoint].getX() * 0.60 + points[oppositePoint].getX() * 0.40 - shiftx;
						double y2 = points[nextpoint].getY() * 0.60 + points[oppositePoint].getY() * 0.40 - shifty;
						lines.append(new Line2D.Double(x1, y1, x2, y2), false);
					} else if (markupType == 2) {
						// line1 is the bottom edge and line2 lies 12% inward; the zigzag
						// alternates between them.
						Line2D.Double line1 = new Line2D.Double(xleft - shiftx, ytop - shifty, points[nextpoint].getX() - shiftx, points[nextpoint].getY()
								- shifty);

						int oppositePoint = (nextpoint + 1) % points.length;
						Line2D.Double line2 = new Line2D.Double(xleft * 0.88 + points[prevpoint].getX() * 0.12 - shiftx, ytop * 0.88 + points[prevpoint].getY()
								* 0.12 - shifty, points[nextpoint].getX() * 0.88 + points[oppositePoint].getX() * 0.12 - shiftx, points[nextpoint].getY()
								* 0.88 + points[oppositePoint].getY() * 0.12 - shifty);

						GeneralPath squiggly = new GeneralPath();
						squiggly.moveTo((float) line1.getX1(), (float) line1.getY1());
						boolean last = false;
						double length = Point2D.distance(line1.getX1(), line1.getY1(), line1.getX2(), line1.getY2());
						// Vertices are placed every 3 units along line1's length, starting on
						// line2, and line2 is sampled with the same fraction. An edge shorter than
						// 3 units adds only the moveTo, so nothing visible is drawn.
						for (double m = 3; m < length; m += 3) {
							if (last)
								squiggly.lineTo((float) (line1.getX1() + (line1.getX2() - line1.getX1()) * m / length), (float) (line1.getY1() + (line1
										.getY2() - line1.getY1())
										* m / length));
							else
								squiggly.lineTo((float) (line2.getX1() + (line2.getX2() - line2.getX1()) * m / length), (float) (line2.getY1() + (line2
										.getY2() - line2.getY1())
										* m / length));
							last = !last;
						}
						lines.append(squiggly, false);
					}
				}
			}
		}
	}

	// Orders the quad points by descending angle around their center.
	private Point2D[] sortQuadPoints(Point2D[] points) {
		Point2D p = new Point2D.Double((points[0].getX() + points[1].getX() + points[2].getX() + points[3].getX()) / 4.0,
				(points[0].getY() + points[1].getY() + points[2].getY() + points[3].getY()) / 4.0);

		Point2D[] newpts = new Point2D[points.length];
		Vector pts = new Vector(Arrays.asList(points));
		int k = 0;
		while (pts.size() > 0) {
			int i = indexOfFarthestPoint(p, pts);
			newpts[k++] = (Point2D) pts.get(i);
			pts.removeElementAt(i);
		}

		return newpts;
	}

	// Index of the point with the largest angle around pt.
	private int indexOfFarthestPoint(Point2D pt, Vector others) {
		int index = 0;
		double farangl = angle(pt, (Point2D) others.get(0));
		for (int k = 1; k < others.size(); k++) {
			double angl = angle(pt, (Point2D) others.get(k));
			if (angl > farangl) {
				farangl = angl;
				index = k;
			}
		}
		return index;
	}

	/**
	 * atan2 returns a value in (-π, π], so the loop adds 2π at most once and the result lies in
	 * [0, 2π).
	 */
	private double angle(Point2D pt, Point2D pt1) {
		double ang = Math.atan2(pt1.getY() - pt.getY(), pt1.getX() - pt.getX());
		while (ang < 0)
			ang = ang + Math.PI * 2;
		return ang;
	}

	public Vector getQuadList() {
		return quadList;
	}

	/**
	 * Stores the reference without copying it or calling revalidate; callers must call revalidate
	 * before drawing.
	 */
	public void setQuadList(Vector quadList) {
		this.quadList = quadList;
	}

	/**
	 * Empty override, so the bounds come only from the rectangle computed in the constructor or in
	 * load.
	 */
	public void setRectangleFromQuads() {
		// Do not set rectangle from quads
	}

	/**
	 * The subtype is read first so that markupType is already set when revalidate builds the
	 * shapes.
	 */
	protected void load(PdfDictionary annotDictionary, FormFieldContext ffc, PageResources pageResources, FormOptions formOptions, double pageHeight)
			throws PDFException {
		setSubtype(((PdfName) annotDictionary.getObject("Subtype")).getValue()); //$NON-NLS-1$

		// Parse string contents
		String contents = null;
		if (annotDictionary.get("Contents") != null)
			contents = ((PDFString) annotDictionary.get("Contents")).getString(); //$NON-NLS-1$
		setContents(contents);

		// Parse QuadPoints --> Vector of point[4] arrays
		Vector quadList = new Vector();
		PdfArray coord = (PdfArray) annotDictionary.get("QuadPoints"); //$NON-NLS-1$
		if (coord != null) {
			// QuadPoints are read in groups of eight numbers and an incomplete trailing group is
			// dropped; for example, 12 numbers yield one quad.
			for (int i = 0; coord.size() >= i + 8; i += 8) {
				Point2D[] pt = new Point2D[4];
				for (int k = 0; k < 4; ++k) {
					// y is flipped against the page height; with a height of 792, a PDF y of 700
					// becomes 92.
					pt[k] = new Point2D.Double(PdfUtil.toDouble(coord.get(i + k * 2)), pageHeight - PdfUtil.toDouble(coord.get(i + k * 2 + 1)));
				}
				quadList.add(pt);
			}
		}

		// quadList was created just above, so the null check always passes here.
		if (quadList != null && quadList.size() > 0) {
			this.quadList = new Vector(quadList);
			Point2D[] points = (Point2D[]) quadList.get(0);
			double minX = points[0].getX(), minY = points[0].getY();
			double maxX = minX, maxY = minY;
			for (int i = 0; i < quadList.size(); i++) {
				points = (Point2D[]) quadList.get(i);
				for (int k = 0; k < 4; ++k) {
					minX = Math.min(minX, points[k].getX());
					minY = Math.min(minY, points[k].getY());
					maxX = Math.max(maxX, points[k].getX());
					maxY = Math.max(maxY, points[k].getY());
				}
			}
			setRectangle(new Rectangle2D.Double(minX, minY, maxX - minX + 1, maxY - minY + 1));
		} else {
			this.quadList = new Vector();
		}

		revalidate();
	}

	/**
	 * Rebuilds the dictionary's QuadPoints from quadList, writing eight reals per quad with y
	 * converted back as pageHeight minus y; the dictionary must already exist.
	 */
	@Override
	public void setPageHeight(double pageHeight) {
		super.setPageHeight(pageHeight);
		// regenerate the quad points for the new page height
		PdfArray quadPoints = new PdfArray();
		Vector quadList = getQuadList();
		for (int i = 0; i < quadList.size(); i++) {
			Point2D[] pt = (Point2D[]) quadList.get(i);
			for (int k = 0; k < 4; ++k) {
				quadPoints.add(new PdfReal(pt[k].getX()));
				quadPoints.add(new PdfReal(pageHeight - pt[k].getY()));
			}
		}
		dictionary.put("QuadPoints", quadPoints); //$NON-NLS-1$
	}

	/**
	 * Subtypes are matched here ignoring case, and StrikeOutTextEdit exports as strikeout.
	 */
	@Override
	protected XmlElement toElement() throws PDFException {
		XmlElement ret = null;
		if (PdfUtil.equalsIgnoreCase(getSubtype(), "Highlight"))
			ret = new XmlElement("highlight");
		else if (PdfUtil.equalsIgnoreCase(getSubtype(), "Underline"))
			ret = new XmlElement("underline");
		else if (PdfUtil.equalsIgnoreCase(getSubtype(), "Squiggly"))
			ret = new XmlElement("squiggly");
		else if (PdfUtil.equalsIgnoreCase(getSubtype(), "StrikeOut") || PdfUtil.equalsIgnoreCase(getSubtype(), "StrikeOutTextEdit"))
			ret = new XmlElement("strikeout");

		// coords is copied from the dictionary's QuadPoints in PDF coordinates, as a comma-joined
		// list of formatted numbers, not taken from quadList.
		if (dictionary.get("QuadPoints") != null) {
			PdfArray arr = (PdfArray) dictionary.get("QuadPoints");

			if (arr.size() >= 1) {
				String pointList = AnnotationUtil.decimalFormat.format(PdfUtil.toDouble(arr.get(0)));
				for (int i = 1; i < arr.size(); i++) {
					pointList += "," + AnnotationUtil.decimalFormat.format(PdfUtil.toDouble(arr.get(i)));
				}
				ret.put("coords", pointList);
			}
		}

		return ret;
	}

	/**
	 * Element types are matched case-sensitively, and strikeout always becomes StrikeOut. Any
	 * other type leaves the collector unchanged, and a missing coords value writes no QuadPoints.
	 */
	protected static void writeMarkup(XmlElement annotElement, PdfDictionary collector) throws PDFException {

		String type = annotElement.getType();

		if (PdfUtil.equals(type, "highlight")) {
			collector.put("Subtype", new PdfName("Highlight"));

			String coords = annotElement.getValue("coords");
			if (coords != null)
				collector.put("QuadPoints", AnnotationUtil.parseNumberList(coords));
		} else if (PdfUtil.equals(type, "underline")) {
			collector.put("Subtype", new PdfName("Underline"));

			String coords = annotElement.getValue("coords");
			if (coords != null)
				collector.put("QuadPoints", AnnotationUtil.parseNumberList(coords));
		} else if (PdfUtil.equals(type, "squiggly")) {
			collector.put("Subtype", new PdfName("Squiggly"));

			String coords = annotElement.getValue("coords");
			if (coords != null)
				collector.put("QuadPoints", AnnotationUtil.parseNumberList(coords));
		} else if (PdfUtil.equals(type, "strikeout")) {
			collector.put("Subtype", new PdfName("StrikeOut"));

			String coords = annotElement.getValue("coords");
			if (coords != null)
				collector.put("QuadPoints", AnnotationUtil.parseNumberList(coords));
		}
	}

	public boolean isTextMarkup() {
		return true;
	}

	/**
	 * A null or empty intent, or a missing dictionary, leaves both the PDF entry and the field as
	 * they were.
	 */
	public void setIntent(String intent) {
		if (dictionary == null || PdfUtil.isNullOrEmpty(intent)) {
			return;
		}

		dictionary.put("IT", new PdfName(intent));
		this.intent = intent;
	}

	/**
	 * Returns the text markup annotation intent.
	 * 
	 * @return {@link String} object containing the text markup annotation intent.
	 */
	public String getIntent() {
		return intent;
	}

	/**
	 * Get subject text.
	 */
	public String getDefaultSubject() {
		String DefaultSubject = TextMarkupAnnotation.highlightText;
		if (markupType == 4)
			DefaultSubject = replaceText;
		else if (markupType == 2)
			DefaultSubject = squigglyUnderlineText;
		else if (markupType == 3)
			DefaultSubject = crossOutText;
		else if (markupType == 1)
			DefaultSubject = underlineText;
		return DefaultSubject;
	}
}
