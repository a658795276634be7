package com.solvalio.pdfViewer.resources;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.support.ActionUtil;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFString;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Maps page references to 1-based page numbers and destination names to page numbers, and holds
 * static helpers that merge destinations between documents and clear links to deleted pages.
 */
public class FormOptions {

	/**
	 * Keyed by the raw PDFReference taken from a Kids array, so only destinations that name their
	 * page by reference can be resolved.
	 */
	private Hashtable pageNumbers = new Hashtable();
	private Hashtable destsByName = new Hashtable();
	private Hashtable destsByTreeName = new Hashtable();
	private static final String DEST_KEY = "D";
	private static final String DESTS_KEY = "Dests";
	private static final String NAMES_KEY = "Names";
	private static final String KIDS_KEY = "Kids";
	private static final String OPEN_ACTION_KEY = "OpenAction";

	/*
	 * Destination fit types.
	 */
	public final static int FIT_XYZ = 0;
	public final static int FIT = 1;
	public final static int FIT_H = 2;
	public final static int FIT_V = 3;
	public final static int FIT_B = 4;
	public final static int FIT_BH = 5;
	public final static int FIT_BV = 6;

	public FormOptions(PdfDictionary documentRoot) throws PDFException {

		PdfDictionary pages = (PdfDictionary) documentRoot.lookup("Pages");
		if (pages != null)
			assignPageNumbers(pages, 1);

		// Page numbers must be assigned first because resolving any destination reads pageNumbers.
		// The Dests dictionary is loaded before the name tree, and name lookups check destsByName
		// first.
		loadDests(documentRoot);
		PdfDictionary names = (PdfDictionary) documentRoot.get(NAMES_KEY);
		if (names != null) {
			PdfDictionary dests = (PdfDictionary) names.get(DESTS_KEY);
			if (dests != null) {
				loadNameTree(dests);
			}
		}

	}

	/**
	 * Direct page dictionaries were never recorded, so they resolve to null.
	 */
	private Integer lookupPageNumber(PdfObject pageRef) {
		/*
		 * Destinations that reference a page directly can be looked up in the
		 * pageNumbers Hashtable.
		 */
		if (pageRef instanceof PDFReference)
			return (Integer) pageNumbers.get(pageRef);

		return null;
	}

	private void loadDests(PdfDictionary documentRoot) throws PDFException {
		PdfDictionary dests = (PdfDictionary) documentRoot.get(DESTS_KEY);
		if (dests != null) {
			Enumeration enumerator = dests.keys();
			while (enumerator.hasMoreElements()) {

				String name = (String) enumerator.nextElement();
				PdfObject obj = dests.get(name);
				Integer pageNum = resolveDestination(obj);
				if (pageNum != null)
					destsByName.put(name, pageNum);

			}
		}
	}

	/**
	 * The Names array alternates key and value. Entries whose destination does not resolve are
	 * dropped, and Kids are walked recursively.
	 */
	private void loadNameTree(PdfDictionary subtree) throws PDFException {
		PdfArray names = (PdfArray) subtree.get(NAMES_KEY);
		if (names != null) {
			for (int q = 0; q < names.size(); q += 2) {
				PDFString nameobj = (PDFString) names.get(q);
				Integer pageNum = resolveDestination(names.get(q + 1));
				if (nameobj != null && pageNum != null)
					destsByTreeName.put(nameobj.stringValue(), pageNum);
			}
		}

		PdfArray kids = (PdfArray) subtree.get(KIDS_KEY);
		if (kids != null) {
			for (int q = 0; q < kids.size(); q++) {
				loadNameTree((PdfDictionary) kids.get(q));
			}
		}
	}

	/**
	 * An array uses its first element as the page. A dictionary uses the first element of its D
	 * array. A string or name is looked up in the Dests dictionary before the name tree, so it
	 * only resolves against what has already been loaded. Anything else gives null.
	 */
	public Integer resolveDestination(PdfObject destinationObj)
			throws PDFException {

		if (destinationObj instanceof PdfArray) {
			PdfArray darray = (PdfArray) destinationObj;
			return lookupPageNumber(darray.getRaw(0));
		} else if (destinationObj instanceof PdfDictionary) {
			PdfDictionary dictionary = (PdfDictionary) destinationObj;
			PdfArray dest = (PdfArray) dictionary.get(DEST_KEY);
			if (dest != null)
				return lookupPageNumber(dest.getRaw(0));
		} else if (destinationObj instanceof PDFString
				|| destinationObj instanceof PdfName) {
			String name;
			if (destinationObj instanceof PDFString)
				name = ((PDFString) destinationObj).stringValue();
			else
				name = ((PdfName) destinationObj).getName();

			Integer pageno = (Integer) destsByName.get(name);

			if (pageno == null) {
				pageno = (Integer) destsByTreeName.get(name);
			}

			return pageno;
		}
		return null;
	}

