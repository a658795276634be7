/*
 * Turns PDF action dictionaries into Action objects and Action objects back into dictionaries, and
 * prunes GoTo actions aimed at a given page out of "Next" chains. appendActions walks an action
 * and its "Next" entries depth-first, and createAction builds each Action. buildActionDict and
 * fillGotoDest write page numbers back as zero-based indices, undoing the one-based numbers that
 * createAction produces for GoToR. updateNextAction, filterNextAction and removeMatchingDests call
 * one another recursively. They edit the dictionaries and arrays in place, splicing each removed
 * action's own filtered "Next" into its slot.
 */
package com.solvalio.pdf.annotations.support;

import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.actions.GotoPageRemoteAction;
import com.solvalio.pdf.actions.HideShowAction;
import com.solvalio.pdf.actions.LaunchAction;
import com.solvalio.pdf.actions.NamedAction;
import com.solvalio.pdf.actions.NullAction;
import com.solvalio.pdf.actions.ResetForm;
import com.solvalio.pdf.actions.SetOCGState;
import com.solvalio.pdf.actions.URLAction;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.LayerManager;

import java.util.IdentityHashMap;
import java.util.Vector;

public class ActionUtil {

    public static final String DESTINATION_KEY = "D";

    public static final String FILE_KEY = "F";

    
    /**
     * Recursively creates the action of an action dict and of all of its "Next"
     * actions, appending them together to one Vector.
     *  
     * @param actionDict the action dictionary to start with
     * @param actionCol A vector that will be used as a convenient way to collect
     * the actions.
     * @param formOptions This is used to map destination objects to page numbers.
     * @param ocgHelper This is used to resolve the optional content groups of SetOCGState actions.
     */
    public static void appendActions(PdfDictionary actionDict, Vector actionCol, FormOptions formOptions, LayerManager ocgHelper) throws PDFException {
	// Each public call starts with a fresh identity map, so cycle tracking never leaks between
	// calls.
	appendActions(actionDict, actionCol, formOptions, ocgHelper, new IdentityHashMap());
    }

    /**
     * The map holds only the dictionaries on the current recursion path, compared by identity. A
     * cycle stops collection: for A Next B and B Next A, the result is [A, B].
     */
    private static void appendActions(PdfDictionary actionDict, Vector actionCol, FormOptions formOptions, LayerManager ocgHelper, IdentityHashMap path) throws PDFException {
	if(path.containsKey(actionDict)){
	    return;
	}
	// The entry is removed again in the finally block. A dictionary reached through two separate
	// branches is therefore collected once per branch; only a true loop back into the current path
	// is cut off.
	path.put(actionDict, Boolean.TRUE);
	try {
	    // The action is added before its "Next" entries, so the Vector keeps execution order:
	    // parent first, then each successor in array order.
	    Action action = createAction(actionDict, formOptions, ocgHelper);
	    actionCol.add(action);
	    PdfObject nextAction = actionDict.getObject("Next");
	    if(nextAction == null){
		return;
	    } else if(nextAction instanceof PdfDictionary){
		appendActions((PdfDictionary) nextAction, actionCol, formOptions, ocgHelper, path);
	    } else if(nextAction instanceof PdfArray){
		PdfArray nextActions = (PdfArray) nextAction;
		for(int i = 0; i < nextActions.size(); i++) {
		    appendActions((PdfDictionary) nextActions.get(i), actionCol, formOptions, ocgHelper, path);
		} 
	    }
	} finally {
	    path.remove(actionDict);
	}
    }

