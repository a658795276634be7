/*
 * Declares the callbacks a content parser makes while it reads operators: state changes (matrices,
 * colors, line and text parameters, fonts, clipping), path building and painting, text showing,
 * and the drawing of images, forms, ExtGState and shadings. ContentInterpreter implements it and
 * is passed to ContentParser as the receiver of these calls.
 */
package com.solvalio.content.render;

import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfKeyword;
import com.solvalio.pdfViewer.color.ColorConverter;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.shading.Shading;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.Stack;

/**
 * This interface receives the events that are fired while parsing a content stream.
 */
public interface ContentOperatorHandler {
	
	/**
	 * Catch-all hook. ContentInterpreter passes the operator name and its operand stack to every
	 * registered OperatorParser.
	 */
	void executeOperator(String pdfOp, Stack stack);
	
	void closePath();
	void beginText();

	void concatMatrix(AffineTransform transform);
	AffineTransform getCurrentMatrix();
	void setMatrix(AffineTransform transform);
	
	AffineTransform getTextMatrix();
	void moveTo(double x, double y);
	void setLineWidth(double width);
	void setMiterLimit(double limit);
	void setWordSpacing(double spacing);
	
	void setTextLeading(double lead);
	void setLineCap(int newLineCap);
	void setLineJoin(int newLineJoin);
	
	void setTextRise(double textRise);
	void endText();
	
	void fillPath();
	
	/**
	 * The characters given to the text operator. ContentInterpreter has its renderers draw them
	 * and then calls advanceText.
	 */
	void showText(char[] data);
	void showTextArray(PdfArray traFilter);
	
	void applyFont(FontBase traFont);
	
	void saveState();
	void restoreState();
	
	void setFillGray(float fill);
	void setStrokeGray(float stroke);
	
	void setTextRenderMode(int mode);
	void setBlendMode(int mode);

	void setDashPattern(float[] dashArray, float dashPhase);
	/**
	 * ContentInterpreter accepts this value and discards it.
	 */
	void setFlatness(double flatness);
	
	void setFillColor(ColorConverter traColor);
	ColorConverter getFillColor();
	void setFillColorComponents(float[] components);

	void setStrokeColor(ColorConverter traColor);
	ColorConverter getStrokeColor();
	void setStrokeColorComponents(float[] components);

	/**
	 * Painting and clipping with an explicit path and a PDF rule keyword.
	 * ContentInterpreter.drawForm calls clipPathWithRule with a rectangle and W to limit a form to
	 * its BBox.
	 */
	void fillPathWithRule(GeneralPath usePath, PdfKeyword windRule);
	void clipPathWithRule(GeneralPath usePath, PdfKeyword windRule);
	void appendPath(GeneralPath usePath);
	void fillWithPattern(Shading traShading);
	
	void drawImage(PDFStream strImage);
	/**
	 * Receives the stream of a Form XObject. In ContentInterpreter this also interprets the form's
	 * own content in a child interpreter.
	 */
	void drawForm(PDFStream strForm);
	
	void applyExtGState(PDFStream extGS);
	
	void setRenderingIntentName(String ri);
	
	void strokePath();
	void setFontName(String fontName);
	void setFont(FontBase traFont);
	void setCharSpacing(float charSpace);
	void setHorizontalScaling(float hScale);
	void setClipPath(ClipPath pdDefaultPathCommand);
	void setOverprint(boolean overprint);
	void drawShading(Shading traShading);
}
