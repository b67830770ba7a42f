package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;

/** A form of a recognized word: as written, or its dictionary form. */
public final class MocrWordVariant implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum WordVariantType {
		ORIGINAL,
		PRIMARY_FORM
	}

	private final WordVariantType _type;
	private final String _word;

	/**
	 * Both values are stored as given, with no null check.
	 */
	public MocrWordVariant(WordVariantType type, String word) {
		_type = type;
		_word = word;
	}

	public WordVariantType getWordVariantType() {
		return _type;
	}

	public String getWord() {
		return _word;
	}
}
