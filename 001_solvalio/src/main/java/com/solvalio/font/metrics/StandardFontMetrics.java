/*
 * Builds four shared font metric records once, when the class is first loaded, and exposes them
 * through public static fields. The static initializer fills a 256-slot width table indexed by
 * character code and attaches it to the default record. It then creates three more records with
 * their own bound and ascent/descent values but the very same widths array. Because the fields are
 * public and not final, and all four records point at one array, a caller that reassigns a field
 * or writes into a widths entry changes what every other user of these records sees.
 */
package com.solvalio.font.metrics;

public class StandardFontMetrics {
	
	/**
	 * Filled in by the static block below, so it is non-null by the time any code can read it;
	 * nothing stops a caller from reassigning it afterwards.
	 */
	static public FontMetrics defaultFontMetrics;
	/**
	 * The three numbered records differ from the default only in their bound and ascent/descent
	 * values, and first and third carry identical numbers.
	 */
	static public FontMetrics firstFontMetrics;
	static public FontMetrics secondFontMetrics;
	static public FontMetrics thirdFontMetrics;
	
	static {
		// In the default record ascent equals maxX (1010) and descent equals maxY (293); the other
		// three records use separate, smaller values for ascent and descent.
		defaultFontMetrics = new FontMetrics();
		defaultFontMetrics.maxX = 1010;
		defaultFontMetrics.maxY = 293;
		defaultFontMetrics.ascent = 1010;
		defaultFontMetrics.descent = 293;
		
		int[] defaultWidths = new int['\u0100'];
		
		// Entries are looked up directly by character, so widths['A'] yields 722 and widths[' ']
		// yields 250; the printable ASCII run from space to tilde is filled with no gaps.
		defaultWidths[' '] = 250;
		defaultWidths['!'] = 333;
		defaultWidths['"'] = 713;
		defaultWidths['#'] = 500;
		defaultWidths['$'] = 549;
		defaultWidths['%'] = 833;
		defaultWidths['&'] = 778;
		defaultWidths['\''] = 439;
		defaultWidths['('] = 333;
		defaultWidths[')'] = 333;
		defaultWidths['*'] = 500;
		defaultWidths['+'] = 549;
		defaultWidths[','] = 250;
		defaultWidths['-'] = 549;
		defaultWidths['.'] = 250;
		defaultWidths['/'] = 278;
		defaultWidths['0'] = 500;
		defaultWidths['1'] = 500;
		defaultWidths['2'] = 500;
		defaultWidths['3'] = 500;
		defaultWidths['4'] = 500;
		defaultWidths['5'] = 500;
		defaultWidths['6'] = 500;
		defaultWidths['7'] = 500;
		defaultWidths['8'] = 500;
		defaultWidths['9'] = 500;
		defaultWidths[':'] = 278;
		defaultWidths[';'] = 278;
		defaultWidths['<'] = 549;
		defaultWidths['='] = 549;
		defaultWidths['>'] = 549;
		defaultWidths['?'] = 444;
		defaultWidths['@'] = 549;
		defaultWidths['A'] = 722;
		defaultWidths['B'] = 667;
		defaultWidths['C'] = 722;
		defaultWidths['D'] = 612;
		defaultWidths['E'] = 611;
		defaultWidths['F'] = 763;
		defaultWidths['G'] = 603;
		defaultWidths['H'] = 722;
		defaultWidths['I'] = 333;
		defaultWidths['J'] = 631;
		defaultWidths['K'] = 722;
		defaultWidths['L'] = 686;
		defaultWidths['M'] = 889;
		defaultWidths['N'] = 722;
		defaultWidths['O'] = 722;
		defaultWidths['P'] = 768;
		defaultWidths['Q'] = 741;
		defaultWidths['R'] = 556;
		defaultWidths['S'] = 592;
		defaultWidths['T'] = 611;
		defaultWidths['U'] = 690;
		defaultWidths['V'] = 439;
		defaultWidths['W'] = 768;
		defaultWidths['X'] = 645;
		defaultWidths['Y'] = 795;
		defaultWidths['Z'] = 611;
		defaultWidths['['] = 333;
		defaultWidths['\\'] = 863;
		defaultWidths[']'] = 333;
		defaultWidths['^'] = 658;
		defaultWidths['_'] = 500;
		defaultWidths['`'] = 500;
		defaultWidths['a'] = 631;
		defaultWidths['b'] = 549;
		defaultWidths['c'] = 549;
		defaultWidths['d'] = 494;
		defaultWidths['e'] = 439;
		defaultWidths['f'] = 521;
		defaultWidths['g'] = 411;
		defaultWidths['h'] = 603;
		defaultWidths['i'] = 329;
		defaultWidths['j'] = 603;
		defaultWidths['k'] = 549;
		defaultWidths['l'] = 549;
		defaultWidths['m'] = 576;
		defaultWidths['n'] = 521;
		defaultWidths['o'] = 549;
		defaultWidths['p'] = 549;
		defaultWidths['q'] = 521;
		defaultWidths['r'] = 549;
		defaultWidths['s'] = 603;
		defaultWidths['t'] = 439;
		defaultWidths['u'] = 576;
		defaultWidths['v'] = 713;
		defaultWidths['w'] = 686;
		defaultWidths['x'] = 493;
		defaultWidths['y'] = 686;
		defaultWidths['z'] = 494;
		defaultWidths['{'] = 480;
		defaultWidths['|'] = 200;
		defaultWidths['}'] = 480;
		defaultWidths['~'] = 549;
		// Octal escapes address the upper half of the table; entries here run from octal 240 to
		// 376, while codes 177 through 237 stay 0.
		defaultWidths['\240'] = 750;
		defaultWidths['\241'] = 620;
		defaultWidths['\242'] = 247;
		defaultWidths['\243'] = 549;
		defaultWidths['\244'] = 167;
		defaultWidths['\245'] = 713;
		defaultWidths['\246'] = 500;
		defaultWidths['\247'] = 753;
		defaultWidths['\250'] = 753;
		defaultWidths['\251'] = 753;
		defaultWidths['\252'] = 753;
		defaultWidths['\253'] = 1042;
		defaultWidths['\254'] = 987;
		defaultWidths['\255'] = 603;
		defaultWidths['\256'] = 987;
		defaultWidths['\257'] = 603;
		defaultWidths['\260'] = 400;
		defaultWidths['\261'] = 549;
		defaultWidths['\262'] = 411;
		defaultWidths['\263'] = 549;
		defaultWidths['\264'] = 549;
		defaultWidths['\265'] = 713;
		defaultWidths['\266'] = 494;
		defaultWidths['\267'] = 460;
		defaultWidths['\270'] = 549;
		defaultWidths['\271'] = 549;
		defaultWidths['\272'] = 549;
		defaultWidths['\273'] = 549;
		defaultWidths['\274'] = 1000;
		defaultWidths['\275'] = 603;
		defaultWidths['\276'] = 1000;
		defaultWidths['\277'] = 658;
		defaultWidths['\300'] = 823;
		defaultWidths['\301'] = 686;
		defaultWidths['\302'] = 795;
		defaultWidths['\303'] = 987;
		defaultWidths['\304'] = 768;
		defaultWidths['\305'] = 768;
		defaultWidths['\306'] = 823;
		defaultWidths['\307'] = 768;
		defaultWidths['\310'] = 768;
		defaultWidths['\311'] = 713;
		defaultWidths['\312'] = 713;
		defaultWidths['\313'] = 713;
		defaultWidths['\314'] = 713;
		defaultWidths['\315'] = 713;
		defaultWidths['\316'] = 713;
		defaultWidths['\317'] = 713;
		defaultWidths['\320'] = 768;
		defaultWidths['\321'] = 713;
		defaultWidths['\322'] = 790;
		defaultWidths['\323'] = 790;
		defaultWidths['\324'] = 890;
		defaultWidths['\325'] = 823;
		defaultWidths['\326'] = 549;
		defaultWidths['\327'] = 250;
		defaultWidths['\330'] = 713;
		defaultWidths['\331'] = 603;
		defaultWidths['\332'] = 603;
		defaultWidths['\333'] = 1042;
		defaultWidths['\334'] = 987;
		defaultWidths['\335'] = 603;
		defaultWidths['\336'] = 987;
		defaultWidths['\337'] = 603;
		defaultWidths['\340'] = 494;
		defaultWidths['\341'] = 329;
		defaultWidths['\342'] = 790;
		defaultWidths['\343'] = 790;
		defaultWidths['\344'] = 786;
		defaultWidths['\345'] = 713;
		defaultWidths['\346'] = 384;
		defaultWidths['\347'] = 384;
		defaultWidths['\350'] = 384;
		defaultWidths['\351'] = 384;
		defaultWidths['\352'] = 384;
		defaultWidths['\353'] = 384;
		defaultWidths['\354'] = 494;
		defaultWidths['\355'] = 494;
		defaultWidths['\356'] = 494;
		defaultWidths['\357'] = 494;
		defaultWidths['\361'] = 329;
		defaultWidths['\362'] = 274;
		defaultWidths['\363'] = 686;
		defaultWidths['\364'] = 686;
		defaultWidths['\365'] = 686;
		defaultWidths['\366'] = 384;
		defaultWidths['\367'] = 384;
		defaultWidths['\370'] = 384;
		defaultWidths['\371'] = 384;
		defaultWidths['\372'] = 384;
		defaultWidths['\373'] = 384;
		defaultWidths['\374'] = 494;
		defaultWidths['\375'] = 494;
		defaultWidths['\376'] = 494;
		
		// The array is handed over by reference, so the default record and the three records below
		// share one table.
		defaultFontMetrics.widths = defaultWidths;
		
		firstFontMetrics = new FontMetrics();
		firstFontMetrics.maxX = 962;
		firstFontMetrics.maxY = 228;
		firstFontMetrics.ascent = 718;
		firstFontMetrics.descent = 207;
		// Sharing the reference means a later write such as defaultFontMetrics.widths['A'] = 700
		// also changes firstFontMetrics.widths['A'], and likewise for the second and third
		// records.
		firstFontMetrics.widths = defaultFontMetrics.widths;
		
		secondFontMetrics = new FontMetrics();
		secondFontMetrics.maxX = 931;
		secondFontMetrics.maxY = 225;
		secondFontMetrics.ascent = 718;
		secondFontMetrics.descent = 207;
		secondFontMetrics.widths = defaultFontMetrics.widths;
		
		thirdFontMetrics = new FontMetrics();
		thirdFontMetrics.maxX = 962;
		thirdFontMetrics.maxY = 228;
		thirdFontMetrics.ascent = 718;
		thirdFontMetrics.descent = 207;
		thirdFontMetrics.widths = defaultFontMetrics.widths;
	}
}
