package com.solvalio.pdf.writer;

import com.solvalio.dither.ObjStreamXRefEntry;
import com.solvalio.dither.XRefTable;
import com.solvalio.graphics.signing.SignatureHandler;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.content.ByteArraySource;
import com.solvalio.pdf.content.DirectObjectEntry;
import com.solvalio.pdf.content.ObjectEntry;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.objects.CopyableObject;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectStream;
import com.solvalio.pdf.reader.PdfReader;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

public class PdfWriter extends PdfReader {
	protected StandardSecurityHandler securityHandler = null;

	private Hashtable<PDFReference, PdfObject> updatedObjects;
	private boolean forceRewrite;

	private static final byte[] binaryHeader = { (byte) 0x25, (byte) 0xe2, (byte) 0xe3, (byte) 0xcf, (byte) 0xd3, (byte) 0x0a };

	public PdfWriter(PDFSource source, IPassword pwdH) throws PDFException, IOException {
		super(source, pwdH);
		securityHandler = readerSecurityHandler;
	}

	@SuppressWarnings("unchecked")
	public PdfWriter(PdfArray id) {
		xrefEntries = new Hashtable();
		maxObjectNumber = 0;
		PdfDictionary cat = new PdfDictionary();
		cat.put("Type", new PdfName("Catalog"));
		PDFReference ref = addObject(cat);
		trailer = new PdfDictionary();
		trailer.put("Size", new PdfNumber(0));
		trailer.put("Root", ref);
		trailer.put("ID", id);
	}

	public void setForceRewrite(boolean force) {
		forceRewrite = force;
	}

	public void setWriteMode(int mode) {
		writeMode = mode;
	}

	public int getWriteMode() {
		return writeMode;
	}

	private void writeFullDocument(PdfOutputWriter os) throws IOException, PDFException {
		writeHeader(os);

		// remove the listed references from the object table
		if (removedRefs != null) {
			// Removed references are dropped before any object is written, so they get no xref
			// entry and their bodies are not emitted.
			for (int i = 0; i < removedRefs.size(); i++)
				xrefEntries.remove(removedRefs.get(i));
		}

		XRefTable xrefTable;
		// write objects into object streams when enabled, otherwise write
		// each object directly
		xrefTable = new XRefTable(false);
		if (useObjectStreams()) {
			// Object streams require a cross reference stream, so the mode is forced to 1 before
			// writing; writeCrossReference then takes the stream branch.
			writeMode = 1;
			writeObjectStreams(os, xrefTable);
		} else {
			// write objects without compression
			writeAllObjects(os, xrefTable);
		}

		// write the cross reference table
		writeCrossReference(xrefTable, os, false, 0L);
	}

	@SuppressWarnings("unchecked")
	protected void writeObjectStreams(PdfOutputWriter os, XRefTable xrefTable) throws IOException, PDFException {
		// get a list of all the objects in the PDF
		List<PDFReference> objs = new ArrayList<PDFReference>();
		objs.addAll(xrefEntries.keySet());

		// go through each object and start a new object stream when the count
		// reaches 100, writing the full one to the output stream. If obj can
		// not be stored in an object stream, write it normally

		PdfObjectStream objStream = new PdfObjectStream();
		PDFReference osRef = null;
		for (PDFReference ref : objs) {
			ObjectEntry menRef = xrefEntries.get(ref);

			// get the object, if the object stream gets too big or if
			// the object can not be compressed, write out the object stream
			PdfObject obj = menRef.resolve(this, readerSecurityHandler, ref);
			if (obj == null) {
				// Skip null objects.
			} else if (obj instanceof PDFStream) {
				// Do not compress streams. Write them separately.
				writeStreamObject((PDFStream) obj, os, xrefTable, ref);
			} else if (canCompress(ref, obj)) {
				// A stream is flushed before adding the 101st object, so each object stream holds
				// at most 100 objects. osRef is cleared so the next compressible object allocates
				// a fresh stream reference.
				if (objStream.getObjectCount() >= 100) {
					// Finalize the last object stream and write it to disk
					objStream.finish();
					writeObject(osRef, objStream, os, xrefTable);

					// Start a new object stream
					objStream = new PdfObjectStream();
					osRef = null;
				}

				// Add to the object stream and update the XREF table so that
				// this object will know how to find the object stream that it
				// is in
				objStream.add(ref, obj);

				if (osRef == null) {
					// The stream's own reference is allocated lazily on the first object it
					// receives, so an empty stream never takes an object number. addObject also
					// records it as updated.
					osRef = addObject(objStream);
				}

				// The entry records the object's index inside the stream, which is the count minus
				// one because the object was just added; the first object in a stream gets index
				// 0.
				xrefTable.addEntry(new ObjStreamXRefEntry(ref.getObjectNumber(), osRef.getObjectNumber(), objStream.getObjectCount() - 1));
			} else {
				// this object could not be put into an object stream,
				// write it out normally
				writeObject(ref, obj, os, xrefTable);
			}
		}

		// take care of any left over objects
		if (objStream.getObjectCount() > 0) {
			objStream.finish();
			// Only written when objects remain, so osRef is never null here; a document with no
			// compressible objects writes no object stream.
			writeObject(osRef, objStream, os, xrefTable);
		}
	}

