package com.solvalio.pdf.dialogs;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Represents a PDF Sound Object.
 */
public class SoundObject extends PDFStream {

	/**
	 * Generate a PDF sound object from a sound input stream.
	 */
	public SoundObject(AudioInputStream in) throws PDFException {
		AudioFormat format = in.getFormat();
		put("Type", new PdfName("Sound"));
		// Rate, channels, bits and encoding come from the source format; the big-endian conversion
		// below keeps all of them.
		put("R", new PdfReal(format.getSampleRate()));
		put("C", new PdfNumber(format.getChannels()));
		put("B", new PdfNumber(format.getSampleSizeInBits()));
		put("E", new PdfName(encodingName(format)));
		//convert to Big Endian
		if (!format.isBigEndian()) {
			format = new AudioFormat(format.getEncoding(), format.getSampleRate(), format.getSampleSizeInBits(), format.getChannels(), format.getFrameSize(),
					format.getFrameRate(), true);
			in = AudioSystem.getAudioInputStream(format, in);
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DeflaterOutputStream deflate = new DeflaterOutputStream(baos);

			// The stream is read one frame at a time.
			byte[] buff = new byte[format.getFrameSize()];
			int count = in.read(buff);
			// Reads until the end of the stream, writing only the bytes each read returns.
			while (count != -1) {
				deflate.write(buff, 0, count);
				count = in.read(buff);
			}
			deflate.finish();
			setData(baos.toByteArray());

			// The Filter entry must match the deflate compression applied to the data above.
			put("Filter", new PdfName("FlateDecode"));
		} catch (IOException e) {
			throw new PDFException("Error reading from input stream.");
		}
	}

	/**
	 * Get the encoding name for use in PDF, throws if there is no corresponding PDF name for the given format.
	 */
	public static String encodingName(AudioFormat format) throws PDFException {
		if (format.getEncoding().equals(AudioFormat.Encoding.ALAW)) {
			return "ALaw";
		} else if (format.getEncoding().equals(AudioFormat.Encoding.ULAW)) {
			return "muLaw";
		} else if (format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)) {
			return "Signed";
		} else if (format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
			// Unsigned PCM corresponds to the PDF "Raw" encoding.
			return "Raw";
		}
		throw new PDFException("Unsupported audio format: " + format.getEncoding());
	}

	/**
	 * Copy constructor, should only be used internally: the entries of copy and the data.
	 */
	private SoundObject(PdfDictionary copy, byte[] data) {
		super(copy);
		setData(data);
	}

	/**
	 * Copy this sound object.
	 */
	@Override
	public PdfObject copy() {
		SoundObject copy;
		try {
			copy = new SoundObject(this, getRawData().clone());
		} catch (PDFException e) {
			// The data is set in memory when the object is made, so it is never read from a file.
			throw new IllegalStateException(e);
		}
		//the copy starts without a reference
		copy.setReference(null);
		return copy;
	}
}