    private static Action createAction(PdfDictionary actionDict, FormOptions formOptions, LayerManager ocgHelper) throws PDFException{
        // figure out the action type and load it
        PdfName type = (PdfName) actionDict.getObject("S");
        // A dictionary without an "S" entry still yields a NullAction, so the caller's Vector
        // keeps one entry per visited dictionary.
        if (type == null) {
            return new NullAction();
        } else if(type.nameEquals("GoTo")) {
            PdfObject dest = actionDict.getObject(DESTINATION_KEY);                     
            Integer pgNum =  formOptions.resolveDestination(dest);                        
            // If FormOptions cannot map the destination to a page, the GoTo becomes a NullAction
            // instead of a jump to an unknown page.
            if(pgNum == null){
                return new NullAction();
            } else {
                double targetCoord[] = null;
                if(dest != null && dest instanceof PdfArray){
                    targetCoord =  formOptions.parseDestination((PdfArray)dest);
                }
                GotoPageAction gpa = new GotoPageAction(pgNum.intValue());
                if(targetCoord != null){
                    // The first element of the parsed array selects the view. 0 gives zoom mode 4
                    // with x, y and scale from elements 1 to 3. 1 gives mode 1 with no
                    // coordinates. 2 and 3 give modes 2 and 3, each with element 1 stored as Y.
                    // Any other code leaves the zoom mode unset.
                    if(targetCoord[0] == 0.0){
                        gpa.setZoomMode(4);
                        gpa.setX((int) targetCoord[1]);
                        gpa.setY((int) targetCoord[2]);
                        gpa.setScale(targetCoord[3]);
                    } else if(targetCoord[0] == 1.0){
                        gpa.setZoomMode(1);
                    } else if(targetCoord[0] == 2.0){
                        gpa.setZoomMode(2);
                        gpa.setY((int) targetCoord[1]);
                    } else if(targetCoord[0] == 3.0){
                        gpa.setZoomMode(3);
                        gpa.setY((int) targetCoord[1]);
                    }
                }
                return gpa;
            }

        } else if (type.nameEquals("GoToR")){
            PdfObject dest = actionDict.getObject("D");
            if (dest instanceof PdfArray){
                PdfArray destArr = (PdfArray) dest;
                // The first element of a remote destination is read as a zero-based page index. It
                // is stored one-based, so D [2 /Fit] becomes page 3; buildActionDict subtracts the
                // 1 again.
                int pageNum = PdfUtil.toInt( destArr.get(0));
                PdfObject file = actionDict.getObject("F");
                String fileName = readFileSpec(file);
                return new GotoPageRemoteAction(fileName, pageNum+1);
            } else{
                return new NullAction();
            }           
        } else if(type.nameEquals("URI")){
            PdfObject uri = actionDict.getObject("URI");
            // A URI entry that is missing or not a string still produces a URLAction, with a null
            // URL.
            if (uri instanceof PDFString)
                return new URLAction(((PDFString)uri).stringValue());
            else
                return new URLAction(null);
        } else if (type.nameEquals("Launch")){
            String fileName = readFileSpec(actionDict.getEntry("F"));
            return new LaunchAction(fileName);
        } else if (type.nameEquals("Hide")){
            String target = null;
            if (actionDict.getEntry("T") instanceof PDFString)
                target = ((PDFString)actionDict.getEntry("T")).stringValue();
            // H defaults to true, so the field is hidden unless H is present and is a boolean; a
            // false boolean shows the field.
            boolean hide = actionDict.getEntry("H") == null || !(actionDict.getEntry("H") instanceof PdfBoolean) ? true : ((PdfBoolean)actionDict.getEntry("H")).booleanValue();
            return new HideShowAction(target, hide);                     
        } else if (type.nameEquals("ResetForm")){
            return new ResetForm();                     
        } else if(type.nameEquals("SetOCGState")){
            PdfArray stateArray = (PdfArray) actionDict.getEntry("State");
            Vector sequences = new Vector();
            int i = 0;
            // State is a flat list in which each name (Toggle, OFF, or anything else meaning ON)
            // starts a sequence. The sequence collects the dictionaries that follow it, up to the
            // next name. For example [/OFF d1 d2 /Toggle d3] gives (OFF, [d1, d2]) and (Toggle,
            // [d3]).
            while(i < stateArray.size()){
                PdfName state = (PdfName) stateArray.get(i);
                int action;
                if(state.nameEquals("Toggle")){
                    action = SetOCGState.OCG_ACTION_TOGGLE;
                } else if(state.nameEquals("OFF")){
                    action = SetOCGState.OCG_ACTION_OFF;
                } else {
                    action = SetOCGState.OCG_ACTION_ON;
                }
                i++; //Advance to the first object
                Vector seqObjects = new Vector();
                // Entries that are neither names nor dictionaries are skipped. The outer loop
                // resumes at the name that ended this inner loop, so that name starts the next
                // sequence.
                for(; i < stateArray.size(); i++){
                    PdfObject entry = stateArray.get(i);
                    if(entry instanceof PdfName){
                        break;
                    } else if(entry instanceof PdfDictionary){
                        seqObjects.add(ocgHelper.resolveLayer((PdfDictionary)entry));
                    }
                }
                sequences.add(new SetOCGState.Sequence(action, seqObjects));
            }
            return new SetOCGState(sequences);
        }else if (type.nameEquals("Named")){
            // N is accepted as either a name or a string; anything else gives a NamedAction with a
            // null name.
            PdfObject nameRef = actionDict.getEntry("N");
            if (nameRef instanceof PdfName)
                return new NamedAction(((PdfName)nameRef).getName());
            else if (nameRef instanceof PDFString)
                return new NamedAction(((PDFString)nameRef).stringValue());
            else
                return new NamedAction(null);
        } else{
            // Unrecognized action types become NullAction, so a chain with unknown entries still
            // loads. The type is only printed in debug mode.
            if (LicenseValidator.isDebugMode())
                System.out.println("Unusupported Action in pdfViewer.annots.ActionUtil.createAction: " + type);
            return new NullAction();
        }
    }