	/**
	 * Returns the fit type followed by its parameters, with -1 meaning absent. For example, [page
	 * /XYZ 72 700 1.5] on a MediaBox with a top of 792 gives {0, 72, 92, 1.5}. Array sizes other
	 * than 2, 3 or 5 and unknown fit names give null.
	 */
	public double[] parseDestination(PdfArray darray) throws PDFException {

		int fitType = -1;
		int left = -1;
		int top = -1;
		double zoom = -1;
		int height = -1;

		PdfObject pdfObject = darray.get(0);

		// The page height is taken from the MediaBox's fourth number only when element 0 is a page
		// dictionary. Without it, top is not flipped.
		if (pdfObject != null && pdfObject instanceof PdfDictionary) {
			PdfDictionary page = (PdfDictionary) pdfObject;
			PdfObject mediaboxObj = page.get("MediaBox");
			if (mediaboxObj != null && mediaboxObj instanceof PdfArray) {
				PdfArray mediabox = (PdfArray) mediaboxObj;
				height = mediabox.get(3).intValue();
			}
		}

		if (darray.size() == 2) {
			// Fit or FitB
			pdfObject = darray.get(1);
			if (pdfObject == null || !(pdfObject instanceof PdfName))
				return null;

			PdfName formatName = (PdfName) pdfObject;
			if (formatName.getName().equals("Fit"))
				fitType = FIT;
			else if (formatName.getName().equals("FitB"))
				fitType = FIT_B;
			else
				return null;

		} else if (darray.size() == 3) {
			// FitH, FitV, FitBH or FitBV
			PdfNumber number = null;
			pdfObject = darray.get(2);
			if (pdfObject != null && pdfObject instanceof PdfNumber)
				number = (PdfNumber) pdfObject;

			pdfObject = darray.get(1);
			if (pdfObject == null || !(pdfObject instanceof PdfName))
				return null;

			PdfName formatName = (PdfName) pdfObject;
			if (formatName.getName().equals("FitH")) {
				fitType = FIT_H;
				if (number != null)
					top = number.intValue();
			} else if (formatName.getName().equals("FitV")) {
				fitType = FIT_V;
				if (number != null)
					left = number.intValue();
			} else if (formatName.getName().equals("FitBH")) {
				fitType = FIT_BH;
				if (number != null)
					top = number.intValue();
			} else if (formatName.getName().equals("FitBV")) {
				fitType = FIT_BV;
				if (number != null)
					left = number.intValue();
			}

		} else if (darray.size() == 5) {
			// XYZ
			pdfObject = darray.get(1);
			if (pdfObject == null || !(pdfObject instanceof PdfName))
				return null;

			PdfName formatName = (PdfName) pdfObject;
			if (formatName.getName().equals("XYZ"))
				fitType = FIT_XYZ;
			else
				return null;

			PdfObject scratchObject = null;

			pdfObject = darray.get(2);
			if (pdfObject != null && pdfObject instanceof PdfNumber) {
				scratchObject = (PdfNumber) pdfObject;
				left = ((PdfNumber) scratchObject).intValue();
			}

			pdfObject = darray.get(3);
			if (pdfObject != null && pdfObject instanceof PdfNumber) {
				scratchObject = (PdfNumber) pdfObject;
				top = ((PdfNumber) scratchObject).intValue();
			}

			pdfObject = darray.get(4);
			if (pdfObject != null && pdfObject instanceof PdfNumber) {
				scratchObject = (PdfNumber) pdfObject;
				zoom = ((PdfNumber) scratchObject).doubleValue();
			}

		}

		// convert to AWT coord system
		if (top > -1 && height > -1)
			top = height - top;

		// Each fit type returns only the parameters it defines, for example {FIT_H, top}.
		if (fitType == FIT || fitType == FIT_B) {
			return new double[] { fitType };
		} else if (fitType == FIT_H || fitType == FIT_BH) {
			return new double[] { fitType, top };
		} else if (fitType == FIT_V || fitType == FIT_BV) {
			return new double[] { fitType, left };
		} else if (fitType == FIT_XYZ) {
			return new double[] { fitType, left, top, zoom };
		}

		return null;

	}

