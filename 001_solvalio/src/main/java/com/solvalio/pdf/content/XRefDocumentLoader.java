/*
 * Loads a PDF from a file, a stream or a byte array into memory and builds a table that maps each
 * object reference to an entry that either locates the object or holds it. Loading reads the
 * header version, finds the last startxref offset, then walks classic xref tables with trailer
 * dictionaries or cross-reference streams, following Prev links and remembering the offsets it has
 * visited so that a looping chain stops. If startxref or a trailer cannot be found, the whole file
 * is indexed instead. Once the table and trailer exist, the first file ID and any Encrypt
 * dictionary build the security handler that is passed to each entry when it resolves. Objects
 * added later get numbers above maxObjectNumber, and two families of recursive walkers bring
 * objects referenced from other documents into this one, rewriting those references through a
 * shared map.
 */
package com.solvalio.pdf.content;

import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.io.FileUtils;
import com.solvalio.pdf.objects.CopyableObject;
import com.solvalio.pdf.objects.PDFContainer;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.WrappedObject;
import com.solvalio.pdf.writer.ObjectWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

/**
 * The loader is its own ObjectWriter, so every reference it creates, and every object parsed
 * through it, names this loader as its document.
 */
public class XRefDocumentLoader implements ObjectWriter
{
	protected PdfDataSource source;
	/**
	 * Keyed by object number and generation. The classic-table reader and the stream-chain reader
	 * skip keys that are already present, so the section read first (the newest) wins over the
	 * older sections reached through Prev.
	 */
	protected Hashtable<PDFReference, ObjectEntry> xrefEntries = new Hashtable<PDFReference, ObjectEntry>();
	/**
	 * Maps an object stream number (an Integer) to the single ObjectStreamRef shared by all
	 * compressed entries stored in that stream. It is created on the first type-2 entry.
	 */
	protected Hashtable objectStreams;
	/**
	 * Holds the highest object number seen in any section. addIndirectObject increments it before
	 * use, so after a table covering objects 0 to 9 the first added object gets number 10.
	 */
	protected int maxObjectNumber = 0;

	protected PdfDictionary trailer;
	protected long xrefOffset;
	/**
	 * References of each cross-reference stream visited by readXrefStreamChain, newest first. It
	 * stays null when the file uses classic tables.
	 */
	protected Vector xrefStreamRefs;
	protected StandardSecurityHandler securityHandler;
	private int majorVersion = 1;
	private int minorVersion = 5;
	/**
	 * Offsets already followed; firstVisit adds to it, so a Prev chain that points back to an
	 * earlier section is read only once.
	 */
	private Set visitedXrefOffsets = new HashSet();
	protected static final int ENTRY_FREE = 0;
	protected static final int ENTRY_OFFSET = 1;
	protected static final int ENTRY_COMPRESSED = 2;
	/**
	 * Records how the table was read. ENTRY_OFFSET means a stream chain found through startxref or
	 * a stream located by the indexer. ENTRY_COMPRESSED means a rebuilt trailer that is, or points
	 * to, an XRef stream. ENTRY_FREE is left for classic tables.
	 */
	protected int xrefKind = ENTRY_FREE;

	/**
	 * Leaves all state unset, for subclasses that call load themselves.
	 */
	protected XRefDocumentLoader() {

	}	

	/**
	 * Each public constructor reads the entire input into memory first, so all parsing works on a
	 * random-access ByteArraySource.
	 */
	public XRefDocumentLoader(File file, IPassword pswdHandler) throws PDFException, IOException {
		byte fileData[] = FileUtils.readBytes(file);
		load(new ByteArraySource(fileData), pswdHandler);
	}

	public XRefDocumentLoader(InputStream in, IPassword pswdHandler) throws PDFException, IOException {
		byte fileData[] = FileUtils.readBytes(in);
		load(new ByteArraySource(fileData), pswdHandler);
	}

	public XRefDocumentLoader(byte fileData[], IPassword pswdHandler) throws PDFException, IOException {
		load(new ByteArraySource(fileData), pswdHandler);
	}
	
	/**
	 * The order matters: readCrossReferences sets trailer, which markIdStrings, getFileId and the
	 * Encrypt lookup all read. An empty source is rejected before any seek.
	 */
	protected void load(PdfDataSource source, IPassword pswdHandler) throws PDFException, IOException {
		this.source = source;

		if (this.source.length() == 0) {
			throw new PDFException("Zero length document.");
		}
		
		readHeaderVersion();
		
		readCrossReferences();
		
		markIdStrings();

		PDFString fileIdString = getFileId();
	
		// Create the security handler if the document is encrypted.
		PdfObject obj = trailer.lookup("Encrypt");
		// A handler is built only when the Encrypt value found is a dictionary and the first ID
		// element is a string. Otherwise securityHandler stays null.
		if (obj != null && fileIdString != null) {
			if (obj instanceof PdfDictionary) {
				PdfDictionary encryptDict = (PdfDictionary) obj;
				encryptDict.setEncrypted(false);
				securityHandler = new StandardSecurityHandler(encryptDict, pswdHandler, fileIdString.getBytes());
			}
		}

	}
	
