/*
 * Builds PDF function dictionaries and streams in memory, hands them to
 * FunctionFactory.createFunction and checks the floats that evaluate returns for the exponential,
 * stitching, sampled and PostScript calculator types and for an array of functions. Each nested
 * class holds the builder for one type. The outer helpers make the number arrays and the
 * exponential dictionaries that the stitching and array tests reuse as their parts. Bad input is
 * expected to surface as PDFException, either when the function is created or when it is
 * evaluated.
 */
package com.solvalio.pdfViewer.function;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfReal;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Builds each type of PDF function from a dictionary made here and evaluates it.
 */
public class FunctionFactoryTest {
	private final FunctionFactory factory = new FunctionFactory();

	/**
	 * Every number goes in as a PdfReal, even a whole one, so these tests also rely on the factory
	 * reading reals where whole numbers are usual.
	 */
	private static PdfArray array(double... values) {
		PdfArray a = new PdfArray();
		for (double v : values)
			a.add(new PdfReal(v));
		return a;
	}

	/**
	 * A type 2 function over the domain 0 to 1: output i is C0[i] + x^N (C1[i] - C0[i]), so there
	 * is one output per C0 entry.
	 */
	private static PdfDictionary exponential(double[] c0, double[] c1, double n) {
		PdfDictionary d = new PdfDictionary();
		d.put("FunctionType", new PdfInteger(2));
		d.put("Domain", array(0, 1));
		d.put("C0", array(c0));
		d.put("C1", array(c1));
		d.put("N", new PdfReal(n));
		return d;
	}

	/**
	 * Creates a fresh function on every call, so each assertion evaluates a function newly read
	 * from the dictionary.
	 */
	private float[] eval(PdfDictionary d, float... in) throws PDFException {
		return factory.createFunction(d).evaluate(in);
	}

	@Test
	public void exponentialInterpolatesWithExponent() throws PDFException {
		PdfDictionary d = exponential(new double[] { 0, 1 }, new double[] { 1, 0 }, 2);
		// With x = 0.5 and N = 2, x^N is 0.25: output 0 is 0 + 0.25 x 1 and output 1 is 1 + 0.25 x
		// -1.
		assertArrayEquals(new float[] { 0.25f, 0.75f }, eval(d, 0.5f), 1e-6f);
		// the input is clipped to the domain
		assertArrayEquals(new float[] { 1f, 0f }, eval(d, 3f), 1e-6f);
	}

	@Nested
	public class Stitching {
		/**
		 * Domain 0 to 2 is split at the bound 1 into two intervals; Encode maps the first to 0..1
		 * and the second to 1..0, and each interval feeds one linear function, 0 to 1 and then 10
		 * to 20.
		 */
		private PdfDictionary stitching() {
			PdfArray fns = new PdfArray();
			fns.add(exponential(new double[] { 0 }, new double[] { 1 }, 1));
			fns.add(exponential(new double[] { 10 }, new double[] { 20 }, 1));
			PdfDictionary d = new PdfDictionary();
			d.put("FunctionType", new PdfInteger(3));
			d.put("Domain", array(0, 2));
			d.put("Functions", fns);
			d.put("Bounds", array(1));
			d.put("Encode", array(0, 1, 1, 0));
			return d;
		}

		@Test
		public void picksTheIntervalAndEncodesTheInput() throws PDFException {
			// 0.5 lies in the first interval and encodes to 0.5, which the first function passes
			// through unchanged.
			assertArrayEquals(new float[] { 0.5f }, eval(stitching(), 0.5f), 1e-6f);
			// second interval, encoded reversed: 1.25 -> 0.75 -> 17.5
			assertArrayEquals(new float[] { 17.5f }, eval(stitching(), 1.25f), 1e-6f);
		}

		@Test
		public void boundBelongsToTheIntervalItStartsAndDomainEndToTheLast() throws PDFException {
			// x = 1 starts the second interval and encodes to 1, giving 20; x = 2 is the domain
			// end, taken by the last interval and encoded to 0, giving 10.
			assertArrayEquals(new float[] { 20f }, eval(stitching(), 1f), 1e-6f);
			assertArrayEquals(new float[] { 10f }, eval(stitching(), 2f), 1e-6f);
		}
	}

	@Nested
	public class Sampled {
		/**
		 * A type 0 stream in which every input has the domain 0 to 1 and the single output has the
		 * range 0 to 1, so a sample s of b bits comes out as s / (2^b - 1).
		 */
		private PDFStream sampled(int bits, byte[] data, int... size) {
			PDFStream s = new PDFStream();
			s.put("FunctionType", new PdfInteger(0));
			double[] domain = new double[2 * size.length];
			PdfArray sizes = new PdfArray();
			for (int i = 0; i < size.length; i++) {
				// Only the upper ends are set; each lower end keeps the array's default of zero.
				domain[2 * i + 1] = 1;
				sizes.add(new PdfInteger(size[i]));
			}
			s.put("Domain", array(domain));
			s.put("Range", array(0, 1));
			s.put("Size", sizes);
			s.put("BitsPerSample", new PdfInteger(bits));
			s.setData(data);
			return s;
		}