	/**
	 * Numbers pages depth-first in Kids order and returns the next unused number. Non-reference
	 * kids are skipped and get no number.
	 */
	private int assignPageNumbers(PdfDictionary root, int startingPageNumber)
			throws PDFException {
		PdfArray kids = (PdfArray) root.lookup("Kids");
		for (int q = 0; q < kids.size(); q++) {
			PdfObject obj = kids.getRaw(q);
			if (obj instanceof PDFReference) {
				PDFReference ref = (PDFReference) obj;
				PdfDictionary rootgets = (PdfDictionary) ref.resolve();
				if (PageTree.getType(rootgets) == "Pages") {
					startingPageNumber = assignPageNumbers(
							rootgets, startingPageNumber);
				} else {
					pageNumbers.put(obj, new Integer(startingPageNumber));
					startingPageNumber++;
				}
			}
		}

		return startingPageNumber;
	}

	/*
	 * Take the dests in the source document, and add them to the target
	 * document. In the case of a name-collision with an existing dest, the
	 * imported dest will be renamed. The links from the source document will
	 * be changed to accommodate this.
	 */
	public static void mergeDestinations(PdfDictionary targetDocument,
			PdfDictionary sourceDocument, Hashtable pageMap)
			throws PDFException {
		// Maps original source names to the new names they were given in the target, for both the
		// Dests dictionary and the name tree.
		Hashtable pairs = new Hashtable();

		/*
		 * Old style dests are stored by name directly in the /Dests dictionary
		 * of the document root.
		 */
		PdfDictionary sourceDests = (PdfDictionary) sourceDocument
				.lookup("Dests");
		if (sourceDests != null) {
			PdfDictionary targetDests = (PdfDictionary) targetDocument
					.lookup("Dests");
			if (targetDests == null) {
				targetDests = new PdfDictionary();
				targetDocument.put("Dests", targetDests);
			}

			Enumeration names = sourceDests.keys();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				PdfObject dest = sourceDests.get(name);
				// Works on a copy so the source's own destination stays untouched while its page
				// references are remapped through pageMap.
				if (dest instanceof PdfArray) {
					dest = ((PdfArray) dest).copy();
					((PdfArray) dest).remapReferences(pageMap);
				} else if (dest instanceof PdfDictionary) {
					dest = ((PdfDictionary) dest).copy();
					((PdfDictionary) dest).remapReferences(pageMap);
				}

				/*
				 * If the target document contains a dest with the same name,
				 * then the dest needs to be renamed.
				 */
				if (targetDests.get(name) != null) {
					// For example, if "intro" and "intro_0" already exist, the destination is
					// stored as "intro_1".
					String newName = uniqueDestName(targetDests, name);
					pairs.put(name, newName);
					name = newName;
				}

				targetDests.put(name, dest);

			}
		}

		/*
		 * New style dests are stored in the /Dests name tree of the /Names
		 * dictionary. The source tree is merged into the target's tree.
		 */
		PdfDictionary sourceNames = (PdfDictionary) sourceDocument
				.lookup("Names");
		if (sourceNames != null) {
			PdfDictionary sourceNamesDests = (PdfDictionary) sourceNames
					.get("Dests");
			if (sourceNamesDests != null) {
				PdfDictionary collapsedSourceNames = (PdfDictionary) sourceNamesDests
						.copy();
				// The whole source tree is copied and remapped before it is merged into the target
				// tree.
				collapsedSourceNames.remapReferences(pageMap);

				PdfDictionary targetNames = (PdfDictionary) targetDocument
						.lookup("Names");
				if (targetNames == null) {
					targetNames = new PdfDictionary();
					targetDocument.put("Names", targetNames);
				}

				PdfDictionary targetDests = (PdfDictionary) targetNames
						.get("Dests");
				if (targetDests == null) {
					targetDests = new PdfDictionary();
					targetNames.put("Dests", targetDests);
				}

				// Renames made by the name-tree merge are added to the same table so links can be
				// rewritten together.
				pairs.putAll(com.solvalio.pdf.util.NameTreeUtil.merge(targetDests,
						collapsedSourceNames));
			}
		}

