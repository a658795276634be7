/*
 * Script object holding a template name and its document. The spawn function reads up to four
 * positional arguments, fills in defaults for missing ones and passes the name, document and
 * options to TemplateSpawner.spawn.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.pdfViewer.document.TemplateSpawner;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Template extends ScriptableObject {
	private String m_Name = "";
	private PDFDocumentImpl m_Doc;
	
	public Template() {
	}
	
	/**
	 * The first argument is stored as the template name and the second as the document.
	 */
	public void jsConstructor(Object objDoc, Object objName) {
		m_Name = (String) objDoc;
		m_Doc = (PDFDocumentImpl) objName;
	}

	public String getClassName() { 
		return "Template";
	}
	

	///////////////////////////////////////////////////////////////////////////
	// FUNCTIONS
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Spawns this template in its document.
	 *
	 * Arguments: the page number (defaults to the page count), two flags that
	 * both default to true, and a fourth argument that is ignored.
	 */
	public static Object jsFunction_spawn(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {
		Template templ = (Template) thisObj;
		String templateName = templ.getName();
		PDFDocumentImpl doc = ((Template) thisObj).getDoc(); 
		// With no arguments, the page number is the document's page count.
		Integer pageNumber = doc.getPageCount();
		Boolean search = true;
		Boolean dirty = true;
		Object scriptBool;
		
		// Cases fall through, so with n arguments every argument below index n is read, and more
		// than four arguments leave every default in place. args[3] is read but not passed on.
		// args[0] may be a Double or an Integer and is truncated, so 2.0 gives 2.
		switch (args.length) {
			case 4: scriptBool = args[3];
			case 3: search = (Boolean) args[2];
			case 2: dirty = (Boolean) args[1];
			case 1: pageNumber = (args[0] instanceof Double ? ((Double)args[0]).intValue() : ((Integer)args[0]).intValue());
		}
		
		try {
			TemplateSpawner.spawn(((Template) thisObj).getDoc(), templateName, pageNumber.intValue(), dirty.booleanValue(), search.booleanValue(), true);
		} catch (PDFException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public PDFDocumentImpl getDoc() {
		return m_Doc;
	}

	public String getName() {
		return m_Name;
	}

}
