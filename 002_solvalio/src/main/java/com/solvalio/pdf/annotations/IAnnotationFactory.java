/*
 * Creates each annotation type, one method per kind, from the text, geometry, image, sound or file
 * data it needs; the objects it returns are on no page yet. Several overloads differ only in
 * optional details, such as dates, image compression, a size percent or a callout text.
 */
package com.solvalio.pdf.annotations;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.settings.ImageCompression;

import java.awt.Color;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * Makes new annotations of each supported type for a document, ready to be added to one of its
 * pages.
 */
public interface IAnnotationFactory {

	public FreeText createFreeText(String sText);

	public Circle createCircle(String sText);

	public Callout createCallout(String sText);

	/**
	 * The fullest form: the file's bytes, its name, its creation and change dates, and a
	 * description.
	 */
	public FileAttachment createFileAttachment(byte[] data, String dataname, Date created, Date modified, String description) throws IOException, PDFException;

	public FileAttachment createFileAttachment(File file, String sComments) throws IOException, PDFException;

	public FileAttachment createFileAttachment(InputStream datastream, String dataname, Date created, Date modified, String description) throws IOException, PDFException;

	public FileAttachment createFileAttachment();

	/**
	 * One Vertices for each stroke, in the order the strokes were drawn.
	 */
	public Ink createInk(String sText, List<Vertices> verticesList);

	/**
	 * The line runs from (x0, y0) to (x1, y1).
	 */
	public Line createLine(String sText, double x0, double y0, double x1, double y1);

	public Line createLine(String sText, double x0, double y0, double x1, double y1, String callout_Text);

	public Link createLink();

	/**
	 * The type names the markup subtype; each entry of quads holds the corner points of one
	 * quadrilateral, such as one highlighted line of text.
	 */
	public TextMarkup createTextMarkup(String type, Vector<Point2D[]> quads, String name);

	/**
	 * A polygon closes its vertices; createPolyline takes the same arguments and leaves them open.
	 */
	public Polygon createPolygon(String sTitle, Vertices vertices, String sText);

	public Polyline createPolyline(String sTitle, Vertices vertices, String sText);

	public Popup createPopup(boolean bOpened);

	/**
	 * Stamp overloads take an image, an image with a compression setting, a text with a color, a
	 * text with a color and a size percent, or a page.
	 */
	public RubberStamp createRubberStamp(Image stampImage);

	public RubberStamp createRubberStamp(Image stampImage, ImageCompression compression);

	public RubberStamp createRubberStamp(String sText, Color color);

	public RubberStamp createRubberStamp(String sText, Color color, double percent);

	public RubberStamp createRubberStamp(IPDFPage page) throws PDFException;

	/**
	 * Takes raw sampled bytes in the given AudioFormat; the stream form reads them and can fail
	 * with IOException.
	 */
	public Sound createSound(AudioFormat format, byte[] sampledData);

	public Sound createSound(AudioInputStream ais) throws IOException;

	public Square createSquare(String sText);

	public Text createText(String sText, boolean bOpened, String name);

	public Redaction createRedaction(String sText);

	/**
	 * The quads give the areas to redact; the single-argument form has none.
	 */
	public Redaction createRedaction(String sText, Vector<Point2D[]> quad);

	/**
	 * Returns a FreeText, because a typewriter is a free text annotation with the intent
	 * FreeTextTypewriter.
	 */
	public FreeText createTypeWriter(String sText);

	public FileAttachment createFileAttachment(byte[] data, String dataname, String description) throws IOException, PDFException;

	public FileAttachment createFileAttachment(InputStream datastream, String dataname, String description) throws IOException, PDFException;
}
