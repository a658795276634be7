/*
 * Collects cross-reference entries for the objects of a PDF being written and emits them as a
 * classic "xref" table or as a cross-reference stream object. Callers add entries through
 * addEntry, then call writeTable or writeXRefStream; both first sort the shared entries list in
 * place. The stream path computes byte widths from the current output position and writes the
 * stream object itself. The hybrid paths fill object-number gaps with chained free entries so
 * every number from 0 upward is covered.
 */
package com.solvalio.dither;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.io.ByteArrayBuffer;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.writer.ObjectWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class XRefTable {

	/**
	 * When false the table describes a whole file, so it starts with the object-0 free entry and
	 * the stream carries no Prev key.
	 */
	private boolean incremental;

	/**
	 * Both writers and buildFreeList rely on this being sorted so that consecutive object numbers
	 * sit next to each other.
	 */
	private Vector<XRefEntry> entries;

	public XRefTable(boolean incremental) {
		this.incremental = incremental;
		entries = new Vector<XRefEntry>();
		
		// A full table must start with object 0 as the head of the free list, using generation
		// 65535.
		if (!this.incremental) {
			entries.addElement(new FreeXRefEntry(0, 65535));
		}
	}

	public void addEntry(PDFReference ref, long offset) {
		entries.addElement(new XRefEntry(ref.getObjectNumber(), ref.getGeneration(), offset));
	}

	public void addEntry(int objectNumber, int genNumber, long offset) {
		entries.addElement(new XRefEntry(objectNumber, genNumber, offset));
	}

	public void addEntry(XRefEntry entry) {
		entries.addElement(entry);
	}
	
	/**
	 * Registers the stream through objectWriter first so its own object number is known for Size
	 * and for the final entry. offset is added to every recorded position, and the returned value
	 * is the stream object's own file position.
	 */
	public long writeXRefStream (ObjectWriter objectWriter, PdfOutputWriter out, long offset, long prevOffset, boolean isHybrid) throws IOException, PDFException {
		PDFStream xrefStr = new PDFStream(objectWriter.getDocument().getTrailer());
		PDFReference xrefRef = objectWriter.addObject(xrefStr);
		
		xrefStr.put("Type", new PdfName("XRef"));
		// Size is one past the stream's own object number, since that is taken last.
		xrefStr.put("Size", new PdfNumber(xrefRef.getObjectNumber() + 1));
		
		if (!incremental) {
			xrefStr.remove("Prev");
		} else {
			xrefStr.put("Prev", new PdfNumber(prevOffset));
		}
		
		Collections.sort(entries);
		
		// Runs of consecutive numbers become start/count pairs; e.g. entries 0,1,2,5,6 with stream
		// object 7 give Index [0 3 5 3], and with stream object 9 give [0 3 5 2 9 1].
		if (!isHybrid) {
			//Build index
			int firstObj = entries.get(0).getObjectNumber();
			int lastObj = firstObj;
			
			PdfArray index = new PdfArray();
			XRefEntry entry;
			for (int i = 1; i < entries.size(); i++) {
				entry = entries.get(i);
				if (entry.getObjectNumber() != lastObj + 1) {
					
					index.add(new PdfNumber(firstObj));
					index.add(new PdfNumber(lastObj - firstObj + 1));
					
					firstObj = entry.getObjectNumber();
				}
				
				lastObj = entry.getObjectNumber();
			}
			
			// The stream's own entry is written after all others, so it either extends the final
			// run or forms a one-object run.
			if (xrefRef.getObjectNumber() == lastObj + 1) {
				lastObj++;
				index.add(new PdfNumber(firstObj));
				index.add(new PdfNumber(lastObj - firstObj + 1));
			} else {
				index.add(new PdfNumber(firstObj));
				index.add(new PdfNumber(lastObj - firstObj + 1));
				
				index.add(new PdfNumber(xrefRef.getObjectNumber()));
				index.add(new PdfNumber(1));
			}
			
			xrefStr.put("Index", index);
		} else {
			// Without Index the stream covers objects 0 to Size-1, which is why the hybrid branch
			// below fills every gap with a free entry.
			xrefStr.remove("Index");
		}
		
		// The current position bounds every offset, since the stream comes after everything else;
		// e.g. 70000 needs 3 bytes.
		int w = byteWidth(out.getBytesWritten() + offset);

		PdfArray wArr = new PdfArray();
		wArr.add(new PdfNumber(1));
		wArr.add(new PdfNumber(w));
		wArr.add(new PdfNumber(1));
		xrefStr.put("W", wArr);
		
		ByteArrayBuffer stmData = new ByteArrayBuffer();
		
		// Gap filling mirrors buildFreeList, so each free entry's next-free field points at the
		// next gap number.
		if (isHybrid) {
			int lastObj = 0;
			FreeXRefEntry firstFree = new FreeXRefEntry(0, 65535);
			FreeXRefEntry lastFree = firstFree;
			Vector<XRefEntry> allEntries = new Vector<XRefEntry>();
			
			allEntries.add(firstFree);
			XRefEntry entry;
			FreeXRefEntry free;
			// A full table starts at 1 because its entry 0 is the object-0 free entry, which is
			// replaced by firstFree. An incremental table has no such entry and starts at 0.
			for (int i = incremental ? 0 : 1; i < entries.size();) {
				entry = entries.get(i);
				
				while (entry.getObjectNumber() > lastObj + 1) {
					free = new FreeXRefEntry(lastObj + 1, 0);
					
					allEntries.add(free);
					lastObj++;
					lastFree.setNextFree(lastObj);
					
					lastFree = free;
				}
				
				//We have an entry, we don't really care what it is, it should be used
				allEntries.add(entry);
				
				i++;
				lastObj = entry.getObjectNumber();
			}
			
			//Same for the new xref stream object
			while (xrefRef.getObjectNumber() > lastObj + 1) {
				free = new FreeXRefEntry(lastObj + 1, 0);
				
				allEntries.add(free);
				lastObj++;
			}
			
			for (int i = 0; i < allEntries.size(); i++) {
				entry = allEntries.get(i);
				
				// Type 0 stores the next free object number; type 2 stores the containing stream
				// and the index in it; type 1 stores the file position and generation.
				if (entry instanceof FreeXRefEntry) {
					stmData.write((byte)0);
					writeBytes(stmData, ((FreeXRefEntry)entry).getNextFree(), w);
					stmData.write((byte)0);
				} else if (entry instanceof ObjStreamXRefEntry) {
					stmData.write((byte)2);
					writeBytes(stmData, ((ObjStreamXRefEntry)entry).getStreamObjectNumber(), w);
					stmData.write((byte)((ObjStreamXRefEntry)entry).getIndexInStream());
				} else {
					stmData.write((byte)1);
					writeBytes(stmData, entry.getOffset() + offset, w);
					stmData.write((byte)entry.getGeneration());
				}
			}
		} else {
			for (int i = 0; i < entries.size(); i++) {
				XRefEntry entry = entries.get(i);
				
				//Type 0 for object number 0, type 1 for all others
				if (entry.getObjectNumber() == 0) {
					stmData.write((byte)0);
				} else {
					stmData.write((byte)1);
				}
				
				//Object offset in byte width
				writeBytes(stmData, entry.getOffset() + offset, w);
				
				//Generation number, always 0
				stmData.write((byte)0);
			}
		}
		
		//Xref stream is always in use
		stmData.write((byte)1);
		
		//Write entry for this object
		long xrefOffset = out.getBytesWritten() + offset;
		
		// The position was taken before the "obj" header is written, so it points at that header.
		writeBytes(stmData, xrefOffset, w);
		stmData.write((byte)0);
		
		xrefStr.setStreamData(stmData.toByteArray(), null);
		
		xrefStr.remove("DecodeParms");
		
		out.writeString(xrefRef.getObjectNumber() + " " + xrefRef.getGeneration() + " obj\n");
		xrefStr.write(out, null, xrefRef.getObjectNumber(), xrefRef.getGeneration());
		out.writeString("\nendobj\n");
		
		return xrefOffset;
	}
	
	/**
	 * Returns the smallest count of bytes from 1 to 8 whose range exceeds val; e.g. 65535 gives 2
	 * and 65536 gives 3.
	 */
	private int byteWidth(long val) {
		for (int i = 1; i < 8; i++) {
			if (val < Math.pow(256, i)) {
				return i;
			}
		}

		return 8;
	}

	/**
	 * Writes val big-endian in exactly width bytes; e.g. 0x012345 at width 3 gives 01 23 45, and
	 * any higher bytes are dropped.
	 */
	private void writeBytes(ByteArrayBuffer stmData, long val, int width) {
		int shift = 8 * (width - 1);
		
		for (int i = 0; i < width; i++) {
			stmData.write((byte)((val >> shift) & 255));
			shift-=8;
		}
	}
	
	/**
	 * Returns 0 when there are no entries.
	 */
	public int getMaxObjectNumber() {
		XRefEntry entry;
		
		int maxObjNum = 0;
		for (int i = 0; i < entries.size(); i++) {
			entry  = entries.get(i);
			maxObjNum = entry.getObjectNumber() > maxObjNum ? entry.getObjectNumber() : maxObjNum;
		}
		
		return maxObjNum;
	}
	
	public void writeTable(PdfOutputWriter out, long offset, boolean isHybrid) throws IOException {
		Collections.sort(entries);

		out.writeString("xref\n");

		// The hybrid table is one subsection from object 0 with gaps made free; otherwise each
		// consecutive run gets its own subsection.
		if (isHybrid) {
			writeSingleSection(out, offset);
		} else {
			writeSubsections(out, offset);
		}
	}
	
	/**
	 * Cuts the sorted list wherever numbers stop being consecutive; e.g. 0,1,2,5,6 gives headers
	 * "0 3" and "5 2".
	 */
	private void writeSubsections (PdfOutputWriter out, long offset) throws IOException {
		int startIndex = 0;

		XRefEntry prevEntry = entries.get(0);
		for (int i = 1; i < entries.size(); i++) {
			XRefEntry entry = entries.get(i);

			if (entry.getObjectNumber() != prevEntry.getObjectNumber() + 1) {
				writeSubsection(out, startIndex, i - 1, offset);
				startIndex = i;
			}

			prevEntry = entry;
		}

		writeSubsection(out, startIndex, entries.size() - 1, offset);
	}
	
	private void writeSingleSection (PdfOutputWriter out, long offset) throws IOException {
		buildFreeList();
		writeSubsection(out, 0, entries.size() - 1, offset);
	}
	
	private void writeEntries(PdfOutputWriter out, Vector<XRefEntry> e, int from, int to, long offset) throws IOException {
		XRefEntry xref;
		for (int i = from; i <= to; i++) {
			xref = e.get(i);

			out.writeString(xref.formatLine(offset));
		}
	}
	
	
	/**
	 * Create free xref entries for all untouched objects
	 */
	private void buildFreeList() {
		// Replaces entries with the gap-filled list, so later calls see the added free entries
		// too.
		List<XRefEntry> newEntries = new ArrayList<XRefEntry>();
		
		XRefEntry first = entries.get(0);
		Iterator<XRefEntry> iter = entries.iterator();
		FreeXRefEntry free = null;
		
		// A leading object-0 free entry is reused as the head rather than duplicated.
		if (first instanceof FreeXRefEntry && first.getObjectNumber() == 0) {
			free = (FreeXRefEntry) first;
			iter.next();
		}
				
		if (free == null) {
			free = new FreeXRefEntry (0, 65535);
		}
		
		newEntries.add(free);
		
		XRefEntry entry;
		int prevObjNum = 0;
		while (iter.hasNext()) {
			entry = iter.next ();

			free = addFreeEntries (free, entry.getObjectNumber(), prevObjNum, newEntries);
			
			prevObjNum = entry.getObjectNumber();
			
			newEntries.add(entry);
		}
		
		entries = new Vector<XRefEntry>(newEntries);
	}
	
	/**
	 * Appends a free entry for each number strictly between prevObjNum and objNum, linking each to
	 * the next; e.g. prev 2, obj 5 links the head to 3 and 3 to 4, returning 4 as the new tail.
	 */
	private FreeXRefEntry addFreeEntries (FreeXRefEntry firstFree, int objNum, int prevObjNum, List<XRefEntry> entries) {
		FreeXRefEntry free = firstFree;
		while (objNum > ++prevObjNum) {
			free.setNextFree (prevObjNum);
			free = new FreeXRefEntry (prevObjNum, 0);
			entries.add (free);
		}
		
		return free;
	}
	
	private void writeSubsection(PdfOutputWriter out, int fromIndex, int toIndex, long offset) throws IOException {
		XRefEntry entry = entries.get(fromIndex);
		int firstObjNum = entry.getObjectNumber();
		
		// A subsection header is the first object number followed by the entry count.
		out.writeString (firstObjNum + " " + (toIndex - fromIndex + 1) + "\n");
		writeEntries(out, entries, fromIndex, toIndex, offset);
	}
}
