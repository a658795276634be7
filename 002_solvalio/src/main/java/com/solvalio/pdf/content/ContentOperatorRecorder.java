package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.TextFieldContext;
import com.solvalio.pdf.content.commands.AlphaStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.content.commands.LineWidthCommand;
import com.solvalio.pdf.content.commands.TextBytesCommand;
import com.solvalio.pdf.content.commands.TextFormatter;
import com.solvalio.pdf.content.commands.RestoreGraphicsCommand;
import com.solvalio.pdf.content.commands.MoveTextCommand;
import com.solvalio.pdf.content.commands.ExtGStateCommand;
import com.solvalio.pdf.content.commands.ShowTextAdjustedCommand;
import com.solvalio.pdf.content.commands.FillFlagCommand;
import com.solvalio.pdf.content.commands.BeginTextCommand;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.content.commands.PathLineCommand;
import com.solvalio.pdf.content.commands.TextRenderingModeCommand;
import com.solvalio.pdf.content.commands.ColorSpaceCommand;
import com.solvalio.pdf.content.commands.InlineImageCommand;
import com.solvalio.pdf.content.commands.DashArrayCommand;
import com.solvalio.pdf.content.commands.WordSpacingCommand;
import com.solvalio.pdf.content.commands.FormElement;
import com.solvalio.pdf.content.commands.PatternColorCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.NamedPathCommand;
import com.solvalio.pdf.content.commands.ShowTextArrayCommand;
import com.solvalio.pdf.content.commands.ConcatMatrixCommand;
import com.solvalio.pdf.content.commands.HalftoneCommand;
import com.solvalio.pdf.content.commands.FlatnessCommand;
import com.solvalio.pdf.content.commands.SoftMaskCommand;
import com.solvalio.pdf.content.commands.DashPatternCommand;
import com.solvalio.pdf.content.commands.DictionaryOperandCommand;
import com.solvalio.pdf.content.commands.ShadingCommand;
import com.solvalio.pdf.content.commands.CurveToCommand;
import com.solvalio.pdf.content.commands.NamedOperandCommand;
import com.solvalio.pdf.content.commands.ColorCommand;
import com.solvalio.pdf.content.commands.FloatCommand;
import com.solvalio.pdf.content.commands.EndMarkedContentCommand;
import com.solvalio.pdf.content.commands.LineJoinCommand;
import com.solvalio.pdf.content.commands.MarkedContentCommand;
import com.solvalio.pdf.content.commands.TextRiseCommand;
import com.solvalio.pdf.content.commands.LineCapCommand;
import com.solvalio.pdf.content.commands.OverprintCommand;
import com.solvalio.pdf.content.commands.SaveGraphicsCommand;
import com.solvalio.pdf.content.commands.TransformCommand;
import com.solvalio.pdf.content.commands.CharSpacingCommand;
import com.solvalio.pdf.content.commands.HorizontalScaleCommand;
import com.solvalio.pdf.content.commands.TextSizeCommand;
import com.solvalio.pdf.content.commands.TextLeadingCommand;
import com.solvalio.pdf.content.commands.TextFontCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.font.AnnotationContext;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.graphics.BlendModes;
import com.solvalio.pdf.render.SoftMask;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdfViewer.color.ColorSpace2;
import com.solvalio.pdfViewer.form.AppearanceForm;
import com.solvalio.pdfViewer.paint.PatternColor;
import com.solvalio.pdfViewer.paint.Shading;
import com.solvalio.pdfViewer.image.PdfImage;
import com.solvalio.pdfViewer.text.FontMetricsSource;
import com.solvalio.util.DebugLog;

import java.awt.BasicStroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * Records content-stream operators as command objects in parse order instead of rendering them, so
 * the list can be replayed or processed later.
 */
public class ContentOperatorRecorder extends ContentStreamProcessor {
	protected OperationList<ContentCommand> operations = new OperationList<ContentCommand>();
	/**
	 * Set when an alpha state reports a negative size; getOperations then normalizes the list
	 * once.
	 */
	private boolean pendingAlphaReset = false;
	
	
	public ContentOperatorRecorder(AnnotationContext pdfFile, DocumentContext doc, PdfDictionary resources) {
		super(pdfFile, doc);
	}
	
	@Override
	protected void addText(String text) {
		operations.add(new TextFormatter(text));
	}
	



