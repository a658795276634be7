/*
 * Represents a tiling pattern. The constructor reads BBox, the absolute XStep and YStep,
 * PaintType, and the optional Matrix, then parses the stream's content commands once using the
 * stream's own resources. fill works out the fill area in pattern space and the range of tile
 * origins that cover it. It then either draws copies of one tile rasterized into an ARGB image, or
 * replays the commands once per tile when the tile is too big to rasterize or only one tile is
 * needed. setPaint supplies the colour for uncolored tiles (PaintType 2) and must be called before
 * fill to take effect. writeStream serializes the command list back into the stream.
 */
package com.solvalio.pdfViewer.pattern;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.content.resources.RenderContext;
import com.solvalio.pdf.content.resources.ResourceDictionary;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.render.ContentParser;
import com.solvalio.pdf.render.DefaultPaints;
import com.solvalio.pdf.render.PDFPaint;
import com.solvalio.pdf.render.RenderCanvas;
import com.solvalio.pdf.render.commands.ContentCommand;
import com.solvalio.pdf.util.ByteReader;
import com.solvalio.pdf.util.GeomUtils;
import com.solvalio.pdf.dialogs.PdfUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

public class TilingPattern extends Pattern{
	
	protected AffineTransform matrix;
	protected List<ContentCommand> contents; // Content stream contents
	protected double xStep;
	protected double yStep;

	private PDFPaint paint;
	private Rectangle2D bbox;
	private ResourceDictionary resources;
	private PDFStream stream;
	
	private int paintType;
	
	/**
	 * Fully transparent white, used to clear the tile image before painting.
	 */
	private static final Color TRANSPARENT = new Color(255, 255, 255, 0);
	/**
	 * The limit on tile raster size. 256x256 = 65536 pixels is still rasterized; 257x256 is not.
	 */
	private static final int MAX_TILE_PIXELS = 65536;
	
	public TilingPattern(PDFStream pdict, RenderContext currContext) throws PDFException{
		stream = pdict;
		
		bbox = GeomUtils.toRectangle((PdfArray) pdict.get("BBox"));
		// Taking the absolute value makes a negative step act as a positive one. A zero step means
		// the tile is not repeated in that direction.
		xStep = Math.abs(PdfUtil.toDouble(pdict.get("XStep")));
		yStep = Math.abs(PdfUtil.toDouble(pdict.get("YStep")));
		paintType = PdfUtil.toInt(pdict.get("PaintType"));
		
		matrix = new AffineTransform();
		if (pdict.get("Matrix") != null){
			PdfArray mat = (PdfArray) pdict.get("Matrix");
			matrix = new AffineTransform(PdfUtil.toDouble(mat.getElement(0)), PdfUtil.toDouble(mat.getElement(1)),
					PdfUtil.toDouble(mat.getElement(2)), PdfUtil.toDouble(mat.getElement(3)),
					PdfUtil.toDouble(mat.getElement(4)), PdfUtil.toDouble(mat.getElement(5)));
		}
		
		resources = new ResourceDictionary(pdict);
		ContentParser xp = new ContentParser(resources, currContext, pdict);
		xp.setInput(new ByteReader(pdict.getStreamData()));
		contents = xp.parse();
	}

	public void setPaint(PDFPaint p) {
		paint = p;
	}

