/*
 * Posts form data to a URL, reads the whole reply into memory and passes it to handleResponse,
 * which reloads the viewer with a returned PDF or shows the reply as text. Subclasses can override
 * handleResponse to treat replies differently.
 */
package com.solvalio.pdf.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdfViewer.PDFViewerBean;

/**
 * Sends the data of a submitted form to its server and shows the answer in the viewer: a PDF
 * answer is opened in place of the document, any other answer is shown as text.
 */
public class SubmitController {
	private static final String PDF_TYPE = "application/pdf"; //$NON-NLS-1$

	protected final PDFViewerBean viewer;

	public SubmitController(PDFViewerBean viewer) {
		this.viewer = viewer;
	}

	/**
	 * Posts the data to the URL and shows the server's answer.
	 * 
	 * @param contentType the MIME type of the data (e.g. application/vnd.fdf, application/xml,
	 *            application/x-www-form-urlencoded, application/pdf)
	 */
	public void submit(URL url, byte[] data, String contentType) throws IOException, PDFException {
		URLConnection connection = url.openConnection();
		// Output must be enabled before getOutputStream is called; only HTTP connections get the
		// POST method set, and other URL schemes are written to as they allow.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType); //$NON-NLS-1$
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).setRequestMethod("POST"); //$NON-NLS-1$
		}

		// The body is sent and closed before the reply is read; for HTTP an error status makes
		// getInputStream throw IOException, so handleResponse is not reached.
		OutputStream out = connection.getOutputStream();
		try {
			out.write(data);
		} finally {
			out.close();
		}

		InputStream in = connection.getInputStream();
		byte[] response;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int read;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((read = in.read(chunk)) > 0) {
				buffer.write(chunk, 0, read);
			}
			response = buffer.toByteArray();
		} finally {
			in.close();
		}

		handleResponse(connection.getContentType(), response);
	}

	/**
	 * Shows a server's answer: a PDF document is opened in the viewer, anything else not empty is
	 * shown as text in a message.
	 */
	protected void handleResponse(String contentType, byte[] response) throws PDFException {
		// A prefix match that ignores case, so "application/pdf; charset=..." also counts as PDF.
		if (contentType != null && contentType.toLowerCase().startsWith(PDF_TYPE)) {
			viewer.loadPDF(new ByteArrayInputStream(response));
		} else if (response.length > 0) {
			// An empty non-PDF reply shows nothing; the text is decoded with the platform's
			// default charset.
			MessageDialog.showMessage(viewer, new String(response));
		}
	}
}
