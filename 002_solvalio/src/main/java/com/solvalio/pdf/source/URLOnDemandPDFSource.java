package com.solvalio.pdf.source;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.content.URLMemoryContent;
import com.solvalio.pdf.content.URLFileContent;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Represents a PDF stored on remote location.  It will be transfered on demand.
 */
public class URLOnDemandPDFSource implements PDFSource{
	private URL url;
	private String name;

	private PDFContent content;
	public static final int STORE_BYTE_ARRAY = 0;
	public static final int STORE_TEMP_FILE = 1;
	private int storeMode = STORE_BYTE_ARRAY;
	
	private static final int DEFAULT_SECTOR_SIZE = 65536;
	private int sectorSize = DEFAULT_SECTOR_SIZE;
	
	private File tempFile;

	/**
	 * A null URL is rejected here, so every public constructor guarantees a non-null url.
	 */
	private URLOnDemandPDFSource(URL url) throws PDFException {
		if (url == null) throw new PDFException("Invalid URL: null");
		this.url = url;

		// Lets try to find the filename.
		StringBuffer name = new StringBuffer(url.getFile());
		// The name is the last path segment, e.g. "/docs/a.pdf" gives "a.pdf". A trailing slash
		// keeps the whole path, and any query string stays attached.
		int indexOfSlash = name.lastIndexOf("/");
		if (indexOfSlash >= 0 && (indexOfSlash + 1) < name.length()){
			name.delete(0, indexOfSlash + 1);
		}
		this.name = name.toString();
	}

	/**
	 * Constructs an remote PDF with the URL and the data store mode.
	 * @param storeMode One of the following values: STORE_BYTE_ARRAY, STORE_TEMP_FILE
	 * @throws PDFException
	 */
	public URLOnDemandPDFSource(URL url, int storeMode) throws PDFException {
		this(url);
		this.storeMode = storeMode;
		this.tempFile = null;
	}
	
	/**
	 * Constructs an remote PDF with the URL and a file to store the data.
	 * @throws PDFException
	 */
	public URLOnDemandPDFSource(URL url, File tempFile) throws PDFException {
		this(url);
		this.storeMode = STORE_TEMP_FILE;
		this.tempFile = tempFile;
	}
	
	/**
	 * Sets the sector size of the data transfered.
	 */
	public void setSectorSize(int size) {
		sectorSize = size;
	}
	
	/**
	 * Returns the sector size of the data transfered.
	 */
	public int getSectorSize() {
		return sectorSize;
	}
	
	/**
	 * Compares only the URL and store mode; tempFile and sectorSize are ignored.
	 */
	public boolean equals(PDFSource source) {
		if (source instanceof URLOnDemandPDFSource) {
			if (!PdfUtil.isEqual(this.url, ((URLOnDemandPDFSource)source).url)) return false;
			if (this.storeMode != ((URLOnDemandPDFSource)source).storeMode) return false;
			return true;
		}
		return false;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return url.toString();
	}

	public URL getURL() {
		return url;
	}

	/**
	 * The content is created once and then reused for every later call.
	 */
	public PDFContent getContent() throws IOException {
		if (content == null) {
			try {
				// Any store mode other than STORE_TEMP_FILE keeps the data in memory.
				if (storeMode == STORE_TEMP_FILE) {
					if (tempFile == null) {
						// Only a file created here is marked for deletion on exit; a file passed
						// in by the caller is left in place.
						tempFile = File.createTempFile("ondemand", ".pdf");
						tempFile.deleteOnExit();
					}

					content = new URLFileContent(this.url, tempFile, sectorSize);
				} else {
					content = new URLMemoryContent(this.url, sectorSize);
				}
			} catch (PDFException e) {
				// Rethrown as IOException to fit this method's signature.
				throw new IOException(e);
			}
		}
		
		return content;
	}
}
