/*
 * Turns each annotation kind the interface asks for into a concrete annotation class from this
 * package and hands it back through the interface type. The document context taken from the
 * document at construction is passed to every annotation built here, so all annotations from one
 * factory share that document's resources. Shorter overloads delegate to fuller ones and fill in
 * defaults, such as null dates, no image compression, no callout text or a scale of 100 percent.
 * The factory holds no other state, and nothing changes after construction.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Callout;
import com.solvalio.pdf.annotations.Circle;
import com.solvalio.pdf.annotations.FileAttachment;
import com.solvalio.pdf.annotations.FreeText;
import com.solvalio.pdf.annotations.IAnnotationFactory;
import com.solvalio.pdf.annotations.Ink;
import com.solvalio.pdf.annotations.Line;
import com.solvalio.pdf.annotations.Link;
import com.solvalio.pdf.annotations.Polygon;
import com.solvalio.pdf.annotations.Polyline;
import com.solvalio.pdf.annotations.Popup;
import com.solvalio.pdf.annotations.Redaction;
import com.solvalio.pdf.annotations.RubberStamp;
import com.solvalio.pdf.annotations.Sound;
import com.solvalio.pdf.annotations.Square;
import com.solvalio.pdf.annotations.Text;
import com.solvalio.pdf.annotations.TextMarkup;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.font.DocumentContext;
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
 * 
 * A class of factory methods for the creation of supported annotation types.
 * 
 * 
 */
public class DocumentAnnotationFactory implements IAnnotationFactory {

	/**
	 * Set once in the constructor and passed unchanged to every annotation constructor below.
	 */
	private DocumentContext resourceManager;

	public DocumentAnnotationFactory(IPDFDocument doc) {
		// The resource manager is cast to DocumentContext, so a document returning another kind of
		// resource manager makes the constructor throw ClassCastException.
		resourceManager = (DocumentContext) doc.getResourceManager();
	}

	/**
	 * 
	 * Create the java representation of a free text annotation
	 * 
	 */
	@Override
	public FreeText createFreeText(String sText) {
		return new FreeTextAnnotation(sText, resourceManager);
	}

	@Override
	public Circle createCircle(String sText) {
		return new CircleAnnotation(sText, resourceManager);
	}

	@Override
	public Callout createCallout(String sText) {
		// The callout kind is built by the free-text callout class rather than by a separate shape
		// class.
		return new FreeTextCallout(sText, resourceManager);
	}

	@Override
	public FileAttachment createFileAttachment(byte[] data, String dataname,
			Date created, Date modified, String description) throws IOException, PDFException {
		return new FileAttachmentAnnotation(data, dataname, created, modified, description, resourceManager);
	}

	@Override
	public FileAttachment createFileAttachment(File file, String sComments) throws IOException, PDFException {
		return new FileAttachmentAnnotation(file, sComments, resourceManager);
	}

	@Override
	public FileAttachment createFileAttachment(InputStream datastream, String dataname,
			Date created, Date modified, String description) throws IOException, PDFException {
		return new FileAttachmentAnnotation(datastream, dataname, created, modified, description, resourceManager);
	}
	
	/* Return a file attachment instance which is not
 	 * based on any file.
 	 */
	@Override
	public FileAttachment createFileAttachment(){
		// No data, name, dates or description reach this annotation, only the shared context.
		return new FileAttachmentAnnotation(0.0, resourceManager);
	}

	@Override
	public Ink createInk(String sText, List<Vertices> verticesList) {
		return new InkAnnotation(sText, verticesList, resourceManager);
	}

	@Override
	public Line createLine(String sText, double x0, double y0, double x1, double y1) {
		// Passing null callout text gives the same result as calling the six-argument overload
		// with a null last argument.
		return new LineAnnotation (sText, x0, y0, x1, y1, null, resourceManager);
	}

	@Override
	public Line createLine(String sText, double x0, double y0, double x1, double y1, String callout_Text) {
		return new LineAnnotation (sText, x0, y0, x1, y1, callout_Text, resourceManager);
	}

	@Override
	public Link createLink() {
		// Links are built by the border annotation class.
		return new BorderAnnotation(0.0, resourceManager);
	}