	protected void writeStreamObject(PDFStream stream, PdfOutputWriter os, XRefTable xrefTable, PDFReference ref) throws IOException, PDFException {
		writeObject(ref, stream, os, xrefTable);
	}

	protected boolean canCompress(PDFReference ref, PdfObject obj) {
		// make sure the gen num is 0
		if (ref.getGenerationNumber() != 0)
			return false;

		// Do not compress the encryption dictionary, catalog, or numbers, and
		// when linearizing also leave the linearization dictionary and pages
		// uncompressed
		if (isEncryptDict(obj) || isCatalog(obj) || obj instanceof PdfNumber || (isLinearizing() && (isCatalog(obj) || isLinearizedDict(obj) || isPage(obj)))) {
			return false;
		}

		return true;
	}

	private boolean isEncryptDict(PdfObject obj) {
		return obj instanceof PdfDictionary && getSecurityHandler() != null
				&& ((PdfDictionary) obj).isSame((PdfObject) getSecurityHandler().getEncryptDictionary());
	}

	private boolean isLinearizedDict(PdfObject obj) {
		try {
			return obj instanceof PdfDictionary && ((PdfDictionary) obj).get("Linearized") != null;
		} catch (PDFException e) {
			DebugLog.logException(e);
			return false;
		}
	}

	private boolean isPage(PdfObject obj) {
		return hasNameEntry(obj, "Type", "Page");
	}

	private boolean isCatalog(PdfObject obj) {
		return hasNameEntry(obj, "Type", "Catalog");
	}

	private boolean hasNameEntry(PdfObject obj, String key, String entryValue) {
		if (obj instanceof PdfDictionary) {
			try {
				PdfObject val = ((PdfDictionary) obj).get(key);
				if (val == null)
					return false;
				return entryValue.equals(val.getValue());
			} catch (PDFException e) {
				DebugLog.logException(e);
			}
		}

		return false;
	}

	/**
	 * Write the contents of the document. The source is copied unchanged
	 * when nothing was updated, otherwise a new pdf file is constructed.
	 * 
	 * @param os
	 *            Output stream
	 * @throws IOException
	 * @throws PDFException
	 */
	public void write(OutputStream os) throws IOException, PDFException {
		if (xrefEntries == null || xrefEntries.size() == 0)
			throw new PDFException("Empty PDF document.");

		// Copy the source when there are no updates and no rewrite is forced.
		if ((updatedObjects == null || updatedObjects.size() == 0) && content != null && !forceRewrite) {
			content.writeTo(os);
		} else {
			setLinearizing(false);
			// The force flag is one shot: a second write with no new updates copies the source
			// again.
			forceRewrite = false;
			// Renumber any duplicate references
			renumberDuplicates();
			// write the full document
			writeFullDocument(new PdfOutputWriter(os));
		}
	}

