/*
 * Provides the file-chooser filters for PDF and image files, and helpers that take a file name's
 * extension and test it against an expected one. The filter arrays are static and shared by every
 * caller.
 */
package com.solvalio.pdf.dialogs;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileFilters
{
	protected static int MAX_FILTER_INDEX = 5;
	protected static FileFilter[] PDF_FILTERS = new FileFilter[] { new ExtensionFileFilter("pdf", "PDF Files") }; //$NON-NLS-1$ //$NON-NLS-2$
	protected static String[] IMAGE_EXTENSIONS = new String[] { "gif", "png", "tif", "tiff", "jpg", "jpeg", "jpe", "jp2", "j2c", "j2k", "jpx" };  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
	protected static FileFilter[] ALL_IMAGE_FILTERS = new FileFilter[] { new ExtensionFileFilter(IMAGE_EXTENSIONS, "All Image Files", false) }; //$NON-NLS-1$
	protected static FileFilter[] IMAGE_FILTERS = new FileFilter[] { new ExtensionFileFilter("gif", "GIF"), new ExtensionFileFilter("png", "PNG"), new ExtensionFileFilter(new String[] { "tif", "tiff" }, "TIFF"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			new ExtensionFileFilter(new String[] { "jpg", "jpeg", "jpe" }, "JPEG"), new ExtensionFileFilter(new String[] { "jp2", "j2c", "j2k", "jpx" }, "JPEG2000") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
	/**
	 * Six slots: the all-images filter first, then the five filters of IMAGE_FILTERS, filled in by
	 * getImageFilters.
	 */
	protected static FileFilter[] COMBINED_FILTERS = new FileFilter[MAX_FILTER_INDEX + 1];

	public static FileFilter[] getPdfFileFilters()
	{
		return PDF_FILTERS;
	}

	public static String getExtension(File f)
	{
		if (f != null)
			return extractExtension(f.getName());

		return null;
	}

	/**
	 * Takes the text after the last dot, or null when there is no dot or the dot is the first or
	 * last character: "report.pdf" gives "pdf", while ".pdf" and "report." give null.
	 */
	public static String extractExtension(String anFileName) {
		if (anFileName != null) {
			int i = anFileName.lastIndexOf('.');
			
			if (i > 0 && i < anFileName.length() - 1)
				return anFileName.substring(i + 1);
		}

		return null;
	}

	/**
	 * True when there is no extension; false when the lowercased extension is one of
	 * ExtensionFileFilter.documentExtensions, whatever the expected one is; otherwise the negation
	 * of PdfUtil.objectsEqual on the two extensions.
	 */
	public static boolean isNotExtension(String anFileName, String anExpectedExtension) {
		String sExt = extractExtension(anFileName);
		
		if (sExt == null)
			return true;

		if (ExtensionFileFilter.documentExtensions.contains(sExt.toLowerCase()))
			return false;

		return !PdfUtil.objectsEqual(sExt, anExpectedExtension);
	}

	public static boolean isNotExtensionFile(File aFile, String anExpectedExtension)
	{
		String sExt = getExtension(aFile);

		if (sExt == null)
			return true;

		if (ExtensionFileFilter.documentExtensions.contains(sExt.toLowerCase()))
			return false;

		return !PdfUtil.objectsEqual(sExt, anExpectedExtension);
	}
	
	/**
	 * With aLoadImage the shared COMBINED_FILTERS array is refilled and returned, so every caller
	 * gets the same array instance.
	 */
	public static FileFilter[] getImageFilters(boolean aLoadImage)
	{
		if (aLoadImage)
		{
			COMBINED_FILTERS[0] = ALL_IMAGE_FILTERS[0];
			for (int i = 0; i < IMAGE_FILTERS.length; i++)
				COMBINED_FILTERS[i + 1] = IMAGE_FILTERS[i];
			return COMBINED_FILTERS;
		}
		else
		{
			return IMAGE_FILTERS;
		}
	}
}
