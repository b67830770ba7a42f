/*
 * A business-card field is a type, its text, its components and its lines. The constructor copies
 * both collections into new lists, while the getters return those internal lists directly.
 */
package com.mitavik.mobile.ocr4.layout;

import java.util.ArrayList;
import java.util.Collection;

/** A business-card field: its text, its lines (at least one), and its parts. */
public final class MocrBcrField {
	public enum FieldType {
		FullName,
		Company,
		Job,
		Mobile,
		Phone,
		Fax,
		Email,
		Web,
		Address,
		Text
	}

	private final FieldType _type;
	private final String _text;
	private final ArrayList<MocrBcrComponent> _components;
	private final ArrayList<MocrTextLine> _lines;

	public MocrBcrField(FieldType type, String text, Collection<MocrBcrComponent> components, Collection<MocrTextLine> lines) {
		_type = type;
		_text = text;
		// A copy, so later changes to the caller's collection do not affect the field. A null
		// collection throws here.
		_components = new ArrayList<>(components);
		_lines = new ArrayList<>(lines);
	}

	public FieldType getType() {
		return _type;
	}

	public String getText() {
		return _text;
	}

	public Collection<MocrBcrComponent> getComponents() {
		return _components;
	}

	/**
	 * The code does not check that the list is non-empty.
	 */
	public Collection<MocrTextLine> getTextLines() {
		return _lines;
	}
}