	protected void writeHeader(PdfOutputWriter os) throws IOException {
		// write header info
		os.write(header);
		os.write((getMajorVersion() + "." + getMinorVersion() + "\n").getBytes("US-ASCII"));
		os.write(binaryHeader);
	}

	/**
	 * Write the source contents followed by the updated objects as an
	 * incremental update.
	 * 
	 * @param os
	 *            Output stream.
	 * @throws IOException
	 * @throws PDFException
	 */
	public void writeIncremental(OutputStream os) throws IOException, PDFException {
		if (content == null && updatedObjects == null && xrefEntries == null) {
			throw new PDFException("Empty PDF document.");
		}

		if (content != null)
			content.writeTo(os);
		if (updatedObjects != null && updatedObjects.size() > 0)
			writeAppended(new PdfOutputWriter(os));
	}

	public void writeSigned(SignatureHandler signHandler) throws PDFException, IOException {
		if (content == null && updatedObjects == null) {
			throw new PDFException("Empty PDF document.");
		}

		if (updatedObjects == null || updatedObjects.size() == 0)
			return;

		long offset = 0;
		SignatureHandler si = null;
		String ptype = null;

		// A changed security handler means every object must be re-encrypted, so the whole
		// document is rewritten and signing starts at offset 0. Afterwards the reader handler is
		// aligned so later calls take the incremental branch.
		if (securityHandler != readerSecurityHandler) {
			// Special case when the security handler changed.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			write(bos);
			content = new ByteArraySource(bos.toByteArray());

			if (signHandler != null) {
				si = signHandler;
				// The SubFilter entry must be present and a PdfName, otherwise this cast or
				// toString fails. Only the CAdES subfilter selects the PAdES format; everything
				// else is signed as PKCS#7.
				ptype = ((PdfName) si.getEntry("SubFilter")).toString();
				if (ptype.equalsIgnoreCase("ETSI.CAdES.detached"))
					si.fillSignature(0, content, SigningInformation.FORMAT_PADES);
				else
					si.fillSignature(0, content, SigningInformation.FORMAT_PKCS7);
			}

			readerSecurityHandler = securityHandler;

		} else {
			// Use an updated version
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			// Create the new content, containing only the updates.
			PdfOutputWriter pstream = new PdfOutputWriter(stream);
			writeAppended(pstream);
			byte[] b = stream.toByteArray();

			// Load it in the reader and sign it.
			if (content == null) {
				content = new ByteArraySource(b);
			} else {
				// The signed range starts where the original content ends, so the signer sees only
				// the appended revision's position within the combined bytes.
				offset = content.length();
				content.writeAt(b, content.length());
			}

			// Sign it
			if (signHandler != null) {
				si = signHandler;
				ptype = ((PdfName) si.getEntry("SubFilter")).toString();
				if (ptype.equalsIgnoreCase("ETSI.CAdES.detached"))
					si.fillSignature(offset, content, SigningInformation.FORMAT_PADES);
				else
					si.fillSignature(offset, content, SigningInformation.FORMAT_PKCS7);
			}
		}

		// Clearing updates makes a later write copy the signed content unchanged rather than
		// rebuilding it and breaking the signature.
		updatedObjects = null;
	}

	private void writeAllObjects(PdfOutputWriter os, XRefTable xrefTable) throws IOException, PDFException {
		Enumeration e = xrefEntries.keys();
		while (e.hasMoreElements()) {
			PDFReference ref = (PDFReference) e.nextElement();
			ObjectEntry menRef = xrefEntries.get(ref);
			PdfObject obj = menRef.resolve(this, readerSecurityHandler, ref);
			if (obj != null) {
				writeObject(ref, obj, os, xrefTable);
			}
		}
	}

	private void writeUpdatedObjects(PdfOutputWriter os, XRefTable xrefTable) throws IOException, PDFException {
		Enumeration e = updatedObjects.keys();
		while (e.hasMoreElements()) {
			PDFReference ref = (PDFReference) e.nextElement();
			writeObject(ref, updatedObjects.get(ref), os, xrefTable);
		}
	}

