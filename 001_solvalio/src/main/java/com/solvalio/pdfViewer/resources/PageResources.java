package com.solvalio.pdfViewer.resources;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.PdfLexer;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFReference;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Resource management for a page or form. There are many different categories
 * of resources (ColorSpace, Pattern, XObject, etc), each held in its own
 * ResourceCategory. The resources are managed in a hierarchy, so a
 * PageResources object is aware of its parent and can search up the hierarchy
 * to look for a resource.
 * 
 * Resources of one set can also be indexed and mapped onto references of
 * another set, and resource dictionaries can be merged, with conflicting names
 * aliased and renamed in the content stream.
 */
public class PageResources {
	/**
	 * Parent of these resources.
	 */
	private PageResources parent;
	private PdfDictionary resources;
	private PdfObject procSet;
	private ResourceCategory colorSpace;
	private ResourceCategory font;
	private ResourceCategory shading;
	private ResourceCategory xObject;
	private ResourceCategory extGState;
	private ResourceCategory properties;
	private ResourceCategory pattern;
	
	private static PdfArray defaultProcSet;
	
	public PageResources(PageResources parent, PdfDictionary pdfResources) throws PDFException {
		this.parent = parent;
		this.resources = pdfResources;
		// A null dictionary still produces empty categories, so the find methods never meet a null
		// category.
		loadCategories(pdfResources);
	}
	
	public void loadCategories(PdfDictionary pdfResources) throws PDFException {
		if (pdfResources != null) {
			pattern = new ResourceCategory((PdfDictionary)pdfResources.get("Pattern"), "Pattern", "P");
			extGState = new ResourceCategory((PdfDictionary)pdfResources.get("ExtGState"), "ExtGState", "GS");
			properties = new ResourceCategory((PdfDictionary)pdfResources.get("Properties"), "Properties", "PR");
			font = new ResourceCategory((PdfDictionary)pdfResources.get("Font"), "Font", "F");
			shading = new ResourceCategory((PdfDictionary)pdfResources.get("Shading"), "Shading", "sh");
			colorSpace = new ResourceCategory((PdfDictionary)pdfResources.get("ColorSpace"), "ColorSpace", "cs");
			xObject = new ResourceCategory((PdfDictionary)pdfResources.get("XObject"), "XObject", "xo");
			procSet = pdfResources.get("ProcSet");
		} else {
			pattern = new ResourceCategory(null, "Pattern", "P");
			extGState = new ResourceCategory(null, "ExtGState", "GS");
			properties = new ResourceCategory(null, "Properties", "PR");
			font = new ResourceCategory(null, "Font", "F");
			colorSpace = new ResourceCategory(null, "ColorSpace", "cs");
			shading = new ResourceCategory(null, "Shading", "sh");
			xObject = new ResourceCategory(null, "XObject", "xo");
			procSet = defaultProcSet();
		}
	}

	/**
	 * Returns the shading dictionary with the given name, searching the parent
	 * resources when it is not found here.
	 */
	public PdfDictionary findShading(String key) throws PDFException {
		PdfDictionary dict = shading.getDictionary(key);
		
		if (dict == null && parent != null) {
			dict = parent.findShading(key);
		}
		return dict;
	}
	
	/**
	 * Returns the font dictionary with the given name, searching the parent
	 * resources when it is not found here.
	 */
	public PdfDictionary findFont(String key) throws PDFException {
		PdfDictionary dict = font.getDictionary(key);
		
		if (dict == null && parent != null) {
			dict = parent.findFont(key);
		}
		return dict;
	}

	/**
	 * The entry is returned unresolved as a generic object, because a color space entry is not
	 * always a dictionary.
	 */
	public PdfObject findColorSpace(String key) throws PDFException {
		PdfObject obj = colorSpace.getObject(key);

		if (obj == null && parent != null) {
			obj = parent.findColorSpace(key);
		}

		return obj;
	}

	public PdfDictionary findXObject(String key) throws PDFException {
		PdfDictionary dict = xObject.getDictionary(key);

		if (dict == null && parent != null) {
			dict = parent.findXObject(key);
		}

		return dict;
	}