	/**
	 * Scans the first 256 bytes for "%PDF-" and takes the characters at offsets 5 and 7 as single
	 * digits. For "%PDF-1.7", '1' is byte 49 and 49 - 48 = 1, giving version 1.7. Without the
	 * marker the defaults 1 and 5 remain.
	 */
	private void readHeaderVersion() throws IOException {
		byte[] buffer = new byte[256];
		
		source.seek(0);
		source.readInto(buffer, 0, buffer.length);
		
		// Bounding the loop with i + 7 keeps buffer[i+7] inside the 256-byte buffer.
		for (int i = 0; i + 7 < buffer.length; i++) {
			if (buffer[i] == '%' && buffer[i+1] == 'P' && buffer[i+2] == 'D' && buffer[i+3] == 'F' && buffer[i+4] == '-') {
				majorVersion = (buffer[i+5] & 0xFF) - 48;
				minorVersion = (buffer[i+7] & 0xFF) - 48;
				break;
			}
		}		
	}
	
	/**
	 * Locate and read the Cross-Reference table of the pdf file.
	 */
	private void readCrossReferences() throws IOException, PDFException {
		long offset;
		
		// Searching backward from the final byte finds the startxref nearest the end of the file,
		// which belongs to the newest update.
		long lastPos = source.length() - 1;
		long idx = source.findBytesBackward(lastPos, "startxref".getBytes());
		
		if (idx == -1) {
			rebuildCrossReferences();
			return;
		}
		
		// The offset token starts right after the keyword.
		offset = idx + "startxref".length();
		
		LinkedList tokens = new LinkedList();
		PdfInputStream inStram = source.openStream(offset);
		PdfObject offsetObj = PdfObjectParser.readToken(inStram, tokens);
		
		// The startxref value must be an integer
		if (!(offsetObj instanceof PdfInteger)) {
			throw new PDFException("Invalid XRef position");
		}
		
		// Read the XRef Offset
		xrefOffset = offsetObj.intValue();
		// Recording the first offset lets a Prev entry that points back at it be ignored.
		firstVisit(xrefOffset);
		
		// Open a stream at the beginning of the Xref table
		inStram = source.openStream((int) xrefOffset);
		
		// Read the first token. If it is an integer, then we are reading an Xref Stream.
		PdfObject token = PdfObjectParser.readToken(inStram, tokens);
		PdfObject objStramObj;
		// An "xref" keyword marks a classic table. An integer is expected to begin the "num gen
		// obj" header of a cross-reference stream.
		if (token.isKeyword("xref")) {
			readXrefSection(inStram,tokens);
		} else if (token instanceof PdfInteger) {
			int objNumber = token.intValue();
			
			objStramObj = PdfObjectParser.readToken(inStram, tokens);
			if (objStramObj instanceof PdfInteger) {
				int objGeneration = objStramObj.intValue();

				objStramObj = PdfObjectParser.readToken(inStram, tokens);
				if (objStramObj.isKeyword("obj")) {
					objStramObj = PdfObjectParser.parseObject(inStram, this);
					if (objStramObj != null && objStramObj instanceof PDFStream) {
						PdfObject typeObj = ((PdfDictionary) objStramObj).get("Type");
						
						if (typeObj != null && typeObj.isName("XRef")) {
							// For a stream chain, the stream's own dictionary serves as the
							// trailer.
							trailer = (PDFStream) objStramObj;
							xrefStreamRefs = new Vector();
							xrefStreamRefs.add(new PDFReference(this, objNumber, objGeneration));
							readXrefStreamChain((PDFStream) objStramObj);
							xrefKind = ENTRY_OFFSET;
							return;
						}
					}
				}
			}
		}
	
		// Reached when the offset held neither a parsed classic table nor an XRef stream. A
		// malformed classic table throws from readXrefSection instead of reaching this point.
		if (trailer == null) {
			rebuildCrossReferences();
		}

		if (trailer == null) {
			throw new PDFException("Unable to find PDF trailer.");
		}
	}

	/**
	 * Attempt to rebuild the Cross-Reference table by indexing all objects in the file.
	 * Throws an exception if no trailer dictionary can be found.
	 */
	private void rebuildCrossReferences() throws PDFException {
		try {
			// Clearing the visited offsets lets the rebuild follow Prev links that the failed pass
			// may already have recorded.
			visitedXrefOffsets.clear();
			XRefIndexer indexer = new XRefIndexer();
			source.seek(0);
			XRefData xrData = indexer.index(this,source);
		
			// The indexer's result replaces the table entirely. Its generation field becomes
			// maxObjectNumber and its offset becomes xrefOffset.
			xrefEntries = xrData.objectCache;
			this.maxObjectNumber = xrData.generation;
			xrefOffset = xrData.offset;
			applyIndexResult(xrData);
		
		} catch (IOException ioe) {
			throw new PDFException("Error indexing document: " + ioe.getMessage());
		}
	}
	
