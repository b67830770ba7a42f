/*
 * A text block as a list of lines. The constructor copies the collection, and the getter returns
 * the internal list.
 */
package com.mitavik.mobile.ocr4.layout;

import java.util.ArrayList;
import java.util.Collection;

public final class MocrTextBlock {
	private final ArrayList<MocrTextLine> _lines;

	public MocrTextBlock(Collection<MocrTextLine> lines) {
		_lines = new ArrayList<>(lines);
	}

	public Collection<MocrTextLine> getTextLines() {
		return _lines;
	}
}
