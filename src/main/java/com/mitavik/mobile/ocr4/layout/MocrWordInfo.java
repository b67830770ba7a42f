package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The variants of one word of a line; attribute bit 2 marks a word to skip. */
public final class MocrWordInfo implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private final int _attributes;
	private final ArrayList<MocrWordVariant> _variants;

	public MocrWordInfo(int attributes, List<MocrWordVariant> variants) {
		_attributes = attributes;
		_variants = new ArrayList<>(variants);
	}

	public int getAttributes() {
		return _attributes;
	}

	public Iterable<MocrWordVariant> getWordVariants() {
		return _variants;
	}

	@Override
	public Object clone() {
		// Copies the variant list but shares the variants, which have only final fields and no
		// setters.
		return new MocrWordInfo(_attributes, _variants);
	}
}
