/*
 * Builds and refreshes the appearance of a list-box form field in two forms. One is the raw
 * content-stream bytes in the widget's AP N stream; the other is the operation list of the parsed
 * normal appearance. Both lay out one line per export option, each one ascent high, and fill a
 * band behind each selected index. Selected rows are printed in white, and the rows shift up when
 * needed to keep the first selection inside the box. fieldValueChanged runs both with the field's
 * current values.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.WidgetList;
import com.solvalio.pdf.annotations.view.AnnotationAppearance;
import com.solvalio.pdf.annotations.view.ComponentColors;
import com.solvalio.pdf.annotations.view.ListComponent;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfKeyword;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.util.ViewerConstants;
import com.solvalio.pdf.form.acroform.FormFieldBase;
import com.solvalio.pdf.form.acroform.ListField;
import com.solvalio.pdfViewer.actions.IPDFActionHandler;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.font.encoding.TextEncoder;
import com.solvalio.pdfViewer.render.ClipPathOp;
import com.solvalio.pdfViewer.render.EndTextOp;
import com.solvalio.pdfViewer.render.FillPathOp;
import com.solvalio.pdfViewer.render.RestoreGraphicsOp;
import com.solvalio.pdfViewer.render.SaveGraphicsOp;
import com.solvalio.pdfViewer.render.SetColorOp;
import com.solvalio.pdfViewer.render.SetFontOp;
import com.solvalio.pdfViewer.render.ShowTextOp;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.FormXObject;
import com.solvalio.pdfViewer.resources.GraphicsState;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

public class ListWidget extends FormFieldAnnotation implements WidgetList {
	public ListWidget(double pageHeight, FormFieldBase field) {
		super(pageHeight, field);
	}

	@Override
	public JComponent createComponent(Point2D loc, IPDFActionHandler actHndl) {
		return new ListComponent(this, loc, actHndl);
	}
	
	/**
	 * Writes a marked-content block from /Tx BMC to EMC. It holds a clip 1 unit inside the box, a
	 * blue band for each selected index, and then every option's display text, stepping down one
	 * ascent per line.
	 */
	private byte[] buildAppearanceStream(Vector values, double width, double height) {
		FontBase fnt = getFont();
		double ascent = fnt.getAscent();
		
		ViewerConstants bos = new ViewerConstants();
		
		bos.append("/Tx BMC q ");
		bos.append("\n1 1 " + DECIMAL_FORMAT.format(width - 2) + " " + DECIMAL_FORMAT.format(height - 2) + " re W n");
		
		int[] selected = getListField().getSelectedIndices(values);
		
		double y = 0;
		if (selected != null && selected.length >= 1) {
			// Scroll offset example: with ascent 10, height 35 and the first selection at index 4,
			// y = 1 + 50 = 51. That is at least the height, so y becomes 51 - 35 + 1 = 17 and
			// every row moves up 17. If y is below the height, it resets to 0 and nothing scrolls.
			y = 1 + ascent * (selected[0] + 1);
			if (y - height >= 0) {
				y = y - height + 1;
			} else {
				y = 0;
			}
		}
		
		for (int j = 0; selected != null && j < selected.length; j++) {
			bos.append("\n0.1922 0.4157 0.7725 rg");
			int i = selected[j] + 1;
			// For a one-based row i, the band starts at height - i*ascent - 1, plus the scroll.
			// With height 35, ascent 10 and index 0, the band runs from 24 to 34.
			bos.append("\n1 " + DECIMAL_FORMAT.format((height - i * ascent) - 1 + y) + " " + DECIMAL_FORMAT.format(width - 2) + " " + DECIMAL_FORMAT.format(ascent) + " re f");
		}
		
		bos.append("\nBT\n");
		bos.append(getDefaultAppearance());
		// The text matrix starts at height plus the font descent minus 2, plus the scroll. Each
		// option then moves down one ascent before it is shown.
		bos.append("\n1 0 0 1 1 " + DECIMAL_FORMAT.format(height + fnt.getDescent() - 2 + y) + " Tm");
		
		Vector options = getListField().getExportOptions();
		if (options != null && options.size() > 0) {
			for (int i = 0; i < options.size(); ++i) {
				String dispVal = getListField().getDisplayValue(i);
				// Selected options switch the fill gray to white (1 g) and back to black (0 g)
				// afterwards. An option without display text still advances one line, so the rows
				// stay aligned with their bands.
				if (values != null && values.contains(options.get(i))) {
					bos.append("\n1 g");
					bos.append("\n0 " + DECIMAL_FORMAT.format(-ascent) + " Td");
					if (dispVal != null) {
						bos.append("\n(");
						bos.append(PDFString.encode(TextEncoder.getInstance().encode(dispVal, false), false, false));
						bos.append(") Tj");
					}
					bos.append("\n0 g");
				} else {
					bos.append("\n0 " + DECIMAL_FORMAT.format(-ascent) + " Td");
					if (dispVal != null) {
						bos.append("\n(");
						bos.append(PDFString.encode(TextEncoder.getInstance().encode(dispVal, false), false, false));
						bos.append(") Tj");
					}
				}
			}
		}

		bos.append("\nET \nQ EMC");
		return bos.toByteArray();
	}
	
	/**
	 * Applies the same layout to the parsed operation list of the normal appearance. The
	 * operations between the marked-content start and end found by findMarkedContent are replaced.
	 * A clone of the graphics state recorded there carries the font and text-position changes, so
	 * the original state is untouched. The method does nothing when there is no appearance.
	 */
	private void updateTextStream(Vector values) throws PDFException {
		AnnotationAppearance appearance = getAppearance();
		if (appearance == null) {
			return;
		}
		
		FormXObject form = (FormXObject) appearance.getNormalAppearance();
		double width = getRectangle().getWidth();
		double height = getRectangle().getHeight();
		double ascent = getFont().getAscent();
		Vector drawOps = form.getOperations();
		
		if (drawOps == null) {
			drawOps = new Vector();
		}
		
		Hashtable result = findMarkedContent(drawOps);
		int bmcIndex = PdfUtil.toInt(result.get("bmcIndex"));
		int emcIndex = PdfUtil.toInt(result.get("emcIndex"));
		GraphicsState pdfState = (GraphicsState) ((GraphicsState) result.get("pdfState")).clone();
		
		// Each removal at bmcIndex + 1 shifts the later ops down. Repeating it emcIndex - bmcIndex
		// - 1 times deletes exactly the ops between the markers.
		for (int i = bmcIndex + 1; i < emcIndex; ++i) {
			drawOps.remove(bmcIndex + 1);
		}

		Vector newOps = new Vector();
		pdfState.setFont(getFont());

		newOps.add(new SaveGraphicsOp());
		newOps.add(new SetColorOp(getField().getAppearanceStyle().getTextColor()));
		newOps.add(new SetFontOp(getField().getAppearanceStyle().getFontSetting()));
		newOps.add(new ClipPathOp(new GeneralPath(new Rectangle2D.Double(1, 1, getRectangle().getWidth() - 2, getRectangle().getHeight() - 2)),"W"));
		
		int[] selected = getListField().getSelectedIndices(values);
		
		double y = 0;
		if (selected != null && selected.length > 0) {
			y = 1 + ascent * (selected[0] + 1);
			if (y - height >= 0) {
				y = y - height + 1;
			} else {
				y = 0;
			}
			
			for (int i = 0; i < selected.length; ++i) {
				newOps.add(new SetColorOp(ComponentColors.LIST_SELECTION_COLOR));
				// The band for selected[i] sits one ascent per index below the top, offset by the
				// font descent. The scroll y is added when the rectangle is built.
				double yp = height - ascent * (selected[i] + 1) - getFont().getDescent();
				newOps.add(new FillPathOp(new GeneralPath(new Rectangle2D.Double(1, yp + y, width - 2, ascent)), new PdfKeyword("f"), pdfState, null));
			}
		}		
		
		// Text starts 2 units in, at the top edge plus the scroll. Each row first moves down one
		// ascent, so the first option's baseline is one ascent below the top.
		pdfState.setTextMatrix(new AffineTransform(1, 0, 0, 1, 2, height + y));
		newOps.add(new SetColorOp(Color.black));
		
		Vector options = getListField().getExportOptions();
		if (options != null && options.size() > 0) {
			for (int i = 0; i < options.size(); ++i) {
				if (values != null && values.contains(options.get(i))) {
					newOps.add(new SetColorOp(Color.white));
					pdfState.moveTextPosition(0, -ascent);
					byte[] data = getFont().encode(getListField().getDisplayValue(i), false);
					
					newOps.add(new ShowTextOp(new PDFString(data), pdfState));
			
					// After a selected row, the color returns to the style's text color.
					newOps.add(new SetColorOp(getField().getAppearanceStyle().getTextColor()));
				} else {
					pdfState.moveTextPosition(0, -ascent);
					byte[] data = getFont().encode(getListField().getDisplayValue(i), false);
					newOps.add(new ShowTextOp(new PDFString(data), pdfState));
				}
			}
		}
		
		newOps.add(new EndTextOp());
		newOps.add(new RestoreGraphicsOp());
		// The new ops are inserted right after the marked-content start, which puts them where the
		// removed ops were.
		PdfUtil.insertAll(drawOps, newOps, bmcIndex + 1);
	}

	/**
	 * Creates the AP dictionary if it is missing. Width and height are Rect x2 - x1 and y2 - y1. A
	 * missing N stream is built whole, with a BBox of 0 0 width height and a copy of the
	 * resources. An N that is neither missing nor a stream is left alone.
	 */
	@Override
	public void updateAppearance(PdfDictionary widget, PdfDictionary resources, Vector values)
			throws PDFException {
		if (widget == null) {
			return;
		}
		
		PdfDictionary newAp = (PdfDictionary) widget.get("AP");
		if (newAp == null) {
			newAp = new PdfDictionary();
			widget.put("AP", newAp);
		}

		PdfObject stream = newAp.get("N");

		PdfArray rect = (PdfArray) widget.get("Rect");
		double width = PdfUtil.toDouble(rect.get(2)) - PdfUtil.toDouble(rect.get(0));
		double height = PdfUtil.toDouble(rect.get(3)) - PdfUtil.toDouble(rect.get(1));
		
		if (stream == null) { // creating. Just need to construct the entire thing.
			PDFStream str = new PDFStream();
			PdfArray bbox = new PdfArray();
			bbox.add(new PdfReal(0));
			bbox.add(new PdfReal(0));
			bbox.add(new PdfReal(width));
			bbox.add(new PdfReal(height));
			str.put("BBox", bbox);
			if (resources != null) {
				str.put("Resources", resources.copy());
			}
			str.setData(buildAppearanceStream(values, width, height));
			newAp.set("N", str);
			
		} else if (stream != null && stream instanceof PDFStream) { // updating. Need to just change on the BMC/EMC section
			PDFStream pdfStream = (PDFStream) stream;
			byte[] data = pdfStream.getData();
			String content = new String(data);
			
			updateResources(pdfStream, resources);
			
			// Uses the first /Tx and the last EMC. The new block itself starts with /Tx and ends
			// with EMC, so the old markers are replaced rather than nested. Text outside that span
			// is kept, and a stream with no /Tx is rebuilt entirely.
			int bmc = content.indexOf("/Tx");
			int emc = content.lastIndexOf("EMC");
			
			if (bmc <  0) {
				data = buildAppearanceStream(values, width, height);
			} else {				
				String beforeStream = content.substring(0, bmc);
				String afterStream = content.substring(emc + 3, content.length());

				ViewerConstants bos = new ViewerConstants();
				bos.append(beforeStream);
				bos.append(buildAppearanceStream(values, width, height));
				bos.append(afterStream);
				data = bos.toByteArray();
			}
			
			pdfStream.setData(data);
		}
	}

	@Override
	public void fieldValueChanged() throws PDFException {
		if (dictionary != null) {
			// The dictionary's raw stream is rewritten first, then the parsed op list of the
			// normal appearance.
			updateAppearance(dictionary, getField().getAcroForm().getDefaultResources(), getListField().getValues());
		}
		updateTextStream(getListField().getValues());
	}

	public ListField getListField() {
		return (ListField) formField;
	}
   
	protected void loadFromDictionary(PdfDictionary dict,
  			FormFieldContext formContext, PageResources res, FormOptions formOptions, double pageHeight) throws PDFException {
		PdfName as = (PdfName) dict.get("AS");
		if (as != null) {
			appearanceState = as.getName();
		}
		PdfDictionary resources = null;
		if (res != null) {  
	        resources = res.getResourceDictionary(null, false);
	    }
		ListField listField = (ListField)this.getField();
		PdfDictionary ap = (PdfDictionary) dict.get("AP");
		
		// Empty or missing values always trigger a rebuild with an empty vector, so no row is
		// highlighted. When values exist, an existing AP is kept unless the AcroForm reports that
		// it needs appearances.
		if (listField.getValues() == null || listField.getValues().size() == 0){
			updateAppearance(dict, resources, new Vector());
		}else{
			if (ap == null || getField().getAcroForm().needsAppearances()) {
				updateAppearance(dict, resources, listField.getValues());
			}	
		}
		
	}
}