		// Links are rewritten in the source document's own objects, not in the target.
		if (pairs.size() > 0)
			renameDests(sourceDocument, pairs);
	}

	/*
	 * Appends a counter to 'name' until a name not used in targetDests is found.
	 */
	private static String uniqueDestName(PdfDictionary targetDests, String name)
			throws PDFException {
		// The suffix starts at _0 and increases until the name is unused.
		int conflictCount = 0;
		String newName = name + "_" + conflictCount;

		while (targetDests.get(newName) != null)
			newName = name + "_" + ++conflictCount;

		return newName;
	}

	/*
	 * After renaming dests from the source document, the links must be edited
	 * to match the new names.
	 */
	private static void renameDests(PdfDictionary sourceDocument,
			final Hashtable nameCollisions) throws PDFException {

		/*
		 * OpenAction possibly has a go to
		 */
		PdfObject openAction = sourceDocument.lookup(OPEN_ACTION_KEY);
		if (openAction != null && openAction instanceof PdfDictionary) {
			remapOutlineDests((PdfDictionary) openAction, nameCollisions);
		}

		/*
		 * Links need to be fixed on bookmarks.
		 */
		PdfDictionary outlines = (PdfDictionary) sourceDocument
				.lookup("Outlines");
		if (outlines != null)
			renameOutlineDests(outlines, nameCollisions);

		/*
		 * All annotation links need to be fixed.
		 */
		PageTree.visitPages((PdfDictionary) sourceDocument.lookup("Pages"),
				new PageTree.PageVisitor() {

					@Override
					public void visitPage(PdfDictionary pageDictionary)
							throws PDFException {
						PdfArray annots = (PdfArray) pageDictionary
								.get("Annots");
						if (annots != null)
							renameAnnotDests(annots, nameCollisions);

						// O and C are the page's open and close actions.
						PdfDictionary aa = (PdfDictionary) pageDictionary.get("AA");
						if (aa != null)
						{
							// page open and close actions
							remapOutlineDests((PdfDictionary) aa.lookup("O"), nameCollisions);
							remapOutlineDests((PdfDictionary) aa.lookup("C"), nameCollisions);
						}
					}
				});
	}

	/*
	 * Remaps the link destination and the actions of every annotation in the
	 * array.
	 */
	private static void renameAnnotDests(PdfArray annots, Hashtable nameCollisions)
			throws PDFException {

		for (int q = 0; q < annots.size(); q++) {
			PdfDictionary annot = (PdfDictionary) annots.get(q);

			// Only Link annotations carry a Dest entry. The cast assumes every annotation has a
			// Subtype.
			if (((PdfName) annot.get("Subtype")).nameEquals("Link"))
				remapDest(annot, "Dest", nameCollisions);

			remapOutlineDests((PdfDictionary) annot.get("A"), nameCollisions);

			PdfDictionary aa = (PdfDictionary) annot.get("AA");
			if (aa != null) {
				remapOutlineDests((PdfDictionary) aa.lookup("E"), nameCollisions);

				remapOutlineDests((PdfDictionary) aa.lookup("X"), nameCollisions);

				remapOutlineDests((PdfDictionary) aa.lookup("D"), nameCollisions);

				remapOutlineDests((PdfDictionary) aa.lookup("U"), nameCollisions);

				remapOutlineDests((PdfDictionary) aa.lookup("Fo"), nameCollisions);

				remapOutlineDests((PdfDictionary) aa.lookup("Bl"), nameCollisions);

			}
		}
	}

	/*
	 * outlineTree is a single node of the outline hierarchy. Remaps its dest
	 * and action, then recurses through its children.
	 */
	private static void renameOutlineDests(PdfDictionary outlineTree,
			Hashtable nameCollisions) throws PDFException {
		remapDest(outlineTree, "Dest", nameCollisions);

		remapOutlineDests((PdfDictionary) outlineTree.get("A"), nameCollisions);

		// Children are visited recursively and siblings iteratively through Next. A Next that is
		// neither null nor a dictionary aborts with an exception.
		PdfDictionary child = (PdfDictionary) outlineTree.lookup("First");
		while (child != null) {
			renameOutlineDests(child, nameCollisions);

			PdfObject next = child.lookup("Next");
			if (next == null || next instanceof PDFNull)
				child = null;
			else if (next instanceof PdfDictionary)
				child = (PdfDictionary) next;
			else
				throw new PDFException("Invalid bookmark tree.");
		}
	}

	/******************
	 * Neutralize Stuff
	 *****************/

	/*
	 * The neutralize code here is used when deleting pages. Links that point
	 * to the page being deleted are replaced with null.
	 */

	/**
	 * Neutralizes a dest entry if it points to a page that is not intact.
	 * 
	 * @param dict
	 *            is the dictionary that contains the dest.
	 * @param dname
	 *            is the dest name to look for in the dictionary.
	 * @param okPages
	 *            is the references to page dictionaries that are intact. If a
	 *            link goes to a deleted page, it will be neutralized.
	 */
	public static void neutralizeDest(PdfDictionary dict, String dname,
			Set okPages) throws PDFException {
		// Only array destinations are checked, by their first element. Named and dictionary
		// destinations are left alone. The entry is replaced with a null object rather than
		// removed.
		PdfObject dest = dict.get(dname);
		if (dest == null)
			return;

		if (dest instanceof PdfArray && ((PdfArray) dest).size() > 0)
			if (!okPages.contains(((PdfArray) dest).get(0)))
				dict.put(dname, new PDFNull());
	}

	/**
	 * Neutralizes GoTo actions, following the "Next" action chain.
	 */
	public static void neutralizeOutlineDests(PdfObject obj, Set okPages)
			throws PDFException {
		if (obj == null || !(obj instanceof PdfDictionary))
			return;

		PdfDictionary dict = (PdfDictionary) obj;

		// The cast assumes every action has an S entry.
		if (((PdfName) dict.get("S")).nameEquals("GoTo"))
			neutralizeDest(dict, "D", okPages);

		// Next may hold a single action or an array of actions. Both are followed.
		PdfObject next = dict.get("Next");
		if (next != null) {
			if (next instanceof PdfDictionary)
				neutralizeOutlineDests(next, okPages);
			else if (next instanceof PdfArray) {
				PdfArray nextA = (PdfArray) next;
				for (int i = 0; i < nextA.size(); i++) {
					PdfDictionary dest = (PdfDictionary) nextA.get(i);
					neutralizeOutlineDests(dest, okPages);
				}
			}
		}

	}

	/*
	 * Rename one dest if its name was remapped.
	 */
	private static void remapDest(PdfDictionary dict, String dname,
			Hashtable newNames) throws PDFException {
		PdfObject destname = dict.get(dname);
		if (destname == null)
			return;

		// only named dests can be renamed
		if (destname instanceof PDFString || destname instanceof PdfName) {
			String reldest;
			if (destname instanceof PDFString)
				reldest = ((PDFString) destname).stringValue();
			else
				reldest = ((PdfName) destname).getName();

			if (newNames.get(reldest) != null)
				dict.put(dname,
						new PDFString((String) newNames.get(reldest)));
		}

	}

	/*
	 * Recursively hit all chained actions with a rename dest call.
	 */
	private static void remapOutlineDests(PdfDictionary outlineAction,
			Hashtable newNames) throws PDFException {
		if (outlineAction == null)
			return;

		/*
		 * Only go-to actions carry a dest.
		 */
		if (((PdfName) outlineAction.get("S")).nameEquals("GoTo"))
			remapDest(outlineAction, "D", newNames);

		PdfObject next = outlineAction.get("Next");
		if (next != null) {
			if (next instanceof PdfDictionary)
				remapOutlineDests((PdfDictionary) next, newNames);
			else if (next instanceof PdfArray) {
				PdfArray nextArray = (PdfArray) next;
				for (int i = 0; i < nextArray.size(); i++) {
					PdfDictionary nextDict = (PdfDictionary) nextArray.get(i);
					remapOutlineDests(nextDict, newNames);
				}
			}
		}

	}

	/*
	 * Removes or neutralizes links to 'page' when the page is deleted.
	 */
	public void removePageDests(PdfDictionary root, final PdfDictionary page,
			PdfDictionary pages, int pageIndex) throws PDFException {

		/*
		 * Fix the OpenAction
		 */
		PdfObject openAction = root.lookup(OPEN_ACTION_KEY);
		// A direct array OpenAction is dropped when its first element is the deleted page.
		if (openAction instanceof PdfArray) {
			if (((PdfArray) openAction).get(0) == page)
				root.remove(OPEN_ACTION_KEY);
		}
		if (openAction instanceof PdfDictionary) {
			ActionUtil.updateNextAction(root, OPEN_ACTION_KEY,
					(PdfDictionary) openAction, page);
		}
		/*
		 * fix the name tree for the Dests
		 */
		PdfDictionary sourceNames = (PdfDictionary) root.get(NAMES_KEY);
		if (sourceNames != null) {
			PdfDictionary dests = (PdfDictionary) sourceNames.get(DESTS_KEY);
			if (dests != null)
				removeDestsTo(dests, page);
		}

		/*
		 * A set to hold the final good destinations after the page is removed.
		 */
		final HashSet okPages = new HashSet();

		/*
		 * Collect all pages, then drop the page being removed.
		 */
		PageTree.visitPages(pages, new PageTree.PageVisitor() {
			@Override
			public void visitPage(PdfDictionary pageDictionary)
					throws PDFException {
				// Collects every page, including the one being deleted, which is removed from the
				// set afterwards.
				okPages.add(pageDictionary.getIdentity());
			}
		});

		okPages.remove(page.getIdentity());

		/*
		 * now that we have the set of good destinations we can go through every
		 * page and neutralize links.
		 */
		PageTree.visitPages(pages, new PageTree.PageVisitor() {
			@Override
			public void visitPage(PdfDictionary pageDictionary)
					throws PDFException {
				PdfObject pageAnnots = pageDictionary.lookup("Annots");

				if (pageAnnots != null && pageAnnots instanceof PdfArray) {
					PdfArray annots = (PdfArray) pageAnnots;

					for (int q = 0; q < annots.size(); q++) {
						PdfDictionary annot = (PdfDictionary) annots.get(q);

						if (((PdfName) annot.get("Subtype")).nameEquals("Link"))
							neutralizeDest(annot, "Dest", okPages);

						neutralizeOutlineDests(annot.get("A"), okPages);

						PdfDictionary aa = (PdfDictionary) annot.get("AA");
						if (aa != null) {
							neutralizeOutlineDests(aa.lookup("E"), okPages);

							neutralizeOutlineDests(aa.lookup("X"), okPages);

							neutralizeOutlineDests(aa.lookup("D"), okPages);

							neutralizeOutlineDests(aa.lookup("U"), okPages);

							neutralizeOutlineDests(aa.lookup("Fo"), okPages);

							neutralizeOutlineDests(aa.lookup("Bl"), okPages);

						}
					}
				}
			}
		});

	}

	/*
	 * Removes entries of the dests name tree that point to 'page'.
	 */
	private void removeDestsTo(PdfDictionary subtree, PdfDictionary page)
			throws PDFException {
		PdfArray darray = (PdfArray) subtree.get(NAMES_KEY);
		if (darray != null) {

			// q only advances when the pair is kept. Removing at q twice deletes the key and its
			// value. For example, [a, d1, b, d2] with d1 on the page becomes [b, d2] and q stays
			// 0.
			for (int q = 0; q < darray.size();) {

				PdfObject dest = null;

				PdfObject obj = darray.get(q + 1);
				if (obj instanceof PdfArray) {
					PdfArray dpair = (PdfArray) obj;
					dest = dpair.get(0);
				} else if (obj instanceof PdfDictionary) {
					PdfDictionary annot = (PdfDictionary) obj;
					PdfArray annotDest = (PdfArray) annot.get("D");
					if (annotDest != null) {
						dest = annotDest.get(0);
					}
				}

				// Uses an identity comparison, so the destination must hold the same page object
				// that was passed in.
				if (dest == page) {
					darray.remove(q);
					darray.remove(q);
				} else
					q += 2;

			}
		}

		PdfArray kids = (PdfArray) subtree.get(KIDS_KEY);
		if (kids != null) {
			for (int q = 0; q < kids.size(); q++) {
				removeDestsTo((PdfDictionary) kids.get(q), page);
			}
		}

	}
}
