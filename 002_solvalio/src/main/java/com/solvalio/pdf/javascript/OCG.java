package com.solvalio.pdf.javascript;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.dom.IPDFDocument;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script wrapper around one Layer. The document is used only for the permission checks.
 */
public class OCG extends ScriptableObject {
	private IPDFDocument m_PDFDoc;
	private Layer m_Layer;

	public OCG() {

	}

	@Override
	public String getClassName() {
		return "OCG";
	}

	/**
	 * Construct Layer Javascript object
	 * 
	 * @param layer
	 *            The Layer object to be encapsulated
	 * @param doc
	 *            The PDF document on which this layer is found
	 */
	public void jsConstructor(Object layer, Object doc) {
		m_Layer = (Layer) layer;
		m_PDFDoc = (IPDFDocument) doc;
	}

	/**
	 * Sets the visibility of this layer.
	 */
	public void jsSet_state(Boolean b) {
		// Unlike name, locked and initState, visibility changes skip the permission check.
		m_Layer.setVisible(b);
	}

	/**
	 * Gets the visibility of this layer.
	 */
	public Boolean jsGet_state() {
		return new Boolean(m_Layer.isVisible());
	}

	/**
	 * Sets the name of this layer
	 * 
	 * @param s
	 *            The name to set
	 */
	public void jsSet_name(String s) throws PDFPermissionException {
		// The check runs first, so a refused change throws PDFPermissionException before the layer
		// is touched.
		PermissionChecks.requireChangeDocument(m_PDFDoc);
		m_Layer.setName(s);
	}

	/**
	 * Gets the name of the current layer
	 * 
	 * @return The name
	 */
	public String jsGet_name() {
		return m_Layer.getName();
	}

	/**
	 * Sets the locked state.
	 */
	public void jsSet_locked(Boolean bLocked) throws PDFPermissionException {
		PermissionChecks.requireChangeDocument(m_PDFDoc);
		m_Layer.setLocked(bLocked);
	}

	/**
	 * Gets the locked state.
	 */
	public Boolean jsGet_locked() {
		return m_Layer.isLocked();
	}

	/**
	 * Sets the initial state; null is ignored.
	 * 
	 * @param bInitState
	 *            true sets the default state to 1, false to 0
	 */
	public void jsSet_initState(Boolean bInitState)
			throws PDFPermissionException {
		// null skips the permission check as well as the change.
		if (bInitState != null) {
			PermissionChecks.requireChangeDocument(m_PDFDoc);
			m_Layer.setDefaultState(bInitState.booleanValue() ? 1 : 0);
		}
	}

	/**
	 * Gets whether the default state is 1.
	 */
	public Boolean jsGet_initState() {
		// Any default state other than 1 reads as false.
		return m_Layer.getDefaultState() == 1;
	}

	/**
	 * Not supported; always returns null.
	 */
	public Object[] jsFunction_getIntent() {
		return null;
	}

	/**
	 * Not supported; does nothing.
	 */
	public void jsFunction_setIntent(String sIntent) {
	}

	/**
	 * Not supported; does nothing.
	 */
	public void jsFunction_setAction() {
	}

	/**
	 * Create an Optional Content Group JavaScript object from a Layer
	 * 
	 * @param l
	 *            The Layer object
	 * @param doc
	 *            The document
	 * @param scope
	 *            The scope parent object
	 * @return OCG javascript object
	 */
	public static OCG createLayer(Layer l, IPDFDocument doc,
			ScriptableObject scope) {
		// newObject runs jsConstructor with {l, doc}, so OCG must already be defined in scope.
		// exit sits in finally so the Context is released even if creation fails.
		Context context = Context.enter();
		try {
			return (OCG) context.newObject(scope, "OCG", new Object[] { l, doc });
		} finally {
			Context.exit();
		}
	}
}
