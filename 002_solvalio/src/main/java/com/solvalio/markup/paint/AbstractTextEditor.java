/*
 * Edits one text-showing operator inside a page's list of content commands and keeps the page
 * element, its bounds and the shared graphic text state in step with it. The public property
 * setters share one pattern: drop a matching operator directly before the text, insert the new one
 * there, put the previous value back directly after the text when later text at the same level
 * would inherit it, then call commitChanges. Before such edits, text that shares its text object
 * with later text is moved into its own save/restore wrapper by wrapInSaveRestore. Shape
 * operations map device shapes back through the page and text transforms, then split the
 * operator's glyph layout.
 */
package com.solvalio.markup.paint;

import com.solvalio.graphics.PageHelper;
import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.appearance.AnnotationHost;
import com.solvalio.pdf.annotations.appearance.StyleHelper;
import com.solvalio.pdf.content.commands.BeginTextCommand;
import com.solvalio.pdf.content.commands.CharSpacingCommand;
import com.solvalio.pdf.content.commands.CharSpacingOperator;
import com.solvalio.pdf.content.commands.ClipCommand;
import com.solvalio.pdf.content.commands.ColorSpaceCommand;
import com.solvalio.pdf.content.commands.SetColorCommand;
import com.solvalio.pdf.content.commands.ConcatMatrixCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.EndTextCommand;
import com.solvalio.pdf.content.commands.SetFontCommand;
import com.solvalio.pdf.content.commands.HorizontalScaleCommand;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.content.commands.TextRenderingModeCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.TextRiseCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.content.commands.TextLeadingCommand;
import com.solvalio.pdf.content.commands.NextLineShowTextCommand;
import com.solvalio.pdf.content.commands.ShowTextAdjustedCommand;
import com.solvalio.pdf.content.commands.ShowTextCommand;
import com.solvalio.pdf.content.commands.TextFieldContext;
import com.solvalio.pdf.content.commands.MoveTextCommand;
import com.solvalio.pdf.content.commands.TransformCommand;
import com.solvalio.pdf.content.commands.WordSpacingCommand;
import com.solvalio.pdf.content.commands.WordSpacingOperator;
import com.solvalio.pdf.content.commands.scene.ColorState;
import com.solvalio.pdf.content.commands.scene.SceneContext;
import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.layout.LayoutParams;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.pdfViewer.actions.ActionCommand;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.text.GlyphLayout;
import com.solvalio.undo.edits.ElementIndexEdit;
import com.solvalio.edit.actions.InsertContentCommand;
import com.solvalio.edit.actions.RemoveContentCommand;
import com.solvalio.editing.copy.CopyFactory;
import com.solvalio.util.DebugLog;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Provides functionality for formatting text in a PDF content stream.
 *
 */
public abstract class AbstractTextEditor extends PaintElement implements TextOperations {
	/**
	 * Copy of graphic.transform taken at construction. getFontScale, updateBounds, translateBy and
	 * getDeviceTransform put it before the text transform to reach device space.
	 */
	protected AffineTransform transform;
	
	/**
	 * Edit types supported by this element
	 */
	private static final Vector<AnnotationHost.LineEndingType> supportedTypes = new Vector<AnnotationHost.LineEndingType>();
	static {
		// The set is static, so it is shared by every instance. getSupportedTypes returns this
		// same vector rather than a copy.
		supportedTypes.add(AnnotationHost.TEXT_EDIT);
		supportedTypes.add(AnnotationHost.TEXT_STYLE);
	}

	
	/**
	 * Text bounds
	 */
	protected Rectangle2D bounds;
	
	/**
	 * Text element
	 */
	protected TextFieldContext content;

	/**
	 * Flag indicating whether or not the selected text has been started with save/restore
	 */
	private boolean contentWrapped = false;

	/**
	 * Set from the layout's font info by updateBounds and returned by getText; it stays null until
	 * updateBounds has run once.
	 */
	private String fontName;

	/**
	 * The command passed as content is cast to TextFieldContext, so any other command type fails
	 * here with a ClassCastException.
	 */
	public AbstractTextEditor(SceneContext graphic, ContentState state, List<ContentCommand> contents, Vector<GraphicElement> elements, ContentCommand content, ContentList parents) {
		super(graphic, state, contents, elements, parents);

		// The line matrix is synced before anything reads getLineStart, which setText and
		// translateBy use as their base position.
		this.graphic.textState.syncLineMatrix();

		// Copied, so later changes to graphic.transform do not move this element's page mapping.
		this.transform = new AffineTransform(graphic.transform);
		this.content = (TextFieldContext) content;
	}

	@Override
	public void setScale(float scale, Vector<ActionCommand> edits) {
		if (!isEditable()) {
			return;
		}

		// A non-editable element returns above without touching the edits; otherwise the base
		// class applies the scale first, and then an ElementIndexEdit on the text operator is
		// queued.
		super.setScale(scale, edits);
		edits.add(new ElementIndexEdit(content, 1));
	}

	/**
	 * Text-space bounds from the last layout, unlike super.bounds, which is the clipped
	 * device-space box. This stays null until updateBounds or getBoundsShape has run.
	 */
	protected Rectangle2D getBounds() {
		return bounds;
	}

	/**
	 * Keeps, in each text edit among the edits, what its element shows now that the change is
	 * made, for redo.
	 */
	private void storeEdits(Vector<ActionCommand> edits) {
		// storeEdits runs after the stream change. That lets each ElementIndexEdit capture the new
		// state; run before the change, it would record the old text. Entries of any other type
		// are skipped.
		for (int i = 0; i < edits.size(); i++) {
			if (edits.get(i) instanceof ElementIndexEdit)
				((ElementIndexEdit) edits.get(i)).store();
		}
	}

	/**
	 * Only the tracked operator changes here. The caller must put newContent into contents itself,
	 * or later indexOf lookups return -1.
	 */
	protected void setContent(ContentCommand newContent) {
		content = (TextFieldContext) newContent;
	}

	/**
	 * Replaces the text of this element. Every line after the first becomes a new text element.
	 */
	public void setText(String text, Vector<ActionCommand> edits, EditCallback callback) {
		if (!isEditable()) {
			return;
		}

		// String.split drops trailing empty strings, so "A\n\n" yields one line and "\n" yields an
		// empty array, while "" yields [""]. That is why the check below tests both isEmpty and
		// length 0.
		String[] lines = text.split("\n");

		if (text.isEmpty() || lines.length == 0) {
			// Empty input deletes the operator and the element. The device box is reset to an
			// empty rectangle so nothing is hit-tested or drawn for it.
			remove(edits);
			super.bounds = new Rectangle2D.Double();
			return;
		}

		state.render(elements, edits);

		// Wrapping happens before any insert, so the moves and text written below land in the
		// operator's own save/restore block.
		if (isWrapped())
			wrapInSaveRestore(edits);

		int lineIdx = 0;
		String str = lines[lineIdx]; 
		// Each move for a leading blank line is inserted at idx, and idx is then advanced, so the
		// moves stay in order ahead of the text.
		int idx = contents.indexOf(getContent());

		// The pre-increment runs even when the first line is not empty, so on exit lineIdx points
		// at the first line not yet written. Trace for "\n\nHi": lines are ["","","Hi"]; two moves
		// are inserted, str ends as "Hi", and lineIdx ends at 3.
		while (++lineIdx < lines.length && str.isEmpty()) {
			// Skip leading empty lines by moving down a line for each

			double[] currentXY = graphic.textState.getLineStart();
			// The next line starts at the current line start plus the font's displacement.
			double[] offsetXY = graphic.fontOp.getFont().getDisplacement();
			double x = currentXY[0] + offsetXY[0];
			double y = currentXY[1] + offsetXY[1];

			MoveTextCommand newTextMove = new MoveTextCommand(x, y);
			edits.add(new InsertContentCommand(newTextMove, contents, idx));
			contents.add(idx++, newTextMove);

			// Updating the text state in step with the inserted move lets the next pass read the
			// new line start.
			graphic.textState.moveLine(x, y);

			str = lines[lineIdx];
		}

		// The pattern matches any whitespace character. When the font cannot encode a space, the
		// words are shown as separate strings joined by negative spacing numbers
		// (createTextObject), and that array operator replaces the old one.
		if (str.matches(".*\\s.*") && ! graphic.fontOp.getFont().containsString(" ")) {
			TextFieldContext textField = createTextObject(str.split("\\s"));

			// Both edits take indexOf before the set below, so they record the same index the old
			// operator held.
			edits.add(new RemoveContentCommand(getContent(), contents, contents.indexOf(getContent())));
			edits.add(new InsertContentCommand(textField, contents, contents.indexOf(getContent())));
			contents.set(contents.indexOf(getContent()), textField);
			content = textField;
		} else {
			// When a space can be encoded, the existing operator is kept and only its characters
			// are overwritten. The ElementIndexEdit is queued before writeChars changes them.
			byte[] newText = graphic.fontOp.getFont().encodeString(str, false);
			
			edits.add(new ElementIndexEdit(getContent(), 2));
			writeChars(PDFString.bytesToChars(newText));
		}

		storeEdits(edits);

		// Passing false resets graphic.clip to the new rendering box, so the device box is not cut
		// by a clip from earlier, shorter text.
		updateBounds(false);

		// Every remaining line gets its own move and text operator after this one, plus its own
		// editor inserted after this one in elements. contentWrapped is cleared so that the
		// new lines are checked again for wrapping.
		if (lines.length > lineIdx) {
			contentWrapped = false;
			// New operators start right after this text, and new editors right after this element
			// in elements.
			int contentIdx = contents.indexOf(getContent()) + 1;
			int pageElementIndex = elements.indexOf(this) + 1;
			// One copy of the graphic state is made here. Its text matrix is advanced by one line
			// per pass of the loop below.
			SceneContext elementGraphic = graphic.copy();

			// Next line position
			
			double[] currentXY = graphic.textState.getLineStart();
			// Example: a line start of (72, 700) with a displacement of (0, -14) gives a first
			// move of (72, 686). Every later move is (0, -14).
			double[] offsetXY = graphic.fontOp.getFont().getDisplacement();
			double x = currentXY[0] + offsetXY[0];
			double y = currentXY[1] + offsetXY[1];
			
			for (; lineIdx < lines.length; ++lineIdx) {

				// Move to next line
				MoveTextCommand newTextMove = new MoveTextCommand(x, y);
				
				// Following lines move by the font's line offset
				
				x = offsetXY[0];
				y = offsetXY[1];

				edits.add(new InsertContentCommand(newTextMove, contents, contentIdx));
				contents.add(contentIdx++, newTextMove);

				// Syncing before the translate keeps the copied line matrix on the same line as
				// the text matrix.
				elementGraphic.textState.syncLineMatrix();
				elementGraphic.textState.getTextMatrix().translate(x, y);

				str = lines[lineIdx];
				
				// Skip empty lines
				if (!str.isEmpty()) {
					// Blank lines in the middle still receive a move from above but get no
					// operator or editor, so they show up as vertical gaps.
					TextFieldContext content;

					if (str.matches(".*\\s.*") && ! graphic.fontOp.getFont().containsString(" ")) {
						// Render words individually if space is missing from font
						content = createTextObject(lines[lineIdx].split("\\s"));
					} else {					
						byte[] newText2 = graphic.fontOp.getFont().encodeString(lines[lineIdx], false);
						content = new ShowTextCommand(PDFString.bytesToChars(newText2), null);
					}

					edits.add(new InsertContentCommand(content, contents, contentIdx));
					contents.add(contentIdx++, content);

					// The editor class follows the operator: a plain ShowTextCommand gets a
					// TextStringEditor, and the word array from createTextObject gets a
					// TextFieldEditor.
					AbstractTextEditor newMarkup = !(content instanceof ShowTextCommand) ? new TextFieldEditor(content, elementGraphic, state, contents, elements, null)
																					   : new TextStringEditor((ShowTextCommand) content, elementGraphic, state, contents, elements, null);
					// The new editor joins the same parent groups, so selections and links that
					// hold this line also hold the new one.
					newMarkup.parents.addAll(parents);
					newMarkup.updateBounds(false);
					elements.insertElementAt(newMarkup, pageElementIndex);

					// The callback is optional. applyFont passes null, and then no creation is
					// reported.
					if (callback != null)
						callback.onCreated(newMarkup);
				}
			}
		}

		notifyChanged(true, edits);
	}

