package com.solvalio.pdf.encoding;

import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdf.source.PDFSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class FileSourceUtil extends JavaVersion {

	/**
	 * Copies until end of input, in 5 KB chunks. Neither stream is closed.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[5 * 1024];
		int n = input.read(buffer);
		while (n != -1) {
			output.write(buffer, 0, n);
			n = input.read(buffer);
		}
	}

	/**
	 * Compress, using deflate, an array of bytes.
	 * 
	 * @param data
	 * @return the deflated data.
	 * @throws IOException
	 */
	public static byte[] deflateBytes(byte[] data) throws IOException {
		ByteArrayOutputStream bbuf = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(bbuf);
		dos.write(data);
		// finish flushes the remaining zlib data and trailer without closing bbuf; without it the
		// output is truncated.
		dos.finish();
		return bbuf.toByteArray();
	}

	/**
	 * Resolves a path in the '/' separated file URI path format. Paths starting
	 * with '/' are kept, except that on Windows a leading single letter segment
	 * is turned into the drive letter:path form. Relative paths are resolved with
	 * respect to the parent of <code>baseFile</code>, and if there is none, with
	 * respect to the first root of the file system.
	 * 
	 * @param path
	 * @param baseFile
	 * @return a platform-specific path to a file.
	 * @throws IOException
	 */
	public static String resolvePath(String path, File baseFile) throws IOException {

		// path must not be empty, because charAt(0) throws on "".
		if (path.charAt(0) == '/') {
			if (isWindows()) {
				if (path.length() > 1 && path.charAt(1) != '/') {
					// Drive letters need to be extracted and placed into the path
					// in the drive letter:path form.
					int slashp = path.substring(1).indexOf("/");
					if (slashp >= 0) {
						String dletter = path.substring(1).substring(0, slashp); // starts at index 1
						if (dletter.length() == 1) {
							// Example: "/c/docs/a.pdf" becomes "c:/docs/a.pdf". A path like "/c"
							// with no second slash is left unchanged.
							path = new StringBuffer(dletter).append(":").append(path.substring(1).substring(slashp)).toString();
						} else {
							// Example: "/server/share" becomes "//server/share".
							path = new StringBuffer("/").append(path).toString(); // UNC paths
						}
					}
				} else if (path.length() > 1 && path.charAt(1) == '/') {
					// Example: "//host/x" becomes "/host/x".
					path = path.substring(1);
				}
			}
		} else {
			if (baseFile != null && baseFile.getParentFile() != null) {
				// getCanonicalPath folds "." and ".." segments and may throw IOException.
				path = new File(baseFile.getParentFile(), path).getCanonicalPath();
			} else {
				// no base file: resolve against the first file system root
				path = new File(File.listRoots()[0], path).getCanonicalPath();
			}
		}
		return path;
	}

	/**
	 * Without relativeTo this yields the canonical path. Only when that fails does it fall back to
	 * the bare file name.
	 */
	public static String relativePath(File target, File relativeTo) {
		if (relativeTo == null) {
			try {
				return target.getCanonicalPath();
			} catch (IOException e) {
				return target.getName();
			}
		} else {
			return relativePathWithSeparator(relativeTo, target, "/");
		}
	}

	/**
	 * Example: if "a.pdf" exists, "a_0.pdf" is tried, then "a_1.pdf", and so on. The file is not
	 * created here.
	 */
	public static File openUniqueFile(String pathname) {

		// If the file exists, append increasing numbers until the name is free.
		File file = new File(pathname);

		if (file.exists()) {
			// split the file name into basename and ext
			String basename = pathname;
			String ext = "";
			int extindex = pathname.lastIndexOf('.');
			if (extindex != -1) {
				basename = pathname.substring(0, extindex);
				ext = pathname.substring(extindex);
			}

			int moveNum = 0;
			while (file.exists()) {
				pathname =new StringBuffer(basename).append("_").append(moveNum).append(ext).toString();
				file = new File(pathname);
				moveNum++;
			}
		}
		// This applies even when the first name was free, so the file is removed when the JVM
		// exits.
		file.deleteOnExit();
		return file;
	}
	
	public static File getSourceFile(PDFSource source){
		return (source instanceof FilePDFSource)? ((FilePDFSource) source).getFile() : null;
	}
	
	public static String relativePathFromSource(PDFSource source, File target) {
		String path = null;
		if (source instanceof FilePDFSource) {
			File w_sourceFile = ((FilePDFSource) source).getFile();
			path = relativePathWithSeparator(w_sourceFile, target, "/");
		} else {
			try {
				path = target.getCanonicalPath();
			} catch (IOException e) {
				path = target.getAbsolutePath();
			}
		}
		return path;
	}
	
	public static String relativePathToSource(File target, PDFSource source){
		if (source instanceof FilePDFSource) {
			File w_sourceFile = ((FilePDFSource) source).getFile();
			return relativePathWithSeparator(target, w_sourceFile, "/");
		} else return source.getPath();
	}

	public static String relativePathWithSeparator(File relativeTo, File target, String separator) {
		return joinRelativePath(pathComponents(relativeTo), pathComponents(target), separator);
	}

	/**
	 * Names run from the file itself up to the file system root, whose name is empty. Returns null
	 * when the canonical form cannot be found.
	 */
	private static List pathComponents(File target) {
		List path = new ArrayList();

		try {
			target = target.getCanonicalFile();
			while(target != null) {
				path.add(target.getName());
				target = target.getParentFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return path;
	}

	/**
	 * Both lists run leaf first, so the shared part is their common tail. Element 0 of relPath is
	 * treated as a file and adds no "..". Example: [doc.pdf, b, a, ""] and [x.png, c, a, ""] give
	 * "../c/x.png".
	 */
	private static String joinRelativePath(List relPath, List targetPath, String separator) {
		String relativePath = "";
		int rp = relPath.size() - 1;
		int tp = targetPath.size() - 1;
		while (rp >= 0 && tp >= 0 && relPath.get(rp).equals(targetPath.get(tp))) {
			rp--;
			tp--;
		}
		for (; rp > 0; --rp)
			relativePath = new StringBuffer(relativePath).append("..").append(separator).toString();
		for (; tp >= 1; --tp)
			relativePath = new StringBuffer(relativePath).append(targetPath.get(tp)).append(separator).toString();
		if (tp >= 0) {
			relativePath = new StringBuffer(relativePath).append(targetPath.get(tp)).toString(); // trailing slash has already been appended
		}
		// Only occurs when the target list is used up, e.g. when the target is an ancestor; one
		// separator is dropped.
		if (relativePath.length() >= 1 && relativePath.endsWith(separator)) {
			relativePath = relativePath.substring(0, relativePath.length() - 1);
		}
		return relativePath;
	}
}
