/*
 * Keeps a stream's dictionary (inherited) and its data bytes, which come either from a setter or,
 * for a parsed stream, from a PdfStreamSource read once on first access. decrypt may run before
 * that read, so it records the handler and numbers and getRawData applies them when the bytes
 * arrive; afterwards the source is dropped. getDecodedStream chains filter streams over the raw
 * bytes, and write encrypts them again and rewrites Length before the dictionary goes out.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.encryption.EncryptionHandler;
import com.solvalio.pdf.filter.ASCII85InputStream;
import com.solvalio.pdf.filter.ASCIIHexInputStream;
import com.solvalio.pdf.filter.CCITTFaxInputStream;
import com.solvalio.pdf.filter.LZWInputStream;
import com.solvalio.pdf.filter.PredictorInputStream;
import com.solvalio.pdf.filter.RunLengthInputStream;
import com.solvalio.pdf.filters.InflateInputStream;
import com.solvalio.xml.XmlElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A PDF stream: its dictionary and its data. The data is held as it is stored in the file
 * (encoded by the stream's filters) but in clear; a stream read from a file reads its data only
 * when it is first asked for, and decrypts it then.
 */
public class PDFStream extends PdfDictionary {
	/**
	 * Null only while a source is still waiting to be read; the setters and the constructors
	 * without a source leave it non-null.
	 */
	private byte[] data;
	/**
	 * Dropped once read or replaced, so the data is never taken from it twice.
	 */
	private PdfStreamSource source;

	/**
	 * Set by decrypt until the data is read: the data is decrypted with these when it is read.
	 */
	private EncryptionHandler pendingHandler;
	private int pendingObjNum;
	private int pendingGenNum;

	public PDFStream() {
		data = new byte[0];
	}

	/**
	 * A stream with the entries of dict and no data yet.
	 */
	public PDFStream(PdfDictionary dict) {
		super(dict);
		data = new byte[0];
	}

	public PDFStream(PdfDictionary dict, PdfStreamSource source) {
		super(dict);
		this.source = source;
	}

	/**
	 * The data as stored, encoded by the stream's filters, in clear.
	 */
	public byte[] getRawData() throws PDFException {
		if (data == null) {
			// get resolves an indirect Length, so /Length 12 0 R pointing at 512 reads 512 bytes;
			// a missing or non-numeric Length passes -1 to the source.
			PdfObject length = get("Length");
			byte[] read = source.read(length instanceof PdfNumber ? length.intValue() : -1);
			// Data fetched after decrypt was called is decrypted here, with the numbers decrypt
			// recorded.
			if (pendingHandler != null) {
				read = pendingHandler.getStreamCipher().decrypt(pendingObjNum, pendingGenNum, read);
				pendingHandler = null;
			}
			data = read;
			source = null;
		}
		return data;
	}

	/**
	 * Replaces the data with bytes encoded by the filters the dictionary names.
	 */
	public void setData(byte[] bytes) {
		data = bytes;
		source = null;
		// Clearing the pending handler matters: bytes given here are taken as clear and must not
		// be decrypted later.
		pendingHandler = null;
		put("Length", new PdfInteger(bytes.length));
	}

	public void setData(byte[] bytes, String filter) {
		setStreamData(bytes, filter);
	}

	/**
	 * Replaces the data with bytes encoded by filter (a filter name, or null for none); the
	 * decode parameters of the old data are dropped.
	 */
	public void setStreamData(byte[] bytes, String filter) {
		data = bytes;
		source = null;
		pendingHandler = null;
		// Old DecodeParms belong to the old filter chain and would be applied to the new bytes,
		// e.g. a Predictor left over from Flate.
		remove("DecodeParms");
		if (filter == null) {
			remove("Filter");
		} else {
			put("Filter", new PdfName(filter));
		}
		put("Length", new PdfInteger(bytes.length));
	}

	/**
	 * The data with every filter undone that this class can undo: Flate, LZW, ASCIIHex, ASCII85
	 * RunLength (with the predictors of Flate and LZW) and CCITTFax.
	 */
	public byte[] getDecodedData() throws PDFException {
		return readAll(getDecodedStream(null));
	}

