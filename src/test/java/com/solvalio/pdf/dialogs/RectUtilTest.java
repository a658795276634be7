package com.solvalio.pdf.dialogs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfReal;

class RectUtilTest {

	/** 2026-12-14 12:15:30 UTC */
	private static final Date INSTANT = new Date(1797250530000L);

	private static <T> T inZone(String zoneId, Supplier<T> action) {
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone(zoneId));
		try {
			return action.get();
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Nested
	class PdfDates {
		@Test
		void writesLocalTimeWithTheZoneOffset() {
			assertEquals("D:20261214131530+01'00'", inZone("Europe/Paris", () -> RectUtil.toPdfDate(INSTANT).getText()));
			assertEquals("D:20261214041530-08'00'", inZone("America/Los_Angeles", () -> RectUtil.toPdfDate(INSTANT).getText()));
			assertEquals("D:20261214174530+05'30'", inZone("Asia/Kolkata", () -> RectUtil.toPdfDate(INSTANT).getText()));
			assertEquals("D:20261214121530Z", inZone("UTC", () -> RectUtil.toPdfDate(INSTANT).getText()));
		}

		@Test
		void readsBackWhatItWrites() {
			for (String zone : new String[] { "UTC", "Asia/Kolkata", "America/St_Johns", "Pacific/Auckland" }) {
				String written = inZone(zone, () -> RectUtil.toPdfDate(INSTANT).getText());
				// read in another zone: the offset in the string decides, not the reader's zone
				assertEquals(INSTANT, inZone("America/New_York", () -> RectUtil.parseDate(written)), written);
			}
		}

		@Test
		void readsTheFormsOtherWritersUse() {
			assertEquals(INSTANT, RectUtil.parseDate("D:20261214131530+01'00"));
			assertEquals(INSTANT, RectUtil.parseDate("20261214131530+0100"));
			assertEquals(INSTANT, RectUtil.parseDate("D:20261214121530Z00'00'"));
			assertEquals(INSTANT, RectUtil.parseDate("D:20261214041530-08'00'"));
			assertEquals(new Date(1797206400000L), RectUtil.parseDate("D:20261214Z"));
		}

		@Test
		void fillsInMissingFieldsAndTakesLocalTimeWithoutAZone() {
			Date yearOnly = inZone("UTC", () -> RectUtil.parseDate("D:2026"));
			assertEquals(1767225600000L, yearOnly.getTime()); // 2026-01-01 00:00 UTC
			Date noZone = inZone("Europe/Paris", () -> RectUtil.parseDate("D:20261214131530"));
			assertEquals(INSTANT, noZone);
		}

		@Test
		void refusesWhatIsNoDate() {
			assertNull(RectUtil.parseDate(null));
			assertNull(RectUtil.parseDate("D:"));
			assertNull(RectUtil.parseDate("yesterday"));
			assertNull(RectUtil.parseDate("D:20261314"), "month 13");
			assertNull(RectUtil.parseDate("D:20260230"), "February 30");
			assertNull(RectUtil.parseDate("D:20261214246000"), "hour 24");
			assertNull(RectUtil.toPdfDate(null));
		}
	}

	@Nested
	class Rectangles {
		private PdfArray array(double... values) {
			PdfArray a = new PdfArray();
			for (double v : values)
				a.add(new PdfReal(v));
			return a;
		}

		private double[] values(PdfArray a) throws Exception {
			double[] d = new double[a.size()];
			for (int i = 0; i < d.length; i++)
				d[i] = PdfUtil.toDouble(a.get(i));
			return d;
		}

		@Test
		void readsCornersInAnyOrder() throws Exception {
			assertEquals(new Rectangle2D.Double(10, 20, 90, 30), RectUtil.toRectangle(array(100, 50, 10, 20)));
			assertNull(RectUtil.toRectangle(array(1, 2, 3)));
			assertNull(RectUtil.toRectangle(null));
		}

		@Test
		void flipsBetweenPdfAndViewSpace() throws Exception {
			// [10 20 100 50] on a page 800 high is 30 high, its top 750 below the page's top
			assertEquals(new Rectangle2D.Double(10, 750, 90, 30), RectUtil.toPageRectangle(array(10, 20, 100, 50), 800));
			assertArrayEquals(new double[] { 10, 20, 100, 50 },
					values(RectUtil.toPdfPageRect(new Rectangle2D.Double(10, 750, 90, 30), 800)));
			assertArrayEquals(new double[] { 10, 20, 100, 50 }, values(RectUtil.toPdfRect(new Rectangle2D.Double(10, 20, 90, 30))));
		}

		@Test
		void writesAMatrixInPdfOrder() throws Exception {
			AffineTransform t = new AffineTransform(1, 2, 3, 4, 5, 6);
			assertArrayEquals(new double[] { 1, 2, 3, 4, 5, 6 }, values(RectUtil.toPdfArray(t)));
		}
	}
}
