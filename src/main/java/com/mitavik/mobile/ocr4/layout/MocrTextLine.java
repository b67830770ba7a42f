/*
 * Holds one recognized text line: its characters, per-word info, bounding rectangle and baseline,
 * filled in by package code through the add and set methods. The text is built lazily from the
 * characters and cached until another character is added. clone makes a deep copy by cloning each
 * character and word info. Custom serialization writes the two lists and then the rectangle as
 * four ints plus the baseline, and leaves the text cache out.
 */
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public final class MocrTextLine implements Cloneable, Serializable {
	private static final long serialVersionUID = 2L;
	
	private ArrayList<MocrCharacter> _characters;
	private ArrayList<MocrWordInfo> _wordsInfo;
	private Rect _rect;
	/**
	 * Cached text; null means getText must rebuild it, which addCharacter forces and
	 * deserialization leaves in place.
	 */
	private String _text;
	private int _baseLine;
	
	MocrTextLine() {
		_text = null;
		_characters = new ArrayList<MocrCharacter>();
		_wordsInfo = new ArrayList<MocrWordInfo>();
		_rect = new Rect();
		_baseLine = 0;
	}
	
	public Collection<MocrCharacter> getCharacters() {
		return _characters;
	}

	public Collection<MocrWordInfo> getWordsInfo() {
		return _wordsInfo;
	}

	public Rect getRect() {
		return _rect;
	}
	
	/**
	 * Appends each character's Unicode value in list order on first call, e.g. characters 'a' and
	 * 'b' give "ab", then returns the cache until addCharacter clears it.
	 */
	public String getText() {
		if (_text == null) {
			StringBuilder stringBuilder = new StringBuilder();
			for (MocrCharacter character : _characters) {
				stringBuilder.append(character.getUnicode());
			}
			_text = stringBuilder.toString();
		}
		return _text;
	}
	
	void addCharacter(MocrCharacter character) {
		_characters.add(character);
		_text = null;
	}
	
	void addWordInfo(MocrWordInfo wordInfo) {
		_wordsInfo.add(wordInfo);
	}
	
	void setRect(Rect rect) {
		_rect = rect;
	}
	
	void setRect(int left, int top, int right, int bottom) {
		_rect = new Rect(left, top, right, bottom);
	}
	
	void setBaseLine(int baseLine) {
		_baseLine = baseLine;
	}
	
	@Override
	public String toString() {
		// With no word info only the text is returned; otherwise a header is followed by one line
		// per word, listing original forms first and then the other variants tagged by type.
		if (_wordsInfo.isEmpty()) {
			return getText();
		}
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Text: ").append(getText()).append('\n');
		stringBuilder.append("Words info:\n");
		for (MocrWordInfo wordInfo : _wordsInfo) {
			// Words with attribute bit 2 set are skipped
			if ((wordInfo.getAttributes() & 2) != 0) {
				continue;
			}
			for (MocrWordVariant wordVariant : wordInfo.getWordVariants()) {
				if (wordVariant.getWordVariantType() == MocrWordVariant.WordVariantType.ORIGINAL) {
					stringBuilder.append(' ').append(wordVariant.getWord());
				}
			}
			for (MocrWordVariant wordVariant : wordInfo.getWordVariants()) {
				if (wordVariant.getWordVariantType() != MocrWordVariant.WordVariantType.ORIGINAL) {
					String type = null;
					if (wordVariant.getWordVariantType() == MocrWordVariant.WordVariantType.PRIMARY_FORM) {
						type = "PF";
					}
					stringBuilder.append(' ').append(type).append(':').append(wordVariant.getWord());
				}
			}
			stringBuilder.append('\n');
		}
		return stringBuilder.toString();
	}
	
	@Override
	public Object clone() {
		// The new instance starts with empty lists and no cached text, and addCharacter keeps it
		// that way, so the copy rebuilds its text from the cloned characters.
		MocrTextLine clone = new MocrTextLine();
		clone._characters.ensureCapacity(_characters.size());
		for (MocrCharacter character : _characters) {
			clone.addCharacter((MocrCharacter)character.clone());
		}
		clone._wordsInfo.ensureCapacity(_wordsInfo.size());
		for (MocrWordInfo wordInfo : _wordsInfo) {
			clone.addWordInfo((MocrWordInfo)wordInfo.clone());
		}
		// A new Rect, so later edits to one line's rectangle do not affect the other.
		clone._rect = new Rect(_rect);
		clone._baseLine = _baseLine;
		return clone;
	}
	
	/**
	 * readObject must read in exactly this order: characters, word info, left, top, right, bottom,
	 * baseline.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		s.writeObject(this._characters);
		s.writeObject(this._wordsInfo);
		s.writeInt(this._rect.left);
		s.writeInt(this._rect.top);
		s.writeInt(this._rect.right);
		s.writeInt(this._rect.bottom);
		s.writeInt(this._baseLine);
	}
	
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		this._characters = (ArrayList<MocrCharacter>)s.readObject();
		this._wordsInfo = (ArrayList<MocrWordInfo>)s.readObject();
		// The text is not stored, so _text stays null here and getText rebuilds it from the
		// restored characters.
		this._rect = new Rect();
		this._rect.left = s.readInt();
		this._rect.top = s.readInt();
		this._rect.right = s.readInt();
		this._rect.bottom = s.readInt();
		this._baseLine = s.readInt();
	}
}
