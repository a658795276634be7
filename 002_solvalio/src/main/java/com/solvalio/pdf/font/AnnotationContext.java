/*
 * Names resources in the /Resources of the dictionary it wraps. Every add method goes through add,
 * which fetches the category dictionary with getCategory (creating /Resources and the category
 * when missing), returns the name of an equal reference already there, or else picks a free name.
 * All state lives in the wrapped dictionary itself. ResourceNames and getObjects therefore see
 * every entry, including entries that were there before this object was made.
 */
package com.solvalio.pdf.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The /Resources of one form XObject (an appearance stream) being written: the fonts, graphics
 * states and XObjects its content uses are entered here by reference, each under a name of its
 * category (F1, GS1, X1, ...) or the name the caller suggests when it is free, and the content
 * refers to them by that name. A reference entered twice keeps its first name. Over a page
 * dictionary it reads and fills the page's /Resources the same way.
 */
public class AnnotationContext {
	private static final String FONT = "Font"; //$NON-NLS-1$
	private static final String EXT_G_STATE = "ExtGState"; //$NON-NLS-1$
	private static final String XOBJECT = "XObject"; //$NON-NLS-1$
	private static final String COLOR_SPACE = "ColorSpace"; //$NON-NLS-1$

	private final PdfDictionary form;
	/**
	 * An inner instance, so it reads the same form as this context.
	 */
	private final ResourceNames resourceNames = new ResourceNames();

	/**
	 * @param form
	 *            the form XObject (a ContentStream) or the page whose /Resources this fills
	 */
	public AnnotationContext(PdfDictionary form) {
		this.form = form;
	}

	/**
	 * Enters a font; gives its name in /Font.
	 * 
	 * @param suggestedName
	 *            the name to give, used when free; may be null
	 */
	public String addFont(PDFReference fontRef, String suggestedName) throws PDFException {
		return add(FONT, "F", fontRef, suggestedName); //$NON-NLS-1$
	}

	/**
	 * Enters a graphics state dictionary; gives its name in /ExtGState.
	 */
	public String addGraphicsState(PDFReference stateRef) throws PDFException {
		return add(EXT_G_STATE, "GS", stateRef, null); //$NON-NLS-1$
	}

	/**
	 * Enters an XObject (an image or a form); gives its name in /XObject.
	 */
	public String addXObject(PDFReference xobjectRef) throws PDFException {
		return add(XOBJECT, "X", xobjectRef, null); //$NON-NLS-1$
	}

	/**
	 * Enters a colour space; gives its name in /ColorSpace (e.g. "DefaultRGB" when suggested).
	 */
	public String addColorSpace(PDFReference colorSpaceRef, String suggestedName) throws PDFException {
		return add(COLOR_SPACE, "CS", colorSpaceRef, suggestedName); //$NON-NLS-1$
	}

	/**
	 * Enters an object in the category its /Type names (a graphics state, an XObject, else a
	 * font); gives its name there.
	 */
	public String addResource(PDFReference ref, String suggestedName) throws PDFException {
		PdfObject obj = ref.getObject();
		// Only a dictionary's /Type is checked; a reference to anything else, or a dictionary
		// without /Type, goes to /Font.
		PdfObject type = obj instanceof PdfDictionary ? ((PdfDictionary) obj).get("Type") : null; //$NON-NLS-1$
		if (type != null && type.isName(EXT_G_STATE))
			return add(EXT_G_STATE, "GS", ref, suggestedName); //$NON-NLS-1$
		if (type != null && type.isName(XOBJECT))
			return add(XOBJECT, "X", ref, suggestedName); //$NON-NLS-1$
		return addFont(ref, suggestedName);
	}

	/**
	 * The fonts of the /Resources as they stand there: references, or dictionaries written in
	 * place; empty when there are none or they cannot be read.
	 */
	public List<PdfObject> getObjects() {
		List<PdfObject> fonts = new ArrayList<PdfObject>();
		try {
			PdfObject resources = form.get("Resources"); //$NON-NLS-1$
			if (!(resources instanceof PdfDictionary))
				return fonts;
			PdfObject entries = ((PdfDictionary) resources).get(FONT);
			if (!(entries instanceof PdfDictionary))
				return fonts;
			for (Enumeration<String> keys = ((PdfDictionary) entries).keys(); keys.hasMoreElements();)
				fonts.add(((PdfDictionary) entries).getRaw(keys.nextElement()));
		} catch (PDFException e) {
			// resources that cannot be read hold no fonts
		}
		return fonts;
	}

	/**
	 * The names given so far.
	 */
	public ResourceNames getResourceNames() {
		return resourceNames;
	}

	private String add(String category, String prefix, PDFReference ref, String suggestedName) throws PDFException {
		PdfDictionary entries = getCategory(category);
		// Entering the same reference again returns the name it got first and changes nothing.
		String name = find(entries, ref);
		if (name != null)
			return name;

		// An empty suggestion counts as none, and a suggestion already taken falls back to a
		// generated name rather than replacing that entry.
		if (suggestedName != null && suggestedName.length() > 0 && !entries.containsKey(suggestedName))
			name = suggestedName;
		else {
			// Example: with F1 and F3 present, size + 1 gives F3, which is taken, so F4 is used.
			int i = entries.size() + 1;
			while (entries.containsKey(prefix + i))
				i++;
			name = prefix + i;
		}
		// The entry goes straight into the form's dictionary; no separate record of the names is
		// kept.
		entries.put(name, ref);
		return name;
	}

	private PdfDictionary getCategory(String category) throws PDFException {
		// On a bare form the first add builds both the /Resources dictionary and the category
		// dictionary and puts them in place.
		PdfDictionary resources = (PdfDictionary) form.get("Resources"); //$NON-NLS-1$
		if (resources == null) {
			resources = new PdfDictionary();
			form.put("Resources", resources); //$NON-NLS-1$
		}
		PdfDictionary entries = (PdfDictionary) resources.get(category);
		if (entries == null) {
			entries = new PdfDictionary();
			resources.put(category, entries);
		}
		return entries;
	}

	private static String find(PdfDictionary entries, PDFReference ref) {
		for (Enumeration<String> keys = entries.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			// The raw entry is compared, so the reference is matched against the stored reference
			// rather than against the object it points to.
			if (ref.equals(entries.getRaw(key)))
				return key;
		}
		return null;
	}

	/**
	 * Looks up the names the resources have been given.
	 */
	public class ResourceNames {
		/**
		 * The name of the reference in any category, or null when it was not entered.
		 */
		public String nameOf(PDFReference ref) {
			try {
				PdfDictionary resources = (PdfDictionary) form.get("Resources"); //$NON-NLS-1$
				if (resources == null)
					return null;
				// Categories are searched in this order and the first match wins, so a reference
				// entered in two categories reports its /Font name first.
				for (String category : new String[] { FONT, EXT_G_STATE, XOBJECT, COLOR_SPACE }) {
					PdfObject entries = resources.get(category);
					if (entries instanceof PdfDictionary) {
						String name = find((PdfDictionary) entries, ref);
						if (name != null)
							return name;
					}
				}
			} catch (PDFException e) {
				// resources that cannot be read name nothing
			}
			return null;
		}
	}
}
