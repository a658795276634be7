package com.solvalio.pdf.form.acroform;

import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.form.acroform.XFAData.FormNode;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Holds information for reconciling acroform data and field information with
 * XFA form data.
 */
public class FieldResolver {

	public FieldNode root;

	public FieldResolver(FormNode template) {
		root = new FieldNode(null, template, true);
	}

	/**
	 * If the data's top node finds no match under root at occurrence 0, the data is attached to
	 * the first template child named "subform" and its children are matched there. finish runs on
	 * root in both cases.
	 */
	public void apply(FormNode data) {
		if (!applyAt(root, data, 0)) {
			// Attempt to find the first subform
			FieldNode form = (FieldNode) root.getChildrenNamed("subform")
					.get(0);
			form.attach(data);
			applyChildren(form, data, new Hashtable());
		}
		root.finish(data);
	}

	private boolean applyAt(FieldNode node, FormNode data, int count) {

		FieldNode match = node.findMatch(data, count);
		// A fresh count table is used for each matched node, so occurrence indices count only
		// among siblings of one parent.
		Hashtable childCount = new Hashtable();
		if (match != null) {
			applyChildren(match, data, childCount);
			return true;
		} else {
			LicenseValidator.debugLog("NO MATCH - " + data.getName());
			return false;
		}
	}

	private void applyChildren(FieldNode matched, FormNode data,
			Hashtable childCount) {

		for (int i = 0; i < data.getChildCount(); ++i) {
			FormNode child = data.getChild(i);
			// Occurrence counts siblings sharing a name, starting at 0. For example, children A,
			// B, A get 0, 0, 1, so repeated data nodes pair with repeated template nodes in order.
			Integer occurance = (Integer) childCount.get(child.getName());
			if (occurance == null) {
				occurance = new Integer(0);
			} else {
				occurance = new Integer(occurance.intValue() + 1);
			}
			childCount.put(child.getName(), occurance);
			applyAt(matched, data.getChild(i), occurance.intValue());

		}

	}

	/**
	 * Find a field using a path. The path represents the fully qualified name.
	 * Each segment of the name can be specified using an index in square
	 * brackets if necessary. For instance, the name of the second PageOne
	 * field may be specified as PageOne[1]
	 */
	public FieldNode findField(String name) {
		FieldNode node = root;

		StringTokenizer st = new StringTokenizer(name, ".");
		// The walk stops at the first segment that doesn't resolve, and null is returned.
		while (st.hasMoreTokens() && node != null) {

			String nodeName = st.nextToken();
			int idx = 0;
			int s = nodeName.indexOf('[');
			int e = nodeName.indexOf(']');
			// An index is taken only when both brackets are present and ']' follows '['. Otherwise
			// the whole segment is the name and the index is 0. An index that doesn't parse
			// returns null.
			if (s != -1 && e != -1 && e > s) {
				try {
					idx = Integer.parseInt(nodeName.substring(s + 1, e));
				} catch (Throwable t) {
					return null;
				}
				nodeName = nodeName.substring(0, s);
			}

			// A leading '#' looks up a subform by the rest of the segment.
			if (nodeName.charAt(0) == '#') {
				node = node.getSubform(nodeName.substring(1), idx, false);
			} else {
				node = node.getChildNode(nodeName, idx, false);
			}

		}

		if (node == null) {
			LicenseValidator.debugLog("NO MATCH - Acroform - " + name);
		}

		return node;
	}
}
