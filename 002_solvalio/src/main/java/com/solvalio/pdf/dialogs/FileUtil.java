/*
 * Resolves the file names that links and launch actions carry against the place a document came
 * from, turns names back into paths relative to a document file, and picks unused file names.
 * getBasePath gives the document's folder or URL prefix, resolvePath joins a name to it,
 * getRelativePath goes the other way, and uniqueFile avoids an existing file.
 */
package com.solvalio.pdf.dialogs;

import java.io.File;
import java.nio.file.Path;

import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdf.source.PDFSource;

/**
 * File names: paths relative to the folder of the open document (links and
 * launch actions name other files that way).
 */
public class FileUtil {

	/**
	 * The file a document was opened from; null for a document from a URL or from memory.
	 */
	public static File getFile(PDFSource source) {
		if (source instanceof FilePDFSource)
			return new File(source.getPath());
		return null;
	}

	/**
	 * The folder (or the URL up to its last slash) the document was opened from; null when
	 * there is none.
	 */
	public static String getBasePath(PDFSource source) {
		if (source == null || source.getPath() == null)
			return null;
		File file = getFile(source);
		if (file != null)
			return file.getParent();
		String path = source.getPath();
		int slash = path.lastIndexOf('/');
		return slash < 0 ? null : path.substring(0, slash + 1);
	}

	private static boolean isUrl(String path) {
		// The scheme must be at least two characters long, so a drive path such as "C:\x" is never
		// taken for a URL.
		return path.matches("^[A-Za-z][A-Za-z0-9+.-]+://.*"); //$NON-NLS-1$
	}

	/**
	 * A file name as a link names it, resolved against the base path: absolute names, URLs and
	 * names without a base stay as they are.
	 */
	public static String resolvePath(String name, String basePath) {
		if (name == null || basePath == null || isUrl(name) || new File(name).isAbsolute())
			return name;
		if (isUrl(basePath))
			return basePath + (basePath.endsWith("/") ? "" : "/") + name.replace('\\', '/'); //$NON-NLS-1$ //$NON-NLS-2$
		return new File(basePath, name).getPath();
	}

	/**
	 * The file name relative to the folder of the document file, with '/' between folders
	 * ("../other/b.pdf"); the name unchanged when there is no document file or the two lie on
	 * different drives.
	 */
	public static String getRelativePath(String fileName, File documentFile) {
		if (fileName == null || documentFile == null || documentFile.getParentFile() == null)
			return fileName;
		try {
			Path base = documentFile.getAbsoluteFile().getParentFile().toPath().normalize();
			Path target = new File(fileName).getAbsoluteFile().toPath().normalize();
			// relativize throws IllegalArgumentException when the two paths have different roots,
			// as on different drives, and the catch returns the name unchanged; for the document
			// /a/b/doc.pdf and the file /a/other/x.pdf this gives "../other/x.pdf".
			return base.relativize(target).toString().replace(File.separatorChar, '/');
		} catch (IllegalArgumentException e) {
			return fileName;
		}
	}

	/**
	 * The file if it does not exist yet, otherwise the first of "name (1).ext", "name (2).ext",
	 * ... in the same folder that does not.
	 */
	public static File uniqueFile(File f) {
		if (!f.exists())
			return f;
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that starts with a dot, such as ".profile", whole, giving ".profile
		// (1)".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : ""; //$NON-NLS-1$
		// Counts up with no limit until a name is free.
		for (int i = 1;; i++) {
			File candidate = new File(f.getParentFile(), base + " (" + i + ")" + ext); //$NON-NLS-1$ //$NON-NLS-2$
			if (!candidate.exists())
				return candidate;
		}
	}
}