	/**
	 * The data with the filters before filter undone (all of them when the stream does not use
	 * filter).
	 */
	public byte[] decodeUpTo(String filter) throws PDFException {
		return readAll(getDecodedStream(filter));
	}

	/**
	 * True when the stream's Filter is name, or an array holding it, compared ignoring case.
	 */
	public boolean hasFilter(String name) throws PDFException {
		PdfObject filter = get("Filter");
		if (filter instanceof PdfArray) {
			PdfArray filters = (PdfArray) filter;
			for (int i = 0; i < filters.size(); i++) {
				if (filters.get(i) != null && filters.get(i).getStringValue().equalsIgnoreCase(name)) {
					return true;
				}
			}
			return false;
		}
		// A single filter name; with no Filter the answer is false.
		return filter != null && filter.getStringValue().equalsIgnoreCase(name);
	}

	public byte[] getStreamData() throws PDFException {
		return getDecodedData();
	}

	/**
	 * The data as a stream, its filters undone in order until stopFilter, or until a filter that
	 * this class does not undo (DCT, JPX, JBIG2), which is left to the caller.
	 */
	public InputStream getDecodedStream(String stopFilter) throws PDFException {
		InputStream in = new ByteArrayInputStream(getRawData());
		PdfObject filterObj = get("Filter");
		PdfObject parmsObj = get("DecodeParms");
		if (filterObj == null) {
			return in;
		}

		PdfArray filters;
		PdfArray parms = null;
		// Filters and DecodeParms are paired by position; a single name with a single parameter
		// object is wrapped into one-element arrays so the loop handles both forms alike. If
		// Filter is an array but DecodeParms is not, no filter gets parameters.
		if (filterObj instanceof PdfArray) {
			filters = (PdfArray) filterObj;
			if (parmsObj instanceof PdfArray) {
				parms = (PdfArray) parmsObj;
			}
		} else {
			filters = new PdfArray();
			filters.add(filterObj);
			if (parmsObj != null) {
				parms = new PdfArray();
				parms.add(parmsObj);
			}
		}

		for (int i = 0; i < filters.size(); i++) {
			String name = filters.get(i).toString();
			// Stops before stopFilter, so decodeUpTo("DCTDecode") on [/FlateDecode /DCTDecode]
			// returns the inflated JPEG bytes.
			if (name.equals(stopFilter)) {
				break;
			}
			// Missing or short parameter arrays, and non-dictionary entries such as null, mean no
			// parameters.
			PdfObject p = parms != null && i < parms.size() ? parms.get(i) : null;
			PdfDictionary decodeParms = p instanceof PdfDictionary ? (PdfDictionary) p : null;

			if (name.equals("FlateDecode") || name.equals("Fl")) {
				in = new InflateInputStream(in);
				// The predictor is undone after decompression, as it works on the inflated rows.
				if (hasPredictor(decodeParms)) {
					in = new PredictorInputStream(in, decodeParms);
				}
			} else if (name.equals("LZWDecode") || name.equals("LZW")) {
				// EarlyChange defaults to 1, and any number in the parameters replaces it.
				int earlyChange = 1;
				if (decodeParms != null) {
					PdfObject ec = decodeParms.get("EarlyChange");
					if (ec instanceof PdfNumber) {
						earlyChange = ec.intValue();
					}
				}
				in = new LZWInputStream(in, earlyChange);
				if (hasPredictor(decodeParms)) {
					in = new PredictorInputStream(in, decodeParms);
				}
			} else if (name.equals("ASCIIHexDecode") || name.equals("AHx")) {
				in = new ASCIIHexInputStream(in);
			} else if (name.equals("ASCII85Decode") || name.equals("A85")) {
				in = new ASCII85InputStream(in);
			} else if (name.equals("RunLengthDecode") || name.equals("RL")) {
				in = new RunLengthInputStream(in, false);
			} else if (name.equals("CCITTFaxDecode") || name.equals("CCF")) {
				in = new CCITTFaxInputStream(in, decodeParms);
			} else if (name.equals("Crypt")) {
				// The Identity crypt filter leaves the data as it is; other crypt filters are undone
				// with the document's stream cipher when the data is read.
			} else {
				// A filter not handled here ends the chain: it and the ones after it stay applied
				// to the returned bytes.
				break;
			}
		}
		return in;
	}

