/*
 * Wraps one named category dictionary of a resource dictionary, which may not exist yet. The read
 * methods return nothing while the category is null. inheritFrom and namePrefixedResource call
 * ensureCategory, which binds this object to the category in the given resources, creating it and
 * storing it there when missing. New names count up from 1 after the prefix until one is free. An
 * object already present under some name keeps that name.
 */
package com.solvalio.pdfViewer.resources;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFReference;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One category of a resource dictionary (Font, XObject, ExtGState, ...): the names it holds, and
 * new names for objects put into it. New names are the category's prefix followed by a number.
 */
public class ResourceCategory {
	/**
	 * Null until a category is found or made. ensureCategory may swap it for the one in whatever
	 * resources it is given.
	 */
	private PdfDictionary category;
	private String categoryName;
	private String prefix;

	public ResourceCategory(PdfDictionary category, String categoryName, String prefix) {
		this.category = category;
		this.categoryName = categoryName;
		this.prefix = prefix;
	}

	/**
	 * The entry under key with a reference resolved, or null.
	 */
	public PdfObject getObject(String key) throws PDFException {
		if (category == null)
			return null;
		return category.get(key);
	}

	/**
	 * The entry under key when it is a dictionary (a stream is one too), else null.
	 */
	public PdfDictionary getDictionary(String key) throws PDFException {
		PdfObject obj = getObject(key);
		if (obj instanceof PdfDictionary)
			return (PdfDictionary) obj;
		return null;
	}

	/**
	 * The names of the category; none when there is no such category.
	 */
	public Enumeration getNames() {
		if (category == null)
			return Collections.emptyEnumeration();
		return category.keys();
	}

	/**
	 * The entries that are indirect references, in the order of the names.
	 */
	public Vector getReferences() {
		Vector refs = new Vector();
		if (category == null)
			return refs;
		// Only entries whose value from elements is a PDFReference are collected.
		Enumeration e = category.elements();
		while (e.hasMoreElements()) {
			Object value = e.nextElement();
			if (value instanceof PDFReference)
				refs.add(value);
		}
		return refs;
	}

	/**
	 * Starts this category in resources with the entries of parent's category, as stored. The
	 * category already in resources, if any, is kept and only gains the names it lacks.
	 */
	public void inheritFrom(ResourceCategory parent, PdfDictionary resources) throws PDFException {
		if (parent == null || parent.category == null)
			return;
		PdfDictionary target = ensureCategory(resources);
		Enumeration keys = parent.category.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// getEntry is used on both sides, so the parent's entry is copied as it stands. Names
			// that target already has keep their own entries.
			if (target.getEntry(key) == null)
				target.put(key, parent.category.getEntry(key));
		}
	}

	/**
	 * The name of the object in this category, with the category's prefix for a new name.
	 * 
	 * @param container the page, form or annotation whose resources these are
	 */
	public String nameResource(PdfDictionary container, PDFReference ref, PdfDictionary resources) throws PDFException {
		return namePrefixedResource(container, ref, resources, prefix);
	}

	/**
	 * The name under which the object of ref stands in this category. An object not there yet is
	 * put in under the first free name namePrefix1, namePrefix2, ...
	 * 
	 * @param container the page, form or annotation whose resources these are
	 * @throws PDFException when there is no reference to name
	 */
	public String namePrefixedResource(PdfDictionary container, PDFReference ref, PdfDictionary resources, String namePrefix) throws PDFException {
		if (ref == null)
			throw new PDFException("No object to name in " + categoryName); //$NON-NLS-1$
		PdfDictionary target = ensureCategory(resources);

		// An existing entry equal to ref returns its name, so naming the same object twice adds
		// nothing.
		Enumeration keys = target.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (ref.equals(target.getEntry(key)))
				return key;
		}

		// Example: with prefix F, if F1 and F2 are taken, n stops at 3 and F3 is added. If F1 is
		// missing, that gap is filled first.
		int n = 1;
		while (target.getEntry(namePrefix + n) != null)
			n++;
		String name = namePrefix + n;
		target.put(name, ref);
		return name;
	}

	/**
	 * Takes the name out of the category; the object it named stays in the document.
	 */
	public void remove(String key) {
		if (category != null)
			category.remove(key);
	}

	/**
	 * The category dictionary in resources, made there when it has none. It becomes the
	 * dictionary of this category.
	 */
	private PdfDictionary ensureCategory(PdfDictionary resources) throws PDFException {
		// A category already in resources wins over this object's own dictionary, which is then
		// replaced.
		PdfObject existing = resources != null ? resources.get(categoryName) : null;
		if (existing instanceof PdfDictionary) {
			category = (PdfDictionary) existing;
		} else {
			// With no resources given, a fresh dictionary is kept only in this object.
			if (category == null)
				category = new PdfDictionary();
			if (resources != null)
				resources.put(categoryName, category);
		}
		return category;
	}
}
