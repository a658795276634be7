package com.solvalio.graphics.output;

import com.solvalio.graphics.PrintCanvasFactory;
import com.solvalio.pdf.PDFException;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.print.PageFormat;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Prints an RTF document onto print canvases, starting a new canvas whenever
 * a view does not fit on the current page.
 * 
 */
public class RtfPagePrinter {
	// Print canvas factory used to create print canvas instances
	private PrintCanvasFactory canvasFactory;
	
	// Default page format
	private PageFormat pageFormat;
	
	// Path to the input RTF file
	private String filePath;
	
	// Y-position of the top of the current page
	private int pageTop;

	/**
	 * Graphics of the current page's canvas. It is replaced whenever a leaf view has to start a
	 * new page.
	 */
	private Graphics2D graphics;
	
	/**
	 * Create a new instance of RtfPagePrinter that will print the RTF file at
	 * the provided file path
	 * 
	 * @param canvasFactory
	 *            Print canvas factory to use to create new print canvas objects
	 * @param filePath
	 *            Path to the RTF file.
	 * @param pageFormat
	 *            Page format describing the width, height and margins for the
	 *            pages that will contain the print output
	 */
	public RtfPagePrinter(PrintCanvasFactory canvasFactory, String filePath, PageFormat pageFormat) {
		this.canvasFactory = canvasFactory;
		this.pageFormat = pageFormat;
		this.filePath = filePath;
	}

	/**
	 * Print the RTF file
	 * 
	 * @throws PDFException
	 * @throws IOException
	 * @throws BadLocationException
	 */
	public void print() throws PDFException, IOException, BadLocationException {
		// Create an editor kit to use to parse the RTF file
		RTFEditorKit editorKit = new RTFEditorKit();
		Document document = editorKit.createDefaultDocument();

		// Load the document into memory
		FileInputStream in = new FileInputStream(filePath);
		editorKit.read(in, document, 0);
		in.close();
		
		Element element = document.getDefaultRootElement();
		
		// Get hold of the root view that holds a single child - the document 
		// root view
		RootView rootView = new RootView(element, editorKit.getViewFactory());
		
		// Retrieve the document root view and link it to the new root view
		View view = editorKit.getViewFactory().create(element);
		view.setParent(rootView);

		// Set the size of the root view to the image size
		view.setSize((float) pageFormat.getImageableWidth(), (float) pageFormat.getImageableHeight());

		graphics = canvasFactory.createCanvas(pageFormat.getWidth(), pageFormat.getHeight()).getGraphics();
		// The clip is set in page coordinates before translating; after the translate, 0,0 is the
		// top-left corner of the imageable area.
		graphics.setClip((int) pageFormat.getImageableX(), (int) pageFormat.getImageableY(),(int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
		graphics.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		
		pageTop = 0;
		
		paintView(view, new Rectangle(0, 0, (int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight()));
	}

	/**
	 * Walks down to the leaf views using their allocations, and only leaves are painted. A child
	 * with no allocation is skipped.
	 */
	private void paintView(View view, Shape shape) throws PDFException {
		if (view.getViewCount() > 0){
			for (int i = 0; i < view.getViewCount(); i++){
				Shape shape2 = view.getChildAllocation(i, shape);
				if (shape2 != null){
					paintView(view.getView(i), shape2);
				}
			}
		} else {
			// A leaf ending above pageTop was on an earlier page.
			if (shape.getBounds().getMaxY() < pageTop){
				return;
			}
			
			// A leaf taller than a page cannot fit anywhere, so it is painted on the current page
			// and clipped.
			if (shape.getBounds().getHeight() > pageFormat.getImageableHeight()){
				view.paint(graphics, shape);
				
			} else if (shape.getBounds().getMaxY() <= pageTop + pageFormat.getImageableHeight()){
				view.paint(graphics, shape);
				
			} else {
				// Establish new print canvas
				graphics = canvasFactory.createCanvas(pageFormat.getWidth(), pageFormat.getHeight()).getGraphics();
				graphics.setClip((int) pageFormat.getImageableX(), (int) pageFormat.getImageableY(),(int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
				graphics.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

				// The new page starts at the top of the leaf that did not fit. For example, with y
				// = 700, translating by -700 draws it at the top of the imageable area. The int
				// cast truncates fractional positions.
				pageTop = (int) shape.getBounds().getY();
				graphics.translate(0, -pageTop);
				
				view.paint(graphics, shape);
			}
		}
	}
}
