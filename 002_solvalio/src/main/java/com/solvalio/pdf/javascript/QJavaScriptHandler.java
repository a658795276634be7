/*
 * Runs a PDF document's JavaScript with Mozilla Rhino. A static initializer builds one shared
 * scope of standard objects plus a Global object. Each handler builds its own top-level scope on
 * that prototype: it defines the host classes, places singletons such as app, util and console,
 * creates the Doc object and exposes QJavaScript's public static methods as global functions. Each
 * event entry point fills a Hashtable of event properties, turns it into an Event through
 * createEvent and passes it to runWithEvent, which checks activation, publishes the event as
 * 'event', evaluates the script against the Doc object and then restores the old value.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.JSAction;
import com.solvalio.pdf.annotations.Widget;
import com.solvalio.pdf.util.DefaultJSEnabler;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.util.DebugLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class QJavaScriptHandler {
	/**
	 * The per-handler top-level scope. All definitions and the 'event' variable live here, so
	 * separate handlers do not share them.
	 */
	private ScriptableObject scope;

	/**
	 * Created in initScope. It serves as the script scope in evaluateScript, as the target of
	 * document, link and page events, and as the source of the document for the activation check.
	 */
	private Doc docObject;
	
	/**
	 * Built once by the static initializer and used as the prototype of every handler's scope.
	 */
	private static ScriptableObject sharedScope;

	public enum State {
		ACTIVE, INACTIVE, UNKNOWN };
		
	/**
	 * Read and set together with state under isActive's lock, so the enabling check runs at most
	 * once per handler.
	 */
	private boolean activationChecked = false;
	/**
	 * Volatile because getState and setState read and write it without the lock that isActive
	 * holds.
	 */
	private volatile State state = State.UNKNOWN;

	/* JavaScript commands associated with the document */
	public static final String LINK = "Link";
	public static final String FIELD = "Field";
	public static final String DOC = "Doc";
	public static final String PAGE = "Page";

	/* JavaScript keys for field JS events. */
	public static final String KEYSTROKE = "Keystroke";
	public static final String VALIDATE = "Validate";
	public static final String BEFORE = "Before";
	public static final String CALCULATE = "Calculate";
	public static final String FORMAT = "Format";
	public static final String FOCUS = "Focus";
	public static final String BLUR = "Blur";

	/* JavaScript keys for mouse events. */
	public static final String MOUSE_UP = "MouseUp";
	public static final String MOUSE_DOWN = "MouseDown";
	public static final String MOUSE_ENTER = "MouseEnter";
	public static final String MOUSE_EXIT = "MouseExit";
	
	/* JavaScript keys for bookmark events. */
	public static final String BOOKMARK = "Bookmark";

	/* JavaScript commands associated with pages */
	public static final String OPEN = "Open";
	public static final String CLOSE = "Close";
	
	// Javascript Document keys
	public static final String WILL_SAVE = "WillSave";
	public static final String DID_SAVE = "DidSave";
	public static final String WILL_PRINT = "WillPrint";
	public static final String DID_PRINT = "DidPrint";

	public QJavaScriptHandler(PDFDocumentImpl viewerHost) {
		initScope(viewerHost);
	}
	
	private void initScope(PDFDocumentImpl viewerHost) {
		Context cx = Context.enter();

		// newObject gives a plain object. Setting its prototype to the shared scope and clearing
		// its parent makes it a top-level scope that finds the standard objects through the
		// prototype chain.
		scope = (ScriptableObject)cx.newObject(sharedScope);
		scope.setPrototype(sharedScope);
		scope.setParentScope(null);

		try {
			// Each class must be defined before cx.newObject can create an instance of it by name.
			// Defining Doc here is what lets createDocObject at the end of this block succeed.
			ScriptableObject.defineClass(scope, Field.class);
			ScriptableObject.defineClass(scope, Event.class);
			ScriptableObject.defineClass(scope, OCG.class);
			ScriptableObject.defineClass(scope, SignatureInfo.class);
			ScriptableObject.defineClass(scope, Doc.class);
			ScriptableObject.defineClass(scope, Matrix2D.class);
			ScriptableObject.defineClass(scope, Template.class);
			ScriptableObject.defineClass(scope, App.class);
			Scriptable mApp = cx.newObject(scope, "App");
			scope.put("app", scope, mApp);
			ScriptableObject.defineClass(scope, Util.class);
			Scriptable mUtil = cx.newObject(scope, "Util");
			scope.put("util", scope, mUtil);
			ScriptableObject.defineClass(scope, Console.class);
			Scriptable mConsole = cx.newObject(scope, "Console");
			scope.put("console", scope, mConsole);
			ScriptableObject.defineClass(scope, Field.Display.class);
			Scriptable mDisplay = cx.newObject(scope, "Field.Display");
			scope.put("display", scope, mDisplay);
			ScriptableObject.defineClass(scope, Field.Border.class);
			Scriptable mBorder = cx.newObject(scope, "Field.Border");
			scope.put("border", scope, mBorder);
			ScriptableObject.defineClass(scope, Field.Style.class);
			Scriptable mStyle = cx.newObject(scope, "Field.Style");
			scope.put("style", scope, mStyle);
			ScriptableObject.defineClass(scope, Color.class);
			Scriptable mColor = cx.newObject(scope, "Color");
			scope.put("color", scope, mColor);

			// The identity object exists only when identity properties are configured; otherwise
			// scripts see no 'identity'.
			if(JavaScriptSettings.getIdentityProperties() != null) {
				ScriptableObject.defineClass(scope, Identity.class);
				Object[] IdentityArgs = new Object[] { JavaScriptSettings.getIdentityProperties() };
				Scriptable mIdentity = cx.newObject(scope, "Identity", IdentityArgs);
				scope.put("identity", scope, mIdentity);
			} // end if( identity )

			// XFA is reported as not installed.
			scope.put("xfa_installed", scope, false);
			scope.put("xfa_version", scope, 10);
			
			createDocObject(viewerHost);
		} catch (IllegalAccessException e) {
			if (DebugLog.isDebugEnabled())
				e.printStackTrace();
		} catch (InstantiationException e) {
			if (DebugLog.isDebugEnabled())
				e.printStackTrace();
		} catch (InvocationTargetException e) {
			if (DebugLog.isDebugEnabled())
				e.printStackTrace();
		} finally {
			// Each Context.enter in this class is paired with an exit in a finally block, since
			// Rhino counts nested entries per thread.
			Context.exit();
		}

		// This part runs after the finally, outside any entered Context.
		Method methods[] = QJavaScript.class.getDeclaredMethods();

		// Only the public static methods are exposed as global script functions.
		Vector<String> QJavaScriptFunction = new Vector<String>();
		for (int i = 0; i < methods.length; i++) {
			if (Modifier.isPublic(methods[i].getModifiers()) && Modifier.isStatic(methods[i].getModifiers())) {
				QJavaScriptFunction.add(methods[i].getName());
			}
		}

		String names[] = new String[QJavaScriptFunction.size()];
		QJavaScriptFunction.toArray(names);

		// DONTENUM keeps these functions out of a for-in enumeration of the global scope.
		scope.defineFunctionProperties(names, QJavaScript.class, ScriptableObject.DONTENUM);

		// Shared string constants
		scope.put("IDS_GT_AND_LT", scope, QJavaScript.IDS_GT_AND_LT);
		scope.put("IDS_LESS_THAN", scope, QJavaScript.IDS_LESS_THAN);
		scope.put("IDS_GREATER_THAN", scope, QJavaScript.IDS_GREATER_THAN);
		scope.put("IDS_PM", scope, QJavaScript.IDS_PM);
		scope.put("IDS_AM", scope, QJavaScript.IDS_AM);
		scope.put("IDS_MONTH_INFO", scope, QJavaScript.IDS_MONTH_INFO);
		scope.put("IDS_INVALID_VALUE", scope, QJavaScript.IDS_INVALID_VALUE);
		scope.put("IDS_INVALID_DATE", scope, QJavaScript.IDS_INVALID_DATE);
	}
	
	public void setViewerBean(PDFViewerBean pdfViewer) {
		docObject.setViewerBean(pdfViewer);
	}

	private void createDocObject(PDFDocumentImpl viewerHost) {
		// Called from inside initScope's entered context. Rhino allows the nested enter, and the
		// matching exit keeps the count balanced.
		Context cx = Context.enter();

		try {
			Object[] args = new Object[] { viewerHost }; 
			docObject = (Doc) cx.newObject(scope, "Doc", args);
			scope.put("doc", scope, docObject);
		} finally {
			Context.exit();
		}
	}

	/**
	 * Runs the document's scripts as the viewer opens it: first each script of the catalog's
	 * /Names /JavaScript tree, in name order, then the /OpenAction when it is a JavaScript action.
	 * The viewer becomes the one the scripts work with. A script that cannot be read is logged.
	 */
	public void runDocumentScripts(PDFViewerBean viewer) {
		// The viewer is set on the doc object before any script runs. A PDFException from reading
		// the catalog or a script stops the remaining scripts and is only logged.
		setViewerBean(viewer);
		try {
			runCatalogScripts(docObject.getDoc().getCatalog());
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}

	/**
	 * A null catalog runs nothing. The name-tree scripts run before the OpenAction, and each
	 * receives the Open event.
	 */
	private void runCatalogScripts(PdfDictionary catalog) throws PDFException {
		if (catalog == null) {
			return;
		}
		PdfObject names = catalog.get("Names");
		if (names instanceof PdfDictionary) {
			PdfObject tree = ((PdfDictionary) names).get("JavaScript");
			if (tree instanceof PdfDictionary) {
				// The TreeMap orders scripts by String natural order, so "A10" runs before "A2". A
				// name seen twice keeps the value put last.
				java.util.TreeMap<String, PdfObject> scripts = new java.util.TreeMap<String, PdfObject>();
				collectNames((PdfDictionary) tree, scripts, 0);
				for (PdfObject action : scripts.values()) {
					JSAction js = toJSAction(action);
					if (js != null) {
						onDocumentOpen(js);
					}
				}
			}
		}
		JSAction open = toJSAction(catalog.get("OpenAction"));
		if (open != null) {
			onDocumentOpen(open);
		}
	}

	/**
	 * The entries of a name tree (its Names pairs and those of its Kids), to a depth of 32.
	 */
	private static void collectNames(PdfDictionary node, java.util.Map<String, PdfObject> entries, int depth)
			throws PDFException {
		// depth starts at 0, so the root and up to 32 levels of kids below it are read. Deeper
		// nodes are ignored, which keeps the recursion finite.
		if (depth > 32) {
			return;
		}
		PdfObject pairs = node.get("Names");
		if (pairs instanceof PdfArray) {
			PdfArray array = (PdfArray) pairs;
			// Names holds key/value pairs. The i + 1 check skips a trailing unpaired key, and null
			// keys are dropped.
			for (int i = 0; i + 1 < array.size(); i += 2) {
				PdfObject key = array.get(i);
				if (key != null) {
					entries.put(key.getStringValue(), array.get(i + 1));
				}
			}
		}
		PdfObject kids = node.get("Kids");
		if (kids instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) kids).size(); i++) {
				PdfObject kid = ((PdfArray) kids).get(i);
				if (kid instanceof PdfDictionary) {
					collectNames((PdfDictionary) kid, entries, depth + 1);
				}
			}
		}
	}

	/**
	 * @return the script of an action dictionary with /S /JavaScript (its /JS text or stream),
	 *         or null for any other object
	 */
	private static JSAction toJSAction(PdfObject obj) throws PDFException {
		if (!(obj instanceof PdfDictionary)) {
			return null;
		}
		PdfDictionary action = (PdfDictionary) obj;
		PdfObject type = action.get("S");
		// A missing /S or any other action type gives null.
		if (type == null || !type.isName("JavaScript")) {
			return null;
		}
		PdfObject js = action.get("JS");
		if (js instanceof PDFStream) {
			// Stream bytes map one to one onto characters through ISO-8859-1.
			return new JSAction(new String(((PDFStream) js).getDecodedData(), StandardCharsets.ISO_8859_1));
		} else if (js != null) {
			return new JSAction(js.decodeString());
		}
		return null;
	}

	/**
	 * Also used for each name-tree script, so those scripts see targetName "OpenAction" too.
	 * "Open" is the source name shown in Rhino errors.
	 */
	public void onDocumentOpen(JSAction action) throws PDFException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", DOC);
		props.put("name", "Open");
		props.put("target", docObject);
		props.put("targetName", "OpenAction");

		runWithEvent(action, createEvent(props), "Open");
	}

	public Event onDocumentClose(JSAction action) throws PDFException {
		return runDocEvent(action, CLOSE);
	}

	public Event onWillSave(JSAction action) throws PDFException {
		return runDocEvent(action, WILL_SAVE);
	}

	public Event onDidSave(JSAction action) throws PDFException {
		return runDocEvent(action, DID_SAVE);
	}

	public Event onWillPrint(JSAction action) throws PDFException {
		return runDocEvent(action, WILL_PRINT);
	}

	public Event onDidPrint(JSAction action) throws PDFException {
		return runDocEvent(action, DID_PRINT);
	}

	/**
	 * Shared by the close, save and print events. The type serves as both event.name and the
	 * source name in script errors.
	 */
	private Event runDocEvent(JSAction action, String type) throws PDFException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", DOC);
		props.put("name", type);
		props.put("target", docObject);

		return runWithEvent(action, createEvent(props), type);
	}

	// Runs a validate event for the field.
	public Event validateFieldEvent(JSAction action, Field field, String change, Object changeEx, Boolean keyDown,
			Boolean modifier, Boolean shift, String targetName, Object value) throws PDFException {
		// Hashtable rejects null values with a NullPointerException, so every argument stored here
		// must be non-null.
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", FIELD);
		props.put("name", "Validate");
		props.put("target", field);
		props.put("change", change);
		props.put("changeEx", changeEx);
		props.put("keyDown", keyDown);
		props.put("modifier", modifier);
		props.put("shift", shift);
		props.put("targetName", targetName);
		props.put("value", value);

		return runWithEvent(action, createEvent(props), VALIDATE);
	}

	// Perform the calculation using field and field value
	public Event calculateFieldEvent(JSAction action, Field field, Field source, String targetName) throws PDFException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", FIELD);
		props.put("name", "Calculate");
		props.put("target", field);
		// value and source are added only when present, because Hashtable cannot hold null.
		if (field.jsGet_value() != null)
			props.put("value", field.jsGet_value());
		if (source != null)
			props.put("source", source);
		props.put("targetName", targetName);

		return runWithEvent(action, createEvent(props), CALCULATE);
	}

	// Runs a format event for the field.
	public Event formatFieldEvent(JSAction action, Field field, Integer commitKey, String targetName,
			Boolean willCommit, Object value) throws PDFException {

		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", FIELD);
		props.put("name", "Format");
		props.put("target", field);
		props.put("commitKey", commitKey);
		props.put("targetName", targetName);
		props.put("willCommit", willCommit);
		// The same value is published as both value and change.
		if (value != null) {
			props.put("value", value);
			props.put("change", value);
		}

		return runWithEvent(action, createEvent(props), FORMAT);
	}

	// Runs a keystroke event for the field.
	public Event keystrokeFieldEvent(JSAction action, Field field, Integer commitKey, String change, Object changeEx,
			Boolean keyDown, Boolean modifier, Boolean shift, Integer selStart, Integer selEnd, String targetName,
			Object value, Boolean willCommit) throws PDFException {

		// As in validateFieldEvent, every value stored here must be non-null to go into the
		// Hashtable.
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", FIELD);
		props.put("name", KEYSTROKE);
		props.put("target", field);
		props.put("commitKey", commitKey);
		props.put("change", change);
		props.put("changeEx", changeEx);
		props.put("keyDown", keyDown);
		props.put("modifier", modifier);
		props.put("shift", shift);
		props.put("selStart", selStart);
		props.put("selEnd", selEnd);
		props.put("targetName", targetName);
		props.put("value", value);
		props.put("willCommit", willCommit);

		return runWithEvent(action, createEvent(props), KEYSTROKE);
	}

	public void onFieldFocus(JSAction action, Field field, Boolean modifier, Boolean shift, String targetName)
			throws PDFException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", FIELD);
		props.put("name", FOCUS);
		props.put("target", field);
		props.put("modifier", modifier);
		props.put("shift", shift);
		props.put("targetName", targetName);
		if (field.jsGet_value() != null)
			props.put("value", field.jsGet_value());

		// The Event is discarded, so focus and blur callers get nothing back.
		runWithEvent(action, createEvent(props), FOCUS);
	}

	public void onFieldBlur(JSAction action, Field field, Boolean modifier, Boolean shift, String targetName)
			throws PDFException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", FIELD);
		props.put("name", BLUR);
		props.put("target", field);
		props.put("modifier", modifier);
		props.put("shift", shift);
		props.put("targetName", targetName);
		if (field.jsGet_value() != null)
			props.put("value", field.jsGet_value());

		runWithEvent(action, createEvent(props), BLUR);
	}

	public void onFieldMouseEnter(JSAction action, Field field, Boolean modifier, Boolean shift, String targetName)
			throws PDFException {
		runFieldMouseEvent(action, field, modifier, shift, targetName, "MouseEnter", "MouseEnter");
	}

	public void onFieldMouseExit(JSAction action, Field field, Boolean modifier, Boolean shift, String targetName)
			throws PDFException {
		runFieldMouseEvent(action, field, modifier, shift, targetName, "MouseExit", "MouseExit");
	}

	public void onFieldMouseDown(JSAction action, Field field, Boolean modifier, Boolean shift, String targetName)
			throws PDFException {
		runFieldMouseEvent(action, field, modifier, shift, targetName, "MouseDown", MOUSE_DOWN);
	}

	public void onFieldMouseUp(JSAction action, Field field, Boolean modifier, Boolean shift, String targetName)
			throws PDFException {
		runFieldMouseEvent(action, field, modifier, shift, targetName, "MouseUp", MOUSE_UP);
	}

	public void onBookmarkMouseUp(JSAction action, Bookmark bookmark) throws PDFException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", BOOKMARK);
		props.put("name", MOUSE_UP);
		props.put("target", bookmark);

		runWithEvent(action, createEvent(props), MOUSE_UP);
	}

	public void onLinkMouseUp(JSAction action) throws PDFException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", LINK);
		props.put("name", MOUSE_UP);
		props.put("target", docObject);

		runWithEvent(action, createEvent(props), MOUSE_UP);
	}

	/**
	 * The event carries only silenceErrors, which createEvent adds.
	 */
	public void onBefore(JSAction action) throws PDFException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		runWithEvent(action, createEvent(props), BEFORE);
	}

	/**
	 * eventName becomes event.name; scriptName labels the script in Rhino error messages.
	 */
	private void runFieldMouseEvent(JSAction action, Field field, Boolean modifier, Boolean shift, String targetName,
			String eventName, String scriptName) throws PDFException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", FIELD);
		props.put("name", eventName);
		props.put("target", field);
		props.put("modifier", modifier);
		props.put("shift", shift);
		props.put("targetName", targetName);

		runWithEvent(action, createEvent(props), scriptName);
	}

	/**
	 * Synchronized, so one handler evaluates only one script at a time. The script's scope is the
	 * Doc object, so 'this' is the Doc, and names not found on it are looked up through its parent
	 * scope. A null action runs nothing. A RhinoException prints the script and stack trace and is
	 * not rethrown; other runtime exceptions propagate.
	 */
	private synchronized void evaluateScript(Scriptable object, JSAction jsaction, String sourceName)
			throws PDFException {
		Context cx = Context.enter();
		try {
			if (jsaction != null) {
				String javascript = jsaction.getJavascript();
				cx.evaluateString(object, javascript, sourceName, 1, null);
			}
		} catch (RhinoException ex) {
			System.out.println(jsaction.getJavascript());
			ex.printStackTrace();
			return;
		} finally {
			Context.exit();
		}
	}

	private Event runWithEvent(JSAction action, Event jellEvent, String eventName) throws PDFException {
		// For an inactive document nothing runs and the caller gets null instead of the Event.
		if (isActive()) {
			// The event is visible to the script as 'event' while it runs; the previous value is restored afterwards.
			Object eventObj = scope.get("event");
			scope.put("event", scope, jellEvent);
			evaluateScript(docObject, action, eventName);
			scope.put("event", scope, eventObj);
			// The same Event is returned so that callers can read whatever the script changed on
			// it.
			return jellEvent;
		} else
			return null;
	}

	/**
	 * Wraps the form field in a script Field created in this handler's scope.
	 */
	public Field createField(FormField formField) {
		Context cx = Context.enter();

		try {
			Object[] args = new Object[] { formField };
			return (Field) cx.newObject(scope, "Field", args);
		} finally {
			Context.exit();
		}
	}
	
	/**
	 * Builds the same Field class from a single widget instead of a form field.
	 */
	public Field createField(Widget widget) {
		Context cx = Context.enter();
		
		try {
			Object[] args = new Object[] { widget }; 
			return (Field) cx.newObject(scope, "Field", args);
		} finally {
			Context.exit();
		}
	}
	

	public Event createEvent(Hashtable<String, Object> props) {
		Context cx = Context.enter();

		try {
			// Every event gets the current silenceErrors setting. This changes the caller's table,
			// so the table passed in must be mutable.
			props.put("silenceErrors", JavaScriptSettings.isSilenceErrors());
			Object[] args = new Object[] { props };
			return (Event) cx.newObject(scope, "Event", args);
		} finally {
			Context.exit();
		}
	}

	public Event onPageOpen(JSAction action) throws PDFException {
		return runPageEvent(action, OPEN);
	}

	public Event onPageClose(JSAction action) throws PDFException {
		return runPageEvent(action, CLOSE);
	}

	/**
	 * Page events also target the doc object, not a page object.
	 */
	private Event runPageEvent(JSAction action, String type) throws PDFException {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("type", PAGE);
		props.put("name", type);
		props.put("target", docObject);

		return runWithEvent(action, createEvent(props), type);
	}
	
	static {
		// Install the custom context factory globally unless one is already set.
		if (!ContextFactory.hasExplicitGlobal())
			ContextFactory.initGlobal(new QJavaScriptContextFactory());

		// initSafeStandardObjects leaves out Rhino's Java package objects, and the true argument
		// seals the built-ins against change by scripts.
		Context context = Context.enter();
		sharedScope = context.initSafeStandardObjects(null, true);

		try {
			ScriptableObject.defineClass(sharedScope, Global.class);
			Scriptable global = context.newObject(sharedScope, "Global");
			sharedScope.put("global", sharedScope, global);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Decides once, on first use, whether JavaScript may run for the current document, using
	 * {@link JavaScriptSettings#shouldEnableJS}. The state moves from UNKNOWN to ACTIVE or INACTIVE.
	 * 
	 * @return <code>true</code> if javascript is ACTIVE, <code>false</code> otherwise
	 */	
	private synchronized boolean isActive() {
		// If setState later moves the state back to UNKNOWN, no new check runs, because
		// activationChecked stays true; isActive then returns false.
		if (state == State.UNKNOWN && !activationChecked) {
			// mark that we have done our best to verify activation.
			activationChecked = true;
			if (JavaScriptSettings.shouldEnableJS(docObject.getDoc())) {
				this.state = State.ACTIVE;
			} else {
				this.state = State.INACTIVE;
			}
		}

		return state == State.ACTIVE;

	}
	
	public State getState() {
		return this.state;
	}
	
	/**
	 * Overrides the state at any time. ACTIVE or INACTIVE set before the first script also skips
	 * the check, since isActive only checks while the state is UNKNOWN.
	 */
	public void setState (State newState) {
		this.state = newState;
	}
	
	public boolean usesDefaultEnabler () {
		// True only before activation has been checked and while the configured enabler is a
		// DefaultJSEnabler. After the check it is always false.
		if (this.state == State.UNKNOWN && !activationChecked) {
			return JavaScriptSettings.getJSEnabler() instanceof DefaultJSEnabler;
		}
		
		return false;
	}
	
	public boolean hasCheckedActivation () {
		return this.activationChecked;
	}
	
	
}
