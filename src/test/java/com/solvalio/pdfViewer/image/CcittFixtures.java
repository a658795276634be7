/*
 * Provides CCITT fax fixtures for the image tests. faxPage draws a repeatable bilevel page. encode
 * writes the page through the JDK TIFF writer and cuts the single strip out of the file, while
 * t4Options writes it the same way and reads back tag 292. The tag and read helpers walk only the
 * first image file directory of the written bytes, in whichever byte order the file declares.
 */
package com.solvalio.pdfViewer.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;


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
		// A fixed seed scatters the same 200 pixels on every run, so decoded output can be
		// compared pixel for pixel.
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
		ImageWriter writer = jdkTiffWriter();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionType(compression);
		// Closing the ImageOutputStream flushes the written file into the byte array before the
		// array is read.
		ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(out);
		writer.write(null, new IIOImage(img, null, null), param);
		out.close();
		byte[] tiff = bytes.toByteArray();

		// TIFF tags 273 and 279 are the strip offsets and strip byte counts; with one strip, their
		// first values bound the whole CCITT data.
		long offset = tag(tiff, "273");
		long count = tag(tiff, "279");
		return Arrays.copyOfRange(tiff, (int) offset, (int) (offset + count));
	}

	/**
	 * The T4Options tag of the TIFF the image makes with T.4 compression, or -1.
	 */
	public static long t4Options(BufferedImage img) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageWriter writer = jdkTiffWriter();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionType("CCITT T.4");
		ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(out);
		writer.write(null, new IIOImage(img, null, null), param);
		out.close();
		return tag(bytes.toByteArray(), "292");
	}

	/** The JDK's own TIFF writer, whatever other TIFF plugins are installed. */
	private static ImageWriter jdkTiffWriter() {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff");
		while (writers.hasNext()) {
			ImageWriter writer = writers.next();
			// Only a writer whose class lies in the JDK's com.sun.imageio packages is taken, so
			// another plugin's encoder cannot make the fixtures.
			if (writer.getClass().getName().startsWith("com.sun.imageio."))
				return writer;
		}
		throw new IllegalStateException("The JDK's TIFF writer is missing");
	}

	/**
	 * The first value of a tag of the first image file directory, or -1 when it has none.
	 */
	private static long tag(byte[] tiff, String number) {
		// A TIFF file opens with II for little-endian or MM for big-endian; bytes 4 to 7 hold the
		// offset of the first directory, which starts with a two-byte entry count.
		boolean little = tiff[0] == 'I';
		int wanted = Integer.parseInt(number);
		int ifd = (int) read(tiff, 4, 4, little);
		int count = (int) read(tiff, ifd, 2, little);
		for (int i = 0; i < count; i++) {
			// Each 12-byte entry holds the tag (2 bytes), the type (2), the count (4) and the
			// value field (4), which is why the value is read at entry + 8.
			int entry = ifd + 2 + i * 12;
			if (read(tiff, entry, 2, little) == wanted) {
				int type = (int) read(tiff, entry + 2, 2, little);
				// SHORT values stand in the first two bytes of the value field, LONG in all four.
				return read(tiff, entry + 8, type == 3 ? 2 : 4, little);
			}
		}
		return -1;
	}

	private static long read(byte[] b, int offset, int size, boolean little) {
		long v = 0;
		for (int i = 0; i < size; i++) {
			// For little-endian data the bytes are taken from last to first, so the same shift
			// builds the value in both orders: bytes 08 00 read as little-endian give 0x0008, and
			// as big-endian give 0x0800.
			int byteValue = b[offset + (little ? size - 1 - i : i)] & 0xFF;
			v = (v << 8) | byteValue;
		}
		return v;
	}
}