	private TextFieldContext createTextObject(String[] words) {
		// The space width is divided by the font size to give a per-unit width. Example: a width
		// of 3 at size 12 gives 0.25, which is written as -250 below.
		double spaceWidth = graphic.fontOp.getFont().getCharWidth(' ') / graphic.fontOp.getFont().getSize();
		PdfArray array = new PdfArray();
		
		for (int idx = 0; idx < words.length; ++idx) {
			String word = words[idx];
		
			byte[] data = graphic.fontOp.getFont().encodeString(word, false);
			array.add(new PDFString(data));
			
			if (idx < words.length - 1) {
				// In a PDF show-text array, a negative number moves the next string to the right
				// by that many thousandths of a text-space unit. A number is placed only between
				// words. Example: ["a","","b"] from "a  b" gives [(a) -250 () -250 (b)].
				array.add(new PdfNumber(-spaceWidth * 1000));
			}
		}
		
		return new TextFieldContext(array, null);
	}

	/**
	 * The characters are overwritten in place on the tracked operator, so its position in contents
	 * does not change.
	 */
	protected void writeChars(char[] newChars) {
		content.setChars(newChars);
	}

	/**
	 * Returns whichever font graphic.fontOp holds now, so after applyFont or setFontSize it
	 * reflects the new font.
	 */
	public FontBase getFontResources() {
		return graphic.fontOp.getFont();
	}

	public void applyFont(SetFontCommand newOp, Vector<ActionCommand> edits) {
		if (!isEditable()) {
			return;
		}

		if (isWrapped())
			wrapInSaveRestore(edits);

		// If the set-font operator directly before the text is removed, the text moves down one
		// slot, and idx is decremented to match.
		int idx = contents.indexOf(getContent());

		if (removePrecedingOp(SetFontCommand.class, edits)) {
			--idx;
		}
			
		edits.add(new InsertContentCommand(newOp, contents, idx));
		contents.add(idx, newOp);

		// graphic.fontOp still holds the old font at this point, because applyTo runs further
		// down. Inserting it at idx + 2, just after the text, restores the old font for later text
		// at the same level.
		if (hasOpAfter(SetFontCommand.class)) {
			edits.add(new InsertContentCommand(graphic.fontOp, contents, idx + 2));
			contents.add(idx + 2, graphic.fontOp);
		}
		
		// The text is read in the old font, to be encoded again in the new one.
		StringBuilder text = new StringBuilder();
		// The layout is decoded with the font that is still current. Calling applyTo before this
		// loop would decode the old bytes with the new font.
		PdfArray shown = content.layout(graphic.textState).toArray();
		for (int i = 0; i < shown.size(); i++) {
			if (shown.getEntry(i) instanceof PDFString)
				text.append(graphic.fontOp.getFont().decodeChars(((PDFString) shown.getEntry(i)).getChars()).getText());
		}

		newOp.applyTo(graphic);

		// setText encodes the decoded text again with the new font and splits it into words if
		// that font has no space glyph.
		setText(text.toString(), edits, null);

		commitChanges(edits);
	}

	@Override
	public void translate(double dx, double dy, Vector<ActionCommand> edits){
		if (!isEditable())
			return;

		// Any pending render is brought up to date before the text state is read in translateBy.
		state.render(elements, edits);

		translateBy(dx, dy, edits);
	}

	/**
	 * The drag delta arrives in device space with y pointing down, so dy is negated and the delta
	 * is mapped back through the page transform and then the text matrix. The resulting text-space
	 * offset is added to the current line start and written as a new MoveTextCommand just before
	 * the text.
	 */
	private void translateBy(double dx, double dy, Vector<ActionCommand> edits) {
		if (isWrapped())
			wrapInSaveRestore(edits);

		try {
			// Get delta in text coords
			Point2D currentXY = transform.createInverse().deltaTransform(new Point2D.Double(dx, -dy), null);
			Point2D deltaXY = new Point2D.Double();

			// Transform delta to text matrix
			graphic.textState.getTextMatrix().createInverse().deltaTransform(currentXY, deltaXY);

			int idx = contents.indexOf(getContent());

			double[] xy = graphic.textState.getLineStart();
			xy[0] += deltaXY.getX();
			xy[1] += deltaXY.getY();
			
			MoveTextCommand newTextMove = new MoveTextCommand(xy[0], xy[1]);
			// The move goes directly before the text, so it takes effect only from this text
			// onward.
			contents.add(idx, newTextMove);
			edits.add(new InsertContentCommand(newTextMove, contents, idx));

			// The text matrix and line matrix are updated to match the move just written, so
			// bounds and later drags start from the new place.
			graphic.textState.getTextMatrix().translate(deltaXY.getX(), deltaXY.getY());
			graphic.textState.syncLineMatrix();

			commitChanges(edits);
		} catch (NoninvertibleTransformException e) {
			// A non-invertible page or text matrix, such as one scaled by zero, is logged and
			// writes no move. Any wrapping done above remains.
			DebugLog.log(e);
		}
	}

	public void convertToPath(Vector<ActionCommand> edits) throws PDFException {
		if (!isEditable())
			return;

		// The path is the rectangle of the text-space bounds, filled with "f", so the text is
		// replaced by a solid box rather than glyph outlines.
		PathCommand textPathOp = new PathCommand(new GeneralPath(getBounds()), "f", null);
		
		AffineTransform textMatrix = getTextTransform();		
		List<ContentCommand> ops = buildPathOps(textMatrix,  textPathOp);

		boolean wrapped = isWrapped();
		// The index is taken before removal, so the path ops go where the text was. When the text
		// is wrapped, that is ahead of the commands expand puts there.
		int idx = contents.indexOf(getContent());

		if (wrapped) {
			// When later text in the same text object follows, the operator is swapped for the
			// commands expand returns rather than removed outright.
			replaceContent(edits);
		} else {
			edits.add(new RemoveContentCommand(getContent(), contents, contents.indexOf(getContent())));
			contents.remove(getContent());
		}	
			
		// Add to stream at old text op location

		contents.addAll(idx, ops);
		edits.add(new InsertContentCommand(ops, contents, idx));

		// replaceWithPath changes only the elements list and the parent links; the stream change
		// is already done above.
		replaceWithPath(textMatrix, textPathOp);

		notifyChanged(false, edits);
	}

	private void replaceWithPath(AffineTransform textMatrix, PathCommand textPathOp) {
		// Replace with path content element
		
		elements.remove(this);
		
		// The path element gets a copy of the state with the text matrix concatenated and a black
		// RGB fill, matching the ops written by buildPathOps.
		SceneContext scene = graphic.copy();
		scene.transform.concatenate(textMatrix);
		scene.fillComponents = new float[] {0, 0, 0};
		scene.fillState = new ColorState(RgbColorSpace.getInstance());

		PathPgo pathEditor = new PathPgo(textPathOp, scene, state, contents, elements, null);
		pathEditor.parents.addAll(parents);
		// The path editor is appended at the end of elements, not put at this element's old
		// position.
		elements.add(pathEditor);

		// Update element link maps
		
		for (int idx = 0; idx < parents.size(); ++idx) {
			// Each parent that holds editors swaps this editor for the path editor, so groups do
			// not keep a removed element.
			if (parents.get(idx) instanceof OperatorHolder) {
				OperatorHolder holder = (OperatorHolder) parents.get(idx);
				holder.getEditors().remove(this);
				holder.getEditors().add(pathEditor);
			}
		}
	}