	@Override
	protected void addTextWithFont(String substring, PdfObject fontOp) {
		operations.add(new TextFontCommand(substring, fontOp));
	}
	
	
	@Override
	protected void addPath(GeneralPath path) {
		operations.add(new PathCommand(path));
	}
	
	
	@Override
	protected void addConcatMatrix(AffineTransform transform) {
		operations.add(new ConcatMatrixCommand(transform));
	}
	

	@Override
	protected void addSaveState() {
		operations.add(new SaveGraphicsCommand());
	}
	
	
	@Override
	protected void addRestoreState() {
		operations.add(new RestoreGraphicsCommand());
	}

	
	public OperationList<ContentCommand> getOperations() {
		// Post-process the recorded list once, if flagged
		if (pendingAlphaReset) {
			// Normalization runs lazily and only once; recording more alpha states afterwards can
			// set the flag again.
			operations = OperationLists.normalize(operations, true);
			pendingAlphaReset = false;
		}

		return operations;
	}

	
	@Override
	protected void addShowTextAdjusted(double xSpace, double ySpace, char[] string) {
		// Commands that draw content take a copy of the optional-content stack, so later pushes
		// and pops do not change what was recorded.
		operations.add(new ShowTextAdjustedCommand(string, new Vector<>(optionalContentStack), xSpace, ySpace));
	}
	
	
	@Override
	protected void addShowTextArray(char[] string) {
		operations.add(new ShowTextArrayCommand(string, new Vector<>(optionalContentStack)));
	}

	
	
	@Override
	protected void addMoveTextPosition(double tx, double ty) {
		operations.add(new MoveTextCommand(tx, ty));
	}
	
	
	@Override
	protected void addBeginText() {
		operations.add(new BeginTextCommand());
	}
	
	
	@Override
	protected void addXObject(AppearanceForm appearance, String name) {
		operations.add(new FormElement(appearance, name, new Vector<>(optionalContentStack)));
	}
	

	@Override
	protected void addInlineImage(PdfImage img, String startDelimeter, String endDelimeter) {
		operations.add(new InlineImageCommand(img, new Vector<>(optionalContentStack), startDelimeter, endDelimeter));
	}
	

	@Override
	protected void addPathWithName(GeneralPath path, String fillRule) throws PDFException {
		operations.add(new NamedPathCommand(path, fillRule, new Vector<>(optionalContentStack)));
	}

	
	@Override
	protected void addShading(Shading shading, String matName) {
		operations.add(new ShadingCommand(shading, matName, new Vector<>(optionalContentStack)));
	}


