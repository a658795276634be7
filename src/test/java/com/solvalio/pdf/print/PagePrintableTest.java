/*
 * Drives PagePrintable with a proxy IPDFDocument of five 200 x 100 pages that records each page
 * index it prints and paints that page a flat colour. A page sequence (PageSteppedSequence or
 * DuplexPageSequence) lists 1-based pages, and a TileLayout puts n of them on a 400 x 200 sheet.
 * Copies, collation and duplex then change how many sheets there are and in what order pages come.
 * Each test renders sheets onto white images and checks both the pixels and the order of the
 * printed list.
 */
package com.solvalio.pdf.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.dialogs.DuplexPageSequence;
import com.solvalio.pdf.dialogs.PageSteppedSequence;
import com.solvalio.pdf.dialogs.TileLayout;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dom.IPDFPage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The print job's Printable, called directly as a PrinterJob would: which document pages land on
 * which printed sheet, where, and how many sheets there are.
 */
public class PagePrintableTest {
	/**
	 * One colour per page index, so a pixel tells which page landed there; the array's length is
	 * also the document's page count.
	 */
	private static final Color[] PAGE_COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA, Color.CYAN };

	/** The page indexes the document was asked to print, in order. */
	private final List<Integer> printed = new ArrayList<Integer>();

	/** A document of five 200 x 100 pages; printing page i fills the page with its colour. */
	private IPDFDocument document() {
		// Only getPageCount, getIPage and print are answered; every other method gets null.
		return (IPDFDocument) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IPDFDocument.class }, (proxy, m, args) -> {
			switch (m.getName()) {
			case "getPageCount":
				return PAGE_COLORS.length;
			case "getIPage":
				return page();
			case "print":
				// The third argument of print is the zero-based page index and the first the
				// Graphics; the page is filled in its own 200 x 100 space, leaving placement on
				// the sheet to PagePrintable's transform.
				int index = (Integer) args[2];
				printed.add(index);
				Graphics2D g = (Graphics2D) args[0];
				g.setColor(PAGE_COLORS[index]);
				g.fillRect(0, 0, 200, 100);
				return Printable.PAGE_EXISTS;
			default:
				return null;
			}
		});
	}

	/**
	 * Every page reports the same 200 x 100 display size.
	 */
	private IPDFPage page() {
		return (IPDFPage) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IPDFPage.class }, (proxy, m, args) -> {
			if (m.getName().equals("getDisplayWidth"))
				return 200.0;
			if (m.getName().equals("getDisplayHeight"))
				return 100.0;
			return null;
		});
	}

	/**
	 * Paper 400 wide and 200 high whose imageable area is the whole sheet, so no margin shifts
	 * tile positions, in PageFormat's default portrait orientation.
	 */
	private static PageFormat format() {
		Paper paper = new Paper();
		paper.setSize(400, 200);
		paper.setImageableArea(0, 0, 400, 200);
		PageFormat format = new PageFormat();
		format.setPaper(paper);
		return format;
	}

	/**
	 * A white canvas the size of the paper, so anything left undrawn reads back as white.
	 */
	private static BufferedImage sheet() {
		BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 400, 200);
		g.dispose();
		return image;
	}

	@Test
	public void printsTheSelectedPageOntoTheSheet() throws Exception {
		PageFormat format = format();
		// Pages 2 and 4, one tile per sheet, give two sheets.
		PagePrintable printable = new PagePrintable(document(), format, new PageSteppedSequence(Arrays.asList(2, 4), 1),
				new TileLayout(format, 1));
		assertEquals(2, printable.getNumberOfPages());

		BufferedImage image = sheet();
		assertEquals(Printable.PAGE_EXISTS, printable.getPrintable(1).print(image.createGraphics(), format, 1));
		// Page numbers of the sequence are 1-based: the second entry, page 4, is index 3.
		assertEquals(Arrays.asList(3), printed);
		// Magenta is the colour of page index 3, and it reaches (10, 10) near the sheet's top
		// left.
		assertEquals(Color.MAGENTA.getRGB(), image.getRGB(10, 10));
		// Sheet index 2 lies past the two sheets.
		assertEquals(Printable.NO_SUCH_PAGE, printable.print(sheet().createGraphics(), format, 2));
	}

	@Test
	public void nUpPutsSeveralPagesOnOneSheetAndCountsSheets() throws Exception {
		PageFormat format = format();
		PagePrintable printable = new PagePrintable(document(), format, new PageSteppedSequence(Arrays.asList(1, 2, 3), 2),
				new TileLayout(format, 2));
		// Three pages two to a sheet make two sheets, not three.
		assertEquals(2, printable.getNumberOfPages());

		BufferedImage image = sheet();
		printable.print(image.createGraphics(), format, 0);
		// Sheet 0 carries the first two entries, page indexes 0 and 1, in that order.
		assertEquals(Arrays.asList(0, 1), printed);
		// On portrait paper two tiles stack, each page centred in its tile and never scaled up.
		assertEquals(Color.RED.getRGB(), image.getRGB(150, 50));
		// (250, 150) falls in the lower tile, y 100 to 200, where the second page sits.
		assertEquals(Color.GREEN.getRGB(), image.getRGB(250, 150));
		assertEquals(Color.WHITE.getRGB(), image.getRGB(20, 50));

		printed.clear();
		BufferedImage last = sheet();
		printable.print(last.createGraphics(), format, 1);
		// The empty second slot of the last sheet is skipped.
		assertEquals(Arrays.asList(2), printed);
		// The lower tile of the last sheet stays white.
		assertEquals(Color.WHITE.getRGB(), last.getRGB(250, 150));
	}

	@Test
	public void copiesCollateAndDuplexPadding() throws Exception {
		PageFormat format = format();
		PagePrintable printable = new PagePrintable(document(), format, new PageSteppedSequence(Arrays.asList(1, 2, 3), 1),
				new TileLayout(format, 1));
		// Two copies of a three-entry sequence, one page per sheet.
		printable.setCopies(2);

		printable.setCollate(true);
		for (int i = 0; i < printable.getNumberOfPages(); i++)
			printable.print(sheet().createGraphics(), format, i);
		// Collated, each copy runs through every page before the next copy starts.
		assertEquals(Arrays.asList(0, 1, 2, 0, 1, 2), printed);

		printed.clear();
		printable.setCollate(false);
		for (int i = 0; i < printable.getNumberOfPages(); i++)
			printable.print(sheet().createGraphics(), format, i);
		// Uncollated, each page repeats once per copy before the next page.
		assertEquals(Arrays.asList(0, 0, 1, 1, 2, 2), printed);

		// Two-sided, each copy of three sheets gets a blank back so the next copy starts on its
		// own sheet.
		printed.clear();
		printable.setCollate(true);
		printable.setDuplex(true);
		// Three sheets per copy round up to four for two sides, times two copies gives 8; the
		// blank sheets still answer PAGE_EXISTS but never call the document's print, which is why
		// only six indexes are recorded.
		assertEquals(8, printable.getNumberOfPages());
		for (int i = 0; i < printable.getNumberOfPages(); i++)
			assertEquals(Printable.PAGE_EXISTS, printable.print(sheet().createGraphics(), format, i));
		assertEquals(Arrays.asList(0, 1, 2, 0, 1, 2), printed);
	}

	@Test
	public void bookletSheetCarriesTwoPagesSideBySide() throws Exception {
		PageFormat format = format();
		// Four pages in booklet order, printed on both sides.
		DuplexPageSequence booklet = new DuplexPageSequence(Arrays.asList(1, 2, 3, 4), DuplexPageSequence.BOTH_SIDES);
		TileLayout layout = new TileLayout(format, 2);
		// Swapped axes lay the two tiles side by side on the 400-wide sheet, each 200 x 200,
		// instead of stacking them.
		layout.setSwapAxes(true);
		PagePrintable printable = new PagePrintable(document(), format, booklet, layout);
		// Four booklet pages fill both sides of one folded sheet, counted as two printed pages.
		assertEquals(2, printable.getNumberOfPages());

		BufferedImage image = sheet();
		printable.print(image.createGraphics(), format, 0);
		// The outer sheet of a 4-page booklet: page 4 on the left, page 1 on the right.
		assertEquals(Arrays.asList(3, 0), printed);
		// The left tile spans x 0 to 200 and the page is centred vertically from y 50 to 150, so
		// (20, 100) shows page 4's magenta and (380, 100) page 1's red.
		assertEquals(Color.MAGENTA.getRGB(), image.getRGB(20, 100));
		assertEquals(Color.RED.getRGB(), image.getRGB(380, 100));
	}
}
