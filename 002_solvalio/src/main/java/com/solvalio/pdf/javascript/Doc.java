/*
 * Wraps a PDFDocumentImpl as the Rhino "Doc" object, so scripts can read document data, reach form
 * fields, pages, layers and templates, and trigger viewer actions. Field lookups produce script
 * "Field" objects through the parent scope, and getTemplate produces "Template" objects the same
 * way. Operations that need the UI, such as closing, navigating, mailing or submitting, do nothing
 * until setViewerBean has been called. Mailing and submitting also pass through the
 * JavaScriptSettings warning and popup rules before anything is sent.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.actions.IEmailHandler;
import com.solvalio.pdf.actions.ISubmitActionEmailHandler;
import com.solvalio.pdf.actions.SubmitFormAction;
import com.solvalio.pdf.annotations.appearance.DocumentAnnotationFactory;
import com.solvalio.pdf.annotations.actions.ActionConverter;
import com.solvalio.pdf.dialogs.FileDialogs;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.document.TemplateSpawner;
import com.solvalio.pdfViewer.doc.NamedDestination;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.graphics.PdfPage;
import com.solvalio.xml.XmlElement;
import com.solvalio.xml.XmlException;
import com.solvalio.util.DebugLog;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.json.JsonParser;

/**
 * Provides a JavaScript wrapper for the PDF Document
 *
 */
public class Doc extends ScriptableObject {
	/**
	 * The PDF Document
	 */
	private PDFDocumentImpl m_Doc;
	
	/**
	 * The PDFViewerBean, if any
	 */
	private PDFViewerBean m_ViewerBean;

	/**
	 * Create a Doc associated with the given PDF Document
	 * @param doc The Document that will be wrapped
	 */
	public void jsConstructor(Object doc) {
		// The argument must be a PDFDocumentImpl, or the cast throws. Every other member reads
		// m_Doc, so it must be set before any script call.
		m_Doc = (PDFDocumentImpl)doc;
	}
	
	/**
	 * @return the className 
	 */
	@Override
	public String getClassName() {
		return "Doc";  
	}
	
	/**
	 * Get a Field based on the Field's Name
	 * @param cName The name of the field to get
	 * @return Field or null
	 */
	public Object jsFunction_getField(String cName) {
		// os is the constructor argument array for the script "Field" object, and it holds either
		// a FormField or one of its widgets.
		Object f = null;
		Object[] os = new Object[1]; 
		
		//Try to get a Field with this name
		FormField ff = m_Doc.getAcroForm().getField(cName);
		if (ff != null)
			os[0] = ff;
		else if (ff == null && cName.indexOf(".") > -1)
		{
			// A name such as "Name.2" that has no direct match is read as widget 2 of the parent
			// field "Name". The widget is used only if the parent has more than two widgets. A
			// non-numeric suffix such as "a.b" ends in the catch block and finds nothing.
			int iIndex = -1;
			try {
				iIndex  = Integer.parseInt(cName.substring(cName.lastIndexOf(".")+1, cName.length()));
				String cParentName = cName.substring(0, cName.lastIndexOf("."));
				
				ff = m_Doc.getAcroForm().getField(cParentName);
				if (ff != null && ff.getWidgets().size() > iIndex)
					os[0] = ff.getWidgets().get(iIndex);
			} catch (NumberFormatException e) {
				//TODO: Should we try to locate field with fully qualified name?
			}
		}
		
		// The Field object is created inside an entered Rhino Context that is always exited. If
		// nothing matched, a name with surrounding spaces is retried once in trimmed form, so " x
		// " is looked up again as "x". Otherwise the miss is logged and null is returned.
		if (os[0] != null)
		{
			Context cx = Context.enter();
			try {
				f = cx.newObject(getParentScope(), "Field", os);
			} finally {
				Context.exit();
			}
		} else if (!(cName.equals(cName = cName.trim())))
			return jsFunction_getField(cName);
		else
			DebugLog.debug("Field '" + cName + "' not found.");
	
		return f;
	}

