package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.actions.GotoPageRemoteAction;
import com.solvalio.pdf.actions.HideShowAction;
import com.solvalio.pdf.actions.JSAction;
import com.solvalio.pdf.actions.LaunchAction;
import com.solvalio.pdf.actions.NamedAction;
import com.solvalio.pdf.actions.NullAction;
import com.solvalio.pdf.actions.ResetForm;
import com.solvalio.pdf.actions.SetOCGState;
import com.solvalio.pdf.actions.SubmitFormAction;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.actions.URLAction;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.OptionalContentLayer;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdfViewer.doc.NamedDestination;
import com.solvalio.pdfViewer.panels.comments.BookmarkNode;
import com.solvalio.pdfViewer.resources.DestinationUtil;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.LayerManager;
import com.solvalio.util.DebugLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * This class serves as a central location for creating actions based on values in a trigger action dictionary
 */
public class ActionConverter {

	public static final String DESTINATION_KEY = "D";
	public static final String FILE_KEY = "F";
	public static final String NEW_WINDOW_KEY = "NewWindow";

	/**
	 * Collect a set of actions
	 * 
	 * @param trigger
	 *            the trigger containing the action
	 * @param collection
	 *            a collection to store the actions
	 * @param pageContext
	 *            used to resolve go-to destinations
	 * @param actionContext
	 *            used to resolve optional content layers
	 * @return true if any collected action is a JavaScript action
	 * @throws PDFException
	 */
	public static boolean collectActions(PdfDictionary trigger, Vector<? super Action> collection, FormOptions pageContext, LayerManager actionContext) throws PDFException {
		// Each public call starts with an empty path set.
		return collectActions(trigger, collection, pageContext, actionContext, newChainSet());
	}

