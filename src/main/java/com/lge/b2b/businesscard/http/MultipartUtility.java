/*
 * Prepares the connection for a multipart/form-data body and writes text fields to its output
 * stream through an auto-flushing PrintWriter in the given charset. The constructor calls
 * getOutputStream, which opens the connection, so any other request header must be set on conn
 * before construction. Fields are then added in order, the last through addFormFieldEnd, and
 * setHttpConn flushes and closes the writer.
 */
package com.lge.b2b.businesscard.http;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;

/** Writes form fields as a multipart/form-data request body. */
public class MultipartUtility {
    private static final String LINE = "\r\n";
    /**
     * The boundary is "===" around the current time in milliseconds; it must be the same string in
     * the header and in every part.
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final HttpURLConnection conn;
    private final PrintWriter writer;

    public MultipartUtility(String charset, HttpURLConnection conn) throws IOException {
        this.conn = conn;
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        writer = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), charset), true);
    }

    public void addFormField(String name, String value) {
        // Each part is "--" plus the boundary, a Content-Disposition line, a blank line, the value
        // and a CRLF.
        writer.append("--").append(boundary).append(LINE)
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE)
                .append(LINE).append(value).append(LINE);
    }

    /** The last field, followed by the closing boundary. */
    public void addFormFieldEnd(String name, String value) {
        addFormField(name, value);
        // "--boundary--" closes the body; anything written after it lies outside every part.
        writer.append("--").append(boundary).append("--").append(LINE);
    }

    public void setHttpConn() {
        writer.flush();
        // Closing the writer also closes the connection's output stream, so the response can be
        // read only after this.
        writer.close();
    }
}