		@Test
		public void interpolatesBetweenSamples() throws PDFException {
			PDFStream s = sampled(8, new byte[] { 0, (byte) 255, 0 }, 3);
			// 0.25 lands halfway between the first two of the three samples, so linear
			// interpolation gives 127.5 / 255.
			assertArrayEquals(new float[] { 0.5f }, eval(s, 0.25f), 1e-6f);
			assertArrayEquals(new float[] { 1f }, eval(s, 0.5f), 1e-6f);
			assertArrayEquals(new float[] { 0f }, eval(s, 1f), 1e-6f);
		}

		@Test
		public void twoInputsFirstVaryingFastest() throws PDFException {
			// 2 x 2 table: (0,0)=0 (1,0)=255 (0,1)=0 (1,1)=0
			PDFStream s = sampled(8, new byte[] { 0, (byte) 255, 0, 0 }, 2, 2);
			assertArrayEquals(new float[] { 1f }, eval(s, 1f, 0f), 1e-6f);
			assertArrayEquals(new float[] { 0f }, eval(s, 0f, 1f), 1e-6f);
			// At the centre the four corners count equally: 255 / 4 / 255 is 0.25.
			assertArrayEquals(new float[] { 0.25f }, eval(s, 0.5f, 0.5f), 1e-6f);
		}

		@Test
		public void samplesNarrowerThanAByte() throws PDFException {
			// 4 bits each: 0x0F = samples 0 and 15
			PDFStream s = sampled(4, new byte[] { 0x0F }, 2);
			assertArrayEquals(new float[] { 1f }, eval(s, 1f), 1e-6f);
			// Halfway between 0 and 15 is 7.5, and 7.5 / 15 is 0.5.
			assertArrayEquals(new float[] { 0.5f }, eval(s, 0.5f), 1e-6f);
		}
	}

	@Nested
	public class PostScript {
		/**
		 * A type 4 stream whose bytes are the calculator program, with every input and output
		 * given the range 0 to 100.
		 */
		private PDFStream program(String code, int inputs, int outputs) {
			PDFStream s = new PDFStream();
			s.put("FunctionType", new PdfInteger(4));
			s.put("Domain", domain(inputs));
			s.put("Range", domain(outputs));
			s.setData(code.getBytes(StandardCharsets.ISO_8859_1));
			return s;
		}

		private PdfArray domain(int n) {
			double[] d = new double[2 * n];
			for (int i = 0; i < n; i++)
				d[2 * i + 1] = 100;
			return array(d);
		}

		@Test
		public void arithmeticAndStackOperators() throws PDFException {
			// Inputs 5 and 2: 2 copy makes 5 2 5 2, add makes 5 2 7, 3 1 roll makes 7 5 2, sub
			// makes 7 3, and abs leaves 7 3 as the two outputs.
			assertArrayEquals(new float[] { 7f, 3f }, eval(program("{ 2 copy add 3 1 roll sub abs }", 2, 2), 5f, 2f), 1e-5f);
			// Input 4: dup mul sqrt gives 4, 2 exch gives 2 4, 1 index pop leaves 2 4, div gives
			// 0.5 and 8 mul gives 4.
			assertArrayEquals(new float[] { 4f }, eval(program("{ dup mul sqrt 2 exch 1 index pop div 8 mul }", 1, 1), 4f), 1e-5f);
		}

		@Test
		public void conditionals() throws PDFException {
			PDFStream s = program("{ dup 50 gt { pop 1 } { pop 0 } ifelse }", 1, 1);
			assertArrayEquals(new float[] { 1f }, eval(s, 60f), 1e-6f);
			assertArrayEquals(new float[] { 0f }, eval(s, 40f), 1e-6f);
			assertArrayEquals(new float[] { 7f }, eval(program("{ dup 5 lt { 4 add } if }", 1, 1), 3f), 1e-6f);
			assertArrayEquals(new float[] { 5f }, eval(program("{ dup 5 lt { 4 add } if }", 1, 1), 5f), 1e-6f);
		}

		@Test
		public void outputsAreClippedToRange() throws PDFException {
			// 50 x 1000 is 50000, which the range 0 to 100 cuts to 100.
			assertArrayEquals(new float[] { 100f }, eval(program("{ 1000 mul }", 1, 1), 50f), 1e-6f);
		}

		@Test
		public void unknownOperatorFails() {
			// The lambda both creates and evaluates the function, so the exception may come from
			// either step.
			assertThrows(PDFException.class, () -> eval(program("{ 1 frob }", 1, 1), 1f));
		}
	}

	@Test
	public void arrayOfFunctionsGivesOneOutputEach() throws PDFException {
		PdfArray fns = new PdfArray();
		fns.add(exponential(new double[] { 0 }, new double[] { 1 }, 1));
		fns.add(exponential(new double[] { 1 }, new double[] { 0 }, 1));
		// Each function in the array gets the same input and adds one output: the 0-to-1 function
		// gives 0.25 and the 1-to-0 function gives 0.75.
		assertArrayEquals(new float[] { 0.25f, 0.75f }, factory.createFunction(fns).evaluate(new float[] { 0.25f }), 1e-6f);
	}

	@Test
	public void unknownTypeFails() {
		PdfDictionary d = new PdfDictionary();
		d.put("FunctionType", new PdfInteger(7));
		assertThrows(PDFException.class, () -> factory.createFunction(d));
	}
}
