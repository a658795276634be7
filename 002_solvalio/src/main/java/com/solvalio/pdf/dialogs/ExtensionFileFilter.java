package com.solvalio.pdf.dialogs;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * A convenience implementation of FileFilter that filters out all files except
 * for directories and those with the specified extensions.
 */
public class ExtensionFileFilter extends FileFilter {

	/** The extensions array. */
	private String extensions[];

	/** The file description. */
	private String description;
	
	/** Whether to append list of extensions to the description. */
	private boolean showExtensions = true;

	/**
	 * Shared mutable sets; documentExtensions takes a copy of the image entries at class load.
	 */
	public static final Set<String> imageExtensions = new HashSet<String>();
	public static final Set<String> documentExtensions = new HashSet<String>();
	
	static {
		imageExtensions.add("jpg"); 
		imageExtensions.add("jpe");
		imageExtensions.add("jpeg");
		imageExtensions.add("png");
		imageExtensions.add("tif"); 
		imageExtensions.add("tiff");
		imageExtensions.add("gif");

		
		documentExtensions.add("pdf");
		documentExtensions.addAll(imageExtensions);
		documentExtensions.add("fdf");
		documentExtensions.add("xfdf");
		documentExtensions.add("txt");
		documentExtensions.add("doc");
		documentExtensions.add("docx");
		documentExtensions.add("html");
	}

	/**
	 * Constructs a file filter for the specified extensions without a description.
	 */
	public ExtensionFileFilter(String extensions[]) {
		this.extensions = extensions;
		this.description = null;
	}

	/**
	 * Constructs a file filter for the specified extensions as well as a description.
	 * @param extensions extensions to allow
	 * @param description filter description
	 */
	public ExtensionFileFilter(String extensions[], String description) {
		this.extensions = extensions;
		this.description = description;
	}

	/**
	 * Constructs a file filter for the specified extensions as well as a description.
	 * 
	 * @param extensions
	 *            extensions to allow
	 * @param description
	 *            filter description
	 * @param showExtensionsInDescription
	 *            whether to append the list of extensions to the description
	 */
	public ExtensionFileFilter(String extensions[], String description, boolean showExtensionsInDescription) {
		this.extensions = extensions;
		this.description = description;
		showExtensions = showExtensionsInDescription;
	}

	/**
	 * Constructs a file filter for the specified extension as well as a description.
	 * @param extension extension to allow
	 * @param description filter description
	 */
	public ExtensionFileFilter(String extension, String description) {
		String[] arr = { extension };
		this.extensions = arr;
		this.description = description;
	}

	@Override
	public boolean accept(File f) {
		// A null file and any directory are accepted, so folders stay navigable.
		if (f != null) {
			if (f.isDirectory())
				return true;

			String sExt = FileFilters.getExtension(f);

			// Files without an extension are never accepted; the match ignores case.
			if (sExt != null) {
				for (int i = 0; i < extensions.length; i++)
					if (sExt.equalsIgnoreCase(extensions[i]))
						return true;

				return false;
			}

			return false;
		}

		return true;
	}

	@Override
	public String getDescription() {
		StringBuffer sbDescription = new StringBuffer();

		// Null extensions give an empty description even when one was set.
		if (extensions == null)
			return sbDescription.toString();

		if (description != null) {
			sbDescription = new StringBuffer(description);

			if (showExtensions) {
				sbDescription.append(" (");
			}
		}

		// For example, description "Images" with jpg and png gives "Images (*.jpg, *.png)".
		if (showExtensions) {
			for (int i = 0; i < extensions.length; i++) {
				sbDescription.append("*.");
				sbDescription.append(extensions[i]);
				if (i != extensions.length - 1) {
					sbDescription.append(", ");
				}
			}
		}

		if ((description != null) && showExtensions) {
			sbDescription.append(")");
		}

		return sbDescription.toString();
	}

	/**
	 * Returns the first extension in the list of extensions.
	 * @return the first extension in the list of extensions
	 */
	public String getFirstExtension() {
		if (extensions != null && extensions.length > 0) {
			return extensions[0];
		}
		return null;
	}
}
