/*
 * Streams the file at the first URL into bizcard.apk under the app's external files folder,
 * publishing percent progress to the bar. Afterwards, on the main thread, it opens the file with
 * an ACTION_VIEW intent for the package-archive type, through a FileProvider URI. doInBackground
 * records any failure as text in error and returns null, and onPostExecute passes that text to the
 * listener.
 */
package com.lge.b2b.businesscard.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the app's APK with progress on the given bar, then hands it to the package
 * installer through the FileProvider. Failures go to the listener's onError.
 */
public class APKDownloadUtil extends AsyncTask<String, Integer, File> {
    public interface APKDownloadUtiLListener {
        void onError(String code);
    }

    private final Context context;
    private final ProgressBar progressBar;
    private final APKDownloadUtiLListener listener;
    private String error;

    public APKDownloadUtil(Context context, ProgressBar progressBar, APKDownloadUtiLListener listener) {
        this.context = context;
        this.progressBar = progressBar;
        this.listener = listener;
    }

    @Override
    protected File doInBackground(String... urls) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Any status other than 200 is reported as just its number, for example "404".
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = String.valueOf(conn.getResponseCode());
                return null;
            }
            // The length is -1 when the server sends none. Then no progress is published, and the
            // bar jumps to 100 at the end.
            int length = conn.getContentLength();
            File file = new File(context.getExternalFilesDir(null), "bizcard.apk");
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the
                    // listener hears nothing.
                    if (isCancelled()) return null;
                    out.write(buffer, 0, n);
                    total += n;
                    // total is a long, so total * 100 cannot overflow; 5,000,000 of 20,000,000
                    // bytes gives 25.
                    if (length > 0) publishProgress((int) (total * 100 / length));
                }
            }
            return file;
        } catch (Exception e) {
            error = e.toString();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progressBar.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) {
            listener.onError(error);
            return;
        }
        progressBar.setProgress(100);
        // The authority is the package name, so the file is reachable only through a FileProvider
        // declared under that authority with a path covering this folder.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the URI, and NEW_TASK allows starting from a
        // context that is not an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
