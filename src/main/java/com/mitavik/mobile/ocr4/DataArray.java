package com.mitavik.mobile.ocr4;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A data file read whole into memory, handed to native code by a handle that stays valid until
 * {@link #free}.
 */
public class DataArray {
    /**
     * Handles are keys into this map, not native addresses; the map is shared by every instance,
     * so all access holds its lock.
     */
    private static final Map<Long, byte[]> _arrays = new HashMap<>();
    /**
     * Starts at 1 so no handle is 0, the value RecognitionData passes for a family that is not
     * needed.
     */
    private static long _nextHandle = 1;

    private final long _handle;

    public DataArray(SizedInputStream stream) throws IOException {
        byte[] data = new byte[(int) stream.getSize()];
        int read = 0;
        // Exactly getSize bytes are read; a stream that ends sooner throws, and bytes past the
        // size stay unread.
        while (read < data.length) {
            int n = stream.read(data, read, data.length - read);
            if (n < 0) {
                throw new IOException("Data file ends before its size");
            }
            read += n;
        }
        synchronized (_arrays) {
            _handle = _nextHandle++;
            _arrays.put(_handle, data);
        }
    }

    public long getPointerToNativeArray() {
        return _handle;
    }

    /** The data behind a handle, or null once it is freed. */
    public static byte[] getData(long pointer) {
        synchronized (_arrays) {
            return _arrays.get(pointer);
        }
    }

    /**
     * After this getData gives null for the handle; a second free does nothing.
     */
    public void free() {
        synchronized (_arrays) {
            _arrays.remove(_handle);
        }
    }
}
