/*
 * A document source backed by a file: getContent reads the whole file into a byte array on the
 * first call and returns that same content afterwards.
 */
package com.solvalio.pdf.source;

import com.solvalio.pdf.content.ByteArraySource;
import com.solvalio.pdf.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * A document in a file, read whole into memory when its content is first asked for, so the file
 * is not kept open.
 */
public class FilePDFSource implements PDFSource {
	private final File file;
	private PDFContent content;

	public FilePDFSource(File file) {
		this.file = file;
	}

	public FilePDFSource(String fileName) {
		this(new File(fileName));
	}

	public File getFile() {
		return file;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getPath() {
		return file.getAbsolutePath();
	}

	@Override
	public PDFContent getContent() throws IOException {
		if (content == null) {
			content = new ByteArraySource(FileUtils.readBytes(file));
		}
		return content;
	}

	@Override
	public boolean equals(PDFSource source) {
		// Two sources are equal when their files have the same absolute path; a RAFilePDFSource
		// for the same file also counts as equal, since it is a FilePDFSource.
		return source instanceof FilePDFSource && ((FilePDFSource) source).file.getAbsoluteFile().equals(file.getAbsoluteFile());
	}
}
