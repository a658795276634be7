/*
 * Checked exception that carries only a message saying why OCR could not run.
 */
package com.solvalio.ocr;

/**
 * OCR could not be run: the native library is missing, or the engine failed on the image.
 */
public class OCRException extends Exception {
	public OCRException(String message) {
		super(message);
	}
}
