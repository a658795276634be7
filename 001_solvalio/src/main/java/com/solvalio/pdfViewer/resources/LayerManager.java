/*
 * Builds the document's layers (optional content groups) from the default configuration in the
 * catalog's OCProperties, and hands out one layer object per group dictionary. loadLayers should
 * run before lookups, because it sets the default state and the on/off sets that createLayer
 * reads; a group created earlier keeps the state it was given. layerMap ties each dictionary to
 * one layer object, so getLayer, getOptionalContent and resolveLayer return the same object for
 * the same group.
 */
package com.solvalio.pdfViewer.resources;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.common.OptionalContent;
import com.solvalio.pdf.resources.fonts.OptionalContentResolver;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class LayerManager implements OptionalContentResolver {
	private Hashtable layerMap = new Hashtable();
	/**
	 * Holds only the layers created from the Order array or added through registerLayer, in that
	 * order. Groups reached only through a lookup are not listed, so getLayerCount does not count
	 * them.
	 */
	private Vector layers = new Vector();
	// layer state: 1 = on, 0 = off
	private int defaultState = 1;
	private Vector layerGroups;
	
	/**
	 * Layers listed as on or off in the default configuration.
	 */
	private HashSet onLayers = new HashSet();	
	private HashSet offLayers = new HashSet();
	
	public Vector loadLayers(PdfDictionary catalog) throws PDFException {
			// Optional Content Groups (Layers)
			PdfDictionary oc = (PdfDictionary)catalog.get("OCProperties");
			// Without OCProperties or its D configuration, the list stays empty and later lookups
			// use state 1.
			if (oc == null)
				return layers;
			
			PdfDictionary d = (PdfDictionary)oc.get("D");
			if (d == null)
				return layers;
			
			// default layer state is ON
			PdfName baseState = (PdfName)d.get("BaseState");
			// Only an explicit OFF base state turns groups off by default; any other value keeps
			// 1.
			if (baseState != null && baseState.isName("OFF"))
				defaultState = 0;
			
			// load on layers
			onLayers = new HashSet();
			PdfArray on = (PdfArray)d.get("ON");
			if (on != null) {
				for (int i = 0; i < on.size(); i++) { 
					onLayers.add(on.get(i));
				}
			}
			
			// load off layers
			offLayers = new HashSet();
			PdfArray off = (PdfArray)d.get("OFF");
			if (off != null) {
				for (int i = 0; i < off.size(); i++)  {
					offLayers.add(off.get(i));
				}
			}
			
			// load layer order.  each entry in the order array can be a dictionary or an array.  the 
			// dictionaries represent layers.  the arrays can start with a title followed by layers
			// or subarrays.  ignore names (i.e. the title entry)
			PdfArray order = (PdfArray)d.get("Order");
			// Only dictionaries at the top level and one level down become layers; names and
			// deeper arrays are skipped. A group listed twice is added to layers twice.
			for (int i = 0; order != null && i < order.size(); i++) {
				PdfObject entry = order.get(i);
				if (entry instanceof PdfDictionary)
					createLayer((PdfDictionary)entry, true);
				else if (entry instanceof PdfArray) {
					PdfArray subarray = (PdfArray)entry; 
					for (int j = 0; j < subarray.size(); j++) {
						PdfObject subentry = subarray.get(j);
						if (subentry instanceof PdfDictionary)
							createLayer((PdfDictionary)subentry, true);
				
						// note: right now we just skip subsubarrays
					}
				}
			}
			
			// mutually exclusive groups
			PdfArray rbgroups = (PdfArray)d.get("RBGroups");
			layerGroups = new Vector();
			if (rbgroups != null){
				// Each radio-button group becomes one Vector that all its members receive through
				// setGroup. The casts mean a non-array group or a non-dictionary member throws.
				for (int i = 0; i < rbgroups.size(); i++) {					
					PdfArray curGroup =(PdfArray) rbgroups.get(i);
					Vector curGroupVector = new Vector();
					for(int j=0; j < curGroup.size(); j++){							
						OptionalContent layer = getLayer((PdfDictionary)curGroup.get(j));
						curGroupVector.add(layer);
						layer.setGroup(curGroupVector);
					}
					layerGroups.add(curGroupVector);
				}
			}
			
			return layers;
	}
	
	private OptionalContent createLayer(PdfDictionary layer, boolean addToOrder) throws PDFException {
		String name = ((PDFString)layer.get("Name")).getString();
		
		// set state
		int state = defaultState;
		// A group in both lists gets state 1, because the ON list is checked first.
		if (onLayers.contains(layer))
			state = 1;
		else if (offLayers.contains(layer))
			state = 0;
		
		OptionalContent lyr = new OptionalContent(layer, name, state, false);
		
		layerMap.put(layer, lyr);
		if (addToOrder)
			layers.add(lyr);
		
		return lyr;
	}
	
	public OptionalContent getLayer(PdfDictionary layer) throws PDFException {
		// A group not met in Order is created on its first lookup, under the same state rules, but
		// is kept out of the ordered list.
		OptionalContent lyr = (OptionalContent)layerMap.get(layer);
		if (lyr ==  null)
			lyr = createLayer(layer, false);
		
		return lyr;
	}
	
	public OptionalContent getOptionalContent(PdfDictionary group) throws PDFException {
		return getLayer(group);
	}
	
	/**
	 * The layer of an optional content group named by an action (SetOCGState).
	 */
	public Layer resolveLayer(PdfDictionary group) throws PDFException {
		return getLayer(group);
	}
	
	/**
	 * Replaces any layer already mapped for dict but always appends to the list, so registering
	 * the same dictionary twice lists it twice.
	 */
	public void registerLayer(PdfDictionary dict, Layer layer) {
		layerMap.put(dict, layer);
		layers.add(layer);
	}
	
	public int getLayerCount() {
		return layers.size();
	}
	
	public Layer getLayerAt(int index) {
		return (Layer)layers.get(index);
	}
}
