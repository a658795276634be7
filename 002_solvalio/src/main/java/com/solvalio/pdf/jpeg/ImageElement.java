package com.solvalio.pdf.jpeg;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.font.AnnotationContext;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.color.PdfColorSpace;
import com.solvalio.pdfViewer.color.ColorSpaceFamily;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.pdfViewer.decode.PdfImage;
import com.solvalio.pdfViewer.decode.PlaceholderImage;
import com.solvalio.util.DebugLog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterGraphics;

/**
 * An <code>ImageElement</code> represents an image in a PDF document.
 */
public abstract class ImageElement extends PdfImage {
	/**
	 * Width of the image in pixels, according to the PDF.
	 */
	protected int sourceWidth;
	
	/**
	 * Height of the image in pixels, according to the PDF.
	 */
	protected int sourceHeight;
	
	/**
	 * Adjustments to the image color values before rendering.
	 */
	protected double[] decodeArray;
	
	/**
	 * The color space for this image.
	 */
	protected PdfColorSpace colorSpace;
	
	/**
	 * Optional mask source for this image, or null.
	 */
	protected ImageSource2 imageData = null;
	
	/**
	 * The width that will be used to display this image to the user.
	 */
	protected int displayWidth;
	
	/**
	 * The height to use to display this image to the user.
	 */
	protected int displayHeight;

	/**
	 * Color used to display an image placeholder when an <code>Exception</code> occurs
	 * painting.
	 */
	protected final static Color PLACEHOLDER_COLOR = Color.red.darker();

	/**
	 * Line style used to display an image placeholder when an <code>Exception</code> occurs
	 * painting.
	 */
	protected final static BasicStroke PLACEHOLDER_STROKE = new BasicStroke(4.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND); 
	
	/**
	 * Unit vector used to measure the scaling of the X dimension.
	 */
	private static final Point2D.Double UNIT_X = new Point2D.Double(1.0, 0.0);
	/**
	 * Unit vector used to measure the scaling of the Y dimension.
	 */
	private static final Point2D.Double UNIT_Y = new Point2D.Double(0.0, 1.0);
	
	/**
	 * Read the image from the stream.
	 *
	 * @param imageData the image data as a PDF stream
	 * @param docContext the PDF document context
	 * @param contentContext the page content context
	 * 
	 * @throws PDFException if the image cannot be read.
	 */
	public ImageElement(PDFStream imageData, DocumentContext docContext, AnnotationContext contentContext)
		throws PDFException
	{
		// Display size starts equal to the PDF size and may only grow below.
		super(imageData);

		sourceWidth = displayWidth = PdfUtil.toInt(imageData.get("Width"));
		sourceHeight = displayHeight = PdfUtil.toInt(imageData.get("Height"));
		
		// cache the color profile.
		colorSpace = RgbColorSpace.getInstance(); // assume default
		// RGB is assumed when the stream has no ColorSpace entry.
		PdfObject cs = imageData.get("ColorSpace");
		if (cs != null)
			colorSpace = docContext.getColorSpace(cs, contentContext);
		
		// May yield null, meaning no mask source.
		this.imageData = ImageSource2.create(imageData, colorSpace, docContext, contentContext);
		
		if (this.imageData != null) {
			// Display size is the larger of image and mask size, so a finer mask is kept at full
			// resolution. For example, a 100x100 image with a 400x400 mask displays at 400x400,
			// and createBlock then gets a 4x factor.
			displayWidth = Math.max(sourceWidth, this.imageData.getWidth());
			displayHeight = Math.max(sourceHeight, this.imageData.getHeight());
		}

		decodeArray = toDoubleArray((PdfArray)imageData.get("Decode"));
	}

	/**
	 * Return the image width in pixels.
	 */
	@Override
	public int getWidth() {
		return displayWidth;
	}

	/**
	 * Return the image height in pixels.
	 */
	@Override
	public int getHeight() {
		return displayHeight;
	}

	/**
	 * @return the height of the image as stored in the PDF file.
	 */
	@Override
	public int getDecodedHeight() {
		return sourceHeight;
	}

	/**
	 * @return the width of the image as stored in the PDF file.
	 */
	@Override
	public int getDecodedWidth() {
		return sourceWidth;
	}