	/**
	 * Handles three cases. First, the indexer found no trailer dictionary but recorded a stream
	 * position in objectNumber. Second, the trailer is itself an XRef stream. Third, the trailer
	 * is classic, possibly with an XRefStm entry for a hybrid file.
	 */
	private void applyIndexResult(XRefData xrData) throws PDFException {
		
		if (xrData.trailer == null) {
			if (xrData.objectNumber != -1) {
				// Here xrData.objectNumber is used as a byte offset into the source, and it is
				// later stored as xrefOffset.
				PdfInputStream inStream = source.openStream((int) xrData.objectNumber);
					
				PdfObject xrefStream = PdfObjectParser.parseIndirectObject(inStream, this);
				if (xrefStream != null && xrefStream instanceof PDFStream) {
					PdfObject xrType = ((PDFStream) xrefStream).get("Type");
					if (xrType != null && xrType.isName("XRef")) {
						this.trailer = (PDFStream) xrefStream;
						loadXrefStream((PDFStream) xrefStream);
						this.xrefKind = ENTRY_OFFSET;
						xrefOffset = xrData.objectNumber;
						return;
					}
				}
			}

			throw new PDFException("Unable to find PDF trailer.");
		}
		
		this.trailer = xrData.trailer;
	
		PdfObject kind = trailer.get("Type");
		if(kind != null && kind.isName("XRef") && trailer instanceof PDFStream) {
			xrefKind = ENTRY_COMPRESSED;
			loadXrefStream((PDFStream) trailer);
			return;
		}

		// In a hybrid file, XRefStm gives the offset of a stream that lists compressed objects. A
		// failure while parsing it is only logged, and the rebuilt table stays in use.
		PdfObject xrefEntry = trailer.get("XRefStm");
		if (xrefEntry != null && xrefEntry instanceof PdfInteger) {
			try {
				PdfObject xrefStream = PdfObjectParser.parseIndirectObject(source.openStream(xrefEntry.intValue()), this);
				
				if (xrefStream != null && xrefStream instanceof PDFStream) {
					PdfObject xrType = ((PDFStream) xrefStream).get("Type");
					if (xrType != null && xrType.isName("XRef")) {
						xrefKind = ENTRY_COMPRESSED;
						loadXrefStream((PDFStream) xrefStream);
					}
				}
			} catch (PDFException e) {
				LicenseValidator.printStackTraceIfDebug(e);
			}
		}
	}
	
	/**
	 * Reads subsections made of a "first count" pair followed by count entries of three tokens
	 * each. For "5 3", objects 5, 6 and 7 are read and maxObjectNumber becomes at least 7. Free
	 * ("f") or malformed entries are skipped but still consume their three tokens, so the entries
	 * stay aligned.
	 */
	private void readXrefSection(PdfInputStream inStram, LinkedList tokens) throws PDFException {
		PdfObject token = PdfObjectParser.readToken(inStram, tokens);
		
		while (token instanceof PdfInteger) {
			int objNumber = token.intValue();
			
			token = PdfObjectParser.readToken(inStram, tokens);
			if (token instanceof PdfInteger) {
				int numObjects = token.intValue();
				
				maxObjectNumber = Math.max(maxObjectNumber, objNumber + (token.intValue() - 1));
				for (int i=0; i < numObjects; i++) {
					PdfObject offsetObj = PdfObjectParser.readToken(inStram, tokens);
					PdfObject genObj = PdfObjectParser.readToken(inStram, tokens);
					PdfObject statusObj = PdfObjectParser.readToken(inStram, tokens);

					// Only valid in-use entries are added
					if ((offsetObj instanceof PdfInteger) && (genObj instanceof PdfInteger) && statusObj.isKeyword("n")) {
						// Do not add the NULL entry
						if (objNumber + i == 0) {
							// Object 0 is the head of the free list and is never stored.
							continue;
						}
						
						// Earlier processed objects should not be overwritten
						PDFReference ref = new PDFReference(this, objNumber + i, genObj.intValue());
						// A key that is already present came from a section read earlier, which is
						// a newer one, because Prev leads from newer to older sections.
						if (xrefEntries.containsKey(ref)) {
							continue;
						}
	
						final SoftObjectRef objRef = new SoftObjectRef(offsetObj.intValue());
						xrefEntries.put(new PDFReference(this, objNumber + i, genObj.intValue()), objRef);
					}
				}
			}
			
			// The next token is either the start of another subsection or the "trailer" keyword.
			token = PdfObjectParser.readToken(inStram, tokens);
		}
		
		// At the end of reading a section, we should be at the trailer table
		if (token.isKeyword("trailer")) {
			// Create a trailer dictionary if one does not exist yet
			
			readXrefTrailer(inStram);
		} else {
			throw new PDFException("Invalid token at cross-reference table: " + token);
		}
	}	
	
