/*
 * Represents one optional-content layer of a PDF. It keeps visibility, default state, lock flag
 * and name in memory, and writes the name and usage settings into the layer's dictionary, reached
 * through its reference. Visibility and property changes go to registered LayerListener instances
 * through a small LayerNotifier callback, so each kind of event needs only one loop. Layers that
 * share a group vector act like radio buttons: showing one hides the others. The usage readers are
 * static so callers can query any usage dictionary, and a missing or unrecognised usage entry
 * counts as enabled.
 */
package com.solvalio.pdf.dialogs;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.LayerListener;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.util.DebugLog;

import java.util.HashSet;
import java.util.Vector;

public class OptionalContentLayer extends Layer {
	/** The layer's PDF object */
	private PDFReference pdfObject;

	/** Whether the layer is visible or not */
	private boolean visible;

	/** The default visibility of the layer */
	private boolean defaultVisible;

	/** The name of the layer, as shown to the user */
	private String name;
	
	/** The visibility group of the layer (layers in the same group are mutually exclusive) */
	private Vector<OptionalContentLayer> group;
	
	/** Whether the layer is locked */
	private boolean locked = false;
	
	/** The LayerListeners listening to this layer */
	private HashSet<LayerListener> listeners;
	
	/**
	 * A defaultState of 1 starts the layer visible and marks it visible by default; any other
	 * value, such as 0, starts it hidden. Nothing is read from or written to the PDF here.
	 */
	public OptionalContentLayer(PDFReference pdfObject, String name, int defaultState, boolean locked) {
		this.name = name;
		this.defaultVisible = (defaultState == 1);
		this.visible = (defaultState == 1);
		this.pdfObject = pdfObject;
		this.locked = locked;
	}

	public PDFReference getPdfObject() {
		return pdfObject;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Sets the field first, then the dictionary's Name entry, then tells listeners, so getName
	 * already returns the new value even when the PDF write failed and was only logged.
	 */
	@Override
	public void setName(String name) {
		this.name = name;
		writeName(name);
		notifyPropertyChanged();
	}

	@Override
	public boolean isVisible() {
		return visible;
	}
	
	@Override
	public void setVisible(boolean state) {
		// Only a real change does anything, so setting the current state again sends no event.
		if (visible != state) {
			visible = state;
			// Turning a grouped layer on clears every other member's field directly, so their
			// listeners get no stateChanged call; turning a layer off leaves the rest of the group
			// as it is.
			if (state && group != null) {
				for (int i = 0; i < group.size(); ++i) {
					if (group.get(i) != this)
						group.get(i).visible = false;
				}
			}
			
			final boolean stateF = state;
			notifyListeners(new LayerNotifier() {
				@Override
				public void notifyListener(LayerListener l) {
					l.stateChanged(OptionalContentLayer.this, stateF);
				}
			});
		}
	}
	
	/**
	 * The vector is held by reference and shared by the group's members, so later changes to it
	 * take effect at once.
	 */
	public void setGroup(Vector<OptionalContentLayer> group) {
		this.group = group;
	}
	
	@Override
	public void addLayerListener(LayerListener listener) {
		// The set is created on first registration; adding the same listener twice still gives one
		// notification, and the notification order is not fixed.
		if (listeners == null) {
			listeners = new HashSet<LayerListener>();
		}
		listeners.add(listener);
	}
	
	@Override
	public void removeLayerListener(LayerListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}	
	}

	/**
	 * Writes the name as a string under Name only when the reference resolves to a dictionary. Any
	 * exception is logged rather than thrown, so setName always completes.
	 */
	private void writeName(String name) {
		try {
			PdfObject obj = pdfObject.getObject();
			
			if ((obj != null) && (obj instanceof PdfDictionary)) {
				((PdfDictionary) obj).put("Name", new PDFString(name));
			}
		} catch (Throwable t) {
			DebugLog.log(t);
		}
	}
	
