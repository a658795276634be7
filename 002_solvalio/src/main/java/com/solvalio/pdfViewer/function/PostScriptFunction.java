/*
 * Runs a type 4 function. The constructor parses the stream text once into a nested list of
 * numbers, operator names and blocks. evaluate pushes the clipped inputs onto a fresh double
 * stack, interprets that list, and takes the top Range-length values as outputs. Conditionals are
 * resolved by looking ahead from a block to the if or ifelse after it. Stack underflow and
 * overflow surface as ArrayIndexOutOfBoundsException and are turned into a single PDFException.
 */
package com.solvalio.pdfViewer.function;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFStream;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Type 4: a program in the PostScript calculator language, run on a stack that starts with the
 * inputs and ends with the outputs. Booleans are kept on the stack as 1 and 0.
 */
class PostScriptFunction extends PdfFunction {
	private List<Object> program;

	PostScriptFunction(PDFStream stream) throws PDFException {
		super(stream);
		// Both are required: evaluate takes the input count from Domain and the output count from
		// Range.
		if (domain == null || range == null)
			throw new PDFException("PostScript function without Domain or Range.");
		// ISO-8859-1 maps each byte to one char, so positions in text match positions in the data.
		String text = new String(stream.getDecodedData(), StandardCharsets.ISO_8859_1);
		// pos is a one-element array so that the recursive parse calls advance one shared cursor.
		// Text before the first brace is skipped.
		int[] pos = { text.indexOf('{') };
		if (pos[0] < 0)
			throw new PDFException("PostScript function without a program.");
		pos[0]++;
		program = parse(text, pos);
	}

	/**
	 * Reads up to the closing brace: numbers become Double, names String, blocks List.
	 */
	private static List<Object> parse(String text, int[] pos) throws PDFException {
		// Returns at the matching close brace, leaving pos just after it. An open brace recurses,
		// and the inner list becomes one item. Reaching the end of the text without a close brace
		// throws.
		List<Object> items = new ArrayList<Object>();
		while (pos[0] < text.length()) {
			char c = text.charAt(pos[0]);
			if (Character.isWhitespace(c)) {
				pos[0]++;
			} else if (c == '{') {
				pos[0]++;
				items.add(parse(text, pos));
			} else if (c == '}') {
				pos[0]++;
				return items;
			} else {
				int start = pos[0];
				// A token runs until whitespace or a brace, so "2 3{add}" splits into 2, 3 and a
				// block.
				while (pos[0] < text.length() && !Character.isWhitespace(text.charAt(pos[0])) && "{}".indexOf(text.charAt(pos[0])) < 0)
					pos[0]++;
				String token = text.substring(start, pos[0]);
				// Anything Double.valueOf accepts becomes a number; for example "-.5" becomes
				// -0.5. Everything else is kept as an operator name and is only checked when it
				// runs.
				try {
					items.add(Double.valueOf(token));
				} catch (NumberFormatException e) {
					items.add(token);
				}
			}
		}
		throw new PDFException("Unterminated PostScript function.");
	}

	public float[] evaluate(float[] input) throws PDFException {
		// m is the number of Domain pairs. For example, Domain [0 1 0 1] pushes two inputs, with
		// the first at the bottom.
		int m = domain.length / 2;
		// Each call gets a fixed stack of 100 slots. Going past it ends in the stack-error
		// exception from run.
		double[] stack = new double[100];
		int[] sp = { 0 };
		for (int i = 0; i < m; i++)
			stack[sp[0]++] = input(input, i);
		run(program, stack, sp);
		int n = range.length / 2;
		// Only the top n values are outputs; anything below them is ignored.
		if (sp[0] < n)
			throw new PDFException("PostScript function left too few results.");
		float[] out = new float[n];
		// For example, with sp 3 and n 2 the outputs are stack[1] and stack[2], in the order they
		// were pushed.
		for (int j = 0; j < n; j++)
			out[j] = (float) stack[sp[0] - n + j];
		return output(out);
	}

