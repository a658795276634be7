/*
 * Puts filled or stroked unit squares into a content list shared with a PaintElement subclass,
 * calls setColor or setScale on the element, and writes the list out to compare the operators
 * inserted around the path. The SceneContext passed in supplies the state the element starts from:
 * colour state, components, transform and width command. The changes vector collects the edits, so
 * an ActionGroup can undo them back to the original text.
 */
package com.solvalio.markup.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.LineWidthCommand;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.content.commands.scene.ColorState;
import com.solvalio.pdf.content.commands.scene.SceneContext;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdfViewer.actions.ActionCommand;
import com.solvalio.pdfViewer.actions.ActionGroup;
import com.solvalio.pdfViewer.color.RgbColorSpace;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Recolouring and re-widening one drawn path in a content list: the new value is set right before
 * the path, and the old one is set again after it when the next element would otherwise take the
 * new one too.
 */
public class PaintElementTest {

	/**
	 * A filled path as an element (PaintElement's own subclasses are the text editors).
	 */
	private static class PathElement extends PaintElement {
		private PathCommand path;

		/**
		 * Passes the shared contents and elements lists up; initialize() is called only once path
		 * is set, since getCommand and getShape read it.
		 */
		PathElement(PathCommand path, SceneContext context, List<ContentCommand> contents, Vector<GraphicElement> elements) {
			super(context, null, contents, elements, null);
			this.path = path;
			initialize();
		}

		public boolean isFillable() {
			return true;
		}

		public boolean isStrokable() {
			return true;
		}

		/**
		 * The apply, translate and remove hooks do nothing here, as these tests drive only
		 * setColor and setScale.
		 */
		public void applyColorChange(boolean flushTransform, Vector<ActionCommand> changes) {
		}

		public void applyScaleChange(boolean flushTransform, Vector<ActionCommand> changes) {
		}

		public ContentCommand getCommand() {
			return path;
		}

		protected Shape getShape() {
			// graphic.transform maps the path from user space onto the page.
			return graphic.transform.createTransformedShape(path.getPath());
		}

		public Object getContent() {
			return path.getPath();
		}

		public void translate(double tx, double ty, Vector<ActionCommand> edits) {
		}

		public void remove(Vector<ActionCommand> edits) {
		}
	}

	/**
	 * Writes each command in list order into one stream and reads the bytes back as ISO-8859-1,
	 * one char per byte, so whole lists compare as strings.
	 */
	private static String write(List<ContentCommand> commands) throws PDFException {
		ContentStream out = new ContentStream();
		for (ContentCommand command : commands) {
			command.write(out);
		}
		return new String(out.toBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	private static PathCommand square(String operator) {
		// A 1 x 1 square; the operator is f for fill or S for stroke.
		return new PathCommand(new GeneralPath(new Rectangle2D.Double(0, 0, 1, 1)), operator, null);
	}

	@Test
	public void newColorBeforeThePathAndTheOldOneAfterIt() throws PDFException {
		Vector<ContentCommand> contents = new Vector<ContentCommand>();
		PathCommand first = square("f");
		PathCommand second = square("f");
		contents.add(first);
		contents.add(second);
		String before = write(contents);
		// both drawn in the initial black of DeviceGray
		PathElement element = new PathElement(first, new SceneContext(new Rectangle2D.Double(0, 0, 100, 100)), contents, new Vector<GraphicElement>());

		Vector<ActionCommand> changes = new Vector<ActionCommand>();
		// With true, the new colour is written with the non-stroking rg; the test below passes
		// false and gets the stroking RG.
		element.setColor(Color.red, true, changes);

		String square = write(List.of(first));
		// 1 0 0 rg sets red before the first path, and 0 g puts back the initial gray black before
		// the second, which would otherwise be red too.
		assertEquals("1 0 0 rg\n" + square + "0 g\n" + square, write(contents));
		assertEquals(Color.red, element.getFillColor());

		new ActionGroup(changes).undo();
		assertEquals(before, write(contents));
	}

	@Test
	public void lastElementNeedsNoReset() throws PDFException {
		Vector<ContentCommand> contents = new Vector<ContentCommand>();
		PathCommand only = square("S");
		contents.add(only);
		PathElement element = new PathElement(only, new SceneContext(new Rectangle2D.Double(0, 0, 100, 100)), contents, new Vector<GraphicElement>());

		element.setColor(Color.blue, false, new Vector<ActionCommand>());

		// The path is the last element, so nothing follows that needs the old colour back.
		assertEquals("0 0 1 RG\n" + write(List.of(only)), write(contents));
	}

	@Test
	public void sameColorSpaceChangesTheValuesOnly() throws PDFException {
		Vector<ContentCommand> contents = new Vector<ContentCommand>();
		PathCommand first = square("f");
		PathCommand second = square("f");
		contents.add(first);
		contents.add(second);
		SceneContext context = new SceneContext(new Rectangle2D.Double(0, 0, 100, 100));
		// Fill is already in an RGB space with components 0 0 1, so the change writes only scn
		// values with no new colour space, and 0 0 1 scn is written again after the path.
		context.fillState = new ColorState(RgbColorSpace.getInstance());
		context.fillComponents = new float[] { 0, 0, 1 };
		PathElement element = new PathElement(first, context, contents, new Vector<GraphicElement>());

		element.setColor(Color.red, true, new Vector<ActionCommand>());

		String square = write(List.of(first));
		assertEquals("1 0 0 scn\n" + square + "0 0 1 scn\n" + square, write(contents));
	}

	@Test
	public void widthIsWrittenInUserSpaceAndTheOldWidthRestored() throws PDFException {
		Vector<ContentCommand> contents = new Vector<ContentCommand>();
		LineWidthCommand width = new LineWidthCommand(1);
		PathCommand first = square("S");
		PathCommand second = square("S");
		contents.add(width);
		contents.add(first);
		contents.add(second);
		SceneContext context = new SceneContext(new Rectangle2D.Double(0, 0, 100, 100));
		context.transform = AffineTransform.getScaleInstance(2, 2);
		// lineScaleOp is the width command in effect, 1, which the scale of 2 makes 2 on the page,
		// as getScale reports.
		context.lineScaleOp = width;
		PathElement element = new PathElement(first, context, contents, new Vector<GraphicElement>());
		assertEquals(2.0f, element.getScale());

		element.setScale(4, new Vector<ActionCommand>());

		// 4 on the page is 2 in a space scaled by 2
		String square = write(List.of(first));
		// The original 1 w stays first, 2 w (4 divided by the scale 2) is inserted right before
		// the first path, and 1 w follows it for the second path.
		assertEquals("1 w\n2 w\n" + square + "1 w\n" + square, write(contents));
		assertEquals(4.0f, element.getScale());
	}

	@Test
	public void rotationDoesNotChangeTheWidth() {
		Vector<ContentCommand> contents = new Vector<ContentCommand>();
		PathCommand only = square("S");
		contents.add(only);
		SceneContext context = new SceneContext(new Rectangle2D.Double(0, 0, 100, 100));
		context.transform = AffineTransform.getRotateInstance(Math.PI / 2);
		context.lineScaleOp = new LineWidthCommand(3);
		PathElement element = new PathElement(only, context, contents, new Vector<GraphicElement>());

		// A quarter turn keeps lengths, so width 3 stays 3 on the page.
		assertEquals(3.0f, element.getScale());
	}
}
