/*
 * A character is mutable apart from its attributes, which no method in the class sets. Because the
 * rectangle is transient, writeObject and readObject save and restore it by hand as four ints.
 * clone copies the rectangle so that clones never share it.
 */
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** One recognized character, with its box and colours (BGR). */
public final class MocrCharacter implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private char _unicode;
	/**
	 * Starts as an empty Rect so getRect is non-null on a new object. Deserialization does not run
	 * field initializers, which is why readObject must rebuild it.
	 */
	private transient Rect _rect = new Rect();
	private int _color;
	private int _bgColor;
	private int _attributes;

	public MocrCharacter() {
	}

	public void setRect(int left, int top, int right, int bottom) {
		// Replaces the Rect instead of changing it, so a Rect got earlier from getRect keeps its
		// old values.
		_rect = new Rect(left, top, right, bottom);
	}

	public void setUnicode(char unicode) {
		_unicode = unicode;
	}

	public void setColors(int color, int bgColor) {
		_color = color;
		_bgColor = bgColor;
	}

	public char getUnicode() {
		return _unicode;
	}

	/**
	 * Returns the stored Rect itself. Changing it changes this character.
	 */
	public Rect getRect() {
		return _rect;
	}

	public int getColor() {
		return _color;
	}

	public int getBgColor() {
		return _bgColor;
	}

	public int getAttributes() {
		return _attributes;
	}

	@Override
	public Object clone() {
		try {
			// super.clone copies the primitive fields. The Rect is then copied so that the two
			// objects do not share it.
			MocrCharacter clone = (MocrCharacter) super.clone();
			clone._rect = new Rect(_rect);
			return clone;
		} catch (CloneNotSupportedException e) {
			// This cannot be reached, since the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();
		// The order left, top, right, bottom must match readObject. Java evaluates constructor
		// arguments left to right, so the four readInt calls there read them back in this same
		// order.
		s.writeInt(_rect.left);
		s.writeInt(_rect.top);
		s.writeInt(_rect.right);
		s.writeInt(_rect.bottom);
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		_rect = new Rect(s.readInt(), s.readInt(), s.readInt(), s.readInt());
	}
}
