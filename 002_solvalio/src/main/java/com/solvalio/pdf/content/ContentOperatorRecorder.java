/*
 * Records the content-stream operators reported by the ContentStreamProcessor callbacks as
 * ContentCommand objects and renders nothing itself. Each callback appends one command to
 * operations, so the list keeps the order in which the callbacks arrive. Drawing and text-showing
 * callbacks also store a copy of optionalContentStack, so each element keeps the marked-content
 * nesting that was in force when it was drawn. Pattern colours take two calls: setPatternColor
 * stores the components, and the next setPaint records them with the paint and then clears them.
 * applyExtGState resolves a named ExtGState dictionary into a list of GraphicsStateParameter
 * entries and wraps them in one ExtGStateCommand.
 */
package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.AlphaCommand;
import com.solvalio.pdf.content.commands.BeginMarkedContentCommand;
import com.solvalio.pdf.content.commands.BeginTextCommand;
import com.solvalio.pdf.content.commands.BlendModeCommand;
import com.solvalio.pdf.content.commands.CharSpacingCommand;
import com.solvalio.pdf.content.commands.ClipCommand;
import com.solvalio.pdf.content.commands.ColorSpaceCommand;
import com.solvalio.pdf.content.commands.ConcatMatrixCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.DashArrayCommand;
import com.solvalio.pdf.content.commands.EndMarkedContentCommand;
import com.solvalio.pdf.content.commands.EndTextCommand;
import com.solvalio.pdf.content.commands.ExtGStateCommand;
import com.solvalio.pdf.content.commands.FlatnessCommand;
import com.solvalio.pdf.content.commands.FormElement;
import com.solvalio.pdf.content.commands.GraphicsStateParameter;
import com.solvalio.pdf.content.commands.HalftoneCommand;
import com.solvalio.pdf.content.commands.HorizontalScaleCommand;
import com.solvalio.pdf.content.commands.ImageElement;
import com.solvalio.pdf.content.commands.LineCapCommand;
import com.solvalio.pdf.content.commands.LineJoinCommand;
import com.solvalio.pdf.content.commands.LineWidthCommand;
import com.solvalio.pdf.content.commands.MiterLimitCommand;
import com.solvalio.pdf.content.commands.MoveTextCommand;
import com.solvalio.pdf.content.commands.NextLineCommand;
import com.solvalio.pdf.content.commands.NextLineShowTextCommand;
import com.solvalio.pdf.content.commands.OverprintCommand;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.content.commands.PatternColorCommand;
import com.solvalio.pdf.content.commands.RenderingIntentCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.content.commands.SetColorCommand;
import com.solvalio.pdf.content.commands.SetFontCommand;
import com.solvalio.pdf.content.commands.ShadingCommand;
import com.solvalio.pdf.content.commands.ShowTextAdjustedCommand;
import com.solvalio.pdf.content.commands.ShowTextCommand;
import com.solvalio.pdf.content.commands.SoftMaskCommand;
import com.solvalio.pdf.content.commands.TextFieldContext;
import com.solvalio.pdf.content.commands.TextLeadingCommand;
import com.solvalio.pdf.content.commands.TextRenderingModeCommand;
import com.solvalio.pdf.content.commands.TextRiseCommand;
import com.solvalio.pdf.content.commands.TransformCommand;
import com.solvalio.pdf.content.commands.Type3GlyphCommand;
import com.solvalio.pdf.content.commands.WordSpacingCommand;
import com.solvalio.pdf.content.commands.XObjectElement;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.graphics.BlendModes;
import com.solvalio.pdf.graphics.SoftMask;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdfViewer.color.PdfColorSpace;
import com.solvalio.pdfViewer.decode.RenderedStreamImage;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.image.ImageDecoder;
import com.solvalio.pdfViewer.image.ImageFactory;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdfViewer.shading.PatternPaint;
import com.solvalio.pdfViewer.shading.Shading;
import com.solvalio.util.DebugLog;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

public class ContentOperatorRecorder extends ContentStreamProcessor {
	/**
	 * Recorded commands in callback order. getOperations hands out this same vector, so anything a
	 * caller adds or removes changes the recording.
	 */
	protected Vector<ContentCommand> operations = new Vector<ContentCommand>();