	/**
	 * True when the decode parameters name a predictor above 1 (1 means none).
	 */
	private static boolean hasPredictor(PdfDictionary decodeParms) throws PDFException {
		if (decodeParms == null) {
			return false;
		}
		PdfObject predictor = decodeParms.get("Predictor");
		// A Predictor that is not a number counts as none.
		return predictor instanceof PdfNumber && predictor.intValue() > 1;
	}

	private static byte[] readAll(InputStream in) throws PDFException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			int n;
			// Reads until the stream reports its end (-1) or returns 0 bytes.
			while ((n = in.read(buf)) > 0) {
				bout.write(buf, 0, n);
			}
			in.close();
		} catch (IOException e) {
			// IO errors from any filter in the chain surface as PDFException.
			throw new PDFException("Error decoding stream: " + e.getMessage(), e);
		}
		return bout.toByteArray();
	}

	/**
	 * Decrypts the dictionary's strings now and the data when it is read. Cross-reference
	 * streams are never encrypted.
	 */
	@Override
	public void decrypt(EncryptionHandler securityHandler, int objNum, int genNum) throws PDFException {
		// isEncrypted is false for a dictionary marked as holding clear strings; such a stream is
		// left fully as it is.
		if (!isEncrypted()) {
			return;
		}
		PdfObject type = getEntry("Type");
		if (type != null && type.isName("XRef")) {
			return;
		}
		super.decrypt(securityHandler, objNum, genNum);
		// Three cases: data still in the source is decrypted later by getRawData, data already
		// present is decrypted now, and empty data has nothing to decrypt.
		if (data == null) {
			pendingHandler = securityHandler;
			pendingObjNum = objNum;
			pendingGenNum = genNum;
		} else if (data.length > 0) {
			data = securityHandler.getStreamCipher().decrypt(objNum, genNum, data);
		}
	}

	/**
	 * Writes the dictionary with the Length of the data, then the data between "stream" and
	 * "endstream", encrypted when a handler is given.
	 */
	@Override
	public void write(PdfOutputWriter writer, EncryptionHandler securityHandler, int objNum, int genNum)
			throws IOException, PDFException {
		byte[] bytes = getRawData();
		// With objNum -1, no handler, or a stream marked not encrypted, the bytes go out
		// unchanged.
		if (securityHandler != null && objNum != -1 && isEncrypted()) {
			bytes = securityHandler.getStreamCipher().encrypt(objNum, genNum, bytes);
		}
		// Length is set from the bytes actually written, encrypted or not, and stays in the
		// dictionary after the call.
		put("Length", new PdfInteger(bytes.length));
		super.write(writer, securityHandler, objNum, genNum);
		writer.writeString("\nstream\n");
		writer.write(bytes, 0, bytes.length);
		writer.writeString("\nendstream");
	}

	/**
	 * The dictionary's entries, then a DATA element holding the data as stored, in hex.
	 */
	@Override
	public XmlElement toXml(String key) throws PDFException {
		XmlElement item = super.toXml(key);
		XmlElement data = new XmlElement("DATA");
		data.setAttribute("MODE", "RAW");
		data.setAttribute("ENCODING", "HEX");
		data.setText(new String(PDFString.encode(getRawData(), false, true)));
		item.addChild(data);
		return item;
	}

	/**
	 * Copies the dictionary and the data.
	 */
	@Override
	public PdfObject copy() {
		PDFStream copy = new PDFStream();
		copyEntriesTo(copy);
		try {
			// Reading the data here gives the copy its own bytes, so neither stream's later reads
			// depend on the other.
			copy.data = getRawData().clone();
		} catch (PDFException e) {
			// When reading fails the copy shares the unread source and the pending decryption, and
			// reads them on its own first access.
			copy.data = null;
			copy.source = source;
			copy.pendingHandler = pendingHandler;
			copy.pendingObjNum = pendingObjNum;
			copy.pendingGenNum = pendingGenNum;
		}
		return copy;
	}
}