	@Override
	public TextMarkup createTextMarkup(String type, Vector<Point2D[]> quads, String name) {
		// Callers cannot set the fourth constructor argument through this method; it is always
		// given an empty string.
		return new TextMarkupAnnotation(type, quads, name, "", resourceManager);
	}

	@Override
	public Polygon createPolygon(String sTitle, Vertices vertices, String sText) {
		return new PolygonAnnotation(sTitle, vertices, sText, resourceManager);
	}

	@Override
	public Polyline createPolyline(String sTitle, Vertices vertices, String sText) {
		return new PolyLineAnnotation(sTitle, vertices, sText, resourceManager);
	}

	@Override
	public Popup createPopup(boolean bOpened) {
		return new PopupAnnotation(bOpened, resourceManager);
	}

	/**
	 * 
	 * Create a rubber stamp annotation with the image passed.
	 * 
	 */
	@Override
	public RubberStamp createRubberStamp(Image stampImage) {
		// Delegates with a null compression setting, so both image overloads share one
		// construction path.
		return createRubberStamp(stampImage, null);
	}
	
	/**
	 * 
	 * Create a rubber stamp annotation with the image passed.
	 * 
	 */
	@Override
	public RubberStamp createRubberStamp(Image stampImage, ImageCompression compression) {
		// The constructor takes the context before the compression, which is the reverse of this
		// method's parameter order.
		return new RubberStampAnnotation(stampImage, resourceManager, compression);
	}

	@Override
	public RubberStamp createRubberStamp(String sText, Color color) {
		// A default of 100 percent becomes a scale factor of 1.0 in the three-argument overload.
		return createRubberStamp(sText, color, 100);
	}

	@Override
	public RubberStamp createRubberStamp(String sText, Color color, double percent) {
		RubberStampAnnotation rsa = new RubberStampAnnotation(sText, color, resourceManager);
		// Percent is turned into a fraction by double division, so 50 gives 0.5 and 250 gives 2.5,
		// and 0 gives 0 without an exception.
		rsa.setScaleFactor(percent / 100);
		return rsa;
	}

	/* Return a rubber stamp annotation that has been created from
	 * a PDF page.
	 */
	@Override
	public RubberStamp createRubberStamp(IPDFPage page) throws PDFException {
		// The stamp's content comes from an existing page, and any PDFException from that
		// constructor reaches the caller.
		return new RubberStampAnnotation(page, resourceManager);
	}

	@Override
	public Sound createSound(AudioFormat format, byte[] sampledData) {
		return new SoundAnnotation(format, sampledData, resourceManager);
	}

	@Override
	public Sound createSound(AudioInputStream ais) throws IOException {
		// The IOException declared here comes from the annotation constructor, which is given the
		// stream.
		return new SoundAnnotation(ais, resourceManager);
	}

	@Override
	public Square createSquare(String sText) {
		return new SquareAnnotation(sText, resourceManager);
	}

	@Override
	public Text createText(String sText, boolean bOpened, String name) {
		// Text notes are built by the note annotation class, with the open flag and name passed
		// through.
		return new NoteAnnotation(sText, bOpened, name, resourceManager);
	}

	@Override
	public Redaction createRedaction(String sText) {
		return new OverlayTextAnnotation(sText, resourceManager);
	}
	
	@Override
	public Redaction createRedaction(String sText, Vector<Point2D[]> quad) {
		// Same class as the one-argument redaction, but the quads are passed after the context.
		return new OverlayTextAnnotation(sText, resourceManager, quad);
	}

	@Override
	public FreeText createTypeWriter(String sText) {
		FreeText ta = new FreeTextAnnotation(sText, resourceManager);
		// The typewriter differs from a plain free-text annotation only by this intent, which is
		// set after construction.
		ta.setIntent("FreeTextTypewriter");
		return ta;
	}

	@Override
	public FileAttachment createFileAttachment(byte[] data, String dataname, 
			String description) throws IOException, PDFException {
		// Delegates with null creation and modification dates to the five-argument byte-array
		// overload.
		return createFileAttachment(data, dataname, null, null, description);
	}

	@Override
	public FileAttachment createFileAttachment(InputStream datastream, String dataname,
			String description) throws IOException, PDFException {
		// Delegates with null creation and modification dates to the five-argument stream
		// overload.
		return createFileAttachment(datastream, dataname, null, null, description);
	}
}