	/**
	 * Components of an uncoloured tiling pattern, given by setPatternColor just before setPaint
	 * records the pattern.
	 */
	private float[] patternComponents;
	
	
	/**
	 * Hands the page resources and document context to the base processor.
	 */
	public ContentOperatorRecorder(PageResources pdfFile, DocumentContext doc, PdfDictionary resources) {
		super(pdfFile, doc);
	}
	
	@Override
	protected void beginMarkedContent(String tag) {
		operations.add(new BeginMarkedContentCommand(tag));
	}
	



	@Override
	protected void beginMarkedContent(String tag, PdfObject properties) {
		operations.add(new BeginMarkedContentCommand(tag, properties));
	}
	
	
	@Override
	protected void clip(GeneralPath path) {
		// The path stays current after W, so it is copied: the painting operator that follows may
		// still close it.
		operations.add(new ClipCommand((GeneralPath) path.clone()));
	}
	
	
	@Override
	protected void concatMatrix(AffineTransform transform) {
		operations.add(new ConcatMatrixCommand(transform));
	}
	

	@Override
	protected void saveGraphicsState() {
		operations.add(new SaveStateCommand());
	}
	
	
	@Override
	protected void restoreGraphicsState() {
		operations.add(new RestoreStateCommand());
	}

	
	public Vector<ContentCommand> getOperations() {
		return operations;
	}

	
	@Override
	protected void showTextWithSpacing(double charSpace, double wordSpace, char[] string) {
		// The Vector built from optionalContentStack is a snapshot, so later marked-content pushes
		// and pops do not change the nesting stored with this command.
		operations.add(new ShowTextAdjustedCommand(string, new Vector<>(optionalContentStack), wordSpace, charSpace));
	}
	
	
	@Override
	protected void moveToNextLineAndShow(char[] string) {
		operations.add(new NextLineShowTextCommand(string, new Vector<>(optionalContentStack)));
	}

	
	
	@Override
	protected void moveText(double tx, double ty) {
		operations.add(new MoveTextCommand(tx, ty));
	}
	
	
	@Override
	protected void moveTextAndSetLeading(double tx, double ty) {
		// Records the same command type as moveText, with the extra flag set to true to mark the
		// form that also sets leading.
		operations.add(new MoveTextCommand(tx, ty, true));
	}
	
	
	@Override
	protected void beginText() {
		operations.add(new BeginTextCommand());
	}
	

	@Override
	protected void drawForm(AppearanceForm appearance, String name) {
		operations.add(new FormElement(appearance, name, new Vector<>(optionalContentStack)));
	}
	

	@Override
	protected void drawImage(PDFStream img, String resourceName, String imageOperator) {
		// An inline image (ID) has no resource name; its dictionary and data are kept to be
		// written back.
		ImageElement element = new ImageElement(img, resourceName, new Vector<>(optionalContentStack));
		try {
			ImageFactory factory = resourceManager.getImageFactory();
			// A null resource name marks an inline image, which is decoded from the stream itself.
			// A named image is an XObject loaded through the factory.
			ImageDecoder decoder = resourceName == null ? factory.createInlineImage(img, resources, resourceManager) : factory.loadImage(img, resources, resourceManager);
			element.setImage(RenderedStreamImage.create(img, decoder));
		} catch (PDFException e) {
			// The failure is only logged. The element below is still added, so the sequence of
			// operations keeps the image's place and its stored data.
			DebugLog.log(e);
		}
		operations.add(element);
	}
	

	@Override
	protected void drawPath(GeneralPath path, String fillRule) throws PDFException {
		operations.add(new PathCommand(path, fillRule, new Vector<>(optionalContentStack)));
	}

	
	@Override
	protected void drawShading(Shading shading, String matName) {
		operations.add(new ShadingCommand(shading, matName, new Vector<>(optionalContentStack)));
	}