	// Merge the trailer dictionary into the current trailer and follow the Prev entry
	// to older cross-reference sections.
	private void readXrefTrailer(PdfInputStream inStram) throws PDFException {
		// Prev is followed only when its target begins with the "xref" keyword. A Prev that points
		// at a stream is not read here. Each older section recurses back through readXrefSection.
		PdfObject xrefEntry = PdfObjectParser.parseObject(inStram, this);
		
		if (xrefEntry instanceof PdfDictionary) {
			PdfDictionary dict = (PdfDictionary) xrefEntry;
			
			trailer = mergeTrailers(trailer, dict);
			// If this xref dictionary points to older xref entries, read and merge them
			PdfObject prevObj = dict.getEntry("Prev");
			if (prevObj != null && prevObj instanceof PdfInteger && firstVisit(prevObj.intValue())) {
				inStram = source.openStream(prevObj.intValue());
				LinkedList tokens = new LinkedList();
				PdfObject start = PdfObjectParser.readToken(inStram, tokens);
				if (start.isKeyword("xref")) {
					readXrefSection(inStram, tokens);
				}
			}
		} else {
			throw new PDFException("Invalid token at cross-reference table: " + xrefEntry);
		}
	}
	
	/**
	 * The accumulated trailer comes from sections read first, which are the newer ones, so its
	 * values take precedence and only missing keys are copied in. If the newest trailer has Size
	 * 20 and an older one has Size 10 and Info, Size stays 20 and Info is added.
	 */
	private PdfDictionary mergeTrailers(PdfDictionary older, PdfDictionary newer) {
		if (older == null) {
			return newer;
		}
		
		Enumeration enumeration = newer.keys();
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			if (older.getEntry(key) == null) {
				older.put(key, newer.getEntry(key));
			}
		}
		
