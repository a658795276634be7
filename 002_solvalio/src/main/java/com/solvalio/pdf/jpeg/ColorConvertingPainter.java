/*
 * Paints decoded image rows into a GraphicsWrapper in horizontal bands. paint picks one of several
 * paths from the target graphics and the source and target color spaces. Each path sizes a band so
 * its buffer fits the PDFRenderHints memory budget. It then reads the source one row at a time
 * with readRow, converts components to interleaved bytes or packed RGB ints through the
 * PdfColorSpace, and merges alpha from the AlphaSource, undoing matte premultiplication when a
 * matte is present. Finally it draws each band at its y position, top to bottom. Converting paths
 * borrow a ColorConvertOp from a static pool shared by every instance and return it after the last
 * band.
 */
package com.solvalio.pdf.jpeg;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdfViewer.color.PdfColorSpace;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.util.DebugLog;

import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.CMMException;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.print.PrinterGraphics;
import java.util.LinkedList;

/**
 * ImagePainter whose work is done by one of the private band painters chosen in paint;
 * paintCompatible is a public alternative with its own conversion test.
 */
public class ColorConvertingPainter extends ImagePainter {
	/**
	 * Supplies the source AWT ColorSpace and turns a row of raw component values into interleaved
	 * bytes or packed RGB ints.
	 */
	private PdfColorSpace colorMapper;
	/**
	 * Shared by all instances; every access synchronizes on the list itself, so painters on
	 * different threads can borrow ops concurrently.
	 */
	private static LinkedList<ColorConvertOp> opPool = new LinkedList<ColorConvertOp>();

	public ColorConvertingPainter(PdfColorSpace cs) {
		colorMapper = cs;
	}
	
	/**
	 * The order of tests matters. Printing with RGB printing enabled always takes the packed-int
	 * path, even when the spaces match. Otherwise matching spaces, or the DEVICE_GRAY instance
	 * (compared by reference), are drawn without conversion. An ICC source goes through the
	 * recovering conversion path, an sRGB target gets packed ints, and anything else is converted
	 * via MAPPED_SPACE.
	 */
	@Override
	public void paint(GraphicsWrapper gw, Rectangle destRect, ImageSource src, AlphaSource alpha) throws PDFException {
		ColorSpace destColorSpace = gw.getColorSpace();
		ColorSpace srcColorSpace = colorMapper.getColorSpace();
		
		if (gw.graphics instanceof PrinterGraphics && JavaVersion.useRgbPrinting()) {
			paintIntRaster(gw, destRect, src, alpha);
		} else if (destColorSpace.equals(srcColorSpace) || srcColorSpace == GrayColorSpace.DEVICE_GRAY) {
			paintDirect(gw, destRect, src, alpha);
		} else if (srcColorSpace instanceof ICC_ColorSpace) {
			paintIccConverted(gw, destRect, src, alpha);
		} else if (destColorSpace.isCS_sRGB()) {
			paintIntRaster(gw, destRect, src, alpha);
		} else {
			paintConverted(gw, destRect, src, alpha);
		}
	}

	/**
	 * Fills the source band in the fixed PdfColorSpace.MAPPED_SPACE using toMappedBytes, not in
	 * the mapper's own space. The ColorConvertOp then rewrites each band into an image in the
	 * graphics' color space before it is drawn.
	 */
	private void paintConverted(GraphicsWrapper gw, Rectangle destRect, ImageSource src, AlphaSource alpha) throws PDFException {
		ColorSpace mappedColorSpace = PdfColorSpace.MAPPED_SPACE;
		
		// One extra interleaved byte per pixel holds alpha; for example, a 3-component space with
		// alpha uses 4 bytes per pixel.
		int bytesPerPixel = mappedColorSpace.getNumComponents() + (alpha == null ? 0 : 1);
		int pixelType = (alpha == null ? Transparency.OPAQUE : Transparency.TRANSLUCENT);
		
		// Band height is the memory budget divided by the bytes in one row, capped at the
		// rectangle height. For example, 4 MB, 3 bytes per pixel and width 1000 give 4194304 / 3 /
		// 1000 = 1398 rows.
		int targetBufSize = PDFRenderHints.getImagePaintingMemoryMB() * 1024 * 1024;
		int lineSize = targetBufSize / bytesPerPixel / destRect.width;
		if (lineSize > destRect.height)
			lineSize = destRect.height;

		// rasterBuf is the raster's own backing array, so bytes written into it change origImg
		// directly, with no setPixels call.
		final WritableRaster wr = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, destRect.width, lineSize, bytesPerPixel, null);
		final byte[] rasterBuf = (( DataBufferByte ) wr.getDataBuffer()).getData();
		ComponentColorModel cm2 = new ComponentColorModel(mappedColorSpace, alpha == null ? false: true, false, pixelType, DataBuffer.TYPE_BYTE);
		BufferedImage origImg = new BufferedImage( cm2, wr, false, null );
		
