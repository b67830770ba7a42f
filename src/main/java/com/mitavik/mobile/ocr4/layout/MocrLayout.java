/*
 * Recognized text as a list of blocks, copied from the given collection. The getter returns the
 * internal list.
 */
package com.mitavik.mobile.ocr4.layout;

import com.mitavik.mobile.ocr4.NativeObject;

import java.util.ArrayList;
import java.util.Collection;

/** Recognized text, in blocks of lines. */
public final class MocrLayout extends NativeObject {
	private final ArrayList<MocrTextBlock> _blocks;

	public MocrLayout(Collection<MocrTextBlock> blocks) {
		_blocks = new ArrayList<>(blocks);
	}

	public Collection<MocrTextBlock> getTextBlocks() {
		return _blocks;
	}
}
