/*
 * Rasterizes a Coons or tensor-product patch mesh into an ARGB image covering the given bounds.
 * render fills a per-pixel component buffer and an alpha buffer through PatchRasterizer, with the
 * patch data mapped by the transform. It converts the components to RGB directly in the image's
 * pixel array, then merges in the alpha bytes. patchType only selects the name reported here.
 */
package com.solvalio.pdfViewer.pattern;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.resources.fonts.PageResources;
import com.solvalio.pdfViewer.color.PdfColorSpace;
import com.solvalio.pdfViewer.progress.RenderMonitor;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class PatchMeshShading extends MeshShading {

    private int patchType = 6;

    public PatchMeshShading(PdfDictionary dict, PageResources resources, PdfColorSpace colorSpace, int patchType) throws PDFException {

        super(dict, resources, colorSpace, patchType);

        this.patchType = patchType;
    }

    @Override
    public BufferedImage render(Rectangle bounds, AffineTransform at, AffineTransform dctm) throws NoninvertibleTransformException, PDFException {
        Rectangle cb = bounds;

        // Holds one slot per color component per pixel. For example, a 10x4 bounds in a
        // 3-component space gives 120 ints, while alphas gets 40.
        int[] rasters = new int[cb.width * cb.height * colorSpace.getComponentCount()];
        byte[] alphas = new byte[cb.width * cb.height];

        RenderMonitor mon = null;
        // Without a render state the rasterizer runs with no monitor.
        if (renderState != null) {
            mon = renderState.getRenderMonitor();
        }

        PatchRasterizer.rasterize(rasters, alphas, colorSpace.getComponentCount(), cb, new PatchTransform(patchData, at), mon);

        BufferedImage bi = new BufferedImage(cb.width, cb.height, BufferedImage.TYPE_INT_ARGB);
        // Writing into the raster's backing array fills the image without a separate copy.
        int[] canvas = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();

        colorSpace.toRgb(rasters, cb.width, cb.height, 8, canvas, 0);

        for (int i = 0; i < alphas.length; ++i) {
            // Keeps the converted RGB in the low 24 bits and puts the pixel's alpha byte in the
            // top 8.
            canvas[i] = (canvas[i] & 0xFFFFFF) | (alphas[i] << 24);
        }

        return bi;
    }

    @Override
    public String getTypeName() {
        // Any type other than 6 is reported as tensor-product.
        return patchType == 6 ? "Coons patch mesh" : "Tensor-product patch mesh";
    }
}
