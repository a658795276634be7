/*
 * Holds a trailer dictionary, an object cache table, and an offset and object number that both
 * start at -1.
 */
package com.solvalio.pdf.content;

import com.solvalio.pdf.objects.PdfDictionary;

import java.util.Hashtable;

public class XRefData {

    public Hashtable objectCache = new Hashtable();

    public PdfDictionary trailer;

    public long offset = -1;

    public long objectNumber = -1;

    public int generation = 0;

}
