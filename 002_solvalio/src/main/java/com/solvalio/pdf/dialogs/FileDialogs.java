/*
 * Wraps JFileChooser for the program's open and save choosers. Every public entry point funnels
 * into show, which starts the chooser in a folder remembered per Kind key (or the last folder of
 * any chooser), applies filters and an initial file, adds a default extension to saved names, and
 * records the chosen folder. Kind.result then turns the File into what the caller asked for. The
 * folder map and last folder are static, shared by all choosers and guarded by the class lock.
 */
package com.solvalio.pdf.dialogs;

import java.awt.Component;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.source.PDFSource;

/**
 * The file choosers of the viewer and the editor.
 * <p>
 * Every chooser is called with a {@link Kind}: whether it opens or saves, which last-used folder
 * it starts in and updates, and whether the caller gets the chosen {@link File} or its path.
 * The arguments after the kind are the extensions to show (or the file filters with the one
 * selected at first) and the extension a saved file gets when its name has none.
 */
public class FileDialogs {

	/**
	 * What a chooser does and what it gives back (File or String, the chosen file's path).
	 */
	public static final class Kind<T> {
		/**
		 * Key into the folder map; kinds with the same key share one remembered folder, and null
		 * means only the global last folder is used.
		 */
		final String folderKey;
		final boolean save;
		final boolean asPath;

		private Kind(String folderKey, boolean save, boolean asPath) {
			this.folderKey = folderKey;
			this.save = save;
			this.asPath = asPath;
		}

		@SuppressWarnings("unchecked")
		T result(File file) {
			if (file == null)
				return null;
			return (T) (asPath ? file.getPath() : file);
		}
	}

	private static final String DOCUMENTS = "documents"; //$NON-NLS-1$
	private static final String FILES = "files"; //$NON-NLS-1$
	private static final String EXPORTS = "exports"; //$NON-NLS-1$

	// choosers that give the path
	public static final Kind<String> OPEN_FILE = new Kind<String>(FILES, false, true);
	public static final Kind<String> OPEN = new Kind<String>(FILES, false, true);
	public static final Kind<String> OPEN_MODE = new Kind<String>("images", false, true); //$NON-NLS-1$
	public static final Kind<String> IMAGE_FILES = new Kind<String>("images", false, true); //$NON-NLS-1$
	public static final Kind<String> SOUND_FILES = new Kind<String>("sounds", false, true); //$NON-NLS-1$
	public static final Kind<String> PDF_FILE_TYPE = new Kind<String>(DOCUMENTS, false, true);

	// choosers that give the file
	public static final Kind<File> PDF_DIRECTORY_KEY = new Kind<File>(DOCUMENTS, false, false);
	public static final Kind<File> OPEN_TYPE = new Kind<File>(FILES, false, false);
	public static final Kind<File> ALL_FILES = new Kind<File>("attachments", false, false); //$NON-NLS-1$
	public static final Kind<File> ATTACHMENT_DIRECTORY_KEY = new Kind<File>("attachments", true, false); //$NON-NLS-1$
	public static final Kind<File> SAVE_TYPE = new Kind<File>(DOCUMENTS, true, false);
	public static final Kind<File> SAVE_MODE = new Kind<File>(EXPORTS, true, false);
	public static final Kind<File> SAVE_DIALOG = new Kind<File>(EXPORTS, true, false);
	public static final Kind<File> FILTER_TYPE = new Kind<File>(EXPORTS, true, false);
	/**
	 * Saves into the folder any chooser used last.
	 */
	public static final Kind<File> lastDirectory = new Kind<File>(null, true, false);

	/**
	 * Remembered folders by kind key, read and written only under the class lock in startFolder
	 * and remember.
	 */
	private static final Map<String, File> folders = new HashMap<String, File>();
	private static File lastFolder;

	/**
	 * The name of the document for the names of files made from it ("report" for report.pdf,
	 * as in "report Comments.xml"): its source's name without the extension; the word for
	 * "Document" when it has no source or the source no name.
	 */
	public static String getDocumentName(IPDFDocument document) {
		PDFSource source = document == null ? null : document.getPDFSource();
		String name = source == null ? null : PdfUtil.getBaseName(source.getName());
		return name == null || name.length() == 0 ? Messages.getString("Document") : name; //$NON-NLS-1$
	}

	/**
	 * The document's name (see {@link #getDocumentName(IPDFDocument)}) made fit to start a file
	 * name with: the characters a file system forbids replaced by '_'.
	 */
	public static String getBaseFileName(IPDFDocument document) {
		return JavaVersion.sanitizeFileName(getDocumentName(document));
	}

	/**
	 * The folder the last chooser ended in; null before any.
	 */
	public static synchronized File getLastDirectory() {
		return lastFolder;
	}

	private static synchronized File startFolder(Kind<?> kind) {
		// A kind with no key, or whose key has no folder yet, falls back to the folder of
		// whichever chooser ran last; that is null before any has run, and JFileChooser then opens
		// its own default folder.
		File folder = kind.folderKey == null ? null : folders.get(kind.folderKey);
		return folder != null ? folder : lastFolder;
	}