	public PdfDictionary findPattern(String key) throws PDFException {
		PdfDictionary dict = pattern.getDictionary(key);

		if (dict == null && parent != null) {
			dict = parent.findPattern(key);
		}

		return dict;
	}

	public PdfDictionary findExtGState(String key) throws PDFException {
		PdfDictionary dict = extGState.getDictionary(key);
		
		if (dict == null && parent != null) {
			dict = parent.findExtGState(key);
		}

		return dict;
	}

	public PdfDictionary findProperties(String key) throws PDFException {
		PdfDictionary dict = properties.getDictionary(key);
		
		if (dict == null && parent != null) {
			dict = parent.findProperties(key);
		}

		return dict;
	}

	public String nameImage(PdfDictionary image, PDFReference imageRef) throws PDFException {
		// The call creates this level's Resources dictionary in image if it has none, and then
		// names the image there.
		return xObject.namePrefixedResource(image, imageRef, ensureResources(image, true), "Img");
	}

	public String nameExtGState(PdfDictionary dict, PDFReference dictRef) throws PDFException {
		return extGState.nameResource(dict, dictRef, ensureResources(dict, true));
	}

	public String namePattern(PdfDictionary pattern, PDFReference patternRef) throws PDFException {
		return this.pattern.nameResource(pattern, patternRef, ensureResources(pattern, true));
	}

	public String nameFont(PdfDictionary fontDict, PDFReference fontRef) throws PDFException {
		return this.font.nameResource(fontDict, fontRef, ensureResources(fontDict, true));
	}

	/**
	 * The name of a font in the resources this level already has (the page's, which its content
	 * stream makes sure of; see PdfPage.getContentStream).
	 * 
	 * @throws PDFException
	 *             when this level has no resources to name it in
	 */
	public String nameFont(PDFReference fontRef) throws PDFException {
		if (resources == null)
			throw new PDFException("No resources to name the font in"); //$NON-NLS-1$
		return this.font.nameResource(null, fontRef, resources);
	}

	/**
	 * The name of a colour space (such as an ICCBased array) in the resources this level already
	 * has, as nameFont(PDFReference) names a font.
	 * 
	 * @throws PDFException
	 *             when this level has no resources to name it in
	 */
	public String nameColorSpace(PDFReference colorSpaceRef) throws PDFException {
		if (resources == null)
			throw new PDFException("No resources to name the color space in"); //$NON-NLS-1$
		return colorSpace.nameResource(null, colorSpaceRef, resources);
	}

	public String nameForm(PdfDictionary form, PDFReference formRef) throws PDFException {
		return xObject.namePrefixedResource(form, formRef, ensureResources(form, true), "Frm");
	}
	
	/**
	 * The name of a form XObject in these resources: name when it is given (replacing what the
	 * name stood for), else the form's name there or a new one (Frm1, Frm2, ...).
	 */
	public String nameForm(PdfDictionary form, PDFReference formRef, String name) throws PDFException {
		if (name == null)
			return nameForm(form, formRef);
		PdfDictionary res = ensureResources(form, true);
		PdfObject category = res.get("XObject");
		if (!(category instanceof PdfDictionary)) {
			category = new PdfDictionary();
			res.put("XObject", category);
		}
		((PdfDictionary) category).put(name, formRef);
		loadCategories(res);
		return name;
	}