	private static Set<PdfDictionary> newChainSet() {
		// Identity rather than equals is used, so two distinct dictionaries with equal contents
		// still count as separate actions and only the same object counts as a repeat.
		return Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>());
	}

	private static boolean collectActions(PdfDictionary trigger, Vector<? super Action> collection, FormOptions pageContext, LayerManager actionContext, Set<PdfDictionary> chain) throws PDFException {
		// The chain set holds the dictionaries on the current Next path only. If a dictionary is
		// already on that path, the chain loops back on itself, so it is skipped and adds no
		// JavaScript flag.
		if (!chain.add(trigger)) {
			return false;
		}
		boolean containsJS = false;

		// createAction starts its own fresh chain set, so the Next links it builds inside the
		// Action do not affect which dictionaries this method collects.
		Action action = createAction(trigger, pageContext, actionContext);
		if (action instanceof JSAction) {
			containsJS = true;
		}

		collection.add(action);
		PdfObject next = trigger.get("Next");
		if (next != null) {
			if (next instanceof PdfDictionary) {
				if (collectActions((PdfDictionary) next, collection, pageContext, actionContext, chain)) {
					containsJS = true;
				}
			} else if (next instanceof PdfArray) {
				PdfArray array = (PdfArray) next;
				for (int i = 0; i < array.size(); ++i) {
					// Every element of a Next array is cast to a dictionary, so each element must
					// be an action dictionary.
					if (collectActions((PdfDictionary) array.get(i), collection, pageContext, actionContext, chain)) {
						containsJS = true;
					}
				}
			}
		}

		// The trigger leaves the path once its branch is done. A dictionary reached again through
		// a sibling branch is therefore collected again; only true cycles are cut off.
		chain.remove(trigger);
		return containsJS;
	}

	/**
	 * Create a goto action from a destination. A name or string destination creates a named goto action, other destinations are resolved through the page
	 * context. Returns a NullAction if there is no page context or the destination cannot be resolved.
	 * 
	 * @param dest
	 *            A destination name or destination object.
	 * @param pageContext
	 *            used to resolve the destination
	 * @throws PDFException
	 */
	public static Action createGotoAction(PdfObject dest, FormOptions pageContext) throws PDFException {
		if (pageContext != null) {
			// Names and strings are named destinations. They are stored by name and not resolved
			// here.
			if (dest instanceof PdfName || dest instanceof PDFString) {
				return new GotoPageAction(dest.asString());
			} else {
				Integer pageNumber = pageContext.resolveDestination(dest);
				if (pageNumber != null) {
					GotoPageAction gotoAction = new GotoPageAction(pageNumber.intValue());
					// The view is read from an explicit destination array; the page tree gives no
					// page object here, only its number.
					double[] view = dest instanceof PdfArray ? pageContext.parseDestination((PdfArray) dest) : null;
					if (view != null) {
						applyDestination(gotoAction, new NamedDestination(null, view));
					}
					return gotoAction;
				}
			}
		}

		// With no page context, or with a destination that does not resolve, a NullAction is
		// returned, so callers never receive null.
		return new NullAction();
	}

	/**
	 * Helper method to create an action
	 * 
	 * @param action
	 *            action dictionary
	 * @param pageContext
	 *            used to resolve go-to destinations
	 * @param actionContext
	 *            used to resolve optional content layers
	 * @throws PDFException
	 */
	private static Action createAction(PdfDictionary action, FormOptions pageContext, LayerManager actionContext) throws PDFException {
		return createAction(action, pageContext, actionContext, newChainSet());
	}

	private static Action createAction(PdfDictionary action, FormOptions pageContext, LayerManager actionContext, Set<PdfDictionary> chain) throws PDFException {
		// Dictionaries are never removed from this set. Once a dictionary has been linked anywhere
		// in this chain, it is never linked again, and this also ends cycles.
		chain.add(action);

		Action trigAction = null;

		PdfObject sub = action.get("S");
		if (sub == null) {
			trigAction = new NullAction();
		} else if (sub.isName("GoTo")) {
			PdfObject dest = action.get("D");
			trigAction = createGotoAction(dest, pageContext);
		} else if (sub.isName("GoToR")) {
			PdfObject dest = action.get("D");
			if (dest instanceof PdfArray) {
				// The remote destination array holds a zero-based page index and the action takes
				// a one-based page number, so index 0 becomes page 1. createActionDict subtracts
				// the 1 again when writing.
				int currentpage = PdfUtil.getInt(((PdfArray) dest).get(0));
				String mfilename = readFileName(action.get(ActionConverter.FILE_KEY)); // filenamedict->filename->value;

				trigAction = new GotoPageRemoteAction(mfilename, currentpage + 1);
				((GotoPageRemoteAction) trigAction).setNewWindow(readBoolean(action.get(NEW_WINDOW_KEY)));
				PdfObject fit = ((PdfArray) dest).size() > 1 ? ((PdfArray) dest).get(1) : null;
				((GotoPageRemoteAction) trigAction).setZoomMode(fit == null ? 0 : fit.isName("Fit") ? 1 : fit.isName("FitH") ? 2 : fit.isName("FitV") ? 3 : 0);

			} else if (dest instanceof PDFString || dest instanceof PdfName) {
				String mfilename = readFileName(action.get(ActionConverter.FILE_KEY)); // filenamedict->filename->value;

				trigAction = new GotoPageRemoteAction(mfilename, dest.asString());

			} else {
				trigAction = new NullAction();
			}

		} else if (sub.isName("URI")) {

			PdfObject uri = action.get("URI");
			if (uri instanceof PDFString) {
				trigAction = new URLAction(((PDFString) uri).getText());
			} else {
				trigAction = new URLAction(null);
			}

		} else if (sub.isName("Launch")) {

			String mfilename = readFileName(action.getValue(ActionConverter.FILE_KEY)); // filenamedict->filename->value;

			trigAction = new LaunchAction(mfilename);
			((LaunchAction) trigAction).setNewWindow(readBoolean(action.get(NEW_WINDOW_KEY)));

		} else if (sub.isName("Hide")) {

			Vector<String> v = new Vector<String>();
			if (action.getValue("T") instanceof PDFString) {
				v.add(((PDFString) action.getValue("T")).getText());
			} else if (action.getValue("T") instanceof PdfArray) {
				PdfArray a = (PdfArray) action.getValue("T");
				// add in objects to the hide name array
				for (int k = 0; k < a.size(); k++) {
					if (a.get(k) instanceof PDFString) {
						v.add(((PDFString) a.get(k)).getText());
					}
				}
			}

			// When H is missing or is not a boolean, the action hides.
			boolean hide = true;
			if (action.getValue("H") != null && action.getValue("H") instanceof PdfBoolean) {
				hide = ((PdfBoolean) action.getValue("H")).booleanValue();
			}
			trigAction = new HideShowAction(v, hide);

		} else if (sub.isName("ResetForm")) {

			trigAction = new ResetForm();

			((ResetForm) trigAction).setFlags(PdfUtil.getInt(action.getValue("Flags")));

			PdfObject fields = action.getValue("Fields");
			if (fields != null) {
				((ResetForm) trigAction).setFields(toFieldNameList((PdfArray) fields));
			}
		} else if (sub.isName("SetOCGState")) {
			PdfArray stateArray = (PdfArray) action.getValue("State");
			int i = 0;
			Vector<SetOCGState.Sequence> seqList = new Vector<SetOCGState.Sequence>();

			// The State array is read as runs: a name starts a sequence, and the dictionaries
			// after it are its layers, up to the next name. For example, [/OFF d1 d2 /Toggle d3]
			// gives two sequences, OFF with {d1, d2} and Toggle with {d3}. The first element must
			// be a name for the cast to succeed.
			while (i < stateArray.size()) {
				PdfName type = (PdfName) stateArray.get(i);
				int mode;
				if (type.isName("Toggle")) {
					mode = SetOCGState.OCG_ACTION_TOGGLE;
				} else if (type.isName("OFF")) {
					mode = SetOCGState.OCG_ACTION_OFF;
				} else {
					// Any name other than Toggle or OFF, including ON, is treated as ON.
					mode = SetOCGState.OCG_ACTION_ON;
				}
				++i;

				Vector<OptionalContentLayer> layerList = new Vector<OptionalContentLayer>();
				while (i < stateArray.size()) {
					PdfObject obj = stateArray.get(i);
					if (obj instanceof PdfName) {
						// break if it is a name
						break;
					} else if (obj instanceof PdfDictionary) {
						// add if it is a dictionary
						layerList.add(actionContext.getLayer((PdfDictionary) obj));
					}
					// Objects that are neither names nor dictionaries are skipped and do not end
					// the run.
					++i;
				}

				seqList.add(new SetOCGState.Sequence(mode, layerList));
			}

			trigAction = new SetOCGState(seqList);
		} else if (sub.isName("Named")) {
			PdfObject pdfactionname;
			pdfactionname = action.getValue("N");
			if (pdfactionname instanceof PdfName) {
				trigAction = new NamedAction(((PdfName) pdfactionname).getName());
			} else if (pdfactionname instanceof PDFString) {
				trigAction = new NamedAction(((PDFString) pdfactionname).getText());
			} else {
				trigAction = new NamedAction(null);
			}

		} else if (sub.isName("JavaScript")) {

			PdfObject js = action.getValue("JS");
			if (js != null) {
				String s;
				if (js instanceof PDFStream) {
					s = new String(((PDFStream) js).getDecodedData(), StandardCharsets.ISO_8859_1);
				} else {
					s = js.asString();
				}

				trigAction = new JSAction(s);
			} else {
				trigAction = new NullAction();
			}

		} else if (sub.isName("SubmitForm")) {

			PdfObject script = action.getValue("F");

			// F may be a plain string or a file specification dictionary. For a dictionary, its
			// own F entry replaces the string form when that entry is present.
			String srcStr = "";
			if (script != null) {
				srcStr = script.asString();

				if (script instanceof PdfDictionary) {
					PdfObject fString = ((PdfDictionary) script).getValue("F");

					if (fString != null) {
						srcStr = fString.asString();
					}
				}
			}

			if (!PdfUtil.isEmpty(srcStr)) {
				try {
					URL formURL = new URL(srcStr);
					trigAction = new SubmitFormAction(formURL, PdfUtil.getInt(action.getValue("Flags")));
				} catch (MalformedURLException md) {
					try {
						URL formURL = new URL("http://" + srcStr);
						trigAction = new SubmitFormAction(formURL, PdfUtil.getInt(action.getValue("Flags")));
					} catch (MalformedURLException md2) {
					}
				}
			}

			// Still null here means the source was empty or both parses failed. The raw text is
			// kept with a localized invalid-URL suffix, so the action exists and shows what was
			// wrong.
			if (trigAction == null) {
				trigAction = new SubmitFormAction(srcStr + '-' + Messages.LocalizedStrings.getString("InvalidURL"), PdfUtil.getInt(action.getValue("Flags")));
			}

			PdfObject fields = action.getValue("Fields");
			if (fields != null) {
				((SubmitFormAction) trigAction).setFields(toFieldNameList((PdfArray) fields));
			}
		} else {
			if (DebugLog.isDebug())
				System.out.println("Unusupported Action in pdfViewer.annots.ActionUtil.createAction: " + sub.asString());
			trigAction = new NullAction();
		}

		// now look for chained actions
		PdfObject next = action.getValue("Next");
		if (next != null) {
			// Only a single dictionary Next becomes the linked next action. A Next array is not
			// followed here; collectActions handles arrays.
			if (next instanceof PdfDictionary && !chain.contains(next)) {
				// we've got another action
				trigAction.setNextAction(createAction((PdfDictionary) next, pageContext, actionContext, chain));
			}
		}

		return trigAction;
	}

	/**
	 * A missing or non-boolean NewWindow value reads as true.
	 */
	private static boolean readBoolean(PdfObject obj) {
		if (obj instanceof PdfBoolean) {
			return ((PdfBoolean) obj).booleanValue();
		}
		return true;
	}

	static public void applyDestination(GotoPageAction action, NamedDestination dest) {
		// map the destination's fit type to the action's zoom mode
		if (dest.getFitType() == 0f) {
			action.setZoomMode(4);
			action.setX(dest.getX());
			action.setY(dest.getY());
			action.setScale(dest.getScale());
		} else if (dest.getFitType() == 1f) {
			action.setZoomMode(1);
		} else if (dest.getFitType() == 2f) {
			action.setZoomMode(2);
			action.setY(dest.getY());
		} else if (dest.getFitType() == 3f) {
			// FitV carries the left edge, which createActionDict writes back from x.
			action.setZoomMode(3);
			action.setX(dest.getX());
		} else if (dest.getFitType() == 7f) {
			action.setX(dest.getX());
			action.setY(dest.getY());
		}
	}

	private static String readFileName(PdfObject fileSpecObj) throws PDFException {
		if (fileSpecObj instanceof PDFString) {
			return ((PDFString) fileSpecObj).getText();
		} else if (fileSpecObj instanceof PdfDictionary) {
			// A file specification dictionary must carry a string F entry, or the cast fails.
			return ((PDFString) ((PdfDictionary) fileSpecObj).get(FILE_KEY)).getText();
		} else {
			return null;
		}
	}

	public static PdfDictionary createActionDict(Action action, PdfDictionary pdfDB) throws PDFException {
		// create dictionary

		PdfDictionary actionDict = new PdfDictionary();
		actionDict.put("Type", new PdfName("Action"));

		actionDict.put("S", new PdfName(action.getActionType()));

		Action next = action.getNextAction();
		if (next != null) {
			// The Next chain is written recursively before the type-specific keys.
			actionDict.put("Next", createActionDict(next, pdfDB));
		}

		if (action instanceof GotoPageAction) {
			writeGotoDestination((GotoPageAction) action, actionDict, pdfDB);
		} else if (action instanceof GotoPageRemoteAction) {
			GotoPageRemoteAction goAction = (GotoPageRemoteAction) action;

			actionDict.put(ActionConverter.FILE_KEY, new PDFString(goAction.getFileName()));
			actionDict.put(ActionConverter.NEW_WINDOW_KEY, new PdfBoolean(goAction.isNewWindow()));
			if (!PdfUtil.isEmpty(goAction.getDestinationName())) {
				actionDict.put(ActionConverter.DESTINATION_KEY, new PDFString(goAction.getDestinationName()));
			} else { // write a page number action
				PdfArray destArray = new PdfArray();
				// The one-based page number is converted back to a zero-based index.
				destArray.add(new PdfNumber(goAction.getPageNumber() - 1));
				if (goAction.getZoomMode() == 0) {
					destArray.add(new PdfName("XYZ"));
					destArray.add(new PDFNull());
					destArray.add(new PDFNull());
					destArray.add(new PDFNull());
				} else if (goAction.getZoomMode() == 2) {
					destArray.add(new PdfName("FitH"));
					destArray.add(new PdfNumber(0));
				} else if (goAction.getZoomMode() == 3) {
					destArray.add(new PdfName("FitV"));
					destArray.add(new PdfNumber(0));
				} else {
					destArray.add(new PdfName("Fit"));
				}
				actionDict.put(ActionConverter.DESTINATION_KEY, destArray);
			}
		} else if (action instanceof LaunchAction) {
			LaunchAction launchAction = (LaunchAction) action;

			actionDict.put(ActionConverter.FILE_KEY, new PDFString(launchAction.getFileName()));
			actionDict.put(ActionConverter.NEW_WINDOW_KEY, new PdfBoolean(launchAction.isNewWindow()));
		} else if (action instanceof NullAction) {
			// nothing to add to to dict;
		} else if (action instanceof URLAction) {
			URLAction uriAction = (URLAction) action;

			actionDict.put("URI", new PDFString(uriAction.getURL()));
		} else if (action instanceof HideShowAction) {
			// Single field name case can be handled without an array
			if (((HideShowAction) action).getFieldNames().size() != 1) {
				PdfArray fieldArray = new PdfArray();
				for (int i = 0; i < ((HideShowAction) action).getFieldNames().size(); i++) {
					fieldArray.add(new PDFString(((HideShowAction) action).getFieldNames().get(i).toString()));
				}
				actionDict.put("T", fieldArray);
			} else {
				actionDict.put("T", new PDFString(((HideShowAction) action).getFieldNames().get(0).toString()));
			}
			actionDict.put("H", new PdfBoolean(((HideShowAction) action).isHide()));
		} else if (action instanceof ResetForm) {
			// Flags are written only together with a non-empty field list.
			if (((ResetForm) action).getFields() != null && ((ResetForm) action).getFields().size() > 0) {
				actionDict.put("Fields", toStringArray(((ResetForm) action).getFields()));
				actionDict.put("Flags", new PdfNumber(((ResetForm) action).getFlags()));
			}
		} else if (action instanceof NamedAction) {
			actionDict.put("N", new PdfName(((NamedAction) action).getActionName()));
		} else if (action instanceof JSAction) {
			if (((JSAction) action).getJavascript() != null) {
				actionDict.put("JS", new PDFString(((JSAction) action).getJavascript()));
			}
		} else if (action instanceof SubmitFormAction) {
			// A parsed URL is preferred. Otherwise the raw string is written, which may include
			// the invalid-URL suffix.
			actionDict.put("F", new PDFString(((SubmitFormAction) action).getSubmitURL() != null ? ((SubmitFormAction) action).getSubmitURL().toString() : ((SubmitFormAction) action).getSubmitURLString()));
			actionDict.put("Flags", new PdfNumber(((SubmitFormAction) action).getFlags()));
			if (((SubmitFormAction) action).getFields() != null) {
				actionDict.put("Fields", toStringArray(((SubmitFormAction) action).getFields()));
			}
		} else if (action instanceof SetOCGState) {
			Vector seqList = ((SetOCGState) action).getSequenceList();
			PdfArray seqArr = new PdfArray();

			for (int i = 0; i < seqList.size(); ++i) {
				SetOCGState.Sequence seq = (SetOCGState.Sequence) seqList.get(i);

				PdfName ocgMode;
				int action2 = seq.getOCGAction();
				if (action2 == SetOCGState.OCG_ACTION_TOGGLE) {
					ocgMode = new PdfName("Toggle");
				} else if (action2 == SetOCGState.OCG_ACTION_OFF) {
					ocgMode = new PdfName("OFF");
				} else {
					ocgMode = new PdfName("ON");
				}
				seqArr.add(ocgMode);

				Vector layerList = seq.getLayerList();
				for (int j = 0; j < layerList.size(); ++j) {
					OptionalContentLayer occ = (OptionalContentLayer) layerList.get(j);
					seqArr.add(occ.getPdfObject());
				}
			}
			actionDict.put("State", seqArr);
		} else {
			if (DebugLog.isDebug())
				System.out.println("ActionUtil.getActionDict Unsupported Action Type: " + action.getActionType());
		}

		return actionDict;
	}

	private static void writeGotoDestination(GotoPageAction action, PdfDictionary actionDict, PdfDictionary pdfDB) throws PDFException {
		if (!PdfUtil.isEmpty(action.getDestinationName())) {
			actionDict.put("D", new PDFString(action.getDestinationName()));
		} else { // write a page number action
			PdfArray destArray = new PdfArray();

			// Without a document dictionary only the bare page index can be written. With one, the
			// first element is a page reference.
			if (pdfDB == null) {
				destArray.add(new PdfNumber(action.getPageNumber() - 1));
			} else {
				destArray.add(DestinationUtil.getPageRef(pdfDB, action.getPageNumber() - 1));
			}

			switch (action.getZoomMode()) {
				case 1:
					destArray.add(new PdfName("Fit"));
					break;
				case 2:
					destArray.add(new PdfName("FitH"));
					addTopCoordinate(destArray, action, pdfDB);
					break;
				case 3:
					destArray.add(new PdfName("FitV"));
					addIntOrNull(destArray, action.getX());
					break;
				case 4:
					destArray.add(new PdfName("XYZ"));
					addIntOrNull(destArray, action.getX());
					addTopCoordinate(destArray, action, pdfDB);
					// A scale of zero or less is written as null, which under the PDF destination
					// rules leaves the current zoom unchanged.
					if (action.getScale() <= 0) {
						destArray.add(new PDFNull());
					} else {
						destArray.add(new PdfReal(action.getScale()));
					}
					break;
				default:
					destArray.add(new PdfName("XYZ"));
					addIntOrNull(destArray, action.getX());
					addTopCoordinate(destArray, action, pdfDB);
					destArray.add(new PDFNull());
					break;
			}
			actionDict.put("D", destArray);
		}
	}

	/**
	 * This turns the action's y, which is measured from the top of the displayed page, into a PDF
	 * top coordinate that depends on the page rotation.
	 */
	private static void addTopCoordinate(PdfArray destArray, GotoPageAction action, PdfDictionary pdfDB) throws PDFException {
		if (action.getPage() == null) {
			// An action read through FormOptions has only a page number, and its y measured down
			// from the top of the page's media box (FormOptions.parseDestination); that is turned
			// back here. A negative y is unspecified and written as null.
			if (action.getY() < 0) {
				destArray.add(new PDFNull());
				return;
			}
			double top = 0;
			if (pdfDB != null) {
				PdfObject page = DestinationUtil.getPageRef(pdfDB, action.getPageNumber() - 1).resolve();
				PdfObject mediaBox = page instanceof PdfDictionary ? ((PdfDictionary) page).get("MediaBox") : null;
				if (mediaBox instanceof PdfArray && ((PdfArray) mediaBox).size() == 4) {
					top = PdfUtil.toDouble(((PdfArray) mediaBox).get(3));
				}
			}
			destArray.add(new PdfNumber(top > 0 ? (int) (top - action.getY()) : action.getY()));
			return;
		}
		int rotation = action.getPage().getPageRotation();
		// A rotation that is not a multiple of 90 keeps this default of the crop box top.
		double y = action.getPage().getCropBox().getMaxY();

		// Negative rotations are normalized first. For example, -90 becomes 270 and takes the maxX
		// branch.
		while (rotation < 0) {
			rotation += 360;
		}

		if (rotation % 360 == 0) {
			y = action.getPage().getCropBox().getMaxY() - action.getY();
		} else if (rotation % 270 == 0) {
			y = action.getPage().getCropBox().getMaxX() - action.getY();
		} else if (rotation % 180 == 0) {
			y = action.getY() + action.getPage().getCropBox().getMinY();
		} else if (rotation % 90 == 0) {
			y = action.getY() + action.getPage().getCropBox().getMinX();
		}

		// The cast truncates toward zero, so 791.7 is written as 791.
		destArray.add(new PdfNumber((int) y));
	}

	/**
	 * If value >= 0, add int value to array, otherwise add null.
	 * 
	 * @param array
	 * @param value
	 */
	private static void addIntOrNull(PdfArray array, int value) {
		// A negative coordinate means unspecified and is written as null.
		if (value >= 0) {
			array.add(new PdfNumber(value));
		} else {
			array.add(new PDFNull());
		}
	}

	/**
	 * Determine if a go-to action targets the destination by page reference and returns the destination array
	 * 
	 * @param action
	 *            A go-to action
	 * @param dest
	 *            A page dictionary
	 * @return Destination array or null if not found
	 * @throws PDFException
	 */
	private static PdfArray findDestinationArray(PdfDictionary action, PdfDictionary dest) throws PDFException {
		PdfName actionType = (PdfName) action.get("S");
		if (actionType != null && actionType.isName("GoTo")) {
			PdfObject destn = action.getValue("D");
			if (destn != null) {
				// The page is compared by object identity, so dest must be the same page
				// dictionary instance that the array holds.
				if (destn instanceof PdfArray && ((PdfArray) destn).get(0) == dest) {
					return (PdfArray) destn;
				}
			}
		}
		return null;
	}

	/**
	 * Prune (remove any actions that only target the destination) any 'Next' actions of the specified action.
	 * 
	 * @param action
	 *            Action to search for 'Next' actions
	 * @param dest
	 *            Destination page dictionary to prune
	 * @return the 'Next' action
	 * @throws PDFException
	 */
	private static PdfObject pruneNext(PdfDictionary action, PdfDictionary dest) throws PDFException {
		// This returns whatever remains in Next after pruning, or null when nothing is left and
		// the key was removed.
		PdfObject next = action.get("Next");
		if (next instanceof PdfDictionary) {
			setPrunedNext(action, "Next", (PdfDictionary) next, dest);
			next = action.get("Next");
		} else if (next instanceof PdfArray) {
			PdfArray array = (PdfArray) next;
			pruneActions(array, dest);
			if (array.size() == 0) {
				next = null;
				// An emptied Next array is removed rather than left empty.
				action.remove("Next");
			}
		}
		return next;
	}

	/**
	 * Prune a list of actions
	 * 
	 * @param actions
	 *            An array containing dictionaries, arrays, null element, or other elements that will be ignored.
	 * @param dest
	 *            A page dictionary to be pruned
	 * @throws PDFException
	 */
	static public void pruneActions(PdfArray actions, PdfDictionary dest) throws PDFException {
		for (int i = actions.size() - 1; i >= 0; --i) {
			PdfObject obj = actions.get(i);
			if (obj instanceof PdfArray) {
				PdfArray array = (PdfArray) obj;
				pruneActions(array, dest);
				if (array.size() == 0) {
					actions.remove(i);
				}
			} else if (obj instanceof PdfDictionary) {
				PdfDictionary action = (PdfDictionary) obj;
				PdfObject next = pruneNext(action, dest);
				PdfArray destArray = findDestinationArray(action, dest);
				if (destArray != null) {
					// A go-to aimed at the pruned page is spliced out. Its own pruned Next takes
					// its slot, so later actions in the chain survive.
					if (next != null) {
						// Replace action with next action if any
						actions.set(i, next);
					} else {
						actions.remove(i);
					}
				}
			}
		}
	}

	/**
	 * Prune 'Next' actions of the action in the 'Next' key
	 * 
	 * @param action
	 *            Action to be prune
	 * @param key
	 *            Key of 'Next' action
	 * @param nextAction
	 *            The 'Next' action
	 * @param dest
	 *            The destination page dictionary to prune
	 * @throws PDFException
	 */
	static public void setPrunedNext(PdfDictionary action, String key, PdfDictionary nextAction, PdfDictionary dest) throws PDFException {
		// The nested chain is pruned first, so the replacement put under key is already free of
		// go-to actions aimed at dest.
		PdfObject next = pruneNext(nextAction, dest);
		PdfArray destArray = findDestinationArray(nextAction, dest);
		if (destArray != null) {
			if (next != null) {
				// Replace next action dictionary with this dictionary
				action.put(key, next);
			} else {
				// Remove the go-to action
				action.remove(key);
			}
		}
	}

	/**
	 * Filter form fields based on the included lists
	 * 
	 * @param bexcludelist
	 *            Specifies if the list is to be excluded or included in list
	 * @param fieldFilter
	 *            Array of field names or field dictionaries; if null, all fields are returned
	 * @param v
	 *            List of form fields to filter
	 * @return the filtered fields
	 * @throws PDFException
	 */
	public static Vector<FormField> filterFormFields(boolean bexcludelist, PdfArray fieldFilter, Vector<FormField> v) throws PDFException {
		// With no filter the same vector is returned, not a copy.
		if (fieldFilter == null) {
			return v;
		}

		Vector<FormField> returnVector = new Vector<FormField>();

		List<String> fieldList = toFieldNameList(fieldFilter);

		for (int k = 0; k < v.size(); k++) {
			// In exclude mode fields that do not match are kept. In include mode fields that match
			// are kept.
			if ((bexcludelist && !matchesFieldName(fieldList, v.get(k).getFullFieldName())) || (!bexcludelist && matchesFieldName(fieldList, v.get(k).getFullFieldName()))) {
				returnVector.add(v.get(k));
			}
		}

		return returnVector;
	}

	/**
	 * Checks if a field name matches one of the partial names in the list of names. For example, a field name A.B.C matches the name A.B and A.B.C but not A.B.D
	 * 
	 * @param fieldNameList
	 * @param fieldName
	 * @return true if field name matches a name in the list
	 */
	private static boolean matchesFieldName(List<String> fieldNameList, String fieldName) {
		for (int i = 0; i < fieldNameList.size(); i++) {
			String matchName = fieldNameList.get(i);
			// The appended dot makes only whole name parts match, so A.B matches A.B.C but not
			// A.BC.
			if (matchName.equals(fieldName) || fieldName.startsWith(matchName + ".")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Convert an array of strings or field dictionaries to a list. For field dictionaries, uses the fully qualified name.
	 * 
	 * @param array
	 *            Array of PDFString or PdfDictionary
	 * @return List of strings
	 * @throws PDFException
	 */
	private static List<String> toFieldNameList(PdfArray array) throws PDFException {
		List<String> fieldList = new Vector<String>();
		for (int i = 0; i < array.size(); i++) {
			PdfObject fieldObj = array.get(i);
			if (fieldObj instanceof PDFString) {
				fieldList.add(((PDFString) fieldObj).getText());
			} else if (fieldObj instanceof PdfDictionary) {
				// Field dictionaries contribute their fully qualified name, so they compare the
				// same way as string entries.
				fieldList.add(AbstractFormField.buildFullName((PdfDictionary) fieldObj));
			}
		}
		return fieldList;
	}

	/**
	 * Create trigger actions from a trigger dictionary
	 * 
	 * @param triggerDict
	 *            dictionary mapping trigger names to action dictionaries
	 * @param db
	 *            flagged when any of the actions is a JavaScript action
	 * @param pageContext
	 *            used to resolve go-to destinations
	 * @param actionContext
	 *            used to resolve optional content layers
	 * @return the trigger actions, or null if triggerDict is null
	 * @throws PDFException
	 */
	public static TriggerActions createTriggerActions(PdfDictionary triggerDict, IPDFDocument db, FormOptions pageContext, LayerManager actionContext) throws PDFException {
		if (triggerDict != null) {
			TriggerActions actions = new TriggerActions();

			Enumeration<?> names = triggerDict.keys();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				// Every trigger value must be an action dictionary. A key with no value still gets
				// an empty list.
				PdfDictionary action = (PdfDictionary) triggerDict.getValue(name);
				Vector<Action> v = new Vector<Action>();
				if (action != null) {
					if (ActionConverter.collectActions(action, v, pageContext, actionContext)) {
						db.setHasJavaScript(true);
					}
				}
				actions.put(name, v);
			}
			// Filling the map counts as building it, so the freshly read triggers are marked
			// unmodified.
			actions.setModified(false);
			return actions;
		}
		return null;
	}

	/**
	 * Convert a list of strings to a PdfArray
	 * 
	 * @param list
	 * @return the array, or null if list is null
	 * @throws PDFException
	 */
	public static PdfArray toStringArray(List<String> list) throws PDFException {
		// A null list gives null, not an empty array.
		if (list == null)
			return null;

		PdfArray trigArray = new PdfArray();
		for (int j = 0; j < list.size(); j++) {
			trigArray.add(new PDFString(list.get(j)));
		}
		return trigArray;
	}

	/**
	 * Checks whether the node or any of its descendants is selected.
	 * 
	 * @param node
	 * @return true if the node or a descendant is selected
	 */
	public static boolean hasSelectedDescendant(BookmarkNode node) {
		if (node == null)
			return false;

		// The search stops at the first selected node it finds, checking the node itself before
		// its children.
		if (node.isSelected()) {
			return true;
		}

		Enumeration<?> descendants = node.children();
		while (descendants.hasMoreElements()) {
			if (ActionConverter.hasSelectedDescendant((BookmarkNode) descendants.nextElement())) {
				return true;
			}
		}

		return false;
	}

}
