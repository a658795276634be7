/*
 * Package-visible holder tying a form node to a name and an index.
 */
package com.solvalio.pdf.form.acroform;

import com.solvalio.pdf.form.acroform.XFAData.FormNode;

public class NodeRef {

	FormNode node;
	String name;
	int index;
	
	public NodeRef(FormNode node, String name, int index) {
		this.node = node;
		this.name = name;
		this.index = index;		
	}	

}