	/**
	 * The name of an object in the category its kind belongs to: a font in Font, a graphics state
	 * in ExtGState, a pattern in Pattern, a shading in Shading, an image or form in XObject, any
	 * other dictionary (e.g. a marked-content property list) in Properties.
	 * 
	 * @param container
	 *            the page, form or annotation whose resources these are
	 */
	public String nameObject(PdfDictionary container, PDFReference ref) throws PDFException {
		PdfObject obj = ref.resolve();
		PdfDictionary dict = obj instanceof PdfDictionary ? (PdfDictionary) obj : null;
		PdfObject type = dict != null ? dict.get("Type") : null;
		PdfObject subtype = dict != null ? dict.get("Subtype") : null;
		if (type != null && type.isName("Font"))
			return nameFont(container, ref);
		if (type != null && type.isName("ExtGState"))
			return nameExtGState(container, ref);
		if (type != null && type.isName("Pattern") || dict != null && dict.get("PatternType") != null)
			return namePattern(container, ref);
		if (dict != null && dict.get("ShadingType") != null)
			return shading.nameResource(container, ref, ensureResources(container, true));
		if (subtype != null && subtype.isName("Image"))
			return nameImage(container, ref);
		if (subtype != null && subtype.isName("Form") || obj instanceof PDFStream)
			return nameForm(container, ref);
		return properties.nameResource(container, ref, ensureResources(container, true));
	}

	/**
	 * Takes the name of an image or form out of the XObject resources of this level.
	 */
	public void removeXObject(String name) {
		xObject.remove(name);
	}

	/**
	 * Walks the whole Parent chain of a page and copies each inherited resource category into the
	 * page's own Resources. A Resources dictionary is created only when some ancestor has
	 * resources.
	 */
	public static void inheritResources(PdfDictionary page) throws PDFException {
		PdfDictionary atts = (PdfDictionary)page.get("Resources");
		PdfDictionary parent = (PdfDictionary)page.get("Parent");
		
		while (parent != null) {
			PdfDictionary parentAtts = (PdfDictionary)parent.get("Resources");
			
			if (parentAtts != null) {
				if (atts == null) {
					atts = new PdfDictionary();
					atts.put("ProcSet", defaultProcSet());					
					page.put("Resources", atts);
				}
				copyCategory(atts, (PdfDictionary)parentAtts.get("XObject"), "XObject");
				copyCategory(atts, (PdfDictionary)parentAtts.get("Shading"), "Shading");
				copyCategory(atts, (PdfDictionary)parentAtts.get("Font"), "Font");
				copyCategory(atts, (PdfDictionary)parentAtts.get("ColorSpace"), "ColorSpace");
				copyCategory(atts, (PdfDictionary)parentAtts.get("Pattern"), "Pattern");
				copyCategory(atts, (PdfDictionary)parentAtts.get("ExtGState"), "ExtGState");
				copyCategory(atts, (PdfDictionary)parentAtts.get("Properties"), "Properties");
			}
			
			parent = (PdfDictionary)parent.get("Parent");
		}
	}
	
	/**
	 * Make sure there's a resources dictionary. If one is not there, create it.
	 * Add in the entries of the nearest parent that has resources.
	 * 
	 * @param container
	 *            dictionary that receives the new Resources entry
	 */
	public PdfDictionary ensureResources(PdfDictionary container, boolean bCreate)  throws PDFException {
		// Creates a Resources dictionary only when one is missing and bCreate is set. It also
		// seeds the new dictionary with the categories of the nearest ancestor that has one, so
		// names visible through the parent stay valid here. When there is no such ancestor, the
		// new dictionary stays empty and gets no ProcSet.
		if (resources == null && bCreate) {
			
			resources = new PdfDictionary();
			container.put("Resources", resources);
			
			PageResources lastResources = findParentWithResources();
			
			if (lastResources != null) {
				xObject.inheritFrom(lastResources.xObject, resources);
				extGState.inheritFrom(lastResources.extGState, resources);
				colorSpace.inheritFrom(lastResources.colorSpace, resources);
				pattern.inheritFrom(lastResources.pattern, resources);
				font.inheritFrom(lastResources.font, resources);
				shading.inheritFrom(lastResources.shading, resources);
				properties.inheritFrom(lastResources.properties, resources);
				
				PdfObject parentProcSet = lastResources.procSet;
				
				if (parentProcSet != null) {
					parentProcSet = parentProcSet.resolve();
					if (parentProcSet != null && parentProcSet instanceof PdfArray) {
						// The parent's ProcSet array is copied rather than shared. A ProcSet that
						// is not an array falls back to the default.
						procSet = ((PdfArray)parentProcSet).copy();
					}
				}
				
				if (procSet == null) {
					procSet = defaultProcSet();
				}
				resources.put("ProcSet", procSet);
			}
		}
		
		return resources;
	}
	private PageResources findParentWithResources() throws PDFException {
		PageResources lastResources = parent;
		
		while (lastResources != null) {
			if (lastResources.resources != null) {
				return lastResources;
			}
			
			lastResources = lastResources.parent;
		}
		return null;
	}

