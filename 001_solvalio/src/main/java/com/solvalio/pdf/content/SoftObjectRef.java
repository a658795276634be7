/*
 * Resolves an indirect object on demand from its file offset and keeps the result behind a
 * SoftReference. The garbage collector may clear that reference under memory pressure, after which
 * the object is parsed again. Each parse opens a stream at the offset, decrypts with the
 * reference's object number and generation when a security handler is given, and attaches the
 * reference to container objects.
 */
package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFContainer;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.encryption.StandardSecurityHandler;

import java.lang.ref.SoftReference;

public class SoftObjectRef implements ObjectEntry {

    public long offset;
    public SoftReference cache;

    public SoftObjectRef(long offset) {
        this.offset = offset;
    }

    @Override
    public PdfObject resolve(XRefDocumentLoader xref, StandardSecurityHandler shandler, PDFReference rootRef) throws PDFException {
        if (cache != null) {
            PdfObject result = (PdfObject) cache.get();

            if (result != null) {
                return result;
            }
        }

        PdfObject refed = PdfObjectParser.parseIndirectObject(xref.getSource().openStream(offset), xref);

        if (shandler != null) {
            refed.decrypt(shandler, rootRef.getObjectNumber(), rootRef.getGeneration());
        }

        if (refed instanceof PDFContainer) {
            ((PDFContainer) refed).setReference(rootRef);
        }

        // Decryption and setReference run before caching, so a cached object is returned as is
        // without decrypting it again.
        cache = new SoftReference(refed);

        return refed;
    }

}