	protected void writeObject(PDFReference ref, PdfObject obj, PdfOutputWriter os, XRefTable xrefTable) throws IOException, PDFException {
		// add this object and its position to the XREF table
		xrefTable.addEntry(ref, os.getBytesWritten());

		// write out the object
		os.writeString(ref.getObjectNumber() + " " + ref.getGenerationNumber() + " obj\n");
		// The object number and generation are passed so the security handler can derive the
		// per-object key when encrypting strings and streams.
		obj.write(os, securityHandler, ref.getObjectNumber(), ref.getGenerationNumber());
		os.writeString("\nendobj\n");
	}

	/**
	 * Rebuild the object table so that it only holds the objects reachable
	 * from the trailer. This can be used to reduce the data to only the
	 * accessible parts.
	 * 
	 * @throws PDFException
	 */
	public void rebuildObjectTable() throws PDFException {
		Hashtable<PDFReference, ObjectEntry> reachable = new Hashtable<PDFReference, ObjectEntry>();

		// Build set of accessible objects.
		collectReachable(reachable, trailer);

		// The new table holds only objects reachable from the trailer, each as a resolved direct
		// entry, so content is cleared: there is no longer a source to copy or append to.
		xrefEntries = reachable;
		updatedObjects = null;
		content = null;
	}

	private void collectReachable(Hashtable<PDFReference, ObjectEntry> reachable, PdfDictionary trailer) throws PDFException {
		Stack<PdfObject> stack = new Stack<PdfObject>();
		stack.push(trailer);
		PdfArray a;
		while (!stack.isEmpty()) {
			PdfObject cur = stack.pop();
			if (cur instanceof PdfDictionary) {
				PdfDictionary dict = (PdfDictionary) cur;
				Enumeration<PdfObject> objs = dict.elements();
				while (objs.hasMoreElements()) {
					stack.push(objs.nextElement());
				}
			} else if (cur instanceof PdfArray) {
				a = ((PdfArray) cur);
				for (int i = 0; i < a.size(); i++) {
					stack.push(a.getEntry(i));
				}
			} else if (cur instanceof PDFReference) {
				// Checking the new table before resolving stops reference cycles, such as a page
				// pointing back to its parent, from looping forever.
				if (!reachable.containsKey(cur)) {
					ObjectEntry entry = xrefEntries.get(cur);
					if (entry != null) {
						PdfObject objCopy = entry.resolve(this, readerSecurityHandler, (PDFReference) cur);
						// Entries that are not already direct are replaced by the resolved object
						// so the table no longer depends on the source bytes.
						if (!(entry instanceof DirectObjectEntry)) {
							entry = new DirectObjectEntry(objCopy);
						}
						reachable.put((PDFReference) cur, entry);
						stack.push(objCopy);
					}
				}
			}
		}
	}

	private void writeAppended(PdfOutputWriter os) throws PDFException {
		try {
			PdfOutputWriter pos = null;
			if (content == null) {
				pos = os;
				// Without source content there is nothing to append to, so a complete document is
				// written instead.
				writeFullDocument(pos);
				return;
			}

			XRefTable xrefTable = new XRefTable(true);
			pos = os;

			// save any updated objects
			writeUpdatedObjects(pos, xrefTable);

			// write the xref table
			writeCrossReference(xrefTable, pos, true, content.length());

		} catch (IOException e) {
			DebugLog.logException(e);
			throw new PDFException("Error creating new content: " + e.getMessage());
		}
	}

	private static void copyEntry(PdfDictionary dest, PdfDictionary src, String key) {
		PdfObject val = src.getEntry(key);
		if (val != null) {
			// Put a copy of copyable entries
			if (val instanceof CopyableObject) {
				dest.put(key, ((CopyableObject) val).copy());
			} else {
				dest.put(key, val);
			}
		}
	}

