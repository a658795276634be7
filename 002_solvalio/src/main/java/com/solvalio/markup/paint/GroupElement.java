/*
 * Treats a drawn form XObject both as one element of its outer content list and as the
 * ContentState of the elements built from the form's own commands. Building runs the form's
 * commands through ElementBuilder with the form's matrix and a clip cut to its box, so children
 * carry scene-space geometry. Edits to children flush the form's stream, then the outer state, and
 * new resources are named in the form's resources. Moving the form brackets it with a shift matrix
 * and its reverse, then rebuilds the children.
 */
package com.solvalio.markup.paint;

import com.solvalio.edit.actions.InsertContentCommand;
import com.solvalio.edit.actions.RemoveContentCommand;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.ConcatMatrixCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.FormElement;
import com.solvalio.pdf.content.commands.scene.SceneContext;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.actions.ActionCommand;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.util.DebugLog;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Vector;

/**
 * A form XObject drawn in a content list, as the editor sees it: one element of that list, and
 * the group of the elements its own content draws. It is the content state of those elements:
 * what they change is written back into the form's stream, and the names they need are given in
 * the form's resources.
 */
public class GroupElement extends GraphicElement implements ContentState {
	private FormElement form;
	private Vector<GraphicElement> children;
	/**
	 * The form's box in the scene's space, clipped as the form is drawn.
	 */
	private Shape box;
	/**
	 * Whether render has bound the children to markers; reset clears it.
	 */
	private boolean rendered = false;

	public GroupElement(FormElement form, SceneContext context, ContentState state, List<ContentCommand> contents, Vector<GraphicElement> elements,
			ContentList contentList) throws PDFException {
		super(context, state, contents, elements, contentList);
		this.form = form;
		// initialize needs only graphic.shape, which super set. buildChildren then reads graphic
		// and the parent list that super filled.
		initialize();
		buildChildren();
	}

	/**
	 * The elements the form's content draws, in the form's matrix and inside its box.
	 */
	private void buildChildren() throws PDFException {
		AppearanceForm appearance = form.getAppearanceForm();
		SceneContext formContext = graphic.copy();
		// The form's own matrix follows the outer one, so children are placed in scene space.
		formContext.transform.concatenate(appearance.getMatrix());
		// The clip is the form's box in scene space, narrowed by any outer clip; through
		// getPageBounds it becomes the children's default clip.
		Area clip = new Area(formContext.transform.createTransformedShape(appearance.getBBox()));
		if (formContext.clip != null)
			clip.intersect(new Area(formContext.clip));
		formContext.clip = clip;
		box = clip;

		// Children link to the form's first parent list, or to none if it has no parents.
		ContentList owner = parents.isEmpty() ? null : parents.get(0);
		children = new ElementBuilder(formContext, this, owner).buildElements(appearance.getCommands());
	}

	public Vector<GraphicElement> getChildren() {
		return children;
	}

	@Override
	public ContentCommand getCommand() {
		return form;
	}

	@Override
	protected Shape getShape() {
		return graphic.shape;
	}

	@Override
	public Object getContent() {
		return form.getAppearanceForm();
	}

	/**
	 * Moves the form as an image is moved: a matrix before it and the reverse one after it, so
	 * later content is unaffected. Its elements are built again in the new place.
	 */
	@Override
	public void translate(double tx, double ty, Vector<ActionCommand> edits) {
		if (!isEditable())
			return;

		try {
			// Screen-style y down is flipped to PDF's y up. deltaTransform then maps the move into
			// the form's user space, leaving out the matrix's translation. With an identity
			// matrix, tx 5 and ty 10 give 5, -10.
			Point2D offset = graphic.transform.createInverse().deltaTransform(new Point2D.Double(tx, -ty), null);
			AffineTransform at = AffineTransform.getTranslateInstance(offset.getX(), offset.getY());
			ConcatMatrixCommand shift = new ConcatMatrixCommand(at);
			ConcatMatrixCommand shiftBack = new ConcatMatrixCommand(at.createInverse());

			int idx = contents.indexOf(form);
			// With the form at index 4, the shift goes to 4, the form moves to 5 and the reverse
			// goes to 6, so content after the form is unaffected.
			contents.add(idx, shift);
			edits.add(new InsertContentCommand(shift, contents, idx));
			contents.add(idx + 2, shiftBack);
			edits.add(new InsertContentCommand(shiftBack, contents, idx + 2));

			// The cached matrix, outline and children follow the content before the page is
			// flushed.
			graphic.transform.concatenate(at);
			graphic.shape = graphic.transform.createTransformedShape(form.getAppearanceForm().getBounds());
			buildChildren();

			notifyChanged(true, edits);
		} catch (NoninvertibleTransformException e) {
			DebugLog.log(e);
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}

	/**
	 * A non-editable element is only dropped from the element list; its command stays.
	 */
	@Override
	public void remove(Vector<ActionCommand> edits) {
		if (!isEditable()) {
			elements.remove(this);
			return;
		}
		elements.remove(this);
		// The index is taken before removal so that undo can put the form back where it was.
		edits.add(new RemoveContentCommand(form, contents, contents.indexOf(form)));
		contents.remove(form);

		notifyChanged(true, edits);
	}

	/**
	 * Binds the form's elements to clip markers in the form's content, once until reset.
	 */
	@Override
	public void render(Vector<GraphicElement> elements, Vector<ActionCommand> actions) {
		if (!rendered) {
			MarkerLinker.link((Vector<ContentCommand>) form.getAppearanceForm().getCommands(), elements, actions);
			rendered = true;
		}
	}

	@Override
	public Shape getPageBounds() {
		return box;
	}

	@Override
	public PdfDictionary getContentDictionary() {
		return form.getAppearanceForm().getStream();
	}

	@Override
	public String writeReference(PDFReference ref) throws PDFException {
		AppearanceForm appearance = form.getAppearanceForm();
		return appearance.getContext().nameImage(appearance.getStream(), ref);
	}

	@Override
	public IPDFDocument getOwnerDocument() {
		return state.getOwnerDocument();
	}

	/**
	 * Writes the form's commands back into its stream, then the content the form is drawn in.
	 */
	@Override
	public void flushPage() throws PDFException {
		// The form's stream is written first, then the outer content, so the outer flush sees the
		// updated form.
		form.getAppearanceForm().toStream();
		state.flushPage();
	}

	@Override
	public void removeContent(String qname) throws PDFException {
		form.getAppearanceForm().getContext().removeXObject(qname);
	}

	/**
	 * The stream joins the document through the content the form is drawn in, and is named in the
	 * form's resources.
	 */
	@Override
	public String writeElement(PDFStream stream) throws PDFException {
		// The outer state adds the stream to the document; the name it gives there is not used,
		// because the form's resources name the stream again.
		state.writeElement(stream);
		return writeReference(stream.getReference());
	}

	@Override
	public void reset() {
		rendered = false;
	}
}
