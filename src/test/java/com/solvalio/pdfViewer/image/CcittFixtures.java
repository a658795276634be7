package com.solvalio.pdfViewer.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fax data made by an encoder independent of the project: the JDK's TIFF writer, whose single
 * strip is the CCITT data.
 */
public class CcittFixtures {

	/** A bilevel page of shapes, text and scattered pixels, so many run lengths occur. */
	public static BufferedImage faxPage(int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLACK);
		g.fillOval(10, 5, width / 2, height - 10);
		g.drawLine(0, 0, width, height);
		g.fillRect(width - 50, 10, 3, height - 20);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
		g.drawString("fax 4", width / 2, height - 6);
		g.dispose();
		Random random = new Random(5);
		for (int i = 0; i < 200; i++)
			img.setRGB(random.nextInt(width), random.nextInt(height), random.nextBoolean() ? 0xFFFFFFFF : 0xFF000000);
		return img;
	}

	/**
	 * @param compression "CCITT T.6", "CCITT T.4" or "CCITT RLE"
	 * @return the strip of a one-strip TIFF of the image
	 */
	public static byte[] encode(BufferedImage img, String compression) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionType(compression);
		ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(out);
		writer.write(null, new IIOImage(img, null, null), param);
		out.close();
		byte[] tiff = bytes.toByteArray();

		long offset = tag(tiff, "273");
		long count = tag(tiff, "279");
		return Arrays.copyOfRange(tiff, (int) offset, (int) (offset + count));
	}

	/**
	 * The T4Options tag of the TIFF the image makes with T.4 compression, or -1.
	 */
	public static long t4Options(BufferedImage img) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionType("CCITT T.4");
		ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(out);
		writer.write(null, new IIOImage(img, null, null), param);
		out.close();
		return tag(bytes.toByteArray(), "292");
	}

	private static long tag(byte[] tiff, String number) throws Exception {
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(tiff)));
		IIOMetadata metadata = reader.getImageMetadata(0);
		Element root = (Element) metadata.getAsTree("javax_imageio_tiff_image_1.0");
		NodeList fields = root.getElementsByTagName("TIFFField");
		for (int i = 0; i < fields.getLength(); i++) {
			Element field = (Element) fields.item(i);
			if (field.getAttribute("number").equals(number)) {
				Element value = (Element) field.getFirstChild().getFirstChild();
				return Long.parseLong(value.getAttribute("value"));
			}
		}
		return -1;
	}
}