	private static synchronized void remember(Kind<?> kind, File chosen) {
		// The absolute form is taken because a relative chosen file may have no parent; the folder
		// is stored under the kind's key and also as the global last folder.
		File folder = chosen.getAbsoluteFile().getParentFile();
		if (kind.folderKey != null)
			folders.put(kind.folderKey, folder);
		lastFolder = folder;
	}

	/**
	 * Shows the chooser and gives the chosen file, or null when it was cancelled.
	 * 
	 * @param initial the file or file name to start with (a bare name is put in the start
	 *        folder); null or "" for none
	 * @param rememberFolder whether to start in, and afterwards update, the kind's last folder
	 */
	private static File show(Component parent, Object initial, boolean rememberFolder, Kind<?> kind, FileFilter[] filters,
			FileFilter selected, String defaultExtension) {
		File start = rememberFolder ? startFolder(kind) : null;
		// With rememberFolder false, start is null, the chooser opens in its default folder, and
		// nothing is recorded afterwards.
		JFileChooser chooser = new JFileChooser(start);
		if (filters != null && filters.length > 0) {
			for (FileFilter f : filters)
				chooser.addChoosableFileFilter(f);
			// The first filter is preselected when the caller names none.
			chooser.setFileFilter(selected != null ? selected : filters[0]);
		}

		// initial may be a File or any other object, which PdfUtil.asString turns into text.
		String initialName = initial instanceof File ? ((File) initial).getPath() : PdfUtil.asString(initial);
		if (!PdfUtil.isEmpty(initialName)) {
			File f = new File(initialName);
			// A bare name such as "report.pdf" with start folder D becomes D/report.pdf; an
			// absolute path, or any name when there is no start folder, is used as given.
			chooser.setSelectedFile(f.isAbsolute() || start == null ? f : new File(start, initialName));
		}

		int rc = kind.save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
		// Cancel, closing the dialog or an error all return null here, before anything is
		// remembered.
		if (rc != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null)
			return null;

		File chosen = chooser.getSelectedFile();
		if (kind.save) {
			// Only save dialogs get the default extension, and only when the chosen name has none:
			// "report" with "pdf" becomes "report.pdf", while "report.txt" stays as it is.
			if (defaultExtension != null && FileFilters.getExtension(chosen) == null)
				chosen = new File(chosen.getPath() + "." + defaultExtension); //$NON-NLS-1$
		}
		// Recorded after the extension is added, which does not matter because only the parent
		// folder is kept.
		if (rememberFolder)
			remember(kind, chosen);
		return chosen;
	}

	private static FileFilter[] filtersFor(String[] extensions) {
		// No extensions means no added filter, so the chooser keeps only its default all-files
		// filter.
		if (extensions == null || extensions.length == 0)
			return null;
		return new FileFilter[] { new ExtensionFileFilter(extensions, null, true) };
	}

	// ---- with a list of extensions

	public static <T> T chooseFile(Component parent, Object initial, boolean rememberFolder, Kind<T> kind,
			String[] extensions, String defaultExtension) {
		// Whether an open or a save dialog appears depends on kind.save, not on which overload is
		// called; the same holds for every alias below.
		return kind.result(show(parent, initial, rememberFolder, kind, filtersFor(extensions), null, defaultExtension));
	}

	public static <T> T chooseSaveFile(Component parent, Object initial, boolean rememberFolder, Kind<T> kind,
			String[] extensions, String defaultExtension) {
		return chooseFile(parent, initial, rememberFolder, kind, extensions, defaultExtension);
	}

	public static <T> T openFile(Component parent, Object initial, boolean rememberFolder, Kind<T> kind,
			String[] extensions, String defaultExtension) {
		return chooseFile(parent, initial, rememberFolder, kind, extensions, defaultExtension);
	}

	public static <T> T showOpenDialog(Component parent, Object initial, boolean rememberFolder, Kind<T> kind,
			String[] extensions, String defaultExtension) {
		return chooseFile(parent, initial, rememberFolder, kind, extensions, defaultExtension);
	}

	public static <T> T showSaveDialog(Component parent, Object initial, boolean rememberFolder, Kind<T> kind,
			String[] extensions, String defaultExtension) {
		return chooseFile(parent, initial, rememberFolder, kind, extensions, defaultExtension);
	}

	// ---- with file filters

	public static <T> T chooseFile(Component parent, Object initial, boolean rememberFolder, Kind<T> kind,
			FileFilter[] filters, FileFilter selected, String defaultExtension) {
		// The caller's filters are used as given, with selected preselected, or the first when
		// selected is null.
		return kind.result(show(parent, initial, rememberFolder, kind, filters, selected, defaultExtension));
	}

	public static <T> T showFileDialog(Component parent, Object initial, boolean rememberFolder, Kind<T> kind,
			FileFilter[] filters, FileFilter selected, String defaultExtension) {
		return chooseFile(parent, initial, rememberFolder, kind, filters, selected, defaultExtension);
	}

	public static <T> T showOpenDialog(Component parent, Object initial, boolean rememberFolder, Kind<T> kind,
			FileFilter[] filters, FileFilter selected, String defaultExtension) {
		return chooseFile(parent, initial, rememberFolder, kind, filters, selected, defaultExtension);
	}
}