	/**
	 * Display this image into the graphics buffer.
	 * <p>
	 * Takes care of scaling and resampling the image to fit into the user's view
	 * of the page.
	 * 
	 * @param gc the content graphics used for painting the image
	 */
	@Override
	public void paint(GraphicsWrapper gc) {
		// The transform is saved first so every exit path, including the placeholder paths,
		// restores it.
		AffineTransform at = gc.graphics.getTransform();
		try {
			// On printers with newer Java versions, the image is rendered at its own resolution
			// and scaling is left to the printer.
			if (gc.graphics instanceof PrinterGraphics && JavaVersion.isNewerVersion()) {
				renderUnscaled(gc);
				return;
			}
			
			// Graphics from com.solvalio classes get the whole image via getImage instead of
			// clip-based block rendering.
			if (gc.graphics.getClass().getName().startsWith("com.solvalio")) { //$NON-NLS-1$
				gc.drawImage(getImage());
				return;
			}
			
			// Scale is the length of each unit vector under the transform, so rotation does not
			// change it. For example, scale(2, 3) gives 2 and 3, and a 90 degree turn with scale 2
			// still gives 2.
			float xScale = (float)at.deltaTransform(UNIT_X, null).distance(0, 0);
			float yScale = (float)at.deltaTransform(UNIT_Y, null).distance(0, 0);
			if (gc.graphics instanceof PrinterGraphics && (displayWidth * xScale < 1 || displayWidth * yScale < 1) && imageData != null) {
				return;
			}
			
			if (gc.graphics instanceof PrinterGraphics) {
				renderForPrinter(gc, xScale, yScale);
			} else {
				renderScaled(gc, xScale, yScale);
			}
		} catch (PDFException pdfx) {
			DebugLog.log(pdfx);
			
			// Restore before drawing so the placeholder lands in image coordinates, not a partly
			// scaled space.
			gc.graphics.setTransform(at);
			drawPlaceholder(gc.graphics);
		} catch (Throwable x) {
			// Trap everything inside the image so that we don't leave the transform set incorrectly.
			DebugLog.log(x);
			
			gc.graphics.setTransform(at);
			drawPlaceholder(gc.graphics);
		} finally {
			gc.graphics.setTransform(at);
		}
	}

	/**
	 * Draw a rectangle using a red line to indicate that the image could not be painted.
	 * 
	 * @param gc the graphics with which to paint.
	 */
	private void drawPlaceholder(Graphics2D gc) {
		gc.setStroke(PLACEHOLDER_STROKE);
		gc.setColor(PLACEHOLDER_COLOR);
		// Rectangle inset by 2 pixels plus both diagonals, in image pixel units.
		gc.drawRect(2, 2, displayWidth - 4, displayHeight - 4);
		gc.drawLine(2, 2, displayWidth - 4, displayHeight - 4);
		gc.drawLine(2, displayHeight - 4, displayWidth - 4, 2);
	}

	/**
	 * Return the clip rectangle for this image in image coordinates.
	 * <p/>
	 * The portion of the image to be displayed falls between the actual clipping
	 * rectangle for the graphics context and the limits of the image at this
	 * zoom level.
	 *
	 * @param gc the graphics surface to get the clip bounds for.
	 * @return the pixel rectangle in image-space coordinates that needs to be displayed.
	 */
	protected Rectangle visibleRegion(Graphics2D gc, int width, int height) {
		// No clip means the whole image is visible.
		Rectangle r = gc.getClipBounds();
		if (r == null) {
			return new Rectangle(width, height);
		}

		// Intersects the clip with the image bounds. A clip outside the image gives a zero or
		// negative size, which callers test for.
		int y = Math.max(0, r.y);
		int x = Math.max(0, r.x);
		int maxx = (int)Math.min(width, r.getMaxX());
		int maxy = (int)Math.min(height, r.getMaxY());
		int w = maxx - x;
		int h = maxy - y;

		return new Rectangle(x, y, w, h);
	}

	/**
	 * Return the transformed coordinates of the given rectangle.
	 */
	private Rectangle scaleRect(Rectangle r, float xScale, float yScale) {
		// The start is floored and the end ceiled so partly covered device pixels are included,
		// e.g. x=3, width=2, scale 1.5 gives x=4 and maxx=ceil(7.5)=8, so width 4.
		int x = (int)(r.x * xScale);
		int y = (int)(r.y * yScale);
		int maxx = (int)Math.ceil((r.x + r.width) * xScale);
		int maxy = (int)Math.ceil((r.y + r.height) * yScale);
		return new Rectangle(x, y, maxx - x, maxy - y);
	}