	@Override
	protected void drawPostScript(PDFStream stream, String resourceName) {
		operations.add(new XObjectElement(stream, resourceName, new Vector<>(optionalContentStack)));
	}

	
	@Override
	protected void endText() {
		operations.add(new EndTextCommand());
	}
	
	
	@Override
	protected void nextLine() {
		operations.add(new NextLineCommand());
	}
	
	
	@Override
	protected void setColor(float[] c, boolean isStroke, boolean isScn, String operator) {
		// This overload receives no colour space, so it records null in that slot. The other
		// setColor overload records the colour space it is given.
		operations.add(new SetColorCommand(c, null, isStroke, operator));
	}
	
	
	@Override
	protected void setColorSpace(PdfColorSpace cs, PdfObject fillSpaceOp, boolean isStrokeColorSpace) {
		operations.add(new ColorSpaceCommand(cs, fillSpaceOp, isStrokeColorSpace));
	}
	
	
	@Override
	protected void setColor(float[] c, PdfColorSpace colorSpace, boolean isStroke, String operator) {
		operations.add(new SetColorCommand(c, colorSpace, isStroke, operator));
	}
	
	
	@Override
	protected void setLineDash(float dashPhase, PdfArray patDash, boolean isDash) throws PDFException {
		// A non-empty array is converted entry by entry to floats, so [3 2] with phase 1 records
		// {3, 2} and phase 1. An empty array records a null array with phase 0, which is the
		// solid-line case, and the given phase is dropped.
		if ( patDash.size() > 0 ) {
			float[] dashArray = new float[patDash.size()];
			for (int i=0; i<patDash.size(); i++) {
				dashArray[i] = PdfUtil.toFloat(patDash.get(i));
			}

			operations.add(new DashArrayCommand(dashArray, dashPhase));
		} else {
			operations.add(new DashArrayCommand(null, 0));
		}
	}


	@Override
	protected void setLineWidth(float lineWidth) {
		operations.add(new LineWidthCommand(lineWidth));
	}


	@Override
	protected void setFont(FontBase font, String name) {
		operations.add(new SetFontCommand(font, name));
	}


	@Override
	protected void setType3Glyph(double width, Rectangle2D rect) {
		operations.add(new Type3GlyphCommand(width, rect));
	}


	@Override
	protected void setGlyphWidth(double width) {
		operations.add(new Type3GlyphCommand(width));
	}


	@Override
	protected void setLineCap(int lineCap) {
		// Maps the PDF cap codes to BasicStroke constants: 0 is butt and 1 is round. Every other
		// value, including 2, out-of-range values and negative values, becomes square.
		if ( lineCap == 0 )
			operations.add(new LineCapCommand(BasicStroke.CAP_BUTT));
		else if ( lineCap == 1 )
			operations.add(new LineCapCommand(BasicStroke.CAP_ROUND));
		else
			operations.add(new LineCapCommand(BasicStroke.CAP_SQUARE));
	}
	
	
	@Override
	protected void setLineJoin(int lineJoin) {
		operations.add(new LineJoinCommand(lineJoin));
	}
	
	
	@Override
	protected void setMiterLimit(float miterLimit) {
		operations.add(new MiterLimitCommand(miterLimit));
	}
	
	
	@Override
	protected void setFlatness(double flatness) {
		operations.add(new FlatnessCommand(flatness));
	}
	
	
	@Override
	protected void setTextRenderingMode(int mode) {
		operations.add(new TextRenderingModeCommand(mode));
	}
	
	
	@Override
	protected void setPatternColor(PatternPaint patternPaint, float[] c, boolean isStroke, String operator) {
		// Records nothing here. The components wait in patternComponents until setPaint records
		// the pattern.
		patternComponents = c;
	}
	
	
	@Override
	protected void setPaint(Paint paint, boolean isStroke, String operator, String patternName) {
		// Uses whatever setPatternColor stored, which is null if it was not called first, for
		// example for a coloured pattern. The field is then reset so the components do not carry
		// over to a later pattern.
		operations.add(new PatternColorCommand(paint, patternComponents, isStroke, patternName));
		patternComponents = null;
	}
	
	
	@Override
	protected void setRenderingIntent(PdfName name) {
		operations.add(new RenderingIntentCommand(name));
	}
	
	
	@Override
	protected void setLeading(double leading) {
		operations.add(new TextLeadingCommand(leading));
	}
	
	
	@Override
	protected void setRise(double rise) {
		operations.add(new TextRiseCommand(rise));
	}
	
	
	@Override
	protected void setWordSpacing(double wordSpacing) {
		operations.add(new WordSpacingCommand(wordSpacing));
	}
	
	
	@Override
	protected void setTextMatrix(AffineTransform transform) {
		operations.add(new TransformCommand(transform));
	}
	
	
	@Override
	protected void setCharSpacing(double charSpacing) {
		operations.add(new CharSpacingCommand(charSpacing));
	}


