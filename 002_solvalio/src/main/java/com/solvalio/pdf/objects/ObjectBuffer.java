package com.solvalio.pdf.objects;

/**
 * A text buffer that objects write themselves into, in PDF syntax.
 */
public class ObjectBuffer extends TextBuffer {
}
