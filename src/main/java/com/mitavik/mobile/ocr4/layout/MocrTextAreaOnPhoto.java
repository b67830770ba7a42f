package com.mitavik.mobile.ocr4.layout;

import android.graphics.Point;

import com.mitavik.mobile.ocr4.FrameMerger;

import java.util.ArrayList;
import java.util.Collection;

/** A text area found on a photo: its quadrangle, text and lines, and for data capture its field. */
public final class MocrTextAreaOnPhoto {
	/**
	 * Always exactly four vertices, each a Point owned by this object.
	 */
	private final Point[] _quadrangle = new Point[4];
	private final String _text;
	private final ArrayList<MocrTextLine> _lines;
	private final FrameMerger.DataCaptureFieldTag _fieldTag;
	private final ArrayList<MocrTextAreaOnPhoto> _components;
	/**
	 * Starts empty and is not set by the constructor. Segments are added through the list that
	 * getTranslationSegments returns.
	 */
	private final ArrayList<MocrTranslationSegment> _segments = new ArrayList<>();

	public MocrTextAreaOnPhoto(Point[] quadrangle, String text, Collection<MocrTextLine> lines,
							   FrameMerger.DataCaptureFieldTag fieldTag, Collection<MocrTextAreaOnPhoto> components) {
		// Reads indices 0 to 3 only: a shorter array throws, and extra points are ignored. Each
		// Point is copied, so moving the caller's points later does not move this area.
		for (int i = 0; i < 4; i++) {
			_quadrangle[i] = new Point(quadrangle[i]);
		}
		_text = text;
		_lines = new ArrayList<>(lines);
		_fieldTag = fieldTag;
		_components = new ArrayList<>(components);
	}

	/**
	 * Returns the stored Point, not a copy. An index outside 0 to 3 throws.
	 */
	public Point getQuadrangleVertex(int index) {
		return _quadrangle[index];
	}

	/**
	 * Stores a new Point, so a Point got earlier from getQuadrangleVertex keeps its old
	 * coordinates.
	 */
	public void setQuadrangleVertex(int index, int x, int y) {
		_quadrangle[index] = new Point(x, y);
	}

	public String getText() {
		return _text;
	}

	public Collection<MocrTextLine> getTextLines() {
		return _lines;
	}

	public FrameMerger.DataCaptureFieldTag getDataCaptureFieldTag() {
		return _fieldTag;
	}

	/**
	 * Returns the internal list of sub-areas, copied at construction.
	 */
	public Collection<MocrTextAreaOnPhoto> getComponents() {
		return _components;
	}

	public Collection<MocrTranslationSegment> getTranslationSegments() {
		return _segments;
	}
}