	private static void copyCategory(PdfDictionary resources, PdfDictionary otherCategory, String categoryName) throws PDFException {
		// Category dictionaries already on the page win. The first ancestor that supplies a
		// category decides its entries, and more distant ancestors cannot add to it.
		if (otherCategory == null || resources.get(categoryName) != null) {
			return;
		}
		
		PdfDictionary category = new PdfDictionary();
		Enumeration<?> enumRef = otherCategory.keys();

		String key;
		PdfObject value;
		
		while (enumRef.hasMoreElements()) {
			key = (String)enumRef.nextElement();
			// Copies the raw entries so that indirect references stay references and are not
			// replaced by the objects they point to.
			value = otherCategory.getRaw(key);
			category.put(key, value);
		}
		
		resources.put(categoryName, category);
	}
	
	/**
	 * Creates the array once, lazily, and shares it. Every caller that stores it puts the same
	 * instance into its dictionary, so changing it would change every user.
	 */
	private static PdfArray defaultProcSet() {
		if (defaultProcSet == null) {
			defaultProcSet = new PdfArray();
			defaultProcSet.add(new PdfName("PDF"));
			defaultProcSet.add(new PdfName("Text"));
			defaultProcSet.add(new PdfName("ImageB"));
			defaultProcSet.add(new PdfName("ImageC"));
			defaultProcSet.add(new PdfName("ImageI"));
		}
		return defaultProcSet;
	}
	
	
	/**
	 * Adds only fonts that resolve to a dictionary with a name-typed BaseFont. Other entries are
	 * skipped without error.
	 */
	public void indexFonts(Hashtable target) throws PDFException {
		if (font == null) {
			return;
		}
		Vector fonts = font.getReferences();
		if (fonts == null || fonts.size() == 0) {
			return;
		}

		PdfDictionary dict;
		PDFReference ref;
		PdfObject objFontRef;
		
		for (int i = 0; i < fonts.size(); ++i) {
			ref = (PDFReference)fonts.get(i);
			objFontRef = ref.resolve();
			if (!(objFontRef instanceof PdfDictionary)) {
				continue;
			}

			dict = (PdfDictionary)objFontRef;
			objFontRef = dict.get("BaseFont");
			
			if (objFontRef == null || !(objFontRef instanceof PdfName)) {
				continue;
			}
			String key = objFontRef.stringValue();
			Object value = target.get(key);
			
			// The index maps a BaseFont name to one reference, or to a HashSet once two different
			// references share that name. Adding the same reference again leaves the entry
			// unchanged.
			if (value == null) {
				target.put(key, ref);
			} else if (value instanceof HashSet) {
				((HashSet)value).add(ref);
			} else if (value instanceof PDFReference && !ref.equals(value)) {
				HashSet values = new HashSet();
				values.add(value);
				values.add(ref);
				target.put(key, values);
			}
		}
	}
	
	/**
	 * Entries are keyed by the stream's object number. A stream's references are collected into a
	 * set once more than one distinct reference shares a number.
	 */
	public void indexByObjectNumber(Hashtable target) throws PDFException {
		if (xObject == null) {
			return;
		}
		Vector objs = xObject.getReferences();
		if (objs == null || objs.size() == 0) {
			return;
		}

		PDFStream dict;
		PDFReference ref;
		PdfObject objFormRef;
		Integer key;

		for (int i = 0; i < objs.size(); ++i) {
			ref = (PDFReference)objs.get(i);

			objFormRef = ref.resolve();
			if (!(objFormRef instanceof PDFStream)) {
				continue;
			}
			
			dict = (PDFStream)objFormRef;
			key = new Integer(dict.getObjectNumber());
			Object value = target.get(key);
			
			if (value == null) {
				target.put(key, ref);
			} else if (value instanceof HashSet) {
				((HashSet)value).add(ref);
			} else if (value instanceof PDFReference && !ref.equals(value)) {
				HashSet values = new HashSet();
				values.add(value);
				values.add(ref);
				target.put(key, values);
			}
		}
	}
	
