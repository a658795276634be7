/*
 * Checks the localized strings behind Messages. A scan of the application sources collects every
 * key passed to a string lookup, and each key must resolve to non-blank text rather than the !key!
 * marker Messages returns for an unknown key. keysReadBySources walks two source folders found
 * above the working directory, matches lookups with CALL and turns each argument into keys through
 * keysOf. An argument it cannot work out fails the test, so a new way of building a key needs a
 * matching rule in keysOf.
 */
package com.solvalio.pdf.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class MessagesTest {

	/** Every name the sources read the strings under, with the member they go through, up to the key. */
	private static final Pattern CALL = Pattern.compile(
			"\\b(?:Messages|Resources|LocalizedStrings|NoteStrings|NotesStringResources|LocaleStrings|PdfStrings|Localization)"
					+ "(?:\\s*\\.\\s*[A-Za-z_]\\w*)*?\\s*\\.\\s*(?:getString|get|getMessage|getText)\\s*\\(\\s*([^)]*?)\\s*\\)");

	/** The keys the sources build at run time: a value joined to a fixed suffix. */
	private static final Map<String, List<String>> BUILT_KEYS = Map.of(
			"History", Arrays.asList("Marked", "Review", "MigrationStatus"),
			"Measurement", Arrays.asList("Distance", "Perimeter", "Area"));

	@Test
	void everyKeyTheSourcesReadResolves() throws IOException {
		Map<String, String> keys = keysReadBySources();
		// The lower bound guards the scan itself: a broken pattern or a wrong folder would find
		// few keys and let the test pass with nothing checked.
		assertTrue(keys.size() > 500, "the scan found only " + keys.size() + " keys");

		List<String> missing = new ArrayList<String>();
		for (Map.Entry<String, String> e : keys.entrySet()) {
			String text = Messages.getString(e.getKey());
			// Messages answers a missing key with the key between exclamation marks, as the third
			// test shows, so that marker or blank text counts as missing. The file name recorded
			// with each key shows where it is read.
			if (text.equals('!' + e.getKey() + '!') || text.trim().isEmpty()) {
				missing.add(e.getKey() + " (" + e.getValue() + ")");
			}
		}
		assertEquals(new ArrayList<String>(), missing, "keys without text");
	}

	@Test
	void formattedTextFillsItsValuesIn() {
		assertEquals("Delete Circle", MessageFormat.format(Messages.getString("DeleteAnnotation"), Messages.getString("Circle")));
		String tooLarge = MessageFormat.format(Messages.getString("DimensionsTooLarge"), Integer.valueOf(70000), Integer.valueOf(80000));
		// Either form is accepted because MessageFormat groups the digits according to the default
		// locale.
		assertTrue(tooLarge.contains("70,000") || tooLarge.contains("70000"), tooLarge);
		assertTrue(tooLarge.contains("80,000") || tooLarge.contains("80000"), tooLarge);
	}

	@Test
	void aKeyTheBundleLacksShowsMarked() {
		assertEquals("!NoSuchKey!", Messages.getString("NoSuchKey"));
		// Different texts for OK and Cancel show that lookups return per-key text rather than one
		// fallback.
		assertNotEquals(Messages.getString("OK"), Messages.getString("Cancel"));
	}

	private static Map<String, String> keysReadBySources() throws IOException {
		Map<String, String> keys = new TreeMap<String, String>();
		List<String> unresolved = new ArrayList<String>();
		for (String part : new String[] { "001_solvalio", "002_solvalio" }) {
			Path root = projectDir().resolve(part).resolve("src/main/java");
			List<Path> files;
			try (Stream<Path> walk = Files.walk(root)) {
				files = walk.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
			}
			for (Path file : files) {
				String source = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
				Matcher m = CALL.matcher(source);
				while (m.find()) {
					String where = file.getFileName().toString();
					for (String key : keysOf(m.group(1), source)) {
						// A null key means keysOf could not read the argument. It is collected so
						// that every such place is reported together instead of failing at the
						// first.
						if (key == null) {
							unresolved.add(where + ": " + m.group(1));
						} else {
							// putIfAbsent keeps the first file in which a key was found, which is
							// enough to point to one reader of it.
							keys.putIfAbsent(key, where);
						}
					}
				}
			}
		}
		assertEquals(new ArrayList<String>(), unresolved, "keys the test cannot work out");
		return keys;
	}

	/** The keys one argument stands for: a literal, a constant of the same file, or a built key. */
	private static List<String> keysOf(String arg, String source) {
		// A quoted literal is the key itself, with the quotes removed.
		if (arg.matches("\"[^\"]*\"")) {
			return Arrays.asList(arg.substring(1, arg.length() - 1));
		}
		if (arg.matches("[A-Z_][A-Z0-9_]*")) {
			// An upper-case name is looked up as a constant assigned a literal anywhere in the
			// same file. If no such constant is found, the null marks the argument unresolved.
			Matcher constant = Pattern.compile("\\b" + arg + "\\s*=\\s*\"([^\"]*)\"").matcher(source);
			return Arrays.asList(constant.find() ? constant.group(1) : null);
		}
		// A lower-case name that appears as a String parameter in the file yields no keys, because
		// the key arrives from the callers.
		if (arg.matches("[a-z]\\w*") && Pattern.compile("\\(.*\\bString " + arg + "\\b").matcher(source).find()) {
			return new ArrayList<String>(); // a method's own parameter: its callers name the key
		}
		if (arg.matches("\\w+\\.getState\\(")) {
			// a review's /State (the scan stops at its first parenthesis): the states PDF defines
			return Arrays.asList("Accepted", "Rejected", "Cancelled", "Completed", "None", "Marked", "Unmarked");
		}
		// A condition choosing between two word literals, as in flag ? "A" : "B", yields both
		// keys.
		Matcher either = Pattern.compile("^[\\w.]+\\s*\\?\\s*\"(\\w+)\"\\s*:\\s*\"(\\w+)\"$").matcher(arg);
		if (either.find()) {
			return Arrays.asList(either.group(1), either.group(2));
		}
		if (arg.matches("\\w+\\(")) {
			// a choice between two literals on a call's result (the scan stops at its parenthesis)
			Matcher choice = Pattern.compile(Pattern.quote(arg) + "\\)\\s*\\?\\s*\"(\\w+)\"\\s*:\\s*\"(\\w+)\"").matcher(source);
			if (choice.find()) {
				return Arrays.asList(choice.group(1), choice.group(2));
			}
		}
		Matcher built = Pattern.compile("^[\\w.]+\\s*\\+\\s*\"(\\w+)\"$").matcher(arg);
		if (built.find() && BUILT_KEYS.containsKey(built.group(1))) {
			String suffix = built.group(1);
			// Each prefix listed for the suffix is joined to it to form a full key.
			return BUILT_KEYS.get(suffix).stream().map(prefix -> prefix + suffix).collect(Collectors.toList());
		}
		// Anything else yields a single null, which the caller reports as unresolved.
		List<String> none = new ArrayList<String>();
		none.add(null);
		return none;
	}

	private static Path projectDir() {
		Path dir = Paths.get("").toAbsolutePath();
		// Climbs from the working directory until it finds a folder holding the second source
		// folder, so the test runs from the project root or any folder below it.
		while (dir != null && !Files.isDirectory(dir.resolve("002_solvalio"))) {
			dir = dir.getParent();
		}
		assertTrue(dir != null, "project folder not found");
		return dir;
	}
}