    /**
     * Accepts a file specification given either as a plain string or as a dictionary whose F entry
     * holds the string. Any other object, including null, returns null.
     */
    private static String readFileSpec(PdfObject fResource) throws PDFException {
    	String retVal = null;
    	if (fResource instanceof PDFString){
    		retVal = ((PDFString)fResource).stringValue();
    	} else if (fResource instanceof PdfDictionary){
            PdfDictionary fileSpec = (PdfDictionary)fResource;
            retVal = ((PDFString)fileSpec.getObject("F")).stringValue();
        }
    	return retVal;
    }


    /**
     * Every dictionary gets Type /Action and an S taken from the action's own type string.
     * NullAction and ResetForm carry nothing beyond these two entries.
     */
    public static PdfDictionary buildActionDict(Action action, PdfDictionary pageRef, double pageHeight) throws PDFException{
        PdfDictionary actionDict = new PdfDictionary();
        actionDict.put("Type", new PdfName("Action"));
        actionDict.put("S", new PdfName(action.getActionType()));
        if (action instanceof GotoPageAction) {
            fillGotoDest((GotoPageAction)action, actionDict, pageRef, pageHeight);
        } else if (action instanceof GotoPageRemoteAction){
            GotoPageRemoteAction rAction = (GotoPageRemoteAction)action;
            actionDict.put("F", new PDFString(rAction.getFileName()));
            PdfArray arr = new PdfArray();
            // Remote pages are held one-based, so page 3 is written as index 2, followed by /Fit.
            PdfInteger intr = new PdfInteger(rAction.getPageNumber()-1);
            arr.add(intr);
            arr.add(new PdfName("Fit"));
            actionDict.put("D", arr);
        } else if (action instanceof LaunchAction){
            LaunchAction lAction = (LaunchAction)action;
            actionDict.put("F", new PDFString(lAction.getFileName()));
        } else if (action instanceof NullAction) {
        } else if (action instanceof URLAction){
            URLAction uAction = (URLAction)action;
            actionDict.put("URI", new PDFString(uAction.getURL()));
        } else if (action instanceof HideShowAction){
            actionDict.put("T", new PDFString(((HideShowAction)action).getFieldName()));
            actionDict.put("H", new PdfBoolean(((HideShowAction)action).isHide()));
        }  else if (action instanceof ResetForm) { 

        } else if (action instanceof NamedAction) { 
            actionDict.put("N", new PdfName(((NamedAction)action).getActionName()));    
        } else {
            if (LicenseValidator.isDebugMode())
                System.out.println("ActionUtil.getActionDict Unsupported Action Type: " + action.getActionType());            
        }
        return actionDict;
    }

    /**
     * The page entry is either the bare zero-based index, when pageRef is null, or the value
     * DestinationUtil returns for pageRef and that index.
     */
    private static void fillGotoDest(GotoPageAction action, PdfDictionary actionDict, PdfDictionary pageRef, double pageHeight) throws PDFException{
        PdfArray destArray = new PdfArray();
        if(pageRef == null){
            destArray.add(new PdfInteger(action.getPageNumber() - 1));
        }
        else{
            destArray.add(com.solvalio.pdfViewer.resources.DestinationUtil.getPageRef(pageRef, action.getPageNumber() - 1));
        }

        // Mode 1 writes /Fit, 2 writes /FitH with a top, 3 writes /FitV with a left, and 4 writes
        // /XYZ with left, top and zoom. Any other mode writes /XYZ with a null zoom.
        switch(action.getZoomMode()){
        case 1:
            destArray.add(new PdfName("Fit"));
            break;
        case 2:
            destArray.add(new PdfName("FitH"));
            appendTopCoord(destArray, action.getY(), pageHeight);
            break;
        case 3:
            destArray.add(new PdfName("FitV"));
            appendLeftCoord(destArray, action.getX());
            break;
        case 4:
            destArray.add(new PdfName("XYZ"));
            appendLeftCoord(destArray, action.getX());
            appendTopCoord(destArray, action.getY(), pageHeight);
            // A non-positive scale is written as null, which in a PDF XYZ destination leaves the
            // viewer's current zoom unchanged.
            if(action.getScale() <= 0){
                destArray.add(new PDFNull());
            } else {
                destArray.add(new PdfReal(action.getScale()));
            }
            break;
        default:
            //No zoom mode was set, treat it like an XYZ coord
            destArray.add(new PdfName("XYZ"));
            appendLeftCoord(destArray, action.getX());
            appendTopCoord(destArray, action.getY(), pageHeight);
            destArray.add(new PDFNull());
            break;
        }
        actionDict.put(DESTINATION_KEY, destArray);
    }

