/*
 * Models a PDF file-attachment annotation that holds an embedded file and draws itself as one of
 * four icons. Each file constructor and file setter loads a source into fileSpec and then calls
 * embedFile, which rebuilds the FS file-spec entry of the annotation dictionary with its Params
 * and a FlateDecode stream. The icon name and popup text are kept both in fields and in that
 * dictionary. The icon renderer is built lazily and dropped whenever the appearance is
 * invalidated. XFDF export re-deflates and hex-encodes the embedded stream, and importXfdf
 * rebuilds a dictionary from such an element.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.FileAttachment;
import com.solvalio.pdf.annotations.actions.FileAttachmentComponent;
import com.solvalio.pdf.annotations.support.FileSource;
import com.solvalio.pdf.annotations.icons.AnnotationIcon;
import com.solvalio.pdf.annotations.icons.ChartIcon;
import com.solvalio.pdf.annotations.icons.PaperclipIcon;
import com.solvalio.pdf.annotations.icons.PushPinIcon;
import com.solvalio.pdf.annotations.icons.TagIcon;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.dialogs.AppearanceBuilder;
import com.solvalio.pdf.dialogs.CompressedStream;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.document.EmbeddedFile;
import com.solvalio.pdfViewer.document.FileSpecUtil;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.util.DebugLog;
import com.solvalio.xml.XmlElement;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import javax.swing.JComponent;

public class FileAttachmentAnnotation extends BaseAnnotation implements FileAttachment {
	private String iconName;
	private String popupText;
	/**
	 * Holds the attached file's name, source and dates; replaced whole by the file constructors
	 * and parseSubclassFields, changed in place by the file setters.
	 */
	private EmbeddedFile fileSpec;
	/**
	 * Built by getIconRenderer from the icon name and rectangle; reset to null by
	 * invalidateAppearance.
	 */
	private AnnotationIcon iconRenderer;
	private Date creationDate;

	public FileAttachmentAnnotation(double inPageHeight, DocumentContext inDocContext) {
		super(inPageHeight, inDocContext);
		creationDate = new Date();
		// Writes straight to dictionary, so this relies on the superclass constructor having
		// created it.
		dictionary.set("CreationDate", RectUtil.toPdfDate(creationDate)); //$NON-NLS-1$
		
		// Defaults
		setColor(Color.yellow);
		setPrintable(true);
		setNoRotate(true);
		setNoZoom(true);
		// Besides storing the name, setIconName invalidates the appearance and sizes the rectangle
		// to 24 by 24 at its current x and y.
		setIconName("Paperclip"); //$NON-NLS-1$

		// Placeholder with no name, source or dates until a file constructor or
		// parseSubclassFields replaces it.
		fileSpec = new EmbeddedFile(null, null, null, null);
	}

	/**
	 * Array of bytes
	 */
	public FileAttachmentAnnotation(byte[] inData, String inFileName, Date inModDate, Date inCreationDate, String inPopup, DocumentContext inDocContext) throws IOException, PDFException {
		// Page height 0 goes to the base constructor; the placeholder is then replaced and
		// embedFile writes FS, or removes it when the data is empty.
		this(0, inDocContext);
		fileSpec = new EmbeddedFile(inFileName, new com.solvalio.pdf.annotations.actions.CompressedStream(inData), inModDate, inCreationDate);
		setPopupText(inPopup);
		embedFile();
	}

	/**
	 * File
	 */
	public FileAttachmentAnnotation(File inFile, String inPopup, DocumentContext inDocContext) throws IOException, PDFException {
		this(0, inDocContext);
		// Both dates come from the file's last-modified time.
		fileSpec = new EmbeddedFile(inFile.getName(), new FileSource(inFile), new Date(inFile.lastModified()), new Date(inFile.lastModified()));
		setPopupText(inPopup);
		embedFile();
	}

	/**
	 * InputStream
	 */
	public FileAttachmentAnnotation(InputStream inIn, String inFileName, Date inModDate, Date inCreationDate, String inPopup, DocumentContext inDocContext) throws IOException, PDFException {
		this(0, inDocContext);
		fileSpec = new EmbeddedFile(inFileName, new com.solvalio.pdf.annotations.actions.CompressedStream(inIn), inModDate, inCreationDate);
		setPopupText(inPopup);
		embedFile();
	}

	@Override
	public String getSubtype() {
		return "FileAttachment"; //$NON-NLS-1$
	}

	@Override
	public JComponent createComponent(Point2D inLocation, IPDFActionHandler inActionHandler) {
		return new FileAttachmentComponent(this, inLocation, inActionHandler);
	}

	@Override
	public void drawContent(Graphics2D g2d) {
		try {
			// The appearance is built on first paint; a PDFException from building or painting is
			// only logged, so a failed icon just does not draw.
			if (getAppearance() == null) {
				createAppearance();
			}

			paintWithAppearance(g2d);
		}
		catch (PDFException e) {
			DebugLog.report(e);
		}
	}

	@Override
	protected void prepareAppearance(AppearanceBuilder inBuilder) throws PDFException {
		// Below full opacity the icon is drawn through a SRC_OVER alpha composite; at 1.0 none is
		// applied.
		if (getOpacity() < 1.0F)
			inBuilder.applyComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());

		// The current color is pushed to the cached renderer before each draw, so a color change
		// needs no new renderer.
		getIconRenderer().setColor(color);
		getIconRenderer().draw(inBuilder);
	}

	private AnnotationIcon getIconRenderer() {
		if (iconRenderer == null) {
			// Any name other than Graph, Paperclip or Tag falls to the push-pin icon. The icon is
			// sized to the rectangle at the moment it is built and stays cached until
			// invalidateAppearance clears it.
			if (PdfUtil.namesEqual(getIconName(), "Graph")) //$NON-NLS-1$
				iconRenderer = new ChartIcon(getRectangle().getWidth(), getRectangle().getHeight());
			else if (PdfUtil.namesEqual(getIconName(), "Paperclip")) //$NON-NLS-1$
				iconRenderer = new PaperclipIcon(getRectangle().getWidth(), getRectangle().getHeight());
			else if (PdfUtil.namesEqual(getIconName(), "Tag")) //$NON-NLS-1$
				iconRenderer = new TagIcon(getRectangle().getWidth(), getRectangle().getHeight());
			else iconRenderer = new PushPinIcon(getRectangle().getWidth(), getRectangle().getHeight());			
		}
		return iconRenderer;
	}

	@Override
	public void revalidate() {
	}

	@Override
	public boolean isPrintable() {
		return false;
	}

	@Override
	public String getIconName() {
		return iconName;
	}

	@Override
	public String getPopupText() {
		return popupText;
	}

	@Override
	public void setPopupText(String inPopupText) {
		this.popupText = inPopupText;

		// The field always changes; Contents is written only when a dictionary exists, and null
		// text removes the entry rather than storing null.
		if (dictionary != null) {
			if (inPopupText != null) {
				dictionary.set("Contents", new PDFString(inPopupText)); //$NON-NLS-1$
			} else {
				dictionary.remove("Contents"); //$NON-NLS-1$
			}

		}
	}

	@Override
	public void setIconName(String inIconName) {
		this.iconName = inIconName;
		if (dictionary != null) {
			if (inIconName != null)
				dictionary.set("Name", new PdfName(inIconName)); //$NON-NLS-1$
			else dictionary.remove("Name"); //$NON-NLS-1$
		}

		// Clearing the appearance also clears iconRenderer, so the next draw builds the icon for
		// the new name; the bounds then become 24 by 24.
		invalidateAppearance();
		setDefaultSize();
	}

	public void setDefaultSize() {
		setBounds(getRectangle().getX(), getRectangle().getY(), 24.0, 24.0);
	}

	@Override
	public void invalidateAppearance() {
		super.invalidateAppearance();
		// Cleared after the base invalidation so the next getIconRenderer call rebuilds the icon
		// from the current name and rectangle size.
		iconRenderer = null;
	}

	@Override
	public void setFileContents(byte[] inData) throws PDFException, IOException {
		// Null dates clear any dates held by fileSpec, so embedFile writes Params without ModDate
		// or CreationDate.
		setFileData(inData, null, null);
	}

	public void setFileData(byte[] inData, Date inModDate, Date inCreationDate) throws PDFException, IOException {
		fileSpec.setSource(new com.solvalio.pdf.annotations.actions.CompressedStream(inData));
		fileSpec.setModDate(inModDate);
		fileSpec.setCreationDate(inCreationDate);
		embedFile();
	}

	@Override
	public void setFileContents(InputStream inSourceStream) throws PDFException, IOException {
		setFileStream(inSourceStream, null, null);
	}

	public void setFileStream(InputStream inSourceStream, Date inModDate, Date inCreationDate) throws PDFException, IOException {
		fileSpec.setSource(new com.solvalio.pdf.annotations.actions.CompressedStream(inSourceStream));
		fileSpec.setModDate(inModDate);
		fileSpec.setCreationDate(inCreationDate);
		embedFile();
	}

	@Override
	public void setFileContents(File inSourceFile) throws PDFException, IOException {
		fileSpec.setSource(new FileSource(inSourceFile));
		fileSpec.setCreationDate(new Date(inSourceFile.lastModified()));
		fileSpec.setModDate(new Date(inSourceFile.lastModified()));
		embedFile();
	}

	/**
	 * Takes an already built CompressedStream as the source; copy uses this to hand the duplicate
	 * the same source object.
	 */
	public void setFileSpec(CompressedStream inStream, Date inModDate, Date inCreationDate) throws PDFException {
		fileSpec.setSource(inStream);
		fileSpec.setModDate(inModDate);
		fileSpec.setCreationDate(inCreationDate);
		embedFile();
	}

	@Override
	public String getFileName() {
		return fileSpec.getFileName();
	}

	@Override
	public void setFileName(String inFileName) {
		fileSpec.setFileName(inFileName);
	}

	@Override
	public int getFileSize() throws IOException, PDFException {
		return fileSpec.getSize();
	}

	@Override
	public byte[] getDeflatedContents() throws IOException, PDFException {
		if (fileSpec != null) return fileSpec.getDeflatedContents();
		return null;
	}

	@Override
	public InputStream getInputStream() throws IOException, PDFException {
		if (fileSpec != null) return fileSpec.getInputStream();
		return null;
	}

	@Override
	public byte[] getCheckSum() throws PDFException, IOException {
		if (fileSpec != null) return fileSpec.getCheckSum();
		return null;
	}

	@Override
	public void writeContents(OutputStream inOutputStream) throws IOException {
		fileSpec.write(inOutputStream);
	}

	@Override
	public void saveFile(File inFile) throws PDFException, IOException {
		fileSpec.saveFile(inFile);
	}

	@Override
	protected void parseSubclassFields(PdfDictionary inAnnotDict, PageResources inContext, FormOptions inPage,
			double inPageHeight) throws PDFException {

		String contents = null;
		if (inAnnotDict.get("Contents") != null) { //$NON-NLS-1$
			// A Contents entry must be a PDFString here; any other type throws ClassCastException.
			contents = ((PDFString) inAnnotDict.get("Contents")).getText(); //$NON-NLS-1$
		}

		// Without a Name entry the icon defaults to Paperclip, as in the constructor.
		String name = "Paperclip"; //$NON-NLS-1$
		if (inAnnotDict.get("Name") != null) { //$NON-NLS-1$
			name = inAnnotDict.get("Name").getStringValue(); //$NON-NLS-1$
		}

		// FS, when present, must be a dictionary; it replaces the placeholder fileSpec entirely.
		PdfObject objFileSpec = ((PdfDictionary) inAnnotDict.get("FS")); //$NON-NLS-1$
		if (objFileSpec != null) fileSpec = EmbeddedFile.fromDictionary((PdfDictionary) objFileSpec);

		// Fields are assigned directly rather than through the setters, so parsing neither
		// rewrites the dictionary nor invalidates the appearance or resizes the rectangle.
		popupText = contents;
		iconName = name;

		PdfObject objCreationDate = inAnnotDict.get("CreationDate"); //$NON-NLS-1$
		// Only a string-valued CreationDate is parsed; another type or a missing entry sets the
		// date to null, overwriting the one set by the constructor.
		if (objCreationDate instanceof PDFString) {
			creationDate = RectUtil.parsePdfDate(objCreationDate.getStringValue());
		} else {
			creationDate = null;
		}
	}

	private void embedFile() throws PDFException {
		try {
			// A file of size 0 removes FS; otherwise the whole entry is rebuilt.
			if (dictionary != null && getFileSize() > 0) {
				PdfDictionary objFileSpec = (PdfDictionary) dictionary.get("FS"); //$NON-NLS-1$
				// An existing file spec is reused as is, so its UF and F names are not rewritten
				// when the file name changes; only a newly created one takes the current name.
				if (objFileSpec == null) {
					objFileSpec = new PdfDictionary();
					objFileSpec.set("Type", new PdfName("Filespec")); //$NON-NLS-1$ //$NON-NLS-2$
					objFileSpec.set("UF", new PDFString(getFileName())); //$NON-NLS-1$
					objFileSpec.set("F", new PDFString(FileSpecUtil.toFileSpecName(getFileName()))); //$NON-NLS-1$

				}

				PdfDictionary params = new PdfDictionary();
				params.set("Size", new PdfNumber(getFileSize()));	 //$NON-NLS-1$
				byte[] checkSum = getCheckSum();
				// The checksum bytes are written as a PDFString using flag 1.
				params.set("CheckSum", new PDFString(checkSum, 1));	 //$NON-NLS-1$
				if (fileSpec.getModDate() != null)
					params.set("ModDate", RectUtil.toPdfDate(fileSpec.getModDate())); //$NON-NLS-1$
				if (fileSpec.getCreationDate() != null)
					params.set("CreationDate", RectUtil.toPdfDate(fileSpec.getCreationDate())); //$NON-NLS-1$

				PDFStream embeddedFile = new PDFStream();
				embeddedFile.set("Type", new PdfName("EmbeddedFile")); //$NON-NLS-1$ //$NON-NLS-2$
				embeddedFile.set("Params", params); //$NON-NLS-1$
				// The filter and the data must agree: the stream is marked FlateDecode, so it is
				// filled with the already deflated bytes from getDeflatedContents.
				embeddedFile.set("Filter", new PdfName("FlateDecode")); //$NON-NLS-1$ //$NON-NLS-2$
				embeddedFile.setData(getDeflatedContents());

				PdfDictionary dictEmbeddedFiles = new PdfDictionary();
				// The stream and the file spec go in as indirect references, not inline objects (at
				// once, or as the annotation joins the document).
				dictEmbeddedFiles.putIndirect("F", embeddedFile); //$NON-NLS-1$
				objFileSpec.set("EF", dictEmbeddedFiles); //$NON-NLS-1$

				// FS is set again on every call, so each embed points the annotation at the
				// freshly built stream.
				dictionary.putIndirect("FS", objFileSpec); //$NON-NLS-1$
			} else {
				dictionary.remove("FS"); //$NON-NLS-1$
			}
		} catch (IOException ex) {
			// An IOException from reading the source is wrapped so callers see only PDFException.
			throw new PDFException("Error attaching file to the document: " + ex.getMessage()); //$NON-NLS-1$
		}
	}

	@Override
	protected XmlElement createXmlNode() throws PDFException {
		XmlElement fileAttachment = new XmlElement("fileattachment"); //$NON-NLS-1$
		
		if (dictionary == null) {
			return fileAttachment;
		}

		// The XML is built from the dictionary, not from fileSpec, so it reflects what embedFile
		// or parsing last wrote there.
		PdfDictionary objFileSpec = (PdfDictionary) dictionary.get("FS"); //$NON-NLS-1$
		if (objFileSpec != null) {
			String filename = null;
			// UF is preferred over F for the file attribute; with neither, the attribute is left
			// out.
			PDFString fileNameString = (PDFString) objFileSpec.get("UF"); //$NON-NLS-1$
			if (fileNameString != null) {
				filename = fileNameString.getText();
			} else {
				fileNameString = (PDFString) objFileSpec.get("F"); //$NON-NLS-1$
				if (fileNameString != null) {
					filename = fileNameString.getText();
				}
			}
			if (filename != null) {
				fileAttachment.setAttribute("file", filename); //$NON-NLS-1$
			}

			PdfDictionary objEf = (PdfDictionary) objFileSpec.get("EF"); //$NON-NLS-1$
			
			if (objEf != null) {
				PDFStream objStream = (PDFStream) objEf.get("F"); //$NON-NLS-1$
				if (objStream != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DeflaterOutputStream deflater = new DeflaterOutputStream(bos);
					try {
						// Decoded bytes are deflated again to match the FlateDecode filter
						// attribute; bos is read only after close, which finishes the deflate
						// stream.
						deflater.write(objStream.getDecodedData());
						deflater.flush();
						deflater.close();

						/* now hexencode the data */
						String rawdataString = PdfUtil.toHex(bos.toByteArray());
						if (rawdataString != null) {
							XmlElement data = new XmlElement("data"); //$NON-NLS-1$
							data.setAttribute("mode", "raw"); //$NON-NLS-1$ //$NON-NLS-2$
							data.setAttribute("encoding", "hex"); //$NON-NLS-1$ //$NON-NLS-2$
							data.setAttribute("filter", "FlateDecode"); //$NON-NLS-1$ //$NON-NLS-2$
							data.setText(rawdataString);
							// length counts deflated bytes: two hex characters per byte, so 20 hex
							// characters give 10.
							data.setAttribute("length", rawdataString.length() / 2); //$NON-NLS-1$
							
							fileAttachment.addChild(data);
						}
					} catch (Throwable t) {
						// Any failure here drops the data child but the element is still returned;
						// the message prints only when debugging.
						if (DebugLog.isDebugging()) System.out.println("Error in AnnotUtil.writeXFDF - error deflating file attachment"); //$NON-NLS-1$
					}
				}
			}
		}
		
		return fileAttachment;
	}

	protected static void importXfdf(XmlElement fileAttachment, PdfDictionary newAnnot) throws PDFException {
		// Mirrors createXmlNode: the data child, when present, fills the stream, and the file
		// attribute becomes UF plus a converted F name.
		newAnnot.set("Subtype", new PdfName("FileAttachment")); //$NON-NLS-1$ //$NON-NLS-2$
		
		PDFStream embeddedFile = new PDFStream();
		XmlElement data = fileAttachment.getChild("data"); //$NON-NLS-1$
		if (data != null) {
			CommentExporter.readStreamData(data, embeddedFile);
		}
		
		PdfDictionary objFileSpec = new PdfDictionary();
		if (fileAttachment.findAttribute("file") != null) { //$NON-NLS-1$
			String filename = fileAttachment.getAttributeValue("file"); //$NON-NLS-1$
			objFileSpec.set("UF", new PDFString(filename)); //$NON-NLS-1$
			objFileSpec.set("F", new PDFString(FileSpecUtil.toFileSpecName(filename))); //$NON-NLS-1$
		}

		PdfDictionary dictEmbeddedFiles = new PdfDictionary();
		dictEmbeddedFiles.putIndirect("F", embeddedFile); //$NON-NLS-1$
		objFileSpec.set("EF", dictEmbeddedFiles); //$NON-NLS-1$
		
		// Only the stream goes in indirectly; the file spec is set inline on the new annotation
		// and, unlike in embedFile, gets no Type entry.
		newAnnot.set("FS", objFileSpec); //$NON-NLS-1$
	}

	public static Vector<String> getIconNames() {
		// A new Vector on each call; the four names are those getIconRenderer tells apart, with
		// PushPin also its fallback.
		Vector<String> icons = new Vector<String>();
		icons.add("Graph"); //$NON-NLS-1$
		icons.add("Paperclip"); //$NON-NLS-1$
		icons.add("PushPin"); //$NON-NLS-1$
		icons.add("Tag"); //$NON-NLS-1$

		return icons;
	}

	public IEmbeddedFile getEmbeddedFile() {
		return fileSpec;
	}

	@Override
	public String getDefaultSubject() {
		return Messages.LocalizedStrings.getString("FileAttachment"); //$NON-NLS-1$
	}

	@Override
	public BaseAnnotation copy() {
		try {
			// The copy starts from the basic constructor, so it gets a fresh creation date;
			// setIconName after copyPropertiesTo resets its bounds to 24 by 24 at its current
			// position. On PDFException the error is logged and null is returned.
			FileAttachmentAnnotation inkCopy = new FileAttachmentAnnotation(getPageHeight(), getDocumentContext());
			copyPropertiesTo(inkCopy);
			inkCopy.setIconName(getIconName());
			// The name is set before setFileSpec so that embedFile, creating the copy's first FS
			// entry, writes it into UF and F.
			inkCopy.setFileName(getFileName());
			inkCopy.setFileSpec(fileSpec.getSource(), fileSpec.getModDate(), fileSpec.getCreationDate());
			return inkCopy;
		} catch (PDFException ex) {
			DebugLog.report(ex);
		}

		return null;
	}
	
	@Override
	public boolean isDeletable() {
		return true;
	}

	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}
}
