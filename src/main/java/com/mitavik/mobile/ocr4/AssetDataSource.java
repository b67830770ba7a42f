package com.mitavik.mobile.ocr4;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Data files among the app's assets; a missing one throws FileNotFoundException. */
public class AssetDataSource implements DataSource {
    private final AssetManager _assets;

    public AssetDataSource(AssetManager assets) {
        _assets = assets;
    }

    @Override
    public SizedInputStream getSizedInputStream(String fileName) throws IOException {
        // An asset's size is known only once it is read, since assets may be stored compressed.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The whole asset is held in memory before the stream is returned.
        try (InputStream stream = _assets.open(fileName)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = stream.read(buffer)) > 0; ) {
                data.write(buffer, 0, read);
            }
        }
        // The size is the number of bytes actually read, so it always matches the stream.
        return new SizedInputStream(new ByteArrayInputStream(data.toByteArray()), data.size());
    }
}
