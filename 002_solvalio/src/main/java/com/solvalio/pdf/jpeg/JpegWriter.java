/*
 * Encodes a BufferedImage as JPEG bytes on an output stream. A writer is taken from JpegWriterPool
 * and always released in a finally. A write parameter sets an explicit quality, and the data goes
 * through an ImageOutputStream that is closed after each write. write flattens alpha and sets the
 * JFIF density; writeCmyk hands over the raster so that four bands are stored.
 */
package com.solvalio.pdf.jpeg;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.decode.JpegWriterPool;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.ImageIO;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes images as baseline JPEG (the data of a DCTDecode stream) with the pooled ImageIO JPEG
 * writers.
 */
public class JpegWriter {

	/**
	 * Writes a gray or RGB image, noting its resolution in the JFIF header; an image with alpha
	 * is written as it shows on white, as JPEG has no alpha.
	 * 
	 * @param quality 0 (smallest) to 1 (best)
	 */
	public static void write(OutputStream out, BufferedImage image, int dpiX, int dpiY, float quality) throws PDFException, IOException {
		if (image.getColorModel().hasAlpha()) {
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			// Passing a white background colour to drawImage fills transparent areas with white
			// before compositing, so a fully transparent pixel becomes pure white.
			g.drawImage(image, 0, 0, Color.WHITE, null);
			g.dispose();
			image = rgb;
		}
		ImageWriter writer = JpegWriterPool.acquire();
		try {
			ImageWriteParam param = writeParam(writer, quality);
			// The default metadata for this image type and these parameters carries the JFIF
			// header that setResolution edits.
			IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
			setResolution(metadata, dpiX, dpiY);
			ImageOutputStream ios = ImageIO.createImageOutputStream(out);
			try {
				writer.setOutput(ios);
				writer.write(null, new IIOImage(image, null, metadata), param);
				ios.flush();
			} finally {
				ios.close();
			}
		} finally {
			JpegWriterPool.release(writer);
		}
	}

	/**
	 * Writes the four 8-bit bands of a CMYK image as they are, as a four-component JPEG.
	 */
	public static void writeCmyk(OutputStream out, BufferedImage image, int dpiX, int dpiY, float quality) throws PDFException, IOException {
		ImageWriter writer = JpegWriterPool.acquire();
		try {
			ImageWriteParam param = writeParam(writer, quality);
			ImageOutputStream ios = ImageIO.createImageOutputStream(out);
			try {
				writer.setOutput(ios);
				// Written as a raster, the bands are stored without colour conversion.
				writer.write(null, new IIOImage(image.getRaster(), null, null), param);
				ios.flush();
			} finally {
				ios.close();
			}
		} finally {
			JpegWriterPool.release(writer);
		}
	}

	private static ImageWriteParam writeParam(ImageWriter writer, float quality) {
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// Quality is clamped to 0–1: 1.5 becomes 1 and -0.2 becomes 0.
		param.setCompressionQuality(Math.max(0f, Math.min(1f, quality)));
		return param;
	}

	private static void setResolution(IIOMetadata metadata, int dpiX, int dpiY) throws IOException {
		String format = "javax_imageio_jpeg_image_1.0";
		// Only the JDK JPEG writer's native metadata tree has an app0JFIF node to edit; any other
		// writer keeps its default header.
		if (!format.equals(metadata.getNativeMetadataFormatName()))
			return;
		Node root = metadata.getAsTree(format);
		NodeList jfif = ((IIOMetadataNode) root).getElementsByTagName("app0JFIF");
		if (jfif.getLength() == 0)
			return;
		IIOMetadataNode node = (IIOMetadataNode) jfif.item(0);
		// In JFIF, resUnits 1 means the densities are dots per inch.
		node.setAttribute("resUnits", "1");
		node.setAttribute("Xdensity", Integer.toString(dpiX));
		node.setAttribute("Ydensity", Integer.toString(dpiY));
		try {
			// Edits to the tree take effect only once the tree is set back into the metadata.
			metadata.setFromTree(format, root);
		} catch (IIOInvalidTreeException e) {
			throw new IOException("Unable to set the JPEG resolution: " + e.getMessage(), e);
		}
	}
}
