package com.mitavik.mobile.ocr4;

import java.io.FilterInputStream;
import java.io.InputStream;

/** A stream whose whole length is known before it is read. */
public class SizedInputStream extends FilterInputStream {
    private final long _size;

    public SizedInputStream(InputStream stream, long size) {
        super(stream);
        // The size is only stored; nothing checks it against the bytes read.
        _size = size;
    }

    public long getSize() {
        return _size;
    }
}
