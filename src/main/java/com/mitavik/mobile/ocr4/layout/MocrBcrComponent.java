/*
 * A business-card component is a type, its text, and the text lines it came from. The constructor
 * copies the line collection, so later changes to the caller's collection do not reach this
 * object.
 */
package com.mitavik.mobile.ocr4.layout;

import java.util.ArrayList;
import java.util.Collection;

/** A part of a business-card field, such as the first name of the full name. */
public final class MocrBcrComponent {
	public enum ComponentType {
		FirstName,
		MiddleName,
		LastName,
		ExtraName,
		PhonePrefix,
		PhoneCountryCode,
		PhoneCode,
		PhoneBody,
		PhoneExtension,
		Title,
		Degree,
		ZipCode,
		Country,
		City,
		StreetAddress,
		Region,
		JobPosition,
		JobDepartment
	}

	private final ComponentType _type;
	private final String _text;
	private final ArrayList<MocrTextLine> _lines;

	public MocrBcrComponent(ComponentType type, String text, Collection<MocrTextLine> lines) {
		_type = type;
		_text = text;
		// A null collection throws a NullPointerException here.
		_lines = new ArrayList<>(lines);
	}

	public ComponentType getType() {
		return _type;
	}

	public String getText() {
		return _text;
	}

	/**
	 * Returns the internal list itself, so changes made through it change this component.
	 */
	public Collection<MocrTextLine> getTextLines() {
		return _lines;
	}
}