	public void mapFonts(Hashtable fontDir, Hashtable refHt) throws PDFException {
		// If we don't have anything, return
		if (font == null || fontDir == null || fontDir.size() == 0) {
			return;
		}
		
		// Make sure parent gets mapped as well
		if (parent != null) {
			parent.mapFonts(fontDir, refHt);
		}
		
		// Now make sure we map our own fonts
		Vector fonts = font.getReferences();
		if (fonts == null || fonts.size() == 0) {
			return;
		}

		PdfDictionary dict;
		PDFReference fontRef;
		PDFReference destRef;
		PdfObject objFontRef;
		Object temp;
		
		findFont:
		for (int i = 0; i < fonts.size(); ++i) {
			fontRef = (PDFReference)fonts.get(i);
			// A font that already has a mapping, possibly set during the parent pass above, keeps
			// it.
			if (refHt.get(fontRef) != null) {
				continue;
			}
			
			objFontRef = fontRef.resolve();
			
			if (!(objFontRef instanceof PdfDictionary)) {
				continue;
			}
			
			dict = (PdfDictionary)objFontRef;
			objFontRef = dict.get("BaseFont");
			
			if (objFontRef == null || !(objFontRef instanceof PdfName)) {
				continue;
			}

			// A candidate is accepted only when its resolved content equals this font's
			// dictionary. A matching BaseFont name alone is not enough, and the first equal
			// candidate in the set wins.
			temp = fontDir.get(objFontRef.stringValue());
			
			if (temp == null) {
				// do nothing
			} else if (temp instanceof Set) {
				Iterator it = ((Set)temp).iterator();
				
				while (it.hasNext()) {
					destRef = (PDFReference)it.next();
				
					if (dict.contentEquals(destRef.resolve())) {
						refHt.put(fontRef, destRef);
						continue findFont;
					}
				}
			} else if (temp instanceof PDFReference) {
				destRef = (PDFReference)temp;
				
				if (dict.contentEquals(destRef.resolve())) {
					refHt.put(fontRef, destRef);
				}
			}
		}
	}
	
	public void mapXObjects(Hashtable objectDir, Hashtable refHt) throws PDFException {
		// If we don't have anything, return
		if (xObject == null || objectDir == null || objectDir.size() == 0) {
			return;
		}

		// Make sure parent gets mapped as well
		if (parent != null) {
			parent.mapXObjects(objectDir, refHt);
		}

		// Now make sure we map our own objects
		Vector objects = xObject.getReferences();
		if (objects == null || objects.size() == 0) {
			return;
		}

		PDFStream dict;
		PDFReference objectRef;
		PDFReference destRef;
		Object temp;
		
		findXObject:
		for (int i = 0; i < objects.size(); ++i) {
			objectRef = (PDFReference)objects.get(i);
			
			if (refHt.get(objectRef) != null) {
				continue;
			}
			
			PdfObject xobjRef = objectRef.resolve();

			if (!(xobjRef instanceof PDFStream)) {
				continue;
			}
			
			dict = (PDFStream)xobjRef;
			// The lookup is keyed by this stream's object number, matching the keys written by
			// indexByObjectNumber. Content equality still decides whether a candidate is used.
			temp = objectDir.get(new Integer(dict.getObjectNumber()));
			
			if (temp == null) {
				// do nothing
			} else if (temp instanceof Set) {
				Iterator it = ((Set)temp).iterator();
				
				while (it.hasNext()) {
					destRef = (PDFReference)it.next();
					
					if (xobjRef.contentEquals(destRef.resolve())) {
						refHt.put(objectRef, destRef);
						continue findXObject;
					}
				}
			} else if (temp instanceof PDFReference) {
				destRef = (PDFReference)temp;
				
				if (xobjRef.contentEquals(destRef.resolve())) {
					refHt.put(objectRef, destRef);
				}
			}
		}
	}

