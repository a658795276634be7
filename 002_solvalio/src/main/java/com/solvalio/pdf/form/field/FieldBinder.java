/*
 * Binds a tree of BindingResult field nodes to a DataNode data tree. bind picks the top-level
 * container named like the data root, binds the two, and walks the field children depth first.
 * Each bindable field that is not global is matched by its explicit ref, then among the direct
 * data children, then by a depth-first search of all descendants. A matched container recurses
 * into its matched data node, and fields without a binding pass the current data node down
 * unchanged. resolveNode and findChildNode map form field names, with [n] indexes and # type
 * prefixes, back to field nodes.
 */
package com.solvalio.pdf.form.field;

import com.solvalio.util.DebugLog;
import com.solvalio.xml.XmlElement;

import java.util.Vector;

public class FieldBinder {
	public BindingResult rootNode;

	public DataNode dataRoot;

	public FieldBinder (XmlElement rootField, DataNode root) {
		this.rootNode = new BindingResult (null, rootField, true);
		this.dataRoot = root;
	}

	public void bind () {
		BindingResult fieldNode = findBindTarget (dataRoot.getName ());
		fieldNode.bind(dataRoot);

		bindChildren (fieldNode, dataRoot);
	}

	/**
	 * Looks for a container named exactly like the data root and otherwise takes the first child,
	 * so rootNode needs at least one child or get(0) throws.
	 */
	private BindingResult findBindTarget (String rootName) {
		Vector<BindingResult> rootChildren = rootNode.getChildren();
		for (int i = 0; i < rootChildren.size (); ++i) {
			BindingResult br = rootChildren.get (i);
			if (br.isContainer () && rootName.equals (br.getName())) {
				return br;
			}
		}

		return rootChildren.get (0);
	}

	private void bindChildren (BindingResult fieldNode, DataNode dataNode) {
		for (int i = 0; i < fieldNode.getChildren().size (); ++i) {
			bindNode (fieldNode.getChildren().get (i), dataNode);
		}
	}

	private boolean isAmbiguous (BindingResult fieldNode) {
	    // Any maximum other than exactly 1 counts as repeating.
	    if ( fieldNode.getMaxOccurrences ( fieldNode.getFieldElement () ) != 1 ) {
	        return true;
	    }
	    
	    return false;
	}
	
	private void bindNode (BindingResult fieldNode, DataNode dataNode) {
		// Global fields and fields without a data binding consume no data; when they are not
		// leaves, their children are bound against the same data node.
		if ( fieldNode.hasDataBinding () && !fieldNode.isGlobal ()) {
			DataNode match = findMatch (fieldNode, dataNode);
			if (match != null) {
				fieldNode.bind(match);

				if (fieldNode.isContainer ()) {
					bindChildren (fieldNode, match);
				}
			} else {
				DebugLog.log("NO MATCH - " + fieldNode.getPath ()); //$NON-NLS-1$
			}
		} else if (!fieldNode.isLeaf ()) {
			bindChildren (fieldNode, dataNode);
		}
	}

	/**
	 * Tries the strategies from most to least specific and stops at the first non-null result.
	 */
	private DataNode findMatch (BindingResult fieldNode, DataNode dataNode) {
		DataNode match = null;

		match = findIndexedMatch (fieldNode, dataNode);
		if (match != null) {
			return match;
		}

		match = findBestMatch (fieldNode, dataNode);
		if (match != null) {
			return match;
		}

		match = findDeepMatch (fieldNode, dataNode);
		if (match != null) {
			return match;
		}

		return null;
	}

