/*
 * Wraps a form XObject stream together with the resource context and matrix read from it. It
 * paints the form into a box on a graphics, or hands out the form's content as an editable list of
 * commands. getCommands parses the commands lazily; from then on paintedContent writes them into a
 * fresh content stream for every draw, and toStream writes them into the form stream itself. A
 * change made to the stream from outside needs setDirty(true). refresh then rebuilds the resources
 * and drops the parsed commands on the next getCommands, draw or paintCommands.
 */
package com.solvalio.pdfViewer.render;

import com.solvalio.content.errors.ErrorHandler;
import com.solvalio.content.render.ContentInterpreter;
import com.solvalio.content.render.PagePainter;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.ContentOperatorRecorder;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.dialogs.CountingPushbackInputStream;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.util.DebugLog;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Vector;

/**
 * A form XObject as an annotation shows it: its stream, bounding box and matrix, and the
 * resources its content is read with. Drawing it maps the form's box, transformed by its matrix,
 * onto the annotation's rectangle (PDF 12.5.5) and paints its content there. Its content can also
 * be taken as a list of content commands: once taken, that list is what is painted, so commands
 * changed in it show.
 */
public class AppearanceForm {
	private PDFStream stream;
	private PageResources parentResources;
	private PageResources context;
	private DocumentContext documentContext;
	private AffineTransform matrix;
	/**
	 * The content as commands, read from the stream when first asked for; null until then.
	 */
	private List<ContentCommand> commands;
	/**
	 * Set when the form's stream (its content or its resources) was changed after it was read:
	 * the resources are read again before the next drawing.
	 */
	private boolean dirty;

	/**
	 * @param stream
	 *            the form stream
	 * @param parentResources
	 *            the resources enclosing the form (a page's), searched after the form's own; may be
	 *            null
	 * @param documentContext
	 *            the document's context, or null
	 */
	public AppearanceForm(PDFStream stream, PageResources parentResources, DocumentContext documentContext) throws PDFException {
		this.stream = stream;
		this.parentResources = parentResources;
		this.documentContext = documentContext;
		// The form's own /Resources are searched first and parentResources after them.
		context = new PageResources(parentResources, (PdfDictionary) stream.getResolved("Resources"));
		matrix = readMatrix((PdfArray) stream.getResolved("Matrix"));
	}

	private static AffineTransform readMatrix(PdfArray m) throws PDFException {
		// A missing matrix, or one with fewer than six numbers, gives the identity, which is PDF's
		// default for a form matrix.
		if (m == null || m.size() < 6) {
			return new AffineTransform();
		}
		return new AffineTransform(PdfUtil.toDouble(m.get(0)), PdfUtil.toDouble(m.get(1)), PdfUtil.toDouble(m.get(2)),
				PdfUtil.toDouble(m.get(3)), PdfUtil.toDouble(m.get(4)), PdfUtil.toDouble(m.get(5)));
	}

	public PDFStream getStream() {
		return stream;
	}

	/**
	 * The resources the form's content is read with: its own /Resources, then the enclosing ones.
	 */
	public PageResources getContext() {
		return context;
	}

	/**
	 * The form's /BBox in form space, its corners in order; an empty rectangle when it has none.
	 */
	public Rectangle2D getBBox() {
		try {
			Rectangle2D box = RectUtil.toRectangle((PdfArray) stream.getResolved("BBox"));
			if (box != null) {
				return box;
			}
		} catch (PDFException e) {
			DebugLog.log(e);
		}
		return new Rectangle2D.Double();
	}

	/**
	 * Sets the form's /BBox.
	 */
	public void setBBox(Rectangle2D box) {
		// Only the stream changes. getBBox reads the stream on every call, so the new box applies
		// at once.
		stream.put("BBox", RectUtil.toPdfRect(box));
	}

	/**
	 * The box transformed by the matrix: the extent of the form in the space it is drawn in.
	 */
	public Rectangle2D getBounds() {
		// Returns the axis-aligned box around the transformed corners. A 100 by 50 box under a 90
		// degree rotation gives bounds 50 wide and 100 high.
		return matrix.createTransformedShape(getBBox()).getBounds2D();
	}

	/**
	 * The form matrix (form space to the space it is drawn in).
	 */
	public AffineTransform getMatrix() {
		return matrix;
	}

	public void setMatrix(AffineTransform matrix) {
		// The field keeps a copy, so later changes to the caller's transform do not move the form;
		// the stream gets the same values.
		this.matrix = new AffineTransform(matrix);
		stream.put("Matrix", RectUtil.toPdfArray(matrix));
	}

	/**
	 * Set when the form's stream was changed: its resources and commands are read again.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Reads the resources and drops the commands again when the stream was changed.
	 */
	private void refresh() throws PDFException {
		if (dirty) {
			// The commands are dropped as well, since they were parsed against the old content and
			// resources.
			context = new PageResources(parentResources, (PdfDictionary) stream.getResolved("Resources"));
			commands = null;
			dirty = false;
		}
	}

