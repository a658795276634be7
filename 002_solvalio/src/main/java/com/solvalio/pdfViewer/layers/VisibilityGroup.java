/*
 * Decides whether optional content is shown by combining one or more layers under a visibility
 * policy. A group either wraps one given layer or is read from an optional content dictionary. A
 * plain group dictionary yields one layer, while an OCMD collects every group in OCGs and reads
 * its P policy. isVisible applies the policy to the layers' current on/off states. isExportable,
 * isPrintable and isViewable instead check each layer's usage setting. Listener calls fan out to
 * every layer.
 */
package com.solvalio.pdfViewer.layers;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.LayerListener;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.common.OptionalContent;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.resources.fonts.OptionalContentResolver;

import java.util.Vector;

public class VisibilityGroup {

    /**
     * Holds the optional content layers of this group
     */
    private Vector<Layer> layers;

    /**
     * Policy codes for the P values of an OCMD. Only equality is tested, never their order.
     */
    private static final int ALL_ON = 1;

    private static final int ANY_ON = 2;

    private static final int ANY_OFF = 3;

    private static final int ALL_OFF = 4;

    /**
     * ANY_ON is the default for single layers and for an OCMD without a recognised P.
     */
    private int policy = ANY_ON;

    /**
     * Constructor to create a visibility group with an existing layer
     */
    public VisibilityGroup(Layer layer) {
        layers = new Vector<Layer>();
        policy = ANY_ON;

        layers.add(layer);
    }

    public VisibilityGroup(PdfDictionary dict, OptionalContentResolver oc) throws PDFException {
        layers = new Vector<Layer>();
        policy = ANY_ON;

        // Type, when present, must be a name, or this cast throws ClassCastException.
        PdfName name = (PdfName) dict.get("Type");

        if (name == null || !name.isName("OCMD")) {
            /*
             * This is an OC dictionary but not an OC membership dictionary
             */
            OptionalContent ocd = oc.getOptionalContent(dict);
            // Groups the resolver returns null for are dropped, so the layer list can end up
            // empty.
            if (ocd != null) {
                layers.add(ocd);
            }
        } else {
            PdfObject ocgs = dict.get("OCGs");

            if (ocgs != null) {
                if (ocgs instanceof PdfArray) {
                    PdfArray groups = (PdfArray) ocgs;
                    for (int a = 0; a < groups.size(); a++) {
                        // Each OCGs array element must be a dictionary for this cast to succeed.
                        OptionalContent ocd = oc.getOptionalContent((PdfDictionary) groups.get(a));
                        if (ocd != null) {
                            layers.add(ocd);
                        }
                    }
                } else if (ocgs instanceof PdfDictionary) {
                    OptionalContent ocd = oc.getOptionalContent((PdfDictionary) ocgs);
                    if (ocd != null) {
                        layers.add(ocd);
                    }
                }
            }

            /*
             * get the policy
             */
            PdfName pol = (PdfName) dict.get("P");
            if (pol != null) {
                if (pol.isName("AnyOn")) {
                    policy = ANY_ON;
                } else if (pol.isName("AnyOff")) {
                    policy = ANY_OFF;
                } else if (pol.isName("AllOff")) {
                    policy = ALL_OFF;
                } else if (pol.isName("AllOn")) {
                    policy = ALL_ON;
                }
            }
        }
    }

    /**
     * For example, with one layer on and one off, ALL_ON and ALL_OFF give false while ANY_ON and
     * ANY_OFF give true.
     */
    public boolean isVisible() {
        // A group without layers is treated as visible
        if (layers.size() == 0) {
            return true;
        }

        if (policy == ALL_ON) {
            for (int a = 0; a < layers.size(); a++) {
                if (!layers.get(a).isVisible()) {
                    return false;
                }
            }

            return true;
        } else if (policy == ALL_OFF) {
            for (int a = 0; a < layers.size(); a++) {
                if (layers.get(a).isVisible()) {
                    return false;
                }
            }

            return true;
        } else if (policy == ANY_ON) {
            for (int a = 0; a < layers.size(); a++) {
                if (layers.get(a).isVisible()) {
                    return true;
                }
            }

            return false;
        } else if (policy == ANY_OFF) {
            for (int a = 0; a < layers.size(); a++) {
                if (!layers.get(a).isVisible()) {
                    return true;
                }
            }

            return false;
        }

        // Reached only for a policy outside the four codes, which the constructors never set.
        return true;
    }

    /**
     * This method indicates if the layer should be included during export.
     */
    public boolean isExportable() {
        // Every layer must allow export. NEVER vetoes it, WHEN_VISIBLE vetoes it while the layer
        // is hidden, and other usages pass. An empty group returns true. Each layer must be an
        // OptionalContent for the cast.
        for (Layer layer : layers) {
            OptionalContent oc = (OptionalContent) layer;
            OptionalContent.Usage usage = oc.getExportUsage();

            if (usage == OptionalContent.Usage.NEVER) {
                return false;
            }

            if (usage == OptionalContent.Usage.WHEN_VISIBLE && !oc.isVisible()) {
                return false;
            }
        }

        return true;
    }

    /**
     * This method indicates if the layer should be printed.
     */
    public boolean isPrintable() {
        // Same veto rule as isExportable, applied to each layer's print usage.
        for (Layer layer : layers) {
            OptionalContent oc = (OptionalContent) layer;
            OptionalContent.Usage usage = oc.getPrintUsage();

            if (usage == OptionalContent.Usage.NEVER) {
                return false;
            }

            if (usage == OptionalContent.Usage.WHEN_VISIBLE && !oc.isVisible()) {
                return false;
            }
        }

        return true;
    }

    /**
     * This method indicates if the layer should be rendered.
     */
    public boolean isViewable() {
        // Same veto rule, applied to the view usage.
        for (Layer layer : layers) {
            OptionalContent oc = (OptionalContent) layer;
            OptionalContent.Usage usage = oc.getViewUsage();

            if (usage == OptionalContent.Usage.NEVER) {
                return false;
            }

            if (usage == OptionalContent.Usage.WHEN_VISIBLE && !oc.isVisible()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Registering on every layer means a change in any member layer reaches the listener.
     */
    public void addLayerListener(LayerListener ll) {
        for (int a = 0; a < layers.size(); a++) {
            layers.get(a).addLayerListener(ll);
        }
    }

    public void removeLayerListener(LayerListener ll) {
        for (int a = 0; a < layers.size(); a++) {
            layers.get(a).removeLayerListener(ll);
        }
    }

    /**
     * Returns null for no layers, the layer's own object for one, and otherwise a new array of all
     * layer objects. The policy is not included.
     */
    public PdfObject getObject() {
        if (layers.size() < 1) return null;
        if (layers.size() == 1) return ((OptionalContent) layers.get(0)).getObject();

        PdfArray groups = new PdfArray();
        for (int a = 0; a < layers.size(); a++) {
            groups.add(((OptionalContent) layers.get(a)).getObject());
        }

        return groups;
    }

    public boolean containsLayer(OptionalContent olayer) {
        for (int a = 0; a < layers.size(); a++) {
            // Matches by the underlying PDF object's equality rather than by Layer identity.
            if (olayer.getObject().equals(((OptionalContent) layers.get(a)).getObject())) {
                return true;
            }
        }

        return false;
    }

    public Layer getSingleLayer() {
        // A lone layer under ANY_ON is visible exactly when that layer is, so it can stand in for
        // the group.
        if (layers.size() != 1 || policy != ANY_ON) return null;

        return layers.get(0);
    }
}
