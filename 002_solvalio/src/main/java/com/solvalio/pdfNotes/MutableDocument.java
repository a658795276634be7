package com.solvalio.pdfNotes;

/**
 * The changes a host makes to the document of the notes bean: its pages (delete, insert from
 * other files, extract, move, rotate), flattening of annotations and fields, and the exchange of
 * annotations with FDF and XFDF files. Page indexes are 0 based.
 */
public interface MutableDocument {
}