	private DataNode findIndexedMatch (BindingResult fieldNode, DataNode dataNode) {
		String refAttr = fieldNode.getBindRef();

		if (refAttr != null) {
			// A ref starting with $record resolves from the data root instead of the current data
			// node.
			if (refAttr.startsWith ("$record")) { //$NON-NLS-1$
				dataNode = dataRoot;
			}
			Vector<DataNode> nodes = fieldNode.resolveRef (refAttr, dataNode);

			// Makes one findChild call with true for each resolved data node, indexes 0 to size-1,
			// on the grandparent when matchName is set and on the parent otherwise; the results
			// are discarded.
			for (int i = 0; i < nodes.size (); ++i) {
				if (fieldNode.getMatchName() != null) {
					fieldNode.getParent().getParent().findChild (fieldNode.getParent().getName (), i, true);
				} else {
					fieldNode.getParent().findChild (fieldNode.getName (), i, true);
				}
			}

			// Find target in path
			int index = 0; 
			if (fieldNode.getMatchName() != null) {
				index = fieldNode.getParent().getIndex();
			} else {
				index = fieldNode.getIndex();
			}

			// With three resolved nodes, index 2 returns nodes[2], index 5 falls back to nodes[0],
			// and no nodes gives null.
			if (index < nodes.size ()) {
				return nodes.get (index);
			} else if (nodes.size () > 0){
				return nodes.get (0);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	private DataNode findBestMatch (BindingResult fieldNode, DataNode dataNode) {
	    DataNode match = null;
		int count = 0;

		Vector<DataNode> srcChildren = dataNode.getChildren ();
		for (int i = 0; i < srcChildren.size(); ++i) {
			DataNode src = srcChildren.get (i);

			// The first match is returned, and later matches only add instances. With three
			// matching children and an instance count of 1, count 2 exceeds it and calls
			// addInstance, and count 3 calls it again if the count is still below 3.
			if (matchesNode (fieldNode, src)) {
				// Count the matching nodes
				count ++;

				if (match == null) {
				    // The first match is the one returned
					match = src;
				} else if (isAmbiguous(fieldNode)
						&& count > fieldNode.getParent().getInstanceCount(fieldNode.getFieldElement())) {
				    fieldNode.getParent().addInstance(fieldNode.getName(), fieldNode.getFieldElement());
				} else if (fieldNode.getParent().isTransparent() && isAmbiguous(fieldNode.getParent())
						&& count > fieldNode.getParent().getParent().getInstanceCount(fieldNode.getParent().getFieldElement())) {
				    fieldNode.getParent().getParent().addInstance(fieldNode.getParent().getName(), fieldNode.getParent().getFieldElement());
				}
			}
		}

		return match;
	}

	private DataNode findDeepMatch (BindingResult fieldNode, DataNode dataNode) {
		DataNode result = null;

		Vector<DataNode> srcChildren = dataNode.getChildren ();
		for (int i = 0; i < srcChildren.size(); ++i) {
			DataNode src = srcChildren.get (i);

			// Checks each child before descending into it, so a shallower match earlier in order
			// wins over a deeper one.
			if (matchesNode (fieldNode, src)) {
				return src;
			}

			result = findDeepMatch (fieldNode, src);
			if (result != null) {
				return result;
			}
		}

		return null;
	}

	/**
	 * Determines whether the target field node should be bound with the source node
	 */
	private boolean matchesNode (BindingResult fieldNode, DataNode srcNode) {
		// Names are compared case-sensitively here, while DataNode.findChild ignores case.
		if (!srcNode.getName ().equals (fieldNode.getName())) {
			return false;
		}

		boolean expectsChildren = fieldNode.isContainer ();
		boolean hasChildren = srcNode.hasChildren ();

		// A container needs a data node with children and a leaf needs one without, so elements of
		// the same name but a different shape are skipped.
		if ( expectsChildren && !hasChildren || !expectsChildren && hasChildren) {
			return false;
		}

		// If this is a repeat, we allow matching it to a previously used node
		if (fieldNode.isRepeat ()) {
			return true;
		} else {
		    return !srcNode.getMatched();
		}
	}

	/**
	 * Resolves the parent chain from the top down. A field whose name ends in a backslash maps to
	 * its parent's node, and its children are looked up under qualified names.
	 */
	public BindingResult resolveNode (AbstractFormField field) {
		if (field.getParent () == null){
			return findChildNode(rootNode, field.getFieldName ());
		} else {
			BindingResult parentBR = resolveNode (field.getParent ());

			if (parentBR != null) {
				if (field.getFieldName().endsWith ("\\")) { //$NON-NLS-1$
					return parentBR;
				} else {
					return findChildNode (parentBR, qualifyName (field.getParent(), field.getFieldName()));
				}
			} else {
				return null;
			}
		}
	}

	private String qualifyName (AbstractFormField parent, String name) {
		if (parent != null && parent.getFieldName().endsWith ("\\")) {
			// A parent named a\ and a child named b give a.b; a grandparent named x\ above that
			// gives x.a.b.
			return qualifyName (parent.getParent(), parent.getFieldName ().replace ('\\', '.') + name);
		}

		return name;
	}

	public BindingResult findNode (String name) {
		return findChildNode (rootNode, name);
	}

	public BindingResult findChildNode (BindingResult parent, String field) {
		// For item[2], index is 2 and the name becomes item. A non-numeric index such as item[x]
		// returns null, and a name left empty such as [3] also returns null.
		int start = field.indexOf ('[');
		int end = field.indexOf (']');

		int index = 0;
		if (start != -1 && end != -1 && end > start) {
			try {
				index = Integer.parseInt (field.substring (start + 1, end));
			} catch (Throwable t) {
				return null;
			}

			field = field.substring (0, start);
		}

		if (field.length () > 0) {
			// A leading # searches by type rather than by name, so #subform[1] asks for the second
			// child of type subform.
			if (field.charAt (0) == '#') {
				return parent.findChildByType (field.substring (1), index, false);
			} else {
				return parent.findChild (field, index, false);
			}
		} else {
			return null;
		}
	}

}
