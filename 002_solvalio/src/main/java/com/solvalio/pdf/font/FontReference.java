package com.solvalio.pdf.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFIndirectObject;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;

public class FontReference {

    protected DocumentContext document;
    protected boolean indirect;
    protected PDFReference objectRef;
    protected PdfDictionary dict;

    /**
     * Create a FontReference.
     * 
     * @param document
     */
    public FontReference(DocumentContext document, PDFReference fontRef) {
        this.document = document;
        this.indirect = true;
        objectRef = fontRef;
        dict = null;
    }
    
    
    /**
     * Create a FontReference.
     * 
     * @param document
     */
    public FontReference(DocumentContext document, PdfDictionary fdict) {
        this.document = document;
        this.indirect = false;
        dict = fdict;
        objectRef = null;
    }
    
    
    /**
     * Returns underlying PdfDictionary.
     * @return underlying PdfDictionary.
     * @throws PDFException
     */
    public PdfDictionary getDict() throws PDFException {
    	// An indirect reference is resolved on each call, so the dictionary is never cached here.
    	if (objectRef != null)
    		return (PdfDictionary)objectRef.getObject();
    	return dict;
    }
    
    
    /**
     * Is this an indirect font reference.
     * @return true if this is an indirect font reference.
     */
    public boolean isIndirect() {
        return indirect;
    }
    
    
    /**
     * The reference of an indirect font; a direct font's dictionary wrapped to be written as an
     * indirect object.
     */
    public PdfObject getRef() {
    	if (indirect)
    		return objectRef;
    	
    	// direct 
    	return new PDFIndirectObject(dict);
    }
    

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash uses the same field that equals compares: the reference when indirect,
		// otherwise the dictionary.
		if (indirect)
			result = prime * result + ((objectRef == null) ? 0 : objectRef.hashCode());
		else
			result = prime * result + ((dict == null) ? 0 : dict.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FontReference other = (FontReference) obj;
		
		// A direct dictionary is compared by content, and a failed comparison counts as not equal.
		// A direct reference never equals an indirect one.
		if (dict != null) {
			if (other.dict != null) {
				boolean eq; 
				try {
					eq = dict.contentEquals((PdfObject) other.dict);
				}
				catch (PDFException ex) {
					eq = false;
				}
				return eq;
			}
			return false;
		}

		if (objectRef == null) {
			if (other.objectRef == null)
				return true;
			return false;
		}
		return objectRef.equals(other.objectRef);
	}
	

}
