/*
 * A business card as the list of its fields, copied from the collection given to the constructor.
 */
package com.mitavik.mobile.ocr4.layout;

import com.mitavik.mobile.ocr4.NativeObject;

import java.util.ArrayList;
import java.util.Collection;

public final class MocrBusinessCard extends NativeObject {
	private final ArrayList<MocrBcrField> _fields;

	public MocrBusinessCard(Collection<MocrBcrField> fields) {
		_fields = new ArrayList<>(fields);
	}

	/**
	 * Returns the internal list, not a copy.
	 */
	public Collection<MocrBcrField> getBcrFields() {
		return _fields;
	}
}