	private List<ContentCommand> buildPathOps(AffineTransform textMatrix, PathCommand textPathOp) {
		// Path in its own save/restore block with the text matrix and a black colour
		
		List<ContentCommand> ops = new ArrayList<ContentCommand>();
		// The save/restore pair confines the concatenated matrix and the colour to the path, so
		// later content keeps its own state.
		ops.add(new SaveStateCommand());
		ops.add(new ConcatMatrixCommand(textMatrix));

		// The false flag selects the fill colour, as it does for the fill commands in wrapperOps.
		ops.add(new SetColorCommand(new float[] { 0, 0, 0}, null, false));

		ops.add(textPathOp);
		ops.add(new RestoreStateCommand());
		
		return ops;
	}
	
	/**
	 * A non-editable element is only dropped from elements; the stream is left unchanged.
	 */
	@Override
	public void remove(Vector<ActionCommand> edits) {
		if (!isEditable()) {
			// A non-editable element leaves the edits vector untouched.
			elements.remove(this);
			return;
		}
				
		if (isWrapped()) 
			replaceContent(edits);
		 else {
			 // The edit records the index before removal so that undo can put the operator back in
			 // the same slot.
			 edits.add(new RemoveContentCommand(getContent(), contents, contents.indexOf(getContent())));
			 contents.remove(getContent());
		 }
		
		elements.remove(this);
		
		notifyChanged(true, edits);
	}


	@Override
	public void setStroke(boolean strokeChanged, Vector<ActionCommand> edits) {
		if (!isEditable())
			return;

		// Stroke changes go through styleCodeOn and fill changes through styleCodeOff, both
		// working on the PDF render-mode codes: 0 fill, 1 stroke, 2 fill and stroke, 3 invisible.
		applyStyle(true, strokeChanged, edits);
	}

	@Override
	public void setFill(boolean fillChanged, Vector<ActionCommand> edits) {
		if (!isEditable())
			return;

		applyStyle(false, fillChanged, edits);
	}

	private void applyStyle(boolean stroke, boolean change, Vector<ActionCommand> edits) {
		int idx = contents.indexOf(getContent());
		int currentCode = graphic.textState.renderMode;
		// Example: mode 0 with setStroke(true) gives 2; setFill(false) on mode 2 then gives 1.
		int newCode = stroke ? styleCodeOn(currentCode, change) : styleCodeOff(currentCode, change);
						
		// Removing a mode operator right before the text shifts the text down by one, hence the
		// decrement.
		if (removePrecedingOp(TextRenderingModeCommand.class, edits)) {
			--idx;
		}
		
		// Change style to new mode
		
		TextRenderingModeCommand newOp = new TextRenderingModeCommand(newCode);
		edits.add(new InsertContentCommand(newOp, contents, idx));
		contents.add(idx, newOp);
	
		// Maintain style for remaining text
		
		if (hasOpAfter(TextRenderingModeCommand.class)) {
			// The old mode is written after the text only when later text at the same level would
			// otherwise inherit the new mode.
			TextRenderingModeCommand prevOp = new TextRenderingModeCommand(currentCode);
			edits.add(new InsertContentCommand(prevOp, contents, idx + 2));
			contents.add(idx + 2, prevOp);
		}

		// The text state is updated before commitChanges so that the render and the bounds use the
		// new mode.
		graphic.textState.renderMode = newCode;
		commitChanges(edits);
	}

	private int styleCodeOn(int currentCode, boolean change) {
		// With change set, stroking is added: modes 0 and 2 become 2, all others become 1. Without
		// it, stroking is dropped: 0 and 2 stay at 0, all others become 3. Codes above 3 fall into
		// the "others" branch.
		int newCode = 0;

		if (change)
			newCode = currentCode == 0 || currentCode == 2 ? 2 : 1;
		else
			newCode = currentCode == 0 || currentCode == 2 ? 0 : 3;

		return newCode;
	}

	private int styleCodeOff(int currentCode, boolean change) {
		// With change set, filling is added: modes 1 and 2 become 2, all others become 0. Without
		// it, filling is dropped: 1 and 2 become 1, all others become 3.
		int newCode = 0;

		if (change)
			newCode = currentCode == 1 || currentCode == 2 ? 2 : 0;
		else
			newCode = currentCode == 1 || currentCode == 2 ? 1 : 3;

		return newCode;
	}

	private boolean isWrapped() {
		// Once this element has its own wrapper, it never counts as wrapped again, so
		// wrapInSaveRestore runs at most once until setText clears the flag.
		if (contentWrapped)
			return false;

		// The text counts as wrapped when another text operator follows before an end-text or
		// text-matrix operator, because that later text would inherit changes made to the shared
		// state. Reaching the end of the list gives false.
		for (int idx = contents.indexOf(getContent()) + 1; idx < contents.size(); ++idx) {
			if (contents.get(idx) instanceof EndTextCommand || contents.get(idx) instanceof TransformCommand)
				return false;

			if (contents.get(idx) instanceof TextFieldContext)
				return true;
		}

		return false;
	}

	@Override
	public boolean isFillable() {
		// Only modes 0 and 2 paint a fill. isStrokable below accepts only 1 and 2, so mode 3 is
		// neither.
		return graphic.textState.renderMode == 0 || graphic.textState.renderMode == 2;
	}

	@Override
	public boolean isStrokable() {
		return graphic.textState.renderMode == 1 || graphic.textState.renderMode == 2;
	}

	@Override
	public ContentCommand getCommand() {
		// Returns the same operator as getContent and getContentNode.
		return content;
	}

	/**
	 * Takes in a change of the text's colour made in the content list (setColor): binds the
	 * markers, updates the bounds and, with flushTransform, writes the content list back.
	 */
	@Override
	public void applyColorChange(boolean flushTransform, Vector<ActionCommand> changes) {
		state.render(elements, changes);
		updateBounds(false);
		notifyChanged(flushTransform, changes);
	}

	/**
	 * The same for a change of the line width the glyphs are stroked with (setScale).
	 */
	@Override
	public void applyScaleChange(boolean flushTransform, Vector<ActionCommand> changes) {
		state.render(elements, changes);
		updateBounds(false);
		notifyChanged(flushTransform, changes);
	}

	public void commitChanges(Vector<ActionCommand> edits) {
		// The order matters: render, then store the edits now that the stream is final, then
		// refresh the bounds, then notify with the flush flag set.
		state.render(elements, edits);
		storeEdits(edits);
		updateBounds(false);
		notifyChanged(true, edits);
	}

	public float getFontSize() {
		// Device size is the base size times getFontScale. Example: size 12 under a text matrix
		// scaled by 2 gives 24.
		return (float) (graphic.fontOp.getFont().getSize() * getFontScale());
	}

	public float getBaseFontSize() {
		return (float) graphic.fontOp.getFont().getSize();
	}

	public void setFontSize(float fontSize, Vector<ActionCommand> edits) {
		if (!isEditable()) {
			return;
		}

		// The requested size is in device units, so it is divided by the same scale that
		// getFontSize multiplies by. Example: 24 requested under a scale of 2 writes a font size
		// of 12.
		fontSize = (float) (fontSize / getFontScale());
		
		int idx = contents.indexOf(getContent());
		// withSize keeps the font and its resource name and changes only the size.
		SetFontCommand newOp = new SetFontCommand(graphic.fontOp.getFont().withSize(fontSize), graphic.fontOp.getResourceName());

		if (removePrecedingOp(SetFontCommand.class, edits)) {
			--idx;
		}
		
		edits.add(new InsertContentCommand(newOp, contents, idx));
		contents.add(idx, newOp);

		if (hasOpAfter(SetFontCommand.class)) {
			// graphic.fontOp still holds the old size here because applyTo runs below, so later
			// text at the same level keeps the old size.
			edits.add(new InsertContentCommand(graphic.fontOp, contents, idx + 2));
			contents.add(idx + 2, graphic.fontOp);
		}

		newOp.applyTo(graphic);

		commitChanges(edits);
	}

	private double getFontScale() {
		// The scale is the device length of a unit vertical vector under the page transform times
		// the text matrix. A 90-degree rotation with no scaling gives 1.
		AffineTransform transform = new AffineTransform(this.transform);
		transform.concatenate(graphic.textState.getTextMatrix());

		Point2D src = new Point2D.Double(0, 1);
		Point2D dst = new Point2D.Double();
		
		transform.deltaTransform(src, dst);

		double d = Point2D.distance(0, 0, dst.getX(), dst.getY());

		// A zero length is replaced by 1, so setFontSize never divides by zero.
		return (d == 0) ? 1 : d;
	}

	public double getCharSpacing() {
		return graphic.textState.charSpacing;
	}

	public void setCharSpacing(double charSpace, Vector<ActionCommand> edits) {
		if (!isEditable()) {
			return;
		}

		int idx = contents.indexOf(getContent());
		// The old value is kept for the operator written after the text. The text state takes the
		// new value first, so the commitChanges render uses it.
		double prev = graphic.textState.charSpacing;
		
		graphic.textState.charSpacing = charSpace;

		// Same pattern as setFontSize: the removal shifts the text down one slot, the new operator
		// goes right before it, and the old value goes right after it at idx + 2.
		if (removePrecedingOp(CharSpacingCommand.class, edits)) {
			--idx;
		}
			
		CharSpacingCommand newOp = new CharSpacingCommand(charSpace);
		edits.add(new InsertContentCommand(newOp, contents, idx));
		contents.add(idx, newOp);

		if (hasOpAfter(CharSpacingCommand.class)) {
			CharSpacingCommand commandAfter = new CharSpacingCommand(prev);
			edits.add(new InsertContentCommand(commandAfter, contents, idx + 2));
			contents.add(idx + 2, commandAfter);
		}

		commitChanges(edits);
	}

	public double getWordSpacing() {
		return graphic.textState.wordSpacing;
	}