	protected void writeCrossReference(XRefTable xrefTable, PdfOutputWriter os, boolean incremental, long offsetDiff) throws IOException, PDFException {
		long xrefOffset = lastXRefOffset;

		// in mode 1 write out a cross reference stream
		if (writeMode == 1) {
			// For an incremental update the previous xref offset is passed as the Prev link; a
			// full rewrite passes 0.
			xrefOffset = xrefTable.writeXRefStream(this, os, offsetDiff, incremental ? lastXRefOffset : 0L, !incremental);
		} else if (writeMode == 0 || writeMode == 2) {
			// write a cross reference table and trailer

			// fix the trailer dictionary.
			if (trailer instanceof PDFStream) {
				PdfDictionary newTrailer = new PdfDictionary();
				copyEntry(newTrailer, trailer, "Size");
				copyEntry(newTrailer, trailer, "Prev");
				copyEntry(newTrailer, trailer, "Root");
				copyEntry(newTrailer, trailer, "Encrypt");
				copyEntry(newTrailer, trailer, "Info");
				copyEntry(newTrailer, trailer, "ID");
				trailer = newTrailer;
			}

			// Get the max obj number from the updated objects, or the original
			// PDF file.
			int maxRef = xrefTable.getMaxObjectNumber();
			// Size is one past the highest object number; with a maximum of 41 the trailer gets
			// Size 42.
			maxRef++;

			PdfNumber sizeNum;
			if (incremental) {
				// An incremental Size never shrinks below the previous revision's, since the old
				// objects are still valid.
				sizeNum = new PdfNumber(Math.max(trailer.get("Size").intValue(), maxRef));
				// Set the Prev to the offset of the previous cross reference.
				trailer.put("Prev", new PdfNumber(lastXRefOffset));
			} else {
				sizeNum = new PdfNumber(maxRef);
				// A full rewrite has a single xref section, so any Prev link from the source is
				// dropped.
				trailer.remove("Prev");
			}
			trailer.put("Size", sizeNum);
			xrefOffset = os.getBytesWritten() + offsetDiff;

			xrefTable.writeTable(os, offsetDiff, !incremental);
			os.writeString("trailer\n");
			// The trailer is written with no security handler, since trailer strings such as the
			// ID are not encrypted.
			trailer.write(os, null, -1, -1);
			os.writeString("\n");
		}

		os.writeString("startxref" + "\n" + xrefOffset + "\n");
		os.writeString("%%EOF\n");
		os.flush();
	}

	private void trackUpdate(PDFReference ref, PdfObject obj) {
		if (updatedObjects == null)
			updatedObjects = new Hashtable<PDFReference, PdfObject>();
		updatedObjects.put(ref, obj);
	}

	@Override
	public void setObject(PDFReference ref, PdfObject obj) {
		super.setObject(ref, obj);
		trackUpdate(ref, obj);
	}

	@Override
	public PDFReference addObject(PdfObject obj) {
		PDFReference ref = super.addObject(obj);
		trackUpdate(ref, obj);
		return ref;
	}

	/**
	 * Encrypt the PDF with a new user and owner password.
	 */
	public void encrypt(String userPwd, String ownerPwd, PDFPermissions perms, byte[] pFilePermissions, int nFilePasswordLength) throws PDFException {
		this.securityHandler = new StandardSecurityHandler(ownerPwd, userPwd, perms, pFilePermissions, nFilePasswordLength);

		// Make sure the encryption dictionary is registered
		registerEncryptDict();
	}

	/**
	 * Encrypt the PDF with a new security handler built on the current one.
	 */
	public void encryptUsingHandler(String userPwd, String ownerPwd, PDFPermissions perms, byte[] pFilePermissions, int nFilePasswordLength) throws PDFException {
		// The new handler keeps the owner password of the current one, which must accept ownerPwd.
		getSecurityHandler().checkPermissionsPassword(ownerPwd);
		securityHandler = new StandardSecurityHandler(ownerPwd, userPwd, perms, pFilePermissions, nFilePasswordLength);

		// Make sure the encryption dictionary is registered
		registerEncryptDict();
	}

