/*
 * Holds a sound as sample bytes plus a javax.sound AudioFormat, and keeps the /Sound stream of the
 * annotation dictionary in step with them. The constructors either take samples directly or drain
 * an AudioInputStream; both end in setContent. setContent converts the samples to big-endian and
 * writes R, C, B, E and the data. parseSubtypeFields reverses this, building a big-endian
 * AudioFormat from the stream. Drawing builds the speaker appearance on first use through
 * prepareAppearance.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.Sound;
import com.solvalio.pdf.annotations.actions.SoundWidget;
import com.solvalio.pdf.dialogs.AppearanceBuilder;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.util.DebugLog;
import com.solvalio.xml.XmlElement;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.swing.JComponent;

/**
 * Sound annotation (subtype /Sound): a recorded sound, kept in its /Sound stream with the
 * sampling rate (R), channels (C), bits per sample (B) and encoding (E: Raw, Signed, muLaw or
 * ALaw). Samples of more than one byte are stored with the most significant byte first. It is
 * shown as a speaker icon.
 */
public class SoundAnnotation extends AbstractAnnotation implements Sound {
	/**
	 * The samples, in the byte order of format; after parsing, this is the stream's decoded
	 * big-endian data.
	 */
	private byte[] content;
	private AudioFormat format;

	public SoundAnnotation(double pageHeight, DocumentContext documentContext) {
		super(pageHeight, documentContext);
		// A new sound is stamped with the current time, both in the field and as the CreationDate
		// entry.
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.formatDate(creationDate));
	}

	public SoundAnnotation(AudioFormat format, byte[] sampledData, DocumentContext documentContext) {
		this(0, documentContext);
		setContent(sampledData, format);
	}

	/**
	 * Reads the whole stream as the sound of the annotation.
	 */
	public SoundAnnotation(AudioInputStream ais, DocumentContext documentContext) throws IOException {
		this(0, documentContext);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// read returns -1 at the end of the stream; the loop also stops on a read of 0 bytes.
		while ((n = ais.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		// The format comes from the stream, so its byte order and encoding decide how setContent
		// stores the data.
		setContent(out.toByteArray(), ais.getFormat());
	}

	/**
	 * The samples, in the byte order of getFormat().
	 */
	public byte[] getContent() {
		return content;
	}

	public AudioFormat getFormat() {
		return format;
	}

	/**
	 * Sets the sound and writes it into the /Sound stream of the annotation.
	 */
	public void setContent(byte[] data, AudioFormat audioFormat) {
		content = data;
		format = audioFormat;
		// The fields are set before this check, so getContent and getFormat reflect the call even
		// when no stream is written.
		if (dictionary == null || data == null || audioFormat == null)
			return;

		int bits = audioFormat.getSampleSizeInBits();
		// 16 bits give 2 bytes per sample and 24 give 3; 8 bits or fewer give 1, so no swapping
		// happens for them.
		int bytesPerSample = Math.max(1, bits / 8);
		byte[] samples = data;
		if (bytesPerSample > 1 && !audioFormat.isBigEndian()) {
			// the stream holds the most significant byte first
			samples = new byte[data.length];
			// The bytes of each sample are reversed: a 16-bit little-endian sample a b is stored
			// as b a, and a 24-bit sample a b c as c b a. Bytes after the last whole sample stay
			// zero in the new array.
			for (int i = 0; i + bytesPerSample <= data.length; i += bytesPerSample) {
				for (int b = 0; b < bytesPerSample; b++) {
					samples[i + b] = data[i + bytesPerSample - 1 - b];
				}
			}
		}

		// Each call replaces the /Sound entry with a new stream. content keeps the caller's byte
		// order, while the stream gets the big-endian copy.
		PDFStream sound = new PDFStream();
		sound.put("Type", new PdfName("Sound"));
		sound.put("R", new PdfNumber(audioFormat.getSampleRate()));
		sound.put("C", new PdfInteger(audioFormat.getChannels()));
		// B is the sample size in bits as given, not the byte count derived from it.
		sound.put("B", new PdfInteger(bits));
		sound.put("E", new PdfName(toPdfEncoding(audioFormat.getEncoding())));
		sound.setData(samples);
		dictionary.put("Sound", sound);
	}

	private static String toPdfEncoding(AudioFormat.Encoding encoding) {
		// PCM_SIGNED, ULAW and ALAW have their own names; PCM_UNSIGNED and any other encoding are
		// written as Raw.
		if (AudioFormat.Encoding.PCM_SIGNED.equals(encoding))
			return "Signed";
		if (AudioFormat.Encoding.ULAW.equals(encoding))
			return "muLaw";
		if (AudioFormat.Encoding.ALAW.equals(encoding))
			return "ALaw";
		return "Raw";
	}

	private static AudioFormat.Encoding toAudioEncoding(String encoding) {
		// This is the reverse map: Raw and any unknown name read back as PCM_UNSIGNED.
		if ("Signed".equals(encoding))
			return AudioFormat.Encoding.PCM_SIGNED;
		if ("muLaw".equals(encoding))
			return AudioFormat.Encoding.ULAW;
		if ("ALaw".equals(encoding))
			return AudioFormat.Encoding.ALAW;
		return AudioFormat.Encoding.PCM_UNSIGNED;
	}

	@Override
	public String getSubtype() {
		return "Sound";
	}

	@Override
	public String getDefaultSubject() {
		return LocalizedStrings.getString("Sound"); //$NON-NLS-1$
	}

	@Override
	public JComponent createComponent(Point2D location, IPDFActionHandler actionHandler) {
		return new SoundWidget(this, location, actionHandler);
	}

	@Override
	public void drawContent(Graphics2D g2d) {
		try {
			// The appearance is built once, on the first draw that finds none; a PDFException
			// while building or painting is logged rather than thrown.
			if (getAppearance() == null)
				createAppearance();
			paintWithAppearance(g2d);
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}

	/**
	 * Draws a speaker filling the rectangle: a box and its cone, in the color of the annotation
	 * and outlined in black.
	 */
	@Override
	protected void prepareAppearance(AppearanceBuilder builder) throws PDFException {
		// The composite is applied only for partial opacity; full opacity draws without it.
		if (getOpacity() < 1.0f)
			builder.applyComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());

		double w = getRectangle().getWidth();
		double h = getRectangle().getHeight();
		// y grows upward in the form
		GeneralPath speaker = new GeneralPath();
		// For a 20x20 rectangle, the box runs from (2,7) to (7,13) and the cone widens out to
		// (15,2) and (15,18); every point scales with the rectangle.
		speaker.moveTo((float) (w * 0.1), (float) (h * 0.35));
		speaker.lineTo((float) (w * 0.35), (float) (h * 0.35));
		speaker.lineTo((float) (w * 0.75), (float) (h * 0.1));
		speaker.lineTo((float) (w * 0.75), (float) (h * 0.9));
		speaker.lineTo((float) (w * 0.35), (float) (h * 0.65));
		speaker.lineTo((float) (w * 0.1), (float) (h * 0.65));
		speaker.closePath();

		builder.setFillColor(getColor());
		builder.setStrokeColor(Color.black);
		builder.setLineWidth(0.5f);
		builder.paintShape(speaker);
	}

	/**
	 * The icon is drawn from the rectangle each time the appearance is built, so there is nothing
	 * to lay out.
	 */
	@Override
	public void revalidate() {
	}

	@Override
	protected XmlElement createXmlNode() throws PDFException {
		// The exported sound element carries no attributes of its own here.
		return new XmlElement("sound");
	}

	/**
	 * Fills an annotation dictionary from the sound element of an XFDF file.
	 */
	protected static void importXml(XmlElement element, PdfDictionary dict) {
		dict.put("Subtype", new PdfName("Sound"));
		// The icon attribute, when present, becomes the /Name of the dictionary; no sound data is
		// taken from the element.
		if (element.getAttribute("icon") != null)
			dict.put("Name", new PdfName(element.getAttribute("icon")));
	}

	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * Reads the sound from the /Sound stream: C defaults to 1 channel, B to 8 bits and E to Raw
	 * (unsigned) samples.
	 */
	@Override
	protected void parseSubtypeFields(PdfDictionary annotDictionary, PageResources resources, FormOptions pageContext, double pageHeight) throws PDFException {
		PdfObject soundObj = annotDictionary.get("Sound");
		// Without a /Sound stream, content and format stay as they were.
		if (!(soundObj instanceof PDFStream))
			return;

		PDFStream sound = (PDFStream) soundObj;
		float rate = (float) PdfUtil.toDouble(sound.get("R"));
		int channels = sound.get("C") != null ? PdfUtil.toInt(sound.get("C")) : 1;
		int bits = sound.get("B") != null ? PdfUtil.toInt(sound.get("B")) : 8;
		String encoding = sound.get("E") != null ? sound.get("E").getStringValue() : "Raw";

		// The frame size is channels times bytes per sample: stereo 16-bit gives 2 * 2 = 4 bytes.
		// The frame rate equals the sample rate, and big-endian is true, matching how setContent
		// stores samples.
		format = new AudioFormat(toAudioEncoding(encoding), rate, bits, channels, channels * Math.max(1, bits / 8), rate, true);
		// The decoded stream bytes become the content, in the big-endian order that format
		// declares.
		content = sound.getDecodedData();
	}
}
