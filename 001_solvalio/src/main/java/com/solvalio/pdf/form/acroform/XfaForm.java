/*
 * Holds an XFA form parsed into one XML tree. fromDictionary joins the /XFA stream or every stream
 * of the packet array, parses the text as UTF-8 and keeps the AcroForm dictionary, while the
 * constructor saves the datasets packet as text. importDatasets and reset put a new datasets
 * element under the parent of the old one, then serialize the whole tree into a single new /XFA
 * stream.
 */
package com.solvalio.pdf.form.acroform;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.xml.XmlElement;
import com.solvalio.xml.XmlParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The XFA form of an AcroForm (its /XFA entry): one stream, or an array of packet names and
 * streams, that together make one XDP document. The datasets packet holds the form data; its
 * first state is kept so that reset can bring it back. Imported or reset datasets are written back
 * into /XFA, so that a saved document carries them.
 */
public class XfaForm {
	private static final String XDP = "xdp:xdp";
	private static final String DATASETS = "xfa:datasets";
	private static final String DATA = "xfa:data";
	private static final String TEMPLATE = "template";

	private final XmlElement xdp;
	/**
	 * Stored as serialized text rather than as the element, so edits to the live tree never alter
	 * it and each reset parses a fresh copy.
	 */
	private final String originalDatasets;
	/**
	 * Set only by fromDictionary; a form built with the public constructor has none, and store
	 * then does nothing.
	 */
	private PdfDictionary acroDict;

	public XfaForm(XmlElement xdp) {
		this.xdp = xdp;
		XmlElement datasets = xdp.findElement(DATASETS);
		this.originalDatasets = datasets != null ? datasets.toString() : null;
	}

	/**
	 * Reads the /XFA entry of an AcroForm dictionary.
	 * 
	 * @return the XFA form, or null when there is none or its XML cannot be read
	 */
	public static XfaForm fromDictionary(PdfDictionary acroDict) throws PDFException {
		PdfObject xfa = acroDict.get("XFA");
		if (xfa == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			if (xfa instanceof PDFStream) {
				bytes.write(((PDFStream) xfa).getDecodedData());
			} else if (xfa instanceof PdfArray) {
				// [ name1 stream1 name2 stream2 ... ]: the packets in order
				PdfArray packets = (PdfArray) xfa;
				// Odd indices hold the streams; the names at even indices are skipped, as is any
				// entry that is not a stream.
				for (int i = 1; i < packets.size(); i += 2) {
					PdfObject packet = packets.get(i);
					if (packet instanceof PDFStream) {
						bytes.write(((PDFStream) packet).getDecodedData());
					}
				}
			} else {
				return null;
			}
		} catch (IOException e) {
			throw new PDFException("Error reading XFA: " + e.getMessage());
		}
		// No packet bytes at all, as with an array of names only, gives no form.
		if (bytes.size() == 0) {
			return null;
		}
		XmlElement root = new XmlElement();
		try {
			// The packets are joined with no separators and parsed as one UTF-8 text.
			root.parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		} catch (XmlParseException e) {
			return null;
		}
		XfaForm form = new XfaForm(root);
		form.acroDict = acroDict;
		return form;
	}

	/**
	 * @return the datasets packet (xfa:datasets), the part of the XDP that carries the data, or
	 *         null when the form has none
	 */
	public XmlElement getXdpElement() {
		return xdp.findElement(DATASETS);
	}

	/**
	 * @return the whole XDP document
	 */
	public XmlElement getXdp() {
		return xdp;
	}

	/**
	 * @return the data root: the first element inside xfa:data, or null
	 */
	public XmlElement getData() {
		XmlElement data = xdp.findElement(DATA);
		if (data == null || data.getChildCount() == 0) {
			return null;
		}
		return data.getChild(0);
	}

	/**
	 * @return the template packet, or null
	 */
	public XmlElement getTemplate() {
		return xdp.findElement(TEMPLATE);
	}

	/**
	 * Replaces the datasets packet with the given one (from an imported XDP).
	 */
	public void importDatasets(XmlElement datasets) {
		replaceDatasets(datasets);
		store();
	}

	/**
	 * Puts back the datasets packet as the document first had it.
	 */
	public void reset() throws PDFException {
		if (originalDatasets == null) {
			return;
		}
		XmlElement datasets = new XmlElement();
		try {
			datasets.parse(originalDatasets);
		} catch (XmlParseException e) {
			throw new PDFException("Error resetting XFA data: " + e.getMessage());
		}
		replaceDatasets(datasets);
		store();
	}

	private void replaceDatasets(XmlElement datasets) {
		// findParent searches depth first, so with several datasets elements only the first found
		// is replaced; with none, the new one is added under the root.
		XmlElement parent = findParent(xdp, DATASETS);
		if (parent == null) {
			xdp.addChild(datasets);
			return;
		}
		// The new packet is appended, so it ends up after the parent's other children rather than
		// in the old position.
		parent.removeChild(parent.getChild(DATASETS));
		parent.addChild(datasets);
	}

	/**
	 * Puts the whole XDP, as it is now, into the AcroForm's /XFA as one new stream of the
	 * document.
	 */
	private void store() {
		if (acroDict == null) {
			return;
		}
		PDFStream stream = new PDFStream();
		// After this, /XFA is always a single stream, even when the document had a packet array.
		stream.setStreamData(xdp.toString().getBytes(StandardCharsets.UTF_8), null);
		acroDict.put("XFA", stream);
	}

	private static XmlElement findParent(XmlElement e, String name) {
		if (e.getChild(name) != null) {
			return e;
		}
		for (int i = 0; i < e.getChildCount(); i++) {
			XmlElement found = findParent(e.getChild(i), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