		ColorSpace destColorSpace = gw.getColorSpace();
		int destNumComponents = destColorSpace.getNumComponents();
		// Same band size as the source, but with the destination's component count plus alpha;
		// this image is reused for every band.
		WritableRaster wr2 = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, origImg.getWidth(), origImg.getHeight(), destNumComponents + (alpha == null ? 0 : 1), null);
		ComponentColorModel cm3 = new ComponentColorModel(destColorSpace, alpha == null ? false: true, false, pixelType, DataBuffer.TYPE_BYTE);
		BufferedImage destImg = new BufferedImage( cm3, wr2, false, null );
		
		int currY = destRect.y;
		int endY = destRect.y + destRect.height;
		// Holds one source row of raw components: width times the source component count.
		int[] objColorValues = new int[destRect.width * src.getNumComponents()];
		int[] alphaValues = null;
		int[] decodeArr = null;

		if (alpha != null) {
			alphaValues = new int[destRect.width];
			// A non-null matte means the color bytes were premultiplied against it, and
			// applyDecode must reverse that after alpha is packed.
			decodeArr = alpha.getMatte();
		}
		
		// Borrowed from the shared pool and handed back once all bands are drawn.
		ColorConvertOp cco = acquireConvertOp();
		
		while (currY < endY) {
			// The last band may be shorter. For example, height 3000 with lineSize 1398 gives
			// bands of 1398, 1398 and 204 rows.
			int nextLineSize = currY + lineSize > endY ? endY - currY : lineSize;
			
			int offset = 0;
			for (int y = 0; y < nextLineSize; y++) {
				src.readRow(objColorValues, 0);
				// The flag tells the mapper whether each pixel has an alpha slot; the loop below
				// fills that slot.
				colorMapper.toMappedBytes(objColorValues, destRect.width, 1, src.getBitsPerComponent(), rasterBuf, offset, alpha == null ? false: true);
				
				if (alpha != null) {
					alpha.getAlpha(objColorValues, 0, alphaValues, 0);
					//byte-pack the alpha
					int updateOffset = offset + mappedColorSpace.getNumComponents();
					for (int x = 0; x < destRect.width; x++) {
						rasterBuf[updateOffset] = (byte) alphaValues[x];
						updateOffset += bytesPerPixel;
					}
					// Runs only after the alpha bytes are in place, because applyDecode reads
					// alphaValues and strides over the alpha slot.
					if (decodeArr != null) {
						applyDecode(rasterBuf, offset, colorMapper.getNumComponents(), alphaValues, decodeArr);
					}
				}
				// offset counts bytes within the band buffer and restarts at zero for every band.
				offset += (destRect.width * bytesPerPixel);
			}
			
			// A full band converts and draws the whole images. A short last band uses subimages of
			// the top rows, which share the same rasters, so stale rows left below from the
			// previous band are not drawn.
			if (nextLineSize == lineSize) {
				cco.filter(origImg, destImg);
				gw.drawImage(destImg, destRect.x, currY);
			} else {
				BufferedImage bis = origImg.getSubimage(0, 0, origImg.getWidth(), nextLineSize);
				BufferedImage bid = destImg.getSubimage(0, 0, origImg.getWidth(), nextLineSize);
				cco.filter(bis, bid);
				gw.drawImage(bid, destRect.x, currY);
			}
			
			currY += nextLineSize;
		} 
		
		releaseConvertOp(cco);
	}

	/*
	 * "Direct" in the sense we're not doing a color conversion, we're just building an interleaved image of the right type 
	 */
	private void paintDirect(GraphicsWrapper gw, Rectangle destRect, ImageSource src, AlphaSource alpha) throws PDFException {
		// Component bytes from toBytes go straight into an image in the mapper's own space; no
		// ColorConvertOp is involved, and drawImage receives the image with that color model.
		ColorSpace jpegColorSpace = colorMapper.getColorSpace();
		
		int bytesPerPixel = jpegColorSpace.getNumComponents() + (alpha == null ? 0 : 1);
		int pixelType = (alpha == null ? Transparency.OPAQUE : Transparency.TRANSLUCENT);
		
		int targetBufSize = PDFRenderHints.getImagePaintingMemoryMB() * 1024 * 1024;
		int lineSize = targetBufSize / bytesPerPixel / destRect.width;
		if (lineSize > destRect.height)
			lineSize = destRect.height;

		WritableRaster wr = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, destRect.width, lineSize, bytesPerPixel, null);
		byte[] rasterBuf = (( DataBufferByte ) wr.getDataBuffer()).getData();
		ComponentColorModel cm = new ComponentColorModel(jpegColorSpace, alpha == null ? false : true, false, pixelType, DataBuffer.TYPE_BYTE);
		BufferedImage buff = new BufferedImage( cm, wr, false, null );
		
		int currY = destRect.y;
		int endY = destRect.y + destRect.height;
		int offset;
		int[] objColorValues = new int[destRect.width * src.getNumComponents()];
		int[] alphaValues = null;
		int[] decodeArr = null;

		if (alpha != null) {
			alphaValues = new int[destRect.width];
			decodeArr = alpha.getMatte();
		}
		
		while (currY < endY) {
			int nextLineSize = currY + lineSize > endY ? endY - currY : lineSize;
			
			offset = 0;
			for (int y = 0; y < nextLineSize; y++) {
				src.readRow(objColorValues, 0);
				colorMapper.toBytes(objColorValues, destRect.width, 1, src.getBitsPerComponent(), rasterBuf, offset, alpha == null ? false: true);
				
				if (alpha != null) {
					alpha.getAlpha(objColorValues, 0, alphaValues, 0);
					//byte-pack the alpha
					int updateOffset = offset + jpegColorSpace.getNumComponents();
					for (int x = 0; x < destRect.width; x++) {
						rasterBuf[updateOffset] = (byte) alphaValues[x];
						updateOffset += bytesPerPixel;
					}
					if (decodeArr != null) {
						applyDecode(rasterBuf, offset, colorMapper.getNumComponents(), alphaValues, decodeArr);
					}
				}
				offset += (destRect.width * bytesPerPixel);
			}
			
			if (nextLineSize == lineSize) {
				// The same image is refilled with the next band's rows after it has been drawn.
				gw.drawImage(buff, destRect.x, currY);
			} else {
				gw.drawImage(buff.getSubimage(0, 0, buff.getWidth(), nextLineSize), destRect.x, currY);
			}
			
			currY += nextLineSize;
		}
	}
	
	/**
	 * Substring looked for in CMMException messages; a match selects the wait-and-retry recovery
	 * in paintIccConverted instead of the profile-header change.
	 */
	private static final String cmmErrorText = "error528";

	/**
	 * Alpha is included exactly when pixelType is not OPAQUE. If the CMM rejects the color space
	 * while the model is built, a FallbackColorModel is returned instead of failing the paint.
	 */
	private ColorModel createColorModel(ColorSpace colorSpace, int pixelType) {
		try {
			return new ComponentColorModel(colorSpace, pixelType != Transparency.OPAQUE, false, pixelType, DataBuffer.TYPE_BYTE);
		} catch (CMMException e) {
			DebugLog.warn("CMM error caught on CM, retrying...");
			return new FallbackColorModel(colorSpace, pixelType);
		}
	}
	
	/**
	 * Same banding as paintConverted, but the source bytes come from toBytes in the mapper's own
	 * ICC space. Conversion errors go through recovery instead of failing right away.
	 */
	private void paintIccConverted(GraphicsWrapper gw, Rectangle destRect, ImageSource src, AlphaSource alpha) throws PDFException {
		ColorSpace mappedColorSpace = colorMapper.getColorSpace();
		
		int bytesPerPixel = mappedColorSpace.getNumComponents() + (alpha == null ? 0 : 1);
		int pixelType = (alpha == null ? Transparency.OPAQUE : Transparency.TRANSLUCENT);
		
		int targetBufSize = PDFRenderHints.getImagePaintingMemoryMB() * 1024 * 1024;
		int lineSize = targetBufSize / bytesPerPixel / destRect.width;
		if (lineSize > destRect.height)
			lineSize = destRect.height;

		final WritableRaster wr = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, destRect.width, lineSize, bytesPerPixel, null);
		final byte[] rasterBuf = (( DataBufferByte ) wr.getDataBuffer()).getData();

		// Goes through createColorModel so that a CMMException while building the model falls back
		// rather than aborting.
		ColorModel cm = createColorModel(mappedColorSpace, pixelType);
		BufferedImage origImg = new BufferedImage(cm, wr, false, null );
		
		ColorSpace destColorSpace = gw.getColorSpace();
		int destNumComponents = destColorSpace.getNumComponents();
		WritableRaster wr2 = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, origImg.getWidth(), origImg.getHeight(), destNumComponents + (alpha == null ? 0 : 1), null);
		ComponentColorModel cm3 = new ComponentColorModel(destColorSpace, alpha == null ? false: true, false, pixelType, DataBuffer.TYPE_BYTE);
		BufferedImage destImg = new BufferedImage(cm3, wr2, false, null );
		
		int currY = destRect.y;
		int endY = destRect.y + destRect.height;
		int[] objColorValues = new int[destRect.width * src.getNumComponents()];
		int[] alphaValues = null;
		int[] decodeArr = null;

		if (alpha != null) {
			alphaValues = new int[destRect.width];
			decodeArr = alpha.getMatte();
		}
		
		ColorConvertOp cco = acquireConvertOp();
		
		while (currY < endY) {
			int nextLineSize = currY + lineSize > endY ? endY - currY : lineSize;
			
			int offset = 0;
			for (int y = 0; y < nextLineSize; y++) {
				src.readRow(objColorValues, 0);
				colorMapper.toBytes(objColorValues, destRect.width, 1, src.getBitsPerComponent(), rasterBuf, offset, alpha == null ? false : true);
				
				if (alpha != null) {
					alpha.getAlpha(objColorValues, 0, alphaValues, 0);
					//byte-pack the alpha
					int updateOffset = offset + mappedColorSpace.getNumComponents();
					for (int x = 0; x < destRect.width; x++) {
						rasterBuf[updateOffset] = (byte) alphaValues[x];
						updateOffset += bytesPerPixel;
					}
					if (decodeArr != null) {
						applyDecode(rasterBuf, offset, colorMapper.getNumComponents(), alphaValues, decodeArr);
					}
				}
				offset += (destRect.width * bytesPerPixel);
			}
			
			if (nextLineSize == lineSize) {
				// On CMMException whose message contains cmmErrorText, it waits 100 ms and filters
				// once more. Otherwise, for an ICC space, it zeroes two rendering-intent header
				// bytes, rebuilds the source image and filters again. If those bytes were already
				// zero, or the space is not ICC, the error becomes a PDFException. A failure in
				// the second filter propagates unchanged.
				try {
					cco.filter(origImg, destImg);
				} catch (CMMException e) {
					if (e.getMessage().indexOf(cmmErrorText) != -1) {
						DebugLog.info("CMM error 528 caught, retrying.");
						try {
							// If the sleep is interrupted or fails, yielding still gives other
							// threads a turn before the retry.
							Thread.sleep (100);
						} catch (Throwable e2) {
							Thread.yield();
						}
						
						cco.filter(origImg, destImg);						
						DebugLog.info("CMM error 528 handled.");
					
					} else if (mappedColorSpace instanceof ICC_ColorSpace) {
						ICC_ColorSpace ics = (ICC_ColorSpace) mappedColorSpace;
						// getData(icSigHead) returns the profile header as bytes; the two bytes
						// starting at icHdrRenderingIntent are inspected and rewritten.
						byte[] profileData = ics.getProfile().getData(ICC_Profile.icSigHead);
						
						// Both bytes already zero means clearing them cannot change anything, so
						// there is nothing left to retry.
						if (profileData[ICC_Profile.icHdrRenderingIntent] == 0 && profileData[ICC_Profile.icHdrRenderingIntent + 1] == 0) {
							DebugLog.logException(e);
							throw new PDFException("Error converting image colors.", e);
						}
						
						// setData writes the header back into the profile obtained from the color
						// space, so the cleared bytes remain for later paints using this space.
						profileData[ICC_Profile.icHdrRenderingIntent] = 0;
						profileData[ICC_Profile.icHdrRenderingIntent + 1] = 0;
						((ICC_ColorSpace) mappedColorSpace).getProfile().setData(ICC_Profile.icSigHead, profileData);
						
						// The color model is rebuilt after the profile change, around the same
						// raster wr, so the band's bytes are reused rather than read again from
						// the source.
						cm = createColorModel(mappedColorSpace, pixelType);
						origImg = new BufferedImage(cm, wr, false, null );
						
						cco.filter(origImg, destImg);
						DebugLog.info("CMM ICC header error, handled.");
					} else {
						DebugLog.logException(e);
						throw new PDFException("Error converting image colors.", e);
					}
				}
				gw.drawImage(destImg, destRect.x, currY);
			} else {
				// Subimages share the full-band rasters; only the first nextLineSize rows are
				// converted and drawn.
				BufferedImage bis = origImg.getSubimage(0, 0, origImg.getWidth(), nextLineSize);
				BufferedImage bid = destImg.getSubimage(0, 0, origImg.getWidth(), nextLineSize);
				try {
					cco.filter(bis, bid);
				} catch (CMMException e) {
					if (e.getMessage().indexOf(cmmErrorText) != -1) {
						DebugLog.info("CMM error 528 caught, retrying.");
						try {
							Thread.sleep (100);
						} catch (Throwable e2) {
							Thread.yield();
						}
						
						cco.filter(bis, bid);						
						DebugLog.info("CMM error 528 handled.");
					} else if (mappedColorSpace instanceof ICC_ColorSpace) {
						ICC_ColorSpace ics = (ICC_ColorSpace) mappedColorSpace;
						byte[] profileData = ics.getProfile().getData(ICC_Profile.icSigHead);
						
						if (profileData[ICC_Profile.icHdrRenderingIntent] == 0 && profileData[ICC_Profile.icHdrRenderingIntent + 1] == 0) {
							DebugLog.logException(e);
							throw new PDFException("Error converting image colors.", e);
						}
						
						profileData[ICC_Profile.icHdrRenderingIntent] = 0;
						profileData[ICC_Profile.icHdrRenderingIntent + 1] = 0;
						((ICC_ColorSpace) mappedColorSpace).getProfile().setData(ICC_Profile.icSigHead, profileData);
						
						cm = createColorModel(mappedColorSpace, pixelType);
						origImg = new BufferedImage(cm, wr, false, null );
						
						cco.filter(origImg, destImg);
						DebugLog.info("CMM ICC header error, handled.");
					} else {
						DebugLog.logException(e);
						throw new PDFException("Error converting image colors.", e);
					}
				}
				gw.drawImage(bid, destRect.x, currY);
			}
			currY += nextLineSize;
		}
		
		releaseConvertOp(cco);
	}

	/**
	 * Packs each pixel into one int via toRgbInts: TYPE_INT_RGB, or TYPE_INT_ARGB when alpha is
	 * present. A band therefore costs 4 bytes per pixel; for example, 4 MB and width 1000 give
	 * 1048 rows.
	 */
	private void paintIntRaster(GraphicsWrapper gw, Rectangle destRect, ImageSource src, AlphaSource alpha) throws PDFException {
		int targetBufSize = PDFRenderHints.getImagePaintingMemoryMB() * 1024 * 1024;
		int lineBufSize = targetBufSize / 4 / destRect.width;
		int lineSize = (lineBufSize > destRect.height) ? destRect.height: lineBufSize;

		int imageType = alpha == null ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		BufferedImage buff = new BufferedImage(destRect.width, lineSize, imageType);
		// offset below counts ints, one per pixel, so it advances by width per row.
		int[] intRasterBuf = (( DataBufferInt ) buff.getRaster().getDataBuffer()).getData();
		
		int currY = destRect.y;
		int endY = destRect.y + destRect.height;
		int offset;
		int[] objColorValues = new int[destRect.width * src.getNumComponents()];
		int[] alphaValues = null;
		int[] decodeArr = null;

		if (alpha != null) {
			alphaValues = new int[destRect.width];
			decodeArr = alpha.getMatte();
		}
		
		while (currY < endY) {
			int nextLineSize = currY + lineSize > endY ? endY - currY : lineSize;
			
			offset = 0;
			for (int y = 0; y < nextLineSize; y++) {
				src.readRow(objColorValues, 0);
				colorMapper.toRgbInts(objColorValues, destRect.width, 1, src.getBitsPerComponent(), intRasterBuf, offset);
				
				if (alpha != null) {
					alpha.getAlpha(objColorValues, 0, alphaValues, 0);
					//adjust the alpha value in the set buffer
					if (decodeArr == null) {
						for (int x = 0; x < destRect.width; x++) {
							// Keeps the low 24 RGB bits and puts alpha in the top byte. For
							// example, 0x00336699 with alpha 128 becomes 0x80336699.
							intRasterBuf[offset + x] = (intRasterBuf[offset + x] & 0x00FFFFFF) | (alphaValues[x] << 24); 
						}
					} else {
						applyMatte(intRasterBuf, offset, alphaValues, decodeArr);
					}
				}

				offset += destRect.width;
			}
			
			if (nextLineSize == lineSize) {
				gw.drawImage(buff, destRect.x, currY);
				// The printer check repeats the test in paint, so a fresh buffer is only allocated
				// on the printer path.
				if (gw.graphics instanceof PrinterGraphics && JavaVersion.useRgbPrinting() && JavaVersion.getMajorVersion() == 6) {
					// When printing on Java 6, a new buffer is allocated after each band.
					buff = new BufferedImage(destRect.width, lineSize, imageType);
					intRasterBuf = (( DataBufferInt ) buff.getRaster().getDataBuffer()).getData();
				}
			} else {
				gw.drawImage(buff.getSubimage(0, 0, buff.getWidth(), nextLineSize), destRect.x, currY);
			}
			
			currY += nextLineSize;
		}
	}

	/**
	 * Decides once, through needsConversion, whether bands must be converted. If so, they are
	 * filtered into a band-sized image created by the device configuration, whose color model
	 * comes from the device rather than destColorSpace. Otherwise the source bands are drawn as
	 * they are.
	 */
	public void paintCompatible(GraphicsWrapper gw, Rectangle destRect, ImageSource src, AlphaSource alpha) throws PDFException {
		ColorSpace mappedColorSpace = colorMapper.getColorSpace();

		// Despite the name, this is the source bytes per pixel, including the alpha byte when
		// present.
		int destNumComponents = mappedColorSpace.getNumComponents() + (alpha == null ? 0 : 1);
		int pixelType = (alpha == null ? Transparency.OPAQUE : Transparency.TRANSLUCENT);
		
		int targetBufSize = PDFRenderHints.getImagePaintingMemoryMB() * 1024 * 1024;
		int lineSize = targetBufSize / destNumComponents / destRect.width;
		if (lineSize > destRect.height)
			lineSize = destRect.height;

		final WritableRaster wr = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, destRect.width, lineSize, destNumComponents, null);
		final byte[] rasterBuf = (( DataBufferByte ) wr.getDataBuffer()).getData();
		ComponentColorModel cm = new ComponentColorModel(mappedColorSpace, alpha == null ? false: true, false, pixelType, DataBuffer.TYPE_BYTE);
		BufferedImage buff = new BufferedImage( cm, wr, false, null );

		ColorSpace destColorSpace = gw.getColorSpace();
		
		boolean convert = false;
		BufferedImage destImg = null;
		
		convert = needsConversion(mappedColorSpace, destColorSpace, wr.getWidth() * wr.getHeight());
		
		if (convert) {
			//create compatible image type from graphics config
			destImg = gw.graphics.getDeviceConfiguration().createCompatibleImage(buff.getWidth(), buff.getHeight(), pixelType);
		}
		
		int currY = destRect.y;
		int endY = destRect.y + destRect.height;
		int[] objColorValues = new int[destRect.width * src.getNumComponents()];
		int[] alphaValues = null;
		int[] decodeArr = null;

		if (alpha != null) {
			alphaValues = new int[destRect.width];
			decodeArr = alpha.getMatte();
		}
		
		ColorConvertOp cco = acquireConvertOp();
		
		while (currY < endY) {
			int nextLineSize = currY + lineSize > endY ? endY - currY : lineSize;
			
			int offset = 0;
			for (int y = 0; y < nextLineSize; y++) {
				src.readRow(objColorValues, 0);
				colorMapper.toBytes(objColorValues, destRect.width, 1, src.getBitsPerComponent(), rasterBuf, offset, alpha == null ? false: true);
				
				if (alpha != null) {
					alpha.getAlpha(objColorValues, 0, alphaValues, 0);
					//byte-pack the alpha
					int updateOffset = offset + mappedColorSpace.getNumComponents();
					for (int x = 0; x < destRect.width; x++) {
						rasterBuf[updateOffset] = (byte) alphaValues[x];
						updateOffset += destNumComponents;
					}
					if (decodeArr != null) {
						applyDecode(rasterBuf, offset, colorMapper.getNumComponents(), alphaValues, decodeArr);
					}
				}
				offset += (destRect.width * destNumComponents);
			}
			
			if (nextLineSize == lineSize) {
				if (convert) {
					try {
						cco.filter(buff, destImg);
					} catch (CMMException e) {
						// Only the profile-header recovery applies here; there is no
						// wait-and-retry on cmmErrorText.
						if (mappedColorSpace instanceof ICC_ColorSpace) {
							ICC_ColorSpace ics = (ICC_ColorSpace) mappedColorSpace;
							byte[] profileData = ics.getProfile().getData(ICC_Profile.icSigHead);
							if (profileData[ICC_Profile.icHdrRenderingIntent] == 0 && profileData[ICC_Profile.icHdrRenderingIntent + 1] == 0) {
								DebugLog.logException(e);
								throw new PDFException("Error converting image colors.", e);
							}
							
							profileData[ICC_Profile.icHdrRenderingIntent] = 0;
							profileData[ICC_Profile.icHdrRenderingIntent + 1] = 0;
							((ICC_ColorSpace) mappedColorSpace).getProfile().setData(ICC_Profile.icSigHead, profileData);
							
							cm = new ComponentColorModel(ics, alpha == null ? false : true, false, pixelType, DataBuffer.TYPE_BYTE);
							buff = new BufferedImage(cm, wr, false, null);
							cco.filter(buff, destImg);
							
							DebugLog.info("CMM Reserved bytes issue, resolved.");
						}
					}
					gw.drawImage(destImg, destRect.x, currY);
				} else {
					gw.drawImage(buff, destRect.x, currY);
				}
			} else {
				BufferedImage bis = buff.getSubimage(0, 0, buff.getWidth(), nextLineSize);
				if (convert) {
					BufferedImage bid = destImg.getSubimage(0, 0, buff.getWidth(), nextLineSize);
					try {
						cco.filter(bis, bid);
					} catch (CMMException e) {
						DebugLog.logException(e);
						if (mappedColorSpace instanceof ICC_ColorSpace) {
							ICC_ColorSpace ics = (ICC_ColorSpace) mappedColorSpace;
							byte[] profileData = ics.getProfile().getData(ICC_Profile.icSigHead);
							if (profileData[ICC_Profile.icHdrRenderingIntent] == 0 && profileData[ICC_Profile.icHdrRenderingIntent + 1] == 0)
								throw new PDFException("Error converting image colors.", e);
							
							profileData[ICC_Profile.icHdrRenderingIntent] = 0;
							profileData[ICC_Profile.icHdrRenderingIntent + 1] = 0;
							((ICC_ColorSpace) mappedColorSpace).getProfile().setData(ICC_Profile.icSigHead, profileData);
							
							cm = new ComponentColorModel(ics, alpha == null ? false : true, false, pixelType, DataBuffer.TYPE_BYTE);
							buff = new BufferedImage(cm, wr, false, null);
							cco.filter(buff, destImg);
						}
					}
					gw.drawImage(bid, destRect.x, currY);
				} else {
					gw.drawImage(bis, destRect.x, currY);
				}
			}
			currY += nextLineSize;
		}
		
		releaseConvertOp(cco);
	}
	
	/**
	 * Reverses matte premultiplication per pixel: c = (c' − m) / a + m, clamped to 0..255. For
	 * example, stored 150, matte 255 and alpha 128 give a = 0.502 and (150 − 255) / 0.502 + 255 ≈
	 * 45.8, stored as 45. Pixels with alpha 0 or 255 are left unchanged, which also avoids
	 * dividing by zero. The layout is components + 1 bytes per pixel over alphaValues.length
	 * pixels, and decodeArr needs at least components entries.
	 */
	private void applyDecode(byte[] rasterBuf, int offset, int components, int[] alphaValues, int[] decodeArr) {
		for (int x = 0; x < alphaValues.length; x++) {
			float alphaFraction = (float)alphaValues[x] / 255f;
			if (alphaFraction > 0 && alphaFraction < 1) {
				//undo the premultiplication of each color component against the matte
				for (int i=0; i < components; i++) {
					float adjustedComp = ((float)(rasterBuf[offset + i] & 0xFF) - (float)decodeArr[i]) / alphaFraction + (float)decodeArr[i];
					if (adjustedComp < 0) {
						adjustedComp = 0;
					}
					if (adjustedComp > 255) {
						adjustedComp = 255;
					}
					rasterBuf[offset + i] = (byte)adjustedComp;
				}
			}
			offset += (components + 1);
		}
	}

	/**
	 * Conversion is skipped when the spaces are equal or the source is any gray-type space; every
	 * other pair converts.
	 */
	private boolean needsConversion(ColorSpace jpegColorSpace, ColorSpace destColorSpace, int pixelCount) {
		boolean convert = false;

		if (jpegColorSpace.equals(destColorSpace)) {
			convert = false;
		} else if(jpegColorSpace.getType() == ColorSpace.TYPE_GRAY) {
			//gray images are drawn without conversion
			convert = false;
		} else {
			convert= true;
		}

		return convert;
	}
	
	/**
	 * Reuses a pooled op when one is available, or creates one with no rendering hints; the check
	 * and the removal happen under the same lock.
	 */
	private static ColorConvertOp acquireConvertOp() {
		synchronized (opPool) {
			if (opPool.size() == 0)
				return new ColorConvertOp(null);

			return opPool.removeFirst();
		}
	}

	/**
	 * Returned ops are kept indefinitely, so the pool grows to the largest number of ops in use at
	 * once.
	 */
	private static void releaseConvertOp(ColorConvertOp op) {
		synchronized (opPool) {
			opPool.add(op);
		}
	}
}
