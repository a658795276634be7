package com.solvalio.pdfNotes;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.IAnnotationFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

/**
 * The changes a host makes to the document of the notes bean: its pages (delete, insert from
 * other files, extract, move, rotate), flattening of annotations and fields, and the exchange of
 * annotations with FDF and XFDF files. Page indexes are 0 based.
 */
public interface MutableDocument {

	public void deletePage(int pageIndex) throws PDFException;

	public void deletePages(int startPage, int endPage) throws PDFException;

	public void insertPages(String insDoc, int startPage, int endPage, int insertPage) throws PDFException;

	public void insertPage(String path, int insertPage) throws PDFException;

	public void extractPages(int startPage, int endPage, String path) throws IOException, PDFException;

	public void extractPages(int startPage, int endPage, OutputStream os) throws IOException, PDFException;

	public void movePage(int pageIntex, int insertIndex) throws PDFException;

	public int getPageRotation(int page) throws PDFException;

	public void setPageRotation(int page, int pageRotation) throws PDFException;

	public void flattenAnnotations() throws PDFException;

	public void flattenFields(boolean nameExport, boolean selectedExport) throws PDFException;

	public void flattenAnnotations(int pageNo) throws PDFException;

	public void flattenAnnotation(Annotation a, int pageNo) throws PDFException;

	public void exportAnnotsAsFDF(OutputStream xfdfOs, String file) throws PDFException, IOException;

	public void exportAnnotsAsFDF(OutputStream xfdfOs, String file, Set<Annotation> annotsToUse) throws PDFException, IOException;

	public void exportAnnotsAsXFDF(OutputStream xfdfOs, String file) throws PDFException, IOException;

	public void exportAnnotsAsXFDF(OutputStream xfdfOs, String file, Set<Annotation> annotsToUse) throws PDFException, IOException;

	public void exportAnnotsAsFDF(String file) throws PDFException;

	public void exportAnnotsAsFDF(String file, Set<Annotation> annotsToUse) throws PDFException;

	public void exportAnnotsAsXFDF(String xfdfFile) throws PDFException;

	public void exportAnnotsAsXFDF(String xfdfFile, Set<Annotation> annotsToUse) throws PDFException;

	public void importAnnotsFromFDF(InputStream fdfIs) throws PDFException;

	public void importAnnotsFromFDF(String fdfFile) throws PDFException;

	public void importAnnotsFromXFDF(InputStream xfdfIs) throws PDFException;

	public void importAnnotsFromXFDF(String xfdfFile) throws PDFException;

	public IAnnotationFactory getAnnotationFactory();
}