	@Override
	protected void addMarkedContent(PDFStream stream) {
		operations.add(new MarkedContentCommand(stream));
	}

	
	@Override
	protected void addEndText() {
		operations.add(new RestoreStateCommand());
	}
	
	
	@Override
	protected void addEndPath() {
		operations.add(new SaveStateCommand());
	}
	
	
	protected void addFillFlag (float alpha, boolean isFilled) {
		operations.add(new FillFlagCommand(alpha, isFilled));
	}
	
	
	protected void addNamedOperand (String lastName) {
		operations.add(new NamedOperandCommand(lastName));
	}
	
	
	@Override
	protected void addDashPattern(float[] ia, boolean isPat, boolean fdp, String lastName) {
		operations.add(new DashPatternCommand(ia, isPat, fdp, lastName));
	}
	
	
	@Override
	protected void addColorSpace(ColorSpace2 cs, PdfObject fillSpaceOp, boolean isFillColorSpace) {
		operations.add(new ColorSpaceCommand(cs, fillSpaceOp, isFillColorSpace));
	}
	
	
	@Override
	protected void addColor(float[] c, ColorSpace2 colorSpace, boolean isPatternFill, String patName) {
		operations.add(new ColorCommand(c, colorSpace, isPatternFill, patName));
	}
	
	
	@Override
	protected void addDashArray(float dashPhase, PdfArray patDash, boolean isDash) throws PDFException {
		// An empty dash array records a null array with phase 0, which means a solid line.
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
	protected void addLineWidth(double lineWidth) {
		operations.add(new LineWidthCommand(lineWidth));
	}


	@Override
	protected void addAlphaState(FontMetricsSource metrics, String lastName) {
		// A negative size only marks the list for normalization; the command is still recorded.
		if (metrics.getSize() < 0)
			pendingAlphaReset = true;

		operations.add(new AlphaStateCommand(metrics, lastName));
	}


	@Override
	protected void addRectangle(double lineWidth, Rectangle2D rect) {
		operations.add(new PathLineCommand(lineWidth, rect));
	}


	@Override
	protected void addLineTo(double lineWidth) {
		operations.add(new PathLineCommand(lineWidth));
	}


	@Override
	protected void addCurveTo(double endX, double endY) {
		operations.add(new CurveToCommand(endX, endY));
	}
	
	
	@Override
	protected void addLineCap(int lineCap) {
		// Maps PDF line-cap codes to AWT caps: 0 butt, 1 round, and any other value square.
		if ( lineCap == 0 )
			operations.add(new LineCapCommand(BasicStroke.CAP_BUTT));
		else if ( lineCap == 1 )
			operations.add(new LineCapCommand(BasicStroke.CAP_ROUND));
		else
			operations.add(new LineCapCommand(BasicStroke.CAP_SQUARE));
	}
	
	
	@Override
	protected void addLineJoin(int lineJoin) {
		operations.add(new LineJoinCommand(lineJoin));
	}
	
	
	@Override
	protected void addMiterLimit(float miterLimit) {
		operations.add(new FloatCommand(miterLimit));
	}
	
	
	@Override
	protected void addFlatness(float flatness) {
		operations.add(new FlatnessCommand(flatness));
	}
	
	
	@Override
	protected void addTextRenderingMode(TextRenderingMode mode, boolean isSetTextRenderingMode, String key, String metadata) {
		operations.add(new TextRenderingModeCommand(mode, isSetTextRenderingMode, key, metadata));
	}
	
	
	@Override
	protected void addPatternColor(PatternColor patColor, float[] c, boolean isPatternFill, String patName) {
		operations.add(new PatternColorCommand(patColor, c, isPatternFill, patName));
	}
	
	
	@Override
	protected void addDictionaryOperand(PdfName name) {
		operations.add(new DictionaryOperandCommand(name));
	}
	
	
	@Override
	protected void addTextLeading(double leading) {
		operations.add(new TextLeadingCommand(leading));
	}
	
	
	@Override
	protected void addTextRise(double rise) {
		operations.add(new TextRiseCommand(rise));
	}
	
	
	@Override
	protected void addWordSpacing(double wordSpacing) {
		operations.add(new WordSpacingCommand(wordSpacing));
	}
	
	
	@Override
	protected void addTransform(AffineTransform transform) {
		operations.add(new TransformCommand(transform));
	}
	
	
	@Override
	protected void addCharSpacing(int charSpacing) {
		operations.add(new CharSpacingCommand(charSpacing));
	}


	@Override
	protected void addHorizontalScale(double horizontalScale) {
		operations.add(new HorizontalScaleCommand(horizontalScale));
	}
	
	
	@Override
	protected void addTextSize(double textSize) {
		operations.add(new TextSizeCommand(textSize));
	}
	
	
	@Override
	protected void addTextBytes(char[] ca) {
		operations.add(new TextBytesCommand(ca, new Vector<>(optionalContentStack)));
	}
	
	
	@Override
	protected void addArray(PdfArray textAdjustmentArray) {
		operations.add(new TextFieldContext(textAdjustmentArray, new Vector<>(optionalContentStack)));
	}


	@Override
	protected void addEndMarkedContent() {
		operations.add(new EndMarkedContentCommand());
	}
	
	
	@Override
	protected void applyExtGState(Stack<PdfObject> operandStack) throws PDFException {
		// The operand stack's top must be the graphics-state name; it is popped here.
		PdfName extendedGraphicsStateName = (PdfName) operandStack.pop();
		PdfDictionary extendedGraphicsStateDict = resources.getExtGState(extendedGraphicsStateName.getName());
		if (extendedGraphicsStateDict == null) {
			// A name with no ExtGState entry in the resources aborts the whole operation.
			throw new PDFException("Missing Extended Graphic State Dictionary: " + extendedGraphicsStateName.getName());
		} else {
			Vector<ContentCommand> atoms = new Vector<ContentCommand>();
			
			// Check and add Overprint commands
            PdfObject overprintOp = extendedGraphicsStateDict.get("OP");
            PdfObject NonStrokeOverprintOp = extendedGraphicsStateDict.get("op");

            // Overprint command needs either OP or op. If neither is there, we skip
            if ( !(overprintOp == null && NonStrokeOverprintOp == null )){
	            boolean strokeOverprint = PdfUtil.toBoolean(overprintOp, false);
	            boolean fillOverprint = PdfUtil.toBoolean(NonStrokeOverprintOp, strokeOverprint);
				atoms.add(new OverprintCommand(fillOverprint, strokeOverprint));
            }
			
			// Atoms follow the dictionary's key order, not a fixed order.
			Enumeration<?> keys = extendedGraphicsStateDict.keys();
			
			while (keys.hasMoreElements()) {
				String dcs = (String) keys.nextElement();
				
				if (PdfUtil.keyEquals("LW", dcs)) {
					atoms.addElement(new FloatCommand(PdfUtil.toFloat(extendedGraphicsStateDict.get(dcs))));
				} 
				else if (PdfUtil.keyEquals("LC", dcs)) {
					atoms.addElement(new LineCapCommand(PdfUtil.toInt(extendedGraphicsStateDict.get(dcs))));
				} 
				else if (PdfUtil.keyEquals("LJ", dcs)) {
					atoms.addElement(new LineJoinCommand(PdfUtil.toInt(extendedGraphicsStateDict.get(dcs))));
				} 
				else if (PdfUtil.keyEquals("ML", dcs)) {
					// The ML key is recorded as a FlatnessCommand here, whereas addMiterLimit
					// records a FloatCommand.
					atoms.addElement(new FlatnessCommand(PdfUtil.toFloat(extendedGraphicsStateDict.get(dcs))));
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
					PdfObject entry = extendedGraphicsStateDict.get("HT");
					int type;
					if (entry instanceof PdfDictionary) {
						type = PdfUtil.toInt(((PdfDictionary) entry).lookup("HalftoneType"));
						
						String name = null;
						
						// A halftone dictionary without a HalftoneName adds no atom; any
						// non-dictionary HT value records a null halftone.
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
					PdfObject smask = extendedGraphicsStateDict.get(dcs);
					// Only the name None clears the soft mask; any value other than a dictionary
					// is ignored.
					if (smask.nameEquals("None"))
						atoms.addElement(new SoftMaskCommand(null));
					else if (smask instanceof PdfDictionary) {
						SoftMask softMask = new SoftMask((PdfDictionary)smask, resourceManager, resources);
						atoms.addElement(new SoftMaskCommand(softMask));
					}
				}

				// Stroking Alpha
				else if (PdfUtil.keyEquals("CA", dcs)) {
					float strokeAlpha = PdfUtil.toFloat(extendedGraphicsStateDict.get(dcs));
					// The flag separates stroke alpha (CA, true) from fill alpha (ca, false).
					atoms.add(new FillFlagCommand(strokeAlpha, true));
				}
				//Nonstroking Alpha
				else if (PdfUtil.keyEquals("ca", dcs)) {
					float nonStrokeAlpha = PdfUtil.toFloat(extendedGraphicsStateDict.get(dcs));
					atoms.add(new FillFlagCommand(nonStrokeAlpha, false));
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
					
					if (obj instanceof PdfName){
						// A single blend-mode name goes straight into the operation list, not into
						// atoms, so it comes before this ExtGState command and is recorded even if
						// unsupported.
						addNamedOperand(obj.toString());
					} else if (obj instanceof PdfArray){
						//Find first blend mode supported by current implementation
						boolean blendModeFound = false;
						for (int i = 0; i < ((PdfArray)obj).size(); i++) {
							// Array entries must be names or the cast throws. The first supported
							// mode wins, and Normal is used when none is supported.
							if (BlendModes.isSupported(((PdfName)((PdfArray)obj).get(i)).toString())){
								atoms.add(new NamedOperandCommand(((PdfArray)obj).get(i).toString()));
								blendModeFound = true;
								break;
							}
						}
						//If none found, default to Normal
						if (!blendModeFound){
							atoms.add(new NamedOperandCommand("Normal"));
						}

					}

				}
				else {
					// Unknown keys abort parsing only in debug mode; otherwise they are logged and
					// skipped.
					if (DebugLog.isDebug())
						throw new PDFException("Unrecognized extended graphic state entry: " + dcs);
					else
						DebugLog.log("Ignoring unrecognized extended graphic state entry when parsing file: " + dcs);

				}
			}
			
			// All atoms from this dictionary are grouped under the name as one command.
			operations.add(new ExtGStateCommand(extendedGraphicsStateName.toString(), atoms));
		}
	}
}
