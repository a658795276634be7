/*
 * Wraps one image-drawing command of a page or form content list as an editable graphic element.
 * Moves and transforms insert matrix commands around the image (and around its clip marker when
 * one is set), keep the cached scene transform and clip shape in step, and record each insertion
 * as an undoable edit. Removal drops the element and its command and prunes XObject resource
 * entries that no other image element or page still uses. Redaction paints overlay annotations
 * into the decoded pixels, stores the result as the image object, swaps it into every page that
 * drew the old image, and trims or deletes the clip. The transform, move, removal, undo-redaction
 * and redaction entry points check isEditable first.
 */
package com.solvalio.markup.paint;

import com.solvalio.graphics.PageHelper;
import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.PdfResources;
import com.solvalio.document.ResourceCopier;
import com.solvalio.document.XObjectHelper;
import com.solvalio.image.encode.ImageCompressor;
import com.solvalio.image.encode.ImageRequest;
import com.solvalio.editing.copy.CopyFactory;
import com.solvalio.edit.actions.InsertContentCommand;
import com.solvalio.editing.undo.RemoveImageEdit;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Redaction;
import com.solvalio.pdf.annotations.appearance.OverlayTextAnnotation;
import com.solvalio.pdf.content.commands.ConcatMatrixCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.SetColorCommand;
import com.solvalio.pdf.content.commands.FormElement;
import com.solvalio.pdf.content.commands.ImageElement;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.content.commands.scene.ColorState;
import com.solvalio.pdf.content.commands.scene.SceneContext;
import com.solvalio.pdf.dialogs.ImageXObject;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.jpeg.ImageMaskObject;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.pdfViewer.decode.PdfImage;
import com.solvalio.pdfViewer.actions.ActionCommand;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.settings.ImageParams;
import com.solvalio.util.DebugLog;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class ImagePgo extends GraphicElement implements Redactable {
	
	/**
	 * The drawing command this element wraps. Positions in contents are looked up with indexOf on
	 * this object, so it has to be the instance that sits in the list.
	 */
	private ImageElement				image;
	
	public ImagePgo(ImageElement image, SceneContext scene, ContentState state, List<ContentCommand> contents, Vector<GraphicElement> elements, ContentList contentList){
		super(scene, state, contents, elements, contentList);
		this.image = image;
		initialize();
	}
	
	@Override
	public Rectangle2D getBounds(){
		return bounds;
	}

	
	/**
	 * Wraps the image, and its clip marker if any, in save-state, matrix and restore-state
	 * commands built from createTransform. Three insertions are made, and each one is recorded in
	 * edits with the index it was inserted at.
	 */
	public void insertImageTransform(int modeMask, double sx, double sy, Vector<ActionCommand> edits, double rotAngle){
		if (!isEditable())
			return;		
		
		// Clipping is redone first so that marker and graphic reflect the current content before
		// any indices are taken.
		state.render(elements, edits);
		
		AffineTransform at = createTransform(modeMask, sx, sy, rotAngle);
		
		//translate this image
		int imageClipIndex = contents.indexOf(image);
		int clipIndex = imageClipIndex;
		// When there is a clip marker, the new commands go in front of it so that the matrix moves
		// the clip path as well as the image.
		if(marker != null)
			clipIndex = contents.indexOf(marker);
		
		SaveStateCommand cmdSaveState = new SaveStateCommand();
		ConcatMatrixCommand cmdConcatMatrix = new ConcatMatrixCommand(at);
		RestoreStateCommand cmdRestoreState = new RestoreStateCommand();
		
		contents.add(clipIndex, cmdSaveState);
		contents.add(clipIndex + 1, cmdConcatMatrix);
		// The two earlier insertions shift the image by two, so it sits at imageClipIndex + 2 and
		// this lands right after it. Example: marker at 5 and image at 7 gives save at 5, matrix
		// at 6, marker at 7, image at 9 and restore at 10.
		contents.add(imageClipIndex + 3, cmdRestoreState);
		
		edits.add(new InsertContentCommand(cmdSaveState, contents, clipIndex));
		edits.add(new InsertContentCommand(cmdConcatMatrix, contents, clipIndex + 1));
		edits.add(new InsertContentCommand(cmdRestoreState, contents, imageClipIndex + 3));
			
		//update all other affected clip shapes
		graphic.transform.concatenate(at);
		updateAffectedClips();
		
		if (marker != null){
			//recalculate clip shape
			graphic.shape = graphic.transform.createTransformedShape(marker.getShape());
		} else {
			graphic.shape = getDefaultClipShape();
		}
		
		//record change
		notifyChanged(true, edits);
	}
	
	
	@Override
	public void translate(double tx, double ty, Vector<ActionCommand> edits){
		if (!isEditable())
			return;
		
		state.render(elements, edits);
		
		shiftImage(tx, ty, edits);
	}
	
	
	/**
	 * Moves the image by a device-space offset. A matrix command goes before the clip (or the
	 * image), and its inverse goes right after the image, so content that follows keeps its old
	 * placement.
	 */
	private void shiftImage(double tx, double ty, Vector<ActionCommand> edits){
		try {
			// deltaTransform ignores the translation part of the inverse, and y is negated before
			// mapping. Example: with a uniform scale of 2, tx = 10 and ty = 4 give an offset of
			// (5, -2).
			Point2D offset = graphic.transform.createInverse().deltaTransform(new Point2D.Double(tx, -ty), null);
			AffineTransform at = new AffineTransform();
			AffineTransform reverseAt = new AffineTransform();
			at.translate(offset.getX(), offset.getY());
			reverseAt.translate(-offset.getX(), -offset.getY());
						
			ConcatMatrixCommand cmdShift = new ConcatMatrixCommand(at);
			ConcatMatrixCommand cmdShiftBack = new ConcatMatrixCommand(reverseAt);
			
			
			//translate this image
			int imageClipIndex = contents.indexOf(image);
			int clipIndex = imageClipIndex;
			if(marker != null)
				clipIndex = contents.indexOf(marker);
	
			contents.add(clipIndex, cmdShift);
			edits.add(new InsertContentCommand(cmdShift, contents, clipIndex));
			// The first insertion pushed the image to imageClipIndex + 1, so the undo matrix goes
			// directly after it.
			contents.add(imageClipIndex + 2, cmdShiftBack);
			edits.add(new InsertContentCommand(cmdShiftBack, contents, imageClipIndex + 2));
				
			//update all other affected clip shapes
			graphic.transform.concatenate(at);
			updateAffectedClips();
			
			if (marker != null){
				//recalculate clip shape
				graphic.shape = graphic.transform.createTransformedShape(marker.getShape());
			} else {
				graphic.shape = getDefaultClipShape();
			}
			
			//record change
			notifyChanged(true, edits);
		} catch (NoninvertibleTransformException e) {
			//consume
			DebugLog.log(e);
		}
	}
	
	
	@Override
	public ContentCommand getCommand(){
		return image;
	}
	
	
	/**
	 * The element leaves elements before cleanupResources runs, so containsName does not find this
	 * image's own name and block the cleanup. The edit is built while the command is still in
	 * contents.
	 */
	private void removeAndRecord(Vector<ActionCommand> edits) throws PDFException{
		elements.remove(this);
		boolean resCleaned = cleanupResources();
		edits.add(new RemoveImageEdit(image, contents, resCleaned, state));
		contents.remove(image);
	}
	
	/**
	 * Same removal as removeAndRecord but nothing is recorded; redact uses it when the image is
	 * fully covered.
	 */
	private void removeImage() throws PDFException{
		elements.remove(this);
		cleanupResources();
		contents.remove(image);			
	}
	
	
	@Override
	public void remove(Vector<ActionCommand> edits) throws PDFException{
		
		// A non-editable element is only dropped from the element list; content and resources are
		// left alone and no edit is recorded.
		if (!isEditable()){
			elements.remove(this);
			return;			
		}
		
		removeAndRecord(edits);
		notifyChanged(true, edits);
	}
	
	
	
	@Override
	public Object getContent(){
		return image.getImage().getImage();
	}
	
	
	
	/**
	 * Maps the image's pixel rectangle onto the unit square with y flipped: (x, y) becomes (x/w, 1
	 * - y/h). Example: w = 200, h = 100 maps pixel (50, 25) to (0.25, 0.75), (0, 0) to (0, 1) and
	 * (w, h) to (1, 0).
	 */
	private AffineTransform getNormalizedTransform(){
		PdfImage pdfImage = image.getImage();
		
		AffineTransform at = new AffineTransform();
		at.scale(1.0 / pdfImage.getWidth(), 
				  -1.0 / pdfImage.getHeight());
		at.translate(0, -pdfImage.getHeight());
		return at;		
	}
	
	/**
	 * The same pixel-to-unit-square mapping followed by the scene transform, so pixels map
	 * straight to device space.
	 */
	private AffineTransform getPageTransform(PdfImage img){
		AffineTransform at = new AffineTransform(graphic.transform);
		at.scale(1.0 / img.getWidth(), 
				  -1.0 / img.getHeight());
		at.translate(0, -img.getHeight());
		return at;
	}
	
	
	/**
	 * Replaces the image with a black box in the same spot, recording both the removal and the
	 * insertions.
	 */
	public void undoRedaction(Vector<ActionCommand> edits) throws PDFException{
		if (!isEditable())
			return;
		
		// The index is taken before removal so that the markers are inserted where the image
		// command was.
		int markIndex = contents.indexOf(getCommand());
		removeAndRecord(edits);
		insertMarkers(edits, markIndex);
		state.flushPage();
		notifyChanged(true, edits);		
	}
	
	// replaces the image by a black filled unit square
	private void insertMarkers(Vector<ActionCommand> edits, int idx) throws PDFException{
		// In image space the picture occupies the unit square under the current matrix, so this
		// square covers exactly the image's footprint.
		GeneralPath path = new GeneralPath(new Rectangle(0,0,1,1));
		float[] rgb = {0, 0, 0};
		
		PathCommand printOp = new PathCommand(path, "f", null);
				
		SaveStateCommand saveCmd = new SaveStateCommand();
		// The inserted order is save state, set black fill, fill the path, restore state, all
		// starting at idx.
		contents.add(idx, saveCmd);
		edits.add(new InsertContentCommand(saveCmd, contents, idx));
		
		SetColorCommand rgbOp = new SetColorCommand(rgb, null, false);
		contents.add(idx + 1, rgbOp);
		edits.add(new InsertContentCommand(rgbOp, contents, idx + 1));
		
		contents.add(idx + 2, printOp);
		edits.add(new InsertContentCommand(printOp, contents, idx + 2));
		
		RestoreStateCommand restoreCmd = new RestoreStateCommand();
		contents.add(idx + 3, restoreCmd);
		edits.add(new InsertContentCommand(restoreCmd, contents, idx + 3));
		
		// The scene is copied so that the black fill settings do not change this image's scene
		// context.
		SceneContext dupScene = graphic.copy();
		dupScene.fillComponents = rgb;
		dupScene.fillState = new ColorState(RgbColorSpace.getInstance());
		// The new path element takes this image's parents and joins elements, so it stands in for
		// the image in the element list.
		PathPgo markerElement = new PathPgo(printOp, dupScene, state, contents, elements, null);
		markerElement.parents.addAll(parents);
		elements.add(markerElement);
	}
	
	/**
	 * Returns false without touching resources when the image has no name or another image element
	 * still uses that name. Otherwise it first removes the name from the owning content's XObject
	 * dictionary and returns true on a hit. It keeps the entry when any page still draws this
	 * image. It then removes matching entries, compared by dictionary identity, up the chain of
	 * enclosing forms and the page tree. Reaching the end returns true whether or not an inherited
	 * entry matched.
	 */
	private boolean cleanupResources() throws PDFException{
		if (PdfUtil.isEmpty((Object) image.getName())) {
			return false;
		}
		
		if (containsName(elements, image.getName())) {
			return false;
		}
		
		PdfObject resources = state.getContentDictionary().get("Resources");
		if (removeFromXObject(resources)) {
			return true;
		}
		
		if (hasPage(image.getImage()))
			return false;
		
		if (state instanceof GroupElement){
			GroupElement formPgo = (GroupElement)state;
			// The loop starts from the parent of the directly enclosing form, whose own resources
			// were already tried by removeFromXObject.
			while (formPgo.state instanceof GroupElement){
				formPgo = (GroupElement) formPgo.state;
				PdfObject formRes = formPgo.getContentDictionary().get("Resources");
				cleanXObjectResources(formRes);
			}
			
			//now we are at the outermost form, the parent is the page
			if (formPgo.state instanceof PdfPage){
				PdfDictionary pageDict = formPgo.state.getContentDictionary();
				cleanResources(pageDict);
			}				
			
			return true;
		} else if (state instanceof PdfPage){
			// For a page, its own resources were covered by removeFromXObject, so only the
			// page-tree ancestors reached through Parent are cleaned.
			PdfDictionary pageDict = state.getContentDictionary();
			PdfObject pg = pageDict.get("Parent");
			if (pg != null)
				cleanResources((PdfDictionary) pg);				
		}		
		
		return true;
	}

	/**
	 * Cleans this node's Resources, then follows Parent recursively until a node has no dictionary
	 * parent.
	 */
	private void cleanResources(PdfDictionary parent) throws PDFException{
		PdfObject parentRes = parent.get("Resources");
		if (parentRes != null)
			cleanXObjectResources(parentRes);
		parentRes = parent.get("Parent");
		if (parentRes != null && parentRes instanceof PdfDictionary)
			cleanResources((PdfDictionary) parentRes);
	}	
	
	/**
	 * Matches on identity of the image's dictionary rather than on name, because names can differ
	 * between resource dictionaries. At most one entry is removed, since the loop breaks right
	 * after the removal.
	 */
	private void cleanXObjectResources(PdfObject resources) throws PDFException {
		if (resources != null && resources instanceof PdfDictionary){
			PdfObject xObjects = ((PdfDictionary)resources).get("XObject");
			if (xObjects != null && xObjects instanceof PdfDictionary){
				PdfDictionary xObjectsDict = (PdfDictionary)xObjects;
				for (Enumeration<?> e = xObjectsDict.keys(); e.hasMoreElements(); ){
					String name = (String) e.nextElement();
					if (image.getImage().getDict() == xObjectsDict.get(name)){
						xObjectsDict.remove(name);
						break;
					}
						
				}
			}			
		}
	}
	
	
	/**
	 * Matches by the image's resource name, unlike cleanXObjectResources. Returns true only when
	 * an entry under that name existed and was removed.
	 */
	private boolean removeFromXObject(PdfObject resources) throws PDFException {
		//find the resource in the xobjects dictionary
		if (resources != null && resources instanceof PdfDictionary){
			PdfObject xObjects = ((PdfDictionary)resources).get("XObject");
			if (xObjects != null && xObjects instanceof PdfDictionary){
				PdfDictionary xObjectsDict = (PdfDictionary)xObjects;
				if (xObjectsDict.lookup(image.getName()) != null){
					xObjectsDict.remove(image.getName());
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	
	/**
	 * Searches the element tree, descending into groups, for another image element whose command
	 * carries the same resource name.
	 */
	private boolean containsName(Vector<GraphicElement> rendering, String name){
		for (int i = 0; i < rendering.size(); i++){		
			if (rendering.get(i) instanceof GroupElement){
				if (containsName(((GroupElement)rendering.get(i)).getChildren(), name))
					return true;				
			} else if (rendering.get(i) instanceof ImagePgo) {
				if (PdfUtil.isEqual((Object) name, (Object) ((ImageElement)((ImagePgo)rendering.get(i)).getCommand()).getName()))
					return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Scans the content lists of every page in the owning document, including nested form
	 * appearances, for this PdfImage instance.
	 */
	private boolean hasPage(PdfImage pdfImage) throws PDFException{
		IPDFDocument res = state.getOwnerDocument();
		for (int i = 0; i < res.getPageCount(); i++){
			if (containsImage(((PDFPage)res.getIPage(i)).getContentList(), pdfImage))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Reports each page index whose content had at least one image command replaced.
	 */
	private void replaceImageOnPages(PdfImage oldImage, PdfImage newImage, PageIndexListener l) throws PDFException{
		IPDFDocument res = state.getOwnerDocument();
		for (int i = 0; i < res.getPageCount(); i++){
			boolean modified = replaceImage(((PDFPage)res.getIPage(i)).getContentList(), oldImage, newImage);
			
			if (modified){
				l.onPage(i);
			}
		}
	}
	
	/**
	 * Replaces every image command whose image dictionary is the old one, not just the first, and
	 * descends into form appearance commands. Returns true if anything was replaced at any depth.
	 */
	private boolean replaceImage(List<ContentCommand> content, PdfImage oldImage, PdfImage newImage){
		boolean didReplace = false;
		for (int i = 0; i < content.size(); i++){
			if (content.get(i) instanceof FormElement){
				boolean res = replaceImage(((FormElement)content.get(i)).getAppearanceForm().getCommands(), oldImage, newImage);
				didReplace = didReplace || res;
			} else if (content.get(i) instanceof ImageElement){
				ImageElement imgCMD = (ImageElement) content.get(i);
				if (imgCMD.getImage().getDict() == oldImage.getDict()){
					imgCMD.setImage(newImage);
					didReplace = true;
				}			
			}
		}
		
		return didReplace;
	}
	
	
	
	/**
	 * Compares PdfImage instances by identity, whereas replaceImage compares their dictionaries.
	 */
	private boolean containsImage(List<ContentCommand> content, PdfImage img){
		for (int i = 0; i < content.size(); i++){
			if (content.get(i) instanceof FormElement){
				if (containsImage(((FormElement)content.get(i)).getAppearanceForm().getCommands(), img))
					return true;
			} else if (content.get(i) instanceof ImageElement){
				if (img == ((ImageElement)content.get(i)).getImage())
					return true;				
			}
		}
		
		return false;
	}
		
	/**
	 * Device-to-pixel mapping used to paint redactions into the bitmap. A singular transform falls
	 * back to identity after the stack trace is printed.
	 */
	private AffineTransform getInverseTransform(PdfImage pdfImage) {
		AffineTransform at = getPageTransform(pdfImage);
		AffineTransform inverse = null;
		try {
			inverse = at.createInverse();
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
			inverse = new AffineTransform();
		}
		
		return inverse;
	}

	@SuppressWarnings("unchecked")
	private void applyRedactions(Graphics2D g2, List<? extends Redaction> redactions, Area redactedArea) {
		for (OverlayTextAnnotation ann : (List<OverlayTextAnnotation>) (List) redactions){
			double ph = ann.getPageHeight();
			Rectangle2D bbox = ann.getRectangle();
			double tx = bbox.getX();
			double ty = bbox.getY();
			
			// Flips page space to y-down: y becomes ph - y. Example: ph = 792 maps y = 100 to 692.
			AffineTransform at = AffineTransform.getTranslateInstance(0,  ph);
			at.scale(1, -1);
			
			AffineTransform prevAt = g2.getTransform();
			g2.transform(at);
			g2.translate(tx, ty);
			// The alternate appearance is forced on only for this draw, and the annotation's own
			// flag is put back afterwards.
			boolean isAltAp = ann.isAlternateAppearance();
			ann.setAlternateAppearance(true);		
			ann.drawContent(g2);
			ann.setAlternateAppearance(isAltAp);
			
			g2.setTransform(prevAt);
			
			// The shape is mapped by the flip only, without the bbox offset used for drawing.
			redactedArea.add(new Area(at.createTransformedShape(ann.getCombinedShape())));
		}		
	}

	/**
	 * With a reference, the object is replaced in place so that anything pointing at it gets the
	 * new pixels. Without one, a new object is added and the command is renamed to it. Every page
	 * whose content drew the old image then has the new PdfImage swapped in, and the listener is
	 * told about those pages.
	 */
	private void redactImage(ImageXObject newImg, PDFReference ref, PageIndexListener l) throws PDFException{
		PdfResources res = (PdfResources) state.getOwnerDocument();
		
		if (ref == null){
			ref = XObjectHelper.getObjectTable(res).addObject(newImg);
			String imgName = state.writeReference(ref);
			image.setName(imgName);
		} else {
			XObjectHelper.getObjectTable(res).setObject(ref, newImg);
			newImg.setReference(ref);
		}
		
		PdfImage pdfImage = XObjectHelper.createImage(res, ref, newImg);
		replaceImageOnPages(image.getImage(), pdfImage, l);		
	}
	
	/**
	 * Stores the stream like redactImage does, but swaps it only into this element's own contents
	 * and notifies without recording edits.
	 */
	private void redactForm(PDFStream newForm, PDFReference ref) throws PDFException{
		PdfResources res = (PdfResources) state.getOwnerDocument();
		
		if (ref == null){
			ref = XObjectHelper.getObjectTable(res).addObject(newForm);
			String imgName = state.writeReference(ref);
			image.setName(imgName);
		} else {
			XObjectHelper.getObjectTable(res).setObject(ref, newForm);
			newForm.setReference(ref);
		}
		
		PdfImage pdfImage = XObjectHelper.createImage(res, ref, newForm);
		replaceImage(contents, image.getImage(), pdfImage);	
		
		notifyChanged(false, null);
	}
	
	
	/**
	 * The clip shape is stored in user space, via the inverse transform, while graphic.shape stays
	 * in device space. Edits from redoClipping are discarded.
	 */
	private void subtractRedaction(Area redactedArea) {
		// Clipping is redone only when a marker exists; otherwise there is no clip to trim.
		if (marker != null)
			state.render(elements, new Vector<ActionCommand>());
		
		if (marker != null){
			Area shape = new Area(graphic.shape);
			shape.subtract(redactedArea);
			try {
				Area devShape = shape.createTransformedArea(graphic.transform.createInverse());				
				marker.setShape(devShape);
				graphic.shape = shape;
			} catch (NoninvertibleTransformException e) {
				// With a singular transform the marker and graphic.shape are left as they were.
				e.printStackTrace();
			}
		}
		
		
	}
	
	/**
	 * Returns false when not editable or when there are no redactions; otherwise it rewrites the
	 * image and returns true, even if the image was then removed as fully covered.
	 */
	public boolean redact(List<? extends Redaction> redactions, PageIndexListener l) throws PDFException{
		if (!isEditable())
			return false;
		
		if (redactions.isEmpty())
			return false;
		
		PdfImage pdfImage = image.getImage();
		
		BufferedImage img = null;
		// For image masks the mask bitmap is painted rather than the decoded color image.
		if (pdfImage instanceof ImageMaskObject){
			img = ((ImageMaskObject)pdfImage).getMaskImage();
		} else {
			img = pdfImage.getImage();
			
			// A custom-type image is copied by drawing it into a new TYPE_INT_ARGB image, or into
			// a TYPE_INT_RGB one when its color model is opaque.
			if (img.getType() == BufferedImage.TYPE_CUSTOM){
				int type = BufferedImage.TYPE_INT_ARGB;
				if (img.getColorModel().getTransparency() == Transparency.OPAQUE)
					type = BufferedImage.TYPE_INT_RGB;
				BufferedImage replaceImg = new BufferedImage(img.getWidth(), img.getHeight(), type);
				Graphics2D gr = replaceImg.createGraphics();
				gr.drawImage(img, 0, 0, null);
				img = replaceImg;
			}
		}
				
		// g2 draws in pixel space, so annotation geometry given in device space lands on the right
		// pixels.
		AffineTransform inverseTransform = getInverseTransform(pdfImage);
		Graphics2D g2 = img.createGraphics();
		g2.transform(inverseTransform);
		
		Area redactedArea = new Area();
		applyRedactions(g2, redactions, redactedArea);
		
		// compression mode of the new image XObject
		int mode = 1;
		String filter = pdfImage.getFilterName();
		// Images decoded with CCITT or JBIG2 filters, and image masks, switch to mode 3.
		if ("ccittfaxdecode".equalsIgnoreCase(filter)
				|| "JBIG2Decode".equalsIgnoreCase(filter) 
				|| pdfImage instanceof ImageMaskObject)
			mode = 3;
		
		ImageXObject newImg = new ImageXObject(img, 72, 72, mode, 0.8f);
		// The rebuilt object is flagged as an image mask again so that it keeps drawing as a
		// stencil.
		if (pdfImage instanceof ImageMaskObject)
			newImg.put("ImageMask", new PdfBoolean(true));
		redactImage(newImg, pdfImage.getDict().getReference(), l);		
		
		// This runs after the new image is stored. redactedArea is still in device space here,
		// matching graphic.shape.
		subtractRedaction(redactedArea);
		
		Area devShape = redactedArea.createTransformedArea(inverseTransform);
		// The covered area is mapped into pixel space and compared with the full pixel rectangle;
		// only full coverage deletes the image.
		if (devShape.contains(new Rectangle2D.Double(0.0,0.0, img.getWidth(), img.getHeight()))){
			//the image is completely covered
			removeImage();
		}
		
		return true;
	}
	
	
	public ImageElement getImageRef() {
		return image;
	}

	/**
	 * Re-encodes the decoded image as a JPEG stream and swaps it into this element's content
	 * through redactForm.
	 */
	public void rasterizeForRedaction() throws PDFException {
		PdfImage pdfImage = image.getImage();
		PDFStream redactedXObject = ImageXObject.createJpegFromImage(pdfImage.getImage(), 0.8f);
		redactForm(redactedXObject, pdfImage.getDict().getReference());
	}


	/**
	 * Same re-encoding as rasterizeForRedaction.
	 */
	public void rasterizeForMask() throws PDFException {
		PdfImage pdfImage = image.getImage();

		PDFStream redactedXObject = ImageXObject.createJpegFromImage(pdfImage.getImage(), 0.8f);
		redactForm(redactedXObject, pdfImage.getDict().getReference());
	}


	/**
	 * Compresses the image with the given parameters and grayscale flag, then swaps it in through
	 * redactForm.
	 */
	public void redactWithBitmap(ImageParams params, boolean grayscale) throws PDFException, IOException {
		PdfImage pdfImage = image.getImage();
		PDFStream redactedXObject = ImageCompressor.compressImage(new ImageRequest(pdfImage, params), grayscale);
		redactForm(redactedXObject, pdfImage.getDict().getReference());
	}


	/**
	 * Copies the image onto another page as save state, the current scene matrix, a copy of the
	 * image command, and restore state, so that the page's later content is unaffected.
	 */
	private class ImagePgoCopier implements CopyFactory {
		@Override
		public GraphicElement createCopy(PdfPage copyToPage, Vector<GraphicElement> rootPgos, Collection<? extends ContentList> parents, List<ActionCommand> edits) throws PDFException {
			// first build the list of content for this element. 
			// We might still need to add the needed resources. 
			List<ContentCommand> mycontents = new ArrayList<ContentCommand>();
			mycontents.add(new SaveStateCommand());
			mycontents.add(new ConcatMatrixCommand(new AffineTransform(graphic.transform)));
			ImageElement duplicateImg = image.copy();
			mycontents.add(duplicateImg);
			mycontents.add(new RestoreStateCommand());
			
			// Within the same document a named image reuses its existing object and only needs a
			// resource entry on the target page. In all other cases the XObject is imported into
			// the target page.
			if (copyToPage.getDocument() == state.getOwnerDocument() && duplicateImg.getName() != null){
				duplicateImg.setName(PageHelper.getContentState(copyToPage).writeReference(duplicateImg.getImage().getDict().getReference()));
			} else {
				duplicateImg.setName(ResourceCopier.importXObject(copyToPage, duplicateImg.getImage().getDict()));
			}
			
			// add the new contents to the target page.
			edits.add(new InsertContentCommand(mycontents, copyToPage.getContentList(), copyToPage.getContentList().size()));
			List<ContentCommand> pageContent = copyToPage.getContentList();
			pageContent.addAll(mycontents);
			
			// create the new pgo.
			ImagePgo pgo = new ImagePgo(duplicateImg, graphic.copy(), PageHelper.getContentState(copyToPage), pageContent, rootPgos, null);
			for (ContentList parent : parents){
				pgo.addParent(parent);
			}
			rootPgos.add(pgo);
			pgo.recordCreation(edits);
			return pgo;
		}
	}


	/**
	 * The pixel rectangle mapped into the unit square, before the scene transform is applied.
	 */
	protected Shape getTransformedShape() {
		AffineTransform toPdf = getNormalizedTransform();
		PdfImage pdfImage = image.getImage();
		return toPdf.createTransformedShape(new Rectangle2D.Double(0.0, 0.0, pdfImage.getWidth(), pdfImage.getHeight()));
	}


	@Override
	protected Shape getShape() {
		return graphic.transform.createTransformedShape(getTransformedShape());
	}

	@Override
	public Shape getArea() {
		return getShape();
	}

	public CopyFactory getCopyFactory() {
		return new ImagePgoCopier();
	}
	
}
