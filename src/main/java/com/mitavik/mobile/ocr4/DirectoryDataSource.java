/*
 * Reads engine data files from one directory. A name that is not a regular file there, including a
 * subdirectory, gives null as the DataSource contract allows, and the stream's size is the file's
 * length.
 */
package com.mitavik.mobile.ocr4;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Data files in a directory. */
public class DirectoryDataSource implements DataSource {
    private final File _directory;

    public DirectoryDataSource(String directory) {
        _directory = new File(directory);
    }

    @Override
    public SizedInputStream getSizedInputStream(String fileName) throws IOException {
        File file = new File(_directory, fileName);
        if (!file.isFile()) {
            return null;
        }
        return new SizedInputStream(new FileInputStream(file), file.length());
    }
}