	/**
	 * Display the image scaled to fit the display surface.
	 * <p/>
	 * Delegates to the appropriate subclass to actually construct the image block.
	 */
	protected void renderScaled(GraphicsWrapper gc, final float xScale, final float yScale)
		throws PDFException
	{
		Rectangle blockRegion = visibleRegion(gc.graphics, displayWidth, displayHeight);
		
		// Nothing of the image lies inside the clip.
		if (blockRegion.width <= 0 || blockRegion.height <= 0)
			return;

		// Extract the bounds of the visible region in screen coordinates.
		blockRegion = scaleRect(blockRegion, xScale, yScale);
		// A very small scale can still round the region to nothing.
		if (blockRegion.width <= 0 || blockRegion.height <= 0)
			return;

		// Create the image block.
		RenderTask op = createBlock(gc, blockRegion, 
				xScale * ((float)displayWidth / sourceWidth),
				yScale * ((float)displayHeight / sourceHeight));

		// Do drawing in device coordinates
		gc.graphics.scale(1/xScale, 1/yScale);

		// Drawing is now in device pixels, so the mask's factor is display/mask size times device
		// scale, e.g. 400/200 * 1.5 = 3.
		ImageFilter maskFilter = null;
		if (imageData != null) {
			float xUnscale = (float)displayWidth / imageData.getWidth();
			float yUnscale = (float)displayHeight / imageData.getHeight();
			
			xUnscale *= xScale;
			yUnscale *= yScale;
			
			maskFilter = imageData.prepareBlock(gc, blockRegion, xUnscale, yUnscale);
		}
	
		Object oldInterp = null;
		// Rotated or general transforms switch to bilinear interpolation and put the previous hint
		// back after rendering.
		int kind = gc.graphics.getTransform().getType();
		if (kind == AffineTransform.TYPE_GENERAL_TRANSFORM ||
				(kind & AffineTransform.TYPE_GENERAL_ROTATION) != 0) {
			oldInterp = gc.graphics.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
			gc.graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}
		
		// The block source is released only after the renderer has consumed it.
		op.renderer.render(gc, blockRegion, op.source, maskFilter);
		if (oldInterp != null) {
			gc.graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterp);
		}
		
		// Release the image source now that we are done with it.
		op.source.close();
	}

	/**
	 * Display the image when printing.
	 *
	 * @throws com.solvalio.pdf.PDFException
	 */
	protected void renderForPrinter(GraphicsWrapper gc, float xScale, float yScale) throws PDFException {
		// Printing renders like the screen unless a subclass overrides this.
		renderScaled(gc, xScale, yScale);
	}
	
	/**
	 * Draw the image in horizontal strips of at most 2M pixels each.
	 */
	protected void drawInStrips(GraphicsWrapper gc, BufferedImage imageBlock) {
		// Each strip is capped at 2,097,152 pixels, e.g. a width of 4096 gives 512 rows per strip.
		long maxHeight = (1024 * 1024 * 2) / imageBlock.getWidth();
		int looptop = 0;
		while (looptop < imageBlock.getHeight()) {
			int looph = (int)Math.min(maxHeight, imageBlock.getHeight() - looptop);
			BufferedImage imageStrip = imageBlock.getSubimage(0, looptop, imageBlock.getWidth(), looph);
			gc.drawImageAt(imageStrip, 0, looptop);
			looptop += looph;
		}
	}

	/**
	 * Display the image at its actual size.
	 */
	protected void renderUnscaled(GraphicsWrapper gc) throws PDFException {
		// Renders at display size with no device scaling; createBlock only gets the display/source
		// ratio.
		Rectangle blockRegion = visibleRegion(gc.graphics, displayWidth, displayHeight);

		if (blockRegion.width < 0 || blockRegion.height < 0)
			return;

		// Create the image block.
		RenderTask op = createBlock(gc, blockRegion, 
				(float)displayWidth/(float)sourceWidth, 
				(float)displayHeight/(float)sourceHeight);
		
		ImageFilter maskFilter = null;
		if (imageData != null) {
			float xScale = (float)displayWidth / imageData.getWidth();
			float yScale = (float)displayHeight / imageData.getHeight();
			maskFilter = imageData.prepareBlock(gc, blockRegion, xScale, yScale);
		}
		
		op.renderer.render(gc, blockRegion, op.source, maskFilter);
		op.source.close();
	}

	/**
	 * Returns the color model for the image.
	 * @return	the color model used in the image.
	 */
	public ColorSpaceFamily getColorModel() {
		return colorSpace.getFamily();
	}
	
	/**
	 * Return the ColorSpace object for this image.
	 */
	@Override
	public PdfColorSpace getColorSpace() {
		return colorSpace;
	}

	/**
	 * Return a representative image for the entire image data.
	 */
	@Override
	public synchronized BufferedImage getImage() {
		try {
			// Use ARGB only when a mask exists, so the mask's transparency survives.
			int imageType = (imageData == null) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB; 
			BufferedImage image = new BufferedImage(getWidth(), getHeight(), imageType);
	
			GraphicsWrapper gc = new GraphicsWrapper(image);
			renderUnscaled(gc);
			return image;
		} catch (Throwable x) {
			DebugLog.log(x);
			// Any failure yields a placeholder of the same size instead of throwing.
			return new PlaceholderImage(getWidth(), getHeight()).getImage();
		}
	}
	
	/**
	 * Create a block that can be used to paint the image at the given point.
	 */
	protected abstract RenderTask createBlock(GraphicsWrapper gc, Rectangle bounds, float xScale, float yScale)
		throws PDFException;
}