	/**
	 * Merges source resources into target.
	 * 
	 * @return list of resources that were aliased. Keys are categories. Values
	 *         are hashtables. The keys of that hashtable are original names as
	 *         they appeared in the source dictionary (without leading slash).
	 *         The values of that hashtable are the aliased names as they are
	 *         staged in the target.
	 */
	public static Hashtable mergeResources(PdfDictionary tResources, PdfDictionary sResources) throws PDFException {
		// The Hashtable holds only the categories in which some name had to be aliased. It is
		// empty when nothing conflicted.
		Hashtable result = new Hashtable();
		mergeCategory(tResources, sResources, "Pattern", result);
		mergeCategory(tResources, sResources, "ExtGState", result);
		mergeCategory(tResources, sResources, "Properties", result);
		mergeCategory(tResources, sResources, "Font", result);
		mergeCategory(tResources, sResources, "Shading", result);
		mergeCategory(tResources, sResources, "ColorSpace", result);
		mergeCategory(tResources, sResources, "XObject", result);
		return result;
	}

	/**
	 * Merges a source category into a target category.
	 * 
	 * @param catAliases
	 *            hash of resource categories. Inside each category is a hash
	 *            containing key/value pairs. The keys are of type String and
	 *            correspond to the unadorned resource name (no leading
	 *            slash). The values of the key-value pairs are the new
	 *            resource names, if any, that must be assigned to the key.
	 */
	private static void mergeCategory(PdfDictionary targetResources, PdfDictionary sourceResources, String categoryName, Hashtable catAliases) throws PDFException {
		// Returns early when the source has no dictionary for this category. The cast assumes that
		// any entry present is a dictionary.
		PdfDictionary sCategory = (PdfDictionary)sourceResources.lookup(categoryName);
		
		if (sCategory == null) {
			return;
		}

		PdfDictionary tCategory = (PdfDictionary)targetResources.lookup(categoryName);
		
		// When the target has no such category, the source category dictionary itself is stored,
		// not a copy. Later merges into this category therefore change that same dictionary.
		if (tCategory == null) {
			targetResources.set(categoryName, sCategory);
		} else {
			Hashtable aliases = mergeDictionaries(tCategory, sCategory);
			
			if (aliases != null) {
				catAliases.put(categoryName, aliases);
			}
		}
	}

	/**
	 * @return hashtable mapping original names to new names, or null if no
	 *         name was aliased
	 */
	private static Hashtable mergeDictionaries(PdfDictionary targetDict, PdfDictionary sourceDict) throws PDFException {
		Enumeration e = sourceDict.keys();
		Hashtable aliases = new Hashtable();
		
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			// The resolved value is what gets stored, under either the original key or its alias.
			// The raw entries are used only to compare the two sides.
			PdfObject value = sourceDict.lookup(key);
			PdfObject targetValue = targetDict.get(key);
			
			if (targetValue == null) {
				targetDict.set(key, value);
			} else {
				PdfObject tempObj = sourceDict.getRaw(key);
				targetValue = targetDict.getRaw(key);
				// A name counts as a conflict when the raw entries differ, either by equality or
				// by PDF type. When the same key maps to an equal entry of the same type, nothing
				// is added and no alias is made.
				if (!targetValue.equals(tempObj) || targetValue.getType() != tempObj.getType()) {
					// pick an unused alias for the conflicting name.
					int suffix = 1;
					String alias = key + "_" + suffix;
					
					while (targetDict.getRaw(alias) != null) {
						++suffix;
						alias = key + "_" + suffix;
					}
					
					aliases.put(key, alias);
					targetDict.set(alias, value);
				}
			}
		}
		
		if (aliases.size() == 0) {
			return null;
		}
		