	public void setWordSpacing(double wordSpace, Vector<ActionCommand> edits) {
		if (!isEditable()) {
			return;
		}

		int idx = contents.indexOf(getContent());
		// Same pattern as setCharSpacing, for word spacing.
		double prev = graphic.textState.wordSpacing;

		graphic.textState.wordSpacing = wordSpace;	

		if (removePrecedingOp(WordSpacingCommand.class, edits)) {
			--idx;
		}
			
		WordSpacingCommand newOp = new WordSpacingCommand(wordSpace);
		edits.add(new InsertContentCommand(newOp, contents, idx));
		contents.add(idx, newOp);

		if (hasOpAfter(WordSpacingCommand.class)) {
			WordSpacingCommand commandAfter = new WordSpacingCommand(prev);
			edits.add(new InsertContentCommand(commandAfter, contents, idx + 2));
			contents.add(idx + 2, commandAfter);
		}

		commitChanges(edits);
	}

	public double getHorizontalScale() {
		return graphic.textState.horizontalScale;
	}

	public void setHorizontalScale(double horizontalScale, Vector<ActionCommand> edits) {
		if (!isEditable())
			return;

		int idx = contents.indexOf(getContent());
		// Same pattern as setCharSpacing, for horizontal scale.
		double prev = graphic.textState.horizontalScale;
		
		graphic.textState.horizontalScale = horizontalScale;
		
		if (removePrecedingOp(HorizontalScaleCommand.class, edits)) {
			--idx;
		}
		
		HorizontalScaleCommand newOp = new HorizontalScaleCommand(horizontalScale);
		edits.add(new InsertContentCommand(newOp, contents, idx));
		contents.add(idx, newOp);

		if (hasOpAfter(HorizontalScaleCommand.class)) {
			HorizontalScaleCommand commandAfter = new HorizontalScaleCommand(prev);
			edits.add(new InsertContentCommand(commandAfter, contents, idx + 2));
			contents.add(idx + 2, commandAfter);
		}

		commitChanges(edits);
	}

	public double getRise() {
		return graphic.textState.rise;
	}

	public void setRise(double rise, Vector<ActionCommand> edits) {
		if (!isEditable())
			return;

		int idx = contents.indexOf(getContent());
		// Same pattern as setCharSpacing, for text rise.
		double prev = graphic.textState.rise;
		graphic.textState.rise = rise;

		if (removePrecedingOp(TextRiseCommand.class, edits)) {
			--idx;
		}
			
		TextRiseCommand newOp = new TextRiseCommand(rise);
		edits.add(new InsertContentCommand(newOp, contents, idx));
		contents.add(idx, newOp);

		if (hasOpAfter(TextRiseCommand.class)) {
			TextRiseCommand commandAfter = new TextRiseCommand(prev);
			edits.add(new InsertContentCommand(commandAfter, contents, idx + 2));
			contents.add(idx + 2, commandAfter);
		}

		commitChanges(edits);
	}

	@Override
	public Object getText() {
		// Returns the font name recorded by the last updateBounds, not the text itself.
		return getFontName();
	}

	public void updateBounds(boolean wrapped) {
		// Text-space bounds come from laying out the operator with the current text state.
		GlyphLayout layout = content.layout(graphic.textState);
		bounds = layout.getBounds();

		AffineTransform transform = new AffineTransform(this.transform);
		// The text transform adds horizontal scale and rise to the text matrix, so the box follows
		// how the glyphs are placed on the device.
		transform.concatenate(getTextTransform());
		Rectangle2D renderBounds = transform.createTransformedShape(bounds).getBounds2D();

		if (!wrapped) {
			// Every call in this class passes false, which makes the clip equal the rendering box,
			// so the intersection below returns that box unchanged.
			graphic.clip = renderBounds;
		}

		Shape transBox = PdfUtil.intersect(renderBounds, graphic.clip);
		Rectangle2D box = transBox.getBounds2D();
		// super.bounds holds the clipped device-space box, while this.bounds keeps the text-space
		// layout bounds.
		super.bounds = new Rectangle2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight());

