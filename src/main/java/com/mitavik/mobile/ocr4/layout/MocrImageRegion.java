package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collection;

/** The part of an image to work on, as rectangles. */
public final class MocrImageRegion {
	private final ArrayList<Rect> _rects;

	public MocrImageRegion(Collection<Rect> rects) {
		// Copies the list, not the Rect objects in it.
		_rects = new ArrayList<>(rects);
	}

	public Collection<Rect> getRects() {
		return _rects;
	}
}
