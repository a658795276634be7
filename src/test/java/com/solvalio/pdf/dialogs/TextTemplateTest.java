package com.solvalio.pdf.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class TextTemplateTest {

	@Test
	void fillsTheKeywordsOfADynamicStamp() {
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("Author", "Ann");
		info.put("PageNumber", Integer.valueOf(3));
		info.put("PageCount", "12");
		info.put("$pagelabel", "iii");
		info.put("$counter", Integer.valueOf(7));
		info.put("Calendar", new GregorianCalendar(2024, 0, 5, 14, 7, 9));
		assertEquals("APPROVED by Ann on 1/5/2024 14:07:09, page 3 (iii) of 12, #7",
				TextTemplate.substitute("APPROVED by $author on $shortdate $longhour:$minute:$second, page $page ($pagelabel) of $totalpages, #$counter", info));
	}

	@Test
	void leavesWhatItCannotFillAsWritten() {
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		assertEquals("$author costs $5 and $unknown", TextTemplate.substitute("$author costs $5 and $unknown", info));
		assertEquals("fixed $date", TextTemplate.substitute("fixed $date", null), "a stamp without run information");
	}
}