	@Override
	protected void setHorizontalScaling(double horizontalScale) {
		operations.add(new HorizontalScaleCommand(horizontalScale));
	}
	
	
	@Override
	protected void showText(char[] ca) {
		operations.add(new ShowTextCommand(ca, new Vector<>(optionalContentStack)));
	}
	
	
	@Override
	protected void showTextArray(PdfArray textAdjustmentArray) {
		operations.add(new TextFieldContext(textAdjustmentArray, new Vector<>(optionalContentStack)));
	}


	@Override
	protected void endMarkedContent() {
		operations.add(new EndMarkedContentCommand());
	}
	
	
	@Override
	protected void applyExtGState(Stack<PdfObject> operandStack) throws PDFException {
		// The name operand is popped from the stack and looked up in the page resources. If there
		// is no such dictionary, a PDFException is thrown and nothing is recorded for this
		// operator.
		PdfName extendedGraphicsStateName = (PdfName) operandStack.pop();
		PdfDictionary extendedGraphicsStateDict = resources.findExtGState(extendedGraphicsStateName.getName());
		if (extendedGraphicsStateDict == null) {
			throw new PDFException("Missing Extended Graphic State Dictionary: " + extendedGraphicsStateName.getName());
		} else {
			Vector<GraphicsStateParameter> atoms = new Vector<GraphicsStateParameter>();
			
			// Check and add Overprint commands
            PdfObject overprintOp = extendedGraphicsStateDict.get("OP");
            PdfObject NonStrokeOverprintOp = extendedGraphicsStateDict.get("op");

            // Overprint command needs either OP or op. If neither is there, we skip
            if ( !(overprintOp == null && NonStrokeOverprintOp == null )){
	            boolean strokeOverprint = PdfUtil.toBoolean(overprintOp, false);
	            boolean fillOverprint = PdfUtil.toBoolean(NonStrokeOverprintOp, strokeOverprint);
				// When the overprint entry is present, it is always the first element of atoms.
				// The entries after it follow the dictionary's key enumeration order.
				atoms.add(new OverprintCommand(fillOverprint, strokeOverprint));
            }
			
			Enumeration<?> keys = extendedGraphicsStateDict.keys();
			
			while (keys.hasMoreElements()) {
				String dcs = (String) keys.nextElement();
				
				// LW, LC, LJ and ML become line-width, line-cap, line-join and miter-limit
				// entries. LC and LJ pass their integer values straight through without the
				// mapping that setLineCap applies.
				if (PdfUtil.keyEquals("LW", dcs)) {
					atoms.addElement(new LineWidthCommand(PdfUtil.toFloat(extendedGraphicsStateDict.get(dcs))));
				} 
				else if (PdfUtil.keyEquals("LC", dcs)) {
					atoms.addElement(new LineCapCommand(PdfUtil.toInt(extendedGraphicsStateDict.get(dcs))));
				} 
				else if (PdfUtil.keyEquals("LJ", dcs)) {
					atoms.addElement(new LineJoinCommand(PdfUtil.toInt(extendedGraphicsStateDict.get(dcs))));
				} 
				else if (PdfUtil.keyEquals("ML", dcs)) {
					atoms.addElement(new MiterLimitCommand(PdfUtil.toFloat(extendedGraphicsStateDict.get(dcs))));
				}
				// The dash pattern is skipped.
				else if (PdfUtil.keyEquals("D", dcs)) {
					
				} 		
				else if (PdfUtil.keyEquals("RI", dcs)) {
					
				}
				else if (PdfUtil.keyEquals("OP", dcs)) {
					
				} 
				else if (PdfUtil.keyEquals("op", dcs)) {
					
				} 
				else if (PdfUtil.keyEquals("OPM", dcs)) {
					
				}
				else if (PdfUtil.keyEquals("Font", dcs)) {
					
				} 
				else if (PdfUtil.keyEquals("BG", dcs) || PdfUtil.keyEquals("BG2", dcs)) {
					
				}
				else if (PdfUtil.keyEquals("UCR", dcs) || PdfUtil.keyEquals("UCR2", dcs)) {
					
				} 
				else if (PdfUtil.keyEquals("TR", dcs) || PdfUtil.keyEquals("TR2", dcs)) {
					
				}
				
				else if (PdfUtil.keyEquals("HT", dcs)) {
					// A dictionary that has a HalftoneName yields a halftone spec with its type
					// and name, and a dictionary without one yields no entry. Any value that is
					// not a dictionary yields a command holding null.
					PdfObject entry = extendedGraphicsStateDict.get("HT");
					int type;
					if (entry instanceof PdfDictionary) {
						type = PdfUtil.toInt(((PdfDictionary) entry).lookup("HalftoneType"));
						
						String name = null;
						
						if (((PdfDictionary) entry).lookup("HalftoneName") != null) {
							name = ((PdfDictionary) entry).lookup("HalftoneName").getStringValue();
							atoms.addElement(new HalftoneCommand(new HalftoneCommand.HalftoneSpec (type, name)));
						}
						
					} else {
						atoms.addElement(new HalftoneCommand(null));
					}
				} else if (PdfUtil.keyEquals("HT2", dcs) || PdfUtil.keyEquals("FL", dcs)
						|| PdfUtil.keyEquals("SM", dcs) || PdfUtil.keyEquals("SA", dcs)) {
					// Skipped
				} else if (PdfUtil.keyEquals("SMask", dcs)) {
					// The name None records a null mask, which clears it, and a dictionary is
					// turned into a SoftMask using the resource manager. Any other value adds no
					// entry.
					PdfObject smask = extendedGraphicsStateDict.get(dcs);
					if (smask.isName("None"))
						atoms.addElement(new SoftMaskCommand(null));
					else if (smask instanceof PdfDictionary) {
						SoftMask softMask = new SoftMask((PdfDictionary)smask, resourceManager);
						atoms.addElement(new SoftMaskCommand(softMask));
					}
				}

				// Stroking Alpha
				else if (PdfUtil.keyEquals("CA", dcs)) {
					float strokeAlpha = PdfUtil.toFloat(extendedGraphicsStateDict.get(dcs));
					// The true flag marks stroking alpha (CA). The ca branch below passes false
					// for non-stroking alpha.
					atoms.add(new AlphaCommand(strokeAlpha, true));
				}
				//Nonstroking Alpha
				else if (PdfUtil.keyEquals("ca", dcs)) {
					float nonStrokeAlpha = PdfUtil.toFloat(extendedGraphicsStateDict.get(dcs));
					atoms.add(new AlphaCommand(nonStrokeAlpha, false));
				}
				else if (PdfUtil.keyEquals("AIS", dcs)) {
					// Alpha Source
					
				}
				else if (PdfUtil.keyEquals("TK", dcs)) {
					// Text knockout
					
				}
				else if (PdfUtil.keyEquals("Type", dcs)) {
					// Skip type
				}
				else if (PdfUtil.keyEquals("Name", dcs)) {
					// Skip name
				}
				else if (PdfUtil.keyEquals("BM", dcs)) {
					// Blend mode
					PdfObject obj = extendedGraphicsStateDict.get(dcs);
					
					// A single name is recorded as given. For an array, the first name that
					// BlendModes supports wins: for example, [/X /Multiply] records Multiply if X
					// is unsupported. If no entry is supported, Normal is recorded.
					if (obj instanceof PdfName){
						// A single blend-mode name is recorded even if unsupported.
						atoms.add(new BlendModeCommand(obj.toString()));
					} else if (obj instanceof PdfArray){
						//Find first blend mode supported by current implementation
						boolean blendModeFound = false;
						for (int i = 0; i < ((PdfArray)obj).size(); i++) {
							if (BlendModes.isSupported(((PdfName)((PdfArray)obj).get(i)).toString())){
								atoms.add(new BlendModeCommand(((PdfArray)obj).get(i).toString()));
								blendModeFound = true;
								break;
							}
						}
						//If none found, default to Normal
						if (!blendModeFound){
							atoms.add(new BlendModeCommand("Normal"));
						}

					}

				}
				else {
					// In debug mode an unknown key throws, which abandons the whole ExtGState so
					// that no command is added. Otherwise the key is logged and skipped.
					if (DebugLog.isDebug())
						throw new PDFException("Unrecognized extended graphic state entry: " + dcs);
					else
						DebugLog.log("Ignoring unrecognized extended graphic state entry when parsing file: " + dcs);

				}
			}
			
			// One command is recorded per ExtGState operator, even when atoms is empty.
			operations.add(new ExtGStateCommand(extendedGraphicsStateName.getName(), atoms));
		}
	}
}