	@Override
	public void fill(RenderCanvas canvas, Shape s, AffineTransform mat) {
		
		try {
			// Maps pattern space to device space: the canvas transform followed by the pattern
			// Matrix.
			AffineTransform patTrans = new AffineTransform(canvas.getTransform());
			patTrans.concatenate(matrix);
			
			RenderCanvas patCanvas = canvas.createCopy(false);
			patCanvas.graphics.clip(s);
			// The clipped area is taken through mat, then the device transform, then the inverse
			// pattern matrix. As a result, boundsRect is the fill area in tile coordinates.
			Shape patternBounds = mat.createTransformedShape(patCanvas.graphics.getClip());
			Shape patternDevBounds = patCanvas.getGraphicsState().getDeviceTransform().createTransformedShape(patternBounds);
			patternBounds = matrix.createInverse().createTransformedShape(patternDevBounds);
			Rectangle2D boundsRect = patternBounds.getBounds2D();
			
			//All of the X,Y coordinates refer to positions where the origin of the tile is placed
			
			//Get range of patterns needed in the X direction
			double minX;
			if (xStep == 0){
				minX = 0;
			} else {
				// Finds the first tile origin whose bbox still reaches the area. For example, with
				// area x=5, bbox maxX=10 and step 10: ceil(-0.5)*10 gives 0, and a tile at 0
				// covers 0..10.
				double patternsBeforeMin = Math.ceil((boundsRect.getX() - bbox.getMaxX()) / xStep);
				minX = patternsBeforeMin * xStep;
			}
			// With a zero step this is NaN
			double maxX = Math.floor((boundsRect.getMaxX() - bbox.getMinX()) / xStep) * xStep;

			//Get range of patterns needed in the Y direction
			double minY;
			if (yStep == 0){
				minY = 0;
			} else {
				double patternsBeforeMin = Math.ceil((boundsRect.getY() - bbox.getMaxY()) / yStep);
				minY = patternsBeforeMin * yStep;
			}
			// With a zero step this is NaN
			double maxY = Math.floor((boundsRect.getMaxY() - bbox.getMinY()) / yStep) * yStep;
			
			BufferedImage patImage = null;
			// The tile bbox in device space sets the raster size, with getBounds rounding outward
			// to whole pixels.
			Rectangle2D devRect = patTrans.createTransformedShape(bbox).getBounds2D();
			
			int imgWid = devRect.getBounds().width;
			int imgHig = devRect.getBounds().height;
			
			// The long cast stops the pixel product from overflowing int. For example, a 300x300
			// tile (90000 pixels) is painted directly rather than rasterized. A zero step makes
			// the max value NaN, so that direction never counts as a single origin.
			if ((minX == maxX && minY == maxY) || (long) imgWid * imgHig > MAX_TILE_PIXELS){
				//Pattern doesn't need to be repeated or is too large to rasterize, paint it directly over the clipped area
				patCanvas.graphics.transform(mat.createInverse());
				patCanvas.graphics.transform(patCanvas.getGraphicsState().getDeviceTransform().createInverse());
				patCanvas.graphics.transform(matrix);
				//Reset color spaces and colors.
				patCanvas.getGraphicsState().setStroke(DefaultPaints.DEFAULT_SPACE);
				patCanvas.getGraphicsState().setFill(DefaultPaints.DEFAULT_SPACE);
				patCanvas.getGraphicsState().setStroke(DefaultPaints.DEFAULT_COLOR);
				patCanvas.getGraphicsState().setFill(DefaultPaints.DEFAULT_COLOR);
			} else {
				//Rasterize the pattern so we can paint onto the canvas
				patImage = new BufferedImage(imgWid, imgHig, BufferedImage.TYPE_INT_ARGB);
				RenderCanvas imageCanvas = new RenderCanvas(patImage);
				imageCanvas.graphics.setRenderingHints(PDFRenderHints.getRenderingHints());
				
				//Clear the image to transparent
				imageCanvas.graphics.setComposite(AlphaComposite.Src);
				imageCanvas.graphics.setColor(TRANSPARENT);
				imageCanvas.graphics.fillRect(0, 0, patImage.getWidth(), patImage.getHeight());
				imageCanvas.graphics.setComposite(AlphaComposite.SrcOver);
				
				//If the pattern doesn't start at (0,0) on the image, move over the canvas accordingly
				imageCanvas.graphics.translate(-devRect.getX(), -devRect.getY());
				imageCanvas.graphics.transform(patTrans);
				
				paintTile(imageCanvas);
				// Image copies are later placed at device coordinates, so the transform is reset
				// to identity while the clip set earlier stays in place.
				patCanvas.graphics.setTransform(RenderCanvas.IDENTITY);
			}
			
			// A bbox-sized rectangle is moved to each tile origin plus the bbox minimum. Its
			// device bounds give where each image copy goes.
			Rectangle2D.Double origin = new Rectangle2D.Double(0, 0, bbox.getWidth(), bbox.getHeight());
			AffineTransform patternTransform = new AffineTransform();
			
			if (xStep > 0 && yStep > 0) {
				origin.y = minY + bbox.getMinY();
				// Rows advance by yStep, and columns by xStep, while the tile's bbox minimum stays
				// within the area's maximum.
				for (double startY = minY; startY <= boundsRect.getMaxY() - bbox.getMinY(); startY += yStep, origin.y += yStep){
					origin.x = minX + bbox.getMinX();
					for (double startX = minX; startX <= boundsRect.getMaxX() - bbox.getMinX(); startX += xStep, origin.x += xStep){
						if (patImage != null) {
							Rectangle2D bds = patTrans.createTransformedShape(origin).getBounds2D();
							patternTransform.setToTranslation(bds.getMinX(), bds.getMinY());
							patCanvas.graphics.drawImage(patImage, patternTransform, null);							
						} else {
							// Each tile gets its own copy of patCanvas, so this tile's translate
							// does not carry into the next one.
							RenderCanvas intCanvas = patCanvas.createCopy(true);
							intCanvas.graphics.translate(startX, startY);
							paintTile(intCanvas);
						}
					}
				}
			} else if (xStep > 0) {
				// With only xStep positive, a single row of tiles is painted with no vertical
				// offset.
				origin.y = bbox.getMinY();
				origin.x = minX + bbox.getMinX();
				for (double startX = minX; startX <= boundsRect.getMaxX() - bbox.getMinX(); startX += xStep, origin.x += xStep){
					if (patImage != null) {
						Rectangle2D bds = patTrans.createTransformedShape(origin).getBounds2D();
						patternTransform.setToTranslation(bds.getMinX(), bds.getMinY());
						patCanvas.graphics.drawImage(patImage, patternTransform, null);							
					} else {
						RenderCanvas intCanvas = patCanvas.createCopy(true);
						intCanvas.graphics.translate(startX, 0);
						paintTile(intCanvas);
					}
				}
			} else if (yStep > 0) {
				origin.y = minY + bbox.getMinY();
				origin.x = bbox.getMinX();
				for (double startY = minY; startY <= boundsRect.getMaxY() - bbox.getMinY(); startY += yStep, origin.y += yStep){
					if (patImage != null) {
						Rectangle2D bds = patTrans.createTransformedShape(origin).getBounds2D();
						patternTransform.setToTranslation(bds.getMinX(), bds.getMinY());
						patCanvas.graphics.drawImage(patImage, patternTransform, null);							
					} else {
						RenderCanvas intCanvas = patCanvas.createCopy(true);
						intCanvas.graphics.translate(0, startY);
						paintTile(intCanvas);
					}
				}
			} else if (patImage != null) {
				patCanvas.graphics.drawImage(patImage, 0, 0, null);
			} else {
				RenderCanvas intCanvas = patCanvas.createCopy(true);
				paintTile(intCanvas);
			}
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}
	}
	
