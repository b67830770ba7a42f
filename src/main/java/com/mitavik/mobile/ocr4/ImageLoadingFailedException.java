/*
 * Checked exception that NV21Image throws for an invalid frame, with a message.
 */
package com.mitavik.mobile.ocr4;

public class ImageLoadingFailedException extends Exception {
    public ImageLoadingFailedException(String message) {
        super(message);
    }
}
