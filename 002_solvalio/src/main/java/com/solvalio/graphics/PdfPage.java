package com.solvalio.graphics;

import com.solvalio.edit.actions.ContentListEdit;
import com.solvalio.edit.actions.RemoveContentCommand;
import com.solvalio.graphics.dither.AnnotationHelper;
import com.solvalio.graphics.dither.GradientPattern;
import com.solvalio.graphics.dither.ImageInfo;
import com.solvalio.graphics.dither.PdfFormPage;
import com.solvalio.graphics.output.PageContentBuilder;
import com.solvalio.graphics.dither.PngWriter;
import com.solvalio.graphics.dither.TiffRasterWriter;
import com.solvalio.graphics.dither.TiffWriter;
import com.solvalio.graphics.dither.WidgetHelper;
import com.solvalio.markup.paint.AbstractTextEditor;
import com.solvalio.markup.paint.ContentState;
import com.solvalio.markup.paint.ElementBuilder;
import com.solvalio.markup.paint.GraphicElement;
import com.solvalio.markup.paint.GroupElement;
import com.solvalio.markup.paint.PageIndexListener;
import com.solvalio.markup.paint.MarkerLinker;
import com.solvalio.markup.paint.Redactable;
import com.solvalio.markup.paint.TextMarker;
import com.solvalio.graphics.painting.AnnotationPainter;
import com.solvalio.graphics.text.TextRenderer;
import com.solvalio.graphics.text.TextRunner;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.annotations.actions.ActionConverter;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.ResizePageOptions;
import com.solvalio.pdf.TIFFOptions;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.Redaction;
import com.solvalio.pdf.annotations.Widget;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.BorderAnnotation;
import com.solvalio.pdf.annotations.appearance.ButtonAnnotation;
import com.solvalio.pdf.annotations.appearance.ChoiceWidget;
import com.solvalio.pdf.annotations.appearance.FileAttachmentAnnotation;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdf.annotations.appearance.OverlayTextAnnotation;
import com.solvalio.pdf.annotations.appearance.ButtonWidget;
import com.solvalio.pdf.annotations.appearance.RubberStampAnnotation;
import com.solvalio.pdf.annotations.appearance.SoundAnnotation;
import com.solvalio.pdf.annotations.appearance.TextFieldWidget;
import com.solvalio.pdf.logging.PrintLogger;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.form.field.CheckBoxField2;
import com.solvalio.pdf.form.field.ComboBoxField;
import com.solvalio.pdf.form.field.ListBoxField;
import com.solvalio.pdf.form.field.PushButton;
import com.solvalio.pdf.form.field.RadioButtonGroup;
import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdf.form.field.TextField2;
import com.solvalio.pdf.image.ImageUtil;
import com.solvalio.pdf.jpeg.JpegWriter;
import com.solvalio.pdf.jpeg.JpxWriter;
import com.solvalio.pdf.content.PdfLexer;
import com.solvalio.pdf.lexer.ExportWriter;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.content.commands.BeginMarkedContentCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.DrawingCommand;
import com.solvalio.pdf.content.commands.EndMarkedContentCommand;
import com.solvalio.pdf.content.commands.FormElement;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.content.commands.scene.SceneBase;
import com.solvalio.pdf.content.commands.scene.SceneContext;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.font.EmbeddedFont;
import com.solvalio.pdf.font.PdfCustomFont;
import com.solvalio.pdf.settings.ImageCompression;
import com.solvalio.pdf.dialogs.ImageXObject;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.OptionalContentLayer;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.dialogs.TransformedPoint;
import com.solvalio.pdfViewer.actions.ActionCommand;
import com.solvalio.pdfViewer.actions.ActionGroup;
import com.solvalio.pdfViewer.actions.ActionWrapper;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdfViewer.page.DocumentFlags;
import com.solvalio.pdfViewer.layers.VisibilityGroup;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdfViewer.doc.PDFPageImpl;
import com.solvalio.pdfViewer.encoding.EncodedRun;
import com.solvalio.pdfViewer.encoding.WinAnsiEncoding;
import com.solvalio.pdfViewer.encoding.StandardEncoding;
import com.solvalio.pdfViewer.encoding.SymbolEncoding;
import com.solvalio.pdfViewer.encoding.FontEncoding;
import com.solvalio.pdfViewer.font.Helvetica;
import com.solvalio.util.DebugLog;
import com.solvalio.xml.XmlElement;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.text.Bidi;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class PdfPage extends PDFPageImpl implements PaintResourceRegistry {
	public static final int FILL_MODE_NONZERO = 4;
	public static final int STROKE_MODE = 3;
	public static final int CLIP_MODE = 1;

	private static final Color transparentColor = new Color(255, 255, 255, 0);
	private static final Color whiteColor = Color.white;
	private static Color backgroundColor = whiteColor;

	static {
		// Older runtimes render onto a transparent background
		if (JavaVersion.getMajor() <= 6) {
			backgroundColor = transparentColor;
		}
	}

	PdfResources document;
	/**
	 * The resources of the page, which name what the page's content uses.
	 */
	PageResources resourceNames;
	private AnnotationHelper annotationHelper;
	private AffineTransform pageTransform;
	protected PageContentBuilder contentStream;
	private boolean eventsEnabled = true;
	private Vector<GradientPattern> patterns;

	private SharedRenderer sharedResources = null;

	protected PdfPage(PdfResources pdfDoc, double width, double height) throws PDFException {
		super(pdfDoc);
		document = pdfDoc;

		mediaBox = new Rectangle2D.Double(0, 0, width, height);
		cropBox = new Rectangle2D.Double(0, 0, width, height);
		rotation = 0;

		pageDictionary = new PdfDictionary();
		resourceNames = new PageResources(null, null);

		PdfArray pa = new PdfArray();
		pa.add(new PdfNumber((int) mediaBox.getX()));
		pa.add(new PdfNumber((int) mediaBox.getY()));
		pa.add(new PdfNumber((int) mediaBox.getWidth()));
		pa.add(new PdfNumber((int) mediaBox.getHeight()));
		pageDictionary.put("MediaBox", pa);

		PdfArray ca = new PdfArray();
		ca.add(new PdfNumber((int) cropBox.getX()));
		ca.add(new PdfNumber((int) cropBox.getY()));
		ca.add(new PdfNumber((int) cropBox.getWidth()));
		ca.add(new PdfNumber((int) cropBox.getHeight()));
		pageDictionary.put("CropBox", ca);

		pageDictionary.put("Type", new PdfName("Page"));
	}

	PdfPage(PdfResources doc, PdfDictionary dict, int pageIndex)
			throws PDFException {
		super(doc, dict, pageIndex);
		document = doc;
		PdfObject own = dict.get("Resources");
		PdfDictionary inherited = getResources();
		resourceNames = new PageResources(own == null && inherited != null ? new PageResources(null, inherited) : null,
				own instanceof PdfDictionary ? (PdfDictionary) own : null);
	}

	public void addAnnotation(Annotation ann) throws PDFException {
		insertAnnotation(ann, true);
	}

	/**
	 * Draw a jpeg file onto the page. The jpeg will be embedded unchanged into
	 * the document.
	 * @param xf transform to be applied to image.  This should include scale, rotation, shear, translation.
	 */
	public void drawImageFile(File file, int x, int y, AffineTransform xf)
			throws PDFException, IOException {
		PermissionChecks.checkModify(document);
		ImageXObject image = ImageXObject.readJpegFile(file);
		PDFReference imageRef = document.getObjectWriter().addObject(image);
		String imageName = resourceNames.nameImage(pageDictionary, imageRef);

		PageContentBuilder cs = getContentStream();
		cs.appendString("q\n");

		AffineTransform image_xform = new AffineTransform(getPageTransform());
		if (xf != null)
			image_xform.concatenate(xf);
		image_xform.translate(x, y);
		image_xform.translate(0, image.getPixelHeight());
		image_xform.scale(image.getPixelWidth(), -image.getPixelHeight());
		cs.appendTransform(image_xform, "cm");

		String img_draw = "/" + imageName + " Do\n" + "Q\n"; //$NON-NLS-1$ //$NON-NLS-2$
		cs.appendString(img_draw);

		markContentChanged();
	}

	public SignatureField createSignatureField(String name, Rectangle2D area) throws PDFException {
		PermissionChecks.checkSignatures(document);

		AcroFormImpl af = document.getAcroForm();

		// If no form found, create AcroForm
		if (af == null) {
			af = document.createAcroForm();
		}

		SignatureField2 ff = SignatureField2.createSignatureField(af, null, null, name, area,
				getPageHeightOffset(), getPageRotation());

		if (ff.getWidgets() != null && ff.getWidgets().size() > 0) {
			FormWidget widget = (FormWidget) ff.getWidgets().get(0);
			widget.setTopOffset(getPageHeightOffset());

			insertAnnotation(widget, true);
		}

		return ff;
	}

	/**
	 * Draw a page from another PdfPage.
	 */
	public void drawPage(PdfPage sourcePage, double x, double y, double scale_x,
			double scale_y, Layer layer) throws PDFException {
		drawPageNamed(sourcePage, x, y, scale_x, scale_y, layer, null);
	}

	/**
	 * Returns the matrix that maps the source page into the given box on this page.
	 * @param sourcePage  not used
	 * @param pageTransform  page whose transform is mapped onto this page
	 */
	private AffineTransform computeMatrix(PdfPage sourcePage,
			PdfPage pageTransform, double x, double y, double scale_x,
			double scale_y) {
		AffineTransform mat = getTransform();
		try {
			// If the transform cannot be inverted, the uninverted matrix is used as is.
			mat = mat.createInverse();
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}

		// Concatenate the bounding box translation
		mat.translate(x, y);
		// Concatenate the bounding box scaling
		mat.scale(scale_x, scale_y);
		// Concatenate the source page transform
		mat.concatenate(pageTransform.getTransform());
		
		return mat;
	}

	/**
	 * Copies the source content into a new form XObject placed by computeMatrix, and paints it
	 * inside q/Q with the fill reset to black.
	 */
	protected void drawPageNamed(PdfPage sourcePage, double x, double y, double scale_x,
			double scale_y, Layer layer, String optionalName) throws PDFException {
		// Get the source page contents
		PdfArray content = sourcePage.getContentsArray();
		if (content == null || content.size() <= 0)
			return; // Nothing to do

		// Check the layer
		if (layer != null && !hasLayer(layer)) {
			throw new IllegalArgumentException("Invalid layer: Layer is not from target document"); //$NON-NLS-1$
		}

		Hashtable<String, Hashtable<String, String>> mappings = mapResources(
				sourcePage.pageDictionary, null);

		PageContentBuilder content_stream = getContentStream();

		// Set up a form page to draw the source contents into
		PdfPage form = new PdfFormPage(document, this, sourcePage
				.getMediaBox());

		PdfDictionary form_dict = form.getPageDictionary();

		// Set layer, if any
		if (layer != null)
			form_dict.put("OC", ((OptionalContentLayer) layer).getPdfObject());

		// Set transform to the approriate bounding box within the object
		AffineTransform form_xform = computeMatrix(this, sourcePage, x, y, scale_x, scale_y);
		form_dict.put("Matrix", RectUtil.toPdfArray(form_xform));

		// Write the source content into the form
		writeContentArray(content, form.getContentStream(), mappings);

		// Create an xobject form reference for this content
		PDFReference formRef = document.getObjectWriter().addObject(form_dict);
		String formName = resourceNames.nameForm(pageDictionary, formRef, optionalName);

		// Draw the form with the correct transform
		String form_paint = "\nq\n0 g\n" + "/" + formName + " Do\n" + "\nQ\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		content_stream.appendString(form_paint);
	}

	/**
	 * Draws the contents of a page on this page at a given bounding box, mapping
	 * resources as needed.
	 * @param sourcePage  source page object
	 * @param pageXfrom  transform applied to the source page
	 */
	void drawPageContent(PdfPage sourcePage, Rectangle2D bounds, AffineTransform pageXfrom, 
			Hashtable<PdfObject, PDFReference> objectTable) throws PDFException{
		// Get the source page contents
		PdfArray content = sourcePage.getContentsArray();
		if (content == null || content.size() <= 0)
			return; // Nothing to do

		Hashtable<String, Hashtable<String, String>> mappings = mapResources(
				sourcePage.pageDictionary, objectTable);

		PageContentBuilder content_stream = getContentStream();

		// Set up a form page to draw the source contents into
		PdfPage form = new PdfFormPage(document, this, bounds);
		PdfDictionary form_dict = form.getPageDictionary();

		// Set transform to the appropriate bounding box within the object
		AffineTransform form_xform = getTransform();
		try {
			form_xform = form_xform.createInverse();
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}

		form_xform.concatenate(pageXfrom);
		form_xform.concatenate(sourcePage.getTransform());

		form_dict.put("Matrix", RectUtil.toPdfArray(form_xform));

		// Write the source content into the form
		writeContentArray(content, form.getContentStream(), mappings);

		// Create an xobject form reference for this content
		PDFReference formRef = document.getObjectWriter().addObject(form_dict);
		String formName = resourceNames.nameForm(pageDictionary, formRef);

		// Draw the form with the correct transform
		String form_paint = "\nq\n0 g\n" + "/" + formName + " Do\n" + "\nQ\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		content_stream.appendString(form_paint);
	}
	
	
	/**
	 * A space is inserted between streams whose data ends in a non-whitespace byte, so that tokens
	 * from adjacent streams do not run together.
	 */
	private void writeContentArray(PdfArray content,
		PageContentBuilder stream,
		Hashtable<String, Hashtable<String, String>> mappings) throws PDFException {
		boolean needspace = false;
		for (int i = 0; i < content.size(); i++) {
			if (needspace)
				stream.appendString(" ");

			byte[] data = PageResources.renameResources(mappings,
					(PDFStream) content.get(i));
			if (data.length > 0) {
				stream.appendBytes(data);
				needspace = !PdfLexer
						.isWhitespace(data[data.length - 1]);
			}
		}
	}

	/**
	 * Checks if the input layer is from the target document (this page).  Identity
	 * comparison is used here!
	 * @param layer
	 * @return
	 */
	private boolean hasLayer(Layer layer) {
		for (int i = 0; i < pdfDocument.getLayerCount(); i++) {
			if (layer == pdfDocument.getLayer(i))
				return true;
		}
		return false;
	}

	/**
	 * Add a clone of the given annotation to this page. The page of the cloned
	 * annotation will be set to this page. Nothing is changed on the clones
	 * source page
	 */
	public Annotation addAnnotationCopy(Annotation srcanno) throws PDFException {
		// Clone the source annotation without the page reference
		BaseAnnotation cloned_anno = ((BaseAnnotation) srcanno)
				.cloneWithoutReferences();

		// Add the cloned annotation to the page
		insertAnnotation(cloned_anno, true);

		return cloned_anno;
	}

	public void copyAnnotationsFrom(PdfPage sourcePage) throws PDFException {
		importAnnotations(sourcePage, null);
	}

	/**
	 * Import the annotations from sourcePage into this page. The optional layer
	 * parameter is applied to each imported annotation, in effect making all of
	 * the annotations belong to that layer. If the layer is null, the
	 * annotations will keep their layer information from the source page
	 * annotations, if there were any.
	 * 
	 * @param sourcePage
	 *            page to import annotations from
	 * @param layer
	 *            optional layer to apply to imported annotations
	 * @throws PDFException
	 */
	public void importAnnotations(PdfPage sourcePage, Layer layer)
			throws PDFException {
		// Map of old annotation references to new annotation references
		// key is old ref, value is new ref
		Hashtable<PdfObject, PDFReference> annotationRefs = 
				new Hashtable<PdfObject, PDFReference>();

		// Make sure the page is attached
		sourcePage.attachPage(sourcePage.pageDictionary);

		Vector anns = sourcePage.getAnnotations();

		// Rotation difference between the pages
		int rotate = (getPageRotation() - sourcePage.getPageRotation()) % 360;

		// Get the target page tx inverted
		AffineTransform targ_page_tx = getTransform();
		try {
			targ_page_tx = targ_page_tx.createInverse();
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}

		// Concatenate the source page transform onto the inverted target
		targ_page_tx.concatenate(sourcePage.getTransform());

		for (int i = 0; i < anns.size(); i++) {
			BaseAnnotation ann = (BaseAnnotation) anns.get(i);

			// Do not clone the form widgets
			if (ann instanceof Widget) {
				continue;
			}

			// See if this annotation has already been processed
			PDFReference importedRef = annotationRefs.get(ann.getDictionary().getReference());
			if (importedRef == null) {
				// Clone the annotation with references here
				BaseAnnotation bann = ann.copyTransformed(annotationRefs,
						targ_page_tx, rotate, getPageHeightOffset());

				// Add the new annotation to any provided layer
				if (layer != null)
					bann.setLayer(layer);

				// Append the cloned Annotation to this page
				insertAnnotation(bann, true);

				// Add the imported annotation to the reference map
				annotationRefs.put(ann.getDictionary().getReference(), bann.getDictionary()
						.getReference());
			} else {
				// Prevent the action dictionary from being cloned
				PdfDictionary oldval = (PdfDictionary) importedRef.getObject();
				oldval.removeEntry("A");
				oldval.removeEntry("AA");
				oldval.removeEntry("Dest");

				BaseAnnotation.transformDictionary(oldval, targ_page_tx, rotate);
				BaseAnnotation bann = BaseAnnotation.readAnnotation(oldval, 
						ann.getDocumentContext(), null, getPageHeightOffset());

				// Add the new annotation to any provided layer
				if (layer != null)
					bann.setLayer(layer);

				// Append the cloned Annotation to this page
				insertAnnotation(bann, true);

				// Add the imported annotation to the reference map
				annotationRefs.put(ann.getDictionary()
						.getReference(), bann.getDictionary().getReference());
			}
		}
	}

	public Graphics2D createGraphics() throws PDFException {
		return new PdfGraphics2D(this, getContentStream());
	}

	/**
	 * The form is added as an XObject and its name is set on this page's content stream; the
	 * drawing goes into the form.
	 */
	public Graphics2D createLayerGraphics(Layer layer) throws PDFException {
		PdfPage form = new PdfFormPage(document, this, mediaBox);
		PdfDictionary dict = form.getPageDictionary();
		dict.put("OC", ((OptionalContentLayer) layer).getPdfObject()); //$NON-NLS-1$

		PDFReference dictRef = document.getObjectWriter().addObject(dict);

		String formName = resourceNames.nameForm(pageDictionary, dictRef);
		getContentStream().addXObject(formName);

		return new PdfGraphics2D(form, form.getContentStream());
	}

	public void removeNonMarkupAnnotations() throws PDFException {
		PermissionChecks.checkAnnotations(
				document);

		getAnnotations();
		List<BaseAnnotation> removed = new Vector<BaseAnnotation> ();
		// After a removal the index is decremented so that the element that moved into slot i is
		// not skipped.
		for (int i = 0; i < annotations.size(); i++) {
			BaseAnnotation ann = (BaseAnnotation) annotations.get(i);

			// Form widgets, overlay text, border, file attachment and sound annotations are kept.
			// Everything else is removed, along with its popup.
			if (ann instanceof FormWidget || ann instanceof OverlayTextAnnotation || 
					ann instanceof BorderAnnotation ||
					ann instanceof FileAttachmentAnnotation || ann instanceof SoundAnnotation) {
				// Keep these types
				continue;
			} else {
				// Remove this instance
				removeAnnotationEntry(ann);
				annotations.remove(i);
				// If this object has a popup annotation, remove it
				if (ann.getPopup() != null)
					removeDictEntry(ann.getPopup().getDictionary());
				i--;
				removed.add(ann);
			}
		}
		
		if (removed.size() > 0) {
			//notify the document that we removed annotations
			fireEvent(new DocumentEvent(document, 9,
					document.indexOfPage(this), removed));
		}
	}

	public void drawImage(Image image, int x, int y, Color transparencyColor, AffineTransform xf,
			ImageCompression imageCompression) throws PDFException {
		drawImageSized(image, x, y, 0, 0, transparencyColor, xf, imageCompression);
	}
	
	/**
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param xf	This should map to the PDF coordinate system, with 0,0 at the lower left of the page.
	 */
	public void drawImageSized(Image image, int x, int y, int width, int height,
			Color transparencyColor, AffineTransform xf, ImageCompression imageCompression) throws PDFException {
		drawImageWithCompression(image, x, y, width, height, transparencyColor, xf, imageCompression, null);
	}
	
	public void drawImageWithCompression(Image image, int x, int y, int width, int height,
			Color transparencyColor, AffineTransform xf, ImageCompression iic, Float fillAlpha)
					throws PDFException {

		if (canDrawPage(this)) {
			PermissionChecks.checkModify(document);
		}

		ImageInfo ii = registerImage(image, iic);

		// If the width or height has not been specified to set the scale, use
		// the image width/height
		if (width <= 0) {
			width = ii.width;
		}
		if (height <= 0) {
			height = ii.height;
		}

		PageContentBuilder cs = getContentStream();

		cs.appendString("q\n"); //$NON-NLS-1$

		// Draw a rectangle to cover the image area with the transparency color
		if (transparencyColor != null) {
			Rectangle2D r = new Rectangle2D.Double(x, y, width, height);

			// Use the normal shape paint to fill the rectangle with the
			// transparency color
			drawShape(r, transparencyColor, 0, 0, xf);
		}

		// Image space is the unit square, so the transform scales it to width by -height after
		// moving up by height. The flip keeps the image upright under the page's flipped y axis.
		AffineTransform image_xform = new AffineTransform(getPageTransform());
		if (xf != null)
			image_xform.concatenate(xf);
		image_xform.translate(x, y);
		image_xform.translate(0, height);
		image_xform.scale(width, -height);
		cs.appendTransform(image_xform, "cm"); //$NON-NLS-1$

		// If fillAlpha is set, an ExtGState with that alpha is selected for both fill and stroke
		// before the image is drawn.
		if (fillAlpha != null) {
			cs.appendString("/"); //$NON-NLS-1$
			cs.appendString(getGroupName(fillAlpha.doubleValue(), fillAlpha.doubleValue(), null));
			cs.appendString(" gs\n"); //$NON-NLS-1$
		}
		
		String img_draw = "/" + ii.name + " Do\n" + "Q\n"; //$NON-NLS-1$ //$NON-NLS-2$
		cs.appendString(img_draw);

		markContentChanged();
	}

	void drawTextBytes(byte[] codes, PdfCustomFont font, Paint paint,
			double x, double y, AffineTransform xf) throws PDFException {
		PageContentBuilder cs = getContentStream();

		cs.applyPaint(paint, this);

		AffineTransform ourTransform = new AffineTransform(getPageTransform());
		if (xf != null)
			ourTransform.concatenate(xf);
		ourTransform.translate(x, y);

		EmbeddedFont.writeCodes(resourceNames, cs, codes, font, cs.getTextRenderMode(), ourTransform);

		markContentChanged();
	}

	void drawEmbeddedRun(String str, EmbeddedFont font, float fontsize,
			boolean isSimulating, Paint paint, double x, double y,
			AffineTransform xf, boolean useFills) throws PDFException {

		if (canDrawPage(this)) {
			PermissionChecks.checkModify(document);
		}

		PageContentBuilder cs = getContentStream();

		int saveLevel = cs.getTextRenderMode();
		int level = saveLevel;

		if (isSimulating) {
			if (level == 0) {
				level = 2;
			}
			// Stroke the text outline to simulate bold
			cs.setLineWidth(0.3f);
			cs.setStrokePaint(paint, this);
		}

		cs.applyPaint(paint, this);

		AffineTransform ourTransform = new AffineTransform(getPageTransform());
		if (xf != null)
			ourTransform.concatenate(xf);
		ourTransform.translate(x, y);

		font.writeString(resourceNames, cs, str, fontsize,
				level, ourTransform, useFills);

		if (isSimulating) {
			cs.setTextRenderMode(saveLevel);
		}

		markContentChanged();
	}

	void drawTextRun(String str, PdfCustomFont font, boolean isSimulating,
			Paint paint, double x, double y, AffineTransform xf,
			boolean useFills) throws PDFException {

		if (canDrawPage(this)) {
			PermissionChecks.checkModify(document);
		}

		PageContentBuilder cs = getContentStream();

		int saveLevel = cs.getTextRenderMode();
		int level = saveLevel;

		// Simulated bold strokes the glyph outlines with a 0.3 width. The original state level is
		// restored afterwards.
		if (isSimulating) {
			if (level == 0)
				level = 2;

			// Stroke the text outline to simulate bold
			cs.setLineWidth(0.3f);
			cs.setStrokePaint(paint, this);
		}

		cs.applyPaint(paint, this);

		AffineTransform ourTransform = new AffineTransform(getPageTransform());
		if (xf != null)
			ourTransform.concatenate(xf);
		ourTransform.translate(x, y);

		AffineTransform m = font.getTransform();
		if (m != null) {
			ourTransform.concatenate(m);
		}
		font.getDescriptor().writeString(resourceNames, cs, str, font.getSize2D(),
				level, ourTransform, useFills);

		if (isSimulating) {
			cs.setTextRenderMode(saveLevel);
		}

		markContentChanged();
	}

	/**
	 * Writes a string of text into the page content stream. <br>
	 * <br>
	 * If the font has no resource on the page, the text is drawn as an outline.
	 * Otherwise the text is encoded for the font; runs that cannot be encoded, and
	 * right-to-left or mixed-direction text, are drawn as outlines. Symbol and
	 * ZapfDingbats use their own encodings.
	 * 
	 * @param txt
	 *            String of text that is to be written into the page
	 * @param font
	 *            Font used to describe the characters.
	 * @param paint
	 *            Color of the text
	 * @param x
	 *            Horizontal location on the page
	 * @param y
	 *            Vertical location on the page
	 * @param xf
	 *            Transform applied to the text
	 * <br>
	 * @see Font
	 */
	public void drawTextString(String txt, Font font,
			Paint paint, double x, double y, AffineTransform xf)
					throws PDFException {

		// A form page may turn off the modify-permission check; every other page always runs it.
		if (canDrawPage(this)) {
			PermissionChecks.checkModify(document);
		}

		PageContentBuilder cs = getContentStream();
		byte[] data;

		// See if we have this font already
		String rname = getFontResourceName(font, true);
		if (rname == null) {
			// Outline font
			GlyphVector vect = font.createGlyphVector(new FontRenderContext(xf,
					true, true), txt);
			Shape sh = vect.getOutline((float) x, (float) y);
			drawShape(sh, paint, 0, 0, xf);

			markContentChanged();
			return;
		}

		AffineTransform ourTransform = new AffineTransform(getPageTransform());
		if (xf != null)
			ourTransform.concatenate(xf);
		ourTransform.translate(x, y);

		AffineTransform m = font.getTransform();
		if (m != null)
			ourTransform.concatenate(m);

		// Symbol and ZapfDingbats skip the registry encoding because they have their own encodings
		// further down.
		if (!"ZapfDingbats".equalsIgnoreCase(font.getName()) && !"Symbol".equalsIgnoreCase(font.getName())) {
			data = WinAnsiEncoding.getInstance().encode(txt, true);

			if (data != null) {
				cs.applyPaint(paint, this);

				EmbeddedFont.writeText(cs, font.getSize2D(), rname, cs.getTextRenderMode(), ourTransform, data, false);

				markContentChanged();
				return;
			}

			FontRenderContext frc = new FontRenderContext(xf, true, true);

			// See if any parts need to be outlined
			Bidi bidi = new Bidi(txt, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
			// Right-to-left or mixed text is always drawn as outlines. In mixed text, each run is
			// laid out on its own and x moves forward by the run's logical width.
			if (bidi.isMixed() || bidi.isRightToLeft()) {
				if (!bidi.isRightToLeft()) {
					int count = bidi.getRunCount();
					for (int i = 0; i < count; i++) {
						int runSt = bidi.getRunStart(i);
						int runEnd = bidi.getRunLimit(i);
						int mode = 0;

						if (bidi.getRunLevel(i) == 1)
							mode = 1;
						GlyphVector gv = font.layoutGlyphVector(frc, txt
								.toCharArray(), runSt, runEnd, mode);
						Shape sh = gv.getOutline((float) x, (float) y);
						drawShape(sh, paint, 0, 0, xf);

						x += gv.getLogicalBounds().getWidth();
					}
				} else {
					GlyphVector gv = font.layoutGlyphVector(frc, txt
							.toCharArray(), 0, txt.length(),
							Font.LAYOUT_RIGHT_TO_LEFT);
					Shape sh = gv.getOutline((float) x, (float) y);
					drawShape(sh, paint, 0, 0, xf);
					x += gv.getLogicalBounds().getWidth();
				}

			} else {
				int glyphLoc = 0;

				// Each run the registry can encode is written as text; the others are drawn as
				// outlines. x and the text matrix both move forward, so the runs follow each
				// other. This relies on each run having one byte per char of the string.
				Vector<EncodedRun> runs = WinAnsiEncoding.getInstance().splitRuns(txt);
				for (int i = 0; i < runs.size(); i++) {
					EncodedRun run = runs.get(i);
					if (run.getKind() == 0) {
						cs.applyPaint(paint, this);

						EmbeddedFont.writeText(cs, font.getSize2D(), rname, cs.getTextRenderMode(), ourTransform, run.getBytes(), false);
						double advance = font.getStringBounds(txt.substring(glyphLoc, glyphLoc + run.getBytes().length),
								frc).getWidth();
						x += advance;
						ourTransform.translate(advance, 0);

						glyphLoc += run.getBytes().length;
					} else {
						GlyphVector gv = font.createGlyphVector(frc, txt
								.substring(glyphLoc, glyphLoc + run.getBytes().length));
						Shape sh = gv.getOutline((float) x, (float) y);

						drawShape(sh, paint, 0, 0, xf);
						double advance = gv.getLogicalBounds().getWidth();
						x += advance;
						ourTransform.translate(advance, 0);
						glyphLoc += run.getBytes().length;
					}
				}
			}

			markContentChanged();
			return;
		}

		// Text uses Symbol or ZapfDingbats Encoding
		FontEncoding encoder;
		if ("Symbol".equalsIgnoreCase(font.getName())) //$NON-NLS-1$
			encoder = new SymbolEncoding();
		else
			encoder = StandardEncoding.getInstance();

		data = encoder.encode(txt, true);
		if (data != null) {
			cs.applyPaint(paint, this);

			EmbeddedFont.writeText(cs, font.getSize2D(), rname, cs.getTextRenderMode(), ourTransform, data, true);
		} else {
			cs.applyPaint(paint, this);

			EmbeddedFont.writeText(cs, font.getSize2D(), rname, cs.getTextRenderMode(), ourTransform, PDFString.stringToBytes(txt), true);
		}

		markContentChanged();
	}

	/**
	 * Writes a filled path into the page content stream
	 * 
	 * @param sh
	 *            Shape that describes a path
	 *            <p>
	 * @param paint
	 *            Color of the shape
	 *            <p>
	 * @param x
	 *            Horizontal location on the page
	 *            <p>
	 * @param y
	 *            Vertical location on the page
	 *            <p>
	 * @param xf
	 *            Transform that is applied to the shape
	 *            <p>
	 * <p>
	 */
	public void drawShape(Shape sh, Paint paint, double x, double y,
			AffineTransform xf) {
		try {
			PageContentBuilder cs = getContentStream();
			cs.setFillPaint(paint, this);

			AffineTransform ourTransform = new AffineTransform(
					getPageTransform());
			if (xf != null)
				ourTransform.concatenate(xf);

			// RuntimeExceptions are thrown because the signature does not declare PDFException.
			cs.appendPath(sh.getPathIterator(ourTransform), x, y, "f"); //$NON-NLS-1$

			markContentChanged();
		} catch (PDFException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	@Override
	public Vector<TextPosition> findText(String searchText, boolean matchCase, boolean wholeWords)
			throws PDFException {
		return super.findText(searchText, matchCase, wholeWords);
	}

	/*
	 * Get all TextPosition objects between the starting and ending points
	 */
	@Override
	public TextSelection getTextWithCursors(Point2D startPt, Point2D endPt)
			throws PDFException {
		return super.getTextWithCursors(startPt, endPt);
	}

	/*
	 * Return all text positions that intersect the given area
	 */
	@Override
	public TextSelection getTextInArea(Rectangle2D area)
			throws PDFException {
		return super.getTextInArea(area);
	}

	/**
	 * Get an object that can paint the given annotation on this page.
	 * 
	 * @return Object suitable for passing to the paint call of a graphics
	 *         object. A null return value indicates the annotation is not
	 *         selectable.
	 */
	public Object createAnnotationCommand(Annotation ann) throws PDFException {
		PermissionChecks.checkModify(document);

		getAnnotations();
		// Only annotations on this page are accepted. Non-selectable ones return null.
		if (annotations == null || annotations.indexOf(ann) < 0)
			// Refuse if the annotation is not associated with this page.
			throw new PDFException("Invalid annotation reference");

		if (!((BaseAnnotation) ann).isSelectable())
			return null;

		// Create a list to hold the annotations
		Vector<BaseAnnotation> v = new Vector<BaseAnnotation>();

		v.add((BaseAnnotation) ann);

		AnnotationPainter command = new AnnotationPainter(v,
				document, resourceNames, this);
		command.prepare();
		return command;
	}

	/*
	 * Get a collection of paint commands that makes up all the annotations on this page.
	 * These can be used to draw the annotation to the graphics output.
	 */
	public Object createPrintCommand(boolean bAllAnnotations) throws PDFException {
		Vector<Object> annoCommands = new Vector<Object>();

		Vector<Annotation> anns = getAnnotations();

		// Returns null when there are no annotations. Otherwise it returns a one-element list,
		// even when the filter leaves nothing to paint.
		if (anns.isEmpty())
			return null;

		// Collect the annotations that should be painted
		Vector<BaseAnnotation> normalList = new Vector<BaseAnnotation>();
		for (Iterator<Annotation> it = anns.iterator(); it.hasNext();) {
			BaseAnnotation ba = (BaseAnnotation) it.next();

			// Ignore any annotation that is not selectable or if it is
			// hidden
			if (!ba.isSelectable() || ba.isHidden()) {
				continue; // Ignore this annotation
			}

			// If this is a normal print request, ignore annotations not flagged to print
			if (!bAllAnnotations && !ba.isPrintable())
				continue;

			normalList.add(ba);
		}

		// Create a command for this normal list
		AnnotationPainter command = new AnnotationPainter(normalList,
				document, resourceNames, this);
		command.prepare();
		annoCommands.add(command);

		return annoCommands;
	}

	void removeAnnotations(List<BaseAnnotation> anns) throws PDFException {
		PermissionChecks.checkAnnotations(
				document);

		getAnnotations();
		List<BaseAnnotation> removed = new Vector<BaseAnnotation> ();
		for (int i = 0; i < anns.size(); i++) {
			BaseAnnotation ann = anns.get(i);

			// The same types are kept as in removeNonMarkupAnnotations, but here only the given
			// list is processed.
			if (ann instanceof FormWidget || ann instanceof OverlayTextAnnotation ||
					ann instanceof BorderAnnotation ||
					ann instanceof FileAttachmentAnnotation || ann instanceof SoundAnnotation) {
				// Keep these types
				continue;
			} else {
				// Remove this instance from the tree
				removeAnnotationEntry(ann);
				// Remove the instance from the list of annotations attached to this page
				annotations.remove(ann);
				// If this object has a popup annotation, remove it
				if (ann.getPopup() != null)
					removeDictEntry(ann.getPopup().getDictionary());
				removed.add(ann);
			}
		}
		
		if (removed.size() > 0) {
			//notify the document that we removed annotations
			fireEvent(new DocumentEvent(document, 9,
					document.indexOfPage(this), removed));
		}
	}

	public void drawWidget(Widget widget) throws PDFException {
		getAnnotations();

		// Disable firing events for this operation
		setEventsEnabled(false);

		// A hidden widget is not drawn but is still removed.
		if (!widget.isHidden()) {
			FormWidget formWidget = (FormWidget) widget;

			// Restore the GraphicsState in case an unbalanced state was left
			// behind
			ensureBalancedState();

			if (widget instanceof ButtonAnnotation)
				WidgetHelper.updateWidget(document.getObjectWriter(),
						formWidget, document);

			// Draw to the page
			formWidget.prepareFormXObject(getDocument(), getPageDictionary(),
					resourceNames, getContentList());
		}

		// Events are re-enabled before removeAnnotation, so the removal event is still fired.
		flushContents();

		// Enable firing events for this operation
		setEventsEnabled(true);

		// Remove the now flattened widget
		removeAnnotation(widget);
	}

	/*
	 * Get the document this page belongs to.
	 */
	public PdfResources getDocument() {
		return document;
	}

	public BufferedImage toImage() throws PDFException {
		return renderImage(72);
	}

	/**
	 * Render the PDF page into a BufferedImage with the pixels using the given
	 * ColorSpace
	 * 
	 * @param dpi
	 *            desired DPI of the output image
	 * @param colorSpace
	 *            color space of the output image pixels
	 * @return the rendered BufferedImage
	 * @throws PDFException
	 */
	public BufferedImage renderImageInSpace(int dpi, ColorSpace colorSpace)
			throws PDFException {
		return renderImageWithAntiAlias(dpi, colorSpace, false);
	}

	/**
	 * Render the PDF page into a BufferedImage with the pixels using the given
	 * ColorSpace
	 * 
	 * @param dpi
	 *            desired DPI of the output image
	 * @param colorSpace
	 *            color space of the output image pixels
	 * @param bAntiAlias
	 *            flag to turn antialiasing on
	 * @return the rendered BufferedImage
	 * @throws PDFException
	 */
	public BufferedImage renderImageWithAntiAlias(int dpi, ColorSpace colorSpace, boolean bAntiAlias)
			throws PDFException {
		TransformedPoint xinfo = PdfUtil
				.computeViewTransform(Math.toRadians(getPageRotation()),
						(dpi / 72d),
						getDisplayWidth(),
						getDisplayHeight());

		// The size is rounded down to whole pixels, with a minimum of 1, so very small pages still
		// give a valid raster.
		int width = (int) Math.abs(xinfo.point.getX());
		if (width == 0)
			width = 1;
		int height = (int) Math.abs(xinfo.point.getY());
		if (height == 0)
			height = 1;

		// Create the target colorspace with alpha
		ComponentColorModel colorModel = new ComponentColorModel(colorSpace,
				true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		WritableRaster outRast = colorModel.createCompatibleWritableRaster(
				width, height);
		BufferedImage image = new BufferedImage(colorModel, outRast, false,
				null);

		GraphicsWrapper g2 = new GraphicsWrapper(image);

		// Fill the image with the background color
		g2.graphics.setComposite(AlphaComposite.Src);
		g2.graphics.setColor(backgroundColor);
		g2.graphics.fillRect(0, 0, width, height);

		g2.graphics.setComposite(AlphaComposite.SrcOver);

		// Set a device clip
		g2.graphics.clipRect(0, 0, width, height);

		// Transform the device space into the PDF space
		g2.graphics.transform(xinfo.transform);

		// Translate anything above the crop box off the image
		g2.graphics.translate(-getDisplayX(), -getDisplayY());

		// Set the anti-alasing for the graphics, if specified
		if (bAntiAlias)
			g2.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Start a new record of the errors met while the page is drawn
		PrintLogger.start();

		// Paint the content on the page
		drawAllContent(g2);

		drawContentLayers(g2, false, PDFRenderHints.isRenderComments(), true);

		/*
		 * If there is a watermark associated with the document, paint it over the page
		 */
		if (pdfDocument.getWatermark() != null) {
			Graphics2D wmg = (Graphics2D) g2.graphics.create(); // Get a context
																// for the
																// watermark
			wmg.transform(PdfUtil.getRenderTransform(this));
			pdfDocument.getWatermark().drawWatermark(wmg, 0,
					getPageIndex(),
					(int) PdfUtil.getOffsetX(this),
					(int) PdfUtil.getOffsetY(this));
		}

		// Remove the clip
		g2.graphics.setClip(null);

		// Reset the transform to identity
		g2.graphics.setTransform(GraphicsWrapper.identity);

		/*
		 * Fill any uncovered areas with white
		 */
		g2.graphics.setComposite(AlphaComposite.DstOver);
		g2.graphics.setColor(Color.white);
		g2.graphics.fillRect(0, 0, width, height);

		g2.graphics.dispose();

		PrintLogger.log("Error getting image for page.");

		return image; // Return the image
	}

	/**
	 * Renders the PDF page to a BufferedImage and then converts the rendered
	 * graphic if necessary
	 * 
	 * @param dpi
	 *            desired DPI of the output image
	 * @return the rendered BufferedImage
	 * @throws PDFException
	 */
	public BufferedImage renderImage(int dpi) throws PDFException {
		TransformedPoint xinfo = PdfUtil
				.computeViewTransform(
						Math.toRadians(getPageRotation()),
						(dpi / 72d),
						getDisplayWidth(),
						getDisplayHeight());

		int width = (int) Math.abs(xinfo.point.getX());
		if (width == 0)
			width = 1;
		int height = (int) Math.abs(xinfo.point.getY());
		if (height == 0)
			height = 1;

		// The pixel count overflowed
		if (dpi > 0 && width > 0 && height > 0 && width * height < 0) {
			throw new PDFException(MessageFormat.format(Messages.instance.getString("DimensionsTooLarge"),
					Integer.valueOf(width), Integer.valueOf(height)));
		}

		// Create an intermediate image with an alpha channel
		BufferedImage intermediate = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);

		// Render the page to the image
		renderInto(new GraphicsWrapper(intermediate), width, height, transparentColor, xinfo);

		// Return the image, converted if necessary
		return ImageUtil.toCompatibleImage(intermediate);
	}

	/**
	 * Gets a PDF page rendered into a buffered image.
	 * 
	 * @param dpi
	 *            points per inch of the page image
	 * <br>
	 * @return Page image as a buffered image of type RGB.
	 * <br>
	 * @see BufferedImage
	 */
	private BufferedImage renderBmpImage(int dpi) throws PDFException {
		// Create the target sRGB color model without alpha
		int[] bits = new int[] { 8, 8, 8 };
		ComponentColorModel colorModel = new ComponentColorModel(ColorSpace
				.getInstance(ColorSpace.CS_sRGB), bits, false, false,
				Transparency.BITMASK, DataBuffer.TYPE_BYTE);

		TransformedPoint xinfo = PdfUtil
				.computeViewTransform(Math.toRadians(getPageRotation()),
						(dpi / 72d),
						getDisplayWidth(),
						getDisplayHeight());

		int width = (int) Math.abs(xinfo.point.getX());
		if (width == 0)
			width = 1;
		int height = (int) Math.abs(xinfo.point.getY());
		if (height == 0)
			height = 1;

		// Create an interleaved byte raster of the width and height
		byte[] data = new byte[width * height * 3];
		DataBufferByte dataBuffer = new DataBufferByte(data, data.length);

		WritableRaster outRast = Raster.createInterleavedRaster(dataBuffer,
				width, height, 3 * width, 3, new int[] { 0, 1, 2 }, null);
		BufferedImage image = new BufferedImage(colorModel, outRast, false,
				null);

		renderInto(new GraphicsWrapper(image), width, height, whiteColor, xinfo);

		return image; // Return the image
	}

	private void renderInto(GraphicsWrapper g2, int width, int height, Color fillColor,
			TransformedPoint xinfo) throws PDFException {
		// Clear the image area to the appropriate background color
		g2.graphics.setComposite(AlphaComposite.Src);
		g2.graphics.setColor(fillColor);
		g2.graphics.fillRect(0, 0, width, height);

		g2.graphics.setComposite(AlphaComposite.SrcOver);

		// Set a device clip
		g2.graphics.clipRect(0, 0, width, height);

		// Transform the device space into the PDF space
		g2.graphics.transform(xinfo.transform);

		// Translate anything above the crop box off the image
		g2.graphics.translate(-getDisplayX(), -getDisplayY());

		// Start a new record of the errors met while the page is drawn
		PrintLogger.start();

		// Paint the content on the page
		drawAllContent(g2);

		drawContentLayers(g2, false, PDFRenderHints.isRenderComments(), true);

		/*
		 * If there is a watermark associated with the document, paint it over the page
		 */
		if (pdfDocument.getWatermark() != null) {
			Graphics2D wmg = (Graphics2D) g2.graphics.create(); // Get a context
																// for the
																// watermark
			wmg.transform(PdfUtil.getRenderTransform(this));
			pdfDocument.getWatermark().drawWatermark(wmg, 0,
					getPageIndex(),
					(int) PdfUtil.getOffsetX(this),
					(int) PdfUtil.getOffsetY(this));
		}

		// Release the graphics context
		g2.graphics.dispose();

		PrintLogger.log("Error getting image for page.");
	}

	/**
	 * Render the PDF page to a BufferedImage using the gray colorspace
	 * 
	 * @param dpi
	 *            desired DPI of the output image
	 * @return the rendered BufferedImage
	 * @throws PDFException
	 */
	public BufferedImage renderGrayImage(int dpi) throws PDFException {
		return renderImageWithAntiAlias(dpi, ColorSpace
				.getInstance(ColorSpace.CS_GRAY), false);
	}

	/**
	 * Gets the index of the given PdfPage in the source document
	 * 
	 * @return index of the page
	 */
	@Override
	public int getPageIndex() {
		return document.indexOfPage(this);
	}

	/*
	 * Get the label for the PDF page
	 */
	@Override
	public String getPageLabel() throws PDFException {
		return super.getPageLabel();
	}

	/**
	 * Returns the height of the media box, in points.
	 * 
	 * @return the height of the media box, in points.
	 */
	public double getDisplayHeightValue() {
		return (float) mediaBox.getHeight();
	}

	/**
	 * Returns the width of the media box, in points.
	 * 
	 * @return the width of the media box, in points.
	 */
	public double getDisplayWidthValue() {
		return (float) mediaBox.getWidth();
	}

	public BufferedImage renderRegion(Rectangle2D region, int dpi)
			throws PDFException {
		// The region is in 72-dpi page units. Example: a 100x50 region at 144 dpi becomes a
		// 200x100 image.
		double scale = dpi / 72d;
		int wd = (int) Math.ceil(region.getWidth() * scale);
		if (wd == 0)
			wd = 1;

		int ht = (int) Math.ceil(region.getHeight() * scale);
		if (ht == 0)
			ht = 1;

		BufferedImage image = new BufferedImage(wd, ht,
				BufferedImage.TYPE_INT_ARGB);
		GraphicsWrapper g2 = new GraphicsWrapper(image);

		// Fill the image transparent
		g2.graphics.setColor(new Color(255, 255, 255, 0));
		g2.graphics.fillRect(0, 0, wd, ht);

		// Set a device clip
		g2.graphics.clipRect(0, 0, wd, ht);

		// Scale to the requested resolution
		g2.graphics.scale(scale, scale);

		// Shift the origin
		g2.graphics.translate(-region.getX(), -region.getY());

		TransformedPoint xinfo = PdfUtil.computeRotationTransform(Math.toRadians(getPageRotation()),
				getDisplayWidth(), getDisplayHeight());
		g2.graphics.transform(xinfo.transform);

		// Translate anything above the crop box off the image
		g2.graphics.translate(-getDisplayX(), -getDisplayY());

		// Start a new record of the errors met while the page is drawn
		PrintLogger.start();

		// Paint the content on the page
		drawAllContent(g2);

		drawContentLayers(g2, false, PDFRenderHints.isRenderComments(), true);

		/*
		 * If there is a watermark associated with the document, paint it over the page
		 */
		if (pdfDocument.getWatermark() != null) {
			Graphics2D wmg = (Graphics2D) g2.graphics.create(); // Get a context
																// for the
																// watermark
			wmg.transform(PdfUtil.getRenderTransform(this));
			pdfDocument.getWatermark().drawWatermark(wmg, 0,
					getPageIndex(),
					(int) PdfUtil.getOffsetX(this),
					(int) PdfUtil.getOffsetY(this));
		}

		// Release the graphics context
		g2.graphics.dispose();

		PrintLogger.log("Error getting image for page.");

		return ImageUtil.toCompatibleImage(image);
	}

	/**
	 * Clears the cached image and fires a page-changed event (type 1).
	 */
	protected void markContentChanged() {
		// Clear the cached image
		imageCache = new SoftReference<>(null);
		// Notify the document that the page has been changed; a form drawn as a page (PdfFormPage)
		// is no page of the document, and the page it is drawn on tells of the change
		int index = document.indexOfPage(this);
		if (index >= 0)
			fireEvent(new DocumentEvent(document, 1, index, null));
	}

	/**
	 * Checks if a page is blank. A page is considered to be blank if it has no contents or
	 * if its content list holds no drawing command.
	 * @return true if the page is blank or false if the page is not blank
	 * @throws PDFException 
	 */
	public boolean isBlankPage() throws PDFException {
		// The page is blank when it has no content list or when no command in it is a drawing
		// element.
		List<ContentCommand> contents = getContentList();

		if (contents == null) {
			return true;
		}

		for (int i = 0; i < contents.size(); i++) {
			if (contents.get(i) instanceof DrawingCommand) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Unlike drawPageNamed, the Do call goes into a separate stream inserted at index 0, so the
	 * imported page is painted underneath the existing content.
	 */
	public void drawPageAsXObject(PdfPage sourcePage, double x, double y, double scale_x,
			double scale_y, Layer layer) throws PDFException {
		// Get the source page contents
		PdfArray content = sourcePage.getContentsArray();
		if (content == null || content.size() <= 0)
			return; // Nothing to do

		// Check the layer
		if (layer != null && !hasLayer(layer)) {
			throw new IllegalArgumentException("Invalid layer: Layer is not from target document"); //$NON-NLS-1$
		}

		// Map resources
		Hashtable<String, Hashtable<String, String>> mappings = mapResources(
				sourcePage.pageDictionary, null);

		// Set up a new graphics state
		PageContentBuilder content_stream = new PageContentBuilder();

		// Set up a form page to draw the source contents into
		PdfPage form = new PdfFormPage(document, this, sourcePage
				.getMediaBox());

		PdfDictionary form_dict = form.getPageDictionary();

		// Set layer, if any
		if (layer != null)
			form_dict.put("OC", ((OptionalContentLayer) layer).getPdfObject());

		// Create an xobject form reference for this content
		PDFReference formRef = document.getObjectWriter().addObject(form_dict);
		String formName = resourceNames.nameForm(pageDictionary, formRef);

		// Draw the form
		String form_paint = "/" + formName + " Do\n"; //$NON-NLS-1$ //$NON-NLS-2$

		content_stream.appendString(form_paint);

		// Set transform to the approriate bounding box within the object
		AffineTransform form_xform = computeMatrix(this, sourcePage, x, y, scale_x, scale_y);
		form_dict.put("Matrix", RectUtil.toPdfArray(form_xform));

		// Write the source content into the form
		writeContentArray(content, form.getContentStream(), mappings);

		// Add the reference to the beginning of this pages content array
		PDFReference streamRef = document.getObjectWriter()
				.addObject(content_stream);

		PdfArray array = getOrCreateContents();
		array.add(0, streamRef);
	}

	/**
	 * If the given annotation is on this page then it is removed and the page is marked modified.
	 * If the annotation is not on this page an exception is thrown.
	 * @param ann PDF annotation to be removed from this page intance.
	 * @throws PDFException 
	 */
	public void removeAnnotation(Annotation ann) throws PDFException {
		PermissionChecks.checkAnnotations(
				document);

		BaseAnnotation ba = (BaseAnnotation) ann;
		getAnnotations();

		// If this annotation is from this page, it can be removed
		if (annotations.indexOf(ann) >= 0) {
			// Remove this instance
			removeAnnotationEntry(ba);
			annotations.remove(ann);
			// If this object has a popup annotation, remove it
			if (ba.getPopup() != null)
				removeDictEntry(ba.getPopup().getDictionary());

			// Remove replies that are notes with a parent reference
			if (ba.getRepliesByType() != null) {
				for (String replyType : ba.getRepliesByType().keySet()) {
					Vector replies = ba.getRepliesOfType(replyType);
					for (int i = 0; i < replies.size(); i++) {
						BaseAnnotation gann = (BaseAnnotation) replies.get(i);
						if (gann instanceof NoteAnnotation
								&& ((NoteAnnotation) gann).hasInReplyTo())
							removeAnnotation(gann);
					}
				}
			}

			// If this annotation is an AcroForm widget, remove the
			// annotation from its form field
			if (ann instanceof FormWidget && getDocument().getAcroForm() != null) {
				AbstractFormField field = (AbstractFormField) ((FormWidget) ann).getField();
				field.detachWidget((FormWidget) ann);
			}

			// Some changes should cause the document to be marked modified
			if (ba instanceof RubberStampAnnotation || ba instanceof FileAttachmentAnnotation)
				getDocument().markChanged();

			//notify the document that we removed an annotation (9, as for the removal of several)
			fireEvent(new DocumentEvent(document, 9,
					getPageIndex(), Collections.singletonList(ann)));
		} else
			throw new PDFException("Invalid annotation reference");
	}

	public void writePng(OutputStream os, int dpi)
			throws PDFException, IOException {
		PermissionChecks.checkImageExport(document);

		// The smoothing hint is global. It is restored after rendering but is not restored if
		// rendering throws.
		boolean bOldImageSmoothOperations = PDFRenderHints.getImageSmoothReduction();

		PDFRenderHints.setImageSmoothReduction(true);

		BufferedImage image = renderImage(dpi);

		PDFRenderHints.setImageSmoothReduction(bOldImageSmoothOperations);

		PngWriter.write(os, image, dpi, dpi);
	}

	public void writeJpeg(OutputStream os, int dpi, float quality)
			throws IOException, PDFException {
		PermissionChecks.checkImageExport(document);

		boolean bOldImageSmoothOperations = PDFRenderHints.getImageSmoothReduction();

		PDFRenderHints.setImageSmoothReduction(true);

		BufferedImage image = renderImage(dpi);

		PDFRenderHints.setImageSmoothReduction(bOldImageSmoothOperations);

		JpegWriter.write(os, image, dpi, dpi, quality);
		os.flush();
	}

	public void writeBmp(OutputStream os, int dpi, float quality)
			throws IOException, PDFException {
		PermissionChecks.checkImageExport(document);

		boolean bOldImageSmoothOperations = PDFRenderHints.getImageSmoothReduction();

		PDFRenderHints.setImageSmoothReduction(true);

		BufferedImage image = renderBmpImage(dpi);

		PDFRenderHints.setImageSmoothReduction(bOldImageSmoothOperations);

		JpxWriter.write(os, image, dpi, dpi, quality);
		os.flush();
	}

	public void writeTiffRaster(OutputStream os, int dpi)
			throws PDFException, IOException {
		PermissionChecks.checkImageExport(document);

		boolean bOldImageSmoothOperations = PDFRenderHints.getImageSmoothReduction();

		PDFRenderHints.setImageSmoothReduction(true);

		BufferedImage image = renderImage(dpi);

		PDFRenderHints.setImageSmoothReduction(bOldImageSmoothOperations);

		TiffRasterWriter.write(os, image, dpi, dpi);
		os.flush();
	}

	/*
	 * Create The TIFF
	 */
	public void writeTiffWithDpi(OutputStream os, double dpi, String tag)
			throws IOException, PDFException {
		writeTiff(os, new TIFFOptions((int)dpi, tag));
	}

	/*
	 * Create The TIFF
	 */
	public void writeTiff(OutputStream os, TIFFOptions options)
			throws IOException, PDFException {
		PermissionChecks.checkImageExport(document);

		boolean bOldImageSmoothOperations = PDFRenderHints.getImageSmoothReduction();

		PDFRenderHints.setImageSmoothReduction(true);

		// Here the hint is restored only after the TIFF has been written.
		TiffWriter.write(os, renderImage(options.getDPI()), options);

		PDFRenderHints.setImageSmoothReduction(bOldImageSmoothOperations);
	}

	public void setArtBox(Rectangle2D newbox) {
		PdfArray newboxValue = RectUtil.toPdfRect(newbox);
		pageDictionary.put("ArtBox", newboxValue); //$NON-NLS-1$
		fireEvent(new DocumentEvent(document, 7,
				document.indexOfPage(this), null));
	}

	public void setBleedBox(Rectangle2D newbox) {
		PdfArray newboxValue = RectUtil.toPdfRect(newbox);
		pageDictionary.put("BleedBox", newboxValue); //$NON-NLS-1$
		fireEvent(new DocumentEvent(document, 7,
				document.indexOfPage(this), null));
	}

	/**
	 * The clip is only rewritten when the region actually changes. An empty region becomes a
	 * zero-size clip rectangle, which hides everything drawn after it.
	 */
	public void setClipArea(Area clipRgn) throws PDFException {
		PageContentBuilder cs = getContentStream();

		// If the requested clip is null, reset the clip. Otherwise replace the
		// current clip if it differs from the requested one.
		if (clipRgn == null) {
			cs.resetState();
			cs.clipArea = null;
		} else if (!clipRgn.equals(cs.clipArea)) {
			//flush the current clip region
			cs.resetState();

			//if the new clip region is empty, produce a region with no area
			if (clipRgn.isEmpty()) {
				cs.appendString("0 0 0 0 re\nW n\n");
			} else {
				// Create a clip from the path iterator
				cs.appendPath(clipRgn.getPathIterator(getPageTransform()), 0,
						0, "W n"); //$NON-NLS-1$
			}

			// Store the clip region
			cs.clipArea = clipRgn;
		}
	}

	/**
	 * Annotations are loaded here if needed, so that each one takes the new page height.
	 */
	public void setCropBox(Rectangle2D newbox) throws PDFException {
		PdfArray newboxValue = RectUtil.toPdfRect(newbox);
		pageDictionary.put("CropBox", newboxValue);
		cropBox = (Rectangle2D) newbox.clone();

		//if the annotations have not yet been loaded, then do so now so
		//we can update their heights
		if (annotations == null) {
			annotations = getAnnotationsList();
		}

		//if there are annotations, then update the page heights
		if (annotations != null) {
			double pgHeight = getPageHeightOffset();

			//update the height of each annotation
			for (int i = 0; i < annotations.size(); i++) {
				//get a handle to this annotation
				BaseAnnotation ann = (BaseAnnotation) annotations.get(i);
				//update the page height for this annotation
				ann.setPageHeight(pgHeight);
			}
		}

		// Notify the document that the page crop box has changed
		fireEvent(new DocumentEvent(document, 13,
				document.indexOfPage(this), null));
	}

	public void resizePage(ResizePageOptions resize) throws PDFException {
		resizePageInternal(resize, false);
	}

	/**
	 * Package-private resize that can also clip the old contents to the crop box.
	 */
	void resizePageInternal(ResizePageOptions resize, boolean clip) throws PDFException {

		PermissionChecks.checkModify(pdfDocument);

		// Write out any pending content
		flushContents();

		// Keep the old Media Box

		Rectangle2D oldMediaBox = mediaBox;

		// Set the new MediaBox, if present
		Rectangle2D newMediaBox;

		if (resize.getMediaBox() != null) {
			newMediaBox = resize.getMediaBox();
			mediaBox = (Rectangle2D) newMediaBox.clone();

			// Update the MediaBox on the Page Dictionary
			pageDictionary.put("MediaBox", RectUtil.toPdfRect(mediaBox)); //$NON-NLS-1$
		} else {
			newMediaBox = mediaBox;
		}
		/*
		 * Calculate the transformation Matrix that will be used to resize the
		 * old contents to fit the new size. Also, create the AffineTransform
		 * that will be applied to the Annotations
		 */
		double sx = 1;
		double sy = 1;
		double tx = 0;
		double ty = 0;

		// Auto-scale keeps the aspect ratio by using the smaller ratio on both axes. Example:
		// going from 612x792 to 792x612 gives min(1.294, 0.773) = 0.773.
		if (resize.isAutoScale()) {
			// Calculate the scaling factors and apply them
			sx = newMediaBox.getWidth() / oldMediaBox.getWidth();
			sy = newMediaBox.getHeight() / oldMediaBox.getHeight();

			double scale = Math.min(sx, sy);
			sx = sy = scale;
		} else {
			sx = sy = resize.getScale();
		}

		// Create an AffineTransform
		AffineTransform at = new AffineTransform(sx, 0, 0, sy, tx, ty);

		// Calculate the Offsets
		if (resize.isCenter()) {
			// Convert oldMediaBox into the new scale
			Rectangle2D r2d = at.createTransformedShape(oldMediaBox).getBounds2D();

			// Determine the x and y translations needed to center the page
			tx = (newMediaBox.getWidth() - r2d.getWidth()) / 2;
			ty = (newMediaBox.getHeight() - r2d.getHeight()) / 2;
		}

		// Explicit offsets apply only when neither centring nor auto-scale is set.
		if (!resize.isCenter() && !resize.isAutoScale()) {
			tx += resize.getXOffset();
			ty += resize.getYOffset();
		}

		// Apply the translations
		at = new AffineTransform(sx, 0, 0, sy, tx, ty);
		// Rotate the transform around the crop box center
		at.rotate(resize.getRotation(), getCropBox().getX() + getCropBox().getWidth() / 2,
					getCropBox().getY() + getCropBox().getHeight() / 2);

		/*
		 * Transform the existing PageObjects. Create a transformation
		 * instruction and write it to the beginning of the array.
		 */
		if (!at.isIdentity()) {
			// Get the contents array
			PdfArray array = getOrCreateContents();

			// Create a save state operator
			ContentStream state = new ContentStream();
			state.saveState();
			if (clip) {
				Rectangle2D crop = getCropBox();
				state.writeOperator("re", new double[] { crop.getX(), crop.getY(), crop.getWidth(), crop.getHeight() }); //$NON-NLS-1$
				state.appendOperator("W n"); //$NON-NLS-1$
			}
			state.concatenate(at);

			// Write the operator into the content stream, first position in the
			// array
			PDFReference stateRef = document.getObjectWriter().addObject(state);
			array.add(0, stateRef);
			// Create a restore state operator
			ContentStream restore = new ContentStream();
			restore.restoreState();
			array.add(document.getObjectWriter().addObject(restore));
		}

		/*
		 * Adjust the annotations
		 */
		if (annotations != null) {
			// Annotations use the same scale and x shift, but the y shift is negated for their own
			// coordinate convention.
			AffineTransform resize_at = new AffineTransform(sx, 0, 0, sy, tx, -ty);
			for (Iterator<Annotation> it = annotations.iterator(); it.hasNext();) {
				BaseAnnotation anno = (BaseAnnotation) it.next();
				anno.applyTransform(resize_at, getPageHeightOffset());
			}
		}

		// Scale the CropBox
		if (resize.isFitToMedia()) {
			cropBox.setFrame(newMediaBox);
			pageDictionary.put("CropBox", RectUtil.toPdfRect(newMediaBox)); //$NON-NLS-1$
		} else if (resize.isAutoScale()) {
			cropBox = at.createTransformedShape(cropBox).getBounds2D();

			pageDictionary.put("CropBox", RectUtil.toPdfRect(cropBox)); //$NON-NLS-1$

		} else {
			// Without fit-to-media or auto-scale, the crop box keeps its margins relative to the
			// media box.
			double x = newMediaBox.getX() + cropBox.getX() - oldMediaBox.getX();
			double y = newMediaBox.getY() + cropBox.getY() - oldMediaBox.getY();
			double width = newMediaBox.getMaxX() - (oldMediaBox.getMaxX() - cropBox.getMaxX());
			double height = newMediaBox.getMaxY() - (oldMediaBox.getMaxY() - cropBox.getMaxY());
			cropBox = new Rectangle2D.Double(x, y, width - x, height - y);
			pageDictionary.put("CropBox", RectUtil.toPdfRect(cropBox)); //$NON-NLS-1$
		}

		// Notify the document that the page has been changed
		markContentChanged();

		// Notify the document that the page crop box has changed
		fireEvent(new DocumentEvent(document, 13,
				document.indexOfPage(this), null));
	}

	public void setRotation(int degree) throws PDFException {
		document.invalidatePages(document);
		applyRotation(degree);
	}

	protected void applyRotation(int degree) {
		rotation = degree;
		pageDictionary.put("Rotate", new PdfNumber(degree));
		flushCache();
		fireEvent(new DocumentEvent(document, 13,
				document.indexOfPage(this), null));
	}

	public void setTrimBox(Rectangle2D newbox) {
		PdfArray newboxValue = RectUtil.toPdfRect(newbox);
		pageDictionary.put("TrimBox", newboxValue); //$NON-NLS-1$
		fireEvent(new DocumentEvent(document, 7,
				document.indexOfPage(this), null));
	}

	/**
	 * Despite the name, this sets the stroke paint and strokes the path with S; it does not fill.
	 */
	public void fillShape(Shape sh, Paint paint, double x, double y,
			AffineTransform xf) {
		try {
			PageContentBuilder cs = getContentStream();
			cs.setStrokePaint(paint, this);

			AffineTransform ourTransform = new AffineTransform(
					getPageTransform());

			if (xf != null)
				ourTransform.concatenate(xf);

			cs.appendPath(sh.getPathIterator(ourTransform), x, y, "S"); //$NON-NLS-1$

			markContentChanged();
		} catch (PDFException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * Returns the resource name for the given paint object to be used in the
	 * shading operator.
	 * 
	 * @throws PDFException
	 */
	public String getGradientPatternName(GradientPaint paint)
			throws PDFException {
		// Gradient patterns are reused when the paint matches, so each distinct gradient is
		// written only once per page.
		GradientPattern pat = null;

		// Check if a pattern is already existing for the paint
		if (patterns != null) {
			for (int i = 0; i < patterns.size(); i++) {
				GradientPattern testpat = patterns.get(i);

				if (GradientPattern.matches(paint, testpat.getPaint())) {
					pat = testpat;
					break;
				}
			}
		} else
			patterns = new Vector<GradientPattern> (); // Initialize it now that
														// we know we need one
		// Create a new pattern object if needed
		if (pat == null) {
			// Create a new pattern
			pat = new GradientPattern("GP", paint, //$NON-NLS-1$
					getPageHeightOffset());
			patterns.add(pat);

			// Write the pattern into the page's resource's
			PDFReference ref = document.getObjectWriter().addObject(pat);

			// Get the resource name for the pattern
			pat.setResourceName(resourceNames.namePattern(pageDictionary,
					ref));
		}

		return pat.getResourceName();
	}

	/**
	 * Adds a transparency group with the given parameters to the document and
	 * makes sure the page has a transparency group entry.
	 * Returns the name used to reference this group on this page. Alpha values
	 * should be in the range 0-1, inclusive.
	 * 
	 * @param fillAlpha
	 * @param strokeAlpha
	 * @param blendMode
	 * @return
	 * @throws PDFException
	 */
	public String getGroupName(double fillAlpha, double strokeAlpha,
			String blendMode) throws PDFException {
		// Using an alpha group makes the page a Transparency group in DeviceRGB. An existing Group
		// entry has S and CS overwritten.
		PDFReference ref = document.addGroup(fillAlpha, strokeAlpha, blendMode);

		String gsName = resourceNames.nameExtGState(pageDictionary, ref);

		PdfDictionary group = (PdfDictionary) pageDictionary.get("Group");
		if (group != null) {
			group.put("S", new PdfName("Transparency"));
			group.put("CS", new PdfName("DeviceRGB"));
		} else {
			group = new PdfDictionary();
			group.put("Type", new PdfName("Group"));
			group.put("S", new PdfName("Transparency"));
			group.put("CS", new PdfName("DeviceRGB"));
			pageDictionary.put("Group", group);
		}

		return gsName;
	}

	/**
	 * Missing or duplicate names are replaced before export, so that every exported annotation has
	 * a unique name. Border annotations and widgets are named but not written out.
	 */
	void exportAnnotations(XmlElement xmlParent, Integer index, Set<Annotation> filter) throws PDFException {
		if (annotations != null) {
			Vector<String> names = new Vector<String>(annotations.size());

			for (int i = 0; i < annotations.size(); i++) {
				BaseAnnotation ba = (BaseAnnotation) annotations.get(i);

				if (ba != null && (filter == null || filter.contains(ba))) {

					// Assign a fresh name when the name is missing or already used
					if (names.contains(ba.getName()) || ba.getName() == null)
						ba.setName(new String(PdfUtil.generateName()));

					names.add(ba.getName());
					if (ba instanceof BorderAnnotation || ba instanceof FormWidget)
						continue;

					ba.writeXml(xmlParent, index);
				}
			}
		}

	}

	/**
	 * Returns the resource dictionary mapping that is needed to convert a
	 * resource dictionary to be valid in the target page. Inherited resources
	 * will also be mapped onto the target.
	 * 
	 * @param sourcePageDict
	 *            dictionary whose resources need to be mapped into the target
	 *            page.
	 */
	private Hashtable<String, Hashtable<String, String>> mapResources(
			PdfDictionary sourcePageDict,
			Hashtable<PdfObject, PDFReference> objectTable) throws PDFException {
		// If we don't have a good dictionary, we are done
		if (sourcePageDict == null)
			return null;

		// Walks the source page and its Parent chain. The first Resources dictionary found becomes
		// this page's resources when it has none yet. Later ones are merged in, and any renames
		// needed are recorded in the returned mapping.
		Hashtable<String, Hashtable<String, String>> mapping = 
				new Hashtable<String, Hashtable<String, String>>();

		// Check for the target document's resources dictionary.
		PdfDictionary resourcesDict = (PdfDictionary) pageDictionary.get("Resources"); //$NON-NLS-1$
		boolean hasResources = false;

		// Cycle through the dictionary and any parents and merge their
		// resources
		PdfDictionary dict = sourcePageDict;
		while (true) {
			PdfObject ref = dict.get("Resources"); //$NON-NLS-1$
			if (ref != null && ref instanceof PdfDictionary) {
				if (resourcesDict == null) {
					// If an object table is given, it is used to share already-copied objects, so
					// importing several pages does not duplicate them.
					if (objectTable != null) {
						PDFReference sharedRef = addShared(ref, objectTable);
						pageDictionary.put("Resources", sharedRef); //$NON-NLS-1$
						resourcesDict = (PdfDictionary) sharedRef.getObject();
					} else {
						// If we don't have resources yet, then just add this one
						// in
						PDFReference dref = putReference(pageDictionary, "Resources", ref); //$NON-NLS-1$
						resourcesDict = (PdfDictionary) dref.getObject();
					}
					hasResources = true;
				} else {
					mapping.putAll(PageResources
							.mergeResources(resourcesDict, (PdfDictionary) ref));
					// Objects of another document that the merged resources use are taken in,
					// once each through the object table.
					getDocument().getObjectWriter().resolveReferences(resourcesDict,
							objectTable != null ? objectTable : new Hashtable<PdfObject, PDFReference>());
					hasResources = true;
				}
			}

			// Try for parent dictionary
			PdfObject p = dict.get("Parent");
			if (p == null || !(p instanceof PdfDictionary))
				break;

			dict = (PdfDictionary) p;
		}

		if (hasResources) {
			resourceNames.loadCategories(resourcesDict);
			return mapping;
		}

		// Returns null when no resources were found anywhere in the chain. remapStream then
		// receives a null mapping.
		return null;
	}

	/**
	 * Matching is by identity against the Annots entries. When no entry matches, the state is
	 * reported as inconsistent.
	 */
	private void removeDictEntry(PdfDictionary dict) throws PDFException {
		PdfArray array = (PdfArray) pageDictionary.get("Annots");
		if (array == null) {
			throw new PDFException("Inconsistent annotation state.");
		}

		// Find the dictionary in the page's annots array
		for (int i = 0; i < array.size(); i++) {
			if (array.get(i) == dict) {
				array.remove(i);
				return;
			}
		}

		// Shouldn't get here!
		throw new PDFException("Inconsistent annotation state.");
	}

	private void removeAnnotationEntry(BaseAnnotation ann) throws PDFException {
		PdfArray array = (PdfArray) pageDictionary.get("Annots");
		if (array == null) {
			throw new PDFException("Inconsistent annotation state.");
		}

		// Find the annotation in the page's annots array
		for (int i = 0; i < array.size(); i++) {
			if ((PdfDictionary) array.get(i) == ann.getDictionary()) {
				array.remove(i);
				return;
			}
		}

		// Shouldn't get here!
		throw new PDFException("Inconsistent annotation state.");
	}

	/**
	 * The reference obj has in this document: the one objectTable holds for it, else a new one,
	 * with the objects of another document that obj uses taken in through the same table.
	 */
	private PDFReference addShared(PdfObject obj, Hashtable<PdfObject, PDFReference> objectTable) throws PDFException {
		PDFReference ref = objectTable.get(obj);
		if (ref == null) {
			ref = getDocument().getObjectWriter().addObject(obj);
			objectTable.put(obj, ref);
			getDocument().getObjectWriter().resolveReferences(obj, objectTable);
		}
		return ref;
	}

	/**
	 * The reference of the page dictionary; a page dictionary not yet stored in the document is
	 * added to it.
	 */
	private PDFReference getPageReference() {
		PDFReference ref = pageDictionary.getReference();
		if (ref == null)
			ref = document.getObjectWriter().addObject(pageDictionary);
		return ref;
	}

	/**
	 * Adds obj to the document as a new object and its reference to array.
	 */
	PDFReference addReference(PdfArray array, PdfObject obj) {
		PDFReference ref = document.getObjectWriter().addObject(obj);
		array.add(ref);
		return ref;
	}

	/**
	 * Adds obj to the document as a new object and puts its reference under key.
	 */
	private PDFReference putReference(PdfDictionary dict, String key, PdfObject obj) {
		PDFReference ref = document.getObjectWriter().addObject(obj);
		dict.put(key, ref);
		return ref;
	}

	/**
	 * Enables or disables firing of document events, so that batch operations
	 * can fire a single event at the end.
	 * 
	 * @param enabled
	 */
	private void setEventsEnabled(boolean enabled) {
		eventsEnabled = enabled;
	}

	private void fireEvent(DocumentEvent ev) {
		if (eventsEnabled) {
			document.notify(ev);
		}
	}

	/**
	 * Always returns a Contents array. A single stream is wrapped in a new one-element array, and
	 * a missing entry gets an empty array.
	 */
	protected PdfArray getOrCreateContents() throws PDFException {
		PdfObject contents = pageDictionary.get("Contents");
		if (contents instanceof PdfArray) {
			return (PdfArray) contents;
		} else if (contents instanceof PDFStream) {
			PDFReference ref = (PDFReference) pageDictionary
					.getRaw("Contents");

			PdfArray pa = new PdfArray();
			pa.add(ref);
			pageDictionary.put("Contents", pa);
			return pa;
		} else {
			PdfArray array = new PdfArray();
			pageDictionary.put("Contents", array);
			return array;
		}
	}

	/**
	 * Unlike getOrCreateContents, this never changes the page dictionary, and it returns null when
	 * there are no contents.
	 */
	private PdfArray getContentsArray() throws PDFException {
		PdfObject contents = pageDictionary.get("Contents");
		if (contents instanceof PdfArray) {
			return (PdfArray) contents;
		} else if (contents instanceof PDFStream) {
			PdfArray pa = new PdfArray();
			pa.add(((PDFStream) contents).getReference());

			return pa;
		} else
			return null;
	}

	/**
	 * Lazily built and cached, so later changes to the crop box or rotation do not reach this
	 * transform. It maps top-down Java2D page space into PDF space: y is flipped and the origin
	 * moves to the crop box's top-left corner. Example: with a crop box of (0,0,612,792) and no
	 * rotation, the point (0,0) maps to (0,792).
	 */
	AffineTransform getPageTransform() {
		if (pageTransform == null) {
			pageTransform = new AffineTransform(1, 0, 0, -1, cropBox.getX(),
					cropBox.getY() + cropBox.getHeight());

			// For a rotated page, rotate the other way and then shift back whichever axis the
			// rotation turned negative. Example: at 90 degrees, the corner (w,h) rotates to
			// (-h,w), so the transform translates by -h in x.
			if (rotation != 0) {
				pageTransform.rotate(Math.toRadians(-rotation));

				Point2D p = new Point2D.Double(cropBox.getWidth(), cropBox
						.getHeight());
				AffineTransform at = AffineTransform
						.getRotateInstance(Math.toRadians(rotation));
				at.transform(p, p);

				if (p.getX() < 0)
					pageTransform.translate(p.getX(), 0);
				if (p.getY() < 0)
					pageTransform.translate(0, p.getY());
			}

		}

		return pageTransform;
	}

	private AnnotationHelper getAnnotationHelper() {
		if (annotationHelper == null)
			annotationHelper = new AnnotationHelper(this);

		return annotationHelper;
	}

	String getFontResourceName(Font font, boolean writeFont)
			throws PDFException {

		// Get the document's reference for this font
		PDFReference fontRef = document.getResourceManager().getFontManager()
				.getFontReference(font, writeFont, document.getFontKey());

		if (fontRef != null) {
			return resourceNames.nameFont(pageDictionary, fontRef);
		}
		return null;
	}

	private ImageInfo registerImage(Image image, ImageCompression iic)
			throws PDFException {

		PDFReference imageRef = document.addImage(image, iic);

		String id = resourceNames.nameImage(pageDictionary, imageRef);

		ImageXObject io = (ImageXObject) imageRef.getObject();

		ImageInfo ii = new ImageInfo();
		ii.name = id;
		ii.width = PdfUtil.toInt(io.get("Width"));
		ii.height = PdfUtil.toInt(io.get("Height"));
		ii.reference = imageRef;

		return ii;
	}

	protected void registerWidget(Vector<Annotation> newAnnotations, FormWidget fw) {
		// Associate the annotation helper with the widget
		fw.setFlattener(getAnnotationHelper());

		// Add the Annotation to the Vector of annotations
		newAnnotations.add(fw);
	}

	protected AcroFormImpl getAcroFormObject() throws PDFException {
		return document.createAcroForm();
	}

	/**
	 * Built on first use. Any content already on the page is wrapped in q/Q, so graphics state it
	 * leaves behind cannot leak into what this page appends later.
	 */
	protected PageContentBuilder getContentStream() throws PDFException {
		// If we have no stream, then create one
		if (contentStream == null) {
			// Get the contents array
			PdfArray array = getOrCreateContents();

			// Wrap any existing content in a save/restore pair
			if (array.size() > 0) {
				// Create a save state operator
				ContentStream state = new ContentStream();
				state.saveState();
				array.add(0, document.getObjectWriter().addObject(state));

				// Create a restore state operator
				ContentStream restore = new ContentStream();
				restore.restoreState();
				addReference(array, restore);
			}

			// Create a new stream; the fonts its text names stand in the page's own resources
			contentStream = new PageContentBuilder();
			resourceNames.ensureResources(pageDictionary, true);

			// The new stream always goes last, so drawing done through it paints on top of the
			// existing content.
			addReference(array, contentStream);

		}

		return contentStream;
	}

	/**
	 * This is like {@link #getContentStream()}, except it will always return a
	 * completely fresh content stream. Existing graphics state streams are
	 * replaced by operators, and unbalanced saves and restores are wrapped
	 * before appending the fresh stream.
	 * @return Fresh content stream.
	 * @throws PDFException 
	 */
	protected PageContentBuilder getFreshContentStream() throws PDFException {
		// Get the contents array
		PdfArray array = getOrCreateContents();

		for (int i = 0; i < array.size(); i++) {
			PdfObject o = array.get(i);
			if (o instanceof PageContentBuilder) {
				PageContentBuilder cs = (PageContentBuilder)o;
				PDFStream op = new PDFStream();
				op.setStreamData(cs.getContentBytes(), null);

				array.set(i, document.getObjectWriter().addObject(op));
			}
		}

		// The existing content is read only to count unbalanced operators. Leading restores get
		// matching saves inserted in front, and trailing saves get restores appended. Example:
		// content "Q ... q q" gets one save prepended and two restores appended.
		if (array.size() > 0) {
			// If the previous array has unbalanced saves and/or restores, wrap
			// them with saves/restores now.
			flushCache();
			int depth = 0;
			int lowest = 0;
			List<ContentCommand> commands = getContentList();
			for (int i = 0; i < commands.size(); i++) {
				if (commands.get(i) instanceof SaveStateCommand) {
					depth++;
				} else if (commands.get(i) instanceof RestoreStateCommand) {
					depth--;
					lowest = Math.min(lowest, depth);
				}
			}

			int stcount = -lowest;
			if (stcount > 0) {
				ContentStream state = new ContentStream();
				while (stcount-- > 0)
					state.saveState();
				array.add(0, document.getObjectWriter().addObject(state));
			}

			stcount = depth - lowest;
			if (stcount > 0) {
				ContentStream state = new ContentStream();
				while (stcount-- > 0)
					state.restoreState();
				addReference(array, state);
			}
		}

		// Create a new stream
		contentStream = new PageContentBuilder();
		addReference(array, contentStream);

		return contentStream;
	}

	/**
	 * An annotation may belong to only one page. Both its P entry and its page field must be
	 * empty, otherwise this throws before anything is changed.
	 */
	final void insertAnnotation(Annotation a, boolean fireEvent)
			throws PDFException {
		BaseAnnotation ba = ((BaseAnnotation) a);

		// Get the annotation dictionary
		PdfDictionary dict = ba.getDictionary();

		// Make sure we have an annotation reference to insert
		if (dict == null)
			throw new PDFException("Error adding annotations - null dictionary");

		// Check if we need to associate this annotation with this page.
		if (dict.getRaw("P") != null || ba.getPage() != null) {
			throw new PDFException("Annotation already belongs to a page.");
		} else {
			// The page and document context are set before the permission check. If the check
			// throws, the annotation is left pointing at this page.
			ba.setPage(this);
			ba.setDocumentContext((DocumentContext) pdfDocument.getResourceManager());
		}

		PermissionChecks.checkAnnotations(document);

		getAnnotations();
		PdfArray anns_array = null;

		// Is there an annot array
		PdfObject anns = pageDictionary.get("Annots");

		// If there is no array, create one
		if (anns == null || !(anns instanceof PdfArray)) {
			anns_array = new PdfArray();
			pageDictionary.put("Annots", anns_array);
		} else {
			anns_array = (PdfArray) anns;
		}

		// Check for an popup dictionary attached to the annotation
		PdfDictionary popup = (PdfDictionary) dict.get("Popup");
		if (popup != null) {
			popup.removeEntry("Parent");
			dict.put("Popup", addReference(anns_array, popup));
		}

		// Add a reference to the annotation
		PDFReference ref = addReference(anns_array, dict);

		// Set the page reference in the annotation dictionary
		dict.put("P", getPageReference());

		if (popup != null) {
			popup.put("Parent", ref);
		}

		//check if we are adding a form widget to the page
		if (a instanceof FormWidget) {
			// Make sure we have a document acro form
			if (document.getAcroForm() == null) {
				document.createAcroForm();
			}

			// Make sure our field recognizes the form object
			((AbstractFormField) ((FormWidget) a).getField())
					.setAcroForm(document.getAcroForm());

			// Make sure the field maintains a reference to the widget
			((AbstractFormField) ((FormWidget) a).getField()).attachWidget((FormWidget) a);
		}

		// Add the annotation to the list of annotations
		annotations.add(a);

		// Set after the annotation is added, so that its coordinates use this page's media-box
		// top.
		ba.setPageHeight(getPageHeightOffset());

		if (fireEvent) {
			// Notify the document that we added an annotation
			fireEvent(new DocumentEvent(document, 8, getPageIndex(), a));
		}
	}

	void clearAnnotations() {
		annotations = null;
	}

	/**
	 * Flattens the form widgets on this page, including all button widgets.
	 * 
	 * @param flattenForms
	 *            if true, button widgets are flattened too
	 * @param formatForFiling
	 *            if true, widgets are flattened regardless of their Print flag
	 */
	void printAnnotations(boolean flattenForms, boolean formatForFiling)
			throws PDFException {
		printWidgetAnnotations(flattenForms, false, formatForFiling);
	}

	/**
	 * Flattens the visible form widgets on this page and removes all widgets.
	 * 
	 * @param flattenForms
	 *            if true, button widgets are flattened too
	 * @param skipReadOnly
	 *            if true, read-only button widgets are not flattened (only removed)
	 * @param formatForFiling
	 *            if true, widgets are flattened regardless of their Print flag
	 * @return the number of flattened widgets
	 */
	int printWidgetAnnotations(boolean flattenForms, boolean skipReadOnly, boolean formatForFiling) throws PDFException {
		// Walks backwards because removeAnnotation shrinks the annotations list while the loop is
		// still running.
		getAnnotations();
		int printed = 0;

		if (annotations != null) {
			// Disable firing events for this operation
			setEventsEnabled(false);

			boolean bWidgetAdded = false;

			for (int i = annotations.size() - 1; i >= 0; i--) {
				// Get the Annotation
				BaseAnnotation anno = (BaseAnnotation) annotations.get(i);

				if (anno instanceof FormWidget) {
					// Non-button widgets always qualify. Buttons qualify only when flattenForms is
					// true and, if skipReadOnly is true, only when they report shouldFlatten. In
					// either case the widget must be printable (or formatForFiling must be true)
					// and must not be hidden.
					if ((!(anno instanceof ButtonAnnotation)
							|| flattenForms && (!skipReadOnly || !anno.isReadOnly()))
							&& (anno.isPrintable() || formatForFiling) && !anno.isHidden()) {
						// The balancing wrap is applied once, before the first widget is
						// flattened.
						if (printed == 0) {
							// Restore the GraphicsState in case the content stream is unbalanced
							ensureBalancedState();
						}

						if (anno instanceof ButtonAnnotation || anno instanceof TextFieldWidget
								&& ((TextFieldWidget) anno).isAppearanceDirty()) {
							WidgetHelper.updateWidget(document.getObjectWriter(), anno, document);
						}

						// Draw to the page
						anno.prepareFormXObject(getDocument(), getPageDictionary(),
								resourceNames, getContentList());
						printed++;
					}

					// Remove the widget from the page
					removeAnnotation(anno);
					bWidgetAdded = true;
				}
			}

			// Enable firing events again
			setEventsEnabled(true);

			// If we have processed a widget, then we need to flush the content
			if (bWidgetAdded) {
				flushContents();
				fireEvent(new DocumentEvent(document, 6, document.indexOfPage(this), null));
			}
		}
		return printed;
	}

	/**
	 * The top of the media box in PDF units, which annotations use to flip y. Example: a MediaBox
	 * of (0,20,612,792) gives 812.
	 */
	double getPageHeightOffset() {
		return mediaBox.getHeight() + mediaBox.getY();
	}

	public PdfDictionary getPageDictionary() {
		return pageDictionary;
	}

	PageResources getResourceHelper() {
		return resourceNames;
	}

	/**
	 * Attaches the page's annotations to the given page dictionary.
	 */
	void attachPage(PdfDictionary page) throws PDFException {
		attachPageDict(page, false);
	}

	/**
	 * With forceRef, widgets that have no P entry get one pointing to this page's dictionary.
	 */
	void attachPageDict(PdfDictionary page, boolean forceRef) throws PDFException {
		if (annotations == null) {
			annotations = getAnnotationsList();
		}

		if (annotations != null) {
			for (int i = 0; i < annotations.size(); i++) {
				BaseAnnotation anno = (BaseAnnotation) annotations.get(i);
				anno.setPageDictionary(page);

				// Update the appearance of annotations that are not widgets
				if (!(anno instanceof FormWidget)) {
					WidgetHelper.updateWidget(document.getObjectWriter(), anno, document);
				}

				if (forceRef && anno instanceof FormWidget && anno.getDictionary().get("P") == null) {
					anno.getDictionary().put("P", getPageReference());
				}
			}
		}
	}

	/**
	 * Each annotation is exported as a copy in which P is replaced by a page index. NM is
	 * guaranteed to be unique, a popup is copied without page or parent links, and an IRT that
	 * points to a dictionary becomes the parent's NM string.
	 */
	void exportPageAnnotations(ExportWriter exporter, PdfArray annots, int index, Set<Annotation> filter) throws PDFException {
		if (annotations != null) {
			Vector<String> names = new Vector<String>(annotations.size());

			for (int i = 0; i < annotations.size(); i++) {
				BaseAnnotation ba = (BaseAnnotation) annotations.get(i);
				if ((filter != null && !filter.contains(ba))
						|| ba instanceof BorderAnnotation || ba instanceof FormWidget) {
					continue;
				}

				PdfDictionary cloned = (PdfDictionary) ba.getDictionary().copy();

				// Change the P value to a page index
				cloned.removeEntry("P");
				cloned.put("Page", new PdfNumber(index));

				// Always set an NM so that reply-to references can find the parent
				if (cloned.get("NM") == null) {
					String name = new String(PdfUtil.generateName());
					cloned.put("NM", new PDFString(name));
					ba.setName(name);
				}

				// Create a new name if this one is already used
				if (names.contains(((PDFString) cloned.get("NM")).getValue()))
					cloned.put("NM", new PDFString(PdfUtil.generateName()));

				names.add(((PDFString) cloned.get("NM")).getValue());

				// Clone the Popup annotation
				PdfDictionary popup = (PdfDictionary) cloned.get("Popup");
				if (popup != null) {
					popup = (PdfDictionary) popup.copy();
					// Remove the page reference
					popup.removeEntry("P");
					// Remove any parent annotation reference
					popup.removeEntry("Parent");
					cloned.put("Popup", exporter.addObject(popup));
				}

				if (cloned.get("IRT") instanceof PdfDictionary) {
					PdfDictionary irt = (PdfDictionary) cloned.get("IRT");
					if (irt.get("NM") instanceof PDFString)
						cloned.put("IRT", irt.get("NM"));
				}

				PDFReference ref = exporter.addObject(cloned);

				// Write a reference to this content into the document
				annots.add(ref);

				// Add a reference in the popup annotation
				if (popup != null) {
					popup.put("Parent", ref);
				}
			}
		}
	}

	/**
	 * The line of the brand stamp written at the top of the page.
	 */
	private static final String brandText = "Acme Labs - For Evaluation Only - https://www.acmelabs.example"; //$NON-NLS-1$

	/*
	 * Writes the brand watermark text into the page content stream.
	 */
	final void drawBrandStamp(PDFReference fontRef) throws PDFException {

		// Build up a copy of the crop box.
		Rectangle2D cb = new Rectangle2D.Double(cropBox.getX(), cropBox.getY(), cropBox.getWidth(), cropBox.getHeight());
		AffineTransform rotateXForm = null;
		if (getPageRotation() % 360 != 0) {
			rotateXForm = PdfUtil.computeRotationTransform(Math.toRadians(getPageRotation()), getDisplayWidth(), getDisplayHeight()).transform;
			// Offset by a quarter of the center location
			if (getPageRotation() % 270 == 0) {
				double x = cb.getCenterX() / 4d;
				double y = cb.getCenterY() / 4d;
				double multiple = x > y ? 1 : -1;
				rotateXForm.translate(multiple * x, multiple * y);
			} else if (getPageRotation() % 180 == 0) {
				double x = cb.getCenterX() / 4d;
				double y = cb.getCenterY() / 4d;

				rotateXForm.translate(x, y);
			} else if (getPageRotation() % 90 == 0) {
				double x = cb.getCenterX() / 4d;
				double y = cb.getCenterY() / 4d;
				double multiple = x > y ? -1 : 1;
				rotateXForm.translate(multiple * x, multiple * y);
			}
			cb = rotateXForm.createTransformedShape(cb).getBounds2D();
		}

		// Compute the scale factors for the x and y axis.
		String rname = resourceNames.nameFont(pageDictionary, fontRef);
		// Font sizes scale relative to a 612x792 page. Example: a 1224x792 page gives a scale of
		// 2, so the watermark size is 144.
		double scaleX = cb.getWidth() / 612d;
		double scaleY = cb.getHeight() / 792d;

		double watermarkSize = 72d * Math.max(scaleX, scaleY);
		Rectangle2D strBounds = Helvetica.REGULAR
				.getFont((float) watermarkSize).getStringBounds(
				"Example Vendor", null);
		// The estimated width of the text bounds when rotated 45 degrees, used to centre the
		// diagonal text.
		double estWatermarkWidth = Math.sqrt((strBounds.getWidth() * strBounds.getWidth() / 2))
				+ Math.sqrt((strBounds.getHeight() * strBounds.getHeight() / 2));

		double bx = (cb.getWidth() - estWatermarkWidth) / 2d +
				Math.sqrt((strBounds.getHeight() * strBounds.getHeight() / 2)) -
				10d * scaleX + cb.getX();
		double by = (cb.getHeight() - estWatermarkWidth) / 2 +
				10d * scaleY + cb.getY();

		StringBuffer cmd = new StringBuffer();

		if (JavaVersion.useMarkedContent()) {
			// Start a brand marker.
			cmd.append("/WI5dtTmiNf BMC\n");
		}
		if (rotateXForm != null) {
			cmd.append(rotateXForm.getScaleX() + " " + rotateXForm.getShearY() + " " + rotateXForm.getShearX()
					+ " " + rotateXForm.getScaleY() + " " + rotateXForm.getTranslateX() + " " + rotateXForm.getTranslateY() + " cm\n");
		}
		if (!JavaVersion.useMarkedContent()) {
			// Draw the diagonal watermark text
			cmd.append("BT\n0.707 0.707 -0.707 0.707 ").append(bx).append(" ").append(by).append(" Tm\n");
			cmd.append("0 0 Td\n");
			cmd.append("0.85 0.85 0.85 rg\n");
			cmd.append("/").append(rname).append(" ").append(watermarkSize).append(" Tf\n");
			cmd.append("(Example Vendor) Tj\n");
			cmd.append("ET\n");
		}

		// Write Brand text.

		double fontSize = 12d * Math.max(scaleX, scaleY);
		strBounds = Helvetica.REGULAR
				.getFont((float) fontSize).getStringBounds(brandText, null);

		bx = (cb.getWidth() - strBounds.getWidth()) / 2d + cb.getX();
		by = (cb.getHeight() - 20d * scaleY) + cb.getY();

		cmd.append("BT\n").append("1 ").append("0 ").append("0 ").append("1").append(" ").append(bx).append(" ").append(by).append(" Tm\n");
		cmd.append("0 0 Td\n");
		cmd.append("0 0.17 0.65 rg\n");

		cmd.append("/").append(rname).append(" ").append(fontSize).append(" Tf\n");
		cmd.append("(").append(brandText).append(") Tj\n");
		cmd.append("ET\n");

		if (JavaVersion.useMarkedContent()) {
			// Close the marker.
			cmd.append("EMC\n");
		}

		PageContentBuilder pgs = getContentStream();
		pgs.appendBytes(cmd.toString().getBytes());
	}

	/**
	 * Folds the live content stream into the parsed command list, then rewrites the whole list as
	 * one Contents operator. After this, contentStream is null, so the next draw starts a new
	 * stream through getContentStream.
	 */
	public void flushContents() throws PDFException {

		List<ContentCommand> cList = getContentList();

		if (contentStream != null) {
			List<? extends ContentCommand> commands = getRenderedContentElements(contentStream);
			cList.addAll(commands);
			contentStream = null;
		}

		ContentStream op = new ContentStream();
		for (int i = 0; i < cList.size(); i++) {
			ContentCommand command = cList.get(i);
			command.write(op);
		}

		// This replaces any previous Contents array or stream in a single entry.
		putReference(pageDictionary, "Contents", op);

		flushCache();

		getDocument().markChanged();

		getDocument().notify(new DocumentEvent(getDocument(), 18,
				getPageIndex(), null));
	}

	/**
	 * Wraps the whole list in q/Q so that flattened appearances appended afterwards begin from the
	 * default graphics state.
	 */
	public void ensureBalancedState() throws PDFException {
		List<ContentCommand> contentList = getContentList();
		if (isUnbalanced(contentList)) {
			contentList.add(0, new SaveStateCommand());
			contentList.add(new RestoreStateCommand());
		}
	}

	/**
	 * A list counts as unbalanced when its save/restore count does not return to zero, or when a
	 * content marker appears while no save is open.
	 */
	private boolean isUnbalanced(List<ContentCommand> contentList) throws PDFException {
		boolean foundContentBeforeSave = false;
		int saveState = 0;
		for (int i = 0; i < contentList.size(); i++) {
			if (contentList.get(i) instanceof SaveStateCommand)
				saveState++;
			else if (contentList.get(i) instanceof RestoreStateCommand)
				saveState--;
			else if (contentList.get(i) instanceof DrawingCommand && saveState == 0) {
				foundContentBeforeSave = true;
				break;
			}
		}

		if (!foundContentBeforeSave && saveState == 0)
			return false;
		return true;
	}

	/**
	 * Draw the image to the page.
	 * 
	 * @param image
	 * @throws PDFException
	 */
	final void drawImageObject(ImageXObject image) throws PDFException {
		PageContentBuilder writer;

		String imageName = resourceNames.nameImage(pageDictionary,
				image.getReference() != null ? image.getReference() : document.getObjectWriter().addObject(image));

		writer = getContentStream();
		writer.appendString("q\n");

		// Converts pixels to points using the image resolution. Example: 300 dpi gives 0.24 points
		// per pixel.
		double scaleX = 72d / image.getXResolution();
		double scaleY = 72d / image.getYResolution();

		AffineTransform storedImage_xform = new AffineTransform(1, 0, 0, -1, 0, getMediaBox().getHeight());
		storedImage_xform.scale(scaleX, scaleY);
		AffineTransform scaled_image = new AffineTransform(image.getPixelWidth(), 0F, 0F, -image.getPixelHeight(), 0F, image.getPixelHeight());
		storedImage_xform.concatenate(scaled_image);

		writer.appendTransform(storedImage_xform, "cm");

		String image_draw = "/" + imageName + " Do\n" + "Q\n"; //$NON-NLS-1$ //$NON-NLS-2$
		writer.appendString(image_draw);
	}

	/*
	 * Write the given string of text on this page.
	 */
	public void drawText(String str, boolean showborders)
			throws PDFException {

		// Add the brand stamp unless this is a form document or the flag disables it
		if (!DocumentFlags.isFormDocument(document) && (DebugLog.getFlags() & 8) == 0) {

			PDFReference fontRef = ((DocumentContext) pdfDocument.getResourceManager()).getFontManager()
					.getHelvetica(document.getObjectWriter());

			drawBrandStamp(fontRef);
		}
		
		TextRenderer renderer = new TextRenderer(this, ((DocumentContext) document.getResourceManager())
				.getFontManager(),  getContentStream(), getPageTransform());

		renderer.showBorders = showborders ? 1: 0;
		(new TextRunner()).run(str, renderer);

		markContentChanged();
	}

	/**
	 * Writes the page's open and close actions (as getPageActions holds them) back into the /AA
	 * of its dictionary, each as a chain of action dictionaries linked by /Next; /AA is removed
	 * when the page has neither. The document is marked changed, so that it is saved with them.
	 */
	public void updatePageActions() throws PDFException {
		TriggerActions pageActions = getPageActions();
		PdfDictionary aa = new PdfDictionary();
		if (pageActions != null) {
			putActionChain(aa, TriggerActions.PAGE_OPEN, pageActions.getPageOpenActions());
			putActionChain(aa, TriggerActions.PAGE_CLOSE, pageActions.getPageCloseActions());
		}
		if (aa.size() == 0)
			pageDictionary.remove("AA");
		else
			pageDictionary.put("AA", aa);
		document.markChanged();
	}

	private void putActionChain(PdfDictionary aa, String trigger, Vector<Action> actions) throws PDFException {
		PdfDictionary previous = null;
		for (int i = 0; actions != null && i < actions.size(); i++) {
			PdfDictionary actionDict = ActionConverter.createActionDict(actions.get(i), pageDictionary);
			PDFReference ref = document.getObjectWriter().addObject(actionDict);
			if (previous == null)
				aa.put(trigger, ref);
			else
				previous.put("Next", ref);
			previous = actionDict;
		}
	}

	/**
	 * The paths the page's content draws, those of the forms it draws among them, in page space
	 * (y up) and in the order they are drawn.
	 */
	public Vector<GeneralPath> getPaths() throws PDFException {
		Vector<GeneralPath> paths = new Vector<GeneralPath>();
		new PathCollector(new SceneContext(getCropBox()), paths).process(getContentList());
		return paths;
	}

	/**
	 * Collects the outlines of the path commands of a content list, and of the forms it draws.
	 */
	private static class PathCollector extends SceneBase {
		private final Vector<GeneralPath> paths;

		PathCollector(SceneContext context, Vector<GeneralPath> paths) {
			super(context);
			this.paths = paths;
		}

		@Override
		protected void handleElement(DrawingCommand element) {
			if (element instanceof PathCommand && context.shape != null)
				paths.add(new GeneralPath(context.shape));
		}

		@Override
		protected void handleForm(FormElement form) throws PDFException {
			AppearanceForm appearance = form.getAppearanceForm();
			SceneContext formContext = context.copy();
			formContext.transform.concatenate(appearance.getMatrix());
			new PathCollector(formContext, paths).process(appearance.getCommands());
		}
	}

	void removeThumbnail() {
		pageDictionary.removeEntry("Thumb");
	}

	@Override
	protected FormWidget createFormWidget(AbstractFormField field)
			throws PDFException {
		FormWidget widget = super.createFormWidget(field);
		fireEvent(new DocumentEvent(document, 12,
				document.indexOfPage(this), widget));
		return widget;
	}
	
	/**
	 * Maps PDF space to top-down space using the media-box top. Example: with a MediaBox of
	 * (0,0,612,792), y=700 becomes 92.
	 */
	private AffineTransform getFlipTransform() {
		// Compute the top of the page
		double pageTop = getMediaBox().getHeight() + getMediaBox().getY();
		
		AffineTransform at = new AffineTransform();
		at.translate(0, pageTop);
		at.scale(1, -1);
		
		return at;
	}
	
	private Vector<GraphicElement> getRenderedShapes() throws PDFException {
		ElementBuilder builder = new ElementBuilder(this, getContentState(), null);
		return builder.buildElements(getContentList());
	}

	private void applyColorToShapes(List<GraphicElement> editors, Shape hiliteShape, Color hiliteColor, AffineTransform flip) throws PDFException {
		
		Shape transformed = flip.createTransformedShape(hiliteShape);
		Rectangle2D clipRect = transformed.getBounds2D();
		
		for (int i = 0; i < editors.size(); i++) {
			AbstractTextEditor t = (AbstractTextEditor) editors.get(i);
			if (t.getBoundsShape().intersects(clipRect)) {
				t.colorRegion(transformed, hiliteColor);
			}
		}
	}

	private void collectEditors(List<GraphicElement> editors, List<GraphicElement> elements) {
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i) instanceof AbstractTextEditor)
				editors.add(elements.get(i));
			else if (elements.get(i) instanceof GroupElement)
				collectEditors(editors, ((GroupElement)elements.get(i)).getChildren());
		}
	}

	void colorShape(Shape hiliteShape, Color hiliteColor) throws PDFException {
		AffineTransform flip = getFlipTransform();
		Vector<GraphicElement> vElements = getRenderedShapes();

		List<GraphicElement> editors = new ArrayList<GraphicElement>();
		collectEditors(editors, vElements);

		applyColorToShapes(editors, hiliteShape, hiliteColor, flip);

		flushContents();
	}
	

	ContentState getContentState() {
		if (sharedResources == null) {
			sharedResources = new SharedRenderer ();
		}
		
		return sharedResources;
	}
	
	// Form pages decide themselves whether drawing on them needs a permission check;
	// all other pages always need it.
	private static boolean canDrawPage(PdfPage page) {
		if (page instanceof PdfFormPage) {
			return ((PdfFormPage)page).needsPermissionCheck();
		}
		
		return true;
	}
	
	/**
	 * Whether the page's content holds a brand stamp in its marked content section (a BMC with the
	 * stamp's tag).
	 */
	private boolean hasWatermarkOps() throws PDFException {
		List<ContentCommand> contentList = getContentList();
		for (int i = 0; i < contentList.size(); i++) {
			Object op = contentList.get(i);
			if (op instanceof BeginMarkedContentCommand && "WI5dtTmiNf".equals(((BeginMarkedContentCommand) op).getTag()))
				return true;
		}
		return false;
	}

	boolean removeWatermark(boolean validateOnly) throws PDFException {
		// In validate-only mode, a page that has watermark operators is flushed and reported as
		// removed without being scanned here.
		if (validateOnly && hasWatermarkOps()) {
			flushContents();
			getDocument().notify(new DocumentEvent(getDocument(), 1, getPageIndex(), null));
			return true;
		}
		
		boolean removed = false;
		
		List<ContentCommand> contentList = getContentList();
		boolean inWatermark = false;
		for (int i = 0; i < contentList.size(); i++) {
			Object op = contentList.get(i);
			// Everything from the brand marker's BMC up to the next EMC is removed, including the
			// markers themselves.
			if (op instanceof BeginMarkedContentCommand && "WI5dtTmiNf".equals(((BeginMarkedContentCommand)op).getTag())) {
				contentList.remove(i);
				i--;
				inWatermark = true;
				removed = true;
			} else if (op instanceof EndMarkedContentCommand && inWatermark) {
				contentList.remove(i);
				i--;
				inWatermark = false;
			} else if (inWatermark) {
				contentList.remove(i);
				i--;
			}
		}
		
		if (removed) {
			flushContents();
			getDocument().notify(new DocumentEvent(getDocument(), 1, getPageIndex(), null));
		}
		
		return removed;
	}
	
	private void drawOverlayAnnotation(OverlayTextAnnotation annotation) throws PDFException {
		getAnnotations();
		
		if (annotations == null) {
			throw new PDFException("Invalid annotation reference");
		}

		// Only flatten the annotation if it belongs to this page
		if (annotations.indexOf(annotation) >= 0) {
			//check if the appearance stream needs updated
			WidgetHelper.updateWidget(document.getObjectWriter(), annotation, document);

			//flatten the annotation
			annotation.appendFormContent(getDocument(),
					getPageDictionary(), resourceNames, getContentList());
		}
	}
	
	/**
	 * Returns false when the page has no overlay annotations. Other failures are wrapped as
	 * PDFException.
	 */
	public boolean applyAnnotations() throws PDFException {
		PermissionChecks.checkAnnotations(document);
		PermissionChecks.checkModify(document);
		
		try {
			AffineTransform flip = getFlipTransform();
			List<Annotation> markupAnns = getOverlayAnnotations();
			
			if (markupAnns.size() == 0) {
				return false;
			}
	
			// Collate all editors, PaintMarkers and TextMarkers
			List<GraphicElement> vEditors = new ArrayList<GraphicElement>();
			List<GraphicElement> vHighlighters = new ArrayList<GraphicElement>();
			List<GraphicElement> vTextMarkers = new ArrayList<GraphicElement>();
			// All three groups are collected before anything is changed, so every step works from
			// the same rendered element tree.
			classifyAll(vEditors, vHighlighters, vTextMarkers);
			
			//mark the paint markers under the annotations
			markAnnotations(vHighlighters, markupAnns, flip);
			
			//apply changes to the text editors
			applyAnnotationShapes(vEditors, markupAnns, flip);
			
			//apply the annotation bounds to the text markers
			applyAnnotationBounds(vTextMarkers, markupAnns, flip);
			
			flattenAnnotations(markupAnns);
		} catch (PDFException p) {
			throw p;
		} catch (Throwable t) {
			throw new PDFException ("Internal Error: " + t.getMessage(), t);
		}
		
		return true;
	}

	/**
	 * Each annotation is drawn into the content and then removed, inside a single balancing wrap,
	 * with one flush at the end.
	 */
	private void flattenAnnotations(List<Annotation> markupAnns) throws PDFException {
		if (markupAnns.isEmpty()) {
			return;
		}
		
		// Restore the GraphicsState in case the content stream is unbalanced
		ensureBalancedState();

		for (int i = 0; i < markupAnns.size(); i++) {
			drawOverlayAnnotation((OverlayTextAnnotation)markupAnns.get(i));
			removeAnnotation(markupAnns.get(i));
		}

		flushContents();
	}

	private void markAnnotations(List<GraphicElement> highlighters, List<Annotation> markupAnns, AffineTransform flip)
			throws PDFException {
		
		Set<Integer> set = new HashSet<Integer> ();
		// Collects the page indices reported by the paint markers, then fires one change event per
		// index.
		PageIndexListener listener = new PageIndexListener () {
			@Override
			public void onPage(int i) {
				set.add(new Integer(i));
			}
		};
		
		for (int i = 0; i < highlighters.size(); i++) {
			Redactable m = (Redactable) highlighters.get(i);
			
			List<OverlayTextAnnotation> markups = new ArrayList<OverlayTextAnnotation>();
			for (int j = 0; j < markupAnns.size(); j++) {
				OverlayTextAnnotation mup = (OverlayTextAnnotation) markupAnns.get(j);
				
				Shape ash = flip.createTransformedShape(mup.getRectangle());
				Rectangle2D bounds = ash.getBounds2D();
				if (m.getArea().intersects(bounds)) {
					markups.add(mup);
				}
			}

			m.redact(markups, listener);
		}
		
		for (int index : set) {
			fireEvent(new DocumentEvent(document, 1, index, null));
		}
	}

	private void applyAnnotationShapes(List<GraphicElement> editors, List<Annotation> markupAnns, AffineTransform flip)
			throws PDFException {

		for (int i = 0; i < editors.size(); i++) {
			AbstractTextEditor editor = (AbstractTextEditor) editors.get(i);
			
			for (int j = 0; j < markupAnns.size(); j++) {
				OverlayTextAnnotation mup = (OverlayTextAnnotation) markupAnns.get(j);
				
				for (Shape s : mup.getQuadShapes()) {
					Shape sh = flip.createTransformedShape(s);
					Rectangle2D bounds = sh.getBounds2D();
					if (editor.getBoundsShape().intersects(bounds)) {
						editor.removeShape(sh);
					}					
				}
			}
		}
	}

	private void applyAnnotationBounds(List<GraphicElement> textMarkers, List<Annotation> markupAnns, AffineTransform flip)
			throws PDFException {

		for (int i = 0; i < textMarkers.size(); i++) {
			TextMarker marker = (TextMarker) textMarkers.get(i);
			
			for (int j = 0; j < markupAnns.size(); j++) {
				OverlayTextAnnotation mup = (OverlayTextAnnotation) markupAnns.get(j);
	
				for (Shape s : mup.getQuadShapes()) {
					Rectangle2D bounds = flip.createTransformedShape(s).getBounds2D();
					if (marker.getBoundsShape().intersects(bounds)) {
						marker.excludeBounds(bounds);
					}
				}
			}
		}
	}

	private void classifyElements(List<GraphicElement> editors, List<GraphicElement> highlighters, 
			List<GraphicElement> textMarkers, Vector<GraphicElement> elements) {
		
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i) instanceof AbstractTextEditor) {
				editors.add(elements.get(i));
			} else if (elements.get(i) instanceof Redactable) {
				highlighters.add(elements.get(i));
			} else if (elements.get(i) instanceof TextMarker) {
				textMarkers.add(elements.get(i));
			} else if (elements.get(i) instanceof GroupElement) {
				classifyElements(editors, highlighters, textMarkers, 
						((GroupElement)elements.get(i)).getChildren());
			}
		}
	}

	private void classifyAll(List<GraphicElement> editors, List<GraphicElement> highlighters, 
			List<GraphicElement> vTextMarkers) throws PDFException {
		
		classifyElements(editors, highlighters, vTextMarkers, getRenderedShapes());
	}

	private List<Annotation> getOverlayAnnotations()
			throws PDFException {
		Vector<Annotation> anns = getAnnotations();
		List<Annotation> markupAnns = new ArrayList<Annotation>();
		
		for (int i = 0; i < anns.size(); i++) {
			if (anns.get(i) instanceof OverlayTextAnnotation) {
				markupAnns.add(anns.get(i));
			}
		}
		return markupAnns;
	}
	
	public boolean applyRedaction(Redaction redaction) throws PDFException {
		PermissionChecks.checkAnnotations(document);
		PermissionChecks.checkModify(document);
		
		try {
			AffineTransform flip = getFlipTransform();
			List<Annotation> markupAnns = new ArrayList<Annotation> (1);
			markupAnns.add(redaction);
			
			// Separate TextEditors from PaintMarkers and TextMarkers
			List<GraphicElement> vEditors = new ArrayList<GraphicElement>();
			List<GraphicElement> vHighlighters = new ArrayList<GraphicElement>();
			List<GraphicElement> vTextMarkers = new ArrayList<GraphicElement>();
			classifyAll(vEditors, vHighlighters, vTextMarkers);
			
			// Mark the paint markers under the redaction
			markAnnotations(vHighlighters, markupAnns, flip);
			applyAnnotationShapes(vEditors, markupAnns, flip);
			
			// Modify the text markers for text extraction
			applyAnnotationBounds(vTextMarkers, markupAnns, flip);
			
			flattenAnnotations(markupAnns);
		} catch (PDFException p) {
			throw p;
		} catch (Throwable t) {
			throw new PDFException ("Internal Error: " + t.getMessage(), t);
		}
		
		return true;
	}
	
	/*
	 * Creates graphics on a temporary form page with this page's rotation and crop box.
	 */
	Graphics2D createPrintablePage() throws PDFException {
		// The form page has no parent page. Setting its rotation and crop box makes it match this
		// page.
		PdfPage formPage = new PdfFormPage(getDocument(), null, getMediaBox());
		formPage.setRotation(getPageRotation());
		formPage.setCropBox(getCropBox());
		
		return new PdfGraphics2D(formPage, formPage.getContentStream());
	}
	
	void addLayerGroup(Layer layer, PdfGraphics2D g, Vector<ActionCommand> undoActions) throws PDFException {
		PdfPage form = g.getPage();

		PdfDictionary dict = form.getPageDictionary();
		dict.put("OC", ((OptionalContentLayer)layer).getPdfObject());
		
		// Record the PieceInfo for the layer
		PdfDictionary metadata = new PdfDictionary();
		metadata.put("Private", new PdfName(layer.getName()));
		metadata.put("LastModified", RectUtil.toPdfDate(new Date()));
		
		PdfDictionary pifoDict = new PdfDictionary();
		pifoDict.put("ADBE_CompoundType", metadata);
		dict.put("PieceInfo", pifoDict);
		
		dict.put("LastModified", RectUtil.toPdfDate(new Date()));
		
		PDFReference ref = getDocument().getObjectWriter().addObject(dict);
		
		String name = resourceNames.nameForm(pageDictionary, ref);

		// Create the properties for the marked content
		PdfDictionary propdict = new PdfDictionary();
		propdict.put("Subtype", new PdfName(layer.getName()));
		propdict.put("Type", new PdfName("Pagination"));
		Calendar cal = Calendar.getInstance();
		
		propdict.put("QInternal", new PdfName(cal.getTime().toString() + " " + layer.getName())); 
		
		List<ContentCommand> contents = getContentList();
		
		// Add an undo operation for the content list when needed
		if  (ContentListEdit.isNeeded(contents)) {
			ContentListEdit phop = new ContentListEdit(contents);
			phop.execute();
			
			undoActions.add(phop);
		}		

		// The layer form is enclosed in an Artifact marked-content section. QInternal holds a
		// timestamp and the layer name, and removeLayerContent uses it to find the section again.
		contents.add(new BeginMarkedContentCommand("Artifact", propdict));
		
		final AppearanceForm ncg = getDocument().getResourceManager()
				.createAppearanceForm(form.getContentStream(), resourceNames);
		
		// Create a layer state object that represents the layer
		VisibilityGroup state = new VisibilityGroup((PdfDictionary)((OptionalContentLayer)layer).getPdfObject().getObject(),
										 getDocument().getResourceManager().getOptionalContentProperties());
		
		List<VisibilityGroup> states = new Vector<VisibilityGroup>();
		states.add(state);
		
		FormElement fe = new FormElement(ncg, name, states);
		
		contents.add(fe);
		contents.add(new EndMarkedContentCommand());

		flushContents();

		// Fire the notification on the AWT thread
		SwingUtilities.invokeLater(new Runnable () {
			@Override
			public void run() {
				getDocument().notify(
						new DocumentEvent(getDocument(), 1, getPageIndex(), null));
			}
		});
	}

	boolean removeLayerContent(Object QInternal) throws PDFException {
		boolean removed = false;
		
		List<ContentCommand> contentList = getContentList();
		boolean inContent = false; 
		for (int i = 0; i < contentList.size(); i++) {
			Object op = contentList.get(i);
			
			if (op instanceof BeginMarkedContentCommand) {
				PdfObject obj = ((BeginMarkedContentCommand)op).getProperties();
				if (obj instanceof PdfDictionary) {
					PdfName cname;
					
					cname = (PdfName) ((PdfDictionary)obj).getValue("QInternal");
															
					// Removes the marked section whose QInternal matches and everything up to its
					// end, releasing the resource names of any forms it contains.
					if (cname != null && cname.nameEquals(QInternal.toString())) {
						contentList.remove(i);
						i--;
						inContent = true;
						removed = true;
					}
				}
			} else if (op instanceof EndMarkedContentCommand && inContent) {
				contentList.remove(i);
				i--;
				inContent = false;
			} else if (inContent) {
				if (op instanceof FormElement) {
					resourceNames.removeXObject(((FormElement)op).getResourceName());
				}
				
				contentList.remove(i);
				i--;
			}
		}
		
		if (removed) {
			flushContents();

			getDocument().notify(
					new DocumentEvent(getDocument(), 1, getPageIndex(), null));
		}
		
		return removed;
	}

	ActionCommand buildLayerAction(String QInternal) throws PDFException {
		// Collect removal actions for the content between the matching marked
		// content begin and its end.

		Vector<ActionCommand> commands = new Vector<ActionCommand>();
		// Group the actions encountered.
		ActionGroup group = new ActionGroup(commands);

		boolean found = false;
		List<ContentCommand> contentList = getContentList();

		boolean inContent = false;

		// Each removal is recorded at its index as it will be once earlier removals are done,
		// hence the running decrement. Example: consecutive elements at 5, 6 and 7 are all removed
		// at index 5.
		int decrement = 0;
		for (int i = 0; i < contentList.size(); i++) {

			ContentCommand op = contentList.get(i);

			if (op instanceof BeginMarkedContentCommand) {
				PdfObject obj = ((BeginMarkedContentCommand) op).getProperties();
				if (obj instanceof PdfDictionary) {
					PdfName cname;

					cname = (PdfName) ((PdfDictionary) obj)
							.getValue("Subtype");

					// Matches on Subtype, which holds the layer name, rather than on QInternal.
					if (cname != null && cname.nameEquals(QInternal)) {
						commands
								.add(new RemoveContentCommand(op,
										contentList, i - decrement++));

						inContent = true;
						found = true;
					}
				}
			} else if (op instanceof EndMarkedContentCommand && inContent) {
				commands
						.add(new RemoveContentCommand(op,
								contentList, i - decrement++));
				inContent = false;
			} else if (inContent) {
				commands
						.add(new RemoveContentCommand(op,
								contentList, i - decrement++));
				
				if (op instanceof FormElement) {
					commands.add(new LayerPlaceholder((FormElement)op));
				}
			}
		}

		if (found) {
			return new ContentGroupCommand(group);
		}

		return null;
	}
	
	String getDictionaryName(PdfDictionary dict) throws PDFException {
		PDFReference ref = dict.getReference();
		// A dictionary that belongs to another document is first added to this document's object
		// writer.
		if (ref.getDocument() != getDocument().getObjectWriter()) {
			// Add the dictionary to this document
			ref = getDocument().getObjectWriter().addObject(dict);
		}
		
		return resourceNames.nameObject(pageDictionary, ref);
	}

	void updateContentRef(FormElement cmd) throws PDFException {
		PdfDictionary dict = resourceNames.findXObject(cmd.getResourceName());
		// The command's resource name is reassigned when the name it holds resolves to a different
		// dictionary or to none.
		if (dict == null || dict != cmd.getAppearanceForm().getStream()) {
			// Map the command to the current form dictionary.
			cmd.setResourceName(resourceNames.nameImage(pageDictionary, cmd.getAppearanceForm().getStream()
						.getReference()));
		}
	}

	String registerXObject(PdfDictionary dict) throws PDFException {
		PDFReference ref = getDocument().getObjectWriter().addObject(dict);
		return resourceNames.nameImage(pageDictionary, ref);
	}

	AbstractFormField createField(String name, String type, Rectangle2D bounds, int fieldRotation) throws PDFException {
		int rotate = fieldRotation + getPageRotation();

		AcroFormImpl af = document.getAcroForm();

		// If no form found, create AcroForm
		if (af == null) {
			af = document.createAcroForm();
		}

		AbstractFormField field = null;
		if (type.equalsIgnoreCase("text") || type.equalsIgnoreCase("TextField")) {
			field = TextField2.createField(af, null, null, name, bounds, getPageHeightOffset(), rotate);
		} else if (type.equalsIgnoreCase("checkbox") || type.equalsIgnoreCase("CheckBox")) {
			field = CheckBoxField2.create(af, null, null, name, bounds, getPageHeightOffset(), rotate);
		} else if (type.equalsIgnoreCase("radiobutton") || type.equalsIgnoreCase("RadioButtonGroup")) {
			// Add a new button to an existing group of the same name
			field = (AbstractFormField) af.getField(name);
			if (field == null) {
				field = RadioButtonGroup.createRadioGroup(af, null, null, name, bounds, getPageHeightOffset(), rotate);
			} else {
				field.attachWidget(ButtonWidget.create(af, field, bounds, getPageHeightOffset(), rotate));
			}
		} else if (type.equalsIgnoreCase("listbox") || type.equalsIgnoreCase("List")) {
			field = ListBoxField.create(af, null, null, name, bounds, getPageHeightOffset(), rotate);
		} else if (type.equalsIgnoreCase("combobox") || type.equalsIgnoreCase("ComboBox")) {
			field = ComboBoxField.create(af, null, null, name, bounds, getPageHeightOffset(), rotate);
		} else if (type.equalsIgnoreCase("button") || type.equalsIgnoreCase("PushButton")) {
			field = PushButton.createPushButton(af, null, null, name, bounds, getPageHeightOffset(), rotate);
		} else if (type.equalsIgnoreCase("signature") || type.equalsIgnoreCase("Signature")) {
			return (SignatureField2) createSignatureField(name, bounds);
		}

		// Null for an unknown type.
		return field;
	}

	public FormField addField(String name, String type, Rectangle2D bounds, int fieldRotation) throws PDFException {
		FormField field = createField(name, type, bounds, fieldRotation);
		if (field != null && !(field instanceof SignatureField2) && field.getWidgets() != null
				&& field.getWidgets().size() > 0) {
			// Add the newest widget to this page
			FormWidget widget = (FormWidget) field.getWidgets().get(field.getWidgets().size() - 1);
			widget.setTopOffset(getPageHeightOffset());
			insertAnnotation(widget, true);
			if (widget instanceof ChoiceWidget) {
				widget.revalidate();
			}
		}
		return field;
	}

	/**
	 * Moves each annotation to the target index in both the list and the Annots array, keeping the
	 * two in step. When the source comes before the target, the index is decremented first because
	 * removal shifts the later entries.
	 */
	void moveAnnotations(Vector<Annotation> anns, int index) throws PDFException {
		PdfObject annots = pageDictionary.get("Annots");
		if (annots != null && annots instanceof PdfArray) {
			PdfArray array = (PdfArray) annots;
			for (int i = 0; i < anns.size(); i++) {
				int indexOf = annotations.indexOf(anns.get(i));
				if (indexOf < index) {
					index--;
				}
				annotations.remove(indexOf);
				annotations.add(index, anns.get(i));
				array.add(index, array.remove(indexOf));
				index++;
			}
		}
	}

	@Override
	protected List<ContentCommand> loadContentList() throws PDFException {
		// Reloading the list discards the live stream, so drawing that follows starts a new one.
		contentStream = null;
		return super.loadContentList();
	}

	@Override
	public Rectangle2D getMediaBox() {
		return super.getMediaBox();
	}

	@Override
	public Rectangle2D getCropBox() {
		return super.getCropBox();
	}

	@Override
	public Rectangle2D getBleedBox() {
		return super.getBleedBox();
	}

	@Override
	public Rectangle2D getTrimBox() {
		return super.getTrimBox();
	}

	@Override
	public Rectangle2D getArtBox() {
		return super.getArtBox();
	}

	/**
	 * The content streams of the page; the stream still being drawn into (kept in a buffer until
	 * it is written) gives what has been drawn on it so far.
	 */
	@Override
	public Vector getContentStreams() throws PDFException {
		Vector streams = super.getContentStreams();
		for (int i = 0; i < streams.size(); i++) {
			if (streams.get(i) instanceof PageContentBuilder) {
				PDFStream drawn = new PDFStream();
				drawn.setStreamData(((PageContentBuilder) streams.get(i)).getContentBytes(), null);
				streams.set(i, drawn);
			}
		}
		return streams;
	}

	@Override
	public void paintPage(Graphics2D g2d) {
		super.paintPage(g2d);
	}

	@Override
	public void paintPage(Graphics2D g2d, boolean drawAnnotations) {
		super.paintPage(g2d, drawAnnotations);
	}

	@Override
	public void printPage(Graphics2D g2d, PageFormat format, PrintSettings settings) {
		super.printPage(g2d, format, settings);
	}

	@Override
	public double getDisplayHeight() {
		return super.getDisplayHeight();
	}

	@Override
	public double getDisplayWidth() {
		return super.getDisplayWidth();
	}

	@Override
	public double getDisplayX() {
		return super.getDisplayX();
	}

	@Override
	public double getDisplayY() {
		return super.getDisplayY();
	}

	@Override
	public int getPageRotation() {
		return super.getPageRotation();
	}

	@Override
	public Vector<Annotation> getAnnotations() throws PDFException {
		return super.getAnnotations();
	}

	@Override
	public BufferedImage getImage(int width, int height, boolean preserveAspect) {
		return super.getImage(width, height, preserveAspect);
	}

	@Override
	public Vector<TextPositionWithContext> findTextWithContext(String searchText, boolean matchCase, boolean wholeWords)
			throws PDFException {
		return super.findTextWithContext(searchText, matchCase, wholeWords);
	}

	@Override
	public String getTabbingOrder() {
		return super.getTabbingOrder();
	}

	@Override
	public String getText() throws PDFException {
		return super.getText();
	}

	void applyTextEdits() throws PDFException {
		List<AbstractTextEditor> editors = new Vector<AbstractTextEditor>();
		collectTextEditors(getRenderedShapes(), editors);
		for (AbstractTextEditor editor : editors) {
			if (editor.isChanged()) {
				editor.commitChanges(new Vector<ActionCommand>());
			}
		}
		flushContents();
	}

	private void collectTextEditors(Vector<GraphicElement> elements, List<AbstractTextEditor> editors) {
		for (GraphicElement element : elements) {
			if (element instanceof AbstractTextEditor) {
				editors.add((AbstractTextEditor) element);
				continue;
			}
			if (element instanceof GroupElement) {
				collectTextEditors(((GroupElement) element).getChildren(), editors);
			}
		}
	}

	private class LayerPlaceholder implements ActionCommand {
		private FormElement element;
		
		public LayerPlaceholder(FormElement fe) {
			element = fe;
		}
		
		@Override
		public void execute() throws PDFException {
			// Remove the form element's reference
			resourceNames.removeXObject(element.getResourceName());
		}
		
		@Override
		public void undo() throws PDFException {
			// Add the stream object that went with the element again.
			PDFStream stream = element.getAppearanceForm().toStream();
			PDFReference ref = getDocument().getObjectWriter().addObject(stream);
			
			String name = resourceNames.nameForm(pageDictionary, ref);
			
			element.setResourceName(name);
		}
		
		@Override
		public void setText(String txt) {
			
		}
		
		@Override
		public String getDisplayName() {
			return null;
		}
	}
	
	private class ContentGroupCommand extends ActionWrapper {
		public ContentGroupCommand(ActionCommand command) {
			super(command);
		}
		
		@Override
		public void execute() throws PDFException {
			super.execute();
			
			flushContents();
			
			getDocument().notify(
					new DocumentEvent(getDocument(), 1, getPageIndex(), null));
		}
		
		@Override
		public void undo() throws PDFException {
			super.undo();

			flushContents();

			getDocument().notify(
					new DocumentEvent(getDocument(), 1, getPageIndex(), null));
		}
	}
	
	private class SharedRenderer implements ContentState {
		private boolean rendered = false;

		@Override
		public void render(Vector<GraphicElement> elements,
				Vector<ActionCommand> actions) {
			
			// Linking happens only once per rendering until reset is called.
			if (!rendered) {
				try {
					MarkerLinker.link((Vector) getContentList(), elements, actions);
					rendered = true;
				} catch (PDFException e) {
					DebugLog.log(e);
				}
			}
		}

		@Override
		public Shape getPageBounds() {
			return new Rectangle2D.Double(cropBox.getX(), cropBox.getY(), cropBox.getWidth(), cropBox.getHeight());
		}

		@Override
		public PdfDictionary getContentDictionary() {
			return getPageDictionary();
		}

		@Override
		public String writeReference(PDFReference ref) throws PDFException {
			return resourceNames.nameImage(pageDictionary, ref);
		}

		@Override
		public PdfResources getOwnerDocument() {
			return getDocument();
		}

		@Override
		public void flushPage() throws PDFException {
			PdfPage.this.flushContents();
		}

		@Override
		public void removeContent(String qname) throws PDFException {
			resourceNames.removeXObject(qname);
		}

		@Override
		public String writeElement(PDFStream stream) throws PDFException {
			PDFReference ref = document.getObjectWriter().addObject(stream);
			
			return resourceNames.nameImage(pageDictionary, ref);
		}

		
		/**
		 * Reset the state so that it can be rendered again.
		 */
		@Override
		public void reset() {
			rendered = false;
		}
	}
}
