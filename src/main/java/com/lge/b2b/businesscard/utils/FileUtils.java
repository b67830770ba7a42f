package com.lge.b2b.businesscard.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * A readable file path for a picked image: the file itself for a file Uri, otherwise a copy of
     * the content in the cache folder. Null when the content cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        // A file Uri's own path is returned without copying.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        // The time in the name gives each pick a new file; these copies are not deleted here.
        File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            // Also null when the app has no read grant for the Uri.
            return null;
        }
    }

    /** Saves the card image as a JPEG in the app's own files and returns its path. */
    public static String saveCardToInternalStorage(Context context, Bitmap bitmap) {
        File dir = new File(context.getFilesDir(), "cards");
        dir.mkdirs();
        File file = new File(dir, "card_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // A null bitmap leaves an empty file, and the path is returned even when writing
            // failed.
            if (bitmap != null) bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LogUtils.LOGD(e.toString());
        }
        return file.getAbsolutePath();
    }
}
