/*
 * Callback interface that sees each content operator and its operands before the operator is
 * executed, sharing the operand stack read-only.
 */
package com.solvalio.content.handlers;

import com.solvalio.content.errors.ErrorHandler;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.resources.PageResources;

import java.util.Stack;

/**
 * Receives every content operator of a page with the stack of its operands, before the operator
 * is carried out. The stack is shared: a parser reads it and leaves it as it was.
 */
public interface OperatorParser {

	void parseOperator(String pdfOp, Stack stack, ErrorHandler errorHandler, int pageNumber, PageResources resources) throws PDFException;
}
