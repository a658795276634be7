/*
 * Checks the path helpers FileUtil offers for link targets and new files: the base folder of a
 * document, resolving a target against that folder, writing a target relative to a document, and
 * finding a free file name. Each test works in a fresh JUnit temporary folder, so the only
 * existing files are the ones a test creates.
 */
package com.solvalio.pdf.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solvalio.pdf.source.FilePDFSource;

class FileUtilTest {

	@TempDir
	Path dir;

	@Test
	void resolvesLinkTargetsAgainstTheDocumentsFolder() throws Exception {
		File doc = Files.createFile(dir.resolve("main.pdf")).toFile();
		// The base path is the folder that holds the document file, without a trailing separator,
		// as the equality with the folder's own path shows.
		String base = FileUtil.getBasePath(new FilePDFSource(doc));
		assertEquals(dir.toFile().getPath(), base);
		assertEquals(new File(dir.toFile(), "sub/other.pdf").getPath(), FileUtil.resolvePath("sub/other.pdf", base));
		String absolute = new File(dir.toFile(), "x.pdf").getAbsolutePath();
		// An absolute target is returned unchanged whatever the base.
		assertEquals(absolute, FileUtil.resolvePath(absolute, base));
		// With no base, a relative target is left as it is. With a URL base ending in a slash, the
		// target is appended as URL text rather than as a file path.
		assertEquals("b.pdf", FileUtil.resolvePath("b.pdf", null));
		assertEquals("http://host/docs/b.pdf", FileUtil.resolvePath("b.pdf", "http://host/docs/"));
	}

	@Test
	void writesLinkTargetsRelativeToTheDocument() {
		File doc = new File(dir.toFile(), "a/main.pdf");
		// Relative paths are measured from the document's folder. A sibling in a/ is just its
		// name, and a file in b/ first goes up one level. None of these files needs to exist.
		assertEquals("other.pdf", FileUtil.getRelativePath(new File(dir.toFile(), "a/other.pdf").getPath(), doc));
		assertEquals("../b/other.pdf", FileUtil.getRelativePath(new File(dir.toFile(), "b/other.pdf").getPath(), doc));
		assertEquals("x.pdf", FileUtil.getRelativePath("x.pdf", null));
	}

	@Test
	void picksAFreeNameBesideExistingFiles() throws Exception {
		File f = dir.resolve("note.txt").toFile();
		// A name not yet taken is returned unchanged. Once note.txt and note (1).txt exist, the
		// first free counter, 2, is put before the extension.
		assertEquals(f, FileUtil.uniqueFile(f));
		Files.createFile(f.toPath());
		Files.createFile(dir.resolve("note (1).txt"));
		assertEquals(new File(dir.toFile(), "note (2).txt"), FileUtil.uniqueFile(f));
	}
}