    /**
     * A negative coordinate means "unspecified" and is written as null, so the viewer keeps its
     * current left position.
     */
    private static void appendLeftCoord(PdfArray destArray, int targetLeft) {
        if(targetLeft >= 0){
            destArray.add(new PdfInteger(targetLeft));
        } else {
            destArray.add(new PDFNull());
        }

    }

    /**
     * Y is measured down from the top of the page, while the PDF top coordinate is measured up
     * from the bottom. With pageHeight 792 and Y 100, the value written is 692.
     */
    private static void appendTopCoord(PdfArray destArray, int targetTop, double pageHeight) {
        if(targetTop >= 0){
            // the top is measured from the page height
            destArray.add(new PdfInteger((int)(pageHeight - targetTop)));
        } else {
            destArray.add(new PDFNull());
        }
    }

    /**
     * Returns the destination array if the dict passed in is a goto action with a destination
     * array that contains pg at position 0.  Returns null on any failure, otherwise, the array.
     * @param goToDict the action dictionary
     * @param pg the page dictionary to look for
     * @return the destination array or null
     */
    private static PdfArray findDestArray(PdfDictionary goToDict, PdfDictionary pg) throws PDFException{
        PdfName type = (PdfName) goToDict.getObject("S");
        if(type == null || !type.nameEquals("GoTo")){
            return null;
        }
        // The page test uses reference identity (!=), so it matches only when the first element is
        // the very same page object as pg.
        PdfObject dest = goToDict.getEntry("D");
        if(dest == null || !(dest instanceof PdfArray) ||  
                ((PdfArray)dest).get(0) != pg){
            return null;
        }
        return (PdfArray) dest;
    }   


    /**
     * Take in an action that has "Next" objects.  Figure out if those sub objects are one array of more
     * than one action or simply one action.  Call updateNextAction on those sub actions and return
     * whatever is now at the "Next" position.
     * @param goToDest Action to have sub objects searched.
     * @param pg Page that is being searched for in the destinations.
     * @return whatever is now found at the "Next" position of the dict
     */
    private static PdfObject filterNextAction(PdfDictionary goToDest, PdfDictionary pg) throws PDFException{
        // In the dictionary case the single successor may be replaced by its own "Next" or
        // removed, so the key is read again to return the new value.
        PdfObject nextObj = goToDest.getObject("Next");
        if (nextObj instanceof PdfDictionary) {
            PdfDictionary nextDict = (PdfDictionary) nextObj;
            updateNextAction(goToDest, "Next", nextDict, pg);
            return goToDest.getObject("Next");
        } else if (nextObj instanceof PdfArray){
            PdfArray nextArray = (PdfArray) nextObj;
            // The array is filtered in place; an emptied array removes the "Next" key so no empty
            // chain is left behind.
            removeMatchingDests(nextArray, pg);
            if(nextArray.size() == 0){
                goToDest.remove("Next");
                return null;
            }
        }
        return nextObj;
    }

    /**
     * Walks backwards so that removing or replacing element i never shifts elements not yet
     * visited. Nested arrays are filtered recursively and dropped once they are empty.
     */
    public static void removeMatchingDests(PdfArray actionArray, PdfDictionary pg) throws PDFException{
        for(int i = actionArray.size() - 1; i >= 0; i--){
            PdfObject obj = actionArray.get(i);
            if(obj instanceof PdfArray){
                PdfArray nextArray = (PdfArray)obj;
                removeMatchingDests(nextArray, pg);
                if(nextArray.size() == 0){
                    actionArray.remove(i);
                }
            } else if(obj instanceof PdfDictionary){
                PdfDictionary nextDict = (PdfDictionary) obj;
                // Each dictionary's own "Next" is filtered first, whether or not it matches. A
                // match is then replaced in its slot by that filtered successor, or removed when
                // it has none.
                PdfObject actionObj = filterNextAction(nextDict, pg);
                if(findDestArray(nextDict, pg) == null){
                    continue;
                }
                if (actionObj != null) {
                    actionArray.set(i, actionObj);
                } else {
                    actionArray.remove(i);
                }
            }
        }        
    }

    /**
     * goToDest's own chain is cleaned first. If goToDest targets pg, doc's attributeName entry is
     * then pointed at goToDest's remaining "Next", or removed, which splices goToDest out of the
     * chain.
     */
    public static void updateNextAction(PdfDictionary doc, String attributeName, PdfDictionary goToDest, PdfDictionary pg) throws PDFException{
        PdfObject actionObj = filterNextAction(goToDest, pg);
        if (findDestArray(goToDest, pg) == null){
            return;
        }
        if (actionObj != null) {
            doc.put(attributeName, actionObj);
        } else {
            doc.remove(attributeName);
        }
    }
}
