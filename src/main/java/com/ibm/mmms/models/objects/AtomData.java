package com.ibm.mmms.models.objects;

import java.util.Vector;

/**
 * The rows and the elements of an atom export
 *    
 */
public class AtomData {
	
	private Vector<String> _values;
	private Vector<CDRElementObj> _elements;
	
	public AtomData(Vector<String> values, Vector<CDRElementObj> elements) {
		_values = values;
		_elements = elements;
	}

	public Vector<String> getValues() {
		return _values;
	}

	public Vector<CDRElementObj> getElements() {
		return _elements;
	}
}
