/*
 * Flattens name trees and merges one into another. merge reads both trees through collect, which
 * walks the Names pairs and the Kids recursively into sorted maps, then renames source keys that
 * clash. It then rewrites the target as a single node whose Names array holds every pair in key
 * order. The target dictionary is changed in place; the source is only read.
 */
package com.solvalio.pdf.util;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;

import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Name trees (the Dests, EmbeddedFiles, JavaScript ... trees of a document's Names dictionary):
 * a Names array of key and value pairs in each node, further nodes under Kids.
 */
public class NameTreeUtil {
	private NameTreeUtil() {
	}

	/**
	 * Adds the entries of the source tree to the target tree. A source name the target already
	 * has is stored under name_0, name_1, ... (the first one not used). The target becomes a
	 * single node holding every entry in key order.
	 * 
	 * @return the renamings, original name to new name
	 */
	public static Hashtable merge(PdfDictionary target, PdfDictionary source) throws PDFException {
		// Each tree gets its own seen map, so a node shared by both trees is still read for each
		// of them.
		TreeMap<String, PdfObject> entries = new TreeMap<String, PdfObject>();
		collect(target, entries, new IdentityHashMap<PdfDictionary, Boolean>());

		TreeMap<String, PdfObject> added = new TreeMap<String, PdfObject>();
		collect(source, added, new IdentityHashMap<PdfDictionary, Boolean>());

		Hashtable renames = new Hashtable();
		for (Map.Entry<String, PdfObject> e : added.entrySet()) {
			String name = e.getKey();
			// Example: the target has "form" and "form_0", so the source's "form" becomes
			// "form_1". Names the source itself still holds are skipped too, so a renamed entry
			// cannot take a key that a later source entry keeps.
			if (entries.containsKey(name)) {
				int n = 0;
				String newName = name + "_" + n;
				while (entries.containsKey(newName) || added.containsKey(newName))
					newName = name + "_" + ++n;
				renames.put(name, newName);
				name = newName;
			}
			entries.put(name, e.getValue());
		}

		PdfArray names = new PdfArray();
		for (Map.Entry<String, PdfObject> e : entries.entrySet()) {
			names.add(new PDFString(e.getKey()));
			names.add(e.getValue());
		}
		// The old kid nodes and their key ranges no longer describe this node, since every entry
		// now sits in its own Names array.
		target.remove("Kids");
		target.remove("Limits");
		target.put("Names", names);
		return renames;
	}

	/**
	 * Puts the entries of a tree into entries, values as stored (references stay references).
	 */
	private static void collect(PdfDictionary node, Map<String, PdfObject> entries, Map<PdfDictionary, Boolean> seen)
			throws PDFException {
		// The identity map stops the walk on a node already read, so cyclic or shared Kids are
		// read once and cannot recurse forever.
		if (node == null || seen.put(node, Boolean.TRUE) != null)
			return;
		PdfObject names = node.get("Names");
		if (names instanceof PdfArray) {
			PdfArray array = (PdfArray) names;
			// Entries go in pairs; a key left without a value at the end is skipped, and a key
			// seen again in a later node replaces the earlier value.
			for (int i = 0; i + 1 < array.size(); i += 2) {
				PdfObject key = array.get(i);
				if (key != null)
					entries.put(key.getStringValue(), array.getEntry(i + 1));
			}
		}
		PdfObject kids = node.get("Kids");
		if (kids instanceof PdfArray) {
			PdfArray array = (PdfArray) kids;
			for (int i = 0; i < array.size(); i++) {
				PdfObject kid = array.get(i);
				if (kid instanceof PdfDictionary)
					collect((PdfDictionary) kid, entries, seen);
			}
		}
	}
}