		return older;
	}

	/**
	 * Decodes a cross-reference stream using its W field widths and Index pairs, then recurses
	 * through Prev. With W [1 2 1], each entry is 4 bytes, and the bytes 01 00 0F 00 decode as
	 * type 1, offset 15, generation 0. At least three widths are required.
	 */
	private void readXrefStreamChain(PDFStream xstream) throws PDFException {
		PdfArray w = (PdfArray) xstream.get("W");
		int xrWidth[] = new int[w.size()];
		int totalWidth = 0;
		
		for (int i=0; i < xrWidth.length; i++) {
			xrWidth[i] = w.get(i).intValue();
			if (xrWidth[i] < 0) {
				throw new PDFException("Invalid cross-reference stream field widths");
			}
			totalWidth += xrWidth[i];
		}
		
		if (xrWidth.length < 3 || totalWidth <= 0) {
			throw new PDFException("Invalid cross-reference stream field widths");
		}
		
		PdfArray index = (PdfArray) xstream.get("Index");
		
		// If no Index Array exists, then create an array from [0, Size]
		if (index == null) {
			PdfObject size = xstream.get("Size");
			
			if (size == null || !(size instanceof PdfInteger)) {
				return;
			}
			
			index = new PdfArray();
			index.add(new PdfInteger(0));
			index.add(size);
		}

		byte[] content = xstream.getDecodedData();
		
		int contentIdx = 0;
		// The condition i + 1 < size ignores a trailing unpaired Index element.
		for (int i=0; i+1 < index.size(); i += 2) {
			int objNumber = index.get(i).intValue();
			int numEntries = index.get(i+1).intValue();

			maxObjectNumber = Math.max(maxObjectNumber, objNumber + numEntries - 1);
			
			for (int j=0; j < numEntries; j++) {
				// Decoded data that is too short ends the subsection without advancing contentIdx,
				// so later subsections fail the same check.
				if (!fitsEntry(content, contentIdx, xrWidth)) {
					break;
				}
				// Type 0 (free) and any other type are skipped, but the object number and position
				// still advance.
				int xrType = readBigEndianField(content,contentIdx,xrWidth[0]);
				int fieldIdx = contentIdx + xrWidth[0];

				// Type 1: object at a byte offset, type 2: object inside an object stream
				if (xrType == 1) {
					long offset = (long) readBigEndianField(content,fieldIdx,xrWidth[1]);
					int generation = readBigEndianField(content,fieldIdx + xrWidth[1],xrWidth[2]);
					
					PDFReference ref = new PDFReference(this, objNumber, generation); 
					if (!xrefEntries.containsKey(ref)) {
						xrefEntries.put(ref, new SoftObjectRef(offset));
					}
				} else if (xrType == 2) {
					// Compressed objects are keyed with generation 0.
					PDFReference ref = new PDFReference(this, objNumber, 0);
					// Only add to the cache if no other version of this object is defined
					if (!xrefEntries.containsKey(ref)) {
						// The second field is the containing object stream's number. The third
						// field is not read here.
						Integer objStmNumber = new Integer(readBigEndianField(content,fieldIdx,xrWidth[1]));
	
						// Share one object stream reference per object stream number
						if (objectStreams == null) {
							objectStreams = new Hashtable();
						}
	
						ObjectStreamRef objStmRef = (ObjectStreamRef) objectStreams.get(objStmNumber);
	
						if (objStmRef == null) {
							objStmRef = new ObjectStreamRef(objStmNumber, this);
	
							objectStreams.put(objStmNumber, objStmRef);
						}
	
						CompressedEntry compRef = new CompressedEntry(objStmRef, ref);
						
						xrefEntries.put(ref, compRef);
					}
				}
				
				objNumber += 1;
				contentIdx += totalWidth;
			}
		}
		
		// Only a Prev that leads to another XRef stream is followed. Each visited stream's
		// reference is appended to xrefStreamRefs before recursing.
		PdfObject prev = xstream.get("Prev");
		if (prev != null && prev instanceof PdfInteger && firstVisit(((PdfInteger) prev).intValue())) {
			int offset = ((PdfInteger) prev).intValue();
			PdfInputStream inStram = source.openStream(offset);
			LinkedList tokens = new LinkedList();
			PdfObject objNumObj = PdfObjectParser.readToken(inStram, tokens);
			PdfObject objStramObj;
			if (objNumObj instanceof PdfInteger) {
				int objNumber = objNumObj.intValue();
				
				objStramObj = PdfObjectParser.readToken(inStram, tokens);
				if (objStramObj instanceof PdfInteger) {
					int objGeneration = objStramObj.intValue();

					objStramObj = PdfObjectParser.readToken(inStram, tokens);
					if (objStramObj.isKeyword("obj")) {
						objStramObj = PdfObjectParser.parseObject(inStram, this);
						if (objStramObj != null && objStramObj instanceof PDFStream) {
							PdfObject typeObj = ((PdfDictionary) objStramObj).get("Type");
							if (typeObj != null && typeObj.isName("XRef")) {
								xrefStreamRefs.add(new PDFReference(this, objNumber, objGeneration));
								readXrefStreamChain((PDFStream) objStramObj);
								return;
							}
						}
					}
				}
			}
		}

	}
	
	/**
	 * Used on the rebuild path. Unlike readXrefStreamChain, it needs only two widths, reads only
	 * type-2 entries, and logs errors instead of throwing them. It also records a compressed entry
	 * only when the table already holds generation 0 of the containing object stream. That entry
	 * replaces any existing entry for the object.
	 */
	private void loadXrefStream(PDFStream xstream) {
		try {
			PdfArray w = (PdfArray) xstream.get("W");
			int xrWidth[] = new int[w.size()];
			int totalWidth = 0;

			for (int i = 0; i < xrWidth.length; i++) {
				xrWidth[i] = w.get(i).intValue();
				if (xrWidth[i] < 0) {
					throw new PDFException("Invalid cross-reference stream field widths");
				}
				totalWidth += xrWidth[i];
			}

			if (xrWidth.length < 2 || totalWidth <= 0) {
				throw new PDFException("Invalid cross-reference stream field widths");
			}

			PdfArray index = (PdfArray) xstream.get("Index");

			// If no Index Array exists, then create an array from [0, Size]
			if (index == null) {
				PdfObject sizeObj = xstream.get("Size");

				if (sizeObj == null || !(sizeObj instanceof PdfInteger)) {
					return;
				}

				index = new PdfArray();
				index.add(new PdfInteger(0));
				index.add(sizeObj);
			}

			byte[] content = xstream.getDecodedData();
			int contentIdx = 0;
			 
			for (int i = 0; i + 1 < index.size(); i += 2) {
				int objNumber = index.get(i).intValue();
				int numEntries = index.get(i + 1).intValue();

				// The object number and byte position advance on every entry, whatever its type.
				for (int j = 0; j < numEntries; j++, objNumber += 1, contentIdx += totalWidth) {
					if (!fitsEntry(content, contentIdx, xrWidth)) {
						break;
					}
					int xrType = readBigEndianField(content,contentIdx,xrWidth[0]);
					int fieldIdx = contentIdx + xrWidth[0];

					// Find object stream and update cache
					if (xrType == 2) {
						Integer objStmNumber = new Integer(readBigEndianField(content,fieldIdx,xrWidth[1]));

						// Share one object stream reference per object stream number
						if (objectStreams == null) {
							objectStreams = new Hashtable();
						}

						ObjectStreamRef objStmRef = (ObjectStreamRef) objectStreams.get(objStmNumber);

						if (objStmRef == null) {
							objStmRef = new ObjectStreamRef(objStmNumber, this);

							objectStreams.put(objStmNumber, objStmRef);
						}

						PDFReference objRef = new PDFReference(this, objStmNumber, 0);
						// If the object stream already exists in the cache, then we can update the parent reference
						if (xrefEntries.containsKey(objRef)) {
							objRef = new PDFReference(this, objNumber, 0);
							CompressedEntry compRef = new CompressedEntry(objStmRef, objRef);
							xrefEntries.put(objRef, compRef);
						}

						// Only type-2 entries raise maxObjectNumber here.
						maxObjectNumber = (objNumber > maxObjectNumber ? objNumber : maxObjectNumber);
					}
				}
			}

			PdfObject prev = xstream.get("Prev");
			if (prev != null && prev instanceof PdfInteger && firstVisit(((PdfInteger) prev).intValue())) {
				int offset = ((PdfInteger) prev).intValue();
				PdfObject prevStream = PdfObjectParser.parseIndirectObject(source.openStream(offset), this);
				if (prevStream != null && prevStream instanceof PDFStream) {
					PdfObject xrStrmObj = ((PdfDictionary) prevStream).get("Type");
					if (xrStrmObj != null && xrStrmObj.isName("XRef")) {
						loadXrefStream((PDFStream) prevStream);
						return;
					}
				}
			}
		} catch (PDFException e) {
			LicenseValidator.printStackTraceIfDebug(e);
		}
	}
	
	/**
	 * Summing into a long avoids int overflow for large widths. With content length 8 and widths
	 * [1,2,1], contentIdx 4 gives end 8, which fits, while contentIdx 8 gives 12, which does not.
	 */
	private boolean fitsEntry(byte content[], int contentIdx, int xrWidth[]) {
		long end = contentIdx;
		for (int k = 0; k < xrWidth.length; k++) {
			end += xrWidth[k];
		}
		return contentIdx >= 0 && end <= content.length;
	}
	
	/**
	 * Set.add returns false for an offset already present, which is how repeated Prev targets are
	 * refused.
	 */
	private boolean firstVisit(long offset) {
		return visitedXrefOffsets.add(new Long(offset));
	}
	
	/**
	 * Reads xrWidth bytes as an unsigned big-endian number. The bytes 01 02 with width 2 give 1 *
	 * 256 + 2 = 258, and width 0 gives 0.
	 */
	private int readBigEndianField(byte content[], int contentIdx, int xrWidth) {
		int val = 0;

		for (int j = 0; j < xrWidth; j++) {
			val = (val << 8) + (content[j + contentIdx] & 0xFF);
		}

		return val;
	}
	
	/**
	 * Each entry resolves itself with this loader and the security handler. References not in the
	 * table return null.
	 */
	public PdfObject getObject(PDFReference ref) throws PDFException {
		ObjectEntry entry = xrefEntries.get(ref);

		if (entry != null) {
			return entry.resolve(this, securityHandler, ref);
		}
	
		return null;
	}
	
	public PdfDictionary getTrailer() {
		return trailer;
	}
	
	/**
	 * New objects are stored in memory with generation 0. Containers are given their new reference
	 * so they know their own number.
	 */
	public PDFReference addIndirectObject(PdfObject pdfObject) {
		maxObjectNumber++;
		PDFReference pdfRef = new PDFReference(this, maxObjectNumber, 0);
		xrefEntries.put(pdfRef, new DirectObjectEntry(pdfObject));
		if (pdfObject instanceof PDFContainer) {
			((PDFContainer) pdfObject).setReference(pdfRef); 
		}
		return pdfRef;
	}

	/**
	 * Seeding refMap with the object itself means that a foreign reference whose target is this
	 * object maps to the new reference instead of being added a second time.
	 */
	public PDFReference makeIndirect(PdfObject pdfObject) throws PDFException {
		PDFReference pdfRef = addIndirectObject(pdfObject);
		Hashtable refMap = new Hashtable();
		refMap.put(pdfObject, pdfRef);
		
		if (pdfObject instanceof PDFContainer) {
			resolveReferences(pdfObject, refMap);
		}
		
		return pdfRef;
	}
	
	/**
	 * Objects that are neither dictionaries nor arrays are left unchanged.
	 */
	public void resolveReferences(PdfObject pdfObj, Hashtable refMap) throws PDFException {
		if (pdfObj instanceof PdfDictionary) {
			resolveDictRefs((PdfDictionary) pdfObj, refMap);
		} else if (pdfObj instanceof PdfArray) {
			resolveArrayRefs((PdfArray) pdfObj, refMap);
		} 
	}

	/**
	 * Objects from another document are copied in once each, keyed by the other document's object
	 * in refMap, so shared or cyclic references are not duplicated and that document stays as it
	 * was; references that resolve to nothing become null.
	 */
	private void resolveArrayRefs(PdfArray array, Hashtable refMap) throws PDFException {
		for (int i = 0; i < array.size(); i++) {
			PdfObject obj = array.getEntry(i);
			
			// If the object is an indirect object from another document, add it to this
			// document's xref table. Resolve inner references.
			if (obj instanceof PDFReference) {
				PDFReference pdfRef = (PDFReference) obj;
				
				// References that already belong to this document are kept as they are.
				if (pdfRef.getDocument() != this) {
					PdfObject target = pdfRef.getObject();

					if (target != null) {
						PDFReference newRef = (PDFReference) refMap.get(target);
						
						if (newRef == null) {
							// Copyable targets are copied; any other target is shared as the same
							// instance.
							PdfObject newObj = target instanceof CopyableObject ? ((CopyableObject) target).copy() : target;
							newRef = addIndirectObject(newObj);
							// The mapping is stored before recursing, so a cycle that leads back
							// to target finds newRef and stops.
							refMap.put(target, newRef);

							resolveReferences(newObj, refMap);
						}
						

						array.set(i, newRef);
					} else {
						// PDFNull keeps the array's length and the positions of the following
						// entries.
						array.set(i, new PDFNull());
					}
				}
			} else if (obj instanceof PDFContainer) {
				resolveReferences(obj, refMap);
			}
		}
	}
	
	/**
	 * Works the same way as resolveArrayRefs, except that a reference resolving to nothing removes
	 * its key instead of storing a null.
	 */
	private void resolveDictRefs(PdfDictionary dict, Hashtable refMap) throws PDFException {
		for (Enumeration e = dict.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			PdfObject obj = dict.getEntry(key);
			
			// If the object is an indirect object from another document, add it to this
			// document's xref table. Finally, set the new reference in place of the
			// old reference.
			if (obj instanceof PDFReference) {
				PDFReference pdfRef = (PDFReference) obj;
				
				if (pdfRef.getDocument() != this) {
					PdfObject target = pdfRef.getObject();

					if (target != null) {
						PDFReference newRef = (PDFReference) refMap.get(target);
						
						if (newRef == null) {
							PdfObject newObj = target instanceof CopyableObject ? ((CopyableObject) target).copy() : target;
							newRef = addIndirectObject(newObj);
							refMap.put(target, newRef);
							
							resolveReferences(newObj, refMap);
						}

						dict.put(key, newRef);
					} else {
						dict.remove(key);
					}
				}
			} else if (obj instanceof PDFContainer) {
				resolveReferences(obj, refMap);
			}
		}
	}

	@Override
	public XRefDocumentLoader getDocument() {
		return this;
	}

	@Override
	public PDFReference addObject(PdfObject obj) {
		return addIndirectObject(obj);
	}

	/**
	 * Replaces any entry for ref with an in-memory object. maxObjectNumber is left unchanged.
	 */
	public void setObject(PDFReference ref, PdfObject pdfObj) {
		xrefEntries.put(ref, new DirectObjectEntry(pdfObj));
	}
	
	public StandardSecurityHandler getSecurityHandler() {
		return securityHandler;
	}
	
	public PdfDataSource getSource() {
		return source;
	}

	/**
	 * The loader is the root of its object tree, so there is no parent to set or return.
	 */
	public void setParent(PDFContainer parent) {
		// This document has no parent
	}

	public PDFContainer getParent() {
		// This document has no parent
		return null;
		}

	public int getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(int majorVer) {
		this.majorVersion = majorVer;
	}

	public int getMinorVersion() {
		return minorVersion;
	}
	
	public void setMinorVersion(int minorversion) {
		this.minorVersion = minorversion;
	}
	
	/**
	 * Sets hex mode 1 on the first two ID strings when both entries exist. Lookup failures are
	 * ignored.
	 */
	private void markIdStrings() {
		try {
			PdfObject idObject = trailer.get("ID");
			if ((idObject == null) || (!(idObject instanceof PdfArray)))
				return;

			PdfArray idArray = (PdfArray) idObject;
			if (idArray.size() >= 2) {
				// The first item in the array
				PdfObject idString1 = idArray.get(0);
				if ((idString1 != null) && (idString1 instanceof PDFString))
					((PDFString) idString1).setHexMode(1);
				
				// The second item in the array
				PdfObject idString2 = idArray.get(1);
				if ((idString2 != null) && (idString2 instanceof PDFString))
					((PDFString) idString2).setHexMode(1);
			}
			
			if ((idArray.size() > 0) && (idArray.get(0) != null)) {
				PdfObject idObj = idArray.get(0);
				boolean idIsString = false;
				if (idObj instanceof PDFString)
					idIsString = true;
			}
		} catch (PDFException e) {
		}
	}
	
	/**
	 * Returns the first ID element only when it is a string, and null otherwise, including when
	 * the lookup fails. load passes its bytes to the security handler.
	 */
	public PDFString getFileId() {
		try {
			// Retrieve the ID trailer entry. If not present then return null
			PdfObject idObj = trailer.get("ID");
			if (idObj == null || !(idObj instanceof PdfArray)) {
				return null;
			}

			// The ID entry value must be an array. Otherwise, return null
			PdfArray tmp = (PdfArray) idObj;

			// Missing file ID
			if (tmp.size() <= 0 || tmp.get(0) == null)
				return null;

			// The first item must be a string
			return tmp.get(0) instanceof PDFString ? (PDFString) tmp.get(0) : null;
		} catch (PDFException e) {
		}
		
		return null;
	}
	
	/**
	 * Unlike makeIndirect, refMap here is keyed by the foreign PDFReference rather than by its
	 * target. Objects are added as they are, after unwrapping, without being copied. A null pdfRef
	 * is not recorded.
	 */
	public PDFReference addReference(PDFReference pdfRef, PdfObject pdfObj, Hashtable refMap) throws PDFException {
		
		if (pdfObj instanceof WrappedObject) {
			pdfObj = ((WrappedObject) pdfObj).unwrap();
		}
		
		PDFReference newRef = addIndirectObject(pdfObj);

		if (pdfRef != null) {
			refMap.put(pdfRef, newRef);
		}
		
		if (pdfObj instanceof PDFContainer) {
			resolveChildrenOf(pdfObj, refMap);
		}
		
		return newRef;
	}
	
	private void resolveChildrenOf(PdfObject parent, Hashtable refMap) throws PDFException {
		if (parent instanceof PdfDictionary) {
			resolveDictEntries((PdfDictionary) parent, refMap);
		} else if (parent instanceof PdfArray) {
			resolveArrayEntries((PdfArray) parent, refMap);
		} 
	}

	/**
	 * A wrapped container is replaced in place by its unwrapped object before recursing. The
	 * mapping is stored before recursing, so shared or cyclic references reuse one new reference.
	 */
	private void resolveDictEntries(PdfDictionary dict, Hashtable refMap) throws PDFException {
		for (Enumeration e = dict.keys(); e.hasMoreElements();) {
			String objKey = (String) e.nextElement();
			PdfObject obj = dict.getEntry(objKey);
			
			if (obj instanceof PDFReference) {
				PDFReference objRef = (PDFReference) obj;
				
				// Ignore if the object already exists in this document.
				if (objRef.getDocument() != this) {
					PDFReference newRef = (PDFReference) refMap.get(objRef);
					
					if (newRef == null) {
						PdfObject newObj = objRef.getObject();
						if (newObj != null) {
							if (newObj instanceof WrappedObject) {
								newObj = ((WrappedObject) newObj).unwrap();
							}

							newRef = addIndirectObject(newObj);
							refMap.put(objRef, newRef);
							dict.put(objKey, newRef);
							
							resolveChildrenOf(newObj, refMap);
						} else {
							dict.remove(objKey);
						}
					} else {
						dict.put(objKey, newRef);
					}
				}
			} else if (obj instanceof PDFContainer) {
				if (obj instanceof WrappedObject) {
					obj = ((WrappedObject) obj).unwrap();
					dict.put(objKey, obj);
				}

				resolveChildrenOf(obj, refMap);
			}
		}
	}

	/**
	 * Works the same way as resolveDictEntries, except that a reference resolving to nothing
	 * becomes PDFNull, so the indices stay stable.
	 */
	private void resolveArrayEntries(PdfArray array, Hashtable refMap) throws PDFException {
		for (int i = 0; i < array.size(); i++) {
			PdfObject obj = array.getEntry(i);
			
			if (obj instanceof PDFReference) {
				PDFReference objRef = (PDFReference) obj;
				
				// Ignore if the object is already defined for this Document
				if (objRef.getDocument() != this) {
					PDFReference newRef = (PDFReference) refMap.get(objRef);
					
					if (newRef == null) {
						PdfObject newObj = ((PDFReference) obj).getObject();
						if (newObj != null) {
							if (newObj instanceof WrappedObject) {
								newObj = ((WrappedObject) newObj).unwrap();
							}

							newRef = addIndirectObject(newObj);
							refMap.put(objRef, newRef);
							array.set(i, newRef);
							
							resolveChildrenOf(newObj, refMap);
						} else {
							array.set(i, new PDFNull());
						}
					} else {
						array.set(i, newRef);
					}
				}
			} else if (obj instanceof PDFContainer) {
				if (obj instanceof WrappedObject) {
					obj = ((WrappedObject) obj).unwrap();
					array.set(i, obj);
				}

				resolveChildrenOf(obj, refMap);
			}
		}
	}

}
