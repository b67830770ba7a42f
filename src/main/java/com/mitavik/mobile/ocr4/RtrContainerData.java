/*
 * Reads and writes five nullable string fields in a fixed order. Each field is stored as a boolean
 * presence flag, followed by the string in modified UTF-8 only when the flag is true. Reading and
 * writing must keep the same field order.
 */
package com.mitavik.mobile.ocr4;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The fields of the licence container file, each of which may be null. */
class RtrContainerData {
    String ContainerId;
    String XmlToken;
    String Signature;
    String RequestTime;
    String LicenseSignature;

    /**
     * A stream that ends before all five fields are read throws an EOFException.
     */
    void ReadContainerData(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        ContainerId = readField(in);
        XmlToken = readField(in);
        Signature = readField(in);
        RequestTime = readField(in);
        LicenseSignature = readField(in);
    }

    void WriteContainerData(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        for (String field : new String[]{ContainerId, XmlToken, Signature, RequestTime, LicenseSignature}) {
            // The flag lets null round-trip as null. writeUTF throws if a string encodes to more
            // than 65535 bytes.
            out.writeBoolean(field != null);
            if (field != null) {
                out.writeUTF(field);
            }
        }
        // Flushes through the wrapper but leaves the stream open; closing it is up to the caller.
        out.flush();
    }

    private static String readField(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