	/**
	 * Get the URL for this document
	 * @return the URL that was used to open the document
	 */
	public String jsGet_URL() {
		// Returns the path of the PDF source the document was read from.
		return m_Doc.getPDFSource().getPath();
	}
	
	/**
	 * Get 3D annots for the given page.
	 * @param iPageIndex The page index to get the 3D Annots for
	 * @return Always returns undefined
	 */
	public Object jsFunction_getAnnots3D(Integer iPageIndex)
	{
		return Undefined.instance;
	}
	
	/**
	 * Get the name of the n-th field in the list of fields
	 * @param add The index of the field to get the name of
	 * @return the full name of the field
	 */
	public String jsFunction_getNthFieldName(Integer add) {
		// Indexes the form's field list directly, so an index outside it throws instead of
		// returning undefined.
		return ((FormField) m_Doc.getAcroForm().getFieldList().get(add)).getFullFieldName();
	}
	
	/**
	 * Reads and writes the document's calculate flag, which scripts toggle through the calculate
	 * property.
	 */
	public Boolean jsGet_calculate() {
		return m_Doc.isCalculate();
	}

	public void jsSet_calculate(Boolean bCalc) {
		m_Doc.setCalculate(bCalc);
	}
	
	/**
	 * Builds a JSON object text from the non-null document info entries and parses it into a
	 * script object. A JSON parse failure is printed and yields null.
	 */
	public Object jsGet_info() throws PDFException {
		DocumentInfo docInfo = m_Doc.getDocumentInfo();
		org.mozilla.javascript.json.JsonParser  jParse = new org.mozilla.javascript.json.JsonParser(Context.enter(), this);
		StringBuilder ret = new StringBuilder("{");
		
		append(ret, "Title", docInfo.getTitle());
		append(ret, "Author", docInfo.getAuthor());
		append(ret, "Subject", docInfo.getSubject());
		append(ret, "Keywords", docInfo.getKeywords());
		append(ret, "Creator", docInfo.getCreator());
		append(ret, "Producer", docInfo.getProducer());
		append(ret, "CreationDate", docInfo.getCreationDate() == null ? null : docInfo.getCreationDate().toString());
		append(ret, "ModDate", docInfo.getModDate() == null ? null : docInfo.getModDate().toString());
		append(ret, "Trapped", docInfo.getTrapped());

		try {
			// Children of any XMP schema element that declares the pdfx namespace are added as
			// extra keys. substring(5) drops the first five characters of the element name, so
			// "pdfx:Foo" becomes "Foo". XML or PDF errors here are printed, and the standard
			// entries are still returned.
			String bXMP = docInfo.getXMPMetadata("UTF-8");  //TODO: Should we use proper encoding from PDFDoc?
			if (!PdfUtil.isEmpty((Object) bXMP))
			{
				XmlElement xeXMP = new XmlElement();
				xeXMP.parse(bXMP);

				XmlElement xeRDF = xeXMP.getChild("rdf:RDF");
				if (xeRDF != null) {

					List<XmlElement> schemas = xeRDF.getChildren();
					for (XmlElement schem : schemas)
					{

						//We are only interested in the pdfx namespace so far
						String nsVal = schem.getAttribute("xmlns:pdfx");
						if ("http://ns.adobe.com/pdfx/1.3/".equals(nsVal))
						{
							List<XmlElement> xeList = schem.getChildren();
		
							for (XmlElement xeCur : xeList)
								append(ret, xeCur.getName().substring(5),  xeCur.getText());						
						}
					}
				}
			}
		} catch (XmlException e) {
			e.printStackTrace();
		} catch (PDFException e) {
			e.printStackTrace();
		}
		ret.append("}");
		try {
			return jParse.parseValue(ret.toString());
		} catch (JsonParser.ParseException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Null values are skipped entirely. A separator is added only once sb holds more than the
	 * opening brace. Backslash is escaped first so the escapes added after it are not doubled. For
	 * example, the value a"b is written as "a\"b".
	 */
	private void append(StringBuilder sb, String key, String value)
	{
		if (value != null)
		{
			if (sb.length() > 1)
				sb.append(", ");
			// escape characters that would break the JSON string literal
			String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"")
					.replace("\n", "\\n").replace("\r", "\\r");
			sb.append("\"" + key + "\":" + "\"" + escaped + "\"");
		}
	}
	
	/**
	 * @return The number of fields described by the PDF's form
	 */
	public Integer jsGet_numFields() {
		//Get the fields
		Vector<FormField> fFields = m_Doc.getAcroForm().getFieldList();
	
		//Get the number of fields
		return new Integer(fFields.size());
	}

	/**
	 * @return The number of pages in the PDF document
	 */
	public Integer jsGet_numPages() {
		// Page count of the wrapped document, boxed for Rhino.
		return new Integer(m_Doc.getPageCount());
	}

	/**
	 * Recalculates the form fields.
	 */
	public void jsFunction_calculateNow() {
		// Passes no particular field, so the recalculation is not tied to one trigger.
		m_Doc.recalculate((FormField) null);
	}

	/**
	 * 
	 * @param bNoSave Whether or not to save the document 
	 */
	public void jsFunction_closeDoc(Boolean bNoSave) {
		// Without a viewer bean this does nothing. A missing bNoSave means the document is saved
		// on close, and true means it closes without saving.
		if (m_ViewerBean == null)
			return;

		boolean bSave = true;
		if (bNoSave != null)
		{
			bSave = !bNoSave.booleanValue();
		}

		m_ViewerBean.getWindowHandler().closeDoc(bSave);
	}

	public void jsFunction_importAnFDF(String cDIPath) {
		// An empty or nonexistent path makes the user pick an .fdf file, but only when a viewer is
		// present. Without a viewer, the given path is passed on unchanged. Import failures are
		// printed, not thrown.
		if ((PdfUtil.isEmpty((Object) cDIPath) || !new File(cDIPath).exists()) && m_ViewerBean != null)
			cDIPath = FileDialogs.chooseFile(m_ViewerBean, null, false, FileDialogs.OPEN, new String[] { "fdf" }, "fdf");

		try {
			m_Doc.getAcroForm().importFDF(cDIPath);
		} catch (PDFException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Emails the document or parts of it if a {@link IEmailHandler} is
	 * configured.
	 * 
	 * @param oObj
	 *            NativeObject that is in the following format:
	 *            cTo
	 *            (string)
	 *            cCc
	 *            (string)
	 *            cBcc
	 *            (string)
	 *            cSubject
	 *            (string)
	 *            cMsg
	 *            (string)
	 *            
	 */
	public void jsFunction_mailDoc(Object oObj) {
		// Silently returns unless the argument is a script object and the viewer supplies an email
		// handler.
		if (!(oObj instanceof NativeObject))
			return;

		if (getEmailHandler() == null)
			return;
		
		NativeObject no = (NativeObject) oObj;
		
		String to		= (String) no.get("cTo");
		String cc		= (String) no.get("cCc");
		String bcc		= (String) no.get("cBcc");
		String subj		= (String) no.get("cSubject");
		String msg		= (String) no.get("cMsg");		
		
		// iRet becomes 0 only when sending is allowed. That happens when mail warnings are off, or
		// when popups are allowed and the user confirms. With warnings on and popups off, nothing
		// is sent.
		int iRet = -1;
		
		if (!JavaScriptSettings.isMailDocWarn())
			iRet = 0;
		else
			if (JavaScriptSettings.isAllowPopups())
				if (MessageDialog.showConfirm(null, "Allow application to send email?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					iRet = 0;
		
		if (iRet == 0)
			getEmailHandler().handleEmail(to, cc, bcc, subj, msg);
	}
	
	/**
	 * Uses Rhino's static varargs signature, so scrptbl is the Doc instance. The named parameters
	 * listed are gathered into hArgMap.
	 */
	public static void jsFunction_submitForm(final Context context, final Scriptable scrptbl,
			 Object[] args, Function function) 
	throws QJSUtil.JSUnsupportedException, PDFException, MalformedURLException
	{
		Hashtable<Object, Object> hArgMap = QJSUtil.getArgumentsMap(args,
				new String[] {"cURL", "bFDF", "bEmpty", "aFields", "bGet" ,
							  "bAnnotations", "bXML", "bIncrChanges", "bPDF", "bCanonical", 
							  "bExclNonUserAnnots", "bExclFKey", "cPassword", "bEmbedForm", 
							  "oJavaScript", "cSubmitAs", "bInclNMKey", "aPackets", "cCharset", "oXML", 
							  "cPermID", "cInstID", "cUsageRights"});

		// cURL is converted with toString and later parsed as a URL. A malformed URL throws
		// MalformedURLException to the script caller before any prompt appears.
		String cURL = hArgMap.get("cURL").toString();
		((Doc) scrptbl).m_Doc.getAcroForm();
			
		//Map PDF Flags
		int iFlags = 0;

		//Not FDF: export as HTML
		if (hArgMap.get("bFDF") != null && !((Boolean)hArgMap.get("bFDF")).booleanValue())
			iFlags |= 4;
		
		//Empty fields?
		if (hArgMap.get("bEmpty") != null && ((Boolean)hArgMap.get("bEmpty")).booleanValue())
			iFlags |= 2;
		
		//Get fields as an array
		List<String> aFields = null;
		Object oFields = hArgMap.get("aFields");
		if (oFields != null)
		{
			aFields = new Vector<String>();
			Object[] aFieldNames = QJSUtil.getArray(oFields);
			
			for (int i = 0; i < aFieldNames.length; i++)
				aFields.add((String) aFieldNames[i]);
		}
		
		//Web Get
		Object oWebGet = hArgMap.get("bGet");

		//Include Annotations?
		Object oIncludeAnnots = hArgMap.get("bAnnotations");

		//Submit as XML?
		boolean bAsXML = false;
		if (hArgMap.get("bXML") != null && ((Boolean)hArgMap.get("bXML")).booleanValue())
			bAsXML = true;
		
		//Include Incr Changes?
		Object oIncrChanges = hArgMap.get("bIncrChanges");
	
		//Submit as PDF?
		if (hArgMap.get("bPDF") != null && ((Boolean)hArgMap.get("bPDF")).booleanValue())
			iFlags |= 0x100;

		//Canonicalize Date Format
		Object oCanonical = hArgMap.get("bCanonical");
		
		//Excluding Non-user annots?
		Object oExcNonUserAnns = hArgMap.get("bExclNonUserAnnots");
		
		//Exclude F Key
		Object oExcludeFKey = hArgMap.get("bExclFKey");
		
		//Password
		Object oPassword = hArgMap.get("cPassword");
		
		//Embed form?
		Object oEmbedForm = hArgMap.get("bEmbedForm");
		
		//JavaScript
		Object oScript = hArgMap.get("oJavaScript");
		
		//Submit as
		String cSubmitAs = null;
		// The submit flags accumulate by OR. For example, bEmpty true with cSubmitAs "xfdf" gives
		// iFlags 0x22. "xml" only sets bAsXML, and "xdp" adds nothing.
		if ((cSubmitAs = (String) hArgMap.get("cSubmitAs")) != null)
			if ("xfdf".equalsIgnoreCase(cSubmitAs))
				iFlags |= 0x20;
			else if ("html".equalsIgnoreCase(cSubmitAs))
				iFlags |= 4;
			else if ("xdp".equalsIgnoreCase(cSubmitAs))
				; // no flag for xdp
			else if ("xml".equalsIgnoreCase(cSubmitAs))
				bAsXML = true;

		//Include non-nm key?
		Object oExclNMKey = hArgMap.get("bInclNMKey");
		
		//Include XFA?
		Object oExclPackets = hArgMap.get("aPackets");
		
		//Charset
		Object oCharset = hArgMap.get("cCharset");

		//Extra XML?
		Object oExtraXML = hArgMap.get("oXML");
		
		Object oPermID = hArgMap.get("cPermID");

		Object oInstID = hArgMap.get("cInstID");
		
		Object oUsageRights = hArgMap.get("cUsageRights");

		SubmitFormAction submitAction = null;

		// aFields stays null when no field list was passed.
		submitAction = new SubmitFormAction(new URL(cURL), iFlags, bAsXML);
		
		submitAction.setFields(aFields);
		
		// As in mailDoc, the action goes to the viewer only when warnings are off, or when popups
		// are allowed and the user accepts the prompt naming cURL. Without a viewer bean, the
		// submit action is built but never handled.
		int iRet = -1;
		if (((Doc) scrptbl).getViewerBean() != null)
		{
			if (!JavaScriptSettings.isSubmitFormWarn())
				iRet = 0;
			else
				if (JavaScriptSettings.isAllowPopups())
				{
					if (MessageDialog.showConfirm(null, "Allow application to connect to the following URL?\n" + cURL, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
						iRet = 0;
				}
					

			if (iRet == 0 && ((Doc) scrptbl).getViewerBean() != null)
				((Doc) scrptbl).getViewerBean().handleAction(submitAction);
		}
	}
	
	/**
	 * Returns one script OCG per document layer, in layer index order.
	 */
	public Object[] jsFunction_getOCGs(Integer iPage){
		Object[] oa = new Object[m_Doc.getLayerCount()];
		for (int i = 0; i < oa.length; i++)
			oa[i] = OCG.createLayer(m_Doc.getLayer(i), m_Doc, this);
		
		return oa;
	}
	
	/**
	 * A missing page number means page 0. "Art", "Bleed" and "Trim", matched case-insensitively,
	 * pick those boxes, and "BBox" picks the media box. Any other name, or a requested box the
	 * page lacks, falls back to the crop box. The result is [minX, minY, maxX, maxY].
	 */
	public Double[] jsFunction_getPageBox(String boxType, Integer pageNumber){
		if (pageNumber == null)
			pageNumber = 0;
		
		Rectangle2D rect = null;
		
		IPDFPage page = m_Doc.getIPage(pageNumber);
		
		if ("Art".equalsIgnoreCase(boxType)){
			rect = page.getArtBox();
		} else if ("Bleed".equalsIgnoreCase(boxType)){
			rect = page.getBleedBox();
		} else if ("Trim".equalsIgnoreCase(boxType)){
			rect = page.getTrimBox();
		}
		
		if ("BBox".equalsIgnoreCase(boxType))
			rect = page.getMediaBox();
		else if (rect == null)
			rect = page.getCropBox();
			
		return new Double[] {
			rect.getMinX(), rect.getMinY(),
			rect.getMaxX(), rect.getMaxY()
		};
	}
	
	/**
	 * A missing page number defaults to page 0, as in getPageBox.
	 */
	public Integer jsFunction_getPageRotation(Integer pageNumber){
		if (pageNumber == null)
			pageNumber = 0;
		
		IPDFPage page = m_Doc.getIPage(pageNumber);
		
		return page.getPageRotation();
	}
	
	/**
	 * With no argument every field is reset, and no recalculation follows. With a name or array of
	 * names, each existing field is reset and unknown names are skipped. A failing reset is logged
	 * so the rest continue, and recalculation then runs once at the end.
	 */
	public void jsFunction_resetForm(Object oFieldBegin){
		// TODO: support cField as well.
		if (oFieldBegin == null || (oFieldBegin instanceof Undefined)){
			try {
				m_Doc.getAcroForm().resetFields();
			} catch (PDFException pe) {
				DebugLog.error(pe);
			}
		} else {
			Object[] oName = QJSUtil.getArray(oFieldBegin);
			
			for (int i = 0; i < oName.length; i++) {
				FormField ff = m_Doc.getAcroForm().getField(oName[i].toString());
				try {
					if (ff != null) {
						ff.reset();
					}
				} catch (PDFException e) {
					DebugLog.error(e);
				}
			}
			// recalculate the fields
			m_Doc.recalculate((FormField) null);
		}
	}
	
	// TODO: reflect other parameters
	public Annotation jsFunction_addAnnot(NativeObject no){
		// Only type "Line" creates an annotation. Its points must be [[x1, y1], [x2, y2]] holding
		// Doubles. Any other type leaves annot null, and a wrapper around null is returned.
		DocumentAnnotationFactory daf = new DocumentAnnotationFactory(m_Doc);
		com.solvalio.pdf.annotations.Annotation annot = null;
		
		if ("Line".equals(no.get("type"))) {
			NativeArray points 		= (NativeArray) no.get("points");
			NativeArray startP      = (NativeArray) points.get(0);
			NativeArray endP		= (NativeArray) points.get(1);
			Object iX1 = startP.get(0);
			Object iY1 = startP.get(1);
			Object iX2 = endP.get(0);
			Object iY2 = endP.get(1);
			
			annot = daf.createLine(null, ((Double)iX1).doubleValue(), ((Double)iY1).doubleValue(), ((Double)iX2).doubleValue(), ((Double)iY2).doubleValue());
		}
		
		if (annot != null) {
			
			// Optional properties are applied only when present. strokeColor goes through
			// Color.getJavaColor, so "T" sets a null color. The annotation is attached to a page
			// only when "page" is given, and revalidate runs after all properties are set.
			if (no.get("width") != null)
				annot.setBorderWidth(((Number)no.get("width")).doubleValue());
			
			if (no.get("author") != null)
				annot.setCreator(no.get("author").toString());
			
			if (no.get("strokeColor") != null)
				annot.setColor(Color.getJavaColor(QJSUtil.getArray(no.get("strokeColor"))));
			
			if (no.get("page") != null) {
				try {
					PdfPage page = (PdfPage) m_Doc.getIPage(((Number)no.get("page")).intValue());
					page.addAnnotation(annot);
				} catch (PDFException e) {
					e.printStackTrace();
				}
			}
			annot.revalidate();
		}

		return new Annotation(annot);
	}
	
	/**
	 * The script passes x1, y1, x2, y2 measured from the top-left corner. These are converted to a
	 * bottom-left rectangle using the top of the media box. For example, with media box y 0 and
	 * height 792, [10, 20, 110, 50] gives height 30, y 742, x 10 and width 100.
	 */
	public Field jsFunction_addField(String cName, String cType, Integer iPage,
			Object oRect) { // x1, y1, x2, y2 all relative to top-left corner of the page
		
		IPDFPage page = (PdfPage) m_Doc.getIPage(iPage);
		if (page != null && page instanceof PdfPage)
		{
			Object[] dRect = QJSUtil.getArray(oRect);
			double dPageHeight = page.getMediaBox().getY() + page.getMediaBox().getHeight();
			double dhRect = Double.parseDouble(String.valueOf(dRect[3])) - Double.parseDouble(String.valueOf(dRect[1]));
			double dyRect = dPageHeight - Double.parseDouble(String.valueOf(dRect[1])) - dhRect;
			double dxRect = Double.parseDouble(String.valueOf(dRect[0]));
			double dRectWidth = Double.parseDouble(String.valueOf(dRect[2])) - dxRect;
			Rectangle2D.Double r2dFieldRect = new Rectangle2D.Double(dxRect, dyRect, dRectWidth, dhRect);
			try {
				// The new field is returned through jsFunction_getField by its full name, so it is
				// a fresh script Field object. Creation errors are logged and give null.
				FormField ff = ((PdfPage)page).addField(cName, cType, r2dFieldRect, 0);
				if (ff == null)
					return null;
				else
					return (Field) jsFunction_getField(ff.getFullFieldName());
				
			} catch (PDFException e) {
				DebugLog.error(e);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * The destination is looked up even without a viewer. Only with a viewer is a goto-page action
	 * built, given the destination's view settings and handled.
	 */
	public void jsFunction_gotoNamedDest(String cName) throws PDFException{
		NamedDestination destination = m_Doc.getDestination(cName);
		
		if (m_ViewerBean != null) {
			GotoPageAction gotoAction = new GotoPageAction(destination.getPage());
			ActionConverter.applyDestination(gotoAction, destination);
			m_ViewerBean.handleAction(gotoAction);
		}
	}	
	
	/**
	 * The cases fall through on purpose, so each argument count also fills every earlier argument.
	 * Defaults are the page count for nPage, which places the page after the last page, and true
	 * for rename and overlay. A Double page number from script is truncated to int. For example,
	 * ("T1", 2.0) spawns at page 2 with rename and overlay true. Spawn failures are printed, and
	 * the result is always null.
	 */
	public static Object jsFunction_spawnPageFromTemplate(final Context context,
			 final Scriptable scrptbl, Object[] args,
			 Function function){
		String cTemplate = "";
		Integer nPage    = ((Doc) scrptbl).getDoc().getPageCount();
		Boolean bRename = Boolean.TRUE;
		Boolean bOverlay = Boolean.TRUE;
		Object   oXObject = null;

		switch (args.length)
		{
		case 5:
			oXObject = args[4];
		case 4:
			bOverlay = (Boolean) args[3];
		case 3:
			bRename = (Boolean) args[2];
		case 2:
			nPage = (args[1] instanceof Double ? ((Double) args[1]).intValue() : ((Integer) args[1]));
		case 1:
			cTemplate = (String) args[0]; 
			break;
		default:
			;
		}
		System.out.println("spawn(" + cTemplate + ", " + nPage + ", " + bRename + ", " + bOverlay + ", " + oXObject + ");");
		try {
			TemplateSpawner.spawn(((Doc) scrptbl).getDoc(), cTemplate, nPage, bRename.booleanValue(), bOverlay.booleanValue(), true);
		} catch (PDFException pe){
			pe.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Only names in the document's template list produce a script "Template" object, built from
	 * the name and the document. An unknown name, or any exception, yields null after logging.
	 */
	public Object jsFunction_getTemplate(String cTemplate){
		try {
			if (m_Doc.getTemplateNames().contains(cTemplate)) {
				Object[] args = new Object[2];
				args[0] = cTemplate;
				args[1] = m_Doc;
				Object template = null;
				Context cx = Context.enter();
				try {
					template = cx.newObject(getParentScope(), "Template", args);
				} finally {
					Context.exit();
				}
				return template;
			} else {
				return null;
			}
		} catch (Exception ex) {
			DebugLog.error(ex);
			return null;
		}
	}
	
	/**
	 * @return returns the ISubmitActionEmailHandler of the viewer bean
	 *         or null if no viewer bean is assigned.
	 */
	private ISubmitActionEmailHandler getSubmitActionEmailHandler()
	{
		if (m_ViewerBean != null)
			return m_ViewerBean.getSubmitActionEmailHandler();
		else
			return null;
	}

	/**
	 * @return the IEmailHandler of the viewer bean or null if
	 *         no viewer bean is assigned.
	 */
	private IEmailHandler getEmailHandler()
	{
		// mailDoc relies on this to decide whether any mail can be sent at all.
		if (m_ViewerBean != null)
			return m_ViewerBean.getEmailHandler();
		else
			return null;
	}

	/**
	 * Exposes the wrapped document to static script entry points such as spawnPageFromTemplate.
	 */
	public PDFDocumentImpl getDoc()
	{
		return m_Doc;
	}

	/**
	 * @return the m_ViewerBean
	 */
	public PDFViewerBean getViewerBean()
	{
		return m_ViewerBean;
	}

	/** Sets the viewer bean associated with this JavaScript object
	 * @param viewerBean the m_ViewerBean to set
	 */
	public void setViewerBean(PDFViewerBean viewerBean)
	{
		// Until this is called, closeDoc, gotoNamedDest, importAnFDF's file chooser, mailDoc and
		// submitForm have no viewer to act through.
		this.m_ViewerBean = viewerBean;
	}

}
