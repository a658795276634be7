/*
 * Abstract base for choice form widgets, where each subclass rebuilds its look in
 * refreshAppearance. revalidate runs that rebuild and never throws. applyContent puts a rebuilt
 * command vector into the existing normal appearance form, or loads an appearance when there is
 * none. writeAppearance turns a command vector into a form stream with a BBox, an optional
 * rotation Matrix and copied resources, and stores it as the N entry of the annotation's AP
 * dictionary.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.WidgetChoice;
import com.solvalio.pdf.annotations.actions.Appearance;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.DashArrayCommand;
import com.solvalio.pdf.content.commands.LineWidthCommand;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.content.commands.SetColorCommand;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.TransformedPoint;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.form.field.ChoiceFieldBase;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdfViewer.font.FontBase;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public abstract class ChoiceWidget extends FormWidget implements WidgetChoice {

	public ChoiceWidget(double pageHeight, AbstractFormField field, DocumentContext documentContext) {
		super(pageHeight, field, documentContext);
	}

	public abstract void refreshAppearance() throws PDFException;
	
	@Override
	public void revalidate() {
		// Any exception from the rebuild is discarded, so a failed refresh leaves the previous
		// appearance in place.
		try {
			refreshAppearance();
		} catch (Exception e) { }
	}
	
	protected void applyContent(Vector<ContentCommand> ops) throws PDFException {
		Appearance pa = getAppearance();
		if (pa != null){
			// The normal appearance is cast to AppearanceForm, so it must be of that type for the
			// commands to be set.
			AppearanceForm frm = (AppearanceForm) pa.getNormal();
			if (frm != null){
				frm.setCommands(ops);
			}
		} else { // no appearance yet: create one
			// In this branch the appearance is loaded from the appearance dictionary rather than
			// built from ops, and is then marked not dirty. A load failure is ignored and leaves
			// the widget without an appearance.
			try {
				setAppearance(CommentExporter.loadAppearance(getAppearanceDictionary(), getDocumentContext(), null));
				setAppearanceDirty(false);
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public void applyAppearanceFont(FontBase newFont) {
		// After the font changes, the field fires its flags-changed notification so that listeners
		// can react.
		super.applyAppearanceFont(newFont);
		((ChoiceFieldBase) getField()).fireFlagsChanged();
	}

	public void writeAppearance(PdfDictionary dictionary, PdfDictionary pdForm, Vector<ContentCommand> vApearance) throws PDFException {
		// With no annotation dictionary there is nowhere to write, so nothing is written.
		if (dictionary == null) {
			return;
		}

		syncDefaultAppearance();

		// An existing AP dictionary is reused so that its other entries survive; otherwise an
		// empty one is created and attached.
		PdfDictionary apearanceDic = (PdfDictionary) dictionary.get("AP");
		if (apearanceDic == null) {
			apearanceDic = new PdfDictionary();
			dictionary.put("AP", apearanceDic);
		}

		// pt.point gives the extent of the rotated rectangle, which becomes the BBox, and
		// pt.transform gives the matrix written when the widget is rotated.
		TransformedPoint pt = PdfUtil.rotateRectangle(Math.toRadians(getRotation()), getRectangle());

		ContentStream contentBuilder = new ContentStream();

		for (int i = 0; i < vApearance.size(); i++)
			vApearance.get(i).write(contentBuilder);

		PDFStream rolloverStream = new PDFStream();

		PdfArray bbox = new PdfArray();
		bbox.add(new PdfNumber(0.0));
		bbox.add(new PdfNumber(0.0));
		// Absolute values keep the BBox width and height nonnegative when rotation makes the
		// extent negative.
		bbox.add(new PdfNumber(Math.abs(pt.point.getX())));
		bbox.add(new PdfNumber(Math.abs(pt.point.getY())));
		rolloverStream.put("BBox", bbox);

		// A Matrix is written only for a nonzero rotation, in PDF order a b c d e f, which maps to
		// scaleX, shearY, shearX, scaleY, translateX and translateY.
		if (getRotation() != 0) {
			PdfArray matrix = new PdfArray();
			matrix.add(new PdfNumber(pt.transform.getScaleX()));
			matrix.add(new PdfNumber(pt.transform.getShearY()));
			matrix.add(new PdfNumber(pt.transform.getShearX()));
			matrix.add(new PdfNumber(pt.transform.getScaleY()));
			matrix.add(new PdfNumber(pt.transform.getTranslateX()));
			matrix.add(new PdfNumber(pt.transform.getTranslateY()));
			rolloverStream.put("Matrix", matrix);
		}

		if (pdForm != null) {
			// A copy of the form's resources is stored on the stream before buildAppearanceFont
			// runs on that stream.
			rolloverStream.put("Resources", pdForm.copy());
			buildAppearanceFont(rolloverStream);

		}

		rolloverStream.setData(contentBuilder.toBytes());

		// Only the normal (N) appearance is replaced; any other entries already in AP are kept.
		apearanceDic.set("N", rolloverStream);
	}
}