		return aliases;
	}

	/**
	 * Rewrites the resource names used by the Tf, Do, gs, scn, SCN, sh, cs,
	 * CS, BDC and DP operators of the stream's content according to the given
	 * renamings.
	 * 
	 * @return the rewritten content, or the original content if nothing was
	 *         renamed
	 */
	public static byte[] renameResources(Hashtable renamings, PDFStream stream) throws PDFException{
		
		// Every replacement records offsets into this one array. They are applied together at the
		// end, so the offsets stay valid while scanning.
		byte[] content = stream.getDecodedData();
        ContentRewriter replacements = new ContentRewriter();
        
        // bail if no renamings.
        if (renamings == null || renamings.size() == 0)
        	return content;

		Hashtable fontMappings = (Hashtable) renamings.get("Font");
        
		if (fontMappings != null) {
			byte[] opBytes = "Tf".getBytes();
			int idx = indexOfToken(content, 0, opBytes);

			while (idx != -1) {
				// skip the font size, then read the font name and find it in the map.
				int fontOpIdx = readTokenBefore(content, idx, null);

				if (fontOpIdx != -1) {
					StringBuffer sb = new StringBuffer();
					int fontIdx = readTokenBefore(content, fontOpIdx, sb);

					if (fontIdx != -1) {
						// Only name operands are renamed. Other tokens before the operator are
						// left untouched.
						if (sb.charAt(0) == '/') {
							String fontName = sb.substring(1);
							String fontAlias = (String) fontMappings.get(fontName);

							if (fontAlias != null) {
								replacements.replace(fontIdx, fontOpIdx, ("/" + fontAlias + ' ').getBytes());
							}
						}
					}
				}
				// Searching resumes past the operator. A hit that is not preceded by a renamable
				// name is just skipped.
				idx = indexOfToken(content, idx + opBytes.length, opBytes);
			}
		}
		
		// handle xobjects (Do) and extgstates (gs), whose single operand is
		// the resource name.
		Hashtable xobjectMappings = (Hashtable) renamings.get("XObject");
		
		if (xobjectMappings != null) {
			renameOperands(content, "Do".getBytes(), xobjectMappings, replacements);
		}

		Hashtable extGStateMappings = (Hashtable) renamings.get("ExtGState");
		
		if (extGStateMappings != null) {
			renameOperands(content, "gs".getBytes(), extGStateMappings, replacements);
		}

		// patterns (scn, SCN), shadings (sh), color spaces (cs, CS) and
		// property lists (BDC, DP) take the resource name as their last operand.
		Hashtable patternMappings = (Hashtable) renamings.get("Pattern");
		
		if (patternMappings != null) {
			renameOperands(content, "scn".getBytes(), patternMappings, replacements);
			renameOperands(content, "SCN".getBytes(), patternMappings, replacements);
		}

		Hashtable shadingMappings = (Hashtable) renamings.get("Shading");
		
		if (shadingMappings != null) {
			renameOperands(content, "sh".getBytes(), shadingMappings, replacements);
		}

		Hashtable colorSpaceMappings = (Hashtable) renamings.get("ColorSpace");
		
		if (colorSpaceMappings != null) {
			renameOperands(content, "cs".getBytes(), colorSpaceMappings, replacements);
			renameOperands(content, "CS".getBytes(), colorSpaceMappings, replacements);
		}

		Hashtable propertiesMappings = (Hashtable) renamings.get("Properties");
		
		if (propertiesMappings != null) {
			renameOperands(content, "BDC".getBytes(), propertiesMappings, replacements);
			renameOperands(content, "DP".getBytes(), propertiesMappings, replacements);
		}
		
		if (replacements.hasReplacements()) {
			return replacements.apply(content);
		}
		return content;
	}

	/**
	 * @param content
	 *            source content
	 * @param opBytes
	 *            operator whose operand is renamed
	 * @param fontMappings
	 *            hashtable mapping original resource name (no leading '/') to
	 *            required resource name (no leading '/') Some mappings may not be
	 *            in scope!
	 * @param replacements
	 *            accumulator receiving reference renamings.
	 */
	private static void renameOperands(byte[] content, byte[] opBytes, Hashtable fontMappings, ContentRewriter replacements) {
		// The resource name is the last operand of each of these operators, so the token right
		// before the operator is replaced. The replacement span ends at the operator, and the alias is
		// written as a name (with its slash) and a trailing space to keep it separate from the
		// operator.
		int idx = indexOfToken(content, 0, opBytes);

		while (idx != -1) {
			// read resource name, then find it in the map.
			StringBuffer sb = new StringBuffer();
			int fontIdx = readTokenBefore(content, idx, sb);

			if (fontIdx != -1) {
				if (sb.charAt(0) == '/') {
					String fontName = sb.substring(1);
					
					String fontAlias = (String) fontMappings.get(fontName);

					if (fontAlias != null) {
						replacements.replace(fontIdx, idx, ("/" + fontAlias + ' ').getBytes());
					}
				}
			}

			idx = indexOfToken(content, idx + opBytes.length, opBytes);
		}
	}

	/**
	 * Returns the index of the first whole-token occurrence of toFind at or after startIdx, or -1.
	 * A match must start just after whitespace or a delimiter and end at the array's end or before
	 * one. For example, "Tf" inside "/Tfoo" is skipped.
	 */
	private static int indexOfToken(byte[] source, int startIdx, byte[] toFind) {
		// number of bytes of toFind matched so far, or -1 while inside
		// another token
		int checkIdx = -1;
		
		// checkIdx starts at -1, so a match cannot begin exactly at startIdx. Callers pass either
		// 0 or the index just past the previous operator, so a token at offset 0 is never matched.
		for (int i = startIdx; i < source.length; i++) {
			if (PdfLexer.isWhitespaceOrDelimiter(source[i])) {
				checkIdx = 0;
			} else if (checkIdx != -1 && source[i] == toFind[checkIdx]) {
				++checkIdx;
				if (checkIdx >= toFind.length) {
					if (i == source.length - 1 || PdfLexer.isWhitespaceOrDelimiter(source[i + 1])) {
						return i - toFind.length + 1;
					} else {
						// The operator bytes were a prefix of a longer token. Waiting for the next
						// separator keeps matching from starting partway through that token.
						checkIdx = -1;
					}
				}
			} else {
				checkIdx = -1;
			}
		}
		
		return -1;
	}

	/**
	 * Walks back from startIdx over whitespace, then over the preceding run of non-whitespace, and
	 * returns the index where that token starts. It appends the token text to sb when sb is
	 * non-null. It returns -1 when only whitespace, or nothing, lies before startIdx. Only
	 * whitespace separates tokens here, so with "/F1 12 Tf" and startIdx at "Tf" the result is the
	 * index of "12".
	 */
	private static int readTokenBefore(byte[] source, int startIdx, StringBuffer sb) {
		// start at the following token
		int tokenIdx = startIdx;

		// skip whitespace backwards to the end of the previous token
		while (--tokenIdx > 0) {
			if (!PdfLexer.isWhitespace(source[tokenIdx])) {
				break;
			}
		}

		// The loop stops at index 0 without testing it, so a token that starts at byte 0 is never
		// found and -1 comes back.
		if (tokenIdx <= 0) {
			return -1;
		}

		// there is a string of non-whitespace chars to the left.
		int endTokenIdx = tokenIdx;

		// find start of previous word.
		while (--tokenIdx > 0) {
			if (PdfLexer.isWhitespace(source[tokenIdx])) {
				break;
			}
		}

		// The second loop may stop either on the whitespace before the token or at index 0. Only
		// the whitespace case needs a step forward.
		if (PdfLexer.isWhitespace(source[tokenIdx])) {
			++tokenIdx;
		}

		if (sb != null) {
			sb.append(new String(source, tokenIdx, endTokenIdx - tokenIdx + 1));
		}
		
		return tokenIdx;
	}
	
	public ResourceCategory getFont(){
		return font;
	}
}
