package com.mitavik.mobile.ocr4.layout;

import com.mitavik.mobile.ocr4.NativeObject;

import java.util.ArrayList;
import java.util.Collection;

/** The text areas found on one photo or frame. */
public final class MocrTextAreasOnPhoto extends NativeObject {
	private final ArrayList<MocrTextAreaOnPhoto> _areas;

	public MocrTextAreasOnPhoto(Collection<MocrTextAreaOnPhoto> areas) {
		_areas = new ArrayList<>(areas);
	}

	public Collection<MocrTextAreaOnPhoto> getTextAreas() {
		return _areas;
	}

	/** Maps every vertex p to p * numerator / denominator + (dx, dy). */
	public void scaleTextAreas(int numerator, int denominator, int dx, int dy) {
		getRecognitionContext().scaleTextAreas(this, numerator, denominator, dx, dy);
	}

	/** The same for the same texts in the same places. */
	@Override
	public int hashCode() {
		int hash = 1;
		for (MocrTextAreaOnPhoto area : _areas) {
			// A null text adds 0, so such areas differ only by their vertices.
			hash = 31 * hash + (area.getText() != null ? area.getText().hashCode() : 0);
			for (int i = 0; i < 4; i++) {
				// Order counts: the same areas in another order give a different hash.
				hash = 31 * hash + area.getQuadrangleVertex(i).hashCode();
			}
		}
		return hash;
	}
}
