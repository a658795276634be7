/*
 * Turns the per-character reverse table that CMap builds into a sorted list of ranges, then
 * answers lookups by binary search. Adjacent keys in the TreeMap that refer to the same mapping
 * object are merged through CharMapping.range. Both getCharCode and getChars find the covering
 * range first, and they report failure as -1 or null instead of throwing.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.util.DebugLog;

import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Reverses the codespace range map, this will allow us to convert
 * unicode characters to byte codes.
 */
public class CharMap {
    
    /**
     * Ascending and non-overlapping because it is built from the TreeMap's sorted distinct keys;
     * findRange depends on this order.
     */
    private List<CharMapping> ranges = new Vector<CharMapping>();
    
    public CharMap(TreeMap<Character, CharMapping> mappings) throws PDFException {
        // An empty map leaves no ranges, so every lookup misses.
        if (mappings.size() == 0)
            return;
        
        Iterator<Character> keys = mappings.keySet().iterator();
        
        char start = keys.next();
        char end = start; // starting a range as start and end same character.  A mapping will be created later as a result of this.
        
        CharMapping current = mappings.get(start);
        
        while (keys.hasNext()) {
            char nextC = keys.next();
            CharMapping next = mappings.get(nextC);
            
            // This test is looking for object equality, not equal values.
            if (next == current) {
                // Extend the range to include the next char
                end = nextC;
                continue;
            }
            
            // They're not equal, so the current range ends here.
            if (start == end) {
                CharMapping range = current.range(start, start);
                ranges.add(range);
            } else {
                ranges.add(current.range(start, end));
            }
            
            current = next;
            end = nextC;
            start = nextC;
        }
        
        // The range still open when the keys run out is added here.
        ranges.add(current.range(start, end));
    }

    /**
     * Returns -1 when no range covers ch or when the mapping throws.
     */
    public long getCharCode(char ch) {
        
        CharMapping range = findRange(ch);
        
        if (range != null) {
            try {
                return range.getCharCode(ch);
            } catch (PDFException e) {
                DebugLog.log("Error getting char code: " + ch); //$NON-NLS-1$
            }
        }
        return -1;
    }
    
    public char[] getChars(char ch) {
        CharMapping range = findRange(ch);
        
        if (range != null) {
            try {
                return range.getChars(ch);
            } catch (PDFException e) {
                DebugLog.log("Error getting char code: " + ch); //$NON-NLS-1$
            }
        }
        return null;
        
    }

    /**
     * Binary search over ranges: with [A-C] and [X-Z] and ch 'Y', pivot 0 gives 'Y' > 'C', so min
     * becomes 1; pivot 1 contains 'Y' and is returned.
     */
    private CharMapping findRange(char ch) {
        int min = 0;
        int max = ranges.size() - 1;
        int pivot = 0;

        while (min <= max) {
            pivot = (min + max) / 2;
            CharMapping range = ranges.get(pivot);
            
            if (ch > range.getEnd())
                min = pivot+1;
            else if (ch >= range.getStart())
                return range;
            else
                max = pivot-1;
        }
        return null;
    }
}