		fontName = layout.getFontInfo().getName();
	}

	@Override
	public TextFieldContext getContent() {
		return content;
	}

	public String getFontName() {
		return fontName;
	}
	
	public String describe() {
		StringBuffer style = new StringBuffer();
		style.append("font: ");
		
		// The FontInfo is built from the font name and the device-scaled size, with 0 as its third
		// argument.
		FontInfo fontInfo = new FontInfo(getFontResources().getName(), getFontSize(), 0);
		
		if (fontInfo.isItalic())
			style.append("italic ");
		
		// Weight 400 adds nothing, 700 adds "bold ", and any other weight is written as a number;
		// for example, 600 gives "600 ".
		switch (fontInfo.getWeight()) {
		case 400:
			break;
		case 700:
			style.append("bold ");
			break;
		default:
			style.append(String.format("%d ", fontInfo.getWeight()));
			break;
		} 
		
	    // Sizes and spacings use one decimal place. Colours are written as two-digit uppercase hex
	    // per channel, so pure red becomes #FF0000.
	    style.append(String.format(" '%s' %.1fpt", fontInfo.getFamily(), fontInfo.getSize()));
	    style.append("; text-valign:top");
	    
	    style.append("; color:");
	    // The "color" entry comes from the stroke colour; the fill colour is written separately
	    // further down.
	    style.append(String.format("#%02X%02X%02X", getStrokeColor().getRed(), getStrokeColor().getGreen(), getStrokeColor().getBlue()));
	    
	    style.append("; " + StyleHelper.CHAR_SPACING + ":" + String.format("%.1fpt", getCharSpacing()));
	    style.append("; " + StyleHelper.WORD_SPACING + ":" + String.format("%.1fpt", getWordSpacing()));
	    style.append("; " + StyleHelper.RISE + ":" + String.format("%.1f", getRise()));
	    style.append("; " + StyleHelper.FILL_COLOR + ":" + String.format("#%02X%02X%02X", getFillColor().getRed(), getFillColor().getGreen(), getFillColor().getBlue()));
	    style.append("; " + StyleHelper.SCALE + ":" + String.format("%.1fpt", getScale()));
	    style.append("; " + StyleHelper.HORIZONTAL_SCALE + ":" + String.format("%.1fpt", getHorizontalScale()));
	    int renderMode = graphic.textState.renderMode;
	    // The render mode is written as its raw PDF code, 0 to 7.
	    style.append(";" + StyleHelper.RENDER_MODE + ":" + renderMode);
	    
	    return style.toString();
	}
	
	private void replaceContent(Vector<ActionCommand> edits) {
		// The expansion is built from the current text state and takes the operator's old slot.
		// The content field still refers to the removed operator, which wrapperOps places again
		// inside the new wrapper.
		List<ContentCommand> newOps = content.expand(graphic.textState);
		int idx = contents.indexOf(content);

		// The removal edit is queued before the list changes, so it records the operator's
		// original index.
		edits.add(new RemoveContentCommand(content, contents, contents.indexOf(content)));
		contents.remove(idx);
		contents.addAll(idx, newOps);
		edits.add(new InsertContentCommand(newOps, contents, idx));
	}

	private List<ContentCommand> wrapperOps() {
		List<ContentCommand> ops = new ArrayList<ContentCommand>();

		// The wrapper repeats the current colours and the full text state so that the moved text
		// draws as it did in its old position.
		ops.add(new SaveStateCommand());
		// Add colour commands

		if (graphic.strokeState.pattern != null) {
			// A pattern colour needs the colour space set first and then SCN for stroke (scn for
			// fill below). Otherwise a single colour command carries both the space and the
			// components.
			ops.add(new ColorSpaceCommand(graphic.strokeState.colorSpace, graphic.strokeState.pattern, true));

			SetColorCommand newColorSpace =  new SetColorCommand(graphic.strokeComponents, null, true, "SCN");
			ops.add(newColorSpace);
		} else {
			SetColorCommand color = new SetColorCommand(graphic.strokeComponents, graphic.strokeState.colorSpace, true);
			ops.add(color);
		}

		if (graphic.fillState.pattern != null) {
			ColorSpaceCommand space2New = new ColorSpaceCommand(graphic.fillState.colorSpace, graphic.fillState.pattern, false);
			ops.add(space2New);

			SetColorCommand colorSpace2New = new SetColorCommand(graphic.fillComponents, null, false, "scn");
			ops.add(colorSpace2New);
		} else {
			SetColorCommand stroke = new SetColorCommand(graphic.fillComponents, graphic.fillState.colorSpace, false);
			ops.add(stroke);
		}

		// The colour commands sit before BT, and the text state operators between BT and the text
		// matrix.
		ops.add(new BeginTextCommand());

		// Add font, scale, render style, CS, WS, text matrix commands
		ops.add(new WordSpacingCommand(graphic.textState.wordSpacing));

		SetFontCommand fontOp = new SetFontCommand(graphic.fontOp.getFont(), graphic.fontOp.getResourceName());
		ops.add(fontOp);

		TextRiseCommand riseOp = new TextRiseCommand(graphic.textState.rise);
		ops.add(riseOp);

		// The leading command here carries textState.scale.
		TextLeadingCommand scaleOp = new TextLeadingCommand(graphic.textState.scale);
		ops.add(scaleOp);

		TextRenderingModeCommand renderOp = new TextRenderingModeCommand(graphic.textState.renderMode);
		ops.add(renderOp);

		CharSpacingCommand charSpaceOp = new CharSpacingCommand(graphic.textState.charSpacing);
		ops.add(charSpaceOp);

		HorizontalScaleCommand hScaleOp = new HorizontalScaleCommand(graphic.textState.horizontalScale);
		ops.add(hScaleOp);

		// Add text matrix
		
		ops.add(new TransformCommand(new AffineTransform(graphic.textState.getTextMatrix())));
		
		// Add text content

		if (getContent() instanceof NextLineShowTextCommand || getContent() instanceof ShowTextAdjustedCommand) {
			// The ' and " operators also move to the next line, and " also sets spacing. Here they
			// become a plain show of the same characters, placed at the text matrix written just
			// above.
			char[] chars = null;

			if (getContent() instanceof NextLineShowTextCommand) {
				chars = ((NextLineShowTextCommand) getContent()).getChars();
			} else {
				chars = ((ShowTextAdjustedCommand) getContent()).getChars();
			}

			ShowTextCommand newContent = new ShowTextCommand(chars, null);
			ops.add(newContent);
			// The content field switches to the new operator so that later edits act on the text
			// inside the wrapper.
			content = newContent;
		} else {		
			ops.add(content);
		}
		
		ops.add(new EndTextCommand());
		ops.add(new RestoreStateCommand());
		
		return ops;
	}

	private void wrapInSaveRestore(Vector<ActionCommand> edits)  {
		// The text's index is taken before replaceContent puts the expansion at that slot.
		int fontOpIdx = contents.indexOf(getContent());
		replaceContent(edits);

		List<ContentCommand> ops = wrapperOps();

		// Insert wrapper ops after the end of the current text block

		for (int idx = fontOpIdx + 1; idx < contents.size(); ++idx) {
			// The wrapper goes right after the next end-text operator, that is, after the current
			// text object closes. If there is none, it goes at the text's old index, ahead of the
			// expansion.
			if (contents.get(idx) instanceof EndTextCommand) {
				fontOpIdx = idx + 1;
				break;
			}
		}
			
		contents.addAll(fontOpIdx, ops);
		edits.add(new InsertContentCommand(ops, contents, fontOpIdx));

		// Setting the flag makes isWrapped return false from now on, so the same text is not
		// wrapped twice.
		contentWrapped = true;
		graphic.textState.syncLineMatrix();
	}

	public boolean canRender() {
		// Delegates to the operator with the current font.
		return content.canRender(graphic.fontOp.getFont());
	}

	/**
	 * Returns false if an operator of the given class follows this element before the next
	 * text at the same level, or if the level is closed first.
	 */
	private boolean hasOpAfter(Class<?> opClass) {
		// Example for char spacing: [this text, Tc, later text] gives false; [this text, later
		// text] gives true; [this text, Q] gives false; nothing after the text gives true.
		boolean result = true;
		
		int scopeLevel = 0;
		int idx = contents.indexOf(getContent()) + 1;
		
		while (idx < contents.size()) {
			ContentCommand currentOp = contents.get(idx);
			
			if (currentOp instanceof TextFieldContext) {
				if (scopeLevel == 0)
					return result;
			} else if (currentOp instanceof SaveStateCommand) {
				// Operators inside a nested save/restore block are skipped, because the restore
				// undoes them before any later text runs.
				++scopeLevel;
			} else if (currentOp instanceof RestoreStateCommand) {
				if (scopeLevel > 0)
					--scopeLevel ;
				else
					return false;
			} else if (scopeLevel == 0) {
				// Only operators at the text's own level count as overriding the value for the
				// next text.
				if (opClass.isInstance(currentOp)) {
					result = false;
				}
			}
			
			++idx;
		}
		
		return result;
	}

	private boolean removePrecedingOp(Class<? extends ContentCommand> opClass, Vector<ActionCommand> edits) {
		boolean result = false;
				
		int idx = contents.indexOf(getContent());

		// Only the operator directly before the text is checked. Text at index 0 or -1 removes
		// nothing, and a match further back is left in place.
		if (idx > 0) {
			ContentCommand op = contents.get(idx - 1);
			
			if (opClass.isInstance(op)) {
				edits.add(new RemoveContentCommand(op, contents, contents.indexOf(op)));
				contents.remove(op);

				result = true;
			}
		}

		return result;
	}
	
	private AffineTransform getTextTransform() {
		AffineTransform transform = new AffineTransform(graphic.textState.getTextMatrix());

		// The horizontal scale is applied before the rise translation, so the rise moves along the
		// unscaled vertical axis.
		transform.scale(graphic.textState.horizontalScale, 1);

		transform.translate(0, graphic.textState.rise);

		return transform;
	}

	public AffineTransform getInverseTransform() {
		// Return an identity matrix if the transform cannot be inverted
		
		try {
			return getDeviceTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			// A singular transform yields the identity, so callers then use shapes in device units
			// as they are.
			return new AffineTransform();
		}
	}

	public AffineTransform getDeviceTransform() {
		AffineTransform deviceTransform = new AffineTransform(transform);			
		deviceTransform.concatenate(getTextTransform());
		
		FontBase fontResources = graphic.fontOp.getFont();

		// The font size is added last. Example: identity page and text matrices, scale 1, rise 0
		// and size 12 give a uniform scale of 12.
		deviceTransform.scale(fontResources.getSize(), fontResources.getSize());
		return deviceTransform;
	}

	public void clipText(Shape clip) throws PDFException {
		if (!isEditable())
			return;

		// The clip is mapped through the inverse device transform before it is compared with the
		// layout bounds.
		clip = getInverseTransform().createTransformedShape(clip);					
		
		GlyphLayout layout = content.getLayout(graphic.textState);
		Rectangle2D textBounds = layout.getBounds();
		
		// A missing or empty layout, or a clip that misses the text, leaves the stream unchanged.
		if (textBounds == null || textBounds.isEmpty() || !clip.intersects(textBounds))
			return;

        // else create new text op for part that is inside the clip
        Area area = new Area(clip);
        Area textArea = new Area(textBounds);

        area.intersect(textArea);
        
        Rectangle2D shaveBounds = area.getBounds2D();
        // Only the glyphs that fall inside the clip's overlap with the text box are kept.
        GlyphLayout keepLayout = layout.subset(shaveBounds);
        PdfArray shaveStr = keepLayout.toArray();
        List<ContentCommand> textFieldOps = new ArrayList<ContentCommand>();
        
        // The operators collected from the old text are put ahead of the new, shortened operator.
        content.collectOperators(textFieldOps);

		TextFieldContext shaveContent = new TextFieldContext(shaveStr, null);

		int idx = contents.indexOf(getContent());

		// set followed by addAll at the same index leaves the collected operators first, then the
		// shortened text.
		contents.set(idx, shaveContent);
		contents.addAll(idx, textFieldOps);
        
        // The element now tracks the shortened operator, so later edits act on it.
        content =  shaveContent;

        notifyChanged(false, null);
	}
	
	public void colorRegion(Shape region, Color color) throws PDFException {
		if (!isEditable())
			return;
		
		if (! needsColorChange(color))
			return;
					
		// The region is mapped the same way as the clip in clipText.
		region = getInverseTransform().createTransformedShape(region);
		
		GlyphLayout layout = content.getLayout(graphic.textState);
		Rectangle2D textBounds = layout.getBounds();
		
		if (textBounds == null || textBounds.isEmpty() || !region.intersects(textBounds)) {
			return;
		}
		
        Area area = new Area(region);
        Area textArea = new Area(textBounds);

        area.intersect(textArea);
        
        // find 3 string positions
        int[] bounds = layout.getIndexRange(area.getBounds2D());
        
        // An empty index range means no glyph is covered, and the method returns without changes.
        if (bounds[0] >= bounds[1])
        	return;
        
        int left = bounds[0];
        int right = bounds[1];
        
        // The text splits into three runs. Example: "Hello" over [1, 3) gives "H", "el" and "lo".
        GlyphLayout layout1 = layout.range(0, left);
        GlyphLayout layout2 = layout.range(left, right - left);
        GlyphLayout layout3 = layout.range(right, layout.length() - right);
        
        if (layout2.isEmpty())
        	return;

        int idx = 0;
        
        // With no left run, this element becomes the coloured middle, and a right run, if there is
        // one, gets its own editor.
        if (layout1.isEmpty()) {
        	// middle
	        PdfArray midStr = layout2.toArray();
    		TextFieldContext midContent = new TextFieldContext(midStr, null);
    		
    		idx = contents.indexOf(getContent());
    		contents.set(idx, midContent);
    		content = midContent;
    		
    		if (!layout3.isEmpty()) {
    			// right
    	        PdfArray rightStr = layout3.toArray();
    			TextFieldContext rightContent = new TextFieldContext(rightStr, null);
    			contents.add(idx + 1, rightContent);
    			
    			AbstractTextEditor rightMarkup = new TextFieldEditor(rightContent, graphic.copy(), state, contents, elements, null);
    			elements.insertElementAt(rightMarkup, elements.indexOf(this) + 1);
    		}
    		
    		applyColor(color);
        } else {
        	// left
	        PdfArray leftStr = layout1.toArray();
    		TextFieldContext leftContent = new TextFieldContext(leftStr, null);
    		
    		// With a left run, this element keeps the left part and its colour is unchanged.
    		idx = contents.indexOf(getContent());
    		contents.set(idx, leftContent);
    		content = leftContent;
    		
    		if (!layout3.isEmpty()) {
    			// right
    	        PdfArray rightStr = layout3.toArray();
    			TextFieldContext rightContent = new TextFieldContext(rightStr, null);
    			contents.add(idx + 1, rightContent);
    			AbstractTextEditor rightMarkup = new TextFieldEditor(rightContent, graphic.copy(), state, contents, elements, null);
    			elements.insertElementAt(rightMarkup, elements.indexOf(this) + 1);
    		}
    		
	        PdfArray midStr = layout2.toArray();
    		TextFieldContext midContent = new TextFieldContext(midStr, null);
    		
			// The middle is inserted at idx + 1 after the right run, so it lands between them. Its
			// editor is also inserted directly after this one, giving left, middle, right in both
			// lists.
			contents.add(idx + 1, midContent);
    		
			AbstractTextEditor middleMarkup = new TextFieldEditor(midContent, graphic.copy(), state, contents, elements, null);
			elements.insertElementAt(middleMarkup, elements.indexOf(this) + 1);			
			middleMarkup.applyColor(color);
        }

    	notifyChanged(false, null);
	}

	/**
	 * Takes the glyphs under the shape out of the text (as a redaction burnt into the page does):
	 * in their place the text moves on by their advance, so the glyphs after them keep their
	 * places. A shape that misses the text leaves the stream unchanged.
	 */
	public void removeShape(Shape shape) throws PDFException {
		if (!isEditable())
			return;

		shape = getInverseTransform().createTransformedShape(shape);

		GlyphLayout layout = content.getLayout(graphic.textState);
		Rectangle2D textBounds = layout.getBounds();

		if (textBounds == null || textBounds.isEmpty() || !shape.intersects(textBounds))
			return;

		Area area = new Area(shape);
		area.intersect(new Area(textBounds));

		// Example: for "ABCDE" with range [1, 3), the new array is "A", then a number equal to the
		// advance of "BC", then "DE".
		int[] range = layout.getIndexRange(area.getBounds2D());
		if (range[0] >= range[1])
			return;

		PdfArray kept = layout.range(0, range[0]).toArray();
		kept.add(new PdfNumber(layout.range(range[0], range[1] - range[0]).getAdvanceNumber()));
		PdfArray after = layout.range(range[1], layout.length() - range[1]).toArray();
		// The right-hand run's entries are appended one by one after the advance number.
		for (int i = 0; i < after.size(); i++)
			kept.add(after.getEntry(i));

		TextFieldContext keptContent = new TextFieldContext(kept, null);
		// The operator is replaced in place and the element follows it, so later edits act on the
		// shortened text.
		contents.set(contents.indexOf(getContent()), keptContent);
		content = keptContent;

		notifyChanged(false, null);
	}

	private void applyColor(Color color) {
		// Colours are set according to the render mode: mode 2 sets both stroke and fill, and mode
		// 3 sets neither.
		Vector<ActionCommand> edits = new Vector<ActionCommand>();
		if (isStrokable())
			setColor(color, false, edits);
		if (isFillable())
			setColor(color, true, edits);
	}

	private boolean needsColorChange(Color color) {
		if (isStrokable()) {
			Color currentColor = getStrokeColor();
			
			if ((currentColor != null && ! currentColor.equals(color)) || color != null)
				return true;
		}
		
		if (isFillable()) {
			Color currentColor = getFillColor();
			
			if ((currentColor != null && ! currentColor.equals(color)) || color != null)
				return true;
		}
		
		return false;
	}

	private void setFontSizeOp(float newSize) {
		// Nothing is written when the text state already holds this size.
		if (graphic.textState.font.getSize() == newSize)
			return;
		
		SetFontCommand newFontOp = new SetFontCommand(graphic.fontOp.getFont().withSize(newSize), graphic.fontOp.getResourceName());
		
		if (hasFontSizeOp()) {
			SetFontCommand fontBefore = getFontOpBefore();
			SetFontCommand fontAfter = getFontOpAfter();
			String fontNameAfter = fontAfter != null ? fontAfter.getResourceName() : null;
			
			// When the font operator before the nearest one has the same resource name and the new
			// size, the nearest is removed so that the earlier operator applies.
			if (fontAfter != null && fontBefore.getResourceName().equals(fontNameAfter) && fontAfter.getFont().getSize() == newSize) {
				// remove current op as size is same as next op
				int idxOfCurrentOp = getFontOpIndex();
				contents.remove(idxOfCurrentOp);
			} else {
				// resize to new size
				int idxOfCurrentOp = getFontOpIndex();
				contents.remove(idxOfCurrentOp);
				// Otherwise the nearest font operator is replaced by one of the new size, placed
				// right before the text.
				contents.add(contents.indexOf(getContent()), newFontOp);
			}
		} else {
			// insert new op
			contents.add(contents.indexOf(getContent()), newFontOp);
		}

		if (hasOpAfter(SetFontCommand.class)) {
			// graphic.fontOp still holds the old font here because applyTo runs afterwards, so
			// text after this one keeps the old size.
			contents.add(contents.indexOf(getContent()) + 1, graphic.fontOp);
		}

		newFontOp.applyTo(graphic);
	}

	public boolean mirror() {
		float currentFontSize = getBaseFontSize();

		// A negative base size marks the text as flipped, and only then does mirror change
		// anything. Example: size -12 becomes 12, with the text matrix flipped on its vertical
		// axis.
		if (currentFontSize < 0) {
			// font is flipped, unflip
			
			AffineTransform textTransform = findTransformOp();			
			// The matrix is copied before scale(1, -1), so the operator's own matrix is not
			// changed in place here.
			AffineTransform newTransform = new AffineTransform(textTransform);
			
			newTransform.scale(1, -1);
			setTransformOp(newTransform);

			// Word spacing, horizontal scale, rise, char spacing and the leading value are each
			// written back negated.
			setFillOp(-getWordSpacing());
			setStrokeOp(-getHorizontalScale());
			setRiseOp(-getRise());
			setCharSpacingOp(-graphic.textState.charSpacing);
			setScaleOp(-graphic.textState.scale);
			// flip is called on the nearest move operator before this text and on the nearest clip
			// operator, when they exist.
			resetLeadingOp();
			resetClipOp();
			setFontSizeOp(-currentFontSize);
			
			return true;
		} 
		
		return false;
	}
	
	private AffineTransform findTransformOp() {
		int idx = contents.indexOf(getContent());
		
		int scopeLevel = 0;
		// The iterator starts past the text, so the walk begins with the text itself. Going
		// backward, a restore opens a nested block and a save closes one. A save at level 0
		// belongs to the enclosing block and is passed over.
		ListIterator<ContentCommand> iter = contents.listIterator(idx + 1);

		while (iter.hasPrevious()) {
			ContentCommand op = iter.previous();
			
			if (op instanceof RestoreStateCommand) {
				scopeLevel++;
			} else if (op instanceof SaveStateCommand) {
				if (scopeLevel > 0) 
					scopeLevel--;				
			} else if (op instanceof BeginTextCommand) {
				// No transform found
				return new AffineTransform();
			} else if (scopeLevel == 0 && op instanceof TransformCommand) {
				// The first text matrix found at the text's own level is returned. Reaching BT
				// first gives the identity.
				return ((TransformCommand) op).getTransform();
			}
		}

		// No transform found
		return new AffineTransform();
	}

	private boolean hasFontSizeOp() {
		int scopeLevel = 0;

		int idx = contents.indexOf(getContent());
		// Starting at the text's index means the text itself is not examined. The walk stops at
		// the previous text at the same level, so only a font operator owned by this text counts.
		ListIterator<ContentCommand> iter = contents.listIterator(idx);
		
		while (iter.hasPrevious()) {
			ContentCommand op = iter.previous();
			
			if (op instanceof RestoreStateCommand) {
				scopeLevel++;
			} else if (op instanceof SaveStateCommand) {
				if (scopeLevel > 0) 
					scopeLevel--;				
			} else if (scopeLevel == 0) {
				if (op instanceof SetFontCommand) {
					return true;
				} else if (op instanceof TextFieldContext) {
					return false;
				}
			}
		}
		
		return false;
	}

	private boolean hasFillOp() {
		// A text operator that itself implements WordSpacingOperator counts as its own
		// word-spacing operator.
		if (getContent() instanceof WordSpacingOperator) {
			return true;
		}
						
		int scopeLevel = 0;

		int idx = contents.indexOf(getContent());
		ListIterator<ContentCommand> iter = contents.listIterator(idx);
		while (iter.hasPrevious()) {
			ContentCommand op = iter.previous();
			
			if (op instanceof RestoreStateCommand) {
				scopeLevel++;
			} else if (op instanceof SaveStateCommand) {
				if (scopeLevel > 0) 
					scopeLevel--;				
			} else if (scopeLevel == 0) {
				if (op instanceof TextFieldContext) {
					return false;
				} else if (op instanceof WordSpacingOperator) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Same backward walk as hasFontSizeOp, looking for a horizontal-scale operator.
	 */
	private boolean hasStrokeOp() {
		int scopeLevel = 0;

		int idx = contents.indexOf(getContent());
		ListIterator<ContentCommand> iter = contents.listIterator(idx);
		while (iter.hasPrevious()) {
			ContentCommand op = iter.previous();
			
			if (op instanceof RestoreStateCommand) {
				scopeLevel++;
			} else if (op instanceof SaveStateCommand) {
				if (scopeLevel > 0) 
					scopeLevel--;				
			} else if (scopeLevel == 0) {
				if (op instanceof TextFieldContext) {
					return false;
				} else if (op instanceof HorizontalScaleCommand) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Same backward walk as hasFontSizeOp, looking for a rise operator.
	 */
	private boolean hasRiseOp() {
		int scopeLevel = 0;

		int idx = contents.indexOf(getContent());
		ListIterator<ContentCommand> iter = contents.listIterator(idx);
		while (iter.hasPrevious()) {
			ContentCommand op = iter.previous();
			
			if (op instanceof RestoreStateCommand) {
				scopeLevel++;
			} else if (op instanceof SaveStateCommand) {
				if (scopeLevel > 0) 
					scopeLevel--;				
			} else if (scopeLevel == 0) {
				if (op instanceof TextFieldContext) {
					return false;
				} else if (op instanceof TextRiseCommand) {
					return true;
				}
			}
		}
		
		return false;
	}

	private boolean hasCharSpacingOp() {
		// A text operator that itself implements CharSpacingOperator counts as its own
		// char-spacing operator.
		if (getContent() instanceof CharSpacingOperator) {
			return true;
		}

		int scopeLevel = 0;

		int idx = contents.indexOf(getContent());
		ListIterator<ContentCommand> iter = contents.listIterator(idx);
		while (iter.hasPrevious()) {
			ContentCommand op = iter.previous();
			
			if (op instanceof RestoreStateCommand) {
				scopeLevel++;
			} else if (op instanceof SaveStateCommand) {
				if (scopeLevel > 0) 
					scopeLevel--;				
			} else if (scopeLevel == 0) {
				if (op instanceof TextFieldContext) {
					return false;
				} else if (op instanceof CharSpacingOperator) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Same backward walk as hasFontSizeOp, looking for a leading operator.
	 */
	private boolean hasScaleOp() {
		int scopeLevel = 0;

		int idx = contents.indexOf(getContent());
		ListIterator<ContentCommand> iter = contents.listIterator(idx);
		while (iter.hasPrevious()) {
			ContentCommand op = iter.previous();
			
			if (op instanceof RestoreStateCommand) {
				scopeLevel++;
			} else if (op instanceof SaveStateCommand) {
				if (scopeLevel > 0) 
					scopeLevel--;				
			} else if (scopeLevel == 0) {
				if (op instanceof TextFieldContext) {
					return false;
				} else if (op instanceof TextLeadingCommand) {
					return true;
				}
			}
		}
		
		return false;
	}

	private int findOpIndex(Class<?> opClass, int n) {
		int scopeLevel = 0;

		int idx = contents.indexOf(getContent()) + 1;
		ListIterator<ContentCommand> iter = contents.listIterator(idx);
		while (iter.hasPrevious()) {
			// idx is decremented before each previous(), so it always holds the index of the
			// element just read. Example: text at 5 and a set-font operator at 3 with n = 1
			// returns 3. A result of -1 means none was found.
			--idx;
			ContentCommand op = iter.previous();
			
			if (op instanceof RestoreStateCommand) {
				scopeLevel++;
			} else if (op instanceof SaveStateCommand) {
				if (scopeLevel > 0) 
					scopeLevel--;				
			} else if (scopeLevel == 0 && opClass.isInstance(op)) {
				// n counts matches at the text's level, so 1 is the nearest match and 2 the one
				// before it.
				if (--n <= 0)
					return idx;
			}
		}
		
		return -1;
	}

	private Object findOp(Class<?> opClass, int n) {
		int scopeLevel = 0;

		// The walk starts with the text itself and does not stop at BT or at an earlier text. With
		// n = 2, the "After" getters below return the second-nearest match going backward.
		int idx = contents.indexOf(getContent()) + 1;
		ListIterator<ContentCommand> iter = contents.listIterator(idx);
		while (iter.hasPrevious()) {
			ContentCommand op = iter.previous();
			
			if (op instanceof RestoreStateCommand) {
				scopeLevel++;
			} else if (op instanceof SaveStateCommand) {
				if (scopeLevel > 0) 
					scopeLevel--;				
			} else if (scopeLevel == 0 && opClass.isInstance(op)) {
				if (--n <= 0)
					return op;
			}
		}
		
		return null;
	}

	private SetFontCommand getFontOpAfter() {
		// For this and each getter below: n = 1 gives the nearest matching operator walking back
		// from the text, and n = 2 gives the one before it.
		return (SetFontCommand) findOp(SetFontCommand.class, 2);
	}

	private SetFontCommand getFontOpBefore() {
		return (SetFontCommand) findOp(SetFontCommand.class, 1);
	}

	private int getFontOpIndex() {
		return findOpIndex(SetFontCommand.class, 1);
	}

	private WordSpacingOperator getFillOpBefore() {
		return (WordSpacingOperator) findOp(WordSpacingOperator.class, 1);
	}

	private WordSpacingOperator getFillOpAfter() {
		return (WordSpacingOperator) findOp(WordSpacingOperator.class, 2);
	}

	private HorizontalScaleCommand getStrokeOpBefore() {
		return (HorizontalScaleCommand) findOp(HorizontalScaleCommand.class, 1);
	}

	private HorizontalScaleCommand getStrokeOpAfter() {
		return (HorizontalScaleCommand) findOp(HorizontalScaleCommand.class, 2);
	}

	private TextRiseCommand getRiseOpBefore() {
		return (TextRiseCommand) findOp(TextRiseCommand.class, 1);
	}

	private TextRiseCommand getRiseOpAfter() {
		return (TextRiseCommand) findOp(TextRiseCommand.class, 2);
	}

	private CharSpacingOperator getCharSpacingOpAfter() {
		return (CharSpacingOperator) findOp(CharSpacingOperator.class, 2);
	}

	private CharSpacingOperator getCharSpacingOpBefore() {
		return (CharSpacingOperator) findOp(CharSpacingOperator.class, 1);
	}

	private TextLeadingCommand getScaleOpAfter() {
		return (TextLeadingCommand) findOp(TextLeadingCommand.class, 2);
	}

	private TextLeadingCommand getScaleOpBefore() {
		return (TextLeadingCommand) findOp(TextLeadingCommand.class, 1);
	}

	/**
	 * Finds where to insert a text matrix operator: the position after the nearest BT,
	 * or after the preceding text element at the same level.
	 * 
	 * @return the index, or -1 if none was found
	 */
	private int findInsertIndex() {
		int idx = contents.indexOf(getContent());
		
		int scopeLevel = 0;
		ListIterator<ContentCommand> iter = contents.listIterator(idx);
		while (iter.hasPrevious()) {			
			ContentCommand op = iter.previous();

			if (op instanceof RestoreStateCommand) {
				scopeLevel++;
			} else if (op instanceof SaveStateCommand) {
				if (scopeLevel > 0) 
					scopeLevel--;				
			} else if (op instanceof BeginTextCommand) {
				return idx;
			} else if (scopeLevel == 0 && op instanceof TextFieldContext) {
				return idx;
			}
			// The index drops only after a check, so a match returns the slot just past it.
			// Example: [BT, Tf, Tj] with the text at 2 returns 1, directly after BT.
			--idx;
		}
		
		return -1;
	}

	private TransformCommand findTransformOpAfter(int n) {
		int scopeLevel = 0;

		int idx = contents.indexOf(getContent()) + 1;
		ListIterator<ContentCommand> iter = contents.listIterator(idx);
		while (iter.hasPrevious()) {
			ContentCommand op = iter.previous();

			if (op instanceof RestoreStateCommand) {
				scopeLevel++;
			} else if (op instanceof SaveStateCommand) {
				if (scopeLevel > 0) 
					scopeLevel--;				
			} else if (op instanceof BeginTextCommand) {
				// This walk also begins at the text itself, but it stops at BT, so it never
				// reaches a text matrix from an earlier text object.
				return null;
			} else if (scopeLevel == 0 && op instanceof TransformCommand) {
				if (--n <= 0)
					return (TransformCommand) op;
			}
		}
		return null;
	}

	private TransformCommand getTransformOpAfter() {
		return findTransformOpAfter(2);
	}

	private TransformCommand getTransformOpBefore() {
		return findTransformOpAfter(1);
	}

	private void resetLeadingOp() {
		// getColorOp returns the nearest move operator since the previous text or BT, or null if
		// there is none.
		MoveTextCommand op = getColorOp();
		if (op != null)
			op.flip();
	}

	private void resetClipOp() {
		ClipCommand op = getClipOp();
		if (op != null)
			op.flip();
	}

	private ClipCommand getClipOp() {
		return findClipOp(1);
	}

	private ClipCommand findClipOp(int n) {
		int scopeLevel = 0;

		int idx = contents.indexOf(getContent());
		// The text itself is skipped, and the walk stops at BT or any text operator at any level.
		ListIterator<ContentCommand> iter = contents.listIterator(idx);
		while (iter.hasPrevious()) {
			ContentCommand op = iter.previous();
			
			if (op instanceof RestoreStateCommand) {
				scopeLevel++;
			} else if (op instanceof SaveStateCommand) {
				if (scopeLevel > 0) 
					scopeLevel--;				
			} else if (op instanceof BeginTextCommand || op instanceof TextFieldContext) {
				return null;
			} else if (scopeLevel == 0 && op instanceof ClipCommand) {
				if (--n <= 0)
					return (ClipCommand) op;
			}
		}
		
		return null;
	}
	
	private MoveTextCommand getColorOp() {
		return findColorOp(1);
	}

	private MoveTextCommand findColorOp(int n) {
		int scopeLevel = 0;

		// Same bounds as findClipOp, looking for a move operator.
		int idx = contents.indexOf(getContent());
		ListIterator<ContentCommand> iter = contents.listIterator(idx);
		while (iter.hasPrevious()) {
			ContentCommand op = iter.previous();
			
			if (op instanceof RestoreStateCommand) {
				scopeLevel++;
			} else if (op instanceof SaveStateCommand) {
				if (scopeLevel > 0) 
					scopeLevel--;				
			} else if (op instanceof BeginTextCommand || op instanceof TextFieldContext) {
				return null;
			} else if (scopeLevel == 0 && op instanceof MoveTextCommand) {
				if (--n <= 0)
					return (MoveTextCommand) op;
			}
		}
		
		return null;
	}

	private void setFillOp(double value) {
		double old = graphic.textState.wordSpacing;

		// Equal values write nothing. Otherwise the text state takes the new word spacing first.
		if (old == value)
			return;
		
		graphic.textState.wordSpacing = value;
		
		if (hasFillOp()) {
	 	  	WordSpacingOperator beforeOp = getFillOpBefore();
			WordSpacingOperator afterOp = getFillOpAfter();
			double currentValue = 0;
			
			if (afterOp != null)
				currentValue = afterOp.getWordSpacing();
			
			// When the nearest operator is the text itself, it is always updated, never removed,
			// since removing it would delete the text. Otherwise, a value equal to the earlier
			// operator's (0 if none) removes the nearest so the earlier one applies.
			if (currentValue != value || beforeOp instanceof TextFieldContext) {
				beforeOp.setWordSpacing(value);
			} else
				contents.remove(beforeOp);
		} else { 
			WordSpacingCommand newOp = new WordSpacingCommand(value);
			contents.add(contents.indexOf(getContent()), newOp);
		}

		// The old word spacing is written right after the text when later text at the same level
		// would inherit the new one.
		if (hasOpAfter(WordSpacingOperator.class)) {
			WordSpacingCommand newOp = new WordSpacingCommand(old);
			contents.add(contents.indexOf(getContent()) + 1, newOp);
		}
	}

	private void setTransformOp(AffineTransform newTransform) {
		AffineTransform oldTransform = graphic.textState.getTextMatrix();
		
		// Equal matrices write nothing.
		if (oldTransform.equals(newTransform))
			return;

		graphic.textState.setTextMatrix(newTransform);
		
		if (hasTransformOp()) {
			TransformCommand beforeOp = getTransformOpBefore();
			TransformCommand afterOp = getTransformOpAfter();
			AffineTransform currentTransform = afterOp != null ? afterOp.getTransform() : new AffineTransform();
			
			// If the text matrix before the nearest one, or the identity when there is none,
			// already equals the new matrix, the nearest is removed. Otherwise it is rewritten in
			// place.
			if (currentTransform.equals(newTransform)) {
				contents.remove(beforeOp);
			} else {
				beforeOp.setTransform(newTransform);
			}
		} else { 
			// A new text matrix goes right after BT or after the previous text at the same level
			// (findInsertIndex).
			int idx = findInsertIndex();
			contents.add(idx, new TransformCommand(newTransform));
		}

		// The old matrix is written after the text only when neither a text matrix nor an end-text
		// operator comes before the next text at the same level.
		if (hasOpAfter(TransformCommand.class) && hasOpAfter(EndTextCommand.class)) {
			TransformCommand newOp = new TransformCommand(oldTransform);
			contents.add(contents.indexOf(getContent()) + 1, newOp);
		}
	}

	private boolean hasTransformOp() {
		int scopeLevel = 0;

		int idx = contents.indexOf(getContent());
		ListIterator<ContentCommand> iter = contents.listIterator(idx);
		
		while (iter.hasPrevious()) {
			ContentCommand op = iter.previous();
			
			if (op instanceof RestoreStateCommand) {
				scopeLevel++;
			} else if (op instanceof SaveStateCommand) {
				if (scopeLevel > 0) 
					scopeLevel--;				
			} else if (op instanceof BeginTextCommand) {
				// The walk stops at BT, so only a text matrix inside the current text object
				// counts.
				return false;
			} else if (scopeLevel == 0) {
				if (op instanceof TransformCommand) {
					return true;
				} else if (op instanceof TextFieldContext) {
					return false;
				}
			}
		}
		
		return false;
	}

	private void setStrokeOp(double value) {
		double old = graphic.textState.horizontalScale;

		if (old == value)
			return;
		
		graphic.textState.horizontalScale = value;
		
		if (hasStrokeOp()) {
			HorizontalScaleCommand beforeOp = getStrokeOpBefore();
			HorizontalScaleCommand afterOp = getStrokeOpAfter();
			double currentValue = 0;
			
			if (afterOp != null)
				currentValue = afterOp.getHorizontalScale();
			
			// Same scheme as setFillOp for horizontal scale; with no earlier operator, the value
			// compared against is 0.
			if (currentValue != value) {
				beforeOp.setHorizontalScale(value);
			} else
				contents.remove(beforeOp);
		} else { 
			HorizontalScaleCommand newOp = new HorizontalScaleCommand(value);
			contents.add(contents.indexOf(getContent()), newOp);
		}

		if (hasOpAfter(HorizontalScaleCommand.class)) {
			HorizontalScaleCommand newOp = new HorizontalScaleCommand(old);
			contents.add(contents.indexOf(getContent()) + 1, newOp);
		}
	}

	private void setRiseOp(double value) {
		double old = graphic.textState.rise;

		if (old == value)
			return;
		
		graphic.textState.rise = value;
		
		if (hasRiseOp()) {
			TextRiseCommand beforeOp = getRiseOpBefore();
			TextRiseCommand afterOp = getRiseOpAfter();
			// With no earlier rise operator, the value compared against is 1.
			double currentValue = 1;

			if (afterOp != null)
				currentValue = afterOp.getRise();
			
			if (currentValue != value) {
				beforeOp.setRise(value);
			} else
				contents.remove(beforeOp);
		} else { 
			TextRiseCommand newOp = new TextRiseCommand(value);
			contents.add(contents.indexOf(getContent()), newOp);
		}

		if (hasOpAfter(TextRiseCommand.class)) {
			TextRiseCommand newOp = new TextRiseCommand(old);
			contents.add(contents.indexOf(getContent()) + 1, newOp);
		}
	}

	private void setCharSpacingOp(double value) {
		double old = graphic.textState.charSpacing;

		if (old == value)
			return;

		graphic.textState.charSpacing = value;
		
		if (hasCharSpacingOp()) {
			CharSpacingOperator beforeOp = getCharSpacingOpBefore();
			CharSpacingOperator afterOp = getCharSpacingOpAfter();
			double currentValue = 1;

			if (afterOp != null)
				currentValue = afterOp.getCharSpacing();
			
			// Same scheme as setFillOp: a text operator that carries char spacing is updated,
			// never removed.
			if (currentValue != value  || beforeOp instanceof TextFieldContext)
				beforeOp.setCharSpacing(value);
			else
				contents.remove(beforeOp);
		} else { 
			CharSpacingCommand newOp = new CharSpacingCommand(value);
			contents.add(contents.indexOf(getContent()), newOp);
		}

		if (hasOpAfter(CharSpacingOperator.class)) {
			CharSpacingCommand newOp = new CharSpacingCommand(old);
			contents.add(contents.indexOf(getContent()) + 1, newOp);
		}
	}

	private void setScaleOp(double value) {
		double old = graphic.textState.scale;

		if (old == value)
			return;

		graphic.textState.scale = value;
		
		if (hasScaleOp()) {
			TextLeadingCommand beforeOp = getScaleOpBefore();
			TextLeadingCommand afterOp = getScaleOpAfter();
			// With no earlier leading operator, the value compared against is 1.
			double currentValue = 1;

			if (afterOp != null)
				currentValue = afterOp.getLeading();
			
			if (currentValue != value)
				beforeOp.setLeading(value);
			else
				contents.remove(beforeOp);
		} else { 
			TextLeadingCommand newOp = new TextLeadingCommand(value);
			contents.add(contents.indexOf(getContent()), newOp);
		}

		if (hasOpAfter(TextLeadingCommand.class)) {
			TextLeadingCommand newOp = new TextLeadingCommand(old);
			contents.add(contents.indexOf(getContent()) + 1, newOp);
		}
	}

	public TextFieldContext getContentNode() {
		return content;
	}

	public Shape getBoundsShape() {
		// Also refreshes this.bounds as a side effect. The returned box uses the page and text
		// transforms but not the clip.
		bounds = content.layout(graphic.textState).getBounds();

		AffineTransform transform = new AffineTransform(this.transform);
		transform.concatenate(getTextTransform());
	
		return transform.createTransformedShape(bounds).getBounds2D();
	}

	@Override
	protected Shape getShape() {
		// The box from getBoundsShape is mapped again through graphic.transform.
		return graphic.transform.createTransformedShape(getBoundsShape());
	}
	
	public boolean isDrawnAsPath() {	
		// True only for render mode 3.
		return graphic.textState.renderMode == 3;
	}

	public CopyFactory getCopyFactory() {
		// A new factory is made on each call; it reads this editor's state when createCopy runs,
		// not when the factory is made.
		return new TextEditorFactory();
	}
	
	private class TextEditorFactory implements CopyFactory {
		@Override
		public GraphicElement createCopy(PdfPage page, Vector<GraphicElement> hostedSet, Collection<? extends ContentList> selectionLinks, List<ActionCommand> edits) throws PDFException {
			// Copy the text state and content into a new text block
			
			List<ContentCommand> contents = getOperators();
			// After the operators from getOperators, a full text block follows. It repeats the
			// text matrix, a copy of the font operator and every text state value, then a copy of
			// the text, then ET and a closing RestoreStateCommand.
			contents.add(new BeginTextCommand());
			contents.add(new TransformCommand(new AffineTransform(graphic.textState.getTextMatrix())));
			
			SetFontCommand font = graphic.fontOp.copy();
			contents.add(font);

			contents.add(new WordSpacingCommand(graphic.textState.wordSpacing));
			contents.add(new CharSpacingCommand(graphic.textState.charSpacing));
			contents.add(new TextLeadingCommand(graphic.textState.scale));
			contents.add(new TextRiseCommand(graphic.textState.rise));
			contents.add(new HorizontalScaleCommand(graphic.textState.horizontalScale));
			contents.add(new TextRenderingModeCommand(graphic.textState.renderMode));

			TextFieldContext textElement = getContent().copy();
			contents.add(textElement);

			contents.add(new EndTextCommand());
			contents.add(new RestoreStateCommand());
			
			// Resolve font resources  

			PdfObject fontResourceObj = font.getFont().getFontDict().resolve();
			
			// The font dictionary is loaded again against the target page at the same size, so the
			// copied font operator uses that page's font.
			if (fontResourceObj != null && fontResourceObj instanceof PdfDictionary) {
				FontBase fontInfo = PageHelper.loadFont(page, (PdfDictionary) fontResourceObj, (float) font.getFont().getSize());
				font.setFont(fontInfo);
			}

			// Insert new operators into the array 
			
			edits.add(new InsertContentCommand(contents, page.getContentList(), page.getContentList().size()));	
			// The insert edit is queued before addAll, so the list size it records is the index
			// where the block starts.
			List<ContentCommand> elementContents = page.getContentList();
			elementContents.addAll(contents);
	
			// Update the set of page elements		
			
			AbstractTextEditor textEditor = null;

			// The editor type follows the copied operator, as in setText.
			if (textElement instanceof ShowTextCommand) {
				textEditor = new TextStringEditor((ShowTextCommand)textElement, graphic.copy(), PageHelper.getContentState(page), elementContents, hostedSet, null);
			} else if (textElement instanceof TextFieldContext) {
				textEditor = new TextFieldEditor(textElement, graphic.copy(), PageHelper.getContentState(page), elementContents, hostedSet, null);
			}

			if (textEditor != null) {
				hostedSet.add(textEditor);
				textEditor.recordCreation(edits);
				
				// Each selection link becomes a parent of the copy.
				for (ContentList element : selectionLinks)
					textEditor.addParent(element);
								
				return textEditor;
			} 
			
			return null;
		}
	}
	
	@Override
	public List<AnnotationHost.LineEndingType> getSupportedTypes(){
		// Returns the shared static vector itself, so a caller that changes it changes it for
		// every instance.
		return supportedTypes;
	}
}