	private void paintTile(RenderCanvas canvas){
		// PaintType 2 tiles take their colour from the paint given to setPaint. When no paint is
		// set, the graphics state is left unchanged. Colored tiles keep their own colours.
		if (paintType == 2){
			if (paint != null){
				canvas.getGraphicsState().setStroke(paint);
				canvas.getGraphicsState().setFill(paint);
			}
		}
		
		for (int i = 0; i < contents.size(); i++) {
			ContentCommand cont = (ContentCommand)contents.get(i);
			cont.paint(canvas);
		}
	}

	public List<ContentCommand> getContents() {
		return contents;
	}

	public ResourceDictionary getResources() {
		return resources;
	}

	public PDFStream getStream() {
		return stream;
	}
	
	public AffineTransform getMatrix(){
		return matrix;
	}

	public Rectangle2D getBBox() {
		return bbox;
	}
	
	public boolean isUncolored(){
		if (paintType == 2){
			return true;
		}
		
		return false;
	}

	/**
	 * Replaces the stream data with the current commands, so changes made to the list returned by
	 * getContents are saved this way.
	 */
	public void writeStream() throws PDFException {
		ContentWriter vectWriter = new ContentWriter();
		for (ContentCommand contentCommand : getContents()) {
			contentCommand.write(vectWriter);
		}
		getStream().setStreamData(vectWriter.toByteArray());
	}
}
