/*
 * Defines the row-pulling contract that the image filters in this package wrap and chain. Each
 * filter reads rows from the source it holds, transforms them, and reports the size and sample
 * layout of its own output.
 */
package com.solvalio.pdf.jpeg;

import com.solvalio.pdf.PDFException;

import java.awt.Rectangle;

/**
 * Reads an image's samples row by row, top row first: each row holds getWidth() pixels of
 * getNumComponents() ints, each of getBitsPerComponent() bits.
 */
public interface ImageSource {

	/**
	 * Reads the next row into pixels, starting at offset.
	 */
	void readLine(int[] pixels, int offset) throws PDFException;

	/**
	 * Reads up to maxNumLines rows one after the other into pixels, starting at offset.
	 * 
	 * @return the number of rows read, fewer at the end of the image
	 */
	int readLines(int[] pixels, int offset, int maxNumLines) throws PDFException;

	/**
	 * Narrows the reading to a part of the image: rows above it are skipped and only its columns
	 * are read; width and height then give the region's size.
	 */
	void setRegion(Rectangle rect) throws PDFException;

	int getNumComponents();

	int getBitsPerComponent();

	/**
	 * Releases what the source holds.
	 */
	void close();

	/**
	 * After setRegion, height and width give the region's size, and readers size their buffers and
	 * row counts by them.
	 */
	int getHeight();

	int getWidth();
}
