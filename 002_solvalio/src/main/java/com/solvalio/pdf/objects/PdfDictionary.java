/*
 * Maps names to PDF objects in insertion order and is the base of PDFStream. Besides reading,
 * writing, decrypting and XML output, it tracks which document it belongs to, either through its
 * own reference or through the dictionary it was last put into (holder), so that put, putIndirect
 * and putReference can add objects to that document; values put before the dictionary joins a
 * document are remembered and made indirect when setReference is called. merge, copyFrom and
 * collectReferences support moving objects between documents by way of a table from old references
 * to new.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.encryption.EncryptionHandler;
import com.solvalio.pdf.util.TypeMismatchException;
import com.solvalio.pdf.writer.ObjectWriter;
import com.solvalio.xml.XmlElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A PDF dictionary, keyed by names held without their slash, in the order the keys were put.
 * get resolves indirect references to the objects they point at; getEntry returns the value as
 * stored.
 */
public class PdfDictionary extends PdfObject implements PDFContainer, CopyableObject {
	/**
	 * Keeps insertion order, which write and toXml follow.
	 */
	protected Map<String, PdfObject> entries = new LinkedHashMap<String, PdfObject>();
	/**
	 * Set when the dictionary is stored as an indirect object; getObjectWriter prefers it over the
	 * holder chain.
	 */
	private PDFReference reference;

	/**
	 * False for a dictionary whose strings are stored in clear even in an encrypted file (the
	 * Encrypt dictionary itself).
	 */
	private boolean encrypted = true;

	/**
	 * The keys whose objects become indirect objects of the document this dictionary joins (see
	 * putIndirect); null when there are none.
	 */
	private java.util.LinkedHashSet<String> pendingIndirect;

	/**
	 * The dictionary this one was last put in as a direct object, whose document it belongs to;
	 * null when it was put in none.
	 */
	private PdfDictionary holder;

	public PdfDictionary() {
	}

	/**
	 * A dictionary holding the entries of dict (the values themselves are shared).
	 */
	public PdfDictionary(PdfDictionary dict) {
		// A null dict gives an empty dictionary. The reference, holder and pending keys are not
		// taken over, so the new dictionary belongs to no document until it is put somewhere.
		if (dict != null) {
			entries.putAll(dict.entries);
			encrypted = dict.encrypted;
		}
	}

	/**
	 * Stores value under key; a null value removes the key. A stream that is no indirect object
	 * yet becomes one of the document this dictionary is stored in (now, or as it joins one), as a
	 * stream can only be written as an indirect object.
	 */
	public void put(String key, PdfObject value) {
		if (value == null) {
			entries.remove(key);
		} else if (value instanceof PDFStream && ((PDFStream) value).getReference() == null && value != this) {
			ObjectWriter writer = getObjectWriter();
			entries.put(key, writer != null ? writer.addObject(value) : value);
			// With no document yet, the stream stays inline and its key is queued for
			// storeIndirect.
			if (writer == null) {
				if (pendingIndirect == null)
					pendingIndirect = new java.util.LinkedHashSet<String>();
				pendingIndirect.add(key);
			}
		} else {
			entries.put(key, value);
			// Recording the holder lets a direct sub-dictionary find the document later; arrays
			// record no holder, so a dictionary inside an array finds none this way.
			if (value instanceof PdfDictionary && value != this)
				((PdfDictionary) value).holder = this;
		}
	}

	public void set(String key, PdfObject value) {
		put(key, value);
	}

	public PdfObject remove(String key) {
		return entries.remove(key);
	}

	public boolean containsKey(String key) {
		return entries.containsKey(key);
	}

	public int size() {
		return entries.size();
	}

	/**
	 * The keys at the time of the call, so entries may be put or removed while enumerating.
	 */
	public Enumeration<String> keys() {
		return Collections.enumeration(new ArrayList<String>(entries.keySet()));
	}

	/**
	 * The values as stored (references not resolved), in the order of keys().
	 */
	public Enumeration<PdfObject> elements() {
		return Collections.enumeration(new ArrayList<PdfObject>(entries.values()));
	}

	public PdfObject getEntry(String key) {
		return entries.get(key);
	}

	/**
	 * The value of key, with a reference resolved to its object; null when the key is missing or
	 * the reference points at no object.
	 */
	public PdfObject get(String key) throws PDFException {
		PdfObject obj = entries.get(key);
		if (obj instanceof PDFReference) {
			return ((PDFReference) obj).getObject();
		}
		return obj;
	}

	public PdfObject lookup(String key) throws PDFException {
		return get(key);
	}

	public PdfObject getObject(String key) throws PDFException {
		return get(key);
	}