	/**
	 * Replaces only the Print entry of the Usage dictionary, creating Usage when it is absent, so
	 * other usage entries such as View are kept.
	 */
	public void setPrintState(boolean export) throws PDFException {
		PdfObject obj = pdfObject.getObject();
		if (obj instanceof PdfDictionary) {
			PdfDictionary exportDict = new PdfDictionary();
			PdfName state = null;
			if (export) {
				state = new PdfName("ON");
			}  else {
				state = new PdfName("OFF");
			}
			exportDict.put("PrintState", state);
			
			PdfDictionary usage = (PdfDictionary) ((PdfDictionary) obj).get("Usage");
			if (usage == null) {
				usage = new PdfDictionary();
				((PdfDictionary) obj).put("Usage", usage);
			}
			usage.put("Print", exportDict);
		}
	}
	
	
	/**
	 * Unlike setPrintState, this replaces Usage with a new dictionary that holds only Print and
	 * View, dropping any other usage entries; setUsage(true, false) stores ViewState ON and
	 * PrintState OFF.
	 */
	public void setUsage(boolean showState, boolean export) throws PDFException {
		PdfObject obj = pdfObject.getObject();
		
		if ((obj != null) && (obj instanceof PdfDictionary)) {
			PdfDictionary viewDict = new PdfDictionary();
			PdfName state = null;
			if (showState) {
				state = new PdfName("ON"); //$NON-NLS-1$
			} else {
				state = new PdfName("OFF"); //$NON-NLS-1$
			}
			viewDict.put("ViewState", state); //$NON-NLS-1$
			
			PdfDictionary exportDict = new PdfDictionary();
			state = null;
			if (export) {
				state = new PdfName("ON"); //$NON-NLS-1$
			} else {
				state = new PdfName("OFF"); //$NON-NLS-1$
			}
			exportDict.put("PrintState", state); //$NON-NLS-1$
			
			PdfDictionary usage = new PdfDictionary();
			usage.put("Print", exportDict); //$NON-NLS-1$
			usage.put("View", viewDict); //$NON-NLS-1$
			
			((PdfDictionary) obj).put("Usage", usage); //$NON-NLS-1$			
		}
	}
	
	/**
	 * The type is a usage key such as View or Print. A missing object, a missing Usage dictionary
	 * or a read error all fall through to true.
	 */
	public boolean isEnabledFor(String type) {
		try {
			PdfObject obj = pdfObject.getObject();
			if (obj != null && (obj instanceof PdfDictionary)) {
				obj = ((PdfDictionary) obj).get("Usage");
				
				if (obj != null && (obj instanceof PdfDictionary)) {
					return readUsageState((PdfDictionary) obj, type);
				}
			}
		} catch (PDFException e) {
			DebugLog.log(e);
		}
		
		return true;
	}
	
	/**
	 * Reads usage[type] and then its type + "State" entry, so Print reads Print/PrintState. Only
	 * the name OFF gives false; anything absent or unrecognised gives true.
	 */
	public static boolean readUsageState(PdfDictionary usage, String type) throws PDFException {
		PdfObject usageType = usage.get(type);
		if (usageType != null && (usageType instanceof PdfDictionary)) {
			PdfObject usageState = ((PdfDictionary) usageType).get(type + "State"); //$NON-NLS-1$
			if (usageState != null && usageState instanceof PdfName) {
				if (usageState.isName("ON")) { //$NON-NLS-1$
					return true;
				} else if (usageState.isName("OFF")) { //$NON-NLS-1$
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Returns null rather than a default when the View state is absent or unrecognised, so callers
	 * can tell "unset" from "on".
	 */
	public static String readViewState(PdfDictionary usage) throws PDFException {
		PdfObject usageType = usage.get("View"); //$NON-NLS-1$
		if (usageType != null && (usageType instanceof PdfDictionary)) {
			PdfObject usageState = ((PdfDictionary) usageType).get("ViewState"); //$NON-NLS-1$
			if (usageState != null && usageState instanceof PdfName) {
				if (usageState.isName("ON")) { //$NON-NLS-1$
					return "ON"; //$NON-NLS-1$
				} else if (usageState.isName("OFF")) { //$NON-NLS-1$
					return "OFF"; //$NON-NLS-1$
				}
			}
		}

		return null;
	}
	
	/**
	 * Changes only the in-memory default; nothing is written to the PDF. As in the constructor,
	 * only 1 means visible.
	 */
	@Override
	public void setDefaultState(int state) {
		defaultVisible = (state == 1);
		notifyPropertyChanged();
	}
	
	
	@Override
	public int getDefaultState() {
		return defaultVisible ? 1 : 0; 
	}
	
	@Override
	public boolean isLocked() {
		return locked;
	}
	
	/**
	 * Like the default state, the lock flag lives only in this object.
	 */
	@Override
	public void setLocked(boolean locked) {
		this.locked = locked;
		notifyPropertyChanged();
	}
	
	interface LayerNotifier {
		public void notifyListener(LayerListener l);
	}
	
	private void notifyListeners(LayerNotifier notifier) {
		if (listeners != null) {
			for (LayerListener listener : listeners) {
				notifier.notifyListener(listener);
			}
		}
	}
	
	private void notifyPropertyChanged() {
		notifyListeners(new LayerNotifier() {
			@Override
			public void notifyListener(LayerListener l) {
				l.propertyChanged(OptionalContentLayer.this);
			}
		});
	}
}
