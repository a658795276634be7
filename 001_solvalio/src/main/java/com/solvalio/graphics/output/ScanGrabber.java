/*
 * Collects an image from an AWT ImageProducer into an in-memory RGB buffer, then keeps the result
 * in a compressed temporary file. grab registers this object as the consumer and blocks until
 * imageComplete clears the producing flag and notifies. Meanwhile the producer's callbacks set the
 * dimensions and color model and deliver the pixel rows. After a successful grab the buffer is
 * deflated to disk and dropped, and getImageBytes and toBufferedImage inflate it again on each
 * call.
 */
package com.solvalio.graphics.output;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.io.FileUtils;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class ScanGrabber implements ImageConsumer {
	
	private boolean producing = false;
	private PDFException error;
	private ImageProducer producer;
	private int width, height;
	private ColorModel colorModel;
	private double dpiX, dpiY;
	
	private byte[] rgbPixels;
	private File tempFile;
	
	private final static DecimalFormat decimalFormat = new DecimalFormat("0.00");
	
	public ScanGrabber() {
		
	}
	
	/**
	 * If the producer delivers everything inside startProduction, imageComplete runs on this
	 * thread and reenters the monitor this method already holds. It clears producing before the
	 * check, so wait() is skipped. Otherwise wait() releases the monitor so the producer's thread
	 * can enter imageComplete's synchronized block and wake this one.
	 */
	synchronized public void grab(ImageProducer producer) throws PDFException, IOException {
		this.producer = producer;
		this.producing = true;		
		this.producer.startProduction(this);
		if (producing) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new PDFException("Error grabbing image.");
			}
		}
		
		// An IMAGEERROR or IMAGEABORTED status recorded by imageComplete surfaces here, and in
		// that case no temp file is written.
		if (error != null)
			throw error;
		
		writeTempFile();
	}
	
	public void setResolution(double dpiX, double dpiY) {
		this.dpiX = dpiX;
		this.dpiY = dpiY;	
	}

	public String describePixels() {
		return new StringBuffer(String.valueOf(width)).append(" x ").append(height).append(" pixels").toString();
	}

	public String describePhysicalSize() {
		// Divides pixel counts by resolution as doubles, so 850 pixels at 100 dpi prints 8.50in;
		// an unset resolution of 0 yields Infinity instead of throwing.
		return new StringBuffer(String.valueOf(decimalFormat.format(width/dpiX))).append("in x ").append(decimalFormat.format(height/dpiY)).append("in").toString();
	}
	
	public int getPixelSize() {
		// Valid only after the producer has called setColorModel; before that, colorModel is null
		// and this call throws.
		return colorModel.getPixelSize();
	}
	
	public double getResolutionX() {
		return (dpiX);
	}

	public double getResolutionY() {
		return (dpiY);
	}

	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void imageComplete(int status) {
		if (status == ImageConsumer.IMAGEERROR) {
			error = new PDFException("Error grabbing scan: Status Image Error");
		}
		if (status == ImageConsumer.IMAGEABORTED) {
			error = new PDFException("Error grabbing scan: Status Image Aborted");
		}
		
		
		// The flag change and notifyAll sit inside the monitor, so they cannot fall between grab's
		// check of producing and its wait().
		producer.removeConsumer(this);
		synchronized (this) {
			producing = false;
			notifyAll();
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.image.ImageConsumer#setColorModel(java.awt.image.ColorModel)
	 */
	public void setColorModel(ColorModel model) {
		colorModel = model;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.image.ImageConsumer#setDimensions(int, int)
	 */
	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
		// Three bytes per pixel in R, G, B order, so a 100 x 50 image needs 15000 bytes.
		rgbPixels = new byte[width * height * 3];
	}
	
	/* (non-Javadoc)
	 * @see java.awt.image.ImageConsumer#setHints(int)
	 */
	public void setHints(int hintFlags) {
		
	}
	
	/* (non-Javadoc)
	 * @see java.awt.image.ImageConsumer#setPixels(int, int, int, int, java.awt.image.ColorModel, byte[], int, int)
	 */
	public void setPixels(int x, int y, int w, int h, ColorModel model, byte pixels[], int off, int scansize) {
		for (int i = 0; i < h; i++) {
			// Start of row y+i at column x in the packed buffer; for example x=2, y=1 and width=10
			// give (1*10+2)*3 = 36.
			int index = ((y + i) * width + x) * 3;
			for (int j = 0; j < w; j++) {
				// Masking makes the byte unsigned, so a stored -1 looks up pixel value 255 rather
				// than a negative one; any alpha the model reports is dropped.
				int pixel = pixels[off + i * scansize + j] & 0xff;
				rgbPixels[index] = (byte) model.getRed(pixel); ++index;
				rgbPixels[index] = (byte) model.getGreen(pixel); ++index;
				rgbPixels[index] = (byte) model.getBlue(pixel); ++index;
				}
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.image.ImageConsumer#setPixels(int, int, int, int, java.awt.image.ColorModel, int[], int, int)
	 */
	public void setPixels(int x, int y, int w, int h, ColorModel model, int pixels[], int off, int scansize) {
		for (int i = 0; i < h; i++) {
			int index = ((y + i) * width + x) * 3;
			for (int j = 0; j < w; j++) {
				int pixel = pixels[off + i * scansize + j];
				rgbPixels[index] = (byte) model.getRed(pixel); ++index;
				rgbPixels[index] = (byte) model.getGreen(pixel); ++index;
				rgbPixels[index] = (byte) model.getBlue(pixel); ++index;
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.image.ImageConsumer#setProperties(java.util.Hashtable)
	 */
	@SuppressWarnings("rawtypes")
	public void setProperties(Hashtable props) {
		
	}
	
	/**
	 * @return Returns the colorModel.
	 */
	public ColorModel getColorModel() {
		return colorModel;
	}
	
	public byte[] getImageBytes() throws IOException {
		if (tempFile != null) {
			return readPixelData();
		}
		return null;
	}
	
	public BufferedImage toBufferedImage() throws IOException {
	    if (tempFile != null) {
			byte[] pixels = readPixelData();
			DataBufferByte data = new DataBufferByte(pixels, pixels.length);
			// Scanline stride 3*width, pixel stride 3 and band offsets 0,1,2 match the R, G, B
			// layout written by setPixels.
			WritableRaster raster = Raster.createInterleavedRaster(data, width, height, 3*width, 3, new int[] {0,1,2}, null);
			ComponentColorModel colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
	                new int[] {8, 8, 8}, false, false, ComponentColorModel.BITMASK, DataBuffer.TYPE_BYTE);
			return new BufferedImage(colorModel, raster, true, null);
	    }
	    return null;
	}

	private byte[] readPixelData() throws IOException {
		InflaterInputStream inflater = new InflaterInputStream(new FileInputStream(tempFile));
		byte[] pixelData = FileUtils.readBytes(inflater);
		inflater.close();
		return pixelData;
	}
	
	private void writeTempFile() throws IOException {
		// Pixels are kept deflated on disk rather than in memory; deleteOnExit removes the file
		// when the JVM exits if deleteTempFile is never called.
		tempFile = File.createTempFile("tmp", "img");
		tempFile.deleteOnExit();
		DeflaterOutputStream out = new DeflaterOutputStream(new FileOutputStream(tempFile));
		out.write(rgbPixels);
		out.close();
		// Dropping the buffer leaves the file as the only copy, which is why the two getters
		// return null until a grab has written it.
		rgbPixels = null;
		
	}
	
	public void deleteTempFile() {
		if (tempFile != null) 
			tempFile.delete();
	}

}