	private static void run(List<Object> code, double[] s, int[] sp) throws PDFException {
		try {
			for (int i = 0; i < code.size(); i++) {
				Object item = code.get(i);
				if (item instanceof Double) {
					s[sp[0]++] = (Double) item;
					continue;
				}
				if (item instanceof List) {
					// a block is only run by the if or ifelse after it
					Object next = i + 1 < code.size() ? code.get(i + 1) : null;
					// For "cond {proc} if" the condition was pushed before the block, so it is
					// popped here, and any nonzero value counts as true. i skips the if so the
					// name is not run again as an operator.
					if ("if".equals(next)) {
						if (s[--sp[0]] != 0)
							run(castList(item), s, sp);
						i++;
					} else if (next instanceof List && i + 2 < code.size() && "ifelse".equals(code.get(i + 2))) {
						if (s[--sp[0]] != 0)
							run(castList(item), s, sp);
						else
							run(castList(next), s, sp);
						i += 2;
					} else {
						// A block that is not followed by if or ifelse cannot be pushed as a
						// value, because the stack holds only doubles.
						throw new PDFException("Misplaced block in PostScript function.");
					}
					continue;
				}
				operator((String) item, s, sp);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new PDFException("PostScript function stack error.");
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Object> castList(Object o) {
		return (List<Object>) o;
	}

	private static void operator(String op, double[] s, int[] sp) throws PDFException {
		double a, b;
		// Unary operators replace the top value in place. Operators that grow the stack write at
		// sp and then advance it. Any name not listed here falls through to the two-operand
		// default.
		switch (op) {
		case "abs": s[sp[0] - 1] = Math.abs(s[sp[0] - 1]); break;
		case "neg": s[sp[0] - 1] = -s[sp[0] - 1]; break;
		case "ceiling": s[sp[0] - 1] = Math.ceil(s[sp[0] - 1]); break;
		case "floor": s[sp[0] - 1] = Math.floor(s[sp[0] - 1]); break;
		// Halves round upward; for example -2.5 gives -2 and 2.5 gives 3.
		case "round": s[sp[0] - 1] = Math.floor(s[sp[0] - 1] + 0.5); break;
		// The cast to long truncates towards zero, so -2.7 gives -2. cvi and truncate behave the
		// same.
		case "truncate": case "cvi": s[sp[0] - 1] = (long) s[sp[0] - 1]; break;
		// Values are already doubles, so cvr leaves the stack unchanged.
		case "cvr": break;
		case "sqrt": s[sp[0] - 1] = Math.sqrt(s[sp[0] - 1]); break;
		// Angles are in degrees, so 90 sin gives 1.
		case "sin": s[sp[0] - 1] = Math.sin(Math.toRadians(s[sp[0] - 1])); break;
		case "cos": s[sp[0] - 1] = Math.cos(Math.toRadians(s[sp[0] - 1])); break;
		case "ln": s[sp[0] - 1] = Math.log(s[sp[0] - 1]); break;
		case "log": s[sp[0] - 1] = Math.log10(s[sp[0] - 1]); break;
		// Because booleans are stored as 1 and 0, those two values are flipped logically. Any
		// other value is treated as an integer and all its bits are inverted; for example 5 gives
		// -6.
		case "not": s[sp[0] - 1] = (s[sp[0] - 1] == 0 || s[sp[0] - 1] == 1) ? 1 - s[sp[0] - 1] : ~(long) s[sp[0] - 1]; break;
		case "true": s[sp[0]++] = 1; break;
		case "false": s[sp[0]++] = 0; break;
		// Writes above the top before moving sp, so a dup when all 100 slots are full fails as a
		// stack error.
		case "dup": s[sp[0]] = s[sp[0] - 1]; sp[0]++; break;
		case "pop": sp[0]--; break;
		case "exch": a = s[sp[0] - 1]; s[sp[0] - 1] = s[sp[0] - 2]; s[sp[0] - 2] = a; break;
		case "copy": {
			// Pops the count n and duplicates the n values below it. For example, stack 1 2 3 2
			// followed by copy becomes 1 2 3 2 3.
			int n = (int) s[--sp[0]];
			System.arraycopy(s, sp[0] - n, s, sp[0], n);
			sp[0] += n;
			break;
		}
		case "index": {
			// The count stays in the top slot and is overwritten with the value n places below it,
			// counting from 0 just under the count. For example, 1 2 3 1 index gives 1 2 3 2.
			int n = (int) s[sp[0] - 1];
			s[sp[0] - 1] = s[sp[0] - 2 - n];
			break;
		}
		case "roll": {
			// Pops j, then n, and rotates the top n values by j places towards the top. For
			// example, 1 2 3 3 1 roll gives 3 1 2. A negative j turns the other way because of
			// floorMod, and an n of 0 or less changes nothing.
			int j = (int) s[--sp[0]];
			int n = (int) s[--sp[0]];
			if (n > 0) {
				double[] part = new double[n];
				for (int k = 0; k < n; k++)
					part[Math.floorMod(k + j, n)] = s[sp[0] - n + k];
				System.arraycopy(part, 0, s, sp[0] - n, n);
			}
			break;
		}
		default:
			// Every other name pops b and then a, so a is the deeper operand. For example, 6 3 sub
			// gives 3.
			b = s[--sp[0]];
			a = s[--sp[0]];
			s[sp[0]++] = binary(op, a, b);
		}
	}

	private static double binary(String op, double a, double b) throws PDFException {
		switch (op) {
		case "add": return a + b;
		case "sub": return a - b;
		case "mul": return a * b;
		case "div": return a / b;
		// Both operands are truncated to long first, so 7.9 2 idiv gives 3. A zero divisor throws
		// ArithmeticException out of evaluate.
		case "idiv": return (long) a / (long) b;
		// The result takes the sign of a, so -7 3 mod gives -1.
		case "mod": return (long) a % (long) b;
		case "exp": return Math.pow(a, b);
		case "atan": {
			// atan2 takes a as the numerator, and the degree result is shifted into the range 0 to
			// 360. For example, -1 0 atan gives 270.
			double deg = Math.toDegrees(Math.atan2(a, b));
			return deg < 0 ? deg + 360 : deg;
		}
		// Comparisons push 1 or 0, which matches how true and false are stored.
		case "eq": return a == b ? 1 : 0;
		case "ne": return a != b ? 1 : 0;
		case "gt": return a > b ? 1 : 0;
		case "ge": return a >= b ? 1 : 0;
		case "lt": return a < b ? 1 : 0;
		case "le": return a <= b ? 1 : 0;
		// and, or and xor work bitwise on the truncated values, so on 1 and 0 they act as logical
		// operators.
		case "and": return (long) a & (long) b;
		case "or": return (long) a | (long) b;
		case "xor": return (long) a ^ (long) b;
		// A positive b shifts left and a negative b shifts right, keeping the sign. For example, 1
		// 3 bitshift gives 8, and -8 -1 bitshift gives -4.
		case "bitshift": return b >= 0 ? (long) a << (long) b : (long) a >> (long) -b;
		default: throw new PDFException("Unknown PostScript operator: " + op);
		}
	}
}