	/**
	 * The form's content as content commands, in order. The list is the form's own: commands
	 * added, removed or replaced in it are painted from then on. A stream that cannot be read to
	 * its end gives the commands before the fault.
	 */
	public List<ContentCommand> getCommands() {
		try {
			refresh();
			if (commands == null) {
				ContentOperatorRecorder recorder = new ContentOperatorRecorder(context, documentContext, (PdfDictionary) stream.getResolved("Resources"));
				// The list is taken before processing, so if processContent throws, the field
				// already holds the commands recorded up to the fault.
				commands = recorder.getOperations();
				recorder.processContent(new CountingPushbackInputStream(new ByteArrayInputStream(stream.getDecodedData())));
			}
		} catch (PDFException e) {
			DebugLog.log(e);
		}
		return commands;
	}

	/**
	 * Replaces the form's content by these commands: they are painted from then on (the stream is
	 * left as it is).
	 */
	public void setCommands(List<ContentCommand> commands) {
		this.commands = commands;
	}

	/**
	 * The form's stream, its data written from the commands once they were taken (unencoded).
	 */
	public PDFStream toStream() throws PDFException {
		if (commands != null) {
			stream.setStreamData(paintedContent().getRawData(), null);
		}
		return stream;
	}

	/**
	 * The content to paint: the stream, or the commands written out once they were taken.
	 */
	private PDFStream paintedContent() throws PDFException {
		if (commands == null) {
			return stream;
		}
		// A new stream is built on every call, so edits to the command list show in the next draw.
		ContentStream written = new ContentStream();
		for (ContentCommand command : commands) {
			command.write(written);
		}
		return written;
	}

	/**
	 * Paints the form so that its bounds fill a box of the rectangle's size at the origin of the
	 * graphics, y growing downwards: an annotation draws itself at its own origin, and whoever
	 * paints it on a page first moves the graphics to the corner of its rectangle.
	 */
	public void draw(GraphicsWrapper g, Rectangle2D rectangle) {
		Rectangle2D bounds = getBounds();
		// Zero-size bounds would divide by zero in the scale below, so nothing is drawn; a null
		// rectangle also draws nothing.
		if (bounds.getWidth() <= 0 || bounds.getHeight() <= 0 || rectangle == null) {
			return;
		}
		try {
			refresh();
			// form space -> the box: A x Matrix, with A mapping the bounds onto the box and
			// turning PDF's upward y downwards
			AffineTransform formToGraphics = new AffineTransform();
			// Transforms concatenate on the right, so a point passes through the matrix first and
			// through this first translate last. Take bounds (0,0,100,50) drawn onto a 200 by 100
			// rectangle. Form point (0,0) scales to (0,0) and moves to (0,100), the bottom left of
			// the box. Point (100,50) becomes (200,-100) and then (200,0), the top right.
			formToGraphics.translate(0, rectangle.getHeight());
			formToGraphics.scale(rectangle.getWidth() / bounds.getWidth(), -rectangle.getHeight() / bounds.getHeight());
			formToGraphics.translate(-bounds.getX(), -bounds.getY());
			formToGraphics.concatenate(matrix);

			// the form paints only inside its box
			java.awt.Shape savedClip = g.graphics.getClip();
			g.graphics.clip(formToGraphics.createTransformedShape(getBBox()));
			try {
				interpret(g, paintedContent(), formToGraphics);
			} finally {
				g.graphics.setClip(savedClip);
			}
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}

	/**
	 * Paints commands with the form's resources in the graphics' current space, with neither the
	 * form's box nor its matrix applied (as a caller that lays out part of an appearance itself
	 * does).
	 */
	public void paintCommands(GraphicsWrapper g, List<ContentCommand> commands) {
		try {
			refresh();
			// The commands are written into a throwaway stream, so the form's own commands and
			// stream are left unchanged.
			ContentStream written = new ContentStream();
			for (ContentCommand command : commands) {
				command.write(written);
			}
			// The identity transform paints the commands in the graphics' space as it stands.
			interpret(g, written, new AffineTransform());
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}

	/**
	 * Runs the content through the renderer onto the graphics, transform mapping its space to the
	 * graphics' current one.
	 */
	private void interpret(GraphicsWrapper g, PDFStream content, AffineTransform transform) throws PDFException {
		Vector contents = new Vector();
		contents.addElement(content);
		Vector painters = new Vector();
		painters.addElement(new PagePainter(new GraphicsContext(g.graphics)));
		// A fresh FormFieldContext is used when the form was built without a document context.
		FormFieldContext readContext = documentContext != null ? documentContext : new FormFieldContext();
		// Content errors reported by the interpreter are written to the log rather than shown to
		// the user.
		ErrorHandler errors = (title, message, pageNumber) -> DebugLog.log(title + ": " + message);
		ContentInterpreter.render(contents, context, readContext, painters, new Vector(), errors, 0, transform);
	}
}