	public PdfObject getValue(String key) throws PDFException {
		return get(key);
	}

	public PdfObject getResolved(String key) throws PDFException {
		return get(key);
	}

	/**
	 * The value of key resolved like get, or null when it is missing or null.
	 *
	 * @throws TypeMismatchException when the value is not of the given type.
	 */
	public <T extends PdfObject> T getTyped(String key, Class<T> type) throws PDFException, TypeMismatchException {
		PdfObject obj = get(key);
		// A PDF null counts as missing, so /Key null gives null rather than a type error.
		if (obj == null || obj instanceof PDFNull) {
			return null;
		}
		if (!type.isInstance(obj)) {
			// Example: getTyped("Kids", PdfArray.class) on /Kids 5 0 R resolving to a dictionary
			// throws "/Kids is not a PdfArray".
			throw new TypeMismatchException("/" + key + " is not a " + type.getSimpleName());
		}
		return type.cast(obj);
	}

	/**
	 * The value of key as text (a string's text, a name's name), null when the key is missing.
	 */
	public String getString(String key) throws PDFException {
		PdfObject obj = get(key);
		return obj != null ? obj.getStringValue() : null;
	}

	public PdfObject getRaw(String key) {
		return getEntry(key);
	}

	public PdfObject removeEntry(String key) {
		return remove(key);
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * Stores the reference the dictionary is stored under; the entries put with putIndirect
	 * become indirect objects of that document then.
	 */
	@Override
	public void setReference(PDFReference reference) {
		this.reference = reference;
		// Only a reference tied to a document triggers storeIndirect; one without a document just
		// records the numbers.
		if (reference != null && reference.getDocument() != null)
			storeIndirect(reference.getDocument());
	}

	/**
	 * Puts value under key as an indirect object: at once, when the dictionary is stored in a
	 * document; else the value is held here and becomes an indirect object of the document the
	 * dictionary (or the dictionary or array holding it) joins, as it joins.
	 */
	public void putIndirect(String key, PdfObject value) throws PDFException {
		ObjectWriter writer = getObjectWriter();
		// A dictionary that already belongs to a document adds the value at once and never queues
		// it.
		if (writer != null) {
			put(key, writer.addObject(value));
			return;
		}
		// put may itself queue the key when value is a stream; the set keeps one entry per key
		// either way.
		put(key, value);
		if (pendingIndirect == null)
			pendingIndirect = new java.util.LinkedHashSet<String>();
		pendingIndirect.add(key);
	}

	/**
	 * Adds the values held for putIndirect to the document as indirect objects, puts their
	 * references in their place, and does the same in the arrays and dictionaries held directly.
	 */
	void storeIndirect(ObjectWriter writer) {
		if (pendingIndirect != null) {
			java.util.LinkedHashSet<String> keys = pendingIndirect;
			// Cleared before use so a repeated setReference does not add the values twice.
			pendingIndirect = null;
			for (String key : keys) {
				PdfObject value = entries.get(key);
				// Keys removed, put null or given a reference since queuing are skipped; a key
				// given another non-reference value has that value made indirect.
				if (value != null && !(value instanceof PDFReference))
					entries.put(key, writer.addObject(value));
			}
		}
		// Walks direct containers too, so objects queued deep inside a new tree are stored in the
		// document of its root.
		for (PdfObject value : entries.values()) {
			if (value instanceof PdfDictionary && ((PdfDictionary) value).getReference() == null)
				((PdfDictionary) value).storeIndirect(writer);
			else if (value instanceof PdfArray && ((PdfArray) value).getReference() == null)
				((PdfArray) value).storeIndirect(writer);
		}
	}

	/**
	 * Takes every entry out.
	 */
	public void clear() {
		entries.clear();
		// Pending keys refer to entries, so they go too; the reference and holder stay.
		pendingIndirect = null;
	}

	@Override
	public PDFReference getReference() {
		return reference;
	}

	/**
	 * The number of the object this dictionary is stored as, -1 when it is not an indirect
	 * object.
	 */
	public int getObjectNumber() {
		return reference != null ? reference.getObjectNumber() : -1;
	}

	/**
	 * What identifies the dictionary: its reference when it has one (so two copies of the same
	 * object are the same), else the dictionary itself.
	 */
	public Object getIdentity() {
		return reference != null ? reference : this;
	}

	/**
	 * Where new objects of the document holding this dictionary are added: that of its reference,
	 * or, for a direct dictionary, that of the dictionary holding it; null for a dictionary not
	 * stored in a document.
	 */
	public ObjectWriter getObjectWriter() {
		// Example: a font dictionary held directly in a page's /Resources, itself direct in the
		// page object 7 0 R, reaches 7 0 R's document through two holders.
		if (reference != null)
			return reference.getDocument();
		return holder != null ? holder.getObjectWriter() : null;
	}

	/**
	 * Replaces each reference that is a key of map by its value, here and in the arrays and
	 * dictionaries held directly.
	 */
	public void remapReferences(Hashtable map) {
		for (Map.Entry<String, PdfObject> entry : entries.entrySet()) {
			PdfObject obj = entry.getValue();
			if (obj instanceof PDFReference) {
				if (map.containsKey(obj)) {
					// Entry.setValue replaces the value without changing the keys, so the loop
					// over entrySet carries on.
					entry.setValue((PdfObject) map.get(obj));
				}
			} else if (obj instanceof PdfArray) {
				((PdfArray) obj).remapReferences(map);
			} else if (obj instanceof PdfDictionary) {
				((PdfDictionary) obj).remapReferences(map);
			}
		}
	}

	@Override
	public XmlElement toXml(String key) throws PDFException {
		// PDFStream reuses this, so a stream's entries appear under STREAM and its DATA child is
		// added after.
		XmlElement item = new XmlElement(this instanceof PDFStream ? "STREAM" : "DICT");
		if (key != null) {
			item.setAttribute("KEY", key);
		}
		for (Map.Entry<String, PdfObject> entry : entries.entrySet()) {
			XmlElement child = entry.getValue().toXml(entry.getKey());
			if (child != null) {
				item.addChild(child);
			}
		}
		return item;
	}

	/**
	 * True for this very dictionary, or for another one stored under the same reference.
	 */
	public boolean isSame(PdfObject obj) {
		if (obj == this) {
			return true;
		}
		// Needed because copies or reloads of one indirect object are distinct Java objects;
		// PDFReference.equals also requires the same document.
		return reference != null && obj instanceof PDFContainer && reference.equals(((PDFContainer) obj).getReference());
	}

	@Override
	public void decrypt(EncryptionHandler securityHandler, int objNum, int genNum) throws PDFException {
		if (!encrypted) {
			return;
		}
		for (PdfObject value : entries.values()) {
			value.decrypt(securityHandler, objNum, genNum);
		}
	}

	@Override
	public void write(PdfOutputWriter writer, EncryptionHandler securityHandler, int objNum, int genNum)
			throws IOException, PDFException {
		if (!encrypted) {
			// A dictionary marked not encrypted writes its nested values without the handler, so
			// its strings go out clear.
			securityHandler = null;
		}
		writer.writeString("<<");
		for (Map.Entry<String, PdfObject> entry : entries.entrySet()) {
			PdfName.write(writer, entry.getKey());
			writer.write(' ');
			entry.getValue().write(writer, securityHandler, objNum, genNum);
			// Each entry is followed by a newline, including the last one before >>.
			writer.write('\n');
		}
		writer.writeString(">>");
	}

	/**
	 * Stores value as a new indirect object of the document this dictionary is stored in (a value
	 * already stored as one keeps its reference), and puts the reference to it under key.
	 *
	 * @throws PDFException when the dictionary is not stored in a document.
	 */
	public PDFReference putReference(String key, PdfObject value) throws PDFException {
		ObjectWriter writer = getObjectWriter();
		if (writer == null) {
			throw new PDFException("The dictionary is not stored in a document");
		}
		// A container that already has a reference is not added a second time, which would give
		// one object two numbers.
		PDFReference ref = value instanceof PDFContainer && ((PDFContainer) value).getReference() != null ? ((PDFContainer) value).getReference() : writer.addObject(value);
		put(key, ref);
		return ref;
	}

	/**
	 * Merges the resources of from into into; see merge(PdfDictionary, Hashtable).
	 */
	public static void merge(PdfDictionary into, PdfDictionary from) throws PDFException {
		// No map, so values are taken over as they are, references included.
		into.merge(from, (Hashtable) null);
	}

	/**
	 * Adds the entries of other that this dictionary lacks; where both hold a dictionary under
	 * the same key (a resource category such as /Font), the entries of other's one that this
	 * one's lacks are added to it. References among the values added are replaced through map
	 * (old reference to new), when a map is given.
	 */
	public void merge(PdfDictionary other, Hashtable map) throws PDFException {
		for (Enumeration<String> e = other.keys(); e.hasMoreElements();) {
			String key = e.nextElement();
			// Keys missing here are taken whole; keys present on both sides are merged one level
			// down only, and a stream on this side is never merged into.
			if (!containsKey(key)) {
				put(key, remapped(other.getEntry(key), map));
			} else {
				// get resolves references, so a /Font given as 9 0 R is merged into the object it
				// points to, changing that shared object.
				PdfObject mine = get(key);
				PdfObject theirs = other.get(key);
				if (mine instanceof PdfDictionary && theirs instanceof PdfDictionary && !(mine instanceof PDFStream)) {
					PdfDictionary sub = (PdfDictionary) mine;
					PdfDictionary otherSub = (PdfDictionary) theirs;
					for (Enumeration<String> e2 = otherSub.keys(); e2.hasMoreElements();) {
						String subKey = e2.nextElement();
						if (!sub.containsKey(subKey)) {
							sub.put(subKey, remapped(otherSub.getEntry(subKey), map));
						}
					}
				}
			}
		}
	}

	/**
	 * Puts every entry of source into this dictionary (replacing entries of the same key), with
	 * references replaced through map as merge does.
	 */
	public void copyFrom(PdfDictionary source, Hashtable<PdfObject, PDFReference> map) {
		for (Map.Entry<String, PdfObject> entry : source.entries.entrySet()) {
			// Unlike merge, existing keys are overwritten, and values go through put, so a stream
			// without a reference becomes indirect here.
			put(entry.getKey(), remapped(entry.getValue(), map));
		}
	}

	/**
	 * value with its references replaced through map: a reference itself, or a copy of a
	 * direct array or dictionary with the references in it replaced.
	 */
	private static PdfObject remapped(PdfObject value, Hashtable map) {
		if (map == null) {
			// With no map, values are shared with the source rather than copied.
			return value;
		}
		if (value instanceof PDFReference) {
			return map.containsKey(value) ? (PdfObject) map.get(value) : value;
		}
		if (value instanceof PdfArray) {
			// Copying first keeps the source's own array or dictionary unchanged while its
			// references are rewritten.
			PdfArray copy = (PdfArray) ((PdfArray) value).copy();
			copy.remapReferences(map);
			return copy;
		}
		if (value instanceof PdfDictionary) {
			PdfDictionary copy = (PdfDictionary) ((PdfDictionary) value).copy();
			copy.remapReferences(map);
			return copy;
		}
		return value;
	}

	/**
	 * Gathers into table every indirect object reached from this dictionary, through
	 * references in it and in the objects they lead to, each once, keyed by the object with its
	 * reference as value; entries under skipKey are not followed, at any depth.
	 */
	public void collectReferences(Hashtable<PdfObject, PDFReference> table, String skipKey) throws PDFException {
		for (Map.Entry<String, PdfObject> entry : entries.entrySet()) {
			if (!entry.getKey().equals(skipKey)) {
				collectFrom(entry.getValue(), table, skipKey);
			}
		}
	}

	private static void collectFrom(PdfObject obj, Hashtable<PdfObject, PDFReference> table, String skipKey) throws PDFException {
		if (obj instanceof PDFReference) {
			PdfObject target = ((PDFReference) obj).getObject();
			// The containsKey check keeps reference cycles, such as parent and child pointing at
			// each other, from looping; a reference whose object is missing is skipped.
			if (target != null && !table.containsKey(target)) {
				// The first reference met for an object is the one kept.
				table.put(target, (PDFReference) obj);
				collectFrom(target, table, skipKey);
			}
		} else if (obj instanceof PdfDictionary) {
			((PdfDictionary) obj).collectReferences(table, skipKey);
		} else if (obj instanceof PdfArray) {
			PdfArray array = (PdfArray) obj;
			for (int i = 0; i < array.size(); i++) {
				collectFrom(array.getEntry(i), table, skipKey);
			}
		}
	}

	public PdfDictionary cloneDict() {
		// Returns a fresh plain PdfDictionary for an ordinary dictionary, but a PDFStream copy
		// when called on a stream, since copy is overridden there.
		return (PdfDictionary) copy();
	}

	/**
	 * Copies the dictionary and the arrays and dictionaries in it; references are shared, not
	 * followed.
	 */
	@Override
	public PdfObject copy() {
		PdfDictionary copy = new PdfDictionary();
		copyEntriesTo(copy);
		return copy;
	}

	protected void copyEntriesTo(PdfDictionary copy) {
		for (Map.Entry<String, PdfObject> entry : entries.entrySet()) {
			PdfObject obj = entry.getValue();
			// Streams in the entries are copied with their data through PDFStream.copy.
			copy.entries.put(entry.getKey(), obj instanceof CopyableObject ? ((CopyableObject) obj).copy() : obj);
		}
		copy.encrypted = encrypted;
		// Pending keys are copied so the copied values, still inline, become indirect when the
		// copy joins a document; the reference and holder are not copied.
		if (pendingIndirect != null)
			copy.pendingIndirect = new java.util.LinkedHashSet<String>(pendingIndirect);
	}

	@Override
	public String toString() {
		return new String(toPdfSyntax());
	}
}
