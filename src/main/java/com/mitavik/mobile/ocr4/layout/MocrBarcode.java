package com.mitavik.mobile.ocr4.layout;

/** A recognized barcode: its type and its text. */
public final class MocrBarcode {
	private final String _type;
	private final String _text;

	/**
	 * Both values are stored as given, null included.
	 */
	public MocrBarcode(String type, String text) {
		_type = type;
		_text = text;
	}

	public String getType() {
		return _type;
	}

	public String getText() {
		return _text;
	}
}
