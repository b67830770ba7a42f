/*
 * The licence is checked in two steps. The engine-level loadLicense must run first; it reads the
 * whole file as UTF-8 and stores the verified token. The context-level loadLicense then only
 * rechecks that token. close clears the token, so a context-level load after close, or before any
 * engine-level load, throws.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;

import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.ocr4.RecognitionContext;
import com.mitavik.mobile.ocr4.SizedInputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A licence file read from a data source: a signed token (see {@link Protection}). The engine's
 * check reads and verifies it for the app; each context's check needs it still valid.
 */
class FileLicense extends License {
    private final DataSource dataSource;
    private final String fileName;
    /**
     * Null until an engine-level load succeeds, and null again after close.
     */
    private RtrToken token;

    FileLicense(DataSource dataSource, String fileName) {
        this.dataSource = dataSource;
        this.fileName = fileName;
    }

    @Override
    public void loadLicense(com.mitavik.mobile.ocr4.Engine engine, Context context) throws Engine.LicenseException {
        // If reading or verifying throws, the assignment does not run and the previous token is
        // kept.
        token = Protection.verify(read(), context.getPackageName());
    }

    @Override
    public void loadLicense(RecognitionContext recognitionContext, Context context) throws Engine.LicenseException {
        // The engine-level load must have succeeded first.
        if (token == null) {
            throw new Engine.LicenseException("License error: no license is loaded");
        }
        Protection.checkValidity(token);
    }

    @Override
    public void close() {
        token = null;
    }

    private String read() throws Engine.LicenseException {
        // try-with-resources closes the stream on every path. A null stream is turned into an
        // IOException so it gets the same error as a failed read.
        try (SizedInputStream stream = dataSource.getSizedInputStream(fileName)) {
            if (stream == null) {
                throw new IOException();
            }
            // The buffer is sized from the declared size. readFully throws EOFException if the
            // stream is shorter, which is reported as not found like any other IOException.
            byte[] text = new byte[(int) stream.getSize()];
            new DataInputStream(stream).readFully(text);
            return new String(text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new Engine.LicenseException("License error: license file " + fileName + " not found");
        }
    }
}
