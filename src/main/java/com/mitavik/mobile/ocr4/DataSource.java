package com.mitavik.mobile.ocr4;

import java.io.IOException;

/** A place the engine's data files are read from. */
public interface DataSource {
    /** The file's stream, or null when this source does not have it. */
    SizedInputStream getSizedInputStream(String fileName) throws IOException;
}
