/*
 * A translated segment keeps its own four-vertex quadrangle, copied from the caller's points, and
 * its translation. The text and background colours stay 0 until setColors is called.
 */
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Point;

/** A translated piece of a text area, with its place and colours (BGR). */
public final class MocrTranslationSegment {
	private final Point[] _quadrangle = new Point[4];
	private final String _translation;
	private int _textColor;
	private int _backgroundColor;

	public MocrTranslationSegment(Point[] quadrangle, String translation) {
		// Needs at least four points, and each is copied. A shorter array throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < 4; i++) {
			_quadrangle[i] = new Point(quadrangle[i]);
		}
		_translation = translation;
	}

	public Point getQuadrangleVertex(int index) {
		return _quadrangle[index];
	}

	/**
	 * Replaces the vertex rather than changing the old Point.
	 */
	public void setQuadrangleVertex(int index, int x, int y) {
		_quadrangle[index] = new Point(x, y);
	}

	public String getTranslation() {
		return _translation;
	}

	public void setColors(int textColor, int backgroundColor) {
		_textColor = textColor;
		_backgroundColor = backgroundColor;
	}

	public int getTextColor() {
		return _textColor;
	}

	public int getBackgroundColor() {
		return _backgroundColor;
	}
}
