/*
 * Decides whether a document may run JavaScript. A document without JavaScript returns false with
 * no prompt; otherwise a yes/no dialog asks the user, and it always runs on the Swing event
 * thread.
 */
package com.solvalio.pdf.dialogs;

import com.solvalio.pdf.IJavaScriptEnabler;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ViewerJavaScriptEnabler implements IJavaScriptEnabler {

	/** (non-Javadoc)
	 * @see com.solvalio.pdf.IJavaScriptEnabler#shouldEnableJS(com.solvalio.pdf.dom.IPDFDocument)
	 */
	@Override
	public boolean shouldEnableJS(IPDFDocument doc) {
		// The cast needs the document to be a PDFDocumentImpl, or it throws ClassCastException.
		PDFDocumentImpl d = (PDFDocumentImpl)doc;
		
		if (d.containsJavaScript()) {
			if(!SwingUtilities.isEventDispatchThread()) {
				//if function is called from another thread than EDT thread
				final boolean[] enableJavaScript = new boolean[1];
				
				try {
					// invokeAndWait blocks this thread until the user answers, and the one-element
					// array carries the answer out of the anonymous Runnable.
					SwingUtilities.invokeAndWait(new Runnable() {

						@Override
						public void run() {
							int result = MessageDialog.showConfirm(null, Messages.LocalizedStrings.getString("EnableJavascript"),
									JOptionPane.YES_NO_OPTION);
							if (result == JOptionPane.YES_OPTION) {
								enableJavaScript[0] = true;
							}							
						}
					});
				} catch (Exception e) {
					// If the wait fails or is interrupted, the trace is printed and the array
					// still holds false, so JavaScript stays off.
					e.printStackTrace();
				}

				return enableJavaScript[0];
			}else {
			 	int result = MessageDialog.showConfirm(null, Messages.LocalizedStrings.getString("EnableJavascript"), JOptionPane.YES_NO_OPTION);
				if (result == JOptionPane.YES_OPTION) {
					return true;
				}
			}
		}		
		return false;
	}	
}
