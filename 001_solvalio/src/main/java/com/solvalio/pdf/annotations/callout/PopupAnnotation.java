/*
 * Models a popup annotation whose only state of its own is an open/closed flag. load reads the
 * flag from the dictionary's "Open" entry, toXml writes it as an "open" attribute of "yes" or
 * "no", and fromXml turns that attribute back into an "Open" boolean. draw paints only a stored
 * appearance, and revalidate does nothing.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Popup;
import com.solvalio.xml.XmlElement;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.util.LocaleStrings;
import com.solvalio.pdfViewer.actions.IPDFActionHandler;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * Annotation of PDF subtype 'Popup'.
 */
public class PopupAnnotation extends AbstractAnnotation implements Popup {

    private boolean open = false;

    /**
     * Chains to the page-height constructor with a height of 0, then applies the requested open
     * state.
     */
    public PopupAnnotation(boolean open) {
        this(0);
        setOpen(open);
    }

    /**
     * The colour is cleared and the printable, no-zoom and no-rotate setters are all called with
     * true.
     */
    public PopupAnnotation(double pageHeight) {
        super(pageHeight);
        setColor(null);
        setPrintable(true);
        setNoZoom(true);
        setNoRotate(true);
    }

    public String getSubtype() {
        return "Popup";
    }

    /**
     * Returns null, so no interactive Swing component is built for a popup.
     */
    public JComponent createComponent(Point2D pt, IPDFActionHandler annotationMouseActions) {
        return null;
    }

    public void draw(Graphics g, boolean forPrinting) {
        Graphics2D g2 = (Graphics2D) g;
        // With no appearance nothing is painted, since there is no fallback drawing.
        if (getAppearance() != null) {
            paintAppearance(g2);
        }
    }

    public void revalidate() {
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    @Override
    protected void load(PdfDictionary pDict, FormFieldContext formContext, PageResources pageResources, FormOptions formOptions, double pageHeight)
            throws PDFException {
        PdfBoolean popupOpen = (PdfBoolean) pDict.get("Open");
        // When "Open" is absent the flag keeps its existing value rather than being reset.
        if (popupOpen != null) {
            open = popupOpen.booleanValue();
        }
    }

    protected XmlElement toXml() throws PDFException {
        XmlElement pge = new XmlElement("popup"); //$NON-NLS-1$

        //open
        if (isOpen()) {
            pge.setAttribute("open", "yes");//$NON-NLS-1$ //$NON-NLS-2$
        } else {
            pge.setAttribute("open", "no");//$NON-NLS-1$ //$NON-NLS-2$
        }

        return pge;
    }

    public static void fromXml(XmlElement pge, PdfDictionary anDict) throws PDFException {
        anDict.set("Subtype", new PdfName("Popup"));

        String open = pge.getAttribute("open");
        // Only the exact string "yes" gives true. A missing attribute or any other text, such as
        // "YES", writes false, so "Open" is set in every case.
        if (open != null && open.equals("yes")) {
            anDict.set("Open", new PdfBoolean(true));
        } else {
            anDict.set("Open", new PdfBoolean(false));
        }

    }

    public String getDisplayName() {
        return LocaleStrings.messages.getString("StickyNote"); //$NON-NLS-1$
    }
}
