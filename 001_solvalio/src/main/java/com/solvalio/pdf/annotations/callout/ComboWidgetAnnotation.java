/*
 * Combo box form widget whose visible text is regenerated from the field's display value.
 * updateAppearanceStream rewrites the PDF normal appearance stream: it creates the stream when
 * absent, otherwise it splices a fresh /Tx BMC ... EMC section into the existing one.
 * updateAppearance rewrites the in-memory operator list that the viewer draws. fieldValueChanged
 * runs both after a value change, while loadFromDictionary runs only the stream update. Both place
 * text with getTextPosition and clip to the widget rectangle inset by one unit.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.WidgetCombo;
import com.solvalio.pdf.annotations.support.AppearanceComponent;
import com.solvalio.pdf.form.acroform.ComboField;
import com.solvalio.pdf.form.acroform.FormFieldBase;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.util.ViewerConstants;
import com.solvalio.pdfViewer.actions.IPDFActionHandler;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.font.encoding.TextEncoder;
import com.solvalio.pdfViewer.resources.AppearanceContent;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.GraphicsState;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdfViewer.resources.TextStyle;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class ComboWidgetAnnotation extends FormFieldAnnotation implements WidgetCombo {
	public ComboWidgetAnnotation(double pageHeight, FormFieldBase field) {
		super(pageHeight, field);
		// Widgets of this type start with a 1-unit border, matching the 1-unit clip inset used
		// when drawing text.
		setBorderWidth(1);
	}

	@Override
	public JComponent createComponent(Point2D pageOffset, IPDFActionHandler actionHandler) {
		return new com.solvalio.pdf.annotations.support.ComboFieldComponent(this, pageOffset, actionHandler);
	}
	
	/**
	 * Builds a complete marked-content section: save state, clip to the rectangle inset by one
	 * unit, then the default appearance operators (font and colour) inside a text object. For
	 * w=100 and h=20 the clip reads "1 1 98 18 re W n". Text is positioned and shown only when the
	 * display value is non-empty, so an empty value yields a section with no text.
	 */
	private byte[] buildAppearanceStream(String displayValue, double w, double h) {
		
		ViewerConstants sb = new ViewerConstants();
		
		sb.append("/Tx BMC q ");
		sb.append("1 1 " + (w - 2) + " " + (h - 2) + " re W n");
		sb.append("\nBT\n");
		sb.append(getDefaultAppearanceString());
		
		if (!PdfUtil.isEmpty(displayValue)) {
			Point2D txtPos = getTextPosition(displayValue, getFont(), w, h, getHorzTextAlign());
			sb.append("\n" + numberFormat.format(txtPos.getX()) + " " + numberFormat.format(txtPos.getY()) + " Td");
			sb.append("\n(");
			
			// The value is encoded to bytes and then escaped as a PDF literal string, so it can
			// sit inside the surrounding parentheses.
			sb.append(PDFString.encode( TextEncoder.getInstance().encode(displayValue, false), false, false ));
			
			sb.append(") Tj");
		}
		sb.append("\nET \nQ EMC");
		
		return sb.toByteArray();
	}


	public ComboField getComboField() {
		return (ComboField)field;
	}
	
	public void fieldValueChanged() throws PDFException {
		ComboField cbField = getComboField();

		// The PDF stream is updated only when a dictionary is attached; the on-screen operators
		// are refreshed in either case.
		if (dictionary != null) {
			updateAppearanceStream(dictionary, cbField.getAcroForm().getDefaultResources(), cbField.getDisplayValue(cbField.getValue()));
		}
		
		updateAppearance( getComboField().getDisplayValue(cbField.getValue() ));

	}

	/**
	 * Text origin inside the widget; a padding of 2 is kept from the border.
	 * Alignment 4 places the text on the right, 0 centers it.
	 */
	private Point2D getTextPosition(String measureString,
			FontBase font, double w, double h, int hta) {
		double stringWidth = font.measureText(PdfUtil.emptyIfNull(measureString).toCharArray(), new TextStyle());
		
		// Left alignment keeps a padding of 2 from the left edge. For a box 100 wide and text 40
		// wide, right alignment gives x=58 and centring gives x=30.
		double fdXPos = 2;
		
		if (hta == SwingConstants.RIGHT) {
			 fdXPos = w - stringWidth - 2;
		} else if (hta == SwingConstants.CENTER) {
			fdXPos = (w - stringWidth)/2;	
		} 

		double ascent = font.getDescent() - font.getLeading();
		double fdYPos = (h - ascent)/2;

		return new Point2D.Double(fdXPos, fdYPos);
	}
	
	/**
	 * Replaces the displayed text in the content of the current appearance.
	 * @param displayValue
	 */
	private void updateAppearance(String displayValue) {
		AppearanceComponent ap = getAppearance();
		
		String measureString = PdfUtil.emptyIfNull(displayValue);
		
		// Without an appearance component there is nothing to redraw.
		if (ap == null) 
			return;
		
		AppearanceContent dap = (AppearanceContent) ap.getContent();
		if (dap != null) {
			Vector content = dap.getOperators();
			if (content == null)
				content = new Vector();
			
			//find bmc, emc
			Hashtable markedContent = findMarkedContent(content);
			// Indices of the BMC and EMC operators that delimit the text section; the new text is
			// inserted between them.
			int bmcIndex = PdfUtil.toInt( markedContent.get("bmcIndex") );
			int emcIndex = PdfUtil.toInt( markedContent.get("emcIndex") );

			// Cloned so that moving the text position does not alter the graphics state stored
			// with the marked content.
			GraphicsState gs = (GraphicsState) ((GraphicsState)markedContent.get("pdfState")).clone();
			
			// delete everything up to emc from the list of content;
			for (int i = bmcIndex + 1; i < emcIndex ; i++) {
				content.remove(bmcIndex + 1);
			}

			Vector textOperators = new Vector();
			gs.setFont(getFont());
			textOperators.add(new com.solvalio.pdfViewer.operators.SetColor(getField().getDefaultAppearance().getColor()));
			textOperators.add(new com.solvalio.pdfViewer.operators.SetFont(getField().getDefaultAppearance().getFont()));
			
			Point2D measurePos = getTextPosition(measureString, getFont(), getRectangle().getWidth(), getRectangle().getHeight(), getHorzTextAlign());

			gs.moveTextPosition(measurePos.getX(), measurePos.getY());

			
			// Save, clip to the inset rectangle, show, then restore, so the clip does not leak
			// past this text.
			textOperators.add(new com.solvalio.pdfViewer.operators.SaveState());
			
			textOperators.add( new com.solvalio.pdfViewer.operators.ClipPath( new GeneralPath(new Rectangle2D.Double(1, 1, 
					getRectangle().getWidth()-2, getRectangle().getHeight()-2)), "W"));
			
			byte []data = getFont().encode(measureString, false);
		    textOperators.add(new com.solvalio.pdfViewer.operators.ShowText(new PDFString(data), gs));
		    textOperators.add(new com.solvalio.pdfViewer.operators.RestoreState());
			
			// Inserted right after BMC, so they end up before the EMC that the loop above left in
			// place.
			PdfUtil.insertAll(content, textOperators, bmcIndex + 1);
		}
	}
	
	public void updateAppearanceStream(PdfDictionary annotationDict, PdfDictionary acroFormR, String displayValue) throws PDFException {

		if (annotationDict != null) {
			// may not have AP, need to create one
			PdfDictionary appearance = (PdfDictionary)annotationDict.get("AP");
			// A missing AP dictionary is created and attached, so later code can always store N in
			// it.
			if (appearance == null) {
				appearance = new PdfDictionary();
				annotationDict.put("AP", appearance);
			}
			PdfObject normal = appearance.get("N");

			PdfArray rectA = (PdfArray)annotationDict.get("Rect");
			// Rect holds [x1 y1 x2 y2]; for [10 20 110 40] the widget is 100 wide and 20 high.
			double w = PdfUtil.toDouble(rectA.get(2)) - PdfUtil.toDouble(rectA.get(0));
			double h = PdfUtil.toDouble(rectA.get(3)) - PdfUtil.toDouble(rectA.get(1));

			if (normal == null)  // there was no normal appearance
			{
				PDFStream nStr = new PDFStream();
				
				// bbox
				PdfArray bbox = new PdfArray();
				bbox.add(new PdfReal(0));
				bbox.add(new PdfReal(0));
				bbox.add(new PdfReal(w));
				bbox.add(new PdfReal(h));
				// BBox starts at the origin, matching the coordinates used by
				// buildAppearanceStream.
				nStr.put("BBox", bbox);
				
				if (acroFormR != null)
					nStr.put("Resources", acroFormR.copy());
				
				nStr.setData(buildAppearanceStream(displayValue, w, h));
				
				// Stored as an indirect object, so the stream is referenced from AP rather than
				// embedded inline.
				appearance.putIndirect("N", nStr);
			}
			else if (normal != null && normal instanceof PDFStream) {
				PDFStream nStr = (PDFStream)normal;
				//Decode Stream
				byte[] data = nStr.getDecoded();
				String sb = new String(data);
				
				// Resources are merged before the text is replaced, so the font named in the new
				// section can be found.
				mergeResources(nStr, acroFormR);
				
				// replace the text between /Tx BMC and EMC, keeping what surrounds it
				int start = sb.indexOf("/Tx");
				int end = sb.lastIndexOf("EMC");
				
				byte [] newData;
				if (start < 0) {
					newData = buildAppearanceStream(displayValue, w, h);
				} else {
					String pre = sb.substring(0, start);
					String post = sb.substring(end + 3, sb.length());
					
					ViewerConstants sb2 = new ViewerConstants();
					sb2.append(pre);
					sb2.append(buildAppearanceStream(displayValue, w, h));
					sb2.append(post);
					newData = sb2.toByteArray();
				}
				nStr.setData(newData);
				
			}
		}
	}
	
	@Override
	protected void loadFromDictionary(PdfDictionary dict, FormFieldContext ffcontext, PageResources resources, FormOptions fboptions, double pageHeight) throws PDFException {

		// The appearance state name is kept for later appearance selection.
		PdfName asV = (PdfName)dict.get("AS");
		if (asV != null)
			appearanceState = asV.getName();
		
		PdfDictionary r = null;
		if (resources != null)
			r = resources.ensureResources(null, false);
		
		PdfDictionary ap = (PdfDictionary)dict.get("AP");
		// An empty value always rebuilds the stream with no text. Otherwise the stream is rebuilt
		// only when AP is missing or the form asks for appearances to be regenerated.
		if (PdfUtil.isEmpty(((ComboField)getField()).getValue())) {
			updateAppearanceStream(dict, r, "");
		} else if (ap == null || getField().getAcroForm().needsAppearances() ) {
			updateAppearanceStream(dict, r, ((ComboField)getField()).getDisplayValue(((ComboField)getField()).getValue()));
		}

	}
}