	/**
	 * Create or modify the Encryption dictionary to correctly reflect any
	 * changes to the PDF's encryption.
	 */
	private void registerEncryptDict() {
		PdfObject o = trailer.getEntry("Encrypt");
		// An existing encryption dictionary is replaced under its reference so the trailer link
		// stays valid; the entry is also marked updated so an incremental write includes it.
		if (o != null && o instanceof PDFReference) {
			// Modify current Encryption dictionary
			PdfDictionary encDict = securityHandler.getEncryptDictionary();
			xrefEntries.put((PDFReference) o, new DirectObjectEntry(encDict));

			if (updatedObjects == null)
				updatedObjects = new Hashtable<PDFReference, PdfObject>();
			updatedObjects.put((PDFReference) o, encDict);
		} else {
			// No Encryption dictionary existed, so create a new one.
			PDFReference r = addObject(securityHandler.getEncryptDictionary());
			trailer.put("Encrypt", r);
		}
	}

	public void removeEncryption() {
		securityHandler = null;

		PdfObject o = trailer.getEntry("Encrypt");
		if (o != null && o instanceof PDFReference) {
			// Both the object and its pending update are removed so neither write path emits the
			// old dictionary.
			xrefEntries.remove(o);
			if (updatedObjects != null)
				updatedObjects.remove(o);
		}
		trailer.remove("Encrypt");
	}

	@Override
	public StandardSecurityHandler getSecurityHandler() {
		return securityHandler;
	}

	private HashSet<PDFReference> findDuplicateRefs() {
		HashSet<Integer> seen = new HashSet<Integer>();
		HashSet<PDFReference> duplicates = new HashSet<PDFReference>();
		PDFReference ref;
		Enumeration<PDFReference> keys = xrefEntries.keys();
		while (keys.hasMoreElements()) {
			ref = keys.nextElement();
			// Entries are grouped by object number only, so two references that differ only in
			// generation count as duplicates; the first one enumerated is kept.
			Integer key = new Integer(ref.getObjectNumber());
			if (seen.contains(key)) {
				duplicates.add(ref);
			}
			seen.add(key);
		}

		return duplicates;
	}

	private void renumberDuplicates() throws PDFException {
		if (findDuplicateRefs().size() > 0) {
			// The rebuild first drops unreachable entries, so only live duplicates are renumbered;
			// it also clears content, forcing a full write.
			rebuildObjectTable();
			HashSet<PDFReference> duplicates = findDuplicateRefs();
			if (duplicates.size() > 0) {
				for (PDFReference orig : duplicates) {
					// The base addObject is used so the new number is not recorded as an update;
					// updates are cleared afterwards anyway.
					PDFReference origNew = super.addObject(getObject(orig));

					//  Remove the original reference in the object table
					xrefEntries.remove(orig);

					//  Replace all references to the original in the trailer
					replaceReference(orig, origNew, trailer);

					//  Replace all references to the original in the object table
					Enumeration objs = xrefEntries.keys();
					while (objs.hasMoreElements()) {
						replaceReference(orig, origNew, getObject((PDFReference) objs.nextElement()));
					}

				}
			}
			updatedObjects = null;
		}
	}

	private void replaceReference(PDFReference oldRef, PDFReference newRef, PdfObject obj) {
		if (obj instanceof PdfDictionary) {
			replaceReferenceInDict(oldRef, newRef, (PdfDictionary) obj);
		} else if (obj instanceof PdfArray) {
			replaceReferenceInArray(oldRef, newRef, (PdfArray) obj);
		}
	}

	private void replaceReferenceInDict(PDFReference oldRef, PDFReference newRef, PdfDictionary dict) {
		Enumeration entries = dict.keys();
		while (entries.hasMoreElements()) {
			String key = (String) entries.nextElement();
			PdfObject obj = dict.getEntry(key);
			// Only exact matches including generation are replaced, so the kept entry with the
			// same object number keeps its references.
			if (obj instanceof PDFReference && oldRef.equals(obj)) {
				dict.put(key, newRef);
			} else {
				replaceReference(oldRef, newRef, obj);
			}
		}
	}

	private void replaceReferenceInArray(PDFReference oldRef, PDFReference newRef, PdfArray ary) {
		for (int i = 0; i < ary.size(); ++i) {
			PdfObject obj = ary.getEntry(i);
			if (obj instanceof PDFReference && oldRef.equals(obj)) {
				ary.set(i, newRef);
			} else {
				replaceReference(oldRef, newRef, obj);
			}
		}
	}
}
